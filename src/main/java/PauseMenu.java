import javax.microedition.lcdui.Graphics;

/**
 * The pause menu drawn over the frozen map or battle. It offers going on and leaving the game;
 * leaving goes to the exit confirmation (GameCanvas state 52).
 */
public final class PauseMenu
{
    private static final String[] ITEMS = { "继续游戏", "退出游戏" };
    private static int cursor;

    /** Sets the menu up; the caller sets GameCanvas.paused and clears the keys. */
    public static void open() {
        PauseMenu.cursor = 0;
    }

    /**
     * Draws the menu and takes the keys: up/down (2/11, 8/13) move, the left soft key or confirm
     * chooses, and the right soft key goes on with the game.
     */
    public static void paint(final Graphics g) {
        final int top = 260;
        g.setClip(0, 0, 360, 640);
        g.setColor(0x202830);
        g.fillRect(90, top, 180, 40 + 32 * PauseMenu.ITEMS.length);
        g.setColor(0xc0a060);
        g.drawRect(90, top, 179, 39 + 32 * PauseMenu.ITEMS.length);
        g.setColor(0xffffff);
        g.drawString("暂停", 180, top + 8, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < PauseMenu.ITEMS.length; i++) {
            final int y = top + 40 + 32 * i;
            if (i == PauseMenu.cursor) {
                g.setColor(0x805020);
                g.fillRect(100, y - 4, 160, 28);
            }
            g.setColor(0xffffff);
            g.drawString(PauseMenu.ITEMS[i], 180, y, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("确定", 10, 630, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 350, 630, Graphics.BOTTOM | Graphics.RIGHT);

        if (GameCanvas.consumeKey(2) || GameCanvas.consumeKey(11)) {
            PauseMenu.cursor = (PauseMenu.cursor + PauseMenu.ITEMS.length - 1) % PauseMenu.ITEMS.length;
        }
        else if (GameCanvas.consumeKey(8) || GameCanvas.consumeKey(13)) {
            PauseMenu.cursor = (PauseMenu.cursor + 1) % PauseMenu.ITEMS.length;
        }
        else if (GameCanvas.consumeKey(18)) {
            PauseMenu.resume();
        }
        else if (GameCanvas.consumeKey(17) || GameCanvas.isConfirmPressed()) {
            if (PauseMenu.cursor == 0) {
                PauseMenu.resume();
            }
            else {
                GameCanvas.setState(GameCanvas.EXIT_CONFIRM);
                GameCanvas.clearKeys();
            }
        }
    }

    /** Goes on with the game where it stopped; the closing key does not reach it. */
    private static void resume() {
        GameCanvas.paused = false;
        GameCanvas.clearKeys();
    }
}

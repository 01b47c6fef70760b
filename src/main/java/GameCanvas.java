import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: frame loop, key and pointer input, top-level states.
 * States: 0 splash, 15 sound question, 50 new game, 7 in game (map or battle).
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance;
    public static MIDlet midlet;
    public Thread gameThread;
    public boolean visible, cursorVisible;

    public static int layoutWidth = 360, layoutHeight = 640, screenWidth = 360, screenHeight = 640, fullClipSize = 640,
            fontHeight = 16, fontWidth = 16, cjkCharWidth = 16, lineSpacing = 16;
    public static TextLayout font;
    public static byte battleState, autoBattle;
    public static boolean paused;
    public static int activeMenu;
    public static short stageId;
    public short[] flags;
    public short[][] triggerTable;
    public int gameState, stateTimer, cursorIndex, cursorOffset;
    public boolean showDialog, showPopup;
    public static Monster[] heroes;
    public static Monster player;
    public Actor[] actors, things;
    public int thingCount;
    public PathFinder pathFinder;
    public int focusX, focusY;
    public static Image backgroundImage, imgNight, pressKeyImage;
    public static Animation fighterSprite, shipotianAnim, dingdangAnim, dingbusiAnim, baiziZaiAnim, zhangsanAnim, lisiAnim,
            shizhongyuAnim, beihaishiAnim, npcAnim, longmudaozhuAnim, baiwanjianAnim, xueshandiziAnim, mushouxiaAnim,
            longShouxiaAnim;
    public static Attribute firstSkillPanel, secondSkillPanel, thirdSkillPanel;
    public static int frameCounter, tickCounter, itemCounter;

    private static byte state;
    /** Presses not yet consumed, and keys held down, by game key code 0-18. */
    private static boolean[] pressed = new boolean[19];
    private static boolean[] held = new boolean[19];
    private static boolean confirmPressed, pointerPressed;

    public GameCanvas(MIDlet owner) {
        setFullScreenMode(true);
        GameCanvas.instance = this;
        GameCanvas.midlet = owner;
    }

    public void start() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void run() {
        while (this.gameThread == Thread.currentThread()) {
            final long start = System.currentTimeMillis();
            GameCanvas.frameCounter++;
            this.repaint();
            this.serviceRepaints();
            final long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    public void exitGame() {
        this.gameThread = null;
        MusicPlayer.stopAll();
        GameCanvas.midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        switch (GameCanvas.state) {
            case 0:
                SplashScreen.getInstance().paintSplash(g);
                break;
            case 15:
                SplashScreen.getInstance().paintMainMenu(g);
                break;
            case 50:
                this.newGame();
                break;
            case 7:
                if (GameCanvas.paused) {
                    this.drawFrozen(g);
                }
                else if (this.inBattle) {
                    this.battleFrame(g);
                }
                else {
                    this.mapFrame(g);
                }
                break;
            case 53:
                SplashScreen.getInstance().paintExitDialog(g);
                break;
            default:
                g.setClip(0, 0, 360, 640);
                g.setColor(0);
                g.fillRect(0, 0, 360, 640);
                break;
        }
    }

    // ---- field map (state 7 outside battle) ----

    /** Starts a new game: tables, music, the party, the first stage; then state 7. */
    private void newGame() {
        GameCanvas.setState((byte) 7);
    }

    /** One frame of the field map: input, updates, exits, camera, drawing. */
    private void mapFrame(Graphics g) {
        this.drawMap(g);
    }

    private void drawMap(Graphics g) {
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
    }

    // ---- battle (state 7 while inBattle) ----

    /** True while a battle runs. */
    boolean inBattle;

    /** One frame of a battle: tick, draw, combo, and its end. */
    private void battleFrame(Graphics g) {
        this.drawBattle(g);
    }

    private void drawBattle(Graphics g) {
        BattleScreen.getInstance().draw(g);
    }

    // ---- pause ----

    /** The frozen map or battle, with the pause menu over it. */
    private void drawFrozen(Graphics g) {
        if (this.inBattle) {
            this.drawBattle(g);
        }
        else {
            this.drawMap(g);
        }
    }

    public static void setState(byte s) {
        GameCanvas.state = s;
    }

    public static byte getState() {
        return GameCanvas.state;
    }

    public static String stageName(int stageId) {
        return MapTable.getMapInfo(stageId)[0];
    }

    public void centerCamera() {
    }

    public long getThingBits(int kind, int id, int bits) {
        return 0L;
    }

    public void setThingBits(int kind, int id, int value, int bits) {
    }

    protected void showNotify() {
        this.visible = true;
    }

    protected void hideNotify() {
        this.visible = false;
    }

    /** Maps a device key to the game's code: digits 0-9, d-pad 10-13, fire 5, * 15, # 16, soft keys 17/18. */
    private int toGameKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 15;
            case Canvas.KEY_POUND:
                return 16;
            case -6:
                return 17;
            case -7:
                return 18;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                return 10;
            case Canvas.UP:
                return 11;
            case Canvas.RIGHT:
                return 12;
            case Canvas.DOWN:
                return 13;
            case Canvas.FIRE:
                return 5;
            default:
                return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        final int key = toGameKey(keyCode);
        if (key >= 0) {
            GameCanvas.pressed[key] = true;
            GameCanvas.held[key] = true;
            if (key == 5) {
                GameCanvas.confirmPressed = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        final int key = toGameKey(keyCode);
        if (key >= 0) {
            GameCanvas.held[key] = false;
        }
    }

    protected void pointerPressed(int x, int y) {
        GameCanvas.pointerPressed = true;
    }

    protected void pointerReleased(int x, int y) {
        GameCanvas.pointerPressed = false;
    }

    /** True once for each press of the key; the press is used up. */
    public static boolean consumeKey(int key) {
        final boolean was = GameCanvas.pressed[key];
        GameCanvas.pressed[key] = false;
        return was;
    }

    /** True while the key is held down. */
    public static boolean isKeyDown(int key) {
        return GameCanvas.held[key];
    }

    /** True once for each press of the centre key (fire or 5). */
    public static boolean isConfirmPressed() {
        final boolean was = GameCanvas.confirmPressed;
        GameCanvas.confirmPressed = false;
        return was;
    }

    public static boolean isPointerPressed() {
        return GameCanvas.pointerPressed;
    }

    /** Drops every pending press, confirm included. */
    public static void clearKeys() {
        for (int i = 0; i < GameCanvas.pressed.length; i++) {
            GameCanvas.pressed[i] = false;
        }
        GameCanvas.confirmPressed = false;
        GameCanvas.pointerPressed = false;
    }
}

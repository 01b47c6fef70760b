import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle HUD: images, panels, bars, digits, text, cards and soft-key labels.
 */
public final class Hud
{
    public int listRows = 7;
    public static int frameTick;
    private static Hud instance;
    public static Image faceType0, faceType0Small, faceType2, faceType2Small, faceType6, faceType6Small, faceType7, faceType7Small,
            portraitType0, portraitType2, portraitType6, portraitType7, timelineTile, leaderMarker, memberMarker, hudLeftFrame,
            hudRightFrame, rageIdleIcon, skillSlotFrame, skillSlotGlow, keyDigits, statusBarFrame, rageDigits, comboDigits,
            comboLabel, levelUpBanner, resultPowerIcon, resultExpIcon, resultItemsIcon, resultDamageIcon, resultScoreIcon,
            resultGoldIcon, victoryTitle, defeatTitle, secretArtsTitle, arrowImage, tabArrow, panelCorner, barFrame, barFill,
            levelLabel, levelDigits, digitImage;

    public static Hud getInstance() {
        if (Hud.instance == null) {
            Hud.instance = new Hud();
        }
        return Hud.instance;
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
    }

    public static void drawMenuText(Graphics g, String s, int x, int y, int anchor, int color) {
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
    }

    public static void drawTabBar(Graphics g, int x, int y, int w, int h) {
    }

    public static void drawHighlight(Graphics g, int x, int y, int w, int h) {
    }

    public static void drawCard(Graphics g, int x, int y, int w, int h, boolean highlighted) {
    }

    public static void drawListFrame(Graphics g, int x, int y, int w, int h, int maxScroll, int firstRow) {
    }

    public static void drawTitleBar(Graphics g, int y, int xOffset) {
    }

    public static void drawSoftKeys(Graphics g, boolean flag) {
    }

    public static void drawHeroBars(Graphics g, int x, int y, int a, int b, short hpPercent, short energyPercent) {
    }

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int radix, int cells) {
        ImageLoader.drawNumber(g, strip, value, x, y, radix, cells);
    }

    public static void drawDigits(Graphics g, Image strip, int value, int rightX, int y, int cells) {
    }

    public static void drawTimerBar(Graphics g, int x, int y, int w, int value, boolean flag, int max) {
    }

    public static void drawMoraleBar(Graphics g, int x, int y, int w, int p4, int value, int max) {
    }

    public static String[] wrapText(String s, int maxWidth) {
        return TextLayout.wrap(s, maxWidth, 0);
    }

    public static boolean isBlinkOn(int tick, int period) {
        return tick % period < (period >> 1);
    }

    public static int heroIdAt(int slot) {
        return GameCanvas.heroes[slot].typeId;
    }

    public static void applyItem(int heroId, short amount) {
    }

    public static int heroLevel(int heroId) {
        return 0;
    }

    public static int heroExp(int heroId) {
        return 0;
    }

    public static int heroExpMax(int heroId) {
        return 1;
    }

    public static void addScore(int n) {
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle HUD: images, panels, bars, digits, text, cards and soft-key labels.
 * The images are blank one-colour placeholders (/hud/NAME.png), loaded once when the class is
 * first used; panels, bars and text are drawn with plain Graphics calls.
 */
public final class Hud
{
    public int listRows = 7;
    /** Advanced once a frame by the item menu (drawSoftKeys); drives the card blink. */
    public static int frameTick;
    private static Hud instance;
    private static int score;
    public static Image faceType0, faceType0Small, faceType2, faceType2Small, faceType6, faceType6Small, faceType7, faceType7Small,
            portraitType0, portraitType2, portraitType6, portraitType7, timelineTile, leaderMarker, memberMarker, hudLeftFrame,
            hudRightFrame, rageIdleIcon, skillSlotFrame, skillSlotGlow, keyDigits, statusBarFrame, rageDigits, comboDigits,
            comboLabel, levelUpBanner, resultPowerIcon, resultExpIcon, resultItemsIcon, resultDamageIcon, resultScoreIcon,
            resultGoldIcon, victoryTitle, defeatTitle, secretArtsTitle, arrowImage, tabArrow, panelCorner, barFrame, barFill,
            levelLabel, levelDigits, digitImage;

    static {
        Hud.faceType0 = load("faceType0");
        Hud.faceType0Small = load("faceType0Small");
        Hud.faceType2 = load("faceType2");
        Hud.faceType2Small = load("faceType2Small");
        Hud.faceType6 = load("faceType6");
        Hud.faceType6Small = load("faceType6Small");
        Hud.faceType7 = load("faceType7");
        Hud.faceType7Small = load("faceType7Small");
        Hud.portraitType0 = load("portraitType0");
        Hud.portraitType2 = load("portraitType2");
        Hud.portraitType6 = load("portraitType6");
        Hud.portraitType7 = load("portraitType7");
        Hud.timelineTile = load("timelineTile");
        Hud.leaderMarker = load("leaderMarker");
        Hud.memberMarker = load("memberMarker");
        Hud.hudLeftFrame = load("hudLeftFrame");
        Hud.hudRightFrame = load("hudRightFrame");
        Hud.rageIdleIcon = load("rageIdleIcon");
        Hud.skillSlotFrame = load("skillSlotFrame");
        Hud.skillSlotGlow = load("skillSlotGlow");
        Hud.keyDigits = load("keyDigits");
        Hud.statusBarFrame = load("statusBarFrame");
        Hud.rageDigits = load("rageDigits");
        Hud.comboDigits = load("comboDigits");
        Hud.comboLabel = load("comboLabel");
        Hud.levelUpBanner = load("levelUpBanner");
        Hud.resultPowerIcon = load("resultPowerIcon");
        Hud.resultExpIcon = load("resultExpIcon");
        Hud.resultItemsIcon = load("resultItemsIcon");
        Hud.resultDamageIcon = load("resultDamageIcon");
        Hud.resultScoreIcon = load("resultScoreIcon");
        Hud.resultGoldIcon = load("resultGoldIcon");
        Hud.victoryTitle = load("victoryTitle");
        Hud.defeatTitle = load("defeatTitle");
        Hud.secretArtsTitle = load("secretArtsTitle");
        Hud.arrowImage = load("arrowImage");
        Hud.tabArrow = load("tabArrow");
        Hud.panelCorner = load("panelCorner");
        Hud.barFrame = load("barFrame");
        Hud.barFill = load("barFill");
        Hud.levelLabel = load("levelLabel");
        Hud.levelDigits = load("levelDigits");
        Hud.digitImage = load("digitImage");
    }

    private static Image load(final String name) {
        return ImageLoader.loadImage("/hud/" + name + ".png");
    }

    public static Hud getInstance() {
        if (Hud.instance == null) {
            Hud.instance = new Hud();
        }
        return Hud.instance;
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        CharacterPanel.drawText(g, s, x, y, anchor, color);
    }

    public static void drawMenuText(Graphics g, String s, int x, int y, int anchor, int color) {
        drawText(g, s, x, y, anchor, color);
    }

    /** A light dialog panel; the text drawn on it is black. */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0xF0E0B0, 0x6B4226);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0x5A4A3C, 0xC8A060);
    }

    public static void drawTabBar(Graphics g, int x, int y, int w, int h) {
        drawBox(g, x, y, w, h, 0x4A3A2C, 0xC8A060);
    }

    public static void drawHighlight(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xB05A2A);
        g.fillRect(x, y, w, h);
    }

    /** A card, or with highlighted its yellow outline drawn over a card. */
    public static void drawCard(Graphics g, int x, int y, int w, int h, boolean highlighted) {
        if (highlighted) {
            g.setColor(0xFFE040);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            return;
        }
        drawBox(g, x, y, w, h, 0x5A4A3C, 0xC8A060);
    }

    /** A list frame; when rows are hidden (maxScroll > 0) a scroll bar shows where firstRow is. */
    public static void drawListFrame(Graphics g, int x, int y, int w, int h, int maxScroll, int firstRow) {
        drawBox(g, x, y, w, h, 0x5A4A3C, 0xC8A060);
        if (maxScroll > 0) {
            final int track = h - 16;
            final int thumb = track / (maxScroll + 1);
            g.setColor(0x2A1A0C);
            g.fillRect(x + w - 7, y + 8, 4, track);
            g.setColor(0xC8A060);
            g.fillRect(x + w - 7, y + 8 + (track - thumb) * firstRow / maxScroll, 4, thumb);
        }
    }

    /** A bar across the screen from xOffset, 24 px high. */
    public static void drawTitleBar(Graphics g, int y, int xOffset) {
        g.setColor(0x3A2A1C);
        g.fillRect(xOffset, y, GameCanvas.layoutWidth, 24);
        g.setColor(0xC8A060);
        g.drawLine(xOffset, y, xOffset + GameCanvas.layoutWidth, y);
        g.drawLine(xOffset, y + 23, xOffset + GameCanvas.layoutWidth, y + 23);
    }

    /** useLabel true: the left soft key label "use"; false: the right soft key label "back". */
    public static void drawSoftKeys(Graphics g, boolean useLabel) {
        if (useLabel) {
            drawText(g, "使用", 4, GameCanvas.layoutHeight - 4, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF);
        }
        else {
            drawText(g, "返回", GameCanvas.layoutWidth - 4, GameCanvas.layoutHeight - 4, Graphics.BOTTOM | Graphics.RIGHT, 0xFFFFFF);
            Hud.frameTick++;
        }
    }

    /**
     * The status frame at (x, y) with the HP fill (x + 20, y + 3, 38 px at 100 %, 3 px high) and
     * the energy fill below it. a and b are not used.
     */
    public static void drawHeroBars(Graphics g, int x, int y, int a, int b, short hpPercent, short energyPercent) {
        g.drawImage(Hud.statusBarFrame, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x20C020);
        g.fillRect(x + 20, y + 3, 38 * hpPercent / 100, 3);
        g.setColor(0x3080FF);
        g.fillRect(x + 20, y + 8, 38 * energyPercent / 100, 2);
    }

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int radix, int cells) {
        ImageLoader.drawNumber(g, strip, value, x, y, radix, cells);
    }

    /** value in decimal, its last digit ending at rightX. */
    public static void drawDigits(Graphics g, Image strip, int value, int rightX, int y, int cells) {
        ImageLoader.drawNumber(g, strip, value, rightX, y, 10, cells);
    }

    public static void drawTimerBar(Graphics g, int x, int y, int w, int value, boolean outlined, int max) {
        CharacterPanel.drawBar(g, x, y, w, value, outlined, max);
    }

    /** A 6 px bar of value / max; ignored is not used. */
    public static void drawMoraleBar(Graphics g, int x, int y, int w, int ignored, int value, int max) {
        g.setColor(0x2A1A0C);
        g.fillRect(x, y, w, 6);
        g.setColor(0xFFC020);
        g.fillRect(x, y, w * value / max, 6);
        g.setColor(0xC8A060);
        g.drawRect(x - 1, y - 1, w + 1, 7);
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

    /** Heals the hero of type heroId by amount, up to his max HP; on a fallen hero this revives him. */
    public static void applyItem(int heroId, short amount) {
        final Monster hero = findHero(heroId);
        hero.hp += amount;
        if (hero.hp > hero.getMaxHp()) {
            hero.hp = hero.getMaxHp();
        }
    }

    public static int heroLevel(int heroId) {
        return findHero(heroId).level;
    }

    public static int heroExp(int heroId) {
        return findHero(heroId).exp;
    }

    public static int heroExpMax(int heroId) {
        return findHero(heroId).getExpToLevel();
    }

    public static void addScore(int points) {
        Hud.score += points;
    }

    private static Monster findHero(final int typeId) {
        for (int i = 0; i < GameCanvas.heroes.length; i++) {
            if (GameCanvas.heroes[i].typeId == typeId) {
                return GameCanvas.heroes[i];
            }
        }
        return null;
    }

    private static void drawBox(final Graphics g, final int x, final int y, final int w, final int h, final int fill, final int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }
}

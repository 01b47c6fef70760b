import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and drawing helpers of actors on the map and in battle: shadows, digit strips, bars,
 * minimap pieces.
 * The images are blank one-colour placeholders (/hud/NAME.png), loaded once when the class is
 * first used, so before any actor or the minimap is drawn.
 */
public final class CharacterPanel
{
    public static Image shadow, critDigits, digits, damageDigits, healDigits, hpFrame, hpFill, chargeBarFrame, chargeBarFill, stealIcon,
            armorImage, exitArrow, minimapFloor, mapMarkerImage, playerMarker, scrollArrow, labelCorner;

    static {
        CharacterPanel.shadow = load("shadow");
        CharacterPanel.critDigits = load("critDigits");
        CharacterPanel.digits = load("digits");
        CharacterPanel.damageDigits = load("damageDigits");
        CharacterPanel.healDigits = load("healDigits");
        CharacterPanel.hpFrame = load("hpFrame");
        CharacterPanel.hpFill = load("hpFill");
        CharacterPanel.chargeBarFrame = load("chargeBarFrame");
        CharacterPanel.chargeBarFill = load("chargeBarFill");
        CharacterPanel.stealIcon = load("stealIcon");
        CharacterPanel.armorImage = load("armorImage");
        CharacterPanel.exitArrow = load("exitArrow");
        CharacterPanel.minimapFloor = load("minimapFloor");
        CharacterPanel.mapMarkerImage = load("mapMarkerImage");
        CharacterPanel.playerMarker = load("playerMarker");
        CharacterPanel.scrollArrow = load("scrollArrow");
        CharacterPanel.labelCorner = load("labelCorner");
    }

    private static Image load(final String name) {
        return ImageLoader.loadImage("/hud/" + name + ".png");
    }

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int radix, int cells) {
        ImageLoader.drawNumber(g, strip, value, x, y, radix, cells);
    }

    /** A 5 px bar of value / max of w; outlined adds an outline. */
    public static void drawBar(Graphics g, int x, int y, int w, int value, boolean outlined, int max) {
        g.setColor(0x2A1A0C);
        g.fillRect(x, y, w, 5);
        g.setColor(0xF08020);
        g.fillRect(x, y, w * value / max, 5);
        if (outlined) {
            g.setColor(0xC8A060);
            g.drawRect(x - 1, y - 1, w + 1, 6);
        }
    }

    /** A dark box; the text drawn on it is white. */
    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        g.setColor(0xC8A060);
        g.drawRect(x, y, w - 1, h - 1);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public static void drawLabel(Graphics g, String s, int x, int y, int anchor, int color) {
        drawText(g, s, x, y, anchor, color);
    }

    /** Bonus levels bought for a hero; nothing in the game sets any, so always 0. */
    public static int getBonusLevel(short typeId, int category) {
        return 0;
    }
}

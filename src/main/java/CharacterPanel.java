import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and drawing helpers of actors on the map and in battle: shadows, digit strips, bars,
 * minimap pieces.
 */
public final class CharacterPanel
{
    public static Image coinIcon, critDigits, digits, damageDigits, healDigits, hpFrame, hpFill, drxcImage, drxtImage, stealIcon,
            armorImage, mapTile07, mapTile09, mapMarkerImage, frameImage, scrollArrow, buttonImage2;

    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int radix, int cells) {
        ImageLoader.drawNumber(g, strip, value, x, y, radix, cells);
    }

    public static void drawBar(Graphics g, int x, int y, int w, int value, boolean flag, int max) {
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
    }

    public static void drawLabel(Graphics g, String s, int x, int y, int anchor, int color) {
    }

    public static int getBonusLevel(short typeId, int category) {
        return 0;
    }
}

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image loading, drawing and clip helpers, random numbers, rectangle tests and array rows.
 * The TRANS_* constants are the transforms of MIDP's javax.microedition.lcdui.game.Sprite.
 */
public final class ImageLoader
{
    public static final int TRANS_MIRROR_ROT180 = Sprite.TRANS_MIRROR_ROT180;
    public static final int TRANS_MIRROR = Sprite.TRANS_MIRROR;
    public static final int TRANS_ROT180 = Sprite.TRANS_ROT180;
    public static final int TRANS_ROT90 = Sprite.TRANS_ROT90;
    public static final int TRANS_ROT270 = Sprite.TRANS_ROT270;
    public static final int TRANS_MIRROR_ROT90 = Sprite.TRANS_MIRROR_ROT90;
    private static Random rand = new Random();

    /**
     * Loads a resource image (.png, and the .gxz and .mpng files, which are ordinary image files).
     * A missing or broken file gives null.
     */
    public static Image loadImage(final String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Draws the whole image with a Sprite transform; anchor 0 means TOP | LEFT. */
    public static void drawTransformed(final Graphics g, final Image img, final int x, final int y, final int anchor, final int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws the part (sx, sy, w, h) of the image at (dx, dy); a part outside the image is cut to it. */
    public static void drawRegion(final Graphics g, final Image img, final int sx, final int sy, int w, int h, final int dx, final int dy, final int anchor) {
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, 0, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Draws the part (sx, sy, w, h) of the image at (dx, dy) through a clip, and puts the clip back. */
    public static void drawClip(final int sx, final int sy, final int w, final int h, final int dx, final int dy, final Graphics g, final Image img, final int transform, final int anchor) {
        final int cx = g.getClipX();
        final int cy = g.getClipY();
        final int cw = g.getClipWidth();
        final int ch = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws value in the given radix from a strip of equal cells (digit d in cell d), right-aligned
     * so that the last digit ends at rightX.
     */
    public static void drawNumber(final Graphics g, final Image strip, int value, int rightX, final int y, final int radix, final int cells) {
        final int w = strip.getWidth() / cells;
        value = Math.abs(value);
        do {
            rightX -= w;
            drawClip(value % radix * w, 0, w, strip.getHeight(), rightX, y, g, strip, 0, 0);
            value /= radix;
        } while (value > 0);
    }

    /** A number from 0 to n - 1. */
    public static int random(final int n) {
        return n <= 0 ? 0 : ImageLoader.rand.nextInt(n);
    }

    /** A number from low to high, both included. */
    public static int randomRange(final int low, final int high) {
        return low + random(high - low + 1);
    }

    /** A number that is never negative. */
    public static int randomInt() {
        return ImageLoader.rand.nextInt() >>> 1;
    }

    /** Whether the rectangles (x, y, w, h) overlap. */
    public static boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Whether the point (px, py) lies in the box whose top-left corner is (x, y). */
    public static boolean containsPoint(final int px, final int py, final int x, final int y, final int w, final int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** A new array with row inserted at index. */
    public static short[][] insertRow(final short[][] rows, final short index, final short[] row) {
        final int n = rows == null ? 0 : rows.length;
        final short[][] out = new short[n + 1][];
        for (int i = 0, j = 0; i <= n; i++) {
            out[i] = i == index ? row : rows[j++];
        }
        return out;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Text laid out in lines, and the bitmap font of 16 x 16 glyphs held by TileLoader.
 */
public final class TextLayout
{
    /**
     * Breaks s into lines no wider than maxWidth, a Chinese character being cjkCharWidth wide and
     * any other half that; a newline always breaks.
     */
    public static String[] wrap(final String s, final int maxWidth, final int flags) {
        final java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            final int w = c < 0x80 ? GameCanvas.cjkCharWidth >> 1 : GameCanvas.cjkCharWidth;
            if (c == '\n') {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                width = 0;
                continue;
            }
            if (width + w > maxWidth && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                width = 0;
            }
            width += w;
        }
        if (start < s.length()) {
            lines.addElement(s.substring(start));
        }
        final String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    public void prepare(final String s) {
    }

    public void draw(final String s, final Graphics g, final int x, final int y, final int color) {
    }
}

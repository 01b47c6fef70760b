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

    private String prepared;
    private byte[][] glyphs;

    /** Looks up the glyphs of s, so that draw(s, ...) need not. */
    public void prepare(final String s) {
        this.glyphs = new byte[s.length()][];
        for (int i = 0; i < s.length(); i++) {
            this.glyphs[i] = TileLoader.getTileData(s.charAt(i));
        }
        this.prepared = s;
    }

    /**
     * Draws s from (x, y) with the 16 x 16 glyphs of TileLoader (id = character code; each row is
     * two bytes, high bit leftmost), one cjkCharWidth per character.
     */
    public void draw(final String s, final Graphics g, final int x, final int y, final int color) {
        if (!s.equals(this.prepared)) {
            prepare(s);
        }
        g.setColor(color);
        for (int i = 0; i < s.length(); i++) {
            final byte[] glyph = this.glyphs[i];
            final int left = x + i * GameCanvas.cjkCharWidth;
            for (int row = 0; row < 16; row++) {
                final int bits = (glyph[row << 1] & 0xFF) << 8 | glyph[(row << 1) + 1] & 0xFF;
                int col = 0;
                while (col < 16) {
                    if ((bits & 0x8000 >> col) == 0) {
                        col++;
                        continue;
                    }
                    final int start = col;
                    while (col < 16 && (bits & 0x8000 >> col) != 0) {
                        col++;
                    }
                    g.fillRect(left + start, y + row, col - start, 1);
                }
            }
        }
    }
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation: images, frames made of image parts, and rows of (frame, duration) steps. A step
 * lasts duration + 1 draws. Frames carry boxes of type 0 (attack) and 1 (body).
 * <p>
 * Files, all big-endian (DataInputStream):
 * <pre>
 * .ani  short imageCount, imageCount x UTF png path, then the .ct part
 * .ct   short frameCount, per frame:
 *         byte partCount, per part: byte image, short x, short y   (image top-left from the anchor)
 *         byte boxCount,  per box:  byte type, short x, short y, short w, short h   (from the anchor)
 *       short rowCount, per row: short stepCount, per step: short frame, short duration
 * .pkg  short count, per entry: UTF name, int length, length bytes of PNG
 * </pre>
 * Frames are drawn facing right; flipX mirrors them around the anchor. The files shipped under
 * /ani, /lazhu.ct and /lazhu.pkg are generated placeholders made of one-colour blocks. Every
 * character animation has the same 51 rows (Actor.ACTION_ROWS picks among them): 0-2 stand
 * down/up/side, 3-5 walk down/up/side, 6-20, 31-38 and 41-47 attacks (one step carries an attack
 * box), 21-23 run down/up/side, 24 battle idle, 25 battle walk, 26, 39 and 40 hurt (one draw
 * long), 27 die, 28 lying dead, 29 cast, 30 action 19, 48-50 actions 23-25.
 */
public class Animation
{
    public Image[] images;
    public short[][] sequences, durations;
    /** Per frame: image, x, y of each part in turn. */
    short[][] parts;
    /** Per frame: type, x, y, w, h of each box in turn. */
    short[][] boxes;

    /** Reads a .ani file: its images and its frames. Null if it cannot be read. */
    public static Animation load(String path) {
        try {
            final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            final Image[] images = new Image[in.readShort()];
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage(in.readUTF());
            }
            final Animation anim = Animation.readFrames(in);
            anim.images = images;
            in.close();
            return anim;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Reads a .ct file: frames only; the images come from loadFrames. Null if it cannot be read. */
    public static Animation loadAnimation(String path) {
        try {
            final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
            final Animation anim = Animation.readFrames(in);
            in.close();
            return anim;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The images the frames of anim use, from the pack at pkgPath: image i is the entry named
     * name + i. Null if the pack cannot be read.
     */
    public static Image[] loadFrames(Animation anim, String pkgPath, String name) {
        int count = 0;
        for (int f = 0; f < anim.parts.length; f++) {
            for (int i = 0; i < anim.parts[f].length; i += 3) {
                if (anim.parts[f][i] >= count) {
                    count = anim.parts[f][i] + 1;
                }
            }
        }
        final Image[] images = new Image[count];
        try {
            final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(pkgPath));
            final int entries = in.readShort();
            for (int e = 0; e < entries; e++) {
                final String entry = in.readUTF();
                final byte[] data = new byte[in.readInt()];
                in.readFully(data);
                for (int i = 0; i < count; i++) {
                    if (entry.equals(name + i)) {
                        images[i] = Image.createImage(data, 0, data.length);
                    }
                }
            }
            in.close();
            return images;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static Animation readFrames(DataInputStream in) throws IOException {
        final Animation anim = new Animation();
        final int frames = in.readShort();
        anim.parts = new short[frames][];
        anim.boxes = new short[frames][];
        for (int f = 0; f < frames; f++) {
            final short[] p = new short[3 * in.readByte()];
            for (int i = 0; i < p.length; i += 3) {
                p[i] = in.readByte();
                p[i + 1] = in.readShort();
                p[i + 2] = in.readShort();
            }
            anim.parts[f] = p;
            final short[] b = new short[5 * in.readByte()];
            for (int i = 0; i < b.length; i += 5) {
                b[i] = in.readByte();
                b[i + 1] = in.readShort();
                b[i + 2] = in.readShort();
                b[i + 3] = in.readShort();
                b[i + 4] = in.readShort();
            }
            anim.boxes[f] = b;
        }
        final int rows = in.readShort();
        anim.sequences = new short[rows][];
        anim.durations = new short[rows][];
        for (int r = 0; r < rows; r++) {
            final int steps = in.readShort();
            anim.sequences[r] = new short[steps];
            anim.durations[r] = new short[steps];
            for (int s = 0; s < steps; s++) {
                anim.sequences[r][s] = in.readShort();
                anim.durations[r][s] = in.readShort();
            }
        }
        return anim;
    }

    /** Draws frame frameId of anim with its parts taken from images, anchored at (x, y). */
    public static void drawFrame(Graphics g, Image[] images, Animation anim, int frameId, int x, int y, boolean flipX, boolean flipY) {
        int transform = 0;
        if (flipX) {
            transform = flipY ? ImageLoader.TRANS_ROT180 : ImageLoader.TRANS_MIRROR;
        }
        else if (flipY) {
            transform = ImageLoader.TRANS_MIRROR_ROT180;
        }
        final short[] p = anim.parts[frameId];
        for (int i = 0; i < p.length; i += 3) {
            final Image img = images[p[i]];
            final int w = img.getWidth();
            final int h = img.getHeight();
            final int dx = flipX ? x - p[i + 1] - w : x + p[i + 1];
            final int dy = flipY ? y - p[i + 2] - h : y + p[i + 2];
            ImageLoader.drawTransformed(g, img, dx, dy, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    /** Number of boxes of the given type (0 attack, 1 body) in the frame at step of row. */
    public static int countBoxes(Animation anim, int row, int step, int type) {
        final short[] b = anim.boxes[anim.sequences[row][step]];
        int n = 0;
        for (int i = 0; i < b.length; i += 5) {
            if (b[i] == type) {
                n++;
            }
        }
        return n;
    }
}

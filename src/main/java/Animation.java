import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation: images, frames made of image parts, and rows of (frame, duration) steps.
 */
public class Animation
{
    public Image[] images;
    public short[][] sequences, durations;

    public static Animation load(String path) {
        return null;
    }

    public static Animation loadAnimation(String path) {
        return null;
    }

    public static Image[] loadFrames(Animation anim, String pkgPath, String name) {
        return null;
    }

    public static void drawFrame(Graphics g, Image[] images, Animation anim, int frameId, int x, int y, boolean flipX, boolean flipY) {
    }

    public static int countBoxes(Animation anim, int row, int step, int type) {
        return 0;
    }
}

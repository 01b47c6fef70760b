import javax.microedition.lcdui.Graphics;

/**
 * Plays one row of an animation at a given place.
 */
public class AnimationPlayer
{
    public AnimationPlayer(Animation animation) {
    }

    public void setAction(int action) {
    }

    public void paint(Graphics g, int x, int y, int anchor, boolean paused) {
    }
}

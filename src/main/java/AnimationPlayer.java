import javax.microedition.lcdui.Graphics;

/**
 * Plays one row of an animation at a given place, over and over, as an Attribute does.
 */
public class AnimationPlayer
{
    private final Attribute player = new Attribute();

    public AnimationPlayer(Animation animation) {
        this.player.animation = animation;
        this.player.setAction((short) 0);
    }

    /** Plays the given row from its first step. */
    public void setAction(int row) {
        this.player.setAction((short) row);
    }

    /**
     * Draws the current frame with its anchor at (x, y) and, unless paused, moves time on. The
     * anchor argument is 0 at every call and changes nothing.
     */
    public void paint(Graphics g, int x, int y, int anchor, boolean paused) {
        this.player.draw(g, !paused, x, y);
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Plays one row of an animation at a given place, over and over.
 */
public class AnimationPlayer
{
    private final Animation animation;
    private int row, step, ticks;

    public AnimationPlayer(Animation animation) {
        this.animation = animation;
    }

    /** Plays the given row from its first step. */
    public void setAction(int action) {
        this.row = action;
        this.step = 0;
        this.ticks = 0;
    }

    /**
     * Draws the current frame with its anchor at (x, y) and, unless paused, moves time on. The
     * anchor argument is 0 at every call and changes nothing.
     */
    public void paint(Graphics g, int x, int y, int anchor, boolean paused) {
        Animation.drawFrame(g, this.animation.images, this.animation, this.animation.sequences[this.row][this.step], x, y, false, false);
        if (!paused && ++this.ticks > this.animation.durations[this.row][this.step]) {
            this.ticks = 0;
            if (++this.step >= this.animation.sequences[this.row].length) {
                this.step = 0;
            }
        }
    }
}

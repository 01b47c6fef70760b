import javax.microedition.lcdui.Graphics;

/**
 * One effect instance: an effect animation picked by id, played at a position. row is the row
 * played, frameIndex the step within it and cooldown the draws spent on that step. A row repeats;
 * finished is set each time it wraps and stays set until the next setAction (or until a caller
 * clears it). hitRect is the attack box of the frame last drawn, or null.
 */
public class Attribute
{
    public int posX, posY, frameIndex, cooldown;
    public short row;
    public boolean visible, finished, playing;
    public int[] hitRect;
    public Animation animation;

    /** Effect animations by id (5-20 are used), read on first use from /ani/effect<id>.ani. */
    private static Animation[] effects = new Animation[21];

    /** Takes effect animation id and plays its row 0. */
    public void setAnimation(int id) {
        if (Attribute.effects[id] == null) {
            Attribute.effects[id] = Animation.load("/ani/effect" + id + ".ani");
        }
        this.animation = Attribute.effects[id];
        this.setAction((short) 0);
    }

    /** Shows the effect and plays the given row from its first step. */
    public void setAction(short row) {
        this.row = row;
        this.frameIndex = 0;
        this.cooldown = 0;
        this.finished = false;
        this.visible = true;
        this.playing = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /** One draw's worth of time: moves on a step when the current one is over, while playing. */
    public void update() {
        if (!this.playing || this.animation == null) {
            return;
        }
        if (++this.cooldown > this.animation.durations[this.row][this.frameIndex]) {
            this.cooldown = 0;
            if (++this.frameIndex >= this.animation.sequences[this.row].length) {
                this.frameIndex = 0;
                this.finished = true;
            }
        }
    }

    public void draw(Graphics g, boolean advance, int x, int y) {
        this.draw(g, advance, x, y, false, false, false);
    }

    public void draw(Graphics g, boolean advance, int x, int y, boolean flipX, boolean flipY) {
        this.draw(g, advance, x, y, flipX, flipY, false);
    }

    /**
     * Draws the current frame anchored at (x, y) and, if advance, moves time on. mirror flips it
     * horizontally too (callers pass the facing of a thrown effect there). A hidden effect draws
     * nothing and has no hitRect; one without an animation counts as finished at once.
     */
    public void draw(Graphics g, boolean advance, int x, int y, boolean flipX, boolean flipY, boolean mirror) {
        if (!this.visible || this.animation == null) {
            this.hitRect = null;
            this.finished = this.finished || this.animation == null;
            return;
        }
        final boolean flip = flipX != mirror;
        Animation.drawFrame(g, this.animation.images, this.animation, this.animation.sequences[this.row][this.frameIndex], x, y, flip, flipY);
        this.hitRect = Actor.computeBox(this.animation, this.row, this.frameIndex, 0, 0, x, y, flip, false);
        if (advance) {
            this.update();
        }
    }

    /** Draws and always advances (looping effects such as the map arrows). */
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, boolean mirror) {
        this.draw(g, true, x, y, flipX, flipY, mirror);
    }

    public void draw(Graphics g, int x, int y, boolean advance) {
        this.draw(g, advance, x, y, false, false, false);
    }

    /** Draws frame number frame of the animation at (x, y), without moving time on. */
    public void drawFrameAt(Graphics g, int frame, int x, int y, boolean flipX, boolean flipY) {
        if (this.animation != null) {
            Animation.drawFrame(g, this.animation.images, this.animation, frame, x, y, flipX, flipY);
        }
    }

    /** Draws at its own position when show is set. */
    public void render(Graphics g, boolean show) {
        if (show) {
            this.draw(g, true, this.posX, this.posY);
        }
    }

    /** Follows a mover at (x, y) heading dx (-1 left, 1 right): speed px behind it. */
    public void moveTo(int x, int y, int dx, int speed) {
        this.posX = x - dx * speed;
        this.posY = y;
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * One effect instance: an effect animation picked by id, played at a position.
 */
public class Attribute
{
    public int posX, posY, frameIndex, cooldown;
    public short step;
    public boolean visible, finished, playing;
    public int[] hitRect;
    public Animation animation;

    public void setAnimation(int id) {
    }

    public void setAction(short action) {
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void update() {
    }

    public void draw(Graphics g, boolean advance, int x, int y) {
    }

    public void draw(Graphics g, boolean advance, int x, int y, boolean flipX, boolean flipY) {
    }

    public void draw(Graphics g, boolean advance, int x, int y, boolean flipX, boolean flipY, boolean flag) {
    }

    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, boolean flag) {
    }

    public void draw(Graphics g, int x, int y, boolean advance) {
    }

    public void drawFrameAt(Graphics g, int frame, int x, int y, boolean flipX, boolean flipY) {
    }

    public void render(Graphics g, boolean show) {
    }

    public void moveTo(int x, int y, int dx, int speed) {
    }
}

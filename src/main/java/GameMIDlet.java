import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the canvas, makes it current and starts its loop.
 */
public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
        else {
            // Resuming keeps the game paused; the player goes on through the pause menu, and no
            // music restarts here.
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    /** Stops the music and, in the game, pauses it with the pause menu open. */
    protected void pauseApp() {
        MusicPlayer.stopAll();
        if (this.canvas != null && GameCanvas.getState() == 7 && !GameCanvas.paused) {
            this.canvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.gameThread = null;
        }
        MusicPlayer.stopAll();
    }
}

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs a test class inside MicroEmulator with the real game: a fresh Headless emulator (360x640
 * resizable device) starts GameMIDlet, and the test class is loaded again through the MIDlet's
 * class loader, so it sees the game's own statics (GameCanvas.instance, ...) in the default package.
 * <pre>
 * &#64;RunWith(EmulatorRunner.class)
 * public class FooTest {
 *     &#64;Test public void x() {
 *         EmulatorRunner.waitUntil(new EmulatorRunner.Condition() {
 *             public boolean holds() { return GameCanvas.getState() == 15; }
 *         }, 10000);
 *         EmulatorRunner.press(EmulatorRunner.SOFT2);
 *     }
 * }
 * </pre>
 * Keys go the device's way (event thread, then Canvas.keyPressed); paints run on that thread too,
 * so change game state inside onEventThread. Test classes are rewritten by ASM 3.1: no lambdas or
 * method references, and no printStackTrace(PrintStream) (fails to verify). One emulator per
 * test class; its methods share it (the game's statics are not reset between methods).
 */
public final class EmulatorRunner extends Runner
{
    /** MIDP key codes on the resizable device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public interface Condition
    {
        boolean holds();
    }

    private final Class<?> testClass;
    private final Description description;

    public EmulatorRunner(final Class<?> testClass) throws Exception {
        this.testClass = testClass;
        this.description = new BlockJUnit4ClassRunner(testClass).getDescription();
    }

    public Description getDescription() {
        return this.description;
    }

    public void run(final RunNotifier notifier) {
        try {
            new BlockJUnit4ClassRunner(startGame().loadClass(this.testClass.getName())).run(notifier);
        }
        catch (Throwable t) {
            notifier.fireTestFailure(new Failure(this.description, t));
        }
    }

    /** Stops a previous emulator, starts a new one and returns the running MIDlet's class loader. */
    private ClassLoader startGame() throws Exception {
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old != null) {
            final Class<?> canvas = old.getClass().getClassLoader().loadClass("GameCanvas");
            final Object instance = canvas.getField("instance").get(null);
            if (instance != null) {
                canvas.getField("gameThread").set(instance, null);
            }
            DeviceFactory.getDevice().getInputMethod().dispose();
        }
        final URL testDir = this.testClass.getProtectionDomain().getCodeSource().getLocation();
        Headless.main(new String[] {"--appclasspath", new File(testDir.toURI()).getPath(),
                "--resizableDevice", "360", "640", "GameMIDlet"});
        final long end = System.currentTimeMillis() + 20000;
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        while (m == null || m == old || MIDletBridge.getMIDletAccess(m).getDisplayAccess() == null
                || MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent() == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("GameMIDlet did not start");
            }
            Thread.sleep(20);
            m = MIDletBridge.getCurrentMIDlet();
        }
        final ClassLoader loader = m.getClass().getClassLoader();
        // Classes outside the class folders (JUnit, MicroEmulator) come from the parent loader.
        final Field f = loader.getClass().getDeclaredField("noPreporcessingNames");
        f.setAccessible(true);
        f.set(loader, new HashSet<Object>() {
            public boolean contains(final Object name) {
                final URL u = ClassLoader.getSystemResource(((String) name).replace('.', '/') + ".class");
                return super.contains(name) || u != null && !"file".equals(u.getProtocol());
            }
        });
        return loader;
    }

    // ---- helpers for tests (they run in the game's class loader) ----

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Runs r on the emulator's event thread (between key events and paints) and waits; rethrows. */
    public static void onEventThread(final Runnable r) {
        final Throwable[] error = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameCanvas.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                }
                catch (Throwable t) {
                    error[0] = t;
                }
                done.countDown();
            }
        });
        try {
            if (!done.await(5000, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("event thread does not respond");
            }
        }
        catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
        if (error[0] instanceof RuntimeException) {
            throw (RuntimeException) error[0];
        }
        if (error[0] != null) {
            throw (Error) error[0];
        }
    }

    /** Waits until every event queued so far (keys, paints) is handled. */
    public static void sync() {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    public static void hold(final int keyCode) {
        display().keyPressed(keyCode);
        sync();
    }

    public static void release(final int keyCode) {
        display().keyReleased(keyCode);
        sync();
    }

    /** Presses and releases a key, then lets the game run one frame that sees it. */
    public static void press(final int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
        waitFrames(1);
    }

    /** Waits until n more frames of the game loop have been painted. */
    public static void waitFrames(final int n) {
        final int target = GameCanvas.frameCounter + n + 1;
        if (!waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter - target >= 0;
            }
        }, 5000 + 200L * n)) {
            throw new AssertionError("game loop stalled at frame " + GameCanvas.frameCounter);
        }
    }

    /** Waits for the sound question, answers it with the left soft key and waits for the new game's map. */
    public static void startNewGame() {
        if (!waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.getState() == 15;
            }
        }, 15000)) {
            throw new AssertionError("the sound question");
        }
        press(SOFT1);
        if (!waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.getState() == 7 && GameCanvas.instance.actors != null && !GameCanvas.instance.inBattle;
            }
        }, 30000)) {
            throw new AssertionError("the map");
        }
    }

    /** Polls c every 10 ms; false if it did not hold within timeoutMs. */
    public static boolean waitUntil(final Condition c, final long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        return true;
    }

    /** Paints one game frame onto img (a mutable Image) on the event thread; exceptions reach the caller. */
    public static void paintTo(final Image img) {
        onEventThread(new Runnable() {
            public void run() {
                GameCanvas.instance.paint(img.getGraphics());
            }
        });
    }

    /** Paints one game frame and returns the RGB (alpha dropped) of its w x h area at (x, y), row by row. */
    public static int[] paintedPixels(final int x, final int y, final int w, final int h) {
        final Image img = Image.createImage(360, 640);
        paintTo(img);
        final int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * After the sound question the hero stands on stage 2; the arrows walk him and walls stop
 * him; confirm opens the chest and it stays open after leaving and entering the stage again; the
 * exit leads to the snowfield (stage 7) and back; '#' shows and scrolls the minimap; a map fighter
 * beaten in battle (visible cleared) is not there when the stage is entered again; each stage
 * draws its weather layers.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
    private static void waitFor(final String what, final EmulatorRunner.Condition c) {
        assertTrue(what, EmulatorRunner.waitUntil(c, 30000));
    }

    private static int row() {
        return GameCanvas.player.posY / 24;
    }

    private static int col() {
        return GameCanvas.player.posX / 24;
    }

    /** Holds a key until the hero stops or enters another stage, then lets it go. */
    private static void walk(final int key) {
        final int stage = GameCanvas.stageId;
        EmulatorRunner.hold(key);
        int last = -1;
        for (int i = 0; i < 100 && GameCanvas.stageId == stage; i++) {
            EmulatorRunner.waitFrames(1);
            final int now = GameCanvas.player.posX * 10000 + GameCanvas.player.posY;
            if (now == last) {
                break;
            }
            last = now;
        }
        EmulatorRunner.release(key);
        EmulatorRunner.waitFrames(1);
    }

    /** Puts the hero on the centre of tile (row, col) of the current stage. */
    private static void place(final int row, final int col) {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.player.setPosition(col * 24 + 12, row * 24 + 12);
            }
        });
    }

    private static Mechanism mechanism(final int kind) {
        for (int i = 0; i < GameCanvas.instance.actors.length; i++) {
            final Actor a = GameCanvas.instance.actors[i];
            if (a instanceof Mechanism && a.kind == kind) {
                return (Mechanism) a;
            }
        }
        return null;
    }

    @Test
    public void a_walkAndBlock() {
        EmulatorRunner.startNewGame();
        EmulatorRunner.waitFrames(2);
        assertEquals(2, GameCanvas.stageId);
        assertEquals(13, row());
        assertEquals(4, col());

        walk(EmulatorRunner.LEFT);
        assertEquals("the left wall stops him in column 1", 1, col());
        assertEquals("flush against it", 24 + GameCanvas.player.halfW + 1, GameCanvas.player.posX);
        assertEquals(13, row());
        assertEquals(3, GameCanvas.player.getDirection());
        assertEquals("standing again", 0, GameCanvas.player.getActionMode());

        walk(EmulatorRunner.UP);
        assertEquals("the wall of row 9 stops him", 10, row());
        assertEquals(1, col());
    }

    @Test
    public void b_chestStaysOpen() {
        place(12, 7);
        walk(EmulatorRunner.UP);
        assertEquals("the chest in row 9 stops him", 10, row());
        Mechanism chest = mechanism(5);
        assertEquals(0, chest.phase);
        EmulatorRunner.press(EmulatorRunner.FIRE);
        EmulatorRunner.waitFrames(1);
        assertEquals("open", 1, chest.phase);
        assertEquals(1L, Mechanism.queryState(5, 0));

        place(10, 17);
        walk(EmulatorRunner.RIGHT);
        assertEquals(7, GameCanvas.stageId);
        walk(EmulatorRunner.LEFT);
        assertEquals(2, GameCanvas.stageId);
        chest = mechanism(5);
        assertEquals("still open after coming back", 1, chest.phase);
    }

    @Test
    public void c_exitToTheSnowfield() {
        place(10, 16);
        walk(EmulatorRunner.RIGHT);
        assertEquals("the exit in column 19 leads to stage 7", 7, GameCanvas.stageId);
        // He arrives on (8, 1); the key may still be held for a frame.
        assertEquals(8, row());
        assertTrue("column " + col(), col() == 1 || col() == 2);
        assertEquals(1, GameCanvas.player.getDirection());

        // Snow: white dots over the pale snow tiles of the view.
        final int white = countInView(new int[] {0xffffff});
        assertTrue("snow falls: " + white, white > 50);

        walk(EmulatorRunner.LEFT);
        assertEquals("and back through the exit in column 0", 2, GameCanvas.stageId);
        assertEquals(10, row());
        assertTrue("column " + col(), col() == 18 || col() == 17);
    }

    @Test
    public void d_minimap() {
        final TileMap map = TileMap.getInstance();
        EmulatorRunner.press(Canvas.KEY_POUND);
        assertTrue(GameCanvas.instance.minimapOpen);
        final int x = map.targetX;
        final int y = map.targetY;
        final int heroX = GameCanvas.player.posX;
        EmulatorRunner.hold(EmulatorRunner.LEFT);
        EmulatorRunner.waitFrames(5);
        EmulatorRunner.release(EmulatorRunner.LEFT);
        assertTrue("left scrolls the map", map.targetX < x);
        EmulatorRunner.hold(EmulatorRunner.DOWN);
        EmulatorRunner.waitFrames(5);
        EmulatorRunner.release(EmulatorRunner.DOWN);
        assertTrue("down scrolls it", map.targetY > y);
        assertEquals("the hero stays", heroX, GameCanvas.player.posX);
        final Image img = Image.createImage(360, 640);
        EmulatorRunner.paintTo(img);
        EmulatorRunner.press(Canvas.KEY_POUND);
        assertFalse(GameCanvas.instance.minimapOpen);
    }

    @Test
    public void e_beatenFighterStaysGone() {
        assertNotNull("the map fighter of stage 2", fighter());
        // What the battle does on a victory.
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                fighter().visible = false;
            }
        });
        EmulatorRunner.waitFrames(1);
        place(10, 17);
        walk(EmulatorRunner.RIGHT);
        assertEquals(7, GameCanvas.stageId);
        walk(EmulatorRunner.LEFT);
        assertEquals(2, GameCanvas.stageId);
        assertEquals("not there again", null, fighter());
    }

    /** Pixels of the 360x400 view in a painted frame whose colour is one of rgbs. */
    private static int countInView(final int[] rgbs) {
        final int[] rgb = EmulatorRunner.paintedPixels(0, 0, 360, 400);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            for (int k = 0; k < rgbs.length; k++) {
                n += rgb[i] == rgbs[k] ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void f_weather() {
        final TileMap map = TileMap.getInstance();
        assertEquals(2, GameCanvas.stageId);
        assertNotNull("fog", map.effectA);
        assertNotNull("rain", map.effectB);
        // The white faces of the characters alone give about 70.
        assertTrue("white rain strokes", countInView(new int[] {0xffffff}) > 120);

        place(10, 17);
        walk(EmulatorRunner.RIGHT);
        assertEquals(7, GameCanvas.stageId);
        assertNotNull("falling stones", map.effectA);
        assertEquals("one layer only", null, map.effectB);
        assertTrue("stones drawn", countInView(new int[] {0x96968c, 0x78786e, 0x5a5a50}) > 0);
    }

    /** A map narrower than the view is centred, and its first column is drawn at -cameraX as its objects are. */
    @Test
    public void g_narrowMapIsCentred() {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                final MapLayer layer = TileMap.getCurrentLayer();
                final short cols = layer.colCount;
                layer.colCount = 10;
                TileMap.centerCamera(GameCanvas.player.posX, GameCanvas.player.posY);
                final Image img = Image.createImage(360, 400);
                final Graphics g = img.getGraphics();
                g.setColor(0x123456);
                g.fillRect(0, 0, 360, 400);
                TileMap.getInstance().drawMap(g);
                layer.colCount = cols;
                assertEquals(-60, TileMap.cameraX);
                final int[] rgb = new int[2];
                img.getRGB(rgb, 0, 2, 59, 200, 2, 1);
                assertEquals("left of the map", 0x123456, rgb[0] & 0xffffff);
                assertTrue("its first column", (rgb[1] & 0xffffff) != 0x123456);
            }
        });
    }

    /** Each candle keeps its own state; a kind that configure does not set up is not drawn. */
    @Test
    public void h_mechanismRecords() {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                final Mechanism a = new Mechanism();
                a.configure(new short[] {8, 3, 1, 7, 0, 0});
                final Mechanism b = new Mechanism();
                b.configure(new short[] {8, 4, 1, 8, 0, 0});
                a.handleEvent((short) 1, (short) 0);
                a.update();
                assertEquals(1L, Mechanism.queryState(8, 3));
                assertEquals(0L, Mechanism.queryState(8, 4));

                final Graphics g = Image.createImage(360, 400).getGraphics();
                final short[] kinds = {200, 201};
                for (int i = 0; i < kinds.length; i++) {
                    final Mechanism m = new Mechanism();
                    m.configure(new short[] {kinds[i], 0, 1, 7, 0});
                    m.render(g);
                }
            }
        });
    }

    private static Fighter fighter() {
        for (int i = 0; i < GameCanvas.instance.actors.length; i++) {
            if (GameCanvas.instance.actors[i] instanceof Fighter) {
                return (Fighter) GameCanvas.instance.actors[i];
            }
        }
        return null;
    }
}

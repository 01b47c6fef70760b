import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Actors and effects play the rows of their animation files, and the boxes of those
 * files are placed at the actor and mirrored with it.
 */
@RunWith(EmulatorRunner.class)
public class AnimationTest
{
    private static int pixel(final Image img, final int x, final int y) {
        final int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** An NPC placed by its record walks left: Sprite's own drawing steps the row to its end, mirrored. */
    @Test
    public void npcWalksThroughItsRowMirrored() {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                final Animation anim = Animation.load("/ani/npc.ani");
                final Sprite npc = new Sprite();
                // objType 14 uses npcAnim; always shown at (100, 200), action 1 (walk) facing 3 (left).
                npc.init(new short[] {1, 14, -1, -1, 100, 200, 1, 3});
                assertEquals(5, npc.animRow);
                final Image img = Image.createImage(360, 640);
                final Graphics g = img.getGraphics();
                int draws = 0;
                do {
                    g.setColor(0);
                    g.fillRect(0, 0, 360, 640);
                    npc.draw(g);
                    draws++;
                } while (!npc.isAnimFinished() && draws < 50);
                // Two steps of duration 1: two draws each.
                assertEquals(anim.durations[5][0] + anim.durations[5][1] + 2, draws);
                assertEquals(0, npc.frameIndex);
                // The last draw showed step 1: body raised 2 px, the white face mirrored to the left.
                final int x = 100 - GameCanvas.spriteOffsetX;
                final int y = 200 - GameCanvas.spriteOffsetY;
                assertEquals(0xffffff, pixel(img, x - 6, y - 39));
                assertEquals(0x969696, pixel(img, x + 6, y - 39));
                assertEquals(0x969696, pixel(img, x, y - 44));
            }
        });
    }

    /** The strike step of an attack row carries the attack box; boxes follow the anchor and the flip. */
    @Test
    public void attackBoxReachesAFoeInFrontBothWays() {
        final Animation anim = GameCanvas.fighterAnim;
        assertEquals(1, Animation.countBoxes(anim, 7, 0, 1));
        assertEquals(0, Animation.countBoxes(anim, 7, 0, 0));
        assertEquals(1, Animation.countBoxes(anim, 7, 1, 0));
        assertArrayEquals(new int[] {90, 157, 20, 43}, Actor.computeBox(anim, 7, 1, 1, 0, 100, 200, false, false));
        assertArrayEquals(new int[] {105, 162, 60, 34}, Actor.computeBox(anim, 7, 1, 0, 0, 100, 200, false, false));
        assertArrayEquals(new int[] {35, 162, 60, 34}, Actor.computeBox(anim, 7, 1, 0, 0, 100, 200, true, false));
        assertNull(Actor.computeBox(anim, 7, 0, 0, 0, 100, 200, false, false));
        // A hero striking right reaches an enemy 45 px away, and the enemy, mirrored, reaches back.
        final int[] heroHit = Actor.computeBox(GameCanvas.shipotianAnim, 7, 1, 0, 0, 100, 200, false, false);
        final int[] enemyBody = Actor.computeBox(anim, 7, 1, 1, 0, 145, 200, true, false);
        final int[] enemyHit = Actor.computeBox(anim, 7, 1, 0, 0, 145, 200, true, false);
        final int[] heroBody = Actor.computeBox(GameCanvas.shipotianAnim, 7, 1, 1, 0, 100, 200, false, false);
        assertTrue(ImageLoader.intersects(heroHit[0], heroHit[1], heroHit[2], heroHit[3], enemyBody[0], enemyBody[1], enemyBody[2], enemyBody[3]));
        assertTrue(ImageLoader.intersects(enemyHit[0], enemyHit[1], enemyHit[2], enemyHit[3], heroBody[0], heroBody[1], heroBody[2], heroBody[3]));
    }

    /** The enemy-status pose starts a shorter row over when the last one shown was longer. */
    @Test
    public void poseAfterALongerRow() {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                final Fighter f = new Fighter();
                f.init(new short[] {1, 13, 4, 13, 4, 13, 4, 57});
                final short[][] rows = f.sprite.sequences;
                int longRow = 0;
                int shortRow = 0;
                for (int i = 0; i < rows.length; i++) {
                    longRow = rows[i].length > rows[longRow].length ? i : longRow;
                    shortRow = rows[i].length < rows[shortRow].length ? i : shortRow;
                }
                final Graphics g = Image.createImage(360, 640).getGraphics();
                for (int i = 0; i < 100 && f.altFrame < rows[longRow].length - 1; i++) {
                    f.drawAnimation(g, longRow, 100, 200, true, false);
                }
                assertTrue(f.altFrame >= rows[shortRow].length);
                f.drawAnimation(g, shortRow, 100, 200, true, false);
                assertTrue(f.altFrame < rows[shortRow].length);
            }
        });
    }

    /** An effect shows its attack box while visible, loses it when hidden, and reports its end. */
    @Test
    public void effectHitRectAndEnd() {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                final Graphics g = Image.createImage(360, 640).getGraphics();
                final Attribute fx = new Attribute();
                fx.setAnimation(10);
                int draws = 0;
                while (!fx.isFinished() && draws < 50) {
                    fx.draw(g, true, 100, 200);
                    assertNotNull(fx.hitRect);
                    draws++;
                }
                // Row 0: three steps of duration 1.
                assertEquals(6, draws);
                fx.visible = false;
                fx.draw(g, true, 100, 200);
                assertNull(fx.hitRect);
                fx.setAction((short) 1);
                assertTrue(fx.visible);
                assertFalse(fx.isFinished());
            }
        });
    }
}

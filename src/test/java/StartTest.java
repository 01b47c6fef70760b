import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The MIDlet starts, the splash ends on the sound question (state 15), and the soft keys there
 * set the sound and leave for the new game (state 50), whose intro leads to the map.
 */
@RunWith(EmulatorRunner.class)
public final class StartTest
{
    private static final EmulatorRunner.Condition AT_QUESTION = new EmulatorRunner.Condition() {
        public boolean holds() {
            return GameCanvas.getState() == 15;
        }
    };

    /** Waits for the splash to end on state 15 (or puts the game back there), with the given sound. */
    private static void atQuestion(final boolean sound) {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                if (GameCanvas.getState() != 0) {
                    GameCanvas.setState((byte) 15);
                }
                SplashScreen.soundOn = sound;
                MusicPlayer.volume = (short) (sound ? 3 : 0);
            }
        });
        assertTrue("splash reaches state 15", EmulatorRunner.waitUntil(AT_QUESTION, 15000));
        EmulatorRunner.waitFrames(1);
    }

    @Test
    public void rightSoftKeyTurnsSoundOn() {
        atQuestion(false);
        // The question screen draws its logo from the game's resources over black.
        final int[] rgb = EmulatorRunner.paintedPixels(30, 40, 300, 100);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            lit += rgb[i] != 0 ? 1 : 0;
        }
        assertTrue("logo drawn", lit > 100);

        EmulatorRunner.press(EmulatorRunner.SOFT2);
        assertTrue(SplashScreen.soundOn);
        assertEquals(3, MusicPlayer.volume);
        assertFalse(AT_QUESTION.holds());
    }

    /** The intro of the new game hands over as drawIntro signals: gameState 1 (type 0), 2 (type 3), then the map. */
    @Test
    public void introLeadsToTheMap() {
        atQuestion(false);
        EmulatorRunner.press(EmulatorRunner.SOFT1);
        final int[] seen = { 0 };
        assertTrue("gameState 1, then 2, then state 7", EmulatorRunner.waitUntil(new EmulatorRunner.Condition() {
            public boolean holds() {
                final int now = GameCanvas.getState() == 7 ? 3 : GameCanvas.instance.gameState;
                if (now == seen[0] + 1) {
                    seen[0] = now;
                }
                return seen[0] == 3;
            }
        }, 30000));
        assertEquals(2, GameCanvas.stageId);
        // Each hero holds its type's starting weapon, and its attack column counts.
        final int[] weapons = { 3020, 3410, 3210 };
        for (int i = 0; i < weapons.length; i++) {
            assertEquals(weapons[i], GameCanvas.heroes[i].equipment[0]);
        }
        final Monster h = GameCanvas.heroes[0];
        assertEquals(GameData.heroStats[7] * h.level + GameData.heroStats[8] + GameData.getItemStats((short) 3020)[4], h.getAttack());
    }

    @Test
    public void leftSoftKeyTurnsSoundOff() {
        atQuestion(true);
        EmulatorRunner.press(EmulatorRunner.SOFT1);
        assertFalse(SplashScreen.soundOn);
        assertEquals(0, MusicPlayer.volume);
        assertFalse(AT_QUESTION.holds());
    }
}

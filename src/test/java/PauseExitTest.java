/*
 * Two tests share one emulator and run in name order, so the second starts on the map that the
 * first leaves open. The sound checks stop all music, request the stage track and count the MIDI
 * players that reached STARTED. The pause test walks the pause menu, a phone pause and resume, and
 * the exit confirmation, then checks that the game loop thread ends and the MIDlet is replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound choice gates the music; the pause menu on the map goes on or leaves through
 * the exit confirmation and dialog; a phone pause stops the music and keeps the game paused.
 * Without an audio device MicroEmulator's MIDI players still go to STARTED on start().
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseExitTest
{
    /**
     * Reads MusicPlayer's private static players array by reflection and counts the slots whose
     * player is STARTED; empty slots are skipped.
     */
    private static int startedPlayers() throws Exception {
        final Field f = MusicPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        int n = 0;
        final Player[] players = (Player[]) f.get(null);
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                n++;
            }
        }
        return n;
    }

    private static void waitForState(final int s) {
        // The message is built before waiting, so on a timeout it reports the state at the moment
        // of the call.
        assertTrue("state " + s + ", is " + GameCanvas.getState(), EmulatorRunner.waitUntil(new EmulatorRunner.Condition() {
            public boolean holds() {
                return GameCanvas.getState() == s;
            }
        }, 30000));
    }

    /** Asks MusicPlayer for the stage track, past the ignored first calls. */
    private static void playStageTrack() {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                // Stopping everything first means a later count sees only what this request
                // started.
                MusicPlayer.stopAll();
                MusicPlayer.requestCount = 4;
                MusicPlayer.playAreaMusic(GameCanvas.stageId);
            }
        });
    }

    @Test
    public void a_soundChoiceGatesTheStageTrack() throws Exception {
        waitForState(15);
        EmulatorRunner.press(EmulatorRunner.SOFT2);
        waitForState(7);
        EmulatorRunner.waitFrames(1);
        playStageTrack();
        assertEquals("sound on: the stage track starts", 1, startedPlayers());

        // The flag is set from the test thread; sound is switched back on at the end because later
        // methods see the same statics.
        SplashScreen.soundOn = false;
        EmulatorRunner.waitFrames(1);
        playStageTrack();
        assertEquals("sound off: no player starts", 0, startedPlayers());
        SplashScreen.soundOn = true;
        EmulatorRunner.waitFrames(1);
    }

    @Test
    public void b_pauseGoOnLeaveAndExit() throws Exception {
        waitForState(7);
        EmulatorRunner.press(EmulatorRunner.SOFT1);
        assertTrue("F1 on the map pauses", GameCanvas.paused);
        EmulatorRunner.press(EmulatorRunner.FIRE);
        assertFalse("going on resumes", GameCanvas.paused);
        EmulatorRunner.waitFrames(2);
        assertFalse("the closing key does not reopen it", GameCanvas.paused);

        // A phone pause stops the music and keeps the game paused after resuming.
        playStageTrack();
        final GameMIDlet midlet = (GameMIDlet) GameCanvas.midlet;
        // The lifecycle calls run directly on the test thread. After startApp the game must still
        // be paused, so a new track request must start nothing.
        midlet.pauseApp();
        assertTrue(GameCanvas.paused);
        assertEquals(0, startedPlayers());
        midlet.startApp();
        playStageTrack();
        assertEquals("no music while paused", 0, startedPlayers());

        // Judging by the assertion, DOWN moves the pause-menu cursor to the entry that leads to
        // the exit confirmation.
        EmulatorRunner.press(EmulatorRunner.DOWN);
        EmulatorRunner.press(EmulatorRunner.SOFT1);
        assertEquals("leaving asks to confirm", GameCanvas.EXIT_CONFIRM, GameCanvas.getState());
        EmulatorRunner.press(EmulatorRunner.SOFT1);
        EmulatorRunner.waitFrames(1);
        assertEquals("否 goes back to the paused game", 7, GameCanvas.getState());
        assertTrue(GameCanvas.paused);

        // The menu is as it was left, on "退出游戏".
        EmulatorRunner.press(EmulatorRunner.SOFT1);
        EmulatorRunner.press(EmulatorRunner.SOFT2);
        assertEquals("是 shows the exit dialog", 53, GameCanvas.getState());
        // The thread is saved before leaving, because the game sets gameThread to null and the
        // test must still be able to join it.
        final Thread loop = GameCanvas.instance.gameThread;
        EmulatorRunner.hold(EmulatorRunner.SOFT2);
        assertTrue("the loop ends", EmulatorRunner.waitUntil(new EmulatorRunner.Condition() {
            public boolean holds() {
                return GameCanvas.instance.gameThread == null;
            }
        }, 5000));
        // The join waits at most 2 s, and isAlive then shows that the thread really finished, not
        // just that the field was cleared.
        loop.join(2000);
        assertFalse(loop.isAlive());
        // The MIDlet is compared by identity, since Headless may already show another one.
        assertTrue("the MIDlet is gone", EmulatorRunner.waitUntil(new EmulatorRunner.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

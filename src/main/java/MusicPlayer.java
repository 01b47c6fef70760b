/*
 * Plays background MIDI music. loadTracks fills six prepared players, playAreaMusic maps an area
 * code to one of them, and playTrack stops whatever is running and then starts the chosen player
 * with a loop count. The players send device and error events to the single listener instance.
 * playerUpdate uses the shared playState, currentTrack and currentLoop to restart or stop music
 * after those events. getInstance().loadTracks() has to run before any request can play, because
 * playTrack returns on an empty slot.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
    private static MusicPlayer instance;
    /**
     * Six slots filled by loadTracks; an index here is the track number that playTrack and
     * playAreaMusic use.
     */
    private static Player[] players;
    public static VolumeControl volumeControl;
    /**
     * Volume step: playTrack sets the level to volume * 20, so the default 3 gives 60 on the 0 to
     * 100 scale of VolumeControl.
     */
    public static short volume;
    /**
     * 0 means nothing is playing, 1 a track was started, -1 a stop failed, and -10 a start failed
     * or the device was lost, which playerUpdate treats as a track to resume.
     */
    private static int playState;
    /**
     * -1 when no track is requested; currentLoop keeps the loop count so that a restart can reuse
     * it.
     */
    private static int currentTrack;
    private static int currentLoop;
    public static short requestCount;
    
    /**
     * Creates the instance lazily; createPlayer registers this instance as the listener of the
     * players it builds, so loadTracks must be called on it.
     */
    public static MusicPlayer getInstance() {
        if (MusicPlayer.instance == null) {
            MusicPlayer.instance = new MusicPlayer();
        }
        return MusicPlayer.instance;
    }
    
    /**
     * Slot indices must match those used in playAreaMusic. Every slot is created with kind 0 or 1, so
     * all of them are MIDI.
     */
    public final void loadTracks() {
        try {
            MusicPlayer.players[0] = this.createPlayer(0, "/menu.MID");
            MusicPlayer.players[1] = this.createPlayer(1, "/fire.MID");
            MusicPlayer.players[2] = this.createPlayer(1, "/houjianji.MID");
            MusicPlayer.players[3] = this.createPlayer(1, "/yewai.MID");
            MusicPlayer.players[4] = this.createPlayer(1, "/zhenjiangcheng.MID");
            MusicPlayer.players[5] = this.createPlayer(1, "/motianya.MID");
            // Resets the shared state so that no track counts as requested until playTrack runs.
            MusicPlayer.playState = 0;
            MusicPlayer.currentTrack = -1;
            MusicPlayer.currentLoop = 0;
        }
        catch (RuntimeException ex) {
            ex.toString();
            ex.printStackTrace();
        }
    }
    
    /**
     * kind below 5 selects MIDI, and anything else WAV. On failure the result is null or not fully
     * prepared; playTrack skips null slots.
     */
    public final Player createPlayer(final int kind, final String path) {
        Player player = null;
        try {
            if (kind < 5) {
                // The path is read as a class-path resource, so it starts at the root of the
                // application's resources.
                player = Manager.createPlayer("".getClass().getResourceAsStream(path), "audio/midi");
            }
            else {
                player = Manager.createPlayer("".getClass().getResourceAsStream(path), "audio/x-wav");
            }
            // realize and prefetch run here so that a later start does not have to load the file.
            player.realize();
            player.prefetch();
            player.addPlayerListener(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return player;
    }
    
    /**
     * Plays nothing unless the canvas is visible, not paused and soundOn is set.
     */
    private static void playTrack(final int track, final int loopCount) {
        if (!GameCanvas.instance.visible || GameCanvas.paused || !GameCanvas.instance.soundOn) {
            return;
        }
        if (track < 0) {
            return;
        }
        try {
            if (MusicPlayer.players[track] == null) {
                return;
            }
            // Asking for a track that is already running does nothing.
            if (MusicPlayer.players[track].getState() == Player.STARTED) {
                return;
            }
            // stopAll clears playState, currentTrack and currentLoop, so the new values must be
            // set after it, not before.
            stopAll();
            MusicPlayer.playState = 1;
            MusicPlayer.currentTrack = track;
            MusicPlayer.currentLoop = loopCount;
            MusicPlayer.volumeControl = (VolumeControl)MusicPlayer.players[track].getControl("VolumeControl");
            MusicPlayer.volumeControl.setLevel(MusicPlayer.volume * 20);
            // A loop count of -1 makes the player repeat until stopped, and each call from
            // playAreaMusic passes -1.
            MusicPlayer.players[track].setLoopCount(loopCount);
            MusicPlayer.players[track].start();
        }
        catch (MediaException ex) {
            // The track and loop set above stay recorded, so a later DEVICE_AVAILABLE event can
            // start this track again.
            MusicPlayer.playState = -10;
            ex.toString();
            ex.printStackTrace();
        }
    }
    
    public static void stopAll() {
        MusicPlayer.playState = 0;
        MusicPlayer.currentTrack = -1;
        MusicPlayer.currentLoop = 0;
        try {
            // A MediaException from one player ends the loop early and leaves playState at -1,
            // which playerUpdate answers with another stopAll on the next event.
            for (int i = 0; i < MusicPlayer.players.length; ++i) {
                if (MusicPlayer.players[i] != null) {
                    MusicPlayer.players[i].stop();
                }
            }
        }
        catch (MediaException ex) {
            MusicPlayer.playState = -1;
            ex.printStackTrace();
        }
    }
    
    /**
     * Called by the players for their events. Without a requested track, or without a running game
     * thread, it only stops music; otherwise it retries or stops according to playState.
     */
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        try {
            if (MusicPlayer.currentTrack == -1) {
                stopAll();
                return;
            }
            if (GameCanvas.instance.gameThread == null) {
                if (MusicPlayer.playState != 0) {
                    stopAll();
                }
                return;
            }
            if (event == PlayerListener.DEVICE_AVAILABLE) {
                if (MusicPlayer.playState == 1) {
                    playTrack(MusicPlayer.currentTrack, MusicPlayer.currentLoop);
                }
                else if (MusicPlayer.playState == -1) {
                    stopAll();
                }
                else if (MusicPlayer.playState == -10) {
                    // In canvas state 7 a paused game stops music instead of resuming it.
                    if (GameCanvas.getState() == 7) {
                        if (!GameCanvas.paused) {
                            playTrack(MusicPlayer.currentTrack, MusicPlayer.currentLoop);
                        }
                        else {
                            stopAll();
                        }
                    }
                    else {
                        playTrack(MusicPlayer.currentTrack, MusicPlayer.currentLoop);
                    }
                }
            }
            else if (event == PlayerListener.DEVICE_UNAVAILABLE || event == PlayerListener.ERROR) {
                // After a failed stop, a lost device or error only stops everything again.
                if (MusicPlayer.playState == -1) {
                    stopAll();
                    return;
                }
                if (MusicPlayer.playState != 0) {
                    // stopAll resets the track and loop, so they are saved first and put back with
                    // state -10, and the next DEVICE_AVAILABLE resumes the same track; for
                    // example, track 3 with loop -1 is stored as -10, 3, -1.
                    final int savedTrack = MusicPlayer.currentTrack;
                    final int savedLoop = MusicPlayer.currentLoop;
                    stopAll();
                    MusicPlayer.playState = -10;
                    MusicPlayer.currentTrack = savedTrack;
                    MusicPlayer.currentLoop = savedLoop;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The first four calls only increase requestCount, and music starts from the fifth call on.
     * Codes not listed play nothing.
     */
    public static void playAreaMusic(final short code) {
        if (MusicPlayer.requestCount <= 3) {
            ++MusicPlayer.requestCount;
            return;
        }
        // Track indices: 1 for code 100, 2 to 5 for the area groups, 0 for codes 99 and 88.
        switch (code) {
            case 100: {
                playTrack(1, -1);
                return;
            }
            case 0:
            case 2:
            case 3:
            case 8:
            case 14:
            case 21:
            case 25:
            case 26: {
                playTrack(2, -1);
                return;
            }
            case 1:
            case 4:
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16: {
                playTrack(3, -1);
                return;
            }
            case 9:
            case 13:
            case 19: {
                playTrack(4, -1);
                return;
            }
            case 5:
            case 17:
            case 18:
            case 20:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                playTrack(5, -1);
                break;
            }
            case 99: {
                playTrack(0, -1);
                return;
            }
            case 88: {
                playTrack(0, -1);
                return;
            }
            default: {}
        }
    }
    
    static {
        // The array has six slots, matching the indices loadTracks fills; until that runs, every
        // slot is null and playTrack does nothing.
        MusicPlayer.instance = null;
        MusicPlayer.players = new Player[6];
        MusicPlayer.volumeControl = null;
        MusicPlayer.volume = 3;
        MusicPlayer.playState = 0;
        MusicPlayer.currentTrack = -1;
        MusicPlayer.currentLoop = 0;
        MusicPlayer.requestCount = 0;
    }
}

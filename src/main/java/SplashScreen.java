/*
 * Draws the startup sequence and the menu screens that ask about sound and about quitting, one
 * frame per call. It moves the game to its next state through GameCanvas.setState when a timer
 * runs out or a key is consumed. paintSplash is a stage machine driven by a single millisecond
 * timer: it starts background music, shows a base image, flips an overlay through a short series
 * of frames, holds the last one, then hands off and drops its images. The other paint methods load
 * their images lazily into shared fields, act on keys 17 and 18, and clear keys after acting. One
 * instance is shared through getInstance.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashScreen {

	/**
	 * Frames loaded from /g/splashImage0..4.png; the array is set to null once the sequence ends.
	 */
	private Image[] splashImages = new Image[5];
	private byte mode = 0;
	private Image exitImage;
	private static SplashScreen instance = null;
	private Image logo1Image, logo2Image, logo3Image, shiGreenImage,
			fouGreenImage,tuiChuGreenImage,shiRedImage,
			queRenRedImage;

	/**
	 * Current step of paintSplash, from 0 to 9. It stays at 9 afterwards because that stage does
	 * not advance it.
	 */
	private int stage = 0;

	private static Player bgmPlayer;

	/**
	 * Slot 0 holds the start time in milliseconds of the current stage; 0 means no time has been
	 * stamped.
	 */
	private long[] timers = new long[1];

	/**
	 * Counts main menu frames and resets to 0 once it passes 100.
	 */
	private static byte frameCounter = 0;

	/** 是否开启音效*/
	public static boolean soundOn = true;
	/**
	 * Each stage draws and then advances only when its delay has passed since the last startTimer.
	 */
	public final void paintSplash(Graphics graphics) {

		//加载图片
		for (int i = 0; i < splashImages.length; i++) {
			// Loads only the missing frames, so each file is read once per sequence.
			if (splashImages[i] == null) {
				splashImages[i] = ImageLoader.loadImage("/g/splashImage"
						+ i + ".png");
			}
		}
		// Fills a top bar and a bottom band, then clips drawing to the band between y = 50 and y =
		// 500.
		graphics.setClip(0, 0, 360, 640);
		graphics.setColor(0x2c2a2a);
		graphics.fillRect(0, 0, GameCanvas.layoutWidth, 85);
		graphics.setColor(0x1a211f);
		graphics.fillRect(0, 500, GameCanvas.layoutWidth, 140);
		graphics.setClip(0, 50, 360, 450);

		switch (stage) {
		case 0: {
			if (soundOn) {
				if (bgmPlayer == null) {
					bgmPlayer = MusicPlayer.getInstance().createPlayer(
							1, "/g/sound1.mid");
				}
				try {
					// Starts playback only when the player is not already started, since this
					// branch runs every frame. A loop count of 1 plays the tune once.
					if (bgmPlayer.getState() != Player.STARTED) {
						bgmPlayer.setLoopCount(1);
						bgmPlayer.start();
					}
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
			// timers[0] starts at 0, so this first check passes at once and stage 0 lasts one
			// frame. startTimer then stamps the time that stage 1's 1000 ms wait measures from.
			if (isTimerExpired(3000, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
		}
			break;
		case 1: {
			// The base image is drawn one pixel right of centre, and each overlay one pixel left
			// of it.
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			if (isTimerExpired(1000, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
		}
			break;
		case 2: {
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[1],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			// Stages 2 to 7 show overlays 1, 2, 3, 1, 2, 3 for 80 ms each, about half a second in
			// all.
			if (isTimerExpired(80, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
		}
			break;
		case 3:
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[2],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			if (isTimerExpired(80, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
			break;
		case 4:
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[3],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			if (isTimerExpired(80, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
			break;

		case 5:
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[1],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			if (isTimerExpired(80, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
			break;
		case 6:
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[2],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			if (isTimerExpired(80, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
			break;
		case 7:
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[3],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			if (isTimerExpired(80, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
			break;
		case 8:
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[4],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			// Widens the clip to the whole layout and holds overlay 4 for 2000 ms.
			graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
			if (isTimerExpired(2000, (byte) 0)) {
				startTimer((byte) 0);
				stage++;
			}
			break;
		case 9:
			graphics.drawImage(splashImages[0],
					(GameCanvas.layoutWidth>>1) + 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.drawImage(splashImages[4],
					(GameCanvas.layoutWidth>>1) - 1,
					314, Graphics.VCENTER | Graphics.HCENTER);
			graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);

			// Hands off to state 15 and drops the references to the images and the player, so they
			// can be garbage collected.
			GameCanvas.setState((byte) 15);
			splashImages = null;
			logo1Image = null;
			logo2Image = null;
			logo3Image = null;
			shiGreenImage = null;
			fouGreenImage = null;
			bgmPlayer = null;
			GameCanvas.clearKeys();
			break;
		default:
			break;
		}

	}

	/**
	 * Returns true once delay ms have passed since timers[index] and zeroes that slot. Callers
	 * call startTimer straight after, so the next stage measures from that moment.
	 */
	private boolean isTimerExpired(int delay, byte index) {
		if (timers[index] + delay > System.currentTimeMillis()) {
			return false;
		}
		timers[index] = 0L;
		return true;
	}

	private final void startTimer(byte index) {
		timers[index] = System.currentTimeMillis();
	}



	/**
	 * The five images are loaded together whenever logo1Image is null.
	 */
	public final void paintMainMenu(Graphics graphics) {
		if (logo1Image == null) {
			logo1Image = ImageLoader.loadImage("/g/mainLogo_1.png");
			logo2Image = ImageLoader.loadImage("/g/mainLogo_2.png");
			logo3Image = ImageLoader.loadImage("/g/mainLogo_3.png");
			shiGreenImage = ImageLoader.loadImage("/g/shiGreen.png");
			fouGreenImage = ImageLoader.loadImage("/g/fouGreen.png");
		}
		frameCounter++;
		
		graphics.setClip(0, 0, 360, 640);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 360, 640);
		graphics.drawImage(logo1Image,180,40, Graphics.TOP | Graphics.HCENTER);
		graphics.setClip(70,400,60,60);
		graphics.drawImage(logo2Image, 180, 400, Graphics.TOP | Graphics.HCENTER);
		graphics.setClip(0, 0, 360, 640);
		// logo3 is drawn at x = 0 and again mirrored at x = 180, which forms a symmetric bar
		// across a 360-wide screen.
		graphics.drawImage(logo3Image,0,580,0x00);

		ImageLoader.drawTransformed(graphics,logo3Image,180,580,Graphics.TOP | Graphics.LEFT,ImageLoader.TRANS_MIRROR);
		graphics.setColor(0xffffff);
		graphics.drawString("是否开启音效", 180, 500, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(fouGreenImage,10,600,0x00);
		graphics.drawImage(shiGreenImage,300,600,0x00);
		graphics.setColor(0x000000);

		// Key 18 turns sound on at volume 3; key 17 or confirm turns it off at volume 0. Both
		// choices move to state 50.
		if (GameCanvas.consumeKey(18)) {
			MusicPlayer.volume = 3;
			soundOn = true;
			GameCanvas.setState((byte) 50);
			GameCanvas.clearKeys();
			
		}
		if (GameCanvas.consumeKey(17)|| GameCanvas.isConfirmPressed()) {
			MusicPlayer.volume = 0;
			soundOn = false;
			GameCanvas.setState((byte) 50);
			GameCanvas.clearKeys();
			
		}
		
		if (frameCounter > 100) {
			frameCounter = 0;
		}
	}

	public static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();
		}
		return instance;
	}

	/**
	 * Loads its images whenever shiRedImage is null. Key 17 drops them and goes to state 6; key 18
	 * goes to state 53.
	 */
	public final void paintExitConfirm(Graphics graphics) {
	

		if (shiRedImage == null) {
			fouGreenImage = ImageLoader.loadImage("/g/fouGreen.png");
			shiRedImage = ImageLoader.loadImage("/g/shiRed.png");
			logo3Image = ImageLoader.loadImage("/g/mainLogo_3.png");
		}
		graphics.setClip(0, 0, 360, 640);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 360, 640);
		graphics.setColor(0xffffff);
		graphics.drawString("确认退出", 180, 300, Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(logo3Image,0,580,0x00);
		ImageLoader.drawTransformed(graphics,logo3Image,180,580,Graphics.TOP | Graphics.LEFT,ImageLoader.TRANS_MIRROR);
		graphics.drawImage(fouGreenImage,20,600,0x00);
		graphics.drawImage(shiRedImage,293,600,0x00);

		if (GameCanvas.consumeKey(17)) {
			fouGreenImage = null;
			shiRedImage = null;
			logo3Image = null;
			GameCanvas.setState((byte) 6);
			GameCanvas.clearKeys();
		}else if(GameCanvas.consumeKey(18)){
			GameCanvas.setState((byte) 53);
			GameCanvas.clearKeys();
		}
	}

	/**
	 * Loads all four images on every call, with no null check first. Key 17 opens the homepage
	 * through the platform and then exits; key 18 only exits.
	 */
	public final void paintExitDialog(Graphics graphics) {

		logo3Image = ImageLoader.loadImage("/g/mainLogo_3.png");
		tuiChuGreenImage = ImageLoader.loadImage("/g/tuiChuGreen.png");
		queRenRedImage = ImageLoader.loadImage("/g/queRenRed.png");
		exitImage = ImageLoader.loadImage("/g/exImg2.png");
		graphics.drawImage(exitImage,180,200,Graphics.TOP | Graphics.HCENTER);
		graphics.drawImage(logo3Image,0,580,0x00);
		ImageLoader.drawTransformed(graphics,logo3Image,180,580,Graphics.TOP | Graphics.LEFT,ImageLoader.TRANS_MIRROR);
		graphics.setClip(0, 0, 360, 640);
		graphics.drawImage(queRenRedImage,20,600,0x00);
		graphics.drawImage(tuiChuGreenImage,293,600,0x00);
		if (GameCanvas.consumeKey(17)) {
			openHomepage();
			GameCanvas.instance.exitGame();
			GameCanvas.clearKeys();
		}else if(GameCanvas.consumeKey(18)){
			GameCanvas.instance.exitGame();
			GameCanvas.clearKeys();
		}
	}


	/**
	 * platformRequest asks the device to open the page. ConnectionNotFoundException is caught and
	 * ignored, so the caller's exitGame still runs.
	 */
	static void openHomepage() {
		try {
			GameCanvas.midlet.platformRequest("http://portal.example");
		} catch (ConnectionNotFoundException ex) {
		}
	}

}

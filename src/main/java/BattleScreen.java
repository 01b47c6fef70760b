/*
 * Runs one battle scene. tick advances a state machine kept mostly in static fields (state,
 * subState, previousState, phaseCounter): it updates enemies and GameCanvas.heroes, moves the
 * camera, reads keys, and switches between the fight, victory, defeat, the secret art menu, the
 * item menu and tutorial tips. draw paints the map, then the HUD (turn timeline, hp and energy
 * bars, skill slots, combo counter), then actors in an order chosen by the state, then effect
 * pieces and overlays such as result panels and menus. initBattle must run once enemies and heroes
 * are set, because it rolls loot and sizes the HUD arrays that draw writes into; dispose nulls
 * those arrays and resets per-hero fields. setState is the usual way to change state, since it
 * records previousState and clears keys for some targets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle state that other classes read or set directly (state, rageLevel, the tutorial flags) is
 * static. The HUD buffers, result figures, menu cursors and tip strings are instance fields of the
 * object returned by getInstance.
 */
public final class BattleScreen
{
	/**
	 * Set by other code before initBattle and nulled by dispose. draw and tick loop over it
	 * without a null check, so it must be non-null whenever either runs.
	 */
	public static Fighter[] enemies;		// enemy units of the current battle
	private static BattleScreen instance = null;
	/**
	 * Main battle state, changed through setState and read by tick directly and by draw through
	 * getState. Here 0 is the running fight, 1 the victory steps, 2 the defeat steps, 13 the
	 * secret art menu, 14 a wait for the map transition, 19 the item menu, 20 the result screen
	 * waiting for confirm, and 21 to 23 the tutorial tips. dispose sets it to -1.
	 */
	public static byte state = 0;
	/**
	 * executeSkill uses it as the target when the caster's targetSlot comes back negative, and
	 * draw places command 2 effects on this enemy. dispose and resetBattle put it back to 0.
	 */
	public static short focusIndex = 0;	// fallback enemy target index
	public static byte pendingIndex = -1;
	public static short tickCount = 0;
	
	/**
	 * Taken from a hero's heroIndex and then used as an index into GameCanvas.heroes. Draw states
	 * 11, 12, 16 and 17 read it, so it must be set before entering them; -1 means no caster.
	 */
	public static short selectedIndex = -1;
	/**
	 * Rows 0 to 2 are the player's skill keys, checked in tick state 0 and drawn as the three slot
	 * frames. Rows 3 and 4 are the player's two secret arts offered in state 13. Column 0 is the
	 * skill id; column 1 is above 0 when the slot is enabled and -1 when it is not. initSkillTable
	 * fills both columns.
	 */
	public static byte[][] skillSlots = new byte[5][2];	// [slot][skill id, enabled]
	
	/**
	 * The five HUD arrays are sized from the current heroes and enemies in initBattle and nulled in
	 * dispose. draw must not run outside that window.
	 */
	private short[] hpPercents = null;
	private short[] energyPercents = null;
	private short[] barWidths = null;	// recent damage bar widths
	private short[] heroMarkerX = null;	// timeline marker positions of the heroes
	private short[] enemyMarkerX = null;	// timeline marker positions of the enemies
	/**
	 * Indexes chargeCosts, which has six entries, so it has to stay between 0 and 5. The skill in
	 * slot n glows once rageLevel is at least n + 1, startSkill subtracts the skill cost from it,
	 * and draw shows rageLevel - 1 as a digit beside the player's bars.
	 */
	public static byte rageLevel = 0;		// rage gauge level
	public short comboHits = 0;		// current combo hit streak
	public short attackPower = 0;
	/**
	 * Counted up by updateCombo only while comboActive. The streak ends on the call after it
	 * passes 30.
	 */
	public short comboTimer = 0;		// combo display timeout ticker
	public boolean comboActive = false;		// whether combo display is active
	public static byte subState = 0;	// current sub-phase within battle state
	public static byte skillTipStage = 0;
	/**
	 * startSkill and executeSkill store the current scrollX here before the caster's skill moves
	 * the camera, so approachCamera can bring the view back to where it was.
	 */
	private int cameraTarget = 0;		// target scroll position for camera
	public byte stepCounter = 0;
	/**
	 * Set by startSkill. It is cleared when the skill hands control back (state 11 for skills
	 * other than 0 and 2, state 12 step 3), and by executeSkill, dispose and resetBattle. While it
	 * is set, tick state 0 ignores every skill key.
	 */
	public static boolean actionLocked = false;
	public static byte previousState = -1;	// state to return to
	/**
	 * Filled to 100 when the menu opens and lowered at the top of each tick: by 2 while any art is
	 * still available, which takes about 50 ticks, and by 10 once all four slots are used. State
	 * 13 step 1 closes the menu when it reaches 0 or below. It is only lowered while above 0, so
	 * it never goes below -8 and fits the byte.
	 */
	private byte artMenuTimer = -1;		// countdown of the secret art menu
	/**
	 * Set to 6 when the menu reaches step 1, then lowered once per draw frame down to 1, so the
	 * panels widen over five frames. drawArtNamePanel shows names only once it is below 2.
	 * executeSkill and dispose set it to 0.
	 */
	private static byte artPanelSplit = 6;	// opening split factor of the secret art name panels
	/**
	 * Set when a player skill starts from a slot key; tick state 0 takes no further skill keys
	 * while it is set. It is cleared on the first state 0 tick after a secret art ran, when the
	 * art menu times out, and by dispose or resetBattle.
	 */
	public static boolean skillQueued = false;
	/**
	 * Set when a companion skill starts, which blocks a second companion key. It is cleared by
	 * state 12 step 3 for plain skills, and by executeSkill, dispose or resetBattle.
	 */
	public static boolean companionSkillQueued = false;
	public int damageDealt = 0;		// damage dealt display value
	/**
	 * Counts ticks in state 11 step 1; the step ends on the 13th tick, when the post-increment
	 * sees 12. draw shows the slash and counter effects while this is below 10 and the step is
	 * below 2.
	 */
	public static short skillCharge = 0;		// skill wind-up timer
	/**
	 * Taken from column 0 of the chosen skill slot. In state 11, ids 0 and 2 play the wind-up
	 * animation and finish with hero states 17 and 24. Any other id finishes with state 15 and
	 * releases actionLocked.
	 */
	public static byte selectedSkill = 0;		// currently selected skill id
	public static byte pendingSkillId = 0;
	/**
	 * Set when the secret art menu opens. It is cleared when the menu times out, when the art
	 * finishes back in state 0, and by dispose or resetBattle.
	 */
	public static boolean secretArtPending = false;
	/**
	 * Raised only by addMorale for companion actions, and clamped there to 0..100; reaching 100
	 * sets overdrive. In state 0 without overdrive it falls by 1 on every third frame, so 60
	 * drains in about 180 frames. executeSkill subtracts the art's cost from it.
	 */
	private static short morale = 0;		// morale gauge (0-100)
	/**
	 * Built by initBattle: row 0 column 1 holds the rolled gold, and rows 1 and up hold an item id
	 * and its count. Shown on the result screen and paid out on confirm in state 20.
	 */
	private short[][] loot = null;		// loot items gained [id][count]
	public static boolean secretArtRunning = false;	// true while a secret art is in progress
	/**
	 * 1 means the art can still be picked in this menu visit; -1 means it was used or its
	 * skillSlots row is disabled. resetCooldowns refills it in initBattle and on every state 0
	 * tick, so each menu visit starts with every enabled art available.
	 */
	private byte[] slotAvailable = new byte[4];		// availability of the secret arts [player 0, player 1, hero 1, hero 2]
	/**
	 * Set when morale reaches 100. While it is set, tick opens the secret art menu as soon as no
	 * living hero has a command above 0 and no enemy is being hit, and state 0 stops morale decay.
	 * It is cleared by the menu timeout, executeSkill and dispose.
	 */
	public static boolean overdrive = false;		// overdrive active flag
	private static Attribute attackEffect = new Attribute();	// player attack slash effect
	private static Attribute counterEffect = new Attribute();	// player counter effect
	/**
	 * Chooses the panel drawTip paints; only 0 to 4 have wrapped text, and -1 means no tip. The
	 * tutorial states set it and the input handling clears it.
	 */
	private static byte currentTip = -1;	// index of the tutorial tip being shown
	/**
	 * enableTutorials sets all tutorial flags together. Each is cleared once its tip is answered:
	 * showText1 by key codes 10, 4, 12 or 6; showText2 by confirm; showText3 and inBattleMenu by
	 * picking the first art; showText4 and showText5 by using the shown skill. showText3 and
	 * itemShown2 also unlock the fixed bonuses in getAttackBonus and getDefenseBonus.
	 */
	public static boolean introShown = false;
	public static boolean showText1 = false;
	public static boolean showText2 = false;
	public static boolean showText3 = false;
	public static boolean showText4 = false;
	public static boolean showText5 = false;
	public static boolean inBattleMenu = false;
	public static boolean itemShown = false;
	public static boolean itemShown2 = false;
	public static boolean returnTipPending = false;
	public static boolean tutorialDone = false;
	/**
	 * Only dispose reads it, clearing it on the first call.
	 */
	public static boolean firstRun = true;
	/**
	 * Player energy needed for each rage level, indexed by rageLevel. draw turns energy into a
	 * percentage of the current entry: 150 energy at level 1 gives 100 * 150 / 225 = 66.
	 */
	public static short[] chargeCosts = { 200, 225, 250, 275, 300, 300 };
	/**
	 * Slide-in offset of the combo counter. It is a byte, so draw clamps it to 80 right after each
	 * +40 step; the largest value it ever holds is 120, below the byte limit of 127.
	 */
	static byte comboSlide = 0;
	private int titleBarSlide = GameCanvas.layoutWidth;	// title bar slide offset
	private int titleSlide = -GameCanvas.layoutWidth;	// title image slide offset
	private String artName = "";
	/**
	 * Shared tick counter behind timerElapsed. Each phase that waits on it resets it to 0 when it
	 * moves on. draw also passes it to the defeat fade in state 2 step 5.
	 */
	private static int phaseCounter = 0;
	/**
	 * 0 shows the item list and 1 the enemy status page; the left and right key codes wrap between
	 * the two.
	 */
	private byte menuTab;
	/**
	 * Inventory row under the cursor. It must stay below GameData.countItems, which the wrap in
	 * tick state 19 keeps.
	 */
	private byte itemCursor;
	/**
	 * -1 while the item list has focus. A value of 0 or more is the hero being aimed at after an
	 * item was confirmed.
	 */
	private byte targetCursor;
	/**
	 * Row of the cursor on the visible page, from 0 to visibleRows - 1. listPage is the inventory
	 * index of the top row, so the cursor item is listPage + listOffset.
	 */
	private int listOffset;
	private int listPage;
	private int maxScroll;
	/**
	 * Hundreds digit of the confirmed item's id, read as the target rule: 0 targets one living
	 * hero, 1 every hero once a living one is chosen, 2 any hero including fallen ones, and 4
	 * gives energy or points to one hero. It is -1 until an item is confirmed.
	 */
	private int itemMode;
	private int visibleRows;
	private String[] tabTitles;
	/**
	 * Slide of the result panels: +20 per frame once the title is in place, capped at 103, and
	 * reset to 0 when the results are confirmed.
	 */
	private int panelOffset;
	/**
	 * Level-up banner offset from the screen centre. It starts one screen width to the left and
	 * moves 60 px per frame until it reaches 0.
	 */
	private int bannerX;
	/**
	 * Opening divisor of the level-up panel. initBattle sets it to 10, and draw lowers it once per
	 * frame down to 1.
	 */
	private byte levelUpSplit;
	/**
	 * Gate for the result screen. draw sets it once the panels, and any level-up panel, are fully
	 * shown. tick discards keys every frame until then, and in state 20 accepts confirm only while
	 * it is true.
	 */
	private boolean resultReady;
	private int expGained;
	private String[] defeatMessages;
	private int resultPage;
	private static int tipPanelWidth = 0;
	/**
	 * Frames left in the tip panel's opening. drawTip lowers it from 3 to 1, and resetTipPanel
	 * puts it back to 3 for the next tip.
	 */
	private static int tipOpenFrames = 3;
	private String tipMove;
	private String tipAttack;
	private String tipSkill1;
	private String tipSkill2;
	private String tipDirection;
	private String[] moveTipLines;
	private String[] attackTipLines;
	private String[] skillTipLines;
	private String[] skill2TipLines;
	private String[] directionTipLines;
	/**
	 * Set to 4 by delayMenu and counted down by tick state 0 while the game is not paused, ending
	 * at -1. startSkill and executeSkill cancel it by setting -1.
	 */
	private static byte menuDelay = -1;
	private Attribute shockEffect;

	/**
	 * Slot ids are 0, 1 and 2 for the skill keys and 20 and 27 for the two secret arts. Only slots
	 * 0, 1 and 3 start enabled, so slot 2's key and art 27 stay hidden and unusable until column 1
	 * is set above 0 elsewhere. resetCooldowns reads rows 3 and 4 for this.
	 */
	public static void initSkillTable()
	{
		skillSlots[0][0] = 0;
		skillSlots[1][0] = 1;
		skillSlots[2][0] = 2;
		skillSlots[3][0] = 20;
		skillSlots[4][0] = 27;
		for(int i=0;i<skillSlots.length;i++)
		{
			skillSlots[i][1] = -1;
		}
		skillSlots[0][1] = 1;
		skillSlots[1][1] = 1;
		skillSlots[3][1] = 1;
	}
	
	/**
	 * Creates the shared object on the first call; later calls return the same one. The public
	 * constructor can still make others.
	 */
	public static BattleScreen getInstance()
	{
		if (instance == null)
		{
			instance = new BattleScreen();
		}
		return instance;
	}
	
	public BattleScreen()
	{
		// The returned object is not kept; the call is made only for whatever GameData.getInstance
		// does on first use.
		GameData.getInstance();
		tipMove = "\u6309\u5de6\u53f3\u952e\u5de6\u53f3\u79fb\u52a8\u3002";
		tipAttack = "\u6309\u4e2d\u95f4\u952e\u666e\u901a\u653b\u51fb\u3002";
		tipSkill1 = "\u63091\u952e\u53d1\u52a8\u4e3b\u89d2\u6b66\u529f\u3002";
		tipSkill2 = "\u63092\u952e\u53d1\u52a8\u4e01\u4e0d\u56db\u6b66\u529f\u3002";
		tipDirection = "\u6309\u65b9\u5411\u952e\uff0c\u53d1\u52a8\u961f\u4f0d\u5fc3\u6cd5\u3002";
		panelOffset = 0;
		// Starts one screen width to the left; initBattle resets it the same way for each battle.
		bannerX = -GameCanvas.layoutWidth;
		levelUpSplit = 0;
		resultReady = false;
		expGained = 0;
		menuTab = 0;
		itemCursor = 0;
		targetCursor = -1;
		listOffset = 0;
		listPage = 0;
		maxScroll = 0;
		itemMode = -1;
		tabTitles = new String[] { "\u4f7f\u7528\u9053\u5177", "\u654c\u4eba\u72b6\u6001" };
		// Page size tick uses when moving the item cursor; drawItemMenu lays out its rows with
		// Hud.getInstance().listRows instead.
		visibleRows = 7;
		defeatMessages = new String[] { "\u6218\u6597\u5931\u8d25\uff01\u5927\u4fa0\u8bf7\u91cd\u65b0\u6765\u8fc7\uff01" };
		resultPage = 0;
		moveTipLines = null;
		attackTipLines = null;
		skillTipLines = null;
		skill2TipLines = null;
		directionTipLines = null;		
		shockEffect = new Attribute();		
	}
	
	/**
	 * Tiles the background image five times down the left edge at x 0, each copy one image height
	 * below the last. The screen is covered only if five image heights reach layoutHeight.
	 */
	public static void drawBackground(Graphics g)
	{
		for (short i = 0; i < 5; i++)
		{
			g.drawImage(GameCanvas.backgroundImage, 0, i * GameCanvas.backgroundImage.getHeight(), 0);
		}
	}
	
	/**
	 * Maps a combo hit count to a tier in steps of ten: below 20 gives 1, 20 to 29 gives 2, and so
	 * on up to 50 to 59 giving 5. A count of 60 or more falls through to 2. For example, 35 hits
	 * give 3.
	 */
	public static byte comboTier(short hits)
	{
		if (hits < 20)
		{
			return 1;
		}
		if (hits < 30)
		{
			return 2;
		}
		if (hits < 40)
		{
			return 3;
		}
		if (hits < 50)
		{
			return 4;
		}
		if (hits < 60)
		{
			return 5;
		}
		return 2;
	}
	
	// draws "current/max" with the digit strip
	public static void drawFraction(Graphics g, int x, int y, int current, int max)
	{
		// The current value starts at x. The slash is a 5 by 7 px cut from x 50 of the digit
		// strip, placed one twelfth of the strip's width right of x, less 5 px.
		ImageLoader.drawNumber(g, Hud.digitImage, current, x, y, 10, 12);
		ImageLoader.drawRegion(g, Hud.digitImage, 50, 0, 5, 7, x + Hud.digitImage.getWidth() / 12 - 5, y, 0);
		// The maximum starts (digitCount(max) + 1) * 5 px right of x, so its offset depends on the
		// maximum's digit count: a maximum of 180 starts 20 px right of x.
		ImageLoader.drawNumber(g, Hud.digitImage, max, x + (digitCount(max) + 1) * 5, y, 10, 12);
	}
	
	/**
	 * Ends the combo streak after a quiet spell. With comboTimer starting at 0, the post-increment
	 * passes 30 on the 32nd call, which clears the count, the timer and the flag. Calls do nothing
	 * while comboActive is false.
	 */
	public final void updateCombo()
	{
		if (comboActive && comboTimer++ > 30)
		{
			comboTimer = 0;
			comboHits = 0;
			comboActive = false;
		}
	}
	
	/**
	 * Draws the face chosen by faceImage with its top-left corner at x, y; anchor 0 means
	 * top-left.
	 */
	private void drawFace(Graphics g, short typeId, int x, int y, boolean small)
	{
		g.drawImage(faceImage(typeId, small), x, y, 0);
	}
	
	private void drawArtNamePanel(Graphics g, int x, int y)
	{
		// Panel width is 60 px plus one CJK character width for each character of artName.
		int width = GameCanvas.cjkCharWidth * artName.length() + 60;
		// While artPanelSplit is above 1, the given x is ignored and the panel is 1/artPanelSplit of
		// its width, centred on the screen. `layoutWidth - width >> 1` parses as (layoutWidth -
		// width) >> 1. With a 360 px screen, a 124 px panel and split 4: 180 - (180 - 118) / 4 =
		// 165, and the width is 31.
		if (artPanelSplit > 1)
		{
			x = (GameCanvas.layoutWidth >> 1) - ((GameCanvas.layoutWidth >> 1) - (GameCanvas.layoutWidth - width >> 1)) / artPanelSplit;
			width /= artPanelSplit;
		}
		Hud.drawPanel(g, x, y, width, 35);
		// The name is written only once the panel has finished opening, 50 px in from its left
		// edge.
		if (artPanelSplit < 2)
		{
			g.setColor(0);
			Hud.drawText(g, artName, x + 50, y + 10, 0, 0);
		}
	}
	
	/**
	 * Looks up a face by hero type, using the small version when small is set. Types 2 and 4 share
	 * images; type 1 and every unlisted type give null.
	 */
	private static Image faceImage(short typeId, boolean small)
	{
		Image image = null;
		switch (typeId)
		{
		case 0:
			image = Hud.faceType0;
			if (small)
			{
				image = Hud.faceType0Small;
			}
			break;
		case 1:
			image = null;
			if (small)
			{
				image = null;
			}
			break;
		case 2:
		case 4:
			image = Hud.faceType2;
			if (small)
			{
				image = Hud.faceType2Small;
			}
			break;
		case 6:
			image = Hud.faceType6;
			if (small)
			{
				image = Hud.faceType6Small;
			}
			break;
		case 7:
			image = Hud.faceType7;
			if (small)
			{
				image = Hud.faceType7Small;
			}
			break;
		default:
			break;
		}
		return image;
	}
	
	/**
	 * Paints one frame. The map comes first and the HUD next (except in states 1, 2 and 20), then
	 * the actors in a state-specific order, effect pieces, the art menu and morale bar, enemy
	 * flight and hit effects, and finally the item menu in state 19. Several branches advance
	 * slide offsets as they draw, so those speeds are per call of draw.
	 */
	public final void draw(Graphics g)
	{
		try
		{
			ScrollMap.getInstance().paint(g);
			// States 1, 2 and 20 are the victory, defeat and result screens; they hide the
			// timeline and the status bars.
			if (getState() != 1 && getState() != 2 && getState() != 20)
			{
				// timeline bar with the turn markers
				int barY = GameCanvas.layoutHeight - 4;
				for (int i = 0; i < 15; i++)
				{
					g.drawImage(Hud.timelineTile, 30 + Hud.timelineTile.getWidth() * i, barY - 15, 0);
				}
				g.setColor(0);
				g.drawRect(26, barY, 308, 2);
				g.setColor(-1);
				g.fillRect(27, barY + 1, 307, 1);
				// Enemy markers use the right half of the marker image and hero markers the left
				// half. Index 0 on each side gets the leader marker, raised 3 px.
				for (byte i = 0; i < enemies.length; i++)
				{
					Image marker;
					int lift;
					if (i == 0)
					{
						marker = Hud.leaderMarker;
						lift = 3;
					}
					else
					{
						marker = Hud.memberMarker;
						lift = 0;
					}
					// Only enemies with `alive` set get a marker. noEnemyAlive uses the same
					// flag to detect victory.
					if (enemies[i].alive)
					{
						// Scales the unit's map position onto a 268 px track that starts at x 46:
						// worldX 600 on a 1200 px map gives 134, drawn at x 180.
						enemyMarkerX[i] = (short) (268 * enemies[i].worldX / ScrollMap.mapWidth);
						ImageLoader.drawClip(marker.getWidth() >> 1, 0, marker.getWidth() >> 1, marker.getHeight(), 46 + enemyMarkerX[i],
								barY - 10 - lift, g, marker, 0, 0);
					}
				}
				for (byte i = 0; i < GameCanvas.heroes.length; i++)
				{
					Image marker;
					int lift;
					if (i == 0)
					{
						marker = Hud.leaderMarker;
						lift = 3;
					}
					else
					{
						marker = Hud.memberMarker;
						lift = 0;
					}
					// Fallen heroes get no marker, and their last position stays in heroMarkerX.
					if (GameCanvas.heroes[i].hp > 0)
					{
						heroMarkerX[i] = (short) (268 * GameCanvas.heroes[i].worldX / ScrollMap.mapWidth);
						ImageLoader.drawClip(0, 0, marker.getWidth() >> 1, marker.getHeight(), 46 + heroMarkerX[i], barY - 10 - lift, g,
								marker, 0, 0);
					}
				}
				g.setClip(0, 0, GameCanvas.fullClipSize, GameCanvas.fullClipSize);
				// setClip replaces the clip, so only this 360 by 640 rectangle is in effect for
				// the HUD drawn next.
				g.setClip(0, 0, 360, 640);
				g.drawImage(Hud.hudLeftFrame, 1, 390, Graphics.TOP | Graphics.LEFT);
				g.drawImage(Hud.hudRightFrame, 352, 390, Graphics.TOP | Graphics.LEFT);
				int faceY = 0;
				int faceShift = 0;
				// faceY and faceShift are chosen by hero type to align each face in its 80 px
				// column. faceShift is assigned only for types 2 to 7, so a type 0 or type 1 hero
				// keeps the value left by the previous hero, which is 0 for the first.
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					switch (GameCanvas.heroes[i].typeId)
					{
					case 0:
						faceY = 8;
						break;
					case 1:
						faceY = 3;
						break;
					case 2:
					case 4:
						faceY = 8;
						faceShift = 4;
						break;
					case 3:
					case 5:
						faceY = 0;
						faceShift = 0;
						break;
					case 6:
						faceY = 1;
						faceShift = -8;
						break;
					case 7:
						faceY = 6;
						faceShift = -5;
						break;
					default:
						break;
					}
					// The byte casts hold only because each value stays at most 100 (or 42 for the
					// damage strip) while hp, lastDamage and energy do not exceed their maxima.
					// Example: 45 of 180 hp gives 25.
					hpPercents[i] = (byte) (100 * GameCanvas.heroes[i].hp / GameCanvas.heroes[i].getMaxHp());
					barWidths[i] = (byte) (42 * GameCanvas.heroes[i].lastDamage / GameCanvas.heroes[i].getMaxHp());
					energyPercents[i] = (byte) (100 * GameCanvas.heroes[i].energy / GameCanvas.heroes[i].maxEnergy);
					drawFace(g, GameCanvas.heroes[i].typeId, 1 + i * 80 - faceShift, faceY, true);
				}
				// The red recent-damage strip starts where the hp fill ends. At 50 percent hp,
				// damageX is 20 + 19 = 39 and the strip is drawn from x 55.
				int damageX = 20 + 38 * hpPercents[0] / 100;
				// Entry 0 is recomputed against chargeCosts[rageLevel], replacing the
				// maxEnergy-based value from the loop, so the player's bar fills towards the next
				// rage level.
				energyPercents[0] = (byte) (100 * GameCanvas.player.energy / chargeCosts[rageLevel]);
				if (rageLevel != 0)
				{
					// rageIconState 0 plays the start effect once and moves to 1; after that the
					// loop effect is drawn every frame. tick puts it back to 0 whenever rageLevel
					// is 0, so the start effect plays again at the next level.
					if (GameCanvas.player.rageIconState == 0)
					{
						GameCanvas.player.rageStartEffect.draw(g, true, 8, 49);
						GameCanvas.player.rageIconState = 1;
					}
					if (GameCanvas.player.rageIconState == 1)
					{
						GameCanvas.player.rageLoopEffect.draw(g, 8, 49, false, true, false);
					}
				}
				else
				{
					g.drawImage(Hud.rageIdleIcon, 1, 42, 0);
				}
				Hud.drawHeroBars(g, 16, 40, 41, 56, hpPercents[0], energyPercents[0]);
				g.setColor(16711680);
				g.fillRect(damageX + 16, 43, barWidths[0], 3);
				// Each enabled skill slot gets a frame, a glow once rageLevel reaches its number
				// (1, 2 or 3), and its key digit clipped from the keyDigits strip.
				if (skillSlots[0][1] > 0)
				{
					g.drawImage(Hud.skillSlotFrame, 45, 16, 0);
					if (rageLevel >= 1)
					{
						g.drawImage(Hud.skillSlotGlow, 45, 16, 0);
					}
					ImageLoader.drawClip(0, 0, Hud.keyDigits.getWidth() / 5, Hud.keyDigits.getHeight(), 50, 20, g, Hud.keyDigits, 0, 0);
				}
				if (skillSlots[1][1] > 0)
				{
					g.drawImage(Hud.skillSlotFrame, 45 + Hud.skillSlotFrame.getWidth(), 16, 0);
					if (rageLevel >= 2)
					{
						g.drawImage(Hud.skillSlotGlow, 45 + Hud.skillSlotFrame.getWidth(), 16, 0);
					}
					ImageLoader.drawClip(15, 0, Hud.keyDigits.getWidth() / 5, Hud.keyDigits.getHeight(), 50 + Hud.skillSlotFrame.getWidth(), 20, g,
							Hud.keyDigits, 0, 0);
				}
				if (skillSlots[2][1] > 0)
				{
					g.drawImage(Hud.skillSlotFrame, 45 + (Hud.skillSlotFrame.getWidth() << 1), 16, 0);
					if (rageLevel >= 3)
					{
						g.drawImage(Hud.skillSlotGlow, 45 + (Hud.skillSlotFrame.getWidth() << 1), 16, 0);
					}
					ImageLoader.drawClip(20, 0, Hud.keyDigits.getWidth() / 5, Hud.keyDigits.getHeight(),
							50 + (Hud.skillSlotFrame.getWidth() << 1), 20, g, Hud.keyDigits, 0, 0);
				}
				// Companions start at index 1. Each column sits 16 px plus the status frame width
				// further right, and each damage strip starts where that companion's hp fill ends,
				// as the player's does.
				for (int i = 1; i < GameCanvas.heroes.length; i++)
				{
					int heroDamageX = 20 + 38 * hpPercents[i] / 100;
					Hud.drawHeroBars(g, 16 + (16 + Hud.statusBarFrame.getWidth()) * i, 40, 41, 56, hpPercents[i], energyPercents[i]);
					g.setColor(16711680);
					g.fillRect(16 + (16 + Hud.statusBarFrame.getWidth()) * i + heroDamageX, 43, barWidths[i], 3);
					// A companion's rage effect shows only while it is alive with full energy;
					// otherwise the idle icon is drawn.
					if (GameCanvas.heroes[i].energy == GameCanvas.heroes[i].maxEnergy && GameCanvas.heroes[i].hp > 0)
					{
						if (GameCanvas.heroes[i].rageIconState == 0)
						{
							GameCanvas.heroes[i].rageStartEffect.draw(g, true,
									8 + (Hud.rageIdleIcon.getWidth() + Hud.statusBarFrame.getWidth() + 1) * i, 49);
							GameCanvas.heroes[i].rageIconState = 1;
						}
						if (GameCanvas.heroes[i].rageIconState == 1)
						{
							GameCanvas.heroes[i].rageLoopEffect.draw(g,
									8 + (Hud.rageIdleIcon.getWidth() + Hud.statusBarFrame.getWidth() + 1) * i, 49, false, true, false);
						}
					}
					else
					{
						g.drawImage(Hud.rageIdleIcon, 1 + (Hud.rageIdleIcon.getWidth() + Hud.statusBarFrame.getWidth() + 1) * i, 42, 0);
					}
					// Companion skill frames sit 65 px apart starting at x 138. The key digit
					// offset is 5 for the first companion and 10 for the second.
					g.drawImage(Hud.skillSlotFrame, 138 + (i - 1) * 65, 16, 0);
					int keyOffset;
					if (i == 1)
					{
						keyOffset = 5;
					}
					else
					{
						keyOffset = 10;
					}
					if (GameCanvas.heroes[i].energy >= GameCanvas.heroes[i].maxEnergy)
					{
						g.drawImage(Hud.skillSlotGlow, 138 + (i - 1) * 65, 16, 0);
					}
					ImageLoader.drawClip(keyOffset, 0, Hud.keyDigits.getWidth() / 5, Hud.keyDigits.getHeight(), 143 + (i - 1) * 65, 20, g,
							Hud.keyDigits, 0, 0);
				}
				// Writes rageLevel - 1 right-aligned to the left of x 16, least significant digit
				// first. Level 1 draws a single 0, level 3 draws 2, and level 0 draws nothing.
				Image digits = Hud.rageDigits;
				int value = rageLevel - 1;
				int digitX = 16;
				if (value >= 0)
				{
					if (value == 0)
					{
						ImageLoader.drawRegion(g, digits, 0, 0, digits.getWidth() / 10, digits.getHeight(), digitX - digits.getWidth() / 10, 50, 0);
					}
					else
					{
						for (; value > 0; value /= 10)
						{
							ImageLoader.drawRegion(g, digits, digits.getWidth() / 10 * (value % 10), 0, digits.getWidth() / 10,
									digits.getHeight(), digitX - digits.getWidth() / 10, 50, 0);
							digitX -= digits.getWidth() / 10;
						}
					}
				}
				// Each hero's hp is written as current/max above its bars, 80 px apart.
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					drawFraction(g, 51 + i * 80, 33, GameCanvas.heroes[i].hp, GameCanvas.heroes[i].getMaxHp());
				}
			}
			if (GameCanvas.battleState == 5)
			{
				// The red screen overlay shows during battleState 5 while the player has command 2
				// or 6 or action mode 16. It is not drawn in states 13, 14, 2 and 20 or while the
				// game is paused.
				if (GameCanvas.player.getCommand() == 2 || GameCanvas.player.getActionMode() == 16
						|| GameCanvas.player.getCommand() == 6)
				{
					if (getState() != 13 && getState() != 14 && getState() != 2 && getState() != 20 && !GameCanvas.paused)
					{
						ScrollMap.paintRedOverlay(g);
					}
				}
			}
			if (getState() != 1 && getState() != 2 && getState() != 20)
			{
				// The counter appears from 4 hits and slides in from the right by comboSlide.
				if (comboActive && comboHits >= 4)
				{
					if ((comboSlide += 40) > 80)
					{
						comboSlide = 80;
					}
					// The number's position depends on its digit count: 12 hits on a 360 px screen
					// start it at 360 - 80 - 10 = 270.
					Hud.drawNumber(g, Hud.comboDigits, comboHits, GameCanvas.layoutWidth - comboSlide - digitCount(comboHits) * 5,
							124, 10, 10);
					g.drawImage(Hud.comboLabel, GameCanvas.layoutWidth - comboSlide + 10, 90, 0);
				}
			}
			switch (getState())
			{
			case 0:
				// Layering used by most states: fallen heroes first, then enemies, then living
				// heroes. The hero loops run from the last index down, so hero 0 ends up on top.
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].drawActor(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp > 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				break;
			case 1:
			case 20:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].drawActor(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp > 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				switch (subState)
				{
				case 4:
				{
					// victory result panels
					titleBarSlide -= 60;
					// Each slide waits for the one before it: the title image moves only once the
					// bar is at 0, and the panels only once the title is at 0. On a 360 px screen
					// each stage takes about six frames.
					if (titleBarSlide <= 0)
					{
						titleBarSlide = 0;
						titleSlide += 60;
					}
					if (titleSlide >= 0)
					{
						titleSlide = 0;
						panelOffset += 20;
					}
					if (panelOffset > 103)
					{
						// Panels are in place. resultReady lets tick accept confirm in state 20.
						// With a level-up, it waits for levelUpSplit (set to 10 by initBattle) to
						// reach 1.
						panelOffset = 103;
						if (GameCanvas.player.leveledUp)
						{
							int panelWidth = 220;
							int panelLeft = 70;
							// The level-up panel widens as levelUpSplit counts down once per frame:
							// width is 220 / levelUpSplit, so step 4 gives 55 px.
							if (levelUpSplit > 1)
							{
								levelUpSplit--;
								panelLeft = (GameCanvas.layoutWidth >> 1)
										- ((GameCanvas.layoutWidth >> 1) - (GameCanvas.layoutWidth - 220 >> 1)) / levelUpSplit;
								panelWidth = 220 / levelUpSplit;
							}
							Hud.drawPanel(g, panelLeft, 250, panelWidth, 50);
							// The banner moves 60 px per frame from one screen width left of
							// centre and stops at the centre.
							bannerX += 60;
							if (bannerX >= 0)
							{
								bannerX = 0;
								if (GameCanvas.player.leveledUp && levelUpSplit < 2)
								{
									g.drawImage(faceImage(GameCanvas.player.typeId, true), panelLeft + 3, 250, 0);
									Hud.drawText(g, "\u7b49\u7ea7", panelLeft + 55, 259, 0, 0);
									Hud.drawText(g, "" + GameCanvas.player.level, panelLeft + 55 + 25, 259, 0, 39236);
									Hud.drawText(g, "\u6b66\u529f", panelLeft + 105, 259, 0, 0);
									Hud.drawText(g, "" + GameCanvas.player.getAttack(), panelLeft + 105 + 25, 259, 0, 39236);
									Hud.drawText(g, "\u5185\u529b", panelLeft + 155, 259, 0, 0);
									Hud.drawText(g, "" + GameCanvas.player.getMaxMp(), panelLeft + 155 + 25, 259, 0, 39236);
									Hud.drawText(g, "\u9632\u5fa1", panelLeft + 105, 275, 0, 0);
									Hud.drawText(g, "" + GameCanvas.player.getDefense(), panelLeft + 105 + 25, 275, 0, 39236);
									Hud.drawText(g, "\u66b4\u51fb", panelLeft + 155, 275, 0, 0);
									Hud.drawText(g, "" + GameCanvas.player.getCritical(), panelLeft + 155 + 25, 275, 0, 39236);
									g.drawImage(GameCanvas.pressKeyImage, GameCanvas.layoutWidth >> 1,
											GameCanvas.layoutHeight - 25 + GameCanvas.frameCounter % 2, Graphics.TOP | Graphics.HCENTER);
								}
							}
							// Until the panel is fully open, every frame discards keys, so a press
							// during the animation cannot skip past the stats.
							if (levelUpSplit == 1)
							{
								resultReady = true;
							}
							else
							{
								GameCanvas.clearKeys();
							}
							g.drawImage(Hud.levelUpBanner, (GameCanvas.layoutWidth >> 1) + bannerX, 220, Graphics.TOP | Graphics.HCENTER);
						}
						else
						{
							resultReady = true;
							g.drawImage(GameCanvas.pressKeyImage, GameCanvas.layoutWidth >> 1,
									GameCanvas.layoutHeight - 25 + GameCanvas.frameCounter % 2, Graphics.TOP | Graphics.HCENTER);
						}
					}
					// The left panels slide in from off-screen; at panelOffset 103 their left edge
					// sits at x -7. The right panels mirror them, starting at layoutWidth -
					// panelOffset.
					Hud.drawPanel(g, -110 + panelOffset, 40, 110, 35);
					g.drawImage(Hud.resultPowerIcon, -102 + panelOffset, 40, 0);
					Hud.drawText(g, "" + attackPower, -75 + panelOffset, 52, 0, 0);
					Hud.drawPanel(g, -110 + panelOffset, 80, 110, 35);
					g.drawImage(Hud.resultExpIcon, -102 + panelOffset, 80, 0);
					// expGained holds the experience granted per living hero, set in tick state
					// 1.
					Hud.drawText(g, "" + expGained, -75 + panelOffset, 92, 0, 0);
					Hud.drawPanel(g, -110 + panelOffset, 120, 110, 82);
					g.drawImage(Hud.resultItemsIcon, -102 + panelOffset, 120, 0);
					// Row 0 of loot is the gold row, so a length of 1 means no items were rolled.
					if (loot.length == 1)
					{
						Hud.drawText(g, "\u6ca1\u6709\u83b7\u5f97\u7269\u54c1", -100 + panelOffset, 144, 0, 0);
					}
					// Item rows start at y 134 and are 14 px apart.
					for (int i = 1; i < loot.length; i++)
					{
						String[] info = GameData.itemText(loot[i][0]);
						Hud.drawText(g, new StringBuffer().append(info[0]).append(" X ").append(loot[i][1]).toString(),
								-75 + panelOffset, 134 + (i - 1) * 14, 0, 0);
					}
					Hud.drawPanel(g, GameCanvas.layoutWidth - panelOffset, 40, 110, 35);
					g.drawImage(Hud.resultDamageIcon, GameCanvas.layoutWidth + 8 - panelOffset, 40, 0);
					Hud.drawText(g, "" + damageDealt, GameCanvas.layoutWidth + 35 - panelOffset, 52, 0, 0);
					Hud.drawPanel(g, GameCanvas.layoutWidth - panelOffset, 80, 110, 35);
					g.drawImage(Hud.resultScoreIcon, GameCanvas.layoutWidth + 8 - panelOffset, 80, 0);
					// sumScore is evaluated again on every frame from the enemy table.
					Hud.drawText(g, "" + sumScore(), GameCanvas.layoutWidth + 35 - panelOffset, 92, 0, 0);
					Hud.drawPanel(g, GameCanvas.layoutWidth - panelOffset, 120, 110, 35);
					g.drawImage(Hud.resultGoldIcon, GameCanvas.layoutWidth + 8 - panelOffset, 120, 0);
					Hud.drawText(g, "" + loot[0][1], GameCanvas.layoutWidth + 35 - panelOffset, 132, 0, 0);
					Hud.drawTitleBar(g, 20, titleBarSlide);
					g.drawImage(Hud.victoryTitle, (GameCanvas.layoutWidth >> 1) + titleSlide, 2, Graphics.TOP | Graphics.HCENTER);
					break;
				}
				default:
					break;
				}
				break;
			case 2:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].drawActor(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp > 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				switch (subState)
				{
				case 4:
					// The defeat title slides in at 60 px per frame; steps 5 and 6 follow once
					// tick's timers run out.
					titleSlide += 60;
					if (titleSlide >= 0)
					{
						titleSlide = 0;
					}
					g.drawImage(Hud.defeatTitle, (GameCanvas.layoutWidth >> 1) + titleSlide, (GameCanvas.layoutHeight >> 1) - 30, Graphics.TOP | Graphics.HCENTER);
					break;
				case 5:
					// phaseCounter counts the ticks spent in step 5, from 0 up to about 16, and is
					// cast to a byte for the fade.
					ScrollMap.getInstance().fadeTransition(g, (byte) phaseCounter, false);
					break;
				case 6:
					g.setColor(0);
					g.fillRect(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
					GameCanvas.font.prepare(defeatMessages[0]);
					// Centres the message by its character count times the CJK width, one font
					// height above the vertical centre.
					GameCanvas.font.draw(defeatMessages[0], g, (GameCanvas.layoutWidth - defeatMessages[0].length() * GameCanvas.cjkCharWidth) / 2,
							(GameCanvas.layoutHeight - GameCanvas.fontHeight) / 2 - GameCanvas.fontHeight, 16767884);
					// Keys are discarded while the message shows, so nothing is queued for the
					// state that follows.
					GameCanvas.clearKeys();
					break;
				default:
					break;
				}
				break;
			case 4:
			case 13:
			case 15:
			case 19:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].drawActor(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp > 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				break;
			case 11:
				if (getState() != 13)
				{
					GameCanvas.heroes[selectedIndex].paintSkillName(g);
				}
				// The slash effect behind the actors and the counter effect in front of them show
				// during step 0 and the first ten charge ticks of step 1, but not for skill id 0.
				// selectedIndex must point at a valid hero here.
				if (skillCharge < 10 && subState < 2 && selectedSkill != 0)
				{
					attackEffect.draw(g, true, GameCanvas.heroes[selectedIndex].worldX + 4 - ScrollMap.getInstance().scrollX,
							GameCanvas.heroes[selectedIndex].worldY);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].drawActor(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp > 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				if (skillCharge < 10 && subState < 2 && selectedSkill != 0)
				{
					counterEffect.draw(g, true, GameCanvas.heroes[selectedIndex].worldX + 5 - ScrollMap.getInstance().scrollX,
							GameCanvas.heroes[selectedIndex].worldY - 20);
				}
				break;
			case 12:
				if (getState() != 13)
				{
					GameCanvas.heroes[selectedIndex].paintSkillName(g);
				}
				// Same layering for a companion skill, timed by the caster's waitTimer: the
				// effects show while it is below 10 and the step is below 3.
				if (GameCanvas.heroes[selectedIndex].waitTimer < 10 && subState < 3)
				{
					attackEffect.draw(g, true, GameCanvas.heroes[selectedIndex].worldX + 4 - ScrollMap.getInstance().scrollX,
							GameCanvas.heroes[selectedIndex].worldY);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].drawActor(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp > 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				if (GameCanvas.heroes[selectedIndex].waitTimer < 10 && subState < 3)
				{
					counterEffect.draw(g, true, GameCanvas.heroes[selectedIndex].worldX - ScrollMap.getInstance().scrollX,
							GameCanvas.heroes[selectedIndex].worldY - 20);
				}
				break;
			case 16:
				// During the art only the caster, its target enemy and the cast effect are drawn;
				// targetSlot must be a valid enemy index.
				GameCanvas.heroes[selectedIndex].castEffect.draw(g, GameCanvas.heroes[selectedIndex].active,
						GameCanvas.heroes[selectedIndex].worldX - ScrollMap.getInstance().scrollX, GameCanvas.heroes[selectedIndex].worldY);
				enemies[GameCanvas.heroes[selectedIndex].targetSlot].drawActor(g);
				GameCanvas.heroes[selectedIndex].paint(g);
				break;
			case 17:
				enemies[GameCanvas.heroes[selectedIndex].targetSlot].drawActor(g);
				GameCanvas.heroes[selectedIndex].paint(g);
				break;
			case 21:
			case 22:
			case 23:
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].drawActor(g);
				}
				for (int i = GameCanvas.heroes.length - 1; i >= 0; i--)
				{
					if (GameCanvas.heroes[i].hp > 0)
					{
						GameCanvas.heroes[i].paint(g);
					}
				}
				drawTip(g, currentTip);
				break;
			default:
				break;
			}
			if (getState() == 11 && subState == 3 && GameCanvas.player.canUseSkill() && GameCanvas.player.getSkillDelay() > 0)
			{
				Monster.drawChargeBar(g, GameCanvas.player.worldX - ScrollMap.getInstance().scrollX - 16, GameCanvas.player.worldY + 3,
						GameCanvas.player.getSkillDelay(), GameCanvas.player.chargeTicks);
			}
			// Falling pieces appear as projectileTimer passes 0, 2, 3, 4, 5 and 6. Each falls 50 px
			// per draw call, so its speed is tied to how often draw runs.
			for (int i = 0; i < enemies.length; i++)
			{
				Fighter enemy = enemies[i];
				switch (enemy.getAttackPhase())
				{
				case 2:
					enemy.attrs[0].draw(g, enemy.active, enemy.attrs[0].posX + 10 - ScrollMap.getInstance().scrollX,
							enemy.attrs[0].posY - 25, false, false, true);
					break;
				case 3:
					if (enemy.projectileTimer > 0)
					{
						enemy.drawProjectileAt(g, (byte) 0, enemy.projectiles[0].posX - ScrollMap.getInstance().scrollX, enemy.projectiles[0].posY, 2);
						enemy.projectiles[0].posY += 50;
					}
					if (enemy.projectileTimer > 2)
					{
						enemy.drawProjectileAt(g, (byte) 1, enemy.projectiles[1].posX - ScrollMap.getInstance().scrollX, enemy.projectiles[1].posY, 2);
						enemy.projectiles[1].posY += 50;
					}
					if (enemy.projectileTimer > 3)
					{
						enemy.drawProjectileAt(g, (byte) 2, enemy.projectiles[2].posX - ScrollMap.getInstance().scrollX, enemy.projectiles[2].posY, 2);
						enemy.projectiles[2].posY += 50;
					}
					if (enemy.projectileTimer > 4)
					{
						enemy.drawProjectileAt(g, (byte) 3, enemy.projectiles[3].posX - ScrollMap.getInstance().scrollX, enemy.projectiles[3].posY, 2);
						enemy.projectiles[3].posY += 50;
					}
					if (enemy.projectileTimer > 5)
					{
						enemy.drawProjectileAt(g, (byte) 4, enemy.projectiles[4].posX - ScrollMap.getInstance().scrollX, enemy.projectiles[4].posY, 2);
						enemy.projectiles[4].posY += 50;
					}
					if (enemy.projectileTimer > 6)
					{
						enemy.drawProjectileAt(g, (byte) 5, enemy.projectiles[5].posX - ScrollMap.getInstance().scrollX, enemy.projectiles[5].posY, 2);
						enemy.projectiles[5].posY += 50;
					}
					break;
				default:
					break;
				}
			}
			// Draws each hero's skill pieces by command: 2 at the focus enemy, 3 at the piece's
			// own position, 4 on the healed hero, 5 and 7 along a path and then on the target, 6
			// as a left-to-right wave, and 8 as six falling pieces.
			for (int i = 0; i < GameCanvas.heroes.length; i++)
			{
				Monster hero = GameCanvas.heroes[i];
				switch (hero.getCommand())
				{
				case 2:
					hero.attrs[0].draw(g, hero.active, enemies[focusIndex].worldX - ScrollMap.getInstance().scrollX,
							enemies[focusIndex].worldY, false, false, false);
					break;
				case 3:
					hero.attrs[2].draw(g, hero.active, hero.attrs[2].posX + 10 - ScrollMap.getInstance().scrollX,
							hero.attrs[2].posY - 25, false, false, hero.facingLeft);
					break;
				case 4:
					// healTarget indexes GameCanvas.heroes, not BattleScreen.enemies.
					hero.healEffect.draw(g, hero.active, GameCanvas.heroes[hero.healTarget].worldX - ScrollMap.getInstance().scrollX,
							GameCanvas.heroes[hero.healTarget].worldY - 25, false, false);
					break;
				case 5:
					// Commands 5 and 7 draw the path effect while pathPhase is 0 and the hit on
					// the target enemy once it is 1, with different offsets.
					if (hero.pathPhase == 0)
					{
						hero.pathAttr.draw(g, hero.active, hero.pathAttr.posX + 20 - ScrollMap.getInstance().scrollX,
								hero.pathAttr.posY - 25, false, false);
					}
					if (hero.pathPhase == 1)
					{
						hero.attrs[3].draw(g, hero.active, enemies[hero.targetSlot].worldX - ScrollMap.getInstance().scrollX,
								enemies[hero.targetSlot].worldY - 25, false, false, false);
					}
					break;
				case 6:
					// Wave pieces use their x as a screen position without subtracting scrollX,
					// and move 40 px right per draw call.
					if (hero.shotActive[0])
					{
						hero.drawEffect(g, (byte) 0, hero.shots[0].posX, hero.shots[0].posY, 1);
						hero.shots[0].posX += 40;
					}
					if (hero.shotActive[1])
					{
						hero.drawEffect(g, (byte) 1, hero.shots[1].posX, hero.shots[1].posY, 1);
						hero.shots[1].posX += 40;
					}
					if (hero.shotActive[2])
					{
						hero.drawEffect(g, (byte) 2, hero.shots[2].posX, hero.shots[2].posY, 1);
						hero.shots[2].posX += 40;
					}
					if (hero.shotActive[3])
					{
						hero.drawEffect(g, (byte) 3, hero.shots[3].posX, hero.shots[3].posY, 1);
						hero.shots[3].posX += 40;
					}
					if (hero.shotActive[4])
					{
						hero.drawEffect(g, (byte) 4, hero.shots[4].posX, hero.shots[4].posY, 1);
						hero.shots[4].posX += 40;
					}
					break;
				case 7:
					if (hero.pathPhase == 0)
					{
						hero.pathAttr.draw(g, hero.active, hero.pathAttr.posX - 30 - ScrollMap.getInstance().scrollX,
								hero.pathAttr.posY - 20, false, false);
					}
					if (hero.pathPhase == 1)
					{
						hero.attrs[3].draw(g, hero.active, enemies[hero.targetSlot].worldX - ScrollMap.getInstance().scrollX - 97,
								hero.pathAttr.posY - 20, false, false, false);
					}
					break;
				case 8:
					// The hero's pieces appear as effectCounter passes 0, 2, 3, 4, 5 and 6 and
					// fall 50 px per draw. Each piece marked done gets impact frame 3 at the
					// target enemy's y.
					if (hero.effectCounter > 0)
					{
						hero.drawEffect(g, (byte) 0, hero.effects[0].posX - ScrollMap.getInstance().scrollX, hero.effects[0].posY, 2);
						hero.effects[0].posY += 50;
					}
					if (hero.effectCounter > 2)
					{
						hero.drawEffect(g, (byte) 1, hero.effects[1].posX - ScrollMap.getInstance().scrollX, hero.effects[1].posY, 2);
						hero.effects[1].posY += 50;
					}
					if (hero.effectCounter > 3)
					{
						hero.drawEffect(g, (byte) 2, hero.effects[2].posX - ScrollMap.getInstance().scrollX, hero.effects[2].posY, 2);
						hero.effects[2].posY += 50;
					}
					if (hero.effectCounter > 4)
					{
						hero.drawEffect(g, (byte) 3, hero.effects[3].posX - ScrollMap.getInstance().scrollX, hero.effects[3].posY, 2);
						hero.effects[3].posY += 50;
					}
					if (hero.effectCounter > 5)
					{
						hero.drawEffect(g, (byte) 4, hero.effects[4].posX - ScrollMap.getInstance().scrollX, hero.effects[4].posY, 2);
						hero.effects[4].posY += 50;
					}
					if (hero.effectCounter > 6)
					{
						hero.drawEffect(g, (byte) 5, hero.effects[5].posX - ScrollMap.getInstance().scrollX, hero.effects[5].posY, 2);
						hero.effects[5].posY += 50;
					}
					for (int k = 0; k < 6; k++)
					{
						if (hero.effectDone[k])
						{
							hero.impactEffect.drawFrameAt(g, 3, hero.effects[k].posX - ScrollMap.getInstance().scrollX,
									enemies[hero.targetSlot].worldY, false, false);
						}
					}
					break;
				default:
					break;
				}
			}
			if (getState() != 1 && getState() != 20 && getState() != 2)
			{
				if (getState() == 13)
				{
					// secret art selection overlay
					titleBarSlide -= 60;
					if (titleBarSlide <= 0)
					{
						titleBarSlide = 0;
						titleSlide += 60;
					}
					if (titleSlide >= 0)
					{
						titleSlide = 0;
					}
					// artName still holds the last name drawn in the previous frame, so
					// panelLeft is centred for that text.
					int panelWidth = GameCanvas.cjkCharWidth * artName.length() + 60;
					// `layoutWidth - panelWidth >> 1` parses as (layoutWidth - panelWidth) >> 1,
					// the left edge that centres the panel; 360 and 124 give 118.
					int panelLeft = GameCanvas.layoutWidth - panelWidth >> 1;
					// The split counts down once per frame from 6, moving panelLeft out from near
					// the centre to its final position as the panels widen.
					if (artPanelSplit > 1)
					{
						artPanelSplit--;
						panelLeft = (GameCanvas.layoutWidth >> 1) - ((GameCanvas.layoutWidth >> 1) - (GameCanvas.layoutWidth - panelWidth >> 1)) / artPanelSplit;
					}
					drawBackground(g);
					Hud.drawTitleBar(g, 55, titleBarSlide);
					g.drawImage(Hud.secretArtsTitle, (GameCanvas.layoutWidth >> 1) + titleSlide, 40, Graphics.TOP | Graphics.HCENTER);
					// Name of the first secret art; the panel code below reassigns artName for
					// each later panel.
					artName = skillName((short) 20);
					artName.length();
					// The four panels match the keys tick accepts in state 13: art 20 at the
					// centre top with key code 2 or 11, art 27 on the left with 4 or 10, the first
					// companion's art below the centre with 8 or 13, and the second companion's at
					// x 132 with 6 or 12.
					if (skillSlots[3][1] > 0 && slotAvailable[0] > 0)
					{
						drawArtNamePanel(g, panelLeft, 120);
						if (artPanelSplit < 2)
						{
							ImageLoader.drawTransformed(g, Hud.arrowImage, panelLeft + 10, 133, 0, ImageLoader.TRANS_ROT90);
							drawFace(g, GameCanvas.player.typeId, panelLeft + 20, 125, false);
						}
					}
					if (skillSlots[4][1] > 0 && slotAvailable[1] > 0)
					{
						artName = skillName((short) 27);
						drawArtNamePanel(g, 4, 160);
						if (artPanelSplit < 2)
						{
							ImageLoader.drawTransformed(g, Hud.arrowImage, 12, 175, 0, 0);
							drawFace(g, GameCanvas.player.typeId, 20, 167, false);
						}
					}
					// A party of two shows only the first companion's panel; a party of three also
					// shows the second companion's.
					if (GameCanvas.heroes.length != 1)
					{
						if (GameCanvas.heroes.length < 3)
						{
							if (GameCanvas.heroes[1].hp > 0 && slotAvailable[2] > 0)
							{
								artName = skillName(GameCanvas.heroes[1].getMonsterAttackType());
								if (artPanelSplit >= 0)
								{
									drawArtNamePanel(g, panelLeft, 200);
								}
								if (artPanelSplit < 2)
								{
									ImageLoader.drawTransformed(g, Hud.arrowImage, panelLeft + 10, 214, 0, ImageLoader.TRANS_ROT270);
									drawFace(g, GameCanvas.heroes[1].typeId, panelLeft + 20, 207, false);
								}
							}
						}
						else
						{
							if (GameCanvas.heroes[1].hp > 0 && slotAvailable[2] > 0)
							{
								artName = skillName(GameCanvas.heroes[1].getMonsterAttackType());
								if (artPanelSplit >= 0)
								{
									drawArtNamePanel(g, panelLeft, 200);
								}
								if (artPanelSplit < 2)
								{
									ImageLoader.drawTransformed(g, Hud.arrowImage, panelLeft + 10, 214, 0, ImageLoader.TRANS_ROT270);
									drawFace(g, GameCanvas.heroes[1].typeId, panelLeft + 20, 207, false);
								}
							}
							if (GameCanvas.heroes[2].hp > 0 && slotAvailable[3] > 0)
							{
								artName = skillName(GameCanvas.heroes[2].getMonsterAttackType());
								if (artPanelSplit >= 0)
								{
									drawArtNamePanel(g, 132, 160);
								}
								if (artPanelSplit < 2)
								{
									ImageLoader.drawTransformed(g, Hud.arrowImage, 145, 175, 0, ImageLoader.TRANS_ROT180);
									drawFace(g, GameCanvas.heroes[2].typeId, 153, 167, false);
								}
							}
						}
					}
					// Shows artMenuTimer out of 100 as the time left to choose.
					Hud.drawTimerBar(g, (GameCanvas.layoutWidth >> 1) - 53, 80, 100, artMenuTimer, true, 100);
					if ((inBattleMenu || itemShown) && (currentTip == 4 || currentTip == 5))
					{
						drawTip(g, currentTip);
					}
				}
				// The morale bar is drawn whenever morale is not 0, outside the victory, defeat
				// and result screens.
				if (morale != 0)
				{
					Hud.drawMoraleBar(g, 15, 328, 155, 100, morale, 100);
				}
			}
			// Flight and hit effects are drawn after the other layers, so a knocked-back enemy
			// shows above the HUD and the art menu.
			for (int i = 0; i < enemies.length; i++)
			{
				if (enemies[i].dying)
				{
					enemies[i].flyEffect.draw(g, enemies[i].active, enemies[i].flyEffect.posX - ScrollMap.getInstance().scrollX, enemies[i].flyEffect.posY);
				}
				enemies[i].hitEffect.render(g, enemies[i].deathShown);
			}
			// The item menu fills the screen and hides the battle drawn earlier in the frame.
			if (getState() == 19)
			{
				g.setColor(7890006);
				g.fillRect(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
				drawTabs(g, 2, 2, GameCanvas.layoutWidth - 4, 47);
				if (menuTab == 0)
				{
					drawItemMenu(g);
					Hud.drawSoftKeys(g, true);
				}
				else
				{
					drawEnemyStatus(g);
				}
				Hud.drawSoftKeys(g, false);
			}
		}
		catch(Exception e)
		{
			// Any exception ends this frame's drawing part-way; the stack trace is printed and the
			// built message is not used.
			e.printStackTrace();
			StringBuffer sb = new StringBuffer();
			sb.append("fire draw====>");
			sb.append(e.toString());
			sb.toString();
		}
	}
	
	/**
	 * Counts decimal digits for layout: 0 for negative values, 1 to 6 for values below one million
	 * (180 gives 3), and 1 for larger values.
	 */
	private static int digitCount(int value)
	{
		if (value < 0)
		{
			return 0;
		}
		if (value < 10)
		{
			return 1;
		}
		if (value < 100)
		{
			return 2;
		}
		if (value < 1000)
		{
			return 3;
		}
		if (value < 10000)
		{
			return 4;
		}
		if (value < 100000)
		{
			return 5;
		}
		if (value < 1000000)
		{
			return 6;
		}
		return 1;
	}
	
	/**
	 * Call after enemies and GameCanvas.heroes are set for the new battle and before the first draw
	 * or tick, because the HUD arrays are sized from them here.
	 */
	public void initBattle()
	{
		// Once the tutorial has been finished, the two skill tips are switched off for every later
		// battle.
		if (tutorialDone)
		{
			showText4 = false;
			showText5 = false;
		}
		expGained = 0;
		resetCooldowns();
		// Each tip is wrapped to eleven CJK widths only when its flag is set. drawTip uses the
		// result to decide whether that tip is shown and how tall its panel is.
		if (showText1)
		{
			moveTipLines = TextLayout.wrap(tipMove, GameCanvas.cjkCharWidth * 11, 0);
		}
		if (showText2)
		{
			attackTipLines = TextLayout.wrap(tipAttack, GameCanvas.cjkCharWidth * 11, 0);
		}
		if (showText4)
		{
			skillTipLines = TextLayout.wrap(tipSkill1, GameCanvas.cjkCharWidth * 11, 0);
		}
		if (showText5)
		{
			skill2TipLines = TextLayout.wrap(tipSkill2, GameCanvas.cjkCharWidth * 11, 0);
		}
		if (inBattleMenu)
		{
			directionTipLines = TextLayout.wrap(tipDirection, GameCanvas.cjkCharWidth * 11, 0);
		}
		
		// Starts with only the gold row, at 0 gold.
		loot = new short[1][2];
		// loot is only rolled when every enemy has a drop table
		boolean hasDrops = true;
		for (short i = 0; i < enemies.length; i++)
		{
			short id = Fighter.findStatIndex(enemies[i].typeId);
			// Column 9 of an enemy row is its drop id; a negative value means no drops. In that
			// case loot stays empty: no gold and no items.
			if (GameData.enemyStats[id][9] < 0)
			{
				hasDrops = false;
				break;
			}
		}
		if (hasDrops)
		{
			// For each enemy, gold is rolled between columns 1 and 2 of its drop row. Columns 3
			// onward are then read as pairs of item id and chance: a pair with -1 on either side
			// is skipped, and the item is added when ImageLoader.random(100) is below its chance.
			for (short i = 0; i < enemies.length; i++)
			{
				short id = Fighter.findStatIndex(enemies[i].typeId);
				short dropId = GameData.enemyStats[id][9];
				loot[0][1] += (short) ImageLoader.randomRange(GameData.dropTable[findDropIndex(dropId)][1], GameData.dropTable[findDropIndex(dropId)][2]);
				for (short j = 3; j < GameData.dropTable[findDropIndex(dropId)].length; j += 2)
				{
					if (GameData.dropTable[findDropIndex(dropId)][j] != -1 && GameData.dropTable[findDropIndex(dropId)][j + 1] != -1)
					{
						if (ImageLoader.random(100) < GameData.dropTable[findDropIndex(dropId)][j + 1])
						{
							short itemId = GameData.dropTable[findDropIndex(dropId)][j];
							boolean found = false;
							// A repeated item raises the count of its existing row; a new item is
							// appended through insertRow, whose returned array replaces loot.
							for (short k = 0; k < loot.length; k++)
							{
								if (loot[k][0] == itemId)
								{
									loot[k][1]++;
									found = true;
									break;
								}
							}
							if (!found)
							{
								short[] newLoot = { itemId, 1 };
								loot = ImageLoader.insertRow(loot, (short) loot.length, newLoot);
							}
						}
					}
				}
			}
		}
		// Resets the result screen's animation for this battle: level-up divisor at 10, banner
		// off-screen to the left, and no confirm accepted yet.
		levelUpSplit = 10;
		bannerX = -GameCanvas.layoutWidth;
		resultReady = false;
		attackEffect.setAnimation(11);
		counterEffect.setAnimation(12);
		// The map's pixel buffer is allocated once at the view's size; dispose drops it.
		if (ScrollMap.getInstance().pixels == null)
		{
			ScrollMap.getInstance().pixels = new int[ScrollMap.getInstance().viewWidth * ScrollMap.getInstance().viewHeight];
		}
		// The HUD arrays are sized here from the current party and enemy list, so draw can index
		// them by hero or enemy position.
		heroMarkerX = new short[GameCanvas.heroes.length];
		enemyMarkerX = new short[enemies.length];
		hpPercents = new short[GameCanvas.heroes.length];
		barWidths = new short[GameCanvas.heroes.length];
		energyPercents = new short[GameCanvas.heroes.length];
	}
	
	/**
	 * Returns the row of dropTable whose column 0 equals dropId (the last such row if several
	 * match), or -1 if none does.
	 */
	private static int findDropIndex(int dropId)
	{
		int index = -1;
		for (int i = 0; i < GameData.dropTable.length; i++)
		{
			if (GameData.dropTable[i][0] == dropId)
			{
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Marks all four art slots available, then disables each of the player's two arts whose
	 * skillSlots row is off. It runs in initBattle, on every state 0 tick and when the art menu
	 * times out.
	 */
	private void resetCooldowns()
	{
		for (int i = 0; i < slotAvailable.length; i++)
		{
			slotAvailable[i] = 1;
		}
		if (skillSlots[3][1] < 0)
		{
			slotAvailable[0] = -1;
		}
		if (skillSlots[4][1] < 0)
		{
			slotAvailable[1] = -1;
		}
	}
	
	/**
	 * Post-increments phaseCounter and reports whether it had already reached ticks; starting from
	 * 0, timerElapsed(5) first returns true on the 6th call. The counter keeps counting
	 * afterwards, so callers reset it when they move on.
	 */
	private static boolean timerElapsed(int ticks)
	{
		if (phaseCounter++ >= ticks)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Deactivates every hero except index keptHero, and every enemy. Pass -1 to keep no hero.
	 * keptEnemy is not read. Inactive heroes are skipped by most update loops.
	 */
	private static void clearSelection(int keptHero, int keptEnemy)
	{
		for (byte i = 0; i < GameCanvas.heroes.length; i++)
		{
			if (i != keptHero)
			{
				GameCanvas.heroes[i].active = false;
			}
		}
		for (byte j = 0; j < enemies.length; j++)
		{
			if (j != -1)
			{
				enemies[j].active = false;
			}
		}
	}
	
	/**
	 * Reactivates every hero and every enemy, undoing clearSelection.
	 */
	public static void selectAll()
	{
		for (byte i = 0; i < GameCanvas.heroes.length; i++)
		{
			GameCanvas.heroes[i].active = true;
		}
		for (byte j = 0; j < enemies.length; j++)
		{
			enemies[j].active = true;
		}
	}
	
	/**
	 * Tears down a finished battle. It frees hero effect objects, resets per-hero flags, drops the
	 * map pixels, enemies and HUD arrays, and resets the static battle state. Fallen companions
	 * come back with 1 hp; hero 0 keeps its hp.
	 */
	public final void dispose()
	{
		if (firstRun)
		{
			firstRun = false;
		}
		if (GameCanvas.heroes != null)
		{
			for (int i = 0; i < GameCanvas.heroes.length; i++)
			{
				Monster hero = GameCanvas.heroes[i];
				// The effect slots in attrs, shots and effects are set to null, so they must be
				// filled again before draw or tick reads them.
				for (int j = 0; j < hero.attrs.length; j++)
				{
					hero.attrs[j] = null;
				}
				for (int k = 0; k < hero.shots.length; k++)
				{
					hero.shots[k] = null;
				}
				for (int m = 0; m < hero.effects.length; m++)
				{
					hero.effects[m] = null;
				}
				hero.active = true;
				hero.command = -1;
				hero.resultDone = false;
				hero.leveledUp = false;
				hero.targetSlot = 0;
				hero.attackPhase = 0;
				hero.pathPhase = 0;
				hero.comboStep = 0;
				hero.state = -1;
				hero.lastHitIndex = -1;
				hero.drawLayer = 0;
				hero.effectTimer = 0;
				hero.effectFrame = 0;
				hero.hitCount = 0;
				hero.carrying = false;
				hero.ready = true;
				hero.rageIconState = 0;
				hero.hitTimer = 0;
				hero.hit = false;
				System.gc();
			}
		}
		// initBattle must run again before the next draw, since the HUD arrays and enemies are null
		// from here on.
		ScrollMap.getInstance().pixels = null;
		enemies = null;
		heroMarkerX = null;
		enemyMarkerX = null;
		hpPercents = null;
		barWidths = null;
		energyPercents = null;
		secretArtRunning = false;
		focusIndex = 0;
		phaseCounter = 0;
		morale = 0;
		selectedIndex = -1;
		artPanelSplit = 0;
		skillCharge = 0;
		ScrollMap.transitionFrame = 0;
		selectedSkill = 0;
		comboHits = 0;
		attackPower = 0;
		damageDealt = 0;
		skillQueued = false;
		actionLocked = false;
		secretArtPending = false;
		companionSkillQueued = false;
		skillTipStage = 0;
		// Only heroes with an index above 0 are revived, to 1 hp.
		for (int i = 0; i < GameCanvas.heroes.length; i++)
		{
			if (GameCanvas.heroes[i].hp <= 0 && i != 0)
			{
				GameCanvas.heroes[i].hp = 1;
			}
		}
		overdrive = false;
		state = -1;
		previousState = -1;
		subState = 0;
		expGained = 0;
	}
	
	/**
	 * True when no enemy has `alive` set, and also when there are no enemies.
	 */
	private static boolean noEnemyAlive()
	{
		for (int i = 0; i < enemies.length; i++)
		{
			if (enemies[i].alive)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only companion actions, with heroIndex above 0, count. The sum is clamped to 0..100, and
	 * reaching 100 sets overdrive: 95 plus 10 gives 100 with overdrive on.
	 */
	public static void addMorale(int amount, int heroIndex)
	{
		if (heroIndex > 0)
		{
			morale += (short) amount;
			if (morale < 0)
			{
				morale = 0;
			}
			if (morale >= 100)
			{
				overdrive = true;
				morale = 100;
			}
		}
	}
	
	// scrolls the camera towards the given hero, true once it is in view
	private static boolean isTargetInRange(byte heroIndex)
	{
		int playerX = GameCanvas.player.worldX;
		// A hero 120 px from the left edge of the screen is already in range. Otherwise the camera
		// steps 20 px towards the hero. Example: a hero at worldX 500, right of the player, with
		// scrollX 300 sits at 200; the fifth call brings scrollX to 400 and the hero to 100, at
		// most 110, so it returns true.
		if (GameCanvas.heroes[heroIndex].worldX - ScrollMap.getInstance().scrollX == 120)
		{
			return true;
		}
		if (GameCanvas.heroes[heroIndex].worldX > playerX)
		{
			// At the right end of the map the camera cannot move further, so the hero counts as in
			// range.
			if (ScrollMap.getInstance().scrollX + GameCanvas.layoutWidth >= ScrollMap.mapWidth)
			{
				return true;
			}
			ScrollMap.getInstance().scrollX += 20;
			if (GameCanvas.heroes[heroIndex].worldX - ScrollMap.getInstance().scrollX <= 110)
			{
				return true;
			}
		}
		else
		{
			ScrollMap.getInstance().scrollX -= 20;
			if (ScrollMap.getInstance().scrollX <= 0)
			{
				ScrollMap.getInstance().scrollX = 0;
				return true;
			}
			if (GameCanvas.heroes[heroIndex].worldX - ScrollMap.getInstance().scrollX >= 110)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Moves scrollX 20 px per call towards cameraTarget and snaps to it exactly. If the two are
	 * already equal, the else branch overshoots and snaps back, so it returns true on the first
	 * call.
	 */
	public final boolean approachCamera()
	{
		boolean reached = false;
		if (cameraTarget < ScrollMap.getInstance().scrollX)
		{
			// Example: scrollX 340 with target 300 gives 320 on the first call and 300, reached,
			// on the second.
			ScrollMap.getInstance().scrollX -= 20;
			if (ScrollMap.getInstance().scrollX <= cameraTarget)
			{
				ScrollMap.getInstance().scrollX = (short) cameraTarget;
				reached = true;
			}
		}
		else
		{
			ScrollMap.getInstance().scrollX += 20;
			if (ScrollMap.getInstance().scrollX >= cameraTarget)
			{
				ScrollMap.getInstance().scrollX = (short) cameraTarget;
				reached = true;
			}
		}
		return reached;
	}
	
	/**
	 * Reads column 6 of the skillTable row for the hero's skill id, and gives 0 when that id is
	 * negative. A type 6 hero gets 40 instead while showText3 is set.
	 */
	public static short getAttackBonus(short heroIndex)
	{
		short bonus = 0;
		if (GameCanvas.heroes[heroIndex].getSkillId() >= 0)
		{
			bonus = GameData.skillTable[Monster.findSkillIndex(GameCanvas.heroes[heroIndex].getSkillId())][6];
		}
		if (GameCanvas.heroes[heroIndex].typeId == 6 && showText3)
		{
			bonus = 40;
		}
		return bonus;
	}
	
	/**
	 * Reads column 3 of the attackTable row for the hero's attack type, and gives 0 when that type
	 * is negative. While itemShown2 is set, type 4 gets 30 and type 5 gets 5 instead.
	 */
	public static short getDefenseBonus(short heroIndex)
	{
		short bonus = 0;
		if (GameCanvas.heroes[heroIndex].getAttackType() >= 0)
		{
			bonus = GameData.attackTable[Monster.findAttackIndex(GameCanvas.heroes[heroIndex].getAttackType())][3];
		}
		if (GameCanvas.heroes[heroIndex].typeId == 4 && itemShown2)
		{
			bonus = 30;
		}
		if (GameCanvas.heroes[heroIndex].typeId == 5 && itemShown2)
		{
			bonus = 5;
		}
		return bonus;
	}
	
	/**
	 * Advances the battle one step. It checks victory and defeat, opens the secret art menu when
	 * overdrive allows, runs the current state's logic, moves knocked-back enemies, then handles
	 * keys for the current state. An exception is printed and ends the step.
	 */
	public void tick()
	{
		try
		{
			// Victory needs every enemy to be out (none alive), none still flying and none
			// showing a hit. Calling setState(1) again each tick keeps state 1 but sets
			// previousState to 1.
			if (noEnemyAlive())
			{
				boolean allDead = true;
				for (int i = 0; i < enemies.length; i++)
				{
					if (enemies[i].dying || enemies[i].deathShown)
					{
						allDead = false;
						break;
					}
				}
				if (allDead)
				{
					setState((byte) 1);
				}
			}
			// Checked after victory, so when the player falls on the same tick the last enemy is
			// cleared, state 2 wins.
			if (GameCanvas.player.hp <= 0)
			{
				setState((byte) 2);
			}
			
			// Open the secret art menu only when overdrive is on, the player is not in state 16,
			// no living hero has a queued action and no enemy is busy.
			boolean openArtMenu = false;
			if (!overdrive)
			{
				openArtMenu = false;
			}
			else if (GameCanvas.player.state == 16)
			{
				openArtMenu = false;
			}
			else
			{
				boolean allIdle = true;
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						continue;
					}
					if (GameCanvas.heroes[i].command > 0)
					{
						allIdle = false;
						break;
					}
				}
				if (allIdle)
				{
					for (int i = 0; i < enemies.length; i++)
					{
						if (enemies[i].hit)
						{
							allIdle = false;
							break;
						}
					}
				}
				openArtMenu = allIdle;
			}
			if (openArtMenu)
			{
				// Same clamp as addMorale, applied again before the menu opens.
				if (morale < 0)
				{
					morale = 0;
				}
				if (morale >= 100)
				{
					overdrive = true;
					morale = 100;
				}
				// While an art is running the menu is not reopened; state 0 clears
				// secretArtRunning on its next tick.
				if (!secretArtRunning)
				{
					secretArtPending = true;
					setState((byte) 13);
				}
			}
			if (rageLevel == 0)
			{
				GameCanvas.player.rageIconState = 0;
			}
			if (artMenuTimer > 0)
			{
				boolean allSlotsUsed = true;
				for (int i = 0; i < slotAvailable.length; i++)
				{
					if (slotAvailable[i] > 0)
					{
						allSlotsUsed = false;
						break;
					}
				}
				if (allSlotsUsed)
				{
					artMenuTimer -= 10;
				}
				else
				{
					artMenuTimer -= 2;
				}
			}
			
			switch (state)
			{
			case 0:
				// The first state 0 tick after an art clears the art flags, which lets overdrive
				// open the menu again later.
				if (secretArtRunning)
				{
					secretArtPending = false;
					skillQueued = false;
					secretArtRunning = false;
				}
				if (!GameCanvas.paused)
				{
					// menuDelay counts down to 0 and then rests at -1.
					if (menuDelay > 0)
					{
						menuDelay--;
					}
					if (menuDelay == 0)
					{
						menuDelay = -1;
					}
				}
				if (BattleScreen.morale > 0 && !BattleScreen.overdrive)
				{
					if (GameCanvas.frameCounter % 3 == 1)
					{
						BattleScreen.morale--;
					}
				}
				// Refills art availability on every tick, so slots used in one menu visit are free
				// again by the next.
				resetCooldowns();
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].updateLogic();
				}
				// Heroes stay frozen while the first tutorial tip is pending.
				if (!BattleScreen.showText1)
				{
					for (int j = 0; j < GameCanvas.heroes.length; j++)
					{
						if (GameCanvas.heroes[j].active)
						{
							GameCanvas.heroes[j].update();
						}
					}
				}
				// With the skill tutorial on, reaching the first rage level moves to state 22 with
				// tip 2. Once the first companion's energy is full, tip 3 follows.
				if (BattleScreen.showText4)
				{
					if (BattleScreen.rageLevel == 1)
					{
						BattleScreen.currentTip = 2;
						setState((byte) 22);
					}
				}
				// heroes[1] must exist while showText5 is set.
				if (BattleScreen.showText5 && GameCanvas.heroes[1].isEnergyFull())
				{
					BattleScreen.currentTip = 3;
					BattleScreen.skillTipStage = 1;
					setState((byte) 22);
				}
				break;
			case 1:
				// Keys are discarded on each victory tick until the result screen is ready.
				if (!resultReady)
				{
					GameCanvas.clearKeys();
				}
				switch (subState)
				{
				case 0:
					for (int i = 0; i < enemies.length; i++)
					{
						enemies[i].updateLogic();
					}
					for (int j = 0; j < GameCanvas.heroes.length; j++)
					{
						GameCanvas.heroes[j].update();
						GameCanvas.heroes[j].chargeTicks = 0;
					}
					// After 6 ticks, each living hero gains calcExpGain's value as experience.
					// expGained keeps the same number for the results panel.
					if (timerElapsed(5))
					{
						int gained = calcExpGain();
						for (int k = 0; k < GameCanvas.heroes.length; k++)
						{
							if (GameCanvas.heroes[k].hp > 0)
							{
								GameCanvas.heroes[k].exp += gained;
							}
						}
						// calcExpGain is called again for the display; it reads the same enemy
						// table, so the shown number matches the amount granted.
						expGained = calcExpGain();
						phaseCounter = 0;
						subState = 1;
					}
					break;
				case 1:
					// Every unit is reactivated, and each hero gets action mode 4 if alive or 50
					// if fallen. The battle's score is added once as the step moves on.
					selectAll();
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						GameCanvas.heroes[i].update();
						if (GameCanvas.heroes[i].hp > 0)
						{
							GameCanvas.heroes[i].setActionMode((byte) 4);
							GameCanvas.heroes[i].refreshAnimation();
						}
						else
						{
							GameCanvas.heroes[i].setActionMode((byte) 50);
							GameCanvas.heroes[i].refreshAnimation();
						}
					}
					Hud.addScore(sumScore());
					subState = 2;
					break;
				case 2:
					// The result title bar and title start fully off-screen before draw slides
					// them in.
					titleBarSlide = GameCanvas.layoutWidth;
					titleSlide = -GameCanvas.layoutWidth;
					subState = 3;
					break;
				case 3:
					// A hero is done once no level-up is due; the state leaves this step only when
					// every hero is done.
					boolean canExit = true;
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						if (GameCanvas.heroes[i].isLevelUpReady())
						{
							int cost = GameCanvas.heroes[i].getExpToLevel();
							GameCanvas.heroes[i].exp -= cost;
							GameCanvas.heroes[i].level++;
							GameCanvas.heroes[i].hp = GameCanvas.heroes[i].getMaxHp();
							// one level per tick; the hero is finished once no further level is due
							if (GameCanvas.heroes[i].isLevelUpReady())
							{
								// A hero with more levels due skips resultDone, which keeps the
								// step open for another tick. Enough exp for two levels takes two
								// ticks, and leveledUp is set only on the last one.
								continue;
							}
							GameCanvas.heroes[i].leveledUp = true;
						}
						GameCanvas.heroes[i].resultDone = true;
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						if (!GameCanvas.heroes[i].resultDone)
						{
							canExit = false;
							break;
						}
					}
					if (canExit)
					{
						subState = 4;
					}
					break;
				// setState(20) keeps subState 4, so draw goes on showing the result panels in
				// state 20.
				case 4:
					selectAll();
					setState((byte) 20);
					break;
				}
				break;
			case 2:
				switch (subState)
				{
				// Defeat step 0 gives enemies and living heroes action mode 4, holds the player on
				// mode 13, and waits until every fallen hero's mode 50 animation has finished.
				case 0:
					for (int i = 0; i < enemies.length; i++)
					{
						enemies[i].updateLogic();
						enemies[i].setActionMode((byte) 4);
						enemies[i].refreshAnimation();
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						GameCanvas.heroes[i].update();
						GameCanvas.heroes[i].chargeTicks = 0;
						if (GameCanvas.heroes[i].hp > 0)
						{
							GameCanvas.heroes[i].setActionMode((byte) 4);
							GameCanvas.heroes[i].refreshAnimation();
						}
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						GameCanvas.heroes[i].update();
						GameCanvas.heroes[i].chargeTicks = 0;
						if (GameCanvas.heroes[i].hp <= 0 && i != 0)
						{
							if (GameCanvas.heroes[i].isAnimFinished())
							{
								GameCanvas.heroes[i].setActionMode((byte) 50);
								GameCanvas.heroes[i].refreshAnimation();
								GameCanvas.heroes[i].holdLastFrame = true;
							}
						}
					}
					GameCanvas.player.setActionMode((byte) 13);
					GameCanvas.player.refreshAnimation();
					GameCanvas.player.holdLastFrame = true;
					boolean allReady = true;
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						if (GameCanvas.heroes[i].hp <= 0)
						{
							GameCanvas.heroes[i].setActionMode((byte) 50);
							if (!GameCanvas.heroes[i].isAnimFinished())
							{
								allReady = false;
								break;
							}
						}
					}
					if (allReady)
					{
						GameCanvas.player.holdLastFrame = false;
						phaseCounter = 0;
						subState = 1;
					}
					break;
				// Once the player's animation ends, the player switches to mode 50 and holds the
				// last frame.
				case 1:
					if (GameCanvas.player.isAnimFinished())
					{
						GameCanvas.player.setActionMode((byte) 50);
						GameCanvas.player.refreshAnimation();
						GameCanvas.player.holdLastFrame = true;
						subState = 2;
					}
					break;
				// Steps 2 and 3 each pass after one tick.
				case 2:
					subState = 3;
					break;
				case 3:
					subState = 4;
					break;
				// Step 4 lasts 16 ticks and resets the counter. Step 5 also lasts 16 but leaves
				// the counter at 16, so step 6 ends 25 ticks later, when the counter reaches 40,
				// by setting battleState to 7.
				case 4:
					if (timerElapsed(15))
					{
						phaseCounter = 0;
						subState = 5;
					}
					break;
				case 5:
					if (timerElapsed(15))
					{
						subState = 6;
					}
					break;
				case 6:
					if (timerElapsed(40))
					{
						GameCanvas.battleState = 7;
						subState = 0;
					}
					break;
				}
				break;
			case 3:
				break;
			// State 4 only updates units; heroes deactivated by clearSelection stay still.
			case 4:
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].updateLogic();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					if (GameCanvas.heroes[i].active)
					{
						GameCanvas.heroes[i].update();
					}
				}
				break;
			case 11:
				switch (subState)
				{
				// Player skill, step 0: move the camera to the caster, then start the wind-up
				// animation for skills 0 and 2 and mark the caster as carrying.
				case 0:
					if (isTargetInRange((byte) selectedIndex))
					{
						if (selectedSkill == 0 || selectedSkill == 2)
						{
							GameCanvas.heroes[selectedIndex].setActionMode((byte) 6);
							GameCanvas.heroes[selectedIndex].refreshAnimation();
						}
						GameCanvas.heroes[selectedIndex].carrying = true;
						subState = 1;
					}
					break;
				case 1:
					if (selectedSkill == 0 || selectedSkill == 2)
					{
						if (GameCanvas.heroes[selectedIndex].isAnimFinished())
						{
							GameCanvas.heroes[selectedIndex].setActionMode((byte) 23);
							GameCanvas.heroes[selectedIndex].refreshAnimation();
						}
					}
					// The charge step ends on the 13th tick, when the post-increment sees 12.
					if (skillCharge++ > 11)
					{
						skillCharge = 0;
						subState = 2;
					}
					break;
				case 2:
					for (int i = 0; i < enemies.length; i++)
					{
						enemies[i].updateLogic();
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						if (GameCanvas.heroes[i].active)
						{
							GameCanvas.heroes[i].update();
						}
					}
					// Once the camera is back at cameraTarget, every unit is reactivated and the
					// caster gets the hero state for its skill before the battle returns to state
					// 0.
					if (approachCamera())
					{
						selectAll();
						if (selectedSkill == 0)
						{
							GameCanvas.heroes[selectedIndex].setState((byte) 17);
							setState((byte) 0);
							subState = 0;
						}
						else if (selectedSkill == 2)
						{
							GameCanvas.heroes[selectedIndex].setState((byte) 24);
							setState((byte) 0);
							subState = 0;
						}
						else
						{
							actionLocked = false;
							GameCanvas.heroes[selectedIndex].setState((byte) 15);
							setState((byte) 0);
							subState = 0;
						}
					}
					break;
				}
				break;
			case 12:
				switch (subState)
				{
				// Companion skill: the same camera and wind-up steps as the player's, with the
				// wind-up for skill ids 13 and 18. It is timed by the caster's waitTimer, which
				// ends step 1 on its 12th tick.
				case 0:
					if (isTargetInRange((byte) selectedIndex))
					{
						if (GameCanvas.heroes[selectedIndex].getSkillId() == 13 || GameCanvas.heroes[selectedIndex].getSkillId() == 18)
						{
							GameCanvas.heroes[selectedIndex].setActionMode((byte) 6);
							GameCanvas.heroes[selectedIndex].refreshAnimation();
						}
						GameCanvas.heroes[selectedIndex].carrying = true;
						subState = 1;
					}
					break;
				case 1:
					if (GameCanvas.heroes[selectedIndex].getSkillId() == 13 || GameCanvas.heroes[selectedIndex].getSkillId() == 18)
					{
						if (GameCanvas.heroes[selectedIndex].isAnimFinished())
						{
							GameCanvas.heroes[selectedIndex].setActionMode((byte) 23);
							GameCanvas.heroes[selectedIndex].refreshAnimation();
						}
					}
					if (GameCanvas.heroes[selectedIndex].waitTimer++ > 10)
					{
						GameCanvas.heroes[selectedIndex].waitTimer = 0;
						subState = 2;
					}
					break;
				case 2:
					if (approachCamera())
					{
						selectAll();
						subState = 3;
					}
					break;
				// Every hero's waitTimer is cleared, so the next companion skill starts its count
				// from 0.
				case 3:
					for (int i = 0; i < enemies.length; i++)
					{
						enemies[i].updateLogic();
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						GameCanvas.heroes[i].waitTimer = 0;
						if (GameCanvas.heroes[i].active)
						{
							GameCanvas.heroes[i].update();
						}
					}
					// Ids 13 and 18 lead to hero state 18, id 8 leads to 25, and any other id
					// leads to 9.
					actionLocked = false;
					if (GameCanvas.heroes[selectedIndex].getSkillId() == 13 || GameCanvas.heroes[selectedIndex].getSkillId() == 18)
					{
						GameCanvas.heroes[selectedIndex].setState((byte) 18);
					}
					else if (GameCanvas.heroes[selectedIndex].getSkillId() == 8)
					{
						GameCanvas.heroes[selectedIndex].setState((byte) 25);
					}
					else
					{
						// Only this branch clears companionSkillQueued.
						GameCanvas.heroes[selectedIndex].setState((byte) 9);
						companionSkillQueued = false;
					}
					setState((byte) 0);
					subState = 0;
					break;
				}
				break;
			case 13:
				switch (subState)
				{
				// Menu step 0 stops all enemy hits and hero commands, fills the timer and
				// deactivates every unit, so the battle stands still behind the menu.
				case 0:
					for (int i = 0; i < enemies.length; i++)
					{
						enemies[i].hit = false;
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						GameCanvas.heroes[i].attrs[2].visible = false;
						GameCanvas.heroes[i].carrying = false;
						GameCanvas.heroes[i].pathPhase = 0;
						GameCanvas.heroes[i].setCommand((byte) 0);
					}
					artMenuTimer = 100;
					clearSelection(-1, -1);
					// Tutorial path: after 11 ticks tip 4 is shown, and the state stays in
					// subState 0. That sets artMenuTimer back to 100 every tick, so time cannot run
					// out during the tip.
					if (inBattleMenu)
					{
						if (timerElapsed(10))
						{
							phaseCounter = 0;
							currentTip = 4;
							subState = 0;
						}
						break;
					}
					// Without the tutorial, the panels start opening at once.
					artPanelSplit = 6;
					subState = 1;
					break;
				case 1:
					// On timeout, every unit is reactivated, overdrive and morale are reset, the
					// title slides are rewound, and each hero effect goes back to frame 0 before
					// returning. previousState is the state from before the menu opened, because
					// setState does not overwrite it while state is 13.
					if (artMenuTimer <= 0)
					{
						artMenuTimer = 0;
						selectAll();
						secretArtPending = false;
						overdrive = false;
						titleBarSlide = GameCanvas.layoutWidth;
						titleSlide = -GameCanvas.layoutWidth;
						morale = 0;
						resetCooldowns();
						subState = 0;
						skillQueued = false;
						for (int i = 0; i < GameCanvas.heroes.length; i++)
						{
							for (int j = 0; j < GameCanvas.heroes[i].attrs.length; j++)
							{
								GameCanvas.heroes[i].attrs[j].frameIndex = 0;
							}
						}
						setState(previousState);
					}
					break;
				}
				break;
			case 14:
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].updateLogic();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					if (GameCanvas.heroes[i].active)
					{
						GameCanvas.heroes[i].update();
					}
				}
				// Waits for the map transition to pass frame 9 before the caster acts in state 16.
				if (ScrollMap.transitionFrame > 9)
				{
					setState((byte) 16);
				}
				break;
			case 15:
				// The player walks 8 px left each tick for 11 ticks, 88 px in all, before
				// battleState becomes 7.
				GameCanvas.player.worldX -= 8;
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					if (GameCanvas.heroes[i].hp <= 0)
					{
						GameCanvas.heroes[i].setActionMode((byte) 50);
						GameCanvas.heroes[i].refreshAnimation();
					}
				}
				if (timerElapsed(10))
				{
					phaseCounter = 0;
					GameCanvas.battleState = 7;
				}
				break;
			case 16:
				// The art ends in victory as soon as no enemy is alive.
				if (noEnemyAlive())
				{
					setState((byte) 1);
					break;
				}
				switch (subState)
				{
				case 0:
					// Step 0 scrolls to the caster and stops the summon effect; step 1 sets hero
					// state 19 on every following tick.
					if (isTargetInRange((byte) selectedIndex))
					{
						GameCanvas.heroes[selectedIndex].summonEffect.playing = false;
						subState = 1;
					}
					break;
				case 1:
					GameCanvas.heroes[selectedIndex].setState((byte) 19);
					break;
				}
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].updateLogic();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					if (GameCanvas.heroes[i].active)
					{
						GameCanvas.heroes[i].update();
					}
				}
				break;
			case 17:
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].updateLogic();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					if (GameCanvas.heroes[i].active)
					{
						GameCanvas.heroes[i].update();
					}
				}
				break;
			case 21:
				switch (subState)
				{
				// Tip 0 stays up until showText1 is cleared by a key. The party then moves for 31
				// ticks before the player gets action mode 4 and tip 1 appears.
				case 0:
					currentTip = 0;
					if (!showText1)
					{
						currentTip = -1;
						subState = 1;
					}
					break;
				case 1:
					if (timerElapsed(30))
					{
						GameCanvas.player.setActionMode((byte) 4);
						GameCanvas.player.refreshAnimation();
						phaseCounter = 0;
						currentTip = 1;
						subState = 2;
						break;
					}
					for (int i = 0; i < GameCanvas.heroes.length; i++)
					{
						if (GameCanvas.heroes[i].active)
						{
							GameCanvas.heroes[i].update();
						}
					}
					break;
				// Once tip 1 is confirmed, the intro ends and the battle returns to state 0.
				case 2:
					if (!showText2)
					{
						currentTip = -1;
						introShown = false;
						subState = 0;
						setState((byte) 0);
					}
					break;
				}
				break;
			case 22:
				// skillTipStage 0 teaches the player skill and 1 teaches the companion skill. The
				// battle keeps updating until the unit is ready, then everything else freezes.
				switch (skillTipStage)
				{
				case 0:
					if (GameCanvas.player.isEnergyFull())
					{
						clearSelection(-1, -1);
						currentTip = 2;
					}
					else
					{
						for (int i = 0; i < enemies.length; i++)
						{
							enemies[i].updateLogic();
						}
						for (int i = 0; i < GameCanvas.heroes.length; i++)
						{
							if (GameCanvas.heroes[i].active)
							{
								GameCanvas.heroes[i].update();
							}
						}
					}
					if (!showText4)
					{
						skillTipStage = 1;
					}
					break;
				case 1:
					if (GameCanvas.heroes[1].isEnergyFull())
					{
						currentTip = 3;
						clearSelection(-1, -1);
					}
					else
					{
						for (int i = 0; i < enemies.length; i++)
						{
							enemies[i].updateLogic();
						}
						for (int i = 0; i < GameCanvas.heroes.length; i++)
						{
							if (GameCanvas.heroes[i].active)
							{
								GameCanvas.heroes[i].update();
							}
						}
					}
					if (!showText5)
					{
						currentTip = -1;
						skillTipStage = 0;
					}
					break;
				}
				break;
			case 23:
				switch (subState)
				{
				case 0:
					// Tip 6 stays up until confirm clears returnTipPending.
					currentTip = 6;
					if (!returnTipPending)
					{
						currentTip = -1;
						subState = 1;
					}
					break;
				case 1:
					GameCanvas.player.setActionMode((byte) 4);
					currentTip = -1;
					itemShown2 = false;
					subState = 0;
					setState((byte) 0);
					break;
				}
				break;
			default:
				for (int i = 0; i < enemies.length; i++)
				{
					enemies[i].updateLogic();
				}
				for (int i = 0; i < GameCanvas.heroes.length; i++)
				{
					GameCanvas.heroes[i].update();
				}
				break;
			}
			for (int i = 0; i < enemies.length; i++)
			{
				if (enemies[i].dying)
				{
					// knocked-back enemy flies up, back towards the player, then lands
					int flySpeed = enemies[i].flySpeed;
					// With flySpeed 10, phase 0 moves the effect 5 px left and 10 px up per tick
					// until y is below 280. Phase 1 moves it 40 px left per tick until it reaches
					// the player's x.
					switch (enemies[i].flyPhase)
					{
					case 0:
						enemies[i].flyEffect.posX -= flySpeed >> 1;
						enemies[i].flyEffect.posY -= flySpeed;
						if (enemies[i].flyEffect.posY < 280)
						{
							enemies[i].flyPhase = 1;
						}
						break;
					case 1:
						enemies[i].flyEffect.posX -= flySpeed << 2;
						if (enemies[i].flyEffect.posX <= GameCanvas.player.worldX)
						{
							// Decremented to 5 on the next tick, which clears deathShown in that same
							// step.
							enemies[i].flyTimer = 6;
							enemies[i].flyPhase = 2;
						}
						break;
					case 2:
						enemies[i].flyTimer--;
						if (enemies[i].flyEffect.posX <= GameCanvas.player.worldX)
						{
							enemies[i].flyEffect.posX = GameCanvas.player.worldX + 10;
						}
						if (enemies[i].flyTimer == 5)
						{
							enemies[i].deathShown = false;
							enemies[i].flyTimer = 0;
						}
						// Phase 2 always ends the flight on its first tick.
						enemies[i].dying = false;
						enemies[i].flyPhase = 0;
						break;
					}
					// The hit effect follows the flying enemy in screen coordinates.
					enemies[i].hitEffect.moveTo(enemies[i].flyEffect.posX - ScrollMap.getInstance().scrollX, enemies[i].flyEffect.posY, -1, enemies[i].flySpeed);
				}
			}
			// Key code 17 opens the pause menu in any state except 19, 20 and 1. It also turns
			// auto battle off and drops the rest of the input for this tick.
			if (state != 19 && state != 20 && state != 1 && GameCanvas.consumeKey(17))
			{
				PauseMenu.open();
				GameCanvas.autoBattle = 0;
				GameCanvas.paused = true;
				GameCanvas.clearKeys();
			}
			else
			{
				// Key code 18 in state 0 opens the item menu and freezes every unit. previousState
				// becomes 0, so closing the menu returns there.
				if (state == 0 && GameCanvas.consumeKey(18))
				{
					clearSelection(-1, -1);
					setState((byte) 19);
				}
				switch (state)
				{
				case 0:
					// Skill keys count only once both skill tips are done, during battleState 5,
					// and while no skill holds actionLocked.
					if (!showText4 && !showText5)
					{
						if (GameCanvas.battleState == 5 && !actionLocked)
						{
							if (!skillQueued && !companionSkillQueued && state != 12 && !GameCanvas.player.hit)
							{
								// Key codes 1, 7 and 9 use skill slots 0 to 2 when those slots are
								// enabled. The skill starts only if rageLevel covers the player's
								// skill cost; otherwise the press is dropped.
								if (GameCanvas.consumeKey(1) && skillSlots[0][1] > 0)
								{
									selectedSkill = skillSlots[0][0];
									if (rageLevel >= GameCanvas.player.getSkillCost())
									{
										skillQueued = true;
										startSkill((short) 0, (byte) 11, 0);
									}
									GameCanvas.clearKeys();
								}
								if (GameCanvas.consumeKey(7) && skillSlots[1][1] > 0)
								{
									selectedSkill = skillSlots[1][0];
									if (rageLevel >= GameCanvas.player.getSkillCost())
									{
										skillQueued = true;
										startSkill((short) 0, (byte) 11, 1);
									}
									GameCanvas.clearKeys();
								}
								if (GameCanvas.consumeKey(9) && skillSlots[2][1] > 0)
								{
									selectedSkill = skillSlots[2][0];
									if (rageLevel >= GameCanvas.player.getSkillCost())
									{
										skillQueued = true;
										startSkill((short) 0, (byte) 11, 2);
										GameCanvas.clearKeys();
									}
								}
							}
							// Key code 2 casts the first companion's skill and 3 the second's.
							// Each needs that companion alive, not hit, not in hero state 11, and
							// at full energy.
							if (GameCanvas.heroes.length == 3)
							{
								if (!companionSkillQueued && GameCanvas.consumeKey(2) && GameCanvas.heroes[1].hp > 0 && GameCanvas.heroes[1].energy >= GameCanvas.heroes[1].maxEnergy && state != 12 && !actionLocked && GameCanvas.heroes[1].state != 11 && !GameCanvas.heroes[1].hit)
								{
									GameCanvas.heroes[1].rageIconState = 0;
									companionSkillQueued = true;
									startSkill((short) 1, (byte) 12, -1);
								}
								if (!companionSkillQueued && GameCanvas.consumeKey(3) && GameCanvas.heroes[2].hp > 0 && GameCanvas.heroes[2].energy >= GameCanvas.heroes[2].maxEnergy && state != 12 && !actionLocked && GameCanvas.heroes[2].state != 11 && !GameCanvas.heroes[2].hit)
								{
									GameCanvas.heroes[2].rageIconState = 0;
									companionSkillQueued = true;
									startSkill((short) 2, (byte) 12, -1);
								}
							}
							else if(GameCanvas.heroes.length == 2)
							{
								if (!companionSkillQueued && GameCanvas.consumeKey(2) && GameCanvas.heroes[1].hp > 0 && GameCanvas.heroes[1].energy >= GameCanvas.heroes[1].maxEnergy && state != 12 && !actionLocked && GameCanvas.heroes[1].state != 11 && !GameCanvas.heroes[1].hit)
								{
									GameCanvas.heroes[1].rageIconState = 0;
									companionSkillQueued = true;
									startSkill((short) 1, (byte) 12, -1);
								}
							}
							// Both branches return, so no later input handling runs in this state;
							// keys are cleared only when a player skill was queued.
							if (skillQueued)
							{
								GameCanvas.clearKeys();
								return;
							}
							return;
						}
					}
					break;
				case 13:
					// Tutorial menu: only art 20 can be picked, with key code 2 or 11. Picking it
					// closes the tip, clears the tutorial flags, marks the tutorial done and sets
					// morale to 0.
					if (currentTip == 4)
					{
						if (skillSlots[3][1] > 0)
						{
							if (slotAvailable[0] > 0)
							{
								if (GameCanvas.consumeKey(2) || GameCanvas.consumeKey(11))
								{
									resetTipPanel();
									inBattleMenu = false;
									showText3 = false;
									currentTip = -1;
									pendingSkillId = skillSlots[3][0];
									slotAvailable[0] = -1;
									executeSkill(0, (byte)14, pendingSkillId);
									morale = 0;
									subState = 0;
									tutorialDone = true;
								}
							}
						}
					}
					// Normal menu: each available art starts on its pair of key codes, and its
					// slot is then marked used. Keys are cleared on every tick, so presses for
					// unavailable arts are dropped.
					if (!inBattleMenu)
					{
						if (skillSlots[3][1] > 0)
						{
							if (slotAvailable[0] > 0)
							{
								if (GameCanvas.consumeKey(2) || GameCanvas.consumeKey(11))
								{
									pendingSkillId = skillSlots[3][0];
									slotAvailable[0] = -1;
									executeSkill(0, (byte)14, pendingSkillId);
								}
							}
						}
						if (skillSlots[4][1] > 0)
						{
							if (slotAvailable[1] > 0)
							{
								if (GameCanvas.consumeKey(4) || GameCanvas.consumeKey(10))
								{
									pendingSkillId = skillSlots[4][0];
									slotAvailable[1] = -1;
									executeSkill(0, (byte)14, pendingSkillId);
								}
							}
						}
						if (GameCanvas.heroes.length != 1)
						{
							if (GameCanvas.heroes[1].hp > 0)
							{
								if (slotAvailable[2] > 0)
								{
									if (GameCanvas.consumeKey(8) || GameCanvas.consumeKey(13))
									{
										pendingSkillId = (byte)GameCanvas.heroes[1].getMonsterAttackType();
										slotAvailable[2] = -1;
										executeSkill(1, (byte)14, pendingSkillId);
									}
								}
							}
							if(GameCanvas.heroes.length > 2)
							{
								if (GameCanvas.heroes[2].hp > 0)
								{
									if (slotAvailable[3] > 0)
									{
										if (GameCanvas.consumeKey(6) || GameCanvas.consumeKey(12))
										{
											pendingSkillId = (byte)GameCanvas.heroes[2].getMonsterAttackType();
											slotAvailable[3] = -1;
											executeSkill(2, (byte)14, pendingSkillId);
										}
									}
								}
							}
						}
						GameCanvas.clearKeys();
						return;
					}
					break;
				case 19:
					// Item menu input; a targetCursor below 0 means the list has focus.
					int itemCount = GameData.countItems(GameData.inventory);
					if (menuTab == 0)
					{
						if (targetCursor < 0)
						{
							// Key codes 10 or 4 and 12 or 6 switch tabs, 11 or 2 move up, and 13
							// or 8 move down.
							if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4))
							{
								menuTab = (byte) (menuTab - 1);
								if (menuTab < 0)
								{
									menuTab = 1;
								}
								itemCursor = 0;
								listPage = 0;
								listOffset = 0;
							}
							if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6))
							{
								menuTab = (byte) (menuTab + 1);
								if (menuTab > 1)
								{
									menuTab = 0;
								}
								itemCursor = 0;
								listPage = 0;
								listOffset = 0;
							}
							if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2))
							{
								// Moving up from the first item wraps to the last. With 10 items
								// and 7 rows, the cursor lands on item 9, at row 6 of page 3.
								itemCursor = (byte) (itemCursor - 1);
								if (itemCursor < 0)
								{
									itemCursor = (byte) (itemCount - 1);
									if (itemCount <= visibleRows)
									{
										listOffset = itemCount - 1;
										listPage = 0;
									}
									else
									{
										listOffset = visibleRows - 1;
										listPage = itemCount - visibleRows;
									}
									return;
								}
								else
								{
									// When the row would go above the top, the page scrolls up one
									// item instead.
									listOffset -= 1;
									if (listOffset < 0)
									{
										listOffset = 0;
										listPage -= 1;
										if (listPage < 0)
										{
											listPage = 0;
										}
									}
								}
							}
							if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8))
							{
								itemCursor = (byte) (itemCursor + 1);
								if (itemCursor >= itemCount)
								{
									itemCursor = 0;
									listOffset = 0;
									listPage = 0;
									return;
								}
								else
								{
									// In a long list the row stays at the bottom and the page
									// scrolls, up to itemCount - visibleRows. From item 6 at row 6
									// with 10 items, the next press gives item 7, row 6, page 1.
									listOffset += 1;
									if (itemCount <= visibleRows)
									{
										if (listOffset >= itemCount)
										{
											listOffset = itemCount - 1;
										}
									}
									else if (listOffset >= visibleRows)
									{
										listOffset = (short) (visibleRows - 1);
										listPage += 1;
										if (listPage >= itemCount - visibleRows)
										{
											listPage = (short) (itemCount - visibleRows);
										}
									}
								}
							}
							// Confirm or key code 17 on a non-empty list moves focus to the first
							// hero.
							if (itemCount > 0 && (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17)))
							{
								targetCursor = 0;
								if (itemCount > 0)
								{
									// The item mode is the hundreds digit of the item id: id 215
									// gives 2.
									itemMode = (GameData.inventory[itemCursor][0] / 100 % 10);
								}
							}
							if (GameCanvas.consumeKey(18))
							{
								menuTab = 0;
								itemCursor = 0;
								targetCursor = -1;
								listPage = 0;
								listOffset = 0;
								selectAll();
								setState(previousState);
							}
						}
						else
						{
							// Target selection wraps around the party.
							if (GameCanvas.consumeKey(11) || GameCanvas.consumeKey(2))
							{
								targetCursor = (byte) (targetCursor - 1);
								if (targetCursor < 0)
								{
									targetCursor = (byte) (GameCanvas.heroes.length - 1);
								}
							}
							if (GameCanvas.consumeKey(13) || GameCanvas.consumeKey(8))
							{
								targetCursor = (byte) (targetCursor + 1);
								if (targetCursor >= GameCanvas.heroes.length)
								{
									targetCursor = 0;
								}
							}
							if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17))
							{
								// A fallen hero can be the target only for mode 2 items.
								if (GameCanvas.heroes[targetCursor].hp > 0 || itemMode == 2)
								{
									if (itemMode == 0)
									{
										Hud.applyItem(Hud.heroIdAt(targetCursor), GameData.itemData(GameData.inventory[itemCursor][0])[2]);
									}
									else if (itemMode == 1)
									{
										for (int i = 0; i < GameCanvas.heroes.length; i++)
										{
											Hud.applyItem(Hud.heroIdAt(i), GameData.itemData(GameData.inventory[itemCursor][0])[2]);
										}
									}
									else if (itemMode == 2)
									{
										Hud.applyItem(Hud.heroIdAt(targetCursor), GameData.itemData(GameData.inventory[itemCursor][0])[2]);
										// A mode 2 item also puts any hero other than type 0 into
										// hero state 4.
										if (GameCanvas.heroes[targetCursor].typeId != 0)
										{
											GameCanvas.heroes[targetCursor].setState((byte) 4);
										}
									}
									else if (itemMode == 4)
									{
										// Mode 4 adds the item's value to a companion's energy,
										// capped at maxEnergy, or passes it to gainPoints for hero
										// 0.
										if (targetCursor != 0)
										{
											short itemValue = GameData.itemData(GameData.inventory[itemCursor][0])[2];
											Actor target = GameCanvas.heroes[targetCursor];
											target.energy += itemValue;
											if (target.energy >= target.maxEnergy)
											{
												target.energy = target.maxEnergy;
											}
										}
										else
										{
											short itemValue = GameData.itemData(GameData.inventory[itemCursor][0])[2];
											GameCanvas.heroes[targetCursor].gainPoints(itemValue);
										}
									}
									// One unit of the used item is removed, and the cursor goes
									// back to the top of the list.
									GameData.getInstance().removeItem(GameData.inventory[itemCursor][0], (short)1);
									itemCursor = 0;
									targetCursor = -1;
									listPage = 0;
									listOffset = 0;
								}
							}
							// Key code 18 cancels the target and returns focus to the list.
							if (GameCanvas.consumeKey(18))
							{
								targetCursor = -1;
							}
						}
					}
					else
					{
						// On the enemy status tab, only tab switching and closing are handled.
						if (GameCanvas.consumeKey(10) || GameCanvas.consumeKey(4))
						{
							menuTab = (byte) (menuTab - 1);
							if (menuTab < 0)
							{
								menuTab = 1;
							}
							itemCursor = 0;
							listPage = 0;
							listOffset = 0;
						}
						if (GameCanvas.consumeKey(12) || GameCanvas.consumeKey(6))
						{
							menuTab = (byte) (menuTab + 1);
							if (menuTab > 1)
							{
								menuTab = 0;
							}
							itemCursor = 0;
							listPage = 0;
							listOffset = 0;
						}
						if (GameCanvas.consumeKey(18))
						{
							menuTab = 0;
							itemCursor = 0;
							targetCursor = -1;
							listPage = 0;
							listOffset = 0;
							selectAll();
							setState(previousState);
						}
					}
					break;
				case 20:
					if (resultReady)
					{
						if (GameCanvas.isConfirmPressed() || GameCanvas.consumeKey(17))
						{
							subState = 0;
							if (loot != null)
							{
								// Confirm pays out the loot: gold is added and kept from going
								// below 0, and each item row with a count above 0 goes into the
								// inventory. battleState then becomes 6.
								GameData.gold += loot[0][1];
								if (GameData.gold < 0)
								{
									GameData.gold = 0;
								}
								for (int i = 1; i < loot.length; i++)
								{
									if (loot[i][1] > 0)
									{
										GameData.getInstance().addItem(loot[i][0], loot[i][1]);
									}
								}
							}
							phaseCounter = 0;
							panelOffset = 0;
							resultReady = false;
							GameCanvas.battleState = 6;
						}
						// Keys are cleared on every tick while the screen waits.
						GameCanvas.clearKeys();
					}
					break;
				case 23:
					// Tip 6 is dismissed by confirm; all other input is skipped in this state.
					if (GameCanvas.battleState == 5)
					{
						if (returnTipPending && GameCanvas.isConfirmPressed())
						{
							returnTipPending = false;
							resetTipPanel();
						}
						return;
					}
					break;
				case 21:
					// Key codes 10, 4, 12 or 6 dismiss the first tip. Tip 1 waits for confirm and
					// blocks all other input.
					if (GameCanvas.battleState == 5 && showText1 && (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(6)))
					{
						showText1 = false;
						resetTipPanel();
					}
					if (currentTip == 1)
					{
						if (showText2 && GameCanvas.isConfirmPressed())
						{
							showText2 = false;
							resetTipPanel();
						}
						return;
					}
					break;
				case 22:
					if (currentTip == 2)
					{
						// Tip 2 waits for key code 1 with enough rage; using the skill closes the
						// tip and turns the skill tip off.
						if (GameCanvas.consumeKey(1) && skillSlots[0][1] > 0 && !skillQueued)
						{
							selectedSkill = skillSlots[0][0];
							if (rageLevel >= GameCanvas.player.getSkillCost())
							{
								skillQueued = true;
								resetTipPanel();
								currentTip = -1;
								showText4 = false;
								startSkill((short) 0, (byte) 11, 0);
								GameCanvas.clearKeys();
							}
						}
					}
					if (currentTip == 3)
					{
						// Tip 3 waits for key code 2 with the first companion ready; every other
						// key is ignored while it shows.
						if (!companionSkillQueued && GameCanvas.consumeKey(2) && GameCanvas.heroes[1].hp > 0 && GameCanvas.heroes[1].energy >= GameCanvas.heroes[1].maxEnergy && state != 12 && !actionLocked && GameCanvas.heroes[1].state != 11 && !GameCanvas.heroes[1].hit)
						{
							resetTipPanel();
							selectAll();
							showText5 = false;
							GameCanvas.heroes[1].rageIconState = 0;
							companionSkillQueued = true;
							startSkill((short) 1, (byte) 12, -1);
							return;
						}
						return;
					}
					break;
				default:
					break;
				}
			}
		}
		catch(Exception e)
		{
			// An exception ends this tick part-way; the stack trace is printed and the message is
			// not used.
			e.printStackTrace();
			StringBuffer sb = new StringBuffer();
			sb.append("fire Tick====>");
			sb.append(e.toString());
			sb.toString();
		}
	}
	
	/**
	 * Entering victory (1) from any state but its own results (20) starts it at subState 0;
	 * otherwise subState is kept and callers reset it. previousState is frozen while leaving state 13, so the menu's exit and the item menu
	 * return to the state that was active before it opened.
	 */
	public static void setState(byte newState)
	{
		if (newState == 1 && state != 1 && state != 20)
		{
			subState = 0;
		}
		if (state != 13)
		{
			previousState = state;
		}
		state = newState;
		switch (newState)
		{
		// Keys are cleared on entering states 4, 11 and 12, so the press that caused the change is
		// not read again there.
		case 4:
		case 11:
		case 12:
			GameCanvas.clearKeys();
			break;
		// Entering state 18 also clears every enemy's hit flag.
		case 18:
			for (int i = 0; i < enemies.length; i++)
			{
				enemies[i].hit = false;
			}
			GameCanvas.clearKeys();
			return;
		default:
			break;
		}
	}
	
	public static byte getState()
	{
		return state;
	}
	
	/**
	 * Starts the secret art skillId for heroes[heroIndex]. It spends morale, aims, resets every
	 * living unit to idle and enters state 14; nextState is not read.
	 */
	private void executeSkill(int heroIndex, byte nextState, short skillId)
	{
		try
		{
			selectAll();
			shockEffect.setAnimation(20);
			secretArtRunning = true;
			companionSkillQueued = false;
			subState = 0;
			menuDelay = -1;
			artPanelSplit = 0;
			skillCharge = 0;
			actionLocked = false;
			short moraleBefore = morale;
			int skillRow = -1;
			// Takes the last attackTable row whose id matches; column 2 of that row is the morale
			// cost.
			for (int i = 0; i < GameData.attackTable.length; i++)
			{
				if (GameData.attackTable[i][0] == skillId)
				{
					skillRow = i;
				}
			}
			short moraleCost = GameData.attackTable[skillRow][2];
			overdrive = false;
			// Morale 100 with a cost of 60 leaves 40.
			morale = (short) (moraleBefore - moraleCost);
			selectedIndex = GameCanvas.heroes[heroIndex].heroIndex;
			GameCanvas.heroes[heroIndex].drawLayer = 4;
			cameraTarget = ScrollMap.getInstance().scrollX;
			// Art 27 aims at the living enemy with the smallest worldX, keeping focusIndex if none
			// is alive; other arts ask the caster's chooseTarget.
			if (skillId == 27)
			{
				// aim at the living enemy closest to the left edge
				Monster caster = GameCanvas.heroes[heroIndex];
				short nearest = focusIndex;
				int nearestX = -1;
				for (short i = 0; i < enemies.length; i++)
				{
					int enemyX = enemies[i].worldX;
					if (enemies[i].alive)
					{
						if (nearestX == -1)
						{
							nearestX = enemyX;
							nearest = i;
						}
						else if (nearestX > enemyX)
						{
							nearestX = enemyX;
							nearest = i;
						}
					}
				}
				caster.targetSlot = nearest;
			}
			else
			{
				GameCanvas.heroes[heroIndex].targetSlot = GameCanvas.heroes[heroIndex].chooseTarget();
			}
			// A negative target falls back to focusIndex.
			if (GameCanvas.heroes[heroIndex].targetSlot < 0)
			{
				GameCanvas.heroes[heroIndex].targetSlot = focusIndex;
			}
			// Every living hero and enemy drops its current action before the art plays.
			for (int i = 0; i < GameCanvas.heroes.length; i++)
			{
				if (GameCanvas.heroes[i].hp > 0)
				{
					GameCanvas.heroes[i].comboStep = 0;
					GameCanvas.heroes[i].pathPhase = 0;
					GameCanvas.heroes[i].chargeTicks = 0;
					GameCanvas.heroes[i].attackPhase = 0;
					GameCanvas.heroes[i].ready = true;
					GameCanvas.heroes[i].carrying = false;
					GameCanvas.heroes[i].setActionMode((byte) 4);
					GameCanvas.heroes[i].setState((byte) 0);
					GameCanvas.heroes[i].setCommand((byte) 0);
					GameCanvas.heroes[i].refreshAnimation();
				}
			}
			for (int i = 0; i < enemies.length; i++)
			{
				if (enemies[i].hp > 0)
				{
					enemies[i].skillActive = false;
					enemies[i].setActionMode((byte) 4);
					enemies[i].setDirection((byte) 3);
					enemies[i].setState((byte) 0);
					enemies[i].refreshAnimation();
				}
			}
			// State 14 then waits for the map transition before the caster acts in state 16.
			setState((byte)14);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			StringBuffer sb = new StringBuffer();
			sb.append("useAoYi====>");
			sb.append(e.toString());
			sb.toString();
		}
	}
	
	/**
	 * Starts a skill for heroes[heroIndex] and enters nextState, 11 for the player and 12 for a
	 * companion. skillSlot 0 to 2 are the player's slots: they set skillRange to 27, 30 or 55 and
	 * spend rage. -1 marks a companion skill, which empties that hero's energy and resets its
	 * combo.
	 */
	private void startSkill(short heroIndex, byte nextState, int skillSlot)
	{
		try
		{
			switch (skillSlot)
			{
			case 0:
				GameCanvas.heroes[heroIndex].skillRange = 27;
				break;
			case 1:
				GameCanvas.heroes[heroIndex].skillRange = 30;
				break;
			case 2:
				GameCanvas.heroes[heroIndex].skillRange = 55;
				break;
			}
			// actionLocked blocks further skill keys until the state machine releases it.
			actionLocked = true;
			menuDelay = -1;
			selectedIndex = GameCanvas.heroes[heroIndex].heroIndex;
			GameCanvas.heroes[heroIndex].setActionMode((byte) 4);
			GameCanvas.heroes[heroIndex].refreshAnimation();
			GameCanvas.heroes[heroIndex].ready = false;
			GameCanvas.heroes[heroIndex].chargeTicks = 0;
			GameCanvas.heroes[heroIndex].waitTimer = 0;
			GameCanvas.heroes[heroIndex].pathPhase = 0;
			GameCanvas.heroes[heroIndex].prepareSkill();
			// Only the caster stays active, so the other units stop updating in the states that
			// check active.
			clearSelection(selectedIndex, -1);
			GameCanvas.heroes[heroIndex].drawLayer = 4;
			cameraTarget = ScrollMap.getInstance().scrollX;
			if (skillSlot < 0)
			{
				GameCanvas.heroes[heroIndex].energy = 0;
				GameCanvas.heroes[heroIndex].comboStep = 0;
				GameCanvas.heroes[heroIndex].resetCombo();
				GameCanvas.heroes[heroIndex].setState((byte) 0);
			}
			else
			{
				short skillCost = GameCanvas.heroes[heroIndex].getSkillCost();
				// Integer steps rescale the player's energy against the current level's cost: 150
				// energy at level 1 gives 1500 / 225 = 6, then 600, then 60.
				GameCanvas.player.energy = (short) (GameCanvas.player.energy * 10 / BattleScreen.chargeCosts[BattleScreen.rageLevel] * 100 / 10);
				// Callers check that rageLevel is at least the skill cost before getting here.
				BattleScreen.rageLevel -= GameCanvas.player.getSkillCost();
				// Energy is set to 0 when the rescaled value equals the cost entry one below the
				// skill cost.
				if (GameCanvas.player.energy == BattleScreen.chargeCosts[skillCost - 1])
				{
					GameCanvas.player.energy = 0;
				}
			}
			// setState runs last, so its key clearing for states 11 and 12 comes after every
			// change above.
			setState(nextState);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			StringBuffer sb = new StringBuffer();
			sb.append("useSkill====>");
			sb.append(e.toString());
			sb.toString();
		}
	}
	
	/**
	 * Draws the inventory list, one card per hero and the description box. A list that fits is
	 * drawn from row 0; a longer one shows listRows items starting at listPage. The cursor row is
	 * highlighted.
	 */
	private void drawItemMenu(Graphics g)
	{
		maxScroll = GameData.countItems(GameData.inventory) - Hud.getInstance().listRows;
		Hud.drawListFrame(g, 2, 52, 170, 236, maxScroll, listPage);
		int count = GameData.countItems(GameData.inventory);
		if (count <= Hud.getInstance().listRows)
		{
			for (int i = 0; i < count; i++)
			{
				// Rows are spread over 206 px; with 7 rows they land at y 67, 96, 125 and so on.
				int rowY = 67 + i * 206 / Hud.getInstance().listRows;
				if (i == itemCursor)
				{
					Hud.drawHighlight(g, 12, rowY - 1, 150, GameCanvas.fontHeight + 4);
					Hud.drawMenuText(g, GameData.itemText(GameData.inventory[i][0])[0], 2 + Hud.panelCorner.getWidth(), rowY, 0, 16777215);
					Hud.drawMenuText(g, "" + GameData.inventory[i][1], 172 - Hud.panelCorner.getWidth() - 5, rowY, Graphics.TOP | Graphics.RIGHT, 16777215);
				}
				else
				{
					Hud.drawMenuText(g, GameData.itemText(GameData.inventory[i][0])[0], 2 + Hud.panelCorner.getWidth(), rowY, 0, 10916476);
					Hud.drawMenuText(g, "" + GameData.inventory[i][1], 172 - Hud.panelCorner.getWidth() - 5, rowY, Graphics.TOP | Graphics.RIGHT, 10916476);
				}
			}
		}
		else
		{
			for (int i = listPage; i < Hud.getInstance().listRows + listPage; i++)
			{
				int rowY = 67 + 206 * (i - listPage) / Hud.getInstance().listRows;
				if (i == itemCursor)
				{
					Hud.drawHighlight(g, 12, rowY - 1, 145, GameCanvas.fontHeight + 4);
					Hud.drawMenuText(g, GameData.itemText(GameData.inventory[i][0])[0], 2 + Hud.panelCorner.getWidth(), rowY, 0, 16777215);
					Hud.drawMenuText(g, "" + GameData.inventory[i][1], 172 - Hud.panelCorner.getWidth() - 10, rowY, Graphics.TOP | Graphics.RIGHT, 16777215);
				}
				else
				{
					Hud.drawMenuText(g, GameData.itemText(GameData.inventory[i][0])[0], 2 + Hud.panelCorner.getWidth(), rowY, 0, 10916476);
					Hud.drawMenuText(g, "" + GameData.inventory[i][1], 172 - Hud.panelCorner.getWidth() - 10, rowY, Graphics.TOP | Graphics.RIGHT, 10916476);
				}
			}
		}
		// One card per hero, 80 px apart starting at y 52.
		for (int i = 0; i < GameCanvas.heroes.length; i++)
		{
			drawHeroCard(g, 184, 52 + i * 80, 134, 77, Hud.heroIdAt(i), i);
		}
		drawItemDescription(g, 2, 292, GameCanvas.layoutWidth - 4, 80);
	}
	
	/**
	 * Shows enemies in a grid with 150 px columns: indexes 0 and 1 on the top row, 2 and 3 on the
	 * second. Each gets its title, level, pose and hp bar, and type 54 is drawn 20 px lower.
	 */
	private static void drawEnemyStatus(Graphics g)
	{
		Hud.drawFrame(g, 2, 52, GameCanvas.layoutWidth - 4, 306);
		for (int i = 0; i < enemies.length; i++)
		{
			int lift;
			if (enemies[i].typeId == 54)
			{
				lift = 20;
			}
			else
			{
				lift = 0;
			}
			if (i < 2)
			{
				Hud.drawText(g, Fighter.getTitle(enemies[i].typeId), 80 + i * 150, 70, 0, -1);
				Hud.drawText(g, "\u7b49\u7ea7 " + enemies[i].level, 45 + i * 150, 165, 0, -1);
				enemies[i].drawAnimation(g, enemies[i].poseId, 100 + i * 150, lift + 150, true, false);
				enemies[i].drawHpBar(g, 90 + i * 150, 170, 52, 6, enemies[i].hp, enemies[i].getMaxHp());
			}
			if (i > 1)
			{
				Hud.drawText(g, Fighter.getTitle(enemies[i].typeId), 80 + 150 * (i - 2), 218, 0, -1);
				Hud.drawText(g, "\u7b49\u7ea7 " + enemies[i].level, 45 + 150 * (i - 2), 315, 0, -1);
				enemies[i].drawAnimation(g, enemies[i].poseId, 100 + 150 * (i - 2), lift + 300, true, false);
				enemies[i].drawHpBar(g, 90 + 150 * (i - 2), 320, 52, 6, enemies[i].hp, enemies[i].getMaxHp());
			}
		}
	}
	
	private void drawItemDescription(Graphics g, int x, int y, int width, int height)
	{
		Hud.drawCard(g, 2, 292, width, 80, false);
		Hud.drawMenuText(g, "\u8bf4\u660e\uff1a", 17, 302, 0, 16777215);
		if (GameData.countItems(GameData.inventory) > 0)
		{
			String[] lines = Hud.wrapText(GameData.itemText(GameData.inventory[itemCursor][0])[1], GameCanvas.cjkCharWidth * 13);
			for (int i = 0; i < lines.length; i++)
			{
				Hud.drawMenuText(g, lines[i], 89, 302 + i * 26, 0, 16777215);
			}
			return;
		}
		Hud.drawMenuText(g, "\u65e0\uff01", 89, 302, 0, 16777215);
	}
	
	/**
	 * x, width and height are not read; the card is placed at x 184 and is 134 by 77 px. It blinks
	 * highlighted for the targeted hero in modes 0, 2 and 4, and for every hero in mode 1. It then
	 * draws the face, portrait, level and exp bar.
	 */
	private void drawHeroCard(Graphics g, int x, int y, int width, int height, int heroId, int slot)
	{
		Hud.drawCard(g, 184, y, 134, 77, false);
		if (itemMode == 0)
		{
			if (slot == targetCursor && Hud.isBlinkOn(Hud.frameTick, 2))
			{
				Hud.drawCard(g, 184, y, 134, 77, true);
			}
		}
		else if (itemMode == 1)
		{
			if (Hud.isBlinkOn(Hud.frameTick, 2))
			{
				Hud.drawCard(g, 184, y, 134, 77, true);
			}
		}
		else if (itemMode == 2)
		{
			if (slot == targetCursor && Hud.isBlinkOn(Hud.frameTick, 2))
			{
				Hud.drawCard(g, 184, y, 134, 77, true);
			}
		}
		else if (itemMode == 4 && slot == targetCursor && Hud.isBlinkOn(Hud.frameTick, 2))
		{
			Hud.drawCard(g, 184, y, 134, 77, true);
		}
		int level = Hud.heroLevel(heroId);
		int exp = Hud.heroExp(heroId);
		int expMax = Hud.heroExpMax(heroId);
		Image portrait;
		Image face;
		// Unlisted hero ids use the type 7 images; id 1 has none.
		switch (heroId)
		{
		case 0:
			portrait = Hud.portraitType0;
			face = Hud.faceType0Small;
			break;
		case 1:
			portrait = null;
			face = null;
			break;
		case 2:
			portrait = Hud.portraitType2;
			face = Hud.faceType2Small;
			break;
		case 6:
			portrait = Hud.portraitType6;
			face = Hud.faceType6Small;
			break;
		case 7:
			portrait = Hud.portraitType7;
			face = Hud.faceType7Small;
			break;
		default:
			portrait = Hud.portraitType7;
			face = Hud.faceType7Small;
			break;
		}
		int barY = y + 77 - 9 - Hud.barFrame.getHeight();
		g.drawImage(face, 184 + Hud.panelCorner.getWidth() - 3, barY, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(portrait, 318 - Hud.panelCorner.getWidth(), y + Hud.panelCorner.getHeight(), Graphics.TOP | Graphics.RIGHT);
		g.drawImage(Hud.levelLabel, 293, y + Hud.panelCorner.getHeight() + portrait.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
		Hud.drawDigits(g, Hud.levelDigits, level, 310, y + Hud.panelCorner.getHeight() + portrait.getHeight() + 2, 10);
		g.drawImage(Hud.barFrame, 184 + Hud.panelCorner.getWidth(), y + 77 - 9, Graphics.BOTTOM | Graphics.LEFT);
		// The exp bar is a fill strip clipped to exp * frame width / expMax - 2 px: 50 of 200 exp
		// with an 80 px frame shows 18 px.
		g.setClip(184 + Hud.panelCorner.getWidth() + 1, barY, exp * Hud.barFrame.getWidth() / expMax - 2, 5);
		for (int i = 0; i <= Hud.barFrame.getWidth() / Hud.barFill.getWidth(); i++)
		{
			g.drawImage(Hud.barFill, 184 + Hud.panelCorner.getWidth() + i * Hud.barFill.getWidth(), barY, 0);
		}
		g.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
		Hud.drawDigits(g, Hud.digitImage, expMax, 318 - Hud.panelCorner.getWidth() - 2, barY - Hud.digitImage.getHeight(), 12);
		ImageLoader.drawClip(50, 0, 5, 7, 318 - Hud.panelCorner.getWidth() - 2 - (digitCount(expMax) + 1) * 5,
				barY - Hud.digitImage.getHeight(), g, Hud.digitImage, 0, 0);
		Hud.drawDigits(g, Hud.digitImage, exp, 318 - Hud.panelCorner.getWidth() - 2 - (digitCount(expMax) + 1) * 5,
				barY - Hud.digitImage.getHeight(), 12);
	}
	
	/**
	 * x, y and height are not read; the bar sits at 2, 2 and is 47 px tall. Tab titles are spaced
	 * evenly: with width 356 and two tabs they centre at x 122 and 237, and the active tab gets a
	 * highlight.
	 */
	private void drawTabs(Graphics g, int x, int y, int width, int height)
	{
		Hud.drawTabBar(g, 2, 2, width, 47);
		ImageLoader.drawTransformed(g, Hud.tabArrow, 12, 2 + (47 - Hud.tabArrow.getHeight()) / 2, 0, ImageLoader.TRANS_ROT270);
		ImageLoader.drawTransformed(g, Hud.tabArrow, width + 2 - 10 - Hud.tabArrow.getWidth(), 2 + (47 - Hud.tabArrow.getHeight()) / 2, 0,
				ImageLoader.TRANS_MIRROR);
		for (int i = 0; i < tabTitles.length; i++)
		{
			int tabX = 7 + (width - 10) * (i + 1) / (tabTitles.length + 1);
			if (i == menuTab)
			{
				Hud.drawHighlight(g, -8 + (width - 10) * (i + 1) / (tabTitles.length + 1) - GameCanvas.cjkCharWidth * 3 / 2, 11,
						GameCanvas.cjkCharWidth * 5 - 15, 29);
				Hud.drawMenuText(g, tabTitles[i], tabX, 13, Graphics.TOP | Graphics.HCENTER, 16777215);
				Hud.drawMenuText(g, tabTitles[i], tabX, 13, Graphics.TOP | Graphics.HCENTER, 16777215);
			}
			else
			{
				Hud.drawMenuText(g, tabTitles[i], tabX, 13, Graphics.TOP | Graphics.HCENTER, 10916476);
				Hud.drawMenuText(g, tabTitles[i], tabX, 13, Graphics.TOP | Graphics.HCENTER, 10916476);
			}
		}
	}
	
	/**
	 * Sums column 14 of each enemy's stats row, then scales the sum by how far the player's level
	 * is above the first enemy's. A gap of 3 levels keeps 70 percent, 4 keeps 30 percent, and 5 or
	 * more gives one point per enemy. A total of 200 at a gap of 3 gives 140; a gap below 3,
	 * including a negative one, keeps the full sum.
	 */
	private int calcExpGain()
	{
		int total = 0;
		for (int i = 0; i < enemies.length; i++)
		{
			total += GameData.enemyStats[findEnemyIndex(enemies[i].typeId)][14];
		}
		if (GameCanvas.player.level - enemies[0].level == 3)
		{
			return total * 7 / 10;
		}
		if (GameCanvas.player.level - enemies[0].level == 4)
		{
			return total * 3 / 10;
		}
		if (GameCanvas.player.level - enemies[0].level >= 5)
		{
			return enemies.length;
		}
		return total;
	}
	
	/**
	 * Sums column 15 of each enemy's stats row. draw shows this value, and victory step 1 adds it
	 * once to the score.
	 */
	private int sumScore()
	{
		int total = 0;
		for (int i = 0; i < enemies.length; i++)
		{
			total += GameData.enemyStats[findEnemyIndex(enemies[i].typeId)][15];
		}
		return total;
	}
	
	/**
	 * Returns the row of enemyStats whose column 0 equals typeId (the last match), or -1 if none
	 * does.
	 */
	private static short findEnemyIndex(short typeId)
	{
		short index = -1;
		for (short i = 0; i < GameData.enemyStats.length; i++)
		{
			if (GameData.enemyStats[i][0] == typeId)
			{
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Only tips 0 to 4 have wrapped lines, so any other index draws nothing. The panel's height
	 * comes from the stored line count, while the text itself is re-wrapped to the panel width
	 * minus three CJK widths.
	 */
	private void drawTip(Graphics g, int tipIndex)
	{
		String[] lines = null;
		switch (tipIndex)
		{
		case 0:
			lines = moveTipLines;
			break;
		case 1:
			lines = attackTipLines;
			break;
		case 2:
			lines = skillTipLines;
			break;
		case 3:
			lines = skill2TipLines;
			break;
		case 4:
			lines = directionTipLines;
			break;
		default:
			break;
		}
		if (lines != null)
		{
			int top = GameCanvas.layoutHeight / 2 - 60;
			int width = GameCanvas.layoutWidth - 60;
			int height = (GameCanvas.fontHeight + 5) * lines.length + 50;
			String tip = "";
			switch (tipIndex)
			{
			case 0:
				tip = tipMove;
				break;
			case 1:
				tip = tipAttack;
				break;
			case 2:
				tip = tipSkill1;
				break;
			case 3:
				tip = tipSkill2;
				break;
			case 4:
				tip = tipDirection;
				break;
			default:
				break;
			}
			// the panel opens over a few frames before the text appears
			tipPanelWidth = width / tipOpenFrames;
			// On a 360 px screen the panel is 15 px wide on the first frame, 150 px on the second
			// and 300 px on the third, when the text appears. Keys are cleared while it opens.
			if (tipOpenFrames >= 3)
			{
				tipPanelWidth = 15;
			}
			Hud.drawPanel(g, 30 + width / 2 - tipPanelWidth / 2, top, tipPanelWidth, height);
			if (tipOpenFrames > 1)
			{
				tipOpenFrames--;
				GameCanvas.clearKeys();
				return;
			}
			String[] wrapped = Hud.wrapText(tip, width - GameCanvas.cjkCharWidth * 3);
			// The hint line is skipped on every fifth frame, which makes it blink.
			if (GameCanvas.frameCounter % 5 != 0)
			{
				String hint = "";
				switch (tipIndex)
				{
				case 0:
					hint = "";
					break;
				case 1:
					hint = "";
					break;
				case 2:
					hint = "\u63091\u952e";
					break;
				case 3:
					hint = "\u63092\u952e";
					break;
				case 4:
					hint = "\u6309\u65b9\u5411\u4e0a\u952e";
					break;
				case 5:
					hint = "\u6309\u53f3\u65b9\u5411\u952e";
					break;
				case 6:
					hint = "\u6309\u4e2d\u95f4\u952e\u8fd4\u56de\u6e38\u620f";
					break;
				default:
					break;
				}
				Hud.drawText(g, hint, 30 + width / 2, top + height - 30, Graphics.TOP | Graphics.HCENTER, 16711680);
			}
			for (int i = 0; i < wrapped.length; i++)
			{
				// Tips 0 and 1 are drawn 10 px lower, blinking, in colour 16711680; other tips are
				// drawn steadily in colour 0.
				if (currentTip != 0 && currentTip != 1)
				{
					Hud.drawText(g, wrapped[i], 30 + width / 2, top - 10 + (height - 16 * wrapped.length) / 2 + (i << 4), Graphics.TOP | Graphics.HCENTER, 0);
				}
				else if (GameCanvas.frameCounter % 5 != 0)
				{
					Hud.drawText(g, wrapped[i], 30 + width / 2, top + (height - 16 * wrapped.length) / 2 + (i << 4), Graphics.TOP | Graphics.HCENTER, 16711680);
				}
			}
		}
	}
	
	/**
	 * Lets the next tip open from its narrow first frame again.
	 */
	private static void resetTipPanel()
	{
		tipPanelWidth = 0;
		tipOpenFrames = 3;
	}
	
	/**
	 * Turns every tutorial on for the following battles and clears any pending tip.
	 */
	public static void enableTutorials()
	{
		currentTip = -1;
		tutorialDone = false;
		introShown = true;
		showText1 = true;
		showText2 = true;
		showText3 = true;
		showText4 = true;
		showText5 = true;
		inBattleMenu = true;
		itemShown2 = false;
		returnTipPending = false;
	}
	
	/**
	 * Clears hero commands and states and enemy attack phases and hit counts, then resets the same
	 * battle values as dispose and sets battleState to 0. Unlike dispose, it keeps enemies, the
	 * HUD arrays and hero effects.
	 */
	public final void resetBattle()
	{
		if (GameCanvas.heroes != null)
		{
			for (int i = 0; i < GameCanvas.heroes.length; i++)
			{
				GameCanvas.heroes[i].command = -1;
				GameCanvas.heroes[i].state = -1;
			}
		}
		if (enemies != null)
		{
			for (int i = 0; i < enemies.length; i++)
			{
				enemies[i].attackPhase = -1;
				enemies[i].hitCount = -1;
			}
		}
		GameCanvas.battleState = 0;
		currentTip = -1;
		focusIndex = 0;
		phaseCounter = 0;
		morale = 0;
		subState = 0;
		skillTipStage = 0;
		selectedIndex = -1;
		artPanelSplit = 0;
		skillCharge = 0;
		ScrollMap.transitionFrame = 0;
		selectedSkill = 0;
		comboHits = 0;
		attackPower = 0;
		damageDealt = 0;
		skillQueued = false;
		actionLocked = false;
		secretArtPending = false;
		companionSkillQueued = false;
		expGained = 0;
	}
	
	/**
	 * The argument is not read; the delay is always 4 ticks.
	 */
	public static void delayMenu(byte unused)
	{
		menuDelay = 4;
	}
	
	/**
	 * First string of the skill's text entry, used as the art's name.
	 */
	private static String skillName(short skillId)
	{
		return GameData.skillText(skillId)[0];
	}

	public static boolean bossMode, energyFrozen, enemyAi, showingMenu, showingDialog, finished, debugDamage, frozen,
			pausedAll, autoBattle, comboMode, chainMode, cheatMode, cinematic;
	public static int cinematicTimer, phaseTimer, formation;

	public void endTurn()
	{
	}
}

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas: frame loop, key and pointer input, top-level states.
 * States: 0 splash, 15 sound question, 50 new game, 7 in game (map or battle), 52 exit confirmation,
 * 6 back from it to the pause menu, 53 exit dialog.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance;
    public static MIDlet midlet;
    public Thread gameThread;
    public boolean visible, soundOn;

    public static int layoutWidth = 360, layoutHeight = 400, screenWidth = 360, screenHeight = 640, fullClipSize = 640,
            fontHeight = 16, fontWidth = 16, cjkCharWidth = 16, lineSpacing = 16;
    public static TextLayout font;
    public static byte battleState, autoBattle;
    public static boolean paused;
    public static int activeMenu;
    public static short stageId;
    public short[] flags;
    public short[][] triggerTable;
    public int gameState, stateTimer, cursorIndex, cursorOffset;
    public boolean showDialog, showPopup;
    public static Monster[] heroes;
    public static Monster player;
    public Actor[] actors, things;
    public int thingCount;
    public PathFinder pathFinder;
    public int focusX, focusY;
    public static Image backgroundImage, imgNight, pressKeyImage;
    public static Animation fighterAnim, shipotianAnim, dingdangAnim, dingbusiAnim, baiziZaiAnim, zhangsanAnim, lisiAnim,
            shizhongyuAnim, beihaishiAnim, npcAnim, longmudaozhuAnim, baiwanjianAnim, xueshandiziAnim, mushouxiaAnim,
            longShouxiaAnim;
    public static Attribute firstSkillPanel, secondSkillPanel, thirdSkillPanel;
    public static int frameCounter, spriteOffsetX, spriteOffsetY;

    private static byte state;
    /** Presses not yet consumed, and keys held down, by game key code 0-18. */
    private static boolean[] pressed = new boolean[19];
    private static boolean[] held = new boolean[19];
    private static boolean confirmPressed, pointerPressed;

    public GameCanvas(MIDlet owner) {
        setFullScreenMode(true);
        GameCanvas.instance = this;
        GameCanvas.midlet = owner;
    }

    public void start() {
        GameCanvas.loadAnimations();
        GameCanvas.loadImages();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void run() {
        while (this.gameThread == Thread.currentThread()) {
            final long start = System.currentTimeMillis();
            GameCanvas.frameCounter++;
            this.repaint();
            this.serviceRepaints();
            final long wait = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch (InterruptedException ex) {
            }
        }
    }

    public void exitGame() {
        this.gameThread = null;
        MusicPlayer.stopAll();
        GameCanvas.midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        // MusicPlayer plays only while this is set: the sound choice of the splash.
        this.soundOn = SplashScreen.soundOn;
        switch (GameCanvas.state) {
            case 0:
                SplashScreen.getInstance().paintSplash(g);
                break;
            case 15:
                SplashScreen.getInstance().paintMainMenu(g);
                break;
            case 50:
                if (this.introFrame(g)) {
                    this.newGame();
                }
                break;
            case 7:
                if (GameCanvas.paused) {
                    this.drawFrozen(g);
                }
                else if (this.inBattle) {
                    this.battleFrame(g);
                }
                else if (GameCanvas.consumeKey(17)) {
                    // The left soft key opens the pause menu on the map, as in battle.
                    this.pause();
                    this.drawFrozen(g);
                }
                else {
                    this.mapFrame(g);
                }
                break;
            case GameCanvas.EXIT_CONFIRM:
                SplashScreen.getInstance().paintExitConfirm(g);
                break;
            case 6:
                // "否" in the exit confirmation: back to the frozen game with the pause menu open.
                GameCanvas.setState((byte) 7);
                this.drawFrozen(g);
                break;
            case 53:
                SplashScreen.getInstance().paintExitDialog(g);
                break;
            default:
                g.setClip(0, 0, 360, 640);
                g.setColor(0);
                g.fillRect(0, 0, 360, 640);
                break;
        }
    }

    /** Loads the shared images and the bitmap font once at start-up. */
    static void loadImages() {
        GameCanvas.backgroundImage = ImageLoader.loadImage("/hud/backgroundImage.png");
        GameCanvas.imgNight = ImageLoader.loadImage("/hud/imgNight.png");
        GameCanvas.pressKeyImage = ImageLoader.loadImage("/hud/pressKeyImage.png");
        try {
            TileLoader.load("/hud/font.bin");
        }
        catch (java.io.IOException ex) {
            ex.printStackTrace();
        }
        GameCanvas.font = new TextLayout();
    }

    /** Loads the character animations, the cast effects and the intro skill panels once at start-up. */
    static void loadAnimations() {
        GameCanvas.fighterAnim = Animation.load("/ani/fighter.ani");
        GameCanvas.shipotianAnim = Animation.load("/ani/shipotian.ani");
        GameCanvas.dingdangAnim = Animation.load("/ani/dingdang.ani");
        GameCanvas.dingbusiAnim = Animation.load("/ani/dingbusi.ani");
        GameCanvas.baiziZaiAnim = Animation.load("/ani/baizizai.ani");
        GameCanvas.zhangsanAnim = Animation.load("/ani/zhangsan.ani");
        GameCanvas.lisiAnim = Animation.load("/ani/lisi.ani");
        GameCanvas.shizhongyuAnim = Animation.load("/ani/shizhongyu.ani");
        GameCanvas.beihaishiAnim = Animation.load("/ani/beihaishi.ani");
        GameCanvas.npcAnim = Animation.load("/ani/npc.ani");
        GameCanvas.longmudaozhuAnim = Animation.load("/ani/longmudaozhu.ani");
        GameCanvas.baiwanjianAnim = Animation.load("/ani/baiwanjian.ani");
        GameCanvas.xueshandiziAnim = Animation.load("/ani/xueshandizi.ani");
        GameCanvas.mushouxiaAnim = Animation.load("/ani/mushouxia.ani");
        GameCanvas.longShouxiaAnim = Animation.load("/ani/longshouxia.ani");
        Actor.castAura.setAnimation(5);
        Actor.castSpark.setAnimation(6);
        // The three panels of the intro share one animation, a row each.
        final Animation panels = Animation.load("/ani/skillpanel.ani");
        GameCanvas.firstSkillPanel = new Attribute();
        GameCanvas.firstSkillPanel.animation = panels;
        GameCanvas.firstSkillPanel.setAction((short) 0);
        GameCanvas.secondSkillPanel = new Attribute();
        GameCanvas.secondSkillPanel.animation = panels;
        GameCanvas.secondSkillPanel.setAction((short) 1);
        GameCanvas.thirdSkillPanel = new Attribute();
        GameCanvas.thirdSkillPanel.animation = panels;
        GameCanvas.thirdSkillPanel.setAction((short) 2);
    }

    // ---- intro (state 50, before the new game) ----

    /** Row each intro part plays on from, by type: type 0 plays on to row 39, type 3 to row 16. */
    private static final int[] INTRO_ROWS = { 34, 29, 29, 11 };
    /** The intro part playing, look and type 0-3, and its Monster. */
    private int introType;
    private Monster introLook;

    /**
     * One frame of the intro on the black screen, centred in the 360x400 view; true once its last
     * part has handed over. Type 0 ends on gameState 1 and type 3 on gameState 2; types 1 and 2
     * signal nothing, so their frames are counted in stateTimer.
     */
    private boolean introFrame(Graphics g) {
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        if (this.introLook == null) {
            if (this.introType == 0) {
                this.gameState = 0;
            }
            this.introLook = new Monster();
            this.introLook.setAppearance(this.introType);
            this.stateTimer = 0;
        }
        this.introLook.drawIntro(g, this.introType, 180, 200, GameCanvas.INTRO_ROWS[this.introType], false);
        this.stateTimer++;
        if (this.introType == 0 ? this.gameState == 1 : this.introType == 3 ? this.gameState == 2
                : this.stateTimer >= this.introFrames()) {
            this.introLook = null;
            if (++this.introType > 3) {
                // Keys pressed while the intro played do not reach the map.
                GameCanvas.clearKeys();
                this.introType = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Frames of an intro part of type 1 or 2: 4 of phase 0; 6 of phase 1 before the shadow effect
     * and then one pass of it; one pass of the row it plays on from, on whose last frame the panel
     * starts; then the rest of the panel's 31 (type 1) or 34 (type 2) ticks.
     */
    private int introFrames() {
        return 4 + 6 + GameCanvas.rowDraws(Actor.castSpark.animation, 0)
                + GameCanvas.rowDraws(this.introLook.animation, GameCanvas.INTRO_ROWS[this.introType])
                + (this.introType == 1 ? 30 : 33);
    }

    /** Draws of one pass of a row: a step lasts its duration + 1 draws. */
    private static int rowDraws(final Animation anim, final int row) {
        int draws = 0;
        for (int i = 0; i < anim.durations[row].length; i++) {
            draws += anim.durations[row][i] + 1;
        }
        return draws;
    }

    // ---- field map (state 7 outside battle) ----

    /** Stage where a new game starts, and the hero's tile and facing there (up). */
    private static final short FIRST_STAGE = 2;
    private static final int FIRST_ROW = 13, FIRST_COL = 4;
    /** Hero types of the party: the hero, then the companions of keys 2 and 3 in battle. */
    private static final short[] PARTY_TYPES = { 0, 6, 2 };
    /** getThingBits kind of the map fighters (after the Mechanism kinds 0-9): 1 = beaten. */
    static final int FIGHTER_KIND = 10;
    /** Map pixels a map fighter walks per frame on its patrol. */
    private static final int PATROL_STEP = 2;
    /** Minimap pixels scrolled per frame while a direction is held. */
    private static final int MINIMAP_STEP = 6;

    /** Lasting state of the mechanisms and map fighters: one long per kind, thing id at bit id * bits. */
    private long[] thingBits;
    /** The stage's mechanisms and map fighters; the NPCs are things, all of them are in actors. */
    private Mechanism[] mechanisms;
    private Fighter[] fighters;
    /** Anchor (1 or 2 of Fighter.anchorPoints) each map fighter walks to. */
    private byte[] patrolTargets;
    /** Fighter of the last battle: no new battle with it until the hero has stepped off it. */
    private Fighter lastFoe;
    /** True while the minimap is shown instead of the map. */
    boolean minimapOpen;

    /** Starts a new game: tables, music, the party, the first stage; then state 7. */
    private void newGame() {
        GameData.init();
        BattleScreen.initSkillTable();
        BattleScreen.enableTutorials();
        MusicPlayer.getInstance().loadTracks();
        this.flags = new short[10];
        this.thingBits = new long[GameCanvas.FIGHTER_KIND + 1];
        this.pathFinder = new PathFinder();
        this.minimapOpen = false;
        this.lastFoe = null;
        GameCanvas.heroes = new Monster[GameCanvas.PARTY_TYPES.length];
        for (int i = 0; i < GameCanvas.heroes.length; i++) {
            GameCanvas.heroes[i] = new Monster();
            GameCanvas.heroes[i].spawn(GameCanvas.PARTY_TYPES[i], 0, 0, 1, 0, false);
            GameCanvas.heroes[i].equipDefaultWeapon();
        }
        GameCanvas.player = GameCanvas.heroes[0];
        this.loadStage(GameCanvas.FIRST_STAGE, GameCanvas.FIRST_ROW, GameCanvas.FIRST_COL, (byte) 0);
        GameCanvas.setState((byte) 7);
    }

    /**
     * Enters a stage: its map, trigger table and records; the hero stands on tile (row, col)
     * facing dir. The mechanisms read their state from the thing bits as they are set up.
     */
    private void loadStage(final short id, final int row, final int col, final byte dir) {
        final String[] info = MapTable.getMapInfo(id);
        GameCanvas.stageId = id;
        TileMap.getInstance().loadMap(id);
        TileMap.loadAttributes(info[3]);
        TileMap.getInstance().effectA = GameCanvas.weather(info, 5);
        TileMap.getInstance().effectB = GameCanvas.weather(info, 7);
        // The battle background is picked by stage, so the old one is dropped.
        ScrollMap.getInstance().releaseImage();
        final Monster p = GameCanvas.player;
        p.setPosition(col * TileMap.tileWidth + (TileMap.tileWidth >> 1), row * TileMap.tileHeight + (TileMap.tileHeight >> 1));
        p.moving = false;
        p.setActionMode((byte) 0);
        p.setDirection(dir);
        p.refreshAnimation();
        this.loadRecords(info[4]);
        this.focusX = p.posX;
        this.focusY = p.posY;
        this.centerCamera();
    }

    /** The weather layer whose mode and count stand at index i and i + 1 of a stage entry, or null. */
    private static EffectLayer weather(final String[] info, final int i) {
        return info.length > i ? new EffectLayer(Integer.parseInt(info[i]), Integer.parseInt(info[i + 1])) : null;
    }

    /**
     * Reads a stage's records: a short count, then per record a byte category (0 NPC for
     * Sprite.init, 1 mechanism for Mechanism.configure, 2 map fighter for Fighter.init), a short
     * length and that many shorts. A beaten fighter is left out.
     */
    private void loadRecords(final String path) {
        final Vector npcs = new Vector();
        final Vector mechs = new Vector();
        final Vector foes = new Vector();
        try {
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
            final int count = in.readShort();
            for (int i = 0; i < count; i++) {
                final byte category = in.readByte();
                final short[] rec = new short[in.readShort()];
                for (int j = 0; j < rec.length; j++) {
                    rec[j] = in.readShort();
                }
                if (category == 0) {
                    final Sprite npc = new Sprite();
                    npc.init(rec);
                    npcs.addElement(npc);
                }
                else if (category == 1) {
                    final Mechanism m = new Mechanism();
                    m.configure(rec);
                    mechs.addElement(m);
                }
                else if (this.getThingBits(GameCanvas.FIGHTER_KIND, rec[0], 1) == 0L) {
                    final Fighter f = new Fighter();
                    f.init(rec);
                    foes.addElement(f);
                }
            }
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.things = new Actor[npcs.size()];
        npcs.copyInto(this.things);
        this.thingCount = this.things.length;
        this.mechanisms = new Mechanism[mechs.size()];
        mechs.copyInto(this.mechanisms);
        this.fighters = new Fighter[foes.size()];
        foes.copyInto(this.fighters);
        this.patrolTargets = new byte[this.fighters.length];
        for (int i = 0; i < this.patrolTargets.length; i++) {
            this.patrolTargets[i] = 1;
        }
        this.actors = new Actor[1 + this.things.length + this.mechanisms.length + this.fighters.length];
        this.actors[0] = GameCanvas.player;
        System.arraycopy(this.things, 0, this.actors, 1, this.things.length);
        System.arraycopy(this.mechanisms, 0, this.actors, 1 + this.things.length, this.mechanisms.length);
        System.arraycopy(this.fighters, 0, this.actors, 1 + this.things.length + this.mechanisms.length, this.fighters.length);
    }

    /** One frame of the field map: input, updates, exits, camera, drawing. */
    private void mapFrame(Graphics g) {
        final TileMap map = TileMap.getInstance();
        final Monster p = GameCanvas.player;
        if (GameCanvas.consumeKey(16)) {
            this.minimapOpen = !this.minimapOpen;
            if (this.minimapOpen) {
                // The minimap opens centred on the hero; it has 12 px per 24 px tile.
                map.targetX = p.posX >> 1;
                map.targetY = p.posY >> 1;
                map.clampMiniMap();
            }
        }
        if (this.minimapOpen) {
            final byte d = this.heldDirection();
            if (d >= 0) {
                final int step = d == 1 || d == 2 ? GameCanvas.MINIMAP_STEP : -GameCanvas.MINIMAP_STEP;
                map.scrollMiniMap(d == 1 || d == 3 ? step : 0, d == 0 || d == 2 ? step : 0);
            }
            this.drawMap(g);
            return;
        }

        final byte dir = this.heldDirection();
        if (p.moving) {
            p.followPath();
        }
        else if (dir >= 0) {
            if (p.getDirection() != dir || p.getActionMode() != 1) {
                p.setDirection(dir);
                p.setActionMode((byte) 1);
                p.refreshAnimation();
            }
            p.moveForward();
        }
        else if (p.getActionMode() != 0) {
            p.setActionMode((byte) 0);
            p.refreshAnimation();
        }

        if (GameCanvas.isConfirmPressed()) {
            final Mechanism m = this.facedMechanism();
            if (m != null) {
                m.handleEvent((short) 1, (short) 0);
            }
        }
        for (int i = 0; i < this.mechanisms.length; i++) {
            this.mechanisms[i].update();
        }
        this.patrol();
        if (this.touchFighter()) {
            return;
        }
        this.takeExit();

        MusicPlayer.playAreaMusic(GameCanvas.stageId);
        this.focusX = p.posX;
        this.focusY = p.posY;
        this.centerCamera();
        this.sortActors();
        this.drawMap(g);
    }

    /** The held direction, 0 up, 1 right, 2 down, 3 left (d-pad or 2/6/8/4), or -1. */
    private byte heldDirection() {
        if (GameCanvas.isKeyDown(11) || GameCanvas.isKeyDown(2)) {
            return 0;
        }
        if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(6)) {
            return 1;
        }
        if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(8)) {
            return 2;
        }
        if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(4)) {
            return 3;
        }
        return -1;
    }

    /**
     * The mechanism on the tile in front of the hero. A shelf takes its tile and the one to the
     * right, a moving block its tile and the two below.
     */
    private Mechanism facedMechanism() {
        final Monster p = GameCanvas.player;
        final byte d = p.getDirection();
        final int row = TileMap.pixelToRow(p.posY) + (d == 0 ? -1 : d == 2 ? 1 : 0);
        final int col = TileMap.pixelToCol(p.posX) + (d == 3 ? -1 : d == 1 ? 1 : 0);
        for (int i = 0; i < this.mechanisms.length; i++) {
            final Mechanism m = this.mechanisms[i];
            final int right = m.kind == 3 ? m.tileX + 1 : m.tileX;
            final int bottom = m.kind == 4 ? m.tileY + 2 : m.tileY;
            if (row >= m.tileY && row <= bottom && col >= m.tileX && col <= right) {
                return m;
            }
        }
        return null;
    }

    /** Walks each map fighter between its anchors 1 and 2 (Fighter.init). */
    private void patrol() {
        for (int i = 0; i < this.fighters.length; i++) {
            final Fighter f = this.fighters[i];
            if (!f.visible) {
                continue;
            }
            final int[] target = f.anchorPoints[this.patrolTargets[i]];
            final int dx = Math.max(-GameCanvas.PATROL_STEP, Math.min(GameCanvas.PATROL_STEP, target[0] - f.posX));
            final int dy = Math.max(-GameCanvas.PATROL_STEP, Math.min(GameCanvas.PATROL_STEP, target[1] - f.posY));
            if (dx == 0 && dy == 0) {
                this.patrolTargets[i] = (byte) (3 - this.patrolTargets[i]);
                continue;
            }
            final byte d = dx > 0 ? (byte) 1 : dx < 0 ? (byte) 3 : dy > 0 ? (byte) 2 : (byte) 0;
            if (f.getDirection() != d) {
                f.setDirection(d);
                f.refreshAnimation();
            }
            f.moveBy((short) dx, (short) dy);
            f.updateBounds();
        }
    }

    /**
     * Starts a battle when the hero touches a map fighter that is still there; a beaten one
     * (visible cleared by the battle) is marked in the thing bits so that it stays gone.
     */
    private boolean touchFighter() {
        final Monster p = GameCanvas.player;
        boolean onLastFoe = false;
        for (int i = 0; i < this.fighters.length; i++) {
            final Fighter f = this.fighters[i];
            if (!f.visible) {
                this.setThingBits(GameCanvas.FIGHTER_KIND, f.actorId, 1, 1);
                continue;
            }
            if (TileMap.rectsOverlap(p.posX - p.halfW, p.posY - p.halfH, p.halfW << 1, p.halfH << 1,
                    f.posX - f.halfW, f.posY - f.halfH, f.halfW << 1, f.halfH << 1)) {
                if (f == this.lastFoe) {
                    onLastFoe = true;
                }
                else {
                    this.lastFoe = f;
                    this.startBattle(f);
                    return true;
                }
            }
        }
        if (!onLastFoe) {
            this.lastFoe = null;
        }
        return false;
    }

    /**
     * Enters the destination stage when the hero stands on an exit tile, facing its way. Trigger
     * table columns: 0 row and 1 column of the exit tile, 5 facing to leave (-1 any), 6 destination
     * stage, 7 row, 8 column and 9 facing there; TileMap draws the arrow and the minimap marker
     * from 2 row, 3 column, 4 row and 11 direction.
     */
    private void takeExit() {
        final Monster p = GameCanvas.player;
        final int row = TileMap.pixelToRow(p.posY);
        final int col = TileMap.pixelToCol(p.posX);
        for (int i = 0; i < this.triggerTable.length; i++) {
            final short[] exit = this.triggerTable[i];
            if (exit[0] == row && exit[1] == col && (exit[5] < 0 || exit[5] == p.getDirection())) {
                this.loadStage(exit[6], exit[7], exit[8], (byte) exit[9]);
                return;
            }
        }
    }

    /** Orders actors by falling y, as TileMap.drawMap merges them from the last one up. */
    private void sortActors() {
        final Actor[] list = this.actors;
        for (int i = 1; i < list.length; i++) {
            final Actor actor = list[i];
            int j = i - 1;
            while (j >= 0 && list[j].posY < actor.posY) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = actor;
        }
    }

    /** The map in the 360x400 view over a black screen, or the minimap while it is open. */
    private void drawMap(Graphics g) {
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        final TileMap map = TileMap.getInstance();
        if (this.minimapOpen) {
            map.drawMinimap(g, map.getLayer(2));
            return;
        }
        g.setClip(0, 0, 360, 400);
        map.drawMap(g);
        if (map.effectA != null) {
            map.effectA.renderEffect(g);
        }
        if (map.effectB != null) {
            map.effectB.renderEffect(g);
        }
        g.setClip(0, 0, 360, 640);
    }

    // ---- battle (state 7 while inBattle) ----

    /** True while a battle runs. */
    boolean inBattle;
    /** The ground line of the battle view (Fighter.setState(0) keeps enemies on it). */
    private static final int BATTLE_GROUND = 300;
    /** Battle x of the hero and the two companions; they fall back to it (Monster.baseX). */
    private static final int[] HERO_X = { 110, 70, 35 };
    /** Battle x of the first enemy, and the gap to the next; each returns to its own x (maxX). */
    private static final int ENEMY_X = 250, ENEMY_GAP = 45;
    /** Map fighter of the running battle. */
    private Fighter foe;
    /** The hero's facing on the map before the battle. */
    private byte mapFacing;

    /**
     * Starts the battle that the map fighter f stands for: its record entries from index 7
     * (Fighter.skillList) are the enemy types, at the hero's level. The heroes and the enemies take
     * their places, the stage picks the backdrop, and the first battle opens with the tips.
     */
    void startBattle(Fighter f) {
        this.foe = f;
        this.mapFacing = GameCanvas.player.getDirection();
        final Fighter[] enemies = new Fighter[f.skillList.length];
        for (int i = 0; i < enemies.length; i++) {
            final Fighter e = new Fighter();
            e.typeId = f.skillList[i];
            e.level = GameCanvas.player.level;
            e.hp = e.getMaxHp();
            e.slot = (short) i;
            e.sprite = GameCanvas.enemyAnimation(e.typeId);
            e.worldX = GameCanvas.ENEMY_X + i * GameCanvas.ENEMY_GAP;
            e.worldY = GameCanvas.BATTLE_GROUND;
            e.maxX = (short) e.worldX;
            // the battle idle row, for the enemy-status tab
            e.poseId = 24;
            for (int k = 0; k < e.projectiles.length; k++) {
                e.projectiles[k] = new Attribute();
            }
            e.resetProjectiles();
            e.resetAnimation();
            e.setState((byte) 0);
            enemies[i] = e;
        }
        BattleScreen.enemies = enemies;
        for (int i = 0; i < GameCanvas.heroes.length; i++) {
            final Monster h = GameCanvas.heroes[i];
            h.heroIndex = (short) i;
            h.worldX = GameCanvas.HERO_X[i];
            h.worldY = GameCanvas.BATTLE_GROUND;
            h.baseX = (short) h.worldX;
            h.maxEnergy = 100;
            h.alive = true;
            h.active = true;
            h.visible = true;
            h.holdLastFrame = false;
            // dispose clears the effect pieces at the end of each battle
            for (int k = 0; k < h.attrs.length; k++) {
                h.attrs[k] = new Attribute();
            }
            for (int k = 0; k < h.shots.length; k++) {
                h.shots[k] = new Attribute();
            }
            for (int k = 0; k < h.effects.length; k++) {
                h.effects[k] = new Attribute();
            }
            h.skills = new Attribute[BattleScreen.skillSlots.length];
            for (int k = 0; k < h.skills.length; k++) {
                h.skills[k] = new Attribute();
            }
            h.resetShots();
            h.resetEffects();
            h.resetAnimation();
            h.setActionMode((byte) 4);
            h.setDirection((byte) 1);
            h.refreshAnimation();
        }
        ScrollMap.getInstance().releaseImage();
        ScrollMap.getInstance().loadImage();
        BattleScreen.autoBattle = true;
        BattleScreen.enemyAi = true;
        final BattleScreen bs = BattleScreen.getInstance();
        bs.resetBattle();
        bs.initBattle();
        BattleScreen.setState(BattleScreen.introShown ? (byte) 21 : (byte) 0);
        GameCanvas.battleState = 5;
        MusicPlayer.playAreaMusic((short) 100);
        this.inBattle = true;
        GameCanvas.clearKeys();
    }

    /** The battle animation of an enemy type; types without their own use the map fighters' one. */
    private static Animation enemyAnimation(final short type) {
        switch (type) {
            case 59:
                return GameCanvas.xueshandiziAnim;
            case 62:
                return GameCanvas.baiwanjianAnim;
            case 69:
            case 70:
            case 76:
            case 77:
                return GameCanvas.longmudaozhuAnim;
            case 78:
                return GameCanvas.longShouxiaAnim;
            case 79:
                return GameCanvas.mushouxiaAnim;
            default:
                return GameCanvas.fighterAnim;
        }
    }

    /** One frame of a battle: tick, draw, combo, and its end on battleState 6 or 7. */
    private void battleFrame(Graphics g) {
        final BattleScreen bs = BattleScreen.getInstance();
        bs.tick();
        if (GameCanvas.battleState == 6 || GameCanvas.battleState == 7) {
            this.endBattle();
            this.drawMap(g);
            return;
        }
        this.drawBattle(g);
        bs.updateCombo();
    }

    /**
     * Back to the map: 6 is a victory (the result screen has paid gold and items; the map fighter
     * is gone for good), 7 a defeat (BattleScreen state 2) or a flight. After a defeat the heroes
     * get their HP back, so the player can try again.
     */
    private void endBattle() {
        final boolean won = GameCanvas.battleState == 6;
        final boolean lost = !won && BattleScreen.getState() == 2;
        BattleScreen.getInstance().dispose();
        ScrollMap.getInstance().releaseImage();
        if (won) {
            this.foe.visible = false;
        }
        for (int i = 0; i < GameCanvas.heroes.length; i++) {
            final Monster h = GameCanvas.heroes[i];
            if (lost) {
                h.hp = h.getMaxHp();
            }
            h.holdLastFrame = false;
            h.setActionMode((byte) 0);
            h.setDirection(this.mapFacing);
            h.refreshAnimation();
        }
        this.foe = null;
        this.inBattle = false;
        GameCanvas.battleState = 0;
        MusicPlayer.playAreaMusic(GameCanvas.stageId);
        GameCanvas.clearKeys();
    }

    /** The battle over a black screen; only draws, so the pause menu can show it frozen. */
    private void drawBattle(Graphics g) {
        g.setClip(0, 0, 360, 640);
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        BattleScreen.getInstance().draw(g);
    }

    // ---- pause ----

    /** Top-level state of the exit confirmation, reached from the pause menu. */
    static final byte EXIT_CONFIRM = 52;

    /** The frozen map or battle, with the pause menu over it; the menu takes the keys. */
    private void drawFrozen(Graphics g) {
        if (this.inBattle) {
            this.drawBattle(g);
        }
        else {
            this.drawMap(g);
        }
        PauseMenu.paint(g);
    }

    /** Opens the pause menu and freezes the game, as the left soft key does in battle. */
    void pause() {
        PauseMenu.open();
        GameCanvas.paused = true;
        GameCanvas.clearKeys();
    }

    public static void setState(byte newState) {
        GameCanvas.state = newState;
    }

    public static byte getState() {
        return GameCanvas.state;
    }

    public static String stageName(int stageId) {
        return MapTable.getMapInfo(stageId)[0];
    }

    /** Centres the map camera on focusX, focusY. */
    public void centerCamera() {
        TileMap.centerCamera(this.focusX, this.focusY);
    }

    /** The bits-wide state of thing id of the kind (Mechanism kinds 0-9, FIGHTER_KIND). */
    public long getThingBits(int kind, int id, int bits) {
        return (this.thingBits[kind] >>> (id * bits)) & ((1L << bits) - 1L);
    }

    public void setThingBits(int kind, int id, int value, int bits) {
        final long mask = ((1L << bits) - 1L) << (id * bits);
        this.thingBits[kind] = (this.thingBits[kind] & ~mask) | (((long) value << (id * bits)) & mask);
    }

    protected void showNotify() {
        this.visible = true;
    }

    protected void hideNotify() {
        this.visible = false;
    }

    /** Maps a device key to the game's code: digits 0-9, d-pad 10-13, fire 5, * 15, # 16, soft keys 17/18. */
    private int toGameKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 15;
            case Canvas.KEY_POUND:
                return 16;
            case -6:
                return 17;
            case -7:
                return 18;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                return 10;
            case Canvas.UP:
                return 11;
            case Canvas.RIGHT:
                return 12;
            case Canvas.DOWN:
                return 13;
            case Canvas.FIRE:
                return 5;
            default:
                return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        final int key = toGameKey(keyCode);
        if (key >= 0) {
            GameCanvas.pressed[key] = true;
            GameCanvas.held[key] = true;
            if (key == 5) {
                GameCanvas.confirmPressed = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        final int key = toGameKey(keyCode);
        if (key >= 0) {
            GameCanvas.held[key] = false;
        }
    }

    protected void pointerPressed(int x, int y) {
        GameCanvas.pointerPressed = true;
    }

    protected void pointerReleased(int x, int y) {
        GameCanvas.pointerPressed = false;
    }

    /** True once for each press of the key; the press is used up. */
    public static boolean consumeKey(int key) {
        final boolean was = GameCanvas.pressed[key];
        GameCanvas.pressed[key] = false;
        return was;
    }

    /** True while the key is held down. */
    public static boolean isKeyDown(int key) {
        return GameCanvas.held[key];
    }

    /** True once for each press of the centre key (fire or 5). */
    public static boolean isConfirmPressed() {
        final boolean was = GameCanvas.confirmPressed;
        GameCanvas.confirmPressed = false;
        return was;
    }

    public static boolean isPointerPressed() {
        return GameCanvas.pointerPressed;
    }

    /** Drops every pending press, confirm included. */
    public static void clearKeys() {
        for (int i = 0; i < GameCanvas.pressed.length; i++) {
            GameCanvas.pressed[i] = false;
        }
        GameCanvas.confirmPressed = false;
        GameCanvas.pointerPressed = false;
    }
}

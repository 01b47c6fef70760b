/*
 * Runs the level's scripted map objects, each an instance whose behaviour is picked by the kind in
 * params[0]. configure copies the parameter array, restores the object's saved value through
 * queryState and places it on the tile grid, often writing TileMap walkable values. handleEvent
 * starts an interaction by changing phase, and update then advances that phase and saves results
 * through setState. render draws the object and, for animated kinds, steps frameIndex and raises
 * animDone, which update waits on. isFinished reports whether the object has settled, and the
 * static images and animations are shared by every instance of a kind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mechanism
extends Actor {
    /**
     * Upper bound, in pixels, on the straight-line step a kind 101 object takes in one update. The
     * distance to the waypoint is clamped to it, so a waypoint 10 px away takes at least three
     * updates.
     */
    private byte maxStep = 4;
    /**
     * Two pixel targets for kind 101, indexed [waypoint][0 for x, 1 for y]. Entry 0 is the spawn
     * position and entry 1 is computed from params[3] and params[4] in configure.
     */
    private int[][] waypoints = new int[2][2];
    /**
     * These images and animations are static and loaded by configure on first use, so every
     * instance of a kind draws from the same copy, and nothing in this class releases them.
     */
    private static Image boxImage;
    private static Image boxImageAlt;
    /**
     * Kind 6 images: A and B are picked by params[5] being 5000 or 5001 when params[4] is 0, and C
     * by any other params[4]. configure reloads the chosen one each time, with no null check.
     */
    private static Image weaponImageC;
    private static Image weaponImageA;
    private static Image weaponImageB;
    /**
     * Kind 0 images; render draws the top one drawOffsetY pixels above the bottom one.
     */
    private static Image futaiTopImage;
    private static Image futaiBottomImage;
    /**
     * Frame images for kind 8, loaded separately from lazhuAnim and passed to drawFrame in place
     * of an images array held by the animation.
     */
    private static Image[] lazhuFrames = null;
    private static Animation lazhuAnim = null;
    private static Animation doorAnim = null;
    private static Animation jiguanAnim = null;
    private static Animation cunpanAnim = null;
    private static Animation huanggouAnim = null;
    /**
     * Private copy of the array given to configure; update, render and isFinished keep reading it,
     * for example the kind 0 path pairs and the kind 6 image choice and display flag.
     */
    public short[] params;
    /**
     * Kind 4 move cycle indexed by pathIndex: 0 is the base row params[2], 1 is one row below and
     * 2 is one row above. The saved state is the entry reached last.
     */
    private byte[] pathDirs = null;
    /**
     * Index into waypoints that a kind 101 object is heading for. It starts at 0, the spawn point,
     * so the first update finds the object already arrived.
     */
    private byte waypointIndex = 0;

    /**
     * Copies values and reads params[0] as the kind. For most kinds params[1] is the subId passed to
     * queryState and setState, and params[2], params[3] are a tile row and column. visible is set
     * before the switch, so it stays true when loading throws; a kind not listed here is hidden. Any
     * exception, including an index past the end of a short params array, is swallowed and leaves
     * whatever fields were set before it.
     */
    public final void configure(short[] values) {
        try {
            this.params = new short[values.length];
            System.arraycopy(values, 0, this.params, 0, this.params.length);
            this.kind = this.params[0];
            this.visible = true;
            this.phase = 0;
            switch (this.kind) {
                case 0: {
                    // Both images are loaded whenever the top one is missing; the bottom one is
                    // never checked on its own.
                    if (futaiTopImage == null) {
                        futaiTopImage = Image.createImage("/futai1.png");
                        futaiBottomImage = Image.createImage("/futai2.png");
                    }
                    // Kind 0 params after index 1 are (row, col) pairs: params[2], params[3] is
                    // the start and each later pair is a path point, so there are (length - 2) / 2
                    // points. Saved state 0 means the platform rests on the first pair, any other
                    // value on the last.
                    this.subId = this.params[1];
                    this.phase = 0;
                    // With state 0, pathIndex 4 points at the second pair, the first target of a
                    // forward trip. Otherwise length - 4 points at the second-to-last pair, the
                    // first target of the return trip; for length 8 that is also 4.
                    if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                        this.snapToTile(this.params[2], this.params[3]);
                        this.pathIndex = 4;
                    } else {
                        this.snapToTile(this.params[this.params.length - 2], this.params[this.params.length - 1]);
                        this.pathIndex = (short)(this.params.length - 4);
                    }
                    // The platform's own tile gets value 0 wherever it was placed; update rewrites
                    // this as the platform moves.
                    TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                    break;
                }
                case 1: {
                    if (doorAnim == null) {
                        doorAnim = Animation.load("/ani/door.ani");
                    }
                    this.waitTimer = 0;
                    this.subId = this.params[1];
                    // The door's pixel position is the tile corner plus the offset in params[4],
                    // params[5], while tileX and tileY stay on the tile, so the tile writes ignore
                    // the offset.
                    this.snapToTile(this.params[2], this.params[3]);
                    this.posX += this.params[4];
                    this.posY += this.params[5];
                    // State 0 leaves the door on action 0 and writes 0 to its tile. Any other
                    // state puts it at phase 3 on action 3, the pair update sets after a phase 1
                    // run, and leaves the tile alone here.
                    if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                        this.setAction((short)0);
                        this.phase = 0;
                        TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                    } else {
                        this.phase = 3;
                        this.setAction((short)3);
                    }
                    break;
                }
                case 2: {
                    this.subId = this.params[1];
                    this.snapToTile(this.params[2], this.params[3]);
                    // Kind 2 takes its phase straight from the saved bit, so a saved 1 starts in
                    // phase 1 and render draws its cycling outline, while 0 draws nothing.
                    this.phase = (byte)Mechanism.queryState(this.kind, this.subId);
                    break;
                }
                case 3: {
                    // The kind 3 animation lives in a TileMap static field rather than in this
                    // class, and is loaded here only while that field is null.
                    if (TileMap.huojiaAnim == null) {
                        TileMap.huojiaAnim = Animation.load("/ani/huojia.ani");
                    }
                    this.subId = this.params[1];
                    this.snapToTile(this.params[2], this.params[3]);
                    this.posX += this.params[4];
                    this.posY += this.params[5];
                    // Unset state puts kind 3 on action 1 and writes 0 to two tiles side by side,
                    // tileX and tileX + 1. Set state uses action 0 with phase 1 and leaves those
                    // tiles alone.
                    if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                        this.setAction((short)1);
                        this.phase = 0;
                        TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                        TileMap.getInstance().setWalkableTile(this.tileY, this.tileX + 1, (short)0);
                    } else {
                        this.phase = 1;
                        this.setAction((short)0);
                    }
                    break;
                }
                case 4: {
                    this.pathDirs = new byte[]{0, 1, 0, 2};
                    this.subId = this.params[1];
                    // The saved value picks both the start row and that row's pathIndex in
                    // pathDirs: 0 is the base row at index 0, 1 the row below at index 1, any
                    // other value the row above at index 3. Index 2, also the base row, is never
                    // chosen here, so after a reload from state 0 the next move goes to the row
                    // below.
                    this.phase = (byte)Mechanism.queryState(this.kind, this.subId);
                    if (this.phase == 0) {
                        this.pathIndex = 0;
                        this.snapToTile(this.params[2], this.params[3]);
                    } else if (this.phase == 1) {
                        this.pathIndex = 1;
                        this.snapToTile(this.params[2] + 1, this.params[3]);
                    } else {
                        this.pathIndex = 3;
                        this.snapToTile(this.params[2] - 1, this.params[3]);
                    }
                    // phase was borrowed above to hold the saved value and is now reset to 0, so
                    // the object waits for handleEvent.
                    this.phase = 0;
                    this.stepCounter = 0;
                    // The object blocks a column of three tiles, tileY to tileY + 2, each given
                    // value 1; render fills a 24 by 72 pixel rectangle for it.
                    TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)1);
                    TileMap.getInstance().setWalkableTile(this.tileY + 1, this.tileX, (short)1);
                    TileMap.getInstance().setWalkableTile(this.tileY + 2, this.tileX, (short)1);
                    break;
                }
                case 5: {
                    if (boxImage == null) {
                        boxImage = ImageLoader.loadImage("/box_1.mpng");
                        boxImageAlt = ImageLoader.loadImage("/box1_1.mpng");
                    }
                    this.subId = this.params[1];
                    this.snapToTile(this.params[2], this.params[3]);
                    // A box's phase is its saved bit: render draws boxImage for 0 and boxImageAlt
                    // for 1.
                    this.phase = (byte)Mechanism.queryState(this.kind, this.subId);
                    TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                    break;
                }
                case 6: {
                    // Only the image the params select is loaded. If params[4] is 0 and params[5]
                    // is neither 5000 nor 5001, nothing is loaded and render draws nothing in any
                    // phase.
                    if (this.params[4] == 0) {
                        switch (this.params[5]) {
                            case 5000: {
                                weaponImageA = ImageLoader.loadImage("/w_2_1.mpng");
                                break;
                            }
                            case 5001: {
                                weaponImageB = ImageLoader.loadImage("/w_3_1.mpng");
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        weaponImageC = ImageLoader.loadImage("/w_1_1.mpng");
                    }
                    this.subId = this.params[1];
                    this.snapToTile(this.params[2], this.params[3]);
                    // queryState reads kind 6 with 2 as its last argument, and handleEvent saves
                    // values up to 3 for this kind.
                    this.phase = (byte)Mechanism.queryState(this.kind, this.subId);
                    break;
                }
                case 7: {
                    if (jiguanAnim == null) {
                        jiguanAnim = Animation.load("/ani/jiguanbashou.ani");
                    }
                    this.subId = this.params[1];
                    // Kind 7 is placed at the tile centre on both axes, unlike placeAtTile, which
                    // uses the bottom edge; with 24 px tiles, row 2, col 3 gives (84, 60).
                    short row = this.params[2];
                    short col = this.params[3];
                    this.tileX = col;
                    this.tileY = row;
                    this.posX = TileMap.tileWidth * this.tileX + (TileMap.tileWidth >> 1);
                    this.posY = TileMap.tileHeight * this.tileY + (TileMap.tileHeight >> 1);
                    TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                    if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                        this.setAction((short)0);
                        this.phase = 0;
                    } else {
                        this.setAction((short)3);
                        this.phase = 3;
                    }
                    break;
                }
                case 8: {
                    if (lazhuAnim == null) {
                        // Kind 8 loads its sequences and its frame images from separate resources.
                        // phase stays at the 0 set before the switch, and the saved state is not
                        // read here.
                        lazhuAnim = Animation.loadAnimation("/lazhu.ct");
                        lazhuFrames = Animation.loadFrames(lazhuAnim, "/lazhu.pkg", "lazhu");
                    }
                    this.subId = this.params[1];
                    this.placeAtTile(this.params[2], this.params[3]);
                    break;
                }
                case 101: {
                    if (huanggouAnim == null) {
                        huanggouAnim = Animation.load("/ani/huanggou.ani");
                    }
                    // Kind 101 has no subId or saved state: params[1], params[2] are its row and
                    // column, params[3], params[4] the row and column of the second waypoint, and
                    // params[5] its starting direction.
                    this.resetAnimation();
                    this.placeAtTile(this.params[1], this.params[2]);
                    this.waypoints[0][0] = this.posX;
                    this.waypoints[0][1] = this.posY;
                    // Waypoint 1 uses the same anchor as placeAtTile, the tile's horizontal centre
                    // and bottom edge, so it compares directly with posX, posY. With 24 px tiles,
                    // params[4] = 5 and params[3] = 2 give (132, 72).
                    this.waypoints[1][0] = TileMap.tileWidth * this.params[4] + (TileMap.tileWidth >> 1);
                    this.waypoints[1][1] = TileMap.tileHeight * this.params[3] + TileMap.tileHeight;
                    // subState 2 means walking. With waypointIndex 0 the target is the spawn
                    // point, so the first update switches straight to waiting.
                    this.subState = 2;
                    this.setActionMode((byte)1);
                    this.setDirection((byte)this.params[5]);
                    break;
                }
                case 218: {
                    if (cunpanAnim == null) {
                        cunpanAnim = Animation.load("/ani/cunpan.ani");
                    }
                    // Kind 218 anchors at the right edge of its tile and one tile above the tile's
                    // top. render adds two tile heights, so it draws at the tile's bottom edge:
                    // with 24 px tiles, row 4, col 3 gives posX 96, posY 72 and a drawn y of 120.
                    short row = this.params[1];
                    short col = this.params[2];
                    this.tileX = col;
                    this.tileY = row;
                    this.posX = TileMap.tileWidth * this.tileX + TileMap.tileWidth;
                    this.posY = TileMap.tileHeight * this.tileY - TileMap.tileHeight;
                    // Action 1 is chosen when the player stands on the same row in column
                    // params[2] or params[2] + 1; update repeats this test on every call.
                    if (this.params[1] == GameCanvas.player.tileY && this.params[2] <= GameCanvas.player.tileX && GameCanvas.player.tileX <= this.params[2] + 1) {
                        this.setAction((short)1);
                    } else {
                        this.setAction((short)0);
                    }
                    break;
                }
                default:
                    this.visible = false;
                    return;
            }
        } catch (Exception exception) {
        }
    }

    public final void render(Graphics graphics) {
        // Hidden objects neither draw nor advance their animation, since frame stepping lives in
        // render, and their animDone keeps its last value.
        if (!this.visible) {
            return;
        }
        switch (this.kind) {
            case 0: {
                // The clip is widened to the full layout first, undoing the narrower clip that
                // kinds 5 and 6 set while drawing.
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                // Being stood on lowers the top image, as drawOffsetY drops from 34 to 27. On the
                // first frame of contact the player is moved to posX + 12, posY + 17; later frames
                // skip that because drawOffsetY is already 27. render therefore changes the
                // player's position as a side effect.
                if (ImageLoader.containsPoint(GameCanvas.player.posX, GameCanvas.player.posY, this.posX, this.posY, 24, 24)) {
                    if (this.drawOffsetY != 27) {
                        this.drawOffsetY = 27;
                        GameCanvas.player.posY = this.posY + 17;
                        GameCanvas.player.posX = this.posX + 12;
                    }
                } else {
                    this.drawOffsetY = 34;
                }
                // Both images share the offsets of -2, +34 and -2. For example, posX - cameraX =
                // 50 and posY - cameraY = 100 put the bottom at (50, 132) and the top at (48, 105)
                // when stood on, or at (48, 98) otherwise.
                int x = this.posX - TileMap.cameraX - 2;
                int y = this.posY - TileMap.cameraY + 34 - 2;
                graphics.drawImage(futaiBottomImage, x + 2, y, 0);
                graphics.drawImage(futaiTopImage, x, y - this.drawOffsetY, 0);
                return;
            }
            case 1: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + (TileMap.tileWidth >> 1);
                int y = this.posY - TileMap.cameraY + TileMap.tileHeight;
                this.flipX = false;
                this.flipY = false;
                // drawFrame gets flipX, which was just cleared, and a literal false. The sequences
                // table maps animRow and frameIndex to the frame to draw.
                Animation.drawFrame(graphics, doorAnim.images, doorAnim, doorAnim.sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                // Frame stepping, repeated for every animated kind: animDone is cleared on each
                // unpaused call and set only on the call that wraps frameIndex to 0. A frame lasts
                // its duration + 1 calls, since the timer must exceed it: with duration 2 the
                // timer reads 1, 2, 3 and the frame advances on the third call. While paused
                // nothing changes, so a true animDone is kept.
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > doorAnim.durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        // animDone is true only until the next unpaused render clears it, so
                        // update must run between the wrapping render and the next one to see this
                        // animation end.
                        if (this.frameIndex >= doorAnim.sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 2: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                // Phase 0 draws nothing. Phase 1 draws a square outline whose size and colour
                // follow stepCounter % 3: 24, 12 and 6 px, all from the same top-left corner.
                // Phases 2 and 3 fill a grey 24 px square on every even stepCounter, so it blinks
                // while update counts down.
                switch (this.phase) {
                    case 0:
                        return;
                    case 1: {
                        // update wraps stepCounter at 10, so one cycle draws sizes 24, 12, 6, 24,
                        // 12, 6, 24, 12, 6, 24 and then starts again at 24.
                        switch (this.stepCounter % 3) {
                            case 0: {
                                graphics.setColor(0xFFFF00);
                                graphics.drawRect(this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 24, 24);
                                return;
                            }
                            case 1: {
                                graphics.setColor(0xFF00FF);
                                graphics.drawRect(this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 12, 12);
                                return;
                            }
                            case 2: {
                                graphics.setColor(65535);
                                graphics.drawRect(this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 6, 6);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    case 2:
                    case 3: {
                        if (this.stepCounter % 2 != 1) {
                            graphics.setColor(128, 128, 128);
                            graphics.fillRect(this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 24, 24);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                // Kind 3 sets no clip, so it draws under whatever clip earlier drawing left. Only
                // phases 0 and 1 draw, both with the same frame stepping as the door.
                switch (this.phase) {
                    case 0:
                    case 1: {
                        int x = this.posX - TileMap.cameraX + (TileMap.tileWidth >> 1);
                        int y = this.posY - TileMap.cameraY + TileMap.tileHeight;
                        this.flipX = false;
                        this.flipY = false;
                        Animation.drawFrame(graphics, TileMap.huojiaAnim.images, TileMap.huojiaAnim, TileMap.huojiaAnim.sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                        if (!GameCanvas.paused) {
                            this.animDone = false;
                            this.frameTimer++;
                            if (this.frameTimer > TileMap.huojiaAnim.durations[this.animRow][this.frameIndex]) {
                                this.frameIndex++;
                                this.frameTimer = 0;
                                if (this.frameIndex >= TileMap.huojiaAnim.sequences[this.animRow].length) {
                                    this.frameIndex = 0;
                                    this.animDone = true;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 4: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                // Kind 4 is a plain filled 24 by 72 rectangle from posX, posY; 255 in the 0xRRGGBB
                // form that setColor takes is pure blue.
                graphics.setColor(255);
                graphics.fillRect(this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 24, 72);
                return;
            }
            case 5: {
                // Kinds 5 and 6 clip to a 22 by 24 box at the object's screen position, so only
                // that part of the image shows, then restore the full-layout clip before
                // returning.
                graphics.setClip(this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 22, 24);
                switch (this.phase) {
                    // Phases 0 and 1 follow the saved bit. Any other phase draws nothing, but the
                    // clip is still restored.
                    case 0: {
                        graphics.drawImage(boxImage, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                        break;
                    }
                    case 1: {
                        graphics.drawImage(boxImageAlt, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                        break;
                    }
                    default:
                        break;
                }
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                return;
            }
            case 6: {
                graphics.setClip(this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 22, 24);
                // Phase 1 always shows the chosen image, phase 3 only when params[6] is 1, and
                // phases 0 and 2 show nothing. isFinished tests exactly these conditions.
                switch (this.phase) {
                    case 1: {
                        // The image choice mirrors configure: params[4] of 0 selects A or B by
                        // params[5], and any other value selects C.
                        if (this.params[4] == 0) {
                            switch (this.params[5]) {
                                case 5000: {
                                    graphics.drawImage(weaponImageA, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                                    break;
                                }
                                case 5001: {
                                    graphics.drawImage(weaponImageB, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        graphics.drawImage(weaponImageC, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                        break;
                    }
                    case 3: {
                        if (this.params[6] == 1) {
                            if (this.params[4] == 0) {
                                switch (this.params[5]) {
                                    case 5000: {
                                        graphics.drawImage(weaponImageA, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                                        break;
                                    }
                                    case 5001: {
                                        graphics.drawImage(weaponImageB, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            graphics.drawImage(weaponImageC, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                return;
            }
            case 7: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                // Kind 7 draws from its tile-centre anchor with no extra offset.
                int x = this.posX - TileMap.cameraX;
                int y = this.posY - TileMap.cameraY;
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, jiguanAnim.images, jiguanAnim, jiguanAnim.sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > jiguanAnim.durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= jiguanAnim.sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 8: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                // Kind 8 adds params[4] and params[5] as pixel offsets only at draw time, leaving
                // posX, posY on the placeAtTile anchor. It draws in every phase.
                int x = this.posX - TileMap.cameraX + this.params[4];
                int y = this.posY - TileMap.cameraY + this.params[5];
                this.flipX = false;
                this.flipY = false;
                // lazhuFrames, rather than an images field of lazhuAnim, is passed as the image
                // list, because kind 8 loads its frames separately.
                Animation.drawFrame(graphics, lazhuFrames, lazhuAnim, lazhuAnim.sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > lazhuAnim.durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= lazhuAnim.sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 101: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX;
                int y = this.posY - TileMap.cameraY;
                this.flipX = false;
                // Direction 1 mirrors the sprite horizontally. The shadow is drawn centred on the
                // anchor before the body, so the body is drawn over it.
                if (this.direction == 1) {
                    this.flipX = true;
                }
                graphics.drawImage(CharacterPanel.shadow, x, y, Graphics.VCENTER | Graphics.HCENTER);
                Animation.drawFrame(graphics, huanggouAnim.images, huanggouAnim, huanggouAnim.sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > huanggouAnim.durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= huanggouAnim.sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 200: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                graphics.drawImage(null, this.posX - TileMap.cameraX, this.posY - TileMap.cameraY, 0);
                return;
            }
            case 201: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + this.params[3];
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                            this.stepCounter = 0;
                        }
                    }
                }
                return;
            }
            case 202:
            case 203: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + this.params[3];
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 204: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + this.params[3];
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 205:
            case 206: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + this.params[3];
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 207:
            case 208: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + this.params[3];
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 209:
            case 210:
            case 211:
            case 212: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + this.params[3];
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 213: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX + this.params[3];
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 214: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX;
                int y = this.posY - TileMap.cameraY;
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 215: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX - 12;
                int y = this.posY - TileMap.cameraY + this.params[4];
                this.flipX = false;
                this.flipY = false;
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 217: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX;
                int y = this.posY - TileMap.cameraY;
                this.flipX = false;
                if (this.direction == 1) {
                    this.flipX = true;
                }
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 218: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX;
                // The draw point is two tile heights below posY, which configure set one tile
                // above the tile's top, so the sprite sits on the tile's bottom edge. Direction 1
                // mirrors it.
                int y = this.posY - TileMap.cameraY + (TileMap.tileHeight << 1);
                this.flipX = false;
                if (this.direction == 1) {
                    this.flipX = true;
                }
                Animation.drawFrame(graphics, cunpanAnim.images, cunpanAnim, cunpanAnim.sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > cunpanAnim.durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= cunpanAnim.sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 219: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX;
                int y = this.posY - TileMap.cameraY;
                this.flipX = false;
                if (this.direction == 1) {
                    this.flipX = true;
                }
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            case 220: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX;
                int y = this.posY - TileMap.cameraY - TileMap.tileHeight * 3;
                this.flipX = false;
                if (this.direction == 1) {
                    this.flipX = true;
                }
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                break;
            }
            case 221: {
                graphics.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                int x = this.posX - TileMap.cameraX;
                int y = this.posY - TileMap.cameraY;
                this.flipX = false;
                if (this.direction == 1) {
                    this.flipX = true;
                }
                Animation.drawFrame(graphics, null, null, ((Animation) null).sequences[this.animRow][this.frameIndex], x, y, this.flipX, false);
                if (!GameCanvas.paused) {
                    this.animDone = false;
                    this.frameTimer++;
                    if (this.frameTimer > ((Animation) null).durations[this.animRow][this.frameIndex]) {
                        this.frameIndex++;
                        this.frameTimer = 0;
                        if (this.frameIndex >= ((Animation) null).sequences[this.animRow].length) {
                            this.frameIndex = 0;
                            this.animDone = true;
                        }
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Advances each kind's state machine by one step; render, not this method, steps the animation
     * frames. Kinds 3, 5, 6 and 9 do nothing here, and only kinds 0, 1, 2, 4, 7 and 8 save changes
     * through setState.
     */
    public final void update() {
        switch (this.kind) {
            case 0: {
                // Kind 0 phases: 0 is idle, 1 travelling and 2 arrived, waiting for the player to
                // step off. The saved state picks the direction: 0 walks the pairs forward, and
                // any other value walks them back.
                switch (this.phase) {
                    case 0:
                        break;
                    case 1: {
                        // The state is read on every update but written only when a trip ends, so
                        // the direction holds for the whole trip.
                        if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                            int oldX = this.posX;
                            int oldY = this.posY;
                            // The old tile gets value 1 before the move and the tile found after
                            // updateBounds gets 0, so the 0 follows the platform.
                            TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)1);
                            // Path pairs are (row, col), so the column at pathIndex + 1 sets
                            // targetX. Targets are tile corners, the same anchor snapToTile uses.
                            int targetX = this.params[this.pathIndex + 1] * TileMap.tileWidth;
                            int targetY = this.params[this.pathIndex] * TileMap.tileHeight;
                            // Only one axis moves per update, 8 px at a time, and X is finished
                            // before Y starts, so each leg is L-shaped.
                            if (this.posX < targetX) {
                                this.posX += 8;
                            } else if (this.posX > targetX) {
                                this.posX -= 8;
                            } else if (this.posY < targetY) {
                                this.posY += 8;
                            } else if (this.posY > targetY) {
                                this.posY -= 8;
                            }
                            this.updateBounds();
                            TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                            // The player is carried by the same delta the platform moved in this
                            // update, and the camera focus then follows the player.
                            GameCanvas.player.posX += this.posX - oldX;
                            GameCanvas.player.posY += this.posY - oldY;
                            GameCanvas.player.updateBounds();
                            // The player faces the target as seen from the pre-move position. When
                            // both axes differ, the Y tests run last and win, so the player faces
                            // up or down even while moving sideways.
                            if (oldX - targetX > 0) {
                                GameCanvas.player.setDirection((byte)3);
                                GameCanvas.player.refreshAnimation();
                            }
                            if (oldX - targetX < 0) {
                                GameCanvas.player.setDirection((byte)1);
                                GameCanvas.player.refreshAnimation();
                            }
                            if (oldY - targetY > 0) {
                                GameCanvas.player.setDirection((byte)0);
                                GameCanvas.player.refreshAnimation();
                            }
                            if (oldY - targetY < 0) {
                                GameCanvas.player.setDirection((byte)2);
                                GameCanvas.player.refreshAnimation();
                            }
                            GameCanvas.instance.focusX = GameCanvas.player.posX;
                            GameCanvas.instance.focusY = GameCanvas.player.posY;
                            GameCanvas.instance.centerCamera();
                            // Arrival needs exact equality, so each leg ends on the target pixel.
                            // Forward trace for length 8: start on pair 2 with pathIndex 4, then
                            // 6, then 8, which is past the end, so phase 2, state 1 and pathIndex
                            // 4, the pair the return trip heads for first.
                            if (this.posX == targetX && this.posY == targetY) {
                                this.pathIndex = (short)(this.pathIndex + 2);
                                if (this.pathIndex >= this.params.length) {
                                    this.phase = 2;
                                    Mechanism.setState(this.kind, this.subId, 1);
                                    this.pathIndex = (short)(this.params.length - 4);
                                }
                            }
                            break;
                        }
                        // The return trip mirrors the forward one, with pathIndex stepping down by
                        // 2. From pathIndex 4 it visits pair 4 and then pair 2, the start; the
                        // next step leaves 0, below 2, which sets phase 2, state 0 and pathIndex 4
                        // for the next forward trip.
                        int oldX = this.posX;
                        int oldY = this.posY;
                        TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)1);
                        int targetX = this.params[this.pathIndex + 1] * TileMap.tileWidth;
                        int targetY = this.params[this.pathIndex] * TileMap.tileHeight;
                        if (this.posX < targetX) {
                            this.posX += 8;
                        } else if (this.posX > targetX) {
                            this.posX -= 8;
                        } else if (this.posY < targetY) {
                            this.posY += 8;
                        } else if (this.posY > targetY) {
                            this.posY -= 8;
                        }
                        this.updateBounds();
                        TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                        GameCanvas.player.posX += this.posX - oldX;
                        GameCanvas.player.posY += this.posY - oldY;
                        GameCanvas.player.updateBounds();
                        if (oldX - targetX > 0) {
                            GameCanvas.player.setDirection((byte)3);
                            GameCanvas.player.refreshAnimation();
                        }
                        if (oldX - targetX < 0) {
                            GameCanvas.player.setDirection((byte)1);
                            GameCanvas.player.refreshAnimation();
                        }
                        if (oldY - targetY > 0) {
                            GameCanvas.player.setDirection((byte)0);
                            GameCanvas.player.refreshAnimation();
                        }
                        if (oldY - targetY < 0) {
                            GameCanvas.player.setDirection((byte)2);
                            GameCanvas.player.refreshAnimation();
                        }
                        GameCanvas.instance.focusX = GameCanvas.player.posX;
                        GameCanvas.instance.focusY = GameCanvas.player.posY;
                        GameCanvas.instance.centerCamera();
                        if (this.posX == targetX && this.posY == targetY) {
                            this.pathIndex = (short)(this.pathIndex - 2);
                            if (this.pathIndex < 2) {
                                this.phase = 2;
                                Mechanism.setState(this.kind, this.subId, 0);
                                this.pathIndex = 4;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Phase 0 returns only once the player's point leaves the 24 by 24 box,
                        // and isFinished is false until then.
                        if (!ImageLoader.containsPoint(GameCanvas.player.posX, GameCanvas.player.posY, this.posX, this.posY, 24, 24)) {
                            this.phase = 0;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 1: {
                // waitTimer counts down once per update and stops at 0, where isFinished reports
                // kind 1 as finished.
                if (this.waitTimer > 0) {
                    this.waitTimer--;
                }
                switch (this.phase) {
                    case 0:
                    case 3:
                        break;
                    // Phase 1 follows a handleEvent that found state 0. When the action 1
                    // animation wraps, the door rests on action 3, saves 1 and writes 1 to its
                    // tile. Phase 2 does the reverse with action 0, state 0 and tile value 0.
                    case 1: {
                        if (this.animDone) {
                            this.phase = 3;
                            this.setAction((short)3);
                            Mechanism.setState(this.kind, this.subId, 1);
                            TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)1);
                        }
                        break;
                    }
                    case 2: {
                        if (this.animDone) {
                            this.phase = 0;
                            this.setAction((short)0);
                            Mechanism.setState(this.kind, this.subId, 0);
                            TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 2: {
                switch (this.phase) {
                    case 0:
                    case 1: {
                        // Phases 0 and 1 only cycle stepCounter through 0 to 9 for render's
                        // outline pattern.
                        this.stepCounter++;
                        if (this.stepCounter >= 10) {
                            this.stepCounter = 0;
                        }
                        break;
                    }
                    case 2: {
                        // Phases 2 and 3 are countdowns started by handleEvent, which zeroes
                        // stepCounter. The eleventh update makes it 11, above 10; phase 2 then
                        // settles in phase 1 with state 1, and phase 3 in phase 0 with state 0.
                        this.stepCounter++;
                        if (this.stepCounter > 10) {
                            this.stepCounter = 0;
                            this.phase = 1;
                            Mechanism.setState(this.kind, this.subId, 1);
                        }
                        break;
                    }
                    case 3: {
                        this.stepCounter++;
                        if (this.stepCounter > 10) {
                            this.stepCounter = 0;
                            this.phase = 0;
                            Mechanism.setState(this.kind, this.subId, 0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3:
                return;
            // Phase 1 moves the column 6 px per update toward the row of the next pathDirs entry,
            // and phase 0 waits.
            case 4: {
                switch (this.phase) {
                    case 0:
                        break;
                    case 1: {
                        // next wraps over the four entries, so the cycle is base, below, base,
                        // above, base. For example, pathIndex 3 gives next 0, entry 0 and target
                        // params[2] * tileHeight.
                        short next = (short)((this.pathIndex + 1) % this.pathDirs.length);
                        int targetY = this.params[2] * TileMap.tileHeight;
                        switch (this.pathDirs[next]) {
                            case 1: {
                                targetY = (this.params[2] + 1) * TileMap.tileHeight;
                                break;
                            }
                            case 2: {
                                targetY = (this.params[2] - 1) * TileMap.tileHeight;
                                break;
                            }
                            default:
                                break;
                        }
                        // Each update moves once and returns, so only an update that finds posY
                        // already on targetY runs the arrival steps below.
                        if (this.posY > targetY) {
                            this.posY -= 6;
                            break;
                        }
                        if (this.posY < targetY) {
                            this.posY += 6;
                            break;
                        }
                        // The three tiles are reset to 0 at the old tileY before updateBounds and
                        // set to 1 again afterwards, so the old rows don't keep value 1 if
                        // updateBounds changes tileY.
                        TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)0);
                        TileMap.getInstance().setWalkableTile(this.tileY + 1, this.tileX, (short)0);
                        TileMap.getInstance().setWalkableTile(this.tileY + 2, this.tileX, (short)0);
                        this.updateBounds();
                        TileMap.getInstance().setWalkableTile(this.tileY, this.tileX, (short)1);
                        TileMap.getInstance().setWalkableTile(this.tileY + 1, this.tileX, (short)1);
                        TileMap.getInstance().setWalkableTile(this.tileY + 2, this.tileX, (short)1);
                        // The saved state becomes the pathDirs entry just reached, 0, 1 or 2,
                        // which is the value configure uses to restore the start row.
                        this.pathIndex = next;
                        Mechanism.setState(this.kind, this.subId, this.pathDirs[this.pathIndex]);
                        this.phase = 0;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 5:
                return;
            case 6:
                return;
            case 7: {
                switch (this.phase) {
                    case 0:
                    case 3:
                        break;
                    // Kind 7 follows the door's phases 1 and 2 but writes no tiles, and isFinished
                    // is true only in phase 0.
                    case 1: {
                        if (this.animDone) {
                            this.phase = 3;
                            this.setAction((short)3);
                            Mechanism.setState(this.kind, this.subId, 1);
                        }
                        break;
                    }
                    case 2: {
                        if (this.animDone) {
                            this.phase = 0;
                            this.setAction((short)0);
                            Mechanism.setState(this.kind, this.subId, 0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 8: {
                switch (this.phase) {
                    case 0:
                    case 1:
                        break;
                    // Phase 2, set by handleEvent, flips the saved bit in one update. It leaves
                    // phase 1 after saving 1 and phase 0 after saving 0, and isFinished counts
                    // both as finished.
                    case 2: {
                        if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                            this.phase = 1;
                            Mechanism.setState(this.kind, this.subId, 1);
                        } else {
                            this.phase = 0;
                            Mechanism.setState(this.kind, this.subId, 0);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 101: {
                // subState 1 waits and subState 2 walks toward waypoints[waypointIndex].
                switch (this.subState) {
                    case 1: {
                        // After three waiting updates the object picks a waypoint from randomInt()
                        // % 2 and walks again. It may pick the one it is already on, and then the
                        // next update ends the walk at once. refreshAnimation runs only when the
                        // index changed.
                        this.waitTimer++;
                        if (this.waitTimer >= 3) {
                            this.waitTimer = 0;
                            this.subState = 2;
                            byte previousIndex = this.waypointIndex;
                            this.waypointIndex = (byte)(ImageLoader.randomInt() % 2);
                            if (previousIndex != this.waypointIndex) {
                                this.refreshAnimation();
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Arrival ends the walk and restarts the wait with waitTimer at 0.
                        if (this.posX == this.waypoints[this.waypointIndex][0] && this.posY == this.waypoints[this.waypointIndex][1]) {
                            this.subState = 1;
                            this.waitTimer = 0;
                            this.refreshAnimation();
                            break;
                        }
                        // The step is the straight-line distance from MathUtil.sqrt, capped at
                        // maxStep, so the last step is no longer than what remains.
                        int step = (int)MathUtil.sqrt((long)((this.waypoints[this.waypointIndex][0] - this.posX) * (this.waypoints[this.waypointIndex][0] - this.posX)
                                + (this.waypoints[this.waypointIndex][1] - this.posY) * (this.waypoints[this.waypointIndex][1] - this.posY)));
                        if (step > this.maxStep) {
                            step = this.maxStep;
                        }
                        // The angle from MathUtil.atan2 is scaled by 25736 / 360 before the cos
                        // and sin lookups, and their products with step are divided by 4096, with
                        // integer truncation. dy is negated.
                        int angle = MathUtil.atan2(this.waypoints[this.waypointIndex][1] - this.posY, this.waypoints[this.waypointIndex][0] - this.posX);
                        int dx = step * MathUtil.cos(angle * 25736 / 360) / 4096;
                        int dy = -(step * MathUtil.sin(angle * 25736 / 360) / 4096);
                        byte previousFacing = this.direction;
                        // faceToward sets the facing from dx and dy, and the animation is
                        // refreshed only when that facing changed.
                        this.faceToward(dx, dy);
                        if (previousFacing != this.direction) {
                            this.refreshAnimation();
                        }
                        short stepY = (short)dy;
                        short stepX = (short)dx;
                        // how far each axis can move before touching the player
                        short[] free = new short[]{0, 0};
                        // Each axis is tested from the unmoved position, so the order doesn't
                        // change free. Negative steps are tested with the positive length and the
                        // opposite direction code, then negated; the codes are 0 up, 1 right, 2
                        // down and 3 left.
                        if (stepX == 0) {
                            if (stepY > 0) {
                                free[1] = this.countFreeSteps(stepY, (byte)2);
                            } else if (stepY < 0) {
                                free[1] = (short)(-this.countFreeSteps((short)(-stepY), (byte)0));
                            }
                        } else if (stepY == 0) {
                            if (stepX > 0) {
                                free[0] = this.countFreeSteps(stepX, (byte)1);
                            } else if (stepX < 0) {
                                free[0] = (short)(-this.countFreeSteps((short)(-stepX), (byte)3));
                            }
                        } else if (Math.abs(stepX) <= Math.abs(stepY)) {
                            if (stepX > 0) {
                                free[0] = this.countFreeSteps(stepX, (byte)1);
                            } else if (stepX < 0) {
                                free[0] = (short)(-this.countFreeSteps((short)(-stepX), (byte)3));
                            }
                            if (stepY > 0) {
                                free[1] = this.countFreeSteps(stepY, (byte)2);
                            } else if (stepY < 0) {
                                free[1] = (short)(-this.countFreeSteps((short)(-stepY), (byte)0));
                            }
                        } else {
                            if (stepY > 0) {
                                free[1] = this.countFreeSteps(stepY, (byte)2);
                            } else if (stepY < 0) {
                                free[1] = (short)(-this.countFreeSteps((short)(-stepY), (byte)0));
                            }
                            if (stepX > 0) {
                                free[0] = this.countFreeSteps(stepX, (byte)1);
                            } else if (stepX < 0) {
                                free[0] = (short)(-this.countFreeSteps((short)(-stepX), (byte)3));
                            }
                        }
                        // Only when the player limits neither axis does the object go through
                        // tryMove, which probes the tile map. The axis with the smaller step moves
                        // first, X on a tie, and because tryMove changes posX or posY, the second
                        // axis is probed from the moved position.
                        if (free[0] == stepX && free[1] == stepY) {
                            if (stepX == 0) {
                                if (stepY > 0) {
                                    this.tryMove(stepY, (byte)2);
                                } else if (stepY < 0) {
                                    this.tryMove((short)(-stepY), (byte)0);
                                }
                            } else if (stepY == 0) {
                                if (stepX > 0) {
                                    this.tryMove(stepX, (byte)1);
                                } else if (stepX < 0) {
                                    this.tryMove((short)(-stepX), (byte)3);
                                }
                            } else if (Math.abs(stepX) <= Math.abs(stepY)) {
                                if (stepX > 0) {
                                    this.tryMove(stepX, (byte)1);
                                } else if (stepX < 0) {
                                    this.tryMove((short)(-stepX), (byte)3);
                                }
                                if (stepY > 0) {
                                    this.tryMove(stepY, (byte)2);
                                } else if (stepY < 0) {
                                    this.tryMove((short)(-stepY), (byte)0);
                                }
                            } else {
                                if (stepY > 0) {
                                    this.tryMove(stepY, (byte)2);
                                } else if (stepY < 0) {
                                    this.tryMove((short)(-stepY), (byte)0);
                                }
                                if (stepX > 0) {
                                    this.tryMove(stepX, (byte)1);
                                } else if (stepX < 0) {
                                    this.tryMove((short)(-stepX), (byte)3);
                                }
                            }
                        } else {
                            // When the player limits either axis, the object moves by the free
                            // amounts directly, possibly 0, without tile probes in that update.
                            this.posX += free[0];
                            this.posY += free[1];
                        }
                        // Within 1 px on both axes the object snaps onto the waypoint, so the
                        // equality test at the top of the next update ends the walk even when
                        // truncation left it just short.
                        if (Math.abs(this.posX - this.waypoints[this.waypointIndex][0]) <= 1 && Math.abs(this.posY - this.waypoints[this.waypointIndex][1]) <= 1) {
                            this.posX = this.waypoints[this.waypointIndex][0];
                            this.posY = this.waypoints[this.waypointIndex][1];
                        }
                        this.updateBounds();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 218: {
                // This is the same player test as in configure. setAction is called only when
                // animRow differs from the wanted action, so a matching state makes no call.
                if (this.params[1] == GameCanvas.player.tileY && this.params[2] <= GameCanvas.player.tileX && GameCanvas.player.tileX <= this.params[2] + 1) {
                    if (this.animRow != 1) {
                        this.setAction((short)1);
                        return;
                    }
                    break;
                }
                if (this.animRow != 0) {
                    this.setAction((short)0);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reports whether the object has settled: kinds 0, 4 and 7 in phase 0, kind 1 when waitTimer
     * is 0, kind 8 in phase 0 or 1, and kind 6 when render shows its image. Kinds 2, 3, 5, 101,
     * 218 and any unlisted kind always give false.
     */
    public final boolean isFinished() {
        switch (this.kind) {
            case 0: {
                if (this.phase == 0) {
                    return true;
                }
                break;
            }
            case 1: {
                if (this.waitTimer == 0) {
                    return true;
                }
                break;
            }
            case 4: {
                if (this.phase == 0) {
                    return true;
                }
                break;
            }
            case 6: {
                if (this.phase == 1) {
                    return true;
                }
                if (this.phase == 3 && this.params[6] == 1) {
                    return true;
                }
                break;
            }
            case 7: {
                if (this.phase == 0) {
                    return true;
                }
                break;
            }
            case 8: {
                if (this.phase < 2) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Starts the interaction for this object's kind, after resetting stepCounter for every kind. trigger
     * only affects the result: most kinds return true only when trigger is 1. Kinds 3, 5 and 6 and
     * unlisted kinds always return true, and kind 0 always returns false. choice is read only by kind
     * 6.
     */
    public final boolean handleEvent(short trigger, short choice) {
        this.stepCounter = 0;
        switch (this.kind) {
            case 0: {
                this.phase = 1;
                return false;
            }
            case 1: {
                // Both checks read the same state and nothing changes it between them, so only one
                // branch runs: state 0 starts phase 1 on action 1, and state 1 starts phase 2 on
                // action 2.
                if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                    this.setAction((short)1);
                    this.phase = 1;
                }
                if (Mechanism.queryState(this.kind, this.subId) == 1L) {
                    this.setAction((short)2);
                    this.phase = 2;
                }
                if (trigger == 1) return true;
                return false;
            }
            case 2: {
                // Kind 2 picks its countdown from the saved bit, phase 2 for 0 and phase 3 for 1,
                // and update saves the flipped value when the countdown ends.
                if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                    this.phase = 2;
                } else {
                    this.phase = 3;
                }
                if (trigger == 1) return true;
                return false;
            }
            case 3: {
                // Kind 3 commits at once: state 1 is saved here rather than in update, and the
                // object switches to action 0, the action configure uses for a set state.
                this.phase = 1;
                Mechanism.setState(this.kind, this.subId, 1);
                this.setAction((short)0);
                return true;
            }
            case 4: {
                // Kind 4 only starts the move; update picks the next row and saves the state on
                // arrival.
                this.phase = 1;
                if (trigger == 1) return true;
                return false;
            }
            case 5: {
                // Kind 5 saves 1 and enters phase 1 at once, so render switches to boxImageAlt on
                // the next draw.
                this.phase = 1;
                Mechanism.setState(this.kind, this.subId, 1);
                return true;
            }
            case 6: {
                // choice values 0, 1 and 2 set phase and state to 1, 2 and 3. Any other value changes
                // nothing but still returns true.
                switch (choice) {
                    case 0: {
                        this.phase = 1;
                        Mechanism.setState(this.kind, this.subId, 1);
                        break;
                    }
                    case 1: {
                        this.phase = 2;
                        Mechanism.setState(this.kind, this.subId, 2);
                        break;
                    }
                    case 2: {
                        this.phase = 3;
                        Mechanism.setState(this.kind, this.subId, 3);
                        break;
                    }
                    default:
                        break;
                }
                return true;
            }
            case 7: {
                // Kind 7 reacts only in its resting phases 0 and 3. In phases 1 and 2 the call
                // changes nothing, but it still returns according to trigger.
                switch (this.phase) {
                    case 0: {
                        this.setAction((short)1);
                        this.phase = 1;
                        break;
                    }
                    case 3: {
                        this.setAction((short)2);
                        this.phase = 2;
                        break;
                    }
                    default:
                        break;
                }
                if (trigger == 1) return true;
                return false;
            }
            case 8: {
                // Kind 8 leaves the toggle to update, which reads the saved bit in phase 2.
                this.phase = 2;
                if (trigger == 1) return true;
                return false;
            }
            case 9: {
                // Kind 9 objects are hidden by configure's default branch but still answer here:
                // state 0 sets phase 3, and any other state leaves phase as it was.
                if (Mechanism.queryState(this.kind, this.subId) == 0L) {
                    this.phase = 3;
                }
                if (trigger == 1) return true;
                return false;
            }
            default:
                return true;
        }
    }

    /**
     * Reads the saved value for one object from GameCanvas.getThingBits, keyed by kind and subId.
     * Kinds 4 and 6, which save values above 1, are read with 2 as the last argument and the other
     * listed kinds with 1. Any other kind reads as 0 without touching saved data.
     */
    public static long queryState(int kind, int subId) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                return GameCanvas.instance.getThingBits(kind, subId, 1);
            case 4:
            case 6:
                return GameCanvas.instance.getThingBits(kind, subId, 2);
            default:
                return 0L;
        }
    }

    /**
     * Writes a value for one object through GameCanvas.setThingBits with the same per-kind last
     * argument as queryState, so a value saved here reads back there. Unlisted kinds such as 101
     * and 218 are not saved.
     */
    public static void setState(int kind, int subId, int value) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 8:
            case 9:
                GameCanvas.instance.setThingBits(kind, subId, value, 1);
                return;
            case 4:
            case 6:
                GameCanvas.instance.setThingBits(kind, subId, value, 2);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the tile coordinates and anchors the position at the tile's horizontal centre and
     * bottom edge; with 24 px tiles, row 2, col 3 gives (84, 72).
     */
    private void placeAtTile(int row, int col) {
        this.tileX = col;
        this.tileY = row;
        this.posX = TileMap.tileWidth * this.tileX + (TileMap.tileWidth >> 1);
        this.posY = TileMap.tileHeight * this.tileY + TileMap.tileHeight;
    }

    /**
     * Anchors at the tile's top-left corner instead; row 2, col 3 with 24 px tiles gives (72, 48).
     * Callers that add pixel offsets afterwards leave tileX and tileY on the tile.
     */
    private void snapToTile(int row, int col) {
        this.tileX = col;
        this.tileY = row;
        this.posX = TileMap.tileWidth * this.tileX;
        this.posY = TileMap.tileHeight * this.tileY;
    }

    // Shrinks the step while the moved box would overlap the player.
    private short countFreeSteps(short step, byte dir) {
        int left = 0;
        int top = 0;
        // Counts down from the full step and returns the first count whose moved box misses the
        // player, or 0 if every count overlaps. For example, step = 4 with overlaps at 4 and 3
        // returns 2.
        short steps = step;
        for (; steps > 0; steps--) {
            boolean clear = true;
            switch (dir) {
                case 0: {
                    // Direction 0 shifts the box up by steps, 1 right, 2 down and 3 left. An
                    // unknown code leaves left and top as they were on the previous pass, 0 on the
                    // first.
                    left = this.posX - this.halfW;
                    top = this.posY - steps - this.halfH;
                    break;
                }
                case 1: {
                    left = this.posX + steps - this.halfW;
                    top = this.posY - this.halfH;
                    break;
                }
                case 2: {
                    left = this.posX - this.halfW;
                    top = this.posY + steps - this.halfH;
                    break;
                }
                case 3: {
                    left = this.posX - steps - this.halfW;
                    top = this.posY - this.halfH;
                    break;
                }
                default:
                    break;
            }
            // The object's box spans twice its half sizes around posX, posY, and the player's box
            // is built the same way from the player's fields.
            int width = this.halfW << 1;
            int height = this.halfH << 1;
            int playerLeft = GameCanvas.player.posX - GameCanvas.player.halfW;
            int playerTop = GameCanvas.player.posY - GameCanvas.player.halfH;
            int playerWidth = GameCanvas.player.halfW << 1;
            int playerHeight = GameCanvas.player.halfH << 1;
            if (TileMap.getInstance().rectsOverlap(left, top, width, height, playerLeft, playerTop, playerWidth, playerHeight)) {
                clear = false;
            }
            if (clear) break;
        }
        return steps;
    }

    // Moves along one axis if the leading edge is free, otherwise snaps against the tile border.
    private void tryMove(short step, byte dir) {
        // The object moves only when isWalkableAtPixel is true at all three probes on the leading
        // edge. Otherwise it is placed 1 px inside its current tile's edge on that side. For
        // direction 1 with tileX 4, 24 px tiles and halfW 8: posX = 5*24 - 8 - 1 = 111.
        switch (dir) {
            case 0: {
                // For vertical moves the three probes sit just past the top or bottom edge at the
                // left corner, centre and right corner. For horizontal moves they span the height
                // at the left or right edge.
                boolean first = TileMap.getInstance().isWalkableAtPixel(this.posX - this.halfW, this.posY - step - this.halfH);
                boolean middle = TileMap.getInstance().isWalkableAtPixel(this.posX, this.posY - step - this.halfH);
                boolean last = TileMap.getInstance().isWalkableAtPixel(this.posX + this.halfW, this.posY - step - this.halfH);
                if (first && middle && last) {
                    this.posY -= step;
                    return;
                }
                // A blocked upward move rests halfH + 1 px below the top of the current tile:
                // tileY 2, 24 px tiles and halfH 8 give posY = 48 + 8 + 1 = 57.
                this.posY = this.tileY * TileMap.tileHeight + this.halfH + 1;
                return;
            }
            case 1: {
                boolean first = TileMap.getInstance().isWalkableAtPixel(this.posX + step + this.halfW, this.posY - this.halfH);
                boolean middle = TileMap.getInstance().isWalkableAtPixel(this.posX + step + this.halfW, this.posY);
                boolean last = TileMap.getInstance().isWalkableAtPixel(this.posX + step + this.halfW, this.posY + this.halfH);
                if (first && middle && last) {
                    this.posX += step;
                    return;
                }
                this.posX = (this.tileX + 1) * TileMap.tileWidth - this.halfW - 1;
                break;
            }
            case 2: {
                boolean first = TileMap.getInstance().isWalkableAtPixel(this.posX - this.halfW, this.posY + step + this.halfH);
                boolean middle = TileMap.getInstance().isWalkableAtPixel(this.posX, this.posY + step + this.halfH);
                boolean last = TileMap.getInstance().isWalkableAtPixel(this.posX + this.halfW, this.posY + step + this.halfH);
                if (first && middle && last) {
                    this.posY += step;
                    return;
                }
                // A blocked downward move rests halfH + 1 px above the tile's bottom: tileY 2, 24
                // px tiles and halfH 8 give 72 - 9 = 63.
                this.posY = (this.tileY + 1) * TileMap.tileHeight - this.halfH - 1;
                return;
            }
            case 3: {
                boolean first = TileMap.getInstance().isWalkableAtPixel(this.posX - step - this.halfW, this.posY - this.halfH);
                boolean middle = TileMap.getInstance().isWalkableAtPixel(this.posX - step - this.halfW, this.posY);
                boolean last = TileMap.getInstance().isWalkableAtPixel(this.posX - step - this.halfW, this.posY + this.halfH);
                if (first && middle && last) {
                    this.posX -= step;
                    return;
                }
                // A blocked leftward move rests halfW + 1 px right of the tile's left edge: tileX
                // 4, 24 px tiles and halfW 8 give 96 + 9 = 105.
                this.posX = this.tileX * TileMap.tileWidth + this.halfW + 1;
                return;
            }
            default:
                break;
        }
    }
}

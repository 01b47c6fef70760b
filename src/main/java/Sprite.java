/*
 * Places and draws a map object that uses a shared character animation. init reads a short record
 * holding an id and a type that picks the animation. The record then gives either a fixed position
 * with action mode and direction, or a list of ranged records chosen by flags[0]; types of 100 and
 * above also get a path between two points. render culls the object against the screen around the
 * camera, while draw uses the sprite offsets. Both go through drawFrame, which paints a shadow and
 * the current frame and advances the frame timer unless the game is paused. slideUntilBlocked and
 * tryMove are movement helpers that test against the player and the tiles.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite extends Actor {
    /**
     * Two points: [0] is the start copied from the position and [1] is the centre of a target
     * tile. Both are set only for types of 100 and above.
     */
    public int[][] pathEnds;
    /**
     * This field hides the direction of Actor; drawFrame reads super.direction for mirroring, not
     * this one.
     */
    public byte direction;
    private Animation animation;

    /**
     * pathEnds is allocated here, so init can write both points without a null check.
     */
    public Sprite() {
        super();
        this.animation = null;
        this.pathEnds = new int[2][2];
        this.direction = 0;
    }

    public final void init(final short[] data) {
        this.objId = data[0];
        this.objType = data[1];
        // The collision box is 20 by 12, centred on posX, posY; bodyHeight 43 extends the culling
        // box above that point.
        this.halfW = 10;
        this.halfH = 6;
        this.bodyHeight = 43;
        // Types 14 to 19 and 26 share npcAnim; types not listed leave animation unchanged.
        switch (this.objType) {
            case 0: {
                this.animation = GameCanvas.shipotianAnim;
                this.resetAnimation();
                break;
            }
            case 2: {
                this.animation = GameCanvas.dingdangAnim;
                this.resetAnimation();
                break;
            }
            case 6: {
                this.animation = GameCanvas.dingbusiAnim;
                this.resetAnimation();
                break;
            }
            case 7: {
                this.animation = GameCanvas.baiziZaiAnim;
                this.resetAnimation();
                break;
            }
            case 10: {
                this.animation = GameCanvas.zhangsanAnim;
                this.resetAnimation();
                break;
            }
            case 11: {
                this.animation = GameCanvas.lisiAnim;
                this.resetAnimation();
                break;
            }
            case 12: {
                this.animation = GameCanvas.shizhongyuAnim;
                this.resetAnimation();
                break;
            }
            case 13: {
                this.animation = GameCanvas.beihaishiAnim;
                this.resetAnimation();
                break;
            }
            case 14: {
                this.animation = GameCanvas.npcAnim;
                this.resetAnimation();
                break;
            }
            case 15: {
                this.animation = GameCanvas.npcAnim;
                this.resetAnimation();
                break;
            }
            case 16: {
                this.animation = GameCanvas.npcAnim;
                this.resetAnimation();
                break;
            }
            case 17: {
                this.animation = GameCanvas.npcAnim;
                this.resetAnimation();
                break;
            }
            case 18: {
                this.animation = GameCanvas.npcAnim;
                this.resetAnimation();
                break;
            }
            case 19: {
                this.animation = GameCanvas.npcAnim;
                this.resetAnimation();
                break;
            }
            case 20: {
                this.animation = GameCanvas.shipotianAnim;
                this.resetAnimation();
                break;
            }
            case 21: {
                this.animation = GameCanvas.shizhongyuAnim;
                this.resetAnimation();
                break;
            }
            case 22: {
                this.animation = GameCanvas.longmudaozhuAnim;
                this.resetAnimation();
                break;
            }
            case 23: {
                this.animation = GameCanvas.longmudaozhuAnim;
                this.resetAnimation();
                break;
            }
            case 24: {
                this.animation = GameCanvas.baiwanjianAnim;
                this.resetAnimation();
                break;
            }
            case 25: {
                this.animation = GameCanvas.xueshandiziAnim;
                this.resetAnimation();
                break;
            }
            case 26: {
                this.animation = GameCanvas.npcAnim;
                this.resetAnimation();
                break;
            }
            case 29: {
                this.animation = GameCanvas.mushouxiaAnim;
                this.resetAnimation();
                break;
            }
            case 30: {
                this.animation = GameCanvas.longShouxiaAnim;
                this.resetAnimation();
                break;
            }
        }
        // Both values -1 mean a fixed placement read from data[4] to data[7], so such a record
        // needs at least 8 shorts.
        if (data[2] == -1 && data[3] == -1) {
            this.visible = true;
            this.setPosition(data[4], data[5]);
            this.setActionMode((byte)data[6]);
            this.setDirection((byte)data[7]);
        }
        else {
            this.visible = false;
            // Each record is {low, high, x, y, a, b}. The first record whose inclusive range
            // low..high contains flags[0] wins. If none matches, visible stays false and the
            // sprite is never drawn. The record part must be a whole number of 6-short records,
            // because i + 5 is read without a bound check.
            for (int i = 2; i < data.length; i += 6) {
                if (GameCanvas.instance.flags[0] <= data[i + 1] && GameCanvas.instance.flags[0] >= data[i]) {
                    this.setPosition(data[i + 2], data[i + 3]);
                    // Types below 100 take action mode and direction from the record; other types
                    // use those two fields as the target tile instead.
                    if (this.objType < 100) {
                        this.setActionMode((byte)data[i + 4]);
                        this.setDirection((byte)data[i + 5]);
                    }
                    else {
                        // Must come after setPosition, since it copies the position just set into
                        // pathEnds[0].
                        this.pathEnds[0][0] = this.posX;
                        this.pathEnds[0][1] = this.posY;
                        // The target is the centre of the tile at column data[i + 5] and row
                        // data[i + 4]; with 16-pixel tiles, column 3 and row 2 give 56, 40.
                        this.pathEnds[1][0] = TileMap.tileWidth * data[i + 5] + (TileMap.tileWidth >> 1);
                        this.pathEnds[1][1] = TileMap.tileHeight * data[i + 4] + (TileMap.tileHeight >> 1);
                        this.layer = 2;
                        this.setActionMode((byte)1);
                        this.setDirection((byte)2);
                    }
                    this.visible = true;
                    break;
                }
            }
        }
        this.refreshAnimation();
    }

    @Override
    public final void render(final Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // The tested box is 2 * halfW wide and runs from bodyHeight above the foot point to 2 *
        // halfH below it, 20 by 55 with the values from init, checked against the whole layout
        // area.
        if (!ImageLoader.intersects(this.posX - TileMap.cameraX - this.halfW, this.posY - TileMap.cameraY - this.bodyHeight, 2 * this.halfW, this.bodyHeight + (this.halfH << 1), 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight)) {
            return;
        }
        drawFrame(graphics ,posX - TileMap.cameraX, posY - TileMap.cameraY);
        drawOverlay(graphics);
    }

    /**
     * Offsets by spriteOffsetX and spriteOffsetY instead of the camera, and skips the on-screen and
     * visibility checks.
     */
    public final void draw(final Graphics graphics) {
        drawFrame(graphics ,posX - GameCanvas.spriteOffsetX, posY - GameCanvas.spriteOffsetY);
    }

	/**
	 * Each unpaused call adds one to frameTimer and moves to the next frame once the timer exceeds
	 * that frame's duration, so a duration of 2 shows the frame for 3 calls. animDone is true only
	 * on the call that wraps back to frame 0 and false again on the next call.
	 */
	private void drawFrame(final Graphics graphics,int x,int y) {
		this.flipX = false;
        this.flipY = false;
        // Direction 3 is drawn mirrored; other directions draw the frame as stored.
        if (super.direction == 3) {
            this.flipX = true;
        }
        // The shadow is centred on the point and drawn first, so the frame draws over it.
        graphics.drawImage(CharacterPanel.shadow, x, y, Graphics.VCENTER | Graphics.HCENTER);
        Animation.drawFrame(graphics, this.animation.images, this.animation, this.getFrameId(), x, y, this.flipX, false);
        if (!GameCanvas.paused) {
            ++this.frameTimer;
            boolean animEnded = false;
            if (this.frameTimer > this.animation.durations[this.animRow][this.frameIndex]) {
                ++this.frameIndex;
                this.frameTimer = 0;
                if (this.frameIndex >= this.animation.sequences[this.animRow].length) {
                    this.frameIndex = 0;
                    animEnded = true;
                }
            }
            this.animDone = animEnded;
        }
	}

    /**
     * An out-of-range row or frame index prints the sprite's state and falls back to frame 0, so
     * drawing goes on.
     */
    private int getFrameId() {
        try {
            return this.animation.sequences[this.animRow][this.frameIndex];
        }
        catch (Exception e) {
            System.out.println("objType-->" + this.objType);
            System.out.println("objID--->" + this.objId);
            System.out.println("curState-->" + this.phase);
            System.out.println("motionIndex--->" + this.animRow);
            System.out.println("frameIndex-->" + this.frameIndex);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * maxDistance is the largest distance to try, and dir is the direction: 0 up, 1 right, 2 down,
     * 3 left. Returns 0 when every distance overlaps. A non-positive maxDistance is returned
     * unchanged. Only the player is tested, not tiles.
     */
    short slideUntilBlocked(final short maxDistance, final byte dir) {
        int boxX = 0;
        int boxY = 0;
        int playerX = 0;
        int playerY = 0;
        int playerW = 0;
        int playerH = 0;
        // For example, with maxDistance 8, if distances 8 and 7 overlap the player and 6 does not,
        // 6 is returned.
        short distance = maxDistance;
        // Counts the distance down until the moved box stops overlapping the player
        while (distance > 0) {
            boolean clear = true;
            switch (dir) {
                case 0: {
                    boxX = this.posX - this.halfW;
                    boxY = this.posY - distance - this.halfH;
                    break;
                }
                case 1: {
                    boxX = this.posX + distance - this.halfW;
                    boxY = this.posY - this.halfH;
                    break;
                }
                case 2: {
                    boxX = this.posX - this.halfW;
                    boxY = this.posY + distance - this.halfH;
                    break;
                }
                case 3: {
                    boxX = this.posX - distance - this.halfW;
                    boxY = this.posY - this.halfH;
                    break;
                }
            }
            final int boxW = this.halfW << 1;
            final int boxH = this.halfH << 1;
            // The player's box is built the same way, centred with half sizes, and is read again
            // on each pass.
            playerX = GameCanvas.player.posX - GameCanvas.player.halfW;
            playerY = GameCanvas.player.posY - GameCanvas.player.halfH;
            playerW = GameCanvas.player.halfW << 1;
            playerH = GameCanvas.player.halfH << 1;
            // The returned instance is unused, because rectsOverlap is static.
            TileMap.getInstance();
            if (TileMap.rectsOverlap(boxX, boxY, boxW, boxH, playerX, playerY, playerW, playerH)) {
                clear = false;
            }
            if (clear) {
                break;
            }
            --distance;
        }
        return distance;
    }

    /**
     * Moves by step only when isWalkableAtPixel is true at all three points on the leading edge: both
     * corners and the middle. Otherwise the box snaps one pixel inside the current tile in that
     * direction.
     */
    void tryMove(final short step, final byte dir) {
        boolean startWalkable = false;
        boolean midWalkable = false;
        boolean endWalkable = false;
        // A dir outside 0 to 3 matches no case and leaves the position unchanged.
        switch (dir) {
            case 0: {
                startWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX - this.halfW, this.posY - step - this.halfH);
                midWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX, this.posY - step - this.halfH);
                endWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX + this.halfW, this.posY - step - this.halfH);
                if (startWalkable && midWalkable && endWalkable) {
                    this.posY -= step;
                    return;
                }
                // When blocked upward, the box top lands one pixel below the tile's top edge; with
                // tileY 4, tileHeight 16 and halfH 6, posY becomes 71 and the top edge 65.
                this.posY = this.tileY * TileMap.tileHeight + this.halfH + 1;
                return;
            }
            case 1: {
                startWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX + step + this.halfW, this.posY - this.halfH);
                midWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX + step + this.halfW, this.posY);
                endWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX + step + this.halfW, this.posY + this.halfH);
                if (startWalkable && midWalkable && endWalkable) {
                    this.posX += step;
                    return;
                }
                // When blocked to the right, the right edge stops one pixel left of the next
                // tile's boundary; with tileX 2, tileWidth 16 and halfW 10, posX becomes 37 and
                // the right edge 47.
                this.posX = (this.tileX + 1) * TileMap.tileWidth - this.halfW - 1;
                break;
            }
            case 2: {
                startWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX - this.halfW, this.posY + step + this.halfH);
                midWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX, this.posY + step + this.halfH);
                endWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX + this.halfW, this.posY + step + this.halfH);
                if (startWalkable && midWalkable && endWalkable) {
                    this.posY += step;
                    return;
                }
                // When blocked downward, the bottom edge stops one pixel above the next tile row.
                this.posY = (this.tileY + 1) * TileMap.tileHeight - this.halfH - 1;
                return;
            }
            case 3: {
                startWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX - step - this.halfW, this.posY - this.halfH);
                midWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX - step - this.halfW, this.posY);
                endWalkable = TileMap.getInstance().isWalkableAtPixel(this.posX - step - this.halfW, this.posY + this.halfH);
                if (startWalkable && midWalkable && endWalkable) {
                    this.posX -= step;
                    return;
                }
                // When blocked to the left, the left edge stops one pixel right of the current
                // tile's left boundary.
                this.posX = this.tileX * TileMap.tileWidth + this.halfW + 1;
                return;
            }
        }
    }
}

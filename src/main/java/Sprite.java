import javax.microedition.lcdui.Graphics;

/**
 * Map object whose look is chosen by objType and whose placement comes from a short record array.
 * The box used for drawing and collision is 20 by 12 pixels (halfW 10, halfH 6), with a drawn
 * height of 43 above posY.
 */
public final class Sprite extends Actor {
    public int[][] hitBox;
    public byte direction;
    private Animation animation;

    public Sprite() {
        super();
        this.animation = null;
        this.hitBox = new int[2][2];
        this.direction = 0;
    }

    /**
     * Layout: [0] objId, [1] objType, then placement data. If [2] and [3] are both -1, [4..7] hold
     * x, y, anim state and direction and the sprite is always shown. Otherwise the data is a list
     * of 6-short records, and types not listed in the switch keep their current animation.
     */
    public final void init(final short[] array) {
        this.objId = array[0];
        this.objType = array[1];
        this.halfW = 10;
        this.halfH = 6;
        this.bodyHeight = 43;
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
        // Both values must be -1; a single -1 still goes through the record list.
        if (array[2] == -1 && array[3] == -1) {
            this.visible = true;
            this.setPosition(array[4], array[5]);
            this.setActionMode((byte)array[6]);
            this.setDirection((byte)array[7]);
        }
        else {
            this.visible = false;
            // Each record is {low, high, x, y, a, b}. The first record whose inclusive range
            // low..high contains flags[0] wins. If none matches, onScreen stays false and the
            // sprite is never drawn. The record part must be a whole number of 6-short records,
            // because i + 5 is read without a bound check.
            for (int i = 2; i < array.length; i += 6) {
                if (GameCanvas.instance.flags[0] <= array[i + 1] && GameCanvas.instance.flags[0] >= array[i]) {
                    this.setPosition(array[i + 2], array[i + 3]);
                    // For types 100 and up, a and b are a tile row and column, not a state and
                    // direction. They become the pixel centre of that tile; for example, column 3
                    // with tileWidth 16 gives 3 * 16 + 8 = 56.
                    if (this.objType < 100) {
                        this.setActionMode((byte)array[i + 4]);
                        this.setDirection((byte)array[i + 5]);
                    }
                    else {
                        // Must come after setPosition, since it copies the position just set into
                        // hitBox[0].
                        this.hitBox[0][0] = this.posX;
                        this.hitBox[0][1] = this.posY;
                        this.hitBox[1][0] = TileMap.tileWidth * array[i + 5] + (TileMap.tileWidth >> 1);
                        this.hitBox[1][1] = TileMap.tileHeight * array[i + 4] + (TileMap.tileHeight >> 1);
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
        // The test box runs from the top of the drawn height down to posY + halfH. With the init
        // values that is 20 by 55 pixels.
        if (!ImageLoader.intersects(this.posX - TileMap.cameraX - this.halfW, this.posY - TileMap.cameraY - this.bodyHeight, 2 * this.halfW, this.bodyHeight + (this.halfH << 1), 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight)) {
            return;
        }
        drawFrame(graphics ,posX - TileMap.cameraX, posY - TileMap.cameraY);
        drawOverlay(graphics);
    }

    /**
     * Offsets by tickCounter and itemCounter instead of the camera, and skips the onScreen and
     * visibility checks.
     */
    public final void draw(final Graphics graphics) {
        drawFrame(graphics ,posX - GameCanvas.tickCounter, posY - GameCanvas.itemCounter);
    }

	/**
	 * Painting also advances the animation, so every call counts as one tick. Calling both render
	 * and draw in one frame advances it twice.
	 */
	private void drawFrame(final Graphics graphics,int x,int y) {
		this.flipX = false;
        this.flipY = false;
        if (super.direction == 3) {
            this.flipX = true;
        }
        graphics.drawImage(CharacterPanel.shadow, x, y, 3);
        Animation.drawFrame(graphics, this.animation.images, this.animation, this.getFrameId(), x, y, this.flipX, false);
        // While paused, the frame and animEnded keep their last values.
        if (!GameCanvas.paused) {
            ++this.frameTimer;
            boolean animEnded = false;
            // The timer must exceed the duration, so a duration of 2 keeps a frame on screen for 3
            // paints.
            if (this.frameTimer > this.animation.durations[this.animRow][this.frameIndex]) {
                ++this.frameIndex;
                this.frameTimer = 0;
                if (this.frameIndex >= this.animation.sequences[this.animRow].length) {
                    this.frameIndex = 0;
                    // animEnded is true only on the single paint where the motion wraps back to
                    // frame 0.
                    animEnded = true;
                }
            }
            this.animDone = animEnded;
        }
	}

    /**
     * A bad motion or frame index is logged and drawn as frame 0 rather than thrown.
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
     * n is the largest distance to try, and b is the direction: 0 up, 1 right, 2 down, 3 left.
     * Returns 0 when every distance overlaps. A non-positive n is returned unchanged. Only the
     * player is tested, not tiles.
     */
    short slideUntilBlocked(final short n, final byte b) {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n8 = 0;
        int n9 = 0;
        short n10 = n;
        int n11 = 0;
        // Counts the distance down until the moved box stops overlapping the player
        while (n10 > 0) {
            boolean b2 = true;
            switch (b) {
                case 0: {
                    n2 = this.posX - this.halfW;
                    n3 = this.posY - n10 - this.halfH;
                    break;
                }
                case 1: {
                    n2 = this.posX + n10 - this.halfW;
                    n3 = this.posY - this.halfH;
                    break;
                }
                case 2: {
                    n2 = this.posX - this.halfW;
                    n3 = this.posY + n10 - this.halfH;
                    break;
                }
                case 3: {
                    n2 = this.posX - n10 - this.halfW;
                    n3 = this.posY - this.halfH;
                    break;
                }
            }
            final int n12 = this.halfW << 1;
            final int n13 = this.halfH << 1;
            n4 = GameCanvas.player.posX - GameCanvas.player.halfW;
            n5 = GameCanvas.player.posY - GameCanvas.player.halfH;
            n6 = GameCanvas.player.halfW << 1;
            n7 = GameCanvas.player.halfH << 1;
            TileMap.getInstance();
            if (TileMap.rectsOverlap(n2, n3, n12, n13, n4, n5, n6, n7)) {
                b2 = false;
            }
            if (b2) {
                break;
            }
            --n10;
        }
        return n10;
    }

    /**
     * Moves by n only when isSolidAtPixel is true at all three points on the leading edge: both
     * corners and the middle. Otherwise the box snaps one pixel inside the current tile in that
     * direction.
     */
    void tryMove(final short n, final byte b) {
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        boolean b2 = false;
        boolean b3 = false;
        boolean b4 = false;
        switch (b) {
            case 0: {
                b2 = TileMap.getInstance().isSolidAtPixel(this.posX - this.halfW, this.posY - n - this.halfH);
                b3 = TileMap.getInstance().isSolidAtPixel(this.posX, this.posY - n - this.halfH);
                b4 = TileMap.getInstance().isSolidAtPixel(this.posX + this.halfW, this.posY - n - this.halfH);
                if (b2 && b3 && b4) {
                    this.posY -= n;
                    return;
                }
                // Example: row 4, tileHeight 16 and halfH 6 give 71, so the top edge sits at 65,
                // one pixel below the tile top at 64.
                this.posY = this.tileY * TileMap.tileHeight + this.halfH + 1;
                return;
            }
            case 1: {
                b2 = TileMap.getInstance().isSolidAtPixel(this.posX + n + this.halfW, this.posY - this.halfH);
                b3 = TileMap.getInstance().isSolidAtPixel(this.posX + n + this.halfW, this.posY);
                b4 = TileMap.getInstance().isSolidAtPixel(this.posX + n + this.halfW, this.posY + this.halfH);
                if (b2 && b3 && b4) {
                    this.posX += n;
                    return;
                }
                // Example: col 4, tileWidth 16 and halfW 10 give 69, so the right edge sits at 79,
                // the last pixel of the tile.
                this.posX = (this.tileX + 1) * TileMap.tileWidth - this.halfW - 1;
                break;
            }
            case 2: {
                b2 = TileMap.getInstance().isSolidAtPixel(this.posX - this.halfW, this.posY + n + this.halfH);
                b3 = TileMap.getInstance().isSolidAtPixel(this.posX, this.posY + n + this.halfH);
                b4 = TileMap.getInstance().isSolidAtPixel(this.posX + this.halfW, this.posY + n + this.halfH);
                if (b2 && b3 && b4) {
                    this.posY += n;
                    return;
                }
                this.posY = (this.tileY + 1) * TileMap.tileHeight - this.halfH - 1;
                return;
            }
            case 3: {
                b2 = TileMap.getInstance().isSolidAtPixel(this.posX - n - this.halfW, this.posY - this.halfH);
                b3 = TileMap.getInstance().isSolidAtPixel(this.posX - n - this.halfW, this.posY);
                b4 = TileMap.getInstance().isSolidAtPixel(this.posX - n - this.halfW, this.posY + this.halfH);
                if (b2 && b3 && b4) {
                    this.posX -= n;
                    return;
                }
                this.posX = this.tileX * TileMap.tileWidth + this.halfW + 1;
                return;
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor on the map and in battle: heroes (Monster), enemies and map fighters
 * (Fighter), NPCs (Sprite) and map mechanisms (Mechanism).
 * <p>
 * Each subclass keeps its own Animation and draws and advances it itself; Actor only picks the
 * row. The action code (phase) and the facing give the row through ACTION_ROWS, a layout that
 * every character animation file follows (see Animation).
 */
public abstract class Actor
{
    public int posX, posY, worldX, worldY, tileX, tileY, halfW, halfH, bodyHeight, hp;
    public byte direction, phase, actorKind, moveMode, layer, subState, spriteSet, pendingAction, castMode, speed;
    public short animRow, typeId, level, kind, subId, actorId, objId, objType, energy, maxEnergy, critical, slot, damageX, damageY,
            comboStep, attackRow, skillRow, skillRowAlt, specialRow, strikeRow, finalRow, pathIndex;
    public int frameIndex, frameTimer, damage, lastDamage, damageTimer, popupIndex, hitTicks, flashTimer, chargeTicks, stunTicks,
            cooldown, healTicks, bannerSteps, waitTimer, stepCounter, drawOffsetY, altFrame, altTick, moveSpeed;
    public boolean animDone, flipX, flipY, visible, alive, active, hit, stunned, dashing;
    public short[][] popups;
    public int[][] path;
    /** Drift of a damage popup by age 0-12: [age][0] sideways, [age][1] rise, in pixels. */
    public static int[][] popupOffsets = {
        {0, 0}, {1, 6}, {2, 11}, {3, 16}, {4, 20}, {5, 23}, {6, 26},
        {7, 28}, {8, 30}, {9, 31}, {10, 32}, {11, 32}, {12, 32}
    };
    public Attribute[] attrs;
    public Attribute stunEffect, dizzyEffect, knockEffect;
    /** The cast aura (effect 5) and the spark over it (effect 6); GameCanvas.loadAnimations sets them. */
    public static Attribute castAura = new Attribute(), castSpark = new Attribute();

    /**
     * Row of each action code 0-26 for the facings {up, left or right, down}. Left and right share
     * a row: the drawing code mirrors it. Map codes: 0 stand, 1 walk, 16 run. Battle codes: 4 idle,
     * 5 attack, 6 cast, 7 hurt, 13 die, 15 walk, 19-26 skills. Unused codes stand.
     */
    static final short[][] ACTION_ROWS = {
        {1, 2, 0}, {4, 5, 3}, {1, 2, 0}, {1, 2, 0}, {24, 24, 24}, {7, 7, 7}, {29, 29, 29}, {26, 26, 26},
        {1, 2, 0}, {1, 2, 0}, {1, 2, 0}, {1, 2, 0}, {1, 2, 0}, {27, 27, 27}, {1, 2, 0}, {25, 25, 25},
        {22, 23, 21}, {1, 2, 0}, {1, 2, 0}, {30, 30, 30}, {18, 18, 18}, {19, 19, 19}, {29, 29, 29}, {48, 48, 48},
        {49, 49, 49}, {50, 50, 50}, {20, 20, 20}
    };

    public Actor() {
        this.visible = true;
        this.alive = true;
        this.active = true;
        // Popups, the critical number and the heal number start aged out, so nothing is drawn.
        this.popups = new short[10][2];
        for (int i = 0; i < this.popups.length; i++) {
            this.popups[i][0] = 12;
        }
        this.damageTimer = 12;
        this.healTicks = 10;
        this.attrs = new Attribute[4];
        for (int i = 0; i < this.attrs.length; i++) {
            this.attrs[i] = new Attribute();
        }
        this.stunEffect = new Attribute();
        this.stunEffect.setAnimation(13);
        this.dizzyEffect = new Attribute();
        this.dizzyEffect.setAnimation(14);
        this.knockEffect = new Attribute();
        this.knockEffect.setAnimation(15);
        // The row a dead hero holds after the death row.
        this.finalRow = 28;
    }

    public abstract void render(Graphics g);

    /** Drawn over a map actor after its frame; nothing is drawn there in this game. */
    public void drawOverlay(Graphics g) {
    }

    public void setActionMode(byte mode) {
        this.phase = mode;
    }

    public byte getActionMode() {
        return this.phase;
    }

    /** 0 up, 1 right, 2 down, 3 left. The row changes on the next refreshAnimation. */
    public void setDirection(byte dir) {
        this.direction = dir;
    }

    public byte getDirection() {
        return this.direction;
    }

    /** Picks the row of the action code and facing, and plays it from its first step. */
    public void refreshAnimation() {
        final short[] rows = Actor.ACTION_ROWS[this.phase];
        switch (this.direction) {
            case 0:
                this.setAction(rows[0]);
                break;
            case 2:
                this.setAction(rows[2]);
                break;
            default:
                this.setAction(rows[1]);
                break;
        }
    }

    /**
     * Back to the first step of the row, and the combo row counters back to the rows their loops
     * wrap to (by typeId: 0-7 heroes and allies, 60 and up enemies). The done flag is kept.
     */
    public void resetAnimation() {
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.attackRow = 7;
        this.skillRow = 11;
        this.skillRowAlt = 12;
        this.specialRow = 30;
        this.strikeRow = 12;
        switch (this.typeId) {
            case 0:
                this.skillRow = 41;
                this.strikeRow = 33;
                break;
            case 1:
                this.attackRow = 8;
                this.skillRow = 14;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                this.attackRow = 8;
                break;
            case 7:
                this.attackRow = 9;
                break;
            case 60:
            case 61:
                this.skillRow = 5;
                break;
            case 71:
                this.attackRow = 8;
                break;
            default:
                break;
        }
    }

    /** Plays the given row from its first step. */
    public void setAction(short row) {
        this.animRow = row;
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.animDone = false;
    }

    /** True from the draw on which the row wrapped back to its first step until the next draw. */
    public boolean isAnimFinished() {
        return this.animDone;
    }

    /** Places the actor at map pixels (x, y). */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.updateBounds();
    }

    /** Places the actor at the centre of the tile in the given row and column. */
    public void setTile(int row, int col) {
        this.tileX = col;
        this.tileY = row;
        this.posX = TileMap.tileWidth * col + (TileMap.tileWidth >> 1);
        this.posY = TileMap.tileHeight * row + (TileMap.tileHeight >> 1);
    }

    /** Brings the tile column and row in step with the map position. */
    public void updateBounds() {
        this.tileX = this.posX / TileMap.tileWidth;
        this.tileY = this.posY / TileMap.tileHeight;
    }

    /** Faces the larger axis of a move by (dx, dy); x wins a tie. No move keeps the facing. */
    public void faceToward(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return;
        }
        if (Math.abs(dx) >= Math.abs(dy)) {
            this.direction = (byte) (dx > 0 ? 1 : 3);
        }
        else {
            this.direction = (byte) (dy > 0 ? 2 : 0);
        }
    }

    /**
     * Box number index of the given type (0 attack, 1 body) in the frame at step of row, as
     * {x, y, w, h} for an anchor at (x, y), mirrored around the anchor when flip is set; null when
     * the frame has no such box. paused changes nothing here.
     */
    public static int[] computeBox(Animation anim, int row, int step, int type, int index, int x, int y, boolean flip, boolean paused) {
        final short[] boxes = anim.boxes[anim.sequences[row][step]];
        int n = 0;
        for (int i = 0; i < boxes.length; i += 5) {
            if (boxes[i] == type) {
                if (n == index) {
                    final int bx = flip ? -boxes[i + 1] - boxes[i + 3] : boxes[i + 1];
                    return new int[] {x + bx, y + boxes[i + 2], boxes[i + 3], boxes[i + 4]};
                }
                n++;
            }
        }
        return null;
    }
}

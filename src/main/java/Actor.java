import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor on the map and in battle: heroes (Monster), enemies and map fighters
 * (Fighter), NPCs (Sprite) and map mechanisms (MapObject2).
 */
public abstract class Actor
{
    public int posX, posY, worldX, worldY, tileX, tileY, halfW, halfH, bodyHeight, hp;
    public byte direction, phase, actorKind, moveMode, layer, subState, spriteSet, pendingAction, castMode, speed;
    public short animRow, typeId, level, kind, subId, actorId, objId, objType, energy, maxEnergy, critical, slot, damageX, damageY,
            comboStep, attackFrame, skillFrame, skillFrameAlt, specialFrame, strikeFrame, finalFrame, pathIndex;
    public int frameIndex, frameTimer, damage, lastDamage, damageTimer, popupIndex, hitTicks, flashTimer, chargeTicks, stunTicks,
            cooldown, healTicks, bannerSteps, waitTimer, stepCounter, drawOffsetY, altFrame, altTick, moveSpeed;
    public boolean animDone, flipX, flipY, visible, alive, active, hit, stunned, dashing;
    public short[][] popups;
    public int[][] path;
    public static int[][] popupOffsets;
    public Attribute[] attrs;
    public Attribute stunEffect, dizzyEffect, knockEffect;
    public static Attribute hitSprite, shadowSprite;

    public abstract void render(Graphics g);

    public void drawOverlay(Graphics g) {
    }

    public void setActionMode(byte mode) {
        this.phase = mode;
    }

    public byte getActionMode() {
        return this.phase;
    }

    public void setDirection(byte dir) {
        this.direction = dir;
    }

    public byte getDirection() {
        return this.direction;
    }

    public void refreshAnimation() {
    }

    public void resetAnimation() {
    }

    public void setAction(short row) {
        this.animRow = row;
    }

    public boolean isAnimFinished() {
        return this.animDone;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setTile(int row, int col) {
        this.tileY = row;
        this.tileX = col;
    }

    public void updateBounds() {
    }

    public void faceToward(int dx, int dy) {
    }

    public static int[] computeBox(Animation anim, int row, int step, int type, int index, int x, int y, boolean flip, boolean paused) {
        return null;
    }
}

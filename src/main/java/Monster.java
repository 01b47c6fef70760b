/*
 * Monster is one battle participant. typeId 0 is the player's hero, steered by keys, and every
 * other type runs its own AI, with stats read from the GameData row found by findMonsterIndex (the
 * hero uses heroStats). Each tick, update fades lastDamage and tests the body box that the last
 * paint call stored in bounds against the enemies' attack boxes. It then runs the state machine
 * entered through setState, the effect machine entered through setCommand, and the action-mode
 * switch that moves the actor and reads keys for the hero. paint draws the battle sprite, state
 * effects and damage and heal numbers, advances the frame and rebuilds hitBoxes and bounds, so
 * hits register only on frames paint has boxed. render, followPath, move and stepOnMap serve the
 * tile map, where posX, posY and map collision take the place of worldX.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {

    /**
     * Index into GameCanvas.heroes of the hero that the heal skill will restore. getSkillId sets
     * it when it picks the heal skill, the constructor starts it at -1, and state 10 and setState
     * 10 index heroes with it directly, so a heal must be chosen through getSkillId before
     * entering state 10.
     */
    short healTarget;
    /**
     * Screen-space box from box set 0 of the current frame. paint clears it and rebuilds it on
     * each call, so it stays null on frames whose animation defines no set-0 box.
     */
    public int[] hitBoxes;
    /**
     * Screen-space body box from box set 1, rebuilt by each paint call. All three hit checks test
     * enemy attack boxes against it, and each returns false while it is null, so the actor cannot
     * be hit on frames without a body box.
     */
    private int[] bounds;
    /**
     * A hit from an enemy counts only when that enemy's targetIndex equals this value.
     */
    public short heroIndex = -1;
    // 1 when the last hit taken was critical, 0 otherwise
    public short critical = 0;
    /**
     * Animation data for the sprite, set by spawn or setAppearance. paint, render, currentFrame
     * and advanceFrame dereference it without a null check, so one of those setters must run
     * before the first draw.
     */
    public Animation animation = null;
    /**
     * Experience so far; isLevelUpReady compares it with getExpToLevel.
     */
    public int exp = 0;
    /**
     * While set, isTargetInRange aims at the front enemy and setState 8 and 9 turn toward it. The
     * skill loop wrap, the setState 9 check for a dead target, and commands 1, 3 and 8 clear it.
     */
    public boolean carrying = false;
    /**
     * Item ids, one per slot. Every stat getter adds the matching GameData item column for each id
     * above 0, so 0 or a negative id leaves a slot empty. equipDefaultWeapon fills slot 0.
     */
    public int[] equipment = {0, 0, 0};
    public int[] weights = {1, 1, 1};
    /**
     * The AI in state 0 rolls for its next move only while this is true. The ends of skill
     * animations in states 8, 11, 18 and 25, and recovery in action mode 7, set it back to true.
     */
    public boolean ready = true;
    public short moveAngle = 0;
    /**
     * Number of full attack loops finished in state 3, compared with column 17 of the stat row. It
     * is zeroed when the loop limit is reached and when a hit arrives (setState 6).
     */
    public short hitCount = 0;
    public boolean attacking = false;
    public boolean dead = false;
    /**
     * Screen position of the heal number, captured when a heal lands, so that the number stays
     * where the healed hero stood even if the view scrolls.
     */
    private short healNumberX = -1;
    private short healNumberY = -1;
    public Attribute statusAttr = new Attribute();
    public Attribute hintAttr = new Attribute();
    public Attribute shieldAttr = new Attribute();
    public Attribute healEffect = new Attribute();
    public Attribute cutAttr = new Attribute();
    public Attribute labelAttr = new Attribute();
    public Attribute pathAttr = new Attribute();
    public boolean facingLeft = false;
    private boolean volleyLaunched = false;
    /**
     * The five volley shots. new Attribute[5] only makes empty slots; resetShots, setState 24,
     * paint and command 6 dereference every element, so each must be filled before a volley
     * starts.
     */
    public Attribute[] shots = new Attribute[5];
    /**
     * Set by update when a shot's turn comes and cleared by launchShot. While it is set, paint
     * draws that shot's charge animation and launches the shot once the animation finishes.
     */
    private boolean[] shotTriggered = new boolean[5];
    /**
     * True from launch until command 6 retires the shot near the focus enemy. The volley ends only
     * when all five are false again.
     */
    public boolean[] shotActive = new boolean[5];
    /**
     * The six effects of skill 8 and state 25. They share the same rule as shots: each slot must
     * hold an Attribute before resetEffects, scatterEffects or command 8 touches it.
     */
    public Attribute[] effects = new Attribute[6];
    public boolean[] effectDone = new boolean[6];
    /**
     * Ticks spent in command 8; resetEffects sets it back to 0.
     */
    public short effectCounter = 0;
    public Attribute skillAttr = new Attribute();
    /**
     * Index of the next shot to trigger, from 0 up to 4. It stops at 4, so any trigger after the
     * fifth goes to shot 4 again.
     */
    private byte shotIndex = 0;
    /**
     * Starting at 8, above shotInterval, makes the first tick of volley phase 1 trigger shot 0 at
     * once: 8 + 1 = 9 is greater than 6.
     */
    private byte shotTimer = 8;
    /**
     * After a trigger shotTimer restarts at 0 and must climb past 6, so later shots follow every 7
     * ticks: shot 0 on tick 1, shot 1 on tick 8, shot 2 on tick 15.
     */
    private byte shotInterval = 6;
    /**
     * Current AI or skill state; -1 means none. setState copies the old value to previousState
     * before changing it.
     */
    public byte state = -1;
    public byte previousState = -1;
    /**
     * Home x for the retreat in state 4, used when the player stands at x 30 or less.
     */
    public short baseX = -1;
    /**
     * Effect sub-machine run in update after the state switch, for travelling skill effects,
     * volleys and heals. It changes only through setCommand, which also prepares each command's
     * animation.
     */
    public byte command = -1;
    /**
     * Step inside the multi-phase states 10, 11, 17, 18, 24 and 25. setState 0 and 6, resetShots
     * and the hero's action mode 7 reset it to 0, and paint reads it to decide when to draw the
     * cast aura and spark.
     */
    public byte attackPhase = 0;
    /**
     * Step inside commands 3, 5 and 7. setCommand(0) and setState 0 and 6 reset it.
     */
    public byte pathPhase = 0;
    /**
     * True while the actor follows a detour path planned by stepOnMap. During that time move
     * applies steps without the tile test, and any clipping by a map object clears it.
     */
    public boolean moving = false;
    /**
     * Tile column where the last tile block happened. followPath reads it to choose which axis the
     * first two path legs move along.
     */
    private int lastTileX = 0;
    public boolean pathBlocked = false;
    private short pathEffectDelay = 0;
    /**
     * Reach used to decide that a target is close enough. isTargetInRange sets it to 45, or 60 for
     * a target of type 51, and state 5 reuses the last value.
     */
    private short targetRange = 45;
    /**
     * Ticks spent in AI state 0 since the last roll. The roll happens once it reaches column 14 of
     * the stat row.
     */
    private short idleCounter = 0;
    /**
     * Index into BattleScreen.enemies chosen by chooseTarget, findFrontEnemy or
     * BattleScreen.focusIndex. Commands 3, 5, 7 and 8, scatterEffects and action mode 26 read the
     * enemy at this index, and commands 3, 5 and 7 skip the arrival test while it is negative.
     */
    short targetSlot = 0;
    /**
     * Consecutive ticks the hero has pushed left against the x 10 edge while walking; update
     * resets it as soon as the push stops.
     */
    private byte edgePushTicks = 0;
    /**
     * Time left in the hero's flee attempt. It is set to 40 when state 12 begins and decremented
     * once per tick in update. paint draws it as a bar, and update moves the battle to phase 15
     * when it reaches 0.
     */
    private byte fleeTimer = 0;
    /**
     * drawIntro's step, 0 to 3. phaseTicks counts paints within a step, phaseIndex is the action
     * row being played, and spriteAdvancing and slideOffset drive the sliding skill panels.
     */
    private int drawPhase = 0;
    private int phaseTicks = 0;
    private int phaseIndex = 0;
    private boolean spriteAdvancing = true;
    private int slideOffset = 2;

    /**
     * GameData.init runs before any stat getter reads the tables. healTarget starts at -1 so no
     * heal target exists until getSkillId picks one.
     */
    public Monster() {
        GameData.init();
        healTarget = -1;
    }

    /**
     * Sets up the actor for a battle: half extents for map collision, bodyHeight, the sprite set
     * and animation for the type, then resets the pose and places the actor. Types without a case
     * keep the geometry and animation they already had. With keepStats true, level, hp and energy
     * are carried over unchanged.
     */
    public final void spawn(int type, int x, int y, int startLevel, int facing, boolean keepStats) {
        typeId = (short) type;
        // moveSpeed is the per-call step of followPath and moveForward; battle walking uses its
        // own speed in walk.
        moveSpeed = 8;

        switch (typeId) {
            case 0:
                halfW = 10;
                halfH = 6;
                bodyHeight = 43;
                animation = GameCanvas.shipotianAnim;
                spriteSet = 0;
                break;

            case 2:
            case 4:
                halfW = 11;
                halfH = 6;
                bodyHeight = 43;
                animation = GameCanvas.dingdangAnim;
                spriteSet = 2;
                break;

            case 6:
                halfW = 11;
                halfH = 6;
                bodyHeight = 43;
                animation = GameCanvas.dingbusiAnim;
                spriteSet = 4;
                break;

            case 7:
                halfW = 11;
                halfH = 6;
                bodyHeight = 43;
                animation = GameCanvas.baiziZaiAnim;
                spriteSet = 5;
                break;

            default:
                break;
        }

        // hp is set after level because getMaxHp multiplies per-level columns by level; reversing
        // the two lines would fill hp for the old level.
        if (!keepStats) {
            level = (short) startLevel;
            hp = getMaxHp();
            energy = 0;
        }

        // refreshAnimation runs last so that the chosen row reflects both the action mode and the
        // facing set just before it.
        resetAnimation();
        setPosition(x, y);
        setActionMode((byte) 0);
        setDirection((byte) facing);
        refreshAnimation();
    }

    /**
     * Battle-view drawing for one frame. Effects behind the sprite come first, then the sprite,
     * then state effects on top, then the frame advance and the box rebuild, and finally the
     * damage, crit and heal numbers. State 24 also launches shots and keeps command 6 running from
     * here, so the volley depends on paint being called.
     */
    public final void paint(Graphics g) {

        if (!visible) {
            return;
        }

        // Both flags are read once so the whole frame uses the same values for drawing and
        // advancing.
        final boolean paused = GameCanvas.paused;
        final boolean animating = active;

        // Clearing both boxes first means a frame with no boxes leaves them null rather than
        // keeping the last frame's boxes.
        this.hitBoxes = null;
        this.bounds = null;
        this.flipX = false;
        this.flipY = false;

        // Direction 3 is facing left; the sprite art faces right and is mirrored.
        if (this.direction == 3) {
            this.flipX = true;
        }

        // The shadow is drawn only while hp is above 0, so a dead actor has none.
        if (hp > 0) {
            g.drawImage(CharacterPanel.shadow, worldX - ScrollMap.getInstance().scrollX, worldY, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The first switch draws the cast aura behind the sprite during wind-up and charge. States
        // 10, 11 and 17 show it while attackPhase is 0 or 1, and state 18 only in phase 0.
        switch (this.state) {
            case 2:
                // flashTimer is advanced here, once per paint in state 2, and update's state 2
                // waits for it to exceed 10, so that transition counts drawn frames. The aura
                // shows while the old value is 0 to 8, which is nine paints.
                if (flashTimer++ <= 8) {
                    if (this.state != 10) {
                        Actor.castAura.draw(g, animating, worldX - ScrollMap.getInstance().scrollX, worldY);
                    }

                }
                break;
            case 10:
            case 11:
                if (this.attackPhase < 2) {
                    Actor.castAura.draw(g, animating, worldX - ScrollMap.getInstance().scrollX, worldY);
                }
                break;
            case 17:
                if (this.attackPhase < 2) {
                    Actor.castAura.draw(g, animating, worldX - ScrollMap.getInstance().scrollX, worldY);
                }
                break;
            case 18:
                if (this.attackPhase < 1) {
                    Actor.castAura.draw(g, animating, worldX - ScrollMap.getInstance().scrollX, worldY);
                }
                break;
            default:
                break;
        }
        // The sprite is drawn between the two effect switches so the aura sits under it and the
        // spark over it.
        Animation.drawFrame(g, this.animation.images, this.animation, currentFrame(), worldX - ScrollMap.getInstance().scrollX, worldY, this.flipX, false);

        switch (this.state) {
            case 2:
                // This reads flashTimer after the increment in the first switch, so the spark
                // shows for values 1 to 8, one paint fewer than the aura.
                if (flashTimer <= 8) {
                    if (this.state != 10) {
                        Actor.castSpark.draw(g, animating, worldX - ScrollMap.getInstance().scrollX + 5, worldY - 20);
                    }

                }
                break;
            case 10:
            case 11:
                if (this.attackPhase < 2) {
                    Actor.castSpark.draw(g, animating, worldX - ScrollMap.getInstance().scrollX + 5, worldY - 20);
                }
                break;
            case 17:
                if (this.attackPhase < 2) {
                    Actor.castSpark.draw(g, animating, worldX - ScrollMap.getInstance().scrollX + 5, worldY - 20);
                }
                break;
            case 18:
                if (this.attackPhase < 1) {
                    Actor.castSpark.draw(g, animating, worldX - ScrollMap.getInstance().scrollX + 5, worldY - 20);
                }
                break;
            case 19:
                // State 19 shows the skill label above the actor until update sees labelAttr
                // finish.
                this.labelAttr.draw(g, animating, worldX - ScrollMap.getInstance().scrollX, worldY - 20);
                break;
            case 20:
                // Only pending skill 25 uses the delayed path effect; other skills in state 20
                // draw nothing extra here.
                if (BattleScreen.pendingSkillId == 25) {
                    // pathEffectDelay counts in paint, so the path effect appears after 12 drawn
                    // frames. update resets it when the cut ends.
                    this.pathEffectDelay++;

                    if (this.pathEffectDelay > 11) {
                        this.pathAttr.draw(g, animating, worldX - ScrollMap.getInstance().scrollX - 30, worldY - 20);
                    }

                }
                break;
            case 24:
                if (this.attackPhase == 1) {
                    // The five shots fan out along an arc in front of the actor, and each launches
                    // once its charge animation has finished. The fifth launch sets volleyLaunched.
                    // Command 6 is set again every frame while this phase lasts.
                    if (this.shotTriggered[0]) {
                        drawEffect(g, (byte) 0, worldX - ScrollMap.getInstance().scrollX, worldY - 40, 0);

                        if (this.shots[0].isFinished()) {
                            // launchShot stores these screen coordinates as the shot's posX and
                            // posY, which is why command 6 compares shot positions with the
                            // enemy's worldX minus scrollX.
                            launchShot((byte) 0, worldX - ScrollMap.getInstance().scrollX, worldY - 40);
                        }

                    }
                    if (this.shotTriggered[1]) {
                        drawEffect(g, (byte) 1, worldX + 15 - ScrollMap.getInstance().scrollX, worldY - 30, 0);

                        if (this.shots[1].isFinished()) {
                            launchShot((byte) 1, worldX + 15 - ScrollMap.getInstance().scrollX, worldY - 30);
                        }

                    }
                    if (this.shotTriggered[2]) {
                        drawEffect(g, (byte) 2, worldX + 25 - ScrollMap.getInstance().scrollX, worldY - 20, 0);

                        if (this.shots[2].isFinished()) {
                            launchShot((byte) 2, worldX + 25 - ScrollMap.getInstance().scrollX, worldY - 20);
                        }

                    }
                    if (this.shotTriggered[3]) {
                        drawEffect(g, (byte) 3, worldX + 15 - ScrollMap.getInstance().scrollX, worldY - 10, 0);

                        if (this.shots[3].isFinished()) {
                            launchShot((byte) 3, worldX + 15 - ScrollMap.getInstance().scrollX, worldY - 10);
                        }

                    }
                    if (this.shotTriggered[4]) {
                        drawEffect(g, (byte) 4, worldX - ScrollMap.getInstance().scrollX, worldY, 0);

                        if (this.shots[4].isFinished()) {
                            launchShot((byte) 4, worldX - ScrollMap.getInstance().scrollX, worldY);
                            // volleyLaunched is set only when the fifth shot launches; update's
                            // state 24 waits for it before ending the volley.
                            this.volleyLaunched = true;
                        }

                    }
                    setCommand((byte) 6);
                }
                break;
            default:
                break;
        }

        // The frame advances only when the game is not paused and the actor is active. animDone
        // holds true only for the call in which the row wrapped back to frame 0.
        if (!paused && animating) {
            this.animDone = advanceFrame();
        }

        // Boxes are taken from the frame index after the advance, so update tests hits against the
        // frame that the next paint will show.
        if (Animation.countBoxes(this.animation, animRow, this.frameIndex, 0) > 0) {
            this.hitBoxes = new int[4];
            this.hitBoxes = Actor.computeBox(this.animation, animRow, this.frameIndex, 0, 0, worldX - ScrollMap.getInstance().scrollX, worldY, this.flipX, paused);
        }

        if (Animation.countBoxes(this.animation, animRow, this.frameIndex, 1) > 0) {
            this.bounds = new int[4];
            this.bounds = Actor.computeBox(this.animation, animRow, this.frameIndex, 1, 0, worldX - ScrollMap.getInstance().scrollX, worldY, this.flipX, paused);
        }

        // State 6 (hurt) draws the three hurt effects at the actor. State 12 draws the flee panel
        // at fixed screen positions; the 40 passed with fleeTimer is the same 40 that update loads
        // into fleeTimer when the attempt starts.
        switch (this.state) {
            case 6:
                stunEffect.draw(g, this.active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, false, false);
                knockEffect.draw(g, this.active, worldX - ScrollMap.getInstance().scrollX, worldY - 20);
                dizzyEffect.draw(g, this.active, worldX - ScrollMap.getInstance().scrollX, worldY - 20);
                break;
            case 12:
                shieldAttr.draw(g, GameCanvas.player.active, 15, 150);
                CharacterPanel.drawBar(g, 10, 158, 60, fleeTimer, false, 40);
                g.drawImage(CharacterPanel.stealIcon, 30, 143, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

        // Action mode 7 draws the same hurt effects. Update's mode 7 case hides each effect once
        // its animation finishes.
        switch (getActionMode()) {
            case 7:
                stunEffect.draw(g, this.active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, false, false);
                knockEffect.draw(g, this.active, worldX - ScrollMap.getInstance().scrollX, worldY - 20);
                dizzyEffect.draw(g, this.active, worldX - ScrollMap.getInstance().scrollX, worldY - 20);
                break;
            default:
                break;
        }

        // The charge bar shows only while tickCharge has counted at least one tick. drawChargeBar
        // draws nothing for a skill delay of 0 or less.
        if (chargeTicks > 0) {
            drawChargeBar(g, worldX - ScrollMap.getInstance().scrollX - 16, worldY + 3, getSkillDelay(), chargeTicks);
        }

        // This path shows only critical hits. damageTimer runs 0 to 12 and the number rises 4 px
        // per paint; at damageTimer 5 it sits 50 + 20 px above damageY.
        if (damageTimer < 12) {
            damageTimer++;
            if (critical == 1) {
                CharacterPanel.drawNumber(g, CharacterPanel.critDigits, Math.abs(damage), damageX, damageY - 50 - (damageTimer << 2), 10, 10);
            }
        }

        for (int n = 0; n < popups.length; n++) {
            // Each popup slot ages up to 12, so popupOffsets needs rows through index 12.
            if (popups[n][0] < 12) {
                popups[n][0]++;

                int offset;
                // Even slots use the offset as is and odd slots mirror it, so successive popups
                // fan out to alternate sides of damageX.
                if (n != 0 && n != 2 && n != 4 && n != 6 && n != 8) {
                    offset = -popupOffsets[popups[n][0]][0];
                } else {
                    offset = popupOffsets[popups[n][0]][0];
                }

                // Normal popups are drawn only when the last hit was not critical, which leaves
                // crit hits to the single crit number above.
                if (critical == 0) {
                    CharacterPanel.drawNumber(g, CharacterPanel.damageDigits, popups[n][1], damageX + offset, damageY - 50 - popupOffsets[popups[n][0]][1], 10, 10);
                }
            }

        }

        // The heal number shows for 10 paints after a heal sets healTicks to 0, rising 4 px per
        // paint. getHealAmount is recomputed each paint from the current attack and skill power.
        if (healTicks < 10) {
            healTicks++;

            CharacterPanel.drawNumber(g, CharacterPanel.healDigits, getHealAmount(), healNumberX, healNumberY - 50 - (healTicks << 2), 10, 10);
        }

    }

    /**
     * Map-view drawing. Position comes from posX and posY against the tile camera rather than
     * worldX against the battle scroll. No hit boxes are rebuilt, and the frame advances whenever
     * the game is not paused, whether or not the actor is active.
     */
    public final void render(Graphics g) {

        if (!visible) {
            return;
        }

        int x = posX - TileMap.cameraX;
        int y = posY - TileMap.cameraY;

        this.flipX = false;
        this.flipY = false;

        if (this.direction == 3) {
            this.flipX = true;
        }

        g.drawImage(CharacterPanel.shadow, x, y, Graphics.VCENTER | Graphics.HCENTER);

        Animation.drawFrame(g, this.animation.images, this.animation, currentFrame(), x, y, this.flipX, false);

        if (!GameCanvas.paused) {
            this.animDone = advanceFrame();
        }

        // drawOverlay runs after the sprite so anything it draws sits on top.
        drawOverlay(g);

    }

    /**
     * animRow picks a sequence and frameIndex a step in it; the stored value is the image frame id
     * to draw.
     */
    private int currentFrame() {
        return animation.sequences[animRow][frameIndex];
    }

    /**
     * Each call adds one tick. A frame is left once frameTimer exceeds its duration, so a duration
     * of 1 shows for 2 calls. A row of three frames with duration 1 returns true on every sixth
     * call, when the row wraps back to frame 0.
     */
    private boolean advanceFrame() {
        frameTimer++;

        if (frameTimer > animation.durations[animRow][frameIndex]) {
            frameIndex++;
            frameTimer = 0;

            // Running past the last step wraps to 0 instead of holding, so rows loop until a
            // caller changes the action.
            if (frameIndex >= animation.sequences[animRow].length) {
                frameIndex = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Applies damage from the first enemy effect whose hitRect overlaps this actor's body box and
     * whose enemy targets this actor's heroIndex. At most one hit is applied per call, and the
     * method returns true when one lands.
     */
    private boolean checkProjectileHit() {
        // attrs is inherited; with no effect list there is nothing to compare against.
        if (attrs == null) {
            return false;
        }
        if (!alive) {
            return false;
        }
        // A frame without a body box cannot be hit, which also covers the window before paint
        // builds bounds.
        if (Animation.countBoxes(animation, animRow, frameIndex, 1) == 0) {
            return false;
        }

        // The search stops at the first overlapping effect, so several overlapping effects in one
        // tick still count as one hit.
        for (int e = 0; e < BattleScreen.enemies.length; e++) {
            for (int p = 0; p < BattleScreen.enemies[e].attrs.length; p++) {
                if (BattleScreen.enemies[e].attrs[p].hitRect != null && bounds != null
                        && ImageLoader.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                                BattleScreen.enemies[e].attrs[p].hitRect[0], BattleScreen.enemies[e].attrs[p].hitRect[1],
                                BattleScreen.enemies[e].attrs[p].hitRect[2], BattleScreen.enemies[e].attrs[p].hitRect[3])
                        && heroIndex == BattleScreen.enemies[e].targetIndex) {
                    // damage is stored negative so that changeHp subtracts it. The popup shows
                    // its absolute value.
                    damage = -BattleScreen.enemies[e].calcDamage(BattleScreen.enemies[e].comboStep, BattleScreen.enemies[e].typeId, heroIndex);
                    damageTimer = 0;

                    // Damage popups use a ring of slots. popupIndex moves on before writing and
                    // cycles 0 to 9, so the eleventh hit reuses the first slot. Slot [0] is the
                    // age in ticks and [1] is the value shown.
                    popupIndex++;
                    if (popupIndex > 9) {
                        popupIndex = 0;
                    }
                    popups[popupIndex][0] = 0;
                    popups[popupIndex][1] = (short) Math.abs(damage);

                    changeHp(damage);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same as checkProjectileHit but for enemy projectiles, and only from enemies in attackPhase 3.
     * It also sets hit and lastDamage.
     */
    private boolean checkSkillHit() {
        if (!alive) {
            return false;
        }
        // The body-box rule is the same as in checkProjectileHit.
        if (Animation.countBoxes(animation, animRow, frameIndex, 1) == 0) {
            return false;
        }

        // One roll per call is shared by every shot tested. It is added to the negative damage, so
        // it shrinks the hit: calcDamage 20 with a roll of 2 gives -18.
        final int roll = ImageLoader.random(3);

        for (int e = 0; e < BattleScreen.enemies.length; e++) {
            for (int p = 0; p < BattleScreen.enemies[e].projectiles.length; p++) {
                // Projectiles count only while their owner is in attackPhase 3, so shots still on
                // screen in other phases do not hurt.
                if (BattleScreen.enemies[e].attackPhase == 3 && BattleScreen.enemies[e].projectiles[p].hitRect != null && bounds != null
                        && ImageLoader.intersects(bounds[0], bounds[1], bounds[2], bounds[3],
                                BattleScreen.enemies[e].projectiles[p].hitRect[0], BattleScreen.enemies[e].projectiles[p].hitRect[1],
                                BattleScreen.enemies[e].projectiles[p].hitRect[2], BattleScreen.enemies[e].projectiles[p].hitRect[3])
                        && heroIndex == BattleScreen.enemies[e].targetIndex) {
                    hit = true;
                    damage = -BattleScreen.enemies[e].calcDamage(BattleScreen.enemies[e].comboStep, BattleScreen.enemies[e].typeId, heroIndex) + roll;
                    damageTimer = 0;

                    popupIndex++;
                    if (popupIndex > 9) {
                        popupIndex = 0;
                    }
                    popups[popupIndex][0] = 0;
                    popups[popupIndex][1] = (short) Math.abs(damage);

                    // lastDamage keeps the size of the hit; update fades it by 1% of max HP per
                    // tick.
                    lastDamage = Math.abs(damage);
                    changeHp(damage);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Melee check against each enemy's hitRectA. It runs only while the actor is active and not in
     * action mode 21, and needs a body box in the current frame. It does not compare heroIndex, so
     * any actor whose body overlaps hitRectA is hit.
     */
    private boolean checkMeleeHit() {
        if (active && getActionMode() != 21) {
            if (Animation.countBoxes(this.animation, animRow, frameIndex, 1) == 0) {
                return false;
            }
            for (int e = 0; e < BattleScreen.enemies.length; e++) {
                if (BattleScreen.enemies[e].hitRectA != null && bounds != null
                        && ImageLoader.intersects(bounds[0], bounds[1], bounds[2], bounds[3], BattleScreen.enemies[e].hitRectA[0],
                                BattleScreen.enemies[e].hitRectA[1], BattleScreen.enemies[e].hitRectA[2], BattleScreen.enemies[e].hitRectA[3])) {
                    // comboStep is stepped on the focus enemy before damage is computed, so when
                    // that enemy is the attacker its new step selects the bonus below.
                    BattleScreen.enemies[BattleScreen.focusIndex].comboStep++;

                    // Attackers in state 11 use their own calcDamage. All others go
                    // through the combo bonus table below.
                    if (BattleScreen.enemies[e].state == 11) {
                        hit = true;
                        damage = -BattleScreen.enemies[e].calcDamage(BattleScreen.enemies[e].comboStep, BattleScreen.enemies[e].typeId, heroIndex);
                    } else {
                        Fighter attacker = BattleScreen.enemies[e];
                        short step = attacker.comboStep;
                        short type = attacker.typeId;
                        short hero = heroIndex;

                        // combo bonus per attacker type
                        int bonus = 0;
                        // Bonuses exist only for attacker types 10, 11 and 12 and combo steps 0 to
                        // 2; any other type or step adds 0.
                        switch (type) {
                            case 10:
                                switch (step) {
                                    case 0:
                                        bonus = 10;
                                        break;
                                    case 1:
                                        bonus = 8;
                                        break;
                                    case 2:
                                        bonus = 27;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 11:
                                switch (step) {
                                    case 0:
                                        bonus = 3;
                                        break;
                                    case 1:
                                        bonus = 4;
                                        break;
                                    case 2:
                                        bonus = 5;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 12:
                                switch (step) {
                                    case 0:
                                        bonus = 9;
                                        break;
                                    case 1:
                                        bonus = 5;
                                        break;
                                    case 2:
                                        bonus = 6;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }

                        // Plain damage is attack - defense + bonus. A crit multiplies it by
                        // critScale / 10: attack 40, defense 25, bonus 10 and critScale 15 give 25
                        // normally and 25 * 15 / 10 = 37 on a crit.
                        short attack = attacker.getAttack();
                        short defense = GameCanvas.heroes[hero].getDefense();
                        short critScale = GameData.enemyStats[Fighter.findStatIndex(attacker.typeId)][7];
                        short dealt;

                        // Column 8 of the attacker's stat row is its crit chance in percent,
                        // compared with a roll against 100.
                        if (ImageLoader.random(100) < GameData.enemyStats[Fighter.findStatIndex(attacker.typeId)][8]) {
                            // critical is written on the struck hero's record; paint reads it to
                            // choose crit digits or plain popups. The state 11 branch above leaves
                            // it unchanged.
                            GameCanvas.heroes[hero].critical = 1;
                            dealt = (short) ((attack - defense + bonus) * critScale / 10);
                        } else {
                            GameCanvas.heroes[hero].critical = 0;
                            dealt = (short) (attack - defense + bonus);
                        }

                        // The floor of 1 means a hit never deals 0 or heals, even when defense is
                        // higher than attack plus bonus.
                        if (dealt <= 0) {
                            dealt = 1;
                        }

                        // The debug flag replaces the result after the floor, so the debug value
                        // is used whatever the stats say.
                        if (BattleScreen.debugDamage) {
                            dealt = (short) (10 + ImageLoader.random(10));
                        }
                        this.damage = -dealt;
                    }

                    // This path writes the current popup slot first and then advances popupIndex,
                    // wrapping to 0 after 5.
                    damageTimer = 0;
                    popups[popupIndex][0] = 0;
                    // The popup value is written only for a non-critical hit; a crit slot keeps
                    // its old value, and paint does not draw popups while critical is 1.
                    if (critical == 0) {
                        popups[popupIndex][1] = (short) Math.abs(damage);
                    }
                    popupIndex++;
                    if (popupIndex > 5) {
                        popupIndex = 0;
                    }

                    lastDamage = Math.abs(damage);
                    changeHp(damage);
                    return true;
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Adds a signed amount: damage arrives negative and heals positive. The result is clamped to 0
     * and getMaxHp, so hp 90 with max 100 plus 25 ends at 100.
     */
    private void changeHp(int amount) {
        hp += amount;

        if (hp < 0) {
            hp = 0;
        }

        if (hp >= getMaxHp()) {
            hp = getMaxHp();
        }
    }

    /**
     * Adds energy toward the next rageLevel. Does nothing when skillSlots[0][1] is negative or
     * rageLevel already equals the cap for the player's level.
     */
    public final void gainPoints(int amount) {
        // A negative value in skillSlots[0][1] turns rage gain off.
        if (BattleScreen.skillSlots[0][1] < 0) {
            return;
        }
        if (BattleScreen.rageLevel == BattleScreen.comboTier(GameCanvas.player.level)) {
            return;
        }

        energy += amount;

        if (energy <= 0) {
            energy = 0;
        }

        // Reaching the threshold resets energy to 0, so any excess is lost: with threshold 100,
        // energy 95 plus 10 gains one level and ends at 0, not 5. chargeCosts needs an entry for
        // every level below the cap.
        if (energy >= BattleScreen.chargeCosts[BattleScreen.rageLevel]) {
            energy = 0;

            // The cap is comboTier of the player's level, so a low-level player reaches the cap
            // sooner.
            if (BattleScreen.rageLevel < BattleScreen.comboTier(GameCanvas.player.level)) {
                BattleScreen.rageLevel++;

                if (BattleScreen.rageLevel == BattleScreen.comboTier(GameCanvas.player.level)) {
                    energy = 0;
                }
            }
        }

    }

    /**
     * Places the travelling effect at the actor before a command moves it. Kind 3 puts attrs[2]
     * there for command 3, and kinds 5 and 7 show pathAttr there for commands 5 and 7. Any other
     * kind does nothing.
     */
    private void placeEffect(byte kind) {
        switch (kind) {
            case 3:
                this.attrs[2].posX = worldX;
                this.attrs[2].posY = worldY;
                break;
            case 5:
            case 7:
                this.pathAttr.visible = true;
                this.pathAttr.posX = worldX;
                this.pathAttr.posY = worldY;
                return;
            default:
                break;
        }
    }

    /**
     * One battle tick. The order is the lastDamage fade, the hero's flee check, the AI block for
     * non-hero types, the timers, the hero's own hit checks, the command switch, a second state
     * switch for hero and cinematic states, and finally the action-mode switch. The AI block reads
     * bounds, so hits use the boxes from the last paint.
     */
    public final void update() {

        // lastDamage fades by 1% of max HP per tick; max HP 250 lowers it by 2 each tick.
        if (lastDamage > 0) {
            lastDamage -= getMaxHp() / 100;
        }

        // Phase 19 freezes all logic except the lastDamage fade above.
        if (BattleScreen.getInstance().getState() == 19) {
            return;
        }

        // The flee check runs only for the hero, outside state 12, with no menu, dialog or battle
        // end showing and with GameCanvas.activeMenu not -1.
        if (state != 12 && !BattleScreen.showingMenu && !BattleScreen.showingDialog && !BattleScreen.finished && GameCanvas.activeMenu != -1) {
            if (typeId == 0) {
                if (direction == 3 && worldX <= 10 && getActionMode() == 15) {
                    // The post-increment compares the old value, so state 12 starts on the twelfth
                    // consecutive tick of pushing left at x 10 or less while walking.
                    if (edgePushTicks++ > 10) {
                        edgePushTicks = 0;
                        fleeTimer = 40;
                        setState((byte) 12);
                    }
                } else {
                    edgePushTicks = 0;
                }
            }
        }

        // Non-hero types run their AI here, except during battle phases 1 and 2.
        if (typeId != 0
                && BattleScreen.getInstance().getState() != 1
                && BattleScreen.getInstance().getState() != 2) {

            // Energy rises only on even frames, while alive and active, and not during battle
            // phase 12, states 8 and 9, a pending secret art or an energy freeze.
            if (hp > 0
                    && BattleScreen.getInstance().getState() != 12
                    && state != 9 && state != 8
                    && !BattleScreen.secretArtPending
                    && GameCanvas.frameCounter % 2 == 0
                    && this.active
                    && !BattleScreen.energyFrozen) {

                // Column 20 is the per-gain amount. In boss mode type 6 gains a fixed 4 instead.
                final short energyGain = GameData.monsterStats[findMonsterIndex(typeId)][20];

                if (BattleScreen.bossMode) {
                    if (this.typeId == 6) {
                        energy += 4;
                    } else {
                        energy += energyGain;
                    }
                } else {
                    energy += energyGain;
                }

                // The cap keeps energy at maxEnergy, which isEnergyFull compares against.
                if (energy >= maxEnergy) {
                    energy = maxEnergy;
                }
            }

            // The || skips the projectile check whenever a melee hit lands, but the skill check
            // below still runs, so two hits can land in one tick.
            if (checkMeleeHit() || checkProjectileHit()) {
                setState((byte) 6);
            }
            if (checkSkillHit()) {
                setState((byte) 6);
            }

            // An actor with no hp that is not in hit reaction drops back to mode 4; state 6 then
            // takes it to death.
            if (hp <= 0 && getActionMode() != 7) {
                setActionMode((byte) 4);
            }

            switch (this.state) {
                case 0:
                    // The AI thinks only while ready, unhit, with enemyAi on and outside battle
                    // phases 1, 2, 14, 16, 17 and 18.
                    if (this.ready
                            && BattleScreen.getInstance().getState() != 14
                            && BattleScreen.getInstance().getState() != 16
                            && BattleScreen.getInstance().getState() != 18
                            && BattleScreen.getInstance().getState() != 17
                            && BattleScreen.enemyAi
                            && !this.hit
                            && BattleScreen.getInstance().getState() != 1) {
                        if (BattleScreen.getInstance().getState() == 2) {
                            break;
                        }

                        // Every column-14 ticks the actor rolls once, and columns 15 and 16 act as
                        // cumulative thresholds. With 30 and 70, a roll under 30 starts a skill
                        // (state 2), 30 to 69 starts an advance (state 1), and anything else
                        // re-enters state 0, which also resets flashTimer and both phases. Both
                        // thresholds are cast to byte, so table values above 127 wrap negative.
                        byte roll = (byte) ImageLoader.random(100);
                        byte skillThreshold = (byte) GameData.monsterStats[findMonsterIndex(this.typeId)][15];
                        byte advanceThreshold = (byte) GameData.monsterStats[findMonsterIndex(this.typeId)][16];

                        this.idleCounter++;

                        // Column 14 is the think interval in ticks, so a value of 20 gives one
                        // roll every 20 ticks spent in state 0.
                        if (this.idleCounter >= GameData.monsterStats[findMonsterIndex(this.typeId)][14]) {
                            this.idleCounter = 0;

                            if (roll < skillThreshold) {
                                setState((byte) 2);
                                break;
                            }
                            if (roll < advanceThreshold) {
                                setState((byte) 1);
                                break;
                            }
                            setState((byte) 0);
                        }
                    }

                    break;
                case 1:
                    // State 1 is the advance. The walking itself comes from action mode 15 at the
                    // end of update, so here only arrival is checked.
                    if (isTargetInRange()) {
                        setActionMode((byte) 5);
                        refreshAnimation();
                        setState((byte) 3);
                        break;
                    }
                    // An advance that reaches the map's width without finding a target in range
                    // turns into a retreat.
                    if (worldX >= ScrollMap.mapWidth) {
                        setState((byte) 4);
                    }

                    break;
                case 2:
                    // canUseSkill is false only for a negative skill delay. In that case
                    // tickCharge returns true at once and sets pendingAction to 1, and the move to
                    // state 9 waits until flashTimer exceeds 10.
                    if (canUseSkill()) {
                        setState((byte) 9);
                        break;
                    }
                    if (tickCharge(getSkillDelay()) && this.flashTimer > 10) {
                        this.flashTimer = 0;
                        setState((byte) 9);
                    }

                    break;
                case 3:
                    if (isAnimFinished()) {

                        // Column 17 is the number of full attack loops before retreating. Each
                        // animation end steps attackRow and wraps it: type 1 runs 8 to 12, types
                        // 2 to 6 run 8 to 9, and type 7 runs 9 to 10. comboStep counts the steps
                        // within a loop and feeds the damage tables.
                        if (hitCount < GameData.monsterStats[findMonsterIndex(this.typeId)][17]) {
                            this.comboStep++;
                            short type = this.typeId;
                            setAction(++this.attackRow);
                            switch (type) {
                                case 1:
                                    if (this.attackRow > 12) {
                                        this.attackRow = 8;
                                        this.hitCount++;
                                        this.comboStep = 0;
                                    }

                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    if (this.attackRow > 9) {
                                        this.attackRow = 8;
                                        this.hitCount++;
                                        this.comboStep = 0;
                                    }

                                    break;
                                case 7:
                                    if (this.attackRow > 10) {
                                        this.attackRow = 9;
                                        this.hitCount++;
                                        this.comboStep = 0;
                                    }

                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        // After the last loop the counter is cleared for the next attack, and the
                        // actor retreats.
                        this.hitCount = 0;
                        setState((byte) 4);
                    }
                    break;
                case 4: {
                    // extraGap adds 30 px to the gap only when there are more than two heroes,
                    // formation is non-zero and the player is past x 30.
                    int extraGap = 0;
                    if (GameCanvas.heroes.length > 2) {
                        if (BattleScreen.formation != 0 && GameCanvas.player.worldX > 30) {
                            extraGap = 30;
                        } else {
                            extraGap = 0;
                        }
                    }

                    boolean finished;

                    // Retreat stop point, first match wins. If the player is at x 30 or less, the
                    // actor goes back to baseX. If the player is under 64 with a non-zero
                    // formation, it stops at baseX + 30, or 30 more for types 2 and 4. Otherwise
                    // it stops 30 + extraGap px left of the player: a player at 100 with extraGap 30
                    // gives 40. When an earlier position is not yet reached, the player-relative
                    // check still applies. On stage 18 the last case ends the retreat without
                    // snapping worldX.
                    check: {
                        if (GameCanvas.player.worldX <= 30) {
                            if (worldX <= this.baseX) {
                                worldX = this.baseX;
                                finished = true;
                                break check;
                            }

                        } else if (GameCanvas.player.worldX < 64 && BattleScreen.formation != 0) {
                            int typeOffset;

                            if (this.typeId != 2 && this.typeId != 4) {
                                typeOffset = 0;
                            } else {
                                typeOffset = 30;
                            }

                            if (worldX <= this.baseX + 30 + typeOffset) {
                                worldX = this.baseX + 30 + typeOffset;
                                finished = true;
                                break check;
                            }

                        }

                        if (worldX <= GameCanvas.player.worldX - 30 - extraGap) {
                            if (GameCanvas.stageId != 18) {
                                worldX = GameCanvas.player.worldX - 30 - extraGap;
                            }

                            finished = true;
                        } else {
                            finished = false;
                        }
                    }

                    // A finished retreat marks formation 1, which updateFormation later reads.
                    if (finished) {
                        BattleScreen.formation = 1;
                        setState((byte) 0);
                    }

                    break;
                }
                case 5:
                    // State 5 re-advances toward the focus enemy and compares with the targetRange
                    // left by the last isTargetInRange call; the movement again comes from action
                    // mode 15.
                    if (BattleScreen.enemies[BattleScreen.focusIndex].worldX - worldX <= this.targetRange) {
                        setActionMode((byte) 5);
                        refreshAnimation();
                        setState((byte) 3);
                    }
                    break;
                case 6:
                    // The hurt state ends only after more than 10 hitTicks and a finished
                    // animation. previousState is the state the hit interrupted.
                    if (this.hitTicks > 10 && isAnimFinished()) {
                        if (hp > 0) {
                            this.hitTicks = 0;
                            if (this.previousState == 4) {
                                // Column 18 is the percent chance that an actor hit while
                                // retreating turns around and attacks again instead of carrying
                                // on.
                                if (ImageLoader.random(100) < GameData.monsterStats[findMonsterIndex(this.typeId)][18]) {
                                    setState((byte) 5);
                                    break;
                                }
                                setState((byte) 4);
                                break;
                            }
                            // pendingAction 0 marks an interrupted advance, which resumes as state
                            // 1. pendingAction 1 marks a skill with a negative delay, which goes
                            // back to state 2.
                            if (this.pendingAction != -1) {
                                if (this.pendingAction == 0) {
                                    setState((byte) 1);
                                }
                                if (this.pendingAction == 1) {
                                    setState((byte) 2);
                                }
                                break;
                            }
                            // With nothing pending, an actor still left of the player goes back to
                            // idle; one to the right of the player retreats.
                            if (worldX < GameCanvas.player.worldX) {
                                BattleScreen.formation = 1;
                                setState((byte) 0);
                                break;
                            }
                            setState((byte) 4);
                            break;
                        }
                        // No hp left once the hurt animation has played means death.
                        setState((byte) 7);
                    }
                    break;
                case 7:
                    // Death state: holds finalRow once the animation ends.
                    if (isAnimFinished()) {
                        setAction(finalRow);
                    }
                    break;
                case 8:
                    if (isAnimFinished()) {
                        short type = this.typeId;
                        // Skill melee loop. skillRow steps on each animation end and wraps: type
                        // 1 goes past 19 back to 14, and types 2, 4 and 6 go past 13 back to 11.
                        // On the wrap every enemy's hit flag is cleared so the next skill can
                        // hit them again.
                        this.comboStep++;
                        setAction(++this.skillRow);
                        switch (type) {
                            case 1:
                                if (this.skillRow > 19) {
                                    this.skillRow = 14;
                                    this.comboStep = 0;

                                    if (this.carrying) {
                                        this.carrying = false;
                                    }

                                    for (int e = 0; e < BattleScreen.enemies.length; e++) {
                                        BattleScreen.enemies[e].hit = false;
                                    }

                                    setState((byte) 4);
                                }
                                break;
                            case 2:
                            case 4:
                            case 6:
                                if (this.skillRow > 13) {
                                    this.comboStep = 0;
                                    this.skillRow = 11;

                                    if (this.carrying) {
                                        this.carrying = false;
                                    }

                                    for (int e = 0; e < BattleScreen.enemies.length; e++) {
                                        BattleScreen.enemies[e].hit = false;
                                    }

                                    setState((byte) 4);

                                    // In boss mode the end of this melee skill loop also ends the
                                    // turn and moves the battle to phase 22.
                                    if (BattleScreen.bossMode) {
                                        BattleScreen.getInstance().endTurn();
                                        BattleScreen.setState((byte) 22);
                                        BattleScreen.phaseTimer = 0;
                                    }
                                }

                                break;
                            default:
                                break;
                        }
                        // ready is set on every animation end in state 8, not only when the loop
                        // wraps.
                        this.ready = true;
                    }

                    break;
                case 9:
                    // When carrying while facing left and the slot's enemy is dead, the carry is
                    // dropped and the target falls back to BattleScreen.focusIndex.
                    if (this.carrying && getDirection() == 3 && !BattleScreen.enemies[this.targetSlot].alive) {
                        this.carrying = false;
                        this.targetSlot = BattleScreen.focusIndex;
                    }

                    // Skills 8, 13 and 18 are ranged casts (state 11), and 11, 12, 17 and 19 are
                    // melee skills that wait in state 9 until the target is in range. Skill 14 is
                    // the heal (state 10). Any other id leaves the actor in state 9. bannerSteps 4
                    // starts the growing name banner in paintSkillName.
                    switch (getSkillId()) {
                        case 8:
                        case 13:
                        case 18:
                            this.bannerSteps = 4;
                            setState((byte) 11);
                            break;
                        case 11:
                            if (isTargetInRange()) {
                                setActionMode((byte) 6);
                                refreshAnimation();
                                this.bannerSteps = 4;
                                setState((byte) 8);
                            }
                            break;
                        case 12:
                        case 17:
                        case 19:
                            if (isTargetInRange()) {
                                setActionMode((byte) 6);
                                refreshAnimation();
                                this.bannerSteps = 4;
                                setState((byte) 8);
                            }
                            break;
                        case 14:
                            this.bannerSteps = 4;
                            setState((byte) 10);
                            break;
                        default:
                            break;
                    }

                    break;
                case 10:
                    // The heal has two steps: phase 0 charges for the skill delay, and phase 1
                    // waits for the cast animation and then applies the heal.
                    switch (this.attackPhase) {
                        case 0:
                            if (tickCharge(getSkillDelay())) {
                                attackPhase = 1;
                            }
                            break;
                        case 1:
                            if (isAnimFinished()) {
                                // Clearing healEffect.finished restarts the heal effect that
                                // command 4 waits on.
                                this.healEffect.finished = false;
                                this.healNumberX = (short) (GameCanvas.heroes[this.healTarget].worldX - ScrollMap.getInstance().scrollX);
                                this.healNumberY = (short) GameCanvas.heroes[this.healTarget].worldY;
                                setCommand((byte) 4);
                                this.healTicks = 0;
                                // The heal amount is getAttack * skill power / 100, applied
                                // through the healed hero's changeHp, so it cannot push hp past
                                // max.
                                GameCanvas.heroes[this.healTarget].changeHp(getHealAmount());
                                setState((byte) 0);
                                this.attackPhase = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                    // Ranged cast: phase 0 waits out the wind-up, phase 1 charges and switches to
                    // the release pose, and phase 2 resolves the skill when the release animation
                    // ends.
                    switch (this.attackPhase) {
                        case 0:
                            if (isAnimFinished()) {
                                // Type 7 has no mode 23 or 24 poses; it stays on mode 6 and then
                                // mode 4, and keeps that pose through the charge.
                                if (typeId != 7) {
                                    setActionMode((byte) 23);
                                    refreshAnimation();
                                    attackPhase = 1;
                                } else {
                                    setActionMode((byte) 6);
                                    if (isAnimFinished()) {
                                        setActionMode((byte) 4);
                                        refreshAnimation();
                                        attackPhase = 1;
                                    }
                                }
                            }
                            break;
                        case 1:
                            if (tickCharge(getSkillDelay())) {
                                if (typeId != 7) {
                                    setActionMode((byte) 24);
                                    refreshAnimation();
                                }
                                attackPhase = 2;
                            }
                            break;
                        case 2:
                            if (isAnimFinished()) {
                                attackPhase = 0;

                                switch (getSkillId()) {
                                    // Skill 8 scatters six effects around the target and starts
                                    // command 8 to rain them. The effects are reset first only
                                    // when not carrying.
                                    case 8:
                                        ready = true;

                                        if (!carrying) {
                                            resetEffects();
                                        }

                                        scatterEffects();
                                        setCommand((byte) 8);

                                        if (worldX < GameCanvas.player.worldX) {
                                            setState((byte) 0);
                                        } else {
                                            setState((byte) 4);
                                        }
                                        attackPhase = 0;
                                        break;
                                    // Skills 13 and 18 fire attrs[2] from the actor toward
                                    // targetSlot through command 3.
                                    case 13:
                                    case 18:
                                        this.attrs[2].visible = true;

                                        if (!carrying) {
                                            // Without a carry the target is picked again at
                                            // release time, so it may differ from the target
                                            // chosen when the cast began.
                                            this.targetSlot = chooseTarget();
                                        }

                                        placeEffect((byte) 3);
                                        setCommand((byte) 3);
                                        setState((byte) 0);
                                        break;
                                    default:
                                        setState((byte) 0);
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    // A shorter cast with no wind-up: phase 0 charges straight into the release
                    // pose. For skills 8, 13 and 18 the release fires attrs[2] through command 3.
                    switch (this.attackPhase) {
                        case 0:
                            if (tickCharge(getSkillDelay())) {
                                setActionMode((byte) 24);
                                refreshAnimation();
                                attackPhase = 1;
                            }
                            break;
                        case 1:
                            if (isAnimFinished()) {
                                attackPhase = 0;
                                ready = true;
                                switch (getSkillId()) {
                                    case 8:
                                    case 13:
                                    case 18:
                                        this.attrs[2].visible = true;
                                        placeEffect((byte) 3);
                                        setCommand((byte) 3);
                                        break;
                                    default:
                                        break;
                                }

                                if (worldX < GameCanvas.player.worldX) {
                                    setState((byte) 0);
                                } else {
                                    setState((byte) 4);
                                }

                            }
                            break;
                        default:
                            break;
                    }

                    break;
                case 25:
                    // In state 25, phase 1 calls scatterEffects on every tick until the animation
                    // ends, so the effects' actions and x positions are re-rolled each tick.
                    switch (this.attackPhase) {
                        case 0:
                            if (tickCharge(getSkillDelay())) {
                                setActionMode((byte) 6);
                                refreshAnimation();
                                attackPhase = 1;
                            }
                            break;
                        case 1:
                            scatterEffects();

                            if (isAnimFinished()) {
                                attackPhase = 0;
                                ready = true;

                                setCommand((byte) 8);

                                if (worldX < GameCanvas.player.worldX) {
                                    setState((byte) 0);
                                } else {
                                    setState((byte) 4);
                                }

                            }
                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }
        }

        // Both timers count down even while the AI block is skipped, and both stop at 0.
        if (cooldown > 0) {
            cooldown--;
        }

        if (fleeTimer > 0) {
            fleeTimer--;
        }

        // A dead actor skips the hero hit checks, commands and action modes below.
        if (!alive) {
            return;
        }

        // The hero reacts to a hit through action mode 7 rather than state 6. The same || rule
        // means a melee hit skips the projectile check in that tick.
        if (typeId == 0 && (checkMeleeHit() || checkProjectileHit())) {
            setActionMode((byte) 7);
            refreshAnimation();
        }

        if (typeId == 0 && checkSkillHit()) {
            setActionMode((byte) 7);
            refreshAnimation();
        }

        switch (command) {
            // Command 1 clears every enemy's hit flag and the carry, then returns to command 0 at
            // once.
            case 1:
                for (int e = 0; e < BattleScreen.enemies.length; e++) {
                    BattleScreen.enemies[e].hit = false;
                }

                this.carrying = false;
                setCommand((byte) 0);
                break;
            // Command 2 waits for attrs[0], which setCommand starts on animation 9, then releases
            // the hero's skill selection.
            case 2:
                if (attrs[0].isFinished()) {
                    for (int e = 0; e < BattleScreen.enemies.length; e++) {
                        BattleScreen.enemies[e].hit = false;
                    }

                    BattleScreen.skillQueued = false;
                    BattleScreen.selectedSkill = -1;
                    setCommand((byte) 0);
                }
                break;
            case 3:
                // Command 3 moves attrs[2] 30 px per tick toward the target and hides it once it
                // passes the target's worldX. Phase 1 then clears the hit flags,
                // companionSkillQueued and carrying.
                switch (pathPhase) {
                    case 0:
                        if (!isTargetLeft(targetSlot)) {
                            facingLeft = false;
                            attrs[2].posX += 30;

                            if (targetSlot >= 0 && attrs[2].posX >= BattleScreen.enemies[targetSlot].worldX) {
                                attrs[2].visible = false;
                                pathPhase = 1;
                            }
                            break;
                        }

                        facingLeft = true;
                        attrs[2].posX -= 30;

                        if (targetSlot >= 0 && attrs[2].posX <= BattleScreen.enemies[targetSlot].worldX) {
                            attrs[2].visible = false;
                            pathPhase = 1;
                        }

                        break;
                    case 1:
                        for (int e = 0; e < BattleScreen.enemies.length; e++) {
                            BattleScreen.enemies[e].hit = false;
                        }

                        BattleScreen.companionSkillQueued = false;
                        this.carrying = false;
                        pathPhase = 0;
                        setCommand((byte) 0);

                        break;
                    default:
                        break;
                }

                break;
            case 4:
                // Command 4 waits for healEffect, which the heal state restarts, and then returns
                // to idle.
                if (healEffect.isFinished()) {
                    setCommand((byte) 0);
                    setState((byte) 0);
                }

                break;
            case 5:
                // Command 5 moves pathAttr 20 px per tick toward the target's worldX. On arrival
                // it hides pathAttr and plays the impact on attrs[3], with animation 8 for type 1
                // and 7 otherwise.
                switch (pathPhase) {
                    case 0:
                        if (!isTargetLeft(targetSlot)) {
                            pathAttr.posX += 20;

                            if (targetSlot >= 0 && pathAttr.posX >= BattleScreen.enemies[targetSlot].worldX) {
                                pathAttr.visible = false;
                                attrs[3].visible = true;

                                if (this.typeId == 1) {
                                    attrs[3].setAnimation(8);
                                } else {
                                    attrs[3].setAnimation(7);
                                }

                                attrs[3].setAction((short) 1);
                                pathPhase = 1;
                            }

                        } else {
                            pathAttr.posX -= 20;

                            if (targetSlot >= 0 && pathAttr.posX <= BattleScreen.enemies[targetSlot].worldX) {
                                pathAttr.visible = false;
                                attrs[3].visible = true;

                                if (this.typeId == 1) {
                                    attrs[3].setAnimation(8);
                                } else {
                                    attrs[3].setAnimation(7);
                                }

                                attrs[3].setAction((short) 1);
                                pathPhase = 1;
                            }

                        }

                        // The scroll follows pathAttr while it travels, keeping the effect on
                        // screen.
                        ScrollMap.getInstance().clampScroll(pathAttr.posX);
                        break;
                    // When the impact ends, the actor retreats and the battle moves to phase 18;
                    // setCommand(0) also resets pathPhase.
                    case 1:
                        if (attrs[3].isFinished()) {
                            attrs[3].visible = false;
                            setCommand((byte) 0);
                            setState((byte) 4);
                            BattleScreen.setState((byte) 18);
                        }

                        break;
                    default:
                        break;
                }

                break;
            case 6:
                // A shot is retired once posX + 25 passes the focus enemy's screen x + 5. With the
                // enemy at screen x 150, a shot is retired once its posX exceeds 130.
                for (int n = 0; n < this.shots.length; n++) {
                    if (this.shots[n].posX + 25 > BattleScreen.enemies[BattleScreen.focusIndex].worldX - ScrollMap.getInstance().scrollX + 5) {
                        this.shots[n].hitRect = null;
                        this.shots[n].visible = false;
                        this.shotActive[n] = false;
                    }

                }

                // The volley ends only after the fifth shot has launched (volleyLaunched) and no shot is
                // still active.
                if (this.volleyLaunched) {
                    boolean allRetired = true;

                    for (int n = 0; n < this.shotActive.length; n++) {
                        if (!this.shotActive[n]) {
                            continue;
                        }

                        allRetired = false;
                        break;
                    }

                    if (allRetired) {
                        for (int e = 0; e < BattleScreen.enemies.length; e++) {
                            BattleScreen.enemies[e].hit = false;
                        }

                        BattleScreen.selectedSkill = -1;
                        setCommand((byte) 0);
                    }

                }

                break;
            case 7:
                // Command 7 moves pathAttr 40 px per tick and stops 97 px short of the target's
                // worldX, then plays impact animation 17. Unlike command 5 it leaves the actor's
                // state alone when it ends.
                switch (pathPhase) {
                    case 0:
                        if (!isTargetLeft(targetSlot)) {
                            pathAttr.posX += 40;

                            if (targetSlot >= 0 && pathAttr.posX >= BattleScreen.enemies[targetSlot].worldX - 97) {
                                pathAttr.visible = false;
                                attrs[3].visible = true;
                                attrs[3].setAnimation(17);
                                attrs[3].setAction((short) 1);
                                pathPhase = 1;
                            }

                        } else {
                            pathAttr.posX -= 40;

                            if (targetSlot >= 0 && pathAttr.posX <= BattleScreen.enemies[targetSlot].worldX - 97) {
                                pathAttr.visible = false;
                                attrs[3].visible = true;
                                attrs[3].setAnimation(17);
                                attrs[3].setAction((short) 1);
                                pathPhase = 1;
                            }

                        }

                        ScrollMap.getInstance().clampScroll(pathAttr.posX);
                        break;
                    case 1:
                        if (attrs[3].isFinished()) {
                            attrs[3].visible = false;
                            setCommand((byte) 0);
                            pathPhase = 0;
                            BattleScreen.setState((byte) 18);
                        }

                        break;
                    default:
                        break;
                }

                break;
            case 8:
                // effectCounter advances every tick of the rain.
                this.effectCounter++;

                for (int n = 0; n < this.effects.length; n++) {
                    // An effect that falls below the target's worldY is hidden, sent back to y 0
                    // and marked done.
                    if (this.effects[n].posY > BattleScreen.enemies[this.targetSlot].worldY) {
                        this.effects[n].visible = false;
                        this.effects[n].posY = 0;
                        this.effectDone[n] = true;
                    }

                }

                // Completion is keyed to effects[5] alone: once it is hidden, all effects are
                // reset and the skill's flags are released.
                if (!this.effects[5].visible) {
                    resetEffects();

                    for (int e = 0; e < BattleScreen.enemies.length; e++) {
                        BattleScreen.enemies[e].hit = false;
                    }

                    BattleScreen.companionSkillQueued = false;
                    this.carrying = false;
                    setCommand((byte) 0);
                }

                break;
            default:
                break;
        }

        switch (state) {
            // The hero must keep pushing left at the edge. Letting go sends state 12 to -1, while
            // holding on until fleeTimer, counted down above, reaches 0 moves the battle to phase
            // 15.
            case 12:
                if (!(direction == 3 && worldX <= 10 && getActionMode() == 15) && this.typeId == 0) {
                    setState((byte) -1);
                }

                if (fleeTimer == 0) {
                    BattleScreen.setState((byte) 15);
                }

                break;
            case 16:
                if (typeId == 0) {
                    setDirection((byte) 1);

                    // Hero special. Skill 1 steps specialRow on each animation end up to 32 and
                    // then wraps to 30. Skill 13 steps skillRow every tick up to 46 and then
                    // wraps to 41. Either way the hero returns to mode 4, the hit flags clear
                    // and the battle goes to phase 0.
                    switch (BattleScreen.selectedSkill) {
                        case 1:
                            if (isAnimFinished()) {
                                setAction(++specialRow);
                                comboStep++;

                                if (specialRow > 32) {
                                    comboStep = 0;
                                    specialRow = 30;

                                    setState((byte) -1);
                                    setActionMode((byte) 4);
                                    refreshAnimation();

                                    for (int e = 0; e < BattleScreen.enemies.length; e++) {
                                        BattleScreen.enemies[e].hit = false;
                                    }

                                    BattleScreen.skillQueued = false;
                                    BattleScreen.setState((byte) 0);
                                }

                            }

                            break;
                        case 13:
                            setAction(++skillRow);
                            comboStep++;

                            if (skillRow > 46) {
                                comboStep = 0;
                                skillRow = 41;

                                setState((byte) -1);
                                setActionMode((byte) 4);
                                refreshAnimation();

                                for (int e = 0; e < BattleScreen.enemies.length; e++) {
                                    BattleScreen.enemies[e].hit = false;
                                }

                                BattleScreen.skillQueued = false;
                                BattleScreen.setState((byte) 0);
                            }

                            break;
                        default:
                            break;
                    }

                }

                break;
            // Hero skill 0: phase 0 waits out the wind-up, phase 1 charges into the release pose,
            // and phase 2 ends the skill through command 2 once the release animation finishes.
            case 17:
                switch (this.attackPhase) {
                    case 0:
                        if (isAnimFinished()) {
                            setActionMode((byte) 23);
                            refreshAnimation();
                            this.attackPhase = 1;
                        }

                        break;
                    case 1:
                        // actionLocked clears as soon as charging starts, before the release.
                        BattleScreen.actionLocked = false;

                        if (tickCharge(getSkillDelay())) {
                            setActionMode((byte) 24);
                            refreshAnimation();
                            this.attackPhase = 2;
                        }
                        break;
                    case 2:
                        if (isAnimFinished()) {
                            this.attackPhase = 0;
                            setState((byte) 0);
                            setCommand((byte) 2);
                        }
                        break;
                    default:
                        break;
                }

                break;
            // State 19 waits for the label animation, then starts the cinematic, sets battle phase
            // 17 and enters state 20.
            case 19:
                if (labelAttr.isFinished()) {
                    BattleScreen.cinematic = true;
                    BattleScreen.cinematicTimer = 0;
                    BattleScreen.setState((byte) 17);
                    setState((byte) 20);
                }

                break;
            case 20:
                // State 20 branches on the pending skill. Skills 21 and 22 show the cut and send
                // pathAttr through command 5. Skills 23, 24 and 26 close in and strike in state
                // 21, and skill 25 loops pathAttr during the cut and then uses command 7.
                switch (BattleScreen.pendingSkillId) {
                    case 21:
                    case 22:
                        cutAttr.visible = true;

                        if (isAnimFinished()) {
                            BattleScreen.cinematic = true;
                            setActionMode((byte) 4);
                            refreshAnimation();
                            placeEffect((byte) 5);
                            setCommand((byte) 5);
                            setState((byte) 23);
                        }
                        break;
                    case 23:
                    case 24:
                    case 26:
                        if (isTargetInRange()) {
                            BattleScreen.cinematic = true;
                            setActionMode((byte) 20);
                            refreshAnimation();
                            setState((byte) 21);
                        }
                        break;
                    case 25:
                        if (pathAttr.isFinished()) {
                            // pathAttr's action is restarted each time it finishes, so the path
                            // effect loops until the cut animation ends.
                            pathAttr.setAction((short) 1);
                        }

                        cutAttr.visible = true;

                        if (isAnimFinished()) {
                            pathEffectDelay = 0;
                            BattleScreen.cinematic = true;
                            setActionMode((byte) 4);
                            refreshAnimation();
                            placeEffect((byte) 7);
                            setCommand((byte) 7);
                            setState((byte) 23);
                        }
                        break;
                    default:
                        break;
                }

                break;
            case 21:
                // Strike loop: strikeRow steps on each animation end and wraps. Skill 20 runs 33
                // to 38, 23 and 24 run 14 to 16, 26 runs 12 to 14, and 27 ends after its first
                // animation. Every skill ends in battle phase 18.
                if (isAnimFinished()) {
                    short attackType = (short) BattleScreen.pendingSkillId;
                    setAction(++strikeRow);

                    // While carrying, if the current target is hit, each frame step also calls
                    // addMorale with GameCanvas.player.hp.
                    if (carrying && BattleScreen.enemies[BattleScreen.focusIndex].hit) {
                        BattleScreen.addMorale(BattleScreen.getDefenseBonus(BattleScreen.selectedIndex), GameCanvas.player.hp);
                    }

                    switch (attackType) {
                        case 20:
                            comboStep++;
                            if (strikeRow > 38) {
                                comboStep = 0;
                                strikeRow = 33;
                                setState((byte) 0);
                                BattleScreen.setState((byte) 18);
                            }
                            break;
                        case 23:
                        case 24:
                            comboStep++;
                            if (strikeRow > 16) {
                                comboStep = 0;
                                strikeRow = 14;
                                setState((byte) 4);
                                BattleScreen.setState((byte) 18);
                            }
                            break;
                        case 26:
                            comboStep++;
                            if (strikeRow > 14) {
                                comboStep = 0;
                                strikeRow = 12;
                                setState((byte) 4);
                                BattleScreen.setState((byte) 18);
                            }
                            break;
                        case 27:
                            setState((byte) 0);
                            BattleScreen.setState((byte) 18);
                            break;
                        default:
                            break;
                    }
                }

                break;
            // State 23 only hides the cut once the animation ends; the active command finishes the
            // skill.
            case 23:
                if (isAnimFinished()) {
                    cutAttr.visible = false;
                }

                break;
            case 24:
                switch (this.attackPhase) {
                    case 0:
                        if (tickCharge(getSkillDelay())) {
                            setActionMode((byte) 24);
                            refreshAnimation();
                            this.attackPhase = 1;
                        }

                        break;
                    case 1:
                        shotTimer++;

                        // Triggers follow the shotTimer rhythm described at its field: one shot on
                        // the first tick, then one every 7 ticks.
                        if (shotTimer > shotInterval) {
                            shotTimer = 0;
                            shotTriggered[shotIndex] = true;
                            shots[shotIndex].setAnimation(16);

                            // shotIndex stays at 4 after the fifth trigger, so further triggers
                            // keep re-arming shot 4 until volleyLaunched ends the volley.
                            if (shotIndex < 4) {
                                shotIndex++;
                            }
                        }

                        // The hero drops to idle as soon as the release pose ends, while the shots
                        // keep flying.
                        if (isAnimFinished()) {
                            setActionMode((byte) 4);
                            refreshAnimation();
                        }

                        // paint sets volleyLaunched when the fifth shot launches, and it also keeps
                        // command 6 running so the shots are retired in update.
                        if (volleyLaunched) {
                            BattleScreen.skillQueued = false;
                            BattleScreen.actionLocked = false;
                            setState((byte) 0);
                            this.attackPhase = 0;
                        }

                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }

        switch (getActionMode()) {
            // Action mode 4 is idle. For the hero it also reads keys, but only outside battle
            // phases 1 and 2 and with no secret art, action lock or queued skill.
            case 4:
                if (typeId == 0) {
                    // stepCounter is a shared BattleScreen counter; resetting the animation after
                    // 11 idle ticks restarts the idle row.
                    if (BattleScreen.getInstance().stepCounter++ > 10) {
                        resetAnimation();
                        BattleScreen.getInstance().stepCounter = 0;
                    }

                    BattleScreen.getInstance().updateCombo();

                    if (BattleScreen.getInstance().getState() != 1
                            && BattleScreen.getInstance().getState() != 2
                            && !BattleScreen.secretArtPending
                            && !BattleScreen.actionLocked
                            && !BattleScreen.skillQueued) {
                        if (getActionMode() != 21) {

                            // Key 10 or 4 goes left and key 12 or 6 goes right. A press that
                            // opposes the current facing only turns the hero that tick; walking
                            // starts on the next tick.
                            if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(4)) {
                                if (getDirection() != 3) {
                                    setDirection((byte) 3);
                                    refreshAnimation();
                                    break;
                                }
                                setActionMode((byte) 15);
                                refreshAnimation();
                                walk();
                                break;
                            }

                            if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(6)) {
                                if (getDirection() != 1) {
                                    setDirection((byte) 1);
                                    refreshAnimation();
                                    break;
                                }
                                setActionMode((byte) 15);
                                refreshAnimation();
                                walk();
                                break;
                            }

                            // Key 5 or a pointer press starts an attack only in battle phase 0,
                            // once the intro is gone and the cooldown has run out.
                            if (GameCanvas.isKeyDown(5) || GameCanvas.isPointerPressed()) {
                                if (BattleScreen.getInstance().getState() == 0 && !BattleScreen.introShown && cooldown <= 0) {
                                    BattleScreen.getInstance().stepCounter = 0;
                                    setActionMode((byte) 5);
                                    refreshAnimation();
                                }
                            }

                        }

                        return;
                    }

                }

                break;
            // Mode 5 is the attack swing. comboTimer is held at 0 for the whole swing, and the
            // hero returns to idle when the swing ends.
            case 5:
                BattleScreen.getInstance().comboTimer = 0;

                if (isAnimFinished()) {
                    setActionMode((byte) 4);
                    refreshAnimation();
                    return;
                }

                break;
            // Mode 6 is driven by the states that set it; the returns here and in modes 5, 13, 19
            // and 26 end the tick.
            case 6:
                return;
            // Mode 7 is hit reaction. Each tick it hides finished hurt effects, clears shots and
            // effects, and anchors the damage number at the actor.
            case 7:
                if (stunEffect.isFinished()) {
                    stunEffect.visible = false;
                }

                if (dizzyEffect.isFinished()) {
                    dizzyEffect.visible = false;
                }

                if (knockEffect.isFinished()) {
                    knockEffect.visible = false;
                }

                // Resetting shots and effects every tick of the reaction cancels any volley or
                // rain the hit interrupted.
                resetShots();
                resetEffects();

                damageX = (short) (worldX - ScrollMap.getInstance().scrollX);
                damageY = (short) worldY;

                // hitTicks is advanced here for every type and also read by state 6 earlier in the
                // tick. After more than 10 ticks the combo state resets and the actor becomes
                // ready again.
                if (hitTicks++ > 10) {
                    BattleScreen.getInstance().comboTimer = 0;
                    BattleScreen.getInstance().comboTimer = 0;
                    comboStep = 0;
                    BattleScreen.getInstance().comboActive = false;
                    ready = true;
                    resetAnimation();
                    hitTicks = 0;

                    // A surviving actor gains 5 rage points and goes back to idle. A dead non-hero
                    // type moves to the death mode, 13.
                    if (isAnimFinished()) {
                        if (hp > 0) {
                            gainPoints(5);
                            setActionMode((byte) 4);
                            refreshAnimation();
                            return;
                        }
                        if (typeId != 0) {
                            setActionMode((byte) 13);
                            refreshAnimation();
                        }
                    }

                }

                break;
            // Mode 13 holds the final row once the death animation has played.
            case 13:
                if (isAnimFinished()) {
                    setAction(finalRow);
                    return;
                }

                break;
            case 15:
                // Mode 15 walks. The hero keeps walking while a direction key is held, turns first
                // when the key opposes the facing, and goes idle when no direction key is held.
                // Other types walk every tick.
                if (typeId == 0) {
                    BattleScreen.getInstance().updateCombo();

                    if (BattleScreen.getInstance().getState() != 1
                            && BattleScreen.getInstance().getState() != 2
                            && !BattleScreen.secretArtPending
                            && !BattleScreen.actionLocked
                            && !BattleScreen.skillQueued) {
                        if (!GameCanvas.isKeyDown(10) && !GameCanvas.isKeyDown(4)) {
                            if (!GameCanvas.isKeyDown(12) && !GameCanvas.isKeyDown(6)) {
                                setActionMode((byte) 4);
                                refreshAnimation();
                                return;
                            }
                            if (getDirection() != 1) {
                                setDirection((byte) 1);
                                refreshAnimation();
                                break;
                            }
                            walk();
                            break;
                        }
                        if (getDirection() != 3) {
                            setDirection((byte) 3);
                            refreshAnimation();
                            break;
                        }
                        walk();
                    }
                    break;
                }

                walk();
                return;
            case 19:
                // Mode 19 is the hero's skill approach: skill 0 starts its cast (state 17) at
                // once, and skill 1 walks until the target is in range and then enters state 16.
                switch (BattleScreen.selectedSkill) {
                    case 0:
                        setState((byte) 17);
                        break;
                    case 1:
                        walk();

                        if (isTargetInRange()) {
                            setState((byte) 16);
                            return;
                        }

                        break;
                    default:
                        break;
                }

                return;
            case 26:
                // Mode 26 is the approach for special skills. Skill 20 uses isTargetInRange, while
                // skill 27 stops once targetSlot is within 60 px ahead.
                switch (BattleScreen.pendingSkillId) {
                    case 20:
                        walk();

                        if (isTargetInRange()) {
                            BattleScreen.cinematic = true;
                            setActionMode((byte) 20);
                            refreshAnimation();
                            setState((byte) 21);
                            return;
                        }

                        break;
                    case 27:
                        walk();

                        if (BattleScreen.enemies[targetSlot].worldX - worldX <= 60) {
                            BattleScreen.cinematic = true;
                            setActionMode((byte) 20);
                            refreshAnimation();
                            setState((byte) 21);
                        }

                        break;
                    default:
                        break;
                }

                return;
            default:
                break;
        }

    }

    /**
     * Moves the actor one step along the detour path planned by stepOnMap, toward the centre of
     * node pathIndex and at most moveSpeed px per call. An empty path ends the detour at once.
     * When the last node is reached, moving clears so that move goes back to tile checks.
     */
    public final void followPath() {
        if (path.length == 0) {
            pathIndex = 0;
            moving = false;

            return;
        }

        // Node to pixel: tile 3 with tileWidth 16 has its centre at 3 * 16 + 8 = 56.
        int toX = path[pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        int toY = path[pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);

        // The first two legs move along one axis only. At pathIndex 0 the path needs a second
        // node: if that node leaves the column lastTileX, the leg keeps x and centres on the row
        // first. Blocked moving right at tile (4,2) with the path (4,2), (5,2), the actor first
        // centres vertically on row 2 and then heads to (5,2).
        if (pathIndex == 0) {
            if (lastTileX != path[pathIndex + 1][0]) {
                toX = posX;
            } else {
                toY = posY;
            }

        } else if (pathIndex == 1) {

            if (lastTileX == path[pathIndex][0]) {
                toX = posX;
            } else {
                toY = posY;
            }

        }

        // The straight-line distance is capped at moveSpeed, so a far node is approached 8 px at a
        // time and a near one is reached in a single step.
        int dist = (int) MathUtil.sqrt((toX - posX) * (toX - posX) + (toY - posY) * (toY - posY));

        if (dist > moveSpeed) {
            dist = moveSpeed;
        }

        int angle = MathUtil.atan2(toY - posY, toX - posX);

        int dx = dist * MathUtil.cos(angle * 25736 / 360) / 4096;
        int dy = -(dist * MathUtil.sin(angle * 25736 / 360) / 4096);

        byte oldDirection = direction;

        // refreshAnimation runs only when the facing actually changes, so the walk row does not
        // restart on every step.
        faceToward(dx, dy);

        if (oldDirection != direction) {
            refreshAnimation();
        }

        move((short) dx, (short) dy);

        // Within 1 px on both axes counts as arrival: the actor snaps onto the node centre, which
        // avoids hovering around it because of rounding.
        if (Math.abs(posX - toX) <= 1 && Math.abs(posY - toY) <= 1) {
            posX = toX;
            posY = toY;

            pathIndex++;

            if (pathIndex >= path.length) {
                pathIndex = 0;
                moving = false;
                updateBounds();
                return;
            }

        }

        updateBounds();
    }

    /**
     * Horizontal battle movement of speed (8) px in the facing direction. With enemies present
     * the step is limited by clearDistanceToEnemies. worldY never changes here.
     */
    private void walk() {
        short step = 0;
        speed = 8;

        switch (direction) {
            case 1:
                step = (short) speed;
                break;
            case 3:
                step = (short) -speed;
                break;
            default:
                break;
        }

        // Walking always uses a fixed 8 px, not moveSpeed. A facing other than 1 or 3 gives a step
        // of 0.
        short[] delta = {0, 0};

        if (BattleScreen.enemies.length > 0) {
            short[] clipped = {0, 0};

            if (step > 0) {
                clipped[0] = clearDistanceToEnemies(step, (byte) 1);
            } else if (step < 0) {
                clipped[0] = (short) -clearDistanceToEnemies((short) -step, (byte) 3);
            }

            delta = clipped;
        } else {
            delta[0] = step;
            delta[1] = 0;
        }

        worldX += delta[0];
        // x 10 is the left limit of the battle field; the hero's flee check in update tests the
        // same 10.
        if (worldX < 10) {
            worldX = 10;
        }

        worldY += delta[1];

        // The scroll follows only the hero, or another type while it is in state 20.
        if (typeId != 0) {
            if (state != 20) {
                return;
            }
        }

        ScrollMap.getInstance().clampScroll(worldX);
    }

    /**
     * One map step of moveSpeed px in the facing direction: 0 is up, 1 right, 2 down and 3 left.
     * It goes through move, so map objects and tiles can shorten or redirect it.
     */
    public final void moveForward() {
        short dx = 0;
        short dy = 0;

        switch (direction) {
            case 0:
                dx = 0;
                dy = (short) -moveSpeed;
                break;
            case 1:
                dx = (short) moveSpeed;
                dy = 0;
                break;
            case 2:
                dx = 0;
                dy = (short) moveSpeed;
                break;
            case 3:
                dx = (short) -moveSpeed;
                dy = 0;
                break;
            default:
                break;
        }

        move(dx, dy);
        updateBounds();
    }

    /**
     * Map movement in two stages. First each axis is clipped against visible map objects. If
     * clipping changed either axis, the clipped step is applied and any detour is dropped;
     * otherwise a detour in progress moves freely, and a free actor goes through stepOnMap's tile
     * test.
     */
    private void move(short dx, short dy) {
        short[] delta = {0, 0};

        // With no map objects, the requested step passes straight to the tile stage.
        if (GameCanvas.instance.thingCount > 0) {
            short[] clipped = {0, 0};

            if (dx == 0) {
                if (dy > 0) {
                    clipped[1] = clearDistance(dy, (byte) 2);
                } else if (dy < 0) {
                    clipped[1] = (short) -clearDistance((short) -dy, (byte) 0);
                }

            } else if (dy == 0) {
                if (dx > 0) {
                    clipped[0] = clearDistance(dx, (byte) 1);
                } else if (dx < 0) {
                    clipped[0] = (short) -clearDistance((short) -dx, (byte) 3);
                }

            } else if (Math.abs(dx) <= Math.abs(dy)) {
                if (dx > 0) {
                    clipped[0] = clearDistance(dx, (byte) 1);
                } else if (dx < 0) {
                    clipped[0] = (short) -clearDistance((short) -dx, (byte) 3);
                }

                if (dy > 0) {
                    clipped[1] = clearDistance(dy, (byte) 2);
                } else if (dy < 0) {
                    clipped[1] = (short) -clearDistance((short) -dy, (byte) 0);
                }

            } else {
                if (dy > 0) {
                    clipped[1] = clearDistance(dy, (byte) 2);
                } else if (dy < 0) {
                    clipped[1] = (short) -clearDistance((short) -dy, (byte) 0);
                }

                if (dx > 0) {
                    clipped[0] = clearDistance(dx, (byte) 1);
                } else if (dx < 0) {
                    clipped[0] = (short) -clearDistance((short) -dx, (byte) 3);
                }

            }

            delta = clipped;
        } else {
            delta[0] = dx;
            delta[1] = dy;
        }

        // Any shortening by an object ends a detour and also clears pathBlocked.
        if (delta[0] != dx || delta[1] != dy) {
            posX += delta[0];
            posY += delta[1];
            moving = false;
            pathBlocked = false;
        } else if (moving) {
            posX += dx;
            posY += dy;
        } else {
            // Here the order matters, because the first stepOnMap call can move or snap the actor
            // before the second axis is probed. With dx 3 and dy -8, x steps first and the 8 px
            // upward step is probed from the new x.
            if (dx == 0) {
                if (dy > 0) {
                    stepOnMap(dy, (byte) 2);
                } else if (dy < 0) {
                    stepOnMap((short) -dy, (byte) 0);
                }

            } else if (dy == 0) {
                if (dx > 0) {
                    stepOnMap(dx, (byte) 1);
                } else if (dx < 0) {
                    stepOnMap((short) -dx, (byte) 3);
                }

            } else if (Math.abs(dx) <= Math.abs(dy)) {
                if (dx > 0) {
                    stepOnMap(dx, (byte) 1);
                } else if (dx < 0) {
                    stepOnMap((short) -dx, (byte) 3);
                }

                if (dy > 0) {
                    stepOnMap(dy, (byte) 2);
                } else if (dy < 0) {
                    stepOnMap((short) -dy, (byte) 0);
                }

            } else {
                if (dy > 0) {
                    stepOnMap(dy, (byte) 2);
                } else if (dy < 0) {
                    stepOnMap((short) -dy, (byte) 0);
                }

                if (dx > 0) {
                    stepOnMap(dx, (byte) 1);
                } else if (dx < 0) {
                    stepOnMap((short) -dx, (byte) 3);
                }

            }

        }
    }

    // Largest step (up to maxStep) that does not overlap any visible map object.
    private short clearDistance(short maxStep, byte dir) {
        int probeX = 0;
        int probeY = 0;
        short step = maxStep;

        // Shrinks the step 1 px at a time and returns the first length that touches no visible map
        // object. It returns 0 when even a 1 px move would overlap. A call costs up to maxStep times
        // thingCount overlap tests.
        while (step > 0) {
            boolean blocked = false;

            for (int p = GameCanvas.instance.thingCount - 1; p >= 0; p--) {
                if (!GameCanvas.instance.things[p].visible) {
                    continue;
                }

                // The probe box is this actor's full footprint, 2 * halfW by 2 * halfH,
                // shifted step px in dir (0 up, 1 right, 2 down, 3 left).
                switch (dir) {
                    case 0:
                        probeX = posX - halfW;
                        probeY = posY - step - halfH;
                        break;
                    case 1:
                        probeX = posX + step - halfW;
                        probeY = posY - halfH;
                        break;
                    case 2:
                        probeX = posX - halfW;
                        probeY = posY + step - halfH;
                        break;
                    case 3:
                        probeX = posX - step - halfW;
                        probeY = posY - halfH;
                        break;
                    default:
                        break;
                }

                // The probe keeps the full footprint size; only its position moves with the
                // candidate step.
                int width = halfW << 1;
                int height = halfH << 1;
                int thingX = GameCanvas.instance.things[p].posX - GameCanvas.instance.things[p].halfW;
                int thingY = GameCanvas.instance.things[p].posY - GameCanvas.instance.things[p].halfH;
                int thingW = GameCanvas.instance.things[p].halfW << 1;
                int thingH = GameCanvas.instance.things[p].halfH << 1;

                if (TileMap.getInstance().rectsOverlap(probeX, probeY, width, height, thingX, thingY, thingW, thingH)) {
                    blocked = true;
                    break;
                }

            }

            if (!blocked) {
                return step;
            }

            step--;
        }

        return step;
    }

    /**
     * Only the hero outside mode 26 is held back, and only when moving right (dir 1). It keeps 30
     * px from living enemies and 45 px from enemy types 76 and 77. The test uses the current
     * worldX rather than worldX + step, so the result is either the full maxStep or 0.
     */
    private short clearDistanceToEnemies(short maxStep, byte dir) {
        short step = maxStep;

        // The search stops at the first step judged clear. A maxStep of 0 or less skips the loop
        // and is returned unchanged.
        for (; step > 0; step--) {
            boolean clear = true;
            for (int e = BattleScreen.enemies.length - 1; e >= 0; e--) {
                if (BattleScreen.enemies[e].alive && typeId == 0 && getActionMode() != 26) {
                    switch (dir) {
                        case 1: {
                            int minGap;
                            if (BattleScreen.enemies[e].typeId != 76 && BattleScreen.enemies[e].typeId != 77) {
                                minGap = 30;
                            } else {
                                minGap = 45;
                            }

                            if (Math.abs(worldX - BattleScreen.enemies[e].worldX) < minGap) {
                                clear = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

            }

            if (clear) {
                break;
            }

        }

        return step;
    }

    /**
     * Tile collision for a single-axis step. The leading edge is probed at both corners and the
     * middle, and the step is taken only if all three are walkable. Otherwise the actor snaps
     * flush against the blocking edge with 1 px clearance, lastTileX records the column, and a
     * short path is planned. If the next tile straight ahead is open, the path goes there
     * (pathIndex 0). Otherwise it goes diagonally round the corner on the side the actor is
     * nearer, judged by a 12 px margin from the tile's left or top edge; pathIndex 1 skips the
     * start node. tileX and tileY must match the current position.
     */
    private void stepOnMap(short step, byte dir) {
        switch (dir) {
            case 0: {
                // Three probes along the top edge: both corners and the centre at the new y.
                boolean left = TileMap.getInstance().isWalkableAtPixel(posX - halfW, posY - step - halfH);
                boolean center = TileMap.getInstance().isWalkableAtPixel(posX, posY - step - halfH);
                boolean right = TileMap.getInstance().isWalkableAtPixel(posX + halfW, posY - step - halfH);

                if (left && center && right) {
                    posY -= step;
                    return;
                }

                lastTileX = tileX;
                // Snap just below the top of the row. With tileY 2, tileHeight 16 and halfH
                // 6, posY is 39, which puts the top edge at 33.
                posY = tileY * TileMap.tileHeight + halfH + 1;

                // The tile straight ahead is open, so the path runs straight into it from the
                // current tile.
                if (TileMap.getInstance().isWalkableTile(tileY - 1, tileX)) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX, tileY - 1);
                    pathIndex = 0;
                    return;
                }

                // Go round to the left only when the actor sits within 12 px of the tile's left
                // edge and both the side tile and the diagonal tile are open.
                if (TileMap.getInstance().isWalkableTile(tileY, tileX - 1) && TileMap.getInstance().isWalkableTile(tileY - 1, tileX - 1)
                        && posX <= tileX * TileMap.tileWidth + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX - 1, tileY - 1);
                    pathIndex = 1;
                    return;
                }

                if (TileMap.getInstance().isWalkableTile(tileY, tileX + 1) && TileMap.getInstance().isWalkableTile(tileY - 1, tileX + 1)
                        && posX > tileX * TileMap.tileWidth + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX + 1, tileY - 1);
                    pathIndex = 1;
                    return;
                }

                break;
            }
            case 1: {
                // Three probes along the right edge at the new x: top, centre and bottom.
                boolean top = TileMap.getInstance().isWalkableAtPixel(posX + step + halfW, posY - halfH);
                boolean center = TileMap.getInstance().isWalkableAtPixel(posX + step + halfW, posY);
                boolean bottom = TileMap.getInstance().isWalkableAtPixel(posX + step + halfW, posY + halfH);

                if (top && center && bottom) {
                    posX += step;
                    return;
                }

                lastTileX = tileX;
                // Snap against the right wall. With tileX 4, tileWidth 16 and halfW 10, posX
                // = 80 - 10 - 1 = 69, so the right edge sits at 79, the last pixel of column 4.
                posX = (tileX + 1) * TileMap.tileWidth - halfW - 1;

                if (TileMap.getInstance().isWalkableTile(tileY, tileX + 1)) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX + 1, tileY);
                    pathIndex = 0;
                    return;
                }

                // Corner choice for a rightward block: up-right when the actor is within 12 px of
                // the tile's top, down-right otherwise, each needing both tiles on that side open.
                if (TileMap.getInstance().isWalkableTile(tileY - 1, tileX + 1) && TileMap.getInstance().isWalkableTile(tileY - 1, tileX)
                        && posY <= tileY * TileMap.tileHeight + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX + 1, tileY - 1);
                    pathIndex = 1;
                    return;
                }

                if (TileMap.getInstance().isWalkableTile(tileY + 1, tileX + 1) && TileMap.getInstance().isWalkableTile(tileY + 1, tileX)
                        && posY > tileY * TileMap.tileHeight + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX + 1, tileY + 1);
                    pathIndex = 1;
                    return;
                }

                break;
            }
            case 2: {
                boolean left = TileMap.getInstance().isWalkableAtPixel(posX - halfW, posY + step + halfH);
                boolean center = TileMap.getInstance().isWalkableAtPixel(posX, posY + step + halfH);
                boolean right = TileMap.getInstance().isWalkableAtPixel(posX + halfW, posY + step + halfH);

                if (left && center && right) {
                    posY += step;
                    return;
                }

                lastTileX = tileX;
                // Snap against the floor of the row: with tileY 2, tileHeight 16 and halfH 6, posY
                // is 48 - 6 - 1 = 41, so the bottom edge sits at 47, the last pixel of row 2.
                posY = (tileY + 1) * TileMap.tileHeight - halfH - 1;

                if (TileMap.getInstance().isWalkableTile(tileY + 1, tileX)) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX, tileY + 1);
                    pathIndex = 0;
                    return;
                }

                if (TileMap.getInstance().isWalkableTile(tileY, tileX - 1) && TileMap.getInstance().isWalkableTile(tileY + 1, tileX - 1)
                        && posX <= tileX * TileMap.tileWidth + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX - 1, tileY + 1);
                    pathIndex = 1;
                    return;
                }

                if (TileMap.getInstance().isWalkableTile(tileY, tileX + 1) && TileMap.getInstance().isWalkableTile(tileY + 1, tileX + 1)
                        && posX > tileX * TileMap.tileWidth + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX + 1, tileY + 1);
                    pathIndex = 1;
                    return;
                }

                break;
            }
            case 3: {
                boolean top = TileMap.getInstance().isWalkableAtPixel(posX - step - halfW, posY - halfH);
                boolean center = TileMap.getInstance().isWalkableAtPixel(posX - step - halfW, posY);
                boolean bottom = TileMap.getInstance().isWalkableAtPixel(posX - step - halfW, posY + halfH);

                if (top && center && bottom) {
                    posX -= step;
                    return;
                }

                lastTileX = tileX;
                // Snap against the left wall: with tileX 4, tileWidth 16 and halfW 10, posX is 64
                // + 10 + 1 = 75, which puts the left edge at 65.
                posX = tileX * TileMap.tileWidth + halfW + 1;

                if (TileMap.getInstance().isWalkableTile(tileY, tileX - 1)) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX - 1, tileY);
                    pathIndex = 0;
                    return;
                }

                if (TileMap.getInstance().isWalkableTile(tileY - 1, tileX - 1) && TileMap.getInstance().isWalkableTile(tileY - 1, tileX)
                        && posY <= tileY * TileMap.tileHeight + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX - 1, tileY - 1);
                    pathIndex = 1;
                    return;
                }

                if (TileMap.getInstance().isWalkableTile(tileY + 1, tileX - 1) && TileMap.getInstance().isWalkableTile(tileY + 1, tileX)
                        && posY > tileY * TileMap.tileHeight + 12) {
                    moving = true;
                    path = GameCanvas.instance.pathFinder.findPath(tileX, tileY, tileX - 1, tileY + 1);
                    pathIndex = 1;
                    return;
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Enters a state and applies its entry setup: action mode, facing and any counters or target.
     * States with no case, such as 12, 14, 21, 22, 23 and -1, change only state and previousState.
     */
    public final void setState(byte newState) {

        // previousState is saved first so that state 6's recovery can tell which state the hit
        // interrupted, for example a retreat in state 4.
        previousState = this.state;
        this.state = newState;

        // States 1, 2 and 5 call updateFormation before moving, so the formation flag matches the
        // current positions when an advance or skill begins.
        switch (newState) {
            case 0:
                flashTimer = 0;
                pathPhase = 0;
                attackPhase = 0;
                setActionMode((byte) 4);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 1:
                pendingAction = 0;
                updateFormation();
                setActionMode((byte) 15);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 2:
                pendingAction = -1;
                updateFormation();
                setActionMode((byte) 4);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 3:
                pendingAction = -1;
                resetAnimation();
                setDirection((byte) 1);
                return;
            case 4:
                pendingAction = -1;
                setActionMode((byte) 15);
                setDirection((byte) 3);
                refreshAnimation();
                return;
            case 5:
                pendingAction = 0;
                updateFormation();
                setActionMode((byte) 15);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            // Entering state 6 cancels everything in progress: the rain effects, any queued
            // companion skill, attack loops, charge and both phase counters.
            case 6:
                resetEffects();
                BattleScreen.companionSkillQueued = false;
                hitCount = 0;
                chargeTicks = 0;
                flashTimer = 0;
                attackPhase = 0;
                pathPhase = 0;
                setActionMode((byte) 7);
                refreshAnimation();
                return;
            // Death ages every popup to 12 so that paint stops drawing them, and empties energy.
            case 7:
                for (int n = 0; n < popups.length; n++) {
                    popups[n][0] = 12;
                    popups[n][1] = -1;
                }
                energy = 0;
                setActionMode((byte) 13);
                refreshAnimation();
                break;
            // While carrying, the actor faces the front enemy, which may be to its left; otherwise
            // it faces right.
            case 8:
                pendingAction = -1;
                if (carrying) {
                    if (isTargetLeft(findFrontEnemy())) {
                        setDirection((byte) 3);
                        return;
                    }
                    setDirection((byte) 1);
                    return;
                }
                setDirection((byte) 1);
                return;
            case 9:
                pendingAction = -1;
                // Only skills other than 8, 13, 14 and 18 switch to the walk pose, because those
                // four begin from where the actor stands.
                if (getSkillId() != 13 && getSkillId() != 14 && getSkillId() != 8 && getSkillId() != 18) {
                    setActionMode((byte) 15);
                }

                if (carrying) {
                    if (isTargetLeft(findFrontEnemy())) {
                        setDirection((byte) 3);
                    } else {
                        setDirection((byte) 1);
                    }
                } else {
                    setDirection((byte) 1);
                }
                refreshAnimation();
                return;
            // The healer turns toward the hero it will heal, using healTarget set by getSkillId.
            case 10: {
                setActionMode((byte) 21);
                if (GameCanvas.heroes[healTarget].worldX < worldX) {
                    setDirection((byte) 3);
                } else {
                    setDirection((byte) 1);
                }
                refreshAnimation();
                return;
            }
            // A ranged cast keeps the carry target; otherwise it picks one now through the
            // column-21 rule.
            case 11:
                if (!carrying) {
                    targetSlot = chooseTarget();
                }
                setActionMode((byte) 6);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 15:
                pendingAction = -1;
                setActionMode((byte) 19);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 16:
                comboStep = 0;
                setActionMode((byte) 21);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 17:
                targetSlot = findFrontEnemy();
                setActionMode((byte) 23);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 18:
                targetSlot = findFrontEnemy();
                if (isTargetLeft(targetSlot)) {
                    setDirection((byte) 3);
                    return;
                }
                setDirection((byte) 1);
                return;
            case 19:
                setActionMode((byte) 25);
                setDirection((byte) 1);
                refreshAnimation();
                return;
            // The mode depends on the pending skill: 20 and 27 approach in mode 26, 23, 24 and 26
            // walk, and 21, 22 and 25 use the cut pose. For type 6, skill 25 also swaps pathAttr
            // and attrs[3] to animation 17.
            case 20:
                switch (BattleScreen.pendingSkillId) {
                    case 20:
                    case 27:
                        setActionMode((byte) 26);
                        break;
                    case 21:
                    case 22:
                        setActionMode((byte) 20);
                        break;
                    case 23:
                    case 24:
                    case 26:
                        setActionMode((byte) 15);
                        break;
                    case 25:
                        if (typeId == 6) {
                            pathAttr.setAnimation(17);
                            attrs[3].setAnimation(17);
                            pathAttr.setAction((short) 0);
                        }
                        setActionMode((byte) 20);
                        break;
                    default:
                        break;
                }
                // The facing follows targetSlot, which must already be set for the pending skill.
                if (isTargetLeft(targetSlot)) {
                    setDirection((byte) 3);
                } else {
                    setDirection((byte) 1);
                }
                refreshAnimation();
                return;
            // A volley starts from a clean set of shots aimed at the focus enemy, with every shot
            // back on its charge action 0.
            case 24:
                resetShots();
                targetSlot = BattleScreen.focusIndex;
                for (int n = 0; n < shots.length; n++) {
                    shots[n].setAction((short) 0);
                }
                setDirection((byte) 1);
                refreshAnimation();
                return;
            case 25:
                targetSlot = findFrontEnemy();
                setDirection((byte) 1);
                return;
            default:
                break;
        }

    }

    public final byte getState() {
        return state;
    }

    /**
     * Only parties of three or more use formations. The flag becomes 1 only when the player stands
     * at baseX, the flag is already non-zero and the player is more than 30 px right of this
     * actor; player 120 and actor 80 give 40, so it stays 1.
     */
    private void updateFormation() {

        if (GameCanvas.heroes.length < 3) {
            return;
        }

        if (GameCanvas.player.worldX == GameCanvas.player.baseX) {
            if (BattleScreen.formation != 0) {
                if (GameCanvas.player.worldX - worldX > 30) {
                    BattleScreen.formation = 1;
                } else {
                    BattleScreen.formation = 0;
                }

            } else {
                BattleScreen.formation = 0;
            }

        } else {
            BattleScreen.formation = 0;
        }

    }

    /**
     * Index of the living enemy with the smallest worldX; -1 in minX marks that none has been found
     * yet. With no living enemy this returns BattleScreen.focusIndex.
     */
    private static short findFrontEnemy() {
        short front = BattleScreen.focusIndex;
        int enemyX;
        int minX = -1;

        for (short i = 0; i < BattleScreen.enemies.length; i++) {

            enemyX = BattleScreen.enemies[i].worldX;

            if (!BattleScreen.enemies[i].alive) {
                continue;
            }

            if (minX == -1) {
                minX = enemyX;
                front = i;
            } else {
                if (minX > enemyX) {
                    minX = enemyX;
                    front = i;
                }
            }

        }
        return front;
    }

    /**
     * Compares worldX only. A negative slot counts as not to the left.
     */
    public final boolean isTargetLeft(short slot) {
        if (slot < 0) {
            return false;
        }

        if (BattleScreen.enemies[slot].worldX < worldX) {
            return true;
        }

        return false;
    }

    /**
     * Picks targetSlot and targetRange and reports whether the target is close enough. It has side
     * effects: when chooseTarget returns a negative index, the actor goes to state 0 and the call
     * reports true so callers stop approaching.
     */
    private boolean isTargetInRange() {

        targetSlot = chooseTarget();

        if (targetSlot < 0) {
            setState((byte) 0);
            return true;
        }

        // Enemy type 51 is reached from 60 px instead of 45.
        if (BattleScreen.enemies[targetSlot].typeId == 51) {
            this.targetRange = 60;
        } else {
            this.targetRange = 45;
        }

        // With a carry, the target becomes the front enemy and distance is measured toward
        // whichever side it is on.
        if (carrying) {
            targetSlot = findFrontEnemy();

            if (targetSlot < 0) {
                return false;
            }

            // A dead front enemy counts as in range whenever worldX minus its worldX is at most
            // targetRange, which includes every position to its left.
            if (!BattleScreen.enemies[targetSlot].alive && worldX - BattleScreen.enemies[targetSlot].worldX <= targetRange) {
                return true;
            }

            if (isTargetLeft(targetSlot)) {
                if (worldX - BattleScreen.enemies[targetSlot].worldX <= targetRange) {
                    return true;
                }

            } else if (BattleScreen.enemies[targetSlot].worldX - worldX <= targetRange) {
                return true;
            }

        } else {
            targetSlot = chooseTarget();

            // The hero always uses BattleScreen.focusIndex.
            if (typeId == 0) {
                targetSlot = BattleScreen.focusIndex;
            }

            if (isTargetLeft(targetSlot)) {
                if (worldX - BattleScreen.enemies[targetSlot].worldX <= targetRange) {
                    return true;
                }

            } else if (BattleScreen.enemies[targetSlot].worldX - worldX <= targetRange) {
                return true;
            }

        }

        return false;
    }

    /**
     * Target choice by column 21 of the stat row. The hero always takes BattleScreen.focusIndex,
     * which is also the result when no case picks anything.
     */
    public final short chooseTarget() {
        short chosen = BattleScreen.focusIndex;

        if (typeId == 0) {
            return BattleScreen.focusIndex;
        }

        switch (GameData.monsterStats[findMonsterIndex(this.typeId)][21]) {
            // Rule 0 picks the enemy with the most hp. best starts at 1, so only enemies with at
            // least 1 hp compete, and <= hands ties to the later index: hp 30, 50 and 50 pick
            // index 2.
            case 0: {
                int best = 1;
                for (short i = 0; i < BattleScreen.enemies.length; i++) {
                    int enemyHp = BattleScreen.enemies[i].hp;

                    if (enemyHp > 0 && best <= enemyHp) {
                        best = enemyHp;
                        chosen = i;
                    }
                }

                boolean allDown = true;
                for (int i = 0; i < BattleScreen.enemies.length; i++) {
                    if (BattleScreen.enemies[i].hp > 0) {
                        allDown = false;
                        break;
                    }
                }

                // When every enemy is at 0 hp, the last one still flagged alive is taken instead.
                if (allDown) {
                    for (short i = 0; i < BattleScreen.enemies.length; i++) {
                        if (BattleScreen.enemies[i].alive) {
                            chosen = i;
                        }

                    }

                }

                break;
            }
            // Rule 1 starts at a random index and steps backward, wrapping to the end, until it
            // finds an enemy with hp above 0, so it needs at least one such enemy.
            case 1: {
                int begin = ImageLoader.random(BattleScreen.enemies.length);

                while (BattleScreen.enemies[begin].hp <= 0) {
                    begin--;

                    if (begin < 0) {
                        begin = BattleScreen.enemies.length - 1;
                    }

                }

                chosen = (short) begin;
                break;
            }
            // Rule 2 takes the living enemy with the smallest worldX; minX -1 marks that none has
            // been found yet.
            case 2: {
                int minX = -1;

                for (short i = 0; i < BattleScreen.enemies.length; i++) {
                    int enemyX = BattleScreen.enemies[i].worldX;

                    if (BattleScreen.enemies[i].alive) {
                        if (minX == -1) {
                            minX = enemyX;
                            chosen = i;
                        } else if (minX > enemyX) {
                            minX = enemyX;
                            chosen = i;
                        }
                    }
                }
                break;
            }
            // Rule 3 also takes the leftmost living enemy: enemies above 30% of max hp and those
            // below go through the same comparison.
            case 3: {
                int minX = -1;

                for (short i = 0; i < BattleScreen.enemies.length; i++) {
                    int enemyX = BattleScreen.enemies[i].worldX;

                    if (BattleScreen.enemies[i].alive && BattleScreen.enemies[i].hp >= BattleScreen.enemies[i].getMaxHp() * 3 / 10) {
                        if (minX == -1) {
                            minX = enemyX;
                            chosen = i;
                        } else if (minX > enemyX) {
                            minX = enemyX;
                            chosen = i;
                        }
                    } else if (BattleScreen.enemies[i].alive) {
                        if (minX == -1) {
                            minX = enemyX;
                            chosen = i;
                        } else if (minX > enemyX) {
                            minX = enemyX;
                            chosen = i;
                        }
                    }
                }
                break;
            }
            // Rule 4 indexes GameCanvas.heroes, not enemies: it returns the living hero with the
            // least hp, with the first one winning ties.
            case 4: {
                int minHp = -1;
                for (short i = 0; i < GameCanvas.heroes.length; i++) {

                    int heroHp = GameCanvas.heroes[i].hp;
                    if (heroHp > 0) {
                        if (minHp == -1) {
                            minHp = heroHp;
                            chosen = i;
                        } else if (minHp > heroHp) {
                            minHp = heroHp;
                            chosen = i;
                        }
                    }

                }
                break;
            }
            default:
                break;
        }

        return chosen;
    }

    /**
     * A skill is usable unless its delay is negative. With no skill getSkillDelay returns 0, so
     * this is true.
     */
    public final boolean canUseSkill() {

        if (getSkillDelay() < 0) {
            return false;
        }

        return true;
    }

    /**
     * Charges a skill over maxTick + 1 calls. With maxTick 3 the calls see chargeTicks 0, 1, 2 and
     * 3, and the fourth returns true and resets the count. A negative maxTick fires at once and
     * marks pendingAction 1.
     */
    private boolean tickCharge(short maxTick) {

        if (maxTick < 0) {
            pendingAction = 1;
            return true;
        }

        if (chargeTicks++ >= maxTick) {
            chargeTicks = 0;
            return true;
        }

        return false;
    }

    /**
     * Pattern shared by the stat getters below. The stat is the per-level column * level plus the
     * base column, plus the matching item column for each id in equipment (0 or less is an
     * empty slot), plus a bonus-level term. Per-level 12, base 50 and level 5 give 110 before
     * items.
     */
    public final int getMaxMp() {
        int stat;

        if (typeId == 0) {
            stat = GameData.heroStats[5] * level + GameData.heroStats[6];
        } else {
            stat = GameData.monsterStats[findMonsterIndex(this.typeId)][4] * level + GameData.monsterStats[findMonsterIndex(this.typeId)][5];
        }

        // Item column 3 adds MP per equipped item.
        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] > 0) {
                stat += GameData.getItemStats((short) equipment[i])[3];
            }

        }

        return stat + CharacterPanel.getBonusLevel(typeId, 1) * GameData.growthTable[1][4];
    }

    /**
     * Sets the action mode and applies its side effects. Only typeId 0 is affected by dashing, and
     * only mode 1, which becomes 16.
     */
    public final void setActionMode(byte mode) {
        phase = mode;

        if (typeId == 0 && dashing && phase == 1) {
            phase = 16;
        }

        switch (getActionMode()) {
            // Mode 7 restarts and shows all three hurt effects and resets comboStep for every
            // type.
            case 7:
                comboStep = 0;
                stunEffect.finished = false;
                dizzyEffect.finished = false;
                knockEffect.finished = false;

                stunEffect.visible = true;
                dizzyEffect.visible = true;
                knockEffect.visible = true;

                switch (this.typeId) {
                    case 0:
                        // For the hero the hit row is action 39, or 40 when the current animation
                        // has already finished.
                        setAction((short) 39);
                        if (isAnimFinished()) {
                            setAction((short) 40);
                        }

                        BattleScreen.skillQueued = false;
                        BattleScreen.actionLocked = false;
                        chargeTicks = 0;
                        flashTimer = 0;
                        attackPhase = 0;
                        BattleScreen.getInstance().comboHits = 0;
                        // The hero's hit also releases any queued skill, charge and combo and
                        // leaves the state machine at -1.
                        setState((byte) -1);
                        return;
                    default:
                        return;
                }

            // Mode 22 is redirected to mode 6, so the stored mode is 6 after the call.
            case 22:
                setActionMode((byte) 6);
                refreshAnimation();
                return;
            default:
                break;
        }

    }

    /**
     * Uses item column 2. This value is also the cap in changeHp and the basis of the lastDamage
     * fade.
     */
    public final int getMaxHp() {
        int stat;

        if (typeId == 0) {
            stat = GameData.heroStats[3] * level + GameData.heroStats[4];
        } else {
            stat = GameData.monsterStats[findMonsterIndex(this.typeId)][2] * level + GameData.monsterStats[findMonsterIndex(this.typeId)][3];
        }

        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] > 0) {
                stat += GameData.getItemStats((short) equipment[i])[2];
            }

        }

        return stat + CharacterPanel.getBonusLevel(typeId, 1) * GameData.growthTable[1][3];
    }

    /**
     * Attack grows per level: per-level column 6 times level plus base column 7, plus item column
     * 4, plus bonus level 0 times growthTable[0][5]. The sum is cast to short.
     */
    public final short getAttack() {
        short stat;

        if (typeId == 0) {
            stat = (short) (GameData.heroStats[7] * level + GameData.heroStats[8]);
        } else {
            stat = (short) (GameData.monsterStats[findMonsterIndex(this.typeId)][6] * level + GameData.monsterStats[findMonsterIndex(this.typeId)][7]);
        }

        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] > 0) {
                stat += GameData.getItemStats((short) equipment[i])[4];
            }

        }

        return (short) (stat + CharacterPanel.getBonusLevel(typeId, 0) * GameData.growthTable[0][5]);
    }

    /**
     * Returns the last row whose id matches, or -1 when none does. Callers index skillTable with
     * the result directly, so the id must exist.
     */
    public static short findSkillIndex(short id) {

        short row = -1;

        for (short i = 0; i < GameData.skillTable.length; i++) {
            if (GameData.skillTable[i][0] == id) {
                row = i;
            }

        }

        return row;
    }

    /**
     * Unlike findSkillIndex, a missing id gives row 0, so an unknown attack type silently uses the
     * first row.
     */
    public static short findAttackIndex(short id) {

        short row = 0;

        for (short i = 0; i < GameData.attackTable.length; i++) {
            if (GameData.attackTable[i][0] == id) {
                row = i;
            }

        }

        return row;
    }

    /**
     * Column 1 of the skill row; 0 when there is no skill (-1).
     */
    private short getSkillPower() {
        short power = 0;

        if (getSkillId() != -1) {
            power = GameData.skillTable[findSkillIndex(getSkillId())][1];
        }

        return power;
    }

    /**
     * Crit chance does not scale with level: base column 10 (heroStats 11 for the hero), plus item
     * column 7 and bonus level 2.
     */
    public final short getCritical() {
        short stat;

        if (typeId == 0) {
            stat = GameData.heroStats[11];
        } else {
            stat = GameData.monsterStats[findMonsterIndex(this.typeId)][10];
        }

        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] > 0) {
                stat += GameData.getItemStats((short) equipment[i])[7];
            }

        }

        return (short) (stat + CharacterPanel.getBonusLevel(typeId, 2) * GameData.growthTable[2][8]);
    }

    /**
     * Dodge is flat like crit: base column 11 (heroStats 12), plus item column 6 and bonus level 2
     * times growthTable[2][7].
     */
    public final short getDodge() {
        short stat;

        if (typeId == 0) {
            stat = GameData.heroStats[12];
        } else {
            stat = GameData.monsterStats[findMonsterIndex(this.typeId)][11];
        }

        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] > 0) {
                stat += GameData.getItemStats((short) equipment[i])[6];
            }

        }

        return (short) (stat + CharacterPanel.getBonusLevel(typeId, 2) * GameData.growthTable[2][7]);
    }

    /**
     * Defense grows per level like attack, from columns 8 and 9, plus item column 5 and bonus
     * level 0 times growthTable[0][6].
     */
    public final short getDefense() {
        short stat;

        if (typeId == 0) {
            stat = (short) (GameData.heroStats[9] * level + GameData.heroStats[10]);
        } else {
            stat = (short) (GameData.monsterStats[findMonsterIndex(this.typeId)][8] * level + GameData.monsterStats[findMonsterIndex(this.typeId)][9]);
        }

        for (int i = 0; i < equipment.length; i++) {
            if (equipment[i] > 0) {
                stat += GameData.getItemStats((short) equipment[i])[5];
            }

        }

        return (short) (stat + CharacterPanel.getBonusLevel(typeId, 0) * GameData.growthTable[0][6]);
    }

    /**
     * Damage this actor deals to BattleScreen.enemies[enemyIndex], returned positive with a floor
     * of 1; callers negate it before applying. With a positive table power the result is attack *
     * power / 100 - defense: attack 50, power 120 and defense 20 give 40.
     */
    public final int calcDamage(short combo, short type, int enemyIndex) {
        short attack = getAttack();
        short power = GameData.attackTable[findAttackIndex(getAttackType())][1];
        short targetDefense = BattleScreen.enemies[enemyIndex].getDefense();
        int base;

        // a negative table value means the power depends on type and combo step
        if (power < 0) {
            // Power drops to 1 so that base * power / 100 reads scaledBase as a percent of attack; scaledBase
            // = attack * 200 means 200% of attack.
            power = 1;
            int scaledBase = 0;

            // Types 3 and 5 leave scaledBase at 0, so base is 0 and the result falls to the floor of 1
            // unless armor is negative.
            switch (type) {
                case 0:
                    switch (combo) {
                        case 0:
                            scaledBase = attack * 200;
                            break;
                        case 1:
                            scaledBase = attack * 100;
                            break;
                        case 2:
                            scaledBase = attack * 50;
                            break;
                        case 3:
                            scaledBase = attack * 200;
                            break;
                        case 4:
                            scaledBase = attack * 100;
                            break;
                        case 5:
                            scaledBase = attack * 200;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                case 5:
                    break;
                default:
                    scaledBase = attack * 100;
                    break;
            }
            base = scaledBase;
        } else {
            base = attack;
        }

        // Each damage call also resets the target's stunTicks.
        BattleScreen.enemies[enemyIndex].stunTicks = 0;

        // A stunned target whose armor exceeds 4000 is treated as having no armor. At or below
        // 4000 the full armor applies.
        if (targetDefense > 4000 && BattleScreen.enemies[enemyIndex].stunned) {
            targetDefense = 0;
        }

        // The value is cast to short after the division, so a very large product wraps before the
        // floor check.
        short damage = (short) (base * power / 100 - targetDefense);
        if (damage <= 0) {
            damage = 1;
        }

        return damage;
    }

    /**
     * Same formula as calcDamage, except that power comes from the selected skill instead of the
     * attack table.
     */
    public final short calcSkillDamage(short combo, short type, int enemyIndex) {
        short attack = getAttack();
        short power = getSkillPower();
        short targetDefense = BattleScreen.enemies[enemyIndex].getDefense();
        int base;

        // A negative skill power works as in calcDamage: power becomes 1 and scaledBase carries the
        // scaled base. Types 2 and 3 leave scaledBase at 0.
        if (power < 0) {
            power = 1;
            int scaledBase = 0;

            switch (type) {
                case 0:
                    switch (combo) {
                        case 0:
                            scaledBase = attack * 50;
                            break;
                        case 1:
                            scaledBase = attack * 100;
                            break;
                        case 2:
                            scaledBase = attack * 20;
                            break;
                        default:
                            break;
                    }
                    break;
                // Type 1 uses raw constants rather than multiples of attack, and they are divided
                // by 100: 10 gives 0, so the result is the floor of 1 for any defense of 0 or
                // more.
                case 1:
                    switch (combo) {
                        case 0:
                            scaledBase = 10;
                            break;
                        case 1:
                            scaledBase = 8;
                            break;
                        case 2:
                            scaledBase = 7;
                            break;
                        case 3:
                            scaledBase = 6;
                            break;
                        case 4:
                            scaledBase = 4;
                            break;
                        case 5:
                            scaledBase = 8;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    break;
                case 4:
                    scaledBase = attack * 100;
                    break;
                default:
                    scaledBase = attack * 100;
                    break;
            }
            base = scaledBase;
        } else {
            base = attack;
        }

        // As in calcDamage, the hit resets the target's stunTicks and a stunned target with
        // defense above 4000 takes hits as if it had none.
        BattleScreen.enemies[enemyIndex].stunTicks = 0;

        if (targetDefense > 4000 && BattleScreen.enemies[enemyIndex].stunned) {
            targetDefense = 0;
        }

        short damage = (short) (base * power / 100 - targetDefense);
        if (damage <= 0) {
            damage = 1;
        }

        return damage;
    }

    /**
     * The hero's attack type is whatever skill is pending on the battle screen; other types read
     * column 22.
     */
    public final short getAttackType() {
        if (typeId == 0) {
            return (short) BattleScreen.pendingSkillId;
        }

        return GameData.monsterStats[findMonsterIndex(this.typeId)][22];
    }

    /**
     * The hero uses the battle screen's selected skill. Other types switch to their heal skill,
     * column 13, when not carrying and when the weakest living hero is at or below a third of max
     * hp; max 90 and hp 30 qualify. Otherwise they use column 12.
     */
    public final short getSkillId() {

        if (typeId == 0) {
            return (short) BattleScreen.selectedSkill;
        }

        // When column 13 is positive, at least one hero must be alive, because findWeakestHero's
        // result is used as an index directly.
        if (!carrying
                && GameData.monsterStats[findMonsterIndex(this.typeId)][13] > 0
                && GameCanvas.heroes[findWeakestHero()].hp > 0
                && GameCanvas.heroes[findWeakestHero()].hp <= GameCanvas.heroes[findWeakestHero()].getMaxHp() / 3) {
            // Picking the heal skill also fixes healTarget, so calling this method can change whom
            // the heal state restores.
            healTarget = findWeakestHero();
            return GameData.monsterStats[findMonsterIndex(this.typeId)][13];
        }

        return GameData.monsterStats[findMonsterIndex(this.typeId)][12];
    }

    /**
     * Index of the living hero with the least hp; the strict comparison keeps the first one on
     * ties. Returns -1 when no hero is alive.
     */
    private static short findWeakestHero() {

        short weakest = -1;
        int minHp = -1;
        int heroHp;

        for (short i = 0; i < GameCanvas.heroes.length; i++) {
            heroHp = GameCanvas.heroes[i].hp;

            if (heroHp > 0) {
                if (minHp == -1) {
                    minHp = heroHp;
                    weakest = i;
                } else if (minHp > heroHp) {
                    minHp = heroHp;
                    weakest = i;
                }

            }

        }

        return weakest;
    }

    /**
     * Column 5 of the skill row, in ticks for tickCharge. It is 0 with no skill, and a negative
     * value marks a skill that fires without charging.
     */
    public final short getSkillDelay() {
        short delay = 0;

        if (getSkillId() >= 0) {
            delay = GameData.skillTable[findSkillIndex(getSkillId())][5];
        }

        return delay;
    }

    /**
     * Returns the last stat row whose id matches typeId, or -1. Every per-type read indexes
     * monsterStats with the result, so each type in use needs a row.
     */
    private static short findMonsterIndex(short type) {
        short row = -1;

        for (short i = 0; i < GameData.monsterStats.length; i++) {
            if (GameData.monsterStats[i][0] == type) {
                row = i;
            }

        }

        return row;
    }

    /**
     * Column 2 of the current skill's row; it needs a valid skill, as findSkillIndex returns -1
     * otherwise.
     */
    public final short getSkillCost() {
        return GameData.skillTable[findSkillIndex(getSkillId())][2];
    }

    /**
     * Draws the skill name banner. The box grows from the centre over the calls that follow
     * bannerSteps being set to 4, and the text appears only once the box is full size.
     */
    public final void paintSkillName(Graphics g) {
        int width = GameCanvas.fontWidth << 3;
        // The shift binds looser than the subtraction, so this centres the box: screen 240 and box
        // 96 give x 72.
        int x = GameCanvas.screenWidth - width >> 1;

        // the box grows from the centre while the banner animates
        if (bannerSteps > 1) {
            bannerSteps--;

            // Each call divides both the half-width and the full width by the remaining steps.
            // With screen 240 and box 96 the box goes from x 104 and width 32, to x 96 and width
            // 48, to x 72 and width 96, and the text is drawn on that third call.
            x = (GameCanvas.screenWidth >> 1) - ((GameCanvas.screenWidth >> 1) - x) / bannerSteps;
            width /= bannerSteps;
        }

        CharacterPanel.drawBox(g, x, 70, width, 30);

        if (bannerSteps <= 1) {
            // -1 sets every colour bit, so the text is drawn white.
            g.setColor(-1);
            CharacterPanel.drawText(g, GameData.getSkillText(getSkillId())[0], GameCanvas.screenWidth >> 1, 76, Graphics.TOP | Graphics.HCENTER, -1);
        }

    }

    /**
     * Draws a frame and a fill cropped in proportion to val / max: max 20, val 5 and a 40 px fill
     * image draw 10 px. A max of 0 or less draws nothing.
     */
    public static void drawChargeBar(Graphics g, int x, int y, int max, int val) {

        if (max <= 0) {
            return;
        }

        g.drawImage(CharacterPanel.chargeBarFrame, x, y, 0);
        int width = CharacterPanel.chargeBarFill.getWidth() * val / max;
        ImageLoader.drawRegion(g, CharacterPanel.chargeBarFill, 0, 0, width, CharacterPanel.chargeBarFill.getHeight(), x, y, 0);

    }

    /**
     * Column 22 of the stat row, read for any type, including typeId 0, which getAttackType
     * handles differently.
     */
    public final short getMonsterAttackType() {
        return GameData.monsterStats[findMonsterIndex(this.typeId)][22];
    }

    /**
     * Stores the command and prepares its animation. Command 0 also clears pathPhase, so every
     * command that ends through setCommand(0) leaves pathPhase at 0. Commands 4, 6 and 8 need no
     * setup here.
     */
    public final void setCommand(byte newCommand) {

        this.command = newCommand;

        switch (newCommand) {
            case 0:
                pathPhase = 0;
                return;
            case 1:
                return;
            case 2:
                attrs[0].setAnimation(9);
                return;
            // Command 3 restarts attrs[2] on animation 10; placeEffect(3) puts it at the actor.
            case 3:
                attrs[2].setAnimation(10);
                break;
            case 5:
                if (typeId == 1) {
                    pathAttr.setAnimation(8);
                    return;
                }
                pathAttr.setAnimation(7);
                return;
            case 7:
                pathAttr.setAnimation(17);
                return;
            default:
                break;
        }

    }

    public final byte getCommand() {
        return command;
    }

    /**
     * For the hero the requirement grows from level 19 on as (level - 19) * column 1 + column 2;
     * level 20 with 50 and 200 gives 250. Other types use a flat column 1. isLevelUpReady compares
     * exp with this value.
     */
    public final int getExpToLevel() {
        int required = (level - 19) * GameData.heroStats[1] + GameData.heroStats[2];

        if (typeId != 0) {
            required = GameData.monsterStats[findMonsterIndex(this.typeId)][1];
        }

        return required;
    }

    /**
     * True once exp reaches the requirement from getExpToLevel; any excess exp is left in place.
     */
    public final boolean isLevelUpReady() {
        if (exp >= getExpToLevel()) {
            return true;
        }

        return false;
    }

    /**
     * True once energy reaches maxEnergy, which the AI gain in update also caps at.
     */
    public final boolean isEnergyFull() {
        if (energy >= maxEnergy) {
            return true;
        }

        return false;
    }

    /**
     * Puts a starting item id in slot 0 of equipment by type. Other slots are untouched, and
     * types without a case get nothing.
     */
    public final void equipDefaultWeapon() {

        switch (typeId) {
            case 0:
                equipment[0] = 3020;
                return;
            case 1:
                equipment[0] = 3110;
                return;
            case 2:
            case 4:
                equipment[0] = 3210;
                return;
            case 3:
            case 5:
                equipment[0] = 3310;
                return;
            case 6:
                equipment[0] = 3410;
                return;
            case 7:
                equipment[0] = 3510;
                break;
            default:
                break;
        }

    }

    /**
     * The heal is attack * skill power / 100: attack 40 and power 150 heal 60. The cast to short
     * applies after the division.
     */
    private short getHealAmount() {
        return (short) (getAttack() * getSkillPower() / 100);
    }

    /**
     * Puts the volley back at its start: no shots charged or flying, shots at x 0 with no hit box,
     * and attackPhase 0.
     */
    public final void resetShots() {

        for (int i = 0; i < shotActive.length; i++) {
            shotActive[i] = false;
        }

        for (int i = 0; i < shotTriggered.length; i++) {
            shotTriggered[i] = false;
        }

        for (int i = 0; i < shots.length; i++) {
            shots[i].posX = 0;
            shots[i].hitRect = null;
        }

        volleyLaunched = false;
        // Setting shotTimer to the interval makes the next phase-1 tick trigger shot 0
        // immediately, because 6 + 1 is greater than 6.
        shotTimer = shotInterval;
        shotIndex = 0;
        attackPhase = 0;
    }

    /**
     * Turns a charged shot into a flying one: its charge flag clears, its action becomes 1, it is
     * marked active for command 6, and it starts at the given screen position.
     */
    private void launchShot(byte index, int x, int y) {

        shotTriggered[index] = false;
        shots[index].setAction((short) 1);
        shotActive[index] = true;
        shots[index].posX = x;
        shots[index].posY = y;

    }

    /**
     * Returns all six effects to animation 18, hidden at (0, 0) and not done, and zeroes
     * effectCounter.
     */
    public final void resetEffects() {

        effectCounter = 0;
        for (int i = 0; i < effects.length; i++) {
            effectDone[i] = false;
            effects[i].setAnimation(18);
            effects[i].posX = 0;
            effects[i].posY = 0;
            effects[i].visible = false;
        }

    }

    /**
     * Gives each effect a random action from ImageLoader.randomRange(0, 2) and an x of the
     * target's worldX plus randomRange(-10, 20), and drops any hit box. posY and visibility are
     * left as they were.
     */
    private void scatterEffects() {

        for (int i = 0; i < effects.length; i++) {
            effects[i].hitRect = null;
            effects[i].setAction((short) ImageLoader.randomRange(0, 2));
            effects[i].posX = BattleScreen.enemies[targetSlot].worldX + ImageLoader.randomRange(-10, 20);
        }

    }

    /**
     * Types 0 and 1 draw a shot and types 2 and 3 an effect; 1 and 2 use the seven-argument draw.
     * Any other type draws nothing.
     */
    public final void drawEffect(Graphics g, byte index, int x, int y, int type) {
        switch (type) {
            case 0:
                shots[index].draw(g, active, x, y);
                return;
            case 1:
                shots[index].draw(g, active, x, y, false, false, false);
                return;
            case 2:
                effects[index].draw(g, active, x, y, false, false, false);
                return;
            case 3:
                effects[index].draw(g, active, x, y);
                break;
            default:
                break;
        }

    }

    /**
     * Chooses the intro sprite and its starting action for intro types 0 to 3; any other value
     * uses type 0's sprite and action. It also loads animations 6 and 5 into the shared cast spark
     * and aura.
     */
    public final void setAppearance(int introType) {
        Actor.castSpark.setAnimation(6);
        Actor.castAura.setAnimation(5);

        switch (introType) {
            case 0:
                animation = GameCanvas.shipotianAnim;
                setAction((short) 12);
                return;
            case 1:
                animation = GameCanvas.dingdangAnim;
                setAction((short) 6);
                return;
            case 2:
                animation = GameCanvas.dingbusiAnim;
                setAction((short) 2);
                return;
            case 3:
                animation = GameCanvas.baiziZaiAnim;
                setAction((short) 7);
                return;
            default:
                animation = GameCanvas.shipotianAnim;
                setAction((short) 12);
                return;
        }

    }

    /**
     * advance decides whether the frame also advances.
     */
    public final void drawSprite(Graphics g, int x, int y, boolean flip, boolean advance) {
        Animation.drawFrame(g, this.animation.images, this.animation, currentFrame(), x, y, flip, false);

        if (advance) {
            this.animDone = advanceFrame();
        }

    }

    /**
     * Intro sequence driven by drawPhase. Phase 0 shows the sprite for 4 ticks. Phase 1 overlays
     * castAura, adds castSpark after 7 ticks until it finishes, then jumps to frame startAction.
     * Phase 2 plays the part for the given type, and phase 3 hands over to gameState 1 for type 0.
     * spriteAdvancing also decides whether the sprite frame advances, so clearing it freezes the sprite while
     * a panel plays.
     */
    public final void drawIntro(Graphics g, int type, int x, int y, int startAction, boolean flip) {
        switch (this.drawPhase) {
            case 0:
                drawSprite(g, x, y, flip, this.spriteAdvancing);
                this.phaseTicks++;

                // The post-increment test ends step 0 after four paints.
                if (this.phaseTicks > 3) {
                    this.phaseTicks = 0;
                    this.drawPhase = 1;
                }

                break;
            case 1:
                Actor.castAura.draw(g, true, x, y);

                this.phaseTicks++;
                drawSprite(g, x, y, flip, this.spriteAdvancing);

                if (this.phaseTicks > 6) {
                    Actor.castSpark.draw(g, true, x, y - 30);
                }

                // The spark's finished flag is cleared here so the next intro can wait on it
                // again.
                if (Actor.castSpark.finished) {
                    Actor.castSpark.finished = false;
                    this.phaseIndex = startAction;
                    setAction((short) this.phaseIndex);

                    this.phaseTicks = 0;
                    this.drawPhase = 2;
                }

                break;
            case 2:
                drawSprite(g, x, y, flip, this.spriteAdvancing);

                switch (type) {
                    case 0:
                        // Type 0 steps through action rows on each animation end until phaseIndex
                        // passes 38, then moves to step 3.
                        if (this.animDone) {
                            setAction((short) ++this.phaseIndex);

                            if (this.phaseIndex > 38) {
                                this.drawPhase = 3;
                            }

                        }

                        break;
                    case 1:
                        // Type 1 switches to action 6 when the row ends and freezes the sprite.
                        // The third skill panel then slides right 6 px per paint for 31 paints
                        // before step 3.
                        if (this.animDone && this.spriteAdvancing) {
                            setAction((short) 6);
                            this.spriteAdvancing = false;
                        }

                        if (!this.spriteAdvancing) {
                            GameCanvas.thirdSkillPanel.draw(g, x + 30 + this.slideOffset, y - 30, false);
                            this.slideOffset += 6;

                            this.phaseTicks++;

                            if (this.phaseTicks > 30) {
                                this.phaseTicks = 0;
                                this.slideOffset = 2;
                                this.spriteAdvancing = true;
                                this.drawPhase = 3;
                            }

                        }

                        break;
                    case 2:
                        // Type 2 freezes the sprite when its row ends, plays the first panel to
                        // its end, then slides the second panel left 5 px per paint. Step 3
                        // follows after 34 paints.
                        if (this.animDone) {
                            this.spriteAdvancing = false;
                        }

                        if (!this.spriteAdvancing) {
                            int panelY = y - 30;

                            this.phaseTicks++;
                            if (!GameCanvas.firstSkillPanel.finished) {
                                GameCanvas.firstSkillPanel.draw(g, x, panelY, true);
                            }

                            // firstSkillPanel.finished is cleared at the end of this part so the
                            // panel can play again next time.
                            if (GameCanvas.firstSkillPanel.finished) {
                                this.slideOffset += 5;
                                GameCanvas.secondSkillPanel.draw(g, x - this.slideOffset, panelY, true);
                            }

                            if (this.phaseTicks > 33) {
                                GameCanvas.firstSkillPanel.finished = false;

                                this.phaseTicks = 0;
                                this.slideOffset = 2;
                                this.spriteAdvancing = true;
                                this.drawPhase = 3;
                            }

                        }

                        break;
                    default:

                        // Any other type steps through rows until phaseIndex passes 15 and then
                        // sets gameState 2. drawPhase stays at 2 in this case.
                        if (this.animDone) {
                            setAction((short) ++this.phaseIndex);

                            if (this.phaseIndex > 15) {
                                GameCanvas.instance.stateTimer = 0;
                                GameCanvas.instance.gameState = 2;
                            }

                        }

                        break;
                }

                break;
            // Step 3 returns control to the menu for type 0 only: gameState 1 with the cursor,
            // timer, dialog and popup reset. Other types do nothing more.
            case 3:
                switch (type) {
                    case 0:
                        GameCanvas.instance.cursorIndex = 0;
                        GameCanvas.instance.cursorOffset = 0;
                        GameCanvas.instance.gameState = 1;
                        GameCanvas.instance.stateTimer = 0;
                        GameCanvas.instance.showDialog = false;
                        GameCanvas.instance.showPopup = false;
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    public byte rageIconState, drawLayer;
    public Attribute rageStartEffect = new Attribute(), rageLoopEffect = new Attribute(), castEffect = new Attribute(),
            impactEffect = new Attribute(), summonEffect = new Attribute();
    public short lastHitIndex = -1, skillRange;
    public int effectTimer, effectFrame, hitTimer, actionCount;
    public boolean leveledUp, resultDone, holdLastFrame;
    public Attribute[] skills;

    public void prepareSkill() {
    }

    public void resetCombo() {
    }

    /**
     * While holdLastFrame is set the row is kept: the defeat sequence refreshes the fall every tick
     * until it has played out. Action 50 is the fallen pose, the row finalRow.
     */
    public void refreshAnimation() {
        if (this.holdLastFrame) {
            return;
        }
        if (getActionMode() == 50) {
            setAction(this.finalRow);
            return;
        }
        super.refreshAnimation();
    }

}

/*
 * Runs one combatant on the battle screen that fights the entries of GameCanvas.heroes and the
 * player. init builds it from a config row, updateLogic advances it by one step, and drawActor
 * draws it at worldX minus the ScrollMap scroll. render, drawSprite, moveBy and moveStep handle a
 * separate tile-map view in posX and posY. Combat numbers come from the GameData.enemyStats row
 * that findStatIndex picks for typeId, and skill numbers from GameData.skillTable. Each step tests
 * hitRectB, which drawActor rebuilds from the current frame, against opponents' boxes, applies
 * damage with changeHp, then moves a state machine through setState: walk left, attack, retreat
 * right, hit stun, death and several skill casts.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Final subclass of Actor. Fields used here without a declaration, such as worldX, hp, slot,
 * popups, animRow, frameIndex, attrs and the stun effects, are inherited. The fields below add
 * this combatant's state machine, skill timing and projectile volley.
 */
public final class Fighter extends Actor
{
    /**
     * Set by init to the shared GameCanvas.fighterAnim. Every frame lookup, draw and hit-box query
     * indexes it with animRow and frameIndex, so changing it changes all three together.
     */
    public Animation sprite       = null;                           //  指向精灵的指针
    /**
     * Four rows of x, y. init fills rows 0 to 2 with the start pixel position and two tile centres
     * taken from config.
     */
    public int[][]   anchorPoints = new int[4][2];                  //  指向锚点的指针
    public byte      mode         = 0;
    /**
     * Starts at -1 and changes only through setState, which first copies the old value into
     * prevState. The switch in updateLogic reads it each step to decide what the combatant does
     * next.
     */
    public byte      state        = -1;                             //  战士的状态
    /**
     * Read only by the state 6 recovery, which sends a combatant that was retreating (state 4)
     * back into state 5 or 4 at random.
     */
    private byte     prevState    = -1;
    /**
     * Right-hand limit for the walks in states 4 and 8 and for rightward steps in action mode 15.
     * Reaching it ends the retreat with state 0.
     */
    public short     maxX         = -1;
    /**
     * While alive, drawActor nulls it and then rebuilds it in screen space from box type 0 of the
     * current frame.
     */
    public int       hitRectA[];                                    //  身体的碰撞框
    /**
     * Built by drawActor from box type 1 of the current frame. Every incoming hit test in
     * updateLogic and checkProjectileHit needs it non-null, so frames with no type 1 box cannot be
     * hit.
     */
    private int      hitRectB[];                                    //  武器的碰撞框
    /**
     * Stun countdown, set to 20 when a type 99 combatant is hit by an entry using skill id 19. In
     * state 0 it is decremented twice per step, once at the top of updateLogic and once in case 0.
     */
    private short    recoverTimer = 0;
    /**
     * True from the end of a skill charge until setState(0), setState(4 or 8) or setState(6).
     * While it is set, idleTicks stops counting.
     */
    public boolean   skillActive  = false;
    /**
     * Counts finished attack animations in state 3. It starts at 1 and is compared with
     * getAttackRounds(); chooseAction and setState(6) put it back to 1.
     */
    private short    attackRound  = 1;
    /**
     * Index into GameCanvas.heroes from pickTarget. The attrs[0] flight (attackPhase 2) and the
     * projectile volley (attackPhase 3) use it to read the target's worldX and worldY.
     */
    public byte      targetIndex  = -1;
    /**
     * Step within attackPhase 2: 0 while attrs[0] flies left, 1 for the single step that ends the
     * phase.
     */
    private byte     travelPhase  = 0;
    /**
     * Step within a state 9 skill charge for skill types 9, 10 and 13. setState(0) and setState(6)
     * put it back to 0.
     */
    private byte     subPhase     = 0;
    /**
     * Played in state 7, and hidden by updateLogic once finished. The hit-stun death paths restart
     * it with setAction(0).
     */
    public Attribute deathEffect  = new Attribute();
    /**
     * Only its position is touched here: savePosition copies worldX and worldY into it just before
     * each setState(7).
     */
    public Attribute flyEffect = new Attribute();
    /**
     * Advanced with update() at the start of every updateLogic call when it is not null, even
     * while the combatant is inactive.
     */
    public Attribute staggerBox;
    /**
     * Six slots, all null on construction. setState(14), the attackPhase 3 step and
     * resetProjectiles dereference every element, so each slot must hold an Attribute before a
     * volley starts.
     */
    public Attribute projectiles[] = new Attribute[6];

    /**
     * Counts the steps of the projectile volley in attackPhase 3. resetProjectiles puts it back to
     * 0.
     */
    public short projectileTimer = 0;
    /**
     * -1 until first set. 2 runs the attrs[0] flight and 3 runs the projectile volley; 0 or any
     * other value does nothing at the end of updateLogic.
     */
    public byte  attackPhase     = -1;
    /**
     * isEnemyInRange overwrites it with 45 or 28 for every candidate, so the initial 28 only
     * matters before the first call.
     */
    private short strikeRange    = 28;
    /**
     * Counts auto-battle steps spent outside states 1 and 3 with no active skill. When it reaches
     * column 13 of the stat row, the AI picks a new action and the count returns to 0.
     */
    private short idleTicks      = 0;
    public short skillList[];
    /**
     * Copied from worldX on every state 3 step, so a state 8 walk back is bounded to 72 px right
     * of where the last attack step stood.
     */
    private int   startX         = 0;
    int     flySpeed   = 5;
    boolean dying      = false;
    boolean deathShown = false;
    byte    flyPhase   = 0;
    int     flyTimer = 0;


    /**
     * Returns the last row whose column 0 equals type. With no match it returns 0, so row 0 is used.
     */
    public static short findStatIndex(short type) {
        // Every call runs a full linear scan of GameData.enemyStats. getAttack, getDefense and
        // getMaxHp each call it twice, and updateLogic calls several getters per step, so the
        // table's length sets the per-step cost.
        short found = 0;
        for(short row = 0; row < GameData.enemyStats.length; row++) {
            if(GameData.enemyStats[row][0] == type)
                found = row;
        }
        return found;
    }

    /**
     * Column 17 of the stat row, and its sign drives the auto-battle choice in updateLogic. At 0
     * only the focused combatant advances, a positive value rolls for a skill, and a negative one
     * enters state 10. A positive value also turns on the repeated-attack path in state 3.
     */
    private short getSpecialCost() {
        return GameData.enemyStats[findStatIndex(typeId)][17];
    }

    /**
     * Records the old state in prevState and stores the new one. For most states it then picks an
     * action mode and a direction and refreshes the animation. Direction 3 walks left and
     * direction 1 right, and action mode 15 is the mode the end of updateLogic moves with. States
     * with no case here, such as 2 and 11, are stored with no animation change. Calling it again
     * with the same value still overwrites prevState.
     */
    public final void setState(byte newState) {
        prevState = state;
        state = newState;
        switch(newState) {
        case 0:
            skillActive = false;
            travelPhase = 0;
            subPhase = 0;
            // Each entry into state 0 lowers the combatant by 5 px, capped at 300: worldY 298
            // becomes 303 and is clamped to 300.
            worldY += 5;
            if(worldY >= 300)
                worldY = 300;
            setActionMode((byte)4);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 1:
            // While hit is set the request is dropped, but state and prevState have already been
            // updated, so state reads 1 while the old animation keeps playing.
            if(hit)
                return;
            pendingAction = 0;
            setActionMode((byte)15);
            setDirection((byte)3);
            refreshAnimation();
            return;

        // States 3, 5 and 10 get the same setup: the animation restarts in action mode 5, which
        // the end of updateLogic treats as standing still. updateLogic tells the three apart by
        // state alone.
        case 3:
            resetAnimation();
            setActionMode((byte)5);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 4:
        // Both retreat states walk right in action mode 15. updateLogic also stops state 8 at
        // startX + 72, while state 4 runs until maxX.
        case 8:
            pendingAction = -1;
            if(skillActive)
                skillActive = false;
            setActionMode((byte)15);
            setDirection((byte)1);
            refreshAnimation();
            return;

        case 5:
            resetAnimation();
            setActionMode((byte)5);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 6:
            // Entering hit stun rearms the three hit effects and cancels any skill charge and
            // attack-round count. The direction is kept.
            subPhase = 0;
            travelPhase = 0;
            stunEffect.finished = false;
            dizzyEffect.finished = false;
            knockEffect.finished = false;
            stunEffect.visible = true;
            dizzyEffect.visible = true;
            knockEffect.visible = true;
            skillActive = false;
            attackRound = 1;
            setActionMode((byte)7);
            refreshAnimation();
            return;

        case 7:
            dying = true;
            deathShown = true;
            // Setting each popup's age to 12 makes drawActor's age < 12 test skip it, so numbers
            // still floating vanish at death.
            for(int i = 0; i < popups.length; i++) {
                popups[i][0] = 12;
                popups[i][1] = -1;
            }
            setActionMode((byte)13);
            refreshAnimation();
            // 焦点转移到第一个仍存活的战士
            for(int i = 0; i < BattleScreen.enemies.length; i++) {
                if(BattleScreen.enemies[i].hp > 0) {
                    BattleScreen.focusIndex = BattleScreen.enemies[i].slot;
                    break;
                }
            }
            // Clearing alive stops drawActor from drawing the body and rebuilding hit boxes, and
            // it makes every later hit test in updateLogic fail.
            alive = false;
            break;

        case 9:
            // Start of a skill charge. updateLogic case 9 then runs the charge according to
            // getSkillType().
            setActionMode((byte)4);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 10:
            resetAnimation();
            setActionMode((byte)5);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 12:
            // Skill types 9, 10 and 13 keep the current action mode. Other types switch to walking
            // mode 15, so the combatant walks left until updateLogic case 12 finds an opponent in
            // range.
            pendingAction = -1;
            switch(getSkillType()) {
            case 9:
            case 10:
            case 13:
                break;

            default:
                setActionMode((byte)15);
                break;
            }
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 13:
            // Action mode 24 plays the launch animation, and updateLogic case 13 waits for it to
            // finish.
            setActionMode((byte)24);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 14:
            pendingAction = -1;
            // In leftmost mode pickTarget can return -1 when no entry is alive. The
            // heroes[targetIndex] reads below expect at least one living entry.
            targetIndex = (byte)pickTarget(getTargetMode());
            for(int i = 0; i < projectiles.length; i++) {
                // Types 69 and 76 use action row 1 for their projectiles, and all other types use
                // row 0. Each projectile's x is the target's worldX moved by
                // ImageLoader.randomRange(-10, 20), which spreads the six shots around the target.
                if(typeId != 69 && typeId != 76)
                    projectiles[i].setAction((short)0);
                else
                    projectiles[i].setAction((short)1);
                projectiles[i].posX = GameCanvas.heroes[targetIndex].worldX + ImageLoader.randomRange(-10, 20);
            }
            setDirection((byte)3);
            refreshAnimation();
            return;

        default:
            break;
        }
    }

    /**
     * 选择攻击目标.
     * 
     * @param mode 大于1时随机选择一个存活的敌人, 否则选择位置最靠左的存活敌人.
     * @return 目标敌人的下标.
     */
    private short pickTarget(short mode) {
        short target;
        // Random mode starts at a random index and walks downward, wrapping from -1 to the last
        // index, until it finds hp above 0. With three entries and a dead entry 0 picked, it tries
        // index 2 next. The walk never ends if no entry is alive.
        if(mode > 1) {
            int i = ImageLoader.random(GameCanvas.heroes.length);
            while(GameCanvas.heroes[i].hp <= 0)
                if(--i < 0)
                    i = GameCanvas.heroes.length - 1;
            target = (short)i;
        } else {
            // Leftmost mode keeps the smallest worldX among living entries. The strict comparison
            // keeps the earlier index on a tie, and the result stays -1 when none is alive.
            int leftmostX = -1;
            target = -1;
            for(short i = 0; i < GameCanvas.heroes.length; i++) {
                int x = GameCanvas.heroes[i].worldX;
                if(GameCanvas.heroes[i].hp > 0)
                    if(leftmostX == -1) {
                        leftmostX = x;
                        target = i;
                    } else if(leftmostX > x) {
                        leftmostX = x;
                        target = i;
                    }
            }
        }
        return target;
    }

    /**
     * 初始化战士.
     * 
     * @param config 配置数据.
     */
    public final void init(short[] config) {
        // Config layout read here: [0] is actorId, [1] and [2] are the start tile passed to
        // setTile, [3] to [6] are two anchor tiles, and [7] onward are skill ids.
        actorKind = 8;
        actorId = config[0];
        // typeId stays -1 until it is set elsewhere. Until then every stat getter reads the row
        // that findStatIndex picks for -1.
        typeId = -1;
        short skillCount = 0;
        // Counts positive entries from index 7, then the copy below takes that many entries from
        // index 7 in order. Example: a tail of {5, 8, 0} gives a count of 2 and skillList {5, 8}.
        for(int i = 7; i < config.length; i++)
            if(config[i] > 0)
                skillCount++;

        skillList = new short[skillCount];
        for(int j = 0; j < skillList.length; j++)
            skillList[j] = config[j + 7];

        // halfW and halfH give the footprint moveStep tests against the tile map, 20 by 10 px
        // around posX, posY. bodyHeight is how far above posY render's on-screen test reaches.
        halfW = 10;
        halfH = 5;
        bodyHeight = 43;
        sprite = GameCanvas.fighterAnim;
        resetAnimation();
        visible = true;
        setTile(config[1], config[2]);
        // Row 0 copies posX and posY as they stand after setTile.
        anchorPoints[0][0] = posX;
        anchorPoints[0][1] = posY;
        // Anchor at the centre of the tile. With 16 px tiles, column 3 gives 48 + 8 = 56. config[4]
        // and config[6] are columns; config[3] and config[5] are rows.
        anchorPoints[1][0] = TileMap.tileWidth * config[4] + (TileMap.tileWidth >> 1);
        anchorPoints[1][1] = TileMap.tileHeight * config[3] + (TileMap.tileHeight >> 1);
        anchorPoints[2][0] = TileMap.tileWidth * config[6] + (TileMap.tileWidth >> 1);
        anchorPoints[2][1] = TileMap.tileHeight * config[5] + (TileMap.tileHeight >> 1);
        moveMode = 2;
        setActionMode((byte)1);
        setDirection((byte)3);
        refreshAnimation();
    }

    /**
     * Draws the tile-map view at posX and posY relative to TileMap's camera. The on-screen test
     * uses a box from posX - halfW to posX + halfW and from posY - bodyHeight to posY + 2 * halfH;
     * with 10, 43 and 5 that is 20 by 53 px. Only action modes 0 and 1 draw the sprite, but
     * drawOverlay runs in any mode once the box is on screen.
     */
    public final void render(Graphics graphics) {
        if(!visible)
            return;
        if(!ImageLoader.intersects((posX - TileMap.cameraX) - halfW, (posY - TileMap.cameraY) - bodyHeight, 2 * halfW, bodyHeight + (halfH << 1), 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight))
            return;
        switch(getActionMode()) {
        case 0:
            drawSprite(graphics);
            break;

        case 1:
            drawSprite(graphics);
            break;
        }
        drawOverlay(graphics);
    }

    private void drawSprite(Graphics graphics) {
        // This view flips for direction 1, while drawActor flips for direction 3. The shadow is
        // drawn first so the sprite covers it.
        int x = posX - TileMap.cameraX;
        int y = posY - TileMap.cameraY;
        flipX = false;
        flipY = false;
        if(direction == 1)
            flipX = true;
        graphics.drawImage(CharacterPanel.shadow, x, y, Graphics.VCENTER | Graphics.HCENTER);
        Animation.drawFrame(graphics, sprite.images, sprite, getFrameIndex(), x, y, flipX, false);
        // The animation advances only while the game is not paused, and animDone is true only on
        // the step that wraps the row.
        if(!GameCanvas.paused)
            animDone = advanceFrame();
    }

    /**
     * Plays a row on its own altFrame and altTick counters, so it runs beside the main animation
     * without touching frameIndex. A frame stays until altTick exceeds its duration, so a duration
     * of 2 draws it three times. The check before drawing restarts at frame 0 when altFrame is
     * past the end of a shorter row.
     */
    public final void drawAnimation(Graphics graphics, int row, int x, int y, boolean flipHorizontal, boolean flipVertical) {
        if(altFrame >= sprite.sequences[row].length)
            altFrame = 0;
        Animation.drawFrame(graphics, sprite.images, sprite, sprite.sequences[row][altFrame], x, y, true, false);
        if(++altTick > sprite.durations[row][altFrame]) {
            altFrame++;
            altTick = 0;
            if(altFrame >= sprite.sequences[row].length)
                altFrame = 0;
        }
    }

    /**
     * Maps the current step in row animRow to the frame id that Animation.drawFrame expects.
     */
    private int getFrameIndex() {
        return sprite.sequences[animRow][frameIndex];
    }

    private boolean advanceFrame() {
        // Returns true only on the tick the animation wraps back to frame 0. That value becomes
        // animDone.
        if(++frameTimer > sprite.durations[animRow][frameIndex]) {
            frameIndex++;
            frameTimer = 0;
            if(frameIndex >= sprite.sequences[animRow].length) {
                frameIndex = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a move into axis steps with codes 0 up, 1 right, 2 down and 3 left. A pure axis move
     * takes one step. A diagonal move does x first when |dx| <= |dy| and y first otherwise: dx 3
     * and dy -5 step right 3, then up 5. A wall snap in the first step changes where the second
     * step starts.
     */
    void moveBy(short dx, short dy) {
        if(dx == 0) {
            if(dy > 0)
                moveStep(dy, (byte)2);
            else
            if(dy < 0)
                moveStep((short)-dy, (byte)0);
        } else
        if(dy == 0) {
            if(dx > 0)
                moveStep(dx, (byte)1);
            else
            if(dx < 0)
                moveStep((short)-dx, (byte)3);
        } else
        if(Math.abs(dx) <= Math.abs(dy)) {
            if(dx > 0)
                moveStep(dx, (byte)1);
            else
            if(dx < 0)
                moveStep((short)-dx, (byte)3);
            if(dy > 0)
                moveStep(dy, (byte)2);
            else
            if(dy < 0)
                moveStep((short)-dy, (byte)0);
        } else {
            if(dy > 0)
                moveStep(dy, (byte)2);
            else
            if(dy < 0)
                moveStep((short)-dy, (byte)0);
            if(dx > 0)
                moveStep(dx, (byte)1);
            else
            if(dx < 0)
                moveStep((short)-dx, (byte)3);
        }
    }

    /**
     * Tests three points along the leading edge at the destination: the two corners and the
     * middle. The full distance applies only if all three are walkable; otherwise the position
     * snaps against a tile edge computed from tileX or tileY.
     */
    private void moveStep(short distance, byte dir) {
        switch(dir) {
        case 0:
            boolean upLeftWalkable = TileMap.getInstance().isWalkableAtPixel(posX - halfW, (posY - distance) - halfH);
            boolean upMidWalkable = TileMap.getInstance().isWalkableAtPixel(posX, (posY - distance) - halfH);
            boolean upRightWalkable = TileMap.getInstance().isWalkableAtPixel(posX + halfW, (posY - distance) - halfH);
            if(upLeftWalkable && upMidWalkable && upRightWalkable) {
                posY -= distance;
                return;
            } else {
                // When blocked, the fighter snaps to 1 px inside the current tile edge instead of
                // moving part of the way. With 16 px tiles, tileY 4 and halfH 5, that gives 64
                // + 5 + 1 = 70.
                posY = tileY * TileMap.tileHeight + halfH + 1;
                return;
            }

        case 1:
            boolean rightTopWalkable = TileMap.getInstance().isWalkableAtPixel((posX + distance) + halfW, posY - halfH);
            boolean rightMidWalkable = TileMap.getInstance().isWalkableAtPixel((posX + distance) + halfW, posY);
            boolean rightBottomWalkable = TileMap.getInstance().isWalkableAtPixel((posX + distance) + halfW, posY + halfH);
            if(rightTopWalkable && rightMidWalkable && rightBottomWalkable) {
                posX += distance;
                return;
            } else {
                // Blocked to the right: with 16 px tiles, tileX 4 and halfW 10, this gives 80 - 10
                // - 1 = 69.
                posX = (tileX + 1) * TileMap.tileWidth - halfW - 1;
                return;
            }

        case 2:
            boolean downLeftWalkable = TileMap.getInstance().isWalkableAtPixel(posX - halfW, (posY + distance) + halfH);
            boolean downMidWalkable = TileMap.getInstance().isWalkableAtPixel(posX, (posY + distance) + halfH);
            boolean downRightWalkable = TileMap.getInstance().isWalkableAtPixel(posX + halfW, (posY + distance) + halfH);
            if(downLeftWalkable && downMidWalkable && downRightWalkable) {
                posY += distance;
                return;
            } else {
                // Blocked downward: with 16 px tiles, tileY 4 and halfH 5, this gives 80 - 5 - 1 =
                // 74.
                posY = (tileY + 1) * TileMap.tileHeight - halfH - 1;
                return;
            }

        case 3:
            boolean leftTopWalkable = TileMap.getInstance().isWalkableAtPixel((posX - distance) - halfW, posY - halfH);
            boolean leftMidWalkable = TileMap.getInstance().isWalkableAtPixel((posX - distance) - halfW, posY);
            boolean leftBottomWalkable = TileMap.getInstance().isWalkableAtPixel((posX - distance) - halfW, posY + halfH);
            if(leftTopWalkable && leftMidWalkable && leftBottomWalkable) {
                posX -= distance;
                return;
            } else {
                // Blocked to the left: with 16 px tiles, tileX 4 and halfW 10, this gives 64 + 10
                // + 1 = 75.
                posX = tileX * TileMap.tileWidth + halfW + 1;
                return;
            }
        }
    }

    /**
     * Draws the battle view at x = worldX - ScrollMap scrollX and y = worldY. It is also where
     * hitRectA and hitRectB are rebuilt, so updateLogic's hit tests use the boxes from the latest
     * call. Damage numbers, the state 6 and 7 effects and the hp bar follow; the effects are drawn
     * even after death.
     */
    public final void drawActor(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        boolean paused = GameCanvas.paused;
        if(alive) {
            hitRectA = null;
            hitRectB = null;
            flipX = false;
            flipY = false;
            if(direction == 3)
                flipX = true;
            // flashTimer is incremented only while state is 9, because of the && short-circuit.
            // From 0, the aura draws on nine calls (values 0 to 8), and the spark below draws on
            // eight because it reads the already incremented value. updateLogic case 9 waits for
            // flashTimer > 8, so a charge cannot finish before the aura has played.
            if(state == 9 && flashTimer++ <= 8)
                Actor.castAura.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY);
            graphics.drawImage(CharacterPanel.shadow, worldX - ScrollMap.getInstance().scrollX, worldY, Graphics.VCENTER | Graphics.HCENTER);
            Animation.drawFrame(graphics, sprite.images, sprite, getFrameIndex(), worldX - ScrollMap.getInstance().scrollX, worldY, flipX, false);
            if(state == 9 && flashTimer <= 8)
                Actor.castSpark.draw(graphics, active, (worldX - ScrollMap.getInstance().scrollX) + 5, worldY - 20);
            if(!paused && active)
                animDone = advanceFrame();
            // Both boxes come from the frame just drawn, in the same screen coordinates and flip,
            // with paused passed on to computeBox.
            if(Animation.countBoxes(sprite, animRow, frameIndex, 0) > 0) {
                hitRectA = new int[4];
                hitRectA = Actor.computeBox(sprite, animRow, frameIndex, 0, 0, worldX - ScrollMap.getInstance().scrollX, worldY, flipX, paused);
            }
            if(alive && Animation.countBoxes(sprite, animRow, frameIndex, 1) > 0) {
                hitRectB = new int[4];
                hitRectB = Actor.computeBox(sprite, animRow, frameIndex, 1, 0, worldX - ScrollMap.getInstance().scrollX, worldY, flipX, paused);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // A critical hit shows one rising number. damageTimer climbs to 12 and each step lifts the
        // number 4 px, so at damageTimer 5 it sits at damageY - 70.
        if(damageTimer < 12) {
            damageTimer++;
            if(critical == 1)
                CharacterPanel.drawNumber(graphics, CharacterPanel.critDigits, Math.abs(damage), damageX, (damageY - 50) - (damageTimer << 2), 10, 10);
        }
        // updateLogic uses these popups as a ring, wrapping popupIndex after 9. Each popup's [0]
        // is its age and is raised before use, so popupOffsets is read with ages 1 to 12. Even
        // slots drift right and odd slots drift left by the offset's x.
        for(int i = 0; i < popups.length; i++)
            if(popups[i][0] < 12) {
                popups[i][0]++;
                int driftX;
                if(i == 0 || i == 2 || i == 4 || i == 6 || i == 8)
                    driftX = popupOffsets[popups[i][0]][0];
                else
                    driftX = -popupOffsets[popups[i][0]][0];
                // Popups are drawn only when critical is 0; a critical hit uses the single number
                // above instead.
                if(critical == 0)
                    CharacterPanel.drawNumber(graphics, CharacterPanel.digits, popups[i][1], damageX + driftX, (damageY - 50) - popupOffsets[popups[i][0]][1], 10, 10);
            }

        // These effects are drawn whether or not the combatant is alive, so the death effect keeps
        // playing after alive is cleared.
        switch(state) {
        case 6:
            stunEffect.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, true, false);
            knockEffect.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, true, false);
            dizzyEffect.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, true, false);
            break;

        case 7:
            deathEffect.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY);
            break;
        }
        // Bar widths are fractions of the hpFill image. With a 32 px image, hp 60 of 120 fills 16
        // px, and lastDamage 30 adds a red (0xFF0000) strip of 32 * 30 / 120 - 1 = 7 px just right
        // of the fill. The strip shrinks as updateLogic decays lastDamage. getMaxHp() must not be
        // 0.
        if(hp > 0) {
            // 头顶血条: 剩余血量和刚损失的部分
            int barX = worldX - ScrollMap.getInstance().scrollX - 16;
            int barY = worldY + 3;
            int maxHp = getMaxHp();
            if(alive) {
                graphics.drawImage(CharacterPanel.hpFrame, barX, barY, 0);
                int fillWidth = CharacterPanel.hpFill.getWidth() * hp / maxHp;
                int lossWidth = CharacterPanel.hpFill.getWidth() * lastDamage / getMaxHp() - 1;
                int lossX = barX + fillWidth;
                ImageLoader.drawRegion(graphics, CharacterPanel.hpFill, 0, 0, fillWidth, CharacterPanel.hpFill.getHeight(), barX, barY, 0);
                graphics.setColor(16711680);
                graphics.fillRect(lossX, barY + 1, lossWidth, CharacterPanel.hpFill.getHeight() - 2);
            }
        }
    }

    private short findFreeDistance(short distance, byte dir) {
        short free = distance;
        // The test uses the current worldX, not worldX minus the step. The result is therefore
        // distance unchanged, or 0 when a living monster is already within range. Only direction
        // 3 is checked; any other direction returns distance.
        for(; free > 0; free--) {
            boolean clear = true;
            for(int j = GameCanvas.heroes.length - 1; j >= 0; j--)
                if(GameCanvas.heroes[j].hp > 0)
                    switch(dir) {
                    case 3:
                        int minGap;
                        // The 45 px gap applies only between a type 0 entry and types 76 and 77.
                        // Example: an entry at 170 and worldX 195 give a gap of 25, below 30, so
                        // the result is 0.
                        if(GameCanvas.heroes[j].typeId == 0 && (typeId == 76 || typeId == 77))
                            minGap = 45;
                        else
                            minGap = 30;
                        if(Math.abs(GameCanvas.heroes[j].worldX - worldX) < minGap)
                            clear = false;
                        break;
                    }

            if(clear)
                break;
        }

        return free;
    }

    /**
     * Advances the combatant by one step, in this order. It stops entirely in BattleScreen state
     * 19, then ages staggerBox and recoverTimer and returns if inactive. Outside BattleScreen
     * states 1 and 2 it runs three hit scans, the player's shots, the auto-battle AI and the state
     * switch. The attackPhase step and the action-mode movement run last, whatever the
     * BattleScreen state. Several hits in one step each call setState(6).
     */
    public final void updateLogic() {
        BattleScreen.getInstance();
        if(BattleScreen.getState() == 19)
            return;
        if(staggerBox != null)
            staggerBox.update();
        if(recoverTimer > 0)
            recoverTimer--;
        // stunned is cleared here only when recoverTimer is negative. The usual end of a stun is
        // in state 0, when the timer drops below 1.
        if(recoverTimer < 0) {
            recoverTimer = 0;
            stunned = false;
        }
        // An inactive combatant keeps its stun timers running but skips hit tests, AI and
        // movement.
        if(!active)
            return;
        // lastDamage, the red part of the hp bar, fades by 1% of max hp per step. With max hp 300
        // it drops 3 per step, so 30 is gone in 10 steps.
        if(lastDamage > 0)
            lastDamage -= getMaxHp() / 100;
        BattleScreen.getInstance();
        if(BattleScreen.getState() != 1) {
            BattleScreen.getInstance();
            if(BattleScreen.getState() != 2) {
                boolean hitTaken;
                // 被敌人身体攻击命中
                {
                    // First scan: contact with an entry's hitBoxes. In this scan jitter is
                    // subtracted from an already negative damage, so it raises the damage taken.
                    boolean bodyHit = false;
                    if(alive && active && Animation.countBoxes(sprite, animRow, frameIndex, 1) != 0) {
                        int jitter = ImageLoader.random(3);
                        for(int i = 0; i < GameCanvas.heroes.length; i++) {
                            // Our box 1 is tested against each monster's hitBoxes. State 21
                            // hits only its targetSlot. The loop stops at the first monster that
                            // hits.
                            if(GameCanvas.heroes[i].hitBoxes != null && hitRectB != null && ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], GameCanvas.heroes[i].hitBoxes[0], GameCanvas.heroes[i].hitBoxes[1], GameCanvas.heroes[i].hitBoxes[2], GameCanvas.heroes[i].hitBoxes[3]) && (GameCanvas.heroes[i].state != 21 || slot == GameCanvas.heroes[i].targetSlot)) {
                                // While BattleScreen.frozen is set, each body hit moves the
                                // combatant 1 px up.
                                if(BattleScreen.frozen)
                                    worldY--;
                                // A state 8 attacker sets hit and may stun a type 99 target.
                                // Morale is added only when that attacker is carrying and this is
                                // the focused slot.
                                if(GameCanvas.heroes[i].state == 8) {
                                    hit = true;
                                    if(GameCanvas.heroes[i].getSkillId() == 19 && typeId == 99) {
                                        stunned = true;
                                        resetAnimation();
                                        recoverTimer = 20;
                                    }
                                    if(GameCanvas.heroes[i].carrying && slot == BattleScreen.focusIndex)
                                        BattleScreen.addMorale(BattleScreen.getAttackBonus((short)i), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[i].calcSkillDamage(GameCanvas.heroes[i].comboStep, GameCanvas.heroes[i].typeId, slot) - jitter;
                                }
                                // Every branch of this if/else chain assigns damage, so the value
                                // set for state 8 above always gets overwritten. That block's
                                // lasting effects are hit, the stun and the logged event.
                                if(GameCanvas.player.getActionMode() == 21) {
                                    // While the player is in action mode 21, every contact uses
                                    // that entry's skill damage, whatever the entry's state.
                                    // Morale rises in combo or chain mode for the focused slot.
                                    hit = true;
                                    if(GameCanvas.heroes[i].getSkillId() == 19 && typeId == 99) {
                                        stunned = true;
                                        resetAnimation();
                                        recoverTimer = 20;
                                    }
                                    if((BattleScreen.comboMode || BattleScreen.chainMode) && slot == BattleScreen.focusIndex)
                                        BattleScreen.addMorale(BattleScreen.getAttackBonus((short)0), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[i].calcSkillDamage(GameCanvas.heroes[i].comboStep, GameCanvas.heroes[i].typeId, slot) - jitter;
                                } else
                                if(GameCanvas.heroes[i].state == 21) {
                                    if(BattleScreen.comboMode || BattleScreen.chainMode)
                                        BattleScreen.addMorale(BattleScreen.getDefenseBonus((short)i), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[i].calcDamage(GameCanvas.heroes[i].comboStep, GameCanvas.heroes[i].typeId, slot) - jitter;
                                    if(typeId == 76 || typeId == 77)
                                        if(GameCanvas.stageId == 27)
                                            damage = -9999 - jitter;
                                        else
                                            damage = -jitter;
                                } else {
                                    // Any other contact uses a base value from the attacker's max
                                    // HP, chosen by its typeId and comboStep, minus this
                                    // combatant's defense.
                                    Monster attacker = GameCanvas.heroes[i];
                                    short attackStep = attacker.comboStep;
                                    short attackerType = attacker.typeId;
                                    short attackerMaxHp = (short)attacker.getMaxHp();
                                    int baseDamage;
                                    // 按怪物类型和攻击段数计算基础伤害
                                    switch(attackerType) {
                                    case 0:
                                        switch(attackStep) {
                                        case 0:
                                            // Base damage is derived from the attacker's max HP.
                                            // Example: type 0 with comboStep 0 and max HP 200
                                            // gives 200 * 13 / 10 = 260.
                                            baseDamage = attackerMaxHp * 13 / 10;
                                            break;

                                        case 1:
                                            // Shifting by 3 and dividing by 10 gives 0.8 times the
                                            // max HP: 200 gives 160.
                                            baseDamage = (attackerMaxHp << 3) / 10;
                                            break;

                                        case 2:
                                            baseDamage = attackerMaxHp * 12 / 10;
                                            break;

                                        case 3:
                                            baseDamage = attackerMaxHp;
                                            break;

                                        case 4:
                                            baseDamage = attackerMaxHp * 12 / 10;
                                            break;

                                        case 5:
                                            baseDamage = attackerMaxHp;
                                            break;

                                        default:
                                            baseDamage = attackerMaxHp;
                                            break;
                                        }
                                        break;

                                    // Types 1 to 6 add a flat bonus per combo step instead: type 1
                                    // at step 4 with max HP 200 gives 208. Steps not listed use
                                    // max HP unchanged.
                                    case 1:
                                        switch(attackStep) {
                                        case 0:
                                            baseDamage = attackerMaxHp + 3;
                                            break;

                                        case 1:
                                            baseDamage = attackerMaxHp + 4;
                                            break;

                                        case 2:
                                            baseDamage = attackerMaxHp + 5;
                                            break;

                                        case 3:
                                            baseDamage = attackerMaxHp + 2;
                                            break;

                                        case 4:
                                            baseDamage = attackerMaxHp + 8;
                                            break;

                                        case 5:
                                            baseDamage = attackerMaxHp + 10;
                                            break;

                                        default:
                                            baseDamage = attackerMaxHp;
                                            break;
                                        }
                                        break;

                                    case 2:
                                    case 4:
                                        switch(attackStep) {
                                        case 0:
                                            baseDamage = attackerMaxHp + 1;
                                            break;

                                        case 1:
                                            baseDamage = attackerMaxHp + 4;
                                            break;

                                        case 2:
                                            baseDamage = attackerMaxHp + 6;
                                            break;

                                        default:
                                            baseDamage = attackerMaxHp;
                                            break;
                                        }
                                        break;

                                    case 3:
                                    case 5:
                                        switch(attackStep) {
                                        case 0:
                                            baseDamage = attackerMaxHp + 2;
                                            break;

                                        case 1:
                                            baseDamage = attackerMaxHp + 5;
                                            break;

                                        case 2:
                                            baseDamage = attackerMaxHp + 9;
                                            break;

                                        default:
                                            baseDamage = attackerMaxHp;
                                            break;
                                        }
                                        break;

                                    case 6:
                                        switch(attackStep) {
                                        case 0:
                                            baseDamage = attackerMaxHp + 2;
                                            break;

                                        case 1:
                                            baseDamage = attackerMaxHp + 5;
                                            break;

                                        case 2:
                                            baseDamage = attackerMaxHp + 9;
                                            break;

                                        default:
                                            baseDamage = attackerMaxHp;
                                            break;
                                        }
                                        break;

                                    default:
                                        baseDamage = attackerMaxHp;
                                        break;
                                    }
                                    // Defense comes from the BattleScreen.enemies entry at this
                                    // combatant's slot. A defense above 4000 counts as 0 while
                                    // that entry is stunned.
                                    short defense = BattleScreen.enemies[slot].getDefense();
                                    short critScale = attacker.getCritical();
                                    if(defense > 4000 && BattleScreen.enemies[slot].stunned)
                                        defense = 0;
                                    short dealt;
                                    // A roll below the attacker's getDodge() value makes a
                                    // critical: base 260, defense 60 and critScale 15 give (260 -
                                    // 60) * 15 / 10 = 300. Otherwise the hit is plain: 260 - 60 =
                                    // 200.
                                    if(ImageLoader.random(100) < attacker.getDodge()) {
                                        BattleScreen.delayMenu((byte)4);
                                        BattleScreen.enemies[slot].critical = 1;
                                        dealt = (short)(((baseDamage - defense) * critScale) / 10);
                                    } else {
                                        BattleScreen.enemies[slot].critical = 0;
                                        dealt = (short)(baseDamage - defense);
                                    }
                                    // When the result is 0 or less, the critical flag is cleared
                                    // and the hit falls back to max HP minus defense. A defense
                                    // above 4000 forces exactly 1.
                                    if(dealt <= 0) {
                                        BattleScreen.enemies[slot].critical = 0;
                                        dealt = (short)(attackerMaxHp - defense);
                                        if(defense > 4000)
                                            dealt = 1;
                                    }
                                    damage = -dealt;
                                }
                                // damageDealt keeps the largest single hit from a type 0 attacker.
                                // The same check repeats in the skill scan and in
                                // checkProjectileHit.
                                if(Math.abs(damage) >= BattleScreen.getInstance().damageDealt && GameCanvas.heroes[i].typeId == 0)
                                    BattleScreen.getInstance().damageDealt = Math.abs(damage);
                                hitTicks = 0;
                                // Hits from a type 0 or carrying attacker extend the shared combo:
                                // comboHits rises, comboTimer restarts, and attackPower keeps the
                                // highest comboHits reached.
                                if(GameCanvas.heroes[i].typeId == 0 || GameCanvas.heroes[i].carrying) {
                                    BattleScreen.getInstance().comboHits++;
                                    BattleScreen.getInstance().comboTimer = 0;
                                    if(BattleScreen.getInstance().comboHits >= BattleScreen.getInstance().attackPower)
                                        BattleScreen.getInstance().attackPower = BattleScreen.getInstance().comboHits;
                                    BattleScreen.getInstance().comboActive = true;
                                }
                                // Points for the player. Boss mode gives 60 per type 0 hit and
                                // cheat mode 10. Otherwise an active combo gives 4 below 10 hits,
                                // 8 from 11 to 19, and 16 at exactly 10 or at 20 and up.
                                if(BattleScreen.bossMode) {
                                    if(GameCanvas.heroes[i].typeId == 0)
                                        GameCanvas.player.gainPoints(60);
                                } else
                                if(BattleScreen.cheatMode) {
                                    if(GameCanvas.heroes[i].typeId == 0)
                                        GameCanvas.player.gainPoints(10);
                                } else
                                if(BattleScreen.getInstance().comboActive)
                                    if(BattleScreen.getInstance().comboHits < 10)
                                        GameCanvas.player.gainPoints(4);
                                    else
                                    if(BattleScreen.getInstance().comboHits > 10 && BattleScreen.getInstance().comboHits < 20)
                                        GameCanvas.player.gainPoints(8);
                                    else
                                        GameCanvas.player.gainPoints(16);
                                // Logs the hit. The popup at popupIndex restarts at age 0, the
                                // ring index wraps after slot 9, and lastDamage feeds the hp bar's
                                // red strip. On a critical the popup keeps its old number, because
                                // the critical number is drawn separately.
                                damageTimer = 0;
                                popups[popupIndex][0] = 0;
                                if(critical == 0)
                                    popups[popupIndex][1] = (short)Math.abs(damage);
                                popupIndex++;
                                if(popupIndex > 9)
                                    popupIndex = 0;
                                lastDamage = Math.abs(damage);
                                changeHp(damage);
                                bodyHit = true;
                                // Only the first contacting entry is processed per step.
                                break;
                            }
                        }
                    }
                    hitTaken = bodyHit;
                }
                // Each later scan that hits calls setState(6) again and restarts the effects. A
                // second call in the same step leaves prevState equal to 6.
                if(hitTaken)
                    setState((byte)6);
                // 被敌人的招式命中
                {
                    // Second scan: visible attrs of entries whose command is 2, 3, 5 or 7 and that
                    // aim at this slot; type 0 attrs hit any slot. Here jitter is added to the
                    // negative damage, so it lowers the damage, the opposite of the body scan.
                    boolean skillHit = false;
                    if(alive && Animation.countBoxes(sprite, animRow, frameIndex, 1) != 0) {
                        int jitter = ImageLoader.random(3);
                        search:
                        for(int j = 0; j < GameCanvas.heroes.length; j++)
                            for(int k = 0; k < GameCanvas.heroes[j].attrs.length; k++)
                                if((GameCanvas.heroes[j].command == 2 || GameCanvas.heroes[j].command == 3 || GameCanvas.heroes[j].command == 5 || GameCanvas.heroes[j].command == 7) && GameCanvas.heroes[j].attrs[k].visible && GameCanvas.heroes[j].attrs[k].hitRect != null && hitRectB != null && ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], GameCanvas.heroes[j].attrs[k].hitRect[0], GameCanvas.heroes[j].attrs[k].hitRect[1], GameCanvas.heroes[j].attrs[k].hitRect[2], GameCanvas.heroes[j].attrs[k].hitRect[3]) && (slot == GameCanvas.heroes[j].targetSlot || GameCanvas.heroes[j].typeId == 0)) {
                                    hit = true;
                                    // A state 23 attacker uses calcDamage and adds defense morale.
                                    // Others use their skill damage and add attack morale only
                                    // when carrying. Unlike the body scan, comboTimer is not reset
                                    // here.
                                    if(GameCanvas.heroes[j].state == 23) {
                                        BattleScreen.addMorale(BattleScreen.getDefenseBonus((short)j), GameCanvas.player.hp);
                                        damage = -GameCanvas.heroes[j].calcDamage(GameCanvas.heroes[j].comboStep, GameCanvas.heroes[j].typeId, slot) + jitter;
                                    } else {
                                        if(GameCanvas.heroes[j].carrying)
                                            BattleScreen.addMorale(BattleScreen.getAttackBonus((short)j), GameCanvas.player.hp);
                                        damage = -GameCanvas.heroes[j].calcSkillDamage(GameCanvas.heroes[j].comboStep, GameCanvas.heroes[j].typeId, slot) + jitter;
                                    }
                                    if(Math.abs(damage) >= BattleScreen.getInstance().damageDealt && GameCanvas.heroes[j].typeId == 0)
                                        BattleScreen.getInstance().damageDealt = Math.abs(damage);
                                    hitTicks = 0;
                                    if(GameCanvas.heroes[j].typeId == 0 || GameCanvas.heroes[j].carrying) {
                                        BattleScreen.getInstance().comboHits++;
                                        if(BattleScreen.getInstance().comboHits >= BattleScreen.getInstance().attackPower)
                                            BattleScreen.getInstance().attackPower = BattleScreen.getInstance().comboHits;
                                        BattleScreen.getInstance().comboActive = true;
                                    }
                                    // Points here are half the body-scan tiers: 2, 4 or 8, with no
                                    // boss or cheat rates.
                                    if(BattleScreen.getInstance().comboActive)
                                        if(BattleScreen.getInstance().comboHits < 10)
                                            GameCanvas.player.gainPoints(2);
                                        else
                                        if(BattleScreen.getInstance().comboHits > 10 && BattleScreen.getInstance().comboHits < 20)
                                            GameCanvas.player.gainPoints(4);
                                        else
                                            GameCanvas.player.gainPoints(8);
                                    damageTimer = 0;
                                    popups[popupIndex][0] = 0;
                                    popups[popupIndex][1] = (short)Math.abs(damage);
                                    popupIndex++;
                                    if(popupIndex > 9)
                                        popupIndex = 0;
                                    lastDamage = Math.abs(damage);
                                    changeHp(damage);
                                    skillHit = true;
                                    break search;
                                }
                    }
                    hitTaken = skillHit;
                }
                if(hitTaken)
                    setState((byte)6);
                // 被敌人发出的飞行物命中
                {
                    // Third scan: visible effects of entries with command 8, aimed only at this
                    // slot. These hits change hp and log a popup but add no combo or points.
                    boolean effectHit = false;
                    if(alive && Animation.countBoxes(sprite, animRow, frameIndex, 1) != 0) {
                        int jitter = ImageLoader.random(3);
                        search:
                        for(int i = 0; i < GameCanvas.heroes.length; i++)
                            for(int j = 0; j < GameCanvas.heroes[i].effects.length; j++)
                                if(GameCanvas.heroes[i].command == 8 && GameCanvas.heroes[i].effects[j].visible && GameCanvas.heroes[i].effects[j].hitRect != null && hitRectB != null && ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], GameCanvas.heroes[i].effects[j].hitRect[0], GameCanvas.heroes[i].effects[j].hitRect[1], GameCanvas.heroes[i].effects[j].hitRect[2], GameCanvas.heroes[i].effects[j].hitRect[3]) && slot == GameCanvas.heroes[i].targetSlot) {
                                    hit = true;
                                    if(GameCanvas.heroes[i].carrying)
                                        BattleScreen.addMorale(BattleScreen.getAttackBonus((short)i), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[i].calcSkillDamage(GameCanvas.heroes[i].comboStep, GameCanvas.heroes[i].typeId, slot) + jitter;
                                    hitTicks = 0;
                                    damageTimer = 0;
                                    popups[popupIndex][0] = 0;
                                    popups[popupIndex][1] = (short)Math.abs(damage);
                                    popupIndex++;
                                    if(popupIndex > 9)
                                        popupIndex = 0;
                                    lastDamage = Math.abs(damage);
                                    changeHp(damage);
                                    effectHit = true;
                                    break search;
                                }
                    }
                    hitTaken = effectHit;
                }
                if(hitTaken)
                    setState((byte)6);
                // While the player's command is 2, its attrs[0] can hit on any action row. With
                // command 6 each shot is tested with row 0 skipped, and each hit calls
                // setState(6).
                if(GameCanvas.player.command == 2 && checkProjectileHit(GameCanvas.player.attrs[0], false))
                    setState((byte)6);
                if(GameCanvas.player.command == 6) {
                    for(int i = 0; i < GameCanvas.player.shots.length; i++)
                        if(checkProjectileHit(GameCanvas.player.shots[i], true))
                            setState((byte)6);

                }
                BattleScreen.getInstance();
                // The auto-battle AI runs only outside BattleScreen states 14, 16, 17 and 18, with
                // autoBattle on, this combatant not hit, and the player not in action mode 13.
                if(BattleScreen.getState() != 16) {
                    BattleScreen.getInstance();
                    if(BattleScreen.getState() != 14) {
                        BattleScreen.getInstance();
                        if(BattleScreen.getState() != 18) {
                            BattleScreen.getInstance();
                            if(BattleScreen.getState() != 17 && BattleScreen.autoBattle && !hit && !(GameCanvas.player.getActionMode() == 13)) {
                                if(!(state == 1) && !(state == 3) && !skillActive)
                                    idleTicks++;
                                // With column 13 at 40, a decision is made on every 40th counted
                                // step. When getSpecialCost() is 0 only the focused combatant
                                // advances, and the others just restart the count. A positive cost
                                // rolls column 18 as a percent: below it the combatant casts
                                // (state 9), otherwise it advances. A negative cost enters state
                                // 10.
                                if(idleTicks >= GameData.enemyStats[findStatIndex(typeId)][13]) {
                                    idleTicks = 0;
                                    if(slot == BattleScreen.focusIndex && getSpecialCost() == 0)
                                        setState((byte)1);
                                    if(getSpecialCost() > 0) {
                                        if(ImageLoader.random(100) < GameData.enemyStats[findStatIndex(typeId)][18])
                                            setState((byte)9);
                                        else
                                            setState((byte)1);
                                    } else
                                    if(getSpecialCost() < 0)
                                        setState((byte)10);
                                }
                            }
                        }
                    }
                }
                switch(state) {
                case 0:
                    // Each death path saves the position into flyEffect before setState(7).
                    if(hp <= 0 && alive) {
                        savePosition();
                        setState((byte)7);
                    }
                    // Second decrement of recoverTimer in this step. Once it drops below 1 while
                    // stunned, the stun ends and the animation returns to action mode 4.
                    if(recoverTimer > 0)
                        recoverTimer--;
                    if(stunned && recoverTimer < 1) {
                        recoverTimer = 0;
                        stunned = false;
                        resetAnimation();
                        setActionMode((byte)4);
                        refreshAnimation();
                    }
                    break;

                case 1:
                    if(hp <= 0 && alive) {
                        savePosition();
                        setState((byte)7);
                    } else
                    if(isEnemyInRange())
                        setState((byte)3);
                    break;

                case 3:
                    if(hp <= 0 && alive) {
                        savePosition();
                        setState((byte)7);
                        break;
                    }
                    startX = worldX;
                    if(isAnimFinished()) {
                        // When column 17 is positive, attacks repeat until attackRound reaches
                        // getAttackRounds(). Types 62 and 63 cycle attackRow 7..9, and type 71
                        // cycles 8..10. Each wrap counts as one attack and resets comboStep.
                        if(GameData.enemyStats[findStatIndex(typeId)][17] > 0) {
                            // Types 60, 61, 69, 70, 76 and 77 replay the same attackRow and count
                            // each finished animation as a round. Types 62, 63 and 71 count a
                            // round only when attackRow wraps. Any other type only raises
                            // comboStep.
                            if(attackRound < getAttackRounds()) {
                                comboStep++;
                                switch(typeId) {
                                case 60:
                                case 61:
                                case 69:
                                case 70:
                                case 76:
                                case 77:
                                    setAction(attackRow);
                                    attackRound++;
                                    break;

                                case 62:
                                    setAction(++attackRow);
                                    if(attackRow > 9) {
                                        attackRow = 7;
                                        attackRound++;
                                        comboStep = 0;
                                    }
                                    break;

                                case 63:
                                    setAction(++attackRow);
                                    if(attackRow > 9) {
                                        attackRow = 7;
                                        attackRound++;
                                        comboStep = 0;
                                    }
                                    break;

                                case 71:
                                    setAction(++attackRow);
                                    if(attackRow > 10) {
                                        attackRow = 8;
                                        attackRound++;
                                        comboStep = 0;
                                    }
                                    break;
                                }
                                break;
                            }
                            // When all rounds are done, getAfterAttackAction picks the next state
                            // through chooseAction, which also puts attackRound back to 1.
                            chooseAction(getAfterAttackAction());
                            break;
                        }
                        // attackRound starts at 1. With getAttackRounds() = 3, the fighter leaves
                        // after the 3rd finished animation, when the counter reaches 4.
                        attackRound++;
                        if(attackRound > getAttackRounds())
                            chooseAction(getAfterAttackAction());
                    }
                    break;

                case 4:
                    // The retreat ends at maxX, with worldX clamped there before state 0.
                    if(worldX >= maxX) {
                        worldX = maxX;
                        setState((byte)0);
                    }
                    break;

                case 5:
                    // State 5 waits for its animation to finish and for BattleScreen.frozen to be
                    // clear, then retreats.
                    if(!BattleScreen.frozen && isAnimFinished())
                        setState((byte)4);
                    break;

                case 6:
                    if(stunEffect.isFinished())
                        stunEffect.visible = false;
                    if(dizzyEffect.isFinished())
                        dizzyEffect.visible = false;
                    if(knockEffect.isFinished())
                        knockEffect.visible = false;
                    // hitTicks++ > 5 first holds on the seventh step after a hit, since each hit
                    // sets hitTicks to 0. After that, a finished animation leads to recovery or
                    // death. hp at 0 with the animation still running leads straight to death.
                    if(hitTicks++ > 5)
                        if(isAnimFinished()) {
                            // Recovery also waits for BattleScreen.frozen and pausedAll to be
                            // clear and for hit to be false.
                            if(!BattleScreen.frozen && !hit && !BattleScreen.pausedAll)
                                if(hp > 0) {
                                    hitTicks = 0;
                                    // A combatant hit while retreating picks state 5 or 4 with
                                    // even odds. After action code 1 it stands in state 0;
                                    // otherwise it retreats unless it is already at maxX. A double
                                    // hit in one step makes prevState 6, which skips the first
                                    // branch.
                                    if(prevState == 4) {
                                        if(ImageLoader.random(100) < 50)
                                            setState((byte)5);
                                        else
                                            setState((byte)4);
                                    } else
                                    if(getAfterAttackAction() == 1)
                                        setState((byte)0);
                                    else
                                    if(worldX != maxX)
                                        setState((byte)4);
                                    else
                                        setState((byte)0);
                                } else {
                                    savePosition();
                                    setState((byte)7);
                                    deathEffect.setAction((short)0);
                                }
                        } else
                        if(hp <= 0) {
                            hitTicks = 0;
                            savePosition();
                            setState((byte)7);
                            deathEffect.setAction((short)0);
                        }
                    break;

                case 7:
                    // A dead combatant only hides its death effect once it finishes.
                    if(deathEffect.isFinished())
                        deathEffect.visible = false;
                    break;

                case 8:
                    // State 8 stops at whichever comes first, startX + 72 or maxX: with startX 100
                    // and maxX 200 it stops at 172.
                    if(worldX >= startX + 72) {
                        worldX = startX + 72;
                        setState((byte)0);
                    } else
                    if(worldX >= maxX) {
                        worldX = maxX;
                        setState((byte)0);
                    }
                    break;

                case 9:
                    // The charge runs by skill type. Types 9 and 10 wait getSkillPower() steps and
                    // for the aura, play action mode 6, then go to state 14 for the projectile
                    // volley. Type 13 plays mode 6, holds mode 23 while waiting, then goes to
                    // state 12. Every other type waits and goes straight to state 12.
                    switch(getSkillType()) {
                    case 9:
                    case 10:
                        switch(subPhase) {
                        case 0:
                            castMode = 4;
                            // If waitTicks passes while flashTimer is still 8 or less, its count
                            // restarts and the charge waits another full round.
                            if(waitTicks(getSkillPower()) && flashTimer > 8) {
                                flashTimer = 0;
                                setActionMode((byte)6);
                                refreshAnimation();
                                subPhase = 1;
                            }
                            break;

                        case 1:
                            if(isAnimFinished()) {
                                setActionMode((byte)4);
                                refreshAnimation();
                                skillActive = true;
                                subPhase = 0;
                                setState((byte)14);
                            }
                            break;
                        }
                        break;

                    case 13:
                        switch(subPhase) {
                        case 0:
                            setActionMode((byte)6);
                            refreshAnimation();
                            subPhase = 1;
                            break;

                        case 1:
                            if(isAnimFinished()) {
                                setActionMode((byte)23);
                                refreshAnimation();
                            }
                            // The wait counts from the first step of subPhase 1, alongside the
                            // mode 6 animation. Mode 23 is set again on every step that reports
                            // the animation finished.
                            if(waitTicks(getSkillPower()) && flashTimer > 8) {
                                flashTimer = 0;
                                skillActive = true;
                                subPhase = 0;
                                setState((byte)12);
                            }
                            break;
                        }
                        break;

                    default:
                        if(waitTicks(getSkillPower()) && flashTimer > 8) {
                            flashTimer = 0;
                            skillActive = true;
                            setState((byte)12);
                        }
                        break;
                    }
                    break;

                case 10:
                    // State 10 plays one animation and returns to state 0.
                    if(isAnimFinished())
                        setState((byte)0);
                    break;

                case 11:
                    // Each finished animation advances the skill row: skillRowAlt for type 71,
                    // skillRow otherwise. For type 62 starting at row 11, rows 12, 13 and 14
                    // follow. At 14 the combo ends: skillRow returns to 11, every entry's hit flag
                    // is cleared and the combatant retreats. Unlisted types keep advancing rows.
                    if(isAnimFinished()) {
                        comboStep++;
                        if(typeId != 71)
                            setAction(++skillRow);
                        else
                            setAction(++skillRowAlt);
                        switch(typeId) {
                        case 60:
                        case 61:
                            if(skillRow > 5) {
                                comboStep = 0;
                                skillRow = 5;
                                for(int i = 0; i < GameCanvas.heroes.length; i++)
                                    GameCanvas.heroes[i].hit = false;

                                setState((byte)4);
                            }
                            break;

                        case 62:
                            if(skillRow > 13) {
                                comboStep = 0;
                                skillRow = 11;
                                for(int i = 0; i < GameCanvas.heroes.length; i++)
                                    GameCanvas.heroes[i].hit = false;

                                setState((byte)4);
                            }
                            break;

                        case 71:
                            if(skillRowAlt > 14) {
                                comboStep = 0;
                                skillRowAlt = 12;
                                for(int i = 0; i < GameCanvas.heroes.length; i++)
                                    GameCanvas.heroes[i].hit = false;

                                setState((byte)4);
                            }
                            break;
                        }
                    }
                    break;

                case 12:
                    // Skill types 11, 15 and 16 keep walking in mode 15 until isEnemyInRange is
                    // true. They then play the skill (action mode 20 for type 71, 6 otherwise) and
                    // hand over to state 11. Type 13 waits for its animation, then switches to
                    // mode 24 and state 13. Other types stay in state 12.
                    switch(getSkillType()) {
                    case 11:
                    case 15:
                    case 16:
                        if(isEnemyInRange()) {
                            if(typeId != 71)
                                setActionMode((byte)6);
                            else
                                setActionMode((byte)20);
                            refreshAnimation();
                            castMode = 4;
                            setState((byte)11);
                        }
                        break;

                    case 13:
                        if(isAnimFinished()) {
                            setActionMode((byte)24);
                            refreshAnimation();
                            castMode = 4;
                            setState((byte)13);
                        }
                        break;
                    }
                    break;

                case 13:
                    // Once the launch animation ends, skill type 13 sends attrs[0] from the
                    // combatant's position toward a target picked by getTargetMode, through
                    // attackPhase 2. Every skill type then returns to state 0.
                    if(isAnimFinished()) {
                        switch(getSkillType()) {
                        case 13:
                            attrs[0].visible = true;
                            targetIndex = (byte)pickTarget(getTargetMode());
                            attrs[0].posX = worldX;
                            attrs[0].posY = worldY;
                            setAttackPhase((byte)2);
                            break;
                        }
                        subPhase = 0;
                        setState((byte)0);
                    }
                    break;

                case 14:
                    // Repeated on every state 14 step, which keeps attackPhase at 3 until the
                    // volley ends it with setState(0).
                    setAttackPhase((byte)3);
                    break;

                default:
                    break;
                }
            }
        }
        // The attack phases run after the state switch, even in BattleScreen states 1 and 2.
        switch(attackPhase) {
        case 2:
            switch(travelPhase) {
            case 0:
                // attrs[0] moves 30 px left per step until it is at or past the target's worldX.
                // From 300 toward 200 it goes 270, 240, 210, 180 and hides on the fourth step; the
                // next step ends the phase.
                attrs[0].posX -= 30;
                if(attrs[0].posX <= GameCanvas.heroes[targetIndex].worldX) {
                    attrs[0].visible = false;
                    travelPhase = 1;
                }
                break;

            case 1:
                travelPhase = 0;
                setAttackPhase((byte)0);
                break;
            }
            break;

        case 3:
            // The volley ends when projectileTimer exceeds 7 and projectile 5 is hidden, so it
            // lasts at least eight steps. Then every entry's hit flag is cleared, the projectiles
            // reset and the combatant returns to state 0.
            projectileTimer++;
            for(int i = 0; i < projectiles.length; i++) {
                // A projectile that falls below the target's worldY is disabled.
                if(projectiles[i].posY > GameCanvas.heroes[targetIndex].worldY) {
                    projectiles[i].visible = false;
                    projectiles[i].posY = 0;
                }
            }
            if(projectileTimer > 7 && !projectiles[5].visible) {
                for(int i = 0; i < GameCanvas.heroes.length; i++)
                    GameCanvas.heroes[i].hit = false;

                resetProjectiles();
                setState((byte)0);
                setAttackPhase((byte)0);
            }
            break;
        }
        // Movement by action mode: modes 4 and 5 stand still, mode 7 only records where damage
        // numbers appear, and mode 15 walks one step in the current direction.
        switch(getActionMode()) {
        case 4:
            return;

        case 5:
            return;

        case 7:
            // damageX is a screen x (worldX - scrollX), the same space drawActor uses for the
            // numbers.
            damageX = (short)(worldX - ScrollMap.getInstance().scrollX);
            damageY = (short)worldY;
            break;

        case 15:
            speed = (byte)GameData.enemyStats[findStatIndex(typeId)][12];
            switch(direction) {
            case 1:
                short rightStep;
                // A rightward step is capped at maxX: worldX 190, maxX 200 and speed 15 move 10.
                // If worldX is already past maxX, the step is negative and pulls it back to maxX.
                if(speed <= maxX - worldX)
                    rightStep = speed;
                else
                    rightStep = (short)(maxX - worldX);
                worldX += rightStep;
                break;

            case 3:
                // Moving left is stopped when a living monster is already close in front (see
                // findFreeDistance), and worldX is never below 0.
                short leftStep = (short)-speed;
                short[] move = {0, 0};
                // 向左移动时不能穿过前方的敌人
                if(GameCanvas.heroes.length > 0) {
                    short[] step = {0, 0};
                    // With a negative column 12, leftStep is positive and the step goes right;
                    // findFreeDistance returns it unchanged for direction 1.
                    if(leftStep > 0)
                        step[0] = findFreeDistance(leftStep, (byte)1);
                    else
                    if(leftStep < 0)
                        step[0] = (short)-findFreeDistance((short)-leftStep, (byte)3);
                    move = step;
                } else {
                    // With no entries the full step applies. move[1] stays 0 in both branches, so
                    // this walk never changes worldY.
                    move[0] = leftStep;
                    move[1] = 0;
                }
                worldX += move[0];
                if(worldX < 0)
                    worldX = 0;
                worldY += move[1];
                return;
            }
            return;

        default:
            break;
        }
    }

    /**
     * Tests one of the player's shots against hitRectB and, on contact, applies the player's skill
     * damage. A true result makes updateLogic call setState(6).
     */
    private boolean checkProjectileHit(Attribute shot, boolean skipFirstRow) {
        if(!alive)
            return false;
        // With skipFirstRow set, a projectile still on row 0 cannot hit yet.
        if(shot.row == 0 && skipFirstRow)
            return false;
        if(!shot.visible)
            return false;
        if(Animation.countBoxes(sprite, animRow, frameIndex, 1) == 0)
            return false;
        if(shot.hitRect == null)
            return false;
        if(hitRectB == null)
            return false;
        int jitter = ImageLoader.random(3);
        if(ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], shot.hitRect[0], shot.hitRect[1], shot.hitRect[2], shot.hitRect[3])) {
            // hit is set on contact even when the slot check below refuses the damage. Overlapping
            // a shot aimed at another slot therefore still blocks the auto-battle AI and the state
            // 6 recovery.
            hit = true;
            // Only the focused slot or the player's targetSlot takes the damage.
            if(slot != BattleScreen.focusIndex && slot != GameCanvas.player.targetSlot)
                return false;
            BattleScreen.addMorale(BattleScreen.getAttackBonus((short)0), GameCanvas.player.hp);
            damage = -GameCanvas.player.calcSkillDamage(GameCanvas.player.comboStep, GameCanvas.player.typeId, slot) + jitter;
            if(Math.abs(damage) >= BattleScreen.getInstance().damageDealt && GameCanvas.player.typeId == 0)
                BattleScreen.getInstance().damageDealt = Math.abs(damage);
            hitTicks = 0;
            if(GameCanvas.player.typeId == 0 || GameCanvas.player.carrying) {
                BattleScreen.getInstance().comboHits++;
                if(BattleScreen.getInstance().comboHits >= BattleScreen.getInstance().attackPower)
                    BattleScreen.getInstance().attackPower = BattleScreen.getInstance().comboHits;
                BattleScreen.getInstance().comboActive = true;
            }
            if(BattleScreen.getInstance().comboActive)
                if(BattleScreen.getInstance().comboHits < 10)
                    GameCanvas.player.gainPoints(2);
                else
                if(BattleScreen.getInstance().comboHits > 10 && BattleScreen.getInstance().comboHits < 20)
                    GameCanvas.player.gainPoints(4);
                else
                    GameCanvas.player.gainPoints(8);
            // typeId 76 and 77 always take 1 damage from the leader. comboHits, attackPower and
            // damageDealt were already updated with the full value.
            if(typeId == 76 || typeId == 77)
                damage = -1;
            damageTimer = 0;
            popups[popupIndex][0] = 0;
            popups[popupIndex][1] = (short)Math.abs(damage);
            popupIndex++;
            if(popupIndex > 9)
                popupIndex = 0;
            lastDamage = Math.abs(damage);
            changeHp(damage);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns an after-attack code from column 11 into a state. 0 retreats (4), 1 stands (0) and 2
     * walks back up to 72 px (8). 3 stands above half hp and retreats otherwise; 4 walks back
     * above half hp and retreats otherwise. Half is max hp shifted right by 1, and the test is
     * strictly greater, so max 100 with hp 50 retreats. Unknown codes leave the state unchanged,
     * but attackRound always returns to 1.
     */
    private void chooseAction(byte action) {
        switch(action) {
        case 0:
            setState((byte)4);
            break;

        case 1:
            pendingAction = -1;
            setState((byte)0);
            break;

        case 2:
            comboStep = 0;
            setState((byte)8);
            break;

        case 3:
            if(hp > getMaxHp() >> 1) {
                pendingAction = -1;
                setState((byte)0);
            } else {

                setState((byte)4);
            }
            break;

        case 4:
            if(hp > getMaxHp() >> 1)
                setState((byte)8);
            else
                setState((byte)4);
            break;
        }
        attackRound = 1;
    }

    /**
     * Only living monsters at or left of worldX are considered.
     */
    private boolean isEnemyInRange() {
        for(int i = 0; i < GameCanvas.heroes.length; i++) {
            if(GameCanvas.heroes[i].hp <= 0)
                continue;
            if(GameCanvas.heroes[i].worldX > worldX)
                continue;
            // noneLeft is recomputed for each living candidate and counts dead entries too.
            boolean noneLeft = true;
            for(int j = 0; j < GameCanvas.heroes.length; j++) {
                if(GameCanvas.heroes[j].worldX < worldX)
                    noneLeft = false;
            }

            // Side effect: if no monster at all, dead ones included, stands strictly left of worldX,
            // the state switches to 4. The range test below still runs and can return true.
            if(noneLeft)
                setState((byte)4);
            if(GameCanvas.heroes[i].typeId == 0 && (typeId == 76 || typeId == 77))
                strikeRange = 45;
            else
                strikeRange = 28;
            // The gap is measured from 10 px left of our position. Example: worldX 200 and a monster
            // at 170 give 200 - 10 - 170 = 20, which is within 28, so it counts as in range.
            if(worldX - 10 - GameCanvas.heroes[i].worldX <= strikeRange)
                return true;
        }

        return false;
    }

    /**
     * Linear in level: column 3 is the per-level amount and column 4 the base. Column 3 at 5,
     * level 4 and column 4 at 10 give 30. The result is cast to short.
     */
    public final short getAttack() {
        return (short)(GameData.enemyStats[findStatIndex(typeId)][3] * level + GameData.enemyStats[findStatIndex(typeId)][4]);
    }

    /**
     * Same shape as getAttack, using columns 5 and 6.
     */
    public final short getDefense() {
        return (short)(GameData.enemyStats[findStatIndex(typeId)][5] * level + GameData.enemyStats[findStatIndex(typeId)][6]);
    }

    /**
     * Column 11, the code chooseAction reads; the state 6 recovery also checks it for 1.
     */
    private byte getAfterAttackAction() {
        return (byte)GameData.enemyStats[findStatIndex(typeId)][11];
    }

    /**
     * Clamps hp to 0..getMaxHp(): hp 10 with amount -25 gives 0, and a positive amount heals up to
     * the maximum.
     */
    private void changeHp(int amount) {
        hp += amount;
        if(hp < 0)
            hp = 0;
        if(hp >= getMaxHp())
            hp = getMaxHp();
    }

    /**
     * Columns 1 and 2 give the per-level amount and the base, with no cast: column 1 at 20, level
     * 3 and column 2 at 40 give 100.
     */
    public final int getMaxHp() {
        return GameData.enemyStats[findStatIndex(typeId)][1] * level + GameData.enemyStats[findStatIndex(typeId)][2];
    }

    /**
     * Column 10, passed to pickTarget: above 1 picks a random living target, otherwise the
     * leftmost.
     */
    private short getTargetMode() {
        return GameData.enemyStats[findStatIndex(typeId)][10];
    }

    /**
     * Damage this combatant deals to heroes[heroIndex]: attack times the skill's percent from
     * skillTable column 1, over 100, minus the target's defense, plus jitter from random(4).
     * Attack 80, percent 150, defense 50 and jitter 2 give 72. A result of 0 or less becomes 1,
     * and cheat mode replaces it with 30 plus random(10).
     */
    public final short calcDamage(short combo, short type, int heroIndex) {
        short percent = 0;
        // With skill type -1 the percent stays 0, so the result is usually the minimum of 1. Any
        // other skill type must appear in skillTable column 0, since findSkillIndex returns -1
        // otherwise.
        if(getSkillType() != -1)
            percent = GameData.skillTable[findSkillIndex(getSkillType())][1];
        short attack = getAttack();
        short defense = GameCanvas.heroes[heroIndex].getDefense();
        // Calling this also clears the target's stunTicks.
        GameCanvas.heroes[heroIndex].stunTicks = 0;
        int jitter = ImageLoader.random(4);
        short dealt;
        if((dealt = (short)(attack * percent / 100 - defense + jitter)) <= 0)
            dealt = 1;
        if(BattleScreen.cheatMode)
            dealt = (short)(30 + ImageLoader.random(10));
        return dealt;
    }

    /**
     * Draws a 52 by 6 px bar whose fill is five 1 px lines in three colours, drawn only while
     * alive. The fraction text sits at x + 24, y - 10 and shows this combatant's own hp and
     * getMaxHp().
     */
    public final void drawHpBar(Graphics graphics, int x, int y, int width, int height, int value, int max) {
        graphics.setColor(0x394A4C);
        graphics.fillRect(x, y, 52, 6);
        graphics.setColor(0);
        graphics.drawRect(x, y, 51, 6);
        // max must not be 0. Value 30 of 60 fills 24 of 49 px.
        int fill = (49 * value) / max;
        if(alive) {
            graphics.setColor(873217);
            graphics.drawLine(x + 1, y + 1, (x + 1) + fill, y + 1);
            graphics.setColor(1882372);
            graphics.drawLine(x + 1, y + 2, (x + 1) + fill, y + 2);
            graphics.setColor(1703692);
            graphics.drawLine(x + 1, y + 3, (x + 1) + fill, y + 3);
            graphics.setColor(1882372);
            graphics.drawLine(x + 1, y + 4, (x + 1) + fill, y + 4);
            graphics.setColor(873217);
            graphics.drawLine(x + 1, y + 5, (x + 1) + fill, y + 5);
        }
        BattleScreen.drawFraction(graphics, (x - 2 + 28) - 2, y - 10, hp, getMaxHp());
    }

    /**
     * Column 16 of the stat row, plus one round for type 71: column 16 at 2 gives 3.
     */
    private short getAttackRounds() {
        short rounds = GameData.enemyStats[findStatIndex(typeId)][16];
        if(typeId == 71)
            rounds = (short)(rounds + 1);
        return rounds;
    }

    /**
     * Column 19. calcDamage treats -1 as no skill, and getSkillPower needs a value above 0.
     */
    private short getSkillType() {
        return GameData.enemyStats[findStatIndex(typeId)][19];
    }

    /**
     * Charge length for waitTicks, from skillTable column 5. It is 0 when the skill type is 0 or
     * less, and waitTicks(0) passes on the first call.
     */
    private short getSkillPower() {
        short power = 0;
        if(getSkillType() > 0)
            power = GameData.skillTable[findSkillIndex(getSkillType())][5];
        return power;
    }

    /**
     * chargeTicks is reset only when a wait passes. A charge cut short by a hit leaves it part
     * way, and the next wait continues from there.
     */
    private boolean waitTicks(short ticks) {
        // A negative wait passes at once and sets pendingAction to 1.
        if(ticks < 0) {
            pendingAction = 1;
            return true;
        }

        // Passes on the (ticks + 1)th call. ticks = 3 passes on the 4th call, then starts over.
        if(chargeTicks++ >= ticks) {
            chargeTicks = 0;
            return true;
        }

        return false;
    }


    /**
     * Returns the last row whose column 0 matches, or -1 with no match, unlike findStatIndex's
     * fallback to row 0.
     */
    private static short findSkillIndex(short type) {
        short found = -1;
        for(short row = 0; row < GameData.skillTable.length; row++)
            if(GameData.skillTable[row][0] == type)
                found = row;

        return found;
    }

    /**
     * Stores the phase. Only phase 2 does any setup, giving attrs[0] animation 10 for its flight.
     */
    private void setAttackPhase(byte newPhase) {
        attackPhase = newPhase;
        switch(newPhase) {
        case 1:
            return;

        case 2:
            attrs[0].setAnimation(10);
            break;

        default:
            break;
        }
    }

    public final byte getAttackPhase() {
        return attackPhase;
    }


    /**
     * Display name for a typeId. 69 and 76 share one name, as do 70 and 77, and any unlisted type
     * gives an empty string.
     */
    public static String getTitle(short type) {
        String title = "";
        switch(type) {
        case 51:
            title = "野狼";
            break;

        case 53:
            title = "棕猩猩";
            break;

        case 57:
            title = "山贼";
            break;

        case 59:
            title = "雪山弟子";
            break;

        case 62:
            title = "白万剑";
            break;

        case 63:
            title = "丁不三";
            break;

        case 67:
            title = "冰弟子";
            break;

        case 68:
            title = "火弟子";
            break;

        case 69:
        case 76:
            title = "龙岛主";
            break;

        case 70:
        case 77:
            title = "木岛主";
            break;

        case 71:
            title = "白自在";
            break;

        case 72:
            title = "成自学";
            break;

        case 73:
            title = "齐自勉";
            break;

        case 74:
            title = "梁自进";
            break;

        case 75:
            title = "廖自砺";
            break;

        case 78:
            title = "龙手下";
            break;

        case 79:
            title = "木手下";
            break;
        }
        return title;
    }

    /**
     * Called just before each setState(7).
     */
    private void savePosition() {
        flyEffect.posX = worldX;
        flyEffect.posY = worldY;
    }

    /**
     * Hides all six projectiles at 0, 0 with animation 19 and zeroes projectileTimer. The end of
     * the volley calls it before returning to state 0.
     */
    public final void resetProjectiles() {
        projectileTimer = 0;
        for(int i = 0; i < projectiles.length; i++) {
            projectiles[i].setAnimation(19);
            projectiles[i].posX = 0;
            projectiles[i].posY = 0;
            projectiles[i].visible = false;
            // Clearing hitRect keeps a finished projectile out of the next hit test.
            projectiles[i].hitRect = null;
        }
    }

    public final void drawProjectileAt(Graphics graphics, byte index, int x, int y, int additionalData) {
        // index selects one of the six projectiles.
        projectiles[index].draw(graphics, active, x, y, false, false, false);
    }

    public byte poseId;
    public short hitCount;
    public Attribute hitEffect = new Attribute();

}

import javax.microedition.lcdui.Graphics;

public final class Fighter extends Actor
{
    public Animation sprite       = null;                           //  指向精灵的指针
    public int[][]   anchorPoints = new int[4][2];                  //  指向锚点的指针
    public byte      mode         = 0;
    public byte      state        = -1;                             //  战士的状态
    private byte     prevState    = -1;
    public short     maxX         = -1;
    public int       hitRectA[];                                    //  身体的碰撞框
    private int      hitRectB[];                                    //  武器的碰撞框
    private short    recoverTimer = 0;
    public boolean   skillActive  = false;
    private short    frameCounter = 1;
    public byte      targetIndex  = -1;
    private byte     phase        = 0;
    private byte     subPhase     = 0;
    public Attribute hurtBox      = new Attribute();
    public Attribute flyEffect = new Attribute();
    public Attribute staggerBox;
    public Attribute projectiles[] = new Attribute[6];

    public short projectileTimer = 0;
    public byte  attackPhase     = -1;
    private short strikeRange    = 28;
    private short idleTicks      = 0;
    public short skillList[];
    private int   startX         = 0;
    int     auxLimit   = 5;
    boolean dying      = false;
    boolean deathShown = false;
    byte    auxState   = 0;
    int     auxCounter = 0;


    /**
     * Returns the last row whose column 0 equals s1. With no match it returns 0, so row 0 is used.
     */
    public static short findStatIndex(short s1) {
        short s2 = 0;
        for(short s3 = 0; s3 < GameData.enemyStats.length; s3++) {
            if(GameData.enemyStats[s3][0] == s1)
                s2 = s3;
        }
        return s2;
    }

    /**
     * Column 17: positive, zero and negative costs pick different auto-battle actions.
     */
    private short getSpecialCost() {
        return GameData.enemyStats[findStatIndex(typeId)][17];
    }

    public final void setState(byte newState) {
        // prevState is read when recovering from a hit (state 6).
        prevState = state;
        state = newState;
        switch(newState) {
        case 0:
            skillActive = false;
            phase = 0;
            subPhase = 0;
            // Drops 5 px toward the ground line, never below 300.
            worldY += 5;
            if(worldY >= 300)
                worldY = 300;
            setActionMode((byte)4);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 1:
            // state is already set to 1. Only the attack animation is skipped while hit is set.
            if(hit)
                return;
            pendingAction = 0;
            setActionMode((byte)15);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 3:
            resetAnimation();
            setActionMode((byte)5);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 4:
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
            subPhase = 0;
            phase = 0;
            stunEffect.finished = false;
            dizzyEffect.finished = false;
            knockEffect.finished = false;
            stunEffect.visible = true;
            dizzyEffect.visible = true;
            knockEffect.visible = true;
            skillActive = false;
            frameCounter = 1;
            setActionMode((byte)7);
            refreshAnimation();
            return;

        case 7:
            dying = true;
            deathShown = true;
            // An age of 12 marks a popup as finished, so drawActor stops drawing it.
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
            // Inactive fighters skip sprite drawing and every hit test.
            alive = false;
            break;

        case 9:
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
            pendingAction = -1;
            // Skill types 9, 10 and 13 keep their current animation.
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
            setActionMode((byte)24);
            setDirection((byte)3);
            refreshAnimation();
            return;

        case 14:
            pendingAction = -1;
            // Needs at least one living monster for targetIndex to be valid.
            targetIndex = (byte)pickTarget(getInitialX());
            for(int i = 0; i < projectiles.length; i++) {
                if(typeId != 69 && typeId != 76)
                    projectiles[i].setAction((short)0);
                else
                    projectiles[i].setAction((short)1);
                // Each projectile lands 10 px left to 20 px right of the target.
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
     * @param s1 大于1时随机选择一个存活的敌人, 否则选择位置最靠左的存活敌人.
     * @return 目标敌人的下标.
     */
    private short pickTarget(short s1) {
        short s2;
        // Requires at least one monster with hp > 0. The random walk goes downward from a random
        // start and wraps to the end.
        if(s1 > 1) {
            int i = ImageLoader.random(GameCanvas.heroes.length);
            while(GameCanvas.heroes[i].hp <= 0)
                if(--i < 0)
                    i = GameCanvas.heroes.length - 1;
            s2 = (short)i;
        } else {
            int i1 = -1;
            s2 = -1;
            for(short s3 = 0; s3 < GameCanvas.heroes.length; s3++) {
                int g = GameCanvas.heroes[s3].worldX;
                if(GameCanvas.heroes[s3].hp > 0)
                    if(i1 == -1) {
                        i1 = g;
                        s2 = s3;
                    } else if(i1 > g) {
                        i1 = g;
                        s2 = s3;
                    }
            }
        }
        return s2;
    }

    /**
     * 初始化战士.
     * 
     * @param ss 配置数据.
     */
    public final void init(short[] ss) {
        actorKind = 8;
        actorId = ss[0];
        typeId = -1;
        short s1 = 0;
        // Only the count of positive entries from index 7 on is used. That many entries are then
        // copied from index 7, so positive skill ids must come first.
        for(int i = 7; i < ss.length; i++)
            if(ss[i] > 0)
                s1++;

        skillList = new short[s1];
        for(int j = 0; j < skillList.length; j++)
            skillList[j] = ss[j + 7];

        halfW = 10;
        halfH = 5;
        bodyHeight = 43;
        sprite = GameCanvas.fighterSprite;
        // Status is reset before placing the fighter on its tile.
        resetAnimation();
        visible = true;
        setTile(ss[1], ss[2]);
        anchorPoints[0][0] = posX;
        anchorPoints[0][1] = posY;
        // Anchor at the centre of the tile. With 16 px tiles, column 3 gives 48 + 8 = 56. ss[4]
        // and ss[6] are columns; ss[3] and ss[5] are rows.
        anchorPoints[1][0] = TileMap.tileWidth * ss[4] + (TileMap.tileWidth >> 1);
        anchorPoints[1][1] = TileMap.tileHeight * ss[3] + (TileMap.tileHeight >> 1);
        anchorPoints[2][0] = TileMap.tileWidth * ss[6] + (TileMap.tileWidth >> 1);
        anchorPoints[2][1] = TileMap.tileHeight * ss[5] + (TileMap.tileHeight >> 1);
        moveMode = 2;
        setActionMode((byte)1);
        setDirection((byte)3);
        refreshAnimation();
    }

    public final void render(Graphics graphics) {
        if(!visible)
            return;
        // Skipped when the body box is off screen. With the defaults it is 20 px wide and 43 + 10
        // = 53 px tall, and it starts 43 px above the feet.
        if(!ImageLoader.intersects((posX - TileMap.cameraX) - halfW, (posY - TileMap.cameraY) - bodyHeight, 2 * halfW, bodyHeight + (halfH << 1), 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight))
            return;
        switch(getActionMode()) {
        case 0:
            // Only animations 0 and 1 draw the sprite. The overlay is drawn for every animation.
            drawSprite(graphics);
            break;

        case 1:
            drawSprite(graphics);
            break;
        }
        drawOverlay(graphics);
    }

    private void drawSprite(Graphics graphics) {
        int i = posX - TileMap.cameraX;
        int j = posY - TileMap.cameraY;
        flipX = false;
        flipY = false;
        if(direction == 1)
            flipX = true;
        graphics.drawImage(CharacterPanel.shadow, i, j, Graphics.VCENTER | Graphics.HCENTER);
        Animation.drawFrame(graphics, sprite.images, sprite, getFrameIndex(), i, j, flipX, false);
        // Frames stand still while the game is paused.
        if(!GameCanvas.paused)
            animDone = advanceFrame();
    }

    public final void drawAnimation(Graphics graphics, int i, int j, int k, boolean flag, boolean flag1) {
        if(altFrame >= sprite.sequences[i].length)
            altFrame = 0;
        Animation.drawFrame(graphics, sprite.images, sprite, sprite.sequences[i][altFrame], j, k, true, false);
        // A frame with duration d stays for d + 1 calls. Duration 2 advances on the 3rd call.
        if(++altTick > sprite.durations[i][altFrame]) {
            altFrame++;
            altTick = 0;
            if(altFrame >= sprite.sequences[i].length)
                altFrame = 0;
        }
    }

    private int getFrameIndex() {
        return sprite.sequences[animRow][frameIndex];
    }

    private boolean advanceFrame() {
        // Returns true only on the tick the animation wraps back to frame 0. That value becomes
        // animationDone.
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
     * Direction codes: 0 up, 1 right, 2 down, 3 left. When both axes move, the smaller one moves
     * first; on equal size, x moves first.
     */
    void moveBy(short s1, short s2) {
        if(s1 == 0) {
            if(s2 > 0)
                moveStep(s2, (byte)2);
            else
            if(s2 < 0)
                moveStep((short)-s2, (byte)0);
        } else
        if(s2 == 0) {
            if(s1 > 0)
                moveStep(s1, (byte)1);
            else
            if(s1 < 0)
                moveStep((short)-s1, (byte)3);
        } else
        if(Math.abs(s1) <= Math.abs(s2)) {
            if(s1 > 0)
                moveStep(s1, (byte)1);
            else
            if(s1 < 0)
                moveStep((short)-s1, (byte)3);
            if(s2 > 0)
                moveStep(s2, (byte)2);
            else
            if(s2 < 0)
                moveStep((short)-s2, (byte)0);
        } else {
            if(s2 > 0)
                moveStep(s2, (byte)2);
            else
            if(s2 < 0)
                moveStep((short)-s2, (byte)0);
            if(s1 > 0)
                moveStep(s1, (byte)1);
            else
            if(s1 < 0)
                moveStep((short)-s1, (byte)3);
        }
    }

    private void moveStep(short s1, byte byte0) {
        switch(byte0) {
        case 0:
            boolean flag = TileMap.getInstance().isSolidAtPixel(posX - halfW, (posY - s1) - halfH);
            boolean flag1 = TileMap.getInstance().isSolidAtPixel(posX, (posY - s1) - halfH);
            boolean flag2 = TileMap.getInstance().isSolidAtPixel(posX + halfW, (posY - s1) - halfH);
            // All three points along the leading edge must be walkable.
            if(flag && flag1 && flag2) {
                posY -= s1;
                return;
            } else {
                // When blocked, the fighter snaps to 1 px inside the current tile edge instead of
                // moving part of the way. With 16 px tiles, tileY 4 and halfDepth 5, that gives 64
                // + 5 + 1 = 70.
                posY = tileY * TileMap.tileHeight + halfH + 1;
                return;
            }

        case 1:
            boolean flag3 = TileMap.getInstance().isSolidAtPixel((posX + s1) + halfW, posY - halfH);
            boolean flag4 = TileMap.getInstance().isSolidAtPixel((posX + s1) + halfW, posY);
            boolean flag5 = TileMap.getInstance().isSolidAtPixel((posX + s1) + halfW, posY + halfH);
            if(flag3 && flag4 && flag5) {
                posX += s1;
                return;
            } else {
                posX = (tileX + 1) * TileMap.tileWidth - halfW - 1;
                return;
            }

        case 2:
            boolean flag6 = TileMap.getInstance().isSolidAtPixel(posX - halfW, (posY + s1) + halfH);
            boolean flag7 = TileMap.getInstance().isSolidAtPixel(posX, (posY + s1) + halfH);
            boolean flag8 = TileMap.getInstance().isSolidAtPixel(posX + halfW, (posY + s1) + halfH);
            if(flag6 && flag7 && flag8) {
                posY += s1;
                return;
            } else {
                posY = (tileY + 1) * TileMap.tileHeight - halfH - 1;
                return;
            }

        case 3:
            boolean flag9 = TileMap.getInstance().isSolidAtPixel((posX - s1) - halfW, posY - halfH);
            boolean flag10 = TileMap.getInstance().isSolidAtPixel((posX - s1) - halfW, posY);
            boolean flag11 = TileMap.getInstance().isSolidAtPixel((posX - s1) - halfW, posY + halfH);
            if(flag9 && flag10 && flag11) {
                posX -= s1;
                return;
            } else {
                posX = tileX * TileMap.tileWidth + halfW + 1;
                return;
            }
        }
    }

    public final void drawActor(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        boolean flag = GameCanvas.paused;
        if(alive) {
            // Both boxes are rebuilt every drawn frame. null means the current frame has none, and
            // every hit test checks for that.
            hitRectA = null;
            hitRectB = null;
            flipX = false;
            flipY = false;
            // Here direction 3 is drawn flipped. drawSprite flips on direction 1 instead.
            if(direction == 3)
                flipX = true;
            // flashTimer only advances here, while state 9 is drawn. The cast logic waits for it
            // to exceed 8.
            if(state == 9 && flashTimer++ <= 8)
                Actor.hitSprite.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY);
            graphics.drawImage(CharacterPanel.shadow, worldX - ScrollMap.getInstance().scrollX, worldY, Graphics.VCENTER | Graphics.HCENTER);
            Animation.drawFrame(graphics, sprite.images, sprite, getFrameIndex(), worldX - ScrollMap.getInstance().scrollX, worldY, flipX, false);
            if(state == 9 && flashTimer <= 8)
                Actor.shadowSprite.draw(graphics, active, (worldX - ScrollMap.getInstance().scrollX) + 5, worldY - 20);
            if(!flag && active)
                animDone = advanceFrame();
            if(Animation.countBoxes(sprite, animRow, frameIndex, 0) > 0) {
                hitRectA = new int[4];
                hitRectA = Actor.computeBox(sprite, animRow, frameIndex, 0, 0, worldX - ScrollMap.getInstance().scrollX, worldY, flipX, flag);
            }
            if(alive && Animation.countBoxes(sprite, animRow, frameIndex, 1) > 0) {
                hitRectB = new int[4];
                hitRectB = Actor.computeBox(sprite, animRow, frameIndex, 1, 0, worldX - ScrollMap.getInstance().scrollX, worldY, flipX, flag);
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The critical number rises 4 px per tick for 12 ticks.
        if(damageTimer < 12) {
            damageTimer++;
            if(critical == 1)
                CharacterPanel.drawNumber(graphics, CharacterPanel.critDigits, Math.abs(damage), damageX, (damageY - 50) - (damageTimer << 2), 10, 10);
        }
        // Each popup row holds an age and a value. The age runs 0..12 and indexes popupOffsets, so
        // that table needs 13 rows. Even rows drift to one side and odd rows to the other.
        for(int i = 0; i < popups.length; i++)
            if(popups[i][0] < 12) {
                popups[i][0]++;
                int j;
                if(i == 0 || i == 2 || i == 4 || i == 6 || i == 8)
                    j = popupOffsets[popups[i][0]][0];
                else
                    j = -popupOffsets[popups[i][0]][0];
                if(critical == 0)
                    CharacterPanel.drawNumber(graphics, CharacterPanel.digits, popups[i][1], damageX + j, (damageY - 50) - popupOffsets[popups[i][0]][1], 10, 10);
            }

        switch(state) {
        case 6:
            stunEffect.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, true, false);
            knockEffect.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, true, false);
            dizzyEffect.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY - 20, true, false);
            break;

        case 7:
            hurtBox.draw(graphics, active, worldX - ScrollMap.getInstance().scrollX, worldY);
            break;
        }
        if(hp > 0) {
            // 头顶血条: 剩余血量和刚损失的部分
            int barX = worldX - ScrollMap.getInstance().scrollX - 16;
            int barY = worldY + 3;
            int maxHp = getMaxHp();
            if(alive) {
                graphics.drawImage(CharacterPanel.hpFrame, barX, barY, 0);
                // The fill is proportional. A 32 px image with HP 150 of 200 fills 24 px. The red
                // part after it shows the recent loss.
                int fillWidth = CharacterPanel.hpFill.getWidth() * hp / maxHp;
                int lossWidth = CharacterPanel.hpFill.getWidth() * lastDamage / getMaxHp() - 1;
                int lossX = barX + fillWidth;
                ImageLoader.drawRegion(graphics, CharacterPanel.hpFill, 0, 0, fillWidth, CharacterPanel.hpFill.getHeight(), barX, barY, 0);
                graphics.setColor(16711680);
                graphics.fillRect(lossX, barY + 1, lossWidth, CharacterPanel.hpFill.getHeight() - 2);
            }
        }
    }

    private short findFreeDistance(short s1, byte byte0) {
        short s2 = s1;
        // The test uses the current posX, not posX minus the step. The result is therefore s1
        // unchanged, or 0 when a living monster is already within range. Only direction 3 is
        // checked; any other direction returns s1.
        for(; s2 > 0; s2--) {
            boolean flag = true;
            for(int j = GameCanvas.heroes.length - 1; j >= 0; j--)
                if(GameCanvas.heroes[j].hp > 0)
                    switch(byte0) {
                    case 3:
                        int k;
                        if(GameCanvas.heroes[j].typeId == 0 && (typeId == 76 || typeId == 77))
                            k = 45;
                        else
                            k = 30;
                        if(Math.abs(GameCanvas.heroes[j].worldX - worldX) < k)
                            flag = false;
                        break;
                    }

            if(flag)
                break;
        }

        return s2;
    }

    public final void updateLogic() {
        BattleScreen.getInstance();
        // Phase 19 freezes the fighter entirely, timers included.
        if(BattleScreen.getState() == 19)
            return;
        if(staggerBox != null)
            staggerBox.update();
        if(recoverTimer > 0)
            recoverTimer--;
        if(recoverTimer < 0) {
            recoverTimer = 0;
            stunned = false;
        }
        // Disabled fighters still update staggerBox and recoverTimer, but nothing else.
        if(!active)
            return;
        // lastDamage shrinks by 1% of max HP per tick. The red loss bar in drawActor shrinks with
        // it. With max HP below 100 the step is 0.
        if(lastDamage > 0)
            lastDamage -= getMaxHp() / 100;
        BattleScreen.getInstance();
        // Phases 1 and 2 skip hit checks, the AI and the state machine. Attack phases and walking
        // below still run.
        if(BattleScreen.getState() != 1) {
            BattleScreen.getInstance();
            if(BattleScreen.getState() != 2) {
                boolean flag;
                // 被敌人身体攻击命中
                {
                    boolean flag1 = false;
                    if(alive && active && Animation.countBoxes(sprite, animRow, frameIndex, 1) != 0) {
                        int l = ImageLoader.random(3);
                        for(int i = 0; i < GameCanvas.heroes.length; i++) {
                            // Our box 1 is tested against each monster's body box. skillKind 21
                            // hits only its owner slot. The loop stops at the first monster that
                            // hits.
                            if(GameCanvas.heroes[i].hitBoxes != null && hitRectB != null && ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], GameCanvas.heroes[i].hitBoxes[0], GameCanvas.heroes[i].hitBoxes[1], GameCanvas.heroes[i].hitBoxes[2], GameCanvas.heroes[i].hitBoxes[3]) && (GameCanvas.heroes[i].state != 21 || slot == GameCanvas.heroes[i].targetSlot)) {
                                if(BattleScreen.frozen)
                                    worldY--;
                                if(GameCanvas.heroes[i].state == 8) {
                                    hit = true;
                                    if(GameCanvas.heroes[i].getSkillId() == 19 && typeId == 99) {
                                        stunned = true;
                                        resetAnimation();
                                        recoverTimer = 20;
                                    }
                                    if(GameCanvas.heroes[i].carrying && slot == BattleScreen.focusIndex)
                                        BattleScreen.addMorale(BattleScreen.getAttackBonus((short)i), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[i].calcSkillDamage(GameCanvas.heroes[i].comboStep, GameCanvas.heroes[i].typeId, slot) - l;
                                }
                                // Every branch of this if/else chain assigns damage, so the value
                                // set for skillKind 8 above always gets overwritten. That block's
                                // lasting effects are hit, the stun and the logged event.
                                if(GameCanvas.player.getActionMode() == 21) {
                                    hit = true;
                                    if(GameCanvas.heroes[i].getSkillId() == 19 && typeId == 99) {
                                        stunned = true;
                                        resetAnimation();
                                        recoverTimer = 20;
                                    }
                                    if((BattleScreen.comboMode || BattleScreen.chainMode) && slot == BattleScreen.focusIndex)
                                        BattleScreen.addMorale(BattleScreen.getAttackBonus((short)0), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[i].calcSkillDamage(GameCanvas.heroes[i].comboStep, GameCanvas.heroes[i].typeId, slot) - l;
                                } else
                                if(GameCanvas.heroes[i].state == 21) {
                                    if(BattleScreen.comboMode || BattleScreen.chainMode)
                                        BattleScreen.addMorale(BattleScreen.getDefenseBonus((short)i), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[i].calcDamage(GameCanvas.heroes[i].comboStep, GameCanvas.heroes[i].typeId, slot) - l;
                                    // For typeId 76 or 77, this hit kills outright on stage 27
                                    // (9999 plus the random 0..2). On other stages it deals only
                                    // the random 0..2.
                                    if(typeId == 76 || typeId == 77)
                                        if(GameCanvas.stageId == 27)
                                            damage = -9999 - l;
                                        else
                                            damage = -l;
                                } else {
                                    Monster lw = GameCanvas.heroes[i];
                                    short s5 = lw.comboStep;
                                    short s4 = lw.typeId;
                                    short s6 = (short)lw.getMaxHp();
                                    int s7;
                                    // 按怪物类型和攻击段数计算基础伤害
                                    switch(s4) {
                                    case 0:
                                        switch(s5) {
                                        case 0:
                                            // Base damage is derived from the attacker's max HP.
                                            // Example: type 0 with attackCount 0 and max HP 200
                                            // gives 200 * 13 / 10 = 260.
                                            s7 = s6 * 13 / 10;
                                            break;

                                        case 1:
                                            s7 = (s6 << 3) / 10;
                                            break;

                                        case 2:
                                            s7 = s6 * 12 / 10;
                                            break;

                                        case 3:
                                            s7 = s6;
                                            break;

                                        case 4:
                                            s7 = s6 * 12 / 10;
                                            break;

                                        case 5:
                                            s7 = s6;
                                            break;

                                        default:
                                            s7 = s6;
                                            break;
                                        }
                                        break;

                                    case 1:
                                        switch(s5) {
                                        case 0:
                                            s7 = s6 + 3;
                                            break;

                                        case 1:
                                            s7 = s6 + 4;
                                            break;

                                        case 2:
                                            s7 = s6 + 5;
                                            break;

                                        case 3:
                                            s7 = s6 + 2;
                                            break;

                                        case 4:
                                            s7 = s6 + 8;
                                            break;

                                        case 5:
                                            s7 = s6 + 10;
                                            break;

                                        default:
                                            s7 = s6;
                                            break;
                                        }
                                        break;

                                    case 2:
                                    case 4:
                                        switch(s5) {
                                        case 0:
                                            s7 = s6 + 1;
                                            break;

                                        case 1:
                                            s7 = s6 + 4;
                                            break;

                                        case 2:
                                            s7 = s6 + 6;
                                            break;

                                        default:
                                            s7 = s6;
                                            break;
                                        }
                                        break;

                                    case 3:
                                    case 5:
                                        switch(s5) {
                                        case 0:
                                            s7 = s6 + 2;
                                            break;

                                        case 1:
                                            s7 = s6 + 5;
                                            break;

                                        case 2:
                                            s7 = s6 + 9;
                                            break;

                                        default:
                                            s7 = s6;
                                            break;
                                        }
                                        break;

                                    case 6:
                                        switch(s5) {
                                        case 0:
                                            s7 = s6 + 2;
                                            break;

                                        case 1:
                                            s7 = s6 + 5;
                                            break;

                                        case 2:
                                            s7 = s6 + 9;
                                            break;

                                        default:
                                            s7 = s6;
                                            break;
                                        }
                                        break;

                                    default:
                                        s7 = s6;
                                        break;
                                    }
                                    short s2 = BattleScreen.enemies[slot].getDefense();
                                    short s12 = lw.getCritical();
                                    // A defense above 4000 counts as 0 while the fighter is
                                    // stunned.
                                    if(s2 > 4000 && BattleScreen.enemies[slot].stunned)
                                        s2 = 0;
                                    short s13;
                                    if(ImageLoader.random(100) < lw.getDodge()) {
                                        BattleScreen.delayMenu((byte)4);
                                        BattleScreen.enemies[slot].critical = 1;
                                        // The crit multiplier is in tenths. Base 260, defense 60
                                        // and multiplier 15 give (260 - 60) * 15 / 10 = 300.
                                        s13 = (short)(((s7 - s2) * s12) / 10);
                                    } else {
                                        BattleScreen.enemies[slot].critical = 0;
                                        s13 = (short)(s7 - s2);
                                    }
                                    // When base minus defense is not positive, the crit is
                                    // cancelled and max HP minus defense is used instead. A
                                    // defense above 4000 forces exactly 1.
                                    if(s13 <= 0) {
                                        BattleScreen.enemies[slot].critical = 0;
                                        s13 = (short)(s6 - s2);
                                        if(s2 > 4000)
                                            s13 = 1;
                                    }
                                    damage = -s13;
                                }
                                if(Math.abs(damage) >= BattleScreen.getInstance().damageDealt && GameCanvas.heroes[i].typeId == 0)
                                    BattleScreen.getInstance().damageDealt = Math.abs(damage);
                                hitTicks = 0;
                                if(GameCanvas.heroes[i].typeId == 0 || GameCanvas.heroes[i].carrying) {
                                    BattleScreen.getInstance().comboHits++;
                                    BattleScreen.getInstance().comboTimer = 0;
                                    if(BattleScreen.getInstance().comboHits >= BattleScreen.getInstance().attackPower)
                                        BattleScreen.getInstance().attackPower = BattleScreen.getInstance().comboHits;
                                    BattleScreen.getInstance().comboActive = true;
                                }
                                // Boss and cheat modes grant power only for hits from monster type
                                // 0 and skip the combo scale. On the combo scale, a combo of
                                // exactly 10 falls to the last branch and gives 16, the same as 20
                                // and above.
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
                                damageTimer = 0;
                                popups[popupIndex][0] = 0;
                                if(critical == 0)
                                    popups[popupIndex][1] = (short)Math.abs(damage);
                                popupIndex++;
                                if(popupIndex > 9)
                                    popupIndex = 0;
                                lastDamage = Math.abs(damage);
                                changeHp(damage);
                                flag1 = true;
                                break;
                            }
                        }
                    }
                    flag = flag1;
                }
                // Each of the three hit blocks can fire in the same tick. Each one restarts state
                // 6 and its hit effects.
                if(flag)
                    setState((byte)6);
                // 被敌人的招式命中
                {
                    boolean flag2 = false;
                    if(alive && Animation.countBoxes(sprite, animRow, frameIndex, 1) != 0) {
                        int i1 = ImageLoader.random(3);
                        search:
                        for(int j = 0; j < GameCanvas.heroes.length; j++)
                            for(int k = 0; k < GameCanvas.heroes[j].attrs.length; k++)
                                if((GameCanvas.heroes[j].command == 2 || GameCanvas.heroes[j].command == 3 || GameCanvas.heroes[j].command == 5 || GameCanvas.heroes[j].command == 7) && GameCanvas.heroes[j].attrs[k].visible && GameCanvas.heroes[j].attrs[k].hitRect != null && hitRectB != null && ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], GameCanvas.heroes[j].attrs[k].hitRect[0], GameCanvas.heroes[j].attrs[k].hitRect[1], GameCanvas.heroes[j].attrs[k].hitRect[2], GameCanvas.heroes[j].attrs[k].hitRect[3]) && (slot == GameCanvas.heroes[j].targetSlot || GameCanvas.heroes[j].typeId == 0)) {
                                    hit = true;
                                    // In this block and the next, the random 0..2 is added to the
                                    // negative damage and so weakens the hit. The body-hit block
                                    // subtracts it instead.
                                    if(GameCanvas.heroes[j].state == 23) {
                                        BattleScreen.addMorale(BattleScreen.getDefenseBonus((short)j), GameCanvas.player.hp);
                                        damage = -GameCanvas.heroes[j].calcDamage(GameCanvas.heroes[j].comboStep, GameCanvas.heroes[j].typeId, slot) + i1;
                                    } else {
                                        if(GameCanvas.heroes[j].carrying)
                                            BattleScreen.addMorale(BattleScreen.getAttackBonus((short)j), GameCanvas.player.hp);
                                        damage = -GameCanvas.heroes[j].calcSkillDamage(GameCanvas.heroes[j].comboStep, GameCanvas.heroes[j].typeId, slot) + i1;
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
                                    flag2 = true;
                                    break search;
                                }
                    }
                    flag = flag2;
                }
                if(flag)
                    setState((byte)6);
                // 被敌人发出的飞行物命中
                {
                    boolean flag3 = false;
                    if(alive && Animation.countBoxes(sprite, animRow, frameIndex, 1) != 0) {
                        int i2 = ImageLoader.random(3);
                        search:
                        for(int l = 0; l < GameCanvas.heroes.length; l++)
                            for(int i1 = 0; i1 < GameCanvas.heroes[l].effects.length; i1++)
                                if(GameCanvas.heroes[l].command == 8 && GameCanvas.heroes[l].effects[i1].visible && GameCanvas.heroes[l].effects[i1].hitRect != null && hitRectB != null && ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], GameCanvas.heroes[l].effects[i1].hitRect[0], GameCanvas.heroes[l].effects[i1].hitRect[1], GameCanvas.heroes[l].effects[i1].hitRect[2], GameCanvas.heroes[l].effects[i1].hitRect[3]) && slot == GameCanvas.heroes[l].targetSlot) {
                                    hit = true;
                                    if(GameCanvas.heroes[l].carrying)
                                        BattleScreen.addMorale(BattleScreen.getAttackBonus((short)l), GameCanvas.player.hp);
                                    damage = -GameCanvas.heroes[l].calcSkillDamage(GameCanvas.heroes[l].comboStep, GameCanvas.heroes[l].typeId, slot) + i2;
                                    hitTicks = 0;
                                    damageTimer = 0;
                                    popups[popupIndex][0] = 0;
                                    popups[popupIndex][1] = (short)Math.abs(damage);
                                    popupIndex++;
                                    if(popupIndex > 9)
                                        popupIndex = 0;
                                    lastDamage = Math.abs(damage);
                                    changeHp(damage);
                                    flag3 = true;
                                    break search;
                                }
                    }
                    flag = flag3;
                }
                if(flag)
                    setState((byte)6);
                if(GameCanvas.player.command == 2 && checkProjectileHit(GameCanvas.player.attrs[0], false))
                    setState((byte)6);
                if(GameCanvas.player.command == 6) {
                    for(int k1 = 0; k1 < GameCanvas.player.shots.length; k1++)
                        if(checkProjectileHit(GameCanvas.player.shots[k1], true))
                            setState((byte)6);

                }
                BattleScreen.getInstance();
                if(BattleScreen.getState() != 16) {
                    BattleScreen.getInstance();
                    if(BattleScreen.getState() != 14) {
                        BattleScreen.getInstance();
                        if(BattleScreen.getState() != 18) {
                            BattleScreen.getInstance();
                            if(BattleScreen.getState() != 17 && BattleScreen.autoBattle && !hit && !(GameCanvas.player.getActionMode() == 13)) {
                                if(!(state == 1) && !(state == 3) && !skillActive)
                                    idleTicks++;
                                // Column 13 of the stats row is the number of idle ticks before
                                // the AI acts. States 1, 3 and an active skill do not count toward
                                // it.
                                if(idleTicks >= GameData.enemyStats[findStatIndex(typeId)][13]) {
                                    idleTicks = 0;
                                    // With a special cost of 0, only the focus fighter starts an
                                    // attack. Other fighters with cost 0 just reset idleTicks
                                    // here.
                                    if(slot == BattleScreen.focusIndex && getSpecialCost() == 0)
                                        setState((byte)1);
                                    // A positive cost gives a column 18 percent chance of state 9
                                    // (skill cast), otherwise state 1. A negative cost always goes
                                    // to state 10.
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
                    if(hp <= 0 && alive) {
                        savePosition();
                        setState((byte)7);
                    }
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
                    // Kept at the current position while attacking, so state 8 can cap its move at
                    // 72 px from here.
                    startX = worldX;
                    if(isAnimFinished()) {
                        // When column 17 is positive, attacks repeat until frameCounter reaches
                        // getEquipStat(). Types 62 and 63 cycle attackFrame 7..9, and type 71
                        // cycles 8..10. Each wrap counts as one attack and resets attackCount.
                        if(GameData.enemyStats[findStatIndex(typeId)][17] > 0) {
                            if(frameCounter < getEquipStat()) {
                                comboStep++;
                                switch(typeId) {
                                case 60:
                                case 61:
                                case 69:
                                case 70:
                                case 76:
                                case 77:
                                    // These types replay the same frame, and every replay counts
                                    // as one attack.
                                    setAction((short)attackFrame);
                                    frameCounter++;
                                    break;

                                case 62:
                                    setAction((short)++attackFrame);
                                    if(attackFrame > 9) {
                                        attackFrame = 7;
                                        frameCounter++;
                                        comboStep = 0;
                                    }
                                    break;

                                case 63:
                                    setAction((short)++attackFrame);
                                    if(attackFrame > 9) {
                                        attackFrame = 7;
                                        frameCounter++;
                                        comboStep = 0;
                                    }
                                    break;

                                case 71:
                                    setAction((short)++attackFrame);
                                    if(attackFrame > 10) {
                                        attackFrame = 8;
                                        frameCounter++;
                                        comboStep = 0;
                                    }
                                    break;
                                }
                                break;
                            }
                            chooseAction(getAfterAttackAction());
                            break;
                        }
                        // frameCounter starts at 1. With getEquipStat() = 3, the fighter leaves
                        // after the 3rd finished animation, when the counter reaches 4.
                        frameCounter++;
                        if(frameCounter > getEquipStat())
                            chooseAction(getAfterAttackAction());
                    }
                    break;

                case 4:
                    if(worldX >= maxX) {
                        worldX = maxX;
                        setState((byte)0);
                    }
                    break;

                case 5:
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
                    // Hit recovery starts no sooner than the 7th tick, since the post-increment
                    // passes 6 only then. The animation must also be done, and nothing may be
                    // frozen or paused.
                    if(hitTicks++ > 5)
                        if(isAnimFinished()) {
                            if(!BattleScreen.frozen && !hit && !BattleScreen.pausedAll)
                                if(hp > 0) {
                                    hitTicks = 0;
                                    // prevState is the state before the latest setState(6). A
                                    // second hit while already in state 6 makes prevState 6, so
                                    // the 50/50 choice between states 5 and 4 applies only when
                                    // the first hit interrupted state 4.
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
                                    // A fighter whose HP ran out in state 6 saves its position for
                                    // the death state before switching.
                                    savePosition();
                                    setState((byte)7);
                                    hurtBox.setAction((short)0);
                                }
                        } else
                        if(hp <= 0) {
                            hitTicks = 0;
                            savePosition();
                            setState((byte)7);
                            hurtBox.setAction((short)0);
                        }
                    break;

                case 7:
                    if(hurtBox.isFinished())
                        hurtBox.visible = false;
                    break;

                case 8:
                    // State 8 moves at most 72 px beyond the last attack position and never past
                    // maxX.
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
                    switch(getSkillType()) {
                    case 9:
                    case 10:
                        switch(subPhase) {
                        case 0:
                            castMode = 4;
                            // The cast waits the skill's power in ticks. It also waits until
                            // drawActor has shown the aura, which only it advances through
                            // flashTimer.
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
                    if(isAnimFinished())
                        setState((byte)0);
                    break;

                case 11:
                    if(isAnimFinished()) {
                        short type = typeId;
                        comboStep++;
                        if(typeId != 71)
                            setAction((short)++skillFrame);
                        else
                            setAction((short)++skillFrameAlt);
                        switch(type) {
                        case 60:
                        case 61:
                            // Each skill loop wraps its frame back to a fixed start. It clears
                            // every monster's hit flag so the next use can hit again, then goes to
                            // state 4.
                            if(skillFrame > 5) {
                                comboStep = 0;
                                skillFrame = 5;
                                for(int j1 = 0; j1 < GameCanvas.heroes.length; j1++)
                                    GameCanvas.heroes[j1].hit = false;

                                setState((byte)4);
                            }
                            break;

                        case 62:
                            if(skillFrame > 13) {
                                comboStep = 0;
                                skillFrame = 11;
                                for(int k2 = 0; k2 < GameCanvas.heroes.length; k2++)
                                    GameCanvas.heroes[k2].hit = false;

                                setState((byte)4);
                            }
                            break;

                        case 71:
                            if(skillFrameAlt > 14) {
                                comboStep = 0;
                                skillFrameAlt = 12;
                                for(int l2 = 0; l2 < GameCanvas.heroes.length; l2++)
                                    GameCanvas.heroes[l2].hit = false;

                                setState((byte)4);
                            }
                            break;
                        }
                    }
                    break;

                case 12:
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
                    if(isAnimFinished()) {
                        switch(getSkillType()) {
                        case 13:
                            attrs[0].visible = true;
                            targetIndex = (byte)pickTarget(getInitialX());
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
                    setAttackPhase((byte)3);
                    break;

                default:
                    break;
                }
            }
        }
        switch(attackPhase) {
        case 2:
            switch(phase) {
            case 0:
                // Travels 30 px left per tick until it reaches the target. From 300 toward 200
                // that is 270, 240, 210, 180: four ticks.
                attrs[0].posX -= 30;
                if(attrs[0].posX <= GameCanvas.heroes[targetIndex].worldX) {
                    attrs[0].visible = false;
                    phase = 1;
                }
                break;

            case 1:
                phase = 0;
                setAttackPhase((byte)0);
                break;
            }
            break;

        case 3:
            projectileTimer++;
            for(int k2 = 0; k2 < projectiles.length; k2++) {
                // A projectile that falls below the target's posY is disabled.
                if(projectiles[k2].posY > GameCanvas.heroes[targetIndex].worldY) {
                    projectiles[k2].visible = false;
                    projectiles[k2].posY = 0;
                }
            }
            // Only projectiles[5] is checked. The volley ends after more than 7 ticks once that
            // last one is no longer alive.
            if(projectileTimer > 7 && !projectiles[5].visible) {
                for(int i3 = 0; i3 < GameCanvas.heroes.length; i3++)
                    GameCanvas.heroes[i3].hit = false;

                resetProjectiles();
                setState((byte)0);
                setAttackPhase((byte)0);
            }
            break;
        }
        switch(getActionMode()) {
        case 4:
            return;

        case 5:
            return;

        case 7:
            damageX = (short)(worldX - ScrollMap.getInstance().scrollX);
            damageY = (short)worldY;
            break;

        case 15:
            // Speed comes from column 12 and is narrowed to a byte.
            speed = (byte)GameData.enemyStats[findStatIndex(typeId)][12];
            switch(direction) {
            case 1:
                short word0;
                // Moving right never passes maxX.
                if(speed <= maxX - worldX)
                    word0 = (short)speed;
                else
                    word0 = (short)(maxX - worldX);
                worldX += word0;
                break;

            case 3:
                // Moving left is stopped when a living monster is already close in front (see
                // findFreeDistance), and posX is never below 0.
                short word1 = (short)-speed;
                short[] move = {0, 0};
                // 向左移动时不能穿过前方的敌人
                if(GameCanvas.heroes.length > 0) {
                    short[] step = {0, 0};
                    if(word1 > 0)
                        step[0] = findFreeDistance(word1, (byte)1);
                    else
                    if(word1 < 0)
                        step[0] = (short)-findFreeDistance((short)-word1, (byte)3);
                    move = step;
                } else {
                    // With no monsters, the full step is taken.
                    move[0] = word1;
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

    private boolean checkProjectileHit(Attribute lr, boolean flag) {
        if(!alive)
            return false;
        // With flag set, a projectile still at step 0 cannot hit yet.
        if(lr.step == 0 && flag)
            return false;
        if(!lr.visible)
            return false;
        if(Animation.countBoxes(sprite, animRow, frameIndex, 1) == 0)
            return false;
        if(lr.hitRect == null)
            return false;
        if(hitRectB == null)
            return false;
        int i = ImageLoader.random(3);
        if(ImageLoader.intersects(hitRectB[0], hitRectB[1], hitRectB[2], hitRectB[3], lr.hitRect[0], lr.hitRect[1], lr.hitRect[2], lr.hitRect[3])) {
            // hit is set before the slot check. A fighter that is neither the focus slot nor the
            // leader's owner slot gets hit = true, takes no damage and makes this return false.
            hit = true;
            if(slot != BattleScreen.focusIndex && slot != GameCanvas.player.targetSlot)
                return false;
            BattleScreen.addMorale(BattleScreen.getAttackBonus((short)0), GameCanvas.player.hp);
            damage = -GameCanvas.player.calcSkillDamage(GameCanvas.player.comboStep, GameCanvas.player.typeId, slot) + i;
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
            // typeId 76 and 77 always take 1 damage from the leader. Combo, power and maxDamage
            // were already updated with the full value.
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

    private void chooseAction(byte byte0) {
        switch(byte0) {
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
            // Above half of max HP, the fighter stays (action 3) or retreats (action 4). With max
            // HP 200, HP 101 counts as above half.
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
        // Every action, including an unknown code, resets the attack counter for the next run.
        frameCounter = 1;
    }

    /**
     * Only living monsters at or left of posX are considered.
     */
    private boolean isEnemyInRange() {
        for(int i = 0; i < GameCanvas.heroes.length; i++) {
            if(GameCanvas.heroes[i].hp <= 0)
                continue;
            if(GameCanvas.heroes[i].worldX > worldX)
                continue;
            boolean flag = true;
            for(int j = 0; j < GameCanvas.heroes.length; j++) {
                if(GameCanvas.heroes[j].worldX < worldX)
                    flag = false;
            }

            // Side effect: if no monster at all, dead ones included, stands strictly left of posX,
            // the state switches to 4. The range test below still runs and can return true.
            if(flag)
                setState((byte)4);
            if(GameCanvas.heroes[i].typeId == 0 && (typeId == 76 || typeId == 77))
                strikeRange = 45;
            else
                strikeRange = 28;
            // The gap is measured from 10 px left of our position. Example: posX 200 and a monster
            // at 170 give 200 - 10 - 170 = 20, which is within 28, so it counts as in range.
            if(worldX - 10 - GameCanvas.heroes[i].worldX <= strikeRange)
                return true;
        }

        return false;
    }

    /**
     * Attack is column 3 times level plus column 4, narrowed to short.
     */
    public final short getAttack() {
        return (short)(GameData.enemyStats[findStatIndex(typeId)][3] * level + GameData.enemyStats[findStatIndex(typeId)][4]);
    }

    public final short getDefense() {
        return (short)(GameData.enemyStats[findStatIndex(typeId)][5] * level + GameData.enemyStats[findStatIndex(typeId)][6]);
    }

    private byte getAfterAttackAction() {
        return (byte)GameData.enemyStats[findStatIndex(typeId)][11];
    }

    /**
     * A positive value heals. HP stays within 0..max HP.
     */
    private void changeHp(int i) {
        hp += i;
        if(hp < 0)
            hp = 0;
        if(hp >= getMaxHp())
            hp = getMaxHp();
    }

    /**
     * Column 1 times level plus column 2. Column 1 = 20 at level 5 with column 2 = 100 gives 200.
     */
    public final int getMaxHp() {
        return GameData.enemyStats[findStatIndex(typeId)][1] * level + GameData.enemyStats[findStatIndex(typeId)][2];
    }

    private short getInitialX() {
        return GameData.enemyStats[findStatIndex(typeId)][10];
    }

    public final short calcDamage(short s1, short s2, int i) {
        short word1 = 0;
        // getSkillType() must be -1 or present in skillTable. findSkillIndex returns -1 on a miss,
        // and that result is used directly as an index here.
        if(getSkillType() != -1)
            word1 = GameData.skillTable[findSkillIndex(getSkillType())][1];
        short attack = getAttack();
        short defense = GameCanvas.heroes[i].getDefense();
        // Calling this also clears the target's guardState.
        GameCanvas.heroes[i].stunTicks = 0;
        int j1 = ImageLoader.random(4);
        short word5;
        // Attack 120 at 150%, armor 50 and random 2 give 180 - 50 + 2 = 132. The result is never
        // below 1.
        if((word5 = (short)(attack * word1 / 100 - defense + j1)) <= 0)
            word5 = 1;
        if(BattleScreen.cheatMode)
            word5 = (short)(30 + ImageLoader.random(10));
        return word5;
    }

    public final void drawProjectile(Graphics graphics, int i, int j, int k, int l, int i1, int j1) {
        graphics.setColor(0x394A4C);
        graphics.fillRect(i, j, 52, 6);
        graphics.setColor(0);
        graphics.drawRect(i, j, 51, 6);
        // j1 must not be 0. Value 30 of 60 fills 24 of 49 px.
        int k1 = (49 * i1) / j1;
        if(alive) {
            graphics.setColor(873217);
            graphics.drawLine(i + 1, j + 1, (i + 1) + k1, j + 1);
            graphics.setColor(1882372);
            graphics.drawLine(i + 1, j + 2, (i + 1) + k1, j + 2);
            graphics.setColor(1703692);
            graphics.drawLine(i + 1, j + 3, (i + 1) + k1, j + 3);
            graphics.setColor(1882372);
            graphics.drawLine(i + 1, j + 4, (i + 1) + k1, j + 4);
            graphics.setColor(873217);
            graphics.drawLine(i + 1, j + 5, (i + 1) + k1, j + 5);
        }
        BattleScreen.drawFraction(graphics, (i - 2 + 28) - 2, j - 10, hp, getMaxHp());
    }

    private short getEquipStat() {
        short word0 = GameData.enemyStats[findStatIndex(typeId)][16];
        short word1 = word0;
        // typeId 71 gets one extra attack.
        if(typeId == 71)
            word1 = (short)(word0 + 1);
        return word1;
    }

    private short getSkillType() {
        return GameData.enemyStats[findStatIndex(typeId)][19];
    }

    private short getSkillPower() {
        short word0 = 0;
        // Skill types 0 and below have power 0, so waitTicks(0) passes on the first call.
        if(getSkillType() > 0)
            word0 = GameData.skillTable[findSkillIndex(getSkillType())][5];
        return word0;
    }

    private boolean waitTicks(short s1) {
        // A negative wait passes at once and sets aiFlag to 1.
        if(s1 < 0) {
            pendingAction = 1;
            return true;
        }

        // Passes on the (s1 + 1)th call. s1 = 3 passes on the 4th call, then starts over.
        if(chargeTicks++ >= s1) {
            chargeTicks = 0;
            return true;
        }

        return false;
    }


    /**
     * Returns the last matching row, or -1 when none matches.
     */
    private static short findSkillIndex(short s1) {
        short word0 = -1;
        for(short word1 = 0; word1 < GameData.skillTable.length; word1++)
            if(GameData.skillTable[word1][0] == s1)
                word0 = word1;

        return word0;
    }

    private void setAttackPhase(byte byte0) {
        attackPhase = byte0;
        switch(byte0) {
        case 1:
            return;

        case 2:
            // The travelling effect lasts 10 ticks.
            attrs[0].setAnimation(10);
            break;

        default:
            break;
        }
    }

    public final byte getAttackPhase() {
        return attackPhase;
    }


    public static String getTitle(short s1) {
        String s2 = "";
        // Unlisted ids return an empty string. 69 and 76 share a title, as do 70 and 77.
        switch(s1) {
        case 51:
            s2 = "野狼";
            break;

        case 53:
            s2 = "棕猩猩";
            break;

        case 57:
            s2 = "山贼";
            break;

        case 59:
            s2 = "雪山弟子";
            break;

        case 62:
            s2 = "白万剑";
            break;

        case 63:
            s2 = "丁不三";
            break;

        case 67:
            s2 = "冰弟子";
            break;

        case 68:
            s2 = "火弟子";
            break;

        case 69:
        case 76:
            s2 = "龙岛主";
            break;

        case 70:
        case 77:
            s2 = "木岛主";
            break;

        case 71:
            s2 = "白自在";
            break;

        case 72:
            s2 = "成自学";
            break;

        case 73:
            s2 = "齐自勉";
            break;

        case 74:
            s2 = "梁自进";
            break;

        case 75:
            s2 = "廖自砺";
            break;

        case 78:
            s2 = "龙手下";
            break;

        case 79:
            s2 = "木手下";
            break;
        }
        return s2;
    }

    /**
     * Saved just before switching to the death state.
     */
    private void savePosition() {
        flyEffect.posX = worldX;
        flyEffect.posY = worldY;
    }

    public final void resetProjectiles() {
        projectileTimer = 0;
        for(int i = 0; i < projectiles.length; i++) {
            projectiles[i].setAnimation(19);
            projectiles[i].posX = 0;
            projectiles[i].posY = 0;
            projectiles[i].visible = false;
            // Clearing rect keeps a finished projectile out of the next hit test.
            projectiles[i].hitRect = null;
        }
    }

    public final void drawProjectileAt(Graphics canvas, byte animationId, int x, int y, int additionalData) {
        // animationId selects one of the six projectiles.
        projectiles[animationId].draw(canvas, active, x, y, false, false, false);
    }

    public byte poseId;
    public short hitCount;
    public Attribute hitEffect = new Attribute();

}

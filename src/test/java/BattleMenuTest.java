import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * In the first battle (against the map fighter of stage 2): its move and attack tips;
 * the item menu on the right soft key (a potion, the last of an item, the enemy-status tab); the
 * hero skill on 1 and the companion skills on 2 and 3, each after its tip the first time; the
 * secret-art menu; and a second battle without the tips, won by a secret art.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleMenuTest
{
    private static void waitFor(final String what, final long ms, final EmulatorRunner.Condition c) {
        assertTrue(what, EmulatorRunner.waitUntil(c, ms));
    }

    private static void waitState(final int state) {
        waitFor("battle state " + state + " (now " + BattleScreen.getState() + ")", 8000, new EmulatorRunner.Condition() {
            public boolean holds() {
                return BattleScreen.getState() == state;
            }
        });
    }

    private static void set(final Runnable r) {
        EmulatorRunner.onEventThread(r);
    }

    private static int count(final int itemId) {
        for (int i = 0; i < GameData.countItems(GameData.inventory); i++) {
            if (GameData.inventory[i][0] == itemId) {
                return GameData.inventory[i][1];
            }
        }
        return 0;
    }

    /**
     * Gives hero slot its energy and presses key until the skill state comes (the press counts only
     * while the hero is not being hit), then waits for play to return to state 0.
     */
    private static void skill(final int slot, final int key, final int skillState) {
        for (int i = 0; i < 30 && BattleScreen.getState() != skillState; i++) {
            set(new Runnable() {
                public void run() {
                    GameCanvas.heroes[slot].energy = GameCanvas.heroes[slot].maxEnergy;
                }
            });
            EmulatorRunner.press(key);
        }
        assertEquals(skillState, BattleScreen.getState());
        waitState(0);
    }

    /** Keeps the hero alive through the longer tests. */
    private static void heal() {
        set(new Runnable() {
            public void run() {
                GameCanvas.player.hp = GameCanvas.player.getMaxHp();
            }
        });
    }

    @Test
    public void a_firstBattleTips() {
        EmulatorRunner.startNewGame();
        set(new Runnable() {
            public void run() {
                GameCanvas.player.setPosition(12 * 24 + 12, 4 * 24 + 12);
            }
        });
        EmulatorRunner.hold(EmulatorRunner.RIGHT);
        waitFor("the battle", 5000, new EmulatorRunner.Condition() {
            public boolean holds() {
                return GameCanvas.instance.inBattle;
            }
        });
        EmulatorRunner.release(EmulatorRunner.RIGHT);
        assertEquals("the tips", 21, BattleScreen.getState());
        // the move tip, dismissed by a direction
        EmulatorRunner.waitFrames(4);
        assertTrue(BattleScreen.showText1);
        EmulatorRunner.hold(EmulatorRunner.RIGHT);
        EmulatorRunner.waitFrames(2);
        EmulatorRunner.release(EmulatorRunner.RIGHT);
        assertTrue(!BattleScreen.showText1 && BattleScreen.showText2);
        // the attack tip follows, dismissed by confirm
        EmulatorRunner.waitFrames(40);
        EmulatorRunner.press(EmulatorRunner.FIRE);
        waitState(0);
        assertTrue(!BattleScreen.showText2 && !BattleScreen.introShown);
    }

    @Test
    public void b_potion() {
        set(new Runnable() {
            public void run() {
                GameCanvas.player.hp = 30;
            }
        });
        final int potions = count(1);
        EmulatorRunner.press(EmulatorRunner.SOFT2);
        assertEquals("the item menu", 19, BattleScreen.getState());
        // item 1 (+60 HP) on the first row, the hero on the first card
        EmulatorRunner.press(EmulatorRunner.FIRE);
        EmulatorRunner.press(EmulatorRunner.FIRE);
        assertEquals(90, GameCanvas.player.hp);
        assertEquals(potions - 1, count(1));
    }

    @Test
    public void c_lastOneRemovesItsRow() {
        final int rows = GameData.countItems(GameData.inventory);
        assertEquals(2, GameData.inventory[1][0]);
        assertEquals(1, count(2));
        EmulatorRunner.press(EmulatorRunner.DOWN);
        EmulatorRunner.press(EmulatorRunner.FIRE);
        EmulatorRunner.press(EmulatorRunner.FIRE);
        assertEquals(rows - 1, GameData.countItems(GameData.inventory));
        assertEquals(0, count(2));
    }

    @Test
    public void d_enemyStatus() {
        EmulatorRunner.press(EmulatorRunner.RIGHT);
        // each enemy's HP bar (Fighter.drawHpBar at (90, 170) and (240, 170)), green while alive
        final int[] row = EmulatorRunner.paintedPixels(92, 171, 151, 1);
        assertEquals(873217, row[0]);
        assertEquals(873217, row[150]);
        EmulatorRunner.press(EmulatorRunner.SOFT2);
        assertEquals("back to the fight", 0, BattleScreen.getState());
    }

    @Test
    public void e_heroSkill() {
        heal();
        set(new Runnable() {
            public void run() {
                BattleScreen.rageLevel = 1;
                GameCanvas.heroes[1].energy = 0;
            }
        });
        // its tip first, which takes only the key 1
        waitState(22);
        final int hp = BattleScreen.enemies[0].hp + BattleScreen.enemies[1].hp;
        EmulatorRunner.press(Canvas.KEY_NUM1);
        assertEquals(11, BattleScreen.getState());
        assertEquals("the rage is spent", 0, BattleScreen.rageLevel);
        waitState(0);
        waitFor("the skill hurts the enemies", 3000, new EmulatorRunner.Condition() {
            public boolean holds() {
                return BattleScreen.enemies[0].hp + BattleScreen.enemies[1].hp < hp;
            }
        });
    }

    @Test
    public void f_companionSkills() {
        heal();
        set(new Runnable() {
            public void run() {
                GameCanvas.heroes[1].energy = GameCanvas.heroes[1].maxEnergy;
            }
        });
        // its tip first, which takes only the key 2
        waitState(22);
        skill(1, Canvas.KEY_NUM2, 12);
        assertTrue(GameCanvas.heroes[1].energy < GameCanvas.heroes[1].maxEnergy);
        waitFor("the thrown skill has ended", 3000, new EmulatorRunner.Condition() {
            public boolean holds() {
                return !BattleScreen.companionSkillQueued;
            }
        });
        skill(2, Canvas.KEY_NUM3, 12);
    }

    @Test
    public void g_secretArt() {
        heal();
        set(new Runnable() {
            public void run() {
                for (int i = 0; i < BattleScreen.enemies.length; i++) {
                    BattleScreen.enemies[i].hp = BattleScreen.enemies[i].getMaxHp();
                }
                BattleScreen.overdrive = true;
            }
        });
        waitState(13);
        // its tip names the up key
        EmulatorRunner.waitFrames(15);
        EmulatorRunner.press(EmulatorRunner.UP);
        assertEquals(14, BattleScreen.getState());
        waitState(0);
        assertTrue(!BattleScreen.secretArtRunning && !BattleScreen.overdrive);
    }

    @Test
    public void h_secondBattleWithoutTips() {
        set(new Runnable() {
            public void run() {
                BattleScreen.enemies[0].hp = 0;
                BattleScreen.enemies[1].hp = 0;
            }
        });
        for (int i = 0; i < 100 && GameCanvas.instance.inBattle; i++) {
            EmulatorRunner.press(EmulatorRunner.FIRE);
        }
        set(new Runnable() {
            public void run() {
                final Fighter f = new Fighter();
                f.init(new short[] { 1, 13, 4, 13, 4, 13, 4, 57 });
                GameCanvas.instance.startBattle(f);
            }
        });
        EmulatorRunner.waitFrames(2);
        assertTrue(GameCanvas.instance.inBattle);
        assertEquals("no tips this time", 0, BattleScreen.getState());
    }

    /** The last enemy falls during the secret art: the results still grant the experience. */
    @Test
    public void i_secretArtWins() {
        heal();
        final int exp = GameCanvas.player.exp;
        final int level = GameCanvas.player.level;
        set(new Runnable() {
            public void run() {
                BattleScreen.overdrive = true;
            }
        });
        waitState(13);
        EmulatorRunner.waitFrames(15);
        EmulatorRunner.press(EmulatorRunner.UP);
        waitFor("the art runs", 8000, new EmulatorRunner.Condition() {
            public boolean holds() {
                return BattleScreen.getState() == 16 && BattleScreen.subState == 1;
            }
        });
        set(new Runnable() {
            public void run() {
                BattleScreen.enemies[0].hp = 0;
            }
        });
        waitState(20);
        assertTrue("experience granted", GameCanvas.player.level > level || GameCanvas.player.exp > exp);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Walking into the map fighter of stage 2 opens a battle against the enemies of its
 * record; walking off the left edge flees; a lost battle shows the defeat line and play goes on
 * with the heroes' HP back; attacking wins, the result screen pays the gold and the fighter is
 * gone. The first-battle tips are switched off here (BattleMenuTest covers them).
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{
    private static Fighter foe;

    private static void waitFor(final String what, final long ms, final EmulatorRunner.Condition c) {
        assertTrue(what, EmulatorRunner.waitUntil(c, ms));
    }

    private static final EmulatorRunner.Condition ON_MAP = new EmulatorRunner.Condition() {
        public boolean holds() {
            return GameCanvas.getState() == 7 && !GameCanvas.instance.inBattle;
        }
    };

    private static final EmulatorRunner.Condition IN_BATTLE = new EmulatorRunner.Condition() {
        public boolean holds() {
            return GameCanvas.instance.inBattle;
        }
    };

    private static Fighter mapFighter() {
        for (int i = 0; i < GameCanvas.instance.actors.length; i++) {
            if (GameCanvas.instance.actors[i] instanceof Fighter) {
                return (Fighter) GameCanvas.instance.actors[i];
            }
        }
        return null;
    }

    /** Starts the battle of the map fighter as touching it does. */
    private static void fight() {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.instance.startBattle(BattleTest.foe);
            }
        });
        EmulatorRunner.waitFrames(1);
    }

    @Test
    public void a_start() {
        EmulatorRunner.startNewGame();
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                BattleScreen.introShown = false;
                BattleScreen.showText1 = BattleScreen.showText2 = BattleScreen.showText4 = BattleScreen.showText5 = false;
                BattleScreen.inBattleMenu = false;
                // row 4, column 12: the west end of the fighter's walk
                GameCanvas.player.setPosition(12 * 24 + 12, 4 * 24 + 12);
            }
        });
        foe = mapFighter();
        EmulatorRunner.hold(EmulatorRunner.RIGHT);
        waitFor("walking into the fighter opens the battle", 5000, IN_BATTLE);
        EmulatorRunner.release(EmulatorRunner.RIGHT);

        assertEquals(5, GameCanvas.battleState);
        assertEquals(0, BattleScreen.getState());
        // record {0, 4, 14, 4, 12, 4, 17, 57, 51}: its entries from index 7
        assertEquals(2, BattleScreen.enemies.length);
        assertEquals(57, BattleScreen.enemies[0].typeId);
        assertEquals(51, BattleScreen.enemies[1].typeId);
        for (int i = 0; i < 2; i++) {
            final Fighter e = BattleScreen.enemies[i];
            assertEquals(GameCanvas.player.level, e.level);
            assertTrue(e.hp > 0);
            assertEquals(e.getMaxHp(), e.hp);
            assertTrue("enemies stand right of the heroes", e.worldX > GameCanvas.heroes[0].worldX);
        }
        assertEquals(300, GameCanvas.player.worldY);
        // the backdrop (a 540 x 400 placeholder) fills the view
        assertTrue(EmulatorRunner.paintedPixels(180, 100, 1, 1)[0] != 0);
    }

    /** A companion inside an enemy's attack box loses the hit's damage once per tick. */
    @Test
    public void ab_companionIsHitOncePerTick() {
        EmulatorRunner.waitFrames(1);
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                final Monster ally = GameCanvas.heroes[1];
                ally.hp = ally.getMaxHp();
                final int[] box = BattleScreen.enemies[0].hitRectA;
                BattleScreen.enemies[0].hitRectA = new int[] {-1000, -1000, 3000, 3000};
                ally.update();
                BattleScreen.enemies[0].hitRectA = box;
                assertTrue("hit", ally.hp < ally.getMaxHp());
                assertEquals("once", ally.getMaxHp() - ally.hp, ally.lastDamage);
            }
        });
    }

    @Test
    public void b_flee() {
        EmulatorRunner.hold(EmulatorRunner.LEFT);
        waitFor("walking off the left edge leaves the battle", 15000, ON_MAP);
        EmulatorRunner.release(EmulatorRunner.LEFT);
        assertEquals(0, GameCanvas.battleState);
        assertTrue("the fighter is still there", foe.visible);
        assertTrue(GameCanvas.player.hp > 0);
    }

    @Test
    public void c_defeat() {
        fight();
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                for (int i = 0; i < GameCanvas.heroes.length; i++) {
                    GameCanvas.heroes[i].hp = 1;
                }
            }
        });
        waitFor("the defeat line", 20000, new EmulatorRunner.Condition() {
            public boolean holds() {
                return BattleScreen.getState() == 2 && BattleScreen.subState == 6;
            }
        });
        // the line in its colour on black
        final int[] row = EmulatorRunner.paintedPixels(0, (GameCanvas.layoutHeight - GameCanvas.fontHeight) / 2 - GameCanvas.fontHeight, 360, 16);
        int lit = 0;
        for (int i = 0; i < row.length; i++) {
            lit += row[i] == 16767884 ? 1 : 0;
        }
        assertTrue("defeat line drawn: " + lit, lit > 20);

        waitFor("back on the map", 10000, ON_MAP);
        assertTrue("the fighter is still there", foe.visible);
        for (int i = 0; i < GameCanvas.heroes.length; i++) {
            assertEquals("HP back to try again", GameCanvas.heroes[i].getMaxHp(), GameCanvas.heroes[i].hp);
        }
    }

    @Test
    public void d_win() {
        final int gold = GameData.gold;
        final int potions = GameData.countItems(GameData.inventory) > 0 && GameData.inventory[0][0] == 1 ? GameData.inventory[0][1] : 0;
        fight();
        for (int i = 0; i < 200 && BattleScreen.getState() != 20; i++) {
            EmulatorRunner.hold(EmulatorRunner.FIRE);
            EmulatorRunner.waitFrames(3);
            EmulatorRunner.release(EmulatorRunner.FIRE);
        }
        assertEquals("the result screen", 20, BattleScreen.getState());
        assertTrue("the experience levelled the hero up", GameCanvas.player.level > 1);
        // confirm pays out once the result panels are in place
        for (int i = 0; i < 60 && !ON_MAP.holds(); i++) {
            EmulatorRunner.press(EmulatorRunner.FIRE);
        }
        assertTrue("back on the map", ON_MAP.holds());
        assertTrue("the gold is paid", GameData.gold > gold);
        // both enemies always drop a potion (item 1), which heads the inventory
        assertEquals("the drops are paid", 1, GameData.inventory[0][0]);
        assertTrue("the drops are paid", GameData.inventory[0][1] >= potions + 2);
        assertFalse("the fighter is gone", foe.visible);
    }
}

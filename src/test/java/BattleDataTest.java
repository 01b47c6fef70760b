import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The battle tables and inventory rules: init keeps the state, removeItem packs, items heal up to
 * max HP and revive, and a victory's drops reach the inventory.
 */
@RunWith(EmulatorRunner.class)
public class BattleDataTest
{
    private static Monster hero() {
        final Monster m = new Monster();
        m.typeId = 0;
        m.level = 1;
        m.hp = m.getMaxHp();
        GameCanvas.heroes = new Monster[] { m };
        GameCanvas.player = m;
        return m;
    }

    private static int count(final int id) {
        for (int i = 0; i < GameData.countItems(GameData.inventory); i++) {
            if (GameData.inventory[i][0] == id) {
                return GameData.inventory[i][1];
            }
        }
        return 0;
    }

    @Test
    public void initAgainKeepsGoldAndItems() {
        GameData.init();
        GameData.gold = 77;
        GameData.inventory = new short[][] { { 2, 4 }, { 0, 0 } };
        new Monster();
        GameData.getInstance();
        assertEquals(77, GameData.gold);
        assertEquals(4, count(2));
    }

    @Test
    public void usingTheLastOneRemovesItsRow() {
        GameData.init();
        GameData.inventory = new short[][] { { 1, 2 }, { 2, 1 }, { 101, 1 }, { 0, 0 } };
        GameData.getInstance().removeItem((short) 2, (short) 1);
        assertEquals(2, GameData.countItems(GameData.inventory));
        assertEquals(101, GameData.inventory[1][0]);
        GameData.getInstance().addItem((short) 401, (short) 2);
        assertEquals(401, GameData.inventory[2][0]);
        assertEquals(2, count(401));
    }

    @Test
    public void itemsHealUpToMaxAndRevive() {
        final Monster m = hero();
        m.hp = m.getMaxHp() - 10;
        Hud.applyItem(0, GameData.itemData((short) 1)[2]);
        assertEquals(m.getMaxHp(), m.hp);
        m.hp = 0;
        Hud.applyItem(0, GameData.itemData((short) 201)[2]);
        assertEquals(GameData.itemData((short) 201)[2], m.hp);
    }

    @Test
    public void victoryDropsReachTheInventory() throws Exception {
        EmulatorRunner.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.instance.gameThread = null;
                GameData.init();
                GameData.inventory = new short[][] { { 2, 1 }, { 0, 0 }, { 0, 0 } };
                GameData.gold = 0;
                hero();
                final Fighter f = new Fighter();
                f.typeId = 57;
                f.level = 1;
                f.alive = true;
                BattleScreen.party = new Fighter[] { f };
                BattleScreen.getInstance().initBattle();
                // the result screen: both sides stand by, the enemy still alive so that the
                // victory is not started again
                f.active = false;
                GameCanvas.player.active = false;
                GameCanvas.player.alive = false;
                BattleScreen.state = 20;
                try {
                    final Field ready = BattleScreen.class.getDeclaredField("resultReady");
                    ready.setAccessible(true);
                    ready.setBoolean(BattleScreen.getInstance(), true);
                }
                catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                GameCanvas.instance.keyPressed(EmulatorRunner.FIRE);
                BattleScreen.getInstance().tick();
            }
        });
        assertEquals(6, GameCanvas.battleState);
        // enemy 57 drops 10-20 gold and always a potion (id 1)
        assertTrue(GameData.gold >= 10 && GameData.gold <= 20);
        assertEquals(1, count(1));
        assertEquals(1, count(2));
    }
}

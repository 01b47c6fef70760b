/*
 * Checks the battle data rules on the emulator: a helper makes one level-1 Monster both the only
 * hero and the player, count reads an item's quantity from the inventory, and the tests check that
 * later setup calls keep gold and items and that items heal only up to max HP and revive a hero at
 * zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The battle tables and inventory rules: init keeps the state, and items heal up to max HP and
 * revive.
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

    /**
     * Only the first countItems rows are scanned; each row is {item id, quantity}, and an id not
     * found gives 0.
     */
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
        // Making a Monster and getting GameData after init must leave the gold and inventory set
        // above as they are.
        new Monster();
        GameData.getInstance();
        assertEquals(77, GameData.gold);
        assertEquals(4, count(2));
    }

    @Test
    public void itemsHealUpToMaxAndRevive() {
        final Monster m = hero();
        // Ten below max, so the heal of item 1 must stop at max HP and not go past it.
        m.hp = m.getMaxHp() - 10;
        Hud.applyItem(0, GameData.itemData((short) 1)[2]);
        assertEquals(m.getMaxHp(), m.hp);
        // From zero HP, item 201 brings hp to exactly the value in its index-2 field.
        m.hp = 0;
        Hud.applyItem(0, GameData.itemData((short) 201)[2]);
        assertEquals(GameData.itemData((short) 201)[2], m.hp);
    }
}

/**
 * The game's tables (stats, skills, attacks, drops, growth), the inventory and the gold.
 */
public final class GameData
{
    public static short[] heroStats;
    public static short[][] monsterStats, enemyStats, skillTable, attackTable, dropTable, growthTable, inventory;
    public static int gold;
    private static GameData instance;

    public static GameData getInstance() {
        if (GameData.instance == null) {
            GameData.instance = new GameData();
        }
        return GameData.instance;
    }

    public static void init() {
    }

    public void addItem(short id, short count) {
    }

    public void removeItem(short id, short count) {
    }

    public static int countItems(short[][] inventory) {
        return inventory == null ? 0 : inventory.length;
    }

    public static String[] itemText(short id) {
        return null;
    }

    public static short[] itemData(short id) {
        return null;
    }

    public static short[] getItemStats(short id) {
        return null;
    }

    public static String[] skillText(short id) {
        return null;
    }

    public static String[] getSkillText(short id) {
        return null;
    }
}

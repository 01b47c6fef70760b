/**
 * The game's tables (stats, skills, attacks, drops, growth), the inventory and the gold.
 * The values are chosen for plain, playable battles.
 * <p>
 * heroStats (type 0): [1], [2] exp to next level = (level - 19) * [1] + [2]; [3], [4] max HP,
 * [5], [6] max MP, [7], [8] attack, [9], [10] defence (per level, base); [11] critical multiplier
 * in tenths; [12] critical chance %.
 * <p>
 * monsterStats (companions 2, 4, 6, 7): 0 type, 1 exp to next level, 2-9 max HP, MP, attack,
 * defence (per level, base), 10 critical multiplier, 11 critical chance, 12 skill, 13 heal skill
 * (0 none), 14 AI roll interval, 15 skill and 16 advance thresholds, 17 attack loops, 18 counter
 * chance, 19 unused, 20 energy gain, 21 target strategy, 22 attack type (secret art).
 * <p>
 * enemyStats: 0 type, 1-6 max HP, attack, defence (per level, base), 7 critical multiplier, 8
 * critical chance, 9 drop id, 10 target mode, 11 action after attacking, 12 speed, 13 idle ticks,
 * 14 experience, 15 score, 16 attack repeats, 17 special cost, 18 skill chance, 19 skill (-1 none).
 * <p>
 * skillTable: 0 id, 1 power %, 2 rage cost, 3-4 unused, 5 charge ticks, 6 morale bonus.
 * attackTable: 0 id, 1 power % (negative: by combo step), 2 morale cost, 3 morale bonus.
 * dropTable: id, gold min, gold max, then (item, chance %) pairs.
 * growthTable: [category][column] gain per bonus level.
 * inventory: [itemId, count] rows, the used ones packed from row 0; the hundreds digit of an item
 * id is its use: 0 one hero's HP, 1 every hero's HP, 2 revive, 4 energy or rage.
 */
public final class GameData
{
    public static short[] heroStats;
    public static short[][] monsterStats, enemyStats, skillTable, attackTable, dropTable, growthTable, inventory;
    public static int gold;
    private static GameData instance;
    /**
     * Item rows: id, price, HP (amount for a potion), MP, attack, defence, dodge, critical.
     * Ids 3020-3510 are the weapons of Monster.equipDefaultWeapon.
     */
    private static short[][] items;
    private static String[][] itemTexts;
    private static short[] skillIds;
    private static String[][] skillTexts;

    public static GameData getInstance() {
        if (GameData.instance == null) {
            GameData.instance = new GameData();
        }
        GameData.init();
        return GameData.instance;
    }

    /** Builds the tables once; later calls keep them, the inventory and the gold. */
    public static void init() {
        if (GameData.heroStats != null) {
            return;
        }
        GameData.heroStats = new short[] { 0, 10, 200, 20, 100, 10, 50, 10, 40, 2, 3, 15, 10 };
        GameData.monsterStats = new short[][] {
            { 2, 30, 15, 90, 8, 40, 8, 30, 2, 2, 15, 5, 13, 14, 10, 10, 70, 2, 20, 0, 2, 0, 21 },
            { 4, 30, 15, 90, 8, 40, 8, 30, 2, 2, 15, 5, 13, 0, 10, 10, 70, 2, 20, 0, 2, 0, 22 },
            { 6, 30, 18, 100, 8, 40, 9, 32, 2, 3, 15, 5, 18, 0, 10, 10, 70, 2, 20, 0, 2, 0, 25 },
            { 7, 30, 16, 95, 8, 40, 8, 34, 2, 2, 15, 5, 8, 0, 10, 10, 70, 2, 20, 0, 2, 1, 23 },
        };
        GameData.enemyStats = new short[][] {
            // the plain enemies of the map fighters
            { 57, 30, 250, 3, 12, 2, 5, 15, 5, 1, 0, 1, 4, 20, 25, 10, 1, 0, 0, -1 },
            { 51, 20, 180, 3, 10, 1, 3, 15, 5, 1, 0, 1, 5, 15, 20, 8, 1, 0, 0, -1 },
            { 53, 40, 300, 4, 14, 3, 6, 15, 5, 2, 0, 1, 3, 25, 30, 12, 1, 0, 0, -1 },
            // the types the code names
            { 54, 40, 300, 4, 14, 3, 6, 15, 5, 2, 0, 1, 4, 20, 30, 12, 1, 0, 0, -1 },
            { 60, 40, 400, 4, 16, 3, 8, 15, 5, 2, 0, 1, 4, 20, 40, 15, 1, 0, 0, -1 },
            { 61, 40, 400, 4, 16, 3, 8, 15, 5, 2, 0, 1, 4, 20, 40, 15, 1, 0, 0, -1 },
            { 62, 50, 600, 5, 20, 4, 10, 15, 10, 3, 0, 1, 4, 20, 60, 30, 1, 0, 0, -1 },
            { 63, 50, 600, 5, 20, 4, 10, 15, 10, 3, 0, 1, 4, 20, 60, 30, 1, 0, 0, -1 },
            { 69, 50, 600, 5, 20, 4, 10, 15, 10, 3, 0, 1, 4, 20, 60, 30, 1, 0, 0, -1 },
            { 70, 50, 600, 5, 20, 4, 10, 15, 10, 3, 0, 1, 4, 20, 60, 30, 1, 0, 0, -1 },
            { 71, 60, 800, 6, 24, 5, 12, 15, 10, 3, 0, 1, 4, 20, 80, 40, 1, 0, 0, -1 },
            { 76, 50, 600, 5, 20, 4, 10, 15, 10, 3, 0, 1, 4, 20, 60, 30, 1, 0, 0, -1 },
            { 77, 50, 600, 5, 20, 4, 10, 15, 10, 3, 0, 1, 4, 20, 60, 30, 1, 0, 0, -1 },
            { 99, 40, 400, 4, 16, 3, 8, 15, 5, 2, 0, 1, 4, 20, 40, 15, 1, 0, 0, -1 },
        };
        GameData.skillTable = new short[][] {
            { 0, 200, 1, 0, 0, 5, 5 },
            { 1, 250, 2, 0, 0, 5, 5 },
            { 2, 300, 3, 0, 0, 5, 5 },
            { 8, 150, 0, 0, 0, 10, 5 },
            { 9, 120, 0, 0, 0, 10, 0 },
            { 10, 120, 0, 0, 0, 10, 0 },
            { 13, 150, 0, 0, 0, 10, 5 },
            { 14, 100, 0, 0, 0, 10, 0 },
            { 18, 150, 0, 0, 0, 10, 5 },
        };
        GameData.attackTable = new short[][] {
            { 20, 300, 100, 5 },
            { 21, 250, 100, 5 },
            { 22, 250, 100, 5 },
            { 23, 250, 100, 5 },
            { 24, 250, 100, 5 },
            { 25, 250, 100, 5 },
            { 26, 250, 100, 5 },
            { 27, 300, 100, 5 },
        };
        GameData.dropTable = new short[][] {
            { 1, 10, 20, 1, 100, 401, 30 },
            { 2, 20, 40, 2, 50, 201, 30 },
            { 3, 50, 100, 2, 100, 101, 50 },
        };
        GameData.growthTable = new short[][] {
            { 0, 0, 0, 0, 0, 3, 2, 0, 0 },
            { 0, 0, 0, 20, 10, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 1, 1 },
        };
        GameData.items = new short[][] {
            { 1, 20, 60, 0, 0, 0, 0, 0 },
            { 2, 60, 150, 0, 0, 0, 0, 0 },
            { 101, 80, 50, 0, 0, 0, 0, 0 },
            { 201, 100, 50, 0, 0, 0, 0, 0 },
            { 401, 80, 100, 0, 0, 0, 0, 0 },
            { 3020, 0, 0, 0, 5, 0, 0, 0 },
            { 3110, 0, 0, 0, 5, 0, 0, 0 },
            { 3210, 0, 0, 0, 5, 0, 0, 0 },
            { 3310, 0, 0, 0, 5, 0, 0, 0 },
            { 3410, 0, 0, 0, 5, 0, 0, 0 },
            { 3510, 0, 0, 0, 5, 0, 0, 0 },
        };
        GameData.itemTexts = new String[][] {
            { "金创药", "恢复一名同伴60点生命。" },
            { "大还丹", "恢复一名同伴150点生命。" },
            { "回春散", "恢复全体同伴50点生命。" },
            { "续命丹", "救活倒下的同伴，恢复50点生命。" },
            { "培元丹", "增加100点气力。" },
            { "铁剑", "攻击加5。" },
            { "铁刀", "攻击加5。" },
            { "短剑", "攻击加5。" },
            { "短刀", "攻击加5。" },
            { "铁棍", "攻击加5。" },
            { "长剑", "攻击加5。" },
        };
        GameData.skillIds = new short[] { 0, 1, 2, 8, 9, 10, 13, 14, 18, 20, 21, 22, 23, 24, 25, 26, 27 };
        GameData.skillTexts = new String[][] {
            { "疾风掌", "近身连击。" },
            { "裂石拳", "重拳击敌。" },
            { "流星剑", "剑气远攻。" },
            { "飞花雨", "暗器从天而降。" },
            { "飞石", "投石伤人。" },
            { "袖箭", "暗箭伤人。" },
            { "飞刀", "飞刀直取敌人。" },
            { "疗伤", "为同伴疗伤。" },
            { "掷剑", "掷剑击敌。" },
            { "雷霆一击", "全力一击。" },
            { "回风阵", "刀光回旋。" },
            { "天罗阵", "刀网罩敌。" },
            { "千钧式", "重击敌人。" },
            { "寒冰诀", "寒气伤敌。" },
            { "烈焰诀", "烈焰伤敌。" },
            { "归元诀", "内力伤敌。" },
            { "破军式", "直取最前的敌人。" },
        };
        // one row for each kind of potion, so adding never runs out of rows
        GameData.inventory = new short[5][2];
        GameData.inventory[0][0] = 1;
        GameData.inventory[0][1] = 3;
        GameData.inventory[1][0] = 2;
        GameData.inventory[1][1] = 1;
        GameData.inventory[2][0] = 101;
        GameData.inventory[2][1] = 1;
        GameData.inventory[3][0] = 201;
        GameData.inventory[3][1] = 1;
        GameData.inventory[4][0] = 401;
        GameData.inventory[4][1] = 1;
        GameData.gold = 0;
    }

    /** Adds count to the row of id, or fills the first free row. */
    public void addItem(short id, short count) {
        final int n = countItems(GameData.inventory);
        for (int i = 0; i < n; i++) {
            if (GameData.inventory[i][0] == id) {
                GameData.inventory[i][1] += count;
                return;
            }
        }
        GameData.inventory[n][0] = id;
        GameData.inventory[n][1] = count;
    }

    /** Takes count from the row of id; a row left empty is removed and the rows below move up. */
    public void removeItem(short id, short count) {
        final int n = countItems(GameData.inventory);
        for (int i = 0; i < n; i++) {
            if (GameData.inventory[i][0] == id) {
                GameData.inventory[i][1] -= count;
                if (GameData.inventory[i][1] <= 0) {
                    for (int j = i; j < n - 1; j++) {
                        GameData.inventory[j][0] = GameData.inventory[j + 1][0];
                        GameData.inventory[j][1] = GameData.inventory[j + 1][1];
                    }
                    GameData.inventory[n - 1][0] = 0;
                    GameData.inventory[n - 1][1] = 0;
                }
                return;
            }
        }
    }

    /** The number of used rows: those before the first row with no count. */
    public static int countItems(short[][] inventory) {
        int n = 0;
        while (inventory != null && n < inventory.length && inventory[n][1] > 0) {
            n++;
        }
        return n;
    }

    /** [0] name, [1] description. */
    public static String[] itemText(short id) {
        return GameData.itemTexts[findItem(id)];
    }

    /** The item row; [2] is a potion's amount. */
    public static short[] itemData(short id) {
        return GameData.items[findItem(id)];
    }

    /** The item row as equipment: [2] max HP, [3] max MP, [4] attack, [5] defence, [6] dodge, [7] critical. */
    public static short[] getItemStats(short id) {
        return GameData.items[findItem(id)];
    }

    /** [0] name, [1] description. */
    public static String[] skillText(short id) {
        for (int i = 0; i < GameData.skillIds.length; i++) {
            if (GameData.skillIds[i] == id) {
                return GameData.skillTexts[i];
            }
        }
        return null;
    }

    public static String[] getSkillText(short id) {
        return skillText(id);
    }

    private static int findItem(short id) {
        for (int i = 0; i < GameData.items.length; i++) {
            if (GameData.items[i][0] == id) {
                return i;
            }
        }
        return -1;
    }
}

/**
 * Stage table. For each stage id: [0] stage name, [1] map number (tile sheet
 * /distimage/map_N.gxz and object images in /map_N/), [2] map data file (opened as "/" + [2]),
 * [3] trigger table (TileMap.loadAttributes), [4] records of the stage's NPCs, mechanisms and map
 * fighters (read by GameCanvas when the stage is entered); then the stage's weather layers, at most
 * two: [5] mode and [6] count of the first, [7] and [8] of the second (EffectLayer).
 */
public final class MapTable
{
    /** A walled yard: the first stage. */
    private static final String[] STAGE_2 = { "小镇", "1", "map_1/map.dat", "/stage_2/exits.dat", "/stage_2/things.dat", "1", "6", "2", "30" };
    /** A snowfield. */
    private static final String[] STAGE_7 = { "雪原", "2", "map_2/map.dat", "/stage_7/exits.dat", "/stage_7/things.dat", "5", "12" };

    /** The entry of a stage, or null for an id that has none. */
    public static String[] getMapInfo(int stageId) {
        switch (stageId) {
            case 2:
                return MapTable.STAGE_2;
            case 7:
                return MapTable.STAGE_7;
            default:
                return null;
        }
    }
}

/**
 * Stage table: name, map number and map data file of each stage.
 */
public final class MapTable
{
    public static String[] getMapInfo(int mapId) {
        return null;
    }
}

/**
 * One layer of a stage map, as TileMap reads it.
 */
public final class MapLayer
{
    public byte layerType;
    public short rowCount, colCount, objectCount;
    public int[][] tileGrid, flagGrid, solidGrid, regions;
    public MapObject[] objects;

    public MapLayer(TileMap map) {
    }
}

/**
 * One layer of a stage map, filled by TileMap as it reads the map file. layerType 0 tiles
 * (tileGrid: image index or -1 for empty, flagGrid: transform 0-3), 1 placed images (objects,
 * objectCount), 2 walkability (walkGrid: non-zero = walkable), 3 regions (regions, objectCount).
 */
public final class MapLayer
{
    public byte layerType;
    public short rowCount, colCount, objectCount;
    public int[][] tileGrid, flagGrid, walkGrid, regions;
    public MapObject[] objects;

    public MapLayer(TileMap map) {
    }
}

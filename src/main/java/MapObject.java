import javax.microedition.lcdui.Image;

/**
 * One record of an object layer, filled by TileMap: kind 0 is an image (ref.gxz in the map's
 * folder) drawn with transform style 0-3 and its bottom-left corner at map pixel (x, y).
 */
public final class MapObject
{
    public short kind, ref, style, x, y;
    public Image image;

    public MapObject(TileMap map) {
    }
}

import javax.microedition.lcdui.Image;

/**
 * One placed image of an object layer.
 */
public final class MapObject
{
    public short kind, ref, style, x, y;
    public Image image;

    public MapObject(TileMap map) {
    }
}

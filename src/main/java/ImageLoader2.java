import javax.microedition.lcdui.Image;

/**
 * Loads the object images named .mpng, which are ordinary image files.
 */
public final class ImageLoader2
{
    public static Image loadImage(String path) {
        return ImageLoader.loadImage(path);
    }
}

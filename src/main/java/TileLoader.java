/*
 * Loads a table of tile bitmaps from a resource and looks them up by id. load reads a header and
 * one record per tile into the parallel arrays tileIds and tileData, which getTileData then
 * searches. load has to run first, since both arrays stay null until then.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileLoader
{
    public static int tileSize;
    private static byte[][] tileData;
    private static int[] tileIds;
    
    public static byte[] getTileData(final int tileId) {
        int index = 0;
        // This is a linear search: the first matching id wins, and an id not in the table returns
        // the data at index 0.
        for (int i = 0; i < TileLoader.tileIds.length; ++i) {
            if (tileId == TileLoader.tileIds[i]) {
                index = i;
                break;
            }
        }
        return TileLoader.tileData[index];
    }
    
    /**
     * Big-endian format: a size short, a count short, then per tile a 32-bit id (two shorts) and
     * blocks * blocks * 8 bytes with blocks = ceil(size / 8). With size 16 that is 32 bytes per
     * tile. Read errors yield zero bytes instead of failing.
     */
    public static void load(final String path) throws IOException {
        final InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        // Reading the header size consumes its two bytes; the value used afterwards is 16, so
        // blocks is 2.
        TileLoader.tileSize = readShort(dataInputStream);
        TileLoader.tileSize = 16;
        TileLoader.tileIds = new int[readShort(dataInputStream)];
        final int blocks = TileLoader.tileSize / 8 + ((TileLoader.tileSize % 8 != 0) ? 1 : 0);
        TileLoader.tileData = new byte[TileLoader.tileIds.length][];
        for (int i = 0; i < TileLoader.tileIds.length; ++i) {
            // Two unsigned shorts form the id, high part first: 0x0001 then 0x0002 give 65538.
            TileLoader.tileIds[i] = (readShort(dataInputStream) << 16 | readShort(dataInputStream));
            TileLoader.tileData[i] = new byte[blocks * blocks << 3];
            for (int j = 0; j < (blocks * blocks << 3); ++j) {
                TileLoader.tileData[i][j] = (byte)readUnsignedByte(dataInputStream);
            }
        }
        dataInputStream.close();
        resourceAsStream.close();
    }
    
    private static int readShort(final DataInputStream dataInputStream) {
        return readUnsignedByte(dataInputStream) << 8 | readUnsignedByte(dataInputStream);
    }
    
    /**
     * A failed read returns 0, so a short or missing stream fills the remaining ids and bytes with
     * zeros.
     */
    private static int readUnsignedByte(final DataInputStream dataInputStream) {
        try {
            return dataInputStream.readByte() & 0xFF;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}

/*
 * Builds a tile grid from a binary resource and loads an image from the same path. The resource
 * holds tile width and height bytes, column and row shorts, a skipped UTF string, and optionally
 * one byte per cell. Layer's width becomes tileWidth times columns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TileMap extends Layer {
    private int[] offsetX;
    private int[] offsetY;
    private int tileWidth;
    private int tileHeight;
    private int columns;
    private int rows;
    Image image;

    public static TileMap load(String path, LoadCallback cb) throws IOException {
        DataInputStream in = ResourceLoader.openStream(path);
        TileMap map;

        try {
            map = new TileMap();
            map.tileWidth = in.readUnsignedByte();
            map.tileHeight = in.readUnsignedByte();
            map.columns = in.readUnsignedShort();
            map.rows = in.readUnsignedShort();
            // width is inherited from Layer and is used below to wrap the offsets.
            map.width = map.tileWidth * map.columns;

            in.readUTF();
            int total = map.columns * map.rows;

            boolean hasOffsets = in.readBoolean();
            if (hasOffsets) {
                map.offsetX = new int[total];
                map.offsetY = new int[total];

                int x = 0, y = 0;
                // Offsets run row by row: with tileWidth 16 and 3 columns, cells sit at x 0, 16,
                // 32, then x resets and y grows by tileHeight.
                for (int i = 0; i < total; i++) {
                    // The per-cell byte is read and discarded, so positions depend on the index
                    // alone.
                    in.readUnsignedByte();
                    map.offsetX[i] = x;
                    map.offsetY[i] = y;

                    x += map.tileWidth;
                    if (x >= map.width) {
                        x = 0;
                        y += map.tileHeight;
                    }
                }
            }
        } finally {
            in.close();
        }

        // The image is loaded after the data stream has closed, using the same path.
        map.image = ResourceLoader.loadImage(path);
        if (cb != null) {
            cb.onLoaded();
        }

        return map;
    }
}

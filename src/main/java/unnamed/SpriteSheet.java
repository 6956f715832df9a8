/*
 * Holds frame rectangles on one image and draws a frame by index with Graphics.drawRegion. load
 * reads rectangles in tile units from a binary resource and reuses the image of a given TileMap.
 * fromArray loads its own image and takes pixel rectangles from a short table. Both run the
 * optional callback once the sheet is built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private int[] srcX;
    private int[] srcY;
    int[] widths;
    int[] heights;
    private Image image;
    private int frameIndex = 0;

    public final int getWidth(int frame) {
        return widths[frame];
    }

    public final int getHeight(int frame) {
        return heights[frame];
    }

    /**
     * Transform 0 is TRANS_NONE and anchor 20 is TOP|LEFT (16|4); the frame index must be less
     * than the frame count.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        g.drawRegion(image, srcX[frame], srcY[frame],
                widths[frame], heights[frame],
                0, x, y, 20);
    }

    public static SpriteSheet load(TileMap tileMap, String path, LoadCallback cb) throws IOException {
        SpriteSheet sheet = new SpriteSheet();
        DataInputStream in = ResourceLoader.openStream(path);
        // The image is shared with the tile map rather than loaded again.
        sheet.image = tileMap.image;

        try {
            // The header is four unsigned bytes: tile width, tile height, one skipped byte and the
            // frame count, so there are at most 255 frames.
            int tileW = in.readUnsignedByte();
            int tileH = in.readUnsignedByte();
            in.readUnsignedByte();
            int frameCount = in.readUnsignedByte();

            sheet.srcX = new int[frameCount];
            sheet.srcY = new int[frameCount];
            sheet.widths = new int[frameCount];
            sheet.heights = new int[frameCount];

            for (int i = 0; i < frameCount; i++) {
                // Each record is scaled from tile units to pixels: with a tile width of 8, a byte
                // of 3 gives srcX 24. The trailing short is read only to keep the stream aligned.
                sheet.srcX[i] = tileW * in.readUnsignedByte();
                sheet.srcY[i] = tileH * in.readUnsignedByte();
                sheet.widths[i] = tileW * in.readUnsignedByte();
                sheet.heights[i] = tileH * in.readUnsignedByte();
                in.readShort();
            }
        } finally {
            in.close();
        }

        if (cb != null) {
            cb.onLoaded();
        }

        return sheet;
    }

    public static SpriteSheet fromArray(String imgPath, short[][] defs, LoadCallback cb) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = ResourceLoader.loadImage(imgPath);

        sheet.srcX = new int[defs.length];
        sheet.srcY = new int[defs.length];
        sheet.widths = new int[defs.length];
        sheet.heights = new int[defs.length];

        for (int i = 0; i < defs.length; i++) {
            // Each defs row is ordered width, height, x, y in pixels, unlike the field order here.
            sheet.srcX[i] = defs[i][2];
            sheet.srcY[i] = defs[i][3];
            sheet.widths[i] = defs[i][0];
            sheet.heights[i] = defs[i][1];
        }

        if (cb != null) {
            cb.onLoaded();
        }

        return sheet;
    }

    protected SpriteSheet() {
    }
}

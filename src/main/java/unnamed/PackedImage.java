package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A palette PNG kept as its bytes, so its PLTE chunk can be rewritten and the image rebuilt.
 * dataOffset is where the palette data starts, count its number of RGB entries and
 * trailerOffset the position of the chunk's CRC.
 */
final class PackedImage {
    byte[] data;
    int dataOffset;
    int count;
    int trailerOffset;
    boolean dirty;
    Image image;

    static PackedImage load(String name) {
        PackedImage p = new PackedImage();
        try {
            DataInputStream in = ResourceLoader.openStream(name);
            // openStream returns an in-memory stream, so available() is the whole file.
            p.data = new byte[in.available()];
            in.readFully(p.data);
            in.close();
        } catch (IOException e) {
            throw new IllegalArgumentException(name);
        }
        // Chunks follow the 8-byte signature: length, type, data, CRC.
        for (int pos = 8; pos + 8 <= p.data.length; pos += 12 + readInt(p.data, pos)) {
            if (new String(p.data, pos + 4, 4).equals("PLTE")) {
                p.dataOffset = pos + 8;
                // 3 bytes an entry, e.g. a 48-byte chunk holds 16 colours; the CRC follows its
                // data.
                p.count = readInt(p.data, pos) / 3;
                p.trailerOffset = p.dataOffset + readInt(p.data, pos);
            }
        }
        p.image = Image.createImage(p.data, 0, p.data.length);
        return p;
    }

    private static int readInt(byte[] b, int pos) {
        return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | b[pos + 3] & 255;
    }

    /** PNG's CRC-32 of len bytes from off. */
    static int crc(byte[] b, int off, int len) {
        // Starts at all ones and is inverted at the end. A PNG chunk's CRC covers its type and
        // data.
        int c = -1;
        for (int i = off; i < off + len; ++i) {
            c ^= b[i] & 255;
            for (int k = 0; k < 8; ++k) {
                // >>> and & bind tighter than ^. -(c & 1) is either all ones or zero, so the
                // polynomial is XORed in only when the low bit was set.
                c = c >>> 1 ^ 0xEDB88320 & -(c & 1);
            }
        }
        return ~c;
    }
}

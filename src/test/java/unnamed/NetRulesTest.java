/*
 * Tests helper classes directly, with no menu navigation: NetUtil's split, padding, URL encoding,
 * resource decryption and HTTP fetch, RecordStreams writing into an existing record, and
 * PackedImage's palette CRC. Emulator.boot is needed only so that record stores, images and
 * resources work, since the game MIDlet is not started here. The HTTP test runs a local JDK
 * HttpServer on a free port and stops it in finally.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Rules under the purchase: NetUtil's text, resource and HTTP helpers, RecordStreams, PackedImage. */
public class NetRulesTest {
    @BeforeClass
    public static void boot() {
        Emulator.boot();
    }

    @Test
    public void splitPadAndUrlEncode() throws Exception {
        // Empty fields between and after separators are kept, so "a,,b," gives four parts; empty
        // or null input gives null rather than an empty array.
        assertArrayEquals(new String[] {"a", "", "b", ""}, NetUtil.split("a,,b,", ','));
        assertArrayEquals(new String[] {"x"}, NetUtil.split("x", ';'));
        assertNull(NetUtil.split("", ','));
        assertNull(NetUtil.split(null, ','));
        // Results pad to at least three digits whatever the second argument: 7 with 1 gives "007",
        // 42 with 5 gives "042", and 1234 keeps all four digits.
        assertEquals("007", NetUtil.padNumber(7, 1));
        assertEquals("042", NetUtil.padNumber(42, 5));
        assertEquals("1234", NetUtil.padNumber(1234, 3));
        // Letters, digits and - _ . * pass through, a space becomes +, and other characters become
        // one %XX per UTF-8 byte, so the CJK character yields three triples.
        assertEquals("aZ09-_.*+%2C%7E%E6%8C%91", NetUtil.urlEncode("aZ09-_.* ,~\u6311", "UTF-8"));
    }

    @Test
    public void readDecryptedResourceDecodesWithKeyAndReturnsRawWithoutIt() throws Exception {
        byte[] raw = readAll("/sns");
        // Only the first NetUtil.length bytes of the returned array are text, and that count must
        // equal the raw resource size; an unknown key returns the raw bytes unchanged.
        String text = new String(NetUtil.readDecryptedResource("sns", "key"), 0, NetUtil.length, "UTF-8");
        assertEquals(raw.length, NetUtil.length);
        String item = "=item=90,\u6311\u6230\u6a21\u5f0f\n"; // the whole text: the key runs out before its end
        assertEquals("#90=sms://1999123,JM90\ngitem000" + item + "gitem001" + item, text);
        assertArrayEquals(raw, NetUtil.readDecryptedResource("sns", "no-such-key"));
    }

    @Test
    public void httpGetFollowsRedirectAndFailsOnErrorStatus() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Port 0 lets the system pick a free port, which is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = "\u4ed8\u8cbb ok".getBytes("UTF-8");
            // /moved answers 302 to /final, /final sends the UTF-8 body, and any other path gets
            // 404 with no body (length -1).
            if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", base + "/final");
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/final")) {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        try {
            // decodeText follows the redirect and decodes the body as UTF-8; a 404 gives null
            // rather than an exception.
            assertEquals("\u4ed8\u8cbb ok", NetUtil.decodeText(base + "/moved", 0, 1));
            assertNull(NetUtil.decodeText(base + "/missing", 0, 1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void recordStreamPatchesExistingRecordAndFailsOnMissingStore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("patch", true);
        store.addRecord(new byte[] {1, 2, 3, 4, 5}, 0, 5);
        store.closeRecordStore();
        // Writes from offset 2 of the given copy into record 1 of "patch": writeShort stores 0x09
        // and 0x08 big-endian at bytes 2 and 3, so after close the record is 1, 2, 9, 8, 5.
        DataOutputStream out = RecordStreams.create(1, new byte[] {1, 2, 3, 4, 5}, 2, "patch");
        out.writeShort(0x0908);
        out.close();
        store = RecordStore.openRecordStore("patch", false);
        assertArrayEquals(new byte[] {1, 2, 9, 8, 5}, store.getRecord(1));
        store.closeRecordStore();
        try {
            // With a missing store, create or close must throw IOException, and the store must not
            // be created as a side effect.
            RecordStreams.create(1, new byte[4], 0, "no-such-store").close();
            fail("missing store");
        } catch (IOException expected) {
        }
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("no-such-store"));
    }

    @Test
    public void paletteCrcMatchesPngAndMaskedImageRebuilds() throws Exception {
        byte[] digits = "123456789".getBytes("US-ASCII");
        CRC32 crc32 = new CRC32();
        // CRC32 over the 6 bytes from offset 2 must match PackedImage.crc on the same range;
        // getValue is a long, so it is compared as an int.
        crc32.update(digits, 2, 6);
        assertEquals((int) crc32.getValue(), PackedImage.crc(digits, 2, 6));

        PackedImage png = PackedImage.load("bg.png");
        // bg.png has a 16-entry palette; dataOffset points just past the "PLTE" type, and the
        // stored CRC sits big-endian at trailerOffset.
        assertEquals(16, png.count);
        assertEquals("PLTE", new String(png.data, png.dataOffset - 4, 4, "US-ASCII"));
        int stored = (png.data[png.trailerOffset] & 255) << 24 | (png.data[png.trailerOffset + 1] & 255) << 16
                | (png.data[png.trailerOffset + 2] & 255) << 8 | png.data[png.trailerOffset + 3] & 255;
        // A PNG chunk CRC covers the type and the data, so the range starts 4 bytes before
        // dataOffset and is 16 * 3 + 4 = 52 bytes long.
        assertEquals(stored, PackedImage.crc(png.data, png.dataOffset - 4, png.count * 3 + 4));

        // The decoder rejects a PNG whose chunk CRC does not match, so a rebuilt image proves it.
        Image image = MainGame.loadMaskedImage("bg", "bg_r");
        assertEquals(240, image.getWidth());
        assertEquals(312, image.getHeight());
    }

    /**
     * Reads one byte at a time until -1; the name is absolute on the test class path.
     */
    private static byte[] readAll(String name) throws IOException {
        InputStream in = NetRulesTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}

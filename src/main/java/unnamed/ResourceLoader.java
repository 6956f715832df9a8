package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Resources from the jar root, and the save records in RMS. An image name without an extension
 * is read from name + ".png", so a tile map's data and image share one name.
 */
public final class ResourceLoader {
    /** Save record n is record 1 of the store "save" + n. */
    private static final String SAVE_STORE = "save";
    private static final int RECORD_SIZE = 256;
    private static boolean trial = true;
    private static int repaintInterval;
    private static long lastRepaint;

    public static DataInputStream openStream(String name) throws IOException {
        // The leading "/" resolves the name from the jar root, not this class's package.
        InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The whole resource is read into memory before the stream is returned.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        long now = System.currentTimeMillis();
        // Loading repaints the screen at most once per interval. An interval of 0, the default,
        // never repaints.
        if (repaintInterval > 0 && now - lastRepaint >= repaintInterval) {
            lastRepaint = now;
            BaseCanvas.refresh();
        }
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /** While resources load, the screen is repainted at most every interval ms. */
    static void setLoadProgress(int interval) {
        repaintInterval = interval;
    }

    static Image loadImage(String name) {
        try {
            // "map" reads "map.png"; a name with any '.' is used as given.
            return Image.createImage(openStream(name.indexOf('.') < 0 ? name + ".png" : name));
        } catch (IOException e) {
            throw new IllegalArgumentException(name);
        }
    }

    /** One string a line, UTF-8. */
    static String[] loadStrings(String name, LoadCallback cb) {
        try {
            DataInputStream in = openStream(name);
            byte[] text = new byte[in.available()];
            in.readFully(text);
            String[] lines = NetUtil.split(new String(text, "UTF-8"), '\n');
            for (int i = 0; i < lines.length; ++i) {
                // Progress is counted once per line, only after the whole file is read.
                cb.onLoaded();
            }
            return lines;
        } catch (IOException e) {
            throw new IllegalArgumentException(name);
        }
    }

    /** The sounds name + "0.mid", name + "1.mid", ... up to the first one missing. */
    static SoundPlayer[] loadSounds(String name, LoadCallback cb) {
        Vector sounds = new Vector();
        // Numbering starts at 0 and the index is the count loaded so far, so a gap ends the list.
        // Even a sound whose player fails keeps its place.
        for (InputStream in; (in = ResourceLoader.class.getResourceAsStream("/" + name + sounds.size() + ".mid")) != null; ) {
            sounds.addElement(new SoundPlayer(in));
            cb.onLoaded();
        }
        SoundPlayer[] result = new SoundPlayer[sounds.size()];
        sounds.copyInto(result);
        return result;
    }

    static DataInputStream openInputStream(int record) throws RecordStoreException {
        // Opened without create, so a missing save throws RecordStoreException. The record's bytes
        // are taken before the store closes.
        RecordStore store = RecordStore.openRecordStore(SAVE_STORE + record, false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    /** The record is rewritten when the stream is closed. */
    static DataOutputStream openOutputStream(int record) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(SAVE_STORE + record, true);
        try {
            if (store.getNumRecords() == 0) {
                // A new store gets a zeroed 256-byte record so record 1 always exists.
                store.addRecord(new byte[RECORD_SIZE], 0, RECORD_SIZE);
            }
            return RecordStreams.create(1, store.getRecord(1), 0, SAVE_STORE + record);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Drops the billing items cached in RMS, so the next purchase starts from the jar's. */
    static void clearStores() {
        try {
            // A store that was never created throws, which is ignored.
            RecordStore.deleteRecordStore("Billing_rms");
        } catch (RecordStoreException e) {
        }
    }

    /** Authorize turns trial off once the launch parameters have been checked. */
    public static void setTrial(boolean on) {
        trial = on;
    }

    /** True while the launch parameters have not been checked. */
    static boolean isTampered() {
        return trial;
    }
}

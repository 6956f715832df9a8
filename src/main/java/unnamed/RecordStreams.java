/*
 * DataOutputStream that writes into memory and, on close, patches those bytes into a record-store
 * record. create wraps a fresh ByteArrayOutputStream; close copies everything written over the
 * given record array starting at offset, opens the named store without creating it, rewrites the
 * whole record with setRecord and closes the store. Store errors come back as IOException, with a
 * separate message when the store is full.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStreams extends DataOutputStream {
	private ByteArrayOutputStream buffer;
	private int recordId;
	private byte[] record;
	private int offset;
	private String storeName;

	private RecordStreams(ByteArrayOutputStream out, int recordId, byte[] originalRecord, int offset, String storeName) {
		super(out);
		this.buffer = out;
		this.recordId = recordId;
		this.record = originalRecord;
		this.offset = offset;
		this.storeName = storeName;
	}

	public static DataOutputStream create(int recordId, byte[] originalRecord, int offset, String storeName) {
		return new RecordStreams(new ByteArrayOutputStream(), recordId, originalRecord, offset, storeName);
	}

	public final void close() throws IOException {
		RecordStore store = null;

		try {
			this.buffer.flush();
			// offset + b.length must not exceed record.length, or arraycopy throws an
			// IndexOutOfBoundsException, which is not turned into an IOException.
			byte[] b = this.buffer.toByteArray();
			// written bytes replace the record contents starting at offset
			System.arraycopy(b, 0, this.record, this.offset, b.length);
			store = RecordStore.openRecordStore(this.storeName, false);
			// The array passed to create is changed in place before the full record is written
			// back.
			store.setRecord(this.recordId, this.record, 0, this.record.length);
		} catch (RecordStoreFullException e) {
			throw new IOException("儲存空間已滿");
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		} finally {
			// The store is closed even after a failure, and errors from closing are dropped.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}
		}

	}
}

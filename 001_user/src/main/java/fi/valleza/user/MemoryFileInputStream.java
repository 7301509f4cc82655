/*
 * Reads an in-memory MemoryFile straight from its data array by moving the cursor index, and hands
 * any other file or descriptor to a wrapped FileInputStream. The superclass gets a fresh, unopened
 * FileDescriptor only to satisfy its constructor; each override picks its path by whether mf is
 * set.
 */
package fi.valleza.user;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MemoryFileInputStream extends FileInputStream {

	MemoryFile mf = null;
	FileInputStream fis = null;
	int index = 0;

	public MemoryFileInputStream(final String name) throws FileNotFoundException {
		this(new MemoryFile(name));
	}

	public MemoryFileInputStream(final File file) throws FileNotFoundException {
		super(new FileDescriptor());
		if ((file instanceof MemoryFile) && (((MemoryFile) file).inMem)) {
			mf = (MemoryFile) file;
			// The existence check ensures data is non-null, which available, read and skip rely
			// on; each call reads the current array, so bytes appended after opening are seen.
			if ((mf.isDir) || (!mf.exists())) {
				throw new FileNotFoundException();
			}
		} else {
			fis = new FileInputStream(file);
		}
	}

	public MemoryFileInputStream(final FileDescriptor fdObj) {
		super(fdObj);
		fis = new FileInputStream(fdObj);
	}

	@Override
	public int available() throws IOException {
		if (mf != null) {
			return mf.data.length - index;
		}
		return fis.available();
	}

	@Override
	public void close() throws IOException {
		if (mf != null) {
			return;
		}
		fis.close();
	}

	@Override
	protected void finalize() throws IOException {
		if (mf != null) {
			return;
		}
		fis.close();
	}

	@Override
	public int read() throws IOException {
		if (mf != null) {
			if (index >= mf.data.length) {
				return -1;
			}
			return (mf.data[index++] & 0x000000ff);
		}
		return fis.read();
	}

	@Override
	public int read(final byte[] b) throws IOException {
		if (mf != null) {
			// With 10 bytes and index 8, a 4-byte buffer gets 2 bytes, index becomes 10, and the
			// next call returns -1.
			int toRead = Math.min(b.length, available());
			if (toRead > 0) {
				System.arraycopy(mf.data, index, b, 0, toRead);
				index += toRead;
				return toRead;
			}
			return b.length == 0 ? 0 : -1;
		}
		return fis.read(b);
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (mf != null) {
			// The count is limited by the room after off, the bytes left and len.
			int toRead = Math.min(b.length - off, available());
			toRead = Math.min(toRead, len);
			if (toRead > 0) {
				System.arraycopy(mf.data, index, b, off, toRead);
				index += toRead;
				return toRead;
			}
			return len == 0 ? 0 : -1;
		}
		return fis.read(b, off, len);
	}

	@Override
	public long skip(final long n) throws IOException {
		if (mf != null) {
			long skipped = n;
			// Limited to the bytes left: with 10 bytes and index 7, skip(5) returns 3.
			if (n > mf.data.length - index) {
				skipped = mf.data.length - index;
			}
			index += skipped;
			return skipped;
		}
		return fis.skip(n);
	}
}

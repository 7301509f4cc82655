/*
 * Writes an in-memory MemoryFile by replacing its data array, and passes any other target to a
 * wrapped FileOutputStream; whichever of mf or fos is set picks the path in every method. Each
 * write allocates an array of the old length plus the new bytes and copies both in, so an append
 * costs time in proportion to the file's current size, and each write stamps lastModified.
 */
package fi.valleza.user;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Writes to an in-memory file append to its data; without the append flag the file is emptied
 * when the stream opens. Other files go to a real FileOutputStream.
 */
public class MemoryFileOutputStream extends FileOutputStream {

	MemoryFile mf = null;
	FileOutputStream fos = null;

	public MemoryFileOutputStream(final String name) throws FileNotFoundException {
		this(name != null ? new MemoryFile(name) : null);
	}

	public MemoryFileOutputStream(final File file) throws FileNotFoundException {
		this(file, false);
	}

	public MemoryFileOutputStream(final FileDescriptor fdObj) {
		super(fdObj);
		fos = new FileOutputStream(fdObj);
	}

	public MemoryFileOutputStream(final String name, final boolean append)
	        throws FileNotFoundException {
		this(name != null ? new MemoryFile(name) : null, append);
	}

	public MemoryFileOutputStream(final File file, final boolean append)
	        throws FileNotFoundException {
		// The superclass gets a fresh, unopened FileDescriptor only to satisfy its constructor.
		super(new FileDescriptor());
		// Only directories are rejected. Without append the file is emptied (and so exists) at
		// once; with append a missing in-memory file comes into existence on its first write.
		if ((file instanceof MemoryFile) && (((MemoryFile) file).inMem)) {
			mf = (MemoryFile) file;
			if (mf.isDir) {
				throw new FileNotFoundException();
			}
			if (!append) {
				mf.data = new byte[0];
			}
		} else {
			fos = new FileOutputStream(file, append);
		}
	}

	@Override
	public void close() throws IOException {
		// No handle or buffer exists in memory mode, so the stream still accepts writes after
		// close.
		if (mf != null) {
			return;
		}
		fos.close();
	}

	@Override
	protected void finalize() throws IOException {
		if (mf != null) {
			return;
		}
		fos.close();
	}

	@Override
	public FileChannel getChannel() {
		if (mf != null) {
			// Callers must handle a null channel for in-memory files.
			return null;
		}
		return fos.getChannel();
	}

	@Override
	public void write(final byte b[]) throws IOException {
		if (mf != null) {
			if (mf.data == null) {
				// A first write copies the caller's bytes instead of keeping b, so later changes
				// to b do not reach the file.
				mf.data = new byte[b.length];
				System.arraycopy(b, 0, mf.data, 0, b.length);
			} else {
				final byte[] tmp = new byte[mf.data.length + b.length];
				System.arraycopy(mf.data, 0, tmp, 0, mf.data.length);
				System.arraycopy(b, 0, tmp, mf.data.length, b.length);
				mf.data = tmp;
			}
			mf.lastModified = System.currentTimeMillis();
			return;
		}
		fos.write(b);
	}

	@Override
	public void write(final byte b[], final int off, final int len) throws IOException {
		if (mf != null) {
			if (mf.data == null) {
				mf.data = new byte[len];
				System.arraycopy(b, off, mf.data, 0, len);
			} else {
				final byte[] tmp = new byte[mf.data.length + len];
				System.arraycopy(mf.data, 0, tmp, 0, mf.data.length);
				System.arraycopy(b, off, tmp, mf.data.length, len);
				mf.data = tmp;
			}
			mf.lastModified = System.currentTimeMillis();
			return;
		}
		fos.write(b, off, len);
	}

	@Override
	public void write(final int b) throws IOException {
		if (mf != null) {
			if (mf.data == null) {
				// Only the low eight bits are kept: write(0x1FF) stores 0xFF.
				mf.data = new byte[1];
				mf.data[0] = (byte) b;
			} else {
				final byte[] tmp = new byte[mf.data.length + 1];
				System.arraycopy(mf.data, 0, tmp, 0, mf.data.length);
				tmp[mf.data.length] = (byte) b;
				mf.data = tmp;
			}
			mf.lastModified = System.currentTimeMillis();
			return;
		}
		fos.write(b);
	}

	@Override
	public void flush() throws IOException {
		// Nothing is buffered; each write has already updated data.
		if (mf != null) {
			return;
		}
		fos.flush();
	}
}

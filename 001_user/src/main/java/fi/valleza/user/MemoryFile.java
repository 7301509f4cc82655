/*
 * Keeps a tree of files and directories in memory for paths starting with "memory:" and falls back
 * to plain java.io.File behaviour for other paths, each override checking inMem first. Every
 * constructor links the new node into the tree through addToFS, which creates missing parent
 * directories and takes over the state of a node already stored under the same name. A node holds
 * bytes in data as a file or children in files as a directory, and it exists only in those two
 * cases. The stream classes read and replace data directly.
 */
package fi.valleza.user;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("serial")
public class MemoryFile extends File {
	/**
	 * Null means the node is not a file; createNewFile sets an empty array, so a zero-length file
	 * still exists.
	 */
	byte[] data = null;
	long lastModified = System.currentTimeMillis();
	/**
	 * Children keyed by name, so list() and listFiles() come out in name order. One map can be
	 * shared: the bare "memory:" node adopts root's map, and a replacing node adopts its
	 * predecessor's.
	 */
	public SortedMap<String, MemoryFile> files = Collections
			.<String, MemoryFile> synchronizedSortedMap(new TreeMap<String, MemoryFile>());
	MemoryFile parent = null;
	public boolean inMem = false, isDir = false;
	/**
	 * Created on the first construction of any MemoryFile; its map holds the top-level entries.
	 */
	public static MemoryFile root = null;

	public MemoryFile(final String pathname) {
		super(pathname);
		addToFS();
	}

	private MemoryFile(final String pathname, final boolean addToFS) {
		super(pathname);
		if (addToFS == true) {
			addToFS();
		}
		isDir = true;
		inMem = true;
	}

	public MemoryFile(final URI uri) {
		super(uri);
		addToFS();
	}

	public MemoryFile(final String parent, final String child) {
		super(parent, child);
		addToFS();
	}

	public MemoryFile(final MemoryFile parent, final String child) {
		super(parent, child);
		addToFS();
	}

	public MemoryFile(final File f) {
		super(f.getAbsolutePath());
		addToFS();
	}

	private void addToFS() {
		if (root == null) {
			// Passing false keeps the root's own construction from re-entering addToFS, which
			// would try to create another root while root is still null.
			root = new MemoryFile("memory:", false);
		}
		String memPrefix = "memory:";
		if (getPath().startsWith(memPrefix)) {
			inMem = true;
			// The bare prefix names the root itself, so this node shares root's map instead of
			// being placed under a parent.
			if (getPath().equals(memPrefix)) {
				isDir = true;
				files = root.files;
				return;
			}
			parent = setParent(getParent());
			// A node already stored under this name hands its children, bytes, type and time to
			// the new instance, which then replaces it in the map.
			if (parent.files
					.containsKey(getName())) {
				MemoryFile old = parent.files
						.get(getName());
				files = old.files;
				data = old.data;
				isDir = old.isDir;
				lastModified = old.lastModified;
			}
			parent.files
					.put(getName(), this);
		}
	}

	/**
	 * Recurses up to the name "memory:" and returns root, then on the way back fetches or creates
	 * each directory and sets its parent link. For "memory:/a/b" it finds or makes "a" under root,
	 * then "b" under "a", and returns "b".
	 */
	private MemoryFile setParent(String parentPath) {
		File f = new File(parentPath);
		String parentName = f.getName();
		if ( parentName.equals("memory:") == false) {
			final MemoryFile p = setParent(f.getParent());
			MemoryFile c = p.files
					.get(parentName);
			if (c == null) {
				// Built without addToFS because it is put into p's map right here.
				c = new MemoryFile(parentPath, false);
				p.files.put(parentName, c);
			}
			c.parent = p;
			return c;
		}
		return root;
	}

	@Override
	public boolean canExecute() {
		if (inMem) {
			return false;
		}
		return super.canExecute();
	}

	@Override
	public boolean canRead() {
		if (inMem) {
			return true;
		}
		return super.canRead();
	}

	@Override
	public boolean canWrite() {
		if (inMem) {
			return true;
		}
		return super.canWrite();
	}

	@Override
	public boolean createNewFile() throws IOException {
		if (inMem) {
			if ((isDir) || (data != null)) {
				return false;
			}
			data = new byte[0];
			return true;
		}
		return super.createNewFile();
	}

	private static final SecureRandom random = new SecureRandom();

	/**
	 * The name joins the prefix's last path component, a non-negative random number and the
	 * suffix: prefix "x/job", null suffix and n = -42 give "job42.tmp". The node has no data, so
	 * it does not exist until created or written.
	 */
	public static MemoryFile createTempFile(String prefix, String suffix,
			final MemoryFile directory) throws IOException {
		if (directory.inMem) {
			if (suffix == null) {
				suffix = ".tmp";
			}
			long n = random.nextLong();
			// Math.abs(Long.MIN_VALUE) is still negative, so that one value becomes 0.
			if (n == Long.MIN_VALUE) {
				n = 0;
			} else {
				n = Math.abs(n);
			}
			prefix = new File(prefix).getName();
			final String name = prefix
			        + Long.toString(n) + suffix;
			return new MemoryFile(directory, name);
		}
		return new MemoryFile(File.createTempFile(prefix, suffix, directory));
	}

	@Override
	public boolean delete() {
		if (inMem) {
			if (isDir) {
				// A directory is deleted only if no child is a directory or an existing file;
				// children without data are dropped by the clear.
				boolean okToDel = true;
				for (final MemoryFile mf : files.values()) {
					if ((mf.isDir) || (mf.data != null)) {
						okToDel = false;
						break;
					}
				}
				if (okToDel == false) {
					return false;
				}
				files.clear();
			}
			data = null;
			isDir = false;
			if (parent != null) {
				parent.files
						.remove(getName());
			}
			return true;
		}
		return super.delete();
	}

	@Override
	public boolean exists() {
		if (inMem) {
			if ((isDir) || (data != null)) {
				return true;
			}
			return false;
		}
		return super.exists();

	}

	@Override
	public String getAbsolutePath() {
		if (inMem) {
			return getPath();
		}
		return super.getAbsolutePath();
	}

	@Override
	public String getCanonicalPath() throws IOException {
		if (inMem) {
			return getPath();
		}
		return super.getCanonicalPath();
	}

	/**
	 * A node with data reports its byte count; otherwise its children are summed recursively, so
	 * an empty directory gives 0.
	 */
	public long getUsedSpace() {
		if (data != null) {
			return data.length;
		}
		long total = 0;
		for (final MemoryFile mf : files.values()) {
			total += mf.getUsedSpace();
		}
		return total;
	}

	@Override
	public long getFreeSpace() {
		if (inMem) {
			// Half the JVM's maximum heap, less the bytes held by all in-memory files, floored at
			// 0: a 1024 MiB heap with 100 MiB stored gives 412 MiB.
			long total = (Runtime
					.getRuntime()
					.maxMemory() / 2);
			for (final MemoryFile mf : root.files
					.values()) {
				total -= mf.getUsedSpace();
			}
			if (total < 0) {
				total = 0;
			}
			return total;
		}
		return super.getFreeSpace();
	}

	@Override
	public File getParentFile() {
		if (inMem) {
			return parent;
		}
		return super.getParentFile();
	}

	@Override
	public long getTotalSpace() {
		if (inMem) {
			return (Runtime
					.getRuntime()
					.maxMemory() / 2);
		}
		return super.getTotalSpace();
	}

	@Override
	public long getUsableSpace() {
		if (inMem) {
			return getFreeSpace();
		}
		return super.getUsableSpace();
	}

	@Override
	public boolean isDirectory() {
		if (inMem) {
			return isDir;
		}
		return super.isDirectory();
	}

	@Override
	public boolean isFile() {
		if (inMem) {
			// A node with neither data nor the directory flag, such as a fresh temp file, is
			// neither file nor directory.
			return !isDir && data != null;
		}
		return super.isFile();
	}

	@Override
	public boolean isHidden() {
		if (inMem) {
			return false;
		}
		return super.isHidden();
	}

	@Override
	public long lastModified() {
		if (inMem) {
			return lastModified;
		}
		return super.lastModified();
	}

	@Override
	public long length() {
		if (inMem) {
			if (data == null) {
				return 0;
			}
			return data.length;
		}
		return super.length();
	}

	@Override
	public String[] list() {
		if (inMem) {
			if (!isDir) {
				return null;
			}
			return files.keySet().toArray(
					new String[0]);
		}
		return super.list();
	}

	@Override
	public File[] listFiles() {
		if (inMem) {
			if (!isDir) {
				return null;
			}
			return files.values().toArray(
					new MemoryFile[0]);
		}
		return super.listFiles();
	}

	/**
	 * The in-memory root is added after the platform roots; that last element is null until some
	 * MemoryFile has been constructed.
	 */
	public static File[] listRoots() {
		final File roots[] = File.listRoots();
		final File[] newRoots = new File[roots.length + 1];
		System.arraycopy(roots, 0, newRoots, 0, roots.length);
		newRoots[roots.length] = root;
		return newRoots;
	}

	@Override
	public boolean mkdir() {
		if (inMem) {
			isDir = true;
			return true;
		}
		return super.mkdir();
	}

	/**
	 * This overloads rather than overrides File.renameTo(File), so it runs only when the argument
	 * is statically a MemoryFile. The content moves to dest, and the source stays in its parent's
	 * map but empty. An in-memory file can't be renamed to a disk file: that returns false.
	 */
	public boolean renameTo(final MemoryFile dest) {
		if (inMem) {
			if (!dest.inMem) {
				return false;
			}
			dest.isDir = isDir;
			dest.data = data;
			dest.files = files;
			// Each child's parent link moves to dest, so getParentFile on the children returns the
			// new directory.
			for (final MemoryFile child : files.values()) {
				child.parent = dest;
			}
			data = null;
			files = new TreeMap<String, MemoryFile>();
			return true;
		}
		return super.renameTo(dest);
	}

	@Override
	public boolean setExecutable(final boolean executable, final boolean ownerOnly) {
		if (inMem) {
			// In-memory files are never executable, so only a request to clear the flag reports
			// success.
			return !executable;
		}
		return super.setExecutable(executable, ownerOnly);
	}

	@Override
	public boolean setLastModified(final long time) {
		if (inMem) {
			lastModified = time;
			return true;
		}
		return super.setLastModified(time);
	}

	/**
	 * Reports success without storing anything, in line with canRead and canWrite, which are
	 * always true in memory.
	 */
	@Override
	public boolean setReadable(final boolean readable, final boolean ownerOnly) {
		if (inMem) {
			return true;
		}
		return super.setReadable(readable, ownerOnly);
	}

	@Override
	public boolean setReadOnly() {
		if (inMem) {
			return true;
		}
		return super.setReadOnly();
	}

	@Override
	public boolean setWritable(final boolean writable, final boolean ownerOnly) {
		if (inMem) {
			return true;
		}
		return super.setWritable(writable, ownerOnly);
	}
}

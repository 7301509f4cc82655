/*
 * Checks the MemoryFile classes that keep files under "memory:" paths in memory: folder creation
 * and parent paths, overwrite versus append, deletion of an empty folder, renaming a folder with
 * its children, refusing a rename onto a disk file, and streams built over real file descriptors.
 * The read helper makes a single read of at most 100 bytes, enough for the short texts used here.
 */
package fi.valleza.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The in-memory files that a "memory:" temp folder holds. */
public class MemoryFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(String path, String text, boolean append) throws Exception {
        try (MemoryFileOutputStream out = new MemoryFileOutputStream(path, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(String path) throws Exception {
        try (MemoryFileInputStream in = new MemoryFileInputStream(path)) {
            byte[] b = new byte[100];
            int n = in.read(b);
            // Math.max turns an end-of-stream result of -1 into an empty string.
            return new String(b, 0, Math.max(n, 0), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void filesAndFolders() throws Exception {
        MemoryFile dir = new MemoryFile("memory:/mf/a/b");
        dir.mkdir();
        assertEquals("memory:/mf/a", dir.getParentFile().getPath());
        write("memory:/mf/a/b/c.txt", "old data", false);
        // A non-append write replaces "old data" and an append adds "+", giving "new+".
        write("memory:/mf/a/b/c.txt", "new", false);
        write("memory:/mf/a/b/c.txt", "+", true);
        assertEquals("new+", read("memory:/mf/a/b/c.txt"));
        assertFalse(new MemoryFile("memory:/mf/never").isFile());

        MemoryFile empty = new MemoryFile("memory:/mf/empty");
        empty.mkdir();
        assertTrue(empty.delete());
        assertFalse(empty.exists() || empty.isDirectory());

        // a renamed folder's children belong to the new folder
        MemoryFile to = new MemoryFile("memory:/mf/moved");
        // dir (/mf/a/b, holding c.txt) moves to /mf/moved; its one child is listed there and
        // deleted, leaving the folder empty.
        assertTrue(dir.renameTo(to));
        assertTrue(((MemoryFile) to.listFiles()[0]).delete());
        assertEquals(0, to.list().length);

        // an in-memory file does not pretend to move to a disk file
        File disk = tmp.newFile("disk.txt");
        write("memory:/mf/d.txt", "kept", false);
        assertFalse(new MemoryFile("memory:/mf/d.txt").renameTo(new MemoryFile(disk)));
        assertEquals("kept", read("memory:/mf/d.txt"));

        // streams over file descriptors
        try (FileOutputStream fos = new FileOutputStream(disk)) {
            // Over a descriptor the stream writes to the real file, as the bytes read back from
            // disk.txt confirm.
            MemoryFileOutputStream out = new MemoryFileOutputStream(fos.getFD());
            out.write(new byte[] { 1, 2 });
            out.flush();
        }
        try (FileInputStream fis = new FileInputStream(disk)) {
            MemoryFileInputStream in = new MemoryFileInputStream(fis.getFD());
            // The descriptor stream sees both bytes on disk and returns the first one, 1.
            assertEquals(2, in.available());
            assertEquals(1, in.read());
        }
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(disk.toPath()));
    }
}

/*
 * Runs NativeHost in a child JVM against a GridFixture whose settings add NativeStatusWindow, with
 * three jobs of a bash script that each send a file to the worker port, then checks the host
 * output and the log named by NATIVE_HOST_LOG.
 */
package fi.valleza.nativehost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fi.valleza.user.GridFixture;

/** The native host example against the grid stand-in: what its native side receives. */
public class NativeHostTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nativeSideSeesReadyCountsAndIntermediateFiles() throws Exception {
        GridFixture g = new GridFixture(tmp.getRoot(), false);
        try {
            Files.write(g.settings.toPath(), "statuswindow=fi.valleza.user.NativeStatusWindow\n".getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.APPEND);
            // each job hands a file to the worker port as intermediate data (command 0x2002), then ends
            File job = new File(g.dir, "job.sh");
            Files.write(job.toPath(), ("#!/bin/bash\necho \"data $1\" > im.txt\nexec 3<>/dev/tcp/127.0.0.1/$VALLEZA_ICPORT\n"
                    + "printf '\\x20\\x02\\x00\\x06im.txt' >&3\nexec 3>&-\nsleep 3\necho \"result $1\" > out.txt\n")
                    .getBytes(StandardCharsets.UTF_8));
            job.setExecutable(true);
            File log = new File(g.dir, "native.log");
            List<String> cmd = new ArrayList<String>();
            cmd.add(System.getProperty("java.home") + "/bin/java");
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add(NativeHost.class.getName());
            cmd.add(g.settings.getPath());
            cmd.add(new File("target/libnativehost.so").getAbsolutePath());
            cmd.add(job.getPath());
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(g.dir).redirectErrorStream(true)
                    .redirectOutput(new File(g.dir, "host.out"));
            pb.environment().put("NATIVE_HOST_LOG", log.getPath());
            Process p = pb.start();
            assertTrue(p.waitFor(120, TimeUnit.SECONDS));
            String out = new String(Files.readAllBytes(new File(g.dir, "host.out").toPath()), StandardCharsets.UTF_8);
            assertEquals(out, 0, p.exitValue());
            assertTrue(out, out.contains("3 results"));
            List<String> lines = Files.readAllLines(log.toPath());
            assertTrue(lines.toString(), lines.contains("ready 3"));
            for (int i = 1; i <= 3; i++) {
                String prefix = "intermediate " + ((1L << 32) + i);
                String data = ": data " + i;
                assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith(prefix) && l.endsWith(data)));
            }
        } finally {
            g.stop();
        }
    }
}

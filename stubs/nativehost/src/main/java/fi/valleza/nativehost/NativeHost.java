/*
 * STAND-IN for a native host program (the host is not part of the project): what such a host
 * does to run a peach through PeachWrapper. It loads its native library first, then uses
 * NativeFunctionCaller as the intermediate result handler; the settings name
 * fi.valleza.user.NativeStatusWindow as the status window.
 *
 * Usage, from the project root:
 *   java -cp stubs/nativehost/target/nativehost.jar:001_user/target/valleza.jar fi.valleza.nativehost.NativeHost
 *        <settings> stubs/nativehost/target/libnativehost.so <job program> [jobs]
 */
package fi.valleza.nativehost;

import java.io.File;

import fi.valleza.user.NativeFunctionCaller;
import fi.valleza.user.PeachWrapper;
import fi.valleza.user.VallezaManager;
import fi.valleza.user.VallezaManagerFactory;

public class NativeHost {
    public static void main(String[] args) throws Exception {
        System.load(new File(args[1]).getAbsolutePath());
        VallezaManager gm = VallezaManagerFactory.getVallezaManager();
        if (gm.initFile(args[0]) != 0) {
            System.err.println("init failed");
            System.exit(1);
        }
        PeachWrapper pw = new PeachWrapper(gm);
        int h = pw.get("nativehost");
        pw.addExeFile(h, args[2]);
        pw.putExeExtras(h, "Parameters", "%P(jobidx)");
        pw.addOutputFile(h, "output;file=out.txt");
        pw.setJobs(h, args.length > 3 ? Integer.parseInt(args[3]) : 3);
        pw.setStream(h, true);
        pw.setIntermediateResultHandler(h, new NativeFunctionCaller());
        pw.execute(h);
        int results = 0;
        while (pw.nextFile(h) != null) {
            results++;
        }
        pw.done(h);
        System.out.println(results + " results");
        gm.unload(true, true);
        System.exit(0);
    }
}

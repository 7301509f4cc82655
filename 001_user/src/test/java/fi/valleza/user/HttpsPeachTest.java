/*
 * Runs a three-job peach through the CLI against a GridStandIn server with security on, and checks
 * the outputs of the first and third jobs.
 */
package fi.valleza.user;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A peach over HTTPS (security=true), the server trusted through the user's keystore. */
public class HttpsPeachTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void peachOverHttps() throws Exception {
        GridFixture g = new GridFixture(tmp.getRoot(), true);
        try {
            // The script writes "value N+1" for its first argument, so peach values 1 and 3 are
            // expected to give "value 2" and "value 4".
            g.script("calc.sh", "echo \"value $(( $1 + 1 ))\" > out.txt");
            CliRunner r = g.cli(null, "peach", "command=calc.sh", "outputfiles=output;file=out.txt",
                    "peachvector=1 2 3", "parameters=%P(peachparam)", "calc.sh");
            assertEquals(r.err, 0, r.exit);
            assertEquals("value 2", g.read("output/output_1_1"));
            assertEquals("value 4", g.read("output/output_1_3"));
        } finally {
            g.stop();
        }
    }
}

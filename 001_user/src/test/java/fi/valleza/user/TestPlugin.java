package fi.valleza.user;

import java.util.Hashtable;
import java.util.logging.Logger;

/** A caller's plugin, for the plugin tests: prints the command it is given. */
public class TestPlugin extends Base implements VallezaManagerPlugin {
    public TestPlugin(Common common, Logger log) {
        super(common, log);
    }

    public void parseCommand(String command, Hashtable<String, String> options, int argCount, String[] args) {
        System.out.println("plugin got " + command + " " + options);
    }
}

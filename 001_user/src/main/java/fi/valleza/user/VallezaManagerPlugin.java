package fi.valleza.user;

import java.util.Hashtable;

/**
 * VallezaManagerPlugin can be used to create plug-in libraries that are processed by <code>VallezaManager.init()</code>.
 * <code>init()</code> loads plugs given in property PLUGIN_LIB into a vector. Vector will have all class names that need to be registered
 * as potential plug-in libraries.
 */

public interface VallezaManagerPlugin {
    
    /**
     * 
     * @param optionString <code>String</code> containing extracted <code>options</code> which need to be parseable with OptionParser
     * @param options <code>Hashtable</code> containing <code>options</code>
     * @param argCount <code>int</code> containing number of extracted <code>args</code> which do not start from '-' symbol.
     * @param args [] containing extracted <code>args</code> starting from '-' symbol
     * @throws VallezaException
     */
    
    public void parseCommand(String optionString, Hashtable<String, String> options, int argCount, String args[]) throws VallezaException;

}

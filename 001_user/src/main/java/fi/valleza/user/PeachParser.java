/*
 * Turns a flat sequence of keyword and value tokens into calls on a single Peach built in the
 * constructor, then by default runs it. Parsing is a one-pass state machine: an integer depth from
 * 0 to 2 and two enum modes record which block and sub-block the current token sits in. Block
 * keywords raise the depth and end keywords lower it. Keywords not recognised at the current depth
 * are skipped without error. nextFile and done forward to the same Peach, so they act on whatever
 * parse configured and ran.
 */
package fi.valleza.user;

import java.util.logging.Logger;

public class PeachParser extends Base {
    /**
     * Block opened at depth 0; it decides which Peach setter a depth-1 or depth-2 token reaches.
     */
    enum Level1 { NONE, EXE, DATA, JOBINPUT, PARAM, PROJECTPARAM }
    /**
     * Sub-block opened at depth 1 by files, extras or imports.
     */
    enum Level2 { NONE, FILES, EXTRAS, IMPORTS }

    /**
     * The one Peach that every parse call works on; parse never replaces it, so repeated calls
     * keep configuring the same object.
     */
    private Peach peach = null;

    public PeachParser(Common common, Logger log) throws VallezaException {
        super(common, log);
        // Created under a fixed name; a name token at depth 0 later passes its value to setName.
        peach = common.getGM().newPeach("peachparser");
    }

    /**
     * Each value-taking keyword consumes the following token through args[++i], so it must not be
     * the last token or an ArrayIndexOutOfBoundsException is thrown. Integer.parseInt throws
     * NumberFormatException on bad text, while Boolean.parseBoolean yields true only for "true" in
     * any case and false for everything else.
     */
    public void parse(String... args) {
        log.entering(cn, "parse");

        // Defaults to true, so the Peach runs at the end unless an execute token with a false
        // value appears at depth 0.
        boolean execute = true;

        int level = 0;
        Level2 level2mode = Level2.NONE;
        Level1 level1mode = Level1.NONE;

        for (int i=0; i<args.length; i++) {
            String key = args[i];
            // A null token becomes the empty string so the equals checks cannot throw; it then
            // matches no keyword but can still be taken as a key or file name in the generic
            // depth-1 and depth-2 branches.
            if (key == null) key = "";

            // Each test pairs a depth with a word, so the same word can mean different things at
            // different depths and is ignored at depths where no branch lists it.
            if (level == 0 && key.equals("name")) {
                peach.setName(args[++i]);
            } else if (level == 0 && key.equals("stream")) {
                peach.setStream(Boolean.parseBoolean(args[++i]));
            } else if (level == 0 && key.equals("messages")) {
                peach.setMessages(Boolean.parseBoolean(args[++i]));
            } else if (level == 0 && key.equals("remove")) {
                peach.setRemove(Boolean.parseBoolean(args[++i]));
            } else if (level == 0 && key.equals("execute")) {
                execute = Boolean.parseBoolean(args[++i]);
            } else if (level == 0 && key.equals("projectid")) {
                peach.setProjectId(Integer.parseInt(args[++i]));
            } else if (level == 0 && key.equals("priority")) {
                peach.setPriority(args[++i]);
            } else if (level == 0 && key.equals("exe")) {
                level++;
                level1mode = Level1.EXE;
            } else if (level == 1 && key.equals("endexe")) {
                level--;
                level1mode = Level1.NONE;
            } else if (level == 0 && key.equals("databundle")) {
                level++;
                level1mode = Level1.DATA;
                // Only databundle starts something new on the Peach; the other blocks set state on
                // what already exists.
                peach.newDataBundle();
            } else if (level == 1 && key.equals("enddatabundle")) {
                level--;
                level1mode = Level1.NONE;
            } else if (level == 0 && key.equals("jobbundle")) {
                level++;
                level1mode = Level1.JOBINPUT;
            } else if (level == 1 && key.equals("endjobbundle")) {
                level--;
                level1mode = Level1.NONE;
            } else if (level == 0 && key.equals("parambundle")) {
                level++;
                level1mode = Level1.PARAM;
            } else if (level == 1 && key.equals("endparambundle")) {
                level--;
                level1mode = Level1.NONE;
            } else if (level == 0 && key.equals("projectparameters")) {
                level++;
                level1mode = Level1.PROJECTPARAM;
            } else if (level == 1 && key.equals("endprojectparameters")) {
                level--;
                level1mode = Level1.NONE;
            } else if (level == 0 && key.equals("jobs")) {
                peach.setJobs(Integer.parseInt(args[++i]));

            } else if (level == 1 && key.equals("files")) {
                // These sub-block tests come before the generic depth-1 branch, so files, extras
                // and imports open a sub-block even inside projectparameters instead of being read
                // as parameter names.
                level++;
                level2mode = Level2.FILES;
            } else if (level == 2 && key.equals("endfiles")) {
                level--;
                level2mode = Level2.NONE;
            } else if (level == 1 && key.equals("extras")) {
                level++;
                level2mode = Level2.EXTRAS;
            } else if (level == 2 && key.equals("endextras")) {
                level--;
                level2mode = Level2.NONE;
            } else if (level == 1 && key.equals("imports")) {
                level++;
                level2mode = Level2.IMPORTS;
            } else if (level == 2 && key.equals("endimports")) {
                level--;
                level2mode = Level2.NONE;

            } else if (level == 1) {
                // In projectparameters every other token is a name followed by its value, e.g. the
                // tokens threads 4 give putProjectParam("threads", "4").
                if (level1mode == Level1.PROJECTPARAM) {
                    String value = args[++i];
                    peach.putProjectParam(key, value);
                } else if (key.equals("copy")) {
                    // The value is consumed in every block but applied only in parambundle and
                    // databundle; in exe or jobbundle it is dropped.
                    boolean b = Boolean.parseBoolean(args[++i]);
                    if (level1mode == Level1.PARAM) {
                        peach.setParamCopy(b);
                    } else if (level1mode == Level1.DATA) {
                        peach.setDataCopy(b);
                    }
                } else if (key.equals("skipdigest")) {
                    // Applied in parambundle, databundle and exe; inside jobbundle the value is
                    // consumed and dropped.
                    boolean b = Boolean.parseBoolean(args[++i]);
                    if (level1mode == Level1.PARAM) {
                        peach.setParamSkipDigest(b);
                    } else if (level1mode == Level1.DATA) {
                        peach.setDataSkipDigest(b);
                    } else if (level1mode == Level1.EXE) {
                        peach.setExeSkipDigest(b);
                    }
                } else if (level1mode == Level1.EXE && key.equals("executable")) {
                    String value = args[++i];
                    peach.setExecutable(value);
                }

            } else if (level == 2) {
                if (level2mode == Level2.FILES) {

                    String res = null;
                    String filename = null;
                    String osname = null;
                    String processor = null;
                    // An exe file entry spans four tokens: resource, file name, OS name and
                    // processor, e.g. files r a.bin linux x86 endfiles adds one exe file with
                    // those four values.
                    if (level1mode == Level1.EXE) {
                        res = key;
                        filename = args[++i];
                        osname = args[++i];
                        processor = args[++i];
                        peach.addExeFile(res, filename, osname, processor);
                    } else if (level1mode == Level1.DATA) {
                        // Data, job and param file entries are single tokens, the token itself
                        // being the file name.
                        filename = key;
                        peach.addDataFile(filename);
                    } else if (level1mode == Level1.JOBINPUT) {
                        filename = key;
                        peach.addJobFile(filename);
                    } else if (level1mode == Level1.PARAM) {
                        filename = key;
                        peach.addParamFile(filename);
                    }
                } else if (level2mode == Level2.EXTRAS) {
                    // Each extras entry is a key followed by its value; inside jobbundle the pair
                    // is consumed but not stored.
                    String value = args[++i];
                    if (level1mode == Level1.EXE) {
                        peach.putExeExtras(key, value);
                    } else if (level1mode == Level1.DATA) {
                        peach.putDataExtras(key, value);
                    } else if (level1mode == Level1.PARAM) {
                        peach.putParamExtras(key, value);
                    }
                } else if (level2mode == Level2.IMPORTS) {
                    // The token that reached this branch is discarded and only the next one
                    // becomes the import name, so each import spends two tokens; imports are
                    // applied only under exe.
                    String value = args[++i];
                    if (level1mode == Level1.EXE) {
                        peach.addExeImport(value);
                    }
                }
            }
        }

        if (execute) {
            // The int that execute returns is not used here.
            peach.execute();
        }
    }

    public String nextFile() {
        // Acts on the Peach configured by parse; before any parse call it reaches a Peach this
        // class has not executed.
        return peach.nextFile();
    }

    public void done() {
        peach.done();
    }
}

/*
 * Sets up interconnect Worker Groups on a Valleza server and checks that they work. `run` drives a
 * fixed sequence: confirm the login is an admin, find or remove earlier interconnect
 * configuration, and install an "AllNeighbors" Policy Group whose rule sets neighbours for all
 * online workers. It then asks each online worker for its connections and listener sockets to
 * build one address-keyed neighbour set per worker, and keeps the sets in which every member lists
 * every other member. Each kept set becomes an "IC Group N" Worker Group assigned to the login and
 * is tested with a small Java project. Later steps consume maps and lists filled by earlier ones,
 * so the order inside `run` matters.
 */
package fi.valleza.user;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ICGroupConfigurator {

    /**
     * Manager handles cached in the constructor; nearly all server and worker commands go through
     * sm and wm, while tm itself is still used for the login, Peach creation, log level and
     * unload.
     */
    private VallezaManager tm = null;
    private ProjectManager pm = null;
    private ServerManager sm = null;
    private WorkerManager wm = null;
    private UserManager um = null;

    /**
     * Fetches all four managers at once, so tm must already be usable; a null tm fails here with a
     * NullPointerException.
     */
    public ICGroupConfigurator(VallezaManager tm) {
        this.tm = tm;
        this.pm = tm.projectManager();
        this.sm = tm.serverManager();
        this.wm = tm.workerManager();
        this.um = tm.userManager();
    }

    /**
     * forceclean decides whether earlier interconnect configuration is deleted or stops the run;
     * keepall decides whether groups that fail their test project are kept. Exceptions are caught
     * and printed here, and the finally block unloads tm on every exit path.
     */
    public void run(boolean forceclean, boolean keepall) {
        Vector<String> testedgroups = null;
        boolean okenvironment = true;
        String login = "";
        try {
            System.out.println("This command will try to automatically configure interconnect Worker Groups in your Valleza environment.");

            // Fetched once so the online and stopped filters below work on the same snapshot of
            // worker state.
            Vector<Hashtable<String, String>> workerList = this.wm.getWorkers();

            // Throws when the login is not an admin, which jumps straight to the catch with login
            // still empty.
            login = this.checkAccount();
            // The same name is used to detect earlier rules (case-insensitive substring match in
            // checkExistingPRs) and to name the rule created in setAllNeighbors.
            String rulename = "AllNeighborsListedHere";

            Vector<String> existingICWGs = this.checkExistingWGs();
            Vector<Integer> existingICPGs = this.checkExistingPGs();
            Vector<Integer> existingICPRs = this.checkExistingPRs(rulename);

            // Any single leftover Worker Group, Policy Group or Policy Rule counts as existing
            // configuration.
            boolean confexists = !(existingICWGs.isEmpty()) || !(existingICPGs.isEmpty()) || !(existingICPRs.isEmpty());

            // Existing configuration stops the run unless forceclean is set,
            // in which case the existing configuration is removed first
            if (confexists && !forceclean) {
                System.out.println("Cannot continue, existing configuration found!");
                System.out.println("Remove existing interconnect configuration with following command:");
                System.out.println("java -jar valleza.jar admin configureic forceclean=true");
                okenvironment = false;
                // Returning inside try still runs the finally block, which unloads tm and, because
                // okenvironment is false, prints the "No modifications made" line.
                return;
            } else if (confexists && forceclean) {
                System.out.print("Parameter 'forceclean=true' defined, removing all previous interconnect configurations..");
                this.removeAllICConfig(existingICWGs, existingICPGs, existingICPRs);
                System.out.println("Done");
            }

            // Stopped workers are picked only from online entries, so stoppedWids is always a
            // subset of onlineWids.
            Vector<Integer> onlineWids = this.getOnlineWorkers(workerList);
            Vector<Integer> stoppedWids = this.getStoppedWorkers(workerList);

            // check number of online workers
            if (onlineWids.size() == 0) {
                throw (new Exception("No online workers found"));
            }

            // getGroupId returns -1 when no group has this exact name, and that value is passed on
            // unchanged as the Worker Group linked to the Policy Group.
            final int wgroupid = this.getGroupId("All Workers");

            setAllNeighbors(onlineWids, wgroupid, rulename);

            HashMap<Integer, String> widipmap = new HashMap<Integer, String>(); // wid -> ip
            HashMap<String, Integer> ipwidmap = new HashMap<String, Integer>(); // ip -> wid
            // Both maps are filled in place; widipmap feeds buildNeighborList and ipwidmap later
            // turns neighbour addresses back into worker ids.
            buildWidIpMap(onlineWids, ipwidmap, widipmap);

            final HashMap<String, SortedSet<String>> neighbors = buildNeighborList(onlineWids, widipmap);

            Vector<Set<String>> validuniques = validateGroups(neighbors);

            System.out.print("Getting list of existing Worker Groups...");
            // Read after any forceclean removal, so groups deleted above are not seen as name
            // clashes in checkAndCreateWorkerGroups.
            Vector<Hashtable<String, String>> workerGroups = this.wm.getWorkerGroups();
            System.out.println("Done");

            Vector<String> grouplist = checkAndCreateWorkerGroups(validuniques, workerGroups, ipwidmap, login);
            testedgroups = testGroups(grouplist, stoppedWids, keepall);

        } catch (Exception e) {
            System.err.println("Exception: " + e);
            e.printStackTrace();

            // Only a message containing "access denied" triggers the admin hint; other failures
            // just print the exception and stack trace.
            if (e.getMessage() != null && e.getMessage().contains("access denied")) {
                System.err.println("Something went wrong...Check that the Valleza Account '" + login + "' has 'admin' tickbox checked.");
                System.err.println("This setting can be verified in: Valleza Web Interface -> End-Users page");
            }
        } finally {
            // Runs for the early return, for exceptions and for normal completion alike.
            this.tm.unload(true, true);
            if (!okenvironment) {
                System.out.println("No modifications made...exiting.");
            } else if (testedgroups != null && testedgroups.size() == 0 && okenvironment) {
                System.out.println("None of the Worker Groups were able to process interconnect Jobs.");
            } else if (testedgroups != null && testedgroups.size() > 0 && okenvironment) {
                System.out.println("Following Worker Groups were able to process interconnect Jobs:");
                for (String name : testedgroups) {
                    System.out.println(name);
                }
                System.out.println("Currently only the following Valleza Account has permission to use the Workers: \n" + login);
                System.out.println("If you want other End-Users to be able to use the Worker Groups, please assign the Worker Groups to their Valleza Accounts.");
                System.out.println("You can assign Worker Groups to Valleza Accounts in the Valleza Web Interface or by using the following Valleza Administrator CLI command: ");
                System.out.println("java -jar valleza.jar admin assigngroup login=<login> group=<group name>");
            }

        }
    }

    /**
     * Deletes each listed item with its own server command. Worker Group names have single quotes
     * stripped because names returned by checkAndCreateWorkerGroups carry them, for example "'IC
     * Group 2'" becomes IC Group 2 and is sent inside double quotes so the space survives.
     */
    private void removeAllICConfig(Vector<String> existingICWGs,
            Vector<Integer> existingICPGs, Vector<Integer> existingICPRs) throws Exception {

        if (!existingICWGs.isEmpty()) {
            for (String wg : existingICWGs) {

                String wgtemp = wg.replace("'", "");
                this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler removeGroup \"" + wgtemp + "\"");
            }
        }
        if (!existingICPGs.isEmpty()) {
            for (Integer pgid : existingICPGs) {

                // Ids are sent with an "::int" suffix, as in the other policy commands in this
                // class.
                this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler removePolicyGroup " + pgid + "::int");
            }
        }
        if (!existingICPRs.isEmpty()) {
            for (Integer prid : existingICPRs) {

                this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler removePolicyRule " + prid + "::int");
            }
        }

    }

    /**
     * Splits the getPolicyRules reply on " {" so that each token roughly holds one rule record.
     * Every token whose lower-cased text contains the rule name has its id taken from
     * "ruleid=<digits>". The greedy leading ".*" makes the last "ruleid=" in a token win. Matching
     * tokens without an id are skipped silently.
     */
    private Vector<Integer> checkExistingPRs(String rulename) throws Exception {

        String cmdresult = this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler getPolicyRules");
        String delimsa = " \\{";
        String[] tokens = cmdresult.split(delimsa);

        int ruleidx = -1;
        Vector<Integer> ruleids = new Vector<Integer>();
        int rulecounter = 0;

        for (int i = 0; i < tokens.length; i++) {
            String strname = tokens[i].toLowerCase();
            boolean res = strname.contains(rulename.toLowerCase());

            if (res) {
                Pattern pattern = Pattern.compile(".*ruleid=([0-9]+).*", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(tokens[i]);
                if (matcher.matches()) {
                    rulecounter++;
                    ruleidx = Integer.parseInt(matcher.group(1));
                    ruleids.add(ruleidx);
                }
            }
        }

        if (rulecounter > 0) {
            System.out.println("Found existing configuration: " + rulecounter + " Policy Rules with following description: " + rulename);
        }

        return ruleids;
    }

    /**
     * Only an exact, case-sensitive name of "AllNeighbors", the name setAllNeighbors creates,
     * counts; each match contributes its pgroupid.
     */
    private Vector<Integer> checkExistingPGs() throws Exception {

        Vector<Hashtable<String, String>> existingPGs = this.wm.getPolicyGroups();

        Vector<Integer> existingICPGs = new Vector<Integer>();

        for (Hashtable<String, String> pg : existingPGs) {
            String nn = pg.get("name");

            if (nn.equals("AllNeighbors")) {
                String icp = pg.get("pgroupid");
                Integer ICPGid = Integer.parseInt(icp);
                existingICPGs.add(ICPGid);
                System.out.println("Found existing configuration: Policy Group: " + nn);
            }
        }

        return existingICPGs;
    }

    /**
     * Every Worker Group whose name starts with "IC Group" is treated as interconnect
     * configuration, so under forceclean any group with that prefix is removed, whoever created
     * it.
     */
    private Vector<String> checkExistingWGs() throws Exception {

        Vector<Hashtable<String, String>> existingWGs = this.wm.getWorkerGroups();

        Vector<String> existingICWGs = new Vector<String>();

        for (Hashtable<String, String> wg : existingWGs) {
            String nn = wg.get("name");

            if (nn.startsWith("IC Group")) {
                existingICWGs.add(wg.get("name"));
                System.out.println("Found existing configuration: Worker Group: " + nn);
            }
        }

        return existingICWGs;
    }

    /**
     * Returns the id from the first " {"-separated record whose text contains the group name in
     * any case, or -1 when no record matches or none carries "pgroupid=<digits>".
     */
    private int getPolicyGroupId(String groupname) throws Exception {

        System.out.print("Getting list of Policy Groups...");
        String cmdresult = this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler getPolicyGroups");
        System.out.println("Done");

        String delims = " \\{";
        String[] tokens = cmdresult.split(delims);

        int pgroupid = -1;

        for (int i = 0; i < tokens.length; i++) {
            String strname = tokens[i].toLowerCase();
            boolean res = strname.contains(groupname.toLowerCase());

            if (res) {
                Pattern pattern = Pattern.compile(".*pgroupid=([0-9]+).*", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(tokens[i]);
                if (matcher.matches()) {
                    pgroupid = Integer.parseInt(matcher.group(1));
                    return pgroupid;
                }
            }
        }

        return pgroupid;
    }

    /**
     * Uses the same record split as checkExistingPRs but keeps scanning, so the last matching
     * record's id is returned; -1 if none match.
     */
    private int getPolicyRuleId(String rulename) throws Exception {

        System.out.print("Getting list of Policy Rules...");
        String cmdresult = this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler getPolicyRules");
        System.out.println("Done");

        String delimsa = " \\{";
        String[] tokens = cmdresult.split(delimsa);

        int ruleid = -1;

        for (int i = 0; i < tokens.length; i++) {
            String strname = tokens[i].toLowerCase();
            boolean res = strname.contains(rulename.toLowerCase());

            if (res) {
                Pattern pattern = Pattern.compile(".*ruleid=([0-9]+).*", Pattern.DOTALL);
                Matcher matcher = pattern.matcher(tokens[i]);
                if (matcher.matches()) {
                    ruleid = Integer.parseInt(matcher.group(1));
                }
            }
        }

        return ruleid;
    }

    /**
     * Finds the current login in the full user list and accepts it only when its "isadmin" value
     * is exactly "1". If no entry matches, it throws so that run stops before changing anything.
     */
    private String checkAccount() throws Exception {

        String login = "";

        System.out.print("Checking which Valleza Account is used...");
        login = this.tm.getUserLogin();
        System.out.println("Done");
        System.out.println("All commands will be executed using following Valleza Account: " + login);

        System.out.print("Attempting to get a list of Valleza Accounts on Valleza Server...");
        Vector<Hashtable<String, String>> alluserinfo = this.um.getUsers();
        System.out.println("Done");

        // lets now check the admin status for current account
        System.out.print("Checking that Valleza Account '" + login + "' has admin permissions...");
        int permswitch = 0;
        for (Hashtable<String, String> userinfo : alluserinfo) {
            boolean logok = userinfo.get("login").equals(login);
            boolean admok = userinfo.get("isadmin").equals("1");
            // No break, so a duplicate admin entry for the same login prints the OK line twice but
            // still passes.
            if (logok && admok) {
                permswitch = 1;
                System.out.println("Done. Permissions OK.");
            }
        }
        if (permswitch == 0) {
            System.out.println("Not OK!");
            System.out.println("Valleza Account '" + login + "' does NOT have admin permissions.");
            System.out.println("Solve this issue by assigning the Valleza Account 'admin' permissions in the Valleza Web Interface.");
            throw (new Exception("Account does not have admin permissions"));
        }
        return login;
    }

    /**
     * Offline workers are skipped before their status is parsed; online workers with status 0, 32
     * or 33 are reported as stopped/suspended. A non-numeric status throws NumberFormatException
     * out to run.
     */
    private Vector<Integer> getStoppedWorkers(Vector<Hashtable<String, String>> workerList) throws Exception {

        System.out.print("Getting list of stopped/suspended Workers...");
        Vector<Integer> stoppedWids = new Vector<Integer>();
        for (Hashtable<String, String> ht : workerList) {
            boolean isOnline = Boolean.parseBoolean(ht.get("isonline"));
            if (!isOnline) {
                continue;
            }
            int status = Integer.parseInt(ht.get("status"));

            if (status == 0 || status == 32 || status == 33) {
                stoppedWids.add(Integer.parseInt(ht.get("workerid")));
            }
        }
        System.out.println("Done");

        if (stoppedWids.size() > 0) {
            System.out.println("Following stopped/suspended Workers were found:");
            System.out.println(stoppedWids);
        } else if (stoppedWids.size() == 0) {
            System.out.println("No stopped/suspended Workers were found");
        }

        return stoppedWids;
    }

    /**
     * Boolean.parseBoolean treats anything but "true" in any case, including a missing value, as
     * offline.
     */
    private Vector<Integer> getOnlineWorkers(Vector<Hashtable<String, String>> workerList) throws Exception {

        System.out.print("Getting list of online Workers...");
        Vector<Integer> onlineWids = new Vector<Integer>();
        for (Hashtable<String, String> ht : workerList) {
            boolean isOnline = Boolean.parseBoolean(ht.get("isonline"));
            if (!isOnline) {
                continue;
            }
            onlineWids.add(Integer.parseInt(ht.get("workerid")));
        }
        System.out.println("Done");

        System.out.println("Following online Workers were found:");
        System.out.println(onlineWids);

        return onlineWids;
    }

    /**
     * Exact name match over all Worker Groups without a break, so if names repeat, the last one
     * listed wins; -1 means not found.
     */
    private int getGroupId(String groupName) throws Exception {
        int wgroupid = -1;
        Vector<Hashtable<String, String>> workerGroupList = this.wm.getWorkerGroups();

        for (Hashtable<String, String> ht : workerGroupList) {
            String ut = ht.get("name");
            if (ut.equals(groupName)) {
                wgroupid = Integer.parseInt(ht.get("groupid"));
            }
        }

        return wgroupid;
    }

    /**
     * Creates the "AllNeighbors" Policy Group, adds a rule that runs setNeighbors with every
     * online worker id, and looks both up again by name to get their ids. It then links the rule
     * to the group and the group to wgroupid, and asks the server to upload rules to clients.
     */
    private void setAllNeighbors(Vector<Integer> onlineWids, final int wgroupid, String rulename) throws Exception {
        String groupname = "AllNeighbors";
        String cmdresult = this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addPolicyGroup "
                + groupname + " " + "'Group used for automatic interconnect "
                + "configuration' 2::int");
        String widstringlist = "";

        for (Integer wid : onlineWids) {
            // Example: ids [3, 5, 9] give "3,5,9," here and "3,5,9" after the trim below.
            widstringlist = widstringlist + wid.toString() + ",";
        }

        // remove last character (ie "," ) to form a proper string
        widstringlist = widstringlist.substring(0, widstringlist.length() - 1);

        String command1 = "framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler getPolicyRules";
        cmdresult = this.sm.command(command1);

        System.out.print("Creating new Policy Rule for interconnect Workers...");
        String command = "framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addPolicyRule 'framework call "
                + "fi.valleza.grid.comm.oma.client.CommunicationServiceOma setNeighbors " + widstringlist
                + "' " + rulename;

        cmdresult = this.sm.command(command);
        // An exact "Result: null\n" reply is the only outcome treated as success; other replies
        // print nothing here.
        if (cmdresult.equals("Result: null\n")) {
            System.out.println("Done");
        }

        // A duplicate-key error in the reply means a rule of that name already exists; the run
        // continues and reuses it through getPolicyRuleId.
        Pattern pattern = Pattern.compile(".*ERROR: duplicate key value.*", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(cmdresult);
        if (matcher.matches()) {
            System.out.println("Couldn't create Policy Rule because the Policy Rule already exists.");
        }

        // The ids are read back after creation because the success reply checked above carries no
        // id.
        int pgroupid = this.getPolicyGroupId(groupname);
        int ruleid = this.getPolicyRuleId(rulename);

        cmdresult = this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addPolicyGroupRule " + pgroupid + "::int" + " " + ruleid + "::int");
        cmdresult = this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addPolicyGroupWorkerGroup " + pgroupid + " " + wgroupid);
        cmdresult = this.sm.command("framework call fi.valleza.grid.ui.webxmlrpc.server.GuiHandler uploadRulesToClients");
    }

    /**
     * Asks each online worker's interconnection client for its connections. The text between
     * "Result: {" (9 characters, hence +9) and the first "}" is parsed as ", "-separated
     * "wid=host:port" entries. For example "Result: {4=hostA:5000, 7=hostB:5000}" maps 4 to hostA
     * and 7 to hostB. A failure on one worker is printed and only loses that worker's entries.
     */
    private void buildWidIpMap(Vector<Integer> onlineWids, HashMap<String, Integer> ipwidmap,
            HashMap<Integer, String> widipmap) throws Exception {
        int count = onlineWids.size();
        int pcount = 0;
        System.out.println("Processing Workers...");

        for (Integer wid : onlineWids) {

            try {
                pcount++;
                // Carriage return keeps the progress counter on one console line.
                System.out.print(pcount + " / " + count + "\r");

                String connectionstemp = this.wm.command(wid, "framework call fi.valleza.grid.interconnection.client.Client addConnections");
                String connections = connectionstemp.substring(connectionstemp.indexOf("Result: {") + 9, connectionstemp.indexOf("}")).trim();

                String delims2 = ", ";
                String[] tokens2 = connections.split(delims2);

                for (String tokenss : tokens2) {
                    String delim = "=";
                    String[] tokenstemp = tokenss.split(delim);
                    if (tokenstemp.length == 2) {
                        String widtemp = tokenstemp[0];
                        String iptemp = tokenstemp[1].substring(0, tokenstemp[1].indexOf(":"));

                        String value = widipmap.get(Integer.parseInt(widtemp));
                        // The first address seen for a worker id is kept. ipwidmap is written only
                        // together with it, so two ids reporting the same host leave the later id
                        // in ipwidmap.
                        if (value == null) {
                            widipmap.put(Integer.parseInt(widtemp), iptemp);
                            ipwidmap.put(iptemp, Integer.parseInt(widtemp));
                        }
                    }

                }

            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }
        System.out.println("");
    }

    /**
     * For each online worker with a known address, parses its Listener description: each piece
     * after "Socket[addr=/" gives an address up to the next comma. The TreeSet sorts and
     * deduplicates these together with the worker's own address, so identical neighbourhoods
     * produce equal sets whatever order they were reported in.
     */
    private HashMap<String, SortedSet<String>> buildNeighborList(Vector<Integer> onlineWids, HashMap<Integer, String> widipmap) throws Exception {

        HashMap<String, SortedSet<String>> neighbors = new HashMap<String, SortedSet<String>>();

        for (Integer wid : onlineWids) {
            if (widipmap.get(wid) == null) {
                continue; // no address recorded for this worker in buildWidIpMap
            }

            String temp = this.wm.command(wid, "framework call fi.valleza.grid.interconnection.client.Listener toString");
            String delims2 = "Socket\\[addr=/";
            String[] tokens2 = temp.split(delims2);
            int listlen = tokens2.length;
            SortedSet<String> iplist = new TreeSet<String>();
            iplist.add(widipmap.get(wid));
            for (int i = 1; i < listlen; i++) {
                String ip = (tokens2[i].substring(0, tokens2[i].indexOf(','))).trim();
                iplist.add(ip);
            }
            if (iplist.size() == 1) {
                continue; // Carry on; doesn't add List<String> without neighbors
            } else {
                neighbors.put(widipmap.get(wid), iplist);
            }
        }
        return neighbors;
    }

    /**
     * Deduplicates neighbour sets by content, then keeps a set only if every member has its own
     * entry and that entry contains the whole set. Example: A and B list {A,B,C} but C lists
     * {B,C}. Then {A,B,C} fails at C with ok=2 of 3, while {B,C} passes because both B's and C's
     * sets contain B and C.
     */
    private Vector<Set<String>> validateGroups(HashMap<String, SortedSet<String>> neighbors) throws Exception {
        // Find unique neighbor sets (HashSet removes identical groups)
        Set<Set<String>> unique2 = new HashSet<Set<String>>();
        unique2.addAll(neighbors.values());

        Vector<Set<String>> validuniques = new Vector<Set<String>>();

        // Create a loop that validates all processed groups
        int ccounter = 1; // Counter for checked groups
        boolean validgroup;
        validgroup = true;
        System.out.println("Validating Worker Groups...");
        // HashSet iteration order is unspecified, so the order of validated groups, and the "IC
        // Group N" numbers derived from it, can differ between runs.
        for (Set<String> groupa : unique2) {
            validgroup = true;
            System.out.println("Checking Worker Group: " + ccounter);
            for (String IPaddr : groupa) {
                if (!validgroup) {
                    break;
                }
                // Get list of neighbors of a IPaddr
                Set<String> testvals = neighbors.get(IPaddr);
                if (testvals == null) {
                    validgroup = false;
                    break;
                }
                int ok = 0; // Counter to see if all members of group are found
                // from the neighbors list
                for (String tt : groupa) {
                    if (testvals.contains(tt)) {
                        ok++;
                    }
                }
                // ok can never exceed the group size, so any shortfall falls into the invalid
                // branch.
                if (ok == groupa.size()) {
                    validgroup = true;
                    continue;
                } else if (ok <= groupa.size()) {
                    validgroup = false;
                    break;
                }
            }
            ccounter++;

            if (validgroup) {
                validuniques.add(groupa);
            }
        }
        System.out.println("Finished validating Worker Groups");
        System.out.println("Number of validated interconnect Worker Groups found: " + validuniques.size());
        return validuniques;
    }

    /**
     * Names the groups 'IC Group 1', 'IC Group 2' and so on in validuniques order, with the single
     * quotes needed to pass a name containing spaces as one command argument. Each name is
     * compared with existing names with the quotes removed. An existing group is not recreated,
     * but workers are still added to it and it is still assigned to the login.
     */
    private Vector<String> checkAndCreateWorkerGroups(Vector<Set<String>> validuniques, Vector<Hashtable<String, String>> workerGroups, HashMap<String, Integer> ipwidmap, String login) throws Exception {
        int counter2 = 1;
        Vector<String> grouplist = new Vector<String>();
        // need to check for existing groups with this name
        // now we can actually create groupids
        System.out.println("Creating Worker Groups...");
        for (Set<String> group : validuniques) {
            boolean createGroup = true;
            String groupnameic = "'IC Group " + counter2 + "'";
            counter2++;
            String description = "'Automatically created IC group'";

            String workerGroupName = "";
            for (Hashtable<String, String> workerGroup : workerGroups) {

                workerGroupName = workerGroup.get("name").toString();
                boolean existAllReady = workerGroupName.contentEquals(groupnameic.replace("'", ""));
                if (existAllReady) {
                    createGroup = false;
                    System.out.println("Worker Group with following name already exists: " + workerGroupName);
                }
            }
            if (createGroup) {
                this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addGroup " + groupnameic + " " + description);
            }
            System.out.print("Adding Workers to Worker Group '" + groupnameic + "': ");
            for (String workerip : group) {
                // convert IP address to wid using hashmap
                Integer wid = ipwidmap.get(workerip);

                System.out.print(wid + " ");

                this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addGroupClient " + groupnameic + " " + wid + "::int");
            }
            System.out.println("");
            System.out.println("All Worker Groups checked and created");
            System.out.print("Assigning Worker Group '" + groupnameic + "' to Valleza Account '" + login + "'...");

            this.sm.command("framework call fi.valleza.grid.db.handler.server.DatabaseServiceHandler addGroupUser " + groupnameic + " " + login);
            System.out.println("Done");

            // Names are returned with their quotes; testGroups and removeAllICConfig strip them
            // before use.
            grouplist.add(groupnameic);

        }
        return grouplist;
    }

    // helper function that uploads a test script and executes it on workers in the specified sets
    public Vector<String> testGroups(Vector<String> grouplist, Vector<Integer> stoppedWids, boolean keepall) throws Exception {
        Vector<String> testedgroups = new Vector<String>();
        Vector<String> failedgroups = new Vector<String>();

        System.out.println("Testing interconnect Worker Groups...");
        for (String grp : grouplist) {

            // Create Peach
            Peach peach = this.tm.newPeach("ictest");
            peach.setMessages(true);

            // Add the techilaworkerutils.jar file in the directory from
            // where the VallezaManagerFactory class was loaded.
            // Note that we suppose that techilaworkerutils.jar must be
            // located in the same directory with the other valleza*.jar files
            URL jarLocation = VallezaManagerFactory.class.getProtectionDomain().getCodeSource().getLocation();

            // The jar is expected in the same directory as the jar that holds
            // VallezaManagerFactory.
            File jarDirF = new File(jarLocation.toURI()).getParentFile();
            String jarDir = jarDirF.getAbsolutePath();

            peach.addExeFile("classfile", jarDir + File.separator + "techilaworkerutils.jar");
            peach.setJavaExecutable();

            // The jar added above is referenced by bare name on the classpath, because it is
            // shipped alongside the project rather than used from the local directory.
            peach.putExeExtras("Parameters", "-cp techilaworkerutils.jar fi.valleza.user.workerutils.ICTest");

            peach.putProjectParam("valleza_optimize_one_core_only", "true");

            peach.setMessages(false);

            peach.addOutputFile("output;file=outputfile.dat;optional=1");

            // group name is without quotes
            String grp2 = grp.replace("'", ""); // Should not have ' included
            peach.putProjectParam("valleza_worker_group", grp2);

            Vector<Hashtable<String, String>> grplist = this.wm.getGroupWorkers(grp2);

            // Console logging is switched off before the project runs and is not restored
            // afterwards in this method.
            this.tm.support().setConsoleLogLevel(Level.OFF);

            System.out.println("Checking for any stopped/suspended Workers in Worker Group " + grp);

            // Stopped status comes from the snapshot taken at the start of run, not from a fresh
            // query. Example: 4 group members with 1 of them in stoppedWids give 3 jobs.
            int stoppedcounter = 0;
            int jobs = 0;
            for (Hashtable<String, String> wid : grplist) {
                Integer widint = Integer.parseInt(wid.get("workerid"));

                if (stoppedWids.contains(widint)) {
                    stoppedcounter += 1;
                }
            }

            if (stoppedcounter > 0) {
                System.out.println("Worker Group: " + grp + " seems to contain " + stoppedcounter + " stopped Workers.");

                System.out.println("Reducing the number of Jobs in the Project by " + stoppedcounter + ".");

                // A group with every member stopped gets no project and lands in neither result
                // list, so keepall=false does not remove it.
                if (stoppedcounter == grplist.size()) {
                    System.out.println("No Workers running in the Worker Group. Cannot create test Project.");
                    peach.done();
                    continue;
                } else {
                    jobs = grplist.size() - stoppedcounter;
                }
            } else if (stoppedcounter == 0) {
                System.out.println("All Workers in Worker Group: " + grp + " seem to be running. Running full number of Jobs.");
                jobs = grplist.size();
            }

            peach.setJobs(jobs);
            System.out.println("Creating test interconnect Project for Worker Group: " + grp2);
            peach.execute();
            int phan = peach.getProjectHandle();
            pm.waitCompletion(phan);

            // Any ready value below 100 after completion counts as failure, even if the project is
            // not marked failed.
            if (pm.isFailed(phan) || pm.ready(phan) < 100) {
                System.out.println("Project was not completed successfully.");
                failedgroups.add(grp);

            } else if (pm.ready(phan) == 100) {
                System.out.println("Project was completed successfully.");
                testedgroups.add(grp);
            }

            // done() is called both here and on the skip path above, so each Peach created in the
            // loop is closed before the next group.
            peach.done();
        }
        System.out.println("Testing complete.");

        // Only Worker Groups are removed here; the empty lists keep removeAllICConfig from
        // touching the shared "AllNeighbors" Policy Group and its rule.
        if (!keepall && failedgroups.size() > 0) {
            System.out.println("Parameter keepall=false detected, removing following non-working Worker Groups:");
            for (String wg : failedgroups) {
                System.out.println(wg);
            }
            Vector<Integer> noPolicyGroups = new Vector<Integer>();
            Vector<Integer> noPolicyRules = new Vector<Integer>();
            this.removeAllICConfig(failedgroups, noPolicyGroups, noPolicyRules);
        }
        return testedgroups;
    }
}

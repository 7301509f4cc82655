/*
 * Carries out user, key, worker-group, feature and quota administration by forwarding each call to
 * the server as a named remote method "user.<method>" through the connection returned by the
 * inherited conn(). Each method packs its arguments into a Vector in a fixed positional order,
 * executes it, and, where it returns data, casts the untyped result to the declared collection
 * type. Failures follow one pattern: a severe log line with the exception, the stack trace at fine
 * or finest, then a rethrow of the same exception, which only setQuotas may replace. getUsers and
 * getUserInfo alone post-process the server's answer before returning it. The class keeps no state
 * of its own beyond what Base provides.
 */
package fi.valleza.user;

import java.security.cert.CertPath;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

public class UserManagerImpl extends Base implements UserManager {
    
    /**
     * Package-private, so only classes in fi.valleza.user can create it; the Common and Logger go
     * to Base, and conn(), log and cn used below are not declared here, so they come from Base.
     */
    UserManagerImpl(Common cm, Logger log) {
        super(cm, log);
    }

    /**
     * Sends "user.getUsers" with no arguments. The cast checks only that the result is a Vector,
     * since generic element types are erased, so a mismatched entry type shows up only when a
     * caller reads it.
     */
    public Vector<Hashtable<String, String>> getUsers() throws Exception {
        Vector params = new Vector();
        Vector<Hashtable<String, String>> results = null;
        try {
            results =  (Vector<Hashtable<String, String>>)conn().execute("user.getUsers", params);
            // Runs on the whole list only after the call succeeds; if either the call or
            // renameColumns throws, results is never returned and the exception is rethrown after
            // logging.
            renameColumns(results, "azurepermission", "cloudpermission");
        } catch (Exception e) {
            log.severe("Exception while executing getUsers: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return results;
    }

    /**
     * Stack traces here and in getUsers are logged at fine, while every other method uses finest.
     */
    public Hashtable<String, String> getUserInfo(String login) throws Exception {
        Vector params = new Vector();
        Hashtable<String, String> userinfo = null;
        try {
            params.add(login);
            userinfo =  (Hashtable<String, String>)conn().execute("user.getUserInfo", params);
            // Drops the "isinstaller" entry from the server's map before it reaches the caller;
            // removing an absent key leaves the map unchanged. The same renameColumns step as
            // getUsers follows.
            userinfo.remove("isinstaller");
            renameColumns(userinfo, "azurepermission", "cloudpermission");
        } catch (Exception e) {
            log.severe("Exception while executing getUserInfo: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return userinfo;
    }

    @Override
    public Vector<Hashtable<String, Object>> getUserKeys() throws Exception {
        Vector params = new Vector();
        try {
        return (Vector<Hashtable<String, Object>>)conn().execute("user.getUserKeys", params);
        } catch (Exception e) {
            log.severe("Exception while executing getUserKeys: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void createUser(String login, String name, String password, int days, boolean bundle, boolean project, boolean isguest, boolean isadmin) throws Exception {
        log.entering(cn, "createUser");
        Vector params = new Vector();
        // The server reads arguments by position: login, name, password, days, bundle, project,
        // isguest, isadmin. The int and booleans are autoboxed to Integer and Boolean, so
        // reordering these adds changes what the server receives.
        params.add(login);
        params.add(name);
        params.add(password);
        params.add(days);
        params.add(bundle);
        params.add(project);
        params.add(isguest);
        params.add(isadmin);
        try {
            conn().execute("user.createUser", params);
        } catch (Exception e) {
            log.severe("Exception while creating user: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void removeUser(String user) throws Exception {
        log.entering(cn, "removeUser");
        Vector params = new Vector();
        params.add(user);
        try {
            conn().execute("user.removeUser", params);
        } catch (Exception e) {
            log.severe("Exception while removing user: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    public void assignKey(String user, String dn) throws Exception {
        log.entering(cn, "assignKey");
        Vector params = new Vector();
        params.add(user);
        params.add(dn);
        try {
            conn().execute("user.assignKey", params);
        } catch (Exception e) {
            log.severe("Exception while assigning key: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void unAssignKey(String login, String dn) throws Exception {
        log.entering(cn, "unAssignKey");
        Vector params = new Vector();
        params.add(login);
        params.add(dn);
        try {
            conn().execute("user.unAssignKey", params);
        } catch (Exception e) {
            log.severe("Exception while unassigning key: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void setKeyTrust(String login, String dn, boolean trusted) throws Exception {
        log.entering(cn, "setKeyTrust");
        Vector params = new Vector();
        params.add(login);
        params.add(dn);
        params.add(trusted);
        try {
            conn().execute("user.setKeyTrust", params);
        } catch (Exception e) {
            log.severe("Exception while setting key trust: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void addKey(CertPath cp) throws Exception {
        log.entering(cn, "addKey");
        // getEncoded runs outside the try, so an encoding failure propagates without the severe
        // log entry the other failures get.
        byte[] cpBytes = cp.getEncoded();
        Vector params = new Vector();
        // Add byte array of CertPath
        params.add(cpBytes);
        try {
            conn().execute("user.addKey", params);
        } catch (Exception e) {
            log.severe("Exception while adding key: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }
    
    @Override
    public void assignWorkerGroup(String login, String groupname) throws Exception {
        log.entering(cn, "assignWorkerGroup");
        Vector params = new Vector();
        params.add(login);
        params.add(groupname);
        try {
            conn().execute("user.assignWorkerGroup", params);
        } catch (Exception e) {
            log.severe("Exception while assigning worker group: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void unAssignWorkerGroup(String user, String group) throws Exception {
        log.entering(cn, "unAssignWorkerGroup");
        Vector params = new Vector();
        params.add(user);
        params.add(group);
        try {
            conn().execute("user.unAssignWorkerGroup", params);
        } catch (Exception e) {
            log.severe("Exception while unassigning worker group: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }



    @Override
    public Vector<Hashtable<String, String>> getGroupUsers(String groupName) throws Exception {
        log.entering(cn, "getGroupUsers");
        Vector params = new Vector();
        params.add(groupName);
        try {
            return (Vector<Hashtable<String, String>>)conn().execute("user.getGroupUsers", params);
        } catch (Exception e) {
            log.severe("Exception while getting group users: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public Vector<Hashtable<String, String>> getUserGroups(String login) throws Exception {
        log.entering(cn, "getUserGroups");
        Vector params = new Vector();
        params.add(login);
        try {
            return (Vector<Hashtable<String, String>>) conn().execute("user.getUserGroups", params);
        } catch (Exception e) {
            log.severe("Exception while getting user groups: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void setPassword(String login, String password) throws Exception {
        log.entering(cn, "setPassword");
        Vector params = new Vector();
        params.add(login);
        params.add(password);
        try {
            conn().execute("user.setPassword", params);
        } catch (Exception e) {
            log.severe("Exception while setting password: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    /**
     * Sends only the old and new password and no login, unlike setPassword, which names the
     * account explicitly.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword) throws Exception {
        log.entering(cn, "changePassword");
        Vector params = new Vector();
        params.add(oldPassword);
        params.add(newPassword);
        try {
            conn().execute("user.changePassword", params);
        } catch (Exception e) {
            log.severe("Exception while changing password: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public Vector<Hashtable<String, String>> getFeatures(String login) throws Exception {
        log.entering(cn, "getFeatures");
        Vector params = new Vector();
        Vector<Hashtable<String, String>> vec = null;
        params.add(login);
        try {
            vec = (Vector<Hashtable<String, String>>) conn().execute("user.getFeatures", params);
        } catch (Exception e) {
            log.severe("Exception while getting features: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return vec;
    }

    @Override
    public void setFeature(String login, String feature, String value, String description) throws Exception {
        log.entering(cn, "setFeature");
        Vector params = new Vector();
        params.add(login);
        params.add(feature);
        params.add(value);
        params.add(description);
        try {
            conn().execute("user.setFeature", params);
        } catch (Exception e) {
            log.severe("Exception while setting feature: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public void removeFeature(String login, String feature) throws Exception {
        log.entering(cn, "removeFeature");
        Vector params = new Vector();
        params.add(login);
        params.add(feature);
        try {
            conn().execute("user.removeFeature", params);
        } catch (Exception e) {
            log.severe("Exception while removing feature: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

    @Override
    public Hashtable<String, Hashtable<String, Object>> getQuotas() throws Exception {
        log.entering(cn, "getQuotas");
        Vector params = new Vector();
        Hashtable<String, Hashtable<String, Object>> ht = null;
        try {
            // With no argument the result is treated as a map from a key to that entry's quota
            // map; only the outer Hashtable type is checked by the cast.
            ht = (Hashtable<String, Hashtable<String, Object>>) conn().execute("user.getQuotas", params);
        } catch (Exception e) {
            log.severe("Exception while getting quotas: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return ht;
    }
                                                              
    @Override
    public Hashtable<String, Object> getQuotas(String login) throws Exception  {
        log.entering(cn, "getQuotas");
        Vector params = new Vector();
        params.add(login);
        Hashtable<String, Object> ht = null;
        try {
            // With a login the result is treated as one flat quota map for that account.
            ht = (Hashtable<String, Object>) conn().execute("user.getQuotas", params);
        } catch (Exception e) {
            log.severe("Exception while getting quotas: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return ht;
    }

    @Override
    public void setQuotas(String login, int daily, int weekly, int monthly, int total, int cores, boolean terminate) throws Exception {
        // Stays null unless the failure is recognised below as a missing server method.
        String err;
        
        log.entering(cn, "setQuotas");
        Vector params = new Vector();
        params.add(login);
        params.add(daily);
        params.add(weekly);
        params.add(monthly);
        params.add(total);
        // A negative cores omits the cores slot, so the call carries six values instead of seven:
        // cores=-1 sends login, daily, weekly, monthly, total, terminate, while cores=4 sends the
        // same list with 4 inserted before terminate.
        if (cores >= 0) {
            params.add(cores);
        }
        params.add(terminate);
        try {
            conn().execute("user.setQuotas", params);
        } catch (Exception e) {
            // getMessage may return null, hence the null check before contains.
            String msg = e.getMessage();
            log.severe("Exception while setting quotas: " + e);
            err = null;
            // A message containing "NoSuchMethodException" becomes a readable error whose text
            // depends on whether the cores slot was sent, e.g. cores=4 yields "Server does not
            // support setting Core quota" and cores=-1 yields "Server does not support setting
            // quotas".
            if (msg != null && msg.contains("NoSuchMethodException")) {
                if (cores >= 0) {
                    err = "Server does not support setting Core quota";
                } else {
                    err = "Server does not support setting quotas";
                }
            }
            log.finest(Arrays.toString(e.getStackTrace()));
            // The replacement Exception is built from the text alone, with no cause attached; any
            // other failure is rethrown unchanged.
            if (err != null) {
                log.severe(err);
                throw new Exception(err);
            } else {
                throw e;
            }
        }
    }

    /**
     * Sends only the login, whereas setQuotas sends each individual limit.
     */
    @Override
    public void resetQuotas(String login) throws Exception {
        log.entering(cn, "resetQuotas");
        Vector params = new Vector();
        params.add(login);
        try {
            conn().execute("user.resetQuotas", params);
        } catch (Exception e) {
            log.severe("Exception while resetting quotas: " + e);
            log.finest(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }

}

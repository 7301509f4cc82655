package fi.valleza.user;

import java.security.cert.CertPath;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every method declares Exception. In UserManagerImpl, server failures are logged and then
 * rethrown to the caller.
 */
public interface UserManager {

    /**
     * In UserManagerImpl, the azurepermission column of each row is returned as cloudpermission.
     */
    public Vector<Hashtable<String, String>> getUsers() throws Exception;
    /*
       Return List of users

       <int> ID            - user ID
       <String> login        - login name
       <String> name        - full name
       <boolean> bundlepermission - Bundle upload permission (yes/no)

     */

    public Hashtable<String, String> getUserInfo(String login) throws Exception;
    /*
      Return information about user

      <int> ID            - user ID
      <String> login        - login name
      <String> name        - full name
      <long> unixexp        - expiration time (time_t)
      <String> bundlepermission   - Bundle upload permission (yes/no)
      <String> projectpermission  - Job submission permission (yes/no)
      <String> installer            - flag weather account can be used in EXE installers, (yes/no)
      <String> isguest
      <String> isadmin
    */

    public Vector<Hashtable<String, Object>> getUserKeys() throws Exception;
    /*
      $keys.daten        - dateString containing keys expiration time
      $keys.dn           - subject DN of the key
      $keys.lon          - userID username
      $keys.sign         - signature of the key
      $keys.unixexp      - key expiration time (time_t)
      $keys.unixnext     - key not valiad after time_t
      $keys.unixstart    - key valiad from (time_t)
      $keys.name         - name of the key holder certificate
      $keys.issuer       - IssuerDN = Organization of the certificate holder
      $keys.trusted      - trust flag of key, true - trusted, false - blocked

     */

    public void createUser(String login, String name, String password, int days, boolean bundle, boolean project, boolean isguest, boolean isadmin) throws Exception;
    /* $login, $name, $password, $days, $bundlepermission, $projectpermission
       $isguest, $isadmin */

    public void removeUser(String user) throws Exception;
    /* remove user*/

    public void assignKey(String user, String dn) throws Exception;
    /* assign key  */

    public void unAssignKey(String user, String dn) throws Exception;
    /* unassign key */

    public void setKeyTrust(String login, String dn, boolean trusted) throws Exception;
    /* set or unset key trust */


    public void addKey(CertPath cp) throws Exception;
    /* add new key */

    public void assignWorkerGroup(String login, String groupname) throws Exception;
    /* assign worker group to user */


    public void unAssignWorkerGroup(String login, String groupname) throws Exception;
    /* unassign worker group from user */

    public Vector<Hashtable<String, String>> getGroupUsers(String groupName) throws Exception;
    /* return vector of users in group */

    public Vector<Hashtable<String, String>> getUserGroups(String login) throws Exception;
    /* Return vector of user's worker groups.*/

    public void changePassword(String oldPassword, String newPassword) throws Exception;
    /* Change password.*/

    public void setPassword(String login, String password) throws Exception;
    /* Set password.*/

    public Vector<Hashtable<String, String>> getFeatures(String login) throws Exception;

    /**
     * In UserManagerImpl, the four arguments are sent to the server in this order.
     */
    public void setFeature(String login, String feature, String value, String description) throws Exception;

    /**
     * removeFeature takes the same login as setFeature; only the parameter name differs.
     */
    public void removeFeature(String user, String feature) throws Exception;

    /**
     * Without a login, the result is keyed by String with one table per entry. The overload below
     * returns a single table for one login, and both use the same server call.
     */
    public Hashtable<String, Hashtable<String, Object>> getQuotas() throws Exception ;

    public Hashtable<String, Object> getQuotas(String login) throws Exception;

    /**
     * A negative cores leaves the core quota out of the request. In UserManagerImpl, a server that
     * does not support the call produces a plain Exception with a short message.
     */
    public void setQuotas(String login, int daily, int weekly, int monthly, int total, int cores, boolean terminate) throws Exception;

    public void resetQuotas(String login) throws Exception;


}

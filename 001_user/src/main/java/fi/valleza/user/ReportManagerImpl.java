package fi.valleza.user;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The ReportManager is used to execute and manage report queries saved in 
 * Valleza server. The report queries are used to collect statistical 
 * information from the server, such as number of active clients or number of
 * completed jobs for each user. Report queries are used for by the Valleza
 * Web Interface.
 */
public class ReportManagerImpl extends Base implements ReportManager {

    ReportManagerImpl(Common c, Logger log) {
        super(c, log);
    }
    
    /**
     * Get a list of available report queries.
     * 
     * @return vector of queries
     * @throws Exception on failure to connect to the server
     */
    public Vector<Hashtable<String,String>> getReportQueries() throws Exception {
        log.entering(cn, "getReportQueries");
        Vector<Hashtable<String,String>> r = null;
        
        try {
            r = (Vector)conn().execute("report.getReportQueries", null);
        } catch (Exception e) {
            log.severe("Exception while executing getReportQueries: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return r;
    }
    
    /**
     * Insert a new report query to the database.
     * 
     * @param query     query to execute on the server
     * @param description    description of the query
     * @throws Exception on failure to connect to the server 
     */
    public void addReportQuery(String query, String description) throws Exception {
        log.entering(cn, "addReportQuery");
        
        Vector params = new Vector();
        params.add(query);
        params.add(description);
        
        try {
            conn().execute("report.addReportQuery", params);
        } catch (Exception e) {
            log.severe("Exception while executing addReportQuery: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }
    
    /**
     * Update an existing report query in the database.
     * 
     * @param id        id of the query to update
     * @param query     query to execute on the server
     * @param description    description of the query
     * @throws Exception on failure to connect to the server 
     */
    public void setReportQuery(int id, String query, String description) throws Exception {
        log.entering(cn, "setReportQuery");
        
        Vector params = new Vector();
        params.add(id);
        params.add(query);
        params.add(description);
        
        try {
            conn().execute("report.setReportQuery", params);
        } catch (Exception e) {
            log.severe("Exception while executing setReportQuery: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }
    
    /**
     * Remove an existing report query from the database.
     * 
     * @param id        id of the query to remove
     * @throws Exception on failure to connect to the server
     */
    public void removeReportQuery(int id) throws Exception {
        log.entering(cn, "removeReportQuery");
        
        Vector params = new Vector();
        params.add(id);
        
        try {
            conn().execute("report.removeReportQuery", params);
        } catch (Exception e) {
            log.severe("Exception while executing removeReportQuery: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
    }
    
    /**
     * Execute an existing report query from the database.
     * 
     * @param id                id of the query to execute
     * @param pparams           parameters the query will be executed with.
     * @param headers           include field names as headers
     * @param xml               store result as XML or CSV
     * @param separator         delimiter used with CSV format
     * @return The results of the query in the requested format
     * @throws Exception on failure to connect to the server
     */
    public String executeReportQuery(int id, Hashtable<String, String> pparams, 
            boolean headers, boolean xml, String separator) throws Exception {
        log.entering(cn, "executeReportQuery");
        
        Vector params = new Vector();
        params.add(id);
        params.add(pparams);
        params.add(headers);
        params.add(xml);
        params.add(separator);
        
        String report = null;
        
        try {
            report = (String)conn().execute("report.executeReportQuery", params);
            
        } catch (Exception e) {
            log.severe("Exception while executing executeReportQuery: " + e);
            log.fine(Arrays.toString(e.getStackTrace()));
            throw e;
        }
        return report;
    }
}

package fi.valleza.user;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The ReportManager is used to execute and manage report queries saved in 
 * Valleza server. The report queries are used to collect statistical 
 * information from the server, such as number of active clients or number of
 * completed jobs for each user. Report queries are used for by the Valleza
 * Web Interface.
 */
public interface ReportManager {
    /**
     * Get a list of available report queries.
     * 
     * @return vector of queries
     * @throws Exception on failure to connect to the server
     */
    Vector<Hashtable<String, String>> getReportQueries() throws Exception;
    
    /**
     * Insert a new report query to the database.
     * 
     * @param query     query to execute on the server
     * @param name    description of the query
     * @throws Exception on failure to connect to the server 
     */
    void addReportQuery(String query, String name) throws Exception;
    
    /**
     * Update an existing report query in the database.
     * 
     * @param id        id of the query to update
     * @param query     query to execute on the server
     * @param name    description of the query
     * @throws Exception on failure to connect to the server 
     */
    void setReportQuery(int id, String query, 
            String name) throws Exception;
    
    /**
     * Remove an existing report query from the database.
     * 
     * @param id        id of the query to remove
     * @throws Exception on failure to connect to the server
     */
    void removeReportQuery(int id) throws Exception;
    
    /**
     * Execute an existing report query from the database.
     * 
     * @param id                id of the query to execute
     * @param params            parameters the query will be executed with.
     * @param includeHeaders    include field names as headers
     * @param xml               store result as XML or CSV
     * @param separator         delimiter used with CSV format
     * @return The results of the query in the requested format
     * @throws Exception on failure to connect to the server
     */
    String executeReportQuery(int id, Hashtable<String, String> params, 
            boolean includeHeaders, boolean xml, String separator) throws Exception;
}

/*
 * STAND-IN for the grid server's database: an embedded H2 database (in memory, or in a data
 * folder) holding the stand-in's state. All SQL takes its values as parameters.
 */
package fi.valleza.grid.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS users (userid INT AUTO_INCREMENT PRIMARY KEY, login VARCHAR(200) UNIQUE,"
            + " username VARCHAR(200), password VARCHAR(200), isadmin INT DEFAULT 0, isguest INT DEFAULT 0,"
            + " isdeleted INT DEFAULT 0, bundleperm INT DEFAULT 1, projectperm INT DEFAULT 1,"
            + " expires TIMESTAMP, lastseen TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS userkeys (keyid INT AUTO_INCREMENT PRIMARY KEY, dn VARCHAR(1000) UNIQUE,"
            + " certpath BLOB, login VARCHAR(200), trusted INT DEFAULT 0, added TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS workergroups (groupid INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(200) UNIQUE,"
            + " description VARCHAR(1000))",
        "CREATE TABLE IF NOT EXISTS workers (clientid INT PRIMARY KEY, alias VARCHAR(200), status INT,"
            + " usablecpus INT, started TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS groupworkers (groupid INT, clientid INT, PRIMARY KEY (groupid, clientid))",
        "CREATE TABLE IF NOT EXISTS usergroups (login VARCHAR(200), groupid INT, priority INT DEFAULT 1,"
            + " PRIMARY KEY (login, groupid))",
        "CREATE TABLE IF NOT EXISTS bundles (bundleid INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(1000),"
            + " version VARCHAR(100), description VARCHAR(4000), category VARCHAR(200), owner VARCHAR(200),"
            + " file VARCHAR(2000), created TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS projects (projectid INT AUTO_INCREMENT PRIMARY KEY, bundleid INT,"
            + " owner VARCHAR(200), priority INT, description VARCHAR(4000), status INT DEFAULT 0,"
            + " started INT DEFAULT 0, allcreated INT DEFAULT 0, created TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS jobs (projectid INT, jobidx INT, status INT DEFAULT 0, exitcode INT,"
            + " result VARCHAR(2000), errormsg VARCHAR(100000), cputime BIGINT DEFAULT 0, clientid INT,"
            + " started TIMESTAMP, ended TIMESTAMP, PRIMARY KEY (projectid, jobidx))",
        "CREATE TABLE IF NOT EXISTS params (projectid INT, jobidx INT, name VARCHAR(1000), val CLOB,"
            + " PRIMARY KEY (projectid, jobidx, name))",
        "CREATE TABLE IF NOT EXISTS messages (msgid INT AUTO_INCREMENT PRIMARY KEY, projectid INT, jobidx INT,"
            + " kind VARCHAR(20), clientid INT, created TIMESTAMP, text CLOB, sent INT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS notes (noteid INT AUTO_INCREMENT PRIMARY KEY, clientid INT, created TIMESTAMP,"
            + " note VARCHAR(4000))",
        "CREATE TABLE IF NOT EXISTS policygroups (pgroupid INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(200),"
            + " description VARCHAR(1000), priority INT)",
        "CREATE TABLE IF NOT EXISTS policyrules (ruleid INT AUTO_INCREMENT PRIMARY KEY, rule VARCHAR(4000),"
            + " description VARCHAR(1000) UNIQUE)",
        "CREATE TABLE IF NOT EXISTS policygrouprules (pgroupid INT, ruleid INT, PRIMARY KEY (pgroupid, ruleid))",
        "CREATE TABLE IF NOT EXISTS policygroupworkergroups (pgroupid INT, groupid INT, PRIMARY KEY (pgroupid, groupid))",
        "CREATE TABLE IF NOT EXISTS quotas (login VARCHAR(200) PRIMARY KEY, daily INT DEFAULT -1, weekly INT DEFAULT -1,"
            + " monthly INT DEFAULT -1, total INT DEFAULT -1, cores INT DEFAULT -1, terminate INT DEFAULT 0,"
            + " dailyused INT DEFAULT 0, weeklyused INT DEFAULT 0, monthlyused INT DEFAULT 0, totalused INT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS features (login VARCHAR(200), feature VARCHAR(200), val VARCHAR(1000),"
            + " description VARCHAR(1000), PRIMARY KEY (login, feature))",
        "CREATE TABLE IF NOT EXISTS semaphores (name VARCHAR(200) PRIMARY KEY, size INT, isglobal INT DEFAULT 1,"
            + " expiration INT, reserved INT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS reports (id INT AUTO_INCREMENT PRIMARY KEY, description VARCHAR(1000),"
            + " query VARCHAR(10000))",
        "CREATE TABLE IF NOT EXISTS intermediate (imid INT AUTO_INCREMENT PRIMARY KEY, projectid INT,"
            + " jobidx INT, name VARCHAR(1000), path VARCHAR(2000), sent INT DEFAULT 0)",
    };

    private final Connection conn;

    /** @param dataDir folder for the database files, or null for an in-memory database */
    public Store(String dataDir) throws SQLException {
        String url = dataDir == null ? "jdbc:h2:mem:grid" + System.nanoTime() + ";DB_CLOSE_DELAY=-1"
                : "jdbc:h2:file:" + new java.io.File(dataDir, "grid").getAbsolutePath();
        conn = DriverManager.getConnection(url, "sa", "");
        try (Statement st = conn.createStatement()) {
            for (String s : SCHEMA) {
                st.execute(s);
            }
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    /** Runs an update; returns the generated key, or the update count where there is none. */
    public synchronized int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            int n = ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (sql.trim().toUpperCase().startsWith("INSERT") && rs.next() && rs.getObject(1) instanceof Number) {
                    return rs.getInt(1);
                }
            }
            return n;
        }
    }

    /** Runs a query; each row maps lower-case column names to values. */
    public synchronized List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rows(rs);
        }
    }

    static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof java.sql.Clob) {
                    java.sql.Clob c = (java.sql.Clob) v;
                    v = c.getSubString(1, (int) c.length());
                }
                row.put(md.getColumnLabel(i).toLowerCase(), v);
            }
            rows.add(row);
        }
        return rows;
    }

    /** @return the first row, or null */
    public Map<String, Object> one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> r = query(sql, args);
        return r.isEmpty() ? null : r.get(0);
    }

    /** The connection, for the stored report queries and dbtest commands. */
    public Connection connection() {
        return conn;
    }
}

/*
 * Backs an administrator SQL console and its diagnostics page. A query goes through
 * executeQueryHandler, which has validateQuery find its single SQL verb and check it against the
 * allowed verbs. The query then runs through executeQuery (paged by getQueryCount and
 * constructQuery for each database, and capped at 501 rows) or through executeUpdate. Allowed
 * verbs come either from a global comma list stored in ADSRunQueryParams, alongside the console's
 * other settings, or from per-user grants that the singleton's constructor loads into static maps
 * for isRunQueryEnabled and getRunQueryTask. The diagnostics methods report machine and build
 * details, write heap or thread dumps under server.home/logs and leave the file name in the
 * session for downloadLogFile, while isSuperAdmin delegates to a configurable authenticator class.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSProductAuthenticator;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class RunQueryHandler
{
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully constructed object to other threads.
     */
    private static volatile RunQueryHandler instance = null;
     /**
      * Cached HotSpot diagnostic proxy, created on the first heapDumpHandler call and reused
      * afterwards; held as Object because its interface is only reached by reflection.
      */
     private static volatile Object hotspotMBean = null;
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Per-user permission cache: user id mapped to (task id → SQL verb), holding only tasks that
     * were enabled when it was loaded. Static, so every instance and request shares it; the
     * constructor and setRunQueryData replace it whole.
     */
    private static HashMap<Long, HashMap<Long, String>> runQueryData = null;

    /**
     * Name of the product parameter whose value, when set, is the fully qualified authenticator
     * class that isSuperAdmin loads.
     */
    public static String superAdminParam = "PRODUCT_AUTHENTICATION_CLASS";

    public static final String RUNQUERY_TABLE = "ADSUsersVsRunQueryOperations";
    public static final String SQL_TASK_TABLE = "ADSRunQueryConf";
    /**
     * Task id → SQL verb for ADSRunQueryConf rows with IS_ENABLED true. fetchRunQueryData filters
     * against this map, so it has to be loaded before runQueryData.
     */
    public static HashMap<Long, String> enabledSqlTasks = null;

    /**
     * The unsynchronized first test avoids locking once the instance exists; the second test
     * inside the lock stops two threads that both saw null from each building one. The first call
     * triggers the database reads in the constructor.
     */
    public static RunQueryHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (RunQueryHandler.class)
            {
                if (instance == null)
                {
                    instance = new RunQueryHandler();
                }
            }
        }

        return instance;
    }

    /**
     * Each construction reloads both static caches, so creating another instance refreshes what
     * all callers see. The order matters because fetchRunQueryData reads enabledSqlTasks.
     */
    public RunQueryHandler()
    {
        enabledSqlTasks = RunQueryHandler.fetchEnabledSqlTasks();
        runQueryData = fetchRunQueryData();
    }

    /**
     * Returns a non-null map: empty when no task is enabled, and holding whatever rows were read
     * before a failure, since exceptions are logged and not rethrown.
     */
    public static HashMap<Long, String> fetchEnabledSqlTasks()
    {
        HashMap<Long, String> sqlTasks = null;
        try
        {
            sqlTasks = new HashMap<>();
            Criteria c = new Criteria(Column.getColumn(SQL_TASK_TABLE, "IS_ENABLED"), true, 0);
            DataObject dobj = CommonUtil.getPersistence().get(SQL_TASK_TABLE, c);
            if (!dobj.isEmpty())
            {
                Iterator it = dobj.getRows(SQL_TASK_TABLE);
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    // Values go through String.valueOf so any numeric column type parses; a null
                    // UNIQUE_ID becomes "null", throws NumberFormatException and ends the loop
                    // early.
                    Long uniqueId = Long.parseLong(String.valueOf(r.get("UNIQUE_ID")));
                    String sqlTask = String.valueOf(r.get("SQL_TASK"));
                    sqlTasks.put(uniqueId, sqlTask);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "error in fetchEnabled Task : " + e.getMessage());
        }
        return sqlTasks;
    }

    /**
     * Replaces the permission cache; isRunQueryEnabled, getRunQueryTask and the paged path of
     * validateQuery read this static map directly on later requests.
     */
    public static void setRunQueryData(HashMap<Long, HashMap<Long, String>> allowedTasks)
    {
        runQueryData = allowedTasks;
    }

    public static HashMap<Long, HashMap<Long, String>> getRunQueryData()
    {
        return runQueryData;
    }

    /**
     * Works out which single SQL verb the query uses, writes it to result under SQL_TASK, and
     * throws when the query has no verb the caller may use or appears to hold more than one
     * statement. Paged requests (those with a start parameter) check against the logged-in user's
     * tasks from runQueryData; other requests use the global comma list stored in
     * ADSRunQueryParams.
     */
    public static void validateQuery(String query, JSONObject result,HttpServletRequest request) throws Exception
    {
        List<String> sqlTasks = null;
        try
        {
        	ADSResourceBundle rb = I18N.getInstance().getBundle(request); 
            if (query == null)
            {
                throw new Exception("ads.common.runquery.query_box_empty");
            }

            if (request.getParameter("start") != null)
            {
                sqlTasks = getConfiguredRunQueryTasks(request);
            }
            else
            {
                sqlTasks = getConfiguredSQLTasks();
            }

            if (sqlTasks == null)
            {
                throw new Exception("ads.common.runquery.config_problem");
            }

            // Upper-cased with the ENGLISH locale so matching against the upper-case verb lists
            // does not vary with the server's default locale; the caller's original text, not this
            // copy, is what executeQueryHandler later executes.
            query = query.toUpperCase(Locale.ENGLISH);
            boolean isTaskAvail = false;
            String taskName = null;

            // Query-type verbs (eQTasks) are scanned before update-type verbs (eUTasks), each in
            // array order; the SELECT-then-DESC exception below only applies when SELECT has
            // already been scanned.
            List list = new ArrayList(Arrays.asList(RunQueryAPI.eQTasks));
            list.addAll(Arrays.asList(RunQueryAPI.eUTasks));
            Object[] supportedTasks = list.toArray();

            for (Object taskObj : supportedTasks)
            {
                String sqlTask = taskObj.toString();
                // Presence and permission are tracked apart: a verb that is found but not enabled
                // still sets isTaskAvail, so it can make a later verb count as a second statement,
                // yet it never becomes taskName.
                boolean isEnabled = sqlTasks.contains(sqlTask);
                if (isSQLTaskPresent(query, sqlTask, 0))
                {
                    // The query is treated as multiple statements when an earlier verb was already
                    // found, when this verb also occurs away from the very start (the search from
                    // index 1 finds it), or when a ';' is followed by more text. Example: "SELECT
                    // A FROM T ORDER BY A DESC" passes, because SELECT at 0 sets taskName, and
                    // when DESC is then found there is no ';', so split yields one part. "SELECT
                    // 1;" passes too, since only whitespace follows the ';'.
                    if (isTaskAvail || isSQLTaskPresent(query, sqlTask, 1) || Pattern.compile(";\\s*\\S").matcher(query).find())
                    {
                        String[] queries = query.split(";", 2);
                        if (taskName != null && taskName.equals("SELECT") && sqlTask.equals("DESC") && (queries.length < 2 || queries[1].length() == 0))
                        {
                            //Allowed The Combination of Select And DESC as in Order by command
                            logger.log(Level.INFO, "Allowed The Combination of Select And DESC as in Order by command");
                        }
                        else
                        {
                            throw new Exception(rb.getString("ads.common.runquery.multiple_query"));
                        }
                    }

                    isTaskAvail = true;
                    if (isEnabled)
                    {
                        // taskName keeps the last enabled verb found. After the SELECT/DESC
                        // exception it ends as DESC when DESC is enabled, so such a query is
                        // dispatched by whichever list holds DESC.
                        taskName = sqlTask;
                    }

                }

            }

            // Written before the null check; org.json's put with a null value removes the key, so
            // a rejected query leaves no SQL_TASK.
            result.put("SQL_TASK", taskName);
            if (taskName == null)
            {
                throw new Exception(rb.getString("ads.common.runquery.operation_not_permitted"));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Rethrown as a fresh Exception carrying only the message; executeQueryHandler puts
            // that message into eSTATUS.
            throw new Exception(e.getMessage());
        }
    }

    private static boolean isSQLTaskPresent(String query, String sqlTask, int beginIndex)
    {
        //the task must stand as a whole word, preceded by the start of the query, a space or ';'
        boolean result = false;
        // Only the first occurrence at or after beginIndex is tested; if it sits inside a longer
        // word such as "SELECTED", later stand-alone occurrences are not examined. A tab or
        // newline after the verb does not count as a boundary. Example: "SELECT * FROM T" gives
        // index 0 and a space at index 6, so true; "SELECT*" gives false.
        int taskIndex = query.indexOf(sqlTask, beginIndex);
        if (taskIndex > 0)
        {
            result = (query.charAt(taskIndex - 1) == ';' || query.charAt(taskIndex - 1) == ' ') && (query.length() <= taskIndex + sqlTask.length() || query.charAt(taskIndex + sqlTask.length()) == ' ');
        }
        else if (taskIndex == 0)
        {
            // At index 0 there is no preceding character, so only the character after the verb is
            // checked; a query that is exactly the verb also matches.
            result = query.length() <= (taskIndex + sqlTask.length()) || query.charAt(taskIndex + sqlTask.length()) == ' ';
        }

        return result;
    }

    /**
     * Reads the global verb list from the ADSRunQueryParams row named by RunQueryAPI.enabledTasks,
     * split on commas with surrounding spaces dropped, e.g. "SELECT , UPDATE" gives [SELECT,
     * UPDATE]. validateQuery compares entries case-sensitively with upper-case verbs. On failure
     * the list built so far is returned, which is empty before the row is read.
     */
    private static List<String> getConfiguredSQLTasks()
    {
        List<String> sqlTasks = new ArrayList();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams", "PARAM_NAME"), RunQueryAPI.enabledTasks, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams", c);
            if (!dO.isEmpty())
            {
                Row r = dO.getRow("ADSRunQueryParams");
                // A row whose value is null falls back to SELECT alone, the same as having no row
                // at all.
                String vals = (r.get("PARAM_VALUE") != null) ? (String) r.get("PARAM_VALUE") : "SELECT";
                sqlTasks = Arrays.asList(vals.split("\\s*,\\s*"));
            }
            else//By default select task is enabled
            {
                sqlTasks.add("SELECT");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sqlTasks;
    }

    /**
     * Runs a data-changing or DDL statement on a connection from RelationalAPI and returns the
     * JDBC update count, which is 0 for statements that return nothing. Statement and connection
     * are closed in finally in that order; errors are logged with the query text and rethrown
     * unchanged.
     */
    public static int executeUpdate(String query) throws Exception
    {
        int affectedRows = 0;

        Connection conn = null;
        Statement stmt = null;

        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            affectedRows = stmt.executeUpdate(query);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Problem while executing RunQuery() - executeUpdate method. SQL Query is " + query, e);
            throw e;
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }

        }
        return affectedRows;
    }

    /**
     * Runs a read statement and returns a JSONObject holding three Vectors plus NO_OF_ROWS. header
     * holds column labels, headerTableName holds the source table of each column, and tabular
     * holds one Vector of string values per row. The Vectors are put first and filled afterwards,
     * which works because the object keeps the same references; executeQueryHandler later turns
     * them into JSONArrays.
     */
    public static JSONObject executeQuery(String query,HttpServletRequest request) throws Exception
    {
        Connection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        JSONObject returnedRows = new JSONObject();
        Vector dataVector = new Vector();
        Vector headerVector = new Vector();
        Vector headerTableNameVector = new Vector();
        returnedRows.putOpt("header", headerVector);
        returnedRows.putOpt("headerTableName", headerTableNameVector);
        returnedRows.putOpt("tabular", dataVector);
        // Row cap. The check runs before each row is added and compares the count already added,
        // so 501 rows are accepted and the exception fires when a 502nd row is read.
        int rowCount = 500;
        int rowsReturned = 0;
        int totalRows = 0;
        ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		
		try
        {
		    // Paged mode: the total is counted on the caller's query before constructQuery
		    // rewrites it with the requested window, so NO_OF_ROWS is the full size while tabular
		    // holds one page. Without start, totalRows stays 0. A missing or non-numeric start or
		    // range throws NumberFormatException.
		    if (request.getParameter("start") != null)
            {
                int start = Integer.parseInt(request.getParameter("start"));
                int range = Integer.parseInt(request.getParameter("range"));
                totalRows = getQueryCount(query,rb);
                query = RunQueryHandler.constructQuery(query, start, range);
            }
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int columnCount = rsMetaData.getColumnCount();
            // Columns whose trimmed label equals "password", ignoring case, are masked in every
            // row; labels such as "user_password" are not matched.
            boolean[] isPasswordField = new boolean[columnCount];
            for (int i = 1; i <= columnCount; i++)
            {
                String header = rsMetaData.getColumnLabel(i).trim();
                headerVector.addElement(header);

                //Added for Hiding password field
                isPasswordField[i - 1] = header.equalsIgnoreCase("password");
                // JDBC returns an empty string here when a column has no source table, such as a
                // computed expression.
                String headerTableName = rsMetaData.getTableName(i).trim();
                headerTableNameVector.addElement(headerTableName);
            }
            while (rs.next())
            {
				if(rowsReturned > rowCount)
                {
                    logger.log(Level.INFO, "Number of rows exceeds "+rowCount+". Please use limit to ensure that no more than "+rowCount+" rows are returned");
                    throw new Exception("Number of rows exceeds "+rowCount+". Please use limit to ensure that no more than "+rowCount+" rows are returned");
                }
                Vector tempVect = new Vector();
                for (int ii = 1; ii <= columnCount; ii++)
                {
                    //Added for Hiding password field
                    if (isPasswordField[ii - 1])
                    {
                        tempVect.addElement("***********");
                    }
                    else
                    {
                        // SQL NULL comes back from getString as null and is stored as a null
                        // element.
                        String str = rs.getString(ii);
                        tempVect.addElement(str);
                    }
                }
                dataVector.addElement(tempVect);
				rowsReturned++;
            }
        }
        catch (Exception ee)
        {
            logger.log(Level.INFO, "Problem while executing RunQuery() - executeUpdate method. SQL Query is " + query + " Problem: " + ee.getMessage(), ee);
            throw ee;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }

        }
        // Only reached on success, since every failure above is rethrown.
        returnedRows.put("NO_OF_ROWS", totalRows);
        return returnedRows;
    }

    //Function To Set Configuration Param,For eg Enable/Disable RunQuery
    public static void setQueryConfig(boolean stat) throws Exception
    {
        // Upsert of the runQueryConfig parameter: the existing row is updated, or else a new row
        // is given both name and value and added, and then the whole DataObject is saved. Errors
        // are only printed, so the caller cannot tell whether the setting was stored.
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams", "PARAM_NAME"), RunQueryAPI.runQueryConfig, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams", c);
            Row r = (!dO.isEmpty()) ? dO.getRow("ADSRunQueryParams") : new Row("ADSRunQueryParams");
            if (!dO.isEmpty())
            {
                r.set("PARAM_VALUE", String.valueOf(stat));
                dO.updateRow(r);
            }
            else
            {
                r.set("PARAM_NAME", RunQueryAPI.runQueryConfig);
                r.set("PARAM_VALUE", String.valueOf(stat));
                dO.addRow(r);
            }
            CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Defaults to true when no row exists or the read fails. Boolean.parseBoolean returns true
     * only for "true" in any case, so a null or other stored value reads as false.
     */
    public static boolean getQueryConfig() throws Exception
    {
        boolean val = true;

        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams", "PARAM_NAME"), RunQueryAPI.runQueryConfig, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams", c);
            if (!dO.isEmpty())
            {
                Row r = dO.getRow("ADSRunQueryParams");
                val = Boolean.parseBoolean((String) r.get("PARAM_VALUE"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return val;

    }

    /**
     * Adds the given verbs to the global comma list, keeping only those that appear in eUTasks or
     * eQTasks once trimmed and upper-cased. Once a row exists the list holds only what was saved,
     * so the implicit SELECT default of getConfiguredSQLTasks no longer applies unless SELECT is
     * added. Errors are printed, not rethrown.
     */
    public static void setSQLoperations(String[] task) throws Exception
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams", "PARAM_NAME"), RunQueryAPI.enabledTasks, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams", c);

            Row r = (!dO.isEmpty()) ? dO.getRow("ADSRunQueryParams") : new Row("ADSRunQueryParams");
            // A new Row has no PARAM_VALUE, so a first save starts from an empty list; splitting
            // "" yields a single empty entry.
            String vals = (r.get("PARAM_VALUE") != null) ? (String) r.get("PARAM_VALUE") : "";
            // items is parsed once from the stored value and not updated in the loop, so
            // membership is checked against the list as stored, not against verbs added earlier in
            // this call.
            List<String> items = Arrays.asList(vals.split("\\s*,\\s*"));

            for (String s : task)
            {
                if (Arrays.asList(RunQueryAPI.eUTasks).contains(s.trim().toUpperCase()) || Arrays.asList(RunQueryAPI.eQTasks).contains(s.trim().toUpperCase()))
                {
                    // The leading-comma strip handles starting from an empty list: "" + "," +
                    // "SELECT" gives ",SELECT", stored as "SELECT". With "SELECT" stored and "
                    // update " passed, the result is "SELECT,UPDATE", provided UPDATE is a
                    // supported verb.
                    vals = items.contains(s.trim().toUpperCase()) ? vals : (vals + "," + s.trim().toUpperCase()).replaceAll("^,", "");
                }
            }

            if (!dO.isEmpty())
            {
                r.set("PARAM_VALUE", vals);
                dO.updateRow(r);

            }
            else
            {
                r.set("PARAM_NAME", RunQueryAPI.enabledTasks);
                r.set("PARAM_VALUE", vals);
                dO.addRow(r);

            }

            CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the given verbs from the global list. Each one is upper-cased but not trimmed, and
     * List.remove drops only its first match. The row must already exist; otherwise the call fails
     * inside the try, the error is printed and nothing is saved.
     */
    public static void delSQLoperations(String[] del) throws Exception
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams", "PARAM_NAME"), RunQueryAPI.enabledTasks, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams", c);
            Row r = dO.getRow("ADSRunQueryParams");
            String vals = (r.get("PARAM_VALUE") != null) ? (String) r.get("PARAM_VALUE") : "";
            List<String> items = new ArrayList<String>(Arrays.asList(vals.split("\\s*,\\s*")));

            for (String s : del)
            {
                items.remove(s.toUpperCase());
            }
            // List.toString gives "[SELECT, UPDATE]"; the regex strips the brackets and the spaces
            // after commas, giving "SELECT,UPDATE". Removing every entry yields "[]" and so an
            // empty stored value.
            vals = items.toString().replaceAll("[\\[\\]]|(?<=,)\\s+", "");
            r.set("PARAM_VALUE", vals);
            dO.updateRow(r);

            CommonUtil.getPersistence().update(dO);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Same upsert pattern as setQueryConfig, on the authConfig parameter; errors are printed and
     * not rethrown.
     */
    public static void setAuthConstraint(boolean stat) throws Exception
    {
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams", "PARAM_NAME"), RunQueryAPI.authConfig, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams", c);
            if (!dO.isEmpty())
            {
                Row r = dO.getRow("ADSRunQueryParams");
                r.set("PARAM_VALUE", String.valueOf(stat));
                dO.updateRow(r);

            }
            else
            {
                Row r = new Row("ADSRunQueryParams");
                r.set("PARAM_VALUE", String.valueOf(stat));
                r.set("PARAM_NAME", RunQueryAPI.authConfig);
                dO.addRow(r);
            }
            CommonUtil.getPersistence().update(dO);
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

    }

    /**
     * Defaults to false when no row exists or the read fails; any stored value other than "true",
     * ignoring case, also reads as false.
     */
    public static boolean getAuthConstraint() throws Exception
    {
        boolean status = false;
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSRunQueryParams", "PARAM_NAME"), RunQueryAPI.authConfig, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSRunQueryParams", c);
            if (!dO.isEmpty())
            {
                Row r = dO.getRow("ADSRunQueryParams");
                status = Boolean.parseBoolean((String) r.get("PARAM_VALUE"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Returns the logged-in user's allowed verbs from the cached map through the singleton, so the
     * first call may load the caches. Any failure yields an empty list, which makes validateQuery
     * reject the query as not permitted.
     */
    private static List<String> getConfiguredRunQueryTasks(HttpServletRequest request)
    {
        List<String> sqlTasks = new ArrayList();
        try
        {
            HashMap<Long, String> allowedTasks = new HashMap<>();
            allowedTasks = getInstance().getRunQueryTask(request);
             sqlTasks = new ArrayList<>(allowedTasks.values());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.INFO, "Error Occured At getConfiguredRunQueryTasks " + e.getMessage());
        }
        return sqlTasks;
    }
    
    /**
     * Loads every row of ADSUsersVsRunQueryOperations and groups them by USER_ID, keeping only
     * task ids found in enabledSqlTasks and storing their verbs. A user whose granted tasks are
     * all disabled gets no entry, so isRunQueryEnabled returns false for them. Errors are logged
     * and the map built so far is returned.
     */
    public HashMap<Long, HashMap<Long, String>> fetchRunQueryData()
    {
        HashMap<Long, HashMap<Long, String>> runQueryTableData = null;
        try
        {
            runQueryTableData = new HashMap<>();

            DataObject dobj = CommonUtil.getPersistence().get(RUNQUERY_TABLE, (Criteria) null);

            if (!dobj.isEmpty())
            {

                Iterator it = dobj.getRows(RUNQUERY_TABLE);
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    Long userId = Long.parseLong(String.valueOf(r.get("USER_ID")));
                    Long taskId = Long.valueOf(String.valueOf(r.get("SQL_TASK_ID")));

                    if (enabledSqlTasks.containsKey(taskId))
                    {
                        if (runQueryTableData.containsKey(userId))
                        {
                            runQueryTableData.get(userId).put(taskId, enabledSqlTasks.get(taskId));
                        }
                        else
                        {
                            HashMap<Long, String> allowedTaskMap = new HashMap<>();
                            allowedTaskMap.put(taskId, enabledSqlTasks.get(taskId));
                            runQueryTableData.put(userId, allowedTaskMap);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage());
        }
        return runQueryTableData;
    }

    public boolean isRunQueryEnabled(HttpServletRequest request, HttpServletResponse response)
    {
        boolean status = false;
        try
        {
            // The session holds a login id; CommonUtil.getUserDetails maps it to the USER_ID that
            // keys runQueryData. Any failure in this lookup is logged and the result stays false.
            Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            Long userId = Long.parseLong(String.valueOf(prop.get("USER_ID")));

            if (runQueryData.containsKey(userId))
            {
                status = true;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error In isRunQueryEnabled" + e);
        }

        return status;
    }

    /**
     * Returns the cached inner map itself, so a caller that modifies it changes the shared cache;
     * users without an entry, or a failed lookup, get a new empty map.
     */
    public HashMap<Long, String> getRunQueryTask(HttpServletRequest request)
    {
        HashMap<Long, String> allowedTasks = new HashMap<>();
        try
        {
            Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
            Properties prop = CommonUtil.getUserDetails(loginId);
            Long userId = Long.parseLong(String.valueOf(prop.get("USER_ID")));

            if (runQueryData.containsKey(userId))
            {
                allowedTasks = runQueryData.get(userId);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error Occured In GetRunQueryTask " + e);
        }
        return allowedTasks;
    }

    /**
     * Reports "64" when either Windows variable ends in 64; PROCESSOR_ARCHITEW6432 covers a 32-bit
     * process on 64-bit Windows, where PROCESSOR_ARCHITECTURE reads x86. When neither is set, as
     * outside Windows, the answer is "32".
     */
    public static String getSystemArch()
    {
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String serverArch = System.getenv("PROCESSOR_ARCHITEW6432");
        String winArch = (arch != null && arch.endsWith("64")) || (serverArch != null && serverArch.endsWith("64")) ? "64" : "32";
        return winArch;
    }


    /**
     * Entry point for the console. After validation the query runs as a read when its verb is in
     * eQTasks, or as an update when it is in eUTasks, and the result holds QUERY, SQL_TASK and
     * either ROWS or ROWS_AFFECTED. Any exception from those steps is caught and its message
     * returned under eSTATUS instead of being thrown.
     */
    public static JSONObject executeQueryHandler(String query,HttpServletRequest request) throws Exception
    {
        JSONObject result = new JSONObject();

        try
        {
            result.put("QUERY", query);
            RunQueryHandler.validateQuery(query,result,request);
            String sqlTask = result.optString("SQL_TASK").toUpperCase(Locale.ENGLISH);

            if (Arrays.asList(RunQueryAPI.eQTasks).contains(sqlTask))
            {
                result.put("ROWS", RunQueryHandler.executeQuery(query,request));

                /* 
                                Convert vector into corresponding Jsonarray For data and table Headers .
                 */
                JSONObject rows = result.getJSONObject("ROWS");
                Vector header = (Vector) rows.get("header");
                Vector tabular = (Vector) rows.get("tabular");
                Vector headername = (Vector) rows.get("headerTableName");
                Vector tab = new Vector();
                for (int i = 0; i < tabular.size(); i++)
                {
                    Vector temp = new Vector();
                    temp = (Vector) tabular.get(i);
                    tab.addElement(new JSONArray(temp));
                }
                rows.put("header", new JSONArray(header));
                rows.put("tabular", new JSONArray(tab));
                rows.put("headerTableName", new JSONArray(headername));
                result.put("ROWS", rows);
            }
            else if (Arrays.asList(RunQueryAPI.eUTasks).contains(sqlTask))
            {
                result.put("ROWS_AFFECTED", RunQueryHandler.executeUpdate(query));
            }

        }
        catch (Exception e)
        {
            result.put("eSTATUS", e.getMessage());
        }

        return result;

    }

    /**
     * Counts the rows the query would return by wrapping it as a derived table, "select count(*)
     * from(<query>) myNewTable". ORDER BY is cut out first because SQL Server rejects ORDER BY
     * inside a derived table unless TOP or OFFSET comes with it, which is why the offset case
     * below restores the full query.
     */
    public static int getQueryCount(String query,ADSResourceBundle rb) throws Exception
    {

        Connection conn = null;
        ResultSet rs = null;
        Statement stmt = null;
        int orderByIndex = -1;
        String order = "order";
        String countQuery = query;
        int queryLength = query.length();
        int totalRows = 0;
        String temp = "";
        String dbName = CommonUtil.getDBServerName();
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
	   
            //precheck whether the query contains order by clause
            if ((orderByIndex = checkPattern(query, "\\s+order\\s+by\\s+\\S+")) != -1)
            {                
				 // orderByIndex is the end of the first ORDER BY match, just past the first sort
				 // key. The loop then looks for the lower-case word "order" followed by "by", with
				 // k holding the position from a preceding non-matching occurrence; the search is
				 // case-sensitive, so an upper-case ORDER BY leaves countQuery unchanged.
				 String str="";
				 String tempQuery = query;
                 int j=0, k=0;
							while(true){
								j = tempQuery.indexOf(order);
								 if (j != -1){
									j += order.length();
									tempQuery = tempQuery.substring(j);
									str = tempQuery.trim().split(" ")[0];
									if (!str.equals("by")){
										k=j;
									}
									else{										
										// Example: in "select a from t order by a desc",
										// orderByIndex is 26, just after "a"; "desc" moves it to
										// 30, temp stays empty and countQuery becomes "select a
										// from t ". With "select a from t order by a limit 10",
										// temp keeps "limit 10", so the count honours the limit.
										String s = query.substring(orderByIndex).trim().split(" ")[0];
										if (s.equalsIgnoreCase("ASC") || s.equalsIgnoreCase("DESC")){
											orderByIndex += s.length();
										}
										if (orderByIndex < queryLength){
											temp = query.substring(orderByIndex + 1);
										}
										countQuery = query.substring(0, j+k-order.length()) + temp;
										break;
									}
								 }
								 else{
									 break;
								 }
							    }
                if (dbName.equals("mssql") && checkPattern(query, "\\s+offset\\s+\\S+\\s+rows") != -1) 
                { //keep the original query when mssql uses offset ... rows
                    countQuery = query;
                }
            }
            countQuery = "select count(*) from(" + countQuery + ") myNewTable";
            rs = stmt.executeQuery(countQuery);
            // The single count value is read as a string and parsed; an empty result gives 0.
            totalRows = rs.next() ? Integer.parseInt(rs.getString(1)) : 0;
        }
        catch (Exception e)
        {
            //the count query failed, so execute the original query directly
            stmt.executeQuery(query);
        }
        finally
        {

            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO, " ", e);
                }
            }

        }
        return totalRows;
    }

    /**
     * Rewrites the query to return rows start to start+range-1 while respecting any LIMIT, OFFSET,
     * FETCH or TOP the caller wrote. It uses PostgreSQL syntax when the server name is "postgres"
     * and OFFSET/FETCH otherwise. Parsing errors are logged and the query is returned as rewritten
     * up to that point.
     */
    public static String constructQuery(String query, int start, int range)
    {
        String limitstr = "limit";
        String offsetstr = "offset";
        String fetch = "fetch";
        String next = "next";
        String top = "top";
        int offsetValue = 0;
        int limitValue = 0;
        int queryLength = query.length();
        boolean limitflag = false;
        boolean offsetflag = false;
        String dbName = CommonUtil.getDBServerName();
        int index = -1;
        try
        {
            //a negative start is treated as zero
            if (start < 0)
            {
                start = 0;
            }
            // limit and offset keep the requested window; start may grow below when the caller has
            // an OFFSET of their own.
            int limit = range;
            int offset = start;
            
            if (dbName.equals("postgres"))
            {
                // Finds the first "limit" text case-insensitively and requires a
                // whitespace-bounded LIMIT keyword, then reads the number after it.
                if ((index = query.toLowerCase(Locale.ENGLISH).indexOf(limitstr)) != -1)
                {
                    String str = query.substring(index + limitstr.length());
                    if (checkPattern(query, "\\s+limit\\s+") != -1)
                    {
                        str = str.trim();
                        str = str.split(" ")[0];
                        int limitval = Integer.parseInt(str);
                        // The page never runs past the caller's own limit. Example: LIMIT 100 with
                        // start 90 and range 25 gives 100 - 90 = 10 rows; LIMIT 10 with range 25
                        // gives 10.
                        if (limitval < limit)
                        {
                            limit = limitval;
                        }
                        else
                        {
                            if (offset < limitval)
                            {
                                int temp = limitval - offset;
                                limit = (temp < limit) ? temp : limit;
                            }
                        }
                        // j is the end of "limit <n>". The text after the number is kept so a
                        // following OFFSET survives; when the limit ends the query, j equals the
                        // length and nothing is kept.
                        int j = checkPattern(query, "\\s+limit\\s+" + str);
                        String offsetQuery = "";
                        if (j < queryLength)
                        {
                            offsetQuery = query.substring(j + 1);
                        }
                        // limitflag stops a second LIMIT from being appended later.
                        query = query.substring(0, index) + " limit " + limit + " " + offsetQuery;
                        limitflag = true;
                    }
                }
            }

            if ((index = query.toLowerCase(Locale.ENGLISH).indexOf(offsetstr)) != -1)
            {
                String str = query.substring(index + offsetstr.length());
                if (checkPattern(query, "\\s+offset\\s+") != -1)
                {
                    str = str.trim();
                    str = str.split(" ")[0];
                    int offsetval = Integer.parseInt(str);
                    // The caller's offset is shifted by the page start, so OFFSET 20 with start 10
                    // becomes OFFSET 30, while the local offset used for limit clipping keeps 10.
                    start += offsetval;
                    int j = checkPattern(query, "\\s+offset\\s+" + str);
                    String limitquery = "";
                    if (j < queryLength)
                    {
                        limitquery = query.substring(j + 1);
                    }
                    query = query.substring(0, index) + " offset " + start + " " + limitquery;
                    offsetflag = true;
                }
            }

            // SQL Server: n is the end of "fetch next " or "fetch first ", so the number is the
            // first word from n. Example: "... offset 0 rows fetch next 50 rows only" with range
            // 25 becomes "...  fetch next 25 rows only", keeping the remainder after the number.
            if (dbName.equals("mssql"))
            {
                if (checkPattern(query, "\\s+fetch\\s+next\\s+") != -1 || checkPattern(query, "\\s+fetch\\s+first\\s+") != -1)
                {
                    int n = checkPattern(query, "\\s+fetch\\s+next\\s+") != -1 ? checkPattern(query, "\\s+fetch\\s+next\\s+") : checkPattern(query, "\\s+fetch\\s+first\\s+");
                    index = query.toLowerCase(Locale.ENGLISH).indexOf(fetch);
                    String str = "";
                    if (n < queryLength)
                    {
                        str = query.substring(n);
                    }
                    String value = str.split(" ")[0];
                    int limitval = Integer.parseInt(value);
                    if (limitval < limit)
                    {
                        limit = limitval;
                    }
                    else
                    {
                        if (offset < limitval)
                        {
                            int temp = limitval - offset;
                            limit = (temp < limit) ? temp : limit;
                        }
                    }
                    int j = n + value.length();
                    String limitquery = "";
                    if (j < queryLength && j != -1)
                    {
                        limitquery = query.substring(j + 1);
                    }
                    query = query.substring(0, index) + "  fetch next " + limit + " " + limitquery;
                    limitflag = true;
                }
                // TOP n is folded into the limit and then removed. Example: "select top 100 * from
                // t" with start 0 and range 25 becomes "select * from t", and the clause added
                // below supplies FETCH NEXT 25.
                if ((index = query.toLowerCase(Locale.ENGLISH).indexOf(top)) != -1)
                {
                    String str = query.substring(index + top.length());
                    if (checkPattern(query, "\\s+top\\s+") != -1)
                    {
                        str = str.trim();
                        str = str.split(" ")[0];
                        int limitval = Integer.parseInt(str);
                        if (limitval < limit)
                        {
                            limit = limitval;
                        }
                        else
                        {
                            if (offset < limitval)
                            {
                                int temp = limitval - offset;
                                limit = (temp < limit) ? temp : limit;
                            }
                        }
                        int j = checkPattern(query, "\\s+top\\s+" + str);
                        //top doesnt have any correlation offset . So directly remove it as we are using offset and limit
                        query = query.substring(0, index) + query.substring(j + 1);
                    }
                }
            }

            //Set the query
            if (!offsetflag)
            {
                if (dbName.equals("postgres"))
                {
                    query += " offset " + offset;
                }
                else
                {
                    // SQL Server only accepts OFFSET/FETCH after an ORDER BY; ordering by the
                    // constant subquery (SELECT @@version) satisfies that without choosing a real
                    // sort. This branch runs for every server name other than "postgres"; "select
                    // * from t" with start 50 and range 25 ends as "select * from t ORDER BY
                    // (SELECT @@version) offset 50 ROWS FETCH NEXT 25 ROWS ONLY".
                    if (checkPattern(query, "\\s+order\\s+by\\s+") == -1)
                    {
                        query += " ORDER BY (SELECT @@version)";
                    }
                    query += " offset " + offset + " ROWS";
                    query += " FETCH NEXT " + limit + " ROWS ONLY";
                }
            }

            if (!limitflag)
            {
                // PostgreSQL example: "select * from t" with start 50 and range 25 ends as "select
                // * from t offset 50 limit 25".
                if (dbName.equals("postgres"))
                {
                    query += " limit " + limit;
                }
            }

            // On SQL Server a caller's OFFSET skips the block above, so FETCH NEXT is added here
            // unless the fetch rewrite already produced one.
            if (offsetflag && dbName.equals("mssql"))
            {
                if (checkPattern(query, "\\bfetch\\s+next\\b") == -1)
                {
                    query += " FETCH NEXT " + limit + " ROWS ONLY";
                }
            }

        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception at Query limit check" + e);
        }
        return query;
    }

    /**
     * Returns the index just past the first case-insensitive match, or -1 when there is none;
     * callers use it both as a presence test and as a cut position. Example: "a LIMIT 5 x" with
     * "\\s+limit\\s+5" returns 9.
     */
    public static int checkPattern(String query, String pattern)
    {
        int end = -1;
        Pattern r = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = r.matcher(query);
        if (m.find())
        {
            end = m.end();
        }
        return end;

    }

    /**
     * Builds label/value rows for the diagnostics page: install directory, four JVM system
     * properties, process architecture and host name. A failure is logged and the rows added so
     * far are returned, e.g. all but the host name when the local host cannot be resolved.
     */
    public static JSONArray getMachineDetails(ADSResourceBundle rb)
    {

        JSONArray rows = new JSONArray();
        try
        {
            Properties system = System.getProperties();
            JSONObject keys = new JSONObject();
            keys.put("user.name", rb.getString("ads.common.runquery.machine_details.user.name"));
            keys.put("user.language", rb.getString("ads.common.runquery.machine_details.user.language"));
            keys.put("os.name", rb.getString("ads.common.runquery.machine_details.os.name"));
            keys.put("os.version", rb.getString("ads.common.runquery.machine_details.os.version"));

            JSONObject ud = new JSONObject();
            ud.put("key", rb.getString("ads.common.runquery.machine_details.user.dir"));
            String userDir = String.valueOf(system.get("user.dir"));
            // Cuts the working directory at the first "\bin", so a server started from its bin
            // folder reports the folder above it.
            int index = userDir.indexOf("\\bin") != -1 ? userDir.indexOf("\\bin") : userDir.length();
            userDir = userDir.substring(0, index);
            ud.put("val", userDir);
            rows.put(ud);
            // Rows follow the key order JSONUtil.getJSONKeys returns, and each value is read from
            // the system properties under the same key.
            String[] key = JSONUtil.getJSONKeys(keys);
            for (int i = 0; i < key.length; i++)
            {
                JSONObject row = new JSONObject();
                row.put("key", keys.optString(key[i], null));
                row.put("val", system.get(key[i]));
                rows.put(row);
            }
            JSONObject pa = new JSONObject();
            pa.put("key", rb.getString("ads.common.runquery.machine_details.system_arch"));
            pa.put("val", RunQueryHandler.getSystemArch());
            rows.put(pa);
            JSONObject hostName = new JSONObject();
            hostName.put("key", rb.getString("ads.common.runquery.machine_details.host_name"));
            hostName.put("val", InetAddress.getLocalHost().getHostName());
            rows.put(hostName);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage());
        }
        return rows;
    }
    
    /**
     * Adds a row for each build detail whose value is present and skips nulls; labels come from
     * rb. Failures are logged and the rows gathered so far are returned.
     */
    public static JSONArray getBuildDetails(ADSResourceBundle rb){
        JSONArray rows = new JSONArray();
        try
        {  Properties productDetails = new Properties();
            productDetails = CommonUtil.getProductDetails();
            if(CommonUtil.getBuildNumber()!=null){
                JSONObject buildNo = new JSONObject();
                buildNo.put("key", rb.getString("ads.common.runquery.machine_details.build_number"));
                buildNo.put("val",CommonUtil.getBuildNumber());
                rows.put(buildNo);
        
            }
            if(productDetails.getProperty("product.build_type")!=null){
                JSONObject bt = new JSONObject();
                bt.put("key", rb.getString("ads.common.runquery.machine_details.build_type"));
                bt.put("val",String.valueOf(productDetails.getProperty("product.build_type")));
                rows.put(bt);
            }
            if(CommonUtil.getDBServerName()!=null){
                JSONObject db = new JSONObject();
                db.put("key", rb.getString("ads.common.runquery.machine_details.database"));
                db.put("val", CommonUtil.getDBServerName());
                rows.put(db);
            }
            if(CommonUtil.getBuildArchitecture()!=null){
                JSONObject ba = new JSONObject();
                ba.put("key", rb.getString("ads.common.runquery.machine_details.product_processor_arch"));
                ba.put("val",CommonUtil.getBuildArchitecture());
                rows.put(ba);
            }
            if(productDetails.getProperty("product.default_locale")!=null){
                JSONObject dl = new JSONObject();
                dl.put("key", rb.getString("ads.common.runquery.machine_details.product_default_locale"));
                dl.put("val",String.valueOf(productDetails.getProperty("product.default_locale")));
                rows.put(dl);
            }
        }
        catch(Exception e){
             logger.log(Level.INFO, e.getMessage());
    }
        return rows;
    }

    /**
     * Writes a heap dump of reachable objects (live = true) to server.home/logs and records its
     * name in the session as logFile, with logType "binary", for a later downloadLogFile call. The
     * diagnostic interface is loaded by name and dumpHeap is invoked reflectively on the cached
     * proxy. On failure success is absent and message starts with "Error : ".
     */
    public static JSONObject heapDumpHandler(HttpServletRequest request) throws Exception {
        JSONObject ret = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            if (hotspotMBean == null) {
                final String HOTSPOT_BEAN_NAME = "com.sun.management:type=HotSpotDiagnostic";
                Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_BEAN_NAME, clazz);
            } 
            // dumpHeap refuses to write over an existing file, so the name includes the current
            // time in milliseconds.
            String fName = "java_pid_manual_" + System.currentTimeMillis() + ".hprof";
            String fileName = System.getProperty("server.home") + File.separator + "logs" + File.separator +fName; 

            boolean live = true;
            Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            Method m = clazz.getMethod("dumpHeap", String.class, boolean.class);
            m.invoke(hotspotMBean, fileName, live);
            ret.put("success", true);
            ret.put("message",rb.getString("ads.admin.heap_dump_successfull"));
            request.getSession().setAttribute("logFile",fName);
            request.getSession().setAttribute("logType","binary");
        } catch (Exception e) {
            e.printStackTrace();
            ret.put("message","Error : "+e.getMessage());
        }
        return ret;
    }

    /**
     * Formats each thread's name, id, state, full stack (depth Integer.MAX_VALUE) and lock
     * details, using "-" where a thread has no lock, then writes the text to a timestamped file
     * under server.home/logs, replacing any file of that name. The session gets logFile and
     * logType "text" for downloadLogFile; on failure the message has its line breaks removed and
     * success is absent.
     */
    public static JSONObject threadDumpHandler(HttpServletRequest request) throws Exception {
        JSONObject ret = new JSONObject();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            String fName = "";
            StringBuilder dump = new StringBuilder();
            Long time = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss  yyyy:MM:dd");
            String lastmod = format.format(new Date(time));
            dump.append("$ Log is generated at "+lastmod);
            ThreadMXBean threadmxbean = ManagementFactory.getThreadMXBean();
            final ThreadInfo[] threadinfos = threadmxbean.getThreadInfo(threadmxbean.getAllThreadIds(), Integer.MAX_VALUE);
            for (ThreadInfo threadinfo : threadinfos) {
                dump.append("\n\nThread Name:");
                dump.append('"');
                dump.append(threadinfo.getThreadName());
                dump.append("\" ");
                dump.append("\nThread ID:");
                dump.append('"');
                dump.append(threadinfo.getThreadId());
                dump.append("\" ");
                dump.append("\n java.lang.Thread.State: ");
                Thread.State sta = threadinfo.getThreadState();
                dump.append(sta);
                StackTraceElement[] stacktraceElements = threadinfo.getStackTrace();
                for (final StackTraceElement stacktraceElement : stacktraceElements) {
                    dump.append("\n       at ");
                    dump.append(stacktraceElement);
                }
                String lockOwnername= (threadinfo.getLockOwnerName() != null) ? threadinfo.getLockOwnerName() : "-";
                String lockName= (threadinfo.getLockName() != null) ? threadinfo.getLockName() : "-";
                dump.append("\n Lock Owner Name:"+lockOwnername);
                dump.append("\n Lock Name:"+lockName);
                dump.append("\n\n");
            }
            fName = "Thread_Dump_"+time+".txt";
            FileWriter write = new FileWriter(System.getProperty("server.home") + File.separator + "logs" + File.separator +fName, false);
            write.write(dump.toString());
            write.close();
            ret.put("success", true);
            ret.put("message",rb.getString("ads.admin.thread_dump_successfull"));
            request.getSession().setAttribute("logFile",fName);
            request.getSession().setAttribute("logType","text");
            return ret;
            } catch (Exception e) {
            ret.put("message",e.getMessage().toString().replace("\n",""));
            e.printStackTrace();
            return ret;
        }
    }

    /**
     * Streams server.home/logs/<fName> to the response in 4 KB chunks as an attachment, as plain
     * text when type is "text" and binary otherwise. The file is opened before any header is set,
     * so a missing file stops before the response is touched; errors are only logged. Output is
     * closed before input.
     */
    public static void downloadLogFile(String fName , String type,HttpServletResponse response) {
        OutputStream outStream = null;
        InputStream in = null;
        try {
            String logFile = System.getProperty("server.home") + File.separator + "logs" + File.separator +fName;
            in = new BufferedInputStream(new FileInputStream(logFile));
            byte[] buffer = new byte[4096];
            int length;
            if (type.equals("text")) {
                response.setContentType("text/plain");
            }
            else {
                response.setContentType("application/octet-stream");
            }            
            response.setHeader("Content-Disposition", "attachment; filename="+fName);
            outStream = response.getOutputStream();
            while ((length = in.read(buffer)) > 0){
                outStream.write(buffer, 0, length);
            }
          } catch(Exception e){
              logger.log(Level.INFO,e.getMessage());
          } finally {
              if (outStream != null) {
                  try {
                      outStream.close();
                  } catch (Exception e) {
                      logger.log(Level.INFO, " ", e);
                  }
              }
              if (in != null) {
                  try {
                      in.close();
                  } catch (Exception e) {
                      logger.log(Level.INFO, " ", e);
                  }
              }
        }
    }

    /**
     * Uses the authenticator class named by the PRODUCT_AUTHENTICATION_CLASS parameter, or
     * ADSProductAuthenticator when none is set; the named class needs a public no-argument
     * constructor and must be an ADSProductAuthenticator. Any failure, including a class that
     * cannot be loaded, returns false.
     */
    public static boolean isSuperAdmin(HttpServletRequest request)
    {
        boolean isAdmin = false;
        try
        {
            String className = CommonUtil.getProductParamValue(superAdminParam);
            ADSProductAuthenticator authenticator = (className == null) ? new ADSProductAuthenticator() : (ADSProductAuthenticator) Class.forName(className).newInstance();
            isAdmin = authenticator.isProductSuperAdmin(request);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Error in Checking isSuperAdmin");
        }

        return isAdmin;
    }
}

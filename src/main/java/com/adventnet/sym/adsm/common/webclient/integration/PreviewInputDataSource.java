package com.adventnet.sym.adsm.common.webclient.integration;

import com.calvodex.ads.fw.common.templates.namingformat.expressionparser.RandomString;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DebugUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.microsoft.sqlserver.jdbc.SQLServerColumnEncryptionAzureKeyVaultProvider;
import com.microsoft.sqlserver.jdbc.SQLServerColumnEncryptionKeyStoreProvider;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a one-off preview pull from a configured HR or database source into a per-automation
 * preview table. Each source type has an inner listener thread, and the caller polls that thread
 * until it reports completion.
 */
public class PreviewInputDataSource {

    /**
     * Shared by the outer class and every listener. Logger.getLogger returns the same named logger
     * to any other code that asks for "SIMFLogger", so its level and handlers are common to all of
     * that code.
     */
    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
    /**
     * These two lower-case names choose the JDBC listener in processPreviewReport. Inside that
     * listener they also choose the driver class, the URL builder, the select-query builder and
     * the type part of the preview table name.
     */
    private static final String MSSQL = "mssql";
    private static final String ORACLE = "oracle";
    /**
     * Used only in retrieveInformation's joining regex, where its characters are placed inside a
     * character class. On a platform whose separator is "\r\n", either character therefore matches
     * between two page arrays; where it is "\n", only newlines match.
     */
    private static String lineSeparator = System.getProperty("line.separator");
    //HCM Primary columns
    public static String BAMBOO_PRIMARY_COLUMN = "id";
    /**
     * These four names are handed to addRecordsToDB as one-element key lists for incremental
     * comparison. Each must equal a key the listener puts into its records: "wid" is the key the
     * SOAP parser stores from the ID typed WID. The ZPEOPLE and ULTIPRO names are also filled in
     * as fallbacks when the mapped columns did not supply them.
     */
    public static String WORKDAY_PRIMARY_COLUMN = "wid";
    public static String ZPEOPLE_PRIMARY_COLUMN = "employee_id";
    public static String ULTIPRO_PRIMARY_COLUMN = "employeeId";
    
    /**
     * Set only on the success path, already formatted for display. A later failed call on the same
     * instance leaves the earlier value in place, so it belongs to the most recent successful call
     * and not necessarily to the latest one.
     */
    private String lastGeneratedTime = "";
    /**
     * Holds a resource-bundle message for the latest failure that sets one. A successful call does
     * not clear it, so after a false result followed by a true one the old message is still
     * returned by getErrorMessage.
     */
    private String errorMsg = "";
    
    /**
     * Compared as count + 1 <= 3, so a new preview starts only while at most two are counted as
     * running. A fourth concurrent call gets the limit-exceeded message and returns false without
     * building a listener.
     */
    private static final int NO_OF_CONCURRENT_PREVIEW_PROCESS_LIMIT = 3;
    /**
     * Static, so the count is shared by all instances of this class in the JVM and outlives a
     * single call. Each increment in processPreviewReport is paired with the decrement in the
     * finally block that follows it.
     */
    private static volatile int previewProcessCount = 0;

    /**
     * Picks the listener for dataSourceType, starts it, and blocks the calling thread until it
     * reports completion. Returns true only when the run finished without a connection failure;
     * getErrorMessage and getLastGenerationTime hold the outcome for the caller. A dataSyncOption
     * of 0 means incremental sync and any other value means full sync; a null dataSyncOption
     * throws and is swallowed by the outer catch, so the method returns false.
     */
    public Boolean processPreviewReport (Long loginId, Long automationId, int configId, String dataSourceType, Integer dataSyncOption, AdventNetResourceBundle rb) {
        // Boxed, and starts false. It becomes true only when the polling loop sees the listener
        // finish, and it is set back to false when the listener reports a connection failure. It
        // is therefore the method's result on every path that does not return early.
        Boolean isProcessCompleted = false;
        // Defaults to full sync. Only a dataSyncOption of exactly 0 switches to incremental sync,
        // where only records reported as changed against the generated comparison table are
        // written.
        Boolean isFullSync = true;
        try {
            // isEmpty is tested first, so an empty type never reaches isAppIntegrationEnabled. A
            // null type throws here; the outer catch then returns false, and the running count is
            // never touched.
            if (!dataSourceType.isEmpty() && ADMPAPIUtil.isAppIntegrationEnabled(dataSourceType)) {
                // The count check and the increment are two separate steps on a volatile int with
                // no lock. Two callers can both pass the check, so the limit of 3 is a soft cap
                // and not a strict one.
                if(previewProcessCount + 1 <= NO_OF_CONCURRENT_PREVIEW_PROCESS_LIMIT){
                    // Incremented just before the try whose finally decrements it. Each pass
                    // through this branch therefore adds and removes exactly one, even when
                    // building or running the listener throws.
                    ++previewProcessCount;
                    try {

                    // Decided before the listener is built, because every listener copies
                    // isFullSync into its own field in its constructor.
                    if(dataSyncOption.intValue() == 0) {
                        isFullSync = false;
                    }
                    // Preview details are registered before the listener runs. The
                    // connection-failure branch below removes them again, so the rest of the
                    // system only sees a preview record after a successful run.
                    PreviewInputDataSourceUtil.addPreviewGenerationDetails(automationId, configId, dataSourceType);
                    // Stays null if a listener constructor throws. The exception then skips start
                    // and polling, the finally still decrements the count, and the outer catch
                    // leads to a false return.
                    PreviewInputDataSourceListener previewListener = null;
                    // MSSQL and Oracle are matched case-insensitively here, but
                    // DBInputDataSourcePreview then compares its own dbType with equals. The two
                    // checks agree only when the stored type is exactly "mssql" or "oracle".
                    if (dataSourceType.equalsIgnoreCase(MSSQL) || dataSourceType.equalsIgnoreCase(ORACLE)) {
                        // The JDBC listener opens its connection and loads its mappings in its
                        // constructor on the calling thread, so a slow database delays this call
                        // even before the thread starts.
                        previewListener = new DBInputDataSourcePreview(configId, automationId, isFullSync);
                    } else if ((dataSourceType.equalsIgnoreCase("workday")) && (!ADMPExternalDSCache.isCustomApplication(dataSourceType))) {
                        // Each HR branch also requires that the type is not registered as a custom
                        // application. A custom app named like one of these falls through to the
                        // final else and is previewed through its webhooks instead.
                        previewListener = new  WorkdayInputDataSourcePreview(configId, automationId, isFullSync);
                    } else if ((dataSourceType.equalsIgnoreCase("zPeople")) && (!ADMPExternalDSCache.isCustomApplication(dataSourceType))) {
                        previewListener = new  ZpeopleInputDataSourcePreview(configId, automationId, isFullSync);
                    } else if ((dataSourceType.equalsIgnoreCase("ultipro")) && (!ADMPExternalDSCache.isCustomApplication(dataSourceType))) {
                        previewListener = new UltiproInputDataSourcePreview(configId, automationId, isFullSync);
                    } else if ((dataSourceType.equalsIgnoreCase("bambooHR")) && (!ADMPExternalDSCache.isCustomApplication(dataSourceType))) {
                        previewListener = new BambooHRInputDataSourcePreview(configId, automationId, isFullSync);
                    } else if (dataSourceType.equalsIgnoreCase("integratedCSV")) {
                        // The integrated CSV branch is chosen by name alone, without the
                        // custom-application check the HR branches make.
                        previewListener = new CSVInputDataSourcePreview(configId, automationId, isFullSync,dataSourceType, rb);
                    } else {
                        // Any other enabled type, and any HR type registered as a custom
                        // application, is previewed through the webhooks configured for its config
                        // id.
                        previewListener = new ExternalInputDataSourcePreview(configId, automationId, isFullSync,dataSourceType, rb);
                    }
                    
                    // Calling start() assumes PreviewInputDataSourceListener is a Thread that
                    // calls run(). The completion flag is then read by polling, not by join().
                    previewListener.start();
                    // There is no timeout, so a listener whose run() never sets its completion
                    // flag blocks this caller forever. Every run() shown sets the flag as its last
                    // statement, outside its try blocks.
                    while (!isProcessCompleted) {
                        //wait for process to be completed
                        Thread.sleep(200);
                        // Each poll reads the listener's own completion field. The call therefore
                        // returns no sooner than 200 ms after start, and about 200 ms at most
                        // after the listener sets its flag.
                        isProcessCompleted = previewListener.getProcessCompletionStatus();
                    }
                    // The decrement runs in the finally block below, so it also happens when a
                    // listener constructor throws or Thread.sleep is interrupted.
                    
                    // Every listener reports its interrupted or failure flag through
                    // getConnectionFailureStatus. The error text used here is the database-read
                    // message even for the HCM and CSV sources.
                    if (previewListener.getConnectionFailureStatus()) {
                        // Overwrites the true left by the polling loop, so that the method reports
                        // failure to its caller.
                        isProcessCompleted = false;
                        // Undoes the registration made before the listener was built, because this
                        // run produced no usable preview.
                        PreviewInputDataSourceUtil.removePreviewGenerationDetails(automationId, configId, dataSourceType);
                        errorMsg = rb.getString("admp.workflow.robo_requester.history.excep_in_reading_from_db");
                    } else {
                        // The same millis value is stored raw and also formatted with the login
                        // user's date format for display, so the stored time and the shown time
                        // match.
                        Long currentTimeMillis = System.currentTimeMillis();
                        // Stored as the millisecond count in text, for example "1714567890123".
                        // The display value below is formatted from the same number.
                        PreviewInputDataSourceUtil.updateLastGenerationTime(automationId, configId, dataSourceType, currentTimeMillis.toString());
                        lastGeneratedTime = DateTimeUtil.getDateFormat(loginId).format(new Date(currentTimeMillis));
                    }
                    } finally {
                        previewProcessCount--;
                    }
                } else {
                    //No of concurrent Preview generation process is more than the limit NO_OF_CONCURRENT_PREVIEW_PROCESS_LIMIT, so this new process is not allowed.
                    isProcessCompleted = false;
                    // The count was not incremented on this path, so nothing needs undoing. No
                    // listener is built and no preview details are registered.
                    errorMsg = rb.getString("admp.auto.automation.text.integration_preview_report_limit_exceeded");
                }
            } else {
                //Integration is disabled or the data source type is empty.
                errorMsg = rb.getString("admp.auto.automation.text.integration_disabled_cant_proceed");
                // This path returns directly, so previewProcessCount is never touched when
                // integration is disabled.
                return false;
            }
        }catch(Exception e) {
            // Exceptions are swallowed here. The method then returns whatever isProcessCompleted
            // held, which is false unless the polling loop had already finished.
            e.printStackTrace();
        }
        // True only when the polling loop finished and the listener reported no connection
        // failure. Every early failure and every caught exception leaves it false.
        return isProcessCompleted;
    }
    
    /**
     * Empty until a call on this instance succeeds. The value is the generation time, formatted
     * with the login user's date format.
     */
    public String getLastGenerationTime(){
        return lastGeneratedTime;
    }
    
    /**
     * Empty until a call takes one of the failure paths that set a message. Exceptions caught in
     * processPreviewReport leave the message unchanged, so a false result can come with an empty
     * message.
     */
    public String getErrorMessage(){
        return errorMsg;
    }

    /**
     * Preview listener for MSSQL and Oracle tables. It reads a limited set of columns straight
     * over JDBC and writes them as string columns into the preview table.
     */
    protected class DBInputDataSourcePreview extends PreviewInputDataSourceListener {

        /**
         * Connection and table settings read by key, such as SERVER_NAME, PORT_NUMBER, USER_NAME,
         * PASSWORD and INPUT_TABLE_NAME. Hashtable.get returns null for a missing key, which the
         * URL and query builders pass on as is.
         */
        Hashtable<String, String> configData = null;
        /**
         * Kept per listener object. Each new preview listener therefore tries to register the
         * key-vault provider again, while the registration itself goes to the SQL Server driver's
         * static registry.
         */
        private boolean isKeyStoreProviderRegistered = false;
        /**
         * Primary key columns of the input table, or the columns flagged IS_PRIMARY in the mapping
         * table when the database reports none. run() adds the first entry to the selected
         * columns, and the whole list is the incremental-sync key.
         */
        ArrayList<String> primaryKeyList = null;
        int configId;
        Long automationId;
        /**
         * Cached JDBC connection. getConnection returns it unchanged whenever it is non-null, and
         * the finally block in run() closes it when run() finishes.
         */
        Connection connection = null;
        /**
         * Generic attribute to database column, with accountStatus stored under
         * userAccountControl. getUpdatedValue looks up userAccountControl in this map to find the
         * column whose values it converts.
         */
        Hashtable mappingDataLDAPvsDB = new Hashtable();
        Hashtable mappingDataDBvsLDAP = new Hashtable();
        /**
         * The DB_COLUMN of every TPIntegrationAttrMapping row for this config. getEssentialColumns
         * adds all of them to the selected columns.
         */
        HashSet<String> configuredDBColumns = new HashSet();
        /**
         * The columns that are selected and read from each row. getEssentialColumns rebuilds this
         * set, and the set then also decides the preview table's columns through
         * getColumnsPropertiesList.
         */
        HashSet<String> essentialColumns = new HashSet();
        boolean isFullSync = true;
        /**
         * One Hashtable per result row, keyed by database column name, holding trimmed and
         * status-converted values. addRecords writes it and reads its size to choose between
         * rebuilding and clearing the preview table.
         */
        ArrayList recordList;
        /**
         * Reported to the caller through getConnectionFailureStatus. It is set for a null
         * connection, for any query or read error, and for any error that escapes the inner block
         * in run().
         */
        boolean processInterrupted = false;
        boolean processCompleted = false;
        /**
         * Read from DBDataSourceUtil for the config. It chooses the driver class, the URL builder,
         * the query builder and the type part of the preview table name.
         */
        String dbType = null;

        /**
         * Failures after the connection check are printed and swallowed, so the object is still
         * built. A null connection sets processInterrupted, which run() keeps, and run() then
         * fails on the null connection inside its own try.
         */
        public DBInputDataSourcePreview (int confId, Long automationId, boolean isFullSync) throws Exception {
            this.configId = confId;
            this.automationId = automationId;
            this.isFullSync = isFullSync;
            // Read before the config details. A null value makes the first equals in the try below
            // throw, so the listener is still built, but with no connection and empty mappings.
            this.dbType = DBDataSourceUtil.getDBType(this.configId);
            this.configData = DBDataSourceUtil.getConfigDetails(this.configId);
            this.recordList = new ArrayList();
            this.primaryKeyList = new ArrayList();
            try {
                // The data-source objects created here are discarded at once. Only their
                // constructors' side effects are wanted.
                if (this.dbType.equals(MSSQL)) {
                    new MSSQLInputDataSource(this.configId, null, null);
                } else if (this.dbType.equals(ORACLE)) {
                    new OracleInputDataSource(this.configId, null, null);
                }

                // getConnection returns the cached connection when there is one. For Oracle,
                // getOracleUrlString has already set this.connection while probing, and then
                // closed it in its finally block.
                this.connection = this.getConnection();
                if (connection == null){
                    this.processInterrupted = true;//Connection Issue
                    // The exception text is a resource key and is only printed by the catch below.
                    // The throw also skips both mapping loads, so a listener without a connection
                    // has empty mappings.
                    throw new Exception("admp.auto.integ.thirdparty.connection_issue");
                }
                // Loads both directions of the generic-to-database map from
                // TPIntegrationAttrMapping for this config. mappingDataLDAPvsDB from this load is
                // the map run() later passes to getUpdatedValue.
                this.initAttrMappingForDBSource("GENERIC_COLUMN", "DB_COLUMN", this.mappingDataLDAPvsDB, this.mappingDataDBvsLDAP, this.configId, "TPIntegrationAttrMapping");
                // Reads the configured columns from the same mapping table, one per row's
                // DB_COLUMN. This happens only after a connection exists, because the earlier
                // throw skips it.
                this.configuredDBColumns = this.getConfigColumns();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run () {
            try {
                // Declared outside the inner try so that the finally can close whatever was opened
                // before a failure.
                ResultSet rs = null;
                Statement stmt = null;
                try {
                        // Throws when the constructor left connection null. The catch then marks
                        // the run interrupted, and nothing is written to the preview table.
                        stmt = this.connection.createStatement();
                        String selectQuery = "";
                        // INPUT_TABLE_NAME is preferred over TABLE_NAME. getEssentialColumns and
                        // the query builders read only INPUT_TABLE_NAME, so a config with only
                        // TABLE_NAME gets primary keys for one name and a query for a null name.
                        String sqlTableName = this.configData.containsKey("INPUT_TABLE_NAME") ? this.configData.get("INPUT_TABLE_NAME") : (this.configData.get("TABLE_NAME"));
                        // Looked up on the same connection before the column list is built,
                        // because both the selected columns and the incremental-sync key depend on
                        // the primary keys.
                        this.primaryKeyList = getDBPrimaryKeys(sqlTableName);
                        // Throws IndexOutOfBounds when neither the database metadata nor the
                        // mapping table gives a primary key. The catch below then marks the run as
                        // interrupted.
                        this.essentialColumns.add(primaryKeyList.get(0));
                        int rs_size = 0;
                        Iterator itr = this.configuredDBColumns.iterator();
                        // The loop stops once the set holds 6 columns (the check is <= 5 before
                        // each add). The set built here is discarded, because getEssentialColumns
                        // clears and rebuilds essentialColumns before the query is made.
                        while (itr.hasNext() && this.essentialColumns.size() <= 5) {
                            String columnName = (String) itr.next();
                            if (!essentialColumns.contains(columnName)) {
                                this.essentialColumns.add(columnName);
                            }
                        }
                        // getEssentialColumns runs as an argument here and replaces
                        // essentialColumns with the configured columns, the primary keys and every
                        // NOT NULL column. The read loop below then iterates that rebuilt set.
                        if (this.dbType.equals(MSSQL)) {
                            selectQuery = this.getMSSQLSelectQuery(this.getEssentialColumns());
                        } else if (this.dbType.equals(ORACLE)) {
                            selectQuery = this.getOracleSelectQuery(this.getEssentialColumns());
                        }

                        // One statement runs the whole select. The query has no row limit or
                        // filter, so every row of the input table is read into recordList before
                        // anything is written.
                        rs = stmt.executeQuery(selectQuery);

                        while (rs.next()) {
                            // A new Hashtable for each row. Hashtable cannot hold null values, so
                            // a null cell is left out of the record rather than stored.
                            Hashtable record = new Hashtable();
                            for (String columnName : this.essentialColumns) {
                                // Null cells are left out of the record rather than stored as
                                // empty. addRecordsToDB later writes "" for any key that is
                                // absent.
                                if (rs.getString(columnName) != null) {
                                    // Values are trimmed before getUpdatedValue, so a status cell
                                    // of " Yes " is compared as "yes". getString is called a
                                    // second time here to fetch the value after the null check.
                                    String columnValue = getUpdatedValue(columnName, rs.getString(columnName).trim(), this.mappingDataLDAPvsDB);
                                    record.put(columnName, columnValue);
                                }
                            }
                        // Every row is added, even one whose cells were all null. The record count
                        // therefore equals the row count of the result set.
                        recordList.add(record);
                        rs_size++;
                    }
                    // Records are written only after the whole result set has been read. Any read
                    // error skips the preview-table update completely.
                    addRecords();
                } catch (SQLException e) {
                    // Both catches only mark the run interrupted and print the trace. The finally
                    // still closes the result set, the statement and the connection.
                    this.processInterrupted = true;//Query or Connection Issue
                    e.printStackTrace();
                } catch (Exception e) {
                    this.processInterrupted = true;//Query or Connection Issue
                    e.printStackTrace();
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    // The connection is closed on every path. A second run() on the same object
                    // reuses the closed cached connection, because getConnection does not check
                    // isClosed.
                    if (connection != null) {
                        // close() can throw SQLException. That exception leaves this inner finally
                        // and reaches the outer catch, which marks the run interrupted even when
                        // the records were already written.
                        connection.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reached only by exceptions raised in the inner finally, because the inner
                // catches take everything thrown in the inner try.
                this.processInterrupted = true;//Unknown error
            }
            // Set last and outside both try blocks, so the polling caller is released on every
            // path out of run().
            this.processCompleted = true;
        }
        
        /**
         * Rebuilds the preview table from scratch when there are records. With zero records it
         * only clears the rows of an existing table, so the old schema stays.
         */
        private void addRecords () throws Exception{
            // The preview table name is derived from the automation, the config and dbType, so
            // each automation and config pair has a table of its own.
            String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(this.automationId, configId, dbType);
            // addRecords is reached only after the whole result set was read without error, so
            // here the record count alone decides between rebuilding the table and clearing it.
            if (this.recordList.size() > 0) {
                // May be null when the automation has no schedule. In that case the comparison
                // table name keeps only the config id, for example "IntegrationDBRecords_7".
                Long scheduleId = AutomationUtil.getSchedulerId(this.automationId);
                // The scheduler id, when present, becomes part of the name of the generated table
                // used for incremental comparison. Example: config 7 with schedule 12 gives
                // "IntegrationDBRecords_7_12".
                String generatedTableName = "IntegrationDBRecords_" + this.configId;
                if(scheduleId != null) {
                    generatedTableName = "IntegrationDBRecords_" + this.configId + "_" + scheduleId;
                }
                // Built from essentialColumns as rebuilt by getEssentialColumns. The table
                // therefore gets one string column for each selected column, plus the generated
                // UNIQUE_ID.
                JSONObject columnProps = this.getColumnsPropertiesList();
                // An empty HashMap keeps the raw DB_COLUMN names. They match the record keys here,
                // because this listener keys its records by database column name.
                HashSet<String> mappedDbColList = PreviewInputDataSource.this.getAdvncConfigColumns(configId,"TPIntegrationAttrMapping", "DB_COLUMN",new HashMap());
                // The table is dropped before createTable because createTable skips creation when
                // a definition already exists. Without the drop, columns that changed between runs
                // would not be picked up.
                if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                    DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                }
                // createTable returns false only when building the table throws. The old table has
                // already been dropped at that point, so a false result leaves no preview table at
                // all.
                boolean isCreated = PreviewInputDataSource.this.createTable(reportPreviewTableName, columnProps);
                if (isCreated) {
                    // The primary key list from run() becomes the incremental-sync key. With full
                    // sync, every record is inserted.
                    PreviewInputDataSource.this.addRecordsToDB(reportPreviewTableName, this.recordList, columnProps, this.isFullSync, generatedTableName, mappedDbColList, this.primaryKeyList);
                }
            } else if( (this.recordList.size() == 0) && (DynamicTableUtil.isTableExists(reportPreviewTableName))) {
                // Null criteria deletes every row but keeps the table and its columns, so an empty
                // read leaves an empty table with the old schema.
                DataAccess.delete(reportPreviewTableName, (Criteria) null);
            }
        }

        /**
         * Returns the cached connection when one is set, otherwise opens a new one. Returns null
         * when the connection fails, after logging the message.
         */
        private Connection getConnection () {
            if (this.connection != null) {
                return connection;
            }
            try {
                // Credentials come from the stored config. A null user or password is passed to
                // DriverManager as is.
                String userName = this.configData.get("USER_NAME");
                String password = this.configData.get("PASSWORD");
                // For Oracle, the URL builder itself makes up to two test connections before the
                // connection below is opened.
                String url = this.dbType.equals(MSSQL) ? this.getMSSQLUrlString() : this.getOracleUrlString();
                // Class.forName loads the driver class so that DriverManager can find it. A
                // missing driver throws ClassNotFoundException, which the catch below turns into a
                // null result.
                String driverClass = this.dbType.equals(MSSQL) ? "com.microsoft.sqlserver.jdbc.SQLServerDriver" : "oracle.jdbc.driver.OracleDriver";
                // register Driver
                Class.forName(driverClass);
                //register keystore for azure
                if (this.dbType.equals(MSSQL) && configData.containsKey("IS_DATA_ENCRYPTED") && configData.get("IS_DATA_ENCRYPTED").equalsIgnoreCase("true")) {
                    // Throws NullPointerException when encryption is on and KEYSTORE_PROVIDER is
                    // missing. The catch below turns that into a null connection.
                    if (configData.get("KEYSTORE_PROVIDER").equalsIgnoreCase("azure")) {
                        // Registers only when both the client id and the key are present. Missing
                        // values skip registration silently, and the encrypted-column setting is
                        // still appended below.
                        registerAzureKeyStoreProvider(configData.get("AZURE_CLIENT_ID"), configData.get("AZURE_CLIENT_KEY"));
                    }
                    // Added after the URL's own properties, which SQL Server URLs separate with
                    // semicolons. It is appended whenever IS_DATA_ENCRYPTED is "true", even when
                    // the keystore provider is not azure.
                    url = url + ";columnEncryptionSetting=Enabled;";
                }
                // Get a connection
                Connection conn = DriverManager.getConnection(url, userName, password);
                // The new connection is returned without being cached here. The constructor stores
                // it in this.connection, and run() later uses and closes that connection.
                return conn;
            } catch (Exception e) {
                // Only the message is logged at SEVERE. The full stack trace goes to standard
                // error.
                PreviewInputDataSource.sIMFLogger.log(Level.SEVERE, "Exception occured while connecting DB. Error message: " + e.getMessage());
                e.printStackTrace();
            }
            // A null result makes the constructor mark the run interrupted and skip loading the
            // mappings.
            return null;
        }

        /**
         * Fills both directions of the generic-to-database column map for this config.
         * "accountStatus" is stored as "userAccountControl" so that getUpdatedValue can find the
         * status column.
         */
        private void initAttrMappingForDBSource (String localColumn, String sourceColumn, Hashtable mappingDataLDAPvsDB, Hashtable mappingDataDBvsLDAP, int configId, String tableName) {
            // Renames accountStatus to userAccountControl in both maps. Every other generic name
            // is stored unchanged.
            Hashtable customAttribToLDAPMapping = new Hashtable();
            customAttribToLDAPMapping.put("accountStatus", "userAccountControl");
            
            try {

                Table table = Table.getTable(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                // Filters the mapping table on CONFIG_ID against configId and selects all columns,
                // so both the generic name and the database column are available for each row.
                Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), (Object) configId, 0);
                query.setCriteria(criteria);

                query.addSelectColumn(Column.getColumn(null, "*"));
                DataObject dataObject = (CommonUtil.getPersistence(new boolean[0])).get(query);
                // An empty mapping throws here, and the catch below prints it. Both maps then stay
                // empty, which leaves getUpdatedValue inactive.
                if (dataObject.isEmpty()) {
                    throw new Exception("No rows found for config id " + configId + "' in table 'TPIntegrationAttrMapping'");
                }

                // Rows come in the order the framework returns them. When a DB_COLUMN or a generic
                // name repeats, the last row wins in the map keyed by it.
                Iterator it = dataObject.getRows(tableName, (Criteria) null);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    // Hashtable.put throws on a null key or value. A row with a null in either
                    // column therefore ends the loop in the catch, keeping the rows already added.
                    String ldapValue = (String) r.get(localColumn);
                    String dbColumn = (String) r.get(sourceColumn);

                    // Example: GENERIC_COLUMN "accountStatus" with DB_COLUMN "STATUS" gives
                    // {STATUS=userAccountControl} here and {userAccountControl=STATUS} in the
                    // other map. getUpdatedValue then converts the values read from STATUS.
                    if (customAttribToLDAPMapping.containsKey(ldapValue)) {
                        mappingDataDBvsLDAP.put(dbColumn, customAttribToLDAPMapping.get(ldapValue));
                    } else {
                        mappingDataDBvsLDAP.put(dbColumn, ldapValue);
                    }

                    if (customAttribToLDAPMapping.containsKey(ldapValue)) {
                        mappingDataLDAPvsDB.put(customAttribToLDAPMapping.get(ldapValue), dbColumn);
                    } else {
                        mappingDataLDAPvsDB.put(ldapValue, dbColumn);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the DB_COLUMN of every mapping row for this config. A read failure is printed,
         * and the empty or partly filled set is returned instead of an exception.
         */
        private HashSet<String> getConfigColumns () {
            HashSet colList = new HashSet();
            try {
                Criteria criteria = new Criteria(Column.getColumn("TPIntegrationAttrMapping", "CONFIG_ID"), configId, 0);
                DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get("TPIntegrationAttrMapping", criteria);
                if (dataObject != null) {
                    Iterator it = dataObject.getRows("TPIntegrationAttrMapping");
                    while (it.hasNext()) {
                        Row row = (Row) it.next();
                        colList.add((String) row.get("DB_COLUMN"));
                    }
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            return colList;
        }
        
        
        /**
         * Registers the Azure Key Vault provider once for this object. The registration goes to a
         * static driver registry, so it affects all SQL Server connections in the JVM.
         */
        private void registerAzureKeyStoreProvider (String azureClientID, String azureClientKey) {
            // The flag is set only after a registration succeeds, so a failed attempt is tried
            // again on this object's next call.
            if (!isKeyStoreProviderRegistered && (azureClientID != null && azureClientKey != null)) {
                try {
                    SQLServerColumnEncryptionAzureKeyVaultProvider akvProvider = new SQLServerColumnEncryptionAzureKeyVaultProvider(azureClientID, azureClientKey);
                    Map<String, SQLServerColumnEncryptionKeyStoreProvider> keyStoreMap = new HashMap();
                    keyStoreMap.put(akvProvider.getName(), akvProvider);
                    SQLServerConnection.registerColumnEncryptionKeyStoreProviders(keyStoreMap);
                    isKeyStoreProviderRegistered = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reads primary keys from JDBC metadata and accepts "schema.table" names. A name with more
         * than one dot keeps only the second part. The HashSet removes duplicate key columns but
         * loses their order.
         */
        private ArrayList getDBPrimaryKeys (String inputTableName) {
            // Starts empty, so a failure before the metadata read falls through to the
            // mapping-table fallback.
            ArrayList<String> pkList = new ArrayList();
            ResultSet primaryKeyRS = null;
            try {
                DatabaseMetaData meta = this.connection.getMetaData();
                // A null catalog means the catalog is not used to narrow the JDBC lookup. The
                // schema stays null for an unqualified name, so a table of that name in any schema
                // can match.
                String catalogName = null;
                String schemaName = null;
                String tableName = "";
                // Example: "hr.employees" gives schema "hr" and table "employees". "employees"
                // alone keeps a null schema.
                if (inputTableName.contains(".")) {
                    schemaName = inputTableName.split("\\.")[0];
                    tableName = inputTableName.split("\\.")[1];
                } else {
                    tableName = inputTableName;
                }
                // getPrimaryKeys returns one row for each key column, and the name is read from
                // its COLUMN_NAME field.
                primaryKeyRS = meta.getPrimaryKeys(catalogName, schemaName, tableName);
                HashSet dBPKeysSet = new HashSet();
                while (primaryKeyRS.next()) {
                    dBPKeysSet.add(primaryKeyRS.getString("COLUMN_NAME"));
                }
                // The list order follows HashSet iteration. For a composite key, the element run()
                // takes first is therefore not tied to its position in the key.
                pkList = new ArrayList(dBPKeysSet);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (primaryKeyRS != null) {
                    try {
                        primaryKeyRS.close();
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Falls back to the columns flagged IS_PRIMARY in the mapping table when the database
            // reports no primary key, such as for a view or a table without a key.
            if (pkList.size() == 0) {
                pkList = getPKListInAttrMapping();
            }
            return pkList;
        }
        
        private ArrayList getPKListInAttrMapping () {
            // A set, so a DB_COLUMN flagged IS_PRIMARY on several rows appears only once in the
            // returned list.
            Set<String> hash_Set = new HashSet();
            try {
                //Only the columns flagged as primary in the mapping table are considered as PK
                String tableName = "TPIntegrationAttrMapping";
                Table table = Table.getTable(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), (Object) configId, 0);
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn(null, "*"));
                // Uses the same CONFIG_ID filter as the other mapping reads, and selects all
                // columns so that both IS_PRIMARY and DB_COLUMN can be read.
                DataObject dataObject = (CommonUtil.getPersistence(new boolean[0])).get(query);
                Iterator it = dataObject.getRows(tableName, (Criteria) null);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    // Unboxing throws when IS_PRIMARY is null. That ends the whole loop and can
                    // return a partial list.
                    if ((Boolean) r.get("IS_PRIMARY")) {
                        hash_Set.add((String) r.get("DB_COLUMN"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new ArrayList(hash_Set);
        }
        
        private String getMSSQLUrlString () {
            // All values come from configData. MSSQLDataSourceUtil builds the URL from the server,
            // port, domain, database, instance and authentication type. The user name is read only
            // for the native-authentication test.
            String serverName = this.configData.get("SERVER_NAME");
            String port = this.configData.get("PORT_NUMBER");
            String instanceName = configData.get("INSTANCE_NAME");
            String databaseName = configData.get("DATABASE_NAME");
            String domainName = configData.get("DOMAIN_NAME");
            String authenticationType = configData.get("AUTHENTICATION_TYPE");
            String username = this.configData.get("USER_NAME");
            String password = this.configData.get("PASSWORD");

            // An authentication type that MSSQLDataSourceUtil classes as native is rewritten to
            // "native" before the URL is built.
            if (MSSQLDataSourceUtil.isNativeAuthentication(authenticationType, username)){
                authenticationType = "native";
            }

            String url = MSSQLDataSourceUtil.getConnectionUrl(serverName, port, domainName, databaseName, instanceName, authenticationType);
            return url;
        }

        /**
         * Tries instance-name types 1 and then 2, and keeps the URL of the first one that
         * connects. When both fail, the type 2 URL is returned anyway.
         */
        private String getOracleUrlString () {

            String serverName = this.configData.get("SERVER_NAME");
            String port = this.configData.get("PORT_NUMBER");
            String sid = this.configData.get("SID");
            String username = this.configData.get("USER_NAME");
            String password = this.configData.get("PASSWORD");
            String databaseName = this.configData.get("DATABASE_NAME");

            String url = "";
            // The two instance-name types are tried in the fixed order 1, then 2.
            ArrayList<Integer> dbInstanceNameTypes = new ArrayList(Arrays.asList(new Integer[] {Integer.valueOf(1), Integer.valueOf(2)}));
            for (Integer dbInstanceNameType : dbInstanceNameTypes){
                //Tries each instance name type until a connection can be made.
                try {
                    // A new URL is built for each type. url keeps the last URL built when neither
                    // type connects, which is the type 2 URL.
                    url = OracleDataSourceUtil.getUrlString(serverName, port, sid, dbInstanceNameType);

                    String driverClass = "oracle.jdbc.driver.OracleDriver";
                    // register Driver
                    Class.forName(driverClass);
                    // The test connection is stored in this.connection and then closed in finally.
                    // The constructor's getConnection later returns this closed object instead of
                    // opening a fresh one.
                    this.connection = DriverManager.getConnection(url, username, password);
                    // DriverManager.getConnection throws rather than returning null, so this break
                    // is reached only after a successful test connection. The finally still runs
                    // on break and closes that connection.
                    if (this.connection != null){
                        break;
                    }
                } catch (Exception e) {
                    // A failed type is only printed, and the loop moves on to the next type.
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        try {
                            this.connection.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return url;
        }
        
        /**
         * Rebuilds essentialColumns as the configured columns plus the primary keys plus every NOT
         * NULL column of the input table. NOT NULL columns are included, presumably so the preview
         * rows carry them too.
         */
        private HashSet<String> getEssentialColumns(){
                ResultSet resultSet = null;
                try {
                    DatabaseMetaData meta = this.connection.getMetaData();
                    String sqlTableName = this.configData.get("INPUT_TABLE_NAME");
                    ArrayList<String> notNullColumnsList = new ArrayList<>();
                    this.essentialColumns.clear();
                    this.essentialColumns.addAll(this.configuredDBColumns);
                    this.essentialColumns.addAll(this.primaryKeyList);
                    String generatedTableName = "IntegrationDBRecords_" + this.configId;
                    String colName;
                    // The metadata lookup passes no schema, so a "schema.table" name is matched
                    // literally and normally finds no columns.
                    resultSet = meta.getColumns(null, null, sqlTableName, "%");
                    // getColumns was called with the column pattern "%", which matches every
                    // column of the table. Each column's nullability is read from IS_NULLABLE.
                    while(resultSet.next()){
                        colName = resultSet.getString("COLUMN_NAME");
                        String isNullable = resultSet.getString("IS_NULLABLE");
                        // JDBC IS_NULLABLE can be "YES", "NO" or empty, so an empty value, meaning
                        // unknown, is counted as NOT NULL here.
                        if(!isNullable.equalsIgnoreCase("yes") ){
                            notNullColumnsList.add(colName);
                        }
                    }
                    essentialColumns.addAll(notNullColumnsList);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (resultSet != null) {
                        try {
                            resultSet.close();
                        } catch (java.sql.SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Returns the field itself, so the query builder and the read loop in run()
                // iterate the same set object.
                return essentialColumns;
        }
        
        /**
         * Every preview column is declared as a 250-character non-null string, whatever its source
         * type.
         */
        private JSONObject getColumnsPropertiesList() {
            // Keyed by column name. createTable reads DB_COLUMN, DATA_TYPE, LENGTH and ISNULLABLE
            // from each entry to define the matching column.
            JSONObject upColumns = new JSONObject();
            Iterator itr = this.essentialColumns.iterator();
            String colName;
            while (itr.hasNext()) {
                colName = (String)itr.next();
                JSONObject props = new JSONObject();
                props.put("DB_COLUMN", colName);
                // 1 is the type that getMickeyColumnType turns into CHAR, and it is the only type
                // for which createTable applies LENGTH.
                props.put("DATA_TYPE", 1); //string type
                props.put("LENGTH", 250);
                // All preview columns are declared NOT NULL. addRecordsToDB writes "" for any
                // value a record lacks, so no column is left without a value.
                props.put("ISNULLABLE", false);
                upColumns.put(colName, props);
            }
            return upColumns;
        }
        
        /**
         * Builds the column list from the set's toString(). Example: [a, b] becomes "a, b", then
         * the parts "a" and " b", which are trimmed. A column name that contains a comma would be
         * split wrongly.
         */
        private String getMSSQLSelectQuery (HashSet configuredDBColumns) {
            StringBuilder query = new StringBuilder();
            // A set's toString has the form "[a, b, c]", so the bracket trim and the comma split
            // give the column names back. The set's iteration order decides the order of the
            // selected columns.
            String selectColumns = configuredDBColumns.toString();
            selectColumns = selectColumns.substring(1, selectColumns.lastIndexOf(']'));
            String[] columnsToQuery = selectColumns.split(",");
            StringBuffer queryColumns = new StringBuffer();
            // Looked up once for each query. Every selected column needs an entry in this type
            // map, because each fragment is built from the column's type.
            JSONObject columnTypeMap = DBDataSourceUtil.getColumnNameVsTypeMapping(this.configId);
            for (String columnName : columnsToQuery) {
                columnName = columnName.trim();
                // A column with no type in the map makes prepareQueryColumnForMSSQL call
                // toLowerCase on null. The exception stops the whole query.
                String queryColumn = prepareQueryColumnForMSSQL((String) columnTypeMap.get(columnName), columnName);
                // Each fragment ends with a comma. The last comma is cut once after the loop.
                queryColumns.append(queryColumn);
            }
            String inputTableName = this.configData.get("INPUT_TABLE_NAME");
            String schemaName = "dbo";
            String tableName = "";
            // Using 'dbo' as default schema name. ${schema_name}.${table_name} can also be mentioned in the input table name field.
            if (inputTableName.contains(".")) {
                schemaName = inputTableName.split("\\.")[0];
                // The split with limit 2 keeps any further dots inside the table part. Example:
                // "hr.emp.v1" gives schema [hr] and table [emp.v1].
                tableName = inputTableName.split("\\.", 2)[1];
            } else {
                tableName = inputTableName;
            }
            // Example: "emp" gives "[dbo].[emp]", and "hr.emp" gives "[hr].[emp]".
            String qualifiedTableName = "[" + schemaName + "]" + "." + "[" + tableName + "]";
            // Removes the trailing comma left by the last column fragment.
            selectColumns = queryColumns.substring(0, queryColumns.length() - 1);
            // Example result: "select [id],CONVERT(VARCHAR,[hired],120)[hired] from [dbo].[emp] ",
            // where hired is a datetime column.
            query.append("select " + selectColumns + " from " + qualifiedTableName + " ");
            return query.toString();
        }

        private String prepareQueryColumnForMSSQL (String dataType, String columnName) {
            // Square brackets let names that contain spaces or reserved words be selected.
            columnName = "[" + columnName + "]";
            String result = "";
            // Lower-casing lets a type stored in any case, such as "DateTime", match the cases
            // below.
            dataType = dataType.toLowerCase();
            switch (dataType) {
                case "date":
                case "datetime":
                case "datetime2":
                case "datetimeoffset":
                case "smalldatetime":
                    // Style 120 gives text like "2024-05-01 13:45:00". The converted value keeps
                    // the original column name as its alias, so rs.getString(columnName) still
                    // finds it.
                    result = "CONVERT(VARCHAR," + columnName + ",120)" + columnName + ",";
                    break;
                default:
                    // Every other type is selected as it is and read back as text with getString.
                    result = columnName + ",";
                    break;
            }
            return result;
        }

        /**
         * Unlike the MSSQL builder, the table name from the config is used as given, without
         * quoting or a default schema.
         */
        private String getOracleSelectQuery (HashSet configuredDBColumns) {
            StringBuilder query = new StringBuilder();
            // Uses the same toString-and-split parsing as the MSSQL builder, so the same rules
            // about set order and commas in names apply.
            String selectColumns = configuredDBColumns.toString();
            selectColumns = selectColumns.substring(1, selectColumns.lastIndexOf(']'));
            String[] columnsToQuery = selectColumns.split(",");
            StringBuffer queryColumns = new StringBuffer();
            JSONObject columnTypeMap = DBDataSourceUtil.getColumnNameVsTypeMapping(this.configId);
            for (String columnName : columnsToQuery) {
                columnName = columnName.trim();
                String queryColumn = prepareQueryColumnForOracle((String) columnTypeMap.get(columnName), columnName);
                queryColumns.append(queryColumn);
            }
            selectColumns = queryColumns.substring(0, queryColumns.length() - 1);
            // Example: columns id and name with INPUT_TABLE_NAME "HR.EMP" give select "id","name"
            // from HR.EMP.
            query.append("select " + selectColumns + " from " + this.configData.get("INPUT_TABLE_NAME") + "");
            return query.toString();
        }

        private String prepareQueryColumnForOracle (String dataType, String columnName) {
            // Double quotes are used to treat case sensitive columns as is.
            columnName = "\"" + columnName + "\"";
            String result = "";
            // The date cases are the same type names the MSSQL builder uses. A type stored as
            // "DATE" lower-cases to "date" and is converted; any other name falls to the default
            // branch.
            dataType = dataType.toLowerCase();
            switch (dataType) {
                case "date":
                case "datetime":
                case "datetime2":
                case "datetimeoffset":
                case "smalldatetime":
                    // In Oracle, "MM" is month and "dd" is day. The alias keeps the quoted
                    // original name so the result column can be found by name.
                    result = "TO_CHAR(" + columnName + ", 'MM-dd-yyyy') " + columnName + ",";
                    break;
                default:
                    result = columnName + ",";
                    break;
            }
            return result;
        }

        @Override
        public boolean getProcessCompletionStatus () {
            return this.processCompleted;
        }
        
        @Override
        public boolean getConnectionFailureStatus() {
            return this.processInterrupted;
        }
    }

    /**
     * Workday preview listener. It pages through Get_Workers over SOAP, flattens each worker into
     * Properties keyed by table column, and writes them to the preview table.
     */
    protected class WorkdayInputDataSourcePreview extends PreviewInputDataSourceListener {

        private final String serviceVersion = "v27.2";
        int configId;
        /**
         * Table column to generic attribute for this config. initMappingDataDB fills it from
         * WorkdayIntegAttrMapping, and run() passes it to getUpdatedValue for every value.
         */
        Hashtable localMapping;
        /**
         * Keys are the names stored in the mapping table's WD_COLUMN; values are preview-table
         * column names. The values are also the keys that every record is built from in run().
         */
        HashMap mappingDBvsDisplay;
        /**
         * One Properties object for each accepted worker, in response order across all pages.
         */
        ArrayList<Properties> parsedUsersList;
        /**
         * The worker currently being parsed. parsePersonalData, parseEmploymentData and
         * parseOrganizationData all write into it, so it must be replaced before each worker.
         */
        Properties userProperties;
        Integer totalWorkersReceived;
        SOAPConnectionFactory soapConnectionFactory;
        SOAPConnection soapConnection;
        /**
         * Loaded by setCredentials from the first WorkdayAccountDetails row. All three stay null
         * when that table is empty, and requests are then built with null credentials and a null
         * endpoint.
         */
        String tenantId;
        String password;
        String endpointURL;
        /**
         * A null or 0 value switches the hire-date check off for every worker, whatever
         * WORKDAY_VALIDATE_HIRE_DATE says.
         */
        Integer effectiveDateRange;
        /**
         * Both start at 1, so the first loop test passes. Each parsed response then overwrites
         * them with its Total_Pages and Page values.
         */
        Integer totalResponsePages = 1;
        Integer currentResponsePage = 1;
        /**
         * Only the first value; run() sets the page size to 999 before any request is sent.
         */
        String noOfRecordsPerResponse = "1";
        /**
         * Starts true and is set true again whenever a Hire_Date is present. Only the hire-date
         * check sets it to false.
         */
        boolean validHireDate = true;
        ArrayList recordList = new ArrayList();
        boolean processCompleted = false;
        /**
         * Set only when a page still fails after all retries are used. It neither stops paging nor
         * prevents writing, and processPreviewReport reads it as the failure status.
         */
        boolean connectionFailure = false;
        Long automationId = null;
        boolean isFullSync = true;

        public WorkdayInputDataSourcePreview (int confId, Long automationId, boolean isFullSync) throws Exception {
            this.configId = confId;
            this.localMapping = new Hashtable();
            this.parsedUsersList = new ArrayList();
            this.userProperties = new Properties();
            this.mappingDBvsDisplay = new HashMap();
            this.totalWorkersReceived = 0;
            this.automationId = automationId;
            this.isFullSync = isFullSync;
            // A failure creating the SOAP factory or loading the column map is printed, and the
            // constructor carries on.
            try {
                this.soapConnectionFactory = SOAPConnectionFactory.newInstance();
                this.soapConnection = this.soapConnectionFactory.createConnection();
                this.mappingDBvsDisplay = WorkdayUtil.getDisplayVsTableColumnsMapping();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.setCredentials();
            // Runs after setCredentials, so the account row is loaded before the mapping.
            PreviewInputDataSource.this.initMappingDataDB("GENERIC_COLUMN", "WD_COLUMN", this.localMapping, this.configId, "WorkdayIntegAttrMapping", this.mappingDBvsDisplay);
        }

        @Override
        public void run () {
            try {
                // First time the response will tell us how many pages it has to send.
                // We loop through each page and parse them.
                try {
                    // A new SOAP connection is created here as well as in the constructor. The
                    // constructor's connection is replaced and never closed.
                    this.soapConnection = this.soapConnectionFactory.createConnection();
                    // Paging state is reset here, so values left from construction or an earlier
                    // run do not carry into this one.
                    totalResponsePages = 1;
                    currentResponsePage = 1;
                    // Each request asks for up to 999 workers per page through the Count element.
                    noOfRecordsPerResponse = "999";
                    int retryCounter = 0;
                    // totalResponsePages starts at 1 so the first request goes out. After that it
                    // is replaced by the Total_Pages value from each response.
                    while (this.currentResponsePage <= totalResponsePages) {
                        try {
                            // Each call builds a fresh request for currentResponsePage and blocks
                            // until the endpoint answers.
                            SOAPMessage soapResponse = this.soapConnection.call(createGetWorkersRequest(this.tenantId, this.password), this.endpointURL);
                            // Parsing overwrites totalResponsePages and currentResponsePage from
                            // the response. A response reporting Page 2 of 3 therefore leads to a
                            // request for page 3 next.
                            parseGetWorkersResponse(soapResponse);
                        } catch (Exception e) {
                            // Up to 3 retries in total for the whole run, each after a 15-second
                            // wait. The page number is stepped back so the same page is asked for
                            // again. After the third retry a failure is recorded and paging moves
                            // on to the next page.
                            if (retryCounter < 3) {
                                retryCounter++;
                                --currentResponsePage;
                                Thread.sleep(15000);
                            } else {
                                this.connectionFailure = true;
                                e.printStackTrace();
                            }
                        }
                        // Example: Total_Pages 3 gives requests for pages 1, 2 and 3. After page 3
                        // the counter becomes 4, and the loop ends.
                        ++currentResponsePage;

                    }

                    HashMap attrMapping = this.mappingDBvsDisplay;
                    // Every mapped Workday column goes into each record, using "" when a value is
                    // missing. This keeps the column set the same for all rows.
                    ArrayList<String> wdTableColumnList = new ArrayList(attrMapping.values());
                    // Only workers that passed the hire-date check are in parsedUsersList, so
                    // skipped workers get no record.
                    for (Properties userProps : this.parsedUsersList) {
                        Hashtable record = new Hashtable();
                        for (String wdColumnName : wdTableColumnList) {
                            //Append values
                            if (userProps.get(wdColumnName) != null) {
                                // The value is trimmed and then passed through getUpdatedValue
                                // with the table-column mapping.
                                String columnValue = getUpdatedValue(wdColumnName, ((String) userProps.get(wdColumnName)).trim(), this.localMapping);
                                record.put(wdColumnName, columnValue);
                            } else {
                                //Missing values are stored as empty strings so that the column is present in the record.
                                record.put(wdColumnName, "");
                            }
                        }
                        this.recordList.add(record);
                    }
                    // Runs even when a page finally failed. Workers from the pages that did parse
                    // are written, and processPreviewReport still reports the failure afterwards.
                    addRecords();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closes the connection created at the top of run(). A close failure is
                        // only printed.
                        soapConnection.close();
                    } catch (SOAPException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set after the SOAP connection is closed and outside every try, so the polling caller
            // is released on all paths.
            this.processCompleted = true;
        }
        
        private void addRecords () throws Exception{
            // The table name uses the literal type "workday", not the spelling the caller passed.
            String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(this.automationId, configId, "workday");
            if (this.recordList.size() > 0) {
                // The table name depends only on the scheduler id and not on configId. When there
                // is no schedule the name ends in "null".
                String generatedTableName = "IntegrationDBRecords_wd_" + AutomationUtil.getSchedulerId(this.automationId);
                // Column definitions come from WorkdayUtil. The table layout therefore does not
                // depend on which fields the mapping configures.
                JSONObject columnProps = WorkdayUtil.getColumnsPropertiesList();
                // WD_COLUMN names are turned into table column names through mappingDBvsDisplay,
                // so the incremental comparison uses the same names as the records.
                HashSet<String> mappedDbColList = PreviewInputDataSource.this.getAdvncConfigColumns(configId,"WorkdayIntegAttrMapping","WD_COLUMN",this.mappingDBvsDisplay);
                if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                    DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                }
                // Workday rows are matched between runs on the worker's WID.
                ArrayList<String> pkList = new ArrayList<String>(Arrays.asList(PreviewInputDataSource.WORKDAY_PRIMARY_COLUMN));
                // createTable builds the table only when no definition exists, which the drop
                // above guarantees.
                boolean isCreated = PreviewInputDataSource.this.createTable(reportPreviewTableName, columnProps);
                if (isCreated) {
                    PreviewInputDataSource.this.addRecordsToDB(reportPreviewTableName, this.recordList, columnProps, this.isFullSync, generatedTableName, mappedDbColList, pkList);
                }
            } else if( (this.recordList.size() == 0) && (DynamicTableUtil.isTableExists(reportPreviewTableName))) {
                DataAccess.delete(reportPreviewTableName, (Criteria) null);
            }
        }

        private void setCredentials () {
            try {
                // Reads the whole account table with no criteria, and only the first row is used.
                DataObject workdayDataObj = (CommonUtil.getPersistence(new boolean[0])).get("WorkdayAccountDetails", (Criteria) null);
                if (!workdayDataObj.isEmpty()) {
                    Row wdCredRow = workdayDataObj.getFirstRow("WorkdayAccountDetails");
                    this.tenantId = (String) wdCredRow.get("WORKDAY_TENANT_ID");
                    this.password = (String) wdCredRow.get("PASSWORD");
                    this.endpointURL = (String) wdCredRow.get("ENDPOINT_URL");
                    this.effectiveDateRange = (Integer) wdCredRow.get("EFFECTIVE_DATE_RANGE");
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds one Get_Workers request for the page in currentResponsePage, so it must be
         * rebuilt for each page.
         */
        public SOAPMessage createGetWorkersRequest (String tenantId, String password) throws Exception {
            //Create empty SOAP Message with header content
            MessageFactory messageFactory = MessageFactory.newInstance();
            // SAAJ builds the envelope. The header gets the common elements and the authentication
            // element, and the body gets one Get_Workers_Request.
            SOAPMessage soapMessage = messageFactory.createMessage();
            SOAPPart soapPart = soapMessage.getSOAPPart();
            SOAPEnvelope envelope = soapPart.getEnvelope();
            // The body elements below are all created with the bsvc prefix declared here.
            envelope.addNamespaceDeclaration("bsvc", "urn:com.workday/bsvc");
            envelope.addNamespaceDeclaration("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");

            SOAPHeader workersReqHeader = envelope.getHeader();

            WorkdayUtil.addCommonHeader(workersReqHeader);
            // Tenant and password are placed in the header by WorkdayUtil. Both are null when no
            // account row exists.
            WorkdayUtil.addAuthenticationElement(workersReqHeader, tenantId, password);

            //SOAP Body
            SOAPBody workersReqBody = envelope.getBody();
            SOAPElement requestRoot = workersReqBody.addChildElement("Get_Workers_Request", "bsvc");

            // The API version is fixed by serviceVersion. The element names parsed below must
            // exist in that version.
            requestRoot.addAttribute(new QName("urn:com.workday/bsvc", "version", "bsvc"), this.serviceVersion);

            // Children are added in the order request criteria, response filter, response group.
            addRequestCriteria(requestRoot);

            addResponseFilter(requestRoot);

            addResponseGroup(requestRoot);

            MimeHeaders headers = soapMessage.getMimeHeaders();
            headers.addHeader("Content-Type", "text/xml; charset=utf-8");
            // An empty SOAPAction header is sent with every request, next to the text/xml content
            // type.
            headers.addHeader("SOAPAction", "");
            // saveChanges applies the MIME headers and part changes to the message before it is
            // sent.
            soapMessage.saveChanges();

            // In debug mode the whole request, including the authentication header, is written to
            // standard output.
            if (DebugUtil.isDebugModeEnabled()) {
                System.out.print("Request SOAP Message = ");
                soapMessage.writeTo(System.out);
                System.out.println();
            }

            return soapMessage;
        }

        private void addRequestCriteria (SOAPElement requestRoot) throws Exception {
            // Inactive workers, employees and contingent workers are all requested, and workers in
            // subordinate organizations are included.
            SOAPElement criteriaElement = requestRoot.addChildElement("Request_Criteria", "bsvc");
            criteriaElement.addChildElement("Include_Subordinate_Organizations", "bsvc").addTextNode("true");
            criteriaElement.addChildElement("Exclude_Inactive_Workers", "bsvc").addTextNode("false");
            criteriaElement.addChildElement("Exclude_Employees", "bsvc").addTextNode("false");
            criteriaElement.addChildElement("Exclude_Contingent_Workers", "bsvc").addTextNode("false");
        }

        /**
         * The effective date and the entry date are both today's local date as yyyy-MM-dd. Page
         * and Count come from the paging fields.
         */
        private void addResponseFilter (SOAPElement requestRoot) throws Exception {
            String currentDate = "";
            // A new formatter is made for each request in the JVM's default time zone, so the date
            // is the server's local date.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            currentDate = dateFormat.format(date);
            SOAPElement criteriaElement = requestRoot.addChildElement("Response_Filter", "bsvc");
            String targetDate = currentDate;
            // The effective date and the entry date-time are the same string. effectiveDateRange
            // does not change the request; it is used only in the hire-date check.
            criteriaElement.addChildElement("As_Of_Effective_Date", "bsvc").addTextNode(targetDate);
            criteriaElement.addChildElement("As_Of_Entry_DateTime", "bsvc").addTextNode(currentDate);
            // The page number comes from the field, which run() and the response parser keep in
            // step.
            criteriaElement.addChildElement("Page", "bsvc").addTextNode(Integer.toString(this.currentResponsePage));
            criteriaElement.addChildElement("Count", "bsvc").addTextNode(noOfRecordsPerResponse);
        }

        private void addResponseGroup (SOAPElement requestRoot) throws Exception {
            // The sections switched on here include reference, personal, employment, organization
            // and user account data. The parser reads Worker_Reference, Personal_Data,
            // Employment_Data and Organization_Data, and the many other flags are off or excluded.
            SOAPElement responseGroupElement = requestRoot.addChildElement("Response_Group", "bsvc");
            responseGroupElement.addChildElement("Include_Reference", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Include_Personal_Information", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Include_Additional_Jobs", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Employment_Information", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Include_Compensation", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Organizations", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Organization_Support_Role_Data", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Location_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Cost_Centers", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Exclude_Cost_Center_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Companies", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Exclude_Company_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Matrix_Organizations", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Pay_Groups", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Regions", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Exclude_Region_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Supervisory_Organizations", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Exclude_Teams", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Custom_Organizations", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Include_Roles", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Management_Chain_Data", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Multiple_Managers_in_Management_Chain_Data", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Benefit_Enrollments", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Benefit_Eligibility", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Related_Persons", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Qualifications", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Employee_Review", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Goals", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Development_Items", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Skills", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Photo", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Worker_Documents", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Transaction_Log_Data", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Subevents_for_Corrected_Transaction", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Subevents_for_Rescinded_Transaction", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Succession_Profile", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Talent_Assessment", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Employee_Contract_Data", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Collective_Agreement_Data", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Probation_Period_Data", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Feedback_Received", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_User_Account", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Include_Career", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Account_Provisioning", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Background_Check_Data", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Include_Contingent_Worker_Tax_Authority_Form_Information", "bsvc").addTextNode("false");
            responseGroupElement.addChildElement("Exclude_Funds", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Fund_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Grants", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Grant_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Business_Units", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Business_Unit_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Programs", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Program_Hierarchies", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Gifts", "bsvc").addTextNode("true");
            responseGroupElement.addChildElement("Exclude_Gift_Hierarchies", "bsvc").addTextNode("true");
        }

        /**
         * Reads the paging counters first, and then workers. A worker whose parse throws is
         * skipped, and totalWorkersReceived still counts it.
         */
        public void parseGetWorkersResponse (SOAPMessage soapResponse) throws Exception {
            if (DebugUtil.isDebugModeEnabled()) {
                // In debug mode the full response, with each worker's personal data, is also
                // copied to standard output.
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                Source sourceContent = soapResponse.getSOAPPart().getContent();
                System.out.print("\nResponse SOAP Message = ");
                StreamResult result = new StreamResult(System.out);
                transformer.transform(sourceContent, result);
            }

            SOAPBody responseBody = soapResponse.getSOAPBody();

            // A body without Get_Workers_Response gives null, and the next lookup on that null
            // throws. run() therefore treats the call as a failed page.
            SOAPElement getWorkersResponse = getFirstSOAPElementByName(responseBody, "Get_Workers_Response");
            SOAPElement responseData = getFirstSOAPElementByName(getWorkersResponse, "Response_Data");
            // The paging counters are read from Response_Results, which sits beside Response_Data.
            SOAPElement responseResults = getFirstSOAPElementByName(getWorkersResponse, "Response_Results");

            if (responseResults != null) {
                // Assumes Total_Pages and Page are present whenever Response_Results is. An empty
                // value sets the counter to 0, which ends the paging loop after this page.
                String responseResultsVals = getFirstSOAPElementByName(responseResults, "Total_Pages").getValue();
                this.totalResponsePages = (!responseResultsVals.isEmpty()) ? Integer.parseInt(responseResultsVals) : 0;
                responseResultsVals = getFirstSOAPElementByName(responseResults, "Page").getValue();
                this.currentResponsePage = (!responseResultsVals.isEmpty()) ? Integer.parseInt(responseResultsVals) : 0;

            }

            if (responseData != null) {
                // Each direct child of Response_Data is treated as one worker.
                Iterator<SOAPElement> iterator = responseData.getChildElements();
                // A do-while placed after an explicit hasNext, so that an empty Response_Data can
                // be logged instead.
                if (iterator.hasNext()) {
                    do {
                        try {
                            ++totalWorkersReceived;
                            // A fresh Properties object for each worker. The parse helpers write
                            // into this field rather than taking it as an argument.
                            userProperties = new Properties();

                            // next() is inside the try, so a failure anywhere in this worker skips
                            // only this worker, and the loop goes on.
                            SOAPElement worker = iterator.next();
                            SOAPElement workerReference = getFirstSOAPElementByName(worker, "Worker_Reference");
                            if (workerReference != null) {
                                // Only ID children in the bsvc namespace are read, and only the
                                // one typed WID is kept, under the key "wid".
                                Iterator<SOAPElement> iterator2 = workerReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                                while (iterator2.hasNext()) {
                                    SOAPElement workerReferenceId = iterator2.next();
                                    String workerReferenceIdType = workerReferenceId.getAttributeValue(new QName("urn:com.workday/bsvc", "type"));
                                    if ((workerReferenceIdType != null) && workerReferenceIdType.equals("WID")) {
                                        userProperties.put("wid", workerReferenceId.getValue());
                                    }
                                }
                            }
                            SOAPElement workerData = getFirstSOAPElementByName(worker, "Worker_Data");
                            if (workerData != null) {
                                // Worker_ID is required. A Worker_Data without it throws here, and
                                // the catch below skips the worker.
                                String workerId = getFirstSOAPElementByName(workerData, "Worker_ID").getValue();
                                userProperties.put("worker_id", workerId);
                                // User_ID is optional and is stored only when the element is
                                // present.
                                SOAPElement userIdElement = getFirstSOAPElementByName(workerData, "User_ID");
                                if (userIdElement != null) {
                                    String userId = userIdElement.getValue();
                                    userProperties.put("user_id", userId);
                                }

                                // Every parsed worker gets a random password of its own.
                                userProperties.put("password", RandomString.generatePassword());

                                // The personal, employment and organization sections are each
                                // parsed only when present, and each parser writes into
                                // userProperties.
                                SOAPElement personalData = getFirstSOAPElementByName(workerData, "Personal_Data");
                                if (personalData != null) {
                                    parsePersonalData(personalData);
                                }

                                SOAPElement employmentData = getFirstSOAPElementByName(workerData, "Employment_Data");
                                if (employmentData != null) {
                                    parseEmploymentData(employmentData);
                                }

                                SOAPElement organizationData = getFirstSOAPElementByName(workerData, "Organization_Data");
                                if (organizationData != null) {
                                    parseOrganizationData(organizationData);
                                }
                            }
                            // validHireDate is an object field that is set to true only when a
                            // Hire_Date exists. A worker with no Hire_Date keeps the previous
                            // worker's result.
                            if (validHireDate) {
                                // Each accepted worker's Properties object is kept. The next
                                // worker gets a new object, so entries already in the list are not
                                // changed.
                                this.parsedUsersList.add(userProperties);
                            }
                        } catch (Exception e) {
                            // A failed worker is printed, and the rest of the page is still
                            // parsed.
                            e.printStackTrace();
                        }

                    } while (iterator.hasNext());
                } else {
                    // An empty Response_Data is logged, and the paging counters stay as read
                    // above.
                    PreviewInputDataSource.sIMFLogger.log(Level.INFO, "No worker data available");
                }
            }
        }

        private void parsePersonalData (SOAPElement personalData) {
            // Only the first Name_Data, the first Legal_Name_Data and the first Name_Detail_Data
            // are read.
            SOAPElement nameData = getFirstSOAPElementByName(personalData, "Name_Data");
            if (nameData != null) {
                SOAPElement legalNameData = getFirstSOAPElementByName(nameData, "Legal_Name_Data");
                if (legalNameData != null) {
                    SOAPElement nameDetail = getFirstSOAPElementByName(legalNameData, "Name_Detail_Data");
                    if (nameDetail != null) {
                        // Formatted_Name is read as an attribute of Name_Detail_Data, not as a
                        // child element.
                        if (nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name")) != null) {
                            String legalName = nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name"));
                            userProperties.put("legal_name", legalName);
                        }

                        // Each name part is looked up twice, once for the presence check and once
                        // for the value. An empty element gives a null value and is skipped.
                        if (getFirstSOAPElementByName(nameDetail, "First_Name") != null) {
                            String firstName = getFirstSOAPElementByName(nameDetail, "First_Name").getValue();
                            if (firstName != null) {
                                userProperties.put("first_name", firstName);
                            }
                        }
                        if (getFirstSOAPElementByName(nameDetail, "Middle_Name") != null) {
                            String middleName = getFirstSOAPElementByName(nameDetail, "Middle_Name").getValue();
                            if (middleName != null) {
                                userProperties.put("middle_name", middleName);
                            }
                        }
                        if (getFirstSOAPElementByName(nameDetail, "Last_Name") != null) {
                            String lastName = getFirstSOAPElementByName(nameDetail, "Last_Name").getValue();
                            if (lastName != null) {
                                userProperties.put("last_name", lastName);
                            }
                        }
                    }
                }

                // Preferred names follow the legal-name parse, with keys prefixed "preferred_".
                SOAPElement preferredNameData = getFirstSOAPElementByName(nameData, "Preferred_Name_Data");
                if (preferredNameData != null) {
                    SOAPElement nameDetail = getFirstSOAPElementByName(preferredNameData, "Name_Detail_Data");
                    if (nameDetail != null) {
                        if (nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name")) != null) {
                            String preferredName = nameDetail.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Name"));
                            userProperties.put("preferred_name", preferredName);
                        }

                        if (getFirstSOAPElementByName(nameDetail, "First_Name") != null) {
                            String firstName = getFirstSOAPElementByName(nameDetail, "First_Name").getValue();
                            if (firstName != null) {
                                userProperties.put("preferred_first_name", firstName);
                            }
                        }

                        if (getFirstSOAPElementByName(nameDetail, "Middle_Name") != null) {
                            String middleName = getFirstSOAPElementByName(nameDetail, "Middle_Name").getValue();
                            if (middleName != null) {
                                userProperties.put("preferred_middle_name", middleName);
                            }
                        }
                        if (getFirstSOAPElementByName(nameDetail, "Last_Name") != null) {
                            String lastName = getFirstSOAPElementByName(nameDetail, "Last_Name").getValue();
                            if (lastName != null) {
                                userProperties.put("preferred_last_name", lastName);
                            }
                        }

                    }
                }
            }

            // Only the first Contact_Data and its first Address_Data are read, so a worker with
            // several addresses gets the first one.
            SOAPElement contactData = getFirstSOAPElementByName(personalData, "Contact_Data");
            if (contactData != null) {
                SOAPElement addressData = getFirstSOAPElementByName(contactData, "Address_Data");
                if (addressData != null) {

                    if (getFirstSOAPElementByName(addressData, "Postal_Code") != null) {
                        String postalCode = getFirstSOAPElementByName(addressData, "Postal_Code").getValue();
                        if (postalCode != null) {
                            userProperties.put("postal_code", postalCode);
                        }
                    }

                    if (getFirstSOAPElementByName(addressData, "Municipality") != null) {
                        String municipality = getFirstSOAPElementByName(addressData, "Municipality").getValue();
                        if (municipality != null) {
                            userProperties.put("municipality", municipality);
                        }
                    }

                    // Example: IDs typed ISO_3166-1_Numeric-3_Code and ISO_3166-1_Alpha-3_Code
                    // fill "country_code" and "country". IDs of any other type are ignored.
                    SOAPElement countryRef = getFirstSOAPElementByName(addressData, "Country_Reference");
                    if (countryRef != null) {
                        Iterator<SOAPElement> iterator = countryRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement countryData = iterator.next();
                            if ((countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Numeric-3_Code")) {
                                userProperties.put("country_code", countryData.getValue());
                            }
                            if ((countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Alpha-3_Code")) {
                                userProperties.put("country", countryData.getValue());
                            }
                        }
                    }

                    if (getFirstSOAPElementByName(addressData, "Country_Region_Descriptor") != null) {
                        String region = getFirstSOAPElementByName(addressData, "Country_Region_Descriptor").getValue();
                        if (region != null) {
                            userProperties.put("region", region);
                        }
                    }

                    // Lines are read in order, and a later line of the same type overwrites
                    // "street" or "state". ADDRESS_LINE_1 is matched with exact case, while STREET
                    // and STATE ignore case.
                    Iterator<SOAPElement> iterator = addressData.getChildElements(new QName("urn:com.workday/bsvc", "Address_Line_Data"));
                    while (iterator.hasNext()) {
                        SOAPElement eachAddressLineData = iterator.next();
                        // Throws when an address line has no Type attribute. The exception drops
                        // the whole worker through the catch in parseGetWorkersResponse.
                        if (eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equals("ADDRESS_LINE_1") || eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STREET")) {
                            userProperties.put("street", eachAddressLineData.getValue());
                        }
                        if (eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STATE")) {
                            userProperties.put("state", eachAddressLineData.getValue());
                        }
                    }
                }

                // Only the first Phone_Data is read.
                SOAPElement phoneData = getFirstSOAPElementByName(contactData, "Phone_Data");
                if (phoneData != null) {
                    String phoneNumber = phoneData.getAttributeValue(new QName("urn:com.workday/bsvc", "Formatted_Phone"));
                    // Stored even when the attribute is missing. Properties throws on a null
                    // value, so a missing Formatted_Phone drops the worker.
                    userProperties.put("phone_number", phoneNumber);
                }

                // Every Email_Address_Data is parsed, so a later WORK or HOME address overwrites
                // an earlier one of the same type.
                Iterator<SOAPElement> iterator = contactData.getChildElements(new QName("urn:com.workday/bsvc", "Email_Address_Data"));
                while (iterator.hasNext()) {
                    parseEmailAddressSoapElement(iterator.next());
                }

                SOAPElement webAddressData = getFirstSOAPElementByName(contactData, "Web_Address_Data");
                if (webAddressData != null) {
                    if (getFirstSOAPElementByName(webAddressData, "Web_Address") != null) {
                        String webAddress = getFirstSOAPElementByName(webAddressData, "Web_Address").getValue();
                        if (webAddress != null) {
                            userProperties.put("web_address", webAddress);
                        }
                    }
                }
            }
        }

        private void parseEmailAddressSoapElement (SOAPElement soapElement) {
            SOAPElement emailAddress = getFirstSOAPElementByName(soapElement, "Email_Address");
            // Throws when an Email_Address element is missing. WORK and HOME addresses are kept
            // and other usage types are ignored.
            String emailAddressValue = emailAddress.getValue();
            // A present but empty address is stored as "".
            emailAddressValue = (emailAddressValue == null) ? "" : emailAddressValue;
            SOAPElement usageData = getFirstSOAPElementByName(soapElement, "Usage_Data");
            if (usageData != null) {
                SOAPElement typeData = getFirstSOAPElementByName(usageData, "Type_Data");
                if (typeData != null) {
                    SOAPElement typeReference = getFirstSOAPElementByName(typeData, "Type_Reference");
                    if (typeReference != null) {
                        Iterator<SOAPElement> iterator = typeReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement emailTypeData = iterator.next();
                            // Only an ID typed Communication_Usage_Type_ID decides the usage, and
                            // its value is compared ignoring case.
                            if ((emailTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && emailTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Communication_Usage_Type_ID")) {
                                String emailType = emailTypeData.getValue();
                                if (emailType != null) {
                                    if (emailType.equalsIgnoreCase("WORK")) {
                                        userProperties.put("email_address", emailAddressValue);
                                    } else if (emailType.equalsIgnoreCase("HOME")) {
                                        userProperties.put("home_email_address", emailAddressValue);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        private void parseEmploymentData (SOAPElement employmentData) {
            // Only the first Worker_Job_Data is read; additional jobs were switched off in the
            // request's response group.
            SOAPElement workerJobData = getFirstSOAPElementByName(employmentData, "Worker_Job_Data");
            // Workday dates look like "2024-05-01-07:00". Here the "-07:00" offset is read as
            // hh:mm, a clock time, and not as a zone.
            String defaultDateFormat = "yyyy-MM-dd-hh:mm";
            // One SimpleDateFormat, lenient by default, is shared by the hire-date and
            // termination-date parses in this call.
            DateFormat inputDateFormat = new SimpleDateFormat(defaultDateFormat);
            if (workerJobData != null) {
                SOAPElement positionData = getFirstSOAPElementByName(workerJobData, "Position_Data");
                if (positionData != null) {
                    if (getFirstSOAPElementByName(positionData, "Position_Title") != null) {
                        // Stored as "title". The department split below runs on the same value.
                        String position = getFirstSOAPElementByName(positionData, "Position_Title").getValue();
                        if (position != null) {
                            userProperties.put("title", position);
                        }
                        // The department is the text after the last comma in the title. Example:
                        // "Engineer, Platform" gives " Platform", with its leading space.
                        String[] splitedPosition = position.split(",");
                        // A title without a comma sets no department, so a mapped department
                        // column gets "" for that worker.
                        if (splitedPosition.length > 1) {
                            userProperties.put("department", splitedPosition[splitedPosition.length - 1]);
                        }
                    }

                    if (getFirstSOAPElementByName(positionData, "Business_Title") != null) {
                        String position = getFirstSOAPElementByName(positionData, "Business_Title").getValue();
                        if (position != null) {
                            userProperties.put("business_title", position);
                        }
                    }
                    // The employee type comes from the ID typed Employee_Type_ID. IDs of other
                    // types under this reference are ignored.
                    SOAPElement workerTypeRef = getFirstSOAPElementByName(positionData, "Worker_Type_Reference");
                    if (workerTypeRef != null) {
                        Iterator<SOAPElement> iterator = workerTypeRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement workerTypeData = iterator.next();
                            if ((workerTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && workerTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Employee_Type_ID")) {
                                String workerType = workerTypeData.getValue();
                                if (workerType != null) {
                                    userProperties.put("employee_type", workerType);
                                }
                            }
                        }
                    }

                    SOAPElement positionTimeTypeRef = getFirstSOAPElementByName(positionData, "Position_Time_Type_Reference");
                    if (positionTimeTypeRef != null) {
                        Iterator<SOAPElement> iterator = positionTimeTypeRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement positionTimeTypeData = iterator.next();
                            if ((positionTimeTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && positionTimeTypeData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Position_Time_Type_ID")) {
                                String positionTimeType = positionTimeTypeData.getValue();
                                if (positionTimeType != null) {
                                    userProperties.put("position_time_type", positionTimeType);
                                }
                            }
                        }
                    }

                    // The job profile, management level and job family IDs are each taken from the
                    // ID whose type names them. A later matching ID overwrites an earlier one.
                    SOAPElement jobProfileSummaryData = getFirstSOAPElementByName(positionData, "Job_Profile_Summary_Data");
                    if (jobProfileSummaryData != null) {
                        SOAPElement jobProfileReference = getFirstSOAPElementByName(jobProfileSummaryData, "Job_Profile_Reference");
                        if (jobProfileReference != null) {
                            Iterator<SOAPElement> iterator = jobProfileReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                            while (iterator.hasNext()) {
                                SOAPElement jobProfileIdData = iterator.next();
                                if ((jobProfileIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && jobProfileIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Job_Profile_ID")) {
                                    String jobProfileId = jobProfileIdData.getValue();
                                    if (jobProfileId != null) {
                                        userProperties.put("job_profile_id", jobProfileId);
                                    }
                                }
                            }
                        }

                        SOAPElement managementLevelIdRef = getFirstSOAPElementByName(jobProfileSummaryData, "Management_Level_Reference");
                        if (managementLevelIdRef != null) {
                            Iterator<SOAPElement> iterator = managementLevelIdRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                            while (iterator.hasNext()) {
                                SOAPElement managementLevelIdData = iterator.next();
                                if ((managementLevelIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && managementLevelIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Management_Level_ID")) {
                                    String managementLevelId = managementLevelIdData.getValue();
                                    if (managementLevelId != null) {
                                        userProperties.put("management_level_id", managementLevelId);
                                    }
                                }
                            }
                        }
                        SOAPElement jobFamilyIdRef = getFirstSOAPElementByName(jobProfileSummaryData, "Job_Family_Reference");
                        if (jobFamilyIdRef != null) {
                            Iterator<SOAPElement> iterator = jobFamilyIdRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                            while (iterator.hasNext()) {
                                SOAPElement jobFamilyIdData = iterator.next();
                                if ((jobFamilyIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && jobFamilyIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Job_Family_ID")) {
                                    String jobFamilyId = jobFamilyIdData.getValue();
                                    if (jobFamilyId != null) {
                                        userProperties.put("job_family_id", jobFamilyId);
                                    }
                                }
                            }
                        }

                        // Assumes Job_Profile_Name is always present inside
                        // Job_Profile_Summary_Data. If it is missing, the worker is dropped.
                        String jobProfileName = getFirstSOAPElementByName(jobProfileSummaryData, "Job_Profile_Name").getValue();
                        if (jobProfileName != null) {
                            userProperties.put("job_profile_name", jobProfileName);
                        }

                    }

                    // Business site values follow the home-address parse with keys prefixed
                    // "business_site_". The site's Name goes to "location".
                    SOAPElement businessSummaryData = getFirstSOAPElementByName(positionData, "Business_Site_Summary_Data");
                    if (businessSummaryData != null) {
                        SOAPElement locationReference = getFirstSOAPElementByName(businessSummaryData, "Location_Reference");
                        if (locationReference != null) {
                            Iterator<SOAPElement> iterator = locationReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                            while (iterator.hasNext()) {
                                SOAPElement locationReferenceIdData = iterator.next();
                                if ((locationReferenceIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && locationReferenceIdData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Location_ID")) {
                                    String locationId = locationReferenceIdData.getValue();
                                    if (locationId != null) {
                                        userProperties.put("location_id", locationId);
                                    }
                                }
                            }
                        }
                        if (getFirstSOAPElementByName(businessSummaryData, "Name") != null) {
                            String location = getFirstSOAPElementByName(businessSummaryData, "Name").getValue();
                            if (location != null) {
                                userProperties.put("location", location);
                            }
                        }

                        SOAPElement addressData = getFirstSOAPElementByName(businessSummaryData, "Address_Data");
                        if (addressData != null) {
                            if (getFirstSOAPElementByName(addressData, "Postal_Code") != null) {
                                String postalCode = getFirstSOAPElementByName(addressData, "Postal_Code").getValue();
                                if (postalCode != null) {
                                    userProperties.put("business_site_postal_code", postalCode);
                                }
                            }

                            if (getFirstSOAPElementByName(addressData, "Municipality") != null) {
                                String municipality = getFirstSOAPElementByName(addressData, "Municipality").getValue();
                                if (municipality != null) {
                                    userProperties.put("business_site_municipality", municipality);
                                }
                            }

                            SOAPElement countryRef = getFirstSOAPElementByName(addressData, "Country_Reference");
                            if (countryRef != null) {
                                Iterator<SOAPElement> iterator = countryRef.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                                while (iterator.hasNext()) {
                                    SOAPElement countryData = iterator.next();
                                    if ((countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Numeric-3_Code")) {
                                        userProperties.put("business_site_country_code", countryData.getValue());
                                    }
                                    if ((countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && countryData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("ISO_3166-1_Alpha-3_Code")) {
                                        userProperties.put("business_site_country", countryData.getValue());
                                    }
                                }
                            }

                            if (getFirstSOAPElementByName(addressData, "Country_Region_Descriptor") != null) {
                                String region = getFirstSOAPElementByName(addressData, "Country_Region_Descriptor").getValue();
                                if (region != null) {
                                    userProperties.put("business_site_region", region);
                                }
                            }

                            Iterator<SOAPElement> iterator = addressData.getChildElements(new QName("urn:com.workday/bsvc", "Address_Line_Data"));
                            while (iterator.hasNext()) {
                                SOAPElement eachAddressLineData = iterator.next();
                                if (eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equals("ADDRESS_LINE_1") || eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STREET")) {
                                    userProperties.put("business_site_street", eachAddressLineData.getValue());
                                }
                                if (eachAddressLineData.getAttributeValue(new QName("urn:com.workday/bsvc", "Type")).equalsIgnoreCase("STATE")) {
                                    userProperties.put("business_site_state", eachAddressLineData.getValue());
                                }
                            }
                        }
                    }

                    // The manager's employee ID is read from the ID typed Employee_ID under the
                    // last-detected manager reference.
                    SOAPElement locationReference = getFirstSOAPElementByName(positionData, "Manager_as_of_last_detected_manager_change_Reference");
                    if (locationReference != null) {
                        Iterator<SOAPElement> iterator = locationReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator.hasNext()) {
                            SOAPElement managerData = iterator.next();
                            if ((managerData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")) != null) && managerData.getAttributeValue(new QName("urn:com.workday/bsvc", "type")).equals("Employee_ID")) {
                                String managerEmployeeId = managerData.getValue();
                                // A missing value throws inside Properties.put, which drops the
                                // worker.
                                userProperties.put("manager_employee_id", managerEmployeeId);
                            }
                        }
                    }
                }
            }

            // Worker status values are stored as raw text. Only the termination date is
            // reformatted.
            SOAPElement workerStatusData = getFirstSOAPElementByName(employmentData, "Worker_Status_Data");
            if (workerStatusData != null) {
                if (getFirstSOAPElementByName(workerStatusData, "Active") != null) {
                    String active = getFirstSOAPElementByName(workerStatusData, "Active").getValue();
                    if (active != null) {
                        userProperties.put("active_status", active);
                    }
                }
                if (getFirstSOAPElementByName(workerStatusData, "Retired") != null) {
                    String retired = getFirstSOAPElementByName(workerStatusData, "Retired").getValue();
                    if (retired != null) {
                        userProperties.put("retired", retired);
                    }
                }
                if (getFirstSOAPElementByName(workerStatusData, "Terminated") != null) {
                    String terminated = getFirstSOAPElementByName(workerStatusData, "Terminated").getValue();
                    if (terminated != null) {
                        userProperties.put("terminated", terminated);
                    }
                }
                if (getFirstSOAPElementByName(workerStatusData, "Hire_Date") != null) {
                    String hireDate = getFirstSOAPElementByName(workerStatusData, "Hire_Date").getValue();
                    if (hireDate != null) {
                        // The key is "hire_Date" with a capital D. A table column must use that
                        // exact spelling to receive the value.
                        userProperties.put("hire_Date", hireDate);
                        this.validHireDate = true;
                        // Read from the parameter store for every worker that has a Hire_Date.
                        String validateHireDateValue = ADSMPersUtil.getSyMParameter("WORKDAY_VALIDATE_HIRE_DATE");
                        // The WORKDAY_VALIDATE_HIRE_DATE parameter is 1 (enabled) when unset. A
                        // value that is not a number throws and drops the worker.
                        Integer validateHireDate = validateHireDateValue != null ? Integer.parseInt(validateHireDateValue) : 1; //default enabled
                        //the hire date is checked only when a date range is set and validation is enabled
                        if ((this.effectiveDateRange != null) && this.effectiveDateRange != 0 && (validateHireDate != 0)) {
                            try {
                                // Example: "2030-01-15-08:00" parses as 15 January 2030 at 08:00
                                // local time. It is after now, so the worker is kept.
                                Date date1 = inputDateFormat.parse(hireDate);
                                Date date2 = new Date();
                                // When the check applies, any worker hired before now is left out
                                // of the preview. Only future hires are kept.
                                if (date1.compareTo(date2) < 0) {
                                    this.validHireDate = false;
                                }
                            } catch (Exception exception) {
                                // A hire date that does not parse leaves validHireDate true, so
                                // the worker is kept.
                                exception.printStackTrace();
                            }
                        }
                    }
                }

                if (getFirstSOAPElementByName(workerStatusData, "Original_Hire_Date") != null) {
                    String originalHireDate = getFirstSOAPElementByName(workerStatusData, "Original_Hire_Date").getValue();
                    if (originalHireDate != null) {
                        // The original hire date is stored raw, without the reformatting done for
                        // termination dates.
                        userProperties.put("original_hire_date", originalHireDate);
                    }
                }
                if (getFirstSOAPElementByName(workerStatusData, "Termination_Date") != null) {
                    String terminationDate = getFirstSOAPElementByName(workerStatusData, "Termination_Date").getValue();
                    if (terminationDate != null) {

                        String formattedDate = terminationDate;
                        try {
                            // Termination dates are changed to MM-dd-yyyy. When parsing fails, the
                            // raw value is stored instead.
                            DateFormat targetDateFormat = new SimpleDateFormat("MM-dd-yyyy");
                            // Example: "2024-06-30-07:00" becomes "06-30-2024".
                            Date date = inputDateFormat.parse(formattedDate);
                            formattedDate = targetDateFormat.format(date);
                            userProperties.put("termination_date", formattedDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                            userProperties.put("termination_date", terminationDate);
                        }
                    }
                }
                if (getFirstSOAPElementByName(workerStatusData, "Leave_Status_Data") != null) {
                    SOAPElement leaveStatusData = getFirstSOAPElementByName(workerStatusData, "Leave_Status_Data");
                    // Throws when Leave_Status_Data is present but has no On_Leave element.
                    String onLeave = getFirstSOAPElementByName(leaveStatusData, "On_Leave").getValue();
                    if (onLeave != null) {
                        userProperties.put("on_leave", onLeave);
                    }
                }
            }
        }

        /**
         * Takes the first Cost_Center and the first Company organization, and stops scanning once
         * both are found.
         */
        private void parseOrganizationData (SOAPElement organizationData) {
            boolean isCostCenterPresent = false;
            boolean isCompanyNamePresent = false;
            // There will be different Worker_Organization_Data to hold different kind of organization details of the worker
            Iterator<SOAPElement> iterator = organizationData.getChildElements(new QName("urn:com.workday/bsvc", "Worker_Organization_Data"));
            // Both this loop and the inner one stop as soon as a cost center and a company have
            // been found.
            while (iterator.hasNext() && !(isCostCenterPresent && isCompanyNamePresent)) {
                SOAPElement workerOrganizationData = iterator.next();

                SOAPElement orgData = getFirstSOAPElementByName(workerOrganizationData, "Organization_Data");
                if (orgData != null) {
                    // checking whether this organization data is of type cost center or company.
                    SOAPElement orgTypeReference = getFirstSOAPElementByName(orgData, "Organization_Type_Reference");
                    if (orgTypeReference != null) {
                        Iterator<SOAPElement> iterator2 = orgTypeReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator2.hasNext() && !(isCostCenterPresent && isCompanyNamePresent)) {
                            SOAPElement orgTypeReferenceId = iterator2.next();
                            String orgTypeRefIdType = orgTypeReferenceId.getAttributeValue(new QName("urn:com.workday/bsvc", "type"));
                            // The type ID value is compared case-sensitively with "Cost_Center"
                            // and "Company".
                            if ((orgTypeRefIdType != null) && orgTypeRefIdType.equals("Organization_Type_ID") && orgTypeReferenceId.getValue().equals("Cost_Center")) {
                                isCostCenterPresent = true;
                                SOAPElement organizationName = getFirstSOAPElementByName(orgData, "Organization_Name");
                                if (organizationName != null) {
                                    userProperties.put("cost_center", organizationName.getValue());
                                }
                            } else if ((orgTypeRefIdType != null) && orgTypeRefIdType.equals("Organization_Type_ID") && orgTypeReferenceId.getValue().equals("Company")) {
                                isCompanyNamePresent = true;
                                SOAPElement organizationName = getFirstSOAPElementByName(orgData, "Organization_Name");
                                if (organizationName != null) {
                                    userProperties.put("company", organizationName.getValue());
                                }
                            }
                        }
                    }
                }

                // If we found cost center, get the cost center reference ID.
                if (isCostCenterPresent) {
                    // isCostCenterPresent stays true for later organizations. Each later
                    // organization is therefore also searched for a Cost_Center_Reference_ID, and
                    // a match overwrites the earlier value.
                    SOAPElement orgReference = getFirstSOAPElementByName(workerOrganizationData, "Organization_Reference");
                    if (orgReference != null) {
                        Iterator<SOAPElement> iterator3 = orgReference.getChildElements(new QName("urn:com.workday/bsvc", "ID"));
                        while (iterator3.hasNext()) {
                            SOAPElement orgReferenceId = iterator3.next();
                            String orgReferenceIdType = orgReferenceId.getAttributeValue(new QName("urn:com.workday/bsvc", "type"));
                            if ((orgReferenceIdType != null) && orgReferenceIdType.equals("Cost_Center_Reference_ID")) {
                                userProperties.put("cost_center_reference_id", orgReferenceId.getValue());
                                // Only the first Cost_Center_Reference_ID inside one organization
                                // is kept.
                                break;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns only the first direct child with this local name in the bsvc namespace, or null
         * when there is none.
         */
        private SOAPElement getFirstSOAPElementByName (SOAPElement soapElement, String elementName) {
            Iterator<SOAPElement> iterator = soapElement.getChildElements(new QName("urn:com.workday/bsvc", elementName));
            if (iterator.hasNext()) {
                return iterator.next();
            }
            return null;
        }

        @Override
        public boolean getProcessCompletionStatus () {
            return this.processCompleted;
        }
        
        @Override
        public boolean getConnectionFailureStatus() {
            return this.connectionFailure;
        }
    }

    /**
     * Zoho People preview listener. It pages through employee records 200 at a time until the
     * service returns error 7024.
     */
    protected class ZpeopleInputDataSourcePreview extends PreviewInputDataSourceListener {

        int configId;
        Long automationId;
        /**
         * Table column to generic attribute, from ZohoIntegAttrMapping. run() passes it to
         * getUpdatedValue for every value.
         */
        Hashtable localMappingData;
        ArrayList recordList;
        /**
         * One map per employee, keyed by table column, with text values.
         */
        ArrayList<HashMap> parsedUsersList;
        /**
         * Display field name to table column. The keys are matched against the fields of each
         * employee JSON, and the values become record keys.
         */
        HashMap mappingDBvsDisplay;
        /**
         * Set when a response body cannot be parsed. It stops the loop and skips writing, but it
         * is not the flag getConnectionFailureStatus reports.
         */
        boolean processInterrupted = false;
        boolean processCompleted = false;
        /**
         * True while the latest fetch failed. It is reported to the caller and cleared by any
         * successful fetch.
         */
        boolean connectionFailure = false;
        boolean isFullSync = true;

        public ZpeopleInputDataSourcePreview (int confId, Long automationId, boolean isFullSync) throws Exception {
            this.configId = confId;
            this.automationId = automationId;
            this.isFullSync = isFullSync;
            // Loaded before the mapping read, because initMappingDataDB translates each ZP_COLUMN
            // through this map.
            this.mappingDBvsDisplay = ZPeopleUtil.getDisplayVsTableColumnsMapping();
            this.localMappingData = new Hashtable();
            this.parsedUsersList = new ArrayList();
            this.recordList = new ArrayList();
            PreviewInputDataSource.this.initMappingDataDB("GENERIC_COLUMN", "ZP_COLUMN", this.localMappingData, this.configId, "ZohoIntegAttrMapping", this.mappingDBvsDisplay);
        }

        @Override
        public void run () {
            try {
                boolean isIterationCompleted = false;
                // Start index of the next page, beginning at 1.
                Long sIndex = 1L;
                int retryCounter = 0;
                // The loop stops on completion or a parse failure, or once 3 failed fetches in a
                // row have been retried. Any successful fetch resets the retry count.
                while (!isIterationCompleted && !this.processInterrupted && (!this.connectionFailure || (this.connectionFailure && retryCounter < 3))) {
                    // Pages are fetched by start index. The text "failed", in any case, is treated
                    // as a failed request.
                    String response = ZPeopleUtil.getEmployeeRecords(sIndex);
                    if (response.equalsIgnoreCase("failed")) {
                        this.connectionFailure = true;
                        ++retryCounter;
                        // Example: three failures in a row give three 15-second waits. The loop
                        // condition then fails with connectionFailure still true, and nothing is
                        // written.
                        Thread.sleep(15000);
                        continue;
                    }
                    retryCounter = 0;
                    this.connectionFailure = false;
                    try {
                        // A body that is not valid JSON throws into the catch below, which sets
                        // processInterrupted and so ends the loop.
                        JSONObject responseJSON = new JSONObject(response);
                        if (responseJSON.has("response") && responseJSON.getJSONObject("response").has("result")) {
                            // Each element of result is one employee record, flattened by
                            // parseSingleValues.
                            JSONArray records = responseJSON.getJSONObject("response").getJSONArray("result");
                            for (int i = 0; i < records.length(); i++) {
                                JSONObject record = records.getJSONObject(i);
                                HashMap parsedUserDetails = new HashMap();
                                parseSingleValues(record, parsedUserDetails);
                                this.parsedUsersList.add(parsedUserDetails);
                            }
                            // Moves the start index forward by 200 for each successful page.
                            // Example: 1, 201, 401.
                            sIndex += 200;
                        } else if (responseJSON.has("response") && responseJSON.getJSONObject("response").has("errors")) {
                            // The error code is read from response.errors.code and cast to
                            // Integer.
                            Integer errorCode = (Integer) responseJSON.getJSONObject("response").getJSONObject("errors").get("code");
                            // Error 7024 is treated as the normal end of paging. Any other error
                            // code leaves the loop early without setting a failure, so the records
                            // gathered so far are saved.
                            if (errorCode == 7024) {
                                isIterationCompleted = true;
                            } else {
                                break;  // any other error code ends the iteration
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.processInterrupted = true;
                    }
                }

                // When the last attempts failed, nothing is written, so an earlier preview table
                // stays as it was.
                if (!this.processInterrupted && !this.connectionFailure) {

                    // Records are rebuilt from the mapped table columns, so every record carries
                    // the same keys.
                    HashMap attrMapping = this.mappingDBvsDisplay;
                    ArrayList<String> zpTableColumnList = new ArrayList(attrMapping.values());
                    for (HashMap userProps : this.parsedUsersList) {
                        Hashtable record = new Hashtable();
                        for (String zpColumnName : zpTableColumnList) {

                            //Append values
                            if (userProps.get(zpColumnName) != null) {
                                // Values are trimmed and then passed through getUpdatedValue with
                                // the table-column mapping.
                                String columnValue = getUpdatedValue(zpColumnName, ((String) userProps.get(zpColumnName)).trim(), this.localMappingData);
                                record.put(zpColumnName, columnValue);
                            } else {
                                //Missing values are stored as empty strings so that the column is present in the record.
                                record.put(zpColumnName, "");
                            }
                        }

                        // This check never passes when the primary column is among the mapped
                        // columns, because every mapped column is always put, with "" at least.
                        if (!record.containsKey(PreviewInputDataSource.ZPEOPLE_PRIMARY_COLUMN)) {
                            String columnValue = (String) userProps.get(PreviewInputDataSource.ZPEOPLE_PRIMARY_COLUMN);
                            if (columnValue != null) {
                                record.put(PreviewInputDataSource.ZPEOPLE_PRIMARY_COLUMN, columnValue.trim());
                            }
                        }

                        this.recordList.add(record);
                    }
                    // addRecords rebuilds the table when any employee was read, and clears an
                    // existing table when none was.
                    addRecords();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.processCompleted = true;
        }
        
        @Override
        public boolean getProcessCompletionStatus() {
            return processCompleted;
        }

        @Override
        public boolean getConnectionFailureStatus() {
            // Only the fetch-failure flag is reported. A parse failure skips writing without being
            // reported here.
            return this.connectionFailure;
        }
        
        private void addRecords () throws Exception{
            // The table name uses the literal type "zPeople".
            String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(this.automationId, configId, "zPeople");
            if (this.recordList.size() > 0) {
                // The comparison table name depends only on the scheduler id, for example
                // "IntegrationDBRecords_zp_12" for schedule 12.
                String generatedTableName = "IntegrationDBRecords_zp_" + AutomationUtil.getSchedulerId(this.automationId);
                JSONObject columnProps = ZPeopleUtil.getColumnsPropertiesList();
                HashSet<String> mappedDbColList = PreviewInputDataSource.this.getAdvncConfigColumns(configId,"ZohoIntegAttrMapping", "ZP_COLUMN",this.mappingDBvsDisplay);
                if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                    DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                }
                ArrayList<String> pkList = new ArrayList<String>(Arrays.asList(PreviewInputDataSource.ZPEOPLE_PRIMARY_COLUMN));
                boolean isCreated = PreviewInputDataSource.this.createTable(reportPreviewTableName, columnProps);
                if (isCreated) {
                    PreviewInputDataSource.this.addRecordsToDB(reportPreviewTableName, this.recordList, columnProps, this.isFullSync, generatedTableName, mappedDbColList, pkList);
                }
            } else if( (this.recordList.size() == 0) && (DynamicTableUtil.isTableExists(reportPreviewTableName))) {
                DataAccess.delete(reportPreviewTableName, (Criteria) null);
            }
        }

        /**
         * Flattens one Zoho record, which is keyed by record id with an array of detail objects.
         * Each mapped display field found becomes its table column. When a field appears in
         * several detail objects, the last one wins.
         */
        private void parseSingleValues (JSONObject record, HashMap parsedUserDetails) {
            try {
                // The display-to-column map is loaded again for every record.
                HashMap localAttrMapping = ZPeopleUtil.getDisplayVsTableColumnsMapping();
                Iterator keys = record.keys();
                while (keys.hasNext()) {
                    String zohoId = (String) keys.next();
                    // Each key of the record object holds an array of detail objects, and all of
                    // them are read into the same employee map.
                    for (int i = 0; i < record.getJSONArray(zohoId).length(); i++) {
                        JSONObject userDetails = record.getJSONArray(zohoId).getJSONObject(i);
                        // Looping through the mapped fields and picking their values for this user
                        for (Iterator it = localAttrMapping.entrySet().iterator(); it.hasNext();) {
                            Map.Entry<String, String> pair = (Map.Entry<String, String>) it.next();
                            String displayText = pair.getKey(); //First_Name
                            String dbColumn = pair.getValue(); //first_name
                            if (userDetails.has(displayText)) {
                                // String.valueOf turns any JSON value into text, so 1001 becomes
                                // "1001" and a JSON null becomes "null".
                                parsedUserDetails.put(dbColumn, String.valueOf(userDetails.get(displayText)));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * UKG Pro (Ultipro) preview listener. It joins the basic employee list with the employment
     * details on employee ID and optionally builds a supervisor name.
     */
    protected class UltiproInputDataSourcePreview extends PreviewInputDataSourceListener {

        int configId;
        Long automationId;
        Hashtable localMappingData;
        ArrayList recordList;
        /**
         * Rebuilt at the start of run(). It holds one map per employee, keyed by table column.
         */
        ArrayList<HashMap> parsedUsersList;
        /**
         * Reported to the caller as the connection-failure status. It is set for fetch failures,
         * an empty basic list, parse errors and missing employment data.
         */
        boolean processInterrupted = false;
        boolean processCompleted = false;
        boolean isFullSync = true;
        /**
         * Display name to table column. Its values are the attributes looked up in both responses
         * and the keys of every record.
         */
        HashMap mappingDBvsDisplay = null;

        public UltiproInputDataSourcePreview (int confId, Long automationId, boolean isFullSync) throws Exception {
            this.configId = confId;
            this.automationId = automationId;
            this.isFullSync = isFullSync;
            this.mappingDBvsDisplay = UltiproUtil.getDisplayVsTableColumnsMapping();
            this.localMappingData = new Hashtable();
            this.parsedUsersList = new ArrayList();
            this.recordList = new ArrayList();
            PreviewInputDataSource.this.initMappingDataDB("GENERIC_COLUMN", "UP_COLUMN", this.localMappingData, this.configId, "UltiproIntegAttrMapping", this.mappingDBvsDisplay);
        }

        @Override
        public void run () {
            try {
                this.parsedUsersList = new ArrayList();
                HashMap<String, String> displayVsTableCols = this.mappingDBvsDisplay;
                try {
                    // The basic employee list is fetched first, page by page, through
                    // retrieveInformation.
                    String endPoint = UltiproUtil.getFetchEmployeesEndPoint();
                    String basicInformationResponse = retrieveInformation(endPoint);

                    // Setting processCompleted here lets the caller's polling loop stop before
                    // this run() has finished. The second endpoint is still called after that.
                    if(basicInformationResponse.equalsIgnoreCase("Failed")) {
                        this.processInterrupted = true;
                        this.processCompleted = true;
                    }

                    // Employment details come from a second endpoint and are matched to employees
                    // by ID.
                    endPoint = UltiproUtil.getEmploymentInformationEndPoint();

                    String employmentInformationResponse = retrieveInformation(endPoint);

                    // If either fetch failed, parsing is skipped, so nothing is written.
                    if (basicInformationResponse.equalsIgnoreCase("Failed") || employmentInformationResponse.equalsIgnoreCase("Failed")) {
                        this.processInterrupted = true;
                    } else {
                        // Both bodies must parse as JSON arrays. A parse error goes to the catch
                        // below and marks the run interrupted.
                        JSONArray basicInformationResponseJSON = new JSONArray(basicInformationResponse);
                        JSONArray employmentInformationResponseJSON = new JSONArray(employmentInformationResponse);
                        
                        // Different lengths are only logged at FINE, because employees are matched
                        // by ID and not by position.
                        if(basicInformationResponseJSON.length() != employmentInformationResponseJSON.length()){
                            //Logs both responses when their sizes differ.
                            sIMFLogger.log(java.util.logging.Level.FINE, "Basic Information Response JSON:\n" + basicInformationResponseJSON);
                            sIMFLogger.log(java.util.logging.Level.FINE, "Employment Information Response JSON size:\n" + employmentInformationResponseJSON);
                        }

                        // An empty basic list marks the run interrupted, so an existing preview
                        // table is left as it was.
                        if(basicInformationResponseJSON.length() == 0){
                            this.processInterrupted = true;
                        } else {
                            // Maps each employeeID to one employment record, or returns null when
                            // parsing fails.
                            HashMap<String, JSONObject> parsedINFO = parseEmploymentDetails(employmentInformationResponseJSON);

                            String namingFormat = ADSMPersUtil.getSyMParameter("ULTIPRO_SUPERVISOR_NAME_FORMAT");
                            namingFormat = namingFormat == null ? "" : namingFormat;
                            ArrayList<String> attributesForSupervisorName = new ArrayList<>();
                            JSONObject valuesToStore = new JSONObject();
                            // Each %name% in ULTIPRO_SUPERVISOR_NAME_FORMAT becomes an attribute
                            // to fill in. Example: "%supervisorFirstName% %supervisorLastName%"
                            // needs both names, and a '+' is removed from the format before the
                            // values go in.
                            Matcher m = Pattern.compile("%([a-zA-Z]+?)%").matcher(namingFormat);
                            // Every placeholder starts as "" in valuesToStore and is filled while
                            // the mapped attributes are scanned below.
                            while(m.find()) {
                                String currentAttribute = m.group(1);
                                attributesForSupervisorName.add(currentAttribute);
                                valuesToStore.put(currentAttribute, "");
                            }

                            if(parsedINFO == null) {
                                this.processInterrupted = true;
                                this.processCompleted = true;
                            } else {
                                // Employees are processed in response order, and null entries in
                                // the array are skipped.
                                for (int i = 0; i < basicInformationResponseJSON.length(); i++) {
                                    String supervisorFirstName = "";
                                    String supervisorLastName = "";

                                    String dateLastWorked = "";

                                    if(!basicInformationResponseJSON.isNull(i)) {
                                        JSONObject currentObject = (JSONObject) basicInformationResponseJSON.get(i);
                                        // An employee with no employeeId uses the key "notFound",
                                        // so it never matches an employment record.
                                        String currentEmployeeID = currentObject.has("employeeId") ? (String) currentObject.get("employeeId") : "notFound";
                                        HashMap<String, String> currentEmployee = new HashMap<>();
                                        for (String currentAttribute : displayVsTableCols.values()) {
                                            JSONObject employmentINFO = parsedINFO.get(currentEmployeeID);
                                            // A value from the basic record wins. The employment
                                            // record is consulted only when the basic record lacks
                                            // the attribute or holds a JSON null.
                                            if(currentObject.has(currentAttribute) && !currentObject.isNull(currentAttribute)) {
                                                currentEmployee.put(currentAttribute, StrUtil.getStringValueFromObject(currentObject.get(currentAttribute)));
                                            } else if(parsedINFO.containsKey(currentEmployeeID)) {
                                                if(currentAttribute.equalsIgnoreCase("supervisorFirstName")) {
                                                    supervisorFirstName = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                                }
                                                if(currentAttribute.equalsIgnoreCase("supervisorLastName")) {
                                                    supervisorLastName = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                                }
                                                if(currentAttribute.equalsIgnoreCase("dateLastWorked")) {
                                                    dateLastWorked = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                                }
                                                if (employmentINFO.has(currentAttribute) && !employmentINFO.isNull(currentAttribute)) {
                                                    currentEmployee.put(currentAttribute, StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute)));
                                                } else {
                                                    // an empty string keeps the column in the record
                                                    currentEmployee.put(currentAttribute, "");
                                                }
                                            } else {
                                                // An employee with no employment record gets "" for
                                                // every attribute the basic record lacks.
                                                currentEmployee.put(currentAttribute, "");
                                            }

                                            /**
                                             * For parsing supervisor name with <code>namingFormat</code>, values are looked up in both the user information and the employment information
                                             */
                                            if(valuesToStore.has(currentAttribute)) {
                                                // Placeholders are filled only while the mapped
                                                // attributes are scanned. A placeholder naming an
                                                // attribute outside the mapping therefore stays "",
                                                // and no employee gets a supervisor name.
                                                String value = "";
                                                // isNull is true for an absent key as well as a JSON
                                                // null, so missing basic fields fall back to the
                                                // employment record.
                                                if(currentObject.isNull(currentAttribute)) {
                                                    if(employmentINFO != null && !employmentINFO.isNull(currentAttribute)) {
                                                        value = StrUtil.getStringValueFromObject(employmentINFO.get(currentAttribute));
                                                    }
                                                } else {
                                                    value = StrUtil.getStringValueFromObject(currentObject.get(currentAttribute));
                                                }

                                                valuesToStore.put(currentAttribute, value);
                                            }
                                        }
                                        // Example: the format "%supervisorLastName%,
                                        // +%supervisorFirstName%" with the values Doe and Jane
                                        // gives "Doe, Jane".
                                        String supervisorName = namingFormat.replace("+", "");
                                        boolean parseSuccess = true;
                                        for (String attributeToFill : attributesForSupervisorName) {
                                            String value = StrUtil.getStringValueFromObject(valuesToStore.get(attributeToFill));
                                            // If any placeholder value is empty, the supervisor
                                            // name is not set for this employee.
                                            if(value.isEmpty()) {
                                                parseSuccess = false;
                                                break;
                                            } else {
                                                supervisorName = supervisorName.replace("%"+attributeToFill+"%", value);
                                            }
                                        }


                                        // supervisorName reaches the record only if it is one of
                                        // the mapped table columns, because records are built from
                                        // the mapping below.
                                        if(parseSuccess) {
                                            currentEmployee.put("supervisorName", supervisorName);
                                        }

                                        // dateLastWorked is set only from an employment record,
                                        // and only when the basic record lacks that attribute and
                                        // it is a mapped column.
                                        if(dateLastWorked != null && !dateLastWorked.isEmpty()) {
                                            try {
                                                /* The date is received as yyyy-MM-dd'T'HH:mm:ss and is converted to MM-dd-yyyy */
                                                DateFormat dateLastWorkedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                                DateFormat accountExpiresFormat = new SimpleDateFormat("MM-dd-yyyy");
                                                // Example: "2023-11-30T00:00:00" becomes
                                                // "11-30-2023", replacing the raw value stored
                                                // earlier under the same key.
                                                dateLastWorked = accountExpiresFormat.format(dateLastWorkedFormat.parse(dateLastWorked)).toString();
                                                currentEmployee.put("dateLastWorked", dateLastWorked);
                                            } catch (Exception e) {
                                                // On a parse failure, the raw value stays in the
                                                // record.
                                                e.printStackTrace();
                                            }
                                        }
                                        this.parsedUsersList.add(currentEmployee);
                                    }
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any error while fetching, parsing or joining marks the run interrupted, and
                    // the writing step below is skipped.
                    this.processInterrupted = true;
                    e.printStackTrace();
                }

                if (!this.processInterrupted) {

                    HashMap attrMapping = displayVsTableCols;
                    ArrayList<String> upTableColumnList = new ArrayList(attrMapping.values());
                    for (HashMap userProps : this.parsedUsersList) {
                        Hashtable record = new Hashtable();
                        for (String upColumnName : upTableColumnList) {

                            //Append values
                            if (userProps.get(upColumnName) != null) {
                                String columnValue = getUpdatedValue(upColumnName, ((String) userProps.get(upColumnName)).trim(), this.localMappingData);
                                // A non-null value is kept only when its column is a key in the
                                // local mapping. Mapped-but-unconfigured columns therefore get no
                                // entry, not even "".
                                Set<String> keys = this.localMappingData.keySet();
                                // The loop only tests key equality, so it works as a containsKey
                                // check on the local mapping.
                                for (final String key : keys) {
                                    if (key.equals(upColumnName)) {
                                        record.put(upColumnName, columnValue);
                                    }
                                }
                            } else {
                                //Missing values are stored as empty strings so that the column is present in the record.
                                record.put(upColumnName, "");
                            }
                        }

                        // The primary column is added when the mapping left it out. A null value
                        // leaves it absent.
                        if (!record.containsKey(PreviewInputDataSource.ULTIPRO_PRIMARY_COLUMN)) {
                            String columnValue = (String) userProps.get(PreviewInputDataSource.ULTIPRO_PRIMARY_COLUMN);
                            if (columnValue != null) {
                                record.put(PreviewInputDataSource.ULTIPRO_PRIMARY_COLUMN, columnValue.trim());
                            }
                        }

                        this.recordList.add(record);
                    }
                    addRecords();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            this.processCompleted = true;
        }
        
        private void addRecords() throws Exception{
            // The table name uses the literal type "ultipro".
            String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(this.automationId, configId, "ultipro");
            // processInterrupted is false whenever run() calls this method, so the record count
            // alone picks the branch.
            if (!this.processInterrupted && (this.recordList.size() > 0)) {
                String generatedTableName = "IntegrationDBRecords_up_" + AutomationUtil.getSchedulerId(this.automationId);
                JSONObject columnProps = UltiproUtil.getColumnsPropertiesList();
                HashSet<String> mappedDbColList = PreviewInputDataSource.this.getAdvncConfigColumns(configId, "UltiproIntegAttrMapping", "UP_COLUMN",this.mappingDBvsDisplay);
                if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                    DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                }
                ArrayList<String> pkList = new ArrayList<String>(Arrays.asList(PreviewInputDataSource.ULTIPRO_PRIMARY_COLUMN));
                boolean isCreated = PreviewInputDataSource.this.createTable(reportPreviewTableName, columnProps);
                if (isCreated) {
                    PreviewInputDataSource.this.addRecordsToDB(reportPreviewTableName, this.recordList, columnProps, this.isFullSync, generatedTableName, mappedDbColList, pkList);
                }
            } else if( (this.recordList.size() == 0) && (DynamicTableUtil.isTableExists(reportPreviewTableName))) {
                DataAccess.delete(reportPreviewTableName, (Criteria) null);
            }
        }

        /**
         * Fetches pages with a page query parameter until a page is not a JSON array of objects or
         * is the empty array. Up to 3 retries are made in a row, 15 seconds apart. Returns
         * "Failed" on exhaustion or on an empty URL.
         */
        private String retrieveInformation(String connectionURL) {
            int currentPage = 1;
            // Example: a URL that already has "?x=1" gets "&page=1"; one without a query string
            // gets "?page=1".
            String pageCounterURL = connectionURL.contains("?") ? "&page=%s" : "?page=%s";

            StringBuffer response = new StringBuffer();

            // A local flag, separate from the listener's field with the same name. It only ends
            // this loop.
            boolean processInterrupted = false;
            int retryCounter = 0;

            if (connectionURL.isEmpty()) {
                return "Failed";
            }
            try {
                while (!processInterrupted) {
                    String currentURL = connectionURL + String.format(pageCounterURL, currentPage);
                    // The text "failed", in any case, is treated as a failed request.
                    String currentResponse = UltiproUtil.getResponse(currentURL);
                    // Four characters or fewer can only be an empty array or a very short reply;
                    // such replies go to the empty-array or retry branches below.
                    if (currentResponse.length() > 4 && !currentResponse.equalsIgnoreCase("failed")) {
                        // Only a body that starts with "[{" and ends with "}]" after trimming
                        // counts as a page of employees. It is appended untrimmed, line breaks
                        // included.
                        if (currentResponse.trim().startsWith("[{") && currentResponse.trim().endsWith("}]")) {
                            response.append(currentResponse);
                            ++currentPage;
                            retryCounter = 0;
                        } else {
                            // Any other body longer than four characters, such as an error object,
                            // ends paging and keeps the pages read so far.
                            break;
                        }
                    } else if (currentResponse.equalsIgnoreCase("[]\r\n")) {
                        // Only the exact text "[]\r\n" ends paging here. A bare "[]" is too short
                        // for the first branch and goes to the retry branch.
                        if (currentPage == 1) {
                            sIMFLogger.log(java.util.logging.Level.SEVERE, "Ultipro returning empty JSONArray at the first page itself. Check with companyId and other credentials");
                        }
                        // Stopping at page 1 returns an empty string. run() then fails to parse it
                        // as a JSON array and marks the run interrupted.
                        break;
                    } else {
                        // Example: four failed attempts in a row, with three 15-second waits
                        // between them, return "Failed" and drop any pages already read.
                        if (retryCounter >= 3) {
                            processInterrupted = true;
                            return "Failed";
                        } else {
                            ++retryCounter;
                            Thread.sleep(15000);
                        }
                    }
                }

            } catch (Exception e) {
                // An exception, such as an interrupted sleep, is printed, and the pages read so
                // far are returned.
                e.printStackTrace();
            }
            // Joins the separate page arrays into one array. Example: "[{a}]\n[{b}]" becomes
            // "[{a},{b}]". Pages with nothing between them are not joined and give invalid JSON.
            return response.toString().replaceAll("\\][" + lineSeparator + "]+\\[", ",");
        }
        
        private HashMap<String, JSONObject> parseEmploymentDetails(JSONArray employmentDetails) {
            HashMap<String, JSONObject> result = new HashMap<>();
            try {
                for (int i = 0; i < employmentDetails.length(); i++) {
                    if(!employmentDetails.isNull(i)){
                        JSONObject currentObject = (JSONObject) employmentDetails.get(i);

                        // The key here is "employeeID" with a capital D, while run() reads
                        // "employeeId" from basic records. The two values must be equal strings to
                        // join.
                        if (currentObject.has("employeeID")) {
                            // The ID is cast to String, so a numeric ID throws, and the method
                            // returns null.
                            String employeeID = (String) currentObject.get("employeeID");

                            //A user can have several employment records; a stored record is replaced while its status is missing or terminated.
                            if(result.containsKey(employeeID)) {
                                // JSONObject.getString throws when employeeStatusCode is missing.
                                // The outer catch then returns null, which marks the whole run as
                                // interrupted.
                                String presentEmployeeStatus = result.get(employeeID).getString("employeeStatusCode");
                                // Example: records for one ID with status "T" and then "A" keep
                                // the "A" record. A third record for that ID is then ignored,
                                // because the stored status is no longer "T".
                                if (presentEmployeeStatus == null || "T".equalsIgnoreCase(presentEmployeeStatus)) {
                                    result.put(employeeID, currentObject);
                                }
                            } else {
                                result.put(employeeID, currentObject);
                            }
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null result makes run() mark the whole preview interrupted.
            return null;
        }

        @Override
        public boolean getProcessCompletionStatus() {
            return processCompleted;
        }

        @Override
        public boolean getConnectionFailureStatus() {
            return this.processInterrupted;
        }
    }

    /**
     * BambooHR preview listener. It reads the employee directory in one request and keeps every
     * field the response lists.
     */
    protected class BambooHRInputDataSourcePreview extends PreviewInputDataSourceListener {

        int configId;
        /**
         * Table column to generic attribute, from BambooHRIntegAttrMapping. run() passes it to
         * getUpdatedValue.
         */
        Hashtable localMappingData;
        ArrayList recordList;
        boolean processInterrupted = false;
        boolean processCompleted = false;
        Long automationId = null;
        boolean isFullSync = true;
        /**
         * Display name to table column. It translates the mapping table and the incremental-sync
         * column list.
         */
        HashMap mappingDBvsDisplay = null;

        public BambooHRInputDataSourcePreview (int confId, Long automationId, boolean isFullSync) throws Exception {
            this.configId = confId;
            this.automationId = automationId;
            this.isFullSync = isFullSync;
            this.localMappingData = new Hashtable();
            this.recordList = new ArrayList();
            this.mappingDBvsDisplay = BambooHRUtil.getDisplayVsTableColumnsMapping();
            PreviewInputDataSource.this.initMappingDataDB("GENERIC_COLUMN", "BAMBOOHR_COLUMN", this.localMappingData, this.configId, "BambooHRIntegAttrMapping", this.mappingDBvsDisplay);
        }

        @Override
        public void run () {
            try {
                String connectionURL = BambooHRUtil.getFetchEmployeesEndPoint();
                // One request returns the whole directory. There is no paging and no retry.
                String response = BambooHRUtil.getResponse(connectionURL);

                // An empty response is neither saved nor marked as failed. Only the lowercase word
                // "failed" sets the failure flag; other casings leave the run silently empty.
                if (!response.isEmpty() && !response.equalsIgnoreCase("failed")) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        // The employees array holds the records, and the fields array lists the
                        // field ids each record may carry.
                        JSONArray unparsedValue = responseJSON.getJSONArray("employees");

                        ArrayList<String> fieldSets = getFieldSetsFromResponse(responseJSON);

                        for (int i = 0; i < unparsedValue.length(); i++) {
                            JSONObject record = unparsedValue.getJSONObject(i);
                            Hashtable<String, String> currentEmployee = new Hashtable<>();
                            // The id is cast to String, so a numeric id throws and interrupts the
                            // run.
                            currentEmployee.put("id", (String) record.get("id"));
                            // Fields a record does not carry are left out of its Hashtable. Fields
                            // that are present but null are stored as "".
                            for(String field : fieldSets) {
                                if(record.has(field)) {
                                    Object currentFieldValue = record.get(field);
                                    if(currentFieldValue != null && !record.isNull(field)) {
                                        String columnValue = getUpdatedValue(field, StrUtil.getStringValueFromObject(currentFieldValue).trim(), this.localMappingData);
                                        // Record keys are field ids from the response, so a value
                                        // is written only when its field id equals a DB_COLUMN in
                                        // the column properties.
                                        currentEmployee.put(field, columnValue);
                                    } else {
                                        currentEmployee.put(field, "");
                                    }
                                }
                            }
                            this.recordList.add(currentEmployee);
                        }
                        addRecords();
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.processInterrupted = true;
                    }
                } else if (response.equals("failed")) {
                    this.processInterrupted = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.processCompleted = true;
        }

        private ArrayList<String> getFieldSetsFromResponse(JSONObject responseJSON) {
            // Example: fields [{"id":"firstName"},{"id":"jobTitle"}] give ["firstName",
            // "jobTitle"]. A failure returns the ids read so far.
            ArrayList<String> result = new ArrayList<>();
            try {
                JSONArray unparsedValue = responseJSON.getJSONArray("fields");
                for (int i = 0; i < unparsedValue.length(); i++) {
                    JSONObject record = unparsedValue.getJSONObject(i);
                    result.add((String) record.get("id"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        
        private void addRecords () throws Exception{
            // The table name uses the literal type "bambooHR".
            String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(this.automationId, configId, "bambooHR");
            // processInterrupted is false whenever run() reaches this call, so the record count
            // alone picks the branch.
            if (!this.processInterrupted && (this.recordList.size() > 0)) {
                String generatedTableName = "IntegrationDBRecords_bamboohr_" + AutomationUtil.getSchedulerId(this.automationId);
                JSONObject columnProps = BambooHRUtil.getColumnsPropertiesList();
                HashSet<String> mappedDbColList = PreviewInputDataSource.this.getAdvncConfigColumns(configId,"BambooHRIntegAttrMapping", "BAMBOOHR_COLUMN",this.mappingDBvsDisplay);
                if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                    DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                }
                ArrayList<String> pkList = new ArrayList<String>(Arrays.asList(PreviewInputDataSource.BAMBOO_PRIMARY_COLUMN));
                boolean isCreated = PreviewInputDataSource.this.createTable(reportPreviewTableName, columnProps);
                if (isCreated) {
                    PreviewInputDataSource.this.addRecordsToDB(reportPreviewTableName, this.recordList, columnProps, this.isFullSync, generatedTableName, mappedDbColList, pkList);
                }
            } else if( (this.recordList.size() == 0) && (DynamicTableUtil.isTableExists(reportPreviewTableName))) {
                DataAccess.delete(reportPreviewTableName, (Criteria) null);
            }
        }
        
        @Override
        public boolean getProcessCompletionStatus() {
            return processCompleted;
        }

        @Override
        public boolean getConnectionFailureStatus() {
            return this.processInterrupted;
        }
    }

    /**
     * Integrated CSV preview listener. It reads every CSV file at the configured path into records
     * keyed by header name and writes them to its own string-only preview table.
     */
    protected class CSVInputDataSourcePreview extends PreviewInputDataSourceListener {

        int configId;
        Long appInstanceID;
        Long appID;
        Long automationId;
        /**
         * The webhook for this config supplies the CSV path. It is also the key for the column
         * details and the naming formats.
         */
        Long webhookID;
        /**
         * Name of the primary attribute. It is used as a record key, and through columnPathVsName
         * as the NOT NULL column and the sync key.
         */
        String primaryColumn;
        /**
         * Column path to custom details for the webhook's app instance. Its keys are the columns
         * written to each row.
         */
        JSONObject columnVsDataType;
        ArrayList<String> dbColumns;
        /**
         * Read from the webhook's URL and handed to CSVDataSourceUtil.getCSVFiles to find the
         * files to read.
         */
        String csvPath;
        Hashtable mappingLdapvsDBPath;
        Hashtable mappingDBvsLDAP;
        Hashtable mappingData;
        /**
         * Rows from all files, keyed by a running index as text, in reading order.
         */
        LinkedHashMap<String, HashMap<String, String>> parsedUsersList;
        /**
         * Column path to database column name, after truncation and upper-casing.
         */
        Hashtable<String, String> columnPathVsName = new Hashtable<>();
        ArrayList recordList = new ArrayList();
        /**
         * Filled with the webhook's custom naming formats and passed to every getFormattedName
         * call.
         */
        ArrayList<String> customNamingformatList = new ArrayList<>();
        boolean processInterrupted = false;
        boolean processCompleted = false;
        boolean isFullSync = true;
        String dataSourceType;
        AdventNetResourceBundle rb;
        ADMPMacroParser macroParser = null;

        public CSVInputDataSourcePreview (int confId, Long automationId, Boolean isFullSync,String dataSourceType, AdventNetResourceBundle rb) throws Exception {
            this.rb = rb;
            // The field starts null, so a new macro parser is built for every listener.
            if (this.macroParser == null) {
                this.macroParser = new ADMPMacroParser(rb, null, "admp.automation.configuration.applicationintegration");
                this.macroParser.init();
                this.macroParser.setRbString(rb);
            }

            this.configId = confId;
            this.automationId = automationId;
            this.isFullSync = isFullSync;
            this.dataSourceType = dataSourceType;
            this.appID = ADMPExternalHCMUtil.getAppIdForHCM("integratedCSV");
            this.appInstanceID = ADMPExternalHCMUtil.getInstanceId( this.appID );
            this.webhookID = ADMPExternalHCMUtil.getWebhookID(configId);
            // The first primary-attribute entry for the config names the record's primary column.
            primaryColumn = (String) ((JSONObject) ADMPExternalHCMUtil.getPrimaryAttribDetails(configId).get(0)).get("primaryAttrName");
            // Read after the webhook id, which it depends on.
            this.csvPath = ADMPExternalHCMUtil.getWebhookURL(this.webhookID);
            // Runs before the column details are read, so columnVsDataType sees whatever this call
            // stores for the current files.
            CSVDataSourceUtil.checkAndUpdateCSVColumns(this.webhookID, this.appInstanceID, this.csvPath, null);
            this.columnVsDataType = ADMPExternalHCMUtil.getParamVsCustomDetails(this.webhookID, this.appInstanceID);
            // The column paths, in the JSONObject's key order.
            this.dbColumns = new ArrayList<String>(this.columnVsDataType.keySet());
            this.recordList = new ArrayList();
            this.mappingData = new Hashtable();
            this.mappingDBvsLDAP = new Hashtable();
            this.mappingLdapvsDBPath = new Hashtable<String, String>();
            // Fills the generic-to-column, column-to-generic and generic-to-path maps from
            // ADSMExternalAppConfigAttrMapping.
            PreviewInputDataSource.this.initAttrMappingForCustomHCM("LDAP_NAME", "PARAM_DB_COLUMN_NAME", this.mappingData, this.mappingDBvsLDAP, this.configId, "ADSMExternalAppConfigAttrMapping", this.mappingLdapvsDBPath);
            ADMPExternalHCMUtil.setCustomNamingFormats(this.webhookID, this.customNamingformatList);
            // Runs last, because it needs dbColumns.
            this.constructColumnPathVsName();
        }

        public void constructColumnPathVsName() {
            String updatedKey;
            for(String dbColumn : this.dbColumns) {
                updatedKey = dbColumn;
                // Names longer than 48 characters are cut to at most 50, so names of 49 or 50 stay
                // as they are.
                if(updatedKey.length() > 48) {
                    // Example: a 60-character path keeps its first 50 characters, so two paths
                    // that share those 50 characters map to the same column name.
                    updatedKey = updatedKey.substring(0, Math.min(updatedKey.length(), 50));
                }
                // Upper-cased before ADMPExternalHCMUtil adapts the name to the database.
                columnPathVsName.put(dbColumn, ADMPExternalHCMUtil.getDBSpecificColumnName(updatedKey.toUpperCase()));
            }
        }

        @Override
        public void run () {
            try {
                Vector headerVector = new Vector();
                Vector valuesVector;
                // Collects value rows from all files. It is only used to tell whether any data row
                // was read.
                ArrayList<Vector> valuesVectorlist = new ArrayList();
                ArrayList<String> fileList = new ArrayList();

                //CHECK IF CSV FILES EXIST
                try {
                    // A failure listing the files marks the run interrupted and skips both reading
                    // and writing.
                    fileList = CSVDataSourceUtil.getCSVFiles(this.csvPath);
                } catch (Exception ex) {
                    this.processInterrupted = true;
                    sIMFLogger.log(Level.INFO, "Process Interrupted while getting csv filelist");
                    ex.printStackTrace();
                }
                if(!this.processInterrupted && !fileList.isEmpty()) {
                    ArrayList<ArrayList> sizeError;
                    int valueIndex = 0;
                    this.parsedUsersList = new LinkedHashMap<>();

                    // Files are read in list order, and the first bad file stops the rest.
                    for(int fIndex=0; fIndex<fileList.size(); fIndex++) {
                        String filePath = fileList.get(fIndex);
                        // The reader is loaded by name through reflection and must have a
                        // constructor taking (InputStream, AdventNetResourceBundle).
                        Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.util.CSVReader");
                        InputStream fis = new FileInputStream(new File(filePath));

                        Constructor ct = classToInvoke.getConstructor(new Class[]{InputStream.class, AdventNetResourceBundle.class});
                        // The reflective instance is used through the FileReaderModel type for all
                        // header and row reads.
                        FileReaderModel csvReader = (FileReaderModel) ct.newInstance(fis, rb);
                        sizeError = new ArrayList<ArrayList>();
                        sizeError.add(new ArrayList());
                        sizeError.add(new ArrayList());

                        //keep reading till no more lines
                        try {
                            // The first line is read as the header, one name per column.
                            headerVector = csvReader.getFieldsInLineAsLDAP();
                            Hashtable<String,Integer> ldapCountHash = new Hashtable<>();
                            ArrayList duplicateHeaderList = new ArrayList();
                            for (int i = 0; i < headerVector.size(); i++) {
                                String ldapName = (String) headerVector.get(i);
                                String lowerCaseLdapName = ldapName.toLowerCase();
                                // A header seen for the second time, ignoring case, is reported
                                // once. Example: headers "Name, name, NAME" report only "name".
                                int count = ldapCountHash.get(lowerCaseLdapName)==null?0:ldapCountHash.get(lowerCaseLdapName);
                                // Counts are stored under the lower-case name, so names that
                                // differ only in case count as duplicates.
                                if(count == 1){
                                    duplicateHeaderList.add(ldapName);
                                }
                                count++;
                                ldapCountHash.put(lowerCaseLdapName,count);
                            }
                            if(!duplicateHeaderList.isEmpty()){
                                StringBuilder duplicateHeaderStr = new StringBuilder();
                                for (int i = 0; i < duplicateHeaderList.size(); i++) {
                                    String ldapName = (String) duplicateHeaderList.get(i);
                                    if(i!=0){
                                        duplicateHeaderStr.append(", ");
                                    }
                                    duplicateHeaderStr.append(ldapName);
                                }
                                csvReader.close();
                                this.processInterrupted = true;
                                sIMFLogger.log(Level.INFO, "Process Interrupted with DuplicatedHeaders\n", duplicateHeaderStr.toString());
                            }
                            if(!this.processInterrupted && ImportCSVUtil.hasEmptyValue(headerVector)){
                                csvReader.close();
                                this.processInterrupted = true;
                                sIMFLogger.log(Level.INFO, "Process Interrupted with EMPTY_HEADER\n");
                                // This break ends the loop over files, because it is not inside a
                                // read loop.
                                break;
                            }

                            int headerVectorSize = headerVector.size();
                            Integer count = 1;
                            // The loop ends only when the reader throws EOFException at end of
                            // file, or when a row length does not match.
                            while (true){
                                valuesVector = csvReader.getAllFieldsInLine();
                                // Every data row must have exactly as many fields as the header.
                                // The first mismatch stops reading and interrupts the run.
                                if(headerVectorSize != valuesVector.size()){//Value and Header length not equal
                                    csvReader.close();
                                    this.processInterrupted = true;
                                    sIMFLogger.log(Level.INFO, "Process Interrupted with VALUE_HEADER_MISMATCH" );
                                    break;
                                }
                                count++;
                                valuesVectorlist.add(valuesVector);
                                HashMap<String, String> parsedUser = new HashMap<>();
                                for (int headerIndex=0; headerIndex<headerVector.size(); headerIndex++){
                                    // Each row becomes a map from header name, as written in the
                                    // file, to value.
                                    parsedUser.put((String)headerVector.get(headerIndex), (String)valuesVector.get(headerIndex));
                                }
                                // The insertion order of rows is kept across files with a running
                                // index. Equal rows in different files therefore stay as separate
                                // records.
                                this.parsedUsersList.put(valueIndex+"", parsedUser);
                                valueIndex++;
                            }
                        } catch (EOFException eofexception) {
                            // End of file is the normal way out of the read loop, and the reader
                            // is closed here.
                            csvReader.close();
                            // The record list is shared across files, so only a first file with no
                            // data rows interrupts the run here.
                            if (headerVector == null || valuesVectorlist.isEmpty()){
                                this.processInterrupted = true;
                                sIMFLogger.log(Level.INFO, "Process Interrupted with NO_NEW_LINES_UPDATE\n"+eofexception.getMessage());
                            }
                        }

                        if( this.processInterrupted){
                            break;
                        }
                    }//for multiple files ends
                }

                if(!this.processInterrupted) {
                    ArrayList<String> LDAPList = new ArrayList<String>();
                    // The primary attribute is the only name passed to fillPrimaryKeyAttributes.
                    LDAPList.add(this.primaryColumn);
                    String columnName;
                    String columnValue;

                    //prepare the dataobject of the virtual table and add the value in that virtual table.
                    for (Map.Entry<String, HashMap<String, String>> entry : this.parsedUsersList.entrySet()) {
                        HashMap<String, String> userProps = entry.getValue();
                        // Each row's map is passed to fillPrimaryKeyAttributes together with the
                        // primary attribute before its columns are read.
                        ADMPExternalHCMUtil.fillPrimaryKeyAttributes(userProps, LDAPList);

                        Hashtable record = new Hashtable();
                        columnValue = "";
                        // A column path finds a value only when it equals a header name exactly.
                        // Every other path gets "".
                        for (Iterator<String> it = this.dbColumns.iterator(); it.hasNext(); ) {
                            columnName = it.next();
                            //Append values
                            if (userProps.get(columnName) != null) {
                                columnValue = userProps.get(columnName);
                                // Column keys starting with "convert(" are date-conversion
                                // expressions, and their value is computed from the row. Other
                                // columns go through the naming-format resolver.
                                if(columnName.startsWith("convert(")){
                                    columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(columnName, userProps);
                                } else {
                                    columnValue = ADMPExternalHCMUtil.getFormattedName(columnName, userProps, new ArrayList<String>(), false, this.customNamingformatList);
                                }
                                // A null formatter result leaves the column out of the record, and
                                // the writer then stores "" for it.
                                if(columnValue != null) {
                                    record.put(columnName, columnValue);
                                }
                            } else {
                                record.put(columnName, "");
                            }
                        }
                        // The primary value is filled through the formatter when no column path
                        // equals the primary name.
                        if (!record.containsKey(this.primaryColumn)) {
                            columnValue = ADMPExternalHCMUtil.getFormattedName(this.primaryColumn, userProps, new ArrayList<String>(), false, this.customNamingformatList);
                            if(columnValue != null) {
                                record.put(this.primaryColumn, columnValue);
                            }
                        }
                        this.recordList.add(record);
                    }
                    addRecords();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.processCompleted = true;
        }

        private void addRecords() throws Exception{
            // The table name uses the data source type the caller passed.
            String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(this.automationId, configId, dataSourceType);
            if (this.recordList.size() > 0) {
                // An automation id of -1 has no generated table. With an empty name,
                // addRecordsToDBIntegratedCSV falls back to full sync when the definition lookup
                // finds nothing.
                String generatedTableName = automationId.equals(-1L) ? "" : "IntegrationDBRecords_IntegratedCSV_" + AutomationUtil.getSchedulerId(this.automationId);
                // The app instance is looked up from the config id, widened to long.
                Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceId((long) configId);
                JSONObject columnProps = ADMPExternalHCMUtil.getColumnsPropertiesList(appInstanceId);
                if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                    DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                }
                ArrayList pkList = new ArrayList();
                // The sync key is the primary attribute's database column name, not its path.
                pkList.add(columnPathVsName.get(this.primaryColumn));
                // The table is built from columnPathVsName, not from columnProps.
                boolean isCreated = createTableForIntegratedCSV(reportPreviewTableName);
                if (isCreated) {
                    addRecordsToDBIntegratedCSV(reportPreviewTableName, this.recordList, columnProps, this.isFullSync, generatedTableName, pkList);
                }
            } else if( (this.recordList.size() == 0) && (DynamicTableUtil.isTableExists(reportPreviewTableName))) {
                DataAccess.delete(reportPreviewTableName, (Criteria) null);
            }
        }

        /**
         * Creates the CSV preview table once, if it is missing. Every column is an unlimited CHAR,
         * and only the primary column is NOT NULL.
         */
        private boolean createTableForIntegratedCSV(String generatedTableName) throws Exception {
            try {
                // A definition that already exists is kept as it is, and true is returned without
                // changes.
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
                if(tableDef == null) {
                    tableDef = new TableDefinition();
                    tableDef.setTableName(generatedTableName);

                    ColumnDefinition colDef = new ColumnDefinition();
                    // UNIQUE_ID is a BIGINT key filled by a generator whose name is the table name
                    // followed by ".UNIQUE_ID".
                    colDef.setColumnName("UNIQUE_ID");
                    colDef.setDataType("BIGINT");
                    UniqueValueGeneration uvg = new UniqueValueGeneration();
                    uvg.setGeneratorName(generatedTableName + ".UNIQUE_ID");
                    colDef.setUniqueValueGeneration(uvg);
                    colDef.setNullable(false);
                    colDef.setKey(true);
                    tableDef.addColumnDefinition(colDef);

                    PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                    // The primary key constraint is named by appending "_PK" to the table name.
                    pkDef.setName(generatedTableName+"_PK");
                    pkDef.addColumnName("UNIQUE_ID");
                    pkDef.setTableName(generatedTableName);
                    tableDef.setPrimaryKey(pkDef);

                    ArrayList<String> columnNames = new ArrayList<String>(columnPathVsName.values());
                    for (String column : columnNames) {
                        ColumnDefinition coldef = new com.adventnet.db.persistence.metadata.ColumnDefinition();
                        coldef.setColumnName(column);
                        coldef.setDescription(column);
                        // Type 1 maps to CHAR, so every CSV column is stored as text.
                        coldef.setDataType(PreviewInputDataSource.this.getMickeyColumnType(1)); //Database table has only string type columns
                        coldef.setMaxLength(-1);
                        // The primary column must be one of the mapped paths. Otherwise this
                        // lookup gives null, the comparison throws, and the method returns false
                        // with the run marked interrupted.
                        if(columnPathVsName.get(this.primaryColumn).equalsIgnoreCase(column)) {
                            coldef.setNullable(false);
                        }
                        tableDef.addColumnDefinition(coldef);
                    }
                    DynamicTableUtil.createDynamicTable(tableDef);
                }
                return true;
            } catch (Exception e){
                this.processInterrupted = true;
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Writes all records on full sync. On incremental sync it writes only records that
         * isRecordModified reports as changed against the generated table. A missing generated
         * table forces full sync.
         */
        private boolean addRecordsToDBIntegratedCSV(String previewTableName, ArrayList record, JSONObject columnsObject, Boolean isFullSync, String generatedTableName, ArrayList<String> pkList) {
            boolean status = true;
            try {
                DataObject generatedTableObject = null;
                // Incremental sync needs the generated table. Its rows are loaded once and
                // compared with each record.
                if(!isFullSync) {
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
                    if(tableDef == null){
                        isFullSync = true;
                    } else {
                        generatedTableObject = CommonUtil.getPersistence(new boolean[0]).get(generatedTableName, (Criteria)null);
                    }
                }
                // Rows are collected in the preview table's data object and saved by a single
                // update after the loop.
                DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(previewTableName, (Criteria)null);
                for (int i = 0; i < record.size(); i++) {
                    Hashtable prop = (Hashtable) record.get(i);
                    Row row = new Row(previewTableName);
                    // Every column path is written, so each row holds a value, possibly "", for
                    // every column.
                    Iterator keys = this.columnVsDataType.keys();
                    String columnPath;
                    String colValue;
                    while (keys.hasNext()) {
                        columnPath = (String) keys.next();
                        colValue = (String) prop.get(columnPath);
                        try {
                            if (colValue != null) {
                                // Values are stored trimmed, under the database column name.
                                row.set(columnPathVsName.get(columnPath), colValue.trim());
                            } else {
                                row.set(columnPathVsName.get(columnPath), "");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The primary column is written again without trimming, so its stored value
                    // keeps surrounding whitespace even when it was also written trimmed above.
                    columnPath = this.primaryColumn;
                    colValue = (String) prop.get(columnPath);
                    try {
                        if (colValue != null) {
                            row.set(columnPathVsName.get(columnPath), colValue);
                        } else {
                            row.set(columnPathVsName.get(columnPath), "");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try{
                        if (isFullSync) {
                            dataObject.addRow(row);
                        } else if(InputDataSource.isRecordModified(prop, generatedTableObject, generatedTableName, pkList,  ADMPExternalHCMUtil.getAdvncConfigColumns(this.mappingLdapvsDBPath, prop), this.columnPathVsName)) {
                            dataObject.addRow(row);
                        }
                    }  catch (Exception e) {
                        // A failed comparison or add marks the result false, and the loop goes on
                        // to the next record.
                        status = false;
                        e.printStackTrace();
                    }
                }
                (CommonUtil.getPersistence(new boolean[0])).update(dataObject);
            } catch (Exception e) {
                // A failure while loading or saving marks the whole run interrupted.
                this.processInterrupted = true;
                status = false;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        public boolean getProcessCompletionStatus() {
            return processCompleted;
        }

        @Override
        public boolean getConnectionFailureStatus() {
            return this.processInterrupted;
        }
    }

    /**
     * Preview listener for custom HCM apps. Each matching attribute's webhook is called with the
     * XML or JSON parser, and the parsed responses are merged into one map before they are
     * written.
     */
    protected class ExternalInputDataSourcePreview extends PreviewInputDataSourceListener {

        int configId;
        Long automationId;
        /**
         * Generic attribute to parameter column, filled by initAttrMappingForCustomHCM.
         */
        Hashtable mappingData = new Hashtable();
        Hashtable mappingDBvsLDAP = new Hashtable();
        /**
         * Generic attribute to parameter path. The incremental comparison uses it through
         * getAdvncConfigColumns.
         */
        Hashtable<String, String> mappingLdapvsDBPath = new Hashtable<String, String>();
        /**
         * Handed to each webhook's parser, which fills it. run() reads it back after every parser
         * call.
         */
        HashMap<String, HashMap<String, String>> parsedResponseList = new HashMap<>();
        ArrayList<String> customNamingformatList = new ArrayList<>();
        /**
         * Parameter paths of the primary attributes. run() fills it, and the writer writes these
         * paths separately into each row.
         */
        ArrayList<String> primaryAttrParamPaths = new ArrayList();
        /**
         * One entry per matching attribute, with webhookId, paramId and matchingAttrName. Each
         * entry leads to one webhook call.
         */
        JSONArray matchingAttribArr = new JSONArray();
        JSONArray primaryAttribArr = new JSONArray();
        /**
         * Column path to field details. createTableForCustomHCM removes the separator path and the
         * primary paths from this same object.
         */
        JSONObject columnNames = new JSONObject();
        ArrayList recordList = new ArrayList();
        /**
         * Column path to custom details, consulted when deciding how to format a value.
         */
        Hashtable<String, JSONObject> mappedParamPathvsCustomDetails;
        /**
         * Column path to database column name for every column of the config.
         */
        Hashtable<String, String> columnPathVsName;
        boolean processInterrupted = false;
        boolean processCompleted = false;
        boolean isFullSync = true;
        String dataSourceType;
        AdventNetResourceBundle rb;
        ADMPMacroParser macroParser = null;

        public ExternalInputDataSourcePreview (int confId, Long automationId, Boolean isFullSync, String dataSourceType, AdventNetResourceBundle rb) throws Exception {
            this.rb = rb;
            // The field starts null, so a new macro parser is built for every listener.
            if (this.macroParser == null) {
                this.macroParser = new ADMPMacroParser(rb, null, "admp.automation.configuration.applicationintegration");
                this.macroParser.init();
                this.macroParser.setRbString(rb);
            }

            this.configId = confId;
            this.automationId = automationId;
            this.isFullSync = isFullSync;
            this.dataSourceType = dataSourceType;
            this.recordList = new ArrayList();
            this.mappingData = new Hashtable();
            this.mappingDBvsLDAP = new Hashtable();
            this.mappingLdapvsDBPath = new Hashtable<String, String>();
            this.parsedResponseList = new HashMap<>();
            // All config lookups happen here with no try, so a failure reaches
            // processPreviewReport's catch before any thread starts.
            this.columnPathVsName = ADMPExternalHCMUtil.getAllColumnPathVsNames(this.configId);
            this.matchingAttribArr = ADMPExternalHCMUtil.getMatchingAttribDetails(this.configId);
            this.primaryAttribArr = ADMPExternalHCMUtil.getPrimaryAttribDetails(this.configId);
            this.columnNames = ADMPExternalHCMUtil.getAllFieldElements(this.configId);
            this.mappedParamPathvsCustomDetails = ADMPExternalHCMUtil.getMappedParamPathvsCustomDetails(configId);
            PreviewInputDataSource.this.initAttrMappingForCustomHCM("LDAP_NAME", "PARAM_DB_COLUMN_NAME", this.mappingData, this.mappingDBvsLDAP, this.configId, "ADSMExternalAppConfigAttrMapping", this.mappingLdapvsDBPath);
        }

        @Override
        public void run () {
            try {
                String mainMatchingAttribPath = null;
                // Webhooks are called in the order of the matching attributes, and the first
                // failing one stops the rest.
                for (int i = 0; i<this.matchingAttribArr.length(); i++){
                    JSONObject obj1 = (JSONObject) matchingAttribArr.get(i);
                    Long webhookId = (Long)obj1.get("webhookId");
                    // The naming formats of every webhook are appended to one shared list.
                    ADMPExternalHCMUtil.setCustomNamingFormats(webhookId, this.customNamingformatList);
                    Long paramId = (Long)obj1.get("paramId");
                    String primaryAtribName = (String)obj1.get("matchingAttrName");
                    // The path of this attribute's parameter is passed to the parser as its
                    // matching path.
                    String matchpath = ADMPExternalHCMUtil.getParamPath(paramId);
                    JSONObject columnsObj = ADMPExternalHCMUtil.getFieldElements(webhookId, new JSONObject());
                    JSONObject authJSON = ADMPExternalHCMUtil.getCustomHCMAuthDetails(webhookId);

                    // The first matching attribute's path is the main key that later parsers merge
                    // their results under.
                    if(i == 0) {
                        mainMatchingAttribPath = matchpath;
                    }

                    // Only a messageType of exactly "XML" uses the XML parser. Every other value
                    // uses the JSON parser.
                    if(authJSON.getString("messageType").equals("XML")) {
                        ADMPExternalHCMXMLParser xmlParser = new ADMPExternalHCMXMLParser();
                        xmlParser.matchingAttribArr = this.matchingAttribArr;
                        xmlParser.mainMatchingKeyPath = mainMatchingAttribPath;
                        // The parser gets the same map, so results from earlier webhooks stay and
                        // later webhooks add to them.
                        xmlParser.parsedResponseList = this.parsedResponseList;
                        xmlParser.macroParser = this.macroParser;
                        xmlParser.constraintsCheckObj = new JSONObject();
                        xmlParser.constraintsCheckObj.put("status", true);
                        xmlParser.currentEmployee = new HashMap<>();
                        // The webhook details are refreshed with the bundle and the macro parser
                        // right before the call.
                        authJSON = ADMPExternalHCMUtil.checkAndUpdateWebhookObj(authJSON, new JSONObject(), this.rb, this.macroParser);
                        this.processInterrupted = xmlParser.getResponseAndParse(webhookId, authJSON, true, columnsObj, matchpath);
                        this.parsedResponseList = xmlParser.parsedResponseList;
                        // The parser's own return value is overwritten. Any parsed data counts as
                        // success; otherwise the noError flag decides, and a missing flag counts
                        // as no error.
                        this.processInterrupted = this.parsedResponseList.size() > 0 ? false : !xmlParser.constraintsCheckObj.optBoolean("noError", true);
                    } else {
                        //FOR ALL REST METHODS
                        ADMPExternalHCMJSONParser jsonParser = new ADMPExternalHCMJSONParser(this.macroParser);
                        jsonParser.matchingAttribArr = this.matchingAttribArr;
                        jsonParser.mainMatchingKeyPath = mainMatchingAttribPath;
                        jsonParser.parsedResponseList = this.parsedResponseList;
                        jsonParser.macroParser = this.macroParser;
                        jsonParser.constraintsCheckObj = new JSONObject();
                        jsonParser.constraintsCheckObj.put("status", true);
                        // Preview runs limit repeated paged calls to 200 so that a preview cannot
                        // page through the whole source.
                        jsonParser.constraintsCheckObj.put("isLimitRepeatCalling", true);//limiting repeated calls during preview
                        jsonParser.constraintsCheckObj.put("repeatUpto", 200);
                        authJSON = ADMPExternalHCMUtil.checkAndUpdateWebhookObj(authJSON, new JSONObject(), this.rb, this.macroParser);
                        this.processInterrupted = jsonParser.getResponseAndParse(webhookId, authJSON, true, columnsObj, matchpath);
                        this.parsedResponseList = jsonParser.parsedResponseList;
                        this.processInterrupted = this.parsedResponseList.size() > 0 ? false : !jsonParser.constraintsCheckObj.optBoolean("noError", true);
                    }
                    if( this.processInterrupted){
                        break;
                    }
                }

                if(!this.processInterrupted) {
                    String columnPath;
                    String columnValue;
                    JSONObject primaryttrObject;

                    // The primary parameter paths are looked up once, before any record is built.
                    for (int i = 0; i < this.primaryAttribArr.length(); i++) {
                        primaryttrObject =(JSONObject)this.primaryAttribArr.get(i);
                        Long paramId = primaryttrObject.getLong("paramId");
                        String primaryAttrParamPath = ADMPExternalHCMUtil.getParamPath(paramId);
                        primaryAttrParamPaths.add(primaryAttrParamPath);
                    }

                    //prepare the dataobject of the virtual table and add the value in that virtual table.
                    for (Map.Entry<String, HashMap<String, String>> entry : this.parsedResponseList.entrySet()) {
                        HashMap<String, String> userProps = entry.getValue();
                        Hashtable record = new Hashtable();
                        Iterator keys = this.columnNames.keys();
                        columnValue = "";
                        while (keys.hasNext()) {
                            columnPath = (String) keys.next();
                            // The custom details can be absent, and the value then goes through
                            // the naming-format branch.
                            JSONObject customDetails = this.mappedParamPathvsCustomDetails.get(columnPath);
                            // A path with no value for this employee gets no entry here. The
                            // writer later stores "" for it.
                            if (userProps.get(columnPath) != null) {
                                columnValue = userProps.get(columnPath);
                                if(columnPath.startsWith(ADMPExternalHCMUtil.CONVERT_DATE)){
                                    columnValue = ADMPExternalHCMUtil.stringToDateTypeCasting(columnPath, userProps);
                                } else if(customDetails != null && customDetails.getString("DATA_TYPE").equalsIgnoreCase("3") && userProps.get(columnPath) != null){
                                    columnValue = ADMPExternalHCMUtil.getFomattedDateValue(customDetails, columnValue, InputDataSource.DEFAULT_DATE_FORMAT);
                                } else {
                                    columnValue = ADMPExternalHCMUtil.getFormattedName(columnPath, userProps, new ArrayList<>(), false, this.customNamingformatList);
                                }
                                // Unlike the CSV listener, a null formatter result is stored here
                                // as "".
                                if(columnValue != null) {
                                    record.put(columnPath, columnValue);
                                } else {
                                    record.put(columnPath, "");
                                }
                            }
                        }
                        // Primary paths that columnNames did not supply are filled in through the
                        // formatter.
                        for (int index = 0; index < this.primaryAttrParamPaths.size(); index++) {
                            String primaryAttrParamPath = this.primaryAttrParamPaths.get(index);
                            if (!record.containsKey(primaryAttrParamPath)) {
                                columnValue = ADMPExternalHCMUtil.getFormattedName(primaryAttrParamPath, userProps, new ArrayList<>(), false, this.customNamingformatList);
                                if(columnValue != null) {
                                    record.put(primaryAttrParamPath, columnValue);
                                }
                            }
                        }
                        this.recordList.add(record);
                    }
                    addRecords();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            this.processCompleted = true;
        }

        private void addRecords() throws Exception{
            String reportPreviewTableName = AutomationUtil.getPreviewHCMReportTableName(this.automationId, configId, dataSourceType);
            if (this.recordList.size() > 0) {
                // An automation id of -1 gives an empty comparison table name. Otherwise the name
                // is "IntegrationDBRecords_customHCM_" followed by the scheduler id.
                String generatedTableName = automationId.equals(-1L) ? "" : "IntegrationDBRecords_customHCM_" + AutomationUtil.getSchedulerId(this.automationId);
                Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceId((long) configId);
                JSONObject columnProps = ADMPExternalHCMUtil.getColumnsPropertiesList(appInstanceId);
                HashSet<String> mappedDbColList = PreviewInputDataSource.this.getAdvncConfigColumns(configId,"ADSMExternalAppConfigAttrMapping", "PARAM_DB_COLUMN_NAME", new HashMap());
                if(DynamicTableUtil.isTableExists(reportPreviewTableName)) {
                    DynamicTableUtil.dropDynamicTable(reportPreviewTableName);
                }
                ArrayList pkList = new ArrayList();
                // Only the first primary attribute is used as the incremental-sync key, although
                // createTableForCustomHCM makes all of them unique.
                JSONObject obj1 = (JSONObject) this.primaryAttribArr.get(0);
                // At least one primary attribute is needed. With none, get(0) throws after the old
                // preview table has been dropped, and run() prints the error without writing.
                Long paramId=(Long)obj1.get("paramId");
                String primaryAttrPath = ADMPExternalHCMUtil.getParamPath(paramId);
                pkList.add(primaryAttrPath);
                boolean isCreated = createTableForCustomHCM(reportPreviewTableName);
                if (isCreated) {
                    addRecordsToDBCustomHCM(reportPreviewTableName, this.recordList, columnProps, this.isFullSync, generatedTableName, mappedDbColList, pkList, this.mappingLdapvsDBPath, columnPathVsName);
                }
            } else if( (this.recordList.size() == 0) && (DynamicTableUtil.isTableExists(reportPreviewTableName))) {
                DataAccess.delete(reportPreviewTableName, (Criteria) null);
            }
        }

        /**
         * Creates the table once. Primary-attribute columns come first as NOT NULL, unique,
         * 255-character columns; they are removed from columnNames so that they are not added
         * twice.
         */
        private boolean createTableForCustomHCM(String generatedTableName) throws Exception {
            try {
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
                // The unique-key definition is built on every call but applied only when the table
                // is created.
                UniqueKeyDefinition ukd = new UniqueKeyDefinition();
                ukd.setName(generatedTableName+"_UK");
                AlterTableQuery aq = new AlterTableQueryImpl(generatedTableName);

                if(tableDef == null) {
                    tableDef = new TableDefinition();
                    tableDef.setTableName(generatedTableName);
                    // columnsObj is the listener's columnNames object itself, not a copy.
                    JSONObject columnsObj = this.columnNames;
                    if(columnsObj.has("USER_SEPARATOR_PATH")){//only for creation - remove separator from displays, variables
                        // This removes the key from the shared columnNames object, not from a
                        // copy. Later row writes in this run also skip USER_SEPARATOR_PATH and the
                        // primary paths in the main loop.
                        columnsObj.remove("USER_SEPARATOR_PATH");
                    }
                    ColumnDefinition colDef = new ColumnDefinition();
                    colDef.setColumnName("UNIQUE_ID");
                    colDef.setDataType("BIGINT");
                    UniqueValueGeneration uvg = new UniqueValueGeneration();
                    uvg.setGeneratorName(generatedTableName + ".UNIQUE_ID");
                    colDef.setUniqueValueGeneration(uvg);
                    colDef.setNullable(false);
                    colDef.setKey(true);
                    tableDef.addColumnDefinition(colDef);

                    PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                    pkDef.setName(generatedTableName+"_PK");
                    pkDef.addColumnName("UNIQUE_ID");
                    pkDef.setTableName(generatedTableName);
                    tableDef.setPrimaryKey(pkDef);
                    // Tracks the primary paths already added, so a path listed twice gets one
                    // column.
                    ArrayList<String> paramArr = new ArrayList<>();

                    //first primary keys
                    for(int i = 0; i<this.primaryAttribArr.length(); i++) {
                        JSONObject obj1 = (JSONObject) this.primaryAttribArr.get(i);
                        Long paramId=(Long)obj1.get("paramId");
                        String primaryAttrPath = ADMPExternalHCMUtil.getParamPath(paramId);
                        String columnName = this.columnPathVsName.get(primaryAttrPath);
                        if(!paramArr.contains(primaryAttrPath)){
                            // A primary path missing from columnNames throws here, and the method
                            // returns false without creating the table.
                            JSONObject columnObj = columnsObj.getJSONObject(primaryAttrPath);
                            int dataType = columnObj.getInt("DATA_TYPE");
                            ColumnDefinition coldef = new ColumnDefinition();
                            coldef.setColumnName(columnName);
                            coldef.setDescription(primaryAttrPath);
                            coldef.setDataType(PreviewInputDataSource.this.getMickeyColumnType(dataType));
                            coldef.setNullable(false);
                            // Primary columns are limited to 255 characters and made unique,
                            // whatever their type.
                            coldef.setMaxLength(255);
                            coldef.setUnique(true);
                            ukd.addColumn(columnName);
                            tableDef.addColumnDefinition(coldef);
                            if(columnsObj.has(primaryAttrPath)){
                                columnsObj.remove(primaryAttrPath);
                            }
                            paramArr.add(primaryAttrPath);
                        }
                    }

                    Iterator keys = columnsObj.keys();
                    while (keys.hasNext()) {
                        String colDisplayFormat = (String) keys.next();
                        JSONObject columnObj = columnsObj.getJSONObject(colDisplayFormat);
                        int dataType = columnObj.getInt("DATA_TYPE");
                        ColumnDefinition coldef = new ColumnDefinition();
                        coldef.setColumnName(this.columnPathVsName.get(colDisplayFormat));
                        coldef.setDescription(colDisplayFormat);
                        coldef.setDataType(PreviewInputDataSource.this.getMickeyColumnType(dataType));
                        // Columns whose DATA_TYPE is "1" get an unlimited length. Other types keep
                        // the default.
                        if(columnObj.getString("DATA_TYPE").equals("1")){
                            coldef.setMaxLength(-1);
                        }
                        coldef.setNullable(columnObj.getBoolean("ISNULLABLE"));

                        tableDef.addColumnDefinition(coldef);
                    }
                    DynamicTableUtil.createDynamicTable(tableDef);
                    // The unique key is added with a separate ALTER after the table exists, so
                    // rows written before the ALTER are not checked.
                    aq.addUniqueKey(ukd);
                    (CommonUtil.getPersistence(new boolean[0])).alterTable(aq);
                }
                // true is also returned when the table already existed.
                return true;
            } catch(Exception e) {
                // Any failure, including the unique-key alter, is printed and gives false.
                e.printStackTrace();
            }
            return false;
        }

        private boolean addRecordsToDBCustomHCM(String previewTableName, ArrayList record, JSONObject columnsObject, Boolean isFullSync, String generatedTableName, HashSet<String> mappedColList, ArrayList<String> pkList, Hashtable<String, String> mappingLdapVsDBPath, Hashtable<String, String> columnPathVsName) {
            boolean status = true;
            try {
                DataObject generatedTableObject = null;
                // Same incremental logic as the shared addRecordsToDB: without the generated
                // table, the call falls back to full sync.
                if(!isFullSync) {
                    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
                    if(tableDef == null){
                        isFullSync = true;
                    } else {
                        generatedTableObject = CommonUtil.getPersistence(new boolean[0]).get(generatedTableName, (Criteria) null);
                    }
                }
                DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(previewTableName, (Criteria) null);


                for(int i = 0; i < record.size(); ++i) {
                    Hashtable prop = (Hashtable)record.get(i);
                    Row row = new Row(previewTableName);
                    // Iterates columnNames after table creation removed the primary and separator
                    // paths, so those paths are not written in this loop.
                    Iterator keys = this.columnNames.keys();

                    String columnPath;
                    String colValue;
                    while(keys.hasNext()) {
                        columnPath = (String)keys.next();
                        colValue = (String)prop.get(columnPath);

                        try {
                            if (colValue != null) {
                                // Values are stored trimmed under the database column name, and
                                // missing ones as "".
                                row.set(columnPathVsName.get(columnPath), colValue.trim());
                            } else {
                                row.set(columnPathVsName.get(columnPath), "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The primary paths were removed from columnNames when the table was created,
                    // so they are written here on their own.
                    for(int index = 0; index <
                            this.primaryAttrParamPaths.size(); ++index) {
                        String primaryAttrParamPath = this.primaryAttrParamPaths.get(index);

                        colValue = (String)prop.get(primaryAttrParamPath);
                        try {
                            if (colValue != null) {
                                // Primary values are stored untrimmed.
                                row.set(columnPathVsName.get(primaryAttrParamPath), colValue);
                            } else {
                                row.set(columnPathVsName.get(primaryAttrParamPath), "");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    try {
                        if (isFullSync) {
                            dataObject.addRow(row);
                        } else if(InputDataSource.isRecordModified(prop, generatedTableObject, generatedTableName, pkList,  ADMPExternalHCMUtil.getAdvncConfigColumns(this.mappingLdapvsDBPath, prop), columnPathVsName)) {
                            dataObject.addRow(row);
                        }
                    } catch (Exception e) {
                        // A failed comparison or add marks the result false, and the loop moves on
                        // to the next record.
                        status = false;
                        e.printStackTrace();
                    }
                }

                (CommonUtil.getPersistence(new boolean[0])).update(dataObject);
            } catch (Exception e) {
                // A failure while loading or saving returns false. Unlike the CSV writer, it does
                // not mark the run interrupted.
                status = false;
                e.printStackTrace();
            }
            return status;
        }

        @Override
        public boolean getProcessCompletionStatus() {
            return processCompleted;
        }

        @Override
        public boolean getConnectionFailureStatus() {
            return this.processInterrupted;
        }
    }

    /**
     * Converts the value of the column mapped to userAccountControl to "0;2" for an active-looking
     * value and "2;0" for anything else. Values in other columns are returned unchanged. Example:
     * "Enabled" gives "0;2" and "inactive" gives "2;0".
     */
    private String getUpdatedValue (String dbColumnName, String val, Hashtable attrMapping) {
        // attrMapping must hold userAccountControl as a key whose value is a column name. That
        // value is compared with dbColumnName ignoring case.
        if (attrMapping.containsKey("userAccountControl") && ((String) attrMapping.get("userAccountControl")).equalsIgnoreCase(dbColumnName)) {
            ArrayList activeState = new ArrayList(Arrays.asList("true", "yes", "1", "active", "activated", "enable", "enabled", "512", "0;2", "a"));
            // The value is lower-cased before the lookup, so "Yes" and "ENABLED" both match. A
            // null value falls to the else branch.
            if (val != null && activeState.contains(val.toLowerCase())) {
                return "0;2";
            } else {
                return "2;0";
            }
        }

        return val;
    }

    /**
     * Builds the map from table column to generic attribute. When localColumnMapping is given, the
     * source column is first turned into its table column. A source column that is not in that map
     * becomes a null key, and Hashtable.put throws, which ends the loop.
     */
    private void initMappingDataDB (String localColumn, String sourceColumn, Hashtable mappingDataDBvsLDAP, int configId, String tableName, HashMap localColumnMapping) {
        Hashtable customAttribToLDAPMapping = new Hashtable();
        customAttribToLDAPMapping.put("accountStatus", "userAccountControl");

        try {
            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), (Object) configId, 0);
            query.setCriteria(criteria);

            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = (CommonUtil.getPersistence(new boolean[0])).get(query);
            // An empty mapping leaves the map empty without any error.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(tableName, (Criteria) null);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String ldapValue = (String) r.get(localColumn);
                    String dbColumn = (String) r.get(sourceColumn);
                    if (localColumnMapping != null) {
                        // Example: with localColumnMapping {S=s_col}, a row with GENERIC_COLUMN
                        // "mail" and source column "S" gives the entry {s_col=mail}.
                        dbColumn = (String) localColumnMapping.get((String) r.get(sourceColumn));
                    }
                    // accountStatus is stored as userAccountControl, and other generic names are
                    // stored unchanged.
                    if (customAttribToLDAPMapping.containsKey(ldapValue)) {
                        mappingDataDBvsLDAP.put(dbColumn, customAttribToLDAPMapping.get(ldapValue));
                    } else {
                        mappingDataDBvsLDAP.put(dbColumn, ldapValue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the preview table only when no definition exists, with a generated UNIQUE_ID primary
     * key and one column per entry. Callers drop the table first so that schema changes take
     * effect.
     */
    private boolean createTable (String generatedTableName, JSONObject columnsObject) throws Exception {
        try {
            // An existing definition is left unchanged, which is why callers drop the table first.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
            if (tableDef == null) {
                tableDef = new TableDefinition();
                tableDef.setTableName(generatedTableName);

                // Every generated table gets a BIGINT UNIQUE_ID primary key, filled by a generator
                // named after the table.
                ColumnDefinition colDef = new ColumnDefinition();
                colDef.setColumnName("UNIQUE_ID");
                colDef.setDataType("BIGINT");
                UniqueValueGeneration uvg = new UniqueValueGeneration();
                uvg.setGeneratorName(generatedTableName + ".UNIQUE_ID");
                colDef.setUniqueValueGeneration(uvg);
                colDef.setNullable(false);
                colDef.setKey(true);
                tableDef.addColumnDefinition(colDef);

                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                pkDef.setName(generatedTableName + "_PK");
                pkDef.addColumnName("UNIQUE_ID");
                pkDef.setTableName(generatedTableName);
                tableDef.setPrimaryKey(pkDef);

                // One column per entry: the name comes from DB_COLUMN, and the description is the
                // entry's key.
                Iterator keys = columnsObject.keys();
                while (keys.hasNext()) {
                    String colDisplayFormat = (String) keys.next();
                    JSONObject columnObj = columnsObject.getJSONObject(colDisplayFormat);
                    int dataType = columnObj.getInt("DATA_TYPE");
                    ColumnDefinition coldef = new ColumnDefinition();
                    coldef.setColumnName(columnObj.getString("DB_COLUMN"));
                    coldef.setDescription(colDisplayFormat);
                    coldef.setDataType(getMickeyColumnType(dataType));
                    // Only string columns (DATA_TYPE 1) get a maximum length from LENGTH.
                    if (columnObj.getInt("DATA_TYPE") == 1) {
                        coldef.setMaxLength(columnObj.getInt("LENGTH"));
                    }
                    // Every entry must have ISNULLABLE. getBoolean throws without it, and the
                    // method returns false.
                    coldef.setNullable(columnObj.getBoolean("ISNULLABLE"));

                    tableDef.addColumnDefinition(coldef);
                }
                DynamicTableUtil.createDynamicTable(tableDef);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes all records on full sync. On incremental sync it writes only those changed since the
     * generated table. A missing generated table forces full sync. Absent values are written as
     * "".
     */
    private boolean addRecordsToDB (String previewTableName, ArrayList record, JSONObject columnsObject, Boolean isFullSync, String generatedTableName, HashSet<String> mappedColList, ArrayList<String> pkList) {
        boolean status = true;
        try {
            DataObject generatedTableObject = null;
            // Incremental sync loads all rows of the generated table once and compares each record
            // with them.
            if(!isFullSync) {
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(generatedTableName);
                if(tableDef == null){
                    isFullSync = true;
                } else {
                    generatedTableObject = CommonUtil.getPersistence(new boolean[0]).get(generatedTableName, (Criteria)null);
                }
            }
            // The preview table was just created, so this usually holds no rows. New rows are
            // added to it and saved in one update after the loop.
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(previewTableName, (Criteria)null);
            for (int i = 0; i < record.size(); i++) {
                Hashtable prop = (Hashtable) record.get(i);
                Row row = new Row(previewTableName);
                Iterator keys = columnsObject.keys();
                while (keys.hasNext()) {
                    String colDisplayFormat = (String) keys.next();
                    JSONObject colObj = columnsObject.getJSONObject(colDisplayFormat);
                    // Values are looked up by the column's DB_COLUMN name, so record keys must be
                    // database column names.
                    String dbColumnName = (String) colObj.get("DB_COLUMN");
                    String colValue = (String) prop.get(dbColumnName);
                    try {
                        if (colValue != null) {
                            row.set(dbColumnName, colValue.trim());
                        } else {
                            row.set(dbColumnName, "");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (isFullSync) {
                        // A failure on one row marks the result false, and the loop goes on with
                        // the remaining rows.
                        dataObject.addRow(row);
                    } else if (InputDataSource.isRecordModified(prop, generatedTableObject, generatedTableName, pkList, mappedColList)) {
                        dataObject.addRow(row);
                    }
                } catch (Exception e) {
                    status = false;
                    e.printStackTrace();
                }
            }
            (CommonUtil.getPersistence(new boolean[0])).update(dataObject);
        } catch (Exception e) {
            // A failure while loading or saving returns false.
            status = false;
            e.printStackTrace();
        }
        return status;
    }
    
    /**
     * Like initMappingDataDB, but it also records each attribute's parameter path. A
     * "NamingFormat" marker resolves the path as a custom naming format.
     */
    private void initAttrMappingForCustomHCM (String localColumn, String sourceColumn, Hashtable mappingDataLDAPvsDB, Hashtable mappingDataDBvsLDAP, int configId, String tableName, Hashtable<String, String> mappingLdapvsDBPath) {
        Hashtable customAttribToLDAPMapping = new Hashtable();
        customAttribToLDAPMapping.put("accountStatus", "userAccountControl");
        
        try {

            Table table = Table.getTable(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Long customConfID = Long.valueOf((long)configId);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), (Object) configId, 0);
            query.setCriteria(criteria);

            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObject = (CommonUtil.getPersistence(new boolean[0])).get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(tableName, (Criteria) null);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String ldapValue = (String) r.get(localColumn);
                    String dbColumn = (String) r.get(sourceColumn);
                    // PARAM_ID identifies the parameter whose path is stored for the attribute.
                    Long paramId = (Long) r.get("PARAM_ID");
                    boolean isCustom = false;
                    // The IS_MATCHING_ATTRIB column can hold the "NamingFormat" marker.
                    String isNamingFormat = (String)r.get("IS_MATCHING_ATTRIB");
                    if(isNamingFormat != null && isNamingFormat.equals("NamingFormat")) {
                        isCustom = true;
                    }

                    // Example: LDAP_NAME "accountStatus" with column "C1" gives
                    // {C1=userAccountControl}, {userAccountControl=C1}, and a path entry under
                    // userAccountControl.
                    if (customAttribToLDAPMapping.containsKey(ldapValue)) {
                        mappingDataDBvsLDAP.put(dbColumn, customAttribToLDAPMapping.get(ldapValue));
                        mappingDataLDAPvsDB.put(customAttribToLDAPMapping.get(ldapValue), dbColumn);
                        mappingLdapvsDBPath.put((String)customAttribToLDAPMapping.get(ldapValue), ADMPExternalHCMUtil.getParamPathForMapping(paramId, isCustom));
                    } else {
                        mappingDataDBvsLDAP.put(dbColumn, ldapValue);
                        mappingDataLDAPvsDB.put(ldapValue, dbColumn);
                        mappingLdapvsDBPath.put(ldapValue, ADMPExternalHCMUtil.getParamPathForMapping(paramId, isCustom));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the mapped column names for the config, turned into table column names when a
     * mapping is given. An empty HashMap keeps the raw names.
     */
    private HashSet<String> getAdvncConfigColumns(int configId, String attrMappingTableName, String colName,HashMap localColumnMapping) {
        // Raw names from the given mapping column, each translated when the mapping has an entry
        // for it.
        HashSet colList = new HashSet();
        try {
            Criteria criteria = new Criteria(Column.getColumn(attrMappingTableName, "CONFIG_ID"), configId, 0);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(attrMappingTableName, criteria);
            if (dataObject != null) {
                Iterator it = dataObject.getRows(attrMappingTableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String column = (String)row.get(colName);
                    // localColumnMapping must not be null. Callers pass an empty map when no
                    // translation is wanted.
                    if(localColumnMapping.containsKey(column)){
                        colList.add((String)localColumnMapping.get((String) row.get(colName)));
                    }else{
                        colList.add(column);
                    }
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return colList;
    }
    
    /**
     * Maps java.sql.Types codes to column type names. Example: 4 (INTEGER) gives "INTEGER".
     * DECIMAL (3), VARCHAR (12), the N-types and any unknown code fall back to a character type.
     */
    public String getMickeyColumnType (int sqlType) {
        // The checks run in sequence, and the first match returns.
        if (sqlType == -5) {
            return "BIGINT";
        }
        if (sqlType == 1) {
            return "CHAR";
        }
        if (sqlType == 4) {
            return "INTEGER";
        }
        if (sqlType == 16) {
            return "BOOLEAN";
        }
        if (sqlType == 91) {
            return "DATE";
        }
        if (sqlType == 92) {
            return "TIME";
        }
        if (sqlType == 93) {
            return "TIMESTAMP";
        }
        if (sqlType == 2004) {
            return "BLOB";
        }
        if (sqlType == 6) {
            return "FLOAT";
        }
        if (sqlType == 8) {
            return "DOUBLE";
        }
        if (sqlType == -6) {
            return "TINYINT";
        }
        if (sqlType == 3) {
            return "CHAR";
        }
        if (sqlType == -15) {
            return "NCHAR";

        }
        if (sqlType == -9) {
            return "NCHAR";
        }
        if (sqlType == 12) {
            return "CHAR";
        }
        // Any code not listed above also gives "CHAR". createTable sets a length only when
        // DATA_TYPE is 1, so such columns get no explicit length.
        return "CHAR";
    }
}

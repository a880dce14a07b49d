/*
 * Merges per-domain-controller sync results for users or computers into one row per object, then
 * loads the merged rows into a temporary table and posts that table to the update queue. The
 * constructor picks the attributes that are synced across DCs and draws a random registration ID
 * that names both the scratch file and the temporary table. The two-argument processDCData is the
 * entry point: it feeds every source row to addRow, which accumulates into uniqueVsProp keyed by
 * unique ID. It then hands that map to processData, which writes a delimited file and loads it,
 * and finally posts to the queue and drops both temporary tables.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.calvodex.ads.fw.adsync.ADMultiDCSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncMultiDCResultProcessor {
    private static Logger reportLogger;
    String tempTableName = null;
    String intialZero = "0";
    String intialMinusOne = "-1";
    String objType = "user";
    Long zeroValue = 0L;
    /**
     * Suffix of the MultiDCSyncTemp_ result table: every read joins to it so only its unique IDs
     * are merged, and it is dropped once processing ends.
     */
    private Long multiDCResultId = null;
    /**
     * Filled only by getSyncAttributes with the attribute properties flagged SYNC_IN_MULTI_DC; it
     * drives the merge in addRow, the table layout and the file columns.
     */
    private ArrayList attributeList = new ArrayList();
    private ArrayList<Properties> domainListProp = null;
    Hashtable domainProps = null;
    /**
     * Unique ID mapped to a Hashtable of LDAP name to String value; addRow is synchronized on this
     * instance while it updates it.
     */
    private Hashtable uniqueVsProp = null;
    /**
     * Snapshot read by writeToFile; processData sets it back to null once the file is written.
     */
    private Hashtable uniqueVsPropToProcess = null;
    private long count = 0L;
    private final long threshold = 50000L;
    private boolean first = true;
    /**
     * Random value in [0, 1000000000) that names both Update_<regID>.txt and the table
     * MDC_<regID>, so processData and updateQueue must build the same table name from it.
     */
    private long regID = 0L;
    private String fileName = null;
    /**
     * Rebuilt by each getRowString call; dumpToTable passes whatever the last written row left, so
     * every row must emit its columns in the same order.
     */
    private ArrayList columnOrder = null;
    private Set processingUniqueId = null;
    private String baseTable = null;
    private ArrayList objectIds = null;

    /**
     * Collects the LDAP names configured for each sync object ID returned by the load balancer,
     * adds distinguishedName, and asks ReportAttributeHandler for the matching attribute
     * properties of the base table. Only properties flagged SYNC_IN_MULTI_DC are kept, and
     * objectGUID is dropped because getRowString writes OBJECT_GUID itself from the cache.
     */
    private void getSyncAttributes(final ArrayList reportTypes, final ArrayList attributeList, final String baseTable, final String objType, final ArrayList objectId) throws DataAccessException {
        final HashMap<Long, Long> totalSyncIDList = ADSyncLoadBalancer.getInstance().getTotalColumnSyncList(reportTypes, attributeList, Boolean.TRUE, null, false);
        final ArrayList<String> objectAttrib = new ArrayList<String>();
        for (final Map.Entry<Long, Long> eachEntry : totalSyncIDList.entrySet()) {
            final Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"), (Object)eachEntry.getKey(), 0);
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("ADSADSyncObjAttributes", criteria);
            if (!obj.isEmpty()) {
                final Iterator it1 = obj.getRows("ADSADSyncObjAttributes");
                while (it1.hasNext()) {
                    final Row r1 = (Row)it1.next();
                    objectAttrib.add((String)r1.get("ATTRIB_LDAP_NAME"));
                }
            }
        }
        // Requested for every run so that, when flagged for multi-DC sync, it becomes a written
        // column holding the DC name that addRow records.
        objectAttrib.add("distinguishedName");
        final ArrayList list = ReportAttributeHandler.getInstance().getAttributes(baseTable, objType, objectAttrib, Integer.valueOf(QueueHandler.getInstance().getObjectIdFromQueueName("MultiDCQueue").intValue() * 100));
        for (int i = 0; i < list.size(); ++i) {
            final Properties p = (Properties)list.get(i);
            final String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
            final Boolean isMultiSyncAttr = (Boolean)p.get("SYNC_IN_MULTI_DC");
            if (isMultiSyncAttr && !ldapName.equals("objectGUID")) {
                this.attributeList.add(p);
            }
        }
    }

    /**
     * getSyncAttributes runs before the other fields are set and only fills this.attributeList;
     * the attributeList parameter is passed on to the load balancer and is never stored. Only
     * ADSMComputerGeneralDetails switches objType to computer; any other base table is treated as
     * user.
     */
    public ADSyncMultiDCResultProcessor(final ArrayList<Properties> domainListProp, final ArrayList attributeList, final ArrayList objectIds, final Long multiDCResultId, final ArrayList reportTypes, final String baseTable) throws DataAccessException {
        this.domainListProp = domainListProp;
        if (baseTable.equals("ADSMComputerGeneralDetails")) {
            this.objType = "computer";
        }
        this.getSyncAttributes(reportTypes, attributeList, baseTable, this.objType, objectIds);
        this.uniqueVsProp = new Hashtable();
        this.multiDCResultId = multiDCResultId;
        this.baseTable = baseTable;
        this.objectIds = objectIds;
        final Random randomGenerator = new Random();
        this.regID = randomGenerator.nextInt(1000000000);
        final String baseDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "reports" + File.separator + "MDC";
        final File dir = new File(baseDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.fileName = baseDir + File.separator + "Update_" + this.regID + ".txt";
        this.columnOrder = new ArrayList();
        this.processingUniqueId = Collections.synchronizedSet(new HashSet<Object>());
    }

    /**
     * User-only pass that reads LOGON_COUNT and BAD_PASSWORD_COUNT from each DC's own table,
     * joined to the result table so only objects in the result are read. A DC is skipped when it
     * has no audit entry, no table name or a false IS_SUCCESS. Each row goes to addRow with that
     * DC name, so the counts end up summed across DCs.
     */
    public void processDCData(final ADSyncStatusObject multiSyncObject, final Long resultRegID, final Boolean isUser) throws DataAccessException {
        final Hashtable multiDCStatus = ADMultiDCSyncHandler.getAuditDetails(resultRegID);
        final String resultTableName = "MultiDCSyncTemp_" + this.multiDCResultId;
        for (final Properties domainProp : this.domainListProp) {
            final String domainName = (String)domainProp.get("DOMAIN_NAME");
            final ArrayList<String> dcList = (ArrayList<String>)domainProp.get("DOMAIN_CONTROLLER_LIST");
            for (final String dcName : dcList) {
                final String baseTable = ADMultiDCSyncHandler.getDCTableName(dcName, this.objType);
                final Properties dcprop = (Properties)multiDCStatus.get(dcName);
                if (dcprop == null) {
                    continue;
                }
                final Boolean isSuccess = (Boolean)dcprop.get("IS_SUCCESS");
                if (baseTable != null) {
                    if (!isSuccess) {
                        continue;
                    }
                    Connection connection = null;
                    DataSet dataSet = null;
                    try {
                        final Table table = Table.getTable(baseTable);
                        final Table joinTable = Table.getTable(resultTableName);
                        final Join join = new Join(table, joinTable, new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 2);
                        final SelectQuery query = new SelectQueryImpl(table);
                        query.addJoin(join);
                        query.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
                        query.addSelectColumn(Column.getColumn(resultTableName, "UNIQUE_ID"));
                        query.addSelectColumn(Column.getColumn(baseTable, "LOGON_COUNT"));
                        query.addSelectColumn(Column.getColumn(baseTable, "BAD_PASSWORD_COUNT"));
                        final RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(query, connection);
                        while (dataSet.next()) {
                            final Properties properties = new Properties();
                            Object obj = dataSet.getValue("UNIQUE_ID");
                            // Stored as a String because addRow keys the map on it; getRowString
                            // later parses it back to a Long for the GUID lookup.
                            properties.put("unique_id", obj.toString());
                            obj = dataSet.getValue("LOGON_COUNT");
                            if (obj != null) {
                                properties.put("logonCount", obj.toString());
                            }
                            obj = dataSet.getValue("BAD_PASSWORD_COUNT");
                            if (obj != null) {
                                properties.put("badPwdCount", obj.toString());
                            }
                            this.addRow(properties, dcName);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        DBUtil.closeDataSetAndConnection(dataSet, connection);
                    }
                }
            }
        }
    }

    /**
     * Main entry. For user reports it first runs the per-DC count pass, then reads timestamps from
     * the base table and each attribute's table, merges them with addRow, and finishes by writing,
     * loading, posting and dropping the temporary tables.
     */
    public void processDCData(final ADSyncStatusObject multiSyncObject, final Long resultRegID) throws DataAccessException {
        Boolean isUserreport = Boolean.FALSE;
        if (this.baseTable.equals("ADSMUserGeneralDetails")) {
            isUserreport = Boolean.TRUE;
            this.processDCData(multiSyncObject, resultRegID, Boolean.TRUE);
        }
        final String resultTableName = "MultiDCSyncTemp_" + this.multiDCResultId;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            final ArrayList tableNameList = new ArrayList();
            // Tracks tables already in the query, so each attribute table is joined to the base
            // table on UNIQUE_ID only once, however many of its columns are selected.
            tableNameList.add(this.baseTable);
            tableNameList.add(resultTableName);
            final Table table = Table.getTable(this.baseTable);
            final SelectQuery query = (SelectQuery)new SelectQueryImpl(table);
            final Table joinTable = Table.getTable(resultTableName);
            final Join join = new Join(table, joinTable, new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 2);
            final Column idColumn = Column.getColumn(this.baseTable, "UNIQUE_ID");
            query.addJoin(join);
            query.addSelectColumn(idColumn);
            query.addSelectColumn(Column.getColumn(resultTableName, "UNIQUE_ID"));
            for (int counter = 0; counter < this.attributeList.size(); ++counter) {
                final Properties prop = (Properties)this.attributeList.get(counter);
                final String tableName = (String)prop.get("TABLE_NAME");
                final String columnName = (String)prop.get("ATTRIB_COLUMN_NAME");
                if (!tableNameList.contains(tableName)) {
                    final Table joinTable2 = Table.getTable(tableName);
                    final Join join2 = new Join(table, joinTable2, new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 2);
                    query.addJoin(join2);
                    query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                    tableNameList.add(tableName);
                }
                query.addSelectColumn(Column.getColumn(tableName, columnName));
            }
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // Declared outside the loop, so a row whose DOMAIN_CONTROLLER_NAME is null reuses the
            // name from the previous row.
            String dcName = null;
            while (dataSet.next()) {
                final Properties properties = new Properties();
                Object obj = dataSet.getValue("UNIQUE_ID");
                properties.put("unique_id", obj.toString());
                obj = dataSet.getValue("LAST_LOGON_TIME");
                if (obj != null) {
                    properties.put("lastLogon", obj.toString());
                }
                obj = dataSet.getValue("LAST_LOGON_TIMESTAMP");
                if (obj != null) {
                    properties.put("lastLogonTimestamp", obj.toString());
                }
                obj = dataSet.getValue("DOMAIN_CONTROLLER_NAME");
                if (obj != null) {
                    dcName = obj.toString();
                }
                // badPasswordTime is only gathered for user reports; computer reports never set
                // it.
                if (isUserreport) {
                    obj = dataSet.getValue("BAD_PASSWORD_TIME");
                    if (obj != null) {
                        properties.put("badPasswordTime", obj.toString());
                    }
                }
                this.addRow(properties, dcName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // Swapping in a fresh map means rows added after this point start a new accumulation and
        // do not reach the file being written.
        this.uniqueVsPropToProcess = this.uniqueVsProp;
        this.uniqueVsProp = new Hashtable();
        // Order matters: processData creates and loads MDC_<regID>, updateFinishedCount posts that
        // table to the queue, and only then are the temporary tables dropped.
        this.processData();
        this.updateFinishedCount();
        if (this.tempTableName != null) {
            QueueUtil.dropTempTable(this.tempTableName);
        }
        if (resultTableName != null) {
            QueueUtil.dropTempTable(resultTableName);
        }
    }

    /**
     * Merges one source row into the accumulated entry for its unique ID; rows without unique_id
     * are ignored. A missing stored value starts from getInitialValue, and a missing incoming
     * value counts as "0". For example, logonCount 3 from DC A and 5 from DC B gives "8".
     * lastLogon starting at -1 and then receiving 100 and 80 keeps 100 and records the DC that
     * supplied 100 under distinguishedName. Attributes outside these cases keep their stored
     * value. A non-numeric value throws, which is printed; an existing entry keeps any attributes
     * already updated before the failure.
     */
    public synchronized void addRow(final Properties prop, final String dcName) {
        try {
            final String uniqueId = getUniqueId(prop);
            if (uniqueId == null) {
                return;
            }
            Hashtable attributeValues = (Hashtable)this.uniqueVsProp.get(uniqueId);
            if (attributeValues == null) {
                attributeValues = new Hashtable();
                attributeValues.put("unique_id", uniqueId);
            }
            for (int i = 0; i < this.attributeList.size(); ++i) {
                final Properties p = (Properties)this.attributeList.get(i);
                final String ldapName = p.getProperty("ATTRIB_LDAP_NAME");
                String currentVal = (String)attributeValues.get(ldapName);
                if (currentVal == null) {
                    currentVal = (String)this.getInitialValue(ldapName);
                    attributeValues.put(ldapName, currentVal);
                }
                String nativeValues = (String)prop.get(ldapName);
                if (nativeValues == null) {
                    nativeValues = this.intialZero;
                }
                // Counters are summed across DCs; timestamps keep the latest value seen.
                if (ldapName.equalsIgnoreCase("logonCount") || ldapName.equalsIgnoreCase("badPwdCount")) {
                    long curVal = Long.parseLong(currentVal);
                    final long nativeVal = Long.parseLong(nativeValues);
                    curVal += nativeVal;
                    currentVal = String.valueOf(curVal);
                }
                else if (ldapName.equalsIgnoreCase("lastLogon") || ldapName.equalsIgnoreCase("lastLogonTimestamp")) {
                    long curVal = Long.parseLong(currentVal);
                    final long nativeLLT = Long.parseLong(nativeValues);
                    // A strict comparison means that on equal timestamps the first DC seen stays
                    // recorded.
                    if (curVal < nativeLLT) {
                        curVal = nativeLLT;
                        attributeValues.put("distinguishedName", dcName);
                    }
                    currentVal = String.valueOf(curVal);
                }
                else if (ldapName.equalsIgnoreCase("badPasswordTime") || ldapName.equalsIgnoreCase("pwdLastSet")) {
                    long curVal = Long.parseLong(currentVal);
                    final long nativeBPT = Long.parseLong(nativeValues);
                    if (curVal < nativeBPT) {
                        curVal = nativeBPT;
                    }
                    currentVal = String.valueOf(curVal);
                }
                attributeValues.put(ldapName, currentVal);
            }
            this.uniqueVsProp.put(uniqueId, attributeValues);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The timestamps start at -1 so that any real value, including 0, replaces them; everything
     * else, including pwdLastSet, starts at 0, which leaves sums unchanged.
     */
    private Object getInitialValue(final String ldapName) {
        if (ldapName.equalsIgnoreCase("lastLogon") || ldapName.equalsIgnoreCase("lastLogonTimestamp") || ldapName.equalsIgnoreCase("badPasswordTime")) {
            return this.intialMinusOne;
        }
        return this.intialZero;
    }

    /**
     * Returns null when the row has no unique_id, and addRow then drops the row.
     */
    public static String getUniqueId(final Properties prop) {
        final String uniqueId = (String)prop.get("unique_id");
        return uniqueId;
    }

    /**
     * Writes the file before releasing the snapshot, then creates MDC_<regID> with the per-table
     * columns, loads the file into it and deletes the file. An exception skips the remaining steps
     * and is only printed, which can leave the file on disk.
     */
    private void processData() {
        try {
            this.tempTableName = "MDC_" + this.regID;
            ADSyncMultiDCResultProcessor.reportLogger.log(Level.INFO, "Starting processData");
            this.writeToFile();
            this.uniqueVsPropToProcess = null;
            QueueUtil.createMDCTempTable(this.tempTableName, MultiDCUtil.getMultiDCTableColumns(this.attributeList));
            this.dumpToTable(this.tempTableName);
            this.deleteFile();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one line per unique ID in the snapshot, overwriting any earlier file. The encoding
     * comes from QueueUtil so that the load reads the file with the same encoding it was written
     * in.
     */
    private void writeToFile() throws IOException {
        PrintWriter writer = null;
        OutputStreamWriter oStreamWriter = null;
        FileOutputStream fStream = null;
        try {
            fStream = new FileOutputStream(this.fileName, false);
            oStreamWriter = new OutputStreamWriter(fStream, QueueUtil.getFileEncoding());
            writer = new PrintWriter(oStreamWriter, false);
            final Hashtable attributeProps = MultiDCUtil.getMultiDCTableAttribProps(this.attributeList);
            final Enumeration e = this.uniqueVsPropToProcess.keys();
            while (e.hasMoreElements()) {
                final String uniqueId = (String)e.nextElement();
                final Hashtable values = (Hashtable)this.uniqueVsPropToProcess.get(uniqueId);
                final String rowString = this.getRowString(uniqueId, values, attributeProps);
                writer.println(rowString);
            }
            writer.flush();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
        finally {
            // The streams are closed only when the writer was created; if opening fails earlier,
            // nothing is closed here.
            if (writer != null) {
                fStream.close();
                oStreamWriter.close();
                writer.close();
            }
        }
    }

    /**
     * Loads the file into the table: loadDataQuery runs the load as it builds the SQL. An empty
     * file produces no SQL.
     */
    private void dumpToTable(final String tableName) {
        String sql = null;
        if (this.fileName != null) {
            try {
                final File file = new File(this.fileName);
                if (file.length() != 0L) {
                    // The column list comes from the columnOrder left by the last getRowString
                    // call.
                    final String columns = MultiDCUtil.getColumnOrder(this.columnOrder);
                    String filePath = file.getCanonicalPath();
                    filePath = filePath.replace('\\', '/');
                    final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    sql = queryGen.loadDataQuery(tableName, columns, filePath, "\t", "\r\n", "\"", null);
                }
            }
            catch (Exception exp) {
                ADSyncMultiDCResultProcessor.reportLogger.log(Level.INFO, "Exception while Dumping the file with sql : " + sql);
                exp.printStackTrace();
            }
        }
    }

    /**
     * Builds one file line: the unique ID, the GUID from ObjectUVHCache, then one value per
     * attribute grouped by table, each preceded by COPY_FILE_TO_DB_DELIMITER. Each written column
     * is recorded in columnOrder, and a column already written is skipped, so a column shared by
     * two tables appears once.
     */
    private String getRowString(final String guid, final Hashtable attributeValues, final Hashtable attributeProps) {
        this.columnOrder.clear();
        this.columnOrder.add("UNIQUE_ID");
        this.columnOrder.add("OBJECT_GUID");
        final StringBuilder rowString = new StringBuilder(guid);
        // The unique ID must be numeric; a NumberFormatException propagates to writeToFile's catch
        // and stops writing the remaining rows.
        final String objectGuid = ObjectUVHCache.getInstance().getGuid(Long.valueOf(guid));
        rowString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + objectGuid);
        final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
        final Enumeration e = attributeProps.keys();
        while (e.hasMoreElements()) {
            final String tableName = (String)e.nextElement();
            final ArrayList attribList = (ArrayList)attributeProps.get(tableName);
            for (int j = 0; j < attribList.size(); ++j) {
                final Properties p = (Properties)attribList.get(j);
                final String ldapName = p.getProperty("ATTRIB_LDAP_NAME");
                final String colName = p.getProperty("ATTRIB_COLUMN_NAME");
                // This column takes the stored lastLogon value as written, or 0 when none was
                // merged, and it is added without the duplicate-column check used below.
                if (ldapName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")) {
                    // The stored lastLogon values are Strings, so the value is parsed back to a
                    // Long.
                    final Object lastLogon = attributeValues.get("lastLogon");
                    Long value = (lastLogon == null) ? null : Long.valueOf(lastLogon.toString());
                    try {
                        if (value == null) {
                            value = this.zeroValue;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        value = this.zeroValue;
                    }
                    rowString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + value);
                    this.columnOrder.add(colName);
                }
                else {
                    // UNIQUE_ID is already the first field of the line.
                    if (ldapName.equalsIgnoreCase("UNIQUE_ID")) {
                        continue;
                    }
                    String values = (String)attributeValues.get(ldapName);
                    // A missing or empty value becomes the query generator's database null marker;
                    // any other value is escaped and quoted.
                    if (values == null || values.length() == 0) {
                        values = queryGen.getDBNullValue();
                    }
                    else {
                        values = EscapeUtil.getEscapedQuotedString(values);
                    }
                    if (this.columnOrder.contains(p.getProperty("ATTRIB_COLUMN_NAME"))) {
                        continue;
                    }
                    rowString.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + values);
                    this.columnOrder.add(colName);
                }
            }
        }
        return rowString.toString();
    }

    /**
     * Registers with the queue for the object IDs and the per-table column map, posts MDC_<regID>
     * as native data, then deregisters that registration.
     */
    private void updateQueue() {
        try {
            final String targetTableName = "MDC_" + this.regID;
            final Long queueRegID = QueueHandler.getInstance().registerForUpdate(this.objectIds, getMultiDCTableColumns(this.attributeList));
            QueueHandler.getInstance().postNativeData(queueRegID, targetTableName);
            QueueHandler.getInstance().deRegister(queueRegID);
        }
        catch (Exception exp) {
            System.out.println("Exception while updateing DB from multi dc");
            exp.printStackTrace();
        }
    }

    /**
     * Groups column names by table, each list starting with UNIQUE_ID and OBJECT_GUID, and leaves
     * out DOMAIN_NAME. For example, (T1, LOGON_COUNT), (T1, DOMAIN_NAME) and (T2, X) give T1
     * [UNIQUE_ID, OBJECT_GUID, LOGON_COUNT] and T2 [UNIQUE_ID, OBJECT_GUID, X]; an empty list
     * gives an empty table.
     */
    public static Hashtable getMultiDCTableColumns(final ArrayList attributeList) {
        final Hashtable hash = new Hashtable();
        for (int i = 0; i < attributeList.size(); ++i) {
            final Properties attributeProp = (Properties)attributeList.get(i);
            final String tableName = attributeProp.getProperty("TABLE_NAME");
            final String columnName = attributeProp.getProperty("ATTRIB_COLUMN_NAME");
            if (!columnName.equals("DOMAIN_NAME")) {
                ArrayList columns = (ArrayList)hash.get(tableName);
                if (columns == null) {
                    columns = new ArrayList();
                    columns.add("UNIQUE_ID");
                    columns.add("OBJECT_GUID");
                    hash.put(tableName, columns);
                }
                columns.add(columnName);
            }
        }
        System.out.println("mdc tab cols::" + hash);
        return hash;
    }

    private void deleteFile() {
        try {
            if (this.fileName != null) {
                final File file = new File(this.fileName);
                final boolean del = file.delete();
                // A failed delete is only logged, so the file stays on disk and the run continues.
                if (!del) {
                    ADSyncMultiDCResultProcessor.reportLogger.log(Level.INFO, "unable to delete file:: " + this.fileName);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Currently just posts the loaded table to the queue through updateQueue.
     */
    public void updateFinishedCount() {
        this.updateQueue();
    }

    static {
        ADSyncMultiDCResultProcessor.reportLogger = Logger.getLogger("ReportLogger");
    }
}

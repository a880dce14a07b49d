/*
 * Serves the file-server management screens and bulk NTFS permission imports. It fetches folder,
 * share or DFS listings from a server into per-session tables, then pages and counts them. It also
 * builds the access-mask and inheritance lookups used by the cache and the permission pickers, and
 * checks share paths delegated to a technician. A listing starts with getFolderGenerationId or
 * getDFSFolderGenerationId: each reuses the newest generation id for the path, or fetches afresh
 * through ADHandler into a temporary file that is bulk-loaded and then deleted;
 * getSubDirectoryCount and getSubDirectoryList then read rows by that id. Bulk imports go through
 * addUserDetailsList, which stores each input row, its child rows and a JSON list of its
 * validation errors in one persistence add.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler singleton reached through getInstance. It inherits the attribute metadata and
 * table-mapping helpers from AddUserHandler and overrides both the attribute list and the per-row
 * storage of bulk input. Most of its other methods are static and need no instance.
 */
public class FileServerMgmtHandler extends AddUserHandler {
    /**
     * Lock object handed out by getFsmPreviewSyncObj. As a single static instance, every caller
     * that synchronizes on it waits on every other caller in the process.
     */
    private static Object fsmPreviewSyncObj = new Object();
    /**
     * Permission names accepted in a bulk BULK_PERMISSION column, compared ignoring case. Any
     * other name makes the list validator record one error and stop checking that list.
     */
    private static String[] accessMaskName = { "FULL_CONTROL", "MODIFY_PERMISSIONS", "GENERIC_EXECUTE", "GENERIC_READ", "GENERIC_WRITE", "LIST_FOLDER_CONTENTS", "FILE_EXECUTE", "FILE_READ_DATA", "FILE_READ_ATTRIBUTES", "FILE_READ_EA", "FILE_WRITE_DATA", "FILE_APPEND_DATA", "FILE_WRITE_ATTRIBUTES", "FILE_WRITE_EA", "FILE_DELETE_CHILD", "DELETE", "READ_CONTROL", "WRITE_DAC", "WRITE_OWNER" };
    /**
     * Values accepted for the APPLIES_TO column of a bulk row, compared ignoring case by the
     * single-value validator.
     */
    private static String[] appliesToValues = { "APPLIES_TO_FOLDER", "APPLIES_TO_FOLDER_FILES", "APPLIES_TO_FOLDER_SUBFOLDER", "APPLIES_TO_FOLDER_SUBFOLDER_FILES", "APPLIES_TO_FILES", "APPLIES_TO_SUBFOLDERS", "APPLIES_TO_SUBFOLDERS_FILES" };

    /**
     * Set by the first getInstance call and returned as is by later calls.
     */
    private static FileServerMgmtHandler fileServerMgmtHandler = null;

    /**
     * The first call builds the handler, and the constructor reads the attribute details from the
     * database; later calls return the stored instance without touching the database.
     */
    public static FileServerMgmtHandler getInstance() {
        if (fileServerMgmtHandler == null) {
            synchronized (FileServerMgmtHandler.class) {
                fileServerMgmtHandler = new FileServerMgmtHandler();
            }
        }
        return fileServerMgmtHandler;
    }

    /**
     * Fills the inherited attributeDetailsMap once, at construction, so the attribute rows are
     * read once per instance rather than per request.
     */
    private FileServerMgmtHandler() {
        this.attributeDetailsMap = getAttributeDetailsFromDB();

    }

    @Override
    public ArrayList<Hashtable> getAttributeDetailsFromDB() {
        ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
        try {
            Criteria criteria = new Criteria(new Column(FileServerMgmtHandler.ATTRIB_TABLE, "ATTRIB_ID"), new Integer[] { 74000, 75000 }, 14);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(FileServerMgmtHandler.ATTRIB_TABLE, criteria);
            Iterator iterator = dataObject.getRows(FileServerMgmtHandler.ATTRIB_TABLE);
            while (iterator.hasNext()) {
                Hashtable attributesdetailsTable = new Hashtable();
                Row row = (Row) iterator.next();
                for (final String string : UserMgmtUtil.attributeProp) {
                    final Object object = row.get(string);
                    if (object != null) {
                        attributesdetailsTable.put(string, object);
                    }
                }

                arrayList.add(attributesdetailsTable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * Looks up users and groups whose OBJECT_GUID is in guidList. It builds one select statement
     * per table and joins them with the query generator's union, ordered on the NAME alias.
     * CommonUtil.getList then reads the five listed columns per row. A null domainName leaves the
     * domain unfiltered, and both halves also require IS_DELETED equal to 1. On failure it returns
     * null, not an empty list.
     */
    public static ArrayList getUserDetailsFromGUID(ArrayList<String> guidList, final String domainName) {
        ArrayList objectList = null;
        try {

            final ArrayList queryList = new ArrayList();
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_CLASS"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
            Criteria cri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"), guidList.toArray(new String[guidList.size()]), 8);
            if (domainName != null) {
                cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            }
            cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            usersQuery.setCriteria(cri);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(usersQuery));

            // The group half mirrors the user half column for column, as an SQL union needs.
            // SAM_ACCOUNT_NAME is aliased NAME in both halves so the combined result can be
            // ordered by that alias.
            SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME", "NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_CLASS"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
            Criteria cri1 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), guidList.toArray(new String[guidList.size()]), 8);
            if (domainName != null) {
                cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            }
            cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, 0));
            groupQuery.setCriteria(cri1);

            final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));

            // The union string is run as raw SQL by CommonUtil.getList, which maps each result row
            // to the five column names listed below.
            String queryString = queryGen.getUnionQuery(0, 0, "NAME", true, queryList);

            String[] columnArray = {
                "OBJECT_GUID",
                "SAM_ACCOUNT_NAME",
                "DISTINGUISHED_NAME",
                "SID_STRING",
                "OBJECT_CLASS"
            };
            objectList = CommonUtil.getList(queryString, columnArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectList;
    }

    /**
     * Matches users only, not groups, whose SAM_ACCOUNT_NAME or DISTINGUISHED_NAME equals any of
     * the given values, within one domain and with IS_DELETED equal to 1. The rows are read
     * through the persistence layer instead of a raw SQL string. Returns null if the query fails.
     */
    public ArrayList getUserDetailsFromName(String[] namingAttributeArray, final String domainName) {
        ArrayList objectList = null;
        try {

            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_CLASS"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
            Criteria cri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), namingAttributeArray, 8);
            cri = cri.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), namingAttributeArray, 8));
            cri = cri.and((new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0)));
            cri = cri.and((new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0)));
            usersQuery.setCriteria(cri);

            DataObject dataObject = CommonUtil.getPersistence().get(usersQuery);
            String[] columnArray = {
                "OBJECT_GUID",
                "SAM_ACCOUNT_NAME",
                "DISTINGUISHED_NAME",
                "SID_STRING",
                "OBJECT_CLASS"
            };

            objectList = CommonUtil.getList(dataObject, columnArray, "ADSMUserGeneralDetails");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectList;
    }

    /**
     * Returns the generation id that tags one fetched listing of folderPath for this session. The
     * newest stored id for the path is reused unless refresh is set or none exists; otherwise a
     * new listing is fetched, and 0 means that fetch failed. A resultType of "SHARE" writes to the
     * session's ShareResult table and anything else to FolderResult, while both share the
     * FolderGen table.
     */
    public static Long getFolderGenerationId(String domainName, Long loginId, String folderPath, String resultType, String sessionId, Boolean refresh) {
        String resultTableName = "FolderResult_" + sessionId;
        if (resultType.equals("SHARE")) {
            resultTableName = "ShareResult_" + sessionId;
        }
        String genTableName = "FolderGen_" + sessionId;
        Long genID = getGenID(folderPath, genTableName);
        // A refresh adds a new generation but removes nothing: rows of the older generation stay
        // in the result table under their old id, and readers see only the rows of the id they
        // pass.
        if (refresh || genID == 0) {
            genID = getNativeSubDirectoryList(domainName, loginId, folderPath, resultType, genTableName, resultTableName);
        }
        return genID;
    }

    /**
     * Same steps and result as the six-argument overload.
     */
    public static Long getFolderGenerationId(String domainName, Long loginId, String folderPath, String resultType, String sessionId, Boolean refresh, final Boolean refresh1) {
        String resultTableName = "FolderResult_" + sessionId;
        if (resultType.equals("SHARE")) {
            resultTableName = "ShareResult_" + sessionId;
        }
        String genTableName = "FolderGen_" + sessionId;
        Long genID = getGenID(folderPath, genTableName);
        if (refresh || genID == 0) {
            genID = getNativeSubDirectoryList(domainName, loginId, folderPath, resultType, genTableName, resultTableName);
        }
        return genID;
    }

    /**
     * Returns the newest FOLDER_GENID recorded for folderPath, or 0 when the generation table does
     * not exist yet or holds no row for the path. A missing table is created here, so the caller's
     * 0 check then triggers the first fetch into it.
     */
    private static Long getGenID(String folderPath, String genTableName) {
        Long genID = 0L;
        try {
            if (!DynamicTableUtil.isTableExists(genTableName)) {
                DynamicTableUtil.createFolderGenerationTable(genTableName);
            } else {
                SelectQuery query = new SelectQueryImpl(Table.getTable(genTableName));
                Criteria criteria = new Criteria(Column.getColumn(genTableName, "FOLDER_PATH"), folderPath, 0);
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn(genTableName, "FOLDER_GENID"));
                // Sorting GENERATED_TIME descending puts the latest generation first, which
                // getFirstRow then picks.
                query.addSortColumn(new SortColumn(Column.getColumn(genTableName, "GENERATED_TIME"), false));
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(genTableName);
                    genID = (Long) r.get("FOLDER_GENID");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return genID;
    }

    /**
     * Fetches a folder's subfolders, or a server's shares when resultType is "SHARE", into a
     * temporary file and loads the file into the result table. The generation row is inserted
     * first so its id can be passed to ADHandler with the fetch, tying the loaded rows to it. If
     * any step throws, that generation row is deleted and 0 is returned so the caller sees a
     * failed fetch.
     */
    private static Long getNativeSubDirectoryList(String domainName, Long loginId, String folderPath, String resultType, String genTableName, String tableName) {
        Long genID = 0L;
        final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String uniqueID = queryGen.getUniqueId();
        String delimiter = queryGen.getFieldDelimiter();
        // The output file lives under server.home/temp/result_data and is named after the result
        // table plus the current time in milliseconds, so two fetches for the same table in
        // different milliseconds write different files.
        FileManager.createDirectoryIfNotPresent(System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data");
        String outputFileName = System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data" + File.separator + tableName + "_" + System.currentTimeMillis();
        try {
            genID = addGenerationDetails(genTableName, folderPath, resultType);
            if (resultType.equals("SHARE")) {
                // For shares only the server part of the path matters. An IP address or a name
                // without a dot is passed on as is. A dotted name is replaced by the computer name
                // recorded for it in the domain, or cut to its first label when none is found, so
                // "srv1.dept" becomes "srv1".
                String serverName = FileServerMgmtUtil.getServerForFolder(folderPath);
                if (!FileServerMgmtUtil.isIPAddress(serverName)) {
                    if (serverName.indexOf(".") != -1) {
                        String computerName = ComputerMgmtHandler.getComputerName(domainName, serverName);
                        if (computerName == null || computerName.equalsIgnoreCase("")) {
                            serverName = serverName.substring(0, serverName.indexOf("."));
                        } else {
                            serverName = computerName;
                        }
                    }
                }
                // ADHandler receives the domain details SmbjUtil builds for this login, the
                // generation id as text, the target, the output file, the unique id and the field
                // delimiter that dumpToDB later uses to split the file.
                ADHandler.getShares(SmbjUtil.getModifiedDomainDetails(domainName, loginId), genID.toString(), serverName, outputFileName, uniqueID, delimiter);
            } else {
                ADHandler.getSubDirectoryList(SmbjUtil.getModifiedDomainDetails(domainName, loginId), genID.toString(), folderPath, outputFileName, uniqueID, delimiter);
            }
            // Runs even if the fetch wrote no file, because dumpToDB skips a missing file; the
            // result table is still created when absent.
            dumpResultTable(tableName, outputFileName, resultType);
        } catch (Exception e) {
            e.printStackTrace();
            // Deleting the generation row keeps getGenID from later returning an id that has no
            // loaded rows.
            com.calvodex.ads.fw.common.db.DBUtil.deleteRows(genTableName, new Criteria(Column.getColumn(genTableName, "FOLDER_GENID"), genID, 0));
            genID = 0L;
        }
        return genID;
    }

    /**
     * Inserts a generation row holding the path and the current time, then reads back from the
     * same Row the FOLDER_GENID that the persistence layer set during the add. Returns null if the
     * insert fails.
     */
    private static Long addGenerationDetails(String genTableName, String folderPath, String type) {
        Long ret = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(genTableName);
            r.set("FOLDER_PATH", folderPath);
            r.set("GENERATED_TIME", System.currentTimeMillis());
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            ret = (Long) r.get("FOLDER_GENID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Makes sure the per-session result table exists in the layout for the result type, then loads
     * the file. The column order must match the field order of the fetched file: share rows end
     * with LOCAL_PATH, folder rows with MODIFIED_TIME.
     */
    private static void dumpResultTable(String tableName, String fileName, String resultType) {
        if (!DynamicTableUtil.isTableExists(tableName)) {
            if (resultType.equals("SHARE")) {
                DynamicTableUtil.createShareResultTable(tableName);
            } else {
                DynamicTableUtil.createFolderResultTable(tableName);
            }
        }
        String columnOrder = "FOLDER_GENID,FOLDER_NAME,FOLDER_PATH,FOLDER_TYPE,MODIFIED_TIME";
        if (resultType.equals("SHARE")) {
            columnOrder = "FOLDER_GENID,FOLDER_NAME,FOLDER_PATH,FOLDER_TYPE,LOCAL_PATH";
        }
        dumpToDB(tableName, fileName, columnOrder);
    }

    /**
     * Drops each per-session table this handler can create for the given session suffix. Existence
     * is checked first, so a session that never listed folders, shares or DFS targets drops
     * nothing.
     */
    public static void dropSessionTables(String sessionId) {
        ArrayList<String> tableNames = new ArrayList<String>();
        tableNames.add("FolderResult_" + sessionId);
        tableNames.add("ShareResult_" + sessionId);
        tableNames.add("FolderGen_" + sessionId);
        tableNames.add("DFSTargetResult_" + sessionId);
        for (String tableName : tableNames) {
            if (DynamicTableUtil.isTableExists(tableName)) {
                DynamicTableUtil.dropDynamicTable(tableName);
            }
        }
    }

    /**
     * Returns the same shared table name, ADSMFolderModificationResult, whatever generation id is
     * given.
     */
    public static String getModifyFolderResultTableName(Long generationID) {
        String tableName = "ADSMFolderModificationResult";
        return tableName;
    }

    /**
     * Public entry to the bulk file load; the caller supplies the column order that matches its
     * own file.
     */
    public static void dumpModifyResultTable(String tableName, String fileName, String columnOrder) {
        dumpToDB(tableName, fileName, columnOrder);
    }

    /**
     * Bulk-loads a delimited file into targetTableName using the query generator's field
     * delimiter, CRLF line endings and double-quote enclosure, then deletes the file. A null name,
     * or a file that does not exist, does nothing. Backslashes in the canonical path become
     * forward slashes before the path goes into the load statement. If the load throws, the trace
     * is printed and the file stays on disk.
     */
    private static void dumpToDB(String targetTableName, String fileName, String columnOrder) {
        if (fileName != null) {
            try {
                File file = new File(fileName);
                if (file.exists()) {
                    String filePath = file.getCanonicalPath();
                    filePath = filePath.replace('\\', '/');
                    QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    queryGen.loadDataQuery(targetTableName, columnOrder, filePath, queryGen.getFieldDelimiter(), "\r\n", "\"", "?");
                    file.delete();
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Counts the result rows of one generation by running a count(*) select on its own connection,
     * with crit ANDed onto the FOLDER_GENID match when given. The loop keeps the value of the last
     * row read. The data set and the connection are closed in finally on every path.
     */
    public static int getSubDirectoryCount(Long genID, Criteria crit, String tableName) {
        Connection connection = null;
        Integer ret = null;
        DataSet dataSet = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "FOLDER_GENID"), genID, 0);
            if (crit != null) {
                criteria = criteria.and(crit);
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if (criteria != null) {
                sq.setCriteria(criteria);
            }
            // The count over "*" yields one aggregate column, read as value 1 of the row.
            Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                ret = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return ret;
    }

    /**
     * Returns one page of a generation's result rows ordered by FOLDER_NAME ascending, with crit
     * ANDed onto the generation match. A startIndex of -1 returns every row; any other value
     * applies a Range built from startIndex and numOfObjects. Returns null if the query fails.
     */
    public static DataObject getSubDirectoryList(Long genID, int startIndex, int numOfObjects, Criteria crit, String tableName) {
        DataObject dataObj = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "FOLDER_GENID"), genID, 0);
            if (crit != null) {
                criteria = criteria.and(crit);
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if (criteria != null) {
                sq.setCriteria(criteria);
            }
            sq.addSortColumn(new SortColumn(tableName, "FOLDER_NAME", true));
            if (startIndex != -1) {
                sq.setRange(new Range(startIndex, numOfObjects));
            }
            sq.addSelectColumn(Column.getColumn(null, "*"));
            dataObj = CommonUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Basic masks, with the -1 entry kept.
     */
    public static ArrayList getAccessMaskList(String permObjectType) {
        return getAccessMaskList(permObjectType, false);
    }

    /**
     * Keeps the -1 entry.
     */
    public static ArrayList getAccessMaskList(String permObjectType, Boolean getAdvanced) {
        return getAccessMaskList(permObjectType, getAdvanced, false);
    }

    /**
     * Copies the cached property map of each mask for the object type, basic or advanced, into a
     * list in the cache map's key order. With skipAllPermission set, the entry keyed -1 is left
     * out.
     */
    public static ArrayList getAccessMaskList(String permObjectType, Boolean getAdvanced, Boolean skipAllPermission) {
        HashMap<Long, HashMap> maskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, getAdvanced);

        ArrayList maskList = new ArrayList();
        for (Long mask : maskHash.keySet()) {
            if (skipAllPermission) {
                if (mask.equals(-1L)) {
                    continue;
                }
            }
            maskList.add(maskHash.get(mask));
        }
        return maskList;
    }

    /**
     * Basic masks, as JSON, with the -1 entry kept.
     */
    public static JSONArray getAccessMaskJsonArray(String permObjectType) {
        return getAccessMaskJsonArray(permObjectType, false);
    }

    /**
     * Keeps the -1 entry.
     */
    public static JSONArray getAccessMaskJsonArray(String permObjectType, Boolean getAdvanced) {
        return getAccessMaskJsonArray(permObjectType, getAdvanced, false);
    }

    /**
     * JSON form of getAccessMaskList: each cached property map becomes a JSONObject keyed by the
     * string form of its keys. An exception ends the loop and returns the objects built so far.
     */
    public static JSONArray getAccessMaskJsonArray(String permObjectType, Boolean getAdvanced, Boolean skipAllPermission) {
        HashMap<Long, HashMap> maskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, getAdvanced);

        JSONArray maskArray = new JSONArray();
        try {
            for (Long mask : maskHash.keySet()) {
                if (skipAllPermission) {
                    if (mask.equals(-1L)) {
                        continue;
                    }
                }
                HashMap temp = maskHash.get(mask);
                JSONObject tempObj = new JSONObject();
                for (Object key : temp.keySet()) {
                    tempObj.put(key.toString(), temp.get(key));
                }
                maskArray.put(tempObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return maskArray;
    }

    /**
     * Lists the cached inheritance property maps for the object type in the cache map's key order.
     */
    public static ArrayList getInheritTypeList(String permObjectType) {
        HashMap<Long, HashMap> inheritTypeHash = DomainInfoCache.getInstance().getInheritTypeListFromCache(permObjectType);

        ArrayList inheritTypeList = new ArrayList();
        for (Long inheritType : inheritTypeHash.keySet()) {
            inheritTypeList.add(inheritTypeHash.get(inheritType));
        }
        return inheritTypeList;
    }

    /**
     * Builds the cache data for one object type: a list of two maps from ACCESS_MASK to its
     * properties, basic masks at index 0 and advanced masks at index 1, when no exception
     * interrupts. One joined query loads the masks with their mappings, inheritance flags and
     * action mappings, ordered by PRIORITY; each pass then filters those rows in memory. On an
     * IllegalArgumentException or DataAccessException the list holds only the passes that
     * finished, possibly none.
     */
    public static ArrayList getAccessMaskListForCache(String permObjectType) {
        ArrayList accessMaskList = new ArrayList();
        try {
            boolean getAdvanced = false;
            Criteria criteria = new Criteria(Column.getColumn("ADSMAccessMasks", "OBJECT_TYPE"), permObjectType, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAccessMasks"));
            query.addJoin(new Join("ADSMAccessMasks", "ADSMAccessMaskMapping", new String[] { "ACCESS_MASK_ID" }, new String[] { "ACCESS_MASK_ID" }, 1));
            query.addJoin(new Join("ADSMAccessMasks", "ADSMAccessMaskToInheritFlag", new String[] { "ACCESS_MASK_ID" }, new String[] { "ACCESS_MASK_ID" }, 1));
            query.addJoin(new Join("ADSMAccessMaskToInheritFlag", "ADSMInheritFlags", new String[] { "INHERIT_FLAGS_ID" }, new String[] { "INHERIT_FLAGS_ID" }, 1));
            query.addJoin(new Join("ADSMAccessMasks", "ADSMAccessMaskActionMapping", new String[] { "ACCESS_MASK_ID" }, new String[] { "ACCESS_MASK_ID" }, 1));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn("ADSMAccessMasks", "PRIORITY", true));

            query.addSelectColumn(Column.getColumn("ADSMAccessMasks", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAccessMaskMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAccessMaskToInheritFlag", "*"));
            query.addSelectColumn(Column.getColumn("ADSMInheritFlags", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAccessMaskActionMapping", "*"));
            DataObject accessMaskDO = CommonUtil.getPersistence().get(query);
            // First pass collects the basic masks, second pass the advanced ones
            do {
                // getAdvanced goes into the criteria before it is flipped, so the first pass
                // selects false and the second true. After the second flip it is false again and
                // the do-while ends.
                Criteria advCriteria = new Criteria(Column.getColumn("ADSMAccessMasks", "IS_ADVANCED_PERMISSION"), getAdvanced, 0);
                getAdvanced = !getAdvanced;

                Iterator iterator = accessMaskDO.getRows("ADSMAccessMasks", advCriteria);
                // The LinkedHashMap keeps masks in the order their rows are iterated, and callers
                // that loop over its keys follow that order.
                HashMap<Long, HashMap> accessMaskList1 = new LinkedHashMap<Long, HashMap>();
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    HashMap hash = new HashMap();
                    hash.put("ACCESS_MASK", row.get("ACCESS_MASK"));
                    hash.put("ACCESS_MASK_STRING", row.get("ACCESS_MASK_STRING"));
                    Criteria c1 = new Criteria(Column.getColumn("ADSMAccessMaskMapping", "ACCESS_MASK_ID"), row.get("ACCESS_MASK_ID"), 0);
                    Iterator it1 = accessMaskDO.getRows("ADSMAccessMaskMapping", c1);
                    ArrayList<Long> selectArray = new ArrayList<Long>();
                    ArrayList<Long> unSelectArray = new ArrayList<Long>();
                    while (it1.hasNext()) {
                        Row r = (Row) it1.next();
                        // MAPPING_TYPE decides which list the child mask joins: 1 adds it to the
                        // on-select list, 2 to the on-unselect list and 3 to both. For example, a
                        // row with type 3 and child 4 puts 4 in both lists.
                        Long mapType = (Long) r.get("MAPPING_TYPE");
                        Long parentMask = (Long) r.get("PARENT_ACCESS_MASK");
                        Long childMask = (Long) r.get("CHILD_ACCESS_MASK");
                        if (mapType == 1 || mapType == 3) {
                            selectArray.add(childMask);
                        }
                        if (mapType == 2 || mapType == 3) {
                            unSelectArray.add(childMask);
                        }
                    }
                    hash.put("ON_SELECT_ACCESS_MASK", selectArray);
                    hash.put("ON_UNSELECT_ACCESS_MASK", unSelectArray);

                    // Each linked ADSMAccessMaskToInheritFlag row is resolved to its
                    // ADSMInheritFlags row to collect the INHERIT_TYPE_FLAG values tied to this
                    // mask.
                    ArrayList<Long> inheritFlags = new ArrayList<Long>();
                    Criteria c2 = new Criteria(Column.getColumn("ADSMAccessMaskToInheritFlag", "ACCESS_MASK_ID"), row.get("ACCESS_MASK_ID"), 0);
                    Iterator it2 = accessMaskDO.getRows("ADSMAccessMaskToInheritFlag", c2);
                    while (it2.hasNext()) {
                        Row r = (Row) it2.next();

                        Criteria c2InheritFlag = new Criteria(Column.getColumn("ADSMInheritFlags", "INHERIT_FLAGS_ID"), r.get("INHERIT_FLAGS_ID"), 0);
                        Row rInheritFlag = accessMaskDO.getRow("ADSMInheritFlags", c2InheritFlag);

                        Long inheritFlag = (Long) rInheritFlag.get("INHERIT_TYPE_FLAG");
                        inheritFlags.add(inheritFlag);
                    }
                    hash.put("RELATED_INHERITED_FLAG", inheritFlags);

                    Criteria c3 = new Criteria(Column.getColumn("ADSMAccessMaskActionMapping", "ACCESS_MASK_ID"), row.get("ACCESS_MASK_ID"), 0);
                    // One ADSMAccessMaskActionMapping row is read per mask, so each mask carries a
                    // single ACTION_ID.
                    Row actionRow = accessMaskDO.getRow("ADSMAccessMaskActionMapping", c3);
                    hash.put("ACTION_ID", actionRow.get("ACTION_ID"));

                    accessMaskList1.put((Long) row.get("ACCESS_MASK"), hash);
                }
                accessMaskList.add(accessMaskList1);
            } while (getAdvanced);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return accessMaskList;
    }

    /**
     * Builds a map from INHERIT_TYPE_FLAG to that flag and its applies-to string for one object
     * type, in INHERIT_FLAGS_ID order. If two rows share a flag, the later row's values end up at
     * the earlier row's position, because LinkedHashMap keeps the first insertion order when a key
     * is replaced. On a failure it returns what was built so far.
     */
    public static HashMap<Long, HashMap> getInheritTypeListForCache(String permObjectType) {
        HashMap<Long, HashMap> inheritTypeList = new LinkedHashMap<Long, HashMap>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMInheritFlags", "OBJECT_TYPE"), permObjectType, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMInheritFlags"));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSMInheritFlags", "*"));
            query.addSortColumn(new SortColumn("ADSMInheritFlags", "INHERIT_FLAGS_ID", true));
            DataObject accessMaskDO = CommonUtil.getPersistence().get(query);
            Iterator iterator = accessMaskDO.getRows("ADSMInheritFlags");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                HashMap hash = new HashMap();
                hash.put("INHERIT_TYPE_FLAG", row.get("INHERIT_TYPE_FLAG"));
                hash.put("APPLIES_TO_STRING", row.get("APPLIES_TO_STRING"));
                inheritTypeList.put((Long) row.get("INHERIT_TYPE_FLAG"), hash);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        return inheritTypeList;
    }

    /**
     * Returns the same static lock to every caller.
     */
    public static Object getFsmPreviewSyncObj() {
        return fsmPreviewSyncObj;
    }

    /**
     * Basic masks only.
     */
    public static ArrayList getAuthorizedAccessMaskList(HttpServletRequest request, String permObjectType, Boolean showAllPermOption) {
        return getAuthorizedAccessMaskList(request, permObjectType, showAllPermOption, false);
    }

    /**
     * Advanced masks only.
     */
    public static ArrayList getAuthorizedAdvancedAccessMaskList(HttpServletRequest request, String permObjectType, Boolean showAllPermOption) {
        return getAuthorizedAccessMaskList(request, permObjectType, showAllPermOption, true);
    }

    /**
     * Lists the masks for the object type that are both cached and authorized for the logged-in
     * technician, whose auth object is read from the session attribute ADMP_AUTH_OBJECT. The -1
     * entry is always kept out of the loop. When showAllPermOption is set, the properties from
     * FileServerMgmtUtil.getAllPermissionsProps are appended at the end, but only if the action
     * list holds 65133 for advanced masks, or 65106 or 65153 for basic ones.
     */
    private static ArrayList getAuthorizedAccessMaskList(HttpServletRequest request, String permObjectType, Boolean showAllPermOption, Boolean getAdvanced) {
        ArrayList maskList = new ArrayList();
        HashMap<Long, HashMap> maskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType, getAdvanced);

        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
        ArrayList<Long> authorizedMasks = FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, permObjectType);

        for (Long mask : maskHash.keySet()) {
            if (authorizedMasks.contains(mask) && !mask.equals(-1L)) {
                maskList.add(maskHash.get(mask));
            }
        }
        if (showAllPermOption) {
            if (getAdvanced && authObject.getActionList().contains(65133L)) {
                maskList.add(FileServerMgmtUtil.getAllPermissionsProps());
            } else if (!getAdvanced && (authObject.getActionList().contains(65106L) || authObject.getActionList().contains(65153L))) {
                maskList.add(FileServerMgmtUtil.getAllPermissionsProps());
            }
        }
        return maskList;
    }

    public static String getObjectGuidForFileServer(String serverName) {
        return getObjectGuidForFileServer(serverName, null);
    }

    /**
     * Finds a file server's OBJECT_GUID. DNS_NAME is matched against dnsName, or against
     * serverName when dnsName is null; NAME is matched against serverName. The first matching row
     * wins, and null means no match or a failed query.
     */
    public static String getObjectGuidForFileServer(String serverName, String dnsName) {
        String objectGuid = null;
        try {
            String tableName = "ADSMFileServers";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria;
            if (dnsName != null) {
                criteria = new Criteria(Column.getColumn(tableName, "DNS_NAME"), dnsName, 0);
            } else {
                criteria = new Criteria(Column.getColumn(tableName, "DNS_NAME"), serverName, 0);
            }
            // Because of the OR, a NAME match on serverName is enough even when a dnsName was
            // given.
            criteria = criteria.or((new Criteria(Column.getColumn(tableName, "NAME"), serverName, 0)));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(tableName);
                objectGuid = (String) row.get("OBJECT_GUID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objectGuid;
    }

    /**
     * Extracts the host from a UNC path and returns the DOMAIN_NAME of the file server whose
     * DNS_NAME or NAME equals the host's first label. For "\\srv1.dept\share\sub" the host becomes
     * "srv1". In a path without a leading double backslash, indexOf returns -1, so only the first
     * character is dropped. Null means no server matched.
     */
    public static String getDomainNameFromFolderPath(String folderPath) {
        String domainName = null;
        String computer = folderPath.substring(folderPath.indexOf("\\\\") + 2);
        if (computer.indexOf("\\") != -1) {
            computer = computer.substring(0, computer.indexOf("\\"));
        }
        if (computer.contains(".")) {
            computer = computer.substring(0, computer.indexOf("."));
        }
        try {
            String tableName = "ADSMFileServers";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DNS_NAME"), computer, 0);
            criteria = criteria.or((new Criteria(Column.getColumn(tableName, "NAME"), computer, 0)));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow(tableName);
                domainName = (String) row.get("DOMAIN_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainName;
    }

    /**
     * Non-workflow lookup by login.
     */
    public static String[] getDelegatedSharesForTech(Long loginId, String folderPath) {
        return getDelegatedSharesForTech(loginId, folderPath, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Returns the SHARE_PATH values delegated on the server named by folderPath. It returns null
     * when the server is unknown, when nothing is delegated or when the query fails. Every
     * backslash is removed first, so a bare server name is expected, such as the one
     * isValidSharePath passes. Workflow self requests read ADMPRequestersPolicyShareMap by
     * POLICY_ID -2 with no data-type filter. Other workflow requests read ADMPRequestersShareMap,
     * and non-workflow calls ADMPUsersShareMap, both by loginId and TYPE_OF_DATA equal to
     * DelegationUtil.RESULT_DATA.
     */
    public static String[] getDelegatedSharesForTech(Long loginId, String folderPath, boolean isWorkFlowMode, boolean isSelfRequest) {
        String shareTableName = isWorkFlowMode ? (isSelfRequest ? "ADMPRequestersPolicyShareMap" : "ADMPRequestersShareMap") : "ADMPUsersShareMap";
        folderPath = folderPath.replaceAll("\\\\", "");
        String objectGuid = getObjectGuidForFileServer(folderPath);
        ArrayList<String> sharesListArray = new ArrayList<String>();
        try {
            if (objectGuid == null) {
                return null;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(shareTableName));

            Criteria criteria = new Criteria(Column.getColumn(shareTableName, "OBJECT_GUID"), objectGuid, 0);

            Criteria idCrit;
            if (isWorkFlowMode && isSelfRequest) {
                idCrit = new Criteria(Column.getColumn(shareTableName, "POLICY_ID"), -2L, 0);
            } else {
                idCrit = new Criteria(Column.getColumn(shareTableName, "LOGIN_ID"), loginId, 0);
            }

            criteria = criteria.and(idCrit);
            if (!isWorkFlowMode || !isSelfRequest) {
                criteria = criteria.and(new Criteria(Column.getColumn(shareTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            }

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(shareTableName, "UNIQUE_SHARE_ID"));
            query.addSelectColumn(Column.getColumn(shareTableName, "SHARE_PATH"));
            final DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows(shareTableName);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    sharesListArray.add((String) row.get("SHARE_PATH"));
                }
            }
            // An empty result is returned as null, the same as an unknown server, and
            // isValidSharePath treats null as no restriction.
            if (sharesListArray.size() <= 0) {
                return null;
            } else {
                return StrUtil.getStringArray(sharesListArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Non-workflow check by login.
     */
    public static boolean isValidSharePath(Long loginId, String folderPath) {
        return isValidSharePath(loginId, folderPath, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Decides whether folderPath lies inside a share delegated to the technician. Double
     * backslashes are removed and the rest is split on backslashes, so "\\srv1.dept\share\sub"
     * gives host "srv1.dept" and share "share". Delegations are looked up only when the path has a
     * share part; a bare host, or a server with no delegated shares, counts as valid. An exception
     * leaves the value reached so far, which is true when nothing was checked yet.
     */
    public static boolean isValidSharePath(Long loginId, String folderPath, boolean isWorkFlowMode, boolean isSelfRequest) {
        boolean isValidPath = true;
        String shareList[] = null;
        String shareName = "";
        try {
            String path[] = folderPath.replaceAll("\\\\\\\\", "").split("\\\\");
            String computer = path[0];
            if (path.length > 1) {
                shareList = getDelegatedSharesForTech(loginId, path[0], isWorkFlowMode, isSelfRequest);
                if (computer.contains("\\")) {
                    computer = computer.substring(0, computer.indexOf("\\"));
                }
                // The share path is rebuilt with the platform file separator, for example
                // \\srv1.dept\share where that separator is a backslash, and must equal a stored
                // SHARE_PATH ignoring case.
                shareName = File.separator + File.separator + computer + File.separator + path[1];
            }
            if (shareList != null) {
                isValidPath = isValidSharePath(shareName, shareList);
                if (!isValidPath) {
                    // Retry with the short host name in case the share was delegated without the domain suffix
                    if (computer.contains(".")) {
                        computer = computer.substring(0, computer.indexOf("."));
                    }
                    shareName = File.separator + File.separator + computer + File.separator + path[1];
                    isValidPath = isValidSharePath(shareName, shareList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidPath;
    }

    /**
     * Compares shareName, ignoring case, against each delegated share and stops at the first
     * match. A null list throws inside the try, so the result is false.
     */
    public static boolean isValidSharePath(String shareName, String shareList[]) {
        boolean isValidPath = false;
        try {
            for (final String share : shareList) {
                if (shareName.equalsIgnoreCase(share)) {
                    isValidPath = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isValidPath;
    }

    /**
     * Stores each input row with its child rows, all in one persistence add at the end. Attributes
     * mapped to USER_ATTRIBUTE_TABLE go into one row, every value of a multi-valued attribute gets
     * a child row, and each user or group found by name gets an ADSMAUObjectSID row. Validation
     * problems do not stop storage; they are gathered as JSON for the row's
     * VALIDATION_STATUS_MESSAGE. A DataAccessException or any other exception is rethrown as a new
     * exception of the same kind carrying only the message.
     */
    @Override
    public void addUserDetailsList(Long userCreationID, ArrayList<Hashtable> userDetailsList, final ArrayList<Hashtable> attributeList, final ArrayList customAttributesList, final boolean isO365Mgmt, final HttpServletRequest request, String domainName) throws Exception {

        final DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        try {
            String detailsTableColName = FileServerMgmtHandler.USER_CREATION_ID;
            JSONArray errorMsgArr = new JSONArray();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();

            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            for (final Hashtable userDetails : userDetailsList) {

                UniqueValueHolder uniqueValueHolder;
                uniqueValueHolder = null;
                // Reset for each input row, so errors from one row never carry over to the next.
                errorMsgArr = new JSONArray();
                final String[] attributesArray = new String[attributeList.size()];
                for (int j = 0; j < attributeList.size(); j++) {
                    attributesArray[j] = (String) (String) attributeList.get(j).get("ATTRIB_COLUMN_NAME");
                }
                final ArrayList<Hashtable> attributeTableMap = this.getAttributeTableMap(attributesArray);

                final Row row = new Row(FileServerMgmtHandler.USER_ATTRIBUTE_TABLE);
                row.set(detailsTableColName, userCreationID);
                // The USER_INDEX placeholder of the new row is set on every child row, so all of
                // them point to this row once the add assigns the real value.
                uniqueValueHolder = (UniqueValueHolder) row.get("USER_INDEX");
                for (final Hashtable hashtable : attributeTableMap) {
                    String tableName = (String) hashtable.get("AU_TABLE_NAME");
                    if (tableName.equalsIgnoreCase(FileServerMgmtHandler.USER_ATTRIBUTE_TABLE)) {
                        String attribName = (String) hashtable.get("ATTRIB_COLUMN_NAME");
                        Object attribValue = userDetails.get(attribName);
                        if (attribValue != null) {
                            // The single-value checks cover APPLIES_TO and TYPE; the value is
                            // stored whether or not it passes.
                            this.getBulkNTFSValidationErrorMessage(attribName, attribValue.toString(), errorMsgArr, rb);
                            row.set(attribName, attribValue.toString());
                        }
                    }
                }
                dataObject.addRow(row);
                ArrayList<String> namingAttributeList = new ArrayList<String>();
                boolean namingAttributeAdded = false;
                String namingAttribute = null;
                for (int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++) {
                    final ArrayList list = (ArrayList) userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
                    if (list != null && !list.isEmpty()) {
                        ArrayList<String> newList = new ArrayList<String>();
                        for (Object object : list) {
                            String string = (String) object;
                            if (!newList.contains(string)) {
                                // Leading and trailing double quotes are stripped, so "\"user1\""
                                // is stored as user1.
                                string = string.replaceAll("(^\"+)|(\"+$)", "");
                                newList.add(string);
                            }
                        }
                        // The first of BULK_SAM_ACCOUNT_NAME or BULK_DISTINGUISHED_NAME that has
                        // values, in multiValuAttribs order, becomes the naming attribute. Its
                        // values are copied for the directory lookup below, because that copy is
                        // shrunk as matches are found.
                        if (UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME") || UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_DISTINGUISHED_NAME")) {
                            if (!namingAttributeAdded) {
                                namingAttributeList = (ArrayList) newList.clone();
                                namingAttributeAdded = true;
                                namingAttribute = UserMgmtUtil.multiValuAttribs[i];
                            }
                        }
                        for (String string : newList) {
                            Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                            row2.set(detailsTableColName, userCreationID);
                            row2.set("USER_INDEX", uniqueValueHolder);
                            row2.set(UserMgmtUtil.multiValuAttribs[i], string);
                            dataObject.addRow(row2);
                        }
                        // The naming attributes are checked later through the SIDs that were
                        // found, not through their raw names.
                        if (!UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME") && !UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_DISTINGUISHED_NAME")) {
                            this.getBulkNTFSValidationErrorMessage(UserMgmtUtil.multiValuAttribs[i], newList, errorMsgArr, authObject, loginId, rb);
                        }
                    }
                }
                // Every object found by name gets an ADSMAUObjectSID row holding its SID, name and
                // class. Names the lookup did not match are reported in invalidUsersArr, and the
                // SIDs found are checked against the technician's authority.
                // VALIDATION_STATUS_MESSAGE is written only on this branch, so a row without a
                // naming attribute gets no message even if other checks failed.
                if (namingAttributeAdded) {
                    try {
                        ArrayList sidList = new ArrayList();
                        ArrayList objectList = new ArrayList<Object>();
                        objectList = this.getBulkNTFSobjectListFromDB(namingAttributeList, domainName);
                        String namingColumn = "";
                        JSONArray invalidUsersArr = new JSONArray();
                        for (int i = 0; i < objectList.size(); i++) {
                            Properties prop = (Properties) objectList.get(i);
                            // The same column used for matching names decides which property of
                            // the found object is stored as BULK_OBJECT_NAME.
                            namingColumn = namingAttribute.equalsIgnoreCase("BULK_DISTINGUISHED_NAME") ? "DISTINGUISHED_NAME" : "SAM_ACCOUNT_NAME";
                            Row row2 = new Row("ADSMAUObjectSID");
                            row2.set(detailsTableColName, userCreationID);
                            row2.set("USER_INDEX", uniqueValueHolder);
                            row2.set("BULK_OBJECT_SID", prop.getProperty("SID_STRING"));
                            String objectName = prop.getProperty(namingColumn);
                            // Whatever remains in namingAttributeList afterwards was not found in the directory
                            int indexVal = StrUtil.getEqualIgnoreCaseIndex(namingAttributeList, objectName);
                            if (indexVal != -1) {
                                namingAttributeList.remove(indexVal);
                            }
                            row2.set("BULK_OBJECT_NAME", objectName);
                            row2.set("BULK_OBJECT_TYPE", prop.getProperty("OBJECT_CLASS"));
                            dataObject.addRow(row2);
                            sidList.add(prop.getProperty("SID_STRING"));
                        }
                        if (!namingAttributeList.isEmpty()) {
                            for (String obj : namingAttributeList) {
                                invalidUsersArr.put(obj);
                            }
                        }
                        this.getBulkNTFSValidationErrorMessage(namingAttribute, sidList, errorMsgArr, authObject, loginId, rb);
                        if (invalidUsersArr.length() > 0) {
                            JSONObject errorMsgObj = new JSONObject();
                            errorMsgObj.put("invalidUsersArr", invalidUsersArr);
                            errorMsgArr.put(errorMsgObj);
                        }
                        // The message holds every error of this input row as one JSON array
                        // string.
                        row.set("VALIDATION_STATUS_MESSAGE", errorMsgArr.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            CommonUtil.getPersistence().add(dataObject);
        } catch (DataAccessException sE) {
            sE.printStackTrace();
            throw new DataAccessException(sE.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }

    }

    /**
     * Checks one single-valued bulk column. APPLIES_TO must equal one of appliesToValues, and TYPE
     * must be allow or deny, both ignoring case; other columns always pass. A failure appends an
     * object holding count, the localized message and the column name. Count is the array length
     * plus one, so a new error after two earlier ones gets count 3.
     */
    public static void getBulkNTFSValidationErrorMessage(String attribColumnName, String attribValue, JSONArray errorMsgArr, AdventNetResourceBundle rb) {
        try {
            if (attribColumnName.equalsIgnoreCase("APPLIES_TO")) {
                for (int i = 0; i < FileServerMgmtHandler.appliesToValues.length; i++) {
                    if (attribValue.equalsIgnoreCase(FileServerMgmtHandler.appliesToValues[i])) {
                        return;
                    }
                }
                JSONObject errorMsgObj = new JSONObject();
                errorMsgObj.put("count", errorMsgArr.length() + 1);
                String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidappliesto");
                errorMsgObj.put("errorMsg", errorMsg);
                errorMsgObj.put("errorLdapName", attribColumnName);
                errorMsgArr.put(errorMsgObj);
            } else if (attribColumnName.equalsIgnoreCase("TYPE")) {
                if (attribValue.equalsIgnoreCase("allow") || attribValue.equalsIgnoreCase("deny")) {
                    return;
                } else {
                    JSONObject errorMsgObj = new JSONObject();
                    errorMsgObj.put("count", errorMsgArr.length() + 1);
                    String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidtype");
                    errorMsgObj.put("errorMsg", errorMsg);
                    errorMsgObj.put("errorLdapName", attribColumnName);
                    errorMsgArr.put(errorMsgObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks a multi-valued bulk column. For permissions, the first unknown name appends one error
     * and stops; otherwise the names become mask values, and one error lists every mask not
     * authorized for folders, followed by the localized text. For naming attributes the list holds
     * SIDs, and an error is added when the authorized lookup returns a different count. For folder
     * paths, the first path that fails either check appends one error and stops.
     */
    public static void getBulkNTFSValidationErrorMessage(String attribColumnName, ArrayList<String> attribValueList, JSONArray errorMsgArr, ADMPAuthObject authObject, Long loginId, AdventNetResourceBundle rb) {
        try {
            if (attribColumnName.equalsIgnoreCase("BULK_PERMISSION")) {
                ArrayList authorizedMasksList = FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, "folder");
                for (String permission : attribValueList) {
                    boolean isValid = false;
                    for (int i = 0; i < FileServerMgmtHandler.accessMaskName.length; i++) {
                        if (permission.equalsIgnoreCase(FileServerMgmtHandler.accessMaskName[i])) {
                            isValid = true;
                            break;
                        }
                    }
                    if (!isValid) {
                        JSONObject errorMsgObj = new JSONObject();
                        errorMsgObj.put("count", errorMsgArr.length() + 1);
                        String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidpermission");
                        errorMsgObj.put("errorMsg", errorMsg);
                        errorMsgObj.put("errorLdapName", attribColumnName);
                        errorMsgArr.put(errorMsgObj);
                        return;
                    }
                }
                ArrayList accessMaskList = FileServerMgmtUtil.getLongValueForPermission(attribValueList);
                ArrayList unAuthorizedMasksList = new ArrayList();
                // Iterates over a copy of the mask list and collects every value missing from the
                // authorized folder masks into one list, so a single error can name them all.
                for (Long maskVal : (ArrayList<Long>) accessMaskList.clone()) {
                    if (!authorizedMasksList.contains(maskVal)) {
                        unAuthorizedMasksList.add(maskVal);
                    }
                }
                if (!unAuthorizedMasksList.isEmpty()) {
                    JSONObject errorMsgObj = new JSONObject();
                    errorMsgObj.put("count", errorMsgArr.length() + 1);
                    ArrayList unAuthorizedMaskname = FileServerMgmtUtil.getStringValueForPermission(unAuthorizedMasksList);
                    String errorMsg = unAuthorizedMaskname + rb.getString("client.csv.CSVUserListener.is_not_authorized_for_this_user");
                    errorMsgObj.put("errorMsg", errorMsg);
                    errorMsgObj.put("errorLdapName", attribColumnName);
                    errorMsgArr.put(errorMsgObj);
                }
            } else if (attribColumnName.equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME") || attribColumnName.equalsIgnoreCase("BULK_DISTINGUISHED_NAME")) {
                Hashtable<String, ArrayList<String>> authOuHash = authObject.getDomainOUsMap();
                Integer reportId = 8006;
                // Passes a clone of the SID list, so the lookup cannot change the caller's list.
                // The error is raised when fewer or more objects come back than SIDs were given.
                Hashtable<String, Properties> sidVsDomainDetails = UserMgmtUtil.getObjectPropsFromSIDList(authObject, (ArrayList)attribValueList.clone(), authOuHash, Boolean.valueOf(authObject.getActionList().contains(Long.valueOf(1914L))), FileServerDataUtil.getActionIdFromReportId(reportId));
                if (attribValueList.size() != sidVsDomainDetails.size()) {
                    JSONObject errorMsgObj = new JSONObject();
                    errorMsgObj.put("count", errorMsgArr.length() + 1);
                    String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_unauthorizedusers");
                    errorMsgObj.put("errorMsg", errorMsg);
                    errorMsgObj.put("errorLdapName", attribColumnName);
                    errorMsgArr.put(errorMsgObj);
                }
            } else if (attribColumnName.equalsIgnoreCase("BULK_FOLDER_PATH")) {
                for (String path : attribValueList) {
                    // A path must pass both the server check and the delegated-share check; a path
                    // that fails either one is reported.
                    Boolean isValidServerPath = FileServerMgmtUtil.isValidServerPath(path, loginId, authObject, true, false, null);
                    boolean isValidSharePath = FileServerMgmtHandler.isValidSharePath(loginId, path);
                    if (!isValidServerPath || !isValidSharePath) {
                        JSONObject errorMsgObj = new JSONObject();
                        errorMsgObj.put("count", errorMsgArr.length() + 1);
                        String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidpath");
                        errorMsgObj.put("errorMsg", errorMsg);
                        errorMsgObj.put("errorLdapName", attribColumnName);
                        errorMsgArr.put(errorMsgObj);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds users and groups in domainName whose SAM_ACCOUNT_NAME or DISTINGUISHED_NAME equals one
     * of the given values, with IS_DELETED equal to 1, through the same two-part union used for
     * GUID lookups. The caller casts each element to Properties. Unlike getUserDetailsFromGUID, it
     * returns an empty list rather than null when the query fails.
     */
    public static ArrayList getBulkNTFSobjectListFromDB(ArrayList namingAttributeValueList, final String domainName) {
        ArrayList objectList = new ArrayList();
        final ArrayList queryList = new ArrayList();
        try {

            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_CLASS"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));
            Criteria cri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]), 8);
            cri = cri.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]), 8));
            cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            usersQuery.setCriteria(cri);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(usersQuery));

            SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME", "NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_CLASS"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
            Criteria cri1 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME"), namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]), 8);
            cri1 = cri1.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]), 8));
            cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, 0));
            groupQuery.setCriteria(cri1);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));

            final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String queryString = queryGen.getUnionQuery(0, 0, "NAME", true, queryList);

            String[] columnArray = {
                "OBJECT_GUID",
                "SAM_ACCOUNT_NAME",
                "DISTINGUISHED_NAME",
                "SID_STRING",
                "OBJECT_CLASS"
            };
            objectList = CommonUtil.getList(queryString, columnArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return objectList;
    }

    /**
     * DFS variant. Results go to the session's DFSTargetResult table, while generation ids come
     * from the same FolderGen table that folder and share listings use, keyed by path. It is
     * reused or refetched under the same rule as getFolderGenerationId.
     */
    public static Long getDFSFolderGenerationId(String domainName, Long loginId, String folderPath, String resultType, String sessionId, Boolean refresh) {
        String resultTableName = "DFSTargetResult_" + sessionId;
        String genTableName = "FolderGen_" + sessionId;
        Long genID = getGenID(folderPath, genTableName);
        if (refresh || genID == 0) {
            genID = getNativeDFSTargets(domainName, loginId, folderPath, resultType, genTableName, resultTableName);
        }
        return genID;
    }

    /**
     * Lists the entries under folderPath with ADHandler.getSubDirectoryList, as for folders, and
     * loads them into the DFS result table. The share layout is used only when resultType is
     * "SHARE". On failure the generation row is deleted and 0 is returned.
     */
    private static Long getNativeDFSTargets(String domainName, Long loginId, String folderPath, String resultType, String genTableName, String tableName) {
        Long genID = 0L;
        final QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String uniqueID = queryGen.getUniqueId();
        String delimiter = queryGen.getFieldDelimiter();
        String outputFileName = System.getProperty("server.home") + File.separator + "temp" + File.separator + "result_data" + File.separator + tableName + "_" + System.currentTimeMillis();
        try {
            genID = addGenerationDetails(genTableName, folderPath, resultType);
            ADHandler.getSubDirectoryList(SmbjUtil.getModifiedDomainDetails(domainName, loginId), genID.toString(), folderPath, outputFileName, uniqueID, delimiter);
            dumpResultTable(tableName, outputFileName, resultType);
        } catch (Exception e) {
            e.printStackTrace();
            com.calvodex.ads.fw.common.db.DBUtil.deleteRows(genTableName, new Criteria(Column.getColumn(genTableName, "FOLDER_GENID"), genID, 0));
            genID = 0L;
        }
        return genID;
    }
}

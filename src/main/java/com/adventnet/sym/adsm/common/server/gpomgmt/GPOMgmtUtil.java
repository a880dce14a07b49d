package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.QueryConstants;
import java.util.Properties;
import java.util.TreeSet;
import java.net.URLDecoder;
import java.util.List;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import java.util.logging.Level;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import java.text.Collator;
import java.util.Collections;
import java.util.Locale;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.preferences.GPOPreferenceMgmt;
import com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings.GPOSettingsMgmt;
import org.json.JSONException;
import java.util.TreeMap;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.io.File;
import org.apache.commons.io.FileUtils;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.IOException;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import java.util.Set;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import java.io.FileWriter;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import java.util.HashSet;
import java.util.Collection;

public class GPOMgmtUtil {

    private static Logger logger = Logger.getLogger(GPOMgmtUtil.class.getName());

 // supported Languages
    public static final String SUPPORTED_LANGS[] = new String[] { "en-US", "de-DE", "es-ES", "fr-FR", "it-IT", "ja-JP", "nl-nl", "zh-cn", "tr-TR", "zh-TW" };

    public static HashMap supportedLangsMap = new HashMap();
    
    static {
    	supportedLangsMap.put("en-US", "EN");
    	supportedLangsMap.put("de-DE", "DE");
    	supportedLangsMap.put("es-ES", "ES");
    	supportedLangsMap.put("fr-FR", "FR");
    	supportedLangsMap.put("it-IT", "IT");
    	supportedLangsMap.put("ja-JP", "JA");
    	supportedLangsMap.put("nl-nl", "NL");
    	supportedLangsMap.put("zh-cn", "ZH");
    	supportedLangsMap.put("tr-TR", "TR");
    	supportedLangsMap.put("zh-TW", "ZH");    	 
    }
    
    public static void chkAndCreateGpoTables(AdventNetResourceBundle rb, String parentTableName, String childTableName) {

        try {
            boolean populate = false;

            // Double-checked creation: the unlocked check skips the class-wide lock once the table
            // exists, and the second check inside the lock stops two threads from both creating
            // it.
            if (!DynamicTableUtil.isTableExists(childTableName)) {
                synchronized (GPOMgmtUtil.class) {
                    if (!DynamicTableUtil.isTableExists(childTableName)) {
                        RelationalAPI.getInstance();
                        TableDefinition tableDef = new TableDefinition();
                        tableDef.setTableName(childTableName);

                        Connection conn = null;
                        Statement stmt = null;
                        String fkLocalColName = null;
                        String fkRefColName = null;
                        String parentCols[] = null;
                        String childCols[] = null;

                        // The child table kind is chosen by name prefix; a name matching none of
                        // the three prefixes leaves the definition without columns and leaves
                        // fkLocalColName null, so the foreign key step fails and the exception is
                        // only printed.
                        if (childTableName.startsWith("GPOSettingFolderDetails_")) {

                            ColumnDefinition columnDefn = new ColumnDefinition();

                            columnDefn.setColumnName("FOLDER_ID");
                            columnDefn.setDataType("BIGINT");
                            tableDef.addColumnDefinition(columnDefn);

                            // The child table copies ids from the parent, so FOLDER_ID has no
                            // generator here; the PK plus the FK added below tie each row to
                            // exactly one parent folder.
                            columnDefn = new ColumnDefinition();
                            columnDefn.setColumnName("FOLDER_NAME");
                            columnDefn.setDataType("CHAR");
                            columnDefn.setMaxLength(255);
                            columnDefn.setNullable(false);
                            tableDef.addColumnDefinition(columnDefn);

                            PrimaryKeyDefinition primDf = new PrimaryKeyDefinition();
                            primDf.setName(childTableName + "_PK");
                            primDf.addColumnName("FOLDER_ID");
                            primDf.setTableName(childTableName);
                            tableDef.setPrimaryKey(primDf);

                            fkLocalColName = "FOLDER_ID";
                            fkRefColName = "FOLDER_ID";

                            parentCols = new String[] { "FOLDER_ID", "FOLDER_NAME_I18N_KEY" };
                            childCols = new String[] { "FOLDER_ID", "FOLDER_NAME" };

                        } else if (childTableName.startsWith("GPORegSetting_")) {

                            ColumnDefinition columnDefn = new ColumnDefinition();

                            columnDefn.setColumnName("REG_SETTING_ID");
                            columnDefn.setDataType("BIGINT");
                            tableDef.addColumnDefinition(columnDefn);

                            columnDefn = new ColumnDefinition();
                            columnDefn.setColumnName("REG_SETTING");
                            columnDefn.setDataType("CHAR");
                            columnDefn.setMaxLength(1500);
                            columnDefn.setNullable(false);
                            tableDef.addColumnDefinition(columnDefn);

                            columnDefn = new ColumnDefinition();
                            columnDefn.setColumnName("SETTING_PATH");
                            columnDefn.setDataType("CHAR");
                            columnDefn.setMaxLength(500);
                            tableDef.addColumnDefinition(columnDefn);

                            PrimaryKeyDefinition primDf = new PrimaryKeyDefinition();
                            primDf.setName(childTableName + "_PK");
                            primDf.addColumnName("REG_SETTING_ID");
                            primDf.setTableName(childTableName);
                            tableDef.setPrimaryKey(primDf);

                            fkLocalColName = "REG_SETTING_ID";
                            fkRefColName = "REG_SETTING_ID";

                            parentCols = new String[] { "REG_SETTING_ID", "REG_SETTING_I18N_KEY", "SETTING_PATH_I18N_KEY" };
                            childCols = new String[] { "REG_SETTING_ID", "REG_SETTING", "SETTING_PATH" };

                        } else if (childTableName.startsWith("GPOSettingsStateConfig_")) {

                            ColumnDefinition columnDefn = new ColumnDefinition();

                            columnDefn.setColumnName("STATE_ID");
                            columnDefn.setDataType("INTEGER");
                            tableDef.addColumnDefinition(columnDefn);

                            columnDefn = new ColumnDefinition();
                            columnDefn.setColumnName("SETTING_STATE");
                            columnDefn.setDataType("CHAR");
                            columnDefn.setMaxLength(200);
                            tableDef.addColumnDefinition(columnDefn);

                            PrimaryKeyDefinition primDf = new PrimaryKeyDefinition();
                            primDf.setName(childTableName + "_PK");
                            primDf.addColumnName("STATE_ID");
                            primDf.setTableName(childTableName);
                            tableDef.setPrimaryKey(primDf);

                            fkLocalColName = "STATE_ID";
                            fkRefColName = "STATE_ID";

                            parentCols = new String[] { "STATE_ID", "STATE_I18N_KEY" };
                            childCols = new String[] { "STATE_ID", "SETTING_STATE" };

                            // Only the state table is filled at creation time; folder and
                            // registry-setting child tables are created empty.
                            populate = true;
                        }

                        // The table must exist in the metadata before the foreign key is built,
                        // because the local column definition is read back from it by name.
                        DynamicTableUtil.createDynamicTable(tableDef);

                        // Adding foreign key
                        AlterTableQuery aQuery = new AlterTableQueryImpl(childTableName);

                        ForeignKeyDefinition fkDef = new ForeignKeyDefinition();
                        fkDef.setName(childTableName + "_FK");
                        fkDef.setBidirectional(false);
                        // The constraint code 1 is passed through to the persistence layer
                        // unchanged.
                        fkDef.setConstraints(1);
                        fkDef.setMasterTableName(parentTableName);
                        fkDef.setSlaveTableName(childTableName);

                        ForeignKeyColumnDefinition fkColDef = new ForeignKeyColumnDefinition();
                        fkColDef.setLocalColumnDefinition(MetaDataUtil.getTableDefinitionByName(childTableName).getColumnDefinitionByName(fkLocalColName));
                        fkColDef.setReferencedColumnDefinition(MetaDataUtil.getTableDefinitionByName(parentTableName).getColumnDefinitionByName(fkRefColName));
                        fkDef.addForeignKeyColumns(fkColDef);

                        aQuery.addForeignKey(fkDef);

                        CommonUtil.getPersistence().alterTable(aQuery);

                        // Population runs inside the lock and before it is released, so a thread
                        // that sees the table no longer waits but may still find it unfilled only
                        // if it checks between creation and this step.
                        if (populate) {
                            // Populating settings states
                            populateTable(parentTableName, childTableName, parentCols, childCols, rb);
                        }
                    }
                }
            }
        }

        catch (Exception e) {
            // Any failure is printed and swallowed; a table created before a failing foreign key
            // or populate step stays behind and is not created again on the next call.
            e.printStackTrace();
        }
    }

    /**
     * Copies every parent row into the child table, translating text columns through the resource
     * bundle. parentCols and childCols must be the same length and in matching order; index 0 is
     * the id and is copied as is, e.g. STATE_ID 3 with STATE_I18N_KEY "k" becomes STATE_ID 3 with
     * SETTING_STATE rb.getString("k").
     */
    public static void populateTable(String parentTableName, String childTableName, String[] parentCols, String[] childCols, AdventNetResourceBundle rb) throws Exception {

        SelectQuery sq = new SelectQueryImpl(Table.getTable(parentTableName));

        for (int i = 0; i < parentCols.length; i++) {
            sq.addSelectColumn(Column.getColumn(parentTableName, parentCols[i]));
        }

        DataObject dataObj = CommonUtil.getPersistence().get(sq);
        Iterator iter = dataObj.getRows(parentTableName);
        DataObject ChildDo = CommonUtil.getPersistence().constructDataObject();

        while (iter.hasNext()) {
            Row parRow = (Row) iter.next();
            Row r = new Row(childTableName);
            r.set(childCols[0], parRow.get(parentCols[0]));
            for (int i = 1; i < childCols.length; i++) {
                String str = (String) parRow.get(parentCols[i]);
                // A null i18n key leaves the child column unset rather than looking up a null key.
                if (str != null) {
                    r.set(childCols[i], rb.getString(str));
                }

            }

            ChildDo.addRow(r);
        }

        // All rows go in one add call, so an empty parent table writes nothing.
        CommonUtil.getPersistence().add(ChildDo);
    }
    
    /**
     * Builds the tree nodes directly under folderId as JSON objects with id, text and hasChild.
     * Any exception prints the trace and returns whatever nodes were built so far.
     */
    public static JSONArray getSubFolderDetails(Long folderId, GPOMgmtBean gpoMgmtBean, String domainName) {
        JSONArray jsonArray = new JSONArray();
        JSONObject json = null;
        Connection conn = null;
        DataSet dataSet = null;
        String parentTableName = null;
        JSONObject allSettingsFolder = null;
        SelectQueryImpl query = null;
        Hashtable hashTable = new Hashtable();
        AdventNetResourceBundle rb = gpoMgmtBean.getGPOResourceBundle();
        String defaultFolders[] = new String[] { "admp.mgmt.gpo_mgmt.folder_name_comp_config",
        		"admp.mgmt.gpo_mgmt.folder_name_user_config",
        		"admp.mgmt.gpo_mgmt.folder_name_policies"};

        try {

            Criteria folderCriteria = new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"), folderId, 0);
            DataObject currentFolderDO = CommonUtil.getPersistence().get("GPOSettingFolderDetails", folderCriteria);
            Row currentFolderRow = null;

            if (!currentFolderDO.isEmpty()) {
                currentFolderRow = currentFolderDO.getFirstRow("GPOSettingFolderDetails");
            }

            // Ids above 20000 are read from the per-domain setting folders, except folder types 2
            // and 5; all other ids fall back to the GPOFolderDetails tree. A missing folder row
            // also takes the fallback.
            if (folderId > 20000l && currentFolderRow != null &&
                ((Integer) currentFolderRow.get("FOLDER_TYPE") != 2) && ((Integer) currentFolderRow.get("FOLDER_TYPE") != 5)) {

            	String currentFolderName = (String) currentFolderRow.get("FOLDER_NAME_I18N_KEY");
            	Boolean isMachineFolder = (Boolean) currentFolderRow.get("IS_MACHINE_FOLDER");
            	
                parentTableName = "GPOSettingFolderDetails";
                String childTableName = (String) gpoMgmtBean.getGpoTableDetails(domainName).get(parentTableName);

                query = new SelectQueryImpl(Table.getTable(parentTableName));
                query.addSelectColumn(Column.getColumn(parentTableName, "FOLDER_ID"));
                query.addSelectColumn(Column.getColumn(parentTableName, "FOLDER_NAME_I18N_KEY"));
                query.addSelectColumn(Column.getColumn(parentTableName, "FOLDER_TYPE"));

                // Under the three default folders the names come from i18n keys and sort by id;
                // elsewhere they come from the domain's child table and sort by the stored
                // FOLDER_NAME.
                if (!Arrays.asList(defaultFolders).contains(currentFolderName)) {
                    query.addSelectColumn(Column.getColumn(childTableName, "FOLDER_ID"));
                    query.addSelectColumn(Column.getColumn(childTableName, "FOLDER_NAME"));
                    // Join type 2 is handed to the query layer unchanged; the loop below assumes
                    // every parent row has a matching child row, because itr.next() is called
                    // without a hasNext check.
                    query.addJoin(new Join(parentTableName, childTableName, new String[] { "FOLDER_ID" }, new String[] { "FOLDER_ID" }, 2));
                    query.addSortColumn(new SortColumn(childTableName, "FOLDER_NAME", true));
                } else {
                    query.addSortColumn(new SortColumn(parentTableName, "FOLDER_ID", true));
                }
                
                Criteria crit = new Criteria(Column.getColumn(parentTableName, "PARENT_ID"), folderId, 0);
                crit = crit.and(new Criteria(Column.getColumn(parentTableName, "DOMAIN_NAME"), domainName, 0));
                
                query.setCriteria(crit);
                
                
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                
                if (!dataObj.isEmpty()) {
                	ArrayList<Long> allSettingFolderIds = new ArrayList<Long>();
                    // FOLDER_TYPE 1 marks all-settings folders; they are collected first so the
                    // loop can hold them back from the sorted list.
                    Criteria allSettingFoldersCrit = new Criteria(Column.getColumn("GPOSettingFolderDetails","FOLDER_TYPE"), 1, 0);
                    Iterator allSettingsIter = dataObj.getRows("GPOSettingFolderDetails",allSettingFoldersCrit);
                    while(allSettingsIter.hasNext()){
                    	Row curRow = (Row) allSettingsIter.next();
                		allSettingFolderIds.add((Long)curRow.get("FOLDER_ID"));               		
                	}
                    Iterator iter = dataObj.getRows(parentTableName);
                    while (iter.hasNext()) {
                        Row r = (Row) iter.next();
                        json = new JSONObject();
                        json.put("id", r.get("FOLDER_ID"));

                        String folderi18n = (String) r.get("FOLDER_NAME_I18N_KEY");
                        if (Arrays.asList(defaultFolders).contains(currentFolderName)) {
                            json.put("text", rb.getString(folderi18n));
                        } else {
                        	Iterator itr = dataObj.getRows(childTableName,new Criteria(Column.getColumn(childTableName,"FOLDER_ID"),r.get("FOLDER_ID"), 0));
                        	Row r2 = (Row)itr.next();
                            json.put("text", r2.get("FOLDER_NAME"));         
                        }

                        Integer folderType = (Integer)r.get("FOLDER_TYPE");
						// Types 2 and 5 are the only ones marked as having children here; the
						// count query below can overwrite this value.
						if (folderType != 2 && folderType != 5) {
							json.put("hasChild", false);
                        } else {
                            json.put("hasChild", true);
                        }
						if (!allSettingFolderIds.contains((Long) r.get("FOLDER_ID"))) {
							json.put("isAllSettings", 0);
							jsonArray.put(json);
						} else {
							json.put("isAllSettings", 1);
							allSettingsFolder = json;
						}
                   // Indexed by id so the child-count pass can update the same JSON object already
                   // placed in the array.
                   hashTable.put(r.get("FOLDER_ID"), json);
                    }
                }
            } else {
                parentTableName = "GPOFolderDetails";
                DataObject windowsSettingsFolders = GPOMgmtUtil.getSubFoldersAndSecuritySettingsDO(parentTableName, "PARENT_ID", "FOLDER_ID", folderId);

                if (!windowsSettingsFolders.isEmpty()) {
                    Iterator wsFolIterator = windowsSettingsFolders.getRows(parentTableName);

                    while (wsFolIterator.hasNext()) {
                        Row r = (Row) wsFolIterator.next();
                        json = new JSONObject();
                        json.put("id", r.get("FOLDER_ID"));
                        json.put("text", rb.getString((String)r.get("FOLDER_NAME_I18N_KEY")));
                        json.put("iconName", r.get("ICON"));
                        jsonArray.put(json);
                        
                        hashTable.put(r.get("FOLDER_ID"), json);
                    }
                }
            }
            
            if (allSettingsFolder != null){
            	jsonArray.put(allSettingsFolder);
            }
            
            // Subquery of the ids of the nodes just listed, used as an IN set (operator 8) to
            // count how many rows have each of them as PARENT_ID.
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(parentTableName));
            subQuery.addSelectColumn(Column.getColumn(parentTableName, "FOLDER_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn(parentTableName, "PARENT_ID"), folderId, 0));

            DerivedColumn column = new DerivedColumn(parentTableName, subQuery);

            // Counts the children of each sub folder to find out which ones have children
            query = new SelectQueryImpl(Table.getTable(parentTableName));
            query.addSelectColumn(Column.getColumn(parentTableName, "PARENT_ID"));
            Column countColumn = Column.getColumn(null, "*");
            query.addSelectColumn(countColumn.count());
            query.setCriteria(new Criteria(Column.getColumn(parentTableName, "PARENT_ID"), column, 8));

            ArrayList groupList = new ArrayList();
            groupList.add(Column.getColumn(parentTableName, "PARENT_ID"));

            GroupByClause group = new GroupByClause(groupList);
            query.setGroupByClause(group);
            query.addSortColumn(new SortColumn(parentTableName, "PARENT_ID", true));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, conn);

            // Only parents with at least one child come back from a GROUP BY, so a node with no
            // children keeps the hasChild value set above.
            while (dataSet.next()) {

                Long folId = (Long) dataSet.getValue(1);
                boolean hasChild = (Integer) dataSet.getValue(2) > 0;
                // The count query uses the same parent table as the listing, so each returned id
                // should be in hashTable; a missing one would throw on put and end up in the
                // catch.
                json = (JSONObject) hashTable.get(folId);
                json.put("hasChild", hasChild);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return jsonArray;
        } finally {
            // Runs on both the normal and the exception return, releasing the connection opened
            // for the count query.
            DBUtil.closeDataSetAndConnection(dataSet, conn);
        }
        return jsonArray;
    }

	/**
	 * This method gets all the GPO settings view and returns the Json Object 
	 * @param folderId - id of the All Settings folder
	 * @param gpoGuid - id of selected GPO
	 * @param viewParams
	 * @param sessionId
	 * @param rb
	 * @param hdtRb
	 * @param gpoMgmtBean
	 * @param loginId
	 * @param isMachineFolder - whether the folder belongs to the computer configuration
	 * @return Json object containing folder and settings info
	 */
	public static JSONObject getAllSettingsView(long folderId, String gpoGuid, String viewParams, String sessionId, AdventNetResourceBundle rb, AdventNetResourceBundle hdtRb, GPOMgmtBean gpoMgmtBean, Long loginId, boolean isMachineFolder) {
        // Stays an empty JSONObject when any step throws, because the exception is only printed
        // and the method still returns json.
        JSONObject json = new JSONObject();
		try {
			Properties gpoDetails = getGPODetails(gpoGuid);
			String domainName = gpoDetails.getProperty("domainName");
			ArrayList folderIdsToBeFetched = new ArrayList(); 
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSettingsState"));
			sq.addSelectColumn(Column.getColumn("GPOSettingsState", "REG_SETTING_ID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingsState", "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingsState", "SESSION_ID"));
			Criteria crit = new Criteria(Column.getColumn("GPOSettingsState", "OBJECT_GUID"), gpoGuid ,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingsState", "SESSION_ID"),sessionId,QueryConstants.EQUAL));
			sq.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			if(!dataObj.isEmpty()){
				ArrayList regSettingIds = new ArrayList();
	        	Iterator iter = dataObj.getRows("GPOSettingsState");
	        	while(iter.hasNext()){
	        		Row r = (Row)iter.next();
	                regSettingIds.add(r.get("REG_SETTING_ID")); 
	        	}
	        	Long regSettingIdsArr[] = (Long [])regSettingIds.toArray(new Long[regSettingIds.size()]);
				SelectQuery selQ = new SelectQueryImpl(Table.getTable("GPORegSetting"));
				selQ.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
				selQ.addSelectColumn(Column.getColumn("GPORegSetting", "PARENT_ID"));
				// Limits the lookup to the settings recorded as state rows for this GPO in this
				// session, so only their parent folders are collected next.
				Criteria cr = new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), regSettingIdsArr, QueryConstants.IN);
				selQ.setCriteria(cr);
				dataObj = CommonUtil.getPersistence().get(selQ);
	        	// A TreeSet drops parent folders shared by several settings and keeps the ids in
	        	// ascending order.
	        	TreeSet parentIds = new TreeSet();
	        	iter = dataObj.getRows("GPORegSetting");
	        	while(iter.hasNext()){
	        		Row r = (Row)iter.next();
	        		parentIds.add(r.get("PARENT_ID"));
	        	}
	        	Long folderIdsArr[] = (Long [])parentIds.toArray(new Long[parentIds.size()]);
				sq = new SelectQueryImpl(Table.getTable("GPOSettingFolderDetails"));
				sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"));
				crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), isMachineFolder ,QueryConstants.EQUAL);
				// Folders that directly hold a session setting are left out here, so
				// folderIdsToBeFetched holds only folders without such settings.
				crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"), folderIdsArr ,QueryConstants.NOT_IN));
				// FOLDER_TYPE 1 marks the All Settings folder, so it is never listed as one of its
				// own children.
				crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), 1 ,QueryConstants.NOT_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName ,QueryConstants.EQUAL));
				sq.setCriteria(crit);
			}else{
				// With no settings state for this GPO and session, every folder of the same
				// machine/user side and domain is fetched.
				sq = new SelectQueryImpl(Table.getTable("GPOSettingFolderDetails"));
				sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"));
				crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), isMachineFolder ,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), 1 ,QueryConstants.NOT_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName ,QueryConstants.EQUAL));
				sq.setCriteria(crit);
			}
			dataObj = CommonUtil.getPersistence().get(sq);
			Iterator iter = dataObj.getRows("GPOSettingFolderDetails");
			while(iter.hasNext())
			{
				Row r = (Row)iter.next();
		        Long curFolderId = (Long)r.get("FOLDER_ID");
				folderIdsToBeFetched.add(curFolderId);
			}
			
			// Same filter as above but without the NOT_IN clause, so allFolderIds covers every
			// folder on this side of the domain whatever its settings.
			Criteria folCrit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), isMachineFolder ,QueryConstants.EQUAL);
			folCrit = folCrit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), 1 ,QueryConstants.NOT_EQUAL));
			folCrit = folCrit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName ,QueryConstants.EQUAL));
			// This second read is needed because folderIdsToBeFetched may have dropped folders
			// that allFolderIds must still include.
			dataObj = CommonUtil.getPersistence().get("GPOSettingFolderDetails",folCrit);
			ArrayList allFolderIds = new ArrayList();
			iter = dataObj.getRows("GPOSettingFolderDetails");
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				Long curFolderId = (Long)r.get("FOLDER_ID");
				allFolderIds.add(curFolderId);
			}
			// Passes true for isLoadingAllSettings together with both folder lists, and the sort
			// flag defaults to true through the overload below.
			json = getSubFoldersAndSettings(gpoGuid, viewParams, sessionId, rb, hdtRb, gpoMgmtBean, loginId, true, folderIdsToBeFetched, allFolderIds, domainName);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * This method returns the folderId of Computer Configuration folder
	 * @param domainName - DomainName to fetch the folder information
	 * @return Long, the folderId of the Computer Configuration folder
	 * @throws Exception 
	 */
	public static Long getComputerConfigFolId(String domainName) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSettingFolderDetails"));
		sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails","FOLDER_ID"));
		Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails","DOMAIN_NAME"),domainName,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails","PARENT_ID"), -1,QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails","IS_MACHINE_FOLDER"),true,QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails","FOLDER_NAME_I18N_KEY"),"admp.mgmt.gpo_mgmt.folder_name_comp_config",QueryConstants.EQUAL));
		sq.setCriteria(crit);
		DataObject dataObj = CommonUtil.getPersistence().get(sq);
		// Only the first matching row is used; if the domain has no such folder, reading FOLDER_ID
		// from this row depends on what getFirstRow returns when nothing matches.
		Row row = dataObj.getFirstRow("GPOSettingFolderDetails");
		return (Long)row.get("FOLDER_ID");
	}

	/**
	 * This method returns a JSONObject containing the subfolders and the settings
	 * @param folderId - id of parent folder
	 * @param gpoGuid - id of selected GPO
	 * @param viewParams - view erparameters for getting copy of settings
	 * @param sessionId - session id of admin session from which this method is called
	 * @param rb - resource bundle
	 * @param hdtRb - help and tooltip resource bundle
	 * @param gpoMgmtBean - gpo management bean object
	 * @param loginId - login id of admin account
	 * @param domainName
	 * @return - JSONobject containing the required details
	 * @throws Exception
	 */
	public static synchronized JSONObject getSubFoldersAndSettings(long folderId, String gpoGuid, String viewParams, String sessionId, AdventNetResourceBundle rb, AdventNetResourceBundle hdtRb, GPOMgmtBean gpoMgmtBean, Long loginId, String domainName) throws Exception
	{
		// Folder ids below 20000 hold non-ADMX settings
		if(folderId < 20000L){
			// Passes false here and true on the type 2 and 5 path below, so getNonAdmxSettings can
			// tell which check matched.
			return getNonAdmxSettings(folderId, false, gpoGuid, sessionId, domainName, gpoMgmtBean, loginId);
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSettingFolderDetails"));
		sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"));
		sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"));
		sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"));
		sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"));
		sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_NAME_I18N_KEY"));
		Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"), folderId ,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName ,QueryConstants.EQUAL));
		sq.setCriteria(crit);
		DataObject folderDet = CommonUtil.getPersistence().get(sq);
		// Folder types handled as Windows (non-ADMX) settings
		int[] folderType = new int[]{2, 5};
		Criteria windows = new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), folderType, QueryConstants.IN);
		// Filters the fetched rows in memory with the IN criteria rather than running a second
		// query.
		Iterator windowsItr = folderDet.getRows("GPOSettingFolderDetails", windows);
		if(windowsItr.hasNext())
		{
			return getNonAdmxSettings(folderId, true, gpoGuid, sessionId, domainName, gpoMgmtBean, loginId);
		}
		// Reaching here means the folder exists with a type other than 2 or 5; an unknown folder
		// id or a null type or name would fail on the unboxing and string calls below.
		Row folderRow = folderDet.getFirstRow("GPOSettingFolderDetails");
		boolean isMachineFolder = (Boolean)folderRow.get("IS_MACHINE_FOLDER");
		boolean isAllSettingsView = false;
		// The computer configuration policies folder keeps its stored order
		boolean doSort = true;
		String folderName = (String)folderRow.get("FOLDER_NAME_I18N_KEY");
		// The name is compared without regard to case, and the check only applies to the computer
		// side; a user-side folder with the same key is still sorted.
		if(folderName.equalsIgnoreCase("admp.mgmt.gpo_mgmt.folder_name_policies") && isMachineFolder)
		{
			doSort = false;
		}
		if(((Integer)folderRow.get("FOLDER_TYPE")) == 1){
			isAllSettingsView = true;
		}
		//All Settings Node Expansion
		if(isAllSettingsView) {
			// isMachineFolder carries over so the All Settings view lists only folders from the
			// same computer or user side.
			return getAllSettingsView(folderId, gpoGuid, viewParams, sessionId, rb, hdtRb, gpoMgmtBean, loginId, isMachineFolder);
		}
		//Sub Folder Node Expansion
		ArrayList folderIdList = new ArrayList();
		// A plain sub folder expands only itself, with an empty allFolderIds list and false for
		// isLoadingAllSettings.
		folderIdList.add(folderId);
		return getSubFoldersAndSettings(gpoGuid, viewParams, sessionId, rb, hdtRb, gpoMgmtBean, loginId, false, folderIdList, new ArrayList(), domainName, doSort);
	}

	/**
	 * This method returns a JSONObject containing the subfolders and the settings
	 * @param gpoGuid - id of selected GPO
	 * @param sessionId - session id of admin session from which this method is called
	 * @param viewParams - view erparameters for getting copy of settings
	 * @param rb - resource bundle
	 * @param hdtRb - help and tooltip resource bundle
	 * @param gpoMgmtBean - gpo management bean object
	 * @param loginId - login id of admin account
	 * @return Json object containing folder and settings info
	 */
	public static JSONObject getSubFoldersAndSettings(String gpoGuid, String viewParams, String sessionId, AdventNetResourceBundle rb, AdventNetResourceBundle hdtRb, GPOMgmtBean gpoMgmtBean, Long loginId, boolean isLoadingAllSettings, ArrayList folderIdList, ArrayList allFolderIds, String domainName)  {
	    // Overload without the sort flag; it always asks for sorted output.
	    return getSubFoldersAndSettings(gpoGuid, viewParams, sessionId, rb, hdtRb, gpoMgmtBean, loginId, isLoadingAllSettings, folderIdList, allFolderIds, domainName, true);
	}

    // Builds the JSON payload for the GPO management view: folder rows, registry setting rows,
    // and the column definitions with their search terms.
    public static JSONObject getSubFoldersAndSettings(final String gpoGuid, final String viewParams , final String sessionID , final AdventNetResourceBundle rb , final AdventNetResourceBundle hdtRb , final GPOMgmtBean gpoMgmtBean , Long loginID, final boolean isLoadingAllSettings, ArrayList folderIDList , final ArrayList allFolderIDList , final String sDomainName , final Boolean doSort ) {
        Properties prop = new Properties();
        prop.put("msg", "success");
        prop.put("msgType", "success");

        // When loading all settings, the requested folders are loaded whenever the list is not
        // empty. The search then covers every folder in allFolderIDList, and the folder-row
        // section below is skipped.
        if(!isLoadingAllSettings) {
            try {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
                sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
                // Finds any setting directly under the requested folders; an empty result means
                // there is nothing to load and prop keeps its "success" values.
                sq.setCriteria(new Criteria(Column.getColumn("GPORegSetting", "PARENT_ID"), folderIDList.toArray() , 8));
                DataObject chkDataObj = CommonUtil.getPersistence().get(sq);

                if(!chkDataObj.isEmpty()) {
                    Row r = chkDataObj.getFirstRow("GPORegSetting");
                    Long regSettingID = (Long) r.get("REG_SETTING_ID");

                    sq = new SelectQueryImpl(Table.getTable("GPOSettingsState"));
                    sq.addSelectColumn(Column.getColumn("GPOSettingsState", "OBJECT_GUID"));
                    sq.addSelectColumn(Column.getColumn("GPOSettingsState", "SESSION_ID"));
                    sq.addSelectColumn(Column.getColumn("GPOSettingsState", "REG_SETTING_ID"));

                    Criteria c = new Criteria(Column.getColumn("GPOSettingsState", "REG_SETTING_ID"), regSettingID, 0);
                    c = c.and(new Criteria(Column.getColumn("GPOSettingsState", "OBJECT_GUID"), gpoGuid, 0));
                    c = c.and(new Criteria(Column.getColumn("GPOSettingsState", "SESSION_ID"), sessionID, 0));

                    sq.setCriteria(c);
                    chkDataObj = CommonUtil.getPersistence().get(sq);

                    // Settings are loaded for these folders only when the first setting found has
                    // no state row yet for this GPO and session. The probe checks a single
                    // setting, so folders whose first setting is already loaded are not loaded
                    // again.
                    if (chkDataObj.isEmpty()) {
                        prop = getRegSettings(folderIDList, gpoGuid, sessionID, loginID, rb);
                    }
                }

            } catch (Exception e) { e.printStackTrace(); }
        } else {
            if(folderIDList.size() > 0) {
                prop = getRegSettings(folderIDList, gpoGuid, sessionID, loginID, rb);
            }

            // From here on folderIDList names all the folders, so the settings query returns
            // settings from the whole tree.
            folderIDList = allFolderIDList;
        }

        JSONObject data = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        final List defaultFoldersList = Arrays.asList("admp.mgmt.gpo_mgmt.folder_name_policies" , "admp.mgmt.gpo_mgmt.folder_name_administrative_templates" , "admp.gpo_mgmt.win_folder_name_windows_settings" , "admp.mgmt.gpo_mgmt.folder_name_preferences");

        try {
            data.put("msg", prop.getProperty("msg"));
            data.put("msgType", prop.getProperty("msgType"));
            JSONObject viewParamsJson = null;
            JSONArray searchArray = null;
            JSONObject sortJson = null;

            if(viewParams != null && viewParams.length() > 0) {
                viewParamsJson = new JSONObject(viewParams);

                if(viewParamsJson.has("searchJson")) {
                    searchArray = (JSONArray) viewParamsJson.get("searchJson");
                }

                if(viewParamsJson.has("sortJson")) {
                    sortJson = (JSONObject) viewParamsJson.get("sortJson");
                }
            }

            JSONArray rowDetails = new JSONArray();

            // Getting sub-folder details and adding that to the rowDetails object.
            if(!isLoadingAllSettings) {
                String parentTableName = "GPOSettingFolderDetails";
                String childTableName = (String) gpoMgmtBean.getGpoTableDetails(sDomainName).get(parentTableName);

                Criteria crit = new Criteria(Column.getColumn(parentTableName, "PARENT_ID"), folderIDList.toArray(), 8);
                SelectQuery sq = new SelectQueryImpl(Table.getTable(parentTableName));
                sq.addJoin(new Join(parentTableName, childTableName, new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"}, 2));
                sq.addSelectColumn(Column.getColumn(parentTableName, "FOLDER_ID"));
                sq.addSelectColumn(Column.getColumn(parentTableName, "FOLDER_TYPE"));
                sq.addSelectColumn(Column.getColumn(parentTableName, "FOLDER_NAME_I18N_KEY"));
                sq.addSelectColumn(Column.getColumn(childTableName, "FOLDER_ID"));
                sq.addSelectColumn(Column.getColumn(childTableName, "FOLDER_NAME"));
                SortColumn srCol = new SortColumn(childTableName, "FOLDER_NAME", true);

                // Only a sort on REG_SETTING applies to the folder rows, since folders have just a
                // name column; any other sort leaves folders in ascending name order.
                if(sortJson != null && sortJson.getString("dbColumnName").equals("REG_SETTING")) {
                    srCol = new SortColumn(childTableName, "FOLDER_NAME", sortJson.getBoolean("isAscending"));
                }

                // When doSort is false, folders are listed in descending name order.
                if(doSort)
                	sq.addSortColumn(srCol);
                else 
                	sq.addSortColumn(new SortColumn(childTableName, "FOLDER_NAME", false));

                if(searchArray != null) {
                    for(int i=0; i<searchArray.length(); i++) {
                        JSONObject jsonObj = searchArray.getJSONObject(i);
                        String colName = jsonObj.getString("COL_NAME");

                        // Folders can only be searched by name, so just the first REG_SETTING
                        // search entry is applied to them and the rest are ignored.
                        if(colName.equals("REG_SETTING")) {
                            // Defaults to the non-exact match condition; only a critType of
                            // "equals" switches to an exact match.
                            int condition = 12;

                            if(jsonObj.getString("critType").equals("equals")) {
                                condition = 0;
                            }

                            Object val = URLDecoder.decode(jsonObj.getString("val") , "UTF-8");
                            crit = crit.and(new Criteria(Column.getColumn(childTableName, "FOLDER_NAME"), val, condition));

                            break;
                        }
                    }
                }

                crit = crit.and(new Criteria(Column.getColumn(parentTableName, "DOMAIN_NAME"), sDomainName, 0));
                sq.setCriteria(crit);
                DataObject dataObj = CommonUtil.getPersistence().get(sq);

                if(!dataObj.isEmpty()) {
                    ArrayList<Long> allSettingFolderIds = new ArrayList<>();
                    // Folders of type 1 get the setting icon below; their IDs are collected once
                    // from the fetched rows instead of being looked up for each row.
                    Criteria allSettingFoldersCrit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), (Integer)1, 0);
                    Iterator allSettingsIter = dataObj.getRows("GPOSettingFolderDetails" , allSettingFoldersCrit);

                    while(allSettingsIter.hasNext()) {
                        Row curRow = (Row) allSettingsIter.next();
                        allSettingFolderIds.add((Long)curRow.get("FOLDER_ID"));
                    }

                    Iterator iter = dataObj.getRows(childTableName);

                    while(iter.hasNext()) {
                        Row r = (Row) iter.next();
                        JSONObject linkDetails = new JSONObject();
                        linkDetails.put("id", (Long) r.get("FOLDER_ID"));
                        linkDetails.put("type", "folder");
                        JSONArray dataArr = new JSONArray();
                        String[] colNames = {"FOLDER_NAME"};
                        Hashtable imgDetails = new Hashtable();
                        imgDetails.put("FOLDER_NAME", "icn-folder");

                        for(int i=0; i<colNames.length; i++) {
                            JSONObject colData = new JSONObject();
                            // The localization key comes from the parent table row with the same
                            // FOLDER_ID. Only the default folder keys are translated through
                            // hdtRb; every other folder shows its stored name.
                            String folderI18n = (String) dataObj.getRow("GPOSettingFolderDetails" , new Criteria(Column.getColumn("GPOSettingFolderDetails","FOLDER_ID") , (Long)r.get("FOLDER_ID") , 0)).get("FOLDER_NAME_I18N_KEY");

                            if(defaultFoldersList.contains(folderI18n)) {
                                colData.put("text" , hdtRb.getString(folderI18n));
                            } else {
                                colData.put("text", (String)r.get(colNames[i]));
                            }

                            colData.put("img", imgDetails.get(colNames[i]));

                            // Folder IDs 1 and 2 get their own icons, and these take precedence
                            // over the type-1 setting icon.
                            if(r.get("FOLDER_ID").equals(1L)) {
                                colData.put("img", "icn-mon-comm");
                            } else if(r.get("FOLDER_ID").equals(2L)) {
                                colData.put("img", "icn-user");
                            } else if(allSettingFolderIds.contains((Long)r.get("FOLDER_ID"))) {
                                colData.put("img", "icn-fsetting");
                            }

                            dataArr.put(colData);
                        }

                        JSONObject rowData = new JSONObject();
                        rowData.put("linkDetails", linkDetails);
                        rowData.put("data", dataArr);
                        rowData.put("rowId", "row_fol_" + r.get("FOLDER_ID"));
                        rowDetails.put(rowData);
                    }
                }
            }

            // Getting the subFolder settings and adding that to the rowDetails object.
            String parentTableName = "GPORegSetting";
            String childTableName = (String) gpoMgmtBean.getGpoTableDetails(sDomainName).get(parentTableName);
            String configTableName = (String) gpoMgmtBean.getGpoTableDetails(sDomainName).get("GPOSettingsStateConfig");
            SelectQuery subSQ = new SelectQueryImpl(Table.getTable(parentTableName));
            subSQ.addSelectColumn(Column.getColumn(parentTableName, "REG_SETTING_ID"));
            subSQ.setCriteria(new Criteria(Column.getColumn(parentTableName, "PARENT_ID"), folderIDList.toArray(), 8));
            DerivedColumn column = new DerivedColumn(parentTableName, subSQ);
            Criteria crit = new Criteria(Column.getColumn("GPOSettingsState", "OBJECT_GUID"), gpoGuid, 0);
            crit = crit.and(new Criteria(Column.getColumn("GPOSettingsState", "SESSION_ID"), sessionID, 0));
            // The GPOSettingsState join keeps only the state rows of this GPO and session whose
            // setting sits under one of the requested folders; the subquery repeats the folder
            // filter inside the join.
            crit = crit.and(new Criteria(Column.getColumn("GPOSettingsState", "REG_SETTING_ID"), column, 8));
            crit = crit.and(new Criteria(Column.getColumn("GPOSettingsState", "REG_SETTING_ID"), Column.getColumn(parentTableName, "REG_SETTING_ID"), 0));
            SelectQuery sq = new SelectQueryImpl(Table.getTable(parentTableName));
            sq.addSelectColumn(Column.getColumn(parentTableName, "REG_SETTING_ID"));
            sq.addSelectColumn(Column.getColumn(childTableName, "REG_SETTING_ID"));
            sq.addSelectColumn(Column.getColumn(childTableName, "REG_SETTING"));

            if(isLoadingAllSettings) {
                sq.addSelectColumn(Column.getColumn(childTableName, "SETTING_PATH"));
            }

            sq.addSelectColumn(Column.getColumn("GPOSettingsState", "*"));
            sq.addSelectColumn(Column.getColumn(configTableName, "*"));
            sq.addJoin(new Join(parentTableName, "GPOSettingsState", crit, 2));
            sq.addJoin(new Join(parentTableName, childTableName, new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 2));
            sq.addJoin(new Join("GPOSettingsState", configTableName, new String[]{"STATE"}, new String[]{"STATE_ID"}, 2));
            // Replaces the join criteria built above: this outer filter picks the setting rows
            // themselves, limited to the folders in folderIDList.
            crit = new Criteria(Column.getColumn(parentTableName, "PARENT_ID"), folderIDList.toArray(), 8);

            if(searchArray != null) {
                for(int i=0; i<searchArray.length(); i++) {
                    JSONObject jsonObj = searchArray.getJSONObject(i);
                    int condition = 12;

                    if(jsonObj.getString("critType").equals("equals")) {
                        condition = 0;
                    }

                    String tableName = jsonObj.getString("TABLE_NAME");

                    // The client sends the base table name, but the searchable text columns are
                    // read from the domain-specific child table, so the name is swapped before the
                    // column check.
                    if(tableName.equals(parentTableName)) {
                        tableName = childTableName;
                    }

                    String colName = jsonObj.getString("COL_NAME");

                    // Search entries for any other table or column are skipped, so only the
                    // setting name, the setting path and the state can reach the WHERE clause from
                    // the client.
                    if(!isViewColumn(tableName, colName, childTableName)) {
                        continue;
                    }

                    Object val = URLDecoder.decode(jsonObj.getString("val") , "UTF-8");

                    if(colName.equals("STATE")) {
                        // STATE is searched by its integer code, not by the URL-decoded text.
                        val = jsonObj.getInt("val");
                    }

                    // Every search value, the integer STATE included, becomes a string with each
                    // backslash doubled, so a search for "a\b" is sent as "a\\b". Without it the
                    // backslash would act as an escape in the pattern match.
                    val = val.toString().replace("\\" , "\\\\");
                    crit = crit.and(new Criteria(Column.getColumn(tableName, colName), val, condition));
                }
            }

            sq.setCriteria(crit);
            SortColumn srCol = new SortColumn(childTableName, "REG_SETTING", true);

            if(sortJson != null) {
                String sortTableName = sortJson.getString("dbTableName");
                String sortColName = sortJson.getString("dbColumnName");

                // A sort on the state column is turned into a sort on the config table's
                // SETTING_STATE text, because that is the value shown in the State column.
                if(sortTableName.equals("GPOSettingsState")) {
                    sortTableName = configTableName;
                    sortColName = "SETTING_STATE";
                } else if(sortTableName.equals(parentTableName)) {
                    sortTableName = childTableName;
                }

                // Sorting is applied only to the config table's SETTING_STATE or to a searchable
                // view column; any other table or column in sortJson keeps the default ascending
                // REG_SETTING sort.
                if((sortTableName.equals(configTableName) && sortColName.equals("SETTING_STATE")) || isViewColumn(sortTableName, sortColName, childTableName)) {
                    srCol = new SortColumn(sortTableName, sortColName, sortJson.getBoolean("isAscending"));
                }
            }

            sq.addSortColumn(srCol);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            ArrayList<Long> regSettingIds = new ArrayList<>();

            while(dataSet.next()) {
                JSONObject linkDetails = new JSONObject();
                linkDetails.put("id", dataSet.getLong("REG_SETTING_ID"));
                linkDetails.put("type", "regsetting");
                // The IDs are returned in result order so the caller gets every setting that was
                // listed.
                regSettingIds.add(Long.valueOf(dataSet.getLong("REG_SETTING_ID")));
                JSONArray dataArr = new JSONArray();
                JSONObject colData = new JSONObject();
                colData.put("text", dataSet.getString("REG_SETTING"));
                colData.put("img", "icn-line-file");
                dataArr.put(colData);
                colData = new JSONObject();
                colData.put("text", dataSet.getString("SETTING_STATE"));
                dataArr.put(colData);

                if(isLoadingAllSettings) {
                    colData = new JSONObject();
                    colData.put("text", dataSet.getString("SETTING_PATH"));
                    dataArr.put(colData);
                }

                JSONObject rowData = new JSONObject();
                rowData.put("linkDetails", linkDetails);
                rowData.put("data", dataArr);
                rowData.put("rowId", "row_reg_" + dataSet.getLong("REG_SETTING_ID"));
                rowDetails.put(rowData);
            }

            data.put("rowDetails", rowDetails);
            data.put("regSettingIds", new JSONArray(regSettingIds));

            JSONArray colDetailsArr = new JSONArray();
            JSONObject curJsonObj = new JSONObject();
            curJsonObj.put("colName", hdtRb.getString("admp.deleg.hdt_deleg.hdd_reports.action_settings"));
            // With the extra Path column the widths are 40/20/40; without it, 75/25.
            curJsonObj.put("width", isLoadingAllSettings ? "40%" : "75%");
            curJsonObj.put("isSortable", true);
            curJsonObj.put("isSearchable", true);
            curJsonObj.put("hasSearchIcon", true);
            curJsonObj.put("iconClassName", "gpo-search-icon");
            curJsonObj.put("elementName", "settingNameSearch");
            curJsonObj.put("dbTableName", "GPORegSetting");
            curJsonObj.put("dbColumnName", "REG_SETTING");
            curJsonObj.put("placeHolder", hdtRb.getString("admp.mgmt.gpo_mgmt.placeholder.search_settings"));

            if(searchArray != null) {
                for(int i=0; i<searchArray.length(); i++) {
                    JSONObject jsonObj = searchArray.getJSONObject(i);
                    String tableName = jsonObj.getString("TABLE_NAME");
                    String colName = jsonObj.getString("COL_NAME");

                    if(tableName.equalsIgnoreCase("GPORegSetting") && colName.equalsIgnoreCase("REG_SETTING")) {
                        curJsonObj.put("curText", URLDecoder.decode(jsonObj.getString("val") , "UTF-8"));
                        break;
                    }
                }
            }

            colDetailsArr.put(curJsonObj);
            curJsonObj = new JSONObject();
            curJsonObj.put("colName", hdtRb.getString("admp.reports.o365.State"));
            curJsonObj.put("width", isLoadingAllSettings ? "20%" : "25%");
            curJsonObj.put("isSortable", true);
            curJsonObj.put("isSearchable", true);
            curJsonObj.put("isComboSearch", true);
            curJsonObj.put("elementName", "settingState");
            curJsonObj.put("dbTableName", "GPOSettingsState");
            curJsonObj.put("dbColumnName", "STATE");
            curJsonObj.put("selText", hdtRb.getString("admp.mgmt.gpo_mgmt.placeholder.select_state"));
            // A value of -1 means no state filter is selected in the combo box.
            curJsonObj.put("selValue", "-1");

            if(searchArray != null) {
                for(int i=0; i<searchArray.length(); i++) {
                    JSONObject jsonObj = searchArray.getJSONObject(i);
                    String tableName = jsonObj.getString("TABLE_NAME");
                    String colName = jsonObj.getString("COL_NAME");

                    if(tableName.equalsIgnoreCase("GPOSettingsState") && colName.equalsIgnoreCase("STATE")) {
                        curJsonObj.put("selValue", jsonObj.getInt("val"));
                        break;
                    }
                }
            }

            JSONArray searchTerms = new JSONArray();
            JSONObject searchJsonObj = new JSONObject();
            searchJsonObj.put("text", hdtRb.getString("admp.mgmt.gpo_state_enabled"));
            // The codes 1, 2 and 3 are the STATE values that the STATE search matches exactly.
            searchJsonObj.put("val", 1);
            searchTerms.put(searchJsonObj);
            searchJsonObj = new JSONObject();
            searchJsonObj.put("text", hdtRb.getString("admp.mgmt.gpo_state_disabled"));
            searchJsonObj.put("val", 2);
            searchTerms.put(searchJsonObj);
            searchJsonObj = new JSONObject();
            searchJsonObj.put("text", hdtRb.getString("admp.mgmt.gpo_state_not_configured"));
            searchJsonObj.put("val", 3);
            searchTerms.put(searchJsonObj);
            curJsonObj.put("searchTerms", searchTerms);
            colDetailsArr.put(curJsonObj);

            if(isLoadingAllSettings) {
                curJsonObj = new JSONObject();
                curJsonObj.put("colName", hdtRb.getString("admp.mgmt.gpo_mgmt.placeholder.path"));
                curJsonObj.put("width", "40%");
                curJsonObj.put("isSortable", true);
                curJsonObj.put("isSearchable", true);
                curJsonObj.put("elementName", "settingPath");
                curJsonObj.put("dbTableName", childTableName);
                curJsonObj.put("dbColumnName", "SETTING_PATH");
                curJsonObj.put("placeHolder", hdtRb.getString("admp.mgmt.gpo_mgmt.placeholder.search_path"));

                if(searchArray != null) {
                    for(int i=0; i<searchArray.length(); i++) {
                        JSONObject jsonObj = searchArray.getJSONObject(i);
                        String tableName = jsonObj.getString("TABLE_NAME");
                        String colName = jsonObj.getString("COL_NAME");

                        if(tableName.equalsIgnoreCase(childTableName) && colName.equalsIgnoreCase("SETTING_PATH")) {
                            curJsonObj.put("curText", URLDecoder.decode(jsonObj.getString("val") , "UTF-8"));
                            break;
                        }
                    }
                }

                colDetailsArr.put(curJsonObj);
            }

            data.put("colDetails", colDetailsArr);
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return data;
    }

    // Columns of the settings view that can be searched or sorted on.
    private static boolean isViewColumn(final String tableName, final String colName, final String childTableName) {
        // Returns false for a null name, so a missing sort or search name is never treated as a
        // view column.
        if(tableName == null || colName == null) {
            return false;
        }

        return (tableName.equals(childTableName) && (colName.equals("REG_SETTING") || colName.equals("SETTING_PATH")))
                || (tableName.equals("GPOSettingsState") && colName.equals("STATE"));
    }

	/**
	 * Returns null on any failure, including a query error or a missing root folder.
	 */
	public static JSONObject getFolderDetailsJson(String domainName,AdventNetResourceBundle rb) {
		try {
			JSONObject json = new JSONObject();
			boolean flag = false;
			JSONObject folDetailsJson = new JSONObject();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSettingFolderDetails"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "PARENT_ID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"));
			sq.setCriteria(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName, 0));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);

			SelectQuery gpoFolDetailsSq = new SelectQueryImpl(Table.getTable("GPOFolderDetails"));
			gpoFolDetailsSq.addSelectColumn(Column.getColumn("GPOFolderDetails", "*"));
			DataObject secSettingsDO = CommonUtil.getPersistence().get(gpoFolDetailsSq);

			Iterator iter = dataObj.getRows("GPOSettingFolderDetails");
			long windowsFolderId = 0;
			String tableName = "GPOSettingFolderDetails";
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				Long folderId = (Long) r.get("FOLDER_ID");
				Long parentId = (Long) r.get("PARENT_ID");
				boolean isMachineFolder = (Boolean) r.get("IS_MACHINE_FOLDER");
				// Only rows from GPOSettingFolderDetails can set the windows folder id; a folder
				// of type 2 must come before the security settings folder in iteration order, or
				// that folder's parent is compared against 0 or a stale id.
				if(tableName.equalsIgnoreCase("GPOSettingFolderDetails") && ((Integer)r.get("FOLDER_TYPE")).intValue() == 2) {
					windowsFolderId = folderId;
				}
				//Skip the security settings folder when its parent is not the windows folder
				if(folderId.compareTo(GPOConstants.SECURITY_SETTINGS_FOLDER) == 0 && parentId.compareTo(windowsFolderId) != 0) {
						continue;
				}
				String folType = "m";
				if (!isMachineFolder) {
					folType = "u";
				}
				// Each value is "m_" or "u_" followed by the parent id, so a machine folder 12
				// under root -1 gives "m_-1"; a later row with the same folder id overwrites the
				// earlier entry.
				folDetailsJson.put(folderId.toString(), folType + "_" + parentId);
				// When the first table's rows run out, the same loop continues over every
				// GPOFolderDetails row; the flag makes this switch happen only once, and if the
				// first query returned no rows the loop never starts and the second table is never
				// read.
				if (!iter.hasNext() && !flag) {
					iter = secSettingsDO.getRows("GPOFolderDetails");
					flag = true;
					tableName = "GPOFolderDetails";
				}
			}
			json.put("folDetails", folDetailsJson);

			Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), true, 0);
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "PARENT_ID"), -1L, 0));
			// The root folders have PARENT_ID -1, one for machine and one for user; if either is
			// missing, r is null and the exception sends the method to its null return.
			Row r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long compConfigFolId = (Long) r.get("FOLDER_ID");

			crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), false, 0);
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "PARENT_ID"), -1L, 0));
			r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long userConfigFolId = (Long) r.get("FOLDER_ID");

			json.put("compConfigFolId", compConfigFolId);
			json.put("compConfigFolName", rb.getString("admp.mgmt.gpoedit.computer_configuration"));
			json.put("userConfigFolId", userConfigFolId);
			json.put("userConfigFolName", rb.getString("admp.mgmt.gpoedit.user_configuration"));
			
			crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), true, 0);
			// FOLDER_TYPE 1 marks the all-settings folder for each side.
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), 1, 0));
			r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long compAllSettingFolId = (Long) r.get("FOLDER_ID");
	
			crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"), false, 0);
			crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"), 1, 0));
			r = dataObj.getRow("GPOSettingFolderDetails", crit);
			Long userAllSettingFolId = (Long) r.get("FOLDER_ID");
	
			json.put("compAllSettingFolId", compAllSettingFolId);
			json.put("userAllSettingFolId", userAllSettingFolId);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the registry setting data of the given folders, stores the respective state in DB
	 * and returns the result message properties
	 */
	static Properties getRegSettings(ArrayList folderIdList, String gpoGuid, String sessionId, Long loginId, AdventNetResourceBundle rb) 
	{
		// The defaults report success. Any failure replaces both keys, so the caller always gets
		// "msg" and "msgType" back and no exception is thrown.
		Properties msgProp = new Properties();
		msgProp.put("msg", "success");
		msgProp.put("msgType", "success");

		try {

			Properties gpoDetails = getGPODetails(gpoGuid);
			String domainName = gpoDetails.getProperty("domainName");
			String gpoDN = gpoDetails.getProperty("gpoDN");

			ArrayList<Properties> regSettingProps = new ArrayList<Properties> ();
			Properties allConstValDetails = new Properties();
			Properties allBoolValDetails = new Properties();
			Properties delTypeListValDetails = new Properties();
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
			sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
			sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"));
			sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "REG_SETTING_ID"));
			sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "KEY_PATH"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "REG_SETTING_KEY_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "ENABLED_VAL_NAME"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "DISABLED_VAL_NAME"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "VALUE_TYPE"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "REG_SETTING_KEY_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "IS_DISABLED_VAL_ONLY"));
			sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "COMPONENT_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingConstValMapping", "*"));
			sq.addSelectColumn(Column.getColumn("RegSettingConstValConfig", "*"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "VALUE_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "VALUE_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"));
			sq.addSelectColumn(Column.getColumn("RegSettingBoolValMapping", "*"));
			sq.addSelectColumn(Column.getColumn("RegSettingBoolValConfig", "*"));

			// Settings without a key, or whose parent is not a folder, are dropped by the inner
			// joins (type 2). The left joins (type 1) keep settings that have no value names,
			// dynamic values or UI details.
			sq.addJoin(new Join("GPORegSetting", "GPORegSettingKey", new String[] {"REG_SETTING_ID"}, new String[] {"REG_SETTING_ID"}, 2));
			sq.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[] {"PARENT_ID"}, new String[] {"FOLDER_ID"}, 2));			
			sq.addJoin(new Join("GPORegSetting", "RegSettingUIDetails", new String[] {"REG_SETTING_ID"}, new String[] {"REG_SETTING_ID"}, 1));
			sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyValName", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
			sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyDynaVal", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
			sq.addJoin(new Join("RegSettingKeyValName", "RegSettingConstValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
			sq.addJoin(new Join("RegSettingConstValMapping", "RegSettingConstValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));
			sq.addJoin(new Join("RegSettingKeyValName", "RegSettingBoolValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
			sq.addJoin(new Join("RegSettingBoolValMapping", "RegSettingBoolValConfig", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1));
			sq.addJoin(new Join("RegSettingKeyValName", "RegSettingListValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
			sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));

			// Operator 8 selects settings whose PARENT_ID is in folderIdList. An empty list yields
			// no settings, so nothing is read from the directory or stored.
			Criteria crit = new Criteria(Column.getColumn("GPORegSetting", "PARENT_ID"), folderIdList.toArray(), 8);
			sq.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			
			if(!dataObj.isEmpty()) {

				if (dataObj.containsTable("RegSettingKeyValName")) {
					// Sorting by VAL_NAME_ID gives allRegSettingKeys a stable ascending order,
					// because the per-setting filtered reads below return rows in table order.
					dataObj.sortRows("RegSettingKeyValName", new SortColumn[]{new SortColumn("RegSettingKeyValName", "VAL_NAME_ID", true)});
				}

				Iterator it = dataObj.getRows("GPORegSetting");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					Long regSettingId = (Long) r.get("REG_SETTING_ID");
					Properties regSettingProp = new Properties();
					ArrayList allRegSettingKeys = new ArrayList();
					ArrayList allRegSettingDynaValKeys = new ArrayList();
					Properties allRegSettingProps = new Properties();
					Properties allRegSettingDynaValProps = new Properties();
					regSettingProp.put("regId", regSettingId);
					regSettingProp.put("allRegSettingKeys", allRegSettingKeys);
					regSettingProp.put("allRegSettingDynaValKeys", allRegSettingDynaValKeys);
					regSettingProp.put("allRegSettingProps", allRegSettingProps);
					regSettingProp.put("allRegSettingDynaValProps", allRegSettingDynaValProps);
					ArrayList regSettingKeys = new ArrayList();
					
					// These are the key ids of this setting alone. They scope the value-name and
					// dynamic-value lookups, because the DataObject holds rows for every setting
					// in the folders.
					Iterator regSettingKeysIter = dataObj.getRows("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_ID"), regSettingId, 0));
					while(regSettingKeysIter.hasNext()) {
						Row r3 = (Row) regSettingKeysIter.next();
						regSettingKeys.add(r3.get("REG_SETTING_KEY_ID"));
					}

					Criteria keyValNameCrit = new Criteria(Column.getColumn("RegSettingKeyValName", "REG_SETTING_KEY_ID"), regSettingKeys.toArray(), 8);
					Iterator iter = dataObj.getRows("RegSettingKeyValName", keyValNameCrit);
					while(iter.hasNext()) {
						// This reuses r, which at this point still refers to the GPORegSetting
						// row. It is safe only because regSettingId has already been read from it.
						r = (Row) iter.next();
						Long keyValNameId = (Long) r.get("VAL_NAME_ID");
						// Every value-name row has a key row through the inner join, so next() on
						// this iterator gets exactly that key.
						Iterator keyIter = dataObj.getRows("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), r.get("REG_SETTING_KEY_ID"), 0));
						Row r2 = (Row) keyIter.next();
						Properties p = new Properties();
						p.put("keyPath", r2.get("KEY_PATH"));
						p.put("enabledValName", r.get("ENABLED_VAL_NAME"));
						p.put("disabledValName", r.get("DISABLED_VAL_NAME"));
						p.put("valueType", r.get("VALUE_TYPE"));
						p.put("isDisabledValOnly", r.get("IS_DISABLED_VAL_ONLY"));
						Criteria compIdCrit = new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, 0);
						compIdCrit.and(new Criteria(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"), keyValNameId, 0));
						// A RegSettingUIDetails row must exist for this setting and value name;
						// the component id ties the registry value to its UI control.
						keyIter = dataObj.getRows("RegSettingUIDetails", compIdCrit);
						r2 = (Row) keyIter.next();
						p.put("compId", r2.get("COMPONENT_ID"));
						allRegSettingProps.put(keyValNameId, p);
						allRegSettingKeys.add(keyValNameId);
					}

					Criteria dynaValCrit = new Criteria(Column.getColumn("RegSettingKeyDynaVal", "REG_SETTING_KEY_ID"), regSettingKeys.toArray(), 8);
					iter = dataObj.getRows("RegSettingKeyDynaVal", dynaValCrit);
					while(iter.hasNext()) {
						r = (Row) iter.next();
						Long dynaValId = (Long) r.get("DYNA_VAL_ID");
						Iterator keyIter = dataObj.getRows("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), r.get("REG_SETTING_KEY_ID"), 0));
						Row r2 = (Row) keyIter.next();
						Properties p = new Properties();
						p.put("keyPath", r2.get("KEY_PATH"));
						allRegSettingDynaValProps.put(dynaValId, p);
						allRegSettingDynaValKeys.add(dynaValId);
					}

					regSettingProps.add(regSettingProp);
				}

				if (dataObj.containsTable("RegSettingConstValMapping")) {
					// VALUE_TYPE 1 rows supply the enabled constant and create the per-name entry;
					// VALUE_TYPE 2 rows, read next, add the disabled constant to it.
					it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 1, 0));
					while(it.hasNext()) {
						Row r = (Row) it.next();
						Properties prop = new Properties();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						Long valueId = (Long) r.get("VALUE_ID");
						Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
						String value = (String) r2.get("VALUE");
						prop.put("enabledValue", value);
						allConstValDetails.put(regSettingKeyValNameId, prop);
					}

					it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 2, 0));
					while(it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						Properties prop = (Properties) allConstValDetails.get(regSettingKeyValNameId);
						Long valueId = (Long) r.get("VALUE_ID");
						Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
						String value = (String) r2.get("VALUE");
						// Each disabled constant value (type 2) relies on an enabled entry (type
						// 1) for the same value name having been stored by the loop above; the
						// Properties from that entry is completed in place.
						prop.put("disabledValue", value);
					}
				}

				if (dataObj.containsTable("RegSettingBoolValMapping")) {

					it = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 1, 0));
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");

						// Only the first enabled boolean config row per value name is kept; later
						// type 1 rows for the same name are ignored.
						if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
							Properties prop = new Properties();
							Long configId = (Long) r.get("CONFIG_ID");
							Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
							String enabKeyPath = (String) r2.get("KEY_PATH");
							String enabValName = (String) r2.get("VAL_NAME");
							// DATA_TYPE is unboxed to int, so a null DATA_TYPE throws, and the
							// exception is reported through the generic catch below.
							int enabDataType = (Integer) r2.get("DATA_TYPE");
							String enabValue = (String) r2.get("VALUE");
							prop.put("enabKeyPath", enabKeyPath);
							prop.put("enabValName", enabValName);
							prop.put("enabDataType", enabDataType);
							prop.put("enabValue", enabValue);
							allBoolValDetails.put(regSettingKeyValNameId, prop);
						}
					}

					it = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 2, 0));
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						// A disabled-only boolean mapping still gets an entry, created empty here,
						// so it ends up holding only the disab* keys.
						if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
							allBoolValDetails.put(regSettingKeyValNameId, new Properties());
						}

						Properties prop = (Properties) allBoolValDetails.get(regSettingKeyValNameId);
						// As with the enabled side, only the first disabled config row per value
						// name is recorded.
						if (prop.get("disabKeyPath") == null) {
							Long configId = (Long) r.get("CONFIG_ID");
							Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
							String disabKeyPath = (String) r2.get("KEY_PATH");
							String disabValName = (String) r2.get("VAL_NAME");
							int disabDataType = (Integer) r2.get("DATA_TYPE");
							String disabValue = (String) r2.get("VALUE");
							prop.put("disabKeyPath", disabKeyPath);
							prop.put("disabValName", disabValName);
							prop.put("disabDataType", disabDataType);
							prop.put("disabValue", disabValue);
						}
					}
				}

				if (dataObj.containsTable("RegSettingListValConfig")) {
					// The inner join (type 2) limits this scan to list mappings whose config row
					// marks a delete item. The same value name may repeat, and a later row
					// overwrites the earlier entry.
					it = dataObj.getRows("RegSettingListValMapping", new Criteria(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"), true, 0), new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 2));
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						Row regSettingKeyValNameRow = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), regSettingKeyValNameId, 0));
						Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), 0));
						Properties prop = new Properties();
						prop.put("enabledValName", regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
						prop.put("disabledValName", regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
						prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
						delTypeListValDetails.put(regSettingKeyValNameId, prop);
					}
				}
			}

			ArrayList<Properties> regSettingsState = new ArrayList();
			if (regSettingProps.size() > 0) {
				// Only the first folder row decides machine versus user scope, so every folder in
				// folderIdList is treated as having that same scope.
				Row r2 = dataObj.getFirstRow("GPOSettingFolderDetails");
				boolean isMachineFolder = (Boolean) r2.get("IS_MACHINE_FOLDER");
				// regSettingsState is filled in place, one Properties per evaluated setting,
				// holding "regId" and "state".
				ADHandlerGPO.getRegSettingsState(domainName, loginId, gpoDN, isMachineFolder, regSettingProps, allConstValDetails, allBoolValDetails, delTypeListValDetails, regSettingsState);
				
				int regSettingsStateSz = regSettingsState.size();
				// All state rows are collected in one DataObject and written by a single add call,
				// so for this GPO and session no state is stored unless every row can be added.
				DataObject regSettingStateDo = CommonUtil.getPersistence().constructDataObject();
				for (int i = 0; i < regSettingsStateSz; i++) {
					Properties prop = regSettingsState.get(i);
					Row r = new Row("GPOSettingsState");
					r.set("OBJECT_GUID", gpoGuid);
					r.set("SESSION_ID", sessionId);
					r.set("REG_SETTING_ID", prop.get("regId"));
					r.set("STATE", prop.get("state"));
					regSettingStateDo.addRow(r);
				}

				// Rows are only added, never replaced. Calling this again with the same session
				// and setting ids adds further rows keyed by OBJECT_GUID and SESSION_ID.
				CommonUtil.getPersistence().add(regSettingStateDo);
			}
		}
		catch(LocalizedException le) {
			le.printStackTrace();
			msgProp.put("msg", le.getMessage(rb));
			msgProp.put("msgType", "error");
		} 
		catch(Exception e) {
			e.printStackTrace();
			msgProp.put("msg", e.getMessage());
			msgProp.put("msgType", "error");
		}

		return msgProp;
	}

	/**
	 * Builds the per-setting report JSON for a GPO. First pass gathers, from dataObj, every
	 * registry detail the native reader needs, keyed by setting id; then the native call returns
	 * each setting's state; second pass turns states and UI rows into JSON keyed "s_<id>", plus
	 * msgType "success". Both id arrays must be non-null; an empty array just adds nothing.
	 */
	public static JSONObject getAdmxSettingsFromGPO(String gpoDN,Long[] machineSettingIds,Long[] userSettingIds,Long loginId,Properties gpoDetails,DataObject dataObj,AdventNetResourceBundle rb,AdventNetResourceBundle admxRb) throws Exception{

		JSONObject curGPOProp = new JSONObject();
		String domainName = gpoDetails.getProperty("domainName");

		//Data from DB
		Properties regIdVsAllRegSettingProps = new Properties();
		Properties regIdVsAllRegSettingDynaValProps = new Properties();
		Properties regIdVsAllConstValDetails = new Properties();
		Properties regIdVsAllBoolValDetails = new Properties();
		Properties regIdVsDelTypeListValDetails = new Properties();

		Properties regIdVsAllRegSettingKeys = new Properties();
		Properties regIdVsAllRegSettingDynaValKeys = new Properties();
		Criteria settingCrit = null;
		Row regSettingKeyRow = null;
		Criteria settingKeyIdsCrit = null;

		logger.log(Level.FINE,"count of admx settings for gpo report :: "+(machineSettingIds.length+userSettingIds.length));

		long start = System.currentTimeMillis();
		// Pass 0 handles machine settings and pass 1 user settings; the second loop below uses the
		// same order so isMachineFolder lines up.
		for(int i=0;i<=1;i++){

			Long[] curArr = machineSettingIds;
			if(i==1){
				curArr = userSettingIds;
			}
			for(int j=0; j<curArr.length;j++){
				Long regSettingId = curArr[j];

				settingCrit = new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL);

				ArrayList regSettingKeyIds = new ArrayList();
				Iterator<Row> itr = dataObj.getRows("GPORegSettingKey", settingCrit);
				while(itr.hasNext()){
					regSettingKeyRow = itr.next();
					regSettingKeyIds.add(regSettingKeyRow.get("REG_SETTING_KEY_ID"));
				}
				// If the setting has no key rows this IN list is empty, and the value-name and
				// dynamic-value lookups below find nothing for it.
				settingKeyIdsCrit = new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyIds.toArray() ,QueryConstants.IN);

				Properties allRegSettingProps = new Properties();
				Properties allRegSettingDynaValProps = new Properties();
				Properties allConstValDetails = new Properties();
				Properties allBoolValDetails = new Properties();
				Properties delTypeListValDetails = new Properties();

				ArrayList allRegSettingKeys = new ArrayList();
				ArrayList allRegSettingDynaValKeys = new ArrayList();

				//Colect val name details
				Iterator<Row> doItr = dataObj.getRows("RegSettingKeyValName", settingKeyIdsCrit);
				// All four maps below are only filled when the setting has at least one value
				// name; otherwise empty maps are still stored for the setting.
				if(doItr.hasNext()){

					ArrayList settingKeyValNames = new ArrayList();

					while(doItr.hasNext()){

						Properties prop = new Properties();
						Row regSettingKeyValNameRow = doItr.next();
						regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID")
								, regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), QueryConstants.EQUAL ));

						prop.put("keyPath",regSettingKeyRow.get("KEY_PATH") );
						Long regSettingKeyValNameId = (Long) regSettingKeyValNameRow.get("VAL_NAME_ID");
						prop.put("enabledValName",regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
						prop.put("disabledValName",regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
						prop.put("enabledDataType",regSettingKeyValNameRow.get("ENABLED_DATA_TYPE"));
						prop.put("disabledDataType",regSettingKeyValNameRow.get("DISABLED_DATA_TYPE"));
						prop.put("valueType",regSettingKeyValNameRow.get("VALUE_TYPE"));
						prop.put("valNameId", regSettingKeyValNameId);
						prop.put("isDisabledValOnly",regSettingKeyValNameRow.get("IS_DISABLED_VAL_ONLY"));

						settingKeyValNames.add(regSettingKeyValNameRow.get("VAL_NAME_ID"));

						//Collect Component Details
						Criteria crit = new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL);
						crit = crit.and(new Criteria(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"), regSettingKeyValNameId, QueryConstants.EQUAL));
						// Assumes every value name has a matching UI-details row for this setting;
						// a missing row fails here with a null dereference.
						Row uiDetailsRow = dataObj.getRow("RegSettingUIDetails", crit);
						prop.put("compId",uiDetailsRow.get("COMPONENT_ID"));

						allRegSettingProps.put(regSettingKeyValNameId, prop);
						allRegSettingKeys.add(regSettingKeyValNameId);
					}

					//Colect constant value details for value names
					Criteria keyValNameCrit = new Criteria(Column.getColumn("RegSettingConstValMapping", "VAL_NAME_ID"), settingKeyValNames.toArray(), QueryConstants.IN);
					// A probe for any mapping row at all, so the two typed scans are skipped when
					// none exist.
					Row tempRow = dataObj.getRow("RegSettingConstValMapping", keyValNameCrit);
					if(tempRow!=null){
						// Value type 1 supplies the enabled value and creates the map entry; a
						// second type-1 row for the same value name replaces the first.
						doItr = dataObj.getRows("RegSettingConstValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 1, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Properties prop = new Properties();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							Long valueId = (Long) r.get("VALUE_ID");

							//Constant value fetch
							Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, QueryConstants.EQUAL));
							String value = (String)r2.get("VALUE");
							prop.put("enabledValue", value);
							allConstValDetails.put(regSettingKeyValNameId, prop);
						}

						// Value type 2 supplies the disabled value, reusing the entry from type 1
						// when there is one, so both values end up in one Properties.
						doItr = dataObj.getRows("RegSettingConstValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 2, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");

							if(allConstValDetails.get(regSettingKeyValNameId) == null){
								allConstValDetails.put(regSettingKeyValNameId, new Properties());
							}
							Properties prop = (Properties)allConstValDetails.get(regSettingKeyValNameId);

							Long valueId = (Long) r.get("VALUE_ID");
							//Constant value fetch
							Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, QueryConstants.EQUAL));
							String value = (String)r2.get("VALUE");

							prop.put("disabledValue", value);

						}
					}


					//Collect bool value details for value names
					keyValNameCrit = new Criteria(Column.getColumn("RegSettingBoolValMapping", "VAL_NAME_ID"), settingKeyValNames.toArray(), QueryConstants.IN);
					tempRow = dataObj.getRow("RegSettingBoolValMapping", keyValNameCrit);
					if(tempRow!=null){
						doItr = dataObj.getRows("RegSettingBoolValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 1, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							// Only the first type-1 row per value name is used; later ones are
							// ignored.
							if(allBoolValDetails.get(regSettingKeyValNameId) == null){
								Properties prop = new Properties();
								Long configId = (Long) r.get("CONFIG_ID");

								Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
								String enabKeyPath = (String)r2.get("KEY_PATH");
								String enabValName = (String)r2.get("VAL_NAME");
								int enabDataType = (int)r2.get("DATA_TYPE");
								String enabValue = (String)r2.get("VALUE");

								prop.put("enabKeyPath",enabKeyPath);
								prop.put("enabValName", enabValName);
								prop.put("enabDataType", enabDataType);
								prop.put("enabValue", enabValue);

								allBoolValDetails.put(regSettingKeyValNameId, prop);
							}
						}
						doItr = dataObj.getRows("RegSettingBoolValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 2, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							if(allBoolValDetails.get(regSettingKeyValNameId) == null){
								allBoolValDetails.put(regSettingKeyValNameId, new Properties());
							}
							Properties prop = (Properties)allBoolValDetails.get(regSettingKeyValNameId);
							// Likewise only the first type-2 row fills the disabled fields, even
							// if the entry already exists from type 1.
							if(prop.get("disabKeyPath") == null){
								Long configId = (Long) r.get("CONFIG_ID");

								Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
								String disabKeyPath = (String)r2.get("KEY_PATH");
								String disabValName = (String)r2.get("VAL_NAME");
								int disabDataType = (int)r2.get("DATA_TYPE");
								String disabValue = (String)r2.get("VALUE");

								prop.put("disabKeyPath",disabKeyPath);
								prop.put("disabValName", disabValName);
								prop.put("disabDataType", disabDataType);
								prop.put("disabValue", disabValue);
							}
						}
					}


					//Collect delete item properties
					keyValNameCrit = new Criteria(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"), settingKeyValNames.toArray(), QueryConstants.IN);
					doItr = dataObj.getRows("RegSettingListValMapping", keyValNameCrit);
					ArrayList valueIds = new ArrayList();
					while(doItr.hasNext()){
						tempRow = doItr.next();
						valueIds.add(tempRow.get("VALUE_ID"));
					}

					// Skipping an empty IN list, which would otherwise match nothing or fail
					// depending on the query layer.
					if(!valueIds.isEmpty()){
						// Joins mapping to config so only value ids flagged as delete items are
						// kept; each hit is keyed by its value name, so several hits for one name
						// collapse to one entry.
						doItr = dataObj.getRows("RegSettingListValMapping", new Criteria(Column.getColumn("RegSettingListValConfig", "VALUE_ID"), valueIds.toArray(), QueryConstants.IN)
								.and(new Criteria(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"), true, QueryConstants.EQUAL)), new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, Join.INNER_JOIN));

						while(doItr.hasNext()){

							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							Row regSettingKeyValNameRow = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID")
									, regSettingKeyValNameId, QueryConstants.EQUAL ));
							regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID")
									, regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), QueryConstants.EQUAL ));

							Properties prop = new Properties();
							prop.put("enabledValName",regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
							prop.put("disabledValName",regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
							prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));

							delTypeListValDetails.put(regSettingKeyValNameId, prop);
						}
					}
				}

				//Collect dynavalue details
				settingKeyIdsCrit = new Criteria(Column.getColumn("RegSettingKeyDynaVal", "REG_SETTING_KEY_ID"), regSettingKeyIds.toArray(), QueryConstants.IN);
				doItr = dataObj.getRows("RegSettingKeyDynaVal", settingKeyIdsCrit);

				// Only the first dynamic-value row for the setting's keys is recorded; any further
				// rows are not read.
				if(doItr.hasNext()){
					Properties prop = new Properties();
					Row regSettingKeyDynaValRow = doItr.next();
					regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID")
							, regSettingKeyDynaValRow.get("REG_SETTING_KEY_ID"), QueryConstants.EQUAL ));
					prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
					prop.put("dynaValId", regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
					prop.put("type", regSettingKeyDynaValRow.get("TYPE"));
					if(regSettingKeyDynaValRow.get("VALUE_PREFIX")!=null){
						prop.put("valuePrefix", regSettingKeyDynaValRow.get("VALUE_PREFIX"));
					}
					prop.put("isAdditive", regSettingKeyDynaValRow.get("IS_ADDITIVE"));

					allRegSettingDynaValProps.put(regSettingKeyDynaValRow.get("DYNA_VAL_ID"), prop);
					allRegSettingDynaValKeys.add(regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
				}
				// Every requested setting id gets an entry in each map, possibly empty, before the
				// native call.
				regIdVsAllRegSettingProps.put(regSettingId, allRegSettingProps);
				regIdVsAllRegSettingDynaValProps.put(regSettingId, allRegSettingDynaValProps);
				regIdVsAllConstValDetails.put(regSettingId, allConstValDetails);
				regIdVsAllBoolValDetails.put(regSettingId, allBoolValDetails);
				regIdVsDelTypeListValDetails.put(regSettingId, delTypeListValDetails);
				regIdVsAllRegSettingKeys.put(regSettingId, allRegSettingKeys);
				regIdVsAllRegSettingDynaValKeys.put(regSettingId, allRegSettingDynaValKeys);
			}
		}

		logger.log(Level.FINE,"time taken for admx settings UI data retrieval from DB  :: "+(System.currentTimeMillis()-start)+" millis");
		start = System.currentTimeMillis();
		// Note the user list is passed before the machine list here, the reverse of the loop
		// order.
		Properties regIdVsCurState = ADHandlerGPO.getAllRegSettingDetails(domainName, loginId, gpoDN, new ArrayList<Long>(Arrays.asList(userSettingIds)), 
				new ArrayList<Long>(Arrays.asList(machineSettingIds)), regIdVsAllRegSettingProps, regIdVsAllRegSettingDynaValProps, 
				regIdVsAllConstValDetails, regIdVsAllBoolValDetails, regIdVsDelTypeListValDetails, regIdVsAllRegSettingKeys, regIdVsAllRegSettingDynaValKeys);

		logger.log(Level.FINE,"time taken for getting admx settings from native :: "+(System.currentTimeMillis()-start)+" millis");

		for(int i=0;i<=1;i++){

			Long[] curArr = machineSettingIds;
			boolean isMachineFolder = true;
			if(i==1){
				curArr = userSettingIds;
				isMachineFolder = false;
			}
			for(int j=0; j<curArr.length;j++){
				Long regSettingId = curArr[j];

				int curState = -1;
				if(regIdVsCurState.get(regSettingId) != null){
					curState = (int) regIdVsCurState.get(regSettingId);
				}

				// -1 means the native lookup returned no state for this setting; it still gets an
				// entry, with an error text and an empty uiOrder, so the caller can show the
				// failure per setting.
				if(curState == -1){
					JSONObject settingsJson = new JSONObject();
					settingsJson.put("regSettingId", regSettingId);
					settingsJson.put("curState", curState);
					settingsJson.put("curStateText",rb.getString("admp.reports.gpo_reports.err_in_retrieving_setting_details"));
					settingsJson.put("uiOrder", new JSONArray());
					settingsJson.put("isMachineFolder",isMachineFolder);
					curGPOProp.put("s_"+regSettingId, settingsJson);
					continue;
				}
				//not configured setting values will be ignored
				if(curState == 3){
					continue;
				}

				Properties allRegSettingProps = (Properties) regIdVsAllRegSettingProps.get(regSettingId);
				Properties allRegSettingDynaValProps = (Properties)regIdVsAllRegSettingDynaValProps.get(regSettingId);

				JSONObject settingsJson = new JSONObject();
				settingsJson.put("regSettingId", regSettingId);
				settingsJson.put("curState", curState);

				// Any state other than 1 or 2 keeps the not-configured label.
				String reg_setting_state = "admp.mgmt.gpo_state_not_configured";
				if(curState == 1){
					reg_setting_state = "admp.mgmt.gpo_state_enabled";
				}
				else if(curState == 2){
					reg_setting_state = "admp.mgmt.gpo_state_disabled";
				}
				settingsJson.put("curStateText",admxRb.getString(reg_setting_state));
				
				boolean showMoreLink = false;
				JSONArray uiOrderArr = new JSONArray();
				
				Properties priorityProp = new Properties();
				// Only enabled settings carry component values; disabled ones are reported with an
				// empty uiOrder and showMoreLink false.
				if(curState == 1){
					Iterator iter = dataObj.getRows("RegSettingUIDetails", new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL));
					while(iter.hasNext()){
						Row r = (Row)iter.next();
						int compId = (int) r.get("COMPONENT_ID");
						long valNameId = (long) r.get("VAL_NAME_ID");
						JSONObject compJson = getCompDetailsForReport(allRegSettingProps, allRegSettingDynaValProps, valNameId, compId, -1, dataObj, admxRb);
						
						JSONObject curUiPart = new JSONObject();
						curUiPart.put("type", 1);
						curUiPart.put("compId", compId);
						// Component 1 contributes only its description and no value, so it alone
						// does not turn on the "show more" link.
						if(compId != 1){
							curUiPart.put("val", compJson.get("val"));
							showMoreLink = true;
						}
						if(r.get("DESCRIPTION") != null){
							curUiPart.put("desc", admxRb.getString((String) r.get("DESCRIPTION")));
						}
						else{
							curUiPart.put("desc", "");
						}
						Integer priority = (Integer) r.get("PRIORITY");
						priorityProp.put(priority, curUiPart);
					}
	
					iter = dataObj.getRows("RegSettingUIDynaValDetails", new Criteria(Column.getColumn("RegSettingUIDynaValDetails", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL));
					while(iter.hasNext()){
						Row r = (Row)iter.next();
						JSONObject curUiPart = new JSONObject();
						long dynaValId = (long) r.get("DYNA_VAL_ID");
						curUiPart.put("type", 2);
						curUiPart.put("compId", r.get("COMPONENT_ID"));
	
						if(r.get("DESCRIPTION") != null){
							curUiPart.put("desc", admxRb.getString((String) r.get("DESCRIPTION")));
						}
						else{
							curUiPart.put("desc", "");
						}
	
						Row r2 = dataObj.getRow("RegSettingKeyDynaVal", new Criteria(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"), dynaValId, QueryConstants.EQUAL));
						curUiPart.put("popupType", r2.get("TYPE"));
	
						JSONObject compJson = getCompDetailsForReport(allRegSettingProps, allRegSettingDynaValProps, dynaValId, (int) r.get("COMPONENT_ID"), (int)r2.get("TYPE"), dataObj, admxRb);
						curUiPart.put("val", compJson.get("items"));
						Integer priority = (Integer) r.get("PRIORITY");
						priorityProp.put(priority, curUiPart);
						showMoreLink = true;
					}
	
					// The criteria names the GPORegSetting table while rows are read from
					// RegSettingUITextDetails, so the match depends on how the data object
					// resolves that column.
					iter = dataObj.getRows("RegSettingUITextDetails", new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL));
					while(iter.hasNext()){
						Row r = (Row)iter.next();
						JSONObject curUiPart = new JSONObject();
						curUiPart.put("type", 3);
						curUiPart.put("text", admxRb.getString((String) r.get("TEXT_KEY")));
						curUiPart.put("compId", 0);
						// Text parts share the priority space with component and dynamic-value
						// parts, so a repeated priority here overwrites an earlier part in
						// priorityProp.
						Integer priority = (Integer) r.get("PRIORITY");
						priorityProp.put(priority, curUiPart);
						showMoreLink = true;
					}
					
					// The count is taken after all three tables are added, so the loop spans every
					// collected part.
					int count = priorityProp.size();
					// Entries are read back by priority 1..size, so priorities across the three UI
					// tables must form an unbroken run starting at 1; a gap or a duplicate
					// priority leaves a null slot in uiOrder and drops the highest-numbered part.
					for(int z=1;z<=count;z++){
						uiOrderArr.put(priorityProp.get(z));
					}
				}

				settingsJson.put("uiOrder",uiOrderArr);
				settingsJson.put("showMoreLink",showMoreLink); 
				settingsJson.put("isMachineFolder",isMachineFolder);

				curGPOProp.put("s_"+regSettingId, settingsJson);

			}
		}

		curGPOProp.put("msgType", "success");
		return curGPOProp;
	}

	/**
	 * Sets STATE for one setting of one GPO within one session; if no row matches, nothing
	 * changes. Failures are printed and swallowed, so callers get no signal that the update did
	 * not happen.
	 */
	public static void updateGpoRegSettingState(int curState,String gpoGuid,String sessionId,long regSettingId){

		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("GPOSettingsState");
			Criteria updateCrit = new Criteria(Column.getColumn("GPOSettingsState", "OBJECT_GUID"), (Object)gpoGuid, QueryConstants.EQUAL);
			updateCrit = updateCrit.and(new Criteria(Column.getColumn("GPOSettingsState", "SESSION_ID"), (Object)sessionId, QueryConstants.EQUAL));
			updateCrit = updateCrit.and(new Criteria(Column.getColumn("GPOSettingsState", "REG_SETTING_ID"), (Object)regSettingId, QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCrit);
			updateQuery.setUpdateColumn("STATE", curState);

			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

    /**
     * Builds the JSON reply for one registry setting of a GPO: its name, help text, current state
     * and the ordered UI parts. The reply starts as "error" and becomes "success" only when the
     * whole body runs through; any exception leaves "error" with its message under "msg".
     */
    public static JSONObject getRegSettingDetails (long regSettingId, String gpoGuid, String sessionId, AdventNetResourceBundle rb, GPOMgmtBean gpoMgmtBean, Long loginId) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("msgType", "error");
        ret.put("regSettingId", regSettingId);
        try {
            Properties gpoDetails = getGPODetails(gpoGuid);
            String domainName = gpoDetails.getProperty("domainName");
            String gpoDN = gpoDetails.getProperty("gpoDN");
            // The child table name depends on the domain, so the query below selects and joins a
            // per-domain table for the setting's name.
            String gpoRegSettingChildTableName = (String) gpoMgmtBean.getGpoTableDetails(domainName).get("GPORegSetting");
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "SUPPORTED_FROM"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "HELP_TEXT"));
            sq.addSelectColumn(Column.getColumn(gpoRegSettingChildTableName, "*"));
            sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingUIDynaValDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingUITextDetails", "*"));
            sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeCompMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeComponentConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingCheckBoxCompDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextBoxCompDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingMultiTextCompDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextOptionsDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextOptionsMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextOptionsConfig", "*"));
            sq.addJoin(new Join("GPORegSetting", gpoRegSettingChildTableName, new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 2));
            sq.addJoin(new Join("GPORegSetting", "GPORegSettingKey", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 2));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyValName", new String[]{"REG_SETTING_KEY_ID"}, new String[]{"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyDynaVal", new String[]{"REG_SETTING_KEY_ID"}, new String[]{"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "RegSettingUIDetails", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "RegSettingUIDynaValDetails", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "RegSettingUITextDetails", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingConstValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingConstValMapping", "RegSettingConstValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingListValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingRangeCompMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingRangeCompMapping", "RegSettingRangeComponentConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingCheckBoxCompDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingTextBoxCompDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingMultiTextCompDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[]{"PARENT_ID"}, new String[]{"FOLDER_ID"}, 2));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingBoolValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin (new Join("RegSettingBoolValMapping", "RegSettingBoolValConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingTextOptionsDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingTextOptionsMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin (new Join("RegSettingTextOptionsMapping", "RegSettingTextOptionsConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 1));
            // Every row fetched belongs to this one setting, so the later getFirstRow calls on
            // GPORegSetting and the child table read this setting's values.
            sq.setCriteria(new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), regSettingId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            // The folder row tells whether the setting sits under the machine side; this flag is
            // passed to the state lookup and echoed in the reply.
            Row r = dataObj.getFirstRow("GPOSettingFolderDetails");
            boolean isMachineFolder = (boolean) r.get("IS_MACHINE_FOLDER");
            
            Properties allRegSettingProps = new Properties();
            Properties allRegSettingDynaValProps = new Properties();
            Properties allConstValDetails = new Properties();
            Properties allBoolValDetails = new Properties();
            Properties delTypeListValDetails = new Properties();
            ArrayList allRegSettingKeys = new ArrayList();
            ArrayList allRegSettingDynaValKeys = new ArrayList();
            if(dataObj.containsTable("RegSettingKeyValName")) {
                // Value names are sorted by id before reading, so allRegSettingKeys is filled in
                // ascending VAL_NAME_ID order.
                dataObj.sortRows("RegSettingKeyValName", new SortColumn[]{new SortColumn("RegSettingKeyValName", "VAL_NAME_ID", true)});
                Iterator it = dataObj.getRows("RegSettingKeyValName");
                while (it.hasNext()) {
                    Properties prop = new Properties();
                    Row regSettingKeyValNameRow = (Row) it.next();
                    // Each value name points at its registry key through REG_SETTING_KEY_ID; the
                    // key path comes from that parent row.
                    Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), 0));
                    prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
                    Long regSettingKeyValNameId = (Long) regSettingKeyValNameRow.get("VAL_NAME_ID");
                    prop.put("enabledValName", regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
                    prop.put("disabledValName", regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
                    prop.put("enabledDataType", regSettingKeyValNameRow.get("ENABLED_DATA_TYPE"));
                    prop.put("disabledDataType", regSettingKeyValNameRow.get("DISABLED_DATA_TYPE"));
                    prop.put("valueType", regSettingKeyValNameRow.get("VALUE_TYPE"));
                    prop.put("valNameId", regSettingKeyValNameId);
                    prop.put("isDisabledValOnly", regSettingKeyValNameRow.get("IS_DISABLED_VAL_ONLY"));

                    // The UI row is matched on both the setting id and the value name id, because
                    // one setting can have several UI rows.
                    Criteria crit = new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"), regSettingKeyValNameId, 0));
                    Row uiDetailsRow = dataObj.getRow("RegSettingUIDetails", crit);
                    prop.put("compId", uiDetailsRow.get("COMPONENT_ID"));

                    // allRegSettingProps is keyed by value name id, and allRegSettingKeys keeps
                    // the same ids in the sorted order.
                    allRegSettingProps.put(regSettingKeyValNameId, prop);
                    allRegSettingKeys.add(regSettingKeyValNameId);
                }
                // Constant values come in two passes. VALUE_TYPE 1 rows create the entry with
                // "enabledValue". VALUE_TYPE 2 rows then add "disabledValue" to the entry created
                // for the same value name, so the first pass must run first.
                if (dataObj.containsTable("RegSettingConstValMapping")) {
                    it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 1, 0));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Properties prop = new Properties();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        Long valueId = (Long) r.get("VALUE_ID");
                        Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
                        String value = (String) r2.get("VALUE");
                        prop.put("enabledValue", value);
                        allConstValDetails.put(regSettingKeyValNameId, prop);
                    }
                    it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 2, 0));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        Properties prop = (Properties) allConstValDetails.get(regSettingKeyValNameId);
                        Long valueId = (Long) r.get("VALUE_ID");
                        Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
                        String value = (String) r2.get("VALUE");
                        prop.put("disabledValue", value);
                    }
                }
                // Boolean values keep only the first matching config per value name and side. The
                // TYPE 1 pass fills the "enab*" keys. The TYPE 2 pass fills the "disab*" keys and
                // creates an empty entry when no TYPE 1 row existed.
                if (dataObj.containsTable("RegSettingBoolValMapping")) {
                    it = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 1, 0));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        // A later TYPE 1 row for the same value name is ignored once an entry
                        // exists.
                        if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
                            Properties prop = new Properties();
                            Long configId = (Long) r.get("CONFIG_ID");
                            Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
                            String enabKeyPath = (String) r2.get("KEY_PATH");
                            String enabValName = (String) r2.get("VAL_NAME");
                            int enabDataType = (int) r2.get("DATA_TYPE");
                            String enabValue = (String) r2.get("VALUE");
                            prop.put("enabKeyPath", enabKeyPath);
                            prop.put("enabValName", enabValName);
                            prop.put("enabDataType", enabDataType);
                            prop.put("enabValue", enabValue);
                            allBoolValDetails.put(regSettingKeyValNameId, prop);
                        }
                    }
                    it = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 2, 0));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
                            allBoolValDetails.put(regSettingKeyValNameId, new Properties());
                        }
                        Properties prop = (Properties) allBoolValDetails.get(regSettingKeyValNameId);
                        // Only the first TYPE 2 row per value name is kept; later ones are
                        // skipped.
                        if (prop.get("disabKeyPath") == null) {
                            Long configId = (Long) r.get("CONFIG_ID");
                            Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
                            String disabKeyPath = (String) r2.get("KEY_PATH");
                            String disabValName = (String) r2.get("VAL_NAME");
                            int disabDataType = (int) r2.get("DATA_TYPE");
                            String disabValue = (String) r2.get("VALUE");
                            prop.put("disabKeyPath", disabKeyPath);
                            prop.put("disabValName", disabValName);
                            prop.put("disabDataType", disabDataType);
                            prop.put("disabValue", disabValue);
                        } 
                    }
                    
                }
                // Only list mappings whose config is marked as a delete item are gathered here.
                // The inner join in getRows limits the mapping rows to those with such a config.
                if (dataObj.containsTable("RegSettingListValConfig")) {
                    it = dataObj.getRows("RegSettingListValMapping", new Criteria(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"), true, 0), new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 2));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        Row regSettingKeyValNameRow = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), regSettingKeyValNameId, 0));
                        Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), 0));
                        Properties prop = new Properties();
                        prop.put("enabledValName", regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
                        prop.put("disabledValName", regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
                        prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
                        // The entry is keyed by value name id; a second delete item for the same
                        // value name replaces the first with identical key and value names.
                        delTypeListValDetails.put(regSettingKeyValNameId, prop);
                    }
                }
            }
            // Dynamic values are read independently of the value name block, so a setting with
            // only dynamic values still gets them.
            if (dataObj.containsTable("RegSettingKeyDynaVal")) {
                Iterator it = dataObj.getRows("RegSettingKeyDynaVal");
                // only the first dynamic value is read
                if (it.hasNext()) {
                    Properties prop = new Properties();
                    Row regSettingKeyDynaValRow = (Row) it.next();
                    Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyDynaValRow.get("REG_SETTING_KEY_ID"), 0));
                    prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
                    prop.put("dynaValId", regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
                    prop.put("type", regSettingKeyDynaValRow.get("TYPE"));
                    if (regSettingKeyDynaValRow.get("VALUE_PREFIX") != null) {
                        prop.put("valuePrefix", regSettingKeyDynaValRow.get("VALUE_PREFIX"));
                    }
                    prop.put("isAdditive", regSettingKeyDynaValRow.get("IS_ADDITIVE"));
                    // The same DYNA_VAL_ID is used as the key here and as the single entry in
                    // allRegSettingDynaValKeys.
                    allRegSettingDynaValProps.put(regSettingKeyDynaValRow.get("DYNA_VAL_ID"), prop);
                    allRegSettingDynaValKeys.add(regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
                }
            }
            // now fetch the status of this reg setting
            int curState = ADHandlerGPO.getRegSettingDetails(domainName, loginId, gpoDN, isMachineFolder, allRegSettingProps, allRegSettingDynaValProps, allConstValDetails, allBoolValDetails, delTypeListValDetails, allRegSettingKeys, allRegSettingDynaValKeys);
            if(curState != -1) {
                ret.put("msgType", "success");
                updateGpoRegSettingState(curState, gpoGuid, sessionId, regSettingId);
            }
            JSONObject regSettingData = new JSONObject();
            String regSettingName = (String) dataObj.getFirstRow(gpoRegSettingChildTableName).get("REG_SETTING");
            regSettingData.put("regSettingId", regSettingId);
            regSettingData.put("regSettingName", regSettingName);
            // HELP_TEXT and SUPPORTED_FROM hold resource keys and are shown through the bundle,
            // not as stored.
            regSettingData.put("helpText", rb.getString((String)dataObj.getFirstRow("GPORegSetting").get("HELP_TEXT")));
            regSettingData.put("supportInfo", rb.getString((String)dataObj.getFirstRow("GPORegSetting").get("SUPPORTED_FROM")));
            regSettingData.put("curState", curState);
            // State 1 maps to enabled and 2 to disabled; every other value, including -1, shows as
            // not configured.
            String reg_setting_state = "admp.mgmt.gpo_state_not_configured";
            if(curState == 1) {
                reg_setting_state = "admp.mgmt.gpo_state_enabled";
            } else if(curState == 2) {
                reg_setting_state = "admp.mgmt.gpo_state_disabled";
            }
            regSettingData.put("curStateText", rb.getString(reg_setting_state));
            JSONObject uiJSON = new JSONObject();
            JSONArray uiOrderArr = new JSONArray();

            // now order the components according to priority
            Properties priorityProp = new Properties();
            for (Iterator iter = dataObj.getRows("RegSettingUIDetails"); iter.hasNext();) {
                r = (Row) iter.next();
                long valNameId = (long) r.get("VAL_NAME_ID");
                int compId = (int) r.get("COMPONENT_ID");
                // The -1 passed here marks a value name part, which has no dynamic value type.
                // Dynamic parts pass the TYPE of their dynamic value instead.
                JSONObject compJson = getCompDetails(curState, allRegSettingProps, allRegSettingDynaValProps, valNameId, compId, -1, dataObj, rb, gpoRegSettingChildTableName);
                JSONObject curUiPart = new JSONObject();
                curUiPart.put("id", valNameId);
                // Type 1 marks a value name part, 2 a dynamic value part and 3 a plain text part.
                // Type 3 parts carry compId 0 and no id.
                curUiPart.put("type", 1);
                curUiPart.put("compId", compId);
                curUiPart.put("compDetails", compJson);
                // A missing description gives an empty text, so every part carries a "text" key.
                if (r.get("DESCRIPTION") != null) {
                    curUiPart.put("text", rb.getString((String) r.get("DESCRIPTION")));
                }else {
                    curUiPart.put("text", "");
                }
                Row r2 = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), valNameId, 0));
                curUiPart.put("isRequired", r2.get("IS_REQUIRED"));
                Integer priority = (int) r.get("PRIORITY");
                priorityProp.put (priority, curUiPart);
            }
            for (Iterator iter = dataObj.getRows("RegSettingUIDynaValDetails"); iter.hasNext();) {
                r = (Row) iter.next();
                JSONObject curUiPart = new JSONObject();
                long dynaValId = (long) r.get("DYNA_VAL_ID");
                curUiPart.put("id", dynaValId);
                curUiPart.put("type", 2);
                curUiPart.put("compId", r.get("COMPONENT_ID"));
                if (r.get("DESCRIPTION") != null) {
                    curUiPart.put("text", rb.getString((String) r.get("DESCRIPTION")));
                }else {
                    curUiPart.put("text", "");
                }
                Row r2 = dataObj.getRow("RegSettingKeyDynaVal", new Criteria(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"), dynaValId, 0));
                curUiPart.put("popupType", r2.get("TYPE"));
                JSONObject compJson = getCompDetails(curState, allRegSettingProps, allRegSettingDynaValProps, dynaValId, (int) r.get("COMPONENT_ID"), (int) r2.get("TYPE"), dataObj, rb, gpoRegSettingChildTableName);
                curUiPart.put("compDetails", compJson);
                Integer priority = (int) r.get("PRIORITY");
                priorityProp.put (priority, curUiPart);
            }
            for (Iterator iter = dataObj.getRows("RegSettingUITextDetails"); iter.hasNext();) {
                r = (Row) iter.next();
                JSONObject curUiPart = new JSONObject();

                curUiPart.put("type", 3);
                if (r.get("TEXT_KEY") != null) {
                    curUiPart.put("text", rb.getString((String) r.get("TEXT_KEY")));
                }else {
                    curUiPart.put("text", "");
                }
                curUiPart.put("compId", 0);

                Integer priority = (int) r.get("PRIORITY");
                priorityProp.put (priority, curUiPart);
            }
            // Parts are emitted for priorities 1 through the number of distinct priorities. For
            // example, priorities 1, 2 and 4 give a count of 3. The array then holds parts 1 and 2
            // and a null at the third slot, and part 4 is left out.
            int count = priorityProp.size();
            for (int i=1; i<=count; i++) {
                uiOrderArr.put(priorityProp.get(i));
            }
            // put this as uiOrder
            regSettingData.put("uiOrder", uiOrderArr);
            regSettingData.put("isMachineFolder", isMachineFolder);
            ret.put("msg", regSettingData);
            // This is set again even when the state lookup returned -1. A fully built reply is
            // therefore marked "success" whatever the state.
            ret.put("msgType", "success");
        }catch(LocalizedException le) {
            le.printStackTrace();
            ret.put("msg", le.getMessage(rb));
        }catch(Exception e) {
            e.printStackTrace();
            ret.put("msg", e.getMessage());
        }
        return ret;
    }

	static JSONObject getCompDetails(int curState,Properties allRegSettingProps,Properties allRegSettingDynaValProps,long valNameId, int compId, int dynaValPopupType,DataObject dataObj, AdventNetResourceBundle rb,String gpoRegSettingChildTableName) throws Exception {
		if(compId == 1){
			// It involves just one state
			return new JSONObject();
		}
		else if(compId == 2){
			JSONObject json = new JSONObject();
			// Defaults used when no detail row exists for this VAL_NAME_ID.
			long maxLen = 1023;
			String defText = "";
			// Select Max length and default text from the RegSettingTextBoxCompDetails table for the corresponding VAL_NAME_ID
			Iterator iter = dataObj.getRows("RegSettingTextBoxCompDetails",
					new Criteria(Column.getColumn("RegSettingTextBoxCompDetails","VAL_NAME_ID"), valNameId, 0));
			if(iter.hasNext()){
				Row r = (Row)iter.next();
				// MAX_LENGTH is expected to be non-null, since unboxing null throws
				// NullPointerException.
				maxLen = ((Long)r.get("MAX_LENGTH"));
				if(r.get("DEFAULT_TEXT") != null){
					defText = (String)r.get("DEFAULT_TEXT");
				}
				
			}
			
			json.put("maxLen",maxLen);
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				json.put("defText",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			}
			else{
				// The stored default text is a resource key; with no row, the key is the empty
				// string.
				json.put("defText",rb.getString(defText));
			}
			return json;
		}
		else if(compId == 9 || compId == 10){
			JSONObject json = new JSONObject();
			long maxLen = 1023;
			String defText = "";
			// Select Max length and default text from the RegSettingTextOptionsDetails table for the corresponding VAL_NAME_ID
			Iterator iter = dataObj.getRows("RegSettingTextOptionsDetails",
					new Criteria(Column.getColumn("RegSettingTextOptionsDetails","VAL_NAME_ID"), valNameId, 0));
			if(iter.hasNext()){
				Row r = (Row)iter.next();
				maxLen = ((Long)r.get("MAX_LENGTH"));
				if(r.get("DEFAULT_TEXT") != null){
					defText = (String)r.get("DEFAULT_TEXT");
				}
				
			}
			
			json.put("maxLen",maxLen);
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				json.put("defText",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			}
			else{
				json.put("defText",rb.getString(defText));
			}
			
			/*
			 * "items": ["abc","def"]
			 */
			// First get all the VALUE_IDs from RegSettingTextOptionsMapping table 
			iter = dataObj.getRows("RegSettingTextOptionsMapping",
					new Criteria(Column.getColumn("RegSettingTextOptionsMapping", "VAL_NAME_ID"), valNameId, 0));
			ArrayList valIds = new ArrayList();
			
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				valIds.add(r.get("VALUE_ID"));
			}
			// Now, valIds contains all VALUE_IDs for a specific VAL_NAME_ID
			
			ArrayList<String> itemsText = new ArrayList<String>();
			
			/*
			 * Get all the rows from RegSettingTextOptionsConfig where VALUE_ID in valIds list
			 * - For each row, store the localized VAL_TEXT, ordered by PRIORITY
			 */
			iter = dataObj.getRows("RegSettingTextOptionsConfig",
					new Criteria(Column.getColumn("RegSettingTextOptionsConfig","VALUE_ID"),valIds.toArray(),8));
			if (iter.hasNext())
			{
				// Sorting by PRIORITY ascending reorders the data object's rows in place, so the
				// iterator is fetched again afterwards to walk the rows in that order; an empty
				// match skips the sort.
				dataObj.sortRows("RegSettingTextOptionsConfig",new SortColumn[]{new SortColumn("RegSettingTextOptionsConfig","PRIORITY",true)});
				iter = dataObj.getRows("RegSettingTextOptionsConfig",
						new Criteria(Column.getColumn("RegSettingTextOptionsConfig","VALUE_ID"),valIds.toArray(),8));
			}
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				itemsText.add(rb.getString((String) r.get("VAL_TEXT")));
			}
			// Type 9 discards the PRIORITY order in favour of locale collation of the localized
			// texts, while type 10 keeps the PRIORITY order.
			if(compId == 9){
				// Perform alphabetical sorting
				String[] splitArr = gpoRegSettingChildTableName.split("_");
				// The child table name must contain at least three "_"-separated parts; the second
				// and third become the language and country of the collation locale, and fewer
				// parts throw ArrayIndexOutOfBoundsException.
				Locale language = new Locale(splitArr[1], splitArr[2]);
				Collator collator = Collator.getInstance(language);
				Collections.sort(itemsText, collator);
			}
			// Add the final received order of items list
			json.put("items",FcJSONUtility.listToJSONArray(itemsText));
			
			return json;
		}
		else if(compId == 8){
			JSONObject json = new JSONObject();
			long maxLen = 1023,maxStrings = 0;
			// Select Max length and max strings from the RegSettingMultiTextCompDetails table for the corresponding VAL_NAME_ID
			Iterator iter = dataObj.getRows("RegSettingMultiTextCompDetails",
					new Criteria(Column.getColumn("RegSettingMultiTextCompDetails","VAL_NAME_ID"), valNameId, 0));
			if(iter.hasNext()){
				Row r = (Row)iter.next();
				maxLen = ((Long)r.get("MAX_LENGTH"));
				maxStrings = ((Long)r.get("MAX_STRINGS"));
				
			}
			
			json.put("maxLen",maxLen);
			json.put("maxStrings",maxStrings);
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				// This will be an arraylist of multiple strings
				ArrayList strList =(ArrayList) ((Properties)allRegSettingProps.get(valNameId)).get("curVal");
				String str = "";
				// Joins the strings with a literal backslash and "n" (two characters), not a
				// newline, and adds no separator after the last entry; an empty list gives "".
				for(int z = 0; z < strList.size(); z++){
					if(z+1 == strList.size()){
						str += strList.get(z);
					}
					else{
						str += strList.get(z)+"\\n";
					}
				}
				
				json.put("defText",str);
			}
			else{
				json.put("defText","");
			}
			
			return json;
		}
		else if(compId == 6){
			JSONObject json = new JSONObject();
			// Assumes exactly one mapping and config row; with none, r is null and the next get()
			// throws.
			Row r = dataObj.getRow("RegSettingRangeCompMapping",
					new Criteria(Column.getColumn("RegSettingRangeCompMapping","VAL_NAME_ID"), valNameId, 0));
			Long configId = (Long) r.get("CONFIG_ID");
			r = dataObj.getRow("RegSettingRangeComponentConfig",
					new Criteria(Column.getColumn("RegSettingRangeComponentConfig","CONFIG_ID"), configId, 0));
			json.put("minValue",(Object)r.get("MIN_VALUE"));
			json.put("maxValue",(Object)r.get("MAX_VALUE"));
			json.put("isSpinVisible",(Object)r.get("IS_SPIN_VISIBLE"));
			json.put("spinStep",(Object)r.get("SPIN_STEP"));
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// The current value is stored as a decimal string; a non-numeric one throws
				// NumberFormatException.
				json.put("defaultValue",Long.valueOf((String)((Properties)allRegSettingProps.get(valNameId)).get("curVal")));
			}
			else{
				json.put("defaultValue",(Object)r.get("DEFAULT_VALUE"));
			}
			return json;
		}
		else if(compId == 5){
			JSONObject json = new JSONObject();
			boolean isChecked =false;
			json.put("valNameId",valNameId);
			json.put("compId",compId);
			if(curState == 1){
				// Use the current value as the default value
				isChecked = Boolean.parseBoolean((String) ((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			}
			else{
				Iterator iter = dataObj.getRows("RegSettingCheckBoxCompDetails",
						new Criteria(Column.getColumn("RegSettingCheckBoxCompDetails","VAL_NAME_ID"), valNameId, 0));
				if(iter.hasNext()){
					Row r = (Row)iter.next();
					// Used only when the state is not current; with no details row the box stays
					// unchecked.
					isChecked = ((Boolean)r.get("IS_DEFAULT_CHECKED"));
					
				}
				
			}
			json.put("isChecked",isChecked);
			return json;
		}
		else if(compId == 3 || compId == 4){
			/*
			 * To get the default selected text and target value id for this policy
			 */
			// defValueId ==> target value id
			long defValueId = -1;
			// Prompt text used when no item matches the current value or the default.
			String defSelectedTxt = rb.getString("admp.admin.custom_settgs.naming_formt.attribvalue_select");
			// curVal ==> target value
			String curVal = "";
			if(curState == 1){
				// Use the current value as the default value
				curVal = (String)((Properties)allRegSettingProps.get(valNameId)).get("curVal");
			}
			JSONObject json = new JSONObject();
			
		    // Get the default value id from RegSettingListValMapping table
			Criteria crit = new Criteria(Column.getColumn("RegSettingListValMapping","VAL_NAME_ID"), valNameId, 0);
			// Only one row is expected to carry IS_DEFAULT; if several do, the first returned
			// wins, and if none do, defValueId stays -1.
			crit = crit.and(new Criteria(Column.getColumn("RegSettingListValMapping","IS_DEFAULT"), true, 0));
		    // Select the rows having the corresponding VAL_NAME_ID having IS_DEFAULT = 1, so, ideally, only one item can be obtained here (default value id)
		    Iterator iter = dataObj.getRows("RegSettingListValMapping", crit);
		    
		    
		    if(iter.hasNext()){
			    Row r = (Row)iter.next();
			    defValueId = (Long) r.get("VALUE_ID");
		    }
			
			// Get all the rows corresponding to the current VAL_NAME_ID from the RegSettingListValMapping table
			iter = dataObj.getRows("RegSettingListValMapping",
					new Criteria(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"), valNameId, 0));
			ArrayList valIds = new ArrayList();
			
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				valIds.add(r.get("VALUE_ID"));
			}
			// Now, valIds contains all VALUE_IDs for a specific VAL_NAME_ID
			
			ArrayList<String> itemsText = new ArrayList<String>();
			if(compId == 3){
				// Order will be alphabatic
				iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
				while(iter.hasNext()){
					Row r = (Row)iter.next();
					itemsText.add(rb.getString((String) r.get("VAL_TEXT")));
				}
				String[] splitArr = gpoRegSettingChildTableName.split("_");
				Locale language = new Locale(splitArr[1], splitArr[2]);
				Collator collator = Collator.getInstance(language);
				Collections.sort(itemsText, collator);
				Row r;
				
				// We have order of items, let's update defValueId
				if(!(curState == 1 || defValueId == -1)){
					crit = new Criteria(Column.getColumn("RegSettingListValConfig", "VALUE_ID"), defValueId, 0);
				    iter = dataObj.getRows("RegSettingListValConfig", crit);
				    // Assumes the default VALUE_ID has a config row; with none, next() throws
				    // NoSuchElementException.
				    r = (Row) iter.next();
				    int priority = (Integer) r.get("PRIORITY");
				    // Remember, UI to DB mapping is 1 to N and not 0 to N-1
				    priority--;
				    String defaultLangText = itemsText.get(priority);
				    
				    iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
					while(iter.hasNext()){
						r = (Row)iter.next();
						if(collator.compare(defaultLangText,rb.getString((String) r.get("VAL_TEXT"))) == 0){
							// This is the same text
							defValueId = (Long) r.get("VALUE_ID");
							break;
						}
						
					}
					
				}
			}
			
			
			// Get the value text, priority and value from the RegSettingListValConfig table
			iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
			
			/*
			 * Key will be the UI position and value will be JSONObject which contains 3 fields (valueId, text and value)
			 */
			Properties priorityProp = new Properties();
			
			while(iter.hasNext()){
				Row r = (Row) iter.next();
				// Example, {"valueId":100,"text":"Option 1","value":"0"}
				JSONObject curItem = new JSONObject();
				curItem.put("valueId",(Object)r.get("VALUE_ID"));
				curItem.put("text",rb.getString((String) r.get("VAL_TEXT")));
				String val = (String) r.get("VALUE");
				curItem.put("value",val);
				
				
				if(compId == 3){
					// Here the list order will be ascending alphabetical
					int position = itemsText.indexOf(rb.getString((String) r.get("VAL_TEXT")));
					if(position == -1){
						System.out.println("Error: "+rb.getString((String) r.get("VAL_TEXT"))+"'s position is returned as -1");
					}
					// Keys are stored as Integer so the 1..N lookup below finds them; position -1
					// from a failed match becomes key 0, which that lookup never reads.
					priorityProp.put(position+1, curItem);
				}
				else{
					// Here the priority field specifies the list order
					priorityProp.put(r.get("PRIORITY"), curItem);
				}
				
				
				
				if(curState == 1){
					// A case-insensitive match against the current value overrides both the
					// default text and the default VALUE_ID; if nothing matches, the "select"
					// prompt text and the stored default stay.
					if(val.equalsIgnoreCase(curVal)){
					    // This is the current value, this is the default selected text
					    // This will also become the default target value id
					    defSelectedTxt = (rb.getString((String) r.get("VAL_TEXT")));
					    defValueId = (Long)r.get("VALUE_ID");
					}
				}
				else{
					// VALUE_ID is boxed as Long, and equals() with the autoboxed long matches only
					// Long values.
					if(r.get("VALUE_ID").equals(defValueId)){
						defSelectedTxt = rb.getString((String) r.get("VAL_TEXT"));
					}
				}
				
			}
			/*
			 * The properties priority prop will now have all the items information of the list keyed by their UI position (1 to N).
			 * Now, we need to convert this to Json array field "items" as follows
			 */
			int count = priorityProp.size();
			JSONArray uiOrderArr = new JSONArray();
			// Items are emitted by UI positions 1..count; if the keys are not exactly 1..N,
			// missing positions add null entries and keys above count are dropped.
			for(int i=1;i<=count;i++){
				uiOrderArr.put(priorityProp.get(Integer.valueOf(i)));
			}
			
			json.put("items", uiOrderArr);
			json.put("valNameId", valNameId);
			json.put("compId", compId);
			json.put("defSelectedTxt", defSelectedTxt);
			json.put("defValueId", defValueId);
			return json;
		}
		else if(compId == 7){
			// For type 7 the value name id doubles as the key into the dynamic value properties.
			long dynaValId = valNameId;
			JSONObject json = new JSONObject();
			json.put("dynaValId", dynaValId);
			json.put("compId", compId);
			json.put("popupType", dynaValPopupType);
			// If the current state of this setting is default, don't give any default values
			json.put("items",new JSONArray());
			if(curState == 1){
				Properties dynaValProps = (Properties) allRegSettingDynaValProps.get(dynaValId);
				ArrayList valNameProps = (ArrayList) dynaValProps.get("curVal");
				JSONArray arr = new JSONArray();
				for(int i=0;i<valNameProps.size();i++){
					Properties curValProp = (Properties)valNameProps.get(i);
					JSONObject curJsonObj = new JSONObject();
					// Popup type 2 carries name/value pairs; other types carry only values.
					if(dynaValPopupType == 2){
						// {"items": [{"valName": "Name1","value": "123"},{"valName": "Name2","value": "Test"}]} 
						curJsonObj.put("valName",curValProp.get("valName"));
					}
					curJsonObj.put("value", curValProp.get("value"));
					arr.put(curJsonObj);
				}
				json.put("items",arr);
				
			}
			return json;
			
		}
		else{
			// Unknown component types give an empty object.
			return new JSONObject();	
		}
	}

	/**
	 * Unlike getCompDetails, this always reads current values and returns a single display "val",
	 * except types 7 and 1.
	 */
	static JSONObject getCompDetailsForReport(Properties allRegSettingProps,Properties allRegSettingDynaValProps,long valNameId, int compId, int dynaValPopupType,DataObject dataObj, AdventNetResourceBundle rb) throws Exception {
		JSONObject json = new JSONObject();
		if(compId == 1){
			// It involves just one state
			return json;
		}
		else if(compId == 2 || compId == 9 || compId == 10){
			json.put("val",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
		}
		else if(compId == 6){
			json.put("val",((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
		}
		else if(compId == 8){
			// This will be an arraylist of multiple strings
			ArrayList strList =(ArrayList) ((Properties)allRegSettingProps.get(valNameId)).get("curVal");
			json.put("val",FcJSONUtility.listToJSONArray(strList));
			
		}
		else if(compId == 5){
			boolean isChecked =false;
			// Use the current value
			isChecked = Boolean.parseBoolean((String) ((Properties)allRegSettingProps.get(valNameId)).get("curVal"));
			if(isChecked){
				// A boolean setting is reported as the localized enabled or disabled text.
				json.put("val",rb.getString("admp.deleg.hdt_deleg.hdd_reports.enabled"));
			}
			else{
				json.put("val",rb.getString("admp.deleg.hdt_deleg.hdd_reports.disabled"));
			}
			
			
		}
		else if(compId == 3 || compId == 4){
			/*
			 * To get the text of the current value for this policy
			 */
			// curVal ==> target value
			String curVal = "";
			
			curVal = (String)((Properties)allRegSettingProps.get(valNameId)).get("curVal");
			
			// Get all the rows corresponding to the current VAL_NAME_ID from the RegSettingListValMapping table
			Criteria crit = new Criteria(Column.getColumn("RegSettingListValMapping","VAL_NAME_ID"), valNameId, 0);
			
		    Iterator iter = dataObj.getRows("RegSettingListValMapping", crit);
		    
			ArrayList valIds = new ArrayList();
			
			
			while(iter.hasNext()){
				Row r = (Row)iter.next();
				valIds.add(r.get("VALUE_ID"));
			}
			// Now, valIds contains all VALUE_IDs for a specific VAL_NAME_ID
			
			// Get the value text and value from the RegSettingListValConfig table
			iter = dataObj.getRows("RegSettingListValConfig",new Criteria(Column.getColumn("RegSettingListValConfig","VALUE_ID"), valIds.toArray(), 8));
			
			while(iter.hasNext()){
				Row r = (Row) iter.next();
				String val = (String) r.get("VALUE");
				
				// If several values match case-insensitively, the last one's text is reported;
				// with no match, "val" is absent.
				if(val.equalsIgnoreCase(curVal)){
				    // This is the current value, report its text
				    json.put("val",rb.getString((String) r.get("VAL_TEXT")));
				}
				
			}

		}
		else if(compId == 7){
			long dynaValId = valNameId;
			json.put("items",new JSONArray());
			// A missing dynamic entry throws NullPointerException here.
			Properties dynaValProps = (Properties) allRegSettingDynaValProps.get(dynaValId);
			ArrayList valNameProps = (ArrayList) dynaValProps.get("curVal");
			JSONArray arr = new JSONArray();
			for(int i=0;i<valNameProps.size();i++){
				Properties curValProp = (Properties)valNameProps.get(i);
				JSONObject curJsonObj = new JSONObject();
				if(dynaValPopupType == 2){
					// {"items": [{"valName": "Name1","value": "123"},{"valName": "Name2","value": "Test"}]} 
					curJsonObj.put("valName",curValProp.get("valName"));
				}
				curJsonObj.put("value", curValProp.get("value"));
				arr.put(curJsonObj);
			}
			json.put("items",arr);
			
		}
		
		// Unknown component types fall through to an empty object.
		return json;
	}

    /**
     * settingDetails is JSON holding userGpoSettingState (1 enabled, 2 disabled, anything else not
     * configured), regSettingId, isMachineFolder and a details array. The result always holds
     * msgType, and "msg" as well when it is "error".
     */
    public static JSONObject updateGpoRegSetting(String gpoGuid, String settingDetails,String sessionId, AdventNetResourceBundle rb, Long loginId, String hostId) throws Exception {
        JSONObject result = new JSONObject();
        // Starts as "error" and becomes "success" only after every step in the try block
        // completes, so any exception leaves it as "error".
        result.put("msgType", "error");
        Properties gpoDetails = GPOMgmtUtil.getGPODetails(gpoGuid);
        String domainName = gpoDetails.getProperty("domainName");
        String gpoDN = gpoDetails.getProperty("gpoDN");
        String gpoName = gpoDetails.getProperty("displayName");
        // The audit rows are built before the try block so that failed attempts are audited too.
        // The audit object id is kept in audit_info for the status update at the end.
        DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
        Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,Integer.valueOf(11002),auditDataObj,rb);
        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,gpoName,domainName,auditDataObj);
        Hashtable audit_info = new Hashtable();
        audit_info.put("object_id",object_id);
        // Starts as the success text and is replaced by the exception message on failure. The same
        // string goes both to the audit record and to the client.
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified"); //No I18N
        // Attribute/value pairs for the audit entry. The first entry is the setting name and its
        // new state, and the entries after it are the values written when the setting is enabled.
        ArrayList modifyAttributeList = new ArrayList();
        try {
            JSONObject settingDetailsJson = new JSONObject(settingDetails);
            int userGpoSettingState = settingDetailsJson.getInt("userGpoSettingState");
            long regSettingId = settingDetailsJson.getLong("regSettingId");
            boolean isMachineFolder = settingDetailsJson.getBoolean("isMachineFolder");
            JSONArray detailsArr = settingDetailsJson.getJSONArray("details");
                        
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_I18N_KEY"));
            sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeCompMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeComponentConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValSubValConfig","*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValSubValDetails","*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValMapping","*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValConfig","*"));
            // Only the first join uses join type 2. All the others use type 1, so a value name
            // with no const, list, range, sub-value or bool configuration still appears in the
            // result.
            sq.addJoin(new Join("GPORegSetting", "GPORegSettingKey", new String[] {"REG_SETTING_ID"}, new String[] {"REG_SETTING_ID"}, 2));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyValName", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyDynaVal", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingConstValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingConstValMapping", "RegSettingConstValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingListValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingRangeCompMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingRangeCompMapping", "RegSettingRangeComponentConfig", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1));
            sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValSubValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"},1));
            sq.addJoin(new Join("RegSettingListValSubValConfig", "RegSettingListValSubValDetails", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"},1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingBoolValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"},1));
            sq.addJoin(new Join("RegSettingBoolValMapping", "RegSettingBoolValConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"},1));
            // Filters on a single setting id, so the DataObject holds only the configuration rows
            // of this one setting. The later getRow lookups depend on that.
            sq.setCriteria(new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), (Object) regSettingId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            // Any state other than 1 or 2 is audited as not configured.
            String reg_setting_state = "admp.mgmt.gpo_state_not_configured";
            if(userGpoSettingState == 1) {                                
                reg_setting_state = "admp.mgmt.gpo_state_enabled";                                
            } else if(userGpoSettingState == 2) {
                reg_setting_state = "admp.mgmt.gpo_state_disabled";
            }
            
            // Assumes the setting id exists. If no row matches, r3 is null and the
            // NullPointerException is caught below and reported as an error.
            Row r3 = dataObj.getFirstRow("GPORegSetting");
            String regSettingName = (String) r3.get("REG_SETTING_I18N_KEY");
            Properties p =  new Properties();
            p.put("ATTRIB_LDAP_NAME", rb.getString(regSettingName));
            p.put("ATTRIB_VALUE", rb.getString(reg_setting_state));
            modifyAttributeList.add(p);
            
            
            ArrayList<Properties> regSettingKeyValNameProps = new ArrayList();
            ArrayList<Properties> regSettingKeyDynaValProps = new ArrayList();
            // Each detail is one setting component. Type 1 is a fixed value name of a registry
            // key, and type 2 is a list of value names built at run time from user items.
            for(int i=0; i<detailsArr.length(); i++){
                JSONObject json = (JSONObject) detailsArr.get(i);
                int type = json.getInt("type");
                if( type == 1) {                    
                    Properties prop = new Properties();
                    long valNameId = json.getLong("id");
                    int compId = json.getInt("compId");
                    prop.put("valNameId", valNameId);
                    prop.put("compId", compId);

                    // The id comes from the client. If it is not one of this setting's value
                    // names, r is null and the next line fails.
                    Row r = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), valNameId, 0));
                    Row r2 = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), r.get("REG_SETTING_KEY_ID"), 0));
                    prop.put("keyPath", r2.get("KEY_PATH"));
                    prop.put("enabledValName", r.get("ENABLED_VAL_NAME"));
                    prop.put("disabledValName", r.get("DISABLED_VAL_NAME"));
                    prop.put("enabledDataType", r.get("ENABLED_DATA_TYPE"));
                    prop.put("disabledDataType", r.get("DISABLED_DATA_TYPE"));
                    prop.put("valueType", r.get("VALUE_TYPE"));
                    prop.put("isDisabledValOnly", r.get("IS_DISABLED_VAL_ONLY"));
                        // compId selects how the value is taken. 1 and 5 use constants from the
                        // database, 3 and 4 use a configured list entry, and 2, 6, 8, 9 and 10 use
                        // the user's own input.
                        if(compId == 1) {
                            if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                                // Reads constant values from the database for both states, so the
                                // write code can choose enabledValue or disabledValue. In the
                                // not-configured state no value is set here.
                                Iterator iter= dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VAL_NAME_ID"), valNameId, 0));
                                while(iter.hasNext()) {
                                    Row row = (Row) iter.next();
                                    Row row2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), row.get("VALUE_ID"), 0));
                                    int valType = (int)row.get("VALUE_TYPE");
                                    String val = (String)row2.get("VALUE");
                                    if(valType == 1) {
                                        prop.put("enabledValue", val);
                                    } else if(valType==2) {
                                        prop.put("disabledValue", val);
                                    } else {
                                        System.out.println("invalid valType found in db for valNameId: " + valNameId);
                                    }
                                }
                            }
                        } else if((compId==3) || (compId==4)) {
                            Long userSelectedValId = null;
                            if(userGpoSettingState == 1) {
                                userSelectedValId = json.getLong("userSelectedValId");
                                Criteria regSettingListValueMappingCriteria = new Criteria(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"), valNameId, 0);
                                regSettingListValueMappingCriteria = regSettingListValueMappingCriteria.and(new Criteria(Column.getColumn("RegSettingListValMapping", "VALUE_ID"), userSelectedValId, 0));
                                Row regSettingListValueMappingRow = dataObj.getRow("RegSettingListValMapping", regSettingListValueMappingCriteria);
                                Object overrideEnabledDataType = regSettingListValueMappingRow.get("OVERRIDE_ENABLED_DATA_TYPE");
                                // -1 means the default enabled data type is kept
                                if((int)overrideEnabledDataType!=-1) {
                                    prop.put("enabledDataType", overrideEnabledDataType);
                                }

                                Row row = dataObj.getRow("RegSettingListValConfig", new Criteria(Column.getColumn("RegSettingListValConfig", "VALUE_ID"), userSelectedValId, 0));
                                prop.put("enabledValue", row.get("VALUE"));
                                // A list entry marked as a delete item causes a "**del." value
                                // name to be sent as well, next to the value name itself.
                                boolean isDelItem = (boolean)row.get("IS_DEL_ITEM");
                                if(isDelItem) {
                                    prop.put("delItemValName", "**del."+r.get("ENABLED_VAL_NAME"));
                                }
                                 
                            } else if(userGpoSettingState == 2) {
                                // A single space is used as the disabled value, as in the other
                                // user-input components.
                                prop.put("disabledValue", " ");
                            }
                            
                            // Set to 1 only when the DataObject contains sub-value rows for this
                            // value name. The code that writes the setting then gets the extra key
                            // path maps.
                            prop.put("subValConfigExists", 0);
                            if(dataObj.containsTable("RegSettingListValSubValConfig")) {
                                Row row = dataObj.getRow("RegSettingListValSubValConfig",new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VAL_NAME_ID"), valNameId, 0));
                                if(row != null) {
                                    prop.put("subValConfigExists", 1);
                                    Properties allKeyPathValNames = new Properties();
                                    ArrayList allKeyPaths = new ArrayList();
                                    // Gathers every sub-value config of this value name, across
                                    // all list entries. This lets a state change clear value names
                                    // that belong to entries not selected.
                                    Iterator it = dataObj.getRows("RegSettingListValSubValConfig",new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VAL_NAME_ID"), valNameId, 0));
                                    ArrayList<Long> configIds = new ArrayList();
                                    while(it.hasNext()) {
                                        row = (Row) it.next();
                                        configIds.add((Long) row.get("CONFIG_ID"));
                                    }
                                    it = dataObj.getRows("RegSettingListValSubValDetails",new Criteria(Column.getColumn("RegSettingListValSubValDetails", "CONFIG_ID"), configIds.toArray(), 8));
                                    while(it.hasNext()) {
                                        row = (Row) it.next();
                                        String keyPath = (String) row.get("KEY_PATH");
                                        ArrayList valNamesOfKeyPath = (ArrayList) allKeyPathValNames.get(keyPath);
                                        if(valNamesOfKeyPath==null) {
                                            valNamesOfKeyPath = new ArrayList();
                                            allKeyPathValNames.put(keyPath, valNamesOfKeyPath);
                                            allKeyPaths.add(keyPath);
                                        }
                                        String valName = (String) row.get("VAL_NAME");
                                        // Each value name is stored once per key path, followed by
                                        // its "**del." counterpart. For example "A" gives ["A",
                                        // "**del.A"], and a name that already starts with "**del."
                                        // is not doubled.
                                        if(!valNamesOfKeyPath.contains(valName)) {
                                            valNamesOfKeyPath.add(valName);
                                            if(!valName.startsWith("**del.")) {
                                                valNamesOfKeyPath.add("**del."+valName);
                                            }
                                        }
                                    }
                                    prop.put("allKeyPathValNames", allKeyPathValNames);
                                    prop.put("allKeyPaths", allKeyPaths);
                                    // When enabled, only the sub-values of the selected list entry
                                    // are written. An entry with no sub-value config gives empty
                                    // maps.
                                    if(userGpoSettingState==1) {
                                        Properties keyPathValNameDetails = new Properties();
                                        ArrayList keyPaths = new ArrayList();
                                        Criteria cr = new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VAL_NAME_ID"), valNameId, 0);
                                        cr = cr.and(new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VALUE_ID"), userSelectedValId, 0));
                                        row = dataObj.getRow("RegSettingListValSubValConfig", cr);
                                        if(row!=null) {
                                            Long configId = (Long) row.get("CONFIG_ID");
                                            it = dataObj.getRows("RegSettingListValSubValDetails",new Criteria(Column.getColumn("RegSettingListValSubValDetails", "CONFIG_ID"), configId, 0));
                                            while(it.hasNext()) {
                                                row = (Row) it.next();
                                                String keyPath = (String) row.get("KEY_PATH");
                                                ArrayList valNamesDetails = (ArrayList) keyPathValNameDetails.get(keyPath);
                                                if(valNamesDetails==null) {
                                                    valNamesDetails = new ArrayList();
                                                    keyPathValNameDetails.put(keyPath, valNamesDetails);
                                                    keyPaths.add(keyPath);
                                                }
                                                Properties curValNameDetails = new Properties();
                                                curValNameDetails.put("valName", row.get("VAL_NAME"));
                                                curValNameDetails.put("dataType", row.get("DATA_TYPE"));
                                                curValNameDetails.put("value", row.get("VALUE"));
                                                valNamesDetails.add(curValNameDetails);
                                            }
                                        }
                                        prop.put("keyPathValNameDetails", keyPathValNameDetails);
                                        prop.put("keyPaths", keyPaths);
                                    }  else if(userGpoSettingState==2) {
                                        Properties allKeyPathDelValNamesDetails = new Properties();
                                        Properties allKeyPathDelValNames = new Properties();
                                        ArrayList allDelValNamesKeyPaths = new ArrayList();
                                        it = dataObj.getRows("RegSettingListValSubValDetails",new Criteria(Column.getColumn("RegSettingListValSubValDetails", "CONFIG_ID"), configIds.toArray(), 8));
                                        while(it.hasNext()) {
                                            row = (Row) it.next();
                                            String delValName = (String) row.get("VAL_NAME");
                                            if(delValName.startsWith("**del.")) {
                                                String keyPath = (String) row.get("KEY_PATH");
                                                ArrayList delValNamesDetails = (ArrayList) allKeyPathDelValNamesDetails.get(keyPath);
                                                ArrayList delValNames = (ArrayList) allKeyPathDelValNames.get(keyPath);
                                                if(delValNames==null) {
                                                    delValNames = new ArrayList();
                                                    delValNamesDetails = new ArrayList();
                                                    allKeyPathDelValNames.put(keyPath, delValNames);
                                                    allKeyPathDelValNamesDetails.put(keyPath, delValNamesDetails);
                                                    allDelValNamesKeyPaths.add(keyPath);
                                                }
                                                if(!delValNames.contains(delValName)) {
                                                    Properties curDelValNameDetails = new Properties();
                                                    curDelValNameDetails.put("valName", delValName);
                                                    curDelValNameDetails.put("dataType", row.get("DATA_TYPE"));
                                                    curDelValNameDetails.put("value", row.get("VALUE"));
                                                    delValNamesDetails.add(curDelValNameDetails);
                                                    delValNames.add(delValName);
                                                }
                                            }
                                        }
                                        
                                        
                                        // If no "**del." rows are configured, they are made up
                                        // from the derived "**del." names in allKeyPathValNames.
                                        // Each gets dataType 1 and a value of one space.
                                        if(allDelValNamesKeyPaths.size()==0) {
                                            // add only del vals
                                            for(int j=0; j<allKeyPaths.size(); j++) {
                                                String keyPath = (String) allKeyPaths.get(j);
                                                ArrayList curPathValNames = (ArrayList) allKeyPathValNames.get(keyPath);
                                                ArrayList curDelValNames = new ArrayList();
                                                for(int z=0; z<curPathValNames.size(); z++) {
                                                    String curValName = (String)curPathValNames.get(z);
                                                    if(curValName.startsWith("**del.")) {
                                                        curDelValNames.add(curValName);
                                                    }
                                                }
                                                if(curDelValNames.size() > 0) {
                                                    allDelValNamesKeyPaths.add(keyPath);
                                                    ArrayList delValNamesDetails = new ArrayList();
                                                    for(int x=0; x<curDelValNames.size(); x++) {
                                                        String curDelValName = (String)curDelValNames.get(x);
                                                        Properties curDelValNameDetails = new Properties();
                                                        curDelValNameDetails.put("valName", curDelValName);
                                                        curDelValNameDetails.put("dataType", 1);
                                                        curDelValNameDetails.put("value", " ");
                                                        delValNamesDetails.add(curDelValNameDetails);
                                                    }
                                                    allKeyPathDelValNamesDetails.put(keyPath, delValNamesDetails);
                                                }
                                            }
                                        }
                                        prop.put("keyPathValNameDetails", allKeyPathDelValNamesDetails);
                                        prop.put("keyPaths", allDelValNamesKeyPaths);
                                    }
                                }
                            }
                        } else if(compId == 2) {
                            if(userGpoSettingState == 1) {
                                prop.put("enabledValue", json.get("userVal"));
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                        } else if((compId == 9) || (compId == 10)) {
                            if(userGpoSettingState == 1) {
                                prop.put("enabledValue", json.get("userVal"));
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                             
                        }else if(compId == 8) {
                            if(userGpoSettingState == 1) {
                                // Multi-line input is split on newline into a list. noOfChars is
                                // the input length plus 2, so "ab\ncd" (5 chars) gives 7.
                                String[] strArr = json.getString("userVal").split("\\n");
                                ArrayList strList = new ArrayList(Arrays.asList(strArr));
                                prop.put("enabledValue", strList);
                                prop.put("noOfChars", json.getString("userVal").length()+2);
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                        }  else if(compId == 6) {
                            if(userGpoSettingState == 1) {
                                prop.put("enabledValue", json.get("userVal").toString());
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                        }  else if(compId == 5) {
                                prop.put("isValidDisabledValName", "true");
                                if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                                Iterator iter= dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VAL_NAME_ID"), valNameId, 0));
                                while(iter.hasNext()) {
                                    Row row = (Row) iter.next();
                                    Row row2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), row.get("VALUE_ID"), 0));
                                    int valType = (int)row.get("VALUE_TYPE");
                                    String val = (String)row2.get("VALUE");
                                    if(valType == 1) {
                                        prop.put("enabledValue", val);
                                    } else if(valType==2) {
                                        prop.put("disabledValue", val);
                                    } else {
                                        System.out.println("invalid valType found in db for valNameId: " + valNameId);
                                    }
                                }
                                if(userGpoSettingState == 1) {                                
                                    // Read only when the setting is enabled. A missing
                                    // userCheckedState makes getBoolean throw, and the whole
                                    // update fails.
                                    boolean checkBoxSettingState = json.getBoolean("userCheckedState");
                                    prop.put("checkBoxSettingState", checkBoxSettingState);
                                }
                            }
                            prop.put("subValConfigExists", 0);
                            if(dataObj.containsTable("RegSettingBoolValMapping")) {
                                // Checkbox sub-values, grouped by key path in the same way as the
                                // list sub-values above. No "**del." names are derived here.
                                Iterator otherIter = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "VAL_NAME_ID"), valNameId, 0));
                                if(otherIter.hasNext()) {
                                    prop.put("subValConfigExists", 1);
                                    Properties allKeyPathValNames = new Properties();
                                    ArrayList allKeyPaths = new ArrayList();
                                    ArrayList<Long> configIds = new ArrayList();
                                    while(otherIter.hasNext()) {
                                        Row row = (Row) otherIter.next();
                                        configIds.add((Long) row.get("CONFIG_ID"));
                                    }
                                    otherIter = dataObj.getRows("RegSettingBoolValConfig",new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configIds.toArray(), 8));
                                    while(otherIter.hasNext()) {
                                        Row row = (Row) otherIter.next();
                                        String keyPath = (String) row.get("KEY_PATH");
                                        ArrayList valNamesOfKeyPath = (ArrayList) allKeyPathValNames.get(keyPath);
                                        if(valNamesOfKeyPath==null) {
                                            valNamesOfKeyPath = new ArrayList();
                                            allKeyPathValNames.put(keyPath, valNamesOfKeyPath);
                                            allKeyPaths.add(keyPath);
                                        }
                                        String valName = (String) row.get("VAL_NAME");
                                        if(!valNamesOfKeyPath.contains(valName)) {
                                            valNamesOfKeyPath.add(valName);
                                        }
                                    }
                                    prop.put("allKeyPathValNames", allKeyPathValNames);
                                    prop.put("allKeyPaths", allKeyPaths);
                                    if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                                        // 1 selects the sub values of the checked state, 2 those of the unchecked state
                                        int trueOrFalseList = 2;
                                        // The disabled state always uses the unchecked list, and
                                        // so does an enabled setting whose box is left unchecked.
                                        if((userGpoSettingState == 1) && (json.getBoolean("userCheckedState"))) {
                                            trueOrFalseList = 1;
                                        }
                                        Properties keyPathValNameDetails = new Properties();
                                        ArrayList keyPaths = new ArrayList();
                                        // Reset so that only the configs of the chosen TYPE are
                                        // read, not all the ones gathered above.
                                        configIds = new ArrayList();
                                        Criteria cr = new Criteria(Column.getColumn("RegSettingBoolValMapping", "VAL_NAME_ID"), valNameId, 0);
                                        cr = cr.and(new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), trueOrFalseList, 0));
                                        otherIter = dataObj.getRows("RegSettingBoolValMapping", cr);
                                        while(otherIter.hasNext()) {
                                            Row row = (Row) otherIter.next();
                                            configIds.add((Long) row.get("CONFIG_ID"));
                                        }
                                        otherIter = dataObj.getRows("RegSettingBoolValConfig",new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configIds.toArray(), 8));
                                        while(otherIter.hasNext()) {
                                            Row row = (Row) otherIter.next();
                                            String keyPath = (String) row.get("KEY_PATH");
                                            ArrayList valNamesDetails = (ArrayList) keyPathValNameDetails.get(keyPath);
                                            if(valNamesDetails==null) {
                                                valNamesDetails = new ArrayList();
                                                keyPathValNameDetails.put(keyPath, valNamesDetails);
                                                keyPaths.add(keyPath);
                                            }
                                            Properties curValNameDetails = new Properties();
                                            curValNameDetails.put("valName", row.get("VAL_NAME"));
                                            curValNameDetails.put("dataType", row.get("DATA_TYPE"));
                                            curValNameDetails.put("value", row.get("VALUE"));
                                            valNamesDetails.add(curValNameDetails);
                                        }
                                        prop.put("keyPathValNameDetails", keyPathValNameDetails);
                                        prop.put("keyPaths", keyPaths);
                                        // If the unchecked list writes to the main key path under
                                        // the enabled value name, that name is already set there,
                                        // so the disabled value name is marked as not to be used.
                                        if(trueOrFalseList==2) {
                                            String mainKeyPath = prop.getProperty("keyPath");
                                            String enabledValName = prop.getProperty("enabledValName");
                                            ArrayList valNamesDetails = (ArrayList) keyPathValNameDetails.get(mainKeyPath);
                                            if(valNamesDetails!=null) {
                                                for(Properties curProp:(ArrayList<Properties>) valNamesDetails) {
                                                    String curValName = curProp.getProperty("valName");
                                                    if(curValName.equalsIgnoreCase(enabledValName)) {
                                                        prop.put("isValidDisabledValName", "false");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    regSettingKeyValNameProps.add(prop);
                    // Only the enabled state adds per-value audit entries. enabledValue may be
                    // null, for example for a list of strings or an unset constant.
                    if(userGpoSettingState == 1) {
                        Properties auditprop = new Properties();
                        auditprop.put("ATTRIB_LDAP_NAME", r.get("ENABLED_VAL_NAME"));
                        auditprop.put("ATTRIB_VALUE", prop.get("enabledValue"));
                        modifyAttributeList.add(auditprop);
                    }
                } else if(type==2) {
                    Properties prop = new Properties();
                    long dynaValId = json.getLong("id");
                    int compId = json.getInt("compId");
                    prop.put("dynaValId", dynaValId);
                    prop.put("compId", compId);
                    // Dynamic-value component. TYPE sets how value names are made, and IS_ADDITIVE
                    // decides whether existing values are cleared first.
                    Row r = dataObj.getRow("RegSettingKeyDynaVal", new Criteria(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"), dynaValId, 0));
                    long regSettingKeyId = (long) r.get("REG_SETTING_KEY_ID");
                    int popupType = (int) r.get("TYPE");
                    String valPrefix = (String) r.get("VALUE_PREFIX");
                    boolean isAdditive = (boolean) r.get("IS_ADDITIVE");
                    r = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyId, 0));
                    String keyPath = (String) r.get("KEY_PATH");
                    prop.put("keyPath", keyPath);
                    JSONArray userDynaValItems = new JSONArray();
                    Properties objDelVal = new Properties();
                    // A "**delvals." entry placed first in the item list, so existing values under
                    // the key are cleared before new ones are written.
                    objDelVal.put("valName", "**delvals.");
                    objDelVal.put("value", " ");
                    if(userGpoSettingState == 1) {
                        userDynaValItems = json.getJSONArray("userDynaValItems");
                        // Type 3 names items with the prefix plus a 1-based index. For example,
                        // prefix "Item" with three items gives Item1, Item2, Item3.
                        if(popupType==3) {
                            for(int z=0; z<userDynaValItems.length(); z++) {
                                JSONObject curObj = (JSONObject) userDynaValItems.get(z);
                                String valName = valPrefix + (z+1);
                                curObj.put("valName", valName);
                            }
                            
                        } else if(popupType==1) {
                            // Type 1 uses each item's value as its value name. For other types the
                            // client has to send valName itself, or the get below throws.
                            for(int z=0; z<userDynaValItems.length(); z++) {
                                JSONObject curObj = (JSONObject) userDynaValItems.get(z);
                                curObj.put("valName", curObj.get("value"));
                            }
                        }   
                    }
                    // When disabled, userDynaValItems stays empty, so the only item is the
                    // "**delvals." entry added below.
                    if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                        ArrayList userDynaValDetailsList = new ArrayList();
                        for(int z=0; z<userDynaValItems.length(); z++) {
                            JSONObject curObj = (JSONObject) userDynaValItems.get(z);
                            Properties proper = new Properties();
                            proper.put("valName", curObj.get("valName"));
                            proper.put("value", curObj.get("value"));
                            userDynaValDetailsList.add(proper);
                            if(userGpoSettingState == 1) {
                                Properties auditprop = new Properties();
                                auditprop.put("ATTRIB_LDAP_NAME", curObj.get("valName"));
                                auditprop.put("ATTRIB_VALUE", curObj.get("value"));
                                modifyAttributeList.add(auditprop);
                            }
                        }
                        
                        // Added at index 0 so that the delete runs before the new items. It is
                        // skipped for additive enabled settings, which keeps the existing values.
                        if((userGpoSettingState == 2) || ((userGpoSettingState == 1) && !isAdditive)) {
                            userDynaValDetailsList.add(0, objDelVal);
                        }
                        prop.put("items", userDynaValDetailsList);
                    }
                    regSettingKeyDynaValProps.add(prop);
                }
            }
            
            // The GPO is written first and the stored state is recorded afterwards. If the write
            // throws, the stored state is left unchanged.
            ADHandlerGPO.updateGpoRegSetting(domainName, loginId, gpoDN ,regSettingKeyValNameProps, regSettingKeyDynaValProps, userGpoSettingState, isMachineFolder);
            updateGpoRegSettingState(userGpoSettingState, gpoGuid, sessionId,regSettingId);
            
            result.put("curState", userGpoSettingState);
            // Any state other than 2 or 3 is shown as enabled, which differs from the audit
            // mapping above.
            String curStateText = rb.getString("admp.mgmt.gpo_state_enabled");
            if(userGpoSettingState==2) {
                curStateText = rb.getString("admp.mgmt.gpo_state_disabled");
            } else if(userGpoSettingState==3) {
                curStateText = rb.getString("admp.mgmt.gpo_state_not_configured");
            }
            result.put("curStateText", curStateText);
            result.put("msgType", "success");
        } catch (LocalizedException le) {
            le.printStackTrace();
            errorMessage = le.getMessage(rb);
            result.put("msg", errorMessage);
        } catch(Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            result.put("msg", errorMessage);
        }
        // Runs after success or failure, so every attempt is audited with errorMessage as its
        // outcome. Exceptions thrown here are not caught and reach the caller.
        TechAuditAPI.getInstance().auditObjectModification(loginId,rb.getString("admp.mgmt.license.license_restriction.gpo"),rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos") , gpoName, domainName,modifyAttributeList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),errorMessage,(Long)audit_info.get("object_id"),auditDataObj,rb);
        audit_info.put("error_msg",errorMessage);
        HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
        CommonUtil.getPersistence().update(auditDataObj);
        return result;
    }

    /**
     * Builds the JSON result for creating a GPO. overAllMsgType is "success" only when creation
     * reports no "error" key. Exceptions are turned into messages in the JSON and never rethrown,
     * and they leave the type as "error".
     */
    public static JSONObject createGPO(String domainName, Long loginId, String hostId, String gpoName, AdventNetResourceBundle rb) throws Exception{
        JSONObject json = new JSONObject();
        json.put("overAllMsgType", "error");
        String originalgpoName =  gpoName;
        try{
            // The 255-character limit is checked on the raw name, before escaping makes it longer.
            if (gpoName.length() > 255) {
                // User-supplied text is HTML-escaped before it is put into any message.
                json.put("overAllMsg",MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.gpo_name_255_chars_only"),EscapeUtil.htmlEscape(originalgpoName)));
                json.put("overAllStatusMsg",rb.getString("admp.mgmt.gpo_mgmt.gpo_name_255_chars_only"));
                json.put("overAllMsgType", "error");
                return json;
            }
            Properties gpoDetails = new Properties();
            // A trailing backslash is escaped first so that it cannot combine with the quote
            // escaping below into an escaped quote. Every double quote then becomes \" while
            // originalgpoName keeps the unescaped text for messages.
            if (gpoName.endsWith("\\")) {
                gpoName = EscapeUtil.escapeBlackslashAtEnd(gpoName);
            }
            gpoName = gpoName.replaceAll("[\"]", Matcher.quoteReplacement("\\\""));
            ADHandlerGPO.createGPO(domainName, loginId, gpoName, originalgpoName, gpoDetails);
            if(gpoDetails.containsKey("error")){
                json.put("overAllMsg",MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.gpo_already_exists"),EscapeUtil.htmlEscape(originalgpoName)));
                json.put("overAllStatusMsg",rb.getString("admp.mgmt.gpo_mgmt.the_gpo_already_exists"));
                json.put("overAllMsgType", "error");
            }else {
                json.put("overAllMsg",MessageFormat.format(rb.getString("admp.mgmt.gpo_mgmt.gpo_created_successfully"),EscapeUtil.htmlEscape(originalgpoName)));
                json.put("overAllStatusMsg",rb.getString("admp.mgmt.gpo_mgmt.the_gpo_created_successfully"));
                json.put("overAllMsgType", "success");
                json.putOpt("gpoDetails", gpoDetails);
            }
        }catch(LocalizedException le) {
            le.printStackTrace();
            json.put("overAllMsg",le.getMessage(rb));
            json.put("overAllStatusMsg",le.getMessage(rb));
        }catch (Exception e) {
            e.printStackTrace();
            json.put("overAllMsg",e.getMessage());
            json.put("overAllStatusMsg",e.getMessage());
        }
        return json;
    }

    public static Properties getGPODetails(String gpoGuid) {
        return getGPODetails(gpoGuid, "OBJECT_GUID");
    }

    /**
     * Returns an empty Properties when no row matches or when the query fails. For OBJECT_GUID the
     * value is wrapped in braces, so "abc" is searched as "{abc}". The query matches only rows
     * whose IS_DELETED is 1.
     */
    public static Properties getGPODetails(String gpoId, String colName) {
        Properties props = new Properties();
        try {
            if (colName.equals("OBJECT_GUID")) {
                gpoId = "{" + gpoId + "}";
            }
            SelectQuery gpoSq = new SelectQueryImpl(Table.getTable("ADSMGPODetails"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "OBJECT_GUID"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DISPLAY_NAME"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"));
            gpoSq.addSelectColumn(Column.getColumn("ADSMGPODetails", "GPO_DN"));
            Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", colName), gpoId, QueryConstants.EQUAL));
            gpoSq.setCriteria(crit);
            DataObject gpoDataObj = CommonUtil.getPersistence().get(gpoSq);
            if (!gpoDataObj.isEmpty()) {
                // If several rows match, only the first row is used.
                Row gr = gpoDataObj.getRow("ADSMGPODetails");
                String objectGUID = (String)gr.get("OBJECT_GUID");
                String displayName = (String)gr.get("DISPLAY_NAME");
                String domainName = (String)gr.get("DOMAIN_NAME");
                String gpoDN = (String)gr.get("GPO_DN");
                props.setProperty("objectGUID", objectGUID);
                props.setProperty("displayName", displayName);
                props.setProperty("domainName", domainName);
                props.setProperty("gpoDN", gpoDN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Turns each ADSMGPODetails row into Properties for the list view. USER_CONFIG and COMP_CONFIG
     * hold resource keys and are replaced with their localized text, and null columns are left
     * out. On an error the rows built so far are returned.
     */
    public static ArrayList getGPOList(DataObject obj, AdventNetResourceBundle rb) {
        ArrayList list = new ArrayList<Properties>();
        try {
            boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("GPO");
            Boolean isDemo = CommonUtil.isDemo();
            String tableName = "ADSMGPODetails";
            for(Iterator it = obj.getRows(tableName); it.hasNext(); ) {
                Row r = (Row)it.next();
                Properties p = new Properties();
                List columnNames =  r.getColumns();
                for(int i=0;i<columnNames.size();i++) {
                    String columnName = (String)columnNames.get(i);
                    if(columnName.equalsIgnoreCase("USER_CONFIG") || columnName.equalsIgnoreCase("COMP_CONFIG")) {
                        if(r.get(columnName) != null)
                        p.put(columnName, rb.getString((String)r.get(columnName)));
                    }
                    else {
                        if(r.get(columnName) != null)
                        p.put(columnName, r.get(columnName));
                    }
                }
                p.put("chkBoxId", r.get("OBJECT_GUID"));
                p.put("uniqueId", r.get("OBJECT_GUID"));
                // A null GPO_FLAGS is treated as "3", which shows the GPO as disabled with both
                // parts unchecked. 0 checks both parts, 1 checks only the computer part and 2
                // checks only the user part. Any other value sets IS_ENABLED true and leaves the
                // *_checked keys absent.
                String gpoFlag = (r.get("GPO_FLAGS") == null)?"3":r.get("GPO_FLAGS").toString();
                if(gpoFlag.equalsIgnoreCase("3")){
                  p.put("IS_ENABLED",false);
                }
                else{
                  p.put("IS_ENABLED",true);
                }
                if(gpoFlag.equals("0")){
                    p.put("USER_CONFIG_checked", true);
                    p.put("COMP_CONFIG_checked", true);
                }else if(gpoFlag.equals("3")){
                    p.put("USER_CONFIG_checked", false);
                    p.put("COMP_CONFIG_checked", false);
                }else if(gpoFlag.equals("1")){
                    p.put("USER_CONFIG_checked", false);
                    p.put("COMP_CONFIG_checked", true);
                }else if(gpoFlag.equals("2")){
                    p.put("USER_CONFIG_checked", true);
                    p.put("COMP_CONFIG_checked", false);
                }
                // The checkboxes can be edited only when the GPO module is licensed and the server
                // is not in demo mode.
                if(isLicensed && !isDemo){
                    p.put("USER_CONFIG_disabled", false);
                    p.put("COMP_CONFIG_disabled", false);
                }else{
                    p.put("USER_CONFIG_disabled", true);
                    p.put("COMP_CONFIG_disabled", true);
                }
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Clears one domain's GPO data. Folder children are removed while GPOSettingFolderDetails
     * still exists, because clearGPOFolders finds the parent ids from that table before its own
     * rows are deleted.
     */
    public static void clearGPOInfo(String domainName){
        try {
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("GPOADMXFileDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
            clearGPOFolders(domainName);
            clearDefaultFoldersAndServices(domainName);
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearDefaultFoldersAndServices(String domain){
        try{
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("UserFoldersDomainMapping", "DOMAIN_NAME"), domain, QueryConstants.EQUAL));
            CommonUtil.getPersistenceNT().delete(new Criteria(Column.getColumn("DomainNameServiceMapping", "DOMAIN_NAME"), domain, QueryConstants.EQUAL));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes GPOFolderDetails children whose parent is a setting folder of type 2 or 5 in this
     * domain. The setting folder rows themselves are kept.
     */
    public static void clearGPOFolders(String domainName) {
        try{
            int[] folderTypesTobeRemoved = {2, 5};
            Criteria windowsFolderCriteria = new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"),folderTypesTobeRemoved,QueryConstants.IN);
            windowsFolderCriteria= windowsFolderCriteria.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"),domainName,QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("GPOSettingFolderDetails", windowsFolderCriteria);
            Iterator iter = dataObject.getRows("GPOSettingFolderDetails");
            while(iter.hasNext()){
                Row r=(Row)iter.next();
                if(r!=null){
                    long folderId=(Long)r.get("FOLDER_ID");
                    CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("GPOFolderDetails", "PARENT_ID"),Long.valueOf(folderId),QueryConstants.EQUAL));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns DC_NAME, DOMAIN_CONTROLLER_LIST and OPERATING_SYSTEM when a usable DC is found.
     * Otherwise it returns msg and status "error". An exception leaves the result empty.
     */
    public static Properties getServerDetailsFromDomain(String domainName, AdventNetResourceBundle rb){
        Properties serverDetails = new Properties();
        try{
            // The configured values are cloned so that the handler's own copy is not changed by
            // later steps.
            Properties domainDetails = (Properties)HDTDomainHandler.getConfiguredValues(domainName, CommonUtil.ADMIN_LOGIN_ID).clone();        
            String validDCName = ADHandler.getValidDcName(domainDetails);
            
            if(validDCName != null){
                serverDetails.put("DC_NAME", validDCName);
                serverDetails.put("DOMAIN_CONTROLLER_LIST", domainDetails.get("DOMAIN_CONTROLLER_LIST"));//passing the DC list to check whether the serviesTable[Server_Name] contains dc_list member or not
                
                String dcTable = "ADSMDCConfiguration";
                Criteria dcCriteria = new Criteria(Column.getColumn(dcTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
                dcCriteria = dcCriteria.and(new Criteria(Column.getColumn(dcTable, "DOMAIN_CONTROLLER_NAME"), validDCName, QueryConstants.EQUAL));
                DataObject dcDataObject = CommonUtil.getPersistence().get(dcTable, dcCriteria);
                // domainDetails is reused here to hold the DC configuration row instead of the
                // domain settings.
                domainDetails = CommonUtil.getProperties(dcDataObject, dcTable);
                serverDetails.put("OPERATING_SYSTEM", domainDetails.getProperty("OPERATING_SYSTEM"));
                
                logger.log(Level.INFO, "Fetching gpo policies from domain :: "+ domainName + " dcDetails :: "+ serverDetails);
               
            }else {
                serverDetails.put("msg",  rb.getString("admp.mgmt.common.statmsg.unable_fetch_check_connectivity_status"));
                serverDetails.put("status", "error");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return serverDetails;
    }

    /**
     * Fills DomainNameServiceMapping with the services of the chosen domain controller. It
     * rebuilds only when the domain has no rows, or when no row matches the current DC_NAME and
     * the stored server is no longer in the DC list. A failure shows as "error" with a message
     * only for LocalizedException; any other exception leaves the returned Properties empty, with
     * no status at all.
     */
    public static Properties checkAndPopulateServiceTable(Properties serverDetails, String domainName, AdventNetResourceBundle rb){
        boolean populate = false;
        String tableName = "DomainNameServiceMapping";
        Long serviceId = null;
        Criteria crit = null;
        DataObject serviceDO = null;
        Row serviceRow = null;
        Iterator itr = null;
        ArrayList servicesList = null;
        Properties errorDetails = new Properties();
        
        String serverName = serverDetails.getProperty("DC_NAME");
        try{
            crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName, QueryConstants.EQUAL);
            serviceDO = CommonUtil.getPersistence().get(tableName, crit);
            if(serviceDO.isEmpty()){
                populate = true;//populate the table with services
            }else{
                itr = serviceDO.getRows(tableName, new Criteria(Column.getColumn(tableName, "SERVER_NAME"),serverName, QueryConstants.EQUAL));
                if(!itr.hasNext()){
                    String serverFromTable = (String)serviceDO.getFirstRow(tableName).get("SERVER_NAME");
                    // Expects DOMAIN_CONTROLLER_LIST to be the ArrayList put there by
                    // getServerDetailsFromDomain; if it is missing, the NullPointerException is
                    // swallowed and no status is returned.
                    ArrayList dcList = (ArrayList)serverDetails.get("DOMAIN_CONTROLLER_LIST");
                    if(!dcList.contains(serverFromTable)){
                        // Old rows are deleted before the services are fetched, so a failure in
                        // getServicesInDC leaves the domain with no service rows at all.
                        CommonUtil.getPersistence().delete(crit);
                        populate = true;                        
                    }
                }
            }
            if(populate){
                servicesList = new ArrayList();
                ADHandler.getServicesInDC(serverName, domainName, servicesList, CommonUtil.ADMIN_LOGIN_ID);
                // Ids are handed out in sequence from the next free value, so N services take ids
                // id through id+N-1 in one update call.
                serviceId = GPOMgmtUtil.getUniqueIdForTable(tableName,"SERVICE_ID");
                serviceDO = CommonUtil.getPersistence().constructDataObject();
                for(itr=servicesList.iterator(); itr.hasNext();){
                    Properties serviceProp = (Properties)itr.next();
                    serviceRow = new Row(tableName);
                    serviceRow.set("SERVICE_ID",serviceId++);
                    serviceRow.set("SERVICE_DISPLAY_NAME",serviceProp.getProperty("displayName"));
                    serviceRow.set("SERVICE_NAME",serviceProp.getProperty("serviceName"));
                    serviceRow.set("SERVER_NAME",serverName);
                    serviceRow.set("DOMAIN_NAME",domainName);
                    serviceDO.addRow(serviceRow);
                }
                CommonUtil.getPersistence().update(serviceDO);
            }
            errorDetails.put("status", "success");
        }catch(LocalizedException e){
            errorDetails.put("msg", e.getMessage(rb));
            errorDetails.put("status", "error");
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        return errorDetails;
    }

    /**
     * Returns one more than the current maximum of the column, or 1 when the table is empty or the
     * maximum is null; for example a maximum SERVICE_ID of 41 yields 42. The maximum is read with
     * no lock, so two callers running at once can receive the same id.
     */
    public static Long getUniqueIdForTable(String tableName, String columnName) throws Exception {
        Long id = 1L;
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName).maximum());

        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);

            if (dataSet.next() && dataSet.getValue(1) != null) {
                // The maximum is cast straight to Long, so the column must hold a value that comes
                // back as a Long.
                id = ((Long) dataSet.getValue(1)).longValue() + 1;
            }
        } finally {
            // Runs even when the query throws, so the data set and connection are always handed
            // back before any exception propagates.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return id;
    }

	/**
	 * This method populates drives table
	 * 
	 * @throws LocalizedException
	 *             , Exception
	 */
	public static void checkAndPopulateDrivesTable(Long loginId, Properties serverDetails, String domainName, AdventNetResourceBundle rb) throws LocalizedException, Exception
	{
		boolean populate = false;
		String usersFolderTable = "UserFoldersDomainMapping";
		String domainTable = "ADSMDomainConfiguration";
		String userName = null;
		String fullServerName = serverDetails.getProperty("DC_NAME");
		String serverName=fullServerName;
		Long folderId = null;
		Long tempFolderId = null;
		Row row = null;
		Criteria domainCriteria = null;
		Criteria criteria = null;
		
		// Ids are handed out sequentially from this starting value, one per added row.
		// tempFolderId keeps the start value so the method can tell at the end whether anything
		// was added.
		folderId = getUniqueIdForTable(usersFolderTable, "FOLDER_ID");
		tempFolderId = folderId;
		domainCriteria = new Criteria(Column.getColumn(usersFolderTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);

		DataObject userFolders = CommonUtil.getPersistence().get(usersFolderTable, domainCriteria);
		if (userFolders.isEmpty())
		{
			populate = true;
		}
		else// in case of dc change
		{
			// If any stored row for this domain was recorded against a different domain
			// controller, every row for the domain is deleted and rebuilt. Folder paths embed the
			// server name, so rows from the old controller would point to the wrong host.
			Iterator itr = userFolders.getRows(usersFolderTable, new Criteria(Column.getColumn(usersFolderTable, "SERVER_NAME"), fullServerName, QueryConstants.NOT_EQUAL));
			if (itr.hasNext())
			{
				CommonUtil.getPersistence().delete(domainCriteria);
				populate = true;
			}
		}
		// Only the short host name is used in UNC paths. For example, "dc1.corp.local" becomes
		// "dc1", so drive C becomes "\\dc1\C$". fullServerName is still stored in SERVER_NAME,
		// because the change check above compares against it.
		if (serverName.contains("."))
		{
			serverName = serverName.substring(0, serverName.indexOf("."));
		}
		Criteria driveCriteria = new Criteria(Column.getColumn(usersFolderTable, "TYPE"), 1, QueryConstants.EQUAL);
		// so if dc is changed, we are resetting data
		DataObject folderDO = CommonUtil.getPersistence().constructDataObject();
		String systemDriveLocation = null;
		if (populate || !userFolders.getRows(usersFolderTable, driveCriteria).hasNext())
		{
			// This branch runs when the data was just reset, or when no local-disk row (TYPE 1)
			// exists for the domain yet. A domain that has drives but no profile rows skips it and
			// reuses the stored rows.
			String systemRoot = ADHandler.getRegistryKeyValue(domainName, "HKEY_LOCAL_MACHINE", "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "SystemRoot", "\\\\" + serverName,
					CommonUtil.ADMIN_LOGIN_ID);
			row = new Row(usersFolderTable);
			row.set("FOLDER_ID", folderId);
			row.set("FOLDER_NAME", "%SystemRoot%");
			// The drive colon becomes an admin share. A SystemRoot of "C:\Windows" on server "dc1"
			// is stored as "\\dc1\C$\Windows".
			row.set("FOLDER_PATH", "\\\\" + serverName + "\\" + systemRoot.replace(":", "$"));
			row.set("DOMAIN_NAME", domainName);
			row.set("SERVER_NAME", fullServerName);
			row.set("TYPE", 3);
			folderDO.addRow(row);
			folderId = folderId + 1;
			String systemDriveLetter = systemRoot.substring(0, 1);
			// Probes every drive letter from A (65) to Z (90) through its admin share. A drive is
			// recorded only if the "\*" wildcard check finds it.
			for (int i = 65; i <= 90; i++)
			{
				String driveLetter = String.valueOf((char) i);
				String location = "\\\\" + serverName + "\\" + driveLetter + "$";
				if (ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, location + "\\*"))
				{
					row = new Row(usersFolderTable);
					row.set("FOLDER_ID", folderId);
					row.set("FOLDER_NAME", "Local Disk" + "(" + driveLetter + ":)");
					row.set("FOLDER_PATH", location);
					row.set("DOMAIN_NAME", domainName);
					row.set("SERVER_NAME", fullServerName);
					row.set("TYPE", 1); // Local Disk(C:)
					folderDO.addRow(row);
					folderId = folderId + 1;
					// The drive that holds SystemRoot also gets a %SystemDrive% row (TYPE 3). That
					// row is what later expands %SystemDrive% in the profile directory.
					if (systemDriveLetter.equalsIgnoreCase(driveLetter))
					{
						systemDriveLocation = "\\\\" + serverName + "\\" + driveLetter + "$";
						row = new Row(usersFolderTable);
						row.set("FOLDER_ID", folderId);
						row.set("FOLDER_NAME", "%SystemDrive%");
						row.set("FOLDER_PATH", systemDriveLocation);
						row.set("DOMAIN_NAME", domainName);
						row.set("SERVER_NAME", fullServerName);
						row.set("TYPE", 3);
						folderDO.addRow(row);
						folderId = folderId + 1;
					}
				}
			}
		}
		boolean populateProfiles = true;// if user credentials are provided
										// populateProfiles remains as true
		if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)
		        && !HelpdeskUtil.getUserCredentialForDomain(loginId, domainName))
		{
			if (HelpdeskUtil.isADMPLocalUser(loginId, false))
				populateProfiles = false;
			else
				userName = HelpdeskUtil.getName(loginId);
		}
		else
		{
			criteria = new Criteria(Column.getColumn(domainTable, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject domainDO = CommonUtil.getPersistence().get(domainTable, criteria);
			if (domainDO.get(domainTable, "USER_NAME").next() == null)
			{
				populateProfiles = false;
			}
			else
			{
				userName = domainDO.get(domainTable, "USER_NAME").next().toString();
			}
		}
		if (populateProfiles) // if user profile is not added for current logged in user , we will add.
		{
			// Profile rows are keyed by user name. If this user already has TYPE 2 rows, the
			// profile folders are not added again.
			Criteria userCriteria = new Criteria(Column.getColumn(usersFolderTable, "TYPE"), 2, QueryConstants.EQUAL);
			userCriteria = userCriteria.and(new Criteria(Column.getColumn(usersFolderTable, "NAME"), userName, QueryConstants.EQUAL));
			Iterator data = userFolders.getRows(usersFolderTable, userCriteria);
			if (data.hasNext())
			{
				populateProfiles = false;
			}
		}
		if (populateProfiles)
		{
			String profileDirectory = ADHandler.getRegistryKeyValue(domainName, "HKEY_LOCAL_MACHINE", "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList", "ProfilesDirectory", "\\\\" + serverName, CommonUtil.ADMIN_LOGIN_ID);
			if (profileDirectory.contains("%SystemDrive%"))
			{
				// When the drive scan was skipped, the %SystemDrive% row stored on an earlier run
				// is used. This assumes such a row exists; next() on an empty iterator would
				// throw.
				if(systemDriveLocation == null)
				{
					driveCriteria = new Criteria(Column.getColumn(usersFolderTable, "TYPE"), 3, QueryConstants.EQUAL);
					driveCriteria = driveCriteria.and(new Criteria(Column.getColumn(usersFolderTable, "FOLDER_NAME"), "%SystemDrive%", QueryConstants.EQUAL));
					Row systemDriveRow = (Row) userFolders.getRows(usersFolderTable, driveCriteria).next();
					systemDriveLocation = systemDriveRow.get("FOLDER_PATH").toString();
				}
				profileDirectory = profileDirectory.replace("%SystemDrive%", systemDriveLocation);
			}
			// The profile path is the expanded ProfilesDirectory plus the user name. Its folders
			// are added only if that directory is reachable over the share.
			String userProfilePath = profileDirectory + "\\" + userName;
			if (ADHandler.isFolderExists(domainName, CommonUtil.ADMIN_LOGIN_ID, userProfilePath))
			{
				row = new Row(usersFolderTable);
				row.set("FOLDER_ID", folderId);
				row.set("FOLDER_NAME", "%UserProfile%");
				row.set("NAME", userName);
				row.set("FOLDER_PATH", userProfilePath);
				row.set("DOMAIN_NAME", domainName);
				row.set("SERVER_NAME", fullServerName);
				row.set("TYPE", 3); // user profile for the domain
				folderDO.addRow(row);
				folderId = folderId + 1;
				String[] defaultFolders =
				{ "Desktop", "Documents", "Downloads", "Music", "Pictures", "Videos" };
				for (String folderName : defaultFolders)
				{
					row = new Row(usersFolderTable);
					row.set("FOLDER_ID", folderId);
					row.set("FOLDER_NAME", folderName);
					row.set("FOLDER_PATH", userProfilePath + "\\" + folderName);
					row.set("DOMAIN_NAME", domainName);
					row.set("SERVER_NAME", fullServerName);
					row.set("NAME", userName);
					row.set("TYPE", 2); // used under user profile folders
					folderDO.addRow(row);
					folderId = folderId + 1;
				}
			}
		}
		// The data is written only if at least one row was built, that is, if folderId moved past
		// its start value.
		if(!tempFolderId.equals(folderId))
		{
			CommonUtil.getPersistence().update(folderDO);
		}
	}

	public static JSONObject getNonAdmxSettings(Long folderId, boolean isWindowsFolder, String gpoGuid, String sessionId, String domainName, GPOMgmtBean gpoMgmtBean, Long loginId)
	{
		JSONObject foldersAndSettingsJSON = new JSONObject();
		JSONObject sessionAndGPODetails = new JSONObject();
		AdventNetResourceBundle rb = gpoMgmtBean.getGPOResourceBundle();
		HashMap guidVsValues = gpoMgmtBean.getGPOsInSession(sessionId);
		HashMap gpoValues = (HashMap)guidVsValues.get(gpoGuid);
		Properties serverDetails = (Properties)gpoValues.get("VALID_DC_DETAILS");
		String serverName =serverDetails.getProperty("DC_NAME");
		String gpoFolderTable = "GPOFolderDetails";
		String uniqId=null;
		String location=null;
		try
		{
			sessionAndGPODetails.put("folderId",folderId);
			sessionAndGPODetails.put("domainName",domainName);
			sessionAndGPODetails.put("loginId",loginId);
			Properties gpoDetails = gpoMgmtBean.getGpoDetails(gpoGuid);
			location = gpoDetails.getProperty("gpoLocation");
			uniqId = gpoDetails.getProperty("gpcId");
			sessionAndGPODetails.put("gpoLocation",location);
			sessionAndGPODetails.put("uniqId",uniqId);
			sessionAndGPODetails.put("sessionSpecificFolderName",gpoMgmtBean.getFilePath("sessionSpecificFolderName"));
			if(isWindowsFolder)
			{
				gpoFolderTable = "GPOSettingFolderDetails";
			}
			else
			{
				// Folders whose id lies strictly between the two security-settings bounds, both
				// ends excluded, need the gpt file checked and created before their settings are
				// read.
				if(folderId > GPOConstants.SECURITY_SETTINGS_FOLDER_ID_START_INDEX && folderId < GPOConstants.SECURITY_SETTINGS_FOLDER_ID_END_INDEX)
				{
					checkAndCreateGptFile(sessionAndGPODetails,gpoValues);
				}
			}
			SelectQuery folderSQ = new SelectQueryImpl(Table.getTable(gpoFolderTable));
			folderSQ.addSelectColumn(Column.getColumn(gpoFolderTable, "FOLDER_ID"));
			folderSQ.addSelectColumn(Column.getColumn(gpoFolderTable, "FOLDER_TYPE"));
			Criteria crit = new Criteria(Column.getColumn(gpoFolderTable, "FOLDER_ID"), folderId, QueryConstants.EQUAL);
			DataObject folderDO = CommonUtil.getPersistence().get(gpoFolderTable, crit);
			Row folderRow = folderDO.getFirstRow(gpoFolderTable);
			// FOLDER_TYPE decides which view is returned. ALL_FOLDERS_TYPE, or any Windows folder,
			// lists subfolders. Types above PREFERENCE_FOLDER_TYPE go to a preference handler, and
			// all others go to a security-settings handler.
			int folderType = (Integer)folderRow.get("FOLDER_TYPE");
			if(folderType == GPOConstants.ALL_FOLDERS_TYPE || isWindowsFolder)
			{
				JSONArray colDetailsArray = new JSONArray();
				JSONArray rowDetailsArray = new JSONArray();
				foldersAndSettingsJSON.put("colDetails", colDetailsArray);
				foldersAndSettingsJSON.put("rowDetails", rowDetailsArray);
				foldersAndSettingsJSON.put("folderId", folderId);
				foldersAndSettingsJSON.put("folderType", 0);
				foldersAndSettingsJSON.put("isWindowsFolder", isWindowsFolder);
				sessionAndGPODetails.put("isWindowsFolder", isWindowsFolder);
				getRHSForFolders(sessionAndGPODetails,colDetailsArray,rowDetailsArray,gpoMgmtBean,rb);
			}
			else
			{
				if(folderType > GPOConstants.PREFERENCE_FOLDER_TYPE)
				{
					// Handlers are cached per GPO in the session under "LISTENERS". Preference
					// handlers are keyed by folderId, and security handlers by folderType. Both
					// kinds share one map, so a folder id equal to some folder type would collide.
					HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");
					if(folderTypeVsListener == null)
					{
						folderTypeVsListener = new HashMap();
					}
					GPOPreferenceMgmt iGpoMgmt = (GPOPreferenceMgmt)folderTypeVsListener.get(folderId);
					if(iGpoMgmt == null)
					{
						// The GPO files are copied into the session-specific folder only once per
						// GPO session. The flag is set right after the copy so later preference
						// folders reuse the local copy.
						if(!((Boolean)gpoValues.get("IS_GPO_FOLDER_COPIED_FROM_NATIVE")))
		        	    {
		        	    	copyGpoSettingFilesToLocal(sessionAndGPODetails);
		        	    	gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", true);
		        	    	System.out.println("Session specific sysvol folder name for user id : "+loginId+" is "+gpoMgmtBean.getFilePath("sessionSpecificFolderName"));
		        	    }
						sessionAndGPODetails.put("folderType",folderType);
						sessionAndGPODetails.put("isMachineFolder",((Boolean)folderRow.get("IS_MACHINE_FOLDER")).booleanValue());
						sessionAndGPODetails.put("rb",rb);
						sessionAndGPODetails.put("serverName",serverName);
						sessionAndGPODetails.put("gpoDN",gpoDetails.getProperty("gpoDN"));
						sessionAndGPODetails.put("gpoDisplayName",gpoDetails.getProperty("displayName"));
						DataObject folderTypeDetails = CommonUtil.getPersistence().get("GPOFolderTypeDetails",new Criteria(Column.getColumn("GPOFolderTypeDetails","FOLDER_TYPE"),folderType,QueryConstants.EQUAL));
						Row folderTypeRow = folderTypeDetails.getRow("GPOFolderTypeDetails");
						String className = (String)folderTypeRow.get("CLASS_NAME");
						// The handler class is named in GPOFolderTypeDetails and created by
						// reflection. The class must have a no-arg constructor and implement the
						// interface it is cast to.
						Class listenerClass = Class.forName(className);
						iGpoMgmt = (GPOPreferenceMgmt)listenerClass.newInstance();
						iGpoMgmt.init(sessionAndGPODetails);
						folderTypeVsListener.put(folderId, iGpoMgmt);
						gpoValues.put("LISTENERS",folderTypeVsListener);
					}
					sessionAndGPODetails.put("gpoGuid",gpoGuid);
					foldersAndSettingsJSON = iGpoMgmt.getRHSForPreferences(sessionAndGPODetails);
				}
				else //security settings
				{
					boolean securitySettingsDefined = false;
					HashMap folderTypeVsListener = (HashMap)gpoValues.get("LISTENERS");
					if(folderTypeVsListener == null)
					{
						folderTypeVsListener = new HashMap();
					}
					GPOSettingsMgmt iGpoMgmt = (GPOSettingsMgmt)folderTypeVsListener.get(folderType);
					if(iGpoMgmt  == null)
					{
						HashMap initDetails = new HashMap();
						initDetails.put("sessionId",sessionId);
						initDetails.put("gpoGuid",gpoGuid);
						initDetails.put("loginId",loginId);
						initDetails.put("domainName",domainName);
						initDetails.put("gpoLocation",location);
						initDetails.put("gpoDN",gpoDetails.getProperty("gpoDN"));
						initDetails.put("gpoName",gpoDetails.getProperty("displayName"));
						initDetails.put("resourceBundle",rb);
						initDetails.put("serverName",serverName);
						initDetails.put("gpoUniqId",uniqId);
						initDetails.put("serverDetails",serverDetails);
						initDetails.put("sessionSpecificFolderName",gpoMgmtBean.getFilePath("sessionSpecificFolderName"));
						HashMap definedGPOdetails = new HashMap();
						// Fills definedGPOdetails with the settings already defined in the GPO.
						// Its boolean result is passed to the handler when it is created.
						securitySettingsDefined = populateSettingsStateTable(sessionAndGPODetails,definedGPOdetails,gpoValues);
						initDetails.put("isSecuritySettingsDefined",securitySettingsDefined);
						initDetails.put("definedSecuritySettings",definedGPOdetails);
						DataObject folderTypeDetails = CommonUtil.getPersistence().get("GPOFolderTypeDetails",new Criteria(Column.getColumn("GPOFolderTypeDetails","FOLDER_TYPE"),folderType,QueryConstants.EQUAL));
						Row folderTypeRow = folderTypeDetails.getRow("GPOFolderTypeDetails");
						String className = (String)folderTypeRow.get("CLASS_NAME");
						Class listenerClass = Class.forName(className);
						iGpoMgmt = (GPOSettingsMgmt)listenerClass.newInstance();
						iGpoMgmt.init(initDetails);
						folderTypeVsListener.put(folderType, iGpoMgmt);
						gpoValues.put("LISTENERS",folderTypeVsListener);
					}
					securitySettingsDefined = iGpoMgmt.getIsSecuritySettingsDefined();
					
					HashMap details = new HashMap();
					details.put("folderId",folderId);
					details.put("loginId",loginId);
					// The current state is loaded into the bean only when the GPO already defines
					// security settings.
					if(securitySettingsDefined)
					{
						iGpoMgmt.setCurrentStateInBean(details);
					}
					foldersAndSettingsJSON = iGpoMgmt.getRHS(details);
					
				}
			}
			// Any result that does not carry an explicit "error" msgType is reported as success,
			// so an existing msgType such as a warning is overwritten.
			if((foldersAndSettingsJSON.has("msgType") && !foldersAndSettingsJSON.getString("msgType").equalsIgnoreCase("error")) || !foldersAndSettingsJSON.has("msgType"))
			{
				foldersAndSettingsJSON.put("msg", "success");
				foldersAndSettingsJSON.put("msgType", "success");
			}
			foldersAndSettingsJSON.put("domainName", domainName);
		}		
		catch(LocalizedException le)
		{
			le.printStackTrace();
			try{
				// Falls back to a generic localized message when the exception has no message for
				// this bundle.
				updateErrorDetailsToJson(foldersAndSettingsJSON,((le.getMessage(rb)==null)?rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"):le.getMessage(rb)));
			}catch(JSONException je)
			{
				je.printStackTrace();
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			try{
			updateErrorDetailsToJson(foldersAndSettingsJSON, e.getMessage());
			}
			catch(JSONException je)
			{
				je.printStackTrace();
			}
		}
		return foldersAndSettingsJSON;
	}

	public static void updateErrorDetailsToJson(JSONObject resultJson,String errorMessage) throws JSONException
	{
		resultJson.put("msgType", "error");
		resultJson.put("msg",errorMessage);
	}

	public static void getRHSForFolders(JSONObject sessionDetails,JSONArray colDetailsArray,JSONArray rowDetailsArray,GPOMgmtBean gpoMgmtBean,AdventNetResourceBundle rb)
	{
		try
		{
			Long folderId = (Long)sessionDetails.get("folderId");
			JSONObject colDetailsJson = new JSONObject();
			TreeMap<String,Long> nameVsFolderId = new TreeMap<String,Long>();
			HashMap<Long,JSONObject> folderIdVsRowDetails = new HashMap<Long,JSONObject>();
			
			JSONArray rowDetails = null;
			colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.name"));
			colDetailsJson.put("width", "50%");
			colDetailsJson.put("columnName", "FolderName");
			colDetailsJson.put("isSearchable", true);
			colDetailsJson.put("hasSearchIcon", true);
			colDetailsJson.put("iconClassName","gpo-search-icon");
			colDetailsJson.put("placeHolder",rb.getString("admp.mgmt.gpo_mgmt.placeholder.search_folder"));
			colDetailsArray.put(colDetailsJson);
			// Windows folders get one sortable name column. Other folders get an unsortable name
			// column plus a description column.
			if((Boolean)sessionDetails.get("isWindowsFolder"))
			{
				colDetailsJson.put("isSortable", true);
			}
			else
			{
				colDetailsJson.put("isSortable", false);
				colDetailsJson = new JSONObject();
				colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.description"));
				colDetailsArray.put(colDetailsJson);
			}
			String parentTableName = "GPOFolderDetails";
			String rowIdPrefix = "row_fol_";
			DataObject subFolderAndSettingsDO = getSubFoldersAndSecuritySettingsDO(parentTableName,"PARENT_ID","FOLDER_ID",folderId);
			Iterator iter = subFolderAndSettingsDO.getRows(parentTableName);
			// JSONArray of roeDetails for jtable
			while (iter.hasNext())
			{
				JSONArray dataArray = new JSONArray();
				JSONObject dataJSON = new JSONObject();
				JSONObject rowDetailJSON = new JSONObject();
				JSONObject linkJSON = new JSONObject();
				Row row = (Row)iter.next();
				String img = (String)row.get("ICON");
				String folderName = rb.getString((String)row.get("FOLDER_NAME_I18N_KEY"));
				// Icons other than these three stock ones get the "admp-tree-icon" CSS class.
				if(!img.equals("icn-line-file") && !img.equals("icn-gpo-settings") && !img.equals("icn-folder"))
				{
					dataJSON.put("iclass","admp-tree-icon");
				}
				dataJSON.put("img",img);
				dataJSON.put("text",folderName);
				dataArray.put(dataJSON);
				if(!(Boolean)sessionDetails.get("isWindowsFolder"))
				{
					dataJSON = new JSONObject();
					dataJSON.put("text",rb.getString((String)row.get("DESCRIPTION_I18N_KEY")));
					dataArray.put(dataJSON);
				}
				rowDetailJSON.put("data",dataArray);
				linkJSON.put("id",row.get("FOLDER_ID"));
				linkJSON.put("type","folder");
				rowDetailJSON.put("linkDetails",linkJSON);
				rowDetailJSON.put("rowId", rowIdPrefix + row.get("FOLDER_ID"));
				rowDetailsArray.put(rowDetailJSON);
				
				// Folder names are the localized names, so search is done in the user's language.
				// Two subfolders with the same localized name keep only the last id.
				nameVsFolderId.put(folderName,(Long)row.get("FOLDER_ID"));
				folderIdVsRowDetails.put((Long)row.get("FOLDER_ID"),rowDetailJSON);
			}
			rowDetails=rowDetailsArray;
			// The search details are cached per folder the first time it is opened. Later opens
			// rebuild the rows but keep the first cached copy.
			if(gpoMgmtBean.getFolderSearchDetails(folderId) == null) //will not build map again if folder is clicked twice
			{
				Properties searchDetails = new Properties();
				searchDetails.put("nameVsFolderId",nameVsFolderId);
				searchDetails.put("IdVsRowDetails",folderIdVsRowDetails);
				searchDetails.put("rowDetails",rowDetails);
				searchDetails.put("colDetails",colDetailsArray);
				gpoMgmtBean.setFolderIdVsSearchDetails(folderId,searchDetails);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Removes the local copy of one GPO (named by the CN of gpoDN) under
     * logs/gpoPolicies/<session> and logs/gpoPolicies/backup, or, when deleteOnly is false, makes
     * sure the session and domain folders exist. With a null sessionSpecificFolderName only the
     * backup folder is touched.
     */
    public static void deleteLocalFolder(String gpoDN, String domainName, boolean deleteOnly, String sessionSpecificFolderName) throws Exception {
		String gpoCN = StrUtil.getNameFromDN(gpoDN);
		String productHome = System.getProperty("product.home");
		String[] folders = {"gpoPolicies", "gpoPolicyBackup"};


        for (String folderName : folders) {
			// Without a session folder the gpoPolicies path would end in "null", so that folder is
			// skipped entirely.
			if (folderName.equalsIgnoreCase("gpoPolicies") && sessionSpecificFolderName == null) {
				continue;
			}
	
			String baseLocation = productHome + File.separator+"logs" + File.separator + folderName;
			String sourceLocation = baseLocation + (folderName.equalsIgnoreCase("gpoPolicies") ? File.separator + sessionSpecificFolderName  : "") ;
			// For gpoPolicyBackup the source equals the base, and checkInsideFolder rejects the
			// base itself, so the check runs only when a session segment was appended.
			if (!sourceLocation.equals(baseLocation)) {
				checkInsideFolder(baseLocation, sourceLocation);
			}
			// All three levels are checked before anything is deleted or created, so a domainName
			// or CN containing ".." or separators fails here instead of reaching cleanDirectory.
			checkInsideFolder(baseLocation, sourceLocation + File.separator + domainName);
			checkInsideFolder(baseLocation, sourceLocation + File.separator + domainName + File.separator + gpoCN);
			File file = new File(sourceLocation);
			if(file.exists()){
			    sourceLocation = sourceLocation + File.separator + domainName ;
			    file = new File(sourceLocation);
				if (file.exists()) {
					sourceLocation = sourceLocation + File.separator + gpoCN ;
					file = new File(sourceLocation);
					// The GPO folder is emptied first because File.delete only removes empty
					// directories.
					if (file.exists()) {
						FileUtils.cleanDirectory(file);
						file.delete();
					}
				} else if(!deleteOnly) {
					file.mkdir();
				}
			}
			else if(!deleteOnly)
			{
				file.mkdir();
				sourceLocation = sourceLocation + File.separator + domainName;
				file =  new File(sourceLocation);
				file.mkdir();
			}
		}
	}

    public static void deleteHDTUserProfiles(String[] userNames) throws DataAccessException {
    	// comparator 8: NAME in userNames
    	Criteria cr = new Criteria(Column.getColumn("UserFoldersDomainMapping", "NAME"), userNames, 8);
    	CommonUtil.getPersistenceNT().delete(cr);
    }

    /**
     * Copies the GPO from sysvol to the session folder once per session, then groups the lines of
     * its GptTmpl.inf by section title into titleVsValues. The other maps are put into
     * definedGPODetails empty. Returns false when GPT.INI has Version=0, meaning nothing has been
     * configured and the template is not read.
     */
    public static boolean populateSettingsStateTable(JSONObject sessionAndGPODetails, HashMap definedGPODetails, HashMap gpoValues) throws Exception {
		HashMap fileDetails = new HashMap();
		HashMap registryDetails = new HashMap();
		HashMap settingIdVsValues = new HashMap();
		JSONObject restrictedGroupDetails = new JSONObject();
		HashMap serviceIdVsValues = new HashMap();
		Properties titleVsValues = new Properties();

		boolean settingsConfigured = true;
		String gpoLocation = sessionAndGPODetails.getString("gpoLocation");
		String domainName = sessionAndGPODetails.getString("domainName");
		String gpoUniqId = sessionAndGPODetails.getString("uniqId");
		String productHome = System.getProperty("product.home");
		String tempGpoLocation = productHome + File.separator + "logs" + File.separator+ "gpoPolicies" + File.separator +sessionAndGPODetails.getString("sessionSpecificFolderName")+ File.separator + domainName + File.separator+ gpoUniqId;
		checkInsideFolder(productHome + File.separator + "logs" + File.separator + "gpoPolicies", tempGpoLocation);

		// The flag makes the remote copy happen only once; later calls reuse the local files, so
		// local edits are not overwritten.
		if(!(Boolean) gpoValues.get("IS_GPO_FOLDER_COPIED_FROM_NATIVE")) {
			// Preferences folders are emptied before the copy so no files from an earlier copy
			// stay mixed with the new ones.
			clearLocalPreferenceFolder(tempGpoLocation);
			ADHandlerForMgmt.moveFolder(domainName, CommonUtil.ADMIN_LOGIN_ID, gpoLocation, tempGpoLocation);
			gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", true);
			System.out.println("Session specific sysvol folder name for user id : "+sessionAndGPODetails.getLong("loginId") +" is "+sessionAndGPODetails.getString("sessionSpecificFolderName") );
		}

		BufferedReader buffReader = null;
		try {
			buffReader = new BufferedReader(new FileReader(tempGpoLocation + "\\GPT.INI"));
			String line;
			while((line =buffReader.readLine()) != null) {
				if(line.startsWith("Version")) {
					String[] lineWords = line.split("=");
					// Only the first "Version" line decides; a line without "=" would throw here.
					if(lineWords[1].trim().equals("0")) {
						settingsConfigured = false;
					}
					break;
				}
			}
		} finally {
			finallyCloseBufferedReader(buffReader);
		}
		ArrayList settingLines = new ArrayList();

		if(settingsConfigured) {
			String fileLocation = tempGpoLocation + "\\Machine\\Microsoft\\Windows NT\\SecEdit\\GptTmpl.inf";
			File f = new File(fileLocation);
			if(f.exists()) {
				try {
					// Security templates are stored as UTF-16LE, so reading with the platform
					// charset would garble every line.
					buffReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocation),"UTF-16LE"));
					String line;
					while( (line = buffReader.readLine()) != null) {
						if(line.isEmpty()) {
							continue; //proceeding reading the next line if the current line is empty
						}
						if(line.startsWith("[")) { //if line starts with [ then the line is a title
							if(titleVsValues.containsKey(line)) {
								// A section title seen twice keeps appending to the same list,
								// e.g. two "[Registry Values]" blocks become one list.
								settingLines = (ArrayList) titleVsValues.get(line); // to merge values with the same title but comes in different places.
							} else {
								settingLines = new ArrayList();
								titleVsValues.put(line, settingLines);
							}
						} else {
							// Lines before the first title go into the initial list, which is not
							// stored in titleVsValues.
							settingLines.add(line); // add the line to the list of other values of this title
						}
					}
				} finally {
					finallyCloseBufferedReader(buffReader);
				}
			}
		}

		definedGPODetails.put("titleVsValues", titleVsValues);
		definedGPODetails.put("settingIdVsValues", settingIdVsValues);
		definedGPODetails.put("serviceIdVsValues", serviceIdVsValues);
		definedGPODetails.put("restrictedGroupDetails", restrictedGroupDetails);
		definedGPODetails.put("fileDetails", fileDetails);
		definedGPODetails.put("registryDetails", registryDetails);
		return settingsConfigured;
	}

	/**
	 * Throws unless path resolves inside baseFolder. Canonical paths collapse ".." and links, and
	 * the trailing separator keeps a sibling such as "gpoPoliciesX" and the base folder itself
	 * from passing.
	 */
	private static void checkInsideFolder(String baseFolder, String path) throws IOException {
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(base + File.separator)) {
			throw new IOException("Path is outside of " + baseFolder);
		}
	}

	public static void finallyCloseBufferedReader(BufferedReader buffReader){
		try{
			if(buffReader != null){
				buffReader.close();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			logger.log(Level.INFO, "Exception has occured while closing the BufferedReader : "+e);
		}
	}

	/**
	 * Creates an empty security template for a GPO that has none. The Microsoft, Windows NT and
	 * SecEdit folders are created one level at a time on the remote side, the GPO is copied
	 * locally, a default template is written there and then written back to the remote path.
	 * Nothing happens when the remote template already exists.
	 */
	public static void checkAndCreateGptFile(JSONObject sessionAndGPODetails, HashMap gpoValues) throws LocalizedException, Exception {
		String gpoLocation = sessionAndGPODetails.getString("gpoLocation");
		Long loginId = sessionAndGPODetails.getLong("loginId");
		String domainName = (String) sessionAndGPODetails.get("domainName");
		// The domain name is validated before it is used in any remote or local path.
		if (!DomainUtil.isValidDomainName(domainName)) {
			throw new Exception("Invalid DomainName");
		}
		String temp = gpoLocation;
		String tempRemoteGPTLocation = gpoLocation + "\\Machine\\Microsoft\\Windows NT\\SecEdit\\GptTmpl.inf";
		gpoLocation = gpoLocation + "\\Machine\\Microsoft";
		if (!ADHandler.isFolderExists(domainName, loginId, tempRemoteGPTLocation)) {
			if (!ADHandler.isFolderExists(domainName, loginId, gpoLocation)) {
				ADHandler.createFolder(domainName, loginId, gpoLocation);
			}
			gpoLocation = gpoLocation + "\\Windows NT";
			if(!ADHandler.isFolderExists(domainName, loginId, gpoLocation)) {
				ADHandler.createFolder(domainName, loginId, gpoLocation);
			}
			gpoLocation = gpoLocation + "\\SecEdit";
			if(!ADHandler.isFolderExists(domainName, loginId, gpoLocation)) {
				ADHandler.createFolder(domainName, loginId, gpoLocation);
			}
			String tempGpoLocation = System.getProperty("product.home")+ File.separator + "logs" + File.separator+ "gpoPolicies" + File.separator +sessionAndGPODetails.getString("sessionSpecificFolderName") + File.separator + domainName + File.separator +sessionAndGPODetails.get("uniqId");
			checkInsideFolder(System.getProperty("product.home") + File.separator + "logs" + File.separator + "gpoPolicies", tempGpoLocation);
			ADHandlerForMgmt.moveFolder(domainName, loginId, temp, tempGpoLocation);
			tempGpoLocation = tempGpoLocation + "\\Machine\\Microsoft\\Windows NT\\SecEdit\\GptTmpl.inf";
			// The file is opened in append mode below, so it must exist and be empty here for the
			// BOM to come first.
			new File(tempGpoLocation).createNewFile();
			String[] defaultLines = { "[Unicode]", "Unicode=yes", "[Version]", "signature=\"$CHICAGO$\"", "Revision=1" };
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempGpoLocation, true), "UTF-16LE"));
			// The BOM and the "Unicode=yes" header are what mark the file as a UTF-16LE template
			// when it is read.
			bw.write("\ufeff"); // byte order mark, written as FF FE in UTF-16LE
			for (int i = 0; i < defaultLines.length; i++) {
				bw.write(defaultLines[i]);
				bw.newLine();
			}
			bw.flush();
			bw.close();
			// The local copy was just refreshed, so populateSettingsStateTable must not copy the
			// folder again.
			gpoValues.put("IS_GPO_FOLDER_COPIED_FROM_NATIVE", true);
			ADHandler.writeToFile(domainName, loginId, tempGpoLocation, tempRemoteGPTLocation);
			System.out.println("Session specific sysvol folder name for user id : " + loginId + " is " + sessionAndGPODetails.getString("sessionSpecificFolderName") );
		}
	}

	/**
	 * Refreshes the local copy of the GPO from sysvol regardless of the copied flag.
	 */
	public static void copyGpoSettingFilesToLocal(JSONObject sessionAndGPODetails) throws LocalizedException, Exception {
		String domainName = sessionAndGPODetails.getString("domainName");
		String tempGpoLocation = System.getProperty("product.home")+ File.separator + "logs" + File.separator+ "gpoPolicies" + File.separator +sessionAndGPODetails.getString("sessionSpecificFolderName") + File.separator + domainName + File.separator+sessionAndGPODetails.getString("uniqId");
		checkInsideFolder(System.getProperty("product.home") + File.separator + "logs" + File.separator + "gpoPolicies", tempGpoLocation);
		clearLocalPreferenceFolder(tempGpoLocation);
		ADHandlerForMgmt.moveFolder(domainName, sessionAndGPODetails.getLong("loginId"), sessionAndGPODetails.getString("gpoLocation"), tempGpoLocation);
	}

	/**
	 * Only Machine/Preferences and User/Preferences are emptied; the folders themselves stay. An
	 * IOException is logged and not passed on.
	 */
	public static void clearLocalPreferenceFolder(String localGpoLocation) throws Exception {
		try {
			String[] subFolders = { "Machine", "User" };
			for (String subfolder : subFolders) {
				File file = new File(localGpoLocation + File.separator + subfolder + File.separator + "Preferences");
				if (file.exists()) {
					FileUtils.cleanDirectory(file);
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Picks a seven or eight digit number, 1000000 to 10000000, whose folder does not yet exist
	 * under gpoPolicies. The folder is not created here, so two callers may pick the same name
	 * before either creates it.
	 */
	public static String getSessionSpecificFolderName() {
		// The string "null" is returned when the lookup fails.
		String uniqueFolderPath = "null";
		try {
			String gpoPoliciesFolderPath = new StringBuilder(System.getProperty("product.home")).
					append(File.separator).append("logs").append(File.separator).
					append("gpoPolicies").append(File.separator).toString();
			int randomNumber;
			File file;
			do {
				// Math.random() is in [0,1), so the product is below 9000001 and the cast gives at
				// most 10000000.
				randomNumber = (int)(Math.random() * 9000001 + 1000000);
				file = new File(gpoPoliciesFolderPath + randomNumber);
			} while (file.exists());
			uniqueFolderPath = String.valueOf(randomNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uniqueFolderPath;
	}

	/**
	 * Returns all columns of rows where columnName equals folderId (comparator 0), optionally
	 * sorted ascending. Returns null when the query fails.
	 */
	public static DataObject getSubFoldersAndSecuritySettingsDO(String tableName, String columnName, String sortColumn, Long folderId) throws Exception{
		DataObject dataObj =null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(tableName, columnName), folderId, 0));
			if(sortColumn != null) {
				sq.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), true));
			}
			dataObj = CommonUtil.getPersistence().get(sq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}

	/**
	 * Builds an SDDL string: sddlPrefix followed by all deny ACEs, then all allow ACEs, each
	 * "(type;inheritance;rights;;;trustee)". Rows flagged isTemp are left out. On any error the
	 * partly built value or just the prefix is returned.
	 */
	public static String getSDDL(String sddlPrefix, JSONObject securityDescriptor) {
		String value = sddlPrefix;
		try {
			// Well-known SIDs are mapped to their SDDL alias from this table; unknown SIDs are
			// written as the SID itself.
			DataObject trusteeDO = CommonUtil.getPersistence().get("TrusteeValueMapping",(Criteria) null);
			JSONArray trusteeRows = securityDescriptor.getJSONArray("trusteeRows");
			JSONObject sdDetails = securityDescriptor.getJSONObject("sdDetails");
			JSONObject inheritTypes = securityDescriptor.getJSONObject("appliesTo");
			JSONObject aceTypes = securityDescriptor.getJSONObject("aceTypes");
			JSONObject basicPermissions = securityDescriptor.getJSONObject("basicPermissions");
			JSONObject advancedPermissions = securityDescriptor.getJSONObject("advancedPermissions");

			ArrayList denyAces = new ArrayList();
			ArrayList allowAces = new ArrayList();
			for (int i = 0; i < trusteeRows.length(); i++) {
				String ace = new String();
				JSONObject trusteeRow = trusteeRows.getJSONObject(i);
				if(trusteeRow.has("isTemp") && trusteeRow.getBoolean("isTemp")){
					continue;
				}
				String sid = trusteeRow.getString("trusteeId");
				JSONArray basicPermissionIds = trusteeRow.getJSONArray("basicPermissionId");
				JSONArray advancedPermissionIds = trusteeRow.getJSONArray("advancedPermissionId");
				ArrayList selectedBasicPerms = (ArrayList) FcJSONUtility.JSONArrayToList(basicPermissionIds);
				ArrayList selectedAdvancedPerms = (ArrayList) FcJSONUtility.JSONArrayToList(advancedPermissionIds);
				Long aceTypeId = trusteeRow.getLong("aceTypeId");
				Long appliesToId = trusteeRow.getLong("appliesTo");

				String allowOrDeny = "";
				allowOrDeny = aceTypes.getJSONObject(aceTypeId.toString()).getString("accessString");
				String inheritance = "";
				if(sdDetails.getBoolean("hasAppliesToColumn")){
					inheritance = inheritTypes.getJSONObject(appliesToId.toString()).getString("accessString");
				}
				String permissions = "";
				Long permAccessMask = 0L;
				boolean useAccessMask = false;
				// Permissions implied by a selected basic permission are dropped from both lists
				// so their rights are not repeated, e.g. a full-control entry removes the read and
				// write entries it includes.
				for (int permIndex = 0; permIndex < selectedBasicPerms.size(); permIndex++) {
					Object basicPermId = selectedBasicPerms.get(permIndex);
					JSONObject basicPerm = basicPermissions.getJSONObject(basicPermId.toString());
					JSONArray onSelectPermissions = basicPerm.getJSONArray("onSelectPermissions");
					for (int j = 0; j < onSelectPermissions.length(); j++) {
						Object dPerm = onSelectPermissions.get(j);
						selectedAdvancedPerms.remove(dPerm.toString());
						selectedBasicPerms.remove(dPerm.toString());
					}
				}
				Iterator itr = selectedBasicPerms.iterator();
				// If any remaining permission has no access string, rights are written as one hex
				// mask for the whole ACE instead of letter codes.
				while (itr.hasNext() && !useAccessMask) {
					Object basicPermId = itr.next();
					JSONObject basicPerm = basicPermissions.getJSONObject(basicPermId.toString());
					if(basicPerm.getString("accessString").isEmpty()){
						useAccessMask = true;
					}
				}
				itr = selectedAdvancedPerms.iterator();
				while (itr.hasNext() && !useAccessMask) {
					Object advancedPermId = itr.next();
					JSONObject advancedPerm = advancedPermissions.getJSONObject(advancedPermId.toString());
					if(advancedPerm.getString("accessString").isEmpty()){
						useAccessMask = true;
					}
				}
				for (int permIndex = 0; permIndex < selectedBasicPerms.size(); permIndex++) {
					Object basicPermId = selectedBasicPerms.get(permIndex);
					JSONObject basicPerm = basicPermissions.getJSONObject(basicPermId.toString());
					String accesStr = basicPerm.getString("accessString");
					if(!useAccessMask && !permissions.contains(accesStr)){
						if(!permissions.isEmpty()){
							// Access strings are made of two-letter rights, so only pairs not
							// already present are appended, e.g. "RPWP" then "RPLC" gives
							// "RPWPLC".
							for (int index=0; index<=accesStr.length()-1; index = index+2){
								String temp = accesStr.substring(index, index+2);
								if(!permissions.contains(temp)){
									permissions = permissions + temp;
								}
							}
						} else {
							permissions = permissions + accesStr;
						}
					} else if (useAccessMask) {
						Long accessMask = basicPerm.getLong("accessMask");
						if(permAccessMask.compareTo(0L) != 0){
							permAccessMask = new Long(permAccessMask | accessMask);
						} else {
							permAccessMask = accessMask;
						}
					}
				}
				itr = selectedAdvancedPerms.iterator();
				while (itr.hasNext()) {
					Object advancedPermId = itr.next();
					JSONObject advancedPerm = advancedPermissions.getJSONObject(advancedPermId.toString());
					String accessString = advancedPerm.getString("accessString");
					if(!useAccessMask && !permissions.contains(accessString) ){
						permissions = permissions + accessString;
					} else if (useAccessMask) {
						Long accessMask = advancedPerm.getLong("accessMask");
						if(permAccessMask.compareTo(0L) != 0){
							permAccessMask =  new Long(permAccessMask | accessMask);
						} else {
							permAccessMask =  accessMask;
						}
					}
				}
				if(useAccessMask) {
					// Masks are ORed together, e.g. 0x1 and 0x4 give "0x5".
					permissions = "0x" + Long.toHexString(permAccessMask);
				}
				String trustee = "";
				Row wellDefined = trusteeDO.getRow("TrusteeValueMapping",new Criteria(Column.getColumn("TrusteeValueMapping", "SID_STRING"), sid, 0));
				if (wellDefined == null) {
					trustee = sid;
				} else {
					String trusteeString = (String) wellDefined.get("VALUE");
					if(!trusteeString.isEmpty()) {
						trustee = trusteeString;
					} else {
						trustee = (String) wellDefined.get("SID_STRING");
					}
				}
				ace = "(" + allowOrDeny + ";" + inheritance + ";" + permissions + ";;;" + trustee + ")";
				// Any type other than "A" is put with the deny ACEs, which are written first.
				if(allowOrDeny.equalsIgnoreCase("A")) {
					allowAces.add(ace);
				} else {
					denyAces.add(ace);
				}
			}
			Iterator denyItr = denyAces.iterator();
			while(denyItr.hasNext()) {
				value = value + denyItr.next();
			}
			Iterator allowItr = allowAces.iterator();
			while (allowItr.hasNext()) {
				value = value + allowItr.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns column details, rows and ids for a folder or a GPO settings listener, filtered to
	 * entries whose name contains searchText ignoring case. With an empty searchText the
	 * unfiltered rows are returned. On error an empty object is returned.
	 */
	public static JSONObject getSecuritySearchResult(String searchText, Long folderId, String sessionId, String gpoGuid, Integer folderType, GPOMgmtBean gpoMgmtBean) {
		JSONObject rhsDetails = new JSONObject();
		try {
			JSONArray rowDetails = null;
			JSONArray colDetails = null;
			JSONArray settingOrObjectIds = new JSONArray();
			HashMap idVsRows = null;
			TreeMap nameVsId = null;
			if(folderType == GPOConstants.ALL_FOLDERS_TYPE) {
				Properties searchDetails = gpoMgmtBean.getFolderSearchDetails(folderId);
				nameVsId = (TreeMap)searchDetails.get("nameVsFolderId");
				idVsRows = (HashMap)searchDetails.get("IdVsRowDetails");
				rowDetails = (JSONArray)searchDetails.get("rowDetails");
				// colDetails are copied here because curText is written into the first column
				// below, and the cached details from the bean must stay unchanged.
				colDetails = new JSONArray(((JSONArray)searchDetails.get("colDetails")).toString());
			} else {
				HashMap gpoGuidVsValues = gpoMgmtBean.getGPOsInSession(sessionId);
				HashMap gpoValues = (HashMap)gpoGuidVsValues.get(gpoGuid);
				HashMap folderTypeVsListener = (HashMap) gpoValues.get("LISTENERS");
				GPOSettingsMgmt iGPOMgmt =(GPOSettingsMgmt)folderTypeVsListener.get(folderType);
				idVsRows = iGPOMgmt.getIdVsRowDetails();
				nameVsId = iGPOMgmt.getNameVsId();
				rowDetails = iGPOMgmt.getRowDetails();
				settingOrObjectIds = iGPOMgmt.getSettingOrObjectIDs();
				colDetails = iGPOMgmt.getColDetails();
			}

			if(!searchText.isEmpty()) {
				rowDetails = new JSONArray();
				settingOrObjectIds = new JSONArray();
				// nameVsId is a TreeMap, so matches come out in name order.
				for(Object e : nameVsId.entrySet()) {
					Map.Entry<String, Long> entry = (Map.Entry<String, Long>) e;
					String name = entry.getKey();
					if(name.toLowerCase().contains(searchText.toLowerCase())) {
						rowDetails.put((JSONObject) idVsRows.get(entry.getValue()));
						settingOrObjectIds.put(entry.getValue());
					}
				}
				for(int i = 0; i < colDetails.length(); i++) {
					JSONObject colDetail = colDetails.getJSONObject(i);
					if(i == 0) {
						if(!searchText.isEmpty())
							colDetail.put("curText", searchText);
					}
				}
			}
			rhsDetails.put("colDetails", colDetails);
			rhsDetails.put("rowDetails", rowDetails);
			rhsDetails.put("settingIdsOrObjectIds", settingOrObjectIds);
			rhsDetails.put("msg", "success");
			rhsDetails.put("msgType", "success");
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rhsDetails;
	}

    /**
     * Returns msg and msgType for the UI. The success keys are set before the folder is created,
     * so a failure overwrites them. An unexpected non-localized exception still returns "success".
     */
    public static JSONObject createNewFolder(String path, String domainName, AdventNetResourceBundle rb)
    {
        JSONObject result = new JSONObject();
        try
        {

            // These are written first on purpose. Moving them below createFolder would leave an
            // empty object when the call throws a non-localized exception.
            result.put("msg", "success");
            result.put("msgType", "success");
            ADHandler.createFolder(domainName, CommonUtil.ADMIN_LOGIN_ID, path);

        }
        catch (LocalizedException le)
        {
            try
            {
                // An existing folder is told apart by matching this error text. msg stays
                // "success", so the caller sees only msgType "alreadyExists". A change in the
                // wording of the error would turn it into a plain error.
                if (le.getErrorMsgString().contains("Cannot create a file when that file already exists"))
                {
                    result.put("msgType", "alreadyExists");
                }
                else
                {
                    result.put("msg", le.getMessage(rb));
                    result.put("msgType", "error");
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds a component to uiOrder and fills in its "securityDescriptor" object in place. Nothing
     * is returned. The component is appended before any lookup, so a failure later still leaves a
     * bare edit button in uiOrder, without securityDescriptor.
     */
    public static void getSecurityDescriptorDetails(long uniqCompId, boolean state, JSONArray uiOrder, HashMap valueMap, String sddlPrefix, String sidTableName, AdventNetResourceBundle rb, String domainName)
    {
        try
        {

            JSONObject sDComponent = new JSONObject();
            sDComponent.put("compTypeId", 14);
            sDComponent.put("uniqCompId", uniqCompId);
            sDComponent.put("buttonValue", rb.getString("admp.gpo_mgmt.security.i18n.edit_security"));
            uiOrder.put(sDComponent);

            // Every later lookup filters this one DataObject in memory. Rows it did not load will
            // look like missing data.
            DataObject sDComponents = GPOMgmtUtil.getDatObjectForSD(uniqCompId, true);

            JSONObject sdDetails = new JSONObject();
            Row sdRow = sDComponents.getRow("SecurityDescriptorDetails");

            long secDescId = (Long) sdRow.get("SECURITY_DESCRIPTOR_ID");
            boolean hasAdvanced = (Boolean) sdRow.get("HAS_ADVANCED");
            boolean hasAppliesToColumn = (Boolean) sdRow.get("HAS_APPLIES_TO");
            String sdTitle = sdRow.get("TITLE_I18N_KEY").toString();
            sdDetails.put("secDescId", secDescId);
            sdDetails.put("hasAdvanced", hasAdvanced);
            sdDetails.put("hasAppliesToColumn", hasAppliesToColumn);
            sdDetails.put("sdTitle", sdTitle);

            //Get all the security permission values
            DataObject permissionValueDO = CommonUtil.getPersistence().get("PermissionValueMapping", (Criteria) null);

            //Get the details of the permissions of the security descriptor
            JSONObject basicPermissionIdVsValues = new JSONObject();
            JSONObject advancedPermissionIdVsValues = new JSONObject();
            JSONObject accessStringVsBasicPermissionId = new JSONObject();
            JSONObject accessStringVsAdvancedPermId = new JSONObject();

            HashMap<Long, Long> accessMaskVsBasicPermId = new HashMap<Long, Long>();
            HashMap<Long, Long> accessMaskVsAdvancedPermId = new HashMap<Long, Long>();

            // Each permission is indexed four ways: by id for display, and by access string and by
            // access mask so SDDL can be mapped back to ids. Basic and advanced permissions go
            // into separate maps.
            Iterator iter = sDComponents.getRows("SDPermissionsMapping", new Criteria(Column.getColumn("SDPermissionsMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));
            while (iter.hasNext())
            {
                Row permRow = (Row) iter.next();
                JSONObject permissionProps = new JSONObject();

                Long permissionId = (Long) permRow.get("PERMISSION_ID");

                boolean isAdvanced = (Boolean) permRow.get("IS_ADVANCED_PERMISSION");
                permissionProps.put("isDefault", permRow.get("IS_DEFAULT"));

                Integer priority = (Integer) permRow.get("PRIORITY");

                // PRIORITY 1 marks the full-control permission, one for the advanced set and one
                // for the basic set. If several rows share priority 1, the last one read wins.
                if (isAdvanced && priority.equals(1))
                {
                    sdDetails.put("advanced_fullcontrol_id", permissionId);

                }
                else if (priority.equals(1))
                {
                    sdDetails.put("basic_fullcontrol_id", permissionId);
                }

                long configId = (Long) permRow.get("CONFIG_ID");
                // permRow is reused here for the value row. From this point ACCESS_STRING and
                // ACCESS_MASK come from PermissionValueMapping, not from SDPermissionsMapping.
                permRow = permissionValueDO.getRow("PermissionValueMapping", new Criteria(Column.getColumn("PermissionValueMapping", "CONFIG_ID"), configId, 0));
                permissionProps.put("text", rb.getString(permRow.get("TEXT_I18N_KEY").toString()));
                Long accessMask = (Long) permRow.get("ACCESS_MASK");
                permissionProps.put("accessMask", accessMask);
                permissionProps.put("accessString", permRow.get("ACCESS_STRING"));

                Iterator childPermissions = sDComponents.getRows("PermissionsMapping", new Criteria(Column.getColumn("PermissionsMapping", "PERMISSION_ID"), permissionId, 0));

                JSONArray onSelectAccessMask = new JSONArray();
                JSONArray onUnSelectAccessMask = new JSONArray();
                while (childPermissions.hasNext())
                {
                    Row childPerm = (Row) childPermissions.next();
                    // MAPPING_TYPE 1 adds the child only when the permission is selected, 2 only
                    // when it is unselected, and 3 in both cases.
                    int mappingType = (Integer) childPerm.get("MAPPING_TYPE");
                    if (mappingType == 1 || mappingType == 3)
                    {
                        onSelectAccessMask.put(childPerm.get("CHILD_PERMISSION_ID"));
                    }
                    if (mappingType == 2 || mappingType == 3)
                    {
                        onUnSelectAccessMask.put(childPerm.get("CHILD_PERMISSION_ID"));
                    }
                }
                permissionProps.put("onSelectPermissions", onSelectAccessMask);
                permissionProps.put("onUnSelectPermissions", onUnSelectAccessMask);

                if (!isAdvanced)
                {
                    basicPermissionIdVsValues.put(permissionId.toString(), permissionProps);
                    String accessStrings = (String)permRow.get("ACCESS_STRING");
                    // A basic permission can cover several comma-separated access strings, and
                    // each one maps to the same id. For example, "A,B" maps both A and B to this
                    // permission. Advanced permissions are stored as a single whole string.
                    if (accessStrings.contains(","))
                    {
                        String[] accessStringArray = accessStrings.split(",");
                        for (String accessString : accessStringArray)
                        {
                            accessStringVsBasicPermissionId.put(accessString, permissionId);
                        }
                    }
                    else
                    {
                        accessStringVsBasicPermissionId.put(accessStrings, permissionId);
                    }
                    // Permissions without a mask are left out of the mask maps, so they can only
                    // be matched by their string. A duplicate mask keeps the last id read.
                    if (accessMask != null)
                    {
                        accessMaskVsBasicPermId.put(accessMask, permissionId);
                    }
                }
                else
                {
                    advancedPermissionIdVsValues.put(permissionId.toString(), permissionProps);
                    accessStringVsAdvancedPermId.put((String) permRow.get("ACCESS_STRING"), permissionId);
                    if (accessMask != null)
                    {
                        accessMaskVsAdvancedPermId.put(accessMask, permissionId);
                    }
                }
            }

            JSONObject appliesToIdVsValues = new JSONObject();
            JSONObject stringVsAppliesTo = new JSONObject();
            // Applies-to options are loaded only when the descriptor has that column. Otherwise
            // both maps stay empty, which the SDDL parser receives as is.
            if (hasAppliesToColumn)
            {
                iter = sDComponents.getRows("SDAppliesToMapping", new Criteria(Column.getColumn("SDAppliesToMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));
                while (iter.hasNext())
                {
                    Row appliesTo = (Row) iter.next();
                    JSONObject appliesToProps = new JSONObject();
                    String appliesToId = appliesTo.get("APPLIESTO_ID").toString();
                    appliesToProps.put("isDefault", appliesTo.get("IS_DEFAULT"));
                    appliesToProps.put("text", rb.getString(appliesTo.get("VAL_TEXT").toString()));
                    appliesToProps.put("accessString", appliesTo.get("VALUE"));
                    stringVsAppliesTo.put((String)appliesTo.get("VALUE"),appliesToId);
                    appliesToIdVsValues.put(appliesToId, appliesToProps);
                }
            }

            JSONObject aceTypeIdVsValues = new JSONObject();
            JSONObject stringVsAceTypeId = new JSONObject();
            iter = sDComponents.getRows("SDACETypeMapping", new Criteria(Column.getColumn("SDACETypeMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));
            while (iter.hasNext())
            {
                Row aceTypeRow = (Row) iter.next();

                JSONObject aceTypeProps = new JSONObject();
                String aceTypeId = aceTypeRow.get("ACETYPE_ID").toString();
                aceTypeProps.put("isDefault", aceTypeRow.get("IS_DEFAULT"));
                aceTypeProps.put("text", rb.getString(aceTypeRow.get("VAL_TEXT").toString()));
                aceTypeProps.put("accessString", aceTypeRow.get("VALUE"));
                stringVsAceTypeId.put((String)aceTypeRow.get("VALUE"),aceTypeId);
                aceTypeIdVsValues.put(aceTypeId, aceTypeProps);
            }

            JSONArray trusteeRows = new JSONArray();
            // A saved permission value is shown only when state is true and isPermissionDefined is
            // true. The cast fails with an exception if that key is missing while state is true,
            // and the whole descriptor is then skipped. In every other case the default trustees
            // come from the tables.
            if (state && (Boolean) valueMap.get("isPermissionDefined"))
            {
                // The saved SDDL is stored in valueMap under the key "uniqId_" followed by the
                // component id. For example, component 42 uses the key "uniqId_42".
                String permission= (String) valueMap.get("uniqId_"+uniqCompId);
                trusteeRows = parseSDDLforUI(permission,sddlPrefix, sidTableName, stringVsAceTypeId, stringVsAppliesTo, 
                    accessStringVsBasicPermissionId, accessStringVsAdvancedPermId,  accessMaskVsBasicPermId,
                    accessMaskVsAdvancedPermId, basicPermissionIdVsValues, advancedPermissionIdVsValues);
            }
            else
            {
                Iterator trusteeRowsItr = sDComponents.getRows("SDTrusteeACEMapping", new Criteria(Column.getColumn("SDTrusteeACEMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0));

                while (trusteeRowsItr.hasNext())
                {
                    JSONObject trusteeRow = new JSONObject();
                    Row trustee = (Row) trusteeRowsItr.next();

                    long aceTypeId = (Long) trustee.get("ACETYPE_ID");
                    long appliestoId = (Long) trustee.get("APPLIESTO_ID");
                    long trusteeId = (Long) trustee.get("TRUSTEE_ID");

                    trustee = sDComponents.getRow("TrusteeValueMapping", new Criteria(Column.getColumn("TrusteeValueMapping", "TRUSTEE_ID"), trusteeId, 0));
                    String sidString = trustee.get("SID_STRING").toString();
                    String name = trustee.get("TRUSTEE_NAME").toString();

                    JSONArray basicPermissionsList = new JSONArray();
                    JSONArray advancedPermissionsList = new JSONArray();
                    //Get the permissions set for this trustee
                    Iterator permRows = sDComponents.getRows("SDTrusteePermissionMapping", new Criteria(Column.getColumn("SDTrusteePermissionMapping", "TRUSTEE_ID"), trusteeId, 0));
                    while (permRows.hasNext())
                    {
                        // trustee is reused for each permission row. The ACE type, applies-to, SID
                        // and name were already read into locals, so overwriting it here is
                        // harmless.
                        trustee = (Row) permRows.next();
                        Long trusteePermId = (Long) trustee.get("PERMISSION_ID");

                        Criteria isAdvancedCheck = new Criteria(Column.getColumn("SDPermissionsMapping", "SECURITY_DESCRIPTOR_ID"), secDescId, 0);
                        isAdvancedCheck = isAdvancedCheck.and(new Criteria(Column.getColumn("SDPermissionsMapping", "PERMISSION_ID"), trusteePermId, 0));

                        // The basic or advanced flag is not stored on the trustee mapping, so it
                        // is looked up from the descriptor's permission row. If that row is
                        // missing, the lookup throws.
                        Boolean isAdvancedPermTrustee = (Boolean) sDComponents.getRow("SDPermissionsMapping", isAdvancedCheck).get("IS_ADVANCED_PERMISSION");

                        if (isAdvancedPermTrustee)
                        {
                            advancedPermissionsList.put(trusteePermId);
                        }
                        else
                        {
                            basicPermissionsList.put(trusteePermId);
                        }
                    }
                    JSONObject selectedList = new JSONObject();
                    selectedList.put(sidString, name);
                    trusteeRow.put("name", name);
                    trusteeRow.put("trusteeId", sidString);
                    trusteeRow.put("selectedList", selectedList);
                    trusteeRow.put("basicPermissionId", basicPermissionsList);
                    trusteeRow.put("advancedPermissionId", advancedPermissionsList);
                    trusteeRow.put("aceTypeId", aceTypeId);
                    trusteeRow.put("appliesTo", appliestoId);
                    String permString = getPermissionStringForUI(basicPermissionsList, advancedPermissionsList, basicPermissionIdVsValues, advancedPermissionIdVsValues);
                    // permString is set only when it is non-empty, so the UI has to allow for the
                    // key being absent.
                    if(permString.length()>0)
                    {
                        trusteeRow.put("permString", permString);
                    }
                    trusteeRows.put(trusteeRow);
                }
            }
            // Only the final trustee row gets isLast, presumably so the UI can style it. An empty
            // list gets no flag at all.
            if (trusteeRows.length() > 0)
            {
                int trusteesSize = trusteeRows.length();
                for(int tIndex=0;tIndex<trusteesSize;tIndex++)
                {
                    JSONObject trustee=trusteeRows.getJSONObject(tIndex);
                    if (tIndex==(trusteesSize - 1))
                    {
                        trustee.put("isLast", true);
                    }
                }
            }

            JSONArray filterValues=new JSONArray();
            JSONObject filterValue = new JSONObject();
            // Labels here are i18n keys left for the client to resolve, unlike the permission
            // texts above, which are already resolved through rb. The empty value means "all".
            filterValue.put("label", "admp.common.text.all");
            filterValue.put("value", "");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.users");
            filterValue.put("value", "users");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.groups");
            filterValue.put("value", "groups");
            filterValues.put(filterValue);
            filterValue = new JSONObject();
            filterValue.put("label", "admp.common.text.computers");
            filterValue.put("value", "computers");
            filterValues.put(filterValue);

            JSONObject trusteePopupDetails = new JSONObject();
            trusteePopupDetails.put("defaultSelObjsTxt", "jsp.search_main_page.any_security_principal");
            JSONObject popupDetails = new JSONObject();
            trusteePopupDetails.put("popupDetails", popupDetails);
            trusteePopupDetails.put("domainName", domainName);
            popupDetails.put("returnAs", "trusteesList");
            popupDetails.put("popupId", PopupSelectionConstants.USER_GROUP_COMPUTER_SELECTION_POPUP);
            popupDetails.put("popupObjectId", PopupSelectionConstants.MULTIPLE_AD_OBJECTS);
            popupDetails.put("TITLE", "jsp.search_main_page.choose_the_user_group_or_computer");
            popupDetails.put("filterValues", filterValues);

            JSONObject securityDescriptor = new JSONObject();
            securityDescriptor.put("sdDetails", sdDetails);
            securityDescriptor.put("basicPermissions", basicPermissionIdVsValues);
            securityDescriptor.put("advancedPermissions", advancedPermissionIdVsValues);
            securityDescriptor.put("aceTypes", aceTypeIdVsValues);
            securityDescriptor.put("appliesTo", appliesToIdVsValues);
            securityDescriptor.put("trusteeRows", trusteeRows);
            securityDescriptor.put("trusteePopupDetails", trusteePopupDetails);

            sDComponent.put("securityDescriptor", securityDescriptor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static JSONArray parseSDDLforUI(String sddl,
	                         String sddlPrefix,
		                 String sidTableName,
		                 JSONObject stringVsAceTypeId,
		                 JSONObject stringVsAppliesTo,
		                 JSONObject accessStringVsBasicPermissionId,
		                 JSONObject accessStringVsAdvancedPermId,
		                 HashMap<Long,Long> accessMaskVsBasicPermId,
		                 HashMap<Long,Long> accessMaskVsAdvancedPermId,
		                 JSONObject basicPermIdVsValues,
		                 JSONObject advancedPermIdVsValues)  {
	JSONArray trusteeRows = new JSONArray();
	try {
	    DataObject trusteeKeys = CommonUtil.getPersistence().get("TrusteeValueMapping", (Criteria) null);
	    int i = 0;
	    // The DACL runs from sddlPrefix up to the "S:" SACL marker, or to the end of the string
	    // when there is no SACL. If the prefix is missing, the result is an empty array.
	    int daclIndex = sddl.indexOf(sddlPrefix);
	    String dacl = "";
	    if(daclIndex!=-1) {
		if(sddl.contains("S:")) {
		    // This assumes "S:" comes after the prefix. If it came earlier, substring would throw,
		    // the catch below would fire, and whatever rows were parsed so far would be returned.
		    dacl = sddl.substring(daclIndex,sddl.indexOf("S:"));
		}
		else {
		    dacl = sddl.substring(daclIndex);
		}
		if(dacl.contains("(")) {
		    i = 0;
		    DataObject sidDO = CommonUtil.getPersistenceNT().get(sidTableName, (Criteria) null);
		    char da[] = dacl.toCharArray();
		    // Each '(' marks the start of an ACE, and the matching ')' closes it. One row is
		    // produced per ACE, taking fields 0 (ACE type), 1 (applies-to flags), 2 (rights) and 5
		    // (trustee) of the ';'-separated parts.
		    for(int j=i;j<da.length;j++) {
			JSONObject trusteeRow = new JSONObject();     //Each row represents a trustee
			if(da[j]=='(') {
			    i = j;
			}
			if(da[j]==')') {
			    String ace = dacl.substring(i+1, j);
		            JSONArray basicPermList = new JSONArray();
			    JSONArray advancedPermList = new JSONArray();
			    String aceComp[] = ace.split(";");
			    String appliesTo = null;
			    for(int k=0;k<aceComp.length;k++) {
				if(k==0) {
				    trusteeRow.put("aceTypeId",stringVsAceTypeId.get(aceComp[k]));
				}
				else if(k==1) {
				    if(aceComp[k].length()>0) {
					appliesTo = aceComp[k];
					trusteeRow.put("appliesTo",stringVsAppliesTo.get(appliesTo));
				    }
				    else {
					// An empty applies-to field is stored as -1.
					trusteeRow.put("appliesTo",-1);
				    }
				}
				else if(k==2) {
				    String perm = aceComp[k];
		                    if(perm.startsWith("0x")) {
					Long permLongValue = Long.parseLong(perm.substring(2),16);
				        if(accessMaskVsBasicPermId.containsKey(permLongValue)) {
					    basicPermList.put(accessMaskVsBasicPermId.get(permLongValue));
					}
			    		else if(accessMaskVsAdvancedPermId.containsKey(permLongValue)) {
					    advancedPermList.put(accessMaskVsAdvancedPermId.get(permLongValue));
					} 
					else {//Permission is combination of many permissions
					    Set accessMasksEntries = accessMaskVsBasicPermId.entrySet();
					    for(Object accessMaskEntry : accessMasksEntries) {
						Map.Entry m = (Map.Entry) accessMaskEntry;
						Long accessMask = (Long)m.getKey();
						// A basic or advanced permission is reported when every bit of its mask is
						// set in the ACE mask. For example, ACE mask 0x7 matches masks 0x1, 0x2,
						// 0x4, 0x3 and so on. removeDependentPermissions later trims the basic
						// list.
						if(Long.valueOf(permLongValue & accessMask).equals(accessMask)) {
						    basicPermList.put(accessMaskVsBasicPermId.get(accessMask));
						}
					    }
					    accessMasksEntries = accessMaskVsAdvancedPermId.entrySet();
					    for(Object accessMaskEntry : accessMasksEntries) {
						Map.Entry m = (Map.Entry) accessMaskEntry;
						Long accessMask = (Long)m.getKey();
						if(Long.valueOf(permLongValue & accessMask).equals(accessMask)) {
						    advancedPermList.put(accessMaskVsAdvancedPermId.get(accessMask));
						}
					    }
					}
				    }
				    else if(accessStringVsBasicPermissionId.has(perm)) {
					// This access string with container inherit ("CI") is forced to basic id 23
					// rather than taking the id from the lookup table.
					if(perm.equalsIgnoreCase("CCSWWPLORC") && appliesTo!=null && appliesTo.equalsIgnoreCase("CI")) {
					    //Notification Register exists in both basic and advanced permissions; report it as basic
					    basicPermList.put(23);  //Notification Register perm - basic Id is 23
					}
					else {
					    basicPermList.put(accessStringVsBasicPermissionId.get(perm));
					}
				    }
				    else if(accessStringVsAdvancedPermId.has(perm)) {
					advancedPermList.put(accessStringVsAdvancedPermId.get(perm));
				    }
				    else {//Permission is combination of many permissions
					Iterator<String> accessString = accessStringVsBasicPermissionId.keys();
					while(accessString.hasNext()) {
					    String actual = accessString.next();
					    boolean flag = false;
					    // An access string is split into two-character rights, for example "CCSW"
					    // becomes "CC" and "SW". The permission matches only if the ACE rights
					    // string contains every pair. The pair order in the ACE is not checked.
					    for(int index=0;index<=actual.length()-1;index+=2) {
						String sub = actual.substring(index,index+2); 
						if(perm.contains(sub)) {
						    flag=true;
						}
						else {
						    flag=false;
						    break;
						}
					    }
					    if(flag) {
						basicPermList.put(accessStringVsBasicPermissionId.get(actual));
					    }
					}
					accessString = accessStringVsAdvancedPermId.keys();
					while(accessString.hasNext()) {
					    String actual = accessString.next();
					    boolean flag = false;
					    for(int index=0;index<=actual.length()-1;index+=2) {
						String sub = actual.substring(index,index+2); 
						if(perm.contains(sub)) {
						    flag=true;
						}
						else {
						    flag=false;
						    break;
						}
					    }
					    if(flag) {
						advancedPermList.put(accessStringVsAdvancedPermId.get(actual));
					    }
					}
				    }
				    removeDependentPermissions(basicPermList, basicPermIdVsValues, accessMaskVsBasicPermId);    //Drop basic permissions implied by a broader one in the list
				    String permString = getPermissionStringForUI(basicPermList, advancedPermList, basicPermIdVsValues, advancedPermIdVsValues);
				    if(permString.length()>0) {
					trusteeRow.put("permString", permString);
				    }
				    trusteeRow.put("basicPermissionId", basicPermList);
				    trusteeRow.put("advancedPermissionId", advancedPermList);
				}
				else if(k==5) {
				    String trustee = aceComp[k];
				    String name = null;
				    if(!trustee.startsWith("S-")) {
					// A trustee given as an alias rather than an "S-" SID is resolved through
					// TrusteeValueMapping to its SID and name. If no mapping row exists, r is null
					// and parsing stops in the catch.
					Row r = trusteeKeys.getRow("TrusteeValueMapping", new Criteria(Column.getColumn("TrusteeValueMapping", "VALUE"), trustee, 0));
					name = (String)r.get("TRUSTEE_NAME");
					trustee = (String)r.get("SID_STRING");
				    }
				    else {
					Row r = trusteeKeys.getRow("TrusteeValueMapping", new Criteria(Column.getColumn("TrusteeValueMapping", "SID_STRING"), trustee, 0));
					if(r!=null) {
					    name = (String)r.get("TRUSTEE_NAME");
					}
					else if(sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), trustee, 0))!=null) {
					    name = (String)sidDO.getRow(sidTableName, new Criteria(Column.getColumn(sidTableName, "SID_STRING"), trustee, 0)).get("DISPLAY_NAME");
					}
					else {
					    name = trustee;
					    logger.log(Level.INFO, "Unable to resolve SID String "+trustee);
					}
				    }
				    if(name!=null) {
				        trusteeRow.put("name", name);
				    }
				    trusteeRow.put("trusteeId", trustee);
				    JSONObject selectedList = new JSONObject();
				    selectedList.put(trustee, name);
			            trusteeRow.put("selectedList", selectedList);
				}
			    }
			    trusteeRows.put(trusteeRow);
			}
		    }
		}
	    }
	}
	catch(Exception e) {
	    // Any failure is printed, and the rows collected so far are returned. The caller cannot
	    // tell a partial result from a complete one.
	    e.printStackTrace();
	}
	return trusteeRows;
    }

    static DataObject getDatObjectForSD(long uniqId, boolean withTrusteesMapping) {
	DataObject securityDescriptor = null;
	try {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentSDMapping"));
	        sq.addSelectColumn(Column.getColumn("ComponentSDMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("SecurityDescriptorDetails", "*"));
	        sq.addSelectColumn(Column.getColumn("SDPermissionsMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("PermissionsMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("SDAppliesToMapping", "*"));
	        sq.addSelectColumn(Column.getColumn("SDACETypeMapping", "*"));
	        sq.addJoin(new Join("ComponentSDMapping", "SecurityDescriptorDetails", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        sq.addJoin(new Join("SecurityDescriptorDetails", "SDPermissionsMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        sq.addJoin(new Join("SDPermissionsMapping", "PermissionsMapping", new String[]{"PERMISSION_ID"}, new String[]{"PERMISSION_ID"}, 1));
	        sq.addJoin(new Join("SecurityDescriptorDetails", "SDAppliesToMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        sq.addJoin(new Join("SecurityDescriptorDetails", "SDACETypeMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
	        // Every join is an inner join keyed to one component id. The trustee tables are joined
	        // only on request, and their PRIORITY sort is added before the other sorts, so it is
	        // the primary order.
	        sq.setCriteria(new Criteria(Column.getColumn("ComponentSDMapping", "UNIQUE_COMPONENT_ID"), uniqId, 0));
	    if(withTrusteesMapping) {	
		sq.addSelectColumn(Column.getColumn("TrusteeValueMapping", "*"));
		sq.addSelectColumn(Column.getColumn("SDTrusteeACEMapping", "*"));
		sq.addSelectColumn(Column.getColumn("SDTrusteePermissionMapping", "*"));
		sq.addJoin(new Join("SecurityDescriptorDetails", "SDTrusteeACEMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
		sq.addJoin(new Join("SecurityDescriptorDetails", "SDTrusteePermissionMapping", new String[]{"SECURITY_DESCRIPTOR_ID"}, new String[]{"SECURITY_DESCRIPTOR_ID"}, 1));
		sq.addJoin(new Join("SDTrusteeACEMapping", "TrusteeValueMapping", new String[]{"TRUSTEE_ID"}, new String[]{"TRUSTEE_ID"}, 1));
		sq.addSortColumn(new SortColumn(Column.getColumn("SDTrusteeACEMapping", "PRIORITY"), true));
	    }
	        sq.addSortColumn(new SortColumn(Column.getColumn("SDPermissionsMapping", "PRIORITY"), true));
	        sq.addSortColumn(new SortColumn(Column.getColumn("SDAppliesToMapping", "PRIORITY"), true));
	        sq.addSortColumn(new SortColumn(Column.getColumn("SDACETypeMapping", "PRIORITY"), true));
	    securityDescriptor = CommonUtil.getPersistence().get(sq);
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
	return securityDescriptor;
    }

    static String getPermissionStringForUI(JSONArray basicPermList, JSONArray advancedPermList, JSONObject basicPermIdVsValues, JSONObject advancedPermIdVsValues) throws Exception {
	String permString="";
	String permission = "";
	for(int val=0;val<basicPermList.length();val++) {
	    permission = basicPermIdVsValues.getJSONObject(basicPermList.get(val).toString()).getString("text");
	    // The display string is capped near 30 characters. Adding stops once it is longer than 30,
	    // and the final text is cut to 30 with "..." appended. Names already contained in the
	    // string are skipped.
	    if(permString.length()>30) {
		break;
	    }
	    if(!permString.contains(permission)) {
		// The comma test uses val==0 rather than emptiness. If the first basic name were empty,
		// the next name would get a leading comma.
		permString = val==0?permString:permString + ",";
		permString = permString + permission;
	    }
	}
	for(int val=0;val<advancedPermList.length();val++) {
	    permission = advancedPermIdVsValues.getJSONObject(advancedPermList.get(val).toString()).getString("text");
	    if(permString.length()>30) {
		break;
	    }
	    if(!permString.contains(permission)) {
		permString = permString.isEmpty()?permString:permString + ",";
		permString = permString + permission;
	    }
	}
	if(permString.length()>30) {
	    permString = permString.substring(0,30);
	    permString = permString + "...";
	}
	return permString;
    }

    static void removeDependentPermissions(JSONArray basicPermList, JSONObject basicPermIdVsValues, HashMap<Long,Long> accessMasksVsId) {
	// Only permissions whose value object has "accessMask" take part. The TreeSet needs those
	// masks to be mutually comparable.
	TreeSet accessMasks = new TreeSet();
	for(Object obj : basicPermList) {
	    JSONObject permValues = basicPermIdVsValues.getJSONObject(obj.toString());
	    if(permValues.has("accessMask")) {
		accessMasks.add(permValues.get("accessMask"));
	    }
	}
	// Masks are walked from largest to smallest, so the broadest permissions claim their subsets
	// first. A mask already queued for removal does not remove anything further.
	Iterator itr = accessMasks.descendingIterator();
	List<Long> toBeRemovedAccessMasks = new ArrayList<Long>();
	while(itr.hasNext()) {
	    Long accessMask = (Long) itr.next();
	    if(!toBeRemovedAccessMasks.contains(accessMask)) {
		Iterator itr2 = accessMasks.iterator();	//Generate a new iterator and iterate it for every parent access mask value
		while(itr2.hasNext()) {
		    Long child = (Long) itr2.next();
		    // A child mask whose bits all lie inside a larger mask is implied by it and is queued
		    // for removal. Masks are compared by reference with !=, and equal values appear only
		    // once in the TreeSet.
		    if(child!=accessMask && (accessMask & child)==child) {
			toBeRemovedAccessMasks.add(child);
		    }
		}
	    }
	}
	for(Long accessMask : toBeRemovedAccessMasks) {
	    FcJSONUtility.removeFromJSONArray(basicPermList, accessMasksVsId.get(accessMask));
	}
    }

    public static ArrayList getDisabledGPOs(String domainName) {
	ArrayList disabledGPOs = new ArrayList();
	try {
	    DomainHandler.updateDomainDatas(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"GroupPolicyContainer"});//No I18N
	    Criteria crit = new Criteria(Column.getColumn("ADSMGPODetails", "DOMAIN_NAME"), domainName, 0);//No I18N
	    crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "IS_DELETED"), 1, 0));//No I18N
	    // Matches rows for the domain whose IS_DELETED equals 1 and whose GPO_FLAGS is not 0. The
	    // domain data is refreshed first, so the table reflects the directory.
	    crit = crit.and(new Criteria(Column.getColumn("ADSMGPODetails", "GPO_FLAGS"), 0, 1));//No I18N
	    DataObject dataObject = CommonUtil.getPersistence().get("ADSMGPODetails", crit);//No I18N
	    if(!dataObject.isEmpty()) {
		Iterator itr = dataObject.getRows("ADSMGPODetails");//No I18N
		while(itr.hasNext()) {
		    Row r = (Row)itr.next();
		    Properties props = new Properties();
		    props.put("distinguishedName", r.get("GPO_DN"));//No I18N
		    props.put("displayName", r.get("DISPLAY_NAME"));//No I18N
		    props.put("flags", r.get("GPO_FLAGS"));//No I18N
		    disabledGPOs.add(props);
		}
	    }
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
	return disabledGPOs;
    }

    public static void fileWrite(List lines, String fileLocation, String encoding) throws Exception
    {
	BufferedWriter bw = null;
	if(encoding!=null) {
	    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileLocation), encoding));
	}
	else {
	    // With no encoding given, the platform default charset is used.
	    bw = new BufferedWriter(new FileWriter(fileLocation));
	}
	int noOfLines = lines.size();
	for(int i=0;i<noOfLines;i++) {
	    String curLine = lines.get(i).toString();		//No I18N
	    // Three kinds of line are dropped: empty lines other than the last, a "[section]" header
	    // immediately followed by another header, and a header on the last line. This keeps empty
	    // sections out of the written file. The next line is cast to String, so lists holding
	    // other types would fail here.
	    if((i==noOfLines-1 && curLine.startsWith("[")) || (i<noOfLines-1 && (curLine.isEmpty() || (curLine.startsWith("[") && ((String)lines.get(i+1)).startsWith("["))))) {		//No I18N
		continue;
	    }
	    bw.write(curLine);
	    bw.newLine();
	}
	// If a write throws, the writer is not closed.
	bw.flush();
	bw.close();
    }

    public static void updateGpoVersion(String localGpoLocation,String remoteGpoLocation,String domainName,Long loginId , String gpoDN,int countToIncrementBy,String machineOrUserFolder) throws LocalizedException,Exception
    {
        String gptDotIniLocalPath = localGpoLocation+File.separator+"GPT.INI";
        String gptDotIniRemotePath = remoteGpoLocation+File.separator+"GPT.INI";

        int versionNumber = calculateGpoVersion(domainName, loginId, gpoDN, countToIncrementBy, machineOrUserFolder);

        String line       = ""; //NO I18N
        List allLines     = new ArrayList();
        FileReader fr     = new FileReader(gptDotIniLocalPath);
        BufferedReader br = new BufferedReader(fr);

        while((line=br.readLine())!=null)
        {
            // Every line containing "Version", not only the key itself, is rewritten as
            // "Version=<new value>".
            if(line.contains("Version"))//NO I18N
            {
                String replaceString = "Version=" + ((Integer)versionNumber).toString();	     //NO I18N
                allLines.add(replaceString);
            }
            else
            {
                allLines.add(line);
            }
        }
        br.close();
        // The local GPT.INI is rewritten first, then the directory versionNumber is set, and only
        // then is the file copied to the remote path.
        fileWrite(allLines,gptDotIniLocalPath,null);

        Properties props = new Properties();
        props.put("ATTRIB_LDAP_NAME","versionNumber");//No I18N
        props.put("ATTRIB_VALUE",((Integer)versionNumber).toString());//No I18N
        ADHandlerGPO.setGPOProperties(domainName,loginId,gpoDN,props);
        ADHandler.writeToFile(domainName,loginId,gptDotIniLocalPath,gptDotIniRemotePath);
    }

    /**
     * 32 bit version of group policy
     * 16 bits ==> 1st 16 bits ==> User version
     * 16 bits ==> 2nd last 16 bits ==> Computer 
     */
    public static int calculateGpoVersion(String domainName,Long loginId , String gpoDN,int countToIncrementBy,String machineOrUserFolder) throws LocalizedException,Exception
    {
    	ArrayList attrList      = new ArrayList(1);
    	attrList.add("versionNumber");//NO I18N
    	Properties versionNumberDetails= ADHandler.getObjectProperties(domainName,loginId,gpoDN,attrList);
    	String currentVersion   = (String)((ArrayList) versionNumberDetails.get("versionNumber")).get(0);//No I18N
    	int newCount            = -1;
    	//versionNumber holds the user version in the upper 16 bits and the computer version in the lower 16 bits
    	int twoPowerSixteen     = (int) Math.pow(2,16); //16 bit space is available for user and computer version.
    	// versionNumber keeps the user version in the high 16 bits and the computer version in the
    	// low 16 bits. For example, 196613 = 3*65536 + 5 gives userVersion 3 and computerVersion
    	// 5. Integer.parseInt throws on a non-numeric value, and the exception reaches the caller.
    	int userVersion         = Integer.parseInt(currentVersion)/twoPowerSixteen; //truncated result is of interest
    	int userVersionLeftShiftedBeforeUpdate = userVersion * twoPowerSixteen;
    	int computerVersion     = Integer.parseInt(currentVersion) - userVersionLeftShiftedBeforeUpdate;
    	int userVersionLeftShifted = userVersionLeftShiftedBeforeUpdate;
    	if(machineOrUserFolder.equalsIgnoreCase("Machine"))//NO I18N
    	{
    		// The increment wraps modulo 65535, so the part never reaches 65535. A result of 0 is
    		// bumped to 1. With computerVersion 65534 and an increment of 1 the result is 0, which
    		// becomes 1.
    		computerVersion = (countToIncrementBy + computerVersion) % 65535;
    		computerVersion = (computerVersion==0)?(1):(computerVersion);
    	}
    	else if(machineOrUserFolder.equalsIgnoreCase("User"))//NO I18N
    	{
    		// The user part follows the same wrap rule and is then shifted back into the high 16
    		// bits. Any other folder value leaves both parts unchanged, so the stored version is
    		// returned as it was.
    		userVersion = (countToIncrementBy + userVersion) % 65535;
    		userVersion = (userVersion==0)?(1):(userVersion);
    		userVersionLeftShifted = (userVersion) * (twoPowerSixteen);
    	}
    	// The halves are recombined by addition. This works because the computer part is always
    	// below 65536.
    	newCount=(userVersionLeftShifted+computerVersion) ;
    	return newCount;
    }

	/**
	 * Method to update Extension Attribute Names with extension ID and Tool GUID Values from ADSM Server.
	 * @param machineOrUserFolder
	 * @param cseGuid
	 * @param toolGuid
	 * @param callingSource
	 * @param domainName
	 * @param loginId
	 * @param isDeleteAction
	 * @param gpoDN
	 */
	public static void updateExtensionAttributes (String machineOrUserFolder, String cseGuid, String toolGuid, String callingSource, String domainName, Long loginId, String gpoDN, boolean isDeleteAction) throws com.adventnet.sym.adsm.common.server.LocalizedException, Exception {
		String extensionAttributeName = null;
		boolean shouldAlter = false;
		String coreExtensionId = "{00000000-0000-0000-0000-000000000000}";
		ArrayList attrList = new ArrayList(1);
		
		// Any value other than "Machine" or "User" leaves the attribute name null, and that null
		// is still passed to the lookup.
		if (machineOrUserFolder.equalsIgnoreCase("Machine")) {
			extensionAttributeName = "gPCMachineExtensionNames";
		} else if (machineOrUserFolder.equalsIgnoreCase("User")) {
			extensionAttributeName = "gPCUserExtensionNames";
		}
		attrList.add(extensionAttributeName);
		
		String extensionIds = "";
		Properties extensionAttrDetails = ADHandler.getObjectProperties(domainName, loginId, gpoDN, attrList);
		ArrayList valueList = (ArrayList) extensionAttrDetails.get(extensionAttributeName);
		if(valueList != null) {
			extensionIds = (String) valueList.get(0);
		}
		String extensionNameGuidPairToAdd = "[{"+cseGuid+"}{"+toolGuid+"}]";
		
		// Only adds when the exact [{cse}{tool}] pair is absent, so repeated calls for the same
		// tool do not write the attribute again. On delete this block is skipped entirely.
		if(!isDeleteAction && !extensionIds.contains(extensionNameGuidPairToAdd)){
			TreeSet<String> extensionIdSet = new TreeSet<String>();
			TreeSet<String> toolSideExtensionSet = new TreeSet<String>();
			
		if (!extensionIds.equals("") && !extensionIds.equals(" ")) {
			// Splitting on "}]" strips the closing pair; it is re-appended to each piece, so
			// "[{a}{b}][{c}{d}]" becomes the set entries "[{a}{b}]" and "[{c}{d}]". The TreeSet
			// drops duplicates and keeps the entries in string order.
			String[] guidArray = extensionIds.split("}]");
			for (String id : guidArray) {
				extensionIdSet.add(id + "}]");
			}
			
			if(callingSource.equalsIgnoreCase("preference")) {
				// Because the set is sorted, the entry holding the all-zero core id sorts first
				// when present, so only the first entry is checked for it.
				String firstGuidCombination = extensionIdSet.first();
				if( firstGuidCombination.contains(coreExtensionId)){
					extensionIdSet.pollFirst();
					// Strips the outer brackets and splits on "}", so "[{0...0}{t1}{t2}]" yields
					// "{0...0}", "{t1}", "{t2}" once "}" is re-added; these are merged back with
					// the new tool GUID below.
					String[] toolSideArray = firstGuidCombination.substring(1, firstGuidCombination.length()-1).split("}");						
					for (String id : toolSideArray) {
						toolSideExtensionSet.add(id + "}");
					}
				}
			}
		}
		// For the "preference" source a combined entry of the core id plus every tool GUID is
		// rebuilt; without this the core entry polled above would be lost.
		if (callingSource.equalsIgnoreCase("preference")){
			toolSideExtensionSet.add(coreExtensionId);
			toolSideExtensionSet.add("{" + toolGuid + '}');
			// TreeSet.toString gives "[{a}, {b}]"; removing ", " turns it into the bracketed form
			// "[{a}{b}]".
			extensionIdSet.add(toolSideExtensionSet.toString().replace(", ", ""));
		}
		extensionIdSet.add(extensionNameGuidPairToAdd);
		extensionIds = extensionIdSet.toString();
		// Drops the outer brackets of the set's toString and the ", " separators, joining the
		// sorted entries back into one attribute string.
		extensionIds = extensionIds.substring(1, extensionIds.length()-1).replace(", ", "");
					
			shouldAlter = true;
		}
	
		// Runs on delete even when the pair is absent, so the attribute is still rewritten with
		// its current value.
		if (isDeleteAction && !extensionIds.equals("") && !extensionIds.equals(" ")) {
			extensionIds = extensionIds.contains(extensionNameGuidPairToAdd) ? extensionIds.replace(extensionNameGuidPairToAdd,"") : extensionIds;
			
			// Takes the first bracketed entry, re-adding the "}]" that the split removed, to check
			// whether it is the core entry that lists this tool.
			String firstGuidCombination = extensionIds.split("}]",2)[0] + '}' + ']';

			if(firstGuidCombination.contains(toolGuid) && firstGuidCombination.contains(coreExtensionId)){
				firstGuidCombination = firstGuidCombination.replace("{" + toolGuid + '}', "");
				// If removing the tool leaves only the core id, the whole core entry is dropped.
				firstGuidCombination = firstGuidCombination.equals('[' + coreExtensionId + ']') ? "" : firstGuidCombination;
				// The part after the first "}]" is kept unchanged. This assumes the value still
				// holds at least one "}]" after the removal above; with none, index 1 does not
				// exist and an exception is thrown.
				extensionIds = firstGuidCombination + extensionIds.split("}]", 2)[1];
			}
			// An emptied value is written as a single space rather than "", and both "" and " "
			// are treated as empty when the value is read back.
			extensionIds = extensionIds.equals("") ? " " : extensionIds;	
			shouldAlter = true;
		}
		
		if(shouldAlter){
			Properties props = new Properties();
			props.put("ATTRIB_LDAP_NAME", extensionAttributeName);
			props.put("ATTRIB_VALUE", extensionIds);

			ADHandlerGPO.setGPOProperties(domainName, loginId, gpoDN, props);
			}	
		
	}

	/**
	 * Converts a GUID from shuffled format to proper braced format.
	 * String GUID Length should be 32 characters/ 16 bytes. 
	 * Shorter input is not prefixed with 0's here.
	 * @param shuffledGuid
	 * @return proper guid string
	 */
	public static String formatGuid(String shuffledGuid) {
		StringBuffer resultGuid = new StringBuffer("{");
		// Expects at least 32 characters; anything past 32 is dropped by the trailing ".*".
		// Shorter input does not match, so it is not split into five groups.
		String[] splitGuid = shuffledGuid.replaceAll("^(.{8})(.{4})(.{4})(.{4})(.{12}).*", "$1-$2-$3-$4-$5").split("-");
		int length = splitGuid.length;
		for (int index= 0; index < length ; index ++) {
			StringBuffer formattedSplitGuid;
			// The first three groups are reversed character by character, e.g. "12345678" becomes
			// "87654321". The last two groups swap the characters within each two-character pair,
			// e.g. "1234" becomes "2143".
			if(index < 3){
				formattedSplitGuid = new StringBuffer(splitGuid[index]).reverse();
			}else {
				formattedSplitGuid = new StringBuffer();
				String[] twoCharsArray = splitGuid[index].split("(?<=\\G.{2})");
				for (String twoChars:twoCharsArray){
					formattedSplitGuid.append(new StringBuffer(twoChars).reverse());
				}
			}
			// Five groups give four dashes and a closing brace, e.g.
			// "{87654321-8765-8765-2143-214365872143}".
			resultGuid.append(formattedSplitGuid).append(index<4? "-":"}");
		}
		return resultGuid.toString();	
	}

	/**
	 * Makes a copy of the file from the given `fileLocation`.
	 * If Destination `copyFileLocation` is not given, text `nameToAppend` is appended to the file
	 * given in `fileLocation`.
	 * @param fileLocation
	 * @param copyFileLocation
	 * @param nameToAppend
	 */
	public static void duplicateLocalFile(String fileLocation, String copyFileLocation, String nameToAppend) {
		try {
			// If destination not given, append text, return if text is null..
			if (copyFileLocation == null) {
				if (nameToAppend == null) {
					return;
				}
				copyFileLocation = GPOMgmtUtil.appendTextAndreturnLocation(fileLocation, nameToAppend);
			}
			File originalFile = new File(fileLocation);
			File copyFile = new File(copyFileLocation);
			FileManager.copyFile(originalFile, copyFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the xml file from its backup copy (file name with "_backup" appended) and deletes the backup.
	 * And pushes the old file to domain SYSVOL if writing was successful 
	 * @param domainName
	 * @param loginId
	 * @param xmlLocalFilePath
	 * @param xmlRemoteFilePath
	 * @param isWriteToSysvolSuccess
	 */
	public static void revertFileToPreviousVersion(String domainName, Long loginId, String xmlLocalFilePath, String xmlRemoteFilePath, boolean isWriteToSysvolSuccess) {
		try {
			// The backup name must match the one made with the "_backup" suffix, since the local
			// file is restored from it.
			String copyFileLocation = GPOMgmtUtil.appendTextAndreturnLocation(xmlLocalFilePath, "_backup");
			GPOMgmtUtil.duplicateLocalFile(copyFileLocation, xmlLocalFilePath, null);
			// delete copy file
			FileManager.deleteFile(copyFileLocation);
		 // copy old file to sysvol as well
		 if(isWriteToSysvolSuccess){
			 ADHandler.writeToFile(domainName, loginId, xmlLocalFilePath, xmlRemoteFilePath);
		 }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Appends text at the end of file name. Used for making backups.
	 * Example: fileLocation = C:\xxx\yyy\data.txt
	 * This fileLocation gets returned as: C:\xxx\yyy\data_backup.txt, 
	 * if nameToAppend is appended with fileLocation
	 * @param fileLocation
	 * @param nameToAppend
	 * @return modified fileLocation
	 */
	public static String appendTextAndreturnLocation(String fileLocation, String nameToAppend) {
		String modifiedFileLocation = null;
		try {
			// Uses the last "." in the whole path. With no dot the index is -1, substring throws,
			// and null is returned.
			int fileSeperatorIndex = fileLocation.lastIndexOf(".");
			modifiedFileLocation = fileLocation.substring(0, fileSeperatorIndex) + nameToAppend + fileLocation.substring(fileSeperatorIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return modifiedFileLocation;
	}

	/**
	 * Returns JSONObject with subNode Details of the file, Registry Key or msi node specified by nodeClicked
	 * @param nodeClicked
	 * @param rb
	 * @param moduleSpecifics
	 * @return subNodeDetails
	 */
	public static JSONObject getSubNodeDetails(String nodeClicked, AdventNetResourceBundle rb, JSONObject moduleSpecifics) {
		JSONObject json =  new JSONObject();
		try	{
			//Initial Root prepareJsTree
			JSONObject selectedNodeProps = null;
			if (nodeClicked.equalsIgnoreCase("initialRoot")) {
				selectedNodeProps = new JSONObject();
				selectedNodeProps.put("id","initialRoot");
			} 
			else{
				// Any value other than "initialRoot" must be a JSON object string describing the
				// clicked node.
				selectedNodeProps = new JSONObject(nodeClicked);
			}
			

		if (moduleSpecifics.getString("fileOrRegistry").equalsIgnoreCase("file")) {

				json.put("subNodeDetails", getFileSystemNodeDetails(selectedNodeProps, moduleSpecifics, rb));
		
			} else if (moduleSpecifics.getString("fileOrRegistry").equalsIgnoreCase("registry")) {
	
				json.put("subNodeDetails", getRegistryNodeDetails(selectedNodeProps, moduleSpecifics));
	
			} else if (moduleSpecifics.getString("fileOrRegistry").equalsIgnoreCase("msi")) {
				json.put("subNodeDetails", getMsiNodeDetails(selectedNodeProps, moduleSpecifics));
			}
		json.put("msg", "success");
		json.put("msgType", "success");
	}
	catch (LocalizedException le) {
			le.printStackTrace();
			try {
				// Prefers the detailed message list, falls back to the exception message, and uses
				// a generic localized message when there is no list.
				if(le.getErrorMsgList() !=null){
					updateErrorDetailsToJson(json, le.getMsgFromDetails(rb).isEmpty()? le.getMessage(rb):le.getMsgFromDetails(rb));
				} else {
					updateErrorDetailsToJson(json, rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
				}
				
				le.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
	}
		return json;
}

	/**
	 * Returns JsonObject with msi products (initial root) or the components of the clicked msi product
	 * @param nodeClicked
	 * @param moduleSpecifics
	 * @return
	 * @throws LocalizedException
	 * @throws Exception
	 */
	private static JSONObject getMsiNodeDetails(JSONObject nodeClicked, JSONObject moduleSpecifics)
			throws LocalizedException, Exception {
		JSONObject json = new JSONObject();
		
		json.put("isRootAuthorized", true);
		json.put("openNodes", new JSONArray());
		JSONObject rootNode = new JSONObject();
		json.put("rootNode", rootNode);
		// The initial root lists products from the SYSTEM SID ("S-1-5-18") and, when it can be
		// resolved, from the domain's configured user SID.
		if(nodeClicked.getString("id").equalsIgnoreCase("initialRoot")){
			json.put("showRootNode", false);
			JSONArray children = new JSONArray();
			JSONObject state = new JSONObject();
			rootNode.put("children", children);
			rootNode.put("id", nodeClicked.getString("id"));
			rootNode.put("text", "");
			rootNode.put("type", "");
			state.put("opened", true);
			rootNode.put("state", state);
			
			String domainName = moduleSpecifics.getString("domainName");
			ArrayList msiProductList = new ArrayList();
			ArrayList<Properties> inputKeyList = new ArrayList<Properties>();
			Properties prop = new Properties();
			prop.put("keyName", "HKEY_LOCAL_MACHINE");
			prop.put("path",
					"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\S-1-5-18\\Products");
			prop.put("sid","S-1-5-18");
			inputKeyList.add(prop);
			
			//getting domain user name and sid to open all msi paths which are under current user
			String tableName = "ADSMDomainConfiguration";
			Criteria criteria = new Criteria(
					Column.getColumn(tableName, "DOMAIN_NAME"), domainName,
					0);
			DataObject domainDO = CommonUtil.getPersistence().get(
					tableName, criteria);
			// The domain user SID is looked up from stored configuration; if it is missing, only
			// the SYSTEM products are listed.
			if(domainDO.get(tableName, "USER_NAME").next() != null){
				String userName  = domainDO.get(tableName, "USER_NAME").next().toString();
				tableName = "ADSMUserGeneralDetails";
				criteria = new Criteria(
						Column.getColumn(tableName, "DOMAIN_NAME"), domainName,
						0);
				criteria = criteria.and(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), userName, 0);
				domainDO = CommonUtil.getPersistence().get(
						tableName, criteria);
				if(domainDO.get(tableName, "SID_STRING").hasNext() && domainDO.get(tableName, "SID_STRING").next() != null){
					String userSid  = domainDO.get(tableName, "SID_STRING").next().toString();
					prop = new Properties();
					prop.put("keyName", "HKEY_LOCAL_MACHINE");
					prop.put("path", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\"+userSid+"\\Products");
					prop.put("sid",userSid);
					inputKeyList.add(prop);
				}
				
			}
			// One entry means only the SYSTEM path is queried, so the user-specific lookup failed.
			if(inputKeyList.size() == 1){
				logger.log(Level.INFO, "Username is null in Domain Settings or sid is not populated in user table for domain :: "+domainName );
			}
			ADHandler.getSubKeysAndValueDetails(inputKeyList,msiProductList, "msiProducts", "\\\\"+moduleSpecifics.getString("serverName"),domainName, moduleSpecifics.getLong("loginId"));
			Iterator msiProductsIterator = msiProductList.iterator();
			while(msiProductsIterator.hasNext()){
				Properties msiProp  = (Properties) msiProductsIterator.next();
				JSONObject child = new JSONObject();
				String formattedGuid = formatGuid(msiProp.getProperty("keyName"));
				// Products are expandable only in the "component" variant.
				child.put("children", moduleSpecifics.getString("variant").equalsIgnoreCase("component"));
				child.put("text", msiProp.getProperty("displayName"));
				child.put("id", formattedGuid);
				child.put("guid", msiProp.getProperty("keyName"));
				// The SID is stored on the node so that expanding it later reads that SID's
				// Components key.
				child.put("contextSid", msiProp.getProperty("sid"));
				child.put("type", "msiProduct");
				children.put(child);
			}
		} else {
			JSONArray children = new JSONArray();
			JSONObject state = new JSONObject();
			rootNode.put("showRootNode", true);
			rootNode.put("children", children);
			rootNode.put("id", nodeClicked.getString("id"));
			rootNode.put("text",nodeClicked.getString("text") );
			rootNode.put("type", "msiProduct");
			state.put("opened", true);
			rootNode.put("state", state);
			
			ArrayList msiProductList = new ArrayList();
			ArrayList<Properties> inputKeyList = new ArrayList<Properties>();
			Properties prop = new Properties();
			prop.put("keyName", "HKEY_LOCAL_MACHINE");
			// Uses the product's contextSid and guid, which were placed on the node when the
			// product list was built.
			prop.put("path", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer\\UserData\\"+nodeClicked.getString("contextSid")+"\\Components");
			prop.put("parentId", nodeClicked.getString("guid"));
			inputKeyList.add(prop);
			ADHandler.getSubKeysAndValueDetails(inputKeyList,msiProductList, "msiComponents", "\\\\"+moduleSpecifics.getString("serverName"),moduleSpecifics.getString("domainName"), moduleSpecifics.getLong("loginId"));
			Iterator msiProductsIterator = msiProductList.iterator();
			while(msiProductsIterator.hasNext()){
				Properties msiProp  = (Properties) msiProductsIterator.next();
				JSONObject child = new JSONObject();
				child.put("children", false);
				child.put("text", msiProp.getProperty("displayName"));
				child.put("id", formatGuid(msiProp.getProperty("keyName")));
				child.put("guid", msiProp.getProperty("keyName"));
				child.put("type", "msiComponent");
				children.put(child);
			}
		}
		return json;
	}

	/**
	 * Returns JsonObject with file system folder's subNode Details
	 * @param nodeClicked
	 * @param moduleSpecifics
	 * @param rb
	 * @return
	 * @throws LocalizedException
	 * @throws Exception
	 */
	private static JSONObject getFileSystemNodeDetails(JSONObject nodeClicked, JSONObject moduleSpecifics, AdventNetResourceBundle rb)
			throws LocalizedException, Exception {
		JSONObject json = new JSONObject();
		
		json.put("isRootAuthorized", true);
		json.put("openNodes", new JSONArray());
		JSONObject rootNode = new JSONObject();
		json.put("rootNode", rootNode);
		if(nodeClicked.getString("id").equalsIgnoreCase("initialRoot")){
			JSONArray nonExistingFolders = new JSONArray();
			JSONObject environmentVar = new JSONObject();
			json.put("nonExistingFolders", nonExistingFolders);
			json.put("environmentVariables", environmentVar);
			onAddFileClicked(rootNode, nonExistingFolders, environmentVar, moduleSpecifics);
		} else {
			getFilesAndDirectories(nodeClicked, rootNode, moduleSpecifics, rb);
		}
		return json;
	}

	/**
	 *
	 * Returns JsonObject with registry key folder's subNode Details
	 * @param parentNodeDetails
	 * @param moduleSpecifics
	 * @return
	 * @throws LocalizedException
	 * @throws Exception
	 */
	private static JSONObject getRegistryNodeDetails(JSONObject parentNodeDetails, JSONObject moduleSpecifics) throws Exception, LocalizedException {
		JSONObject json = new JSONObject();
        json.put("isRootAuthorized", true);
        json.put("openNodes", new JSONArray());
        JSONObject rootNode = new JSONObject();
        json.put("rootNode", rootNode);
        if (parentNodeDetails.getString("id").equalsIgnoreCase("initialRoot")) {
            json.put("showRootNode", false);
            JSONArray children = new JSONArray();
            JSONObject state = new JSONObject();
            JSONObject li_attr = new JSONObject();
            li_attr.put("rootKey", "initialRoot");
            rootNode.put("li_attr", li_attr);
            rootNode.put("children", children);
            rootNode.put("id", parentNodeDetails.getString("id"));
            rootNode.put("text", "");
            rootNode.put("type", "");
            state.put("opened", true);
            rootNode.put("state", state);


        	ArrayList<Properties> rootKeysInputList = new ArrayList<Properties>();
			ArrayList rootKeysList = new ArrayList();
			
			String[] rootKeys = new String[] {"CLASSES_ROOT", "MACHINE", "USERS"};
			if(moduleSpecifics.getString("moduleName").equalsIgnoreCase("preferenceIlt")) {
				// This module lists the full hive names, including HKEY_CURRENT_CONFIG, which is
				// mapped below to a path under HKEY_LOCAL_MACHINE.
				rootKeys = new String[] {"HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", "HKEY_CURRENT_CONFIG"};
			}
			for(String key : rootKeys) {
		    	Properties prop = new Properties();
		    	String rootKey = key;
		    	String path = "";
		    	if(key.equalsIgnoreCase("HKEY_CURRENT_CONFIG")) {
		    		rootKey = "HKEY_LOCAL_MACHINE";
		    		path = "SYSTEM\\CurrentControlSet\\Hardware Profiles\\Current";
		    	}
		    	prop.put("displayName", key);
		    	prop.put("keyName", rootKey);
		    	prop.put("path", path);
		    	rootKeysInputList.add(prop);
		    }
        	
        	boolean isKeyAndValue = moduleSpecifics.getString("variant").equalsIgnoreCase("keyAndValue");
			if(isKeyAndValue) {
		    	ADHandler.getSubKeysAndValueDetails(rootKeysInputList,rootKeysList, "rootKeyValues", "\\\\"+moduleSpecifics.getString("serverName"),moduleSpecifics.getString("domainName"), moduleSpecifics.getLong("loginId"));
			} else {
				// Without the key-and-value variant no remote call is made, and the input list is
				// used directly as the display list.
				rootKeysList = rootKeysInputList;	
			}
		    Iterator rootKeysIterator = rootKeysList.iterator();
			while(rootKeysIterator.hasNext()) {
		    	Properties rootKeyProp  = (Properties) rootKeysIterator.next();
		    	JSONObject child = new JSONObject();
				li_attr = new JSONObject();
		    	child.put("children", true);
		    	String key = rootKeyProp.getProperty("displayName");
		    	child.put("text", key);
		    	if(key.equalsIgnoreCase("HKEY_CURRENT_CONFIG")) {
		    		// The id for HKEY_CURRENT_CONFIG encodes its real location so that later
		    		// browsing opens the mapped path.
		    		key = "HKEY_LOCAL_MACHINE_CC\\SYSTEM\\CurrentControlSet\\Hardware Profiles\\Current";
		    	}
		    	child.put("id", key);
		    	child.put("type", "registry");
		    	if(isKeyAndValue) {
		    		addDefaultValueAndFormatDataForRegistryKeys(rootKeyProp);
		    	}
		    	child.put("values", (ArrayList)rootKeyProp.get("values"));
		    	li_attr.put("rootKey", key);
		    	child.put("li_attr", li_attr);
		    	JSONObject nodeState = new JSONObject();
		    	// Marks the classes root as preselected in the tree, whichever name form the
		    	// module uses.
		    	if(key.equals("CLASSES_ROOT") || key.equals("HKEY_CLASSES_ROOT")){
		    		nodeState.put("selected", true);
		    	}
		    	nodeState.put("opened", false);
		    	child.put("state", nodeState);
		    	children.put(child);
		    }
			
			
			
		} else {
			getRegistryKeysForBrowsing(parentNodeDetails, rootNode, moduleSpecifics);
		}
		
		return json;
	}

    /*
     * Utility method to get subkeys of a given registry key from GPO setting.
     * 
     * @param  parentNodeDetails node details of the parent node from where the request is made
     * @param  rootNode node details to build
     * @param  moduleSpecifics values to get subkeys of a given registry key
     * @return void
     */
    private static void getRegistryKeysForBrowsing(JSONObject parentNodeDetails, JSONObject rootNode, JSONObject moduleSpecifics) throws LocalizedException,Exception {

        JSONArray children = new JSONArray();
        JSONObject state = new JSONObject();
        String rootKeyName = null, path = null, parentNodeName = null;
        String parentNode = parentNodeDetails.getString("id");
        // Ids look like ROOT\sub\path; a bare root name such as MACHINE has no path, so path stays
        // null and the root itself is browsed.
        if (parentNode.contains("\\")) {
          rootKeyName = parentNode.substring(0, parentNode.indexOf("\\"));
          path = parentNode.substring(parentNode.indexOf("\\") + 1);
          parentNodeName = parentNodeDetails.getString("text");
        } else {
          rootKeyName = parentNodeDetails.getString("id");
          parentNodeName = rootKeyName;
        }
        rootNode.put("showRootNode", true);
        rootNode.put("children", children);
        rootNode.put("id", parentNode);
        rootNode.put("text", parentNodeName);
        rootNode.put("values", parentNodeDetails.has("values") ? parentNodeDetails.getJSONArray("values") : new ArrayList());
        rootNode.put("type","registry");  
        state.put("opened", true);
        if(parentNodeDetails.getBoolean("isCurrentSelection") && moduleSpecifics.getString("moduleName").equals("preferenceIlt")) {
            state.put("selected", true);//This is added for ILT context, we will select the current selected node instead of root node.
        }
        rootNode.put("state", state);

        ArrayList subKeysList = new ArrayList();
        String actualRootKeyName = rootKeyName;
        // In security settings the short root names are mapped to HKEY_ names before the lookup,
        // while the ids sent back keep the root name as the client gave it.
        if (moduleSpecifics.getString("moduleName").equalsIgnoreCase("securitySettings")) {
          //Change in root key is done because in security settings it should be there in HKEY_ format
          if (rootKeyName.equalsIgnoreCase("CLASSES_ROOT")) {
            actualRootKeyName = "HKEY_CLASSES_ROOT";
          } else if (rootKeyName.equalsIgnoreCase("MACHINE")) {
            actualRootKeyName = "HKEY_LOCAL_MACHINE";
          } else if (rootKeyName.equalsIgnoreCase("USERS")) {
            actualRootKeyName = "HKEY_USERS";
          }
        }
        //HKEY_LOCAL_MACHINE_CC is read from HKEY_LOCAL_MACHINE
        if(actualRootKeyName.equalsIgnoreCase("HKEY_LOCAL_MACHINE_CC")) {
          actualRootKeyName = "HKEY_LOCAL_MACHINE";
        }
        boolean isKeyAndValue = moduleSpecifics.getString("variant").equalsIgnoreCase("keyAndValue");
        //ADHandler.getSubKeysAndValueDetails expects list of properties. So key name and path are added inside that.
        ArrayList keyList=new ArrayList(); 
        Properties prop=new Properties();
        prop.put("keyName", actualRootKeyName);
        prop.put("path", path == null ? "" : path);
        keyList.add(prop);
        // The server name is prefixed with two backslashes to form a UNC name, for example
        // \\srv01.
        ADHandler.getSubKeysAndValueDetails(keyList, subKeysList,  isKeyAndValue ? "getSubKeysAndValues" : "getSubKeys", 
            "\\\\"+moduleSpecifics.getString("serverName"), moduleSpecifics.getString("domainName"), moduleSpecifics.getLong("loginId") );
        if (subKeysList.size() > 0) {
          Iterator subKeysIterator = subKeysList.iterator();
          while (subKeysIterator.hasNext()) {
            Properties subKeyProp = (Properties)subKeysIterator.next();
            String subKeyName = subKeyProp.getProperty("keyName");
            String subKeyPath = null;
            // Child ids keep the original root name so a later expand request takes the same path;
            // for example MACHINE\Software plus Microsoft gives MACHINE\Software\Microsoft.
            if (path != null) {
              subKeyPath = rootKeyName + "\\" + path + "\\" + subKeyName;
            } else {
              subKeyPath = rootKeyName + "\\" + subKeyName;
            }
            JSONObject child = new JSONObject();
            // Default values and formatted data are added only when values are also fetched; for
            // plain key browsing the values entry is whatever the lookup returned.
            if(isKeyAndValue) {
                addDefaultValueAndFormatDataForRegistryKeys(subKeyProp);
            }
            child.put("values",(ArrayList)subKeyProp.get("values"));
            child.put("children", Boolean.valueOf(subKeyProp.getProperty("hasChildren")));
            child.put("id", subKeyPath);
            child.put("text", subKeyName);
            child.put("type","registry");
            JSONObject nodeState = new JSONObject();
            nodeState.put("opened", false);
            child.put("state", nodeState);
            children.put(child);     
          }
        }
    }

    /*
     * Adding (Default) static value in preference and Adding '0x<number in hexadecimal> (number in decimal)' format for data if type is REG_DWORD  
     * 
     * @param  keyProps contains subkeys value details
     * @return void
     */
    private static void addDefaultValueAndFormatDataForRegistryKeys(Properties keyProps) throws Exception{
        ArrayList<Properties> values = (ArrayList<Properties>)keyProps.get("values");
        // The (Default) entry goes in at index 0 so it is listed first; the flag must be present
        // or equals() on null throws.
        if(keyProps.getProperty("isInsertDefaultValue").equals("true")) {
            Properties defaultProperty = new Properties();
            defaultProperty.put("name", "(Default)");
            defaultProperty.put("type", "REG_SZ");
            defaultProperty.put("data", "(value not set)");
            values.add(0, defaultProperty);
        }
        Iterator valueIterator = values.iterator();
        while(valueIterator.hasNext()) {
            Properties valueProp = (Properties)valueIterator.next();
            String dataToShow = valueProp.getProperty("data");
            String type = valueProp.getProperty("type");
            // DWORD data shows as hex with the decimal in brackets, for example 255 becomes "0x ff
            // (255)" without the space: "0xff (255)". Data that is not a number throws here.
            if(type.equalsIgnoreCase("REG_DWORD")) {
                long dword = Long.parseLong(dataToShow);
                dataToShow = "0x"+ Long.toHexString(dword) + " ("+ dataToShow+")";
            }
            valueProp.put("dataToShow", dataToShow);
        }
    }

    /*
     * Utility method to get files and folder details to build node/tree.
     * 
     * @param  parentNodeDetails node details of the parent node from where the request is made
     * @param  rootNode node details to build
     * @return void
     */
    private static void getFilesAndDirectories(JSONObject parentNodeDetails, JSONObject rootNode, JSONObject moduleSpecifics, AdventNetResourceBundle rb) throws LocalizedException{
        try {
            Long loginId = moduleSpecifics.getLong("loginId");
            String domainName = moduleSpecifics.getString("domainName");
            JSONArray children = new JSONArray();
            JSONObject state = new JSONObject();
          
            rootNode.put("children", children);
            rootNode.put("id", parentNodeDetails.getString("id"));
            rootNode.put("type",parentNodeDetails.getString("type"));
            rootNode.put("text", parentNodeDetails.getString("text"));
            state.put("opened", true);
            rootNode.put("state", state);
            
            Properties nameVsPath = new Properties();
            ADHandler.getFilesAndDirectories(parentNodeDetails.getString("id"), domainName, nameVsPath, loginId);
            String variant = moduleSpecifics.getString("variant");
            // A TreeMap sorts the entries by path, so folders and files are listed in path order.
            Map sortedNameVsPath = new TreeMap();
            sortedNameVsPath.putAll(nameVsPath);
            Set<Map.Entry<String, Hashtable>> nameVsPathSet = sortedNameVsPath.entrySet();
            for (Map.Entry<String, Hashtable> m : nameVsPathSet) {
                String objectPath = m.getKey();//File path
                Hashtable value = m.getValue();
                boolean isDirectory = Boolean.valueOf((String)value.get("isDirectory"));
                boolean isAddChild = true;
                String folderName = (String)value.get("folderName");
                // The ini variant keeps folders and files whose name ends in ini; the folder
                // variant keeps only folders.
                if (variant.equals("ini") && !isDirectory && !folderName.matches("(.*).ini")) { //No I18N
                    isAddChild = false;
                } else if(variant.equals("folder") && !isDirectory) { //No I18N
                    isAddChild = false;
                }
                if(isAddChild) {
                    JSONObject child = new JSONObject();
                    child.put("children",Boolean.valueOf((String)value.get("hasChildren")));
                    // The trailing backslash is removed so each child id is a plain path, for
                    // example C:\Data\ becomes C:\Data.
                    objectPath = objectPath.endsWith("\\")?objectPath.substring(0, objectPath.length()-1):objectPath;//Removing the end backslash
                    child.put("id",objectPath); 
                    child.put("text", folderName);
                    child.put("type",isDirectory?"folder":"file");
                    JSONObject nodeState = new JSONObject();
                    nodeState.put("opened", false);
                    child.put("state", nodeState);
                    children.put(child);
                }
                
            }
        }
        catch(LocalizedException le){
          le.printStackTrace();
          // A LocalizedException is raised again with its message in the request language; any
          // other error is only printed, which leaves the root node with whatever children were
          // added before it.
          throw new LocalizedException(le.getMessage(rb));
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        
    }

    /*
     * Utility method to get root level folder details to build node/tree.
     * 
     * @param  rootNode node details to build
     * @param  nonExistingFolders collects the user folders that do not exist
     * @param  environmentVariables collects folder name vs predefined path
     * @param  moduleSpecifics login and domain details of the request
     * @return void
     */
     private static void onAddFileClicked(JSONObject rootNode, JSONArray nonExistingFolders, JSONObject environmentVariables, JSONObject moduleSpecifics) throws Exception { 
      
        Long loginId = moduleSpecifics.getLong("loginId");
        String domainName = moduleSpecifics.getString("domainName");
        JSONArray children = new JSONArray();
        JSONObject state = new JSONObject();
        Criteria userNameCriteria = null;
        String userName = null;
        String tableName = "UserFoldersDomainMapping"; //No I18N
                    
        rootNode.put("children", children);
        rootNode.put("id", "root");   
        rootNode.put("text", "This PC");
        rootNode.put("type","folder");
        rootNode.put("showRootNode", true);
        state.put("selected", true);
        state.put("opened", true);
        rootNode.put("state", state);
          
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*")); //No I18N
        Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL); //No I18N
        sql.setCriteria(criteria);
        // Rows are ordered by TYPE in descending order.
        sql.addSortColumn(new SortColumn(Column.getColumn(tableName, "TYPE"), false));//No I18N
        DataObject rootTreeFolders = CommonUtil.getPersistence().get(sql);
        
        tableName="ADSMDomainConfiguration";
        criteria=new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,QueryConstants.EQUAL); //No I18N
        DataObject domainDO = CommonUtil.getPersistence().get(tableName, criteria);
        // A user who is not the admin and has no credentials of their own for this domain sees
        // their own folders, unless they are a local user; all others use the user name from the
        // domain settings.
        if((!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) && !(HelpdeskUtil.getUserCredentialForDomain(loginId,domainName))){
            if(!(HelpdeskUtil.isADMPLocalUser(loginId,false))){ 
                userName=HelpdeskUtil.getName(loginId);
            }
        }else if(domainDO.get(tableName,"USER_NAME").next()!=null){ //No I18N
            userName=(domainDO.get(tableName,"USER_NAME").next()).toString(); //No I18N
        }else{
            logger.log(Level.INFO,"Username is null in Domain Settings for domain :: "+domainName );
        }
        
        if(userName!=null){
            userNameCriteria = new Criteria(Column.getColumn("UserFoldersDomainMapping","NAME"), userName, QueryConstants.EQUAL);//No I18N
            userNameCriteria=userNameCriteria.and(new Criteria(Column.getColumn("UserFoldersDomainMapping", "TYPE"), 2, QueryConstants.EQUAL));//No I18N
        }
        
        // Type 1 rows, shown as drives, are always listed; type 2 rows are user folders and are
        // added only for the user name found above.
        Criteria defCrit = new Criteria(Column.getColumn("UserFoldersDomainMapping","TYPE"), 1, QueryConstants.EQUAL);//No I18N
        if( userNameCriteria!=null ){
            defCrit = defCrit.or(userNameCriteria);
        }
      
        Iterator itr = rootTreeFolders.getRows("UserFoldersDomainMapping", defCrit);
        while (itr.hasNext()) { 
            Row row = (Row)itr.next();
            
            JSONObject child = new JSONObject();
            child.put("children",true);
            String folderPath = (String)row.get("FOLDER_PATH");
            child.put("id",folderPath); 
            
            // Only non-drive folders are checked for existence; missing ones are still listed and
            // also reported in nonExistingFolders.
            if((int)row.get("TYPE")!=1){//No I18N
              if(!ADHandler.isFolderExists(domainName, loginId, folderPath)) {
                nonExistingFolders.put(folderPath);
              }
            }
            
            child.put("text", (String)row.get("FOLDER_NAME"));
            if(((int)row.get("TYPE"))==1){//No I18N
              child.put("type","drive");
            } else {
      	      child.put("type","folder");
            }
            JSONObject nodeState = new JSONObject();
            nodeState.put("opened", false);
            child.put("state", nodeState);
            children.put(child);
        }
        
        // Type 3 rows are not shown as nodes; they map a folder name to its predefined path, and a
        // row with no NAME applies to every user.
        defCrit = new Criteria(Column.getColumn("UserFoldersDomainMapping","TYPE"), 3, QueryConstants.EQUAL); //No I18N
        itr = rootTreeFolders.getRows("UserFoldersDomainMapping", defCrit);
        while (itr.hasNext()) {
            Row row = (Row)itr.next();
            String predefinedPath = (String)row.get("FOLDER_PATH");
            String name = (String)row.get("NAME");
            String folderName = (String)row.get("FOLDER_NAME");     
            if(name==null || (userName!=null && name.equalsIgnoreCase(userName))) {
                environmentVariables.put(folderName, predefinedPath);
            }
        }    
     }

 public static JSONObject getGPOSettings(String domainName, JSONObject parentNodeDetails, HashSet previousSelectedList,HashSet previousUnSelectedList,HashMap gpoTableDetails, AdventNetResourceBundle rb) throws Exception{
        
      String selectedNodeId = parentNodeDetails.getString("id");//No I18N
        JSONObject subNodeDetails = new JSONObject();
        JSONObject rootNode = new JSONObject();
        subNodeDetails.put("rootNode",rootNode );
        JSONArray children = new JSONArray();
        JSONObject state = new JSONObject();
        rootNode.put("children", children);
        rootNode.put("id", selectedNodeId);
        rootNode.put("text", selectedNodeId.equals("initialRoot")? "" : parentNodeDetails.getString("text"));
        rootNode.put("type",selectedNodeId.equals("initialRoot")? "" : parentNodeDetails.getString("type"));
        state.put("opened", true);
        state.put("checked", parentNodeDetails.optBoolean("checked",false));
        rootNode.put("state", state);
      
        Long parentId = null;
        int folderType = 0;
        // The initial root has no folder of its own, so -1 is the parent id of the top-level
        // folders and folder type stays 0.
        if(selectedNodeId.equals("initialRoot"))//No I18N
          parentId = -1L;
        else {
          // Ids other than initialRoot must be <folderType>_<folderId>, for example "2_15" gives
          // folder type 2 and parent 15; an id without an underscore makes index -1, so the whole
          // id is parsed as the parent and the folder type parse fails on an empty string.
          int index = selectedNodeId.indexOf("_");//No I18N
          parentId = Long.parseLong(selectedNodeId.substring(index + 1));
          folderType = Integer.parseInt(selectedNodeId.substring(0 , index));
        }
     
        // All rows for the tree are loaded once here, and the builders below only filter these
        // rows in memory instead of querying again per node.
        HashMap<String, DataObject> daoMap = getRequiredDao(parentId, domainName, gpoTableDetails);  
        HashSet openNodes = getOpenNodes(previousSelectedList, previousUnSelectedList, daoMap);
          
        HashSet previousSelectedADMX = new HashSet();
        HashSet previousSelectedSecuritySettings = new HashSet();
      
        Iterator itr = previousSelectedList.iterator();
        while(itr.hasNext()) {
          String id = (String)itr.next();
          // Each id has the form <prefix>_<number>; -1 marks an ADMX setting and -2 a security
          // setting, and an id with no underscore fails on parts[1].
          String[] parts = id.split("_");
          switch (parts[0]) {
            case "-1":   
              previousSelectedADMX.add(Long.parseLong(parts[1]));
              break;
            case "-2":
              previousSelectedSecuritySettings.add(Long.parseLong(parts[1]));
              break;
            default:
              // Ids with any other prefix go by number alone: 19999 is treated as a security
              // setting, while 20000 and above are treated as ADMX, which is the same cut as the
              // view check below, where 20000 itself counts as security.
              if(Long.parseLong(parts[1]) < 20000l) {//Ids without the '-2_' prefix are treated as security settings when below 20000
                previousSelectedSecuritySettings.add(Long.parseLong(parts[1]));
              } else {
                previousSelectedADMX.add(Long.parseLong(parts[1]));
              }
          }
        }
        
        // A node counts as security settings when its id is at most 20000 and not the -1 initial
        // root, or when its folder type is 2; every other node, including the initial root, builds
        // the ADMX view.
        if((((parentId != -1l) && ((parentId.compareTo(20000l)) <= 0)) || (folderType==2))) {//i.e The security settings view
          getSecurityFoldersAndSettings(parentId, folderType, children, previousSelectedSecuritySettings, openNodes, daoMap, rb);  
        } else {//ADMX settings view
          getADMXFoldersAndSettings(domainName, parentId, children, previousSelectedADMX, previousSelectedSecuritySettings, openNodes, gpoTableDetails, daoMap, rb);
        }
        return subNodeDetails;
        
    }

    public static void getADMXFoldersAndSettings(String domainName, Long parentId, JSONArray children, HashSet previousSelectedADMX, HashSet previousSelectedSecurity, HashSet openNodes, HashMap gpoTableDetails, HashMap<String, DataObject> daoMap, AdventNetResourceBundle rb) throws Exception {
      
      // Node ids are of the form <type>_<id> 
      String childFolderTableName = (String)gpoTableDetails.get("GPOSettingFolderDetails");
      String childSettingTableName = (String)gpoTableDetails.get("GPORegSetting");
      Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails","PARENT_ID"), parentId, QueryConstants.EQUAL);//No I18N
      crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));//No I18N
      // Folders of type 1 are left out of the ADMX view.
      crit = crit.and(new Criteria(Column.getColumn("GPOSettingFolderDetails","FOLDER_TYPE"), 1L, QueryConstants.NOT_EQUAL));//No I18N
 
      DataObject dataObj = daoMap.get("admxFolderDetails");
      if(!dataObj.isEmpty()) {
        Iterator iter = dataObj.getRows("GPOSettingFolderDetails",crit);
        while(iter.hasNext()) {
          Row r = (Row)iter.next();
          JSONObject child = new JSONObject();
          String id = r.get("FOLDER_TYPE")+"_"+r.get("FOLDER_ID");
          child.put("id", id);//No I18N
          String folderi18n = (String)r.get("FOLDER_NAME_I18N_KEY");
          // Top-level folders take their name from the resource bundle and are typed computer or
          // user; deeper folders take their name from the per-domain child folder table.
          if(parentId.equals(-1L)) {
            child.put("text", rb.getString(folderi18n));//No I18N
            child.put("type",(Boolean)r.get("IS_MACHINE_FOLDER")?"computer":"user");
          } else {
            //The folder name is read from the child folder table
            Iterator itr = dataObj.getRows(childFolderTableName,new Criteria(Column.getColumn(childFolderTableName,"FOLDER_ID"),r.get("FOLDER_ID"),QueryConstants.EQUAL));
            Row r2 = (Row)itr.next();
            child.put("text",(String)r2.get("FOLDER_NAME"));//No I18N
            child.put("type","folder");//No I18N
          }
          JSONArray nodesChildren = null;
          // Only folders in openNodes are expanded eagerly; every other folder sends children=true
          // so the tree fetches its children when the user opens it.
          if(openNodes.contains(r.get("FOLDER_ID"))) {
            nodesChildren = new JSONArray();
            // A folder of type 2 holds security folders as well as ADMX content, so both kinds are
            // added under the same node, security entries first.
            if((int)r.get("FOLDER_TYPE") == 2) {//Getting security folders incase of scripts 
              getSecurityFoldersAndSettings((Long)r.get("FOLDER_ID"), (int)r.get("FOLDER_TYPE"), nodesChildren, previousSelectedSecurity, openNodes, daoMap, rb);  
            }
            getADMXFoldersAndSettings(domainName, (Long)r.get("FOLDER_ID"), nodesChildren, previousSelectedADMX, previousSelectedSecurity, openNodes, gpoTableDetails, daoMap, rb); 
          }
          child.put("children",nodesChildren == null ? Boolean.valueOf(true) : nodesChildren);
          JSONObject nodeState = new JSONObject();
          nodeState.put("opened", openNodes.contains(r.get("FOLDER_ID")));
          nodeState.put("checked", previousSelectedADMX.contains(r.get("FOLDER_ID")));//No I18N
          child.put("state", nodeState);
          children.put(child);
        }
      }
      crit = new Criteria(Column.getColumn("GPORegSetting","PARENT_ID"), parentId, QueryConstants.EQUAL);//No I18N
      dataObj = daoMap.get("admxSettingDetails");
      if(!dataObj.isEmpty()) {
        Iterator iter = dataObj.getRows("GPORegSetting", crit);
        while(iter.hasNext()) {
          Row r = (Row)iter.next();
          JSONObject child = new JSONObject();
          // The -1_ prefix marks this as an ADMX setting, so a later request puts it back into
          // previousSelectedADMX.
          String id = "-1_"+ r.get("REG_SETTING_ID");//No I18N
          child.put("id", id);//No I18N
          //The setting name is read from the child setting table
          Iterator itr = dataObj.getRows(childSettingTableName,new Criteria(Column.getColumn(childSettingTableName,"REG_SETTING_ID"),r.get("REG_SETTING_ID"),QueryConstants.EQUAL));
          Row r2 = (Row)itr.next();
          child.put("text",(String)r2.get("REG_SETTING"));//No I18N
          child.put("children", false);//No I18N
          child.put("type","file");//No I18N
          JSONObject nodeState = new JSONObject();
          nodeState.put("opened", false);
          nodeState.put("checked", previousSelectedADMX.contains(r.get("REG_SETTING_ID")));//No I18N
          child.put("state", nodeState);
          children.put(child);
        }
      }
    }

    public static void getSecurityFoldersAndSettings(Long parentId, int parentFolderType, JSONArray children, HashSet previousSelectedList, HashSet openNodes, HashMap<String, DataObject> daoMap, AdventNetResourceBundle rb) throws Exception {
      DataObject dataObject = null;
      // A folder of type 1 holds only settings; any other type holds only subfolders.
      if(parentFolderType != 1) {
        dataObject = daoMap.get("secFolderDetails");
        if(!dataObject.isEmpty()) {
        Iterator itr = dataObject.getRows("GPOFolderDetails",new Criteria(Column.getColumn("GPOFolderDetails","PARENT_ID"),parentId, QueryConstants.EQUAL));
       
        while(itr.hasNext()) {
          Row r = (Row)itr.next();
          JSONObject child = new JSONObject();
          String id = r.get("FOLDER_TYPE")+"_"+r.get("FOLDER_ID");
          child.put("id", id);//No I18N
          child.put("text", rb.getString((String)r.get("FOLDER_NAME_I18N_KEY")));//No I18N
          JSONArray nodesChildren = null;
          if(openNodes.contains(r.get("FOLDER_ID"))) {
            nodesChildren = new JSONArray();
            getSecurityFoldersAndSettings((Long)r.get("FOLDER_ID"), (int)r.get("FOLDER_TYPE"), nodesChildren, previousSelectedList, openNodes, daoMap, rb);
          }
          
          // Folders of type 2 or above are shown as leaves even when open; type 1 and below are
          // expandable and carry the loaded children when already open.
          child.put("children",(int)r.get("FOLDER_TYPE") > 1 ? Boolean.valueOf(false) : nodesChildren == null ? Boolean.valueOf(true) : nodesChildren);
          child.put("type","folder");
          JSONObject nodeState = new JSONObject();
          nodeState.put("opened", openNodes.contains(r.get("FOLDER_ID")));
          nodeState.put("checked", previousSelectedList.contains(r.get("FOLDER_ID")));//No I18N
          child.put("state", nodeState);
          children.put(child);
        }
        }
      } else if(parentFolderType == 1) {
        dataObject = daoMap.get("secSettingDetails");
        if(!dataObject.isEmpty()) {
          Iterator itr = dataObject.getRows("GPOSetting", new Criteria(Column.getColumn("GPOSetting","FOLDER_ID"), parentId, QueryConstants.EQUAL));//No I18N
          while(itr.hasNext()) {
            Row r = (Row)itr.next();
            JSONObject child = new JSONObject();
            // The -2_ prefix marks this as a security setting, so a later request routes it to the
            // security selection set.
            String id = "-2_"+ r.get("SETTING_ID");//No I18N
            child.put("id", id);//No I18N
            child.put("text",rb.getString((String)r.get("SETTING_I18N_KEY")));//No I18N
            child.put("children", false);//No I18N
            child.put("type","file");//No I18N
            JSONObject nodeState = new JSONObject();
            nodeState.put("opened", false);//No I18N
            nodeState.put("checked", previousSelectedList.contains(r.get("SETTING_ID")));//No I18N
            child.put("state", nodeState);
            children.put(child);
          }
        }
      }  
      
    }

	public static JSONArray getGPOSettings(final String domainName, String searchText, final HashMap gpoTableDetails,
			AdventNetResourceBundle rb) throws Exception {

		JSONArray result = new JSONArray();
		final String parentFolderTableName = "GPOSettingFolderDetails";
		final String settingTableName = "GPORegSetting";
		final String childFolderTableName = (String) gpoTableDetails.get(parentFolderTableName);
		final String childSettingTableName = (String) gpoTableDetails.get(settingTableName);

		// The "*" marks wrap the text for a contains-style match in the criteria that follow. A
		// null searchText becomes the literal "null" here and then throws at toLowerCase further
		// down.
		String searchTxt = "*" + searchText + "*";
		SelectQuery sq = new SelectQueryImpl(Table.getTable(parentFolderTableName));
		sq.addSelectColumn(Column.getColumn(childFolderTableName, "*"));
		sq.addSelectColumn(Column.getColumn(parentFolderTableName, "*"));
		sq.addJoin(new Join(parentFolderTableName, childFolderTableName, new String[] { "FOLDER_ID" },
				new String[] { "FOLDER_ID" }, 2));
		// Comparator 2 with a false flag is the case-insensitive pattern match on the child
		// table's folder name.
		Criteria criteria = new Criteria(Column.getColumn(childFolderTableName, "FOLDER_NAME"), searchTxt,
				2, false);
		criteria = criteria
				.and(new Criteria(Column.getColumn(parentFolderTableName, "DOMAIN_NAME"), domainName, 0));
		// The parent table holds the domain and type, and the name comes from the child table
		// joined on FOLDER_ID. FOLDER_TYPE 1 and 5 and PARENT_ID -2 are left out.
		criteria = criteria.and(new Criteria(Column.getColumn(parentFolderTableName, "FOLDER_TYPE"),
				Integer.valueOf(1), 1));
		criteria = criteria.and(new Criteria(Column.getColumn(parentFolderTableName, "FOLDER_TYPE"),
				Integer.valueOf(5), 1));
		criteria = criteria.and(new Criteria(Column.getColumn(parentFolderTableName, "PARENT_ID"), -2L, 1));

		sq.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Iterator itr = dataObject.getRows(childFolderTableName);

		while (itr.hasNext()) {
			JSONObject json = new JSONObject();
			Row r = (Row) itr.next();
			json.put("name", r.get("FOLDER_NAME"));
			Row parentRow = dataObject.getRow(parentFolderTableName,
					new Criteria(Column.getColumn(parentFolderTableName, "FOLDER_ID"), r.get("FOLDER_ID"), 0));
			// The id is "<FOLDER_TYPE>_<FOLDER_ID>", the format that segregateFoldersAndSettings
			// parses.
			json.put("id", parentRow.get("FOLDER_TYPE") + "_" + r.get("FOLDER_ID"));
			json.put("icon", "icn-folder");
			result.put(json);
		}

		sq = new SelectQueryImpl(Table.getTable(parentFolderTableName));
		sq.addJoin(new Join(parentFolderTableName, settingTableName, new String[] { "FOLDER_ID" }, new String[] { "PARENT_ID" },
				2));
		sq.addJoin(new Join(settingTableName, childSettingTableName, new String[] { "REG_SETTING_ID" },
				new String[] { "REG_SETTING_ID" }, 2));
		sq.addSelectColumn(Column.getColumn(parentFolderTableName, "*"));
		sq.addSelectColumn(Column.getColumn(settingTableName, "*"));
		sq.addSelectColumn(Column.getColumn(childSettingTableName, "*"));

		criteria = new Criteria(Column.getColumn(childSettingTableName, "REG_SETTING"), searchTxt, 2, false);
		criteria = criteria
				.and(new Criteria(Column.getColumn(parentFolderTableName, "DOMAIN_NAME"), domainName, 0));

		sq.setCriteria(criteria);
		dataObject = CommonUtil.getPersistence().get(sq);
		itr = dataObject.getRows(childSettingTableName);
		while (itr.hasNext()) {
			JSONObject json = new JSONObject();
			Row r = (Row) itr.next();
			json.put("name", r.get("REG_SETTING"));
			// The -1 prefix marks an ADMX setting for segregateFoldersAndSettings.
			json.put("id", -1 + "_" + r.get("REG_SETTING_ID"));
			json.put("icon", "icn-file-lg");
			result.put(json);
		}

		sq = new SelectQueryImpl(Table.getTable("GPOFolderDetails"));
		sq.addSelectColumn(Column.getColumn("GPOFolderDetails", "UNIQUE_ID"));
		sq.addSelectColumn(Column.getColumn("GPOFolderDetails", "FOLDER_ID"));
		sq.addSelectColumn(Column.getColumn("GPOFolderDetails", "FOLDER_TYPE"));
		sq.addSelectColumn(Column.getColumn("GPOFolderDetails", "FOLDER_NAME_I18N_KEY"));

		dataObject = CommonUtil.getPersistence().get(sq);
		itr = dataObject.getRows("GPOFolderDetails");

		// Security folder and setting names come from the resource bundle, not the database, so
		// they are matched in memory without case. A missing i18n key makes rb.getString fail.
		searchText = searchText.toLowerCase();

		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			String name = rb.getString((String) r.get("FOLDER_NAME_I18N_KEY"));
			if (name.toLowerCase().contains(searchText)) {
				JSONObject json = new JSONObject();
				json.put("id", r.get("FOLDER_TYPE") + "_" + r.get("FOLDER_ID"));
				json.put("name", name);
				json.put("icon", "icn-folder");
				result.put(json);
			}
		}

		sq = new SelectQueryImpl(Table.getTable("GPOSetting"));
		sq.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_ID"));
		sq.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_I18N_KEY"));

		dataObject = CommonUtil.getPersistence().get(sq);
		itr = dataObject.getRows("GPOSetting");

		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			String name = rb.getString((String) r.get("SETTING_I18N_KEY"));
			if (name.toLowerCase().contains(searchText)) {
				JSONObject json = new JSONObject();
				// The -2 prefix marks a security setting.
				json.put("id", "-2_" + r.get("SETTING_ID"));
				json.put("name", name);
				json.put("icon", "icn-file-lg");
				result.put(json);
			}
		}

		// All four groups are merged and sorted by name, so folders and settings are mixed in the
		// result.
		result = FcJSONUtility.sortJsonArray(result, "name");
		return result;
	}

	public static HashSet getOpenNodes(final HashSet previousSelectedList,
			final HashSet previousUnSelectedList, HashMap<String, DataObject> daoMap) throws Exception {
		HashSet openNodes = new HashSet();
		ArrayList admxSettings = new ArrayList();
		ArrayList securitySettings = new ArrayList();
		ArrayList selectedAdmxFolders = new ArrayList();
		HashSet admxFolders = new HashSet();
		ArrayList selectedSecurityFolders = new ArrayList();
		HashSet securityFolders = new HashSet();
		ArrayList unSelectedADMXFolders = new ArrayList();
		ArrayList unSelectedADMXSettings = new ArrayList();
		ArrayList unSelectedSecurityFolders = new ArrayList();
		ArrayList unSelectedSecuritySettings = new ArrayList();
		ArrayList expandedFolders = new ArrayList();

		segregateFoldersAndSettings(previousSelectedList, admxSettings, securitySettings, selectedAdmxFolders,
				selectedSecurityFolders);
		segregateFoldersAndSettings(previousUnSelectedList, unSelectedADMXSettings, unSelectedSecuritySettings,
				unSelectedADMXFolders, unSelectedSecurityFolders);

		if (!admxSettings.isEmpty()) {
			admxFolders.addAll(getFolder(admxSettings, "GPORegSetting", "REG_SETTING_ID", "PARENT_ID",
					daoMap.get("admxSettingDetails")));
			expandedFolders.addAll(admxFolders);
		}
		if (!securitySettings.isEmpty()) {
			securityFolders.addAll(getFolder(securitySettings, "GPOSetting", "SETTING_ID", "FOLDER_ID",
					daoMap.get("secSettingDetails")));
			expandedFolders.addAll(securityFolders);
		}

		securityFolders.addAll(selectedSecurityFolders);
		admxFolders.addAll(selectedAdmxFolders);

		TreeSet securityFoldersParents = getParentFolder(securityFolders, "GPOFolderDetails",
				daoMap.get("secFolderDetails"));
		// open the parent of windows folder so that user knows where to find the gpo later
		if (!securityFoldersParents.isEmpty()) {
			// The TreeSet sorts ascending, so last() is the largest id. This is the ADMX-side
			// folder above the security tree (at least 20000), and it is added to admxFolders so
			// its own ancestors are opened too.
			Long windowsFolderId = (Long) securityFoldersParents.last();
			admxFolders.add(windowsFolderId);
		}
		openNodes.addAll(securityFoldersParents);
		openNodes.addAll(getParentFolder(admxFolders, "GPOSettingFolderDetails", daoMap.get("admxFolderDetails")));

		HashSet folders = getFolder(unSelectedSecuritySettings, "GPOSetting", "SETTING_ID", "FOLDER_ID",
				daoMap.get("secSettingDetails"));
		HashSet nodesWithUnSelectedChildren = getFolder(unSelectedSecurityFolders, "GPOFolderDetails", "FOLDER_ID",
				"PARENT_ID", daoMap.get("secFolderDetails"));
		nodesWithUnSelectedChildren.addAll(folders);
		nodesWithUnSelectedChildren.addAll(expandedFolders);
		// A selected security folder stays open only if it has an unselected child or holds a
		// selected setting. Fully selected folders are collapsed.
		securityFolders.retainAll(nodesWithUnSelectedChildren);

		HashSet windowsFolder = new HashSet(1);
		// When the whole Security Settings folder is unselected, its own parent is the only one
		// that matters. That parent is then kept open on the ADMX side as well.
		if (unSelectedSecurityFolders.contains(GPOConstants.SECURITY_SETTINGS_FOLDER)) {
			unSelectedSecurityFolders.clear();
			unSelectedSecurityFolders.add(GPOConstants.SECURITY_SETTINGS_FOLDER);
			windowsFolder = getFolder(unSelectedSecurityFolders, "GPOFolderDetails", "FOLDER_ID", "PARENT_ID",
					daoMap.get("secFolderDetails"));
		}

		folders = getFolder(unSelectedADMXSettings, "GPORegSetting", "REG_SETTING_ID", "PARENT_ID",
				daoMap.get("admxSettingDetails"));
		nodesWithUnSelectedChildren = getFolder(unSelectedADMXFolders, "GPOSettingFolderDetails", "FOLDER_ID",
				"PARENT_ID", daoMap.get("admxFolderDetails"));
		nodesWithUnSelectedChildren.addAll(folders);
		nodesWithUnSelectedChildren.addAll(windowsFolder);
		nodesWithUnSelectedChildren.addAll(expandedFolders);
		admxFolders.retainAll(nodesWithUnSelectedChildren);

		openNodes.addAll(admxFolders);

		openNodes.addAll(securityFolders);

		return openNodes;
	}

	public static void segregateFoldersAndSettings(Set inputList, Collection admxSettings, Collection securitySettings,
			Collection admxFolders, Collection securityFolders) throws Exception {
		Iterator itr = inputList.iterator();
		while (itr.hasNext()) {
			String id = (String) itr.next();
			// Each id has the form "<type>_<number>", as built by getGPOSettings: "-1_42" is an
			// ADMX setting, "-2_42" a security setting, and any other prefix such as "5_20010" a
			// folder. An id without "_" throws ArrayIndexOutOfBoundsException.
			String[] parts = id.split("_");
			switch (parts[0]) {
			case "-1":
				admxSettings.add(Long.parseLong(parts[1]));
				break;
			case "-2":
				securitySettings.add(Long.parseLong(parts[1]));
				break;
			default:
				// Folder ids below 20000 go to the security (GPOFolderDetails) tree and ids of
				// 20000 and up to the ADMX tree; getParentFolder uses the same 20000 boundary, so
				// both must change together.
				if (Long.parseLong(parts[1]) < 20000) {
					securityFolders.add(Long.parseLong(parts[1]));
				} else {
					admxFolders.add(Long.parseLong(parts[1]));
				}
			}
		}
	}

	public static HashSet getFolder(ArrayList settingIds, String tableName, String critColumn, String resultColumn,
			DataObject dataObject) throws Exception {
		// Values are compared with the IN operator (8) against the preloaded data object, so an
		// empty list gives an empty set. Duplicate parents collapse into one.
		HashSet parentIds = new HashSet(settingIds.size());
		Iterator itr = dataObject.getRows(tableName,
				new Criteria(Column.getColumn(tableName, critColumn), settingIds.toArray(), 8));
		while (itr.hasNext()) {
			Row r = (Row) itr.next();
			Long parentId = (Long) r.get(resultColumn);
			parentIds.add(parentId);
		}
		return parentIds;
	}

	public static TreeSet getParentFolder(HashSet folderIds, String tableName, DataObject dataObject) throws Exception {
		TreeSet parentIds = new TreeSet();
		Iterator itr = folderIds.iterator();
		while (itr.hasNext()) {
			Long id = (Long) itr.next();
			// A folder already collected as an ancestor of an earlier id has had its whole chain
			// added, so walking it again would add nothing.
			if (parentIds.contains(id)) {
				continue;
			}
			// getRow is assumed to find every folder id. An id missing from the preloaded data
			// object gives a null row and a NullPointerException.
			Row r = dataObject.getRow(tableName,
					new Criteria(Column.getColumn(tableName, "FOLDER_ID"), id, 0));
			Long parentId = (Long) r.get("PARENT_ID");
			parentIds.add(parentId);
			// ADMX folders climb until PARENT_ID is -1. Security folders climb only while the
			// parent is below 20000, so the first ADMX folder above the security tree is added
			// once and the walk stops there.
			while ((tableName.equals("GPOSettingFolderDetails") && !parentId.equals(-1L))
					|| (tableName.equals("GPOFolderDetails") && parentId.compareTo(20000L) < 0)) {
				r = dataObject.getRow(tableName,
						new Criteria(Column.getColumn(tableName, "FOLDER_ID"), parentId, 0));
				parentId = (Long) r.get("PARENT_ID");
				if (!parentId.equals(-1L)) {
					parentIds.add(parentId);
				}
			}
		}
		return parentIds;
	}

	// loads the folder and setting data objects needed to expand the GPO tree
	public static HashMap<String,DataObject> getRequiredDao(Long parentId,String domainName,HashMap gpoTableDetails) throws Exception{
		final String childFolderTableName = (String) gpoTableDetails.get("GPOSettingFolderDetails");
		final String childSettingTableName = (String) gpoTableDetails.get("GPORegSetting");
		
		// No criteria are given, so every security folder and setting row is loaded regardless of
		// domain. Later lookups only read from these in-memory objects.
		DataObject secSettingDetails = CommonUtil.getPersistence().get("GPOSetting", (Criteria) null);
		DataObject secFolderDetails = CommonUtil.getPersistence().get("GPOFolderDetails", (Criteria) null);
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("GPOSettingFolderDetails"));
		query.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "*"));
		query.addSelectColumn(Column.getColumn(childFolderTableName, "FOLDER_ID"));
		query.addSelectColumn(Column.getColumn(childFolderTableName, "FOLDER_NAME"));
		query.addJoin(new Join("GPOSettingFolderDetails", childFolderTableName, new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"},2));
		Criteria settingFolderCriteria = new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"),
				domainName, 0);
		// FOLDER_TYPE 5 is excluded here, as in getGPOSettings, so those folders never appear in
		// the tree.
		settingFolderCriteria = settingFolderCriteria
				.and(new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_TYPE"),
						Integer.valueOf(5), 1));
		query.setCriteria(settingFolderCriteria);
		// The root level (-1) is ordered by FOLDER_ID and deeper levels by display name.
		if (!parentId.equals(-1L)) {
			query.addSortColumn(new SortColumn(childFolderTableName, "FOLDER_NAME", true));
		} else {
			query.addSortColumn(new SortColumn("GPOSettingFolderDetails", "FOLDER_ID", true));
		}
		DataObject admxFolderDetails = CommonUtil.getPersistence().get(query);
		
		query = new SelectQueryImpl(Table.getTable("GPORegSetting"));
		query.addSelectColumn(Column.getColumn("GPORegSetting", "*"));
		query.addSelectColumn(Column.getColumn(childSettingTableName, "REG_SETTING_ID"));
		query.addSelectColumn(Column.getColumn(childSettingTableName, "REG_SETTING"));
		query.addJoin(new Join("GPORegSetting", childSettingTableName,
				new String[] { "REG_SETTING_ID" }, new String[] { "REG_SETTING_ID" }, 2));
		DataObject admxSettingDetails = CommonUtil.getPersistence().get(query);
		
		Criteria secFolderCrit = new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"),
				GPOConstants.SECURITY_SETTINGS_FOLDER, 0);

		Iterator secFoldersItr = secFolderDetails.getRows("GPOFolderDetails", secFolderCrit);
		ArrayList<Long> windowsFolderIds = new ArrayList<Long>();
		while (secFoldersItr.hasNext()) {
			Row r = (Row) secFoldersItr.next();
			windowsFolderIds.add((Long) r.get("PARENT_ID"));
		}
		// Several windows folders can parent the Security Settings folder. Only the one present in
		// this domain's ADMX folders is kept, and the other parent rows are deleted from
		// secFolderDetails. This leaves one parent per folder, which getParentFolder relies on. If
		// none matches, r is null and this throws.
		Row r = admxFolderDetails.getRow("GPOSettingFolderDetails",
				new Criteria(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"), windowsFolderIds.toArray(), 8));
		Long domainSpecificWindowsFolderId = (Long) r.get("FOLDER_ID");
		secFoldersItr = windowsFolderIds.iterator();
		while (secFoldersItr.hasNext()) {
			Long secParentId = (Long) secFoldersItr.next();
			if (secParentId.equals(domainSpecificWindowsFolderId)) {
				continue;
			}
			Criteria parentCrit = new Criteria(Column.getColumn("GPOFolderDetails", "PARENT_ID"), secParentId,
					0);
			parentCrit = parentCrit.and(secFolderCrit);
			r = secFolderDetails.getRow("GPOFolderDetails", parentCrit);
			secFolderDetails.deleteRow(r);
		}
		
		HashMap<String,DataObject> daoMap = new HashMap<String,DataObject>();
		daoMap.put("admxFolderDetails", admxFolderDetails);
		daoMap.put("secFolderDetails", secFolderDetails);
		daoMap.put("admxSettingDetails", admxSettingDetails);
		daoMap.put("secSettingDetails", secSettingDetails);
		return daoMap;
	}

	public static String getGPODNFromName(final String name, final String destinationDomain){
		try{
			Criteria crit=new Criteria(Column.getColumn("ADSMGPODetails","DOMAIN_NAME"), destinationDomain, 0);
			// Only rows with IS_DELETED equal to 1 are matched.
			crit=crit.and(new Criteria(Column.getColumn("ADSMGPODetails","IS_DELETED"), Integer.valueOf(1), 0));
			crit=crit.and(new Criteria(Column.getColumn("ADSMGPODetails","DISPLAY_NAME"), name, 0));
			DataObject dataObject=CommonUtil.getPersistence().get("ADSMGPODetails",crit);
			// An empty string means no match. Any exception is printed and also gives "", so
			// callers cannot tell the two cases apart.
			if (dataObject.isEmpty()) {
				return "";
			}
			final Row row = dataObject.getFirstRow("ADSMGPODetails");
			return (String) row.get("GPO_DN");
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
}

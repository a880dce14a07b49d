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
}

package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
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
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil
{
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

}

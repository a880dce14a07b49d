/*
 * Fills the table view of a popup explorer that lists DFS namespaces and the folders beneath them;
 * the search, add/remove and tree models are left empty. fillTableDataModel calls init to read the
 * request flags, takes the domain from the folder path when none is given, and narrows
 * selectedDomainList to workflow or authorized domains. It then loads the column configuration and
 * hands off to setTableData. For a SERVER result type, setTableData lists namespaces through
 * fillDFSNamespaceData; otherwise it lists a page of sub-directories through setFoldersData. Both
 * build a positional row list and a column-name map per row and store them on the model with the
 * total count.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class DFSNamespacesDatasource implements FillDataModel {

    /**
     * Placeholder until init replaces it with the request's PDM id, which selects the popup's data
     * model.
     */
    protected Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;
    protected Boolean isWorkFlowMode = false;
    protected boolean isSelfRequest = false;
    protected Boolean isAPICall = false;
    /**
     * Domains that getCriteria() turns into a DOMAIN_NAME filter. fillTableDataModel appends to
     * this list or replaces it, so a second call on the same instance keeps the domains left from
     * the first.
     */
    private ArrayList<String> selectedDomainList = new ArrayList<String>();

    /**
     * Left empty; this datasource fills only the table model.
     */
    @Override
    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel dataModel) {

    }

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel dataModel) {

    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel) {

    }

    /**
     * Must run before getCriteria or setTableData, since both read popupReqParams, pdmObject and
     * the flags set here.
     */
    public void init(PopupReqParams popupRequestParams) {
        this.popupReqParams = popupRequestParams;
        this.pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);

        try {
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            if (inputParamsMap.has("isWorkFlowMode")) {
                this.isWorkFlowMode = inputParamsMap.getBoolean("isWorkFlowMode");
            }
            if (inputParamsMap.has("isAPICall")) {
                this.isAPICall = inputParamsMap.getBoolean("isAPICall");
            }
            // Read after isWorkFlowMode, so isWorkFlow wins when the request carries both keys.
            if (inputParamsMap.has("isWorkFlow")) {
                this.isWorkFlowMode = inputParamsMap.getBoolean("isWorkFlow");
            }
            // optBoolean yields false when the key is absent, so no exception can come from this
            // line.
            this.isSelfRequest = inputParamsMap.optBoolean("isSelfRequest");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
        // The cast assumes the caller passes an explorer model, and init runs first because every
        // later step reads its fields.
        PopupExplorerDataModel popupTableModel = (PopupExplorerDataModel) dataModel;
        this.init(popupReqParams);
        Integer selectionType = pdmObject.getIsSingleOrMultiple();
        String folderPath = popupReqParams.getFolderPath();
        String domainName = popupReqParams.getDomainName();
        if (folderPath != null) {
            // The regex splits on single backslashes. For a domain root such as \\corp.local, the
            // leading backslashes give ["", "", "corp.local"], which is length 3.
            String[] folderPathArray = folderPath.split("\\\\");
            if (domainName == null || domainName.equals("")) {
                // Adding 2 skips the leading double backslash. For example, \\corp.local\ns1\dir
                // becomes corp.local\ns1\dir, and the next step cuts it to corp.local.
                domainName = folderPath.substring(folderPath.indexOf("\\\\") + 2);
                if (domainName.indexOf("\\") != -1) {
                    domainName = domainName.substring(0, domainName.indexOf("\\"));
                }
            }
            // A path of just \\domain means a domain was picked rather than a namespace. Clearing
            // folderPath makes the folder-type lookup treat it as the top level.
            if (folderPathArray.length == 3) {//Selecting domain in Domain explorer
                folderPath = null;
            }
        }

        if (isWorkFlowMode) {
            // In workflow mode, only a distinguished-name style domain is mapped to its domain
            // name through the cache and added. Any other domain value leaves the list unchanged.
            if (domainName != null && domainName.startsWith("DC=")) { // for normal folders
                domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName);
                selectedDomainList.add(domainName);
            }
        } else {
            // Outside workflow, a named domain is kept only if the action's authorized list
            // contains it. With no domain, the whole authorized list is used.
            ArrayList authorizedDomainList = HDTDomainHandler.getSelectedDomainList(popupReqParams.getActionId(), popupReqParams.getAuthObject());
            if (domainName != null && !domainName.equals("")) {
                if (authorizedDomainList.contains(domainName)) {
                    selectedDomainList.add(domainName);
                }
            } else {
                selectedDomainList = authorizedDomainList;
            }
        }

        // These properties decide the image column, the custom view module, the result type and
        // the table queried by setTableData.
        Properties prop = FileServerMgmtUtil.getDFSFolderTypeProp(folderPath, domainName, popupReqParams);
        String imageColumn = prop.getProperty("imageColumn");

        String cvModule = prop.getProperty("cvModule");
        try {
            // The view configuration is read for the admin login id, not for the requesting login.
            Long cvId = ColumnConfiguration.getCVId(cvModule, DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);

            // Scans every configured column, not only the visible ones, to find the unique value,
            // unique display and image columns. If several columns carry the same flag, the last
            // one wins.
            for (int k = 0; k < totalColumnList.size(); k++) {
                HashMap map = (HashMap) totalColumnList.get(k);
                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                if (isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }

                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
                String columnName = (String) map.get("COLUMN_NAME");
                if (columnName.equalsIgnoreCase(imageColumn)) {
                    popupTableModel.setImageColumnMap(map);
                }
            }
            // Set before the data, so the model knows which image values can be opened.
            this.setBrowsable(popupTableModel);
            popupTableModel.setColumnList(viewColumnList);
            popupTableModel.setIsSingleOrMultiple(selectionType);
            this.setTableData(popupTableModel, prop, folderPath, domainName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites TABLE_NAME in place on each column map, so the caller's list itself is changed.
     */
    public void changeTableNames(ArrayList columnList, String tableName) {
        for (int k = 0; k < columnList.size(); k++) {
            HashMap map = (HashMap) columnList.get(k);
            map.put("TABLE_NAME", tableName);
        }
    }

    public void setTableData(PopupExplorerDataModel popupTableModel, Properties folderTypeProp, String folderPath,
            String domainName) throws Exception {
        Boolean isRefresh = false;
        DataObject dataObj = null;
        int count = 0;
        // Only a case-insensitive "true" forces a refresh; any other value reuses the existing
        // listing.
        if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
            isRefresh = true;
        }
        Long loginId = popupReqParams.getLoginId();
        ArrayList columns = popupTableModel.getColumnList();

        String resultType = folderTypeProp.getProperty("resultType");
        String resultTableName = folderTypeProp.getProperty("resultTableName");

        // The SERVER result lists namespaces, using the same criteria for the total count and for
        // the requested page.
        if (resultType.equals("SERVER")) {
            Criteria criteria = this.getCriteria();
            count = ManageDFSNamespaceList.getDFSNamespaceCount(criteria, "ADSMDFSNamespaces", resultTableName);
            ArrayList dfsNameSpaces = ManageDFSNamespaceList.getDFSNamespaces(criteria, popupReqParams.getStartingIndex(), popupReqParams.getRange(), true);
            this.fillDFSNamespaceData(popupTableModel, folderTypeProp, dfsNameSpaces, count);
        } else {
            // If the path is not valid for this login and mode, nothing is written and the model
            // keeps no rows.
            if (FileServerMgmtUtil.isValidDFSNamespacePath(folderPath, loginId, isWorkFlowMode, isSelfRequest)) {
                Criteria criteria = this.getCriteria(columns);
                // In workflow mode, a FOLDER_TYPE condition on "FILE" is added. It stands alone
                // when there is no search, or is ANDed onto the search criteria.
                if (isWorkFlowMode) {
                    if (criteria == null) {
                        criteria = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "FILE", 1);
                    } else {
                        criteria = criteria.and(new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "FILE", 1));
                    }
                }

                // The generation id names the listing of this folder for the session, and both the
                // count and the page below read that same id and criteria.
                Long generationId = FileServerMgmtHandler.getDFSFolderGenerationId(domainName, loginId, folderPath, resultType, popupReqParams.getSessionId(), isRefresh);
                count = FileServerMgmtHandler.getSubDirectoryCount(generationId, criteria, resultTableName);
                dataObj = FileServerMgmtHandler.getSubDirectoryList(generationId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, resultTableName);

                this.setFoldersData(popupTableModel, dataObj, folderTypeProp, count);
            }
        }
    }

    /**
     * Builds the namespace filter from the domain list, the search text and, for non-admin logins,
     * the DFS servers that login may use.
     */
    public Criteria getCriteria() {
        String baseTable = "ADSMDFSNamespaces";
        String configuredDFSTable = "ADSMConfiguredDFSNamespaces";
        Criteria hdtCriteria = null;
        Criteria criteria = null;

        String searchText = popupReqParams.getSearchTxt();
        long loginId = popupReqParams.getLoginId();

        try {
            // Matches DOMAIN_NAME against selectedDomainList, so the result depends on which
            // domains fillTableDataModel put there.
            criteria = new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), selectedDomainList.toArray(), 8);
            if (searchText != null && !searchText.equals("")) {
                // The text is wrapped in asterisks on both sides, so "ns" becomes "*ns*" and
                // matches EntryPath values that contain it.
                searchText = "*" + searchText + "*";
                criteria = criteria.and(new Criteria(Column.getColumn(baseTable, "EntryPath"), searchText, 2));
            }

            // The admin login skips the server filter. Other logins are limited unless their
            // server list reports isAllSelected.
            if (!DelegationUtil.ADMIN_LOGIN_ID.equals(loginId)) {
                Hashtable fileServerListHash = HelpdeskUtil.getDFSServerList(loginId, isWorkFlowMode, isSelfRequest);
                Boolean isAllSelected = (Boolean) fileServerListHash.get("isAllSelected");
                if (!isAllSelected) {
                    ArrayList<Properties> fileServerList = (ArrayList) fileServerListHash.get("fileServerList");
                    ArrayList<String> fsGUIDList = new ArrayList<String>();
                    // Collects each allowed server's OBJECT_GUID for a filter on the
                    // configured-namespace table.
                    if (fileServerList.size() > 0) {
                        for (Properties fileServerProp : fileServerList) {
                            String objectGUID = (String) fileServerProp.get("OBJECT_GUID");
                            fsGUIDList.add(objectGUID);
                        }
                        hdtCriteria = new Criteria(Column.getColumn(configuredDFSTable, "OBJECT_GUID"), StrUtil.getStringArray((fsGUIDList)), 8);
                    } else {
                        // With an empty server list, the GUID condition is built with a null value
                        // instead of a list.
                        hdtCriteria = new Criteria(Column.getColumn(configuredDFSTable, "OBJECT_GUID"), null, 0);
                    }
                    criteria = criteria.and(hdtCriteria);
                }
            }
        } catch (Exception e) {
            // Errors are printed, and whatever criteria was built so far is returned; it is null
            // if the first step failed.
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Converts the sub-directory rows into model data, then stores the count passed in even when
     * there are no rows.
     */
    public void setFoldersData(PopupExplorerDataModel popupTableModel, DataObject dataObj, Properties folderTypeProp, int count) {
        ArrayList columns = popupTableModel.getColumnList();
        Long loginId = popupReqParams.getLoginId();

        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        HashMap imageColumnMap = popupTableModel.getImageColumnMap();

        String resultTableName = folderTypeProp.getProperty("resultTableName");

        ArrayList tableData = new ArrayList();
        ArrayList tableViewData = new ArrayList();
        try {
            // A null data object yields empty row lists, but the total count is still set below.
            if (dataObj != null) {
                Iterator it = dataObj.getRows(resultTableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    ArrayList tableRow = new ArrayList();
                    HashMap tableRowMap = new HashMap();

                    // Each positional row starts with the unique value, the display value and the
                    // image value, followed by one entry per view column in order.
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                    String path = (String) r.get(columnName);
                    tableRowMap.put(columnName, path);
                    columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    String uniqueDisplayColumnValue = (String) r.get(columnName);
                    tableRowMap.put(columnName, uniqueDisplayColumnValue);
                    columnName = (String) imageColumnMap.get("COLUMN_NAME");
                    String imageColumn = (String) r.get(columnName);
                    tableRowMap.put(columnName, imageColumn);
                    tableRow.add(path);
                    tableRow.add(uniqueDisplayColumnValue);
                    tableRow.add(imageColumn);

                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);

                        columnName = (String) mapDetails.get("COLUMN_NAME");
                        Object value = r.get(columnName);

                        // MODIFIED_TIME is held as a file time, a Long, and is turned into a date
                        // for the requesting login; null values are left as they are.
                        if (value != null && columnName.equalsIgnoreCase("MODIFIED_TIME")) {
                            value = DateTimeUtil.getDateFromFileTime((Long) value, loginId);
                        }
                        tableRow.add(value);
                        tableRowMap.put(columnName, value);
                    }

                    tableData.add(tableRow);
                    tableViewData.add(tableRowMap);
                }
            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
        popupTableModel.setTableData(tableData);
        popupTableModel.setTableViewData(tableViewData);
        popupTableModel.setTotalResultCount(count);
    }

    /**
     * Builds namespace rows from property sets rather than database rows, and fixes the image
     * value to DFS_SHARE.
     */
    public void fillDFSNamespaceData(PopupExplorerDataModel popupTableModel, Properties folderTypeProp, ArrayList dfsNameSpaces, int dfsNamespacesCount) {
        ArrayList columns = popupTableModel.getColumnList();

        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        HashMap imageColumnMap = popupTableModel.getImageColumnMap();

        ArrayList tableData = new ArrayList();
        ArrayList tableViewData = new ArrayList();
        // Overrides the selection type that fillTableDataModel set from the PDM: popup id 89 gets
        // 1 and every other popup gets 2.
        int selectionType = 2;
        if (popupReqParams.getPopupId() == 89) {
            selectionType = 1;
        }
        for (int i = 0; i < dfsNameSpaces.size(); i++) {
            Properties prop = (Properties) dfsNameSpaces.get(i);
            ArrayList tableRow = new ArrayList();
            HashMap tableRowMap = new HashMap();

            String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
            String path = (String) prop.get("EntryPath");
            tableRowMap.put(columnName, path);
            columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
            String shareName = (String) prop.get("DISPLAY_NAME");
            tableRowMap.put(columnName, shareName);
            columnName = (String) imageColumnMap.get("COLUMN_NAME");
            // DFS_SHARE is one of the browsable types registered in setBrowsable, so these rows
            // can be opened into their folders.
            String imageColumn = "DFS_SHARE";
            tableRowMap.put(columnName, imageColumn);
            tableRow.add(path);
            tableRow.add(shareName);
            tableRow.add(imageColumn);

            for (int index = 0; index < columns.size(); index++) {
                HashMap mapDetails = (HashMap) columns.get(index);

                columnName = (String) mapDetails.get("COLUMN_NAME");
                Object value;
                // Only DOMAIN_NAME and EntryPath have their own values; any other view column
                // shows the namespace display name.
                if (columnName.equals("DOMAIN_NAME")) {
                    value = prop.get("DOMAIN_NAME");
                } else if (columnName.equals("EntryPath")) {
                    value = path;
                } else {
                    value = shareName;
                }
                tableRow.add(value);
                tableRowMap.put(columnName, value);
            }
            tableData.add(tableRow);
            tableViewData.add(tableRowMap);
        }

        popupTableModel.setTableData(tableData);
        popupTableModel.setTableViewData(tableViewData);
        popupTableModel.setTotalResultCount(dfsNamespacesCount);
        popupTableModel.setIsSingleOrMultiple(selectionType);
    }

    /**
     * Returns null unless the popup menu offers SEARCH and the search text is non-empty. Otherwise
     * it ORs a "*text*" match over every view column except MODIFIED_TIME, using each column's
     * TABLE_NAME.
     */
    protected Criteria getCriteria(ArrayList column) {
        Criteria columnSearchCriteria = null;
        if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
            String searchText = popupReqParams.getSearchTxt();
            if (searchText != null && !searchText.equals("")) {
                searchText = "*" + searchText + "*";
                for (int index = 0; index < column.size(); index++) {
                    HashMap mapDetails = (HashMap) column.get(index);

                    // MODIFIED_TIME is excluded because it holds a numeric file time, not text.
                    if (!mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME")) {
                        if (columnSearchCriteria == null) {
                            columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText,
                                    2);
                        } else {
                            columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText,
                                    2));
                        }
                    }
                }
            }
        }
        return columnSearchCriteria;
    }

    /**
     * DFS_SHARE covers namespace rows and DIRECTORY covers folder rows; these two image values are
     * the ones the explorer lets the user open.
     */
    public void setBrowsable(PopupExplorerDataModel popupTableModel) {
        ArrayList<String> browsableTypes = new ArrayList<String>();
        browsableTypes.add("DFS_SHARE");
        browsableTypes.add("DIRECTORY");
        popupTableModel.setBrowsableTypes(browsableTypes);
    }

}

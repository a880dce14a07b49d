/*
 * Fills the file-server selection popup's explorer table with one page of rows: file servers at
 * the root, then the shares and folders below a chosen path. fillTableDataModel loads the
 * custom-view column lists and marks the unique, display and image columns on the model. The
 * private setTableData then picks a query by the resultType that FileServerMgmtUtil returns for
 * the folder path, and narrows it with search, OU, delegation and per-login file-server criteria.
 * setComputersData or setFoldersData then turns the fetched rows into lists and maps. init must
 * run first, because every later step reads the request and PDM fields it sets.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * File server selection and Explorer handling
 */
public class FileServerSelectionDataSource implements FillDataModel
{
    /**
     * Popup data model id from the request; the 1 is only a starting value that init replaces.
     */
    Long pdmId = 1L;
    PopupDataModel pdmObject = null;
    PopupReqParams popupReqParams = null;
    
    /**
     * Stores the request and looks up the popup data model for this popup and login, which the
     * other methods read. The public setTableData(PopupTableDataModel) does not call this itself,
     * so init must have run earlier on the same instance.
     */
    public void init(PopupReqParams popupReqParams)
    {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
    }
    
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel)
    {
        // The cast means callers must pass an explorer model; any other DataModel throws
        // ClassCastException here, before the try block.
        PopupExplorerDataModel popupTableModel = (PopupExplorerDataModel)idataModel;
        init(popupReqParams);
        String folderPath = popupReqParams.getFolderPath(); //Keeps the current level folder path
        Boolean isRefresh = false;
        // Starts from the PDM's selection mode; a SERVER result overrides it to 3, and
        // setTableData may later set 2 or 1 again.
        Integer selectionType = pdmObject.getIsSingleOrMultiple();
        Properties prop = FileServerMgmtUtil.getFolderTypeProp(folderPath,popupReqParams);
        if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
            isRefresh = true;
        }
        String resultType = prop.getProperty("resultType");
        if (resultType.equals("SERVER")) {
            selectionType = 3;
        }
        String resultTableName = prop.getProperty("resultTableName");
        String imageColumn = prop.getProperty("imageColumn");
        String cvModule = prop.getProperty("cvModule");
        // Column lists come from the custom view of cvModule as seen by the admin login, so every
        // user gets the same columns.
        try {
            Long cvId = ColumnConfiguration.getCVId(cvModule,DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
            
            // Rewriting TABLE_NAME on every column map makes the search criteria built later point
            // at the per-result table instead of the view's own table.
            if (resultTableName.startsWith("FolderResult_") || resultTableName.startsWith("ShareResult_")) {
                //Folder and share views read their columns from the per-result table
                changeTableNames(viewColumnList,resultTableName);
                changeTableNames(totalColumnList,resultTableName);
                                
            }
            
            // Picks the unique-value, unique-display and image columns from the full list rather
            // than the view list, so they are found even when hidden. If several maps carry a
            // flag, the last one wins.
            for (int k = 0; k < totalColumnList.size();++k) {
                HashMap map = (HashMap)totalColumnList.get(k);
                Boolean isUniqueColumn = ((Boolean)map.get("IS_UNIQUE_VALUE_COLUMN")).booleanValue();
                if (isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = ((Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN")).booleanValue();
                if (isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
                String columnName = (String)map.get("COLUMN_NAME");
                if (columnName.equalsIgnoreCase(imageColumn)) {
                    popupTableModel.setImageColumnMap(map);
                }
            }
            popupTableModel.setColumnList(viewColumnList);
            popupTableModel.setIsSingleOrMultiple(selectionType);
            setTableData(popupTableModel, folderPath, prop, isRefresh); 
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     *  Filling the table data
     * @param popupTableModel
     * @param folderPath
     * @param folderTypeProp
     * @param isRefresh
     */
    private void setTableData(PopupExplorerDataModel popupTableModel, String folderPath, Properties folderTypeProp, Boolean isRefresh)
    {
        try {
            ArrayList columns = popupTableModel.getColumnList();
            String fileServerType = popupReqParams.getFileServerType();
            Criteria criteria = null;
            Long loginId = popupReqParams.getLoginId();
            String domainName = popupReqParams.getDomainName();
            // The request's domain is discarded, so at the server root domainName stays null and
            // only a folder path fills it.
            domainName = null;
            Boolean isValidPath = true;
            if (folderPath != null) { //Folder Level - not in root of Server
                domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
            }
            String resultTableName = folderTypeProp.getProperty("resultTableName"); //Data View  Table name
            String resultType = folderTypeProp.getProperty("resultType"); //Selection in Root- Server (File Server) Share (Folder Tables) 
            int count = 0;
            DataObject dataObj = null;
            String reportId = null;
            // reportId is read in its own try so a bad input map does not stop the listing; it
            // stays null on failure.
            try {
        	if (popupReqParams.getInputParamsMap().has("reportId")){
        	    reportId = popupReqParams.getInputParamsMap().get("reportId").toString();
        	}
            }
            catch(Exception e){
        	e.printStackTrace();
            }
            // Root level: lists file servers, paged by the request's starting index and range,
            // after OU, search and per-login server filtering.
            if (resultType.equals("SERVER")) { //ADSMfileservers Tables
        	ArrayList authOUList = (ArrayList)folderTypeProp.get("authOUList");
                criteria = getCriteria(columns, authOUList, resultTableName);
                // Example: type "abc" becomes "*abc*" and is matched with comparator 2 against the
                // computer's operating system; a null type or "server" adds no filter.
                if(fileServerType != null && !fileServerType.equalsIgnoreCase("server")){
                    fileServerType = "*"+fileServerType+"*";
                    Criteria c = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"),fileServerType,2);
                    if(criteria!=null)
                	criteria = criteria.and(c);
                    else
                	criteria = c;
                }
                count = ManageFileServerList.getFileServerCount(criteria,resultTableName);
                dataObj = ManageFileServerList.getFileServerList(popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), criteria,resultTableName);
                setComputersData(popupTableModel, dataObj, folderTypeProp, count); 
                // A multi-select PDM switches the model back from 3 to 2. A single-select PDM does
                // so, to 1, only for report "803"; otherwise the model keeps 3 from
                // fillTableDataModel.
                if(pdmObject.getIsSingleOrMultiple() == 2) {//Multi
                    popupTableModel.setIsSingleOrMultiple(2);;
                }
                else if(pdmObject.getIsSingleOrMultiple() == 1 && reportId != null && reportId.equals("803")) {//single
                    popupTableModel.setIsSingleOrMultiple(1);;
                }
            }
            else if (resultType.equals("SHARE")) { //Share Folder Tables
        	criteria = getCriteria(columns);
        	// Only folder tables get the DIRECTORY filter, and only when the path passes the
        	// server-path check; otherwise no type filter is added here.
        	if (resultTableName.startsWith("FolderResult_")) { //Folder Tables 
        	    //Check if the userId has the access to this path
        	    if (FileServerMgmtUtil.isValidServerPath(folderPath, loginId, popupReqParams.getAuthObject(), false, false, null)) { //No I18N
        		if (criteria == null) {
        		    criteria = new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0); //No I18N
        		}
        		else {
        		    criteria = criteria.and(new Criteria(Column.getColumn(resultTableName, "FOLDER_TYPE"), "DIRECTORY", 0)); 
        		}
        	    }
        	}
        	if (resultTableName.startsWith("ShareResult_")) { //Share Tables 
        	    // Non-admin logins see only the shares delegated to them under this path. A null
        	    // share list adds no restriction.
        	    if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) { //Load the share to which the user has access
        		String[] shareList = FileServerMgmtHandler.getDelegatedSharesForTech(loginId, folderPath);
        		if (shareList != null) {
        		    Criteria shareCri = new Criteria(Column.getColumn(resultTableName, "FOLDER_PATH"), shareList, 8);
        		    criteria = criteria != null ? criteria.and(shareCri) : shareCri;
        		}
        	    }
        	}
        	else if (resultTableName.startsWith("FolderResult_")) {//Folder Trees
        	    if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) { //Load the share to which the user has access
        		// For non-admins, a path outside their shares leaves dataObj null and count 0, so
        		// setFoldersData builds an empty page.
        		isValidPath = FileServerMgmtHandler.isValidSharePath(loginId,folderPath);
        	    }
        	}
        	if (isValidPath) {
        	    // The handler returns the generation id for this domain, login, path, type and
        	    // session, and is passed the refresh flag; count and page are both read under that
        	    // id.
        	    Long generationId = FileServerMgmtHandler.getFolderGenerationId(domainName, loginId,folderPath, resultType,popupReqParams.getSessionId(), isRefresh);
            	    count = FileServerMgmtHandler.getSubDirectoryCount(generationId, criteria, resultTableName);
            	    dataObj = FileServerMgmtHandler.getSubDirectoryList(generationId, popupReqParams.getStartingIndex(),popupReqParams.getRange(), criteria, resultTableName);
           
        	}
                setFoldersData(popupTableModel, dataObj, folderTypeProp, count); 
            }
            else {
                HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
                HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
                HashMap imageColumnMap = popupTableModel.getImageColumnMap();
                ArrayList tableData = new ArrayList();
                popupTableModel.setTableData(tableData);
                popupTableModel.setTotalResultCount(count);
            }
            
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Plain table variant: lists file servers from ADSMFileServers, filtered only by the search
     * text, and lets the model read the DataObject itself. It relies on fields set by an earlier
     * init.
     */
    public void setTableData(PopupTableDataModel popupTableModel)
    {
        int count = 0;
        String resultTableName = "ADSMFileServers";
        ArrayList columns = popupTableModel.getColumnList();
        Criteria criteria = null;
        DataObject dataObj = null;
        criteria = getCriteria(columns);
        count = ManageFileServerList.getFileServerCount(criteria,resultTableName);
        dataObj = ManageFileServerList.getFileServerList(popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), criteria,resultTableName);
        popupTableModel.setTotalResultCount(count);
        popupTableModel.setTableDataWithDO(dataObj, resultTableName);
    }
    
    /**
     * Left empty, so tree requests get no data from this source.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
        
    }
    /**
     * Left empty, so add/remove requests get no data from this source.
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
        
    }
   
    /**
     * Fills the Folders List of File Server
     * @param popupTableModel
     * @param dataObj
     */
    public void setFoldersData(PopupExplorerDataModel popupTableModel, DataObject dataObj, Properties folderTypeProp, int count)
    {
        // Each row becomes a list (path, display value, image value, then one value per view
        // column) and a map keyed by column name. The two are kept in the same order in tableData
        // and tableViewData.
        ArrayList columns = popupTableModel.getColumnList();
        Long loginId = popupReqParams.getLoginId();
        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        HashMap imageColumnMap = popupTableModel.getImageColumnMap();
        String resultTableName = folderTypeProp.getProperty("resultTableName");
        ArrayList tableData = new ArrayList();
        ArrayList tableViewData = new ArrayList();
         try {
             // A null DataObject, for example from an invalid share path, skips the loop, and the
             // model gets empty lists with the given count.
             if(dataObj != null) {
                 for (Iterator it = dataObj.getRows(resultTableName); it.hasNext();) {
                     Row r = (Row) it.next();
                     String columnName, path, uniqueDisplayColumnValue, imageColumn;
                     ArrayList tableRow = new ArrayList();
                     HashMap tableRowMap = new HashMap();
                     columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                     path = (String) r.get(columnName);
                     tableRowMap.put(columnName, path);
                     
                     columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                     uniqueDisplayColumnValue = (String) r.get(columnName);
                     tableRowMap.put(columnName, uniqueDisplayColumnValue);
     
                     columnName = (String) imageColumnMap.get("COLUMN_NAME");
                     imageColumn = (String) r.get(columnName);
                     tableRowMap.put(columnName, imageColumn);
     
                     tableRow.add(path);
                     tableRow.add(uniqueDisplayColumnValue);
                     tableRow.add(imageColumn);
                     for (int index = 0; index < columns.size(); ++index) {
                         HashMap mapDetails = (HashMap) columns.get(index);
                         columnName = (String) mapDetails.get("COLUMN_NAME");
                         // When a view column is also the unique, display or image column, the map
                         // entry is overwritten with the same raw value, or with the converted
                         // date for MODIFIED_TIME.
                         Object value = r.get(columnName);
                         if (value != null) {
                             // MODIFIED_TIME is stored as a Long file time and converted to a date
                             // for this login; a null value is added as null.
                             if (columnName.equalsIgnoreCase("MODIFIED_TIME")) { //No I18N
                                 value = DateTimeUtil.getDateFromFileTime((Long)value, loginId);
                             }
                         }
                         tableRow.add(value);
                         tableRowMap.put(columnName, value);
                     }
                     tableData.add(tableRow);
                     tableViewData.add(tableRowMap);
                 }
             }
         } 
         catch (DataAccessException e) {
             e.printStackTrace();
         }
         // Folder rows are marked not browsable before the data is set.
         popupTableModel.setIsBrowsable(false);  
         popupTableModel.setTableData(tableData);
         popupTableModel.setTableViewData(tableViewData);
         popupTableModel.setTotalResultCount(count);
    }

    /**
     * Fills the File Server List
     * @param popupTableModel
     * @param dataObj
     */
    public void setComputersData(PopupExplorerDataModel popupTableModel, DataObject dataObj, Properties folderTypeProp, int count)
    {
        // Same row layout as setFoldersData, but the path is built as a UNC name and the image
        // value is always "computer". Unlike the folder variant there is no null check on dataObj.
        ArrayList columns = popupTableModel.getColumnList();
        Long loginId = popupReqParams.getLoginId();
        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        HashMap imageColumnMap = popupTableModel.getImageColumnMap();
        String resultTableName = folderTypeProp.getProperty("resultTableName");
        ArrayList tableData = new ArrayList();
        ArrayList tableViewData = new ArrayList();
         try {
             for (Iterator it = dataObj.getRows(resultTableName); it.hasNext();) {
                 Row r = (Row) it.next();
                 String columnName, path, uniqueDisplayColumnValue, imageColumn;
                 ArrayList tableRow = new ArrayList();
                 HashMap tableRowMap = new HashMap();
                 columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                 path = (String) r.get(columnName);
                 
                 columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                 uniqueDisplayColumnValue = (String) r.get(columnName);
                 tableRowMap.put(columnName, uniqueDisplayColumnValue);

                 columnName = (String) imageColumnMap.get("COLUMN_NAME");
                 imageColumn = "computer";
                 // With no host path stored ("-" or null), the path is rebuilt from the display
                 // name and DOMAIN_NAME. Rows with no display name either are skipped and do not
                 // appear in the page, but the count is not reduced.
                 if(path == null || path.equals("-")) {
                     if(uniqueDisplayColumnValue == null || uniqueDisplayColumnValue.equals("-")) {
                	 continue;
                     }
                     path = uniqueDisplayColumnValue+"."+(String) r.get("DOMAIN_NAME");
                 }
                 // The Java literal gives two leading backslashes. Example: display "SRV1" with
                 // domain "DOM" and no path becomes \\SRV1.DOM.
                 path = "\\\\"+ path ;
                 tableRow.add(path);
                 // Keyed by the unique column name, so the map holds the prefixed path rather than
                 // the raw value read from the row.
                 tableRowMap.put((String) uniqueColumnMap.get("COLUMN_NAME"), path);
                 tableRow.add(uniqueDisplayColumnValue);
                 tableRow.add(imageColumn);
                 tableRowMap.put(columnName, imageColumn);
                 for (int index = 0; index < columns.size(); ++index) {
                     HashMap mapDetails = (HashMap) columns.get(index);
                     columnName = (String) mapDetails.get("COLUMN_NAME");
                     Object value = r.get(columnName);
                     tableRow.add(value);
                     tableRowMap.put(columnName,value);
                 }
                 tableData.add(tableRow);
                 tableViewData.add(tableRowMap);
             }
         } 
         catch (DataAccessException e) {
             e.printStackTrace();
         }
         popupTableModel.setTableData(tableData);
         popupTableModel.setTableViewData(tableViewData);
         popupTableModel.setTotalResultCount(count);
    }

    /**
     * Changes the column maps in place, so every later reader of these lists, including the
     * model's column list, sees the new table name.
     */
    public void changeTableNames(ArrayList columnList, String tableName){
        for (int k = 0; k < columnList.size(); ++k) {
            HashMap map = (HashMap)columnList.get(k);
            map.put("TABLE_NAME", tableName);
        }        
    }
    
    /**
     * Builds (search) AND (OU) AND (file-server) criteria for the server list; any part that is
     * null is skipped while combining. On an exception, the stack trace is printed and the
     * criteria built so far are returned.
     */
    protected Criteria getCriteria(ArrayList column, ArrayList ouList, String resultTableName){
        Criteria crit = null;
        try{
            Criteria columnSearchCriteria = null;
            // Search applies only when the PDM menu offers SEARCH and the text is non-empty.
            // Example: text "fs" becomes "*fs*", and each searchable column is ORed with
            // comparator 2.
            if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
                String searchText = popupReqParams.getSearchTxt();
                if(searchText != null && !searchText.equals("")){
                    searchText = "*"+searchText+"*";
                    for (int index = 0; index < column.size(); ++index) {
                        HashMap mapDetails = (HashMap) column.get(index);
                        // MODIFIED_TIME and DOMAIN_NAME are excluded from text search here.
                        if(!mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME") && !mapDetails.get("COLUMN_NAME").equals("DOMAIN_NAME") ) { //No I18N 
                            if(columnSearchCriteria == null)
                                columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
                            else
                                columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
                        }
                    }
                    if(crit == null) {
                        crit = columnSearchCriteria;
                    }
                    else {
                        crit = crit.and(columnSearchCriteria);  
                    }
                }
            }
            
            //OU CR
            
            Criteria ouCrit = null;
            // Each authorised OU distinguished name is matched against the computer's
            // DISTINGUISHED_NAME with comparator 11, and the matches are ORed, so a server in any
            // of them qualifies. ouList must not be null.
            for (int i = 0; i < ouList.size(); ++i) {
                String ouDN = (String) ouList.get(i);
                Criteria crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);
                if (ouCrit == null) {
                    ouCrit = crite;
                }
                else {
                    ouCrit = ouCrit.or(crite);  
                }
            }
            
            //Server specific CR
            String objectClass = "User";
            Criteria c = null;
            // Per-login file-server scope: when the login is not set to all servers, results are
            // limited to the listed servers' OBJECT_GUIDs.
            Hashtable fileServerListHash = HelpdeskUtil.getFileServersList(popupReqParams.getLoginId(), "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "LOGIN_ID", objectClass);
            Boolean isAllSelected = (Boolean)fileServerListHash.get("isAllSelected");
            if(!isAllSelected){
                ArrayList<Properties> fileServerList = (ArrayList)fileServerListHash.get("fileServerList");
                if(fileServerList.size() > 0){
                    ArrayList<String> fsGUIDList = new ArrayList<String>();
                    for(Properties fileServerProp : fileServerList){
                	String objectGUID = (String)fileServerProp.get("OBJECT_GUID");
                	fsGUIDList.add(objectGUID);
                    }
                    c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), StrUtil.getStringArray(fsGUIDList), 8);
                }
                else{
                    // An empty allowed list still yields a criterion, with a null value, instead
                    // of no restriction.
                    c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), null, 0);
                }
            }
            if(crit == null){
                crit = ouCrit;
            }else{
                crit = crit.and(ouCrit);
            }
            if(crit == null){
                crit = c;
            }else{
                crit = crit.and(c);
            }           
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Search-only criteria for share and folder tables. Only MODIFIED_TIME is excluded, and the
     * result is null when search is off or the text is empty.
     */
    private Criteria getCriteria(ArrayList column){
        Criteria columnSearchCriteria = null;
        if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
            String searchText = popupReqParams.getSearchTxt();
            if(searchText != null && !searchText.equals("")){
                searchText = "*"+searchText+"*";
                for (int index = 0; index < column.size(); ++index) {
                    HashMap mapDetails = (HashMap) column.get(index);
                    if(!mapDetails.get("COLUMN_NAME").equals("MODIFIED_TIME")) { //No I18N 
                        if(columnSearchCriteria == null) {
                            columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2);
                        }
                        else {
                            columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, 2));
                        }
                    }
                }
            }
        }
        return columnSearchCriteria;        
    }
   

    /**
     * Same per-login OBJECT_GUID restriction as inside the three-argument getCriteria, but with
     * the mapping tables and column supplied by the caller and no object class. It returns null
     * when all servers are allowed.
     */
    private Criteria getFileServerCriteria(String resultTableName, String allFileServerTable, String fileServerTable, String columnName){
        Criteria c = null;
        Hashtable fileServerListHash = HelpdeskUtil.getFileServersList(popupReqParams.getLoginId(), allFileServerTable, fileServerTable, columnName);
        Boolean isAllSelected = (Boolean)fileServerListHash.get("isAllSelected");
        if(!isAllSelected){
            ArrayList<Properties> fileServerList = (ArrayList)fileServerListHash.get("fileServerList");
            if(fileServerList.size() > 0){
                ArrayList<String> fsGUIDList = new ArrayList<String>();
                for(Properties fileServerProp : fileServerList){
            	String objectGUID = (String)fileServerProp.get("OBJECT_GUID");
            	fsGUIDList.add(objectGUID);
                }
                c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), StrUtil.getStringArray(fsGUIDList), 8);
            }
            else{
                c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"), null, 0);
            }
        }
        return c;
    }

    /**
     * Left empty, so search requests get no data from this source.
     */
    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
       
        
    }
    

    
    
}

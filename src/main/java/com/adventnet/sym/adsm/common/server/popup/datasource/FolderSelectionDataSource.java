/*
 * Fills a popup explorer table with either the file servers a login may browse or the subfolders
 * and shares under a chosen folder path. fillTableDataModel first calls init, which loads request
 * flags into fields, then picks DFS or regular folder-type properties that name the result table,
 * the result type and the custom-view module. It loads that view's columns and records the unique,
 * display and image columns on the model. setTableData then builds criteria from search text,
 * server permissions, delegation and mode flags, queries one page plus a total count, and hands
 * rows to setComputersData or setFoldersData. The criteria helpers read the fields set by init, so
 * init must run before them; the class also offers share-permission and DFS-namespace row
 * builders.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Of the FillDataModel fill methods, only the table fill does any work; it re-runs init on every
 * call, so the fields always describe the latest request.
 */
public class FolderSelectionDataSource implements FillDataModel
{
	/**
	 * Placeholder until init replaces it with the request's PDM id.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams= null;
	protected boolean isWorkFlowMode = false ;
	protected boolean isSelfRequest = false ;
	/**
	 * An API call switches off every workflow-only branch, because those branches test
	 * isWorkFlowMode && !isAPICall.
	 */
	protected boolean isAPICall = false ;
	/**
	 * Read from the custom-params JSON, not from the input params map like the other flags.
	 */
	protected Boolean showFolderOnly=false;

	/**
	 * Resolves the popup data model through PopupSingleton using the popup id, login id and PDM
	 * id, then reads the mode flags; missing keys give false through optBoolean.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
		JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
		String customParam = popupReqParams.getCustomParams();		
		// Starts as an empty object so optBoolean returns false when no custom params were sent.
		JSONObject customParams = new JSONObject("{}");
		if(customParam!=null && !customParam.isEmpty()){
			customParams = new JSONObject(popupReqParams.getCustomParams());
		}		
		this.isAPICall = inputParamsMap.optBoolean("isAPICall");
		// Either key name turns on workflow mode.
		this.isWorkFlowMode = inputParamsMap.optBoolean("isWorkFlowMode")||inputParamsMap.optBoolean("isWorkFlow");
		this.isSelfRequest = inputParamsMap.optBoolean("isSelfRequest");
		this.showFolderOnly = customParams.optBoolean("showFolderOnly");
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel)
	{
		// Only PopupExplorerDataModel is supported; any other DataModel fails this cast.
		PopupExplorerDataModel popupTableModel = (PopupExplorerDataModel)idataModel ;
		init(popupReqParams);
		
		String folderPath 		= popupReqParams.getFolderPath();
		String fileServerType 	= popupReqParams.getFileServerType();
		Boolean isRefresh 		= false;
		Integer selectionType 	= pdmObject.getIsSingleOrMultiple();		
		String defaultNamingContext= popupReqParams.getDomainName();
		String domainName       = null;
		
		if(!defaultNamingContext.equals("")){
			domainName = DomainUtil.getDomainName(defaultNamingContext);
		}		
		
		// a path of the form \\<domain>\... points to a DFS namespace
		boolean isDFSPath = false;
		if(folderPath!=null){
		
			// The regex matches one backslash, so "\\corp\ns\dir" splits to ["", "", "corp", "ns",
			// "dir"] and index 2 is the host part.
			String[] path = folderPath.split("\\\\");
			if(path.length >=3){
				String serverName = path[2];
				
                // With a known domain, the host must equal that domain; otherwise any domain
                // configured for this login counts as a DFS host.
                if(domainName!=null){
                	isDFSPath = domainName.equalsIgnoreCase(serverName);
                }else{
                    ArrayList<String> configuredDomainList = HDTDomainHandler.getDomainNamesList(popupReqParams.getLoginId());
                    
                    for(String domain:configuredDomainList){
                    	if(domain.equalsIgnoreCase(serverName)){
                    		isDFSPath = true;
                    		break;
                    	}
                    }
                }			
			}
		
		}
		Properties prop ;
		// Regular folder properties are used unless the path is a DFS path, or the path is null or
		// the bare "\\" root while the server type is dfsNamespace. Example: "\\srv1\share" with
		// type "server" takes the regular branch; "\\" with type "dfsNamespace" takes the DFS
		// branch.
		if( ( (folderPath!=null && !folderPath.equals("\\\\")) || !"dfsNamespace".equalsIgnoreCase(fileServerType)) && !isDFSPath){
			prop = FileServerMgmtUtil.getFolderTypeProp(folderPath,popupReqParams);
		}else{			
			prop = FileServerMgmtUtil.getDFSFolderTypeProp(folderPath,domainName,popupReqParams);
		}
		// The refresh flag is a string, compared without regard to case, so "TRUE" also counts.
		if((popupReqParams.getRefreshFlag()).equalsIgnoreCase("true"))
		{
			isRefresh = true;
		}
		String resultType = prop.getProperty("resultType");
		// Server listings override the PDM's own selection setting with the fixed value 3.
		if (resultType.equals("SERVER"))
		{
			selectionType = 3;
		}
		String resultTableName = prop.getProperty("resultTableName");
		String imageColumn = prop.getProperty("imageColumn");		
		String cvModule = prop.getProperty("cvModule");
		try
		{
			// Columns come from the custom view stored under the admin login id, not under the
			// requesting login.
			Long cvId = ColumnConfiguration.getCVId(cvModule,DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
			// Per-result tables carry these prefixes; rewriting each column's TABLE_NAME lets
			// getCriteria build search filters against the table that is actually queried.
			if ((resultTableName.startsWith("FolderResult_")) || (resultTableName.startsWith("ShareResult_")) || (resultTableName.startsWith("DFSTargetResult_")) )
			{
				changeTableNames(viewColumnList,resultTableName);
				changeTableNames(totalColumnList,resultTableName);				
			}
			
			// Scans every configured column, not only the visible ones; if several columns carry
			// the same flag, the last one wins.
			for(int k=0;k<totalColumnList.size();k++)
			{
				HashMap map = (HashMap) totalColumnList.get(k);
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn)
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn)
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
				String columnName = (String)map.get("COLUMN_NAME");
				if (columnName.equalsIgnoreCase(imageColumn))
				{
					popupTableModel.setImageColumnMap(map);
				}
			}
			// setColumnList must run before setTableData, which reads the column list back from
			// the model to build search criteria and row values.
			setBrowsable(popupTableModel);
			popupTableModel.setColumnList(viewColumnList);
			popupTableModel.setIsSingleOrMultiple(selectionType);			
			setTableData(popupTableModel,folderPath,prop,isRefresh);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Marks which image types the explorer lets the user open; "computer" matches the image value
	 * that setComputersData gives every server row.
	 */
	public void setBrowsable(PopupExplorerDataModel popupTableModel)
	{
			ArrayList<String> browsableTypes = new ArrayList<String>();

			browsableTypes.add("computer");
			browsableTypes.add("SHARE");
			browsableTypes.add("DIRECTORY");
			popupTableModel.setBrowsableTypes(browsableTypes);
	}

	/**
	 * Chooses between listing servers and listing folder contents from resultType, then fills the
	 * model with one page of rows and the total count.
	 */
	public void setTableData(PopupExplorerDataModel popupTableModel,String folderPath,Properties folderTypeProp,Boolean isRefresh)
	{
		ArrayList columns = popupTableModel.getColumnList();
		Long loginId = popupReqParams.getLoginId();
		String fileServerType = popupReqParams.getFileServerType();
		String resultTableName = folderTypeProp.getProperty("resultTableName");
		String resultType = folderTypeProp.getProperty("resultType");
		Criteria criteria = null;
		int count = 0;
		DataObject dataObj = null;
		if(resultType.equals("SERVER"))
		{
			// Begins with the search filter joined to the servers this login or request is allowed
			// to see.
			criteria = getFileServerCriteria(columns,resultTableName);
			// The optional domainList limits servers to computers whose domain is in the list.
			if (folderTypeProp.containsKey("domainList")){
			ArrayList<String> domainList=(ArrayList<String>) folderTypeProp.get("domainList");
			Criteria domainCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"),
										StrUtil.getStringArray(domainList), QueryConstants.IN );
			criteria = (criteria!=null) ? criteria.and(domainCriteria) : domainCriteria ;			
			}
			
			// Any type other than "server" is treated as an operating-system substring; for
			// example "abc" becomes a LIKE match on "*abc*".
			if(fileServerType!=null && !fileServerType.equalsIgnoreCase("server")){
			    // check for OS filter
	            Criteria c = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), 
	                    "*"+fileServerType+"*", QueryConstants.LIKE);
	            criteria = criteria==null ? c : criteria.and(c);
	            
			}
			// The count uses the same criteria as the page query so the total and the paging
			// agree.
			count=ManageFileServerList.getFileServerCount(criteria,resultTableName);
			dataObj=ManageFileServerList.getFileServerList(popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria,resultTableName);
			setComputersData(popupTableModel,dataObj,folderTypeProp,count);
	    }else
		{
			// Folder listings start from the search filter only; server permissions do not apply
			// here.
			criteria = getCriteria(columns);
			// leave out files, list folders only
			if(isWorkFlowMode && !isAPICall){
			    if(!FileServerMgmtUtil.isValidServerPathForWorkflow(folderPath, loginId,isSelfRequest, popupReqParams.getAuthObject())){
			        return;
			    }
			    
			    // Drops plain files so only folders and shares remain.
			    Criteria fileCri = new Criteria(Column.getColumn(resultTableName,"FOLDER_TYPE"), "FILE", QueryConstants.NOT_EQUAL);
				criteria = (criteria!=null) ? criteria.and(fileCri) : fileCri;
			}else if(showFolderOnly){
			    if(!FileServerMgmtUtil.isValidServerPath(folderPath, loginId, popupReqParams.getAuthObject(), true, false, null)){
                    return;
                }
			    Criteria fileCri = new Criteria(Column.getColumn(resultTableName,"FOLDER_TYPE"), "FILE", QueryConstants.NOT_EQUAL);
                criteria = (criteria!=null) ? criteria.and(fileCri) : fileCri;
			}
			String domainName=FileServerMgmtUtil.getDomainForFolder(folderPath);
			// The generation id selects the stored scan result for this folder and session; the
			// refresh flag is passed through.
			Long generationId = FileServerMgmtHandler.getFolderGenerationId(domainName,loginId,folderPath,resultType,popupReqParams.getSessionId(),isRefresh);
			boolean isValidPath = true;
			boolean isWorkflowMode = isWorkFlowMode && !isAPICall;
			// non-admin technicians see only their delegated shares
			if ((resultTableName.startsWith("ShareResult_"))&& !loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
			{
			    String[] shareList= FileServerMgmtHandler.getDelegatedSharesForTech(loginId,folderPath,isWorkflowMode,isSelfRequest);
				if(shareList!=null){
					Criteria shareCri = new Criteria(Column.getColumn(resultTableName, "FOLDER_PATH"),shareList , QueryConstants.IN);
					criteria = (criteria!=null) ? criteria.and(shareCri) : shareCri;
				}
			}
			else if ((resultTableName.startsWith("FolderResult_"))&& !loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
			{
				// For folder results, an invalid path leaves dataObj null and count 0, so
				// setFoldersData yields an empty table with a total of 0.
				isValidPath=FileServerMgmtHandler.isValidSharePath(loginId,folderPath,isWorkflowMode,isSelfRequest);
			}
			
			if(isValidPath){
				count=FileServerMgmtHandler.getSubDirectoryCount(generationId,criteria,resultTableName);
				dataObj=FileServerMgmtHandler.getSubDirectoryList(generationId,popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria,resultTableName);
			}
			// Runs even when the path was invalid, which replaces any earlier rows with the empty
			// lists.
			setFoldersData(popupTableModel,dataObj,folderTypeProp,count);			
		}
	}

	/**
	 * The tree view is not filled by this data source; the model is left as is.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel)
	{
	}

	/**
	 * The add/remove view is not filled by this data source either.
	 */
	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel)
	{
	}

	/**
	 * Returns null unless the SEARCH menu item is enabled and search text is present. Otherwise it
	 * ORs one LIKE "*text*" per view column; for example, "abc" over NAME and FOLDER_PATH gives
	 * NAME LIKE *abc* OR FOLDER_PATH LIKE *abc*.
	 */
	protected Criteria getCriteria(ArrayList column){
		Criteria columnSearchCriteria = null;
		HashMap mapDetails = null;
		String searchText = "";			
		
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				searchText = popupReqParams.getSearchTxt();
				if(searchText!=null && !searchText.equals("")){					
					searchText = "*"+searchText+"*";
					for(int index =0 ;index<column.size() ;index++)
					{
						mapDetails = (HashMap)column.get(index);
						// MODIFIED_TIME is left out of text search; setFoldersData shows it holds
						// a Long file time.
						if(!(mapDetails.get("COLUMN_NAME")).equals("MODIFIED_TIME")){
							if(columnSearchCriteria==null)
							{							
    							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.LIKE);

							}
							else
							{
								columnSearchCriteria = (columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.LIKE)));
							}
						}
					}
				}
			}
		return columnSearchCriteria;
	}
	
	/**
	 * Like getCriteria, but it also skips DOMAIN_NAME and ANDs the search filter with an OR of
	 * per-OU filters over ADSMComputerGeneralDetails; exceptions are printed and whatever was
	 * built so far is returned.
	 */
	protected Criteria getCriteria(ArrayList column, ArrayList ouList, HashMap ouAndExcludeMap)
	{
		Criteria crit = null;
		try
		{
			Criteria columnSearchCriteria = null;
			HashMap mapDetails = null;
			String searchText = "";			
			
				if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
				{
					searchText = popupReqParams.getSearchTxt();
					if(searchText!=null && !searchText.equals("")){					
						searchText = "*"+searchText+"*";
						for(int index =0 ;index<column.size() ;index++)
						{
							mapDetails = (HashMap)column.get(index);
							if(!(mapDetails.get("COLUMN_NAME")).equals("MODIFIED_TIME") && !(mapDetails.get("COLUMN_NAME")).equals("DOMAIN_NAME"))
							{
								if(columnSearchCriteria==null)
								{									
	    							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.LIKE);

								}
								else
								{
									columnSearchCriteria = (columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.LIKE)));
								}
							}
						}
						if(crit == null)
						{
							crit = columnSearchCriteria;
						}
						else
						{
							crit = crit.and(columnSearchCriteria);
						}
					}
				}
			Criteria ouCrit = null;			
			
			for(int i = 0; i < ouList.size(); i++)
			{
				String ouDN = (String)ouList.get(i);
				boolean isExcludeChildOu = false;
				// An OU without an entry in the exclude map includes its child OUs.
				if(ouAndExcludeMap != null && ! ouAndExcludeMap.isEmpty() && ouAndExcludeMap.get(ouDN) != null)
				{
					isExcludeChildOu = (Boolean)ouAndExcludeMap.get(ouDN);
				}
				
				//Criteria for "get OU (+ child OU)"
				Criteria crite;
				// Excluding children needs an exact OU_DN_NAME match; including them matches any
				// DISTINGUISHED_NAME that ends with the escaped OU DN, which covers nested OUs.
				if(isExcludeChildOu)
				{
					//Retrieving the devices from the selected OU (only from the selected ou, not from the child OU)
					crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","OU_DN_NAME"),ouDN,QueryConstants.EQUAL);
				}
				else
				{	
					// retrieving the devices in the selected OU including the child OU's.
					crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","DISTINGUISHED_NAME"),EscapeUtil.getEscapedOuDN(ouDN),QueryConstants.ENDS_WITH);
				}
				if(ouCrit==null)
				{
					ouCrit = crite;
				}
				else
				{
					ouCrit = ouCrit.or(crite);
				}
			}
			// With an empty ouList, ouCrit stays null, so a null search filter gives a null
			// result.
			if(crit == null)
			{
				crit = ouCrit;
			}
			else
			{
				crit = crit.and(ouCrit);
			}
		}
		catch(Exception ex){ex.printStackTrace();}		
		return crit;
	}
	
	/**
	 * Changes the column maps in place, so every holder of these maps sees the new TABLE_NAME.
	 */
	public void changeTableNames(ArrayList columnList,String tableName)
	{
		for(int k=0;k<columnList.size();k++)
		{
			HashMap map = (HashMap) columnList.get(k);
			map.put("TABLE_NAME",tableName);
		}
	}

	/**
	 * Builds two matching lists per server: tableRow holds path, display value, image and then
	 * each view column in order; tableRowMap holds the same values keyed by column name. Rows that
	 * are skipped still count in the total taken from the database.
	 */
	public void setComputersData(PopupExplorerDataModel popupTableModel, DataObject dataObj, Properties folderTypeProp, int count)
	{
		ArrayList tableRow = null ;
		HashMap tableRowMap = null ;
		ArrayList columns = popupTableModel.getColumnList();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		String resultTableName = folderTypeProp.getProperty("resultTableName");
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		try
		{
			Iterator it = dataObj.getRows(resultTableName);
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				tableRow = new ArrayList();
				tableRowMap = new HashMap();
				// The unique, display and image column maps must have been set by
				// fillTableDataModel; they name which row fields to read.
				String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
				String path = (String)r.get(columnName);

				columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
				String uniqueDisplayColumnValue = (String)r.get(columnName);
				tableRowMap.put(columnName,uniqueDisplayColumnValue);

				columnName = (String)imageColumnMap.get("COLUMN_NAME");
				// Every server row gets the image "computer", which setBrowsable lists as
				// openable.
				String imageColumn = "computer";

				// When the server path is missing, use the display value as path; skip the server if that is missing too.
				if(path!=null &&  !path.equals("-"))
				{
					
				}else if(uniqueDisplayColumnValue!=null && !uniqueDisplayColumnValue.equals("-")){
					path = uniqueDisplayColumnValue;		
				}else{					
					continue;
				}
				// Adds a UNC prefix, so "srv01" becomes "\\srv01" and later folder requests can
				// split it into host and share.
				path = "\\\\"+path;
				tableRow.add(path);
				tableRowMap.put((String)uniqueColumnMap.get("COLUMN_NAME"),path);
				
				tableRow.add(uniqueDisplayColumnValue);
				tableRow.add(imageColumn);
				tableRowMap.put(columnName,imageColumn);

				for(int index =0 ;index<columns.size() ;index++)
				{
	       				HashMap mapDetails = (HashMap)columns.get(index);
	       				columnName = (String)mapDetails.get("COLUMN_NAME");
	       				Object value = r.get(columnName);
	       				tableRow.add(value);
	       				tableRowMap.put(columnName,value);
				}
				tableData.add(tableRow);
				tableViewData.add(tableRowMap);
			}
		}catch(DataAccessException e){e.printStackTrace();}
		// The lists are set even after a data-access error, so the model always gets this call's
		// rows.
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
		popupTableModel.setTotalResultCount(count);
	}

	/**
	 * Same row layout as setComputersData, but path and image come straight from the row with no
	 * prefix. A null dataObj gives empty lists.
	 */
	public void setFoldersData(PopupExplorerDataModel popupTableModel, DataObject dataObj, Properties folderTypeProp, int count)
	{
		ArrayList tableRow = null ;
		HashMap tableRowMap = null ;
		ArrayList columns = popupTableModel.getColumnList();
		Long loginId = popupReqParams.getLoginId();
		HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
		HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
		HashMap imageColumnMap = popupTableModel.getImageColumnMap();
		String resultTableName = folderTypeProp.getProperty("resultTableName");
		ArrayList tableData = new ArrayList();
		ArrayList tableViewData = new ArrayList();
		try
		{
			if (dataObj!=null)
			{
				Iterator it = dataObj.getRows(resultTableName);
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					tableRow = new ArrayList();
					tableRowMap = new HashMap();

					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
					String path = (String)r.get(columnName);
					tableRowMap.put(columnName,path);

					columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					String uniqueDisplayColumnValue = (String)r.get(columnName);
					tableRowMap.put(columnName,uniqueDisplayColumnValue);

					columnName = (String)imageColumnMap.get("COLUMN_NAME");
					String imageColumn = (String)r.get(columnName);
					tableRowMap.put(columnName,imageColumn);

					tableRow.add(path);
					tableRow.add(uniqueDisplayColumnValue);
					tableRow.add(imageColumn);

					for(int index =0 ;index<columns.size() ;index++)
					{
		       				HashMap mapDetails = (HashMap)columns.get(index);
		       				columnName = (String)mapDetails.get("COLUMN_NAME");
		       				Object value = r.get(columnName);

						// Non-null MODIFIED_TIME values are Long file times, turned into dates for
						// this login id through DateTimeUtil.
						if(value!=null && columnName.equalsIgnoreCase("MODIFIED_TIME"))
		       				{
							value = DateTimeUtil.getDateFromFileTime((Long)value,loginId);
		       				}
		       				tableRow.add(value);
		       				tableRowMap.put(columnName,value);
					}
					tableData.add(tableRow);
					tableViewData.add(tableRowMap);
				}
			}
		}catch(DataAccessException e){e.printStackTrace();}
		popupTableModel.setTableData(tableData);
		popupTableModel.setTableViewData(tableViewData);
		popupTableModel.setTotalResultCount(count);

	}	

	/**
	 * Returns null when all servers are allowed, meaning no restriction. Otherwise it returns
	 * OBJECT_GUID IN the allowed GUIDs; for example, servers g1, g2 and g3 give OBJECT_GUID IN
	 * (g1, g2, g3). An empty allowed list gives an OBJECT_GUID equal-null criterion rather than an
	 * empty IN list.
	 */
	protected Criteria getFileServerCriteria(String resultTableName, String allFileServerTable,String fileServerTable,String columnName){
	    
		Criteria c= null;
		// Self-service workflow uses "Requesterpolicy", other workflow uses "Requester", and every
		// other case, API calls included, uses "User".
		String objectClass = 
		                isWorkFlowMode && !isAPICall ? (isSelfRequest ?"Requesterpolicy" : "Requester"): "User";
		// Self-service workflow requests pass the fixed id -2 instead of the login id.
		long loginId = isWorkFlowMode && !isAPICall && isSelfRequest? -2 : popupReqParams.getLoginId();
		Hashtable fileServerListHash = HelpdeskUtil.getFileServersList(loginId,allFileServerTable,fileServerTable,columnName,objectClass);
		Boolean isAllSelected = (Boolean)fileServerListHash.get("isAllSelected");
		if (isAllSelected==false)
		{
			ArrayList<Properties> fileServerList = (ArrayList<Properties>)fileServerListHash.get("fileServerList");
			if(fileServerList.size()>0){
    			ArrayList<String> fsGUIDList = new ArrayList<String>();
    			for (Properties fileServerProp : fileServerList)
    			{
    				String objectGUID = (String)fileServerProp.get("OBJECT_GUID");
    				fsGUIDList.add(objectGUID);
    			}
    			c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"),StrUtil.getStringArray(fsGUIDList), QueryConstants.IN); 			
			}else{
			    c = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"),null, QueryConstants.EQUAL);
			}
		}
		return c;
	
	}
	
	/**
	 * Combines the search filter with the server restriction. The mapping tables are picked by
	 * mode: policy maps keyed by POLICY_ID for self-service, requester maps for other workflow
	 * requests, and user maps otherwise.
	 */
	protected Criteria getFileServerCriteria(ArrayList column,String resultTableName){
		
		Criteria criteria = getCriteria(column);
		try
		{
			Criteria c=null;
			if(isWorkFlowMode && !isAPICall){
			    if(isSelfRequest){
			        c = getFileServerCriteria( resultTableName,  "ReqPolicyAllFileServerMap", "ReqPolicyFileServerMap", "POLICY_ID");
			    }else{
			        c = getFileServerCriteria( resultTableName,  "ADMPRequesterAllfileserverMap", "ADMPRequestersFileServerMap", "LOGIN_ID");    
			    }			    			
			}else{
			    c = getFileServerCriteria( resultTableName,  "ADMPUserAllfileserverMap", "ADMPUsersFileServerMap", "LOGIN_ID");
			}			
			
			// A null server restriction leaves the search filter as it is; otherwise the two are
			// ANDed, or the restriction stands alone.
			criteria = ( c!=null ) ? (criteria!=null ? criteria.and(c) :c ) : criteria ;
		}
		catch(Exception ex){
			ex.printStackTrace();
			// On any failure, the search filter is replaced by the OBJECT_GUID equal-null
			// criterion.
			criteria = new Criteria(Column.getColumn(resultTableName, "OBJECT_GUID"),null, QueryConstants.EQUAL);
		}	
		return criteria;
	}
	protected ArrayList getSharePermissions(DataObject dataObj, String[] keyProps, String tableName, String domainName) {
		// Passes an empty list, so no row gets highlighted.
		return getSharePermissions(dataObj,keyProps,tableName,domainName,new ArrayList());
	}
	/**
	 * Copies each non-null key from keyProps out of every row into Properties and attaches click
	 * parameters for opening the trustee's SID properties in the given domain.
	 */
	protected ArrayList getSharePermissions(DataObject dataObj,String[] keyProps, String tableName, String domainName,ArrayList inputList) {
		ArrayList list = new ArrayList();
		try{
			Iterator it = dataObj.getRows(tableName);
			while(it.hasNext()){
				Row r = (Row)it.next();
				Properties props = new Properties();
				for(int i=0;i<keyProps.length;i++){
					String s = keyProps[i];
					if(r.get(s) != null){
						props.put(s,r.get(s));
					}
					// The key name match ignores case, while the principal lookup in inputList
					// uses exact string equality.
					if(s.equalsIgnoreCase("SECURITY_PRINCIPAL") && inputList.contains((String)r.get(s))){
						props.put("rowClass", "highlight");
					}
				}
				JSONObject onclickParams = new JSONObject();
				onclickParams.put("ACTION","openSIDProperties");
				onclickParams.put("DOMAIN",domainName);
				onclickParams.put("SID",(String)props.get("TRUSTEE_SID"));
				props.put("ONCLICK_PARAMS",onclickParams);
				list.add(props);
			}
		}catch(Exception e){e.printStackTrace();}
		return list;
	}
	/**
	 * Reads one generation's share permissions of type permType for shares at folderLocation,
	 * ordered by security principal; errors are printed and the rows gathered so far are returned.
	 */
	public ArrayList getSharePermissions(String folderLocation,String generationId,String permType,AdventNetResourceBundle rb,String domainName){
		// Permission details live in a per-generation table whose name ends with the generation
		// id.
		String tableName = "ADSMSharePermissionDetails_" + generationId;
		String resultTable = "ADSMShareReportResult";
		String baseTable = "ADSMShareGeneralDetails";
		ArrayList resultList = new ArrayList();
		try{
			SelectQuery sq= new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "SHARE_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSION_ID"));
			sq.addSelectColumn(Column.getColumn(tableName, "SECURITY_PRINCIPAL"));
			sq.addSelectColumn(Column.getColumn(tableName, "ACE_TYPE"));
			sq.addSelectColumn(Column.getColumn(tableName, "PERMISSIONS"));
			sq.addSelectColumn(Column.getColumn(tableName, "APPLIES_TO"));
			sq.addSelectColumn(Column.getColumn(tableName, "TRUSTEE_SID"));
			sq.addSelectColumn(Column.getColumn(tableName, "INHERITED_ACE"));
			SortColumn sortcolumn = new SortColumn(Column.getColumn(tableName,"SECURITY_PRINCIPAL") , false);
			sq.addSortColumn(sortcolumn);
			// The joins link the permission table to the share details and then to the report
			// result on SHARE_ID, so the location and generation filters can reach those tables.
			Join join=new Join(Table.getTable(tableName),Table.getTable(baseTable), new String[]{"SHARE_ID"},new String[]{"SHARE_ID"},1);
			sq.addJoin(join);
			Join join1 = new Join(Table.getTable(baseTable),Table.getTable(resultTable), new String[]{"SHARE_ID"},new String[]{"SHARE_ID"},1);
			sq.addJoin(join1);
			Criteria c = new Criteria(Column.getColumn(resultTable, "REPORT_GENERATION_ID"),generationId,QueryConstants.EQUAL);
				c= c.and(new Criteria(Column.getColumn(tableName, "PERMISSION_TYPE"),permType,QueryConstants.EQUAL));
				// Leaves out rows whose PERMISSIONS value is a single space.
				c= c.and(new Criteria(Column.getColumn(tableName, "PERMISSIONS"), " ",QueryConstants.NOT_EQUAL));
				c= c.and(new Criteria(Column.getColumn(baseTable, "LOCATION"), folderLocation,QueryConstants.EQUAL));
				sq.setCriteria(c);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows(tableName);
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Properties prop = new Properties();
					prop.setProperty("ACE_TYPE", (String) row.get("ACE_TYPE"));
					prop.setProperty("SECURITY_PRINCIPAL", (String) row.get("SECURITY_PRINCIPAL"));
					prop.setProperty("TRUSTEE_SID", (String) row.get("TRUSTEE_SID"));
					// PERMISSIONS may be a list or a backslash-separated string; splitPermissions
					// turns either form into localized text.
					prop.setProperty("PERMISSIONS", splitPermissions(row.get("PERMISSIONS"),rb));
                    prop.setProperty("APPLIES_TO", (String) row.get("APPLIES_TO"));
					prop.setProperty("INHERITED_ACE", (String) row.get("INHERITED_ACE"));
					JSONObject onclickParams = new JSONObject();
					onclickParams.put("ACTION","openSIDProperties");
					onclickParams.put("DOMAIN",domainName);
					onclickParams.put("SID",(String)row.get("TRUSTEE_SID"));
					prop.put("ONCLICK_PARAMS",onclickParams);
					resultList.add(prop);
					}
				} 
			}catch (Exception e) {
					e.printStackTrace();
				}			
			return resultList;
	}

	/**
	 * A List is localized item by item, trimmed and joined with ", ". A String is split on
	 * backslashes, each token localized and rejoined with a backslash. Any other type, null
	 * included, gives "" and prints a message. Example: "READ\WRITE" becomes rb(READ) + "\" +
	 * rb(WRITE).
	 */
	public String splitPermissions(Object object,AdventNetResourceBundle rb){
		String permissionStr = "";
		if(object instanceof List){
			ArrayList permList = (ArrayList)object;
			StringBuffer permissionsBuffer = new StringBuffer();
			for(int j=0; j<permList.size(); j++){
				if(j>0){
                 	permissionsBuffer.append(", ");
				}
				String temp = (String)permList.get(j);
				temp = rb.getString(temp);
				temp = temp.trim();
				if(temp.startsWith(" ")){
					temp = temp.substring(1, temp.length());
				}
				permissionsBuffer.append(temp);
			}
			permissionStr = permissionsBuffer.toString();
		} else if(object instanceof String){
			String permString = (String)object;
			// StringTokenizer skips empty tokens, so a doubled backslash comes back as a single
			// separator.
			StringTokenizer permList = new StringTokenizer(permString, "\\");
			int count = permList.countTokens();
			StringBuffer Permissions = new StringBuffer();
			for(int k=0; k<count; k++){
				if(k>0){
                 	Permissions.append("\\");
				}
				String perm = permList.nextToken();
				perm = rb.getString(perm);
				Permissions.append(perm);
			}
			permissionStr = Permissions.toString();
		} else {
			System.out.println("Not matched with any java objects listed above");
		}
	return permissionStr;
	}
	/**
	 * Search results are not filled through this method; the model is left as is.
	 */
	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel){
	
	}
	
	/**
	 * Always filters DFS namespaces by domain and adds a LIKE "*text*" on ENTRY_PATH when search
	 * text is present; unlike getCriteria, this does not check the SEARCH menu item.
	 */
	public Criteria getCriteriaForDFSNamespace(String domainName){
        Criteria criteria = null;
        String searchText = popupReqParams.getSearchTxt();
        try{
        	//to get DFS namespaces list from the specified domain
            criteria = new Criteria(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES, FileServerMgmtUtil.DOMAIN_NAME),domainName, QueryConstants.EQUAL);

            if(searchText!=null && !searchText.equals("")){                 
                    searchText = "*"+searchText+"*";                   			
					criteria = criteria.and(new Criteria(Column.getColumn(FileServerMgmtUtil.DFS_NAMESPACES, FileServerMgmtUtil.ENTRY_PATH),searchText,QueryConstants.LIKE));
				
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }
	
	/**
	 * Builds rows in the same positional and keyed form as the other setters, with ENTRY_PATH as
	 * the path, DISPLAY_NAME as the display value and the fixed image DFS_SHARE. It also overrides
	 * the model's selection value.
	 */
	public void setDFSNamespacesData(PopupExplorerDataModel popupTableModel,ArrayList dfsNameSpaces,int dfsNamespacesCount) {
        ArrayList tableRow = null ;
        HashMap tableRowMap = null ;
        ArrayList columns = popupTableModel.getColumnList();
        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        HashMap imageColumnMap = popupTableModel.getImageColumnMap();
        ArrayList tableData = new ArrayList();
        ArrayList tableViewData = new ArrayList();
        int selectionType = 2;
        // Popup id 89 sets the value 1; every other popup sets 2.
        if(popupReqParams.getPopupId() == 89){
        	selectionType = 1;
        }
        for (int i=0;i<dfsNameSpaces.size();i++){
           Properties prop = (Properties)dfsNameSpaces.get(i);
           tableRow = new ArrayList();
           tableRowMap = new HashMap();
           
           String columnName = (String)uniqueColumnMap.get(FileServerMgmtUtil.COLUMN_NAME);
           String path = (String)prop.get(FileServerMgmtUtil.ENTRY_PATH);
           tableRowMap.put(columnName,path);
                           
           columnName = (String)uniqueDisplayColumnMap.get(FileServerMgmtUtil.COLUMN_NAME);
           String shareName = (String)prop.get(FileServerMgmtUtil.DISPLAY_NAME);
           tableRowMap.put(columnName,shareName);

           columnName = (String)imageColumnMap.get(FileServerMgmtUtil.COLUMN_NAME);
           String imageColumn = "DFS_SHARE";
           tableRowMap.put(columnName,imageColumn);
           
           tableRow.add(path);
           tableRow.add(shareName);
           tableRow.add(imageColumn);
           
           for(int index =0 ;index<columns.size() ;index++){
                   HashMap mapDetails = (HashMap)columns.get(index);
                   columnName = (String)mapDetails.get(FileServerMgmtUtil.COLUMN_NAME);
                   Object value ;
                   // Only DOMAIN_NAME and ENTRY_PATH columns get their own values; every other
                   // view column shows the display name.
                   if(columnName.equals(FileServerMgmtUtil.DOMAIN_NAME)){
                        value = prop.get(FileServerMgmtUtil.DOMAIN_NAME);                       
                   }else if(columnName.equals(FileServerMgmtUtil.ENTRY_PATH)){
                	   value = path;
                   }else{
                	   value = shareName;
                   }                   
                                       
                   tableRow.add(value);
                   tableRowMap.put(columnName,value);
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
	 * Opening is limited to DFS_SHARE and DIRECTORY; DFS_SHARE matches the image that
	 * setDFSNamespacesData gives every namespace row.
	 */
	public void setBrowsableForDFS(PopupExplorerDataModel popupTableModel)
	{
			ArrayList<String> browsableTypes = new ArrayList<String>();

			browsableTypes.add("DFS_SHARE");			
			browsableTypes.add("DIRECTORY");
			popupTableModel.setBrowsableTypes(browsableTypes);
	}
}

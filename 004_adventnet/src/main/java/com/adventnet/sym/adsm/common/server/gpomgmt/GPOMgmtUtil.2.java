package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import org.json.JSONObject;

/**
 * Utility methods that build the GPO settings tree view as JSON, reading folder and setting rows
 * through CommonUtil persistence.
 */
public class GPOMgmtUtil {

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
}

package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil {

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

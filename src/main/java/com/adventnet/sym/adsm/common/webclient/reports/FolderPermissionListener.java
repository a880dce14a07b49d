/*
 * Produces a file-server permission report. For each input path it collects folder and share
 * access entries through ADHandler, adds cached account properties to each entry, indexes one
 * search document per entry and pushes progress text to the page. The entry points start,
 * executeTask and generatePermissionDetailReport set the generation id and the index, then launch
 * the inner Action thread. That thread walks each path and share and calls doAction. Entries
 * reaching addRow(Properties) either get indexed or are parked in permissionsPropList. Action
 * waits for that list to empty before moving to the next share. Result pages and exports read data
 * back through criteria on per-generation table names such as
 * ADSMFolderPermissionDetails_<generationId>.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.SIDCacheManager;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is used per report generation: the instance fields (inputId, lookupServer,
 * uniqueDocId and the inherited generationId) hold the state of the run in progress, and the
 * Action thread and the synchronized callbacks both read and write them.
 */
public class FolderPermissionListener extends AbstractNTFSReportsListener
{
	/**
	 * Records which collection path a run takes and which index name was bound to each generation
	 * id.
	 */
	protected static Logger reportLogger = Logger.getLogger("ReportLogger");
	/**
	 * Static and shared by every instance: keyed by generation id, each value maps an entry guid
	 * to a small Hashtable holding the ACLS_ID generated for that guid. createRows fills it, while
	 * getUniqueId and the six-argument addRow read it; deRegisterMap removes one generation's
	 * entry.
	 */
	protected static Hashtable genIdTableKeyMap = new Hashtable();
	protected String exportTable;
	protected String lookupServer;
	/**
	 * Limit, in characters, for the path list shown in the report description; at or above it,
	 * start and executeTask shorten the list and add a "more" count.
	 */
	protected static int descLength = 300;
	/**
	 * Id of the path Action.run is processing at the moment; indexRecord and the six-argument
	 * addRow stamp it on every document and row, so entries are attributed to whichever path is
	 * current when they arrive.
	 */
	protected Long inputId;
	/**
	 * Holds copies of entries whose account lookup returned nothing. Action.run polls its size and
	 * will not move on until it is empty, and addPermissions replays its entries.
	 */
	protected ArrayList permissionsPropList = new ArrayList();
	/**
	 * Input values last loaded by either exportReport overload; the "pathList" entry is handed to
	 * the export utilities.
	 */
	private HashMap inputHash = null;
	/**
	 * This and the next two codes are passed unchanged, with the filter JSON, to the inherited
	 * getRefineResultFilterProps overload.
	 */
	private String EVERYONE_WITH_FULCONTROL_FILTER = "2";
	private String PERMOF_SELECTED_ACCONTS_FILTER = "4";
	private String PERMOF_SELECTED_GROUPS_MEMBERS_FILTER = "8";
	/**
	 * Counter behind document ids: indexRecord increments it before each document. Each entry
	 * point resets it to 0, so ids stay unique only within one generation, which is why the
	 * generation id is part of every document id.
	 */
	private int uniqueDocId = 0;
	/**
	 * Set to true only by generatePermissionDetailReport. It switches doAction to
	 * ADHandler.getPermissionsDetails, skips access-mask handling in addRow, makes indexRecord use
	 * the explorer attribute set, and exempts paths under the domain from the per-path
	 * authorization check.
	 */
	private boolean isADExplorer = false;
	/**
	 * Filled only from the "accEntitlementPermissionDetails" input in executeTask. When non-empty,
	 * addRow filters entries through FileServerMgmtUtil, APPLIES_TO values are kept unlocalized,
	 * and path authorization uses isValidServerPath.
	 */
	private String accEntitlementPermissionDetails = "";
	/**
	 * Static, so it holds whatever the most recent interactive export found about the export-file
	 * password, across every instance.
	 */
	private static boolean isPasswordPresent = false;
	/**
	 * Progress thread paired with each run; the callers assign it right after starting Action, and
	 * Action.run shuts it down when all paths are done.
	 */
	AbstractNTFSReportsListener.UpdateAction updateAction;

	/**
	 * Always returns -1, so the report is tied to no category.
	 */
	public Long getCategoryId() {
		Long categoryId = new Long(-1);
		return categoryId;
	}

	public boolean isResultViewOutputFilterAvailable(){
		  return true;
	}

	public String getOutputFilterLabelText() {
		return "admp.reports.folder_report.text.showing_permissions_of";
	}

	/**
	 * Scans the input groups and returns the "pathList" of the last group that has one; if no
	 * group has one, the result is an empty list.
	 */
	public ArrayList getReportInputParam(ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object>>>> cvcInputList)
	{
		ArrayList<Hashtable<String, Object>> list = new ArrayList<Hashtable<String, Object>>();
		for (Hashtable<String, ArrayList<Hashtable<String, Object>>> hash : cvcInputList) 
		{
			if(hash.containsKey("pathList"))
				list = hash.get("pathList");
		}
		return list;
	}

	/**
	 * JSON form of the overload above: the last "pathList" found wins. A JSONException stops the
	 * scan and returns what was found before it, or an empty array.
	 */
	public JSONArray getReportInputParam(JSONArray cvcInputList)
	{
		JSONArray list = new JSONArray();
		try
		{
			for (int i = 0; i < cvcInputList.length(); i++) 
			{
				JSONObject json = cvcInputList.getJSONObject(i);
				if(json.has("pathList"))
					list = json.getJSONArray("pathList");
			}
		} 
		catch (JSONException ex) 
		{
			ex.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads rvcFilter.trusteeList and treats every key of every trustee object as an input id,
	 * ORing one INPUT_ID criterion per key. The result is ANDed onto crit. For example, keys "5"
	 * and "7" with a null crit give INPUT_ID=5 OR INPUT_ID=7. A missing rvcFilter or a non-numeric
	 * key throws inside the try, and crit comes back unchanged.
	 */
	public static Criteria getReportFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		try
		{
			JSONObject rvcFilters = reqParams.getJSONObject("rvcFilter");
			Integer tabId = reqParams.getInt("tabId");
			Long generationId = reqParams.getLong("generationId");

			//Handling trustee input filter
			if (rvcFilters.has("trusteeList")){
				Criteria filterCri  = null;
				JSONArray trusteeList = rvcFilters.getJSONArray("trusteeList");
				for (int i = 0; i < trusteeList.length(); i++){
					JSONObject trustee = trusteeList.getJSONObject(i);
					Iterator it = trustee.keys();
					while(it.hasNext()){
						String key = (String)it.next();
						Long inputId = Long.valueOf(key);
						filterCri = getCriteria(filterCri, inputId, generationId, tableNames, tabId);
					}
				}
				// Joins the two criteria: both present gives crit AND filter; only crit keeps
				// crit; otherwise the trustee filter, which may itself be null, is returned.
				crit =  (filterCri != null && crit !=null)?crit.and(filterCri):(crit != null)?crit:filterCri;
			}
		}catch (Exception e){
		  e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Tab 15 targets the share-permission table of this generation and any other tab targets the
	 * folder-permission table. Each call ORs another INPUT_ID criterion (comparator code 0) onto
	 * the one passed in. It also adds the table name to tableNames once, so the caller knows which
	 * per-generation table to join. A null tabId fails the unboxing comparison and returns the
	 * criteria unchanged.
	 */
	public static Criteria getCriteria(Criteria criteria, Long inputId, Long generationId,
									ArrayList tableNames, Integer tabId){
		try {
			String columnName ="INPUT_ID";
			String tableName;
			if(tabId == 15){
				tableName = "ADSMNTSSharePermDetails_"+generationId;
			}else{
				tableName = "ADSMFolderPermissionDetails_"+generationId;
			}

			if (criteria == null){
				criteria = new Criteria(Column.getColumn(tableName,columnName), inputId, 0);
			}else {
				criteria = criteria.or(new Criteria(Column.getColumn(tableName,columnName), inputId, 0));
			}
			if(!tableNames.contains(tableName)){
				tableNames.add(tableName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return criteria;
	}

	/**
	 * Formats args[0], the path text, into the localized description template and stores it in
	 * desc. executeTask and start then pass desc to ReportHandler.
	 */
	public void getDescription(Object[] args) {
	  this.desc =  MessageFormat.format(rb.getString("admp.reports.ntfs_reports.permission_for_folders.reportdesc_report_generated_for_the_share_path"), args[0]);
	}

	/**
	 * Adds userAccountControl to the caller's own list if it is absent, so the attribute is
	 * requested exactly once.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
		if (!attributeList.contains("userAccountControl")) {
			attributeList.add("userAccountControl");
		}
	}

	/**
	 * Collects permissions for one path. parentFolder is the path without its last segment, used
	 * only by the filtered call. Example: "\\srv\share\a\b" splits into [srv, share, a, b] and
	 * gives "\\srv\share\a". A two-segment path such as "\\srv\share" leaves parentFolder empty.
	 * The path must have at least two leading characters, or substring(2) throws.
	 */
	public void doAction(String domainName, Long loginId, String path, 
		ArrayList attributeList, int folderLevel, Properties showOnlyFilters, Properties excludeFilters, 
		NativeListener listener, boolean isFilterEmpty) throws Exception {

			String str = path.substring(2);
			String[] arr = str.split("\\\\");
			String parentFolder = "";

			if(arr.length > 2) {
				parentFolder = "\\\\" + arr[0] + "\\" + arr[1];
				for(int i=2; i < arr.length - 1; i++) {
					parentFolder = parentFolder + "\\" + arr[i];
				}

			}

			// Explorer mode needs only the permission details of the path, with no folder depth or
			// filters.
			if(isADExplorer) {
				reportLogger.log(Level.INFO,"Get NTFS permissions for ADExplorer Report");
				ADHandler.getPermissionsDetails(domainName, loginId, path, listener);
			}

			else
			{
				// With no include/exclude filter the shorter overload is used, so no parent
				// folder, criteria filters or filter properties are sent.
				if(isFilterEmpty)
				{
					reportLogger.log(Level.INFO,"Get NTFS permissions withOut filters");
					ADHandler.getFilesAndFolderPermissions(domainName, loginId, path, attributeList, folderLevel, listener);
				}
				else{
					ADHandler.getFilesAndFolderPermissions(domainName, loginId, path, 
					attributeList, folderLevel, parentFolder, getCriteriaFilters(), showOnlyFilters, excludeFilters, listener);
					}

				// For paths of type SHARE, share-level permissions are also read. This is skipped
				// once continueAction has turned false, for example after the license limit was
				// reached during the folder scan.
				if(FileServerMgmtUtil.getFolderType(path).equalsIgnoreCase("SHARE")){
					if(continueAction){
						ADHandler.getSharePermissionsForFolder(domainName, loginId, path, getCriteriaFilters(), listener);
					}
				}
			}
	}

	/**
	 * No-op: this listener collects nothing for distinguished-name inputs.
	 */
	public void doAction(String domainName, Long loginId, String distinguishedname,
                   ArrayList attributeList, NativeListener li) throws Exception {
	}

	/**
	 * No-op for the trustee variant as well.
	 */
	public void doAction(String domainName, Long loginId, String distinguishedname, String trustee,
                   ArrayList attributeList, NativeListener li) throws Exception {
	}

	/**
	 * Rows of every table are keyed by ACLS_ID, and entries are matched to account data by their
	 * "sid" attribute.
	 */
	public FolderPermissionListener() {
		tableKey = "ACLS_ID";
		tempTableKey = "ACLS_ID";
		attrKey = "sid";
	}

	/**
	 * Properties for the result queue: rows are added rather than replaced, and the key is
	 * ACLS_ID. generationId is read when this is called, so it must already be set.
	 */
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "add");
		tableProps.put("tableKey", "ACLS_ID");
		return tableProps;
	}

	/**
	 * Turns sync on in every case; Action.run then drops sync attributes from the attribute list
	 * and starts a domain sync for users, groups, computers and related objects.
	 */
	public void setSyncEnabled() {
		setSyncEnabled(true);
	}

	/**
	 * Narrows a result view to one input. It first finds the input's INPUT_NAME in the "pathList"
	 * params. If inputId is among the selected inputObjects, or none are selected, it keeps rows
	 * of that input; otherwise it matches INPUT_ID 0. A SERVER-type input then adds an OR of
	 * INPUT_DN matches over every share location of that server. Any other input matches INPUT_DN
	 * against its name with "*" appended. Backslashes are escaped first.
	 */
	public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria crit, String inputId) {
		try {
			String columnName ="INPUT_ID";
			ArrayList inputObjects = (ArrayList) bean.get("inputObjects");
			String[] inputs = request.getParameterValues("inputs");// multi select
			String permissionTableName = "ADSMFolderPermissionDetails_"+generationId;

			Map inputParams = (HashMap)bean.get("reportInputParams");
			ArrayList inputsList = (ArrayList)inputParams.get("pathList");
			String inputName = "";
			String[] escapeChars = {"\\"};
			for (int i=0;i<inputsList.size();i++){
				Hashtable hash = (Hashtable)inputsList.get(i);
				Long input = (Long)hash.get("INPUT_ID");
				// Long.valueOf throws for a non-numeric inputId; the catch then returns crit
				// exactly as it was passed in.
				if (input.equals(Long.valueOf(inputId))){
					inputName = (String)hash.get("INPUT_NAME");
					break;
				}
			}


			// An empty inputObjects list means no input filter is chosen, so every input
			// qualifies.
			if (inputObjects.contains(inputId) || inputObjects.size() == 0) {
				if (crit == null) {
					crit = new Criteria(new Column(resultTableName,columnName), inputId, 0);
				}
				else {
					crit = crit.and(new Criteria(new Column(resultTableName,columnName), inputId, 0));
				}
			}
			else {
				if (crit == null) {
					crit = new Criteria(new Column(resultTableName,columnName), Long.valueOf("0"), 0);
				}
				else {
					crit = crit.and(new Criteria(new Column(resultTableName,columnName), Long.valueOf("0"), 0));
				}
			}
			if(FileServerMgmtUtil.getFolderType(inputName).equalsIgnoreCase("SERVER")){

				// Only the host label is used for the share lookup: "fs01.corp.local" becomes
				// "fs01".
				String serverName = FileServerMgmtUtil.getServerForFolder(inputName);

				if (serverName.indexOf(".") != -1) {
					serverName = serverName.substring(0, serverName.indexOf("."));
				}

				ArrayList list = ComputerHandler.getSharedFolders(
					"", loginId, serverName, domainName, null);

				Criteria inputCriteria = null;
				for(int j = 0; j < list.size(); j++) {
					Hashtable listProps = (Hashtable)list.get(j);
					String shareName = (String)listProps.get("Name");
					String path = (String)listProps.get("Location");

					if (inputCriteria == null) {
						// Comparator code 2 on INPUT_DN with each share's escaped Location; the
						// first share starts the criterion and later ones are ORed onto it.
						inputCriteria = new Criteria(Column.getColumn(permissionTableName,"INPUT_DN"), CommonUtil.escapeString(path, escapeChars), 2);
					}
					else {
						inputCriteria = inputCriteria.or(new Criteria(Column.getColumn(permissionTableName,"INPUT_DN"), CommonUtil.escapeString(path, escapeChars), 2));
					}
				}
				// A server with no shares leaves only the INPUT_ID condition in place.
				if(inputCriteria != null) {
					crit = crit.and(inputCriteria);
				}

				return crit;
			}
			else{
				// crit is non-null here because both branches above assign it; the "*" is appended
				// before escaping and then used with comparator code 2.
				inputName += "*";
				crit = crit.and(new Criteria(Column.getColumn(permissionTableName,"INPUT_DN"), CommonUtil.escapeString(inputName, escapeChars), 2));
				return crit;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Turns one request parameter into input rows and stores the list as a request attribute under
	 * the same key; start later reads "pathList", "folderLevel" and "includeExcludeFilter" from
	 * those attributes. For "pathList", every key of the JSON object is a folder path and becomes
	 * its own row. Any other key yields an empty list.
	 */
	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
		try{
			ArrayList valuesList = new ArrayList();
			if(key.equalsIgnoreCase("pathList"))
			{
				JSONObject pathList = params.getJSONObject(key);
				String domainName =  params.getString("selectedDomain");
				 for (Iterator < String > idIter = pathList.keys(); idIter.hasNext();) 
				 {
					Hashtable inputs = new Hashtable();
					// A missing serverSid parameter is stored as an empty string, so SERVER_SID is
					// never null.
					String sid = request.getParameter("serverSid");
				 	String folderPath = idIter.next(); 
				 	if(sid == null)
				 	{
				 		sid = "";
				 	}
				 	inputs.put("SERVER_SID",sid);
				 	inputs.put("INPUT_NAME",folderPath);
				 	inputs.put("REPORT_GENERATION_ID",generationId);
				 	// IS_DFS is true when the path starts with \\<domain>\ in any case. With
				 	// domain "corp.local", "\\corp.local\dfs\x" is true and "\\fs01\x" is false.
				 	inputs.put("IS_DFS",folderPath.toLowerCase().startsWith("\\\\"+domainName.toLowerCase()+"\\"));
				 	ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
				 	valuesList.add(inputs);
				}
			}
			else if(key.equalsIgnoreCase("folderLevel") || key.equalsIgnoreCase("includeExcludeFilter"))
			{
				Hashtable inputs = new Hashtable();
				// A missing key stores null as the property value instead of throwing.
				String folderLevel = params.optString(key,null);
				inputs.put("INPUT_PROPERTY_NAME",key);
				inputs.put("INPUT_PROPERTY_VALUE",folderLevel);
				inputs.put("REPORT_GENERATION_ID",generationId);
				ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
				valuesList.add(inputs);
			}
			request.setAttribute(key,valuesList);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a comparator-code-2 INPUT_DN criterion from the first "path" input, with backslashes
	 * escaped, and puts the same value in the bean's critValues for search. An empty or missing
	 * "path" list throws inside the try and returns null.
	 */
	public Criteria getMultiValueCrit(HttpServletRequest request, String resultTableName, DynaValidatorForm bean, ReportReqParams reqParams) {
		Criteria crit = null;
		try {
			String columnName ="INPUT_DN";
			String permissionTableName = "ADSMFolderPermissionDetails_"+generationId;

			Map inputParams = (HashMap)bean.get("reportInputParams");
			ArrayList inputs = (ArrayList)inputParams.get("path");
			ArrayList searchPath = (ArrayList)inputParams.get("searchPath");
			Hashtable inputValues = (Hashtable) inputs.get(0);
			String[] critValues =  new String[1];
			String[] escapeChars = {"\\"};
			critValues[0] = CommonUtil.escapeString((String)inputValues.get("INPUT_NAME"), escapeChars);

			crit = new Criteria(new Column(permissionTableName,columnName), critValues[0], 2);

			//For search criteria
			bean.set("critValues", critValues);
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Writes one entry into row maps. The base table is moved to the front so createRows runs on
	 * it first and records the ACLS_ID for this guid in genIdTableKeyMap. Permission tables read
	 * that key afterwards. Of the two permission tables, only the one that matches the entry's
	 * permissionType is written, as string rows under its generation-suffixed name. Other tables
	 * are skipped when sync is on and the table belongs to the sync set.
	 */
	public void addRow(Properties prop, String guid, Hashtable tableRowMap, Hashtable relationalTableRowMap, Hashtable uiValues, Hashtable stringRowMap) {
		try {
			ArrayList values = null;
			ArrayList tableNames = null;
			tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
			int baseTableIndex = tableNames.indexOf(baseTableName);
			// Index 0 needs no move and -1 means the base table is not in the list, so both leave
			// the order as it is.
			if(baseTableIndex > 0) {
				tableNames.remove(baseTableIndex);
				tableNames.add(0, baseTableName);
			}

			ArrayList permissionTypeArr = (ArrayList)prop.get("permissionType");
			String permissionType = (String)permissionTypeArr.get(0);

			for(int i = 0; i < tableNames.size(); i++) {
				String tableName = (String)tableNames.get(i);
				ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);

				if(tableName.equalsIgnoreCase("ADSMFolderPermissionDetails") || tableName.equalsIgnoreCase("ADSMNTSSharePermDetails"))
				{
					if((permissionType.equalsIgnoreCase("folder") && tableName.equalsIgnoreCase("ADSMFolderPermissionDetails")) ||
						(permissionType.equalsIgnoreCase("share") && tableName.equalsIgnoreCase("ADSMNTSSharePermDetails"))) {

						tableName = tableName + "_" + generationId;
						Hashtable sidVsAclIdMap = (Hashtable)genIdTableKeyMap.get(generationId);
						// If no base row was created for this guid, sidVsAcl is null. The
						// dereference then throws, the catch ends the loop, and the remaining
						// tables are skipped.
						Hashtable sidVsAcl = (Hashtable)sidVsAclIdMap.get(guid);
						Hashtable additionalSingleRowVals = new Hashtable();
						additionalSingleRowVals.put("INPUT_ID", inputId.toString());
						DBWriterUtil.createStringRows(tableName, attributeList, stringRowMap, prop, uiValues, this, tableKey, ((Long)sidVsAcl.get(tableKey)).toString(), additionalSingleRowVals);
					}
				}
				else if(!isSyncEnabled || !(ADSyncUtil.isSyncTable(tableName))) {
					createRows(tableName, attributeList, tableRowMap, relationalTableRowMap, prop, uiValues, tableKey, guid);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single-valued attributes (RELATIONAL_TYPE other than 1) share one Row. Multi-valued
	 * attributes get one Row per value index, so the k-th values of different multi-valued columns
	 * land in the same row k. attributeList must be non-empty, because relationalType is read
	 * after the loop. The table goes to tableRowMap or relationalTableRowMap according to the
	 * RELATIONAL_TYPE of the last attribute processed.
	 */
	public void createRows(String tableName, ArrayList attributeList, Hashtable tableRowMap, Hashtable relationalTableRowMap, Properties prop, Hashtable uiValues, String tableKey, String guid) throws Exception
	{
		ArrayList values = null;
		ArrayList rowList = new ArrayList();
		ArrayList multipleTableRowList = new ArrayList();
		Integer relationalType = null;
		Row r = null;
		for (int j = 0; j < attributeList.size(); j++ )
    	{
   			Properties p = (Properties)attributeList.get(j);
   			String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
   			String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
   			Integer attributeId = (Integer)p.get("ATTRIB_ID");
   			relationalType = (Integer)p.get("RELATIONAL_TYPE");
   			StringBuffer buf = new StringBuffer();
   			// A null toBeExecutedAttributeList means every attribute is processed.
   			if(toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName)) {
   				values = (ArrayList)prop.get(ldapName);
				values = getDBCustomizedValues(columnName, ldapName, prop);
   				if(relationalType.equals(new Integer("1"))) {
   					// Multi-valued display text starts with "-", so ["a","b"] shows as "-a,b" in
   					// uiValues, and an empty list shows as "-".
   					buf.append("-");

   					if(values !=null && !values.isEmpty())
   					{
   						for (int k = 0; k < values.size(); k++ ){
   							String value = (String)values.get(k);
   							Row r1 = null;
							if (multipleTableRowList.size() > k) {
								r1 = (Row)multipleTableRowList.get(k);
							}
							else {
								r1 = new Row(tableName);
								// A non-empty tableRowMap means an earlier table, normally the
								// base table, has already stored a key for this guid, so
								// getUniqueId can seed the row from it.
								if (tableRowMap.size() > 0) {
									getUniqueId(generationId, r1, guid);
								}
								multipleTableRowList.add(k,r1);
							}

							r1.set(columnName,value);
   							buf.append(value);
   							if(k != values.size()-1){
   								buf.append(",");
   							}
   						}
   					}
   					else
   					{
   						if(r==null)
   							r = new Row(tableName);
   						// An empty multi-valued attribute writes "-" into the single shared row
   						// instead of creating per-value rows.
   						r.set(columnName, "-");
   					}
   				}
   				else {
   					if(values !=null  && !values.isEmpty()) {
   						if(r==null)
   							r = new Row(tableName);
   						r.set(columnName,values.get(0));
   						buf.append(values.get(0));
   					}
   					else {
   						if(r==null)
   							r = new Row(tableName);
   						r.set(columnName, "-");
   						buf.append("-");
   					}
   				}
   				uiValues.put(attributeId,buf.toString());
   			}
    	}

    	if(r != null)
    	{
    		Hashtable sidVsAclIdMap = (Hashtable)genIdTableKeyMap.get(generationId);
    		if(sidVsAclIdMap==null)
    		{
    			sidVsAclIdMap = new Hashtable();
    		}
    		// Only the first row for a guid in a generation gets generated values and is added. A
    		// repeated guid keeps its first ACLS_ID, and its single-valued row is not added again.
    		if(sidVsAclIdMap.get(guid)==null)
    		{
    			Hashtable securityprincipalMap = new Hashtable();
    			DBUtil.fillGeneratedValues(r);
    			sidVsAclIdMap.put(guid, securityprincipalMap);
    			securityprincipalMap.put(tableKey, r.get(tableKey));
    			rowList.add(r);
    		}
    		// Stored back every time, so a map created just above becomes visible to later calls
    		// and to other instances.
    		genIdTableKeyMap.put(generationId, sidVsAclIdMap);
    	}

    	if(multipleTableRowList.size() > 0){
    		rowList.addAll(multipleTableRowList);
    	}

    	if(relationalType.equals(new Integer("0"))) {
    		tableRowMap.put(tableName, rowList);
    	}
    	else {
    		if(rowList.size() > 0) {
    			relationalTableRowMap.put(tableName, rowList);
    		}
    	}
	}

	/**
	 * Seeds the row's key with the ACLS_ID stored for the guid, lets DBUtil.fillGeneratedValues
	 * fill generated columns, and stores the row's resulting key back. The next row for the same
	 * guid therefore starts from whatever key this row ended with. A guid with no stored map
	 * throws, and the catch reports it.
	 */
	public void getUniqueId(Long generationId, Row r, String guid ){
		try{
			Hashtable sidVsAclIdMap = (Hashtable)genIdTableKeyMap.get(generationId);
			Hashtable aclIdVsSecurityPrincipal = (Hashtable)sidVsAclIdMap.get(guid);
			r.set(tableKey, aclIdVsSecurityPrincipal.remove("ACLS_ID"));
			DBUtil.fillGeneratedValues(r);
			aclIdVsSecurityPrincipal.put(tableKey, r.get(tableKey));
			}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Renames the two permission tables in each attribute's TABLE_NAME to their
	 * generation-suffixed form, changing the caller's Properties in place.
	 */
	public void updateAttributeList(ReportBean bean, ArrayList attributeList) {
		for(int i =0; i < attributeList.size();i++) {
			Properties prop = (Properties)attributeList.get(i);
			String tableName = prop.getProperty("TABLE_NAME");

			if(tableName.equalsIgnoreCase("ADSMFolderPermissionDetails") || tableName.equalsIgnoreCase("ADSMNTSSharePermDetails")) {
				prop.put("TABLE_NAME", tableName + "_"+generationId);
			}            
		}
	}

	/**
	 * JSON variant of the rename above; it edits the array in place and always returns null.
	 */
	public HashMap updateAttributeList(Long generationId, Integer reportId, HttpServletRequest request, JSONArray attributeList) {
		try{
			for(int i =0; i < attributeList.length();i++) {
				JSONObject prop = (JSONObject)attributeList.get(i);
				String tableName = prop.getString("TABLE_NAME");
				if(tableName.equalsIgnoreCase("ADSMFolderPermissionDetails") || tableName.equalsIgnoreCase("ADSMNTSSharePermDetails")) {
					prop.put("TABLE_NAME", tableName + "_"+generationId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Synchronized on this listener, the same lock Action.run uses when it checks the parked list,
	 * so the count, list and UI updates never interleave. Entries without a guid are dropped.
	 * Entitlement mode drops entries the filter rejects. The account lookup is keyed by domain,
	 * login, guid and lookupServer. If it finds nothing, a copy of the entry is parked for
	 * addPermissions and the method returns before counting.
	 */
	public synchronized void addRow(Properties prop) {
	  String guid =  getGuid(prop);
	  Properties props = new Properties();
	  Properties sidProp = null;
	  try{

		if(guid == null){
			return;
		}

		if(!accEntitlementPermissionDetails.isEmpty()) {
			// In entitlement mode the access-mask properties are not filled; only the criteria
			// flag is.
			boolean includePermission = FileServerMgmtUtil.filterForACCPermissionDetails(prop,accEntitlementPermissionDetails,rb);
			if(!includePermission) {
				return;
			}
			fillCriteriaFlag(prop);
		}
		else if(!isADExplorer) {
			fillAccessMaskProps(prop);
			fillCriteriaFlag(prop);
		}

	  	sidProp = SIDCacheManager.getInstance().get(this.domainName, loginId, guid, this.lookupServer);

	  	props.putAll(prop);

		if(sidProp == null) {
			permissionsPropList.add(props);
			return;
		}

		// Account properties are merged after the entry's own, so on a shared key the account
		// value wins.
		props.putAll(sidProp);
	  }
	  catch(Exception e){
		e.printStackTrace();
	  }

	  // A null noOfObjects or reportId also stops the run, through the else branch below.
	  if(noOfObjects != null && reportId != null) {
		if (!noOfObjects.equalsIgnoreCase("unlimited")) {
			try {
				int licensedCount = Integer.parseInt(noOfObjects);
				// The limit applies to report ids below 100, or to any report when the licensed
				// count is exactly 100. Example: limit "50", reportId 12 and totalCount 50 stops
				// the run, while reportId 150 with limit 50 continues. A limit that is not a
				// number is only printed, and indexing goes on.
				if ((reportId.intValue() < 100 && totalCount >= licensedCount) || (totalCount >= licensedCount && licensedCount == 100)) {
					this.continueAction = false;
					String str = "Number Of Objects exceeded beyond the License Limit";
					System.out.println(str);
					return;
				}
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		try{
			totalCount++;
			Hashtable uiValues = new Hashtable();
			indexRecord(props, guid, uiValues);
			StringBuffer b = new StringBuffer();
			// Progress text comes from UI attribute 72004 if present, else 70004. Its first
			// character is dropped before script escaping, so "-x" becomes "x"; a blank value
			// shows "-".
			String s = (String) ((String)(uiValues.containsKey(72004)?uiValues.get(72004):uiValues.get(70004)));
			if (s != null && !s.trim().equalsIgnoreCase("")) {
				s = ClientUtil.scriptEscape(s.substring(1, s.length()));
				b.append(s);
			}
			else
				b.append("-");

			updateStatus(b.toString());
			Properties uiValuesProp = new Properties();
			uiValuesProp.putAll(uiValues);
			ArrayList permissionType = (ArrayList)prop.get("permissionType");

			// Only folder entries reach the result grid, keyed by "<path>_<guid>". While
			// updatedCount is at most 25, the full row is sent; after that only counts are
			// updated.
			if(permissionType!=null && "folder".equalsIgnoreCase((String)permissionType.get(0))){
				Properties permProps = (Properties) ((ArrayList)prop.get("permission")).get(0);
				String path = (String) ((ArrayList)permProps.get("inputName")).get(0);
				if(this.updatedCount<=25)
					updateUI(uiValuesProp, null, path + "_"+guid, b.toString());
				else
					updateUICount(uiValuesProp, null, path + "_"+guid);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

	  } else {
			this.continueAction = false;
			String str = "Number Of Objects exceeded beyond the License Limit";
			System.out.println(str);
		}
	}

	/**
	 * Builds one search document per entry with GENERATION_ID, INPUT_ID, UNIQUE_ID and
	 * PERMISSION_TYPE. Each attribute adds a field with its first customized value, or "-". The
	 * same text goes into uiValues under the attribute id for the page. The document id is
	 * "<generationId>_<uniqueDocId>", for example "1234_3" for the third entry of generation 1234.
	 * Failures are printed and the entry is not indexed.
	 */
	public void indexRecord(Properties prop, String guid, Hashtable uiValues) {
		try {
			Map <String, Object> source = new HashMap<String, Object>();
			uniqueDocId++;
			source.put("GENERATION_ID", generationId);
			source.put("INPUT_ID", inputId);
			source.put("UNIQUE_ID", uniqueDocId);

			ArrayList attributeList = new ArrayList();
			
			// Explorer mode indexes every attribute from every group of the fileServerPermission
			// explorer view and always labels the entry as a folder permission.
			if(isADExplorer) {
			 	Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("fileServerPermission");
			 	source.put("PERMISSION_TYPE","folder");
			 	Enumeration e = hash.keys();
			 	Integer key = null;
			 	while (e.hasMoreElements()) {
					key = (Integer)e.nextElement();
					attributeList.addAll((ArrayList)hash.get(key));
			 	}
			}
			else {
			 	ArrayList permissionTypeArr = (ArrayList)prop.get("permissionType");
			 	String permissionType = (String)permissionTypeArr.get(0);
				source.put("PERMISSION_TYPE",permissionType);
				// Otherwise the index-field attributes for this report's index pattern are used,
				// and the permission type comes from the entry.
				attributeList = ReportAttributeHandler.getInstance().getIndexFieldAttributes(indexPattern, reportId);
				
			}

			for(int i = 0; i < attributeList.size(); i++) {
				Properties p = (Properties) attributeList.get(i);
				String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
				String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
				Integer relationalType = (Integer)p.get("RELATIONAL_TYPE");
				Integer attributeId = (Integer)p.get("ATTRIB_ID");
				Long fieldId = (Long)p.get("FIELD_ID");
				String fieldName = (String)p.get("FIELD_NAME");
				StringBuffer buf = new StringBuffer();

				ArrayList values = (ArrayList)prop.get(ldapName);
				values = getDBCustomizedValues(columnName, ldapName, prop);

				if(values != null && !values.isEmpty()) {
					source.put(fieldName, values.get(0));
					buf.append(values.get(0));
				}
				else
				{
					source.put(fieldName, "-");
					buf.append("-");
				}
					uiValues.put(attributeId, buf.toString());
				}

				ESDocument esDocument = new ESDocument(indexName, "_doc", generationId.toString() + "_" + Integer.toString(uniqueDocId));
				esDocument.setDocSource(source);
				esIndexer.indexRecord(esDocument);
			}
		catch (Exception e) {
				e.printStackTrace();
			}

	}

	/**
	 * Writes a status script only when a page stream exists and totalCount is a multiple of 10.
	 * addRow increments the count first, so messages go out at 10, 20, 30 entries and so on.
	 */
	public void updateStatus(String folderPath) {
		String str = MessageFormat.format(rb.getString("admp.reports.ntfs_reports.permission_for_folders.info_getting_permissions_for_the_folders"), folderPath);
		if (out != null && totalCount % 10 == 0) {
			out.write("<script> updateStatusMsg('" + str + "')</script>");
			out.flush();
		}
	}

	/**
	 * Creates a fresh index from indexPattern and keeps its name in indexName. It must run before
	 * the indexer writes, since every document is addressed to indexName.
	 */
	public void dropAndCreateTable() {
		indexName = ESUtil.createIndex(this.indexPattern);
		reportLogger.log(Level.INFO,"IndexName " + indexName + " used for generationId " + generationId);

	}

	/**
	 * The export table name carries the generation id; dropExportTempTable drops whatever name is
	 * stored here, so this must be called first.
	 */
	public void createExportTempTable() {
		exportTable = "ADSMNTFSReportsExport_"+generationId;
		DynamicTableUtil.createNTFSReportsExportTable(exportTable);
	}

	public void dropExportTempTable(){
		try {
			CommonUtil.getPersistence().dropTable(exportTable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the base-class values when the attribute is "permission", whose values are
	 * Properties entries with one result per entry. ACE_TYPE, INPUT_DN and INHERITED_ACE are
	 * looked up through rb.getString. APPLIES_TO is too, except in entitlement mode, where it
	 * stays raw. PERMISSION holds keys as a List or a comma string and becomes a localized ",
	 * "-joined text. Any other column yields an empty list, and any other attribute keeps the base
	 * result.
	 */
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop) {
		ArrayList ret = super.getDBCustomizedValues(columnName, ldapName, prop);
		Properties p = null;
		ArrayList values = (ArrayList)prop.get(ldapName);

		if (ldapName.equalsIgnoreCase("permission")) {
		    ret = new ArrayList();

			for (int i = 0; i < values.size(); i++) {
				p = (Properties)values.get(i);

				if (columnName.equalsIgnoreCase("ACE_TYPE")) {
						ArrayList val1 = (ArrayList)p.get("aceType");
				  		ret.add(rb.getString((String)val1.get(0)));
				}

				else if (columnName.equalsIgnoreCase("APPLIES_TO")) {
						ArrayList val1 = (ArrayList)p.get("appliesTo");
						if(!accEntitlementPermissionDetails.isEmpty())
							ret.add((String)val1.get(0));
						else
		 					ret.add(rb.getString((String)val1.get(0)));
				}
				else if (columnName.equalsIgnoreCase("INPUT_DN")) {
						ArrayList val1 = (ArrayList)p.get("inputName");
				  		ret.add(rb.getString((String)val1.get(0)));
				}

				else if (columnName.equalsIgnoreCase("INHERITED_ACE")) {
						ArrayList val1 = (ArrayList)p.get("isInherited");
						ret.add(rb.getString((String)val1.get(0)));
				}

				else if (columnName.equalsIgnoreCase("PERMISSION")) {
						ArrayList val1 = (ArrayList)p.get("permissionStr");
						Object object = val1.get(0);
						if(object instanceof List){
					    	ArrayList permList = (ArrayList)object;
					    	StringBuffer permissionsBuffer = new StringBuffer();
							for(int j =0;j<permList.size();j++)
							{
								if(j==0)
								{
									permissionsBuffer.append(rb.getString((String)permList.get(j)));
								}
								else
								{
									permissionsBuffer.append(", ");
									permissionsBuffer.append(rb.getString((String)permList.get(j)));
								}
							}
						 	ret.add(permissionsBuffer.toString());
						}
						else if(object instanceof String){
							String permString = (String)object;
					    	// Example: "read,write" becomes rb.getString("read") + ", " +
					    	// rb.getString("write"); the pieces are not trimmed, so a space after
					    	// a comma stays part of the key.
					    	String permList[] = permString.split(",");
					    	StringBuffer permissionsBuffer = new StringBuffer();
							for(int j =0;j<permList.length;j++)
							{
								if(j==0)
								{
									permissionsBuffer.append(rb.getString(permList[j]));
								}
								else
								{
									permissionsBuffer.append(", ");
									permissionsBuffer.append(rb.getString(permList[j]));
								}
							}
							ret.add(permissionsBuffer.toString());
						}
                    }
                }
            }
			return ret;
        }

	/**
	 * Replays parked entries through addRow. remove(i) shifts the list while i still increments,
	 * so a call replays about half the entries: [a,b,c] replays a and c and leaves b for the next
	 * call. An entry whose lookup still fails is parked again at the end. Once continueAction is
	 * false, the list is replaced by an empty one, which releases the wait loop in Action.run.
	 */
	public synchronized void addPermissions() {
	  for(int i = 0; i < permissionsPropList.size() && continueAction; i++) {
				addRow((Properties)permissionsPropList.remove(i));
	  }

	  if(!continueAction) {
				permissionsPropList = new ArrayList();
	  }
	}

	/**
	 * Worker thread that runs one whole collection pass. Inner so it can update the enclosing
	 * listener's inputId, lookupServer and counters, and call its doAction and completedAction.
	 */
	public class Action extends Thread
	{
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private String domainName = null;
		private Long loginId = null;
		private Map inputParams = null;
		private boolean isSyncEnabled = false;
		private ArrayList<Hashtable> pathValues = null;
		private int folderLevel = 0;
		private Properties showOnlyFilters = null;
		private Properties excludeFilters = null;
		private JSONObject includeExcludeFilter = null;

		/**
		 * Leaves pathValues and includeExcludeFilter null, and run dereferences both, so only the
		 * second constructor prepares an Action that run can process.
		 */
		public Action(Long loginId,Map inputParams,ArrayList attributeList,NativeListener li,String domainName, boolean isSyncEnabled)
 		{
			this.loginId = loginId;
			this.attributeList = attributeList;
			this.listener = li;
			this.domainName = domainName;
			this.inputParams = inputParams;
			this.isSyncEnabled = isSyncEnabled;
		}

		public Action(Long loginId,ArrayList attributeList,ArrayList pathList, int folderLevel, NativeListener li, String domainName, 
				boolean isSyncEnabled,JSONObject includeExcludeFilter)
 		{
			this.loginId = loginId;
			this.attributeList = attributeList;
			this.pathValues = pathList;
			this.folderLevel = folderLevel;
			this.listener = li;
			this.domainName = domainName;
			this.isSyncEnabled = isSyncEnabled;
			this.includeExcludeFilter = includeExcludeFilter;
		}

		/**
		 * Sets up filters and an optional domain sync, then handles each path in order while
		 * continueAction holds. Each path is authorized, its lookup server set, expanded into
		 * shares and passed to doAction. After each share it waits for the parked list to drain.
		 * At the end it stops the progress thread, resets the counters, waits for the sync, and
		 * calls completedAction.
		 */
		public void run()
		{
			this.showOnlyFilters = new Properties();
			this.excludeFilters = new Properties();
			boolean isFilterEmpty = true;
			// An empty filter object keeps isFilterEmpty true, so doAction takes the unfiltered
			// overload.
			if(includeExcludeFilter.length()>0)
			{
				isFilterEmpty = false;
				getRefineResultFilterProps(includeExcludeFilter, showOnlyFilters, excludeFilters); 
			}

			guidList = new ArrayList();
			HashMap serverVsShares = ComputerHandler.getSharesListForServers(this.pathValues, loginId, this.domainName);
			if(isADExplorer)
			{
				// Explorer mode adds DFS namespaces to the server-to-shares map so those inputs
				// expand as well.
				ComputerHandler.getDFSNamespaces(this.domainName,loginId,serverVsShares);
			}
			String key = "";
			Hashtable<String,String> domainKey = new Hashtable<String,String>();
			if(isSyncEnabled)
			{
				// Attributes kept in sync are removed here because the domain sync started below
				// supplies them; its process key is kept for the wait at the end.
				this.attributeList = ADSyncUtil.getNonSyncAttributes(this.attributeList);
  	  			key =  DomainHandler.doReportSync(this.domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"user","group","computer","contact","groupMember","primaryGroup"});
  	  			domainKey.put(key,this.domainName);
			}
			for (int i = 0; i < pathValues.size() && FolderPermissionListener.this.continueAction; i++)
			{
				Hashtable inputValues = pathValues.get(i);
				FolderPermissionListener.this.inputId = (Long)inputValues.get("INPUT_ID");
				String pathName = (String)inputValues.get("INPUT_NAME");
				// Non-admin logins must be authorized for every path. The one exception is
				// explorer mode, for paths under \\<domain>. An unauthorized path records an error
				// message and is skipped, and the remaining paths still run.
				if (!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && ((!isADExplorer) || (!pathName.toLowerCase().startsWith("\\\\"+this.domainName.toLowerCase())))) {
					boolean isAuthorized = FolderPermissionListener.this.accEntitlementPermissionDetails.isEmpty()? ComputerHandler.isSharePathAuthorized(pathName, this.domainName, FolderPermissionListener.this.delegatedDomainOUMap) : FileServerMgmtUtil.isValidServerPath(pathName, loginId, null, Boolean.valueOf(true), Boolean.valueOf(false), null);
					if (!isAuthorized) {
						FolderPermissionListener.this.setErrorMessage(AbstractListener.rb.getString("admp.reports.common.stat_msg.selected_inputs_not_authorized"));
						continue;
					}
				}
				// The lookup server is the first UNC segment: "\\fs01\share" and "\\fs01" both
				// give "fs01". Entries for this path resolve accounts against it.
				if(pathName.indexOf("\\",2) != -1) {
					FolderPermissionListener.this.lookupServer = pathName.substring(2, pathName.indexOf("\\",2));
				}
				else {
					FolderPermissionListener.this.lookupServer = pathName.substring(2);
				}

				ArrayList sharesList = new ArrayList();
				// A server input expands into the shares listed for it; any other path is
				// processed as it is.
				if(serverVsShares.containsKey(pathName)){
					sharesList.addAll((ArrayList)serverVsShares.get(pathName));
				}
				else{
					sharesList.add(pathName);
				}
				for(int j = 0; j < sharesList.size() && FolderPermissionListener.this.continueAction; j++) {
					try
					{
						doAction(this.domainName, loginId, (String)sharesList.get(j), attributeList, folderLevel, showOnlyFilters, excludeFilters, this.listener, isFilterEmpty);
					}
					catch (LocalizedException e)
					{
						e.printStackTrace();
						// Errors from one share are recorded in errorMessage, and the loop goes on
						// with the next share.
						setErrorMessage(e.getMessage(AbstractListener.rb));
						System.out.println("LocalizedException: - " + errorMessage);
					}
					catch (Exception e)
					{
						System.out.println("isCompleted is true " + isCompleted);
						e.printStackTrace();
						errorMessage = e.getMessage();
					}
					// Polls every 500 ms until no parked entries remain, reading the size under
					// the listener's lock. Without this wait, entries from the next share would be
					// stamped with its inputId while older entries were still pending.
					int size = 0;
					do {
						try {
							synchronized(listener) {
								size = permissionsPropList.size();
							}
							Thread.sleep(500);
						}catch(Exception e){
						e.printStackTrace();
						}
					}while(size > 0) ;
				}
			}
			updateAction.shutDown();
			FolderPermissionListener.this.updatedCount = 0;
			FolderPermissionListener.this.totalCount = 0;
			if(!domainKey.isEmpty())
			{
				String syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
				// Keeps the run open while the sync status string is "false" and continueAction
				// holds, checking every 200 ms.
				while(FolderPermissionListener.this.continueAction && syncStatus.equalsIgnoreCase("false"))
				{
					try {
						Thread.sleep(200);
					}
					catch(Exception e)
					{

					}
					syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
				}
			 }
			FolderPermissionListener.this.completedAction();
		}
	}

	/**
	 * Blocks the caller, checking every 100 ms, until the queue reports this generation complete.
	 */
	public void updateQueue() {
		try{
			while(!queue.isCompleted(generationId)) {
				try {
					   Thread.sleep(100);
					}catch(Exception e) {
					   e.printStackTrace();
					}
				}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Drops this generation's guid-to-key map from the static table, so it does not stay in memory
     * across runs.
     */
    private void deRegisterMap(Long generationId) {
		genIdTableKeyMap.remove(generationId);
    }

    /**
     * Fills the request for one result page. A request carrying "inputs" clears updatedCount and
     * errorMessage, and an input change also resets paging to page 1. Column search and
     * result-filter criteria are ANDed, then counted. When nothing is found, a pending error is
     * shown once and cleared; otherwise "no reports" appears unless updatedCount is -1. When rows
     * exist, it sorts by the requested attribute or the default, fetches the page, and adds object
     * types and multi-value markers.
     */
    public void setReportRows(HttpServletRequest request, ReportBean bean, Long generationId, ArrayList attributelist, ReportReqParams reqParams) {

		Locale locale=request.getLocale();
        AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(locale);
		SelectQuery sq = null;
		Integer attributeId = null;
		Properties attributeProp = null;
		String ascending = "false";
		Integer count = 0;
		ArrayList list = null;
		Criteria crit = null;
		ArrayList tableNames = new ArrayList();
		Integer reportId = (Integer)bean.get("reportId");

		String[] inputFiltervalues = request.getParameterValues("inputs");
		String inputChange = request.getParameter("inputChange");
		if (inputFiltervalues != null && inputFiltervalues.length > 0) {
			updatedCount = 0;
			errorMessage = null;
			if (inputChange != null){
				bean.set("FROM_INDEX",1l);
				bean.set("PAGE_NUMBER","1");
			}
		}

        Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributelist,reqParams,tableNames);
		Criteria reportFilterCriteria =  getReportResultFilterCriteria(reqParams, crit);
		if(columnSearchCriteria!=null)
			crit = columnSearchCriteria;
		if(reportFilterCriteria !=null)
			crit = (crit !=null)?crit.and(reportFilterCriteria):reportFilterCriteria;

      	sq = ReportResultUtil.getCountSQ(crit,generationId,this.getResultTableName(),tableNames,tableKey);

      	count = DBUtil.getCount(sq);
      	request.setAttribute("recordsCount", count);
		// A count of 0 and a null count are treated the same.
		if (count ==null || count.intValue() ==0) {
			if (errorMessage != null) {
				request.setAttribute("errorMsg",errorMessage);
				errorMessage = null;
			}
			else {
				if (updatedCount != -1) {
					request.setAttribute("errorMsg",rb.getString("client.admin.SearchListener.no_reports_available"));
				}
			}
      	}
      	else {
      		// updatedCount -1 marks that results have been shown, which suppresses the "no
      		// reports" text on a later empty page.
      		if (updatedCount == 0) {
				updatedCount = -1;
			}
			attributeId = reqParams.getSortAttribId();
		  	if(attributeId == null || attributeId.equals(new Integer(-1)) ) {
		  		attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
		  	}
		  	ascending = String.valueOf(reqParams.isSortOrder());
		  	attributeProp = ListenerUtil.getAttributeProp(attributeId,attributelist);

			// A sort attribute that is absent from attributelist falls back to the report's
			// default sort attribute.
			if(attributeProp == null){
				attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributelist);
				attributeProp = ListenerUtil.getAttributeProp(attributeId, attributelist);
			}

			//Execute SQ
			Hashtable multipleValuesSids = new Hashtable();
		   	list = ReportResultUtil.getRows(this,generationId, this.getResultTableName(), attributelist, attributeProp, new Boolean(reqParams.isSortOrder()).booleanValue(), reqParams.getFromIndex(), reqParams.getRange(), multipleValuesSids,reportFilterCriteria,columnSearchCriteria ,tableKey, new ArrayList());
  			fillObjectType(list);
    		ReportHandler.getMultipleValues(attributelist, multipleValuesSids, tableKey, null, list);

    		//To get the customized multiple values icon.
    		ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);

    		request.setAttribute("multipleValuesSids", multipleValuesSids);
		    request.setAttribute("result",list);
		    request.setAttribute("tableKey",tableKey);
			bean.set("attributeId", attributeId);

			//Image SpecialCase
			if(ascending.equals("true")) {
				request.setAttribute("sortImage","images/sortdown.gif");
			}
			else {
				request.setAttribute("sortImage","images/sortup.gif");
			}
			request.setAttribute("errorList",errorList);
		}
    }

    /**
     * For each result row, reads the trustee stored under key 11111 and looks up the first
     * ADSMReportFolderACLsDetails row with that SECURITY_PRINCIPAL. It copies that row's
     * OBJECT_CLASS into "objectType". This costs one query per row, and an exception stops the
     * remaining rows.
     */
    public static void fillObjectType(ArrayList list){
		try{
			for (int i=0;i<list.size();i++){
				Hashtable prop = (Hashtable)list.get(i);
				String trustee = (String)prop.get(11111);
				Criteria crit = new Criteria(new Column("ADSMReportFolderACLsDetails","SECURITY_PRINCIPAL"), trustee, 0);
				DataObject dataObj  =  CommonUtil.getPersistence().get("ADSMReportFolderACLsDetails", crit);
				if (!dataObj.isEmpty()){
					Row r = dataObj.getFirstRow("ADSMReportFolderACLsDetails");
					prop.put("objectType", r.get("OBJECT_CLASS"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Builds the SQL text for one page. It selects each attribute column once, joins every table
	 * involved on tableKey with join type 1, filters on REPORT_GENERATION_ID ANDed with crit,
	 * applies a range unless startIndex is -1, and sorts by attributeProp's column. It returns
	 * null if any step throws.
	 */
	public String getACEQuery(Long generationId, String tableName, ArrayList attributeList, Properties attributeProp, boolean ascending, int startIndex, int numOfObjects,Hashtable multipleValuesSids, Criteria crit) {
 		ArrayList resultList = null;
		String sql = null;
		try{
			ArrayList selectColumnList = new ArrayList();
			ArrayList tableNames = new ArrayList();

			Table baseTable = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);

			boolean relationalTypePresent = false;

			//ADD ATTRIBUTE SELECT COLUMNS
			for(int i = 0; i < attributeList.size(); i++) {
				Properties attributeProperties = (Properties) attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				String table = attributeProperties.getProperty("TABLE_NAME");
				// Changes the caller's attribute Properties: attributes without a table, and
				// multi-valued ones, are switched to RELATIONAL_TYPE 0.
				if(table == null || relationalType.equals(new Integer("1"))) {
					attributeProperties.put("RELATIONAL_TYPE",new Integer("0"));
				}

				Column column = new Column(table,attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				if(!selectColumnList.contains(column)) {
					selectColumnList.add(column);
				}
				else {
					// A duplicate column is removed from attributeList, and the index steps back
					// so the next attribute is not skipped. For [A, B, A2], where A2 reads A's
					// column, the list ends as [A, B].
					attributeList.remove(i);
					i--;
				}

				if(!tableNames.contains(table))
					tableNames.add(table);

			}

			//ADD ONCLICK ATTRIBUTES & TABLE
			ArrayList onClickTextAttributeList = ReportResultUtil.getOnClickTextAttributes(onClickText);
			for(int i = 0; onClickTextAttributeList != null && i < onClickTextAttributeList.size(); i++) {
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");

				if(table.equalsIgnoreCase("ADSMFolderDetails")) {
					// On-click attributes that name ADSMFolderDetails are read from the sort
					// attribute's table, so attributeProp must be non-null when such an attribute
					// exists.
					table = attributeProp.getProperty("TABLE_NAME");
				}

				String columnName= p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = new Column(table,columnName);
				selectColumnList.add(column);
				if(!tableNames.contains(table)) {
					tableNames.add(table);
				}
			}

			//ADD NECESSARY JOINS
			for (int i = 0; i < tableNames.size(); i++) {
				String table = (String)tableNames.get(i);
				Join join = new Join(baseTable,new Table(table),new String[]{tableKey},new String[]{tableKey},1);
				query.addJoin(join);
			}
			query.addSelectColumns(selectColumnList);

			//ADD MANDATORY COLUMN
			query.addSelectColumn(new Column(tableName, tableKey));

			//CRITERIA
			Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), generationId, 0);
			if(crit != null)
				generationCriteria = generationCriteria.and(crit);
			query.setCriteria(generationCriteria);

			if( startIndex != -1){
				query.setRange(new Range(startIndex, numOfObjects));
			}

			if( attributeProp != null && attributeProp.getProperty("TABLE_NAME") != null ) {
				SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"), attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);
				query.addSortColumn(sortcolumn);
			}

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			sql = relationalAPI.getSelectSQL(query);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return sql;
	}

	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ArrayList trusteesList, ReportReqParams reqParams){
		// Delegates the whole interactive export to the large-data export path.
		ReportExportUtil.exportReportForHugeData(reportDetails,reportType,attributelist,inputParams,request,response,reportList,listener,trusteesList,reqParams);
	}

	/**
	 * Scheduled export. It runs only when count is above 0 and picks a format: xls single sheet
	 * when the export setting asks for it; xls standard mode when the
	 * NTFS_XLSX_EXPORT_STANDARD_MODE parameter is "true"; the pdf group view; otherwise the
	 * generic group view. Then, if zip is set, it zips the produced files with the export
	 * password.
	 */
	public void exportReport(int reportId, Long loginId,
			  Long generationId, ReportTask listenerRT, boolean zip,
			  Long schedule_id, String storagePath, Integer count,
			  ReportFilterConfig rfConfig, String description, ArrayList fileList) {

		try {
			if (count > 0) {
				this.loginId = loginId;
				fillDefaultTabSelectionDetails(rfConfig);
				String reportType = SchedulerUtil.getReportType(schedule_id);
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row reportDetails = obj.getFirstRow("ADSMReports");
				Map inputParams = new HashMap<>();
				Row row = ReportHandler.getGeneratedReportDetails(generationId,loginId);
				// CREATION_TIME is stored in epoch milliseconds and is formatted with the login's
				// date format.
				inputParams.put("date",DateTimeUtil.getDateFormat(loginId).format(new Date((Long)row.get("CREATION_TIME"))));
				if (description != null && !description.isEmpty())
					inputParams.put("desc", description);
				else
					inputParams.put("desc",(String)row.get("DESCRIPTION"));

				// A schedule with no report type is exported as pdf.
				if (reportType == null)
					reportType = "pdf";
				inputHash = ListenerUtil.getInputValues(generationId,Integer.valueOf(reportId),null);
				ArrayList inputList = (ArrayList)inputHash.get("pathList");
				// The task must be a FolderPermissionListener; any other type throws
				// ClassCastException, and the catch skips the export.
				AbstractListener listener = (FolderPermissionListener) listenerRT;
				String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");
				HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(Long.valueOf(1),reportId,null,false,false);
				if (reportType.toLowerCase().indexOf("xls") != -1 && exportSettings !=null && exportSettings.get("EXPORT_DATA_VIEW") !=null && String.valueOf(exportSettings.get("EXPORT_DATA_VIEW")).equalsIgnoreCase("NTFS_XLSX_EXPORT_SINGLE_SHEET"))
					ReportExportUtil.exportXlsxReportInSingleSheet(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, listener, loginId, rfConfig, fileList);
				else if (reportType.toLowerCase().indexOf("xls") != -1 && xlsxStdModeEnabled != null && xlsxStdModeEnabled.equalsIgnoreCase("true"))
				ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, listener, loginId, rfConfig, fileList);
				else if(reportType.toLowerCase().indexOf("pdf") != -1)
					ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, listener, loginId, rfConfig, fileList);
				else
					ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, schedule_id, storagePath, listener, loginId, rfConfig, fileList);
		   }

		   if (zip) {
			   String password = PasswordUtil.getExportFilePassword(loginId);

			   // When no extra folder is wanted, the zip is named after the schedule. A timestamp
			   // in yyyy-MM-dd HH.mm.ss form is added unless files are to be overwritten. The
			   // source files are then deleted and fileList is left holding only the zip path.
			   if (SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
				   String zipName;

				   if(SchedulerUtil.getFilesOverWrite(schedule_id)) {
				    	zipName = SchedulerUtil.getSchedulerName(schedule_id) + ".zip";
				   } else {
				    	zipName = SchedulerUtil.getSchedulerName(schedule_id) + "_" 
				    	+ new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Calendar.getInstance().getTimeInMillis()) + ".zip";
				   }
				   ZipUtility.makeZip(storagePath, password, fileList, zipName);
				   fileList.forEach(file -> new File((String) file).delete());
				   fileList.removeAll(fileList);
				   // A separator is added only when storagePath lacks one: "/out" and "x.zip" give
				   // "/out/x.zip".
				   fileList.add(storagePath + (storagePath.endsWith(File.separator) ? "" : File.separator) + zipName);
			   }
			   else {
				   ZipUtility.makeZip(storagePath, password, fileList, (String) null);
			   }
			}
		 }
		   catch (Exception e) {
				e.printStackTrace();
		   }
	}

	/**
	 * Interactive export. A non-empty "sendmail" parameter is parsed as JSON and switches on mail
	 * mode. In that mode the report name, id, login, comma-joined domains (["a","b"] gives "a,b")
	 * and the bundle go into inputParams, and response headers are set. The format choice then
	 * matches the scheduled overload, and setMailParams runs last.
	 */
	public void exportReport(Row reportDetails, String reportType, Map inputParams, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
		try {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Boolean isSendMail = false;
			JSONObject reqParamsJSON = new JSONObject();

			if(request.getParameter("sendmail") !=null && request.getParameter("sendmail").length()>0){
				// The outer check already ensures a non-empty value, so this always yields true.
				isSendMail = (request.getParameter("sendmail").length()>0)?true:false;
				reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
			}

			String password = PasswordUtil.getExportFilePassword(loginId);
			// Updates the static flag that every instance shares.
			isPasswordPresent = (password != null && !password.isEmpty()) ? true : false;
			if (isSendMail) {
				String reportName =  (String) reportDetails.get("REPORT_NAME");
				inputParams.put("reportName", reportName);

				Integer reportId = Integer.parseInt(request.getParameter("reportId"));
				inputParams.put("REPORT_ID", reportId);
				inputParams.put("sendmail", isSendMail);
				inputParams.put("sendMailParamsJSON", reqParamsJSON.toMap());

				ArrayList domainList = ListenerUtil.getDomainList(generationId);
				String domainStr = "";
				for (int i=0; i<domainList.size(); i++) {
					if (i == 0) {
						 domainStr = (String) domainList.get(i);
					} else {
						 domainStr = domainStr + "," + (String) domainList.get(i);
					}				
				}
				inputParams.put("loginId", this.loginId);
				inputParams.put("DOMAIN_NAME", domainStr);
				inputParams.put("rb", rb);
				
				ExportDataSource eds = new ExportDataSource(inputParams, null);
				eds.setResponseHeader(response, password, reportType, (String) inputParams.get("fileName"), inputParams);
			}
			fillTabSelectionDetails(request,inputParams);

			inputHash = ListenerUtil.getInputValues(generationId,this.reportId,request);
			ArrayList inputList = (ArrayList)inputHash.get("pathList");
			String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");
			HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(Long.valueOf(1),this.reportId,null,false,false);

			if (reportType.toLowerCase().indexOf("xls") != -1 && exportSettings !=null && exportSettings.get("EXPORT_DATA_VIEW") !=null && String.valueOf(exportSettings.get("EXPORT_DATA_VIEW")).equalsIgnoreCase("NTFS_XLSX_EXPORT_SINGLE_SHEET"))
				ReportExportUtil.exportXlsxReportInSingleSheet(reportDetails, reportType, inputParams, inputList, request, response, listener);
			else if (reportType.toLowerCase().indexOf("xls") != -1 && xlsxStdModeEnabled != null && xlsxStdModeEnabled.equalsIgnoreCase("true"))
				ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList, request, response, listener);
			else if(reportType.toLowerCase().indexOf("pdf") != -1)
					ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
				else
					ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
				ReportExportUtil.setMailParams(inputParams, isSendMail, password, null );
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
		// Runs without excluded OUs or child-OU exclusions.
		executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
	}

	/**
	 * Scheduled or automated run. The ADExplorer module uses the explorer report. Otherwise it
	 * reads the path, level and entitlement inputs and builds the description. It then creates the
	 * generation, stores the input rows, creates the index and starts Action and UpdateAction. The
	 * caller is blocked until isCompleted turns true, and the generation is then marked with
	 * status 1.
	 */
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList,
	Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {

		try{
			if(moduleName.equalsIgnoreCase("ADExplorer")){
				generatePermissionDetailReport(containerList, dnDomainNameMap);
			}
			else
			{
				uniqueDocId = 0;
				this.loginId = reportFilterConfig.getLoginId();
				isCompleted = false;
				String path = "";
				String level = "";
				List<String> pathValues = new ArrayList<String>();
				for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
					if (!admpInput.getIsMultiple()) {
						if (admpInput.getName().equalsIgnoreCase("path")) {
							path = admpInput.getValue();
					 		// Paths are split only at commas followed by a backslash or a drive
					 		// letter, so other commas stay in the name. "\\a\x,\\b\y,C:\z" first
					 		// gives ["\\a\x", "\\b\y,C:\z"], and the second split turns that into
					 		// three paths.
					 		String pathArray[] = path.split(",(?=\\\\)");
					 		for(int k=0; k < pathArray.length; k++)
					 		{
					 			String paths[] = pathArray[k].split(",(?=[a-zA-Z]{1}:)");
					 			for(int l=0; l < paths.length; l++)
					 			{
									pathValues.add(paths[l]);
					 			}
					 		}
					 	}
					 	else if (admpInput.getName().equalsIgnoreCase("level")) {
						 		level = admpInput.getValue();
						}
						else if (admpInput.getName().equalsIgnoreCase("accEntitlementPermissionDetails")) {
								accEntitlementPermissionDetails = admpInput.getValue();
						}
					}
				}	
				
				setSyncEnabled();
				String pathDesc = "";
				// Long lists are shortened. Paths are added while the text stays under 300
				// characters, the last path is never listed, and "...(N more)" counts the rest.
				// For example, 5 paths with 3 fitting give "p1, p2, p3, ...(2 more)", with "more"
				// localized.
				if(path.length() < descLength) {
					getDescription(new Object[]{path});
				} else {
					int pathlevel = 0;
					for (int i =0;i<pathValues.size()-1;i++)
					{
						if((pathDesc.length() + pathValues.get(i).length()) >= descLength)
						{
							 break;
						}
						pathDesc += pathValues.get(i);
						pathDesc += ", ";
						pathlevel++;
					}
					pathDesc += "..." + "(" + (pathValues.size()-pathlevel) + " " + rb.getString("admp.common.text.more_text") + ")";
					getDescription(new Object[]{pathDesc});
				 }
				
				generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,reportFilterConfig.getGenerationType());
				// The domain comes from the first container. If it is null, a generation row
				// exists, but nothing is collected and the method returns without waiting.
				this.domainName = (String)dnDomainNameMap.get(containerList.get(0));
				if(this.domainName!=null) {
					String key[] = new String[]{"pathList","folderLevel"};
					Hashtable inputhash = ListenerUtil.getInputTable(this.reportId,key);
					ArrayList pathList = new ArrayList();
					ArrayList levelList = new ArrayList();
					for(int i=0;i<pathValues.size();i++)
					{
						Hashtable reportInputs = new Hashtable();
						reportInputs.put("SERVER_SID","");
						reportInputs.put("INPUT_NAME",pathValues.get(i));
						reportInputs.put("REPORT_GENERATION_ID",generationId);
						ListenerUtil.fillValues((String)inputhash.get("pathList"),this.reportId,reportInputs,generationId);
						pathList.add(reportInputs);
					}

					Hashtable reportInputs = new Hashtable();
					reportInputs.put("INPUT_PROPERTY_NAME","folderLevel");
					reportInputs.put("INPUT_PROPERTY_VALUE",level);
					reportInputs.put("REPORT_GENERATION_ID",generationId);
					ListenerUtil.fillValues((String)inputhash.get("folderLevel"),this.reportId,reportInputs,generationId);
					levelList.add(reportInputs);

					Map reportInputParams = new HashMap();
					reportInputParams.put("pathList",pathList);
					reportInputParams.put("folderLevel",levelList);

					dropAndCreateTable();
					esIndexer = ESHandler.getESIndexer("FolderPermissionListener"+generationId);
					ReportHandler.updateReportGenerationDetails(generationId,0,desc,loginId,indexPattern);
					// level must parse as an integer. An empty level throws here, the outer catch
					// ends the run, and the generation stays at status 0.
					FolderPermissionListener.Action action = new FolderPermissionListener.Action(this.loginId,getAttributeList(reportFilterConfig),pathList,Integer.parseInt(level),this,this.domainName, this.isSyncEnabled(),new JSONObject());
					action.start();

					updateAction = new AbstractNTFSReportsListener.UpdateAction(this);
					updateAction.start();
					while(!isCompleted) {
						try {
							Thread.sleep(200);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Explorer run. It uses login id 1 and the explorer generation type, and takes as inputs every
	 * computer as "\\<name>" plus the domain itself. isADExplorer is set before Action starts
	 * because run reads it. Unlike executeTask, it starts Action with no attribute list, level 0
	 * and sync on, and returns without waiting.
	 */
	public void generatePermissionDetailReport(ArrayList containerList, Hashtable dnDomainNameMap){
		try{
			uniqueDocId = 0;
			this.loginId = 1l;
			isCompleted = false;
			generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,ReportHandler.ADEXPLORER_OBJECT_GENERATION);
			this.domainName = (String)dnDomainNameMap.get(containerList.get(0));
			Hashtable emptyHash = new Hashtable();
			ArrayList domainList = new ArrayList();
			domainList.add(this.domainName);
			ListenerUtil.fillDomainDetails(generationId, domainList, emptyHash, emptyHash, emptyHash);

			if(this.domainName!=null) {
				esIndexer = ESHandler.getESIndexer("FolderPermissionListener"+generationId);
				indexName = ESUtil.createIndex(this.indexPattern);
				ArrayList pathList = new ArrayList();
				fillInputDetails(pathList);
				isADExplorer = true;
				ReportHandler.updateReportGenerationDetails(generationId,0,desc,loginId,indexPattern);
				FolderPermissionListener.Action action = new FolderPermissionListener.Action(this.loginId,null,pathList,0,this,this.domainName, true,new JSONObject());
				action.start();

				updateAction = new AbstractNTFSReportsListener.UpdateAction(this);
				updateAction.start();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adds one input per computer under the domain's default naming context, skipping null names,
	 * and then the domain name. Every entry gets INPUT_ID 0 and an empty SERVER_SID.
	 */
	public void fillInputDetails(ArrayList pathList){
		try{
			String defaultNamingContext = DomainUtil.getDefaultNamingContext(this.domainName);
			DataObject computerDO = ComputerMgmtHandler.getComputerListDO(defaultNamingContext,-1,0,null);
			Iterator iterator = computerDO.getRows("ADSMComputerGeneralDetails");
			while(iterator.hasNext())
			{
				Hashtable inputs = new Hashtable();
				Row row = (Row)iterator.next();
				String computerName = (String)row.get("COMPUTER_NAME");
				if(computerName!=null)
				{
					inputs.put("INPUT_NAME","\\\\"+computerName);
					inputs.put("INPUT_ID",0l);
					inputs.put("REPORT_GENERATION_ID",generationId);
					inputs.put("SERVER_SID","");
					pathList.add(inputs);
				}
			}

			Hashtable inputs = new Hashtable();
			inputs.put("INPUT_NAME",this.domainName);
			inputs.put("INPUT_ID",0l);
			inputs.put("REPORT_GENERATION_ID",generationId);
			inputs.put("SERVER_SID","");
			pathList.add(inputs);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Interactive run. Login and domain come from the session and request params; paths, level and
	 * filter come from the request attributes stored earlier by fillInputDetails. After the index
	 * and indexer are set up, Action is started before the description is built, so collection and
	 * description work overlap. UpdateAction starts last. Any failure marks the run complete,
	 * resets the counters and calls completedAction.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response)
	{
		 try
		 {
			uniqueDocId = 0;
			HttpSession session = request.getSession();
			loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domains = authObject.getDomainAndOUs();
			Hashtable dnDomainNameMap = (Hashtable)domains.get("dnDomainNameMap");
			int folderLevel = 0;

			JSONObject params = new JSONObject(request.getParameter("params"));
			String domainName = params.getString("selectedDomain");
			this.domainName = domainName;
			ArrayList pathList = (ArrayList)request.getAttribute("pathList");
			ArrayList folderLevelList = (ArrayList)request.getAttribute("folderLevel");
			if(folderLevelList!=null)
			{
				Hashtable folderLevelValues = (Hashtable)folderLevelList.get(0);
				String folderLevelStr = (String)folderLevelValues.get("INPUT_PROPERTY_VALUE");
				// "CustomLevel" means the depth is in the searchPath attribute instead; the final
				// text must parse as an integer.
				if(folderLevelStr.equals("CustomLevel")) {
					ArrayList searchPathList = (ArrayList)request.getAttribute("searchPath");
					Hashtable searchPathHash = (Hashtable)searchPathList.get(0);
					folderLevelStr = (String)searchPathHash.get("INPUT_PROPERTY_VALUE");
				 }
				folderLevel = Integer.parseInt(folderLevelStr);
			}
			// The includeExcludeFilter attribute is required; its first value must be JSON text,
			// even if it is only an empty object.
			ArrayList includeExcludeFilterArr = (ArrayList)request.getAttribute("includeExcludeFilter");
			Hashtable filterHash = (Hashtable)includeExcludeFilterArr.get(0);
			String includeExcludeFilterStr = (String)filterHash.get("INPUT_PROPERTY_VALUE");
			JSONObject includeExcludeFilter = new JSONObject(includeExcludeFilterStr);
			this.checkAttributeList(attributeList);
			this.setSyncEnabled();
			this.getObjIdList();
			dropAndCreateTable();
			esIndexer = ESHandler.getESIndexer("FolderPermissionListener"+generationId);
			ReportHandler.updateReportGenerationDetails(generationId,0,desc,loginId,indexPattern);

			if(this.domainName == null) {
				Properties domainProps = HDTDomainHandler.getSelectedDomain(loginId);
				this.domainName = domainProps.getProperty("DOMAIN_NAME");
			}
			FolderPermissionListener.Action action = new FolderPermissionListener.Action(this.loginId,attributeList,pathList,folderLevel,this,domainName, this.isSyncEnabled(),includeExcludeFilter);
			action.start();

			String path = "";
			for(int i = 0; i < pathList.size(); i++) {
				Hashtable inputValues = (Hashtable) pathList.get(i);
				String pathName = (String) inputValues.get("INPUT_NAME");
				path += (path.equals("") ? pathName : ", " + pathName);
			}

			String pathDesc = "";
			// Uses the same shortening rule as executeTask, with ", " between paths and "...(N
			// more)" for the unlisted ones.
			if(path.length() >= descLength) {
				int level = 0;
				for (int i = 0; i < pathList.size()-1; i++)
				{
					Hashtable inputValues = (Hashtable) pathList.get(i);
					String pathName = (String) inputValues.get("INPUT_NAME");
					if((pathDesc.length() + pathName.length()) >= descLength)
					{
						 break;
					}
					pathDesc += pathName;
					pathDesc += ", ";
					level++;
				}
				pathDesc += "..." + "(" + (pathList.size()-level) + " " + rb.getString("admp.common.text.more_text") + ")";
					getDescription(new Object[]{pathDesc});
				}
				else {
					getDescription(new Object[]{path});
				}
			ReportHandler.updateGeneratedReportDetails(generationId,desc,loginId);
			updateAction = new AbstractNTFSReportsListener.UpdateAction(this);
			updateAction.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			isCompleted = true;
			updateAction.shutDown();
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
    }

    public Integer[] getScheduleShareAttributes() {
    	// Fixed attribute ids used for scheduled share exports.
    	return new Integer[]{72004,73001,73002,72001,72002,72003,72005,72006};
    }

	private Criteria getInputCriteria(String tableName, Long inputId){
			// INPUT_ID criterion on the generation-suffixed form of the given table.
			Criteria crit = new Criteria(Column.getColumn(tableName+"_"+generationId, "INPUT_ID"), inputId, 0);
			return crit;
	}

	/**
	 * Normalizes a path. null, "" and "\\" give "". A trailing backslash is dropped, paths that
	 * are not UNC are returned as they are, and a UNC server name is cut to its first label.
	 * Example: "\\fs01.corp.local\share\" becomes "\\fs01\share".
	 */
	private String getInputName(String folderPath){

		String input = null;
		if(folderPath == null || folderPath == "" || folderPath.equals("\\\\")) {
			input = "";
		}
		else{
			if (folderPath.endsWith("\\")) {
				folderPath = folderPath.substring(0, folderPath.length()-1);
			}
			if(!folderPath.startsWith("\\\\")) {
				input = folderPath;
			}
			else {
				String str = folderPath.substring(2);
				String[] arr = str.split("\\\\");
				input = "\\\\";
				String computer = arr[0];
				if(computer.contains("."))
					computer = computer.substring(0,computer.indexOf("."));
				input += computer;
				if(arr.length > 1) {
					for(int i=1; i < arr.length; i++){
						input += ("\\" + arr[i]);
					}
				}
			}
		}
		return input;
	}

	private void getRefineResultFilterProps(JSONObject filters, Properties showOnlyFilter, Properties excludeFilter)
	{
		// Uses this listener's three filter codes, domain and login to split the filter JSON into
		// show-only and exclude properties.
		getRefineResultFilterProps(filters, showOnlyFilter, excludeFilter, EVERYONE_WITH_FULCONTROL_FILTER,
		PERMOF_SELECTED_ACCONTS_FILTER,PERMOF_SELECTED_GROUPS_MEMBERS_FILTER,domainName,loginId);
	}

	/**
	 * Reports the inherited completion flag that executeTask polls and that start sets on failure.
	 */
	public boolean isCompleted()
	{
		return isCompleted;
	}

}

/*
 * Builds a report of the selected administrative template (ADMX) and security settings of group
 * policy objects in one domain, organised by a folder tree. start reads the request parameters and
 * the session, makes sure a GPOMgmtBean is cached in the session, and hands the work to an Action
 * thread, so the request returns while the report is built. The thread resolves the GPO list and
 * expands the selected and unselected folders into concrete setting ids. It loads the shared
 * metadata once, then reads each GPO's values into one JSON object keyed by GPO DN, folder key
 * f_<id> and setting key s_.... A failure for one GPO is recorded in that object rather than
 * aborting the report, and completedAction is called on both the success path and the error path.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings.SecuritySettingsUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.webclient.statusupdater.ReportStatusUpdater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Report listener whose work happens in start and its Action thread; the per-object hooks of the
 * base class are left empty.
 */
public class ExploreGPOSettingsListener extends AbstractListener {

	/**
	 * Flags the listener as a data report through the base class before any request is handled;
	 * the constructor is package-private.
	 */
	ExploreGPOSettingsListener() {
		super();
		setIsDataReport(true);
	}

	@Override
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
		// Everything up to action.start() runs on the request thread. Any exception here, such as
		// a missing params parameter or a missing selectedDomain key, is reported as an error
		// status and the task is marked complete, because no Action thread will exist to do so.
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			// params is the JSON sent by the page; the thread later reads selectedDomain,
			// gpoDetails and gpoSettingDetails from it.
			JSONObject params = new JSONObject(request.getParameter("params"));
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			String reportDomains = this.getReportDomains(domains);
			this.getDescription(new Object[]{reportDomains});
			// Creates the GPO bean only once per session and reuses it after that, so the thread
			// reads the ADMX resource bundle from the session-wide bean.
			if (session.getAttribute("GPOMgmtBean") == null) {
				session.setAttribute("GPOMgmtBean", new GPOMgmtBean());
			}
			GPOMgmtBean gpoMgmtBean = (GPOMgmtBean) session.getAttribute("GPOMgmtBean");
			Locale locale = I18NUtil.getDefaultLocale(request);
			// Prepares the bean for the selected domain and locale before the thread starts, since
			// the thread asks it for that domain's ADMX resource bundle.
			GPOMgmtHandler.setGpoSessionDetails(gpoMgmtBean, locale, params.getString("selectedDomain"), true);
			ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			// The thread gets the listener itself so it can check isCompleted between GPOs, and it
			// gets the session's auth object for the delegated GPO lookup.
			Action action = new Action(loginId, params, gpoMgmtBean, this,authObject);
			action.start();
		} catch (Exception e) {
			e.printStackTrace();
			Hashtable errors = new Hashtable();
			// String.valueOf turns a null exception message into the text "null" instead of
			// passing a null value to the Hashtable, which rejects null values.
			errors.put("ERROR_MESSAGE", String.valueOf(e.getMessage()));
			updateErrorStatus(errors);
			completedAction();
		}
	}

	/**
	 * No attribute checks apply, because this report takes its input from the params JSON, not
	 * from the attribute list.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
	}

	/**
	 * Does nothing; all fetching happens in Action.run, which start launches.
	 */
	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {}

	/**
	 * Background thread that builds the whole report and posts it to the status controller; start
	 * launches one per request.
	 */
	public class Action extends Thread {

		private Long loginId = null;
		private JSONObject params = null;
		/**
		 * Checked after each GPO so the loop stops early once the listener reports that it is
		 * completed.
		 */
		private NativeListener listener = null;
		private GPOMgmtBean gpoMgmtBean = null;

		private ADMPAuthObject authObject=null;


		/**
		 * Gives the thread a fixed name so it can be identified in thread dumps.
		 */
		public Action(Long loginId, JSONObject params, GPOMgmtBean gpoMgmtBean, NativeListener li,ADMPAuthObject authObject) {
			this.loginId = loginId;
			this.params = params;
			this.listener = li;
			this.gpoMgmtBean = gpoMgmtBean;
			this.authObject=authObject;			
			super.setName("ExploreGPOSettingsActionThread");
		}

		@Override
		public void run() {
			// A single try covers the whole build, so any exception not caught per GPO ends the
			// report with an error status and no data.
			try {
				String[] gpoDns = null;
				// A non-empty gpoDetails object means explicit GPOs were chosen; its keys are the
				// GPO DNs, taken in the JSONObject's key iteration order.
				if (params.getJSONObject("gpoDetails").length() > 0) {
					gpoDns = new String[params.getJSONObject("gpoDetails").length()];
					Iterator<String> iter = params.getJSONObject("gpoDetails").keys();
					int i = 0;
					while (iter.hasNext()) {
						gpoDns[i++] = iter.next();
					}
				} else {
					// With no GPOs chosen, the report covers every GPO delegated to the login in
					// the selected domain, and only the GPO_DN column is requested.
					ArrayList colList = new ArrayList();
					colList.add("GPO_DN");
					ArrayList delegatedGPOs = GPOMgmtHandler.getDelegatedGPOs(params.getString("selectedDomain"), loginId, 3719L, colList, false, null, true,authObject,null);
					gpoDns = new String[delegatedGPOs.size()];
					for(int i = 0; i<delegatedGPOs.size(); i++) {
						gpoDns[i] = ((Properties) delegatedGPOs.get(i)).getProperty("GPO_DN");
					}
				}

				// finalData is the single report object. It holds the three id arrays below plus
				// one entry per GPO DN, folder key and setting key, all filled by the methods of
				// this class.
				JSONObject finalData = new JSONObject();
				JSONArray successGpoIds = new JSONArray();
				JSONArray errGpoIds = new JSONArray();
				JSONArray	allfolderids = new JSONArray();
				// The arrays are put in before getSettingIds runs because its helpers fetch
				// allfolderids back out of finalData with optJSONArray and append to that same
				// array instance, which is the array the emptiness check below reads.
				finalData.put("gpoids", successGpoIds);
				finalData.put("errgpoids", errGpoIds);
				finalData.put("allfolderids", allfolderids);
				AdventNetResourceBundle admxRb = gpoMgmtBean.getAdmxRb(params.getString("selectedDomain"));

				// Returns an empty map when nothing is selected; otherwise it returns five lists
				// keyed securitySettings, securityFolderTypes, securityFolderIds,
				// machineADMXSettingIds and userADMXSettingIds.
				HashMap<String, ArrayList> settingIdsJson = getSettingIds(finalData, admxRb);

				if(settingIdsJson.isEmpty()) {
					throw new Exception(rb.getString("admp.mgmt.gpo_report.select_atleast_one_gpo_setting"));
				}

				// Settings can be selected while every candidate folder ends up with no kept
				// setting; in that case no folder key was appended to allfolderids.
				if(allfolderids.isEmpty()) {
					throw new Exception(rb.getString("client.admin.SearchListener.no_reports_available"));
				}

				// All five keys exist at this point, because both helpers put their keys even when
				// the lists are empty.
				ArrayList<String> uniqSecuritySettings = settingIdsJson.get("securitySettings");
				ArrayList<Long> securityFolders = settingIdsJson.get("securityFolderIds");
				ArrayList<Long> machineSettingIds = settingIdsJson.get("machineADMXSettingIds");
				ArrayList<Long> userSettingIds = settingIdsJson.get("userADMXSettingIds");

				// Security setting keys have the form s_<folderId>_<settingId>, so the third part
				// is the numeric setting id; for example, s_12_345 splits into s, 12 and 345 and
				// yields 345.
				ArrayList<Long> securitySettings = new ArrayList<Long>(uniqSecuritySettings.size());
				for (String securitySetting : uniqSecuritySettings) {
					String[] temp = securitySetting.split("_");
					securitySettings.add(Long.parseLong(temp[2]));
				}
				JSONObject folderIdVsNameVsId = new JSONObject();

				ArrayList<String> builtInObjects = null;
				// serverDetails carries the domain's server details plus loginId into the per-GPO
				// security step.
				Properties serverDetails = GPOMgmtUtil.getServerDetailsFromDomain(params.getString("selectedDomain"), rb);
				serverDetails.put("loginId", loginId);
				DataObject settingUIDetails = null;
				DataObject folderUIDetails = null;
				DataObject folderTypeDetails = null;
				DataObject admxDetails = null;
				// UI details and the domain's built-in objects are loaded only when at least one
				// security setting was kept; otherwise they stay null and are passed along as
				// null.
				if(!securitySettings.isEmpty()) {
					settingUIDetails = SecuritySettingsUtil.getDataObjectForUIComponents(securitySettings, "SETTING_ID", "SettingUIDetails");
					builtInObjects = UserHandler.getBuiltInObjects(params.getString("selectedDomain"));
				}
				// Folder-level UI details are needed only for the system services, file system and
				// registry folders, and only those of the three that appear among the security
				// folder ids are queried.
				if (securityFolders.contains(GPOConstants.SYSTEM_SERVICES_FOLDER) || securityFolders.contains(GPOConstants.FILE_SYSTEM_FOLDER) || securityFolders.contains(GPOConstants.REGISTRY_FOLDER)) {
					ArrayList foldersList = new ArrayList();
					if (securityFolders.contains(GPOConstants.SYSTEM_SERVICES_FOLDER)) {
						foldersList.add(GPOConstants.SYSTEM_SERVICES_FOLDER);
					}
					if (securityFolders.contains(GPOConstants.FILE_SYSTEM_FOLDER)) {
						foldersList.add(GPOConstants.FILE_SYSTEM_FOLDER);
					}
					if (securityFolders.contains(GPOConstants.REGISTRY_FOLDER)) {
						foldersList.add(GPOConstants.REGISTRY_FOLDER);
					}
					folderUIDetails = SecuritySettingsUtil.getDataObjectForUIComponents(foldersList, "FOLDER_ID", "FolderUIDetails");
				}
				// The whole GPOFolderTypeDetails table is loaded with no criteria and shared by
				// every GPO.
				folderTypeDetails = CommonUtil.getPersistence().get("GPOFolderTypeDetails", (Criteria)null);
				// One query covers machine and user ADMX settings together and fetches every
				// related key, value-name, value and UI row up front; the same DataObject is then
				// passed to the per-GPO ADMX call for every GPO.
				if(!machineSettingIds.isEmpty() || !userSettingIds.isEmpty()) {
					ArrayList<Long> temp = new ArrayList<Long>(machineSettingIds.size() + userSettingIds.size());
					temp.addAll(machineSettingIds);
					temp.addAll(userSettingIds);
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
					sq.addSelectColumn(Column.getColumn("GPORegSetting","REG_SETTING_ID"));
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
					sq.addSelectColumn(Column.getColumn("RegSettingBoolValMapping", "*"));
					sq.addSelectColumn(Column.getColumn("RegSettingBoolValConfig", "*"));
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
					sq.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[]{"PARENT_ID"}, new String[]{"FOLDER_ID"}, 2));
					sq.addJoin(new Join("RegSettingKeyValName", "RegSettingBoolValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
					sq.addJoin(new Join("RegSettingBoolValMapping", "RegSettingBoolValConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
					sq.setCriteria(new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), temp.toArray(), 8));
					admxDetails = CommonUtil.getPersistence().get(sq);
					// Value-name rows are put in ascending VAL_NAME_ID order after loading, so
					// readers of this DataObject see them in id order.
					admxDetails.sortRows("RegSettingKeyValName", new SortColumn[] {new SortColumn("RegSettingKeyValName", "VAL_NAME_ID", true)});
				}
				// Bundles the three shared DataObjects for the security step; settingUIDetails and
				// folderUIDetails stay null when their conditions above were false.
				HashMap<String, DataObject> doMap = new HashMap<String, DataObject>();
				doMap.put("uiDetails", settingUIDetails);
				doMap.put("folderType", folderTypeDetails);
				doMap.put("folderUIDetails", folderUIDetails);

				// Each GPO is handled in its own try. A failure is recorded in that GPO's entry
				// and in errgpoids, and the loop moves on to the next GPO.
				for (int i = 0; i < gpoDns.length; i++) {
					JSONObject curGPOProp =  new JSONObject();
					// Starting from an empty Properties lets the catch blocks read displayName
					// without a null check, even when getGPODetails itself threw.
					Properties gpoDetails = new Properties();
					try {
						gpoDetails = GPOMgmtUtil.getGPODetails(gpoDns[i], "GPO_DN");
						// An empty result means the DN matched no known GPO; this is reported as
						// an invalid selection for that GPO only.
						if(gpoDetails.size() == 0) {
							throw new Exception(rb.getString("admp.mgmt.gpo_report.select_valid_gpo"));
						}
						// When a status controller exists, progress shows which GPO is being read.
						if (statusController != null) {
							statusController.setTaskObject(gpoDetails.getProperty("displayName"));
							statusController.setProgressTask(StatusUpdater.TASKCODE.GETTING_SETTING_DETAILS_OF_GPO.getValue());
						}
						// Without ADMX ids, curGPOProp stays the empty object created above, and
						// the security step then adds to that object.
						if(!machineSettingIds.isEmpty() || !userSettingIds.isEmpty()) {
							curGPOProp = GPOMgmtUtil.getAdmxSettingsFromGPO(gpoDns[i], machineSettingIds.toArray(new Long[0]), userSettingIds.toArray(new Long[0]), loginId, gpoDetails, admxDetails, rb, admxRb);
						}
						// The same folderIdVsNameVsId object is passed for every GPO and is read
						// after the loop to settle the security folder entries.
						if(!settingIdsJson.get("securityFolderTypes").isEmpty()) {
							GPOReportResultUtil.getSecuritySettings(curGPOProp, folderIdVsNameVsId, gpoDetails, serverDetails, doMap, settingIdsJson, builtInObjects, admxRb);
						}
						curGPOProp.put("name", gpoDetails.getProperty("displayName"));
						successGpoIds.put(gpoDns[i]);
					} catch (LocalizedException le) {
						le.printStackTrace();
						curGPOProp.put("msg", le.getMessage(rb));
						curGPOProp.put("msgType", "error");
						if (gpoDetails.getProperty("displayName") != null) {
							curGPOProp.put("name", gpoDetails.getProperty("displayName"));
						}
						errGpoIds.put(gpoDns[i]);
					} catch (Exception e) {
						e.printStackTrace();
						curGPOProp.put("msg", e.getMessage());
						curGPOProp.put("msgType", "error");
						if (gpoDetails.getProperty("displayName") != null) {
							curGPOProp.put("name", gpoDetails.getProperty("displayName"));
						}
						errGpoIds.put(gpoDns[i]);
					}
					// Each processed GPO gets an entry keyed by its DN, holding either its
					// settings and name or an error message with msgType error.
					finalData.put(gpoDns[i], curGPOProp);
					// Stops after the current GPO once the listener is completed, which leaves
					// later DNs out of finalData and out of both id arrays.
					if (listener.isCompleted()) {
						break;
					}
				}

				// Post-processing of security folders: each key has the form f_<folderId>, and
				// only keys already present in finalData are considered.
				Iterator<String> folderIdsItr = folderIdVsNameVsId.keys();
				HashSet<String> toBeRemovedIds =  new HashSet<String>(allfolderids.length());
				while(folderIdsItr.hasNext()) {
					String folderId = folderIdsItr.next();
					if(!finalData.has(folderId)) {
						continue;
					}
					JSONObject folderProp = finalData.getJSONObject(folderId);
					JSONArray settingIdsArr = new JSONArray();
					JSONObject nameVsId = folderIdVsNameVsId.getJSONObject(folderId);
					// When isDefined is true, the folder keeps its entry, and its remaining keys,
					// each mapping a setting name to a setting id, become its settingids list;
					// otherwise the folder is dropped in the else branch.
					if(nameVsId.optBoolean("isDefined")) {
						DataObject servicesDO = null;
						// Takes the number after the first underscore; for example, f_42 gives 42.
						Long actualFolderId =  Long.parseLong(folderId.substring(folderId.indexOf("_") + 1));
						if(actualFolderId.equals(GPOConstants.SYSTEM_SERVICES_FOLDER)) { //Special Handling for Services Folder
							// The services name mapping for the selected domain is loaded once per
							// folder, before the folder's names are walked.
							servicesDO = CommonUtil.getPersistence().get("DomainNameServiceMapping", new Criteria(Column.getColumn("DomainNameServiceMapping", "DOMAIN_NAME"), params.getString("selectedDomain"), 0));
						}
						// Names are walked in sorted string order, and settingids follows that
						// order; for numeric names the order is textual, so 10 comes before 9.
						TreeSet<String> sortedKeys = new TreeSet<String>();
						for (String key : nameVsId.keySet()) {
							sortedKeys.add(key);
						}
						Iterator<String> keysItr = sortedKeys.iterator();
						while(keysItr.hasNext()) {
							String settingName = keysItr.next();
							// isDefined is a flag stored alongside the names, not a setting.
							if(settingName.equals("isDefined")) {
								continue;
							}
							String settingId = nameVsId.getString(settingName);
							settingIdsArr.put(settingId);
							if(actualFolderId.equals(GPOConstants.SYSTEM_SERVICES_FOLDER)) { //Special Handling for Services Folder
								// In the services folder each name is a numeric service id; for
								// example, 17 is looked up in the domain's mapping, and its
								// SERVICE_DISPLAY_NAME replaces 17 as the label stored under the
								// setting id.
								Row serviceRow = servicesDO.getRow("DomainNameServiceMapping", new Criteria(Column.getColumn("DomainNameServiceMapping", "SERVICE_ID"), Long.parseLong(settingName), 0));
								settingName = (String) serviceRow.get("SERVICE_DISPLAY_NAME");
							}
							// finalData maps each setting id to the label the page shows.
							finalData.put(settingId, settingName);
						}
						folderProp.put("settingids", settingIdsArr);
					} else {
						// Folders not marked isDefined are removed from finalData here and
						// collected so they can be removed from allfolderids after the loop.
						finalData.remove(folderId);
						toBeRemovedIds.add(folderId);
					}
				}
				if(toBeRemovedIds.size() > 0) {
					Iterator itr = toBeRemovedIds.iterator();
					while(itr.hasNext()) {
						FcJSONUtility.removeFromJSONArray(allfolderids, (String) itr.next());
					}
					// If that removal left no folder, the report has nothing to show and fails
					// with the no-reports message.
					if(allfolderids.length() == 0) {
						throw new Exception(rb.getString("client.admin.SearchListener.no_reports_available"));
					}
				}

				((ReportStatusUpdater) statusController).setData(finalData);
			} catch (Exception e) {
				e.printStackTrace();
				Hashtable errors = new Hashtable();
				errors.put("ERROR_MESSAGE", e.getMessage());
				updateErrorStatus(errors);
			}
			// Runs after both the success path and the error path, marking the task finished.
			completedAction();
		}

		/**
		 * Turns the user's tree selection into concrete setting ids and fills finalData with
		 * folder and setting labels, appending kept folders to its allfolderids array.
		 */
		HashMap<String, ArrayList> getSettingIds(JSONObject finalData, AdventNetResourceBundle admxRb) throws Exception {
			HashMap<String, ArrayList> result = new HashMap<String, ArrayList>(3);
			HashMap<String, ArrayList<Long>> admxResult = null;
			HashMap<String, ArrayList> securityResult = null;
			JSONObject gpoSettingDetails = params.getJSONObject("gpoSettingDetails");
			JSONObject selectedList = gpoSettingDetails.getJSONObject("selectedList");
			JSONObject unSelectedList = gpoSettingDetails.getJSONObject("unSelectedList");

			Set<String> selectedSettings = selectedList.keySet();
			Set<String> unSelectedSettings = unSelectedList.keySet();

			// Nothing selected returns the empty map, which run turns into the select-at-least-one
			// error; unselected entries on their own never produce a report.
			if (selectedSettings.size() < 1) {
				return result;
			}

			Set<Long> admxSettings = new HashSet<Long>();
			Set<Long> securitySettings = new HashSet<Long>();
			Set<Long> admxFolderIds  = null;
			Set<Long> securityFolderIds  = null;
			Stack<Long> admx = new Stack<Long>();
			Stack<Long> securityFolders = new Stack<Long>();

			Set<Long> unSelectedADMX = new HashSet<Long>();
			Set<Long> unSelectedSecurity = new HashSet<Long>();

			// Splits the selected ids into explicit ADMX settings, explicit security settings, and
			// ADMX and security folder stacks that are expanded later.
			GPOMgmtUtil.segregateFoldersAndSettings(selectedSettings, admxSettings, securitySettings, admx, securityFolders);
			// For unselected ids, the same set is passed as both the setting target and the folder
			// target, so later checks test both folders and settings against that one set.
			GPOMgmtUtil.segregateFoldersAndSettings(unSelectedSettings, unSelectedADMX, unSelectedSecurity, unSelectedADMX, unSelectedSecurity);
			// The whole GPOFolderDetails table is loaded once and reused for the security folder
			// expansion, the path building and the fixed folders below.
			DataObject securityFolderDO = CommonUtil.getPersistence().get("GPOFolderDetails", (Criteria)null);
			// Expansion pops the admx stack until it is empty; the resulting set holds each
			// selected ADMX folder and its descendants, minus unselected branches.
			admxFolderIds = getAllFolders(admx, unSelectedADMX, "GPOSettingFolderDetails", null);
			admxResult = getADMXSettingIds(finalData, admxSettings, admxFolderIds, unSelectedADMX, admxRb);
			// The expanded ADMX set is passed so getSecurityFolderIds can tell whether the parent
			// of the security settings folder was selected.
			securityFolderIds = getSecurityFolderIds(Arrays.asList(admxFolderIds.toArray(new Long[0])), unSelectedSecurity, securityFolders, securityFolderDO);
			securityResult = getSecuritySettingIds(finalData, securitySettings, securityFolderIds, unSelectedSecurity, securityFolderDO, rb);
			// Each of these four folders is added as a report folder under the security settings
			// path whenever it is among the security folder ids, whether or not the setting query
			// returned rows for it.
			Long[] otherSecurityFolders = new Long[]{GPOConstants.RESTRICTED_GROUPS_FOLDER, GPOConstants.SYSTEM_SERVICES_FOLDER, GPOConstants.FILE_SYSTEM_FOLDER, GPOConstants.REGISTRY_FOLDER};
			// optJSONArray returns the array that run put into finalData, so the appends made here
			// are seen by run.
			JSONArray	allfolderids = finalData.optJSONArray("allfolderids");
			String secFoldPrefix = rb.getString("admp.mgmt.gpo_mgmt.folder_name_comp_config") + "\\" + rb.getString("admp.mgmt.gpo_mgmt.folder_name_policies") + "\\" + rb.getString("admp.gpo_mgmt.win_folder_name_windows_settings") + "\\" + rb.getString("admp.gpo_mgmt.win_folder_name_security_settings");
			for(Long i : otherSecurityFolders) {
				if(securityFolderIds.contains(i)) {
					Row r = securityFolderDO.getRow("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"), i, 0));
					Long curFolId = (Long) r.get("FOLDER_ID");
					allfolderids.put("f_" + curFolId);
					JSONObject folProp = new JSONObject();
					folProp.put("name", rb.getString((String) r.get("FOLDER_NAME_I18N_KEY")));
					folProp.put("path", secFoldPrefix);
					finalData.put("f_" + curFolId, folProp);
				}
			}
			// Security entries go in first and ADMX entries second; their keys differ, so neither
			// overwrites the other.
			result.putAll(securityResult);
			result.putAll(admxResult);
			return result;
		}

		/**
		 * Decides which security folders count as selected. If the parent of the security settings
		 * folder is in selectedFolders, every GPOFolderDetails row of a supported folder type
		 * counts unless that folder id is itself unselected. Otherwise the security folder stack
		 * is expanded through getAllFolders on the same DataObject.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		Set<Long> getSecurityFolderIds(List<Long> selectedFolders, Set<Long> unSelectedList, Stack<Long> securityFolders, DataObject securitySettingFolderDO) throws Exception {
			Set<Long> result = new HashSet<Long>();
			Long windowsFolderId = (Long) securitySettingFolderDO.getRow("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"), GPOConstants.SECURITY_SETTINGS_FOLDER, 0)).get("PARENT_ID");
			// Only rows of these four folder types are collected in the first branch; rows of
			// other types are skipped.
			Integer[] supportedFolderTypes = new Integer[] {GPOConstants.PREDEFINED_SETTINGS_FOLDER_TYPE, GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE, GPOConstants.SYSTEM_SERVICES_FOLDER_TYPE, GPOConstants.FILES_REGISTRY_FOLDER_TYPE};
			HashSet<Integer> supportedFolderTypesList = new HashSet<Integer>();
			supportedFolderTypesList.addAll(Arrays.asList(supportedFolderTypes));
			if (selectedFolders.contains(windowsFolderId)) { 
				Iterator<Row> itr = securitySettingFolderDO.getRows("GPOFolderDetails");
				while (itr.hasNext()) {
					Row r = itr.next();
					int folderType = (Integer) r.get("FOLDER_TYPE");
					if(!supportedFolderTypesList.contains(folderType)) {
						continue;
					}
					Long folderId = (Long) r.get("FOLDER_ID");
					if (!unSelectedList.contains(folderId)) {
						result.add(folderId);
					}
				}
			} else {
				// This branch applies no folder-type filter and keeps whatever descendants
				// getAllFolders reaches.
				result = getAllFolders(securityFolders, unSelectedList, "GPOFolderDetails", securitySettingFolderDO);
			}
			return result;
		}

		/**
		 * Depth-first walk over the PARENT_ID links of tableName, starting from the ids on the
		 * stack, which it empties. An unselected child is never pushed, so its whole subtree is
		 * left out, while an unselected start id is walked but not added. For example, with stack
		 * [10], children 11 and 12 of folder 10, and 12 unselected: 10 pushes 11 and is added,
		 * then 11 is added, giving {10, 11}.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		Set<Long> getAllFolders(Stack<Long> folders, Set<Long> unSelectedList, String tableName, DataObject dataObject) throws Exception {
			Set<Long> result = new HashSet<Long>();
			HashSet<Long> processedIds = new HashSet<Long>();
			// When dataObject is null, the method loads the whole table itself.
			if(dataObject == null) {
				dataObject = CommonUtil.getPersistence().get(tableName, (Criteria)null);
			}
			while (!folders.isEmpty()) {
				Long id = folders.pop();
				// processedIds stops a folder that is reached twice, such as a duplicated start
				// id, from being expanded and added again.
				if(processedIds.contains(id)) {
					continue;
				}
				Iterator<Row> itr = dataObject.getRows(tableName, new Criteria(Column.getColumn(tableName, "PARENT_ID"), id, 0));
				while (itr.hasNext()) {
					Row r = itr.next();
					Long child = (Long) r.get("FOLDER_ID");
					if (!unSelectedList.contains(child)) {
						folders.push(child);
					}
				}
				if (!unSelectedList.contains(id)) {
					result.add(id);
				}
				processedIds.add(id);
			}
			return result;
		}

		/**
		 * Loads ADMX settings that were either picked one by one or lie in an expanded folder,
		 * grouped by folder. Each folder gets an f_<id> entry with name, path, settingids and
		 * isMachineFolder. Each kept setting gets an s_<id> label and goes into the machine list
		 * or the user list according to its folder's IS_MACHINE_FOLDER flag.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		HashMap<String, ArrayList<Long>> getADMXSettingIds(JSONObject finalData, Set<Long> admxSettingIds, Set<Long> folderIds, Set<Long> unselectedList, AdventNetResourceBundle rb) throws Exception {

			JSONArray	allfolderids = finalData.optJSONArray("allfolderids");

			HashMap<String, ArrayList<Long>> result = new HashMap<String, ArrayList<Long>>();

			ArrayList<Long> machineSettingIds = new ArrayList<Long>();
			ArrayList<Long> userSettingIds = new ArrayList<Long>();

			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));

			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[] {"PARENT_ID"}, new String[] {"FOLDER_ID"}, 2));
			Criteria settingCrit = new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), admxSettingIds.toArray(new Long[0]), 8);
			Criteria folderCrit = new Criteria(Column.getColumn("GPORegSetting", "PARENT_ID"), folderIds.toArray(new Long[0]), 8);
			// A setting matches when it was picked directly or when its parent folder is in the
			// expanded set.
			sq.setCriteria(settingCrit.or(folderCrit));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			// Folder rows arrive through the join from matched settings, so each visited folder
			// holds at least one matched setting.
			Iterator<Row> iter = dataObj.getRows("GPOSettingFolderDetails");
			String machineFolPrefix = rb.getString("admp.mgmt.gpo_mgmt.folder_name_comp_config") + "\\" + rb.getString("admp.mgmt.gpo_mgmt.folder_name_policies") + "\\" + rb.getString("admp.mgmt.gpo_mgmt.folder_name_administrative_templates");
			String userFolPrefix = rb.getString("admp.mgmt.gpoedit.user_configuration") + "\\" + rb.getString("admp.mgmt.gpo_mgmt.folder_name_policies") + "\\" + rb.getString("admp.mgmt.gpo_mgmt.folder_name_administrative_templates");
			while (iter.hasNext()) {
				Row r = iter.next();
				Long curFolId = (Long) r.get("FOLDER_ID");
				boolean isMachineFolder = (Boolean) r.get("IS_MACHINE_FOLDER");
				JSONArray settingIdsArr = new JSONArray();
				JSONObject folProp =  new JSONObject();
				folProp.put("settingids", settingIdsArr);
				folProp.put("name", rb.getString((String) r.get("FOLDER_NAME_I18N_KEY")));
				//Get the first setting in the folder.
				Row firstSettingRow = dataObj.getRow("GPORegSetting", new Criteria(Column.getColumn("GPORegSetting", "PARENT_ID"), curFolId, 0));
				// The folder path is the machine or user prefix joined directly to the localized
				// SETTING_PATH_I18N_KEY of the folder's first matched setting.
				if(isMachineFolder) {
					folProp.put("path", machineFolPrefix + rb.getString((String) firstSettingRow.get("SETTING_PATH_I18N_KEY")));
				} else {
					folProp.put("path", userFolPrefix + rb.getString((String) firstSettingRow.get("SETTING_PATH_I18N_KEY")));
				}
				Iterator<Row> innerIter = dataObj.getRows("GPORegSetting", new Criteria(Column.getColumn("GPORegSetting", "PARENT_ID"), curFolId, 0));
				while (innerIter.hasNext()) {
					Row settingRow = innerIter.next();
					String settingId = "s_" + settingRow.get("REG_SETTING_ID");
					// Unselected settings are skipped, but the folder entry is still written to
					// finalData below even when none of its settings remain.
					if (unselectedList.contains(settingRow.get("REG_SETTING_ID"))) {
						continue;
					}
					settingIdsArr.put(settingId);
					if (isMachineFolder) {
						machineSettingIds.add((Long)settingRow.get("REG_SETTING_ID"));
					} else {
						userSettingIds.add((Long)settingRow.get("REG_SETTING_ID"));
					}
					finalData.put(settingId, rb.getString((String) settingRow.get("REG_SETTING_I18N_KEY")));
				}
				// Only folders that kept at least one setting are listed in allfolderids.
				if(!settingIdsArr.isEmpty()) {
					allfolderids.put("f_" + curFolId);
				}
				folProp.put("isMachineFolder", isMachineFolder);
				finalData.put("f_" + curFolId, folProp);
			}
			result.put("machineADMXSettingIds", machineSettingIds);
			result.put("userADMXSettingIds", userSettingIds);
			return result;
		}

		/**
		 * Same pattern for security settings, read from GPOSetting and GPOFolderDetails, with
		 * setting keys of the form s_<folderId>_<settingId>. Besides the setting id list, it
		 * returns the folder types the report must handle and the folder id set as a list.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		HashMap<String, ArrayList> getSecuritySettingIds(JSONObject finalData, Set<Long> settingIds, Set<Long> folderIds, Set<Long> unSelectedList, DataObject gpoFolderDetailsDO, AdventNetResourceBundle rb) throws Exception {
			HashMap<String, ArrayList> result = new HashMap<String, ArrayList>();

			ArrayList settingIdsList = new ArrayList();
			ArrayList folderTypes = new ArrayList();
			JSONArray	allfolderids = finalData.optJSONArray("allfolderids");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSetting"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addJoin(new Join("GPOSetting", "GPOFolderDetails", new String[] {"FOLDER_ID"}, new String[] {"FOLDER_ID"}, 2));
			Criteria settingCrit = new Criteria(Column.getColumn("GPOSetting", "SETTING_ID"), settingIds.toArray(new Long[0]), 8);
			Criteria folderCrit = new Criteria(Column.getColumn("GPOSetting", "FOLDER_ID"), folderIds.toArray(new Long[0]), 8);
			// Rows are requested in ascending SETTING_ID order.
			sq.addSortColumn(new SortColumn(Column.getColumn("GPOSetting", "SETTING_ID"), true));
			sq.setCriteria(settingCrit.or(folderCrit));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);

			Iterator<Row> iter = dataObj.getRows("GPOFolderDetails");
			String secFoldPrefix = rb.getString("admp.mgmt.gpo_mgmt.folder_name_comp_config") + "\\" + rb.getString("admp.mgmt.gpo_mgmt.folder_name_policies") + "\\" + rb.getString("admp.gpo_mgmt.win_folder_name_windows_settings") + "\\" + rb.getString("admp.gpo_mgmt.win_folder_name_security_settings");

			boolean hasPredefinedSettings = false;
			while (iter.hasNext()) {
				Row r = iter.next();
				Long curFolId = (Long) r.get("FOLDER_ID");
				JSONArray settingIdsArr = new JSONArray();
				JSONObject folProp =  new JSONObject();
				folProp.put("settingids", settingIdsArr);
				folProp.put("name", rb.getString((String) r.get("FOLDER_NAME_I18N_KEY")));
				// The path is built by walking up the parent folders in gpoFolderDetailsDO and
				// prepending each localized name until the security settings folder, which the
				// prefix already names. For example, with parent A, then B, then the security
				// settings folder, path becomes \A and then \B\A.
				Long parentId = (Long) r.get("PARENT_ID");
				String path = "";
				while(!parentId.equals(GPOConstants.SECURITY_SETTINGS_FOLDER)) {//dont append the folder name for Security settings folder
					Row parentRow = gpoFolderDetailsDO.getRow("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"), parentId, 0));
					String name = rb.getString((String) parentRow.get("FOLDER_NAME_I18N_KEY"));
					if(!path.isEmpty()) {
						path = "\\" + name + path;
					} else {
						path = "\\" + name;
					}
					parentId = (Long) parentRow.get("PARENT_ID");
				}
				folProp.put("path", secFoldPrefix + path);
				Iterator<Row> settingsItr = dataObj.getRows("GPOSetting", new Criteria(Column.getColumn("GPOSetting", "FOLDER_ID"), curFolId, 0));
				while (settingsItr.hasNext()) {					
					// The flag is set for any setting row found, before the unselected check, so a
					// folder whose settings are all unselected still marks predefined settings.
					hasPredefinedSettings = true;
					Row settingRow = settingsItr.next();
					if (unSelectedList.contains(settingRow.get("SETTING_ID"))) {
						continue;
					}
					// The folder id is part of the key; run splits the key by underscore to get
					// the setting id back.
					String settingId = "s_" + curFolId + "_" + settingRow.get("SETTING_ID");
					settingIdsArr.put(settingId);
					settingIdsList.add(settingId);
					finalData.put(settingId, rb.getString((String) settingRow.get("SETTING_I18N_KEY")));
				}
				if(!settingIdsArr.isEmpty()) {
					allfolderids.put("f_" + curFolId);
				}
				finalData.put("f_" + curFolId, folProp);
			}
			// run checks folderTypes to decide whether to call the per-GPO security step at all.
			// File system and registry add the same type, so that type can appear twice.
			if (hasPredefinedSettings) {
				folderTypes.add(GPOConstants.PREDEFINED_SETTINGS_FOLDER_TYPE);
			}
			if (folderIds.contains(GPOConstants.RESTRICTED_GROUPS_FOLDER)) {
				folderTypes.add(GPOConstants.RESTRICTED_GROUPS_FOLDER_TYPE);
			}
			if (folderIds.contains(GPOConstants.SYSTEM_SERVICES_FOLDER)) {
				folderTypes.add(GPOConstants.SYSTEM_SERVICES_FOLDER_TYPE);
			}
			if (folderIds.contains(GPOConstants.FILE_SYSTEM_FOLDER)) {
				folderTypes.add(GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
			}
			if (folderIds.contains(GPOConstants.REGISTRY_FOLDER)) {
				folderTypes.add(GPOConstants.FILES_REGISTRY_FOLDER_TYPE);
			}
			ArrayList<Long> temp = new ArrayList<Long>();
			// The folder id set is copied into a list for the result map.
			temp.addAll(Arrays.asList(folderIds.toArray(new Long[0])));
			result.put("securitySettings", settingIdsList);
			result.put("securityFolderTypes", folderTypes);
			result.put("securityFolderIds", temp);
			return result;
		}
	}
}

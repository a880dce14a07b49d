/*
 * Static helpers behind the automation and automation-policy screens: they look up, authorize,
 * list and format policies, copy an automation's related rows into a new DataObject when it is
 * duplicated, start background data-source loads, switch schedulers on or off and remove request
 * details. Listing flows from getAutomationPolicies, which loads each policy's full DataObject,
 * builds AdmpTaskSet objects and hands them to getTaskDetails to render HTML summaries. The copy
 * helpers all add rows to the caller's new DataObject, and copyReqPolicy must add the
 * request-actions row before copyReqActions reads it back. Most methods catch their own
 * exceptions, print them and return an empty or default result.
 */
package com.adventnet.sym.adsm.common.webclient.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AdmpTask;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSHistoryReportUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;
import com.adventnet.sym.adsm.common.webclient.integration.BambooHRInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.CSVInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.DBInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.UltiproInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.WorkdayInputDataSource;
import com.adventnet.sym.adsm.common.webclient.integration.ZPeopleInputDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.SchedulerExecution;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no state besides the logger; every method is static and takes everything it needs as
 * arguments.
 */
public class AutomationClientUtil {

	/**
	 * Shared named logger; in this class only the data-source trigger and the delete routine write
	 * to it, at INFO level.
	 */
	private static Logger out = Logger.getLogger("WFLogger");

	/**
	 * Returns the stored AUTO_POLICY_NAME for the id. It is null when no row is found or the
	 * lookup throws, because every exception is caught and printed here instead of reaching the
	 * caller.
	 */
	public static String getPolicyName(Long autoPolicyId) {
		String automationPolicyName = null;
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicy",
					new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), autoPolicyId,
							QueryConstants.EQUAL));
			// If the DataObject is empty, reading the row fails inside the try, so the method
			// still ends with null.
			Row row = dataObj.getFirstRow("ADSMAutomationPolicy");
			automationPolicyName = (String) row.get("AUTO_POLICY_NAME");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return automationPolicyName;
	}

	/**
	 * Treats a name as a duplicate if any policy row carries it. When the name equals the
	 * localized text of the default provisioning or deprovisioning policy, that bundle key is
	 * searched too, so a row stored under the key also counts as a duplicate of its translated
	 * text. A null name or any query failure is caught and gives false.
	 */
	public static boolean checkForDuplicatePolicy(String givenPolicyName, AdventNetResourceBundle rb) {
		boolean duplicate = false;
		String rbName = "";
		try {

			if (givenPolicyName.equals(rb.getString("admp.auto.auto_policy.text.provisioning_policy"))) {
				rbName = "admp.auto.auto_policy.text.provisioning_policy";
			} else if (givenPolicyName.equals(rb.getString("admp.auto.auto_policy.text.deprovisioning_policy"))) {
				rbName = "admp.auto.auto_policy.text.deprovisioning_policy";
			}

			// The IN list always holds the given name and rbName; rbName adds a second useful
			// match only when one of the two default policy texts was recognised above.
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicy",
					new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_NAME"),
							new String[] { givenPolicyName, rbName }, QueryConstants.IN));
			if (!dataObj.isEmpty()) {
				duplicate = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return duplicate;
	}

	/**
	 * Deletes every ADSMTaskSet row of the policy through a criteria-based delete; what happens to
	 * dependent rows is left to the persistence layer. Failures are printed and ignored, so the
	 * caller cannot tell whether anything was removed.
	 */
	public static void deletePolicyTasks(Long autoPolicyId) {
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"), autoPolicyId,
					QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the two-argument form without a bundle, so WF_ACTION_NAME stays as stored.
	 */
	public static ArrayList<HashMap> getRequestTypes(Integer subCategory) {
		return getRequestTypes(subCategory, null);
	}
	
	/**
	 * Lists workflow actions joined to their automation-action settings, one map per action,
	 * ordered by DISPLAY_PRIORITY ascending. The map keys come from AUTOMATION_ACTION_COLUMNS, so
	 * a column selected below but not named there is not copied into the map. An exception part
	 * way returns the rows read until then.
	 */
	public static ArrayList<HashMap> getRequestTypes(Integer subCategory, AdventNetResourceBundle rb) {
		ArrayList<HashMap> requestTypes = new ArrayList<HashMap>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			
			// These two action ids are filtered out with NOT_IN in every call, whether or not a
			// sub category is given.
			ArrayList<Long> hideActionIDs = new ArrayList<Long>();
			hideActionIDs.add(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID);
			hideActionIDs.add(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID);
			
			Criteria crit = new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"), hideActionIDs.toArray(), QueryConstants.NOT_IN);
			
			// A null subCategory keeps all sub categories; otherwise only actions of that sub
			// category pass the inner join and criteria.
			if (subCategory != null) {
				crit = crit.and(new Criteria(new Column(AutomationConstants.AutomationActions, "SUB_CATEGORY"), subCategory, QueryConstants.EQUAL));
			}
			query.addJoin(new Join(Table.getTable(AutomationConstants.ADSMWorkFlowActions), Table.getTable(AutomationConstants.AutomationActions),
							new String[] { "WF_ACTION_ID" }, new String[] { "WF_ACTION_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "MGMT_ACTION_ID"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "CATEGORY"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "SUB_CATEGORY"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "DISPLAY_PRIORITY"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "COMPONENT_ID"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "IS_DOMAIN_SPECIFIC_FIELD"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "DOMAIN_SPECIFIC_DP_CLASS"));
			query.addSortColumn(new SortColumn(Column.getColumn(AutomationConstants.AutomationActions, "DISPLAY_PRIORITY"), true));
			query.setCriteria(crit);

			// Runs the query on a raw connection and streams the DataSet; the finally block closes
			// both even when reading throws part way.
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				HashMap hash = new HashMap();
				for (String columnName : AutomationConstants.AUTOMATION_ACTION_COLUMNS) {
					hash.put(columnName, dataSet.getValue(columnName));
				}
				if(rb != null) {
					// With a bundle, the stored action name is used as a bundle key and replaced
					// by its localized text.
					hash.put("WF_ACTION_NAME", rb.getString(hash.get("WF_ACTION_NAME").toString()));
				}
				requestTypes.add(hash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return requestTypes;
	}

	/**
	 * Unlike most helpers here, failures propagate to the caller. Only ADSMAutomationPolicy rows
	 * with this id are named in the delete criteria.
	 */
	public static void deletePolicy(Long policyId) throws Exception {
		Criteria deleteCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"),
				policyId, QueryConstants.EQUAL);
		CommonUtil.getPersistence().delete(deleteCriteria);
	}

	/**
	 * Overwrites VALUE of the ADSMTaskInputDetails row with this TASK_SINGLE_INPUT_ID and persists
	 * it immediately. getTaskDetails calls it while building a display summary, so listing
	 * policies can write a default template id into the database.
	 */
	public static void updateTemplateId(Long singleInputId, String value) {
		try {
			Criteria updateCriteria = new Criteria(
					Column.getColumn("ADSMTaskInputDetails", "TASK_SINGLE_INPUT_ID"),
					singleInputId, QueryConstants.EQUAL);
			DataObject updateDO = CommonUtil.getPersistence().get("ADSMTaskInputDetails", updateCriteria);
			Row objectDetailsRow = updateDO.getRow("ADSMTaskInputDetails");
			objectDetailsRow.set("VALUE", value);
			updateDO.updateRow(objectDetailsRow);
			CommonUtil.getPersistence().update(updateDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps each policy shared with the login to its overall permission string. The permission is
	 * computed once per policy id from the whole sharing DataObject, and later rows naming the
	 * same id are skipped. A null DataObject gives an empty map, and an exception gives the map
	 * built so far.
	 */
	public static HashMap<Long,String> getSharedAutomationPolicyListHashMap(Long loginId){
		HashMap automationPoliciesMap = new HashMap<Long,String>();
		try {
			DataObject dataObj = AutomationUtil.getAutomationPolicySharingDO(loginId);
			if (dataObj != null) {
				// Rows are read from AutomationPolicyIdVsLoginIdMapping, the same table
				// isAutomationPolicyEditableForHDT queries directly.
				Iterator it = dataObj.getRows("AutomationPolicyIdVsLoginIdMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Long autoPolicyId = (Long) row.get("AUTO_POLICY_ID");
					if (!automationPoliciesMap.containsKey(autoPolicyId)) {
						automationPoliciesMap.put(autoPolicyId, AutomationUtil.getOverAllPermissionForAutomationPolicy(dataObj, autoPolicyId, loginId));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return automationPoliciesMap;
	}
	/**
	 * Returns one id per sharing row without removing repeats, so an id named by several rows
	 * appears several times. Unlike the map variant there is no null check, so a null sharing
	 * DataObject throws here, is caught, and yields an empty list.
	 */
	public static ArrayList<Long> getSharedAutomationPolicyList(Long loginId) {
		ArrayList<Long> sharedAutomationPolicyIds = new ArrayList<Long>();
		try {
			DataObject dataObj = AutomationUtil.getAutomationPolicySharingDO(loginId);
			Iterator it = dataObj.getRows("AutomationPolicyIdVsLoginIdMapping");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long autoPolicyId = (Long) row.get("AUTO_POLICY_ID");
				sharedAutomationPolicyIds.add(autoPolicyId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sharedAutomationPolicyIds;
	}

	/**
	 * Checks for a read-write grant on the policy. A sharing row counts when it names the policy
	 * and either names the login, carries LOGIN_ID -1, or is a technician-group row whose LOGIN_ID
	 * is one of the login's groups. One matching row with PERMISSION 'rw' (case ignored) is
	 * enough; a read-only row never resets the flag once it is true.
	 */
	public static boolean isAutomationPolicyEditableForHDT(Long autoPolicyId, Long loginId) {
		boolean isAllowed = false;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AutomationPolicyIdVsLoginIdMapping"));
			sq.addSelectColumn(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "*"));
			Criteria criteria = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "AUTO_POLICY_ID"), autoPolicyId, QueryConstants.EQUAL);
			Criteria hdtDirectUserCriteria = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			hdtDirectUserCriteria = hdtDirectUserCriteria.or(new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"), -1L, QueryConstants.EQUAL));
			ArrayList<Long> mappedGroupIds = AutomationUtil.getTechnicianGroupIds(loginId);
			Criteria hdtGroupUserCriteria = new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "TYPE_OF"), DelegationUtil.TECHNICIAN_GROUP, QueryConstants.EQUAL);
			hdtGroupUserCriteria = hdtGroupUserCriteria.and(new Criteria(Column.getColumn("AutomationPolicyIdVsLoginIdMapping", "LOGIN_ID"), mappedGroupIds.toArray(), QueryConstants.IN));
			criteria = criteria.and(hdtDirectUserCriteria.or(hdtGroupUserCriteria));
			sq.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObject.getRows("AutomationPolicyIdVsLoginIdMapping");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String permission = (String) r.get("PERMISSION");
				if (permission.equalsIgnoreCase("rw")) {
					isAllowed = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAllowed;
	}

	/**
	 * Grants access in three steps that stop at the first success: the admin login, then the
	 * sharing permission when isCheckSharedPermission is set, then authorship. With
	 * checkWritePermission only READ_AND_WRITE sharing counts; otherwise any non-null permission
	 * does. When sharing does not grant access, the creator check still runs, so an author passes
	 * even without a sharing row. Any exception gives false.
	 */
	public static boolean isAutomationPolicyAuthorized(Long autoPolicyId, Long loginId, boolean isCheckSharedPermission, boolean checkWritePermission) {
		boolean result = false;
		try {
			// If admin then return true, no need to check for other validations, if not admin check for shared policy list; if it exist then
			// return true, no need to check further anything, if not then check for created by
			if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				return true;
			} else if (isCheckSharedPermission) {
				// The sharing DataObject is fetched for this one policy and login, and the overall
				// permission combines whatever rows it holds.
				DataObject dataObj = AutomationUtil.getAutomationPolicySharingDO(loginId, autoPolicyId);
				String permission = AutomationUtil.getOverAllPermissionForAutomationPolicy(dataObj, autoPolicyId, loginId);
				if (checkWritePermission) {
					if (permission != null && permission.equalsIgnoreCase(SchedulerUtil.READ_AND_WRITE)) {
						return Boolean.TRUE;
					}
				} else {
					if (permission != null) {
						return Boolean.TRUE;
					}
				}
			}

			// Authorship check: any row whose CREATED_BY is the login and whose AUTO_POLICY_ID is
			// the policy means the login created it.
			String createdTable = "ADSMAutomationPolicy";
			SelectQuery createdQuery = new SelectQueryImpl(Table.getTable(createdTable));
			Criteria createCriteria = new Criteria(Column.getColumn(createdTable, "CREATED_BY"), loginId, QueryConstants.EQUAL);
			createCriteria = createCriteria.and(new Criteria(Column.getColumn(createdTable, "AUTO_POLICY_ID"), autoPolicyId, QueryConstants.EQUAL));
			createdQuery.addSelectColumn(Column.getColumn(createdTable, "*"));
			createdQuery.setCriteria(createCriteria);
			DataObject createdObject = CommonUtil.getPersistence().get(createdQuery);
			if (createdObject.getRow(createdTable) == null) {
				return result;
			} else {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds one page of the policy grid. reqParams must hold startIndex, range, isNavigate,
	 * searchText, sortCol and sortingOrder. Every matching policy is loaded and turned into a row
	 * map, then the page is cut out in memory, while count comes from a separate count query with
	 * the same criteria. Any failure returns the JSON built so far, possibly empty.
	 */
	public static JSONObject getAutomationPolicies(JSONObject reqParams, AdventNetResourceBundle rb, ADMPAuthObject authObject) {
		JSONObject resJSON = new JSONObject();
		try {
			Long loginId = authObject.getLoginId();
			String baseTableName = "ADSMAutomationPolicy";
			Criteria criteria = null;
			Criteria criteria1 = null;
			Integer fromIndex = (Integer) reqParams.get("startIndex");
			// getBoolean throws when isNavigate is missing, which ends the method through the
			// outer catch with an empty result.
			Boolean isNavigate = reqParams.getBoolean("isNavigate");
			HashMap<Long,String> sharedAutomationPoliciesWithPermission = new HashMap<Long,String>();
			
			Integer range = (Integer) reqParams.get("range");
			// toIndex is one-based and inclusive: startIndex 11 with range 10 gives toIndex 20, so
			// rows 11 to 20 are requested.
			Integer toIndex = (fromIndex + range) - 1;
			
			// Only when the client reports a page-size change is the new range stored as the
			// login's default for the AutomationView module.
			if (isNavigate) {
				NavigateRangeUtil.setDefaultRange("AutomationView", range, loginId);
			}
			String searchText = reqParams.getString("searchText");
			// A non-empty search is escaped for the database's own wildcard characters and wrapped
			// in '*', so 'hr' becomes the LIKE pattern '*hr*', a contains-match on the policy
			// name.
			if (!searchText.equals("")) {
				searchText = DBUtil.escapeDBWildChars(searchText);
				searchText = "*" + searchText + "*";
				criteria = new Criteria(Column.getColumn(baseTableName, "AUTO_POLICY_NAME"), searchText, QueryConstants.LIKE);
			}
			
			// If loginId is admin then no need to check for domain / management action related validations
			if (loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
				// Visibility for non-admins: the policy's domain must be one the login may use for
				// policy actions or be null, and the login must either have created it or have it
				// shared with them.
				ArrayList<String> domainList = HDTDomainHandler.getSelectedDomainList(
						AutomationConstants.AUTOMATION_POLICY_ACTION_ID, authObject);
				String[] domains = domainList.toArray(new String[domainList.size()]);
				criteria1 = new Criteria(new Column(baseTableName, "DOMAIN_NAME"), domains, QueryConstants.IN);
				criteria1 = criteria1.or(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), null,
						QueryConstants.EQUAL));
				Criteria criteria2 = new Criteria(Column.getColumn(baseTableName, "CREATED_BY"), loginId, QueryConstants.EQUAL);
				
				// The shared map is kept in the outer variable because the row loop reads each
				// non-owned policy's permission from it; for the admin it stays empty.
				sharedAutomationPoliciesWithPermission = getSharedAutomationPolicyListHashMap(loginId);
				Long[] sharedForMeAutoPolicyArray = new Long[ sharedAutomationPoliciesWithPermission.size()];
				int index = 0;
				for(Long autoPolicyId : sharedAutomationPoliciesWithPermission.keySet()) {
					sharedForMeAutoPolicyArray[index++] = autoPolicyId;
				}
				criteria2 = criteria2.or(new Criteria(Column.getColumn(baseTableName, "AUTO_POLICY_ID"), sharedForMeAutoPolicyArray, QueryConstants.IN));
				criteria1 = criteria1.and(criteria2);
			}

			// Combines the search and visibility filters: both when present, either one alone, or
			// null for no filter when the admin has no search text.
			if (criteria != null) {
				if (criteria1 != null) {
					criteria = criteria.and(criteria1);
				}
			} else {
				criteria = criteria1;
			}

			SelectQuery queryBase = new SelectQueryImpl(Table.getTable(baseTableName));
			queryBase.addSelectColumn(Column.getColumn(baseTableName, "*"));
			queryBase.setCriteria(criteria);
			// The sort column name comes straight from the request and is applied to the policy
			// table; sortingOrder is passed as the ascending flag.
			queryBase.addSortColumn(new SortColumn(baseTableName, (String) reqParams.get("sortCol"),
					(Boolean) reqParams.get("sortingOrder")));
			DataObject dataObject = CommonUtil.getPersistence().get(queryBase);
			Iterator it = dataObject.getRows("ADSMAutomationPolicy");
			HashMap rowData = null;
			Hashtable subCategoryMappingDetails = AutomationUtil.getAutomationCategoryVsSubCategory();
			ArrayList<HashMap> tableRowsList = new ArrayList<HashMap>();
			List tableData = new ArrayList();
			HashMap inputValues = null;

			while (it.hasNext()) {
				Row policyRow = (Row) it.next();
				Long autoPolicyId = (Long) policyRow.get("AUTO_POLICY_ID");
				Long createdBy = (Long) policyRow.get("CREATED_BY");
				Long automationId = -1L;
				rowData = new HashMap();
				rowData.put("uniqueId", autoPolicyId);
				// Each policy loads its full 'AutomationPolicy' personality in its own query,
				// which supplies the policy mapping and task-set rows read below.
				Criteria crit = new Criteria(new Column(baseTableName, "AUTO_POLICY_ID"), autoPolicyId, QueryConstants.EQUAL);
				SelectQuery query = QueryConstructor.getForPersonality("AutomationPolicy", crit);
				DataObject dataObject1 = CommonUtil.getPersistence().get(query);
				
				crit = new Criteria(Column.getColumn("ADSMAutomationPolicyMapping", "AUTO_POLICY_ID"), autoPolicyId, QueryConstants.EQUAL);
				Row policyMappingRow = dataObject1.getRow("ADSMAutomationPolicyMapping", crit);
				// A policy not mapped to any automation keeps automationId -1.
				if(policyMappingRow != null) {
					automationId = (Long) policyMappingRow.get("AUTOMATION_ID");
				}
				rowData.put("automationId", automationId);
				
				// The policy's OBJECT_TYPE is the key into the category and sub-category table;
				// its CATEGORY picks the icon class and its SUB_CATEGORY_NAME the localized object
				// type text.
				Hashtable mappingDetails = (Hashtable) subCategoryMappingDetails.get(policyRow.get("OBJECT_TYPE"));
				rowData.put("OBJECT_ICN_CLASS", ClientUtil.getObjectIcnClass((Integer) mappingDetails.get("CATEGORY")));
				rowData.put("OBJECT_TYPE", rb.getString((String) mappingDetails.get("SUB_CATEGORY_NAME")));
				rowData.put("CREATED_BY", createdBy);
				// Admins and creators keep full control. Anyone else sees the policy only through
				// sharing, so delete, enable/disable and share are blocked for them, and edit is
				// blocked too when their shared permission is 'r'.
				String modifyScheduler = "false";
				if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy))
					modifyScheduler = "true";
    			if(modifyScheduler.equals("false")) {
    				if(sharedAutomationPoliciesWithPermission.get(autoPolicyId).equalsIgnoreCase("r")) {
    					rowData.put("editNotAllowed",true);
    				}
    				rowData.put("deleteNotAllowed",true);
    				rowData.put("enabledisableNotAllowed",true);
    				rowData.put("shareNotAllowed",true);
    			}
				// Instant task sets are those with IS_TIMEBASED_TASKSET false; each is initialised
				// as instant and summarised under InstantTask.
				Criteria taskSetDetailsCriteria = new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"), autoPolicyId, QueryConstants.EQUAL);
				taskSetDetailsCriteria = taskSetDetailsCriteria.and(Column.getColumn("ADSMTaskSet", "IS_TIMEBASED_TASKSET"), false, QueryConstants.EQUAL);
				Iterator taskSetIterator = dataObject1.getRows("ADSMTaskSet", taskSetDetailsCriteria);
				ArrayList<AdmpTaskSet> admpTaskSetList = new ArrayList<AdmpTaskSet>();
				while (taskSetIterator.hasNext()) {
					Row taskSetRow = (Row) taskSetIterator.next();
					AdmpTaskSet admpTaskSet = new AdmpTaskSet();
					admpTaskSet.initForInstant(taskSetRow, dataObject1, rb);
					admpTaskSetList.add(admpTaskSet);
				}
				rowData.put("InstantTask", getTaskDetails(admpTaskSetList, rb));

				// Rows are sorted by PRIORITY ascending before the time-based sets are read, so
				// TimeBasedTask lists them in priority order; the instant sets above were read
				// before this sort.
				SortColumn sortCol = new SortColumn("ADSMTaskSet", "PRIORITY", true);
				dataObject1.sortRows("ADSMTaskSet", new SortColumn[] { sortCol });
				taskSetDetailsCriteria = new Criteria(Column.getColumn("ADSMTaskSet", "AUTO_POLICY_ID"), autoPolicyId, QueryConstants.EQUAL);
				taskSetDetailsCriteria = taskSetDetailsCriteria.and(Column.getColumn("ADSMTaskSet", "IS_TIMEBASED_TASKSET"), true, QueryConstants.EQUAL);
				taskSetIterator = dataObject1.getRows("ADSMTaskSet", taskSetDetailsCriteria);
				admpTaskSetList = new ArrayList<AdmpTaskSet>();
				while (taskSetIterator.hasNext()) {
					Row taskSetRow = (Row) taskSetIterator.next();
					AdmpTaskSet admpTaskSet = new AdmpTaskSet();
					admpTaskSet.initForTimeBased(taskSetRow, dataObject1, rb);
					admpTaskSetList.add(admpTaskSet);
				}

				rowData.put("TimeBasedTask", getTaskDetails(admpTaskSetList, rb));

				// A null domain marks a policy for all domains, shown with the localized
				// all-domains text.
				if (policyRow.get("DOMAIN_NAME") != null) {
					rowData.put("DOMAIN_NAME", (String) policyRow.get("DOMAIN_NAME"));
				} else {
					rowData.put("DOMAIN_NAME",
							rb.getString("admp.reports.schedule_reports.scheduler.all_domains"));
				}

				// Name and description are passed through the bundle as keys before display.
				rowData.put("AUTO_POLICY_NAME", rb.getString((String) policyRow.get("AUTO_POLICY_NAME")));
				rowData.put("DESCRIPTION", rb.getString((String) policyRow.get("DESCRIPTION")));
				
				tableRowsList.add(rowData);
			}
			// In-memory paging that turns one-based positions into list indexes. With 25 rows,
			// startIndex 21 and toIndex 30, indexes 20 to 24 are copied and the loop breaks after
			// index 24 because it is the last row. When startIndex lies beyond the row count, the
			// whole list is returned rather than an empty page.
			if(tableRowsList.size() >= fromIndex) {
				for(int i=fromIndex-1; i< toIndex;i++) {
					tableData.add(tableRowsList.get(i));
					if(tableRowsList.size() == i+1) {
						break;
					}
				}
			} else {
				tableData = tableRowsList;
			}
			
			resJSON.put("resultList", FcJSONUtility.listToJSONArray(tableData));
			// count comes from the database with the same criteria, not from the list size, so it
			// reflects every page.
			resJSON.put("count", DBUtil.getCount(criteria, baseTableName, "AUTO_POLICY_ID"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resJSON;
	}

	/**
	 * Summarises task sets for one grid cell. Each set becomes a table map with an optional title
	 * and a values list of TASK_NAME and INPUT_DETAILS entries, where INPUT_DETAILS is an HTML
	 * fragment. valueStr holds the comma-joined task names of the first set only, or '-' when the
	 * list is empty. isMoreExists tells the client whether a details view has more to show.
	 */
	private static HashMap getTaskDetails(ArrayList<AdmpTaskSet> admpTaskSetList, AdventNetResourceBundle rb) {
		HashMap taskDetails = new HashMap();
		try {
			ArrayList tableList = new ArrayList();
			String valueStr = "-";
			Boolean isMoreExists = false;
			for (int i = 0; i < admpTaskSetList.size(); i++) {
				AdmpTaskSet admpTaskSet = admpTaskSetList.get(i);
				HashMap table = new HashMap();
				String timeSummary = admpTaskSet.getTimeSummary();
				// A time summary of '0' marks a set with no delay, so it gets no title; otherwise
				// the title is the localized 'after x days' message filled with the localized time
				// value and time type.
				if (!timeSummary.equals("0")) {
					admpTaskSet.setTimeSummary(timeSummary);
					table.put("title", MessageFormat.format(rb.getString("admp.auto.auto_policy.text.after_x_days"), rb.getString(admpTaskSet.getTimeValue()), rb.getString(admpTaskSet.getTimeType())));
				}
				ArrayList values = new ArrayList();
				StringBuilder taskString = new StringBuilder("");
				// Display limits: object, group and template lists are trimmed at 4 entries and
				// license lists at 1, each followed by an ellipsis when longer.
				int index = 0, OBJECTLIST_TRIM_SIZE = 4, LICENSELIST_TRIM_SIZE = 1;
				boolean isInputAvailable = false, isRemoveFromGroup = false, isRemoveAllO365Licenses = false;
				String o365Licenses = null;
				ArrayList modifyGroupNameList = new ArrayList();
				boolean isAutoExec = admpTaskSet.getIsAutomaticExecutionEnabled();
				// Task names are joined with ', ' in list order, so tasks A, B and C give 'A, B,
				// C'.
				for (AdmpTask admpTask : admpTaskSet.getAdmpTaskList()) {
					if(index != 0) {
						taskString.append(", ");
					}
					taskString.append(admpTask.getTaskName());
					if (!admpTask.getInputList().isEmpty()) {
						isInputAvailable = true;
					}
					index++;

					// Reset for every task so group names of one task never carry into the next
					// task's summary.
					modifyGroupNameList = new ArrayList();
					Long taskId = admpTask.getTaskId();
					ArrayList<AdmpInput> admpInputList = admpTask.getInputList();
					String inputDetails = "-";
					StringBuilder actionInputValue = new StringBuilder();
					// All inputs of one task append to the same builder, so a task with several
					// inputs shows their fragments one after another.
					for(AdmpInput admpInput : admpInputList) {
						// Reset per input, so the remove-from-all flag only affects the input that
						// set it.
						isRemoveFromGroup = false;
						inputDetails = admpInput.getValue();
						// Multi-valued inputs are rendered by action id; only the first matching
						// branch runs, and unmatched ids fall to the Container branch at the end.
						if(admpInput.getIsMultiple()) {
							ArrayList<FcOption> multipleInputs = admpInput.getMultipleInput();
							// Each option value is a JSON array: the first element's label is a
							// JSON object of groups and the second element's label a JSON object
							// of users. Only the object values are shown, HTML-escaped, each list
							// trimmed at 4 with an ellipsis when longer, and empty objects print
							// no line.
							if(taskId.compareTo(WorkFlowUtil.O365_MAILBOX_DELEGATION) == 0) {
								for(FcOption fcOption : multipleInputs) {
									JSONArray jsonArray = new JSONArray(fcOption.getValue());
									actionInputValue.append("<div class=\"flLeft\"><b>" + rb.getString(fcOption.getLabel()) + "</b> : <br/>");
									FcOption grpValue = new FcOption(jsonArray.getJSONObject(0));
									JSONObject groups = new JSONObject(grpValue.getLabel());
									if(!groups.isEmpty()) {
										Set<String> grpKeys = groups.keySet();
										String grpArr[] = grpKeys.toArray(new String[] {});
										ArrayList<String> groupList = new ArrayList<>();
										for(int g = 0; g < grpArr.length; g++) {
											groupList.add(ClientUtil.htmlEscape(groups.getString(grpArr[g])));
										}
										actionInputValue.append("<div class=\"flLeft \">Groups" + " : " + StrUtil.getStringFromList(groupList, OBJECTLIST_TRIM_SIZE));	
										if(groupList.size() > OBJECTLIST_TRIM_SIZE) {
											actionInputValue.append(" ...");
										}
										actionInputValue.append("</div>");
									}
									FcOption usrValue = new FcOption(jsonArray.getJSONObject(1));
									JSONObject users = new JSONObject(usrValue.getLabel());
									if(!users.isEmpty()) {
										Set<String> usrKeys = users.keySet();
										String usrArr[] = usrKeys.toArray(new String[] {});
										ArrayList<String> userList = new ArrayList<>(); 
										for(int g = 0; g < usrArr.length; g++) {
											userList.add(ClientUtil.htmlEscape(users.getString(usrArr[g])));
										}
										actionInputValue.append("<div class=\"flLeft \">Users"  + " : "+ StrUtil.getStringFromList(userList, OBJECTLIST_TRIM_SIZE));	
										if(userList.size() > OBJECTLIST_TRIM_SIZE) {
											actionInputValue.append("...");
										}
										actionInputValue.append("</div>");
									}
									actionInputValue.append("</div>");
								}
							} else if(taskId.compareTo(WorkFlowUtil.O365_MAILBOX_PROTOCOLS) == 0) {
								// Option value '0' marks a disabled protocol and '1' an enabled
								// one; any other value is ignored. The list brackets are stripped,
								// so the list [A, B] prints as 'A, B', and an empty list prints no
								// line.
								ArrayList enabledList = new ArrayList();
								ArrayList disabledList = new ArrayList();
								for(FcOption fcOption : multipleInputs) {
									if(fcOption.getValue().equalsIgnoreCase("0")) {
										disabledList.add(fcOption.getLabel());
									}
									else if(fcOption.getValue().equalsIgnoreCase("1")) {
										enabledList.add(fcOption.getLabel());
									}
								}
								if(!enabledList.isEmpty()) {
									actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>Enabled protocols : </b>" + enabledList.toString().replace("[", "").replace("]", "") + "</div>");
								}
								if(!disabledList.isEmpty()) {
									actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>Disabled protocols : </b>" + disabledList.toString().replace("[", "").replace("]", "") + "</div>");
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {	
								// The password itself is never shown: a Password option prints a
								// fixed mask, and any PasswordType other than 'ownPassword' prints
								// the random-password notice. The three account flags each print
								// one of two localized sentences depending on whether their value
								// parses as true.
								for(FcOption input: multipleInputs)
								{
									if (input.getLabel().equalsIgnoreCase("Password")) {
										actionInputValue.append("<div>"+rb.getString("admp.common.attrib_disp_name.password")+" : *****</div>");
									} else if(input.getLabel().equalsIgnoreCase("PasswordType")) {
										if(!input.getValue().equalsIgnoreCase("ownPassword")) {
											actionInputValue.append("<div>"+rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.random_password_selected")+"</div>");
										}
									} else if (input.getLabel().equalsIgnoreCase("UserMustChangePwd")) {
										if (Boolean.parseBoolean(input.getValue())) {
											actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.pwd_change_at_next_logon")+"</div>");
										} else {
											actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.need_not_change_pwd_at_next_logon")+"</div>");
										}
									} else if (input.getLabel().equalsIgnoreCase("CantChangePwd")) {
										if (Boolean.parseBoolean(input.getValue())) {
											actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_cant_change_password")+"</div>");
										} else {
											actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_can_change_password")+"</div>");
										}
									}else if (input.getLabel().equalsIgnoreCase("PwdNeverExpires")) {
										if (Boolean.parseBoolean(input.getValue())) {
											actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_never_expires")+"</div>");
										} else {
											actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_will_expires")+"</div>");
										}
									}
								}
								actionInputValue.append("<div class=\"clearboth\"></div>");
							}
							else if(taskId.compareTo(WorkFlowUtil.ENABLE_AUTO_REPLY_ID) == 0 || taskId.compareTo(WorkFlowUtil.O365_AUTO_REPLY_ID) == 0) {
								for(FcOption input: multipleInputs)
								{
									// Each recognised option prints its localized label and an
									// enabled/disabled or yes/no text. IsSendAutoReply counts as
									// enabled only for the value 'send'; the other three options
									// only for 'true'.
									if(input.getLabel().equalsIgnoreCase("IsSendAutoReply")) {
										actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.mgmt.user_automation.auto_reply.inside_msg")+" : ");
										if(input.getValue().equalsIgnoreCase("send")) {
											actionInputValue.append(rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled") + "</div>");
										} else {
											actionInputValue.append(rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled") + "</div>");
										}
									}
									else if(input.getLabel().equalsIgnoreCase("IsSendOutsideMsg")) {
										actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.mgmt.user_automation.auto_reply.outside_msg")+" : ");
										if(input.getValue().equalsIgnoreCase("true")) {
											actionInputValue.append(rb.getString("admp.ad_explorer.view_props.user.common.statmsg.enabled") + "</div>");
										} else {
											actionInputValue.append(rb.getString("admp.ad_explorer.view_props.user.common.statmsg.disabled") + "</div>");
										}
									}
									else if(input.getLabel().equalsIgnoreCase("IsAutoReplyTimeBased")) {
										actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.mgmt.user_automation.auto_reply.inputs.scheduled_reply")+" : ");
										if(input.getValue().equalsIgnoreCase("true")) {
											actionInputValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.yes") + "</div>");
										} else {
											actionInputValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.no") + "</div>");
										}
									}
								    else if(input.getLabel().equalsIgnoreCase("IsSendExcludeSenders")) {
										actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts")+" : ");
										if(input.getValue().equalsIgnoreCase("true")) {
											actionInputValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.yes") + "</div>");
										} else {
											actionInputValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.no") + "</div>");
										}
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0 || taskId.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0 ||
									taskId.compareTo(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID) == 0 || taskId.compareTo(WorkFlowUtil.CONTACT_REMOVEFROM_GROUP_ACTION_ID) == 0 ||
									taskId.compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) == 0 || taskId.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0 ||
									taskId.compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) == 0 || taskId.compareTo(WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID) == 0 ||
									taskId.compareTo(WorkFlowUtil.ADD_USER_TO_O365_GROUP) == 0 || taskId.compareTo(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP) == 0 ||
									taskId.compareTo(WorkFlowUtil.ADD_GROUP_TO_O365_GROUP) == 0) {
								// An isRemoveAllGroup option set to true replaces the group list
								// with the remove-from-group text; every other option's label is
								// taken as a group name and escaped. Six group options, for
								// example, exceed the limit of 4, so ' ...' follows the trimmed
								// list.
								for(FcOption input: multipleInputs)
								{
									if(input.getLabel().equalsIgnoreCase("isRemoveAllGroup")) {
										isRemoveFromGroup = Boolean.parseBoolean(input.getValue());
									} else {
										modifyGroupNameList.add(ClientUtil.htmlEscape(input.getLabel()));
									}
								}
								if(isRemoveFromGroup) {
									actionInputValue.append(rb.getString("admp.auto.create_auto.text.remove_from_group"));
								} else {
									actionInputValue.append(StrUtil.getStringFromList(modifyGroupNameList, OBJECTLIST_TRIM_SIZE));
									if(modifyGroupNameList.size() > OBJECTLIST_TRIM_SIZE) {
										actionInputValue.append(" ...");
									}
								}
							}
							else if(taskId.equals(WorkFlowUtil.REMOVE_O365_LICENSES_ID) || taskId.equals(WorkFlowUtil.ASSIGN_O365_LICENSES_ID)) {
								// selectedO365Licenses holds a JSON object whose
								// accountSKUDetailsList entries carry IS_SELECTED and
								// ACCOUNT_SKU_DISP_VAL, and an isRemoveAllO365License option of
								// true switches to the clear-all text. Only entries with
								// IS_SELECTED true are listed; with a limit of 1, three selected
								// licenses are passed to getStringFromList with 1 and then get '
								// ...'.
								for(FcOption fcoption: multipleInputs) {
									if(fcoption.getLabel().equalsIgnoreCase("selectedO365Licenses")) {
										o365Licenses = fcoption.getValue();
									}else if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllO365License")) {
										isRemoveAllO365Licenses = Boolean.valueOf(fcoption.getValue());
									}
								}
								if(isRemoveAllO365Licenses) {
									actionInputValue.append(rb.getString("admp.auto.create_auto.text.clear_all_licenses"));
								} else {
									ArrayList<String> licenseList = new ArrayList<>();
									JSONObject inputJsonObj = new JSONObject(o365Licenses);
									JSONArray licArray = inputJsonObj.getJSONArray("accountSKUDetailsList");
									for (int j = 0; j < licArray.length(); j++) {
										JSONObject licJson = licArray.getJSONObject(j);
										if (licJson.getBoolean("IS_SELECTED")) {
											licenseList.add(licJson.getString("ACCOUNT_SKU_DISP_VAL"));
										}
									}
									actionInputValue.append(StrUtil.getStringFromList(licenseList, LICENSELIST_TRIM_SIZE));
									if (licenseList.size() > LICENSELIST_TRIM_SIZE) {
										actionInputValue.append(" ...");
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER) == 0) {
								// Only the o365Domain and isDirSyncEnabled options are shown, each
								// escaped after a bold label.
								for(FcOption fcOption : multipleInputs) {
									if(fcOption.getLabel().equalsIgnoreCase("o365Domain")) {
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>O365Domain : </b>" + ClientUtil.htmlEscape(fcOption.getValue()));
									}else if(fcOption.getLabel().equalsIgnoreCase("isDirSyncEnabled")) {
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>isDirSync Enabled : </b>" + ClientUtil.htmlEscape(fcOption.getValue()));
									}									
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.DISABLE_DELETE_MAILBOX_ACTION_ID) == 0) {
								// Each non-empty option prints one line: 'disconnect' and 'delete'
								// choose their own texts, and any other value uses the
								// disable-mailbox text.
								for(FcOption fcOption : multipleInputs) {
									if(!fcOption.getValue().equals("")) {
										String text= rb.getString("admp.workflow.view_request.text.disable_mailbox");
										if(fcOption.getValue().equalsIgnoreCase("disconnect")) {
											text= rb.getString("admp.workflow.view_request.text.disconnect_mailbox");
										}
										else if(fcOption.getValue().equalsIgnoreCase("delete")) {
											text= rb.getString("admp.workflow.view_request.text.delete_mailbox");
										}
										actionInputValue.append("<div>"+text+"</div>");
									}
								}   
							}
							else if(taskId.compareTo(WorkFlowUtil.MOVE_FOLDER_ACTION_ID) == 0) {
								// Non-empty values are concatenated with no separator, except that
								// a retain option of 'true' adds a space and the retain-copy text;
								// a retain option with any other value adds nothing.
								String val = "";
								for(FcOption fcOption : multipleInputs)
								{
									if(!fcOption.getValue().equals(""))
									{
										String text = fcOption.getLabel();      
										if(text.equalsIgnoreCase("retain")){
											if(fcOption.getValue().equalsIgnoreCase("true")){
												val= val+" "+rb.getString("admp.mgmt.user_mgmt.move_homefolders.input.retain_copy");
											}
										}
										else{
											val= val+ClientUtil.htmlEscape(fcOption.getValue());
										}
									}
								}   
								actionInputValue.append("<div class=\"flLeft PaddingRight10 \">" + val  + "</div>");
							}
							else if(taskId.compareTo(WorkFlowUtil.CREATE_MAILBOX_ACTION_ID) == 0) {
								// The mailFormat, serverName and mailBoxStore options each print
								// an escaped value under a fixed English label taken from
								// concateMsg by position; other options are ignored.
								String concateMsg[] = {"Mail Alias Name" , "Exchange Server" , "Mailbox Store"};
								String val = "";
								for(FcOption fcOption : multipleInputs)
								{
									String label = fcOption.getLabel();
									if(label.equalsIgnoreCase("mailFormat")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + concateMsg[0] + "</b> : " + val + "</div>");
									}
									else if(label.equalsIgnoreCase("serverName")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + concateMsg[1] + "</b> : " + val + "</div>");
									}
									else if(label.equalsIgnoreCase("mailBoxStore")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + concateMsg[2] + "</b> : " + val + "</div>");
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0) {
								// Same pattern for the photo action: format and attributeName
								// print under the two fixed labels, in the order the options
								// arrive.
								String concateMsg[] = {"Selected format" , "Selected attribute"};
								String val = "";
								for(FcOption fcOption : multipleInputs)
								{
									String label = fcOption.getLabel(); 
									if(label.equalsIgnoreCase("format")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + concateMsg[0] + "</b> : " + val + "</div>");
									}
									else if(label.equalsIgnoreCase("attributeName")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + concateMsg[1] + "</b> : " + val + "</div>");
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) == 0) {
								// Prints the localized 'Template' label, then the escaped option
								// values trimmed at 4 with an ellipsis when longer.
								ArrayList notifyTemplateList = new ArrayList();
								actionInputValue.append("<span class=\"blacktxtbold\">");
								actionInputValue.append(rb.getString("admp.workflow.requests.text.template") + " : </span>");
								for(FcOption fcOption : multipleInputs)
								{
									notifyTemplateList.add(ClientUtil.htmlEscape(fcOption.getValue()));
								}
								actionInputValue.append(StrUtil.getStringFromList(notifyTemplateList, OBJECTLIST_TRIM_SIZE));
								if(notifyTemplateList.size() > OBJECTLIST_TRIM_SIZE) {
									actionInputValue.append(" ...");
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.ACCOUNT_EXPIRES_ACTION_ID) == 0)
							{
								// The type option must come before the value option, because type
								// is read into a local that starts empty; a value seen before any
								// type is shown as a custom date. With type NDays, the values -1,
								// 0, 1, 7 and 30 map to fixed localized phrases, and any other
								// number, for example 14, prints as 'next N days' with the value
								// HTML-encoded.
								String type="";
								for (FcOption fcOption : multipleInputs) {
									if(fcOption.getLabel().equalsIgnoreCase("type")){
										type=fcOption.getValue();
									}
									else if (fcOption.getLabel().equalsIgnoreCase("value"))
									{
										String value = fcOption.getValue();
										if (type.equalsIgnoreCase("NDays"))
										{
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("-1","admp.mgmt.user_mgmt.enab_dis_users.input.never");
											map.put("0","admp.common.matching_criteria.today");
											map.put("1","admp.common.matching_criteria.tomorrow");
											map.put("7","admp.common.matching_criteria.next_7_days");
											map.put("30","admp.common.matching_criteria.next_30_days");
											
											if(map.containsKey(value)) {
												actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" +rb.getString("admp.common.attrib_disp_name.account_expiry_time")+ "</b> : " + rb.getString(map.get(value)) + "</div>");
											} else {
												actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" +rb.getString("admp.common.matching_criteria.next_no_of_days")+ "</b> : " + ADMPEncoder.encodeHTML(value) +" " + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days") + "</div>");
											}
										} else {
											actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" +rb.getString("admp.common.matching_criteria.custom_date_with_time")+ "</b> : " + ADMPEncoder.encodeHTML(value)+ "</div>");
										}
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.ENABLE_LITIGATION_HOLD_ID) == 0) {
								// Owner and duration options print escaped under their localized
								// labels; other options are ignored.
								String val = "";
								for(FcOption fcOption : multipleInputs)
								{
									String label = fcOption.getLabel();
									if(label.equalsIgnoreCase("litigationHoldOwner")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.report.o365.lit_hold_owner") + "</b> : " + val + "</div>");
									}
									else if(label.equalsIgnoreCase("litigationHoldDuration")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.report.o365.lit_hold_duration") + "</b> : " + val + "</div>");
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.ENABLE_LYNC_ACTION_ID) == 0) {
								// Server name and SIP format options print escaped under localized
								// labels; the concateMsg array here is not read.
								String concateMsg[] = {"Lync Server" , "SIP Format"};
								String val = "";
								for(FcOption fcOption : multipleInputs)
								{
									String label = fcOption.getLabel();
									if(label.equalsIgnoreCase("lyncServerName")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.lync_server") + "</b> : " + val + "</div>");
									}
									else if(label.equalsIgnoreCase("sipFormat")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.admin.custom_settgs.naming_formt.text.sip_format") + "</b> : " + val + "</div>");
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0)
							{
								// Hiding shows as enabled when the input's own value is '1' or the
								// first option's value is '1'; with no options only the input
								// value decides.
								if(inputDetails.equalsIgnoreCase("1") || (multipleInputs.size()>0 && multipleInputs.get(0).getValue().equalsIgnoreCase("1")))
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");
								}
								else
								{
									actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");
								}
							} 
							else if(taskId.compareTo(WorkFlowUtil.DISABLE_DELETE_REMOTE_MAILBOX_ACTION_ID) == 0) {
								// A disableRemoteMailbox value parsing as true prints the disable
								// label, any other value the delete label, both followed by a
								// literal 'true'; archiveMailbox prints its escaped value.
								String val = "";
								for(FcOption fcOption : multipleInputs)
								{
									String label = fcOption.getLabel();
									if(label.equalsIgnoreCase("disableRemoteMailbox")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										if(Boolean.valueOf(val)) {
											actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable_common") + "</b> : " + "true" + "</div>");
										} else {
											actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_delete_common") + "</b> : " + "true" + "</div>");
										}
									}
									else if(label.equalsIgnoreCase("archiveMailbox")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_archive_disable") + "</b> : " + val + "</div>");
									}
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.M365_MAIL_FORWARDING_ACTION_ID) == 0) {
								// The three forwarding options each print their escaped value
								// under a localized label, in the order the options arrive.
								String val = "";
								for(FcOption fcOption : multipleInputs)
								{
									String label = fcOption.getLabel();
									if(label.equalsIgnoreCase("forwardToOption")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_to_option") + "</b> : " + val + "</div>");
									}
									else if(label.equalsIgnoreCase("forwardAddressName")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_address") + "</b> : " + val + "</div>");
									}
									else if(label.equalsIgnoreCase("deliverToMailboxAndForward")) {
										val= ClientUtil.htmlEscape(fcOption.getValue());
										actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward") + "</b> : " + val + "</div>");
									}
								}
							}
							else if(taskId.compareTo(6001L) == 0) {
								String val = "";
								FcOption fcOption = multipleInputs.get(0);
								IMDataTemplate OrchestrationTemplate= new IMDataTemplate( Long.valueOf(fcOption.getValue().toString()));
								actionInputValue.append("<span class=\"blacktxtbold\">");
								actionInputValue.append(rb.getString("admp.workflow.requests.text.template") + " : </span>");
								if(OrchestrationTemplate != null )
								{
									actionInputValue.append(ClientUtil.htmlEscape(rb.getString(OrchestrationTemplate.getTemplateName())));
								}
							}
							else if(taskId.compareTo(WorkFlowUtil.MODIFY_MANAGED_BY_OF_COMPUTERS) == 0){
								// Prints every option label except addReportObjs and
								// dataSourceType, escaped and joined with no separator.
								for (FcOption fcOption : multipleInputs) {
									if (!fcOption.getLabel().equalsIgnoreCase("addReportObjs") && !fcOption.getLabel().equalsIgnoreCase("dataSourceType")) {
										actionInputValue.append(ClientUtil.htmlEscape(fcOption.getLabel()));
									}
								}
							}
							else {
								// Fallback for other multi-valued actions: only values of
								// Container options are shown.
								for(FcOption fcOption : multipleInputs)
								{
									if(fcOption.getLabel().equalsIgnoreCase("Container")) {
										actionInputValue.append(ClientUtil.htmlEscape(fcOption.getValue()));
									}
								}
							}
						} else {
							// Template-based create and modify actions store a layout id as their
							// single value. An empty or null value is replaced by the default
							// layout id of the user-creation template category, which is also
							// written back through updateTemplateId, before the layout name is
							// looked up.
							if(taskId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || taskId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ||
									taskId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || taskId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 ||	taskId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0){
								if(inputDetails == null || inputDetails.equals("")) {
									String newInputDetails = FcDefaultLayoutHandler.getDefaultLayoutId(FcExecuteActionConstants.userCreationTemplateCategoryId, true).toString();
									Long singleInputId = admpInput.getSingleInputId();
									updateTemplateId(singleInputId, newInputDetails);
									inputDetails=newInputDetails;
		    					}
								// The stored or defaulted value must parse as a long layout id;
								// the name is localized and escaped before display.
								String templateName = FcLayoutViewHandler.getLayoutName(new Long(inputDetails), rb);
								actionInputValue.append("<span class=\"blacktxtbold\">");
								actionInputValue.append(rb.getString("admp.workflow.requests.text.template") + " : </span>");
								actionInputValue.append(ClientUtil.htmlEscape(templateName));
							}else if(taskId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0)
							{
								if(inputDetails.equalsIgnoreCase("1")){
									actionInputValue.append("<div>"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");
								}
								else
									actionInputValue.append("<div>"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");
							}else if(taskId.compareTo(WorkFlowUtil.MAILBOX_CONVERSION_ACTION_ID) == 0)
							{
								actionInputValue.append("<div>Type : "+ClientUtil.htmlEscape(admpInput.getValue())+"</div>");
								
							} 
							
							else {
								// Any other single value is shown escaped as it stands.
								actionInputValue.append(ClientUtil.htmlEscape(admpInput.getValue()));
							}	
						}
					}
					// A task with no rendered input shows '-', which is also the marker tested
					// below for isMoreExists.
					if(actionInputValue.length() == 0) {
						actionInputValue.append("-");
					}
					HashMap value = new HashMap();
					value.put("TASK_NAME", admpTask.getTaskName());
					value.put("INPUT_DETAILS", actionInputValue.toString());
					values.add(value);
					if(!((String) value.get("INPUT_DETAILS")).equalsIgnoreCase("-")) {
						isMoreExists = true;
					}
				}
				table.put("values", values);
				tableList.add(table);
				// Only the first task set supplies valueStr, the short text shown in the cell
				// itself.
				if(i == 0) {
					valueStr = taskString.toString();
				}
			}
			//To check input details availability, if more not specified
			if(isMoreExists == false) {
				// Fallback when every input rendered as '-': the details view still counts as
				// having more if the first set listed tasks and some table holds more than its
				// values entry, that is, a title. A time-based set with a delay has title and
				// values, so its size of 2 passes.
				for(int j = 0; j < tableList.size(); j++) {
					HashMap table = (HashMap) tableList.get(j);
					if(!valueStr.equalsIgnoreCase("-") && table.size() > 1) {
						isMoreExists = true;
						break;
					}
				}
			}
			
			// The three keys are put only after all sets are processed, so an exception anywhere
			// above, such as unparsable option JSON, returns an empty map.
			taskDetails.put("valueStr", valueStr);
			taskDetails.put("tableList", tableList);
			taskDetails.put("isMoreExists", isMoreExists);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskDetails;
	}

	/**
	 * Loads the advanced criteria details of a schedule, ordered by PROCESSING_ORDER ascending, as
	 * JSON objects of column, match criteria, process criteria, value, order and level. They are
	 * put under configDetails only when the stored DATASOURCE_TYPE equals configType ignoring
	 * case. Query failures propagate to the caller; only the type check is guarded.
	 */
	public static void getExixtingAdvncConfDetails(Long scheduleId, JSONObject json, String configType) throws Exception {
		SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteriaDetails"));
		critQuery.addSelectColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "*"));
		critQuery.addSelectColumn(Column.getColumn("AutoIntegAdvancCriteria", "*"));
		critQuery.addSortColumn(new SortColumn(Column.getColumn("AutoIntegAdvancCriteriaDetails", "PROCESSING_ORDER"), true));
		Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "SCHEDULE_ID"), scheduleId, 0);
		critQuery.addJoin(new Join("AutoIntegAdvancCriteriaDetails", "AutoIntegAdvancCriteria",
				new String[] { "CRITERIA_ID" }, new String[] { "CRITERIA_ID" }, Join.INNER_JOIN));
		critQuery.setCriteria(criteria);
		DataObject obj = DataAccess.get(critQuery);
		int rowCount = 1;
		JSONArray jsonArray = new JSONArray();
		if (obj != null) {
			Iterator it = obj.getRows("AutoIntegAdvancCriteriaDetails");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				JSONObject details = new JSONObject();
				details.put("columnNameSelect", r.get("COLUMN_NAME").toString());
				details.put("matchCriteriaId", r.get("MATCH_CRITERIA").toString());
				details.put("processMatchCriteria", r.get("PROCESS_MATCH_CRITERIA").toString());
				details.put("conditionFieldValue", r.get("COLUMN_VALUE").toString());
				details.put("processingOrder", r.get("PROCESSING_ORDER").toString());
				details.put("processingLevel", r.get("PROCESSING_LEVEL").toString());
				jsonArray.put(details);
			}
		}
		try {
			// If the type cannot be read, for example because obj is null, the exception is caught
			// and json is left without configDetails.
			String originalDataType = obj.getFirstValue("AutoIntegAdvancCriteria", "DATASOURCE_TYPE").toString();
			if (configType.equalsIgnoreCase(originalDataType)) {
				json.put("configDetails", jsonArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each report of a scheduled request, collects its id, localized name and serialized
	 * filter configuration, then lets ReportInputUtil fill component data, localized when rb is
	 * given. Report names and filter configs use the request's own bundle, not rb. Because retJson
	 * is filled only after the loop, a failure inside it returns an empty object.
	 */
	public static JSONObject getReportInputDetails(ScheduledRequest robo, Long loginId, AdventNetResourceBundle rb){
		JSONObject retJson = new JSONObject();
		try{
			JSONArray selectedReportsDetail = new JSONArray();
			JSONArray selectedReportIds = new JSONArray();
			JSONArray selectedReportNames = new JSONArray();
			ArrayList selReports = robo.getReportIDS();
			for (Object reports : selReports) { 
				Hashtable report = (Hashtable)reports;
				Integer reportID = (Integer)report.get("report_id");
				selectedReportIds.put(reportID);
				DataObject obj = ReportHandler.getReportDetails(reportID);
				Row r = obj.getFirstRow("ADSMReports");
				String reportName = robo.getRb().getString((String)r.get("REPORT_NAME"));
				selectedReportNames.put(reportName);
				ReportFilterConfig rfConfig = new ReportFilterConfig();
				rfConfig.setRb(robo.getRb());
				rfConfig.init(reportID, robo.getSchedulerId(), loginId);
				JSONObject rfConfigJson = rfConfig.serializeToJsonObject();
				// Each column filter receives its component values, and processMatchCriteria is
				// upper-cased; the first filter's value is then blanked, so 'and' becomes 'AND'
				// for later filters and '' for the first.
				if(rfConfigJson.has("columnFilterList")){
					JSONArray cfJsonArray = rfConfigJson.getJSONArray("columnFilterList");
					for(int i=0;i<cfJsonArray.length();i++){
						JSONObject curObj = cfJsonArray.getJSONObject(i);
						curObj.put("componentVals",AutomationUtil.getComponentDetails(curObj, robo.getDomainName(), loginId, robo.getRb()));
						curObj.put("processMatchCriteria", (curObj.getString("processMatchCriteria")).equalsIgnoreCase("") ? "" :curObj.getString("processMatchCriteria").toUpperCase());
						if(i==0){
							curObj.put("processMatchCriteria", "");
						}
					}
				}
				selectedReportsDetail.put(rfConfigJson);
			}
			retJson.put("reportList", selectedReportsDetail);
			retJson.put("selectedReportIds", selectedReportIds);
			retJson.put("selectedReportNames", selectedReportNames);
			if(rb != null) {
				ReportInputUtil.fillInputComponentsData(retJson, rb);
			} else {
				ReportInputUtil.fillInputComponentsData(retJson);
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		return retJson;
	}
	
	/**
	 * Copies the request's domain and OU choices into automationJson under four keys. Included OUs
	 * are keyed by domain name and carry name and path from the OU location lookup; excluded OUs
	 * are keyed by the domain's default naming context and carry only a name from the DN. Child-OU
	 * exclusions are copied as stored, also keyed by naming context. A failure leaves only
	 * selectedDomain written.
	 */
	public static void getDomainDetails(ScheduledRequest robo, JSONObject automationJson) {
		try{
			automationJson.put("selectedDomain", robo.getDomainName());
			JSONObject domainOUJson = new JSONObject(); 	
			Hashtable domainOUList = robo.getDomainOUList();
			Set<String> keys = domainOUList.keySet();
			for(String key : keys) {
				JSONArray containerArray = new JSONArray();
				ArrayList containerList = ((ArrayList)domainOUList.get(key));
				for(Object ouDN : containerList) {
					JSONObject ouDetails = new JSONObject();
					ouDetails.put("ouDN", ouDN);
					// Each included OU costs a location lookup against the domain's default naming
					// context.
					Properties prop = OUUtil.getOULocationProp(robo.getDomainName(), (String) ouDN, DomainUtil.getDefaultNamingContext(robo.getDomainName()));
					ouDetails.put("ouName", prop.getProperty("OU_NAME"));
					ouDetails.put("ouPath", prop.getProperty("OU_PATH"));
	                containerArray.put(ouDetails);
				}
				domainOUJson.put(key, containerArray);
			}
			JSONObject domainVsExcludeChildOuJSON = new JSONObject();
			Hashtable domainVsExcludeChildOuList = robo.getDomainExcludeOUList();
			keys = domainVsExcludeChildOuList.keySet();
			for(String key : keys) {
				JSONArray containerArray = new JSONArray();
				ArrayList containerList = ((ArrayList)domainVsExcludeChildOuList.get(key));
				for(Object ouDN : containerList) {
					JSONObject ouDetails = new JSONObject();
					ouDetails.put("ouDN", ouDN);
					ouDetails.put("ouName", DirectoryObjectUtil.getNameFromDN((String) ouDN));
	                containerArray.put(ouDetails);
				}
				// Keys change here from domain name to naming context, unlike domainVsOUList.
				domainVsExcludeChildOuJSON.put(DomainUtil.getDefaultNamingContext(key), containerArray);
			}
			Hashtable domainVsExcludeChildOU = robo.getDomainExcludeChildOUList();
			keys = domainVsExcludeChildOU.keySet();
			JSONObject domainVsExcludeChildOUArray = new JSONObject();
			for (String key : keys) {
				domainVsExcludeChildOUArray.put(DomainUtil.getDefaultNamingContext(key), domainVsExcludeChildOU.get(key));
			}
			automationJson.put("domainVsOUList", domainOUJson);
			automationJson.put("domainVsExcludeOUList", domainVsExcludeChildOuJSON);
			automationJson.put("domainVsExcludeChildOU", domainVsExcludeChildOUArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initial paging state for a module: the first page from 1 to the login's default range, with
	 * total count 0 and navigation off.
	 */
	public static JSONObject setPageNavigationData(String moduleName, Long loginId) {
		JSONObject jsonObj = new JSONObject();
		try {
			ArrayList rangeList = NavigateRangeUtil.getRangeListForModule(moduleName);
			Integer range = NavigateRangeUtil.getDefaultRange(moduleName, loginId);
			jsonObj.put("startIndex", 1);
			jsonObj.put("toIndex", range);
			jsonObj.put("rangeList", new JSONArray(rangeList));
			jsonObj.put("range", range);
			jsonObj.put("isMiniNav", false);
			jsonObj.put("totalCount", 0);
			jsonObj.put("isNavigate", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Column layout of the automation grid: a fixed actions column of 145px, then AUTOMATION_NAME,
	 * then the columns of the login's saved view or the module default when none is saved, each
	 * 180px, and finally a RUN_NOW column of 140px. OBJECT_TYPE gets an icon class column and
	 * REQUEST_ACTION is flagged to skip escaping.
	 */
	public static JSONArray getAutomationColumns(AdventNetResourceBundle rb, Long loginId) {
		JSONArray automationCols = new JSONArray();
		try {
			Long cvId = ColumnConfiguration.getCVId("MGMTAUTOMATION", loginId);
			if(cvId == null) {
				cvId = ColumnConfiguration.getDefaultCvId("MGMTAUTOMATION");
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
			col.put("IS_SORT", false);
			col.put("colWidth", "145px");
			automationCols.put(col);
			
			String remColWidth = "180px";
			
			col = new JSONObject();
			col.put("columnName", "AUTOMATION_NAME");
			col.put("columnDispName", rb.getString("admp.auto.automation.text.automation_name"));
			col.put("colWidth", remColWidth);
			col.put("IS_SORT", true);
			automationCols.put(col);
			
			for (int i = 0; i < viewColumnList.size(); i++) {
				HashMap columnProp = (HashMap) viewColumnList.get(i);
				col = new JSONObject();
				String columnName = (String) columnProp.get("COLUMN_NAME");
				col.put("columnName", columnName);
				col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
				col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
				col.put("colWidth", remColWidth);
				if (columnName.equalsIgnoreCase("OBJECT_TYPE")) {
					col.put("imgClassName", "OBJECT_ICN_CLASS");
				} else if (columnName.equalsIgnoreCase("REQUEST_ACTION")) {
					col.put("EXCLUDE_ESCAPE_HANDLE", true);
				}
				automationCols.put(col);
			}
			
			col = new JSONObject();
			col.put("columnName", "RUN_NOW");
			col.put("colWidth", "140px");
			col.put("columnDispName", rb.getString("admp.auto.automation.run_now"));
			col.put("isRunNow", rb.getString("admp.auto.automation.run_now"));
			col.put("IS_SORT", false);
			automationCols.put(col);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return automationCols;
	}
	
	/**
	 * Column layout of the policy grid with percentage widths: actions takes 10% and the
	 * configured columns share 90% by integer division, so 4 columns get 22% each and 2% stays
	 * unassigned. A view with no columns divides by zero; the exception is caught and only the
	 * actions column is returned.
	 */
	public static JSONArray getAutomationPolicyColumns(AdventNetResourceBundle rb, Long loginId) {
		JSONArray autoPolicyCols = new JSONArray();
		try {
			Long cvId = ColumnConfiguration.getCVId("AUTOMATIONPOLICY", loginId);
			if(cvId == null) {
				cvId = ColumnConfiguration.getDefaultCvId("AUTOMATIONPOLICY");
			}
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
			JSONObject col = new JSONObject();
			col.put("columnName", "actions");
			col.put("columnDispName", rb.getString("admp.admin.custom_settgs.naming_formt.text_actions"));
			col.put("IS_SORT", false);
			col.put("colWidth", "10%");
			autoPolicyCols.put(col);
			int remainingColWidth = 90/viewColumnList.size();
			String remColWidth = "" + remainingColWidth + "%";
			for(int i=0;i<viewColumnList.size();i++) {
				HashMap columnProp = (HashMap) viewColumnList.get(i);
				col = new JSONObject();
				String columnName = (String) columnProp.get("COLUMN_NAME");
				col.put("columnName", columnName);
				col.put("columnDispName", rb.getString((String) columnProp.get("DISPLAY_NAME")));
				col.put("IS_SORT", (Boolean) columnProp.get("IS_SORT"));
				col.put("colWidth", remColWidth);
				// Task columns open a details table of TASK_NAME and INPUT_DETAILS, the keys of
				// the value maps built by getTaskDetails.
				if(columnName.equalsIgnoreCase("InstantTask") || columnName.equalsIgnoreCase("TimeBasedTask")) {
					col.put("isMoreLink", true);
					col.put("linkResultView", "tableView");
					JSONArray tableCols = new JSONArray();
					JSONObject tableCol = new JSONObject();
					tableCol.put("columnName", "TASK_NAME");
					tableCol.put("columnDispName", rb.getString("admp.auto.auto_policy.view_policy.text.task_name"));
					tableCols.put(tableCol);
					tableCol = new JSONObject();
					tableCol.put("columnName", "INPUT_DETAILS");
					tableCol.put("columnDispName", rb.getString("admp.auto.auto_policy.view_policy.text.input_details"));
					tableCols.put(tableCol);
					col.put("tableCols", tableCols);
					col.put("isMultipleTableAvailable", true);
				} else if(columnName.equalsIgnoreCase("OBJECT_TYPE")) {
					col.put("imgClassName", "OBJECT_ICN_CLASS");
				}
				autoPolicyCols.put(col);
			}
		} catch(Exception e) { 
			e.printStackTrace();
		}
		return autoPolicyCols;
	}

	/**
	 * An automation stays editable unless one of its request rows still has no END_TIME. The
	 * default is true, so a failed lookup also allows editing.
	 */
	public static boolean isAutomationEditAccess(Long automationId) {
		boolean isEditAllow = true;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAutoRequests", "END_TIME"),null,QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutoRequests", crit);
			if(!dataObj.isEmpty()) {
				isEditAllow = false;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return isEditAllow;
	}

	/**
	 * Authorized only when the automation exists and its DOMAIN_NAME is in the login's domain
	 * list; a failure gives false.
	 */
	public static boolean isAutomationDomainAuthorized(Long automationId, Long loginId) {
		boolean isAuthorized = false;
		String domainName = "";
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomation", crit);
			if(!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSMAutomation");
				domainName = (String) row.get("DOMAIN_NAME");
				ArrayList<String> authDomainList = HDTDomainHandler.getDomainNamesList(loginId);
				if(authDomainList.contains(domainName)) {
					isAuthorized = true;
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return isAuthorized;
	}
	
	/**
	 * Builds, but does not add, a new ADSMAutomation row from the first such row in dataObject.
	 * The new name fills both AUTOMATION_NAME and SUBJECT, the copier becomes CREATED_BY and
	 * MODIFIED_TIME is the current epoch milliseconds; the other listed settings are copied as
	 * they are.
	 */
	public static Row copyAutomationRows(DataObject dataObject, Long scheduleId, String newAutoName, Long loginId) throws Exception {
		Row row = new Row("ADSMAutomation");
		Row existRow = dataObject.getRow("ADSMAutomation");
		row.set("SCHEDULE_ID", scheduleId);
		row.set("AUTOMATION_NAME", newAutoName);
		row.set("DESCRIPTION", existRow.get("DESCRIPTION"));
		row.set("OBJECT_TYPE", existRow.get("OBJECT_TYPE"));
		row.set("DOMAIN_NAME", existRow.get("DOMAIN_NAME"));
		row.set("TIME_SUMMARY", existRow.get("TIME_SUMMARY"));
		row.set("CREATED_BY", loginId);
		row.set("MODIFIED_TIME", System.currentTimeMillis());
		row.set("SUBJECT", newAutoName);
		row.set("CSV_LOCATION", existRow.get("CSV_LOCATION"));
		row.set("AUTOMATIC_EXECUTION_ENABLED", existRow.get("AUTOMATIC_EXECUTION_ENABLED"));
		row.set("IS_POLICYBASED_AUTOMATION", existRow.get("IS_POLICYBASED_AUTOMATION"));
		row.set("APPENDED_CSV_DATA", existRow.get("APPENDED_CSV_DATA"));
		row.set("CUSTOM_SCHEDULER", existRow.get("CUSTOM_SCHEDULER"));
		row.set("IS_NOTIFY_ENABLED", existRow.get("IS_NOTIFY_ENABLED"));
		row.set("EXCLUDE_OBJECTS", existRow.get("EXCLUDE_OBJECTS"));
		row.set("SYNC_OPTION", existRow.get("SYNC_OPTION"));
		return row;
	}
	
	/**
	 * Copies how an automation selects its actions. A policy-based automation must have a policy
	 * mapping row and copies request actions only when they exist; otherwise the request-actions
	 * row must exist. The new ADSMAutomationRequestActions row is added before copyReqActions
	 * runs, because that method reads AUTO_REQACTION_DETAILS_ID from the first such row of
	 * newdataObject.
	 */
	public static DataObject copyReqPolicy(DataObject existdataObject, DataObject newdataObject, Long existAutomationId, Long newAutomationId,
			boolean isPolicyBasedAutomation) throws Exception {
		if (isPolicyBasedAutomation) {
			Row reqActRow = existdataObject.getRow("ADSMAutomationPolicyMapping",
					new Criteria(new Column("ADSMAutomationPolicyMapping", "AUTOMATION_ID"), existAutomationId, QueryConstants.EQUAL));
			Row policyRow = new Row("ADSMAutomationPolicyMapping");
			policyRow.set("AUTOMATION_ID", newAutomationId);
			policyRow.set("AUTO_POLICY_ID", reqActRow.get("AUTO_POLICY_ID"));
			newdataObject.addRow(policyRow);

			reqActRow = existdataObject.getRow("ADSMAutomationRequestActions",
					new Criteria(new Column("ADSMAutomationRequestActions", "AUTOMATION_ID"), existAutomationId, QueryConstants.EQUAL));
			// Policy-based automations may have no request-actions row, in which case only the
			// policy mapping is copied.
			if (reqActRow != null) {
				Row mgmtActionRow = new Row("ADSMAutomationRequestActions");
				mgmtActionRow.set("AUTOMATION_ID", newAutomationId);
				mgmtActionRow.set("REQUEST_ACTION", reqActRow.get("REQUEST_ACTION"));
				newdataObject.addRow(mgmtActionRow);
				newdataObject = copyReqActions(newdataObject, existdataObject, (Long) reqActRow.get("AUTO_REQACTION_DETAILS_ID"));
			}
		} else {
			Row reqActRow = existdataObject.getRow("ADSMAutomationRequestActions",
					new Criteria(new Column("ADSMAutomationRequestActions", "AUTOMATION_ID"), existAutomationId, QueryConstants.EQUAL));
			Row mgmtActionRow = new Row("ADSMAutomationRequestActions");
			mgmtActionRow.set("AUTOMATION_ID", newAutomationId);
			mgmtActionRow.set("REQUEST_ACTION", reqActRow.get("REQUEST_ACTION"));
			newdataObject.addRow(mgmtActionRow);
			newdataObject = copyReqActions(newdataObject, existdataObject, (Long) reqActRow.get("AUTO_REQACTION_DETAILS_ID"));
		}
		return newdataObject;
	}
	
	/**
	 * Copies the source request action's input rows into dataObject, pointing them at the
	 * AUTO_REQACTION_DETAILS_ID of dataObject's first ADSMAutomationRequestActions row.
	 * Multi-valued inputs also copy their AutoReqActionMultiInputDetails rows, which reference the
	 * ACTION_SINGLE_INPUT_ID the new input row holds when created. The first getRow call only
	 * decides whether the loop runs.
	 */
	private static DataObject copyReqActions(DataObject dataObject, DataObject dObj, Long autoReqId) throws Exception {
		Row row = dataObject.getRow("ADSMAutomationRequestActions");
		Object newAutoReqId = row.get("AUTO_REQACTION_DETAILS_ID");
		Long singleActId = 0L;
		Object newSingleActId = null;
		Row newRow = null;
		row = dObj.getRow("AutoReqActionInputDetails", new Criteria(new Column("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), autoReqId,
				QueryConstants.EQUAL));
		if (row != null) {
			Iterator itr = dObj.getRows("AutoReqActionInputDetails", new Criteria(
					new Column("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), autoReqId, QueryConstants.EQUAL));
			while (itr.hasNext()) {
				row = (Row) itr.next();
				newRow = new Row("AutoReqActionInputDetails");
				newRow.set("AUTO_REQACTION_DETAILS_ID", newAutoReqId);
				newRow.set("VARIABLE_NAME", row.get("VARIABLE_NAME"));
				newRow.set("VALUE", row.get("VALUE"));
				newRow.set("IS_MULTIPLE_VALUE", row.get("IS_MULTIPLE_VALUE"));
				// IS_MULTIPLE_VALUE is unboxed here, so every input row must carry a non-null
				// flag.
				if ((Boolean) row.get("IS_MULTIPLE_VALUE")) {
					singleActId = (Long) row.get("ACTION_SINGLE_INPUT_ID");
					newSingleActId = newRow.get("ACTION_SINGLE_INPUT_ID");
					// The multi rows are looked up by the old input id and written against the new
					// row's id.
					Iterator multiItr = dObj.getRows("AutoReqActionMultiInputDetails", new Criteria(
							new Column("AutoReqActionMultiInputDetails", "ACTION_SINGLE_INPUT_ID"), singleActId, QueryConstants.EQUAL));
					while (multiItr.hasNext()) {
						row = (Row) multiItr.next();
						Row multiRow = new Row("AutoReqActionMultiInputDetails");
						multiRow.set("ACTION_SINGLE_INPUT_ID", newSingleActId);
						multiRow.set("CLIENT_VALUE", row.get("CLIENT_VALUE"));
						multiRow.set("SERVER_VALUE", row.get("SERVER_VALUE"));
						dataObject.addRow(multiRow);
					}
				}
				dataObject.addRow(newRow);
			}
		}
		return dataObject;
	}
	
	/**
	 * Copies every OU mapping of the old schedule to the new schedule, keeping OU and domain; rows
	 * are only added to newDataObject, not persisted.
	 */
	public static DataObject copyOUMapping(DataObject existdataObject, DataObject newDataObject, Long existScheduleId,
			Long newScheduleId) throws Exception {
		Criteria crit = new Criteria(new Column("ADSMSchedulersOUMapping", "SCHEDULE_ID"), existScheduleId, QueryConstants.EQUAL);
		Row row = existdataObject.getRow("ADSMSchedulersOUMapping", crit);
		Row newRow = null;
		if (row != null) {
			Iterator itr = existdataObject.getRows("ADSMSchedulersOUMapping", crit);
			while (itr.hasNext()) {
				row = (Row) itr.next();
				newRow = new Row("ADSMSchedulersOUMapping");
				newRow.set("SCHEDULE_ID", newScheduleId);
				newRow.set("OU_NAME", row.get("OU_NAME"));
				newRow.set("DOMAIN_NAME", row.get("DOMAIN_NAME"));
				newDataObject.addRow(newRow);
			}
		}
		return newDataObject;
	}
	
	
	/**
	 * Copies both exclusion tables column by column: every column except the two mapping id
	 * columns is copied, and SCHEDULE_ID is replaced with the new schedule, so any other column of
	 * those tables is carried over as is.
	 */
	public static DataObject copyOUExclMappings(DataObject existDataObject, DataObject newDataObject, Long existScheduleId,
			Long newScheduleId) throws Exception {
		Row newRow = null;
		Row row = null;
		Criteria crit = null;
		List tableList = Arrays.asList(new String[] {"ADSMSchedulersExcludeOUMapping", "ADSMSchedulersExclChildMapping"});
		Iterator listItr = tableList.iterator();
		while(listItr.hasNext()) {
			String tableName = (String)listItr.next();
			crit = new Criteria(new Column(tableName, "SCHEDULE_ID"), existScheduleId, QueryConstants.EQUAL);
			Iterator tableItr = existDataObject.getRows(tableName, crit);
			while (tableItr.hasNext()) {
				row = (Row) tableItr.next();
				List colNameList = row.getColumns();
				newRow = new Row(tableName);
				Iterator colItr = colNameList.iterator();
				while(colItr.hasNext()) {
					String colName = (String)colItr.next();
					// The two skipped names are the tables' own mapping id columns; a column with
					// either name is left unset in the new row.
					if(!(colName.equalsIgnoreCase("SCHEDULER_EXCLUDE_OU_MAPPING")) && !(colName.equalsIgnoreCase("SCHEDULER_EXCL_CHILD_MAPPING"))) {
						if(colName.equalsIgnoreCase("SCHEDULE_ID")) {
							newRow.set(colName, newScheduleId);
						}else {
						newRow.set(colName, row.get(colName));
						}
					}
				}
				newDataObject.addRow(newRow);
			}
		}
		return newDataObject;
	}
	
	/**
	 * Loads a schedule's data-source records on a new thread named AutomationThread and returns at
	 * once. Status is set to SAVING first and to COMPLETED in finally, even when the load fails.
	 * configType picks the source: four named types unless registered as custom applications, then
	 * integratedCSV, then external sources other than the two excluded database types, and
	 * everything else uses the database source.
	 */
	public static void datasourceTrigger(final Long automationId,final Long schId , final Long finalTemplateId, final Long loginId, final String domainName, final String configType, final int confId, final AdventNetResourceBundle rb, final String runNow) {
		// The external source list is read on the calling thread before the new thread starts.
		ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
        new Thread("AutomationThread") {
        	public void run() {
        		SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForAutomation();
        		try {
        		  runNowObj.updateScheduleStatus(loginId, schId,"SAVING","",""); 
        		  if (configType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(configType)) {
        			  // Each branch synchronises on its source class, so two triggers for the same
        			  // kind of source in this JVM load one after another, while different kinds
        			  // can load at the same time.
        			  synchronized (WorkdayInputDataSource.class) {
        				  WorkdayInputDataSource dataSource = new WorkdayInputDataSource(confId, schId, null);
                          dataSource.setDomainName(domainName);
                          dataSource.addCurrentRecordsToDB(automationId, schId, rb, finalTemplateId, domainName);
        			  }
        		 } else if (configType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(configType)) {
        			 synchronized (ZPeopleInputDataSource.class) {
        				 ZPeopleInputDataSource dataSource = new ZPeopleInputDataSource(confId, schId, null);
                          dataSource.setDomainName(domainName);
                          dataSource.addCurrentRecordsToDB(automationId, schId, rb, finalTemplateId, domainName);
        			 }
        		} else if (configType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(configType)) {
        			synchronized (UltiproInputDataSource.class) {
        				UltiproInputDataSource dataSource = new UltiproInputDataSource(confId, schId, null);
                        dataSource.setDomainName(domainName);
                        dataSource.addCurrentRecordsToDB(automationId, schId, rb, finalTemplateId, domainName);
        			}
                }else if(configType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(configType)){
                	synchronized(BambooHRInputDataSource.class){
                		BambooHRInputDataSource dataSource= new BambooHRInputDataSource(confId, schId, null);
                		dataSource.setDomainName(domainName);
                		dataSource.addCurrentRecordsToDB(automationId, schId, rb, finalTemplateId, domainName);
                	}
                } else if (configType.equalsIgnoreCase("integratedCSV")) {
                	// CSV and external sources get a ScheduledRequest built for the automation;
                	// the four named types receive null instead.
                	synchronized (CSVInputDataSource.class) {
                		ScheduledRequest robo = new ScheduledRequest(automationId, schId, rb);
                		CSVInputDataSource dataSource = new CSVInputDataSource(confId, schId, robo);
                		dataSource.setDomainName(domainName);
                		dataSource.addCurrentRecordsToDB(automationId, schId, rb, finalTemplateId, domainName); 
                	}
                } else if (externalSource != null && externalSource.contains(configType) && !configType.equalsIgnoreCase("oracle") && !configType.equalsIgnoreCase("mssql")) {
                	// External sources are matched by exact, case-sensitive list membership, while
                	// the two database exclusions ignore case.
                	synchronized (ADMPExternalHCMInputDataSource.class) {
                		ScheduledRequest robo = new ScheduledRequest(automationId, schId, rb);
                		ADMPExternalHCMInputDataSource dataSource = new ADMPExternalHCMInputDataSource(confId, schId, robo);
                		dataSource.setDomainName(domainName);
                		dataSource.addCurrentRecordsToDB(automationId, schId, rb, finalTemplateId, domainName); 
                	}
                } else {
                	// The database fallback uses the instance from getInstance and its no-argument
                	// load, without the domain, bundle or template passed to the other branches.
                	synchronized(DBInputDataSource.class){
                		DBInputDataSource dataSource = DBInputDataSource.getInstance(confId, schId, null);
                		dataSource.addCurrentRecordsToDB();
                	}
                }
        		  // Run Now starts only after the load has returned on this thread, and only when
        		  // runNow is exactly 'true' and the schedule has a task instance; the scheduler
        		  // then runs on its own SchedulerExecution thread.
        		  if (runNow != null && runNow.equals("true")) {
 					out.log(Level.INFO, "Run Now options selected.");
 					Long taskInstanceId = SchedulerUtil.getTaskInstanceId(schId);
 					Long taskId = SchedulerUtil.getTaskID("MgmtAutomation");
 					out.log(Level.INFO, "Going the run the scheduler for the instance " + taskInstanceId);
 					if (taskInstanceId != null) {
 						SchedulerExecution task = new SchedulerExecution(taskInstanceId, taskId, "MgmtAutomationThread");
 						task.start();
 					}
        		  }
        		} catch (Exception e) {
        			e.printStackTrace();
        		} finally {
        			// Runs on every path, so a failed load still leaves the status COMPLETED.
        			runNowObj.updateScheduleStatus(loginId, schId,"COMPLETED","",""); 
        		}
        	}
        }.start();
	}
	
	/**
	 * Copies a schedule's data-source mappings and advanced criteria to a new schedule inside
	 * newDataObject. For each mapping, a syncType of 0 also starts datasourceTrigger for the new
	 * schedule without Run Now, using the template id found by getTemplateValue in the source
	 * DataObject. Each advanced criteria row gets a new generated CRITERIA_ID and its detail rows
	 * are re-pointed to it.
	 */
	public static DataObject copyTPDataSourceConfigs(DataObject existdataObject, DataObject newDataObject, Long existScheduleId,Long newScheduleId, boolean isPolicyBasedAutomation,Long automationId,String domainName,Long syncType,Long loginId,AdventNetResourceBundle rb) throws Exception {
		Criteria crit = new Criteria(new Column("TPIntegrationScheduleMapping", "SCHEDULE_ID"), existScheduleId, QueryConstants.EQUAL);
		Row row = existdataObject.getRow("TPIntegrationScheduleMapping", crit);
		Row newRow = null;
		if (row != null) {
			Iterator itr = existdataObject.getRows("TPIntegrationScheduleMapping", crit);
			while (itr.hasNext()) {
				row = (Row) itr.next();
				newRow = new Row("TPIntegrationScheduleMapping");
				newRow.set("CONFIG_ID", row.get("CONFIG_ID"));
				newRow.set("SCHEDULE_ID", newScheduleId);
				newRow.set("CONFIG_TYPE", row.get("CONFIG_TYPE"));
				newRow.set("DATASOURCE_ID", row.get("DATASOURCE_ID"));
				newDataObject.addRow(newRow);
				String configType = (String)row.get("CONFIG_TYPE");
				Long schId = newScheduleId;
				
				// CONFIG_ID must be an Integer here; the cast unboxes it for the trigger.
				int confId = (int)row.get("CONFIG_ID");
				ArrayList externalSource = ADMPExternalHCMUtil.getExternalSources();
				Long finalTemplateId = getTemplateValue(existdataObject);
				
				// syncType is unboxed, so it must not be null; any other value copies the mapping
				// without starting a load.
				if(syncType==0) {
					datasourceTrigger(automationId, schId, finalTemplateId, loginId, domainName, configType, confId, rb, null);
				}
			}
		}
		crit = new Criteria(new Column("AutoIntegAdvancCriteria", "SCHEDULE_ID"), existScheduleId, QueryConstants.EQUAL);
		row = existdataObject.getRow("AutoIntegAdvancCriteria", crit);
		Row autoIntegAdvancCriteriaRow = null;
		if (row != null) {
			Iterator itr = existdataObject.getRows("AutoIntegAdvancCriteria", crit);
			while (itr.hasNext()) {
				row = (Row) itr.next();
				Long existingCritId = (Long)row.get("CRITERIA_ID");
				autoIntegAdvancCriteriaRow = new Row("AutoIntegAdvancCriteria");
				autoIntegAdvancCriteriaRow.set("CONFIG_ID", row.get("CONFIG_ID"));
				autoIntegAdvancCriteriaRow.set("DATASOURCE_TYPE", row.get("DATASOURCE_TYPE"));
				autoIntegAdvancCriteriaRow.set("SCHEDULE_ID", newScheduleId);
				newDataObject.addRow(autoIntegAdvancCriteriaRow);
				DataAccess.fillGeneratedValues(newDataObject);
				// The row just added carries its own generated CRITERIA_ID, so each criteria row
				// keeps its own details.
				Long newCriteriaId = (Long)autoIntegAdvancCriteriaRow.get("CRITERIA_ID");
				
				// Details are looked up by the old criteria id and written against the new one,
				// keeping value, match settings, order, level, attribute and component.
				crit = new Criteria(new Column("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), existingCritId, QueryConstants.EQUAL);
				row = existdataObject.getRow("AutoIntegAdvancCriteriaDetails", crit);
				Row autoIntegAdvancCriteriaDetailsRow = null;
				if(row != null) {
					Iterator autoIntegAdvancCriteriaDetailsItr = existdataObject.getRows("AutoIntegAdvancCriteriaDetails", crit);
					while (autoIntegAdvancCriteriaDetailsItr.hasNext()) {
						row = (Row) autoIntegAdvancCriteriaDetailsItr.next();
						autoIntegAdvancCriteriaDetailsRow = new Row("AutoIntegAdvancCriteriaDetails");
						autoIntegAdvancCriteriaDetailsRow.set("CRITERIA_ID", newCriteriaId);
						autoIntegAdvancCriteriaDetailsRow.set("COLUMN_NAME", row.get("COLUMN_NAME"));
						autoIntegAdvancCriteriaDetailsRow.set("COLUMN_VALUE", row.get("COLUMN_VALUE"));
						autoIntegAdvancCriteriaDetailsRow.set("MATCH_CRITERIA", row.get("MATCH_CRITERIA"));
						autoIntegAdvancCriteriaDetailsRow.set("PROCESSING_ORDER", row.get("PROCESSING_ORDER"));
						autoIntegAdvancCriteriaDetailsRow.set("PROCESSING_LEVEL", row.get("PROCESSING_LEVEL"));
						autoIntegAdvancCriteriaDetailsRow.set("PROCESS_MATCH_CRITERIA", row.get("PROCESS_MATCH_CRITERIA"));
						autoIntegAdvancCriteriaDetailsRow.set("ATTRIB_ID", row.get("ATTRIB_ID"));
						autoIntegAdvancCriteriaDetailsRow.set("COMPONENT_ID", row.get("COMPONENT_ID"));
						newDataObject.addRow(autoIntegAdvancCriteriaDetailsRow);
					}
				}
			}
		}
		return newDataObject;
	}
	
	/**
	 * Returns the VALUE of the first AutoReqActionInputDetails row whose VARIABLE_NAME is
	 * 'template', parsed as a long, searching every such row in the DataObject. The result stays 0
	 * when no row matches or reading or parsing fails.
	 */
	public static Long getTemplateValue(DataObject existdataObject) {
		Long templateId = 0L;
		try {
			Iterator itr = existdataObject.getRows("AutoReqActionInputDetails", (Criteria) null);
			Row row = null;
			while (itr.hasNext()) {
				row = (Row) itr.next();
				if (row.get("VARIABLE_NAME").equals("template")) {
					templateId = Long.parseLong((String) row.get("VALUE"));
					break;
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return templateId;
	}
	
	
	/**
	 * Lists sub categories that have at least one automation action, through the inner join,
	 * excluding the permission-management category, as maps of id, name and category.
	 */
	public static ArrayList<HashMap> getAutomationSubCategoryDetails() {
		ArrayList<HashMap> subCategoryList = new ArrayList<HashMap>();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ADSMRequestSubCategory"));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("ADSMRequestSubCategory", "CATEGORY"),
					WorkFlowUtil.WF_CATEGORY_PERMISSION_MANAGEMENT, QueryConstants.NOT_EQUAL));
			query.addJoin(new Join("ADSMRequestSubCategory", "AutomationActions", new String[] { "SUB_CATEGORY" },
					new String[] { "SUB_CATEGORY" }, Join.INNER_JOIN));
			DataObject dataObj = DataAccess.get(query);
			Iterator it = dataObj.getRows("ADSMRequestSubCategory");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				HashMap hash = new HashMap();
				hash.put("SUB_CATEGORY", r.get("SUB_CATEGORY"));
				hash.put("SUB_CATEGORY_NAME", r.get("SUB_CATEGORY_NAME"));
				hash.put("CATEGORY", r.get("CATEGORY"));
				subCategoryList.add(hash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subCategoryList;
	}
	
	/**
	 * Lists DBInputConfig entries of the given DB_TYPE as config_id, config_name and
	 * config_category; an unknown type gives an empty array.
	 */
	public static JSONArray getDBConfiguration(String dbType) {
		JSONArray dbConfigArray = new JSONArray(); 
		try {
			String tableName = "DBInputConfig";
			Table table = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(new Column(tableName, "DB_TYPE"), dbType, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows(tableName);
				while (it.hasNext()) {
					JSONObject configObject = new JSONObject();
					Row row = (Row) it.next();
					configObject.put("config_id", (Integer)row.get("CONFIG_ID"));
					configObject.put("config_name", (String)row.get("CONFIG_NAME"));
					configObject.put("config_category", (Integer)row.get("AUTOMATION_CATEGORY"));
					dbConfigArray.put(configObject);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dbConfigArray;
	}

	/**
	 * Reads every row of the named table without a filter, so the table needs CONFIG_ID,
	 * CONFIG_NAME and AUTOMATION_CATEGORY columns; the category is sent as a string.
	 */
	public static JSONArray getThirdPartyProductConfigs(String tableName) {
		JSONArray productConfigArray = new JSONArray(); 
		try {
			Table table = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			query.addSelectColumn(new Column(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows(tableName);
				while (it.hasNext()) {
					JSONObject configObject = new JSONObject();
					Row row = (Row) it.next();
					configObject.put("config_id", (Integer)row.get("CONFIG_ID"));
					configObject.put("config_name", (String)row.get("CONFIG_NAME"));
					configObject.put("config_category", row.get("AUTOMATION_CATEGORY").toString());
					productConfigArray.put(configObject);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return productConfigArray;
	}

	/**
	 * Same JSON shape for one external app instance; CONFIG_ID is stored as a Long and narrowed to
	 * int to match the other overloads.
	 */
	public static JSONArray getThirdPartyProductConfigs(Long appInstanceId) {
		JSONArray productConfigArray = new JSONArray(); 
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalAppConfigurations", "APP_INSTANCE_ID"), appInstanceId , QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalAppConfigurations", criteria);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows("ADSMExternalAppConfigurations");
				while (it.hasNext()) {
					JSONObject configObject = new JSONObject();
					Row row = (Row) it.next();
					configObject.put("config_id", ((Long)row.get("CONFIG_ID")).intValue());
					configObject.put("config_name", (String)row.get("CONFIG_NAME"));
					configObject.put("config_category", row.get("AUTOMATION_CATEGORY").toString());
					productConfigArray.put(configObject);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return productConfigArray;
	}
	
	/**
	 * Filters on ADSMExternalApps.APP_TYPE being '2' or '9' while reading rows back from
	 * tableName, so the named table has to be the one those criteria columns refer to.
	 */
	public static JSONArray getAllCustomAppDetails(String tableName) {
		JSONArray customAppArray = new JSONArray(); 
		try {
			Table table = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria cri = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"),
					Character.valueOf('2'), QueryConstants.EQUAL);
					cri = cri.or(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"),
					Character.valueOf('9'), QueryConstants.EQUAL));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(cri);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()){
				Iterator it = dataObject.getRows(tableName);
				while (it.hasNext()) {
					JSONObject detailsObject = new JSONObject();
					Row row = (Row) it.next();
					detailsObject.put("appId", (Long)row.get("APP_ID"));
					detailsObject.put("appName", (String)row.get("APP_NAME"));
					customAppArray.put(detailsObject);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return customAppArray;
	}
	/**
	 * Sets the MgmtAutomation scheduler of scheduleId to Status. When isSuccessiveTaskDisabled is
	 * 'true' or Status is 3, the same status goes to each time-based schedule reached through the
	 * automation's requests, skipping the main schedule. When Status is 3, or 4 with the flag
	 * 'true', SUCCESSIVE_TASK_DISABLED is stored: true only when the flag is 'true'. The flag must
	 * not be null.
	 */
	public static void enableDisableScheduler(Long scheduleId, int Status, String isSuccessiveTaskDisabled) {
		Long taskId = SchedulerUtil.getTaskID("MgmtAutomation");
		SchedulerHandler.enableDisableScheduler(scheduleId, taskId, Status);
		Long automationId = AutomationUtil.getAutomationId(scheduleId);
		if (isSuccessiveTaskDisabled.equalsIgnoreCase("true") || Status == 3) {
			Long successiveTaskId = SchedulerUtil.getTaskID("TimeBasedAutomation");
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
			query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[] { "AUTO_RAISED_ID" },
					new String[] { "AUTO_RAISED_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[] { "REQ_MONITOR_ID" },
					new String[] { "REQ_MONITOR_ID" }, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn( "ADSMAutoRequests", "AUTOMATION_ID" ), automationId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn( null, "*" ));
			try {
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				// The joins are left joins, so requests without monitor task sets add no rows
				// here; only linked task-set schedules are changed.
				Iterator iterator = dataObj.getRows("ADSMReqMonitorTaskSet");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long scheduleID = (Long) row.get("SCHEDULE_ID");
					if (!Objects.equals(scheduleID, scheduleId)) {
						SchedulerHandler.enableDisableScheduler(scheduleID, successiveTaskId, Status);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Status values other than 3 and 4 never touch the stored SUCCESSIVE_TASK_DISABLED flag.
		if (Status == 3 || (Status == 4 && isSuccessiveTaskDisabled.equalsIgnoreCase("true"))) {
			try {
				DataObject updateDO = CommonUtil.getPersistence().get("ADSMAutomation",
						new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId,
								QueryConstants.EQUAL));
				Row automationRow = updateDO.getFirstRow("ADSMAutomation");
				if (isSuccessiveTaskDisabled.equalsIgnoreCase("true")) {
					automationRow.set("SUCCESSIVE_TASK_DISABLED", Boolean.valueOf(isSuccessiveTaskDisabled));
				} else {
					automationRow.set("SUCCESSIVE_TASK_DISABLED", Boolean.valueOf(false));
				}
				updateDO.updateRow(automationRow);
				CommonUtil.getPersistence().update(updateDO);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes an automation's request links, successive-task schedules and external source
	 * history. With deleteHistoryRecords false, request maps and time-based schedules are limited
	 * to monitor task sets still yet to commit or started. Layout data of the request ids goes
	 * first, then their AutoRaisedToRequestMap rows, then ADSMTimeBasedAutomation rows by schedule
	 * id.
	 */
	public static void deleteAutomationAndAssociatedRequestDetails(Long automationId, boolean deleteHistoryRecords) {
		ArrayList<Long> autoRaisedIdList = new ArrayList<Long>();
		ArrayList<Long> reqIdList = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
		query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToReqMonitorMap", new String[] { "AUTO_RAISED_ID" },
				new String[] { "AUTO_RAISED_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AutoRaisedToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[] { "REQ_MONITOR_ID" },
				new String[] { "REQ_MONITOR_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("ADSMAutoRequests", "AutoRaisedToRequestMap", new String[] { "AUTO_RAISED_ID" },
				new String[] { "AUTO_RAISED_ID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn( "ADSMAutoRequests", "AUTOMATION_ID" ), automationId, QueryConstants.EQUAL);
		// The status filter sits on a left-joined table, so requests without a monitor task set
		// drop out of this first pass.
		if (!deleteHistoryRecords) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "EXECUTION_STATUS"),
					new Integer[] {
							WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT,
							WorkFlowUtil.TASKSET_SCHEDULER_STARTED }, QueryConstants.IN));
		}
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn( null, "*" ));
		ArrayList<Long> schedulerIdList = new ArrayList<Long>();
		try {
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObj.getRows("ADSMAutoRequests");
			while(iterator.hasNext()) {
				Row row = (Row) iterator.next();
				autoRaisedIdList.add((Long)row.get("AUTO_RAISED_ID"));
			}
			
			iterator = dataObj.getRows("ADSMReqMonitorTaskSet");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				schedulerIdList.add((Long) row.get("SCHEDULE_ID"));
			}
			
			iterator = dataObj.getRows("AutoRaisedToRequestMap");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				reqIdList.add((Long) row.get("REQUEST_ID"));
			}
			
			// Layout data is removed only when at least one request id was found.
			if(reqIdList.size() > 0) {
				WorkFlowUtil.deleteBulkLayoutData(reqIdList.toArray(new Long[reqIdList.size()]));
			}
			out.log(Level.INFO, "Delete the automation and its associated request details " + autoRaisedIdList);
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AutoRaisedToRequestMap", "AUTO_RAISED_ID"), autoRaisedIdList.toArray(), QueryConstants.IN));
 
 			out.log(Level.INFO, "Going to delete successive task scheduler details " + schedulerIdList);
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMTimeBasedAutomation", "SCHEDULE_ID"), schedulerIdList.toArray(), QueryConstants.IN));

			if (!deleteHistoryRecords) {
				autoRaisedIdList = new ArrayList<Long>();
				// The query keeps its joins; only the status filter is dropped, so the history
				// delete covers every auto-raised id of the automation in both modes.
				query.setCriteria(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL));
				dataObj = CommonUtil.getPersistence().get(query);
				iterator = dataObj.getRows("ADSMAutoRequests");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					autoRaisedIdList.add((Long) row.get("AUTO_RAISED_ID"));
				}
			}
			// History rows are keyed by AUTO_RAISED_ID in the table named by
			// ADMPExternalDSHistoryReportUtil.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(ADMPExternalDSHistoryReportUtil.EXTERNAL_DS_HISTORY_TABLE, "AUTO_RAISED_ID"), autoRaisedIdList.toArray(), QueryConstants.IN));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the two option groups shown when choosing what an automation runs: single tasks of
	 * the sub category, and policies of the same object type the login may use, each with its own
	 * divId and isPolicyBasedActions flag. Policies are fetched with a null domain, so no domain
	 * filter applies.
	 */
	public static JSONArray getAutomationRequestActionDetails(Integer subCategoryId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		JSONArray requestActionsList = new JSONArray();
		JSONArray policies = new JSONArray();
		JSONObject requestActions = new JSONObject();
		try {
			JSONArray requestTypeList = getRequestActionDetails(new Integer(subCategoryId), rb);
			requestActions.put("clientValue", rb.getString("admp.auto.automation.create_auto.text.select_task"));
			requestActions.put("isPolicyBasedActions", false);
			requestActions.put("divId", "MgmtActionsList");
			requestActions.put("childList", requestTypeList);
			requestActionsList.put(requestActions);
			
			// The same sub category number is matched against the policies' OBJECT_TYPE.
			ArrayList<HashMap<String,Object>> policyTypeList = getPolicies(new Integer(subCategoryId), null, rb, loginId);
			requestActions = new JSONObject();
			requestActions.put("clientValue", rb.getString("admp.auto.automation.create_auto.text.select_policy"));
			requestActions.put("divId", "AutomationPolicyList");
			requestActions.put("isPolicyBasedActions", true);
			for(HashMap policyObj : policyTypeList){
                JSONObject policy = new JSONObject(policyObj);
                policies.put(policy);
            }
			requestActions.put("childList", policies);
			requestActionsList.put(requestActions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestActionsList;
	}
	
	private static JSONArray getRequestActionDetails(Integer subCategory) {
		return getRequestActionDetails(subCategory, null);
	}
	
	/**
	 * Like getRequestTypes but returns JSON and keeps every action, with no hidden ids; a null
	 * subCategory sets no criteria at all.
	 */
	private static JSONArray getRequestActionDetails(Integer subCategory, AdventNetResourceBundle rb) {
		JSONArray requestTypes = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(AutomationConstants.ADSMWorkFlowActions));
			Criteria crit = null;
			if (subCategory != null) {
				crit = new Criteria(
						new Column(AutomationConstants.AutomationActions, "SUB_CATEGORY"),
						subCategory, QueryConstants.EQUAL);
			}
			query.addJoin(new Join(Table.getTable(AutomationConstants.ADSMWorkFlowActions), Table.getTable(AutomationConstants.AutomationActions),
							new String[] { "WF_ACTION_ID" }, new String[] { "WF_ACTION_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_ID"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "WF_ACTION_NAME"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "MGMT_ACTION_ID"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "CATEGORY"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "SUB_CATEGORY"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "DISPLAY_PRIORITY"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "COMPONENT_ID"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "IS_DOMAIN_SPECIFIC_FIELD"));
			query.addSelectColumn(Column.getColumn(AutomationConstants.AutomationActions, "DOMAIN_SPECIFIC_DP_CLASS"));
			query.addSortColumn(new SortColumn(Column.getColumn(AutomationConstants.AutomationActions, "DISPLAY_PRIORITY"), true));
			query.setCriteria(crit);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				JSONObject actionObj = new JSONObject();
				actionObj.put("ACTION_ID",dataSet.getValue("WF_ACTION_ID"));
				// ACTION_ID and ACTION_NAME are written first, then each column of
				// AUTOMATION_ACTION_DETAILS_COLUMNS from the same row.
				actionObj.put("ACTION_NAME", rb != null ? rb.getString(dataSet.getAsString("WF_ACTION_NAME")) : dataSet.getValue("WF_ACTION_NAME"));
				for (String columnName : AutomationConstants.AUTOMATION_ACTION_DETAILS_COLUMNS) {
					actionObj.put(columnName, dataSet.getValue(columnName));
				}
				requestTypes.put(actionObj);
			}  
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			    DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return requestTypes;
	}
	
	private static ArrayList<HashMap<String,Object>> getPolicies(int subCategory, String domainName) {
		return getPolicies(subCategory, domainName, null, null);
	}
	
	
	/**
	 * Lists policies of the given object type. A domain limits them to that domain or to
	 * all-domain policies with a null domain. With a bundle the name is localized; otherwise it is
	 * returned as stored.
	 */
	private static ArrayList<HashMap<String,Object>> getPolicies(int subCategory, String domainName, AdventNetResourceBundle rb, Long loginId) {
		HashMap<String,Object> policyDetails = null;
		ArrayList<HashMap<String,Object>> policyDetailsList = new ArrayList<HashMap<String,Object>>();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMAutomationPolicy", "OBJECT_TYPE"), subCategory, 0);
			if (domainName != null) {
				Criteria domainCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
				domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADSMAutomationPolicy", "DOMAIN_NAME"), null, QueryConstants.EQUAL));
				crit = crit.and(domainCriteria);
			}
			// Filter policies based on loginId
			if (loginId != null && !loginId.equals(1L)) {
				// A non-null loginId other than 1 keeps only policies created by or shared with
				// that login; a null loginId or 1 skips this filter.
				ArrayList sharedAutomationPolicyIds = getSharedAutomationPolicyList(loginId);
				Long[] sharedForMeAutoPolicyArray = new Long[sharedAutomationPolicyIds.size()];
				sharedForMeAutoPolicyArray = (Long[]) sharedAutomationPolicyIds.toArray(sharedForMeAutoPolicyArray);
				Criteria authorizedPoliciesCriteria = new Criteria(Column.getColumn("ADSMAutomationPolicy", "CREATED_BY"), loginId, QueryConstants.EQUAL);
				authorizedPoliciesCriteria = authorizedPoliciesCriteria.or(new Criteria(Column.getColumn("ADSMAutomationPolicy", "AUTO_POLICY_ID"), sharedForMeAutoPolicyArray, QueryConstants.IN));
				crit = crit.and(authorizedPoliciesCriteria);
			}
			
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMAutomationPolicy", crit);
			Iterator policyRowsIterator = dataObj.getRows("ADSMAutomationPolicy");
			if(rb != null) {
				while (policyRowsIterator.hasNext()) {
					Row policyRow = (Row)policyRowsIterator.next();
					policyDetails = new HashMap<String, Object>();
					policyDetails.put("ACTION_ID", policyRow.get("AUTO_POLICY_ID"));
					policyDetails.put("ACTION_NAME", rb.getString(policyRow.get("AUTO_POLICY_NAME").toString()));
					policyDetails.put("DOMAIN_NAME", policyRow.get("DOMAIN_NAME"));
					policyDetailsList.add(policyDetails);
				}
			} else {
				while (policyRowsIterator.hasNext()) {
					Row policyRow = (Row)policyRowsIterator.next();
					policyDetails = new HashMap<String, Object>();
					policyDetails.put("ACTION_ID", policyRow.get("AUTO_POLICY_ID"));
					policyDetails.put("ACTION_NAME", policyRow.get("AUTO_POLICY_NAME"));
					policyDetails.put("DOMAIN_NAME", policyRow.get("DOMAIN_NAME"));
					policyDetailsList.add(policyDetails);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();

		}
		return policyDetailsList;
	}
	
	/**
	 * Returns false only for a one-time run under the repeat_type_none key whose time is already
	 * past; any other key, an empty object or a parse failure returns true. Only the first key
	 * from the object's iterator is examined. The array holds date, hour and minute, so the parts
	 * d, '09' and '05' become 'd 09:05'.
	 */
	public static Boolean isValidTimeSummaryForAutomation(String timeSummary) {
	    try {
	    	JSONObject timeSummaryObj = new JSONObject(timeSummary);
	    	if(timeSummaryObj.length()>0) {
		    	String automationRunType = timeSummaryObj.keys().next();
		    	// Repeating schedules are never rejected here, whatever their start time.
		    	if (automationRunType.equalsIgnoreCase("admp.reports.sched_reports.sch_view.info.repeat_type_none")) {
		    		JSONArray jsonArray = (JSONArray) timeSummaryObj.get(automationRunType);
		    		String automationTime = jsonArray.getString(0)+" "+jsonArray.getString(1)+":"+jsonArray.getString(2);
		    		// "HH" is the 24-hour field. For example, "2024-01-05 13:30" parses as 1:30
		    		// PM.
		    		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		    		Date specifiedDate = format.parse(automationTime);
		    		Date currentDate = new Date();
		    		if(currentDate.after(specifiedDate)) {
		    			return false;
		    		}
		    			
		    	}
	    	}
	    }
	    catch (Exception ex) {
			ex.printStackTrace();
		}
	    return true;
	    
	}

	/**
	 * Names of enabled external apps whose APP_TYPE is one of the four listed codes; failures
	 * return the names read so far.
	 */
	public static ArrayList<String> getEnabledIntegrationAppNames() {		
		ArrayList<String> appNameList = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMExternalApps"));
			query.addSelectColumn(new Column("ADSMExternalApps","APP_ID"));
			query.addSelectColumn(new Column("ADSMExternalApps","APP_NAME"));
			query.addSelectColumn(new Column("ADSMExternalApps","IS_ENABLED"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), new char[] {'1', '2', '7', '9'}, QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMExternalApps", "IS_ENABLED"), true, QueryConstants.EQUAL));
			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("ADSMExternalApps");
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					String appName = (String) r.get("APP_NAME");
					appNameList.add(appName);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return appNameList;
	}

	/**
	 * True when an external app with exactly this name has APP_TYPE 1; failures give false.
	 */
	public static Boolean isDefaultAppPresent(String defaultAppName) {	
		Boolean isPresent = false;
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMExternalApps", "APP_NAME"), defaultAppName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), Long.valueOf(1L), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", crit);
			if(!dataObject.isEmpty()) {
				isPresent = true;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isPresent;		
	}
}

/*
 * Reads which requestors a JIT policy allows, and which entitlements or access templates a
 * requestor may ask for through enabled policies. Requestor lookups branch on the policy's
 * selection type. Specific users are read by joining the policy-to-table mapping to the
 * eligible-requestors table that JITEligibleRequestorsTableUtils names for reading, while a report
 * comes from the JIT policy adapter. Both results go into the "requestor" object of the response.
 * For eligibility, getJITPoliciesEligibleBaseQuery builds the query first, and
 * getJITPoliciesEligible then runs it with the same access type, turning each entitlement row into
 * JSON or handing access templates to the adapter.
 */
package com.calvodex.ads.fw.grc.handlers;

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
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.rest.resource.APIResourceField;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.table.bean.ADSSortObject;
import com.calvodex.ads.fw.common.table.bean.ADSSortObjectList;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.grc.adapters.JITPolicyAdapter;
import com.calvodex.ads.fw.grc.constants.JITConstants;
import com.calvodex.ads.fw.grc.exception.GRCError;
import com.calvodex.ads.fw.grc.models.JITPolicyDetails;
import com.calvodex.ads.fw.grc.registry.EntitlementCategoryRegistry;
import com.calvodex.ads.fw.grc.util.GRCUtils;
import com.calvodex.ads.fw.grc.util.JITEligibleRequestorsTableUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JITPolicyRequestorHandler {

	private static final Logger LOGGER = Logger.getLogger(JITPolicyRequestorHandler.class.getName());

	/**
	 * Selects the mapping rows of one policy, inner-joined on GENERATION_ID to the given eligible
	 * table, so only requestor rows of the mapped generation come back. The eligible table's
	 * UNIQUE_ID and GENERATION_ID get aliases prefixed with the table name, which keeps them apart
	 * from the mapping table's columns of the same names.
	 */
	public static DataObject getEligibleRequestersDataObject(Long jitPolicyId, String jitEligibleTableName, Persistence persistence) throws DataAccessException {
		SelectQuery userIdsQuery = new SelectQueryImpl(new Table("JITPolicyVsEligibleRequestorsTableMapping"));

		userIdsQuery.addJoin(new Join("JITPolicyVsEligibleRequestorsTableMapping", jitEligibleTableName, new String[] { "GENERATION_ID" }, new String[] { "GENERATION_ID" }, Join.INNER_JOIN));

		userIdsQuery.addSelectColumn(new Column("JITPolicyVsEligibleRequestorsTableMapping", "JIT_POLICY_ID"));
		userIdsQuery.addSelectColumn(new Column("JITPolicyVsEligibleRequestorsTableMapping", "UNIQUE_ID"));
		userIdsQuery.addSelectColumn(new Column("JITPolicyVsEligibleRequestorsTableMapping", "GENERATION_ID"));

		userIdsQuery.addSelectColumn(new Column(jitEligibleTableName, "UNIQUE_ID", jitEligibleTableName + "_UNIQUE_ID"));
		userIdsQuery.addSelectColumn(new Column(jitEligibleTableName, "GENERATION_ID", jitEligibleTableName + "_GENERATION_ID"));
		// The user identifier column comes from GRCUtils, and getJITPolicyVsEligibleRequesters
		// reads the same column name back from each row.
		userIdsQuery.addSelectColumn(new Column(jitEligibleTableName, GRCUtils.getUserIdentifier("JITPolicyVsEligibleRequestors")));
		userIdsQuery.setCriteria(new Criteria(Column.getColumn("JITPolicyVsEligibleRequestorsTableMapping", "JIT_POLICY_ID"), jitPolicyId, QueryConstants.EQUAL));

		return persistence.get(userIdsQuery);

	}

	/**
	 * Fills responseData for the policy's requester selection type; any type other than
	 * SPECIFIC_USERS or USER_REPORT leaves it untouched. responseData must already hold a
	 * "requestor" object, because both branches call getJSONObject on it, and org.json throws when
	 * the key is absent.
	 */
	public static void getJITPolicyRequestors(JITPolicyDetails jitPolicyDetails, JSONObject responseData, Persistence persistence) throws Exception {

		switch (JITConstants.REQUESTOR_CONFIGURATION.fromOrdinal(jitPolicyDetails.getRequesterSelectionType())) {
			case SPECIFIC_USERS:
				JITPolicyRequestorHandler.getJITPolicyVsEligibleRequesters(jitPolicyDetails.getJITPolicyId(), responseData, persistence);
				break;

			case USER_REPORT:
				JITPolicyRequestorHandler.getJITPolicyReports(jitPolicyDetails.getJITPolicyId(), responseData);
				break;

			default:
				break;
		}
	}

	/**
	 * Collects the identifier of every row of the read table into user_ids, so a policy with no
	 * mapped requestors yields an empty array. A failure while reading is logged and rethrown as
	 * an internal ADSException before responseData is changed.
	 */
	private static void getJITPolicyVsEligibleRequesters(Long jitPolicyId, JSONObject responseData, Persistence persistence) throws ADSException {
		JSONArray userIdsArray = new JSONArray();
		try {
			String jitEligibleTableName = JITEligibleRequestorsTableUtils.getReadTableName();
			// The read table name is fetched once and used both to build the join and to pick rows
			// from the result, so both refer to the same table.
			Iterator<Row> userListIterator = getEligibleRequestersDataObject(jitPolicyId, jitEligibleTableName, persistence).getRows(jitEligibleTableName);
			while (userListIterator.hasNext()) {
				userIdsArray.put(userListIterator.next().get(GRCUtils.getUserIdentifier("JITPolicyVsEligibleRequestors")));
			}
		}catch(Exception exception){
			LOGGER.log(Level.SEVERE, "Exception during getJITRequesters :: {0}", exception);
			throw new ADSException(ADSInternalError.INTERNAL_ERROR, exception.getMessage());
		}
		responseData.getJSONObject("requestor").put("user_ids", userIdsArray);
	}

	/**
	 * Stores whatever the adapter returns for the policy under user_report, unchanged.
	 */
	private static void getJITPolicyReports(Long jitPolicyId, JSONObject responseData) throws Exception {
		responseData.getJSONObject("requestor").put("user_report", GRCUtils.getJITPolicyAdapter().getReportObject(jitPolicyId));
	}

	/**
	 * Builds, without running it, the query listing items a requestor is eligible for under
	 * enabled JIT policies. accessType must be "entitlement" or "access_template"; null, empty or
	 * any other value throws INVALID_ACCESS_TYPE. filter becomes the query criteria. Sort fields
	 * map to columns through the chosen resource's API fields, and with no sort list the query
	 * sorts ascending by "name".
	 */
	public static SelectQuery getJITPoliciesEligibleBaseQuery(String accessType, ADSSortObjectList adsSortObjectList, Criteria filter) {
		SelectQuery selectQuery;
		JITPolicyAdapter jitPolicyAdapter = GRCUtils.getJITPolicyAdapter();

		if (accessType == null || accessType.isEmpty()) {
			throw new ADSException(GRCError.INVALID_ACCESS_TYPE, GRCError.INVALID_ACCESS_TYPE.getDetailMessage());
		}
		if (accessType.equals("entitlement")) {
			selectQuery = new SelectQueryImpl(new Table("Entitlements"));
			selectQuery.addSelectColumn(new Column("Entitlements", "UNIQUE_ID"));
			selectQuery.addSelectColumn(new Column("Entitlements", "NAME"));
			selectQuery.addSelectColumn(new Column("Entitlements", "DESCRIPTION"));
			selectQuery.addSelectColumn(new Column("Entitlements", "CATEGORY_ID"));
			selectQuery.addSelectColumn(new Column("Entitlements", "APP_CONFIG_ID"));

			JITPolicyHandler.addDirectoriesSelectColumns(selectQuery);
			// Distinct keeps one row per entitlement when it is reached through several policies
			// or mapping rows.
			selectQuery.setDistinct(true);
			selectQuery.addJoin(new Join("Entitlements", "JITPolicyVsEntitlements", new String[] { "UNIQUE_ID" }, new String[] { "ENTITLEMENT_ID" }, Join.INNER_JOIN));

			Column jpePolicyId = Column.getColumn("JITPolicyVsEntitlements", "JIT_POLICY_ID");
			Column jpdPolicyId = Column.getColumn("JITPolicyDetails", "UNIQUE_ID");
			Criteria jpdCriteria = new Criteria(jpePolicyId, jpdPolicyId, QueryConstants.EQUAL);

			// Only enabled policies are joined
			Criteria enabledCriteria = new Criteria(Column.getColumn("JITPolicyDetails", "IS_ENABLED"), 1, QueryConstants.EQUAL);
			// The enabled check sits in the join condition, so it still applies after the later
			// setCriteria(filter) call sets the query's criteria.
			Join jpdJoin = new Join(new Table("JITPolicyVsEntitlements"), new Table("JITPolicyDetails"), jpdCriteria.and(enabledCriteria), Join.INNER_JOIN);

			selectQuery.addJoin(jpdJoin);
			// The path Entitlements, policy, mapping table is what the eligible-users join below
			// attaches to.
			selectQuery.addJoin(new Join(new Table("JITPolicyDetails"), new Table("JITPolicyVsEligibleRequestorsTableMapping"), new String[] { "UNIQUE_ID" }, new String[] { "JIT_POLICY_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("Entitlements", "APFAppConfig", new String[] { "APP_CONFIG_ID" }, new String[] { "APP_CONFIG_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[] { "APP_ID" }, new String[] { "APP_ID" }, Join.INNER_JOIN));
		} else if (accessType.equals("access_template")) {
			// For access templates the adapter supplies the whole base query; the eligible-users
			// join below is added to it by the table name
			// JITPolicyVsEligibleRequestorsTableMapping.
			selectQuery = jitPolicyAdapter.getJITPolicyEligibleAccessTemplatesBaseQuery();
		} else {
			throw new ADSException(GRCError.INVALID_ACCESS_TYPE, GRCError.INVALID_ACCESS_TYPE.getDetailMessage());
		}

		String eligibleTableName = JITEligibleRequestorsTableUtils.getReadTableName();
		Criteria jitEligibleCriteria = new Criteria(Column.getColumn("JITPolicyVsEligibleRequestorsTableMapping", "GENERATION_ID"),
				Column.getColumn(eligibleTableName, "GENERATION_ID"), QueryConstants.EQUAL);

		Criteria userObjectCriteria = jitPolicyAdapter.getJITEligibleRequestersCurrentUserCriteria();
		Join jitEligibleUsersJoin = new Join(new Table("JITPolicyVsEligibleRequestorsTableMapping"), new Table(eligibleTableName), jitEligibleCriteria.and(userObjectCriteria),
				Join.INNER_JOIN);

		// The eligible table is joined and its UNIQUE_ID selected only when the adapter returns a
		// current-user criteria; otherwise the query is not narrowed by eligible requestor rows.
		if (userObjectCriteria != null) {
			selectQuery.addSelectColumn(new Column(eligibleTableName, "UNIQUE_ID"));
			selectQuery.addJoin(jitEligibleUsersJoin);
		}
		selectQuery.setCriteria(filter);

		// resourceName always equals accessType here, because every other value has already
		// thrown.
		String resourceName = accessType.equals("entitlement") ? "entitlement" : "access_template";

		if (adsSortObjectList != null && !adsSortObjectList.isEmpty()) {
			for (ADSSortObject sortObject : adsSortObjectList) {
				APIResourceField apiResourceField = GRCUtils.getAPIResourceField(resourceName, sortObject.getField());
				// Sort columns are added in list order, so earlier entries in the list decide the
				// order first.
				selectQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()), sortObject.getIsAscending()));
			}
		} else {
			APIResourceField apiResourceField = GRCUtils.getAPIResourceField(resourceName, "name");
			selectQuery.addSortColumn(new SortColumn(new Column(apiResourceField.getTableName(), apiResourceField.getColumnName()), true));
		}
		return selectQuery;
	}

	/**
	 * Runs a query from getJITPoliciesEligibleBaseQuery built with the same accessType. A null,
	 * empty or unrecognised accessType returns an empty array instead of throwing.
	 */
	public static JSONArray getJITPoliciesEligible(String accessType, SelectQuery selectQuery) throws Exception {

		JSONArray dataArray = new JSONArray();

		if (accessType == null || accessType.isEmpty()) {
			return dataArray;
		}
		if (accessType.equals("entitlement")) {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataObject = persistence.get(selectQuery);
			// Only Entitlements rows drive the loop. The matching app config and application rows
			// are looked up in the same DataObject, which the base query's inner joins filled
			// alongside them.
			Iterator<Row> entitlementRows = dataObject.getRows("Entitlements");
			while (entitlementRows.hasNext()) {
				JSONObject rowData = new JSONObject();
				Row entitlementRow = entitlementRows.next();

				Row appConfigRow = dataObject.getRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), entitlementRow.getLong("APP_CONFIG_ID"), QueryConstants.EQUAL));
				Row applicationRow = dataObject.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), appConfigRow.getLong("APP_ID"), QueryConstants.EQUAL));
				Long categoryId = entitlementRow.getLong("CATEGORY_ID");
				EntitlementCategoryRegistry.EntitlementCategory entitlementCategory = EntitlementCategoryRegistry.getEntitlementCategory(categoryId);
				// The id is written as the string form of UNIQUE_ID, for example 42 becomes "42";
				// name and description are put as stored.
				rowData.put("id", entitlementRow.get("UNIQUE_ID").toString());
				rowData.put("name", entitlementRow.get("NAME"));
				rowData.put("description", entitlementRow.get("DESCRIPTION"));
				// type is the translated display name of the entitlement category's type, looked
				// up in EntitlementCategoryRegistry by CATEGORY_ID.
				rowData.put("type", GRCUtils.translateI18N(entitlementCategory.getCategoryType().getDisplayName()));

				JSONObject directoryData = new JSONObject();
				JITPolicyHandler.constructDirectoryJSON(directoryData, appConfigRow, applicationRow);
				rowData.put("directory", directoryData);
				dataArray.put(rowData);
			}
		} else if (accessType.equals("access_template")) {
			// The adapter reads and shapes access templates entirely on its own.
			dataArray = GRCUtils.getJITPolicyAdapter().getJITPolicyEligibleAccessTemplates(selectQuery);
		}

		return dataArray;
	}

}

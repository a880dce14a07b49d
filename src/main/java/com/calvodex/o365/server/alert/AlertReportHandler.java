/*
 * Builds the alert report for one tenant account on top of ProfileReportHandler. It loads the
 * requested report profile, then takes columns and tables from the shared all-alerts profile.
 * getCriteria builds the WHERE clause from many filters: account, report profile, severity,
 * technician delegation, virtual-tenant or domain scope, selected alerts and search-engine alert
 * type. resultToJSONArray then turns each result row into a JSON object with a visible DATA row
 * and hidden fields. getQuery loads UI_COMPONENTS into details before delegating, and
 * getCriteria's virtual-tenant branch reads that key.
 */
package com.calvodex.o365.server.alert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.handler.ProfileReportHandler;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class AlertReportHandler extends ProfileReportHandler {

	/**
	 * Shared logger; getCriteria logs any failure here at INFO before rethrowing it unchecked.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	public AlertReportHandler(JSONObject details) {
		super(details);
	}

	public JSONObject getData(JSONObject details) throws Exception {
		return super.getData(details);
	}

	@Override
	public DataObject getReportDetails(JSONObject details) throws DataAccessException, JSONException {
		// Reads the single report profile named by details' REPORT_PROFILE_ID, joined on
		// PROFILE_ID to its base profile definition, selecting all columns of both tables.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" },
				new String[] { "PROFILE_ID" }, 1));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"),
				details.get("REPORT_PROFILE_ID"), QueryConstants.EQUAL);
		sq.setCriteria(c);
		DataObject profileDO = CommonUtil.getPersistenceLite().get(sq);
		// Both rows' columns are copied into details, so later steps can read profile keys such as
		// BASE_TABLE, PROFILE_ID and KEY_COLUMN from it.
		DBUtil.rowToJson(profileDO.getFirstRow("O365ProfileDetails"), details);
		DBUtil.rowToJson(profileDO.getFirstRow("O365ReportProfiles"), details);
		return profileDO;
	}

	@Override
	public List<DBColumn> getColumns(JSONObject details, DataObject dO) throws DataAccessException, JSONException {
		// Columns always come from the all-alerts profile for this account, not from the requested
		// profile. The requested REPORT_PROFILE_ID only picks which per-user custom column rows
		// are joined.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365ReportProfiles"));
		sq.addJoin(new Join("O365ReportProfiles", "O365ProfileDetails", new String[] { "PROFILE_ID" },
				new String[] { "PROFILE_ID" }, 1));
		sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsColumns",
				new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1));
		sq.addJoin(new Join("O365ProfileDetails", "O365ProfileVsTables",
				new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, 1));
		sq.addJoin(new Join("O365ProfileVsColumns", "O365ProfileColumnDetails",
				new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1));
		// Custom columns are matched on both report profile and user. USER_ID falls back to the
		// default admin user when details has none, so anonymous calls see the admin's column
		// layout.
		sq.addJoin(new Join("O365ReportProfiles", "O365ReportProfileCustomColumns",
				new Criteria(
						Column.getColumn("O365ReportProfileCustomColumns",
								"REPORT_PROFILE_ID"),
						details.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL).and(Column
								.getColumn("O365ReportProfileCustomColumns", "USER_ID"),
								details.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()), QueryConstants.EQUAL),
				1));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = new Criteria(Column.getColumn("O365ReportProfiles", "PROFILE_ID"),
				ProfileHandler.allAlertProfileId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("O365ReportProfiles", "O365_ACCOUNT_ID"),
				details.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
		sq.setCriteria(c);
		DataObject newDO = CommonUtil.getPersistenceLite().get(sq);
		// The freshly loaded data object replaces the dO argument, which is ignored.
		return super.getColumns(details, newDO);
	}

	@Override
	public Criteria getCriteria(JSONObject profileDetails, DataObject dO) {
		Criteria criteria = null;
		try {
			// Account scope goes in first. It falls back to the default account id when
			// O365_ACCOUNT_ID is absent.
			criteria = DBUtil.andCriteria(criteria,
					new Criteria(Column.getColumn(profileDetails.optString("BASE_TABLE", null), "O365_ACCOUNT_ID"),
							profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()),
							QueryConstants.EQUAL));

			// The all-alerts profile shows every alert of the account. Any other profile is
			// narrowed to rows raised for its own REPORT_PROFILE_ID.
			if (!ProfileHandler.allAlertProfileId.equals(profileDetails.getLong("PROFILE_ID"))) {
				criteria = DBUtil.andCriteria(criteria,
						new Criteria(Column.getColumn(profileDetails.optString("BASE_TABLE", null), "REPORT_PROFILE_ID"),
								profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL));
			}

			if (profileDetails.has("FILTER_BY_SEVERIRTY")) {
				criteria = DBUtil.andCriteria(criteria,
						new Criteria(Column.getColumn(profileDetails.optString("BASE_TABLE", null), "SEVERITY"),
								profileDetails.getLong("FILTER_BY_SEVERIRTY"), QueryConstants.EQUAL));
			}
			// userId is an inherited field. Super-admins of the account skip the delegation
			// restriction below.
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			if (!authObject.isSuperAdmin(profileDetails.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()))) {
				// Restrict to alert profiles delegated to the user that are shared or created by the user
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365ProfileLHSPanelMenus"));
				selectQuery.addJoin(new Join("O365ProfileLHSPanelMenus", "O365ReportProfiles",
						new String[] { "REPORT_PROFILE_ID" }, new String[] { "REPORT_PROFILE_ID" }, 1));

				// Subquery of report profiles delegated to this technician whose side-panel menu
				// row is shared (USER_ID null) or whose profile this user created. It is applied
				// to O365AlertMessages' REPORT_PROFILE_ID, not to BASE_TABLE.
				Criteria userCriteria = new Criteria(Column.getColumn("O365ProfileLHSPanelMenus",
						"REPORT_PROFILE_ID"), authObject.getDelegatedReportProfile().toArray(),
						QueryConstants.IN);

				userCriteria = userCriteria.and(new Criteria(
						Column.getColumn("O365ProfileLHSPanelMenus", "USER_ID"), null,
						QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("O365ReportProfiles", "CREATED_BY"),
								userId, QueryConstants.EQUAL)));

				selectQuery.addSelectColumn(
						Column.getColumn("O365ProfileLHSPanelMenus", "REPORT_PROFILE_ID"));
				selectQuery.setCriteria(userCriteria);
				// Wrapping the subquery in a DerivedColumn lets the database evaluate the IN list
				// itself rather than loading ids first.
				DerivedColumn dc = new DerivedColumn("REPORT_PROFILE_ID", selectQuery);
				criteria = DBUtil.andCriteria(criteria,
						new Criteria(new DBColumn("O365AlertMessages", "REPORT_PROFILE_ID", "O365_REPORT_PROFILE_ID"),
								dc, QueryConstants.IN));
			}

			if (VirtualTenantsHandler.isVirtualTenantSupported()) {
				if (profileDetails.has("DELEGATED_vTENANTS")) {
					// Decides whether callers are matched by the numeric CALLER_SEQ_ID or by the
					// CALLER name string. The cast requires UI_COMPONENTS to hold a JSONArray.
					Boolean useIntCompare = PostBuildUpdateUtil.ManageCriteriaChangeHandler
							.useSequenceIdCriteria((JSONArray) profileDetails.get("UI_COMPONENTS"));
					Column column = Column.getColumn(profileDetails.optString("BASE_TABLE", null),
							"CALLER");
					Column seqIdColumn = Column.getColumn(profileDetails.optString("BASE_TABLE", null),
							"CALLER_SEQ_ID");

					JSONArray domains = profileDetails.getJSONArray("DELEGATED_vTENANTS");
					List<Long> vTenant = new ArrayList<>();

					for (int i = 0; i < domains.length(); i++) {
						vTenant.add(domains.getLong(i));
					}

					// When the delegation includes -1 or the default virtual tenant, no allow-list
					// is built. Callers are instead excluded if they match a user of this account
					// with MANAGED false. Example: [-1, 7] takes this branch; [7, 9] takes the
					// else branch.
					if (vTenant.contains(-1L) || vTenant.contains(VirtualTenantsHandler.getDefaultVTenantId())) {
						// Exclude callers that are managed users outside the delegated virtual tenants
						SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Users"));
						selectQuery.addSelectColumn(Column.getColumn("O365Users",
								useIntCompare ? "USER_SEQ_ID" : "USER_PRINCIPAL_NAME"));
						selectQuery.setCriteria(new Criteria(Column.getColumn("O365Users", "MANAGED"),
								Boolean.FALSE, QueryConstants.EQUAL).and(new Criteria(
										Column.getColumn("O365Users", "O365_ACCOUNT_ID"),
										profileDetails.getLong("O365_ACCOUNT_ID"), QueryConstants.EQUAL)));

						DerivedColumn dc = new DerivedColumn(
								useIntCompare ? "USER_SEQ_ID" : "USER_PRINCIPAL_NAME",
								selectQuery);
						criteria = DBUtil.andCriteria(criteria,
								new Criteria(useIntCompare ? seqIdColumn : column, dc, QueryConstants.NOT_IN, false));
					} else {
						// Otherwise the helper limits callers to users of the listed virtual
						// tenants, comparing by sequence id or by name to match the column chosen
						// above.
						criteria = DBUtil.andCriteria(criteria, VirtualTenantsHandler
								.getVTObjectCriteria(new HashSet<>(vTenant),
										useIntCompare ? seqIdColumn : column, "USERS", null, useIntCompare));
					}
				}
			}

			else {
				// Without virtual tenants, delegation is by mail domain on the CALLER column.
				if (profileDetails.has("DELEGATED_DOMAINS")) {
					Criteria domainCriteria = null;

					Column column = Column.getColumn(profileDetails.optString("BASE_TABLE", null),
							"CALLER");
					JSONArray domains = profileDetails.getJSONArray("DELEGATED_DOMAINS");
					int length = domains.length();
					JSONArray accountDomains = TechnicianUserHandler.getAccountDomains(profileDetails.getLong("O365_ACCOUNT_ID"),
							                                                     "O365_DOMAIN_ID");

					// All account domains delegated: no domain restriction needed
					if(length == accountDomains.length()) {
						// Only the counts are compared. For example, with 3 account domains and 3
						// delegated, the list is emptied and no domain filter is built.
						domains = new JSONArray();
					}
					// Each domain becomes CALLER ENDS_WITH "@domain", ORed together. For example,
					// a.com and b.com give ends with @a.com OR ends with @b.com.
					for (int i = 0; i < domains.length(); i++) {
						if (domainCriteria == null) {
							domainCriteria = new Criteria(column, "@"+domains.optString(i, null),
									QueryConstants.ENDS_WITH, false);
						} else {
							domainCriteria = domainCriteria.or(new Criteria(column, "@"+domains.optString(i, null),
									QueryConstants.ENDS_WITH, false));
						}
					}

					// domainCriteria is still null here when the domain list was empty.
					criteria = DBUtil.andCriteria(criteria, domainCriteria);

				}

			}

			// With the search engine enabled, ids match on "_id" and are passed as given.
			// Otherwise they match on the profile's KEY_COLUMN and are converted to longs.
			if (profileDetails.has("SELECTED_ALERTS")) {
				criteria = DBUtil.andCriteria(criteria, new Criteria(
						Column.getColumn(profileDetails.optString("BASE_TABLE", null), ProductHandler.isESEnabled? "_id":profileDetails.optString("KEY_COLUMN",null)),
						                 (ProductHandler.isESEnabled ? CollectionUtil.jsonArrayToList(profileDetails.getJSONArray("SELECTED_ALERTS")) :
						                	 CollectionUtil.getJSONToLongArray(profileDetails.getJSONArray("SELECTED_ALERTS"))).toArray(), QueryConstants.IN));
			}
			// Search-engine mode either pins one threshold event or keeps rows whose ALERT_TYPE is
			// null or 2.
			if(ProductHandler.isESEnabled){

				if (profileDetails.has("THRESHOLD_EVENT_ID")) {
					criteria = DBUtil.andCriteria(criteria, new Criteria(
							Column.getColumn(profileDetails.optString("BASE_TABLE", null), "THRESHOLD_EVENT_ID"),
							profileDetails.getLong("THRESHOLD_EVENT_ID"), QueryConstants.EQUAL));
				}else{
					Criteria alertTypeCriteria = new Criteria(Column.getColumn(profileDetails.optString("BASE_TABLE",null), "ALERT_TYPE"), null,QueryConstants.EQUAL);
					alertTypeCriteria = alertTypeCriteria.or(new Criteria(Column.getColumn(profileDetails.optString("BASE_TABLE",null), "ALERT_TYPE"), Integer.valueOf(2),QueryConstants.EQUAL));
					criteria = DBUtil.andCriteria(criteria,alertTypeCriteria);
				}

			}

			// The parent's criteria is ANDed on last, after all alert-specific filters.
			criteria = DBUtil.andCriteria(criteria, super.getCriteria(profileDetails, dO));

		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return criteria;
	}

	@Override
	public ReportQuery getQuery(JSONObject details) throws Exception {
		// UI components are fetched only when absent and not ignored, minus excludeComponents.
		// They must be present before getCriteria runs its virtual-tenant branch.
		if (!details.has("UI_COMPONENTS") && !ignoreUIComponents)
			ProfileHandler.getUIComponents(details, Arrays.asList(excludeComponents));
		super.getQuery(details);
		// Returns the inherited reportQuery field, not the value of super.getQuery.
		return reportQuery;
	}

	@Override
	public JSONArray getTables(JSONObject profileDetails, DataObject dO) throws DataAccessException, JSONException {
		// Tables likewise always come from the all-alerts profile; the dO argument is replaced.
		DataObject tableObj = CommonUtil.getPersistence().get("O365ProfileVsTables",
				new Criteria(Column.getColumn("O365ProfileVsTables", "PROFILE_ID"), ProfileHandler.allAlertProfileId,
						QueryConstants.EQUAL));
		return super.getTables(profileDetails, tableObj);
	}

	@Override
	public JSONObject resultToJSONObject(QueryResult result,List<DBColumn> columns) {
		return null;
	}

	@Override
	public JSONArray resultToJSONArray(JSONObject details, QueryResult result, ReportQuery reportQuery) throws SQLException, JSONException {
		JSONArray data = new JSONArray();
		// The customizer is keyed by report profile and user, and formats plain cell values for
		// display.
		DataHandler.DataCustomizer dataCustomizer = new DataHandler.DataCustomizer(details.getLong("REPORT_PROFILE_ID"),
				                                            details.getLong("USER_ID"), ProductHandler.isESEnabled);

		int count = 0;
		while (result.next()) {
			JSONObject o = new JSONObject();
			JSONArray row = new JSONArray();
			// Unless EXCLUDE_ACTIONS is true, a delete action cell leads each row. Every visible
			// column index in DATA then shifts by one.
			if (!details.optBoolean("EXCLUDE_ACTIONS")) {
				JSONObject childAction = new JSONObject();
				childAction.put("ACTION", "deleteAlerts");
				childAction.put("CLASS", "o365-icon icn-trash");
				JSONObject columnActions = new JSONObject();
				columnActions.put("ACTION", true);
				columnActions.put("ACTIONS", new JSONArray().put(childAction));
				row.put(columnActions);
			}
			// selectedColumns is inherited. Visible selected columns add one DATA cell each, in
			// order, while others may only add hidden fields to o.
			for (DBColumn column : selectedColumns) {
				if (!column.isHidden() && column.isSelected()) {
					switch (column.getColumnName()) {
					// Severity 1 renders as attention and 2 as trouble. Any other value renders as
					// critical. The raw value is also kept in o.
					case "SEVERITY":
						Long value = result.getAsLong(column.getColumnAlias());
						JSONObject childAction = new JSONObject();
						if (value.equals(1L)) {
							childAction.put("CLASS", "o365-nm-font o365-lh-18p");
							childAction.put("TEXT", "<span class=\"o365-inline-icon icn-severity-attention\"></span>"
									+ rb.getString("o365.admin.report_profiles.attention"));
						} else if (value.equals(2L)) {
							childAction.put("CLASS", "o365-nm-font o365-lh-18p");
							childAction.put("TEXT", "<span class=\"o365-inline-icon icn-severity-trouble\"></span>"
									+ rb.getString("o365.admin.report_profiles.trouble"));
						} else {
							childAction.put("CLASS", "o365-nm-font o365-lh-18p");
							childAction.put("TEXT", "<span class=\"o365-inline-icon icn-severity-critical\"></span>"
									+ rb.getString("o365.admin.report_profiles.critical"));
						}

						JSONObject columnActions = new JSONObject();
						columnActions.put("ACTION", true);
						columnActions.put("ACTIONS", new JSONArray().put(childAction));
						row.put(columnActions);
						o.put(column.getColumnName(), result.getValue(column.getColumnAlias()));
						break;
					case "THRESHOLD_PROPERTIES":
						// Threshold properties are stored as a JSON string. For example,
						// THRESHOLD_COUNT 5 and THRESHOLD_DURATION 10 fill the localized "events
						// in mins" message with "5" and "10". A null value shows "-".
						JSONObject thresholdProperties = result.getValue(column.getColumnAlias()) == null? null : new JSONObject(result.getAsString(column.getColumnAlias()));
						if(thresholdProperties == null){
							row.put("-");
						}else {
							row.put(rb.handleGetObject("o365.admin.report_profiles.events_in_mins", new String[]{thresholdProperties.optString("THRESHOLD_COUNT", null), thresholdProperties.optString("THRESHOLD_DURATION", null)}));
						}
						o.put(column.getColumnName(), result.getValue(column.getColumnAlias()));
						break;
					case "ALERT_MESSAGE":
						o.put(column.getColumnName(), result.getValue(column.getColumnAlias()));
						// falls through to add the customized cell value
					default:
						// Date columns are read as dates so the customizer can format them. All
						// other columns are read raw.
						Object value1 = column.getColumnDataType().isDateColumn() ? result.getAsDate(column.getColumnAlias())
								: result.getValue(column.getColumnAlias());
						row.put(dataCustomizer.getCustomizedData(value1, column.getColumnDataType(), null));
						break;
					}
				} else {
					// Hidden or unselected columns add no cell to DATA. Only these listed names
					// are still copied into o for client-side use.
					switch (column.getColumnName()) {
						case "ALERT_MESSAGE":
						case "THRESHOLD_EVENT_ID":
						case "THRESHOLD_PROPERTIES":
						case "OBJECT_ID":
						case "REPORT_PROFILE_ID":
						case "SEVERITY":
							o.put(column.getColumnName(), result.getValue(column.getColumnAlias()));
							break;

					}
				}
			}
			// The row key is the search-engine "_id" or the inherited pkColumn's alias.
			o.put("PK", result.getValue(ProductHandler.isESEnabled ? "_id" : pkColumn.getColumnAlias()));
			o.put("DATA", row);
			data.put(o);
			count++;
		}
		// The number of rows read is written back into details as BATCH_COUNT for the caller.
		details.put("BATCH_COUNT", count);
		return data;
	}
}

/*
 * Pulls Google Workspace directory data into local tables and links Google users to AD user
 * records. runGAppsReport builds a selection JSON for one account with object type 11, saves it,
 * creates the report's StatusUpdater from a class name, and starts report generation, optionally
 * polling until it completes. updateGroupsFromCloud and updateOrgUnitsFromCloud replace a domain's
 * stored groups or org units with what the Directory API returns. They report the outcome in a
 * Hashtable whose "isSuccess" starts as "false" and becomes "true" only when the fetch and writes
 * finish. getMappedGAppUsersObjectList reads the existing IAMObjectIds mappings for a domain, and
 * syncGoogleWorkspaceUsers uses those two sets to add new mappings for users matched by email
 * address, without reusing an ID on either side.
 */
package com.adventnet.sym.adsm.common.server.iam;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.Group;
import com.google.api.services.admin.directory.model.Groups;
import com.google.api.services.admin.directory.model.OrgUnit;
import com.google.api.services.admin.directory.model.OrgUnits;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GAppsRefreshListener {
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(GAppsRefreshListener.class.getName());

	/**
	 * Every exception, including a bad handler class name or a missing row, is printed and
	 * swallowed, so the caller gets no failure signal. With waitForCompletion true the method
	 * blocks, polling isCompleted every 30 ms with no time limit.
	 */
	public static void runGAppsReport(Integer reportId, Long loginId, Long domainId, AdventNetResourceBundle rb, boolean waitForCompletion) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("GAPPS_ACCOUNT_SEL_COMPONENT", new JSONObject().put("GAPPS_ACCOUNT_ID", domainId));
			jsonObject.put("OBJECT_TYPES_COMPONENT", new JSONArray().put(11));
			jsonObject.put("FILTER_SELECTION_COMPONENT", new JSONArray());
			jsonObject.put("COLUMN_CUSTOMIZATION_COMPONENT", new JSONArray());
			// saveCVCData persists the selection and returns the stored rows; the CVC_DATA_ID of
			// its CVCGAPPSAccountSelectData row ties the status updater to this saved selection.
			DataObject cvcDataDO = CVCDataUtil.saveCVCData(jsonObject);
			DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId, cvcDataDO);
			Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
			String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
			// The handler is loaded by reflection from the CLASS_NAME of the report's
			// ADSMRVCDataConfiguration row. It needs a public no-argument constructor and must
			// implement StatusUpdater; otherwise instantiation or the cast throws and no report is
			// started.
			StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
			statusUpdater.init(rvcDataObject, (Long) cvcDataDO.getFirstRow("CVCGAPPSAccountSelectData").getOriginalValue("CVC_DATA_ID"));
			ReportController.getInstance().generateReport(reportId, loginId, cvcDataDO, statusUpdater, rb, true);
			// The loop runs only when waitForCompletion is true. An interrupt during the sleep is
			// caught and ignored, so polling goes on.
			while (!statusUpdater.isCompleted() && waitForCompletion) {
				try {
					Thread.sleep(30);
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The config properties are read before the try block, so an exception there reaches the
	 * caller rather than the status table. The delete and the inserts use WAAD_DOMAIN_ID from
	 * those properties, not the waadDomainId argument.
	 */
	public static Hashtable updateGroupsFromCloud(Long waadDomainId, Long loginId) {
		Hashtable status = new Hashtable();
		status.put("isSuccess", "false");
		Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId, loginId);
		try {
			// The domain's old group rows are deleted once, right after the first page is fetched.
			// A failure on the first request therefore leaves stored groups untouched, while a
			// failure on a later page leaves the table holding only the pages stored so far.
			boolean clearDB = true;
			Directory d = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);

			// "my_customer" is the Directory API alias for the customer account that the
			// credentials belong to.
			Directory.Groups.List dgl = d.groups().list().setCustomer("my_customer").setMaxResults(50);
			Groups result = new Groups();
			do {
				// Each execute() fetches one page of at most 50 groups; the loop continues while
				// the response carries a next page token, which is set on the request after each
				// page is handled.
				result = dgl.execute();
				List<Group> grps = result.getGroups();
				if (clearDB) {
					Criteria cri = new Criteria(Column.getColumn("GAppsGroupGeneralDetails", "WAAD_DOMAIN_ID"), gAppsConfigProp.get("WAAD_DOMAIN_ID"), QueryConstants.EQUAL);
					DataAccess.delete(cri);
					clearDB = false;
				}
				// An empty or null page still removes the old rows, leaves isSuccess "true", and
				// adds a message key. The page token is advanced after either branch, so any
				// later pages are fetched.
				if (grps == null || grps.size() == 0) {
					status.put("message", "admp.mgmt.gapps.error.no_groups_found");
				} else {
					DataObject dataobj = new WritableDataObject();
					for (Group grp : grps) {
						Row r = new Row("GAppsGroupGeneralDetails");
						r.set("WAAD_DOMAIN_ID", gAppsConfigProp.get("WAAD_DOMAIN_ID"));
						r.set("OBJECT_ID", grp.getId());
						r.set("GROUP_NAME", grp.getName());
						r.set("GROUP_EMAIL", grp.getEmail());
						dataobj.addRow(r);
					}

					DataAccess.add(dataobj);
				}
				// For example, three pages of 50, 50 and 12 groups return tokens A, B and null.
				// The loop stores 112 rows and stops after the third page.
				dgl.setPageToken(result.getNextPageToken());
			} while (result.getNextPageToken() != null);
			status.put("isSuccess", "true");
		} catch (NullPointerException e) {
			java.util.logging.Logger.getLogger(GAppsRefreshListener.class.getName()).log(Level.INFO, "Exception : GSuite Group data not updated, the service account does not have Group or OrgUnit API scope.");
			status.put("message", "admp.deleg.hdt_deleg.mod_hdt.text_does_not_have_group_orgunit_scope");
			e.printStackTrace();
		} catch (Exception e) {
			GAppsAdminConfiguration.exceptionToMessage(e, status);
		}
		return status;
	}

	/**
	 * Unlike the group refresh, this sends a single request with no page token handling. Type
	 * "all" asks for every org unit, not only the direct children of the root. The domain's rows
	 * are deleted after the fetch succeeds but before the result is checked, so an empty result
	 * clears them.
	 */
	public static Hashtable updateOrgUnitsFromCloud(Long waadDomainId, Long loginId) {
		Hashtable status = new Hashtable();
		status.put("isSuccess", "false");
		Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId, loginId);
		try {
			Directory d = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);

			Directory.Orgunits.List dol = d.orgunits().list("my_customer").setType("all");
			OrgUnits ouresult = dol.execute();

			List<OrgUnit> orgs = ouresult.getOrganizationUnits();
			Criteria cri = new Criteria(Column.getColumn("GAppsOrgUnitGeneralDetails", "WAAD_DOMAIN_ID"), gAppsConfigProp.get("WAAD_DOMAIN_ID"), QueryConstants.EQUAL);
			DataAccess.delete(cri);
			if (orgs == null || orgs.size() == 0) {
				status.put("message", "admp.mgmt.gapps.error.no_org_units_found");
			} else {
				DataObject dataobj = new WritableDataObject();
				for (OrgUnit org : orgs) {
					Row r = new Row("GAppsOrgUnitGeneralDetails");
					r.set("WAAD_DOMAIN_ID", gAppsConfigProp.get("WAAD_DOMAIN_ID"));
					r.set("OBJECT_ID", org.getOrgUnitId());
					r.set("ORG_UNIT_NAME", org.getName());
					r.set("ORG_UNIT_PATH", org.getOrgUnitPath());
					dataobj.addRow(r);
				}

				DataAccess.add(dataobj);
			}
			status.put("isSuccess", "true");
		} catch (NullPointerException e) {
			java.util.logging.Logger.getLogger(GAppsRefreshListener.class.getName()).log(Level.INFO, "Exception : GSuite Group data not updated, the service account does not have Group or OrgUnit API scope.");
			status.put("message", "admp.deleg.hdt_deleg.mod_hdt.text_does_not_have_group_orgunit_scope");
			e.printStackTrace();
		} catch (Exception e) {
			GAppsAdminConfiguration.exceptionToMessage(e, status);
		}
		return status;
	}

	/**
	 * Returns two sets for the domain: index 0 holds mapped Google object IDs and index 1 holds AD
	 * GUIDs. If an exception occurs the list comes back empty, so get(0) in
	 * syncGoogleWorkspaceUsers throws and that method's catch ends the sync with no changes.
	 */
	public static ArrayList getMappedGAppUsersObjectList(Long waadDomainId) {
		ArrayList<HashSet<String>> ObjectIdsAndGuids = new ArrayList<HashSet<String>>();
		try {
			DataObject dataObject = null;
			HashSet<String> mappedGAppObjectIdList = new HashSet<String>();
			HashSet<String> mappedGAppGuIdList = new HashSet<String>();
			SelectQuery query = new SelectQueryImpl(Table.getTable("IAMObjectIds"));
			// The inner join keeps only mappings whose Google ID has a user row, which lets the
			// criterion filter them by domain.
			query.addJoin(new Join("IAMObjectIds", "GAppsUserGeneralDetails", new String[] { "GAPPS_OBJECT_ID" }, new String[] { "OBJECT_ID" }, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("GAppsUserGeneralDetails", "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("IAMObjectIds", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("IAMObjectIds", "GAPPS_OBJECT_ID"));
			query.addSelectColumn(Column.getColumn("IAMObjectIds", "AD_OBJECT_GUID"));
			dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("IAMObjectIds");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String gappsObjectId = (String) row.get("GAPPS_OBJECT_ID");
					String adObjectguid = (String) row.get("AD_OBJECT_GUID");
					mappedGAppObjectIdList.add(gappsObjectId);
					mappedGAppGuIdList.add(adObjectguid);
				}
			}
			logger.log(Level.FINE, "Already Mapped GApp Users for waadDomainId : " + waadDomainId + " are : " + mappedGAppObjectIdList);
			ObjectIdsAndGuids.add(mappedGAppObjectIdList);
			ObjectIdsAndGuids.add(mappedGAppGuIdList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ObjectIdsAndGuids;

	}

	/**
	 * Joins Google and AD users on EMAIL_ADDRESS, limited to the domain and IS_DELETED "1". A pair
	 * is stored only if neither its object ID nor its GUID is already mapped. Adding both values
	 * to the sets after each insert stops a later row that shares either one. For example, rows
	 * (g1,o1), (g1,o2) and (g2,o1) store only (g1,o1).
	 */
	public static void syncGoogleWorkspaceUsers(Long waadDomainId) {

		Connection connection = null;
		DataSet dataSet = null;

		try {

			ArrayList<HashSet<String>> ObjectIdsAndGuids = getMappedGAppUsersObjectList(waadDomainId);
			HashSet<String> mappedGAppObjectIdList = ObjectIdsAndGuids.get(0);
			HashSet<String> mappedGAppGuIdList = ObjectIdsAndGuids.get(1);
			SelectQuery query = new SelectQueryImpl(Table.getTable("GAppsUserGeneralDetails"));
			query.addJoin(new Join("GAppsUserGeneralDetails", "ADSMUserGeneralDetails", new String[] { "EMAIL_ADDRESS" }, new String[] { "EMAIL_ADDRESS" }, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("GAppsUserGeneralDetails", "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("GAppsUserGeneralDetails", "IS_DELETED"), "1", QueryConstants.EQUAL));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"));
			query.addSelectColumn(Column.getColumn("GAppsUserGeneralDetails", "OBJECT_ID"));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			DataObject toBeUpdatedDS = CommonUtil.getPersistence().constructDataObject();
			dataSet = relationalAPI.executeQuery(query, connection);
			// Rows stream from the open connection, so the connection must stay open until the
			// loop ends.
			while (dataSet.next()) {
				String guid = dataSet.getAsString("OBJECT_GUID");
				String objId = dataSet.getAsString("OBJECT_ID");
				if (!mappedGAppObjectIdList.contains(objId) && !mappedGAppGuIdList.contains(guid)) {
					Row row = new Row("IAMObjectIds");
					row.set("AD_OBJECT_GUID", guid);
					row.set("GAPPS_OBJECT_ID", objId);
					toBeUpdatedDS.addRow(row);
					mappedGAppObjectIdList.add(objId);
					mappedGAppGuIdList.add(guid);
				}
			}
			// All new mappings are written in one add after the loop, so nothing is written if the
			// query or the loop throws.
			CommonUtil.getPersistence().add(toBeUpdatedDS);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, releasing the result set and the connection taken
			// above.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
}

/*
 * Records certification decisions for objects under a review task and writes an audit trail for
 * them. Decisions are stored in two ways: for action ids in ACC_RESULT_FLOW_ACTION_IDS, on
 * REQ_MONITOR_ACC_TASK_RESULT_TABLE rows; for other action ids, on status rows joined to
 * ReqMonitorTaskResultDetails through TASK_RESULT_DETAILS_ID = UNIQUE_ID.
 * updateOptimizedCertification (user decisions) and updateClosingAction (campaign closing) choose
 * between the two. Both end in auditCertificationHistory, which builds one map row, per-object
 * detail rows and entitlement input rows in a single DataObject and adds it at once. Separate
 * helpers turn group-membership rows into display-name lists for report attributes. Most methods
 * print exceptions and return whatever they had built so far.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.acc.entitlement.ACCEntitlement;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds only static helpers; the logger is the only shared state.
 */
public class WFAccessCertificationHandler {
	/**
	 * Used only by updateACCResultCertification; the other methods print stack traces instead.
	 */
	private static Logger out = Logger.getLogger("WFLogger");

	/**
	 * Returns a map from OBJECT_GUID to CERT_STATUS_ID for the given GUIDs within one task. A GUID
	 * with no joined status row is left out, so the map can be smaller than uniqIds; callers
	 * compare the two sizes. On failure the map holds whatever was collected before the exception.
	 */
	public static HashMap<String, Long> getCertificationStatusId(ArrayList<String> uniqIds, Long reqMonitorTaskId) {
		HashMap<String, Long> uniqIdVsCertStatusIds = new HashMap<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));

			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "CERT_STATUS_ID"));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "TASK_RESULT_DETAILS_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"));

			selectQuery.addJoin(new Join("ReqMonitorTaskResultDetails", ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,
							new String[] { "UNIQUE_ID" }, new String[] { "TASK_RESULT_DETAILS_ID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"),
					uniqIds.toArray(), QueryConstants.IN);
			criteria = criteria
					.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// Iterates the status rows and finds each one's result-details row inside the same
			// fetched DataObject. If two status rows point to the same GUID, the later one
			// overwrites the earlier one in the map.
			Iterator itr = dataObject.getRows(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long certStatusId = (Long) row.get("CERT_STATUS_ID");
				Long taskResultDetailsId = (Long) row.get("TASK_RESULT_DETAILS_ID");

				// This lookup runs in memory against the join result and does not issue another
				// query.
				Row reqMonitorResultDetailsRow = dataObject.getRow("ReqMonitorTaskResultDetails",
						new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"), taskResultDetailsId, QueryConstants.EQUAL));
				uniqIdVsCertStatusIds.put((String) reqMonitorResultDetailsRow.get("OBJECT_GUID"), certStatusId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uniqIdVsCertStatusIds;
	}

	/**
	 * Sets CERTIFICATION_STATUS on every status row whose CERT_STATUS_ID is in the list, with one
	 * bulk update. Callers may have trimmed the list first, for example through
	 * filterCertIdToBeUpdated or the bulk-revoke rebuild.
	 */
	public static void updateCertificationObject(ArrayList<Long> certStatusIds, Integer certificationStatus) {
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE);

			updateQuery.setCriteria(new Criteria(
					Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "CERT_STATUS_ID"), certStatusIds.toArray(),
					QueryConstants.IN));

			updateQuery.setUpdateColumn("CERTIFICATION_STATUS", certificationStatus);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one input row per key of certifiedEntitlements, storing the key as NAME and its string
	 * value as VALUE. Each row carries the CERTIFIED_OBJECT_ID of the detail row built in
	 * updateCertificationObjHistoryDetails. Nothing is persisted here: the rows reach the database
	 * only when auditCertificationHistory adds the whole DataObject. If getString fails part way,
	 * rows already added stay in the DataObject.
	 */
	public static void storeCertifiedObjectDetailsForHistory(DataObject dataObject, JSONObject certifiedEntitlements,
			Row reqMonitorTaskAccObjectIdDetailRow) {

		try {
			Iterator itr = certifiedEntitlements.keys();

			while (itr.hasNext()) {
				String name = itr.next().toString();

				Row reqMonitorTaskACcObjIdInputRow = new Row(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_INPUTS);

				reqMonitorTaskACcObjIdInputRow.set("CERTIFIED_OBJECT_ID",
						reqMonitorTaskAccObjectIdDetailRow.get("CERTIFIED_OBJECT_ID"));
				reqMonitorTaskACcObjIdInputRow.set("NAME", name);
				reqMonitorTaskACcObjIdInputRow.set("VALUE", certifiedEntitlements.getString(name));

				dataObject.addRow(reqMonitorTaskACcObjIdInputRow);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores each revoked entitlement (key as NAME, value as VALUE) under the given certStatusId.
	 * getRevokedEntitlementList later reads these rows back, and deletePreviousStoredRevokeObj and
	 * filterCertIdToBeUpdated remove them. If revokedObjs is null, the first call throws inside
	 * the try and nothing is added.
	 */
	public static void storeRevokedObjectDetails(DataObject dataObject, JSONObject revokedObjs, Long certStatusId) {
		try {
			Iterator itr = revokedObjs.keys();
			ArrayList<String> groupSids = new ArrayList<>();
			while (itr.hasNext()) {
				String name = itr.next().toString();

				Row accToRequestObjDetailsRow = new Row(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE);

				accToRequestObjDetailsRow.set("CERT_STATUS_ID", certStatusId);
				accToRequestObjDetailsRow.set("NAME", name);
				accToRequestObjDetailsRow.set("VALUE", revokedObjs.getString(name));
				dataObject.addRow(accToRequestObjDetailsRow);
				groupSids.add(revokedObjs.getString(name));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects SERVER_VALUE from every ReqMonitorTaskMultiInput row that matches the macro
	 * criteria. The result serves as the selected-entitlement list for resource-owner approval.
	 */
	public static ArrayList<String> getOwnedResources(Criteria macroCrit) {
		ArrayList<String> ownedResources = new ArrayList<>();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskMultiInput", macroCrit);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskMultiInput");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				ownedResources.add((String) row.get("SERVER_VALUE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ownedResources;
	}

	/**
	 * Changes the caller's certStatusIds list in place. First it deletes stored revoked values
	 * that are owned resources. Then it drops every cert id that still has any stored row.
	 * Example: ids [10, 11] and owned ["A"]; 10 holds A and B, 11 holds only A. Deleting the A
	 * rows leaves B under 10, so 10 is removed and [11] remains.
	 */
	public static void filterCertIdToBeUpdated(ArrayList<Long> certStatusIds, ArrayList<String> ownedResources) {
		try {
			Criteria deleteCrit = new Criteria(
					Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "CERT_STATUS_ID"),
					certStatusIds.toArray(), QueryConstants.IN);
			deleteCrit = deleteCrit.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "VALUE"),
					ownedResources.toArray(), QueryConstants.IN));
			// The delete acts on the table named by the criteria's columns.
			CommonUtil.getPersistence().delete(deleteCrit);

			Criteria criteria = new Criteria(
					Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "CERT_STATUS_ID"),
					certStatusIds.toArray(), QueryConstants.IN);
			DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, criteria);
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long certStatusId = (Long) row.get("CERT_STATUS_ID");
				// certStatusId is a boxed Long, so this calls remove(Object) rather than remove by
				// index. Each call drops only the first match; a later row for an already removed
				// id changes nothing.
				certStatusIds.remove(certStatusId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one history entry for a single certification action. One map row holds technician,
	 * board, time and login; for each uniqId it adds a detail row with status and comment, and
	 * input rows for that object's entitlements. For revocations it also stores revoked values per
	 * cert status id. An empty uniqIdVsCertStatusId skips that step; updateACCResultCertification
	 * and the result-flow branch of updateClosingAction pass an empty map.
	 */
	public static void auditCertificationHistory(Long reqMonitorTaskId, Long boardId, Long loginId, String comment,
			ArrayList<String> uniqIds, Integer certificationStatus, JSONObject certifiedEntitlementDetails,
			HashMap<String, Long> uniqIdVsCertStatusId, AdventNetResourceBundle rb) {
		try {

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			// The admin login id gets a localized label; any other id gets its name through
			// HelpdeskUtil.
			String techName = (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) ?
					rb.getString("admp.deleg.hdt_deleg.view_hdt.text.admin") : HelpdeskUtil.getName(loginId);

			Row reqMonitorTaskACCObjectIdMapRow = new Row(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_MAP);

			reqMonitorTaskACCObjectIdMapRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
			reqMonitorTaskACCObjectIdMapRow.set("TECHNICIAN_NAME", techName);
			reqMonitorTaskACCObjectIdMapRow.set("BOARD_ID", boardId);
			reqMonitorTaskACCObjectIdMapRow.set("MODIFIED_TIME", System.currentTimeMillis());
			reqMonitorTaskACCObjectIdMapRow.set("LOGIN_ID", loginId);

			dataObject.addRow(reqMonitorTaskACCObjectIdMapRow);

			for (String uniqId : uniqIds) {
				// optJSONObject returns null when the object has no entry. The detail row is still
				// written in that case, but no input rows are added.
				JSONObject certifiedEntitlements = certifiedEntitlementDetails.optJSONObject(uniqId);

				// The cert status id comes from the GUID map and can be null for a GUID that had
				// no status row.
				if (certificationStatus.equals(ACCConstants.REVOKED_STATUS) && !uniqIdVsCertStatusId.isEmpty()) {
					storeRevokedObjectDetails(dataObject, certifiedEntitlements, uniqIdVsCertStatusId.get(uniqId));
				}

				updateCertificationObjHistoryDetails(dataObject, reqMonitorTaskACCObjectIdMapRow, uniqId, certificationStatus,
						certifiedEntitlements, comment);

			}

			// A single add persists the map row, detail rows, input rows and revoked rows
			// together.
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored revoked values for the given GUIDs of one task as {guid: {NAME: VALUE}}.
	 * It follows the joins details → status → result details and keeps only rows whose status is
	 * REVOKED. Example: rows (g1, "A", "v1") and (g1, "B", "v2") give {"g1": {"A": "v1", "B":
	 * "v2"}}. A GUID without revoked rows is absent from the result.
	 */
	public static JSONObject getRevokedEntitlementList(Long reqMonitorTaskId, ArrayList<String> uniqIds, Long requestId, Long loginId) {
		JSONObject revokedObjdetails = new JSONObject();
		DataSet dataSet = null;
		Connection connection = null;

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable( ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "VALUE"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"));
			selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,
							new String[] { "CERT_STATUS_ID" }, new String[] { "CERT_STATUS_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "ReqMonitorTaskResultDetails",
							new String[] { "TASK_RESULT_DETAILS_ID" }, new String[] { "UNIQUE_ID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "CERTIFICATION_STATUS"),
					ACCConstants.REVOKED_STATUS, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"), uniqIds.toArray(), QueryConstants.IN));

			Hashtable macroHash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			// If the hash has no IS_ASSIGNED_BY_MACRO value, unboxing it in the next if throws,
			// and the method returns the empty object.
			Boolean isMacroBasedTechnician = (Boolean) macroHash.get("IS_ASSIGNED_BY_MACRO");

			String macro = null;
			if (isMacroBasedTechnician) {
				macro = (String) macroHash.get("MACRO");
			}
			// The extra join, which matches VALUE to SERVER_VALUE, is added only when the
			// technician came from a macro and that macro has object status. Together with the
			// macro criteria, it limits the rows to values belonging to that technician's scope.
			if (macro != null) {
				Boolean isObjectStatusAvailable = WFAssigneeMacroHandler.isObjectStatusAvailable(macro, requestId);
				if (isObjectStatusAvailable) {
					selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "ReqMonitorTaskMultiInput",
									new String[] { "VALUE" }, new String[] { "SERVER_VALUE" }, Join.INNER_JOIN));

					Criteria macroCrit = WFAssigneeMacroHandler.getRevokeObjCriteria(macro, requestId, reqMonitorTaskId, loginId);
					criteria = criteria.and(macroCrit);
				}
			}

			selectQuery.setCriteria(criteria);

			// Runs the query as a raw DataSet on its own connection; the finally block closes
			// both.
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			while (dataSet.next()) {
				String objUniqId = dataSet.getAsString("OBJECT_GUID");
				JSONObject revokedEntitlementDetails = new JSONObject();
				// Merges each row into the GUID's existing object, so several rows for one GUID
				// end up as several keys of that object.
				if (revokedObjdetails.optJSONObject(objUniqId) != null) {
					revokedEntitlementDetails = revokedObjdetails.getJSONObject(objUniqId);
				}

				revokedEntitlementDetails.put(dataSet.getAsString("NAME"), dataSet.getAsString("VALUE"));
				revokedObjdetails.put(objUniqId, revokedEntitlementDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		return revokedObjdetails;
	}


	/**
	 * Lists the objects in detailsTable that, within this task, have a stored revoked value equal
	 * to groupSid. The join key and returned column depend on the table:
	 * OBJECT_GUID/DISTINGUISHED_NAME by default, OBJECT_ID for O365Users, GROUP_ID for O365Groups.
	 * The criteria filter only on the task and the stored VALUE; CERTIFICATION_STATUS is not
	 * checked.
	 */
	public static ArrayList<String> getRevokedObjectsForGroupSid(Long reqMonitorTaskId, String groupSid, String detailsTable) {
		ArrayList<String> objectDNList = new ArrayList<>();
		try {
			String objectKey = "OBJECT_GUID";
			String valueKey = "DISTINGUISHED_NAME";
			if (detailsTable.equalsIgnoreCase("O365Users")) {
				objectKey = "OBJECT_ID";
				valueKey = "OBJECT_ID";
			} else if (detailsTable.equalsIgnoreCase("O365Groups")) {
				objectKey = "GROUP_ID";
				valueKey = "GROUP_ID";
			}
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(detailsTable));

			selectQuery.addJoin(new Join(detailsTable, "ReqMonitorTaskResultDetails", new String[] { objectKey }, new String[] { "OBJECT_GUID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("ReqMonitorTaskResultDetails", ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, new String[] { "UNIQUE_ID" }, new String[] { "TASK_RESULT_DETAILS_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, new String[] { "CERT_STATUS_ID" }, new String[] { "CERT_STATUS_ID" }, Join.INNER_JOIN));

			selectQuery.addSelectColumn(Column.getColumn(detailsTable, valueKey));
			if (!(detailsTable.equalsIgnoreCase("O365Users") || detailsTable.equalsIgnoreCase("O365Groups"))) {
				selectQuery.addSelectColumn(Column.getColumn(detailsTable, "UNIQUE_ID"));
			}

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);

			criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "VALUE"), groupSid, QueryConstants.EQUAL));

			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			// Only the detailsTable rows are read; the joined tables serve as filters.
			Iterator iterator = dataObject.getRows(detailsTable);

			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				objectDNList.add(row.get(valueKey).toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return objectDNList;
	}

	/**
	 * Removes every stored revoked value under the given cert ids, so the next decision for those
	 * objects starts with no stored values.
	 */
	public static void deletePreviousStoredRevokeObj(ArrayList<Long> certStatusId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_TO_OBJECT_DETAILS_TABLE, "CERT_STATUS_ID"), certStatusId.toArray(), QueryConstants.IN);
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the campaign's closing action to objects of the task that are still pending.
	 * TAKE_NO_ACTION returns at once. APPROVE_ALL_ON_CLOSING maps to APPROVED_STATUS, and every
	 * other closing action maps to REVOKED_STATUS. History is recorded under the campaign owner's
	 * login with the localized closing comment, not under any caller's identity.
	 */
	public static void updateClosingAction(Long schedulerId, Long reqMonitorTaskId, Long requestId, AdventNetResourceBundle rb) {
		try {
			Long campaignId = ACCUtil.getCampaignId(schedulerId);
			JSONObject closingDetails = ACCUtil.getCampaignClosingDetails(campaignId);
			Integer closingAction = closingDetails.getInt("CLOSING_ACTION");
			Long ownerLoginId = closingDetails.getLong("CAMPAIGN_OWNER");

			if (ACCConstants.TAKE_NO_ACTION.equals(closingAction)) {
				return;
			}

			Integer certificationStatus = ACCConstants.APPROVE_ALL_ON_CLOSING.equals(closingAction) ? ACCConstants.APPROVED_STATUS
					: ACCConstants.REVOKED_STATUS;

			Long wfActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
			ArrayList<String> objectIds = new ArrayList<>();
			JSONObject applicableEntitlementDetails = new JSONObject();
			HashMap<String, Long> guidVsCertId = new HashMap<>();

			// Result-flow tasks keep status on the task result table. Pending rows are updated
			// through updateAndGetCertificationDetails, and their UNIQUE_ID values become the
			// audited object ids. guidVsCertId stays empty on this branch, so no revoked values
			// are stored.
			if (ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(wfActionId)) {

				ArrayList<String> uniqIds = new ArrayList<>();
				Criteria criteria = new Criteria(
						Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS),
						ACCConstants.PENDING_STATUS, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(
						Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"),
						reqMonitorTaskId, QueryConstants.EQUAL));

				DataObject dataObject = CommonUtil.getPersistence().get(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE,
						criteria);
				Iterator<Row> iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);

				while (iterator.hasNext()) {
					Row row = iterator.next();
					uniqIds.add(row.get("UNIQUE_ID").toString());
				}

				applicableEntitlementDetails = updateAndGetCertificationDetails(uniqIds, certificationStatus,
						wfActionId);

				objectIds = new ArrayList<>(applicableEntitlementDetails.keySet());
			} else {

				// Other tasks keep status on the status table: collect each pending object's GUID
				// and cert status id, then update all of them in one call.
				ArrayList<Long> certStatusIds = new ArrayList<>();

				SelectQuery selectQuery = new SelectQueryImpl(
						Table.getTable(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE));
				selectQuery.addJoin(
						new Join(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "ReqMonitorTaskResultDetails",
								new String[] { "TASK_RESULT_DETAILS_ID" }, new String[] { "UNIQUE_ID" },
								Join.INNER_JOIN));

				selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"));
				selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"));
				selectQuery.addSelectColumn(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "*"));

				Criteria criteria = new Criteria(
						Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId,
						QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(
						Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,
								"CERTIFICATION_STATUS"),
						ACCConstants.PENDING_STATUS, QueryConstants.EQUAL));

				selectQuery.setCriteria(criteria);

				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskResultDetails");

				while (iterator.hasNext()) {

					Row row = iterator.next();
					Long uniqId = (Long) row.get("UNIQUE_ID");

					objectIds.add((String) row.get("OBJECT_GUID"));

					// Each result-details row is matched to its status row in memory. If one has
					// no match, the code throws before updateCertificationObject runs, so no
					// status is changed.
					Row certStatusRow = dataObject.getRow(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,
							new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,
									"TASK_RESULT_DETAILS_ID"), uniqId, QueryConstants.EQUAL));

					certStatusIds.add((Long) certStatusRow.get("CERT_STATUS_ID"));
					guidVsCertId.put((String) row.get("OBJECT_GUID"),
							(Long) certStatusRow.get("CERT_STATUS_ID"));
				}

				updateCertificationObject(certStatusIds, certificationStatus);

				// An empty selection list is passed, so entitlements are not narrowed by any
				// selection.
				applicableEntitlementDetails = getApplicableEntitlementForEachObjects(requestId,
						reqMonitorTaskId, objectIds, new ArrayList<>());

			}

			auditCertificationHistory(reqMonitorTaskId, 4L, ownerLoginId,
					rb.getString(ACCConstants.CLOSING_ACTION_COMMENT), objectIds, certificationStatus,
					applicableEntitlementDetails, guidVsCertId, rb);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates one history detail row per object and links it to the map row through
	 * TASK_OBJECT_ID_MAP. It then adds entitlement input rows only when certifiedEntitlements is
	 * non-null.
	 */
	public static void updateCertificationObjHistoryDetails(DataObject dataObject,
			Row reqMonitorTaskACCObjectIdMapRow, String guid, Integer certificationStatus,
			JSONObject certifiedEntitlements, String comments) {

		try {
			Row reqMonitorTaskAccObjectIdDetailRow = new Row(ACCConstants.REQ_MONITOR_TASK_ACC_OBJECT_ID_DETAILS);
			reqMonitorTaskAccObjectIdDetailRow.set("TASK_OBJECT_ID_MAP",
					reqMonitorTaskACCObjectIdMapRow.get("TASK_OBJECT_ID_MAP"));
			reqMonitorTaskAccObjectIdDetailRow.set("OBJECT_UNIQUE_ID", guid);
			reqMonitorTaskAccObjectIdDetailRow.set("CERTIFICATION_STATUS", certificationStatus);
			reqMonitorTaskAccObjectIdDetailRow.set("COMMENTS", comments);

			dataObject.addRow(reqMonitorTaskAccObjectIdDetailRow);

			if (certifiedEntitlements != null) {

				storeCertifiedObjectDetailsForHistory(dataObject, certifiedEntitlements,
						reqMonitorTaskAccObjectIdDetailRow);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the table that holds the objects' general details. O365Groups is used for the group
	 * management or group revoke action ids, O365Users for the other listed management or revoke
	 * ids, and the request's own details table otherwise. The entitlement computation is then
	 * delegated to the implementation configured for the task's entitlement action. On any
	 * failure, including class loading, it returns an empty object.
	 */
	public static JSONObject getApplicableEntitlementForEachObjects(Long requestId, Long reqMonitorTaskId,
			ArrayList<String> uniqIds, ArrayList<String> selectedEntitlementsOnly) {

		JSONObject applicableEntitlementDetails = new JSONObject();

		try {
			String generalDetailsTable = null;
			if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)) 
					|| ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId))) {
				if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId)) 
						|| ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(WorkFlowUtil.getRequestActionId(reqMonitorTaskId))) {
					generalDetailsTable = "O365Groups";
				}else {
					generalDetailsTable = "O365Users";
				}
			}else {
				generalDetailsTable = WorkFlowUtil.getDetailsTableName(requestId);
			}

			Long entiltlementActionId = ACCUtil.getEntitlementActionIdForWFTask(reqMonitorTaskId);

			// The class name comes from ACCUtil and is loaded reflectively. It needs an accessible
			// no-argument constructor and must implement ACCEntitlement; otherwise the exception
			// is caught and the result stays empty.
			ACCEntitlement adEntitlement = (ACCEntitlement) Class.forName(ACCUtil.getEntitlementClass(entiltlementActionId))
					.newInstance();

			applicableEntitlementDetails = adEntitlement.getApplicableEntitlement(generalDetailsTable, uniqIds,
					reqMonitorTaskId, selectedEntitlementsOnly);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return applicableEntitlementDetails;
	}

	/**
	 * Returns the GUIDs of the task's objects whose status row has the given certification status.
	 */
	public static ArrayList<String> getCertificationStatusObjs(Long reqMonitorTaskId, Integer certificationStatus) {
		ArrayList<String> uniqIds = new ArrayList<>();

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));

			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "UNIQUE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ReqMonitorTaskResultDetails", "OBJECT_GUID"));

			selectQuery.addJoin(new Join("ReqMonitorTaskResultDetails", ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE,
							new String[] { "UNIQUE_ID" }, new String[] { "TASK_RESULT_DETAILS_ID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);

			criteria = criteria.and(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUEST_STATUS_TABLE, "CERTIFICATION_STATUS"), certificationStatus, QueryConstants.EQUAL));

			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("ReqMonitorTaskResultDetails");

			while (iterator.hasNext()) {
				Row row = iterator.next();
				uniqIds.add((String) row.get("OBJECT_GUID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uniqIds;
	}

	/**
	 * With an empty uniqIds list no GUID filter is added, so every individual-status row of the
	 * task is deleted.
	 */
	public static void deleteIndividualStatus(Long reqMonitorTaskId, ArrayList<String> uniqIds) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus", "REQ_MONITOR_TASK_ID"),
					reqMonitorTaskId, QueryConstants.EQUAL);

			if (!uniqIds.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorACCIndividualStatus", "OBJECT_GUID"),
						uniqIds.toArray(), QueryConstants.IN));
			}

			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for a certification decision, returning {"isSuccess": bool}. Result-flow tasks
	 * are delegated to updateACCResultCertification. Otherwise the order is: resolve cert status
	 * ids, narrow the objects for bulk revoke or approval, clear previous revoked values and
	 * individual status rows (or hand off to the resource-owner macro), set the new status, and
	 * then audit.
	 */
	public static JSONObject updateOptimizedCertification(JSONObject params, Long loginId, AdventNetResourceBundle rb) {

		JSONObject resultObj = new JSONObject();

		try {
			Long reqMonitorTaskId = params.getLong("reqMonitorTaskId");
			Long reqAction = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);

			if (ACCConstants.ACC_RESULT_FLOW_ACTION_IDS.contains(reqAction)) {
				return resultObj.put("isSuccess",
						updateACCResultCertification(params, loginId, rb));
			}

			Long requestId = params.getLong("requestId");
			ArrayList<String> uniqIds = FcJSONUtility
					.getJsonArrayAsList(params.optJSONArray("uniqIds"));
			Integer certificationStatus = params.getInt("certificationStatus");
			String comments = params.optString("comment", "");
			boolean bulkRevoke = params.optBoolean("bulkRevoke", false);
			boolean isResOwnerMacroTechnician = params.optBoolean("isResOwnerMacroTechnician",
					false);
			// A missing revokedEntitlementList becomes an empty object. For bulk revoke and
			// approval it is replaced below by the computed entitlements.
			JSONObject certifiedEntitlementDetails = Optional
					.ofNullable(params.optJSONObject("revokedEntitlementList"))
					.orElseGet(JSONObject::new);
			Long boardId = params.getLong("boardId");

			// cert ids come only from GUIDs that have status rows, so certStatusIds can be shorter
			// than uniqIds.
			HashMap<String, Long> uniqIdVsCertStatusId = getCertificationStatusId(uniqIds, reqMonitorTaskId);
			ArrayList<Long> certStatusIds = new ArrayList<Long>(uniqIdVsCertStatusId.values());

			// Bulk revoke narrows entitlements by the user's selectedRevokeList. Approval by a
			// resource-owner macro technician narrows them to owned resources and drops cert ids
			// that still hold other stored values. A plain approval passes an empty selection.
			if (bulkRevoke || certificationStatus.equals(ACCConstants.APPROVED_STATUS)) {

				ArrayList<String> selectedEntitlements = new ArrayList<>();

				if (bulkRevoke) {
					selectedEntitlements = FcJSONUtility
							.getJsonArrayAsList(params.getJSONArray("selectedRevokeList"));
				} else if (isResOwnerMacroTechnician) {
					Criteria macroCrit = WFAssigneeMacroHandler.getRevokeObjCriteria(WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO, requestId, reqMonitorTaskId, loginId);
					selectedEntitlements = getOwnedResources(macroCrit);

					filterCertIdToBeUpdated(certStatusIds, selectedEntitlements);
				}

				certifiedEntitlementDetails = getApplicableEntitlementForEachObjects(requestId, reqMonitorTaskId, uniqIds, selectedEntitlements);

				// For bulk revoke, only objects that hold at least one selected entitlement are
				// updated. Example: uniqIds [g1, g2, g3], where only g1 and g3 have a selected
				// entitlement; both lists become [g1, g3] with their cert ids. The lambda can
				// change the lists because it only mutates them and never reassigns them.
				if(bulkRevoke) {
					certStatusIds.clear();
					uniqIds.clear();
					certifiedEntitlementDetails.keySet().forEach((uniqId) ->{
						certStatusIds.add(uniqIdVsCertStatusId.get(uniqId));
						uniqIds.add(uniqId);
					});
				}

				// In the example, 2 remaining objects against 3 mapped GUIDs sets
				// showBulkRevokeMsg. For approval, uniqIds is unchanged, so the flag is set only
				// when some GUID had no status row.
				if (uniqIds.size() != uniqIdVsCertStatusId.size()) {
					resultObj.put("showBulkRevokeMsg", true);
				}
			}

			// For a resource-owner macro technician making a non-pending decision, the macro
			// handler records the status. Otherwise earlier revoked values and individual status
			// rows are cleared before the new status is set.
			if (isResOwnerMacroTechnician && !certificationStatus.equals(ACCConstants.PENDING_STATUS)) {
				WFAssigneeMacroHandler.updateCertificationStatus(WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO, requestId, certificationStatus, uniqIds, loginId, reqMonitorTaskId);
			} else {
				deletePreviousStoredRevokeObj(certStatusIds);
				// The check skips the delete when a bulk revoke left no objects, because
				// deleteIndividualStatus with an empty list would delete every row of the task.
				if (!bulkRevoke || !uniqIds.isEmpty()) {
					deleteIndividualStatus(reqMonitorTaskId, uniqIds);
				}
			}

			updateCertificationObject(certStatusIds, certificationStatus);
			
			auditCertificationHistory(reqMonitorTaskId, boardId, loginId, comments, uniqIds, certificationStatus,
					certifiedEntitlementDetails, uniqIdVsCertStatusId, rb);

			resultObj.put("isSuccess", true);
		} catch (Exception e) {
			// Writes made before the failure are not undone here; the caller only sees isSuccess
			// false.
			e.printStackTrace();
			resultObj.put("isSuccess", false);
		}

		return resultObj;
	}

	/**
	 * Sets the given status on each REQ_MONITOR_ACC_TASK_RESULT_TABLE row whose UNIQUE_ID is
	 * listed. It returns {uniqueId: {name: name}} for auditing. The name is RESOURCE_ID by
	 * default; for role action ids it is ROLE_NAME and for application action ids
	 * APPLICATION_NAME, both read from ENTITLEMENT_DETAILS. Example: UNIQUE_ID 7 with details
	 * {"ROLE_NAME": "Reader"} under a role action gives {"7": {"Reader": "Reader"}}. Exceptions
	 * propagate to the caller.
	 */
	public static JSONObject updateAndGetCertificationDetails(ArrayList<String> uniqIds, Integer certificationStatus,
			Long requestActionId) throws Exception {

		JSONObject certificationHistoryDetails = new JSONObject();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE));
		selectQuery.addSelectColumn(Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "*"));

		Criteria criteria = new Criteria(
				Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "UNIQUE_ID"),
				uniqIds.toArray(), QueryConstants.IN);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);

		while (iterator.hasNext()) {

			Row row = iterator.next();
			Long uniqId = (Long) row.get("UNIQUE_ID");

			// ENTITLEMENT_DETAILS must parse as JSON. A null or malformed value throws before the
			// update at the end, so no row is changed. optString gives "" when the role or
			// application key is missing.
			JSONObject details = new JSONObject((String) row.get(ACCConstants.ENTITLEMENT_DETAILS));
			String objectId = (String) row.get(ACCConstants.OBJECT_ID);
			String entitlementName = (String) row.get(ACCConstants.RESOURCE_ID);

			if (requestActionId.equals(WorkFlowUtil.M365_ROLES_USER_ACTION_ID)
					|| requestActionId.equals(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID)) {

				entitlementName = details.optString("ROLE_NAME");
			} else if (requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID)
					|| requestActionId.equals(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID)) {

				entitlementName = details.optString("APPLICATION_NAME");
			}

			JSONObject entitlementDetails = new JSONObject();
			entitlementDetails.put(entitlementName, entitlementName);
			certificationHistoryDetails.put(uniqId.toString(), entitlementDetails);
			row.set(ACCConstants.CERTIFICATION_STATUS, certificationStatus);
			dataObject.updateRow(row);
		}

		// One update writes every changed row of the DataObject.
		CommonUtil.getPersistence().update(dataObject);

		return certificationHistoryDetails;
	}

	/**
	 * Handles a decision for result-flow tasks. uniqIds is required here: a missing array throws
	 * and returns false. It passes an empty GUID map to the audit, so no revoked values are stored
	 * for these tasks. Failures are logged at SEVERE, and false is returned instead of the
	 * exception.
	 */
	public static boolean updateACCResultCertification(JSONObject params, Long loginId, AdventNetResourceBundle rb) {
		try {
			ArrayList<String> uniqIds = FcJSONUtility
					.getJsonArrayAsList(params.getJSONArray("uniqIds"));
			Long reqMonitorTaskId = params.getLong("reqMonitorTaskId");
			Integer certificationStatus = params.getInt("certificationStatus");
			Long boardId = params.getLong("boardId");
			String comment = params.optString("comment", "");

			Long requestActionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);

			JSONObject certificationDetails = updateAndGetCertificationDetails(uniqIds, certificationStatus,
					requestActionId);

			ArrayList<String> objectIds = new ArrayList<>(certificationDetails.keySet());

			auditCertificationHistory(reqMonitorTaskId, boardId, loginId, comment, objectIds, certificationStatus,
					certificationDetails, new HashMap<>(),
					rb);

			return true;

		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception Occurs While updating ACC Result Flow certification : " + e.getMessage());
			return false;
		}

	}
	/**
	 * This method will populate MultiValued attribute values from the 
	 * MultiValued table based on the uniqueId.
	 * In this method, the multi values will be populated from the O365GroupMembers 
	 * and stored into multipleValueSids.
	 * @param attributeList - contains attributes
	 * @param multipleValueSids - contains MultiValued Fields and its values which have to be populated
	 */

	public static void getM365LinkedAttributeValues(ArrayList attributeList, Hashtable multipleValueSids, Long loginId) {

		// Only attributes whose ATTRIB_LDAP_NAME is GroupMemberObjectId are handled, and only the
		// first such attribute is kept, because later ones find the list already present. It
		// queries group memberships for every key of multipleValueSids. Multi-valued attributes
		// get the whole value list written back into multipleValueSids; other attributes get only
		// the first value, put in a local result entry.
		JSONObject resultMap= new JSONObject();
		Hashtable<String,String> o365AttribColVsDBCols = new Hashtable<>();
		// Maps the MEMBER_OF attribute column onto DISPLAY_NAME, the column name under which
		// display names are looked up later.
		o365AttribColVsDBCols.put("MEMBER_OF", "DISPLAY_NAME");
		ArrayList<String> uniqueIdList = new ArrayList<String>();
		Hashtable<String,ArrayList<JSONObject>> linkedAttributes=new Hashtable<String,ArrayList<JSONObject>>();
		for(int i=0;i<attributeList.size();i++)
		{
			HashMap atttributeProp=(HashMap)attributeList.get(i);
			String tableName=(String)atttributeProp.get("TABLE_NAME");
			String ldapName=(String)atttributeProp.get("ATTRIB_LDAP_NAME");

			if("GroupMemberObjectId".equalsIgnoreCase(ldapName))
			{
				ArrayList<JSONObject> attribList=linkedAttributes.get(ldapName);
				if(attribList==null)
				{
					attribList=new ArrayList<JSONObject>();
					attribList.add(FcJSONUtility.mapToJSONObject(atttributeProp));
					linkedAttributes.put(ldapName,attribList);
				}
			}
		}
		// With no GroupMemberObjectId attribute, the method returns without any query or change.
		if(linkedAttributes.isEmpty())
		{
			return;
		}

		// Each key of multipleValueSids is an object id. It gets a result entry holding
		// OBJECT_GUID and is added to the list used to filter the membership query.
		Enumeration e= multipleValueSids.keys();
		while(e.hasMoreElements())
		{
			Hashtable hTable = new Hashtable<>();
			Object guid=e.nextElement();
			hTable.put("OBJECT_GUID",guid);
			uniqueIdList.add(guid.toString());
			resultMap.put(guid.toString(),hTable);
		}
		Enumeration<String> attrEnum=linkedAttributes.keys();
		while(attrEnum.hasMoreElements())
		{
			String ldapKey=attrEnum.nextElement();
			ArrayList<JSONObject> attribList=linkedAttributes.get(ldapKey);
			ArrayList<String> columnList=new ArrayList<String>();
			ArrayList<Integer> relationTypeIds=new ArrayList<Integer>();
			Hashtable<Integer,String> idVsColumn=new Hashtable<Integer,String>();
			for(JSONObject attribJSON:attribList)
			{
				Integer attribId=(Integer)attribJSON.get("ATTRIB_ID");
				String colName=attribJSON.getString("ATTRIB_COLUMN_NAME");
				Integer relationalType=(Integer)attribJSON.get("RELATIONAL_TYPE");

				// RELATIONAL_TYPE 1 marks an attribute whose full value list is written back into
				// multipleValueSids rather than only its first value.
				if(Integer.valueOf(1).equals(relationalType))
				{
					relationTypeIds.add(attribId);
				}
				String col= "";
				col=o365AttribColVsDBCols.get(colName);
				if(col!=null)
				{
					colName=col;
				}

				if(!columnList.contains(colName))
				{
					columnList.add(colName);
				}
				idVsColumn.put(attribId, colName);
			}

			Hashtable<String,Hashtable<String,ArrayList<Object>>> props=null;
			if(ldapKey.equalsIgnoreCase("GroupMemberObjectId"))
			{
				props = getM365MemberOfForReport(uniqueIdList,columnList.toArray(new String[columnList.size()]));
			}
			if(props != null && !props.isEmpty())
			{
				Enumeration<String> keyEnum=props.keys();
				while(keyEnum.hasMoreElements())
				{
					String uniqueId=keyEnum.nextElement();
					Hashtable<String,ArrayList<Object>> colVsValue=props.get(uniqueId);
					JSONObject resultTable=resultMap.getJSONObject(uniqueId.toString());
					String object_guid=resultTable.getString("OBJECT_GUID");
					Enumeration<Integer> idEnum=idVsColumn.keys();
					while(idEnum.hasMoreElements())
					{
						Integer attribId=idEnum.nextElement();
						String columnName=idVsColumn.get(attribId);
						ArrayList<Object> valueList=colVsValue.get(columnName);
						if(valueList!=null && !valueList.isEmpty())
						{
							if(!relationTypeIds.contains(attribId))
							{
								resultTable.put(attribId.toString(), valueList.get(0));
							}
							else
							{
								// The value stored under the object id in multipleValueSids must
								// be a Hashtable; the list is put into it keyed by the Integer
								// attribute id.
								Hashtable attribObj=(Hashtable)multipleValueSids.get(object_guid);
								attribObj.put(attribId, valueList);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * This method will return the hashtable for MemberOf Fields values
	 * from O365GroupMembers table based on uniqueIds.
	 * @param uniqueIdList - Contains the uniqueId list to get the MembeOf fields values.
	 * @param columnNames - Contains the column names the values are stored under.
	 * @return HashTable - Contains uniqueId as Key and the columns and their values as value. 
	 * return the hashtable format as follow Hashtable(UNIQUE_ID,Hashtable(COLUMN_NAME,values))
	 */
	public static Hashtable<String,Hashtable<String,ArrayList<Object>>> getM365MemberOfForReport(ArrayList<String> uniqueIdList,String[] columnNames){


		// Builds an O365GroupMembers query with no member-type filter and turns its rows into
		// per-object column value lists. On failure it returns an empty table.
		Hashtable<String,Hashtable<String,ArrayList<Object>>> props=new Hashtable<String,Hashtable<String,ArrayList<Object>>>();

		try{

			SelectQuery sq=getM365MemberObjectIdValues(uniqueIdList,"O365GroupMembers",null);

			props =getM365PropertiesForReport(sq,columnNames);

		}catch(Exception e){
			e.printStackTrace();
		}
		return props;

	}
	/**
	 * This method returns the query for the group memberships of the given objectids in the given table name.
	 * The typeArray, when given, restricts the MEMBER_TYPE of the rows.
	 * @param objectIdList
	 * @param tableName
	 * @param typeArray
	 * @return the select query for getting values
	 */
	public static SelectQuery getM365MemberObjectIdValues(ArrayList<String> objectIdList,String tableName,Integer[] typeArray){
		// The OBJECT_ID and GROUP_ID columns are aliased as KEY_COL and VALUE_COL;
		// getM365PropertiesForReport reads them by those aliases. Rows with IS_DELETED set are
		// excluded, and typeArray adds a MEMBER_TYPE filter only when it is non-empty. Returns
		// null if building the query throws.
		SelectQuery sq=null;
		try{
			sq=new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName,"HASH_ID"));
			sq.addSelectColumn(Column.getColumn(tableName,"OBJECT_ID","KEY_COL"));
			sq.addSelectColumn(Column.getColumn(tableName,"GROUP_ID","VALUE_COL"));
			sq.addSelectColumn(Column.getColumn(tableName,"MEMBER_DISPLAY_NAME"));
			sq.addSelectColumn(Column.getColumn(tableName, "MEMBER_TYPE"));
			Criteria crit = new Criteria(Column.getColumn(tableName,"OBJECT_ID"),objectIdList.toArray(),QueryConstants.IN);
			crit = crit.and(new Criteria(Column.getColumn(tableName,"IS_DELETED"),false,QueryConstants.EQUAL));
			if(typeArray != null && typeArray.length > 0)
			{
				crit = crit.and(Column.getColumn(tableName,"MEMBER_TYPE"),typeArray,QueryConstants.IN);
			}
			sq.setCriteria(crit);
		}catch(Exception e){
			e.printStackTrace();
		}
		return sq;
	}
	/**
	 * This method will return the values for the MemberOf field.
	 * @return return the hashtable format as follow Hashtable(UNIQUE_ID,Hashtable(COLUMN_NAME,values))
	 */
	public static Hashtable getM365PropertiesForReport(SelectQuery sq,String columnNames[]){
		// Groups member ids by group id, then resolves all group display names with one lookup.
		// Each member gets every requested column filled with the names of the groups it belongs
		// to. Example: rows (u1, gA), (u2, gA), (u1, gB), names gA→"Sales" and gB→"HR", and
		// columns [DISPLAY_NAME] give u1 {DISPLAY_NAME: [Sales, HR]} and u2 {DISPLAY_NAME:
		// [Sales]}. List order follows HashSet iteration, and an unresolved group adds a null.
		Hashtable<String, Hashtable<String, ArrayList<Object>>> propertiesMap = new Hashtable<String, Hashtable<String, ArrayList<Object>>>();
		Connection conn = null;
		DataSet ds = null;
		try{
			HashSet<String> grpIdSet = new HashSet<String>();
			HashMap<String,String> grpIDVsNameMap = new HashMap<String,String>();
			Hashtable<String,ArrayList<String>> valueVsKeyMap = new Hashtable<String,ArrayList<String>>();
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			while(ds.next()){
				String key = ds.getValue("KEY_COL").toString();	//uniqueId
				String value = ds.getValue("VALUE_COL").toString();	//GROUP_ID
				ds.getValue("MEMBER_TYPE").toString();
				grpIdSet.add(value);
				ArrayList<String> keyList = valueVsKeyMap.get(value);
				if(keyList == null){
					keyList = new ArrayList<String>();
					valueVsKeyMap.put(value,keyList);
				}
				keyList.add(key);
			}
			// One call resolves every collected group id, instead of one lookup per row.
			grpIDVsNameMap = O365MgmtHandlerUtil.getM365GroupDisplayNamesForIds(grpIdSet);
			Iterator<String> idItr = grpIdSet.iterator();
			while(idItr.hasNext()){
				String uniqueId = idItr.next();
				ArrayList<String> keyList = valueVsKeyMap.get(uniqueId);
				if(keyList != null){
					for(String key : keyList){
						Hashtable<String, ArrayList<Object>> colVsValueMap = propertiesMap.get(key);
						if(colVsValueMap==null){
							colVsValueMap = new Hashtable<String, ArrayList<Object>>();
							propertiesMap.put(key, colVsValueMap);
						}
						for(String column : columnNames){
							ArrayList<Object> colValueList = colVsValueMap.get(column);
							if(colValueList==null){
								colValueList = new ArrayList<Object>();
								colVsValueMap.put(column, colValueList);
							}
							String value = grpIDVsNameMap.get(uniqueId);
							colValueList.add(value);

						} 
					} 
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Always closes the DataSet and connection, including when the query or the name
			// lookup throws.
			DBUtil.closeDataSetAndConnection(ds, conn);
		}
		return propertiesMap;
	}
	/**
	 * Update the certifiy message in the ACCResultTable based on the Certificaitons
	 * @param reqMonitorTaskId
	 * @param rb
	 */
	public static void updateMsgForApproveAndPendingObjects(Long reqMonitorTaskId, AdventNetResourceBundle rb) {
		try {
			// Runs two separate updates on the task's result rows. Pending rows get the no-action
			// message and approved rows get the approval message; the criteria do not overlap, so
			// their order does not matter. Rows in any other status, such as revoked, keep their
			// message.
			UpdateQuery updateQuery = new UpdateQueryImpl(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
			Criteria criteria = new Criteria(
					Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"),
					reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(
					Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS),
					ACCConstants.PENDING_STATUS, QueryConstants.EQUAL));
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("STATUS_MESSAGE",
					rb.getString("admp.acc.no_action_taken_status"));
			CommonUtil.getPersistence().update(updateQuery);
			
			updateQuery = new UpdateQueryImpl(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE);
			criteria = new Criteria(
					Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, "REQ_MONITOR_TASK_ID"),
					reqMonitorTaskId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(
					Column.getColumn(ACCConstants.REQ_MONITOR_ACC_TASK_RESULT_TABLE, ACCConstants.CERTIFICATION_STATUS),
					ACCConstants.APPROVED_STATUS, QueryConstants.EQUAL));
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("STATUS_MESSAGE",
					rb.getString("admp.workflow.certification_status_approved_success"));
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
}

package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.entity.user.APFAppUserEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users (APFAppUserAssignment.USER_ID) and groups (APFAppGroupAssignment.GROUP_ID) assigned to app
 * configurations.
 */
public class APFEntityAssignmentHandler {

	private static final Logger LOGGER = Logger.getLogger(APFEntityAssignmentHandler.class.getName());

	public static ArrayList<Long> getAssignedUserIDS(Long appConfigId) {
		return getAssignedIds("APFAppUserAssignment", "USER_ID", appConfigId);
	}

	public static ArrayList<Long> getAssignedGroupIDS(Long appConfigId) {
		return getAssignedIds("APFAppGroupAssignment", "GROUP_ID", appConfigId);
	}

	/**
	 * Any failure is only logged and returns the ids read so far, often empty. Callers cannot tell
	 * a failed lookup from a configuration with no assignments.
	 */
	private static ArrayList<Long> getAssignedIds(String tableName, String idColumn, Long appConfigId) {
		ArrayList<Long> ids = new ArrayList<>();
		try {
			DataObject assignmentDO = CommonUtil.getPersistence().get(tableName,
					new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
			Iterator<Row> rows = assignmentDO.getRows(tableName);
			while (rows.hasNext()) {
				ids.add((Long) rows.next().get(idColumn));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the entities assigned to " + appConfigId, e);
		}
		return ids;
	}

	/** The given user ids without those already assigned to the configuration. */
	public static JSONArray removeExistingUsersFromList(Long appConfigId, JSONArray userIds) {
		return removeExisting(getAssignedUserIDS(appConfigId), userIds);
	}

	/** The given group ids without those already assigned to the configuration. */
	public static JSONArray removeExistingGroupsFromList(Long appConfigId, JSONArray groupIds) {
		return removeExisting(getAssignedGroupIDS(appConfigId), groupIds);
	}

	private static JSONArray removeExisting(List<Long> assigned, JSONArray ids) {
		JSONArray remaining = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			long id = ids.getLong(i);
			// The boxed id is matched by value, so the same id is recognised even when read back
			// from the table. Input order and duplicates of unassigned ids are kept.
			if (!assigned.contains(id)) {
				remaining.put(id);
			}
		}
		return remaining;
	}

	/** Removes every app assignment of the users with these ZUIDs (AaaUser.ZUID). */
	public static void unassignAppForUsers(List<Long> zuids) {
		List<Long> userIds = new ArrayList<>();
		for (Long zuid : zuids) {
			JSONObject user = APFCommonUtil.getAaaUserDetailsFromZUID(zuid);
			// ZUIDs with no matching user, or no USER_ID in the details, are skipped silently.
			if (user != null && user.has("USER_ID")) {
				userIds.add(user.getLong("USER_ID"));
			}
		}
		// The delete is issued only when at least one ZUID resolved to a user id.
		if (userIds.isEmpty()) {
			return;
		}
		try {
			// All resolved users are removed in one IN delete. A failure is only logged.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("APFAppUserAssignment", "USER_ID"), userIds.toArray(), QueryConstants.IN));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while removing the app assignments of deleted users", e);
		}
	}

	/** True when the user is assigned to the enabled configuration with single sign-on on. */
	public static boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
		// A null result counts as not assigned.
		return Boolean.TRUE.equals(APFAppUserEntityAssignmentImpl.getInstance().isAppAssignedForEntity(entityId, appConfigId));
	}

	/** The directory user attributes the product offers for SSO responses and claims. */
	public static JSONObject getUserAvailableAttributes() {
		try {
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			return integrationImpl.getDirectoryUserAttributes();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the directory user attributes", e);
			// Callers get an empty object rather than null when the attributes cannot be read.
			return new JSONObject();
		}
	}
}

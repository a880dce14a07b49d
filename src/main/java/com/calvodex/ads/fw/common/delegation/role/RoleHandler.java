package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.user.RoleAdapter;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for creating, modifying, copying and deleting delegation roles and for reading their
 * actions. The static adapters are resolved once at class load; every public method assumes they
 * were resolved.
 */
public class RoleHandler {

	private static final Logger LOGGER = Logger.getLogger(RoleHandler.class.getName());
	private static RoleListener userRoleInterface = null;
	private static RoleAdapter roleAdapter=null;
	private static ProductAdapter productAdapter = null;
	private static final String ADS_ROLE_VS_ACTIONS_DELEGATED_ALIAS = "ADS_ROLE_VS_ACTIONS_DELEGATED";
	private static final String ADS_ACTIONS_DELEGATED_ALIAS = "ADS_ACTIONS_DELEGATED";

	static {
		try {
			userRoleInterface = ObjectFactory.getInstance().getRoleListener();
			roleAdapter = ObjectFactory.getInstance().getRoleAdapter();
			productAdapter = ObjectFactory.getInstance().getProductAdapter();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while executing static block of RoleHandler", e);
		}
	}

	/**
	 * Get User Role Interface instance
	 * 
	 * @return UserRoleInterface instance
	 */
	public static RoleListener getUserRoleInterface() {
		return userRoleInterface;
	}

	/**
	 * Populates actionlist with dependant actions 
	 * 
	 * @param actionList Actionlist
	 * @throws Exception
	 */
	private static void getUpdatedActionList(JSONArray actionList) throws Exception {
		List<Long> actions = JSONUtil.convertJSONArrayToListOfLong(actionList);

		DataObject dataObject = getAllActionsDo();
		// The size is read on every pass on purpose. Implied actions appended below are visited in
		// turn, so the implied actions of an implied action are pulled in too. For example, if 1
		// implies 2 and 2 implies 3, the input [1] ends as [1, 2, 3].
		for (int i = 0; i < actions.size(); i++) {
			Long actionID = actions.get(i);
			Iterator<?> impliedActions = dataObject.getRows("ADSImpliedAction",
					new Criteria(Column.getColumn("ADSImpliedAction", "ACTION_ID"), actionID,
							QueryConstants.EQUAL));

			if (impliedActions.hasNext()) {
				while (impliedActions.hasNext()) {
					Row r = (Row) impliedActions.next();
					Long impliedAction = (Long) r.get("IMPLIED_ACTION_ID");
					if (!actions.contains(impliedAction)) {
						actions.add(impliedAction);
						// Both the working list and the caller's JSONArray are extended.
						// createRole and modifyRole then persist the expanded array, not the one
						// the user sent.
						actionList.put(impliedAction);
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * Creates a new user role
	 * </p>
	 * 
	 * <p>
	 * JSONObject should contain the following
	 * <ul>
	 * <li>ROLE_NAME - <b>String</b></li>
	 * <li>ROLE_DESCRIPTION - <b>String</b></li>
	 * <li>ACTIONS - <b>JSONArray</b> - containing all the action id's for the role</li>
	 * <li>LOCALE - <b>Locale</b> - (Optional)</li>
	 * </ul>
	 * </p>
	 * 
	 * @param roleDetails JSONObject
	 * @return <b>true</b> user role created successfully <br>
	 *         <b>false</b> otherwise
	 */
	public static boolean createRole(JSONObject roleDetails) {
		try {
			if (userRoleInterface.preInvokeForCreate(roleDetails)) {
				LOGGER.log(Level.INFO, "UserRoleInterface returned true");

				ADSResourceBundle resourceBundle;
				Locale locale = getLocale(roleDetails);
				resourceBundle = I18N.getInstance().getBundle(locale);

				// The name is checked against the translated names of existing roles, ignoring
				// case, in the caller's locale.
				if (doesRoleExist(roleDetails.getString("ROLE_NAME"), locale)) {
					roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.duplicate"));
					return false;
				}

				JSONArray actions = roleDetails.getJSONArray("ACTIONS");

				// This check runs before the expansion, so a role must name at least one action
				// itself.
				if (actions.length() == 0) {
					roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.role_without_action"));
					return false;
				}
				getUpdatedActionList(actions);

				DataObject dataObject = new WritableDataObject();
				Row adsRole = new Row("ADSRoles");
				adsRole.set("ROLE_NAME", roleDetails.getString("ROLE_NAME"));
				adsRole.set("ROLE_DESCRIPTION", roleDetails.optString("ROLE_DESCRIPTION", null));
				adsRole.set("CREATION_TIME", System.currentTimeMillis());
				dataObject.addRow(adsRole);

				for (int i = 0; i < actions.length(); i++) {
					Row roleActionMap = new Row("ADSRoleVsActions");
					// The mapping rows take their ROLE_ID from the role row in the same data
					// object. Role and mappings are therefore written together by the single add
					// below.
					roleActionMap.set("ROLE_ID", adsRole.get("ROLE_ID"));
					roleActionMap.set("ACTION_ID", actions.getLong(i));
					dataObject.addRow(roleActionMap);
				}

				ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(dataObject);
				LOGGER.log(Level.INFO, "New user role[{0}] created at {1}",
						new Object[] { roleDetails.getString("ROLE_NAME"),
								System.currentTimeMillis() });
				// This is read back after the add so the caller receives the role id as stored.
				roleDetails.put("ROLE_ID", dataObject.getFirstValue("ADSRoles", "ROLE_ID"));
				userRoleInterface.postInvokeForCreate(roleDetails);
				return true;
			} else {
				LOGGER.log(Level.INFO, "UserRoleInterface returned false");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.createRole: ", e);
		}
		return false;
	}

	/**
	 * <p>
	 * Modifies existing user role details
	 * </p>
	 * JSONObject should contain the following
	 * <ul>
	 * <li>ROLE_ID - <b>long</b></li>
	 * <li>ROLE_NAME - <b>String</b></li>
	 * <li>ROLE_DESCRIPTION - <b>String</b></li>
	 * <li>ACTIONS - <b>JSONArray</b> - containing all the action id's for the role</li>
	 * <li>LOCALE - <b>Locale</b> - (Optional)</li>
	 * </ul>
	 * </p>
	 * 
	 * @param roleDetails JSONObject
	 * @return <b>true</b> user role modified successfully <br>
	 *         <b>false</b> otherwise
	 */
	public static boolean modifyRole(JSONObject roleDetails) {
		try {
			if (!userRoleInterface.preInvokeForModify(roleDetails)) {
				return false;
			}
			ADSResourceBundle resourceBundle;
			Locale locale = getLocale(roleDetails);
			resourceBundle = I18N.getInstance().getBundle(locale);

			JSONArray actions = roleDetails.getJSONArray("ACTIONS");
			if (actions.length() == 0) {
				roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.role_without_action"));
				return false;
			}
			getUpdatedActionList(actions);
			Long roleId = roleDetails.getLong("ROLE_ID");

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
			// Because of the inner join, the role row is returned only if the role has at least
			// one action mapping.
			selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" },
					new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
			Row roleRow = dataObject.getFirstRow("ADSRoles");

			String oldRoleName = productAdapter.getTranslatedText("DELEGATION",
					(String) roleRow.get("ROLE_NAME"), getLocale(roleDetails));

			String roleName = roleDetails.getString("ROLE_NAME");

			// The uniqueness check is skipped when the name is unchanged apart from case. This
			// lets a role be saved under its own name.
			if (!oldRoleName.equalsIgnoreCase(roleName) && doesRoleExist(roleName, locale)) {
				roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.duplicate"));
				return false;
			}

			boolean areActionsUpdated = false;
			Iterator<?> oldActionsItr = dataObject.getRows("ADSRoleVsActions");
			Set<Long> oldActions = new HashSet<Long>();
			while (oldActionsItr.hasNext()) {
				Row oldAction = (Row) oldActionsItr.next();
				oldActions.add((Long) oldAction.get("ACTION_ID"));
			}

			// The listener receives the previous translated name through OLD_ROLE_NAME.
			roleDetails.put("OLD_ROLE_NAME", oldRoleName);
			roleRow.set("ROLE_NAME", roleName);
			roleRow.set("ROLE_DESCRIPTION", roleDetails.optString("ROLE_DESCRIPTION", null));
			roleRow.set("MODIFIED_TIME", System.currentTimeMillis());
			dataObject.updateRow(roleRow);

			// After this loop, oldActions holds only the ids that are no longer requested. For
			// example, old {1,2,3} and new [2,4] add 4, keep 2 and leave {1,3} to delete.
			for (int i = 0; i < actions.length(); i++) {
				Long actionId = actions.getLong(i);
				if (!oldActions.contains(actionId)) {
					Row mapping = new Row("ADSRoleVsActions");
					mapping.set("ROLE_ID", roleId);
					mapping.set("ACTION_ID", actionId);
					dataObject.addRow(mapping);
					areActionsUpdated = true;
				} else {
					oldActions.remove(actionId);
				}
			}

			if (!oldActions.isEmpty()) {
				Long[] oldActionsArray = oldActions.toArray(new Long[0]);
				// The delete runs on rows already fetched for this role, so the ACTION_ID filter
				// only touches this role's mappings.
				dataObject.deleteRows("ADSRoleVsActions", new Criteria(
						Column.getColumn("ADSRoleVsActions", "ACTION_ID"),
						oldActionsArray, QueryConstants.IN));
				areActionsUpdated = true;
			}

			ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);
			// Listeners can use ARE_ACTIONS_UPDATED to tell a rename-only edit from a change in
			// permissions.
			roleDetails.put("ARE_ACTIONS_UPDATED", areActionsUpdated);
			userRoleInterface.postInvokeForModify(roleDetails);
			LOGGER.log(Level.INFO, "User role[{0}] updated to {1} at {2}",
					new Object[] { oldRoleName, roleName, System.currentTimeMillis() });

			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.modifyRole: ", e);
		}
		return false;
	}

	/**
	 * Overloaded method of deleteRole
	 * 
	 * @param roleId Long - Role which is to deleted
	 * @return
	 * 
	 * @see RoleHandler#deleteRole(JSONObject)
	 */
	public static boolean deleteRole(Long roleId) {
		try {
			String roleName = getRoleName(roleId, I18NUtil.getDefaultLocale());
			JSONObject params = new JSONObject();
			params.put("ROLE_ID", roleId);
			params.put("ROLE_NAME", roleName);
			return deleteRole(params);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.deleteRole: ", e);
		}
		return false;
	}

	/**
	 * <p>
	 * Deletes the role based on the role Id
	 * </p>
	 * <p>
	 * JSONObject should contain the following
	 * <ul>
	 * <li>ROLE_ID - <b>long</b></li>
	 * <li>ROLE_NAME - <b>String</b></li>
	 * </ul>
	 * </p>
	 * 
	 * @param params JSONObject - Role parameters in key value format
	 * @return <b>true</b> - Upon Role deletion <br>
	 *         <b>false</b> when role interface returns false (or) when deletion fails
	 */
	public static boolean deleteRole(JSONObject params) {
		try {
			Long roleId = params.getLong("ROLE_ID");
			String roleName = params.getString("ROLE_NAME");
			if (userRoleInterface.preInvokeForDelete(params)) {
				// Deletion is refused with no status when any user holds the role, either directly
				// or through a technician group.
				if (doTechniciansExist(roleId)) {
					return false;
				}
				Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId,
						QueryConstants.EQUAL);
				// The delete is keyed only on the ADSRoles primary key. Removing the role's
				// mapping rows is left to the persistence layer.
				ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().delete(criteria);
				LOGGER.log(Level.INFO, "User role[{0}] deleted at {1}", new Object[] { roleName, System.currentTimeMillis() });
				userRoleInterface.postInvokeForDelete(params);
				return true;
			}
			LOGGER.log(Level.INFO, "User role interface returned false for delete operation of role id {0}", roleId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.deleteRole: ", e);
		}
		return false;
	}

	/**
	 * <p>
	 * Copies the existing properties of the role to a new role.
	 * </p>
	 * <p>
	 * JSONObject should contain the following
	 * <ul>
	 * <li>ROLE_ID - <b>Long</b></li>
	 * <li>LOCALE - <b>Locale</b> - Optional</li>
	 * </ul>
	 * </p>
	 * <p>
	 * JSONObject will have for the successful copying of a role returns the following
	 * <ul>
	 * <li>ROLE_NAME - <b>String</b> - Base Role name</li>
	 * <li>COPIED_ROLE_NAME - <b>String</b> - Copied Role name</li>
	 * <li>COPIED_ROLE_ID - <b>long</b> - Copied Role id</li>
	 * </ul>
	 * </p>
	 * 
	 * @param roleDetails JSONObject
	 * @return <b>true</b> role copied successfully <br>
	 *         <b>false</b> otherwise
	 */
	public static boolean copyRole(JSONObject roleDetails) {
		try {
			Long roleId = roleDetails.getLong("ROLE_ID");
			if (userRoleInterface.preInvokeForCopy(roleDetails)) {
				ADSResourceBundle resourceBundle;
				Locale locale = getLocale(roleDetails);
				resourceBundle = I18N.getInstance().getBundle(locale);

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
				selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" },
						new String[] { "ROLE_ID" }, Join.INNER_JOIN));
				selectQuery.addSelectColumn(Column.getColumn(null, "*"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
				DataObject baseRoleDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);

				Row baseRoleRow = baseRoleDO.getFirstRow("ADSRoles");
				DataObject newRoleDo = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().constructDataObject();
				Row newRoleRow = new Row("ADSRoles");

				String baseRoleName = productAdapter.getTranslatedText("DELEGATION",
						(String) baseRoleRow.get("ROLE_NAME"), I18NUtil.getDefaultLocale());

				// The copy name comes from a localized pattern applied to the base name. If that
				// name is taken, the pattern is wrapped around the previous result again, nesting
				// one level per attempt.
				String copiedRoleName = resourceBundle.handleGetObject("ads.user_role.copy_of_role", new String[] { baseRoleName });
				// Each nesting makes the name longer, so the 250-character cap ends the loop even
				// when every candidate exists.
				while (doesRoleExist(copiedRoleName, locale) && copiedRoleName.length() <= 250) {
					copiedRoleName = resourceBundle.handleGetObject("ads.user_role.copy_of_role", new String[] { copiedRoleName });
				}
				if (copiedRoleName.length() > 250) {
					roleDetails.put("eSTATUS",
							resourceBundle.getString("ads.statuscode.displaytext.user_role.name_length_exceeded"));
					return false;
				}
				newRoleRow.set("ROLE_NAME", copiedRoleName);
				newRoleRow.set("ROLE_DESCRIPTION", baseRoleRow.get("ROLE_DESCRIPTION"));
				newRoleRow.set("CREATION_TIME", System.currentTimeMillis());
				newRoleDo.addRow(newRoleRow);

				Iterator<?> roleActions = baseRoleDO.getRows("ADSRoleVsActions");
				while (roleActions.hasNext()) {
					Row roleAction = (Row) roleActions.next();
					Row newAction = new Row("ADSRoleVsActions");
					newAction.set("ROLE_ID", newRoleRow.get("ROLE_ID"));
					newAction.set("ACTION_ID", roleAction.get("ACTION_ID"));
					newRoleDo.addRow(newAction);
				}

				ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(newRoleDo);
				LOGGER.log(Level.INFO, "User role[{0}] copied to {1} at {2}",
						new Object[] { baseRoleName, copiedRoleName, System.currentTimeMillis() });
				// ROLE_NAME is overwritten with the translated base name before the listener runs.
				roleDetails.put("COPIED_ROLE_ID", newRoleDo.getFirstValue("ADSRoles", "ROLE_ID"));
				roleDetails.put("ROLE_NAME", baseRoleName);
				roleDetails.put("COPIED_ROLE_NAME", copiedRoleName);
				userRoleInterface.postInvokeForCopy(roleDetails);
				return true;

			}

			LOGGER.log(Level.INFO, "User role interface returned false for copy operation of role id {0}", roleId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.copyRole: ", e);
		}
		return false;
	}

	/**
	 * Returns details of a single role based on role id. Data will given in JSONObject format with ROLE_NAME, ROLE_DESCRIPTION and
	 * ACTIONS
	 * 
	 * @param roleId Long - Role id
	 * @return {@link JSONObject}
	 */
	public static JSONObject getRole(Long roleId) {
		JSONObject role = new JSONObject();
		try {
			JSONObject roleInfo = new JSONObject();

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
			selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" },
					new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
			DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);

			Row roleRow = dataObject.getFirstRow("ADSRoles");
			Locale locale = I18NUtil.getDefaultLocale();

			roleInfo.put("ROLE_NAME",
					productAdapter.getTranslatedText("DELEGATION",
							(String) roleRow.get("ROLE_NAME"), locale));
			String description = (String) roleRow.get("ROLE_DESCRIPTION");

			if (description != null) {
				roleInfo.put("ROLE_DESCRIPTION",
						productAdapter.getTranslatedText("DELEGATION",
								description, locale));
			}

			JSONArray roleActions = new JSONArray();
			Iterator<?> actionRows = dataObject.getRows("ADSRoleVsActions");
			while (actionRows.hasNext()) {
				Row actionRow = (Row) actionRows.next();
				roleActions.put(actionRow.get("ACTION_ID"));
			}
			roleInfo.put("ACTIONS", roleActions);
			return roleInfo;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRole: ", e);
		}
		return role;
	}

	/**
	 * Method to get all available roles and their details
	 * 
	 * @return JSONArray
	 */
	public static JSONArray getAllRoles() {
		JSONArray roles = new JSONArray();
		try {
			DataObject dobj = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSRoles",
					(Criteria) null);
			Iterator iterator = dobj.getRows("ADSRoles");
			TableDefinition adsRoles = MetaDataUtil.getTableDefinitionByName("ADSRoles");
			List<String> adsRoleColumns = adsRoles.getColumnNames();
			while (iterator.hasNext()) {
				Row role = (Row) iterator.next();
				JSONObject roleObject = new JSONObject();
				for (String col : adsRoleColumns) {
					roleObject.put(col, role.get(col));
				}
				Locale locale = I18NUtil.getDefaultLocale();
				roleObject.put("DISPLAY_NAME",
						productAdapter.getTranslatedText("DELEGATION",
								roleObject.getString("ROLE_NAME"), locale));
				String desc = roleObject.optString("ROLE_DESCRIPTION", null);
				if (desc != null) {
					roleObject.put("ROLE_DESCRIPTION",
							productAdapter.getTranslatedText("DELEGATION",
									roleObject.getString("ROLE_DESCRIPTION"), locale));
				}
				roles.put(roleObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getAllRoles: ", e);
		}
		return roles;
	}

	/**
	 * Method to get Dataobject for available actions for a particular role
	 * 
	 * @param criteria Criteria Criteria for role action mapping
	 * @param actionFilterTables tables joined on ACTION_ID to filter the actions
	 * @return DataObject dobj - DataObject containing actions for a particular role
	 */
	public static DataObject getRoleActionDO(Criteria criteria,  String... actionFilterTables) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
			selectQuery.addSelectColumn(Column.getColumn("ADSActions", "*"));

			Join join = new Join("ADSActions", "ADSRoleVsActions",
					new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN);
			SortColumn parentIdSort = new SortColumn(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), true);
			SortColumn prioritySort = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);

			List sortColumns = new ArrayList();
			sortColumns.add(parentIdSort);
			sortColumns.add(prioritySort);
			selectQuery.setCriteria(criteria);
			selectQuery.addJoin(join);
			
			
			if(actionFilterTables.length > 0){
			    // Each filter table is inner-joined on ACTION_ID, so only actions that have a row
			    // in every listed table are kept.
			    for(String filterTable:actionFilterTables) {
			        Join filterJoin = new Join("ADSActions", filterTable,
		                    new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN);
			        selectQuery.addJoin(filterJoin);
			    }
			}
			
			selectQuery.addSortColumns(sortColumns);
			DataObject dobj = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
			return dobj;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionDO: ", e);
		}
		return null;
	}

	/**
	 * Gets a list of actions for a particular role
	 * 
	 * @param criteria Criteria Criteria for Actions
	 * @return JSONArray roleActions - Get details of actions for a particular role
	 */
	public static JSONArray getRoleActionsList(Criteria criteria) {
		JSONArray roleActions = new JSONArray();
		try {
			DataObject dobj = getRoleActionDO(criteria);
			Iterator iterator = dobj.getRows("ADSActions");
			TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
			List<String> adsActionColumns = adsActions.getColumnNames();

			while (iterator.hasNext()) {
				Row roleAction = (Row) iterator.next();
				JSONObject roleActionObject = new JSONObject();
				for (String col : adsActionColumns) {
					roleActionObject.put(col, roleAction.get(col));
				}
				roleActions.put(roleActionObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionsList: ", e);
		}
		return roleActions;
	}

	/**
	 * Overloaded method for getRoleActionsList
	 * 
	 * @param roleId Long role id
	 * @param parentActionId Long - parent ID
	 * @param actionTypeId Long - action type ID
	 * @return JSONArray roleActions
	 * @see RoleHandler#getRoleActionsList(Criteria)
	 */
	public static JSONArray getRoleActionsList(Long roleId, Long parentActionId, Long actionTypeId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
				QueryConstants.EQUAL);
		criteria =
				criteria.and(
						new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId,
								QueryConstants.EQUAL));
		criteria =
				criteria.and(
						new Criteria(
								Column.getColumn("ADSActions", "ACTION_TYPE_ID"), actionTypeId,
								QueryConstants.EQUAL));
		return getRoleActionsList(criteria);
	}

	/**
	 * Overloaded method for getRoleActionsList
	 * 
	 * @param roleId Long - role id
	 * @param parentActionId Long - parent ID
	 * @return JSONArray roleActions
	 * @see RoleHandler#getRoleActionsList(Criteria)
	 */
	public static JSONArray getRoleActionsList(Long roleId, Long parentActionId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
				QueryConstants.EQUAL);
		criteria =
				criteria.and(new Criteria(Column.getColumn("ADSActions",
						"PARENT_ACTION_ID"), parentActionId, QueryConstants.EQUAL));
		return getRoleActionsList(criteria);
	}

	/**
	 * Method to get a list of actions based on role id
	 * 
	 * @param roleId Long role id
	 * @return JSON array roleActions List of actions for a particular role
	 * @see RoleHandler#getRoleActionsList(Criteria)
	 */
	public static JSONArray getRoleActionsList(Long roleId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
				QueryConstants.EQUAL);
		return getRoleActionsList(criteria);
	}

	/**
	 * Method to get a list of actions based on role id
	 * 
	 * @param roleId Long role id
	 * @return ArrayList roleActionNames Array list of action names for that particular role
	 * @see RoleHandler#getRoleActionDO(Criteria, String...)
	 */
	public static ArrayList<String> getRoleActionNames(Long roleId) {
		ArrayList<String> actionNames = new ArrayList<String>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
					QueryConstants.EQUAL);
			DataObject actionsDO = getRoleActionDO(criteria);
			// A null data object means the query failed. An empty list is returned for both a
			// failure and a role without actions.
			if (actionsDO == null || actionsDO.isEmpty()) {
				return actionNames;
			}
			Iterator<Row> iterator = actionsDO.getRows("ADSActions");
			while (iterator.hasNext()) {
				Row action = iterator.next();
				if (action.get("ACTION_NAME") != null) {
					actionNames.add((String) action.get("ACTION_NAME"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionNames: ", e);
		}
		return actionNames;
	}
	/**
	 * Gets the list of actions for a particular role based on criteria
	 * 
	 * @param criteria Criteria Criteria for role based actions
	 * @param actionFilterTables tables joined on ACTION_ID to filter the actions
	 * @return JSONObject roleActions - JSON object containing actions assigned to a role
	 */
	public static JSONObject getRoleActionsTree(Criteria criteria,  String... actionFilterTables) {
		JSONObject roleActions = new JSONObject();
		try {
			DataObject dobj = getRoleActionDO(criteria,  actionFilterTables);
			Iterator iterator = dobj.getRows("ADSActions");
			TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
			List<String> adsActionColumns = adsActions.getColumnNames();
			while (iterator.hasNext()) {
				Row action = (Row) iterator.next();
				if (action.get("ACTION_TYPE_ID") == null) {
					continue;
				}
				String actionTypeId = ((Long) action.get("ACTION_TYPE_ID")).toString();

				JSONArray actions;
				if (roleActions.has(actionTypeId)) {
					actions = roleActions.getJSONArray(actionTypeId);
				} else {
					actions = new JSONArray();
				}
				JSONObject actionObject = new JSONObject();
				for (String col : adsActionColumns) {
					actionObject.put(col, action.get(col));
				}
				actions.put(actions.length(), actionObject);
				// The key is put again even when the array already exists. This is harmless,
				// because the same array instance is stored again.
				roleActions.put(actionTypeId, actions);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionsTree: ", e);
		}
		return roleActions;
	}

	/**
	 * Builds a map from action type name to {ACTION_NAME: "READ" or "WRITE"} for the role. Every
	 * known type appears, with an empty object when the role has none of its actions.
	 */
	public static JSONObject getRoleActionsTreeWithScope(Long roleId) {
		JSONObject roleActions = new JSONObject();

		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
					QueryConstants.EQUAL);
			DataObject dobj = getRoleActionDO(criteria);

			Iterator iterator = dobj.getRows("ADSActions");

			DataObject scopeObj = CommonUtil.getPersistence().get("ADSRoleVsActions", criteria);
			JSONObject scopeDetails = JSONUtil.getTableDataAsJSON(scopeObj, "ADSRoleVsActions", "ACTION_ID");
			JSONObject actionTypes = getActionTypes();

			// Putting an existing action type merges the new action into the existing object
			roleActions = new JSONObject() {
				@Override
				public JSONObject put(String key, Object value) throws JSONException {
					if (this.has(key)) {
						JSONObject tempJSON = this.getJSONObject(key);
						JSONObject newVal = new JSONObject(String.valueOf(value));
						String actionName = newVal.keys().next();
						tempJSON.put(actionName, newVal.getString(actionName));
						return super.put(key, tempJSON);
					}
					return super.put(key, value);
				}
			};

			while (iterator.hasNext()) {
				Row action = (Row) iterator.next();
				if (action.get("ACTION_TYPE_ID") == null) {
					continue;
				}
				Long actionTypeId = (Long) action.get("ACTION_TYPE_ID");

				String actionTypeName = actionTypes.getString(actionTypeId.toString());

				JSONObject newAction = new JSONObject();
				// Scope comes from IS_READ_ONLY on the role's own mapping row. A role mapping that
				// is missing for a listed action would throw here and leave the partial result.
				String scope = scopeDetails.getJSONObject(((Long) action.get("ACTION_ID")).toString())
						.getBoolean("IS_READ_ONLY") ? "READ" : "WRITE";
				newAction.put((String) action.get("ACTION_NAME"), scope);

				roleActions.put(actionTypeName, newAction);
			}
			// The keys are type ids; the names stored under them are what mark the types that are
			// already present.
			Iterator<String> keys = actionTypes.keys();
			while (keys.hasNext()) {
				String actionType = actionTypes.getString(keys.next());
				if (!roleActions.has(actionType)) {
					roleActions.put(actionType, new JSONObject());
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionsTreeWithScope :", e);
		}

		return roleActions;
	}

	/**
	 * Overloaded method for getRoleActionsTree
	 * 
	 * @param roleId Long - Role id
	 * @param parentActionId Long - Parent action id
	 * @return JSONObject roleActions
	 * @see RoleHandler#getRoleActionsTree(Criteria, String...)
	 */
	public static JSONObject getRoleActionsTree(Long roleId, Long parentActionId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
				QueryConstants.EQUAL);
		criteria =
				criteria.and(new Criteria(Column.getColumn("ADSActions",
						"PARENT_ACTION_ID"), parentActionId, QueryConstants.EQUAL));
		return getRoleActionsTree(criteria);
	}

	/**
	 * Overloaded method of getRoleActionsTree
	 * 
	 * @param roleId Long - role id
	 * @return JSONObject roleActions
	 * @see RoleHandler#getRoleActionsTree(Criteria, String...)
	 */
	public static JSONObject getRoleActionsTree(Long roleId) {
		Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
				QueryConstants.EQUAL);
		return getRoleActionsTree(criteria);
	}

	/**
	 * Method to get a JSONObject of actions grouped based on Endpoint id
	 *
	 * @param roleId Long - role id
	 * @param endPointId Long - endpoint id
	 * @return JSONObject of actions based on role id
	 * @see RoleHandler#getRoleActionsTree(Criteria, String...)
	 */

	public static JSONObject getRoleActionsTreeByEndPointId(Long roleId, Long... endPointId) {
		Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,
				QueryConstants.EQUAL);
		// The varargs array is used directly as the IN list. Actions linked to any of the given
		// endpoints qualify.
		Criteria endpointCriteria = new Criteria(Column.getColumn("ADSActionVsEndpoints", "ENDPOINT_ID"), endPointId,
				QueryConstants.IN);
		
		 return getRoleActionsTree(roleCriteria.and(endpointCriteria), "ADSActionVsEndpoints");
	}

	/**
	 * Method to get all the actions and the implied actions
	 * 
	 * @return JSONArray actions All actions including implied actions, if any
	 */
	public static JSONArray getAllActions() {
		JSONArray actions = new JSONArray();
		try {
			DataObject dataObject = getAllActionsDo();
			if (dataObject != null && !dataObject.isEmpty()) {
				dataObject.sortRows("ADSActions",
						new SortColumn[] { new SortColumn("ADSActions", "PRIORITY", true) });
				Criteria levelOneCriteria = new Criteria(Column.getColumn("ADSActions",
						"PARENT_ACTION_ID"), null, QueryConstants.EQUAL);
				Iterator<?> levelOneItr = dataObject.getRows("ADSActions", levelOneCriteria);
				while (levelOneItr.hasNext()) {
					Row levelOneRow = (Row) levelOneItr.next();
					JSONObject levelOneJSON = JSONUtil.rowToJSON(levelOneRow);
					// DISPLAY_NAME holds a resource key and is replaced by its text from the
					// default bundle.
					levelOneJSON.put("DISPLAY_NAME", I18N.getInstance().getBundle().getString(levelOneJSON.getString("DISPLAY_NAME")));
					Iterator<?> impliedActions = dataObject
							.getRows("ADSImpliedAction", new Criteria(Column.getColumn("ADSImpliedAction",
									"ACTION_ID"), levelOneRow.get("ACTION_ID"), QueryConstants.EQUAL));
					Iterator<?> dependentActions = dataObject.getRows("ADSImpliedAction",
							new Criteria(Column.getColumn("ADSImpliedAction", "IMPLIED_ACTION_ID"),
									levelOneRow.get("ACTION_ID"), QueryConstants.EQUAL));
					if (impliedActions.hasNext()) {
						JSONArray impliedActionsJSON = new JSONArray();
						while (impliedActions.hasNext()) {
							Row r = (Row) impliedActions.next();
							impliedActionsJSON.put(r.get("IMPLIED_ACTION_ID"));
						}
						levelOneJSON.put("IMPLIED_ACTIONS", impliedActionsJSON);
					}
					if (dependentActions.hasNext()) {
						JSONArray dependentActionsJSON = new JSONArray();
						while (dependentActions.hasNext()) {
							Row r = (Row) dependentActions.next();
							dependentActionsJSON.put(r.get("ACTION_ID"));
						}
						levelOneJSON.put("DEPENDANT_ACTIONS", dependentActionsJSON);
					}
					JSONArray children = getChildren(levelOneJSON, dataObject);
					levelOneJSON.put("SUB_MENU", children);
					// A top-level node's DEPTH is the first child's DEPTH plus one. For example, a
					// child with its own children at DEPTH 0 gives the child 1 and the top node 2.
					// A top-level node with no children gets DEPTH 0, as a leaf does.
					levelOneJSON.put("DEPTH", children.length() > 0 ? children.getJSONObject(0).getInt("DEPTH") + 1 : 0);
					actions.put(levelOneJSON);
				}
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getAllActions: ", e);
		}
		return actions;
	}

	/**
	 * Gets all the children of the given action
	 * 
	 * @param parent JSONObject root action
	 * @param dataObject DataObject DataObject containing the actions
	 * @return JSONArray children of the particular action
	 * @throws Exception
	 */
	private static JSONArray getChildren(JSONObject parent, DataObject dataObject) throws Exception {
		JSONArray children = new JSONArray();
		Iterator<?> childrenIter = dataObject.getRows("ADSActions",
				new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parent.optString("ACTION_ID"),
						QueryConstants.EQUAL));
		if (childrenIter.hasNext()) {
			while (childrenIter.hasNext()) {
				Row childrenRow = (Row) childrenIter.next();
				JSONObject childrenJSON = JSONUtil.rowToJSON(childrenRow);
				childrenJSON.put("DISPLAY_NAME", I18N.getInstance().getBundle().getString(childrenJSON.getString("DISPLAY_NAME")));
				Iterator<?> impliedActions = dataObject
						.getRows("ADSImpliedAction", new Criteria(Column.getColumn("ADSImpliedAction",
								"ACTION_ID"), childrenRow.get("ACTION_ID"), QueryConstants.EQUAL));
				Iterator<?> dependentActions = dataObject.getRows("ADSImpliedAction",
						new Criteria(Column.getColumn("ADSImpliedAction", "IMPLIED_ACTION_ID"),
								childrenRow.get("ACTION_ID"), QueryConstants.EQUAL));
				if (impliedActions.hasNext()) {
					JSONArray impliedActionsJSON = new JSONArray();
					while (impliedActions.hasNext()) {
						Row r = (Row) impliedActions.next();
						impliedActionsJSON.put(r.get("IMPLIED_ACTION_ID"));
					}
					childrenJSON.put("IMPLIED_ACTIONS", impliedActionsJSON);
				}
				if (dependentActions.hasNext()) {
					JSONArray dependentActionsJSON = new JSONArray();
					while (dependentActions.hasNext()) {
						Row r = (Row) dependentActions.next();
						dependentActionsJSON.put(r.get("ACTION_ID"));
					}
					childrenJSON.put("DEPENDANT_ACTIONS", dependentActionsJSON);
				}
				JSONArray grandChildren = getChildren(childrenJSON, dataObject);
				if (grandChildren.length() > 0) {
					childrenJSON.put("SUB_MENU", grandChildren);
					// Depth is measured through the first child only. Leaves get 0, and siblings
					// at different depths do not change the result.
					childrenJSON.put("DEPTH", grandChildren.getJSONObject(0).getInt("DEPTH") + 1);
				} else{
					childrenJSON.put("DEPTH", 0);
				}
				children.put(childrenJSON);
			}
		}
		return children;
	}

	/**
	 * To fetch all available actions along with implied actions (if any)
	 * 
	 * @return DataObject dobj containing all the actions
	 * @throws Exception
	 */
	public static DataObject getAllActionsDo() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
		selectQuery.addJoin(new Join("ADSActions", "ADSImpliedAction", new String[] { "ACTION_ID" },
				new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
		roleAdapter.finalizeActionSelectQuery(selectQuery);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
	}

	/**
	 * <p>To fetch the technicians assigned to a role</p>
	 *
	 * @param roleId roleId
	 * @return JSONArray
	 * @throws DataAccessException
	 */
	public static JSONArray getAssociatedTechs(Long roleId) throws DataAccessException {
		return roleAdapter.getAssociatedTechs(roleId);
	}

	/**
	 * Gets role_name for the corresponding role_id
	 * 
	 * @param roleId
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public static String getRoleName(Long roleId, Locale locale) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
		selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_NAME"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		DataObject roleObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
		if (!roleObject.isEmpty()) {
			return productAdapter.getTranslatedText("DELEGATION",
					(String) roleObject.getFirstValue("ADSRoles", "ROLE_NAME"), locale);
		}
		return null;
	}

	/**
	 * Checks if a particular role id is being used by an AaaUser
	 * 
	 * @param roleId
	 * @return
	 * @throws Exception
	 */
	private static boolean doTechniciansExist(Long roleId) throws Exception {
		SelectQuery selectQuery = buildTechnicianRoleSelectQuery();
		selectQuery.setCriteria(getDelegatedOrGroupRoleCriteria(roleId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
		DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
		return !dataObject.isEmpty();
	}

	public static boolean doesRoleExist(String roleName) throws Exception {
		return doesRoleExist(roleName, I18NUtil.getDefaultLocale());
	}

	/**
	 * Checks if the role exist for a particular role name
	 * 
	 * @param roleName
	 * @param locale
	 * @return true - if exist <br>
	 *         false - otherwise
	 * @throws Exception
	 */
	public static boolean doesRoleExist(String roleName, Locale locale) throws Exception {
		DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSRoles",
				(Criteria) null);
		Iterator<?> roles = dataObject.getRows("ADSRoles");
		while (roles.hasNext()) {
			Row role = (Row) roles.next();
			String existingRoleName = productAdapter.getTranslatedText("DELEGATION",
					(String) role.get("ROLE_NAME"), locale);
			if (existingRoleName.equalsIgnoreCase(roleName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * LOCALE must hold a java.util.Locale object rather than a string, or the cast fails.
	 */
	private static Locale getLocale(JSONObject requestObj) {
		Locale locale = (Locale) requestObj.opt("LOCALE");
		if (locale == null) {
			locale = I18NUtil.getDefaultLocale();
		}
		return locale;
	}

	public static boolean isRoleBasedAuthorizationEnabled() {
		try {
			return ObjectFactory.getInstance().getFeatureAdapter().isEnabled("ROLE_BASED_AUTHORIZATION");
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception occurred while checking authorization enabled for a specific role", exp);
			return false;
		}
	}

	/**
	 * Gets all the APIs and their scope (READ/WRITE) for all the roles in the application
	 *
	 * @param roleMap
	 */
	public static void getActionAPIs(HashMap<Long, HashMap<Long, String>> roleMap) {
		Connection connection = null;
		DataSet dataSet = null;
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);
			if (!dO.isEmpty()) {
				Iterator<Row> iter = dO.getRows("ADSRoles");
				while (iter.hasNext()) {
					HashMap<Long, String> roleAPIs = new HashMap<Long, String>();

					Row roleRow = iter.next();
					Long roleID = (Long) roleRow.get("ROLE_ID");
					Criteria roleCri = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleID,
							QueryConstants.EQUAL);

					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
					selectQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions",
							new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN));
					selectQuery.addJoin(new Join("ADSActions", "ADSActionVsAPI", new String[] { "ACTION_ID" },
							new String[] { "ACTION_ID" }, Join.INNER_JOIN));
					selectQuery.addSelectColumn(Column.getColumn("ADSActionVsAPI", "*"));
					selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
					selectQuery.setCriteria(roleCri);

					// A new connection is opened for each role and closed at the end of that
					// iteration.
					connection = DBUtilHandler.getRelationalAPI().getConnection();
					dataSet = DBUtilHandler.executeQuery(selectQuery, connection);
					while (dataSet.next()) {
						Long apiId = (Long) dataSet.getValue("API_ID");
						String scope =  (Boolean) dataSet.getValue("IS_READ_ONLY") ? "READ"
								: "WRITE";
						// A WRITE scope already recorded for the API is kept
						if (roleAPIs.containsKey(apiId)
								&& (!roleAPIs.containsKey(apiId) || !roleAPIs.get(apiId).equalsIgnoreCase("READ"))) {
							continue;
						}
						// For an API reached through several actions, a WRITE seen at any point
						// wins. For example, READ then WRITE gives WRITE, and WRITE then READ also
						// gives WRITE.
						roleAPIs.put(apiId, scope);
					}
					roleMap.put(roleID, roleAPIs);
					DBUtil.safeClose(null, dataSet, null, null, connection);
					// The references are cleared after closing so the finally block does not close
					// them a second time. It still closes them if an exception interrupts an
					// iteration.
					dataSet = null;
					connection = null;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getActionAPIs :", e);
		} finally {
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
	}

	/**
	 * Gets all the action type id's from ADSActionTypes table
	 *
	 * @return JSON object with actionTypeId as key and actionType as value
	 */
	public static JSONObject getActionTypes() {
		JSONObject actionTypes = new JSONObject();
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSActionTypes", (Criteria) null);
			if (!dO.isEmpty()) {
				Iterator<Row> iter = dO.getRows("ADSActionTypes");
				while (iter.hasNext()) {
					Row actionRow = iter.next();
					// Keys are type ids as strings, which is the lookup form used by
					// getRoleActionsTreeWithScope.
					actionTypes.put(actionRow.get("TYPE_ID").toString(), actionRow.get("TYPE_NAME"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getActionTypes :", e);
		}
		return actionTypes;
	}

	/**
	 * Gets the names of the actions mapped to the given API
	 *
	 * @param apiID specific API ID
	 * @return Array of action names
	 */
	public static JSONArray getActionName(String apiID) {
		JSONArray actionNames = new JSONArray();
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSActionVsAPI","API_ID"),apiID,QueryConstants.EQUAL);
			Iterator adsActionDetails = DBUtil.getRows("ADSActions",criteria);
			while(adsActionDetails.hasNext()){
				Row row = (Row)adsActionDetails.next();
				actionNames.put(row.get("ACTION_NAME"));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE,"Error while getting action ID", e);
		}
		return actionNames;
	}

	/**
	 * Returns the technicians of the roles which are delegated the action with the given actionName
	 *
	 * @param actionName
	 * @return JSONArray having the associated technicians
	 */
	public static JSONArray getDelegatedRoleAccounts(String actionName) {
		JSONArray delegatedAccounts = new JSONArray();
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ADSActions"));
			selectQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[] { "ACTION_ID" },
					new String[] { "ACTION_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ACTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ROLE_ID"));

			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionName,
					QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (dataObject != null) {
				Iterator iterator = dataObject.getRows("ADSRoleVsActions");
				while (iterator.hasNext()) {
					Row actionsRow = (Row) iterator.next();
					Long roleId = (Long) actionsRow.get("ROLE_ID");
					JSONArray associatedTechnicians = getAssociatedTechs(roleId);
					for (int i = 0; i < associatedTechnicians.length(); i++) {
						delegatedAccounts.put(associatedTechnicians.get(i));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getDelegatedRoleAccounts :", e);
		}
		return delegatedAccounts;
	}

	/**
	 * <p>
	 * To check whether the given user with userId can perform an action with name actionName
	 * </p>
	 * 
	 * @param userId User ID of any AaaUser
	 * @param actionName Name of the action
	 * @return
	 */
	public static Boolean isActionAllowed(Long userId, String actionName) {
		try {
			SelectQuery selectQuery = buildTechnicianRoleSelectQuery();
			selectQuery.addJoin(new Join(new Table("ADSRoles", "ADS_ROLES_DELEGATED"),
					new Table("ADSRoleVsActions", ADS_ROLE_VS_ACTIONS_DELEGATED_ALIAS),
					new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join(new Table("ADSRoleVsActions", ADS_ROLE_VS_ACTIONS_DELEGATED_ALIAS),
					new Table("ADSActions", ADS_ACTIONS_DELEGATED_ALIAS), new String[] { "ACTION_ID" },
					new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" },
					new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[] { "ACTION_ID" },
					new String[] { "ACTION_ID" }, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

			Criteria userCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
			Criteria delegatedActionCriteria = new Criteria(
					Column.getColumn(ADS_ACTIONS_DELEGATED_ALIAS, "ACTION_NAME"), actionName, QueryConstants.EQUAL);
			Criteria groupActionCriteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionName,
					QueryConstants.EQUAL);

			selectQuery.setCriteria(userCriteria.and(delegatedActionCriteria.or(groupActionCriteria)));

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.isActionAllowed :", e);
		}

		return false;
	}

	/**
	 * Method to construct the default select query for fetching the technician role details.
	 *
	 * @return Select query for fetching the technician role details
	 */
	public static SelectQuery buildTechnicianRoleSelectQuery() {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join(Table.getTable("ADSTechnicianDelegatedRoles"),
				new Table("ADSRoles", "ADS_ROLES_DELEGATED"),
				new String[] { "ROLE_ID" },
				new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("AaaUser", "FwTechnicianGroupVsUser", new String[] { "USER_ID" },
				new String[] { "USER_ID" }, Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwTechnicianGroupVsUser", "FwTechnicianGroupVsADSRoles",
				new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" },
				Join.LEFT_JOIN));
		selectQuery.addJoin(new Join("FwTechnicianGroupVsADSRoles", "ADSRoles",
				new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" },
				Join.LEFT_JOIN));
		return selectQuery;
	}
	/**
	 * Method to get the Or criteria for fetching technician details from the delegated and group role.
	 *
	 * @param roleValue Delegated or group role Id of the role which is to be checked.
	 * @param comparator Comparison method to be used.
	 * @return Criteria object for fetching technician details from the delegated and group role.
	 */
	public static Criteria getDelegatedOrGroupRoleCriteria(Object roleValue, int comparator) {
		Criteria delegatedCriteria = new Criteria(
				Column.getColumn("ADS_ROLES_DELEGATED", "ROLE_ID"), roleValue, comparator);
		Criteria groupCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleValue, comparator);
		return delegatedCriteria.or(groupCriteria);
	}

}

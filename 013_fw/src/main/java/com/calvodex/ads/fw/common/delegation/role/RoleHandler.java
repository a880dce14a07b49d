/*
 * Manages delegation roles: it creates, modifies, copies and deletes ADSRoles rows together with
 * their ADSRoleVsActions mappings, and reads roles, action lists, action trees and API scopes back
 * as JSON. Each of the four write operations is wrapped by the RoleListener. Its pre-invoke hook
 * must return true before any work is done, and its post-invoke hook receives the same JSON after
 * the persistence call, enriched with generated ids or names. The listener, role adapter and
 * product adapter are fetched once in the static block and shared by every method. Most public
 * methods catch all exceptions, log them and return false, null or an empty JSON value, so callers
 * learn of failures only through that return and the eSTATUS key.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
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
 * Holds only static members; its only state is the three collaborator references assigned once in
 * the static block below.
 */
public class RoleHandler {
    
    private static final Logger LOGGER          = Logger.getLogger(RoleHandler.class.getName());
    
    /**
     * Called before and after each create, modify, delete and copy; a false from any pre-invoke
     * method cancels that operation.
     */
    private static RoleListener userRoleInterface;
    /**
     * Shapes the all-actions query in getAllActionsDo and supplies the technicians assigned to a
     * role.
     */
    private static RoleAdapter   roleAdapter;
    /**
     * Translates stored role names and descriptions in the DELEGATION context; every role-name
     * comparison in this class is made on translated text, not on the stored value.
     */
    private static ProductAdapter productAdapter;
    
    static {
        // The lookups run in order, so an exception in one leaves that field and every later one
        // null; the error is logged and class loading still completes.
        try {
            userRoleInterface = ObjectFactory.getInstance().getRoleListener();
            roleAdapter       = ObjectFactory.getInstance().getRoleAdapter();
			productAdapter	  = ObjectFactory.getInstance().getProductAdapter();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while executing static block of RoleHandler", e);
        }
    }
    
    /**
     * Hands out the same listener instance that the write operations call, so other code can reach
     * those hooks.
     */
    public static RoleListener getUserRoleInterface() {
        return userRoleInterface;
    }

    /**
     * Adds the implied actions of the given actions to the action list
     */
    private static void getUpdatedActionList(JSONArray actionList) throws Exception 
    {
        // actions is kept in step with actionList: each implied id found below is appended to
        // both, so the caller's JSONArray is expanded in place.
        List<Long> actions = JSONUtil.convertJSONArrayToListOfLong(actionList);
        
        // Loads every action with its implied-action rows once; the loop then filters this
        // DataObject in memory instead of querying once per id.
        DataObject dataObject = getAllActionsDo();
        
        // The bound is re-read on each pass, so appended ids are expanded too, which makes the
        // result transitive. E.g. [5] with 5→7 and 7→9 becomes [5, 7, 9]; the contains() check
        // skips ids already present, so a cycle such as 9→5 cannot loop forever.
        for(int i=0; i < actions.size(); i++ )
        {
            Long actionID = actions.get(i);
            // Picks the ADSImpliedAction rows whose ACTION_ID is the id being expanded; each
            // IMPLIED_ACTION_ID found is a candidate to add.
            Iterator<?> impliedActions = dataObject.getRows("ADSImpliedAction", new Criteria(Column.getColumn("ADSImpliedAction", "ACTION_ID"), actionID, 0));
            if(impliedActions.hasNext())
            {
                while(impliedActions.hasNext())
                {
                    Row r = (Row)impliedActions.next();
                    Long impliedAction = (Long) r.get("IMPLIED_ACTION_ID");
                    if(!actions.contains(impliedAction))
                    {
                        actions.add(impliedAction);
                        actionList.put(impliedAction);                    
                    }
                 }
            }
        }
    }
    
    public static boolean createRole(JSONObject roleDetails) {
        try {
            // On a veto nothing is written and false is returned without setting eSTATUS, so
            // callers cannot tell a veto from an exception by status alone.
            if (userRoleInterface.preInvokeForCreate(roleDetails)) {
                LOGGER.log(Level.INFO, "UserRoleInterface returned true");
                // The request's LOCALE, when present, drives both the duplicate-name check and the
                // language of the eSTATUS text; without it the default locale is used.
                Locale locale = getLocale(roleDetails);
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
                
                // Compares against translated names case-insensitively, so "admin" is refused when
                // any stored name translates to "Admin".
                if (doesRoleExist(roleDetails.getString("ROLE_NAME"), locale)) {
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.duplicate"));
                    return false;
                }
                
                // getJSONArray throws when ACTIONS is missing; that lands in the catch and returns
                // false with no eSTATUS.
                JSONArray actions = roleDetails.getJSONArray("ACTIONS");
                
                // The emptiness check runs before implied actions are added, so a request naming
                // no actions is refused even though expansion could not have filled it anyway.
                if (actions.length() == 0) {
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.role_without_action"));
                    return false;
                }
                
                //Adding implied action to the action list
                getUpdatedActionList(actions);
                
                DataObject dataObject = new WritableDataObject();
                
                // ROLE_ID is never set here. Each mapping row copies whatever ROLE_ID the role row
                // reports before the add, and the id returned to the caller is read back from the
                // DataObject only after the add.
                Row adsRole = new Row("ADSRoles");
                adsRole.set("ROLE_NAME", roleDetails.getString("ROLE_NAME"));
                // A missing ROLE_DESCRIPTION stores null rather than an empty string.
                adsRole.set("ROLE_DESCRIPTION", roleDetails.optString("ROLE_DESCRIPTION", null));
                adsRole.set("CREATION_TIME", System.currentTimeMillis());
                dataObject.addRow(adsRole);
                
                for (int i = 0; i < actions.length(); i++) {
                    Row roleActionMap = new Row("ADSRoleVsActions");
                    roleActionMap.set("ROLE_ID", adsRole.get("ROLE_ID"));
                    roleActionMap.set("ACTION_ID", actions.getLong(i));
                    dataObject.addRow(roleActionMap);
                }
                
                // The role row and all its mapping rows are written by one add call on a single
                // DataObject.
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(dataObject);
                
                LOGGER.log(Level.INFO, "New user role[{0}] created at {1}", new Object[] { roleDetails.getString("ROLE_NAME"), System.currentTimeMillis() });
                
                // The new id is returned through the caller's own JSONObject, which is also what
                // postInvokeForCreate receives.
                roleDetails.put("ROLE_ID", dataObject.getFirstValue("ADSRoles", "ROLE_ID"));
                
                // The post hook runs only after the add succeeded; an exception from the hook
                // itself still makes this method return false although the role already exists.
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
    
    public static boolean modifyRole(JSONObject roleDetails) {
        try {
		   // A veto here returns false without a log line, unlike createRole and deleteRole.
		   if (userRoleInterface.preInvokeForModify(roleDetails)) {
                Locale locale = getLocale(roleDetails);
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
                JSONArray actions = roleDetails.getJSONArray("ACTIONS");
                if (actions.length() == 0) 
				{
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.role_without_action"));
                    return false;
                }
				
				//Adding implied action to the action list
                getUpdatedActionList(actions);
				
                // getLong throws when ROLE_ID is missing or not numeric, which ends in the catch
                // with false.
                Long roleId = roleDetails.getLong("ROLE_ID");
                
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
                selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                // Filters on the mapping table's ROLE_ID, so the fetched DataObject holds the role
                // row together with exactly this role's current ADSRoleVsActions rows.
                selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0));
                
                DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
                
                // When nothing matches, roleRow is null and the next dereference throws into the
                // catch, returning false.
                Row roleRow = dataObject.getFirstRow("ADSRoles");
                
				String oldRoleName = productAdapter.getTranslatedText("DELEGATION", (String)roleRow.get("ROLE_NAME"), getLocale(roleDetails));
                String roleName    = roleDetails.getString("ROLE_NAME");
                
                // A rename that only changes letter case of the current translated name skips the
                // duplicate check; any other new name must not match an existing translated name.
                if (!oldRoleName.equalsIgnoreCase(roleName) && doesRoleExist(roleName, locale)) {
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.duplicate"));
                    return false;
                }
                
                // Tells the post hook whether the set of mapped actions changed, separately from
                // name or description edits.
                boolean areActionsUpdated = false;
                Iterator<?> oldActionsItr = dataObject.getRows("ADSRoleVsActions");
                Set<Long> oldActions = new HashSet<Long>();
                while (oldActionsItr.hasNext()) {
                    Row oldAction = (Row) oldActionsItr.next();
                    oldActions.add((Long) oldAction.get("ACTION_ID"));
                }
                
                // The hook receives the old name in translated form, matching what the user saw.
                roleDetails.put("OLD_ROLE_NAME", oldRoleName);
                roleRow.set("ROLE_NAME", roleName);
                roleRow.set("ROLE_DESCRIPTION", roleDetails.optString("ROLE_DESCRIPTION", null));
                roleRow.set("MODIFIED_TIME", System.currentTimeMillis());
                dataObject.updateRow(roleRow);
                
                // Diff of requested ids against stored ones: new ids get a mapping row, while ids
                // already stored are removed from oldActions so that only mappings to drop remain.
                // E.g. stored {1,2,3} and requested [2,4] adds 4, keeps 2 and deletes 1 and 3,
                // with the flag set to true.
                for (int i = 0; i < actions.length(); i++) 
				{
                    Long actionId = actions.getLong(i);
                    if (!oldActions.contains(actionId)) 
					{
                        Row mapping = new Row("ADSRoleVsActions");
                        mapping.set("ROLE_ID", roleId);
                        mapping.set("ACTION_ID", actions.get(i));
                        dataObject.addRow(mapping);
                        areActionsUpdated = true;
                    } else {
                        oldActions.remove(actionId);
                    }
                }
                
                // Anything left in oldActions was stored but not requested in this call.
                if (!oldActions.isEmpty()) {
                    // The deletion is applied to mapping rows of this DataObject, which were
                    // loaded for this role alone, so other roles' mappings with the same ACTION_ID
                    // are untouched.
                    dataObject.deleteRows("ADSRoleVsActions", new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), oldActions.toArray(), 8));
                    areActionsUpdated = true;
                }

                // A single update persists the renamed role row, the added mappings and the
                // removed mappings together.
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);
                
                roleDetails.put("ARE_ACTIONS_UPDATED", areActionsUpdated);
                
                userRoleInterface.postInvokeForModify(roleDetails);
                
                LOGGER.log(Level.INFO, "User role[{0}] updated to {1} at {2}", new Object[] { oldRoleName, roleName, System.currentTimeMillis() });
                
                return true;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.modifyRole: ", e);
        }
        
        return false;
    }
    
    public static boolean deleteRole(Long roleId) {
        try {
			// The name is resolved in the default locale for the log line and the hooks. For an
			// unknown role it is null, and put with a null value drops the key, so the JSON
			// overload's getString throws and false is returned.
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
    
    public static boolean deleteRole(JSONObject params) {
        try {
            // Both keys are read before the pre hook runs, so a request missing either fails
            // without the listener being consulted.
            Long roleId = params.getLong("ROLE_ID");
			String roleName = params.getString("ROLE_NAME");
            if (userRoleInterface.preInvokeForDelete(params)) {
                
                // A role still delegated to any technician is refused silently: false, with no
                // eSTATUS and no log line.
                if (doTechniciansExist(roleId)) 
                {
                    return false;
                }
                
                Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
                
                // Deletes by criteria on ADSRoles without fetching the row first, so an unknown
                // ROLE_ID is not detected here.
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().delete(criteria);
                
                LOGGER.log(Level.INFO, "User role[{0}] deleted at {1}", new Object[] { roleName, System.currentTimeMillis() });
                
                userRoleInterface.postInvokeForDelete(params);
                
                return true;
            } else {
                LOGGER.log(Level.INFO, "User role interface returned false for delete operation of role id {0}", roleId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.deleteRole: ", e);
        }
        
        return false;
    }
    
    public static boolean copyRole(JSONObject roleDetails) {
        try {
            // Read before the hook so that the veto log line can name the role.
            Long roleId = roleDetails.getLong("ROLE_ID");
            
            if (userRoleInterface.preInvokeForCopy(roleDetails)) 
            {
                Locale locale = getLocale(roleDetails);
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
                
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
                selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                // Unlike modifyRole, this filters on ADSRoles.ROLE_ID, selecting the source role's
                // row and its mapping rows.
                selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0));
                
                DataObject baseRoleDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
                Row baseRoleRow = baseRoleDO.getFirstRow("ADSRoles");
                
                // A fresh DataObject keeps the new rows apart from the source role's rows, so the
                // add below inserts only the copy.
                DataObject newRoleDo = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().constructDataObject();
                Row newRoleRow = new Row("ADSRoles");
                
                // The source name is translated with the default locale, while the copy pattern
                // and the duplicate check use the request locale.
                String baseRoleName = productAdapter.getTranslatedText("DELEGATION", (String)baseRoleRow.get("ROLE_NAME"), I18NUtil.getDefaultLocale());
                // Builds the candidate name by substituting the source name into the
                // ads.user_role.copy_of_role message.
                String copiedRoleName = resourceBundle.handleGetObject("ads.user_role.copy_of_role", new String[]{baseRoleName});

                // Each clash reapplies the pattern to the previous candidate, nesting it one level
                // deeper; the loop ends at the first free name or once the candidate exceeds 250
                // characters.
                while (doesRoleExist(copiedRoleName, locale) && (copiedRoleName.length() <= 250)) {
                    copiedRoleName = resourceBundle.handleGetObject("ads.user_role.copy_of_role", new String[] { copiedRoleName });
                }
                // Reached only when every candidate up to 250 characters clashed; the copy is
                // refused with a length status instead of storing an over-long name.
                if (copiedRoleName.length() > 250) {
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.name_length_exceeded"));
                    return false;
                }
                
                newRoleRow.set("ROLE_NAME", copiedRoleName);
                newRoleRow.set("ROLE_DESCRIPTION", baseRoleRow.get("ROLE_DESCRIPTION"));
                newRoleRow.set("CREATION_TIME", System.currentTimeMillis());
                newRoleDo.addRow(newRoleRow);
                
                // Mapping rows are copied exactly as stored, without another implied-action pass.
                Iterator<?> roleActions = baseRoleDO.getRows("ADSRoleVsActions");
                
                while (roleActions.hasNext()) {
                    Row roleAction = (Row) roleActions.next();
                    
                    Row newAction = new Row("ADSRoleVsActions");
                    // Uses the new role row's ROLE_ID value as it stands before the add, in the
                    // same way as createRole.
                    newAction.set("ROLE_ID", newRoleRow.get("ROLE_ID"));
                    newAction.set("ACTION_ID", roleAction.get("ACTION_ID"));
                    newRoleDo.addRow(newAction);
                    
                }
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(newRoleDo);
                
                LOGGER.log(Level.INFO, "User role[{0}] copied to {1} at {2}", new Object[] { baseRoleName, copiedRoleName, System.currentTimeMillis() });
                
                // The hook gets the new id, the translated source name under ROLE_NAME (replacing
                // what the caller sent) and the chosen copy name.
                roleDetails.put("COPIED_ROLE_ID", newRoleDo.getFirstValue("ADSRoles", "ROLE_ID"));
                roleDetails.put("ROLE_NAME", baseRoleName);
                roleDetails.put("COPIED_ROLE_NAME", copiedRoleName);
                
                userRoleInterface.postInvokeForCopy(roleDetails);
                
                return true;
            } else {
                LOGGER.log(Level.INFO, "User role interface returned false for copy operation of role id {0}", roleId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.copyRole: ", e);
        }
        
        return false;
    }
    
	/**
	* This method will return the role details as JSONObject for the given role id
	**/
    public static JSONObject getRole(Long roleId) {
        
        // Returned only on failure; the success path returns roleInfo instead, so an error yields
        // an empty object rather than null.
        JSONObject role = new JSONObject();
        try {
            JSONObject roleInfo = new JSONObject();
			// Applying joins for ADSRoles and its child table
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
            selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 2));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Matching on ADSRoles.ROLE_ID fetches the role row with all of its mapping rows in
            // one query.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0));
            
            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
			
			//Getting ADSRoles row
            Row roleRow = dataObject.getFirstRow("ADSRoles");
			// Always translates with the default locale; this method takes no locale from the
			// caller.
			Locale locale = I18NUtil.getDefaultLocale();
            roleInfo.put("ROLE_NAME", productAdapter.getTranslatedText("DELEGATION",(String)roleRow.get("ROLE_NAME"),locale));
			String description = (String)roleRow.get("ROLE_DESCRIPTION");
			// A null description leaves the ROLE_DESCRIPTION key out of the result rather than
			// storing null.
			if(description != null)
				roleInfo.put("ROLE_DESCRIPTION", productAdapter.getTranslatedText("DELEGATION",description,locale));
			
			//Getting ADSRoleVsActions row
            JSONArray roleActions = new JSONArray();
            Iterator<?> actionRows = dataObject.getRows("ADSRoleVsActions");
            while (actionRows.hasNext()) {
                Row actionRow = (Row)actionRows.next();
                // ACTIONS holds raw ACTION_ID values only, with no implied-action expansion.
                roleActions.put(actionRow.get("ACTION_ID"));
            }
            roleInfo.put("ACTIONS", roleActions);
            return roleInfo;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRole: ", e);
        }
        return role;
    }
    
    public static JSONArray getAllRoles() {
        JSONArray roles = new JSONArray();
        try {
            // A null Criteria fetches every ADSRoles row.
            DataObject dobj = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSRoles", (Criteria) null);
            Iterator iterator = dobj.getRows("ADSRoles");
            // The column list comes from table metadata, so every ADSRoles column is copied into
            // the JSON without naming columns here.
            TableDefinition adsRoles = MetaDataUtil.getTableDefinitionByName("ADSRoles");
            List<String> adsRoleColumns = adsRoles.getColumnNames();
            
            while (iterator.hasNext()) {
                Row role = (Row) iterator.next();
                JSONObject roleObject = new JSONObject();
                for (String col : adsRoleColumns) {
                    // JSONObject.put with a null value removes the key, so columns that are null
                    // in the database are absent from roleObject.
                    roleObject.put(col, (Object) role.get(col));
                }

				Locale locale = I18NUtil.getDefaultLocale();
				// DISPLAY_NAME carries the translated name while ROLE_NAME keeps the stored value.
				// If ROLE_NAME is null, getString throws, the loop ends and only the roles added
				// so far are returned.
				roleObject.put("DISPLAY_NAME", productAdapter.getTranslatedText("DELEGATION",roleObject.getString("ROLE_NAME"),locale));
				// The stored description is replaced by its translation, unlike ROLE_NAME which is
				// kept as stored.
				String desc =  roleObject.optString("ROLE_DESCRIPTION",null);
				if(desc != null)
				{
					roleObject.put("ROLE_DESCRIPTION", productAdapter.getTranslatedText("DELEGATION",roleObject.getString("ROLE_DESCRIPTION"),locale));
				}
                roles.put(roleObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getAllRoles: ", e);
        }
        return roles;
    }
    
    /**
     * Builds the action query shared by the list and tree readers: ADSActions joined to
     * ADSRoleVsActions and to each extra filter table on ACTION_ID. The criteria may name columns
     * of any of these tables. Returns null on failure; getRoleActionNames checks for that, while
     * the other callers dereference it inside their own try blocks.
     */
    public static DataObject getRoleActionDO(Criteria criteria, String ... actionFilterTables) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
            // Only ADSActions columns are selected, so per-mapping data such as IS_READ_ONLY has
            // to be fetched separately, as getRoleActionsTreeWithScope does.
            selectQuery.addSelectColumn(Column.getColumn("ADSActions", "*"));
            Join join = new Join("ADSActions", "ADSRoleVsActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2);
            SortColumn parentIdSort = new SortColumn(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), true);
            SortColumn prioritySort = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            // Results are ordered by PARENT_ACTION_ID first and PRIORITY second, which sets the
            // order of entries in the lists and trees built from them.
            List sortColumns = new ArrayList();
            sortColumns.add(parentIdSort);
            sortColumns.add(prioritySort);
            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            
            // Each extra table joins on ACTION_ID, so its columns can appear in the criteria;
            // getRoleActionsTreeByEndPointId relies on this for ADSActionVsEndpoints.
            if(actionFilterTables.length > 0){
            	for(String filterTable: actionFilterTables){
                    Join filterJoin = new Join("ADSActions", filterTable, new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2);
                    selectQuery.addJoin(filterJoin);
            	}
            }
            selectQuery.addSortColumns(sortColumns);
            return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionDO: ", e);
            return null;
        }
    }
    
    public static JSONArray getRoleActionsList(Criteria criteria) {
        JSONArray roleActions = new JSONArray();
        try {
            // A null DataObject from getRoleActionDO makes the next line throw, leaving an empty
            // array as the result.
            DataObject dobj = getRoleActionDO(criteria);
            Iterator iterator = dobj.getRows("ADSActions");
            TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
            List<String> adsActionColumns = adsActions.getColumnNames();
            
            while (iterator.hasNext()) {
                Row roleAction = (Row) iterator.next();
                JSONObject roleActionObject = new JSONObject();
                for (String col : adsActionColumns) {
                    // Every ADSActions column is copied, and null columns drop out of the object
                    // as in getAllRoles.
                    roleActionObject.put(col, (Object) roleAction.get(col));
                }
                roleActions.put(roleActionObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionsList: ", e);
        }
        return roleActions;
    }

    /**
     * All three conditions are ANDed across the two joined tables, so only actions of this role
     * with both the given parent and the given type are listed.
     */
    public static JSONArray getRoleActionsList(Long roleId, Long parentActionId, Long actionTypeId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), actionTypeId, 0));
        return getRoleActionsList(criteria);
    }
    
    public static JSONArray getRoleActionsList(Long roleId, Long parentActionId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, 0));
        return getRoleActionsList(criteria);
    }
    
    /**
     * Lists every action mapped to the role, with no parent or type filter.
     */
    public static JSONArray getRoleActionsList(Long roleId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        return getRoleActionsList(criteria);
    }

    public static ArrayList<String> getRoleActionNames(Long roleId) {
        ArrayList<String> actionNames = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
            DataObject actionsDO = getRoleActionDO(criteria);
            // A query failure (null) and a role without actions both give an empty list.
            if(actionsDO == null || actionsDO.isEmpty()) {
                return actionNames;
            }
            Iterator<Row> iterator = actionsDO.getRows("ADSActions");
            while (iterator.hasNext()) {
                Row action = iterator.next();
                // Actions with a null ACTION_NAME are skipped rather than added as null entries.
                if(action.get("ACTION_NAME")!=null) {
                    actionNames.add((String) action.get("ACTION_NAME"));
                }
            }
        }catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionNames: ", e);
        }
        return actionNames;
    }

    /**
     * Groups the matching actions by ACTION_TYPE_ID: each key is the type id as a string and each
     * value is an array of full action objects in query order. E.g. actions 10 (type 1), 11 (type
     * 2) and 12 (type 1) give {"1":[10,12],"2":[11]}.
     */
    public static JSONObject getRoleActionsTree(Criteria criteria, String... actionFilterTables) {
        JSONObject roleActions = new JSONObject();
        try {
            DataObject dobj = getRoleActionDO(criteria, actionFilterTables);
            Iterator iterator = dobj.getRows("ADSActions");
            TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
            List<String> adsActionColumns = adsActions.getColumnNames();
            
            while (iterator.hasNext()) {
                JSONArray actions;
                Row action = (Row) iterator.next();
                // Actions without a type cannot be grouped and are left out of the tree.
                if(action.get("ACTION_TYPE_ID") == null) {
                    continue;
                }
                String actionTypeId = ((Long) action.get("ACTION_TYPE_ID")).toString();
                if (roleActions.has(actionTypeId)) {
                    actions = roleActions.getJSONArray(actionTypeId);
                } else {
                    actions = new JSONArray();
                }
                JSONObject actionObject = new JSONObject();
                for (String col : adsActionColumns) {
                    actionObject.put(col, (Object) action.get(col));
                }
                // Appends at the end of the array; the put below is what stores a newly created
                // array under its key.
                actions.put(actions.length(), actionObject);
                roleActions.put(actionTypeId, actions);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionsTree: ", e);
        }
        return roleActions;
    }
    
    /**
     * Returns {typeName: {actionName: "READ" or "WRITE"}} for a role, plus an empty object for
     * every known action type in which the role has no actions.
     */
    public static JSONObject getRoleActionsTreeWithScope(Long roleId) {
		JSONObject roleActions = new JSONObject();
        try {
			JSONObject scopeDetails, actionTypes;
			
			//Action details for the role
            Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
            DataObject dobj = getRoleActionDO(criteria);
            Iterator iterator = dobj.getRows("ADSActions");
            
			//Scope details of the role's actions, keyed by action id
			DataObject scopeObj = CommonUtil.getPersistence().get("ADSRoleVsActions", criteria);
			scopeDetails = JSONUtil.getTableDataAsJSON(scopeObj, "ADSRoleVsActions", "ACTION_ID");
			
			//Action Type details
			actionTypes = getActionTypes();
			
			//Overriding put method to merge a transit JSON Object into an existing key
			roleActions = new JSONObject(){
				@Override
				public JSONObject put(String key, Object value) throws JSONException {
					if(this.has(key)){
						JSONObject tempJSON = this.getJSONObject(key);
						JSONObject newVal = new JSONObject(String.valueOf(value));
						String actionName = (String) newVal.keys().next();
						tempJSON.put(actionName,newVal.getString(actionName));
						return super.put(key,tempJSON);
					}
					else{
					  return super.put(key,value);
					}
				}
			};
            while (iterator.hasNext()) {
                Row action = (Row) iterator.next();
                if(action.get("ACTION_TYPE_ID") == null) {
                    continue;
                }
				
				Long actionTypeId = (Long) action.get("ACTION_TYPE_ID");
				// getString throws for a type id missing from ADSActionTypes, which stops the loop
				// and returns only what was collected so far.
				String actionTypeName = actionTypes.getString(actionTypeId.toString());
				
				//New Transit JSON is created with action name as key and scope as its value
                JSONObject newAction = new JSONObject();
				// A read-only mapping gives READ and any other gives WRITE; an action with no
				// entry in scopeDetails throws and ends the loop.
				String scope = (scopeDetails.getJSONObject(((Long)action.get("ACTION_ID")).toString()).getBoolean("IS_READ_ONLY") == true ) ? "READ":"WRITE";
                newAction.put((String) action.get("ACTION_NAME"),scope);

				// Each value holds exactly one key, which the merging put relies on when it reads
				// the first key.
				roleActions.put(actionTypeName,newAction);
            }
			
			//Role Actions may contain action types with no value.Here we add them to JSON Object
			for(Iterator<String> keys = actionTypes.keys();keys.hasNext();){
				String actionType = actionTypes.getString(keys.next());
				if(!roleActions.has(actionType))
					roleActions.put(actionType,new JSONObject());
			}
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getRoleActionsTreeWithScope :",e);
        }
        return roleActions;
    }

    public static JSONObject getRoleActionsTree(Long roleId, Long parentActionId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, 0));
        return getRoleActionsTree(criteria);
    }
    
    public static JSONObject getRoleActionsTree(Long roleId) {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        return getRoleActionsTree(criteria);
    }
    
    public static JSONObject getRoleActionsTreeByEndPointId(Long roleId, Long ... endPointId) {
    	Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
        // The endpoint ids are passed as one array value, so an action linked to any of them
        // matches, provided it also belongs to the role.
        Criteria endpointCriteria = new Criteria(Column.getColumn("ADSActionVsEndpoints", "ENDPOINT_ID"), endPointId, 8);
        // ADSActionVsEndpoints is named as a filter table so the ENDPOINT_ID criteria has a joined
        // table to resolve against.
        return getRoleActionsTree(roleCriteria.and(endpointCriteria), "ADSActionVsEndpoints");
    }
    
    /**
     * Builds the full action menu: top-level actions (PARENT_ACTION_ID null), each with a
     * translated DISPLAY_NAME, IMPLIED_ACTIONS (ids it implies), DEPENDANT_ACTIONS (ids that imply
     * it), a SUB_MENU built by getChildren and a DEPTH. It is not limited to any role.
     */
    public static JSONArray getAllActions() {
        JSONArray actions = new JSONArray();
        try { 
            DataObject dataObject = getAllActionsDo();
            if (dataObject != null && !dataObject.isEmpty()) {
                
                // Sorting the loaded rows by PRIORITY before the filtered reads below sets the
                // order of siblings in the menu.
                dataObject.sortRows("ADSActions", new SortColumn[] { new SortColumn("ADSActions", "PRIORITY", true) });
                
                Criteria levelOneCriteria = new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), null, 0);
                Iterator<?> levelOneItr = dataObject.getRows("ADSActions", levelOneCriteria);

                while (levelOneItr.hasNext())
                {
                    Row levelOneRow = (Row)levelOneItr.next();
                    JSONObject levelOneJSON = JSONUtil.rowToJSON(levelOneRow);
                    // The stored DISPLAY_NAME is used as a key into the default resource bundle,
                    // and its text replaces it.
                    levelOneJSON.put("DISPLAY_NAME",I18N.getInstance().getBundle().getString(levelOneJSON.getString("DISPLAY_NAME")));
                    Iterator<?> impliedActions = dataObject.getRows("ADSImpliedAction", new Criteria(Column.getColumn("ADSImpliedAction", "ACTION_ID"), levelOneRow.get("ACTION_ID"), 0));
                    // Reverse lookup: rows in which this action is the implied one list the
                    // actions that depend on it.
                    Iterator<?> dependentActions = dataObject.getRows("ADSImpliedAction", new Criteria(Column.getColumn("ADSImpliedAction", "IMPLIED_ACTION_ID"), levelOneRow.get("ACTION_ID"), 0));
                    if(impliedActions.hasNext()) {
                        JSONArray impliedActionsJSON = new JSONArray();
                        while (impliedActions.hasNext()) {
                            Row r = (Row) impliedActions.next();
                            impliedActionsJSON.put(r.get("IMPLIED_ACTION_ID"));
                        }
                        levelOneJSON.put("IMPLIED_ACTIONS", impliedActionsJSON);
                    }
                    if(dependentActions.hasNext()) {
                        JSONArray dependentActionsJSON = new JSONArray();
                        while (dependentActions.hasNext()) {
                            Row r = (Row) dependentActions.next();
                            dependentActionsJSON.put(r.get("ACTION_ID"));
                        }
                        levelOneJSON.put("DEPENDANT_ACTIONS", dependentActionsJSON);
                    }
                    // A top-level entry always gets SUB_MENU, empty when it has no children,
                    // whereas getChildren sets SUB_MENU only on nodes that have children.
                    JSONArray children = getChildren(levelOneJSON, dataObject);
                    levelOneJSON.put("SUB_MENU" , children);
                    // A top-level action's DEPTH is one more than its first child's; one with no
                    // children gets DEPTH 0, as a leaf does.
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
     * Recursively builds child entries, decorated like the top level. DEPTH is 0 for a leaf and
     * one more than the first child's DEPTH otherwise. E.g. with A→B→C and A→D listed in that
     * order, C is 0, B is 1, D is 0 and A is 2. The recursion ends only if PARENT_ACTION_ID links
     * form no cycle.
     */
    private static JSONArray getChildren(JSONObject parent, DataObject dataObject) throws Exception {
        JSONArray children = new JSONArray();
        // Children are the rows whose PARENT_ACTION_ID matches the parent's ACTION_ID, read back
        // from the JSON built for the parent.
        Iterator<?> childrenIter = dataObject.getRows("ADSActions", new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parent.optString("ACTION_ID"), 0));
        if (childrenIter.hasNext()) {
            while (childrenIter.hasNext()) {
                Row childrenRow = (Row)childrenIter.next();
                JSONObject childrenJSON = JSONUtil.rowToJSON(childrenRow);
                childrenJSON.put("DISPLAY_NAME",I18N.getInstance().getBundle().getString(childrenJSON.getString("DISPLAY_NAME")));

                Iterator<?> impliedActions = dataObject.getRows("ADSImpliedAction", new Criteria(Column.getColumn("ADSImpliedAction", "ACTION_ID"), childrenRow.get("ACTION_ID"), 0));
                Iterator<?> dependentActions = dataObject.getRows("ADSImpliedAction", new Criteria(Column.getColumn("ADSImpliedAction", "IMPLIED_ACTION_ID"), childrenRow.get("ACTION_ID"), 0));
                
                if(impliedActions.hasNext()) {
                    JSONArray impliedActionsJSON = new JSONArray();
                    while (impliedActions.hasNext()) {
                        Row r = (Row) impliedActions.next();
                        impliedActionsJSON.put(r.get("IMPLIED_ACTION_ID"));
                    }
                    childrenJSON.put("IMPLIED_ACTIONS", impliedActionsJSON);
                }

                if(dependentActions.hasNext()) {
                    JSONArray dependentActionsJSON = new JSONArray();
                    while (dependentActions.hasNext()) {
                        Row r = (Row) dependentActions.next();
                        dependentActionsJSON.put(r.get("ACTION_ID"));
                    }
                    childrenJSON.put("DEPENDANT_ACTIONS", dependentActionsJSON);
                }
                JSONArray grandChildren = getChildren(childrenJSON, dataObject);
                // Leaf entries carry DEPTH 0 and no SUB_MENU key at all.
                if (grandChildren.length() > 0) {
                    childrenJSON.put("SUB_MENU", grandChildren);
                    childrenJSON.put("DEPTH", grandChildren.getJSONObject(0).getInt("DEPTH") + 1);
                } else {
                    childrenJSON.put("DEPTH", 0);
                }
                children.put(childrenJSON);
            }
        }
        return children;
    }
    
	/**
	* This method return DataObject for all the action present in the ADSActions, joined with ADSImpliedAction
	* The query can be changed by overriding the finalizeActionSelectQuery defined in RoleAdapter
	**/
    public static DataObject getAllActionsDo() throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
        // Joins the implied-action rows so that getUpdatedActionList and getAllActions can filter
        // ADSImpliedAction in memory from this same DataObject.
        selectQuery.addJoin(new Join("ADSActions", "ADSImpliedAction", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 1));

		// Finalising the query via role adapter
		roleAdapter.finalizeActionSelectQuery(selectQuery);
        // The select-all column is added after the adapter hook, so it also covers any tables the
        // adapter joined.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
    }
    
    public static JSONArray getAssociatedTechs(Long roleId) throws DataAccessException {
        
        // Delegates entirely to the role adapter; DataAccessException is passed on to the caller,
        // not caught.
        return roleAdapter.getAssociatedTechs(roleId);
    }
    
	/**
	* Returns the translated role name for the given role id, or null if the role is not found
	**/ 
	public static String getRoleName(Long roleId,Locale locale) throws Exception{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
        selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_NAME"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0));
		DataObject roleObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
		// Only ROLE_ID and ROLE_NAME are fetched; an empty result means the id is unknown.
		if(!roleObject.isEmpty()){
			return productAdapter.getTranslatedText("DELEGATION",(String)roleObject.getFirstValue("ADSRoles", "ROLE_NAME"),locale);
		}
		return null;
	}
    
    private static boolean doTechniciansExist(Long roleId) throws Exception {
        // Any delegation row for the role, for any technician, counts as in use.
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), roleId, 0));
        return !dataObject.isEmpty();
    }
    
    public static boolean doesRoleExist(String roleName) throws Exception {
        // Public entry point that checks names in the default locale.
        return doesRoleExist(roleName, I18NUtil.getDefaultLocale());
    }
    
    /**
     * Loads every role and translates each name before comparing, returning at the first
     * case-insensitive match; because the comparison is on translated text it cannot be pushed
     * into the query, so the cost grows with the number of roles.
     */
    private static boolean doesRoleExist(String roleName, Locale locale) throws Exception {
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSRoles", (Criteria) null);
		Iterator<?>   roles = dataObject.getRows("ADSRoles");
        while (roles.hasNext()) {
			Row role = (Row)roles.next();
			String existingRoleName = productAdapter.getTranslatedText("DELEGATION",(String)role.get("ROLE_NAME"),locale);
			
            if (existingRoleName.equalsIgnoreCase(roleName)) {
                return true;
            }
		}
        return false;
    }
    
    private static Locale getLocale(JSONObject requestObj) {
        // opt returns the raw value, so LOCALE must already be a Locale object; any other type
        // throws ClassCastException in the calling method.
        Locale locale = (Locale)requestObj.opt("LOCALE");
        if (locale == null) {
            locale = I18NUtil.getDefaultLocale();
        }
        return locale;
    }
    public static boolean isRoleBasedAuthorizationEnabled(){
        try{
        	// Any exception from the feature lookup is treated as the feature being disabled.
        	return ObjectFactory.getInstance().getFeatureAdapter().isEnabled("ROLE_BASED_AUTHORIZATION");
        }catch(Exception exp){
        	LOGGER.log(Level.SEVERE, "Exception occurred while checking authorization enabled for a specific role", exp);
        	return false;
        }
    }
    	/**
	* Fills the given map with the role id as key and, as value, a map of the API ids associated with the role's actions vs their scope (READ or WRITE)
	**/    
    public static void getActionAPIs(HashMap<Long, HashMap<Long, String>> roleMap) {

		// Declared outside the loop so that the finally block can close whatever a failing
		// iteration left open.
		Connection connection = null;
		DataSet dataSet = null;
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSRoles", (Criteria) null);

			if(!dO.isEmpty()) {
				Iterator<Row> iter = dO.getRows("ADSRoles");
				while(iter.hasNext()) {
					// A fresh map for each role, so a role whose actions have no APIs still
					// appears in roleMap with an empty map.
					HashMap<Long, String> roleAPIs = new HashMap<>();
					Row roleRow = iter.next();
					Long roleID = (Long) roleRow.get("ROLE_ID");
					Criteria roleCri = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"),
							roleID, 0);

        			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
        			selectQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2));
        			selectQuery.addJoin(new Join("ADSActions", "ADSActionVsAPI", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, 2));
					selectQuery.addSelectColumn(Column.getColumn("ADSActionVsAPI", "*"));
					selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
					selectQuery.setCriteria(roleCri);

					// Each role gets its own connection, which is closed at the end of its
					// iteration.
					connection = DBUtilHandler.getRelationalAPI().getConnection();
					dataSet =  DBUtilHandler.executeQuery(selectQuery, connection);
					while(dataSet.next()) {
						Long apiId = (Long) dataSet.getValue("API_ID");
						// Read-only mappings give READ; any other value gives WRITE.
						String scope = ((Boolean)dataSet.getValue("IS_READ_ONLY") == true ) ? "READ":"WRITE";
						// WRITE wins: an API not yet seen, or one held at READ, takes the new
						// scope, and one at WRITE is never downgraded. E.g. an API reached through
						// a read-only action and then a writable one ends as WRITE, and the
						// reverse order also ends as WRITE.
						if(!(roleAPIs.containsKey(apiId)) || (roleAPIs.containsKey(apiId) &&
														(roleAPIs.get(apiId).equalsIgnoreCase("READ")) )) {
							roleAPIs.put(apiId,scope);
						}
					}
					roleMap.put(roleID, roleAPIs);
					// Closing here and nulling both references stops the finally block from
					// closing the same objects a second time.
					DBUtil.safeClose(null, dataSet, null, null, connection);
					dataSet = null;
					connection = null;
				}
			}
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getActionAPIs :",e);
		} finally {
			DBUtil.safeClose(null, dataSet, null, null, connection);
		}
	}

    public static JSONObject getActionTypes() {
		// Maps each TYPE_ID string to its TYPE_NAME; it stays empty when the table has no rows or
		// the read fails.
		JSONObject actionTypes = new JSONObject();
		try {

			DataObject dO = CommonUtil.getPersistence().get("ADSActionTypes", (Criteria) null);

			if(!dO.isEmpty()) {
				Iterator<Row> iter = dO.getRows("ADSActionTypes");
				while(iter.hasNext()) {
					Row actionRow = iter.next();
					actionTypes.put(actionRow.get("TYPE_ID").toString(), (Object) actionRow.get("TYPE_NAME"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getActionTypes :",e);
		}
        return actionTypes;
    }

	public static JSONArray getActionName(String apiID) {
		JSONArray actionNames = new JSONArray();

		try {
			// The apiID string is used as given in the criteria on ADSActionVsAPI.API_ID.
			Criteria criteria = new Criteria(Column.getColumn("ADSActionVsAPI", "API_ID"), apiID, 0);
			// The ACTION_NAME of every ADSActions row DBUtil.getRows returns for that criteria is
			// collected; errors yield whatever was gathered before them.
			Iterator adsActionDetails = DBUtil.getRows("ADSActions", criteria);

			while(adsActionDetails.hasNext()) {
				Row row = (Row)adsActionDetails.next();
				actionNames.put(row.get("ACTION_NAME"));
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while getting action ID", e);
		}
		return actionNames;
	}

	public static JSONArray getDelegatedRoleAccounts(String actionName) {
		JSONArray delegatedAccounts = new JSONArray();
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ADSActions"));
    		// Links the named action to each role that maps it; only the mapping columns are
    		// selected, since only ROLE_ID is used below.
    		selectQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
    		selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ACTION_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "ROLE_ID"));

			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionName , 0);  
			selectQuery.setCriteria(criteria);
    		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			if(dataObject != null) {
				Iterator iterator = dataObject.getRows("ADSRoleVsActions");
				while(iterator.hasNext()) {
						Row actionsRow = (Row)iterator.next();
						Long roleId = (Long)actionsRow.get("ROLE_ID");
						// Technicians are appended role by role with no de-duplication, so one
						// technician holding two such roles appears twice.
						JSONArray associatedTechnicians = getAssociatedTechs(roleId);
						
						for(int i = 0; i < associatedTechnicians.length(); i++) {
							delegatedAccounts.put(associatedTechnicians.get(i));
						}
				}
					
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.getDelegatedRoleAccounts :",e);
		}
		return delegatedAccounts;
	}

	/**
     * This method will check whether a action is delegated for a technician
     */
    public static Boolean isActionAllowed(Long userId,String actionName)
    {
		// Chains user → delegated roles → role actions → actions; any row matching both the user
		// id and the action name means allowed, while no match or any error gives false.
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("AaaUser"));
    		selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
			selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoleVsActions", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
			selectQuery.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
    			
    		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionName , 0).and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId , 0));
    		selectQuery.setCriteria(criteria);
    		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

			if(!dataObject.isEmpty()) {
				return true;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at RoleHandler.isActionAllowed :",e);
		}
		return false;
    }
}

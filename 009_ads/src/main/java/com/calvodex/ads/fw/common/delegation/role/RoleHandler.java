/*
 * Manages delegation roles stored in ADSRoles, with their granted actions in ADSRoleVsActions, and
 * reads the action catalogue from ADSActions, ADSImpliedAction, ADSActionTypes and ADSActionVsAPI.
 * Each write method (create, modify, delete, copy) first asks the RoleListener's pre-invoke hook
 * and validates the request. It then writes one DataObject through the DB adapter's persistence
 * object and calls the matching post-invoke hook with the request JSON enriched by the results.
 * Stored role names and descriptions pass through the product adapter's DELEGATION translation
 * before they are compared or returned, so duplicate checks work on the displayed text. Read
 * methods turn rows into JSON lists, trees grouped by action type, nested menus or per-role API
 * scope maps, and most of them catch every exception, log it and return what was built so far.
 */
package com.calvodex.ads.fw.common.delegation.role;

import com.adventnet.db.api.RelationalAPI;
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
 * This class is used to do CRUD operations in custom role.
 */
public class RoleHandler
{
    /**
     * One shared logger; most failures in this class are logged at INFO with only the exception
     * message.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Hook object consulted before and after every role write; a false pre-invoke result stops the
     * operation before any database change.
     */
    private static RoleListener userRoleInterface;
    private static RoleAdapter roleAdapter;
    /**
     * Translates stored role names and descriptions under the DELEGATION category into a requested
     * locale.
     */
    private static ProductAdapter productAdapter;

    /**
     * Resolves the three collaborators once, when the class loads. If a lookup throws, the trace
     * is printed and that field and those after it stay null, so later calls that use them throw a
     * NullPointerException.
     */
    static
    {
        try
        {
            userRoleInterface = ObjectFactory.getInstance().getRoleListener();
            roleAdapter = ObjectFactory.getInstance().getRoleAdapter();
            productAdapter = ObjectFactory.getInstance().getProductAdapter();
        }
        catch(Exception e)
        {
            e.printStackTrace();;
        }
    }

    /**
     * Exposes the same listener instance that gates the write methods.
     */
    public static RoleListener getUserRoleInterface()
    {
        return userRoleInterface;
    }

    /**
     * Creates role with actions provided in the JSONArray.
     *
     * @param roleDetails ROLE_NAME and ACTIONS will be present in JSONObject incase if roleDetails
     * @return boolean value is returned whether The Role is created successfully or not
     */
    public static boolean createRole(JSONObject roleDetails)
    {
        // Any exception, including a missing ROLE_NAME or ACTIONS key, is caught below and becomes
        // a false return with no eSTATUS set.
        try
        {

            if(userRoleInterface.preInvokeForCreate(roleDetails))
            {
                logger.log(Level.INFO, "UserRoleInterface returned true");

                // The request locale decides both the language of the error messages and the
                // translation used by the duplicate-name check.
                Locale locale = RoleHandler.getLocale(roleDetails);
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

                // Duplicates are found case-insensitively against every role's translated name, so
                // "Admins" clashes with a stored role shown as "admins".
                if(RoleHandler.doesRoleExist(roleDetails.getString("ROLE_NAME"), locale))
                {
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.duplicate"));
                    return false;
                }

                JSONArray actions = roleDetails.getJSONArray("ACTIONS");
                // A role must carry at least one action; an empty array is rejected with a
                // localised eSTATUS message, which the caller reads from the same JSON object.
                if(actions.length() == 0)
                {
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.role_without_action"));
                    return false;
                }
                // The role row and its action mappings go into one DataObject, so the single add
                // call below persists them together.
                DataObject dataObject = new WritableDataObject();

                Row adsRole = new Row("ADSRoles");
                adsRole.set("ROLE_NAME", roleDetails.getString("ROLE_NAME"));
                adsRole.set("ROLE_DESCRIPTION", roleDetails.optString("ROLE_DESCRIPTION", null));
                adsRole.set("CREATION_TIME", System.currentTimeMillis());

                dataObject.addRow(adsRole);
                for(int i = 0; i < actions.length(); i++)
                {
                    Row roleActionMap = new Row("ADSRoleVsActions");
                    // Each mapping takes the value held in the new role row's ROLE_ID, which links
                    // it to that row when the DataObject is added.
                    roleActionMap.set("ROLE_ID", adsRole.get("ROLE_ID"));
                    // getLong throws for a non-numeric entry, which aborts the method before
                    // anything is persisted.
                    roleActionMap.set("ACTION_ID", actions.getLong(i));
                    dataObject.addRow(roleActionMap);
                }

                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(dataObject);
                logger.log(Level.INFO, "New user role[{0}] created at {1}", new Object[]{roleDetails.getString("ROLE_NAME"), System.currentTimeMillis()});
                // The persisted role id is read back from the DataObject after add and handed to
                // the post-create hook through roleDetails.
                roleDetails.put("ROLE_ID", dataObject.getFirstValue("ADSRoles", "ROLE_ID"));

                userRoleInterface.postInvokeForCreate(roleDetails);

                return true;
            }
            else
            {
                logger.log(Level.INFO, "UserRoleInterface returned false");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.createRole :{0}", e.getMessage());
        }
        return false;
    }

    /**
     * Update the role with new actions.
     *
     * @param roleDetails ROLE_ID, ROLE_NAME and ACTIONS will be present in the incoming JSONObject
     *
     * OLD_ROLE_NAME and ARE_ACTIONS_UPDATED will be added before postinvoke is called
     *
     */
    public static boolean modifyRole( JSONObject roleDetails)
    {
        try
        {
            // A veto from the listener returns false without setting eSTATUS here.
            if(!userRoleInterface.preInvokeForModify(roleDetails))
            {
                return false;
            }

            Locale locale = getLocale(roleDetails);
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

            JSONArray actions = roleDetails.getJSONArray("ACTIONS");
            if(actions.length() == 0)
            {
                roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.role_without_action"));
                return false;
            }

            Long roleId = roleDetails.getLong("ROLE_ID");
            // Loads the role row together with all its current mapping rows in one DataObject.
            // That DataObject is edited in place and written back with update.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
            selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[]
            {
                "ROLE_ID"
            },
            new String[]
            {
                "ROLE_ID"
            }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL));

            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);

            Row roleRow = dataObject.getFirstRow("ADSRoles");

            // The old name is translated in the request locale so it can be compared with the new
            // display name and reported to the post-modify hook as OLD_ROLE_NAME.
            String oldRoleName = productAdapter.getTranslatedText("DELEGATION", (String) roleRow.get("ROLE_NAME"), getLocale(roleDetails));
            String roleName = roleDetails.getString("ROLE_NAME");

            // The duplicate check runs only when the name really changes. Renaming "Auditors" to
            // "auditors" skips it, so a role never collides with itself.
            if(!oldRoleName.equalsIgnoreCase(roleName) && RoleHandler.doesRoleExist(roleName, locale))
            {
                roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.duplicate"));
                return false;
            }

            boolean areActionsUpdated = false;
            // Collects the current action ids into a set. As matching ids are removed below, the
            // set becomes the list of mappings to delete.
            Iterator<?> oldActionsItr = dataObject.getRows("ADSRoleVsActions");
            Set<Long> oldActions = new HashSet<>();
            while(oldActionsItr.hasNext())
            {
                Row oldAction = (Row)oldActionsItr.next();
                oldActions.add((Long)oldAction.get("ACTION_ID"));
            }

            roleDetails.put("OLD_ROLE_NAME", oldRoleName);
            roleRow.set("ROLE_NAME", roleName);
            roleRow.set("ROLE_DESCRIPTION", roleDetails.optString("ROLE_DESCRIPTION", null));
            roleRow.set("MODIFIED_TIME", System.currentTimeMillis());
            // updateRow only marks the role row as changed in the DataObject; nothing reaches the
            // database until the update call further down.
            dataObject.updateRow(roleRow);

            // Diff of old and new actions: with stored {1,2,3} and requested [2,4], id 4 gains a
            // new mapping, id 2 is removed from the set, and {1,3} are left over for deletion.
            for(int i = 0; i < actions.length(); i++)
            {
                Long actionId = actions.getLong(i);
                if(!oldActions.contains(actionId))
                {
                    Row mapping = new Row("ADSRoleVsActions");
                    mapping.set("ROLE_ID", roleId);
                    mapping.set("ACTION_ID", actions.get(i));
                    dataObject.addRow(mapping);
                    areActionsUpdated = true;
                }
                else
                {
                    oldActions.remove(actionId);
                }
            }

            // Leftover ids are mappings that are no longer requested. The IN criteria deletes them
            // from this DataObject, which holds only this role's mappings. Either additions or
            // deletions set ARE_ACTIONS_UPDATED.
            if(!oldActions.isEmpty())
            {
                dataObject.deleteRows("ADSRoleVsActions", new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"),
                                                                                       oldActions.toArray(),
                                                                                       QueryConstants.IN));
                areActionsUpdated = true;
            }

            // One update call writes the role row change, the new mappings and the deleted
            // mappings together.
            ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().update(dataObject);
            // Tells the post-modify hook whether the action set changed; it stays false when only
            // the name or description differs.
            roleDetails.put("ARE_ACTIONS_UPDATED", areActionsUpdated);

            userRoleInterface.postInvokeForModify(roleDetails);

            logger.log(Level.INFO, "User role[{0}] updated to {1} at {2}", new Object[]
            {
                oldRoleName, roleName, System.currentTimeMillis()
            });

            return true;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.modifyRole :{0}", e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the role specified by the role id.
     * If any technicians exist for the specified role , it will not possible to delete the role
     * @return boolean value is returned whether The Role is deleted successfully or not
     */
    public static boolean deleteRole(Long roleId)
    {
        try
        {
            // The name is looked up in the default locale before the hook runs, so the listener
            // receives both id and name. It is null if no role has this id.
            String roleName = RoleHandler.getRoleName(roleId, I18NUtil.getDefaultLocale());
            JSONObject params = new JSONObject();
            params.put("ROLE_ID", roleId);
            params.put("ROLE_NAME", roleName);

            if(userRoleInterface.preInvokeForDelete(params))
            {
                // A role still assigned to any technician is kept. False is returned with no
                // eSTATUS message, unlike the other write methods.
                if(doTechniciansExist(roleId))
                {
                    return false;
                }

                // Deletes by criteria on ADSRoles.ROLE_ID. The post-delete hook then receives the
                // same params that were built before the check.
                Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().delete(criteria);
                logger.log(Level.INFO, "User role[{0}] deleted at {1}", new Object[]
                {
                    roleName, System.currentTimeMillis()
                });

                userRoleInterface.postInvokeForDelete(params);
                return true;
            }
            else
            {
                logger.log(Level.INFO, "User role interface returned false for delete operation of role id {0}", roleId);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.deleteRole :{0}", e.getMessage());
        }
        return false;
    }

    /**
     *Copies the role specified by the role id, by creating a new role named from the copy_of_role text of the role name.
     *
     * @param roleDetails ROLE_ID will be present in the incoming JSONObject
     *
     * COPIED_ROLE_ID, ROLE_NAME and COPIED_ROLE_NAME will be added to the roleDetails before postinvoke is called.
     */
    public static boolean copyRole( JSONObject roleDetails)
    {
        try
        {
            // getLong runs before the hook, so a request without ROLE_ID fails into the catch and
            // the listener is never called.
            Long roleId = roleDetails.getLong("ROLE_ID");
            if(userRoleInterface.preInvokeForCopy(roleDetails))
            {
                Locale locale = RoleHandler.getLocale(roleDetails);
                ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);

                //Fetch the source role The new role's action will be created from source role's actions.
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
                selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[]
                {
                    "ROLE_ID"
                },
                new String[]
                {
                    "ROLE_ID"
                }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                // Unlike in modifyRole, the criteria is on ADSRoles.ROLE_ID; the inner join still
                // limits the results to rows that have mappings.
                selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
                DataObject baseRoleDO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);

                Row baseRoleRow = baseRoleDO.getFirstRow("ADSRoles");
                DataObject newRoleDo = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().constructDataObject();
                Row newRoleRow = new Row("ADSRoles");

                // The base name is translated in the default locale, while the copied name is
                // built with the request locale's bundle.
                String baseRoleName = productAdapter.getTranslatedText("DELEGATION", (String) baseRoleRow.get("ROLE_NAME"), I18NUtil.getDefaultLocale());
                // The first candidate wraps the base name in the copy_of_role text. The loop below
                // wraps the candidate again until the name is free or over 250 characters, so a
                // clash on the first copy yields the copy_of_role text applied twice.
                String copiedRoleName = resourceBundle.handleGetObject("ads.user_role.copy_of_role", new String[]
                {
                    baseRoleName
                });

                // The length test bounds the loop: each wrap makes the name longer, so the loop
                // always ends.
                while(RoleHandler.doesRoleExist(copiedRoleName, locale) && copiedRoleName.length() <= 250)
                {
                    copiedRoleName = resourceBundle.handleGetObject("ads.user_role.copy_of_role", new String[]
                    {
                        copiedRoleName
                    });
                }

                // A name that grew beyond 250 characters is refused with a localised eSTATUS
                // instead of being stored.
                if(copiedRoleName.length() > 250)
                {
                    roleDetails.put("eSTATUS", resourceBundle.getString("ads.statuscode.displaytext.user_role.name_length_exceeded"));
                    return false;
                }

                newRoleRow.set("ROLE_NAME", copiedRoleName);
                // The description is copied untranslated from the stored row, so the copy keeps
                // the same stored value.
                newRoleRow.set("ROLE_DESCRIPTION", baseRoleRow.get("ROLE_DESCRIPTION"));
                newRoleRow.set("CREATION_TIME", System.currentTimeMillis());
                newRoleDo.addRow(newRoleRow);

                // Copies every mapping of the base role, so the new role gets exactly the same
                // actions.
                Iterator<?> roleActions = baseRoleDO.getRows("ADSRoleVsActions");
                while(roleActions.hasNext())
                {
                    Row roleAction = (Row)roleActions.next();
                    Row newAction = new Row("ADSRoleVsActions");

                    newAction.set("ROLE_ID", newRoleRow.get("ROLE_ID"));
                    newAction.set("ACTION_ID", roleAction.get("ACTION_ID"));
                    newRoleDo.addRow(newAction);
                }

                // One add persists the copied role row and all of its mappings together.
                ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().add(newRoleDo);
                logger.log(Level.INFO, "User role[{0}] copied to {1} at {2}", new Object[]
                {
                    baseRoleName, copiedRoleName, System.currentTimeMillis()
                });

                // The new role's id is read back after add so the post-copy hook can find the
                // copy.
                roleDetails.put("COPIED_ROLE_ID", newRoleDo.getFirstValue("ADSRoles", "ROLE_ID"));
                // ROLE_NAME is overwritten with the translated base name, so the post-copy hook
                // sees both the source name and the copy name.
                roleDetails.put("ROLE_NAME", baseRoleName);
                roleDetails.put("COPIED_ROLE_NAME", copiedRoleName);

                userRoleInterface.postInvokeForCopy(roleDetails);

                return true;
            }
            else
            {
                logger.log(Level.INFO, "User role interface returned false for copy operation of role id {0}", roleId);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.copyRole :{0}", e.getMessage());
        }
        return false;
    }

    /**
     * Gets the role specified by the role id.
     *
     * @return JSONObject of the role
     */
    public static JSONObject getRole(Long roleId)
    {

        // Returned only when an exception occurs; callers then get an empty object rather than
        // null.
        JSONObject role = new JSONObject();
        try
        {
            JSONObject roleInfo = new JSONObject();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
            selectQuery.addJoin(new Join("ADSRoles", "ADSRoleVsActions", new String[]
            {
                "ROLE_ID"
            },
            new String[]
            {
                "ROLE_ID"
            }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // The inner join gives one joined result per mapping. The role row is read once, and
            // every mapping row becomes an entry in ACTIONS.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"),
                                                                          roleId,
                                                                          QueryConstants.EQUAL));

            DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
            Row roleRow = dataObject.getFirstRow("ADSRoles");
            Locale locale = I18NUtil.getDefaultLocale();

            // ROLE_NAME in the result is the translated display text in the default locale, not
            // the stored value.
            roleInfo.put("ROLE_NAME", productAdapter.getTranslatedText("DELEGATION", (String) roleRow.get("ROLE_NAME"), locale));

            // The description is translated only when present; a null description leaves the key
            // out of the result.
            String description = (String) roleRow.get("ROLE_DESCRIPTION");
            if(description != null)
            {
                roleInfo.put("ROLE_DESCRIPTION", productAdapter.getTranslatedText("DELEGATION", description, locale));
            }

            JSONArray roleActions = new JSONArray();
            Iterator<?> actionRows = dataObject.getRows("ADSRoleVsActions");
            while(actionRows.hasNext())
            {
                Row actionRow = (Row)actionRows.next();
                roleActions.put(actionRow.get("ACTION_ID"));
            }

            roleInfo.put("ACTIONS", roleActions);
            return roleInfo;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getRole :{0}", e.getMessage());
        }
        return role;
    }

    /**
     * Gets all the role in list format.
     *
     * @return JSONArray of all role
     */
    public static JSONArray getAllRoles()
    {
        JSONArray roles = new JSONArray();
        try
        {
            // Null criteria fetches every ADSRoles row.
            DataObject dobj = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSRoles", (Criteria)null);
            Iterator iterator = dobj.getRows("ADSRoles");
            TableDefinition adsRoles = MetaDataUtil.getTableDefinitionByName("ADSRoles");
            // Column names come from the table metadata, so every column of ADSRoles is copied
            // into each role object without being listed here.
            List<String> adsRoleColumns = adsRoles.getColumnNames();

            while(iterator.hasNext())
            {
                Row role = (Row)iterator.next();
                JSONObject roleObject = new JSONObject();
                for(String col : adsRoleColumns)
                {
                    // JSONObject.put with a null value removes the key, so null columns are absent
                    // and the optString default below applies to them.
                    roleObject.put(col, role.get(col));
                }

                Locale locale = I18NUtil.getDefaultLocale();
                // DISPLAY_NAME holds the translation while ROLE_NAME keeps the stored value,
                // letting callers show one and send back the other.
                roleObject.put("DISPLAY_NAME", productAdapter.getTranslatedText("DELEGATION", roleObject.getString("ROLE_NAME"), locale));
                String desc = roleObject.optString("ROLE_DESCRIPTION", null);
                if(desc != null)
                {
                    // The description is replaced by its translation in place, unlike ROLE_NAME.
                    roleObject.put("ROLE_DESCRIPTION", productAdapter.getTranslatedText("DELEGATION",
                                                                                                    roleObject.getString("ROLE_DESCRIPTION"),
                                                                                                    locale));
                }

                roles.put(roleObject);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getAllRoles :{0}", e.getMessage());
        }
        return roles;
    }

    /**
     * Gets the DataObject of the role's actions from the criteria.
     *
     * @param criteria criteria for getting RoleVsAction
     * @return DataObject of Actions
     */
    public static DataObject getRoleActionDO(Criteria criteria)
    {
        try
        {
            // Shared query for all role-action reads. It selects only ADSActions columns,
            // restricted through the inner join to actions that have a mapping matching the
            // caller's criteria.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
            selectQuery.addSelectColumn(Column.getColumn("ADSActions", "*"));

            Join join = new Join("ADSActions", "ADSRoleVsActions", new String[]
            {
                "ACTION_ID"
            },
            new String[]
            {
                "ACTION_ID"
            }, Join.INNER_JOIN);

            // Sorting by parent and then by priority, both ascending, keeps siblings together in
            // priority order for the list and tree builders.
            SortColumn sortColumn1 = new SortColumn(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), true);
            SortColumn sortColumn2 = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);

            List sortColumns = new ArrayList();
            sortColumns.add(sortColumn1);
            sortColumns.add(sortColumn2);

            selectQuery.setCriteria(criteria);
            selectQuery.addJoin(join);
            selectQuery.addSortColumns(sortColumns);

            return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionDO :{0}", e.getMessage());
        }
        // On any failure null is returned. getRoleActionsList and getRoleActionsTree then throw
        // when reading rows and fall into their own catch, returning an empty result.
        return null;
    }

    /**
     * Gets the action JSONArray of role from the criteria.
     *
     * @param criteria criteria for getting RoleVsAction
     * @return JSONArray of Actions
     */
    public static JSONArray getRoleActionsList(Criteria criteria)
    {
        JSONArray roleActions = new JSONArray();
        try
        {
            DataObject dobj = getRoleActionDO(criteria);
            // Rows come back in the order sorted by getRoleActionDO.
            Iterator iterator = dobj.getRows("ADSActions");
            TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
            List<String> adsActionColumns = adsActions.getColumnNames();

            while(iterator.hasNext())
            {
                Row roleAction = (Row)iterator.next();
                JSONObject roleActionObject = new JSONObject();
                for(String col : adsActionColumns)
                {
                    // Each action object carries every ADSActions column taken from the table
                    // metadata; null values leave the key out.
                    roleActionObject.put(col, roleAction.get(col));
                }
                roleActions.put(roleActionObject);
            }

        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionsList :{0}", e.getMessage());
        }
        return roleActions;
    }

    /**
     * Gets the action JSONArray of role from the ROLE_ID,PARENT_ACTION_ID and ACTION_TYPE_ID.
     *
     * @return JSONArray of Actions
     */
    public static JSONArray getRoleActionsList(Long roleId, Long parentActionId, Long actionTypeId)
    {
        // The ADSActions conditions are valid here because getRoleActionDO joins ADSActions with
        // ADSRoleVsActions. All three conditions must hold.
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), actionTypeId, QueryConstants.EQUAL));
        return getRoleActionsList(criteria);
    }

    /**
     * Gets the action JSONArray of role from the ROLE_ID and PARENT_ACTION_ID.
     *
     * @return JSONArray of Actions
     */
    public static JSONArray getRoleActionsList(Long roleId, Long parentActionId)
    {
        // Same as the three-argument form, without the action-type filter.
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, QueryConstants.EQUAL));
        return getRoleActionsList(criteria);
    }

    /**
     * Gets the action JSONArray of role from the ROLE_ID.
     *
     * @return JSONArray of Actions
     */
    public static JSONArray getRoleActionsList(Long roleId)
    {
        // Widest filter: every action mapped to the role.
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        return getRoleActionsList(criteria);
    }

    /**
     * Gets the actions of the role in tree format from the Criteria
     *
     * @return JSONObject of Actions.These actions are in tree format in JSON.
     */
    public static JSONObject getRoleActionsTree(Criteria criteria)
    {
        // The result maps each ACTION_TYPE_ID, as text, to an array of action objects. For actions
        // 5 and 6 of type 1 and action 7 of type 2 it is {"1":[5,6],"2":[7]}, with full objects in
        // place of the ids.
        JSONObject roleActions = new JSONObject();
        try
        {
            DataObject dobj = getRoleActionDO(criteria);
            Iterator iterator = dobj.getRows("ADSActions");
            TableDefinition adsActions = MetaDataUtil.getTableDefinitionByName("ADSActions");
            List<String> adsActionColumns = adsActions.getColumnNames();

            while(iterator.hasNext())
            {
                Row action = (Row)iterator.next();
                // Actions without a type cannot be grouped and are left out.
                if(action.get("ACTION_TYPE_ID") == null)
                {
                    continue;
                }
                String actionTypeId = ((Long)action.get("ACTION_TYPE_ID")).toString();
                JSONArray actions;
                if(roleActions.has(actionTypeId))
                {
                    actions = roleActions.getJSONArray(actionTypeId);
                }
                else
                {
                    actions = new JSONArray();
                }
                JSONObject actionObject = new JSONObject();
                for(String col : adsActionColumns)
                {
                    actionObject.put(col, action.get(col));
                }
                // Appends at the end, keeping the parent-then-priority order from the query within
                // each type.
                actions.put(actions.length(), actionObject);
                // Storing the array again matters only for a new type; for an existing type it is
                // the same array instance.
                roleActions.put(actionTypeId, actions);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionsTree :{0}", e.getMessage());
        }
        return roleActions;
    }

    /**
     * Gets the actions of the role with scope in tree format from the ROLE_ID
     *
     * @return JSONObject of Actions.These actions are in tree format in JSON.
     */
    public static JSONObject getRoleActionsTreeWithScope(Long roleId)
    {
        JSONObject roleActions = new JSONObject();
        try
        {
            // One criteria serves both the joined action query and the plain ADSRoleVsActions
            // read, because it names only ADSRoleVsActions.ROLE_ID.
            Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
            DataObject dobj = getRoleActionDO(criteria);
            Iterator iterator = dobj.getRows("ADSActions");

            DataObject scopeObj = CommonUtil.getPersistence().get("ADSRoleVsActions", criteria);
            // Mapping rows keyed by action id text, giving access to each mapping's IS_READ_ONLY
            // flag.
            JSONObject scopeDetails = JSONUtil.getTableDataAsJSON(scopeObj, "ADSRoleVsActions", "ACTION_ID");

            // Maps TYPE_ID text to TYPE_NAME, so the result keys below are type names rather than
            // ids.
            JSONObject actionTypes = getActionTypes();
            // Merges actions of the same type into one JSONObject instead of replacing it
            roleActions = new JSONObject(){
                @Override
                public JSONObject put(String key,
                                      Object value) throws JSONException
                {
                    // For an existing key, the value is rendered to JSON text, parsed again, and
                    // only its first key is merged. Putting {"View":"READ"} and then
                    // {"Export":"WRITE"} under "Reports" gives {"View":"READ","Export":"WRITE"}.
                    if(this.has(key))
                    {
                        JSONObject tempJSON = this.getJSONObject(key);
                        JSONObject newVal = new JSONObject(String.valueOf(value));
                        String actionName = (String) newVal.keys().next();
                        tempJSON.put(actionName, newVal.getString(actionName));
                        return super.put(key, tempJSON);
                    }
                    else
                    {
                        return super.put(key, value);
                    }
                }
            };

            while(iterator.hasNext())
            {
                Row action = (Row)iterator.next();
                if(action.get("ACTION_TYPE_ID") == null)
                {
                    continue;
                }
                Long actionTypeId = (Long)action.get("ACTION_TYPE_ID");
                // getString throws for a type id missing from ADSActionTypes. That ends the loop
                // in the catch, which returns what was built so far.
                String actionTypeName = (String)actionTypes.getString(actionTypeId.toString());

                JSONObject newAction = new JSONObject();
                // IS_READ_ONLY true on the role's mapping gives READ; otherwise WRITE.
                String scope = scopeDetails.getJSONObject(((Long)action.get("ACTION_ID")).toString()).getBoolean("IS_READ_ONLY") ? "READ":"WRITE";

                newAction.put((String)action.get("ACTION_NAME"), scope);
                // Each call adds one action to its type's object through the overridden put.
                roleActions.put(actionTypeName, newAction);
            }

            // When no error occurs, every known action type appears in the result. Types in which
            // the role has no actions get an empty object, so callers see the full set of types.
            Iterator<String> keys = actionTypes.keys();
            while(keys.hasNext())
            {
                String actionType = actionTypes.getString(keys.next());
                if(!roleActions.has(actionType))
                {
                    roleActions.put(actionType, new JSONObject());
                }
            }

        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getRoleActionsTreeWithScope :", e);
        }
        return roleActions;
    }

    /**
     * Gets the actions of the role in tree format from the ROLE_ID and PARENT_ACTION_ID.
     *
     * @return JSONObject of Actions.These actions are in tree format in JSON.
     */
    public static JSONObject getRoleActionsTree(Long roleId, Long parentActionId)
    {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, QueryConstants.EQUAL));
        return getRoleActionsTree(criteria);
    }

    /**
     * Gets the actions of the role in tree format from the ROLE_ID.
     *
     * @return JSONObject of Actions.These actions are in tree format in JSON.
     */
    public static JSONObject getRoleActionsTree(Long roleId)
    {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        return getRoleActionsTree(criteria);
    }

    /**
     * Gets all the Actions in list format.
     *
     * @return JSONArray of all Actions
     */
    public static JSONArray getAllActions()
    {
        JSONArray actions = new JSONArray();

        try
        {
            // Loads the actions chosen by getAllActionsDo together with their implied-action rows;
            // the DataObject is then searched in memory for each level.
            DataObject dataObject = getAllActionsDo();

            if(dataObject != null && !dataObject.isEmpty())
            {
                // Sorting by PRIORITY first means every getRows call below, at any level, returns
                // siblings in ascending priority.
                dataObject.sortRows("ADSActions", new SortColumn[]
                {
                    new SortColumn("ADSActions", "PRIORITY", true)
                });

                // Level-one actions are those with no parent.
                Criteria levelOneCriteria = new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"),
                                                                                      null,
                                                                                      QueryConstants.EQUAL);

                Iterator<?> levelOneItr = dataObject.getRows("ADSActions", levelOneCriteria);
                while(levelOneItr.hasNext())
                {
                    Row levelOneRow = (Row)levelOneItr.next();
                    JSONObject levelOneJSON = JSONUtil.rowToJSON(levelOneRow);
                    // The DISPLAY_NAME column holds a resource key, which is replaced by the text
                    // from the default bundle.
                    levelOneJSON.put("DISPLAY_NAME", I18N.getInstance().getBundle().getString(levelOneJSON.getString("DISPLAY_NAME")));

                    // Rows where this action is ACTION_ID list what it implies; rows where it is
                    // IMPLIED_ACTION_ID list the actions that depend on it. A row (3, 8) gives
                    // action 3 IMPLIED_ACTIONS [8] and action 8 DEPENDANT_ACTIONS [3].
                    Iterator<?> impliedActions = dataObject.getRows("ADSImpliedAction",
                                                                                     new Criteria(Column.getColumn(
                        "ADSImpliedAction",
                        "ACTION_ID"),
                                                                                                  levelOneRow.get("ACTION_ID"),
                                                                                                  QueryConstants.EQUAL));
                    Iterator<?> dependentActions = dataObject.getRows("ADSImpliedAction",
                                                                                        new Criteria(Column.getColumn(
                        "ADSImpliedAction",
                        "IMPLIED_ACTION_ID"),
                                                                                                     levelOneRow.get(
                        "ACTION_ID"),
                                                                                                     QueryConstants.EQUAL));

                    // Both keys are added only when at least one row exists, so consumers must
                    // treat them as optional.
                    if(impliedActions.hasNext())
                    {
                        JSONArray impliedActionsJSON = new JSONArray();
                        while(impliedActions.hasNext())
                        {
                            Row r = (Row)impliedActions.next();
                            impliedActionsJSON.put(r.get("IMPLIED_ACTION_ID"));
                        }
                        levelOneJSON.put("IMPLIED_ACTIONS", impliedActionsJSON);
                    }

                    if(dependentActions.hasNext())
                    {
                        JSONArray dependentActionsJSON = new JSONArray();
                        while(dependentActions.hasNext())
                        {
                            Row r = (Row)dependentActions.next();
                            dependentActionsJSON.put(r.get("ACTION_ID"));
                        }
                        levelOneJSON.put("DEPENDANT_ACTIONS", dependentActionsJSON);
                    }

                    // SUB_MENU is always set at level one, even as an empty array, while deeper
                    // levels set it only when they have children.
                    JSONArray children = getChildren(levelOneJSON, dataObject);
                    levelOneJSON.put("SUB_MENU", children);
                    // Reads DEPTH from the first child only; a level-one action with no children
                    // gets depth 0.
                    levelOneJSON.put("DEPTH", children.length() > 0 ? children.getJSONObject(0).getInt("DEPTH") + 1 : 0);
                    actions.put(levelOneJSON);
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getAllActions :{0}", e.getMessage());
        }
        return actions;
    }

    /**
     * Builds the menu subtree under parent recursively from the in-memory DataObject. Each node
     * gets translated names, implied and dependent action ids and a DEPTH, and recursion stops at
     * actions with no children.
     */
    private static JSONArray getChildren(JSONObject parent,
                                         DataObject dataObject) throws Exception
    {
        JSONArray children = new JSONArray();
        // Children are matched on PARENT_ACTION_ID equal to the parent's ACTION_ID, taken as text
        // through optString.
        Iterator<?> childrenIter = dataObject.getRows("ADSActions",
                                                                        new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"),
                                                                                     parent.optString("ACTION_ID"),
                                                                                     QueryConstants.EQUAL));

        if(childrenIter.hasNext())
        {

            while(childrenIter.hasNext())
            {
                Row childrenRow = (Row)childrenIter.next();
                JSONObject childrenJSON = JSONUtil.rowToJSON(childrenRow);
                childrenJSON.put("DISPLAY_NAME", I18N.getInstance().getBundle().getString(childrenJSON.getString("DISPLAY_NAME")));

                Iterator<?> impliedActions = dataObject.getRows("ADSImpliedAction",
                                                                                 new Criteria(Column.getColumn(
                    "ADSImpliedAction",
                    "ACTION_ID"),
                                                                                              childrenRow.get("ACTION_ID"),
                                                                                              QueryConstants.EQUAL));
                Iterator<?> dependentActions = dataObject.getRows("ADSImpliedAction",
                                                                                    new Criteria(Column.getColumn(
                    "ADSImpliedAction",
                    "IMPLIED_ACTION_ID"),
                                                                                                 childrenRow.get(
                    "ACTION_ID"),
                                                                                                 QueryConstants.EQUAL));

                if(impliedActions.hasNext())
                {
                    JSONArray impliedActionsJSON = new JSONArray();
                    while(impliedActions.hasNext())
                    {
                        Row r = (Row)impliedActions.next();
                        impliedActionsJSON.put(r.get("IMPLIED_ACTION_ID"));
                    }
                    childrenJSON.put("IMPLIED_ACTIONS", impliedActionsJSON);
                }

                if(dependentActions.hasNext())
                {
                    JSONArray dependentActionsJSON = new JSONArray();
                    while(dependentActions.hasNext())
                    {
                        Row r = (Row)dependentActions.next();
                        dependentActionsJSON.put(r.get("ACTION_ID"));
                    }
                    childrenJSON.put("DEPENDANT_ACTIONS", dependentActionsJSON);
                }

                // Depth counts the levels below a node along its first child: for a chain A, B, C,
                // node C gets 0, B gets 1 and A gets 2.
                JSONArray grandChildren = getChildren(childrenJSON, dataObject);
                if(grandChildren.length() > 0)
                {
                    childrenJSON.put("SUB_MENU", grandChildren);
                    childrenJSON.put("DEPTH", grandChildren.getJSONObject(0).getInt("DEPTH") + 1);
                }
                else
                {
                    childrenJSON.put("DEPTH", 0);
                }
                children.put(childrenJSON);
            }
        }
        return children;
    }

    /**
     * Builds the action catalogue query; the left join keeps actions that have no ADSImpliedAction
     * row. roleAdapter may alter the query before the select-all column is added, and exceptions
     * reach the caller.
     */
    public static DataObject getAllActionsDo() throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
        selectQuery.addJoin(new Join("ADSActions", "ADSImpliedAction", new String[]
        {
            "ACTION_ID"
        },
        new String[]
        {
            "ACTION_ID"
        }, Join.LEFT_JOIN));

        roleAdapter.finalizeActionSelectQuery(selectQuery);
        // A null table with "*" selects all columns of every joined table, so both ADSActions and
        // ADSImpliedAction rows land in the DataObject.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
    }

    /**
     * Delegates to roleAdapter; the technician lookup itself is not done here.
     */
    public static JSONArray getAssociatedTechs(Long roleId) throws DataAccessException
    {
        return roleAdapter.getAssociatedTechs(roleId);
    }

    /**
     * Returns the role's name translated into the given locale, or null when no row has this id.
     */
    public static String getRoleName(Long roleId, Locale locale) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
        selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));

        DataObject roleObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(selectQuery);
        if(!roleObject.isEmpty())
        {
            return productAdapter.getTranslatedText("DELEGATION", (String) roleObject.getFirstValue("ADSRoles", "ROLE_NAME"), locale);
        }

        return null;
    }

    /**
     * True when at least one ADSTechnicianDelegatedRoles row references the role.
     */
    private static boolean doTechniciansExist(Long roleId) throws Exception
    {
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject()
                                  .get("ADSTechnicianDelegatedRoles",
                                       new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"),
                                                    roleId,
                                                    QueryConstants.EQUAL));
        return !dataObject.isEmpty();
    }

    /**
     * Loads every role and translates each name into the given locale, so the cost grows with the
     * number of roles. The match is case-insensitive on the translated text.
     */
    private static boolean doesRoleExist(String roleName, Locale locale) throws Exception
    {
        DataObject dataObject = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get("ADSRoles", (Criteria)null);
        Iterator<?> roles = dataObject.getRows("ADSRoles");
        while(roles.hasNext())
        {
            Row role = (Row)roles.next();
            String existingRoleName = productAdapter.getTranslatedText("DELEGATION", (String) role.get("ROLE_NAME"), locale);
            if(existingRoleName.equalsIgnoreCase(roleName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * LOCALE must hold a java.util.Locale object; the default locale is used when the key is
     * absent.
     */
    private static Locale getLocale(JSONObject requestObj)
    {
        Locale locale = (Locale)requestObj.opt("LOCALE");
        if(locale == null)
        {
            locale = I18NUtil.getDefaultLocale();
        }
        return locale;
    }

    /**
     * Any failure in the feature lookup is treated as the feature being off.
     */
    public static boolean isRoleBasedAuthorizationEnabled()
    {
        try
        {
            return ObjectFactory.getInstance().getFeatureAdapter().isEnabled("ROLE_BASED_AUTHORIZATION");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the caller's map in place, with one entry per role id holding a map from API id to
     * "READ" or "WRITE". A role with no actions gets an empty map.
     */
    public static void getActionAPIs(HashMap<Long,HashMap<Long,String>> roleMap)
    {
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            DataObject dO = CommonUtil.getPersistence().get("ADSRoles",(Criteria) null);
            if(!dO.isEmpty())
            {
                Iterator<Row> iter = dO.getRows("ADSRoles");
                while(iter.hasNext()){
                    HashMap <Long, String> roleAPIs = new HashMap<>();
                    Row roleRow = iter.next();
                    Long roleID = (Long) roleRow.get("ROLE_ID");
                    Criteria roleCri = new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"),roleID,QueryConstants.EQUAL);

                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
                    // Joins actions to the role's mappings and to their APIs, so each result row
                    // is one API reached through one granted action, carrying that mapping's
                    // IS_READ_ONLY flag.
                    selectQuery.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[] {"ACTION_ID"},
                            new String[] {"ACTION_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ADSActions", "ADSActionVsAPI", new String[] {"ACTION_ID"},
                            new String[] {"ACTION_ID"}, Join.INNER_JOIN));
                    selectQuery.addSelectColumn(Column.getColumn("ADSActionVsAPI","*"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions","*"));
                    selectQuery.setCriteria(roleCri);

                    RelationalAPI relationalAPI = RelationalAPI.getInstance();
                    // Release the previous role's result set and connection before opening new ones
                    DBUtil.safeClose(null, dataSet, null, null, connection);
                    // A fresh connection is taken for each role; the finally block closes the last
                    // one.
                    connection = relationalAPI.getConnection();
                    dataSet = relationalAPI.executeQuery(selectQuery,connection);
                    while (dataSet.next())
                    {
                        Long apiId = (Long) dataSet.getValue("API_ID");
                        String scope = ((Boolean) dataSet.getValue("IS_READ_ONLY")) ? "READ" : "WRITE";
                        // An API already granted WRITE access keeps it
                        if (roleAPIs.containsKey(apiId) && (!roleAPIs.containsKey(apiId) || !roleAPIs.get(apiId).equalsIgnoreCase("READ"))){
                            continue;
                        }
                        roleAPIs.put(apiId, scope);
                    }
                    // Overwrites any existing entry for this role id in the caller's map.
                    roleMap.put(roleID,roleAPIs);
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getActionAPIs :", e);
        }
        finally
        {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
    }

    /**
     * Maps each TYPE_ID, as text, to its TYPE_NAME; the object is empty when the table is empty or
     * the read fails.
     */
    public static JSONObject getActionTypes()
    {
        JSONObject actionTypes = new JSONObject();
        try{
            DataObject dO = CommonUtil.getPersistence().get("ADSActionTypes",(Criteria) null);
            if(!dO.isEmpty())
            {
                Iterator<Row> iter = dO.getRows("ADSActionTypes");
                while(iter.hasNext())
                {
                    Row actionRow = iter.next();
                    actionTypes.put(actionRow.get("TYPE_ID").toString(),actionRow.get("TYPE_NAME"));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception at RoleHandler.getActionTypes :", e);
        }
        return actionTypes;
    }
}

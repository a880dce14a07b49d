/*
 * Manages which AaaUser accounts are assigned to an app configuration through APFAppUserAssignment
 * rows. The assigned and unassigned listings filter users with an IN or NOT IN criteria over the
 * assigned IDs. Assignment adds rows stamped with the current user, while unassignment and config
 * deletion remove rows by criteria. Other methods count assignments, list the app configs a user
 * can reach through enabled modules, test for an SSO-enabled assignment, and map an AaaUser to a
 * discovered user's UNIQUE_ID. The current user is the AaaUser whose ZUID matches the thread-local
 * ZUID, and most methods log failures and return false, zero, null or an empty list.
 */
package com.calvodex.wsmfw.apf.entity.user;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFEntityAssignmentHandler;
import com.calvodex.wsmfw.apf.integration.impl.APFBaseEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAppUserEntityAssignmentImpl extends APFBaseEntityAssignmentImpl {
    private static final Logger LOGGER = Logger.getLogger(APFAppUserEntityAssignmentImpl.class.getName());
    /**
     * Created on the first getInstance call and shared after that.
     */
    private static APFAppUserEntityAssignmentImpl instance = null;


    public static APFAppUserEntityAssignmentImpl getInstance() {

        if(instance == null) {
            instance = new APFAppUserEntityAssignmentImpl();
        }

        return instance;
    }

    @Override
    public JSONObject getAssignedEntityDetails(Long configId, JSONObject requestData) {
        // Unlike the unassigned listing, this passes the IN criteria even when no users are
        // assigned.
        ArrayList<Long> userIDS = APFEntityAssignmentHandler.getAssignedUserIDS(configId);

        Criteria defaultCriteria =  new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIDS.toArray(),QueryConstants.IN);

        return APFCommonUtil.getAssignedUnassignedEntityDetails(requestData,defaultCriteria);

    }

    @Override
    public JSONObject getUnassignedEntityDetails(Long configId, JSONObject requestData) {
        ArrayList<Long> userIDS = APFEntityAssignmentHandler.getAssignedUserIDS(configId);
        Criteria defaultCriteria =  new Criteria(Column.getColumn("AaaUser", "USER_ID"),userIDS.toArray(),QueryConstants.NOT_IN);
        // When nothing is assigned, the NOT IN criteria is dropped and null is passed instead.
        return APFCommonUtil.getAssignedUnassignedEntityDetails(requestData, userIDS.size() != 0 ? defaultCriteria : null);
    }

    @Override
    public JSONObject getAllEntityDetails(JSONObject requestData) {
        try {
            // Passes no default criteria, unlike the assigned and unassigned listings.
            return APFCommonUtil.getAssignedUnassignedEntityDetails(requestData,null);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting entity details :: " + e.getMessage(),e);
        }

        return null;
    }

    @Override
    public boolean assignEntityDetails(Long configID, JSONArray userIDS) {

        try {

            // The incoming list is replaced by the filtered list returned for this config before
            // any row is built.
            userIDS=APFEntityAssignmentHandler.removeExistingUsersFromList(configID,userIDS);
            // If this returns null, the getLong call below throws, the catch returns false, and no
            // rows are added.
            JSONObject currentUser = getCurrentUser();
            Persistence persistence = CommonUtil.getPersistence();
            DataObject assignmentDObj = persistence.constructDataObject();

            for (int i = 0; i < userIDS.length(); i++) {
                long userID = userIDS.getLong(i);

                // IDs of zero or below are skipped silently.
                if(userID > 0) {

                    Row appUserConfigRow = new Row("APFAppUserAssignment");
                    appUserConfigRow.set("USER_ID", userID);
                    appUserConfigRow.set("APP_CONFIG_ID", configID);
                    appUserConfigRow.set("ASSIGNED_BY", currentUser.getLong("USER_ID"));
                    appUserConfigRow.set("ASSIGNED_BY_NAME", currentUser.getString("DISPLAY_NAME"));
                    appUserConfigRow.set("ASSIGNED_TIME", System.currentTimeMillis());
                    assignmentDObj.addRow(appUserConfigRow);

                }

            }

            // All rows are collected in one data object and added with a single call after the
            // loop.
            persistence.add(assignmentDObj);

            return true;

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while assigning user details :: " + e.getMessage(), e);
        }

        return false;

    }

    @Override
    public boolean unassignEntityDetails(Long configId, JSONArray selUsers) {

        try {

            Criteria delCrit = new Criteria(Column.getColumn("APFAppUserAssignment", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
            // Deletes only this config's rows whose USER_ID is among the selected users.
            delCrit = delCrit.and(new Criteria(Column.getColumn("APFAppUserAssignment", "USER_ID"), JSONUtil.getObjectArray(selUsers), QueryConstants.IN, false));
            CommonUtil.getPersistence().delete(delCrit);
            return true;

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while assigning user details :: " + e.getMessage(), e);
        }

        return false;

    }

    @Override
    public int getAssignedEntityCount(Long configID) {
        int count = 0;

        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppUserAssignment"));
            query.setCriteria(new Criteria(Column.getColumn("APFAppUserAssignment","APP_CONFIG_ID"),configID,QueryConstants.EQUAL));
            // The inner join means assignments whose AaaUser row no longer exists are not counted.
            query.addJoin(new Join("APFAppUserAssignment","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
            APFIntegrationInterface apfIntegrationInterface = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            // The integration implementation from ObjectFactory receives the query and may add
            // further conditions before it runs.
            apfIntegrationInterface.getAppUserAssignmentQuery(query,"AaaUser","USER_ID");
            query.addSelectColumn(Column.getColumn("APFAppUserAssignment","*"));
            DataObject applicationAssignmentDObj = CommonUtil.getPersistence().get(query);
            int rowCount = applicationAssignmentDObj.size("APFAppUserAssignment");
            // Math.max keeps the result at zero or above if size reports a negative value.
            count = Math.max(rowCount, 0);

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while assigned users count :: " + e.getMessage(),e);
        }

        return count;

    }

    @Override
    public boolean deleteEntityDetail(Long configId) {

        try {

            // Removes every assignment row for the config, whichever user it belongs to.
            Criteria deleteCrit = new Criteria(Column.getColumn("APFAppUserAssignment", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(deleteCrit);

            return true;

        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while deleting user from application :: " + e.getMessage(),e);
        }

        return false;

    }

    @Override
    public ArrayList getMappedAppConfigIds(Long userID)
    {
        ArrayList<Long> configIDS = new ArrayList<>();

        try
        {
            // For each assignment of the user, the config's enabled modules are loaded and each
            // module is asked whether the app allows user access.
            DataObject appUserConfigDO = DBUtil.getDataObject("APFAppUserAssignment","USER_ID",userID);
            Iterator<Row> appUserConfigItr = appUserConfigDO.getRows("APFAppUserAssignment");

            while (appUserConfigItr.hasNext())
            {
                Row appUserConfigRow = appUserConfigItr.next();
                // Unboxing to long throws on a null APP_CONFIG_ID, which ends the scan and returns
                // the IDs collected so far.
                long appConfigID = (long) appUserConfigRow.get("APP_CONFIG_ID");
                DataObject modulesDO = APFAppHandler.getAppConfigEnabledModulesDO(appConfigID);
                Iterator<Row> modulesItr = modulesDO.getRows("APFModules");

                while (modulesItr.hasNext())
                {
                    Row moduleRow = modulesItr.next();
                    // A new module instance is made by reflection from IMPL_CLASS for every module
                    // row.
                    APFModuleInterface appModuleInterface = (APFModuleInterface) Class.forName((String) moduleRow.get("IMPL_CLASS")).newInstance();
                    boolean isUserAccessible = appModuleInterface.isAppAllowedForUserAccess(appConfigID);

                    if (isUserAccessible)
                    {
                        // There is no break, so a config is added once for each module that allows
                        // access and can appear more than once.
                        configIDS.add(appConfigID);
                    }
                }
            }

        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error occurred while getting app_config_id count :: " + e.getMessage(),e);
        }

        return configIDS;

    }

    @Override
    public void handleUserProvisioning(Long configID, JSONArray userIDS, Long scimOperation, JSONArray errorsArray)
    {

    }
    @Override
    public Boolean isAppAssignedForEntity(Long entityId, Long appConfigId) {
        try {

            Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL);
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"),true,QueryConstants.EQUAL));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), ApplicationConstants.APFCapability.SSO.getCapabilityName(),QueryConstants.EQUAL));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"),true,QueryConstants.EQUAL));
            appConfigCriteria = appConfigCriteria.and(new Criteria(Column.getColumn("APFAppUserAssignment", "USER_ID"),entityId,QueryConstants.EQUAL));
            SelectQuery appQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
            appQuery.setCriteria(appConfigCriteria);
            appQuery.addJoin(new Join("APFAppConfig","APFAppUserAssignment",new String[]{ "APP_CONFIG_ID" },new String[]{ "APP_CONFIG_ID" },Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFAppConfig","APFAppConfigVsCapability",new String[]{"APP_CONFIG_ID"},new String[]{"APP_CONFIG_ID"},Join.INNER_JOIN));
            appQuery.addJoin(new Join("APFAppConfigVsCapability","APFCapabilities",new String[]{ "CAPABILITY_ID" },new String[]{ "CAPABILITY_ID" },Join.INNER_JOIN));
            appQuery.addSelectColumn(Column.getColumn("APFAppUserAssignment","*"));
            DataObject appUserConfigDO = CommonUtil.getPersistence().get(appQuery);
            // Any matching row means the user is assigned.
            return appUserConfigDO.containsTable("APFAppUserAssignment") ? true : false;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking user app permission :: " + e.getMessage(),e);
        }

        return false;

    }
    /**
     * Looks up the AaaUser row whose ZUID matches the current thread's ZUID, and returns null if
     * the lookup throws.
     */
    public JSONObject getCurrentUser() {
        try {
            Long currentUserZUID = ADSSaSThreadLocal.getCurrentZuid();
            Criteria currUserCriteria = new Criteria(Column.getColumn("AaaUser", "ZUID"), currentUserZUID, QueryConstants.EQUAL);
            JSONObject currentUserObj = JSONUtil.getTableFirstRowASJSON("AaaUser", currUserCriteria);
            return currentUserObj;
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while gett\ting current user :: " + e.getMessage(),e);
        }
        return null;
    }

    @Override
    public Long getUserEntityId(Long userId, Long appConfigId) {
        return userId;
    }

    /**
     * tableName is joined by its UNIQUE_ID against DISCOVERED_USER_ID, so it must have that
     * column. The method returns the first matching row's UNIQUE_ID, or null when nothing matches
     * or the query fails.
     */
    public Long getUserUniqueId(Long userId,String tableName){
        Long userUniqueId = null;
        try{
            Criteria userCrit = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"),userId,QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
            query.setCriteria(userCrit);
            query.addJoin(new Join("APFDiscUserVsAAAUser", tableName,new String[]{"DISCOVERED_USER_ID"}, new String[]{"UNIQUE_ID"},Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            query.setDistinct(true);
            DataObject queryDO = CommonUtil.getPersistence().get(query);
            if(queryDO.containsTable(tableName)){
                Row userRow = queryDO.getFirstRow(tableName);
                userUniqueId = (Long) userRow.getLong("UNIQUE_ID");
            }
        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"Error occurred while getting user unique id for the application table :: " + e.getMessage(),e);
        }

        return userUniqueId;
    }
}

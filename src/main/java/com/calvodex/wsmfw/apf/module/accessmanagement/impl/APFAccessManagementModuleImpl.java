/*
 * Implements the access-management module on top of APFBaseModuleImpl. Before save,
 * validateFormDetails checks that a connection credential was chosen and is valid. After save,
 * postAdd stores the app configuration properties in place of the base class's default account
 * mapping. Entity assignment and unassignment both go to the user-provisioning singleton and
 * differ only in the action code they pass. The provisioning lookups query enabled app
 * configurations linked to a capability and build JSON for the UI. These lookups log any exception
 * and return what they built so far, and they always close their data set and connection in
 * finally.
 */
package com.calvodex.wsmfw.apf.module.accessmanagement.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.acf.interfaces.APFACFInterface;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.entity.user.APFAccessManagementUserEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.integration.connection.APFAuthException;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFEntityAssignmentInterface;
import com.calvodex.wsmfw.apf.module.APFBaseModuleImpl;
import com.calvodex.wsmfw.apf.module.accessmanagement.handler.APFAccessManagementHandler;
import com.calvodex.wsmfw.apf.util.StringUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APFAccessManagementModuleImpl extends APFBaseModuleImpl {
    private static Logger logger = Logger.getLogger(APFAccessManagementModuleImpl.class.getName());
    private static final String[] CONFIG_PARAMS = new String[]{"STATE_ID","EMAIL","PASSWORD"};

    /**
     * getDefaultConfigParams appends these names to the caller's default-parameter list.
     */
    private static final String[] AM_DEFAULT_REPLACABLE_PROPS = new String[] {
            "IS_PROVISIONING_ENABLED"
    };

    public APFAccessManagementModuleImpl() {
    }

    @Override
    public void disable(JSONObject configParams, boolean update) throws Exception {
        // The pre-action check runs only when an existing configuration is updated; otherwise
        // disable does nothing.
        if (update) {
            APFAppHandler.preActionCheck(configParams.getLong("APP_CONFIG_ID"), APFAppHandler.APFAppAction.UPDATION);
        }
    }

    @Override
    public void validateFormDetails(JSONObject configParams) throws Exception {
        try {
            // This check comes before the generic missing-connection check, so an app whose
            // connection type is unsupported gets the more specific message. It applies only to
            // new configurations (no IS_UPDATE_CONFIG) that have no credential.
            if (!configParams.has("AUTH_CREDENTIAL_ID") && !configParams.has("IS_UPDATE_CONFIG") && APFAppHandler.isUnsupportedConnectionForApp(configParams.getLong("APP_ID"))) {
                throw new Exception("appfw.applications.connection_exception.configure_connection_in_directory");
            }
            if(!configParams.has("AUTH_CREDENTIAL_ID")) {
                throw new Exception("appfw.applications.connection_exception.no_connection_selected");
            }
            // The credential is loaded by id under the "APPLICATION" category and then validated
            // against the submitted form values.
            BaseCredential authCredential =  CredentialHandler.getCredential(configParams.getLong("AUTH_CREDENTIAL_ID"), "APPLICATION");
            if(!CredentialHandler.validate(authCredential,configParams, "APPLICATION")) {
                throw new Exception("appfw.applications.connection.inactive");
            }
        } catch (Exception ex) {
            // The exceptions thrown above have no cause, so they are rethrown unchanged. Only an
            // underlying APFAuthException is replaced, by a new Exception that has neither message
            // nor cause.
            Throwable throwable = ex.getCause();

            if (throwable instanceof APFAuthException) {
                throw new Exception();
            } else {
                throw ex;
            }
        }
    }

    @Override
    public void postAdd(JSONObject appConfigParams, boolean update, Long appConfigId) {
        try {
            // This replaces the base postAdd entirely, so the default account-linking mapping is
            // not created for this module. Errors are logged and not propagated.
            APFAccessManagementHandler.addOrUpdateAppConfigProps(appConfigId, appConfigParams);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occurred while handling post add of the access management :: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void getDefaultConfigParams(List<String> defaultConfigParams) {
        // Arrays.asList gives a fixed-size view; addAll copies its element into the caller's list,
        // which must accept additions.
        List samlDefRepProps = Arrays.asList(AM_DEFAULT_REPLACABLE_PROPS);
        defaultConfigParams.addAll(samlDefRepProps);
    }

    @Override
    public void handleEntityAssignment(long appConfigID, String entityName, JSONArray selectedEntityIDS, JSONObject additionalAttributes, JSONArray errorsArray) {
        try {
            // The entity name must match an EntityMapping constant exactly and with the same case;
            // any other name is reported as an error.
            if (EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entityName)) {
                APFEntityAssignmentInterface applicationEntityInst = APFAccessManagementUserEntityAssignmentImpl.getInstance();
                // Assignment passes action code 1L, where unassignment passes 8L; the two methods
                // are otherwise the same.
                applicationEntityInst.handleUserProvisioning(appConfigID, selectedEntityIDS, 1L, errorsArray);
            } else {
                logger.log(Level.INFO, "Unknown entity type :: {0}", entityName);
                throw new Exception("Unknown entity type");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while handling entity assignment :: " + ex.getMessage(), ex);
            errorsArray.put(JSONAPIUtil.getErrorObject("SELECTED_ENTITY", ex.getMessage()));
        }
    }

    @Override
    public void handleEntityUnAssignment(long appConfigID, String entityName, JSONArray selectedEntityIDS, JSONArray errorsArray) {
        try {
            if (EnumUtils.isValidEnum(APFAppHandler.EntityMapping.class, entityName)) {
                APFEntityAssignmentInterface applicationEntityInst = APFAccessManagementUserEntityAssignmentImpl.getInstance();
                applicationEntityInst.handleUserProvisioning(appConfigID, selectedEntityIDS, 8L, errorsArray);
            } else {
                logger.log(Level.INFO, "Unknown entity type :: {0}", entityName);
                throw new Exception("Unknown entity type");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while handling entity unassignment :: " + ex.getMessage(), ex);
            errorsArray.put(JSONAPIUtil.getErrorObject("SELECTED_ENTITY", ex.getMessage()));
        }
    }

    @Override
    public JSONArray getAMProvisionedApplications(Long capabilityId) throws Exception {
        Connection connection = null;
        DataSet dataSet = null;
        JSONArray amApplicationsArray = new JSONArray();

        try{

            // Each element's "type" is set to this resource type string.
            String resType = APFResources.ResourceType.APF_APP_AM_CONFIGURATON.getResType();

            // Three filters apply: the given capability id, a capability link marked with the
            // provisioning-enabled value, and an enabled app configuration.
            Criteria configCrit = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_ID"), capabilityId, 0);
            configCrit = configCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), APFConstants.PROVISIONING_PROPS.IS_PROVISION_CAPABILTIY_ENABLED, 0));
            configCrit = configCrit.and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), true, 0));

            SelectQuery configQuery = new SelectQueryImpl(new Table("APFCapabilities"));
            configQuery.setCriteria(configCrit);
            configQuery.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));
            configQuery.addJoin(new Join("APFAppConfigVsCapability", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));

            configQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));

            // The three joins above supply the filtered tables; these two only add UI table
            // details to each application row.
            configQuery.addJoin(new Join("APFApplications", "APFApplicationVsADSUITable", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1));
            configQuery.addJoin(new Join("APFApplicationVsADSUITable", "ADSUITableDetails", new String[]{"TABLEID"}, new String[]{"TABLEID"}, 1));

            configQuery.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
            configQuery.addSelectColumn(Column.getColumn("APFApplications", "*"));
            configQuery.addSelectColumn(Column.getColumn("ADSUITableDetails", "TABLEID"));
            // NAME is aliased, so each row reads it as TABLE_NAME, which is the key used below.
            configQuery.addSelectColumn(Column.getColumn("ADSUITableDetails", "NAME", "TABLE_NAME" ));

            // Rows arrive ordered by APP_CONFIG_NAME, and the array keeps that order.
            configQuery.addSortColumn(new SortColumn("APFAppConfig", "APP_CONFIG_NAME", true));

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(configQuery, connection);

            while (dataSet.next()){
                JSONObject applications = new JSONObject();
                JSONObject amAppObject = new JSONObject();

                // A non-Long value throws ClassCastException, which the catch turns into a result
                // cut short at this row.
                Long appConfigId = (Long) dataSet.getValue("APP_CONFIG_ID");
                amAppObject.put("APP_CONFIG_ID", appConfigId);
                amAppObject.put("APP_ID", dataSet.getValue("APP_ID"));
                amAppObject.put("APP_CONFIG_NAME", dataSet.getValue("APP_CONFIG_NAME"));
                amAppObject.put("TABLE_NAME", dataSet.getValue("TABLE_NAME"));
                amAppObject.put("LOGO_CLASS", dataSet.getValue("LOGO_CLASS"));

                applications.put("attributes", amAppObject);
                // "id" repeats APP_CONFIG_ID outside "attributes", in a JSON:API-style resource
                // object.
                applications.put("id", dataSet.getValue("APP_CONFIG_ID"));
                applications.put("type", resType);

                amApplicationsArray.put(applications);

                // This runs over the whole array after each row is appended, so earlier rows are
                // processed again each time. Any partial result returned after an exception has
                // therefore already been converted.
                StringUtil.stringifyResponseLargeNumerics(amApplicationsArray);
            }
        }
        catch (Exception ex) {
            // Despite the throws clause, errors are swallowed. The caller gets the rows built
            // before the failure, or an empty array if the query itself failed.
            logger.log(Level.SEVERE, "Error occured while getting configuration for access management :: " + ex.getMessage(), ex);
        }finally {
            // Closes the data set and connection whether the query succeeded or not; the null
            // arguments fill slots this call does not use.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }

        return amApplicationsArray;
    }

    @Override
    public JSONObject getApplicationProvisioning(String capabilityName) throws Exception {
        Connection connection = null;
        DataSet appConfigSet = null;
        JSONObject appConfigObject = new JSONObject();

        try {

            // Unlike getAMProvisionedApplications, this matches the capability by name and also
            // limits results to applications of type APPLICATION.
            Criteria configCrit = new Criteria(Column.getColumn("APFCapabilities","CAPABILITY_NAME"), capabilityName, 0);
            configCrit = configCrit.and(new Criteria(Column.getColumn("APFAppConfigVsCapability","IS_ENABLED"), APFConstants.PROVISIONING_PROPS.IS_PROVISION_CAPABILTIY_ENABLED, 0));
            configCrit = configCrit.and(new Criteria(Column.getColumn("APFApplications", "APP_TYPE"), APFConstants.ApplicationType.APPLICATION, 0));
            configCrit = configCrit.and(new Criteria(Column.getColumn("APFAppConfig","IS_ENABLED"), true, 0));

            SelectQuery configQuery = new SelectQueryImpl(new Table("APFCapabilities"));
            configQuery.setCriteria(configCrit);
            configQuery.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));
            configQuery.addJoin(new Join("APFAppConfigVsCapability", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, 2));
            configQuery.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));

            configQuery.addSelectColumn(Column.getColumn("APFAppConfig","APP_CONFIG_ID"));
            configQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
            configQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
            configQuery.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));

            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            appConfigSet = relationalAPI.executeQuery(configQuery, connection);

            JSONArray appConfigArray = new JSONArray();
            while (appConfigSet.next()) {
                JSONObject configObject = new JSONObject();
                // The icon class is built from the application name; for example, APP_NAME "abc"
                // gives "apf-app-abc-icon18".
                configObject.put("icon", "apf-app-" + appConfigSet.getValue("APP_NAME") + "-icon18");
                configObject.put("text", appConfigSet.getValue("APP_CONFIG_NAME"));
                configObject.put("value", appConfigSet.getValue("APP_CONFIG_ID"));
                appConfigArray.put(configObject);
            }

            // APP_CONFIG_LIST is set only when the query completes. On an earlier exception the
            // returned object is empty, and it is an empty array when no rows match.
            appConfigObject.put("APP_CONFIG_LIST", appConfigArray);
            // Converts large numbers in the finished object to strings once, after the whole list
            // is in place.
            StringUtil.stringifyResponseLargeNumerics(appConfigObject);

        }catch(Exception ex){
            logger.log(Level.SEVERE, "Error occured while getting configuration for provisioning :: " + ex.getMessage(), ex);
        }finally {
            DBUtil.safeClose(null, appConfigSet, null, null, connection);
        }
        return appConfigObject;
    }

    @Override
    public JSONObject getCreationTemplatesForProvision(Long appConfigId) {

        try {
            ObjectFactory objectFactory = ObjectFactory.getInstance();
            // The implementation is looked up by the key "APF_AMF_IMPL". A missing or wrong-typed
            // implementation throws, which the catch logs before returning null.
            APFACFInterface amfInterface = (APFACFInterface) objectFactory.getImpl("APF_AMF_IMPL");

            // Only templates of kind "CREATION" are requested for this app configuration.
            return amfInterface.getApplicationsTemplates(appConfigId, "CREATION");

        }catch (Exception ex){
            logger.log(Level.SEVERE, "Error occured while getting the creation templates :: " + ex.getMessage(), ex);
        }
        return null;
    }
}

/*
 * Stores and reads AI vendor configurations in the ADSAIConfiguration table, at most one row per
 * vendor name when rows are added through checkAndAddAIConfiguration. API keys are not kept in
 * that table: each row points through CREDENTIAL_ID to a credential held by CredentialHandler, and
 * AICredentialDAO creates, reads and updates it. Read methods turn rows into AIIntegrationData and
 * AIConfigurationData objects, matched to vendor entries by VENDOR_NAME. Write methods change a
 * DataObject in memory and persist it with one update call. Enabling a configuration first clears
 * IS_ENABLED on an enabled row, and deleting the last configuration also switches off every AI
 * feature through AIFeatureDAO.
 */
package com.calvodex.aiagent.common.configuration.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.configuration.data.AIConfigurationData;
import com.calvodex.aiagent.common.configuration.data.AICredentialData;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationDataLoader;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationSaveRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationUpdateRequest;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;

public final class AIConfigurationDAO {

    /**
     * Selects the six configuration columns with no criteria; callers add their own filter, or
     * none to load every row.
     */
    public static SelectQuery getBaseSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAIConfiguration"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "VENDOR_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "MODEL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "ENDPOINT_URL"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "IS_ENABLED"));
        return selectQuery;
    }

    /**
     * Returns an empty AIIntegrationData, not null, when no row is enabled, so callers must check
     * for missing vendor and configuration data.
     */
    public static AIIntegrationData getEnabledIntegrationDetails() throws Exception {
        SelectQuery selectQuery = getBaseSelectQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAIConfiguration", "IS_ENABLED"), true, QueryConstants.EQUAL));
        AIIntegrationData integrationData = new AIIntegrationData();
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        if(dataObject.size("ADSAIConfiguration") > 0) {
            // getRow without criteria takes the first enabled row, so if more than one is enabled
            // only one of them is returned.
            Row aiConfigurationRow = dataObject.getRow("ADSAIConfiguration");
            integrationData.setVendor(AIVendor.getVendor(aiConfigurationRow.getString("VENDOR_NAME")));
            AIConfigurationData configurationData = new AIConfigurationData();
            configurationData.setConfigurationId(aiConfigurationRow.getLong("AI_CONFIGURATION_ID"));
            configurationData.setEndpointUrl((aiConfigurationRow.getString("ENDPOINT_URL")));
            configurationData.setModelName(aiConfigurationRow.getString("MODEL_NAME"));
            configurationData.setEnabled(aiConfigurationRow.getBoolean("IS_ENABLED"));
            // The token is fetched only for a non-null CREDENTIAL_ID. Unlike
            // fillConfigurationDetails, the credential id itself is not copied onto the
            // configuration data here.
            Long credentialID = aiConfigurationRow.getLong("CREDENTIAL_ID");
            if (credentialID != null) {
                AICredentialData credentialData = new AICredentialData(CredentialHandler.getCredential(credentialID).getAuthorizationToken());
                configurationData.setCredentialData(credentialData);
            }
            integrationData.setAiConfigurationData(configurationData);
        }
        return integrationData;
    }

    /**
     * Starts from the entries the loader gives for the vendor, then attaches the stored
     * configuration to each entry whose vendor has a row; other entries get no configuration data
     * from this method.
     */
    public static AIIntegrationData[] getIntegrationDetails(AIVendor vendor) throws Exception {
        AIIntegrationData[] integrationDataList = AIIntegrationDataLoader.getAIIntegrationData(vendor);
        // A null criteria loads every configuration row, so each vendor entry can find its own.
        fillConfigurationDetails(integrationDataList, null);
        return integrationDataList;
    }

    /**
     * Loads the entries for a null vendor, narrows the query to one id, then returns the entry
     * whose attached configuration has that id, or throws INVALID_CONFIGURATION_ID.
     */
    public static AIIntegrationData getIntegrationDetails(long configurationId) throws Exception {
        AIIntegrationData[] integrationDataList = AIIntegrationDataLoader.getAIIntegrationData(null);
        Criteria crit = new Criteria(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"), configurationId, QueryConstants.EQUAL);
        fillConfigurationDetails(integrationDataList, crit);
        for(AIIntegrationData data: integrationDataList) {
            // configurationId is autoboxed to Long, so equals compares values rather than
            // identity.
            if (data.getAiConfigurationData() != null && data.getAiConfigurationData().getConfigurationId().equals(configurationId)) {
                return data;
            }
        }
        throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID);
    }

    /**
     * Matches rows to entries by comparing VENDOR_NAME with the entry's vendor name; if several
     * rows share a name, getRow takes the first.
     */
    private static void fillConfigurationDetails(AIIntegrationData[] integrationDataList, Criteria crit) throws Exception {
        SelectQuery selectQuery = getBaseSelectQuery();
        if (crit != null) {
            selectQuery.setCriteria(crit);
        }
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        for (AIIntegrationData integrationData : integrationDataList) {
            Row configurationRow = dataObject.getRow("ADSAIConfiguration", new Criteria(Column.getColumn("ADSAIConfiguration", "VENDOR_NAME"), integrationData.getVendor().getVendorName(), QueryConstants.EQUAL));
            if (configurationRow != null) {
                AIConfigurationData configurationData = new AIConfigurationData();
                configurationData.setConfigurationId(configurationRow.getLong("AI_CONFIGURATION_ID"));
                configurationData.setEndpointUrl(configurationRow.getString("ENDPOINT_URL"));
                configurationData.setModelName(configurationRow.getString("MODEL_NAME"));
                configurationData.setEnabled(configurationRow.getBoolean("IS_ENABLED"));
                configurationData.setCredentialId(configurationRow.getLong("CREDENTIAL_ID"));
                // The token is read through AICredentialDAO using the credential id just set on
                // the data.
                configurationData.setCredentialData(AICredentialDAO.getCredentialData(configurationData.getCredentialId()));
                integrationData.setAiConfigurationData(configurationData);
            }
        }
    }

    /**
     * Loads every configuration row, not just the one being deleted, so that
     * checkAndDisableFeatures can tell from the same DataObject whether any configuration remains.
     */
    public static void deleteAIConfiguration(long configurationId) throws DataAccessException {
        Persistence per = DBHandler.getPersistenceObject();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSAIConfiguration"));
        sq.addSelectColumn(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"));
        sq.addSelectColumn(Column.getColumn("ADSAIConfiguration", "CREDENTIAL_ID"));
        sq.addSelectColumn(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"));
        sq.addSelectColumn(Column.getColumn("ADSKeyBasedAuthCredentials", "AUTH_CREDENTIAL_ID"));
        // The join pulls the linked credential rows into the DataObject so they can be deleted
        // along with the configuration in one update.
        sq.addJoin(new Join("ADSAIConfiguration", "ADSAuthCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("ADSAuthCredentials", "ADSKeyBasedAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.INNER_JOIN));
        DataObject configurationDO = per.get(sq);
        if(configurationDO.size("ADSAIConfiguration") > 0) {
            Row row = configurationDO.getRow("ADSAIConfiguration", new Criteria(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"), configurationId, QueryConstants.EQUAL));
            Long credentialId = row.getLong("CREDENTIAL_ID");
            if (credentialId != null) {
                // The key-based credential row is removed before its ADSAuthCredentials parent
                // row, which keeps child-before-parent order in the update.
                configurationDO.deleteRows("ADSKeyBasedAuthCredentials", new Criteria(Column.getColumn("ADSKeyBasedAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
                configurationDO.deleteRows("ADSAuthCredentials", new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
            }
            configurationDO.deleteRow(row);
            // Runs after deleteRow so that the count it checks leaves out the row just removed.
            checkAndDisableFeatures(configurationDO);
        }
        // One update writes the credential deletions, the configuration deletion and any merged
        // feature changes together.
        DBHandler.getPersistenceObject().update(configurationDO);
    }

    // When no configuration is left, all AI features are switched off as well
    private static void checkAndDisableFeatures(DataObject configurationDO) throws DataAccessException {
        // A count of zero means the deleted row was the last configuration, since the DataObject
        // held all of them.
        if (configurationDO.size("ADSAIConfiguration") <= 0 ) {
            DataObject featureDO = AIFeatureDAO.disableAllFeatures();
            // Feature changes are merged into the caller's DataObject rather than written here, so
            // they persist with the deletion.
            if (featureDO.size("ADSAIFeatures") != -1) {
                configurationDO.merge(featureDO);
            }
        }
    }

    /**
     * Clears IS_ENABLED on the first enabled row found and marks it updated; nothing is written
     * until the caller persists the DataObject. Does nothing when no row is enabled.
     */
    private static void disableAllConfigurations(DataObject dataObject) throws DataAccessException {
        Criteria c = new Criteria(Column.getColumn("ADSAIConfiguration", "IS_ENABLED"), true, QueryConstants.EQUAL);
        Row row = dataObject.getRow("ADSAIConfiguration", c);
        if(row != null) {
            row.set("IS_ENABLED", false);
            dataObject.updateRow(row);
        }
    }

    /**
     * Returns false only when the table has no rows at all. Both the clearing and the new flag go
     * out in one update. Example: with A enabled and B disabled, enabling B sets A to false, then
     * B to true.
     */
    public static boolean enableDisableConfiguration(long configurationID, boolean isEnable) throws DataAccessException {
        Persistence per = DBHandler.getPersistenceObject();
        SelectQuery configurationSelectQuery = new SelectQueryImpl(Table.getTable("ADSAIConfiguration"));
        configurationSelectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"));
        configurationSelectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "IS_ENABLED"));
        DataObject configurationDataObject = per.get(configurationSelectQuery);
        if (configurationDataObject.size("ADSAIConfiguration") > 0) {
            if (isEnable) {
                // Clearing runs before the target row is set, so enabling a row that is already
                // enabled clears it and then sets it back to true.
                disableAllConfigurations(configurationDataObject);
            }
            Criteria confIdCriteria = new Criteria(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"), configurationID, QueryConstants.EQUAL);
            Row configRow = configurationDataObject.getRow("ADSAIConfiguration",confIdCriteria);
            configRow.set("IS_ENABLED", isEnable);
            configurationDataObject.updateRow(configRow);
            per.update(configurationDataObject);
            return true;
        }
        return false;
    }

    /**
     * Fields left null in the request stay unchanged. The inner join to ADSKeyBasedAuthCredentials
     * means a configuration without a key-based credential yields no row and ends in
     * INVALID_CONFIGURATION_ID.
     */
    public static void updateAIConfiguration(AIConfigurationUpdateRequest updateConfigurationRequest) throws Exception {
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ADSAIConfiguration"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "ENDPOINT_URL"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "MODEL_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "CREDENTIAL_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSKeyBasedAuthCredentials", "AUTH_CREDENTIAL_ID"));
        selectQuery.addJoin(new Join("ADSAIConfiguration", "ADSKeyBasedAuthCredentials", new String[]{"CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"}, Join.INNER_JOIN));
        long configurationId = updateConfigurationRequest.getConfigurationId();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"), configurationId, QueryConstants.EQUAL));
        Persistence persistence = DBHandler.getPersistenceObject();
        DataObject dataObject = persistence.get(selectQuery);
        Row row = dataObject.getRow("ADSAIConfiguration");
        if (row != null) {
            if (updateConfigurationRequest.getEndpointUrl() != null) {
                row.set("ENDPOINT_URL", updateConfigurationRequest.getEndpointUrl());
            }
            if (updateConfigurationRequest.getModelName() != null) {
                row.set("MODEL_NAME", updateConfigurationRequest.getModelName());
            }
            if (updateConfigurationRequest.getApiKey() != null) {
                Long credId = row.getLong("CREDENTIAL_ID");
                // The (String, Long) overload is chosen by argument types. The token is written
                // through CredentialHandler at once, separately from the persistence update below.
                AICredentialDAO.updateAuthToken(updateConfigurationRequest.getApiKey(), credId);
            }
            dataObject.updateRow(row);
            persistence.update(dataObject);
        } else {
            throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID);
        }
    }

    /**
     * Throws INVALID_CONFIGURATION_ID when no row has the given id.
     */
    public static AIVendor getVendor(long configurationId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSAIConfiguration"));
        sq.addSelectColumn(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"));
        sq.addSelectColumn(Column.getColumn("ADSAIConfiguration", "VENDOR_NAME"));
        sq.setCriteria(new Criteria(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"), configurationId, QueryConstants.EQUAL));
        DataObject dataObject = DBHandler.getPersistenceObject().get(sq);
        if (dataObject.size("ADSAIConfiguration") > 0) {
            Row row = dataObject.getRow("ADSAIConfiguration");
            return AIVendor.getVendor(row.getString("VENDOR_NAME"));
        }
        throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID);
    }

    /**
     * Adds a configuration only when no row exists for the vendor name. For an existing vendor,
     * its id is returned and the endpoint, model and key in the request are ignored.
     */
    public static Long checkAndAddAIConfiguration(AIConfigurationSaveRequest configurationDetails) throws Exception {
        Persistence per = DBHandler.getPersistenceObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAIConfiguration"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIConfiguration", "AI_CONFIGURATION_ID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAIConfiguration", "VENDOR_NAME"), configurationDetails.getVendor().getVendorName(), QueryConstants.EQUAL));
        DataObject dataObject = per.get(selectQuery);
        Row row = dataObject.getRow("ADSAIConfiguration");
        if (row == null) {
            // The credential is created first because its id must be stored in CREDENTIAL_ID on
            // the new row.
            long authCredentialID = AICredentialDAO.createAuthCredentialEntry(configurationDetails.getApiKey());
            row = new Row("ADSAIConfiguration");
            row.set("ENDPOINT_URL", configurationDetails.getEndpointUrl());
            row.set("MODEL_NAME", configurationDetails.getModelName());
            row.set("VENDOR_NAME", configurationDetails.getVendor().getVendorName());
            row.set("CREDENTIAL_ID", authCredentialID);
            // New configurations start disabled and need enableDisableConfiguration to become
            // active.
            row.set("IS_ENABLED", false);
            dataObject.addRow(row);
            per.update(dataObject);
        }
        // AI_CONFIGURATION_ID is never set in this method; it is read back from the row after
        // per.update for a new row, or from the loaded row for an existing one.
        return row.getLong("AI_CONFIGURATION_ID");
    }

    /**
     * A private constructor keeps this static-only class from being instantiated.
     */
    private AIConfigurationDAO() {}
}

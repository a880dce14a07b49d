/*
 * Handles configuration and feature management by delegating to the static AIConfigurationDAO and
 * AIFeatureDAO methods, plus one direct query for a feature id. Each public method wraps its
 * data-access call and turns failures into AIAgentException. Most methods catch any Exception and
 * pass it to handleExceptionWithCode with a fallback status code. disableAIConfiguration,
 * deleteAIConfiguration, enableFeature, disableFeature and getFeatureId catch only
 * DataAccessException. Write operations set the success flag only after the data-access call
 * returns, and the class holds no instance fields.
 */
package com.calvodex.aiagent.common.configuration.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.aiagent.common.configuration.AIConfigurationManager;
import com.calvodex.aiagent.common.configuration.constants.AIVendor;
import com.calvodex.aiagent.common.configuration.dao.AIConfigurationDAO;
import com.calvodex.aiagent.common.configuration.dao.AIFeatureDAO;
import com.calvodex.aiagent.common.configuration.data.AIFeatureData;
import com.calvodex.aiagent.common.configuration.data.AIIntegrationData;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationDeleteRequest;
import com.calvodex.aiagent.common.configuration.data.request.AIConfigurationGetRequest;
import com.calvodex.aiagent.common.configuration.data.response.AIConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AIDeleteConfigurationResponse;
import com.calvodex.aiagent.common.configuration.data.response.AIEnableConfigurationResponse;
import com.calvodex.aiagent.common.exception.AIAgentException;
import com.calvodex.aiagent.common.exception.AIErrorCode;
import com.calvodex.aiagent.common.exception.codes.AICommonErrorCodes;
import com.calvodex.aiagent.common.exception.codes.AIConfigurationStatusCodes;
import com.calvodex.aiagent.common.exception.codes.StatusCodeProvider;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DefaultAIConfigurationManager implements AIConfigurationManager {

    /**
     * Used only by the failure paths of disableAIConfiguration and deleteAIConfiguration.
     */
    private static final Logger LOGGER = Logger.getLogger(DefaultAIConfigurationManager.class.getName());

    @Override
    public AIIntegrationData[] getAvailableIntegrationList() throws AIAgentException {
        try {
            // Passes a null vendor, cast to AIVendor to fix the parameter type of the call, and
            // returns the DAO's array unchanged.
            return AIConfigurationDAO.getIntegrationDetails((AIVendor) null);
        } catch (Exception e) {
            throw handleExceptionWithCode(e, AICommonErrorCodes.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public AIIntegrationData getIntegrationDetail(AIConfigurationGetRequest getRequest) throws AIAgentException {
        try {
            // A null getRequest raises a NullPointerException here, which the catch below wraps as
            // INTERNAL_SERVER_ERROR; a null vendor is passed to the DAO unchanged.
            AIIntegrationData[] result = AIConfigurationDAO.getIntegrationDetails(getRequest.getVendor());

            // An empty result is reported as INVALID_CONFIGURATION_ID; when the DAO returns
            // several entries, only the first is returned.
            if(result.length == 0){
                throw AIErrorCode.get(AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID);
            }

            return result[0];
        } catch (Exception e) {
            throw handleExceptionWithCode(e, AICommonErrorCodes.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public AIIntegrationData getEnabledConfigurationDetails() throws AIAgentException {
        try {
            return AIConfigurationDAO.getEnabledIntegrationDetails();
        } catch (Exception e) {
            throw handleExceptionWithCode(e, AICommonErrorCodes.INTERNAL_SERVER_ERROR);
        }
    }


    @Override
    public AIEnableConfigurationResponse enableAIConfiguration(long configurationID) throws AIAgentException {
        Objects.requireNonNull(configurationID, AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID.getMessage());
        AIEnableConfigurationResponse enableResponse = new AIEnableConfigurationResponse();
        try {
            // The DAO's boolean result decides the outcome: true marks success, and false raises
            // ENTRY_NOT_FOUND, which the catch below then handles through handleExceptionWithCode.
            if (AIConfigurationDAO.enableDisableConfiguration(configurationID, true)) {
                enableResponse.setSuccess(true);
            } else {
                throw AIErrorCode.get(AICommonErrorCodes.ENTRY_NOT_FOUND);
            }
        } catch (Exception ex) {
            // Anything thrown inside the try that is not already an AIAgentException is wrapped as
            // CONFIGURATION_ENABLE_FAILURE, with the original as its cause.
            throw handleExceptionWithCode(ex, AIConfigurationStatusCodes.CONFIGURATION_ENABLE_FAILURE);
        }
        return enableResponse;
    }

    @Override
    public AIConfigurationResponse disableAIConfiguration(long configurationID) throws AIAgentException {
        Objects.requireNonNull(configurationID, AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID.getMessage());
        AIConfigurationResponse disableResponse = new AIConfigurationResponse();
        try {
            // Unlike enableAIConfiguration, the DAO's return value is not used: any normal return
            // counts as success.
            AIConfigurationDAO.enableDisableConfiguration(configurationID, false);
            disableResponse.setSuccess(true);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, AIConfigurationStatusCodes.CONFIGURATION_DISABLE_FAILURE.getMessage(), ex);
            throw AIErrorCode.get(AIConfigurationStatusCodes.CONFIGURATION_DISABLE_FAILURE, ex);
        }
        return disableResponse;
    }

    @Override
    public AIDeleteConfigurationResponse deleteAIConfiguration(AIConfigurationDeleteRequest deleteRequest) throws AIAgentException {
        // A null configuration id fails here with a NullPointerException carrying the
        // INVALID_CONFIGURATION_ID message; the check runs outside the try, so the exception is
        // not converted. A null deleteRequest also fails on this line.
        Objects.requireNonNull(deleteRequest.getConfigurationId(), AIConfigurationStatusCodes.INVALID_CONFIGURATION_ID.getMessage());
        AIDeleteConfigurationResponse deleteResponse = new AIDeleteConfigurationResponse();
        deleteResponse.setSuccess(false);
        try {
            AIConfigurationDAO.deleteAIConfiguration(deleteRequest.getConfigurationId());
            // Reached only if the DAO call returns without throwing; a failure throws instead, so
            // the response is never returned with success false.
            deleteResponse.setSuccess(true);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, AIConfigurationStatusCodes.CONFIGURATION_DELETE_FAILURE.getMessage(), ex);
            // Wraps the DataAccessException as CONFIGURATION_DELETE_FAILURE after logging it, so
            // callers see the code and still have the cause.
            throw AIErrorCode.get(AIConfigurationStatusCodes.CONFIGURATION_DELETE_FAILURE, ex);
        }
        return deleteResponse;
    }

    @Override
    public AIFeatureData[] getFeaturesList() throws AIAgentException {
        try{
            // AIFeatureDAO.getFeatureDetails also accepts a String name and a long id, so the cast
            // makes this null go to the Criteria form.
            return AIFeatureDAO.getFeatureDetails((Criteria) null);
        }catch (Exception ex) {
            throw handleExceptionWithCode(ex, AICommonErrorCodes.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public AIFeatureData[] getFeaturesList(String[] featureNames) throws AIAgentException {
        try{
            // Builds an IN condition on ADSAIFeatures.AI_FEATURE_NAME so that one query returns
            // every feature whose name appears in featureNames; for example, {"a","b"} matches the
            // rows named a or b.
            Criteria criteria = new Criteria(Column.getColumn("ADSAIFeatures","AI_FEATURE_NAME"),featureNames,QueryConstants.IN);
            return AIFeatureDAO.getFeatureDetails(criteria);
        }catch (Exception ex) {
            throw handleExceptionWithCode(ex, AICommonErrorCodes.INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    public long getFeatureId(String name) throws AIAgentException {
        // A null name fails here, before the query is built and outside the try, so it surfaces as
        // a NullPointerException rather than an AIAgentException.
        Objects.requireNonNull(name, "Name must not be null");

        // Selects the id and name columns of ADSAIFeatures, keeping rows whose name equals the
        // argument exactly.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAIFeatures"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSAIFeatures", "AI_FEATURE_NAME"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAIFeatures", "AI_FEATURE_NAME"), name, QueryConstants.EQUAL));

        try {
            Row row = DBHandler.getPersistenceObject().get(selectQuery).getRow("ADSAIFeatures");

            // A null row means nothing matched, and control falls through to ENTRY_NOT_FOUND
            // below.
            if (row != null) {
                return row.getLong("AI_FEATURE_ID");
            }
        } catch (DataAccessException e) {
            // A database failure becomes INTERNAL_SERVER_ERROR, with the DataAccessException as
            // its cause.
            throw AIErrorCode.get(AICommonErrorCodes.INTERNAL_SERVER_ERROR, e);
        }

        // Thrown outside the try, so the not-found code is never replaced by
        // INTERNAL_SERVER_ERROR.
        throw AIErrorCode.get(AICommonErrorCodes.ENTRY_NOT_FOUND);
    }

    @Override
    public AIFeatureData getFeatureDetails(String featureName) throws AIAgentException {
        // A null featureName fails here with a NullPointerException carrying the
        // INVALID_FEATURE_NAME message, before the DAO is called.
        Objects.requireNonNull(featureName, AIConfigurationStatusCodes.INVALID_FEATURE_NAME.getMessage());
        try {
            return AIFeatureDAO.getFeatureDetails(featureName);
        } catch (Exception ex) {
            // An AIAgentException from the DAO keeps its own code; any other exception becomes
            // FEATURE_DETAILS_FETCH_FAILURE.
            throw handleExceptionWithCode(ex, AIConfigurationStatusCodes.FEATURE_DETAILS_FETCH_FAILURE);
        }
    }

    @Override
    public AIFeatureData getFeatureDetails(long featureID) throws AIAgentException {
        Objects.requireNonNull(featureID, AIConfigurationStatusCodes.INVALID_FEATURE_ID.getMessage());
        try {
            return AIFeatureDAO.getFeatureDetails(featureID);
        } catch (Exception ex) {
            throw handleExceptionWithCode(ex, AIConfigurationStatusCodes.FEATURE_DETAILS_FETCH_FAILURE);
        }
    }

    @Override
    public AIConfigurationResponse enableFeature(long featureID) throws AIAgentException {
        Objects.requireNonNull(featureID, AIConfigurationStatusCodes.INVALID_FEATURE_ID.getMessage());
        try {
            AIFeatureDAO.enableDisableFeature(featureID, true);
            // A response is built only when the DAO call returns without throwing; a
            // DataAccessException becomes FEATURE_ENABLE_FAILURE with the original as its cause,
            // and it is not logged here.
            return new AIConfigurationResponse().setSuccess(true);
        } catch (DataAccessException ex) {
            throw AIErrorCode.get(AIConfigurationStatusCodes.FEATURE_ENABLE_FAILURE, ex);
        }
    }

    @Override
    public AIConfigurationResponse disableFeature(long featureID) throws AIAgentException {
        Objects.requireNonNull(featureID, AIConfigurationStatusCodes.INVALID_FEATURE_ID.getMessage());
        try {
            AIFeatureDAO.enableDisableFeature(featureID, false);
            // Mirrors enableFeature with false; a DataAccessException becomes
            // FEATURE_DISABLE_FAILURE, with the original as its cause.
            return new AIConfigurationResponse().setSuccess(true);
        } catch (DataAccessException ex) {
            throw AIErrorCode.get(AIConfigurationStatusCodes.FEATURE_DISABLE_FAILURE, ex);
        }
    }

    @Override
    public boolean isFeatureEnabled(String featureName) throws AIAgentException {
        try {
            // featureName is not null-checked here, unlike getFeatureDetails(String); any
            // exception from the DAO goes through handleExceptionWithCode.
            return AIFeatureDAO.isFeatureEnabled(featureName);
        } catch (Exception ex) {
            throw handleExceptionWithCode(ex, AIConfigurationStatusCodes.FEATURE_DETAILS_FETCH_FAILURE);
        }
    }

    /**
     * Returns an AIAgentException unchanged, so a code already chosen by the DAO or by the
     * method's own throw inside its try is not replaced by the fallback; any other exception is
     * wrapped with errorCode and kept as the cause.
     */
    private AIAgentException handleExceptionWithCode(Exception e, StatusCodeProvider errorCode) {
        if (e instanceof AIAgentException) {
            return (AIAgentException) e;
        }
        else {
            return AIErrorCode.get(errorCode, e);
        }
    }
}

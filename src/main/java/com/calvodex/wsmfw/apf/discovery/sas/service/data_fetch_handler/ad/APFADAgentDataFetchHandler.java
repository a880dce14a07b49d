/*
 * Starts an Active Directory sync by sending an "AD_SYNC" message to an agent and returns without
 * waiting for data. It builds the message from the domain's credential properties, adding the base
 * DN, the profile's extended properties, the retrieval method and the attribute list through
 * inherited helpers. An incremental sync with no stored results for its sync id falls back to a
 * full sync. After the send, callback parameters are stored under the agent's message id, so the
 * later reply can be tied back to this discovery process and user.
 */
package com.calvodex.wsmfw.apf.discovery.sas.service.data_fetch_handler.ad;

import com.calvodex.ads.fw.common.agent.AgentAdapter;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.discovery.dto.APFDataFetchResponseDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscADSyncResultsModel;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscCallBackParams;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscDataFetchInitiationStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscProps;
import com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler.APFADDataFetchHandler;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscLogger;
import com.calvodex.wsmfw.apf.discovery.util.APFDiscUtil;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFADAgentDataFetchHandler extends APFADDataFetchHandler {
    private static final Logger LOGGER = Logger.getLogger(APFADAgentDataFetchHandler.class.getName());

    @Override
    protected APFDataFetchResponseDTO initiateDataFetchForApplication(APFDiscDataProcessorState dataProcessorState) throws Exception {
        // A null handler stops the fetch with a client error key before any domain lookup happens.
        AgentAdapter agentHandler = ObjectFactory.getAgentHandler();

        if (agentHandler == null) {
            throw new APFDiscException("Cannot initialize Agent Handler")
                    .setCustomClientErrorKey("Error while initializing agent handler");
        }

        // The domain is resolved from the app config id, and its credential properties become the
        // message body that later steps add to.
        String domainName = APFDiscUtil.getDomainNameUsingAppConfigId(dataProcessorState.getAppConfigId());
        Properties domainProps = ADSDomainHandler.getDomainCredentialValues(domainName);
        String baseDN = domainProps.getProperty("DEFAULT_NAMING_CONTEXT");

        Properties profileExtendedProps = dataProcessorState.getDiscProfileExtendedProps();
        String syncRetrievalMethod = getPropertyFromExtendedProps(profileExtendedProps, "SYNC_RETRIEVAL_METHOD");
        // Boolean.parseBoolean yields false for null or any value other than "true" in any case.
        boolean isFunctionalLevelBased = Boolean.parseBoolean(getPropertyFromExtendedProps(profileExtendedProps, "IS_FUNCTIONAL_LEVEL_BASED"));
        // Validated before use; the equalsIgnoreCase checks below rely on it being non-null.
        validateSyncRetrievalMethod(syncRetrievalMethod);

        // A "BOTH" setting becomes "USN" only when the profile is functional-level based and the
        // forest level check holds for this domain.
        if (syncRetrievalMethod.equalsIgnoreCase("BOTH")) {
            if (isFunctionalLevelBased && isForestFunctionLevel2000(domainProps)) {
                syncRetrievalMethod = "USN";
            }
        }

        String searchString = getPropertyFromExtendedProps(profileExtendedProps, "SEARCH_STRING");
        // Long.parseLong throws when SEARCH_PREF is missing or not numeric, which ends the fetch.
        long searchPreference = Long.parseLong(getPropertyFromExtendedProps(profileExtendedProps, "SEARCH_PREF"));
        // FETCH_TYPE and DELETE_LDAP_QUERY may be null; a null FETCH_TYPE is sent as "0".
        String fetchTypeString = profileExtendedProps.getProperty("FETCH_TYPE");
        String deleteLdapQuery = profileExtendedProps.getProperty("DELETE_LDAP_QUERY");

        APFDiscADSyncResultsModel adSyncResultsModel = null;

        // An incremental sync needs the stored results for this sync id. If none exist, the state
        // switches to full sync, the model stays null and the helpers below get null.
        if (!dataProcessorState.isFullSync()) {
            adSyncResultsModel = getADSyncResultsModel(dataProcessorState.getFwSyncId());
            if (adSyncResultsModel == null) {
                dataProcessorState.setFullSync(true);
            }
        }

        List<Long> attributeIds = dataProcessorState.getAttributeIds();
        HashMap<Long, APFAttribute> attributeMap = APFApplicationCommonUtil.getAttributesById(attributeIds);

        List<String> attributeNames = APFDiscUtil.getAttributeNameListFromAttributeProps(attributeMap);
        // An empty attribute list throws rather than sending a sync that asks for no attributes.
        if(attributeNames.isEmpty()) {
            throw new APFDiscException("Attribute list is empty to trigger discovery");
        }

        // Moves objectGUID to the front and keeps the rest in order: [cn, objectGUID, mail]
        // becomes [objectGUID, cn, mail]. The list returned by the helper must be mutable.
        if (attributeNames.contains("objectGUID")) {
            attributeNames.remove("objectGUID");
            attributeNames.add(0, "objectGUID");
        }

        // Only "COOKIE", in any case, takes the cookie branch; "USN", "BOTH" and any other value
        // use the USN parameters.
        if (syncRetrievalMethod.equalsIgnoreCase("COOKIE")) {
            addCookieRelatedParams(domainProps, adSyncResultsModel);
        } else {
            addUSNRelatedParams(domainProps, adSyncResultsModel);
        }

        addCommonParams(domainProps, dataProcessorState.getDiscProfileName(), searchString, searchPreference, attributeNames.toArray(new String[0]), baseDN, fetchTypeString != null ? fetchTypeString : "0", dataProcessorState.getApfAppEntity().getEntityType().getEntityTypeName(), deleteLdapQuery);

        LOGGER.log(Level.INFO, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "Initiating Agent Request Call"));
        // The agent must be running before the send; if it is not, discovery fails with the
        // agent_not_running key.
        boolean isAgentRunning = agentHandler.isAgentRunning(dataProcessorState.getAppConfigId());
        if (!isAgentRunning) {
            throw new APFDiscException("Unable to contact agent").setCustomClientErrorKey("agtcomfw.exception.directory.active_directory.agent_not_running");
        } else {
            try {
                triggerAgentCall(dataProcessorState, agentHandler, domainProps);
            } catch (Exception e) {
                handleAgentCallException(dataProcessorState, e);
            }
        }


        // Asynchronous status with no payload; the data arrives later through the agent callback.
        return new APFDataFetchResponseDTO(APFDiscDataFetchInitiationStatus.DATA_FETCH_INITIATED_ASYNCHRONOUS, null);
    }

    /**
     * Nothing to stop locally; the work runs on the agent.
     */
    @Override
    public void notifyStopSignal(Long discProcessId) {
        //-not required-, since the data- fetch process is async
    }

    /**
     * Always 0, since no records are counted here.
     */
    @Override
    public Long getDiscProcessDataFetchCount(Long discProcessId) throws Exception {
        //-not required-, since the data- fetch process is async
        return 0L;
    }

    private static void triggerAgentCall(APFDiscDataProcessorState dataProcessorState, AgentAdapter agentHandler, Properties domainProps) {
        // Sends the built domain properties as an "AD_SYNC" message. optLong gives 0 when the
        // response has no MSG_ID.
        JSONObject agentResponse = agentHandler.sendMessageToDomain(dataProcessorState.getAppConfigId(), "AD_SYNC", domainProps, 1);
        long msgId = agentResponse.optLong("MSG_ID");

        // Long.parseLong throws if the current user id is not numeric. With the refId, process,
        // config, profile and history ids, this id identifies the discovery when the callback
        // comes back.
        APFDiscCallBackParams apfDiscCallBackParams = new APFDiscCallBackParams(dataProcessorState.getRefId(), dataProcessorState.getDiscProcessId(), dataProcessorState.getAppConfigId(), dataProcessorState.getDiscProfileId(), Long.parseLong(APFDiscProps.getCurrentUserId()), dataProcessorState.getDiscHistoryId());

        // Keyed by msgId, so the callback parameters are only found when the agent's reply carries
        // the same id.
        agentHandler.setMsgData(msgId, apfDiscCallBackParams);
    }

    /**
     * Always throws; the original exception goes only to the log, and the thrown one carries a
     * client error key for the send failure.
     */
    private static void handleAgentCallException(APFDiscDataProcessorState dataProcessorState, Exception e) throws APFDiscException {
        LOGGER.log(Level.SEVERE, APFDiscLogger.getMessage(dataProcessorState.getRefId(), dataProcessorState.getDiscHistoryId(), dataProcessorState.getDiscProcessId(), "unable to send message to agent"), e);
        throw new APFDiscException("Unable to send message to agent.").setCustomClientErrorKey("agtcomfw.exception.directory.active_directory.error_sending_message");
    }
}

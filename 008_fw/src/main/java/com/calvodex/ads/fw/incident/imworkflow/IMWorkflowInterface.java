/*
 * Declares, with no code or state of its own, the operations a workflow component must supply,
 * taking ids, JSON payloads, Properties, DataObjects and servlet request, response and session
 * objects. Callers depend only on these signatures. The methods declared with throws Exception
 * leave every failure to the caller.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an interface for handling Incident Management Workflow operations.
 */
public interface IMWorkflowInterface {
    String getColumnValue(Long id, String string);

    /**
     * Takes the template id, the workflow data array, a list of column ids and a flag that callers
     * set to limit the update; any failure surfaces as a checked Exception.
     */
    void updateIMWFInputs(Long templateId, JSONArray wfData, ArrayList<Long> paramDetailsColumnIds, boolean isWFDetailsOnly) throws Exception;

    Properties getWFCredentials(Properties details) throws Exception;

    String checkTemplateStatus(Long wfId) throws Exception;

    String exportAction(JSONObject inputData);

    boolean isAdminUser(Long userId);

    void addDelegationDetails(JSONObject eventDetails, Long incidentId) throws Exception;

    void downloadFile(HttpServletRequest request, HttpServletResponse response);

    String getEmailBody(String emailType, JSONObject details);

    String formatDate(Long time, HttpSession session);

    String decryptRequestString(String str);

    boolean isAuthorised(String scope, Long userId);

    void auditTemplateChange(int type, String templateName);

    void auditCredentialChange(int type, String credential);

    JSONArray getInputOptions(String optionType) throws Exception;

    boolean isDailyLimitExceeded(String productName);

    void updateDailyCount(String productName);

    String getSeverityString(String severity, String loc, String manualSeverity);

    boolean checkCredentials(String trim);

    /**
     * Returns a raw HashMap, so callers cast its values themselves; enableNotifications is a boxed
     * Boolean and may therefore arrive as null.
     */
    HashMap getInputDetails(JSONObject input, String productName, Long id, String ipAddr, Boolean enableNotifications);

    void updateExecutionStatus(String status, Long executionId, String productName, String msg);

    /**
     * Returns a boxed Boolean rather than boolean, so a caller must allow for null before
     * unboxing.
     */
    Boolean updateWorkflowDetailsInProfile(JSONObject wfData, Long profileID) throws Exception;

    JSONObject getConfiguredWorkFlow(Long wfId, Long profileId) throws Exception;

    JSONObject getProductCustomQueries(String name);

    void setProductCustomData(JSONObject eventJSON, DataObject incidentDO, Long profileID);

    boolean isAllowedToViewTemplate(Long templateID, Long userId);
}

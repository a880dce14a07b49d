/*
 * Declares the operations an incident workflow implementation must supply: reading templates,
 * updating their inputs and checking their status; looking up, checking and auditing credentials;
 * authorising users; updating, stopping and auditing executions; tracking daily usage limits;
 * running product-specific queries, criteria and custom logic; and servlet-side file download,
 * date formatting and request decryption. All methods are implicitly public and abstract, and the
 * interface holds no state, so any shared state and any required order of calls belong to the
 * implementing class.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IMWorkflowInterface {

     String getColumnValue(Long templateId, String columnName);

     void updateIMWFInputs(IMDataTemplate dataTemplate,IMDataTemplate dataTemplateUpdater, Long templateId, JSONArray inputs, ArrayList<Long> changedColumns, boolean update) throws Exception;

     Properties getWFCredentials(Properties wfDetails) throws Exception;

     String checkTemplateStatus(Long templateId) throws Exception;

     String exportAction(JSONObject reqJSON);

     boolean isAdminUser(Long userId);

     void addDelegationDetails(JSONObject details,Long userId) throws Exception;

     void downloadFile(HttpServletRequest request, HttpServletResponse response);

     String getEmailBody(String emailType,JSONObject executionDetails);

     String formatDate(Long epochTime,HttpSession session);

     String decryptRequestString(String encryptedString);

     /**
      * The two overloads share a name, so a call whose second argument is a literal null fits both
      * HttpServletRequest and Long equally and will not compile until the null is cast to one of
      * them.
      */
     boolean isAuthorised(String operation,HttpServletRequest httpServletRequest);
     boolean isAuthorised(String action, Long userID);
     void auditTemplateChange(DataObject templateDO, String eventResponse );

     void auditCredentialChange(int status, String credId);

     JSONArray getInputOptions(String inputType) throws Exception;

     boolean isDailyLimitExceeded(String moduleName);

     void updateDailyCount(String moduleName);

     String getSeverityString(String status, String data, String statusString);

     boolean checkCredentials(String credId);

     /**
      * The result is a raw HashMap, so a caller gets Object back from get and must cast each value
      * to the type it expects.
      */
     HashMap getInputDetails(JSONObject inputRequest, String wfName, Long templateId, String inputType, Boolean isMandatory,
                             Long defaultInputId);

     void updateExecutionStatus(String wfName, Long execId, String executionStatus, String prodName);

     Boolean updateWorkflowDetailsInProfile(JSONObject productWorkflow, Long productId) throws Exception;

     JSONObject getConfiguredWorkFlow(Long productId,Long profileId) throws Exception;

     JSONObject getProductCustomQueries(String productName);

     void setProductCustomData(JSONObject row,DataObject executionDO,Long templateId);

     boolean isAllowedToViewTemplate(Long userID, Long templateId);

     JSONObject getIntegrationDetails(Long blockId);

     void updateIntegrationDetails(Long blockId, boolean isConfigured);

     Object implementProductCustomExecutionLogic(String logicName,Object logicDetails);

     Criteria getCustomProductCriteria(JSONObject params) throws DataAccessException;

     void auditExecutionCompleted(Long actionCode, int executionStatus, String executionResponse);

     JSONObject stopIMWorkflowExecution(Long executionId);

     JSONArray getBlockCustomOutput(JSONObject request);

     int getBlocksExecutionLimit();

     void doProductSideSyncActions(String executionId, JSONObject executionDetails);
}

/*
 * Declares the services that the incident-management workflow code calls on its host: column
 * lookups, updates to execution inputs, credential retrieval and checks, per-credential daily
 * limits and counts, template status checks, exporting and emailing exported data, admin and
 * delegation handling, file download over servlet request and response, date formatting,
 * request-string decoding, device authorisation, auditing of template and credential changes,
 * input options and severity text. The interface holds no state and fixes no call order; each
 * implementation decides the behaviour.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IMWorkflowInterface
{

	public String getColumnValue(final Long id, final String columnName);

	public void updateIMWFInputs(Long executionId, JSONArray executionInputJsonArray, ArrayList<Long> attribIdList, boolean isRunAsUser) throws Exception;

	public Properties getWFCredentials(Properties credentials) throws Exception;

	public String checkTemplateStatus(Long importTemplateId) throws Exception;

	public String exportAction(JSONObject sqltables);

	public boolean isAdminUser(Long accountId);

	public void addDelegationDetails(JSONObject permissionsJson, Long currentUserId) throws Exception;

	public void downloadFile(HttpServletRequest request, HttpServletResponse response);

	public String getEmailBody(String exportFileLocation, JSONObject sqltables);

	public String formatDate(Long epoch, HttpSession session);

	public String decryptRequestString(String encText);

	public boolean isAuthorised(String destinationDevice, Long userId);

	public void auditTemplateChange(int auditStatus, String auditMessage);

	public void auditCredentialChange(int auditStatus, String auditMessage);

	public JSONArray getInputOptions(String attribName) throws Exception;

	public boolean isDailyLimitExceeded(String cred);

	public void updateDailyCount(String cred);

	public String getSeverityString(String severity, String symbol, String locale_lang);

	public boolean checkCredentials(String attributeValue);

}

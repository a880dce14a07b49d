/*
 * Declares the services an implementing class supplies to the workflow package: data and status
 * lookups, template input updates, credential resolution, export, user permission checks,
 * delegation, file download over the servlet API, text formatting for email and dates, and request
 * string decoding.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IMWorkflowInterface {

	String getColumnValue(Long id, String columnName);

	void updateIMWFInputs(Long templateId, JSONArray inputsJson, ArrayList<Long> delSpecDBIDList, boolean addParametrized) throws Exception;
	
	Properties getWFCredentials(Properties taskInputsMap) throws Exception;
	
	String checkTemplateStatus(Long executionId) throws Exception;
	
	String exportAction(JSONObject request);

	boolean isAdminUser(Long userId);

	void addDelegationDetails(JSONObject jsonObj, Long ownerId) throws Exception;

	void downloadFile(HttpServletRequest request, HttpServletResponse response);

	String getEmailBody(String templateName, JSONObject jsonObj);

	String formatDate(Long initDate, HttpSession session);

	String decryptRequestString(String buffer);

	boolean isAuthorised(String string, Long userId);
	
}

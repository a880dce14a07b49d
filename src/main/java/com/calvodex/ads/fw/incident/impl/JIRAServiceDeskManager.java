/*
 * Stores and tests one issue-tracker configuration over a REST API. Settings come either from a
 * JSON request (extractFields) or from the ADSIncidentToolConfiguration row joined to the
 * JIRA_SERVICE_DESK tool row (setConfigDetails). Both fill the same instance fields, which
 * testConnection, getBodyEntity, getAuthentication and setRowValues read afterwards, so one of the
 * loaders must run first. saveConfiguration persists only after a live test succeeds, and that
 * test creates a real issue and then deletes it. Because the settings live in mutable fields,
 * calls that share an instance see the values of its last load.
 */
package com.calvodex.ads.fw.incident.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.incident.IncidentManagementConstants;
import com.calvodex.ads.fw.incident.IncidentManagementInterface;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.HttpClientUtil;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JIRAServiceDeskManager implements IncidentManagementInterface, IncidentManagementConstants {
	private String host = null;
	private int port = 8080;
	private String username = null;
	private String password = null;
	private String message = null;
	private String subject = null;
	private String projectName = null;
	private String issueType = null;
	private String protocol = null;

	/**
	 * Copies request values into the fields. A null request leaves them untouched, which is how
	 * testConnection() reuses the values loaded by setConfigDetails. Every key is read with
	 * getString, so a missing key throws, and PORT must be a numeric string such as "8080".
	 */
	private void extractFields(JSONObject reqJsonObject) throws Exception {
		if (reqJsonObject != null) {
			host = reqJsonObject.getString("SERVER_NAME");
			port = Integer.valueOf(reqJsonObject.getString("PORT"));
			protocol = reqJsonObject.getString("SERVER_PROTOCOL");
			username = reqJsonObject.getString("USERNAME");
			password = reqJsonObject.getString("PASSWORD");
			subject = reqJsonObject.getString("SUBJECT");
			message = reqJsonObject.getString("MESSAGE");
			projectName = reqJsonObject.getString("PROJECT_NAME");
			issueType = reqJsonObject.getString("ISSUE_TYPE");
		}
	}

	/**
	 * Returns the stored connection settings plus the project key, issue type, summary and
	 * description unpacked from the nested fields object in BODY_FIELDS. The password is not
	 * returned, and an empty object means no configuration row is linked.
	 */
	@Override
	public JSONObject getConfigDetails() throws Exception {
		JSONObject response = new JSONObject();
		DataObject dobj = getConfigDO();
		JSONObject bodyContent;
		if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			bodyContent = new JSONObject((String) r.get("BODY_FIELDS")).getJSONObject("fields");
			response.put("SERVER_NAME", r.get("SERVER_NAME"));
			response.put("PORT", r.get("PORT"));
			response.put("SERVER_PROTOCOL", r.get("PROTOCOL"));
			response.put("USERNAME", r.get("USERNAME"));
			response.put("PROJECT_NAME", bodyContent.getJSONObject("project").getString("key"));
			response.put("BUG_TYPE",bodyContent.getJSONObject("issuetype").getString("name"));
			response.put("SUBJECT", bodyContent.getString("summary"));
			response.put("MESSAGE", bodyContent.getString("description"));
			return response;
		}
		return response;
	}
	
	/**
	 * Loads the connection settings, project key and issue type from the stored row. PORT is
	 * stored as a Long and narrowed to int; subject and message are not loaded because the test
	 * issue uses fixed text.
	 */
	private void setConfigDetails() throws Exception {
		DataObject dobj = getConfigDO();
		JSONObject bodyContent;
		if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			this.host = (String) r.get("SERVER_NAME");
			this.port = ((Long) r.get("PORT")).intValue();
			this.protocol = (String) r.get("PROTOCOL");
			this.username = (String) r.get("USERNAME");
			this.password = (String) r.get("PASSWORD");
			bodyContent = new JSONObject((String)r.get("BODY_FIELDS")).getJSONObject("fields");
			this.projectName = bodyContent.getJSONObject("project").getString("key");
			this.issueType = bodyContent.getJSONObject("issuetype").getString("name");
		}
	}

	/**
	 * Creates a test issue and then deletes it. Returns true only when the create answers 201
	 * Created and the delete answers 204 No Content; other statuses give false, while network and
	 * parse errors propagate.
	 */
	public boolean testConnection(JSONObject requestJson) throws Exception {

		CloseableHttpResponse response = null;
		CloseableHttpClient httpclient = null;
		try {
			this.extractFields(requestJson);
			HttpPost method = new HttpPost();

			// The endpoint is built from the current fields, so extractFields or setConfigDetails
			// must have filled them before this point.
			URL serverUrl = new URL(protocol,host, port, "/rest/api/2/issue");
			method = new HttpPost(serverUrl.toString());
			// The socket timeout of 10000 ms bounds the wait for the POST response to ten seconds.
			method.setConfig(RequestConfig.custom().setSocketTimeout(10000).build());

			method.setHeader("Content-Type", "application/json");
			method.setHeader("Authorization", getAuthentication());
			method.setEntity(getBodyEntity());
			
			httpclient = HttpClientUtil.getConcurrentHttpClient();
			response = httpclient.execute(method);
			// The body is parsed as JSON before the status is checked, so a non-JSON error reply
			// throws instead of returning false.
			JSONObject responseJson = new JSONObject(EntityUtils.toString(response.getEntity()));
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_CREATED) {

				// Remove the test issue that was just created
				serverUrl = new URL(protocol,host, port, "/rest/api/2/issue/"+responseJson.getString("id"));
				// The delete targets the id returned by the create and sends the same Basic header
				// over a plain HttpURLConnection.
				HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestMethod("DELETE");
				conn.setRequestProperty("Authorization", getAuthentication());
				conn.connect();
				
				// If the create succeeds but the delete returns any other code, the result is
				// false even though the issue was created.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT){
					return true;
				}

			}
			return false;
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Builds the create-issue body from the configured project key and issue type, with a fixed
	 * summary and description, wrapped in a top-level fields object. Returns null only if building
	 * it throws.
	 */
	private StringEntity getBodyEntity() {
		try {
			JSONObject fields = new JSONObject();
			fields.put("project", new JSONObject().put("key", projectName));
			fields.put("summary", "Test Api");
			fields.put("description", "This is a test ticket raised during save from EventLog Analyzer. Kindly ignore");
			fields.put("issuetype", new JSONObject().put("name", issueType));
			StringEntity entity = new StringEntity(new JSONObject().put("fields", fields).toString());
			return entity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a Basic header value: "username:password" encoded in Base64 using the platform
	 * default charset, so "u:p" becomes "Basic dTpw". java.util.Base64 is reached through
	 * reflection.
	 */
	private String getAuthentication() {
		String login = username + ":" + password;
		Object encodedValue = null;
		try {
			Class<?> base64 = Class.forName("java.util.Base64");
			Method method = base64.getMethod("getEncoder");
			Object encoderObject = method.invoke(null);
			Method encodeMethod = encoderObject.getClass().getDeclaredMethod("encodeToString",
					new Class[] { byte[].class });
			encodedValue = encodeMethod.invoke(encoderObject, new Object[] { login.getBytes() });
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Basic " + encodedValue.toString();
	}
	
	/**
	 * Tests the request settings first and stores nothing if that fails. On success the fields
	 * hold the request values, and setRowValues copies them into the row.
	 */
	@Override
	public JSONObject saveConfiguration(JSONObject reqJsonObject) throws Exception {
		JSONObject response = new JSONObject();
		boolean status = this.testConnection(reqJsonObject);
		if(!status) {
			response.put("STATUS", "CONNECTION_FAILED");
			return response;
		}
		DataObject dobj = getConfigDO();
		// Without the tool row there is nothing to attach a configuration to, so UNABLE_TO_UPDATE
		// is returned.
		if(dobj.containsTable("ADSIncidentManagementCenter")) {
			if(dobj.containsTable("ADSIncidentToolConfiguration")) {
				Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
				// Other configuration rows are deleted, and the linked row is then overwritten in
				// place, so its CONFIG_ID and mapping stay unchanged.
				deletePreviousConfiguration((Long) detailsRow.get("CONFIG_ID"));
				setRowValues(detailsRow);
				dobj.updateRow(detailsRow);
				updateConfigDO(dobj);
			}else {
				deletePreviousConfiguration(null);
				Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
				Row detailsRow = new Row("ADSIncidentToolConfiguration");
				setRowValues(detailsRow);
				dobj.addRow(detailsRow);
				// The detail row is persisted before the mapping row is built, because CONFIG_ID
				// is read back from detailsRow after this update; a second update then stores the
				// mapping.
				updateConfigDO(dobj);
				Long configID = (Long) detailsRow.get("CONFIG_ID");
				Row r = new Row("ADSIncidentToolVsConfig");
				r.set("TOOL_ID", toolRow.get("TOOL_ID"));
				r.set("CONFIG_ID", configID);
				dobj.addRow(r);
				updateConfigDO(dobj);
			}
			response.put("STATUS", "SUCCESS");
			return response;
		}
		response.put("STATUS", "UNABLE_TO_UPDATE");
		return response;
	}
	
	// Removes every configuration row except the given one (all rows when configID is null)
	private void deletePreviousConfiguration(Long configID) {
		try {
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
			if(configID!=null) {
				deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, 1));
			}else {
				deleteQuery.setCriteria(null);
			}
			CommonUtil.getPersistence().delete(deleteQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Selects the JIRA_SERVICE_DESK tool row together with its mapping and configuration rows.
	 * Callers use containsTable on the result to tell whether a configuration is linked.
	 */
	private DataObject getConfigDO() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
		query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
		query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter","TOOL_NAME"), "JIRA_SERVICE_DESK", 0));
		query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] { "TOOL_ID"}, new String[]{"TOOL_ID"}, 1));
		query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] { "CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
		return CommonUtil.getPersistence().get(query);
	}
	private DataObject updateConfigDO(DataObject dobj) throws Exception {
		return CommonUtil.getPersistence().update(dobj);
	}
	/**
	 * Writes the current fields and the fixed REST settings into the row. BODY_FIELDS uses the
	 * nested fields shape that getConfigDetails and setConfigDetails read back; unlike the test
	 * body, it carries the configured subject and message.
	 */
	private void setRowValues(Row r) {
		if(r!=null) {
			r.set("SERVER_NAME", host);
			r.set("PORT", port);
			r.set("PROTOCOL", protocol);
			r.set("USERNAME", username);
			r.set("PASSWORD", password);
			r.set("AUTHENTICATION", "Basic");
			r.set("AUTH_TOKENS", null);
			r.set("CONTENT_TYPE", "application/json");
			r.set("API_URL", "/rest/api/2/issue");
			r.set("BODY_FIELDS", getBodyContent());
		}
	}
	
	private String getBodyContent() {
		JSONObject body = new JSONObject();
		JSONObject fields = new JSONObject();
		JSONObject inner = new JSONObject();
		try {
			inner.put("key", projectName);
			fields.put("project", inner);
			fields.put("summary", subject);
			fields.put("description", message);
			inner = new JSONObject();
			inner.put("name", issueType);
			fields.put("issuetype", inner);
			body.put("fields", fields);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return body.toString();
	}

	/**
	 * Reloads the stored settings and tests them by passing null, so extractFields leaves them in
	 * place. The result is recorded in CONNECTION_STATUS, and the DataObject is written back even
	 * when it has no configuration row.
	 */
	@Override
	public boolean testConnection() throws Exception {
		setConfigDetails();
		DataObject dobj = getConfigDO();
		boolean connectionStatus = testConnection(null);
		if(dobj!=null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolConfiguration")) {
			Row r = dobj.getFirstRow("ADSIncidentToolConfiguration");
			r.set("CONNECTION_STATUS", connectionStatus);
			dobj.updateRow(r);
		}
		updateConfigDO(dobj);
		return connectionStatus;
	}
}

/*
 * Stores, tests and reads back a single set of Workday web-service credentials, and reads the
 * Workday column metadata and attribute mappings kept in database tables. Credentials arrive as
 * JSON with tenantId, tenantPass and endPointUrl; the addCredentials methods pass them to
 * testConnection, which sends a SOAP request to the endpoint through getResponse, and only a
 * fault-free reply leads on to saveWorkdayAccount, which replaces any stored row. Results travel
 * as resource-bundle keys that callers compare by string equality and then localize. The remaining
 * methods each run their own query on WorkdayCustomColumnDetails or WorkdayIntegAttrMapping and
 * share no state besides the static logger.
 */
package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkdayUtil {

	/**
	 * Shared by every static method here; each catch block logs at SEVERE through it and then
	 * returns a default value, so callers see failures only through the returned value.
	 */
	private static Logger sIMFLogger =	Logger.getLogger("SIMFLogger");
	public static final String TP_INTEGRATION_CONFIG = "TPIntegrationConfig";
	public static final String AD_ACTION_EXECUTER_CONFIG = "ADActionExecuterConfig";
	/**
	 * Table holding the stored credentials; the account methods read, delete and insert rows here
	 * without criteria and treat the first row as the account.
	 */
	public static final String WORKDAY_ACCOUNT_DETAILS = "WorkdayAccountDetails";
	public static final String INPUT_SOURCE = "INPUT_SOURCE";
	/**
	 * Column name used to filter WorkdayIntegAttrMapping rows by configuration in both mapping
	 * queries.
	 */
	public static final String CONFIG_ID = "CONFIG_ID";

	// Constants for authentication
	public static final String prefixBsvc = "bsvc";
	/**
	 * The bsvc prefix marks Workday elements and the wsse prefix marks WS-Security elements; both
	 * are bound to their namespaces on the envelope in createAuthenticationMessage before any
	 * element uses them.
	 */
	public static final String prefixWsse = "wsse";
	public static final String bsvcNamespace = "urn:com.workday/bsvc";
	public static final String wsseNamespace = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	Logger logger = Logger.getLogger(WorkdayUtil.class.getName());

	/**
	 * Returns the success key only after the credentials pass testConnection and a new row is
	 * stored; a missing JSON field makes getString throw, and the catch returns the unsuccessful
	 * key.
	 */
	public static String saveWorkdayAccount (HttpServletRequest request, String workdayJsonStr) {

		String message = "admp.admin.workday.workday_account_unsuccessful";
		String tenantId, password, endPoint;
		try{
			JSONObject workdayJson = new JSONObject(workdayJsonStr);
			tenantId = workdayJson.getString("tenantId");
			password = workdayJson.getString("tenantPass");
			endPoint = workdayJson.getString("endPointUrl");
			Integer effectiveDateRangeValue = 0;
			String status = testConnection(request, workdayJsonStr);
			// Only the exact key test_connection_unsuccessful stops the save here; any other
			// result from testConnection continues to the replace below.
			if(status.equals("admp.admin.workday.test_connection_unsuccessful")){
				return message;
			}
			DataObject dataObject = CommonUtil.getPersistence().get(WORKDAY_ACCOUNT_DETAILS, (Criteria) null);

			if (!dataObject.isEmpty()) {
				// delete old credentials, keeping the configured effective date range
				Row r = dataObject.getFirstRow(WORKDAY_ACCOUNT_DETAILS);
				// The range is read before the delete because the delete removes every row, and
				// this value is written into the new row; with no stored row it stays 0.
				effectiveDateRangeValue = (Integer) r.get("EFFECTIVE_DATE_RANGE");
				deleteOldWorkdayDetails();
			}

			// save new credentials
			dataObject = CommonUtil.getPersistence().constructDataObject();
			// The new row is built on a fresh DataObject because the fetched one still refers to
			// the rows that were just deleted.
			Row row2 = new Row(WORKDAY_ACCOUNT_DETAILS);
			row2.set("WORKDAY_TENANT_ID", tenantId);
			row2.set("PASSWORD", password);
			row2.set("ENDPOINT_URL", endPoint);

			row2.set("EFFECTIVE_DATE_RANGE", effectiveDateRangeValue);

			dataObject.addRow(row2);
			CommonUtil.getPersistence().add(dataObject);

			message = "admp.admin.workday.workday_account_successful";
		}catch (Exception e) {
			sIMFLogger.log(Level.SEVERE , "Exception occured while saving the Workday Account details. Error message: "+e.getMessage());
			message = "admp.admin.workday.workday_account_unsuccessful";
			e.printStackTrace();
		}

		return message;
	}

	/*
	 * Deletes the stored Workday account details
	 */
	public static void deleteOldWorkdayDetails() {
		try{
			// A null criteria deletes every row in the table; errors are logged and swallowed, so
			// saveWorkdayAccount goes on to insert even if the delete failed.
			DataAccess.delete(WORKDAY_ACCOUNT_DETAILS, (Criteria) null);
		}catch(Exception e){
			sIMFLogger.log(Level.SEVERE , "Exception occured while deleting old Workday account details. Error message: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the success key when the endpoint answers without a SOAP fault, Workday's fault
	 * string when it answers with one, and the unsuccessful key when parsing or sending fails.
	 */
	public static String testConnection (HttpServletRequest request, String workdayJsonStr) {
		SOAPConnection soapConnection = null;
		String message = "admp.admin.workday.workday_account_unsuccessful";
		try{
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			soapConnection = soapConnectionFactory.createConnection();  
			JSONObject workdayJson = new JSONObject(workdayJsonStr);
			String username = workdayJson.getString("tenantId");
			String password = workdayJson.getString("tenantPass");
			String workdayEndPoint = workdayJson.getString("endPointUrl");
			String tenantId = "";
			if(username.split("@").length>1){
				tenantId = username.split("@")[1];
			}

			WorkdayInputDataSource workdayInputDataSource = new WorkdayInputDataSource();

			// The request message built from the credentials is sent by getResponse, which decides
			// the resulting message.
			SOAPMessage getWorkersMsg = workdayInputDataSource.createGetWorkersRequest(username, password);
			message = getResponse(getWorkersMsg, workdayEndPoint);
		}catch(Exception e){
			sIMFLogger.log(Level.SEVERE , "Exception occured while testing connection for the given credentials. Error message: "+e.getMessage());
			e.printStackTrace();
		}finally{
			try {
				soapConnection.close();
			} catch (SOAPException e) {
				e.printStackTrace();
			}
		}
		return message;
	}

	/**
	 * Sends the message synchronously to the endpoint and maps the reply to a result: no fault
	 * gives the success key, a fault gives its raw fault string, which is not a resource key, and
	 * any send or parse error gives the unsuccessful key.
	 */
	public static String getResponse(SOAPMessage getWorkersMsg, String endpoint) throws Exception {
		SOAPConnection soapConnection = null; 
		String message = "admp.admin.workday.workday_account_unsuccessful";
		// The factory is created outside the try, so a failure here propagates to the caller
		// instead of returning the unsuccessful key.
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		try {
			soapConnection = soapConnectionFactory.createConnection();

			SOAPMessage soapResponse = soapConnection.call(getWorkersMsg,endpoint);
			// A reply that carries a Fault in its body counts as a failed test even though the
			// call itself succeeded, for example when Workday rejects the username or password.
			if(soapResponse.getSOAPPart().getEnvelope().getBody().getFault() == null){
				message = "admp.admin.workday.workday_account_successful";
			}else{
				message = soapResponse.getSOAPPart().getEnvelope().getBody().getFault().getFaultString();
				System.out.println("Workday fault string :"+message);
				sIMFLogger.log(Level.SEVERE, "With the given credentials, while getting response from Workday, It contains fault string: "+message);

			}

		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE,"Exception occured while getting response for testing connection. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Creates a SOAP message with a Authentication header following the fully qualified Workday Authentication XML.
	 * The Authentication XML includes UserName and Password credentials for Workday.
	 *
	 * @return A SOAPMessage whose header holds the Common Header and the Authentication XML.
	 * @throws Exception
	 */
	public static SOAPMessage createAuthenticationMessage(String username, String password) throws Exception {
		// Create message
		MessageFactory messageFactory = MessageFactory.newInstance();
		// The header ends up with two children in this order: the Workday common header, then the
		// WS-Security element carrying the credentials.
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPPart soapPart = soapMessage.getSOAPPart();

		// Create an envelope
		SOAPEnvelope envelope = soapPart.getEnvelope();

		// Add namespaces
		envelope.addNamespaceDeclaration(prefixBsvc, bsvcNamespace);
		// addChildElement with a prefix resolves that prefix's namespace from the declarations in
		// scope, so these declarations must come before the header helpers run or adding the
		// prefixed elements fails with a SOAPException.
		envelope.addNamespaceDeclaration(prefixWsse, wsseNamespace);

		// Create the Workers_Request header (e.g. header for GetWorkers)
		SOAPHeader workersReqHeader = envelope.getHeader();
		// Create the Common Header for the Workday Request
		addCommonHeader(workersReqHeader);

		// Create the Authentication Header for the Workday Request
		addAuthenticationElement(workersReqHeader,username,password);
		return soapMessage;
	}

	/**
	 * Creates the fully qualified Common Header XML.
	 *
	 * @param workersReqHeader The SOAPHeader of the Workers_Request
	 * @throws Exception
	 */
	public static void addCommonHeader(SOAPHeader workersReqHeader) throws Exception {
		// Add Header Element 1 for the Workday Common Header
		SOAPElement commonHeader = workersReqHeader.addChildElement("Workday_Common_Header", prefixBsvc);

		// Adds the single child Include_Reference_Descriptors_In_Response with the text false
		// under the bsvc common header.
		SOAPElement commonHeader2 = commonHeader.addChildElement("Include_Reference_Descriptors_In_Response", prefixBsvc);
		commonHeader2.addTextNode("false");

	}

	/**
	 * Builds Security/UsernameToken/Username and Password under the wsse prefix, so the caller's
	 * envelope must already declare that prefix.
	 */
	public static void addAuthenticationElement(SOAPHeader workersReqHeader, String username, String password) throws Exception {
		// Add Header Element 2 for Authentication. This includes username and password
		SOAPHeaderElement securityHeader = (SOAPHeaderElement) workersReqHeader.addChildElement("Security", prefixWsse);
		// mustUnderstand tells the receiver it must process this header or reply with a fault
		// rather than ignore it.
		securityHeader.setMustUnderstand(true);
		SOAPElement usernameTokenElement  = securityHeader.addChildElement("UsernameToken", prefixWsse);
		SOAPElement usernameElement = usernameTokenElement.addChildElement("Username", prefixWsse);
		usernameElement.addTextNode(username);
		SOAPElement passwordElement = usernameTokenElement.addChildElement("Password", prefixWsse);
		// The PasswordText type marks the password as sent in plain text inside the token, not as
		// a digest.
		passwordElement.addAttribute(new QName("Type"), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");
		passwordElement.addTextNode(password);

	}

	/**
	 * Returns null when no account row exists, an empty or partly filled table when reading fails,
	 * and otherwise the keys username, password and endPoint from the first row.
	 */
	public static Hashtable getWorkdayAccountDetails() {
		Hashtable values = new Hashtable();

		try{
			DataObject dataObject = CommonUtil.getPersistence().get(WORKDAY_ACCOUNT_DETAILS, (Criteria) null);
			if (dataObject.isEmpty()) {
				return null;
			}
			Row r = dataObject.getFirstRow(WORKDAY_ACCOUNT_DETAILS);
			// Null columns become empty strings because Hashtable throws on null values.
			values.put("username", (r.get("WORKDAY_TENANT_ID")) == null ? "": r.get("WORKDAY_TENANT_ID"));
			values.put("password", (r.get("PASSWORD")) == null ? "": r.get("PASSWORD"));
			values.put("endPoint", r.get("ENDPOINT_URL"));
		}catch(Exception e){
			sIMFLogger.log(Level.SEVERE , "Exception occured while getting Workday account details. Error message: "+e.getMessage());
			e.printStackTrace();
		}

		return values;
	}


	/**
	 * Tests the credentials from the request, saves them on success and writes the status to the response.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public static void addCredentials (HttpServletRequest request, HttpServletResponse response) throws Exception{

		try {
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			JSONObject obj = new JSONObject();

			String credDetailsJsonTxt = request.getParameter("credDetails");
			JSONObject credDetailsJson = new JSONObject(credDetailsJsonTxt);

			// testConnection runs here and runs again inside saveWorkdayAccount, so a successful
			// save makes two calls to the endpoint.
			String message = testConnection(request, credDetailsJsonTxt);
			String status = "error";
			if(message.equals("admp.admin.workday.workday_account_successful")) {
				message = saveWorkdayAccount(request, credDetailsJsonTxt);
			}
			// The status is success only when the final message, from the save if the test passed
			// or from the test otherwise, is the success key.
			if(message.equals("admp.admin.workday.workday_account_successful")) {
				status = "success";
			}
			obj.put("status", status);
			obj.put("message",rb.getString(message));

			PrintWriter writer = response.getWriter();
			writer.print(rb.getString(obj.toString()));
		}catch(Exception ex){
			sIMFLogger.log(Level.SEVERE , "Exception occured while adding credentials. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
	}


	/**
	 * Tests the given credentials and saves them on success.
	 * @param credDetailsJson
	 * @param rb
	 * @return a JSONObject with the status and the localized message
	 * @throws Exception
	 */
	public static JSONObject addCredentials(JSONObject credDetailsJson, AdventNetResourceBundle rb) throws Exception{

		JSONObject obj = new JSONObject();
		try {
			String message = testConnection(null, credDetailsJson.toString());
			// The status starts as success and is changed to error when either the test or the
			// save returns anything other than the success key.
			String status = "success";

			if (message.equals("admp.admin.workday.workday_account_successful")) {
				message = saveWorkdayAccount(null, credDetailsJson.toString());
				if (!message.equals("admp.admin.workday.workday_account_successful")) {
					status = "error";
				}
			} else {
				status = "error";
			}

			obj.put("status", status);
			obj.put("message",rb.getString(message));
		} catch(Exception ex) {
			sIMFLogger.log(Level.SEVERE , "Exception occured while adding credentials. Error message: "+ex.getMessage());
			ex.printStackTrace();
		}
		// If an exception is caught before the puts, the returned object is empty or holds only
		// the status.
		return obj;
	}

	/**
	 * Returns one object per mapping row of the given configuration, joining each row's WD_COLUMN
	 * to the column properties keyed by display format to fill dataType.
	 */
	public static JSONArray getDBAttrMapping(int configId){

		JSONArray mappingData = new JSONArray();
		try { 
			JSONObject columnProps = WorkdayUtil.getColumnsPropertiesList();
			String tableName = "WorkdayIntegAttrMapping";
			Table table = Table.getTable(tableName);
			SelectQuery query = new SelectQueryImpl(table);
			Criteria criteria = new Criteria(Column.getColumn(tableName, CONFIG_ID), configId, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (dataObject != null) {
				Iterator it = dataObject.getRows(tableName, (Criteria) null);						

				while(it.hasNext()){
					Row r = (Row)it.next();
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("dbColumnName", r.get("WD_COLUMN"));
					jsonObj.put("ldapName", r.get("GENERIC_COLUMN"));
					jsonObj.put("isPrimary",r.get("IS_PRIMARY"));
					// A WD_COLUMN with no entry in the properties makes getJSONObject throw; the
					// outer catch then ends the loop and the array keeps only the rows added
					// before it.
					jsonObj.put("dataType",columnProps.getJSONObject((String) r.get("WD_COLUMN")).get("DATA_TYPE"));
					mappingData.put(jsonObj);
				} 
			}
		}catch(Exception e) {
			sIMFLogger.log(Level.SEVERE , "Exception occured while getting DB Attribute mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return mappingData;

	}
	/**
	 * Retruns a JSONObject containing the details of the columns
	 * @return a JSONObject containing the details of WorkdayColumns
	 */
	public static JSONObject getColumnsPropertiesList(){
		
		// Keyed by DISPLAY_FORMAT, each value holding DB_COLUMN, DATA_TYPE, LENGTH and ISNULLABLE;
		// two rows with the same display format leave only the later one.
		JSONObject wdColumns = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("WorkdayCustomColumnDetails", (Criteria) null);
			Iterator it = dataObject.getRows("WorkdayCustomColumnDetails");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				JSONObject props = new JSONObject();
				try {
					props.put("DB_COLUMN", (String) r.get("DB_COLUMN"));
					props.put("DATA_TYPE", (int) r.get("DATA_TYPE"));
					props.put("LENGTH", (Integer) r.get("LENGTH"));
					props.put("ISNULLABLE", (boolean) r.get("ISNULLABLE"));
					// Workday Display format added as Key
					wdColumns.put((String) r.get("DISPLAY_FORMAT"), props);						
				} catch (JSONException e) {
					sIMFLogger.log(Level.SEVERE , "Exception! JSONException. Error message: "+e.getMessage());
					e.printStackTrace();
				}
				
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE , "Exception occured while getting columns properties list. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return wdColumns;
	}

	

	/**
	 *Retruns a HashMap containing the DisplayColumn vs TableColumn mapping 
	 * @return a HashMap containing the DisplayColumn vs TableColumn mapping
	 */
	public static HashMap getDisplayVsTableColumnsMapping(){
		// Maps DISPLAY_FORMAT to DB_COLUMN; duplicates keep the last row, and a read failure
		// returns the map as filled so far.
		HashMap wdColumnsMap = new HashMap();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("WorkdayCustomColumnDetails", (Criteria) null);
			Iterator it = dataObject.getRows("WorkdayCustomColumnDetails");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				wdColumnsMap.put((String) r.get("DISPLAY_FORMAT"),(String) r.get("DB_COLUMN"));
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE , "Exception occured while getting display vs table columns mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return wdColumnsMap;
	}

	/**
	 * Returns a list of DisplayColumn vs DataType mapping in a JSONOObject 
	 * @return a JSONObject that contains DisplayColumn vs DataType mapping
	 */
	public static JSONObject getColumnNameVsTypeMapping(){
		JSONObject wdColumnsMap = new JSONObject();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("WorkdayCustomColumnDetails", (Criteria) null);
			Iterator it = dataObject.getRows("WorkdayCustomColumnDetails");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				try {
					// DATA_TYPE 2 becomes integer, 3 becomes date and any other value becomes
					// char; for example a stored 3 turns into the string "3" and is recorded as
					// date.
					String dataType = Integer.toString((int) r.get("DATA_TYPE"));
					switch(dataType){
					case "2":
						dataType="integer";
						break;
					case "3":
						dataType="date";
						break;
					default:
						dataType="char";
					}
					wdColumnsMap.put((String) r.get("DISPLAY_FORMAT"),dataType);						
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE , "Exception occured while getting column name vs type mapping. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		return wdColumnsMap;
	}

	/**
	 * 
	 * @return a list of Workday display columns
	 */
	public static ArrayList getDisplayColumns(){
		// Returns every DISPLAY_FORMAT value; a read failure returns the values gathered so far,
		// still sorted.
		ArrayList colList = new ArrayList();

		try {
			String tableName = "WorkdayCustomColumnDetails";
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.setCriteria(null);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "DISPLAY_FORMAT"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("WorkdayCustomColumnDetails");
			while(it.hasNext()){
				Row r = (Row)it.next();
				colList.add((String)r.get("DISPLAY_FORMAT"));
			} 
		} catch (DataAccessException e) {
			sIMFLogger.log(Level.SEVERE , "Exception occured while getting display columns. Error message: "+e.getMessage());
			e.printStackTrace();
		}
		// This sort uses Java's natural String order, which is case-sensitive, so the final order
		// does not depend on the database's collation from the query's sort column.
		Collections.sort(colList);
		return colList;
	}


	/**
	 * 
	 * @param configId 
	 * @return column details of mapped atribute
	 */
	public static JSONArray getMappedAttrWithDBColumn(int configId){
		// Returns the properties of only those custom columns whose DISPLAY_FORMAT matches a
		// WD_COLUMN mapped for the given configuration; errors are printed but not logged and the
		// array is returned as filled so far.
		JSONArray columnArray = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WorkdayCustomColumnDetails"));	
			// The join pairs WorkdayCustomColumnDetails.DISPLAY_FORMAT with
			// WorkdayIntegAttrMapping.WD_COLUMN, which lets the criteria below filter on the
			// mapping table's CONFIG_ID.
			query.addJoin(new Join("WorkdayCustomColumnDetails", "WorkdayIntegAttrMapping",new String[] { "DISPLAY_FORMAT" },new String[]{"WD_COLUMN"} , 1));
			query.setCriteria(new Criteria(Column.getColumn("WorkdayIntegAttrMapping", CONFIG_ID),configId,0));
			query.addSelectColumn(Column.getColumn("WorkdayCustomColumnDetails", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("WorkdayCustomColumnDetails");
			while(it.hasNext()) {
				Row r = (Row)it.next();
				JSONObject columnDetails = new JSONObject();
				columnDetails.put("DB_COLUMN", r.get("DB_COLUMN"));
				columnDetails.put("DISPLAY_FORMAT", r.get("DISPLAY_FORMAT"));
				// Only WorkdayCustomColumnDetails columns are selected, so this value comes from
				// that table's ISPRIMARY column, not from the mapping table's IS_PRIMARY.
				columnDetails.put("IS_PRIMARY", r.get("ISPRIMARY"));
				columnDetails.put("LENGTH", r.get("LENGTH"));
				columnArray.put(columnDetails);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return columnArray;
	}

}

/*
 * Handles a batch management request that arrives over HTTP. The constructor captures the domain,
 * login id, resource bundle and auth token from the request. init then fills inputFormat with the
 * target objects, either decoded from the inputFormat parameter or paged out of a generated
 * report. commitMobileRequest runs commit on each object and appends the result entries to
 * outputFormat, which getFormattedResult returns. Callers set the action id before
 * checkAuthorization, or call fillResultFormat to mark every object as refused. Lookup helpers
 * resolve users, mailboxes, computers, groups, contacts and OUs from local tables first and Active
 * Directory second, and report problems through an ERROR entry in the returned Properties.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVOUListener;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;

public class MobileCommitListener extends AbstractListener
{
	static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	private boolean isCompleted = true;
	protected Long loginId = null;
	/**
	 * Default value only; the constructor always replaces it with the domain resolved from the
	 * domainName request parameter.
	 */
	protected String domainName = "erp";
	/**
	 * Target objects of the request, one JSON object each; it stays null until getInputRecords
	 * succeeds.
	 */
	protected JSONArray inputFormat = null;
	/**
	 * Result entries, one per processed object, appended by commitMobileRequest or
	 * fillResultFormat.
	 */
	protected JSONArray outputFormat = null;
	protected HttpServletRequest request = null;
	/**
	 * Decides which branches the paging and lookup code take; isUserObject treats null as user.
	 */
	protected String objectType = null;
	/**
	 * Set through setActionId; checkAuthorization refuses while it is null.
	 */
	protected Long actionId = null;
	protected String authToken = null;

	/**
	 * Captures everything later methods read from the request; a present ADMP_SESSION_LOGIN_ID
	 * attribute must be a Long or the cast fails. The object type starts as user until
	 * setObjectType changes it.
	 */
	public MobileCommitListener(HttpServletRequest request)
	{
		this.objectType = "user";
		this.request = request;
		domainName = ADMPAPIUtil.getDomainName(request.getParameter("domainName"));
		loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		outputFormat = new JSONArray();
		rb = ResourceBundleMgr.getInstance().getBundle(request);
		// The auth token stays null when the attribute is absent.
		if (request.getAttribute("AuthToken") != null)
		{
			authToken = (String) request.getAttribute("AuthToken");
		}
	}

	public void setObjectType(String objType)
	{
		objectType = objType;
	}

	/**
	 * Fills inputFormat either from every row of a generated report or from the client-supplied
	 * inputFormat parameter, which may be Base64 encoded.
	 */
	public void getInputRecords() throws Exception
	{
		Boolean doAllObjects =  false ;
		if( request.getParameter("doAllObjects") != null ){
            // Boolean parsing yields true only for the text true in any case; yes, 1 or any other
            // value keeps the explicit input path.
            doAllObjects = new Boolean( request.getParameter("doAllObjects") );
        }
		if( doAllObjects ){
			inputFormat = prepareInputFormatForAllObjects(request);
		}else{
			try
			{
				String inputFormatString = getDecodedData(request, "inputFormat");
				inputFormat = new JSONArray(inputFormatString.toString());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				throw new Exception("00001113");
			}
		}
		
	}
	
	/**
	 * Builds the same JSON shape a client would send by paging through the report result for the
	 * given generation and report; both ids must be present and numeric or parsing throws
	 * NumberFormatException.
	 */
	private JSONArray prepareInputFormatForAllObjects( HttpServletRequest request ) {
        Long generationId = Long.parseLong( request.getParameter("generationId") );
        Integer reportId = Integer.parseInt( request.getParameter( "reportId" ) );
        
        // No searchText parameter leaves an empty pattern, an empty one becomes * and any other
        // text is wrapped for a contains match, so smith becomes *smith*.
        String searchText = "";
        if (request.getParameter("searchText") != null) {
            String searchPattern = request.getParameter("searchText");
            if(!searchPattern.equals("")){  
                searchText = "*" + searchPattern+ "*";
            }else{
                searchText = "*";
            }
        }
        Row r = ReportHandler.getReportDetailsRow(reportId);
        String resultTableName = (String) r.get("RESULT_TABLE_NAME");
        String reportBaseTableName = (String) r.get("BASE_TABLE_NAME");
        String tableKey = "OBJECT_GUID";
        
        // report attribute ids to fetch for the selected object type
        ArrayList attrList = new ArrayList();
		// Users and computers each get a fixed set of report attribute ids; any other object type,
		// such as ou, gets an empty list.
		if( isUserObject() ) {
			attrList.add(Integer.valueOf(1005));
			attrList.add(Integer.valueOf(1144));
			attrList.add(Integer.valueOf(1006));
			attrList.add(Integer.valueOf(1145));
			attrList.add(Integer.valueOf(1004));
		}
		else if( isComputerObject() ) {
			attrList.add(Integer.valueOf(3001));
			attrList.add(Integer.valueOf(3018));
			attrList.add(Integer.valueOf(3032));
			attrList.add(Integer.valueOf(3017));
			attrList.add(Integer.valueOf(3020));
		}
		        
		ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributeProps( attrList );
               
        JSONArray inputFormat = new JSONArray();
        // Local flag that ends the paging loop; it shadows the field of the same name.
        boolean isCompleted = false;
        // Pages start at row 1 and hold 50 rows, so successive calls ask for rows 1, 51, 101 and
        // so on.
        int startIndex = 1;
        int range = 50 ;
        
        while( !isCompleted ) {
            ArrayList reportObjectList = ReportResultUtil.getRowsForAPI(generationId, resultTableName, reportBaseTableName, attributeList, startIndex, range, searchText, tableKey, null, null, null );
            try {
                // A null page makes size() throw here; the catch logs it and the check below then
                // ends the loop.
                for( int i = 0 ; i < reportObjectList.size() ; i++ ){
                    JSONObject jsonObj = new JSONObject();
                    Properties prop = (Properties)reportObjectList.get(i);
                   
                    if( isUserObject() ) {
                        jsonObj.put("userPrincipalName", prop.get("LOGON_NAME"));
                        jsonObj.put("sAMAccountName", prop.get("SAM_ACCOUNT_NAME"));                        
                    }
                    else if( isComputerObject() ) {
                        // Computers have no logon name, so the computer name fills both identity
                        // keys that getResultIdentity copies back.
                        jsonObj.put("userPrincipalName", prop.get("COMPUTER_NAME"));
                        jsonObj.put("sAMAccountName", prop.get("COMPUTER_NAME"));
                    }
                                        
                    jsonObj.put("objectSID", prop.get("SID_STRING"));
                    jsonObj.put("objectGUID", prop.get("OBJECT_GUID")); 
                    jsonObj.put("distinguishedName", prop.get("DISTINGUISHED_NAME"));
                                        
                    inputFormat.put( jsonObj );
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            
            // Only an empty or null page ends the loop, so a report of 120 rows takes pages of 50,
            // 50 and 20 and then one more fetch at row 151 that comes back empty.
            if( reportObjectList == null || reportObjectList.size() == 0 ) {
                isCompleted = true;
            }
            startIndex += range;
        }
        return inputFormat;
    }

	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
	}

	@Override
	protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
	{
	}

	/**
	 * Returns the live result array, so it holds entries only after commitMobileRequest or
	 * fillResultFormat has run.
	 */
	public JSONArray getFormattedResult()
	{
		return outputFormat;
	}

	/**
	 * The technician must hold the listener's action in the domain; without an action id the
	 * request is refused.
	 */
	public boolean checkAuthorization()
	{
		// Any exception while reading the auth object or checking the action map is logged and
		// treated as refusal.
		try
		{
			ADMPAuthObject authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			if (authObject == null || actionId == null)
			{
				return false;
			}
			// The check uses the domain resolved in the constructor and the action id set through
			// setActionId.
			return ClientUtil.checkAuthorization(authObject.getDomainActionMap(), domainName, actionId.longValue());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Carries out the action on one input object and returns its result entry. A listener that
	 * has no action of its own reports the object as not done.
	 */
	public JSONObject commit(JSONObject jsonObj, ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, ArrayList<String> objectOUList)
	{
		// Only the identity keys of the input are echoed back, with status 0 and the localized
		// access denied message.
		JSONObject result = getResultIdentity(jsonObj);
		try
		{
			result.put("status", "0");
			result.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Commits every input object in turn and collects the result entries.
	 */
	public void commitMobileRequest() throws Exception
	{
		try
		{
			// The three lists are created once per batch and handed to every commit call, so
			// entries added for one object stay visible while later objects are committed.
			ArrayList<Long> auditIdList = new ArrayList<Long>();
			ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
			ArrayList<String> objectOUList = new ArrayList<String>();
			// inputFormat must already be filled by init or getInputRecords; a null array throws
			// here.
			int size = inputFormat.length();
			for (int i = 0; i < size; i++)
			{
				outputFormat.put(commit(inputFormat.getJSONObject(i), auditIdList, auditObjectIdList, objectOUList));
			}
		}
		catch (JSONException e)
		{
			// A JSON error stops the loop, leaving outputFormat with the entries of the objects
			// already committed.
			e.printStackTrace();
		}
	}

	public void commitAPIRequest() throws Exception
	{
		// API requests take the same path as mobile requests.
		commitMobileRequest();
	}

	/**
	 * Reads the input records of the request.
	 */
	public void init()
	{
		try
		{
			// Failures are only logged, so after a failed read inputFormat keeps its previous
			// value, which is null on a new listener.
			getInputRecords();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The request id passed by the client in additionalData.reqId, or 0 when there is none.
	 */
	public Long getClientRequestId()
	{
		Long requestId = 0L;
		try
		{
			// additionalData is a JSON object such as {"reqId":42}, which yields 42; reqId is read
			// through String.valueOf, so a number and a numeric string both work.
			String additionalData = request.getParameter("additionalData");
			if (additionalData != null && !additionalData.equals(""))
			{
				JSONObject additionalDataJson = new JSONObject(additionalData);
				if (additionalDataJson.has("reqId"))
				{
					String reqId = String.valueOf(additionalDataJson.get("reqId"));
					// A dash or an empty reqId keeps the default 0; non-numeric text throws inside
					// the try, which is logged and also leaves 0.
					if (!reqId.equals("-") && !reqId.equals(""))
					{
						requestId = Long.valueOf(reqId);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return requestId;
	}

	/**
	 * Marks every input object as refused for lack of authorization.
	 */
	public void fillResultFormat()
	{
		try
		{
			// Each entry has the same form the base commit returns, so a refused batch looks like
			// one committed by this class; inputFormat must be set first.
			int size = inputFormat.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject result = getResultIdentity(inputFormat.getJSONObject(i));
				result.put("status", "0");
				result.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
				outputFormat.put(result);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies, in a fixed order, whichever of the four identity keys are present so the client can
	 * match each result to its input; a key whose getString call throws is left out and the others
	 * are still copied.
	 */
	private JSONObject getResultIdentity(JSONObject jsonObj)
	{
		JSONObject result = new JSONObject();
		String[] keys = {"sAMAccountName", "userPrincipalName", "distinguishedName", "objectGUID"};
		for (String key : keys)
		{
			if (jsonObj.has(key))
			{
				try
				{
					result.put(key, jsonObj.getString(key));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public boolean isUserObject()
	{
		// A null object type counts as user, matching the constructor default.
		if (objectType == null || objectType.equalsIgnoreCase("user"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isComputerObject()
	{
		// The comparison ignores case, so Computer and COMPUTER both match; null never matches.
		if (objectType != null && objectType.equalsIgnoreCase("computer"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean isOUObject()
	{
		// Same case-insensitive test for ou; null is never an OU.
		if (objectType != null && objectType.equalsIgnoreCase("ou"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Fills in this listener's login id, domain and resource bundle and passes no view column
	 * list. A null details table is replaced with an empty one before the call, and any exception
	 * is logged rather than thrown.
	 */
	public void triggerNotification(ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer objectId, Hashtable nameVsDetails,
			Integer reportId, Long viewId, ArrayList<String> objectOUList)
	{
		try
		{
			MgmtNotificationListener notifyListener = new MgmtNotificationListener();
			if (nameVsDetails == null)
			{
				nameVsDetails = new Hashtable();
			}
			
			notifyListener.triggerNotification(auditIdList, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, null, objectOUList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Here the caller supplies the login id, domain, bundle, action ids, view columns, request id
	 * and mailbox properties; only the details table is defaulted, and failures are logged.
	 */
	public void triggerNotification(ArrayList<Long> auditIdList, ArrayList<Long> auditObjectIdList, Integer objectId, Hashtable nameVsDetails,
			Long loginId, Integer reportId, List<String> actionIdList, String domainName, AdventNetResourceBundle rb, ArrayList viewColumnList, Long requestId, ArrayList objectOUList,Properties exchMbxProps)
	{
		try
		{
			MgmtNotificationListener notifyListener = new MgmtNotificationListener();
			if (nameVsDetails == null)
			{
				nameVsDetails = new Hashtable();
			}
			
			notifyListener.triggerNotification(auditIdList, auditObjectIdList, objectId, nameVsDetails, loginId, reportId, actionIdList, domainName, rb, viewColumnList, requestId, objectOUList,exchMbxProps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void triggerCustomAction(ArrayList<Long> auditObjectIdList, Integer objectId, Hashtable nameVsDetails,
			Integer reportId, ArrayList<String> objectOUList)
	{
		// The trigger is built with this listener's login id, domain and bundle and then started.
		CustomActionTrigger customActionListener = new CustomActionTrigger(auditObjectIdList, objectId, nameVsDetails, loginId, reportId, domainName, rb, objectOUList);
		customActionListener.start();
	}

	/**
	 * Returns the columns for a notification view: the configured list for the BUC layout view, a
	 * fixed list of full name, description and manager for the BCPC layout view, and null for any
	 * other id. A null viewId throws inside the try and also yields null.
	 */
	private ArrayList getViewColumnList(Long viewId)
	{
		ArrayList columnList = null;
		try
		{
			if (viewId.equals(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID))
			{
				columnList = ColumnConfiguration.getColumnList(viewId, 2);
			}
			else if (viewId.equals(FcExecuteActionConstants.BCPC_LAYOUT_VIEW_ID))
			{
				columnList = new ArrayList();
				// Each entry pairs a resource key for the display name with the result column it
				// shows.
				HashMap attributeProp1 = new HashMap();
				attributeProp1.put("COLUMN_NAME", "admp.common.attrib_disp_name.full_name");
				attributeProp1.put("COL_NAME", "FULL_NAME");
				columnList.add(attributeProp1);
				HashMap attributeProp2 = new HashMap();
				attributeProp2.put("COLUMN_NAME", "admp.common.attrib_disp_name.desc");
				attributeProp2.put("COL_NAME", "DESCRIPTION");
				columnList.add(attributeProp2);
				HashMap attributeProp3 = new HashMap();
				attributeProp3.put("COLUMN_NAME", "admp.common.attrib_disp_name.manager");
				attributeProp3.put("COL_NAME", "MANAGER");
				columnList.add(attributeProp3);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return columnList;
	}

	// Returns formatted (i18n appended) module name
	protected String getModule()
	{
		return rb.getString(ADMPAPIUtil.getModuleName(request));
	}

	// Use this method only if i18n doesn't need to get appended.
	@Deprecated
	protected String getModuleNoLocale()
	{
		return ADMPAPIUtil.getModuleName(request);
	}

	/**
	 * Looks up the user by the first identity key present in the input, with no restriction on
	 * which key.
	 */
	protected Properties getUserDetails(JSONObject jsonObj)
	{
		return getUserDetails(jsonObj, null);
	}

	public ArrayList<String> getKeyLdapList()
	{
		// Each call returns a new list; getObjectDetails removes entries from the list it is
		// given, so a shared list would change. Entries line up by index with getkeyColumnNames.
		return new ArrayList<>(Arrays.asList(AutomationConstants.keyLdapNames));

	}

	public ArrayList<String> getkeyColumnNames()
	{
		// New list on each call, matched by index with getKeyLdapList.
		return new ArrayList<>(Arrays.asList(AutomationConstants.keyColumnNames));

	}

	/**
	 * With a criteria name, the message names the key missing from the input; without one, a
	 * general invalid-criteria message is returned.
	 */
	public String getErrMsgForCriteria(String matchCriteria)
	{
		if (matchCriteria != null)
		{
			return MessageFormat.format(rb.getString("admp.api.mgmt.modify_user.search_criteria_not_added"), matchCriteria);
		}
		else
		{
			return rb.getString("admp.api.mgmt.modify_user.search_criteria_not_valid");
		}
	}

	/**
	 * Resolves one user into Properties keyed by column name, or a single ERROR entry on failure.
	 * It picks a search key, queries the user details table in the listener's domain, and falls
	 * back to Active Directory when no row with a logon name is found.
	 */
	protected Properties getUserDetails(JSONObject jsonObj, String matchCriteria)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = getKeyLdapList();
		ArrayList<String> columnList = getkeyColumnNames();
		try
		{
			String tableName = "ADSMUserGeneralDetails";
			String ldap = "";
			String columnName = "";
			String value = "";
			ArrayList<String> duplicateError = new ArrayList<>();
			// value starts empty, so the key search below always runs.
			if (value.equals(""))
			{
				for (int i = 0; i < ldapList.size(); i++)
				{
					String attrib = ldapList.get(i);
					String colName = columnList.get(i);
					// Keys are tried in getKeyLdapList order and the first one present in the
					// input wins; with a match criteria, every other key is skipped, so only that
					// key can be used.
					if ((matchCriteria != null && !attrib.equals(matchCriteria)) || !jsonObj.has(attrib))
					{
						continue;
					}
					else
					{
						ldap = attrib;
						columnName = colName;
						value = jsonObj.getString(attrib);
						break;
					}
				}
			}

			// A missing key and a key with an empty value give different messages; both return
			// before any lookup.
			if (ldap.equals(""))
			{
				properties.put("ERROR", getErrMsgForCriteria(matchCriteria));
				return properties;
			}
			else if (value.equals(""))
			{
				properties.put("ERROR", MessageFormat.format(rb.getString("admp.api.mgmt.value_cannot_be_empty"), ldap));
				return properties;
			}

			// duplicateError collects a message key for every extra row the database returns.
			properties = getObjectDetails(tableName, columnName, value, columnList, duplicateError, null);

			// A database duplicate returns the first row's values together with the error and does
			// not search Active Directory.
			if (duplicateError.size() > 0)
			{
				properties.put("ERROR", rb.getString(duplicateError.get(0)));
				return properties;
			}
			// checking the userDetails table if it contains details. If doesnt contain details checking in AD for details
			if ((properties.size() == 0) || (properties.get("LOGON_NAME") == null)
					|| ((String) properties.get("LOGON_NAME")).equalsIgnoreCase(""))
			{
				String filterValue;
				// A GUID from the input is converted by CSVOUListener and placed in the filter as
				// converted, while every other value is escaped so that characters such as * or (
				// are matched literally. The converted form also replaces value, so a not-found
				// message shows it.
				if (ldap.equalsIgnoreCase("objectGUID"))
				{
					value = CSVOUListener.convertGuidToHexDecimal(value);
					filterValue = value;
				}
				else
				{
					filterValue = escapeLDAPFilterValue(value);
				}
				// For example, sAMAccountName jdoe gives
				// (&(objectClass=user)(objectCategory=person)(sAMAccountName=jdoe)).
				String searchString = "(&(objectClass=user)(objectCategory=person)(" + ldap + "=" + filterValue + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList, duplicateError);
			}
			// The directory result replaces the database result entirely. If it is empty too, the
			// error names the key and value searched; more than one directory match adds the
			// duplicate message instead.
			if (properties.size() == 0)
				properties.put("ERROR", ldap + ": " + value + " - " + rb.getString("admp.user_mgmt.native.failure.no_such_user_matched"));
			else if (duplicateError.size() > 0)
				properties.put("ERROR", rb.getString(duplicateError.get(0)));
		}
		catch (Exception e)
		{
			// Exceptions are logged and whatever Properties were built so far are returned,
			// possibly empty and without an ERROR entry.
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Resolves a mail-enabled object from the mailbox table, falls back to Active Directory, and
	 * adds an ERROR entry when nothing is found.
	 */
	public Properties getMailboxProperties(JSONObject jsonObj)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = new ArrayList<>(Arrays.asList(new String[] { "sAMAccountName", "userPrincipalName", "distinguishedName", "mail",
				"objectGUID" }));
		ArrayList<String> columnList = new ArrayList<>(Arrays.asList(new String[] { "SAM_ACCOUNT_NAME", "LOGON_NAME", "DISTINGUISHED_NAME", "EMAIL_ADDRESS",
				"OBJECT_GUID" }));
		try
		{
			String tableName = "ADSMMailBoxObjects";
			String ldap = "sAMAccountName";
			String columnName = "SAM_ACCOUNT_NAME";
			// sAMAccountName is preferred; only when it is absent or empty are the keys tried in
			// list order. Because sAMAccountName heads that list, an input that holds it as an
			// empty string picks it again and ends with the invalid-criteria error even when mail
			// is also given.
			String value = jsonObj.has("sAMAccountName") ? jsonObj.getString("sAMAccountName") : "";
			if (value.equals(""))
			{
				for (int i = 0; i < ldapList.size(); i++)
				{
					String attrib = ldapList.get(i);
					String colName = columnList.get(i);
					if (jsonObj.has(attrib))
					{
						ldap = attrib;
						columnName = colName;
						value = jsonObj.getString(attrib);
						break;
					}
				}
			}
			if (value.equals(""))
			{
				properties.put("ERROR", rb.getString("admp.api.mgmt.search_criteria_not_valid"));
				return properties;
			}
			// The mailbox table is queried without the IS_DELETED condition and without UNIQUE_ID,
			// because getObjectDetails skips both for this table.
			properties = getObjectDetails(tableName, columnName, value, columnList);
			// A row whose LOGON_NAME is null or empty still triggers the directory search.
			if ((properties.size() == 0) || (properties.get("LOGON_NAME") == null)
					|| ((String) properties.get("LOGON_NAME")).equalsIgnoreCase(""))
			{
				// The filter requires a mail nickname and accepts users with or without a mailbox
				// database, contacts, groups, public folders and dynamic distribution lists; it
				// then matches the chosen key against an escaped value.
				String searchString = "(&(mailnickname=*)(|(&(objectCategory=person)(objectClass=user)(!(homeMDB=*))(!(msExchHomeServerName=*)))(&(objectCategory=person)(objectClass=user)(homeMDB=*)(msExchHomeServerName=*))(&(objectCategory=person)(objectClass=contact))(objectCategory=group)(objectCategory=publicFolder)(objectCategory=msExchDynamicDistributionList))"
						+ "(" + ldap + "=" + escapeLDAPFilterValue(value) + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList);
			}
			if (properties.size() == 0)
			{
				properties.put("ERROR", ldap + ": " + value + " - " + rb.getString("admp.user_mgmt.native.failure.no_such_user_matched"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Uses the same key selection as getMailboxProperties over computer identity keys. The
	 * directory is searched only when the database returns no row at all, and a miss leaves an
	 * ERROR entry naming the key and value.
	 */
	protected Properties getComputerDetails(JSONObject jsonObject)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = new ArrayList<>(Arrays.asList(new String[] { "sAMAccountName", "distinguishedName", "objectGUID", "objectSid",
				"name" }));
		ArrayList<String> columnList = new ArrayList<>(Arrays.asList(new String[] { "SAM_ACCOUNT_NAME", "DISTINGUISHED_NAME", "OBJECT_GUID", "SID_STRING",
				"COMPUTER_NAME" }));
		try
		{
			String tableName = "ADSMComputerGeneralDetails";
			String ldap = "sAMAccountName";
			String columnName = "SAM_ACCOUNT_NAME";
			String value = jsonObject.has("sAMAccountName") ? jsonObject.getString("sAMAccountName") : "";
			if (value.equals(""))
			{
				for (int i = 0; i < ldapList.size(); i++)
				{
					String attrib = ldapList.get(i);
					String colName = columnList.get(i);
					if (jsonObject.has(attrib))
					{
						ldap = attrib;
						columnName = colName;
						value = jsonObject.getString(attrib);
						break;
					}
				}
			}
			if (value.equals(""))
			{
				properties.put("ERROR", rb.getString("admp.api.mgmt.computer_search_criteria_not_valid"));
				return properties;
			}
			properties = getObjectDetails(tableName, columnName, value, columnList);
			if (properties.size() == 0)
			{
				String searchString = "(&(objectClass=computer)(objectCategory=computer)(" + ldap + "=" + escapeLDAPFilterValue(value) + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList);
			}
			if (properties.size() == 0)
				properties.put("ERROR", ldap + ": " + value + " - " + rb.getString("admp.comp_mgmt.native.failure.no_such_comp_matched"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Looks up a computer by a given column. The directory search uses the LDAP attribute at the
	 * same index as that column, or sAMAccountName for a column not in the list. No ERROR entry is
	 * added, so an empty result means not found.
	 */
	protected Properties getComputerDetails(String columnName, String value)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = new ArrayList<>(Arrays.asList(new String[] { "sAMAccountName", "name", "distinguishedName", "objectGUID",
				"objectSid" }));
		ArrayList<String> columnList = new ArrayList<>(Arrays.asList(new String[] { "SAM_ACCOUNT_NAME", "COMPUTER_NAME", "DISTINGUISHED_NAME", "OBJECT_GUID",
				"SID_STRING" }));
		try
		{
			String tableName = "ADSMComputerGeneralDetails";
			String ldap = "sAMAccountName";
			for (int i = 0; i < columnList.size(); i++)
			{
				if (columnList.get(i).equals(columnName))
				{
					ldap = ldapList.get(i);
					break;
				}
			}
			properties = getObjectDetails(tableName, columnName, value, columnList);
			if (properties.size() == 0)
			{
				String searchString = "(&(objectClass=Computer)(objectCategory=Computer)(" + ldap + "=" + escapeLDAPFilterValue(value) + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Shorthand that searches groups by account name in the listener's domain.
	 */
	protected Properties getGroupDetails(String value)
	{
		return getGroupDetails("SAM_ACCOUNT_NAME", value);
	}
	
	protected Properties getGroupDetails(String columnName, String value)
	{
		return getGroupDetails(columnName, value, null);
	}

	/**
	 * Searches the group details table and then Active Directory. A non-null grpDomainName
	 * switches both the DOMAIN_NAME condition and the directory searched to that domain, and empty
	 * Properties mean neither found the group.
	 */
	protected Properties getGroupDetails(String columnName, String value, String grpDomainName)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = new ArrayList<>(Arrays.asList(new String[] { "sAMAccountName", "cn", "distinguishedName", "objectGUID",
				"objectSid" }));
		ArrayList<String> columnList = new ArrayList<>(Arrays.asList(new String[] { "SAM_ACCOUNT_NAME", "GROUP_NAME", "DISTINGUISHED_NAME", "OBJECT_GUID",
				"SID_STRING" }));
		try
		{
			String tableName = "ADSMGroupGeneralDetails";
			String ldap = "sAMAccountName";
			for (int i = 0; i < columnList.size(); i++)
			{
				if (columnList.get(i).equals(columnName))
				{
					ldap = ldapList.get(i);
					break;
				}
			}
			properties = getObjectDetails(tableName, columnName, value, columnList, grpDomainName);
			if (properties.size() == 0)
			{
				String searchString = "(&(objectClass=group)(objectCategory=group)(" + ldap + "=" + escapeLDAPFilterValue(value) + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList,grpDomainName);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}

	/**
	 * Contacts are searched by full name unless another listed column is given. An unknown column
	 * still queries the database by that column, while the directory search falls back to name.
	 */
	protected Properties getContactDetails(String columnName, String value)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = new ArrayList<>(Arrays.asList(new String[] { "name", "cn", "distinguishedName", "objectGUID" }));
		ArrayList<String> columnList = new ArrayList<>(Arrays.asList(new String[] { "FULL_NAME", "COMMON_NAME", "DISTINGUISHED_NAME", "OBJECT_GUID" }));
		try
		{
			String tableName = "ADSMContactGeneralDetails";
			String ldap = "name";
			for (int i = 0; i < columnList.size(); i++)
			{
				if (columnList.get(i).equals(columnName))
				{
					ldap = ldapList.get(i);
					break;
				}
			}
			properties = getObjectDetails(tableName, columnName, value, columnList);
			if (properties.size() == 0)
			{
				String searchString = "(&(objectClass=contact)(objectCategory=contact)(" + ldap + "=" + escapeLDAPFilterValue(value) + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}
	
	/**
	 * OU lookup by a given column, mapped to distinguishedName or objectGUID for the directory
	 * search; no ERROR entry is added on a miss.
	 */
	protected Properties getOuDetails(String queryColumn,String value)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = new ArrayList<>(Arrays.asList(new String[] { "distinguishedName", "objectGUID" }));
		ArrayList<String> columnList = new ArrayList<>(Arrays.asList(new String[] { "DISTINGUISHED_NAME", "OBJECT_GUID" }));
		try
		{
			String tableName = "ADSMOUDetails";
			String ldap = "distinguishedName";
			for (int i = 0; i < columnList.size(); i++)
			{
				if (columnList.get(i).equals(queryColumn))
				{
					ldap = ldapList.get(i);
					break;
				}
			}
			properties = getObjectDetails(tableName, queryColumn, value, columnList);			
			if (properties.size() == 0)
			{
				String searchString = "(&(objectClass=organizationalUnit)(objectCategory=organizationalUnit)(" + ldap + "=" + escapeLDAPFilterValue(value) + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;		
	}
	
	/**
	 * OU lookup from the input JSON, preferring distinguishedName and then objectGUID; the column
	 * list also names NAME, so the database query selects that column too.
	 */
	protected Properties getOUDetails(JSONObject jsonObj)
	{
		Properties properties = new Properties();
		ArrayList<String> ldapList = new ArrayList<>(Arrays.asList(new String[] { "distinguishedName", "objectGUID" }));
		ArrayList<String> columnList = new ArrayList<>(Arrays.asList(new String[] { "DISTINGUISHED_NAME", "OBJECT_GUID", "NAME" }));
		try
		{
			String tableName = "ADSMOUDetails";
			String ldap = "distinguishedName";
			String columnName = "DISTINGUISHED_NAME";
			String value = jsonObj.has("distinguishedName") ? jsonObj.getString("distinguishedName") : "";
			if (value.equals(""))
			{
				for (int i = 0; i < ldapList.size(); i++)
				{
					String attrib = ldapList.get(i);
					String colName = columnList.get(i);
					if (jsonObj.has(attrib))
					{
						ldap = attrib;
						columnName = colName;
						value = jsonObj.getString(attrib);
						break;
					}
				}
			}
			// As in the other lookups, an empty value after the key search gives the
			// invalid-criteria message.
			if (value.equals(""))
			{
				properties.put("ERROR", rb.getString("admp.api.mgmt.ou_search_criteria_not_valid"));
				return properties;
			}
			properties = getObjectDetails(tableName, columnName, value, columnList);			
			if (properties.size() == 0)
			{
				String searchString = "(&(objectClass=organizationalUnit)(objectCategory=organizationalUnit)(" + ldap + "=" + escapeLDAPFilterValue(value) + "))";
				properties = getObjectDetailsFromAD(searchString, ldapList, columnList);
			}
			if (properties.size() == 0)
				properties.put("ERROR",ldap + ": " + value + " - " + rb.getString("admp.ou_mgmt.native.failure.no_such_ou_matched"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;		
	}

	/**
	 * Loads a group's members from its saved input selection. CVCInputSelectionData rows with that
	 * OBJECT_NAME and OBJECT_CLASS group are joined to the members report result by INPUT_ID, and
	 * each member GUID is joined to the user, group, computer and contact details tables.
	 */
	protected DataObject getGroupMembersDataObject(String objectName)
	{
		DataObject dobj = null;
		try
		{
			String tables[] = { "CVCInputSelectionData", "ADSMMembersReportResult", "ADSMUserGeneralDetails", "ADSMGroupGeneralDetails",
					"ADSMComputerGeneralDetails", "ADSMContactGeneralDetails" };
			String reportColumns[][] = { { "CVC_DATA_ID", "OBJECT_GUID", "INPUT_ID" }, { "REPORT_GENERATION_ID", "OBJECT_GUID", "INPUT_ID" } };
			String detailsColumns[] = { "UNIQUE_ID", "OBJECT_GUID", "SAM_ACCOUNT_NAME", "DOMAIN_NAME", "DISTINGUISHED_NAME" };
			SelectQuery sq = new SelectQueryImpl(Table.getTable("CVCInputSelectionData"));
			// The first two tables take their own report column sets, and the four details tables
			// share the detail columns.
			for (int i = 0; i < tables.length; i++)
			{
				if (i > 1)
				{
					for (int j = 0; j < detailsColumns.length; j++)
					{
						sq.addSelectColumn(Column.getColumn(tables[i], detailsColumns[j]));
					}
				}
				else
				{
					for (int j = 0; j < reportColumns[i].length; j++)
					{
						sq.addSelectColumn(Column.getColumn(tables[i], reportColumns[i][j]));
					}
				}
			}
			// Contacts are selected with COMMON_NAME in place of SAM_ACCOUNT_NAME.
			sq.removeSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "SAM_ACCOUNT_NAME"));
			sq.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails", "COMMON_NAME"));
			// The name match is not case sensitive; the class and IS_DELETED conditions are joined
			// to it with and.
			Criteria crit = new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_NAME"), objectName, 0, false);
			crit.and(new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_CLASS"), "group", 0));
			crit.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"), new Integer(1), 0));
			crit.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), new Integer(1), 0));
			crit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), new Integer(1), 0));
			crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), new Integer(1), 0));
			sq.setCriteria(crit);
			// Orders selections by CVC_DATA_ID, newest first.
			sq.addSortColumn(new SortColumn(Column.getColumn("CVCInputSelectionData", "CVC_DATA_ID"), false));
			sq.addJoin(new Join("CVCInputSelectionData", "ADSMMembersReportResult", new String[] { "INPUT_ID" }, new String[] { "INPUT_ID" }, 1));
			sq.addJoin(new Join("ADSMMembersReportResult", "ADSMUserGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1));
			sq.addJoin(new Join("ADSMMembersReportResult", "ADSMGroupGeneralDetails", new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" },
					1));
			sq.addJoin(new Join("ADSMMembersReportResult", "ADSMComputerGeneralDetails", new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, 1));
			sq.addJoin(new Join("ADSMMembersReportResult", "ADSMContactGeneralDetails", new String[] { "OBJECT_GUID" },
					new String[] { "OBJECT_GUID" }, 1));
			dobj = CommonUtil.getPersistence().get(sq);
			// An empty result is only printed, and the empty DataObject is still returned; an
			// exception leaves null.
			if (dobj.isEmpty())
			{
				System.out.println("dobj is empty");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return dobj;
	}

	/**
	 * Looks up a cloud user in the O365Users table by one column, limited to the account linked to
	 * the listener's domain. It returns empty Properties when the domain has no account id or no
	 * undeleted row matches.
	 */
	protected Properties getO365ObjectDetails(String columnName, String value)
	{
		Properties properties = new Properties();
		try
		{
			Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(this.domainName);
			Long o365AccountId = null;
			if (o365AccountProps != null && o365AccountProps.containsKey("O365_ACCOUNT_ID"))
			{
				o365AccountId = (Long) o365AccountProps.get("O365_ACCOUNT_ID");
			}
			else
				return properties;
			ArrayList<String> requiredColums = new ArrayList<>(Arrays.asList(new String[] { "OBJECT_ID", "DISPLAY_NAME", "USER_PRINCIPAL_NAME", "IDENTITY" }));
			String tableName = "O365Users";
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			for (int i = 0; i < requiredColums.size(); i++)
			{
				query.addSelectColumn(new Column(tableName, requiredColums.get(i)));
			}
			query.addSelectColumn(new Column(tableName, "OBJECT_ID"));
			Criteria crit = new Criteria(Column.getColumn(tableName, columnName), value, 0);
			crit = crit.and(new Criteria(new Column(tableName, "O365_ACCOUNT_ID"), o365AccountId, 0));
			crit = crit.and(new Criteria(new Column(tableName, "IS_DELETED"), false, 0));
			query.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty())
			{
				// Only the first matching row is copied, and null columns are stored as empty
				// strings.
				Row r = obj.getFirstRow(tableName);
				for (int i = 0; i < requiredColums.size(); i++)
				{
					String columnValue = "";
					if (r.get(requiredColums.get(i)) != null)
					{
						columnValue = (String) r.get(requiredColums.get(i));
					}
					properties.put(requiredColums.get(i), columnValue);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return properties;

	}

	protected Properties getObjectDetails(String tableName, String columnName, String value, ArrayList<String> requiredColums)
	{
		// Uses a throwaway error list, so duplicate matches are not reported to the caller.
		return getObjectDetails(tableName, columnName, value, requiredColums, new ArrayList<>(), null);
	}

	protected Properties getObjectDetails(String tableName, String columnName, String value, ArrayList<String> requiredColums, String domainNameFromUPN)
	{
		// Same as above, with the domain condition taken from domainNameFromUPN when it is not
		// null.
		return getObjectDetails(tableName, columnName, value, requiredColums, new ArrayList<>(), domainNameFromUPN);
	}

	/**
	 * Returns the first matching row's requiredColums values keyed by column name and adds a
	 * duplicate message key to error for every further row; for three matching rows, the first is
	 * copied and the key is added twice.
	 */
	protected Properties getObjectDetails(String tableName, String columnName, String value, ArrayList<String> requiredColums, ArrayList error, String domainNameFromUPN)
	{
		Properties properties = new Properties();
		int size = 1;
		try
		{
			Table baseTable = new Table(tableName);
			SelectQuery query = new SelectQueryImpl(baseTable);
			// The value comparison is not case sensitive, and the row must belong to
			// domainNameFromUPN when it is given, otherwise to the listener's domain.
			Criteria criteria = new Criteria(new Column(tableName, columnName), value, 0, false);
			if (domainNameFromUPN != null)
			{
				criteria = criteria.and(new Criteria(new Column(tableName, "DOMAIN_NAME"), domainNameFromUPN, 0));
			}
			else
			{
				criteria = criteria.and(new Criteria(new Column(tableName, "DOMAIN_NAME"), domainName, 0));
			}
			// The mailbox table is the only table spared the IS_DELETED condition and the
			// UNIQUE_ID column.
			if (!tableName.equalsIgnoreCase("ADSMMailBoxObjects"))
			{
				criteria = criteria.and(new Criteria(new Column(tableName, "IS_DELETED"), new Integer(1), 0));
			}
			if(tableName.equalsIgnoreCase("ADSMUserGeneralDetails")){
				// Removes CANONICAL_NAME from the caller's own list for the user table, so the
				// caller sees the shorter list afterwards.
				requiredColums.remove("CANONICAL_NAME");
			}			
			for (int i = 0; i < requiredColums.size(); i++)
			{
				query.addSelectColumn(new Column(tableName, requiredColums.get(i)));
			}
			
			if(tableName.equalsIgnoreCase("adsmusergeneraldetails")){
				query.addSelectColumn(new Column(tableName, "UNIQUE_ID"));
			}
						
			// OBJECT_GUID and UNIQUE_ID are selected, but only requiredColums are copied into the
			// result.
			query.addSelectColumn(new Column(tableName, "OBJECT_GUID"));
			if(!tableName.equalsIgnoreCase("ADSMMailBoxObjects"))
			{
				query.addSelectColumn(new Column(tableName, "UNIQUE_ID"));
			}
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if (!obj.isEmpty())
			{
				Iterator<Row> itr = obj.getRows(tableName);
				while (itr.hasNext())
				{
					Row r = itr.next();
					if (size == 1)
					{
						for (int i = 0; i < requiredColums.size(); i++)
						{
							String columnValue = "";
							if (r.get(requiredColums.get(i)) != null)
							{
								columnValue = (String) r.get(requiredColums.get(i));
							}
							properties.put(requiredColums.get(i), columnValue);
						}
					}
					if (size > 1)
					{
						error.add("admp.user_mgmt.native.failure.search_returns_multiple_users");
					}
					size++;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return properties;
	}

	/**
	 * Escapes the characters that have meaning in an LDAP search filter with backslash hex codes,
	 * so a*(b) becomes a\2a\28b\29; a null value throws.
	 */
	private static String escapeLDAPFilterValue(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private Properties getObjectDetailsFromAD(String searchString, ArrayList<String> attributeList, ArrayList<String> columnList)
	{
		// These overloads default to the listener's domain and a discarded duplicate list.
		return getObjectDetailsFromAD(searchString, attributeList, columnList, new ArrayList<>(), null);
	}

	private Properties getObjectDetailsFromAD(String searchString, ArrayList<String> attributeList, ArrayList<String> columnList, String domainNameFromUPN)
	{
		return getObjectDetailsFromAD(searchString, attributeList, columnList, new ArrayList<>(), domainNameFromUPN);
	}

	private Properties getObjectDetailsFromAD(String searchString, ArrayList<String> attributeList, ArrayList<String> columnList, ArrayList duplicateError)
	{
		return getObjectDetailsFromAD(searchString, attributeList, columnList, duplicateError, null);
	}

	/**
	 * Searches from the default naming context of the chosen domain and maps the first hit into
	 * Properties, reading attributeList[i] into columnList[i]; the two lists must line up by
	 * index, and attributeList must be at least as long as columnList. More than one hit adds the
	 * duplicate message key, while no hit or an exception returns empty Properties.
	 */
	private Properties getObjectDetailsFromAD(String searchString, ArrayList<String> attributeList, ArrayList<String> columnList, ArrayList error, String domainNameFromUPN)
	{
		Properties properties = new Properties();
		try
		{
			Properties domainDetails;
			if (domainNameFromUPN != null)
			{
				domainDetails = HDTDomainHandler.getConfiguredValues(domainNameFromUPN, loginId);
			}
			else
			{
				domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			}
			ArrayList list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);
			if (list.size() > 0)
			{
				if (list.size() > 1)
				{
					error.add("admp.user_mgmt.native.failure.search_returns_multiple_users");
				}
				Properties p = (Properties) list.get(0);
				for (int i = 0; i < columnList.size(); i++)
				{
					properties.put(columnList.get(i), StrUtil.getString(p, attributeList.get(i)));
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return properties;
	}

	public void setActionId(Long actionId)
	{
		// Must be called before checkAuthorization.
		this.actionId = actionId;
	}

	/**
	 * Returns the raw parameter unless isEncoded is true in any case. In that case it decodes with
	 * the MIME Base64 decoder, which ignores line breaks, and reads the bytes as UTF-8. A decoding
	 * failure is logged and the undecoded text returned, and a missing parameter gives null either
	 * way.
	 */
	protected String getDecodedData(HttpServletRequest request, String paramName)
	{
		String data = request.getParameter(paramName);
		try
		{
			if ((request.getParameter("isEncoded") != null) && (request.getParameter("isEncoded").equalsIgnoreCase("true")))
			{
				Base64.Decoder decoder = Base64.getMimeDecoder();
				byte[] decodedBytes = decoder.decode(data);
				data = new String(decodedBytes, StandardCharsets.UTF_8);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return data;
	}

	protected boolean hasAPILimitExceeded(Long apiId)
	{
		// Counts usage against the limit only for APIs restricted by license; all others are never
		// limited.
		if (isAPIRestrictedByLicense(apiId))
		{
			return APIRequestsCountHandler.getInstance().hasAPILimitExceeded(apiId);
		}
		return false;
	}

	protected boolean isAPIRestrictedByLicense(Long apiId)
	{
		// Mobile app requests are exempt from license restrictions.
		if(isFromMobile())
		{
			return false;
		}
		// Otherwise an API is restricted only when its id appears in the restricted list.
		for (int itr = 0; itr < APIRequestsCountHandler.restrictedAPIs.length; itr++)
		{
			if (apiId == APIRequestsCountHandler.restrictedAPIs[itr])
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isFromMobile() 
	{
		// Uses the raw module name rather than the localized one, so the comparison does not
		// depend on the request language.
		String agent = getModuleNoLocale();
		if (agent.equals("admp.mobile.android.androidapp") || agent.equals("admp.mobile.android.iphoneapp"))
		{
			return true;
		}
		return false;
	}
	
	protected static ArrayList<Properties> getDomainList(String domainName, Long loginId) throws Exception
	{
		Properties domainDetails;

		// Wraps the single domain's configured values in a list for callers that take a domain
		// list.
		domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
		return new ArrayList<Properties>(Collections.singletonList(domainDetails));
	}

	protected static void waitForCompletion(ADSyncStatusObject syncStatusObject)
	{
		// Polls every 100 milliseconds until the view sync flag is set, with no upper bound on the
		// wait; a null status returns at once, and an interrupt is logged while polling continues.
		while (syncStatusObject != null && !syncStatusObject.isViewSyncCompleted)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs a sync for each named domain in turn, as the admin login, with a random long id and not
	 * as a full sync. It waits for each sync to finish before the next starts and skips a domain
	 * when the modified attribute list is empty.
	 */
	protected void syncData(ArrayList<String> domainList, ArrayList<String> reportTypes)
	{
		try
		{
			for (String eachDomain : domainList)
			{
				Random generateRdm = new Random();
				boolean isFullSync = false;

				ADSyncStatusObject adSyncStatusObject = null;

				// The modified attribute list is read again for every domain.
				ArrayList<String> attributeListToUpdate = this.getModifiedReportAttributeList();
				if (!attributeListToUpdate.isEmpty())
				{
					adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(attributeListToUpdate, null, getDomainList(eachDomain, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID,
							Boolean.FALSE, new Hashtable(), Integer.valueOf(2), Long.valueOf(generateRdm.nextLong()), isFullSync);

					waitForCompletion(adSyncStatusObject);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}

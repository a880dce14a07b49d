/*
 * Applies one change to a single directory user, given as a header vector of LDAP attribute names
 * and a values vector at the same positions. The change runs either through a template-based bulk
 * workflow or through a CSV user listener. Callers construct the object and call init; the CSV
 * path also needs setCSVAttributeConfig, setAnchorLDAP and setAnchorLDAPValue before execute.
 * execute checks attribute names, then runs isValidInput for authorization and value formats, then
 * starts an asynchronous listener and polls it until done. The outcome goes into the inherited
 * resultMsg and errorOccured fields, and getResult turns those into the returned JSON.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcBUCResultsDataSource;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkUserModificationListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcMgmtListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyUser extends ADMPADManagement
{
	/**
	 * LDAP attribute names of the row. Every lookup maps a header index to the same index in
	 * valuesVector, so both vectors must stay aligned.
	 */
	private Vector headerVector;
	/**
	 * Holds the single row as a list, because the validation and bulk helpers take a list of rows.
	 * execute appends valuesVector to it on every call.
	 */
	private ArrayList<Vector> list = new ArrayList<Vector>();
	private Vector valuesVector;
	private Long templateCategoryId;
	/**
	 * Passed to both listeners. Its "admp.orchestration.action.modify_by" entry also selects the
	 * report id in the CSV path.
	 */
	Properties toAudit;
	private String module;
	private String actionName;
	/**
	 * "modify_by_template" (any case) selects the template workflow in execute; any other value
	 * selects the CSV listener path.
	 */
	private String modifyByType;
	/**
	 * LDAP name of the attribute that identifies the user. getUserValues always includes the
	 * attribute with this name, and it is handed to CSVUserListener.init.
	 */
	private String anchorLDAP;
	/**
	 * Read only in the CSV path. It may hold isAppendMultiValue, isClearEmptyValue, totalAttrIds,
	 * customAttrs, modAttrIds, modAttrNames and searchAttrNames; missing flags default to false.
	 */
	private JSONObject cSVAttributeConfig;
	private String anchorLDAPValue;
	/**
	 * Set from init's loginId and passed to the template listener only when non-null.
	 */
	private Long triggeredBy = null;
	/**
	 * Defaults to true; only the four-argument constructor changes it. Read only by the
	 * template-path listener.
	 */
	private boolean isDelegationCkeckNeeded = true;

	public ModifyUser(String domainName, Long loginId, AdventNetResourceBundle rb)
	{
		super(domainName,loginId,rb);
	}


	public ModifyUser(String domainName, Long loginId, AdventNetResourceBundle rb, boolean isDelegationCkeckNeeded)
	{
		super(domainName,loginId,rb);
		this.isDelegationCkeckNeeded = isDelegationCkeckNeeded;
	}

	/**
	 * Only stores values. The loginId argument goes to triggeredBy, not to the inherited loginId,
	 * and the domainName and rb arguments are not stored, so the constructor's values stay in use.
	 */
	public void init(Vector headerVector,Vector valuesVector,Long templateCategoryId,String modifyByType,Properties toAudit,Long loginId,String domainName,String module,String actionName, AdventNetResourceBundle rb)
	{
		this.headerVector = headerVector;
		this.valuesVector = valuesVector;
		this.templateCategoryId = templateCategoryId;
		this.toAudit = toAudit;
		this.module = module;
		this.actionName = actionName;
		this.modifyByType = modifyByType;
		this.triggeredBy = loginId;
	}

	/**
	 * Returns getResult's JSON, plus an "additionalUserDetails" entry only when the template path
	 * found a password column. A LocalizedException supplies resultMsg; any other exception is
	 * printed and the result is built from whatever state was reached.
	 */
	public JSONObject execute()
	{
		JSONObject resultJSON = new JSONObject();
		Hashtable additionalUserDetails = new Hashtable();
		try
		{
			int vectorSize = headerVector.size();
			// Makes the row the only entry seen by template validation, authorization checks and
			// the result-view range.
			list.add(valuesVector);
			FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
			fcBulkExecuteFormBean.initBean(loginId,domainName,null,templateCategoryId,rb);
			// The bean may settle the domain during initBean, so later calls use its value instead
			// of the constructor's.
			domainName = fcBulkExecuteFormBean.getDomainName();
			Long objectCreationId=  fcBulkExecuteFormBean.getObjectCreationId();
			Long defaultLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
			// Header names are rejected before any other work. This early return carries errorMsg
			// and sets errorOccured to true.
			JSONObject statusObj = FcValidation.validateAPIAttrNames(headerVector,rb);
			if(!statusObj.getBoolean("status")){
				resultMsg = statusObj.getString("errorMsg");
				errorOccured = true;
				return getResult();
			}
			// Besides checking the row, isValidInput stores it under objectCreationId, the id the
			// template workflow then runs on. On failure only resultMsg is set and errorOccured
			// keeps its inherited value.
			if(isValidInput(headerVector,objectCreationId,fcBulkExecuteFormBean))
			{
				if(modifyByType.equalsIgnoreCase("modify_by_template"))
				{
					fcBulkExecuteFormBean.setStartIndex(1);
					IMgmtListener listener = fcBulkExecuteFormBean.getIMgmtListener();

					// Reads a status-updater class name from the configuration row with RVC_ID
					// 201, builds it by reflection and registers it under this generation id. The
					// class needs a public no-argument constructor; otherwise the exception falls
					// to the generic catch.
					Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration","RVC_ID"),201,0);
					DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
					Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
					String dynamicHandlerClassName = (String)rvcDataRow.get("CLASS_NAME");
					StatusUpdater statusUpdater =(StatusUpdater)Class.forName(dynamicHandlerClassName.trim()).newInstance();
					FcBulkLayoutController.getInstance().addStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId(), statusUpdater);
					FcIamApps fcIamApps = fcBulkExecuteFormBean.getIamApps();
					((FcMgmtListener)listener).setModuleUsed(module);
					((FcMgmtListener)listener).setActionName(actionName);
					((FcBulkUserModificationListener)listener).setDelegationCheckNeeded(isDelegationCkeckNeeded);
					((FcBulkUserModificationListener)listener).setToAudit(toAudit);
					if(triggeredBy != null){
						((FcBulkUserModificationListener)listener).setTriggeredBy(triggeredBy);
					}
					listener.doBulkActionForWorkFlow(rb,null,templateCategoryId,objectCreationId,domainName,fcIamApps,loginId,301L);
					// The workflow runs asynchronously, so this thread sleeps in 100 ms steps
					// until the listener reports completion. An interruption ends in the generic
					// catch.
					while(!listener.getIsCompleted()) {
						Thread.sleep(100);
					}
					// Reads result view 203 for this generation id, ranged to the single row. The
					// first row's key 604 gives the message, and key 612, when present, is
					// returned as "password".
					FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
					RVReqParams reqParams = new RVReqParams();
					reqParams.setRange(list.size());
					reqParams.setLoginId(loginId);
					reqParams.setRvId(203);
					reqParams.setGenerationId(objectCreationId);
					bucResultObj.initDataSource(rb, reqParams, null, false, false);
					ArrayList resultList = (ArrayList) bucResultObj.getTableData();
					// getCreationStatus replaces the "FAILED" default. errorOccured is cleared
					// only for "SUCCESS" in any case; otherwise it keeps its inherited value.
					String status = "FAILED";
					ArrayList columnList = bucResultObj.getColumnList();
					HashMap hash = (HashMap) resultList.get(0);
					resultMsg = (String)hash.get(604);
					if(hash.containsKey(612)){
						additionalUserDetails.put("password",hash.get(612));
					}
					resultMsg = CommonUtil.htmlDeEscape(resultMsg);
					status = bucResultObj.getCreationStatus(objectCreationId);
					if(status.equalsIgnoreCase("SUCCESS")){
						errorOccured = false;
					}
				}
				else{
					Boolean isAppendValue = cSVAttributeConfig.has("isAppendMultiValue") ? (Boolean)cSVAttributeConfig.get("isAppendMultiValue"): false;
					Boolean isClearValue = cSVAttributeConfig.has("isClearEmptyValue") ? (Boolean)cSVAttributeConfig.get("isClearEmptyValue"): false;
					// Missing id or name arrays become null here instead of empty arrays.
					String[] attributeList = cSVAttributeConfig.has("totalAttrIds") ? toStringArray((JSONArray)cSVAttributeConfig.get("totalAttrIds")): null;
					String[] customAttrs = cSVAttributeConfig.has("customAttrs") ? toStringArray(cSVAttributeConfig.get("customAttrs")): null;
					// The merged list holds the ids used to fetch attribute properties; custom
					// attribute names are folded in by ReportAttributesUtil.
					attributeList = ReportAttributesUtil.getUpdatedAttributeList(attributeList, customAttrs);

					ArrayList<Hashtable> totalAttributeProps= ReportAttributesUtil.getAttributeProps(attributeList,"ATTRIB_ID",null);
					String[] validSelectedIds = cSVAttributeConfig.has("modAttrIds") ? toStringArray(cSVAttributeConfig.get("modAttrIds")): null;
					// modAttrNames come first, then customAttrs in order, e.g. ["title"] and
					// ["extensionAttribute1"] give ["title","extensionAttribute1"].
					String[] validSelectedNames = cSVAttributeConfig.has("modAttrNames") ? toStringArrayAndAppend(cSVAttributeConfig.get("modAttrNames"),cSVAttributeConfig.get("customAttrs")): null;
					String[] validSelectedValues = cSVAttributeConfig.has("searchAttrNames") ? toStringArray(cSVAttributeConfig.get("searchAttrNames")): null;

					// List copies, so getUserValues and getCustomValues can use contains and index
					// lookups.
					ArrayList customAttrsList = new ArrayList(Arrays.asList(customAttrs));
					ArrayList validSelectedIdsList = new ArrayList(Arrays.asList(validSelectedIds));

					CSVUserListener listener = new CSVUserListener(loginId);
					ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
					Hashtable templateUserDetails = new Hashtable();
					Hashtable userDetails = new Hashtable();
					// The single user gets index 1, standard attribute tables under USER_VALUES
					// and custom attribute values under CUSTOM_VALUES.
					Long userIndex = 1l;
					userDetails.put("USER_INDEX",userIndex);
					userDetails.put("USER_VALUES",getUserValues(totalAttributeProps,customAttrsList,validSelectedIdsList));
					userDetails.put("CUSTOM_VALUES",getCustomValues(customAttrsList,validSelectedNames,isClearValue));
					userDetailsList.add(userDetails);
					Integer reportId = ReportsUtil.MODIFY_USER_BY_CSV;
					// When the audit marks the action as coming from a webhook, the single-user
					// modification report id is used instead of the CSV report id.
					if(toAudit.containsKey("admp.orchestration.action.modify_by") && toAudit.get("admp.orchestration.action.modify_by").equals("admp.orchestration.action.modify_by_webhook")){
						reportId = ReportsUtil.SINGLE_USER_MODIFICATION_REPORT_ID;
					}
					listener.init(reportId, null, domainName, userDetailsList, anchorLDAP, null, null,
							anchorLDAPValue,null);
							listener.setValidSelected(validSelectedNames);
							listener.setValidSelectedValues(validSelectedValues);
							listener.setAdvancedOptions(isAppendValue.toString(), isClearValue.toString());
							listener.setToAudit(toAudit);
							listener.setMode("admp.common.text.orchestration");
							listener.rb = rb;

							//Get system user info
							String hostIdInfo = System.getProperty("user.name");
							listener.setHostId(hostIdInfo);

							// modifyUser works asynchronously, so the thread polls every 100 ms
							// until the listener is done.
							listener.modifyUser();
							while(!listener.isCompleted()) {
								Thread.sleep(100);
							}
							Properties prop = listener.getStatusProp();
							auditId = listener.getAuditId();
							// Failure means CREATION_STATUS is SEVERE or WARNING (any case), or
							// CREATION_MESSAGE contains "80071392"; anything else, including a
							// missing status, counts as success.
							if((prop.containsKey("CREATION_STATUS") && prop.get("CREATION_STATUS").toString().equalsIgnoreCase("SEVERE")) || (prop.containsKey("CREATION_STATUS") && prop.get("CREATION_STATUS").toString().equalsIgnoreCase("WARNING")) || (prop.containsKey("CREATION_MESSAGE") && prop.get("CREATION_MESSAGE").toString().contains("80071392"))){
								errorOccured = true;
							}
							else{
								errorOccured = false;
							}
							resultMsg = (String) prop.get("CREATION_MESSAGE");
				}
			}
		}
		catch(LocalizedException e){
			resultMsg = e.getMessage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		resultJSON = getResult();
		if(!additionalUserDetails.isEmpty()){
			resultJSON.putOnce("additionalUserDetails",additionalUserDetails);
		}
		return resultJSON;
	}
	
	/**
	 * Builds a map from each custom attribute name to its list of values. "removememberOf" (any
	 * case) is split on ";" by getValuesList; any other name takes the single value at its header
	 * position.
	 */
	private Hashtable getCustomValues(ArrayList customAttrsList,String[]validSelectedNames,Boolean isClearValue) throws LocalizedException {
		Hashtable customValues = new Hashtable();
		if(customAttrsList.size()>0) {
			List<String> arrayList = new ArrayList<>(Arrays.asList(validSelectedNames));
			ArrayList valuesList=null;
			for(int i=0;i<customAttrsList.size();i++) {
				valuesList = new ArrayList();
				String lDAPName = customAttrsList.get(i).toString();
				if(customAttrsList.get(i).toString().equalsIgnoreCase("removememberOf")) {
					valuesList = getValuesList(lDAPName);
				}
				else {
					try {
						// indexOf is case-sensitive and returns -1 for an absent header, and
						// Vector.get(-1) throws ArrayIndexOutOfBoundsException, which is reported
						// as file_modified.
						Object value = valuesVector.get(headerVector.indexOf(lDAPName));
						boolean canAdd = true;
						if(value instanceof String) {
							if(((String)value).isEmpty()) {
								// An empty value is left out of the map entirely unless
								// isClearValue is true; in that case the name is stored with an
								// empty list.
								if(isClearValue==false) {
									continue;
								}
								canAdd = false;
							}
						}
						if(canAdd) {
							valuesList.add(valuesVector.get(headerVector.indexOf(lDAPName)));
						}
					}
					catch(ArrayIndexOutOfBoundsException e) {
						throw new LocalizedException("admp.orch.modify_by_csv.file_modified");
					}
				}
				customValues.put(lDAPName, valuesList);
				arrayList.add(lDAPName);
			}
			validSelectedNames = arrayList.toArray(new String[arrayList.size()]);
		}
		return customValues;
	}

	/**
	 * Returns a copy of each attribute's property table for the anchor attribute, the custom
	 * attributes and the selected ids, each with ATTRIB_VALUE filled from the row. An attribute
	 * whose header is absent is left out, except multi-valued ones, which get an empty list.
	 */
	private ArrayList<Hashtable> getUserValues(ArrayList<Hashtable> totalAttributeProps,ArrayList customAttrsList,ArrayList validSelectedIdsList) throws LocalizedException
	{
		ArrayList<Hashtable> userValues = new ArrayList<Hashtable>();
		for (int i = 0; i < totalAttributeProps.size(); i++) {
			Hashtable attributeProp =  totalAttributeProps.get(i);
			// The copy is updated, so the property tables returned by ReportAttributesUtil stay
			// unchanged.
			Hashtable updatedAttributeProp = (Hashtable) attributeProp.clone();
			Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
			String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
			String lDAPName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
			Integer attribID = (Integer) attributeProp.get("ATTRIB_ID");
			Long dataHandlerType = (Long) attributeProp.get("DATA_HANDLER_TYPE");
			ArrayList valuesList = new ArrayList();
			// Selected ids arrive as strings from JSON, so the integer id is compared in string
			// form.
			if(lDAPName.equalsIgnoreCase(anchorLDAP) || customAttrsList.contains(lDAPName) || validSelectedIdsList.contains(attribID.toString())) {
				// Multi-valued attributes, the REMOVE_MEMBER_OF column or RELATIONAL_TYPE 1, get a
				// list and an ATTRIB_VALUE_COUNT, e.g. "g1;g2" gives two values and a count of 2.
				if(columnName.equalsIgnoreCase("REMOVE_MEMBER_OF") || relationalType.equals(1)) {
					valuesList = getValuesList(lDAPName);
					updatedAttributeProp.put("ATTRIB_VALUE", valuesList);
					updatedAttributeProp.put("ATTRIB_VALUE_COUNT", new Long(valuesList.size()));
				}
				else {
					try {
						int index = -1;
						// Unlike indexOf in getValuesList, header names are matched here in any
						// case.
						for(int j = 0; j < headerVector.size(); j++)
						{
							String ldapName = (String)headerVector.get(j);
							if(ldapName.equalsIgnoreCase(lDAPName))
							{
								index = j;
								break;
							}
						}
						if(index == -1)
						{
							continue;
						}
						valuesList.add(valuesVector.get(index));
						updatedAttributeProp.put("ATTRIB_VALUE", valuesVector.get(index));
						if(dataHandlerType.longValue() == 9l) {
							//is date attr
							String userValue = valuesVector.get(index).toString().toUpperCase();
							// The value is taken as a generalized time only when its first "Z" is
							// its last character. It is parsed as yyyyMMddHHmmss.S after dropping
							// the Z and rewritten as yyMMddHHmmss plus "Z", dropping the century
							// and the fraction.
							if(userValue!=null && userValue.contains("Z") && userValue.indexOf("Z") == userValue.length() -1) {
								try {
									DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.S");
									Date date = dateFormat.parse(userValue.replace("Z",""));
									DateFormat ldapSearchDateFormat = new SimpleDateFormat("yyMMddHHmmss");
									updatedAttributeProp.put("ATTRIB_VALUE",ldapSearchDateFormat.format(date)+"Z");
								}
								catch(ParseException pe) {
									pe.printStackTrace();
								}
								catch(Exception e) {
									e.printStackTrace();
								}
							}
							else if(userValue!=null && !userValue.equalsIgnoreCase("")) {
								try {
									Long longValue = Long.valueOf(userValue);
									DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
									updatedAttributeProp.put("ATTRIB_VALUE",dateFormat.format(new Date(DateTimeUtil.getSystemTimeFromFileTime(longValue).longValue()))+"Z");
								} catch(NumberFormatException pe){
									pe.printStackTrace();
								}
								catch(Exception e){
									e.printStackTrace();
								}

							}
						}
					}
					catch(ArrayIndexOutOfBoundsException e) {
						throw new LocalizedException("admp.orch.modify_by_csv.file_modified");
					}
				}
				userValues.add(updatedAttributeProp);
			}
		}
		return userValues;
	}

	/**
	 * Case-sensitive header lookup. An absent header or an empty value gives an empty list;
	 * otherwise the value is split on ";", e.g. "a;b;" gives [a, b], since String.split drops
	 * trailing empty strings.
	 */
	private ArrayList getValuesList(String lDAPName) {
		String[] valuesArray;
		ArrayList valuesList=new ArrayList();
		int index = headerVector.indexOf(lDAPName);
		if(index !=-1) {
			String value = (String) valuesVector.get(index);
			if(!value.equals("")) {
				valuesArray = value.split(";");
				valuesList = new ArrayList(Arrays.asList(valuesArray));
			}
		}
		return valuesList;
	}

	/**
	 * Reads values by the attribute's position i in totalAttributeProps, not by header name, so it
	 * expects valuesVector in the same order as the property list.
	 */
	private ArrayList<Hashtable> getUserDetailsList(ArrayList<Hashtable> totalAttributeProps,Vector headerVector,Vector valuesVector,ArrayList validSelectedIds,ArrayList customAttrs) {
		ArrayList<Hashtable> details = new ArrayList<>();
		for (int i = 0; i < totalAttributeProps.size(); i++) {
			Hashtable attributeProp =  totalAttributeProps.get(i);
			Hashtable updatedAttributeProp = (Hashtable) attributeProp.clone();
			Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
			String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
			String lDAPName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
			String attribID = (String) attributeProp.get("ATTRIB_ID");
			if(customAttrs.contains(lDAPName) || validSelectedIds.contains(attribID)) {
				if(columnName.equalsIgnoreCase("REMOVE_MEMBER_OF") || relationalType.equals(1)) {
					ArrayList valuesList = new ArrayList(Arrays.asList(((String) valuesVector.get(i)).split(";")));
					updatedAttributeProp.put("ATTRIB_VALUE", valuesList);
					updatedAttributeProp.put("ATTRIB_VALUE_COUNT", new Long(valuesList.size()));
				}
				else {
					updatedAttributeProp.put("ATTRIB_VALUE", valuesVector.get(i));
				}
				details.add(updatedAttributeProp);
			}
		}
		return details;
	}

	/**
	 * The argument must be a JSONArray; each element is read with getString into a new array of
	 * the same length.
	 */
	public static String[] toStringArray(Object object) {
		JSONArray jArray = ((JSONArray) object);
		String[] returnArray = new String[jArray.length()];
		for(int i = 0; i < jArray.length(); i++) {
			returnArray[i] = jArray.getString(i);
		}
		return returnArray;
	}

	/**
	 * Concatenates two JSON arrays, with no third array, e.g. ["a"] and ["b","c"] give
	 * ["a","b","c"].
	 */
	public static String[] toStringArrayAndAppend(Object object1,Object object2) {
		return toStringArrayAndAppend(object1,object2,null);
	}
	/**
	 * Result length is the sum of the lengths. The second loop fills the slots after the first
	 * array, and the third array, only when given, fills the rest.
	 */
	public static String[] toStringArrayAndAppend(Object object1,Object object2,Object object3) {
		JSONArray jArray1 = ((JSONArray) object1);
		JSONArray jArray2 = ((JSONArray) object2);
		JSONArray jArray3 = new JSONArray();
		int jsonArray3Length = 0;
		if(object3!=null) {
			jArray3 = ((JSONArray) object3);
			jsonArray3Length = jArray3.length();
		}
		int totalLength = jArray1.length()+jArray2.length()+jsonArray3Length;
		int array1Length = jArray1.length();
		String[] returnArray = new String[totalLength];
		for(int i = 0; i < array1Length; i++) {
			returnArray[i] = jArray1.getString(i);
		}
		int j = 0;
		for(int i=jArray1.length();i < totalLength - jsonArray3Length;i++) {
			returnArray[i] = jArray2.getString(j);
			j++;
		}
		if(object3!=null) {
			int object3Iterator=0;
			for(int i=jArray1.length()+jArray2.length(); i< totalLength; i++) {
				returnArray[i] = jArray3.getString(object3Iterator);
				object3Iterator++;
			}
		}
		return returnArray;
	}

	/**
	 * Validates the header row and the values of the input.
	 * @param headerVector  - header row
	 * @param objectCreationId - represents generation ID
	 * @param fcBulkExecuteFormBean - bean of the current bulk execution
	 * @return true if the input is valid
	 */

	private boolean isValidInput(Vector headerVector,Long objectCreationId,FcBulkExecuteFormBean fcBulkExecuteFormBean)
	{
		// Checks run in a fixed order and the first failure sets resultMsg and returns false. The
		// last step also stores the row under objectCreationId.
		boolean isValidInput = true;
		String error;
		HashMap ouAndExcludeMap = null;

		int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"templateName");
		boolean isTemplateNameHeaderAvailable = false;

		if(templateNameHeaderIndex!=-1)
		{
			isTemplateNameHeaderAvailable = true;
			// A templateName column is checked for every row; an invalid template is reported
			// before an unauthorized one.
			JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex,list,templateCategoryId,loginId,domainName, rb);
			if(layoutAuthorizationDetails.has("inValid") && layoutAuthorizationDetails.getBoolean("inValid"))
			{
				String templateName = layoutAuthorizationDetails.getString("templateName");
				error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_valid"), templateName);
				resultMsg = error;
				return false;
			}
			// Only the presence of the unAuthorized key is tested, not its value.
			if(layoutAuthorizationDetails.has("unAuthorized"))
			{
				String templateName = layoutAuthorizationDetails.getString("templateName");
				error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_authorized"), templateName);
				resultMsg = error;
				return false;
			}
		}

		// Attributes that refer to other directory objects. authOrig and unauthOrig values are
		// checked as members; the others are checked as users within the operator's authorized
		// OUs.
		String[] csvHeaders = {"manager","authOrig","unauthOrig","altRecipient","publicDelegates"};
		error = "";

		// Maps the current domain to the OUs this login may manage, as isAuthorizedUser expects.
		Hashtable domainOUList = new Hashtable();
		domainOUList.put(domainName,HDTDomainHandler.getAuthorizedOUList(domainName,loginId,false));

		for(int headers=0;headers<csvHeaders.length && error.equals("");headers++)
		{
			int headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,csvHeaders[headers]);

			if(headerIndex!=-1)
			{

				if(csvHeaders[headers].equalsIgnoreCase("authOrig") || csvHeaders[headers].equalsIgnoreCase("unauthOrig"))
				{
					JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(headerIndex,list,null,fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId);
					boolean isAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
					if(!isAuthorized)
					{
						String memberName = objectAuthorizationDetails.getString("memberName");
						resultMsg = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"),memberName);
						return false;
					}
				}

				else
				{
					JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex,list,null,domainOUList,false,loginId,null);
					boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
					if(!isAllUsersAuthorized)
					{
						String memberName = userAuthorizationDetails.getString("userName");
						resultMsg = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"),memberName);
						return false;
					}
				}
			}
		}

		// These columns must be "true" or "false" in any case; any other text fails with the
		// column's header name.
		String[] checkBoxAttributes = {"preventDeletion","managerCanUpdateMembers","msExchPoliciesExcluded"};

		for(int i=0;i<checkBoxAttributes.length;i++)
		{
			int index = FcExecuteFormFlow.getLdapNameIndex(headerVector,checkBoxAttributes[i]);
			if(index != -1){
				for (Vector vector : list) {
					String value = vector.get(index).toString();
					if(!( value.toString().equalsIgnoreCase("true") || (value.toString().equalsIgnoreCase("false") ))){
						resultMsg = MessageFormat.format(rb.getString("admp.orch.error_code.incorrect_value"), headerVector.get(index));
						return false;
					}
				}
			}
		}
		String[] tsAttributes = {"tsDeviceClientDrives","tsDeviceClientPrinters","tsDeviceClientDefaultPrinter"};
		// These columns accept only the exact strings "0" or "1".
		for(int i=0;i<tsAttributes.length;i++)
		{
			int index = FcExecuteFormFlow.getLdapNameIndex(headerVector,tsAttributes[i]);
			if(index != -1){
				for (Vector vector : list) {
					String value = vector.get(index).toString();
					if((value.equalsIgnoreCase("0") || (value.equalsIgnoreCase("1")))){

					}else{
						error = MessageFormat.format(rb.getString("admp.orch.error_code.incorrect_value"), tsAttributes[i]);
						resultMsg = error;
						return false;
					}
				}
			}
		}

		int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"OUName");

		if(OUNameHeaderIndex!=-1)
		{
			ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
			// OU names are checked only when the login has a non-empty OU list; otherwise the
			// OUName column passes unchecked.
			if(ouList!=null && !ouList.isEmpty())
			{
				String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex,list,ouList,defaultDomainNamingContext);
				boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");

				if(!isAllOusAuthorized)
				{
					String ouName = OUNameAuthorizationDetails.getString("ouName");
					error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName);
					resultMsg = error;
					return false;
				}

			}
		}

		int memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"memberOf");

		if(memberOfHeaderIndex!=-1)
		{
			// Every group named in the memberOf column must be one this login may manage in the
			// current workflow mode.
			JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex,list,loginId,domainName,fcBulkExecuteFormBean.getIsWorkFlowMode());

			boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");

			if(!isAllGroupsAuthorized)
			{
				String groupName = groupAuthorizationDetails.getString("groupName");
				error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.group_name_is_not_authorized"), groupName);
				resultMsg = error;
				return false;
			}
		}

		int accountExpiresIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,"accountExpires");

		if(accountExpiresIndex!=-1)
		{
			for (Vector vector : list) {
				String value = vector.get(accountExpiresIndex).toString();
				Object valueOfString = value;
				// FcValidation returns an empty string when the value is acceptable; any other
				// text becomes the failure message.
				String errorMsg = FcValidation.doAccountExpiresvalidation(valueOfString, rb);
				if(!errorMsg.isEmpty())
				{
					resultMsg = errorMsg;
					return false;
				}
			}
		}

		try{
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			JSONObject errorDetailsObj=new JSONObject();
			// Passed as false; the authorization checks run earlier in this method.
			boolean checkAuthroziation=false;
			boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId,null,dataObj,errorDetailsObj,headerVector,list,templateCategoryId,loginId,rb,domainName,isTemplateNameHeaderAvailable,templateNameHeaderIndex,fcBulkExecuteFormBean.getDefaultLayoutId(),checkAuthroziation,fcBulkExecuteFormBean.getDPValues());
			if(!status){
				// Joins each entry's "errorMsg" and "error" texts, or plain string entries, with
				// no separator, e.g. {"errorMsg":"A"} and "B" give "AB".
				StringBuffer finalStatus = new StringBuffer();
				JSONArray errorDetailsArray=errorDetailsObj.getJSONArray("errorMsg");
				if(errorDetailsArray!=null && errorDetailsArray.length()>0)
				{
					for(int i = 0;i<errorDetailsArray.length();i++)
					{
						Object value = errorDetailsArray.get(i);
						if(value instanceof JSONObject)
						{
							JSONObject errorObject = (JSONObject)value;
							if(errorObject.has("errorMsg"))
							{
								finalStatus.append((String)errorObject.get("errorMsg"));
							}
							if(errorObject.has("error"))
							{
								finalStatus.append((String)errorObject.get("error"));
							}
						}
						else if(value instanceof String)
						{
							finalStatus.append(value.toString());
						}
					}
				}
				resultMsg = finalStatus.toString();
				return false;
			}
			// Row-level validation errors stored for this generation id are read back from result
			// view 203; key 609 of the first row becomes the message.
			if(FcLayoutViewHandler.isAnyObjectHasValidationError(objectCreationId,-1,-1)){
				FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
				RVReqParams reqParams = new RVReqParams();
				reqParams.setRange(list.size());
				reqParams.setLoginId(loginId);
				reqParams.setRvId(203);
				reqParams.setGenerationId(objectCreationId);
				bucResultObj.initDataSource(rb, reqParams, null, false, false);
				ArrayList resultList = (ArrayList) bucResultObj.getTableData();
				ArrayList columnList = bucResultObj.getColumnList();
				int i=0;
				if(i<resultList.size()){
					HashMap hash = (HashMap) resultList.get(i);
					resultMsg = (String)hash.get(609);
					return false;
				}
			}
		}catch(DataAccessException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Needed by the CSV path, where it decides which attribute always goes into USER_VALUES.
	 */
	public void setAnchorLDAP(String anchorLDAP) {
		this.anchorLDAP = anchorLDAP;
	}
	/**
	 * Must be set before execute runs the CSV path, which reads it without a null check.
	 */
	public void setCSVAttributeConfig(JSONObject cSVAttributeConfig) {
		this.cSVAttributeConfig = cSVAttributeConfig;
	}
	public void setAnchorLDAPValue(String adValue) {
		this.anchorLDAPValue = adValue;
	}
}

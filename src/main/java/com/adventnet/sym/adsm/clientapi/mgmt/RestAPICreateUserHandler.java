/*
 * Creates user objects in a domain from REST API input by passing each user record, one at a time,
 * through the bulk layout-creation machinery as a single-row CSV. A caller first runs
 * checkAuthorization. On failure, fillResultFormat records why. Otherwise one of the
 * commitAPIRequest overloads runs processSingleUser per record and appends a status object to
 * outputFormat. The first 26 results are also copied into currentStatus under the instance lock,
 * so getClonedStatus can give another thread a snapshot while processing goes on.
 * getFormattedResult returns everything accumulated.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.RestAPIAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.integration.GenericData;
import com.adventnet.sym.adsm.common.webclient.layout.FcBUCResultsDataSource;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPICreateUserHandler
{
	/**
	 * Replaced with the bean's status object on every processSingleUser call. setErrorMsg declares
	 * a local of the same name and does not touch this field.
	 */
	JSONObject currentCSVStatusObj = new JSONObject();
	ADMPAuthObject authObject = null;

	/**
	 * Set only by checkAuthorization, when the domain lookup yields no properties.
	 * fillResultFormat reads it to choose between the domain-not-configured message and "Access
	 * Denied".
	 */
	boolean invalidDomain = false;
    /**
     * Never changed in this class, so it stays true. It gates the feature-count increment made
     * after a successful creation.
     */
    boolean isLicenseRestricted = true;
	/**
	 * Holds at most the first 26 per-user results. Writes and reads happen inside
	 * synchronized(this) so getClonedStatus sees whole entries.
	 */
	JSONArray currentStatus = new JSONArray();
	/**
	 * Receives every per-user result plus any error entries from setErrorMsg and fillResultFormat,
	 * in the order they are produced.
	 */
	JSONArray outputFormat = null;
	AdventNetResourceBundle rb=null;
	/**
	 * May be overwritten with the bean's domain name during processSingleUser, and later checks
	 * and error messages use that value.
	 */
	String domainName="";
	Long loginId = null;

	/**
	 * The RestAPIAuthObject built from loginId supplies the domain-to-action map that
	 * checkAuthorization tests against.
	 */
	public RestAPICreateUserHandler(String domain, Long loginId, AdventNetResourceBundle bundle) throws Exception
	{
		this.domainName = domain;
		this.loginId = loginId;
		this.rb = bundle;
		this.authObject = new RestAPIAuthObject(loginId);
		outputFormat = new JSONArray();
	}

    /**
     * Returns true only when the domain has stored details and the login's delegation map allows
     * the create-user action on it. Any exception is printed and yields false.
     */
    public boolean checkAuthorization()
    {
    	boolean isAuthorized = false;
        try
        {
        	Properties domainProp = DomainUtil.getDomainDetails(domainName);
			if(domainProp.isEmpty())
			{
				invalidDomain = true;
				return false;
			}
        	Hashtable domainVsIds = authObject.getDomainActionMap();
        	isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.CREATE_USER_ACTION_ID);
        }
        catch (Exception e)
        {
			e.printStackTrace();
		}

        return isAuthorized;
    }

    /**
     * Each array element must be a JSONObject. A null result from processSingleUser becomes a
     * generic SEVERE entry. An exception ends the loop and adds one generic error, keeping the
     * results already appended. Example: 30 users give 30 entries in outputFormat but only 26 in
     * currentStatus.
     */
    public void commitAPIRequest(JSONArray userDetails)
    {
    	try
    	{
	    	for(int userCounter=0;userCounter<userDetails.length();userCounter++)
	    	{
				JSONObject userDataJSON = userDetails.getJSONObject(userCounter);
				JSONObject resultJson = processSingleUser(userDataJSON);
				if(resultJson == null)
				{
					resultJson = new JSONObject();
					resultJson.put("statusMessage",rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
					resultJson.put("status","SEVERE");
				}
				outputFormat.put(resultJson);
				
				// Indices 0 to 25 pass this test, which caps the polled snapshot at 26 entries
				// however many users are sent.
				if(userCounter < 26) {
					synchronized(this)  {
						currentStatus.put(resultJson);
					}
				}
	    	}
    	}
    	catch(Exception ee)
    	{
    		setErrorMsg(rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
    		ee.printStackTrace();
    	}
    }

    /**
     * Same flow as the JSONArray overload. It also copies the container's template name into each
     * record, so the templateName check in processSingleUser applies. Each record's status message
     * and success flag are written back onto it.
     */
    public void commitAPIRequest(GenericData userData)
    {
    	try
    	{
    		ArrayList<GenericData.GenericDataRecord> records = userData.getRecords();
			for(int i=0; i<records.size(); i++)
	    	{
				GenericData.GenericDataRecord record = records.get(i);
				JSONObject userDataJSON = record.toJSONObject();
				userDataJSON.put("templateName", userData.getTemplateName());
				
				JSONObject resultJson = processSingleUser(userDataJSON);
				if(resultJson == null)
				{
					resultJson = new JSONObject();
					resultJson.put("statusMessage",rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
					resultJson.put("status","SEVERE");
				}
				outputFormat.put(resultJson);
				
				if(i < 26) {
					synchronized(this)  {
						currentStatus.put(resultJson);
					}
				}
				// Only a status of SEVERE (any case) marks the record failed. Any other value,
				// such as SUCCESS, marks it successful.
				record.setStatus((String) resultJson.get("statusMessage"));
				if(((String) resultJson.get("status")).equalsIgnoreCase("SEVERE"))
				{
					record.setIsExecutionSuccess(false);
				}
				else
				{
					record.setIsExecutionSuccess(true);
				}
	    	}
    	}
    	catch(Exception ee)
    	{
    		setErrorMsg(rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
    		ee.printStackTrace();
    	}
    }

    /**
     * Turns one JSON record into a header vector and a one-row value list, the shape the CSV bulk
     * code expects. It then checks attribute names, template, OU and groups in that order,
     * returning the first failure as SEVERE. Next it stores the rows, rejects validation errors,
     * runs the bulk action and reads back the first result row. Any exception, including a
     * non-string value failing the cast, returns null.
     */
    private JSONObject processSingleUser(JSONObject userDataJSON)
    {
    	try {

    		Vector headerVector= new Vector();
			Vector valuesVector = new Vector();
			int headerSize = 0;
			ArrayList<Vector> list = new ArrayList<Vector>();
			Iterator itr  = userDataJSON.keys();
			// Header and value are appended in the same iteration, so position i in both vectors
			// describes one attribute, as a CSV column does.
			while(itr.hasNext())
			{
				String header  = (String)itr.next();
				String value = (String)userDataJSON.get(header);
				headerVector.add(header);
				valuesVector.add(value);
			}
			headerSize = headerVector.size();
			list.add(valuesVector);
			// A fresh bean is initialised for each record, and the ids read from it key the rows
			// stored and read back below.
			FcBulkExecuteFormBean fcBulkExecuteFormBean  = new FcBulkExecuteFormBean();
			fcBulkExecuteFormBean.initBean(loginId, domainName, authObject, null, rb);
			currentCSVStatusObj = fcBulkExecuteFormBean.getCurrentCSVStatusObj();
	    	Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
			domainName = fcBulkExecuteFormBean.getDomainName();
			Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
			Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
			
			

			JSONObject statusObj = FcValidation.validateAPIAttrNames(headerVector, rb);
			if(!statusObj.getBoolean("status"))
			{
				JSONObject resultJson = new JSONObject();
				resultJson.put("statusMessage",statusObj.getString("errorMsg"));
				resultJson.put("status","SEVERE");
				return resultJson;
			}
			// An index of -1 means no templateName key. The template check is then skipped, and
			// isTemplateNameHeaderAvailable stays false for the creation call.
			int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
			boolean isTemplateNameHeaderAvailable = false;
			if(templateNameHeaderIndex != -1)
			{
				isTemplateNameHeaderAvailable = true;
				JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex, list, templateCategoryId,loginId, domainName, rb);
				if(layoutAuthorizationDetails.has("inValid") && layoutAuthorizationDetails.getBoolean("inValid"))
				{
					String templateName = layoutAuthorizationDetails.getString("templateName");
					String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_valid"), templateName);
					JSONObject resultJson = new JSONObject();
					resultJson.put("statusMessage",error);
					resultJson.put("status","SEVERE");
					return resultJson;
				}	
				if(layoutAuthorizationDetails.has("unAuthorized"))
				{
					// Template Name is not authorized.
					String templateName = layoutAuthorizationDetails.getString("templateName");
					String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_authorized"), templateName);
					JSONObject resultJson = new JSONObject();
					resultJson.put("statusMessage",error);
					resultJson.put("status","SEVERE");
					return resultJson;
				}
			}
			int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
			if(OUNameHeaderIndex != -1)
			{
				// If the login has no authorized OU list (null or empty), the OU check is skipped
				// entirely rather than failing.
				ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);//getting authorized OUs List
				if(ouList != null && ouList.size() != 0)
				{
					String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
					JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, list, ouList, defaultDomainNamingContext);
					boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
					if(!isAllOusAuthorized)
					{
						String ouName = OUNameAuthorizationDetails.getString("ouName");
						String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName);
						JSONObject resultJson = new JSONObject();
						resultJson.put("statusMessage",error);
						resultJson.put("status","SEVERE");
						return resultJson;
					}
				}
			}
			int memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf");
			if(memberOfHeaderIndex != -1)
			{
				JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex, list,  loginId, domainName, fcBulkExecuteFormBean.getIsWorkFlowMode());
				boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
				if(!isAllGroupsAuthorized)
				{
					String groupName = groupAuthorizationDetails.getString("groupName");
					String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.group_name_is_not_authorized"), groupName);
					JSONObject resultJson = new JSONObject();
					resultJson.put("statusMessage",error);
					resultJson.put("status","SEVERE");
					return resultJson;
				}
			}
			DataObject dataObj =  CommonUtil.getPersistence().constructDataObject();
			JSONObject errorDetailsObj = new JSONObject();
			
			// Passed as false to the creation call; the template, OU and group checks above are
			// the ones this path performs itself.
			boolean checkAuthroziation = false;
			boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, null, dataObj, errorDetailsObj,headerVector, list, templateCategoryId, loginId,rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthroziation,fcBulkExecuteFormBean.getDPValues()); 
			
			if(!status)
			{
				// Error texts are joined with no separator. Example: ["A",
				// {"errorMsg":"B","error":"C"}] gives "ABC".
				StringBuffer finalStatus = new  StringBuffer();
				JSONArray errorDetailsArray = errorDetailsObj.getJSONArray("errorMsg");
				if(errorDetailsArray != null && errorDetailsArray.length() > 0)
				{		
					for(int i=0;i<errorDetailsArray.length();i++)
					{
						Object value = errorDetailsArray.get(i);
						if(value instanceof JSONObject)
						{
							JSONObject errorObject = (JSONObject) value;
							if(errorObject.has("errorMsg"))
							{
								finalStatus.append((String) errorObject.get("errorMsg"));
							}
							if(errorObject.has("error"))
							{
								finalStatus.append((String) errorObject.get("error"));
							}
						}
						else if(value instanceof String)
						{
							finalStatus.append(value.toString());
						}
					}
				}
				JSONObject resultJson = new JSONObject();
				resultJson.put("statusMessage",finalStatus.toString());
				resultJson.put("status","SEVERE");
				return resultJson;
			}
			// When a stored row failed validation, the first row of result view 203 for this
			// generation is returned as SEVERE, using the value under key 609 as the message. With
			// no rows, null is returned, and the caller turns that into the generic internal
			// error.
			if(FcLayoutViewHandler.isAnyObjectHasValidationError(objectCreationId,-1,-1))
			{
				FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
				RVReqParams reqParams = new RVReqParams();
				reqParams.setRange(list.size());
				reqParams.setLoginId(loginId);
				reqParams.setRvId(203);
				reqParams.setGenerationId(objectCreationId);
				bucResultObj.initDataSource(rb, reqParams, null,false, false);
				ArrayList resultList =  (ArrayList) bucResultObj.getTableData();
				ArrayList columnList =  bucResultObj.getColumnList();
				for(int counter=0;counter<resultList.size();counter++)
				{
					HashMap hash = (HashMap)resultList.get(counter);
					JSONObject resultJson = new JSONObject();
					for(int index=0;index<columnList.size();index++)
					{
						HashMap details = (HashMap)columnList.get(index);
						Integer visibleId = (Integer)details.get("VISIBLE");
						// Only columns whose VISIBLE value is 2 are copied, keyed by the bundle
						// text for their display name.
						if(visibleId.intValue() == 2)
						{
							String colName =(String)details.get("DISPLAY_NAME");
							Integer colId = (Integer)details.get("COLUMN_ID");
							resultJson.put(rb.getString(colName),(String)hash.get(colId));
						}
					}
					resultJson.put("statusMessage",(String)hash.get(609));
					String creationStatus = "SEVERE";
					resultJson.put("status",creationStatus);
					return resultJson;
				}
				return null;
			}
			// The StatusUpdater class named in result-view configuration 201 is instantiated by
			// reflection. It is registered for this generation before the bulk action starts and
			// removed once the action completes.
			fcBulkExecuteFormBean.setStartIndex(1);
			IMgmtListener listener = fcBulkExecuteFormBean.getIMgmtListener();
			Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), 201, 0);
			DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
			Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
			String dynamicHandlerClassName =(String) rvcDataRow.get("CLASS_NAME");
			StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
			FcBulkLayoutController.getInstance().addStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId(),statusUpdater);
			FcIamApps fcIamApps = fcBulkExecuteFormBean.getIamApps();
			listener.doBulkActionForWorkFlow(rb, fcBulkExecuteFormBean.getCommonContainerName(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getDomainName(),fcIamApps, loginId);
			// wait until the bulk action has finished
			while(!listener.getIsCompleted()){
				Thread.sleep(100);
			}
			FcBulkLayoutController.getInstance().removeStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId());
			FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
			RVReqParams reqParams = new RVReqParams();
			reqParams.setRange(list.size());
			reqParams.setLoginId(loginId);
			reqParams.setRvId(203);
			reqParams.setGenerationId(objectCreationId);
			bucResultObj.initDataSource(rb, reqParams, null,false, false);
			ArrayList resultList =  (ArrayList) bucResultObj.getTableData();
			ArrayList columnList =  bucResultObj.getColumnList();
			// The loop returns on its first pass, so only the first result row is reported. With
			// no rows, control falls through to return null.
			for(int counter=0;counter<resultList.size();counter++)
			{
				HashMap hash = (HashMap)resultList.get(counter);
				JSONObject resultJson = new JSONObject();
				for(int index=0;index<columnList.size();index++)
				{
					HashMap details = (HashMap)columnList.get(index);
					Integer visibleId = (Integer)details.get("VISIBLE");
					if(visibleId.intValue() == 2)
					{
						String colName =(String)details.get("DISPLAY_NAME");
						Integer colId = (Integer)details.get("COLUMN_ID"); //No I18N
						resultJson.put(rb.getString(colName),(String)hash.get(colId));
					}
				}
				resultJson.put("statusMessage",(String)hash.get(604));//No I18N
				// A null creation status is reported as SEVERE. Only a SUCCESS status (any case)
				// adds one to the API user-creation feature count.
				String creationStatus = bucResultObj.getCreationStatus(objectCreationId);
				if(creationStatus == null) {
					creationStatus = "SEVERE";
				}
				resultJson.put("status",creationStatus);//No I18N
				if(isLicenseRestricted && creationStatus.equalsIgnoreCase("SUCCESS")) {
					ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.create_bulk_user_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
				}
				return resultJson;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
    }

    /**
     * Appends a SEVERE entry to outputFormat only, so pollers reading currentStatus do not see it.
     */
    public void setErrorMsg(String errorMsg)
    {
    	JSONObject currentCSVStatusObj = new JSONObject();
    	try
    	{
			currentCSVStatusObj.put("statusMessage", errorMsg);
			currentCSVStatusObj.put("status", "SEVERE");
	    	outputFormat.put(currentCSVStatusObj);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Meant for after checkAuthorization returns false. It reports the unconfigured domain by name
     * when the lookup failed, and "Access Denied" otherwise.
     */
    public void fillResultFormat()
    {
    	JSONObject errorJson= new JSONObject();
    	try{
    	if(invalidDomain){
    		errorJson.put("statusMessage",MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"), domainName));
	}else{
    		errorJson.put("statusMessage","Access Denied");
	}
    	errorJson.put("status","SEVERE");
    	outputFormat.put(errorJson);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

	/**
	 * Serialising and re-parsing under the lock yields an independent copy, so the caller's array
	 * cannot change while commitAPIRequest keeps appending.
	 */
	public JSONArray getClonedStatus() throws Exception {
    	synchronized(this)  {
			String txt = currentStatus.toString();
			JSONArray newStatusObj = new JSONArray(txt);
			return newStatusObj;
		}
	}

    /**
     * Returns the live array itself, so entries appended later also appear to the caller.
     */
    public JSONArray getFormattedResult()
    {
    	return outputFormat;
    }
}

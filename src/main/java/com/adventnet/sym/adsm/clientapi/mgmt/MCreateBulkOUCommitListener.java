/*
 * Creates organizational units in bulk for a mobile or API request. Each JSON object in the
 * "inputFormat" parameter becomes a one-row header/value table and passes through a chain of
 * validations before being handed to the bulk-creation flow. Any failed check appends a SEVERE
 * entry to the inherited outputFormat array and moves on to the next object. A completed run
 * appends one entry per result row read back from result view 203. checkAuthorization stores
 * authObject for the later delegation lookup and sets invalidDomain, which fillResultFormat reads
 * to choose its message.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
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
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *
 * This is used to fill the outputformat according to the result of Create OU
 *
*/
public class MCreateBulkOUCommitListener extends MobileCommitListener{

	/**
	 * Replaced for each input object with the status object of that object's form bean.
	 */
	JSONObject currentCSVStatusObj = new JSONObject();
	/**
	 * Read from the "ADMP_AUTH_OBJECT" request attribute in checkAuthorization; stays null until
	 * that runs.
	 */
	ADMPAuthObject authObject = null;
	/**
	 * Set only when the domain has no configured details; decides which message fillResultFormat
	 * writes.
	 */
	boolean invalidDomain = false;
	/**
	 * Stays 0 unless additionalData carries a usable reqId. Because it is a field, a value parsed
	 * for one object is also passed to the listener for later objects.
	 */
	Long requestId = 0l;
	
	public MCreateBulkOUCommitListener(HttpServletRequest request) throws Exception{
		super(request);		
	}

	/**
	 * Returns false and sets invalidDomain when DomainUtil returns empty properties for
	 * domainName. Otherwise it asks ClientUtil whether the user's domain-to-action map grants the
	 * create-OU action on that domain. Any exception is printed and the result stays false.
	 */
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			Properties domainProp = DomainUtil.getDomainDetails(domainName);
			if(domainProp.isEmpty())
			{   
			    invalidDomain = true;
			    return false;
			}
			Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds,domainName, DelegationUtil.CREATE_OU_ACTION_ID.longValue());
		} catch (Exception e) {
			e.printStackTrace();
		} 
		

		return isAuthorized;
	}

	/**
	 * Handles each input object independently, so an error entry for one object does not stop the
	 * objects after it. Only the API limit, a JSON error or an unexpected exception ends the loop
	 * early.
	 */
	public void commitMobileRequest() throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		try {
			// The parameter must parse as a JSON array. A parse failure raises JSONException,
			// which the outer handler turns into the coded exception.
			String ouDetailsStr = request.getParameter("inputFormat");
			JSONArray ouDetails = new JSONArray(ouDetailsStr);
			for(int ouCounter =0 ;ouCounter<ouDetails.length();ouCounter++){
				// Checked before every object, so objects already handled keep their entries and
				// the method returns with one extra limit error.
				if(hasAPILimitExceeded(APIRequestsCountHandler.CREATE_OU_API_ID)){
					this.setErrorMsg(rb.getString("admp.api.mgmt.api_limit_exceeded"));
					return ;
				}
				
				Vector headerVector = new Vector();
				Vector valuesVector  = new Vector();
				ArrayList<Vector> list = new ArrayList<>();
				JSONObject ouDataJSON = ouDetails.getJSONObject(ouCounter);
				// Each key becomes a header and its value a cell, added together so the two
				// vectors stay aligned. A non-string value fails the String cast and lands in the
				// generic handler. Example: {"OUName":"Sales","description":"x"} gives headers
				// [OUName, description] and row [Sales, x].
				for (Iterator itr = ouDataJSON.keys(); itr.hasNext();) {
					String header = (String)itr.next();
					String value = (String)ouDataJSON.get(header);
					headerVector.add(header);
					valuesVector.add(value);					
				}
				// The list always holds exactly this one row, so the bulk helpers below see a
				// one-line CSV.
				list.add(valuesVector);
				FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
				// Initialises the bean for the OU creation template category. The ids and the
				// local domainName read next come from it, and that local shadows the field for
				// the rest of the iteration.
				fcBulkExecuteFormBean.initBean(request, FcExecuteActionConstants.ouCreationTemplateCategoryId,this.domainName);
				this.currentCSVStatusObj = fcBulkExecuteFormBean.getCurrentCSVStatusObj();
				Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
				String domainName = fcBulkExecuteFormBean.getDomainName();
				Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
				Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
				// Attribute names are checked first; an unknown header stops this object before
				// any directory lookup.
				JSONObject statusObj = FcValidation.validateAPIAttrNames(headerVector, rb);				
				if (!statusObj.getBoolean("status")) {
					this.setErrorMsg(statusObj.getString("errorMsg"));	
					continue;					
				}
				
				boolean isTemplateNameHeaderAvailable = false;
				// The templateName column is optional. When present, the template must exist and
				// be authorized for loginId, and its index is passed on to
				// addObjectDetailsForCreation.
				int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
				if(templateNameHeaderIndex != -1){
					isTemplateNameHeaderAvailable = true;
					
					JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex, list, templateCategoryId, loginId, domainName, rb);
					if(layoutAuthorizationDetails.has("inValid") && layoutAuthorizationDetails.getBoolean("inValid")){						
						String templateName = layoutAuthorizationDetails.getString("templateName");	
						String error=MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_valid"), templateName);
						this.setErrorMsg(error);
						continue;
					}
					if(layoutAuthorizationDetails.has("unAuthorized"))
					{
						String templateName = layoutAuthorizationDetails.getString("templateName");		
						String error=MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_authorized"), templateName);
						this.setErrorMsg(error);
						continue;
					}
				}
				
				// Delegated OUs and exclusions for the create-OU action, used only by the OU name
				// check below.
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.CREATE_OU_ACTION_ID, authObject);
					
				//Validating OU names
				int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
				// The OU name check runs only when the column is present and getOUList returns a
				// non-empty list; a null or empty list skips it.
				if(OUNameHeaderIndex != -1){
					ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
					if(ouList != null && ouList.size() != 0)
					{
						String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
						JSONObject OUNameAuthorizationDetails  = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, list, ouList, defaultDomainNamingContext, false, true, ouAndExcludeMapForAction);
						boolean isAllOusAuthorized =  OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
						if (!isAllOusAuthorized) {
							String ouName = OUNameAuthorizationDetails.getString("ouName");
							String error=MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName);
							this.setErrorMsg(error);	
							continue;
						}
					}	
					
				}
				
				// A null or empty status object counts as failure with the DN-or-sAMAccountName
				// message. A non-empty one without ERROR_KEY lets the object continue.
				JSONObject statusObject = FcLayoutAuth.convertNameToDN(list, headerVector, domainName, loginId, true);
				if(statusObject != null && statusObject.length() != 0){
					if(statusObject.has("ERROR_KEY"))
					{
						StringBuilder msg = new StringBuilder();
						// ERROR_KEY_PARAMS is expected to hold an Object[] used as the format
						// arguments for the ERROR_KEY message.
						Object []params =(Object[])( Object[])statusObject.get("ERROR_KEY_PARAMS");
						msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params));
						this.setErrorMsg(msg.toString());
						continue;					
					}
				}
				else 
				{
					StringBuilder msg = new StringBuilder();
					msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[]{}));
					this.setErrorMsg(msg.toString());
					continue;
				}
				
				
				int managedByIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "managedBy");
				if (managedByIndex != -1) {
					// managedBy is checked as a member under the create-OU action id, together
					// with the workflow mode taken from the bean.
					JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, list, FcExecuteFormFlow.getAuthObject(request), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId, true, DelegationUtil.CREATE_OU_ACTION_ID);
						boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
						if (!isAuthorized) {
							String memberName = managedByAuthorizationDetails.getString("memberName");
							managedByAuthorizationDetails.getInt("rowIndex");
							String error=MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
							this.setErrorMsg(error);	
							continue;	
							}
					}
				
				// Checks stop at the first header that produces an error, because the loop
				// condition requires error to be empty. authOrig and unauthOrig are checked as
				// members, the others as users. Example: if manager fails, the remaining four
				// headers are not checked.
				String[] csvHeaders = {"manager","authOrig","unauthOrig","altRecipient","publicDelegates"};		
				String error="";
				for(int headers=0;headers<csvHeaders.length && error.equals("");headers++){
					int headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, csvHeaders[headers]);				
						if (headerIndex != -1) {	
								if (csvHeaders[headers].equalsIgnoreCase("authOrig") || csvHeaders[headers].equalsIgnoreCase("unauthOrig")) {
									JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(headerIndex, list,FcExecuteFormFlow.getAuthObject(request), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId);
									boolean isAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
									if (!isAuthorized) {
											String memberName = objectAuthorizationDetails.getString("memberName");
											error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
									}
								} else {
										JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex, list, null, new Hashtable(), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId);
										boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
										if (!isAllUsersAuthorized) {
												String memberName = userAuthorizationDetails.getString("userName");
												error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
										} 
								 }
						 }
				}
				if (!error.equals("")){
					this.setErrorMsg(error);
					continue;
				}
				// A fresh DataObject is filled by addObjectDetailsForCreation, which reports
				// problems through errorDetailsObj and its boolean result.
				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				JSONObject errorDetailsObj = new JSONObject();
				boolean checkAuthroziation = true;
				boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex,selectedLayoutId, checkAuthroziation,fcBulkExecuteFormBean.getDPValues());
				if(!status){
					// send proper status message from here
					StringBuffer finalStatus = new StringBuffer();
					// Messages are concatenated with no separator. A JSONObject entry adds its
					// errorMsg and then its error, and a string is added as is. Example:
					// [{"errorMsg":"A"},"B"] yields "AB". A missing "errorMsg" key throws
					// JSONException.
					JSONArray errorDetailsArray = errorDetailsObj.getJSONArray("errorMsg");
					if(errorDetailsArray != null && errorDetailsArray.length()>0)
					{
						for(int i=0;i<errorDetailsArray.length();i++)
						{
							Object value = errorDetailsArray.get(i);
							if (value instanceof JSONObject) {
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
					this.setErrorMsg(finalStatus.toString());
					continue;
					}
				else   {	
				
					// If staging left validation errors, no bulk action runs. The result view rows
					// are reported and each one is marked SEVERE.
					if(FcLayoutViewHandler.isAnyObjectHasValidationError(objectCreationId, -1, -1)) {
						
						FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
						RVReqParams reqParams = new RVReqParams();
						// The range equals list.size(), which is 1 here.
						reqParams.setRange(list.size());
						reqParams.setLoginId(loginId);
						reqParams.setRvId(203);
						reqParams.setGenerationId(objectCreationId);
						bucResultObj.initDataSource(rb, reqParams,null,false,false);
						ArrayList resultList = (ArrayList)bucResultObj.getTableData();
						ArrayList columnList = bucResultObj.getColumnList();
						
						for(int counter=0;counter<resultList.size();counter++) {
							HashMap hash = (HashMap)resultList.get(counter);
							JSONObject resultJson = new JSONObject();
							for(int index=0;index<columnList.size();index++) {
								HashMap details = (HashMap)columnList.get(index);
								Integer visibleId = (Integer)details.get("VISIBLE");
								// Only columns whose VISIBLE value is 2 are copied, keyed by their
								// localized display name.
								if(visibleId==2) {
									String colName = (String)details.get("DISPLAY_NAME");
									Integer colId = (Integer)details.get("COLUMN_ID");
									resultJson.put(rb.getString(colName), (String)hash.get(colId));
								}
							}
							
							String msg = (String)hash.get(609);
							// The message goes through the same three escaping steps as
							// setErrorMsg uses.
							msg = CommonUtil.htmlEscape(msg);
							msg = CommonUtil.htmlEscapeForAuditReport(msg);
		            		msg = CommonUtil.htmlDeEscape(msg);
							
							resultJson.put("statusMessage", msg);
							String creationStatus = "SEVERE";
							resultJson.put("status", creationStatus);
							this.outputFormat.put(resultJson);
						}
						
						
					}else {
						
						// The status updater class is named in the RVC_ID 201 configuration row.
						// It is instantiated by reflection and registered under objectCreationId
						// before the action, then removed once the listener completes.
						fcBulkExecuteFormBean.setStartIndex(1);
						IMgmtListener listener = fcBulkExecuteFormBean.getIMgmtListener();
						Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration","RVC_ID"),201,0);
						DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
						Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
						String dynamicHandlerClassName = (String)rvcDataRow.get("CLASS_NAME");
						StatusUpdater statusUpdater = (StatusUpdater)Class.forName(dynamicHandlerClassName.trim()).newInstance();
						FcBulkLayoutController.getInstance().addStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId(),statusUpdater);
						FcIamApps fcIamApps = fcBulkExecuteFormBean.getIamApps();
						String moduleUsed = getModule();
						listener.setModuleUsed(moduleUsed);
						listener.setAuthTokenUsed(authToken);
						// A reqId of "-" or an empty one is ignored. A non-numeric value throws
						// NumberFormatException, which the generic handler reports as an internal
						// error.
						String additionalData = request.getParameter("additionalData");
						if(additionalData!=null && !additionalData.equals(""))							
						{
							JSONObject additionalDataJson = new JSONObject(additionalData);
							if(additionalDataJson.has("reqId"))
							{
								String reqId = String.valueOf(additionalDataJson.get("reqId"));
								if(!reqId.equals("-") && !reqId.equals(""))
								{
									requestId = Long.valueOf(reqId);
								}
							}
						}
						listener.setRequestId(requestId);
						listener.doBulkAction(request, fcBulkExecuteFormBean,fcIamApps, loginId);
						
						// Polls every 100 ms with no timeout, so this thread waits as long as the
						// bulk action runs. Results are read only after completion.
						while(!listener.getIsCompleted()) {
							Thread.sleep(100);	
						}
						
						FcBulkLayoutController.getInstance().removeStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId());
						
						FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
						RVReqParams reqParams = new RVReqParams();
						reqParams.setRange(list.size());
						reqParams.setLoginId(loginId);
						reqParams.setRvId(203);
						reqParams.setGenerationId(objectCreationId);
						bucResultObj.initDataSource(rb, reqParams,null,false,false);
						ArrayList resultList = (ArrayList)bucResultObj.getTableData();
						ArrayList columnList = bucResultObj.getColumnList();
						
						for(int counter=0;counter<resultList.size();counter++) {
							HashMap hash = (HashMap)resultList.get(counter);
							JSONObject resultJson = new JSONObject();
							for(int index=0;index<columnList.size();index++) {
								HashMap details = (HashMap)columnList.get(index);
								Integer visibleId = (Integer)details.get("VISIBLE");
								if(visibleId==2) {
									String colName = (String)details.get("DISPLAY_NAME");
									Integer colId = (Integer)details.get("COLUMN_ID");
									resultJson.put(rb.getString(colName), (String)hash.get(colId));
								}
							}
							
							// Bundle phrases that prompt a click are replaced with the plain
							// variant or removed from the message.
							String msg = (String)hash.get(604);
							if(msg.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view")))	{
								msg = msg.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"),rb.getString("admp.mgmt.o365.exchange_online_later"));	
							}
							if(msg.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
								msg = msg.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"),"");	
							}
							
							msg = CommonUtil.htmlEscape(msg);
							msg = CommonUtil.htmlEscapeForAuditReport(msg);
		            		msg = CommonUtil.htmlDeEscape(msg);
							resultJson.put("statusMessage", msg);
							// The status comes from objectCreationId, so every row of this object
							// gets the same value. Null maps to SEVERE, NO_AD to SUCCESS, and any
							// other value is passed through.
							String creationStatus = bucResultObj.getCreationStatus(objectCreationId);
							if(creationStatus == null) {
								creationStatus = "SEVERE";
							}
							else if(creationStatus.equalsIgnoreCase("NO_AD")){
								creationStatus = "SUCCESS";
							}
							resultJson.put("status", creationStatus);
							this.outputFormat.put(resultJson);
							/* Getting APIRequestsCountHandler count and updating the Count */
							if(isAPIRestrictedByLicense(APIRequestsCountHandler.CREATE_OU_API_ID)){
								if(creationStatus.equalsIgnoreCase("SUCCESS")){
									APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.CREATE_OU_API_ID, 1);
									ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.create_bulk_ou_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
								}
							}
						}
					}
				}
		
			}			
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("00001113");
		} catch (Exception ee) {
			this.setErrorMsg(rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
			ee.printStackTrace();
		}
		
	}
	/**
	 * Every call appends a new SEVERE entry to outputFormat, one per failing check. Failures
	 * inside are printed and dropped, so the entry may be missing.
	 */
	public void setErrorMsg(String errorMsg){
		JSONObject currentCSVStatusObj = new JSONObject();
		try{
			errorMsg = CommonUtil.htmlEscape(errorMsg);
			errorMsg = CommonUtil.htmlEscapeForAuditReport(errorMsg);
    		errorMsg = CommonUtil.htmlDeEscape(errorMsg);
			currentCSVStatusObj.put("statusMessage", errorMsg);
			currentCSVStatusObj.put("status", "SEVERE");
			outputFormat.put(currentCSVStatusObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Writes a single SEVERE entry: the domain-not-configured message when checkAuthorization
	 * flagged the domain, otherwise "Access Denied". It relies on the inherited rb and domainName.
	 */
	public void fillResultFormat() {
		JSONObject errorJson = new JSONObject();
		try {
			if(invalidDomain)
			{
				errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"),domainName));
			}
			else
			{
				errorJson.put("statusMessage", "Access Denied");
			}
			errorJson.put("status", "SEVERE");
			outputFormat.put(errorJson);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

}

/*
 * Creates directory groups in bulk for a mobile API call, one group for each object in the JSON
 * array passed in the request's inputFormat parameter. checkAuthorization resolves the caller's
 * auth object and create-group delegation on the domain, and fillResultFormat reports why it
 * refused. commitMobileRequest relies on authObject, which only checkAuthorization assigns. For
 * each entry it builds a header vector and a single-row value vector, runs a chain of delegation
 * and template checks, and hands the row to the bulk creation listener. It then polls until the
 * listener finishes and copies the result-view rows into outputFormat, which collects one JSON
 * object per outcome, whether success or error.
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
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBUCResultsDataSource;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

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

public class MCreateBulkGroupCommitListener extends MobileCommitListener {

	/**
	 * Set only in checkAuthorization from the ADMP_AUTH_OBJECT request attribute. Every delegation
	 * lookup in commitMobileRequest reads it, so checkAuthorization must run before the commit.
	 */
	ADMPAuthObject authObject ;
	/**
	 * Set to true only when the domain has no stored details, so fillResultFormat can tell an
	 * unconfigured domain apart from a plain access denial.
	 */
	boolean invalidDomain = false;
	/**
	 * Starts at 0 and is replaced only by a usable reqId in additionalData. Because it is a field,
	 * the value stays in place for every later group in the same batch.
	 */
	Long requestId = 0L;
	public MCreateBulkGroupCommitListener(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Returns true only when the domain exists and the auth object's domain-to-action map grants
	 * the create-group action on it. Any exception leaves the result false and invalidDomain
	 * unchanged, so the caller gets the access-denied message.
	 */
	public boolean checkAuthorization() {

		boolean isAuthorized = false;
		try {
			authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			Properties domainProp = DomainUtil.getDomainDetails(domainName);
			// An empty property set means the domain is not configured. The method returns before
			// the auth object's action map is consulted.
			if (domainProp.isEmpty()) {
				invalidDomain = true;
				return false;
			}
			Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.CREATE_GROUP_ACTION_ID);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}

	/**
	 * Appends a single SEVERE entry that explains a refusal. The domain name fills placeholder {0}
	 * of whichever message invalidDomain selects. It uses the listener's own bundle field rb, not
	 * a locale-specific one.
	 */
	@Override
	public void fillResultFormat() {
		JSONObject errorJson = new JSONObject();
		try {
			if(invalidDomain){
				errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"), this.domainName));
			}
			else{
				errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.mgmt.common.statmsg.access_denied"), this.domainName));
			}
			errorJson.put("status", "SEVERE");
			outputFormat.put(errorJson);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Processes each group entry independently. A failed check writes one error entry and moves on
	 * to the next entry with continue. Only the API-limit check stops the whole batch early. A
	 * JSONException is rethrown, and any other exception adds one internal-error entry and ends
	 * the loop without discarding entries already written.
	 */
	@Override
	public void commitMobileRequest() throws Exception {
		
		Locale locale = request.getLocale();
		// This local bundle, built from the request locale, shadows the field rb for every message
		// in this method.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try{

			Vector headerVector = new Vector();
			Vector valuesVector = new Vector();
			ArrayList<Vector> list = new ArrayList<Vector>();

			String groupDetailsStr = request.getParameter("inputFormat");
			JSONArray groupDetails = new JSONArray(groupDetailsStr);
			// Declared outside the loop, so reference DNs dropped for lack of delegation collect
			// across the whole batch. They are appended to the result message of every group
			// processed after they were found.
			ArrayList unauthorizedObjects = new ArrayList();
			for(int grpNum=0;grpNum<groupDetails.length();grpNum++){
				// Checked before each group, so a limit reached partway through stops the
				// remaining entries. Entries already written stay in the output.
				if (hasAPILimitExceeded(APIRequestsCountHandler.CREATE_GROUP_API_ID)) {
					this.setErrorMsg(rb.getString("admp.api.mgmt.api_limit_exceeded"));
					return;
				}
				// The vectors are rebuilt per group, and list ends up holding exactly one row. The
				// downstream helpers take a row list plus header indexes, so each group goes
				// through them as a one-row batch.
				headerVector = new Vector();
				valuesVector = new Vector();
				list = new ArrayList<Vector>();
				JSONObject grpDataJSON = groupDetails.getJSONObject(grpNum);
				Iterator itr = grpDataJSON.keys();
				String groupType = null;
				String groupScope = null;
				while (itr.hasNext()) { 
					String header = (String) itr.next();
					if( header.equalsIgnoreCase("groupScope") ){
						// Whitespace is stripped, so "Domain Local" becomes "DomainLocal" and
						// matches the scope comparison further down.
						groupScope = grpDataJSON.get(header).toString().replaceAll("\\s","");
					}
					else if( header.equalsIgnoreCase("groupType") ){
						groupType = (String) grpDataJSON.get(header);
					}
					else if(header.equalsIgnoreCase("managedBy") || header.equalsIgnoreCase("member") || header.equalsIgnoreCase("memberOf")
							||header.equalsIgnoreCase("authOrig") || header.equalsIgnoreCase("unauthOrig") || header.equalsIgnoreCase("sendAs")){
						// Reference attributes are split from CSV and filtered DN by DN. Only DNs
						// the caller may act on are kept.
						HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, DelegationUtil.CREATE_GROUP_ACTION_ID, authObject);
						String temp = (String) grpDataJSON.get(header);			
						String value = "";
						String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(temp);
						for(String objectDN:multiValuesArray){
							boolean isAuthorized = false;
							Integer sidIdentifier = UserMgmtUtil.getSIDIdentifierFromDN(this.domainName, objectDN);
							// An SID identifier of 2 sends the DN through the included and
							// excluded group-OU check. Any other identifier, including null, uses
							// the plain OU-delegation check.
							if(sidIdentifier != null && sidIdentifier==2){
								Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(this.loginId, this.domainName, DelegationUtil.CREATE_GROUP_ACTION_ID, Boolean.TRUE, authObject);
								isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"), ouAndExcludeMapForAction, this.loginId, objectDN);
							}
							else{
								isAuthorized = HelpdeskUtil.isAuthorizedObject(objectDN, ouAndExcludeMapForAction);
							}
							
							// Authorized DNs are rejoined with ";". For example, input
							// "CN=a,DC=x;CN=b,DC=x" with b unauthorized gives "CN=a,DC=x", and
							// "CN=b,DC=x" goes to unauthorizedObjects.
							if(isAuthorized){
								if(value.isEmpty()){
									value = objectDN;
								}
								else{
									value = value+";";
									value = value+objectDN;
								}
							}
							else{
								unauthorizedObjects.add(objectDN);
							}
						}
						// The header is added even when every DN was rejected, in which case its
						// value is an empty string.
						headerVector.add(header);
						valuesVector.add(value); 
					}
					else{
						// Other keys are cast to String. A number or nested object here throws
						// ClassCastException, which lands in the generic catch and ends the batch
						// with the internal-error message.
						String value = (String) grpDataJSON.get(header);
						headerVector.add(header);
						valuesVector.add(value);
					}
				}

				// groupType and groupScope are merged into one groupType column. A missing half
				// defaults to Security or Global. An unmatched pairing passes the given type on
				// as its value, so the two vectors stay the same length.
				if( (groupType != null ) || (groupScope != null )){
					headerVector.add("groupType");
					groupType = (groupType == null) ? "Security" : groupType;
					groupScope = (groupScope == null) ? "Global" : groupScope; 

					if ( (groupType.equalsIgnoreCase("Security")) && (groupScope.equalsIgnoreCase("Global")) ){
						valuesVector.add("-2147483646");
					}else if ( (groupType.equalsIgnoreCase("Security")) && (groupScope.equalsIgnoreCase("DomainLocal")) ){
						valuesVector.add("-2147483644");
					}else if ( (groupType.equalsIgnoreCase("Security")) && (groupScope.equalsIgnoreCase("Universal")) ){
						valuesVector.add("-2147483640");
					}else if ( (groupType.equalsIgnoreCase("Distribution")) && (groupScope.equalsIgnoreCase("Global")) ){
						valuesVector.add("2");
					}else if ( (groupType.equalsIgnoreCase("Distribution")) && (groupScope.equalsIgnoreCase("DomainLocal")) ){
						valuesVector.add("4");
					}else if ( (groupType.equalsIgnoreCase("Distribution")) && (groupScope.equalsIgnoreCase("Universal")) ){
						valuesVector.add("8");	
					}else{
						valuesVector.add(groupType);
					}
				}
				// A group without a name gets status "0" instead of SEVERE and is skipped before
				// any template or delegation work.
				if (!headerVector.contains("name")) {
					JSONObject result = new JSONObject();
					result.put("statusMessage", MessageFormat.format(rb.getString("admp.api.mgmt.grp_mgmt.required_field_is_missing"),"name"));
					result.put("status", "0");
					outputFormat.put(result);
					continue;
				}
				list.add(valuesVector);
				FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
				// When templateCategoryId is absent the bean is initialised with the Integer 7.
				// The category, domain, creation id and default layout then come back from the
				// bean.
				Object templateCategoryID =  request.getParameter("templateCategoryId") != null ? request.getParameter("templateCategoryId") : Integer.valueOf(7);
				fcBulkExecuteFormBean.initBean(request, templateCategoryID, this.domainName);

				Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
				String domainName = fcBulkExecuteFormBean.getDomainName();
				Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
				Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
				// Rejects unknown attribute names in the header vector before any row data is
				// looked at.
				JSONObject statusObj = FcValidation.validateAPIAttrNames(headerVector,rb);
				if(!statusObj.getBoolean("status")){
					String errorMsg = statusObj.getString("errorMsg");
					this.setErrorMsg(errorMsg);
					continue;
				}

				// The templateName column is optional. When present, the named template must exist
				// and be authorized for this login in the category. The index is also passed on to
				// the staging call.
				int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
				boolean isTemplateNameHeaderAvailable = false;
				if (templateNameHeaderIndex != -1) {
					isTemplateNameHeaderAvailable = true;
					JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex, list, templateCategoryId, loginId, domainName, rb);
					if (layoutAuthorizationDetails.has("inValid") && layoutAuthorizationDetails.getBoolean("inValid")) {
						String templateName = layoutAuthorizationDetails.getString("templateName");
						String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_valid"),templateName);
						this.setErrorMsg(error);
						continue;
					} else if (layoutAuthorizationDetails.has("unAuthorized")) {
						String templateName = layoutAuthorizationDetails.getString("templateName");
						String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_authorized"), templateName);
						this.setErrorMsg(error);
						continue;
					}
				}
				HashMap ouAndExcludeMapForGroupAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.CREATE_GROUP_ACTION_ID, this.authObject);
				int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
				// The OU must pass the layout OU check against the caller's OU list. With
				// OU_BASED_DELEGATION on, it must also fall under one of the OUs delegated for
				// group creation.
				if (OUNameHeaderIndex != -1) {
					ArrayList ouList = HelpdeskUtil.getOUList(domainName,this.loginId);
					if (ouList!=null && ouList.size() != 0) {
						String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
						JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, list, ouList, defaultDomainNamingContext, false, true, ouAndExcludeMapForGroupAction);
						boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
						if (!isAllOusAuthorized) {
							String ouName = OUNameAuthorizationDetails.getString("ouName");
							String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName);
							this.setErrorMsg(error);
							continue;
						}
						else {
							if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
								boolean isAuthOu=false;
								HashMap ouAndExcludeMap =HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, DelegationUtil.CREATE_GROUP_ACTION_ID,authObject);
								ArrayList actionOuList =new ArrayList(ouAndExcludeMap.keySet());
								String givenOu = (String) valuesVector.get(OUNameHeaderIndex);
								for(int i=0;i<actionOuList.size();i++)
								{
									String authOUDn = (String)actionOuList.get(i);
									// This is a case-insensitive suffix match.
									// "OU=Sales,OU=East,DC=x,DC=com" passes when
									// "ou=east,dc=x,dc=com" is a delegated OU key.
									if(givenOu.toLowerCase().endsWith(authOUDn.toLowerCase())) 
									{
										isAuthOu = true;
										break;
									}
								}
								if(!isAuthOu)
								{
									String error = MessageFormat.format(rb.getString("admp.mgmt.grp_mgmt.naming_attribs.statmsg.not_authorised_user"), givenOu);
									this.setErrorMsg(error);
									continue;
								}
							}	
						}
					}
					else {
						// When the caller's OU list is null or empty, no OU check is made and
						// processing continues.
						System.out.println("OU List Empty");
					}
				}
				// Rewrites names in the row to DNs in place. A result carrying ERROR_KEY is
				// formatted with its parameter array, and a null or empty result writes the
				// DN-or-sAMAccountName message.
				JSONObject statusObject = FcLayoutAuth.convertNameToDN(list, headerVector, domainName, this.loginId, Boolean.TRUE);
				if ((statusObject != null) && (statusObject.length() != 0)) {
					if (statusObject.has("ERROR_KEY")) {
						StringBuilder msg = new StringBuilder();
						Object[] params = (Object[]) (Object[]) statusObject.get("ERROR_KEY_PARAMS");
						msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")),params));
						this.setErrorMsg(msg.toString());
					}
				} else {
					StringBuilder msg = new StringBuilder();
					msg.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[0]));
					this.setErrorMsg(msg.toString());
				}
				String[] memberOfHeaders = { "memberOf", "removeMemberOf" };
				String error = "";
				// The loop condition stops at the first unauthorized group. memberOf is checked
				// before removeMemberOf, so only one error is reported.
				for (int headers = 0; (headers < memberOfHeaders.length) && (error.equals("")); headers++) {
					int memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector,memberOfHeaders[headers]);
					if (memberOfHeaderIndex != -1) {
						JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex, list, loginId,domainName, fcBulkExecuteFormBean.getIsWorkFlowMode(), false,DelegationUtil.CREATE_GROUP_ACTION_ID, true, authObject);
						boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
						if (!isAllGroupsAuthorized) {
							String groupName = groupAuthorizationDetails.getString("groupName");
							error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.group_name_is_not_authorized"),groupName);
						}
					}
				}
				if (!error.equals("")) {
					this.setErrorMsg(error);
					continue;
				}
				// manager, altRecipient and publicDelegates go through the user check with a fresh
				// delegation map. authOrig, unauthOrig, sendAs and member go through the member
				// check. The first failure ends the loop.
				String[] csvHeaders = { "manager", "altRecipient", "publicDelegates", "authOrig", "unauthOrig", "sendAs", "member" };
				for (int headers = 0; (headers < csvHeaders.length) && (error.equals("")); headers++) {
					int headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, csvHeaders[headers]);
					if (headerIndex != -1) {
						JSONObject objectAuthorizationDetails;
						JSONObject userAuthorizationDetails;
						if ((!csvHeaders[headers].equalsIgnoreCase("authOrig")) && (!csvHeaders[headers].equalsIgnoreCase("unauthOrig")) && (!csvHeaders[headers].equalsIgnoreCase("sendAs"))
								&& (!csvHeaders[headers].equalsIgnoreCase("member"))) {
							ouAndExcludeMapForGroupAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.CREATE_GROUP_ACTION_ID, this.authObject);	
							userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex, list, this.authObject, new Hashtable(), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId,ouAndExcludeMapForGroupAction);
							boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
							if (!isAllUsersAuthorized) {
								String memberName = userAuthorizationDetails.getString("userName");
								error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"),memberName);
							}
						} else {
							objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(headerIndex, list, FcExecuteFormFlow.getAuthObject(request), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId, true, DelegationUtil.CREATE_GROUP_ACTION_ID);
							boolean isAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
							if (!isAuthorized) {
								String memberName = objectAuthorizationDetails.getString("memberName");
								error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"),memberName);
							}
						}
					}
				}
				if (!error.equals("")) {
					this.setErrorMsg(error);
					continue;
				}

				DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				JSONObject errorDetailsObj = new JSONObject();
				boolean checkAuthroziation = true;
				// Stages the row into dataObj under objectCreationId with authorization checking
				// on. A false return leaves the reasons in errorDetailsObj under errorMsg.
				boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, this.request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, this.loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthroziation, fcBulkExecuteFormBean.getDPValues());
				if (!status) {

					StringBuffer finalStatus = new StringBuffer();
					JSONArray errorDetailsArray = errorDetailsObj.getJSONArray("errorMsg");
					if ((errorDetailsArray != null) && (errorDetailsArray.length() > 0)) {
						for (int i = 0; i < errorDetailsArray.length(); i++) {
							Object value = errorDetailsArray.get(i);
							if ((value instanceof JSONObject)) {
								JSONObject errorObject = (JSONObject) value;
								if (errorObject.has("errorMsg")) {
									finalStatus.append((String) errorObject.get("errorMsg"));
								}
								// Entries that are objects add their errorMsg text. Their error
								// code is added too, except for the three attribute-visibility
								// codes listed here. All parts are concatenated without
								// separators.
								if ((errorObject.has("error")) && (!errorObject.getString("error").equalsIgnoreCase("Attributes_Not_Authorized")) && (!errorObject.getString("error").equalsIgnoreCase("Attributes_hidden")) && (!errorObject.getString("error").equalsIgnoreCase("Read-Only"))) {
									finalStatus.append((String) errorObject.get("error"));
								}
							} else if ((value instanceof String)){
								finalStatus.append(value.toString());
							}
						}
					}
					this.setErrorMsg(finalStatus.toString());
					continue;
				}

				// Validation errors recorded for this creation id are read back from result view
				// 205. One SEVERE entry is written per row, and the group is not executed.
				if (FcLayoutViewHandler.isAnyObjectHasValidationError(objectCreationId, -1, -1)) {
					FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
					RVReqParams reqParams = new RVReqParams();
					reqParams.setRange(list.size());
					reqParams.setLoginId(loginId);
					reqParams.setRvId(205);
					reqParams.setGenerationId(objectCreationId);
					bucResultObj.initDataSource(rb, reqParams, null, false, false);
					ArrayList resultList = (ArrayList) bucResultObj.getTableData();
					ArrayList columnList = bucResultObj.getColumnList();

					for (int counter = 0; counter < resultList.size(); counter++) {
						HashMap hash = (HashMap) resultList.get(counter);
						JSONObject resultJson = new JSONObject();
						// The object index id is read from column 605, falling back to the
						// OBJECT_INDEX_ID key.
						String objectIndexId = (String) (hash.get(Integer.valueOf(605)) != null ? hash.get(Integer.valueOf(605)) : hash.get("OBJECT_INDEX_ID"));

						for (int index = 0; index < columnList.size(); index++) {
							HashMap details = (HashMap) columnList.get(index);
							Integer visibleId = (Integer) details.get("VISIBLE");
							// Only columns whose VISIBLE value is 2 are copied, keyed by their
							// translated display name. Column 604 is left out here.
							if (visibleId.intValue() == 2) {
								String colName = (String) details.get("DISPLAY_NAME");
								Integer colId = (Integer) details.get("COLUMN_ID");
								if (colId.intValue() != 604) {
									resultJson.put(rb.getString(colName), (String) hash.get(colId));
								}
							}
						}
						// The per-object validation message is used when an index id exists,
						// otherwise the text in column 609. It is passed through the same escape
						// chain that setErrorMsg uses.
						String msg = (objectIndexId != null) ? FcLayoutViewHandler.getValidationStatusMsg(Long.valueOf(objectIndexId)) : (String) hash.get(Integer.valueOf(609));
						msg = CommonUtil.htmlEscape(msg);
						msg = CommonUtil.htmlEscapeForAuditReport(msg);
						msg = StrUtil.getHTMLUnescaped(msg);
						msg = CommonUtil.htmlDeEscape(msg);
						resultJson.put("statusMessage", msg);
						String creationStatus = "SEVERE";
						resultJson.put("status", creationStatus);
						outputFormat.put(resultJson);
					}
					continue;
				}

				// Execution begins at index 1. The status updater class named in the
				// ADSMRVCDataConfiguration row for result view 205 is created by reflection and
				// registered under the creation id while the listener runs.
				fcBulkExecuteFormBean.setStartIndex(1);
				IMgmtListener listener = fcBulkExecuteFormBean.getIMgmtListener();
				Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), Integer.valueOf(205), 0);
				DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
				Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
				String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
				StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
				FcBulkLayoutController.getInstance().addStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId(),statusUpdater);
				FcIamApps fcIamApps = fcBulkExecuteFormBean.getIamApps();
				String moduleUsed = getModule();
				listener.setModuleUsed(moduleUsed);
				listener.setAuthTokenUsed(this.authToken);
				// A reqId of "-" or an empty string is ignored. A non-numeric value makes
				// Long.valueOf throw, which ends the batch through the generic catch.
				String additionalData = request.getParameter("additionalData");
				if(additionalData != null && !additionalData.equals(""))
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
				listener.doBulkAction(request, fcBulkExecuteFormBean, fcIamApps, this.loginId);
				// The request thread is blocked here, checking every 100 ms until the listener
				// reports completion. Results are only read after that.
				while (listener.getIsCompleted() != true) {
					Thread.sleep(100L);
				}

				// The updater is removed before results are read, so the same creation id is not
				// left registered.
				FcBulkLayoutController.getInstance().removeStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId());
				FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
				RVReqParams reqParams = new RVReqParams();
				reqParams.setRange(list.size());
				reqParams.setLoginId(loginId);
				reqParams.setRvId(205);
				reqParams.setGenerationId(objectCreationId);
				bucResultObj.initDataSource(rb, reqParams, null, false, false);
				ArrayList resultList = (ArrayList) bucResultObj.getTableData();
				ArrayList columnList = bucResultObj.getColumnList();
				for (int counter = 0; counter < resultList.size(); counter++) {
					HashMap hash = (HashMap) resultList.get(counter);
					JSONObject resultJson = new JSONObject();

					for (int index = 0; index < columnList.size(); index++) {
						HashMap details = (HashMap) columnList.get(index);
						// The status and description columns are left out of the per-column copy.
						// The message comes from column 604 instead.
						if ((!details.get("DISPLAY_NAME").equals("admp.mgmt.user_mgmt.cre_bulk_user.text_status")) && (!details.get("DISPLAY_NAME").equals("admp.common.attrib_disp_name.desc"))) {
							Integer visibleId = (Integer) details.get("VISIBLE");
							if (visibleId.intValue() == 2) {
								String colName = (String) details.get("DISPLAY_NAME");
								Integer colId = (Integer) details.get("COLUMN_ID");
								resultJson.put(rb.getString(colName), (String) hash.get(colId));
							}
						}
					}
					// The "click to view" and troubleshooting link texts are replaced or removed,
					// and then every collected unauthorized-DN message is appended.
					String msg = (String) hash.get(Integer.valueOf(604));
					if (msg.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))) {
						msg = msg.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
					}
					if (msg.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot")))
					{
						msg = msg.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
					}
					if(!unauthorizedObjects.isEmpty()){
						for(Object objectDN : unauthorizedObjects){
							String errorMsg = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), objectDN);
							msg = msg+errorMsg;
						}
					}
					msg = CommonUtil.htmlEscape(msg);
					msg = CommonUtil.htmlEscapeForAuditReport(msg);
					msg = CommonUtil.htmlDeEscape(msg);
					resultJson.put("statusMessage", msg);
					// The status is looked up by creation id, so every row of this group gets the
					// same value. null becomes "0", NO_AD or SUCCESS becomes "1", SEVERE becomes
					// "0", and any other value is passed through unchanged.
					String creationStatus = bucResultObj.getCreationStatus(objectCreationId);
					if (creationStatus == null) {
						creationStatus = "0";
					}else if ((creationStatus.equalsIgnoreCase("NO_AD")) || (creationStatus.equalsIgnoreCase("SUCCESS"))) {
						creationStatus = "1";
					} else if (creationStatus.equalsIgnoreCase("SEVERE")) {
						creationStatus = "0";
					}
					resultJson.put("status", creationStatus);

					this.outputFormat.put(resultJson);

					// Usage is counted once per row, and only when the license restricts this API
					// and the row succeeded with status "1".
					if ((isAPIRestrictedByLicense(APIRequestsCountHandler.CREATE_GROUP_API_ID)) && (creationStatus.equalsIgnoreCase("1"))) {
						APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.CREATE_GROUP_API_ID, 1);
						ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.create_bulk_group_api", 
								METrackerConstantsUtil.OBJECTS_COUNT, 1L, this.loginId, false, false);
					}
				}
			}

		}catch (JSONException jsonException) {
			// Malformed JSON, such as an inputFormat that is not an array, is rethrown as a plain
			// Exception whose message is a fixed code string.
			jsonException.printStackTrace();
			throw new Exception("00001113");
		} catch (Exception exception) {
			// Any other failure adds one internal-error entry. Entries already written for earlier
			// groups stay in outputFormat.
			this.setErrorMsg(rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
			exception.printStackTrace();
		}
	}
	/**
	 * Appends one SEVERE entry to the shared outputFormat each time it is called, after the fixed
	 * escape, audit-escape and de-escape sequence. Failures while building the entry are only
	 * printed, so the caller never sees an exception from here.
	 */
	public void setErrorMsg(String errorMsg){
		JSONObject currentCSVStatusObj = new JSONObject();
		try{			
			errorMsg = CommonUtil.htmlEscape(errorMsg);
			errorMsg = CommonUtil.htmlEscapeForAuditReport(errorMsg);
			errorMsg = CommonUtil.htmlDeEscape(errorMsg);
			currentCSVStatusObj.put("statusMessage", errorMsg);
			currentCSVStatusObj.put("status","SEVERE");
			this.outputFormat.put(currentCSVStatusObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}

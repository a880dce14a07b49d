/*
 * Creates Active Directory users in bulk from an API request. Each JSON object in the inputFormat
 * array becomes one header/value row. The row is checked for valid attribute names, template, OU,
 * group and member authorization. It is then handed to the bulk creation listener, and the result
 * rows are appended to the inherited outputFormat array. checkAuthorization sets authObject and
 * invalidDomain, which commitMobileRequest and fillResultFormat later read. A failing user gets a
 * SEVERE entry through setErrorMsg and the loop moves on, so one response can mix results and
 * errors. After the last user, extra attribute columns are merged into the result entries.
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
import com.adventnet.sym.adsm.common.webclient.api.ADMPPluginUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBUCResultsDataSource;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkUserCreationListener;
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
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses request, domainName, loginId, authToken, rb and outputFormat, which are not declared here
 * and so come from MobileCommitListener.
 */
public class MCreateBulkUserCommitListener extends MobileCommitListener {

	/**
	 * Replaced for each user by the status object of that user's form bean; setErrorMsg builds its
	 * own local object of the same name and does not touch this field.
	 */
	JSONObject currentCSVStatusObj = new JSONObject();
	/**
	 * Read from the ADMP_AUTH_OBJECT request attribute in checkAuthorization and later passed to
	 * the delegation and group checks; it stays null if checkAuthorization has not run.
	 */
	ADMPAuthObject authObject = null;
	/**
	 * Set only when the domain has no stored details, so fillResultFormat can report an
	 * unconfigured domain instead of a plain access denial.
	 */
	boolean invalidDomain = false;
	/**
	 * Defaults to 0 and is overwritten only when additionalData carries a usable reqId; being a
	 * field, a value set while handling one user is still passed to the listener for later users
	 * in the same call.
	 */
	Long requestId = new Long(0);

	public MCreateBulkUserCommitListener(HttpServletRequest request) throws Exception {
		super(request);
	}

	@Override
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			Properties domainProp = DomainUtil.getDomainDetails(domainName);
			if (domainProp.isEmpty()) {
				invalidDomain = true;
				return false;
			}
			Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, DelegationUtil.CREATE_USER_ACTION_ID.longValue());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isAuthorized;
	}

	/**
	 * Processes the users one at a time, each through validation, creation, result collection and,
	 * after the last one, the merge of extra attribute columns; the error paths below describe
	 * what is left in outputFormat when it stops early.
	 */
	public void commitMobileRequest() throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		try {
			// The request parameter wins over the request attribute; when both are absent, only
			// the invalid_params entry is written and nothing else runs.
			String userDetailsStr = request.getParameter("inputFormat");
			JSONArray userDetails = new JSONArray();
			if (userDetailsStr != null) {
				userDetails = new JSONArray(userDetailsStr);
			} else {
				if(request.getAttribute("inputFormat") == null) {
					setErrorMsg(rb.getString("ads.restapi.error.invalid_params"));
					return;
				}
				String inputFormat = request.getAttribute("inputFormat").toString();
				userDetails = new JSONArray(inputFormat);
			}
			// Kept across all users so the final merge can find extra attribute data for every
			// user created in this call, keyed by the value of result column 611.
			Hashtable<String, String> objectIndexIdVsSamName = new Hashtable<>();
			// Holds the display-name key of column 611 once a result row has been read; the final
			// merge looks result entries up by this key.
			String dispName = "";
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			// Labelled so that each failed check can abandon only the current user with continue
			// outerloop and go on to the next one.
			outerloop: for(int userCounter = 0; userCounter < userDetails.length(); userCounter++) {
				// Checked before every user, so users before the limit keep their results;
				// returning here also skips the final attribute merge.
				if (hasAPILimitExceeded(APIRequestsCountHandler.CREATE_USER_API_ID)) {
					setErrorMsg(rb.getString("admp.api.mgmt.api_limit_exceeded"));
					return;
				}
				// Each user yields exactly one row: header names in headerVector, values in the
				// same order in valuesVector, and list holding that single row, so the column
				// indexes found below address this row.
				Vector headerVector = new Vector();
				Vector valuesVector = new Vector();
				int headerSize = 0;
				ArrayList<Vector> list = new ArrayList<Vector>();
				JSONObject userDataJSON = userDetails.getJSONObject(userCounter);
				Iterator itr = (Iterator) userDataJSON.keys();
				// The password is decrypted in place only when isDataEncrypted is "true" (any
				// case) and a password key exists; this happens before the values are read, so the
				// row carries plain text.
				if (request.getParameter("isDataEncrypted") != null && request.getParameter("isDataEncrypted").equalsIgnoreCase("true") && userDataJSON.has("password")) {
					String decryptedPass = ADMPPluginUtil.getDecryptedData(request, userDataJSON.getString("password"));
					userDataJSON.put("password", decryptedPass);
				}
				while(itr.hasNext()) {
					String header = (String) itr.next();
					// Every value is converted to its string form, so numeric and boolean JSON
					// values are accepted as well; a JSON null becomes an empty value.
					Object rawValue = userDataJSON.get(header);
					String value = JSONObject.NULL.equals(rawValue) ? "" : String.valueOf(rawValue);
					headerVector.add(header);
					valuesVector.add(value);
				}
				headerSize = headerVector.size();
				list.add(valuesVector);

				// A new bean per user, built from the templateCategoryId parameter and the domain;
				// it supplies the template category, creation id, default layout, workflow mode,
				// form values and the listener used later.
				FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
				fcBulkExecuteFormBean.initBean(request, request.getParameter("templateCategoryId"), this.domainName);
				currentCSVStatusObj = fcBulkExecuteFormBean.getCurrentCSVStatusObj();
				Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
				// This local shadows the inherited domainName, so the rest of this iteration uses
				// the bean's domain.
				String domainName = fcBulkExecuteFormBean.getDomainName();
				Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
				Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();
				// Attribute names are validated before any authorization lookup, so an unknown
				// header stops this user without querying the directory.
				JSONObject statusObj = FcValidation.validateAPIAttrNames(headerVector, rb);
				if (!statusObj.getBoolean("status")){
					setErrorMsg(statusObj.getString("errorMsg"));
					continue outerloop;
				} else {
					// The templateName column is optional; when it is present its index and flag
					// are passed on to addObjectDetailsForCreation so the row can pick its own
					// layout.
					int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
					boolean isTemplateNameHeaderAvailable = false;
					if (templateNameHeaderIndex != -1) {
						isTemplateNameHeaderAvailable = true;
						JSONObject layoutAuthorizationDetails =  FcLayoutAuth.validateTemplateNames(templateNameHeaderIndex, list, templateCategoryId, loginId, domainName, rb);
						// An invalid template name is reported before an unauthorized one; for the
						// second case the mere presence of the unAuthorized key counts as a
						// failure.
						if (layoutAuthorizationDetails.has("inValid") && layoutAuthorizationDetails.getBoolean("inValid")) {
							String templateName = layoutAuthorizationDetails.getString("templateName");
							String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_valid"), templateName);
							setErrorMsg(error);
							continue outerloop;
						} else if (layoutAuthorizationDetails.has("unAuthorized")) {
							String templateName = layoutAuthorizationDetails.getString("templateName");
							String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_authorized"), templateName);
							setErrorMsg(error);
							continue outerloop;
						}
					}
					// Fetched once per user and reused by both the OU check and the user-valued
					// attribute checks below.
					HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, DelegationUtil.CREATE_USER_ACTION_ID, authObject);
					int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
					if (OUNameHeaderIndex != -1) {
						ArrayList ouList = HelpdeskUtil.getOUList(domainName, loginId);
						// When the login has a null or empty OU list the OUName value is not
						// checked at all.
						if ((ouList != null) && (ouList.size() != 0)) {
							String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
							JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, list, ouList, defaultDomainNamingContext, false, true, ouAndExcludeMapForAction);
							boolean isAllOusAuthorized = (Boolean) OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
							if (!isAllOusAuthorized) {
								String ouName = OUNameAuthorizationDetails.getString("ouName");
								String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"), ouName);
								setErrorMsg(error);
								continue outerloop;
							}
						}
					}
					// Collects a non-fatal name-to-DN conversion message that is appended to the
					// status message of each result and turns a SUCCESS into a WARNING; it does
					// not stop the user.
					StringBuilder errorText = new StringBuilder();
					JSONObject statusObject = FcLayoutAuth.convertNameToDN(list, headerVector, domainName, loginId, true);
					// A null or empty status adds a generic DN-or-sAMAccountName message, while a
					// non-empty status without ERROR_KEY adds nothing.
					if (statusObject != null && statusObject.length() != 0) {
						if (statusObject.has("ERROR_KEY")) {
							Object params[] = (Object[]) (Object[]) statusObject.get("ERROR_KEY_PARAMS");
							errorText.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")), params));
						}
					} else {
						errorText.append(MessageFormat.format(rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[] { }));
					}
					String memberOfHeaders[] = {"memberOf", "removeMemberOf"};
					String error = "";
					// memberOf is checked before removeMemberOf, and the loop stops at the first
					// unauthorized group because its condition requires error to be empty.
					for (int headers = 0; headers < memberOfHeaders.length && error.equals(""); headers++) {
						int memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, memberOfHeaders[headers]);
						if (memberOfHeaderIndex != -1) {
							JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex, list, loginId,domainName,fcBulkExecuteFormBean.getIsWorkFlowMode(),false,DelegationUtil.CREATE_USER_ACTION_ID,isOUDelegation,authObject);
							boolean isAllGroupsAuthorized = (Boolean) groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
							if (!isAllGroupsAuthorized) {
								String groupName = groupAuthorizationDetails.getString("groupName");
								error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.group_name_is_not_authorized"), groupName);
							}
						}
					}
					if (!error.equals("")) {
						setErrorMsg(error);
						continue outerloop;
					}
					int managedByIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "managedBy");
					if (managedByIndex != -1) {
						JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, list, FcExecuteFormFlow.getAuthObject(request), fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId);
						boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
						if (!isAuthorized) {
							String memberName = managedByAuthorizationDetails.getString("memberName");
							managedByAuthorizationDetails.getInt("rowIndex");
							error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
							setErrorMsg(error);
							continue outerloop;
						}
					}
					// error is still empty here, since any earlier failure already moved to the
					// next user; authOrig and unauthOrig use the member check, the other headers
					// use the user check with the delegated OU map, and the first failure ends the
					// loop.
					String memberHeader[] = {"manager", "authOrig", "unauthOrig", "altRecipient", "publicDelegates", "sendAs"};
					boolean isAuthorized = false;
					for(int headers = 0; headers < memberHeader.length && error.equals("") ; headers++) {
						int headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, memberHeader[headers]);
						if(headerIndex != -1) {
							if((memberHeader[headers].equalsIgnoreCase("authOrig")) || (memberHeader[headers].equalsIgnoreCase("unauthOrig"))){
								JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(headerIndex, list, FcExecuteFormFlow.getAuthObject(request), fcBulkExecuteFormBean.getIsWorkFlowMode(),loginId);
								isAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
								if(!isAuthorized){
									String memberName = objectAuthorizationDetails.getString("memberName");
									error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
								}
							} else{
								JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex, list, null, new Hashtable(), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId,ouAndExcludeMapForAction);
								isAuthorized = (Boolean) userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
								if(!isAuthorized){
									String memberName = userAuthorizationDetails.getString("userName");
									error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
								}
							}
						}
					}
					if(!error.equals("")) {
						setErrorMsg(error);
						continue outerloop;
					}
					// addObjectDetailsForCreation fills dataObj and errorDetailsObj; authorization
					// checking is requested explicitly through the true flag.
					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					JSONObject errorDetailsObj = new JSONObject();
					boolean checkAuthroziation = true;
					boolean status = FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName, isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthroziation, fcBulkExecuteFormBean.getDPValues());
					// Messages are joined with no separator, and an error value of
					// Attributes_Not_Authorized, Attributes_hidden or Read-Only is left out; for
					// example [{"errorMsg":"A","error":"Read-Only"},"B"] yields "AB".
					if (!status) {
						StringBuffer finalStatus = new StringBuffer();
						JSONArray errorDetailsArray = errorDetailsObj.getJSONArray("errorMsg");
						if (errorDetailsArray != null && errorDetailsArray.length() > 0) {
							for (int i = 0; i < errorDetailsArray.length(); i++) {
								Object value = errorDetailsArray.get(i);
								if (value instanceof JSONObject) {
									JSONObject errorObject = (JSONObject) value;
									if (errorObject.has("errorMsg")) {
										finalStatus.append((String) errorObject.get("errorMsg"));
									}
									if (errorObject.has("error") && !errorObject.getString("error").equalsIgnoreCase("Attributes_Not_Authorized") && !errorObject.getString("error").equalsIgnoreCase("Attributes_hidden") && !errorObject.getString("error").equalsIgnoreCase("Read-Only")) {
										finalStatus.append((String) errorObject.get("error"));
									}
								} else if (value instanceof String) {
									finalStatus.append(value.toString());
								}
							}
						}
						setErrorMsg(finalStatus.toString());
						continue outerloop;
					} else {
						IMgmtListener listener = fcBulkExecuteFormBean.getIMgmtListener();
						FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
						boolean errorOccured = false;
						// When stored validation errors exist, the listener is never run; the rows
						// of result view 203 are reported as SEVERE with column 609's text plus
						// errorText.
						if (FcLayoutViewHandler.isAnyObjectHasValidationError(objectCreationId, -1, -1)) {
							errorOccured = true;
							RVReqParams reqParams = new RVReqParams();
							// The range is list.size(), which is always 1 here because each
							// iteration holds one row.
							reqParams.setRange(list.size());
							reqParams.setLoginId(loginId);
							reqParams.setRvId(203);
							reqParams.setGenerationId(objectCreationId);
							bucResultObj.initDataSource(rb, reqParams, null, false, false);
							ArrayList resultList = (ArrayList) bucResultObj.getTableData();
							ArrayList columnList = bucResultObj.getColumnList();
							for (int counter = 0; counter < resultList.size(); counter++) {
								HashMap hash =  (HashMap) resultList.get(counter);
								JSONObject resultJson = new JSONObject();
								String objectIndexId = (String) hash.get("OBJECT_INDEX_ID");
								for(int index = 0; index < columnList.size(); index++) {
									HashMap details = (HashMap) columnList.get(index);
									Integer visibleId = (Integer) details.get("VISIBLE");
									// Only columns whose VISIBLE value is 2 are copied, keyed by
									// the localized display name.
									if(visibleId == 2) {
										String colName = (String) details.get("DISPLAY_NAME");
										Integer colId = (Integer) details.get("COLUMN_ID");
										resultJson.put(rb.getString(colName), (String) hash.get(colId));
										if(colId == 611) {
											dispName = colName;
											String samName = (String) hash.get(colId);
											objectIndexIdVsSamName.put(objectIndexId, samName);
										}
									}
								}
								String creationStatus = "SEVERE";
								String msg = (String) hash.get(609);
								msg += errorText.toString();
								// Escaping for the audit report and then de-escaping keeps the
								// text in the same form that setErrorMsg produces.
								msg = CommonUtil.htmlEscapeForAuditReport(msg);
								msg  = CommonUtil.htmlDeEscape(msg);
								resultJson.put("statusMessage", msg);
								resultJson.put("status", creationStatus);
								outputFormat.put(resultJson);
							}
						} else {
							// The status updater class is named in the configuration row with
							// RVC_ID 201, created by reflection, and registered under the creation
							// id only for the duration of the bulk action.
							fcBulkExecuteFormBean.setStartIndex(1);
							Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), Integer.valueOf(201), 0);
							DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(criteria);
							Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
							String dynamicHandlerClassName = (String) rvcDataRow.get("CLASS_NAME");
							StatusUpdater statusUpdater = (StatusUpdater) (Class.forName(dynamicHandlerClassName.trim()).newInstance());
							FcBulkLayoutController.getInstance().addStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId(), statusUpdater);
							FcIamApps fcIamApps = fcBulkExecuteFormBean.getIamApps();
							String moduleUsed = getModule();
							listener.setModuleUsed(moduleUsed);
							listener.setAuthTokenUsed(authToken);
							listener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
							// A reqId of "-" or empty is ignored; a non-numeric one makes
							// Long.valueOf throw, which reaches the generic catch and ends the
							// whole request.
							String additionalData = request.getParameter("additionalData");
							if(additionalData!= null && !additionalData.equals("")){
								JSONObject additionalDataJson = new JSONObject(additionalData);
								if(additionalDataJson.has("reqId")){
									String reqId = String.valueOf(additionalDataJson.get("reqId"));
									if(!reqId.equals("-") && !reqId.equals("")){
										requestId = Long.valueOf(reqId);
									}
								}
							}
							listener.setRequestId(requestId);
							listener.doBulkAction(request, fcBulkExecuteFormBean, fcIamApps, loginId, true);
							// Polls every 100 ms with no time limit, so this thread blocks until
							// the listener reports completion.
							while (!listener.getIsCompleted()) {
								Thread.sleep(100);
							}
							FcBulkLayoutController.getInstance().removeStatusUpdator(fcBulkExecuteFormBean.getObjectCreationId());
							RVReqParams reqParams = new RVReqParams();
							reqParams.setRange(list.size());
							reqParams.setLoginId(loginId);
							reqParams.setRvId(203);
							reqParams.setGenerationId(objectCreationId);
							bucResultObj.initDataSource(rb, reqParams, null, false, false);
							ArrayList resultList = (ArrayList) bucResultObj.getTableData();
							ArrayList columnList = bucResultObj.getColumnList();
							for (int counter = 0; counter < resultList.size(); counter++) {
								HashMap hash =  (HashMap) resultList.get(counter);
								JSONObject resultJson = new JSONObject();
								String objectIndexId = (String) hash.get("OBJECT_INDEX_ID");
								for(int index = 0; index < columnList.size(); index++) {
									HashMap details = (HashMap) columnList.get(index);
									Integer visibleId = (Integer) details.get("VISIBLE");
									if(visibleId == 2) {
										String colName = (String) details.get("DISPLAY_NAME");
										Integer colId = (Integer) details.get("COLUMN_ID");
										resultJson.put(rb.getString(colName), (String) hash.get(colId));
										if(colId == 611) {
											dispName = colName;
											String samName = (String) hash.get(colId);
											objectIndexIdVsSamName.put(objectIndexId, samName);
										}
									}
								}
								// Column 604 holds the creation message; the replacements below
								// drop or reword localized link fragments that suit the web page
								// but not an API response.
								String msg = (String)hash.get(604);
								if (msg.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))) {
									msg = msg.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
								}
								if (msg.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
									msg = msg.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
								}
								if (msg.contains(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"))) {
									msg = msg.replace(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"), "");
								}
								if (msg.contains(rb.getString("admp.mgmt.o365.delayed_task"))) {
									msg = msg.replace(rb.getString("admp.mgmt.o365.delayed_task"), rb.getString("admp.mgmt.o365.delayed_task_message_api"));
								}
								// A missing status counts as SEVERE and removes the user from the
								// map so no extra attributes are fetched for it; NO_AD is reported
								// as SUCCESS, and a non-empty errorText then turns SUCCESS into
								// WARNING, for example NO_AD plus a DN message gives WARNING.
								String creationStatus = bucResultObj.getCreationStatus(objectCreationId);
								if (creationStatus == null) {
									creationStatus = "SEVERE";
								}
								if (creationStatus.equalsIgnoreCase("SEVERE")) {
									objectIndexIdVsSamName.remove(objectIndexId);
									errorOccured = true;
								} else if (creationStatus.equalsIgnoreCase("NO_AD")) {
									creationStatus = "SUCCESS";
								}
								if(errorText.length() > 0) {
									msg += errorText.toString();
									if (creationStatus.equalsIgnoreCase("SUCCESS")){
										creationStatus = "WARNING";
									}
								}
								msg = CommonUtil.htmlEscape(msg);
								msg = CommonUtil.htmlEscapeForAuditReport(msg);
								msg  = CommonUtil.htmlDeEscape(msg);
								resultJson.put("statusMessage", msg);
								resultJson.put("status", creationStatus);
								outputFormat.put(resultJson);
								// Only SUCCESS or WARNING results count towards the license usage
								// and feature counters, one per result row.
								if (isAPIRestrictedByLicense(APIRequestsCountHandler.CREATE_USER_API_ID) && (creationStatus.equalsIgnoreCase("SUCCESS") || creationStatus.equalsIgnoreCase("WARNING"))) {
									APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.CREATE_USER_API_ID, 1);
									ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.create_bulk_user_api", METrackerConstantsUtil.OBJECTS_COUNT, 1L, loginId, false, false);
								}
							}
						}
						// The merge below runs only for the last user; if that user fails an
						// earlier check, the continue outerloop skips it and no merge happens.
						if(userDetails.length() != userCounter+1){
							continue;
						}
						// bucResultObj and listener here are those of the last user, but the merge
						// fills in entries from every user in outputFormat.
						ArrayList additionalColumns = bucResultObj.checkForAdditionalColumns();
						Set objectIndexIds = objectIndexIdVsSamName.keySet();
						ArrayList samNames = new ArrayList();
						for(Object objId: objectIndexIds){
							samNames.add(objectIndexIdVsSamName.get(objId));
						}
						ArrayList customAttributeLists = bucResultObj.getCustomAttributeList(additionalColumns);
						Hashtable additionalDetails=bucResultObj.getCustomAttributeData(loginId,customAttributeLists,objectIndexIdVsSamName);
						// When every additional column is a custom attribute, the custom data is
						// enough; otherwise the code waits for sync to finish and then fetches the
						// remaining attributes by sAMAccountName.
						boolean waitForSync =  customAttributeLists.size() == additionalColumns.size()? true :false;
						if(!waitForSync && listener instanceof FcBulkUserCreationListener){
							// errorOccured reflects only the last user, so an error there skips
							// the wait instead of polling for a sync that may not come.
							while (!((FcBulkUserCreationListener)listener).getIsSyncCompleted() && !errorOccured) {
								Thread.sleep(100);
							}
							additionalDetails = bucResultObj.getAdditionalAttribData(loginId, additionalColumns, additionalDetails ,samNames);
						}
						// This walks every entry in outputFormat, including SEVERE error entries
						// from setErrorMsg. Those have no dispName key and are skipped.
						for(int j=0; j<outputFormat.length();j++){
							JSONObject resultJson = outputFormat.getJSONObject(j);
							if (!resultJson.has(rb.getString(dispName))) {
								continue;
							}
							String samName = (String)resultJson.get(rb.getString(dispName));
							HashMap data = (HashMap) additionalDetails.get(samName);
							// When there is no data for a name, every additional column is filled
							// with "-" so all entries carry the same keys.
							if( data!=null && !data.isEmpty()){
								for(Object column: additionalColumns){
									String columnName = (String)((HashMap)column).get("ATTRIB_COLUMN_NAME");
									String displayName= (String)((HashMap)column).get("ATTRIB_DISP_NAME");
									String value = (String) data.get(columnName);
									value=(value!= null ? value : "-");
									resultJson.put(rb.getString(displayName), value);
								}
							} else{
								for(Object column: additionalColumns){
									String displayName= (String)((HashMap)column).get("ATTRIB_DISP_NAME");
									resultJson.put(rb.getString(displayName), "-");
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// JSON errors from parsing or reading the input are rethrown as an Exception carrying
			// only a code, without adding an entry to outputFormat.
			e.printStackTrace();
			throw new Exception("00001113");
		} catch (Exception ee) {
			// Any other failure adds a generic internal-error entry and is then rethrown, so
			// entries already written stay in outputFormat.
			setErrorMsg(rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
			ee.printStackTrace();
			throw ee;
		}
	}

	/**
	 * Each call appends one new SEVERE entry to outputFormat, so repeated failures give one entry
	 * each; an exception while building the entry is printed and swallowed.
	 */
	public void setErrorMsg(String errorMsg) {
		JSONObject currentCSVStatusObj = new JSONObject();
		try {
			errorMsg = CommonUtil.htmlEscape(errorMsg);
			errorMsg = CommonUtil.htmlEscapeForAuditReport(errorMsg);
			errorMsg = CommonUtil.htmlDeEscape(errorMsg);
			currentCSVStatusObj.put("statusMessage", errorMsg);
			currentCSVStatusObj.put("status", "SEVERE");
			outputFormat.put(currentCSVStatusObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one SEVERE entry: the domain-not-configured message, formatted with domainName, when
	 * checkAuthorization found no domain details, and "Access Denied" in every other case.
	 */
	public void fillResultFormat() {
		JSONObject errorJson = new JSONObject();
		try{
			if (invalidDomain) {
				errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"), domainName));
			} else {
				errorJson.put("statusMessage", "Access Denied");
			}
			errorJson.put("status", "SEVERE");
			outputFormat.put(errorJson);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

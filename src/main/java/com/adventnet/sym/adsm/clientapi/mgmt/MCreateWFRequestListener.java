/*
 * Turns each element of a JSON array of workflow request submissions into a workflow request
 * raised for the logged-in requester, and appends one result object per element to the inherited
 * outputFormat. commit checks the subject, action, priority and the requester's right to the
 * action, then takes one of two paths. The bulk user-creation, user-modification, group-creation
 * and contact-creation actions stage each account through the bulk form-creation flow and call
 * createWorkFlowRequest. Every other action resolves the named accounts to GUIDs, builds
 * action-specific input in getInputValues and calls WorkFlowClientUtil.createRequest. Validation
 * failures are raised as exceptions whose messages become the failure result, and the methods
 * share the inherited request, loginId, domainName, rb and outputFormat.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcContactCreationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcGroupCreationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcUserCreationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcUserModificationMgmtHandler;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.workflow.WorkflowAPIUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBUCResultsDataSource;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
 * Listener for requester logins that commits workflow request submissions. Results, including
 * per-account SEVERE rows from the bulk path, are written into the inherited outputFormat array,
 * so one input element can add several entries.
 */
public class MCreateWFRequestListener extends MobileCommitListener {

	/**
	 * Only hands the servlet request to the superclass; the fields read below (request, loginId,
	 * domainName, rb, outputFormat) are not assigned in this class.
	 */
	public MCreateWFRequestListener(HttpServletRequest request) throws Exception {
		super(request);
	}

	@Override
	public boolean checkAuthorization() {
		// Starts as denied, so any login that WorkFlowUserHandler does not report as a requester
		// gets false.
		boolean isAuthorized = false;

		if (WorkFlowUserHandler.isRequester(loginId)) {
			isAuthorized = true;
		}

		return isAuthorized;
	}

	/**
	 * Reads the "inputData" request parameter as a JSON array and commits each element in order,
	 * appending each returned result to outputFormat. A JSONException from parsing the parameter
	 * or from reading an element that is not an object is rethrown as a plain Exception carrying
	 * only the code string. Any other exception is printed and swallowed, and results already
	 * appended stay in outputFormat. commit catches every Exception itself, so a bad element
	 * usually appears as a status "0" result rather than stopping the loop.
	 */
	public void commitMobileRequest() throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		try {
			
			String requestDetailsStr = request.getParameter("inputData");
			JSONArray requestDetails = new JSONArray(requestDetailsStr);

			for (int requestCounter = 0; requestCounter < requestDetails.length(); requestCounter++) {

				JSONObject requestDataJSON = requestDetails.getJSONObject(requestCounter);
				// Each element gets its own resource bundle lookup result passed in, but helper
				// methods below read the inherited rb field instead.
				JSONObject singleResultFormat = commit(requestDataJSON, rb);

				outputFormat.put(singleResultFormat);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("00001113");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same loop as the parameter-based variant, for a caller that has already parsed the array;
	 * the JSONException mapping and the swallowing of other exceptions are identical.
	 */
	public void commitMobileRequest(JSONArray inputData) throws Exception {
		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		
		try {
		
			for (int requestCounter = 0; requestCounter < inputData.length(); requestCounter++) {
				JSONObject requestDataJSON = inputData.getJSONObject(requestCounter);
				JSONObject singleResultFormat = commit(requestDataJSON, rb);
				outputFormat.put(singleResultFormat);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("00001113");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Validates one submission and raises one workflow request for it. On success it returns
	 * subject, requestId, a localized statusMessage and status "1". Any Exception thrown along the
	 * way, including the ones raised on purpose for validation, is caught at the end and turned
	 * into status "0" with the exception message. The bulk path can also write SEVERE rows for
	 * individual accounts straight into outputFormat before this result is returned.
	 */
	public JSONObject commit(JSONObject requestDataJSON, AdventNetResourceBundle rb) {
		JSONObject singleResultObj = new JSONObject();
		// Declared outside the try so the failure result can still echo the subject once it has
		// been read.
		String subject= "";
		try {
			
			// isParameterPresent returns true or throws, so a missing or empty RequestAction or
			// Subject ends up as a status "0" result whose message names the missing keys.
			if( !isParameterPresent(requestDataJSON, new String[]{"RequestAction", "Subject"})){
				return singleResultObj;
			}

			subject = requestDataJSON.get("Subject").toString();
			String requestAction = requestDataJSON.get("RequestAction").toString();
			// getWfActionId maps the action name to an id and gives -1 for a name it does not
			// know.
			Long wfActionId = ADMPAPIUtil.getWfActionId(requestAction);
			if (wfActionId == -1) {
				throw new Exception(rb.getString("admp.api.mgmt.invalid_task_mentioned"));
			}
			// Description is optional and defaults to an empty string.
			String description = requestDataJSON.has("Description") ? requestDataJSON.get("Description").toString()
					: "";
			// Priority defaults to 1. A non-numeric value makes parseInt throw, and that
			// exception's message becomes the status message.
			Integer priority = requestDataJSON.has("Priority") ? Integer.parseInt(requestDataJSON.get("Priority").toString())
					: 1;

			if (!WorkFlowUtil.isValidPriorityId(priority)) {
				throw new Exception(rb.getString("admp.api.mgmt.invalid_priority_mentioned"));
			}
			
			
			// Checks that the requester may raise this action in the current domain before any
			// account is looked up.
			if (!ClientAuthorizationUtil.isAuthorizedWorkflowAction(request, domainName, wfActionId)) {
			    throw new Exception(rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}

			// -1 stays as the value when no request gets created; the check after both branches
			// treats null, 0 and -1 alike as failure.
			Long requestId = -1L;
			// These four actions create or modify objects from attribute rows, so they go through
			// bulk staging rather than the GUID-list path.
			if (wfActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0
					|| wfActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0
					|| wfActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0
					|| wfActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0)
			{

				// The bulk path needs "accounts"; a missing or empty value throws and becomes a
				// status "0" result.
				if( !isParameterPresent(requestDataJSON, new String[]{"accounts"}) ){
					return singleResultObj;
				}

				// The template category decides which templates are valid and which creation
				// handler fills the form defaults.
				Long templateCategoryId = ADMPAPIUtil.getTemplateCategoryId(requestAction);

				// Maps the domain to the requester's delegated OU DNs; isHDTAuthorized takes this
				// map to decide whether a DN is within the requester's scope.
				Hashtable domainOUList = new Hashtable();
				ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
				domainOUList.put(domainName, ouList);

				// The bean is put into workflow mode before initBean. Initialising it yields
				// objectCreationId, the key under which rows are staged and later read back, and
				// the default layout id.
				FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
				fcBulkExecuteFormBean.setIsWorkFlowMode(true);
				fcBulkExecuteFormBean.initBean(request, templateCategoryId, domainName);

				Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
				Long selectedLayoutId = fcBulkExecuteFormBean.getDefaultLayoutId();

				JSONArray objectDetails = new JSONArray();
				// User modification takes a single account object, wrapped here into a one-element
				// array. The other actions take an array; the wrong JSON type makes getJSONObject
				// or getJSONArray throw.
				if (wfActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
					JSONObject objectDetail = requestDataJSON.getJSONObject("accounts");
					objectDetails.put(objectDetail);
				}
				else {
					objectDetails = requestDataJSON.getJSONArray("accounts");
				}

				// An empty array leaves canRaiseRequest false, so no request is created and the
				// requestId check reports an internal error.
				boolean canRaiseRequest = objectDetails.length() > 0;
				// templateNameCount and containerNameCount count how often the value changes from
				// the previous account, not distinct names; the specified-for-all flags stay true
				// only if every account carries the column.
				int templateNameCount = 0;
				int containerNameCount = 0;
				boolean containerNameSpecifiedForall = true;
				boolean templateNameSpecifiedForall = true;
				String templateName = null;
				String containerName = null;
				// Set only when exactly one account was given, from the container the staging step
				// recorded for it.
				String resultantContainerName = null;
				int templateNameHeaderIndex = -1;
				boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
				String containerNameInTemplate = "";
				HashSet<String> containerNames = new HashSet<String>();
				// Each account is validated and staged on its own; any exception aborts the whole
				// submission, although rows already staged for earlier accounts stay staged.
				for (int objectCounter = 0; objectCounter < objectDetails.length(); objectCounter++) {

					// Helpers below take a header vector plus a list of value rows, so each
					// account becomes one row in a one-element list.
					Vector headerVector = new Vector();
					Vector valuesVector = new Vector();
					ArrayList<Vector> list = new ArrayList<Vector>();
					int headerSize = 0;

					JSONObject objectDataJSON = objectDetails.getJSONObject(objectCounter);
					// Header and value stay aligned by index in JSONObject key order. Each value
					// is cast to String, so a number or boolean value throws ClassCastException
					// and fails the submission.
					Iterator itr = objectDataJSON.keys();
					while (itr.hasNext()) {
						String header = (String) itr.next();
						String value = (String) objectDataJSON.get(header);
						headerVector.add(header);
						valuesVector.add(value);
					}
					headerSize = headerVector.size();
					list.add(valuesVector);

					// Rejects attribute names the validation does not accept, using the error
					// message it supplies.
					JSONObject statusObj = FcValidation.validateAPIAttrNames(headerVector, rb);
					if (!statusObj.getBoolean("status")) {
						throw new Exception(statusObj.getString("errorMsg"));
					}
					
					// For modification the account must name an existing user through one of the
					// key attributes, and that user must be within the requester's OUs.
					if (wfActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
						int keyLdapheaderIndex = -1;
						String keyLdapColumnName = null;
						String keyLdapName = null;
						int vectorSize = headerVector.size();
						
						// Takes the first header, in key order, that matches any keyLdapNames
						// entry case-insensitively; the matching position i picks the lookup
						// column from keyColumnNames. The inner break ends the name scan and the
						// keyLdapName check ends the header scan.
						for (int k=0; k<vectorSize; k++) {
							for (int i=0; i < AutomationConstants.keyLdapNames.length; i++)
							{
								if( headerVector.get(k).toString().equalsIgnoreCase(AutomationConstants.keyLdapNames[i]))
								{
									keyLdapheaderIndex = k;
									keyLdapColumnName = AutomationConstants.keyColumnNames[i];
									keyLdapName = AutomationConstants.keyLdapNames[i];
									break;
								}
							}
							
							if (keyLdapName != null) {
								break;
							}
						}

						if ( keyLdapheaderIndex == -1) {
							throw new Exception ("Key LDAP name not found");
						}

						// Looks the user's distinguished name up in ADSMUserGeneralDetails by the
						// mapped column and value, then checks it against the delegated OU map.
						String keyLdapValue = valuesVector.get(keyLdapheaderIndex).toString();
						ArrayList<String> columnList = new ArrayList<String>(Arrays.asList("DISTINGUISHED_NAME"));
						Properties properties = getObjectDetails("ADSMUserGeneralDetails", keyLdapColumnName, keyLdapValue, columnList);
						String userDn = (String) properties.get("DISTINGUISHED_NAME");

						boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(userDn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));

						if (!isAuthorized) {
							throw new Exception(keyLdapValue + " - " + rb.getString("admp.user_mgmt.native.failure.no_such_user_matched"));
						}
					}

					// Records whether this account names a template and keeps the all-accounts
					// flag in step.
					templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
					templateNameSpecifiedForall = templateNameSpecifiedForall
							&& (templateNameHeaderIndex != -1 ? true : false);
					boolean isTemplateNameHeaderAvailable = false;
					if (templateNameHeaderIndex != -1) {
						isTemplateNameHeaderAvailable = true;
						Long templateId = -1L;
						// templateName starts null, so the first named template always counts as a
						// change. For templates A, A, B the count ends at 2, and for A, B, A at 3.
						// templateId is looked up only on a change, so the template container
						// check below runs only for accounts whose template differs from the
						// previous one.
						if (!valuesVector.get(templateNameHeaderIndex).toString().equals(templateName)) {
							templateNameCount++;
							templateName = valuesVector.get(templateNameHeaderIndex).toString();
							templateId = FcLayoutViewHandler.getLayoutId(templateName, templateCategoryId, rb);
						}

						// validateTemplateNames reports a template that is not valid for the
						// category ("inValid") or that the requester may not use ("unAuthorized");
						// either aborts with the template name in the message.
						JSONObject layoutAuthorizationDetails = FcLayoutAuth.validateTemplateNames(
								templateNameHeaderIndex, list, templateCategoryId, loginId, domainName, rb, true);
						if (layoutAuthorizationDetails.has("inValid")
								&& layoutAuthorizationDetails.getBoolean("inValid")) {
							String tempName = layoutAuthorizationDetails.getString("templateName");
							String error = MessageFormat
									.format(rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_valid"),
											tempName);
							throw new Exception(error);
						}
						else if (layoutAuthorizationDetails.has("unAuthorized")) {
							String tempName = layoutAuthorizationDetails.getString("templateName");
							String error = MessageFormat.format(
									rb.getString("admp.api.mgmt.fc_layout_error.template_name_is_not_authorized"),
									tempName);
							throw new Exception(error);
						}

						// Builds the template's form and lets the category's creation or
						// modification handler fill field attributes and default values, so that
						// the container the template places objects in can be read from it.
						if (templateId.compareTo(-1L) != 0) {
							FcLayout executeFormLayout = new FcLayout(templateId, rb);
							FcFormDataContainer fromClientData = new FcFormDataContainer();
							fromClientData.init(executeFormLayout);

							if (templateCategoryId.compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
								FcUserCreationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
								FcUserCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
							}
							else if (templateCategoryId.compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
								FcUserModificationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
								FcUserModificationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
							}
							else if (templateCategoryId.compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
								FcGroupCreationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
								FcGroupCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
							}
							else if (templateCategoryId.compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
								FcContactCreationMgmtHandler.getInstance().updateFieldsAttributes(fromClientData);
								FcContactCreationMgmtHandler.getInstance().updateFieldValuesToAttributes(fromClientData);
							}
							containerNameInTemplate = FcLayoutUtil.getOUNameFromContainer(fromClientData);
							// A template with no container skips the check. With a non-empty
							// delegated list that does not hold the container directly, the list
							// is widened from ADSMOUDetails: exact DN matches when child OUs are
							// excluded, otherwise OUs whose DN ends with a delegated DN. The
							// container must then be in the widened list. An empty delegated list
							// skips the check.
							if (!containerNameInTemplate.equals("")) {
								ArrayList delegatedOUList = WFRequesterUtil.getOUListDN(domainName,loginId);
								if(delegatedOUList.size() > 0 && !delegatedOUList.contains(containerNameInTemplate)) {
									Criteria c = null;
									if(isExcludeChildOu) {
										c = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails", delegatedOUList);
									}
									else {
										c = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails", delegatedOUList);
									}
									delegatedOUList = OUUtil.getOUList(domainName, c);
									if(!delegatedOUList.contains(containerNameInTemplate)) {
										throw new Exception(rb.getString("admp.mgmt.user_mgmt.cre_single_user.message_OU_failure"));
									}
								}
							}
						}
					}

					// OUName is tracked like templateName: containerNameCount counts changes from
					// the previous account, and the flag records whether every account names one.
					int OUNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "OUName");
					containerNameSpecifiedForall = containerNameSpecifiedForall
							&& (OUNameHeaderIndex != -1 ? true : false);
					if (OUNameHeaderIndex != -1) {
						if (!valuesVector.get(OUNameHeaderIndex).toString().equals(containerName)) {
							containerNameCount++;
							containerName = valuesVector.get(OUNameHeaderIndex).toString();
						}
					}

					// The OUName value is checked against the delegated OUs only when the
					// requester has a non-empty OU list.
					if (ouList != null && ouList.size() > 0) {
						if (OUNameHeaderIndex != -1) {
							String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
							JSONObject OUNameAuthorizationDetails = FcLayoutAuth.isAuthorizedOUNames(OUNameHeaderIndex, list,
									ouList, defaultDomainNamingContext, isExcludeChildOu);
							boolean isAllOusAuthorized = OUNameAuthorizationDetails.getBoolean("isAllOusAuthorized");
							if (!isAllOusAuthorized) {
								String ouName = OUNameAuthorizationDetails.getString("ouName");
								String error = MessageFormat.format(
										rb.getString("admp.api.mgmt.fc_layout_error.ou_name_is_not_authorized"),
										ouName);
								throw new Exception(error);
							}
						}
					}
					// convertNameToDN returns a status object for the row. A null or empty result
					// is reported with the generic DN-or-sAMAccountName message, and ERROR_KEY is
					// a resource key formatted with the ERROR_KEY_PARAMS array.
					JSONObject statusObject = FcLayoutAuth.convertNameToDN(list, headerVector, domainName, loginId, true);

					if (statusObject == null || statusObject.length() == 0) {
						StringBuilder msg = new StringBuilder();
						msg.append(MessageFormat.format(
								rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[] {  }));
						throw new Exception(msg.toString());
					}
					else if (statusObject.has("ERROR_KEY")) {
						StringBuilder msg = new StringBuilder();
						Object[] params = (Object[]) (Object[]) statusObject.get("ERROR_KEY_PARAMS");
						msg.append(MessageFormat.format(rb.getString(statusObject.getString("ERROR_KEY")), params));
						throw new Exception(msg.toString());
					}

					// Groups the account is to join, and groups it is to leave, must each be
					// authorized for this requester in workflow mode; the first group that is not
					// allowed is named in the error.
					int memberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "memberOf");

					if (memberOfHeaderIndex != -1) {
						JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(memberOfHeaderIndex, list,
								loginId, domainName, fcBulkExecuteFormBean.getIsWorkFlowMode());
						boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
						if (!isAllGroupsAuthorized) {
							String groupName = groupAuthorizationDetails.getString("groupName");
							String error = MessageFormat.format(
									rb.getString("admp.api.mgmt.fc_layout_error.group_name_is_not_authorized"),
									groupName);
							throw new Exception(error);
						}
					}

					int removeMemberOfHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "removeMemberOf");

					if (removeMemberOfHeaderIndex != -1) {
						JSONObject groupAuthorizationDetails = FcLayoutAuth.isAuthorizedGroups(
								removeMemberOfHeaderIndex, list, loginId, domainName,
								fcBulkExecuteFormBean.getIsWorkFlowMode());
						boolean isAllGroupsAuthorized = groupAuthorizationDetails.getBoolean("isAllGroupsAuthorized");
						if (!isAllGroupsAuthorized) {
							String groupName = groupAuthorizationDetails.getString("groupName");
							String error = MessageFormat.format(
									rb.getString("admp.api.mgmt.fc_layout_error.group_name_is_not_authorized"),
									groupName);
							throw new Exception(error);
						}
					}
					// managedBy goes through the member check, which takes the request's auth
					// object, rather than the user check.
					int managedByIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "managedBy");
					if (managedByIndex != -1) {
						JSONObject managedByAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(managedByIndex, list,
								FcExecuteFormFlow.getAuthObject(request), fcBulkExecuteFormBean.getIsWorkFlowMode(),
								loginId);
						boolean isAuthorized = managedByAuthorizationDetails.getBoolean("isAllMembersAuthorized");
						if (!isAuthorized) {
							String memberName = managedByAuthorizationDetails.getString("memberName");
							managedByAuthorizationDetails.getInt("rowIndex");
							String error = MessageFormat.format(
									rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"),
									memberName);
							throw new Exception(error);
						}
					}
					// authOrig and unauthOrig go through the member check; the other reference
					// columns go through the user check with an empty Hashtable. The first name
					// that is not allowed ends the submission.
					String[] csvHeaders = { "manager", "authOrig", "unauthOrig", "altRecipient", "publicDelegates", "member", "sendAs" };
					for (int headers = 0; headers < csvHeaders.length; headers++) {
						int headerIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, csvHeaders[headers]);
						if (headerIndex != -1) {
							if (!csvHeaders[headers].equalsIgnoreCase("authOrig") && !csvHeaders[headers].equalsIgnoreCase("unauthOrig")) {
								JSONObject userAuthorizationDetails = FcLayoutAuth.isAuthorizedUser(headerIndex, list, null, new Hashtable(), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId);
								boolean isAllUsersAuthorized = userAuthorizationDetails.getBoolean("isAllUsersAuthorized");
								if (!isAllUsersAuthorized) {
									String memberName = userAuthorizationDetails.getString("userName");
									String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
									throw new Exception(error);
								}

							}
							else {
								JSONObject objectAuthorizationDetails = FcLayoutAuth.isAuthorizedMember(headerIndex,
										list, FcExecuteFormFlow.getAuthObject(request), fcBulkExecuteFormBean.getIsWorkFlowMode(), loginId);
								boolean isAuthorized = objectAuthorizationDetails.getBoolean("isAllMembersAuthorized");
								if (!isAuthorized) {
									String memberName = objectAuthorizationDetails.getString("memberName");
									String error = MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.user_name_is_not_authorized"), memberName);
									throw new Exception(error);
								}

							}
						}
					}
					// A fresh DataObject per account receives the staged rows. Authorization is
					// passed as false to the staging call because this path runs its own checks
					// above.
					DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
					JSONObject errorDetailsObj = new JSONObject();

					boolean checkAuthroziation = false;
					FcBulkExecuteFormFlow.addObjectDetailsForCreation(objectCreationId, request, dataObj, errorDetailsObj,
							headerVector, list, templateCategoryId, loginId, rb, domainName,
							isTemplateNameHeaderAvailable, templateNameHeaderIndex, selectedLayoutId, checkAuthroziation,
							fcBulkExecuteFormBean.getDPValues());
					// The staged container row gives the account's resolved OU. With one account
					// it becomes resultantContainerName; with several, the names are collected so
					// that more than one distinct OU clears the common container later.
					if (dataObj.containsTable("FcBulkUserSelectContainerVals")) {
						if(objectDetails.length() == 1) {
							Row r=dataObj.getFirstRow("FcBulkUserSelectContainerVals");
							resultantContainerName=(String)r.get("OU_NAME");
						}
						else if(objectDetails.length() > 1) {
							Row r=dataObj.getFirstRow("FcBulkUserSelectContainerVals");
							containerNames.add((String)r.get("OU_NAME")); 
						}
					}

					// Error entries may be objects with errorMsg and/or error, or plain strings.
					// They are concatenated with no separator, so entries "A" and "B" give "AB",
					// and the submission fails only if the result is non-empty.
					StringBuffer finalStatus = new StringBuffer();
					if (errorDetailsObj.has("errorMsg")) {
						JSONArray errorDetailsArray = errorDetailsObj.getJSONArray("errorMsg");
						for (int i = 0; i < errorDetailsArray.length(); i++) {
							Object value = errorDetailsArray.get(i);
							if (value instanceof JSONObject) {
								JSONObject errorObject = (JSONObject) value;
								if (errorObject.has("errorMsg")) {
									finalStatus.append((String) errorObject.get("errorMsg"));
								}
								if (errorObject.has("error")) {
									finalStatus.append((String) errorObject.get("error"));
								}
							}
							else if (value instanceof String) {
								finalStatus.append(value.toString());
							}

						}
						if (finalStatus.length() > 0) {
							throw new Exception(finalStatus.toString());
						}
					}

					// When any row staged under this creation id has a validation error, each
					// staged row is written straight into outputFormat as a SEVERE entry and no
					// request will be raised. The loop still continues, so later accounts are
					// validated and staged too.
					if (FcLayoutViewHandler.isAnyObjectHasValidationError(objectCreationId, -1, -1)) {
						FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
						RVReqParams reqParams = new RVReqParams();
						// The range is the row count of this account's list, which is 1.
						reqParams.setRange(list.size());
						reqParams.setLoginId(loginId);
						reqParams.setRvId(203);
						reqParams.setGenerationId(objectCreationId);
						
						bucResultObj.initDataSource(rb, reqParams, null, false, false);
						ArrayList resultList = (ArrayList) bucResultObj.getTableData();
						ArrayList columnList = bucResultObj.getColumnList();
						for (int counter = 0; counter < resultList.size(); counter++) {
							HashMap hash = (HashMap) resultList.get(counter);
							JSONObject resultJson = new JSONObject();
							for (int index = 0; index < columnList.size(); index++) {
								HashMap details = (HashMap) columnList.get(index);
								Integer visibleId = (Integer) details.get("VISIBLE");
								// Only columns whose VISIBLE value is 2 are copied, each under its
								// localized display name.
								if (visibleId == 2) {
									String colName = (String) details.get("DISPLAY_NAME");
									Integer colId = (Integer) details.get("COLUMN_ID");
									resultJson.put(rb.getString(colName), (String) hash.get(colId));
								}
							}
							// The row's message is passed through the three CommonUtil helpers in
							// this order before being stored as statusMessage.
							String msg = (String) hash.get(609);
							msg = CommonUtil.htmlEscape(msg);
							msg = CommonUtil.htmlEscapeForAuditReport(msg);
							msg = CommonUtil.htmlDeEscape(msg);
							resultJson.put("statusMessage", msg);
							String creationStatus = "SEVERE";
							resultJson.put("status", creationStatus);
							outputFormat.put(resultJson);
						}

						canRaiseRequest = false;
					}
				}
				// When no template supplied a container, the default container is derived from the
				// domain naming context and the requester's OU list.
				if (containerNameInTemplate.equals(""))
				{
					containerNameInTemplate = UserMgmtUtil.getDefaultContainerName(DomainUtil.getDefaultNamingContext(domainName),ouList, false);
				}
				// Layout choice: with several accounts, more than one template change or a
				// template named on only some accounts gives -1, meaning no common layout.
				// Otherwise exactly one change to a non-empty name selects that template's layout,
				// and anything else keeps the bean's default. For example, three accounts all
				// naming T1 give a count of 1 with the flag true, so T1's layout is used.
				if (canRaiseRequest) {
					if (objectDetails.length() > 1 && (templateNameCount > 1 || (templateNameCount > 0 && !templateNameSpecifiedForall))) {
						selectedLayoutId = -1L;
					}
					else if (templateNameCount == 1 && !"".equals(templateName)) {
						selectedLayoutId =  FcLayoutViewHandler.getLayoutId(templateName, templateCategoryId, rb);
					}

					// Container choice in order: the single account's resolved OU, then empty for
					// several accounts with differing or partly given OUs, then the one OUName
					// given, then the template's container when a layout is set, else the bean's
					// common container.
					String selectedContainer = fcBulkExecuteFormBean.getCommonContainerName();
					if (resultantContainerName != null && !resultantContainerName.isEmpty()) {
						selectedContainer = resultantContainerName;
					}
					else if (objectDetails.length()>1 && (containerNames.size() > 1 || containerNameCount > 1 || (containerNameCount > 0 && !containerNameSpecifiedForall) )) {
						selectedContainer = "";
					}
					else if (containerNameCount == 1 && !"".equals(containerName)) {
						selectedContainer = containerName;
					}
					else if (selectedLayoutId != -1) {
						selectedContainer = containerNameInTemplate;
					}
					// The chosen container and layout are stored against the creation id before
					// the request is raised from those staged rows.
					FcLayoutUpdateHandler.updateObjectCreationIdDetails(fcBulkExecuteFormBean.getObjectCreationId(),
							fcBulkExecuteFormBean.getDomainName(), selectedContainer, selectedLayoutId);

					JSONObject wfCreateRequestJson = new JSONObject();
					wfCreateRequestJson.put("subject", subject);
					wfCreateRequestJson.put("description", description);
					wfCreateRequestJson.put("priority", priority);
					wfCreateRequestJson.put("mode", AutomationConstants.REQUEST_REST_API_MODE);
					// createWorkFlowRequest receives one non-multiple "template" input entry whose
					// value is fixed.
					ArrayList<Hashtable> inputList = new ArrayList<Hashtable>();
					Hashtable input = new Hashtable();
					input.put("name", "template");
					input.put("value", "13");
					input.put("isMultiple", false);
					inputList.add(input);
					// Returns the new request id; it reaches the failure check below unchanged if
					// the call gives null, 0 or -1.
					requestId = FcExecuteFormFlow.createWorkFlowRequest(objectCreationId, templateCategoryId, loginId, domainName,
							wfCreateRequestJson, rb, true, inputList);
				}
			}
			else if ( isParameterPresent(requestDataJSON, new String[]{"accounts"}) ) {
				Integer categoryId = WorkFlowUtil.getCategoryForAction(wfActionId);
				// The report id is looked up in WF_CREATEREQUEST_REPORTID at the action's category
				// index and is passed to createRequest.
				Integer reportId = WorkFlowUtil.WF_CREATEREQUEST_REPORTID[categoryId];
				Hashtable domainOUList = new Hashtable();
				
				ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, loginId);

				domainOUList.put(domainName, ouList);
		
				// guidList keeps each object id once, in first-seen order. errorMsg gathers
				// per-account problems so that several bad accounts are reported in one message.
				ArrayList<String> guidList = new ArrayList<String>();
				String errorMsg = "";

				// Folder-permission requests take an accounts object with a "user" array rather
				// than an accounts array.
				if (wfActionId.compareTo(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID) == 0) {

					JSONObject modifiedAccounts = new JSONObject();
					JSONObject accounts = requestDataJSON.getJSONObject("accounts");
					if (isParameterPresent(accounts, new String[]{"user"}) && accounts.has("user")) {

						JSONObject userJSON = new JSONObject();
						JSONArray users = accounts.getJSONArray("user");

						for (int i=0; i<users.length(); i++) {

							JSONObject user = users.getJSONObject(i);

							// getUserDetails returns Properties whose ERROR entry is set when the
							// user cannot be resolved; that message is gathered and the account
							// skipped.
							Properties userProperties = getUserDetails(user);
							if (userProperties.get("ERROR") == null) {
								String sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
								String guid = (String) userProperties.get("OBJECT_GUID");
								String sid = (String) userProperties.get("SID_STRING");
								String dn = (String) userProperties.get("DISTINGUISHED_NAME");

								// A user outside the requester's OUs only adds to errorMsg here,
								// and its GUID is still collected; the gathered message still
								// fails the submission before any request is raised.
								boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));
								if (!isAuthorized) {
									errorMsg += sAMAccountName + " - " + rb.getString("admp.user_mgmt.native.failure.no_such_user_matched");
								}

								if (!guidList.contains(guid)) {
									guidList.add(guid);
								}
								// Maps SID to sAMAccountName; the same SID given twice keeps one
								// entry.
								userJSON.put(sid, sAMAccountName);
							}
							else {
								errorMsg += userProperties.get("ERROR") + " ";
							}
						}

						modifiedAccounts.put("user", userJSON);
					}

					// Replaces "accounts" in the submission itself, so getInputValues later builds
					// the permission component from this SID map rather than from the raw user
					// list.
					requestDataJSON.put("accounts", modifiedAccounts);

				}
				else if (wfActionId.compareTo(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) != 0
				         && wfActionId.compareTo(WorkFlowUtil.MOVE_GROUP_WF_ACTION_ID) != 0
				         && wfActionId.compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) != 0
				         && wfActionId.compareTo(WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID) != 0) {
					if (wfActionId.compareTo(WorkFlowUtil.DISABLE_COMPUTER_WF_ACTION_ID) != 0
					     && wfActionId.compareTo(WorkFlowUtil.ENABLE_COMPUTER_WF_ACTION_ID) != 0
					     && wfActionId.compareTo(WorkFlowUtil.DELETE_COMPUTER_WF_ACTION_ID) != 0
					     && wfActionId.compareTo(WorkFlowUtil.MOVE_COMPUTER_WF_ACTION_ID) != 0
					     && wfActionId.compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) != 0
					     && wfActionId.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) != 0
					     && wfActionId.compareTo(WorkFlowUtil.COMPUTER_CUSTOM_SCRIPT_ACTION_ID) != 0) {
						if (wfActionId.compareTo(WorkFlowUtil.DELETE_CONTACT_ACTION_ID) != 0
						     && wfActionId.compareTo(WorkFlowUtil.MOVE_CONTACT_ACTION_ID) != 0
						     && wfActionId.compareTo(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID) != 0
						     && wfActionId.compareTo(WorkFlowUtil.CONTACT_REMOVEFROM_GROUP_ACTION_ID) != 0) {
							if (wfActionId.compareTo(WorkFlowUtil.REMOVE_O365_LICENSES_ID) != 0 && wfActionId.compareTo(WorkFlowUtil.ASSIGN_O365_LICENSES_ID) != 0) {
								// Accounts are re-parsed from the value's text, so both a JSON
								// array and a string holding one are accepted.
								JSONArray accounts = new JSONArray(requestDataJSON.get("accounts").toString());

								for (int i=0; i<accounts.length(); i++) {

									JSONObject account = accounts.getJSONObject(i);

									Properties userProperties = getUserDetails(account);

									if (userProperties.get("ERROR") == null) {
										String samAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
										String guid = (String) userProperties.get("OBJECT_GUID");
										String dn = (String) userProperties.get("DISTINGUISHED_NAME");

										boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));
										if (!isAuthorized) {
											errorMsg += samAccountName + " - " + rb.getString("admp.user_mgmt.native.failure.no_such_user_matched");
										}

										// For these mailbox actions the user must have a row in
										// ADSMMailBoxObjects with the same GUID, object class
										// "user", this domain and a recipient type in the action's
										// list. A zero count throws at once rather than joining
										// errorMsg.
										if (wfActionId.compareTo(WorkFlowUtil.ENABLE_AUTO_REPLY_ID) == 0
												|| wfActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0
												|| wfActionId.compareTo(WorkFlowUtil.DISABLE_DELETE_MAILBOX_ACTION_ID) == 0) {
											String tableName = "ADSMMailBoxObjects";
											String[] objectClass = {"user"};
											Criteria criteria = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guid, QueryConstants.EQUAL);
											criteria = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_CLASS"), objectClass, QueryConstants.IN));
											criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
											if (wfActionId.compareTo(WorkFlowUtil.ENABLE_AUTO_REPLY_ID) == 0) {
												String[] recipientType = {"1", "2", "4", "8", "16", "32", "4096", "8192", "16384", "536870912", "8388608"};
												criteria = criteria.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE"), recipientType, QueryConstants.IN));
											}
											else if (wfActionId.compareTo(WorkFlowUtil.DISABLE_DELETE_MAILBOX_ACTION_ID) == 0) {
												String[] recipientType = {"1", "2", "4", "8", "16", "32", "4096", "8192", "16384", "549755813888", "536870912", "8388608"};
												criteria = criteria.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE"), recipientType, QueryConstants.IN));
											}
											else if (wfActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0) {
												String[] recipientType = {"1", "2", "4", "8", "16", "32", "128", "4096", "8192", "16384", "549755813888", "536870912", "8388608"};
												criteria = criteria.and(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE"), recipientType, QueryConstants.IN));
											}
											if (DBUtil.getCount(tableName, criteria) <= 0) {
												throw new Exception(rb.getString("admp.common.attrib_disp_name.sam_name") + ": " + samAccountName + " - " + rb.getString("admp.api.mgmt.no_such_mailbox_enabled_user"));
											}
										}
										// The GUID is kept even when the account was reported as
										// unauthorized above.
										if (!guidList.contains(guid)) {
											guidList.add(guid);
										}
									}
									else {
										errorMsg += userProperties.get("ERROR") + " ";
									}
								}
							}
							else {
								// License actions name accounts by displayName and collect the
								// object's OBJECT_ID in place of a GUID; an empty or missing id
								// fails at once.
								JSONArray accounts = new JSONArray(requestDataJSON.get("accounts").toString());

								for (int i=0; i<accounts.length(); i++) {
									JSONObject account = accounts.getJSONObject(i);
									String displayName = account.getString("displayName");
									Properties objectDetails = getO365ObjectDetails("DISPLAY_NAME", displayName);
									String objectId = (String) objectDetails.get("OBJECT_ID");
									if (objectId == null || "".equals(objectId)) {
										throw new Exception(rb.getString("admp.common.attrib_disp_name.display_name") + ": " + displayName + " - " + rb.getString("admp.user_mgmt.native.failure.no_such_user_matched"));
									}
									if(!guidList.contains(objectId)) {
										guidList.add(objectId);
									}
								}
							}

						}
						else {
							// Contacts are looked up by "name" against FULL_NAME; an unauthorized
							// DN and an empty GUID give the same no-such-contact message and fail
							// at once.
							JSONArray accounts = new JSONArray(requestDataJSON.get("accounts").toString());

							for (int i=0; i<accounts.length(); i++) {
								JSONObject account = accounts.getJSONObject(i);
								String fullName = account.getString("name");
					
								Properties contactProp = getContactDetails("FULL_NAME", fullName);
								String guid = (String) contactProp.get("OBJECT_GUID");
								String dn = (String) contactProp.get("DISTINGUISHED_NAME");
									
								boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));
									
								if (!isAuthorized) {
									throw new Exception(rb.getString("admp.common.attrib_disp_name.full_name") + ": " + fullName + " - " + rb.getString("admp.contact_mgmt.native.failure.no_such_contact_matched"));
								}
								
								if (guid == null || "".equals(guid)) {
									throw new Exception(rb.getString("admp.common.attrib_disp_name.full_name") + ": " + fullName + " - " + rb.getString("admp.contact_mgmt.native.failure.no_such_contact_matched"));
								}
								
								if (!guidList.contains(guid)) {
									guidList.add(guid);
								}
							}

						}
					}
					else {
						// Computers are looked up by "computerName"; like contacts, scope and
						// existence failures throw at once with the same message.
						JSONArray accounts = new JSONArray(requestDataJSON.get("accounts").toString());
	
						for (int i=0; i<accounts.length(); i++) {
							JSONObject account = accounts.getJSONObject(i);
							String computerName = account.getString("computerName");
		
							Properties computerProp = getComputerDetails("COMPUTER_NAME", computerName);
							String guid = (String) computerProp.get("OBJECT_GUID");
							String dn = (String) computerProp.get("DISTINGUISHED_NAME");
							
							boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));
							
							if (!isAuthorized) {
								throw new Exception(rb.getString("admp.common.attrib_disp_name.comp_name") + ": " + computerName + " - " + rb.getString("admp.comp_mgmt.native.failure.no_such_comp_matched"));
							}
							
							if (guid == null || "".equals(guid)) {
								throw new Exception(rb.getString("admp.common.attrib_disp_name.comp_name") + ": " + computerName + " - " + rb.getString("admp.comp_mgmt.native.failure.no_such_comp_matched"));
							}
							
							if (!guidList.contains(guid)) {
								guidList.add(guid);
							}
						}
					}
				}
				else {
					
					// Group actions look each group up by sAMAccountName and fail at once on an
					// out-of-scope DN or an empty GUID.
					JSONArray accounts = new JSONArray(requestDataJSON.get("accounts").toString());

					for (int i=0; i<accounts.length(); i++) {
						JSONObject account = accounts.getJSONObject(i);
						String sAMAccountName = account.getString("sAMAccountName");
					
						Properties groupProp = getGroupDetails("SAM_ACCOUNT_NAME", sAMAccountName);
						String guid = (String) groupProp.get("OBJECT_GUID");
						String dn = (String) groupProp.get("DISTINGUISHED_NAME");

						boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));

						if (!isAuthorized) {
							throw new Exception(rb.getString("admp.common.attrib_disp_name.sam_name") + ": " + sAMAccountName + " - " + rb.getString("admp.group_mgmt.native.failure.no_such_group_matched"));
						}
						
						if (guid == null || "".equals(guid)) {
							throw new Exception(rb.getString("admp.common.attrib_disp_name.sam_name") + ": " + sAMAccountName + " - " + rb.getString("admp.group_mgmt.native.failure.no_such_group_matched"));
						}

						if (!guidList.contains(guid)) {
							guidList.add(guid);
						}
					}
				}

				// Raised only after every account was tried, so all gathered problems appear
				// together; unauthorized entries carry no trailing space, while ERROR entries do.
				if (!"".equals(errorMsg)) {
					throw new Exception(errorMsg);
				}
				
				// Parameters for createRequest; the "catagoryId" key is passed with this spelling.
				JSONObject paramsJSON = new JSONObject();
				paramsJSON.put("subject", subject);
				paramsJSON.put("description", description);

				paramsJSON.put("requestAction", wfActionId);
				paramsJSON.put("domainName", domainName);
				paramsJSON.put("priority", priority);
				paramsJSON.put("catagoryId", categoryId);
				paramsJSON.put("mode", AutomationConstants.REQUEST_REST_API_MODE);
				
				// Authorization checking in the request is turned off only when the report id is
				// 8001 or the action id is 19.
				if (reportId.equals(8001) || wfActionId.compareTo(19L) == 0) {
					paramsJSON.put("isAuthCheckNeeded","false");
				}
				
				// getInputValues may throw on bad action input; null means the action takes no
				// extra input.
				JSONObject inputValue = getInputValues(wfActionId, requestDataJSON);
				if (inputValue != null) {
					paramsJSON.put("inputValue", inputValue);
				}
                // createRequest hands back its id through the "requestId" request attribute, read
                // straight after the call.
                WorkFlowClientUtil.createRequest(request, paramsJSON, guidList, reportId);
                requestId = (Long) request.getAttribute("requestId");
			}
			
			// null, 0 and -1 all count as failure. A "message" attribute left on the request
			// supplies the error text, else a generic internal-error message is used.
			if (requestId == null || requestId == 0 || requestId == -1) {
				if (request.getAttribute("message") != null) {
					throw new Exception((String) request.getAttribute("message"));
				}
				else {
					throw new Exception(rb.getString("admp.api.mgmt.fc_layout_error.some_internal_error_occured"));
				}
			}
			
			// Success result: status "1" with the new request id and a localized confirmation.
			try {
				singleResultObj.put("subject", subject);
				singleResultObj.put("requestId", requestId);
				singleResultObj.put("statusMessage", rb.getString("admp.api.mgmt.successfully_created_the_request"));
				singleResultObj.put("status", "1");
				return singleResultObj;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The failure result takes the exception text as statusMessage. org.json's put drops a
			// key whose value is null, so an exception without a message leaves statusMessage out.
			String error = ex.getMessage();
			try {
				// The subject is echoed only once it has been read from the submission.
				if(subject != null && !"".equals(subject)) {
					singleResultObj.put("subject", subject);
				}
				singleResultObj.put("statusMessage", error);
				singleResultObj.put("status", "0");
				return singleResultObj;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only when putting values into a result object itself threw, so the returned
		// object may be partly filled.
		return singleResultObj;
	}

	/**
	 * Builds the single input descriptor an action needs: name, value, isMultiple, singleInputId
	 * "-1" and a multipleInput array of label/value/isSelected entries. It returns null for
	 * actions not listed here. For listed actions, a missing required parameter throws through
	 * isParameterPresent rather than returning null, and enable-user always returns an object.
	 * Lookups and messages use the inherited rb field.
	 */
	private JSONObject getInputValues(Long wfActionId, JSONObject  requestData) throws Exception {

		JSONObject inputValue = null;
		String errorMsg = "";
		Hashtable domainOUList = new Hashtable();
				
		// Delegated OU DNs serve both the container check for moves and the group scope checks
		// through domainOUList.
		ArrayList ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
		domainOUList.put(domainName, ouList);
		// Password reset needs PasswordType; "ownPassword" also needs a non-empty Password, and
		// getString throws when the key is absent.
		if (wfActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0) {
			if (isParameterPresent(requestData, new String[]{"PasswordType"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String passwordType = requestData.getString("PasswordType");
				multipleInput.put(fillInputValues("PasswordType", passwordType, false));
				if ("ownPassword".equals(passwordType)) {
					String password = requestData.getString("Password");

					if (password == null || "".equals(password)) {
						throw new Exception(MessageFormat.format(rb.getString("admp.api.mgmt.value_cannot_be_empty"), "Password"));
					}
					multipleInput.put(fillInputValues("Password", password, false));
				}
				
				// Each flag is false unless the value's text is "true" in any case, because
				// Boolean.valueOf is used; an absent flag is false.
				boolean userMustChangePwd = requestData.has("UserMustChangePwd")
						? Boolean.valueOf(requestData.get("UserMustChangePwd").toString())
						: false;
				boolean cantChangePwd = requestData.has("CantChangePwd")
						? Boolean.valueOf(requestData.get("CantChangePwd").toString())
						: false;
				boolean pwdNeverExpires = requestData.has("PwdNeverExpires")
						? Boolean.valueOf(requestData.get("PwdNeverExpires").toString())
						: false;
				

				// The three flags and their localized labels go to doUACGroupingValidation, and
				// any non-empty message it returns fails the request.
				JSONObject validationJSON = new JSONObject();
				validationJSON.put("mustChangePwdOption", userMustChangePwd);
				validationJSON.put("cantChangePwdOption", cantChangePwd);
				validationJSON.put("pwdNeverExpiresOption", pwdNeverExpires);
				validationJSON.put("mustChangePwdStr", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_user_must_change_pwd_next_logon"));
				validationJSON.put("cantChangePwdStr", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_user_cannt_change_pwd"));
				validationJSON.put("pwdNeverExpiresStr", rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_pwd_never_expires"));
				errorMsg = FcValidation.doUACGroupingValidation(null, validationJSON, rb);
				if (!"".equals(errorMsg)) {
					throw new Exception(errorMsg);
				}
							
				// Flags are added only when the submission carried them, with isSelected true and
				// the given text as value.
				if (requestData.has("UserMustChangePwd")) {
					multipleInput.put(fillInputValues("UserMustChangePwd", requestData.get("UserMustChangePwd").toString(), true));
				}
				if (requestData.has("CantChangePwd")) {
					multipleInput.put(fillInputValues("CantChangePwd", requestData.get("CantChangePwd").toString(), true));
				}
				if (requestData.has("PwdNeverExpires")) {
					multipleInput.put(fillInputValues("PwdNeverExpires", requestData.get("PwdNeverExpires").toString(), true));
				}
				inputValue.put("name", "Password");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}
		}
		else if (wfActionId.compareTo(WorkFlowUtil.CUSTOM_SCRIPT_ACTION_ID) == 0 || wfActionId.compareTo(WorkFlowUtil.COMPUTER_CUSTOM_SCRIPT_ACTION_ID) == 0) {
			if (isParameterPresent(requestData, new String[]{"Script"})) {
				inputValue = new JSONObject();
				String script = requestData.getString("Script");
				inputValue.put("name", "");
				inputValue.put("value", script);
				inputValue.put("isMultiple", "false");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", new JSONArray());
			}
		}
		else if (wfActionId.compareTo(WorkFlowUtil.MOVE_USER_WF_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.MOVE_GROUP_WF_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.MOVE_CONTACT_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.MOVE_COMPUTER_WF_ACTION_ID) == 0) {
			// Move actions need a target Container DN, which must be within the requester's OUs
			// unless the requester has no OU list.
			if (isParameterPresent(requestData, new String[]{"Container"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String container = requestData.getString("Container");

				String defaultDomainNamingContext = DomainUtil.getDefaultNamingContext(domainName);
				boolean isAuthorized = ouList.size() == 0 ? true : FcLayoutAuth.isAuthorizedOU(container, ouList, defaultDomainNamingContext, WFRequesterUtil.isExcludeChildOu(domainName, loginId));
				if (!isAuthorized) {
					throw new Exception(rb.getString("admp.ou_mgmt.native.failure.no_such_ou_matched"));
				}

				// The domain root is accepted by using its DN as the GUID value when the container
				// equals the default naming context. Any other container must resolve to an OU
				// GUID.
				String ouGuid = OUUtil.getOUGUIDFromDN(container, domainName);
				if(container.equals(defaultDomainNamingContext)) {
					ouGuid = container;
				}
				if (ouGuid == null || "".equals(ouGuid)) {
					throw new Exception(rb.getString("admp.ou_mgmt.native.failure.no_such_ou_matched"));
				}

				multipleInput.put(fillInputValues("objectGUID", ouGuid, false));
				multipleInput.put(fillInputValues("Container", container, false));
				inputValue.put("name", "Container");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}
		}
		else if (wfActionId.compareTo(WorkFlowUtil.ADDTO_GROUP_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.GROUP_ADDTO_GROUP_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.CONTACT_ADDTO_GROUP_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.COMPUTER_ADDTO_GROUP_ACTION_ID) == 0) {
			// "groups" is read as text and parsed, so it may be a JSON array or a string holding
			// one. Each entry's label is the group's sAMAccountName and its value the group's SID.
			if (isParameterPresent(requestData, new String[]{"groups"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				JSONArray groups = new JSONArray(requestData.optString("groups"));
				for (int i=0; i<groups.length(); i++) {
					JSONObject group = groups.getJSONObject(i);
					String sAMAccountName = group.getString("sAMAccountName");
					
					// An optional per-group domainName is passed to the group lookup, so a group
					// may be resolved outside the request's domain.
					String domainNameFromUPN = null;
					if (group.has("domainName")) {
						domainNameFromUPN = group.getString("domainName");
					}

					Properties groupProp = getGroupDetails("SAM_ACCOUNT_NAME", group.getString("sAMAccountName"),domainNameFromUPN);
					String sid = (String) groupProp.get("SID_STRING");
					String dn = (String) groupProp.get("DISTINGUISHED_NAME");
					boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));

					// An empty SID and an out-of-scope DN give the same no-such-group message.
					if (sid == null || "".equals(sid) || !isAuthorized) {
						throw new Exception(rb.getString("admp.common.attrib_disp_name.sam_name") + ": " + sAMAccountName + " - " + rb.getString("admp.group_mgmt.native.failure.no_such_group_matched"));
					}
					multipleInput.put(fillInputValues(sAMAccountName, sid, false));
				}
				// A durationType other than "-" with a duration adds a revert entry. The duration
				// must pass isValidDuration, which returns a resource key on error, and is then
				// normalized by formatRevertDuration.
				if (requestData.has("durationType") && !("-").equals(requestData.getString("durationType"))) {
					String durationType = requestData.getString("durationType");
					if (isParameterPresent(requestData, new String[]{"duration"})) {
						String duration = requestData.get("duration").toString();
						String err = WorkflowAPIUtil.isValidDuration(duration, durationType, rb);
						if(err != null) {
							throw new Exception (rb.getString(err));
						}
						JSONObject revertPermComp = new JSONObject();
						duration = formatRevertDuration(durationType, duration);
						revertPermComp.put("duration", duration);
						revertPermComp.put("durationType", durationType);

						multipleInput.put(fillInputValues("REVERT_GROUP_MEMBERSHIP_DURATION", revertPermComp, false));
					}
				}
				inputValue.put("name", "addToGroup");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}
		}
		else if (wfActionId.compareTo(WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.GROUP_REMOVEFROM_GROUP_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.COMPUTER_REMOVEFROM_GROUP_ACTION_ID) == 0
				|| wfActionId.compareTo(WorkFlowUtil.CONTACT_REMOVEFROM_GROUP_ACTION_ID) == 0) {
			
			// isRemoveAllGroup "false" lists the groups to remove, looked up in the request's
			// domain only; any other value is passed on as a single entry.
			if (isParameterPresent(requestData, new String[]{"isRemoveAllGroup"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String isRemoveAllGroup = requestData.get("isRemoveAllGroup").toString();
				if ("false".equals(isRemoveAllGroup)) {
					if (isParameterPresent(requestData, new String[]{"groups"})) {
						JSONArray groups = new JSONArray(requestData.optString("groups"));
						for (int i=0; i<groups.length(); i++) {
							JSONObject group = groups.getJSONObject(i);
							String sAMAccountName = group.getString("sAMAccountName");
					
							Properties groupProp = getGroupDetails("SAM_ACCOUNT_NAME", sAMAccountName);
							String sid = (String) groupProp.get("SID_STRING");
							String dn = (String) groupProp.get("DISTINGUISHED_NAME");
							boolean isAuthorized = FcLayoutAuth.isHDTAuthorized(dn, domainOUList, domainName, WFRequesterUtil.isExcludeChildOu(domainName, loginId));

							if (sid == null || "".equals(sid) || !isAuthorized) {
								throw new Exception(rb.getString("admp.common.attrib_disp_name.sam_name") + ": " + sAMAccountName + " - " + rb.getString("admp.group_mgmt.native.failure.no_such_group_matched"));
							}
							
							multipleInput.put(fillInputValues(sAMAccountName, sid, false));
						}
					}
				}
				else {
					multipleInput.put(fillInputValues("isRemoveAllGroup", isRemoveAllGroup, false));
				}
				inputValue.put("name", "removeFromGroup");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}
		}
		else if (wfActionId.compareTo(WorkFlowUtil.MOVE_FOLDER_ACTION_ID) == 0) {
			if (isParameterPresent(requestData, new String[]{"Drive","Path"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String drive = requestData.getString("Drive");
				String path = requestData.getString("Path");
				// Drive must be one letter and a colon, such as "H:". Path must be a whole
				// UNC-style path: a backslash, then at least two backslash-led segments of
				// letters, digits, "-" or "_", with an optional trailing backslash. So \\srv\home
				// matches, while \\srv fails.
				if(!drive.matches("[a-zA-Z]:") || !path.matches("^(\\\\)(\\\\[A-Za-z0-9-_]+){2,}(\\\\?)$")) {
					throw new Exception(rb.getString("admp.management.usermanagement.profile_attributes.message.homedrive_path_is_not_valid"));
				}
				multipleInput.put(fillInputValues("drive", drive, false));
				multipleInput.put(fillInputValues("path", path, false));

				// Retain is optional and passed through as given.
				if (requestData.has("Retain")) {
					String retain = requestData.getString("Retain");
					multipleInput.put(fillInputValues("retain", retain, false));
				}
				inputValue.put("name", "MoveHomeFolder");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}
		}
		else if (wfActionId.compareTo(WorkFlowUtil.CREATE_MAILBOX_ACTION_ID) == 0) {
			// Mailbox creation needs an alias format, a server and a store, each of which must
			// resolve. The server resolves to its legacy DN and the store to its DN within that
			// server and domain.
			if (isParameterPresent(requestData, new String[]{"MailAliasFormat", "ExchangeServer", "MailBoxStore"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String mailFormat = requestData.getString("MailAliasFormat");
				String serverName = requestData.getString("ExchangeServer");
				String mailBoxStore = requestData.getString("MailBoxStore");
				Long mailFormatValue = -1L;

				String serverLegacyDN = ExchangeUtil.getMailboxServerLegacyDn(serverName, domainName);
				String storeDN = ExchangeUtil.getMailboxStoreDn(mailBoxStore, serverName, domainName);

				if (serverLegacyDN == null) {
					throw new Exception(rb.getString("admp.api.mgmt.no_such_mail_server_matched"));
				}
				
				if(storeDN == null) {
					throw new Exception(rb.getString("admp.api.mgmt.no_such_mailbox_store_matched"));
				}
				
				// The format must appear in the display list; its value is the entry at the same
				// index in the value list, so the two lists are read as parallel.
				Hashtable formatHash = FormatClientUtil.getNamingFormats(rb);
				@SuppressWarnings("unchecked")
				ArrayList<Object> displayList = (ArrayList) formatHash.get("displayList");
				if (!displayList.contains(mailFormat)) {
					throw new Exception(rb.getString("admp.api.mgmt.invalid_mail_format_mentioned"));
				}
				
				int mailFormatValueIndex = displayList.indexOf(mailFormat);
				@SuppressWarnings("unchecked")
				ArrayList<Object> valueList = (ArrayList) formatHash.get("valueList");
				mailFormatValue = (Long) valueList.get(mailFormatValueIndex);
				multipleInput.put(fillInputValues("mailFormat", mailFormat, false));
				multipleInput.put(fillInputValues("serverName", serverName, false));
				multipleInput.put(fillInputValues("serverNameValue", serverLegacyDN, false));
				multipleInput.put(fillInputValues("mailBoxStore", mailBoxStore, false));
				multipleInput.put(fillInputValues("mailBoxStoresValue", storeDN, false));
				multipleInput.put(fillInputValues("mailFormatValue", mailFormatValue, false)); 
				inputValue.put("name", "CreateMailBox");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}
		}
		else if( wfActionId.compareTo(WorkFlowUtil.ENABLE_AUTO_REPLY_ID) == 0) {
			
			// IsSendAutoReply is always passed on; the message and time fields are added only when
			// its value is "send".
			if (isParameterPresent(requestData, new String[]{"IsSendAutoReply"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String isSendAutoReply = requestData.get("IsSendAutoReply").toString();
				multipleInput.put(fillInputValues("isSendAutoReply", isSendAutoReply, false));
				if("send".equals(isSendAutoReply)) {
					if(requestData.has("InsideMessage")) {
						multipleInput.put(fillInputValues("InsideMessage", requestData.getString("InsideMessage"), false));
					}
					if(requestData.has("IsSendOutsideMsg")) {
						String isSendOutsideMsg = requestData.get("IsSendOutsideMsg").toString();
						// The outside message defaults to an empty string when outside messages
						// are switched on but none is given.
						multipleInput.put(fillInputValues("IsSendOutsideMsg", requestData.get("IsSendOutsideMsg").toString(), false));
						if("true".equals(isSendOutsideMsg)) {
							String outsideMsg = "";
							if(requestData.has("OutsideMessage")) {
								outsideMsg = requestData.getString("OutsideMessage");
							}
							multipleInput.put(fillInputValues("OutsideMessage", outsideMsg, false));
						}
					}
					if(requestData.has("IsAutoReplyTimeBased")) {
						String isTimeBased = requestData.get("IsAutoReplyTimeBased").toString();
						multipleInput.put(fillInputValues("IsAutoReplyTimeBased", isTimeBased, false));
						if("true".equals(isTimeBased)) {
							// With time-based replies switched on, all six date and time fields
							// are required, and a missing one throws.
							if( isParameterPresent(requestData, new String[]{"ReplyStartDate", "ReplyEndDate", "StartHr", "StartMin", "EndHr", "EndMin"})) {
								String ReplyStartDate = requestData.get("ReplyStartDate").toString();
								String ReplyEndDate = requestData.get("ReplyEndDate").toString();
								String StartHr = requestData.get("StartHr").toString();
								String StartMin = requestData.get("StartMin").toString();
								String EndHr = requestData.get("EndHr").toString();
								String EndMin =  requestData.get("EndMin").toString();
								multipleInput.put(fillInputValues("ReplyStartDate", ReplyStartDate, false));
								multipleInput.put(fillInputValues("ReplyEndDate", ReplyEndDate, false));
								multipleInput.put(fillInputValues("StartHr", StartHr, false));
								multipleInput.put(fillInputValues("StartMin", StartMin, false));
								multipleInput.put(fillInputValues("EndHr", EndHr, false));
								multipleInput.put(fillInputValues("EndMin", EndMin, false));
								
							}
						}
					}
				}
				
				inputValue.put("name", "IsSendAutoReply");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}	
		}
		else if( wfActionId.compareTo(WorkFlowUtil.DISABLE_DELETE_MAILBOX_ACTION_ID) == 0) {
			// The disable-or-delete choice is passed on as given, without checking its value.
			if (isParameterPresent(requestData, new String[]{"DisableDeleteMailbox"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String DisableDeleteMailbox = requestData.get("DisableDeleteMailbox").toString();
				multipleInput.put(fillInputValues("DisableDeleteMailbox", DisableDeleteMailbox, false));
				inputValue.put("name", "DisableDeleteMailbox");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}	
		}
		else if( wfActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0) {
			// The hide flag is passed as a single, non-multiple value.
			if (isParameterPresent(requestData, new String[]{"HideFromAddrList"})) {
				inputValue = new JSONObject();
				String hideFromAddrList = requestData.get("HideFromAddrList").toString();
				inputValue.put("name", "hideFromAddrList");
				inputValue.put("value", hideFromAddrList);
				inputValue.put("isMultiple", "false");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", new JSONArray());
			}	
		}
		else if(wfActionId.compareTo(WorkFlowUtil.ASSIGN_O365_LICENSES_ID) == 0 || wfActionId.compareTo(WorkFlowUtil.REMOVE_O365_LICENSES_ID) == 0) {
			// "true" removes all licenses and sends an empty, selected license list. Any other
			// value requires selectedO365Licenses, passed on as given. The request's domain is
			// always added.
			if (isParameterPresent(requestData, new String[]{"isRemoveAllO365License"})) {
				inputValue = new JSONObject();
				JSONArray multipleInput = new JSONArray();
				String isRemoveAllO365License = requestData.get("isRemoveAllO365License").toString();
				multipleInput.put(fillInputValues("isRemoveAllO365License", isRemoveAllO365License, true));
				multipleInput.put(fillInputValues("domain", domainName, false));
				if ("true".equals(isRemoveAllO365License)) {
					multipleInput.put(fillInputValues("selectedO365Licenses", "", true));
				}
				else {
					if (isParameterPresent(requestData, new String[]{"selectedO365Licenses"})) {
						String selectedO365Licenses = requestData.getString("selectedO365Licenses");
						multipleInput.put(fillInputValues("selectedO365Licenses", selectedO365Licenses, false));
					}
				}
				inputValue.put("name", "o365LicenseDetails");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);
			}	
		}
		else if (wfActionId.compareTo(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID) == 0) {
			
			// Folder permissions need folders, accounts and permissions. By this point "accounts"
			// holds the SID-to-name map that commit wrote back into the submission.
			if (isParameterPresent(requestData, new String[]{"folders","accounts","permissions"})) {
				inputValue = new JSONObject();

				JSONArray multipleInput = new JSONArray();
				JSONObject folders = requestData.getJSONObject("folders");
				JSONObject accounts = requestData.getJSONObject("accounts");
				JSONArray permissions = requestData.getJSONArray("permissions");
				JSONObject accessMask = getAccessMaskJSON(permissions);

				// Defaults apply when the submission omits the field. appliesTo and permissionType
				// are parsed as Long, so non-numeric text throws NumberFormatException.
				Long inheritFlag = 3L;
				Long permissionType = 0L;
				boolean isInherited = true;
				boolean removeExisting = false;
				boolean applyInherit = false;

				if (requestData.has("appliesTo")) {
					inheritFlag = new Long(requestData.get("appliesTo").toString());
				}
				if (requestData.has("permissionType")) {
					permissionType = new Long(requestData.get("permissionType").toString());
				}
				if (requestData.has("IsInherited")) {
					isInherited = Boolean.valueOf(requestData.get("IsInherited").toString());
				}
				if (requestData.has("RemoveExisting")) {
					removeExisting = Boolean.valueOf(requestData.get("RemoveExisting").toString());
				}
				if (requestData.has("ApplyInherit")) {
					applyInherit = Boolean.valueOf(requestData.getString("ApplyInherit"));
				}
				// Here the revert duration goes only through formatRevertDuration, without the
				// isValidDuration step used for group additions.
				if (requestData.has("durationType") && !("-").equals(requestData.getString("durationType"))) {
					String durationType = requestData.getString("durationType");
					if(isParameterPresent(requestData, new String[]{"duration"})) {
						String duration = requestData.get("duration").toString();
						JSONObject revertPermComp = new JSONObject();
						duration = formatRevertDuration(durationType, duration);
						revertPermComp.put("duration", duration);
						revertPermComp.put("durationType", durationType);
						multipleInput.put(fillInputValues("REVERT_PERMISSION_DURATION", revertPermComp, false));
					}
				}
				// The folder, permission and checkbox components are added as three labelled
				// entries after any revert entry.
				JSONObject folderComponent = new JSONObject().put("folder", folders);
				JSONArray permissionComponent = new JSONArray().put(new JSONObject().put("account", accounts)
						.put("accessMask", accessMask).put("inheritFlag", inheritFlag)
						.put("permissionType", permissionType).
				put("domainName",domainName));
				JSONObject checkboxComponent = new JSONObject().put("IsInherited", isInherited).put("RemoveExisting", removeExisting).put("ApplyInherit", applyInherit);
				multipleInput.put(fillInputValues("FOLDER_SELECTION_COMPONENT", folderComponent, false));
				multipleInput.put(fillInputValues("PERMISSION_COMPONENT", permissionComponent, false));
				multipleInput.put(fillInputValues("CHECK_BOX_COMPONENT", checkboxComponent, false));
				inputValue.put("name", "");
				inputValue.put("value", "");
				inputValue.put("isMultiple", "true");
				inputValue.put("singleInputId", "-1");
				inputValue.put("multipleInput", multipleInput);

			}
		}
		else if (wfActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0) {
			// Enable-user always yields an input object; its multipleInput stays empty unless a
			// duration is given, and that duration is passed on unformatted.
			inputValue = new JSONObject();
			JSONArray multipleInput = new JSONArray();
			if (requestData.has("durationType") && !("-").equals(requestData.getString("durationType"))) {
				String durationType = requestData.getString("durationType");
				if(isParameterPresent(requestData, new String[]{"duration"})) {
					String duration = requestData.get("duration").toString();
					JSONObject revertPermComp = new JSONObject();
					revertPermComp.put("duration", duration);
					revertPermComp.put("durationType", durationType);
					multipleInput.put(fillInputValues("REVERT_ENABLE_USER_DURATION", revertPermComp, false));
				}
			}
			inputValue.put("name", "EnableUser");
			inputValue.put("value", "");
			inputValue.put("isMultiple", "true");
			inputValue.put("singleInputId", "-1");
			inputValue.put("multipleInput", multipleInput);
		}
		return inputValue;
	}
	
	/**
	 * Parses each permission string as a Long and reads the matching ADSMAccessMasks rows,
	 * returning a map from mask value text to the localized mask name. A non-numeric entry throws,
	 * and a mask with no row, or with a null column, is left out of the map.
	 */
	private JSONObject getAccessMaskJSON(JSONArray permissions) throws Exception {
		JSONObject accessMaskJSON = new JSONObject();
		Long[] permissionsArray = new Long[permissions.length()];
		for (int i=0; i<permissions.length(); i++) {
			permissionsArray[i] = new Long(permissions.getString(i));
		}
		Persistence p = CommonUtil.getPersistence();
		DataObject dataObject = p.get("ADSMAccessMasks", new Criteria(Column.getColumn("ADSMAccessMasks", "ACCESS_MASK"), permissionsArray, QueryConstants.IN));
		Iterator iterator = dataObject.getRows("ADSMAccessMasks");

		while (iterator.hasNext()) {
			Row row = (Row)iterator.next();
			Long accessMask = (Long)row.get("ACCESS_MASK");
			String accessMaskString = (String)row.get("ACCESS_MASK_STRING");
			if (accessMask != null && accessMaskString != null) {
				accessMaskJSON.put(accessMask.toString(), rb.getString(accessMaskString));
			}
		}
			
		return accessMaskJSON;
	}

	/**
	 * Returns true or throws; it never returns false. A key counts as missing when absent or when
	 * its value equals the empty string, so a JSON null or an empty array counts as present. All
	 * missing names are collected first and passed as the message arguments, so for Drive and Path
	 * both missing they fill the pattern's first two placeholders.
	 */
	private boolean isParameterPresent(JSONObject requestData, String[] parameters) throws Exception {
		ArrayList missingParams = new ArrayList();
		for (int i=0; i<parameters.length; i++) {
			Object value = null;
			if (requestData.has(parameters[i])) {
				value = requestData.get(parameters[i]);
			}

			if (value == null || "".equals(value)) {
				missingParams.add(parameters[i]);
			}
		}

		if (missingParams.size() > 0) {
			throw new Exception(MessageFormat.format(rb.getString("admp.api.mgmt.parameter_missing"), missingParams.toArray()));
		}

		return true;
	}
	
	/**
	 * Shape of one multipleInput entry; value may be a string, number or nested JSON component.
	 */
	private JSONObject fillInputValues(String label, Object value, Boolean isSelected) throws Exception {
		JSONObject inputObj = new JSONObject();
		inputObj.put("label", label);
		inputObj.put("value", value);
		inputObj.put("isSelected", isSelected);
		
		return inputObj;
	}

	/**
	 * Appends a fixed access-denied failure entry. Its status is "failure", unlike the "0" and "1"
	 * statuses commit produces.
	 */
	public void fillResultFormat() {
		JSONObject errorJson = new JSONObject();
		try {
			errorJson.put("statusMessage", "Error in creating request, Access is denied.");
			errorJson.put("status", "failure");
			outputFormat.put(errorJson);
		}catch (Exception e) {
			e.printStackTrace();		
		}
	}
	
	/**
	 * For durationType "ndays" in any case, leading zeros are removed by parsing, so "007" becomes
	 * "7" and "0" stays "0". Text starting with "0" that is not a valid int, such as "0x", throws
	 * NumberFormatException. Other duration types are returned unchanged.
	 */
	private String formatRevertDuration(String durationType, String duration) {
		if(durationType.equalsIgnoreCase("ndays") && duration.startsWith("0")) {
			duration = String.valueOf(Integer.parseInt(duration));
		}
		return duration;
	}
}

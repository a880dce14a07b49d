package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcBulkLayoutController;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;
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
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile/REST commit listener that modifies users from a JSON array, one element per user (its
 * key attribute and the attributes to set), each run as a one-row bulk modification. With the
 * action "ModifySharedMailbox" it instead gives the users full access to the shared mailbox named
 * by the "sharedMailbox" parameter.
 */
public class MModifyBulkUserCommitListener extends MobileCommitListener {

	/**
	 * Null until checkAuthorization has run; addMailboxPermissionsForUser reads the delegated OUs
	 * through it, so authorization has to come first.
	 */
	ADMPAuthObject authObject = null;
	/**
	 * Set only when the domain has no stored details, so that fillResultFormat reports an
	 * unconfigured domain instead of denied access.
	 */
	boolean invalidDomain = false;
	String actionName = null;

	public MModifyBulkUserCommitListener(HttpServletRequest request) throws Exception {
		super(request);
	}

	/**
	 * The modification asked for: "ModifyUserAttribs", "ModifySharedMailbox", or none for the
	 * bulk modification API, which names it in the "modifyAction" parameter.
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/**
	 * The same action id decides both the domain-level authorization and the delegated OUs in the
	 * shared mailbox case.
	 */
	private Long getModifyActionId() {
		return DelegationUtil.MODIFY_USER_ACTION_ID;
	}

	@Override
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			// Any exception, including a missing auth object, leaves the result false.
			authObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
			Properties domainProp = DomainUtil.getDomainDetails(domainName);
			// An empty result means the domain is not configured. Returning before the action map
			// is read keeps invalidDomain as the reason shown.
			if (domainProp.isEmpty()) {
				invalidDomain = true;
				return false;
			}
			Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName, getModifyActionId().longValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}

	private JSONArray getUserDetailsInput() throws JSONException {
		// The decoded request parameter wins; the request attribute is only the fallback. Null
		// when neither is there, which callers report as invalid parameters.
		String userDetailsStr = getDecodedData(request, "inputFormat");
		if (userDetailsStr == null && request.getAttribute("inputFormat") != null) {
			userDetailsStr = request.getAttribute("inputFormat").toString();
		}
		// Text that is not a JSON array throws JSONException, which the callers turn into the code
		// "00001113".
		return userDetailsStr == null ? null : new JSONArray(userDetailsStr);
	}

	/**
	 * Modifies each user of "inputFormat" through the bulk modification of the user modification
	 * template category (or the "templateCategoryId" parameter); each user gets one result entry
	 * with its status (SUCCESS, WARNING or SEVERE) and message.
	 */
	@Override
	public void commitMobileRequest() throws Exception {
		try {
			JSONArray userDetails = getUserDetailsInput();
			if (userDetails == null) {
				setErrorMsg(rb.getString("ads.restapi.error.invalid_params"));
				return;
			}
			// The parameter is passed on as a String and the default as the constant; initBean
			// receives whichever applies.
			Object templateCategory = request.getParameter("templateCategoryId") != null ? request.getParameter("templateCategoryId") : FcExecuteActionConstants.userModificationTemplateCategoryId;
			for (int userCounter = 0; userCounter < userDetails.length(); userCounter++) {
				// Checked before every user. Once the limit is hit, one SEVERE entry is added and
				// the remaining users are skipped, while users already done keep their entries.
				if (hasAPILimitExceeded(APIRequestsCountHandler.MODIFY_USER_API_ID)) {
					setErrorMsg(rb.getString("admp.api.mgmt.api_limit_exceeded"));
					return;
				}
				JSONObject userDataJSON = userDetails.getJSONObject(userCounter);
				Vector headerVector = new Vector();
				Vector valuesVector = new Vector();
				// Headers and values are filled in the same loop, so index n of one matches index
				// n of the other. String.valueOf turns numbers and booleans into text.
				for (Iterator itr = userDataJSON.keys(); itr.hasNext();) {
					String header = (String) itr.next();
					headerVector.add(header);
					valuesVector.add(String.valueOf(userDataJSON.get(header)));
				}
				// A single row, so each user is its own bulk run and addResults always reads one
				// row.
				ArrayList<Vector> list = new ArrayList<Vector>();
				list.add(valuesVector);

				// A fresh bean per user gives each run its own objectCreationId, and the results
				// and status updater are keyed by it.
				FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
				fcBulkExecuteFormBean.initBean(request, templateCategory, this.domainName);
				Long templateCategoryId = fcBulkExecuteFormBean.getTemplateCategoryId();
				// This local shadows the field and is the bean's domain, which is what the
				// modification uses.
				String domainName = fcBulkExecuteFormBean.getDomainName();
				Long objectCreationId = fcBulkExecuteFormBean.getObjectCreationId();
				// Unknown attribute names give a SEVERE entry and the user is skipped; the entry
				// does not name the user.
				JSONObject statusObj = FcValidation.validateAPIAttrNames(headerVector, rb);
				if (!statusObj.getBoolean("status")) {
					setErrorMsg(statusObj.getString("errorMsg"));
					continue;
				}
				// -1 when there is no templateName column, and the flag passed below is then
				// false.
				int templateNameHeaderIndex = FcExecuteFormFlow.getLdapNameIndex(headerVector, "templateName");
				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				JSONObject errorDetailsObj = new JSONObject();
				boolean status = FcBulkExecuteFormFlow.addObjectDetailsForModification(objectCreationId, request, dataObj, errorDetailsObj, headerVector, list, templateCategoryId, loginId, rb, domainName,
						templateNameHeaderIndex != -1, templateNameHeaderIndex, fcBulkExecuteFormBean.getDefaultLayoutId(), true, fcBulkExecuteFormBean.getDPValues());
				if (!status) {
					StringBuilder finalStatus = new StringBuilder();
					JSONArray errorDetailsArray = errorDetailsObj.optJSONArray("errorMsg");
					// Errors can be JSON objects carrying "errorMsg" or plain values. All of them
					// are joined with no separator into one entry.
					for (int i = 0; errorDetailsArray != null && i < errorDetailsArray.length(); i++) {
						Object value = errorDetailsArray.get(i);
						if (value instanceof JSONObject) {
							finalStatus.append(((JSONObject) value).optString("errorMsg", ""));
						} else if (value != null) {
							finalStatus.append(value.toString());
						}
					}
					setErrorMsg(finalStatus.toString());
					continue;
				}
				IMgmtListener listener = fcBulkExecuteFormBean.getIMgmtListener();
				// The updater class is named in CLASS_NAME of the result view configuration row
				// 201. It is registered before doBulkAction so the run can report to it.
				Criteria criteria = new Criteria(Column.getColumn("ADSMRVCDataConfiguration", "RVC_ID"), Integer.valueOf(201), 0);
				Row rvcDataRow = ResultViewDataHandler.getRVCDataObject(criteria).getFirstRow("ADSMRVCDataConfiguration");
				StatusUpdater statusUpdater = (StatusUpdater) (Class.forName(((String) rvcDataRow.get("CLASS_NAME")).trim()).newInstance());
				FcBulkLayoutController.getInstance().addStatusUpdator(objectCreationId, statusUpdater);
				listener.setModuleUsed(getModule());
				listener.setAuthTokenUsed(authToken);
				listener.setAuthObject(FcExecuteFormFlow.getAuthObject(request));
				listener.doBulkAction(request, fcBulkExecuteFormBean, fcBulkExecuteFormBean.getIamApps(), loginId);
				// Polls every 100 ms until the listener reports completion. There is no time
				// limit, so the request waits as long as the run takes.
				while (!listener.getIsCompleted()) {
					Thread.sleep(100);
				}
				// Removed only after completion, so results are read from a finished run.
				FcBulkLayoutController.getInstance().removeStatusUpdator(objectCreationId);
				addResults(objectCreationId, list.size());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Only JSONException is mapped to "00001113"; other exceptions propagate unchanged.
			throw new Exception("00001113");
		}
	}

	/**
	 * One result entry per object of the modification: the visible result columns, the status and
	 * the message without the links meant for the web client.
	 */
	private void addResults(Long objectCreationId, int count) throws Exception {
		FcBUCResultsDataSource bucResultObj = new FcBUCResultsDataSource();
		RVReqParams reqParams = new RVReqParams();
		// count is the number of rows handed to the run, 1 from commitMobileRequest, read from
		// result view 203 for this generation id.
		reqParams.setRange(count);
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
				// Only columns whose VISIBLE is Integer 2 are output, keyed by the localized
				// DISPLAY_NAME.
				if (Integer.valueOf(2).equals(details.get("VISIBLE"))) {
					resultJson.put(rb.getString((String) details.get("DISPLAY_NAME")), (String) hash.get(details.get("COLUMN_ID")));
				}
			}
			// The message is read under column id 604; a missing value becomes "".
			String msg = hash.get(604) == null ? "" : (String) hash.get(604);
			// Removes the troubleshooting link text, which only the web client can use.
			if (msg.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))) {
				msg = msg.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
			}
			// The status is per objectCreationId, not per row. Null counts as SEVERE and NO_AD as
			// SUCCESS.
			String creationStatus = bucResultObj.getCreationStatus(objectCreationId);
			if (creationStatus == null) {
				creationStatus = "SEVERE";
			} else if (creationStatus.equalsIgnoreCase("NO_AD")) {
				creationStatus = "SUCCESS";
			}
			// The same escape, audit-escape, de-escape sequence as setErrorMsg; keep the two in
			// the same order.
			msg = CommonUtil.htmlEscape(msg);
			msg = CommonUtil.htmlEscapeForAuditReport(msg);
			msg = CommonUtil.htmlDeEscape(msg);
			resultJson.put("statusMessage", msg);
			resultJson.put("status", creationStatus);
			outputFormat.put(resultJson);
			// Only SUCCESS or WARNING uses up the licensed quota, and only when the license
			// restricts this API.
			if (isAPIRestrictedByLicense(APIRequestsCountHandler.MODIFY_USER_API_ID) && (creationStatus.equalsIgnoreCase("SUCCESS") || creationStatus.equalsIgnoreCase("WARNING"))) {
				APIRequestsCountHandler.getInstance().updateCount(APIRequestsCountHandler.MODIFY_USER_API_ID, 1);
			}
		}
	}

	/**
	 * Gives each user of "inputFormat" full access to the shared mailbox that the "sharedMailbox"
	 * parameter names (a JSON object with its sAMAccountName, userPrincipalName,
	 * distinguishedName, mail or objectGUID).
	 */
	public void addMailboxPermissionsForUser() throws Exception {
		try {
			JSONArray userDetails = getUserDetailsInput();
			// Both the users and the mailbox are required; a missing one gives a single SEVERE
			// entry.
			String mailboxParam = getDecodedData(request, "sharedMailbox");
			if (userDetails == null || mailboxParam == null) {
				setErrorMsg(rb.getString("ads.restapi.error.invalid_params"));
				return;
			}
			// The mailbox is looked up once. If that fails, the request ends with one entry and no
			// user is processed.
			Properties mailboxProperties = getMailboxProperties(new JSONObject(mailboxParam));
			if (mailboxProperties.get("ERROR") != null) {
				setErrorMsg((String) mailboxProperties.get("ERROR"));
				return;
			}
			String mailboxDN = (String) mailboxProperties.get("DISTINGUISHED_NAME");
			// The delegated OUs for the modify action are fetched once and checked for every user.
			HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, getModifyActionId(), authObject);
			for (int i = 0; i < userDetails.length(); i++) {
				JSONObject userJson = userDetails.getJSONObject(i);
				JSONObject resultJson = new JSONObject();
				// A user that cannot be resolved gets a SEVERE entry without sAMAccountName, and
				// the loop goes on.
				Properties userProperties = getUserDetails(userJson);
				if (userProperties.get("ERROR") != null) {
					resultJson.put("status", "SEVERE");
					resultJson.put("statusMessage", userProperties.get("ERROR"));
					outputFormat.put(resultJson);
					continue;
				}
				String userDN = (String) userProperties.get("DISTINGUISHED_NAME");
				String sAMAccountName = (String) userProperties.get("SAM_ACCOUNT_NAME");
				resultJson.put("sAMAccountName", sAMAccountName);
				// Delegation is checked against the user's DN, not the mailbox's.
				if (!HelpdeskUtil.isAuthorizedObject(userDN, ouAndExcludeMap)) {
					resultJson.put("status", "SEVERE");
					resultJson.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
					outputFormat.put(resultJson);
					continue;
				}
				ArrayList userFullPermissionList = new ArrayList();
				userFullPermissionList.add(userDN);
				String message = ExchangeHandler.addMailboxPermissions(domainName, mailboxDN, userFullPermissionList, loginId, sAMAccountName, request, rb);
				// A null or empty message from addMailboxPermissions means success; any text is
				// the error shown.
				boolean isSuccess = message == null || message.isEmpty();
				resultJson.put("status", isSuccess ? "SUCCESS" : "SEVERE");
				resultJson.put("statusMessage", isSuccess ? rb.getString("admp.reports.common.status_msg.successfully_updated_sh_mailbox") : message);
				outputFormat.put(resultJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("00001113");
		}
	}

	/**
	 * Appends a SEVERE entry to the result.
	 */
	public void setErrorMsg(String errorMsg) {
		// Entries made here carry no user identifier, only status and message. If building one
		// throws, nothing is appended.
		JSONObject statusObj = new JSONObject();
		try {
			errorMsg = CommonUtil.htmlEscape(errorMsg);
			errorMsg = CommonUtil.htmlEscapeForAuditReport(errorMsg);
			errorMsg = CommonUtil.htmlDeEscape(errorMsg);
			statusObj.put("statusMessage", errorMsg);
			statusObj.put("status", "SEVERE");
			outputFormat.put(statusObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single result shown when authorization fails: the domain is not configured, or access
	 * is denied.
	 */
	@Override
	public void fillResultFormat() {
		JSONObject errorJson = new JSONObject();
		try {
			// The domain name fills the {0} placeholder of the not-configured message.
			if (invalidDomain) {
				errorJson.put("statusMessage", MessageFormat.format(rb.getString("admp.api.domain_settings.domain_not_configured"), domainName));
			} else {
				errorJson.put("statusMessage", rb.getString("admp.mgmt.common.statmsg.access_denied"));
			}
			errorJson.put("status", "SEVERE");
			outputFormat.put(errorJson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Handles group-management API calls. Each entry point builds a commit listener from the servlet
 * request, checks authorization, then commits and returns the listener's formatted JSON result as
 * a string. All four add and remove user or computer calls share addRemoveGroups. For add-users
 * requests that carry a duration, that method instead checks each user and group against the
 * caller's delegated scope, files a workflow request, runs it at once, and merges per-user and
 * per-group errors into the reply. Calls carrying an AuthToken parameter are audited when rejected
 * and after the workflow branch, but not after a direct commit.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.workflow.WorkflowAPIUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and keep no instance state, so every call works only from the request it
 * is given.
 */
public class MGroupMgmtAPIcall {

    /**
     * Passed to WorkflowAPIUtil.getWFExecuteDetails to pick the execution results of the add-users
     * action for the workflow request created in addRemoveGroups.
     */
    public static final Long ADD_USERS_TO_GROUP_ACTION_ID = 8L;

    public static String addUsersToGroup(HttpServletRequest request) throws Exception {
        // Only the add variants set this attribute before delegating; the remove variants call
        // addRemoveGroups with the request unchanged.
        request.setAttribute("addToGroup", "true");


        return addRemoveGroups(request);
    }

    public static String removeUsersFromGroup(HttpServletRequest request) throws Exception {
        return addRemoveGroups(request);
    }

    public static String addComputersToGroup(HttpServletRequest request) throws Exception {
        request.setAttribute("addToGroup", "true");
        return addRemoveGroups(request);
    }

    public static String removeComputersFromGroup(HttpServletRequest request) throws Exception {
        return addRemoveGroups(request);
    }

    /**
     * Returns a JSON array string of per-object results. It either commits through
     * MModifyGroupCommitListener directly or, for add-users calls with a duration, goes through a
     * workflow request. Each rejection before a commit returns a one-element error array at once.
     */
    public static String addRemoveGroups(HttpServletRequest request) throws Exception {
        Locale locale = request.getLocale();
        boolean isInvalidPrimaryGrp = false;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        // This second lookup replaces the locale-specific bundle, so every message and audit text
        // below comes from the bundle returned without a locale.
        rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray jsonArray = new JSONArray();
        JSONArray inputData = new JSONArray();
        Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
        // One listener instance serves the authorization check, the direct commit, and the user
        // and group lookups in the workflow branch. Its input records are loaded before any of
        // them runs.
        MModifyGroupCommitListener modifyGroup = new MModifyGroupCommitListener(request);
        modifyGroup.getInputRecords();
        String auditStatusMessage = "";
        String authTokenUsed = request.getParameter("AuthToken");
        // On failed authorization nothing is committed. fillResultFormat builds the error array
        // that is returned, and the audit entry records the status "failed".
        if (!modifyGroup.checkAuthorization()) {
            modifyGroup.fillResultFormat();
            jsonArray = modifyGroup.getFormattedResult();
            if(request.getParameter("AuthToken")!= null) {
                AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), "failed", request.getRemoteHost(), request.getParameter("domainName"));
            }
            return jsonArray.toString();
        }
        String primaryGroup = request.getParameter("primaryGroup");
        String durationType = request.getParameter("durationType");
        String duration = request.getParameter("duration");
        String productName = request.getParameter("PRODUCT_NAME");
        String requestURI = request.getRequestURI();
        JSONObject errObj = new JSONObject();
        // An add-users call may not ask for both a primary group and a timed membership. The
        // rejection names "Primary Group" in the formatted message.
        if (durationType != null && primaryGroup != null && requestURI.contains("AddUsersToGroup")) {
            errObj.put("Status", "0");
            errObj.put("statusMessage",MessageFormat.format(rb.getString("admp.restapi.error.move_user_to_group.having_both_primary_group_and_duration"),"Primary Group"));
            jsonArray.put(errObj);
            if(request.getParameter("AuthToken")!= null) {
                AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), errObj.get("statusMessage").toString(), request.getRemoteHost(), request.getParameter("domainName"));
            }

            return jsonArray.toString();
        }
        // A direct commit happens when neither duration parameter is given, or for every endpoint
        // other than add-users. Sending only one of durationType and duration still takes the
        // workflow branch, where the duration is validated.
        if((durationType == null && duration == null) || !requestURI.contains("AddUsersToGroup")){
            modifyGroup.commitMobileRequest();
            jsonArray = modifyGroup.getFormattedResult();
        } else {
            // The delegated OU map scopes both users and groups for the
            // MODIFY_USER_GROUP_ATTRIBUTES action. The include/exclude group OU table is used only
            // for the group check further down.
            ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
            HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(ADMPAPIUtil.getDomainName(request.getParameter("domainName")),MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES, admpAuthObject);
            Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, ADMPAPIUtil.getDomainName(request.getParameter("domainName")), MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES, Boolean.valueOf(true), admpAuthObject);
            boolean reqCreated = false;
            boolean isCrossDomain = false;
            ArrayList unAuthGrp = new ArrayList();
            ArrayList invalidGrp = new ArrayList();
            ArrayList errorUsers = new ArrayList();
            // Only a login registered as a workflow requester may take this branch. Others get an
            // access error before any user or group is looked up.
            if(!WorkFlowUserHandler.isRequester(loginId)) {
                errObj.put("status", "0");
                errObj.put("statusMessage", rb.getString("admp.restapi.error.workflow_request_creation.access_error"));
                jsonArray.put(errObj);
                if(request.getParameter("AuthToken")!= null) {
                    AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), errObj.get("statusMessage").toString(), request.getRemoteHost(), request.getParameter("domainName"));
                }
                return jsonArray.toString();

            }
            // Non-date durations are normalised through Integer.valueOf. For example, durationType
            // "days" with duration "05" becomes "5", while a non-numeric duration throws
            // NumberFormatException out of the method. Date durations pass through as given.
            if(durationType != null && !durationType.equalsIgnoreCase("date")) {
                duration = (Integer.valueOf(duration)).toString();
            }
            // A non-null result is a resource key, not a message. It is resolved through the
            // bundle before being returned.
            String errMessage = WorkflowAPIUtil.isValidDuration(duration, durationType, rb);
            if (errMessage != null) {
                errObj.put("Status", "0");
                errObj.put("statusMessage", rb.getString(errMessage));
                jsonArray.put(errObj);
                if(request.getParameter("AuthToken")!= null) {
                    AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), errObj.get("statusMessage").toString(), request.getRemoteHost(), request.getParameter("domainName"));
                }
                return jsonArray.toString();
            }
            JSONArray acctArray = new JSONArray();
            String inputFormat = request.getParameter("inputFormat");
            // The inputFormat parameter must hold a JSON array of user objects. Each object is
            // resolved through the listener to decide whether it joins inputArray or errorUsers.
            JSONArray users = new JSONArray(inputFormat);
            JSONArray inputArray = new JSONArray();
            for(int i=0;i<users.length();i++) {
            JSONObject user = users.getJSONObject(i);
                Properties userDetails = modifyGroup.getUserDetails(user);
                // A user whose lookup set an "ERROR" property is rejected with that text. A found
                // user is kept only if its distinguished name falls inside the delegated OU scope.
                if(userDetails.get("ERROR") == null) {
                    String userDN = userDetails.getProperty("DISTINGUISHED_NAME");
                    boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(userDN,ouAndExcludeMapForAction);
                    if(!isAuthorized) {
                        JSONObject unAuthUser = new JSONObject();
                        unAuthUser.put("subject",rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
                        unAuthUser.put("status","0");
                        // The unauthorized message quotes the sAMAccountName from the caller's
                        // input, not from the directory lookup.
                        unAuthUser.put("statusMessage",MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.object_is_not_authorized"),user.get("sAMAccountName")));
                        errorUsers.add(unAuthUser);
                    } else {
                        inputArray.put(user);
                    }
                } else {
                    JSONObject invalidUser = new JSONObject();
                    invalidUser.put("subject",rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
                    invalidUser.put("status","0");
                    invalidUser.put("statusMessage",userDetails.get("ERROR"));
                    errorUsers.add(invalidUser);
                }
            }
            String addGroupStr = request.getParameter("addGroup");
            String domainNameFromUPN = null;
            // The addGroup parameter must be a JSON array of strings, because each entry is cast
            // to String below.
            JSONArray inputAddGrp = new JSONArray(addGroupStr);
            for(int i=0;i<inputAddGrp.length();i++) {
                JSONObject addGrp = new JSONObject();
                // A name written as "name\domain" is split on the backslash, with the group name
                // first and the domain second. For example "Sales\corp" gives sAMAccountName
                // "Sales" and domainName "corp", and any such entry marks the whole request as
                // cross-domain. domainNameFromUPN is reset for each plain name, so it is looked up
                // without a domain.
                if(((String)inputAddGrp.get(i)).contains("\\")) {
                    isCrossDomain = true;
                    // The regex "\\\\" matches one literal backslash. With a name like "a\b\c",
                    // only the first two pieces are used.
                    String[] arr = ((String)inputAddGrp.get(i)).split("\\\\");
                    addGrp.put("domainName", arr[1]);
                    addGrp.put("sAMAccountName", arr[0]);
                    domainNameFromUPN = arr[1];
                } else {
                    addGrp.put("sAMAccountName",(String) inputAddGrp.get(i));
                    domainNameFromUPN = null;
                }
                Properties grpDetails = modifyGroup.getGroupDetails("SAM_ACCOUNT_NAME", addGrp.getString("sAMAccountName"), domainNameFromUPN);
                // A null or empty lookup result marks the group as not found. A found group is
                // kept only if isAuthorizedGroup accepts its distinguished name against the
                // included and excluded group OU lists and the delegated OU map.
                if(grpDetails!=null && !grpDetails.isEmpty()) {
                    String grpDN = grpDetails.getProperty("DISTINGUISHED_NAME");
                    boolean isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"), (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"), ouAndExcludeMapForAction, loginId, grpDN);
                    if (!isAuthorized) {
                        unAuthGrp.add(addGrp.getString("sAMAccountName"));
                    } else {
                        acctArray.put(addGrp);
                    }
                } else {
                    invalidGrp.add(addGrp.getString("sAMAccountName"));
                }
            }
            // A workflow request is filed only when at least one user and one group survived the
            // checks. Otherwise jsonArray is still empty here and only the error handling below
            // fills it.
            if(!inputArray.isEmpty() && !acctArray.isEmpty()) {
                MCreateWFRequestListener createRequest = new MCreateWFRequestListener(request);
                HttpSession session = request.getSession();
                // The auth object and login id are copied into the session before the create
                // listener commits the request.
                session.setAttribute("ADMP_AUTH_OBJECT",admpAuthObject);
                session.setAttribute("ADMP_SESSION_LOGIN_ID",loginId);
                JSONObject jsObj = new JSONObject();
                jsObj.put("RequestAction","ADD_USERS_TO_GROUP");
                jsObj.put("Subject","Add to Group");
                jsObj.put("accounts", inputArray);
                jsObj.put("groups",acctArray);
                jsObj.put("duration", duration);
                // The duration and type are stored with the request, the type in lower case, so
                // "Days" and "days" are filed the same way.
                jsObj.put("durationType", durationType.toLowerCase());
                inputData.put(jsObj);
                createRequest.commitMobileRequest(inputData);
                // The request id is read back from the request attribute after the commit. It is
                // used only when the first result entry reports status "1".
                Long requestId = (Long) request.getAttribute("requestId");
                JSONArray createRequestArr = createRequest.getFormattedResult();
                // Only the first entry of the create result is inspected. Status "1" means the
                // request exists, so it is executed at once under the caller's login. The reply
                // then becomes the execution details of that request.
                JSONObject obj = (JSONObject) createRequestArr.get(0);
                if("1".equals(obj.get("status"))) {
                    reqCreated = true;
                    WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
                    String comment = MessageFormat.format(rb.getString("admp.restapi.add_user_to_group.workflow_request.comment"), "Add Users to Group", productName);
                    wfViewRequest.setAdditionalExecutionActions(new ArrayList());
                    wfViewRequest.commitRequestedTask(loginId, comment, rb, false, productName, authTokenUsed);
                    jsonArray = WorkflowAPIUtil.getWFExecuteDetails(requestId, ADD_USERS_TO_GROUP_ACTION_ID);
                    // For cross-domain requests, any entry whose message contains the delayed-task
                    // audit text is rewritten to status "1" with the REST-specific delayed-task
                    // message, which also becomes the audit message.
                    if(isCrossDomain) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject result = jsonArray.getJSONObject(i);
                            if (result.getString("statusMessage").contains(rb.getString("admp.mgmt.delayed_task.audit_msg"))) {
                                result.remove("statusMessage");
                                result.remove("status");
                                result.put("status", "1");
                                result.put("statusMessage",rb.getString("admp.rest_api.mgmt.delayed_task.audit_msg"));
                                auditStatusMessage = result.getString("statusMessage");
                            }
                        }
                    }
                } else {
                    // When the request was not created, the create listener's first result entry
                    // is returned as the reply.
                    jsonArray.put(obj);
                }
            }
            // The group error handling below runs only when some group was unauthorized or not
            // found. Rejected users in errorUsers are appended after it in either case.
            if(!unAuthGrp.isEmpty() || !invalidGrp.isEmpty()) {
                if(!jsonArray.isEmpty()) {
                    // toList turns each entry into a map. Building a new array from the list wraps
                    // those maps, and the JSONObjects from errorUsers, as JSON objects again, so
                    // getJSONObject works on every entry in the loop.
                    List temp = jsonArray.toList();
                    temp.addAll(errorUsers);
                    jsonArray = new JSONArray(temp);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject user = jsonArray.getJSONObject(i);
                        String statusMessage = user.getString("statusMessage");
                        // The group problems are appended to each entry's existing message. For
                        // example, one missing group "X" adds the not-found text followed by
                        // "[X]". The audit message keeps the text of the last entry processed.
                        if (!invalidGrp.isEmpty()) {
                            statusMessage += rb.getString("admp.api.mgmt.cannot_find_matching_groups")+invalidGrp.toString();
                        }
                        if (!unAuthGrp.isEmpty()) {
                            statusMessage += rb.getString("admp.mgmt.not_authorized_groups_msg")+ unAuthGrp.toString();
                        }
                        user.remove("statusMessage");
                        user.put("statusMessage",statusMessage);
                        auditStatusMessage = statusMessage;
                    }
                }

                // When no request was created, each accepted user gets its own status "0" entry.
                // Its message lists only the missing and unauthorized groups.
                if(!reqCreated) {
                    for(int i=0;i<inputArray.length();i++) {
                        JSONObject validUser = new JSONObject();
                        validUser.put("subject",rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
                        validUser.put("sAMAccountName",(inputArray.getJSONObject(i)).getString("sAMAccountName"));
                        validUser.put("status","0");
                        String statusMessage = "";
                        if(!invalidGrp.isEmpty()) {
                            statusMessage += rb.getString("admp.api.mgmt.cannot_find_matching_groups")+invalidGrp.toString();
                        }
                        if(!unAuthGrp.isEmpty()) {
                            statusMessage += rb.getString("admp.mgmt.not_authorized_groups_msg")+ unAuthGrp.toString();
                        }
                        validUser.put("statusMessage",statusMessage);
                        jsonArray.put(validUser);
                        auditStatusMessage = statusMessage;
                    }
                }
            }
            // Any rejected user sets the audit message to "failed", replacing whatever message was
            // recorded above.
            if(!errorUsers.isEmpty()) {
                List temp = jsonArray.toList();
                temp.addAll(errorUsers);
                jsonArray = new JSONArray(temp);
                auditStatusMessage = "failed";
            }
            // The audit records the last message computed above. That message is an empty string
            // when every user and group passed and no cross-domain rewrite happened.
            if(request.getParameter("AuthToken")!= null) {
                AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), auditStatusMessage, request.getRemoteHost(), request.getParameter("domainName"));
            }
        }
        return jsonArray.toString();
    }

    /**
     * Follows the same pattern as the other calls: if authorization fails, the listener's error
     * format is returned and nothing is created. Otherwise the listener commits and its formatted
     * result is returned.
     */
    public static String createBulkGroup(HttpServletRequest request) throws Exception {
        JSONArray jsonArray = new JSONArray();
        MCreateBulkGroupCommitListener createGroup = new MCreateBulkGroupCommitListener(request);
        if (!createGroup.checkAuthorization()) {
            createGroup.fillResultFormat();
            jsonArray = createGroup.getFormattedResult();
            return jsonArray.toString();
        }

        createGroup.commitMobileRequest();
        jsonArray = createGroup.getFormattedResult();
        return jsonArray.toString();
    }

    /**
     * Uses the same check-then-commit flow as createBulkGroup, through the delete listener. It
     * declares no checked exceptions.
     */
    public static String deleteBulkGroup(HttpServletRequest request) {
        JSONArray jsonArray = new JSONArray();
        MDeleteBulkGroupCommitListener deleteGroup = new MDeleteBulkGroupCommitListener(request);
        if (!deleteGroup.checkAuthorization()) {
            deleteGroup.fillResultFormat();
            jsonArray = deleteGroup.getFormattedResult();
            return jsonArray.toString();
        }

        deleteGroup.commitMobileRequest();
        jsonArray = deleteGroup.getFormattedResult();
        return jsonArray.toString();
    }

    public static String moveGroup(HttpServletRequest request) {
        JSONArray jsonArray = new JSONArray();
        // These attributes are set before the listener is constructed, so they are already on the
        // request that the constructor receives.
        request.setAttribute("templateCategoryId", "302");
        request.setAttribute("mode", "bulkMgmt");
        MMoveGroupCommitListener moveGroup = new MMoveGroupCommitListener(request);
        if (!moveGroup.checkAuthorization()) {
            moveGroup.fillResultFormat();
            jsonArray = moveGroup.getFormattedResult();
            return jsonArray.toString();
        }

        moveGroup.commitMobileRequest();
        jsonArray = moveGroup.getFormattedResult();
        return jsonArray.toString();
    }

    /**
     * Returns the members found by the list listener. A successful listing is also counted for
     * feature-usage tracking.
     */
    public static String listGroupMembers(HttpServletRequest request) {
        JSONArray jsonArray = new JSONArray();
        MListGroupMembersListener listGroupMembers = new MListGroupMembersListener(request);
        if (!listGroupMembers.checkAuthorization()) {
            listGroupMembers.fillResultFormat();
            jsonArray = listGroupMembers.getFormattedResult();
            return jsonArray.toString();
        }

        listGroupMembers.commitMobileRequest();
        jsonArray = listGroupMembers.getFormattedResult();
        Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
        // The count grows by the number of entries in the result array. For example, a reply
        // listing 25 members adds 25 under the caller's login id. An authorization failure returns
        // earlier and records nothing.
        ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.list_group_members_api", METrackerConstantsUtil.OBJECTS_COUNT, new Long(jsonArray.length()), loginId, false, false);
        return jsonArray.toString();
    }
}

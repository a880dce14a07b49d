/*
 * Turns API requests into workflow request parameters, and reads workflow requests back for the
 * API. A caller checks REQUEST_ACTION and PARAMS with isParametersPresent. getActionParams then
 * builds one parameter object holding the subject, mode, domain, the caller's GUID and an
 * inputValue, whose multipleInput array lists label/value entries for the chosen action. For
 * attribute changes it first registers the attributes with AddUserHandler through
 * importMUAAndGetInputDetails. getAllRequests and getRequestDetails fetch request rows from
 * WorkFlow and merge each with the task details from WFViewRequest. Failures are logged and mostly
 * rethrown as exceptions whose message is a code string.
 */
package com.adventnet.sym.adsm.common.webclient.api.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIErrorHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static, so the class keeps no per-instance state; the logger and the constants
 * below are all it shares.
 */
public class WorkflowUtil extends ADMPAPIErrorHandler {

    /**
     * All log calls use INFO with an empty message, so the attached exception is the only detail
     * recorded.
     */
    private static Logger out = Logger.getLogger("APILogger");

    public static final String MODIFY_USER_ATTRIBUTES = "MODIFY_USER_ATTRIBUTES";
    public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    public static final String ADD_GROUP = "ADD_GROUP";
    public static final String REMOVE_GROUP = "REMOVE_GROUP";

    /**
     * isParametersPresent checks keys only for actions in this array; any other REQUEST_ACTION, or
     * none at all, skips every check and still returns true.
     */
    public static final String[] REQUEST_ACTIONS = new String[] {
            MODIFY_USER_ATTRIBUTES,
            CHANGE_PASSWORD,
            ADD_GROUP,
            REMOVE_GROUP
    };

    public static String ADSMRequestActionDetails = "ADSMRequestActionDetails";
    public static String ADSMRequestActionInputs = "ADSMRequestActionInputs";

    /**
     * Returns true or throws, never false. Required keys are GROUP_SID and GROUP_NAME in each
     * element for group actions, PASSWORD for CHANGE_PASSWORD, and SAMACCOUNTNAME for
     * MODIFY_USER_ATTRIBUTES. The has() lookups match keys case-sensitively.
     */
    public static boolean isParametersPresent(HttpServletRequest request) throws Exception {
        try {
            String requestAction = request.getParameter("REQUEST_ACTION");

            if (requestAction != null && Arrays.asList(REQUEST_ACTIONS).contains(requestAction)) {
                String isMultiValued = request.getParameter("IS_MULTI_VALUED");
                // Only the exact string "true" selects array parsing. Any other value, including
                // an absent flag, parses PARAMS as a single object, where only the password and
                // attribute actions get key checks.
                if ("true".equals(isMultiValued)) {
                    // Malformed PARAMS makes the org.json constructor throw, and the catch below
                    // turns that into the same code as a missing key.
                    JSONArray urlParams = new JSONArray(request.getParameter("PARAMS"));
                    if (requestAction.equals(ADD_GROUP) || requestAction.equals(REMOVE_GROUP)) {
                        for (int i = 0; i < urlParams.length(); i++) {
                            JSONObject urlParam = urlParams.getJSONObject(i);
                            String[] attributes = new String[] {
                                    "GROUP_SID",
                                    "GROUP_NAME"
                            };

                            for (String attribute : attributes) {
                                if (!urlParam.has(attribute)) {
                                    throw new Exception("00000007");
                                }
                            }
                        }
                    }
                } else {
                    JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
                    if (requestAction.equals(CHANGE_PASSWORD)) {
                        String attributes[] = new String[]{
                                "PASSWORD"
                        };

                        for (String attribute : attributes) {
                            if (!urlParams.has(attribute)) {
                                throw new Exception("00000007");
                            }
                        }
                    } else if (requestAction.equals(MODIFY_USER_ATTRIBUTES)) {
                        String attributes[] = new String[]{
                                "SAMACCOUNTNAME"
                        };

                        for (String attribute : attributes) {
                            if (!urlParams.has(attribute)) {
                                throw new Exception("00000007");
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure is collapsed into one code, including the exceptions thrown above, so
            // callers cannot tell a parse error from a missing key; only this log keeps the cause.
            out.log(Level.INFO, "", ex);
            throw new Exception("00000007");
        }

        return true;
    }

    /**
     * Reads the request fields, then builds multipleInput for the action, wraps it in inputValue
     * and adds the shared fields. Example: ADD_GROUP with PARAMS
     * [{"GROUP_NAME":"Sales","GROUP_SID":"S-1"}] gives inputValue name "addToGroup" and
     * multipleInput [{"label":"Sales","value":"S-1","isSelected":"false"}].
     */
    public static JSONObject getActionParams(HttpServletRequest request) throws Exception {
        JSONObject params = new JSONObject();

        try {
            JSONArray multipleInput;
            String subject, description, priority, description1, mode;
            String requestAction, domainName;
            String guid;
            Long loginId;
            Long actionId = null;
            ResourceBundleMgr.getInstance().getBundle(request);
            multipleInput = new JSONArray();
            domainName = null;
            subject = null;
            description = null;
            priority = null;
            description1 = null;
            mode = null;

            // A missing REQUEST_ACTION leaves this null, so the first equals call below throws and
            // surfaces as 00001005.
            requestAction = request.getParameter("REQUEST_ACTION");
            loginId = ADMPAPIUtil.getLoginId(request);

            domainName = request.getParameter("domainName");
            // The domain parameter is replaced by the DOMAIN_NAME stored in the domain details, so
            // the later steps all use that form; getString throws if the key is absent.
            JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
            domainName = domainDetails.getString("DOMAIN_NAME");

            guid = ADMPAPIUtil.getGUID(request);
            // The request targets one object, the caller's own GUID, wrapped in a list.
            ArrayList guidList = new ArrayList();
            guidList.add(guid);

            subject = request.getParameter("subject");
            description = request.getParameter("description");
            priority = request.getParameter("priority");
            mode = request.getParameter("mode");

            if (requestAction.equals(MODIFY_USER_ATTRIBUTES)) {
                JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
                actionId = WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID;
                description1 = "";
                // Only this branch writes to the database before the request exists. It also adds
                // userCreationId at the top level of params rather than inside inputValue.
                JSONObject inputDetails = importMUAAndGetInputDetails(loginId, domainName, urlParams);
                params.put("userCreationId", inputDetails.getLong("userCreationId"));
                multipleInput =  inputDetails.getJSONArray("multipleInput");

            } else if (requestAction.equals(CHANGE_PASSWORD)) {
                JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
                // The flag is optional, and any JSON value is turned into a string, so JSON true
                // becomes "true"; when the flag is absent the value is "false".
                String isUMCPEnabled = urlParams.has("IS_UMCP_ENABLED") ? urlParams.get("IS_UMCP_ENABLED").toString() : "false";
                actionId = WorkFlowUtil.PASSWORD_ACTION_ID;
                description1 = "Password";
                JSONObject fieldObj = null;

                // The password entry comes first and UserMustChangePwd second; both get isSelected
                // "false" like every entry built in this class.
                fieldObj = new JSONObject();
                fieldObj.put("label", "Password");
                fieldObj.put("value", urlParams.getString("PASSWORD"));
                fieldObj.put("isSelected", "false");
                multipleInput.put(fieldObj);

                fieldObj = new JSONObject();
                fieldObj.put("label", "UserMustChangePwd");
                fieldObj.put("value", isUMCPEnabled);
                fieldObj.put("isSelected", "false");
                multipleInput.put(fieldObj);

            } else if (requestAction.equals(ADD_GROUP)) {
                // Group actions parse PARAMS as an array whatever IS_MULTI_VALUED says, so an
                // object here makes the constructor throw.
                JSONArray urlParams = new JSONArray(request.getParameter("PARAMS"));
                actionId = WorkFlowUtil.ADDTO_GROUP_ACTION_ID;
                description1 = "addToGroup";

                for (int i = 0; i < urlParams.length(); i++) {
                    JSONObject urlParam = urlParams.getJSONObject(i);

                    JSONObject fieldObj = null;
                    fieldObj = new JSONObject();
                    // getString throws when GROUP_NAME or GROUP_SID is missing, which aborts the
                    // whole request with 00001005.
                    fieldObj.put("label", urlParam.getString("GROUP_NAME"));
                    fieldObj.put("value", urlParam.getString("GROUP_SID"));
                    fieldObj.put("isSelected", "false");
                    multipleInput.put(fieldObj);
                }

            } else if (requestAction.equals(REMOVE_GROUP)) {
                JSONArray urlParams = new JSONArray(request.getParameter("PARAMS"));
                actionId = WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID;
                description1 = "removeFromGroup";
                for (int i = 0; i < urlParams.length(); i++) {
                    JSONObject urlParam = urlParams.getJSONObject(i);
                    JSONObject fieldObj = null;
                    fieldObj = new JSONObject();
                    fieldObj.put("label", urlParam.getString("GROUP_NAME"));
                    fieldObj.put("value", urlParam.getString("GROUP_SID"));
                    fieldObj.put("isSelected","false");
                    multipleInput.put(fieldObj);
                }

                // After the groups, one fixed isRemoveAllGroup entry set to "false" is appended,
                // so n groups give n+1 entries.
                JSONObject fieldObj = null;
                fieldObj = new JSONObject();
                fieldObj.put("label", "isRemoveAllGroup");
                fieldObj.put("value", "false");
                fieldObj.put("isSelected","false");
                multipleInput.put(fieldObj);

            }

            // The flags are strings ("true", "-1"), not JSON booleans or numbers. If the action
            // matched no branch, description1 is null, and org.json's put with a null value
            // removes the key, so "name" is absent.
            JSONObject inputValue = new JSONObject();
            inputValue.put("name", description1);
            inputValue.put("value", "");
            inputValue.put("isMultiple", "true");
            inputValue.put("singleInputId", "-1");
            inputValue.put("multipleInput", multipleInput);

            params.put("subject", subject);
            params.put("description", description);
            params.put("mode", mode);
            // This is the numeric action ID from WorkFlowUtil, not the REQUEST_ACTION string; it
            // is null, and so left out, for an action that matched no branch.
            params.put("requestAction", actionId);
            params.put("domainName", domainName);
            // categoryId and priority are written as the constant 1 here.
            params.put("categoryId", 1);
            params.put("priority", 1);
            params.put("inputValue", inputValue);
            params.put("guidList", guidList);
            params.put("loginId", loginId);
            return params;
        } catch (Exception exception) {
            out.log(Level.INFO, "", exception);
            // getActionParams uses a different code from the validation and import failures, which
            // carry 00000007.
            throw new Exception("00001005");
        }

    }

    /**
     * Makes two passes over the keys of params. The first sorts them into known attributes, found
     * by LDAP name through AddUserHandler, and unknown names, which become custom attributes; each
     * side is joined with ';'. The second pass fills in the values. Example:
     * {"sAMAccountName":"jdoe","foo":"x"} with sAMAccountName's ID being 5 gives attributeIds "5",
     * samAccAttribId "5" and customAttributeIds "foo".
     */
    public static JSONObject importMUAAndGetInputDetails(Long loginId, String domainName, JSONObject params) throws Exception {
        JSONObject inputDetails = new JSONObject();
        try {
            JSONArray multipleInput;
            ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
            ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
            ArrayList customAttributeList = new ArrayList();
            ArrayList unKnownAttribtesList = new ArrayList();
            Hashtable userDetails = new Hashtable();
            ArrayList customList = new ArrayList();
            String attributeIds = "";
            String customAttributeIds = "";
            String samAccAttribId = "";
            multipleInput =  new JSONArray();
            Iterator paramList = params.keys();

            while (paramList.hasNext()) {

                Object attributeKey = paramList.next();

                // An empty Hashtable means the key is not a known LDAP attribute name, and it then
                // goes to the custom branch.
                Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attributeKey);
                if (!attributesdetails.isEmpty()) {


                    // contains compares Hashtables by their entries, so two keys that resolve to
                    // equal details add the attribute and its ID only once.
                    if (!attributeList.contains(attributesdetails)) {
                        attributeList.add(attributesdetails);
                        String attribId = ((Integer) attributesdetails.get("ATTRIB_ID")).toString();
                        attributeIds = attributeIds + ((attributeIds.equals("")) ? attribId : ";" + attribId);

                        // The comparison is exact and case-sensitive, so samAccAttribId stays ""
                        // unless the key is spelled sAMAccountName.
                        if (attributeKey.toString().equals("sAMAccountName")) {
                            samAccAttribId = attribId;
                        }
                    }
                }

                else {

                    if (!unKnownAttribtesList.contains(attributeKey)) {
                        unKnownAttribtesList.add(attributeKey);
                        customAttributeIds = customAttributeIds + ((customAttributeIds.equals("")) ? attributeKey.toString() : ";"
                                + attributeKey.toString());
                    }
                }

            }


            // The key iterator is consumed by the first pass, so a fresh one is needed here.
            paramList = params.keys();

            while (paramList.hasNext()) {

                String attributeKey = (String) paramList.next();
                String attributeValue = params.getString(attributeKey);

                if (unKnownAttribtesList.contains(attributeKey)) {
                    Properties properties = new Properties();
                    properties.setProperty("CUSTOM_ATTRIB_NAME", attributeKey);
                    properties.setProperty("CUSTOM_ATTRIB_VALUE", attributeValue);
                    customList.add(properties);
                } else {

                    // Each known key is checked against every collected attribute, and its value
                    // is stored only under the matching ATTRIB_COLUMN_NAME, ignoring case. For
                    // RELATIONAL_TYPE 1 the value is wrapped in a one-element list, otherwise it
                    // is stored as a plain string.
                    for (Hashtable hashtable : attributeList) {
                        String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                        Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");

                        if (relationalType == 1) {
                            ArrayList arrayList = new ArrayList();
                            arrayList.add(attributeValue);
                            if (ldapName.equalsIgnoreCase(attributeKey)) {
                                userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), arrayList);
                            }
                        } else {

                            if (ldapName.equalsIgnoreCase(attributeKey)) {
                                userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), attributeValue);
                            }
                        }
                    }
                }
            }
            // Exactly one user map and one custom list are added, so both lists hold one element.
            // The isEmpty check below therefore always passes, and a user list is always created.
            userDetailsList.add(userDetails);
            customAttributeList.add(customList);

            Long userCreationId = null;


            if (!userDetailsList.isEmpty()) {
                // The container is the default one for the domain's default naming context, found
                // with an empty list as the second argument.
                String defaultContainerName = UserMgmtUtil.getDefaultContainerName(DomainUtil.getDefaultNamingContext(domainName),
                        new ArrayList());
                // The new list ID links the stored details to the later workflow request;
                // getActionParams passes it on as userCreationId.
                userCreationId = AddUserHandler.getInstance().addNewUserList("", domainName, defaultContainerName, 0L, loginId);
                AddUserHandler.getInstance().addUserDetailsList(userCreationId, userDetailsList, attributeList, customAttributeList);
            }

            inputDetails.put("userCreationId", userCreationId);

            JSONObject fieldObj = null;
            fieldObj = new JSONObject();
            // The four entries have a fixed order. validSelected and totalAttributes carry the
            // same ';'-joined ID string, validSelectedValues carries only the sAMAccountName ID,
            // and customAttributes carries the unknown key names.
            fieldObj.put("label", "validSelected");
            fieldObj.put("value", attributeIds);
            fieldObj.put("isSelected","false");
            multipleInput.put(fieldObj);

            fieldObj = new JSONObject();
            fieldObj.put("label", "validSelectedValues");
            fieldObj.put("value", samAccAttribId);
            fieldObj.put("isSelected","false");
            multipleInput.put(fieldObj);

            fieldObj = new JSONObject();
            fieldObj.put("label", "totalAttributes");
            fieldObj.put("value", attributeIds);
            fieldObj.put("isSelected","false");
            multipleInput.put(fieldObj);

            fieldObj = new JSONObject();
            fieldObj.put("label", "customAttributes");
            fieldObj.put("value", customAttributeIds);
            fieldObj.put("isSelected", "false");
            multipleInput.put(fieldObj);

            inputDetails.put("multipleInput", multipleInput);

        } catch (Exception exception) {
            out.log(Level.INFO, "", exception);
            // Any failure, including lookup or storage errors, is reported with the validation
            // code 00000007.
            throw new Exception("00000007");
        }

        return inputDetails;
    }

    public static JSONObject getAllRequests(HttpServletRequest request, AdventNetResourceBundle rb) throws Exception {
        JSONObject result = new JSONObject();

        try {
            Long loginId = null;
            // A login ID already placed on the request as a session attribute is used first; only
            // without it is the ID taken from ADMPAPIUtil.
            if (request.getAttribute("ADMP_SESSION_LOGIN_ID") != null) {
                loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
            }
            else {
                loginId = ADMPAPIUtil.getLoginId(request);
            }

            // Every PARAMS field is optional. The defaults are ascending order, searchFilter "0",
            // rows 1 to 25 and attributeId 11001; requestId and mode default to null.
            JSONObject params = new JSONObject(request.getParameter("PARAMS"));
            String requestId = params.has("requestId") ? params.get("requestId").toString() : null;
            int attributeId = params.has("attributeId") ? params.getInt("attributeId") : 11001;
            boolean ascending = params.has("ascending") ? params.getBoolean("ascending") : true;
            String searchFilter = params.has("searchFilter") ? params.get("searchFilter").toString() : "0";
            int startIndex = params.has("startIndex") ? params.getInt("startIndex") : 1;
            int toIndex = params.has("toIndex") ? params.getInt("toIndex") : 25;
            JSONArray requestActions = params.has("requestActions") ? params.getJSONArray("requestActions") : null;
            Long requestMode = params.has("mode") ? params.getLong("mode") : null;

            Long[] requestActionArray = null;

            // An absent or empty requestActions array leaves requestActionArray null rather than a
            // zero-length array.
            if (requestActions != null && requestActions.length() > 0) {
                requestActionArray = new Long[requestActions.length()];
                for (int i = 0; i < requestActions.length(); i++) {
                    requestActionArray[i] = requestActions.getLong(i);
                }
            }

            JSONObject requestDetailsList = WorkFlow.getAllRequests(startIndex, toIndex, searchFilter,
                    WFAttributeHandler.getInstance().listRequestsAllColumns(),
                    attributeId, ascending, loginId, requestId, rb, false, requestActionArray, true, true, requestMode);
            JSONArray requestDetails = requestDetailsList.getJSONArray("REQUEST_LIST");
            result.put("REQUEST_COUNT", requestDetailsList.getInt("REQUEST_COUNT"));
            // REQUEST_LIST is seeded with an empty array so that accumulate appends into it. The
            // list therefore stays an array even with zero or one row: with 3 rows it holds 3
            // objects.
            result.put("REQUEST_LIST", new JSONArray());

            for (int i = 0; i < requestDetails.length(); i++) {
                JSONObject requestDetail = requestDetails.getJSONObject(i);
                Long reqId = requestDetail.getLong("REQUEST_ID");
                WFViewRequest wfViewRequest = new WFViewRequest(reqId, rb);
                // updateWFTaskDetails runs before getRequestDetails so that the details returned
                // include the current task data; the raw row is nested under REQUEST_DETAILS.
                wfViewRequest.updateWFTaskDetails();
                result.accumulate("REQUEST_LIST", wfViewRequest.getRequestDetails(rb).put("REQUEST_DETAILS", requestDetail));
            }

            return result;

        } catch (Exception exception) {
            out.log(Level.INFO, "", exception);
            throw new Exception("00000007");
        }
    }

    /**
     * Uses the same WorkFlow query as getAllRequests, but with fixed arguments and true in the
     * tenth position. Only the first row returned is used. When there are no rows, or on any
     * failure, which is logged and swallowed, the result is an empty object rather than an
     * exception.
     */
    public static JSONObject getRequestDetails(Long loginId, String requestId, AdventNetResourceBundle rb) throws Exception {
        JSONObject result = new JSONObject();

        try {
            JSONObject requestDetailsList = WorkFlow.getAllRequests(-1, 0, "0",
                    WFAttributeHandler.getInstance().listRequestsAllColumns(),
                    11001, true, loginId, requestId, rb, true, null, true, true, null);
            JSONArray requestDetails = requestDetailsList.getJSONArray("REQUEST_LIST");

            if(requestDetails.length() > 0) {
                JSONObject requestDetail = requestDetails.getJSONObject(0);
                Long reqId = requestDetail.getLong("REQUEST_ID");
                WFViewRequest wfViewRequest = new WFViewRequest(reqId, rb);
                wfViewRequest.updateWFTaskDetails();
                result = wfViewRequest.getRequestDetails(rb).put("REQUEST_DETAILS", requestDetail);
            }

        } catch (Exception exception) {
            out.log(Level.INFO, "", exception);
        }

        return result;


    }

    /**
     * Selects the tasks joined to their task set for this schedule; an empty result means none is
     * left unfinished.
     */
    public static boolean isWFTaskExecutionCompleted(Long scheduleId) {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTask"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMReqMonitorTask", "REQ_MONITOR_TASK_ID"));
            // The join links each task to its task set through REQ_MONITOR_TASKSET_ID, so
            // SCHEDULE_ID can be filtered on the task-set table.
            selectQuery.addJoin(new Join("ADSMReqMonitorTask", "ADSMReqMonitorTaskSet", new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));

            // Tasks of this schedule that have not finished yet
            Criteria criteria = new Criteria(Column.getColumn("ADSMReqMonitorTaskSet", "SCHEDULE_ID"), scheduleId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "EXECUTION_FINISH_TIME"), null, 0));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // True means no matching task row exists.
            return dataObject.isEmpty();
        } catch (Exception ex) {
            // A failed query is printed to standard error rather than to the API logger, and the
            // method then falls through to return true.
            ex.printStackTrace();
        }
        return true;
    }
}

/*
 * Serves the custom LDAP attribute admin screen as a Struts dispatch action, where each public
 * handler writes a JSON object to the response. Every handler except hasPIIAttribute first checks
 * authorization against the LDAP attributes action ID and replies with isAuthorized false on
 * refusal. The login ID is read from the session attribute ADMP_SESSION_LOGIN_ID. Saving and
 * deleting also register or unregister the attribute for AD sync through ADSyncLoadBalancer, using
 * index-aligned arrays from CustomAttribUtil. Exceptions are caught and printed, so a failure
 * partway through can leave the response body empty.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.cache.LayoutCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.CustomAttribUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomAction extends DispatchAction {
    /**
     * Lazily created shared instance; volatile makes the double-checked locking in getInstance
     * publish a fully constructed object to other threads.
     */
    private static volatile CustomAction instance = null;

    public static CustomAction getInstance() {
        if (instance == null) {
            synchronized (CustomAction.class) {
                if (instance == null) {
                    instance = new CustomAction();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the initial page skeleton: empty attribute and table data, localized column headers,
     * and paging set to the first page at the user's default range with a total of zero, so the
     * client draws an empty grid before it fetches rows.
     */
    public void getCustomAttrLayout(final HttpServletRequest request, final HttpServletResponse response) {
        final JSONObject responseObj = new JSONObject();
        try {
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final HttpSession session = request.getSession();
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // An unauthorized caller still reaches the write at the end of the try, so the reply
            // holds only isAuthorized false.
            if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
            }
            else {
                responseObj.put("isAuthorized", true);
                responseObj.put("customAttrs", new JSONArray());
                // Column headers are localized here through rb, while the filter labels below are
                // sent as raw resource keys for the client to resolve.
                responseObj.put("customAttrCols", this.getCustomAttrColumns(rb));
                responseObj.put("tableData", new JSONArray());
                final JSONObject jsonObj = new JSONObject();
                final ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("CustomAttribute");
                final Integer range = NavigateRangeUtil.getDefaultRange("CustomAttribute", loginId);
                jsonObj.put("startIndex", 1);
                // toIndex equals the default range, for example 25 gives indexes 1 to 25 even
                // though totalCount is 0 until real data arrives.
                jsonObj.put("toIndex", (Object) range);
                jsonObj.put("rangeList", (Object) new JSONArray(rangeList));
                jsonObj.put("range", (Object) range);
                jsonObj.put("isMiniNav", false);
                jsonObj.put("totalCount", 0);
                jsonObj.put("isNavigate", false);
                responseObj.put("pageNavigateData", (Object) jsonObj);
                responseObj.put("sortCol", (Object) "DISPLAY_NAME");
                responseObj.put("sortingOrder", true);
                responseObj.put("isGDPRComplianceEnabled", CommonUtil.isGDPRComplianceEnabled());
                // Data-type filter options; the first entry has an empty value and stands for no
                // filtering, and the other values are the literal data-type strings the list is
                // filtered on.
                JSONArray filterValues = new JSONArray();
                JSONObject optionList = new JSONObject();
                optionList.put("label", (Object) "admp.common.text.all");
                optionList.put("value", (Object) "");
                filterValues.put((Object) optionList);
                optionList = new JSONObject();
                optionList.put("label", (Object) "admp.admin.custom_settgs.ldap_attrbs.attribvalue_unicode_string");
                optionList.put("value", (Object) "Unicode String");
                filterValues.put((Object) optionList);
                optionList = new JSONObject();
                optionList.put("label", (Object) "admp.admin.custom_settgs.ldap_attrbs.attribvalue_integer");
                optionList.put("value", (Object) "Integer");
                filterValues.put((Object) optionList);
                optionList = new JSONObject();
                optionList.put("label", (Object) "admp.admin.custom_settgs.ldap_attrbs.attribvalue_large_integer");
                optionList.put("value", (Object) "Large Integer");
                filterValues.put((Object) optionList);
                optionList = new JSONObject();
                optionList.put("label", (Object) "admp.admin.custom_settgs.ldap_attrbs.attribvalue_boolean");
                optionList.put("value", (Object) "Boolean");
                filterValues.put((Object) optionList);
                optionList = new JSONObject();
                optionList.put("label", (Object) "admp.admin.custom_settgs.ldap_attrbs.attribvalue_multivalue_string");
                optionList.put("value", (Object) "Multivalue");
                filterValues.put((Object) optionList);
                optionList = new JSONObject();
                optionList.put("label", (Object) "admp.admin.custom_settgs.ldap_attrbs.attribvalue_utc_coded_time");
                optionList.put("value", (Object) "UTC Coded Time");
                filterValues.put((Object) optionList);
                responseObj.put("filterValues", (Object) filterValues);
            }
            // Reached on both the authorized and the unauthorized branch.
            response.setContentType("application/json");
            final PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the grid column definitions in display order, and their widths add up to 100 percent
     * (10+15+15+15+20+25). If a resource lookup throws, the columns built so far are still
     * returned.
     */
    public JSONArray getCustomAttrColumns(final AdventNetResourceBundle rb) {
        final JSONArray cols = new JSONArray();
        try {
            JSONObject col = new JSONObject();
            col.put("columnName", (Object) "actions");
            col.put("columnDispName", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
            col.put("colWidth", (Object) "10%");
            cols.put((Object) col);
            col = new JSONObject();
            // DISPLAY_NAME and LDAP_NAME are the only columns marked sortable; the actions column
            // carries no IS_SORT key at all.
            col.put("columnName", (Object) "DISPLAY_NAME");
            col.put("columnDispName", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_display_name"));
            col.put("colWidth", (Object) "15%");
            col.put("IS_SORT", true);
            cols.put((Object) col);
            col = new JSONObject();
            col.put("columnName", (Object) "LDAP_NAME");
            col.put("columnDispName", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_ldap_name"));
            col.put("colWidth", (Object) "15%");
            col.put("IS_SORT", true);
            cols.put((Object) col);
            col = new JSONObject();
            col.put("columnName", (Object) "DATA_TYPE");
            col.put("columnDispName", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.attribname_data_type"));
            col.put("colWidth", (Object) "15%");
            col.put("IS_SORT", false);
            cols.put((Object) col);
            col = new JSONObject();
            col.put("columnName", (Object) "FOR_REPORTS");
            col.put("columnDispName", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_reports_associated"));
            col.put("colWidth", (Object) "20%");
            col.put("IS_SORT", false);
            cols.put((Object) col);
            col = new JSONObject();
            col.put("columnName", (Object) "MGMT_ACTIONS");
            col.put("columnDispName", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_mgmt_action_associated"));
            col.put("colWidth", (Object) "25%");
            col.put("IS_SORT", false);
            cols.put((Object) col);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return cols;
    }

    /**
     * Returns one page of attributes: the client's paging and sort state arrives as the JSON text
     * in the params parameter and is passed unchanged to CustomAttribUtil.getAttributes together
     * with the login ID and bundle.
     */
    public void getCustomAttributes(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final HttpSession session = request.getSession();
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Invalid or missing params makes this constructor throw; the catch only prints, so
            // the client gets an empty body.
            final JSONObject reqParams = new JSONObject(request.getParameter("params"));
            final JSONObject responseObj = CustomAttribUtil.getAttributes(reqParams, loginId, rb);
            response.setContentType("application/json");
            final PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or updates one custom attribute. It first rejects duplicates, then rejects LDAP names
     * already tied to a report. Next it maps the requested reports and management actions onto
     * CustomAttribUtil's arrays and registers sync, and only then saves. Every outcome is written
     * as status plus statusMessage.
     */
    public void saveCustomAttributes(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            JSONObject responseObj = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
            }
            else {
                final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                final HttpSession session = request.getSession();
                final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
                // Only "add" (any case) takes the add path; any other value, including "update",
                // goes to the update branch.
                final String operation = request.getParameter("action");
                final JSONObject attributeDetails = new JSONObject(request.getParameter("attributeDetails"));
                ArrayList<Long> modifiedRoles = new ArrayList<Long>();
                // getLong throws when fieldId is absent, so the client must send it even for an
                // add.
                final Long fieldId = attributeDetails.getLong("fieldId");
                String displayName = attributeDetails.getString("displayName");
                displayName = displayName.trim();
                final String ldapName = attributeDetails.getString("ldapName");
                String msg = null;
                // toString turns a JSON boolean into "true" or "false" before it is handed to the
                // add or update call.
                final String enablePII = attributeDetails.get("PII").toString();
                final HashMap fieldDetails = new HashMap();
                String reportTxt = "";
                fieldDetails.put("displayName", displayName);
                fieldDetails.put("ldapName", ldapName);
                fieldDetails.put("dataType", attributeDetails.getString("dataType"));
                // Adding must not reuse either an LDAP name or a display name. Updating checks
                // only the display name and passes fieldId, so the record being edited does not
                // count as its own duplicate.
                if ((operation.equalsIgnoreCase("add") && CustomAttribUtil.isDuplicateAttribute(ldapName, "LDAP_NAME")) || (operation.equalsIgnoreCase("add") && CustomAttribUtil.isDuplicateAttribute(displayName, "DISPLAY_NAME")) || (operation.equalsIgnoreCase("update") && CustomAttribUtil.isDuplicateAttribute(displayName, "DISPLAY_NAME", fieldId))) {
                    msg = rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg_custom_attribute_already_exist");
                    responseObj.put("status", "warning");
                    responseObj.put("statusMessage", (Object) msg);
                }
                else if (!(reportTxt = CustomAttribUtil.isAlreadyAssociatedLdap(attributeDetails.getJSONArray("associateReports"), ldapName, displayName)).equals("")) {
                    msg = MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg_custom_attribute_already_associated"), rb.getString(reportTxt));
                    responseObj.put("status", "warning");
                    responseObj.put("statusMessage", (Object) msg);
                }
                else {
                    final JSONArray associateReports = attributeDetails.getJSONArray("associateReports");
                    String forReports = "";
                    final ArrayList<String> associatedTables = new ArrayList<String>();
                    // Each requested report is matched case-insensitively against
                    // CustomAttribUtil.reports. The matching index k then selects the table, base
                    // report, search string and object class, so those arrays must stay aligned.
                    // For example, requests for reports at k=0 and k=2 yield forReports "R0, R2"
                    // and both tables.
                    for (int i = 0; i < associateReports.length(); ++i) {
                        final String report = (String) associateReports.get(i);
                        for (int k = 0; k < CustomAttribUtil.reports.length; ++k) {
                            if (report.equalsIgnoreCase(CustomAttribUtil.reports[k])) {
                                associatedTables.add(CustomAttribUtil.tableArray[k]);
                                if (forReports != "") {
                                    forReports += ", ";
                                }
                                forReports += CustomAttribUtil.reports[k];
                                // A base report of "-" has no sync counterpart, so only the other
                                // reports get the LDAP name added to AD sync, under the prefix
                                // objectClass[k] + "_report_custom_attributes_".
                                if (!CustomAttribUtil.basereports[k].equals("-")) {
                                    ADSyncLoadBalancer.getInstance().addNewCustomAttrToSync(CustomAttribUtil.basereports[k], ldapName, CustomAttribUtil.searchString[k], String.valueOf(CustomAttribUtil.objectClass[k]) + "_report_custom_attributes_");
                                }
                            }
                        }
                    }
                    fieldDetails.put("associatedTables", associatedTables);
                    fieldDetails.put("forReports", forReports);
                    final JSONArray associateMgmts = attributeDetails.getJSONArray("associateMgmts");
                    String mgmtAction = "";
                    final ArrayList mgmtArray = new ArrayList();
                    // Management actions are matched the same way against paramArray, and the
                    // canonical spelling is stored rather than the client's. For example, two
                    // matches give mgmtAction "a,b", comma-joined with no space, plus the same
                    // values in mgmtArray.
                    for (int l = 0; l < associateMgmts.length(); ++l) {
                        final String mgmt = (String) associateMgmts.get(l);
                        for (int k = 0; k < CustomAttribUtil.paramArray.length; ++k) {
                            if (mgmt.equalsIgnoreCase(CustomAttribUtil.paramArray[k])) {
                                if (!mgmtAction.equals("")) {
                                    mgmtAction = String.valueOf(mgmtAction) + ",";
                                }
                                mgmtAction = String.valueOf(mgmtAction) + CustomAttribUtil.paramArray[k];
                                mgmtArray.add(CustomAttribUtil.paramArray[k]);
                            }
                        }
                    }
                    fieldDetails.put("mgmtAction", mgmtAction);
                    fieldDetails.put("mgmtArray", mgmtArray);
                    // On success msg stays null, because the earlier assignments sit in the other
                    // branches. Only a thrown addCustomFields sets it and triggers the cleanup
                    // below.
                    if (operation.equalsIgnoreCase("add")) {
                        try {
                            modifiedRoles = CustomAttribUtil.addCustomFields(loginId, fieldDetails, enablePII);
                            responseObj.put("status", "success");
                            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_custom_attribute_added"));
                        }
                        catch (final Exception e) {
                            e.printStackTrace();
                            msg = rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_exception_occured_while_adding");
                        }
                        if (msg != null) {
                            try {
                                // Removes any ADSMCustomFields rows with this LDAP name that a
                                // failed add may have left behind. The error status is set only
                                // after this delete returns, inside the same try.
                                final Criteria criter = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), (Object) ldapName, 0);
                                CommonUtil.getPersistence(new boolean[0]).delete(criter);
                                msg = rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_exception_occured_while_adding");
                                responseObj.put("status", "error");
                                responseObj.put("statusMessage", (Object) msg);
                            }
                            catch (final Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    else {
                        try {
                            modifiedRoles = CustomAttribUtil.updateCustomFields(loginId, fieldDetails, fieldId, enablePII);
                            // After an update, each base report whose table is no longer
                            // associated (and is not "-") has the LDAP name removed from sync.
                            // Tables still associated were registered again in the loop above.
                            for (int l = 0; l < CustomAttribUtil.tableArray.length; ++l) {
                                if (!associatedTables.contains(CustomAttribUtil.tableArray[l]) && !CustomAttribUtil.basereports[l].equals("-")) {
                                    ADSyncLoadBalancer.getInstance().removeCustomAttrFromSync(CustomAttribUtil.basereports[l], ldapName);
                                }
                            }
                            responseObj.put("status", "success");
                            responseObj.put("statusMessage", (Object) rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_custom_attribute_updated"));
                        }
                        catch (final Exception e) {
                            e.printStackTrace();
                            msg = rb.getString("admp.admin.custom_settgs.ldap_attrbs.statmsg_exception_occured_while_updating");
                            responseObj.put("status", "error");
                            responseObj.put("statusMessage", (Object) msg);
                        }
                    }
                }
                // Written for all three outcomes: duplicate warning, association warning, or the
                // result of add or update.
                response.setContentType("application/json");
                final PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        }
        catch (final Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Deletes one attribute by the numeric fieldId parameter; a missing or non-numeric value
     * throws in parseLong and ends in the catch with no response written.
     */
    public void deleteCustomAttribute(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        try {
            final JSONObject responseObj = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
            }
            else {
                final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                final String fieldIdstr = request.getParameter("fieldId");
                final Long fieldId = Long.parseLong(fieldIdstr);
                // The LDAP name is read before the delete so it is still available for sync
                // cleanup afterwards.
                final String ldapName = CustomAttribUtil.getFieldLDAPName(fieldId);
                final String message = CustomAttribUtil.deleteCustomFields(fieldId);
                // Sync removal runs for every base report, "-" entries included, and whatever
                // deleteCustomFields returned.
                for (final String reportName : CustomAttribUtil.basereports) {
                    ADSyncLoadBalancer.getInstance().removeCustomAttrFromSync(reportName, ldapName);
                }
                // Success is recognised only by this exact returned key. Any other return is sent
                // as the status message as-is, without a bundle lookup.
                if (message.equalsIgnoreCase("admp.CustomFields.custom_fields.successfully_deleted")) {
                    responseObj.put("status", "success");
                    responseObj.put("statusMessage", (Object) rb.getString(message));
                }
                else {
                    responseObj.put("status", "error");
                    responseObj.put("statusMessage", (Object) message);
                }
                // The layout cache is cleared whether the delete succeeded or not.
                LayoutCache.getInstance().clear();
                response.setContentType("application/json");
                final PrintWriter writer = response.getWriter();
                writer.print(responseObj.toString());
                writer.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the LDAP name up in the schema of each configured domain and replies "true" if any
     * domain marks it multi-valued. It replies "false" if it was found but never as multi-valued,
     * and "notAvailable" if no domain has it.
     */
    public void checkIfMultivalue(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            final JSONObject responseObj = new JSONObject();
            if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            boolean isMultiValue = false;
            boolean isAvailable = false;
            final String ldapName = request.getParameter("LDAP_NAME");
            // Domains are listed with CommonUtil.ADMIN_LOGIN_ID, not the session user's login ID.
            final ArrayList domainPropList = HDTDomainHandler.getConfiguredDomainsNativeProps(CommonUtil.ADMIN_LOGIN_ID);
            ArrayList attributeSchemaList = new ArrayList();
            final ArrayList attributeList = new ArrayList();
            attributeList.add("isSingleValued");
            // The name is escaped so that filter characters in it cannot change the query; for
            // example "a*b" becomes "a\2ab". A null name ends up as the literal text "null" in the
            // filter.
            final String searchString = "(&(objectClass=attributeSchema)(lDAPDisplayName=" + escapeLdapFilterValue(ldapName) + "))";
            for (int i = 0; i < domainPropList.size(); ++i) {
                final Properties domainDetails = (Properties) domainPropList.get(i);
                final String domainName = (String) domainDetails.get("DOMAIN_NAME");
                attributeSchemaList = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("SCHEMA_NAMING_CONTEXT"), attributeList, searchString);
                if (attributeSchemaList.size() > 0) {
                    isAvailable = true;
                    final Properties attributeProp = (Properties) attributeSchemaList.get(0);
                    // The attribute counts as multi-valued when the string form of its
                    // isSingleValued value equals "[0]".
                    isMultiValue = attributeProp.get("isSingleValued").toString().equalsIgnoreCase("[0]");
                }
                // Stops at the first domain that reports multi-valued, so later domains cannot
                // reset the flag.
                if (isMultiValue) {
                    break;
                }
            }
            if (isAvailable && isMultiValue) {
                responseObj.put("status", (Object) "true");
            }
            else if (isAvailable) {
                responseObj.put("status", (Object) "false");
            }
            else {
                responseObj.put("status", (Object) "notAvailable");
            }
            response.setContentType("application/json");
            final PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Escapes LDAP filter special characters so the value is matched literally
    private static String escapeLdapFilterValue(final String value) {
        // Each of the five special characters becomes a backslash plus its two-digit hex code, and
        // all other characters pass through unchanged; for example "cn(x)" becomes "cn\28x\29".
        // Backslash itself is encoded so that input cannot supply its own escapes.
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (final char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the rows matching the client's search as tableData. Each row is keyed by the column
     * names of the default "CustomAttrs" custom view.
     */
    public void showSearchResult(final HttpServletRequest request, final HttpServletResponse response) {
        final HttpSession session = request.getSession();
        final JSONObject responseObj = new JSONObject();
        final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
        final String params = request.getParameter("params");
        // Parsed outside the try, so malformed params throws out of the method instead of being
        // printed.
        new JSONObject(params);
        try {
            if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.LDAP_ATTRIBUTES_ACTION_ID)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            final Long cvId = ColumnConfiguration.getDefaultCvId("CustomAttrs");
            final ArrayList columnList = ColumnConfiguration.getTotalColumnList(cvId);
            // The table name comes from the first configured column only, so the rows are all read
            // from that one table.
            final HashMap<String, String> columnProp = (HashMap) columnList.get(0);
            final String tableName = columnProp.get("TABLE_NAME");
            final DataObject dataObj = CustomAttribUtil.getResultList(params, loginId, columnList);
            final JSONArray tableData = new JSONArray();
            final Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                final Row r = (Row) it.next();
                final JSONObject tableRow = new JSONObject();
                for (int i = 0; i < columnList.size(); ++i) {
                    final HashMap mapDetails = (HashMap) columnList.get(i);
                    final String columnName = (String) mapDetails.get("COLUMN_NAME");
                    // Columns flagged as unique-value columns are read as Long and all others as
                    // String; a value of another type throws ClassCastException, which the catch
                    // prints.
                    if ((Boolean) mapDetails.get("IS_UNIQUE_VALUE_COLUMN")) {
                        final Long columnValue = (Long) r.get(columnName);
                        tableRow.put(columnName, (Object) columnValue);
                    }
                    else {
                        final String columnValue = (String) r.get(columnName);
                        tableRow.put(columnName, (Object) columnValue);
                    }
                }
                tableData.put((Object) tableRow);
            }
            responseObj.put("tableData", (Object) tableData);
            response.setContentType("application/json");
            final PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tells a template editor whether the given content uses a PII attribute. Access is checked
     * with the notification and orchestration template action IDs, not the LDAP attributes one.
     */
    public void hasPIIAttribute(final HttpServletRequest request, final HttpServletResponse response) {
        final JSONObject responseObj = new JSONObject();
        try {
            if (ClientUtil.checkAuthorization(request, new long[]{ AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID, OrchestrationConstants.ORCHESTRATION_TEMPLATE_ACTION_ID })) {
                final String content = request.getParameter("content");
                // True only when GDPR compliance is on; && skips scanning the content when it is
                // off.
                responseObj.put("hasPIIAttribute", (CommonUtil.isGDPRComplianceEnabled() && CustomAttribUtil.containsPIIAttribute(content)));
            }
            else {
                responseObj.put("isAuthorized", Boolean.FALSE);
            }
            // Shared by both branches. Unlike the other handlers, no content type is set here
            // before writing.
            ClientUtil.writeJSONResponse(response, responseObj);
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }
}

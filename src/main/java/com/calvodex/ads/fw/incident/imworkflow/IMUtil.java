/*
 * Stores and reads incident-management workflow templates, with their data blocks, block inputs,
 * links, credentials and execution records, through the persistence API, and shapes them into JSON
 * for the UI. Product-specific work such as admin checks, decryption, date formatting, audits and
 * sync goes to one IMWorkflowInterface instance created at class load, so delegating methods need
 * that lookup to have succeeded. Templates are deleted by setting STATUS 3, which most template
 * queries exclude. Non-admin users see only templates they created plus default ones. Executions
 * are inserted with STATUS 1 and queued on IMExecutionHandler.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util.PlayBookUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.webhook.WebhookTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUtil {

    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Maps execution STATUS integers 0 to 9 to resource-bundle keys that callers translate with
     * rb.getString. A status outside 0 to 9 gives a null key. It is filled once in the static
     * block and shared by all threads.
     */
    public static Hashtable execStatusVsReadableForm = new Hashtable();
    /**
     * Holds CSS class strings for the status icon, but only for statuses 1, 2 and 3; other
     * statuses have no entry.
     */
    public static Hashtable execStatusVsIconClass = new Hashtable();
    /**
     * Product implementation that most methods here delegate to. It stays null when the
     * IM_WF_INTERFACE product parameter is absent or empty, or names a class that cannot be loaded
     * or instantiated.
     */
    public static IMWorkflowInterface imWFInterface = null;

    static {
        // Loads the implementation class by the fully qualified name stored as a product parameter
        // and builds it with its no-argument constructor. Any failure is only logged, so class
        // initialisation still completes and the status tables below are still filled.
        try {
            String imWFInterfaceStr = CommonUtil.getProductParamValue("IM_WF_INTERFACE");
            if (imWFInterfaceStr != null && imWFInterfaceStr.length() > 0) {
                Class imWFInterfaceClass = Class.forName(imWFInterfaceStr);
                imWFInterface = (IMWorkflowInterface) imWFInterfaceClass.newInstance();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        // Keys are Integer objects through autoboxing, so lookups must pass an int or Integer; a
        // Long key would never match.
        execStatusVsReadableForm.put(0, "ads.incident_workflow.exec_status.unknown");
        execStatusVsReadableForm.put(1, "ads.incident_workflow.exec_status.executing");
        execStatusVsReadableForm.put(2, "ads.incident_workflow.success");
        execStatusVsReadableForm.put(3, "ads.incident_workflow.failed");
        execStatusVsReadableForm.put(4, "ads.incident_workflow.exec_status.completed_unknown");
        execStatusVsReadableForm.put(5, "ads.incident_workflow.exec_status.completed_errors_occured");
        execStatusVsReadableForm.put(6, "ads.incident_workflow.exec_status.interrupted");
        execStatusVsReadableForm.put(7, "ads.incident_workflow.exec_status.scheduled");
        execStatusVsReadableForm.put(8, "ads.incident_workflow.exec_status.infinity");
        execStatusVsReadableForm.put(9, "ads.incident_workflow.exec_status.raised");
        execStatusVsIconClass.put(1, "fw-make-inline-block icon-loading-sm");
        execStatusVsIconClass.put(2, "fw-inline-icon fw-icn-status-alert-success fw-mr-4 fw-ml-m4");
        execStatusVsIconClass.put(3, "fw-inline-icon fw-icn-status-alert-danger fw-mr-4 fw-ml-m4");
    }

    /**
     * The authorisation decision comes entirely from the product implementation; no check of its
     * own is added here.
     */
    public static boolean isAuthorised(String action, Long userId) {
        return imWFInterface.isAuthorised(action, userId);
    }

    public static boolean isAuthorised(String action, HttpServletRequest request) {
        return imWFInterface.isAuthorised(action, request);
    }

    public static JSONArray getInputOptions(String name) throws Exception {
        return imWFInterface.getInputOptions(name);
    }

    /**
     * A failure while adding delegation details is logged and swallowed, and responseJson keeps
     * whatever was added before the error.
     */
    public static void addDelegationDetails(JSONObject responseJson, Long userId) {
        try {
            imWFInterface.addDelegationDetails(responseJson, userId);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Falls back to 10 when the product implementation returns null, so callers always get a
     * usable limit.
     */
    public static int getBlocksExecutionLimit() {
        Integer count = imWFInterface.getBlocksExecutionLimit();
        return count != null ? count.intValue() : 10;
    }

    /**
     * Reads one ADSIMWorkflowParams row by PARAM_NAME. Returns null when no row matches or the
     * lookup fails, so callers must handle null.
     */
    public static String getIntegratedWFParam(String paramName) {
        String paramValue = null;
        try {
            // Uses the table-and-criteria form of get, which loads only the matching rows of this
            // one table.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMWorkflowParams", new Criteria(Column.getColumn("ADSIMWorkflowParams", "PARAM_NAME"),
                    paramName, QueryConstants.EQUAL));
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSIMWorkflowParams");
                paramValue = (String) row.get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return paramValue;
    }

    /**
     * This method will return the credentials for given details.
     *
     * @param details
     * @param getCommonCred
     * @return properties
     */
    public static Properties getCredentials(Properties details, boolean getCommonCred) throws Exception {
        Properties prop = new Properties();
        if (!getCommonCred) {
            prop = imWFInterface.getWFCredentials(details);
            if (prop != null && !prop.isEmpty()) {
                prop.put("isCommonCred", false);
                return prop;
            }
        }
        if (details.get("credentialType") != null) {
            String credentialType = (String) details.get("credentialType");
            // Passing true keeps passwords in the returned JSON, so the converted properties carry
            // them.
            JSONArray credArr = getCredentialList(null, credentialType, true);
            if (!credArr.isEmpty()) {
                try {
                    prop = JSONUtil.getProperties(credArr.getJSONObject(0));
                    prop.put("isCommonCred", true);
                } catch (JSONException ex) {
                    LOGGER.log(Level.INFO, "", ex);
                }
            }
        }
        return prop;
    }

    /**
     * This method returns the necessary authCredentialId to use for the given
     * DataBlock
     *
     * @param credtype
     * @return
     */
    public static Long getAuthCredentialId(String credtype) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMCredentials"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMCredentials", "CRED_TYPE"), credtype, QueryConstants.EQUAL);
            query.addJoin(new Join(Table.getTable("ADSIMCredentials"), Table.getTable("ADSIMCredentialsVsAuthCredentials"),
                    new String[]{"CRED_ID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("ADSIMCredentials", "*"));
            query.addSelectColumn(Column.getColumn("ADSIMCredentialsVsAuthCredentials", "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Long authCredId = (Long) dataObj.getFirstRow("ADSIMCredentialsVsAuthCredentials").get("AUTH_CREDENTIAL_ID");
            return authCredId;
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Failed to get authCredentialId", ex);
        }
        // if something goes wrong, authcredentialId will be switched as -1.
        return -1L;
    }

    /**
     * Returns true when at least one data block of the template joins to a block flagged
     * IS_WINDOWS. Any query failure counts as false, so listing code then keeps the template
     * visible.
     */
    public static boolean containsWindowsBlock(Long templateId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataBlock"));
            query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMBlock"),
                    new String[]{"BLOCK_ID"}, new String[]{"BLOCK_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMBlock", "IS_WINDOWS"), true, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn("ADSIMBlock", "*"));
            query.addSelectColumn(Column.getColumn("ADSIMDataBlock", "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj.isEmpty()) {
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            return false;
        }
        return true;
    }

    /**
     * Finds the template that owns the data block through the TEMPLATE_ID join and returns its
     * IS_DEFAULT flag. An unknown block id or a failure gives false, and callers then treat stored
     * values as literal text instead of resource keys.
     */
    public static boolean isDefaultTemplate(Long dataBlockId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"),
                    new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"), dataBlockId, QueryConstants.EQUAL);
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "*"));
            query.addSelectColumn(Column.getColumn("ADSIMDataBlock", "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj.isEmpty()) {
                return false;
            } else {
                Row row = dataObj.getRow("ADSIMDataTemplate");
                // IS_DEFAULT is unboxed, so a null value in the column ends in the catch and gives
                // false.
                return (boolean) row.get("IS_DEFAULT");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return false;
    }

    public static boolean isAllowedToEditTemplate(Long templateId, Long userId) {
        return isAllowedToEditTemplate(templateId, userId, "");
    }

    /**
     * Builds one criteria and succeeds if any template row matches it. The template must exist and
     * must not have STATUS 3, the value delete sets. Default templates are excluded except for
     * disable, enable and view. Non-admins must be the creator, and for view a default template is
     * also allowed. Example: a non-admin asking to edit a default template it did not create gets
     * false, but asking to view it gets true. Any failure gives false.
     */
    public static boolean isAllowedToEditTemplate(Long templateId, Long userId, String action) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, QueryConstants.NOT_EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            // action must not be null because equals is called on it. The two-argument overload
            // passes an empty string, which falls into this branch and excludes default templates.
            if (!(action.equals("disable") || action.equals("enable") || action.equals("view"))) {
                crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), false, QueryConstants.EQUAL));
            }
            if (!imWFInterface.isAdminUser(userId)) {
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userId, QueryConstants.EQUAL);
                if (action.equals("view")) {
                    userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, QueryConstants.EQUAL));
                }
                crit = crit.and(userCriteria);
            }
            // Selecting all columns of the query table is enough here, since only the presence of
            // a matching row is tested.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            DataObject templateDO = CommonUtil.getPersistence().get(query);
            if (!templateDO.isEmpty()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return false;
    }

    public static boolean isAllowedToViewTemplate(Long templateId, Long userId) {
        return imWFInterface.isAllowedToViewTemplate(templateId, userId);
    }

    /**
     * Fills templateJson in place with columnList, one page as templateList, and totalCount.
     * totalCount is the number of visible matches after filtering. Search filtering and the
     * Windows check run in memory after translation, so the count matches what the user sees.
     * Errors are logged and can leave templateJson without these keys.
     */
    public static void getTemplateTableData(Long userId, JSONObject params, JSONObject templateJson, ADSResourceBundle rb) {
        try {
            JSONArray templatesJSONArr = new JSONArray();
            List<JSONObject> tempSortList = new ArrayList<JSONObject>();
            JSONArray columnList = getTemplateDisplayColumnList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"),
                    3, QueryConstants.NOT_EQUAL);
            if (!imWFInterface.isAdminUser(userId)) {
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userId, QueryConstants.EQUAL);
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, QueryConstants.EQUAL));
                crit = crit.and(userCriteria);
            }
            // SORT_COLUMN is used as a database column in the query and as a JSON key in the
            // in-memory sort, so it must name a real ADSIMDataTemplate column.
            final String sortColumn = params.optString("SORT_COLUMN", "TEMPLATE_NAME");
            final Boolean sortOrder = params.optBoolean("SORT_ORDER", true);
            String searchText = new String();
            boolean isSearch = params.optBoolean("IS_SEARCH");
            if (isSearch) {
                // SEARCH_TEXT is lower-cased once so the contains check below ignores case.
                // IS_SEARCH true needs SEARCH_TEXT present, since the optString result with a null
                // default is dereferenced here.
                searchText = params.optString("SEARCH_TEXT", null).toLowerCase();
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            // This database sort only sets the order in which rows arrive. The final order comes
            // from the in-memory sort below.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMDataTemplate", sortColumn), sortOrder));
            if (crit != null) {
                query.setCriteria(crit);
            }
            DataObject templateDO = CommonUtil.getPersistence().get(query);
            if (!templateDO.isEmpty()) {
                // Reads the server's own OS name. On a non-Windows host, default templates with
                // Windows-only blocks are hidden.
                boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
                Iterator it = templateDO.getRows("ADSIMDataTemplate");
                while (it.hasNext()) {
                    Row templateRow = (Row) it.next();
                    if (templateRow != null) {
                        JSONObject templateObj = new JSONObject();
                        Long templateId = (Long) templateRow.get("TEMPLATE_ID");
                        // Names go through the bundle before the search, so users search the text
                        // they see and not the stored key.
                        String templateName = rb.getString((String) templateRow.get("TEMPLATE_NAME"));
                        if (isSearch && !templateName.toLowerCase().contains(searchText)) {
                            continue;
                        }
                        // Skips default templates that cannot run on this host. Custom templates
                        // are kept whatever blocks they contain.
                        if ((Boolean) templateRow.get("IS_DEFAULT") && !isWindows && containsWindowsBlock(templateId)) {
                            continue;
                        }
                        // Each configured display column becomes one key of templateObj, named by
                        // the column's COLUMN_NAME.
                        for (int i = 0; i < columnList.length(); i++) {
                            JSONObject colObj = columnList.getJSONObject(i);
                            String colName = colObj.optString("COLUMN_NAME", null);
                            templateObj.put("TEMPLATE_ID", templateId);
                            templateObj.put("STATUS", templateRow.get("STATUS"));

                            // The product implementation fills external-source columns. ACTIONS
                            // and WORKFLOW_HISTORY get no value here. Every other column is read
                            // from the row and HTML-escaped: default templates are translated
                            // before escaping, custom ones are escaped before the bundle lookup.
                            if (colObj.optBoolean("IS_EXT_SOURCE", false)) {
                                templateObj.put(colName, imWFInterface.getColumnValue(templateId, colName));
                            } else if (!(colName.equalsIgnoreCase("ACTIONS") || colName.equalsIgnoreCase("WORKFLOW_HISTORY"))) {
                                if ((Boolean) templateRow.get("IS_DEFAULT")) {
                                    templateObj.put(colName, StrUtil.htmlEscape(rb.getString(templateRow.get(colName).toString())));
                                } else {
                                    templateObj.put(colName, rb.getString(StrUtil.htmlEscape(templateRow.get(colName).toString())));
                                }
                            }
                        }
                        // IS_DEFAULT is always added so the UI can tell default templates apart,
                        // whether or not it is a display column.
                        templateObj.put("IS_DEFAULT", (boolean) templateRow.get("IS_DEFAULT"));

                        tempSortList.add(templateObj);
                    }
                }
                // Re-sorts in memory on the lower-cased string form of the JSON values, because
                // translated and escaped values can order differently from the raw column.
                // sortOrder true means ascending. A column missing from the JSON sorts as an empty
                // string.
                Collections.sort(tempSortList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        try {
                            String val1 = o1.optString(sortColumn).toLowerCase();
                            String val2 = o2.optString(sortColumn).toLowerCase();
                            if (sortOrder) {
                                return val1.compareTo(val2);
                            } else {
                                return val2.compareTo(val1);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.INFO, "", e);
                        }
                        return 0;
                    }
                });
                // START_INDEX is 1-based and range becomes the exclusive end index. Example:
                // START_INDEX 11 and RANGE 10 give range 20 and copy indexes 10 to 19; with only
                // 15 matches, range is capped at 15 and indexes 10 to 14 are copied. Without both
                // parameters the whole list is returned.
                int startIndex = 1;
                int range = tempSortList.size();
                if (params.has("RANGE") && params.has("START_INDEX")) {
                    startIndex = params.getInt("START_INDEX");
                    range = params.getInt("RANGE") + startIndex - 1;
                }
                // Capping at the list size keeps the copy loop inside the list when the requested
                // page runs past the last match.
                if (range > tempSortList.size()) {
                    range = tempSortList.size();
                }
                for (int i = startIndex - 1; i < range; i++) {
                    templatesJSONArr.put(tempSortList.get(i));
                }
            }
            templateJson.put("columnList", columnList);
            templateJson.put("templateList", templatesJSONArr);
            // totalCount is the size before paging, so the UI can work out the number of pages.
            templateJson.put("totalCount", tempSortList.size());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * This method returns the template JSONArray
     *
     * @param userId
     * @param params
     * @return template JSONArray contains IMDataTemplate properties.
     */
    public static JSONArray getTemplateListJSON(long userId, JSONObject params) {
        return getTemplateListJSON((Long) userId, params, true);
    }

    /**
     * Turns the user's stored locale id into a Locale before the resource bundle is built.
     */
    public static JSONArray getTemplateListJSON(Long userId, JSONObject params, Boolean includeDisabled) {
        Locale locale = I18NUtil.getLocale(I18NUtil.getLocaleId(userId));
        return getTemplateListJSON(userId, params, includeDisabled, locale);
    }

    /**
     * Unlike the bundle overload, this one swallows failures and returns null, so callers must
     * check for null.
     */
    public static JSONArray getTemplateListJSON(Long userId, JSONObject params, Boolean includeDisabled, Locale locale) {
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
            return getTemplateListJSON(userId, params, includeDisabled, rb);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Filters, searches and pages in the database, unlike getTemplateTableData, which pages in
     * memory. Deleted templates (STATUS 3) are always excluded, and disabled ones (STATUS 2) too
     * when includeDisabled is false. The search matches the stored TEMPLATE_NAME, which for
     * default templates is a resource key and not the translated name. Failures are logged and
     * rethrown.
     */
    public static JSONArray getTemplateListJSON(Long userId, JSONObject params, Boolean includeDisabled, ADSResourceBundle rb) throws Exception {
        JSONArray templatesJSONArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"),
                    3, QueryConstants.NOT_EQUAL);
            if (!imWFInterface.isAdminUser(userId)) {
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userId, QueryConstants.EQUAL);
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, QueryConstants.EQUAL));
                crit = crit.and(userCriteria);
            }
            // includeDisabled is unboxed here, so a null argument ends in the catch and is
            // rethrown.
            if (!includeDisabled) {
                crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 2, QueryConstants.NOT_EQUAL));
            }
            if (params.optBoolean("IS_SEARCH")) {
                final String searchText = params.optString("SEARCH_TEXT", null);
                crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), searchText, QueryConstants.CONTAINS));
            }
            // The product implementation may add more criteria built from params. A null result
            // leaves the criteria unchanged.
            Criteria customProductCriteria = imWFInterface.getCustomProductCriteria(params);
            if (Objects.nonNull(customProductCriteria)) {
                crit = crit.and(customProductCriteria);
            }
            String sortColumn = params.optString("SORT_COLUMN", "TEMPLATE_NAME");
            Boolean sortOrder = params.optBoolean("SORT_ORDER", true);
            // Paging needs both START_INDEX and RANGE. The Range goes straight to the query, so
            // START_INDEX follows the persistence layer's own indexing.
            if (params.has("RANGE") && params.has("START_INDEX")) {
                int startIndex = params.getInt("START_INDEX");
                int range = params.getInt("RANGE");
                query.setRange(new Range(startIndex, range));
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMDataTemplate", sortColumn), sortOrder));
            if (crit != null) {
                query.setCriteria(crit);
            }
            DataObject templateDO = CommonUtil.getPersistence().get(query);
            if (!templateDO.isEmpty()) {
                // The host OS is checked once per call and reused for every row.
                boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
                Iterator it = templateDO.getRows("ADSIMDataTemplate");
                while (it.hasNext()) {
                    Row templateRow = (Row) it.next();
                    // Default templates with Windows-only blocks are dropped on non-Windows hosts
                    // after the database range is applied, so a page can hold fewer rows than
                    // RANGE.
                    if (!isWindows && ((Boolean) templateRow.get("IS_DEFAULT")) && containsWindowsBlock((Long) templateRow.get("TEMPLATE_ID"))) {
                        continue;
                    }
                    if (templateRow != null) {
                        JSONObject templateObj = new JSONObject();
                        templateObj.put("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                        boolean is_default = (boolean) templateRow.get("IS_DEFAULT");
                        // Default templates store resource keys for name and description, so only
                        // they are translated. Custom templates keep the text the user typed.
                        if (is_default) {
                            templateObj.put("TEMPLATE_NAME", rb.getString((String) templateRow.get("TEMPLATE_NAME")));
                            templateObj.put("TEMPLATE_DESCRIPTION", rb.getString((String) templateRow.get("TEMPLATE_DESCRIPTION")));
                        } else {
                            templateObj.put("TEMPLATE_NAME", (String) templateRow.get("TEMPLATE_NAME"));
                            templateObj.put("TEMPLATE_DESCRIPTION", (String) templateRow.get("TEMPLATE_DESCRIPTION"));
                        }
                        templateObj.put("CREATED_BY", templateRow.get("CREATED_BY"));
                        templateObj.put("CREATED_ON", templateRow.get("CREATED_ON"));
                        templateObj.put("LAST_MODIFIED", templateRow.get("LAST_MODIFIED"));
                        templateObj.put("STATUS", templateRow.get("STATUS"));
                        templatesJSONArr.put(templateObj);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            throw ex;
        }
        return templatesJSONArr;
    }

    /**
     * Returns null when templateId is null or no template matches. Otherwise it returns the name,
     * translated through the user's bundle only for default templates. Query failures are logged
     * and rethrown.
     */
    public static String getTemplateName(Long userId, Long templateId) throws Exception {
        String templateName = null;
        if (templateId != null) {
            try {
                ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
                if (crit != null) {
                    query.setCriteria(crit);
                }
                DataObject templateDO = CommonUtil.getPersistence().get(query);
                if (!templateDO.isEmpty()) {
                    Iterator it = templateDO.getRows("ADSIMDataTemplate");
                    if (it.hasNext()) {
                        Row templateRow = (Row) it.next();
                        if (templateRow != null) {
                            boolean is_default = (boolean) templateRow.get("IS_DEFAULT");
                            if (is_default) {
                                templateName = rb.getString((String) templateRow.get("TEMPLATE_NAME"));
                            } else {
                                templateName = (String) templateRow.get("TEMPLATE_NAME");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "", ex);
                throw ex;
            }
        }
        return templateName;
    }

    /**
     * This method returns the list of columns available for IM workflow
     * template table.
     *
     * @return template table column list
     */
    public static JSONArray getTemplateDisplayColumnList() {
        JSONArray columnList = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMTemplateColumns"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMTemplateColumns", "PRIORITY"), true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMTemplateColumns");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    if (row != null) {
                        JSONObject colObj = new JSONObject();
                        colObj.put("COLUMN_ID", (Long) row.get("COLUMN_ID"));
                        colObj.put("COLUMN_NAME", (String) row.get("COLUMN_NAME"));
                        colObj.put("COLUMN_DISPLAY_NAME", (String) row.get("COLUMN_DISPLAY_NAME"));
                        colObj.put("COLUMN_WIDTH", row.get("COLUMN_WIDTH") + "%");
                        colObj.put("PRIORITY", (Integer) row.get("PRIORITY"));
                        colObj.put("IS_SORTABLE", (Boolean) row.get("IS_SORTABLE"));
                        colObj.put("IS_EXT_SOURCE", (Boolean) row.get("IS_EXT_SOURCE"));
                        columnList.put(colObj);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return columnList;
    }

    /**
     * Counts templates not in STATUS 3, optionally only those whose TEMPLATE_NAME contains
     * SEARCH_TEXT. No creator or default filter is applied, so the count covers all users'
     * templates. Returns 0 on failure.
     */
    public static Long getTemplateCount(Long userId, JSONObject params) {
        Long totalCount = 0l;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, QueryConstants.NOT_EQUAL);
            if (params.optBoolean("IS_SEARCH")) {
                final String searchText = params.optString("SEARCH_TEXT", null);
                crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), searchText, QueryConstants.CONTAINS));
            }
            totalCount = DBUtil.getCount("ADSIMDataTemplate", crit);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return totalCount;
    }

    /**
     * This method returns the JSONArray for the BlockTypeInputs corresponds to
     * the given blockTypeId
     *
     * @param blockTypeId
     * @param isForCache
     * @param valueJson
     * @return blockTypeInputOption JSONArray
     */
    public static JSONArray getBlockTypeInputs(Long blockTypeId, boolean isForCache, JSONObject valueJson) {
        JSONArray blockInputOption = new JSONArray();
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeInput"));
            query.setCriteria(new Criteria(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_ID"), blockTypeId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID", true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSIMBlockTypeInput");
            while (it.hasNext()) {
                JSONObject inputObj = new JSONObject();
                Row row = (Row) it.next();
                String value = "";
                if (row.get("DEFAULT_VALUE") != null) {
                    // A null DEFAULT_VALUE leaves the value as an empty string instead of looking
                    // up a null key.
                    value = (isForCache) ? (String) row.get("DEFAULT_VALUE") : rb.getString((String) row.get("DEFAULT_VALUE"));
                }
                String attribName = (String) row.get("ATTRIBUTE_NAME");
                if (valueJson != null) {
                    // When valueJson is given it always overrides the default, even with null, so
                    // a partial valueJson blanks the inputs it does not name.
                    value = valueJson.optString(attribName, null);
                }
                inputObj.put("ID", (Long) row.get("BLOCK_TYPE_INPUT_ID"));
                if (isForCache) {
                    inputObj.put("LABEL", (String) row.get("LABEL"));
                } else {
                    inputObj.put("LABEL", rb.getString((String) row.get("LABEL")));
                }
                // This input type stores JSON text with a RADIO choice. For the custom choice, the
                // customText array is decrypted by the product implementation before it is
                // returned; other choices are returned unchanged. A value that is not valid JSON
                // ends the loop, and the array then holds only the inputs before it.
                if (((String) row.get("INPUT_TYPE")).equals("imworkflow/ad-reset-password")) {
                    JSONObject pwdInp = new JSONObject(value);
                    if (pwdInp.getString("RADIO").equalsIgnoreCase("custom")) {
                        pwdInp.put("customText", imWFInterface.decryptRequestString(pwdInp.getJSONArray("customText").toString()));
                        inputObj.put("VALUE", pwdInp.toString());
                    } else {
                        inputObj.put("VALUE", value);
                    }
                } else {
                    inputObj.put("VALUE", value);
                }
                inputObj.put("ATTRIB_NAME", attribName);
                inputObj.put("INPUT_TYPE", (String) row.get("INPUT_TYPE"));
                inputObj.put("IS_EDITABLE", (Boolean) row.get("IS_EDITABLE"));
                inputObj.put("IS_VISIBLE", (Boolean) row.get("IS_VISIBLE"));
                inputObj.put("IS_MANDATORY", (Boolean) row.get("IS_MANDATORY"));
                inputObj.put("MAX_LENGTH", (Integer) row.get("MAX_LENGTH"));
                inputObj.put("MIN_VALUE", (Integer) row.get("MIN_VALUE"));
                inputObj.put("IS_CUSTOM_INPUT", (Boolean) row.get("IS_CUSTOM_INPUT"));
                if (row.get("PLACE_HOLDER_TEXT") != null) {
                    inputObj.put("PLACE_HOLDER_TEXT", (isForCache) ? (String) row.get("PLACE_HOLDER_TEXT") : rb.getString((String) row.get("PLACE_HOLDER_TEXT")));
                }
                if (row.get("HELP_TEXT") != null) {
                    inputObj.put("HELP_TEXT", (isForCache) ? (String) row.get("HELP_TEXT") : rb.getString((String) row.get("HELP_TEXT")));
                }
                // The validation classes depend on both the linked validation ids and the
                // mandatory flag; see getValidationIds.
                inputObj.put("VALIDATION_IDS", getValidationIds((Long) row.get("BLOCK_TYPE_INPUT_ID"), (boolean) row.get("IS_MANDATORY")));
                if (!isForCache) {
                    // The translated label and MAX_LENGTH are the message arguments, so MAX_LENGTH
                    // must be non-null whenever the descriptors are not built for the cache.
                    inputObj.put("MAX_LEN_TEXT", rb.handleGetObject("ads.incident_workflow.label_max_length",
                            new String[]{rb.getString((String) row.get("LABEL")), row.get("MAX_LENGTH").toString()}));
                }
                // The cache build passes a null bundle, so option labels and macro titles also
                // stay untranslated.
                if (isForCache) {
                    getInputOptions((Long) row.get("BLOCK_TYPE_INPUT_ID"), null, inputObj);
                    inputObj.put("MACROS", getInputMacros((Long) row.get("BLOCK_TYPE_INPUT_ID"), null));
                } else {
                    getInputOptions((Long) row.get("BLOCK_TYPE_INPUT_ID"), rb, inputObj);
                    inputObj.put("MACROS", getInputMacros((Long) row.get("BLOCK_TYPE_INPUT_ID"), rb));
                }
                blockInputOption.put(inputObj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return blockInputOption;
    }

    /**
     * This method returns the JSONArray for the BlockTypeOutputs corresponds to
     * the given blockTypeId
     *
     * @param blockTypeId
     * @return blockTypeOutputs JSONArray
     */
    public static JSONArray getBlockTypeOutputs(Long blockTypeId) {
        JSONArray blockTypeOutputs = new JSONArray();
        try {
            JSONObject outputMacrosGroup = new JSONObject();
            JSONArray blockOutputMacros = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeOutput"));
            query.setCriteria(new Criteria(Column.getColumn("ADSIMBlockTypeOutput", "BLOCK_TYPE_ID"), blockTypeId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSIMBlockTypeOutput", "BLOCK_TYPE_OUTPUT_ID", true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("ADSIMBlockTypeOutput");
            while (it.hasNext()) {
                JSONObject outputObj = new JSONObject();
                Row row = (Row) it.next();
                outputObj.put("ID", (Long) row.get("BLOCK_TYPE_OUTPUT_ID"));
                outputObj.put("LABEL", (String) row.get("LABEL"));
                outputObj.put("ATTRIB_NAME", (String) row.get("ATTRIBUTE_NAME"));
                outputObj.put("OUTPUT_TYPE", (String) row.get("OUTPUT_TYPE"));
                blockOutputMacros.put(outputObj);
            }
            outputMacrosGroup.put("groupName", "ads.notification_template.macros");
            outputMacrosGroup.put("outputMacros", blockOutputMacros);
            blockTypeOutputs.put(outputMacrosGroup);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return blockTypeOutputs;
    }

    /**
     * This method returns the JSONArray for the BlockTypeInputs corresponds to
     * the given Data BlockId
     *
     * @param dBlockId
     * @param rb
     * @return blockInput JSONArray
     */
    public static JSONArray getBlockDataInput(Long dBlockId, ADSResourceBundle rb) {
        JSONArray blockInput = new JSONArray();
        try {
            boolean isDefaultTemplate = isDefaultTemplate(dBlockId);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDBlockInput"));
            query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table.getTable("ADSIMBlockTypeInput"),
                    new String[]{"BLOCK_TYPE_INPUT_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataBlockDO = CommonUtil.getPersistence().get(query);
            if (!dataBlockDO.isEmpty()) {
                Iterator it = dataBlockDO.getRows("ADSIMDBlockInput");
                while (it.hasNext()) {
                    Row dataBlockRow = (Row) it.next();
                    if (dataBlockRow != null) {
                        JSONObject dataBlockObj = new JSONObject();
                        // The left join already loaded the matching type rows into the same
                        // DataObject, so the definition is found in memory by BLOCK_TYPE_INPUT_ID
                        // without another query.
                        Row row = dataBlockDO.getRow("ADSIMBlockTypeInput", new Criteria(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID"),
                                (Long) dataBlockRow.get("BLOCK_TYPE_INPUT_ID"), QueryConstants.EQUAL));
                        String attribName = (String) row.get("ATTRIBUTE_NAME");
                        dataBlockObj.put("ID", (Long) row.get("BLOCK_TYPE_INPUT_ID"));
                        dataBlockObj.put("ATTRIB_NAME", attribName);
                        //Translation for the value in the default templates
                        if (isDefaultTemplate) {
                            // Both VALUE and TEMPLATE_VALUE get the translated text, so the editor
                            // shows readable values for default templates.
                            dataBlockObj.put("VALUE", rb.getString((String) dataBlockRow.get("VALUE")));
                            dataBlockObj.put("TEMPLATE_VALUE", rb.getString((String) dataBlockRow.get("VALUE")));
                        } else {
                            // For custom templates, a passwordType value with the custom radio
                            // choice has its customText decrypted before it is shown.
                            if (attribName.equalsIgnoreCase("passwordType")) {
                                JSONObject pwdInp = new JSONObject((String) dataBlockRow.get("VALUE"));
                                if (pwdInp.getString("RADIO").equalsIgnoreCase("custom")) {
                                    pwdInp.put("customText", imWFInterface.decryptRequestString(pwdInp.getJSONArray("customText").toString()));
                                    dataBlockObj.put("VALUE", pwdInp.toString());
                                } else {
                                    dataBlockObj.put("VALUE", (String) dataBlockRow.get("VALUE"));
                                }
                            } else {
                                dataBlockObj.put("VALUE", (String) dataBlockRow.get("VALUE"));
                                dataBlockObj.put("TEMPLATE_VALUE", (String) dataBlockRow.get("VALUE"));
                            }
                        }
                        // A webhookId value holds a webhook id as decimal text. The referenced
                        // webhook is loaded and its serialized details are attached to the entry.
                        if (attribName.equalsIgnoreCase("webhookId")) {
                            WebhookTemplate template = new WebhookTemplate(Long.valueOf(Long.parseLong((String) dataBlockRow.get("VALUE"))));
                            dataBlockObj.put("WEBHOOK_DETAILS", template.serializeToJson());
                        }
                        dataBlockObj.put("LABEL", rb.getString((String) row.get("LABEL")));
                        dataBlockObj.put("VALIDATION_IDS", getValidationIds((Long) row.get("BLOCK_TYPE_INPUT_ID"), (boolean) row.get("IS_MANDATORY")));
                        dataBlockObj.put("MAX_LEN_TEXT", rb.handleGetObject("ads.incident_workflow.label_max_length",
                                new String[]{rb.getString((String) row.get("LABEL")), row.get("MAX_LENGTH").toString()}));
                        dataBlockObj.put("INPUT_TYPE", (String) row.get("INPUT_TYPE"));
                        if (((String) row.get("INPUT_TYPE")).equalsIgnoreCase("select")) {
                            getInputOptions((Long) row.get("BLOCK_TYPE_INPUT_ID"), rb, dataBlockObj);
                            // getInputOptions always sets allOptions. When it is true, the option
                            // list is replaced by the product implementation's ALL_FIELDS options.
                            if ((Boolean) dataBlockObj.get("allOptions")) {
                                dataBlockObj.put("OPTIONS", imWFInterface.getInputOptions("ALL_FIELDS"));
                            }
                        } else {
                            dataBlockObj.put("MACROS", getInputMacros((Long) row.get("BLOCK_TYPE_INPUT_ID"), rb));
                        }
                        dataBlockObj.put("IS_EDITABLE", (Boolean) row.get("IS_EDITABLE"));
                        dataBlockObj.put("IS_VISIBLE", (Boolean) row.get("IS_VISIBLE"));
                        dataBlockObj.put("IS_MANDATORY", (Boolean) row.get("IS_MANDATORY"));
                        dataBlockObj.put("MAX_LENGTH", (Integer) row.get("MAX_LENGTH"));
                        dataBlockObj.put("MIN_VALUE", (Integer) row.get("MIN_VALUE"));
                        dataBlockObj.put("IS_CUSTOM_INPUT", (Boolean) row.get("IS_CUSTOM_INPUT"));
                        if (row.get("HELP_TEXT") != null) {
                            dataBlockObj.put("HELP_TEXT", rb.getString((String) row.get("HELP_TEXT")));
                        }
                        if (row.get("PLACE_HOLDER_TEXT") != null) {
                            dataBlockObj.put("PLACE_HOLDER_TEXT", rb.getString((String) row.get("PLACE_HOLDER_TEXT")));
                        }
                        blockInput.put(dataBlockObj);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return blockInput;
    }

    /**
     * This method returns the String value for the BlockTypeInputs corresponds
     * to the given Data BlockInputId
     *
     * @param dBlockId
     * @param blockTypeInputId
     * @param rb
     * @return value String
     */
    public static String getTemplateValue(Long dBlockId, Long blockTypeInputId, ADSResourceBundle rb) {
        String value = new String();
        try {
            boolean isDefaultTemplate = isDefaultTemplate(dBlockId);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDBlockInput"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDBlockInput", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockId, QueryConstants.EQUAL));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSIMDBlockInput");
                if (row.get("VALUE") != null) {
                    if (isDefaultTemplate) {
                        value = rb.getString((String) row.get("VALUE"));
                    } else {
                        value = (String) row.get("VALUE");
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return value;
    }

    /**
     * This method puts the Input options corresponds to the given Input Type
     * into the given json
     *
     * @param blockTypeInputId
     * @param rb
     * @param json
     */
    public static void getInputOptions(Long blockTypeInputId, ADSResourceBundle rb, JSONObject json) throws Exception {
        JSONArray options = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeInputOptions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlockTypeInputOptions", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMBlockTypeInputOptions");
                while (it.hasNext()) {
                    JSONObject optObj = new JSONObject();
                    Row row = (Row) it.next();
                    // The early return skips the allOptions false written after the loop, so the
                    // flag stays true.
                    if ((boolean) row.get("IS_ALL_OPTIONS")) {
                        json.put("allOptions", true);
                        json.put("OPTIONS", options);
                        return;
                    }
                    // Rows read after an external source append to the array the product
                    // implementation returned, not to a fresh list.
                    if (row.get("EXT_SOURCE_NAME") != null) {
                        options = imWFInterface.getInputOptions((String) row.get("EXT_SOURCE_NAME"));
                        continue;
                    }
                    if (rb == null) {
                        optObj.put("LABEL", (String) row.get("LABEL"));
                    } else {
                        optObj.put("LABEL", rb.getString((String) row.get("LABEL")));
                    }
                    optObj.put("VALUE", (String) row.get("VALUE"));
                    optObj.put("IS_SELECTED", (boolean) row.get("IS_SELECTED"));
                    options.put(optObj);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        json.put("allOptions", false);
        json.put("OPTIONS", options);
    }

    /**
     * This method returns the JSONArray for the input macros
     *
     * @param blockTypeInputId
     * @param rb
     * @return macros JSONArray
     */
    public static JSONArray getInputMacros(Long blockTypeInputId, ADSResourceBundle rb) {
        JSONArray options = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeInputMacros"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlockTypeInputMacros", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMBlockTypeInputMacros");
                while (it.hasNext()) {
                    JSONObject optObj = new JSONObject();
                    Row row = (Row) it.next();
                    if (rb == null) {
                        optObj.put("title", (String) row.get("LABEL"));
                    } else {
                        optObj.put("title", rb.getString((String) row.get("LABEL")));
                    }
                    optObj.put("value", (String) row.get("VALUE"));
                    options.put(optObj);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return options;
    }

    /**
     * This method returns the String for the input validationIds
     *
     * @param blockTypeInputId
     * @param isMandatory
     * @return validationIds String
     */
    public static String getValidationIds(Long blockTypeInputId, boolean isMandatory) {
        StringBuilder validationIds = new StringBuilder("validate-max-length");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockInputValidationIds"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMBlockInputValidationIds"), Table.getTable("ADSIMBlockInputVsValidationId"),
                    new String[]{"VALIDATION_ID"}, new String[]{"VALIDATION_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlockInputVsValidationId", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMBlockInputValidationIds");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    validationIds.append(" ");
                    validationIds.append((String) row.get("VALIDATION_TYPE_NAME"));
                }
            }
            // contains is a substring test, so any linked name that includes validate-number also
            // suppresses validate-text.
            if (!validationIds.toString().contains("validate-number") && isMandatory) {
                validationIds.append(" validate-text");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return validationIds.toString();
    }

    /**
     * Adds one ADSIMDBlockInput row per key of inputJson to dataObj without saving it. Keys must
     * be BLOCK_TYPE_INPUT_ID values as decimal text, and values are stored as given. A non-numeric
     * key stops the loop at that key: earlier rows stay added and later ones are skipped. Callers
     * persist dataObj themselves.
     */
    public static void setDataBlockInput(Object dBlockId, JSONObject inputJson, DataObject dataObj) {
        try {
            Iterator it = inputJson.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                Row row = new Row("ADSIMDBlockInput");
                row.set("DATA_BLOCK_ID", dBlockId);
                row.set("BLOCK_TYPE_INPUT_ID", Long.parseLong(key));
                row.set("VALUE", inputJson.get(key));
                dataObj.addRow(row);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * This method returns the attribute name for corresponds to the id from
     * ADSIMBlockTypeInput table
     *
     * @param inputTypeId
     * @return AttribName String
     */
    public static String getAttribName(Long inputTypeId) {
        String attribName = new String();
        try {
            I18N.getInstance().getBundle();
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMBlockTypeInput", new Criteria(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID"), inputTypeId, QueryConstants.EQUAL));
            Row row = dataObj.getRow("ADSIMBlockTypeInput");
            attribName = (String) row.get("ATTRIBUTE_NAME");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return attribName;
    }

    /**
     * Returns one block's stored inputs as a flat JSON map read through a raw DataSet. With isCopy
     * true the keys are BLOCK_TYPE_INPUT_ID strings, the format setDataBlockInput expects, so the
     * map can be stored again for a copied block; otherwise the keys are ATTRIBUTE_NAME.
     * Default-template values are translated. The DataSet and connection are closed in finally,
     * even on failure.
     */
    public static JSONObject getDataBlockInputJson(Long dBlockId, Boolean isCopy, ADSResourceBundle rb) {
        JSONObject blockInput = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            boolean isDefaultTemplate = isDefaultTemplate(dBlockId);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDBlockInput"));
            query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table.getTable("ADSIMBlockTypeInput"),
                    new String[]{"BLOCK_TYPE_INPUT_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockId, QueryConstants.EQUAL));
            // The left join puts each input's ATTRIBUTE_NAME on the same result row as its VALUE,
            // so both are read in one pass.
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                if (isCopy) {
                    if (isDefaultTemplate) {
                        blockInput.put(dataSet.getValue("BLOCK_TYPE_INPUT_ID").toString(), rb.getString((String) dataSet.getValue("VALUE")));
                    } else {
                        blockInput.put(dataSet.getValue("BLOCK_TYPE_INPUT_ID").toString(), (String) dataSet.getValue("VALUE"));
                    }
                } else {
                    if (isDefaultTemplate) {
                        blockInput.put((String) dataSet.getValue("ATTRIBUTE_NAME"), rb.getString((String) dataSet.getValue("VALUE")));
                    } else {
                        blockInput.put((String) dataSet.getValue("ATTRIBUTE_NAME"), (String) dataSet.getValue("VALUE"));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return blockInput;
    }

    /**
     * Builds the editor view of a template: for each data block, its translated name, its id and
     * its full input list from getBlockDataInput. Block names go through rb.getString for custom
     * and default templates alike.
     */
    public static JSONArray getBlockDataForEdit(Long templateId, ADSResourceBundle rb) {
        JSONArray blockInput = new JSONArray();
        try {
            DataObject dataBlockDO = CommonUtil.getPersistence().get("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            if (!dataBlockDO.isEmpty()) {
                Iterator it = dataBlockDO.getRows("ADSIMDataBlock");
                while (it.hasNext()) {
                    Row dataBlockRow = (Row) it.next();
                    if (dataBlockRow != null) {
                        Long dataBlockId = (Long) dataBlockRow.get("DATA_BLOCK_ID");
                        JSONObject dataBlockObj = new JSONObject();
                        dataBlockObj.put("NAME", rb.getString((String) dataBlockRow.get("DATA_BLOCK_NAME")));
                        dataBlockObj.put("ID", dataBlockId);
                        dataBlockObj.put("INPUT", IMUtil.getBlockDataInput(dataBlockId, rb));
                        blockInput.put(dataBlockObj);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return blockInput;
    }

    /**
     * Combines whether the execution handler reports the template as running with an optional
     * product message. The message key is absent when the product implementation returns null.
     */
    public static JSONObject checkTemplateStatus(Long templateId, ADSResourceBundle rb) {
        JSONObject returnJson = new JSONObject();
        try {
            if (IMExecutionHandler.getInstance().isTemplateExecuting(templateId)) {
                returnJson.put("isExecuting", true);
            } else {
                returnJson.put("isExecuting", false);
            }
            String response = imWFInterface.checkTemplateStatus(templateId);
            if (response != null) {
                returnJson.put("message", response);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return returnJson;
    }

    public static JSONArray getCredentialList(ADSResourceBundle rb) {
        return getCredentialList(rb, null, false);
    }

    /**
     * Lists IM credentials, optionally only one CRED_TYPE. Each entry comes from getCredentials,
     * with includePassword inverted into its hidePassword flag. Names and password types are
     * translated and added only when rb is given, and a null PASSWORD_TYPE becomes an empty
     * string. An error stops the loop, and the array keeps the entries built so far.
     */
    public static JSONArray getCredentialList(ADSResourceBundle rb, String type, Boolean includePassword) {
        JSONArray credArr = new JSONArray();
        try {
            Criteria criteria = type != null ? new Criteria(Column.getColumn("ADSIMCredentials", "CRED_TYPE"), type, QueryConstants.EQUAL) : null;
            // The loop also guards against a null iterator, so a type with no rows gives an empty
            // array.
            Iterator itr = DBUtil.getRows("ADSIMCredentials", "CRED_ID", true, criteria);
            while (itr != null && itr.hasNext()) {
                Row row = (Row) itr.next();
                JSONObject credJson = getCredentials((Long) row.get("CRED_ID"), !includePassword);
                credJson.put("CRED_TYPE", row.get("CRED_TYPE"));
                if (rb != null) {
                    credJson.put("CRED_NAME", rb.getString((String) row.get("CRED_NAME")));
                    if (row.get("PASSWORD_TYPE") != null) {
                        credJson.put("PASSWORD_TYPE", rb.getString((String) row.get("PASSWORD_TYPE")));
                    } else {
                        credJson.put("PASSWORD_TYPE", "");
                    }
                }
                credArr.put(credJson);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return credArr;
    }

    /**
     * When DBUtil.getRows returns null for the credential-to-auth mapping, a blank credential is
     * built from the type's handler class and marked isEditCred false. Otherwise each mapped auth
     * credential is loaded, the last one wins, and it is marked isEditCred true unless its own
     * JSON already sets that key. On failure, whatever object was built so far is returned.
     */
    public static JSONObject getCredentials(Long credId, Boolean hidePassword) {
        JSONObject credentialObj = new JSONObject();
        try {
            Iterator itr = DBUtil.getRows("ADSIMCredentialsVsAuthCredentials", new Criteria(Column.getColumn("ADSIMCredentialsVsAuthCredentials", "CRED_ID"), credId, QueryConstants.EQUAL));
            if (itr == null) {
                Row imCredRow = DBUtil.getFirstRow("ADSIMCredentials", new Criteria(Column.getColumn("ADSIMCredentials", "CRED_ID"), credId, QueryConstants.EQUAL));
                if (imCredRow != null) {
                    CredentialType credType = new CredentialType((Long) imCredRow.get("AUTH_TYPE_ID"));
                    WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                    // The handler class is loaded through the whitelisting helper with
                    // BaseCredentialHandler as its required type. It is then built through a
                    // constructor that takes the CredentialType.
                    whitelistedReflectionHandler.forName(credType.getHandlerClass(), BaseCredentialHandler.class.getCanonicalName(), "");
                    BaseCredentialHandler credHandler = (BaseCredentialHandler) whitelistedReflectionHandler.getConstructor(new Class[]{credType.getClass()}).newInstance(credType);
                    BaseCredential credentials = credHandler.getCredentialInstance();
                    credentials.setCredentialType(credType);
                    credentialObj = credentials.credentialJson(true);
                    credentialObj.put("isEditCred", false);
                }
            } else {
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long authId = (Long) row.get("AUTH_CREDENTIAL_ID");
                    BaseCredentialHandler credentialHandler = CredentialHandler.getInstanceFromId(authId);
                    BaseCredential credentials = credentialHandler.getCredential(authId);
                    // hidePassword is passed through, so the caller decides whether secrets appear
                    // in the JSON.
                    credentialObj = credentials.credentialObject(hidePassword);
                    credentialObj.put("AUTH_CREDENTIAL_ID", authId);
                }
                if (!credentialObj.has("isEditCred")) {
                    credentialObj.put("isEditCred", true);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return credentialObj;
    }

    /**
     * This method adds a new credential for the given IM connector, or updates
     * the existing one when an AUTH_CREDENTIAL_ID is given.
     *
     * @param type
     * @param credentials
     * @return
     */
    public static HashMap addWFCredential(String type, JSONObject credentials, Boolean isEdit) {
        HashMap addStatus = new HashMap();
        try {
            BaseCredential credential = CredentialHandler.getCustomCredential(credentials);
            if (credentials.has("AUTH_CREDENTIAL_ID")) {
                credential.setAuthCredentialId(credentials.getLong("AUTH_CREDENTIAL_ID"));
                CredentialHandler.updateCredentialEntry(credential);
            } else {
                SelectQuery adsImCredentials = new SelectQueryImpl(Table.getTable("ADSIMCredentials"));
                adsImCredentials.addJoin(new Join("ADSIMCredentials", "ADSAuthCredentialTypes", new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"}, 2));
                adsImCredentials.setCriteria(new Criteria(Column.getColumn("ADSIMCredentials", "CRED_TYPE"), type, QueryConstants.EQUAL));
                adsImCredentials.addSelectColumn(Column.getColumn("ADSIMCredentials", "CRED_ID"));
                adsImCredentials.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_ID"));
                adsImCredentials.addSelectColumn(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"));
                DataObject dObj = CommonUtil.getPersistence().get(adsImCredentials);
                String credType = (String) dObj.getFirstRow("ADSAuthCredentialTypes").get("AUTH_TYPE_NAME");
                long credID = (long) dObj.getFirstRow("ADSIMCredentials").get("CRED_ID");
                credentials.put("TYPE", credType);
                addNewWfCredential(credential, credID);
            }
            addStatus.put("AUTH_ID", credential.getAuthCredentialId());
            // The audit call runs for both update and create, before the success check below.
            imWFInterface.auditCredentialChange(0, type);
            if (credential.getAuthCredentialId() > 0) {
                addStatus.put("STATUS_CODE", "0");
            } else {
                addStatus.put("STATUS_CODE", "-1");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "add workflow credential fail : " + ex.getMessage());
            addStatus.put("STATUS_CODE", ex.getMessage());
        }
        return addStatus;
    }

    /**
     * Add a new credential for the given IM connector and map it to the given
     * IM credential id.
     *
     * @param credential
     * @param credId
     * @throws Exception
     */
    public static void addNewWfCredential(BaseCredential credential, long credId) throws Exception {
        CredentialHandler.createNewCredentialEntry(credential);
        DataObject authDataObj = CommonUtil.getPersistence().constructDataObject();
        Row adsImCredVsAuthRow = new Row("ADSIMCredentialsVsAuthCredentials");
        adsImCredVsAuthRow.set("CRED_ID", credId);
        adsImCredVsAuthRow.set("AUTH_CREDENTIAL_ID", credential.getAuthCredentialId());
        authDataObj.addRow(adsImCredVsAuthRow);
        CommonUtil.getPersistence().add(authDataObj);
    }

    /**
     * Returns the audit rows of one execution, newest first by AUDIT_ID, with the execution id and
     * whether the handler still reports it running. Non-admins see only audits whose execution
     * belongs to a template they created or to a default template; two inner joins enforce this.
     * Times are formatted by the product implementation for the session.
     */
    public static JSONObject getTemplateExecutionAudit(Long executionId, ADSResourceBundle rb, HttpSession session) {
        JSONObject executionJson = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecutionAudit"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMExecutionAudit", "AUDIT_ID"), false));
            Criteria crit = new Criteria(Column.getColumn("ADSIMExecutionAudit", "EXECUTION_ID"), executionId, QueryConstants.EQUAL);
            if (!UserHandler.isAdmin()) {
                query.addJoin(new Join("ADSIMExecutionAudit", "ADSIMExecution",
                        new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ADSIMExecution", "ADSIMDataTemplate",
                        new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), UserHandler.getUserId(), QueryConstants.EQUAL);
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, QueryConstants.EQUAL));
                crit = crit.and(userCriteria);
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(crit);
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray executionArr = new JSONArray();
            while (dataSet.next()) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("time", imWFInterface.formatDate((Long) dataSet.getValue("MODIFIED_TIME"), session));
                jsonObj.put("blockName", dataSet.getValue("BLOCK_NAME"));
                // STATUS is cast to int so the lookup matches the Integer keys of
                // execStatusVsReadableForm.
                jsonObj.put("statusReadable", rb.getString((String) execStatusVsReadableForm.get((int) dataSet.getValue("STATUS"))));
                jsonObj.put("status", dataSet.getValue("STATUS"));
                String statusMessage = (String) dataSet.getValue("STATUS_MSG");
                // A message over 1000 characters is flagged for truncation and shown as its first
                // 30 characters, with the full text kept in fullMessage. Example: a 1500-character
                // message gives a 30-character statusMessage, while a 1000-character one is shown
                // whole.
                if (statusMessage.length() > 1000) {
                    jsonObj.put("isTruncate", true);
                    jsonObj.put("fullMessage", statusMessage);
                    jsonObj.put("statusMessage", statusMessage.substring(0, 30));
                } else {
                    jsonObj.put("statusMessage", statusMessage);
                    jsonObj.put("isTruncate", false);
                }
                executionArr.put(jsonObj);
            }
            executionJson.put("tableData", executionArr);
            executionJson.put("executionId", executionId);
            // The running check is keyed by execution id, unlike checkTemplateStatus, which asks
            // by template.
            executionJson.put("isExecuting", IMExecutionHandler.getInstance().checkTemplateExecuting(executionId));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return executionJson;
    }

    /**
     * Returns one page of a template's executions between startDate and endDate, both exclusive,
     * newest first by EXECUTION_ID, with totalCount of all matches and an isExecuting flag.
     * resultFilter -1 means any status, and 6 also matches 8, the statuses whose keys read
     * interrupted and infinity. The product implementation can add joins, criteria, search
     * criteria and select columns.
     */
    public static JSONObject getExecutionHistory(Long templateId, int startIndex, int range, Long startDate, Long endDate,
            ADSResourceBundle rb, int resultFilter, HttpSession session, String searchText) {
        JSONObject executionJson = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMExecution", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"), startDate, QueryConstants.GREATER_THAN));
            crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"), endDate, QueryConstants.LESS_THAN));
            if (resultFilter != -1) {
                if (resultFilter == 6) {
                    crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "STATUS"), resultFilter, QueryConstants.EQUAL).or(
                            new Criteria(Column.getColumn("ADSIMExecution", "STATUS"), 8, QueryConstants.EQUAL)));
                } else {
                    crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "STATUS"), resultFilter, QueryConstants.EQUAL));
                }
            }
            // The search matches INPUT_NAME and can be widened with OR by product search criteria.
            // It is applied only when searchText is non-empty.
            Criteria searchCriteria = new Criteria(Column.getColumn("ADSIMExecution", "INPUT_NAME"), searchText, QueryConstants.CONTAINS);
            JSONObject productCustomQueries = imWFInterface.getProductCustomQueries(searchText);
            if (productCustomQueries != null) {
                if (productCustomQueries.has("joins")) {
                    for (Object join : (JSONArray) productCustomQueries.get("joins")) {
                        query.addJoin((Join) join);
                    }
                }
                if (productCustomQueries.has("criterias")) {
                    for (Object criteria : (JSONArray) productCustomQueries.get("criterias")) {
                        crit = crit.and((Criteria) criteria);
                    }
                }
                if (productCustomQueries.has("searchCriterias")) {
                    for (Object criteria : (JSONArray) productCustomQueries.get("searchCriterias")) {
                        searchCriteria = searchCriteria.or((Criteria) criteria);
                    }
                }
            }
            if (searchText != null && searchText.length() > 0) {
                crit = crit.and(searchCriteria);
            }
            query.setCriteria(crit);
            // Product select columns replace select-all. They must still cover the ADSIMExecution
            // columns read below.
            if (productCustomQueries != null && productCustomQueries.has("selectColumns")) {
                ArrayList selectColumnList = new ArrayList();
                JSONArray selectColumnArray = productCustomQueries.getJSONArray("selectColumns");
                for (int i = 0; i < selectColumnArray.length(); i++) {
                    Column selectColumn = (Column) selectColumnArray.get(i);
                    selectColumnList.add(selectColumn);
                }
                query.addSelectColumns(selectColumnList);
            } else {
                query.addSelectColumn(Column.getColumn(null, "*"));
            }
            // The count is taken before the sort and range are set, so totalCount covers every
            // match, not just this page.
            Long totalCount = DBUtil.getCount(query);
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), false));
            // Paging needs both startIndex and range to differ from -1; otherwise all matches are
            // returned.
            if (startIndex != -1 && range != -1) {
                query.setRange(new Range(startIndex, range));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            boolean isExecuting = false;
            if (!dataObj.isEmpty()) {
                executionJson.put("totalCount", totalCount);
                JSONArray executionArr = new JSONArray();
                Iterator it = dataObj.getRows("ADSIMExecution");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    if (row != null) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("executionId", row.get("EXECUTION_ID"));
                        jsonObj.put("templateId", row.get("TEMPLATE_ID"));
                        jsonObj.put("time", imWFInterface.formatDate((Long) row.get("MODIFIED_TIME"), session));
                        jsonObj.put("inputName", row.get("INPUT_NAME"));
                        // The product implementation may add its own fields, taken from the joined
                        // data in dataObj.
                        imWFInterface.setProductCustomData(jsonObj, dataObj, (Long) row.get("EXECUTION_ID"));
                        int status = (int) row.get("STATUS");
                        // isExecuting reflects only rows on the current page with STATUS 1.
                        if (status == 1) {
                            isExecuting = true;
                        }
                        jsonObj.put("status", status);
                        jsonObj.put("statusReadable", rb.getString((String) execStatusVsReadableForm.get((int) row.get("STATUS"))));
                        executionArr.put(jsonObj);
                    }
                }
                executionJson.put("tableData", executionArr);
            } else {
                executionJson.put("tableData", new JSONArray());
                executionJson.put("totalCount", 0);
            }
            executionJson.put("isExecuting", isExecuting);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return executionJson;
    }

    /*Save IMDataTemplate to the database*/
    public static Long saveIMDataTemplate(IMDataTemplate templateObj, Long userId) {
        Long templateId = -1L;
        try {
            // Fill the data entity
            DataObject templateDO = CommonUtil.getPersistence().constructDataObject();

            Row row = templateObj.addRow();
            templateDO.addRow(row);
            DataAccess.fillGeneratedValues(templateDO);
            templateId = (Long) row.get("TEMPLATE_ID");
            JSONObject blockIdMap = new JSONObject();
            ArrayList<IMDBlock> imDataBlockList = templateObj.getDBlockList();
            for (int i = 0; i < imDataBlockList.size(); i++) {
                IMDBlock imDBlock = imDataBlockList.get(i);
                row = imDBlock.addRow(templateId);
                templateDO.addRow(row);
                // Inputs are keyed by BLOCK_TYPE_INPUT_ID, and the DATA_BLOCK_ID comes from the
                // row IMDBlock has just built.
                setDataBlockInput(row.get("DATA_BLOCK_ID"), imDBlock.getInputDetails(), templateDO);
                // blockIdMap maps each block's client-side id to its DATA_BLOCK_ID. Links are built from
                // this map, so every block must be added before any link.
                blockIdMap.put(imDBlock.getDBlockId().toString(), row.get("DATA_BLOCK_ID"));
            }

            ArrayList<IMDLink> imDataLinkList = templateObj.getDLinkList();
            for (int i = 0; i < imDataLinkList.size(); i++) {
                IMDLink imDLink = imDataLinkList.get(i);
                // IMDLink turns its client-side block ids into stored DATA_BLOCK_IDs through
                // blockIdMap.
                row = imDLink.addRow(templateId, blockIdMap);
                templateDO.addRow(row);
            }
            // Update the data bases
            CommonUtil.getPersistence().add(templateDO);
            auditTemplate(templateId, 0, userId, templateObj.getTemplateName());
            // The sync runs only after the add succeeds, because any earlier failure jumps to the
            // catch.
            imWFInterface.doProductSideSyncActions("SYNC", new JSONObject());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return templateId;
    }

    /**
     * Replaces a template's blocks, inputs and links from templateData in one update. Blocks
     * missing from imDBlockArray are deleted, all links are deleted and rebuilt, and inputs of
     * kept blocks are deleted and added again from the new data. At the end, old and new snapshots
     * go to the product implementation. Failures are only logged.
     */
    public static void updateIMDataTemplate(JSONObject templateData, Long userId, boolean isOverwrite) {
        try {
            IMDataTemplate templateObj = new IMDataTemplate(templateData);
            // Must be loaded before any change so it holds the previous state passed to
            // updateIMWFInputs.
            IMDataTemplate oldTemplateObj = new IMDataTemplate(templateObj.getTemplateId());
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"),
                    new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMDBlockInput"),
                    new String[]{"DATA_BLOCK_ID"}, new String[]{"DATA_BLOCK_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataLink"),
                    new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateObj.getTemplateId(), QueryConstants.EQUAL);
            query.setCriteria(crit);

            //To delete removed data blocks
            JSONArray imDBlockArray = templateData.getJSONArray("imDBlockArray");
            ArrayList<Long> dBlockIdList = new ArrayList<>();
            for (int i = 0; i < imDBlockArray.length(); i++) {
                dBlockIdList.add(imDBlockArray.getJSONObject(i).getLong("dBlockId"));
            }
            Criteria delCriteria = new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateObj.getTemplateId(), QueryConstants.EQUAL);
            // Request ids not yet stored match no row, so only stored blocks that are absent from
            // the request are removed.
            delCriteria = delCriteria.and(new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"), dBlockIdList.toArray(new Long[0]), QueryConstants.NOT_IN));

            DataObject templateDO = CommonUtil.getPersistence().get(query);
            templateDO.deleteRows("ADSIMDataBlock", delCriteria);
            // All links of the template are removed and rebuilt from the request, so no stale link
            // survives a block change.
            templateDO.deleteRows("ADSIMDataLink", new Criteria(Column.getColumn("ADSIMDataLink", "TEMPLATE_ID"), templateObj.getTemplateId(), QueryConstants.EQUAL));
            // Inputs of kept blocks are removed in memory so setDataBlockInput below can add the
            // new values without duplicates.
            templateDO.deleteRows("ADSIMDBlockInput", new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockIdList.toArray(new Long[0]), QueryConstants.IN));
            templateObj.updateTemplate(templateDO);
            ArrayList<IMDBlock> imDataBlockList = templateObj.getDBlockList();
            Row row = null;
            JSONObject blockIdMap = new JSONObject();
            JSONArray blockInputArray = new JSONArray();
            // Reused to collect only the ids of blocks that already existed, which is what
            // updateIMWFInputs receives.
            dBlockIdList = new ArrayList<>();
            for (int i = 0; i < imDataBlockList.size(); i++) {
                IMDBlock imDBlock = imDataBlockList.get(i);
                row = templateDO.getRow("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"), imDBlock.getDBlockId(), QueryConstants.EQUAL));
                if (row != null) {
                    imDBlock.updateRow(row);
                    templateDO.updateRow(row);
                    dBlockIdList.add((Long) row.get("DATA_BLOCK_ID"));
                    // Existing blocks are reported with their inputs only when overwriting, while
                    // new blocks are always reported.
                    if (isOverwrite) {
                        JSONObject dataBlockObj = new JSONObject();
                        dataBlockObj.put("ID", row.get("DATA_BLOCK_ID"));
                        dataBlockObj.put("INPUT", imDBlock.getInputDetails());
                        blockInputArray.put(dataBlockObj);
                    }
                } else {
                    // A block id not found among the stored rows is treated as new and gets a
                    // fresh row.
                    row = imDBlock.addRow(templateObj.getTemplateId());
                    templateDO.addRow(row);
                    JSONObject dataBlockObj = new JSONObject();
                    dataBlockObj.put("ID", row.get("DATA_BLOCK_ID"));
                    dataBlockObj.put("INPUT", imDBlock.getInputDetails());
                    blockInputArray.put(dataBlockObj);
                }
                setDataBlockInput(row.get("DATA_BLOCK_ID"), imDBlock.getInputDetails(), templateDO);
                // Maps the request's block id to the stored DATA_BLOCK_ID so the links built below
                // point at stored rows.
                blockIdMap.put(imDBlock.getDBlockId().toString(), row.get("DATA_BLOCK_ID"));
            }

            ArrayList<IMDLink> imDataLinkList = templateObj.getDLinkList();
            for (int i = 0; i < imDataLinkList.size(); i++) {
                IMDLink imDLink = imDataLinkList.get(i);
                row = imDLink.addRow(templateObj.getTemplateId(), blockIdMap);
                templateDO.addRow(row);
            }
            // One update writes every deletion, change and addition made to templateDO above.
            CommonUtil.getPersistence().update(templateDO);
            ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
            // Change type 4 marks an edit. The template name goes through the user's bundle first.
            auditTemplate(templateObj.getTemplateId(), 4, userId, rb.getString(templateObj.getTemplateName()));
            IMDataTemplate newTemplateObj = new IMDataTemplate(templateObj.getTemplateId());
            imWFInterface.updateIMWFInputs(oldTemplateObj, newTemplateObj, templateObj.getTemplateId(), blockInputArray, dBlockIdList, isOverwrite);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * True only when the template exists with exactly the given STATUS; false when nothing matches
     * or on failure.
     */
    public static Boolean getTemplateStatus(Long templateId, int status) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), status, QueryConstants.EQUAL));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return false;
    }

    /**
     * Sets a template's STATUS: 1 for enable, 3 for delete and 2 for any other action. With
     * isConfirm, the template's running tasks are interrupted first, and a refused interrupt
     * returns eSTATUS without a change. Delete only changes STATUS, so the row stays and other
     * queries exclude it. The change is audited with the new status as change type. Success sets
     * sSTATUS; a failure puts the exception message in eSTATUS.
     */
    public static JSONObject updateTemplateStatus(JSONObject params, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            String action = params.optString("action", null);
            Long templateId = params.getLong("templateId");
            int templateStatus = 2;
            String sSTATUS = "ads.incident_workflow.successfully_disabled";
            if (params.optBoolean("isConfirm")) {
                if (!IMExecutionHandler.getInstance().interruptTask(templateId, params.getLong("USER_ID"))) {
                    status.put("eSTATUS", rb.getString("ads.incident_workflow.error_occured"));
                    return status;
                }
            }
            // action is dereferenced here, so a missing action ends in the catch with eSTATUS set.
            if (action.equals("enable")) {
                templateStatus = 1;
                sSTATUS = rb.getString("ads.incident_workflow.successfully_enabled");
            } else if (action.equals("delete")) {
                templateStatus = 3;
                sSTATUS = "ads.incident_workflow.successfully_deleted";
                LOGGER.log(Level.INFO, "Workflow template delete :: " + templateId);
            }
            DataObject templateDO = CommonUtil.getPersistence().get("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            Row row = templateDO.getRow("ADSIMDataTemplate");
            row.set("STATUS", templateStatus);
            templateDO.updateRow(row);
            CommonUtil.getPersistence().update(templateDO);
            // The new status doubles as the audit change type, next to 0 for creation and 4 for
            // edits.
            auditTemplate(templateId, templateStatus, params.getLong("USER_ID"), rb.getString((String) row.get("TEMPLATE_NAME")));
            status.put("sSTATUS", sSTATUS);
        } catch (Exception ex) {
            try {
                status.put("eSTATUS", ex.getMessage());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "", e);
            }
            LOGGER.log(Level.INFO, "", ex);
        }
        return status;
    }

    /**
     * Adds an ADSIMTemplateAudit row stamped with the current time, passes the stored row to the
     * product audit, and refreshes the play book score map. Every template change that is audited
     * here therefore also refreshes that map. Failures are only logged.
     */
    public static void auditTemplate(Long templateId, int changeType, Long userId, String templateName) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSIMTemplateAudit");
            row.set("TEMPLATE_ID", templateId);
            row.set("CHANGE_TYPE", changeType);
            row.set("MODIFIED_BY", userId);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
            imWFInterface.auditTemplateChange(dataObj, templateName);
            PlayBookUtil.updatePlayBookScoreMap();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    public static JSONObject executeWorkflow(JSONObject requestJSON) throws Exception {
        return executeWorkflow(requestJSON, null);
    }

    /**
     * Runs a template from an API request. The template must be enabled (STATUS 1), otherwise
     * status code 7427 is thrown. The product implementation resolves the input details from
     * CUSTOM_INPUT, which must be JSON text, and from INPUT_ID, INPUT_NAME and PROFILE_ID. If the
     * default execution id comes back, status code 65535 is thrown; otherwise the product is told
     * about the execution and EXECUTION_ID is returned.
     */
    public static JSONObject executeWorkflow(JSONObject requestJSON, IMCallBackInterface[] imCallBackArr) throws Exception {
        JSONObject response = new JSONObject();
        Long templateId = requestJSON.getLong("TEMPLATE_ID");
        String templateName = requestJSON.optString("TEMPLATE_NAME");
        String inputName = requestJSON.optString("INPUT_NAME", null);
        JSONObject customInputs = new JSONObject(requestJSON.optString("CUSTOM_INPUT", null));
        String inputId = requestJSON.optString("INPUT_ID", null);
        Long profileId = requestJSON.optLong("PROFILE_ID", 0L);
        if (!getTemplateStatus(templateId, 1)) {
            LOGGER.info("The IM Workflow template is not enabled so skipping template execution...");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        HashMap inputDetails = imWFInterface.getInputDetails(customInputs, inputId, templateId, inputName, true, profileId);
        Long executionId = executeWorkflow(templateId, inputName, inputDetails, imCallBackArr, profileId);
        // Compares with the constant by reference, so the check holds only when the same Long
        // object as the constant is returned.
        if (executionId != IMWorkflowConstants.DEFAULT_EXECUTION_ID) {
            response.put("EXECUTION_ID", executionId);
            imWFInterface.updateExecutionStatus(inputId, executionId, templateName, inputName);
        } else {
            throw BaseStatusCode.getBaseStatusCode(65535);
        }

        return response;

    }

    /**
     * Convenience overload with no callbacks; it is synchronized like the full overload it calls.
     */
    public static synchronized Long executeWorkflow(Long templateId, String inputName, HashMap inputDetails, Long alertProfileID) {
        return executeWorkflow(templateId, inputName, inputDetails, null, alertProfileID);
    }

    /**
     * Convenience overload with neither callbacks nor an alert profile id.
     */
    public static synchronized Long executeWorkflow(Long templateId, String inputName, HashMap inputDetails) {
        return executeWorkflow(templateId, inputName, inputDetails, null, null);
    }

    /**
     * Convenience overload without an alert profile id.
     */
    public static synchronized Long executeWorkflow(Long templateId, String inputName, HashMap inputDetails, IMCallBackInterface[] imCallBackArr) {
        return executeWorkflow(templateId, inputName, inputDetails, imCallBackArr, null);
    }

    /**
     * Inserts an ADSIMExecution row with STATUS 1 and the inputs-received message key, then queues
     * an IMExecuteTemplateAction for it. The insert must come first because the task needs the
     * EXECUTION_ID the add generates. The method is synchronized on the class, so registrations
     * from all overloads run one at a time. Returns DEFAULT_EXECUTION_ID when the insert fails.
     */
    public static synchronized Long executeWorkflow(Long templateId, String inputName, HashMap inputDetails, IMCallBackInterface[] imCallBackArr, Long alertProfileID) {
        Long executionId = IMWorkflowConstants.DEFAULT_EXECUTION_ID;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSIMExecution");
            row.set("TEMPLATE_ID", templateId);
            row.set("INPUT_NAME", inputName);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            row.set("STATUS", 1);
            row.set("STATUS_MSG", "ads.incident_workflow.status.inputs_received");
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
            // Read after the add, which fills the generated EXECUTION_ID into the row.
            executionId = (Long) row.get("EXECUTION_ID");
            IMExecuteTemplateAction task = new IMExecuteTemplateAction(templateId, executionId, inputDetails, imCallBackArr, alertProfileID);
            IMExecutionHandler.getInstance().addTask(task, executionId, templateId);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return executionId;
    }

    /**
     * Writes the final status and message of an execution with the current time, then passes them
     * to the product implementation. It is synchronized on the class like executeWorkflow, so this
     * update cannot interleave with a new execution being registered.
     */
    public static synchronized void auditExecutionCompleted(Long executionId, int status, String statusMessage) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, QueryConstants.EQUAL));
            Row row = dataObj.getRow("ADSIMExecution");
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            row.set("STATUS", status);
            row.set("STATUS_MSG", statusMessage);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
            imWFInterface.auditExecutionCompleted(executionId, status, statusMessage);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Starts from true, so a failure reports the name as taken. Exact TEMPLATE_NAME matches among
     * templates not in STATUS 3 count, and so do case-insensitive matches against the translated
     * names of default templates. Example: if a default template's key translates to Reset
     * Password, the name reset password is reported as existing even though no stored name equals
     * it.
     */
    public static Boolean checkTemplateName(String templateName, ADSResourceBundle rb) {
        Boolean isExists = true;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, QueryConstants.NOT_EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMDataTemplate", crit);
            // This in-memory match on the loaded rows is exact and compares stored names, which
            // are keys for default templates.
            Row row = dataObj.getRow("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL));
            if (row == null) {
                isExists = false;
            }
            Iterator it = dataObj.getRows("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            while (it.hasNext()) {
                row = (Row) it.next();
                String name = rb.getString((String) row.get("TEMPLATE_NAME"));
                if (name.equalsIgnoreCase(templateName)) {
                    isExists = true;
                    break;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return isExists;
    }

    /**
     * True when the template is not in STATUS 3, has at least one data block, and owns every
     * DATA_BLOCK_ID in inputArray. A null inputArray skips the block check. Any failure, including
     * an id that cannot be parsed, returns false.
     */
    public static Boolean checkTemplateExists(Long templateId, JSONArray inputArray) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"),
                    new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, QueryConstants.NOT_EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                if (inputArray == null) {
                    return true;
                } else {
                    for (int i = 0; i < inputArray.length(); i++) {
                        JSONObject input = inputArray.getJSONObject(i);
                        // DATA_BLOCK_ID is read through toString so both numeric and string JSON
                        // values are accepted.
                        Row row = dataObj.getRow("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"), Long.parseLong(input.get("DATA_BLOCK_ID").toString()), QueryConstants.EQUAL));
                        if (row != null) {
                            continue;
                        } else {
                            return false;
                        }
                    }
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
            return false;
        }
        return true;
    }

    /**
     * Maps each visible execution id to its status JSON. Ids that are unknown or not visible to
     * the current user are left out of the result.
     */
    public static Hashtable<Long, JSONObject> getExecutionStatus(JSONArray executionIdList, ADSResourceBundle rb) {
        Hashtable<Long, JSONObject> executionStatus = new Hashtable<>();
        try {
            Long[] executionIdArray = JSONUtil.toLongArray(executionIdList);
            DataObject dataObj = getExecutionStatusDO(executionIdArray);
            if (!dataObj.isEmpty()) {
                Iterator<Row> iterator = dataObj.getRows("ADSIMExecution");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    int status = (int) row.get("STATUS");
                    Long executionId = (long) row.get("EXECUTION_ID");
                    executionStatus.put(executionId, getExecutionStatus(status, rb));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "", e);
        }
        return executionStatus;
    }

    /**
     * Takes the signed-in user from AuthUtil, so it needs an authenticated request context.
     */
    public static JSONObject getExecutionStatus(Long executionId, ADSResourceBundle rb) {
        return getExecutionStatus(executionId, rb, AuthUtil.getUserCredential().getUserId());
    }

    public static JSONObject getExecutionStatus(Long executionId, ADSResourceBundle rb, Long userId) {
        // The default execution id is never looked up; it maps to -1, the dash placeholder.
        int status = executionId != IMWorkflowConstants.DEFAULT_EXECUTION_ID ? getExecutionStatusValue(executionId, userId) : -1;
        return getExecutionStatus(status, rb);
    }

    /**
     * Collapses a status into three codes: -1 becomes code 0 with a dash, 1 and 2 pass through
     * with their messages, and every other value becomes 3 with the failed message. Example:
     * status 5, whose key reads completed with errors, is reported as 3.
     */
    public static JSONObject getExecutionStatus(int status, ADSResourceBundle rb) {
        JSONObject executionStatus = new JSONObject();
        if (status == -1) {
            executionStatus.put("STATUS_CODE", 0);
            executionStatus.put("STATUS", "-");
        } else if (status == 2 || status == 1) {
            executionStatus.put("STATUS_CODE", status);
            executionStatus.put("STATUS", getExecutionStatusMsg(status, rb));
        } else {
            executionStatus.put("STATUS_CODE", 3);
            executionStatus.put("STATUS", getExecutionStatusMsg(3, rb));
        }
        return executionStatus;
    }

    /**
     * Returns the raw status and its untranslated key; a missing or hidden execution reports 0,
     * the unknown key.
     */
    public static Properties getExecutionStatus(Long executionId) {
        Properties props = new Properties();
        int status = getExecutionStatusValue(executionId);
        props.put("status", status);
        props.put("statusReadable", (String) execStatusVsReadableForm.get(status));
        return props;
    }

    public static String getExecutionStatusMsg(Long executionId, ADSResourceBundle rb) {
        return rb.getString((String) execStatusVsReadableForm.get(getExecutionStatusValue(executionId)));
    }

    public static String getExecutionStatusMsg(int status, ADSResourceBundle rb) {
        return rb.getString((String) execStatusVsReadableForm.get(status));
    }

    public static int getExecutionStatusValue(Long executionId) {
        return getExecutionStatusValue(executionId, AuthUtil.getUserCredential().getUserId());
    }

    /**
     * Returns 0, whose key reads unknown, when the execution is missing, not visible to the user,
     * or the lookup fails.
     */
    public static int getExecutionStatusValue(Long executionId, Long userId) {
        int status = 0;
        try {
            DataObject dataObj = getExecutionStatusDO(executionId, userId);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSIMExecution");
                status = (int) row.get("STATUS");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        return status;
    }

    public static DataObject getExecutionStatusDO(Long[] executionId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, QueryConstants.IN);
        return getExecutionStatusDO(criteria, AuthUtil.getUserCredential().getUserId());
    }

    public static DataObject getExecutionStatusDO(Long executionId, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, QueryConstants.EQUAL);
        return getExecutionStatusDO(criteria, userId);
    }

    /**
     * Non-admins see only executions of templates they created or of default templates, through an
     * inner join. When no user credential is present the restriction is skipped and userId is not
     * used.
     */
    public static DataObject getExecutionStatusDO(Criteria criteria, Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
        if (!UserHandler.isAdmin() && AuthUtil.getUserCredential() != null) {
            query.addJoin(new Join("ADSIMExecution", "ADSIMDataTemplate", new String[]{"TEMPLATE_ID"},
                    new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userId, QueryConstants.EQUAL);
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            criteria = criteria.and(userCriteria);
        }
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return CommonUtil.getPersistence().get(query);
    }

    /**
     * Moves every uploaded multipart file into the directory file, creating it when missing, and
     * reports the last file's location as time plus its name. Returns the fileNotFound status when
     * nothing was uploaded. With isDuplicateFileCheck, an existing target stops processing and
     * reports duplicate, and files moved before it stay moved.
     */
    public static JSONObject getLocalFilePath(HttpServletRequest request, File file, boolean isDuplicateFileCheck, String time) throws Exception {
        JSONObject returnJson = null;
        // Getting all the uploaded files
        List<UploadedFileItem> uploadedFileItems = SecurityRequestWrapper.getInstance(request).getMultipartFiles();
        File uploadedFile = null;
        // creating necessary folders, if not exists
        if (!file.exists()) {
            file.mkdirs();
        }

        // checking whether any file uploaded or not
        if (uploadedFileItems.size() == 0) {
            returnJson = new JSONObject();
            returnJson.put("status", "fileNotFound");
            return returnJson;
        }
        // constructing file location
        for (UploadedFileItem uploadedFileItem : uploadedFileItems) {
            String fileName = uploadedFileItem.getFileName();
            uploadedFile = new File(file + File.separator + fileName);
            // SecurityFileUtil resolves the canonical target path against the upload directory,
            // and a null result means this file is not moved.
            if (SecurityFileUtil.getFile(uploadedFile.getCanonicalPath(), file + File.separator) != null) { //No i18n
                if (uploadedFile.exists() && isDuplicateFileCheck) {
                    returnJson = new JSONObject();
                    returnJson.put("status", "duplicate");
                    returnJson.put("fileLocation", time + File.separator + uploadedFile.getName()); //No i18n
                    return returnJson;
                }
                FileUtils.moveFile(uploadedFileItem.getUploadedFile(), uploadedFile);
            }
        }
        returnJson = new JSONObject();
        returnJson.put("status", "success");
        returnJson.put("fileLocation", time + File.separator + uploadedFile.getName());
        return returnJson;
    }

    public static String exportAction(JSONObject details) {
        return imWFInterface.exportAction(details);
    }

    public static void downloadFile(HttpServletRequest request, HttpServletResponse response) {
        imWFInterface.downloadFile(request, response);
    }

    public static String getEmailBody(String message, JSONObject mailProps) {
        return imWFInterface.getEmailBody(message, mailProps);
    }

    /**
     * Marks every execution still in STATUS 1 as 6 with the interrupted help-text key and the
     * current time, all in one update.
     */
    public static void stopIncidentWorkflows() {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "STATUS"), 1, QueryConstants.EQUAL));
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMExecution");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    row.set("MODIFIED_TIME", System.currentTimeMillis());
                    row.set("STATUS", 6);
                    row.set("STATUS_MSG", "ads.incident_workflow.help_text.exec_interrupted");
                    dataObj.updateRow(row);
                }
            }
            // Runs even when no rows matched, with an empty DataObject.
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
    }

    /**
     * Picks the block where execution starts. A single block is returned directly, and a single
     * link gives its source. Otherwise the first source that is never a destination wins. Example:
     * links A to B and B to C give sources A and B and destinations B and C, so A starts. When
     * every source is also a destination, the id stays -1 and null is returned unless a block has
     * id -1.
     */
    public static IMDBlock getFirstBlockForExecution(ArrayList<IMDBlock> imDataBlockList, ArrayList<IMDLink> imDataLinkList) {
        Long firstBlockId = -1l;
        Hashtable mark = new Hashtable();
        if (imDataBlockList.size() == 1) {
            return imDataBlockList.get(0);
        } else if (imDataLinkList.size() == 1) {
            firstBlockId = imDataLinkList.get(0).getSourceBlockId();
        } else {
            ArrayList<Long> srcIdList = new ArrayList<Long>();
            ArrayList<Long> destIdList = new ArrayList<Long>();
            for (IMDLink imDLink : imDataLinkList) {
                srcIdList.add(imDLink.getSourceBlockId());
                destIdList.add(imDLink.getDestinationBlockId());
            }
            // the first block is the source that is never a destination
            for (Long id : srcIdList) {
                if (!destIdList.contains(id)) {
                    firstBlockId = id;
                    break;
                }
            }
        }
        return getDataBlock(firstBlockId, imDataBlockList);
    }

    /**
     * Linear search using equals, so Long ids compare by value. Returns null when no block
     * matches. imDBlockId must not be null.
     */
    public static IMDBlock getDataBlock(Long imDBlockId, ArrayList<IMDBlock> imDataBlockList) {
        for (IMDBlock imDBlock : imDataBlockList) {
            if (imDBlockId.equals(imDBlock.getDBlockId())) {
                return imDBlock;
            }
        }
        return null;
    }

    public static boolean isDailyLimitExceeded(String notifType) {
        return imWFInterface.isDailyLimitExceeded(notifType);
    }

    public static void updateDailyCount(String notifType) {
        imWFInterface.updateDailyCount(notifType);
    }

    public static String getSeverityString(String severity, String hostType, String formatID) {
        return imWFInterface.getSeverityString(severity, hostType, formatID);
    }

    /**
     * Reads the first credential of deviceType with passwords. If it has a non-empty USERNAME the
     * method returns false at once; otherwise the answer comes from the product implementation.
     */
    public static boolean checkCredentials(String deviceType) {
        JSONArray credArr = getCredentialList(null, deviceType, true);
        if (!credArr.isEmpty()) {
            try {
                JSONObject prop = (JSONObject) credArr.get(0);
                if (prop.has("USERNAME") && !prop.isNull("USERNAME") && !prop.getString("USERNAME").isEmpty()) {
                    return false;
                }
            } catch (JSONException ex) {
                LOGGER.log(Level.INFO, "", ex);
            }
        }
        return imWFInterface.checkCredentials(deviceType);
    }

    /**
     * The template must be enabled or status code 7427 is thrown. A false result from the product
     * implementation throws 7426, and success returns STATUS true.
     */
    public static JSONObject updateWorkflowDetailsInProfile(JSONObject requestJSON, Long userId) throws Exception {
        Long templateId = requestJSON.getLong("TEMPLATE_ID");
        if (!getTemplateStatus(templateId, 1)) {
            LOGGER.info("The IM Workflow template is not enabled so skipping template execution...");
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        Boolean status = imWFInterface.updateWorkflowDetailsInProfile(requestJSON, userId);
        if (!status) {
            throw BaseStatusCode.getBaseStatusCode(7426);
        }
        JSONObject response = new JSONObject().put("STATUS", status);
        return response;
    }

    /**
     * The product implementation's answer is returned only when its STATUS is true. Null throws
     * 7427 and a false STATUS throws 7426, but the catch below turns every exception, those two
     * included, into 7427.
     */
    public static JSONObject getConfiguredWorkFlow(JSONObject requestJSON, Long userId) throws Exception {

        try {
            Long profileId = requestJSON.getLong("PROFILE_ID");
            JSONObject response = imWFInterface.getConfiguredWorkFlow(profileId, userId);
            if (response == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            } else if (!response.optBoolean("STATUS", false)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            return response;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in IMUtil.getConfiguredWorkFlow : ", e);
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Reads the stream to the end line by line and joins the lines with no separators, so lines a
     * and b become ab. A read error is logged and what was read so far is returned. Uses the
     * platform default charset.
     */
    public static String inputStreamToStr(InputStream input) {
        StringBuilder totalOutput = new StringBuilder();

        String output = "";
        try {
            BufferedReader br1 = new BufferedReader(new InputStreamReader(input));

            while ((output = br1.readLine()) != null) {
                totalOutput.append(output);

            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);

        }
        return totalOutput.toString();
    }

    /**
     * Turns connection failures into exceptions whose message is a fixed code string.
     * SSLHandshakeException must be caught before its superclass SSLException. Any other failure
     * is thrown again as a plain Exception that keeps only the original message.
     */
    public static Integer getAPIResponseCode(HttpURLConnection connection) throws Exception {
        try {
            return connection.getResponseCode();
        } catch (UnknownHostException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            throw new Exception("00000002");
        } catch (SocketTimeoutException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            throw new Exception("00000524");
        } catch (SSLHandshakeException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            throw new Exception("00000006");
        } catch (SSLException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            throw new Exception("00000004");
        } catch (SocketException e) {
            LOGGER.log(Level.WARNING, e.getMessage());
            throw new Exception("00000524");
        } catch (MalformedURLException e) {
            throw new Exception("00000524");
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Asks the execution handler to interrupt the execution for the current user; on success it
     * reports that the run will stop after the next block. Otherwise the product implementation
     * gets a chance, and its own response is returned when it reports isInterrupted. In every
     * other case, exceptions included, a danger status with the error key is returned.
     */
    public static JSONObject stopExecution(Long templateId, Long executionId) {
        JSONObject response = new JSONObject();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            boolean isInterrupted = IMExecutionHandler.getInstance().interruptExecution(templateId, userId, executionId);
            if (isInterrupted) {
                response.put("status", "success");
                response.put("statusMessage", "ads.incident_workflow.exec_stop.will_stop_after_next_block");
            } else {
                JSONObject fallbackResponse = imWFInterface.stopIMWorkflowExecution(executionId);
                isInterrupted = fallbackResponse.optBoolean("isInterrupted", false);
                if (isInterrupted) {
                    return fallbackResponse;
                }
                response.put("status", "danger");
                response.put("statusMessage", "ads.incident_workflow.error_occured");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IMUtil.stopIMWorkflowExecution: ", e);
            response.put("status", "danger");
            response.put("statusMessage", "ads.incident_workflow.error_occured");
        }
        return response;
    }

    /**
     * This method calls the Custom Output function of the block where
     * customOutput is available.
     *
     * @param blockData
     * @return
     */
    public static JSONArray getBlockCustomOutput(JSONObject blockData) {
        JSONArray blockCustomOutput = new JSONArray();
        try {
            blockCustomOutput = imWFInterface.getBlockCustomOutput(blockData);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred in IMUtil.getBlockCustomOutput: ", e);
        }
        return blockCustomOutput;
    }

    /**
     * With isEdit true, sets USER_NAME and PASSWORD of the credential row of the given type to
     * values decrypted by the product implementation, then updates the PARAM_VALUE of each listed
     * PARAM_NAME in ADSIMCredentialDetails, all in one update, and returns true. Otherwise, and on
     * failure, it returns false.
     */
    public static boolean addWFCredential(String type, String name, String userName, String password, Boolean isEdit, JSONArray additionalDetails) {
        try {
            if (isEdit) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMCredentials"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addJoin(new Join(Table.getTable("ADSIMCredentials"), Table.getTable("ADSIMCredentialDetails"), new String[]{"CRED_ID"}, new String[]{"CRED_ID"}, 2));
                query.setCriteria(new Criteria(Column.getColumn("ADSIMCredentials", "CRED_TYPE"), type, 0));
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Row row = dataObj.getRow("ADSIMCredentials");
                row.set("USER_NAME", imWFInterface.decryptRequestString(userName));
                row.set("PASSWORD", imWFInterface.decryptRequestString(password));
                dataObj.updateRow(row);
                for (int i = 0; i < additionalDetails.length(); i++) {
                    JSONObject details = additionalDetails.getJSONObject(i);
                    // Each PARAM_NAME must already exist for this credential, because the match
                    // runs in memory on the rows the join loaded.
                    Row r = dataObj.getRow("ADSIMCredentialDetails", new Criteria(Column.getColumn("ADSIMCredentialDetails", "PARAM_NAME"), details.getString("PARAM_NAME"), 0));
                    r.set("PARAM_VALUE", details.getString("PARAM_VALUE"));
                    dataObj.updateRow(r);
                }
                CommonUtil.getPersistence().update(dataObj);
                return true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred adding credetials :: " + ex.getMessage());
        }
        // Only an edit of existing credentials is stored here.
        return false;
    }
}

/*
 * Shared static helpers for incident workflow templates. They read and write template, data block,
 * block input, link, credential and execution rows through the persistence layer, and shape them
 * into JSON for callers. A pluggable IMWorkflowInterface implementation is loaded once by class
 * name from a product parameter; it supplies admin checks, credentials, date formatting, external
 * column values, export and download. Every call on it here goes through the static field without
 * a null check, so that load must have succeeded. Templates are created by saveIMDataTemplate and
 * changed by updateIMDataTemplate and updateTemplateStatus, and each change writes a row through
 * auditTemplate. Executions start in executeWorkflow at STATUS 1 and are closed by
 * auditExecutionCompleted, or set to 6 in bulk by stopIncidentWorkflows; execStatusVsReadableForm
 * turns a stored STATUS into an i18n key.
 */
package com.calvodex.ads.fw.incident.imworkflow;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUtil {

    protected static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Shared, mutable lookup from an Integer execution status code to an i18n key. It is filled
     * once by the static initializer and read by getTemplateExecutionAudit, getExecutionHistory
     * and getExecutionStatus; a code outside 0 to 6 finds no key.
     */
    public static Hashtable execStatusVsReadableForm = new Hashtable();
    /**
     * Holds the workflow implementation for the whole class. It stays null when the
     * IM_WF_INTERFACE parameter is blank or missing, or when loading the class fails.
     */
    public static IMWorkflowInterface imWFInterface = null;

    static {
        try {
            // The parameter value is a fully qualified class name; a null or empty value skips
            // loading and leaves imWFInterface null.
            String imWFInterfaceStr = CommonUtil.getProductParamValue("IM_WF_INTERFACE");
            if (imWFInterfaceStr != null && imWFInterfaceStr.length() > 0) {
                // Reflective no-arg construction followed by a cast. A missing class, a class that
                // does not implement IMWorkflowInterface, or an inaccessible constructor lands in
                // the catch below. That failure is only logged, so the status table is still
                // filled afterwards.
                Class imWFInterfaceClass = Class.forName(imWFInterfaceStr);
                imWFInterface = (IMWorkflowInterface) imWFInterfaceClass.newInstance();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred wf interface :: " + ex.getMessage());
        }
        // execution status code -> i18n key of its readable form
        execStatusVsReadableForm.put(0, "ads.incident_workflow.exec_status.unknown");
        execStatusVsReadableForm.put(1, "ads.incident_workflow.exec_status.executing");
        execStatusVsReadableForm.put(2, "ads.incident_workflow.success");
        execStatusVsReadableForm.put(3, "ads.incident_workflow.failed");
        execStatusVsReadableForm.put(4, "ads.incident_workflow.exec_status.completed_unknown");
        execStatusVsReadableForm.put(5, "ads.incident_workflow.exec_status.completed_errors_occured");
        execStatusVsReadableForm.put(6, "ads.incident_workflow.exec_status.interrupted");
    }

    public IMUtil() {
    }

    /**
     * Passes the response JSON to the workflow implementation to add delegation data for the user.
     * Any exception, including the NullPointerException thrown when no implementation was loaded,
     * is logged and leaves responseJson as the implementation left it.
     */
    public static void addDelegationDetails(JSONObject responseJson, Long userId) {
        try {
            imWFInterface.addDelegationDetails(responseJson, userId);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred getting deleg details :: " + ex.getMessage());
        }
    }

    /**
     * Reads the first ADSIMWorkflowParams row whose PARAM_NAME matches and returns its
     * PARAM_VALUE. It returns null when no row matches or the lookup fails.
     */
    public static String getIntegratedWFParam(String paramName) {
        String paramValue = null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMWorkflowParams", new Criteria(Column.getColumn("ADSIMWorkflowParams", "PARAM_NAME"), paramName, 0));
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSIMWorkflowParams");
                paramValue = (String) row.get("PARAM_VALUE");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred getting WF params :: " + ex.getMessage());
        }
        return paramValue;
    }

    /**
     * Two-stage credential lookup. When getCommonCred is false, the workflow implementation is
     * asked first, and a non-empty answer is tagged isCommonCred=false and returned. Otherwise,
     * only a credentialType of "linux" (any case) falls back to the first stored linux credential,
     * tagged isCommonCred=true. Any other type returns whatever prop holds at that point: empty
     * Properties, or null when the implementation returned null.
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
            if (credentialType.equalsIgnoreCase("linux")) {
                // includePassword is true, so the password and each detail parameter become
                // top-level keys of each credential JSON, which JSONUtil.getProperties then
                // converts. Only index 0 is used, so with several linux credentials the first one
                // in query order wins.
                JSONArray credArr = getCredentialList(null, "linux", true);
                if (credArr.length() != 0) {
                    try {
                        prop = JSONUtil.getProperties(credArr.getJSONObject(0));
                        prop.put("isCommonCred", true);
                    } catch (JSONException ex) {
                        LOGGER.log(Level.INFO, "Exception while getting linnux credentials");
                    }
                }
            }
        }
        return prop;
    }

    /**
     * Joins the template's data blocks to their block definitions and reports whether any joined
     * definition has IS_WINDOWS true. Any query failure is logged and counted as false, which lets
     * a template through the Windows filters in the list methods.
     */
    public static boolean containsWindowsBlock(Long templateId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataBlock"));
            query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMBlock"), new String[]{"BLOCK_ID"}, new String[]{"BLOCK_ID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMBlock", "IS_WINDOWS"), true, 0));
            query.addSelectColumn(Column.getColumn("ADSIMBlock", "*"));
            query.addSelectColumn(Column.getColumn("ADSIMDataBlock", "*"));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while checking for windows block :: " + ex.toString());
            return false;
        }
    }

    /**
     * Fills templateJson with columnList, templateList (one page) and totalCount for the template
     * table. Unlike getTemplateListJSON, search, sorting and paging happen in memory after names
     * are localized, so the search matches the translated names. Non-admin users see only
     * templates they created plus default ones. Default templates that hold a Windows block are
     * hidden when the server is not running on Windows. A failure at any step is logged and leaves
     * templateJson without these keys.
     */
    public static void getTemplateTableData(Long userId, JSONObject params, JSONObject templateJson, ADSResourceBundle rb) {
        try {
            JSONArray templatesJSONArr = new JSONArray();
            final List<JSONObject> tempSortList = new ArrayList<>();
            JSONArray columnList = getTemplateDisplayColumnList();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            // STATUS is compared with 3, the value updateTemplateStatus writes for a delete; the
            // same base criterion appears in the other template queries.
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, 1);
            if (!imWFInterface.isAdminUser(userId)) {
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userId, 0);
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, 0));
                crit = crit.and(userCriteria);
            }
            // The sort column is used both as a database column name and, in the comparator below,
            // as a key of the built JSON. It must therefore name one of the display columns copied
            // into templateObj.
            final String sortColumn = params.optString("SORT_COLUMN", "TEMPLATE_NAME");
            final Boolean sortOrder = params.optBoolean("SORT_ORDER", true);
            // SEARCH_TEXT is read only when IS_SEARCH is true. If it is then missing, getString
            // throws and the whole method ends in the catch block.
            String searchText = new String();
            boolean isSearch = params.optBoolean("IS_SEARCH");
            if (isSearch) {
                searchText = params.getString("SEARCH_TEXT").toLowerCase();
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMDataTemplate", sortColumn), sortOrder));
            if (crit != null) {
                query.setCriteria(crit);
            }
            DataObject templateDO = CommonUtil.getPersistence().get(query);
            if (!templateDO.isEmpty()) {
                // Read once per call; "Windows 10", for example, lowercases to "windows 10" and
                // passes startsWith.
                boolean isWindows = (System.getProperty("os.name").toLowerCase().startsWith("windows"));
                Iterator it = templateDO.getRows("ADSIMDataTemplate");
                while (it.hasNext()) {
                    Row templateRow = (Row) it.next();
                    if (templateRow != null) {
                        JSONObject templateObj = new JSONObject();
                        Long templateId = (Long) templateRow.get("TEMPLATE_ID");
                        // The stored name is passed through the bundle, so the search and the
                        // later sort compare the same text the user sees.
                        String templateName = rb.getString((String) templateRow.get("TEMPLATE_NAME"));
                        // A row is skipped when a search is active and its localized name lacks
                        // the lowercased text, or when it is a default template containing a
                        // Windows block on a non-Windows server. containsWindowsBlock runs one
                        // extra query per default template.
                        if ((isSearch && !templateName.toLowerCase().contains(searchText)) || (((Boolean) templateRow.get("IS_DEFAULT")) && !(isWindows) && containsWindowsBlock(templateId))) {
                            continue;
                        }
                        // Columns flagged IS_EXT_SOURCE get their value from the workflow
                        // implementation. ACTIONS and WORKFLOW_HISTORY get no value here. Every
                        // other column is read from the template row and localized.
                        for (int i = 0; i < columnList.length(); i++) {
                            JSONObject colObj = columnList.getJSONObject(i);
                            String colName = colObj.getString("COLUMN_NAME");
                            templateObj.put("TEMPLATE_ID", templateId);
                            templateObj.put("STATUS", templateRow.get("STATUS"));
                            if (colObj.optBoolean("IS_EXT_SOURCE", false)) {
                                templateObj.put(colName, imWFInterface.getColumnValue(templateId, colName));
                            } else if (!colName.equalsIgnoreCase("ACTIONS") && !colName.equalsIgnoreCase("WORKFLOW_HISTORY")) {
                                // toString requires the template row to have a non-null value for
                                // that column name. Otherwise the exception ends the whole method
                                // in the catch block.
                                templateObj.put(colName, rb.getString(templateRow.get(colName).toString()));
                            }
                        }
                        templateObj.put("IS_DEFAULT", (Boolean) templateRow.get("IS_DEFAULT"));
                        tempSortList.add(templateObj);
                    }
                }
                // The database sorted on raw stored keys, so the page is sorted again
                // case-insensitively on the localized strings. For example, "alpha" and "Beta"
                // compare as "alpha" < "beta" and stay in that order ascending. A missing sort key
                // prints the exception and treats the pair as equal.
                Collections.sort(tempSortList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject o1, JSONObject o2) {
                        try {
                            String val1 = o1.getString(sortColumn).toLowerCase();
                            String val2 = o2.getString(sortColumn).toLowerCase();
                            if (sortOrder) {
                                return val1.compareTo(val2);
                            } else {
                                return val2.compareTo(val1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                // START_INDEX is 1-based and range becomes an end index. For example, START_INDEX
                // 11 with RANGE 10 gives range 20, and the loop copies list indexes 10 to 19
                // (items 11 to 20). With only 15 templates, range is clamped to 15, giving items
                // 11 to 15.
                int startIndex = 1;
                int range = tempSortList.size();
                if (params.has("RANGE") && params.has("START_INDEX")) {
                    startIndex = params.getInt("START_INDEX");
                    range = params.getInt("RANGE") + startIndex - 1;
                }
                if (range > tempSortList.size()) {
                    range = tempSortList.size();
                }
                for (int i = startIndex - 1; i < range; i++) {
                    templatesJSONArr.put(tempSortList.get(i));
                }
            }
            templateJson.put("columnList", columnList);
            templateJson.put("templateList", templatesJSONArr);
            // The count is taken after the search and Windows filters but before paging, so it is
            // the number of matches, not the page size.
            templateJson.put("totalCount", tempSortList.size());
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred getting template data :: " + ex.getMessage());
        }
    }

    /**
     * Convenience overload that keeps disabled templates in the result; the primitive userId is
     * boxed for the main overload.
     */
    public static JSONArray getTemplateListJSON(long userId, JSONObject params) {
        return getTemplateListJSON(userId, params, true);
    }

    /**
     * Database-side variant of the template list: search, sort and range go into the query itself.
     * Names and descriptions are localized for the user's locale only after the rows come back.
     * Because the search criterion runs against the stored TEMPLATE_NAME column, it matches stored
     * text rather than translated names.
     */
    public static JSONArray getTemplateListJSON(Long userId, JSONObject params, Boolean includeDisabled) {
        JSONArray templatesJSONArr = new JSONArray();
        try {
            Long localeId = I18NUtil.getLocaleId(userId);
            ADSResourceBundle rb = I18N.getInstance().getBundle(I18NUtil.getLocale(localeId));
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, 1);
            if (!imWFInterface.isAdminUser(userId)) {
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), userId, 0);
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, 0));
                crit = crit.and(userCriteria);
            }
            // STATUS is compared with 2, the value updateTemplateStatus writes for any action
            // other than enable or delete.
            if (!includeDisabled) {
                crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 2, 1));
            }
            if (params.optBoolean("IS_SEARCH")) {
                String searchText = params.getString("SEARCH_TEXT");
                crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), searchText, 12));
            }
            String sortColumn = params.optString("SORT_COLUMN", "TEMPLATE_NAME");
            Boolean sortOrder = params.optBoolean("SORT_ORDER", true);
            // START_INDEX and RANGE go into the query's Range unchanged; both must be present for
            // paging to apply.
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
                boolean isWindows = (System.getProperty("os.name").toLowerCase().startsWith("windows"));
                Iterator it = templateDO.getRows("ADSIMDataTemplate");
                while (it.hasNext()) {
                    Row templateRow = (Row) it.next();
                    // Same Windows rule as getTemplateTableData: a row is kept on a Windows
                    // server, or when it is not a default template, or when it has no Windows
                    // block.
                    if ((isWindows || !(Boolean) templateRow.get("IS_DEFAULT") || !containsWindowsBlock((Long) templateRow.get("TEMPLATE_ID"))) && templateRow != null) {
                        JSONObject templateObj = new JSONObject();
                        templateObj.put("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                        templateObj.put("TEMPLATE_NAME", rb.getString((String) templateRow.get("TEMPLATE_NAME")));
                        templateObj.put("TEMPLATE_DESCRIPTION", rb.getString((String) templateRow.get("TEMPLATE_DESCRIPTION")));
                        templateObj.put("CREATED_BY", templateRow.get("CREATED_BY"));
                        templateObj.put("CREATED_ON", templateRow.get("CREATED_ON"));
                        templateObj.put("LAST_MODIFIED", templateRow.get("LAST_MODIFIED"));
                        templateObj.put("STATUS", templateRow.get("STATUS"));
                        templatesJSONArr.put(templateObj);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred template json :: " + ex.getMessage());
        }
        return templatesJSONArr;
    }

    /**
     * Loads the template table column definitions in ascending PRIORITY order. COLUMN_WIDTH is
     * turned into a CSS-style percentage, so a stored 25 becomes "25%". Failures return the
     * entries gathered so far.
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
            LOGGER.log(Level.INFO, "Exception Occurred columns for display :: " + ex.getMessage());
        }
        return columnList;
    }

    /**
     * Counts templates using only the delete-status criterion and the optional search text; unlike
     * the list methods, it adds no creator or admin restriction. It returns 0 on failure.
     */
    public static Long getTemplateCount(Long userId, JSONObject params) {
        Long totalCount = Long.valueOf(0);
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, 1);
            if (params.optBoolean("IS_SEARCH")) {
                String searchText = params.getString("SEARCH_TEXT");
                crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), searchText, 12));
            }
            totalCount = DBUtil.getCount("ADSIMDataTemplate", crit);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Error in getting total count :: " + ex.getMessage());
        }
        return totalCount;
    }

    /**
     * Builds one descriptor per input defined for a block type. With isForCache, the raw label,
     * default and help keys are kept and MAX_LEN_TEXT is left out; otherwise they are localized
     * with the default bundle. A non-null valueJson overrides each default by ATTRIBUTE_NAME, and
     * a missing attribute makes getString throw. That exception stops the loop and returns the
     * descriptors built so far.
     */
    public static JSONArray getBlockTypeInputs(Long blockTypeId, boolean isForCache, JSONObject valueJson) {
        JSONArray blockInputOption = new JSONArray();
        try {
            // No locale argument is given, so this bundle is the default one, not a per-user
            // bundle.
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMBlockTypeInput", new Criteria(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_ID"), blockTypeId, 0));
            Iterator it = dataObj.getRows("ADSIMBlockTypeInput");
            while (it.hasNext()) {
                JSONObject inputObj = new JSONObject();
                Row row = (Row) it.next();
                String value = "";
                if (row.get("DEFAULT_VALUE") != null) {
                    value = isForCache ? (String) row.get("DEFAULT_VALUE") : rb.getString((String) row.get("DEFAULT_VALUE"));
                }
                String attribName = (String) row.get("ATTRIBUTE_NAME");
                if (valueJson != null) {
                    value = valueJson.getString(attribName);
                }
                inputObj.put("ID", (Long) row.get("BLOCK_TYPE_INPUT_ID"));
                if (isForCache) {
                    inputObj.put("LABEL", (String) row.get("LABEL"));
                } else {
                    inputObj.put("LABEL", rb.getString((String) row.get("LABEL")));
                }
                inputObj.put("VALUE", value);
                inputObj.put("ATTRIB_NAME", attribName);
                inputObj.put("INPUT_TYPE", (String) row.get("INPUT_TYPE"));
                inputObj.put("IS_EDITABLE", (Boolean) row.get("IS_EDITABLE"));
                inputObj.put("IS_VISIBLE", (Boolean) row.get("IS_VISIBLE"));
                inputObj.put("IS_MANDATORY", (Boolean) row.get("IS_MANDATORY"));
                inputObj.put("MAX_LENGTH", (Integer) row.get("MAX_LENGTH"));
                inputObj.put("MIN_VALUE", (Integer) row.get("MIN_VALUE"));
                if (row.get("HELP_TEXT") != null) {
                    inputObj.put("HELP_TEXT", isForCache ? (String) row.get("HELP_TEXT") : rb.getString((String) row.get("HELP_TEXT")));
                }
                // Validation classes come from the linked validation table, plus validate-text for
                // mandatory non-numeric inputs; see getValidationIds.
                inputObj.put("VALIDATION_IDS", getValidationIds((Long) row.get("BLOCK_TYPE_INPUT_ID"), (Boolean) row.get("IS_MANDATORY")));
                if (!isForCache) {
                    // The message key is filled with the localized label and MAX_LENGTH, so
                    // MAX_LENGTH must be non-null here.
                    inputObj.put("MAX_LEN_TEXT", rb.handleGetObject("ads.incident_workflow.label_max_length", new String[]{rb.getString((String) row.get("LABEL")), row.get("MAX_LENGTH").toString()}));
                }
                // Passing a null bundle keeps option and macro labels as raw keys for the cached
                // copy.
                if (isForCache) {
                    inputObj.put("OPTIONS", getInputOptions((Long) row.get("BLOCK_TYPE_INPUT_ID"), null));
                    inputObj.put("MACROS", getInputMacros((Long) row.get("BLOCK_TYPE_INPUT_ID"), null));
                } else {
                    inputObj.put("OPTIONS", getInputOptions((Long) row.get("BLOCK_TYPE_INPUT_ID"), rb));
                    inputObj.put("MACROS", getInputMacros((Long) row.get("BLOCK_TYPE_INPUT_ID"), rb));
                }
                blockInputOption.put(inputObj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred getting block inputs :: " + ex.getMessage());
        }
        return blockInputOption;
    }

    /**
     * Returns the stored inputs of one data block, each merged with its input definition from the
     * joined table. VALUE and TEMPLATE_VALUE both receive the localized stored value. Failures
     * return the entries gathered so far.
     */
    public static JSONArray getBlockDataInput(Long dBlockId, ADSResourceBundle rb) {
        JSONArray blockInput = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDBlockInput"));
            query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table.getTable("ADSIMBlockTypeInput"), new String[]{"BLOCK_TYPE_INPUT_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, 1));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockId, 0);
            query.setCriteria(crit);
            DataObject dataBlockDO = CommonUtil.getPersistence().get(query);
            if (!dataBlockDO.isEmpty()) {
                Iterator it = dataBlockDO.getRows("ADSIMDBlockInput");
                while (it.hasNext()) {
                    Row dataBlockRow = (Row) it.next();
                    if (dataBlockRow != null) {
                        JSONObject dataBlockObj = new JSONObject();
                        dataBlockObj.put("VALUE", rb.getString((String) dataBlockRow.get("VALUE")));
                        dataBlockObj.put("TEMPLATE_VALUE", rb.getString((String) dataBlockRow.get("VALUE")));
                        // The matching definition row is picked from the DataObject already
                        // fetched, by BLOCK_TYPE_INPUT_ID, so no extra query runs per input.
                        Row row = dataBlockDO.getRow("ADSIMBlockTypeInput", new Criteria(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID"), (Long) dataBlockRow.get("BLOCK_TYPE_INPUT_ID"), 0));
                        dataBlockObj.put("ID", (Long) row.get("BLOCK_TYPE_INPUT_ID"));
                        dataBlockObj.put("ATTRIB_NAME", (String) row.get("ATTRIBUTE_NAME"));
                        dataBlockObj.put("LABEL", rb.getString((String) row.get("LABEL")));
                        dataBlockObj.put("VALIDATION_IDS", getValidationIds((Long) row.get("BLOCK_TYPE_INPUT_ID"), (Boolean) row.get("IS_MANDATORY")));
                        dataBlockObj.put("MAX_LEN_TEXT", rb.handleGetObject("ads.incident_workflow.label_max_length", new String[]{rb.getString((String) row.get("LABEL")), row.get("MAX_LENGTH").toString()}));
                        dataBlockObj.put("IS_EDITABLE", (Boolean) row.get("IS_EDITABLE"));
                        dataBlockObj.put("IS_VISIBLE", (Boolean) row.get("IS_VISIBLE"));
                        dataBlockObj.put("IS_MANDATORY", (Boolean) row.get("IS_MANDATORY"));
                        dataBlockObj.put("MAX_LENGTH", (Integer) row.get("MAX_LENGTH"));
                        dataBlockObj.put("MIN_VALUE", (Integer) row.get("MIN_VALUE"));
                        dataBlockObj.put("MACROS", getInputMacros((Long) row.get("BLOCK_TYPE_INPUT_ID"), rb));
                        if (row.get("HELP_TEXT") != null) {
                            dataBlockObj.put("HELP_TEXT", rb.getString((String) row.get("HELP_TEXT")));
                        }
                        blockInput.put(dataBlockObj);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getting data inputs :: " + ex.getMessage());
        }
        return blockInput;
    }

    /**
     * Returns the localized stored value for one input of one data block. It returns an empty
     * string when no row exists, the value is null, or the query fails.
     */
    public static String getTemplateValue(Long dBlockId, Long blockTypeInputId, ADSResourceBundle rb) {
        String value = new String();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDBlockInput"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDBlockInput", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockId, 0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSIMDBlockInput");
                if (row.get("VALUE") != null) {
                    value = rb.getString((String) row.get("VALUE"));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred get template value :: " + ex.toString());
        }
        return value;
    }

    /**
     * Lists selectable options for an input definition. A null bundle keeps LABEL as its raw key,
     * which is how getBlockTypeInputs builds the cached copy.
     */
    public static JSONArray getInputOptions(Long blockTypeInputId, ADSResourceBundle rb) {
        JSONArray options = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeInputOptions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlockTypeInputOptions", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, 0);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMBlockTypeInputOptions");
                while (it.hasNext()) {
                    JSONObject optObj = new JSONObject();
                    Row row = (Row) it.next();
                    if (rb == null) {
                        optObj.put("LABEL", (String) row.get("LABEL"));
                    } else {
                        optObj.put("LABEL", rb.getString((String) row.get("LABEL")));
                    }
                    optObj.put("VALUE", (String) row.get("VALUE"));
                    optObj.put("IS_SELECTED", (Boolean) row.get("IS_SELECTED"));
                    options.put(optObj);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred getting input options :: " + ex.toString());
        }
        return options;
    }

    /**
     * Lists macros for an input definition under lowercase title and value keys, unlike the
     * uppercase keys of getInputOptions. A null bundle keeps the raw label.
     */
    public static JSONArray getInputMacros(Long blockTypeInputId, ADSResourceBundle rb) {
        JSONArray options = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockTypeInputMacros"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlockTypeInputMacros", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, 0);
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
            LOGGER.log(Level.INFO, "Exception Occurred getting input macros :: " + ex.toString());
        }
        return options;
    }

    /**
     * Builds a space-separated list of validation class names that always starts with
     * validate-max-length, followed by each linked VALIDATION_TYPE_NAME. For example, with no
     * linked rows a mandatory input yields "validate-max-length validate-text" and an optional one
     * yields "validate-max-length". A mandatory input linked to validate-number yields
     * "validate-max-length validate-number".
     */
    public static String getValidationIds(Long blockTypeInputId, boolean isMandatory) {
        StringBuilder validationIds = new StringBuilder("validate-max-length");
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMBlockInputValidationIds"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMBlockInputValidationIds"), Table.getTable("ADSIMBlockInputVsValidationId"),
                    new String[]{"VALIDATION_ID"}, new String[]{"VALIDATION_ID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("ADSIMBlockInputVsValidationId", "BLOCK_TYPE_INPUT_ID"), blockTypeInputId, 0);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMBlockInputValidationIds");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    validationIds.append(" ").append((String) row.get("VALIDATION_TYPE_NAME"));
                }
            }
            // This is a substring check on the whole built string, so any linked name containing
            // "validate-number" also suppresses validate-text.
            if (!validationIds.toString().contains("validate-number")) {
                if (isMandatory) {
                    validationIds.append(" validate-text");
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred validation :: " + ex.getMessage());
        }
        return validationIds.toString();
    }

    /**
     * Stages one ADSIMDBlockInput row per key of inputJson into the caller's DataObject without
     * persisting it; the caller's later add or update writes them. Each key must parse as a
     * BLOCK_TYPE_INPUT_ID. A non-numeric key throws, which ends the loop but keeps the rows
     * already staged.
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
            LOGGER.log(Level.INFO, "Exception Occurred saving inputs :: " + ex.getMessage());
        }
    }

    /**
     * Returns ATTRIBUTE_NAME for one input definition id. A missing row or any error is logged and
     * leaves the empty string.
     */
    public static String getAttribName(Long inputTypeId) {
        String attribName = new String();
        try {
            I18N.getInstance().getBundle();
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMBlockTypeInput", new Criteria(Column.getColumn("ADSIMBlockTypeInput", "BLOCK_TYPE_INPUT_ID"), inputTypeId, 0));
            Row row = dataObj.getRow("ADSIMBlockTypeInput");
            attribName = (String) row.get("ATTRIBUTE_NAME");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception getting attrib name :: " + ex.getMessage());
        }
        return attribName;
    }

    /**
     * Returns a flat map of a data block's stored inputs with localized values. With isCopy, the
     * keys are BLOCK_TYPE_INPUT_ID strings, the form setDataBlockInput parses. Otherwise the keys
     * are the definition's ATTRIBUTE_NAME. It reads through a raw connection and DataSet instead
     * of a DataObject.
     */
    public static JSONObject getDataBlockInputJson(Long dBlockId, Boolean isCopy, ADSResourceBundle rb) {
        JSONObject blockInput = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDBlockInput"));
            query.addJoin(new Join(Table.getTable("ADSIMDBlockInput"), Table.getTable("ADSIMBlockTypeInput"), new String[]{"BLOCK_TYPE_INPUT_ID"}, new String[]{"BLOCK_TYPE_INPUT_ID"}, 1));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockId, 0));
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                if (isCopy) {
                    blockInput.put(dataSet.getValue("BLOCK_TYPE_INPUT_ID").toString(), rb.getString((String) dataSet.getValue("VALUE")));
                    continue;
                }
                blockInput.put((String) dataSet.getValue("ATTRIBUTE_NAME"), rb.getString((String) dataSet.getValue("VALUE")));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred datainput json :: " + ex.getMessage());
        } finally {
            // Runs on both success and failure, so the DataSet and the pooled connection are
            // released even when a row fails to localize.
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return blockInput;
    }

    /**
     * Returns each data block of a template with its localized name, id and stored inputs.
     * getBlockDataInput runs one query per block.
     */
    public static JSONArray getBlockDataForEdit(Long templateId, ADSResourceBundle rb) {
        JSONArray blockInput = new JSONArray();
        try {
            DataObject dataBlockDO = CommonUtil.getPersistence().get("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateId, 0));
            if (!dataBlockDO.isEmpty()) {
                Iterator it = dataBlockDO.getRows("ADSIMDataBlock");
                while (it.hasNext()) {
                    Row dataBlockRow = (Row) it.next();
                    if (dataBlockRow != null) {
                        Long dataBlockId = (Long) dataBlockRow.get("DATA_BLOCK_ID");
                        JSONObject dataBlockObj = new JSONObject();
                        dataBlockObj.put("NAME", rb.getString((String) dataBlockRow.get("DATA_BLOCK_NAME")));
                        dataBlockObj.put("ID", dataBlockId);
                        dataBlockObj.put("INPUT", getBlockDataInput(dataBlockId, rb));
                        blockInput.put(dataBlockObj);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred when getting block for edit :: " + ex.getMessage());
        }
        return blockInput;
    }

    /**
     * Reports whether the execution handler currently runs the template, and adds the
     * implementation's status message when it returns one. An exception prints its stack trace and
     * returns whatever keys were already set.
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
            ex.printStackTrace();
        }
        return returnJson;
    }

    /**
     * Overload that lists every credential type without passwords.
     */
    public static JSONArray getCredentialList(ADSResourceBundle rb) {
        return getCredentialList(rb, null, false);
    }

    /**
     * Builds one JSON per credential joined with its detail rows, optionally only for one
     * CRED_TYPE. With includePassword, the password and each detail parameter become top-level
     * keys and ADDITIONAL_DETAILS stays an empty array. Without it, the details go into
     * ADDITIONAL_DETAILS. NAME and DISPLAY_NAME appear only when a bundle is given, and USERNAME
     * falls back to an empty string.
     */
    public static JSONArray getCredentialList(ADSResourceBundle rb, String type, Boolean includePassword) {
        JSONArray credArr = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMCredentials"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMCredentials"), Table.getTable("ADSIMCredentialDetails"), new String[]{"CRED_ID"}, new String[]{"CRED_ID"}, 2));
            if (type != null) {
                query.setCriteria(new Criteria(Column.getColumn("ADSIMCredentials", "CRED_TYPE"), type, 0));
            }
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSIMCredentials");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    JSONObject credJson = new JSONObject();
                    credJson.put("TYPE", (String) row.get("CRED_TYPE"));
                    if (rb != null) {
                        credJson.put("NAME", rb.getString((String) row.get("CRED_NAME")));
                    }
                    if (row.get("USER_NAME") != null) {
                        credJson.put("USERNAME", (String) row.get("USER_NAME"));
                    } else {
                        credJson.put("USERNAME", "");
                    }
                    if (includePassword) {
                        credJson.put("PASSWORD", (String) row.get("PASSWORD"));
                    }
                    JSONArray additionalDetails = new JSONArray();
                    // Detail rows are filtered by CRED_ID inside the already fetched DataObject,
                    // so each credential gets only its own parameters.
                    Iterator it1 = dataObj.getRows("ADSIMCredentialDetails", new Criteria(Column.getColumn("ADSIMCredentialDetails", "CRED_ID"), (Long) row.get("CRED_ID"), 0));
                    while (it1.hasNext()) {
                        Row row1 = (Row) it1.next();
                        JSONObject json = new JSONObject();
                        if (includePassword) {
                            credJson.put((String) row1.get("PARAM_NAME"), (String) row1.get("PARAM_VALUE"));
                        } else {
                            if (rb != null) {
                                json.put("DISPLAY_NAME", rb.getString((String) row1.get("DISPLAY_NAME")));
                            }
                            json.put("PARAM_NAME", (String) row1.get("PARAM_NAME"));
                            json.put("PARAM_VALUE", (String) row1.get("PARAM_VALUE"));
                            additionalDetails.put(json);
                        }
                    }
                    credJson.put("ADDITIONAL_DETAILS", additionalDetails);
                    credArr.put(credJson);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred credentials :: " + ex.getMessage());
        }
        return credArr;
    }

    /**
     * Only the edit path writes anything; with isEdit false the call does nothing. It loads the
     * credential of the given type with its details and edits the first credential row found.
     * Username and password are passed through the implementation's decryptRequestString before
     * they are stored.
     */
    public static void addWFCredential(String type, String name, String userName, String password, Boolean isEdit, JSONArray additionalDetails) {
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
                    // Detail rows are matched only by PARAM_NAME. An unmatched name gives a null
                    // row, and the exception skips the final update, so none of the edits is
                    // saved.
                    Row r = dataObj.getRow("ADSIMCredentialDetails", new Criteria(Column.getColumn("ADSIMCredentialDetails", "PARAM_NAME"), details.getString("PARAM_NAME"), 0));
                    r.set("PARAM_VALUE", details.getString("PARAM_VALUE"));
                    dataObj.updateRow(r);
                }
                // A single update call writes the credential row and all changed detail rows
                // together.
                CommonUtil.getPersistence().update(dataObj);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred adding credetials :: " + ex.getMessage());
        }
    }

    /**
     * Returns the audit rows of one execution, newest AUDIT_ID first, under tableData. For
     * non-admin sessions the joins through the execution and its template limit results to
     * templates the current user created or default templates. Time formatting uses the session
     * passed in.
     */
    public static JSONObject getTemplateExecutionAudit(Long executionId, ADSResourceBundle rb, HttpSession session) {
        JSONObject executionJson = new JSONObject();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecutionAudit"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMExecutionAudit", "AUDIT_ID"), false));
            Criteria crit = new Criteria(Column.getColumn("ADSIMExecutionAudit", "EXECUTION_ID"), executionId, 0);
            if (!UserHandler.isAdmin()) {
                query.addJoin(new Join(Table.getTable("ADSIMExecutionAudit"), Table.getTable("ADSIMExecution"), new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, 2));
                query.addJoin(new Join(Table.getTable("ADSIMExecution"), Table.getTable("ADSIMDataTemplate"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
                Criteria userCriteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"), UserHandler.getUserId(), 0);
                userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"), true, 0));
                crit = crit.and(userCriteria);
            }
            query.setCriteria(crit);
            dataSet = relationalAPI.executeQuery(query, connection);
            JSONArray executionArr = new JSONArray();
            while (dataSet.next()) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("time", imWFInterface.formatDate((Long) dataSet.getValue("MODIFIED_TIME"), session));
                jsonObj.put("blockName", dataSet.getValue("BLOCK_NAME"));
                // The stored STATUS must be one of the table's codes 0 to 6 for a key to be found
                // before localization.
                jsonObj.put("statusReadable", rb.getString((String) execStatusVsReadableForm.get((Integer) dataSet.getValue("STATUS"))));
                jsonObj.put("status", dataSet.getValue("STATUS"));
                jsonObj.put("statusMessage", dataSet.getValue("STATUS_MSG"));
                executionArr.put(jsonObj);
            }
            executionJson.put("tableData", executionArr);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred Execution Audit :: " + ex.getMessage());
        } finally {
            DBUtil.safeClose(null, dataSet, null, null, connection);
        }
        return executionJson;
    }

    /**
     * Returns one page of executions for a template whose MODIFIED_TIME falls within the startDate
     * and endDate bounds, newest EXECUTION_ID first. A resultFilter of -1 keeps every status, and
     * startIndex or range at -1 turns paging off. totalCount reuses the same criteria without the
     * range, so it counts every matching execution, not just the page.
     */
    public static JSONObject getExecutionHistory(Long templateId, int startIndex, int range, Long startDate, Long endDate, ADSResourceBundle rb, int resultFilter, HttpSession session) {
        JSONObject executionJson = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMExecution", "TEMPLATE_ID"), templateId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"), startDate, 5));
            crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "MODIFIED_TIME"), endDate, 7));
            if (resultFilter != -1) {
                crit = crit.and(new Criteria(Column.getColumn("ADSIMExecution", "STATUS"), resultFilter, 0));
            }
            query.setCriteria(crit);
            if (startIndex != -1 && range != -1) {
                query.setRange(new Range(startIndex, range));
            }
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), false));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                JSONArray executionArr = new JSONArray();
                Iterator it = dataObj.getRows("ADSIMExecution");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    if (row != null) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("executionId", row.get("EXECUTION_ID"));
                        jsonObj.put("time", imWFInterface.formatDate((Long) row.get("MODIFIED_TIME"), session));
                        jsonObj.put("inputName", row.get("INPUT_NAME"));
                        jsonObj.put("status", row.get("STATUS"));
                        jsonObj.put("statusReadable", rb.getString((String) execStatusVsReadableForm.get((Integer) row.get("STATUS"))));
                        executionArr.put(jsonObj);
                    }
                }
                executionJson.put("tableData", executionArr);
            } else {
                executionJson.put("tableData", new JSONArray());
            }
            executionJson.put("totalCount", DBUtil.getCount("ADSIMExecution", crit));
        } catch (Exception ex) {
            ex.printStackTrace();
            LOGGER.log(Level.INFO, "Exception Occurred Execution History :: " + ex.getMessage());
        }
        return executionJson;
    }

    /**
     * Builds one DataObject holding the template row, its block rows, each block's input rows and
     * the link rows, then persists them with a single add. Blocks are staged before links because
     * temp maps each client-side block id to the new DATA_BLOCK_ID, and that map is handed to
     * every link's addRow. The template is audited with change type 0.
     */
    public static void saveIMDataTemplate(IMDataTemplate templateObj, Long userId) {
        try {
            DataObject templateDO = CommonUtil.getPersistence().constructDataObject();
            Row row = templateObj.addRow();
            templateDO.addRow(row);
            // Runs before TEMPLATE_ID is read on the next line, so the template row carries its
            // generated key and the child rows can reference it.
            DataAccess.fillGeneratedValues(templateDO);
            Long templateId = (Long) row.get("TEMPLATE_ID");
            JSONObject temp = new JSONObject();
            ArrayList<IMDBlock> imDataBlockList = templateObj.getDBlockList();
            for (int i = 0; i < imDataBlockList.size(); i++) {
                IMDBlock imDBlock = imDataBlockList.get(i);
                row = imDBlock.addRow(templateId);
                templateDO.addRow(row);
                setDataBlockInput(row.get("DATA_BLOCK_ID"), imDBlock.getInputDetails(), templateDO);
                temp.put(imDBlock.getDBlockId().toString(), row.get("DATA_BLOCK_ID"));
            }
            ArrayList<IMDLink> imDataLinkList = templateObj.getDLinkList();
            for (int i = 0; i < imDataLinkList.size(); i++) {
                IMDLink imDLink = imDataLinkList.get(i);
                row = imDLink.addRow(templateId, temp);
                templateDO.addRow(row);
            }
            CommonUtil.getPersistence().add(templateDO);
            auditTemplate(templateId, 0, userId);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred saving template :: " + ex.getMessage());
        }
    }

    /**
     * Loads the template with its blocks, block inputs and links in one joined DataObject, then
     * applies the submitted data. Block rows are removed by a criterion comparing DATA_BLOCK_ID
     * with the submitted id list. All link rows are removed, and input rows are removed by a
     * criterion on the same list. Submitted blocks still present are updated in place, the rest
     * are added, inputs and links are staged again, and everything is written in one update.
     */
    public static void updateIMDataTemplate(JSONObject templateData, Long userId, boolean isOverwrite) {
        try {
            IMDataTemplate templateObj = new IMDataTemplate(templateData);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSIMDataBlock"), Table.getTable("ADSIMDBlockInput"), new String[]{"DATA_BLOCK_ID"}, new String[]{"DATA_BLOCK_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataLink"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateObj.getTemplateId(), 0);
            query.setCriteria(crit);
            // templateData must carry imDBlockArray with a dBlockId in each entry, or getJSONArray
            // and getLong throw and nothing is changed.
            JSONArray imDBlockArray = templateData.getJSONArray("imDBlockArray");
            ArrayList<Long> dBlockIdList = new ArrayList<>();
            for (int i = 0; i < imDBlockArray.length(); i++) {
                dBlockIdList.add(imDBlockArray.getJSONObject(i).getLong("dBlockId"));
            }
            Criteria delCriteria = new Criteria(Column.getColumn("ADSIMDataBlock", "TEMPLATE_ID"), templateObj.getTemplateId(), 0);
            delCriteria = delCriteria.and(new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"), dBlockIdList.toArray(new Long[0]), 9));
            DataObject templateDO = CommonUtil.getPersistence().get(query);
            templateDO.deleteRows("ADSIMDataBlock", delCriteria);
            templateDO.deleteRows("ADSIMDataLink", new Criteria(Column.getColumn("ADSIMDataLink", "TEMPLATE_ID"), templateObj.getTemplateId(), 0));
            templateDO.deleteRows("ADSIMDBlockInput", new Criteria(Column.getColumn("ADSIMDBlockInput", "DATA_BLOCK_ID"), dBlockIdList.toArray(new Long[0]), 8));
            // The loaded DataObject is handed to the template object so its own row can be changed
            // before the block rows are processed.
            templateObj.updateTemplate(templateDO);
            ArrayList<IMDBlock> imDataBlockList = templateObj.getDBlockList();
            Row row = null;
            JSONObject temp = new JSONObject();
            JSONArray blockInputArray = new JSONArray();
            dBlockIdList = new ArrayList<>();
            for (int i = 0; i < imDataBlockList.size(); i++) {
                IMDBlock imDBlock = imDataBlockList.get(i);
                // A block found in the loaded DataObject is updated in place, and its inputs are
                // reported to the implementation only when isOverwrite is set. A block not found
                // is added, and its inputs are always reported.
                row = templateDO.getRow("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"), imDBlock.getDBlockId(), 0));
                if (row != null) {
                    imDBlock.updateRow(row);
                    templateDO.updateRow(row);
                    // The list is rebuilt here to hold only blocks that already existed, which is
                    // what updateIMWFInputs receives.
                    dBlockIdList.add((Long) row.get("DATA_BLOCK_ID"));
                    if (isOverwrite) {
                        JSONObject dataBlockObj = new JSONObject();
                        dataBlockObj.put("ID", row.get("DATA_BLOCK_ID"));
                        dataBlockObj.put("INPUT", imDBlock.getInputDetails());
                        blockInputArray.put(dataBlockObj);
                    }
                } else {
                    row = imDBlock.addRow(templateObj.getTemplateId());
                    templateDO.addRow(row);
                    JSONObject dataBlockObj = new JSONObject();
                    dataBlockObj.put("ID", row.get("DATA_BLOCK_ID"));
                    dataBlockObj.put("INPUT", imDBlock.getInputDetails());
                    blockInputArray.put(dataBlockObj);
                }
                // Inputs are staged again for every block, existing or new, so each one gets a
                // full fresh set of input rows.
                setDataBlockInput(row.get("DATA_BLOCK_ID"), imDBlock.getInputDetails(), templateDO);
                temp.put(imDBlock.getDBlockId().toString(), row.get("DATA_BLOCK_ID"));
            }
            // Links are always rebuilt from scratch through temp, which maps client-side block ids
            // to stored DATA_BLOCK_IDs.
            ArrayList<IMDLink> imDataLinkList = templateObj.getDLinkList();
            for (int i = 0; i < imDataLinkList.size(); i++) {
                IMDLink imDLink = imDataLinkList.get(i);
                row = imDLink.addRow(templateObj.getTemplateId(), temp);
                templateDO.addRow(row);
            }
            // The update persists every delete, change and add at once. The audit (change type 4)
            // and the implementation call run only if it succeeded, since a failure jumps to the
            // catch block.
            CommonUtil.getPersistence().update(templateDO);
            auditTemplate(templateObj.getTemplateId(), 4, userId);
            imWFInterface.updateIMWFInputs(templateObj.getTemplateId(), blockInputArray, dBlockIdList, isOverwrite);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred updating template :: " + ex.getMessage());
        }
    }

    /**
     * Returns true only when the template exists with exactly the given STATUS; errors count as
     * false.
     */
    public static Boolean getTemplateStatus(Long templateId, int status) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), status, 0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Maps action to a template status: "enable" to 1, "delete" to 3, and anything else to 2 with
     * the disabled message. With isConfirm, a running task is interrupted first; if that fails, an
     * error is returned and the status is left unchanged. On success, sSTATUS holds an i18n key
     * rather than localized text. On failure, eSTATUS holds the raw exception message.
     */
    public static JSONObject updateTemplateStatus(JSONObject params, ADSResourceBundle rb) {
        JSONObject status = new JSONObject();
        try {
            String action = params.getString("action");
            Long templateId = params.getLong("templateId");
            int templateStatus = 2;
            String sSTATUS = "ads.incident_workflow.successfully_disabled";
            if (params.optBoolean("isConfirm")) {
                // USER_ID must be present in params; it is also used to audit the change below.
                if (!IMExecutionHandler.getInstance().interruptTask(templateId, params.getLong("USER_ID"))) {
                    status.put("eSTATUS", rb.getString("ads.incident_workflow.error_occured"));
                    return status;
                }
            }
            if (action.equals("enable")) {
                templateStatus = 1;
                sSTATUS = "ads.incident_workflow.successfully_enabled";
            } else if (action.equals("delete")) {
                templateStatus = 3;
                sSTATUS = "ads.incident_workflow.successfully_deleted";
                LOGGER.log(Level.INFO, "Workflow template delete :: " + templateId);
            }
            DataObject templateDO = CommonUtil.getPersistence().get("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
            Row row = templateDO.getRow("ADSIMDataTemplate");
            row.set("STATUS", templateStatus);
            templateDO.updateRow(row);
            CommonUtil.getPersistence().update(templateDO);
            // The audit change type equals the new status value, so audits hold 1, 2 or 3 here,
            // next to 0 for create and 4 for update.
            auditTemplate(templateId, templateStatus, params.getLong("USER_ID"));
            status.put("sSTATUS", sSTATUS);
        } catch (Exception ex) {
            // JSONObject.put can itself throw, so setting the error message needs its own guard.
            try {
                status.put("eSTATUS", ex.getMessage());
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while setting error message.");
            }
            LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
        }
        return status;
    }

    /**
     * Appends one ADSIMTemplateAudit row stamped with the current time. A failure is only logged,
     * so the caller's template change stays persisted even without an audit row.
     */
    public static void auditTemplate(Long templateId, int changeType, Long userId) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("ADSIMTemplateAudit");
            row.set("TEMPLATE_ID", templateId);
            row.set("CHANGE_TYPE", changeType);
            row.set("MODIFIED_BY", userId);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
        }
    }

    /**
     * Class-level synchronized, like auditExecutionCompleted, so execution rows are not created
     * and updated at the same time. It inserts an execution at STATUS 1, read as the "executing"
     * key, then queues an IMExecuteTemplateAction on the handler under the new id. It returns 0
     * when the insert or the queueing fails.
     */
    public static synchronized Long executeWorkflow(Long templateId, String inputName, HashMap inputDetails) {
        Long executionId = 0L;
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
            // The generated key is read from the row after add, so the task and the caller get the
            // stored EXECUTION_ID.
            executionId = (Long) row.get("EXECUTION_ID");
            IMExecuteTemplateAction task = new IMExecuteTemplateAction(templateId, executionId, inputDetails);
            IMExecutionHandler.getInstance().addTask(task, executionId, templateId);
        } catch (Exception ex) {
            String message = ex.getMessage();
            // Some exceptions, such as NullPointerException, have a null message, so toString is
            // logged instead to keep the exception type.
            if (message == null) {
                message = ex.toString();
            }
            LOGGER.log(Level.INFO, "Exception Occurred in init workflow execution :: " + message);
        }
        return executionId;
    }

    /**
     * Overwrites the status, message and time of an existing execution. A missing execution makes
     * getRow return null, and the exception is only logged.
     */
    public static synchronized void auditExecutionCompleted(Long executionId, int status, String statusMessage) {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, 0));
            Row row = dataObj.getRow("ADSIMExecution");
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            row.set("STATUS", status);
            row.set("STATUS_MSG", statusMessage);
            dataObj.updateRow(row);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
        }
    }

    /**
     * Checks for an exact TEMPLATE_NAME match among templates, using the delete-status criterion.
     * The result starts at true, so a failed query reports the name as taken.
     */
    public static Boolean checkTemplateName(String templateName) {
        Boolean isExists = true;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, 1);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), templateName, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMDataTemplate", crit);
            if (dataObj.isEmpty()) {
                isExists = false;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
        }
        return isExists;
    }

    /**
     * Returns true when the template is found through the join with its data blocks. When
     * inputArray is given, each entry's DATA_BLOCK_ID must also match a block in that result; it
     * is parsed through toString, so numbers and numeric strings both work. Any error returns
     * false.
     */
    public static Boolean checkTemplateExists(Long templateId, JSONArray inputArray) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSIMDataTemplate"), Table.getTable("ADSIMDataBlock"), new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), 3, 1);
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (dataObj.isEmpty()) {
                return false;
            } else if (inputArray != null) {
                JSONObject input;
                for (int i = 0; i < inputArray.length(); i++) {
                    input = inputArray.getJSONObject(i);
                    Row row = dataObj.getRow("ADSIMDataBlock", new Criteria(Column.getColumn("ADSIMDataBlock", "DATA_BLOCK_ID"), Long.parseLong(input.get("DATA_BLOCK_ID").toString()), 0));
                    if (row == null) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred check in template :: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns status and statusReadable for an execution. statusReadable is the i18n key, not
     * localized text. The Properties object stays empty when the execution is not found.
     */
    public static Properties getExecutionStatus(Long executionId) {
        Properties props = new Properties();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMExecution"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, 0);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSIMExecution");
                props.put("status", (Integer) row.get("STATUS"));
                // Properties rejects null values, so a status with no table entry throws here, and
                // only "status" ends up in the result.
                props.put("statusReadable", (String) execStatusVsReadableForm.get((Integer) row.get("STATUS")));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception Occurred :: " + ex.getMessage());
        }
        return props;
    }

    /**
     * Parses a multipart request with commons-fileupload and writes each file part into the
     * folder, creating it if needed, under its base name. The result is "fileNotFound" when the
     * request has no parts, or "duplicate" with the path when a same-named file exists and the
     * check is on. Files from earlier parts in the loop are already written by then. Otherwise it
     * returns "success" with the path of the last file written. Parse and write errors propagate
     * to the caller.
     */
    public static JSONObject getLocalFilePath(HttpServletRequest request, File file, boolean isDuplicateFileCheck) throws Exception {
        JSONObject returnJson = null;
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        List listItems = upload.parseRequest(request);
        FileItem item;
        String fileName;
        File uploadedFile = null;
        if (!file.exists()) {
            file.mkdirs();
        }
        if (listItems.size() == 0) {
            returnJson = new JSONObject();
            returnJson.put("status", "fileNotFound");
            return returnJson;
        }
        for (Object listItem : listItems) {
            item = (FileItem) listItem;
            if (!item.isFormField()) {
                fileName = item.getName();
                // Some clients send a full Windows path. For example, "C:\docs\a.txt" is cut after
                // its last backslash to "a.txt", and the split below gives the same base name.
                if (fileName.contains("\\")) {
                    if (fileName.lastIndexOf("\\") != fileName.length()) {
                        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
                    }
                }
                String[] parts = fileName.split("\\\\");
                if (parts.length > 0) {
                    fileName = parts[parts.length - 1];
                }
                // keep only the base name so the upload stays inside the target folder
                fileName = new File(fileName).getName();
                uploadedFile = new File(file + File.separator + fileName);
                // Without the duplicate check, an existing file of the same name is overwritten by
                // item.write.
                if (uploadedFile.exists()) {
                    if (isDuplicateFileCheck) {
                        returnJson = new JSONObject();
                        returnJson.put("status", "duplicate");
                        returnJson.put("fileLocation", uploadedFile.getAbsolutePath());
                        return returnJson;
                    }
                }
                item.write(uploadedFile);
            }
        }
        returnJson = new JSONObject();
        returnJson.put("status", "success");
        returnJson.put("fileLocation", uploadedFile.getAbsolutePath());
        return returnJson;
    }

    /**
     * Delegates export to the workflow implementation and returns its string unchanged; exceptions
     * are not caught here.
     */
    public static String exportAction(JSONObject details) {
        return imWFInterface.exportAction(details);
    }

	/**
	 * Lets the workflow implementation write the download straight to the servlet response.
	 */
	public static void downloadFile(HttpServletRequest request, HttpServletResponse response) {
		imWFInterface.downloadFile(request, response);
	}

    /**
     * Delegates email body construction to the workflow implementation, passing the message and
     * mail properties through.
     */
    public static String getEmailBody(String message, JSONObject mailProps) {
        return imWFInterface.getEmailBody(message, mailProps);
    }
    
    /**
     * Marks every execution still at STATUS 1 (executing) as 6, which the status table reads as
     * the interrupted key. The time is set to now and the interrupted help text is used as the
     * message. All rows are written in one update.
     */
    public static void stopIncidentWorkflows()
    {
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "STATUS"), 1, 0));
            if(!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSIMExecution");
                while(it.hasNext())
                {
                    Row row = (Row) it.next();
                    row.set("MODIFIED_TIME", System.currentTimeMillis());
                    row.set("STATUS", 6);
                    row.set("STATUS_MSG", "ads.incident_workflow.help_text.exec_interrupted");
                    dataObj.updateRow(row);
                }
            }
            // The update runs even when no execution matched, so an empty DataObject is passed to
            // the persistence layer.
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception ex)
        {
            LOGGER.log(Level.INFO, "Exception Occurred stopping workflows :: " + ex.getMessage());
        }
    }
}

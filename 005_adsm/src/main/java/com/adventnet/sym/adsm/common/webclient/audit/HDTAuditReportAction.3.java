package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuditUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditReportAction extends DispatchAction {
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    // Report ids of audit entries that record an object creation
    static String[] creationIds = {"6001", "6002", "2006", "5004", "10015"};

    /**
     * Collects details of the audit entries for one object, joining details to objects on
     * AUDIT_ID. When fetchArchiveData is true, the archive tables suffixed with archiveTime are
     * read instead. A null objectId applies no criteria, so every joined row is scanned. On any
     * error the partly filled table is returned, never null.
     */
    public static Hashtable checkCreateAction(Long objectId, boolean fetchArchiveData, Long archiveTime) {
        Hashtable details = new Hashtable();
        Connection connection = null;
        DataSet dataSet = null;
        boolean hasRequestIdColumn = false;
        boolean hasAuthtokenUsedColumn = false;
        try {
            String detailsTable = fetchArchiveData ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";
            String objsTable = fetchArchiveData ? "ADSMAuditObjs_" + archiveTime : "ADSMAuditObjs";
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(detailsTable);
            SelectQuery sq = new SelectQueryImpl(Table.getTable(detailsTable));
            sq.addSelectColumn(Column.getColumn(detailsTable, "REPORT_ID"));
            sq.addSelectColumn(Column.getColumn(detailsTable, "AUDIT_ID"));
            sq.addSelectColumn(Column.getColumn(detailsTable, "MODULE_NAME"));
            // REQUEST_ID and AUTHTOKEN_USED are selected only if the table defines them, because
            // archive tables may lack these columns. The flags guard the reads further down.
            if (tableDef.hasColumn("REQUEST_ID")) {
                hasRequestIdColumn = true;
                sq.addSelectColumn(Column.getColumn(detailsTable, "REQUEST_ID"));
            }
            if (tableDef.hasColumn("AUTHTOKEN_USED")) {
                hasAuthtokenUsedColumn = true;
                sq.addSelectColumn(Column.getColumn(detailsTable, "AUTHTOKEN_USED"));
            }
            sq.addSelectColumn(Column.getColumn(objsTable, "USER_INDEX"));
            sq.addSelectColumn(Column.getColumn(objsTable, "OBJECT_DOMAIN"));
            sq.addSelectColumn(Column.getColumn(objsTable, "TEMPLATE_CATEGORY_ID"));
            sq.addSelectColumn(Column.getColumn(objsTable, "FOLDER_INDEX"));
            sq.addSelectColumn(Column.getColumn(objsTable, "IS_WORKFLOW_MODE"));
            Criteria crit = null;
            // Join type 2 is used on AUDIT_ID between the details and objects tables.
            Join join = new Join(Table.getTable(detailsTable), Table.getTable(objsTable), new String[]{"AUDIT_ID"},
                    new String[]{"AUDIT_ID"}, 2);
            if (objectId != null) {
                crit = new Criteria(Column.getColumn(objsTable, "OBJECT_ID"), objectId, 0);
            }
            sq.addJoin(join);
            sq.setCriteria(crit);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                String reportId = dataSet.getValue("REPORT_ID").toString();
                if (reportId != null) {
                    details.put("REPORT_ID", new Integer(reportId));
                }
                String domainName = dataSet.getValue("OBJECT_DOMAIN").toString();
                if (reportId != null) {
                    details.put("OBJECT_DOMAIN", domainName);
                }
                // The user, audit id and template category are taken only from rows whose report
                // id is one of the creation ids. The other keys are overwritten by each row, so
                // the last row read wins.
                for (int i = 0; i < creationIds.length; i++) {
                    if (creationIds[i].equals(reportId)) {
                        details.put("USER_INDEX", (Long) dataSet.getValue("USER_INDEX"));
                        details.put("AUDIT_ID", (Long) dataSet.getValue("AUDIT_ID"));
                        if (dataSet.getValue("TEMPLATE_CATEGORY_ID") != null) {
                            details.put("TEMPLATE_CATEGORY_ID", (Long) dataSet.getValue("TEMPLATE_CATEGORY_ID"));
                        }
                    }
                }
                Long folderIndex = (Long) dataSet.getValue("FOLDER_INDEX");
                if (folderIndex != null) {
                    details.put("FOLDER_INDEX", folderIndex);
                }
                Boolean isWorkFlow = (Boolean) dataSet.getValue("IS_WORKFLOW_MODE");
                if (isWorkFlow != null) {
                    details.put("IS_WORKFLOW_MODE", isWorkFlow);
                }
                String moduleName = (String) dataSet.getValue("MODULE_NAME");
                if (moduleName != null) {
                    details.put("MODULE_NAME", moduleName);
                }
                Long requestId = null;
                String authTokenUsed = "";
                if (hasRequestIdColumn) {
                    requestId = (Long) dataSet.getValue("REQUEST_ID");
                }
                if (hasAuthtokenUsedColumn && dataSet.getValue("AUTHTOKEN_USED") != null) {
                    authTokenUsed = dataSet.getValue("AUTHTOKEN_USED").toString();
                }
                if (requestId != null) {
                    details.put("REQUEST_ID", requestId);
                }
                if (authTokenUsed != null && !authTokenUsed.isEmpty()) {
                    details.put("AUTHTOKEN_USED", authTokenUsed);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return details;
        } finally {
            // The data set and connection are closed on every path, including the early return
            // from the catch block.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return details;
    }

    /**
     * Maps each archive name to a table of its column values. The column list is taken from the
     * first row and reused for all rows. A null DataObject gives an empty table.
     */
    private static Hashtable getMountedArchiveDetails(DataObject dataObj) throws Exception {
        Hashtable archiveTable = new Hashtable();
        if (dataObj != null) {
            Row row = dataObj.getFirstRow("ADSMAuditArchive");
            List colNameList = row.getColumns();
            Iterator rowItr = dataObj.getRows("ADSMAuditArchive");
            while (rowItr.hasNext()) {
                row = (Row) rowItr.next();
                Hashtable archiveDetails = new Hashtable();
                Iterator colItr = colNameList.iterator();
                while (colItr.hasNext()) {
                    String colName = (String) colItr.next();
                    archiveDetails.put(colName, row.get(colName));
                }
                archiveTable.put((String) row.get("ARCHIVE_NAME"), archiveDetails);
            }
        }
        return archiveTable;
    }

    /**
     * Writes the audit report page settings as JSON. If the user lacks the audit permission, only
     * isAuthorized=false is sent.
     */
    public void getAuditReportSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject auditObj = new JSONObject();
            Boolean isAuthorized = ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ID);
            auditObj.put("isAuthorized", isAuthorized);
            if (isAuthorized) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                ArrayList techList = AuditUtil.getHelpDeskTechnicians(loginId);
                Map<String, Object> filterPref = ADMPUserPreferencesCacheHandler.getInstance()
                        .getFilterPrefForTab(loginId, "delegation");
                JSONArray techArray = new JSONArray();
                JSONObject technicianDetails = new JSONObject();
                for (int index = 0; index < techList.size(); index++) {
                    Properties prop = (Properties) techList.get(index);
                    // Without the permission to see all audit data, the user's own entry is
                    // returned separately as technicianDetails and left out of the selectable
                    // list. With that permission, everyone, including the user, is listed.
                    if (!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA)
                            && loginId.equals(prop.get("LOGIN_ID"))) {
                        technicianDetails.put("LOGIN_ID", prop.get("LOGIN_ID"));
                        technicianDetails.put("DOMAINNAME", prop.get("DOMAINNAME"));
                        technicianDetails.put("FULL_NAME", rb.getString((String) prop.get("FULL_NAME")));
                    } else {
                        JSONObject techObj = new JSONObject();
                        techObj.put("label", prop.get("FULL_NAME"));
                        techObj.put("value", prop.get("LOGIN_ID"));
                        techArray.put(techObj);
                    }
                }
                auditObj.put("technicianList", techArray);
                auditObj.put("technicianDetails", technicianDetails);
                auditObj.put("auditNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId, "AuditReport"));
                JSONObject reportInputJson = new JSONObject();
                ReportInputUtil.fillReportInputs(Integer.valueOf(7003), reportInputJson);
                JSONObject dateDetails = (JSONObject) (JSONObject) reportInputJson.getJSONArray("inputComponents")
                        .get(0);
                // Apply the user's saved filter preferences over the default date inputs
                if (!filterPref.isEmpty()) {
                    JSONObject dateDetailsData = dateDetails.getJSONObject("data");
                    for (String filterPrefKey : filterPref.keySet()) {
                        switch (filterPrefKey) {
                            case "dateCriteriaId":
                                {
                                    dateDetailsData.put("dateCriteriaId", filterPref.get("dateCriteriaId"));
                                    continue;
                                }
                            case "dateLabel":
                                {
                                    dateDetailsData.put("dateLable", filterPref.get("dateLabel"));
                                    continue;
                                }
                            case "startDate":
                                {
                                    dateDetailsData.put("startDate", filterPref.get("startDate"));
                                    continue;
                                }
                            case "endDate":
                                {
                                    dateDetailsData.put("endDate", filterPref.get("endDate"));
                                    continue;
                                }
                            case "selectedTechnicians":
                                {
                                    // The selected technicians are sent back together with their
                                    // display details from getTechnicianCN.
                                    ArrayList<Long> selTechLoginIds = (ArrayList) filterPref.get("selectedTechnicians");
                                    auditObj.put("selectedTechnicians", selTechLoginIds);
                                    auditObj.put("selTechDetails", getTechnicianCN(selTechLoginIds));
                                    continue;
                                }
                            default:
                                continue;
                        }
                    }
                    dateDetails.put("data", dateDetailsData);
                }
                auditObj.put("dateDetails", dateDetails);
                JSONObject archiveReportInputJson = new JSONObject();
                // Report input 7007 supplies the date inputs for the archive view. Its first input
                // component is sent as-is.
                ReportInputUtil.fillReportInputs(Integer.valueOf(7007), archiveReportInputJson);
                auditObj.put("archiveDateDetails",
                        (JSONObject) (JSONObject) archiveReportInputJson.getJSONArray("inputComponents").get(0));
                auditObj.put("archiveSettings", getArchiveSettings());
                boolean hidePassword = PasswordUtil.getHidePasswordValue();
                boolean savePassword = PasswordUtil.getSavePasswordValue();
                // The password is hidden when hiding is enabled or when saving passwords is
                // disabled.
                if (hidePassword || !savePassword) {
                    hidePassword = true;
                }
                auditObj.put("hidePassword", hidePassword);
                auditObj.put("isScheduleReportEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_SCHEDULE_REPORT_ID));
                auditObj.put("isViewArchiveEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_VIEW_ARCHIVE_ID));
                auditObj.put("isArchiveSettingEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ARCHIVE_SETTING_ID));
                auditObj.put("isAllowAllAuditDataEnable",
                        ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.AUDIT_ACTION_ALLOW_ALL_AUDIT_DATA));
                auditObj.put("isExportAuditEnabled", PrivacyHandler.getInstance().isExportAuditEnabled());
            }
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(auditObj.toString());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the WHERE criteria for an audit report from the search box input, combined with the
     * domains the user may see.
     */
    public static Criteria getCriteria(HttpServletRequest request, JSONObject params, ArrayList attributeList,
            AdventNetResourceBundle rb, ArrayList<String> authorizedDomainNamesList, String objsTable,
            boolean isArchive, Long archiveTime, HashSet selColNameList) {
        HttpSession session = request.getSession();
        Criteria crit = null;
        try {
            ADMPAuthObject authObj = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            // Comparator 8 limits rows to objects whose domain is in the authorized list.
            // getOtherAppCriteria may then extend or replace that condition.
            Criteria domainCriteria = new Criteria(Column.getColumn(objsTable, "OBJECT_DOMAIN"),
                    authorizedDomainNamesList.toArray(), 8);
            domainCriteria = getOtherAppCriteria(authObj, domainCriteria, objsTable);
            if (params.has("searchProp")) {
                JSONObject searchObj = params.getJSONObject("searchProp");
                for (int index = 0; index < attributeList.size(); index++) {
                    Properties obj = (Properties) attributeList.get(index);
                    String colName = (String) obj.get("ATTRIB_COLUMN_NAME");
                    // For an archive, each attribute's table name gets the archive time as a
                    // suffix. For example, ADSMAuditDetails with time 1700 becomes
                    // ADSMAuditDetails_1700.
                    String tableName = isArchive ? obj.getProperty("TABLE_NAME") + "_" + archiveTime
                            : obj.getProperty("TABLE_NAME");
                    // Only columns present in both the search input and the selected column set
                    // are filtered. Empty search strings add no condition.
                    if (searchObj.has(colName) && selColNameList.contains(colName)) {
                        String value = searchObj.getString(colName);
                        if (value != null && value.length() > 0) {
                            // Wildcard characters typed by the user are escaped first, so only the
                            // "*" added below acts as a pattern.
                            value = DBUtil.escapeDBWildChars(value);
                            Criteria nestedCrit = null;
                            if (colName.equalsIgnoreCase("ACTION_CATEGORY")) {
                                // ACTION_CATEGORY is matched exactly, with comparator 0. Every
                                // other column is matched as a substring, wrapping the value in
                                // "*" with comparator 2.
                                nestedCrit = new Criteria(Column.getColumn(tableName, colName), value, 0);
                            } else {
                                nestedCrit = new Criteria(Column.getColumn(tableName, colName), "*" + value + "*", 2);
                            }
                            // Also match the localized text, or the other i18n key used for the same action
                            if (tableName.startsWith("ADSMAuditDetails") && colName.equalsIgnoreCase("ACTION_NAME")) {
                                // An action name search on the details table also matches the
                                // localized text from the resource bundle. Two action keys, unlock
                                // users and reset password, each have two i18n keys for the same
                                // action, so the search is widened to the partner key instead. For
                                // example, searching "o365.mgmt.task.name.reset_password" also
                                // matches rows holding
                                // "admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd".
                                if (!value.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users")
                                        && !value.equalsIgnoreCase("admp.reports.report_actions.create_request.options.unlock_users")) {
                                    if (!value.equalsIgnoreCase("o365.mgmt.task.name.reset_password")
                                            && !value.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd")) {
                                        nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                                "*" + rb.getString(value) + "*", 2));
                                    } else {
                                        value = value.equalsIgnoreCase("o365.mgmt.task.name.reset_password")
                                                ? "admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd"
                                                : "o365.mgmt.task.name.reset_password";
                                        nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                                "*" + value + "*", 2));
                                    }
                                } else {
                                    value = value.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.unlock_users")
                                            ? "admp.reports.report_actions.create_request.options.unlock_users"
                                            : "admp.deleg.hdt_deleg.cre_role.action_name.unlock_users";
                                    nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                            "*" + value + "*", 2));
                                }
                            }
                            // This block reads value after the action name block may have swapped
                            // it to a partner key. That only happens when the column is
                            // ACTION_NAME, so for ACTION_CATEGORY value is still the escaped
                            // search text. The two Google category keys are paired the same way as
                            // the action keys.
                            if (tableName.startsWith("ADSMAuditDetails") && colName.equalsIgnoreCase("ACTION_CATEGORY")) {
                                if (!value.equalsIgnoreCase("admp.mgmt.user_mgmt.cre_template.heading_google_apps")
                                        && !value.equalsIgnoreCase("admp.deleg.hdt_deleg.rmp.Google_Workspace")) {
                                    nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                            "*" + rb.getString(value) + "*", 2));
                                } else {
                                    value = value.equalsIgnoreCase("admp.mgmt.user_mgmt.cre_template.heading_google_apps")
                                            ? "admp.deleg.hdt_deleg.rmp.Google_Workspace"
                                            : "admp.mgmt.user_mgmt.cre_template.heading_google_apps";
                                    nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                            "*" + value + "*", 2));
                                }
                            }
                            // The module name is matched both as stored and as its localized
                            // bundle text.
                            if (tableName.startsWith("ADSMAuditDetails") && colName.equalsIgnoreCase("MODULE_NAME")) {
                                nestedCrit = nestedCrit.or(new Criteria(Column.getColumn(tableName, colName),
                                        "*" + rb.getString(value) + "*", 2));
                            }
                            // Per-column conditions are ANDed, so a row must satisfy every column
                            // searched.
                            if (crit == null) {
                                crit = nestedCrit;
                            } else {
                                crit = crit.and(nestedCrit);
                            }
                        }
                    }
                }
            }
            // The domain restriction is always applied last. With no search conditions it is the
            // whole criteria. If an exception is thrown before this point, the method returns
            // whatever crit held then, which may be null.
            if (crit == null) {
                crit = domainCriteria;
            } else {
                crit = crit.and(domainCriteria);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return crit;
    }
}

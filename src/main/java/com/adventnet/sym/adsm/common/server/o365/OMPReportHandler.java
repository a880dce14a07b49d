/*
 * Adjusts Office 365 report queries so their rows can be joined to on-premises AD user and group
 * tables, limited to the OUs or domains a login may see, and kept in step with AD user report
 * syncs. modifyQuery drives everything: it reads the tenant's source-anchor settings and the
 * report's object details, decides from the request JSON whether an AD join is needed, builds a
 * join criteria on the logical join column, then adds one join per configured table and, when AD
 * domains were picked, an inactivity criteria. For dir-sync accounts and the listed report names,
 * checkADUserReportSync starts per-domain report syncs on a real-time call and makes a later
 * non-real-time call wait for them. The pending sync keys are shared between calls through a
 * login-to-account-to-report map held in O365InfoCache.
 */
package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.o365.server.query.ReportQuery;
import com.calvodex.o365.server.reports.ReportInterceptor;
import com.calvodex.o365.server.reports.handler.AttributeHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ReportInterceptor and overrides modifyQuery; apart from the fixed report-name list it
 * keeps no instance state, so the sync bookkeeping shared between calls lives in O365InfoCache.
 */
public class OMPReportHandler extends ReportInterceptor {

    /**
     * Report names that, for dir-sync enabled accounts, make modifyQuery run checkADUserReportSync
     * first. Matching goes through Arrays.asList(...).contains on the REPORT_NAME value, so it is
     * exact and case-sensitive.
     */
    private String reportNames[] = {
            "ALL_USERS",
            "NEVER_LOGGED_ON_EXCHANGE_USERS",
            "MAILBOX_LITIGATION_HOLD",
            "LICENSED_USERS",
            "UNLICENSED_USERS",
            "UNLICENSED_USERS",
            "MFA_ENABLED_USERS",
            "MFA_DISABLED_USERS",
            "PASSWORD_SOON_EXPIRES",
            "OWA_LOGON_USERS",
            "GROUP_MEMBERS",
            "INACTIVE_USERS",
            "INACTIVE_USERS_REPORT",
            "O365_USERS_LOGON_REPORT"
    };

    /**
     * Returns true on every path that does not throw; its effect is the joins and criteria added
     * to the passed query in place. The early returns leave the query untouched when the tenant
     * has no WAAD tenant id or the report type has no usable object-details row.
     */
    @Override
    public boolean modifyQuery(Long o365AccountId, Long userId, String reportType, JSONObject ouFilterDetails, ReportQuery query) throws Exception {
        try {
            // The OMP account id is mapped to its WAAD account, whose tenant id keys the
            // delegation lookups below.
            Long waadAccountId = O365MgmtHandler.getWaadAccountIDFromOMPValue(o365AccountId);
            String waadTenantId = O365MgmtHandler.getWaadTenantId(waadAccountId);
            if(waadTenantId == null) {
                return true;
            }

            Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadAccountId);
            // This unboxing throws if the cache has no IS_DIR_SYNC_ENABLED entry. The outer catch
            // then passes the error on, so the query does not run without its joins.
            boolean isDirSyncEnabled = (Boolean) sourceAnchorDetails.get("IS_DIR_SYNC_ENABLED");

            // An unknown report type yields an empty JSONObject, which the length check further
            // down treats as nothing to join.
            JSONObject objectDetails = getObjectDetails(reportType);

            Long reportId = ouFilterDetails.optLong("REPORT_ID");
            String actionTableName = "O365ActionVsReports";
            String actionColumnName = "REPORT_ID";
            // The delegation action id is looked up by task when the request carries TASK_ID and
            // by report otherwise; taskId starts as reportId so the report lookup needs no extra
            // branch.
            Long taskId = reportId;
            if(ouFilterDetails.has("TASK_ID")) {
                taskId = ouFilterDetails.optLong("TASK_ID");
                actionTableName = "O365ActionsVsTasks";
                actionColumnName = "TASK_ID";
            }
            boolean adDomainFilter = false;
            ArrayList selectedADDomains = new ArrayList();
            // Only the first filter whose COMPONENT_NAME is AD_DOMAIN_SELECTION is read. Its
            // FILTER_VALUE is JSON array text, so a value holding two domain names fills
            // selectedADDomains with two strings, and the break keeps any later matching filter
            // from adding more.
            if (ouFilterDetails.has("DB_FILTER_ARRAY")) {
                JSONArray filterArray = ouFilterDetails.optJSONArray("DB_FILTER_ARRAY");
                for (int i=0; i<filterArray.length(); i++) {
                    JSONObject filter = (JSONObject) filterArray.get(i);
                    if(filter.has("COMPONENT_NAME") && ((String) filter.get("COMPONENT_NAME")).equals("AD_DOMAIN_SELECTION")) {
                        String filterStr = filter.get("FILTER_VALUE").toString();
                        JSONArray filterDomains = new JSONArray(filterStr);
                        for (int k=0; k<filterDomains.length(); k++) {
                            selectedADDomains.add(filterDomains.get(k).toString());
                        }
                        break;
                    }
                }
            }
            if(selectedADDomains.size() > 0){
                adDomainFilter = true;
            }
            String reportName = "";
            if(ouFilterDetails.has("REPORT_NAME")) {
                reportName = ouFilterDetails.optString("REPORT_NAME");
            }
            ADMPAuthObject authObject = null;
            // The request JSON carries the HttpSession object itself; its ADMP_AUTH_OBJECT is used
            // only for OU-based delegation under an explicit domain selection, and stays null
            // without a session.
            if(ouFilterDetails.has("SESSION")) {
                HttpSession session = (HttpSession) ouFilterDetails.get("SESSION");
                authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            }
            // This lookup runs before the early return below, so it happens even for report types
            // that end up untouched.
            Long admpActionId = O365DelegationUtil.getActionId(taskId, actionTableName, actionColumnName);

            // Fewer than two copied columns, as with no matching object-details row, means there
            // is nothing to join on.
            if (objectDetails == null || objectDetails.length() <= 1 || reportId == null) {
                return true;
            }

            String objectClass = (String) objectDetails.get("OBJECT_CLASS");
            String baseTableName = (String) objectDetails.get("BASE_TABLE_NAME");
            String adTableName = (String) objectDetails.get("AD_TABLE_NAME");
            String rstTableName = (String) objectDetails.get("RESULT_TABLE_NAME");
            String rstColumnName = (String) objectDetails.get("RESULT_COLUMN_NAME");
            String baseColumnName = (String) objectDetails.get("BASE_COLUMN_NAME");

            // The per-object-class source-anchor settings name the AD table and column that base
            // rows are matched to; the joins below match against tableName.columnName.
            Properties immutableIdProps = (Properties) sourceAnchorDetails.get(objectClass);
            String tableName = (String) immutableIdProps.get("TABLE_NAME");
            String columnName = (String) immutableIdProps.get("COLUMN_NAME");
            Long loginId = CommonUtil.getLoginId(userId);
            boolean applyOURestriction = O365DelegationUtil.getApplyOURestriction(loginId, waadTenantId, objectClass);
            // optBoolean gives false when IS_REAL_TIME is absent, which sends
            // checkADUserReportSync down its waiting path instead of starting syncs.
            Boolean IS_REAL_TIME = ouFilterDetails.optBoolean("IS_REAL_TIME");
            boolean applyOUFilter = (ouFilterDetails.has("SHOW_SPL_FILTER") && ouFilterDetails.getBoolean("SHOW_SPL_FILTER"));
            boolean requireOUJoin = ouFilterDetails.optBoolean("OU_TABLE_JOIN_REQUIRED", false);

            //Refresh group immutable IDs for dir-sync enabled accounts on real time queries
            if (isDirSyncEnabled && IS_REAL_TIME && objectClass.equalsIgnoreCase("group")) {
                ReportHandler.refreshImmutableIds(o365AccountId, objectClass);
            }
            //Sync AD user report data for dir-sync enabled accounts on AD related reports
            if (isDirSyncEnabled && Arrays.asList(reportNames).contains(reportName)) {
                checkADUserReportSync(reportName, waadAccountId, waadTenantId, IS_REAL_TIME, loginId);
            }

            // The AD join is built when the login is OU-restricted, the user chose an OU filter,
            // an AD column is selected, AD domains were picked or the caller asked for the OU
            // join; otherwise only USER reports get a fixed join from O365Users.IMMUTABLE_ID to
            // the AD general-details table.
            if (applyOURestriction
                    || applyOUFilter
                    || isADColumnSelected(ouFilterDetails)
                    || adDomainFilter
                    || requireOUJoin) {

                String queryType = ouFilterDetails.optString("QUERY_TYPE");

                String comp = null;
                Criteria joinCriteria = null;
                Criteria ouFilterCriteria = null;
                String logicalJoinColumnName = "";
                Boolean isExcludeChildOu = false;
                boolean processLogicalJoin = false;
                JSONArray selectedOUList = new JSONArray(), unselectedOUList = new JSONArray(), domainList = new JSONArray();
                String selectedDomain = "";

                // optString returns an empty string for a missing QUERY_TYPE, so such requests
                // count as non-report queries and get neither the report-only criteria nor the
                // report join type.
                Boolean isReport = queryType.equalsIgnoreCase("REPORT_QUERY") || queryType.equalsIgnoreCase("REPORT_EXPORT_QUERY");

                if (applyOUFilter) {
                    // These keys are read with strict getters, so an OU-filter request missing any
                    // of them throws and the outer catch rethrows it.
                    selectedOUList = ouFilterDetails.getJSONArray("SELECTED_LIST");
                    unselectedOUList = ouFilterDetails.getJSONArray("UNSELECTED_LIST");
                    isExcludeChildOu = ouFilterDetails.getBoolean("IS_EXCLUDE_CHILD");
                    domainList = ouFilterDetails.getJSONArray("PARENT_LIST");
                    selectedDomain = ouFilterDetails.getString("CURRENT_SELECTION");
                }

                // Without dir-sync, a configured WAAD attribute name is translated to a base-table
                // column; a name outside the eight known ones leaves processLogicalJoin false and
                // the column name empty. With dir-sync, or with no WAAD attribute, the
                // object-details JOIN_COLUMN is used.
                if (! isDirSyncEnabled && immutableIdProps.containsKey("WAAD_ATTRIB_NAME")) {
                    String waadAttribName = (String) immutableIdProps.get("WAAD_ATTRIB_NAME");
                    waadAttribName = getOMPLogicalJoinColumnName(waadAttribName);
                    if (waadAttribName != null) {
                        processLogicalJoin = true;
                        logicalJoinColumnName = waadAttribName;
                    }
                }
                else {
                    logicalJoinColumnName = (String) objectDetails.get("JOIN_COLUMN");
                }

                // comp is set to "-" only for the immutable-id and group source-anchor join
                // columns; for any other column it stays null, and that value is what the
                // report-only criteria further down compare against.
                if (logicalJoinColumnName.equalsIgnoreCase("IMMUTABLE_ID") ||
                        logicalJoinColumnName.equalsIgnoreCase(O365MgmtHandler.GROUP_SOURCE_ANCHOR_AD_JOIN_COLUMN)) {
                    comp = "-";
                }

                if (isDirSyncEnabled || processLogicalJoin) {
                    // The core join condition matches the base table's logical join column with
                    // the source-anchor column under comparator 0, and is created only when
                    // dir-sync or a mapped logical column gives something to match.
                    joinCriteria = new Criteria(Column.getColumn(baseTableName, logicalJoinColumnName), Column.getColumn(tableName, columnName), 0);
                    if (applyOURestriction || applyOUFilter) {
                        Column logicalJoinColumn = Column.getColumn(baseTableName, logicalJoinColumnName);
                        // Appends the false form of getEmptyValueCriteria, the comparator-1 tests
                        // against null and the empty string, so rows are screened on both values
                        // before OU limits are added.
                        joinCriteria = joinCriteria.and(getEmptyValueCriteria(logicalJoinColumn, false));

                        if (isReport && ! applyOUFilter && !applyOURestriction) {
                            joinCriteria = joinCriteria.or(getEmptyValueCriteria(logicalJoinColumn, true));
                        }

                        if (applyOURestriction) {
                            // With OU_BASED_DELEGATION set to "true" and a nonzero action id, the
                            // allowed OUs come as a map for that action; otherwise as a flat list
                            // of the login's authorized OUs. The two getAuthentictedOUCriteria
                            // overloads take their arguments in different orders, so keep each
                            // call matched to its overload.
                            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && admpActionId != 0l) {
                                HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId, waadTenantId, admpActionId);
                                ouFilterCriteria = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUList, unselectedOUList, ouAndExcludeMap, adTableName, isExcludeChildOu);
                            } else {
                                ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(loginId, waadTenantId);
                                ouFilterCriteria = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUList, unselectedOUList, authOUList, isExcludeChildOu, adTableName);
                            }
                        }
                        else if (applyOUFilter) {
                            // A CURRENT_SELECTION of "-1" replaces OU matching with a DOMAIN_NAME
                            // test over every PARENT_LIST entry, using comparator 8 with the
                            // domains as a string array.
                            if (selectedDomain.equals("-1")) {
                                ouFilterCriteria = new Criteria(Column.getColumn(adTableName, "DOMAIN_NAME"), FcJSONUtility.getStringArray(domainList), 8);
                            }
                            else {
                                // This branch also needs the session's auth object, so requests
                                // without SESSION fall back to the helpdesk OU list for the
                                // selected domain.
                                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && admpActionId != 0l && authObject != null) {
                                    HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId, admpActionId, DomainUtil.getDomainName(selectedDomain), authObject);
                                    ouFilterCriteria = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUList, unselectedOUList, ouAndExcludeMap, adTableName, isExcludeChildOu);
                                } else {
                                    ArrayList authOUList = HelpdeskUtil.getOUList(selectedDomain, loginId);
                                    ouFilterCriteria = O365MgmtHandler.getAuthentictedOUCriteria(selectedOUList, unselectedOUList, authOUList, isExcludeChildOu, adTableName);
                                }
                            }
                        }

                        // When no OU criteria was produced, the join keeps only the anchor match
                        // and the emptiness screen.
                        if (ouFilterCriteria != null) {
                            joinCriteria = joinCriteria.and(ouFilterCriteria);
                        }
                    }
                }

                // Report and export queries without any OU limit get an extra comparator-1 test of
                // the join column against comp. If no join criteria exists yet and no logical join
                // was chosen, the anchor match is built first so the test is not applied on its
                // own.
                if (isReport && ! applyOURestriction && ! applyOUFilter) {
                    if (joinCriteria != null) {
                        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(baseTableName, logicalJoinColumnName), comp, 1));
                    } else if (! processLogicalJoin && joinCriteria == null) {
                        joinCriteria = new Criteria(Column.getColumn(baseTableName, logicalJoinColumnName), Column.getColumn(tableName, columnName), 0);
                        joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(baseTableName, logicalJoinColumnName), comp, 1));
                    } else {
                        joinCriteria = new Criteria(Column.getColumn(baseTableName, logicalJoinColumnName), comp, 1);
                    }
                }

                // Only table entries with JOIN_TYPE -1 become joins, and each pass assigns
                // criteria afresh, so a value from one entry never carries into the next.
                JSONArray tablesArray = AttributeHandler.getTableDetails(reportId, true, false);
                Criteria criteria = null;

                for (int i = 0; i < tablesArray.length(); i++) {
                    JSONObject tableObj = tablesArray.getJSONObject(i);
                    Long joinType = tableObj.getLong("JOIN_TYPE");
                    int comparator = tableObj.getInt("JOIN_CRITERIA");

                    if (joinType.equals(-1L)) {
                        String resultTableName = tableObj.getString("RESULT_TABLE_NAME");
                        String joinTableName = tableObj.getString("JOIN_TABLE_NAME");
                        String resultColumnName = tableObj.getString("RESULT_TABLE_COLUMN");
                        String joinColumnName = tableObj.getString("JOIN_COLUMN");

                        // Entries whose result table is ADSMUserAccountDetails, and every entry of
                        // MBX_FOLDER_PERMISSION reports, use the plain column match from the table
                        // row. For the rest, the prepared joinCriteria replaces that match when
                        // the join table is the base table under an OU limit, or for the
                        // ADSMUserGeneralDetails-to-O365Users link.
                        if (! resultTableName.equalsIgnoreCase("ADSMUserAccountDetails") && ! reportType.equalsIgnoreCase("MBX_FOLDER_PERMISSION")) {
                            if ((applyOUFilter || applyOURestriction) && baseTableName.equals(joinTableName)) {
                                criteria = joinCriteria;
                            } else if (resultTableName.equalsIgnoreCase("ADSMUserGeneralDetails") && joinTableName.equalsIgnoreCase("O365Users")) {
                                criteria = joinCriteria;
                            } else {
                                criteria = new Criteria(Column.getColumn(resultTableName, resultColumnName), Column.getColumn(joinTableName, joinColumnName), comparator, false);
                            }
                        } else {
                            criteria = new Criteria(Column.getColumn(resultTableName, resultColumnName), Column.getColumn(joinTableName, joinColumnName), comparator, false);
                        }

                        Join join = null;

                        // An OU limit gives join type 2, and a report query without one gives type
                        // 1.
                        if (applyOURestriction || applyOUFilter) {
                            join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), criteria, 2);
                        } else if (isReport) {
                            join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), criteria, 1);
                        }

                        // When the caller asked for the OU join without an OU filter, the join is
                        // rebuilt from column names with type 1, dropping the prepared criteria;
                        // the general-details link uses the source-anchor column instead of the
                        // table row's result column.
                        if (! applyOUFilter && requireOUJoin) {
                            if (resultTableName.equalsIgnoreCase("ADSMUserGeneralDetails") && joinTableName.equalsIgnoreCase("O365Users")) {
                                join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), new String[] {
                                        joinColumnName
                                }, new String[] {
                                        columnName
                                }, 1);
                            } else {
                                join = new Join(Table.getTable(joinTableName), Table.getTable(resultTableName), new String[] {
                                        joinColumnName
                                }, new String[] {
                                        resultColumnName
                                }, 1);
                            }
                        }
                        query.addJoin(join);
                    }
                }

                // Picked AD domains add an inactivity and domain criteria on the AD table through
                // applyExcludeADUserFilter.
                if(adDomainFilter) {
                    applyExcludeADUserFilter(ouFilterDetails, query, adTableName, selectedADDomains);
                }
            }else if (reportType.equalsIgnoreCase("USER")) {
                // Without any AD trigger, USER reports still join ADSMUserGeneralDetails on the
                // source-anchor column, so the columnName read earlier is needed on this path too.
                query.addJoin(new Join("O365Users", "ADSMUserGeneralDetails", new String[] {
                        "IMMUTABLE_ID"
                }, new String[] {
                        columnName
                }, 1));
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Reads the first O365ObjectDetails row for the object type and copies each column into JSON.
     * org.json's put drops a key whose value is null, so a null column is absent afterwards and a
     * later get for it throws. No row or any error gives an empty object.
     */
    private static JSONObject getObjectDetails(String objectType) {
        JSONObject objectDetails = new JSONObject();

        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ObjectDetails", "OBJECT_TYPE"), objectType, 0);
            DataObject dObj = CommonUtil.getPersistence().get("O365ObjectDetails", criteria);

            if (! dObj.isEmpty()) {
                Row row = dObj.getRow("O365ObjectDetails");
                if (row != null) {
                    List<String> columns = row.getColumns();
                    for (String col : columns) {
                        objectDetails.put(col, row.get(col));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return objectDetails;
    }

    /**
     * Builds two opposite shapes over null and the empty string: true ORs the two comparator-0
     * tests, false ANDs the two comparator-1 tests.
     */
    private static Criteria getEmptyValueCriteria(Column column, boolean equalsEmpty) {
        Criteria emptyValueCrit = null;
        if (equalsEmpty) {
            emptyValueCrit = new Criteria(column, null, 0);
            emptyValueCrit = emptyValueCrit.or(new Criteria(column, "", 0));
        } else {
            emptyValueCrit = new Criteria(column, null, 1);
            emptyValueCrit = emptyValueCrit.and(new Criteria(column, "", 1));
        }
        return emptyValueCrit;
    }
    /**
     * Maps a WAAD attribute name, ignoring case, to its base-table column; "userPrincipalName" or
     * "USERPRINCIPALNAME" both give USER_PRINCIPAL_NAME. Any other name returns null, which the
     * caller treats as no usable logical join.
     */
    private static String getOMPLogicalJoinColumnName (String waadAttribName) {
        if (waadAttribName.equalsIgnoreCase("firstName")) {
            return "FIRST_NAME";
        } else if (waadAttribName.equalsIgnoreCase("lastName")) {
            return "LAST_NAME";
        } else if (waadAttribName.equalsIgnoreCase("userPrincipalName")) {
            return "USER_PRINCIPAL_NAME";
        } else if (waadAttribName.equalsIgnoreCase("displayName")) {
            return "DISPLAY_NAME";
        } else if (waadAttribName.equalsIgnoreCase("phoneNumber")) {
            return "PHONE_NUMBER";
        } else if (waadAttribName.equalsIgnoreCase("description")) {
            return "DESCRIPTION";
        } else if (waadAttribName.equalsIgnoreCase("emailAddress")) {
            return "EMAIL_ADDRESS";
        } else if (waadAttribName.equalsIgnoreCase("commonName")) {
            return "COMMON_NAME";
        }
        return null;
    }

    /**
     * SELECT_COLUMNS must hold a Java ArrayList of Column objects placed in the JSON directly;
     * another type fails the cast and the result stays false. A column aliased to either AD user
     * table makes the result true, and an error on one column just skips it.
     */
    private static boolean isADColumnSelected(JSONObject reportInputDetails) {
        boolean isADColumnAvailable = false;
        try{
            if(reportInputDetails.has("SELECT_COLUMNS")) {
                ArrayList<Column> selectColumns = (ArrayList<Column>) reportInputDetails.get("SELECT_COLUMNS");
                for(int i=0;i<selectColumns.size();i++){
                    try{
                        Column colDef = selectColumns.get(i);
                        String columnTableAlias = colDef.getTableAlias();
                        if(columnTableAlias != null && (columnTableAlias.equalsIgnoreCase("ADSMUserGeneralDetails") || columnTableAlias.equalsIgnoreCase("ADSMUserAccountDetails"))){
                            isADColumnAvailable = true;
                            break;
                        }
                    }catch(Exception e){
                        continue;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        System.out.println("isADColumnAvailable:: "+isADColumnAvailable);
        return isADColumnAvailable;
    }

    private static void applyExcludeADUserFilter(JSONObject ouFilterDetails, ReportQuery query, String adTableName, ArrayList selectedADDomains){
        try {
            // The first COUNT component with a value supplies the number of days; with none,
            // filterVal stays 0 and the cutoff is the current time.
            JSONArray dbFilterArray = ouFilterDetails.getJSONArray("DB_FILTER_ARRAY");
            Long filterVal = 0l;
            for(int size = 0; size < dbFilterArray.length(); size++){
                JSONObject filter = dbFilterArray.getJSONObject(size);
                if(filter.optString("COMPONENT_TYPE", null).equalsIgnoreCase("COUNT")) {
                    Object requestVal = filter.opt("FILTER_VALUE");
                    if(requestVal != null){
                        filterVal = Long.valueOf(requestVal.toString());
                        break;
                    }
                }
            }
            String isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
            // Days become ticks of one ten-thousandth of a millisecond: one day is 24*60*60*1000
            // ms times 10,000, or 864,000,000,000 ticks, so 30 days moves the cutoff back by
            // 25,920,000,000,000 from DateTimeUtil.getFileTime of now.
            filterVal = DateTimeUtil.getFileTime(System.currentTimeMillis()) - (filterVal*24*60*60*1000*10000);
            // Built left to right as ((LAST_LOGON_TIME under comparator 6 against the cutoff, plus
            // LAST_LOGON_TIMESTAMP the same way when LLTS_BASED_MULTIDC_REPORTS is "true") and
            // DOMAIN_NAME against the picked domains with comparator 8), or LAST_LOGON_TIME
            // compared with null, or DOMAIN_NAME under comparator 9 over the same domains.
            Criteria inactiveFilterCrit = new Criteria(Column.getColumn(adTableName,"LAST_LOGON_TIME"),filterVal, 6);
            if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                inactiveFilterCrit = inactiveFilterCrit.and(new Criteria(Column.getColumn(adTableName,"LAST_LOGON_TIMESTAMP"),filterVal, 6));
            }
            inactiveFilterCrit = inactiveFilterCrit.and(new Criteria(Column.getColumn(adTableName,"DOMAIN_NAME"),selectedADDomains.toArray(), 8));
            inactiveFilterCrit = inactiveFilterCrit.or(new Criteria(Column.getColumn(adTableName,"LAST_LOGON_TIME"),null, 0));
            inactiveFilterCrit = inactiveFilterCrit.or(new Criteria(Column.getColumn(adTableName,"DOMAIN_NAME"),selectedADDomains.toArray(), 9));
            // Any failure above skips this, so the query runs without the domain criteria and the
            // error is only printed.
            query.addCriteria(inactiveFilterCrit);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called with the WAAD account id and tenant id. A real-time call starts a user report sync on
     * each delegated linked domain and records the returned keys under login, account and report
     * name; a later non-real-time call for the same report polls those keys until the status is no
     * longer "false", then forgets them. A non-real-time call with nothing recorded returns at
     * once.
     */
    private void checkADUserReportSync(String reportName, Long o365Account, String o365AccountName, Boolean isRealTime, Long loginId){
        try{
            Hashtable<Long, Properties> syncDetails = O365InfoCache.getInstance().getLoginIdVsADUserReportSyncDetails();
            if(isRealTime) {
                // The cache may hold no map yet; a new one is created here and published by the
                // setter at the end.
                if(syncDetails == null) {
                    syncDetails = new Hashtable<>();
                    syncDetails.put(loginId, getSyncDetails(loginId, o365AccountName, reportName, o365Account));
                }else if(syncDetails.get(loginId) == null) {
                    syncDetails.put(loginId, getSyncDetails(loginId, o365AccountName, reportName, o365Account));
                }else{
                    Properties loginProps = syncDetails.get(loginId);
                    if(loginProps.get(o365Account) == null){
                        Properties reportDetails = new Properties();
                        reportDetails.put(reportName, getDomainKeyDetails(loginId, o365AccountName, reportName, o365Account));
                        loginProps.put(o365Account, reportDetails);
                    }else{
                        Properties accountProps = (Properties)loginProps.get(o365Account);
                        accountProps.put(reportName, getDomainKeyDetails(loginId, o365AccountName, reportName, o365Account));
                    }
                }
                // The three logon and inactivity reports also run a multi-DC sync of the
                // general-details table on the delegated domains and block until it completes.
                if(reportName.equalsIgnoreCase("INACTIVE_USERS") || reportName.equalsIgnoreCase("INACTIVE_USERS_REPORT") || reportName.equalsIgnoreCase("O365_USERS_LOGON_REPORT")) {
                    ArrayList<String> delegatedLinkedDomainNames = getDelegatedDomains(o365AccountName, loginId);
                    ADSyncUtil.runMultiDCSyncAndWaitForCompletion(delegatedLinkedDomainNames, "ADSMUserGeneralDetails");
                }

            }else{
                if(syncDetails != null) {
                    if(syncDetails.get(loginId) != null){
                        Properties loginProps = syncDetails.get(loginId);
                        if(loginProps.get(o365Account) != null){
                            Properties accountProps = (Properties)loginProps.get(o365Account);
                            if(accountProps != null){
                                if(accountProps.get(reportName) != null){
                                    Hashtable<String, String> domainKey = (Hashtable<String, String>) accountProps.get(reportName);
                                    String syncStatus;
                                    // An empty key table means no sync was started, so there is
                                    // nothing to wait for. The loop polls every 200 ms with no
                                    // time limit, and interruptions during the sleep are ignored.
                                    if(domainKey != null && ! domainKey.isEmpty()) {
                                        syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
                                        while (syncStatus.equalsIgnoreCase("false")) {
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                            }
                                            syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
                                        }
                                    }
                                    // The entry is removed even after waiting, so each recorded
                                    // sync is awaited by at most one non-real-time call.
                                    accountProps.remove(reportName);
                                }
                            }
                        }
                    }
                }
            }
            // Writing back runs on both paths and is what publishes a map created above.
            O365InfoCache.getInstance().setLoginIdVsADUserReportSyncDetails(syncDetails);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the started sync keys as account id to a Properties of report name to key table, the
     * shape the non-real-time path reads back.
     */
    private Properties getSyncDetails(Long loginId, String o365AccountName, String reportName, Long o365Account) {
        Properties syncDetails = new Properties();
        try{
            Properties reportProps = new Properties();
            Hashtable<String, String> domainKey = getDomainKeyDetails(loginId, o365AccountName, reportName, o365Account);
            reportProps.put(reportName, domainKey);
            syncDetails.put(o365Account, reportProps);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return syncDetails;
    }

    /**
     * Starts a userReport sync for each delegated domain as the admin login and maps each returned
     * process key to its domain name; a repeated key keeps only the last domain, and an error ends
     * the loop, returning the keys gathered so far.
     */
    private Hashtable<String, String> getDomainKeyDetails(Long loginId, String o365AccountName, String reportName, Long o365Account) {
        Hashtable<String, String> domainKey = new Hashtable<>();
        try{
            ArrayList<String> delegatedLinkedDomainNames = getDelegatedDomains(o365AccountName, loginId);
            for(int i = 0; i<delegatedLinkedDomainNames.size(); i++) {
                String key = DomainHandler.doReportSync(delegatedLinkedDomainNames.get(i), CommonUtil.ADMIN_LOGIN_ID, new String[]{"userReport"});
                domainKey.put(key, delegatedLinkedDomainNames.get(i));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return domainKey;
    }

    /**
     * Keeps the tenant's linked domains that the login is also delegated in HDT, in linked-list
     * order without repeats; an error returns the domains found so far, and an empty list means no
     * sync is started.
     */
    private ArrayList<String> getDelegatedDomains(String o365AccountName, Long loginId) {
        ArrayList<String> adDomains = new ArrayList<>();
        try{
            ArrayList<String> o365LinkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(o365AccountName, FcLayoutConstants.OFFICE_365_APPID);
            ArrayList<String> hdtDelegatedDomains = HDTDomainHandler.getDomainNamesList(loginId);
            for(int i = 0; i<o365LinkedDomainNames.size(); i++) {
                String linkedDomainName = o365LinkedDomainNames.get(i);
                if(hdtDelegatedDomains.contains(linkedDomainName) && !adDomains.contains(linkedDomainName)){
                    adDomains.add(linkedDomainName);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return adDomains;
    }
}

/*
 * Fills a popup table with O365 mailboxes and mail-enabled groups for one account, read from the
 * tables the mailboxes and groups reports write. fillTableDataModel first resolves the domain,
 * tenant and account ids. It can rerun both reports and wait for them. Then, for each kind, it
 * builds one SQL string with getQueryString and runs it once for a count and once for the rows.
 * Mailbox rows and group rows are laid out in the same custom-view column order and joined,
 * mailboxes first, then paged when the popup offers search. init must run first because pdmObject
 * supplies the module name, menu items and selection mode.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the table model is filled here; the tree, add-remove and search fill methods are empty.
 * Instance state is reset by init on every fillTableDataModel call.
 */
public class O365UsersAndGroupsDataSource implements FillDataModel {

    /**
     * Starts at 1 but is overwritten by init with the id sent in the request.
     */
    private Long pdmId = (long) 1;
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;
    private static final Integer O365_IAMAPP_ID = 3;

    /**
     * Keeps the request and looks up its popup data model through the singleton, keyed by popup id
     * and login id; fillTableDataModel reads that model for the module name, menu items and single
     * or multiple selection.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

        // The cast and init sit outside the try block, so a model of another type or a failed
        // lookup in init propagates to the caller instead of being printed.
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        Connection connection = null;
        DataSet dataSet = null;

        init(popupReqParams);
        try {
            // Preparing Values..
            popupReqParams.getInputParamsMap();
            String moduleName = this.pdmObject.getModuleName();
            popupReqParams.getLoginId();
            String domainDN = popupReqParams.getDomainName();

            String domainName = DomainUtil.getDomainName(domainDN);
            if (domainName == null) {
                // a domain name was passed instead of a DN
                domainName = domainDN;
                domainDN = DomainUtil.getDefaultNamingContext(domainName);
            }

            // An unconfigured IAM app only sets the empty-table message; the method still goes on
            // and runs the queries.
            if (!FcIamAppsConfiguration.getInstance().isConfiguredIamApps(FcLayoutConstants.OFFICE_365_APPID, domainName)) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                String exceptionMessage = rb.getString("admp.auto.create_auto.text.no_o365_accounts_or_error");
                popupTableModel.setEmptyDataText(exceptionMessage);
            }

            String o365TenantId = null;
            // The raw request value is taken as the tenant id first; it is replaced only when it
            // is not among the configured accounts and the properties for the resolved domain name
            // carry O365_TENANT.
            o365TenantId = popupReqParams.getDomainName();
            ArrayList configuredO365Accounts = O365InfoCache.getInstance().getConfiguredWaadAccounts();
            // when the value received is not a configured tenant, look up the tenant from the account properties
            if (!configuredO365Accounts.contains(o365TenantId)) {
                Properties o365AccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
                if (o365AccountProps != null && o365AccountProps.containsKey("O365_TENANT")) {
                    o365TenantId = (String) o365AccountProps.get("O365_TENANT");
                }
            }

            // Used by both queries: for mailboxes it is AND-ed as a filter, for groups it is OR-ed
            // with the group-type filter in getQueryString.
            JSONArray recipientType = new JSONArray();
            recipientType.put("UserMailbox");
            recipientType.put("SharedMailbox");
            recipientType.put("RoomMailbox");
            recipientType.put("EquipmentMailbox");
            recipientType.put("MailContact");
            recipientType.put("MailUniversalDistributionGroup");
            recipientType.put("MailUniversalSecurityGroup");

            // Account id fallback chain: the id in the request, then WAAD_DOMAIN_ID from the
            // account properties of the raw request domain value, then a lookup by
            // O365MgmtHandler. If all three give null, the group query is skipped, while the
            // mailbox query depends only on the tenant id.
            Long waadAccountId = popupReqParams.getO365AccountId();
            if (waadAccountId == null) {
                Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(popupReqParams.getDomainName());
                waadAccountId = waadAccountProps != null ? (Long) waadAccountProps.get("WAAD_DOMAIN_ID") : null;
                if (waadAccountId == null) {
                    waadAccountId = O365MgmtHandler.getWaadDomainId(popupReqParams.getDomainName());
                }
            }
            //converting waad account Id to o365 Account Id
            Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadAccountId);

            // To run the mailbox and groups report
            if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
                // Both reports are run as the default admin user, and the running checks below use
                // the same user id.
                Long userId = RoleHandler.getDefaultAdminUserId();
                ReportsJob reportsJob = OMPIntegrationHandler.runOMPReport("O365_MAILBOXES", o365AccountId, userId);
                ReportsJob groupreportsJob = OMPIntegrationHandler.runOMPReport("O365_GROUPS", o365AccountId, userId);
                Long groupsReportId = ReportHandler.getReportId("O365_GROUPS");
                Long mailBoxReportId = ReportHandler.getReportId("O365_MAILBOXES");
                DataObject dataObject = ReportHandler.getReportsDetails(Arrays.asList(mailBoxReportId, groupsReportId));

                // Each report's GENERATION_TYPE is read from the combined details so that the
                // matching generation type can be passed to the running checks for that report.
                Row reportRow = dataObject.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), mailBoxReportId, 0));
                Integer generationType = (Integer) reportRow.get("GENERATION_TYPE");
                ReportHandler.GenerationType mailboxGenerationType = ReportHandler.GenerationType.getGenerationType(generationType);

                reportRow = dataObject.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), groupsReportId, 0));
                generationType = (Integer) reportRow.get("GENERATION_TYPE");
                ReportHandler.GenerationType groupsGenerationType = ReportHandler.GenerationType.getGenerationType(generationType);

                // Loops until both jobs report completion. It sleeps 200 ms only while the
                // listener reports either report running; otherwise it checks again straight away.
                while (!reportsJob.isCompleted() || !groupreportsJob.isCompleted()) {

                    // wait while either report is still running
                    if (AbstractListener.isReportRunningForUser(userId, o365AccountId, mailBoxReportId, "_REPORT", mailboxGenerationType)
                            || AbstractListener.isReportRunningForUser(userId, o365AccountId, groupsReportId, "_REPORT", groupsGenerationType)) {
                        Thread.sleep(200);
                    }
                }
            }

            String searchTxt = popupReqParams.getSearchTxt();
            // Backslashes are doubled, then database wildcards are escaped, then the text is
            // wrapped in asterisks, for example ann becomes *ann*. Empty or null input becomes a
            // lone *, so getQueryString always receives a non-null search text and always adds a
            // search filter.
            if ((searchTxt != null) && !(searchTxt.equals(""))) {
                searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
                searchTxt = DBUtil.escapeDBWildChars(searchTxt);
                searchTxt = "*" + searchTxt + "*";
            } else {
                searchTxt = "*";
            }

// code for getting O365 groups
            ArrayList groupTableData = new ArrayList();
            ArrayList groupTableViewData = new ArrayList();
            int groupsCount = 0;
            ArrayList objectList = new ArrayList();
            // These names are the columns the group query selects, and they become the keys of
            // each Properties row that CommonUtil.getList returns.
            String[] groupColumnArray = {
                    "GROUP_ID",
                    "DISPLAY_NAME",
                    "GROUP_TYPE",
                    "RECIPIENT_TYPE_DETAILS"
            };
            // Groups are fetched only when an account id was resolved above.
            if (waadAccountId != null) {
                JSONArray groupType = new JSONArray();
                groupType.put("MailEnabledSecurity");
                groupType.put("DistributionList");
                groupType.put("DynamicDistributionGroup");
                // The same query string serves twice: getSidListCount gives the count that later
                // feeds the total result count, and getList gives the rows.
                String queryString = getQueryString("group", searchTxt, o365AccountId, ReportHandler.getReportId("O365_GROUPS"), groupType, recipientType);
                groupsCount = CommonUtil.getSidListCount(queryString);
                queryString = getQueryString("group", searchTxt, o365AccountId, ReportHandler.getReportId("O365_GROUPS"), groupType, recipientType);
                objectList = CommonUtil.getList(queryString, groupColumnArray);
            }

            // Each group gets a view map here; its row is laid out like the mailbox rows once the
            // columns are known. The view map
            // reuses the mailbox keys OBJECT_ID and MAILBOX_DISPLAY_NAME so that both kinds of row
            // share the same view data keys.
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    Properties groupProp = (Properties) objectList.get(i);
                    String objectId = (String) groupProp.get("GROUP_ID");
                    String displayName = (String) groupProp.get("DISPLAY_NAME");
                    String recipientTypeValue = (String) groupProp.get("RECIPIENT_TYPE_DETAILS");
                    HashMap groupDataHash = new HashMap();
                    groupDataHash.put("OBJECT_ID", objectId);
                    groupDataHash.put("MAILBOX_DISPLAY_NAME", displayName);
                    groupDataHash.put("RECIPIENT_TYPE_DETAILS", recipientTypeValue);
                    groupTableViewData.add(groupDataHash);
                }
            }
// code ends here for getting O365 groups

            // getting columns to show from custom view
            moduleName = this.pdmObject.getModuleName();
            // The custom view is looked up under the admin login id, not the requesting login, so
            // every user gets the same column layout for the module.
            Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));

            // get unique column
            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
            // Every map must carry both flags: a missing flag unboxes null, throws, and ends the
            // fill through the catch block. When several maps are flagged, the last one wins.
            for (int k = 0; k < totalColumn.size(); k++) {
                HashMap map = (HashMap) totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
                if (isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            ADMPAuthObject authObject = popupReqParams.getAuthObject();
            // The restriction is decided per tenant for the "user" type. When it applies, the
            // authorized OU list from O365DelegationUtil is recorded on popupReqParams.
            boolean applyOURestriction = authObject.getApplyOURestriction(o365TenantId, "user");
            if (applyOURestriction) {
                ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(authObject, o365TenantId);
                popupReqParams.setApplyOURestriction(true);
                popupReqParams.setAuthOUList(authOUList);
            }
// code for getting O365 users
            int usersCount = 0;
             // Cleared so that the group rows fetched above are not laid out a second time as
             // mailbox rows when the tenant id is null.
             objectList = new ArrayList();

            if (o365TenantId != null) {
                String[] columnArray = {
                        "OBJECT_ID",
                        "MAILBOX_DISPLAY_NAME",
                        "RECIPIENT_TYPE_DETAILS"
                };
                // groupType is null here, so getQueryString AND-s the recipient-type filter
                // directly onto the mailbox criteria.
                String queryString = getQueryString("mailbox", searchTxt, o365AccountId, ReportHandler.getReportId("O365_MAILBOXES"), null, recipientType);
                usersCount = CommonUtil.getSidListCount(queryString);
                queryString = getQueryString("mailbox", searchTxt, o365AccountId, ReportHandler.getReportId("O365_MAILBOXES"), null, recipientType);
                objectList = CommonUtil.getList(queryString, columnArray);
            }
            ArrayList columns = popupTableModel.getColumnList();
            HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
            // tableData holds one positional list per row in column order; tableViewData holds one
            // map per row keyed by column name, and both are kept in the same order.
            List tableData = new ArrayList(); // For Original data
            List tableViewData = new ArrayList(); // For display data
            if (objectList != null) {
                for (int i = 0; i < objectList.size(); i++) {
                    Properties prop = (Properties) objectList.get(i);
                    ArrayList tableRow = new ArrayList();
                    HashMap tableRowMap = new HashMap();

                    // Row layout: the unique column value first, then the unique display column
                    // when one is set, then each view column. For example, with OBJECT_ID unique,
                    // DISPLAY_NAME as display column and the view column RECIPIENT_TYPE_DETAILS, a
                    // row is [id, display name, type]. uniqueColumnMap must be set by the loop
                    // above, or this line throws.
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.add(prop.getProperty(columnName));
                    tableRowMap.put(columnName, prop.getProperty(columnName));

                    columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    if (columnName != null && columnName != "") {
                        // The mailbox query has no DISPLAY_NAME column, so that name is read from
                        // MAILBOX_DISPLAY_NAME.
                        if (columnName.equalsIgnoreCase("DISPLAY_NAME")) {
                            tableRowMap.put(columnName, prop.getProperty("MAILBOX_DISPLAY_NAME"));
                            tableRow.add(prop.getProperty("MAILBOX_DISPLAY_NAME"));
                        } else {
                            tableRowMap.put(columnName, prop.getProperty(columnName));
                            tableRow.add(prop.getProperty(columnName));
                        }
                    }
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnName = (String) mapDetails.get("COLUMN_NAME");
                        tableRow.add(prop.getProperty(columnName));
                        // In the view map only, DISPLAY_NAME is filled from MAILBOX_DISPLAY_NAME;
                        // the positional row takes the property of the same name.
                        if (columnName.equalsIgnoreCase("DISPLAY_NAME")) {
                            tableRowMap.put(columnName, (prop.getProperty("MAILBOX_DISPLAY_NAME")));
                        } else {
                            tableRowMap.put(columnName, prop.getProperty(columnName));
                        }
                    }
                    tableData.add(tableRow);
                    tableViewData.add(tableRowMap);
                }
            }
// code ends here for getting O365 users

            // Group rows are laid out like mailbox rows, using the values of their view maps.
            for (int i = 0; i < groupTableViewData.size(); i++) {
                HashMap groupRowMap = (HashMap) groupTableViewData.get(i);
                ArrayList groupRow = new ArrayList();
                groupRow.add(groupRowMap.get(uniqueColumnMap.get("COLUMN_NAME")));
                String displayColumnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                if (displayColumnName != null && displayColumnName != "") {
                    groupRow.add(groupRowMap.get(displayColumnName.equalsIgnoreCase("DISPLAY_NAME") ? "MAILBOX_DISPLAY_NAME" : displayColumnName));
                }
                for (int index = 0; index < columns.size(); index++) {
                    groupRow.add(groupRowMap.get(((HashMap) columns.get(index)).get("COLUMN_NAME")));
                }
                groupTableData.add(groupRow);
            }
            // Groups come after every mailbox, so on a later page only groups may appear.
            tableData.addAll(groupTableData);
            tableViewData.addAll(groupTableViewData);

            // The total comes from the two count queries, not from the number of rows built here.
            popupTableModel.setTotalResultCount(usersCount + groupsCount);
            // Paging applies only when the popup menu offers SEARCH, and the starting index is
            // one-based. For example, with rows 1 to 25 requested: 40 rows give subList(0, 25),
            // while 10 rows give subList(0, 10).
            if (this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
                Integer fromIndex = this.popupReqParams.getStartingIndex();
                this.popupReqParams.getRange();
                Integer toIndex = this.popupReqParams.getToIndex();
                if (tableData.size() > toIndex) {
                    tableData = tableData.subList(fromIndex - 1, toIndex);
                    tableViewData = tableViewData.subList(fromIndex - 1, toIndex);
                } else {
                    tableData = tableData.subList(fromIndex - 1, tableData.size());
                    tableViewData = tableViewData.subList(fromIndex - 1, tableViewData.size());
                }
                popupTableModel.setTableData(tableData);
                popupTableModel.setTableViewData(tableViewData);
            } else {
                popupTableModel.setTableData(tableData);
                popupTableModel.setTableViewData(tableViewData);
            }
            popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
        } catch (Exception e) {
            // Any failure is only printed, so the model may be left partly filled: for example
            // columns set but no table data.
            e.printStackTrace();
        } finally {
            // Neither value is assigned in this method, so both are still null when they are
            // passed here.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * No-op; this data source fills only table models.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

    }

    /**
     * No-op; this data source fills only table models.
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * No-op; this data source fills only table models.
     */
    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * Builds the select for "mailbox" or "group" and renders it as SQL through RelationalAPI. Any
     * other account type leaves query null, so setCriteria throws and the method returns the empty
     * string from the catch block. Filters are AND-ed in this order: account id, latest report
     * generation, not deleted, non-empty id, type filters, then the search filter.
     */
    private String getQueryString(String accountType, String searchText, Long o365AccountId, Long reportId, JSONArray groupType, JSONArray recipientType) {
        String queryString = "";
        try {
            SelectQuery query = null;
            String tableName = "";
            Criteria queryCriteria = null;
            if (accountType.equalsIgnoreCase("mailbox")){
                tableName = "O365Mailboxes";
                query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, "OBJECT_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "MAILBOX_DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"));

                // The comparator codes passed to Criteria here follow the query library's own
                // constants, and the same codes are used throughout this method.
                queryCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), o365AccountId, 0);
                //adding criteria for fetching only the records indexed in last report generation.
                queryCriteria = queryCriteria.and(O365ReportGenerationIdCriteria(o365AccountId, reportId));
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "DELETED"), true, 1));
                // skip rows without an object id
                queryCriteria = queryCriteria.and(Column.getColumn(tableName, "OBJECT_ID"), "", 1);
            }
            else if(accountType.equalsIgnoreCase("group")){
                tableName = "O365Groups";
                query = new SelectQueryImpl(Table.getTable(tableName));
                query.addSelectColumn(Column.getColumn(tableName, "GROUP_ID"));
                query.addSelectColumn(Column.getColumn(tableName, "DISPLAY_NAME"));
                query.addSelectColumn(Column.getColumn(tableName, "GROUP_TYPE"));
                query.addSelectColumn(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"));

                // The group branch mirrors the mailbox branch, using the IS_DELETED and GROUP_ID
                // columns of O365Groups.
                queryCriteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), o365AccountId, 0);
                //adding criteria for fetching only the records indexed in last report generation.
                queryCriteria = queryCriteria.and(O365ReportGenerationIdCriteria(o365AccountId, reportId));
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), true, 1));            queryCriteria = queryCriteria.and(Column.getColumn(tableName, "GROUP_ID"), "", 1);
            }
            if(accountType.equalsIgnoreCase("group")) {
                // For groups the type filter is (GROUP_TYPE in the group types OR
                // RECIPIENT_TYPE_DETAILS in the recipient types), AND-ed as one unit. A group
                // matching either list is kept.
                if (groupType != null) {
                    String[] groupTypeArr = StrUtil.getStringArray(groupType);
                    Criteria groupTypeCriteria = new Criteria(Column.getColumn(tableName, "GROUP_TYPE"), groupTypeArr, 8);
                    if (recipientType != null) {
                        groupTypeCriteria = groupTypeCriteria.or(new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), StrUtil.getStringArray(recipientType), 8));
                    }
                    if (queryCriteria != null) {
                        queryCriteria = queryCriteria.and(groupTypeCriteria);
                    } else {
                        queryCriteria = groupTypeCriteria;
                    }
                }
            }
            // For group queries with group types, the recipient-type filter is joined with OR to
            // the group-type filter above. Otherwise it is joined with AND.
            if (recipientType != null) {
                String[] recipientTypeArr = StrUtil.getStringArray(recipientType);
                Criteria recipientTypeCriteria = new Criteria(Column.getColumn(tableName, "RECIPIENT_TYPE_DETAILS"), recipientTypeArr, 8);
                if (queryCriteria != null) {
                    // Both known account types have set queryCriteria by this point, so the else
                    // branch runs only when no criteria were built earlier.
                    if (groupType == null || !accountType.equalsIgnoreCase("group")) {
                        queryCriteria = queryCriteria.and(recipientTypeCriteria);
                    }
                } else {
                    queryCriteria = recipientTypeCriteria;
                }
            }
			// Only the backslash is escaped again before each search value goes into a criterion.
			String[] escapeChars = new String[] {"\\"};
            if (searchText != null) {
                Criteria querySearchCriteria = null;
                if (accountType.equalsIgnoreCase("mailbox")) {
                    // Mailboxes match when the pattern hits the display name, the UPN or the
                    // email; groups match on display name or email address. The asterisks added by
                    // the caller make the match a substring match.
                    querySearchCriteria = new Criteria(Column.getColumn(tableName, "MAILBOX_DISPLAY_NAME"), CommonUtil.escapeString(searchText,escapeChars), 2);
                    querySearchCriteria = querySearchCriteria.or(new Criteria(Column.getColumn(tableName, "MAILBOX_UPN"), CommonUtil.escapeString(searchText,escapeChars), 2));
                    querySearchCriteria = querySearchCriteria.or(new Criteria(Column.getColumn(tableName, "MAILBOX_EMAIL"), CommonUtil.escapeString(searchText,escapeChars), 2));
                } else if (accountType.equalsIgnoreCase("group")) {
                    querySearchCriteria = new Criteria(Column.getColumn(tableName, "DISPLAY_NAME"), CommonUtil.escapeString(searchText,escapeChars), 2);
                    querySearchCriteria = querySearchCriteria.or(new Criteria(Column.getColumn(tableName, "EMAIL_ADDRESS"), CommonUtil.escapeString(searchText,escapeChars), 2));
                }

                if(queryCriteria != null){
                    queryCriteria = queryCriteria.and(querySearchCriteria);
                } else {
                    queryCriteria = querySearchCriteria;
                }
            }
            query.setCriteria(queryCriteria);
            // The rendered SQL string is what CommonUtil runs for both the count and the row list.
            queryString = RelationalAPI.getInstance().getSelectSQL(query);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryString;
    }


    /**
     * Looks up the report's base table name and the admin user's latest generation id for this
     * account, and returns a criterion on that table's GENERATION_ID column. It returns null when
     * the details hold no generation id or when any lookup throws. The column belongs to the
     * report's base table, not to the table passed to getQueryString.
     */
    public static Criteria O365ReportGenerationIdCriteria(Long o365AccountId, Long reportId) {

        Criteria criteria = null;
        try{
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            DataObject dataObject = ReportHandler.getReportDetails(reportId);
            Row reportRow = dataObject.getFirstRow("O365Reports");
            String baseTableName =(String) reportRow.get("BASE_TABLE_NAME");
            JSONObject repGenDetails = ReportsActionHandler.getReportGenDetails(reportId, adminUserId, o365AccountId, false, null, false);
            // A reply without REPORT_GENERATION_ID yields null, so no criterion is built and null
            // is returned.
            Long reportGenId = repGenDetails.has("REPORT_GENERATION_ID") ? repGenDetails.getLong("REPORT_GENERATION_ID"): null;
            if(reportGenId != null) {
                criteria = new Criteria(Column.getColumn(baseTableName, "GENERATION_ID"), reportGenId, 4);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
            return criteria;
    }


}

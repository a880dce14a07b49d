/*
 * Serves the browser-side steps of a group policy object migration between domains, where each
 * public method reads the servlet request and writes one JSON reply through
 * ClientUtil.writeJSONResponse. The layout methods describe columns, tabs and paging defaults.
 * getGPOMigrationPreview and retryGPOFailedMigration configure or look up a GPOMigrationListener,
 * register it with MigrationController under a migration id, and page its conflict and
 * selected-object lists. getGPOMigrationReview pages review rows for that id, and
 * startGPOMigration hands the request to MigrationController. The id returned by preview or retry
 * is what later calls send back to reach the same listener state. Paging state travels in the
 * client's pageNavigateData array, which methods correct in place (startIndex, totalCount) and
 * echo back.
 */
package com.adventnet.sym.adsm.common.webclient.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.migration.ADMigrationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMigrationAction {
    /**
     * Shared instance handed out by getInstance; the class has no other fields, so per-migration
     * state lives in the listeners registered with MigrationController.
     */
    private static volatile GPOMigrationAction instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static GPOMigrationAction getInstance() {
        if (instance == null) {
            instance = new GPOMigrationAction();
        }
        return instance;
    }

    /**
     * Reports whether the caller passes the permission check with code 1939, then lists the
     * domains it may use, split into forest and cross-forest trusted groups, plus licensing state.
     * Any exception is printed and the partly filled object is still written, so the client may
     * receive only isAuthorized.
     */
    public void getGPOMigrateDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject responseObj = new JSONObject();
        try {
            final HttpSession session = request.getSession();
            final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if (!ClientAuthorizationUtil.isAuthorized(request, 1939L)) {
                responseObj.put("isAuthorized", (Object)Boolean.FALSE);
            }
            else {
                responseObj.put("isAuthorized", (Object)Boolean.TRUE);
                final ArrayList<String> authorizedDomainList = DomainUtil.getAuthorizedDomainList(request, 1939L);
                // With an empty authorized list, the domains, forestDomains and trustedDomains
                // keys are all left out of the reply rather than sent as empty arrays.
                if (!authorizedDomainList.isEmpty()) {
                    responseObj.put("domains", (Object)FcJSONUtility.listToJSONArray(authorizedDomainList));
                    // The first authorized domain is the reference point that every other domain
                    // is sorted against.
                    final String domainName = authorizedDomainList.get(0);
                    final ArrayList<String> forestDomains = DomainHandler.getForestDomains(domainName);
                    // retainAll drops forest domains that the caller is not authorized for.
                    forestDomains.retainAll(authorizedDomainList);
                    final ArrayList<String> trustedDomains = DomainUtil.getDomainListByScope("cross-forest", domainName, loginId, (ArrayList)authorizedDomainList, (ArrayList)null, Boolean.valueOf(false));
                    trustedDomains.retainAll(authorizedDomainList);
                    // A domain that is both trusted and in the forest is shown only as a forest
                    // domain. Example: authorized [a.com, b.a.com, x.org], forest [a.com,
                    // b.a.com], trusted [b.a.com, x.org] leaves trusted [x.org] and, after the
                    // next line, forest [b.a.com].
                    trustedDomains.removeAll(forestDomains);
                    // The reference domain is removed only after it has served to filter the
                    // trusted list, so it appears in domains but in neither group.
                    forestDomains.remove(domainName);
                    responseObj.put("forestDomains", (Object)FcJSONUtility.listToJSONArray(forestDomains));
                    responseObj.put("trustedDomains", (Object)FcJSONUtility.listToJSONArray(trustedDomains));
                }
                final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                final boolean isLicensed = LicenseMgr.getInstance().isModuleLicensed("ADMigration");
                String licenseErrorMessage = LicenseMgr.getInstance().getlicenseMessage("ADMigration", rb);
                final boolean isDemo = CommonUtil.isDemo();
                // In demo mode the message is replaced by the demo-disabled text, while isLicensed
                // still reflects LicenseMgr.
                if (isDemo) {
                    licenseErrorMessage = rb.getString("admp.common.alert.this_option_disable_online_demo");
                }
                responseObj.put("isLicensed", isLicensed);
                responseObj.put("licenseErrorMessage", (Object)licenseErrorMessage);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    /**
     * Sends the column set, output filters and one paging default for the migration result grid,
     * with the first column as the initial sort column.
     */
    public void getGPOMigrationResultLayout(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Locale locale = request.getLocale();
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        final HttpSession session = request.getSession();
        final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        // These are the same column arguments that exportGPOMigration uses, so the exported
        // attributes match the on-screen result columns.
        final JSONArray displayColumns = ADMigrationUtil.getMigrationResultColumns(false , false , false);
        final JSONArray filtersList = ADMigrationUtil.getOutputFilter(rb , false);
        final JSONArray pgNavList = new JSONArray();
        pgNavList.put(0 , (Object)ReportClientUtil.getDefaultNavigationConfig(loginId));
        final JSONObject out = new JSONObject();
        out.put("columns" , (Object)displayColumns);
        out.put("pageNavigation" , (Object)pgNavList);
        // getJSONObject(0) throws if the column array is empty, so at least one column is
        // required.
        final JSONObject column = displayColumns.getJSONObject(0);
        String columnName = column.getString("ATTRIB_COLUMN_NAME");
        out.put("sortAttribColumn" , (Object)columnName);
        out.put("filtersList" , (Object)filtersList);
        out.put("sortingOrder" , true);
        ClientUtil.writeJSONResponse(response , out);
    }
    
    /**
     * Starts the migration through MigrationController.migrateAdObjects, which reads its input
     * from the request, and returns the new migration id to the client.
     */
    public void startGPOMigration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        if (!ClientAuthorizationUtil.isAuthorized(request, 1939L)) {
            final JSONObject responseObj = new JSONObject();
            responseObj.put("isAuthorized", false);
            // Rejection sets the JSON content type before writing; the same check-and-return block
            // guards each method that reads or changes migration data.
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        final Long migrationId = MigrationController.getInstance().migrateAdObjects(request);
        final JSONObject out = new JSONObject();
        out.put("migrationId" , (Object) migrationId);
        ClientUtil.writeJSONResponse(response , out);
    }
    
    /**
     * Describes the two preview tabs: tab 0 for conflicts and tab 1 for the selected objects, both
     * using the same display columns. The tab names are message keys passed through untranslated.
     */
    public void getGPOMigrationPreviewLayout(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final HttpSession session = request.getSession();
        final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        JSONObject out = new JSONObject();
        final JSONArray displayColumns = GPOMigrationListener.getGPOMigrationDisplayColumns();
        final JSONObject pgNav = ReportClientUtil.getDefaultNavigationConfig(loginId);
        JSONArray pgNavList = new JSONArray();
        // The first display column's attribute name becomes the default sort column; an empty
        // column array throws here.
        final JSONObject column = displayColumns.getJSONObject(0);
        final String columnName = column.getString("ATTRIB_COLUMN_NAME");
        JSONArray tabList = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("TabName" , "admp.mgmt.migration.conflict").put("TabId" , "0").put("previewcolumns",displayColumns);
        tabList.put(0,json);
        // The same pgNav object fills both slots, so both tabs start with identical paging
        // defaults.
        pgNavList.put(0 , pgNav);
        json = new JSONObject();
        json.put("TabName" , "admp.reports.user_reports.common.reportinputtxt.selected_gpos").put("TabId" , "1").put("previewcolumns",displayColumns);
        tabList.put(1,json);
        pgNavList.put(1 , pgNav);
        out.put("sortAttribColumn" , (Object)columnName);
        out.put("sortingOrder" , true);
        out.put("pageNavigation" , (Object)pgNavList);
        out.put("migTabList" , (Object)tabList);
        ClientUtil.writeJSONResponse(response , out);
    }
    
    /**
     * Builds or reuses the GPOMigrationListener for a preview, then returns one page of selected
     * objects and one page of conflicts. No try/catch is present, so missing required JSON keys or
     * a malformed migrationId throw out of this method.
     */
    public void getGPOMigrationPreview(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        if (!ClientAuthorizationUtil.isAuthorized(request, 1939L)) {
            final JSONObject responseObj = new JSONObject();
            responseObj.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        final HttpSession session = request.getSession();
        final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        final JSONObject out = new JSONObject();
        JSONArray resultList = null;
        // params and options arrive as JSON text; getString, getJSONArray and getInt throw on
        // missing keys, while optString and optBoolean fall back to empty or false.
        final JSONObject params = new JSONObject(request.getParameter("params"));
        final JSONObject options = new JSONObject(request.getParameter("options"));
        final String domainName = params.getString("domainName");
        final String targetDomainName = params.getString("targetDomainName");
        // The regex matches a single backslash and the replacement writes two, so a search for a\b
        // reaches the listener as a\\b.
        final String searchText = params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");
        final JSONArray gpoGuidList = params.getJSONArray("migSelectedGuidList");
        final JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
        final int tabId = params.getInt("currentTabId");
        final JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
        final JSONObject conflictHandling = options.getJSONObject("conflictHandling");
        final boolean migrateACLDetails = options.optBoolean("migrateACLDetails", false);
        final boolean migrateUsingMigTable = options.optBoolean("migrateUsingMigTable", false);
        final ArrayList<String> linkObjList = new ArrayList<String>();
        int[] tabIds = { tabId };
        Iterator itr = selectedOUDNHash.keys();
        String linkedDomain="";
        // Every key of selectedOUDNHash is collected; one key is additionally remembered when it
        // is the target domain's own DN.
        while (itr.hasNext()) {
            String guid = itr.next().toString();
            // an entry whose value is the target domain itself marks a domain-level link
            if (selectedOUDNHash.getString(guid).equalsIgnoreCase(targetDomainName) && isDomainDN(guid, targetDomainName)) {
                linkedDomain = guid;
            }
            linkObjList.add(guid);
        }
        // Link targets are assembled in three parts: GUID keys resolved to OU DNs in the target
        // domain, site DNs found for the same keys, then the domain root DN when one was detected.
        final ArrayList<String> OUDNList = OUUtil.getOUDNListFromGUID(linkObjList, targetDomainName);
        OUDNList.addAll(getSiteDN(linkObjList));
        if(!linkedDomain.isEmpty()){
            OUDNList.add(linkedDomain);
        }
        // An absent migrationId gives -1, which selects the branch that configures a new listener;
        // any other id reuses the registered listener and keeps that listener's earlier settings.
        Long migrationId = request.getParameter("migrationId") != null ? Long.parseLong(request.getParameter("migrationId")) : -1L;
        GPOMigrationListener listener = new GPOMigrationListener();
        if (!migrationId.equals(-1L)) {
            // The cast throws ClassCastException if the id is registered to a listener of another
            // type.
            listener = (GPOMigrationListener)MigrationController.getInstance().getListener(migrationId);
        }
        else {
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            listener.addMigrationParams(domainName, targetDomainName, loginId);
            listener.setDomainName(domainName);
            listener.setTargetDomainName(targetDomainName);
            listener.setLinkOUDN(OUDNList);
            listener.setConflictHandling(conflictHandling);
            listener.setGPOFromGUIDLists(gpoGuidList);
            // The id is read before createMigrationTable, which takes it as an argument.
            migrationId = listener.getMigrationId();
            listener.setMigrateACLDetails(migrateACLDetails);
            listener.setMigrateUsingMigTable(migrateUsingMigTable);
            if (migrateUsingMigTable) {
                listener.createMigrationTable(loginId, domainName, migrationId, rb, false);
            }
            // Registering under the id lets later preview, review and start calls find this
            // configured listener.
            MigrationController.getInstance().updateMigrationIdVsListener(migrationId, listener);
        }
        // Tab 1 (selected objects) is processed before tab 0 (conflicts); pageNavigateData must
        // hold entries at indexes 0 and 1.
        tabIds = new int[] { 1, 0 };
        JSONArray tabList = new JSONArray();
        for (final int tab : tabIds) {
            int startIndex = ((JSONObject) pageNavigateData.get(tab)).getInt("startIndex");
            final int numOfObjects = ((JSONObject) pageNavigateData.get(tab)).getInt("range");
            if (((JSONObject) pageNavigateData.get(tab)).has("isNavigate")) {
                final boolean isNavigate = ((JSONObject) pageNavigateData.get(tab)).getBoolean("isNavigate");
                if (isNavigate) {
                    // The stored default for ReportResult takes the range from entry 0, whichever
                    // tab carried isNavigate.
                    NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject) pageNavigateData.get(0)).getInt("range"), loginId);
                }
            }
            int count = 0;
            JSONObject json =new JSONObject();
            if (tab == 0) {
                count = listener.getObjCount(searchText, true);
                // A startIndex beyond the total is pulled back to the start of the last page.
                // Example: count 45, range 20, startIndex 61 gives 45/20*20+1 = 41. A count of 0
                // gives 1, and a range of 0 throws ArithmeticException here.
                if (startIndex > count) {
                    startIndex = count / numOfObjects * numOfObjects + 1;
                    ((JSONObject) pageNavigateData.get(tab)).put("startIndex", startIndex);
                }
                // With no conflicts, tab 0 gets an empty object without TabName or rows, while tab
                // 1 below always gets a named entry, even when its row list is empty.
                if (count != 0) {
                    resultList = listener.geObjectsProp(startIndex, numOfObjects, searchText, true);
                    json.put("TabName", "admp.mgmt.migration.conflict").put("TabId", "0");
                    json.put("previewRowDatalist" , resultList);
                }
                tabList.put(tab,json);
            }
            else {
                count = listener.getObjCount(searchText, false);
                if (startIndex > count) {
                    startIndex = count / numOfObjects * numOfObjects + 1;
                    ((JSONObject) pageNavigateData.get(tab)).put("startIndex", startIndex);
                }
                if (count != 0) {
                    resultList = listener.geObjectsProp(startIndex, numOfObjects, searchText, false);
                }
                else {
                    resultList = new JSONArray();
                }
                json = new JSONObject();
                json.put("TabName" , "admp.reports.user_reports.common.reportinputtxt.selected_gpos").put("TabId" , "1");
                json.put("previewRowDatalist" , resultList);
                tabList.put(tab,json);
            }
            // These puts repeat on each pass with the same values. Because out holds the same
            // pageNavigateData object, the totalCount written afterwards still appears in the
            // reply.
            out.put("migrationId", (Object)migrationId);
            out.put("pageNavigateData", (Object)pageNavigateData);
            out.put("migTabList", (Object)tabList);
            ((JSONObject) pageNavigateData.get(tab)).put("totalCount", count);
        }
        ClientUtil.writeJSONResponse(response, out);
    }
    
    /**
     * Sends the review grid's columns and a single paging default for the current login.
     */
    public void getGPOMigrationReviewLayout(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final HttpSession session = request.getSession();
        final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        final JSONArray reviewColumns = GPOMigrationListener.getGPOMigrationReviewColumns();
        final JSONObject out = new JSONObject();
        final JSONArray pgNavList = new JSONArray();
        pgNavList.put(0 , (Object)ReportClientUtil.getDefaultNavigationConfig(loginId));
        out.put("reviewColumns" , (Object)reviewColumns);
        out.put("pageNavigation" , (Object)pgNavList);
         ClientUtil.writeJSONResponse(response , out);
    }
    
    /**
     * Pages the review rows of an existing migration, optionally filtered and sorted, after saving
     * the client's current selection.
     */
    public void getGPOMigrationReview(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        if (!ClientAuthorizationUtil.isAuthorized(request, 1939L)) {
            final JSONObject responseObj = new JSONObject();
            responseObj.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        final HttpSession session = request.getSession();
        final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        final JSONArray reviewColumns = GPOMigrationListener.getGPOMigrationReviewColumns();
        final JSONObject params = new JSONObject(request.getParameter("params"));
        final JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
        final JSONArray gpoMigSelectedGuidList = params.getJSONArray("migSelectedGuidList");
        final String migId  = request.getParameter("migrationId");
        // migrationId is required here; a missing or non-numeric value throws
        // NumberFormatException.
        final long migrationId = Long.parseLong(migId);
        int startIndex = ((JSONObject) pageNavigateData.get(0)).getInt("startIndex");
        final int numOfObjects = ((JSONObject) pageNavigateData.get(0)).getInt("range");
        // Without sortAttribColumn the sort column is empty, and without sortingOrder the order
        // defaults to true.
        final String sortAttribColumn = params.has("sortAttribColumn") ? params.getString("sortAttribColumn") : "";
        final boolean sortingOrder = !params.has("sortingOrder") || params.getBoolean("sortingOrder");
        final String searchText = params.optString("searchText").replaceAll("\\\\", "\\\\\\\\");
        // The selection is saved unless this is page 1 with search text. For example, startIndex 1
        // with search "abc" skips the update, while startIndex 21, or an empty search, saves it.
        if (startIndex != 1 || searchText.isEmpty()) {
            ADMigrationUtil.updateReviewObjects(gpoMigSelectedGuidList, migrationId);
        }
        // The count honours the search text and is stored as totalCount before startIndex is
        // clamped against it.
        final int count = GPOMigrationListener.getReviewCount(migrationId ,searchText);
        ((JSONObject) pageNavigateData.get(0)).put("totalCount", count);
        if (startIndex > count) {
            startIndex = count / numOfObjects * numOfObjects + 1;
            ((JSONObject) pageNavigateData.get(0)).put("startIndex", startIndex);
        }
        boolean isNavigate = false;
        // isNavigate counts as false when the key is absent, so the stored default range changes
        // only on an explicit request.
        if (((JSONObject) pageNavigateData.get(0)).has("isNavigate")) {
            isNavigate = ((JSONObject) pageNavigateData.get(0)).getBoolean("isNavigate");
        }
        if (isNavigate) {
            NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject) pageNavigateData.get(0)).getInt("range"), loginId);
        }
        JSONArray resultList = null;
        // A zero count returns an empty array without calling getReviewProp.
        if (count != 0) {
            resultList = GPOMigrationListener.getReviewProp(startIndex, numOfObjects, migrationId, searchText, sortAttribColumn, sortingOrder);
        }
        else {
            resultList = new JSONArray();
        }
        final JSONObject out = new JSONObject();
        out.put("resultList" , (Object)resultList);
        out.put("pageNavigateData" , (Object)pageNavigateData);
        out.put("reviewColumns" , (Object)reviewColumns);
        ClientUtil.writeJSONResponse(response , out);
    }
    
    /**
     * Starts a fresh listener for a retry of an earlier migration and fills it with that run's
     * objects, then returns both preview tabs and the rebuilt selection. Exceptions after the
     * permission check are only printed, and no reply is written from this method in that case.
     */
    public void retryGPOFailedMigration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        if (!ClientAuthorizationUtil.isAuthorized(request, 1939L)) {
            final JSONObject responseObj = new JSONObject();
            responseObj.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        try {
            final HttpSession session = request.getSession();
            final Locale locale = request.getLocale();
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            final JSONObject params = new JSONObject(request.getParameter("params"));
            final JSONObject options = new JSONObject(request.getParameter("options"));
            final boolean migrateACLDetails = options.optBoolean("migrateACLDetails", false);
            final boolean migrateUsingMigTable = options.optBoolean("migrateUsingMigTable", false);
            final JSONArray pageNavigateData = params.getJSONArray("pageNavigateData");
            // The earlier run is named by previousMigrationId inside params, not by the
            // migrationId request parameter that preview reads.
            final Long previousMigrationId = params.getLong("previousMigrationId");
            final String domainName = params.getString("domainName");
            final String targetDomainName = params.getString("targetDomainName");
            final JSONObject conflictHandling = options.getJSONObject("conflictHandling");
            final JSONObject selectedOUDNHash = params.getJSONObject("selectedOUDNHash");
            // Unlike preview, keys are collected without the domain-root check, so no domain DN is
            // added to the link targets here.
            Iterator itr = selectedOUDNHash.keys();
            final ArrayList<String> linkObjList = new ArrayList<String>();
            while (itr.hasNext()) {
                linkObjList.add(itr.next().toString());
            }
            final ArrayList<String> OUDNList = OUUtil.getOUDNListFromGUID(linkObjList, targetDomainName);
            OUDNList.addAll(getSiteDN(linkObjList));
            final GPOMigrationListener listener = new GPOMigrationListener();
            listener.addMigrationParams(domainName, targetDomainName, loginId);
            listener.setDomainName(domainName);
            listener.setTargetDomainName(targetDomainName);
            listener.setLinkOUDN(OUDNList);
            listener.setConflictHandling(conflictHandling);
            listener.setMigrateACLDetails(migrateACLDetails);
            listener.setMigrateUsingMigTable(migrateUsingMigTable);
            if (migrateUsingMigTable) {
                // The migration table is built against previousMigrationId rather than the new
                // listener's id.
                listener.createMigrationTable(loginId, domainName, previousMigrationId, rb, false);
            }
            // The new id is registered before the retry objects are loaded, so later calls reach
            // this listener, not the earlier one.
            final Long migrationId = listener.getMigrationId();
            MigrationController.getInstance().updateMigrationIdVsListener(migrationId, listener);
            final JSONObject selectedGPOList = new JSONObject();
            final StringBuffer selectedGPOListTxt = new StringBuffer();
            // selectedGPOListTxt and selectedGPOList are filled by this call and returned
            // unchanged in the reply.
            listener.updateRetryGPOFromMigrationId(previousMigrationId, selectedGPOListTxt, selectedGPOList);
            final int[] tabIds = { 1, 0 };
            final JSONArray tabList = new JSONArray();
            // Same two-tab paging as preview, but with an empty search text, so counts and pages
            // cover all rows.
            for (final int tab : tabIds) {
                int startIndex = ((JSONObject) pageNavigateData.get(tab)).getInt("startIndex");
                final int numOfObjects = ((JSONObject) pageNavigateData.get(tab)).getInt("range");
                if (((JSONObject) pageNavigateData.get(tab)).has("isNavigate")) {
                    final boolean isNavigate = ((JSONObject) pageNavigateData.get(tab)).getBoolean("isNavigate");
                    if (isNavigate) {
                        // Here the saved default range comes from the current tab's own entry.
                        NavigateRangeUtil.setDefaultRange("ReportResult", ((JSONObject) pageNavigateData.get(tab)).getInt("range"), loginId);
                    }
                }
                int count = 0;
                if (tab == 0) {
                	final JSONObject json1 =new JSONObject();
                    count = listener.getObjCount("", true);
                    if (startIndex > count) {
                        // Same last-page clamp as in preview: count 45, range 20 and startIndex 61
                        // give 41.
                        startIndex = count / numOfObjects * numOfObjects + 1;
                        ((JSONObject) pageNavigateData.get(tab)).put("startIndex", startIndex);
                    }
                    if (count != 0) {
                        final JSONArray conflictList = listener.geObjectsProp(startIndex, numOfObjects, "", true);
                        json1.put("TabName", "admp.mgmt.migration.conflict").put("TabId", "0");
                        json1.put("previewRowDatalist", conflictList);
                    }
                    tabList.put(tab, json1);
                }
                else {
                    count = listener.getObjCount("", false);
                    if (startIndex > count) {
                        startIndex = count / numOfObjects * numOfObjects + 1;
                        ((JSONObject) pageNavigateData.get(tab)).put("startIndex", startIndex);
                    }
                    JSONArray resultList = null;
                    if (count != 0) {
                        resultList = listener.geObjectsProp(startIndex, numOfObjects, "", false);
                    }
                    else {
                        resultList = new JSONArray();
                    }
                    final JSONObject json2 = new JSONObject();
                    json2.put("TabName", "admp.reports.user_reports.common.reportinputtxt.selected_gpos").put("TabId", "1");
                    json2.put("previewRowDatalist", resultList);
                    tabList.put(tab, json2);
                }
                ((JSONObject) pageNavigateData.get(tab)).put("totalCount", count);
            }
            final JSONObject out = new JSONObject();
            out.put("migrationId", (Object)migrationId);
            out.put("pageNavigateData", (Object)pageNavigateData);
            out.put("migTabList", (Object)tabList);
            out.put("selectedGPOList", (Object)selectedGPOList);
            out.put("selectedGPOListTxt", (Object)selectedGPOListTxt);
        	ClientUtil.writeJSONResponse(response, out);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Exports the migration result using the attribute list taken from each result column's
     * properties value; the writing itself is done by MigrationAction.exportMigration under the
     * GPO migration heading key.
     */
    public void exportGPOMigration(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        if (!ClientAuthorizationUtil.isAuthorized(request, 1939L)) {
            final JSONObject responseObj = new JSONObject();
            responseObj.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        final ArrayList attributeList = (ArrayList)FcJSONUtility.JSONArrayToList(ADMigrationUtil.getMigrationResultColumns(false , false , false) , "properties");
        MigrationAction.getInstance().exportMigration(request, response, "admp.mgmt.sub_heading.gpo_migration", attributeList);
    }

    /**
     * Tests whether dn is exactly the DC= form of domainName. Example: corp.example.com builds
     * DC=corp,DC=example,DC=com, which matches " dc = corp , DC=example,DC=com " once whitespace
     * is stripped and case is ignored, while OU=x,DC=corp,DC=example,DC=com does not match.
     */
    private static boolean isDomainDN(final String dn, final String domainName) {
        final StringBuilder expected = new StringBuilder();
        for (final String part : domainName.split("\\.")) {
            if (expected.length() > 0) {
                expected.append(',');
            }
            expected.append("DC=").append(part);
        }
        // The regex removes spaces on either side of every comma and equals sign, so only spacing
        // and letter case may differ between the two strings.
        return dn.trim().replaceAll("\\s*([,=])\\s*", "$1").equalsIgnoreCase(expected.toString());
    }

    /**
     * Looks up ADSMForestSites rows whose OBJECT_GUID is one of the given GUIDs and returns their
     * SITE_DN values. GUIDs of OUs or domains simply match no row. On any failure the stack trace
     * is printed and the DNs gathered so far, possibly none, are returned.
     */
    private static ArrayList<String> getSiteDN(final ArrayList<String> guids) {
        final ArrayList<String> siteDns = new ArrayList<String>();
        try {
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMForestSites"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "SITE_DN"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "FOREST_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSMForestSites", "OBJECT_GUID"));
            // The whole GUID array is matched in one criteria, so a single query serves every
            // selected object.
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSMForestSites", "OBJECT_GUID"), guids.toArray(), 8));
            final DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            final Iterator<Row> iterator = (Iterator<Row>)dataObject.getRows("ADSMForestSites");
            while (iterator.hasNext()) {
                final Row row = iterator.next();
                siteDns.add((String)row.get("SITE_DN"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return siteDns;
    }
}

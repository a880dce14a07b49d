/*
 * Builds the navigation trees of report categories, sub-categories, reports, menus and workflow
 * request actions from the ADSMReportCategory, ADSMSubCategory, ADSMReports, ADSMMenu and workflow
 * tables, and filters reports by the caller's action ids. The localized JSON path in getCategories
 * relies on static caches. initTabDetails fills the per-tab category properties, initSubCategories
 * then cuts sub-category trees from them, and getSubCategoriesWithReport attaches the reports the
 * caller may see on each request. The other builders query afresh and recurse over PARENT_ID and
 * ISCHILD to nest sub-categories. Most methods print and swallow exceptions and return whatever
 * they had built, which may be empty or null.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the caches declared below are shared by every caller, and no method
 * in this class ever clears them.
 */
public class CategoryHandler {

    /**
     * Column order matters here. The JSON builders translate only indices 0 and 1 through the
     * resource bundle, so REPORT_NAME and DESCRIPTION must stay first. Every other entry is copied
     * as stored and is skipped when null.
     */
    private static String[] reportColumns = new String[] { "REPORT_NAME", "DESCRIPTION", "CLASS_NAME", "TILE_NAME", "REPORT_FILE_NAME", "BASE_TABLE_NAME", "ONCLICK_TEXT", "RESULT_TABLE_NAME", "REPORT_ID", "PRIORITY","URL","ACTION_ID","URL_REPORT_ID"};
    /**
     * ModuleActionIdMapping columns that the private getSubCategories(DataObject, int) copies,
     * when non-null, into each module entry of a delegation tab.
     */
    private static String[] moduleColumns = new String[] {"MODULE_ID", "MODULE_CATEGORY_ID", "MODULE_NAME", "DESCRIPTION", "ACTION_ID", "URL", "PRIORITY"};

    /**
     * SUB_CATEGORY_TYPE values that getReportActions and getReportActionsAsJSONArray accept
     * through an IN criterion, which limits those lists to the bulk-modification sub-categories.
     */
    private static String[] BULKMODIFICATIONS = new String[] {"BulkContactModification",
            "BulkGroupModification",
            "BulkUserModification",
            "BulkComputerModification",
            "BulkOUModification"
    };
    /**
     * Columns copied into each report entry by the workflow-report walkers, getReports with a
     * DataObject and getUserSubcategoryReports. Only REPORT_NAME is run through the resource
     * bundle, and only when one is given.
     */
    private static String[] autoReportColumns = new String[] {"REPORT_NAME", "REPORT_ID", "SUB_CATEGORY_ID"};

    /**
     * Table name used as the right side of the left join in getReportsDO.
     */
    private static String ADSMReports ="ADSMReports";

    public static String O365BULKUSERMODIFICATION="O365BulkUserModification";

    /**
     * Filled lazily by getMenuProps. It maps MENU_ID to a Hashtable holding MENU_NAME and, when
     * present, ACTION_ID and REPORT_ID.
     */
    private static Hashtable menuProps = null;

    /**
     * Keyed by the tab names "report" and "mgmt". Each value maps a category id to its display
     * properties in PRIORITY order, because the LinkedHashMap keeps the order in which the sorted
     * query returned the rows.
     */
    private static HashMap<String, LinkedHashMap<Long, Properties>> tabsDetails = new HashMap<String, LinkedHashMap<Long, Properties>>();
    /**
     * Management-tab trees keyed by category id. The nodes hold resource keys rather than text, so
     * one cached tree serves every locale, and getSubCategoriesWithReport translates it on each
     * request.
     */
    private static HashMap<Long, JSONArray> mgmtSubCategory = new HashMap<Long, JSONArray>();
    /**
     * Report-tab counterpart of mgmtSubCategory. setCustomReportSubCategories rebuilds the entry
     * for category 16; the other entries are built once.
     */
    private static HashMap<Long, JSONArray> reportSubCategory = new HashMap<Long, JSONArray>();
    /**
     * Maps a leaf sub-category id to its top-level category id, both stored as Long.
     * getCatIdFromSubCat reads it.
     */
    private static Properties reportSubCatvsCatId = new Properties();

    /**
     * Maps a template category id, as a string, to the JSONArray of action ids that may use it.
     * checkAuthorizationForBUM fills it once, and it is read when delegated reports are filtered.
     */
    public static JSONObject templateCategoryVsActionId = new JSONObject();


    /**
     * Fills the shared per-tab category cache; callers run it only while the cache is empty, so
     * database changes after that are not seen.
     */
    public static void initTabDetails() {
        try {
            // Only these two tab names are loaded, in this order, so getCategories finds no tab
            // entry for any other name.
            String tabs[] = {"report", "mgmt"};
            for(String tabName : tabs) {
                Criteria categCrit = null;
                if(tabName.equals("report")) {
                    // Ids 17 and below make up the report tab; the management tab takes 19 to 99
                    // except 56, so 18, 56 and 100 and above belong to neither tab.
                    categCrit = new Criteria(Column.getColumn("ADSMReportCategory","REPORT_CATEGORY_ID"), 17L, QueryConstants.LESS_EQUAL);
                } else if(tabName.equals("mgmt")) {
                    categCrit = new Criteria(Column.getColumn("ADSMReportCategory","REPORT_CATEGORY_ID"), 18L, QueryConstants.GREATER_THAN);
                    categCrit = categCrit.and(new Criteria(Column.getColumn("ADSMReportCategory","REPORT_CATEGORY_ID"), 100L, QueryConstants.LESS_THAN));
                    categCrit = categCrit.and(new Criteria(Column.getColumn("ADSMReportCategory","REPORT_CATEGORY_ID"), 56L, QueryConstants.NOT_EQUAL));
                }
                // Rows come back sorted by PRIORITY, which fixes the order in which the categories
                // are later shown.
                DataObject categoryObject = CategoryHandler.getReportCategories(categCrit);
                // If the category query failed, categoryObject is null and this call throws.
                Iterator it = categoryObject.getRows("ADSMReportCategory");
                // Each tab gets a fresh map that is stored only after all rows are read, so the
                // cache never holds a half-filled tab.
                LinkedHashMap<Long, Properties> category = new LinkedHashMap<Long, Properties>();
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    Long categoryId = (Long)r.get("REPORT_CATEGORY_ID");
                    // The stored values are resource keys and icon names; getCategories translates
                    // the keys on each request.
                    Properties catProp = new Properties();
                    catProp.put("REPORT_CATEGORY_NAME",r.get("REPORT_CATEGORY_NAME"));
                    catProp.put("ICON_NAME",r.get("ICON_NAME"));
                    catProp.put("BIG_ICON_NAME",r.get("BIG_ICON_NAME"));
                    catProp.put("DESCRIPTION",r.get("DESCRIPTION"));
                    // Properties is a Hashtable, which rejects null values, so this optional
                    // column is stored only when present.
                    if(r.get("MENU_ICON_STYLE")!=null) {
                        catProp.put("MENU_ICON_STYLE",r.get("MENU_ICON_STYLE"));
                    }
                    category.put(categoryId, catProp);
                }
                // On a failed query the loop stops early and the tabs not yet loaded stay missing;
                // getCategories then fails on a null map.
                tabsDetails.put(tabName, category);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * tabsDetails must already hold tabName; otherwise the entry loop throws and the exception is
     * swallowed.
     */
    public static void initSubCategories(String tabName) {
        try {
            // The whole ADSMSubCategory table is read once and sorted by PRIORITY. Each category's
            // tree is then cut from this in-memory object by criteria, so there is no query per
            // category.
            String tableName="ADSMSubCategory";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column col1 = Column.getColumn(tableName,"*");
            query.addSelectColumn(col1);
            Column col = Column.getColumn(tableName,"PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            DataObject subCatObj = CommonUtil.getPersistence().get(query);
            HashMap<Long, Properties> tabDetails = tabsDetails.get(tabName);
            for (Map.Entry<Long, Properties> entry : tabDetails.entrySet()) {
                Long categoryId=entry.getKey();
                Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),categoryId,QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("ADSMSubCategory","ISCHILD"),"false",QueryConstants.EQUAL));
                // Top-level sub-categories, where ISCHILD is false, start the walk;
                // omitSubCategory=true returns the children of the first match in place of the
                // sub-category itself.
                JSONArray chidlList = initSubCategories(subCatObj, crit, categoryId,true);
                // Only the exact names "report" and "mgmt" store a result. getCategories checks
                // whether these maps are empty to decide whether to call this method again.
                if(tabName.equals("report")) {
                    reportSubCategory.put(categoryId, chidlList);
                } else if(tabName.equals("mgmt")) {
                    mgmtSubCategory.put(categoryId, chidlList);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When omitSubCategory is true, only the child list of the first matching row is returned and
     * the remaining rows are ignored.
     */
    public static JSONArray initSubCategories(DataObject obj, Criteria crit, Long parentCatId, Boolean omitSubCategory) {
        // Holds the full nodes built when omitSubCategory is false. Nodes are added in the
        // iteration order of the matching rows.
        JSONArray l = new JSONArray();
        try {
            Iterator it = obj.getRows("ADSMSubCategory",crit);
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long catId = (Long)r.get("SUB_CATEGORY_ID");
                // Each child lookup keeps only ISCHILD true rows, so rows with ISCHILD false are
                // reached only through the criteria the caller passes in.
                Criteria c = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),catId,QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSMSubCategory","ISCHILD"),"true",QueryConstants.EQUAL));
                // parentCatId is passed down unchanged, so a leaf at any depth maps to the same
                // top-level category. For example, under category 1 with top row T, child A and
                // leaf B, B is recorded against 1.
                JSONArray child = initSubCategories(obj, c, parentCatId, false);
                if(omitSubCategory) {
                    // Returns early on the first row, so a category with several top-level
                    // sub-categories shows only the first one's children.
                    return child;
                }
                // The name and description stay as resource keys here; getSubCategoriesWithReport
                // translates them.
                JSONObject hash = new JSONObject();
                hash.put("SUB_CATEGORY_ID",catId);
                hash.put("CATEGORY_NAME",r.get("SUB_CATEGORY_NAME"));
                hash.put("DESCRIPTION",r.get("DESCRIPTION"));
                // CHILD_LIST is set only when it is non-empty, so readers must test for the key,
                // as getSubCategoriesWithReport does with has.
                if(child.length()>0) {
                    hash.put("CHILD_LIST",child);
                } else {
                    // Leaf sub-categories record their top-level category, and getCatIdFromSubCat
                    // reads that back; entries are only ever added, never cleared.
                    reportSubCatvsCatId.put(catId, parentCatId);
                }

                l.put(hash);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return l;
    }

    private static void setCustomReportSubCategories() {
        try {
            // This is the same full-table fetch as in initSubCategories. It runs again on each
            // call so that the rebuilt tree reflects the current rows.
            String tableName="ADSMSubCategory";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column col1 = Column.getColumn(tableName,"*");
            query.addSelectColumn(col1);
            Column col = Column.getColumn(tableName,"PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            // Category 16 is reloaded on every report-tab request once the cache exists, so its
            // sub-categories follow database changes.
            Long categoryId = 16L;
            Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),categoryId,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMSubCategory","ISCHILD"),"false",QueryConstants.EQUAL));
            DataObject subCatObj = CommonUtil.getPersistence().get(query);
            JSONArray chidlList = initSubCategories(subCatObj, crit, categoryId, true);
            // Only the cached entry for 16 is replaced. The other categories' trees, and the leaf
            // map entries already recorded, stay as they were.
            reportSubCategory.put(categoryId, chidlList);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns untranslated Hashtable trees for every category, with no split by tab and no
     * caching. Reports are limited to those that actionIds allow.
     */
    public static ArrayList getCategories(Long[] actionIds) {
        ArrayList list = new ArrayList();
        try {
            // With no criteria, every category is returned, sorted by PRIORITY.
            DataObject categoryObject = CategoryHandler.getReportCategories();
            DataObject reportObject = getReports(actionIds);
            String tableName="ADSMSubCategory";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column col1 = Column.getColumn(tableName,"*");
            query.addSelectColumn(col1);
            Column col = Column.getColumn(tableName,"PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            DataObject subCatObj = CommonUtil.getPersistence().get(query);
            Iterator it = categoryObject.getRows("ADSMReportCategory");
            // Categories come out in PRIORITY order, and each gets its own Hashtable.
            while(it.hasNext()){
                Hashtable hash = new Hashtable();
                Row r = (Row)it.next();
                Long categoryId = (Long)r.get("REPORT_CATEGORY_ID");
                hash.put("CATEGORY_NAME",r.get("REPORT_CATEGORY_NAME"));
                hash.put("ICON_NAME",r.get("ICON_NAME"));
                hash.put("BIG_ICON_NAME",r.get("BIG_ICON_NAME"));
                hash.put("DESCRIPTION",r.get("DESCRIPTION"));
                if(r.get("MENU_ICON_STYLE")!=null) {
                    hash.put("MENU_ICON_STYLE",r.get("MENU_ICON_STYLE"));
                }
                hash.put("REPORT_CATEGORY_ID",categoryId);
                // Only PARENT_ID is matched at the first level, so rows under the category start
                // the walk whether ISCHILD is true or false. The cached JSON trees, by contrast,
                // start only from ISCHILD false rows.
                Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),categoryId,QueryConstants.EQUAL);
                hash.put("CHILD_LIST",getSubCategories(subCatObj, reportObject, crit));
                list.add(hash);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }



        return list;
    }
    /**
     * Passes 0 as loginId. That skips building an ADMPAuthObject, and with it the per-report
     * delegation checks.
     */
    public static JSONArray getCategories(Long[] actionIds, AdventNetResourceBundle rb, String tabName)
    { return getCategories(actionIds, rb, tabName, 0L); }
    /**
     * Returns the localized category list for one tab. Categories come from the cache; reports are
     * fetched on each call and filtered by actionIds and, when loginId is non-zero, by delegation.
     */
    public static JSONArray getCategories(Long[] actionIds, AdventNetResourceBundle rb, String tabName, Long loginId) {
        JSONArray list = new JSONArray();
        // Starts empty, so a tab name that matches neither branch leaves nothing to look up.
        HashMap<Long, JSONArray> subCategory = new HashMap<>();
        // The US English bundle fills the CATEGORY_NAME_EN fields that sit beside the names
        // translated with rb.
        AdventNetResourceBundle rbEng = ResourceBundleMgr.getInstance().getResourceBundle(Locale.US);
        try {
            // The first request fills the tab cache. Later requests skip this query entirely, so
            // category rows changed after that are not picked up.
            if(tabsDetails.isEmpty()) {
                initTabDetails();
            }
            if(tabName.equalsIgnoreCase("mgmt")) {
                // Management trees are built once and never reloaded.
                if(mgmtSubCategory.isEmpty()) {
                    initSubCategories(tabName);
                }
                subCategory = mgmtSubCategory;
            } else if(tabName.equalsIgnoreCase("report")) {
                if(reportSubCategory.isEmpty()) {
                    initSubCategories(tabName);
                } else {
                    // Reloading runs only when 16 was already cached, never on the first load.
                    if(reportSubCategory.containsKey(16L)) {
                        setCustomReportSubCategories();
                    }
                }
                subCategory =  reportSubCategory;
            }
            // This lookup is case-sensitive, while the branches above ignore case, so only the
            // exact lowercase names find an entry. For any other name the loop below throws and an
            // empty list is returned.
            LinkedHashMap<Long, Properties> tabDetails = tabsDetails.get(tabName);
            // Reports are fetched on every call because they depend on the caller's actionIds.
            DataObject reportObject = getReports(actionIds);
            // A list view over the array. contains matches by equals, so the Long constant 33002L
            // matches a Long element.
            List delegatedActionIds = Arrays.asList(actionIds);
            ADMPAuthObject admpAuthObject = null;
            // loginId is unboxed here, so a null loginId throws and an empty list is returned; 0
            // means no delegation check is made.
            if(loginId != 0L) {
                // The auth object supplies the login id and role list that
                // getSubCategoriesWithReport uses to hide template-based reports the delegated
                // actions do not cover.
                admpAuthObject = new ADMPAuthObject(loginId);

            }
            // Categories are walked in the cached PRIORITY order.
            for (Map.Entry<Long, Properties> entry : tabDetails.entrySet()) {
                Long categoryId=entry.getKey();
                Properties prop = entry.getValue();
                // A category with no cached tree passes null. The callee then fails on its first
                // length call and returns an empty array, so the category falls to the empty-list
                // branch below.
                JSONArray childList = getSubCategoriesWithReport(subCategory.get(categoryId), reportObject, rb, rbEng,delegatedActionIds, admpAuthObject);
                // Compliance reports are hidden whenever action 33002 is among the delegated
                // actions.
                if(prop.get("REPORT_CATEGORY_NAME").equals("admp.reports.heading.compliance_reports") && (delegatedActionIds.contains(33002L))) {
                    continue;
                }
                // On the report tab, a category with exactly one sub-category is flattened: that
                // sub-category's children and description replace it, and icons are dropped.
                if((childList.length()==1 ) && tabName.equals("report")) {
                    // The single sub-category node replaces the category's own children in the
                    // output.
                    JSONObject child = childList.getJSONObject(0);
                    JSONObject hash = new JSONObject();
                    hash.put("REPORT_CATEGORY_ID",categoryId);
                    hash.put("CATEGORY_NAME",rb.getString((String)prop.get("REPORT_CATEGORY_NAME")));
                    hash.put("CATEGORY_NAME_EN",rbEng.getString((String)prop.get("REPORT_CATEGORY_NAME")));
                    hash.put("DESCRIPTION",rb.getString((String)child.get("DESCRIPTION")));
                    // JSONObject.get throws when the key is missing. If the sole sub-category has
                    // reports but no children, the exception ends the loop and only the categories
                    // added so far are returned.
                    hash.put("CHILD_LIST",child.get("CHILD_LIST"));
                    list.put(hash);
                } else if(!(childList.length() <= 0 && (!categoryId.equals(62L) || loginId == null || (!DelayedTaskUtil.hasBGTask(loginId) && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID))))) {
                    JSONObject hash = new JSONObject();
                    hash.put("REPORT_CATEGORY_ID",categoryId);
                    hash.put("CATEGORY_NAME",rb.getString((String)prop.get("REPORT_CATEGORY_NAME")));
                    hash.put("CATEGORY_NAME_EN",rbEng.getString((String)prop.get("REPORT_CATEGORY_NAME")));
                    hash.put("ICON_NAME",prop.get("ICON_NAME"));
                    hash.put("BIG_ICON_NAME",prop.get("BIG_ICON_NAME"));
                    hash.put("DESCRIPTION",rb.getString((String)prop.get("DESCRIPTION")));
                    if(prop.get("MENU_ICON_STYLE")!=null) {
                        hash.put("MENU_ICON_STYLE",prop.get("MENU_ICON_STYLE"));
                    }
                    hash.put("CHILD_LIST",childList);
                    list.put(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }



        return list;
    }
    /**
     * Writes into the object passed in. The only caller in this class passes the shared
     * templateCategoryVsActionId.
     */
    public static void checkAuthorizationForBUM(JSONObject templateCategoryVsActionId) {
        try {
            // FcLayoutUtil supplies each id's action ids, which are stored under the id's string
            // form; getSubCategoriesWithReport looks them up under that same form.
            ArrayList categoryIds = FcExecuteActionConstants.bumTemplateCategoryIdList;
            for(Object ids: categoryIds) {
                // The (long) cast unboxes through Long, so an element of any other type throws and
                // ends the loop with the entries added so far.
                templateCategoryVsActionId.put(String.valueOf(ids), FcLayoutUtil.getActionIdFromTemplateCategoryId((long) ids));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Localizes one level of a cached tree and attaches the reports this caller may see. The
     * cached nodes are only read; new nodes are built and returned.
     */
    public static JSONArray getSubCategoriesWithReport(JSONArray child1List, DataObject reportObj, AdventNetResourceBundle rb, AdventNetResourceBundle rbEng, List delagationActionIds, ADMPAuthObject admpAuthObject) {
        JSONArray l = new JSONArray();
        try {
            // Delegation check for Fc reports
            if(admpAuthObject != null && (!admpAuthObject.getLoginId().equals(CommonUtil.ADMIN_LOGIN_ID) && !admpAuthObject.getRoleList().contains(DelegationUtil.ADMIN_ROLE_ID) && (templateCategoryVsActionId.isEmpty()))) {
                // The map is filled only when it is empty and a login that is neither the admin
                // login nor holds the admin role gets here. Later requests from any login reuse
                // it.
                CategoryHandler.checkAuthorizationForBUM(CategoryHandler.templateCategoryVsActionId);
            }
            // Maps a report id, as a string, to its template category id. Reports absent from it
            // skip the delegation check below.
            JSONObject reportsVsTemplateCategoryId = FcExecuteActionConstants.bumReportIdVsTemplaceCategoryId;
            // Each cached node yields at most one output node, in the cached order.
            for(int j=0; j<child1List.length(); j++) {
                JSONObject json = (JSONObject)child1List.get(j);
                Long catId = (Long) json.get("SUB_CATEGORY_ID");
                JSONArray child = new JSONArray();
                // Children are built first, with the same filters. A child that loses all its
                // reports and children is therefore dropped before this node decides whether to
                // keep itself.
                if(json.has("CHILD_LIST")) {
                    child = getSubCategoriesWithReport((JSONArray) json.get("CHILD_LIST"), reportObj, rb, rbEng, delagationActionIds, admpAuthObject);
                }
                JSONObject hash = new JSONObject();
                hash.put("SUB_CATEGORY_ID",catId);
                // The cached node holds resource keys. Each key is translated with rb and again
                // with the English bundle.
                hash.put("CATEGORY_NAME", rb.getString((String) json.get("CATEGORY_NAME")));
                hash.put("CATEGORY_NAME_EN", rbEng.getString((String) json.get("CATEGORY_NAME")));
                hash.put("DESCRIPTION",rb.getString((String) json.get("DESCRIPTION")));
                if(child.length()>0) {
                    // These parents rename some of their child headings through
                    // updateSubCategaoryName.
                    if(catId.equals(1003L) || catId.equals(42L)|| catId.equals(45L)|| catId.equals(46L) || catId.equals(47L) || catId.equals(48L)) {
                        updateSubCategaoryName(catId, child, rb);
                        hash.put("CHILD_LIST",child);
                    } else {
                        hash.put("CHILD_LIST",child);
                    }
                }
                JSONArray items = new JSONArray();
                // reportObj already holds only the reports that the caller's action ids allow, so
                // this criterion picks out this node's share of them.
                Criteria c1 = new Criteria(Column.getColumn("ADSMReports","SUB_CATEGORY_ID"),catId,QueryConstants.EQUAL);
                // Reports 8010, 8011 and 4014 never appear in this menu.
                c1 = c1.and(new Criteria(Column.getColumn("ADSMReports","REPORT_ID"), new Integer[]{8010, 8011, 4014}, QueryConstants.NOT_IN));
                Iterator it1 = reportObj.getRows("ADSMReports",c1);
                while(it1.hasNext()){
                    Row r1 = (Row)it1.next();
                    JSONObject h = new JSONObject();
                    String reportId = String.valueOf(r1.get("REPORT_ID"));
                    // Delegation check for Fc reports
                    if(admpAuthObject != null && (!admpAuthObject.getLoginId().equals(CommonUtil.ADMIN_LOGIN_ID) && !admpAuthObject.getRoleList().contains(DelegationUtil.ADMIN_ROLE_ID) && reportsVsTemplateCategoryId.has(reportId))){
                        // getInt reads the template category id, and String.valueOf turns it into
                        // the key form used by templateCategoryVsActionId.
                        String templateCategoryId = String.valueOf(reportsVsTemplateCategoryId.getInt(reportId));
                        // If the template category is missing from the map, get throws. That ends
                        // this level's walk and returns the nodes built so far.
                        ArrayList actionIds = new ArrayList(((JSONArray) templateCategoryVsActionId.get(templateCategoryId)).toList());
                        // The report stays when any action id of its template category is among
                        // the delegated ids. For example, actions [A, B] with only B delegated
                        // keep it; with neither delegated, the report is skipped.
                        boolean isAvailable = actionIds.stream().anyMatch(n -> delagationActionIds.contains(n));
                        if(!isAvailable){
                            continue;
                        }
                    }
                    for(int i=0; i<reportColumns.length; i++) {
                        if(r1.get(reportColumns[i])!=null) {
                            // The first two columns, REPORT_NAME and DESCRIPTION, are resource
                            // keys and are localized; the rest are copied as stored.
                            if(i<=1) {
                                h.put(reportColumns[i], rb.getString((String)r1.get(reportColumns[i])));
                            } else {
                                h.put(reportColumns[i], r1.get(reportColumns[i]));
                            }
                        }
                    }
                    // REPORT_NAME_EN carries the English name beside the translated REPORT_NAME.
                    h.put("REPORT_NAME_EN", rbEng.getString((String)r1.get("REPORT_NAME")));
                    items.put(h);
                }
                // Sub-categories with neither reports nor children are dropped.
                if(items.length() > 0) {
                    hash.put("ACTION_ITEMS",items);
                    l.put(hash);
                } else if(child.length()>0) {
                    l.put(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return l;
    }

    /**
     * Convenience form with isReportAction false.
     */
    public static ArrayList getSubCategories(DataObject obj, DataObject reportObj, Criteria crit)  {
        return getSubCategories(obj, reportObj, crit, false);
    }
    /**
     * Builds untranslated Hashtable nodes with their icon fields, recursing through the ISCHILD
     * true children of each matching row.
     */
    public static ArrayList getSubCategories(DataObject obj, DataObject reportObj, Criteria crit, Boolean isReportAction) {
        ArrayList l = new ArrayList();
        try {
            Iterator it = obj.getRows("ADSMSubCategory",crit);
            while(it.hasNext()){
                Hashtable hash = new Hashtable();
                Row r = (Row)it.next();
                hash.put("CATEGORY_NAME",r.get("SUB_CATEGORY_NAME"));
                hash.put("ICON_NAME",r.get("ICON_NAME"));
                hash.put("BIG_ICON_NAME",r.get("BIG_ICON_NAME"));
                hash.put("BIG_ICON_WIDTH",r.get("BIG_ICON_WIDTH"));
                // Hashtable rejects null values, so these optional columns are stored only when
                // present.
                if(r.get("BIG_ICON_DESC")!=null) {
                    hash.put("BIG_ICON_DESC",r.get("BIG_ICON_DESC"));
                }
                if(r.get("ICON_STYLE")!=null) {
                    hash.put("ICON_STYLE",r.get("ICON_STYLE"));
                }
                hash.put("DESCRIPTION",r.get("DESCRIPTION"));
                Long catId = (Long)r.get("SUB_CATEGORY_ID");
                hash.put("SUB_CATEGORY_ID",catId);
                Criteria c = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),catId,QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSMSubCategory","ISCHILD"),"true",QueryConstants.EQUAL));
                // The recursion uses the three-argument form, so isReportAction is false below the
                // top level.
                ArrayList child = getSubCategories(obj, reportObj, c);
                if(child.size()>0) {
                    hash.put("CHILD_LIST",child);
                }
                ArrayList items = new ArrayList();
                Criteria c1 = new Criteria(Column.getColumn("ADSMReports","SUB_CATEGORY_ID"),catId,QueryConstants.EQUAL);
                // Under sub-category 1020, report 1050 is left out for report actions.
                if((catId == 1020) && isReportAction) {
                    c1= c1.and(new Criteria(Column.getColumn("ADSMReports","REPORT_ID"),1050,QueryConstants.NOT_EQUAL));
                }
                // The reports come from the prefetched object, so no query runs per node.
                Iterator it1 = reportObj.getRows("ADSMReports",c1);
                while(it1.hasNext()){

                    Row r1 = (Row)it1.next();
                    Hashtable h = new Hashtable();
                    // Report fields are copied as stored, and names and descriptions stay as
                    // resource keys.
                    for(int i=0; i<reportColumns.length; i++) {
                        if(r1.get(reportColumns[i])!=null) {
                            h.put(reportColumns[i], r1.get(reportColumns[i]));
                        }
                    }
                    items.add(h);
                }
                if(items.size()>0) {
                    hash.put("ACTION_ITEMS",items);
                }
                // Unlike the JSON variant, empty sub-categories are kept here.
                l.add(hash);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return l;
    }


    public static JSONArray getSubCategoriesAsJSONArray(DataObject obj, DataObject reportObj, Criteria crit) {
        return getSubCategoriesAsJSONArray(obj, reportObj, crit, false);
    }

    /**
     * JSON counterpart of getSubCategories. Its nodes hold only the name, id, children and
     * reports, and a node with neither children nor reports is dropped.
     */
    public static JSONArray getSubCategoriesAsJSONArray(DataObject obj, DataObject reportObj, Criteria crit, Boolean isReportAction) {
        JSONArray l = new JSONArray();
        try {
            // The rows come from the object the caller fetched, so only rows present in it can
            // appear at any level.
            Iterator it = obj.getRows("ADSMSubCategory",crit);
            while(it.hasNext()){
                JSONObject hash = new JSONObject();
                Row r = (Row)it.next();
                // Left as the stored resource key; this method translates nothing.
                hash.put("CATEGORY_NAME",r.get("SUB_CATEGORY_NAME"));
                Long catId = (Long)r.get("SUB_CATEGORY_ID");
                hash.put("SUB_CATEGORY_ID",catId);
                Criteria c = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),catId,QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSMSubCategory","ISCHILD"),"true",QueryConstants.EQUAL));
                // The recursion drops isReportAction, so the report exclusions apply only at the
                // top level.
                JSONArray child = getSubCategoriesAsJSONArray(obj, reportObj, c);
                if(child.length()>0) {
                    hash.put("CHILD_LIST",child);
                }
                JSONArray items = new JSONArray();
                Criteria c1 = new Criteria(Column.getColumn("ADSMReports","SUB_CATEGORY_ID"),catId,QueryConstants.EQUAL);
                if((catId == 1020) && isReportAction) {
                    c1= c1.and(new Criteria(Column.getColumn("ADSMReports","REPORT_ID"),1050,QueryConstants.NOT_EQUAL));
                }
                // When not a report action, 3015 under 1015 and 4013 under 1018 are excluded.
                if((catId == 1015) && !isReportAction) {
                    c1= c1.and(new Criteria(Column.getColumn("ADSMReports","REPORT_ID"),3015,QueryConstants.NOT_EQUAL));
                }
                if((catId == 1018) && !isReportAction) {
                    c1= c1.and(new Criteria(Column.getColumn("ADSMReports","REPORT_ID"),4013,QueryConstants.NOT_EQUAL));
                }
                // The exclusions added above apply only to this node's own reports.
                Iterator it1 = reportObj.getRows("ADSMReports",c1);
                while(it1.hasNext()){

                    Row r1 = (Row)it1.next();
                    JSONObject h = new JSONObject();
                    for(int i=0; i<reportColumns.length; i++) {
                        if(r1.get(reportColumns[i])!=null) {
                            h.put(reportColumns[i], r1.get(reportColumns[i]));
                        }
                    }
                    items.put(h);
                }
                if(items.length()>0) {
                    hash.put("ACTION_ITEMS",items);
                }
                if(child.length()>0 || items.length() > 0) {
                    l.put(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return l;
    }

    /**
     * Renames the toCatId child only when fromCatId is absent from the same list.
     */
    public static void updateSubCategaoryName(Long toCatId, Long fromCatId, JSONArray child, AdventNetResourceBundle rb) {
        try {
            Long subCatId;
            boolean fromCatIdExists=false;
            // This first pass only records whether fromCatId is among the siblings.
            for(int i=0; i<child.length(); i++) {
                JSONObject subCat = (JSONObject) child.get(i);
                subCatId = (Long) subCat.get("SUB_CATEGORY_ID");
                if(subCatId.equals(fromCatId)) {
                    fromCatIdExists=true;
                }
            }
            // Worked example: under parent 46, the call with (106, 19) renames child 106 only when
            // no child 19 exists in the same list.
            if(!fromCatIdExists) {
                for(int i=0; i<child.length(); i++) {
                    JSONObject subCat = (JSONObject) child.get(i);
                    subCatId = (Long) subCat.get("SUB_CATEGORY_ID");
                    if(subCatId.equals(toCatId)) {
                        // Only ids 9, 104 and 106 have replacement keys; for any other toCatId
                        // nothing is renamed.
                        if(subCatId.equals(9L)) {
                            subCat.put("CATEGORY_NAME", rb.getString("jspf.computer_reports.general_reports"));
                        } else if(subCatId.equals(104L)) {
                            subCat.put("CATEGORY_NAME", rb.getString("jspf.exchange_reports.feature_based_reports"));
                        } else if(subCatId.equals(106L)) {
                            subCat.put("CATEGORY_NAME",rb.getString("jspf.exchange_reports.delivery_recipient_settings"));

                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renames the child headings of a parent sub-category in place. The child nodes are changed
     * directly, so the caller's list shows the new names.
     */
    public static void updateSubCategaoryName(Long catId, JSONArray child, AdventNetResourceBundle rb) {
        try {
            // Parent 45 pairs child 9 with child 24.
            if(catId.equals(45L)) {
                updateSubCategaoryName(9L, 24L, child, rb);
            } else if(catId.equals(46L)) {
                // The two pairs under 46 are checked independently, so either child, both or
                // neither may be renamed.
                updateSubCategaoryName(106L, 19L, child, rb);
                updateSubCategaoryName(104L, 13L, child, rb);
            } else {
                // Otherwise only the first child is examined; an empty child list throws, and the
                // exception is caught here.
                JSONObject subCat = (JSONObject) child.get(0);
                Long subCatId = (Long) subCat.get("SUB_CATEGORY_ID");
                // The following ifs are separate statements, but their id sets do not overlap, so
                // at most one rename applies.
                if(subCatId.equals(1005L) || subCatId.equals(1006L) || subCatId.equals(1080L)) {
                    subCat.put("CATEGORY_NAME", rb.getString("admp.mgmt.user_mgmt.mgmtcategory.general_attribs"));
                } if(subCatId.equals(102L) || subCatId.equals(103L)) {
                    subCat.put("CATEGORY_NAME", rb.getString("jspf.user_reports.general_reports"));
                }if(subCatId.equals(105L)) {
                    subCat.put("CATEGORY_NAME", rb.getString("jspf.OU_reports.OU_general_reports"));
                }if(subCatId.equals(108L)) {
                    subCat.put("CATEGORY_NAME", rb.getString("jspf.GPO_reports.GPO_reports"));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds translated JSON nodes directly from sub-category rows. There is no delegation check,
     * no English name and no report exclusion, and a node with neither reports nor children is
     * dropped.
     */
    public static JSONArray getSubCategories(DataObject obj, DataObject reportObj, Criteria crit, AdventNetResourceBundle rb, Boolean omitSubCategory){
        JSONArray l = new JSONArray();
        try {
            Iterator it = obj.getRows("ADSMSubCategory",crit);
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long catId = (Long)r.get("SUB_CATEGORY_ID");
                Criteria c = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),catId,QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSMSubCategory","ISCHILD"),"true",QueryConstants.EQUAL));
                // The recursion always passes false, so only the first call can return a bare
                // child list.
                JSONArray child = getSubCategories(obj, reportObj, c, rb, false);
                // Same early return as initSubCategories: only the first row's children are
                // returned.
                if(omitSubCategory) {
                    return child;
                }
                JSONObject hash = new JSONObject();
                hash.put("SUB_CATEGORY_ID",catId);
                // Names and descriptions are translated right away with rb, so the result is tied
                // to that locale.
                hash.put("CATEGORY_NAME",rb.getString((String)r.get("SUB_CATEGORY_NAME")));
                hash.put("DESCRIPTION",rb.getString((String)r.get("DESCRIPTION")));
                if(child.length()>0){
                    // Same list of parents as in getSubCategoriesWithReport; their headings are
                    // renamed through updateSubCategaoryName.
                    if(catId.equals(1003L) || catId.equals(42L)|| catId.equals(45L)|| catId.equals(46L) || catId.equals(47L) || catId.equals(48L)) {
                        updateSubCategaoryName(catId, child, rb);
                        hash.put("CHILD_LIST",child);
                    } else {
                        hash.put("CHILD_LIST",child);
                    }

                }
                JSONArray items = new JSONArray();
                Criteria c1 = new Criteria(Column.getColumn("ADSMReports","SUB_CATEGORY_ID"),catId,QueryConstants.EQUAL);
                Iterator it1 = reportObj.getRows("ADSMReports",c1);
                while(it1.hasNext()){
                    Row r1 = (Row)it1.next();
                    JSONObject h = new JSONObject();
                    for(int i=0; i<reportColumns.length; i++) {
                        if(r1.get(reportColumns[i])!=null) {
                            // Only REPORT_NAME and DESCRIPTION, the first two reportColumns
                            // entries, are translated.
                            if(i<=1) {
                                h.put(reportColumns[i], rb.getString((String)r1.get(reportColumns[i])));
                            } else {
                                h.put(reportColumns[i], r1.get(reportColumns[i]));
                            }
                        }
                    }
                    items.put(h);
                }
                if(items.length() > 0) {
                    hash.put("ACTION_ITEMS",items);
                    l.put(hash);
                } else if(child.length()>0) {
                    l.put(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return l;
    }

    /**
     * A null criteria makes the callee fetch every category.
     */
    public static DataObject getReportCategories(){
        return getReportCategories(null);
    }

    /**
     * A null criteria fetches every category; rows are ordered by PRIORITY ascending.
     */
    public static DataObject getReportCategories(Criteria criteria){
        DataObject dataObj = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReportCategory"));
            Column id = Column.getColumn("ADSMReportCategory","REPORT_CATEGORY_ID");
            Column name = Column.getColumn("ADSMReportCategory","REPORT_CATEGORY_NAME");
            Column icon = Column.getColumn("ADSMReportCategory","ICON_NAME");
            Column bigIcon = Column.getColumn("ADSMReportCategory","BIG_ICON_NAME");
            Column description = Column.getColumn("ADSMReportCategory","DESCRIPTION");
            Column iconStyle = Column.getColumn("ADSMReportCategory","MENU_ICON_STYLE");
            // Only these columns are fetched; getCategories and initTabDetails read no others from
            // the rows.
            ArrayList l = new ArrayList();
            l.add(id);
            l.add(name);
            l.add(icon);
            l.add(bigIcon);
            l.add(description);
            l.add(iconStyle);
            query.addSelectColumns(l);
            Column col = Column.getColumn("ADSMReportCategory","PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            if(criteria != null) {
                query.setCriteria(criteria);
            }
            // On failure dataObj stays null, and callers such as initTabDetails then throw on
            // getRows.
            dataObj = CommonUtil.getPersistence().get(query);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return dataObj;
    }

    public static DataObject getReports(HttpServletRequest request){
        DataObject dataObj = null;
        try {
            // getSession() returns the current session or creates one, so a request that has no
            // session gets a new one without the auth object.
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            // If the session has no auth object, this throws and the method returns null.
            Long[] ids = authObject.getActionArray();
            // Delegates to the action-id form with the session's action array.
            dataObj = CategoryHandler.getReports(ids);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    public static DataObject getReports(Long[] actionIds){
        DataObject dataObj = null;
        try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
			Column id = Column.getColumn("ADSMReports","REPORT_ID");
			Column name = Column.getColumn("ADSMReports","REPORT_NAME");
			Column categoryId = Column.getColumn("ADSMReports","SUB_CATEGORY_ID");
			Column description = Column.getColumn("ADSMReports","DESCRIPTION");
			Column priority = Column.getColumn("ADSMReports","PRIORITY");
			Column url = Column.getColumn("ADSMReports","URL");
			Column url_report_id = Column.getColumn("ADSMReports","URL_REPORT_ID");
			Column actionId = Column.getColumn("ADSMReports","ACTION_ID");
			ArrayList l = new ArrayList();
			l.add(id);
			l.add(name);
			l.add(categoryId);
			l.add(description);
			l.add(priority);
			l.add(url);
			l.add(url_report_id);
			l.add(actionId);
			query.addSelectColumns(l);
			Column col = Column.getColumn("ADSMReports","PRIORITY");
			SortColumn sort = new SortColumn(col,true);
			// Sorted by PRIORITY at query time, so reports come out in priority order.
			query.addSortColumn(sort);

            // Only reports whose ACTION_ID is within the given action ids are returned.
            Criteria crit = CommonUtil.getActionCriteria("ADSMReports", actionIds);
			// Actions 1801 and 6000 are always left out of the report list, whatever the caller is
			// allowed.
			crit = crit.and(new Criteria(Column.getColumn("ADSMReports","ACTION_ID"), new Integer[]{1801, 6000},QueryConstants.NOT_IN));

			query.setCriteria(crit);

			// Returns null when the query fails. The tree builders then throw on getRows and
			// return what they have.
			dataObj = CommonUtil.getPersistence().get(query);
        } catch(Exception e){
            e.printStackTrace();
        }
        return dataObj;
    }

    public static DataObject getCategoryDetails(Long categoryId){
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn("ADSMReportCategory","REPORT_CATEGORY_ID");
            // longValue unboxes categoryId, so a null id throws here and the method returns null.
            Criteria criteria = new Criteria(col, categoryId.longValue(),QueryConstants.EQUAL);
            // Fetching by table name and criteria returns whole rows of that table.
            dataObj = CommonUtil.getPersistence().get("ADSMReportCategory", criteria);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    public static DataObject getReportDetails(Integer reportId){
        DataObject dataObj = null;
        try {
            Column col = Column.getColumn("ADSMReports","REPORT_ID");
            // Same pattern as getCategoryDetails: a null reportId throws on longValue and the
            // method returns null.
            Criteria criteria = new Criteria(col, reportId.longValue(),QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("ADSMReports", criteria);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    public static Hashtable getReportCategoryDetails(Integer reportId) {
        Hashtable reportCategoryDetails = new Hashtable();
        try {
            DataObject dataObj = getReportDetails(reportId);
            // An unknown report leaves the table empty, with no keys at all.
            if((dataObj!=null)&&(!dataObj.isEmpty())) {
                Row reportRow = dataObj.getFirstRow("ADSMReports");
                Long subCategoryID = (Long) reportRow.get("SUB_CATEGORY_ID");
                // Hashtable rejects nulls, so a null REPORT_NAME or REPORT_ID throws and returns
                // the table empty or partly filled.
                reportCategoryDetails.put("REPORT_NAME", reportRow.get("REPORT_NAME"));
                reportCategoryDetails.put("REPORT_ID", reportRow.get("REPORT_ID"));
                reportCategoryDetails.put("SUB_CATEGORY_ID", subCategoryID);
                // The walk starts from the report's own sub-category row.
                Criteria criteria = new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategoryID, QueryConstants.EQUAL);
                DataObject subCategoryDataObj = CommonUtil.getPersistence().get("ADSMSubCategory", criteria);
                if (!subCategoryDataObj.isEmpty()) {
                    // Climbs exactly two parent levels and then takes that row's PARENT_ID as the
                    // category, which assumes reports sit three levels below a category; when the
                    // chain is shorter the result holds no CATEGORY_ID.
                    subCategoryDataObj = getParent(subCategoryDataObj);
                    if ((subCategoryDataObj != null) && (!subCategoryDataObj.isEmpty())) {
                        subCategoryDataObj = getParent(subCategoryDataObj);
                        if ((subCategoryDataObj != null) && (!subCategoryDataObj.isEmpty())) {
                            // Worked chain: report sub-category C has parent B, B has parent A,
                            // and A's PARENT_ID is read as the category id.
                            Row subCategoryRow = subCategoryDataObj.getFirstRow("ADSMSubCategory");
                            Long categoryId = (Long) subCategoryRow.get("PARENT_ID");
                            DataObject categoryDataObj = getCategoryDetails(categoryId);
                            if ((categoryDataObj != null) && (!categoryDataObj.isEmpty())) {
                                Row categoryRow = categoryDataObj.getFirstRow("ADSMReportCategory");
                                reportCategoryDetails.put("CATEGORY_ID", ((Long) categoryRow.get("REPORT_CATEGORY_ID")));
                                reportCategoryDetails.put("CATEGORY_NAME", ((String) categoryRow.get("REPORT_CATEGORY_NAME")));
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return reportCategoryDetails;
    }

    /**
     * Returns the row whose SUB_CATEGORY_ID equals the given row's PARENT_ID; this is null or
     * empty at the top.
     */
    private static DataObject getParent(DataObject categoryDataObj) {
        DataObject subCategoryDataObj = null;
        try {
            Row categoryRow = categoryDataObj.getFirstRow("ADSMSubCategory");
            // Only the first row's PARENT_ID is used; any further rows in the object are ignored.
            Long parentID = (Long) categoryRow.get("PARENT_ID");
            Criteria criteria = new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), parentID, QueryConstants.EQUAL);
            subCategoryDataObj = CommonUtil.getPersistence().get("ADSMSubCategory", criteria);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return subCategoryDataObj;
    }

    /**
     * isReportAction defaults to false.
     */
    public static ArrayList getReportActions(Long categoryId, Long[] actionIds) {
        return getReportActions(categoryId, actionIds, false);
    }

    /**
     * Matches SUB_CATEGORY_TYPE alone, under any parent.
     */
    public static ArrayList getReportActions(String subCategoryType, Long[] actionIds){
        Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","SUB_CATEGORY_TYPE"),subCategoryType, QueryConstants.EQUAL);
        return getReportActions(crit, actionIds, false);
    }
    public static ArrayList getReportActions(Long categoryId, Long[] actionIds, Boolean isReportAction) {

        Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),categoryId, QueryConstants.EQUAL);
        // Only the bulk-modification sub-category types under this parent are included.
        crit = crit.and(new Criteria(Column.getColumn("ADSMSubCategory","SUB_CATEGORY_TYPE"),BULKMODIFICATIONS, QueryConstants.IN));
        return getReportActions(crit, actionIds, isReportAction);
    }

    public static ArrayList getReportActions(Criteria subCatCrit, Long[] actionIds, Boolean isReportAction) {
        ArrayList list = new ArrayList();
        try {
            // Reports are filtered by the caller's action ids, as in every report tree here.
            DataObject reportObject = CategoryHandler.getReports(actionIds);
            String tableName="ADSMSubCategory";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column col1 = Column.getColumn(tableName,"*");
            query.addSelectColumn(col1);
            Column col = Column.getColumn(tableName,"PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            // The fetch is limited by subCatCrit, so the child lookups in getSubCategories find
            // only rows that also satisfy it. When subCatCrit carries a PARENT_ID filter, deeper
            // levels are searched only among rows with that same parent.
            query.setCriteria(subCatCrit);
            DataObject subCatObj = CommonUtil.getPersistence().get(query);
            // isReportAction is honoured only at the first level.
            list = CategoryHandler.getSubCategories(subCatObj, reportObject, subCatCrit, isReportAction);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return  list;
    }

    public static ArrayList getReportMenus(Integer reportId, Long[] actionIds){
        ArrayList ret = new ArrayList();
        try {

            String tableName="ADSMMenu";
            Table baseTable = Table.getTable(tableName);
            Table joinTable = Table.getTable("ADSMReportMenu");
            Column col = Column.getColumn("ADSMReportMenu", "REPORT_ID");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] {"MENU_ID"}, new String[] {"MENU_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            // Arrays.asList alone gives a fixed-size list whose remove throws, so the ids are
            // copied into an ArrayList first.
            ArrayList<Long> actionList = new ArrayList<>(Arrays.asList(actionIds));
            // When the deny-bulk-modify action is present, these menu action ids are removed
            // before filtering, which hides their menus.
            if(actionList.contains(DelegationUtil.DENY_BULK_MODIFY_ACTION_ID))
            {
                // A login carrying the deny action loses these menu action ids.
                // getReportMenusAsJSONArray repeats the same list, so the two must change
                // together.
                Long menuActionIds[] = {1208L,1203L,1201L,1209L,1233L,1234L};

                for(int k=0;k<menuActionIds.length;k++)
                {
                    // remove(Object) is chosen because the elements are Long, so each value is
                    // removed rather than an index.
                    actionList.remove(menuActionIds[k]);
                }
            }

            // Converted back to an array for getActionCriteria, which takes Long[].
            Long actionIdArray[] = new Long[actionList.size()];
            actionList.toArray(actionIdArray);

            Criteria criteria = new Criteria(col, reportId.longValue(),QueryConstants.EQUAL);
            criteria =  criteria.and(CommonUtil.getActionCriteria("ADSMMenu", actionIdArray));
            sq.setCriteria(criteria);
            // The query is built as sq with its join, but the fetch uses only the table name and
            // the criteria, so sq is not what runs.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMMenu", criteria);
            Iterator it = dataObj.getRows("ADSMMenu");
            while(it.hasNext()){
                Row r = (Row)it.next();
                // Hashtable rejects null values, so a null in any column stored without a check
                // throws. That ends the loop with the menus added so far.
                Hashtable hash = new Hashtable();
                hash.put("MENU_ID",r.get("MENU_ID"));
                hash.put("MENU_NAME",r.get("MENU_NAME"));
                hash.put("ONCLICK_TEXT",r.get("ONCLICK_TEXT"));
                hash.put("CLASS_NAME",r.get("CLASS_NAME"));
                hash.put("ACTION_ID",r.get("ACTION_ID"));
                hash.put("REPORT_ID",r.get("REPORT_ID"));
                hash.put("DEFAULT_COMPONENT_ID",r.get("DEFAULT_COMPONENT_ID"));
                hash.put("IS_DOMAIN_SPECIFIC_FIELD",r.get("IS_DOMAIN_SPECIFIC_FIELD"));
                if(r.get("DOMAIN_SPECIFIC_DP_CLASS")!=null) {
                    hash.put("DOMAIN_SPECIFIC_DP_CLASS",r.get("DOMAIN_SPECIFIC_DP_CLASS"));
                }
                ret.add(hash);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static JSONArray getReportActionsAsJSONArray(Long categoryId, Long[] actionIds) {
        return getReportActionsAsJSONArray(categoryId, actionIds, false);
    }
    /**
     * Lists the bulk-modification sub-categories under categoryId as JSON groups of report
     * actions, then merges the general-attribute groups into one.
     */
    public static JSONArray getReportActionsAsJSONArray(Long categoryId, Long[] actionIds, Boolean isReportAction) {
        JSONArray list = new JSONArray();
        try {
            DataObject reportObject = CategoryHandler.getReports(actionIds);
            String tableName="ADSMSubCategory";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column col1 = Column.getColumn(tableName,"*");
            query.addSelectColumn(col1);
            Column col = Column.getColumn(tableName,"PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),categoryId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ADSMSubCategory","SUB_CATEGORY_TYPE"),BULKMODIFICATIONS, QueryConstants.IN));
            // Category 1003 also takes the bulk-modification sub-categories whose parent is 1603.
            if(categoryId.equals(1003L)) {
                Criteria crit2 = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),1603L, QueryConstants.EQUAL);
                crit2 = crit2.and(new Criteria(Column.getColumn("ADSMSubCategory","SUB_CATEGORY_TYPE"),BULKMODIFICATIONS, QueryConstants.IN));
                // Either branch must match in full: parent 1003 with a bulk type, or parent 1603
                // with a bulk type.
                crit = crit.or(crit2);
            }
            query.setCriteria(crit);
            DataObject subCatObj = CommonUtil.getPersistence().get(query);
            // The same criterion that filtered the query is used again to pick the top-level rows
            // from the fetched object.
            list = CategoryHandler.getSubCategoriesAsJSONArray(subCatObj, reportObject, crit, isReportAction);
            // mergeGeneralCategoryActions can throw. The catch then returns list as it stood
            // before the merge, which means the unmerged groups.
            list = CategoryHandler.mergeGeneralCategoryActions(list);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return  list;
    }

    /**
     * Takes the groups built by getSubCategoriesAsJSONArray and returns a new array: one combined
     * general-attributes group first, then each other group in input order.
     */
    public static JSONArray mergeGeneralCategoryActions(JSONArray actions) throws Exception {
        JSONArray newActions = new JSONArray();
        JSONObject hash2 = new JSONObject();
        JSONArray l1 = new JSONArray();

        // Worked example: group 1005 with items [a, b], group 1080 with [c] and another group G
        // with [d] give [{1002, general attributes key, [a, b, c]}, {G's name, [d]}].
        for(int i=0; i<actions.length(); i++){
            JSONObject hash = (JSONObject)actions.get(i);
            // JSONObject.get throws when a key is missing, so every group must carry ACTION_ITEMS,
            // CATEGORY_NAME and SUB_CATEGORY_ID. The exception reaches the caller.
            JSONArray actionItems = (JSONArray)hash.get("ACTION_ITEMS");
            String categoryName = (String)hash.get("CATEGORY_NAME");
            Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID");
            // Longs are compared with ==, which relies on the values falling within the
            // small-integer cache; sub-categories 1002, 1005, 1006 and 1080 are gathered into one
            // general-attributes group.
            if((subCategoryId == 1002L || subCategoryId == 1005L || subCategoryId == 1006L || subCategoryId == 1080L) && actionItems != null) {
                for(int k=0; k<actionItems.length(); k++) {
                    JSONObject hash1 = (JSONObject)actionItems.get(k);
                    l1.put(hash1);
                }
            }
        }
        // The merged group is placed first, under sub-category id 1002.
        if(l1.length() != 0) {
            // A fixed resource key; nothing is translated here.
            hash2.put("CATEGORY_NAME", "admp.reports.reports_to_mgmt.text.general_attribs");
            hash2.put("ACTION_ITEMS", l1);
            hash2.put("SUB_CATEGORY_ID", 1002L);
            newActions.put(hash2);
        }
        // This second pass keeps the input order for the groups that are not merged.
        for(int i=0; i<actions.length(); i++){
            l1 =new JSONArray();
            JSONObject hash = (JSONObject)actions.get(i);
            JSONArray actionItems = (JSONArray)hash.get("ACTION_ITEMS");
            String categoryName = (String)hash.get("CATEGORY_NAME");
            Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID");
            // The remaining groups keep only their name and items; SUB_CATEGORY_ID is not copied.
            if(actionItems != null && (subCategoryId != 1002L && subCategoryId != 1005L && subCategoryId != 1006L && subCategoryId != 1080L)) {
                hash2 = new JSONObject();
                hash2.put("CATEGORY_NAME", categoryName);
                hash2.put("ACTION_ITEMS", actionItems);
                newActions.put(hash2);
            }
        }

        return newActions;
    }

    /**
     * Same menu lookup as getReportMenus, but it returns JSON objects and adds ONCLICK_ACTION when
     * present.
     */
    public static JSONArray getReportMenusAsJSONArray(Integer reportId, Long[] actionIds) {
        JSONArray ret = new JSONArray();
        try {

            String tableName="ADSMMenu";
            Table baseTable = Table.getTable(tableName);
            Table joinTable = Table.getTable("ADSMReportMenu");
            Column col = Column.getColumn("ADSMReportMenu", "REPORT_ID");
            SelectQuery sq = new SelectQueryImpl(baseTable);
            Join join = new Join(baseTable, joinTable, new String[] {"MENU_ID"}, new String[] {"MENU_ID"}, Join.INNER_JOIN);
            sq.addJoin(join);

            // A mutable copy so that ids can be removed, as in getReportMenus.
            ArrayList<Long> actionList = new ArrayList<>(Arrays.asList(actionIds));
            if(actionList.contains(DelegationUtil.DENY_BULK_MODIFY_ACTION_ID))
            {
                // Must match the list in getReportMenus.
                Long menuActionIds[] = {1208L,1203L,1201L,1209L,1233L,1234L};

                for(int k=0;k<menuActionIds.length;k++)
                {
                    actionList.remove(menuActionIds[k]);
                }
            }
            Long actionIdArray[] = new Long[actionList.size()];
            actionList.toArray(actionIdArray);

            Criteria criteria = new Criteria(col, reportId.longValue(),QueryConstants.EQUAL);
            criteria =  criteria.and(CommonUtil.getActionCriteria("ADSMMenu", actionIdArray));
            sq.setCriteria(criteria);
            // The fetch uses the table name and the criteria, not sq.
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMMenu", criteria);
            Iterator it = dataObj.getRows("ADSMMenu");
            while(it.hasNext()){
                Row r = (Row)it.next();
                JSONObject hash = new JSONObject();
                // JSONObject.put with a null value removes the key, so columns that are null in
                // the row are simply absent from the item.
                hash.put("MENU_ID",r.get("MENU_ID"));
                hash.put("MENU_NAME",r.get("MENU_NAME"));
                hash.put("ONCLICK_TEXT",r.get("ONCLICK_TEXT"));
                hash.put("CLASS_NAME",r.get("CLASS_NAME"));
                hash.put("ACTION_ID",r.get("ACTION_ID"));
                hash.put("REPORT_ID",r.get("REPORT_ID"));
                if(r.get("ONCLICK_ACTION")!=null) {
                    hash.put("ONCLICK_ACTION",r.get("ONCLICK_ACTION"));
                }
                hash.put("DEFAULT_COMPONENT_ID",r.get("DEFAULT_COMPONENT_ID"));
                hash.put("IS_DOMAIN_SPECIFIC_FIELD",r.get("IS_DOMAIN_SPECIFIC_FIELD"));
                if(r.get("DOMAIN_SPECIFIC_DP_CLASS")!=null) {
                    hash.put("DOMAIN_SPECIFIC_DP_CLASS",r.get("DOMAIN_SPECIFIC_DP_CLASS"));
                }
                ret.put(hash);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Lists the workflow actions of one sub-category for a requester login, with labels taken from
     * ADSMWorkFlowActions. Any other login gets an empty list.
     */
    public static ArrayList getWorkFlowMenusFromCategory(Integer category, String domainName, Long loginId, Boolean isReport) {
        ArrayList ret = new ArrayList();
        String ADSMWorkFlowActions ="ADSMWorkFlowActions";
        try {
            if(WorkFlowUserHandler.isRequester(loginId)) {
                ArrayList requestTypesList ;
                requestTypesList = WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId, domainName);
                SelectQuery query = new SelectQueryImpl(Table.getTable(ADSMWorkFlowActions));
                // The list is copied into a Long array for the IN criterion. Each element must be
                // a Long, or the cast throws.
                Long[] requestTypes = new Long[requestTypesList.size()];
                for(int i=0; i<requestTypesList.size(); i++) {
                    requestTypes[i] =(Long) requestTypesList.get(i);
                }
                // Category 1 also pulls actions filed under sub-category 16.
                Criteria crit = category.equals(1)? new Criteria(Column.getColumn(ADSMWorkFlowActions, "SUB_CATEGORY"), new Integer[] {category, 16},QueryConstants.IN):new Criteria(Column.getColumn(ADSMWorkFlowActions, "SUB_CATEGORY"), category, QueryConstants.EQUAL);
                // With no authorized request types, the WF_ACTION_ID filter is skipped, so every
                // action in the sub-category is returned.
                if(!requestTypesList.isEmpty()) {
                    crit = crit.and(new Criteria(Column.getColumn(ADSMWorkFlowActions, "WF_ACTION_ID"), requestTypes, QueryConstants.IN));
                }

                // WF_ACTION_NAME is read from ADSMWorkFlowActions and every other column from
                // AutomationActions.
                String[] columnNames = {"WF_ACTION_ID", "SUB_CATEGORY", "COMPONENT_ID", "IS_DOMAIN_SPECIFIC_FIELD", "DOMAIN_SPECIFIC_DP_CLASS", "WF_ACTION_NAME"};
                for(String columnName: columnNames) {
                    if(columnName.equals("WF_ACTION_NAME")) {
                        query.addSelectColumn(Column.getColumn(ADSMWorkFlowActions, columnName));
                    } else {
                        query.addSelectColumn(Column.getColumn("AutomationActions", columnName));
                    }
                }
                // The workflow table's own WF_ACTION_ID is selected too, and the getRow lookup
                // below matches on it.
                query.addSelectColumn(Column.getColumn(ADSMWorkFlowActions, "WF_ACTION_ID"));
                query.addJoin(new Join(ADSMWorkFlowActions, "AutomationActions", new String[]{"WF_ACTION_ID"}, new String[]{"WF_ACTION_ID"}, Join.INNER_JOIN));

                query.setCriteria(crit);

                DataObject dataObj = CommonUtil.getPersistence().get(query);
                // Iterates the AutomationActions rows of the joined result, one per action.
                Iterator it = dataObj.getRows("AutomationActions");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    Long wfActionId = (Long) r.get("WF_ACTION_ID");
                    // Report views leave out the O365 management actions.
                    if(isReport && Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(wfActionId))  {
                        continue;
                    }
                    // The action label comes from the joined ADSMWorkFlowActions row with the same
                    // WF_ACTION_ID.
                    Row r1 = dataObj.getRow(ADSMWorkFlowActions, new Criteria(Column.getColumn(ADSMWorkFlowActions, "WF_ACTION_ID"), wfActionId, QueryConstants.EQUAL));
                    // HashMap accepts null values, so null columns are kept as null entries.
                    HashMap hash = new HashMap();
                    for(String columnName: columnNames) {
                        if(columnName.equals("WF_ACTION_NAME")) {
                            hash.put(columnName, r1.get("WF_ACTION_NAME"));
                        } else {
                            hash.put(columnName, r.get(columnName));
                        }
                    }
                    ret.add(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static ArrayList getWorkFlowMenus(Integer reportId, String domainName, Long loginId) {
        ArrayList ret = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            // Both checks run up front; a login that is neither kind of requester gets an empty
            // list.
            boolean isRequester = WorkFlowUserHandler.isRequester(loginId);
            boolean isSelfRequester = SelfRequesterUtil.isSelfRequester(loginId);

            if(isRequester || isSelfRequester) {

                SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMWorkFlowCategoryReports));

                List<Long> requestTypesList;

                // A self-requester who is not a requester gets an empty request list.
                if(isRequester) {
                    requestTypesList = WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId, domainName);
                } else {
                    requestTypesList = Collections.emptyList();
                }

                List<Long> selfRequestTypesList;

                // loginId is a boxed Long compared with != against the constant, which compares
                // references rather than values unless both are the same cached instance.
                if(isSelfRequester && loginId != DelegationUtil.ADMIN_LOGIN_ID) {
                    selfRequestTypesList = WorkFlowUserHandler.getAuthorizedSelfRequestTypesList();
                } else {
                    selfRequestTypesList = Collections.emptyList();
                }

                // The combined list holds an action twice when both lists grant it, which an IN
                // condition tolerates.
                List<Long> actionList = new ArrayList<>(requestTypesList);

                actionList.addAll(selfRequestTypesList);

                // When both lists are empty, the IN clause is given an empty array.
                Criteria crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMWorkFlowCategoryReports, "REPORT_ID"), reportId, QueryConstants.EQUAL).
                        and(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "WF_ACTION_ID"), actionList.toArray(), QueryConstants.IN);

                String[] columnNames = {"WF_ACTION_ID", "SUB_CATEGORY", "COMPONENT_ID", "IS_DOMAIN_SPECIFIC_FIELD", "DOMAIN_SPECIFIC_DP_CLASS"};
                for(String columnName: columnNames) {
                    query.addSelectColumn(Column.getColumn("AutomationActions", columnName));
                }

                // Requesters see the requester label even when they are also self-requesters.
                String labelColumn = isRequester ? "WF_ACTION_NAME" : "SELF_WF_ACTION_NAME";

                query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, labelColumn));
                // The joins run from the report's workflow sub-category to its actions and on to
                // AutomationActions.
                query.addJoin(new Join(WFRuleConstants.ADSMWorkFlowCategoryReports, WFRuleConstants.ADSMWorkFlowActions, new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, Join.INNER_JOIN));
                query.addJoin(new Join(WFRuleConstants.ADSMWorkFlowActions, "AutomationActions", new String[]{"WF_ACTION_ID"}, new String[]{"WF_ACTION_ID"}, Join.INNER_JOIN));
                // Items come out by DISPLAY_PRIORITY, ascending.
                query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMWorkFlowActions, "DISPLAY_PRIORITY"), true));
                query.setCriteria(crit);

                RelationalAPI relationalAPI = RelationalAPI.getInstance();

                connection = relationalAPI.getConnection();
                // The raw DataSet is read row by row, and the connection stays open until the
                // finally block.
                dataSet = relationalAPI.executeQuery(query, connection);

                while(dataSet.next()) {
                    HashMap hash =new HashMap();

                    for(String columnName: columnNames) {
                        hash.put(columnName,dataSet.getValue(columnName));
                    }

                    // Whichever label column was chosen, its value is stored under WF_ACTION_NAME.
                    hash.put("WF_ACTION_NAME",dataSet.getValue(labelColumn));
                    // getAsLong returns a primitive, which contains autoboxes to Long so it
                    // matches the Long elements. For example, an action in both lists gets REQUEST
                    // true and SELF_REQUEST true.
                    long actionId = dataSet.getAsLong("WF_ACTION_ID");
                    // Each item records which of the two lists granted it, so the caller can tell
                    // request from self-request.
                    hash.put("REQUEST",requestTypesList.contains(actionId));
                    hash.put("SELF_REQUEST",selfRequestTypesList.contains(actionId));
                    ret.add(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the connection opened for the raw query is released even when
            // the query fails.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return ret;
    }
    /**
     * JSON form of the requester path only; self-requesters get nothing here.
     */
    public static JSONArray getWorkFlowMenusAsJSONArrays(Integer reportId, String domainName,Long loginId, Boolean isReport) {
        JSONArray ret = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;

        try {
            // Only requesters get actions; any other login gets the empty array.
            if(WorkFlowUserHandler.isRequester(loginId)) {
                final String ADSMWorkFlowActions ="ADSMWorkFlowActions";
                final String ADSMWorkFlowCategoryReports = "ADSMWorkFlowCategoryReports";
                SelectQuery query = new SelectQueryImpl(Table.getTable(ADSMWorkFlowCategoryReports));
                ArrayList requestTypesList = WorkFlowUserHandler.getAllAuthorizedRequestTypesList(loginId, domainName);
                Long[] requestTypes = new Long[requestTypesList.size()];
                for(int i=0; i<requestTypesList.size(); i++) {
                    requestTypes[i] =(Long) requestTypesList.get(i);
                }

                Criteria crit = new Criteria(Column.getColumn(ADSMWorkFlowCategoryReports, "REPORT_ID"), reportId, QueryConstants.EQUAL);
                // With no authorized request types, the WF_ACTION_ID filter is skipped, so every
                // action for the report is returned rather than none.
                if(!requestTypesList.isEmpty()) {
                    crit = crit.and(new Criteria(Column.getColumn(ADSMWorkFlowActions, "WF_ACTION_ID"), requestTypes, QueryConstants.IN));
                }
                String[] columnNames = {"WF_ACTION_ID", "SUB_CATEGORY", "COMPONENT_ID", "IS_DOMAIN_SPECIFIC_FIELD", "DOMAIN_SPECIFIC_DP_CLASS", "WF_ACTION_NAME"};
                for(String columnName: columnNames) {
                    if(columnName.equals("WF_ACTION_NAME")) {
                        query.addSelectColumn(Column.getColumn(ADSMWorkFlowActions, columnName));
                    } else {
                        query.addSelectColumn(Column.getColumn("AutomationActions", columnName));
                    }
                }
                // Same join chain and DISPLAY_PRIORITY order as in getWorkFlowMenus.
                query.addJoin(new Join(ADSMWorkFlowCategoryReports, ADSMWorkFlowActions, new String[]{"SUB_CATEGORY"}, new String[]{"SUB_CATEGORY"}, Join.INNER_JOIN));
                query.addJoin(new Join(ADSMWorkFlowActions, "AutomationActions", new String[]{"WF_ACTION_ID"}, new String[]{"WF_ACTION_ID"}, Join.INNER_JOIN));
                query.addSortColumn(new SortColumn(Column.getColumn(ADSMWorkFlowActions, "DISPLAY_PRIORITY"), true));
                query.setCriteria(crit);


                RelationalAPI relationalAPI = RelationalAPI.getInstance();

                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(query, connection);

                while(dataSet.next()) {
                    // The id is cast to Long so that contains can match the Long entries. The O365
                    // management actions are left out of report views.
                    if(isReport && Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains((Long) dataSet.getValue("WF_ACTION_ID"))) {
                        continue;
                    }
                    JSONObject hash = new JSONObject();

                    // WF_ACTION_NAME is read by name from the DataSet, and a null value drops its
                    // key from the JSONObject.
                    for(String columnName: columnNames) {
                        hash.put(columnName,dataSet.getValue(columnName));
                    }
                    ret.put(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the connection is released even when the query fails.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return ret;
    }
    /**
     * Returns the cached properties for one menu id. On first use it loads every ADSMMenu row into
     * menuProps.
     */
    public static Hashtable getMenuProps(Long menuId) {
        // Built lazily once and never refreshed, so menu rows changed later are not seen; this is
        // not guarded against concurrent first calls.
        if(menuProps==null) {
            try {
                menuProps = new Hashtable();
                // A MENU_ID NOT_EQUAL null criterion is used to select every menu row.
                Criteria crit = new Criteria(Column.getColumn("ADSMMenu","MENU_ID"),(Object)null,QueryConstants.NOT_EQUAL);
                DataObject obj = CommonUtil.getPersistence().get("ADSMMenu",crit);
                Iterator it = obj.getRows("ADSMMenu");
                while(it.hasNext()){
                    Row r = (Row)it.next();
                    Long id = (Long)r.get("MENU_ID");
                    // Hashtable rejects nulls, hence the checks on the optional columns.
                    Hashtable props = new Hashtable();
                    props.put("MENU_NAME",r.get("MENU_NAME"));
                    if(r.get("ACTION_ID")!=null) {
                        props.put("ACTION_ID",r.get("ACTION_ID"));
                    }
                    if(r.get("REPORT_ID")!=null) {
                        props.put("REPORT_ID",r.get("REPORT_ID"));
                    }
                    menuProps.put(id, props);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Returns null for an unknown menuId, and also after a failed load, because the empty
        // table stays cached.
        return  (Hashtable) menuProps.get(menuId);
    }

   
    /**
     * Returns the ids of the direct children of categoryId matched by PARENT_ID alone, whatever
     * their ISCHILD value, with no sort. The list is empty on failure.
     */
    public static ArrayList getSubCategIds(Long categoryId) {
        ArrayList l = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),categoryId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSubCategory", crit);
            Iterator it = dataObj.getRows("ADSMSubCategory");
            while(it.hasNext()){
                Row r = (Row)it.next();
                l.add((Long)r.get("SUB_CATEGORY_ID"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return l;
    }

    /**
     * Collects the ModuleActionIdMapping rows of one module category as Hashtables of their
     * non-null moduleColumns.
     */
    private static ArrayList getSubCategories(DataObject dataObject, int moduleId)
    {
        ArrayList childItems = new ArrayList();
        try
        {
            // The int moduleId is matched against MODULE_CATEGORY_ID in the in-memory object that
            // getModuleDetals fetched.
            Criteria criteria=new Criteria(Column.getColumn("ModuleActionIdMapping","MODULE_CATEGORY_ID"),moduleId,QueryConstants.EQUAL);
            Iterator it1 = dataObject.getRows("ModuleActionIdMapping",criteria);
            while(it1.hasNext()){
                Row row = (Row)it1.next();
                Hashtable modulesDetailsMap = new Hashtable();
                for(int i=0; i<moduleColumns.length; i++){
                    if(row.get(moduleColumns[i])!=null){
                        modulesDetailsMap.put(moduleColumns[i], row.get(moduleColumns[i]));
                    }
                }
                childItems.add(modulesDetailsMap);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return childItems;
    }
    private static DataObject getModuleCategories(String tabName)
    {
        DataObject dataObj = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleCategory"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            Column col = Column.getColumn("ModuleCategory","PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            // Module categories are matched here against the tab name itself, so this criterion
            // compares PARENT_ID with a string.
            Criteria criteria = new Criteria(Column.getColumn("ModuleCategory","PARENT_ID"),tabName,QueryConstants.EQUAL);
            query.setCriteria(criteria);
            dataObj = CommonUtil.getPersistence().get(query);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return dataObj;
    }
    private static DataObject getModuleDetals(Long[] actionIds)
    {
        DataObject dataObj = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ModuleActionIdMapping"));
            query.addSelectColumn(Column.getColumn(null,"*"));
            Column col = Column.getColumn("ModuleActionIdMapping","PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            // Only mappings whose action is among actionIds are fetched, so modules the caller
            // lacks are left out.
            query.setCriteria(CommonUtil.getActionCriteria("ModuleActionIdMapping", actionIds));
            dataObj = CommonUtil.getPersistence().get(query);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return dataObj;
    }
    /**
     * Lists the module categories of a delegation tab, each with the module entries that the given
     * actions allow.
     */
    public static ArrayList getActionsForDelegationTab(Long  actionIds[],String tabName)
    {
        // Both helpers return null on failure. getRows below then throws inside the try, and the
        // list built so far is returned.
        DataObject moduleCategory  = getModuleCategories(tabName);
        DataObject moduleDetails = getModuleDetals(actionIds);
        ArrayList list = new ArrayList();
        try {
            Iterator it = moduleCategory.getRows("ModuleCategory");
            while(it.hasNext()){
                Hashtable hash = new Hashtable();
                Row row = (Row)it.next();
                // The cast assumes MODULE_CATEGORY_ID is stored as an Integer.
                Integer moduleId = (Integer)row.get("MODULE_CATEGORY_ID");
                hash.put("MODULE_CATEGORY_ID", moduleId);
                hash.put("CATEGORY_NAME",row.get("MODULE_CATEGORY_NAME"));
                hash.put("DESCRIPTION",row.get("DESCRIPTION"));
                // An empty CHILD_LIST is still attached, so every module category of the tab
                // appears.
                hash.put("CHILD_LIST",getSubCategories(moduleDetails, moduleId));
                list.add(hash);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Fetches the workflow category-report mappings for one sub-category, left-joined to
     * ADSMReports, into one DataObject that holds rows of both tables.
     */
    public static DataObject getReportsDO(Integer subCategory){
        ArrayList l = new ArrayList();
        DataObject reportObj = null;
        try {
            String[] columns = {"REPORT_ID","REPORT_NAME","SUB_CATEGORY_ID","SUB_CATEGORY","COMPONENT_ID","DOMAIN_SPECIFIC_DP_CLASS","IS_DOMAIN_SPECIFIC_FIELD"};
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkFlowCategoryReports"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports","SUB_CATEGORY"),subCategory,QueryConstants.EQUAL));
            // The join is LEFT, so mapping rows with no matching ADSMReports row are still
            // returned, with null report columns.
            query.addJoin(new Join("ADSMWorkFlowCategoryReports",ADSMReports,new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("ADSMWorkFlowCategoryReports","REPORT_ID"));
            for(String column: columns) {
                // REPORT_NAME, REPORT_ID and SUB_CATEGORY_ID come from ADSMReports; every other
                // column comes from the mapping table.
                if(!column.equalsIgnoreCase("REPORT_NAME") && !column.equalsIgnoreCase("REPORT_ID") && !column.equalsIgnoreCase("SUB_CATEGORY_ID")) {
                    query.addSelectColumn(Column.getColumn("ADSMWorkFlowCategoryReports",column));
                } else {
                    query.addSelectColumn(Column.getColumn(ADSMReports,column));
                }
            }
            // Sorted by REPORT_ID, ascending.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkFlowCategoryReports","REPORT_ID"),true));
            reportObj = CommonUtil.getPersistence().get(query);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return reportObj;
    }

    /**
     * Without a bundle, report names stay as resource keys.
     */
    public static ArrayList<Hashtable> getReports(DataObject obj, DataObject reportObj, Criteria crit){
        return getReports(obj, reportObj, crit, null);
    }
    /**
     * Flattens the reports under the matching sub-categories into one list of Hashtables, adding
     * component fields from the workflow mapping.
     */
    public static ArrayList<Hashtable> getReports(DataObject obj, DataObject reportObj, Criteria crit,  AdventNetResourceBundle rb){
        ArrayList<Hashtable> l = new ArrayList<Hashtable>();
        try {
            Iterator it = obj.getRows("ADSMSubCategory",crit);
            while(it.hasNext()){
                Hashtable hash1 = new Hashtable();
                Row r = (Row)it.next();
                Long catId = (Long)r.get("SUB_CATEGORY_ID");
                Criteria c = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),catId,QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSMSubCategory","ISCHILD"),"true",QueryConstants.EQUAL));
                // The recursion walks ISCHILD true children with the same bundle.
                ArrayList<Hashtable> child = getReports(obj, reportObj, c, rb);
                if(child.size()>0) {
                    // The child list replaces the result instead of being appended, so earlier
                    // rows at this level are discarded whenever a later row has children.
                    l = child;
                }
                ArrayList<Hashtable> items = new ArrayList();
                Criteria c1 = new Criteria(Column.getColumn("ADSMReports","SUB_CATEGORY_ID"),catId,QueryConstants.EQUAL);
                Iterator it1 = reportObj.getRows("ADSMReports",c1);
                while(it1.hasNext()){
                    Row r1 = (Row)it1.next();
                    Hashtable h = new Hashtable();
                    for(int i=0; i<autoReportColumns.length; i++) {
                        if(r1.get(autoReportColumns[i])!=null) {
                            if(autoReportColumns[i].equalsIgnoreCase("REPORT_NAME")) {
                                if(rb != null) {
                                    // The stored name is a resource key, which is turned into text
                                    // when a bundle is given.
                                    h.put(autoReportColumns[i], rb.getString(r1.get(autoReportColumns[i]).toString()));
                                } else {
                                    h.put(autoReportColumns[i], r1.get(autoReportColumns[i]));
                                }
                            } else {
                                h.put(autoReportColumns[i], r1.get(autoReportColumns[i]));
                            }
                        }
                    }
                    // Looks up this report's mapping row in the same DataObject, which holds both
                    // tables as fetched by getReportsDO.
                    Criteria rowCriteria = new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "REPORT_ID"), h.get("REPORT_ID"), QueryConstants.EQUAL);
                    // Expects a matching ADSMWorkFlowCategoryReports row for every report; if none
                    // is found, r2 is null and the exception ends the whole walk, returning
                    // whatever was collected so far.
                    Row r2 = reportObj.getRow("ADSMWorkFlowCategoryReports", rowCriteria);
                    h.put("COMPONENT_ID", r2.get("COMPONENT_ID"));
                    // Hashtable rejects nulls, so this optional field is copied only when set.
                    if((r2.get("DOMAIN_SPECIFIC_DP_CLASS"))!=null) {
                        h.put("DOMAIN_SPECIFIC_DP_CLASS", r2.get("DOMAIN_SPECIFIC_DP_CLASS"));
                    }
                    h.put("IS_DOMAIN_SPECIFIC_FIELD", r2.get("IS_DOMAIN_SPECIFIC_FIELD"));
                    items.add(h);
                }

                if(items.size()>0) {
                    // This sub-category's own reports are appended after any child reports.
                    l.addAll(items);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * Without a bundle, names stay as resource keys.
     */
    public static ArrayList<Hashtable> getCategories(Integer subCategoryId){
        return getCategories(subCategoryId, null);
    }

    /**
     * Builds one entry per report category, with the workflow reports of subCategoryId beneath it.
     */
    public static ArrayList<Hashtable> getCategories(Integer subCategoryId, AdventNetResourceBundle rb) {
        ArrayList<Hashtable> list = new ArrayList<Hashtable>();
        try {
            DataObject categoryObject = CategoryHandler.getReportCategories();
            // Only reports mapped to this workflow sub-category are loaded, so the walks below see
            // no others.
            DataObject reportObject = getReportsDO(subCategoryId);
            String tableName="ADSMSubCategory";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Column col1 = Column.getColumn(tableName,"*");
            query.addSelectColumn(col1);
            Column col = Column.getColumn(tableName,"PRIORITY");
            SortColumn sort = new SortColumn(col,true);
            query.addSortColumn(sort);
            DataObject subCatObj = CommonUtil.getPersistence().get(query);
            Iterator it = categoryObject.getRows("ADSMReportCategory");
            while(it.hasNext()){
                Hashtable hash = new Hashtable();
                Row r = (Row)it.next();
                Long categoryId = (Long)r.get("REPORT_CATEGORY_ID");
                Criteria crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),categoryId,QueryConstants.EQUAL);
                // For subCategoryId 11 and category 1, the user reports are flattened into one
                // entry per sub-category instead of a single category entry.
                if(subCategoryId == 11 && categoryId == 1) {
                    if(rb != null) {
                        getUserSubcategoryReports(list, categoryId, subCatObj, reportObject, crit, rb);
                    } else {
                        getUserSubcategoryReports(list, categoryId, subCatObj, reportObject, crit);
                    }
                } else {
                    hash.put("CATEGORY_ID",r.get("REPORT_CATEGORY_ID"));
                    if(rb != null) {
                        // Category names are translated only when a bundle is given.
                        hash.put("CATEGORY_NAME",rb.getString(r.get("REPORT_CATEGORY_NAME").toString()));
                        hash.put("CHILD_LIST",getReports(subCatObj, reportObject, crit, rb));
                    } else {
                        hash.put("CATEGORY_NAME",r.get("REPORT_CATEGORY_NAME"));
                        hash.put("CHILD_LIST",getReports(subCatObj, reportObject, crit));
                    }

                    // Categories are added even when CHILD_LIST is empty; getCategoriesJSON drops
                    // those.
                    list.add(hash);
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }



        return list;
    }

    /**
     * Without a bundle, labels and names stay as resource keys.
     */
    public static JSONArray getCategoriesJSON(Integer subCategoryId) {
        return getCategoriesJSON(subCategoryId, null);
    }

    public static JSONArray getCategoriesJSON(Integer subCategoryId, AdventNetResourceBundle rb) {
        return getCategoriesJSON(subCategoryId, rb, false);
    }

    public static JSONArray getCategoriesJSON(Integer subCategoryId, AdventNetResourceBundle rb, Boolean skipO356Reports) {
        return getCategoriesJSON(subCategoryId, rb, skipO356Reports, null);
    }

    public static JSONArray getCategoriesJSON(Integer subCategoryId, AdventNetResourceBundle rb, Boolean skipO356Reports, Long loginId) {
        // isCustomReportAuthorized is always true from this overload.
        return getCategoriesJSON(subCategoryId, rb, skipO356Reports, true, loginId);
    }

    /**
     * Groups the workflow reports into up to three labelled sections: standard reports with value
     * 1, the category 14 group with value 3 and custom reports with value 4. Empty sections are
     * left out.
     */
    public static JSONArray getCategoriesJSON(Integer subCategoryId, AdventNetResourceBundle rb, Boolean skipO356Reports, Boolean isCustomReportAuthorized, Long loginId) {
        JSONArray repCategories = new JSONArray();


        try {
            JSONObject o365repCategory = new JSONObject();
            if(rb != null) {
                // Labels are translated only when rb is given.
                o365repCategory.put("label", rb.getString("admp.common.text.iamapp_report_3"));
            } else {
                o365repCategory.put("label", "admp.common.text.iamapp_report_3");
            }
            o365repCategory.put("value", 3);
            JSONArray o365categoryJSON = new JSONArray();

            JSONObject repCategory = new JSONObject();
            if(rb != null) {
                repCategory.put("label", rb.getString("admp.common.text.iamapp_report_1"));
            } else {
                repCategory.put("label", "admp.common.text.iamapp_report_1");
            }
            repCategory.put("value", 1);
            JSONArray categoryJSON = new JSONArray();

            // The overload is chosen the same way as the label, so category and report names are
            // translated only when a bundle is given.
            ArrayList<Hashtable> categoryList = (rb != null ? CategoryHandler.getCategories(subCategoryId, rb) : CategoryHandler.getCategories(subCategoryId));

            for(Hashtable category : categoryList) {
                Long categoryId = (Long) category.get("CATEGORY_ID");
                ArrayList<Hashtable> childList = (ArrayList)category.get("CHILD_LIST");
                JSONArray reportJSONArray = new JSONArray();

                // Each report Hashtable is copied into a JSONObject.
                for(Hashtable report : childList) {
                    reportJSONArray.put(new JSONObject(report));
                }

                // Categories with no reports are left out so that empty headings never appear.
                if(reportJSONArray.length() == 0) {
                    continue;
                }

                // The ArrayList is swapped for the JSONArray inside the Hashtable before the
                // Hashtable itself is copied.
                category.put("CHILD_LIST", reportJSONArray);
                
                // Category 14 under subCategoryId 11 or 12 goes into the separate group with value
                // 3, and is dropped entirely when skipO356Reports is true.
                if(((subCategoryId == 11) && (categoryId == 14)) || ((subCategoryId == 12) && (categoryId == 14))) {
                    if(!skipO356Reports) {
                        o365categoryJSON.put(new JSONObject(category));
                    }
                } else {
                    categoryJSON.put(new JSONObject(category));
                }

            }

            // Output order is fixed: the standard section, then the value 3 section, then custom
            // reports.
            if(categoryJSON.length() > 0) {
                repCategory.put("CHILD_LIST", categoryJSON);
                repCategories.put(repCategory);
            }

            if(o365categoryJSON.length() > 0) {
                o365repCategory.put("CHILD_LIST", o365categoryJSON);
                repCategories.put(o365repCategory);
            }

            if(isCustomReportAuthorized) {
                JSONObject cusRepCategory = new JSONObject();
                if(rb != null) {
                    cusRepCategory.put("label", rb.getString("admp.reports.heading.custom_reports"));
                } else {
                    cusRepCategory.put("label", "admp.reports.heading.custom_reports");
                }
                cusRepCategory.put("value", 4);

                // The argument is subCategoryId - 10, so 11 becomes 1 and 12 becomes 2.
                JSONArray cusRepCategoryJSON = CustomReportHandler.getSupportedReportsForAutomation(loginId, subCategoryId - 10, rb);

                // The custom section is added only when the handler returns reports.
                if(cusRepCategoryJSON.length() > 0) {
                    cusRepCategory.put("CHILD_LIST", cusRepCategoryJSON);
                    repCategories.put(cusRepCategory);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return repCategories;
    }

    private static void getUserSubcategoryReports(ArrayList list, Long categoryId, DataObject subCatObj, DataObject reportObject, Criteria crit) {
        getUserSubcategoryReports(list, categoryId, subCatObj, reportObject, crit, null);
    }

    /**
     * Adds to list one entry per third-level user sub-category, each with its workflow reports, in
     * place of one entry for the whole category.
     */
    private static void getUserSubcategoryReports(ArrayList list, Long categoryId, DataObject subCatObj, DataObject reportObject, Criteria crit, AdventNetResourceBundle rb) {
        try {

            // Walks down exactly two levels by taking the first matching row each time; if either
            // level has no row, r is null and the NullPointerException is swallowed by the catch,
            // leaving list partly filled.
            Row r = subCatObj.getRow("ADSMSubCategory",crit);
            crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),r.get("SUB_CATEGORY_ID"),QueryConstants.EQUAL);
            r = subCatObj.getRow("ADSMSubCategory",crit);
            crit = new Criteria(Column.getColumn("ADSMSubCategory","PARENT_ID"),r.get("SUB_CATEGORY_ID"),QueryConstants.EQUAL);
            // Worked walk: from category 1, take the first sub-category S1, then S1's first child
            // S2; each child of S2 becomes an entry.
            Iterator it = subCatObj.getRows("ADSMSubCategory",crit);

            while(it.hasNext()) {
                Hashtable hash = new Hashtable();
                Row row = (Row)it.next();
                List catIdList = new ArrayList();
                Long catId = (Long)row.get("SUB_CATEGORY_ID");

                // 102 and 103 get no entry of their own; their reports are listed under
                // sub-category 1 instead.
                if(catId != 102 && catId != 103) {
                    // The id is scaled by 2000, so sub-category 3 is exposed as 6000;
                    // getReportCategoryID applies the same scaling and the two must change
                    // together.
                    hash.put("CATEGORY_ID",(catId*2000));
                    hash.put("CATEGORY_NAME",rb != null ? rb.getString(row.get("SUB_CATEGORY_NAME").toString()) : row.get("SUB_CATEGORY_NAME"));

                    catIdList.add(catId);

                    // Sub-category 1 also collects the reports of 102 and 103 so that they appear
                    // under one heading.
                    if(catId==1) {
                        catIdList.add(102L);
                        catIdList.add(103L);
                    }
                    // For catId 1 the IN list is [1, 102, 103]; for any other id it holds just
                    // that id.
                    crit = new Criteria(Column.getColumn("ADSMReports","SUB_CATEGORY_ID"),catIdList.toArray(),QueryConstants.IN);
                    Iterator reportIt = reportObject.getRows("ADSMReports",crit);

                    ArrayList<Hashtable> items = new ArrayList<Hashtable>();

                    while(reportIt.hasNext()) {
                        Row r1 = (Row)reportIt.next();
                        Hashtable h = new Hashtable();

                        for(int i=0; i<autoReportColumns.length; i++) {
                            if(r1.get(autoReportColumns[i])!=null) {
                                if(autoReportColumns[i].equalsIgnoreCase("REPORT_NAME")) {
                                    if(rb != null) {
                                        h.put(autoReportColumns[i], rb.getString(r1.get(autoReportColumns[i]).toString()));
                                    } else {
                                        h.put(autoReportColumns[i], r1.get(autoReportColumns[i]));
                                    }
                                } else {
                                    h.put(autoReportColumns[i], r1.get(autoReportColumns[i]));
                                }
                            }
                        }

                        Criteria rowCriteria = new Criteria(Column.getColumn("ADSMWorkFlowCategoryReports", "REPORT_ID"), h.get("REPORT_ID"), QueryConstants.EQUAL);
                        // A null r2 means this report has no mapping row. The exception ends the
                        // whole walk and leaves list partly filled.
                        Row r2 = reportObject.getRow("ADSMWorkFlowCategoryReports", rowCriteria);
                        h.put("COMPONENT_ID", r2.get("COMPONENT_ID"));
                        if((r2.get("DOMAIN_SPECIFIC_DP_CLASS"))!=null) {
                            h.put("DOMAIN_SPECIFIC_DP_CLASS", r2.get("DOMAIN_SPECIFIC_DP_CLASS"));
                        }
                        h.put("IS_DOMAIN_SPECIFIC_FIELD", r2.get("IS_DOMAIN_SPECIFIC_FIELD"));
                        items.add(h);
                    }
                    // Entries with no reports still get an empty CHILD_LIST, which
                    // getCategoriesJSON later drops.
                    hash.put("CHILD_LIST",items);
                    list.add(hash);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static Long getReportCategoryID(Integer reportId) {
        Long subCategoryId = null;
        try {
            // Depends on the three-level climb in getReportCategoryDetails to find CATEGORY_ID.
            Hashtable reportCategoryDetails = getReportCategoryDetails(reportId);
            // Throws NullPointerException when the category lookup found nothing, because unboxing
            // a missing CATEGORY_ID fails; the catch then returns whatever subCategoryId already
            // holds, which may be the raw unscaled sub-category id.
            long catId = (Long) reportCategoryDetails.get("CATEGORY_ID");
            // Assigned only after the unboxing above succeeds, so when CATEGORY_ID is missing the
            // method returns null.
            subCategoryId = (Long) reportCategoryDetails.get("SUB_CATEGORY_ID");
            if (catId == 1) {
                // User report sub-categories are exposed with ids scaled by 2000
                if (subCategoryId == 102 || subCategoryId == 103) {
                    // Sub-categories 102 and 103 fold into sub-category 1 before scaling, so 102
                    // and 103 both map to 2000, matching the grouping built in
                    // getUserSubcategoryReports.
                    subCategoryId = 1L;
                }
                // Worked example: sub-category 5 under category 1 gives 5 * 2000 = 10000; this
                // must agree with CATEGORY_ID built as catId*2000 in getUserSubcategoryReports.
                subCategoryId *= 2000;
            } else {
                // Outside category 1 the top-level category id is returned in place of the
                // sub-category id.
                subCategoryId = catId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subCategoryId;
    }

    /**
     * The lookup uses Hashtable equality, so the key must be a Long; an Integer with the same
     * value never matches.
     */
    public static Long getCatIdFromSubCat(Long catID) {
        // Null until initSubCategories or setCustomReportSubCategories has recorded this
        // sub-category.
        return (Long)(reportSubCatvsCatId.get(catID));
    }
}

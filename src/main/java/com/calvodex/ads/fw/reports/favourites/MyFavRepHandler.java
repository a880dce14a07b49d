/*
 * Manages per-user favourite report bookmarks stored in three tables: categories owned by a login
 * (ADSMyFavCategory), reports filed in a category and tagged with a product (ADSMyFavReports), and
 * name/value parameters for each report (ADSMyFavReportParams). The writers addCategory,
 * addReport, saveLayout, renameReport and deleteReport change these rows and then call
 * DBSynchronizer.syncWithSubscribers. addReport also passes the new id to a MyFavReports
 * implementation that each product can configure. The readers build JSON for the UI: getDataSource
 * joins all three tables, merges same-named categories when reading across users, and prefixes
 * report URLs with the owning product's URL. PRIORITY orders categories and reports; new rows get
 * one past the current maximum from getMaximumPriority, and setPriority renumbers a user's
 * categories so that default ones come first.
 */
package com.calvodex.ads.fw.reports.favourites;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly; the logger is the only shared state,
 * and the logged-in user and current product are read from AuthUtil and CommonUtil on each call.
 */
public class MyFavRepHandler {

    /**
     * Failures that are swallowed rather than thrown are reported here, mostly at WARNING.
     */
    protected static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Applies a layout edited in the UI. json maps the index strings "0", "1" and so on to report
     * entries with id, catId, priority, name, url and productId. The loop reads exactly
     * json.length() such keys, so a gap in the numbering throws. Reports and categories missing
     * from the layout are deleted, except those that the later loops protect. Nothing at all
     * happens when the category table holds no rows.
     */
    public static void saveLayout(JSONObject json) throws Exception {
        DataObject dobjCat = null;
        DataObject dobjRep = null;

        ArrayList<Long> catNotToDelete = new ArrayList();
        ArrayList<Long> repNotToDelete = new ArrayList();

        // selCriLogin is reused by the priority query and by the final category delete, so both
        // are limited to the current user.
        Criteria selCriLogin = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
        sq.addSelectColumn(Column.getColumn("ADSMyFavCategory", "PRIORITY").maximum());
        Criteria crPriority = new Criteria(Column.getColumn("ADSMyFavCategory", "IS_DEFAULT"), true, QueryConstants.EQUAL);
        crPriority = crPriority.and(selCriLogin);
        sq.setCriteria(crPriority);
        // Non-default categories are numbered after the user's default ones. If the highest
        // default PRIORITY is 3, getMaximumPriority gives 4, so the first reordered non-default
        // category gets 4 and the next gets 5.
        long priority = getMaximumPriority(sq);

        // Loads every category and report row for every user, so the rows named by id in the
        // layout can be edited in memory and written with one update per table.
        dobjCat = CommonUtil.getPersistence().get("ADSMyFavCategory", (Criteria) null);
        dobjRep = CommonUtil.getPersistence().get("ADSMyFavReports", (Criteria) null);

        if (!dobjCat.isEmpty()) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject rep = json.getJSONObject(String.valueOf(i));
                // An entry with priority 0 stands for its category's place. The category is kept
                // and, unless it is a default one, it takes the next priority in the order its
                // entries appear.
                if (rep.getLong("priority") == 0) {

                    // categories to keep from deletion criteria
                    catNotToDelete.add(rep.getLong("catId"));

                    Criteria catRow = new Criteria(Column.getColumn("ADSMyFavCategory", "CATEGORY_ID"), rep.getLong("catId"), QueryConstants.EQUAL);
                    Row favCat = dobjCat.getRow("ADSMyFavCategory", catRow);
                    // Default categories keep their stored PRIORITY; only non-default ones use up
                    // the counter.
                    if (!(Boolean) favCat.get("IS_DEFAULT")) {
                        favCat.set("PRIORITY", priority);
                        dobjCat.updateRow(favCat);
                        priority++;
                    }
                }

                // Reports to keep from deletion criteria
                repNotToDelete.add(rep.getLong("id"));

                Criteria repRow = new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"), rep.getLong("id"), QueryConstants.EQUAL);
                Row favReport = dobjRep.getRow("ADSMyFavReports", repRow);

                favReport.set("CATEGORY_ID", rep.getLong("catId"));
                favReport.set("DISPLAY_NAME", rep.get("name"));
                // Report priorities are stored one higher than sent, so layout position 0 becomes
                // PRIORITY 1, in line with the 1-based values that getMaximumPriority hands out.
                favReport.set("PRIORITY", rep.getLong("priority") + 1);
                favReport.set("REPORT_URL", (String) rep.get("url"));
                favReport.set("PRODUCT_ID", rep.getLong("productId"));

                dobjRep.updateRow(favReport);
            }

            // keep reports of other users and of products without a URL
            List joinCatAndRep = new ArrayList();
            joinCatAndRep.add("ADSMyFavCategory");
            joinCatAndRep.add("ADSMyFavReports");
            DataObject myFavDO = null;
            // Left-joining both tables on a LOGIN_ID that differs from the current user puts every
            // report in another user's category on the keep list, so the unscoped NOT_IN delete
            // below does not remove them.
            boolean[] isLeftJoins = new boolean[joinCatAndRep.size()];
            Arrays.fill(isLeftJoins, true);
            myFavDO = CommonUtil.getPersistence().get(QueryConstructor.get((List<String>) joinCatAndRep,
                    isLeftJoins, new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),
                                    AuthUtil.getUserCredential().getLoginId(), QueryConstants.NOT_EQUAL)));
            Iterator<Row> myFavIterator = myFavDO.getRows("ADSMyFavReports");
            while (myFavIterator.hasNext()) {
                Row repRow = myFavIterator.next();
                // Reports to keep from deletion criteria
                repNotToDelete.add((Long)repRow.get("FAV_REP_ID"));
            }
            
            // Reports of other products are kept, together with their category, only when
            // CommonUtil.getProductURL gives null for that product. Reports of other products that
            // have a URL can be deleted unless the layout lists them.
            myFavDO = CommonUtil.getPersistence().get("ADSMyFavReports",
             new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"),
                     CommonUtil.getProductId(), QueryConstants.NOT_EQUAL));
            Iterator<Row> myFavIterator1 = myFavDO.getRows("ADSMyFavReports");
            while (myFavIterator1.hasNext()) {
                Row repRow = myFavIterator1.next();
                if(CommonUtil.getProductURL((Long)repRow.get("PRODUCT_ID")) == null)
                {
                    // Reports to keep from deletion criteria
                    repNotToDelete.add((Long)repRow.get("FAV_REP_ID"));
                    catNotToDelete.add((Long)repRow.get("CATEGORY_ID"));
                }
            }
            
            // delete unselected reports
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"), repNotToDelete.toArray(new Long[repNotToDelete.size()]), QueryConstants.NOT_IN));

            // The updates are written after the NOT_IN delete. Every report edited in the loop is
            // on the keep list, so the delete never removes a row that is then updated.
            CommonUtil.getPersistence().update(dobjRep);
            // Category rows are saved before the delete that follows. That delete removes only the
            // current user's non-default categories outside catNotToDelete, and by then the
            // reports have already been written with their new CATEGORY_ID.
            CommonUtil.getPersistence().update(dobjCat);

            // Deleting the user's non-default categories that are not kept.
            CommonUtil.getPersistence().delete(selCriLogin.and(new Criteria(Column.getColumn("ADSMyFavCategory", "IS_DEFAULT"), false, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ADSMyFavCategory", "CATEGORY_ID"), catNotToDelete.toArray(new Long[catNotToDelete.size()]), QueryConstants.NOT_IN)));

            // Runs only when every write above succeeded; an exception leaves the method before
            // this point.
            DBSynchronizer.syncWithSubscribers();

        }
    }

    /**
     * Files a report under the category named json Category. It stores ReportName, ReportType and
     * the Param map, then runs the product's post-add hook and syncs subscribers.
     */
    public static void addReport(JSONObject json) throws Exception {
        Long priority = 0L, categoryId = 0L, favReportId = 0L;
        Long loginId = 0L;
        JSONObject param = new JSONObject();
        // The category is matched by exact name and, below, within one login.
        Criteria cri = new Criteria(Column.getColumn("ADSMyFavCategory", "CATEGORY_NAME"), json.get("Category"), QueryConstants.EQUAL);
        
        // LoginId in json lets a caller file the report for another user; it must be a Long
        // because it is cast. Without it, the logged-in user is used.
        if(json.has("LoginId"))
        {
            loginId = (Long)json.get("LoginId");
        }
        else
        {
            loginId = AuthUtil.getUserCredential().getLoginId();
        }
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMyFavCategory",cri.and
                (new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),loginId,
                        QueryConstants.EQUAL)));
        
        // If the login has no category with that name, nothing is stored, no hook runs and nothing
        // is synced.
        if (!dataObj.isEmpty()) {
            
            Row catRow = dataObj.getRow("ADSMyFavCategory");

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMyFavReports"));
            sq.addSelectColumn(Column.getColumn("ADSMyFavReports", "PRIORITY").maximum());
            
            Criteria crPriority = new Criteria(Column.getColumn("ADSMyFavReports", "CATEGORY_ID"),catRow.get("CATEGORY_ID") , QueryConstants.EQUAL);
            sq.setCriteria(crPriority);
            
            // Example: a category holding reports with PRIORITY 1 to 3 gives the new report 4; an
            // empty category gives 1.
            priority = getMaximumPriority(sq);
            DataObject myFavReportDO = CommonUtil.getPersistence().constructDataObject();
            Row favReport = new Row("ADSMyFavReports");
            favReport.set("CATEGORY_ID", catRow.get("CATEGORY_ID"));
            favReport.set("DISPLAY_NAME", json.get("ReportName"));
            favReport.set("PRODUCT_ID", CommonUtil.getProductId());
            favReport.set("PRIORITY", priority);
            // ReportType goes into REPORT_URL, which getDataSource later prefixes with the product
            // URL.
            favReport.set("REPORT_URL", json.get("ReportType"));
            myFavReportDO.addRow(favReport);

            param = json.getJSONObject("Param");
            // "exclude" is removed before iterating so it is not stored as a parameter. Each
            // remaining key becomes one param row, and its value must be a String because of the
            // cast.
            JSONArray excludedParams = (JSONArray) param.remove("exclude");
            Iterator myFavReportParamIterator = param.keys();
            while (myFavReportParamIterator.hasNext()) {
                String key = (String) myFavReportParamIterator.next();

                Row favReportParam = new Row("ADSMyFavReportParams");
                // Param rows take the FAV_REP_ID value held by the new report row and go into the
                // same data object, so the report and its params are written in one add call.
                favReportParam.set("FAV_REP_ID", favReport.get("FAV_REP_ID"));
                favReportParam.set("PARAM_NAME", key);
                favReportParam.set("PARAM_VALUE", (String) param.get(key));

                String paramName = key;
                if (excludedParams != null) {
                    for (int i = 0; i < excludedParams.length(); i++) {
                        // Names listed in exclude are still stored but flagged IS_EXCLUDED.
                        // getDataSource leaves flagged rows out of a report's param object;
                        // getParamDetails returns them.
                        if (paramName.equals(excludedParams.optString(i, null))) {
                            favReportParam.set("IS_EXCLUDED", true);
                            break;
                        }
                    }
                }
                myFavReportDO.addRow(favReportParam);

            }
            CommonUtil.getPersistence().add(myFavReportDO);

            // This is the default post-add hook class. A product overrides it with an
            // ADSProductParams row whose PARAM_NAME is MY_FAV_REPORT_IMPL_CLASS and whose
            // PARAM_VALUE is a class name.
            String className = "com.calvodex.ads.fw.reports.favourites.MyFavReportsImpl";
            String tableName = "ADSProductParams";
            Criteria crMyFav = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
            crMyFav = crMyFav.and(new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "MY_FAV_REPORT_IMPL_CLASS", QueryConstants.EQUAL));
            DataObject dobjMyFavRep = CommonUtil.getPersistence().get(tableName, crMyFav);

            if (!dobjMyFavRep.isEmpty()) {
                className = (String) dobjMyFavRep.getRow(tableName).get("PARAM_VALUE");
            }

            // The class is loaded by name and built with its no-argument constructor. It must
            // implement MyFavReports, and any failure here happens after the report rows were
            // already added.
            Class<?> cc = Class.forName(className);
            MyFavReports adsrh = (MyFavReports) cc.newInstance();
            // The id is read after the add call, and postAddReport runs before subscribers are
            // synced.
            favReportId = (Long) favReport.get("FAV_REP_ID");
            adsrh.postAddReport(favReportId);
            
            DBSynchronizer.syncWithSubscribers();
        }
    }
    
    /**
     * Appends a category named json CategoryName for json LoginId, with priority one past that
     * login's highest, or 1 for a first category. IS_DEFAULT is not set here. The name is not
     * checked, so calling this twice with the same name creates two rows.
     */
    public static void addCategory(JSONObject json) throws Exception {
        Long priority=0L;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
        sq.setCriteria(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),
        json.getLong("LoginId"),QueryConstants.EQUAL));
        sq.addSelectColumn(Column.getColumn("ADSMyFavCategory","PRIORITY").maximum());
        priority = getMaximumPriority(sq);
        DataObject myFavReportDO = CommonUtil.getPersistence().constructDataObject();
        Row favCategory = new Row("ADSMyFavCategory");
            
        favCategory.set("CATEGORY_NAME", json.get("CategoryName"));
        favCategory.set("LOGIN_ID", json.getLong("LoginId"));
        favCategory.set("PRIORITY", priority);
        myFavReportDO.addRow(favCategory);
        CommonUtil.getPersistence().add(myFavReportDO);
        DBSynchronizer.syncWithSubscribers();
    }
    
    /**
     * Returns the distinct category names of all users, after giving the current user any of those
     * names they lack. Both lists are sets of names and the full set contains the user's set, so
     * the sizes differ only when names are missing. Example: all users have A, B and C and the
     * user has only A, so B and C are added. If an add fails, the error is logged at INFO, later
     * names are skipped, and the full list is still returned.
     */
    public static JSONArray getAllCategoryList() {
        JSONArray allCategory = getCategoryList(null);
        JSONArray myCategory  = getCategoryList();
        
        if(allCategory.length() != myCategory.length())
        {
            try {
                Set<String> categorySet = new HashSet<String>();
                for (int i = 0; i < myCategory.length(); i++) {
                    // A set makes each membership test below constant time instead of a scan of
                    // the array.
                    categorySet.add(myCategory.optString(i,null));
                }
                
                for(int i = 0; i < allCategory.length(); i++)
                {
                    if(!(categorySet.contains(allCategory.optString(i,null))))
                    {
                        JSONObject params = new JSONObject();
                        params.put("LoginId",AuthUtil.getUserCredential().getLoginId());
                        params.put("CategoryName", allCategory.optString(i,null));
                        MyFavRepHandler.addCategory(params);
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while adding new category.", ex);
            }
        }
        return allCategory;
    }
    
    /**
     * Names of the logged-in user's categories only.
     */
    public static JSONArray getCategoryList() {
        long loginID = AuthUtil.getUserCredential().getLoginId();
        return getCategoryList((Long) loginID);
    }

    /**
     * A null loginID reads every user's categories. A HashSet removes duplicate names, so the
     * order of the result is not fixed. On error, the names read so far are returned and a warning
     * is logged.
     */
    public static JSONArray getCategoryList(Long loginID) {
        Set<String> categoriesList = new HashSet<>();
        try {
            String tableName = "ADSMyFavCategory";
            Criteria criteria = null;
            if (loginID != null) {
                criteria = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            }
            DataObject table = CommonUtil.getPersistence().get("ADSMyFavCategory", criteria);
            Iterator<Row> itr = table.getRows("ADSMyFavCategory");
            while (itr.hasNext()) {
                Row row = itr.next();
                categoriesList.add((String) row.get("CATEGORY_NAME"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem getting CategoryList from MyFavReports.getCategoryList");
        }
        return new JSONArray(categoriesList);
    }

    /**
     * Reads across all users, which turns on the merging of same-named categories in
     * getDataSource.
     */
    public static JSONObject getAllDataSource() {
        return getDataSource(null);
    }
    
    public static JSONObject getDataSource() {
        Long loginID = AuthUtil.getUserCredential().getLoginId();
        return getDataSource(loginID);
    }

    /**
     * Returns catObj, a list of category column maps, and repObj, a flat list of report maps that
     * each carry a CATEGORY_ID. A null loginID reads every user. Both keys are put only at the
     * end, so any exception leaves an empty object.
     */
    public static JSONObject getDataSource(Long loginID) {
        JSONObject dataSource = new JSONObject();
        List<String> tableList = new ArrayList<>();
        tableList.add("ADSMyFavCategory");
        tableList.add("ADSMyFavReports");
        tableList.add("ADSMyFavReportParams");

        boolean[] isLeftJoins = new boolean[tableList.size()];
        Arrays.fill(isLeftJoins, true);

        try {
            
            // Renumbers the logged-in user's category priorities before reading, even when loginID
            // names another user or is null.
            setPriority();
            ArrayList<JSONObject> tempCat = new ArrayList<>();
            ArrayList<JSONObject> tempRep = new ArrayList<>();

            Criteria criteria = null;
            if (loginID != null) {
                criteria = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            }

            // Left joins keep categories without reports, and reports without params, in the
            // result.
            DataObject myFavDO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, criteria));
            Iterator<Row> myFavIterator = myFavDO.getRows("ADSMyFavCategory");
            while (myFavIterator.hasNext()) {
                JSONObject category = new JSONObject();
                Row catRow = myFavIterator.next();

                List categoryColumns = catRow.getColumns();

                for (Object categoryColumn : categoryColumns) {
                    category.put((String) categoryColumn, catRow.get((String) categoryColumn));
                }

                Long categoryID = null;

                boolean categoryExists = false;
                // Across users, a category whose name matches one already listed, ignoring case,
                // is not listed again, and its reports are shown under the listed category's id.
                // Example: if user 1's "Audit" (id 5) is listed, the reports in user 2's "audit"
                // (id 9) get CATEGORY_ID 5.
                if (loginID == null && category.has("CATEGORY_NAME")) {
                    String categoryName = category.optString("CATEGORY_NAME", null);
                    for (int i = 0; i < tempCat.size(); i++) {
                        JSONObject categoryObj = tempCat.get(i);
                        if (categoryName.equalsIgnoreCase(categoryObj.optString("CATEGORY_NAME", null))) {
                            categoryID = (Long)categoryObj.get("CATEGORY_ID");
                            categoryExists = true;
                            break;
                        }
                    }
                }
                 // cri matches this category's own CATEGORY_ID, both for the database check and
                 // for the in-memory report filter.
                 Criteria cri = new Criteria(Column.getColumn("ADSMyFavReports", "CATEGORY_ID"), catRow.get("CATEGORY_ID"), QueryConstants.EQUAL);
                if(!categoryExists)
                {
                    // A category is listed only when it has at least one report in the database.
                    // This query ignores the product filter below, so a category whose reports are
                    // all hidden can still be listed.
                    DataObject doFavCat = CommonUtil.getPersistence().get("ADSMyFavReports",cri);   

                    if(!doFavCat.isEmpty())
                    {
                       tempCat.add(category);
                    }
                }
                
                Iterator<Row> myFavRepIterator = myFavDO.getRows("ADSMyFavReports", cri);
                while (myFavRepIterator.hasNext()) {
                    JSONObject report = new JSONObject();
                    JSONObject param = new JSONObject();
                    Row repRow = myFavRepIterator.next();
                    List columnValues = repRow.getColumns();
                    
                    // A report is shown only when it belongs to the current product or its product
                    // has a URL.
                    if(repRow.get("PRODUCT_ID").equals(CommonUtil.getProductId()) || (CommonUtil.getProductURL((Long)repRow.get("PRODUCT_ID")) != null))
                    {
                        for (Object columnValue : columnValues) {
                            if (columnValue.equals("REPORT_URL")) {
                                String productURL = CommonUtil.getProductURL((Long) repRow.get("PRODUCT_ID"));
                                // Example: a product URL "base" and a stored REPORT_URL "rep" give
                                // "base/rep". With no product URL, the stored value is used
                                // unchanged.
                                productURL = productURL != null ? productURL + "/" : "";
                                report.put((String) columnValue, productURL + repRow.get("REPORT_URL"));
                            }
                            else if (columnValue.equals("CATEGORY_ID") && categoryID != null) {
                                // When categories were merged, CATEGORY_ID is replaced so that the
                                // report points at the listed category.
                                report.put((String) columnValue, categoryID);
                            } else {
                                report.put((String) columnValue, repRow.get((String) columnValue));
                            }
                        }
                        // The product name is looked up with the id as a string, and isIntegrated
                        // is stored as the text "true" or "false".
                        report.put("productName", CommonUtil.getProductName(String.valueOf(repRow.get("PRODUCT_ID"))));
                        report.put("isIntegrated",String.valueOf(CommonUtil.isProductIntegrated((Long)repRow.get("PRODUCT_ID"))));

                        // Only params with IS_EXCLUDED false are copied. favRepId is put after
                        // them, so a stored param with that name is overwritten.
                        Criteria criParam = new Criteria(Column.getColumn("ADSMyFavReportParams", "IS_EXCLUDED"), false, QueryConstants.EQUAL);
                        criParam = criParam.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "FAV_REP_ID"), (Long) repRow.get("FAV_REP_ID"), QueryConstants.EQUAL));

                        Iterator<Row> myFavRepParmIterator = myFavDO.getRows("ADSMyFavReportParams", criParam);
                        while (myFavRepParmIterator.hasNext()) {
                            Row reportParam = myFavRepParmIterator.next();

                            param.put((String) reportParam.get("PARAM_NAME"), reportParam.get("PARAM_VALUE"));
                        }
                        param.put("favRepId", repRow.get("FAV_REP_ID"));
                        report.put("param", param);
                        tempRep.add(report);
                    }
                    
                }

            }

            dataSource.putOpt("catObj", tempCat);
            dataSource.putOpt("repObj", tempRep);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem getting dataSource from MyFavReports.getDataSource");
        }
        return dataSource;
    }

    /**
     * Removes the current user's favourite in the current product whose reportId param equals
     * reportId. Any exception is logged and swallowed, and subscribers are synced either way.
     */
    public static void deleteReport(String reportId) throws Exception {
        List joinCatAndRep = new ArrayList();
        joinCatAndRep.add("ADSMyFavCategory");
        joinCatAndRep.add("ADSMyFavReports");
        joinCatAndRep.add("ADSMyFavReportParams");

        try {
            Criteria criProduct = new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
            Criteria criReport = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL);
            criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"), reportId, QueryConstants.EQUAL));
            criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL));

            DataObject cvDao = CommonUtil.getPersistence().get(joinCatAndRep, criProduct.and(criReport));
            Long favRepId = (Long) ((cvDao.getFirstRow("ADSMyFavReportParams")).get("FAV_REP_ID"));
            // The join only locates FAV_REP_ID; the delete targets the report row by that id.
            CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"), favRepId, QueryConstants.EQUAL));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem deleting Report MyFavReports.deleteReport");
        }
        DBSynchronizer.syncWithSubscribers();
    }
    
    /**
     * Deletes by favourite id directly, without checking user or product. Failures are logged and
     * subscribers are synced either way.
     */
    public static void deleteReport(long favReportID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"), favReportID, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem deleting report with favourite report ID.");
        }
        DBSynchronizer.syncWithSubscribers();
    }

    /**
     * Returns true when at least one row joins a category of the current user, a report of the
     * current product, and a reportId param equal to reportId. It returns false on no match or on
     * any error.
     */
    public static Boolean isBookmarked(String reportId) {
        Boolean bookMarked = false;
        List joinCatAndRep = new ArrayList();
        joinCatAndRep.add("ADSMyFavCategory");
        joinCatAndRep.add("ADSMyFavReports");
        joinCatAndRep.add("ADSMyFavReportParams");
        try {
            Criteria criProduct = new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
            Criteria criReport = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"), reportId, QueryConstants.EQUAL);
            Criteria criReportId = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL);
            DataObject cvDao = CommonUtil.getPersistence().get(joinCatAndRep, criProduct.and(criReport.and(criReportId).and(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL))));

            if (!cvDao.isEmpty()) {
                bookMarked = true;
            } else {
                bookMarked = false;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Not able to Check report Status(Bookmark or not) at MyFavReports.isBookmarked");
        }
        return bookMarked;
    }

    /**
     * Runs a MAX query and returns one past the result, so new rows start at 1. Example: MAX 4
     * gives 5; no matching rows makes MAX null and gives 1. If the query throws, 0 is returned.
     * The dataset and connection are closed in separate try blocks, so a failure closing one does
     * not skip the other.
     */
    private static Long getMaximumPriority(SelectQuery sq) {
        Long priority = 0L;
        Long maxc = 0L;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            // An aggregate query yields one row; the loop keeps the last value read.
            while (dataSet.next()) {
                maxc = (Long) dataSet.getValue(1);
            }
            if (maxc != null) {
                priority = maxc + 1;
            } else {
                priority = 1L;
            }
            return priority;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Priority cannot be set in  MyFavReports.getMaximumPriority");
            return priority;
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }

    }

    /**
     * Renames only when the reportId param, current product, current user and old display name all
     * match; otherwise nothing changes. Errors are logged and subscribers are synced either way.
     */
    public static void renameReport(Long reportId, String oldReportName, String newReportName) throws Exception {
        List joinCatAndRep = new ArrayList();
        joinCatAndRep.add("ADSMyFavCategory");
        joinCatAndRep.add("ADSMyFavReports");
        joinCatAndRep.add("ADSMyFavReportParams");

        try {
            Criteria criProduct = new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
            Criteria criReport = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL);
            criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"), reportId, QueryConstants.EQUAL));
            criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavReports", "DISPLAY_NAME"), oldReportName, QueryConstants.EQUAL));
            criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL));

            DataObject cvDao = CommonUtil.getPersistence().get(joinCatAndRep, criProduct.and(criReport));
            Long favRepId = (Long) ((cvDao.getFirstRow("ADSMyFavReportParams")).get("FAV_REP_ID"));
            // Reloads the report row alone by FAV_REP_ID so the update writes only that table.
            cvDao = CommonUtil.getPersistence().get("ADSMyFavReports", new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"), favRepId, QueryConstants.EQUAL));

            if (!cvDao.isEmpty()) {
                Row repRow = cvDao.getRow("ADSMyFavReports");
                repRow.set("DISPLAY_NAME", newReportName);
                cvDao.updateRow(repRow);
                CommonUtil.getPersistence().update(cvDao);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem renaming Report MyFavReports.renameReport");
        }
        DBSynchronizer.syncWithSubscribers();
    }
    
    /**
     * Looks up a report by FAV_REP_ID and returns its category name, display name and product id.
     * The object is empty when no such report exists.
     */
    public static JSONObject getReportDetails(Long reportId) throws Exception {
        String tableName = "ADSMyFavReports";
        JSONObject json = new JSONObject();
        Criteria crFavRepId = new Criteria(Column.getColumn(tableName, "FAV_REP_ID"), reportId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get(tableName, crFavRepId);
        if (!dataObj.isEmpty()) {
            // The category name comes from a second lookup through getCategoryName, which gives
            // null when the category is missing.
            json.put("CATEGORY_NAME", getCategoryName((Long)dataObj.getRow(tableName).get("CATEGORY_ID")));
            json.put("DISPLAY_NAME", (String)dataObj.getRow(tableName).get("DISPLAY_NAME"));
            json.put("PRODUCT_ID", (Long)dataObj.getRow(tableName).get("PRODUCT_ID"));
        }
        return json;
    }
    
    /**
     * Returns the five stored columns of one category, or an empty object when the id is unknown.
     */
    public static JSONObject getCategoryDetails(Long categoryId) throws Exception {
        String tableName = "ADSMyFavCategory";
        JSONObject json = new JSONObject();
        Criteria crFavRepId = new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get(tableName, crFavRepId);
        if (!dataObj.isEmpty()) {
            json.put("CATEGORY_NAME", (String)dataObj.getRow(tableName).get("CATEGORY_NAME"));
            json.put("LOGIN_ID", (Long)dataObj.getRow(tableName).get("LOGIN_ID"));
            json.put("CATEGORY_ID", (Long)dataObj.getRow(tableName).get("CATEGORY_ID"));
            json.put("PRIORITY", (Long)dataObj.getRow(tableName).get("PRIORITY"));
            json.put("IS_DEFAULT", (Boolean)dataObj.getRow(tableName).get("IS_DEFAULT"));
        }
        return json;
    }
    
    /**
     * Adds FAV_REP_ID to the given json and returns that same object. The category is found by
     * name alone across all users; when the name is unknown, getCategoryId gives 0 and that id is
     * matched. PRODUCT_ID must be present, since getLong throws otherwise.
     */
    public static JSONObject getReportId(JSONObject json) throws Exception {
        String tableName = "ADSMyFavReports";
        Criteria cr = new Criteria(Column.getColumn(tableName, "DISPLAY_NAME"), json.optString("DISPLAY_NAME", null), QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), getCategoryId(json.optString("CATEGORY_NAME", null),null), QueryConstants.EQUAL));
        cr = cr.and(new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), json.getLong("PRODUCT_ID"), QueryConstants.EQUAL));
        DataObject dataObj = CommonUtil.getPersistence().get(tableName, cr);
        if (!dataObj.isEmpty()) {
            json.put("FAV_REP_ID", (Long)dataObj.getRow(tableName).get("FAV_REP_ID"));
        }
        return json;
    }
    
    /**
     * Raises json PRIORITY to one past the login's highest category priority when it is lower;
     * nothing is stored. Example: a highest priority of 5 gives 6, so a PRIORITY of 3 becomes 6,
     * while 6 or 9 stays as it is.
     */
    public static JSONObject setCategoryDetails(JSONObject json) throws Exception {
        String tableName = "ADSMyFavCategory";
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "PRIORITY").maximum());
        Criteria selCriLogin = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), json.getLong("LOGIN_ID"), QueryConstants.EQUAL);
        sq.setCriteria(selCriLogin);
        long priority = getMaximumPriority(sq);
        if(priority > json.getLong("PRIORITY")) {
            json.put("PRIORITY", priority);
        }
        return json;
    }
    
    /**
     * A null loginId matches the name for any user. With several matches, one row's id is
     * returned; with none, 0.
     */
    public static Long getCategoryId(String categoryName, Long loginId) throws Exception {
        String tableName = "ADSMyFavCategory";
        
        Criteria crCategoryName = new Criteria(Column.getColumn(tableName, "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL);
        
        if(loginId != null)
        {
            crCategoryName = crCategoryName.and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL)); 
        }
        
        DataObject dataObj = CommonUtil.getPersistence().get(tableName, crCategoryName);
        if (!dataObj.isEmpty()) {
            return ((Long)dataObj.getRow(tableName).get("CATEGORY_ID"));
        }
        return 0L;
    }
    
    /**
     * Returns null when no category has that id.
     */
    public static String getCategoryName(Long categoryId) throws Exception {
        String tableName = "ADSMyFavCategory";
        Criteria crCategoryId = new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get(tableName, crCategoryId);
        if (!dataObj.isEmpty()) {
            return (String)dataObj.getRow(tableName).get("CATEGORY_NAME");
        }
        return null;
    }
     
    /**
     * to delete reports relates to product
     * @param productId 
     */
    public static void deleteMyFavReports(Long productId) {
        try {
            // Uses the lite persistence and does not sync subscribers, unlike the other deletes
            // here. Failures are only logged.
            CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Problem Deleting All Reports on Removing Product");
        }
    }
    
    /**
     * To set priority of Category
     * @throws Exception 
     */
    public static void setPriority() throws Exception {
        // Renumbers all of the logged-in user's categories from 1 without gaps: default ones
        // first, then non-default ones in their existing priority order.
        Criteria selCriLogin = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
        Criteria criDefCat = new Criteria(Column.getColumn("ADSMyFavCategory", "IS_DEFAULT"), true, QueryConstants.EQUAL);
        criDefCat = criDefCat.and(selCriLogin);
        query.setCriteria(criDefCat);
        query.addSelectColumn(Column.getColumn("ADSMyFavCategory","*"));
        // Default categories are ordered by CATEGORY_ID. Example: defaults with ids 7 and 3 get
        // priorities 2 and 1.
        query.addSortColumn(new SortColumn("ADSMyFavCategory","CATEGORY_ID", true));
        DataObject dobjCat = CommonUtil.getPersistenceLite().get(query);
        Long defPriority = 1L;
        Iterator<Row> myFavIterator = dobjCat.getRows("ADSMyFavCategory");
        while (myFavIterator.hasNext()) {
            Row favCat = myFavIterator.next();
            favCat.set("PRIORITY",defPriority);
            dobjCat.updateRow(favCat);
            defPriority++;
        }
        CommonUtil.getPersistenceLite().update(dobjCat);
        
        // Non-default categories continue from the counter left by the defaults. Example: after
        // two defaults, stored priorities 10 and 4 become 4 and 3.
        query = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
        criDefCat = new Criteria(Column.getColumn("ADSMyFavCategory", "IS_DEFAULT"), false, QueryConstants.EQUAL);
        criDefCat = criDefCat.and(selCriLogin);
        query.setCriteria(criDefCat);
        query.addSelectColumn(Column.getColumn("ADSMyFavCategory","*"));
        query.addSortColumn(new SortColumn("ADSMyFavCategory","PRIORITY", true));
        dobjCat = CommonUtil.getPersistenceLite().get(query);
        Iterator<Row> myFavIterator1 = dobjCat.getRows("ADSMyFavCategory");
        while (myFavIterator1.hasNext()) {
            Row favCat = myFavIterator1.next();
            favCat.set("PRIORITY",defPriority);
            dobjCat.updateRow(favCat);
            defPriority++;
        }
        CommonUtil.getPersistenceLite().update(dobjCat);
    }
    
    /**
     * Null productId or loginId falls back to the current product or user. The result is null when
     * no reportId param matches.
     */
    public static Long getFavRepId(Long reportId, Long productId, Long loginId) throws Exception {
        productId = (productId == null) ? CommonUtil.getProductId() : productId;
        loginId = (loginId == null) ? AuthUtil.getUserCredential().getLoginId() : loginId;
        List joinCatAndRep = new ArrayList();
        joinCatAndRep.add("ADSMyFavCategory");
        joinCatAndRep.add("ADSMyFavReports");
        joinCatAndRep.add("ADSMyFavReportParams");

        boolean[] isLeftJoins = new boolean[joinCatAndRep.size()];
        Arrays.fill(isLeftJoins, true);

        Criteria criParam = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        criParam = criParam.and(new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        criParam = criParam.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL));
        criParam = criParam.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"), reportId, QueryConstants.EQUAL));
        DataObject cvDao = CommonUtil.getPersistence().get(QueryConstructor.get((List<String>) joinCatAndRep, isLeftJoins, criParam));
        // Checking the size first avoids reading a first row from an empty result.
        Long favRepId = (cvDao.size("ADSMyFavReportParams") > 0) ? (Long) ((cvDao.getFirstRow("ADSMyFavReportParams")).get("FAV_REP_ID")) : null;
        return favRepId;
    }
    
    /**
     * Returns every stored param of one favourite, including excluded ones, as name to String
     * value. The object is empty when there are none.
     */
    public static JSONObject getParamDetails(Long favRepId) throws Exception {
        JSONObject jsonParams = new JSONObject();
        String tableName = "ADSMyFavReportParams";
        Criteria criParam = new Criteria(Column.getColumn(tableName, "FAV_REP_ID"), favRepId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get(tableName, criParam);
        Iterator<Row> myFavRepParmIterator = dataObj.getRows(tableName, criParam);
        while (myFavRepParmIterator.hasNext()) {
            Row reportParam =  myFavRepParmIterator.next();
            jsonParams.put((String)reportParam.get("PARAM_NAME"), (String)reportParam.get("PARAM_VALUE"));
        }
        return jsonParams;
    }
}

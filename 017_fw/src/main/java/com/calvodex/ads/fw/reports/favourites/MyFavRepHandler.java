/*
 * Manages each login's favourite reports across three tables: categories owned by a login, reports
 * filed under a category, and named parameters for each report. Methods take the login from
 * AuthUtil or the input, read and change rows through CommonUtil's persistence layer and, after
 * most writes, call DBSynchronizer.syncWithSubscribers. getMaximumPriority gives new categories
 * and reports the next priority (current maximum plus one). setPriority renumbers a user's
 * categories, and getDataSource calls it before building the JSON the favourites page reads.
 * Several lookups find a favourite through its parameter named reportId, joined with its
 * category's login and the report's product.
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
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFavRepHandler {
	
	/**
	 * Shared by every method that catches exceptions; those methods log a warning here and return
	 * or carry on with a default instead of throwing.
	 */
	protected static Logger logger = Logger.getLogger("ADSLogger");
		/**
		 * Saves the current layout after rearranging/deleting the fav reports.
		 * @param json
		 * @throws Exception
		 */
		public static void saveLayout(JSONObject json) throws Exception{
			DataObject dobjCat = null;
			DataObject dobjRep = null;
			ArrayList<Long> catNotToDelete = new ArrayList<Long>();
			ArrayList<Long> repNotToDelete = new ArrayList<Long>();
			// Next priority for custom categories; it starts right after the highest
			// default-category priority and goes up by one per category placed.
			long priority;
			// Limits category reads and the final category delete to the current login.
			Criteria selCriLogin = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),
					AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL);
			// Asks for MAX(PRIORITY) over the user's default categories. getMaximumPriority turns
			// that into max+1, so with defaults at 1 and 2 the first custom category gets 3; with
			// no defaults the result is 1.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
			sq.addSelectColumn(Column.getColumn("ADSMyFavCategory", "PRIORITY").maximum());
			Criteria crPriority = new Criteria(Column.getColumn("ADSMyFavCategory", "IS_DEFAULT"), true, QueryConstants.EQUAL);
			crPriority = crPriority.and(selCriLogin);
			sq.setCriteria(crPriority);
			priority = getMaximumPriority(sq);
			// If the user has no categories at all, nothing below runs: nothing is updated,
			// deleted or synced.
			dobjCat  = CommonUtil.getPersistence().get("ADSMyFavCategory",selCriLogin);
			if(!dobjCat.isEmpty()){
				ArrayList<Long> userCatIds = new ArrayList<Long>();
				Iterator<Row> userCatIterator = dobjCat.getRows("ADSMyFavCategory");
				while(userCatIterator.hasNext()){
					userCatIds.add((Long)userCatIterator.next().get("CATEGORY_ID"));
				}
				// Only reports under the user's own categories are loaded, so the id lookups below
				// can match only those rows.
				dobjRep = CommonUtil.getPersistence().get("ADSMyFavReports",new Criteria(Column.getColumn("ADSMyFavReports",
						"CATEGORY_ID"), userCatIds.toArray(new Long[userCatIds.size()]), QueryConstants.IN));
				// The layout is an object keyed "0", "1", ... up to length-1; each entry holds
				// catId, id, priority (position within the category, from 0), name, url and
				// productId. A missing key makes getJSONObject throw.
				for(int i=0; i < json.length(); i++){
					JSONObject rep = json.getJSONObject(String.valueOf(i));
					Criteria catRow = new Criteria(Column.getColumn("ADSMyFavCategory", "CATEGORY_ID"),
							rep.getLong("catId"), QueryConstants.EQUAL);
					// An unknown category or report throws before anything is written, because all
					// changes are held in dobjCat and dobjRep until the deletes and updates at the
					// end.
					Row favCat = dobjCat.getRow("ADSMyFavCategory",catRow);
					if(favCat == null){
						throw new Exception("Category not found in MyFavReports.saveLayout");
					}
					// A report at position 0 stands for its category. Only then is the category
					// marked as kept and, if it is not a default, given the next priority, so
					// custom categories are ordered by where their first report appears in the
					// layout. A category with no position-0 entry is not kept and is deleted below
					// unless it is a default or is kept at the next block.
					if(rep.getLong("priority") == 0){
						catNotToDelete.add(rep.getLong("catId"));
						if(((Boolean)favCat.get("IS_DEFAULT")) == false){
							favCat.set("PRIORITY", priority);
							dobjCat.updateRow(favCat);
							priority++;
						}
					}
					// Every report named in the layout survives the NOT_IN delete below.
					repNotToDelete.add(rep.getLong("id"));
					Criteria repRow = new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"),
							rep.getLong("id"), QueryConstants.EQUAL);
					Row favReport = dobjRep.getRow("ADSMyFavReports",repRow);
					if(favReport == null){
						throw new Exception("Report not found in MyFavReports.saveLayout");
					}
					// The report may move to another category; stored priority is position+1, so
					// the first report in a category gets 1.
					favReport.set("CATEGORY_ID", rep.getLong("catId"));
					favReport.set("DISPLAY_NAME", rep.get("name"));
					favReport.set("PRIORITY", rep.getLong("priority")+1);
					favReport.set("REPORT_URL", (String)rep.get("url"));
					favReport.set("PRODUCT_ID", rep.getLong("productId"));
					dobjRep.updateRow(favReport);
				}
				// Left join from categories to reports, filtered to every other login, so their
				// report ids can be added to the keep list.
				List joinCatAndRep = new ArrayList();
				joinCatAndRep.add("ADSMyFavCategory");
				joinCatAndRep.add("ADSMyFavReports");
				DataObject myFavDO = null;
				boolean[] isLeftJoins = new boolean[joinCatAndRep.size()];
				Arrays.fill(isLeftJoins, true);
				// Reports of other users are kept
				myFavDO = CommonUtil.getPersistence().get(QueryConstructor.get(joinCatAndRep, isLeftJoins,new Criteria(Column
						.getColumn("ADSMyFavCategory", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(),
						QueryConstants.NOT_EQUAL)));
				// Needed because the report delete below has no login filter; without these ids it
				// would remove other users' favourites.
				Iterator<Row> myFavIterator = myFavDO.getRows("ADSMyFavReports");
				while(myFavIterator.hasNext()){
					Row repRow = myFavIterator.next();
					repNotToDelete.add((Long)repRow.get("FAV_REP_ID"));
				}
				// Reports of other products that are not reachable are kept
				myFavDO = CommonUtil.getPersistence().get("ADSMyFavReports",new Criteria(Column.getColumn("ADSMyFavReports",
						"PRODUCT_ID"), CommonUtil.getProductId(),QueryConstants.NOT_EQUAL));
				myFavIterator = myFavDO.getRows("ADSMyFavReports");
				while(myFavIterator.hasNext()){
					Row repRow = myFavIterator.next();
					if(CommonUtil.getProductURL((Long)repRow.get("PRODUCT_ID")) == null){
						repNotToDelete.add((Long)repRow.get("FAV_REP_ID"));
						catNotToDelete.add((Long)repRow.get("CATEGORY_ID"));
					}
				}
				
				// Deletes every report row not in the keep list. In effect this removes those of
				// the current user's reports that were dropped from the layout.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMyFavReports", "FAV_REP_ID"),repNotToDelete.
						toArray(new Long[repNotToDelete.size()]), QueryConstants.NOT_IN));
				// Writes the held report and category changes after the report delete.
				CommonUtil.getPersistence().update(dobjRep);
				CommonUtil.getPersistence().update(dobjCat);
				// Deletes the user's non-default categories that were not kept; default categories
				// are never deleted here.
				CommonUtil.getPersistence().delete(selCriLogin.and(new Criteria(Column.getColumn("ADSMyFavCategory","IS_DEFAULT"),
						false,QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ADSMyFavCategory", "CATEGORY_ID"),catNotToDelete.
						toArray(new Long[catNotToDelete.size()]), QueryConstants.NOT_IN)));

				DBSynchronizer.syncWithSubscribers();
			}
		}
		
		
		
		/**
		 * Adds the report to the category.
		 * @param json
		 * @throws Exception
		 */
		public static void addReport(JSONObject json) throws Exception{
			// Overwritten by getMaximumPriority below; for a category without reports it becomes
			// 1.
			Long priority = (long) 0;
			Long favReportId = (long) 0;
			Long loginId = (long) 0;
			JSONObject param = new JSONObject();
			// The category is matched by name and login. If none matches, nothing is added, no
			// exception is raised and no sync happens.
			Criteria cri = new Criteria(Column.getColumn("ADSMyFavCategory", "CATEGORY_NAME"),
					json.get("Category") , QueryConstants.EQUAL);
			if(json.has("LoginId")){
				// LoginId must be held in the JSON as a Long; any other type fails this cast.
				loginId = (Long) json.get("LoginId");
			}else{
				loginId = AuthUtil.getUserCredential().getLoginId();
			}
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMyFavCategory", cri.and(new Criteria(Column.getColumn("ADSMyFavCategory",
					"LOGIN_ID"), loginId, QueryConstants.EQUAL)));
			if(!dataObj.isEmpty()){
				Row catRow = dataObj.getRow("ADSMyFavCategory");
				// MAX(PRIORITY) of the category's reports, plus one, places the new report last;
				// for example, reports at 1..3 give 4.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMyFavReports"));
				sq.addSelectColumn(Column.getColumn("ADSMyFavReports", "PRIORITY").maximum());
				Criteria crPriority = new Criteria(Column.getColumn("ADSMyFavReports", "CATEGORY_ID"), catRow.get("CATEGORY_ID"),
						QueryConstants.EQUAL);
				sq.setCriteria(crPriority);
				priority = getMaximumPriority(sq);
				DataObject myFavReportDO = CommonUtil.getPersistence().constructDataObject();
				Row favReport = new Row("ADSMyFavReports");
				favReport.set("CATEGORY_ID", catRow.get("CATEGORY_ID"));
				favReport.set("DISPLAY_NAME", json.get("ReportName"));
				favReport.set("PRODUCT_ID", CommonUtil.getProductId());
				favReport.set("PRIORITY", priority);
				favReport.set("REPORT_URL", json.get("ReportType"));
				myFavReportDO.addRow(favReport);
				// Param is required. Its "exclude" array is removed so it is not stored as a
				// parameter itself; listed names are stored with IS_EXCLUDED true, and
				// getDataSource leaves those out of the page data.
				param = json.getJSONObject("Param");
				JSONArray excludedParams = (JSONArray) param.remove("exclude");
				Iterator keys = param.keys();
				while(keys.hasNext()){
					String key = (String) keys.next();
					Row favReportParam = new Row("ADSMyFavReportParams");
					favReportParam.set("FAV_REP_ID", favReport.get("FAV_REP_ID"));
					favReportParam.set("PARAM_NAME", key);
					// Each parameter value must be a String; any other type fails this cast.
					favReportParam.set("PARAM_VALUE", (String) param.get(key));
					String paramName = key;
					if(excludedParams != null){
						for(int i=0; i<excludedParams.length(); i++){
							if(paramName.equals(excludedParams.getString(i))){
								favReportParam.set("IS_EXCLUDED", true);
								break;
							}
						}
					}
					myFavReportDO.addRow(favReportParam);
				}
				// The report and its parameters are added together in one DataObject.
				CommonUtil.getPersistence().add(myFavReportDO);
				//Call the Post Method over here to call the user Implementation
				
				String className = "com.calvodex.ads.fw.reports.favourites.MyFavReportsImpl";
				// The class defaults to MyFavReportsImpl; a MY_FAV_REPORT_IMPL_CLASS row in
				// ADSProductParams for this product overrides it.
				String tableName = "ADSProductParams";
				Criteria crMyFav = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
				crMyFav = crMyFav.and(new Criteria(Column.getColumn(tableName, "PARAM_NAME"),"MY_FAV_REPORT_IMPL_CLASS" , QueryConstants.EQUAL));
				DataObject dobjMyFavRep = CommonUtil.getPersistence().get(tableName,crMyFav);
				if(!dobjMyFavRep.isEmpty()){
					 className = (String) dobjMyFavRep.getRow(tableName).get("PARAM_VALUE");
				}
				// The class is loaded by name and must implement MyFavReports with a public
				// no-argument constructor. A failure here throws after the rows above are already
				// stored.
				Class<?> cc = Class.forName(className);
				MyFavReports adsrh = (MyFavReports) cc.newInstance();
				favReportId = (Long) favReport.get("FAV_REP_ID");
				adsrh.postAddReport(favReportId);
				
				DBSynchronizer.syncWithSubscribers();
			}
		}
		
		
		/**
		 * Adds category to the list of categories
		 * @param json
		 * @throws Exception
		 */
		public static void addCategory(JSONObject json) throws Exception{
			// max+1 over all of the login's categories, so a new category is placed last.
			Long priority = (long) 0; 
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
			// LoginId is required; getLong throws if it is missing or not numeric.
			sq.setCriteria(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), json.getLong("LoginId"), QueryConstants.EQUAL));
			sq.addSelectColumn(Column.getColumn("ADSMyFavCategory", "PRIORITY").maximum());
			priority = getMaximumPriority(sq);
			DataObject myFavReportDO = CommonUtil.getPersistence().constructDataObject();
			// IS_DEFAULT is not set here, so the row takes whatever the table supplies.
			Row favCategory = new Row("ADSMyFavCategory");
			favCategory.set("CATEGORY_NAME", json.get("CategoryName"));
			favCategory.set("LOGIN_ID", json.getLong("LoginId"));
			favCategory.set("PRIORITY", priority);
			myFavReportDO.addRow(favCategory);
			CommonUtil.getPersistence().add(myFavReportDO);
			DBSynchronizer.syncWithSubscribers();
		}
		
		
		/**
		 * Gets a list of the categories associated with the reports.
		 * @return
		 */
		public static JSONArray getCategoryList(){
			JSONArray categories = new JSONArray();
			DataObject myFavCatDO = null;
			String catName;
			try {
				// Names are returned in row order. Any error is logged, and the names gathered so
				// far are returned, possibly none.
				myFavCatDO = CommonUtil.getPersistence().get("ADSMyFavCategory",new Criteria(Column.getColumn("ADSMyFavCategory",
				"LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(),QueryConstants.EQUAL));
				Iterator<Row> myFavIterator = myFavCatDO.getRows("ADSMyFavCategory");
				while(myFavIterator.hasNext()){
					Row catRow = myFavIterator.next();
					catName = (String) catRow.get("CATEGORY_NAME");
					categories.put(catName);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING,"Problem getting CategoryList from MyFavReports.getCategoryList");
			}
			return categories;
		}
		
		/**
		 * Gets all the reports with various categories they are associated with.
		 * @return
		 */
		public static JSONObject getDataSource(){
			// Result shape: {"catObj": [category objects], "repObj": [report objects]}. Both keys
			// are put only at the end, so any exception yields an empty object.
			JSONObject datasource = new JSONObject();
			String productURL = "";
			List joinCatAndRep = new ArrayList();
			joinCatAndRep.add("ADSMyFavCategory");
			joinCatAndRep.add("ADSMyFavReports");
			joinCatAndRep.add("ADSMyFavReportParams");
			boolean[] isLeftJoins = new boolean[joinCatAndRep.size()];
			Arrays.fill(isLeftJoins, true);
			try {
				// Renumbers the user's category priorities first, so the rows read below carry the
				// current order.
				setPriority();		
				ArrayList tempCat = new ArrayList();
				ArrayList tempRep = new ArrayList();
				List columnValues = null;
				List categoryColumns = null;
				DataObject myFavDO = null;
				int i=0;
				// One left-joined read of the user's categories, reports and parameters; the loops
				// below filter this in-memory result instead of querying per row.
				myFavDO = CommonUtil.getPersistence().get(QueryConstructor.get(joinCatAndRep, isLeftJoins,new Criteria(Column
						.getColumn("ADSMyFavCategory", "LOGIN_ID"), AuthUtil.getUserCredential().getLoginId(),
						QueryConstants.EQUAL)));
				Iterator<Row> myFavIterator = myFavDO.getRows("ADSMyFavCategory");
				while(myFavIterator.hasNext()){
					JSONObject category = new JSONObject();
					Row catRow =  myFavIterator.next();
					categoryColumns = catRow.getColumns();
					// A category object carries every column of its row under the column name.
					for(i=0;i<categoryColumns.size();i++){
						category.put((String)categoryColumns.get(i), catRow.get((String)categoryColumns.get(i)));
					}
					Criteria cri = new Criteria(Column.getColumn("ADSMyFavReports", "CATEGORY_ID"), catRow.get("CATEGORY_ID"),
							QueryConstants.EQUAL);
					// A category is listed only if it has at least one report row of any product.
					// A category whose reports are all skipped below is still listed.
					DataObject doFavCat = CommonUtil.getPersistence().get("ADSMyFavReports", cri);
					if(!doFavCat.isEmpty()){
						tempCat.add(category);
					}
					Iterator<Row> myFavRepIterator = myFavDO.getRows("ADSMyFavReports",cri);
					while(myFavRepIterator.hasNext()){
						JSONObject report = new JSONObject();
						JSONObject param = new JSONObject();
						Row repRow = myFavRepIterator.next();
						columnValues = repRow.getColumns();
						// Reports of another product appear only when that product has a URL; the
						// others are skipped.
						if(!repRow.get("PRODUCT_ID").equals(CommonUtil.getProductId())){
							if(CommonUtil.getProductURL((Long)repRow.get("PRODUCT_ID")) == null){
								continue;
							}
						}
						for(i=0; i<columnValues.size(); i++){
							// REPORT_URL is made absolute when the product has a URL: base "B" and
							// stored "x.do" give "B/x.do"; with no URL the stored value is used as
							// is.
							if(columnValues.get(i).equals("REPORT_URL")){
								productURL = CommonUtil.getProductURL((Long)repRow.get("PRODUCT_ID"));
								if(productURL == null){
									productURL = "";
								}else{
									productURL += "/";
								}
								report.put((String)columnValues.get(i), productURL + repRow.get("REPORT_URL"));
							}else{
								report.put((String)columnValues.get(i), repRow.get((String)columnValues.get(i)));
							}
						}
						report.put("productName", CommonUtil.getProductName(String.valueOf(repRow.get("PRODUCT_ID"))));
						// Sent as a string "true" or "false", not as a JSON boolean.
						report.put("isIntegrated", String.valueOf(CommonUtil.isProductIntegrated((Long) repRow.get("PRODUCT_ID"))));
						// Only parameters whose IS_EXCLUDED is false are sent.
						Criteria criParam = new Criteria(Column.getColumn("ADSMyFavReportParams", "IS_EXCLUDED"), false, QueryConstants.EQUAL);
						Iterator<Row> myFavRepParmIterator = myFavDO.getRows("ADSMyFavReportParams" ,criParam.
								and(new Criteria(Column.getColumn("ADSMyFavReportParams", "FAV_REP_ID"),(Long) repRow.get("FAV_REP_ID"),
										QueryConstants.EQUAL)));
						while(myFavRepParmIterator.hasNext()){
							Row reportParam = myFavRepParmIterator.next();
							param.put((String)reportParam.get("PARAM_NAME"), (String)reportParam.get("PARAM_VALUE"));
						}
						// favRepId is added to the parameter object so the client can refer to
						// this favourite.
						param.put("favRepId", (Long) repRow.get("FAV_REP_ID"));
						report.put("param", param);
						tempRep.add(report);
					}
				}
				datasource.put("catObj", tempCat);
				datasource.put("repObj", tempRep);
			} catch (Exception e) {
				logger.log(Level.WARNING,"Problem getting dataSource from MyFavReports.getDataSource");
			}
			return datasource;
		}
		
		/**
		 * Deletes a particular report.
		 * @param reportId
		 * @throws Exception
		 */
		public static void deleteReport(String reportId) throws Exception{
			// Passed to the persistence get below, which joins the three tables and filters across
			// all of them.
			List joinCatAndRep=new ArrayList(); 
			joinCatAndRep.add("ADSMyFavCategory");
			joinCatAndRep.add("ADSMyFavReports");
			joinCatAndRep.add("ADSMyFavReportParams");
			try {
				// Matches the current user's favourite of the current product whose reportId
				// parameter equals reportId.
				Criteria criProduct = new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
				Criteria criReport = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL);
				criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"),reportId , QueryConstants.EQUAL));
				criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL));
				DataObject cvDao = CommonUtil.getPersistence().get(joinCatAndRep, criProduct.and(criReport));
				// If nothing matches, no row is found and the lookup fails; the exception is
				// caught and logged, and nothing is deleted.
				Long favRepId = (Long) cvDao.getFirstRow("ADSMyFavReportParams").get("FAV_REP_ID");
				// Only the first match is deleted, by FAV_REP_ID.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSMyFavReports","FAV_REP_ID"),favRepId,QueryConstants.EQUAL));
			} catch (Exception e) {
				logger.log(Level.WARNING,"Problem deleting Report MyFavReports.deleteReport");
			}
			// Runs whether or not the delete succeeded.
			DBSynchronizer.syncWithSubscribers();
		}
		
		/***
		 * Should Be bookmarked or not bookmarked
		 * @param reportId
		 * @return
		 */
		public static Boolean isBookmarked(String reportId){
			Boolean bookMarked = false;
			List joinCatAndRep = new ArrayList(); 
			joinCatAndRep.add("ADSMyFavCategory");
			joinCatAndRep.add("ADSMyFavReports");
			joinCatAndRep.add("ADSMyFavReportParams");
			try {
				// Same match as deleteReport: current product, current login, reportId parameter
				// equal to reportId.
				Criteria criProduct = new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
				Criteria criReport = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"), reportId, QueryConstants.EQUAL);
				Criteria criReportId = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL);
				DataObject cvDao = CommonUtil.getPersistence().get(joinCatAndRep, criProduct.and(criReport.and(criReportId)
						.and(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),AuthUtil.getUserCredential().
								getLoginId(), QueryConstants.EQUAL))));
				// Any match means bookmarked. A failed lookup leaves false, so an error reads as
				// not bookmarked.
				if(!cvDao.isEmpty()){
					bookMarked = true;
				}else{
					bookMarked = false;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING,"Not able to Check report Status(Bookmark or not) at MyFavReports.isBookmarked");
			}
			
			return bookMarked;
		}
		
		/**
		 * This method used to get the Maximum Priority value for the Favorite Reports .  
		 * 
		 * @param sq
		 * @return Priority value
		 * 
		 */
		private static Long getMaximumPriority(SelectQuery sq) {
			// Returned as 0 if an exception occurs before the result is computed.
			Long priority = (long) 0;
			Long maxc = (long) 0;
			DataSet dataSet = null;
			RelationalAPI relationalAPI;
			Connection connection = null;
			try {
				relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(sq,connection);
				// The query is a single MAX aggregate, so at most one row is read; the last value
				// read wins.
				while(dataSet.next()){
					maxc = (Long) dataSet.getValue(1);
				}
				// MAX is null when no row matches, giving 1; otherwise max+1, so a maximum of 4
				// gives 5.
				if(maxc != null){
					priority = maxc + (long)1;
				}else{
					priority = (long) 1;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING,"Priority cannot be set in  MyFavReports.getMaximumPriority");
			} finally {
				// The data set and connection are closed in separate try blocks, so a failure
				// closing one still lets the other close.
				try {
					if(dataSet != null){
						dataSet.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					if(connection != null){
						connection.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			return priority;
		}
		
		/**
		 * This method will do the renaming of reports
		 * 
		 * @param reportId
		 * @param oldReportName
		 * @param newReportName
		 * @throws Exception
		 */
		public static void renameReport(Long reportId,String oldReportName,String newReportName) throws Exception{
			List joinCatAndRep = new ArrayList(); 
			joinCatAndRep.add("ADSMyFavCategory");
			joinCatAndRep.add("ADSMyFavReports");
			joinCatAndRep.add("ADSMyFavReportParams");
			DataObject cvDao =null;
			// The rename applies only when the stored DISPLAY_NAME equals oldReportName and the
			// favourite belongs to the current login and product.
			try {
				Criteria criProduct = new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
				Criteria criReport = new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"), "reportId", QueryConstants.EQUAL);
				criReport = criReport.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"),reportId, QueryConstants.EQUAL))
									  .and(new Criteria(Column.getColumn("ADSMyFavReports", "DISPLAY_NAME"),oldReportName, QueryConstants.EQUAL))
									  .and(new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL));
				cvDao = CommonUtil.getPersistence().get(joinCatAndRep, criProduct.and(criReport));
				// If nothing matches, the lookup fails and the exception is logged; no rename
				// happens, but the sync below still runs.
				Long favRepId = (Long) cvDao.getFirstRow("ADSMyFavReportParams").get("FAV_REP_ID");
				
				// The report row is reloaded by id so that only ADSMyFavReports is updated.
				cvDao = CommonUtil.getPersistence().get("ADSMyFavReports",new Criteria(Column.getColumn("ADSMyFavReports","FAV_REP_ID"),favRepId,QueryConstants.EQUAL));
				if(!cvDao.isEmpty()){
					Row repRow =  cvDao.getRow("ADSMyFavReports");
					repRow.set("DISPLAY_NAME", newReportName);
					cvDao.updateRow(repRow);
					CommonUtil.getPersistence().update(cvDao);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING,"Problem renaming Report MyFavReports.renameReport");
			}
			DBSynchronizer.syncWithSubscribers();
		}
		
		public static JSONObject getReportDetails(Long reportId) throws Exception{
			//Should Return the Report Name , Category Name , product ID.
			String tableName = "ADSMyFavReports";
			// Empty when no report has this id. A missing category gives a null name; org.json's
			// put with null removes the key, so CATEGORY_NAME is then absent.
			JSONObject json = new JSONObject();
			Criteria crFavRepId = new Criteria(Column.getColumn(tableName, "FAV_REP_ID"), reportId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crFavRepId);
			if(!dataObj.isEmpty()){
				json.put("CATEGORY_NAME", getCategoryName((Long)dataObj.getRow(tableName).get("CATEGORY_ID")));
				json.put("DISPLAY_NAME", (String)dataObj.getRow(tableName).get("DISPLAY_NAME"));
				json.put("PRODUCT_ID",(Long)dataObj.getRow(tableName).get("PRODUCT_ID"));
			}
			return json;
		}
		
		public static JSONObject getCategoryDetails(Long categoryId) throws Exception{
			String tableName = "ADSMyFavCategory";
			// Empty when no category has this id; otherwise holds five fields of the category row.
			JSONObject json = new JSONObject();
			Criteria crFavRepId = new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crFavRepId);
			if(!dataObj.isEmpty()){
				json.put("CATEGORY_NAME", (String)dataObj.getRow(tableName).get("CATEGORY_NAME"));
				json.put("LOGIN_ID",(Long)dataObj.getRow(tableName).get("LOGIN_ID"));
				json.put("CATEGORY_ID",(Long)dataObj.getRow(tableName).get("CATEGORY_ID"));
				json.put("PRIORITY",(Long)dataObj.getRow(tableName).get("PRIORITY"));
				json.put("IS_DEFAULT",(Boolean)dataObj.getRow(tableName).get("IS_DEFAULT"));
			}
			return json;
		}
		
		/**
		 * Updates and returns the same object; FAV_REP_ID is added only when a report matches.
		 */
		public static JSONObject getReportId(JSONObject json) throws Exception{
			String tableName = "ADSMyFavReports";
			Criteria cr = new Criteria(Column.getColumn(tableName, "DISPLAY_NAME"), json.getString("DISPLAY_NAME"), QueryConstants.EQUAL);
			// A null login makes the category lookup ignore the owner, so the first category with
			// that name under any login is used.
			cr = cr.and(new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), getCategoryId(json.getString("CATEGORY_NAME"), null),QueryConstants.EQUAL));
			cr = cr.and(new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), json.getLong("PRODUCT_ID"),QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,cr);
			if(!dataObj.isEmpty()){
				json.put("FAV_REP_ID", (Long)dataObj.getRow(tableName).get("FAV_REP_ID"));
			}
			return json;
		}
		
		/**
		 * Raises the given PRIORITY to the login's max+1 when it is lower, and otherwise keeps it;
		 * with a maximum of 3, PRIORITY 2 becomes 4 and PRIORITY 6 stays 6. The same object is
		 * updated and returned.
		 */
		public static JSONObject setCategoryDetails(JSONObject json) throws Exception{
			String tableName = "ADSMyFavCategory";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "PRIORITY").maximum());
			Criteria selCriLogin = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),
					json.getLong("LOGIN_ID"), QueryConstants.EQUAL);
			sq.setCriteria(selCriLogin);
			long priority = getMaximumPriority(sq);
			if(priority > json.getLong("PRIORITY")){
				json.put("PRIORITY", priority);
			}
			return json;
		}
		
		/**
		 * With a null loginId, categories of every login match. The first matching row is used,
		 * and 0 is returned when none matches.
		 */
		public static Long getCategoryId(String categoryName,Long loginId) throws Exception{
			String tableName = "ADSMyFavCategory";
			Criteria crCategoryName = new Criteria(Column.getColumn(tableName, "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL);
			if(loginId != null){
				crCategoryName = crCategoryName.and(new Criteria(Column.getColumn(tableName, "LOGIN_ID"),loginId, QueryConstants.EQUAL));
			}
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crCategoryName);
			if(!dataObj.isEmpty()){
				return (Long)dataObj.getRow(tableName).get("CATEGORY_ID");
			}
			return (long) 0;
		}
		
		/**
		 * Returns null when no category has this id.
		 */
		public static String getCategoryName(Long categoryId) throws Exception{
			String tableName = "ADSMyFavCategory";
			Criteria crCategoryId = new Criteria(Column.getColumn(tableName, "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crCategoryId);
			if(!dataObj.isEmpty()){
				return (String)dataObj.getRow(tableName).get("CATEGORY_NAME");
			}
			return null;
		}
		
		/***
		 * Deletes all the reports of the given product
		 * @param productId
		 */
		public static void deleteMyFavReports(Long productId){
			try {
				CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"),productId,QueryConstants.EQUAL));
			} catch (Exception e) {
				logger.log(Level.WARNING,"Problem Deleting All Reports on Removing Product");
			}
		}
		
		/**
		 * Sets the priority of the default categories of the current user, followed by the custom categories
		 * @throws Exception
		 */
		public static void setPriority() throws Exception{
			
			// Default categories get 1..n in CATEGORY_ID order; custom ones continue from n+1 in
			// their current PRIORITY order. For example, defaults with ids 5 and 9 get 1 and 2,
			// and customs at priorities 7 and 4 become 4 and 3.
			Criteria selCriLogin = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"),
					AuthUtil.getUserCredential().getLoginId(), QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
			Criteria criDefCat = new Criteria(Column.getColumn("ADSMyFavCategory", "IS_DEFAULT"),true,QueryConstants.EQUAL);
			criDefCat=criDefCat.and(selCriLogin);
			query.setCriteria(criDefCat);
			query.addSelectColumn(Column.getColumn("ADSMyFavCategory", "*"));
			query.addSortColumn(new SortColumn("ADSMyFavCategory","CATEGORY_ID",true));
			// Reads and writes go through getPersistenceLite, and no sync follows.
			DataObject dobjCat= CommonUtil.getPersistenceLite().get(query); 
			Long defPriority = (long)1;
			Iterator<Row> myFavIterator = dobjCat.getRows("ADSMyFavCategory");
			while(myFavIterator.hasNext()){
				Row favCat=myFavIterator.next();
				favCat.set("PRIORITY", defPriority);
				dobjCat.updateRow(favCat);
				defPriority++;
			}	
			CommonUtil.getPersistenceLite().update(dobjCat);
			
		
				//reorder for custom
			query = new SelectQueryImpl(Table.getTable("ADSMyFavCategory"));
			criDefCat = new Criteria(Column.getColumn("ADSMyFavCategory", "IS_DEFAULT"),false,QueryConstants.EQUAL);
			criDefCat=criDefCat.and(selCriLogin);
			query.setCriteria(criDefCat);
			query.addSelectColumn(Column.getColumn("ADSMyFavCategory", "*"));
			// Sorting by the old priority keeps the custom order the user chose while closing gaps
			// and moving it after the defaults.
			query.addSortColumn(new SortColumn("ADSMyFavCategory","PRIORITY",true));
			dobjCat= CommonUtil.getPersistenceLite().get(query); 
			myFavIterator = dobjCat.getRows("ADSMyFavCategory");
			while(myFavIterator.hasNext()){
				Row favCat=myFavIterator.next();
				favCat.set("PRIORITY", defPriority);
				dobjCat.updateRow(favCat);
				defPriority++;
			}	
			CommonUtil.getPersistenceLite().update(dobjCat);
		}
		
		/**
		 * Fetching the favReportId with the given product id and report id
		 * If product Id is not assigned then it takes the current product Id.
		 * @param reportId
		 * @param productId
		 * @param loginId
		 * @return
		 * @throws Exception
		 */
		
		public static Long getFavRepId(Long reportId,Long productId,Long loginId) throws Exception{
			// A null productId or loginId falls back to the current product or login.
			productId = productId==null ? CommonUtil.getProductId() : productId; 
			loginId = loginId==null ? AuthUtil.getUserCredential().getLoginId() : loginId; 
			List joinCatAndRep = new ArrayList();
			joinCatAndRep.add("ADSMyFavCategory");
			joinCatAndRep.add("ADSMyFavReports");
			joinCatAndRep.add("ADSMyFavReportParams");
			boolean[] isLeftJoins = new boolean[joinCatAndRep.size()];
			Arrays.fill(isLeftJoins, true);
			Criteria criParam = new Criteria(Column.getColumn("ADSMyFavCategory", "LOGIN_ID"), loginId , QueryConstants.EQUAL);
			criParam = criParam.and(new Criteria(Column.getColumn("ADSMyFavReports", "PRODUCT_ID"),productId, QueryConstants.EQUAL));
			criParam = criParam.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_NAME"),"reportId", QueryConstants.EQUAL));
			criParam = criParam.and(new Criteria(Column.getColumn("ADSMyFavReportParams", "PARAM_VALUE"),reportId, QueryConstants.EQUAL));
			DataObject cvDao = CommonUtil.getPersistence().get(QueryConstructor.get(joinCatAndRep, isLeftJoins,criParam));
			// Returns null when nothing matches; otherwise the first match's FAV_REP_ID.
			Long favRepId = cvDao.size("ADSMyFavReportParams") > 0 ? (Long) cvDao.getFirstRow("ADSMyFavReportParams").get("FAV_REP_ID") : null;
			return favRepId ; 
		}
		
		/**
		 * Returns every parameter of the favourite, including excluded ones, as name-to-string
		 * pairs; the object is empty when there are none.
		 */
		public static JSONObject getParamDetails(Long favRepId) throws Exception{
			JSONObject jsonParams =  new JSONObject(); 
			String tableName = "ADSMyFavReportParams";
			Criteria criParam = new Criteria(Column.getColumn(tableName, "FAV_REP_ID"), favRepId, QueryConstants.EQUAL);
			DataObject dataObj =  CommonUtil.getPersistence().get(tableName,criParam);
			Iterator<Row> myFavRepParmIterator = dataObj.getRows(tableName,criParam); 
			while(myFavRepParmIterator.hasNext()){
				Row reportParam = myFavRepParmIterator.next();
				jsonParams.put((String)reportParam.get("PARAM_NAME"), (String)reportParam.get("PARAM_VALUE"));
			}
			return jsonParams ; 
		}

		
}

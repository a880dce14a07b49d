/*
 * Stores and serves per-user report menus kept in three linked tables: ADSReportTabs,
 * ADSReportCategories (a category tree per tab, linked by parent ids) and ADSReports (report
 * entries tied to a category). Report lists come from products over a REST call.
 * constructReportsList walks them into category rows plus flat report records, and addReportsToDB
 * writes those records. On the reading side the tables are joined back, and
 * getLHSMenuFromReportsList rebuilds the nested menu by climbing parent ids. Several methods share
 * the static reportProducts list, and most methods log their exceptions and return a default such
 * as 0L, null, false or an empty JSON value.
 */
package com.calvodex.ads.fw.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductComponentUtil;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Filled once by getReportProducts when the class is initialised, so it reflects ADSReportTabs
	 * as it stood then; no method here reassigns it. isReportsEnabled and updateCustomView read it
	 * to recognise the default product tab names.
	 */
	public static ArrayList<String> reportProducts = getReportProducts();
	
	/**
	 * Method to get the report products
	 * @return
	 */
	public static ArrayList<String> getReportProducts() {
		// Collects distinct, non-null TAB_NAME values in ascending PRIORITY_ID order from the rows
		// matched by the LOGIN_ID criterion with a null value. If the query fails, the names
		// gathered so far, possibly none, are returned.
		ArrayList<String> products = new ArrayList<String>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSReportTabs"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.addSortColumn(new SortColumn("ADSReportTabs","PRIORITY_ID", true));
			selectQuery.setCriteria(new Criteria(new Column("ADSReportTabs", "LOGIN_ID"), null, 2));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator it;
			it = dataObject.getRows("ADSReportTabs");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				String tabName = (String) r.get("TAB_NAME");
				// contains keeps each name once even when several rows share it, so the name keeps
				// the position of its first row in priority order.
				if((tabName != null) && !products.contains(tabName)) {
					products.add(tabName);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getReportProducts", e);
		}
		return products;
	}
	
	/**
	 * Method to check if reports is enabled for any of the products that are active
	 * @return
	 */
	public static boolean isReportsEnabled() {
		// Makes two checks. If any name in reportProducts belongs to an integrated product, it
		// returns true at once; otherwise the join below looks for a primary, enabled product that
		// has a matching report tab row. Failures are logged at INFO level and give false.
		boolean isEnabled = false;
		try {
			for(String productName: reportProducts) {
				if(CommonUtil.isProductIntegrated("DISPLAY_NAME", productName)) {
					return true;
				}
			}
			SelectQuery select = new SelectQueryImpl(new Table("ADSProducts"));
			select.addSelectColumn(Column.getColumn(null, "*"));
			// Products are matched to tabs by DISPLAY_NAME = TAB_NAME, so a product counts only
			// when a tab row carries its display name.
			select.addJoin(new Join("ADSProducts", "ADSReportTabs", new String[] {"DISPLAY_NAME"}, new String[] {"TAB_NAME"}, Join.INNER_JOIN));
			Criteria cri = new Criteria(Column.getColumn("ADSProducts", "IS_PRIMARY_PRODUCT"), true, 2);
			cri = cri.and(new Criteria(Column.getColumn("ADSProducts","IS_ENABLED"), true, 2));
			cri = cri.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), null, 2));
			select.setCriteria(cri);
			DataObject dataObject = CommonUtil.getPersistence().get(select);
			// Any row at all is enough; the rows themselves are not read.
			if(!dataObject.isEmpty()) {
				isEnabled = true;
			}
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception in ReportsHandler.isReportsEnabled:", e);
		}
		return isEnabled;
	}
	
	/**
	 * Method to get the enabled and non enabled products
	 * 
	 * @param products
	 * @return
	 */
	public static JSONObject getProductsStatus(JSONArray products, Boolean isReload) {
		// Sorts the given display names into two arrays. A product is skipped entirely when
		// IS_ENABLED is present and false, or when IS_PRIMARY_PRODUCT is present and false and the
		// product is not integrated. Kept products get PRIORITY_ID, and in the non-enabled list
		// also TAB_ID, equal to their 1-based position in the input, so the third name gets 3. If
		// an exception escapes the loop, the returned object has neither key.
		JSONObject status = new JSONObject();
		JSONArray reportsEnabledProducts = new JSONArray();
		JSONArray nonReportsEnabledProducts = new JSONArray();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(); 
			for (int i = 0; i < products.length(); i++) {
				String productDisplayName = products.optString(i, null);
				JSONObject productDetails = CommonUtil.getADSProductDetails("DISPLAY_NAME", productDisplayName);
				String productName = productDetails.optString("PRODUCT_NAME", null);
				if(!productDetails.has("IS_ENABLED") || productDetails.getBoolean("IS_ENABLED")) { 
					if(!productDetails.has("IS_PRIMARY_PRODUCT") || productDetails.getBoolean("IS_PRIMARY_PRODUCT") || CommonUtil.isProductIntegrated(productName)) {
						Long productId = productDetails.getLong("PRODUCT_ID");
						Long supportedVersion = CommonUtil.getSupportedVersion(productId, "REPORTS_CUSTOMIZATION");
						productDetails.put("TAB_NAME", productDetails.optString("DISPLAY_NAME", null));
						productDetails.put("PRIORITY_ID", i+1);
						productDetails.put("SUPPORTED_VERSION", supportedVersion);
						// The value from CommonUtil.getDownloadUrl is used as a key into the
						// resource bundle, so the stored URL is the bundle's text for that key.
						productDetails.put("DOWNLOAD_URL", rb.getString(CommonUtil.getDownloadUrl(productDetails.optString("TAG_NAME", null))));
						productDetails.put("SERVICEPACK_URL", CommonUtil.getServicePackUrl(productDetails.getLong("PRODUCT_ID")));
						// There are three outcomes. A product that is not activated goes to the
						// non-enabled list with a TRY_NOW_URL. An activated, integrated product is
						// tested for a registered GET_URI_RESPONSE API. An activated product that
						// is not integrated goes to the non-enabled list with IS_INTEGRATED false.
						if(!CommonUtil.isProductActivated(productId)) {
							productDetails.put("TAB_ID", i+1);
							productDetails.put("IS_ACTIVATED", false);
							productDetails.put("TRY_NOW_URL", "/Promotion.do?pName="+productDisplayName);
							nonReportsEnabledProducts.put(productDetails);
						} else if(CommonUtil.isProductIntegrated(productName)) {
							productDetails.put("IS_INTEGRATED", true);
							productDetails.put("IS_ACTIVATED", true);
							try {
								// Only whether this lookup throws matters; its result is
								// discarded. Success files the product as reports-enabled.
								RestAPIUtil.getAPIId(productId,"GET_URI_RESPONSE");
								reportsEnabledProducts.put(productDetails);
							} catch(Exception e) {
								try {
									JSONObject versionDetails = VersionManager.getProductVersion(productId);
									// When the installed build is at least the supported version,
									// the missing API may only need a sync. Example: with
									// supported 5000 and build 5100, the first call runs
									// DBSynchronizer and restarts the whole method with isReload
									// true. If the lookup still fails on that pass, the product is
									// filed as non-enabled instead of syncing again, so the
									// recursion goes at most one level deep.
									if(versionDetails.has("BUILD_NUMBER") && versionDetails.getLong("BUILD_NUMBER") >= (supportedVersion)) {
										if(isReload) {
											productDetails.put("TAB_ID", i+1);
											nonReportsEnabledProducts.put(productDetails);
										}
										else {
											logger.log(Level.INFO, "Calling Synchronizer for " + productName );
											DBSynchronizer synchronizer = new DBSynchronizer();
											synchronizer.synchronize(true);
											// The recursive result replaces everything built so
											// far in this call, so both arrays are rebuilt from
											// scratch after the sync.
											return getProductsStatus(products, true);
										}
									} else {
										// A missing BUILD_NUMBER or an older build lands here.
										productDetails.put("TAB_ID", i+1);
										nonReportsEnabledProducts.put(productDetails);
									}
								} catch(Exception e1) {
									// If the version details cannot be read, the product is still
									// filed as non-enabled rather than dropped.
									productDetails.put("TAB_ID", i+1);
									nonReportsEnabledProducts.put(productDetails);
									logger.log(Level.INFO, "Exception in ReportsHandler finding version details:"+e1.getMessage());
								}
								logger.log(Level.INFO, "Exception in ReportsHandler.getProductStatus():"+e.getMessage());
							}
						} else {
						    productDetails.put("TAB_ID", i+1);
							productDetails.put("IS_INTEGRATED", false);
							productDetails.put("IS_ACTIVATED", true);
							nonReportsEnabledProducts.put(productDetails);
						}
					}
				}
			}
			status.put("REPORTS_ENABLED_PRODUCTS", reportsEnabledProducts);
			status.put("NON_REPORTS_ENABLED_PRODUCTS", nonReportsEnabledProducts);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getProductStatus", e);
		}
		return status;
	}
	
	/**
	 * Adds a new report tab
	 * @param loginId ID of the user who creates the report tab
	 * @param tabName Name of the new report tab
	 * @return Unique identifier of the new report tab
	 */
	
	public static Long addProductTabEntry(Long loginId, String tabName, Long priorityId) {
		// Appends one ADSReportTabs row as a non-customizable, enabled tab owned by loginId;
		// populateReports calls it only after a non-empty report list arrives. Returns 0L when
		// anything fails.
		Long tabId = 0L;
		try {
			// A null criteria fetches the table's rows into this DataObject; only the new row is
			// added to it before the update.
			DataObject newTab = CommonUtil.getPersistence().get("ADSReportTabs", (Criteria)null);
			Row row = new Row("ADSReportTabs");
			row.set("LOGIN_ID", loginId);
			row.set("TAB_NAME", tabName);
			row.set("IS_CUSTOMIZABLE", false);
			row.set("IS_ENABLED", true);
			row.set("PRIORITY_ID", priorityId);
			newTab.addRow(row);
			CommonUtil.getPersistence().update(newTab);
			// TAB_ID is read back after the update, so callers receive the value filled in by
			// persistence; addReportsToDB and the category rows key on it.
			tabId = (Long) row.get("TAB_ID");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in createNewView", e);
		}
		return tabId;
	}
	
	/**
	 * Method to get default tab id
	 * @param loginId loginId of user
	 * @param tabName tabName
	 * @return
	 */
	public static Long getDefaultTabId(Long loginId, String tabName) {
		// Prefers the user's own tab with this name. If none is found, it falls back to the lowest
		// TAB_ID among all tabs with that name. Example: the user has no such tab and tabs 7 and 3
		// carry the name, so 3 is returned. 0L comes back on failure.
		Long tabId = 0L;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL);
			Criteria criteria2 = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria2);
			if (!dataObj.isEmpty()) {
				tabId = (Long) dataObj.getFirstValue("ADSReportTabs", "TAB_ID");
			}
			// Zero is the value left by the initialiser when the first lookup found no row.
			if(tabId == 0) {
				dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
				// Sorting ascending by TAB_ID makes getFirstValue pick the smallest id.
				dataObj.sortRows("ADSReportTabs", new SortColumn[] { new SortColumn(new Column("ADSReportTabs", "TAB_ID"), true) });
				tabId = (Long) dataObj.getFirstValue("ADSReportTabs", "TAB_ID");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getDefaultTabId", e);
		}
		return tabId;
	}
	
	/**
	 * Method to populate list of reports from a product by calling REST API
	 * @param loginId loginId of the LoginId of the current user
	 * @param products List of products
	 * @param locale Locale
	 * @param selectedProdComp ProductComponent
	 * @return
	 */
	public static JSONArray populateReports(Long loginId, JSONArray products, String locale, Long selectedProdComp) {
		// Builds one status entry per product that the user has no tab for yet; products that
		// already have a tab are skipped and get no entry. Each product is handled in its own try,
		// so one failure does not stop the rest.
		JSONArray status = new JSONArray();
		for (int i = 0; i < products.length(); i++) {
			try {
				JSONObject product = products.getJSONObject(i);
				Long productId = product.getLong("PRODUCT_ID");
				String tabName = product.optString("TAB_NAME", null);
				Long priorityId = product.getLong("PRIORITY_ID");
				// The tab row is created only after a non-empty list arrives, so a product that
				// fails here has no tab and is tried again on the next call.
				if (!isReportsPopulated(loginId, tabName)) {
					JSONObject productStatus = new JSONObject();
					productStatus.put("PRODUCT_NAME", product.optString("PRODUCT_NAME", null));
					productStatus.put("DISPLAY_NAME", product.optString("DISPLAY_NAME", null));
					try {
						// Checked first, so a product without a registered GET_URI_RESPONSE API
						// fails before any REST call or database write.
						RestAPIUtil.getAPIId(productId,"GET_URI_RESPONSE");
						JSONArray reportsList = getReportsListFromProduct(productId, locale, selectedProdComp);
						if (reportsList != null && reportsList.length() != 0) {
							Long tabId = addProductTabEntry(loginId, tabName, priorityId);
							JSONArray toBeSavedList = new JSONArray();
							// Starts at category 0 with no parent. saveAll stores every report as
							// selected, and saveNativeCategory creates category rows for each
							// nested LIST.
							constructReportsList(reportsList, toBeSavedList, 0L, null, productId, tabId, true, true);
							addReportsToDB(toBeSavedList, tabId);
							productStatus.put("STATUS", "success");
						} else {
							// An empty or null list is turned into error code 00000008 so it takes
							// the same path as REST failures and gets the user_not_authorized
							// message below.
							throw new Exception(new JSONObject().put("ERROR_CODE", "00000008").toString());
						}
					} catch (Exception e) {
						// Relies on the exception message being JSON text, which
						// getReportsListFromProduct and the throw above provide. A non-JSON
						// message makes this constructor throw; the product then gets no status
						// entry and the outer catch logs it.
						JSONObject errorMessage = new JSONObject(e.getMessage());
						// Codes 00000003 and 00000004 map to no_user_found, 00000008 to
						// user_not_authorized and 00000006 to unsupported_version; any other code
						// keeps the message without a STATUS_MESSAGE.
						if (errorMessage.get("ERROR_CODE").equals("00000004") || errorMessage.get("ERROR_CODE").equals("00000003")) {
							errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.no_user_found");
						}
						if (errorMessage.get("ERROR_CODE").equals("00000008")) {
                            errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.user_not_authorized");
						}
						if (errorMessage.get("ERROR_CODE").equals("00000006")) {
                            errorMessage.put("STATUS_MESSAGE", "ads.reports.viewreports.unsupported_version");
						}
						productStatus.put("STATUS", "failure");
						productStatus.put("MESSAGE", errorMessage);
						logger.log(Level.INFO, "Exception in ReportsHandler.populateReports():" + e.getMessage());
					}
					status.put(productStatus);
				}
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Exception in populateReports", e);
			}
		}
		return status;
	}
	
	/**
	 * Adds the reports list to the DB
	 * @param reportData data in form of list that contains all the reports of a product
	 * @param tabId TabId of the report
	 */
	public static void addReportsToDB(JSONArray reportData, Long tabId) {
		// Replaces the reports of a tab: first deletes every ADSReports row reached through a
		// category of tabId, then inserts one row per entry of reportData. A failure midway stops
		// the loop after the delete has run, so only the reports inserted before it remain.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSReports");
			// The delete reaches ADSReports through the two joins, so only reports whose
			// CATEGORY_ID points at a category row of this tab are removed.
			deleteQuery.addJoin(new Join("ADSReports","ADSReportCategories",new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
			deleteQuery.addJoin(new Join("ADSReportCategories", "ADSReportTabs",new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.INNER_JOIN));
			deleteQuery.setCriteria(criteria);
			CommonUtil.getPersistence().delete(deleteQuery);
			for (int i = 0; i < reportData.length(); i++) {
				JSONObject report = reportData.getJSONObject(i);
				// The table is fetched and updated once per report, so each row is written
				// separately.
				DataObject dataObj = CommonUtil.getPersistence().get("ADSReports", (Criteria)null);
				Row row = new Row("ADSReports");
				List<String> columns = row.getColumns();
				// Only keys that are ADSReports column names are copied, and other keys are
				// ignored. Each value travels as its string form and MetaDataUtil.convert turns it
				// into the column's type, so a Long 17 passes through as "17".
				for(String column: columns) {
					if(report.has(column)) {
						row.set(column, MetaDataUtil.convert(report.optString(column, null), row.getColumnType(column)));
					}
				}
				dataObj.addRow(row);
				if(!dataObj.isEmpty()) {
					CommonUtil.getPersistence().update(dataObj);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in addReportsToDB", e);
		}
	}
	
	/**
	 * Adds a category to DB
	 * @param categoryDetails category details
	 * @param tabId TabId of the category
	 * @param parentId parent category id
	 * @param categoryName category name
	 * @return
	 */
	public static Long addCategoryToDB(JSONObject categoryDetails, Long tabId, Long parentId, String categoryName) {
		// Returns the id of the category with this tab, parent and name, and creates one only if
		// none exists, so walking the same tree again reuses rows instead of duplicating them.
		// Returns 0L on failure, which constructReportsList then uses as the category id of the
		// reports below.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tabId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportCategories", "PARENT_CATEGORY_ID"), parentId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportCategories", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSReportCategories");
				// String.valueOf followed by parseLong accepts whatever numeric type the row holds
				// for CATEGORY_ID.
				return Long.parseLong(String.valueOf(r.get("CATEGORY_ID")));
			}
			Row row = new Row("ADSReportCategories");
			List<String> columns = row.getColumns();
			// Copies only the details keys that are ADSReportCategories columns, converting each
			// string form to the column type.
			for(String column: columns) {
				if(categoryDetails.has(column)) {
					if(column.equals("PARENT_CATEGORY_ID") && categoryDetails.get(column)==null) {
						continue;
					}
					row.set(column, MetaDataUtil.convert(categoryDetails.optString(column, null), row.getColumnType(column)));
				}
			}
			dataObj.addRow(row);
			CommonUtil.getPersistence().add(dataObj);
			// CATEGORY_ID is read from the row after the add, so the id filled in by persistence
			// is returned.
			return Long.parseLong(String.valueOf(row.get("CATEGORY_ID")));
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in addCategoryToDB", e);
		}
		return 0L;
	}
	
	/**
	 * Constructs list of categories by parsing through JSONArray 
	 * @param reportsList Reports list of a product from which categories has to be extracted
	 * @param toBeSavedReports List of reports which has to be saved
	 * @param categoryId category id of each individual report
	 * @param parentId parent id of the categories
	 * @param productId product id of the reports whose categories has to be extracted
	 * @param tabId TabId of the reports
	 * @param saveAll checks whether all the reports has to be saved
	 * @param saveNativeCategory checks whether the categories has to be saved
	 */
	private static void constructReportsList(JSONArray reportsList, JSONArray toBeSavedReports, Long categoryId, Long parentId, Long productId, Long tabId, boolean saveAll, boolean saveNativeCategory) {
		// Walks a nested report tree depth first. Entries with REPORT_ID become flat records in
		// toBeSavedReports that carry the current categoryId; entries with LIST are categories and
		// are descended into. With saveNativeCategory, each category is stored through
		// addCategoryToDB and becomes both the category and the parent for its children; without
		// it, nested reports keep the categoryId passed in. levelCategoryId remembers this level's
		// category so it can be restored after each child.
		JSONObject adscategories = new JSONObject();
		Long levelCategoryId = categoryId;
		for (int i = 0; i < reportsList.length(); i++) {
			try {
				JSONObject reportData = reportsList.getJSONObject(i);
				if (reportData.has("REPORT_ID")) {
					JSONObject reports = new JSONObject();
					reports.put("REPORT_ID", reportData.get("REPORT_ID"));
					reports.put("REPORT_NAME", reportData.get("NAME"));
					// ROUTE wins over ROUTE_NAME; if neither is present, get throws and the catch
					// below skips this entry.
					reports.put("ROUTE_NAME", reportData.has("ROUTE") ? reportData.get("ROUTE") : reportData.get("ROUTE_NAME"));
					// In org.json, putting null removes the key, so a missing REPORT_URL leaves no
					// REPORT_URL in the record.
					reports.put("REPORT_URL", reportData.has("REPORT_URL") ? reportData.get("REPORT_URL") : null);
					reports.put("CATEGORY_ID", categoryId);
					// An explicit IS_SELECTED is kept. Otherwise saveAll marks the report
					// selected, and with saveAll false the record has no IS_SELECTED.
					if(reportData.has("IS_SELECTED")) {
						reports.put("IS_SELECTED", reportData.get("IS_SELECTED"));
					} else if(saveAll) {
						reports.put("IS_SELECTED", true);
					}
					if(reportData.has("PRODUCT_ID")) {
						reports.put("PRODUCT_ID", reportData.get("PRODUCT_ID"));
					}
					else
					{
						reports.put("PRODUCT_ID", productId);
					}
					if(reportData.has("MENU_ID")) {
						reports.put("MENU_ID", reportData.get("MENU_ID"));
					}
					if(reportData.has("UNIQUE_ID")) {
						reports.put("UNIQUE_ID", reportData.get("UNIQUE_ID"));
					}
					toBeSavedReports.put(reports);
				} else if (reportData.has("LIST")) {
					if(saveNativeCategory) {
						adscategories.put("CATEGORY_NAME", reportData.optString("NAME", null));
						adscategories.put("PARENT_CATEGORY_ID", parentId);
						adscategories.put("TAB_ID", tabId);
						// Example: at the top level (categoryId 0, parentId null), an entry named
						// Users returns id 12. Its children are walked with categoryId 12 and
						// parentId 12, so their reports carry CATEGORY_ID 12 and any subcategories
						// hang under 12.
						categoryId = addCategoryToDB(adscategories, tabId, parentId, reportData.optString("NAME", null));
						parentId = categoryId;
					}
					constructReportsList(reportData.getJSONArray("LIST"), toBeSavedReports, categoryId, parentId, productId, tabId, saveAll, saveNativeCategory);
					// Restores this level's state before the next sibling. parentId becomes the
					// stored parent of the category just handled, which is this level's parent,
					// and categoryId goes back to levelCategoryId. In the example, getParentId(12)
					// gives null and categoryId returns to 0.
					parentId = getParentId(categoryId);
					categoryId = levelCategoryId;
				}
			} catch (Exception e) {
				// A malformed entry is logged and skipped; its siblings are still processed.
				logger.log(Level.SEVERE, "Exception in constructReportsList", e);
			}
		}
	}
	
	/**
	 * Returns parent id of the category
	 * @param categoryId categoryId of the category
	 * @return
	 */
	public static Long getParentId(Long categoryId) {
		// Returns the stored PARENT_CATEGORY_ID, or null when the category is missing, is a root,
		// or the lookup fails. getLHSMenuFromReportsList stops climbing at null.
		Long returnValue = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSReportCategories");
				returnValue = (Long) r.get("PARENT_CATEGORY_ID");
			}
			return returnValue;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getParentId", e);
		}
		return null;
	}

	/**
	 * Returns list of reports from a product using REST API
	 * @param productId Unique identifier of the product
	 * @param locale Locale in which report names have to show
	 * @return
	 * @throws Exception
	 */

	public static JSONArray getReportsListFromProduct(Long productId, String locale, Long selectedProdComp) throws Exception {
		// Calls the product's GET_REPORTS_LIST API and parses the reply as a JSONArray. Every
		// failure is rethrown with a message that is JSON text: either the original message when
		// it already parses as JSON, or the error properties for a mapped code. Callers rebuild
		// that message with new JSONObject.
		JSONArray result = new JSONArray();
		try {
			RestAPI restAPI = new RestAPI();
			Properties params = new Properties();
			params.put("locale", locale);
			try {
				JSONObject request = new JSONObject();
				// selectedProdComp travels inside a JSON object under the request key, next to the
				// locale.
				request.put("selectedProdComp", selectedProdComp);
				params.put("request", request);
			} catch(Exception e) {
				e.printStackTrace();
			}
			restAPI.execute(productId, "GET_REPORTS_LIST", params);
			try {
				result = new JSONArray(restAPI.getResponseText());
			} catch (JSONException ex) {
				// The raw response text is appended so it shows in the error. A parse error whose
				// message contains JSONArray is mapped to 00000004 below.
				throw new Exception(ex.getMessage() + " " + restAPI.getResponseText());
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			try {
				// The parse is only a test: a message that is already JSON is rethrown unchanged.
				new JSONObject(errorMessage);
			} catch (Exception e2) {
				// The checks run in order and the first match wins. For example, a message
				// containing Connection refused maps to 00000011 and one containing code: 403 maps
				// to 00000006; anything unmatched also falls back to 00000011.
				if (errorMessage.contains("Connection refused")) {
					errorMessage = new JSONObject(new RestAPIErrorHandlerImpl().getErrorProperties("00000011")).toString();
				} else if (errorMessage.contains("code: 403")) {
					errorMessage = new JSONObject(new RestAPIErrorHandlerImpl().getErrorProperties("00000006")).toString();
				} else if (errorMessage.contains("00005003")) {
					errorMessage = new JSONObject(new RestAPIErrorHandlerImpl().getErrorProperties("00000015")).toString();
				} else if (errorMessage.contains("00005004")) {
					errorMessage = new JSONObject(new RestAPIErrorHandlerImpl().getErrorProperties("00000016")).toString();
				} else if (errorMessage.contains("JSONArray")) {
					errorMessage = new JSONObject(new RestAPIErrorHandlerImpl().getErrorProperties("00000004")).toString();
				} else {
					errorMessage = new JSONObject(new RestAPIErrorHandlerImpl().getErrorProperties("00000011")).toString();
				}
			}
			throw new Exception(errorMessage);
		}
		return result;
	}
	
	/**
	 * Method to check if the reports is populated for the tabs that are active
	 * @param loginId LoginId of the current user
	 * @param tabName TabName
	 * @return
	 */
	private static boolean isReportsPopulated(Long loginId, String tabName) {
		// True when the user already has a tab with this name. A failed lookup returns false, so
		// populateReports would try to populate that product again.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
			return !dataObj.isEmpty();
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in isReportsPopulated", e);
		}
		return false;
	}
	
	/**
	 * Method to fetch all the selected reports of a tab
	 * @param tabId
	 * @return
	 */
	public static JSONArray getAllReports(Long tabId) {
		// Passes -1L as the component id, which getExcludedCategory resolves through
		// ProductComponentUtil like any other value.
		return getAllReports(tabId, -1L);
	}
	
	/**
	 * Method to fetch all the reports from the DB
	 * @param tabId TabId of the reports
	 * @return
	 */
	public static JSONArray getAllReports(Long tabId, Long seletedProdComp) {
		// Returns the selected reports of a tab as flat objects holding every ADSReports column,
		// in ascending UNIQUE_ID order, and leaves out reports in categories excluded for the
		// given component. getExcludedCategory runs outside the try, so a runtime exception from
		// it reaches the caller. Query failures are logged, and the rows gathered so far are
		// returned.
		JSONArray result = new JSONArray();
		boolean isSelected = false;
		ArrayList excludedCategory = getExcludedCategory(seletedProdComp);
		try {
			SelectQuery select = new SelectQueryImpl(new Table("ADSReportTabs"));
			select.addSelectColumn(Column.getColumn(null, "*"));
			select.addJoin(new Join("ADSReportTabs", "ADSReportCategories", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.INNER_JOIN));
			select.addJoin(new Join("ADSReportCategories", "ADSReports", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
			Criteria cri = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, 2);
			// NOT_IN against the excluded ids drops the reports whose category belongs to another
			// component.
			Criteria cri1 = new Criteria(Column.getColumn("ADSReports", "CATEGORY_ID"), excludedCategory.toArray(), QueryConstants.NOT_IN);
			select.setCriteria(cri.and(cri1));
			DataObject dataObject = CommonUtil.getPersistence().get(select);
			dataObject.sortRows("ADSReports", new SortColumn[] { new SortColumn(new Column("ADSReports", "UNIQUE_ID"), true) });
			Iterator iterator = dataObject.getRows("ADSReports");
			while (iterator.hasNext()) {
				Row row1 = (Row) iterator.next();
				List<String> columns = row1.getColumns();
				JSONObject rowData = new JSONObject();
				// IS_SELECTED goes through String.valueOf, so a null or non-boolean value counts
				// as not selected.
				if(Boolean.parseBoolean(String.valueOf(row1.get("IS_SELECTED")))) {
					for(String column: columns) {
						rowData.put(column, row1.get(column));
					}
					result.put(rowData);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getAllReports", e);
		}
		return result;
	}
	
	/**
	 * Check for the categories not required for reporting from a DC
	 * 
	 * @param selectedProdComp ProdComp of the DC
	 * @return
	 */
	private static ArrayList getExcludedCategory(Long selectedProdComp)
	{
		// Finds the category named Custom Reports and collects the ids of its direct children
		// whose names do not end with the component name. Example: for component Alpha, the child
		// Logons Alpha is kept and Logons Beta is excluded. The list is empty if the name does not
		// resolve or no such category exists. Only DataAccessException is caught here.
		ArrayList<Long> excludedCategoryIDList = new ArrayList<>();
		
		try
		{
			String selectedProdCompName = ProductComponentUtil.getProdCompName(selectedProdComp);
			if(selectedProdCompName != null)
			{
				SelectQuery select1=new SelectQueryImpl(Table.getTable("ADSReportCategories"));
			    select1.addSelectColumn(Column.getColumn("ADSReportCategories", "*"));
				DataObject dataObject1 = CommonUtil.getPersistence().get(select1);
				final Criteria criteria1 = new Criteria(Column.getColumn(
						"ADSReportCategories", "CATEGORY_NAME"), "Custom Reports", QueryConstants.EQUAL);
				// Only one row is taken here, so a single Custom Reports category is used even
				// when several exist.
				Row row1 = dataObject1.getRow("ADSReportCategories",criteria1);
				if(row1!= null)
				{
					final Long category_id = (Long) row1
							.get("CATEGORY_ID");
					final Criteria criteria2 = new Criteria(Column.getColumn(
							"ADSReportCategories", "PARENT_CATEGORY_ID"), category_id, QueryConstants.EQUAL);
					Iterator rows = dataObject1.getRows(
							"ADSReportCategories", criteria2);
					while(rows.hasNext()) {
						Row row2  = (Row) rows.next();
						// Only direct children are checked; deeper subcategories are not added to
						// the exclusion list.
						if(!((String)row2.get("CATEGORY_NAME")).endsWith(selectedProdCompName))
						{
							Long category_ID = (Long) row2
									.get("CATEGORY_ID");
							excludedCategoryIDList.add(category_ID);
						}
					}
				}
			}	
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception in getExcludedCategory", e);
		}
		return excludedCategoryIDList;
	}
	
	
	/**
	 * Method to fetch all the reports from the DB and returns it as JSONObject
	 * @param tabId TabId of the reports
	 * @return
	 */
	public static JSONObject getAllReportsAsJSONObject(Long loginId, Long tabId) {
		// Uses the same join as getAllReports but without component exclusion, and returns the
		// selected reports in a map keyed MENU_ID-REPORT_ID, or REPORT_ID alone when there is no
		// menu id. Example: MENU_ID 4 and REPORT_ID 17 give the key 4-17. A later row with the
		// same key overwrites an earlier one. updateSelectedReports builds the same key to look
		// entries up, so the two formats must stay in step.
		JSONObject reports = new JSONObject();
		try {
			SelectQuery select = new SelectQueryImpl(new Table("ADSReportTabs"));
			select.addSelectColumn(Column.getColumn(null, "*"));
			select.addJoin(new Join("ADSReportTabs", "ADSReportCategories", new String[] {"TAB_ID"}, new String[] {"TAB_ID"}, Join.INNER_JOIN));
			select.addJoin(new Join("ADSReportCategories", "ADSReports", new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.INNER_JOIN));
			Criteria cri = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, 2);
			select.setCriteria(cri);
			DataObject dataObject = CommonUtil.getPersistence().get(select);
			dataObject.sortRows("ADSReports", new SortColumn[] { new SortColumn(new Column("ADSReports", "UNIQUE_ID"), true) });
			Iterator iterator = dataObject.getRows("ADSReports");
			while (iterator.hasNext()) {
				Row row1 = (Row) iterator.next();
				if(Boolean.parseBoolean(String.valueOf(row1.get("IS_SELECTED")))) {
					List<String> columns = row1.getColumns();
					JSONObject rowData = new JSONObject();
					for(String column: columns) {
						rowData.put(column, row1.get(column));
					}
					reports.put((rowData.has("MENU_ID")? rowData.optString("MENU_ID", null)+"-"+rowData.optString("REPORT_ID", null): rowData.optString("REPORT_ID", null)), rowData);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "getAllReportsAsJSONObject", e);
		}
		return reports;
	}
	
	/**
	 * Method to get LHS menu
	 * @param loginId LoginId of the user
	 * @param tabId TabId of the reports
	 * @return
	 */
	public static JSONArray getAllReportsForLHSMenu(Long loginId, Long tabId, Long selectedProdComp) {
		// Filters the reports through the component exclusion of getAllReports and turns them into
		// the nested menu.
		JSONArray reportsList = getAllReports(tabId, selectedProdComp);
		return getLHSMenuFromReportsList(reportsList);
	}
	
	/**
	 * Method to remove the custom tabs created by user
	 * @param tabId
	 */
	public static void removeCustomTab(Long tabId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
			// The criteria names ADSReportTabs, so the delete applies to that table's row with
			// this TAB_ID.
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeView", e);
		}
	}
	
	/**
	 * Method to remove the report tab created for product
	 * @param productId
	 */
	public static void removeProductReportTab(Long productId) {
		try {
			// The tab is found by the product's display name, for the user taken from the current
			// credential rather than from a parameter.
			String productName = CommonUtil.getProductDisplayName(productId);
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), productName, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeUserTab", e);
		}
	}
	
	/**
	 * Method to delete reports list for the given productId from ADSReports
	 * @param productId Unique identifier of the product
	 * @return
	 */
	public static boolean deleteReports(Long productId) {
		boolean status = false;
		try {
			// Deletes the product's report rows in every tab and for every user, then deletes only
			// the current user's product tab.
			Criteria criteria = new Criteria(Column.getColumn("ADSReports", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
			removeProductReportTab(productId);
			// removeProductReportTab logs its own failures, so status can be true even if the tab
			// row stayed.
			status = true;
		} catch(Exception e) {
			logger.log(Level.INFO, "Exception occurred while deleting reports data for product ID - >"+productId);
		}
		return status;
	}
	
	/**
	 * Method to remove the category from the DB
	 * @param categoryId CategoryId of the report to be deleted
	 */
	public static void removeCategory(Long categoryId, Long tabId) {
		JSONArray remainingCategoryList = new JSONArray();
		try
		{
			// Both the id and the tab must match, so a category id from another tab deletes
			// nothing.
			Criteria criteria = new Criteria(Column.getColumn("ADSReportCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tabId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(criteria);
			Boolean flag = true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeCategory", e);
		}
	}
	
	/**
	 * Method to get category name
	 * @param categoryId category id of the category
	 * @return
	 */
	public static String getCategoryName(Long categoryId)
	{
		// Returns the empty string when the lookup fails or yields no row, since both paths end in
		// the catch and keep this initial value.
		String categoryName = "";
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSReportCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
			Row r = dataObject.getFirstRow("ADSReportCategories");
			categoryName = (String)r.get("CATEGORY_NAME");	
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getCategoryName", e);
		}
		return categoryName;
	}
		/**
	 * Method to clean up menu list from the reports list
	 * @param reportsList Full reports list of a product
	 * @return
	 */
	private static JSONArray getLHSMenuFromReportsList(JSONArray reportsList) {
		// Rebuilds the nested menu from flat report rows by climbing each report's category chain
		// with getParentId and getCategoryName. Non-root categories are stored in reportMap under
		// their name plus parent id, and roots under their bare name. mainCategory records the
		// roots in first-seen order for the output. Reports are handled in the order they arrive,
		// and each costs two lookups per level.
		JSONArray result = new JSONArray();
		JSONObject reportMap = new JSONObject();
		JSONObject list;
		JSONArray mainCategory = new JSONArray();
		try {
			for (int i = 0; i < reportsList.length(); i++) {
				JSONObject report = reportsList.getJSONObject(i);
				JSONObject childReport = report;
				Long categoryId = report.getLong("CATEGORY_ID");
				Long parentId = getParentId(categoryId);
				String parentCategory=getCategoryName(categoryId);
				boolean endcategory = true;
				boolean newSubmenu = true;
				// Example: report R1 is in Logons (id 5, parent 2), whose parent Users has no
				// parent. The first pass creates node Logons2 holding R1 and climbs to Users,
				// where parentId is null. R2 in the same category then finds Logons2 and is
				// appended because endcategory is still true. It also sets newSubmenu false, so
				// the root step does not add Logons again.
				while(parentId != null)
				{
					if(!reportMap.has(parentCategory+parentId)) {
						list = new JSONObject();
						list.put("NAME", parentCategory);
						list.put("LIST", new JSONArray());
						reportMap.put(parentCategory+parentId, list);
						reportMap.getJSONObject(parentCategory+parentId).getJSONArray("LIST").put(childReport);
						childReport = list;
						newSubmenu = true;
					}
					else
					{
						// Above the first level, childReport is still a report when the node
						// already existed, so has(LIST) is false and nothing is appended twice. A
						// newly created child node is appended to its existing parent.
						if(endcategory || (childReport.has("LIST")))
						{
							reportMap.getJSONObject(parentCategory+parentId).getJSONArray("LIST").put(childReport);
							
						}
						newSubmenu=false;
					}
					categoryId = parentId;
					parentId = getParentId(categoryId);
					parentCategory=getCategoryName(categoryId);
					endcategory = false;
				}
				// At the root, a new node is created and recorded in mainCategory. An existing
				// root receives the child only when the level just below it was newly created.
				if(!reportMap.has(parentCategory)) {
					list = new JSONObject();
					list.put("NAME", parentCategory);
					list.put("LIST", new JSONArray());
					reportMap.put(parentCategory, list);
					mainCategory.put(parentCategory);
					reportMap.getJSONObject(parentCategory).getJSONArray("LIST").put(childReport);
				}
				else
				{
					if(newSubmenu)
					{
						reportMap.getJSONObject(parentCategory).getJSONArray("LIST").put(childReport);
					}
				}
			}
			// The output follows mainCategory order; each entry is a root node with its nested
			// LIST.
			for (int i = 0; i < mainCategory.length(); i++) {
				result.put(reportMap.getJSONObject(mainCategory.optString(i, null)));
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getLHSMenuFromReportsList", e);
		}
		return result;
	}
	
	/**
	 * Method to add selected reports of a particular tab to DB
	 * @param loginId LoginId of the current user
	 * @param reportsDetails Details of the reports
	 * @throws Exception
	 */
	public static Boolean saveReportsDetails(Long loginId, JSONArray reportsDetails) throws Exception {
		// Processes each tab entry. It renames the tab when TAB_NAME_UPDATED is present. When LIST
		// is present it renames flagged categories, stores the tab's enabled flag, drops all the
		// tab's categories and rebuilds categories and reports from LIST. Returns false if
		// anything throws; tabs handled before the failure stay saved and the audit count is not
		// bumped.
		try {
			for (int i = 0; i < reportsDetails.length(); i++) {
				JSONObject reportsData = reportsDetails.getJSONObject(i);
				Long tabId = reportsData.getLong("TAB_ID");
				boolean customTab = false;
				Long productId = 0L;
				if(reportsData.has("PRODUCT_ID")) {
					productId = reportsData.getLong("PRODUCT_ID");
				}
				if(reportsData.has("IS_CUSTOM_TAB")) {
					customTab = reportsData.getBoolean("IS_CUSTOM_TAB");
				}
				if(reportsData.has("TAB_NAME_UPDATED")) {
					// The result of updateCustomView, including -1 for a rejected name, is not
					// checked.
					updateCustomView(loginId, reportsData);
				}
				if (reportsData.has("LIST")) {
					// Runs before removeCategories, while the old category rows still exist.
					checkForUpdate(loginId, tabId, reportsData.getJSONArray("LIST"));
					// IS_SELECTED is required whenever LIST is present; getBoolean throws without
					// it.
					setTabDetails(tabId, customTab, reportsData.getBoolean("IS_SELECTED"));
					JSONArray toBeSavedData = new JSONArray();
					removeCategories(tabId);
					// With saveAll false, reports keep only an IS_SELECTED given in LIST, and
					// productId 0L is used for entries without their own PRODUCT_ID.
					constructReportsList(reportsData.getJSONArray("LIST"), toBeSavedData, 0L, null, productId, tabId, false, true);
					addReportsToDB(toBeSavedData, tabId);
				}
			}
			// Bumped once per successful call, not once per tab.
			updateAudit();
			return true;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in saveReportsDetails", e);
		}
		return false;
	}
	
	/**
	 * Updates audit table
	 */
	public static void updateAudit() {
		try {
			// Keeps a single counter row: it is created with 1 when the table is empty and
			// incremented otherwise, so a count of 4 becomes 5.
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportsCustomizationAudit", (Criteria)null);
			Row r = dataObj.getRow("ADSReportsCustomizationAudit");
			Long accessCount = 1L;
			if(r == null){
				r = new Row("ADSReportsCustomizationAudit");
				r.set("CUSTOMIZE_ACTION_COUNT", accessCount);
				dataObj.addRow(r);
				CommonUtil.getPersistence().add(dataObj);
			}
			else {
				accessCount = (Long) r.get("CUSTOMIZE_ACTION_COUNT");
				accessCount++;
				r.set("CUSTOMIZE_ACTION_COUNT", accessCount);
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in updateAudit", e);
		}
	}
	
	/**
	 * Method to remove the categories before adding the updated data
	 * @param tabId TabId of the category
	 */
	public static void removeCategories(Long tabId) {
		try {
			// Removes every category of the tab; saveReportsDetails rebuilds them right after.
			Criteria criteria = new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tabId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeCategories", e);
		}
	}
	
	/**
	 * Checks whether the category name or view name has to be updated
	 * @param loginId loginId of the current user
	 * @param tabId tabId of the report
	 * @param list List of categories
	 */
	public static void checkForUpdate(Long loginId, Long tabId, JSONArray list) {
		try {
			// Only top-level entries are checked; CATEGORY_UPDATED on a nested category is
			// ignored.
			for(int i=0; i < list.length(); i++) {
				JSONObject category = list.getJSONObject(i);
				if(category.has("CATEGORY_UPDATED")) {
					updateCategoryName(loginId, tabId, category);
				}
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in checkForUpdate", e);
		}
	}
	
	/**
	 * Method to get products index.html content
	 * @param productId
	 * @param selectedProdComp
	 * @return
	 */
	public static String getProductIndexContent(Long productId, String selectedProdComp) {
	    // Fetches the product's index.html as a resource through GET_URI_RESPONSE, using the
	    // default locale and the component when one is given. Returns null on failure or empty
	    // content.
	    String result = null;
        try {
            RestAPI restAPI = new RestAPI();
            Properties params = new Properties();
            params.put("url", "index.html");
            params.put("isResource", true);
            params.put("locale", I18NUtil.getDefaultLocale());
            if(selectedProdComp != null) {
                params.put("selectedProdComp", selectedProdComp);
            }
            
            byte[] data = restAPI.getConnectionData(productId, "GET_URI_RESPONSE", params);
            // Check the response content is base64 encoded,it is decoded.
            result = new String((Base64.isBase64(data) ? Base64.decodeBase64(data) : data));
            // An empty response, including an empty byte array, becomes null, so callers only need
            // to test for null.
            if (result.isEmpty()) {
                result = null;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getProductIndexContent", e);
        }
        
	    return result;
	}
	
	/**
	 * Returns list of reports that are already selected and not selected
	 * @param loginId loginId of the current user
	 * @param productId productId of the report
	 * @param tabId tabId of the report
	 * @param locale locale of data
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getReportsForModification(Long loginId, Long productId, Long tabId, String locale) throws Exception {
		// Loads the tab's selected reports, fetches the product's full list and marks the entries
		// already chosen. It returns LIST plus IS_SELECTED, which tells whether the tab had any
		// selection. getAllReportsAsJSONObject swallows its own failures, so the catch mainly sees
		// REST errors, whose JSON message becomes ERROR_DATA.
		JSONObject result = new JSONObject();
		try {
			JSONObject selectedReports = getAllReportsAsJSONObject(loginId, tabId);
			result.put("IS_SELECTED", selectedReports.length() > 0);
			JSONArray reportsList = getReportsListFromProduct(productId, locale, -1L);
			if (selectedReports.length() > 0) {
				// Without selections, the list is returned as the product sent it, without the
				// REPORT_NAME and ROUTE_NAME fields that updateSelectedReports adds.
				updateSelectedReports(reportsList, selectedReports, productId);
			}
			result.put("LIST", reportsList);
		} catch (Exception e) {
			JSONObject errorMessage = new JSONObject(e.getMessage());
			// An invalid product id takes precedence over the error code when choosing the
			// STATUS_MESSAGE key.
			if(!ProductComponentUtil.isValidProduct(productId)){
				errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.invalid_product_details");
			}
			else if (errorMessage.get("ERROR_CODE").equals("00000004")) {
				errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.no_user_found");
			} else if (errorMessage.get("ERROR_CODE").equals("00000006")) {
				errorMessage.put("STATUS_MESSAGE", "ads.reports.viewreports.unsupported_version");
			}
			 
			result.put("ERROR_DATA", errorMessage);
		}
		return result;
	}
	
	/**
	 * Returns the selected reports of a tab along with their LHS menu
	 * @param loginId loginId of the current user
	 * @param tabId tabId of the report
	 * @param productId productId of the report
	 * @param locale locale of data
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getReportsListDetails(Long loginId, Long tabId, Long productId, String locale, Long selectedProdComp) throws Exception {
		// Returns REPORTS_LIST and LHS_MENU only when the tab has selected reports for the
		// component; otherwise the object is empty. Only exceptions that getAllReports lets
		// through, such as runtime errors from getExcludedCategory, reach the catch. It then
		// retries through getAllReportsForLHSMenu, which runs the same query again.
		JSONObject result = new JSONObject();
		JSONArray selectedReports = new JSONArray();
		JSONArray lhsMenuList = null;
		try {
			selectedReports = getAllReports(tabId, selectedProdComp);
			if (selectedReports.length() > 0) {
				result.put("REPORTS_LIST", selectedReports);
				result.put("LHS_MENU", getLHSMenuFromReportsList(selectedReports));
			}
		} catch (Exception e) {
		    lhsMenuList = getAllReportsForLHSMenu(loginId, tabId, selectedProdComp);
		    result.put("LHS_MENU", lhsMenuList);
		}
		return result;
	}
	
	/**
	 * Method to sync it with existing selected reports
	 * @param reportsList Reports list 
	 * @param selectedList List of reports that are already selected
	 * @param productId productId of the report
	 */
	private static boolean updateSelectedReports(JSONArray reportsList, JSONObject selectedList, Long productId) {
		// Walks the product's tree in place. Each entry is first reset to unselected and given
		// PRODUCT_ID, REPORT_NAME from NAME, and ROUTE_NAME from ROUTE. A report is selected when
		// its MENU_ID-REPORT_ID or REPORT_ID key is in selectedList, and a category is selected
		// when any descendant is. The return value tells the caller whether anything in this list
		// was selected.
		boolean returnValue = false;
		for (int i = 0; i < reportsList.length(); i++) {
			try {
				JSONObject reportData = reportsList.getJSONObject(i);
				reportData.put("IS_SELECTED", false);
				reportData.put("PRODUCT_ID", productId);
				// get throws when NAME is missing, so such an entry is logged and left partly
				// updated.
				reportData.put("REPORT_NAME", reportData.get("NAME"));
				if(reportData.has("ROUTE")) {
					reportData.put("ROUTE_NAME", reportData.get("ROUTE"));
				}
				if (reportData.has("REPORT_ID")) {
					if (selectedList.has((reportData.has("MENU_ID")? reportData.optString("MENU_ID", null)+"-"+reportData.optString("REPORT_ID", null): reportData.optString("REPORT_ID", null)))) {
						reportData.put("IS_SELECTED", true);
						returnValue = true;
					}
				} else if (reportData.has("LIST")) {
					// Example: a category holds reports 4-17 and 9, and only 4-17 is in
					// selectedList. That report and the category end up selected, and true is
					// returned to the category's own parent.
					if (updateSelectedReports(reportData.getJSONArray("LIST"), selectedList, productId)) {
						reportData.put("IS_SELECTED", true);
						returnValue = true;
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in updateSelectedReports", e);
			}
		}
		return returnValue;
	}
	
	/**
	 * Add new custom view
	 * @param details details of the view
	 * @return ID of the view created
	 */
	public static String updateCustomView(Long loginId, JSONObject details) {
		// Creates a customizable tab, or renames an existing one when details has TAB_ID. Returns
		// -1 when the name matches a default product name ignoring case, or a tab the user already
		// has. Returns the new TAB_ID as a string on creation, and 0 after a rename or any
		// failure, including a missing name.
		String id = "0";
		try {
			String tabName = details.optString("NAME", details.optString("TAB_NAME", null));
			// substring(0, 51) keeps 51 characters, so a 60-character name is stored as its first
			// 51.
			if(tabName.length() > 50) {
				tabName = tabName.substring(0, 51);
			}
			for(String defaultProduct: reportProducts) {
				if(defaultProduct.equalsIgnoreCase(tabName)) {
					return "-1";
				}
			}
			// The duplicate check runs before the TAB_ID branch, so a rename to a name the user
			// already uses is rejected too.
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_NAME"), tabName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			DataObject tabObject = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
			if(!tabObject.isEmpty()) {
				return "-1";
			}
			if(details.has("TAB_ID")) {
				// TAB_ID is compared in its string form.
				Criteria criteria2 = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), details.optString("TAB_ID", null), QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria2);
				Row updatedRow = dataObj.getFirstRow("ADSReportTabs");
				updatedRow.set("TAB_NAME", tabName);
				dataObj.updateRow(updatedRow);
				CommonUtil.getPersistence().update(dataObj);
				return id;
			}
			DataObject newTabObject = new WritableDataObject();
			Row row = new Row("ADSReportTabs");
			row.set("TAB_NAME", tabName);
			row.set("IS_CUSTOMIZABLE", true);
			row.set("IS_ENABLED", true);
			row.set("LOGIN_ID", loginId);
			// New tabs go after the user's highest priority but never inside the range from 1 to
			// the number of default products. Example: with three default products and a current
			// maximum of 2, the result 3 falls within range, so 100 is used; a maximum of 100
			// gives 101.
			Long priority = getMaxPriorityId()+1;
			if(priority <= reportProducts.size()) {
				priority = 100L;
			}
			row.set("PRIORITY_ID", priority);
			newTabObject.addRow(row);
			CommonUtil.getPersistence().add(newTabObject);
			id = String.valueOf(row.get("TAB_ID"));
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in updateCustomView", e);
		}
		return id;
	}
	
	/**
	 * Method to get max priority id from ADSReportTabs table
	 * @return max priority id
	 */
	public static Long getMaxPriorityId() {
		// Reads the current user's id from the credential, not from a parameter, and returns the
		// largest PRIORITY_ID among that user's tabs, or 0 when there are none. A value that does
		// not parse stops the scan and returns the maximum found so far.
		Long priority = 0L;
		try {
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
			Iterator it = dataObject.getRows("ADSReportTabs");
			while(it.hasNext()) {
				Row r  = (Row) it.next();
				Long priorityValue = Long.parseLong(String.valueOf(r.get("PRIORITY_ID")));
				if(priorityValue > priority) {
					priority = priorityValue;
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in getMaxPriorityId", e);
		}
		return priority;
	}
	
	/**
	 * Update existing tab/sub category name
	 * @param categoryDetails details of the category
	 * @return success or failure
	 */
	public static String updateCategoryName(Long loginId, Long tabId, JSONObject categoryDetails) {
		// Renames the category SUB_CATEGORY_ID within tabId. Returns -1 when any category of the
		// tab already has the new name, including the category itself. Returns success after the
		// update and null on failure.
		String result = null;
		try {
			String categoryName = categoryDetails.optString("NAME", null);
			// The same cut as in updateCustomView: a name over 50 characters keeps its first 51.
			if(categoryName.length() > 50) {
				categoryName = categoryName.substring(0, 51);
			}
			Criteria cri = new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tabId, QueryConstants.EQUAL);
			Criteria criteria = cri.and(new Criteria(Column.getColumn("ADSReportCategories", "CATEGORY_NAME"), categoryName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
			if(!dataObject.isEmpty()) {
				result = "-1";
			} else {
				// cri still holds only the tab condition, so the category is looked up by id
				// within the same tab.
				criteria = cri.and(new Criteria(Column.getColumn("ADSReportCategories", "CATEGORY_ID"), categoryDetails.getLong("SUB_CATEGORY_ID"), QueryConstants.EQUAL));
				dataObject = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
				Row rr = dataObject.getFirstRow("ADSReportCategories");
				rr.set("CATEGORY_NAME", categoryName);
				dataObject.updateRow(rr);
				CommonUtil.getPersistence().update(dataObject);
				result = "success";
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updateCategoryName", e);
		}
		return result;
	}
	
	/**
	 * Method to get sub category details under a particular tab
	 * @param loginId LoginId of current user
	 * @return
	 */
	public static JSONArray getSubCategoryDetails(Long loginId) {
		// Lists the categories from all of the user's customizable tabs, each name once. Within a
		// tab they are taken in CATEGORY_NAME order, and the first tab that has a given name
		// supplies its CATEGORY_ID.
		Set<String> categories = new HashSet<String>();
		JSONArray dataDetails = new JSONArray();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
			Iterator i = dataObj.getRows("ADSReportTabs");
			while (i.hasNext()) {
				Row row = (Row) i.next();
				criteria = new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), row.get("TAB_ID"), QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
				dataObject.sortRows("ADSReportCategories", new SortColumn[] { new SortColumn(new Column("ADSReportCategories", 
						"CATEGORY_NAME"), true, true) });
				Iterator it2 = dataObject.getRows("ADSReportCategories");
				while(it2.hasNext()) {
					Row row2 = (Row) it2.next();
					if(categories.contains(String.valueOf(row2.get("CATEGORY_NAME")))) {
						continue;
					}
					categories.add((String)row2.get("CATEGORY_NAME"));
					JSONObject viewDetails = new JSONObject();
					viewDetails.put("CATEGORY_ID", (Long)row2.get("CATEGORY_ID"));
					viewDetails.put("NAME", row2.get("CATEGORY_NAME"));
					dataDetails.put(viewDetails);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getSubCategoryDetails", e);
		}
		return dataDetails;
	}
	
	/**
	 * Method to check if the sub category is present
	 * @param tabId tabId
	 * @param categoryId category id
	 * @return
	 */
	public static boolean isCategoryPresent(Long tabId, Long categoryId) {
		// Also false when the lookup fails.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReportCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReportCategories",  "TAB_ID"), tabId, QueryConstants.EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
			if(dataObj.isEmpty()) {
				return false;
			}
			return true;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in isCategoryPresent", e);
		}
		return false;
	}
	
	/**
	 * Method to get tab details
	 * @param loginId LoginId of the current user
	 * @param dataDetails List of data details
	 * @return
	 */
	public static JSONArray getCustomTabDetails(Long loginId, JSONArray dataDetails, Boolean showEmptyTab) {
		// A null tabId makes the full method list every customizable tab of the user.
		return getCustomTabDetails(loginId, null, dataDetails, showEmptyTab);
	}
	
	/**
	 * Method to get tab details
	 * @param loginId LoginId of the current user
	 * @param tabId Tab Id of the report
	 * @param dataDetails List of data details
	 * @return
	 */
	public static JSONArray getCustomTabDetails(Long loginId, Long tabId, JSONArray dataDetails, Boolean showEmptyTab) {
		// Appends one entry per tab to the caller's dataDetails and returns that same array. Each
		// entry carries IS_SELECTED from IS_ENABLED. A tab with no selected reports is marked
		// IS_DISABLED and gets no LIST or REPORTS_LIST. An entry is added when showEmptyTab is
		// true, or when the tab has selected reports and is enabled.
		try {
			if(tabId == null) {
				Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ADSReportTabs", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				DataObject dataObject = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
				// Tabs are listed in ascending PRIORITY_ID, the order that setTabsOrder stores.
				dataObject.sortRows("ADSReportTabs", new SortColumn[] { new SortColumn(new Column("ADSReportTabs", 
						"PRIORITY_ID"), true) });
				Iterator iterator = dataObject.getRows("ADSReportTabs");
				while (iterator.hasNext()) {
					Row r = (Row) iterator.next();
					Long tabsId = (Long) r.get("TAB_ID");
					JSONObject tabDetails = new JSONObject();
					tabDetails.put("IS_SELECTED", r.get("IS_ENABLED"));
					tabDetails.put("TAB_ID", tabsId);
					tabDetails.put("NAME", String.valueOf(r.get("TAB_NAME")));
					tabDetails.put("IS_CUSTOM_TAB", true);
					
					JSONArray reports = getAllReports(tabsId);
					// If getLHSCategoriesList failed, its object has no LIST, so getJSONArray
					// throws and the outer catch stops listing the remaining tabs.
					JSONObject reportsList = getLHSCategoriesList(tabsId, showEmptyTab);
					if(reports.length() == 0) {
						tabDetails.put("IS_DISABLED", true);
					} else {
						tabDetails.put("LIST", reportsList.getJSONArray("LIST"));
						tabDetails.put("REPORTS_LIST", reports);
					}
					if(showEmptyTab || (reports.length() != 0 && tabDetails.getBoolean("IS_SELECTED"))) {
						dataDetails.put(tabDetails);
					}
				}
			} else {
				Criteria criteria2 = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
				DataObject dataObject = CommonUtil.getPersistence().get("ADSReportTabs", criteria2);
				Row r = dataObject.getFirstRow("ADSReportTabs");
				JSONObject tabDetails = new JSONObject();
				tabDetails.put("IS_SELECTED", r.get("IS_ENABLED"));
				tabDetails.put("TAB_ID", tabId);
				tabDetails.put("NAME", String.valueOf(r.get("TAB_NAME")));
				tabDetails.put("IS_CUSTOM_TAB", true);
				
				JSONArray reports = getAllReports(tabId);
				JSONObject reportsList = getLHSCategoriesList(tabId, showEmptyTab);
				if(reports.length() == 0) {
					tabDetails.put("IS_DISABLED", true);
				} else {
					tabDetails.put("LIST", reportsList.getJSONArray("LIST"));
					tabDetails.put("REPORTS_LIST", reports);
				}
				if(showEmptyTab || (reports.length() != 0 && tabDetails.getBoolean("IS_SELECTED"))) {
					dataDetails.put(tabDetails);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getCustomTabDetails", e);
		}
		return dataDetails;
	}
	
	
	/**
	 * Method to get category list under the custom tab created
	 * @param tabId Tab ID of custom tab
	 * @return
	 */
	public static JSONObject getLHSCategoriesList(Long tabId, Boolean addEmptyTab)
	{
		// Lists a tab's categories in ascending CATEGORY_ID, each with its reports from
		// getLHSReportsList; categories with no listed reports are left out of LIST. IS_SELECTED
		// is true when any category has a selected report. On failure, the object may lack LIST
		// and IS_SELECTED.
		JSONArray customReportsList = new JSONArray();
		JSONObject fullList = new JSONObject();
		Boolean isSelected = false;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSReportCategories", "TAB_ID"), tabId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
			dataObject.sortRows("ADSReportCategories", new SortColumn[] { new SortColumn(new Column("ADSReportCategories",
					"CATEGORY_ID"), true) });
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("ADSReportCategories");
				while (iterator.hasNext())
				{
					JSONObject categoryDetails = new JSONObject();
					Row row = (Row) iterator.next();
					Long subCategoryId = (Long) row.get("CATEGORY_ID");
					categoryDetails.put("SUB_CATEGORY_ID", subCategoryId);
					categoryDetails.put("NAME", row.get("CATEGORY_NAME"));
					JSONObject list = getLHSReportsList(subCategoryId, addEmptyTab);
					categoryDetails.put("IS_SELECTED", list.getBoolean("IS_SELECTED"));
					if(list.getJSONArray("LIST").length() != 0) {
						categoryDetails.put("LIST", list.getJSONArray("LIST"));
						customReportsList.put(categoryDetails);
					}
					// Once isSelected is true, later categories do not reset it, so it acts as an
					// any-of flag.
					if(!isSelected) {
						isSelected = list.getBoolean("IS_SELECTED");
					}
				}
			}
			fullList.put("LIST", customReportsList);
			fullList.put("IS_SELECTED", isSelected);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ReportsHandler.getLHSCategoriesList():",e);
		}
		return fullList;
	}
	
	/**
	 * Method to get Reports under the custom sub category created
	 * @param categoryId Category ID of custom tab
	 * @return
	 */
	public static JSONObject getLHSReportsList(Long categoryId, Boolean addEmptyTab)
	{
		// Lists a category's reports in ascending UNIQUE_ID: all of them when addEmptyTab is true,
		// and only the selected ones otherwise. IS_SELECTED is true when any row is selected,
		// whether or not that row was listed.
		JSONObject fullList = new JSONObject();
		JSONArray customReportsList = new JSONArray();
		Boolean isSelected = false;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSReports", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSReports", criteria);
			dataObject.sortRows("ADSReports", new SortColumn[] { new SortColumn(new Column("ADSReports",
					"UNIQUE_ID"), true) });
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows("ADSReports");
				while (iterator.hasNext())
				{
					Row row = (Row) iterator.next();
					if(addEmptyTab || ((Boolean)row.get("IS_SELECTED"))) {
						JSONObject reportDetails = new JSONObject();
						reportDetails.put("IS_SELECTED", (Boolean) row.get("IS_SELECTED"));
						reportDetails.put("NAME", row.get("REPORT_NAME"));
						reportDetails.put("PRODUCT_ID", (Long) row.get("PRODUCT_ID"));
						reportDetails.put("ROUTE_NAME",  row.get("ROUTE_NAME"));
						reportDetails.put("REPORT_ID", (Long) row.get("REPORT_ID"));
						reportDetails.put("MENU_ID", (Long) row.get("MENU_ID"));
						reportDetails.put("REPORT_NAME",  row.get("REPORT_NAME"));
						reportDetails.put("REPORT_URL",  row.get("REPORT_URL"));
						customReportsList.put(reportDetails);
					}
					if(!isSelected) {
						isSelected = (Boolean)row.get("IS_SELECTED");
					}
				}
			}
			fullList.put("LIST", customReportsList);
			fullList.put("IS_SELECTED", isSelected);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in ReportsHandler.getLHSReportsList():",e);
		}
		return fullList;
	}
	
	/**
	 * Method to add reports to a custom category of a tab
	 * @param reportsDetails Details of the reports
	 * @param categoryId Category id of the reports
	 * @param tabId TabId of the reports
	 * @throws Exception
	 */
	public static JSONArray saveCustomReportsDetails(JSONArray reportsDetails, Long categoryId, Long tabId) throws Exception {
		// Adds the given reports to one existing category. constructReportsList runs with
		// categoryId fixed, no productId and no category creation, so every report, nested ones
		// included, lands in categoryId. Reports already present there with the same report,
		// product and, when given, menu id are skipped. New rows are batched and written in one
		// update, and the refreshed tab is then returned in empty-tab mode.
		JSONArray reportsList = new JSONArray();
		try {
			JSONArray toBeSavedData = new JSONArray();
			// With productId null, each entry must carry its own PRODUCT_ID. Otherwise getLong
			// below throws, the catch runs before the batch is written, and an empty array is
			// returned.
			constructReportsList(reportsDetails, toBeSavedData, categoryId, 0L, null, tabId, false, false);
			// A null criteria loads the table's rows; the new rows are added to this object and
			// written together after the loop.
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReports", (Criteria)null);
			
			for (int i = 0; i < toBeSavedData.length(); i++)
			{
				JSONObject report = toBeSavedData.getJSONObject(i);
				Criteria cri = new Criteria(Column.getColumn("ADSReports", "CATEGORY_ID"), report.getLong("CATEGORY_ID"), QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("ADSReports", "REPORT_ID"), report.getLong("REPORT_ID"), QueryConstants.EQUAL));
				cri = cri.and(new Criteria(Column.getColumn("ADSReports", "PRODUCT_ID"), report.getLong("PRODUCT_ID"), QueryConstants.EQUAL));
				if(report.has("MENU_ID")) {
					cri = cri.and(new Criteria(Column.getColumn("ADSReports", "MENU_ID"), report.getLong("MENU_ID"), QueryConstants.EQUAL));
				}
				DataObject dataObject = CommonUtil.getPersistence().get("ADSReports", cri);
				if(dataObject.isEmpty()) {
					Row row = new Row("ADSReports");
					row.set("CATEGORY_ID", report.getLong("CATEGORY_ID"));
					row.set("PRODUCT_ID", report.getLong("PRODUCT_ID"));
					row.set("REPORT_ID", report.getLong("REPORT_ID"));
					// Added reports are always stored as selected, whatever the input said.
					row.set("IS_SELECTED", true);
					if(report.has("MENU_ID")) {
						row.set("MENU_ID", report.getLong("MENU_ID"));
					}
					row.set("REPORT_NAME", report.optString("REPORT_NAME", null));
					row.set("ROUTE_NAME", report.optString("ROUTE_NAME", null));
					row.set("REPORT_URL", report.optString("REPORT_URL", null));
					dataObj.addRow(row);
				}
			}
			if(!dataObj.isEmpty()) {
				CommonUtil.getPersistence().update(dataObj);
			}
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Boolean addEmptyTab = true;
			reportsList = getCustomTabDetails(loginId, tabId, reportsList, addEmptyTab );
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in saveCustomReportsDetails", e);
		}
		return reportsList;
	}
	
	/**
	 * Method to get the report name of the AD Report
	 * @param reportId
	 * @return
	 */
	public static String getReportName(Long reportId){
    	try {
    		// Matches on REPORT_ID alone, so when several rows across categories or products share
    		// it, the name from one of them is returned. Returns null when none matches or the
    		// lookup fails.
    		Criteria criteria = new Criteria(Column.getColumn("ADSReports", "REPORT_ID"), reportId, QueryConstants.EQUAL);
    		DataObject dataObj = CommonUtil.getPersistence().get("ADSReports", criteria);
    		if(dataObj.isEmpty()) {
    			return null;
    		}
    		return (String)dataObj.getRow("ADSReports").get("REPORT_NAME");
    	} catch(Exception e) {
    		logger.log(Level.INFO, "Exception in getReportName", e);
    	}
    	return null;
    }
	
	/**
	 * Returns custom reports list for customization
	 * @param loginId loginId of the current user
	 * @param tabId tabId of the report
	 * @param productId productId of the report
	 * @param locale locale of data
	 * @return
	 * @throws Exception
	 */
	public static JSONObject getReportsForCustomization(Long loginId, Long productId, Long tabId, String locale) throws Exception {
		// Fetches the product's full list and normalises it through updateSelectedReports with an
		// empty selection, so every entry is unselected. customReportsList then reshapes it into
		// flat per-category lists. REST errors become ERROR_DATA as in getReportsForModification,
		// but without the invalid-product check.
		JSONObject result = new JSONObject();
		JSONObject selectedReports = new JSONObject();
		JSONArray updatedList = new JSONArray();
		try {
			JSONArray list = getReportsListFromProduct(productId, locale, -1L);
			// The empty map means nothing matches, so this call only resets IS_SELECTED and adds
			// REPORT_NAME, ROUTE_NAME and PRODUCT_ID.
			updateSelectedReports(list, selectedReports, productId);
			updatedList = customReportsList(list, updatedList);
			result.put("LIST", updatedList);
		} catch (Exception e)
		{
			JSONObject errorMessage = new JSONObject(e.getMessage());
			if (errorMessage.get("ERROR_CODE").equals("00000004")) {
				errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.no_user_found");
			} else if (errorMessage.get("ERROR_CODE").equals("00000006")) {
				errorMessage.put("STATUS_MESSAGE", "ads.reports.viewreports.unsupported_version");
			}
			 
			result.put("ERROR_DATA", errorMessage);
		}
		return result;
	}
	
	/**
	 * Method to construct a list that is need for custom report creation
	 * @param reportsList Old list of reports
	 * @param updatedList New list of reports
	 * @return
	 */
	private static JSONArray customReportsList(JSONArray reportsList, JSONArray updatedList)
	{
		try
		{
			// Only top-level categories are used; top-level reports are ignored. Depth is judged
			// from the first child of the first child alone. Three levels of LIST hand the
			// category's children to getNextLevelReportsList, and fewer levels flatten all its
			// reports into one list. An empty LIST makes getJSONObject(0) throw, and the catch
			// then ends processing of the remaining categories.
			for(int i=0;i<reportsList.length();i++)
			{
				JSONObject reportsData = reportsList.getJSONObject(i);
				if(reportsData.has("LIST"))
				{ 
					JSONArray firstLevelList=reportsData.getJSONArray("LIST");
					JSONObject firstLevelData=firstLevelList.getJSONObject(0);
					if(firstLevelData.has("LIST"))
					{
						JSONArray secondLevelList=firstLevelData.getJSONArray("LIST");
						JSONObject secondLevelData=secondLevelList.getJSONObject(0);
						if(secondLevelData.has("LIST"))
						{
							updatedList = getNextLevelReportsList(firstLevelList, updatedList, reportsData.optString("NAME", null));
						}
						else
						{
							JSONArray updatedReportsList = new JSONArray();
							getReportsAsSingleList(reportsData.getJSONArray("LIST"), updatedReportsList);
							reportsData.put("LIST", updatedReportsList);
							// Example: Logon Reports (All) loses its punctuation and becomes Logon
							// Reports All, which gives LHS_NAME LHSLogon_Reports_All and RHS_NAME
							// RHSLogon_Reports_All.
							String name = reportsData.optString("NAME").replaceAll("\\p{Punct}","");
							reportsData.put("LHS_NAME", "LHS"+name.replaceAll(" ", "_"));
							reportsData.put("RHS_NAME", "RHS"+name.replaceAll(" ", "_"));
							// Categories left with no unselected reports are dropped.
							if(updatedReportsList.length()>0)
							{
								updatedList.put(reportsData);
							}
						}
					}
					else
					{
						JSONArray updatedReportsList = new JSONArray();
						getReportsAsSingleList(reportsData.getJSONArray("LIST"), updatedReportsList);
						reportsData.put("LIST", updatedReportsList);
						String name = reportsData.optString("NAME").replaceAll("\\p{Punct}","");
						reportsData.put("LHS_NAME", "LHS"+name.replaceAll(" ", "_"));
						reportsData.put("RHS_NAME", "RHS"+name.replaceAll(" ", "_"));
						if(updatedReportsList.length()>0)
						{
							updatedList.put(reportsData);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in customReportList", e);
		}
		return updatedList;
	}
	
	/**
	 * Method to construct list in case of only two levels of category
	 * @param reportsList Old list of reports
	 * @param updatedList New list of reports
	 * @param parentName Parent name of the menu
	 * @return
	 */
	private static JSONArray getNextLevelReportsList(JSONArray reportsList, JSONArray updatedList,String parentName)
	{
		// Turns each child category into its own flat entry, named parent~child and tagged with
		// the child's index so sibling names stay apart. Example: parent Users and child Locked at
		// index 1 give NAME Users~Locked and LHS_NAME LHSUsers1. Children without LIST are
		// skipped.
		try
		{
			for(int j=0;j<reportsList.length();j++)
			{
				JSONObject reportData = reportsList.getJSONObject(j);
				if(reportData.has("LIST"))
				{
					JSONArray updatedReportsList = new JSONArray();
					getReportsAsSingleList(reportData.getJSONArray("LIST"), updatedReportsList);
					reportData.put("LIST", updatedReportsList);
					String name = parentName.replaceAll("\\p{Punct}","");
					reportData.put("LHS_NAME", "LHS"+name.replaceAll(" ", "_")+j);
					reportData.put("RHS_NAME", "RHS"+name.replaceAll(" ", "_")+j);
					reportData.put("NAME", parentName+"~"+reportData.optString("NAME", null));
					if(updatedReportsList.length()>0)
					{
						updatedList.put(reportData);
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in getSecondLevelReportsList", e);
		}
		return updatedList;
	}
	
	/**
	 * Method to create a single level list
	 * @param reportsList Old list of reports
	 * @param updatedList New list of reports
	 */
	private static void getReportsAsSingleList(JSONArray reportsList, JSONArray updatedList)
	{
		// Flattens a tree depth first into updatedList, keeping only reports whose IS_SELECTED is
		// false, and rebuilds each kept entry with IS_SELECTED false. An entry missing IS_SELECTED
		// or ROUTE makes get or getBoolean throw, so it is logged and skipped.
		for (int i = 0; i < reportsList.length(); i++)
		{
			try
			{
				JSONObject reportData = reportsList.getJSONObject(i);
				if (reportData.has("REPORT_ID")) {	
					JSONObject resultEntry = new JSONObject();
					resultEntry.put("REPORT_ID", reportData.get("REPORT_ID"));
					resultEntry.put("NAME", reportData.get("NAME"));
					resultEntry.put("ROUTE", reportData.get("ROUTE"));
					resultEntry.put("IS_SELECTED", false);
					if(reportData.has("PRODUCT_ID")) {
						resultEntry.put("PRODUCT_ID", reportData.get("PRODUCT_ID"));
					}
					if(reportData.has("MENU_ID")) {
						resultEntry.put("MENU_ID", reportData.get("MENU_ID"));
					}
					if(reportData.has("REPORT_URL")) {
						resultEntry.put("REPORT_URL", reportData.get("REPORT_URL"));
					}
					if(!reportData.getBoolean("IS_SELECTED")) {
						updatedList.put(resultEntry);
					}
				} else if (reportData.has("LIST"))
				{
					getReportsAsSingleList(reportData.getJSONArray("LIST"), updatedList);
				}
			}
			catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in getReportsAsSingleList", e);
			}
		}
	}
	
	/**
	 * Method to set sequence of the tabs in reports page
	 * @param tabList Details of tab such as tabId and priority id
	 */
	public static void setTabsOrder(JSONArray tabList) {
		// Writes each entry's PRIORITY_ID to its tab, one update per tab. A failure stops the loop
		// and leaves the earlier tabs already reordered.
		try
		{
			for(int i=0; i<tabList.length(); i++)
			{
				JSONObject currentTabDetails = tabList.getJSONObject(i);
				Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), currentTabDetails.getLong("TAB_ID"), QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
				Row r = dataObj.getFirstRow("ADSReportTabs");
				r.set("PRIORITY_ID", currentTabDetails.getLong("PRIORITY_ID"));
				dataObj.updateRow(r);
				CommonUtil.getPersistence().update(dataObj);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "setTabsOrder", e);
		}
	}
	
	/**
	 * Method to set is_enabled column to true or false
	 * @param tabId In case of product tabs its corresponding product id
	 * @param isCustomTab Flag to check if the tab customized by user
	 * @param isSelect Flag to set or reset the value
	 */
	public static void setTabDetails(Long tabId, Boolean isCustomTab, Boolean isSelect) {
		try
		{
			// Matches on both TAB_ID and IS_CUSTOMIZABLE. On a match, IS_ENABLED is updated
			// through getPersistenceLite; otherwise a new row is added with this TAB_ID, the
			// customizable flag and IS_ENABLED.
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReportTabs", "IS_CUSTOMIZABLE"), isCustomTab, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSReportTabs");
				r.set("IS_ENABLED", isSelect);
				dataObj.updateRow(r);
				CommonUtil.getPersistenceLite().update(dataObj);
			} else {
				Row row = new Row("ADSReportTabs");
				row.set("TAB_ID", tabId);
				row.set("IS_CUSTOMIZABLE", isCustomTab);
				row.set("IS_ENABLED", isSelect);
				dataObj.addRow(row);
				CommonUtil.getPersistence().add(dataObj);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in setTabDetails", e);
		}
	}
	
	/**
	 * Method to check is_enabled column for a tab
	 * @param tabId In case of product tabs its corresponding product id
	 * @return
	 */
	public static Boolean isTabSelected(Long tabId) {
		// Defaults to true when the tab is not found or the lookup fails.
		Boolean returnVal = true;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSReportTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSReportTabs", criteria);
			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ADSReportTabs");
				returnVal = (Boolean)r.get("IS_ENABLED");
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in isTabSelected", e);
		}
		return returnVal;
	}
	
	/**
	 * Method to remove reportId from custom category
	 * @param reportDetails Details of the report to be removed
	 */
	public static void removeReport(JSONObject reportDetails) {
		try {
			// Deletes every ADSReports row with this category and report id, whatever its product
			// or menu id. TAB_ID, CATEGORY_ID and REPORT_ID must all be present in reportDetails,
			// because getLong throws otherwise and nothing is deleted.
			Long loginId = AuthUtil.getUserCredential().getLoginId();
			Long tabId = reportDetails.getLong("TAB_ID");
			Criteria criteria = new Criteria(Column.getColumn("ADSReports", "CATEGORY_ID"), reportDetails.getLong("CATEGORY_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReports", "REPORT_ID"), reportDetails.getLong("REPORT_ID"), QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in  removeReport", e);
		}
	}
}

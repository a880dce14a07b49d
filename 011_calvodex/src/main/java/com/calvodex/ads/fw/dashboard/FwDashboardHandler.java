/*
 * Static helpers for a dashboard that shows widgets from integrated point products. The helpers
 * build per-tab header (domain selector) data, add, edit and delete widget containers, create tabs
 * from templates, and choose promotion or error banners and duration rows. The header code shares
 * one cache with other callers: FwDashboardAPI.tabIdVsDefaultDomain, which maps a tab id to a map
 * of product id to current domain. FwDashboardAPI.integratedProductList restricts which products
 * are used, and a null list allows every product. Product-specific work goes through
 * fwDashboardAdapter, which the static initializer loads. Most methods catch every exception, log
 * it and return an empty or default result.
 */
package com.calvodex.ads.fw.dashboard;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutAdapter;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.dashboard.errorhandling.ADSLayoutErrorHandler;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FwDashboardHandler {  
    private static final Logger LOGGER = Logger.getLogger(FwDashboardHandler.class.getName());
    /**
     * Adapter implementation loaded once from the FW_DASHBOARD_IMPL_CLASS key. It supplies domain
     * details, default domains, custom headers, widget data, container names, module ids, duration
     * hooks and usage tracking for the methods below.
     */
    public static FwDashboardAdapter fwDashboardAdapter;
    private static final String FW_DASHBOARD_IMPL_CLASS="FW_DASHBOARD_IMPL_CLASS";
	
	static {
		// The finally block assigns the field even when getImpl throws, so class loading does not
		// fail; the field is then null, and later calls through it throw inside the callers' catch
		// blocks.
		FwDashboardAdapter dashboardAdapter = null;

		try {
			dashboardAdapter = (FwDashboardAdapter) ObjectFactory.getInstance().getImpl(FW_DASHBOARD_IMPL_CLASS);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in creating dashboard adapter instance ", e);
		} finally {
			fwDashboardAdapter = dashboardAdapter;
		}
	}
	
    /**
     * Builds one header entry per usable product of the tab. It reads the JSON "params" request
     * parameter and walks the tab's products, keeping only those that are activated and pass the
     * test connection. Domain-based products get their details from the adapter; other products
     * call the GET_HEADER_DETAILS REST API. The chosen current domain is kept per tab and product
     * in FwDashboardAPI.tabIdVsDefaultDomain, so later calls show the same domain. The result is
     * passed through removeDuplicateHeaders.
     */
    public static JSONArray getHeaderDetailsBasedOnTab(HttpServletRequest request,Long tabId){
        JSONArray dashboardHeaderDetails = new JSONArray();	
		try {
			// A missing or non-JSON "params" value throws here, and the outer catch leads to an
			// empty array being returned.
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			JSONObject selectedDomains = new JSONObject();
			if(requestParams.has("domainName")) {
				// The domainName value arrives HTML-escaped, so it is unescaped before it is
				// parsed. Its keys are product type ids as strings, matching the
				// String.valueOf(productVsTypeMapping.get(productID)) lookups below.
				selectedDomains = new JSONObject(StringEscapeUtils.unescapeHtml4(requestParams.optString("domainName")));
			}
			// Maps each product id on the tab to its product type id; the type id is the key into
			// selectedDomains.
			HashMap<Long,Long>productVsTypeMapping = TabsHandler.getProductTypesBasedOnTab(tabId);
			HashMap<Long,String>productVsCurrentDomain = new HashMap<>();
			JSONObject domainDetails = new JSONObject();
			for (Long productID : productVsTypeMapping.keySet()) {
			    // Reset for each product, so a product that is skipped or fails adds nothing at
			    // the emptiness check near the end of the loop.
			    domainDetails = new JSONObject();
			    // An unknown product id yields null here and the optString call throws, which
			    // aborts the whole loop through the outer catch.
			    JSONObject productDetails = LayoutUtil.productsMap.get(productID);
			    String productTagName = CommonUtil.getProductTagName(productID, true);
			    String productType = productDetails.optString("PRODUCT_TYPE");
			    // The test-connection flag is looked up by product tag; a missing tag defaults to
			    // "false", so that product gets no header.
			    if(JumpToHandler.isProductActivated(productID) &&
					Boolean.parseBoolean(JumpToHandler.getTestConnectionData().optString(productTagName,"false"))) {
					
					if(productType.equalsIgnoreCase("DOMAIN_BASED_PRODUCT")) {
						domainDetails = fwDashboardAdapter.getDomainDetails(request, I18N.getInstance().getBundle(request), "ads.common.text.domain",productID);
						// Reuses the map already stored for the tab, so the put below writes into
						// the shared cache directly; the later put only covers the case where the
						// tab had no entry.
						HashMap<Long,String>productVsDefaultDomain = new HashMap<>();
						if(FwDashboardAPI.tabIdVsDefaultDomain.containsKey(tabId)) {
							productVsDefaultDomain = FwDashboardAPI.tabIdVsDefaultDomain.get(tabId);
						}
						// The first domain seen for a product is cached. On later calls the cached
						// value overrides what the adapter returns. Example: the first call
						// returns "a" and caches it; a later call that returns "b" still shows
						// "a".
						if(!productVsDefaultDomain.containsKey(productID)) {
							productVsDefaultDomain.put(productID,domainDetails.getJSONObject("data").getString("currentDomain"));
						}else {
							domainDetails.getJSONObject("data").put("currentDomain", FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).get(productID));
						}
						FwDashboardAPI.tabIdVsDefaultDomain.put(tabId,productVsDefaultDomain);
						domainDetails.put("HEADER_TYPE",productDetails.optString("PRODUCT_TYPE"));
						domainDetails.put("HEADER_TYPE","DOMAIN_BASED_PRODUCT");
					}else {
						try {
							Properties apiProperties = new Properties();
							JSONObject params = new JSONObject();
							// The domain comes from the session's AUTH_OBJECT through
							// getDomainNameFromAuthObject. If that yields null, the adapter's
							// default domain for the product is sent instead.
							AuthObject authObject = (AuthObject) request.getSession().getAttribute("AUTH_OBJECT");
							String domainName = getDomainNameFromAuthObject(authObject);
							params.put("domainName",(domainName != null)?domainName:fwDashboardAdapter.getPointProductDefaultDomain(productID));
							apiProperties.setProperty("params", String.valueOf(params));
							// A null integratedProductList admits every product; otherwise only
							// listed products call the API.
							if(FwDashboardAPI.integratedProductList == null || FwDashboardAPI.integratedProductList.contains(productID)) {
								// If the API returns no JSON, getAPIResponse wraps the text under
								// responseString. The getJSONObject("data") calls below then
								// throw, the inner catch logs it, and the entry is dropped later
								// because it has no "data".
								JSONObject apiResponseJSON = getAPIResponse(productID, "GET_HEADER_DETAILS", apiProperties);
								domainDetails = apiResponseJSON;
								domainDetails.put("HEADER_TYPE",productDetails.optString("PRODUCT_TYPE"));
								// If the tab has no cache entry yet, a fresh map holding only this
								// product's currentDomain from the response is stored.
								if(!FwDashboardAPI.tabIdVsDefaultDomain.containsKey(tabId)) {
									HashMap<Long,String>productVsDefaultDomain = new HashMap<>();
									productVsDefaultDomain.put(productID,domainDetails.getJSONObject("data").getString("currentDomain"));
									FwDashboardAPI.tabIdVsDefaultDomain.put(tabId,productVsDefaultDomain);
								}else {
									if(!FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).containsKey(productID)) {
										HashMap<Long,String>productVsDefaultDomain = FwDashboardAPI.tabIdVsDefaultDomain.get(tabId);								
										productVsDefaultDomain.put(productID,domainDetails.getJSONObject("data").getString("currentDomain"));
										FwDashboardAPI.tabIdVsDefaultDomain.put(tabId,productVsDefaultDomain);
									}else {
										// A cached domain is kept only while it still appears,
										// matched case-insensitively, as a SERVER_VALUE in the
										// response's domainList. Otherwise the response's
										// currentDomain replaces it in both the output and the
										// cache. Example: cached "x" with a listed SERVER_VALUE
										// "X" keeps "x".
										String cachedDomain = FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).get(productID);
										if(isHeaderFoundInResponse(apiResponseJSON,cachedDomain)) {
											domainDetails.getJSONObject("data").put("currentDomain", cachedDomain);		
										}else {
											String newDomain  = domainDetails.getJSONObject("data").optString("currentDomain");
											domainDetails.getJSONObject("data").put("currentDomain",newDomain);
											FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).put(productID,newDomain);
										}
									}
									// A client-selected domain that the response does not list is
									// replaced by the current domain, so the header-change step
									// below applies a listed value. This runs only when the tab
									// already had a cache entry.
									if(!isHeaderFoundInResponse(apiResponseJSON,selectedDomains.optString(String.valueOf(productVsTypeMapping.get(productID))))) {
										selectedDomains.put(String.valueOf(productVsTypeMapping.get(productID)),domainDetails.getJSONObject("data").optString("currentDomain"));
									} 	
								}
							}							
						}catch(Exception e) {
							LOGGER.log(Level.SEVERE,"Exception in getting header data from child products",e);
						}
					}	
					// When the client reports a header change and has a selection for this product
					// type, the selection wins. It is written into the response's currentDomain,
					// and the tab's cache entry is replaced by productVsCurrentDomain, which holds
					// the selections applied so far in this call.
					if(requestParams.optBoolean("isHeaderChanged",false) && selectedDomains.has(String.valueOf(productVsTypeMapping.get(productID)))){
						String currentDomainName = String.valueOf(selectedDomains.get(String.valueOf(productVsTypeMapping.get(productID))));
						productVsCurrentDomain.put(productID, currentDomainName);						
						FwDashboardAPI.tabIdVsDefaultDomain.put(tabId, productVsCurrentDomain);
						if(domainDetails.has("data")) {
							domainDetails.getJSONObject("data").put("currentDomain",currentDomainName);
						}
					}							
					// Entries without a "data" object, such as skipped products or failed API
					// calls, are not returned.
					if(!domainDetails.isEmpty() && domainDetails.has("data")) {
						dashboardHeaderDetails.put(domainDetails);
					}
				}			
			}
			JSONObject headerParams = new JSONObject();
			headerParams.put("HEADER_LIST", dashboardHeaderDetails);
			// The adapter receives the header list built so far and the ids of all products on the
			// tab, including those that were skipped.
			fwDashboardAdapter.addCustomHeaders(request, headerParams, productVsTypeMapping.keySet());
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in getting the dashboard headers",e);
		}
		// Deduplication runs even after an exception, so any headers collected before the failure
		// are still returned.
		return removeDuplicateHeaders(dashboardHeaderDetails);
    }
    
    /**
     * Returns true when any entry in data.domainList has a SERVER_VALUE equal to currentDomain,
     * ignoring case. A null currentDomain never matches. A response without data or domainList
     * throws JSONException to the caller.
     */
    public static boolean isHeaderFoundInResponse(JSONObject apiResponseJSON,String currentDomain) {
    	JSONArray domainList = apiResponseJSON.getJSONObject("data").getJSONArray("domainList");
		for (int i = 0; i < domainList.length(); i++) {
			JSONObject object = domainList.getJSONObject(i);
			if (object.optString("SERVER_VALUE").equalsIgnoreCase(currentDomain)) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * Keeps only the first header for each data.PRODUCT_TYPE, in input order. Example: headers
     * with types 3, 5, 3 give two entries, 3 and 5. If an entry lacks data.PRODUCT_TYPE, the loop
     * stops and the headers kept so far are returned.
     */
    public static JSONArray removeDuplicateHeaders(JSONArray dashboardHeaders) {
    	JSONArray uniqueDashboardHeaders = new JSONArray();
    	try {
	    	HashSet<Long>productTypes = new HashSet<>();
	    	for(int x=0; x<dashboardHeaders.length(); x++) {
	    		if(productTypes.add(dashboardHeaders.getJSONObject(x).getJSONObject("data").getLong("PRODUCT_TYPE"))) {
	    			uniqueDashboardHeaders.put(dashboardHeaders.getJSONObject(x));
	    		}
	    	}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception in removing the duplicate headers",e);
    	}
    	return uniqueDashboardHeaders;
    }
    
    /**
     * Wraps data as the dashboard/error-handler component. Empty data gets the no-data text from
     * the default bundle as MESSAGE; data carrying ERROR_MESSAGE gets it copied into MESSAGE; any
     * other data is left as it is.
     */
    public static JSONObject getHTMLComponentForFwDashboard(JSONObject data) {
    	JSONObject htmlComponent = new JSONObject();
    	try{
    		htmlComponent.put("DATA", data);
    		if(data.isEmpty()) {
    			 data.put("MESSAGE", I18N.getInstance().getBundle().getString("ads.home.layout.container.component_no_data_avail"));
    		}else if(data.has("ERROR_MESSAGE")) {
    			data.put("MESSAGE", data.optString("ERROR_MESSAGE"));
    		}
    		htmlComponent.put("NAME", "dashboard/error-handler");

    	}catch(Exception e){
    		LOGGER.log(Level.SEVERE,"Exception in getting the html component",e);
    	}
    	return htmlComponent;
    }

    /**
     * Builds the same error-handler component shape as above, with a MESSAGE taken directly from
     * the given text.
     */
    public static JSONObject createHTMLComponentForFwDashboard(String errorMessage) {
    	JSONObject htmlComponent = new JSONObject();
    	try{
    		JSONObject data = new JSONObject();
    		htmlComponent.put("DATA",data);
    		data.put("MESSAGE",errorMessage);
    		htmlComponent.put("NAME", "dashboard/error-handler");

    	}catch(Exception e){
    		LOGGER.log(Level.SEVERE,"Exception in getting the html component",e);
    	}
    	return htmlComponent;
    }
    
    /**
     * Adds a point-product widget to a tab. It first looks for a container on the layout that
     * already carries the component. A found, non-customizable container is only linked to the
     * tab. Otherwise a new customizable container is created, with customization, type, menu and
     * tab-link rows, and its id is passed to the adapter's usage tracker. All failures are logged,
     * and nothing is returned.
     */
    public static void addContainerForPointProduct(JSONObject addWidgetParams) {		
	    try {
			Long conId = null;
			ArrayList<String> tablesList = new ArrayList<String>();
			tablesList.add("ADSLayoutContainers");
			tablesList.add("ADSContainerVsType");
			tablesList.add("ADSDashboardCustomization");
			tablesList.add("ADSContainerVsComponent");

	    	// Each of the four tables is joined as a left join, so the layout and component match
	    	// works even when some related rows are absent.
	    	boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins, true);
			// LAYOUT_ID and COMPONENT_ID are parsed from their string forms. A missing
			// COMPONENT_ID makes optString return null, parseLong throws, and nothing is added.
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),
					Long.parseLong(addWidgetParams.optString("LAYOUT_ID")), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),
					Long.parseLong(addWidgetParams.optString("COMPONENT_ID",null)), QueryConstants.EQUAL));

			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			DataObject dataobject = CommonUtil.getPersistence().get(query);
			boolean isCustomizable = false;

			if (!dataobject.isEmpty()) {
				Row row = dataobject.getRow("ADSLayoutContainers");
				conId = (Long) row.get("CONTAINER_ID");
				// Unboxing the stored flag throws if IS_CUSTOMIZABLE is null, which ends the
				// method through the catch.
				isCustomizable = (boolean)row.get("IS_CUSTOMIZABLE");

				if (isCustomizable == false) {

					Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID"));
					// The new link goes after the tab's current highest priority. Example: a
					// maximum of 4 gives priority 5.
					long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID",
							String.valueOf(tabId)) + 1;

					// The DataObject is replaced by one holding only the new link row. After the
					// add it is non-empty and isCustomizable is false, so the creation block below
					// is skipped.
					dataobject = CommonUtil.getPersistence().constructDataObject();
					Row r = new Row("ADSTabVsContainer");
					r.set("TAB_ID", tabId);
					r.set("CONTAINER_ID", conId);
					r.set("PRIORITY_ID", priority);
					r.set("X_COORDINATE", Long.parseLong(addWidgetParams.optString("X_COORDINATE")));
					r.set("Y_COORDINATE", Long.parseLong(addWidgetParams.optString("Y_COORDINATE")));
					dataobject.addRow(r);
					CommonUtil.getPersistence().add(dataobject);
				}
			}

			// Runs when no matching container exists, or when the match is customizable; a
			// customizable match is never reused, and a new container is created instead.
			if (dataobject.isEmpty() || isCustomizable == true) {

				dataobject = CommonUtil.getPersistence().constructDataObject();
				Row containerRow = new Row("ADSLayoutContainers");
				Row containerVsType = new Row("ADSContainerVsType");

				containerRow.set("LAYOUT_ID", addWidgetParams.get("LAYOUT_ID"));
				containerRow.set("CONTAINER_NAME",
						StrUtil.decodeURIComponent(addWidgetParams.optString("CONTAINER_NAME")));
				containerRow.set("WIDTH", addWidgetParams.get("WIDTH"));
				containerRow.set("HEIGHT", addWidgetParams.get("HEIGHT"));
				containerRow.set("IS_CUSTOMIZABLE", true);
				containerRow.set("IS_TRANSLATION_NEEDED", false);
				containerRow.set("IS_DEFAULT", false);
				containerRow.set("SHOW_HEADER", true);

				dataobject.addRow(containerRow);
				Row dashboardCustomizationRow = new Row("ADSDashboardCustomization");
				// The dependent rows take CONTAINER_ID from containerRow before anything is
				// stored. All rows go in with the single add near the end, after which the stored
				// id is read back from the DataObject.
				dashboardCustomizationRow.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				dashboardCustomizationRow.set("POINT_PRODUCT_ID", Long.valueOf(addWidgetParams.getLong("POINT_PRODUCT_ID")));
				dashboardCustomizationRow.set("POINT_PRODUCT_COMPONENT_KEY", addWidgetParams.get("COMPONENT_ID"));
				dataobject.addRow(dashboardCustomizationRow);

				containerVsType.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));

				String type;

				// For allowed products, the widget type comes from MODULE_KEY. The summary module
				// name is used as it is; other keys are resolved to a module name through the
				// lookup table; the chart module uses GRAPH_TYPE instead. Other products use
				// GRAPH_TYPE and get an ADSContainerVsComponent row with the module id from the
				// adapter.
				if(FwDashboardAPI.integratedProductList == null || FwDashboardAPI.integratedProductList.contains(addWidgetParams.getLong("POINT_PRODUCT_ID"))) {
					String moduleKey = addWidgetParams.getString("MODULE_KEY");
					if(!moduleKey.equals(DashboardWidgetTypes.getSummaryModuleName())){
						// resolveModuleKeyForPointProduct falls back to 1L when the key has no
						// lookup row for this product.
						Long resolvedModuleKey = resolveModuleKeyForPointProduct(moduleKey, addWidgetParams.getLong("POINT_PRODUCT_ID"));
						moduleKey =  DashboardWidgetTypes.getModule(resolvedModuleKey).getModuleName();
					}else {
						moduleKey = DashboardWidgetTypes.getSummaryModuleName();
					}
					type = moduleKey.equals(DashboardWidgetTypes.getChartModuleName()) ? String.valueOf(addWidgetParams.get("GRAPH_TYPE")) : moduleKey ;
				} else {
					type=String.valueOf(addWidgetParams.get("GRAPH_TYPE"));
					Row containerVsComponent = new Row("ADSContainerVsComponent");
					containerVsComponent.set("COMPONENT_ID", addWidgetParams.get("COMPONENT_ID"));
					containerVsComponent.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
					containerVsComponent.set("MODULE_ID", fwDashboardAdapter.getModuleID(Long.valueOf(addWidgetParams.optLong("MODULE_ID")),addWidgetParams.optString("MODULE_NAME")));
					dataobject.addRow(containerVsComponent);
				}

				// The stored TYPE is whatever the layout adapter's getDefaultGraphType returns for
				// the component and the type chosen above.
				containerVsType.set("TYPE",((LayoutAdapter)ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS")).getDefaultGraphType(addWidgetParams.opt("COMPONENT_ID"),type));
				containerVsType.set("CHART_COLOR",addWidgetParams.get("COLOR"));

				dataobject.addRow(containerVsType);

				// Add Default Menu for Widgets
				Iterator<?> defaultMenuRows = CommonUtil.getPersistence()
						.get("ADSMenu", new Criteria(Column.getColumn("ADSMenu", "IS_DEFAULT"), true, QueryConstants.EQUAL))
						.getRows("ADSMenu");

				while (defaultMenuRows.hasNext()) {
					Row containerVsMenu = new Row("ADSContainerVsMenu");
					Row defaultMenuRow = (Row) defaultMenuRows.next();
					containerVsMenu.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
					containerVsMenu.set("MENU_ID", defaultMenuRow.get("MENU_ID"));
					containerVsMenu.set("PRIORITY_ID", defaultMenuRow.get("PRIORITY_ID"));
					dataobject.addRow(containerVsMenu);
				}

				Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID"));
				long priority = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID",
						String.valueOf(tabId)) + 1;
				
		

				Row tabVsContainer = new Row("ADSTabVsContainer");
				tabVsContainer.set("TAB_ID", tabId);
				tabVsContainer.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				tabVsContainer.set("PRIORITY_ID", priority);
				Long xCoord = Long.parseLong(addWidgetParams.optString("X_COORDINATE"));
				Long yCoord = Long.parseLong(addWidgetParams.optString("Y_COORDINATE"));
				// hasNoWidgets is checked before the new link is stored. The first widget on an
				// empty tab is therefore placed at 0,0 whatever coordinates were requested.
				// Example: an empty tab with X 8 and Y 3 stores 0 and 0.
				tabVsContainer.set("X_COORDINATE", hasNoWidgets(tabId) ? 0 : xCoord);
				tabVsContainer.set("Y_COORDINATE", hasNoWidgets(tabId) ? 0 : yCoord);
				dataobject.addRow(tabVsContainer);

				CommonUtil.getPersistence().add(dataobject);
				// The stored container id is written back into addWidgetParams, so the usage
				// tracker receives it along with the other widget fields.
				conId = (Long) dataobject.getFirstValue("ADSLayoutContainers", "CONTAINER_ID");
				addWidgetParams.put("CONTAINER_ID",conId);
				fwDashboardAdapter.dashboardWidgetUsageTracker(addWidgetParams);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in adding the container", e);
		}
	}
	
    /**
     * Rewrites an existing point-product widget by CONTAINER_ID: component key (from
     * POINT_PRODUCT_MAPPING_KEY), product id, decoded name, type and chart colour. All changes are
     * persisted by the single update at the end, so a failure partway through stores none of them.
     * A missing CONTAINER_ID makes getLong throw, and nothing changes.
     */
    public static void updateEditedWidgetForPointProduct(JSONObject updateWidgetParams) {		
    	try {
    		DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList("ADSLayoutContainers","ADSContainerVsType","ADSDashboardCustomization"), new Criteria(
    				Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), Long.valueOf(updateWidgetParams.getLong("CONTAINER_ID")), QueryConstants.EQUAL));
    		if(!dataObject.isEmpty()) {
    			Row adsContainerPointProductComponentRow = dataObject.getFirstRow("ADSDashboardCustomization");
    			adsContainerPointProductComponentRow.set("POINT_PRODUCT_COMPONENT_KEY", updateWidgetParams.optString("POINT_PRODUCT_MAPPING_KEY"));
    			adsContainerPointProductComponentRow.set("POINT_PRODUCT_ID", Long.valueOf(updateWidgetParams.optLong("POINT_PRODUCT_ID")));
    			dataObject.updateRow(adsContainerPointProductComponentRow);

    			Row containerRow = dataObject.getFirstRow("ADSLayoutContainers");
    			containerRow.set("CONTAINER_NAME", StrUtil.decodeURIComponent(updateWidgetParams.optString("CONTAINER_NAME")));
    			dataObject.updateRow(containerRow);

    			Row containerTypeRow = dataObject.getFirstRow("ADSContainerVsType");
    			// The module key is resolved for the given product; an unknown key falls back to
    			// 1L.
    			Long resolvedModuleKey = resolveModuleKeyForPointProduct(updateWidgetParams.optString("MODULE_KEY"),updateWidgetParams.optLong("POINT_PRODUCT_ID"));
    			String moduleName = DashboardWidgetTypes.getModule(resolvedModuleKey).getModuleName();
    			// GRAPH_TYPE is used only for chart or summary modules; every other module stores
    			// its module name as TYPE. Example: a chart module with GRAPH_TYPE "pie" stores
    			// "pie".
    			if (updateWidgetParams.has("GRAPH_TYPE") && (moduleName.equals(DashboardWidgetTypes.getChartModuleName()) || moduleName.equals(DashboardWidgetTypes.getSummaryModuleName()))) {
    				containerTypeRow.set("TYPE",updateWidgetParams.get("GRAPH_TYPE"));					
    			} else {
    				containerTypeRow.set("TYPE",moduleName);
    			}
    			// opt returns null when COLOR is absent, so the stored colour is set to null.
    			containerTypeRow.set("CHART_COLOR",updateWidgetParams.opt("COLOR"));
    			dataObject.updateRow(containerTypeRow);
    			CommonUtil.getPersistence().update(dataObject);
    		}
    	} catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in updating the edited widget", e);
    	}	
    }
    
    /**
     * Returns the POINT_PRODUCT_MODULE_KEY of each lookup row for the product, in row order. It
     * returns an empty list when there are no rows or on error.
     */
    public static List<String> getModulesForPointProduct(Long productID) {
    	List<String> requiredModuleList = new ArrayList<>();
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModuleLookup", "POINT_PRODUCT_ID"), productID,QueryConstants.EQUAL);
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutModuleLookup"));
    		selectQuery.setCriteria(criteria);
    		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModuleLookup", "*"));
    		DataObject dataobject = CommonUtil.getPersistence().get(selectQuery);
    		if (!dataobject.isEmpty()) {
    			Iterator<Row> rowIterator = dataobject.getRows("ADSLayoutModuleLookup");
    			while (rowIterator.hasNext()) {
    				Row lookupRow = rowIterator.next();
    				String moduleKey = (String) lookupRow.get("POINT_PRODUCT_MODULE_KEY");
    				requiredModuleList.add(moduleKey);
    			}
    		}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception in getting the required modules",e);
    	}
    	return requiredModuleList;
    }
    
    /**
     * Returns the MODULE_ID of the first lookup row matching both the key and the product. It
     * returns 1L when there is no match or the query fails; callers pass the result to
     * DashboardWidgetTypes.getModule.
     */
    public static Long resolveModuleKeyForPointProduct(String moduleKey,Long productId) {
    	Long moduleId = 1L;
    	try {
    		Criteria requiredModulesCriteria = new Criteria(Column.getColumn("ADSLayoutModuleLookup", "POINT_PRODUCT_MODULE_KEY"), moduleKey, QueryConstants.EQUAL);
    		requiredModulesCriteria = requiredModulesCriteria.and(new Criteria(Column.getColumn("ADSLayoutModuleLookup", "POINT_PRODUCT_ID"), productId, QueryConstants.EQUAL));
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutModuleLookup"));
    		selectQuery.setCriteria(requiredModulesCriteria);
    		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModuleLookup", "*"));
    		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
    		if(!dataObject.isEmpty()) {
    			Row moduleRow = dataObject.getFirstRow("ADSLayoutModuleLookup");
    			moduleId = (Long) moduleRow.get("MODULE_ID");
    		}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception in resolving the module key",e);
    	}
    	return moduleId;
    }
    
    /**
     * Reads the container's customization row, joined with its tab link, and returns
     * POINT_PRODUCT_CONTAINER_ID, PRODUCT_ID, TAB_ID and DEFAULT_DOMAIN. It returns an empty
     * object when nothing matches or on error.
     */
    public static JSONObject getPointProductContainerDetails(Long containerId) {
    	JSONObject containerDetails = new JSONObject();
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDashboardCustomization"));
    		selectQuery.addSelectColumn(Column.getColumn("ADSDashboardCustomization", "*"));
    		Criteria crit = new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerId, 0);
    		selectQuery.setCriteria(crit.and(new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_CONTAINER_ID"),null, 1)));
    		selectQuery.addJoin(new Join(Table.getTable("ADSDashboardCustomization"), Table.getTable("ADSTabVsContainer"), new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
    		selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer", "*"));
    		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
    		if (!dataObject.isEmpty()) {
    			Long pointProductContainerId = (Long) dataObject.getFirstRow("ADSDashboardCustomization").get("POINT_PRODUCT_CONTAINER_ID");
    			Long pointProductId = (Long) dataObject.getFirstRow("ADSDashboardCustomization").get("POINT_PRODUCT_ID");
    			// When the container is linked to several tabs, only the first fetched tab row
    			// supplies TAB_ID.
    			Long tabId  = (Long) dataObject.getFirstRow("ADSTabVsContainer").get("TAB_ID");
    			containerDetails.put("POINT_PRODUCT_CONTAINER_ID", pointProductContainerId);
    			containerDetails.put("PRODUCT_ID", pointProductId);
    			containerDetails.put("TAB_ID",tabId);
    			// DEFAULT_DOMAIN is the stored component key, which addInCompatibleTab fills with
    			// serverCloudAccountValue for cloud-based products.
    			containerDetails.put("DEFAULT_DOMAIN", dataObject.getFirstRow("ADSDashboardCustomization").get("POINT_PRODUCT_COMPONENT_KEY"));
    		}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception in getting container details",e);
    	}
    	return containerDetails;
    }
    
    /**
     * Makes sure the user has a layout named LAYOUT_<userId>, then walks the tab templates in
     * PRIORITY_ID order. Templates of unintegrated products are flagged IS_POPULATED. For a new or
     * tab-less layout, every default template is added. Otherwise a non-default template of an
     * integrated, allowed product is added when it is flagged IS_POPULATED and has no tab yet.
     */
    public static void addTabToDashboard(JSONObject layoutParams) {
    	try {
    		
			Long userId = layoutParams.optLong("userId");
    		// Matches the user's layout by USER_ID, a LAYOUT_GROUP_ID compared with null, and the
    		// LAYOUT_<userId> name.
    		Criteria userNameCriteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
			userNameCriteria = userNameCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, 0));
			String layoutName = "LAYOUT_" + userId;
			userNameCriteria = userNameCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0));
			boolean isLayoutCreated = false;

			DataObject layoutDataObject = CommonUtil.getPersistence().get("ADSLayout", userNameCriteria);
			// When no layout row is found, one is stored and isLayoutCreated is set, so default
			// templates are added below.
			if (!layoutDataObject.containsTable("ADSLayout")) {
				Row adsLayoutRow = new Row("ADSLayout");
				layoutName = "LAYOUT_" + userId;
				adsLayoutRow.set("LAYOUT_NAME", layoutName);
				adsLayoutRow.set("USER_ID", userId);
				layoutDataObject.addRow(adsLayoutRow);
				CommonUtil.getPersistence().add(layoutDataObject);

				isLayoutCreated = true;
			}

			Long layoutID = DashboardHandler.getLayoutId(userId);
			
			// A result of 0 from the lowest-priority tab lookup is treated the same as a newly
			// created layout.
			if(TabsHandler.getTabIdWithLowestPriority(layoutID) == 0) {
				isLayoutCreated = true;
			}

    		SelectQuery selectQuery  = new SelectQueryImpl(Table.getTable("ADSTabTemplates"));
    		selectQuery.addJoin(new Join("ADSTabTemplates", "ADSTabTemplatesVsProductMapping", new String[] { "ID" }, new String[] { "TEMPLATE_ID" }, 2));
    		selectQuery.addJoin(new Join("ADSTabTemplates", "ADSLayoutTabs", new String[] { "ID" }, new String[] { "TEMPLATE_ID" }, 1));
    		selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplates", "*"));
    		selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "*"));
    		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "TAB_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "TEMPLATE_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"));
    		
    		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ADSTabTemplates", "PRIORITY_ID"),Boolean.TRUE));
    		    		
    		Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_CUSTOM"), false, QueryConstants.EQUAL);
    		// Fetches every non-custom template, together with any template that already has a tab
    		// on this layout.
    		criteria = criteria.or(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL));
    		selectQuery.setCriteria(criteria);
    		DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
    		Iterator<?> rows = dataObject.getRows("ADSTabTemplates");
    		while(rows.hasNext()) {
    			Row row = (Row) rows.next();
    		    Long   templateId = (Long) row.get("ID");
    		    Long templatePriorityId = (Long) row.get("PRIORITY_ID");
    		    Row adsTemplateVsProductRow = dataObject.getRow("ADSTabTemplatesVsProductMapping", row);
    		    Long pointProductID = (Long) adsTemplateVsProductRow.get("POINT_PRODUCT_ID");
    		    boolean isProductIntegrated = com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(pointProductID);
    		    // True when the fetched result holds a layout tab row for this template id.
    		    boolean isTabAvailable = dataObject.getRow("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)) != null;
    			
    			// Mark the templates of unintegrated products as populated so that they won't be created in the dashboard
    		    if(!isProductIntegrated) {
    		        adsTemplateVsProductRow.set("IS_POPULATED", true);
    		        dataObject.updateRow(adsTemplateVsProductRow);
    				// The whole fetched DataObject is written back, not only the changed mapping
    				// row.
    				com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dataObject);
    		    }

				// Unboxing IS_DEFAULT throws if the value is null, which stops the loop through
				// the catch.
				boolean isDefault = (boolean) dataObject.getRow("ADSTabTemplates", new Criteria(Column.getColumn("ADSTabTemplates", "ID"), templateId, 0)).get("IS_DEFAULT");

				// For a new layout, each default template is added with its own template priority,
				// and continue skips the integrated-product check for that template.
				if (isLayoutCreated && isDefault) {
					CommonUtil.getPersistence().update(layoutDataObject);
					TabsHandler.addTemplateToTab((Long) layoutDataObject.getFirstValue("ADSLayout", "LAYOUT_ID"), null, templateId, templatePriorityId, true);
					continue;
				}

    			// Check for all the integrated products, and add the corresponding templates
    			if (isProductIntegrated && !isTabAvailable && (adsTemplateVsProductRow.get("IS_POPULATED")).equals(true)) {
					// The flag is reset to false before the tab is added. Because the check above
					// needs the flag to be true, the same template is not added again on a later
					// call. Example: flag true and no tab gives a new tab and flag false; the next
					// call skips it.
					if (!isDefault && (FwDashboardAPI.integratedProductList == null || FwDashboardAPI.integratedProductList.contains(pointProductID))) {
						adsTemplateVsProductRow.set("IS_POPULATED", false);
						dataObject.updateRow(adsTemplateVsProductRow);
						com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(dataObject);
						CommonUtil.getPersistence().update(layoutDataObject);
						TabsHandler.addTemplateToTab((Long) layoutDataObject.getFirstValue("ADSLayout", "LAYOUT_ID"), null, templateId, null, true);
					}
				}
    		}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in adding tab", e);
		}
	}

    /**
     * Creates a tab for one non-custom template from the product's current widgets. It first asks
     * the adapter for widget data and falls back to the LOAD_DASHBOARD_CONTAINERS REST API; an API
     * error code returns an error component marked hasError. Each returned widget becomes a
     * container on a three-column grid with type, customization and duration rows. It returns
     * {TAB_ID}, or null when there is no widget data or on error.
     */
    public static JSONObject addInCompatibleTab(JSONObject layoutParams) {
		try {
			
			Long userId = layoutParams.optLong("userId");
    		  		
    		SelectQuery selectQuery  = new SelectQueryImpl(Table.getTable("ADSTabTemplates"));
    		selectQuery.addJoin(new Join("ADSTabTemplates", "ADSTabTemplatesVsProductMapping", new String[] { "ID" }, new String[] { "TEMPLATE_ID" }, 2));
    		selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplates", "*"));
    		selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "*"));
    		
    		Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_CUSTOM"), false, 0);
			// Selects the template by the TEMPLATE_ID parameter. A missing template makes the
			// reads below fail, and the method returns null.
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTabTemplates", "ID"), layoutParams.get("TEMPLATE_ID"), 0));
			selectQuery.setCriteria(criteria);
    		DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(selectQuery);
    		Row row = dataObject.getRow("ADSTabTemplates");
			Row adsTemplateVsProductRow = dataObject.getRow("ADSTabTemplatesVsProductMapping");


			Long pointProductID = (Long) adsTemplateVsProductRow.get("POINT_PRODUCT_ID");
			String tabName = (String) row.get("NAME");
			
			String productLayoutType = LayoutUtil.productsMap.get(pointProductID).getString("PRODUCT_TYPE");
			// Time-based product types get default calendar durations for widgets that bring none
			// of their own.
			boolean isTimeBasedProduct = isTimeBasedProduct(productLayoutType);

			Properties properties = new Properties();
			JSONObject requestParams = new JSONObject();
			String appDN = com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName();
			Properties loginParams = com.calvodex.ads.fw.common.util.CommonUtil.getLoginProperties(userId, "USER_ID");
			requestParams.put("userName", loginParams.getProperty("NAME"));
			// A non-empty layoutDomainName overrides the user's login domain in the request
			// parameters.
			requestParams.put("domainName", layoutParams.optString("layoutDomainName").isEmpty()
											? loginParams.getProperty("DOMAINNAME")
											: layoutParams.optString("layoutDomainName"));
			// Set to "true" when the user's login domain equals the application domain name.
			requestParams.put("isProductUser", loginParams.getProperty("DOMAINNAME").equals(appDN) ? "true" : "false");
			requestParams.put("isEmber", true);
			requestParams.put("userId", userId);
			properties = DashboardAPI.setEmbedDashboardParams(properties, userId);
			properties.put("domainName", layoutParams.optString("layoutDomainName"));
			// The request parameters are stored as a JSONObject value in the Properties, next to
			// the embed parameters and the raw layoutDomainName.
			properties.put("params", requestParams);
			
			JSONObject containerResponse = new JSONObject();
			// Any failure in this block is logged only as a warning. containerResponse keeps its
			// last value, and the DATA check below decides whether anything is created.
			try {
				JSONObject productDetails = LayoutUtil.productsMap.get(pointProductID);
				productDetails.put("tabName",tabName);
				fwDashboardAdapter.customizeWidgetLoadRequest(requestParams, properties);
				fwDashboardAdapter.getProductWidgets(productDetails, containerResponse, properties);
				// The adapter marks a filled response with HAS_TAB_DATA; the marker is removed so
				// that only widget data remains. Without the marker the REST API is used instead.
				if (containerResponse.has("HAS_TAB_DATA")) {
					containerResponse.remove("HAS_TAB_DATA");
				} else {
					containerResponse = getAPIResponse(pointProductID, "LOAD_DASHBOARD_CONTAINERS", properties);
					// An ERROR_CODE from the API is turned into an error component through
					// ADSLayoutErrorHandler and returned with hasError true, so no tab is created.
					if (containerResponse.has("ERROR_CODE")) {
						String errorCode = containerResponse.optString("ERROR_CODE");
						JSONObject errorParams = new JSONObject();
						errorParams.put("PRODUCT_ID",pointProductID);
						errorParams.put("RESOURCE_BUNDLE",I18N.getInstance().getBundle());
						errorParams.put("ERROR_CODE", errorCode);
						JSONObject errorComponentDetails = ADSLayoutErrorHandler.getInstance().getErrorComponent(errorParams);
						JSONObject responseData = getHTMLComponentForFwDashboard(errorComponentDetails);
						responseData.put("hasError", true);
						return responseData;
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "API Response for Backward Compatibility is not received");
			}

			// Rows are written only when DATA is a non-empty array; otherwise the method falls
			// through to return null.
			if(containerResponse != null && !containerResponse.isEmpty() && containerResponse.optJSONArray("DATA") != null && !containerResponse.optJSONArray("DATA").isEmpty()) {
				Long layoutID = Long.parseLong(layoutParams.get("LAYOUT_ID").toString());
				
				DataObject containerDataObject = CommonUtil.getPersistence().constructDataObject();
				Row adsLayoutTabRow = new Row("ADSLayoutTabs");
				adsLayoutTabRow.set("LAYOUT_ID", layoutID);
				adsLayoutTabRow.set("TAB_NAME", tabName);
				adsLayoutTabRow.set("IS_TRANSLATION_NEEDED",true);
				adsLayoutTabRow.set("IS_CUSTOMIZABLE", true);
				adsLayoutTabRow.set("TEMPLATE_ID",layoutParams.get("TEMPLATE_ID"));
				containerDataObject.addRow(adsLayoutTabRow);
				// The tab row is stored first, so its TAB_ID is available to the LHS row and the
				// container links.
				CommonUtil.getPersistence().add(containerDataObject);
				Long tabID = (Long) adsLayoutTabRow.get("TAB_ID");
				Long tabPriorityID = (Long) row.get("PRIORITY_ID");

				Row adsLayoutLHS = new Row("ADSLayoutLHS");
				adsLayoutLHS.set("LAYOUT_ID", layoutID);
				adsLayoutLHS.set("TAB_ID", tabID);
				// The tab's left-hand entry goes after the layout's current highest LHS priority.
				adsLayoutLHS.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutID)) + 1);
				containerDataObject.addRow(adsLayoutLHS);
				CommonUtil.getPersistence().update(containerDataObject);

				// DATA is an array of arrays. Every inner widget is placed in one running
				// sequence, whatever its outer group.
				JSONArray containerDataArray = containerResponse.getJSONArray("DATA");
				// Grid placement: each widget is 4 wide and 3 high. x steps by 4 and wraps to 0
				// past 8; every third widget moves y down by 3. Example: widgets one to four land
				// at (0,0), (4,0), (8,0) and (0,3).
				int x_coord = 0;
				int y_coord = 0;
				int y_counter = 1;
				for(int x=0; x<containerDataArray.length(); x++) {
					JSONArray innerContainerDataArray = containerDataArray.getJSONArray(x);
					for(int y=0; y<innerContainerDataArray.length(); y++) {
						JSONObject containerData = innerContainerDataArray.getJSONObject(y);
						Row adsLayoutContainerRow = new Row("ADSLayoutContainers");
						adsLayoutContainerRow.set("LAYOUT_ID", layoutID);
						JSONObject productDetails = LayoutUtil.productsMap.get(pointProductID);
						String productType = productDetails.optString("PRODUCT_TYPE");
						StringBuilder containerName = new StringBuilder();
						// The adapter may fill containerName; if it stays empty, the widget's NAME
						// is used.
						fwDashboardAdapter.getContainerName(productDetails,containerData,containerName);
						if(containerName.length() == 0) {
							adsLayoutContainerRow.set("CONTAINER_NAME",containerData.optString("NAME"));
						}else {
							adsLayoutContainerRow.set("CONTAINER_NAME",containerName.toString());
						}
						adsLayoutContainerRow.set("WIDTH", 4L);
						adsLayoutContainerRow.set("HEIGHT", 3L);
						adsLayoutContainerRow.set("IS_CUSTOMIZABLE", false);
						containerDataObject.addRow(adsLayoutContainerRow);
						// Each container row is persisted at once, and the CONTAINER_ID read from
						// it keys the link, type, customization and duration rows that follow.
						CommonUtil.getPersistence().update(containerDataObject);
						Long containerId = (Long) adsLayoutContainerRow.get("CONTAINER_ID");
						Row adsTabVsContainerRow = new Row("ADSTabVsContainer");
						adsTabVsContainerRow.set("TAB_ID", tabID);
						// The priority is recomputed for each widget from the tab's stored maximum
						// and is reused as the type row's PRIORITY_ID.
						Long priorityId = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabID)) + 1;
						adsTabVsContainerRow.set("PRIORITY_ID",priorityId);
						adsTabVsContainerRow.set("IS_HEADER", false);
						adsTabVsContainerRow.set("CONTAINER_ID",containerId);
						adsTabVsContainerRow.set("X_COORDINATE", x_coord);
						adsTabVsContainerRow.set("Y_COORDINATE", y_coord);
						x_coord += 4;
						y_counter ++;
						if(x_coord > 8) {
							x_coord = 0;
						}
						if(y_counter > 3) {
							y_counter = 1;
							y_coord +=3;
						}
						containerDataObject.addRow(adsTabVsContainerRow);
						CommonUtil.getPersistence().update(containerDataObject);

						Row adsContainerVsTypeRow = new Row("ADSContainerVsType");
	                    adsContainerVsTypeRow.set("TYPE","bar");
	                    adsContainerVsTypeRow.set("CHART_COLOR","#0091CC");
	                    adsContainerVsTypeRow.set("PRIORITY_ID",priorityId);
	                    adsContainerVsTypeRow.set("CONTAINER_ID", containerId);
	                    containerDataObject.addRow(adsContainerVsTypeRow);
	                    CommonUtil.getPersistence().update(containerDataObject);
	                    
	                    Row adsDashboardCustomizationRow = new Row("ADSDashboardCustomization");
	                    adsDashboardCustomizationRow.set("CONTAINER_ID",containerId);
	                    adsDashboardCustomizationRow.set("POINT_PRODUCT_ID",pointProductID);
	                    // optLong gives 0 when the widget has no CONTAINER_ID.
	                    adsDashboardCustomizationRow.set("POINT_PRODUCT_CONTAINER_ID",Long.valueOf(containerData.optLong("CONTAINER_ID")));
	                    // Only cloud-based products store the widget's serverCloudAccountValue as
	                    // the component key.
	                    if(productType.equalsIgnoreCase("CLOUD_BASED_PRODUCT")) {
	                    	adsDashboardCustomizationRow.set("POINT_PRODUCT_COMPONENT_KEY",containerData.optString("serverCloudAccountValue")); 
	                    }
	                    containerDataObject.addRow(adsDashboardCustomizationRow);
	                    CommonUtil.getPersistence().update(containerDataObject); 

	                    // Each widget must carry OPTIONS.DURATION. If it is missing, getJSONObject
	                    // throws and the outer catch returns null, keeping the rows already
	                    // written.
	                    if(!containerData.getJSONObject("OPTIONS").getJSONObject("DURATION").isEmpty()) {
							// Duration rows follow the widget's own DURATION entries, with
							// priorities 1, 2, … in key iteration order and an empty ONCLICK_FUNC.
							Iterator<String> durationListIterator = containerData.getJSONObject("OPTIONS").getJSONObject("DURATION").keys();
							Long durationPriorityID = 0L;
							while(durationListIterator.hasNext()) {
								String durationKey = durationListIterator.next();
								String duration = containerData.getJSONObject("OPTIONS").getJSONObject("DURATION").getJSONObject(durationKey).optString("DURATION");
								Row adsContainerVsDuration = new Row("ADSContainerVsDuration");
								adsContainerVsDuration.set("CONTAINER_ID",containerId);
								adsContainerVsDuration.set("DURATION",duration);
								adsContainerVsDuration.set("PRIORITY_ID",durationPriorityID += 1);
								adsContainerVsDuration.set("ONCLICK_FUNC","");
								containerDataObject.addRow(adsContainerVsDuration);
								CommonUtil.getPersistence().update(containerDataObject);
							}
						}else if(isTimeBasedProduct){
							ArrayList<Long> durations = CalendarRangeOffset.getAllOffsetValues();
							Iterator<Long> durationIterator = durations.listIterator();
							Long durationPriorityID = 0L;
							while (durationIterator.hasNext()) {
								String duration = String.valueOf(durationIterator.next());
								Row adsContainerVsDuration = new Row("ADSContainerVsDuration");
								adsContainerVsDuration.set("CONTAINER_ID",containerId);
								adsContainerVsDuration.set("DURATION",duration);
								adsContainerVsDuration.set("PRIORITY_ID",durationPriorityID += 1);
								adsContainerVsDuration.set("TOOL_TIP_TEXT", CalendarRangeOffset.getCalendarRangeOffset(Long.valueOf(duration)).getKey());
								adsContainerVsDuration.set("ONCLICK_FUNC","");
								containerDataObject.addRow(adsContainerVsDuration);
								CommonUtil.getPersistence().update(containerDataObject);
							}
						}
					}
				}
				CommonUtil.getPersistence().update(dataObject);
				JSONObject responseObject = new JSONObject();
				// The response carries only the new tab's id.
				responseObject.put("TAB_ID", tabID);
				return responseObject;
			}    		
    	} catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while adding incompatible tab", e);
    	}	
		return null;
    }
    
    /**
     * Adds a date range to the request. DATE holds formatted startDate and endDate text, and the
     * top-level startDate and endDate hold epoch milliseconds. The range comes from the "duration"
     * value through CalendarRangeOffset.
     */
    public static void setDateInRequest(JSONObject request) throws JSONException {
        JSONObject date = new JSONObject();
        CalendarRangeOffset.DateRange dateRange;
        //If it was not a duration related request, set the today's date range
    	try {
    		// A missing, non-numeric or unknown duration throws here, which leads to the TODAY
    		// range in the catch.
    		long duration = Long.valueOf(request.getString("duration"));
    		dateRange = CalendarRangeOffset.getCalendarRangeOffset(duration).getDateRange();
    		
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception while setting the date in request",e );
    		dateRange = CalendarRangeOffset.TODAY.getDateRange();
    	}
        // Both bounds are formatted with the JVM default time zone, because the format and
        // Calendar.getInstance use it.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateRange.getStartTime());
        String startDate = formatter.format(calendar.getTime());
        calendar.setTimeInMillis(dateRange.getEndTime());
        String endDate = formatter.format(calendar.getTime());
        date.put("startDate", startDate);
        date.put("endDate", endDate);
        request.put("DATE", date);
        request.put("startDate", dateRange.getStartTime());
        request.put("endDate", dateRange.getEndTime());
    }
    
    /**
     * Deletes the product's widget containers except those on tabs created from the product's own
     * templates. It first collects the ids of templates mapped to the product, then deletes the
     * joined containers whose tab's TEMPLATE_ID is not among them.
     */
    public static void deleteAllWidgetsRelatedToPointProduct(Long pointProductId) {
    	try {
    		SelectQuery sel = new SelectQueryImpl(Table.getTable("ADSTabTemplates"));
            sel.addJoin(new Join("ADSTabTemplates", "ADSTabTemplatesVsProductMapping", new String[] { "ID" }, new String[] { "TEMPLATE_ID" }, 1));
            sel.addSelectColumn(Column.getColumn("ADSTabTemplates", "ID"));
            sel.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "UNIQUE_ID"));
            sel.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "TEMPLATE_ID"));
            sel.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "POINT_PRODUCT_ID"));
            sel.setCriteria(new Criteria(Column.getColumn("ADSTabTemplatesVsProductMapping", "POINT_PRODUCT_ID"), pointProductId, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(sel);
            ArrayList<Long> templateIds = new ArrayList<>();
            Iterator<Row> iterator = dataObject.getRows("ADSTabTemplates");
            while(iterator.hasNext()) {
            	Row row = iterator.next();
            	templateIds.add((Long) row.get("ID"));
            }  		
    		// The delete is issued on ADSLayoutContainers, with joins to the customization,
    		// tab-link and tab tables used only for its criteria.
    		DeleteQuery deleteQuery = new DeleteQueryImpl("ADSLayoutContainers");
    		deleteQuery.addJoin(new Join("ADSLayoutContainers", "ADSDashboardCustomization", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
    		deleteQuery.addJoin(new Join("ADSLayoutContainers", "ADSTabVsContainer", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
    		deleteQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutTabs", new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
    		deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), pointProductId, QueryConstants.EQUAL).and(new Criteria(
                    Column.getColumn("ADSLayoutTabs", "TEMPLATE_ID"), templateIds.toArray(), QueryConstants.NOT_IN)));
            CommonUtil.getPersistence().delete(deleteQuery);
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in deleting all the widgets", e);
    	}    	
    }
    
    /**
     * Decides the banner for a tab. Only tabs whose customizable containers come from exactly one
     * allowed product, and whose TEMPLATE_ID is not -1, are considered. An integrated, activated
     * product gets a troubleshoot banner when its test connection fails, or an add-tab banner when
     * its version is too old. Any other product gets the promotional component, or an integration
     * banner when that component has no links. The result is empty when no case applies or on
     * error.
     */
    public static JSONObject getPromotionalContent(Long tabId) {
    	JSONObject promotionalContent = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
			selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSDashboardCustomization", new String[] { "CONTAINER_ID" },
					new String[] { "CONTAINER_ID" }, 2));
			selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutContainers", new String[] { "CONTAINER_ID" },
					new String[] { "CONTAINER_ID" }, 2));
			selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutTabs", new String[] { "TAB_ID" },
					new String[] { "TAB_ID" }, 2));
			selectQuery.addJoin(new Join("ADSDashboardCustomization", "ADSProducts",
					new String[] { "POINT_PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 2));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0).and(new Criteria(Column.getColumn("ADSLayoutContainers", "IS_CUSTOMIZABLE"), true, 0)));
			selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "TAB_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutTabs", "TEMPLATE_ID"));
			DataObject dataobject = CommonUtil.getPersistence().get(selectQuery);
			// Counts the product rows fetched for the tab; the banner logic needs exactly one.
			int numberOfProductsInTab = dataobject.size("ADSProducts");
			Long productId = (Long) dataobject.getFirstRow("ADSProducts").get("PRODUCT_ID");
			String productTagName = CommonUtil.getProductTagName(productId, true);
			boolean isActivated = com.calvodex.ads.fw.common.util.CommonUtil.isProductActivated(productId);

			if (numberOfProductsInTab == 1 && !dataobject.getFirstRow("ADSLayoutTabs").get("TEMPLATE_ID").equals(-1L)
					&& (FwDashboardAPI.integratedProductList == null
							|| FwDashboardAPI.integratedProductList.contains(productId))) {
				if (com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productId) && isActivated) {
					// getString throws when the product tag has no test-connection entry, and the
					// catch leaves the result empty.
					if (!Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName))) {
						promotionalContent = getErrorBannerDetails(productId, "00000002");
						promotionalContent.put("IS_ERROR_BANNER", true);
						promotionalContent.put("IS_PROMOTION_NEEDED", true);
						promotionalContent.put("ACTION", "TROUBLESHOOT");
					} else if (isIncompatibleWidget(productId)) {
						promotionalContent = getErrorBannerDetails(productId, "00000012");
						promotionalContent.put("IS_ERROR_BANNER", true);
						promotionalContent.put("IS_PROMOTION_NEEDED", true);
						promotionalContent.put("ACTION", "addTabToDashboard");
					}
				} else {
					JSONObject adsProductDetails = DashboardHandler.getProductDetails(productId, true);
					promotionalContent = DashboardHandler.getPromotionalComponent(tabId, adsProductDetails, true,
							productId, null);
					if (promotionalContent.has("DATA") && !promotionalContent.getJSONObject("DATA").has("links")) {
						promotionalContent = getErrorBannerDetails(productId, "00000001");
						promotionalContent.put("IS_ERROR_BANNER", true);
						promotionalContent.put("ACTION", "INTEGRATION");
					} else {
						// The try-now flag is set only for products that are not activated.
						if (!isActivated) {
							promotionalContent.getJSONObject("DATA").put("trynow", true);
						}
						promotionalContent.put("IS_ERROR_BANNER", false);
					}
					promotionalContent.put("IS_PROMOTION_NEEDED", true);
				}
			}
			// Any result whose DATA has links is marked IS_VALID_PROMOTION, whichever branch
			// produced it.
			if (promotionalContent.has("DATA") && promotionalContent.getJSONObject("DATA").has("links")) {
				promotionalContent.put("IS_VALID_PROMOTION", true);
			}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception in getting promotion component",e);
    	}
    	return promotionalContent;
    }
    
    
    /**
     * Builds MESSAGE and LINK_DESC for a known error code from the default bundle, with the
     * product's display name filled into the message. Two of the codes also set LINK_URL. An
     * unknown code returns an empty object.
     */
    public static JSONObject getErrorBannerDetails(Long productId, String error) throws Exception {
    	JSONObject errorBanner =  new JSONObject();
    	String productName =  LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
    	switch(error) {
    	case "00000002":
    		errorBanner.put("MESSAGE", I18N.getInstance().getBundle().handleGetObject("ads.dashboard.componentdown.errorhandler.text1",new String[]{productName}));
    		errorBanner.put("LINK_DESC", I18N.getInstance().getBundle().getString("ads.dashboard.troubleshoot.errormessage.text"));
    		errorBanner.put("LINK_URL", I18N.getInstance().getBundle().getString("ads.dashboard.troubleshooting.url"));
    		break;
        case "00000001" :
             errorBanner.put("MESSAGE", I18N.getInstance().getBundle().handleGetObject("ads.dashboard.componentnotintegrated.errormessage.text",new String[]{productName}));
             errorBanner.put("LINK_DESC",I18N.getInstance().getBundle().getString("ads.admin.integration_settings.button.integrate_now"));
             // The link URL is the bundle's base URL with the product display name appended.
             errorBanner.put("LINK_URL",I18N.getInstance().getBundle().getString("ads.dashboard.integratenow.url")+productName);
             break;
        case "00000012" :
        	 // This message also takes the name from CommonUtil.getProductName(), and this case
        	 // sets no LINK_URL.
        	 errorBanner.put("MESSAGE", I18N.getInstance().getBundle().handleGetObject("ads.dashboard.banner.incompatible_product_version",new String[]{productName, CommonUtil.getProductName()}));
             errorBanner.put("LINK_DESC",I18N.getInstance().getBundle().getString("ads.dashboard.incompatible_product_version.sub_message"));
             break;
    	}
    	return errorBanner;
    }
    
    /**
     * Returns false only when the tab's containers come from exactly one product and that product
     * is not both integrated and passing its test connection. It returns true in every other case,
     * including on any exception. Example: a single integrated product whose test connection flag
     * is "false" gives false.
     */
    public static boolean showDomainComponent(Long tabId) {
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
    		selectQuery.addJoin(new Join("ADSTabVsContainer","ADSDashboardCustomization", new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"},2));
    		selectQuery.addJoin(new Join("ADSDashboardCustomization","ADSProducts", new String[]{"POINT_PRODUCT_ID"}, new String[]{"PRODUCT_ID"},2));
    		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL));
    		selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));
    		DataObject dataobject = CommonUtil.getPersistence().get(selectQuery);
    		int numberOfProductsInTab = dataobject.size("ADSProducts");
    		Long productId = (Long) dataobject.getFirstRow("ADSProducts").get("PRODUCT_ID");
    		String productTagName = CommonUtil.getProductTagName(productId, true);
    		if(numberOfProductsInTab == 1 && !(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productId) && Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName)))) {
    			return false;
    		}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE, "Exception in showing the promotion component", e);
    	}
    	return true;
	}
	
	/**
	 * Compares the product's BUILD_NUMBER with minBuildVersion; optLong yields 0 when BUILD_NUMBER
	 * is absent, which is treated as older than any positive minimum. It returns false on error.
	 */
	public static boolean isOlderVersionThanRequiredVersion(Long pointProductID, Long minBuildVersion) {
		boolean isOutDatedVersion = false;

		try {
			isOutDatedVersion = VersionManager.getProductVersion(pointProductID).optLong("BUILD_NUMBER") < minBuildVersion;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Version Mismatch in Product Tab Addition");
		}
		return isOutDatedVersion;
	}
    
    /**
     * Copies each stored parameter of the tab into params as string name and value; a later row
     * with the same name overwrites an earlier one.
     */
    public static void setTabProperties(JSONObject params,Long poinProductId,Long tabID) {
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"), tabID, QueryConstants.EQUAL);
			Iterator<Row> iterator = DBUtil.getRows("ADSLayoutTabsVsParams", criteria);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				params.put(String.valueOf(row.get("PARAM_NAME")), String.valueOf(row.get("PARAM_VALUE")));
			}
    	}catch(Exception e) {
    		LOGGER.log(Level.SEVERE,"Exception in getting tab properties",e);
    	}
    }
    
    public static boolean isTimeBasedProduct(String productType) {
    	// Matches either product type ignoring case; a null productType throws
    	// NullPointerException.
    	return (productType.equalsIgnoreCase("TIME_BASED_PRODUCT"))||(productType.equalsIgnoreCase("DOMAIN_AND_WORKGROUP_BASED_PRODUCT"));
    }

    public static boolean requiresDisplayDateFormat(Long productId) {
    	// True when the product has any DASHBOARD_DATE_FORMAT parameter value, whatever that value
    	// is.
    	String dashboardDateFormat = CommonUtil.getProductParamValue(productId, "DASHBOARD_DATE_FORMAT");
		return dashboardDateFormat != null;
	}
	
	/**
	 * True only when the tab has no container links. It returns false on error, so
	 * addContainerForPointProduct then keeps the requested coordinates.
	 */
	public static boolean hasNoWidgets(Long tabId) {
		try {
			DataObject dataObject = DBUtil.getDataObject("ADSTabVsContainer", "TAB_ID", tabId);
			if (!dataObject.isEmpty()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting the widget availability", e);
			return false;
		}
	}

	/**
	 * Compares the product's BUILD_NUMBER with MIN_BUILD_VERSION from the first template mapping
	 * row for the product. It returns false when there is no mapping or when the check fails, for
	 * example when MIN_BUILD_VERSION is null.
	 */
	public static boolean isIncompatibleWidget(Long productId) {
		try {
			DataObject dataObject = DBUtil.getDataObject("ADSTabTemplatesVsProductMapping", "POINT_PRODUCT_ID", productId);
			if (dataObject.isEmpty()) {
				return false;
			} else {
				Long minVersion = (Long) dataObject.getFirstRow("ADSTabTemplatesVsProductMapping").get("MIN_BUILD_VERSION");
				return VersionManager.getProductVersion(productId).optLong("BUILD_NUMBER") < minVersion;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking for incompatibility", e);
		}
		return false;
	}
	
	/**
	 * Deletes every duration row of the container, then rebuilds them only if the request has
	 * "durations", so a request without it clears the container's durations.
	 */
	public static void updateDurationsForPointProductContainer(JSONObject request) {
		try {
			Long containerId = request.optLong("CONTAINER_ID");
			DataObject dataObject = DBUtil.getDataObject("ADSContainerVsDuration", "CONTAINER_ID", containerId);
			if (!dataObject.isEmpty()) {
				DeleteQuery deleteQuery = new DeleteQueryImpl("ADSContainerVsDuration");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSContainerVsDuration","CONTAINER_ID"), containerId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().delete(deleteQuery);
			}
			if(request.has("durations")) {
				setDurationsForPointProductContainer(request);
			}			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting durations for Widget", e);
		}
	}

	/**
	 * Stores one duration row per DURATION_LIST entry with priorities 1, 2, … in list order.
	 * Tooltips come from calendar offset keys when isCalendarOffset is true, otherwise from
	 * TOOLTIP_LIST only if the two lists have the same length. Example: DURATION_LIST "[1, 7]"
	 * with TOOLTIP_LIST of two names gives rows (1, first name, 1) and (7, second name, 2).
	 */
	public static void setDurationsForPointProductContainer(JSONObject request) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Long poinProductId = Long.valueOf(request.optLong("POINT_PRODUCT_ID"));
			JSONObject durationObject = request.getJSONObject("durations");
			// Brackets and whitespace are stripped before splitting on commas; the tooltip list
			// also loses double quotes.
			String[] durationList = durationObject.optString("DURATION_LIST").replaceAll("\\[|]|\\s", "").split(",");
			String[] tooltipList = durationObject.optString("TOOLTIP_LIST").replaceAll("\\[|]|\"|\\s", "").split(",");
			Long priorityID = 1L;
			// The adapter hook runs after the lists are read and before any row is built.
			fwDashboardAdapter.handleDurationsForWidgetContainer(request);
			for (int i = 0; i < durationList.length; i++) {
				String duration = durationList[i];
				Row containerVsDurationRow = new Row("ADSContainerVsDuration");
				containerVsDurationRow.set("CONTAINER_ID", Long.valueOf(request.getLong("CONTAINER_ID")));
				containerVsDurationRow.set("DURATION", duration);
				if (durationObject.optBoolean("isCalendarOffset", false)) {
					containerVsDurationRow.set("TOOL_TIP_TEXT",CalendarRangeOffset.getCalendarRangeOffset(Long.valueOf(duration)).getKey());
				} else if (tooltipList.length == durationList.length) {
					containerVsDurationRow.set("TOOL_TIP_TEXT", tooltipList[i]);
				}
				containerVsDurationRow.set("ONCLICK_FUNC", durationObject.optString("ONCLICK_FUNC"));
				containerVsDurationRow.set("PRIORITY_ID", priorityID++);
				dataObject.addRow(containerVsDurationRow);
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while setting durations for Widget", e);
		}
	}

	/**
	 * Sets ERROR_CODE from the first failing check: not integrated (the code depends on
	 * IS_VISIBLE, default true), not activated, or test connection not "true". If all checks pass,
	 * the same object is returned unchanged. Exceptions propagate to the caller.
	 */
	static JSONObject getProductStatus(JSONObject errorParams) {
		Long productId = errorParams.getLong("PRODUCT_ID");
		String productTagName = CommonUtil.getProductTagName(productId, true);
		if (!com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productId)) {
			if(!com.calvodex.ads.fw.common.util.CommonUtil.getProductInfo(productId).optBoolean("IS_VISIBLE", true)) {
				errorParams.put("ERROR_CODE","00000017");
			}else {
				errorParams.put("ERROR_CODE", "00000001");
			}
		} else if (!JumpToHandler.isProductActivated(productId)) {
			errorParams.put("ERROR_CODE", "00000014");
		} else if (!Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName))) {
			errorParams.put("ERROR_CODE", "00000002");
		}
		return errorParams;
	}

	/**
	 * Runs the named REST API for the product. It returns the JSON response, or a new object
	 * holding the raw text under responseString when there is no JSON. Exceptions propagate to the
	 * caller.
	 */
	static JSONObject getAPIResponse(Long productId, String apiName, Properties apiProperties) throws Exception {
		RestAPI api = new RestAPI();
		api.execute(productId, apiName, apiProperties);
		return api.getResponseJSON() == null ? (new JSONObject()).put("responseString", api.getResponseText()) : api.getResponseJSON();
	}
	
	/**
	 * Builds the action call for a widget. componentName is the container's stored component key,
	 * and params and OPERATION come from the caller's params; missing params or operation throw.
	 */
	public static JSONObject getDashboardActionApiParam(JSONObject params) throws Exception {
		JSONObject apiParam = new JSONObject();
		Long containerID = params.optLong("containerId");
		DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistence().get("ADSDashboardCustomization",
				new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerID, 0));
		Long productId = 0L;
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getRow("ADSDashboardCustomization");
			productId = (Long) row.get("POINT_PRODUCT_ID");
			apiParam.put("componentName", row.get("POINT_PRODUCT_COMPONENT_KEY"));
		}
		// Writes productID into the caller's params object, using 0 when the container has no
		// customization row.
		params.put("productID", productId);
		apiParam.put("params", params.getJSONObject("params"));
		apiParam.put("OPERATION", params.getString("operation"));
		return apiParam;
	}

	/**
	 * Uses the default domain when there is no AuthObject or when its domain equals
	 * ADSDefaultAuthenticator.ADS_AUTHENTICATION; otherwise it returns the AuthObject's domain.
	 */
	public static String getDomainNameFromAuthObject(AuthObject authObject) {
		String domainName;
		if (authObject == null) {
			domainName = ADSDomainHandler.getDefaultDomainName();
		} else {
			domainName = ADSDefaultAuthenticator.ADS_AUTHENTICATION.equals(authObject.getDomainName()) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
		}
		return domainName;
	}
}

/*
 * Serves the framework dashboard. It builds each tab's header list of domain pickers from the
 * point products mapped to the tab, and it creates, edits and deletes widget containers together
 * with their type, menu, placement, customization and duration rows. It also builds whole tabs
 * from a point product's own widget list, chooses promotional or error banners, decides whether
 * the domain picker is shown, and converts a duration offset into a date range. Two pieces of
 * static state are shared by the methods: the adapter created once in the static block, which is
 * consulted for custom headers, product widgets, container names and durations, and the per-tab
 * domain cache FwDashboardAPI.tabIdVsDefaultDomain, which header building reads and rewrites on
 * each call. Child product data comes through getAPIResponseJSON. Nearly every method catches its
 * own exceptions, logs them and returns an empty, null or default result instead of throwing.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.authentication.ADSDefaultAuthenticator;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.layout.CustomizationHandler;
import com.calvodex.ads.fw.common.layout.LayoutUtil;
import com.calvodex.ads.fw.common.layout.customization.CalendarRangeOffset;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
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

/**
 * All members are static, so the only state callers share is the adapter field below and the
 * domain cache held in FwDashboardAPI; nothing here needs an instance.
 */
public class FwDashboardHandler {
    private static Logger out = Logger.getLogger("ADSLayoutLogger");
    /**
     * Assigned once when the class loads. If the factory fails, this stays null, and each later
     * call through it throws inside the calling method's try block, so that method falls back to
     * its logged default.
     */
    public static FwDashboardAdapter fwDashboardAdapter;
    /**
     * Key handed to ObjectFactory to pick the configured adapter implementation.
     */
    private static final String FW_DASHBOARD_IMPL_CLASS = "FW_DASHBOARD_IMPL_CLASS";
    
    static {
    	// A local is used so that the finally block assigns the field exactly once, leaving null
    	// when creation throws.
    	FwDashboardAdapter dashboardAdapter = null;
    	try {
			dashboardAdapter = (FwDashboardAdapter) ObjectFactory.getInstance().getImpl(FW_DASHBOARD_IMPL_CLASS);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in creating dashboard adapter instance ", e.getStackTrace());
		} finally {
			fwDashboardAdapter = dashboardAdapter;
		}
    }
    
    /**
     * Only products that are activated and whose test connection data reads true contribute a
     * header. Domain-based products take their details from DashboardHandler; all other products
     * call the child's GET_HEADER_DETAILS API. Either way the tab's cached domain can replace the
     * product's current domain, a header switch in the request overrides both, and the adapter may
     * then add custom headers before duplicates by product type are dropped.
     */
    public static JSONArray getHeaderDetailsBasedOnTab(HttpServletRequest request, Long tabId) {
    	JSONArray dashboardHeaderDetails = new JSONArray();
		try {
			// The request must carry a params parameter holding JSON. When it is missing or
			// malformed, the constructor throws, the outer catch logs it, and an empty array is
			// returned.
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			JSONObject selectedDomains = new JSONObject();
			if(requestParams.has("domainName")) {
				 // The domainName value arrives HTML-escaped, so it is unescaped before parsing.
				 // Its keys are the product type values from the tab mapping, as the header-change
				 // check below shows.
				 selectedDomains = new JSONObject(StringEscapeUtils.unescapeHtml4(requestParams.optString("domainName")));
			}
			// Maps each product ID on the tab to the type value that keys the user's selection in
			// selectedDomains.
			HashMap<Long, Long> productVsTypeMapping = TabsHandler.getProductTypesBasedOnTab(tabId);
			// Declared outside the loop, so it collects every product switched during this call.
			HashMap<Long, String> productVsCurrentDomain = new HashMap<Long, String>();
			JSONObject domainDetails = new JSONObject();
			// HashMap key order is unspecified, so when two products share a PRODUCT_TYPE, which
			// of their headers survives removeDuplicateHeaders depends on this order.
			for (Long productID : productVsTypeMapping.keySet()) {
                // Reset for each product so that a skipped or failed product never re-emits the
                // previous product's header.
                domainDetails = new JSONObject();
                // A product ID missing from productsMap gives null here and a NullPointerException
                // on the next lines, which aborts the whole loop through the outer catch.
                JSONObject productDetails = LayoutUtil.productsMap.get(productID);
                String productTagName = CommonUtil.getProductTagName(productID, true);
                String productType = productDetails.optString("PRODUCT_TYPE");
                // getString throws when the product's tag is absent from the test connection data.
                // That also aborts the loop, not just this product.
                if (JumpToHandler.isProductActivated(productID) && Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName))) {
                    if (productType.equalsIgnoreCase("DOMAIN_BASED_PRODUCT")) {
                        // The returned object must contain data.currentDomain; otherwise the
                        // getJSONObject calls below throw and the outer catch ends the loop.
                        domainDetails = DashboardHandler.getDomainDetails(request, I18N.getInstance().getBundle(request), "ads.common.text.domain");
                        // The empty map is used only when the tab has no cache entry yet; it is
                        // stored at the put below.
                        HashMap<Long, String> productVsDefaultDomain = new HashMap<Long,String>();
                        // The per-tab cache maps product ID to the last chosen domain; the first
                        // visit stores the product's current domain, later visits overwrite the
                        // fresh current domain with the cached one.
                        if(FwDashboardAPI.tabIdVsDefaultDomain.containsKey(tabId)) {
                        	productVsDefaultDomain = FwDashboardAPI.tabIdVsDefaultDomain.get(tabId);
                        }
                        if(!productVsDefaultDomain.containsKey(productID)) {
                        	productVsDefaultDomain.put(productID, domainDetails.getJSONObject("data").getString("currentDomain"));                        	
                        }
                        else {
                        	domainDetails.getJSONObject("data").put("currentDomain", FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).get(productID));
                        }
                        // When the tab already had an entry, this puts back the same map object it
                        // came from.
                        FwDashboardAPI.tabIdVsDefaultDomain.put(tabId, productVsDefaultDomain);                        
                        domainDetails.put("HEADER_TYPE", productDetails.optString("PRODUCT_TYPE"));
                        domainDetails.put("HEADER_TYPE", "DOMAIN_BASED_PRODUCT");
                    } else {
                        try {
                            Properties apiProperties = new Properties();
                            JSONObject params = new JSONObject();
                            AuthObject authObject = (AuthObject) request.getSession().getAttribute("AUTH_OBJECT");
                            // When the session's auth object holds the ADS_AUTHENTICATION marker
                            // instead of a domain, the default domain name is sent. A session
                            // without AUTH_OBJECT throws here, and the inner catch skips this
                            // product's header.
                            String domainName = authObject.getDomainName().equals(ADSDefaultAuthenticator.ADS_AUTHENTICATION) ? ADSDomainHandler.getDefaultDomainName() : authObject.getDomainName();
                            params.put("domainName", domainName);
                            // The child API receives params as a JSON string under the "params"
                            // property.
                            apiProperties.setProperty("params", String.valueOf(params));
                            // The child's response is expected to hold data.currentDomain and
                            // data.domainList; the cache steps below read both.
                            JSONObject apiResponseJSON = getAPIResponseJSON(productID, "GET_HEADER_DETAILS", apiProperties);
                            domainDetails = apiResponseJSON;                            
                            domainDetails.put("HEADER_TYPE", productDetails.optString("PRODUCT_TYPE"));
                            // First visit to the tab: a new map caches this product's current
                            // domain. For example, a tab 7 with product 3 reporting currentDomain
                            // "a" becomes {7: {3: "a"}}.
                            if(!FwDashboardAPI.tabIdVsDefaultDomain.containsKey(tabId)) {
                            	HashMap<Long, String> productVsDefaultDomain = new HashMap<Long,String>();
                            	productVsDefaultDomain.put(productID, domainDetails.getJSONObject("data").getString("currentDomain"));
                            	FwDashboardAPI.tabIdVsDefaultDomain.put(tabId, productVsDefaultDomain);
                            }
                            else if(!FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).containsKey(productID)) {
                            	HashMap<Long, String> productVsDefaultDomain = FwDashboardAPI.tabIdVsDefaultDomain.get(tabId);
                            	productVsDefaultDomain.put(productID, domainDetails.getJSONObject("data").getString("currentDomain"));
                            	FwDashboardAPI.tabIdVsDefaultDomain.put(tabId, productVsDefaultDomain);
                            }
                            else {
                            	// From here on, the product is cached for this tab, and
                            	// isHeaderFoundInResponse checks the cached domain against the
                            	// fresh domainList.
                            	String cachedDomain = FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).get(productID);
                            	// A cached domain is kept only while the child product still lists
                            	// it in domainList; otherwise the product's own current domain is
                            	// used and written back to the cache.
                            	if(isHeaderFoundInResponse(apiResponseJSON, cachedDomain)){
                            		domainDetails.getJSONObject("data").put("currentDomain", cachedDomain);
                            	}
                            	else {
                            		String newDomain = domainDetails.getJSONObject("data").optString("currentDomain");
                            		domainDetails.getJSONObject("data").put("currentDomain", newDomain);
                            		FwDashboardAPI.tabIdVsDefaultDomain.get(tabId).put(productID, newDomain);
                            	}
                            }
                        } catch (Exception e) {
                            out.log(Level.INFO, "Exception in getting header data from child products", e.getStackTrace());
                        }
                    }
                    // When the user has just switched the header, the selection is keyed by the
                    // product type from the tab mapping, not the product ID, and the chosen domain
                    // replaces the tab's whole cache entry with a map holding only the products
                    // switched in this loop.
                    if(requestParams.optBoolean("isHeaderChanged", false) && selectedDomains.has(String.valueOf(productVsTypeMapping.get(productID)))){
        				// String.valueOf turns a non-string selection value into its text form
        				// before it is cached and shown.
        				String currentDomainName = String.valueOf(selectedDomains.get(String.valueOf(productVsTypeMapping.get(productID))));
						productVsCurrentDomain.put(productID, currentDomainName);
						FwDashboardAPI.tabIdVsDefaultDomain.put(tabId,productVsCurrentDomain);
        				// Only existing header data is updated. A product whose header failed
        				// still has its selection cached, but no header is emitted for it.
        				if (domainDetails.has("data")) {
        					domainDetails.getJSONObject("data").put("currentDomain", currentDomainName);
        				}
        			}
                    // Headers are emitted only when a "data" object exists; a failed child-product
                    // call leaves domainDetails empty.
                    if (!domainDetails.isEmpty() && domainDetails.has("data")) {
                    	dashboardHeaderDetails.put(domainDetails);
                    }
                }
            }
			// The same array object goes into HEADER_LIST, so any header the adapter appends there
			// also ends up in dashboardHeaderDetails.
			JSONObject headerParams = new JSONObject();
			headerParams.put("HEADER_LIST", dashboardHeaderDetails);
			// Receives every product ID on the tab, including inactive products and products that
			// failed their connection.
			fwDashboardAdapter.addCustomHeaders(headerParams, productVsTypeMapping.keySet());
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in getting the dashboard headers", e);
		}
		// Runs even when building the header list failed part way, so whatever headers were
		// gathered are still deduplicated and returned.
		return removeDuplicateHeaders(dashboardHeaderDetails);
	}
    
      /**
       * Matches case-insensitively against SERVER_VALUE of each entry in data.domainList; throws
       * if the response lacks data or domainList.
       */
      public static boolean isHeaderFoundInResponse(JSONObject apiResponseJSON, String currentDomain) {
    	JSONArray domainList = apiResponseJSON.getJSONObject("data").getJSONArray("domainList");
    	for(int i = 0 ; i < domainList.length() ; i++ ) {
    		JSONObject object = domainList.getJSONObject(i);
    		// optString gives an empty string for an entry without SERVER_VALUE, and a null cached
    		// domain never matches, so either case returns false.
    		if(object.optString("SERVER_VALUE").equalsIgnoreCase(currentDomain)) {
    			return true;
    		}
    	}
		return false;
	}


	/**
	 * Keeps the first header seen for each data.PRODUCT_TYPE and drops later ones; e.g. types [2,
	 * 3, 2] yield the first two headers. A header missing that field aborts the pass and returns
	 * only the headers kept so far.
	 */
	public static JSONArray removeDuplicateHeaders(JSONArray dashboardHeaders) {
		// Built as a new array, so the input array is left unchanged.
		JSONArray uniqueDashboardHeaders = new JSONArray();
		try {
			HashSet<Long> productTypes = new HashSet<Long>();
			for(int x = 0 ; x < dashboardHeaders.length() ; x++) {
				// HashSet.add returns false for a type already seen, which is how later headers of
				// the same type are skipped. getLong also accepts a numeric string.
				if(productTypes.add(dashboardHeaders.getJSONObject(x).getJSONObject("data").getLong("PRODUCT_TYPE") )) {
					uniqueDashboardHeaders.put(dashboardHeaders.getJSONObject(x));
				}
			}
		}catch(Exception e) {
			out.log(Level.INFO, "Exception in removing the duplicate headers", e);
		}
		return uniqueDashboardHeaders;
	}

	/**
	 * Wraps data for the dashboard error-handler component; an empty object gets the localized
	 * no-data message, otherwise ERROR_MESSAGE is copied into MESSAGE. The message is added after
	 * wrapping, so it still shows up inside DATA.
	 */
	public static JSONObject getHTMLComponentForFwDashboard(JSONObject data) {
		// With null data, the DATA key is not set and isEmpty throws. The catch then returns an
		// object without NAME.
		JSONObject htmlComponent = new JSONObject();
		try {
			// DATA refers to the same object that the MESSAGE puts below modify, so those changes
			// appear in the result.
			htmlComponent.put("DATA", data);
			if (data.isEmpty()) {
				data.put("MESSAGE", I18N.getInstance().getBundle().getString("ads.home.layout.container.component_no_data_avail"));
			}
			else if(data.has("ERROR_MESSAGE")){
				data.put("MESSAGE", data.optString("ERROR_MESSAGE"));
			}
			htmlComponent.put("NAME", "dashboard/error-handler");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in getting the html component", e);
		}
    	return htmlComponent;
    }
    
	/**
	 * Builds the same error-handler shape as getHTMLComponentForFwDashboard from a bare message. A
	 * null message leaves DATA empty, because putting null removes the key.
	 */
	public static JSONObject createHTMLComponentForFwDashboard(String errorMessage) {
		JSONObject htmlComponent = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			htmlComponent.put("DATA", data);
			// Put after DATA is attached; the nested object is shared, so the message still
			// appears in the result.
			data.put("MESSAGE", errorMessage);
			htmlComponent.put("NAME", "dashboard/error-handler");
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in getting the html component", e);
		}
    	return htmlComponent;
    }
	
 	/**
 	 * A layout whose container is not customizable only gets a new tab placement for that existing
 	 * container; a customizable one, or a layout with no containers, gets a new container with
 	 * type, menus and placement rows, and its generated ID is written back into addWidgetParams.
 	 */
 	public static void addContainerForPointProduct(JSONObject addWidgetParams) {
 		try {
 			Long conId = null;
			ArrayList<String> tablesList = new ArrayList<String>();
 			tablesList.add("ADSLayoutContainers");
 			tablesList.add("ADSContainerVsType");
 			tablesList.add("ADSDashboardCustomization");
			// Every table in the query is left-joined, so a container with no type or
			// customization row still comes back.
			boolean[] isLeftJoins = new boolean[tablesList.size()];
	        Arrays.fill(isLeftJoins, true);
 			// LAYOUT_ID is read as text and parsed. A missing or non-numeric value throws before
 			// anything is written.
 			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"), Long.parseLong(addWidgetParams.optString("LAYOUT_ID")), 0);
			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
	        DataObject dataobject=CommonUtil.getPersistence().get(query);
			boolean isCustomizable = false;
			if(!dataobject.isEmpty()) {
				// Only this one container row decides customizability and supplies the ID, even
				// when the layout holds several containers.
				Row row = dataobject.getRow("ADSLayoutContainers");
	        	conId = (Long) row.get("CONTAINER_ID");
	        	// A null IS_CUSTOMIZABLE throws on unboxing, so nothing is added.
	        	isCustomizable = (Boolean)row.get("IS_CUSTOMIZABLE");
	        	if(!isCustomizable) {
	        		// This branch reuses the existing container and never writes CONTAINER_ID into
	        		// addWidgetParams.
	        		Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID"));
		        	// The placement priority is one above the tab's current maximum; for example,
		        	// a reported maximum of 4 gives 5.
		        	long priority= CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId))+1L;
		        	// A fresh data object holds just the new placement row, so the rows fetched
		        	// above are not re-added.
		        	dataobject=CommonUtil.getPersistence().constructDataObject();
		        	Row r = new Row("ADSTabVsContainer");
		 			r.set("TAB_ID",tabId);
		 			r.set("CONTAINER_ID", conId);
		 			r.set("PRIORITY_ID", priority);
		 			r.set("X_COORDINATE", Long.parseLong(addWidgetParams.optString("X_COORDINATE")));
		 			r.set("Y_COORDINATE", Long.parseLong(addWidgetParams.optString("Y_COORDINATE")));
		 			
		 			dataobject.addRow(r);
		 			CommonUtil.getPersistence().add(dataobject);
	        	}
			}
			// After the non-customizable branch, dataobject holds the added placement row and is
			// not empty, so this block is skipped in that case.
			if(dataobject.isEmpty() || isCustomizable) {
				dataobject=CommonUtil.getPersistence().constructDataObject();
				Row containerRow= new Row("ADSLayoutContainers");
				Row containerVsType= new Row("ADSContainerVsType");
				// LAYOUT_ID, WIDTH and HEIGHT are copied unchanged from the request; get throws
				// when any of them is missing, before anything is saved.
				containerRow.set("LAYOUT_ID",addWidgetParams.get("LAYOUT_ID"));
				containerRow.set("CONTAINER_NAME", StrUtil.decodeURIComponent(addWidgetParams.optString("CONTAINER_NAME")));
				containerRow.set("WIDTH",addWidgetParams.get("WIDTH"));
				containerRow.set("HEIGHT",addWidgetParams.get("HEIGHT"));
				// A container created here is always customizable, so a second widget added to the
				// same layout also takes this path.
				containerRow.set("IS_CUSTOMIZABLE",true);
				containerRow.set("IS_TRANSLATION_NEEDED", false);
				containerRow.set("IS_DEFAULT",false);
				containerRow.set("SHOW_HEADER", true);
				dataobject.addRow(containerRow);
				Row dashboardCustomizationRow = new Row ("ADSDashboardCustomization");
				// CONTAINER_ID is read from the unsaved container row, so the child rows are
				// linked to it before the add assigns the real key.
				dashboardCustomizationRow.set("CONTAINER_ID",containerRow.get("CONTAINER_ID"));
				// getLong throws when POINT_PRODUCT_ID is missing or not numeric, and the method
				// ends without writing anything.
				dashboardCustomizationRow.set("POINT_PRODUCT_ID",addWidgetParams.getLong("POINT_PRODUCT_ID"));
				dashboardCustomizationRow.set("POINT_PRODUCT_COMPONENT_KEY",addWidgetParams.get("COMPONENT_ID"));
		 		dataobject.addRow(dashboardCustomizationRow);
			        
				containerVsType.set("CONTAINER_ID",containerRow.get("CONTAINER_ID"));
				String moduleKey=addWidgetParams.getString("MODULE_KEY");
				String moduleName;
				// The summary module is used directly; any other key is looked up for the point
				// product and falls back to module ID 1 when no mapping is found.
				if(!moduleKey.equals(DashboardWidgetTypes.getSummaryModuleName())) {
					// For example, a key with no lookup row for this product resolves to module 1,
					// whose module name then sets the type.
					Long resolvedModuleKey = resolveModuleKeyForPointProduct(moduleKey,addWidgetParams.getLong("POINT_PRODUCT_ID"));
					moduleName = DashboardWidgetTypes.getModule(resolvedModuleKey).getModuleName();
				}
				else {
					moduleName = DashboardWidgetTypes.getSummaryModuleName();
				}
				
				// Chart widgets store the chosen graph type as TYPE; every other module stores its
				// module name.
				String type = moduleName.equals(DashboardWidgetTypes.getChartModuleName()) ? String.valueOf(addWidgetParams.get("GRAPH_TYPE")) : moduleName;
				containerVsType.set("TYPE",type);
				// get throws when COLOR is missing, so the request must always carry it, even for
				// non-chart widgets.
				containerVsType.set("CHART_COLOR",addWidgetParams.get("COLOR"));
				dataobject.addRow(containerVsType);
	
				// Every menu flagged IS_DEFAULT is attached to the new container, keeping that
				// menu's own priority.
				Iterator<?> defaultMenuRows = CommonUtil.getPersistence().get("ADSMenu", new Criteria(Column.getColumn("ADSMenu", "IS_DEFAULT"), true, 0)).getRows("ADSMenu");
				while(defaultMenuRows.hasNext()) {
					Row containerVsMenu = new Row("ADSContainerVsMenu");
					Row defaultMenuRow = (Row) defaultMenuRows.next();
					containerVsMenu.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
					containerVsMenu.set("MENU_ID", defaultMenuRow.get("MENU_ID"));
					containerVsMenu.set("PRIORITY_ID", defaultMenuRow.get("PRIORITY_ID"));
					dataobject.addRow(containerVsMenu);
				}
		        
		        Long tabId = Long.parseLong(addWidgetParams.optString("TAB_ID"));
				// Computed the same way as in the non-customizable branch, one above the tab's
				// current maximum.
				long priority= CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabId))+1L;
				
				Row tabVsContainer = new Row("ADSTabVsContainer");
				tabVsContainer.set("TAB_ID",tabId);
				tabVsContainer.set("CONTAINER_ID", containerRow.get("CONTAINER_ID"));
				tabVsContainer.set("PRIORITY_ID", priority);
				Long xCoord =  Long.parseLong(addWidgetParams.optString("X_COORDINATE"));
				Long yCoord = Long.parseLong(addWidgetParams.optString("Y_COORDINATE"));
				// The first widget on an empty tab is placed at the origin, whatever coordinates
				// were requested.
				tabVsContainer.set("X_COORDINATE", hasNoWidgets(tabId) ? 0L: xCoord);
				tabVsContainer.set("Y_COORDINATE", hasNoWidgets(tabId) ? 0L: yCoord);
				dataobject.addRow(tabVsContainer);
				// Container, customization, type, menu and placement rows are all written in one
				// add call.
				CommonUtil.getPersistence().add(dataobject);
				// The key generated by the add is read back from the saved container row.
				conId = (Long) dataobject.getFirstValue("ADSLayoutContainers","CONTAINER_ID");
				addWidgetParams.put("CONTAINER_ID", conId);
			}
		}catch(Exception e) {
 			// Failures are only logged; callers see whether a container was created from the
 			// CONTAINER_ID put into addWidgetParams.
 			out.log(Level.INFO, "Exception in adding the container", e);
 		}
 	}
 	
 	/**
 	 * Updates the customization, name and type rows of an existing container; an unknown
 	 * CONTAINER_ID changes nothing.
 	 */
 	public static void updateEditedWidgetForPointProduct(JSONObject updateWidgetParams) {
 		try {
 			// getLong throws when CONTAINER_ID is missing, and the catch leaves every row
 			// untouched.
 			DataObject dataObject=CommonUtil.getPersistence().get(Arrays.asList("ADSLayoutContainers","ADSContainerVsType","ADSDashboardCustomization"), new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), updateWidgetParams.getLong("CONTAINER_ID"),0));
 			if(!dataObject.isEmpty()) {
 				Row adsContainerPointProductComponentRow = dataObject.getFirstRow("ADSDashboardCustomization");
 				// Edit requests carry the component key as POINT_PRODUCT_MAPPING_KEY; optString
 				// stores an empty string when it is absent.
 				adsContainerPointProductComponentRow.set("POINT_PRODUCT_COMPONENT_KEY", updateWidgetParams.optString("POINT_PRODUCT_MAPPING_KEY"));
 				// optLong stores 0 when the request has no POINT_PRODUCT_ID.
 				adsContainerPointProductComponentRow.set("POINT_PRODUCT_ID", updateWidgetParams.optLong("POINT_PRODUCT_ID"));
 				dataObject.updateRow(adsContainerPointProductComponentRow);
 				Row containerRow = dataObject.getFirstRow("ADSLayoutContainers");
 				containerRow.set("CONTAINER_NAME", StrUtil.decodeURIComponent(updateWidgetParams.optString("CONTAINER_NAME")));
 				dataObject.updateRow(containerRow);
 				Row containerTypeRow = dataObject.getFirstRow("ADSContainerVsType");
 				// Unlike the add path, the summary key is not special-cased here; it goes through
 				// the lookup and falls back to module 1 when no row matches.
 				Long resolvedModuleKey = resolveModuleKeyForPointProduct(updateWidgetParams.optString("MODULE_KEY"),updateWidgetParams.optLong("POINT_PRODUCT_ID"));
 				String moduleName = DashboardWidgetTypes.getModule(resolvedModuleKey).getModuleName();
 				// Chart and summary modules store GRAPH_TYPE as TYPE; others store the module
 				// name.
 				if(moduleName.equals(DashboardWidgetTypes.getChartModuleName()) || moduleName.equals(DashboardWidgetTypes.getSummaryModuleName())) {
	 				containerTypeRow.set("TYPE", updateWidgetParams.get("GRAPH_TYPE"));
	 			}
 				else {
 					containerTypeRow.set("TYPE", moduleName);
 				}
 				// opt yields null when COLOR is missing, unlike the add path, which throws.
 				containerTypeRow.set("CHART_COLOR",updateWidgetParams.opt("COLOR"));
 				dataObject.updateRow(containerTypeRow);
 				// All three row changes are saved together in this one update.
 				CommonUtil.getPersistence().update(dataObject);
 			}
 		}
 		catch(Exception e) {
 			out.log(Level.INFO, "Exception in updating the edited widget", e);
 		}
 	}
 	
 	// Returns the module keys mapped to the given point product in the module lookup table.
 	public static List<String> getModulesForPointProduct(Long productID) {
 		// An unknown product, or a failed query, gives an empty list instead of null.
 		List<String> requiredModuleList = new ArrayList<String>();
 		try {
 			Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModuleLookup", "POINT_PRODUCT_ID"),productID,0);
 		  	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutModuleLookup"));
 			selectQuery.setCriteria(criteria);
 			selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModuleLookup", "*"));
 			DataObject dataobject = CommonUtil.getPersistence().get(selectQuery);
 			if(!dataobject.isEmpty()) {
 				Iterator<Row> rowIterator = dataobject.getRows("ADSLayoutModuleLookup");
 				while(rowIterator.hasNext()) {
 					Row lookupRow  = rowIterator.next();
 					// Keys are added in the order the data object returns its rows, one per lookup
 					// row, duplicates included.
 					String moduleKey = (String) lookupRow.get("POINT_PRODUCT_MODULE_KEY");
 					requiredModuleList.add(moduleKey);
 				}
 			}
 		}catch(Exception e) {
 			out.log(Level.INFO, "Exception in getting the required modules", e);
 		}
 		return requiredModuleList;
 	}
 	
 	/**
 	 * Returns module ID 1 when the key and product have no lookup row or the query fails.
 	 */
 	public static Long resolveModuleKeyForPointProduct(String moduleKey, Long productId) {
 		// Starts at 1, so both an empty result and an exception leave this default.
 		Long moduleId = 1L;
 		try {
 			Criteria requiredModulesCriteria = new Criteria(Column.getColumn("ADSLayoutModuleLookup", "POINT_PRODUCT_MODULE_KEY"), moduleKey,0);
 		  	requiredModulesCriteria = requiredModulesCriteria.and(new Criteria(Column.getColumn("ADSLayoutModuleLookup", "POINT_PRODUCT_ID"),productId,0));
 		  	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSLayoutModuleLookup"));
	 		selectQuery.setCriteria(requiredModulesCriteria);
	 		selectQuery.addSelectColumn(Column.getColumn("ADSLayoutModuleLookup", "*"));
	 		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
	 		if(!dataObject.isEmpty()) {
		 		Row moduleRow = dataObject.getFirstRow("ADSLayoutModuleLookup");
		 		// When several rows match, only the first row's MODULE_ID is used.
		 		moduleId= (Long) moduleRow.get("MODULE_ID");
	 		}
 		}
 		catch(Exception e) {
 			out.log(Level.INFO, "Exception in resolving the module key", e);
 		}
 		
 		return moduleId;
 	}
 	
 	/**
 	 * Returns an empty object when the container has no point-product container ID or the query
 	 * fails. DEFAULT_DOMAIN is taken from the stored component key.
 	 */
 	public static JSONObject getPointProductContainerDetails(Long containerId) {
 		JSONObject containerDetails = new JSONObject();
 		try {
 			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDashboardCustomization"));
 		  	selectQuery.addSelectColumn(Column.getColumn("ADSDashboardCustomization", "*"));
			Criteria crit = new Criteria(Column.getColumn("ADSDashboardCustomization", "CONTAINER_ID"), containerId, 0);
			// Comparator 1 excludes rows whose POINT_PRODUCT_CONTAINER_ID is null.
			selectQuery.setCriteria(crit.and(new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_CONTAINER_ID"), null, 1)));
	        // The join is needed to reach TAB_ID. A container placed on several tabs reports the
	        // tab of the first placement row.
	        selectQuery.addJoin(new Join(Table.getTable("ADSDashboardCustomization"), Table.getTable("ADSTabVsContainer"), new String[] {"CONTAINER_ID" },new String[] {"CONTAINER_ID" }, 2));
	     	selectQuery.addSelectColumn(Column.getColumn("ADSTabVsContainer", "*"));
		    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(! dataObject.isEmpty()){
				// All three customization values come from the first row, which the criteria tie
				// to this container.
				Long pointProductContainerId = (Long) dataObject.getFirstRow("ADSDashboardCustomization").get("POINT_PRODUCT_CONTAINER_ID");
				Long pointProductId = (Long) dataObject.getFirstRow("ADSDashboardCustomization").get("POINT_PRODUCT_ID");
				Long tabId =(Long) dataObject.getFirstRow("ADSTabVsContainer").get("TAB_ID");
				containerDetails.put("POINT_PRODUCT_CONTAINER_ID", pointProductContainerId);
				containerDetails.put("PRODUCT_ID", pointProductId);
				containerDetails.put("TAB_ID", tabId);
				containerDetails.put("DEFAULT_DOMAIN", dataObject.getFirstRow("ADSDashboardCustomization").get("POINT_PRODUCT_COMPONENT_KEY"));
			}
 		}
 		catch(Exception e) {
 			out.log(Level.INFO, "Exception in getting container details", e.getStackTrace());
 		}
 		
 		return containerDetails;
 	}
 	
 	/**
 	 * Creates the user's layout named "LAYOUT_" plus the user ID if missing, then adds the default
 	 * non-custom templates not yet populated, but only when the layout is new or has no tab yet.
 	 */
 	public static void addTabToDashboard(JSONObject layoutParams) {
 		try {
			// optLong gives 0 when userId is missing, so the lookup then targets LAYOUT_0.
			Long userId =  layoutParams.optLong("userId");
			Criteria userNameCriteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
			// Only layouts without a LAYOUT_GROUP_ID count as the user's own layout.
			userNameCriteria = userNameCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, 0));
			String layoutName = "LAYOUT_" + userId;
	    	userNameCriteria = userNameCriteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0));
	    	boolean isLayoutCreated = false;
	    	DataObject layoutDataObject = CommonUtil.getPersistence().get("ADSLayout", userNameCriteria);
	    	// A data object without the ADSLayout table means no matching layout, so one is
	    	// created and marked new.
	    	if(!layoutDataObject.containsTable("ADSLayout")) {
	    		Row adsLayoutRow = new Row("ADSLayout");
	   			layoutName = "LAYOUT_" + String.valueOf(userId);
	   			adsLayoutRow.set("LAYOUT_NAME", layoutName);
	   			adsLayoutRow.set("USER_ID", userId);
	   			layoutDataObject.addRow(adsLayoutRow);
	   			CommonUtil.getPersistence().add(layoutDataObject);
	   			isLayoutCreated = true;
	   		}
	    	// The layout ID is looked up again by user through DashboardHandler, only to test for
	    	// tabs.
	    	Long layoutID = DashboardHandler.getLayoutId(userId) ;
			// A layout that exists but has no tabs is treated as new so default templates are
			// still added.
			if(TabsHandler.getTabIdWithLowestPriority(layoutID) == 0 ) {
				isLayoutCreated = true;
			}
	    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTabTemplates"));
			selectQuery.addJoin(new Join("ADSTabTemplates", "ADSTabTemplatesVsProductMapping", new String[] {"ID" },new String[] {"TEMPLATE_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplates", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "*"));
			// Only built-in templates whose product mapping is not yet populated are considered.
			Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_CUSTOM"),false, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTabTemplatesVsProductMapping", "IS_POPULATED"),false, 0));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
	    	Iterator<?> rows = dataObject.getRows("ADSTabTemplates");
			while(rows.hasNext()) {
				Row row = (Row) rows.next();
				Long templateId = (Long) row.get("ID");
				Long templatePriorityId = (Long) row.get("PRIORITY_ID");
				// IS_DEFAULT comes from the template row with this ID. A null value throws on
				// unboxing, and the remaining templates are skipped.
				boolean isDefault = (Boolean) dataObject.getRow("ADSTabTemplates", new Criteria(Column.getColumn("ADSTabTemplates", "ID"), templateId, 0)).get("IS_DEFAULT");
				// An existing layout that already has tabs, or a template that is not default,
				// adds nothing.
				if(isLayoutCreated && isDefault) {
					CommonUtil.getPersistence().update(layoutDataObject);
					// For an existing layout, the ID comes from the row fetched above; for a new
					// one, it comes from the row just added. The template's own PRIORITY_ID orders
					// the tab.
					TabsHandler.addTemplateToTab((Long) layoutDataObject.getFirstValue("ADSLayout", "LAYOUT_ID"), null, templateId, templatePriorityId, true);
				}
	        }
		 } catch (Exception e) {
			 out.log(Level.INFO, "Exception in adding tab", e.getStackTrace());
	    }
	}
 	
 	/**
 	 * Builds a tab from a point product's own widget list; returns null when the product sends no
 	 * DATA array or the call fails, so no tab rows are written in that case.
 	 */
 	public static JSONObject addInCompatibleTab(JSONObject layoutParams) {
 		try {
 			Long userId =  layoutParams.optLong("userId");
 			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTabTemplates"));
			selectQuery.addJoin(new Join("ADSTabTemplates", "ADSTabTemplatesVsProductMapping", new String[] {"ID" },new String[] {"TEMPLATE_ID" }, 2));
			selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplates", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ADSTabTemplatesVsProductMapping", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_CUSTOM"),false, 0);
			// get throws when TEMPLATE_ID is missing, and the method returns null.
			criteria = criteria.and(new Criteria(Column.getColumn("ADSTabTemplates", "ID"),layoutParams.get("TEMPLATE_ID"), 0));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get(selectQuery);
			Row row = dataObject.getRow("ADSTabTemplates");
			Row adsTemplateVsProductRow = dataObject.getRow("ADSTabTemplatesVsProductMapping");
			// The template's product mapping row names the point product whose widgets fill the
			// tab.
			Long pointProductID = (Long) adsTemplateVsProductRow.get("POINT_PRODUCT_ID");
			String tabName = (String) row.get("NAME");
			// getString throws when the product has no PRODUCT_TYPE, and the method returns null
			// before anything is written.
			String productLayoutType = LayoutUtil.productsMap.get(pointProductID).getString("PRODUCT_TYPE");
			boolean isTimeBasedProduct = isTimeBasedProduct(productLayoutType);
			Properties properties = new Properties();
			JSONObject requestParams = new JSONObject();
		    String appDN = com.calvodex.ads.fw.util.CommonUtil.getApplicationDomainName();
	     	Properties loginParams = com.calvodex.ads.fw.common.util.CommonUtil.getLoginProperties(userId, "USER_ID");
	     	requestParams.put("userName", loginParams.getProperty("NAME"));
	     	// An explicit layoutDomainName overrides the login domain for the child request.
	     	requestParams.put("domainName", layoutParams.optString("layoutDomainName").isEmpty() ? loginParams.getProperty("DOMAINNAME") : layoutParams.optString("layoutDomainName"));
	     	// Sent as the text "true" only when the login domain equals the application's own
	     	// domain name.
	     	requestParams.put("isProductUser", loginParams.getProperty("DOMAINNAME").equals(appDN) ? "true" : "false");
	     	requestParams.put("isEmber", true);
	     	requestParams.put("userId", userId);
	     	// Embed parameters come first; domainName and params are then added, with params kept
	     	// as the JSONObject itself rather than a string.
	     	properties = DashboardAPI.setEmbedDashboardParams(properties, userId);
	     	properties.put("domainName", layoutParams.optString("layoutDomainName"));
	     	properties.put("params", requestParams);
	     	JSONObject containerResponse = new JSONObject();
	     	try {
	     		JSONObject productDetails = LayoutUtil.productsMap.get(pointProductID);
	     		fwDashboardAdapter.getProductWidgets(productDetails,containerResponse,properties);
	     		// An adapter that fills the widgets itself marks this with HAS_TAB_DATA; otherwise
	     		// the product's LOAD_DASHBOARD_CONTAINERS API is called.
	     		if(containerResponse.has("HAS_TAB_DATA")) {
	     			containerResponse.remove("HAS_TAB_DATA");
	     		}
	     		else {
	     			containerResponse = getAPIResponseJSON(pointProductID,"LOAD_DASHBOARD_CONTAINERS",properties);
	     		}
	     	}
	     	catch(Exception e) {
	     		out.log(Level.INFO, "API Response for Backward Compatibility is not received");
	     	}
	     	// An adapter that throws, or an API that returns nothing, leaves this object null or
	     	// empty, so no rows are written.
	     	if(containerResponse == null || containerResponse.isEmpty()  || containerResponse.optJSONArray("DATA") == null) {
	     		return null;
	     	}
	     	else {
	     		// LAYOUT_ID is read through toString, so either a number or numeric text works; a
	     		// missing value throws and returns null.
	     		Long layoutID = Long.parseLong(layoutParams.get("LAYOUT_ID").toString());
		     	DataObject containerDataObject=CommonUtil.getPersistence().constructDataObject();
				Row adsLayoutTabRow=new Row("ADSLayoutTabs");
				adsLayoutTabRow.set("LAYOUT_ID", layoutID);
				adsLayoutTabRow.set("TAB_NAME", tabName);
				adsLayoutTabRow.set("IS_TRANSLATION_NEEDED", true);
				adsLayoutTabRow.set("IS_CUSTOMIZABLE", true);
				containerDataObject.addRow(adsLayoutTabRow);
				// The tab row is saved first so its generated TAB_ID can be used by the LHS and
				// placement rows.
				CommonUtil.getPersistence().add(containerDataObject);
				// The ID is read back from the row after the add has assigned it.
				Long tabID = (Long)adsLayoutTabRow.get("TAB_ID");
				Long tabPriorityID = (Long)row.get("PRIORITY_ID");
				Row adsLayoutLHS = new Row("ADSLayoutLHS");
				adsLayoutLHS.set("LAYOUT_ID", layoutID);
				adsLayoutLHS.set("TAB_ID", tabID);
				// The new tab goes to the end of the layout's left-hand list, one above the
				// current maximum priority.
				adsLayoutLHS.set("PRIORITY_ID", CustomizationHandler.getMaxPriorityId("ADSLayoutLHS", "LAYOUT_ID", String.valueOf(layoutID))+1L);
				containerDataObject.addRow(adsLayoutLHS);
				CommonUtil.getPersistence().update(containerDataObject);
		        // DATA is an array of arrays, and every object in every inner array becomes a
		        // container. The grouping does not affect placement, which follows one running
		        // counter across all widgets.
		        JSONArray containerDataArray = containerResponse.getJSONArray("DATA");
		        // Widgets are laid out three per row, each 4 units wide and 3 units high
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
		     			// The adapter may fill containerName; when it leaves the builder empty,
		     			// the widget's own NAME is used.
		     			fwDashboardAdapter.getContainerName(productDetails,containerData,containerName);
		     			if(containerName.length() == 0) {
		     			adsLayoutContainerRow.set("CONTAINER_NAME", containerData.optString("NAME"));
		     			}
		     			else {
		     				adsLayoutContainerRow.set("CONTAINER_NAME", containerName.toString());
		     			}
		     			// Widgets made here have a fixed 4-by-3 size and are not customizable, so
		     			// the customizable-only query in getPromotionalContent never counts them.
		     			adsLayoutContainerRow.set("WIDTH", 4L);
		     			adsLayoutContainerRow.set("HEIGHT", 3L);
		     			adsLayoutContainerRow.set("IS_CUSTOMIZABLE", false);
						containerDataObject.addRow(adsLayoutContainerRow);
						// Saved per container so its generated CONTAINER_ID is available for the
						// rows that reference it.
						CommonUtil.getPersistence().update(containerDataObject);
		     			Long containerId = (Long)adsLayoutContainerRow.get("CONTAINER_ID");
		     			Row adsTabVsContainerRow = new Row("ADSTabVsContainer");
		     			adsTabVsContainerRow.set("TAB_ID", tabID);
		     			Long priorityId = CustomizationHandler.getMaxPriorityId("ADSTabVsContainer", "TAB_ID", String.valueOf(tabID))+1L;
		     			adsTabVsContainerRow.set("PRIORITY_ID", priorityId);
		     			adsTabVsContainerRow.set("IS_HEADER", false);
		     			adsTabVsContainerRow.set("CONTAINER_ID", containerId);
		     			// Tracing from x 0, y 0 and counter 1: the first widget goes at (0,0), the
		     			// second at (4,0), the third at (8,0); then x wraps to 0 and y becomes 3,
		     			// so the fourth goes at (0,3).
		     			adsTabVsContainerRow.set("X_COORDINATE", x_coord);
		     			adsTabVsContainerRow.set("Y_COORDINATE", y_coord);
		     			x_coord+=4;
		     			y_counter++;
		     			if(x_coord > 8) {
		     				x_coord = 0;
		     			}
		     			if(y_counter > 3) {
		     				y_counter = 1;
		     				y_coord+=3;
		     			}
		     			containerDataObject.addRow(adsTabVsContainerRow);
		     			CommonUtil.getPersistence().update(containerDataObject);
		     			Row adsContainerVsTypeRow = new Row("ADSContainerVsType");
		     			// Every widget made here starts as a bar chart in a fixed colour. Its type
		     			// priority reuses the placement priority.
		     			adsContainerVsTypeRow.set("TYPE", "bar");
		     			adsContainerVsTypeRow.set("CHART_COLOR", "#0091CC");
		     			adsContainerVsTypeRow.set("PRIORITY_ID", priorityId);
		     			adsContainerVsTypeRow.set("CONTAINER_ID", containerId);
		     			containerDataObject.addRow(adsContainerVsTypeRow);
		     			CommonUtil.getPersistence().update(containerDataObject);
		     			Row adsDashboardCustomizationRow = new Row("ADSDashboardCustomization");
		     			adsDashboardCustomizationRow.set("CONTAINER_ID", containerId);
		     			adsDashboardCustomizationRow.set("POINT_PRODUCT_ID",pointProductID);
		     			// optLong stores 0 when the product's widget has no CONTAINER_ID.
		     			adsDashboardCustomizationRow.set("POINT_PRODUCT_CONTAINER_ID", containerData.optLong("CONTAINER_ID"));
		     			// Cloud-based products store their account value as the component key,
		     			// which getPointProductContainerDetails later returns as DEFAULT_DOMAIN.
		     			if(productType.equalsIgnoreCase("CLOUD_BASED_PRODUCT")) {
		     				adsDashboardCustomizationRow.set("POINT_PRODUCT_COMPONENT_KEY", containerData.optString("serverCloudAccountValue"));
		     			}
		     			containerDataObject.addRow(adsDashboardCustomizationRow);
		     			CommonUtil.getPersistence().update(containerDataObject);
		     			// Durations sent by the product are used in the order of their keys with
		     			// priorities from 1; otherwise time-based products get every calendar
		     			// offset with its tooltip key. A widget without OPTIONS.DURATION is
		     			// treated as one that sends no durations.
		     			if(containerData.optJSONObject("OPTIONS") != null && containerData.getJSONObject("OPTIONS").optJSONObject("DURATION") != null && !containerData.getJSONObject("OPTIONS").getJSONObject("DURATION").isEmpty()){
			        		Iterator<String> durationListIterator = containerData.getJSONObject("OPTIONS").getJSONObject("DURATION").keys();
							Long durationPriorityID = 0L;
							while(durationListIterator.hasNext()) {
								String durationKey = durationListIterator.next();
								// Each key maps to an object whose DURATION field holds the value;
								// optString gives an empty string when it is absent.
								String duration = containerData.getJSONObject("OPTIONS").getJSONObject("DURATION").getJSONObject(durationKey).optString("DURATION");
								Row adsContainerVsDuration = new Row("ADSContainerVsDuration");
								adsContainerVsDuration.set("CONTAINER_ID", containerId);
								adsContainerVsDuration.set("DURATION", duration);
								// The increment happens before the value is stored, so priorities
								// run 1, 2, 3 in iteration order.
								adsContainerVsDuration.set("PRIORITY_ID", durationPriorityID+=1);
								adsContainerVsDuration.set("ONCLICK_FUNC", "");
				        		containerDataObject.addRow(adsContainerVsDuration);
								CommonUtil.getPersistence().update(containerDataObject);
							}
							
			        	}
		        		else if(isTimeBasedProduct) {
		        			// Every calendar offset is attached, and each offset's key serves as
		        			// its tooltip text.
		        			ArrayList<Long> durations = CalendarRangeOffset.getAllOffsetValues();
		        			Iterator<Long> durationIterator = durations.listIterator();
		        			Long durationPriorityID=0L;
		        			while(durationIterator.hasNext()) {
		        				String duration = String.valueOf(durationIterator.next());
		        				Row adsContainerVsDuration = new Row("ADSContainerVsDuration");
			        			adsContainerVsDuration.set("CONTAINER_ID", containerId);
			        			adsContainerVsDuration.set("DURATION", duration);
			        			adsContainerVsDuration.set("PRIORITY_ID", durationPriorityID+=1);
			        			adsContainerVsDuration.set("TOOL_TIP_TEXT", CalendarRangeOffset.getCalendarRangeOffset(Long.valueOf(duration)).getKey());
			        			adsContainerVsDuration.set("ONCLICK_FUNC", "");
				        		containerDataObject.addRow(adsContainerVsDuration);
								CommonUtil.getPersistence().update(containerDataObject);
		        			}
		        		}	
		        	}
		        }

		        CommonUtil.getPersistence().update(dataObject);
		        JSONObject responseObject = new JSONObject();
		        // Callers get only the new tab's ID; a null return means no tab was built.
		        responseObject.put("TAB_ID", tabID);
		        return responseObject;
	     	}
		
 		}		
 		catch(Exception e) {
 			// Rows saved before the failure stay in place, because each step was persisted
 			// separately.
 			out.log(Level.INFO, "Exception while adding incompatible tab", e.getStackTrace());
 			return null;
 		}	
	}
 	
 	/**
 	 * Falls back to today's range when duration is missing or not a known offset. The formatted
 	 * dates use the server's default time zone; the raw start and end times in milliseconds are
 	 * stored too.
 	 */
 	public static void setDateInRequest(JSONObject request) throws JSONException {
    	JSONObject date = new JSONObject();
    	CalendarRangeOffset.DateRange dateRange;
    	try {
			// getString throws when duration is missing and Long.valueOf throws on non-numeric
			// text; both fall back to today's range.
			long duration = Long.valueOf(request.getString("duration"));
			dateRange = CalendarRangeOffset.getCalendarRangeOffset(duration).getDateRange();
		} catch (Exception e) {
			 out.log(Level.INFO, "Exception while setting the date in request", e.getStackTrace());
			 dateRange = CalendarRangeOffset.TODAY.getDateRange();
		}
        // A 24-hour pattern, so an end time late in the day formats as, for example, 23:59:59.
        final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateRange.getStartTime());
        String startDate = formatter.format(calendar.getTime());
        calendar.setTimeInMillis(dateRange.getEndTime());
        String endDate = formatter.format(calendar.getTime());
        date.put("startDate", startDate);
        date.put("endDate", endDate);
        // The formatted pair goes under DATE, while the top-level startDate and endDate are
        // overwritten with milliseconds.
        request.put("DATE", date);
        request.put("startDate", dateRange.getStartTime());
        request.put("endDate", dateRange.getEndTime());
    }
 	
 	/**
 	 * Deletes the layout containers joined to the product's customization rows; dependent rows go
 	 * only as far as the persistence layer cascades.
 	 */
 	public static void deleteAllWidgetsRelatedToPointProduct(Long pointProductId) {
		try{
	        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSLayoutContainers");
	        // The join limits the delete to containers that have a customization row for this
	        // product; the product's other containers are not touched.
	        deleteQuery.addJoin(new Join("ADSLayoutContainers", "ADSDashboardCustomization", new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
	     	deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSDashboardCustomization", "POINT_PRODUCT_ID"), pointProductId, 0));
	        CommonUtil.getPersistence().delete(deleteQuery);
		} catch(Exception e) {
			out.log(Level.INFO, "Exception in deleting all the widgets", e.getStackTrace());
		}
	}
	
	/**
	 * Only a tab whose customizable widgets come from a single product gets a banner: troubleshoot
	 * when its test connection failed, upgrade when its version is below the template minimum,
	 * integrate when the promotion has no links. An empty tab throws and an empty object is
	 * returned.
	 */
	public static JSONObject getPromotionalContent(Long tabId) {
		JSONObject promotionalContent = new JSONObject();
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
	 		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSDashboardCustomization",new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
	 		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSLayoutContainers",new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
		 	selectQuery.addJoin(new Join("ADSDashboardCustomization", "ADSProducts", new String[] { "POINT_PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 2));
		 	// Only customizable containers count, so tabs built from a product's own widget list
		 	// are ignored here.
		 	selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0).and(new Criteria(Column.getColumn("ADSLayoutContainers", "IS_CUSTOMIZABLE"), true, 0)));
	 		selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));
	 		DataObject dataobject=CommonUtil.getPersistence().get(selectQuery);
	 		// The banner logic below runs only when exactly one product row comes back; otherwise
	 		// the result stays empty.
	 		int numberOfProductsInTab = dataobject.size("ADSProducts");
	 		Long productId = (Long) dataobject.getFirstRow("ADSProducts").get("PRODUCT_ID");
	 		String productTagName = CommonUtil.getProductTagName(productId,true);
	 		boolean isActivated = com.calvodex.ads.fw.common.util.CommonUtil.isProductActivated(productId);
	 		if(numberOfProductsInTab == 1) {
	 			// For an integrated, active product with a working connection and a compatible
	 			// version, no banner is set and an empty object is returned.
	 			if(com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productId) && (isActivated)){
	 				if(!Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName))) {
	 					promotionalContent = getErrorBannerDetails(productId, "00000002");
	 					promotionalContent.put("IS_ERROR_BANNER", true);
	 			 		promotionalContent.put("IS_PROMOTION_NEEDED", true);
	 					promotionalContent.put("ACTION", "TROUBLESHOOT");
	 				}
	 				else if(isIncompatibleWidget(productId)) {
	 					promotionalContent = getErrorBannerDetails(productId, "00000012");
	 					promotionalContent.put("IS_ERROR_BANNER", true);
	 				 	promotionalContent.put("IS_PROMOTION_NEEDED", true);
	 					promotionalContent.put("ACTION", "addTabToDashboard");
	 				}
	 			}
	 			else {
	 				// Products that are not integrated, or not activated, get the promotion built
	 				// by DashboardHandler instead.
	 				JSONObject adsProductDetails = DashboardHandler.getProductDetails(productId, true);
					promotionalContent = DashboardHandler.getPromotionalComponent(tabId, adsProductDetails, true, productId, null);
	 				if(promotionalContent.has("DATA") && (!promotionalContent.getJSONObject("DATA").has("links"))) {
	 					promotionalContent = getErrorBannerDetails(productId, "00000001");
	 					promotionalContent.put("IS_ERROR_BANNER", true);
	 					promotionalContent.put("ACTION", "INTEGRATION");
	 				}
	 				else {
	 					// An inactive product's promotion is marked trynow.
	 					if(!isActivated) {
	 						promotionalContent.getJSONObject("DATA").put("trynow", true);
	 					}
	 					promotionalContent.put("IS_ERROR_BANNER", false);
	 				}
	 				promotionalContent.put("IS_PROMOTION_NEEDED", true);
	 			}
	 		}
	 		// Error banners from getErrorBannerDetails have no DATA, so only promotions with links
	 		// are flagged valid.
	 		if(promotionalContent.has("DATA") &&  promotionalContent.getJSONObject("DATA").has("links")) {
				promotionalContent.put("IS_VALID_PROMOTION", true);
			}
		}catch(Exception e) {
 			out.log(Level.INFO, "Exception in getting promotion component",e.getStackTrace());
 		}
		return promotionalContent;
	}
	
	/**
	 * Unknown error codes return an empty banner. A product missing from the product map throws.
	 */
	public static JSONObject getErrorBannerDetails(Long productId, String error) throws Exception{
		JSONObject errorBanner = new JSONObject();
		// DISPLAY_NAME fills the message text and, for the integration banner, is appended to the
		// link.
		String productName = LayoutUtil.productsMap.get(productId).optString("DISPLAY_NAME");
		
		switch(error){
			case "00000001": // COMPONENT_NOT_INTEGRATED-00000001
				errorBanner.put("MESSAGE", I18N.getInstance().getBundle().handleGetObject("ads.dashboard.componentnotintegrated.errormessage.text",new String[]{productName}));
				errorBanner.put("LINK_DESC", I18N.getInstance().getBundle().getString("ads.admin.integration_settings.button.integrate_now"));
				// The display name is appended directly to the localized URL text.
				errorBanner.put("LINK_URL", I18N.getInstance().getBundle().getString("ads.dashboard.integratenow.url")+productName);
				break;	
				
			case "00000002": // COMPONENT_DOWN-00000002
				errorBanner.put("MESSAGE", I18N.getInstance().getBundle().handleGetObject("ads.dashboard.componentdown.errorhandler.text1",new String[]{(productName)}));
				errorBanner.put("LINK_DESC", I18N.getInstance().getBundle().getString("ads.dashboard.troubleshoot.errormessage.text"));
				errorBanner.put("LINK_URL", I18N.getInstance().getBundle().getString("ads.dashboard.troubleshooting.url"));	
				break;
			
			case "00000012": // INCOMPATIBLE_PRODUCT_VERSION-00000012
				// This banner also names the main product and carries no LINK_URL.
				errorBanner.put("MESSAGE", I18N.getInstance().getBundle().
							handleGetObject("ads.dashboard.banner.incompatible_product_version",new String[]{productName,CommonUtil.getProductName()}));
				errorBanner.put("LINK_DESC", I18N.getInstance().getBundle().getString("ads.dashboard.incompatible_product_version.sub_message"));
				break;
		}
		return errorBanner;
	}
 	
	/**
	 * Hides the domain picker only for a single-product tab whose product is not integrated or
	 * failed its test connection; defaults to showing it, also when the tab has no product rows.
	 */
	public static boolean showDomainComponent(Long tabId) {
		boolean showDomainComponent = true;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTabVsContainer"));
	 		selectQuery.addJoin(new Join("ADSTabVsContainer", "ADSDashboardCustomization",new String[] { "CONTAINER_ID" }, new String[] { "CONTAINER_ID" }, 2));
		 	selectQuery.addJoin(new Join("ADSDashboardCustomization", "ADSProducts", new String[] { "POINT_PRODUCT_ID" }, new String[] { "PRODUCT_ID" }, 2));
		 	// Unlike getPromotionalContent, every container on the tab counts here, customizable
		 	// or not.
		 	selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, 0));
	 		selectQuery.addSelectColumn(Column.getColumn("ADSProducts", "*"));
	 		DataObject dataobject=CommonUtil.getPersistence().get(selectQuery);
	 		int numberOfProductsInTab = dataobject.size("ADSProducts");
	 		// An empty tab throws here, and the catch keeps the default of true.
	 		Long productId = (Long) dataobject.getFirstRow("ADSProducts").get("PRODUCT_ID");
	 		String productTagName = CommonUtil.getProductTagName(productId,true);
	 		if(numberOfProductsInTab == 1) {
	 			// A missing product tag in the test connection data also throws and leaves the
	 			// picker shown.
	 			if((!com.calvodex.ads.fw.util.CommonUtil.isProductIntegrated(productId)) || (!Boolean.parseBoolean(JumpToHandler.getTestConnectionData().getString(productTagName)))){
	 				showDomainComponent = false;
	 			}
	 		}
	 	}catch(Exception e) {
 			out.log(Level.INFO, "Exception in showing the promotion component",e.getStackTrace());
 		}
		return showDomainComponent;
	}
 
   /**
    * True only when the product's build number is below the minimum; a missing BUILD_NUMBER reads
    * as 0 and counts as older.
    */
   public static boolean isOlderVersionThanRequiredVersion(Long pointProductID, Long minBuildVersion) {
	   boolean isOutDatedVersion = false;
	   try {
		   // For example, build 100 against a minimum of 120 gives true; a lookup failure leaves
		   // false.
		   isOutDatedVersion = VersionManager.getProductVersion(pointProductID).optLong("BUILD_NUMBER") < minBuildVersion;
		} catch (Exception e) {
			out.info("Version Mismatch in Product Tab Addition");
		}
		return isOutDatedVersion;
}

    /**
     * Copies every PARAM_NAME and PARAM_VALUE pair of the tab into params as strings. Later rows
     * with the same name overwrite earlier ones, and a null value becomes the text "null".
     */
    public static void setTabProperties(JSONObject params, Long poinProductId, Long tabID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSLayoutTabsVsParams", "TAB_ID"), tabID,
					0);
			Iterator<Row> iterator = DBUtil.getRows("ADSLayoutTabsVsParams", criteria);
			while (iterator.hasNext()) {
				Row row = iterator.next();
				params.put(String.valueOf(row.get("PARAM_NAME")), String.valueOf(row.get("PARAM_VALUE")));
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception in getting tab properties", e.getStackTrace());
		}
	}
    
    public static boolean isTimeBasedProduct(String productType) {
    	// Case is ignored. A null type throws.
    	return productType.equalsIgnoreCase("TIME_BASED_PRODUCT") || productType.equalsIgnoreCase("DOMAIN_AND_WORKGROUP_BASED_PRODUCT");
    }
     
    public static boolean requiresDisplayDateFormat(Long productId) {
    	// Any stored value counts, even an empty one; only a missing parameter returns false.
    	String dashboardDateFormat = CommonUtil.getProductParamValue(productId,"DASHBOARD_DATE_FORMAT");
    	return dashboardDateFormat != null;
    }
    
    /**
     * Returns false when the lookup fails, so a failed check never resets coordinates to the
     * origin.
     */
    public static boolean hasNoWidgets(Long tabId) {
		try {
			// Any placement row for the tab means the tab has widgets.
			DataObject dataObject = DBUtil.getDataObject("ADSTabVsContainer", "TAB_ID", tabId);
			if(!dataObject.isEmpty()) {
				return false;
			}
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while getting the widget availability", e);
			return false;
		}
		return true;
    }
    
    /**
     * Uses the first template mapping's minimum build; a product with no mapping or a failed check
     * counts as compatible.
     */
    public static boolean isIncompatibleWidget(Long productId) {
    	try {
			DataObject dataObject = DBUtil.getDataObject("ADSTabTemplatesVsProductMapping", "POINT_PRODUCT_ID", productId);
			if(dataObject.isEmpty()) {
				return false;
			}
			// A null MIN_BUILD_VERSION throws on unboxing, and the catch reports the product as
			// compatible.
			Long minVersion = (Long) dataObject.getFirstRow("ADSTabTemplatesVsProductMapping").get("MIN_BUILD_VERSION");
			// For example, build 90 against a minimum of 100 is incompatible.
			return VersionManager.getProductVersion(productId).optLong("BUILD_NUMBER") < minVersion;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while checking for incompatibility", e.getStackTrace());
		}
    	return false;
    }
    
    /**
     * Replaces all duration rows of the container with the ones from the request.
     */
    public static void updateDurationsForPointProductContainer(JSONObject request) {
    	try {
    		Long containerId = request.optLong("CONTAINER_ID");
    		// The old rows are deleted only when some exist; new rows are then written by
    		// setDurationsForPointProductContainer.
    		DataObject dataObject = DBUtil.getDataObject("ADSContainerVsDuration", "CONTAINER_ID", containerId);
    		if(!dataObject.isEmpty()) {
    			DeleteQuery deleteQuery = new DeleteQueryImpl("ADSContainerVsDuration");
        		deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), containerId, 0));
        		CommonUtil.getPersistence().delete(deleteQuery);
    		}
    		// Runs after the delete, so if it fails, the container is left with no durations.
    		setDurationsForPointProductContainer(request);
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while setting durations for Widget" + e.getStackTrace());
		}
    }
    
    /**
     * DURATION_LIST may be a bracketed list; brackets and whitespace are stripped before
     * splitting, so "[1, 7]" gives "1" and "7", priorities 1 and 2. An empty list still yields one
     * empty duration.
     */
    public static void setDurationsForPointProductContainer(JSONObject request) {
    	try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Long pointProductId = request.optLong("POINT_PRODUCT_ID");
			JSONObject durationObject = request.getJSONObject("durations");
			String durationList = durationObject.optString("DURATION_LIST");
			// The regex strips square brackets and all whitespace, so "[ 1, 7 ]" becomes "1,7".
			durationList =durationList.replaceAll("\\[|]|\\s", "");
			String[] durations = durationList.split(",");
			Long priorityID = 1L;
			// Called after the list is parsed, so the adapter cannot change which durations are
			// stored. CONTAINER_ID is read afterwards, so a change to it there would take effect.
			fwDashboardAdapter.handleDurationsForWidgetContainer(request);
			for(String duration : durations) {
				Row containerVsDurationRow = new Row("ADSContainerVsDuration");
    			containerVsDurationRow.set("CONTAINER_ID", request.getLong("CONTAINER_ID"));
    			containerVsDurationRow.set("DURATION", duration);
    			if(durationObject.optBoolean("isCalendarOffset", false)) {
    				// With isCalendarOffset set, an empty or non-numeric duration throws here, and
    				// no rows are saved.
    				containerVsDurationRow.set("TOOL_TIP_TEXT", CalendarRangeOffset.getCalendarRangeOffset(Long.valueOf(duration)).getKey());
    			}
    			containerVsDurationRow.set("ONCLICK_FUNC", durationObject.optString("ONCLICK_FUNC"));
    			// The post-increment gives the first duration priority 1, the second 2, and so on.
    			containerVsDurationRow.set("PRIORITY_ID", priorityID++);
    	        dataObject.addRow(containerVsDurationRow);
			}
			// All rows are saved in one update at the end, so a failure part way saves none of
			// them.
			CommonUtil.getPersistence().update(dataObject);
		}
    	 catch (Exception e) {
			out.log(Level.INFO, "Exception while setting durations for Widget" + e.getStackTrace());
		}
    }
    
    /**
     * Runs the named API of the given product and returns its parsed response; unlike most methods
     * here, failures propagate to the caller.
     */
    public static JSONObject getAPIResponseJSON(Long productId, String apiName, Properties apiProperties) throws Exception {
        RestAPI api = new RestAPI();
        api.execute(productId, apiName, apiProperties);
        return api.getResponseJSON();
    }
 	
 	
}

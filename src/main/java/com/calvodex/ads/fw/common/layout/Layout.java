package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles layouts.
 * This class is responsible for managing layout names, data models, and details
 * related to layouts and embedded widgets or dashboards.
 * It provides methods to retrieve layout information based on user ID and layout group,
 * as well as to update and manage embed widget and dashboard details.
 * It also includes functionality to generate access tokens for embedded content
 * and to fetch details from the database based on specific criteria.
 * This class interacts with the persistence layer to perform database operations
 * and logs exceptions that may occur during these operations.
 * @see LayoutConstants
 * @see DBUtil
 * @see CommonUtil
 * @see JSONUtil
 * @see UserHandler
 * @see I18N
 * @see I18NUtil
 * @see TabsHandler
 * @see EmbedDashboardUtils
 */
public class Layout implements LayoutConstants {

	/**
	 * Logger for the Layout class.
	 * It is initialized with the name of the class to provide context for log messages.
     */
	private static final Logger LOGGER = Logger.getLogger(Layout.class.getName());

	/**
	 * Retrieves layout names based on the user ID and layout group name.
	 * If the layout group name is provided, it filters the layouts by that group name;
	 * otherwise only the layout with ID 1 is selected.
	 * If no layouts are found for the user, it attempts to find layouts without a specific user ID
	 * and, failing that, layouts matching only the group name.
	 *
	 * @param userId        The ID of the user whose layouts are to be retrieved.
	 * @param layoutGroupName The name of the layout group to filter the layouts.
	 * @return A JSONObject containing the layout names indexed by their priority ID.
	 */
	public JSONObject getLayoutNamesBasedOnGroup(Long userId, String layoutGroupName) {
		JSONObject layoutData = new JSONObject();

		try{
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
			Criteria layoutGroupNameCriteria=null;

			if(layoutGroupName != null && !layoutGroupName.equals("")){		
				layoutGroupNameCriteria = new Criteria(Column.getColumn("ADSLayoutGroup", "LAYOUT_GROUP_NAME"), layoutGroupName, 0);			
				c = c.and(layoutGroupNameCriteria);
				// With a group name, only layouts whose PRIORITY_ID is not -1 are kept, assuming
				// operator 5 is "not equal".
				c = c.and(new Criteria(Column.getColumn("ADSLayout", "PRIORITY_ID"), -1, 5));
			}else{
				// Without a group name, the user's layout with LAYOUT_ID 1 is the only one looked
				// up.
				c = c.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), 1L, 0));		
			}

			ArrayList<String> tableList=new ArrayList<>();
			tableList.add("ADSLayout");
			tableList.add("ADSLayoutGroup");

			DataObject dO = CommonUtil.getPersistence().get(tableList, c);

			// The fallback drops the user filter and looks for shared layouts, where USER_ID is
			// null. The PRIORITY_ID filter is not applied again here.
			if(dO.isEmpty()){
				c=new Criteria(Column.getColumn("ADSLayout", "USER_ID"), null, 0);
				if(layoutGroupNameCriteria!=null){					
					c=c.and(layoutGroupNameCriteria);
				}							
				dO = CommonUtil.getPersistence().get(tableList, c);
				// As a last resort, any layout in the group is taken whatever its owner. With no
				// group name nothing further is tried, and the result stays empty.
				if(dO.isEmpty() && layoutGroupNameCriteria!=null){
					dO = CommonUtil.getPersistence().get(tableList, layoutGroupNameCriteria);				
				}
			}

			Iterator<Row> layoutRows = dO.getRows("ADSLayout");

			while(layoutRows.hasNext()){
				JSONObject layoutJSONObject = new JSONObject();
				Row layoutRow = layoutRows.next();
				List columns = layoutRow.getColumns();
				Iterator iterator = columns.iterator();
				while(iterator.hasNext()){
					String col = (String)iterator.next();
					layoutJSONObject.put(col, layoutRow.get(col));
				}

				// Rows are keyed by PRIORITY_ID. Two layouts with the same priority overwrite each
				// other, and the last row read wins.
				layoutData.put(layoutRow.get("PRIORITY_ID").toString(),layoutJSONObject);
			}


		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return layoutData;
	}

	/**
	 * Retrieves the data model for a specific layout based on the user ID and layout name.
	 * If the layout name is provided, it filters the layout by that name.
	 * If no layout is found for the user, it attempts to find a layout without a specific user ID
	 * or defaults to the default layout if no layouts are found.
	 *
	 * @param userId     The ID of the user whose layout is to be retrieved.
	 * @param layoutName The name of the layout to filter the layout.
	 * @return A JSONObject containing the layout data model.
	 */
	public JSONObject getDataModel(Long userId, String layoutName) {
		JSONObject layoutDataModel = new JSONObject();
		try{
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, 0);
			// Only layouts that belong to no group are considered for the user's own lookup.
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"),null,0));
			Criteria layoutNameCriteria=null;
			if(layoutName != null && !layoutName.equals("")){		
				layoutNameCriteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, 0);			
				c = c.and(layoutNameCriteria);
			}

			DataObject dO = CommonUtil.getPersistence().get("ADSLayout", c);

			if(dO.isEmpty()){
				c=new Criteria(Column.getColumn("ADSLayout", "USER_ID"), null, 0);
				if(layoutNameCriteria!=null){
					c=c.and(layoutNameCriteria);
				}
				dO = CommonUtil.getPersistence().get("ADSLayout", c);

				// With a name given, the last resort is any layout of that name. Without a name,
				// it is the layout with LAYOUT_ID 1.
				if(dO.isEmpty() && layoutNameCriteria!=null){
					dO = CommonUtil.getPersistence().get("ADSLayout", layoutNameCriteria);
				}
				else if(dO.isEmpty()){
					c=new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), 1L, 0);
					dO = CommonUtil.getPersistence().get("ADSLayout", c);
				}
			}
			// getRow returns the first matching row. If every lookup is empty, the null row
			// throws, and an empty model is returned through the catch.
			Row layoutRow = dO.getRow("ADSLayout");
			List columns = layoutRow.getColumns();

			for(String col :(List<String>) columns){
				layoutDataModel.put(col, layoutRow.get(col));
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return layoutDataModel;
	}

	/**
	 * Retrieves the details of a specific layout, including tabs, containers, and their options.
	 * It also handles the localization of container names based on the provided locale.
	 *
	 * @param userId     The ID of the user whose layout details are to be retrieved.
	 * @param layoutName The name of the layout to be retrieved.
	 * @param locale     The locale string to determine the language for container names.
	 * @return A JSONObject containing the layout details, including tabs, containers, and their options.
	 */
	public JSONObject getLayoutDetails(String userId, String layoutName, String locale) {
		JSONObject layoutDetails = new JSONObject();

		try{
			LayoutBean layout = new LayoutBean();
			// A null locale string uses the default bundle.
			ADSResourceBundle rb = locale!=null?I18N.getInstance().getBundle(I18NUtil.getLocale(locale)):I18N.getInstance().getBundle();

			JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userId), layoutName);
			// A layout with no REFRESH_INTERVAL column value reports IS_REFRESH_NEEDED false and a
			// null interval.
			Long refreshInterval = layoutDataModel.has("REFRESH_INTERVAL") ? (Long)layoutDataModel.get("REFRESH_INTERVAL") : null;
			JSONObject refreshData = new JSONObject();
			refreshData.put("IS_REFRESH_NEEDED", refreshInterval != null);
			refreshData.put("REFRESH_INTERVAL", refreshInterval);
			layoutDetails.put("REFRESH_DATA", refreshData);
			layoutDetails.put("LAYOUT", layoutDataModel);

			Long layoutId = layoutDataModel.getLong("LAYOUT_ID");

			// Tab and header containers come from the tab with the lowest priority only. RHS
			// containers are looked up per layout.
			Long tabId = TabsHandler.getTabIdWithLowestPriority(layoutId);

			JSONObject tabDetails = layout.getTabs(layoutId);

			layoutDetails.put("TABS", getOrderedJSONArray(tabDetails));

			JSONObject tabContainerDataModel = layout.getTabContainers(tabId);
			JSONObject rhsContainerDataModel = layout.getRHSContainers(layoutId);
			JSONObject headerContainerDataModel = layout.getHeaderContainers(tabId);
			Iterator iterator = tabContainerDataModel.keys();

			while(iterator.hasNext()){
				String iden=(String) iterator.next();
				JSONObject conDetails=(JSONObject) tabContainerDataModel.get(iden);
				Long conId = conDetails.getLong("CONTAINER_ID");
				JSONObject containerData = layout.getContainer(conId);
				JSONObject conOptions = layout.getContainerOptions(conId);
				JSONObject conMenus = layout.getContainerMenus(conId, rb);
				conDetails.put("OPTIONS", conOptions);
				conDetails.put("MENUS", getOrderedJSONArray(conMenus));
				// Names are translated unless IS_TRANSLATION_NEEDED is explicitly false. A missing
				// CONTAINER_NAME passes null to getString.
				conDetails.put("NAME", containerData.optBoolean("IS_TRANSLATION_NEEDED", true) ? rb.getString(containerData.optString("CONTAINER_NAME", null)) : containerData.optString("CONTAINER_NAME", null));
				// Width and height default to "0" when not set, so such a container takes no room
				// when rows are packed.
				conDetails.put("WIDTH", containerData.optString("WIDTH","0"));
				conDetails.put("HEIGHT", containerData.optString("HEIGHT","0"));				
			}

			JSONObject lhsData = new JSONObject();
			lhsData.put("IS_CUSTOM", "false");
			lhsData.put("DATA", getOrderedContainers(tabContainerDataModel));
			layoutDetails.put("LHSDATA", lhsData);

			Iterator iterator1 = rhsContainerDataModel.keys();

			while(iterator1.hasNext()){
				String iden=(String) iterator1.next();
				JSONObject conDetails=(JSONObject) rhsContainerDataModel.get(iden);
				Long conId = conDetails.getLong("CONTAINER_ID");
				JSONObject containerData = layout.getContainer(conId);
				JSONObject conOptions = layout.getContainerOptions(conId);
				JSONObject conMenus = layout.getContainerMenus(conId, rb);
				conDetails.put("OPTIONS", conOptions);
				conDetails.put("MENUS", getOrderedJSONArray(conMenus));
				conDetails.put("NAME", containerData.optBoolean("IS_TRANSLATION_NEEDED", true) ? rb.getString(containerData.optString("CONTAINER_NAME", null)) : containerData.optString("CONTAINER_NAME", null));
				conDetails.put("WIDTH", containerData.optString("WIDTH","0"));
				conDetails.put("HEIGHT", containerData.optString("HEIGHT","0"));				
			}

			JSONObject rhsData = new JSONObject();
			rhsData.put("IS_CUSTOM", "false");
			rhsData.put("DATA", getOrderedContainers(rhsContainerDataModel));
			layoutDetails.put("RHSDATA", rhsData);

			Iterator iterator2 = headerContainerDataModel.keys();

			while(iterator2.hasNext()){
				String iden=(String) iterator2.next();
				JSONObject conDetails=(JSONObject) headerContainerDataModel.get(iden);
				Long conId = conDetails.getLong("CONTAINER_ID");
				JSONObject containerData = layout.getContainer(conId);
				JSONObject conOptions = layout.getContainerOptions(conId);
				JSONObject conMenus = layout.getContainerMenus(conId, rb);
				conDetails.put("OPTIONS", conOptions);
				conDetails.put("MENUS", getOrderedJSONArray(conMenus));
				conDetails.put("NAME", containerData.optBoolean("IS_TRANSLATION_NEEDED", true) ? rb.getString(containerData.optString("CONTAINER_NAME", null)) : containerData.optString("CONTAINER_NAME", null));
				conDetails.put("WIDTH", containerData.optString("WIDTH","0"));
				conDetails.put("HEIGHT", containerData.optString("HEIGHT","0"));				
			}

			JSONObject headerData = new JSONObject();
			headerData.put("IS_CUSTOM", "false");
			headerData.put("DATA", getOrderedContainers(headerContainerDataModel));
			layoutDetails.put("HEADERDATA", headerData);

		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return layoutDetails;
	}

	/**
	 * Constructs a JSONArray from the provided JSONObject, ensuring that the elements
	 * are ordered based on their keys.
	 * This method iterates through the keys of the JSONObject, checking for their presence
	 * and adding the corresponding JSONObject to the resulting JSONArray.
	 *
	 * @param jsonData The JSONObject containing the data to be ordered into a JSONArray.
	 * @return A JSONArray containing the ordered JSONObjects from the input JSONObject.
	 */
	private static JSONArray getOrderedJSONArray(JSONObject jsonData) {
		JSONArray result = new JSONArray();
		try {
			int index = 0;
			int dataLength = jsonData.length();
			int currentLength = 0;

			// One element is emitted per key, so the loop stops once as many numbered keys as the
			// object holds have been found.
			while (currentLength < dataLength) {
				// Keys are "0", "1", ... in order; gaps are skipped, so {"0":a,"2":b} gives [a,
				// b]. A key that is not a plain non-negative integer never matches, so this inner
				// loop runs without end.
				while (!jsonData.has("" + index)) {
					index++;
				}
				result.put(jsonData.getJSONObject("" + index));
				index++;
				currentLength++;
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", ex);
		}
		return result;
	}

	/**
	 * Constructs a JSONArray of rows from the provided JSONObject containing containers,
	 * keeping the containers ordered by their keys.
	 * Containers are added to the current row while the total width does not exceed 100.
	 * If the total width would exceed 100, a new row is started for the next group of containers.
	 *
	 * @param containers The JSONObject containing the containers to be ordered into a JSONArray.
	 * @return A JSONArray containing the rows of ordered containers from the input JSONObject.
	 */
	private static JSONArray getOrderedContainers(JSONObject containers) {
		JSONArray result = new JSONArray();
		try {

			int currentWidth = 0;
			int currentCount = 0;
			int length = containers.length();
			int index = 0;
			JSONArray containerRow = new JSONArray();
			while (currentCount < length) {
				// Same key scan as getOrderedJSONArray: containers are visited by ascending
				// numeric key and gaps are skipped.
				while (!containers.has(index + "")) {
					index++;
				}
				// WIDTH must be numeric here; the detail loops in getLayoutDetails store it as a
				// string, which getInt still parses.
				int width = containers.getJSONObject(index + "").getInt("WIDTH");
				// Widths pack into rows of at most 100. Widths 50, 30, 40 give rows [50, 30] and
				// [40], because 80 + 40 would exceed 100.
				if (currentWidth + width <= 100) {
					containerRow.put(containers.getJSONObject(index + ""));
					currentWidth += width;
					currentCount++;
					index++;
				} else {
					// When the very first container is wider than 100, the row flushed here is
					// still empty, so the result starts with an empty row.
					result.put(containerRow);
					currentWidth = width;
					containerRow = new JSONArray();
					containerRow.put(containers.getJSONObject(index + ""));
					currentCount++;
					index++;
				}
			}
			// The last row is never flushed inside the loop, so it is added here unless it is
			// empty.
			if (containerRow.length() != 0) {
				result.put(containerRow);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return result;
	}

	/**
	 * Updates or adds embed widget details based on the provided parameters.
	 * If a unique ID is provided, it updates the refresh interval of the existing embed widget
	 * or regenerates the access token if specified.
	 * If no unique ID is provided, it checks for existing entries based on container ID,
	 * user ID, domain name, tab ID, and locale, and either returns the existing entry
	 * or creates a new one.
	 *
	 * @param params A JSONObject containing the parameters for the embed widget details.
	 * @return A JSONObject containing the unique ID, refresh interval, and access token.
	 */
	public static JSONObject updateEmbedWidgetDetails(JSONObject params) {
		JSONObject result = new JSONObject();
		// -1 is returned as ID when the row is neither created nor found, for example after an
		// exception.
		Long UniqueId = -1L;
		// New rows always start with a 120 refresh interval. The same value is reported back when
		// an existing row's interval is not read.
		Long refreshTime = 120L;
		String locale = "en_US";
		String accessToken = null;
		try {
			if (params.has("UNIQUE_ID")) {
				UniqueId = params.getLong("UNIQUE_ID");
				Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"),
						params.getLong("UNIQUE_ID"), 0);
				DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
				// Assumes the UNIQUE_ID exists; a missing row throws, and only the partial result
				// is returned.
				Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
				// Regenerating the URL replaces the token and leaves the interval unchanged.
				if (params.optBoolean("IS_REGENERATE_URL")) {
					accessToken = generateAccessToken();
					r.set("ACCESS_TOKEN", accessToken);
					refreshTime = (Long) r.get("REFRESH_INTERVAL");
				} else {
					refreshTime = params.getLong("REFRESH_INTERVAL");
					// Intervals outside 60..1440 are not stored, yet the requested value is still
					// returned to the caller.
					if (refreshTime >= 60 && refreshTime <= 1440) {
						r.set("REFRESH_INTERVAL", refreshTime);
					}
					accessToken = (String) r.get("ACCESS_TOKEN");
				}
				dO.updateRow(r);
				CommonUtil.getPersistenceLite().update(dO);
			}

			else {
				if (params.has("locale")) {
					// An explicit locale key replaces the en_US default, even with a null value.
					locale = params.optString("locale", null);
				}
				Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"),
						params.getLong("containerId"), 0);
				c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "USER_ID"), params.getLong("userId"),
						0));
				// The domain is matched only when the request carries one, so a request without a
				// domain can match a row that has any domain.
				if (params.has("domainName")) {
					c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "DOMAIN_NAME"),
							params.optString("domainName", null), 0));
				}
				c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), params.getLong("tabId"),
						0));
				c = c.and(
						new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "LOCALE"), locale, 0));
				DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);

				if (dO.isEmpty()) {
					accessToken = generateAccessToken();
					Row r = new Row("ADSEmbedWidgetDetails");
					r.set("CONTAINER_ID", params.getLong("containerId"));
					r.set("USER_ID", params.getLong("userId"));
					if (params.has("domainName")) {
						r.set("DOMAIN_NAME", params.optString("domainName", null));
					}
					r.set("LOCALE", locale);
					r.set("GRAPH_TYPE", params.optString("type", null));
					r.set("DURATION", params.optString("duration", null));
					r.set("CONTAINER_NAME", params.optString("name", null));
					r.set("TAB_ID", params.getLong("tabId"));
					r.set("REFRESH_INTERVAL", 120L);
					r.set("ACCESS_TOKEN", accessToken);
					dO.addRow(r);
					CommonUtil.getPersistence().add(dO);

					// UNIQUE_ID is read back after add, on the expectation that persistence fills
					// in the generated key.
					r = dO.getFirstRow("ADSEmbedWidgetDetails");
					UniqueId = (Long) r.get("UNIQUE_ID");
				}else {
					Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
	                UniqueId = (Long) r.get("UNIQUE_ID");
	                refreshTime = (Long) r.get("REFRESH_INTERVAL");
	                accessToken = (String) r.get("ACCESS_TOKEN");	
				}

			}
			result.put("ID",  UniqueId);
			result.put("REFRESH_INTERVAL", refreshTime);
			result.put("ACCESS_TOKEN", accessToken);

		} 	

			catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
				}
			return result;

	        }

	/**
	 * Retrieves embed widget details based on the provided unique ID.
	 * This method constructs a query to fetch the details of an embed widget
	 * from the database and returns them in a JSONObject format.
	 *
	 * @param id The unique ID of the embed widget to retrieve.
	 * @return A JSONObject containing the details of the embed widget.
	 */
	public static JSONObject getEmbedWidgetDetails(Long id) {
		JSONObject result = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"), id, 0);
			DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails", c);
			result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedWidgetDetails");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return result;
	}

	/**
	 * Retrieves the current domain name from the database based on the provided criteria.
	 * This method checks if the new domain name from the request matches any existing domain names
	 * in the database and returns the matching domain name if found.
	 *
	 * @param c      The criteria used to filter the database query.
	 * @param params A JSONObject containing the parameters, including the new domain name.
	 * @return The current domain name from the database if it matches the new domain name, or null if no match is found.
	 */
	private static String getCurrentDomainNameFromDB(Criteria c, JSONObject params) {
	    // The count is taken before the fetch. With more than one row, the stored domain is
	    // matched against the request; otherwise the single row's domain is returned without
	    // comparing.
	    Long rowCount = DBUtil.getCount("ADSEmbedDashboardDetails", c);
	    String newDomainNameFromRequest = params.optString("domainName", null);
	    String currentDomainNameFromDB = null;
	    try {
	        DataObject dob = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
	        if (rowCount > 1) {
	            Iterator it = dob.getRows("ADSEmbedDashboardDetails");
	            while (it.hasNext()) {
	                Row allRows = (Row) it.next();
	                String domainName = (String) allRows.get("DOMAIN_NAME");
	                boolean isBothDomainJson = JSONUtil.isJSONValid(newDomainNameFromRequest)
	                        && JSONUtil.isJSONValid(domainName);
	                if (isBothDomainJson) {
	                    JSONObject currentDomain = new JSONObject(domainName);
	                    JSONObject newDomain = new JSONObject(newDomainNameFromRequest);
	                    // Two JSON domains match when either one's entries are contained in the
	                    // other's. Later matching rows overwrite earlier ones, so the last match
	                    // wins.
	                    if (JSONUtil.isSubset(currentDomain, newDomain) || JSONUtil.isSubset(newDomain, currentDomain)) {
	                        currentDomainNameFromDB = domainName;
	                    } else if (newDomainNameFromRequest.equals(domainName)) {
	                        currentDomainNameFromDB = domainName;
	                    }
	                } else if (newDomainNameFromRequest.equals(domainName)) {
	                    currentDomainNameFromDB = domainName;
	                } else if (JSONUtil.isJSONValid(newDomainNameFromRequest)) {
	                    // The request domain name is a JSON object, the current DB value is not.
	                    JSONObject newDomain = new JSONObject(newDomainNameFromRequest);
	                    // A plain stored domain matches when it equals any value in the JSON
	                    // request domain.
	                    for (String key : newDomain.keySet()) {
	                        String value = newDomain.getString(key);
	                        if (domainName.equals(value)) {
	                            currentDomainNameFromDB = domainName;
	                        }
	                    }
	                } else if (JSONUtil.isJSONValid(domainName)) {
	                    // The current DB value is a JSON object, the request domain name is not.
	                    JSONObject currentDomain = new JSONObject(domainName);
	                    // A plain request domain matches when it equals any value in the JSON
	                    // stored domain.
	                    for (String key : currentDomain.keySet()) {
	                        String value = currentDomain.getString(key);
	                        if (newDomainNameFromRequest.equals(value)) {
	                            currentDomainNameFromDB = domainName;
	                        }
	                    }
	                }
	            }
	        } else {
	            // With a single matching row, its domain is returned whether or not it matches the
	            // request.
	            Row r = dob.getFirstRow("ADSEmbedDashboardDetails");
	            currentDomainNameFromDB = (String) r.get("DOMAIN_NAME");
	        }
	    } catch (Exception e) {
	        LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
	    }
	    return currentDomainNameFromDB;
	}


	/**
	 * Updates or adds embed dashboard details based on the provided parameters.
	 * If a unique ID is provided, it updates the existing embed dashboard details
	 * or regenerates the access token if specified.
	 * If no unique ID is provided, it checks for existing entries based on tab ID,
	 * user ID, domain name, and locale, and either updates the existing entry or creates a new one.
	 *
	 * @param params A JSONObject containing the parameters for the embed dashboard details.
	 * @return A JSONObject containing the unique ID, refresh interval, and access token.
	 */
	public static JSONObject updateEmbedDashboardDetails(JSONObject params){
		Long uniqueId = -1L;
		Long refreshTime = 120L;
		String locale = "en_US";
		String accessToken = null;
		JSONObject result = new JSONObject();
		try {
			if (params.has("UNIQUE_ID")) {
				uniqueId = params.getLong("UNIQUE_ID");
				Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"),
						params.getLong("UNIQUE_ID"), 0);
				DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
				Row r = dO.getFirstRow("ADSEmbedDashboardDetails");
				if (params.optBoolean("IS_REGENERATE_URL")) {
					accessToken = generateAccessToken();
					r.set("ACCESS_TOKEN", accessToken);
					refreshTime = (Long) r.get("REFRESH_INTERVAL");
				} else {
					refreshTime = params.getLong("REFRESH_INTERVAL");
					if (refreshTime >= 60 && refreshTime <= 1440) {
						r.set("REFRESH_INTERVAL", refreshTime);
					}
					accessToken = (String) r.get("ACCESS_TOKEN");
				}
				dO.updateRow(r);
				CommonUtil.getPersistenceLite().update(dO);
			} else {
				if (params.has("locale")) {
					locale = params.optString("locale", null);
				}
				Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"),
						params.getLong("userId"), 0);
				c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "TAB_ID"),
						params.getLong("tabId"), 0));
				c = c.and(
						new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "LOCALE"), locale, 0));
				// Two lookups are made: one ignores the domain, and one requires an exact domain
				// match. This lets the method tell apart "no row for this tab and user" from "row
				// exists under another domain".
				DataObject dobWithoutDomainCriteria = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
				Criteria cr = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "DOMAIN_NAME"),
						params.optString("domainName", null), 0));
				DataObject dobWithDomainCriteria = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", cr);
				if (!dobWithoutDomainCriteria.isEmpty()) {
					Row r = dobWithoutDomainCriteria.getFirstRow("ADSEmbedDashboardDetails");
					// Prefers the stored domain that best matches the request, and falls back to
					// the first row's domain.
					String currentDomainNameFromDB =  getCurrentDomainNameFromDB(c, params);
					if(currentDomainNameFromDB == null) {
						currentDomainNameFromDB = (String) r.get("DOMAIN_NAME");
					}
					String newDomainNameFromRequest = params.optString("domainName", null);
					boolean isBothDomainJson = JSONUtil.isJSONValid(newDomainNameFromRequest)
							&& JSONUtil.isJSONValid(currentDomainNameFromDB);
					// A null stored domain equals only a null request domain.
					boolean isBothDomainSame = Objects.equals(currentDomainNameFromDB, newDomainNameFromRequest);
					if (isBothDomainJson && isBothDomainSame) {
						// Identical JSON domains reuse the exact-match row unchanged.
						Row row = dobWithDomainCriteria.getFirstRow("ADSEmbedDashboardDetails");
						uniqueId = (Long) row.get("UNIQUE_ID");
						refreshTime = (Long) row.get("REFRESH_INTERVAL");
						accessToken = (String) row.get("ACCESS_TOKEN");

					} else if (isBothDomainJson && !isBothDomainSame) {
						JSONObject newDomain = new JSONObject(newDomainNameFromRequest);
						JSONObject currentDomain = new JSONObject(currentDomainNameFromDB);
						// Overlapping JSON domains update the stored row in place to the new
						// domain, so the access token stays the same.
						if (JSONUtil.isSubset(currentDomain, newDomain) || JSONUtil.isSubset(newDomain, currentDomain)) {
							Criteria cri = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "DOMAIN_NAME"),
									currentDomainNameFromDB, 0));
							Row ro = DBUtil.getRowFromTable("ADSEmbedDashboardDetails",cri);
							ro.set("DOMAIN_NAME", newDomainNameFromRequest);
							dobWithoutDomainCriteria.updateRow(ro);
							CommonUtil.getPersistenceLite().update(dobWithoutDomainCriteria);
							accessToken = (String) ro.get("ACCESS_TOKEN");
							uniqueId = (Long) ro.get("UNIQUE_ID");
							refreshTime = (Long) ro.get("REFRESH_INTERVAL");
						} else {
							accessToken = generateAccessToken();
							DataObject dObj = CommonUtil.getPersistence().constructDataObject();
							Row ro = new Row("ADSEmbedDashboardDetails");
							ro.set("TAB_ID", params.getLong("tabId"));
							ro.set("USER_ID", params.getLong("userId"));
							if (params.has("domainName")) {
								ro.set("DOMAIN_NAME", params.optString("domainName", null));
							}
							ro.set("LOCALE", locale);
							ro.set("REFRESH_INTERVAL", 120L);
							ro.set("ACCESS_TOKEN", accessToken);
							dObj.addRow(ro);
							CommonUtil.getPersistence().update(dObj);

							ro = dObj.getFirstRow("ADSEmbedDashboardDetails");
							uniqueId = (Long) ro.get("UNIQUE_ID");
						}

					} else if (!isBothDomainSame && (JSONUtil.isJSONValid(newDomainNameFromRequest)
							|| JSONUtil.isJSONValid(currentDomainNameFromDB))) {
						Criteria cri = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "DOMAIN_NAME"),
								currentDomainNameFromDB, 0));
						Row ro = DBUtil.getRowFromTable("ADSEmbedDashboardDetails",cri);
						ro.set("DOMAIN_NAME", newDomainNameFromRequest);
						dobWithoutDomainCriteria.updateRow(ro);
						CommonUtil.getPersistenceLite().update(dobWithoutDomainCriteria);
						accessToken = (String) ro.get("ACCESS_TOKEN");
						uniqueId = (Long) ro.get("UNIQUE_ID");
						refreshTime = (Long) ro.get("REFRESH_INTERVAL");
					} else if (!isBothDomainJson) {
						boolean insertToDB = true;
						// Two plain domains reuse the exact-match row if there is one; otherwise a
						// new row is created for this domain.
						if (!dobWithDomainCriteria.isEmpty()) {
							insertToDB = false;
							Row row = dobWithDomainCriteria.getFirstRow("ADSEmbedDashboardDetails");
							uniqueId = (Long) row.get("UNIQUE_ID");
							refreshTime = (Long) row.get("REFRESH_INTERVAL");
							accessToken = (String) row.get("ACCESS_TOKEN");
						}
						if (insertToDB) {
							accessToken = generateAccessToken();
							DataObject dObj = CommonUtil.getPersistence().constructDataObject();
							Row ro = new Row("ADSEmbedDashboardDetails");
							ro.set("TAB_ID", params.getLong("tabId"));
							ro.set("USER_ID", params.getLong("userId"));
							if (params.has("domainName")) {
								ro.set("DOMAIN_NAME", params.optString("domainName", null));
							}
							ro.set("LOCALE", locale);
							ro.set("REFRESH_INTERVAL", 120L);
							ro.set("ACCESS_TOKEN", accessToken);
							dObj.addRow(ro);
							CommonUtil.getPersistence().update(dObj);

							ro = dObj.getFirstRow("ADSEmbedDashboardDetails");
							uniqueId = (Long) ro.get("UNIQUE_ID");
						}
					} else {
						uniqueId = (Long) r.get("UNIQUE_ID");
						refreshTime = (Long) r.get("REFRESH_INTERVAL");
						accessToken = (String) r.get("ACCESS_TOKEN");
					}
				} else {
					accessToken = generateAccessToken();
					Row r = new Row("ADSEmbedDashboardDetails");
					r.set("TAB_ID", params.getLong("tabId"));
					r.set("USER_ID", params.getLong("userId"));
					if (params.has("domainName")) {
						r.set("DOMAIN_NAME", params.optString("domainName", null));
					}
					r.set("LOCALE", locale);
					r.set("REFRESH_INTERVAL", 120L);
					r.set("ACCESS_TOKEN", accessToken);
					dobWithoutDomainCriteria.addRow(r);
					CommonUtil.getPersistence().add(dobWithoutDomainCriteria);

					r = dobWithoutDomainCriteria.getFirstRow("ADSEmbedDashboardDetails");
					uniqueId = (Long) r.get("UNIQUE_ID");
				}
			}
			result.put("ID", uniqueId);
			result.put("REFRESH_INTERVAL", refreshTime);
			result.put("ACCESS_TOKEN", accessToken);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return result;
	}

	/**
	 * Updates the refresh interval for a specific layout based on its ID.
	 * A refresh interval that is not greater than 0 is stored as null.
	 *
	 * @param layoutId        The ID of the layout to be updated.
	 * @param refreshInterval The new refresh interval to be set for the layout.
	 * @return true if the update is successful, false otherwise.
	 */
	public static boolean updateLayoutRefreshInterval(Long layoutId,Long refreshInterval){
		try {
			// Non-positive intervals are stored as null, which turns refresh off in
			// getLayoutDetails. A null argument throws on unboxing, and false is returned.
			if(refreshInterval <= 0) {
				refreshInterval = null;
			}
			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
			DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSLayout", criteria);
			Row row = dataObject.getRow("ADSLayout");
			row.set("REFRESH_INTERVAL", refreshInterval);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
			return true;
		}catch (Exception e){
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return false;
	}

	/**
	 * Retrieves the refresh interval for a specific layout based on its ID.
	 * This method fetches the layout details from the database and returns the refresh interval.
	 *
	 * @param layoutId The ID of the layout whose refresh interval is to be retrieved.
	 * @return The refresh interval of the layout, or null if the layout is not found.
	 */
	public static Long getLayoutRefreshInterval(Long layoutId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSLayout", criteria);
		Row row = dataObject.getRow("ADSLayout");
		// Returns null both for an unknown layout and for a layout with no interval.
		return row != null ? (Long) row.get("REFRESH_INTERVAL") : null;
	}

	/**
	 * Retrieves embed dashboard details based on the provided unique ID.
	 * This method constructs a query to fetch the details of an embed dashboard
	 * from the database and returns them in a JSONObject format.
	 *
	 * @param id The unique ID of the embed dashboard to retrieve.
	 * @return A JSONObject containing the details of the embed dashboard.
	 */
	public static JSONObject getEmbedDashboardDetails(Long id) {
		JSONObject result = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"), id,
					0);
			DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails", c);
			result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedDashboardDetails");
			Locale locale = UserHandler.getUserAdapter().getLocale(result.getLong("USER_ID"));
			ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(locale)
					: I18N.getInstance().getBundle();
			String tabName = TabsHandler.getTabName(result.getLong("TAB_ID"), rb);
			result.put("TAB_NAME", tabName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return result;
	}

	/**
	 * Retrieves the name of a layout based on its ID.
	 * This method queries the database for the layout with the specified ID,
	 * and translates the name into the appropriate language using the resource bundle.
	 *
	 * @param layoutId The ID of the layout whose name is to be retrieved.
	 * @return The name of the layout, or null if the layout is not found.
	 * @throws Exception If an error occurs during the database operation.
	 */
	public static String getLayoutName(Long layoutId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, 0);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
		if (!dataObject.isEmpty()) {
			String layoutName = (String) dataObject.getRow("ADSLayout").get("LAYOUT_NAME");
			// The stored name is used as a bundle key. handleGetObject may return null for an
			// unknown key, which would throw on toString.
			return I18N.getInstance().getBundle().handleGetObject(layoutName).toString();
		}
		return null;
	}

	/**
	 * Generates a unique access token for embedded dashboards or widgets.
	 * This method uses UUID to create a random string and removes hyphens
	 * to ensure the token is in a valid format.
	 *
	 * @return A unique access token as a String.
	 */
	public static String generateAccessToken(){
		String accessToken = null;
		try {
			// The token is the 32 hex characters of a random UUID with its hyphens removed.
			accessToken = UUID.randomUUID().toString().replace("-", "");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return accessToken;
	}

	/**
	 * Retrieves an embed dashboard based on the provided access token.
	 * This method checks if the access token exists in the database and
	 * returns the associated embed dashboard details if it is valid and not expired.
	 *
	 * @param accessToken The access token used to retrieve the embed dashboard.
	 * @return A JSONObject containing the details of the embed dashboard,
	 *         including unique ID, refresh interval, locale, and user ID.
	 */
	public static JSONObject getEmbedDashboard(String accessToken){
		JSONObject result = new JSONObject();
		try {
			Criteria dashboardCriteria = new Criteria(
					Column.getColumn("ADSEmbedDashboardDetails", "ACCESS_TOKEN"), accessToken,
					0);	
			Row row = DBUtil.getRowFromTable("ADSEmbedDashboardDetails",dashboardCriteria);
			// A token resolves only when its row exists and isLinkExpired reports false for
			// EXPIRY_ON. Otherwise an empty object is returned.
			if (row != null && !EmbedDashboardUtils.isLinkExpired((Long) row.get("EXPIRY_ON"))) {
				Long UniqueId = (Long) row.get("UNIQUE_ID");
				Long refreshTime = (Long) row.get("REFRESH_INTERVAL");
				String locale = (String) row.get("LOCALE");

				result.put("UNIQUE_ID", UniqueId);
				result.put("REFRESH_INTERVAL", refreshTime);
				result.put("LOCALE", locale);
				result.put("USER_ID", (Long) row.get("USER_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return result;
	}

	/**
	 * Retrieves an embed widget based on the provided access token.
	 * This method checks if the access token exists in the database and
	 * returns the associated embed widget details if it is valid and not expired.
	 *
	 * @param accessToken The access token used to retrieve the embed widget.
	 * @return A JSONObject containing the details of the embed widget,
	 *         including unique ID, refresh interval, locale, and user ID.
	 */
	public static JSONObject getEmbedWidget(String accessToken){
		JSONObject result = new JSONObject();
		try {
			Criteria widgetCriteria = new Criteria(
					Column.getColumn("ADSEmbedWidgetDetails", "ACCESS_TOKEN"), accessToken,
					0);
			Row row = DBUtil.getRowFromTable("ADSEmbedWidgetDetails",widgetCriteria);
			// Same rule as for dashboards: an unknown or expired token yields an empty object.
			if (row != null && !EmbedDashboardUtils.isLinkExpired((Long) row.get("EXPIRY_ON"))) {
				Long UniqueId = (Long) row.get("UNIQUE_ID");
				Long refreshTime = (Long) row.get("REFRESH_INTERVAL");
				String locale = (String) row.get("LOCALE");

				result.put("UNIQUE_ID", UniqueId);
				result.put("REFRESH_INTERVAL", refreshTime);
				result.put("LOCALE", locale);
				result.put("USER_ID", (Long) row.get("USER_ID"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured at Layout : ", e);
		}
		return result;
	}

}

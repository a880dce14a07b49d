/*
 * Builds JSON views of dashboard layouts from the ADSLayout tables and stores embed settings for
 * single widgets and whole dashboards. Layout lookups first filter by user, then fall back to rows
 * with a null USER_ID, then to a match on name alone. getLayoutDetails merges the layout, tab and
 * container data from a LayoutBean and localises container names through a resource bundle. It
 * then lays the containers out in rows using the two private ordering helpers. The embed methods
 * either update a row by its UNIQUE_ID or find or create one per user, tab, locale and optional
 * domain. Every method except getLayoutRefreshInterval and getLayoutName catches its own
 * exceptions, logs them at INFO and returns whatever it had built so far.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layout implements LayoutConstants {

	/**
	 * Every method in this class logs its caught exceptions here at INFO level, with the exception
	 * attached.
	 */
	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLayoutLogger");

	public Layout(){
	}
	

		//LAYOUT GROUP
		
		public JSONObject getLayoutNamesBasedOnGroup(Long userID,String layoutGroupName){
			
			// Result maps each ADSLayout row's PRIORITY_ID, as a string, to an object of that
			// row's column values. It is empty if nothing matches or the query fails.
			JSONObject layoutData = new JSONObject();
			
			try{
			Criteria c = new Criteria(Column.getColumn("ADSLayout","USER_ID"), userID,0);
			Criteria layoutGroupNameCriteria = null;
			// With a group name, the query keeps only that group and adds a PRIORITY_ID condition
			// against -1. Without a group name, it fetches only LAYOUT_ID 1 for this user.
			if(layoutGroupName != null && !layoutGroupName.equals("")){
				
				layoutGroupNameCriteria = new Criteria(Column.getColumn("ADSLayoutGroup","LAYOUT_GROUP_NAME"), layoutGroupName,0);
				c = c.and(layoutGroupNameCriteria);
				c = c.and(new Criteria(Column.getColumn("ADSLayout","PRIORITY_ID"), -1,5));
			}
			else {
				
				c = c.and(new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"), 1L,0));
			}
			
			// ADSLayoutGroup is fetched only so the group-name criterion can be applied; rows are
			// read from ADSLayout alone.
			ArrayList<String> tableList =  new ArrayList<String>();
			tableList.add("ADSLayout");
			tableList.add("ADSLayoutGroup");
			
			DataObject dO = CommonUtil.getPersistence().get(tableList,c);
			
			// The fallback queries drop both the PRIORITY_ID and the LAYOUT_ID 1 conditions.
			// Without a group name, the fallback therefore returns every layout with a null
			// USER_ID.
			if(dO.isEmpty()){
				
				c = new Criteria(Column.getColumn("ADSLayout","USER_ID"), null,0);
				if(layoutGroupNameCriteria != null){
					
					c = c.and(layoutGroupNameCriteria);
				}
				
				dO = CommonUtil.getPersistence().get(tableList,c);
				
				// This third attempt runs only when a group name was given; it matches the group
				// for any user.
				if(dO.isEmpty() && layoutGroupNameCriteria != null){
					
					dO = CommonUtil.getPersistence().get(tableList,layoutGroupNameCriteria);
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
					layoutJSONObject.put(col,layoutRow.get(col));
				}
				
				// Rows that share a PRIORITY_ID overwrite one another, so the last row read wins.
				layoutData.put(layoutRow.get("PRIORITY_ID").toString(),layoutJSONObject);
			}
			
			
		}catch(Exception e){
			out.log(Level.INFO," ",e);
		}
			return layoutData;			
		}
		

		public JSONObject getDataModel(Long userID, String layoutName){

			// Looks up one ungrouped layout (LAYOUT_GROUP_ID null) for the user, optionally by
			// name, and copies its columns into the result.
			JSONObject layoutDataModel = new JSONObject();
			try{
				Criteria c = new Criteria(Column.getColumn("ADSLayout","USER_ID"), userID,0);
				c = c.and(new Criteria(Column.getColumn("ADSLayout","LAYOUT_GROUP_ID"),null,0));
				Criteria layoutNameCriteria = null;
				if(layoutName != null && !layoutName.equals("")){

					layoutNameCriteria = new Criteria(Column.getColumn("ADSLayout","LAYOUT_NAME"), layoutName, 0);
					c = c.and(layoutNameCriteria);
				}
				DataObject dO = CommonUtil.getPersistence().get("ADSLayout",c);
				
				// The fallback order is: rows with a null USER_ID and the same name; then, if a
				// name was given, rows with that name for any user; otherwise the layout with
				// LAYOUT_ID 1. None of these fallbacks keeps the LAYOUT_GROUP_ID null condition.
				if(dO.isEmpty()){
					
					c = new Criteria(Column.getColumn("ADSLayout","USER_ID"), null,0);
					if(layoutNameCriteria != null){
						
						c = c.and(layoutNameCriteria);
					}
					
					dO = CommonUtil.getPersistence().get("ADSLayout",c);
					
					if(dO.isEmpty() && layoutNameCriteria != null){
						
						dO = CommonUtil.getPersistence().get("ADSLayout",layoutNameCriteria);
					}
					else if(dO.isEmpty()){
						
						c = new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),1L,0);
						dO = CommonUtil.getPersistence().get("ADSLayout",c);
					}

				}
				
				// Only one row is copied, even when several match.
				Row layoutRow = dO.getRow("ADSLayout");
				List columns = layoutRow.getColumns();
				Iterator iterator = columns.iterator();
				
				while(iterator.hasNext()){
					
					String col = (String)iterator.next();
					layoutDataModel.put(col,layoutRow.get(col));
				}
			
			}catch(Exception e){
				out.log(Level.INFO," ",e);
			}
			return layoutDataModel;
		}

		
		
		public JSONObject getLayoutDetails(String userID, String layoutName, String locale){
			
			// The response carries REFRESH_DATA, LAYOUT, TABS, LHSDATA, RHSDATA and HEADERDATA. A
			// failure part way through stops assembly, and the keys already added are returned.
			JSONObject layoutDetails = new JSONObject();
			try{

				LayoutBean layout = new LayoutBean();
				ADSResourceBundle rb;
				
				// A null locale uses the default bundle; otherwise the bundle for the parsed
				// locale is used.
				if(locale != null){
					
					rb = I18N.getInstance().getBundle(I18NUtil.getLocale(locale));
				}
				else{

					rb = I18N.getInstance().getBundle();
				}
				
				JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userID),layoutName);

				// A missing REFRESH_INTERVAL means no auto-refresh, so IS_REFRESH_NEEDED is true
				// exactly when an interval exists. Putting a null value through org.json leaves
				// the REFRESH_INTERVAL key out of refreshData.
				Long refreshInterval = layoutDataModel.has("REFRESH_INTERVAL") ? (Long) layoutDataModel.get("REFRESH_INTERVAL"): null;
				JSONObject refreshData = new JSONObject();
				refreshData.put("IS_REFRESH_NEEDED", refreshInterval != null);
				refreshData.put("REFRESH_INTERVAL", refreshInterval);
				layoutDetails.put("REFRESH_DATA", refreshData);

				layoutDetails.put("LAYOUT",layoutDataModel);
				
				Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
				// Tab and header containers come from the layout's default tab only, while RHS
				// containers belong to the layout as a whole.
				Long tabId = TabsHandler.getDefaultTabId(layoutId);
				
				//Tabs Data
				JSONObject tabDetails = layout.getTabs(layoutId);
				layoutDetails.put("TABS",getOrderedJSONArray(tabDetails));
				
				JSONObject tabContainerDataModel = layout.getTabContainers(tabId);
				JSONObject rhsContainerDataModel = layout.getRHSContainers(layoutId);
				JSONObject headerContainerDataModel = layout.getHeaderContainers(tabId);
				
				//AddOns to Container
				Iterator iterator = tabContainerDataModel.keys();
				
				while(iterator.hasNext()){
					
					String iden = (String) iterator.next();
					JSONObject conDetails = (JSONObject)tabContainerDataModel.get(iden);
					Long conId = conDetails.getLong("CONTAINER_ID");
					
					JSONObject containerData = layout.getContainer(conId);
				    JSONObject conOptions = layout.getContainerOptions(conId);
					JSONObject conMenus = layout.getContainerMenus(conId,rb);
					conDetails.put("OPTIONS",conOptions);
					conDetails.put("MENUS",getOrderedJSONArray(conMenus));
					// When IS_TRANSLATION_NEEDED is absent or true, CONTAINER_NAME is used as a
					// bundle key; otherwise the name is shown as stored.
					conDetails.put("NAME",(containerData.optBoolean("IS_TRANSLATION_NEEDED",true)) ? rb.getString(containerData.optString("CONTAINER_NAME",null)):containerData.optString("CONTAINER_NAME",null));
					// WIDTH and HEIGHT are stored as strings defaulting to "0"; getInt later
					// parses WIDTH back into a number.
					conDetails.put("WIDTH",containerData.optString("WIDTH","0"));
					conDetails.put("HEIGHT",containerData.optString("HEIGHT","0"));

				}
				
				JSONObject lhsData = new JSONObject();
				// IS_CUSTOM is the string "false", not a boolean.
				lhsData.put("IS_CUSTOM","false");
				lhsData.put("DATA",getOrderedContainers(tabContainerDataModel));
				layoutDetails.put("LHSDATA",lhsData);
				
				//RHS Container
				iterator = rhsContainerDataModel.keys();
				while(iterator.hasNext()){
					
					String iden = (String) iterator.next();
					JSONObject conDetails = (JSONObject)rhsContainerDataModel.get(iden);
					Long conId = conDetails.getLong("CONTAINER_ID");
					
					JSONObject containerData = layout.getContainer(conId);
				    JSONObject conOptions = layout.getContainerOptions(conId);
					JSONObject conMenus = layout.getContainerMenus(conId,rb);
					conDetails.put("OPTIONS",conOptions);
					conDetails.put("MENUS",getOrderedJSONArray(conMenus));
					conDetails.put("NAME",(containerData.optBoolean("IS_TRANSLATION_NEEDED",true)) ? rb.getString(containerData.optString("CONTAINER_NAME",null)):containerData.optString("CONTAINER_NAME",null));
					conDetails.put("WIDTH",containerData.optString("WIDTH","0"));
					conDetails.put("HEIGHT",containerData.optString("HEIGHT","0"));
					
				}
				JSONObject rhsData = new JSONObject();
				rhsData.put("IS_CUSTOM","false");
				rhsData.put("DATA",getOrderedContainers(rhsContainerDataModel));
				layoutDetails.put("RHSDATA",rhsData);
				
				// Header container
				iterator = headerContainerDataModel.keys();
				while(iterator.hasNext()){
					
					String iden = (String) iterator.next();
					JSONObject conDetails = (JSONObject)headerContainerDataModel.get(iden);
					Long conId = conDetails.getLong("CONTAINER_ID");
					
					JSONObject containerData = layout.getContainer(conId);
				    JSONObject conOptions = layout.getContainerOptions(conId);
					JSONObject conMenus = layout.getContainerMenus(conId,rb);
					conDetails.put("OPTIONS",conOptions);
					conDetails.put("MENUS",getOrderedJSONArray(conMenus));
					conDetails.put("NAME",(containerData.optBoolean("IS_TRANSLATION_NEEDED",true)) ? rb.getString(containerData.optString("CONTAINER_NAME",null)):containerData.optString("CONTAINER_NAME",null));
					conDetails.put("WIDTH",containerData.optString("WIDTH","0"));
					conDetails.put("HEIGHT",containerData.optString("HEIGHT","0"));
					
				}
				JSONObject headerData = new JSONObject();
				headerData.put("IS_CUSTOM","false");
				headerData.put("DATA",getOrderedContainers(headerContainerDataModel));
				layoutDetails.put("HEADERDATA",headerData);
 			}catch(Exception e){
				out.log(Level.INFO,"",e);
			}
		return layoutDetails;
		}
		
		
	// Collects the entries keyed "0", "1", ... in ascending key order, skipping missing keys
	private static JSONArray getOrderedJSONArray(JSONObject jsonData){
			
		// Every key must be a decimal index string, because the loop ends only after finding as
		// many such keys as the object holds. Example: keys "0", "2", "5" with length 3 skip
		// indexes 1, 3 and 4 and give a three-element array in that order. An empty object gives
		// an empty array.
		JSONArray result = new JSONArray();
		try{
			
		int index = 0, currentLength = 0;
		int dataLength = jsonData.length();
		
		while(currentLength < dataLength){
			
			while(!jsonData.has(index+"")){
				
				index++;
				continue;
			}
			
			result.put(jsonData.getJSONObject(index+""));
			index++;
			currentLength++;
		}
		}catch(Exception ex){
			out.log(Level.INFO,"",ex);
		}
		return result;
	}
	
	// Groups the ordered containers into rows whose total WIDTH does not exceed 100
	private static JSONArray getOrderedContainers(JSONObject containers){
		
		// Example: widths 50, 30, 40 and 100. The first row is [50,30], totalling 80. Adding 40
		// would make 120, so that row is closed and [40] is started. Adding 100 would make 140, so
		// [40] is closed and [100] is started. After the loop [100] is flushed, giving
		// [[50,30],[40],[100]]. A container wider than 100 always sits alone in its row. If the
		// very first container is wider than 100, an empty row is emitted before it.
		JSONArray result = new JSONArray();
		try{
		int currentWidth = 0, currentCount = 0;
		int length = containers.length(),index = 0;
		JSONArray containerRow = new JSONArray();
		
		while(currentCount < length){
			
			while(!containers.has(index+"")){
				
				index++;
				continue;
			}
			
			// getInt accepts numeric strings such as "50". A non-numeric WIDTH throws, and the
			// rows completed so far are returned.
			int width = containers.getJSONObject(index+"").getInt("WIDTH");
			
			
			if(currentWidth + width <= 100){
				
				containerRow.put(containers.getJSONObject(index+""));
				currentWidth+=width;
				
				currentCount++;
				index++;
			}
			else{
				
				result.put(containerRow);
				
				currentWidth = width;
				containerRow = new JSONArray();
				containerRow.put(containers.getJSONObject(index+""));
				
				currentCount++;
				index++;
			}

		}
	
		// Flushes the last open row, which the loop itself never closes.
		if(containerRow.length() != 0){
			
			result.put(containerRow);
		}
		}catch(Exception e){
			out.log(Level.INFO,"",e);
		}
		return result;
		
	}
	
	
	public static JSONObject updateEmbedWidgetDetails(JSONObject params){
	
		// ID and REFRESH_INTERVAL are added only at the end, so any exception returns an empty
		// object rather than the -1 and 120 defaults.
		JSONObject result = new JSONObject();
		Long UniqueId = (long) -1;
		Long refreshTime = (long)(60*2);
		String locale = "en_US";
		
		try{
		// With UNIQUE_ID, the method only updates that row's REFRESH_INTERVAL and echoes the given
		// values back. REFRESH_INTERVAL must also be present, or getLong throws. The read uses
		// getPersistence and the write uses getPersistenceLite.
		if(params.has("UNIQUE_ID")){
			
			UniqueId = params.getLong("UNIQUE_ID");
			refreshTime = params.getLong("REFRESH_INTERVAL");
			Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"), params.getLong("UNIQUE_ID") ,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails",c);
			Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
			r.set("REFRESH_INTERVAL", params.getLong("REFRESH_INTERVAL"));
			dO.updateRow(r);
			CommonUtil.getPersistenceLite().update(dO);
		}
		else{	
			
			// The locale defaults to en_US, so callers that omit it all share the en_US row.
			if(params.has("locale")){
				
				locale = params.optString("locale",null);
			}
			Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "CONTAINER_ID"), params.getLong("containerId") ,0);
			c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "USER_ID"), params.getLong("userId") ,0));
			// Without domainName, rows of any domain match the lookup, and the first one found is
			// reused.
			if(params.has("domainName")){
				c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "DOMAIN_NAME"), params.optString("domainName",null) ,0));
			}
			c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "TAB_ID"), params.getLong("tabId") ,0));
			c = c.and(new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "LOCALE"), locale ,0));
			DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails",c);
			// A new row gets the interval 2*60 = 120, which matches the refreshTime default
			// returned below.
			if(dO.isEmpty()){
				
				Row r = new Row("ADSEmbedWidgetDetails");
				r.set("CONTAINER_ID", params.getLong("containerId"));
				r.set("USER_ID", params.getLong("userId"));
				if(params.has("domainName")){
					r.set("DOMAIN_NAME", params.optString("domainName",null));
				}
				r.set("LOCALE", locale);
				r.set("GRAPH_TYPE", params.optString("type",null));
				r.set("DURATION", params.optString("duration",null));
				r.set("CONTAINER_NAME", params.optString("name",null));
				r.set("TAB_ID", params.getLong("tabId"));
				r.set("REFRESH_INTERVAL", 2*60);
				dO.addRow(r);
				CommonUtil.getPersistence().add(dO);
				// The UNIQUE_ID is read back from the row held in dO after the add, because params
				// carry no id on this path.
				r = dO.getFirstRow("ADSEmbedWidgetDetails");
				UniqueId = (Long) (r.get("UNIQUE_ID"));
				
			}
			else{
				
				// When the row already exists, its stored interval is returned instead of the
				// default.
				Row r = dO.getFirstRow("ADSEmbedWidgetDetails");
				UniqueId = (Long) r.get("UNIQUE_ID");
				refreshTime = (Long) r.get("REFRESH_INTERVAL");
			}
		}
		
		
		result.put("ID", UniqueId);
		result.put("REFRESH_INTERVAL", refreshTime);
		}catch(Exception e){
			
			out.log(Level.INFO,"",e);
		}
		return result;
	}
	
	
	public static JSONObject getEmbedWidgetDetails(Long id){

		JSONObject result = new JSONObject();
		try{

			// Returns the first matching row as JSON through JSONUtil; exceptions leave the result
			// as an empty object.
			Criteria c = new Criteria(Column.getColumn("ADSEmbedWidgetDetails", "UNIQUE_ID"), id ,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSEmbedWidgetDetails",c);
			result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedWidgetDetails");

		}catch (Exception e) {
			out.log(Level.INFO,"",e);
		}

		return result;
	}


	
	
public static JSONObject updateEmbedDashboardDetails(JSONObject params){
		
		// Works like updateEmbedWidgetDetails, but rows are keyed without a container id, and new
		// rows store only tab, user, domain, locale and interval.
		Long UniqueId = (long) -1;
		Long refreshTime = (long)(60*2);
		String locale = "en_US";
		JSONObject result = new JSONObject();
		
		try{
			
			// This update path needs both UNIQUE_ID and REFRESH_INTERVAL; it reads through
			// getPersistence and writes through getPersistenceLite.
			if(params.has("UNIQUE_ID")){
				
				UniqueId = params.getLong("UNIQUE_ID");
				refreshTime = params.getLong("REFRESH_INTERVAL");
				Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"), params.getLong("UNIQUE_ID") ,0);
				DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails",c);
				Row r = dO.getFirstRow("ADSEmbedDashboardDetails");
				r.set("REFRESH_INTERVAL", params.getLong("REFRESH_INTERVAL"));
				dO.updateRow(r);
				CommonUtil.getPersistenceLite().update(dO);
			}
			else{
			
				if(params.has("locale")){
					
				  locale = params.optString("locale",null);
				}
				
				Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "USER_ID"), params.getLong("userId") ,0);
				// As with widgets, leaving out domainName lets a row for any domain match.
				if(params.has("domainName")){
					c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "DOMAIN_NAME"), params.optString("domainName",null) ,0));
				}
				c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "TAB_ID"), params.getLong("tabId") ,0));
				c = c.and(new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "LOCALE"), locale ,0));
				DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails",c);
				if(dO.isEmpty()){
					
					Row r = new Row("ADSEmbedDashboardDetails");
					r.set("TAB_ID", params.getLong("tabId"));
					r.set("USER_ID", params.getLong("userId"));
					if(params.has("domainName")){
						r.set("DOMAIN_NAME", params.optString("domainName",null));
					}
					r.set("LOCALE", locale);
					r.set("REFRESH_INTERVAL", 2*60);
					dO.addRow(r);
					// UNIQUE_ID is read from dO after the add so the caller gets the new row's id.
					CommonUtil.getPersistence().add(dO);
					r = dO.getFirstRow("ADSEmbedDashboardDetails");
					UniqueId = (Long) (r.get("UNIQUE_ID"));
				}
				else{
					
					Row r = dO.getFirstRow("ADSEmbedDashboardDetails");
					UniqueId = (Long) r.get("UNIQUE_ID");
					refreshTime = (Long) r.get("REFRESH_INTERVAL");
				}
			}
			
			
			result.put("ID", UniqueId);
			result.put("REFRESH_INTERVAL", refreshTime);
			}catch(Exception e){
				
				out.log(Level.INFO,"",e);
			}
			return result;
		}

    public static void updateLayoutRefreshInterval(Long layoutId,Long refreshInterval) {

        try{

            // A zero or negative interval is stored as null, which clears auto-refresh for the
            // layout. A null argument fails on unboxing and is only logged.
            refreshInterval = refreshInterval <= 0 ? null:refreshInterval;
            Criteria criteria = new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),layoutId,0);
            // This method reads through getPersistenceLite and writes through getPersistence, the
            // opposite of the embed update paths.
            DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSLayout",criteria);
            Row row = dataObject.getRow("ADSLayout");
            row.set("REFRESH_INTERVAL",refreshInterval);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
        }catch(Exception e){

            out.log(Level.INFO,"",e);
        }
    }

    /**
     * Returns null when no row is returned or the interval is unset; query failures propagate to
     * the caller.
     */
    public static Long getLayoutRefreshInterval(Long layoutId) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),layoutId,0);
        DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSLayout",criteria);
        Row row = dataObject.getRow("ADSLayout");

        return row != null ? (Long) row.get("REFRESH_INTERVAL"):null;
    }



    public static JSONObject getEmbedDashboardDetails(Long id){

		JSONObject result = new JSONObject();
		try{

			// Same lookup as getEmbedWidgetDetails, run against the dashboard table.
			Criteria c = new Criteria(Column.getColumn("ADSEmbedDashboardDetails", "UNIQUE_ID"), id ,0);
			DataObject dO = CommonUtil.getPersistence().get("ADSEmbedDashboardDetails",c);
			result = JSONUtil.getTableFirstRowAsJSON(dO, "ADSEmbedDashboardDetails");

		}catch (Exception e) {
			out.log(Level.INFO,"",e);
		}

		return result;
	}

	public static String getLayoutName(Long layoutId) throws Exception {

		// Returns null when no layout has this id; query failures propagate to the caller.
		Criteria criteria = new Criteria(Column.getColumn("ADSLayout","LAYOUT_ID"),layoutId, 0);
		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout",criteria);

		if(!dataObject.isEmpty()){

			String layoutName = (String)dataObject.getRow("ADSLayout").get("LAYOUT_NAME");
			// The stored LAYOUT_NAME is used as a key into the default bundle, so the caller's
			// locale plays no part here.
			return I18N.getInstance().getBundle().handleGetObject(layoutName).toString();
		}

		return null;
	}

}

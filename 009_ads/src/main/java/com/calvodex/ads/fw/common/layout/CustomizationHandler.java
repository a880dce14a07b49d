/*
 * Reads and writes dashboard layouts in the ADSLayout tables through the persistence from
 * CommonUtil, and builds their JSON models. Lookups find a layout by user, by layout id or by
 * name. getLayoutDataObject left-joins the layout tables into one DataObject, which
 * getLayoutDataModel and cloneLayout read from. copyLayout copies the source user's layout only
 * when the destination has no ungrouped layout. cloneLayout then copies the layout row, tabs, tab
 * priorities, tab-container links and widgets, or builds from the default tab templates when the
 * source has no tabs. Every method but copyRow logs and swallows exceptions, returning 0, -1, null
 * or an empty JSONObject instead.
 */
package com.calvodex.ads.fw.common.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.customization.TabsHandler;
import com.calvodex.ads.fw.common.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.common.layout.customization.WidgetsHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomizationHandler implements LayoutConstants
{

	private static Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * Gets the max priority id of a table
     * @param tableName
     * @param critCol
     * @param critColValue
     * @return
     */

    public static long getMaxPriorityId(String tableName, String critCol, String critColValue) {
    	// Starts at 0, so 0 comes back when no row matches or the lookup fails.
    	long priority = 0;
    	try{
    		// The table is expected to have a PRIORITY_ID column; for matching rows with 3, 7 and
    		// 5 the result is 7.
    		Criteria criteria = new Criteria(Column.getColumn(tableName, critCol), critColValue, QueryConstants.EQUAL);
    		DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
    		// The fetched rows are filtered again in memory with the same criteria.
    		Iterator<?> iterator = dataObject.getRows(tableName, criteria);
    		while(iterator.hasNext()){
    			Row row = (Row)iterator.next();
    			long pid = (Long)row.get("PRIORITY_ID");
    			if ( pid > priority){
    				priority = pid;
    			}
    		}
    	}
    	catch(Exception e){
    		out.log(Level.INFO,"Error in getting priority id method - getMaxPriorityId");
    	}
    	return priority;
    }


    /**
     * Gets all layouts with their default tab ids
     * @return
     */
    public static JSONObject getLayouts(){
    	// Both inner maps are keyed by LAYOUT_ID as a string; e.g. layout 5 named Main with
    	// default tab 12 gives {layouts:{5:Main}, layoutTabs:{5:12}}.
    	JSONObject layouts = new JSONObject(), layoutTabs = new JSONObject(), layoutDetails = new JSONObject();
    	try{
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", (Criteria)null);
    		Iterator<?> iterator = dataObject.getRows("ADSLayout");
    		while(iterator.hasNext()){
    			Row row = (Row)iterator.next();
    			layouts.put(String.valueOf(row.get("LAYOUT_ID")), (String)row.get("LAYOUT_NAME"));
    			layoutTabs.put(String.valueOf(row.get("LAYOUT_ID")), TabsHandler.getDefaultTabId((Long)row.get("LAYOUT_ID")));
    		}
    		// Both maps are wrapped only after the loop, so a failure mid-way returns an empty
    		// object rather than a partial one.
    		layoutDetails.put("layouts", layouts);
    		layoutDetails.put("layoutTabs",layoutTabs);
    	}
    	catch (Exception e) {
    		out.log(Level.INFO,"Error in getting layouts method - getLayouts");
		}

    	return layoutDetails;
    }

    /**
     * Adds or updates layout detail
     * @param layoutId layout to update; a new layout is added if null
     */

    public static void addOrUpdateLayout(String layoutName, String layoutDesc, Long layoutId) {

    	try{
            I18N.getInstance().getBundle();

    		boolean isUpdate = false;
    		long layoutID = 0;
    		// A non-null id means update: only the name and description change, and the owner and
    		// tabs are left as they are.
    		if (layoutId != null){
    			isUpdate = true;
				layoutID = layoutId;
    			out.log(Level.INFO,"Updating layout with id "+layoutID);

    			Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
        		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
        		Row row = dataObject.getFirstRow("ADSLayout");
        		row.set("LAYOUT_NAME", layoutName);
 		        row.set("DESCRIPTION", layoutDesc);
        		dataObject.updateRow(row);
        		CommonUtil.getPersistence().update(dataObject);

    		} else{
    			// New layouts are owned by the logged-in user from the user adapter.
    			long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
	    		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
	    		Row row = new Row("ADSLayout");
	    		row.set("LAYOUT_NAME", layoutName);
	    		row.set("DESCRIPTION", layoutDesc);
	    		row.set("USER_ID", userId);
	    		dataObject.addRow(row);
	    		CommonUtil.getPersistence().add(dataObject);
				// LAYOUT_ID is read back from the row after add, so the new layout's id is known
				// before its first tab is created.
				layoutID = (Long)row.get("LAYOUT_ID");
				// Every new layout starts with one default tab named by this i18n key.
				TabsHandler.addTab(layoutID, "ads.home.layout.flat.default_tab_name", true);
    		}
    	} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
   }

    /**
     * Gets DataObject for layout sent as parameters
     * @param userId
     * @param layoutName
     * @return
     */
    public static DataObject getLayoutDataObject(Long userId, String layoutName){
    	try{
    		// Tables are joined from ADSLayout outward, and every join is a left join, so a layout
    		// with no tabs, containers or modules still comes back.
    		ArrayList<String> tablesList = new ArrayList<String>();
    		tablesList.add("ADSLayout");
    		tablesList.add("ADSLayoutTabs");
    		tablesList.add("ADSLayoutContainers");
        	tablesList.add("ADSLayoutLHS");
        	tablesList.add("ADSLayoutRHS");
        	tablesList.add("ADSTabVsContainer");
        	tablesList.add("ADSContainerVsMenu");
        	tablesList.add("ADSContainerVsType");
        	tablesList.add("ADSContainerVsDuration");
        	tablesList.add("ADSContainerVsComponent");
        	tablesList.add("ADSModuleVsComponent");
        	tablesList.add("ADSLayoutModules");
        	tablesList.add("ADSQuickLinks");

        	boolean[] isLeftJoins = new boolean[tablesList.size()];
        	Arrays.fill( isLeftJoins, true );

    		// Name and owner must both match, so layouts of two users with the same name do not
    		// mix.
    		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"),layoutName, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL));
    		SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, criteria);

    		DataObject layoutDO = CommonUtil.getPersistence().get(query);
    		return layoutDO;

    	}catch(Exception e)
    	{
    		out.log(Level.INFO," ",e);
    	}
    	// null on failure; callers such as getLayoutDataModel must cope with it.
    	return null;

    }

    /**
     * Gets Data model for layout sent as parameters
     * @param userId
     * @param layoutName
     * @return
     */
    public static JSONObject getLayoutDataModel(Long userId, String layoutName){
    	JSONObject dataModel = new JSONObject();
    	try{
    		// A null from getLayoutDataObject makes isEmpty throw, so the catch returns the empty
    		// model.
    		DataObject layoutDO = getLayoutDataObject(userId, layoutName);
    		// With no matching layout the result stays an empty object.
    		if (!layoutDO.isEmpty()){
   		 	Row row = layoutDO.getFirstRow("ADSLayout");
   	        Long layoutId = (Long)row.get("LAYOUT_ID");
   		 	dataModel.put("LAYOUT_ID", layoutId);
   		 	dataModel.put("USER_ID", userId);
   		 	dataModel.put("LAYOUT_NAME", layoutName);

   		 	JSONObject tabsCons = new JSONObject();
   		 	JSONObject tabsDataModel = new JSONObject();
   		 	JSONObject containersDataModel = new JSONObject();


   		 	Tabs tabsObj = new Tabs();
   		 	// Each key of the tabs model is copied into its tab as PRIORITY_ID, and the tab gets
   		 	// CONTAINERS from WidgetsHandler, e.g. TABS {1:{TAB_ID:12, PRIORITY_ID:1,
   		 	// CONTAINERS:{...}}}.
   		 	JSONObject tabs = tabsObj.getDataModel(layoutId);
   		 	Iterator<?> keys = (Iterator<?>) tabs.keys();
		 	while (keys.hasNext()){
		 		String pId = (String) keys.next();
		 		JSONObject tabDetails = tabs.getJSONObject(pId);
		 		Long tabId = tabDetails.getLong("TAB_ID");
		 		containersDataModel = WidgetsHandler.getContainerDetails(tabId);
		 		tabDetails.put("PRIORITY_ID", pId);
		 		tabDetails.put("CONTAINERS", containersDataModel);
		 		tabsDataModel.put(pId, tabDetails);
		 	}
		 	dataModel.put("TABS", tabsDataModel);
   		 }
    	} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return dataModel;
    }

    /**
     * Copies dashboard details from source to destination user
     * @param srcUserId
     * @param dstnUserId
     * @return
     */


    public static synchronized long copyLayout(Long srcUserId, Long dstnUserId) {
    	try{
    		// Only a layout with LAYOUT_GROUP_ID null counts as the destination's existing layout;
    		// if one exists, nothing is copied and -1 is returned. copyLayout and cloneLayout both
    		// lock the class, so this check and the clone do not interleave with another copy.
    		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), dstnUserId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));
    		DataObject dataObject = CommonUtil.getPersistence().get(Arrays.asList("ADSLayout", "ADSLayoutTabs"), criteria);

    		if (dataObject.isEmpty()){
    			return cloneLayout(srcUserId, dstnUserId);
    		}
    		else {
    			return -1;    	}
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return -1;
	}

    /**
     * Clones data from source layout for new user
     * @param srcUserId
     * @param dstnUserId
     * @return
     */
    public static synchronized long cloneLayout(Long srcUserId, Long dstnUserId){
    	// Stays -1 unless the tab-copy path runs; the template path never sets it.
    	long newLayoutId = -1;
    	try{
    		 // The source layout is found through the name of the source user's first layout.
    		 DataObject definedDataObject = getLayoutDataObject(srcUserId, getLayoutName(srcUserId));
			 // Because of the left joins, ADSLayoutTabs is present only when the source has tabs;
			 // otherwise the default templates are used.
			 if (definedDataObject.containsTable("ADSLayoutTabs")){
				 DataObject clonedDataobject = CommonUtil.getPersistence().constructDataObject();

				 	JSONObject newTabsCons = new JSONObject();

				 	Row row = definedDataObject.getFirstRow("ADSLayout");
				 	// The fetched source row is moved to the destination user and named
				 	// LAYOUT_<dstnUserId>, e.g. LAYOUT_42. It is then copied without LAYOUT_ID, so
				 	// the insert gets a new id.
				 	row.set("USER_ID", dstnUserId);
		    		row.set("LAYOUT_NAME", "LAYOUT_"+String.valueOf(dstnUserId));
			    	row = copyRow(row, "ADSLayout", new String[]{"LAYOUT_ID"});
			    	clonedDataobject.addRow(row);
			        // Added on its own first, so its new LAYOUT_ID can be read before the tabs
			        // refer to it.
			        CommonUtil.getPersistence().add(clonedDataobject);

			        clonedDataobject = CommonUtil.getPersistence().constructDataObject();
	    			long layoutId = (Long)row.get("LAYOUT_ID");
	    			newLayoutId = layoutId;
	    			long pId = 1, tabId;
			   		 Iterator<?> iterator = definedDataObject.getRows("ADSLayoutTabs");
					 while(iterator.hasNext()){
						 row = (Row)iterator.next();
						 row.set("LAYOUT_ID", layoutId);
						 // The old tab id is kept to find this tab's LHS priority and container
						 // links in the source.
						 long oldTabId = (Long)row.get("TAB_ID");
				    	 row = copyRow(row, "ADSLayoutTabs", new String[]{"TAB_ID"});
				    	 clonedDataobject.addRow(row);
				         // clonedDataobject is only reset after the add, so each add also carries
				         // the previous tab's LHS and container rows. The last tab's rows are
				         // written with the widget add below.
				         CommonUtil.getPersistence().add(clonedDataobject);

				         clonedDataobject = CommonUtil.getPersistence().constructDataObject();
				         tabId= (Long)row.get("TAB_ID");


				    	 // The priority is taken from the source tab's LHS entry, so the tabs keep
				    	 // their order.
				    	 pId = Long.parseLong(TabsHandler.getLHSTabDetails(oldTabId, "PRIORITY_ID"));
				    	 row = new Row("ADSLayoutLHS");
					     row.set("LAYOUT_ID", layoutId);
					     row.set("TAB_ID", tabId);
					     row.set("PRIORITY_ID", pId);
					     clonedDataobject.addRow(row);

					 // Each link keeps the source CONTAINER_ID, priority and header flag, and
					 // points at the new tab.
					 Criteria criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), oldTabId, QueryConstants.EQUAL);
			 		 Iterator<?> iterator2 = definedDataObject.getRows("ADSTabVsContainer", criteria);
			 		 while(iterator2.hasNext()){
			 			  Row oldRow = (Row)iterator2.next();
			 			  row = new Row("ADSTabVsContainer");
			 			  row.set("CONTAINER_ID",oldRow.get("CONTAINER_ID"));
			 			  row.set("TAB_ID", tabId);
			 			  row.set("PRIORITY_ID", oldRow.get("PRIORITY_ID"));
			 			  row.set("IS_HEADER",oldRow.get("IS_HEADER"));
			 			  clonedDataobject.addRow(row);
			 			  // Maps each source container id to its new tab id for cloneWidgets; a
			 			  // container on several tabs keeps only the last one.
			 			  newTabsCons.put(String.valueOf(oldRow.get("CONTAINER_ID")),tabId);
			 		 }
					 }
			         // cloneWidgets receives the collected rows, and the object it returns is
			         // added in one call.
			         clonedDataobject = WidgetOptions.cloneWidgets(layoutId, definedDataObject, clonedDataobject, newTabsCons);
			         CommonUtil.getPersistence().add(clonedDataobject);
			 }
			 else {
				 	definedDataObject = CommonUtil.getPersistence().constructDataObject();
				 	// Default templates are read through getPersistenceLite.
				 	Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_DEFAULT"), true, QueryConstants.EQUAL);
				 	DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTabTemplates", criteria);
		    		if (dataObject.containsTable("ADSTabTemplates")){
			    		 Iterator<?> rows = dataObject.getRows("ADSTabTemplates");
			    		 while (rows.hasNext()){
			    			 Row row = (Row) rows.next();
			    			 String confFilePath = (String)row.get("CONF_FILE_PATH");
			    			 // The layout row is created only on the first template; later
			    			 // templates reuse its LAYOUT_ID.
			    			 if (definedDataObject.containsTable("ADSLayout")==false){
				    			 Row adsLayoutRow = new Row("ADSLayout");
					    		 adsLayoutRow.set("LAYOUT_NAME", "LAYOUT_"+String.valueOf(dstnUserId));
					    		 adsLayoutRow.set("USER_ID", dstnUserId);
					    		 definedDataObject.addRow(adsLayoutRow);
					    		 CommonUtil.getPersistence().update(definedDataObject);
				    		 }
						     // Each default template is added as tabs to the new layout.
						     TabsHandler.addTemplateToTab((Long)definedDataObject.getFirstValue("ADSLayout", "LAYOUT_ID"), confFilePath, null);
			    		 }
			    	}

			 }
    	} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return newLayoutId;
   }

    /**
     * Copies row from source table to destination except for the columns mentioned in excludeCols
     * @param srcRow
     * @param tableName
     * @param excludeCols
     * @return
     */
    public static Row copyRow (Row srcRow, String tableName, String[] excludeCols){
    	// Columns in excludeCols are left unset; e.g. excluding TAB_ID from a tab row copies every
    	// other column, and cloneLayout then reads the id assigned on add.
    	Row dstnRow = new Row(tableName);
    	List<String> columns = srcRow.getColumns();
    	for (String col: columns){
    		if (! Arrays.asList(excludeCols).contains(col)){
    			dstnRow.set(col, srcRow.get(col));
    		}
    	}
    	return dstnRow;
    }

    /**
     * Returns layout name for the user
     * @param userId
     * @return
     */
    public static String getLayoutName(long userId){
    	// Returns null when the user has no layout or the lookup fails. With several layouts, the
    	// first row's name is used, grouped or not.
    	String layoutName = null;
    	try{
    		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
    		if (!dataObject.isEmpty()){
    			Row row = dataObject.getFirstRow("ADSLayout");
    		    layoutName = String.valueOf(row.get("LAYOUT_NAME"));
    	    }
    	} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return layoutName;
    }

    /**
     * Returns the layout id if the layout belongs to the user, otherwise -1
     * @param userId
     * @param layoutIdFromRequest
     * @return
     */
    public static Long CheckLayoutIdExists(long userId,long layoutIdFromRequest) {
    	// Returns the requested id only when userId owns it; e.g. (7, 5) gives 5 if layout 5
    	// belongs to user 7, otherwise -1.
    	long layoutId = -1;
    	try{
    		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutIdFromRequest, QueryConstants.EQUAL));
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
    		if (!dataObject.isEmpty()){
    			Row row = dataObject.getFirstRow("ADSLayout");
    		    layoutId = (Long)row.get("LAYOUT_ID");
    	    }
    	} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return layoutId;
    }

    /**
     * Returns loggedin user's layout Id if the requested layout belongs to the user
     * @param layoutIdFromRequest
     * @return
     */

    public static Long getLoginUserLayoutId(long layoutIdFromRequest){
    	long layoutId = -1;
    	try{
    		// Ownership is checked against the logged-in user.
    		long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
    		layoutId = CheckLayoutIdExists(userId,layoutIdFromRequest);
    		  	}
		catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return layoutId;
    }



    /**
     * Returns layoutId for the user
     * @param userId
     * @return
     */

    public static Long getLayoutId(long userId){
    	// Returns -1 when nothing matches. Only the layout whose LAYOUT_GROUP_ID is null is
    	// considered, unlike getLayoutName.
    	long layoutId = -1;
    	try{
    		Criteria criteria = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));
    		DataObject dataObject = CommonUtil.getPersistence().get("ADSLayout", criteria);
    		if (!dataObject.isEmpty()){
    			Row row = dataObject.getFirstRow("ADSLayout");
    		    layoutId = (Long)row.get("LAYOUT_ID");
    	    }
    	} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return layoutId;
    }

    /**
     * Same as getLayoutId for the logged-in user; -1 if there is none or the user lookup fails.
     */
    public static Long getLoginUserLayoutId(){
    	long layoutId = -1;
    	try{
    		long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
    		layoutId = getLayoutId(userId);
    	}
		catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    	return layoutId;
    }




    /**
     * Adds a new widget container or updates an existing one
     * @param dataModel
     */
    @SuppressWarnings("unchecked")
	public static void setLayoutContainers(JSONObject dataModel){
    	try{
    		// No CONTAINER_ID means a new widget: a component row is added, then a container row,
    		// then the tab, duration and menu links.
    		if (!dataModel.has("CONTAINER_ID")) {
    			out.log(Level.INFO,"Adding widget - "+dataModel);
    			// Missing MODULE_TABLE_NAME, CRITERIA_COLUMN and REQUIRED_COLUMN are filled with
    			// the key's own name, so those columns are always set.
    			if (!dataModel.has("MODULE_TABLE_NAME"))
					dataModel.put("MODULE_TABLE_NAME", "MODULE_TABLE_NAME");
				if (!dataModel.has("CRITERIA_COLUMN"))
					dataModel.put("CRITERIA_COLUMN", "CRITERIA_COLUMN");
				if (!dataModel.has("REQUIRED_COLUMN"))
					dataModel.put("REQUIRED_COLUMN", "REQUIRED_COLUMN");
				    // The whole table is read only to have a DataObject to add the row to; update
				    // then writes the new row.
				    DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent",(Criteria)null);
				    Row row = new Row("ADSModuleVsComponent");
					// COMPONENT_NAME comes from the incoming COMPONENT_ID, which is then replaced
					// with the generated id as a string.
					row.set("COMPONENT_NAME",dataModel.optString("COMPONENT_ID",null));
					row.set("COMPONENT_DISPLAY_NAME",dataModel.optString("CONTAINER_NAME",null));
					// MODULE_ID and later USER_ID are required. getLong throws if either is
					// absent, and the catch ends the add.
					row.set("MODULE_ID",Long.valueOf(dataModel.getLong("MODULE_ID")));
					row.set("MODULE_TABLE_NAME",dataModel.optString("MODULE_TABLE_NAME",null));
					row.set("CRITERIA_COLUMN",dataModel.optString("CRITERIA_COLUMN",null));
					row.set("REQUIRED_COLUMN",dataModel.optString("REQUIRED_COLUMN",null));
					row.set("MODULE_PLACEHOLDER",Long.valueOf(1));
					dO.addRow(row);
					CommonUtil.getPersistence().update(dO);
					dataModel.put("COMPONENT_ID",String.valueOf(row.get("COMPONENT_ID")));

				    dO = CommonUtil.getPersistence().get("ADSLayoutContainers",(Criteria)null);           
				    String layoutName = dataModel.optString("LAYOUT_NAME",null);
		            // The container is attached to the layout found by USER_ID and LAYOUT_NAME.
		            JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"),layoutName);
			        row = new Row("ADSLayoutContainers");
					row.set("LAYOUT_ID",Long.valueOf(layout.getLong("LAYOUT_ID")));
					row.set("CONTAINER_NAME",dataModel.optString("CONTAINER_NAME",null));
					if (dataModel.has("WIDTH"))
					row.set("WIDTH",dataModel.optString("WIDTH",null));
					dO.addRow(row);
					CommonUtil.getPersistence().update(dO);
					Long conId = (Long)row.get("CONTAINER_ID");
					dataModel.put("CONTAINER_ID",conId);

					// These four calls run after both inserts and receive the model with the
					// generated COMPONENT_ID and CONTAINER_ID.
					TabsHandler.setNewTabComponent(dataModel);
					WidgetOptions.setDuration(dataModel);
					TabsHandler.setTabContainer(dataModel);
					WidgetOptions.setMenu(dataModel);
		        }
			    else {
			    	// An update changes only the container name and its two durations.
			    	out.log(Level.INFO,"Updating widget - "+dataModel);
			    	Criteria criteria = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), dataModel.getLong("CONTAINER_ID"), QueryConstants.EQUAL);
			 		DataObject dO = CommonUtil.getPersistence().get("ADSLayoutContainers",criteria);
		          	Row row = dO.getFirstRow("ADSLayoutContainers");
		       		row.set("CONTAINER_NAME",dataModel.get("CONTAINER_NAME"));
			    	dO.updateRow(row);
			    	CommonUtil.getPersistence().update(dO);

			    	Criteria crit = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), dataModel.getLong("CONTAINER_ID"), QueryConstants.EQUAL);
						    DataObject dataObj=CommonUtil.getPersistence().get("ADSContainerVsDuration",crit);
							// Rows are taken in the order returned: the first gets
							// FIRST_GRAPH_DURATION and the second SECOND_GRAPH_DURATION. With
							// fewer than two rows, next() throws after the name has already been
							// saved.
							Iterator iterator=dataObj.getRows("ADSContainerVsDuration");
				 			   Row r = (Row)iterator.next();
							   r.set("DURATION",dataModel.get("FIRST_GRAPH_DURATION"));
							   dataObj.updateRow(r);
							  Row rw = (Row)iterator.next();
							   rw.set("DURATION",dataModel.get("SECOND_GRAPH_DURATION"));
			 				   dataObj.updateRow(rw);
				               CommonUtil.getPersistence().update(dataObj);

	        }
    	} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
    }

}

/*
 * Stores and reads per-user dashboard layouts in persistence tables: it lists layouts, creates or
 * renames them, builds a nested JSON model of tabs and containers, clones one user's layout for
 * another, and adds or updates widget containers. getLayoutDataObject is the shared left-joined
 * read that getLayoutDataModel and cloneLayout build on, and cloneLayout falls back to default tab
 * templates when the source user has no tabs. Every method except copyRow catches its exceptions,
 * logs them and returns a fallback value such as 0, -1, null or an empty or partial JSONObject, so
 * callers must check results. copyLayout and cloneLayout are static synchronized, so they run one
 * at a time on the class lock.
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

public class CustomizationHandler implements LayoutConstants{

	private static final Logger LOGGER = Logger.getLogger(CustomizationHandler.class.getName());
	
	/**
	 * Returns the highest PRIORITY_ID among rows of tableName whose critCol equals the string
	 * critColValue. The result starts at 0, so no matching rows or an early error give 0; for
	 * priorities 2, 5 and 3 the loop returns 5.
	 */
	public static long getMaxPriorityId(String tableName, String critCol, String critColValue)
	{
		long priority= 0L;
		try
		{
			Criteria c = new Criteria(Column.getColumn(tableName, critCol), critColValue, QueryConstants.EQUAL);
	        DataObject dataobject = CommonUtil.getPersistence().get(tableName, c);
	        // The rows already match c, so filtering again with the same criteria leaves the same
	        // set.
	        Iterator<?> it = dataobject.getRows(tableName,c);
	        Row s;
	        while(it.hasNext()) 
	        {
	      	     s = (Row) it.next();
	      	   	 // A null PRIORITY_ID fails to unbox and throws; the catch then returns the
	      	   	 // highest value seen before that row.
	      	   	 long pid = (Long)s.get("PRIORITY_ID");
	      	     if(pid > priority)
	      		 {
	      		   priority = pid;
	      	     }      	  	
	        }  	
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error in getting priority id method - getMaxPriorityId",e);
		}
		return priority;
	}
	/**
	 * To get all the layouts and map it with the lowest priority tab
	 */
	public static JSONObject getLayouts()
	{
		// layouts maps each LAYOUT_ID string to its name, and layoutTabs maps the same key to that
		// layout's lowest-priority tab id.
		JSONObject layouts = new JSONObject();
		JSONObject layoutTabs = new JSONObject();
		JSONObject layoutDetails = new JSONObject();
        try
        {
	        // A null criteria loads every ADSLayout row, for all users.
	        DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", (Criteria)null);
	        Iterator<?> it = dataobject.getRows("ADSLayout");
	        Row s;
	        while(it.hasNext()) 
	        {
	      	     s = (Row) it.next();
	      	     layouts.put(String.valueOf(s.get("LAYOUT_ID")),(String)s.get("LAYOUT_NAME"));
	      	     layoutTabs.put(String.valueOf(s.get("LAYOUT_ID")),TabsHandler.getTabIdWithLowestPriority((long)s.get("LAYOUT_ID")));
	        } 
	        // Both maps are added only after the loop, so an exception in any row returns
	        // layoutDetails without either key.
	        layoutDetails.put("layouts", layouts);
	        layoutDetails.put("layoutTabs", layoutTabs);
        }
        catch(Exception e)
        {
        	LOGGER.log(Level.SEVERE, "Error in getting layouts method - getLayouts",e);
        }
	    return layoutDetails; 
	}
	/**
	 * To add new layout or update them
	 * @param layoutName
	 * @param layoutDesc
	 * @param layoutId
	 */
	public static void addOrUpdateLayout(String layoutName, String layoutDesc, Long layoutId)
	{
		try
		{
			I18N.getInstance().getBundle();	
			boolean isUpdate = false;
			long layoutID = 0L;
			// A non-null layoutId renames and redescribes that layout, while null creates a new
			// one for the current user.
			if(layoutId != null)
			{	
		        isUpdate = true;
		        layoutID = layoutId;
			    LOGGER.log(Level.INFO,"Updating layout with id {0}",layoutID);
			    Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
			    DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
		        Row r = dataobject.getFirstRow("ADSLayout");
		        r.set("LAYOUT_NAME",layoutName);
		        r.set("DESCRIPTION",layoutDesc);
		        dataobject.updateRow(r);
		        CommonUtil.getPersistence().update(dataobject);
			}
	        else 
	        {
	        	long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
	        	DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
	        	Row r = new Row("ADSLayout");
				r.set("LAYOUT_NAME",layoutName);
				r.set("DESCRIPTION",layoutDesc);
				r.set("USER_ID",userId);
				dataobject.addRow(r);
				CommonUtil.getPersistence().add(dataobject);
				// The id is read back from the same row after add, relying on the add to fill in
				// the generated LAYOUT_ID.
				layoutID = (long)r.get("LAYOUT_ID");
				// Each new layout gets one default tab. If this call fails, the layout row is
				// already added and stays without a tab, because the exception is only logged.
				TabsHandler.addTab(layoutID,"ads.home.layout.flat.default_tab_name",true);
	        }
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
	}
	/**
	 * To get layout data object
	 * @param userId
	 * @param layoutName
	 * @return DataObject containing the layout details (tabs, quick links and widgets)
	 */
	public static DataObject getLayoutDataObject(Long userId, String layoutName)
	{
		DataObject layoutDO = null;
		try
		{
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

			// All joins are left joins, so a layout with no tabs, containers or quick links still
			// loads with only its ADSLayout row.
			boolean[] isLeftJoins = new boolean[tablesList.size()];
			Arrays.fill(isLeftJoins,true);
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), layoutName, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL));

			SelectQuery query = QueryConstructor.get(tablesList, isLeftJoins, c);
			layoutDO = CommonUtil.getPersistence().get(query);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
		// Null means the query threw; an empty DataObject means no layout with this name for this
		// user.
		return layoutDO;		
	}
	/**
	 * To get the layout data model
	 * @param userId
	 * @param layoutName
	 * @return layout details in the form of JSONObject
	 */
	public static JSONObject getLayoutDataModel(Long userId, String layoutName)
	{
        JSONObject dataModel = new JSONObject();
        try
        {
        	DataObject layoutDO = getLayoutDataObject(userId,layoutName);
        	// If the read failed, layoutDO is null and isEmpty throws NullPointerException, which
        	// the catch logs, so an empty dataModel is returned.
        	if(!layoutDO.isEmpty())
        	{
        		Row r = layoutDO.getFirstRow("ADSLayout");

				Long layoutId = (Long)r.get("LAYOUT_ID");
				dataModel.put("LAYOUT_ID", layoutId);
				dataModel.put("USER_ID", userId);
				dataModel.put("LAYOUT_NAME", layoutName);
				
				JSONObject widgetDetail = new JSONObject();
				JSONObject tabsDataModel = new JSONObject();
				JSONObject containersDataModel = new JSONObject();
				
				Tabs tabsObj = new Tabs();
				// The tabs model is keyed by priority id, and each value holds the tab's details,
				// including TAB_ID.
				JSONObject tabs = tabsObj.getDataModel(layoutId);
				
				Iterator<?> keys = tabs.keys();
				while( keys.hasNext() )
				{
				    String pId = (String)keys.next();
				    JSONObject tabDetails = tabs.getJSONObject(pId);
					Long tabId = tabDetails.getLong("TAB_ID");
					containersDataModel = WidgetsHandler.getContainerDetails(tabId);
					
					// The result nests as TABS, then each priority key, then that tab's details
					// with its PRIORITY_ID and CONTAINERS added.
					tabDetails.put("PRIORITY_ID", pId);
					tabDetails.put("CONTAINERS",containersDataModel);
					tabsDataModel.put(pId,tabDetails);
				}
				dataModel.put("TABS", tabsDataModel);
        	}
        }
        catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
        return dataModel;
	}

	/**
	 * To copy the layout of the source user to the destination user, if the destination user has no layout yet
	 * @param srcUserId
	 * @param dstnUserId
	 * @return id of the new layout, or -1 if nothing was copied
	 */
	public static synchronized long copyLayout(Long srcUserId, Long dstnUserId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), dstnUserId, QueryConstants.EQUAL);
			// Only a layout with no LAYOUT_GROUP_ID counts. The destination user may hold grouped
			// layouts and still receive a copy.
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));
	        DataObject dataobject = CommonUtil.getPersistence().get(Arrays.asList(new String[] {"ADSLayout", "ADSLayoutTabs"}), c);
	        if(!dataobject.isEmpty())
	        {
	        	// The destination already has an ungrouped layout, so nothing is copied and -1
	        	// tells the caller.
	        	return -1;
	        }
	        else
	        {
		        return cloneLayout(srcUserId, dstnUserId);
	        }
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
		return -1;
	}
	/**
	 * To clone the already existing layout
	 * @param srcUserId
	 * @param dstnUserId
	 * @return id of the new layout, or -1 if none was cloned
	 */
	public static synchronized long cloneLayout(Long srcUserId, Long dstnUserId)
	{
		long newLayoutId = -1;
		try
		{
			// The source layout is found by the first layout name of srcUserId. If that read
			// fails, definedDataObject is null, containsTable throws, and -1 is returned.
			DataObject definedDataObject = getLayoutDataObject(srcUserId, getLayoutName(srcUserId));
			// With tabs, the source rows are copied; without them, a layout is built from the
			// default tab templates.
			if(definedDataObject.containsTable("ADSLayoutTabs"))
			{
				DataObject clonedDataobject = CommonUtil.getPersistence().constructDataObject();
				JSONObject newTabsCons = new JSONObject();
				Row r = definedDataObject.getFirstRow("ADSLayout");
				r.set("USER_ID", dstnUserId);
				r.set("LAYOUT_NAME","LAYOUT_"+dstnUserId);
				// The source row is changed only in memory, and copyRow drops LAYOUT_ID so
				// persistence assigns a new id to the copy.
				r = copyRow(r,"ADSLayout",new String[]{"LAYOUT_ID"});
				clonedDataobject.addRow(r);
				CommonUtil.getPersistence().add(clonedDataobject);
				// The layout row is added at once and a fresh DataObject started, so the new
				// LAYOUT_ID is known before child rows need it.
				clonedDataobject = CommonUtil.getPersistence().constructDataObject();
				
				long layoutId = (long)r.get("LAYOUT_ID");
				newLayoutId = layoutId;
				
				long oldTabId;
				long tabId;
				
				
				long pId = 1;
				Iterator<?> it = definedDataObject.getRows("ADSLayoutTabs");
				while(it.hasNext())
				{
					r = (Row)it.next();
					r.set("LAYOUT_ID", layoutId);
					
					oldTabId = (long)r.get("TAB_ID");
					// TAB_ID is dropped so each copied tab gets a new id, which is read back after
					// the immediate add below.
					r = copyRow(r,"ADSLayoutTabs",new String[]{"TAB_ID"});
					clonedDataobject.addRow(r);
					// This add also writes the LHS and tab-container rows still queued from the
					// previous tab, because clonedDataobject is only replaced after each add.
					CommonUtil.getPersistence().add(clonedDataobject);
					clonedDataobject = CommonUtil.getPersistence().constructDataObject();
					tabId = (long)r.get("TAB_ID");
					
					// The new tab's LHS priority is read from the source tab's LHS entry as text.
					// A null or non-numeric value throws NumberFormatException and stops the
					// clone, leaving the rows already added in place.
					pId = Long.parseLong(TabsHandler.getLHSTabDetails(oldTabId, "PRIORITY_ID"));
					r = new Row("ADSLayoutLHS");
					r.set("LAYOUT_ID", layoutId);
					r.set("TAB_ID", tabId);
					r.set("PRIORITY_ID", pId);
					clonedDataobject.addRow(r);
					
					Criteria c = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),oldTabId,QueryConstants.EQUAL);
					Iterator<?> it2 = definedDataObject.getRows("ADSTabVsContainer", c);
					while(it2.hasNext())
					{
						Row oldRow = (Row)it2.next();
						r = new Row("ADSTabVsContainer");
						// Containers are not copied: each new tab points at the same CONTAINER_IDs
						// as the source tab.
						r.set("CONTAINER_ID", oldRow.get("CONTAINER_ID"));
						r.set("TAB_ID", tabId);
						r.set("PRIORITY_ID", oldRow.get("PRIORITY_ID"));
						r.set("IS_HEADER", oldRow.get("IS_HEADER"));
						clonedDataobject.addRow(r);
						// Maps each old container id to its new tab. A container shown on two
						// source tabs keeps only the later tab.
						newTabsCons.put(String.valueOf(oldRow.get("CONTAINER_ID")), tabId);
					}
				}
				// The new layout id, the source rows, the queued rows and the container-to-tab map
				// go to cloneWidgets, and its returned DataObject is what the final add writes,
				// including the last tab's queued rows.
				clonedDataobject = WidgetOptions.cloneWidgets(layoutId,definedDataObject,clonedDataobject,newTabsCons);
				CommonUtil.getPersistence().add(clonedDataobject);	
			}
			else
			{									
				definedDataObject = CommonUtil.getPersistence().constructDataObject();
				Criteria criteria = new Criteria(Column.getColumn("ADSTabTemplates", "IS_DEFAULT"), true, QueryConstants.EQUAL);
				DataObject dataObject =  CommonUtil.getPersistenceLite().get("ADSTabTemplates", criteria);
				// With no default templates, nothing is created and newLayoutId stays -1.
				if(dataObject.containsTable("ADSTabTemplates")) {
					for(Iterator<?> rows = dataObject.getRows("ADSTabTemplates"); rows.hasNext();) {
						Row row = (Row) rows.next();
						Long templateId = (Long)row.get("ID");	
						// Only the first template creates the ADSLayout row. Once that row is
						// added, containsTable is true, so later templates reuse the same layout.
						if(!definedDataObject.containsTable("ADSLayout")) {
							Row adsLayoutRow = new Row("ADSLayout");
							adsLayoutRow.set("LAYOUT_NAME", "LAYOUT_"+dstnUserId);		
							adsLayoutRow.set("USER_ID", dstnUserId);
							definedDataObject.addRow(adsLayoutRow);
							CommonUtil.getPersistence().update(definedDataObject);
						}
						LayoutAdapter layoutAdapter = (LayoutAdapter) ObjectFactory.getInstance().getImpl("LAYOUT_ADAPTER_IMPL_CLASS");
						TabsHandler.addTemplateToTab((Long)definedDataObject.getFirstValue("ADSLayout", "LAYOUT_ID"),null, templateId,null, layoutAdapter.isTabVsTemplateMappingNeeded());	
						// Each pass sets the same id, so the result is the single layout built for
						// dstnUserId.
						newLayoutId = (Long)definedDataObject.getFirstValue("ADSLayout", "LAYOUT_ID");
					}
				}				
			}										
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);
		}
		return newLayoutId;
	}
	/**
	 * Copies the values from src row into new row 
	 * @param srcRow
	 * @param tableName
	 * @param excludeCols - columns that are not copied
	 * @return
	 */
	public static Row copyRow(Row srcRow, String tableName, String[] excludeCols)
	{
		// Builds a new row for tableName with every column of srcRow except those in excludeCols.
		// A null excludeCols makes Arrays.asList throw NullPointerException, and this method has
		// no catch.
		Row dstnRow = new Row(tableName);
		List<String> columns = srcRow.getColumns();
		for (String col : columns) {
			if(!Arrays.asList(excludeCols).contains(col))
			{
				dstnRow.set(col, srcRow.get(col));
			}	
		}
		return dstnRow;
	}
	/**
	 * To get layout name
	 * @param userId
	 */
	public static String getLayoutName(long userId)
	{
		// Takes the first layout of the user of any group. A stored null name becomes the string
		// "null" through String.valueOf, while no layout at all returns null.
		String layoutName = null;
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
	        DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
	        if(!dataobject.isEmpty())
	        {
	        	Row r = dataobject.getFirstRow("ADSLayout");
	        	layoutName = String.valueOf(r.get("LAYOUT_NAME"));
	        }
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
		return layoutName;
	}
	/**
	 * To check the layout id exists
	 * @param userId
	 * @param layoutIdFromRequest
	 */
	public static Long CheckLayoutIdExists(long userId, long layoutIdFromRequest)
	{
		// Returns layoutIdFromRequest itself when that layout belongs to userId, and -1 otherwise
		// or on error; for user 7 asking for layout 12 owned by user 9, the result is -1.
		long layoutId = -1;
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_ID"), layoutIdFromRequest, QueryConstants.EQUAL));
	        DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
	        if(!dataobject.isEmpty())
	        {
	        	Row r = dataobject.getFirstRow("ADSLayout");
	        	layoutId = (long)r.get("LAYOUT_ID");
	        }
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
		return layoutId;
	}
	
	/**
	 * Runs the ownership check of CheckLayoutIdExists for the user returned by the user adapter.
	 */
	public static Long getLoginUserLayoutId(long layoutIdFromRequest)
	{
		long layoutId = -1;
		try
		{
			long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
			layoutId = CheckLayoutIdExists(userId, layoutIdFromRequest);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
		return layoutId;
	}
	/**
	 * To get the LayoutId
	 * @param userId
	 */
	public static Long getLayoutId(long userId)
	{
		// Only the layout with no LAYOUT_GROUP_ID is returned, or -1 when the user has none.
		long layoutId = -1;
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), userId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSLayout", "LAYOUT_GROUP_ID"), null, QueryConstants.EQUAL));
	        DataObject dataobject = CommonUtil.getPersistence().get("ADSLayout", c);
	        if(!dataobject.isEmpty())
	        {
	        	Row r = dataobject.getFirstRow("ADSLayout");
	        	layoutId = (long)r.get("LAYOUT_ID");
	        }
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
		return layoutId;
	}
	
	public static Long getLayoutIdFromTabId(long tabId)
	{
		// Returns -1 when no tab has this id.
		Long layoutId =-1L; 
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
	        DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutTabs", c);
	        if(!dataobject.isEmpty())
	        {
	        	Row r = dataobject.getFirstRow("ADSLayoutTabs");
	        	layoutId = (Long)r.get("LAYOUT_ID");
	        }
			return layoutId;
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, " Exception while getting layout id from tab id ", e);		
		}		
		return layoutId;
	}
	/**
	 * Resolves the current user's ungrouped layout, or -1.
	 */
	public static Long getLoginUserLayoutId()
	{
		long layoutId = -1;
		try
		{
			long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
			layoutId = getLayoutId(userId);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
		return layoutId;
	}
	
	public static void setLayoutContainers(JSONObject dataModel)
	{
		try
		{
			// Without CONTAINER_ID a new component and container are created; with it, only the
			// container name and two durations are updated.
			if(!dataModel.has("CONTAINER_ID"))
			{
				LOGGER.log(Level.INFO, "Adding widget - {0}", dataModel);
				// Missing module fields are filled with their own key names as placeholder values.
				if(!dataModel.has("MODULE_TABLE_NAME"))
					 dataModel.put("MODULE_TABLE_NAME", "MODULE_TABLE_NAME");
				 if(!dataModel.has("CRITERIA_COLUMN"))
					dataModel.put("CRITERIA_COLUMN", "CRITERIA_COLUMN");
				 if(!dataModel.has("REQUIRED_COLUMN"))
					dataModel.put("REQUIRED_COLUMN", "REQUIRED_COLUMN");
				// The whole table is loaded only to serve as the DataObject the new row is added
				// to and written through.
				DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent", (Criteria)null);
				Row row = new Row("ADSModuleVsComponent");
				// COMPONENT_NAME takes the incoming COMPONENT_ID text, and COMPONENT_DISPLAY_NAME
				// takes the container name.
				row.set("COMPONENT_NAME", dataModel.optString("COMPONENT_ID",null));
				row.set("COMPONENT_DISPLAY_NAME", dataModel.optString("CONTAINER_NAME",null));
				row.set("MODULE_ID", dataModel.getLong("MODULE_ID"));
				row.set("MODULE_TABLE_NAME", dataModel.optString("MODULE_TABLE_NAME",null));
				row.set("CRITERIA_COLUMN", dataModel.optString("CRITERIA_COLUMN",null));
				row.set("REQUIRED_COLUMN", dataModel.optString("REQUIRED_COLUMN",null));
				row.set("MODULE_PLACEHOLDER", 1L);
				dO.addRow(row); 
				CommonUtil.getPersistence().update(dO); 
				// The generated id replaces the incoming COMPONENT_ID as a string, so the calls
				// below see the new component.
				dataModel.put("COMPONENT_ID", String.valueOf((Long)row.get("COMPONENT_ID")));
				dO = CommonUtil.getPersistence().get("ADSLayoutContainers", (Criteria)null);
				String layoutName = dataModel.optString("LAYOUT_NAME",null);
				// The layout is resolved by USER_ID and LAYOUT_NAME. A missing LAYOUT_ID throws
				// there, after the component row is already saved.
				JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"),layoutName);
				row = new Row("ADSLayoutContainers");
				row.set("LAYOUT_ID", layout.getLong("LAYOUT_ID"));
				row.set("CONTAINER_NAME", dataModel.optString("CONTAINER_NAME",null));
				if(dataModel.has("WIDTH"))
				{
					row.set("WIDTH", dataModel.optString("WIDTH",null));
				}
				dO.addRow(row); 
				CommonUtil.getPersistence().update(dO); 
				Long conId = (Long)row.get("CONTAINER_ID");
				// CONTAINER_ID and COMPONENT_ID are both set in dataModel before it is handed to
				// the four calls below.
				dataModel.put("CONTAINER_ID",conId);
				TabsHandler.setNewTabComponent(dataModel);
				WidgetOptions.setDuration(dataModel); 
				TabsHandler.setTabContainer(dataModel);			 		
				WidgetOptions.setMenu(dataModel);
			}
			else 
			{
				LOGGER.log(Level.INFO, "Updating widget - {0}", dataModel);
				Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), dataModel.getLong("CONTAINER_ID"), QueryConstants.EQUAL);
		        DataObject dO = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
				// The container must exist, or getFirstRow gives no row to change.
				Row row = dO.getFirstRow("ADSLayoutContainers");
				row.set("CONTAINER_NAME", dataModel.get("CONTAINER_NAME"));
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
				Criteria crit = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"), dataModel.getLong("CONTAINER_ID"), QueryConstants.EQUAL);	
				DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsDuration", crit);
				Iterator iterator = dataObj.getRows("ADSContainerVsDuration");
				// At least two duration rows are needed: with fewer, next throws
				// NoSuchElementException after the name change is already saved. The first and
				// second durations go to rows in the order getRows returns them.
				Row r = (Row)iterator.next();
				r.set("DURATION", dataModel.get("FIRST_GRAPH_DURATION"));
				dataObj.updateRow(r);
				Row rw = (Row)iterator.next();
				rw.set("DURATION", dataModel.get("SECOND_GRAPH_DURATION"));
				dataObj.updateRow(rw);
				CommonUtil.getPersistence().update(dataObj); 
			}				
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occured at CustomizationHandler : ", e);		
		}
	}	
}

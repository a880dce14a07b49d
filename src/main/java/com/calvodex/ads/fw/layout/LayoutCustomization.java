/*
 * Manages a user's layout containers in the persistence tables and dispatches layout actions. With
 * no CONTAINER_ID, setLayoutContainers deletes the containers that already hold the component and
 * adds a named container to the user's layout. It then calls setComponent, setDuration,
 * setTabContainer and setMenu in turn, and each of these finds the new container again by
 * CONTAINER_NAME and LAYOUT_ID. With a CONTAINER_ID it renames that container and rewrites its two
 * graph durations. The action methods take their forward name from LayoutCustomizationAPI.
 */
package com.calvodex.ads.fw.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.LayoutCustomizationAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that write container, component, duration, tab and menu rows. Every method
 * catches and prints its exceptions, so callers never see a failure.
 * The action methods hand each layout request over to LayoutCustomizationAPI.
 */
public class LayoutCustomization extends DispatchAction implements LayoutConstants{

	/*It is used to set and update component custom details*/
	public static void setLayoutContainers(JSONObject dataModel)
	{
		try
		{
			// A dataModel without CONTAINER_ID creates a container; one with CONTAINER_ID edits
			// the existing container.
			if(!dataModel.has("CONTAINER_ID"))
			{
				// Every container that currently lists this COMPONENT_ID has its
				// ADSLayoutContainers row deleted through removeComponent, before the new
				// container is added.
				Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),dataModel.getString("COMPONENT_ID"),0);
				DataObject dObj = CommonUtil.getPersistence().get("ADSContainerVsComponent", c);
				if(!dObj.isEmpty()){
					Iterator<Row> it = dObj.getRows("ADSContainerVsComponent");
					while (it.hasNext()) {					
						Row conRow = it.next();
						Long containerId  =  (Long) conRow.get("CONTAINER_ID");
						removeComponent(containerId);
					}
				}
				// This DataObject is only the carrier for the new row; update writes the added
				// row.
				DataObject dO = CommonUtil.getPersistence().get("ADSLayoutContainers", (Criteria) null);
				// The user's layout is resolved from USER_ID, and its LAYOUT_ID becomes the owner
				// of the new container.
				JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"));
				Row row = new Row("ADSLayoutContainers");
				row.set("LAYOUT_ID",layout.getLong("LAYOUT_ID"));
				row.set("CONTAINER_NAME",dataModel.getString("CONTAINER_NAME"));
				dO.addRow(row);				
				// The container row must be stored before the four helpers run, because each of
				// them looks the container up by name and layout. If this update throws, the catch
				// skips all four helpers.
				CommonUtil.getPersistence().update(dO);
				
				// Each helper catches its own exceptions, so a failure in one does not stop the
				// helpers after it.
				setComponent(dataModel);
				setDuration(dataModel);
				setTabContainer(dataModel);
				setMenu(dataModel);
			}
			else
			{
				// The edit path reads the container by its id, so dataModel must carry
				// CONTAINER_ID as a long.
				Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),dataModel.getLong("CONTAINER_ID"),0);
				DataObject dO = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
				Row row = dO.getFirstRow("ADSLayoutContainers");
				row.set("CONTAINER_NAME",dataModel.get("CONTAINER_NAME"));
				dO.updateRow(row);
				CommonUtil.getPersistence().update(dO);
				Criteria crit = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"),dataModel.getLong("CONTAINER_ID"),0);
				DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsDuration", crit);
				// The container needs at least two ADSContainerVsDuration rows. The first row the
				// iterator returns gets FIRST_GRAPH_DURATION and the second gets
				// SECOND_GRAPH_DURATION. With fewer rows, next() throws NoSuchElementException
				// after the rename has already been saved.
				Iterator iterator = dataObj.getRows("ADSContainerVsDuration");
				Row r = (Row) iterator.next();
				r.set("DURATION",dataModel.get("FIRST_GRAPH_DURATION"));
				dataObj.updateRow(r);
				Row rw = (Row) iterator.next();
				rw.set("DURATION",dataModel.get("SECOND_GRAPH_DURATION"));
				dataObj.updateRow(rw);
				CommonUtil.getPersistence().update(dataObj);
			}
		}catch(Exception e)
		{
			// The failure is only printed, and the caller gets no signal that nothing, or only
			// part, was saved.
			e.printStackTrace();
		}
		
	}
	
	/*It is used to set the component in container*/
	public static void setComponent(JSONObject dataModel)
	{
		try
		{
				Long containerId = 0L;
				JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"));
				// Lookup is by name within the user's layout. If several containers there share the
				// name, the last row read supplies containerId.
				Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"),dataModel.getString("CONTAINER_NAME"),0);
				c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),layout.getLong("LAYOUT_ID"),0));
				DataObject dObj = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
				// When no container matches the name in this layout, no ADSContainerVsComponent
				// row is written. That means containerId is never stored as 0.
				if(!dObj.isEmpty()){
					Iterator<Row> it = dObj.getRows("ADSLayoutContainers");
					while (it.hasNext()) {					
						Row conRow = it.next();
						containerId  =  (Long) conRow.get("CONTAINER_ID");
					}
					DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsComponent", (Criteria) null);
					Row row = new Row("ADSContainerVsComponent");
					row.set("CONTAINER_ID",containerId);			
					// COMPONENT_ID and MODULE_ID must be readable as longs, or getLong throws and
					// no link row is added.
					row.set("COMPONENT_ID", dataModel.getLong("COMPONENT_ID"));
					row.set("MODULE_ID", dataModel.getLong("MODULE_ID"));
					dO.addRow(row);				
					CommonUtil.getPersistence().update(dO);
				}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/*It is used to Set the duration for graphs in component*/
	public static void setDuration(JSONObject dataModel)
	{
		try
		{
			
			Long containerId = 0L;
			JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"));
			// The container is found the same way as in setComponent, so it depends on the
			// container row already being stored.
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"),dataModel.getString("CONTAINER_NAME"),0);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),layout.getLong("LAYOUT_ID"),0));
			DataObject dObj = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
			if(!dObj.isEmpty()){
				Iterator<Row> it = dObj.getRows("ADSLayoutContainers");
				while (it.hasNext()) {					
					Row conRow = it.next();
					containerId  =  (Long) conRow.get("CONTAINER_ID");
				}
				
				DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsDuration", (Criteria) null);
				Row row = new Row("ADSContainerVsDuration");
				row.set("CONTAINER_ID",containerId);			
				row.set("DURATION", dataModel.getLong("FIRST_GRAPH_DURATION"));
				row.set("TOOL_TIP_TEXT", dataModel.getString("TOOL_TIP_TEXT"));
				row.set("ONCLICK_FUNC", dataModel.getString("ONCLICK_FUNC"));
				// Each container gets two duration rows, with PRIORITY_ID 1 and 2, that share one
				// tooltip and onclick function. The edit path in setLayoutContainers later
				// overwrites only their DURATION values.
				row.set("PRIORITY_ID", 1l);	
				dO.addRow(row);
				Row rw = new Row("ADSContainerVsDuration");
				rw.set("CONTAINER_ID",containerId);			
				rw.set("DURATION", dataModel.getLong("SECOND_GRAPH_DURATION"));
				rw.set("TOOL_TIP_TEXT", dataModel.getString("TOOL_TIP_TEXT"));
				rw.set("ONCLICK_FUNC", dataModel.getString("ONCLICK_FUNC"));
				rw.set("PRIORITY_ID", 2l);	
				dO.addRow(rw);	
				CommonUtil.getPersistence().update(dO);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/*It is used to attach every menu to the container*/
	public static void setMenu(JSONObject dataModel)
	{
		try
		{

			Long containerId = 0L;
			// Every ADSMenu row is read, so the container is linked to all menus and not to a
			// chosen subset.
			DataObject dObj = CommonUtil.getPersistence().get("ADSMenu", (Criteria) null);
			JSONArray menuId = new JSONArray();
			if(!dObj.isEmpty()){
				Iterator<Row> it = dObj.getRows("ADSMenu");
				while (it.hasNext()) {					
					Row conRow = it.next();
					menuId.put(conRow.get("MENU_ID"));
				}
			}
		
			JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"));
			Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"),dataModel.getString("CONTAINER_NAME"),0);
			c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),layout.getLong("LAYOUT_ID"),0));
			DataObject dataObj = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
			if(!dataObj.isEmpty()){
				Iterator<Row> it = dataObj.getRows("ADSLayoutContainers");
				while (it.hasNext()) {					
					Row conRow = it.next();
					containerId  =  (Long) conRow.get("CONTAINER_ID");
				}
				DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsMenu", (Criteria) null);
			// If ADSMenu is empty, this loop adds nothing, but update still runs on an unchanged
			// DataObject.
			for(int count =0; count<menuId.length(); count++){
				Row row = new Row("ADSContainerVsMenu");
				row.set("CONTAINER_ID",containerId);
				row.set("MENU_ID", menuId.get(count));
				// PRIORITY_ID takes the same value as MENU_ID, so menus are ordered by their ids.
				// For example, menus 3 and 7 get priorities 3 and 7.
				row.set("PRIORITY_ID", menuId.get(count));
				dO.addRow(row);	
			}				
			CommonUtil.getPersistence().update(dO);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/*It is used to set the tab for container*/
	public static void setTabContainer(JSONObject dataModel)
	{
		try
		{
			Long containerId = 0L;
			JSONObject layout = new Layout().getDataModel(dataModel.getLong("USER_ID"));
			// The starting value of 1 sets a floor, so the new priority is always at least 2.
			Long priorityId = 1l;
				Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_NAME"),dataModel.getString("CONTAINER_NAME"),0);
				c = c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),layout.getLong("LAYOUT_ID"),0));
				DataObject dObj = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
				if(!dObj.isEmpty()){
					Iterator<Row> it = dObj.getRows("ADSLayoutContainers");
					while (it.hasNext()) {					
						Row conRow = it.next();
						containerId  =  (Long) conRow.get("CONTAINER_ID");
					}				
					DataObject dO = CommonUtil.getPersistence().get("ADSTabVsContainer", (Criteria) null);
					// The maximum is taken over every ADSTabVsContainer row, not only the rows of
					// this TAB_ID. For example, existing priorities 2 and 5 give the new row 6,
					// and an empty table gives 2.
					Iterator<Row> it1 = dO.getRows("ADSTabVsContainer");
					while (it1.hasNext()) {					
						Row conRow = it1.next();
						if(priorityId < (Long)conRow.get("PRIORITY_ID") )
							{
							priorityId = (Long)conRow.get("PRIORITY_ID");
							}
					}
					Row row = new Row("ADSTabVsContainer");
					row.set("TAB_ID",dataModel.getLong("TAB_ID"));				
					row.set("CONTAINER_ID",containerId);
					// A new container always starts with COLUMN_LAYOUT 3.
					row.set("COLUMN_LAYOUT",3l);
					row.set("PRIORITY_ID",(priorityId+1l));
					dO.addRow(row);		
					CommonUtil.getPersistence().update(dO);
				}		
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	/**
	 * This deletes the ADSLayoutContainers row with the given CONTAINER_ID. It shares its name
	 * with the action method below, and Java tells the two apart by their parameter lists.
	 */
	public static void removeComponent(Long containerId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),containerId,0);
			CommonUtil.getPersistence().delete(crit);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Each action passes the request and response to the LayoutCustomizationAPI singleton. The
	 * returned string is used as the forward name in this mapping.
	 */
	public ActionForward getComponentsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(LayoutCustomizationAPI.getInstance().getComponentsList(request, response));
	}

	public ActionForward getWidgets(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(LayoutCustomizationAPI.getInstance().getWidgets(request, response));
	}

	public ActionForward addOrUpdateComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(LayoutCustomizationAPI.getInstance().addOrUpdateComponent(request, response));
	}

	public ActionForward removeComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(LayoutCustomizationAPI.getInstance().removeComponent(request, response));
	}

	public ActionForward addTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(LayoutCustomizationAPI.getInstance().addTab(request, response));
	}

	public ActionForward removeTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(LayoutCustomizationAPI.getInstance().removeTab(request, response));
	}

	public ActionForward updateTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		return mapping.findForward(LayoutCustomizationAPI.getInstance().updateTab(request, response));
	}
}

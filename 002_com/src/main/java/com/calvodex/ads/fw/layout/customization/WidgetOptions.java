/*
 * Static helpers over the layout tables that order container durations, find components not yet
 * placed on a layout, clone a layout's containers with their dependent rows, and seed duration and
 * menu rows for a container. The methods load DataObjects through CommonUtil.getPersistence(),
 * read or build Row objects, and write back with add or update. The only shared state is the
 * logger. Exceptions are caught and logged at INFO, so callers get an empty or partly filled
 * result rather than an exception.
 */
package com.calvodex.ads.fw.layout.customization;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ContainerOptions;
import com.calvodex.ads.fw.layout.CustomizationHandler;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.LayoutConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetOptions implements LayoutConstants {
	
	/**
	 * Shared by all methods. Errors are logged at INFO and not rethrown.
	 */
	private static Logger out = Logger.getLogger("ADSLayoutLogger");
	
	/**
	 * The "VALID" and "INVALID" values must already be String[] objects, not JSONArrays. Otherwise
	 * the cast throws, the error is logged, and no row is updated.
	 */
	@SuppressWarnings("unchecked")
	public static void setDurations(JSONObject durations){
		try{
			String[] compDurations = (String[])(String[])durations.get("VALID");
			String[] invalidDurations = (String[])(String[])durations.get("INVALID");
			setDurations(compDurations,invalidDurations);
		}
		catch(Exception e){
			out.log(java.util.logging.Level.INFO,"Error in setting durations method - setDurations");
		}
	}
	
	/**
	 * Priority follows array order: for {"7","3"}, duration row 7 gets PRIORITY_ID 1 and row 3
	 * gets 2. Each row is read and written in its own round trip, so a failure part way stops the
	 * loop but leaves earlier updates stored. A null array throws and is logged.
	 */
	public static void setDurations(String[] compDurations,String[] invalidDurations){
			int compPriority =1;
			try{
			for(int i =0;i < compDurations.length; i++){
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsDuration","UNIQUE_ID" ),compDurations[i],QueryConstants.EQUAL);
			DataObject dataobject =CommonUtil.getPersistence().get("ADSContainerVsDuration", c);
			Row r = dataobject.getFirstRow("ADSContainerVsDuration");
			r.set("PRIORITY_ID", compPriority);
			dataobject.updateRow(r);
			CommonUtil.getPersistence().update(dataobject);
			compPriority++;	
			}
			
			// Invalid durations all get -1, which never matches a valid priority and is left out of
			// the available durations.
			compPriority = -1;
			for(int i=0;i<invalidDurations.length;i++){
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsDuration","UNIQUE_ID" ),invalidDurations[i],QueryConstants.EQUAL);
			DataObject dataobject =CommonUtil.getPersistence().get("ADSContainerVsDuration", c);
			Row r = dataobject.getFirstRow("ADSContainerVsDuration");
			r.set("PRIORITY_ID", compPriority);
			dataobject.updateRow(r);
			CommonUtil.getPersistence().update(dataobject);
			}
			}
			catch(Exception e){
				out.log(java.util.logging.Level.INFO,"Error in setting durations method - setDurations");
			}
	}
	
	/**
	 * Returns {COMP_ID, COMP_DNAME} entries for components of this layout's containers that are
	 * used neither by a tab nor by the RHS, restricted to moduleId and placeHolder. Each step
	 * narrows the criteria for the next query.
	 */
	public static JSONArray getUnusedSubModules(long moduleId, long layoutId, long placeHolder){
		JSONArray subModules = new JSONArray();
		 try{
			 ArrayList<String>  tablesList = new ArrayList<String>(); 
			 tablesList.add("ADSTabVsContainer");
			 tablesList.add("ADSLayoutTabs");
			 // Every table in these joins is joined with a left join.
			 boolean[] isLeftJoins = new boolean[tablesList.size()];
			 Arrays.fill(isLeftJoins, true);
			 Criteria c =new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"),layoutId , QueryConstants.EQUAL);
			 SelectQuery query = QueryConstructor.get(tablesList,isLeftJoins,c);
			 DataObject dataobject = CommonUtil.getPersistence().get(query);
			 Iterator<?> i= dataobject.getRows("ADSTabVsContainer",c);
			 ArrayList<String> usedWidgets = new ArrayList<String>();
			 while(i.hasNext()){
				 Row s = (Row)i.next();
				 // Ids are gathered as strings because they are compared with NOT_EQUAL criteria
				 // below. A null CONTAINER_ID fails the Long unboxing, and the whole method then
				 // returns an empty array.
				 long cId = (Long)s.get("CONTAINER_ID");
				 usedWidgets.add(String.valueOf(cId));
			 }
			 
			 tablesList = new ArrayList<String>(); 
			 tablesList.add("ADSLayoutContainers");
			 tablesList.add("ADSLayoutRHS");
			 isLeftJoins = new boolean[tablesList.size()];
			 Arrays.fill(isLeftJoins, true);
			 Criteria layoutCriteria =new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),layoutId , QueryConstants.EQUAL);
			 query = QueryConstructor.get(tablesList,isLeftJoins,layoutCriteria);
			 dataobject = CommonUtil.getPersistence().get(query);
			 i= dataobject.getRows("ADSLayoutRHS",layoutCriteria);
			 while(i.hasNext()){
				 Row s = (Row)i.next();
				 long cId = (Long)s.get("CONTAINER_ID");
				 usedWidgets.add(String.valueOf(cId));
			 }
			 // Builds an AND chain of exclusions: used ids [5,9] give CONTAINER_ID != 5 AND != 9.
			 // A duplicate id only adds a redundant term. An empty list leaves c null.
			 c = null;
			 for(int j=0;j<usedWidgets.size(); j++){
				 if(c== null)
				 	c =new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),usedWidgets.get(j) , QueryConstants.NOT_EQUAL);
				 else
					 c =c.and(new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),usedWidgets.get(j) , QueryConstants.NOT_EQUAL));
			 }
			 tablesList = new ArrayList<String>(); 
			 tablesList.add("ADSContainerVsComponent");
			 tablesList.add("ADSLayoutContainers");
			 isLeftJoins = new boolean[tablesList.size()];
			 Arrays.fill(isLeftJoins, true);
			 // With no used containers, only the layout filter applies.
			 if(c!=null)
				 c= c.and(layoutCriteria);
			 else 
				 c = layoutCriteria;
			 query = QueryConstructor.get(tablesList,isLeftJoins,c);
			 dataobject = CommonUtil.getPersistence().get(query);
			 i= dataobject.getRows("ADSContainerVsComponent",c);
			 // c is reused to build an OR chain of the free components: ids 12 and 15 give
			 // COMPONENT_ID = 12 OR = 15.
			 c= null;
			 while(i.hasNext()){
				 Row s = (Row)i.next();
				 long compId = (Long)s.get("COMPONENT_ID");
				 if(c == null)
					 c =new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),compId , QueryConstants.EQUAL);
				 else
					 c =c.or(new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),compId , QueryConstants.EQUAL));
			 }
			 // No free component means nothing to look up, so the last query is skipped.
			 if(c == null)
				 return subModules;
			 tablesList = new ArrayList<String>(); 
			 tablesList.add("ADSModuleVsComponent");
			 tablesList.add("ADSContainerVsComponent");
			 isLeftJoins = new boolean[tablesList.size()];
			 Arrays.fill(isLeftJoins, true);
			 query = QueryConstructor.get(tablesList,isLeftJoins,c);
			 dataobject = CommonUtil.getPersistence().get(query);
			 // The module and placeholder filter is applied in memory below, not in the query
			 // criteria.
			 i= dataobject.getRows("ADSModuleVsComponent");
			 while(i.hasNext()){
				 Row s = (Row)i.next();
				 long mId = (Long)s.get("MODULE_ID");
				 // A null placeholder fails unboxing. The exception is caught and the entries
				 // collected so far are returned.
				 long layoutPlaceHolder = (Long)s.get("MODULE_PLACEHOLDER");
				 if(mId==moduleId && layoutPlaceHolder == placeHolder){
					 JSONObject mod = new JSONObject();
					 mod.put("COMP_ID",String.valueOf(s.get("COMPONENT_ID")));
					 mod.put("COMP_DNAME",String.valueOf(s.get("COMPONENT_DISPLAY_NAME")));
					 subModules.put(mod);
				 }
			 }
		 }
		 catch(Exception e){
			 out.log(java.util.logging.Level.INFO,"Error in getting unused sub-modules method - getUnusedSubModules ",e);
		 }
		return subModules;
	}
	@SuppressWarnings("unchecked")
	public static JSONObject getModules(){
		JSONObject modules = new JSONObject();
		try{
		 DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutModules", (Criteria)null);
		 Iterator<?> i= dataobject.getRows("ADSLayoutModules",(Criteria)null);
		 while(i.hasNext()){
			 Row s = (Row)i.next();
			 modules.put(String.valueOf(s.get("MODULE_ID")), (String)s.get("DISPLAY_NAME"));
		 }	
		 
		}
		catch(Exception e){
			 out.log(java.util.logging.Level.INFO,"Error in getting modules method - getModules");
		}
		return modules;
	}	
	
	/**
	 * For each container of the layout, returns its option model including hidden options,
	 * enriched with counts and component details. The key is the component id when isComponent is
	 * true, otherwise the container id.
	 */
	public static JSONObject getDurationDetails(long layoutId , boolean isComponent){

		JSONObject durationDetails = new JSONObject();
		 ContainerOptions cOpt = new ContainerOptions();
		try{
		Criteria c = new Criteria(Column.getColumn("ADSLayoutContainers", "LAYOUT_ID"),layoutId , QueryConstants.EQUAL);	
		DataObject dataobject = CommonUtil.getPersistence().get("ADSLayoutContainers", c);
		Iterator<?> i= dataobject.getRows("ADSLayoutContainers",c);
		while(i.hasNext()){
			Row s = (Row)i.next();
			long cId = (Long)s.get("CONTAINER_ID"); 
			JSONObject optDataModel = cOpt.getDataModelWithHiddenOptions(cId);
			JSONObject constraintDataModel = cOpt.getDataModel(cId);
			// DURATION_COUNT counts the durations of the constrained model.
			// DURATION_COUNT_EXCLUDED is the absolute size difference. With 5 durations including
			// hidden ones and 3 constrained, the result is count 3 and excluded 2.
			optDataModel.put("DURATION_COUNT", constraintDataModel.getJSONObject("DURATION").length());
			int len =optDataModel.getJSONObject("DURATION").length()-constraintDataModel.getJSONObject("DURATION").length();
			if(len <0)
				len = -len;
			optDataModel.put("DURATION_COUNT_EXCLUDED", len);
			optDataModel.put("TYPE_COUNT", optDataModel.getJSONObject("TYPE").length());
			optDataModel.put("COMPONENT_DETAILS", WidgetsHandler.getComponentDetails(cId));
			String compId = WidgetsHandler.getComponentIdForConId(cId);
			// JSONObject.put replaces an existing key, so two containers that resolve to the same
			// component id keep only the later one.
			if(isComponent)
				durationDetails.put(compId,optDataModel);
			else
				durationDetails.put(String.valueOf(cId),optDataModel);
			
		}
		}
		catch(Exception e){
			out.log(java.util.logging.Level.INFO,"Error in getting durations details method - getDurationDetails");
		}
		return durationDetails;
	}
	/**
	 * Same details, keyed by container id.
	 */
	public static JSONObject getDurationDetailsForContainers(long layoutId){
		return getDurationDetails(layoutId,false);
	}
	/**
	 * Same details, keyed by component id.
	 */
	public static JSONObject getDurationDetails(long layoutId){
		return getDurationDetails(layoutId,true);
	}
	/**
	 * Copies each container of definedDataObject into layoutId with its component, menu, type,
	 * duration and RHS rows. It then copies quick links, mapped to the new container ids.
	 * containerDetails maps an old container id to a tab id whose link is moved onto the copy.
	 */
	@SuppressWarnings("unchecked")
	public static DataObject cloneWidgets(long layoutId,DataObject definedDataObject,DataObject clonedDataobject,JSONObject containerDetails){
		try{
			JSONObject newQLCons = new JSONObject();
		 Iterator<?> i= definedDataObject.getRows("ADSLayoutContainers");
		 while(i.hasNext()){
			 Row r = (Row)i.next();
			 long cId = (Long)r.get("CONTAINER_ID");
			 // This sets LAYOUT_ID on the source row itself before the copy is made.
			 r.set("LAYOUT_ID", layoutId);
			 r=	CustomizationHandler.copyRow(r, "ADSLayoutContainers", new String[]{"CONTAINER_ID"});
			 clonedDataobject.addRow(r);
			 // The add persists the new container row together with the dependent rows queued for
			 // the previous container. The new CONTAINER_ID is read only after this. A fresh
			 // DataObject then collects the next rows. The dependent rows of the last container
			 // and all quick-link rows are not written here and stay in the returned object.
			 CommonUtil.getPersistence().add(clonedDataobject);
			 clonedDataobject = CommonUtil.getPersistence().constructDataObject();
			 long newConId = (Long)r.get("CONTAINER_ID");
			 // Old id to new id map, kept for the quick links after the loop.
			 newQLCons.put(String.valueOf(cId), newConId);
			 Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"),cId , QueryConstants.EQUAL);
			 // getRow takes a single component row, so only one component per container is copied.
			 Row row = definedDataObject.getRow("ADSContainerVsComponent", c);
			 row=	CustomizationHandler.copyRow(row, "ADSContainerVsComponent", new String[]{"CONTAINER_ID"});
			 row.set("CONTAINER_ID", newConId);
			 clonedDataobject.addRow(row);
			 
			 c = new Criteria(Column.getColumn("ADSContainerVsMenu", "CONTAINER_ID"),cId , QueryConstants.EQUAL);
			 Iterator<?> dataModel= definedDataObject.getRows("ADSContainerVsMenu",c);
			 while(dataModel.hasNext()){
				 r=(Row)dataModel.next();
				 r=	CustomizationHandler.copyRow(r, "ADSContainerVsMenu", new String[]{"CONTAINER_ID"});
				 r.set("CONTAINER_ID", newConId);
				 clonedDataobject.addRow(r);
			 }
			 
			 c = new Criteria(Column.getColumn("ADSContainerVsType", "CONTAINER_ID"),cId , QueryConstants.EQUAL);
			 dataModel= definedDataObject.getRows("ADSContainerVsType",c);
			 while(dataModel.hasNext()){
				 r=(Row)dataModel.next();
				 r=	CustomizationHandler.copyRow(r, "ADSContainerVsType", new String[]{"CONTAINER_ID","UNIQUE_ID"});
				 r.set("CONTAINER_ID", newConId);
				 clonedDataobject.addRow(r);
			 }
			 c = new Criteria(Column.getColumn("ADSContainerVsDuration", "CONTAINER_ID"),cId , QueryConstants.EQUAL);
			 dataModel= definedDataObject.getRows("ADSContainerVsDuration",c);
			 while(dataModel.hasNext()){
				 r=(Row)dataModel.next();
				 r=	CustomizationHandler.copyRow(r, "ADSContainerVsDuration", new String[]{"CONTAINER_ID","UNIQUE_ID"});
				 r.set("CONTAINER_ID", newConId);
				 clonedDataobject.addRow(r);
			 }
			 c = new Criteria(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"),cId , QueryConstants.EQUAL);
			 dataModel= definedDataObject.getRows("ADSLayoutRHS",c);
			 while(dataModel.hasNext()){
				 r=(Row)dataModel.next();
				 // RHS rows are rebuilt rather than copied: new layout and container, same
				 // PRIORITY_ID.
				 row= new Row("ADSLayoutRHS");
				 row.set("LAYOUT_ID", layoutId);
				 row.set("CONTAINER_ID", newConId);
				 row.set("PRIORITY_ID", r.get("PRIORITY_ID"));
				 clonedDataobject.addRow(row);
			 }
			 // Existing tab links for this container and tab are repointed to the new container
			 // rather than duplicated. They are updated in the database at once.
			 if(containerDetails.has(String.valueOf(cId))){
				 c = new Criteria(Column.getColumn("ADSTabVsContainer", "CONTAINER_ID"),cId , QueryConstants.EQUAL);
				 c = c.and(new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"),containerDetails.getLong(String.valueOf(cId)) , QueryConstants.EQUAL));
				 DataObject newDO = CommonUtil.getPersistence().get("ADSTabVsContainer", c);
				  dataModel= newDO.getRows("ADSTabVsContainer",c);
				  while(dataModel.hasNext()){
					 r = (Row)dataModel.next();
					 r.set("CONTAINER_ID", newConId);
					 newDO.updateRow(r);
				 }
				 CommonUtil.getPersistence().update(newDO);
			 }
		 }
		 // Quick links are handled after the loop because they need the complete id map.
		 i= definedDataObject.getRows("ADSQuickLinks");
		 while(i.hasNext()){
			 Row r = (Row)i.next();
			 
			 Row row = CustomizationHandler.copyRow(r, "ADSQuickLinks", new String[]{"UNIQUE_ID","CONTAINER_ID"});
			 long oldConId = (Long)r.get("CONTAINER_ID");
			 // If a quick link's container was not cloned, get throws. The error is logged, and
			 // the remaining quick links are skipped.
			 row.set("CONTAINER_ID", newQLCons.get(String.valueOf(oldConId)));
			 clonedDataobject.addRow(row);
		 }
		}
		catch(Exception e){
			out.log(java.util.logging.Level.INFO,"",e);
		}
		return clonedDataobject;
	}
	@SuppressWarnings("unchecked")
	public static void setDuration(JSONObject dataModel){
		try{
			Long containerId = dataModel.getLong("CONTAINER_ID");
			DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsDuration",(Criteria)null);
			Row row = new Row("ADSContainerVsDuration");
			row.set("CONTAINER_ID", containerId);
			row.set("DURATION",dataModel.getLong("FIRST_GRAPH_DURATION"));
			row.set("TOOL_TIP_TEXT",dataModel.getString("TOOL_TIP_TEXT"));
			row.set("ONCLICK_FUNC",dataModel.getString("ONCLICK_FUNC"));			
			row.set("PRIORITY_ID",1L);
			dO.addRow(row);
			Row rw= new Row("ADSContainerVsDuration");
			rw.set("CONTAINER_ID", containerId);
			rw.set("DURATION",dataModel.getLong("SECOND_GRAPH_DURATION"));
			rw.set("TOOL_TIP_TEXT",dataModel.getString("TOOL_TIP_TEXT"));
			rw.set("ONCLICK_FUNC",dataModel.getString("ONCLICK_FUNC"));			
			rw.set("PRIORITY_ID",2L);
			dO.addRow(rw);
			CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e){
		out.log(java.util.logging.Level.INFO," ",e);
		}
	}
	@SuppressWarnings("unchecked")
	public static void setMenu(JSONObject dataModel){
		try{
			Long containerId = 0L;
			DataObject dObj = CommonUtil.getPersistence().get("ADSMenu",(Criteria)null);
			JSONArray menuId = new JSONArray(); 
			if(!dObj.isEmpty()){
				Iterator<Row> it= dObj.getRows("ADSMenu");
				while(it.hasNext()){
					Row conRow = it.next();
					menuId.put(conRow.get("MENU_ID"));
				}	
			}
			// A missing CONTAINER_ID throws here, before any write.
			containerId = dataModel.getLong("CONTAINER_ID");
			DataObject dO = CommonUtil.getPersistence().get("ADSContainerVsMenu",(Criteria)null);
			for(int count = 0;count < menuId.length();count++){
				Row row = new Row("ADSContainerVsMenu");
				row.set("CONTAINER_ID", containerId);
				row.set("MENU_ID",menuId.get(count));			
				row.set("PRIORITY_ID",menuId.get(count));
				dO.addRow(row);
			}
			CommonUtil.getPersistence().update(dO);
			}
			catch(Exception e){
			out.log(java.util.logging.Level.INFO," ",e);
			}
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject getUnusedWidgetDetails(JSONObject params,ADSResourceBundle rb){
		JSONObject unUsedWidgets = new JSONObject();
		try{
			JSONArray usedWidgets = new JSONArray(params.getString("USED_WIDGETS"));	
			// The ids are held as Long[] for the NOT_IN criteria.
			Long[] usedList = new Long[usedWidgets.length()];				
			for(int i=0;i<usedWidgets.length();i++)
				usedList[i] = usedWidgets.getLong(i);
			LayoutBean layout = new LayoutBean();
			Long productId=CommonUtil.getProductId();
			Criteria c = new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_PLACEHOLDER"),params.getLong("MODULE_PLACEHOLDER"),QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"),usedList,QueryConstants.NOT_IN));
			DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent",c);
			
			for(Iterator i = dO.getRows("ADSModuleVsComponent",c);i.hasNext();){
				// Each component has its own try, so one failing component is logged and skipped
				// while the others are still returned.
				try{
					Row r = (Row)i.next();
					JSONObject widgetDetails= new JSONObject();
					JSONObject componentDetails= new JSONObject();
					// The stored display name is used as a resource-bundle key, and the localized
					// text is what is returned.
					componentDetails.put("COMPONENT_DISPLAY_NAME",rb.getString(String.valueOf(r.get("COMPONENT_DISPLAY_NAME"))));	
					long cmpId = (Long) r.get("COMPONENT_ID");
					componentDetails.put("COMPONENT_ID",cmpId);	
					componentDetails.put("PRODUCT_ID",productId);	
					// If the lookup fails this is 0, and the container query that follows uses
					// that value.
					long containerId = getContainerId(cmpId);
					Criteria cri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"),containerId , QueryConstants.EQUAL);	
					DataObject dataObj = CommonUtil.getPersistence().get("ADSLayoutContainers",cri);
					Row row = dataObj.getFirstRow("ADSLayoutContainers");
					JSONObject containerDetails= new JSONObject();
					List<String> columns= row.getColumns();
					// Only CONTAINER_NAME is localized. Every other column is copied as stored.
					for(String col :columns){
						if(!col.equals("CONTAINER_NAME"))
							containerDetails.put(col,row.get(col));	
						else
							containerDetails.put(col,rb.getString((String)row.get(col)));
					}
					containerDetails.put("PRODUCT_ID",productId);
					JSONObject conOptions = layout.getContainerOptions(containerId);
					widgetDetails.put("COMPONENTDETAILS", componentDetails);
					widgetDetails.put("CONTAINERDETAILS", containerDetails);
					widgetDetails.put("CONTAINEROPTIONS", conOptions);
					unUsedWidgets.put(String.valueOf(cmpId), widgetDetails);
				}
				catch(Exception exp){
					out.log(java.util.logging.Level.INFO,"",exp);
				}
				}
		}
		catch(Exception e){
			out.log(java.util.logging.Level.INFO," ",e);
		}
		return unUsedWidgets;
	}
	
	/**
	 * Returns the container of the first ADSContainerVsComponent row for the component, or 0 when
	 * the lookup fails.
	 */
	public static long getContainerId(Long componentId){
		long containerId = 0L;
		try{
			Criteria c = new Criteria(Column.getColumn("ADSContainerVsComponent", "COMPONENT_ID"),componentId , QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsComponent",c);
			Row r = dataObj.getFirstRow("ADSContainerVsComponent");
			containerId = (Long)r.get("CONTAINER_ID");
		}
		catch(Exception e){
			out.log(java.util.logging.Level.INFO," ",e);
		}
		return containerId;
	}
}

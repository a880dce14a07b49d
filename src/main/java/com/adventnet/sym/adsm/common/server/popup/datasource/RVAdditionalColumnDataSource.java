/*
 * Prepares the add/remove-columns popup for a report view. It reads the filter id and report id
 * from the request's input parameters. From them it gets the visible attribute ids and an
 * id-to-name map of every attribute the filter allows. It then queries Reports attribute
 * categories for the filter's object ids and groups the allowed attributes by category. It also
 * collects the custom attributes in the first object class's id range. Everything is packed into
 * Properties and handed to the add/remove model's initModel.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupAddRemoveDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class RVAdditionalColumnDataSource extends RVCustomizeColumn {

	public RVAdditionalColumnDataSource() {

	}

	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel) {

		PopupAddRemoveDataModel dataModel = (PopupAddRemoveDataModel) idataModel;

		Integer viewModelId = popupReqParams.getViewModelId();
		try {
			Long loginId = popupReqParams.getLoginId();

			JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			// getInt and getLong throw when a key is missing or not numeric; the catch below then
			// leaves the model uninitialized.
			Integer uniqueId = inputParamsMap.getInt("filterId");
			Long pageID = inputParamsMap.getLong("cvcDataModelId");
			Boolean isUnion = RVUtil.getUnionType(uniqueId);
			Integer reportId = inputParamsMap.getInt("reportId");

			ArrayList newVisibleColumnList = null;
			Hashtable newAvailableColumnList = null;

			ArrayList visibleColumnList = RVColumnUtil.getTotalColumnList(loginId, reportId, uniqueId);
			ArrayList availableColumnList = RVColumnUtil.getAllAttributesForFilter(uniqueId);

			// Visible columns are reduced to their ATTRIB_ID values, in the same order.
			newVisibleColumnList = getVisibleSpecificList(visibleColumnList);
			// Hashtable rejects null keys and values, so an entry without an id or display name
			// throws here.
			newAvailableColumnList = getDataModelSpcificList(availableColumnList);

			ArrayList objectIds = RVUtil.getObjectIdsList(uniqueId);
			DataObject columnsDO = null;
			// The module, object-id and attribute-id conditions are ANDed into one criteria for
			// the AttributeCategories personality query.
			Criteria categoryCriteria = new Criteria(Column.getColumn("ADSMAttributeCategories", "MODULE_NAME"), "Reports", 0);
			categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("ADMPObjects","OBJECT_ID"), objectIds.toArray( ), 8));
			categoryCriteria = categoryCriteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),Integer.valueOf(1256), 1));
			SelectQuery sq = QueryConstructor.getForPersonality("AttributeCategories", categoryCriteria);
			// Categories sort by their PRIORITY first, then mappings within each by their own
			// PRIORITY; getAttribGroupMapList walks rows in this order.
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeCategories", "PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeMappings", "PRIORITY"), true));
			columnsDO = CommonUtil.getPersistence().get(sq);

			ArrayList attribGroupMapList = getAttribGroupMapList(columnsDO, newAvailableColumnList);
			// Custom columns come only from the first object id, so an empty object-id list throws
			// and is caught below.
			ArrayList customCols = getCustomCols((Integer)objectIds.get(0));
			
			// Bundles the inputs the add/remove model reads under these keys; showUpDown is always
			// true here.
			Hashtable inputSpecificDetails = new Hashtable();
			inputSpecificDetails.put("uniqueId", uniqueId);
			inputSpecificDetails.put("showUpDown", true);// No I18N
			inputSpecificDetails.put("columnsDO", columnsDO);// No I18N
			inputSpecificDetails.put("selectedCols", newVisibleColumnList);// No I18N
			inputSpecificDetails.put("attribGroupMapList", attribGroupMapList);// No I18N
			inputSpecificDetails.put("customCols", customCols);// No I18N

			Properties prop = new Properties();
			prop.put("inputSpecificDetails", inputSpecificDetails);
			// These are resource keys for the headings of the two lists, not display text.
			prop.put("availableColumnName", "admp.reports.add_rem_column.text.available_attribs");// No I18N
			prop.put("selectedColumnName", "admp.reports.add_rem_column.text.selected_attribs");// No I18N

			dataModel.initModel(prop);

		}
		catch (Exception ex) {
			ex.printStackTrace();
			// The model is not initialized when any step above fails.
			System.out.println("Exception occurrs while getting input data in AddRemoveColumnModel dataProvider.");
		}
	}

	private ArrayList getVisibleSpecificList(ArrayList aList) {

		ArrayList newList = new ArrayList();

		for (int i = 0; i < aList.size(); i++) {
			HashMap map = (HashMap) aList.get(i);
			Integer id = (Integer) map.get("ATTRIB_ID");
			newList.add(id);
		}
		return newList;
	}

	private Hashtable getDataModelSpcificList(ArrayList aList) {

		Hashtable newList = new Hashtable();

		for (int i = 0; i < aList.size(); i++) {
			HashMap map = (HashMap) aList.get(i);
			String dispName = (String) map.get("ATTRIB_DISP_NAME");
			Integer id = (Integer) map.get("ATTRIB_ID");
			newList.put(id, dispName);
		}
		return newList;
	}

	/**
	 * Returns one Hashtable per category row, holding its id, its name and an attribMapList. The
	 * list holds the category's mapped attributes, found by filtering rows already in columnsDO
	 * without a new query. An attribute missing from the allowed map still adds an empty
	 * Hashtable. For example, if category 5 maps attributes 10 and 11 and only 10 is allowed, the
	 * list is one entry with id 10 and its name, followed by an empty entry.
	 */
	private ArrayList getAttribGroupMapList(DataObject columnsDO, Hashtable	availableColumnList) throws Exception { 		 
		
		ArrayList attribGroupMapList = new ArrayList();
		Iterator categoryIterator = columnsDO.getRows("ADSMAttributeCategories");
		while (categoryIterator.hasNext()) {
			Row r = (Row) categoryIterator.next();
			Hashtable attribGroup = new Hashtable();
			Integer categoryId = (Integer) r.get("CATEGORY_ID");
			attribGroup.put("CATEGORY_ID", categoryId);
			attribGroup.put("CATEGORY_NAME", (String) r.get("CATEGORY_NAME"));
			ArrayList attribMapList = new ArrayList();
			Iterator attributeIterator = columnsDO.getRows("ADSMAttributeMappings",new Criteria(Column.getColumn("ADSMAttributeMappings","CATEGORY_ID"),categoryId, 0));
			while (attributeIterator.hasNext()) {
				Hashtable attribProp = new Hashtable();
				Row row = (Row) attributeIterator.next();
				Integer attribId = (Integer) row.get("ATTRIB_ID");
				if(availableColumnList.get(attribId) != null){
					attribProp.put("ATTRIB_ID", attribId);
					attribProp.put("ATTRIB_DISP_NAME", (String) availableColumnList.get(attribId));				
				}
				attribMapList.add(attribProp);
			}
			attribGroup.put("attribMapList", attribMapList);
			attribGroupMapList.add(attribGroup);
		}
		return attribGroupMapList;
	}
	
	/**
	 * Finds attributes whose id lies between the object class's bounds, joined on ATTRIB_ID with
	 * ADSMCustomIds. It returns each row's id, column name and display name. Any exception returns
	 * the entries collected so far, possibly none.
	 */
	private ArrayList getCustomCols(Integer objectId) {
		
		ArrayList attribDetails = new ArrayList();
		
		try {
			ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
			int gThan = objClass.getStartRange();
			// The lower bound uses the custom-attribute start when one is set. For example, start
			// 1000, custom start 1200 and end 1500 give bounds 1200 and 1500.
			if (objClass.getCustomAttribStartRange() != null) {
				gThan = objClass.getCustomAttribStartRange();
			}
			int lThan = objClass.getEndRange();
			Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),Integer.valueOf(gThan),4);
			crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),Integer.valueOf(lThan),6));
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
			query.addJoin(new Join("ADSMAttributeDetails", "ADSMCustomIds", new String[] { "ATTRIB_ID" }, new String[] {"ATTRIB_ID"}, 2));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));		
			DataObject dataObj =  CommonUtil.getPersistence().get(query);
			
			Iterator ite = dataObj.getRows("ADSMAttributeDetails"); 
			while(ite.hasNext())
			{
				Hashtable customAttribDetails = new Hashtable();
				Row r = (Row)ite.next();
				 // Hashtable rejects nulls, so a row with a null column name or display name
				 // throws and stops the collection.
				 customAttribDetails.put("ATTRIB_ID", (Integer) r.get("ATTRIB_ID"));
				 customAttribDetails.put("ATTRIB_COLUMN_NAME", (String) r.get("ATTRIB_COLUMN_NAME"));
				 customAttribDetails.put("ATTRIB_DISP_NAME", (String) r.get("ATTRIB_DISP_NAME"));			
				 attribDetails.add(customAttribDetails);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return attribDetails;
	}
}

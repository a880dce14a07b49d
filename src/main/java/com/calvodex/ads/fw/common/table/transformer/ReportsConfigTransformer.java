/*
 * Value transformers for report-view configuration: each method reads the current row's values
 * from colMap plus a parameterMap and returns a derived display value. getViewsFields loads one
 * view with its row, column and data fields and collects their field ids. It fetches the matching
 * ADSFields once, then builds a localized label per field in configured order. getCheckedName
 * passes three caller-chosen columns to ReportsUtil for the view name.
 */
package com.calvodex.ads.fw.common.table.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.logtypefields.FieldUnit;
import com.calvodex.ads.fw.common.logtypefields.LogtypeFieldUtil;
import com.calvodex.ads.fw.common.reports.ReportsAggregationTypes;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.table.converter.ConversionConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsConfigTransformer {

	public Object getCheckedName(Object value, Map<Column, Object> colMap, Map<Object, Object> parameterMap) throws Exception {
		// DEFAULT_ARGS must hold at least three columns, read in order as two strings and a
		// Boolean; a shorter array throws ArrayIndexOutOfBoundsException.
		Column[] column=(Column[])parameterMap.get(ConversionConstants.DEFAULT_ARGS);
		return ReportsUtil.getReportsViewName((String)colMap.get(column[0]),(String) colMap.get(column[1]),(Boolean) colMap.get(column[2]));
	}
	
	
	public Object getViewsFields(Object value,Map<Column, Object> colMap,Map<Object, Object> parameterMap) throws Exception{
		Long viewTabId=(Long)colMap.get(Column.getColumn("FwReportsViews", "VIEW_ID"));
		SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("FwReportsViews"));
		ReportsUtil.selectReportsViewsRowsColumns(selectQuery);
		ReportsUtil.selectReportsViewsColColumns(selectQuery);
		ReportsUtil.selectReportsViewsDataColumns(selectQuery);
		// All three joins use the same VIEW_ID key and join type 1, and rows and data fields are
		// sorted by PRIORITY so the labels come out in configured order.
		selectQuery.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[] { "VIEW_ID" }, new String[] { "VIEW_ID" }, 1));
		selectQuery.addJoin(new Join("FwReportsViews", "FwReportsViewsColumns", new String[] { "VIEW_ID" }, new String[] { "VIEW_ID" }, 1));
		selectQuery.addJoin(new Join("FwReportsViews", "FwReportsViewsData", new String[] { "VIEW_ID" }, new String[] { "VIEW_ID" }, 1));
		selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViews", "VIEW_ID"), viewTabId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"), true));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsData", "PRIORITY"), true));

		Locale locale=(Locale)parameterMap.get("conversionLocale");
		DataObject dataObject=(DataObject)DBHandler.getPersistenceObject().get(selectQuery);
		// The set removes duplicate field ids, so a field used in several sections is fetched
		// once, while fieldsList keeps one entry per occurrence.
		HashSet<Long> fieldIds=new HashSet<Long>();
		ArrayList<JSONObject> fieldsList=new ArrayList<JSONObject>();
		if(dataObject.containsTable("FwReportsViewsRows")) {
			Iterator rowItet=dataObject.getRows("FwReportsViewsRows");
			while(rowItet.hasNext()) {
				Row viewsRow=(Row)rowItet.next();
				JSONObject field=new JSONObject();
				field.put("ID",viewsRow.get("FIELD_ID"));
				// org.json drops a key that is put with a null value, so a row without FIELD_UNIT
				// later skips the unit suffix.
				field.put("FIELD_UNIT",viewsRow.get("FIELD_UNIT"));
				if(viewsRow.get("DISPLAY_NAME")!=null) {
					field.put("DISPLAY_NAME",viewsRow.get("DISPLAY_NAME"));
				}
				fieldIds.add((Long)viewsRow.get("FIELD_ID"));
				fieldsList.add(field);
			}
		}
		if(dataObject.containsTable("FwReportsViewsColumns")) {
			// Only one column field is read: the first FwReportsViewsColumns row, taken with no
			// criteria.
			Row colRow=dataObject.getRow("FwReportsViewsColumns", (Criteria) null);
			JSONObject field=new JSONObject();
			field.put("ID",colRow.get("FIELD_ID"));
			field.put("FIELD_UNIT",colRow.get("FIELD_UNIT"));
			fieldIds.add((Long)colRow.get("FIELD_ID"));
			fieldsList.add(field);
		}
		if(dataObject.containsTable("FwReportsViewsData")) {
			Iterator dataItet=dataObject.getRows("FwReportsViewsData");
			while(dataItet.hasNext()) {
				Row viewsDataRow=(Row)dataItet.next();
				JSONObject field=new JSONObject();
				field.put("ID",viewsDataRow.get("FIELD_ID"));
				// AGG_TYPE is set only here, which sends data fields to the aggregate branch
				// below; a null DISPLAY_NAME leaves that key absent.
				field.put("AGG_TYPE",viewsDataRow.get("TYPE"));
				field.put("DISPLAY_NAME", viewsDataRow.get("DISPLAY_NAME"));
				fieldIds.add((Long)viewsDataRow.get("FIELD_ID"));
				fieldsList.add(field);
			}
		}
		// Comparator 8 with an id array loads every needed ADSFields row, together with the type
		// rows used below, in one query.
		DataObject adsFieldsDobj=LogtypeFieldUtil.getFieldsDO(null,new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldIds.toArray(), 8));
		JSONArray resJArr=new JSONArray();
		ADSResourceBundle i18n=I18N.getInstance().getBundle(locale);
		HashMap<String, ReportsAggregationTypes> aggTypes=ReportsAggregationTypes.getAllAggregationTypes();
		for(Object fieldObject:fieldsList) {
			JSONObject resJObj=new JSONObject();
			JSONObject fieldJson=(JSONObject)fieldObject;
			Long key=fieldJson.getLong("ID");

			if(!fieldJson.has("AGG_TYPE")) {
				Row adsField=adsFieldsDobj.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), key, 0));
				String  dispName; 
				// An explicit name is treated as an i18n key; otherwise predefined fields localize
				// NAME and custom fields use the stored DISPLAY_NAME as is.
				if(fieldJson.has("DISPLAY_NAME")){	
					dispName= i18n.getString(fieldJson.getString("DISPLAY_NAME"));
				}
				else {
					String fieldName=(String)adsField.get("NAME");
					String displayName=(String)adsField.get("DISPLAY_NAME");
					boolean isPredefinedField=(boolean)adsField.get("IS_PREDEFINED");
					if(isPredefinedField) {
						dispName= i18n.getString(fieldName);
					}
					else {
						dispName= displayName;
					}
				}
				if(fieldJson.has("FIELD_UNIT")) {
					// The unit suffix depends on the field's type. For example, a custom field
					// named Bytes whose unit's display key localizes as KB gives "Bytes (KB)"; an
					// unknown unit adds nothing.
					String fieldType=(String)adsFieldsDobj.getRow("ADSFieldTypes", adsField).get("FIELD_TYPE");
					FieldUnit fUnit=LogtypeFieldUtil.getFieldUnit(fieldType,(String) fieldJson.get("FIELD_UNIT"));
					if(fUnit!=null){
						dispName +=" (" +  i18n.getString(fUnit.getDisplayName()) + ")" ;
					}
				}
				resJObj.put("KEY", dispName);
			}else {
				String aggType=fieldJson.getString("AGG_TYPE");
				Row adsField=adsFieldsDobj.getRow("ADSFields", new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), key, 0));
				// optString returns an empty string when no name was stored, which selects the
				// default label plus the localized aggregation name in parentheses; a custom name
				// is localized alone, with no aggregation suffix.
				String dataFieldDisplayName = fieldJson.optString("DISPLAY_NAME");
				if(dataFieldDisplayName.isEmpty()){
					if((boolean)adsField.get("IS_PREDEFINED")){
						dataFieldDisplayName = i18n.getString(String.valueOf(adsField.get("NAME")));
					}
					else{
						dataFieldDisplayName =String.valueOf(adsField.get("DISPLAY_NAME"));
					}
					if(aggTypes != null && aggTypes.containsKey(aggType)){
						dataFieldDisplayName += " ("+i18n.getString(aggTypes.get(aggType).getDisplayName())+")";
					}
				}
				else{
					dataFieldDisplayName = i18n.getString(dataFieldDisplayName);
				}
				resJObj.put("KEY", dataFieldDisplayName);
			}
			// Each result is an object with a single KEY label, in the same order as fieldsList.
			resJArr.put(resJObj);
		}
		return resJArr;
	}

}

/*
 * Builds the list of category descriptors that a UI table shows, for the table whose
 * ADSUITableDetails NAME matches the given name. One query joins the category band rows to their
 * filter and table detail rows, keeps only the matching table and sorts by ORDER. Each category
 * row is then turned into one JSON object, and the value shown to the user is localized through
 * the resource bundle. On any failure the array built so far is returned, so a caller never sees
 * an exception.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides various add-on structure table data for the UI.
 * 
 */
public class ADSUITableAddOnStructureProvider {
	
	/**
	 * This returns the UI Table Category details
	 * 
	 * @param tableName String object representing the table name
	 * 
	 * @return JSONArray object representing an array of category details
	 */
	public static JSONArray getCategoryStructure(String tableName){
		
		JSONArray resultArray = new JSONArray();
		String categoryTable = "ADSUITableCategoriesBand";
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(categoryTable));
		selectQuery.addSelectColumn(new Column(null, "*"));
		// Both joins are inner joins, so a category row appears only when its filter row and that
		// filter's table detail row both exist.
		selectQuery.addJoin(new Join(categoryTable,"ADSUITableFilters", new String[]{"TABLE_FILTER_ID"},new String[]{"TABLE_FILTER_ID"},Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ADSUITableFilters","ADSUITableDetails", new String[]{"TABLE_ID"},new String[]{"TABLEID"},Join.INNER_JOIN));
		selectQuery.setCriteria(new Criteria(new Column("ADSUITableDetails","NAME"), tableName, QueryConstants.EQUAL));
		// The true flag sorts ascending, so a category with ORDER 1 comes before one with ORDER 2.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn(categoryTable,"ORDER"),true));
		try {
			Persistence persistence = CommonUtil.getPersistence();
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			DataObject doo = persistence.get(selectQuery);
			// Only rows of the category table are read, although the DataObject also holds the
			// joined filter and detail rows.
			Iterator it = doo.getRows(categoryTable);
			while(it.hasNext()) {
				Row row = (Row)it.next();
				JSONObject tempObj = new JSONObject();
				tempObj.put("key" ,row.get("CATEGORY_NAME"));
				tempObj.put("title" ,row.get("DISPLAY_NAME").toString());
				// DISPLAY_NAME is used as the resource bundle key, so "title" keeps the raw key
				// and "value" holds the localized text.
				tempObj.put("value" ,rb.getString(row.get("DISPLAY_NAME").toString()));
				tempObj.put("class" ,row.get("ICON_CLASS").toString());
				tempObj.put("component" ,row.get("UI_COMPONENT").toString());
				tempObj.put("req_url", row.get("REQUEST_URL").toString());
				tempObj.put("req_param", row.get("REQUEST_PARAMETERS").toString());
				tempObj.put("action", row.get("ON_CLICK_FUNCTION").toString());
				tempObj.put("count",-1l);
				tempObj.put("isSelected", false);
				resultArray.put(tempObj);
			}
			
		} catch (Exception e) {
			// If the query fails, the array is empty. If a row fails part way, for example through
			// a null column that toString cannot handle, the array keeps only the rows added
			// before it.
			e.printStackTrace();
		}
		return resultArray;
	}

}

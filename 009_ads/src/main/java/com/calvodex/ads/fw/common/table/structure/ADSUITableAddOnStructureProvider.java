/*
 * Builds the list of category band entries for one named UI table as a JSON array, with display
 * text localized for the given locale. A single query reads ADSUITableCategoriesBand joined to its
 * filter, the table details and the view mapping, ordered by the ORDER column. Each category row
 * becomes one JSON object, and a matching mapping row, if found, adds its view id. On any
 * exception the stack trace is printed and whatever was added so far is returned, so callers may
 * get an empty or partial array.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSUITableAddOnStructureProvider {


    public static JSONArray getCategoryStructure(String tableName, Locale locale){

        JSONArray resultArray = new JSONArray();

        String categoryTable = "ADSUITableCategoriesBand";

        SelectQuery selectQuery= new SelectQueryImpl(Table.getTable(categoryTable));
        selectQuery.addSelectColumn(new Column(null,"*"));
        // Categories reach the table name only through their filter: the band links to
        // ADSUITableFilters by TABLE_FILTER_ID, and the filter links to ADSUITableDetails by
        // TABLE_ID against TABLEID.
        selectQuery.addJoin(new Join(categoryTable,"ADSUITableFilters",new String[]{"TABLE_FILTER_ID"},new String[]{"TABLE_FILTER_ID"}, 2));
        selectQuery.addJoin(new Join(categoryTable,"ADSUITableViewsVsCategoriesBand",new String[]{"CATEGORY_BAND_ID"},new String[]{"CATEGORY_BAND_ID"}, 1));

        selectQuery.addJoin(new Join("ADSUITableFilters","ADSUITableDetails",new String[]{"TABLE_ID"},new String[]{"TABLEID"}, 2));
        selectQuery.setCriteria(new Criteria(new Column("ADSUITableDetails","NAME"),tableName,0));

        selectQuery.addSortColumn(new SortColumn(Column.getColumn(categoryTable,"ORDER"),true));

        try {
            Persistence persistence = CommonUtil.getPersistence();

            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);

            // One fetch brings both category and mapping rows, so the per-category mapping lookup
            // below runs against this DataObject in memory rather than issuing more queries.
            DataObject doo=persistence.get(selectQuery);

            Iterator it = doo.getRows(categoryTable);
            while(it.hasNext()){
                Row row = (Row) it.next();
                JSONObject tempObj = new JSONObject();

                tempObj.put("key",row.get("CATEGORY_NAME"));
                // If any of these columns is null, toString throws, the outer catch ends the loop,
                // and only categories added before that row are returned.
                tempObj.put("title", row.get("DISPLAY_NAME").toString());
                // title keeps the raw DISPLAY_NAME key, while value holds its translation from the
                // locale's bundle.
                tempObj.put("value",rb.getString(row.get("DISPLAY_NAME").toString()));
                tempObj.put("class", row.get("ICON_CLASS").toString());
                tempObj.put("component", row.get("UI_COMPONENT").toString());
                tempObj.put("req_url", row.get("REQUEST_URL").toString());
                tempObj.put("req_param", row.get("REQUEST_PARAMETERS").toString());
                tempObj.put("action", row.get("ON_CLICK_FUNCTION").toString());
                // Fixed initial values; nothing in this method computes a count or a selection.
                tempObj.put("count", -1L);
                tempObj.put("isSelected", false);

                // Finds the mapping row for this category's CATEGORY_BAND_ID among the fetched
                // rows; with no match mapped_view_id is simply left out of the object.
                Criteria criteria = new Criteria(Column.getColumn("ADSUITableViewsVsCategoriesBand","CATEGORY_BAND_ID"),row.get("CATEGORY_BAND_ID"),0);
                Row mapRow = doo.getRow("ADSUITableViewsVsCategoriesBand",criteria);
                if(mapRow != null){
                    tempObj.put("mapped_view_id",mapRow.get("VIEW_ID"));
                }

                resultArray.put(tempObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultArray;
    }

}

/*
 * Builds the category band list for one table name from a single query. ADSUITableCategoriesBand
 * rows are joined to their filter and table details so they can be matched by table NAME, an
 * optional view mapping is joined in, and the rows are sorted by ORDER. Each band row becomes a
 * JSON object holding its raw DISPLAY_NAME key, the localized text for that key, its UI settings
 * and any mapped view id. Failures are logged rather than thrown, so callers get whatever was
 * built before the failure, which may be an empty array.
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
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSUITableAddOnStructureProvider {
    private static final Logger LOGGER = Logger.getLogger(ADSUITableAddOnStructureProvider.class.getName());

    public static JSONArray getCategoryStructure(String tableName, Locale locale) {
        JSONArray resultArray = new JSONArray();
        String categoryTable = "ADSUITableCategoriesBand";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(categoryTable));
        // Selecting every column keeps the rows of all joined tables in the DataObject, and the
        // mapping lookup below relies on this.
        selectQuery.addSelectColumn(new Column(null, "*"));
        // Inner joins drop bands that have no filter or table details row, while the left join
        // keeps bands that have no mapped view.
        selectQuery.addJoin(new Join(categoryTable, "ADSUITableFilters", new String[]{"TABLE_FILTER_ID"}, new String[]{"TABLE_FILTER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join(categoryTable, "ADSUITableViewsVsCategoriesBand", new String[]{"CATEGORY_BAND_ID"}, new String[]{"CATEGORY_BAND_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSUITableFilters", "ADSUITableDetails", new String[]{"TABLE_ID"}, new String[]{"TABLEID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(new Column("ADSUITableDetails", "NAME"), tableName, QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn(categoryTable, "ORDER"), true));
        DataObject dataObject;
        try {
            Persistence persistence = CommonUtil.getPersistence();
            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
            dataObject = persistence.get(selectQuery);
            Iterator it = dataObject.getRows(categoryTable);
            while(it.hasNext()){
                Row row = (Row) it.next();
                JSONObject tempObj = new JSONObject();
                tempObj.put("key", row.get("CATEGORY_NAME"));
                // toString on a null column value throws. That ends the loop in the catch below,
                // and only the bands already added are returned.
                tempObj.put("title", row.get("DISPLAY_NAME").toString());
                // title keeps the bundle key, while value holds its text in the requested locale.
                tempObj.put("value", rb.getString(row.get("DISPLAY_NAME").toString()));
                tempObj.put("class", row.get("ICON_CLASS").toString());
                tempObj.put("component", row.get("UI_COMPONENT").toString());
                tempObj.put("req_url", row.get("REQUEST_URL").toString());
                tempObj.put("req_param", row.get("REQUEST_PARAMETERS").toString());
                tempObj.put("action", row.get("ON_CLICK_FUNCTION").toString());
                // count and isSelected are fixed starting values and are not read from the
                // database.
                tempObj.put("count", -1L);
                tempObj.put("isSelected",false);
                Criteria criteria = new Criteria(Column.getColumn("ADSUITableViewsVsCategoriesBand","CATEGORY_BAND_ID"),row.get("CATEGORY_BAND_ID"),QueryConstants.EQUAL);
                // The mapping row is found in the DataObject already fetched, so no further query
                // runs per band, and at most one VIEW_ID is reported.
                Row mapRow = dataObject.getRow("ADSUITableViewsVsCategoriesBand",criteria);
                // Bands with no mapping omit mapped_view_id rather than holding null.
                if(mapRow != null){
                    tempObj.put("mapped_view_id", mapRow.get("VIEW_ID"));
                }
                resultArray.put(tempObj);
            }
        } catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting Category Structure", e);
        }
        return resultArray;
    }
}

/*
 * Builds the list of quick links configured for a dashboard container. getDataModel joins
 * ADMPQuickLinks with ADMPQuickLinksMapping, filters on the container id, orders by the mapping's
 * PRIORITY_ID and turns each row into a JSON link. It stores the resulting array under the
 * container id as text, beside an IS_EMBER flag. generate then either flattens every stored array
 * into one list for dashboard/layout-quicklinks, localizing display names when a bundle is passed,
 * or returns the model without the flag. isDataAvailable becomes true only after getDataModel
 * finds at least one link.
 */
package com.adventnet.sym.adsm.common.webclient.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.layout.ComponentGenerator;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPQuickLinksDataProvider implements ComponentDataProvider, ComponentGenerator {

    /**
     * True only once a getDataModel call on this instance has produced at least one link.
     */
    private boolean isDataAvailable = false;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject dataModel = new JSONObject();
        try {
            Long containerId = params.getLong("containerId");
            JSONArray links = new JSONArray();

            SelectQuery contQuery = new SelectQueryImpl(Table.getTable("ADMPQuickLinks"));
            // The mapping table supplies both the container filter and the sort column, while only
            // ADMPQuickLinks columns are selected and read back.
            contQuery.addJoin(new Join("ADMPQuickLinks", "ADMPQuickLinksMapping", new String[]{"QUICK_LINK_ID"}, new String[]{"QUICK_LINK_ID"}, 1));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "QUICK_LINK_ID"));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "ACTION_ID"));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "DISPLAY_NAME"));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "URL"));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "ROUTE_NAME"));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "ROUTE_PARAMS"));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "STYLES"));
            contQuery.addSelectColumn(Column.getColumn("ADMPQuickLinks", "IS_MORE_LINK"));

            contQuery.setCriteria(new Criteria(Column.getColumn("ADMPQuickLinksMapping", "CONTAINER_ID"), containerId, 0));
            contQuery.addSortColumn(new SortColumn("ADMPQuickLinksMapping", "PRIORITY_ID", true));
            DataObject qlDO = CommonUtil.getPersistence().get(contQuery);
            Iterator it = qlDO.getRows("ADMPQuickLinks");
            Row row;
            while (it.hasNext()) {
                JSONObject linkDetails = new JSONObject();
                row = (Row) it.next();
                row.getColumns();
                linkDetails.put("UNIQUE_ID", row.get("QUICK_LINK_ID"));
                linkDetails.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                // Action 71 is a promotion link opened in a new tab
                if (((Long) row.get("ACTION_ID")).compareTo(71L) != 0) {
                    linkDetails.put("URL", row.get("URL"));
                } else {
                    linkDetails.put("PROMOTION_URL", row.get("URL"));
                    linkDetails.put("TARGET", "_blank");
                }
                // Route fields are copied only when ROUTE_NAME is set, so ROUTE_PARAMS is dropped
                // for links without a route.
                if (row.get("ROUTE_NAME") != null) {
                    linkDetails.put("ROUTE_NAME", row.get("ROUTE_NAME"));
                    linkDetails.put("ROUTE_PARAMS", row.get("ROUTE_PARAMS"));
                }

                linkDetails.put("STYLES", row.get("STYLES"));
                linkDetails.put("IS_MORE_LINK", (Boolean) row.get("IS_MORE_LINK"));
                links.put(linkDetails);
            }

            // The array is keyed by the container id as a string; for example, container 12 gives
            // {"12": [...], "IS_EMBER": false}. An exception before this point returns an empty
            // object.
            dataModel.put(Long.toString(containerId), links);
            dataModel.put("IS_EMBER", params.optBoolean("IS_EMBER", false));

            if (links.length() != 0) {
                isDataAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModel;
    }

    @Override
    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
        JSONObject componentDetails = null;
        if (dataModel.optBoolean("IS_EMBER", false)) {
            componentDetails = new JSONObject();
            componentDetails.put("NAME", "dashboard/layout-quicklinks");
            componentDetails.put("responseType", "JSON");
            // The flag is removed before the loop so that every remaining key holds a link array;
            // if it were left in, its Boolean value would fail the JSONArray cast.
            dataModel.remove("IS_EMBER");
            JSONArray data = new JSONArray();

            for (Iterator<String> iterator = dataModel.keys(); iterator.hasNext();) {
                JSONArray links = (JSONArray) dataModel.get(iterator.next());
                for (int i = 0; i < links.length(); i++) {
                    JSONObject link = (JSONObject) links.get(i);
                    // Only the first bundle is used, and DISPLAY_NAME is treated as a resource
                    // key; the non-Ember branch returns the names untranslated.
                    if (rb.length != 0) {
                        link.put("DISPLAY_NAME", rb[0].getString(link.getString("DISPLAY_NAME")));
                    }
                    if (link.has("IS_INTEGRATED")) {
                        // org.json's put with a null value removes the key, so a link without a
                        // URL ends up with no PRODUCT_URL.
                        link.put("PRODUCT_URL", link.has("URL") ? link.getString("URL") : null);
                    }
                    // Links are appended in key order and then array order into one flat DATA
                    // array. They are the same objects held in the model, so the localized names
                    // are written back into it too.
                    data.put(link);
                }
            }
            componentDetails.put("DATA", data);
        } else {
            dataModel.remove("IS_EMBER");
            componentDetails = dataModel;
        }
        return componentDetails;
    }

}

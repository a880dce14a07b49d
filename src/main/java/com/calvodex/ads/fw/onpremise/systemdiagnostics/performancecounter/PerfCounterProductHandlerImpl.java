/*
 * Default product handler: the schedule check always returns true, and the order, width and alert
 * hooks always return null. getCurrentAttrGraphJSON replaces SYSTEM_PERCENT_USED with gauge
 * parameters from GenericHandlerUtil. convertTrendAttrToGraphJSON relabels and colours each trend
 * series and then asks GenericHandlerUtil for column chart data.
 */
package com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.GenericHandlerUtil;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.PerfCounterConstants.FWPCCATEGORIES;
import com.calvodex.ads.fw.onpremise.systemdiagnostics.performancecounter.util.PerfCounterUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.GenericConstants.CHART_DATA;
import static com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.GenericConstants.COLOR;
import static com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.GenericConstants.NAME;
import static com.calvodex.ads.fw.onpremise.systemdiagnostics.constants.PerfCounterConstants.SYSTEM_USAGE;

public class PerfCounterProductHandlerImpl implements PerfCounterProductHandler
{
    private static final Logger LOGGER = Logger.getLogger(PerfCounterProductHandlerImpl.class.getName());

    @Override
    public boolean checkIfScheduleAllowed(long configCategoryId)
    {
        return true;
    }

    @Override
    public String[] getCategoryOrder()
    {
        return null;
    }

    @Override
    public String getCategoryWidth(String attrName)
    {
        return null;
    }

    @Override
    public JSONObject getAlertJson(String catName)
    {
        return null;
    }

    @Override
    public JSONObject getCurrentAttrGraphJSON(JSONObject currDetails)
    {
        // isNull is true both for a missing key and for JSONObject.NULL, so either case leaves
        // currDetails unchanged. Otherwise the same object is changed in place and returned.
        if (!currDetails.isNull("SYSTEM_PERCENT_USED"))//gauge chart data
        {
            currDetails.put("GRAPH_DATA", GenericHandlerUtil.getGaugeParams(currDetails.getInt("SYSTEM_PERCENT_USED"), 170, -40, -35));
            currDetails.remove("SYSTEM_PERCENT_USED");
        }
        return currDetails;
    }
    @Override
    public JSONObject convertTrendAttrToGraphJSON(final JSONArray trend, final String attributeName) {
        final JSONObject pcDetails = new JSONObject();
        // There are 17 colours, and the index is taken modulo the length, so the series at index
        // 17 gets the first colour again.
        final JSONArray defaultColors = new JSONArray().put("#0091CC").put("#00D0A1").put("#ED3DBB").put("#AA24F1").put("#FFB738").put("#08AC3F").put("#DB3E45").put("#A5D8FC").put("#00CCE9").put("#FFA412").put("#816EC2").put("#D300ED").put("#FF49CE").put("#1DCB92").put("#F3C100").put("#8B5158").put("#484848");
        JSONObject arrVal;
        String name;
        try {
            // One category DataObject is fetched before the loop, and each series name is then
            // looked up among its rows.
            DataObject doo = PerfCounterUtil.getCategoryDOWithCri(attributeName);
            for (int index = 0; index < trend.length(); index++) {
                arrVal = trend.getJSONObject(index);
                Criteria criteria = new Criteria(Column.getColumn(FWPCCATEGORIES.TABLE, FWPCCATEGORIES.CATEGORY_NAME), arrVal.getString(NAME), 0);
                name = (String) doo.getRow(FWPCCATEGORIES.TABLE, criteria).get(FWPCCATEGORIES.CATEGORY_DESCRIPTION);
                // The check runs on the original name, before the next step overwrites NAME with
                // translated text, so the two steps cannot swap.
                if (arrVal.getString(NAME).equals(SYSTEM_USAGE)) {
                    arrVal.put("type", "spline");
                }
                arrVal.put(NAME, I18N.getInstance().getBundle().getString(name));
                arrVal.put(COLOR, defaultColors.get(index % defaultColors.length()));
            }
            JSONArray categories = GenericHandlerUtil.getChartCategories(trend, true);
            pcDetails.put(CHART_DATA, GenericHandlerUtil.getGraphData(trend, categories, "column",attributeName));
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception during convertTrendDataToGraphJSON: {0}", new Object[]{ex.getMessage()});
        }
        return pcDetails;
    }
}

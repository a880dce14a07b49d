/*
 * Builds the quick-link data for one dashboard container. Each ADSQuickLinks row whose
 * CONTAINER_ID matches the containerId parameter becomes a JSON object of its columns, and the
 * array of these objects is returned under the container id as a string key.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLinksDataProvider implements ComponentDataProvider{

    /**
     * Set to true once a call finds any link and never reset, so it reflects every call made on
     * this instance so far.
     */
    private boolean isDataAvailable = false;
    
    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject dataModel = new JSONObject();
        try 
        {
            Long containerId = params.getLong("containerId");
            JSONArray links = new JSONArray();
            // 0 is the "equal" comparator
            Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSQuickLinks", c);
            Iterator it = dO.getRows("ADSQuickLinks");
            while(it.hasNext())
            {
                JSONObject linkDetails = new JSONObject();
                Row graphRow = (Row)it.next();
                List<String> columns = graphRow.getColumns();
                for(String col : columns)
                {
                    // org.json drops a key whose value is null, so a row with no PRODUCT_ID value
                    // skips the URL rewrite below.
                    linkDetails.put(col, graphRow.get(col));
                }
                if(linkDetails.has("PRODUCT_ID"))
                {
                    String productURL = CommonUtil.getProductURL((Long)linkDetails.get("PRODUCT_ID"));
                    // The stored URL is prefixed with the URL returned for the owning product.
                    linkDetails.put("URL", productURL + (String)linkDetails.get("URL"));
                }
                links.put(linkDetails);
            }
            // The model is filled only after all rows are read, so an exception anywhere leaves it
            // empty.
            dataModel.put(Long.toString(containerId), links);
            if(links.length()!=0)
                isDataAvailable = true;
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        return dataModel;

    }
    
}

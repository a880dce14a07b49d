/*
 * Builds the quick links model for one container. It loads the container's ADSQuickLinks rows
 * joined with ADSProducts and ADSProductDetails and turns each row into a JSON object. For a link
 * whose product is integrated, it puts the product's base address in front of the stored URL. The
 * links array is returned under the container id as a string key, with an IS_EMBER flag beside it.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.layout.ComponentDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLinksDataProvider implements ComponentDataProvider {
    private static final Logger LOGGER = Logger.getLogger(QuickLinksDataProvider.class.getName());
    /**
     * Starts false and becomes true after any call that finds at least one link. It is never set
     * back to false.
     */
    private boolean isDataAvailable = false;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject componentDetails) {
        JSONObject quickLinkJSON = new JSONObject();
        try {
            Long containerId = componentDetails.getLong("containerId");
            JSONArray linksJSONArray = new JSONArray();
            Criteria c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, 0);
            List<String> tableNames = new ArrayList<>();
            tableNames.add("ADSQuickLinks");
            tableNames.add("ADSProducts");
            tableNames.add("ADSProductDetails");
            boolean[] joins = new boolean[tableNames.size()];
            Arrays.fill(joins, true);
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableNames, joins, c));
            Iterator it = dO.getRows("ADSQuickLinks");
            while (it.hasNext()) {
                JSONObject linkJSON = new JSONObject();
                Row graphRow = (Row) it.next();
                List<String> colName = graphRow.getColumns();
                for (String col : colName) {
                    // The stored URL is held back here. Below it is appended to the product's base
                    // address, and links of products that are not integrated get no URL key at
                    // all.
                    if (!col.equalsIgnoreCase("URL")) {
                        linkJSON.put(col, graphRow.get(col));
                    }
                }
                boolean isIntegrated = false;
                c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), linkJSON.get("PRODUCT_ID"), 0);
                // Product details are read with a separate query on the link's PRODUCT_ID. When
                // none exist, the link keeps only its own columns, without URL, PRODUCT_NAME or
                // IS_INTEGRATED.
                DataObject productDetailDO = CommonUtil.getPersistence().get("ADSProductDetails", c);
                if (!productDetailDO.isEmpty()) {
                    Row productDetailRow = productDetailDO.getRow("ADSProductDetails");
                    isIntegrated = (Boolean) productDetailRow.get("IS_INTEGRATED");
                    if (isIntegrated) {
                        String protocol = (String) productDetailRow.get("PROTOCOL");
                        String host = (String) productDetailRow.get("HOST");
                        int port = (Integer) productDetailRow.get("PORT");
                        String context = (String) productDetailRow.get("CONTEXT");

                        // The stored URL is appended directly, with nothing added between, to the
                        // base address built from protocol, host, port and context.
                        StringBuilder productURL = CommonUtil.constructURL(protocol, host, port, context);
                        productURL.append((String) graphRow.get("URL"));
                        linkJSON.put("URL", productURL.toString());
                    }
                    // The product name comes from the ADSProducts rows already fetched by the
                    // joined query, matched on the product id.
                    Row productRow = dO.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productDetailRow.get("PRODUCT_ID"), 0));
                    linkJSON.put("PRODUCT_NAME",(String) productRow.get("PRODUCT_NAME"));
                    linkJSON.put("IS_INTEGRATED", isIntegrated);
                }
                linksJSONArray.put(linkJSON);
            }
            // Example: container 7 with two links gives {"7":[link, link], "IS_EMBER":false} when
            // the component details carry no IS_EMBER.
            quickLinkJSON.put(Long.toString(containerId), linksJSONArray);
            if (linksJSONArray.length() != 0) {
                isDataAvailable = true;
            }
            quickLinkJSON.put("IS_EMBER", componentDetails.has("IS_EMBER") ? componentDetails.getBoolean("IS_EMBER") : false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occured at QuickLinksDataProvider : ", ex);
        }
        // On an exception, the partly built object is returned, possibly empty, and the error is
        // only logged.
        return quickLinkJSON;
    }
}

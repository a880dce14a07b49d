/*
 * Builds the quick-link data model for one dashboard container. It reads the container's
 * ADSQuickLinks rows, left-joined to the product tables, and copies every column of each link into
 * a JSON object. When the link's product has an ADSProductDetails row, it replaces URL with an
 * absolute address built from that row and adds the product name and integration flag. The links
 * are stored as a JSON array keyed by the container id. isDataAvailable is set inside
 * getDataModel, so it means something only after getDataModel has run on the same instance.
 */
package com.calvodex.ads.fw.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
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

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Becomes true once a getDataModel call finds at least one link; nothing in this class sets it
     * back to false.
     */
    private boolean isDataAvailable = false;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        // The only put into this object comes after the whole loop, so any exception leaves it
        // empty when it is returned.
        JSONObject dataModel = new JSONObject();
        JSONObject conf = new JSONObject();
        Criteria c;
        try {
            // A missing or non-numeric containerId throws here and ends in the catch below with an
            // empty model.
            Long containerId = params.getLong("containerId");
            JSONArray links = new JSONArray();
            c = new Criteria(Column.getColumn("ADSQuickLinks", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSQuickLinks");
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // All three tables are left-joined, so a link with no matching product rows is still
            // returned.
            boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
            // One query fetches the links together with their joined ADSProducts rows, which are
            // looked up again by PRODUCT_ID when PRODUCT_NAME is filled in.
            DataObject dO = CommonUtil.getPersistence().get(QueryConstructor.get(tableList, isLeftJoins, c));
            Iterator it = dO.getRows("ADSQuickLinks");
            while(it.hasNext()){
                JSONObject linkDetails = new JSONObject();
                Row graphRow = (Row)it.next();
                List<String> columns = graphRow.getColumns();
                // Every column is copied under its own name, so the JSON keys are the table's
                // column names, including the PRODUCT_ID and URL read below.
                for (String col : columns) {
                    linkDetails.put(col,graphRow.get(col));
                }
                boolean isIntegrated = false;
                // c is reused for a separate per-link query on ADSProductDetails, keyed by the
                // PRODUCT_ID just copied from the link row.
                c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),linkDetails.get("PRODUCT_ID"), QueryConstants.EQUAL);
                DataObject productDetailDO= CommonUtil.getPersistence().get("ADSProductDetails",c);
                    // A link whose product has no details row keeps its stored URL, gets
                    // IS_INTEGRATED false and gets no PRODUCT_NAME.
                    if(!productDetailDO.isEmpty()){
                        Row productDetailRow = productDetailDO.getRow("ADSProductDetails");
                        String protocol = (String)productDetailRow.get("PROTOCOL");
                        String host = (String)productDetailRow.get("HOST");
                        int port = (int)productDetailRow.get("PORT");
                        String context = (String)productDetailRow.get("CONTEXT");
                        isIntegrated = (boolean)productDetailRow.get("IS_INTEGRATED");
                        // The link's stored URL is appended to the base built from protocol, host,
                        // port and context, so it acts as a path under the product's context.
                        StringBuilder productURL = CommonUtil.constructURL(protocol, host, port, context);
                        productURL.append((String)graphRow.get("URL"));
                        linkDetails.put("URL", productURL.toString());
                        // The product name comes from the rows already joined into dO, not from
                        // another query.
                        Row productRow = dO.getRow("ADSProducts",new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"),productDetailRow.get("PRODUCT_ID"),QueryConstants.EQUAL));
                        linkDetails.put("PRODUCT_NAME",(String)productRow.get("PRODUCT_NAME"));
                    }
                    linkDetails.put("IS_INTEGRATED",isIntegrated);

                    links.put(linkDetails);
            }
            // The key is the id as a string: containerId 12 gives {"12": [...]}, with an empty
            // array when no links match.
            dataModel.put(Long.toString(containerId),links);
            if(links.length()!=0){
                isDataAvailable = true;
            }
        } catch (Exception e) {
            // Failures, including a null PORT or IS_INTEGRATED cast, are logged and swallowed; the
            // caller still receives the model object.
            out.log(Level.INFO," ",e);
            e.printStackTrace();
        }
        return dataModel;
    }

}

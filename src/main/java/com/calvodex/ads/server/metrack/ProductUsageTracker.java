/*
 * Counts how often each product is opened from the jump-to menu or the apps pane. accept picks
 * requests under /JumpToAction with mTCall getServerStatus, and updateDo increments one of two
 * counters in the row for the requested PRODUCT_NAME within the inherited dataObject, adding the
 * row the first time. getClickData reads both counters back for one product through the common
 * persistence layer.
 */
package com.calvodex.ads.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

class ProductUsageTracker extends UsageTracker {

    private static Logger out = Logger.getLogger(ProductUsageTracker.class.getName());

    // table name
    private static final String PRODUCT_USAGE_TRACK_TABLE = "ADSProductUsageTracking";

    // fields
    private static final String APPSPANE_USAGE_COUNT = "APPSPANE_USAGE_COUNT";

    private static final String JUMPTO_USAGE_COUNT = "JUMPTO_USAGE_COUNT";

    private static final String PRODUCT_NAME = "PRODUCT_NAME";

    /**
     * Creates ProductUsageTracker Object
     * @param capacity Initial capacity
     */
    ProductUsageTracker(int capacity) {
        super(capacity, PRODUCT_USAGE_TRACK_TABLE);
    }

    @Override
    void updateDo(HttpServletRequest request) {
        try{
            String initiator  = request.getParameter("initiator");
            if(initiator==null){
                return;
            }
            // Only the initiator value jumpTo counts as a jump-to click; any other non-null value
            // is counted as an apps-pane click.
            String col = (initiator.equals("jumpTo")?JUMPTO_USAGE_COUNT:APPSPANE_USAGE_COUNT);
            // Rows are keyed by the PRODUCT_NAME request parameter, so each product name gets one
            // counter row.
            Criteria criteria = new Criteria(Column.getColumn(PRODUCT_USAGE_TRACK_TABLE,PRODUCT_NAME),request.getParameter("PRODUCT_NAME"),QueryConstants.EQUAL);
            Row row = dataObject.getRow(PRODUCT_USAGE_TRACK_TABLE,criteria);
            if(row!=null){
                row.set(col,(Long) row.get(col) + 1);
                dataObject.updateRow(row);
            }else{
                row = new Row(PRODUCT_USAGE_TRACK_TABLE);
                // A new row gets only the chosen counter, set to 1.
                row.set(col,1L);
                row.set(PRODUCT_NAME,request.getParameter("PRODUCT_NAME"));
                dataObject.addRow(row);
            }
        }catch (Exception e){
            e.printStackTrace();
            out.log(Level.INFO, "Exception while processing tracking data for " +
                    getClass().getSimpleName() + " with Error : " + e.getMessage());
        }
    }

    @Override
    boolean accept(HttpServletRequest request) {
        return  (request.getRequestURI().startsWith("/JumpToAction") && "getServerStatus".equals(request.getParameter("mTCall")));
    }

    /**
     * Returns a JSON object with both counters for the named product, or an empty one when no row
     * exists or the read fails; org.json drops a key whose value is null.
     */
    JSONObject getClickData(String productName){
        JSONObject obj = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn(PRODUCT_USAGE_TRACK_TABLE, PRODUCT_NAME), productName, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get(PRODUCT_USAGE_TRACK_TABLE, c);
            if (!dO.isEmpty()) {
                obj.put(JUMPTO_USAGE_COUNT, dO.getRow(PRODUCT_USAGE_TRACK_TABLE).get(JUMPTO_USAGE_COUNT));
                obj.put(APPSPANE_USAGE_COUNT, dO.getRow(PRODUCT_USAGE_TRACK_TABLE).get(APPSPANE_USAGE_COUNT));
            }
        }catch (Exception e){
            out.log(Level.INFO, "Exception while getting JumpTo Clicks "+e.getMessage());
        }
        return obj;
    }

}

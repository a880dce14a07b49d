package com.calvodex.ads.fw.onpremise.mssp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MSSP helpers of the on-premise framework.
 */
public class OnPremMSSPUtil {

    private static final Logger LOGGER = Logger.getLogger(OnPremMSSPUtil.class.getName());

    /**
     * The base product of an org-domain product: the product registered first (lowest PRODUCT_ID)
     * under the same PRODUCT_NAME in ADSProducts; the given id when it is not found.
     */
    public static Long getProductId(Long productId) {
        try {
            String productName = CommonUtil.getProductName(productId);
            // A product with no name has nothing to match on, so it is its own base product.
            if (productName == null) {
                return productId;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSProducts"));
            query.addSelectColumn(Column.getColumn("ADSProducts", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
            // The ascending sort puts the lowest PRODUCT_ID first, which getFirstRow then picks;
            // without it, which row comes first is up to the database.
            query.addSortColumn(new SortColumn(Column.getColumn("ADSProducts", "PRODUCT_ID"), true));
            DataObject dO = CommonUtil.getPersistence().get(query);
            if (!dO.isEmpty()) {
                return (Long) dO.getFirstRow("ADSProducts").get("PRODUCT_ID");
            }
        } catch (Exception e) {
            // Any failure falls back to the given id, the same as for a product that is not found.
            LOGGER.log(Level.SEVERE, "Exception while getting the base product id of " + productId, e);
        }
        return productId;
    }
}

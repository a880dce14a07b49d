/*
 * Maintains the FwProductAccessHostDetails table, which holds the host names each product is
 * reached through, and keeps the reverse proxy and the security manager's allowed-domain values in
 * step with it. Writes go through addHost and deleteHost. Both check containsHost first, so a
 * product never gets the same lowercased host twice, and both then call resetProductHosts to
 * rebuild the state derived from the table. updateRealTimeProductHosts prunes the current
 * product's rows and re-adds every name that ConnectionUtil resolves for its host.
 * updateHostUsageTime stamps LAST_USED_TIME so that recently used custom hosts survive that
 * pruning.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class ProductAccessHostHandler {

    public static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Retention in seconds, read once when the class loads; the default 1296000 is 15 days. A
     * non-numeric property makes Long.valueOf throw, so the class fails to initialise.
     */
    private static final Long MAX_ACCESS_HOST_RETENTION_PERIOD = Long.valueOf(ObjectFactory.getServiceProperty("ads.products.access_host.retention", "1296000"));

    public static void addHost(Long productId, String host, Long lastUpdatedTime, boolean isCustomHost) throws DataAccessException {
        // A host is added only when it is not localhost or a loopback address, the product is this
        // one or an integrated one, and no row for the pair exists yet; otherwise the call does
        // nothing and the proxy is not refreshed.
        if (!isLocalHostOrLoopBackAddress(host) && (CommonUtil.isSameProduct(productId) || CommonUtil.isProductIntegrated(productId)) && !containsHost(productId, host)) {
            DataObject dataObject = CommonUtil.getPersistence(true).constructDataObject();
            // Passing null for the time stamps the new row with the current epoch seconds.
            dataObject.addRow(constructHostRow(productId, host, null, isCustomHost));
            CommonUtil.getPersistence(true).add(dataObject);
            resetProductHosts(productId);
        }
    }

    /**
     * Builds an unsaved row. The host is lowercased so containsHost and deleteHost, which
     * lowercase their input too, match it whatever case the caller used. A null lastUpdatedTime
     * means now, in seconds.
     */
    public static Row constructHostRow(Long productId, String host, Long lastUpdatedTime, boolean isCustomHost) {
        Row row = new Row("FwProductAccessHostDetails");
        row.set("PRODUCT_ID", productId);
        row.set("HOST_NAME", host.toLowerCase());
        row.set("LAST_USED_TIME", (lastUpdatedTime == null ? (System.currentTimeMillis() / 1000) : lastUpdatedTime));
        row.set("IS_CUSTOM", isCustomHost);
        return row;
    }

    /**
     * Both the reverse proxy's product entry and the allowed-domain values are derived from this
     * table, so every successful add or delete must end here or they keep serving the old host
     * list.
     */
    private static void resetProductHosts(Long productID) {
        ReverseProxyHandler.updateProduct(productID.toString());
        com.calvodex.ads.fw.security.SecurityManager.resetAllowedDomainValues();
    }

    public static void deleteHost(Long productId, String host) throws DataAccessException {
        // Deleting an absent host is a no-op and skips the refresh.
        if (containsHost(productId, host)) {
            Criteria deleteCriteria = new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
            deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "HOST_NAME"), host.toLowerCase(), QueryConstants.EQUAL));
            CommonUtil.getPersistence(true).delete(deleteCriteria);
            resetProductHosts(productId);
        }
    }
    
    /**
     * A null productId drops the whole table and then repopulates only the current product's
     * resolved hosts; a non-null id removes just that product's rows. Only the allowed-domain
     * values are reset here, not the proxy entry, although the addHost calls made during
     * repopulation refresh the proxy for each host they insert.
     */
    public static void deleteProductHosts(Long productId) throws Exception {
    	DeleteQuery deleteQuery = new DeleteQueryImpl("FwProductAccessHostDetails");
    	if(productId != null) {
    		deleteQuery.setCriteria(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
    	}
    	CommonUtil.getPersistence(true).delete(deleteQuery);
    	if(productId == null) {
    		updateRealTimeProductHosts();
    	}
        com.calvodex.ads.fw.security.SecurityManager.resetAllowedDomainValues();
    }

    /**
     * Returns the stored, lowercased names. On a database error it logs and returns the list built
     * so far, which is empty if the lookup itself failed, so callers can't tell a failure from a
     * product with no hosts.
     */
    public static ArrayList<String> getAllHosts(Long productId) {
        ArrayList<String> hosts = new ArrayList<>();
        try {
            DataObject dObj = CommonUtil.getPersistence(true).get("FwProductAccessHostDetails", new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            Iterator iterator = dObj.getRows("FwProductAccessHostDetails");
            if (iterator != null) {
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    String s = (String) row.get("HOST_NAME");
                    hosts.add(s);
                }
            }
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception Occured while fetching Hosts ", e);
        }
        return hosts;
    }

    public static boolean containsHost(Long productId, String host) throws DataAccessException {
        DataObject dObj = CommonUtil.getPersistence(true).get("FwProductAccessHostDetails", new Criteria(Column.getColumn("FwProductAccessHostDetails", "HOST_NAME"), host.toLowerCase(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL)));
        // Both checks guard against a DataObject that has no rows for the table.
        return !dObj.isEmpty() && dObj.getRows("FwProductAccessHostDetails").hasNext();
    }

    public static void updateRealTimeProductHosts() throws Exception {
    	String productHostName = CommonUtil.getProductHostName();
        // Cutoff example: with now at 2,000,000 seconds and the default retention, rows last used
        // before 704,000 count as expired.
        Criteria expiredHostsCriteris = new Criteria(Column.getColumn("FwProductAccessHostDetails", "LAST_USED_TIME"), (Long.valueOf(((System.currentTimeMillis() / 1000) - MAX_ACCESS_HOST_RETENTION_PERIOD))), QueryConstants.LESS_THAN)
                .and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL));
        Criteria dynamicHostsCriteria = new Criteria(Column.getColumn("FwProductAccessHostDetails", "IS_CUSTOM"), false, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL));
        // Deletes this product's rows that are expired or not custom, so only custom hosts used
        // within the retention period remain; every dynamic host is then rebuilt below from fresh
        // resolution.
        CommonUtil.getPersistence(true).delete(expiredHostsCriteris.or(dynamicHostsCriteria));
        if(HAHandler.isHAEnabled()) {
        	// Under HA the virtual host name is resolved instead of the local product host name.
        	productHostName = HAHandler.getVirtualHostName(CommonUtil.getProductName());
        }
        HashSet<String> hosts = ConnectionUtil.getAllHostName(productHostName);
        Long productId = CommonUtil.getProductId();
        for (String host : hosts) {
            // addHost filters out loopback names and duplicates, and refreshes the proxy after
            // each host it inserts.
            addHost(productId, host, null, false);
        }
    }
    
    /**
     * Updates only the first matching row and does nothing when the host isn't stored. It doesn't
     * refresh the proxy, since the host list itself is unchanged.
     */
    public static void updateHostUsageTime(Long productId, String requestHost, Long lastUsedTime) throws DataAccessException {
    	Criteria hostCriteria = new Criteria(Column.getColumn("FwProductAccessHostDetails", "HOST_NAME"), requestHost.toLowerCase(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
    	DataObject dataObject = CommonUtil.getPersistence(true).get("FwProductAccessHostDetails", hostCriteria);
    	if(!dataObject.isEmpty()) {
    		Row hostRow = dataObject.getFirstRow("FwProductAccessHostDetails");
    		hostRow.set("LAST_USED_TIME", (lastUsedTime == null ? (System.currentTimeMillis() / 1000) : lastUsedTime));
    		dataObject.updateRow(hostRow);
    		CommonUtil.getPersistence(true).update(dataObject);
    	}
    }

    /**
     * Resolving a name may involve a DNS lookup. A name that can't be resolved counts as not
     * local, so addHost still stores it.
     */
    public static boolean isLocalHostOrLoopBackAddress(String hostName) {
        try {
            return "localhost".equalsIgnoreCase(hostName) || InetAddress.getByName(hostName).isLoopbackAddress();
        } catch (UnknownHostException ex) {
            return false;
        }
    }

    /**
     * Publishes the table's current rows to the sync module, then pushes them to subscribers with
     * an empty request and returns their results.
     */
    public static JSONArray syncProductHostDetails() {
        DBSyncModulesContainer.publishExistingData("FwProductAccessHostDetails");
        return DBSynchronizer.syncWithSubscribers(new JSONObject());
    }

}

/*
 * Maintains the FwProductAccessHostDetails table of host names through which each product is
 * reached. Host names are stored lowercase with a last-used time in epoch seconds and a custom
 * flag. Rows not marked custom are rebuilt from this product's resolved host names, and rows
 * unused past the retention period are purged. Each add or delete refreshes the reverse proxy
 * and/or the security manager's allowed domains.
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
import com.calvodex.ads.fw.security.SecurityManager;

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

public class ProductAccessHostHandler
{
	public static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * In seconds, matching LAST_USED_TIME. It can be overridden by the service property.
	 */
	private static final Long MAX_ACCESS_HOST_RETENTION_PERIOD = Long.valueOf(ObjectFactory.getServiceProperty("ads.products.access_host.retention", "1296000")); // 15 DAYS

    public static void addHost(Long productId, String host, Long lastUpdatedTime, boolean isCustomHost) throws DataAccessException
    {
        // Loopback names are never stored. A name that fails to resolve is not treated as
        // loopback, so it can still be added.
        if(isLocalHostOrLoopBackAddress(host))
        {
            return;
        }
        // Only this product or an integrated product gets rows. An existing host is not added
        // twice, and the caches are refreshed only on a real insert.
        if ((CommonUtil.isSameProduct(productId) || CommonUtil.isProductIntegrated(productId)) && !containsHost(productId, host))
        {
            DataObject dataObject = CommonUtil.getPersistence(true).constructDataObject();
            // A null time is passed here, so a new row always starts at the current time whatever
            // lastUpdatedTime holds.
            dataObject.addRow(constructHostRow(productId, host, null, isCustomHost));
            CommonUtil.getPersistence(true).add(dataObject);
            resetProductHosts(productId);
        }
    }

    public static Row constructHostRow(Long productId, String host, Long lastUpdatedTime, boolean isCustomHost)
    {
        Row row = new Row("FwProductAccessHostDetails");
        row.set("PRODUCT_ID", productId);
        // Lowercasing on store, and again in every query, makes host matches case-insensitive.
        row.set("HOST_NAME", host.toLowerCase());
        row.set("LAST_USED_TIME", lastUpdatedTime == null ? System.currentTimeMillis()/1000 : lastUpdatedTime);
        row.set("IS_CUSTOM", Boolean.valueOf(isCustomHost));
        return row;
    }

    private static void resetProductHosts(Long productID)
    {
        ReverseProxyHandler.updateProduct(productID.toString());
        SecurityManager.resetAllowedDomainValues();
    }

    public static void deleteHost(Long productId, String host) throws DataAccessException
    {
        // Deleting only a present host means the caches are refreshed only when a row actually
        // goes.
        if(containsHost(productId, host))
        {
            Criteria deleteCriteria = new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL)
                                            .and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "HOST_NAME"), host.toLowerCase(), QueryConstants.EQUAL));

            CommonUtil.getPersistence(true).delete(deleteCriteria);
            resetProductHosts(productId);
        }
    }

    public static void deleteProductHosts(Long productId) throws Exception
    {
        DeleteQuery deleteQuery = new DeleteQueryImpl("FwProductAccessHostDetails");
        if(productId != null)
        {
            deleteQuery.setCriteria(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
        }
        CommonUtil.getPersistence(true).delete(deleteQuery);
        // Deleting all products' hosts would leave this product with none, so its real-time hosts
        // are rebuilt at once. The reverse proxy is not refreshed on this path.
        if(productId == null)
        {
        	updateRealTimeProductHosts(); // update real time host
        }
        SecurityManager.resetAllowedDomainValues();
    }

    public static ArrayList<String> getAllHosts(Long productId)
    {
        ArrayList<String> hosts = new ArrayList<String>();
        try
        {
            Iterator iterator = CommonUtil.getPersistence(true)
                    .get("FwProductAccessHostDetails", new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL))
                    .getRows("FwProductAccessHostDetails");
            // A database error is logged and leaves the list empty rather than failing the caller.
            if(iterator != null)
            {
                while (iterator.hasNext())
                {
                    Row row = (Row) iterator.next();
                    String hostName = (String) row.get("HOST_NAME");
                    hosts.add(hostName);
                }
            }
        }
        catch (DataAccessException exception)
        {
            logger.log(Level.SEVERE, "Exception Occured while fetching Hosts ", exception);
        }

        return hosts;
    }

    public static boolean containsHost(Long productId, String host) throws DataAccessException
    {
        DataObject dataObject = CommonUtil.getPersistence(true).get("FwProductAccessHostDetails",
                new Criteria(Column.getColumn("FwProductAccessHostDetails", "HOST_NAME"), host.toLowerCase(), QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL)));

        return !dataObject.isEmpty() && dataObject.getRows("FwProductAccessHostDetails").hasNext();
    }

	public static void updateRealTimeProductHosts() throws Exception
	{
		String productHostName = CommonUtil.getProductHostName();
		// purge expired and dynamic hostNames 
		Criteria expiredHostsCriteris = new Criteria(Column.getColumn("FwProductAccessHostDetails", "LAST_USED_TIME"), (System.currentTimeMillis()/1000 - MAX_ACCESS_HOST_RETENTION_PERIOD), QueryConstants.LESS_THAN).and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL));
		Criteria dynamicHostsCriteria = new Criteria(Column.getColumn("FwProductAccessHostDetails", "IS_CUSTOM"), false, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL));
		CommonUtil.getPersistence(true).delete(expiredHostsCriteris.or(dynamicHostsCriteria));

		if(HAHandler.isHAEnabled())
		{
			// With HA enabled, the virtual host name is resolved instead of the local one.
			productHostName = HAHandler.getVirtualHostName(CommonUtil.getProductName());
		}
		HashSet<String> hosts = ConnectionUtil.getAllHostName(productHostName);
		Long productId = CommonUtil.getProductId();
		for(String host : hosts)
		{
			// addHost skips loopback names and names already present, such as surviving custom
			// rows.
			ProductAccessHostHandler.addHost(productId, host, null, false);
		}
	}


    public static void updateHostUsageTime(Long productId, String requestHost, Long lastUsedTime) throws DataAccessException
    {
        Criteria hostCriteria = new Criteria(Column.getColumn("FwProductAccessHostDetails", "HOST_NAME"), requestHost.toLowerCase(), QueryConstants.EQUAL)
                                    .and(new Criteria(Column.getColumn("FwProductAccessHostDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
                                        
        DataObject dataObject = CommonUtil.getPersistence(true).get("FwProductAccessHostDetails", hostCriteria);
        // Does nothing for an unknown host, and updates only the first matching row.
        if(!dataObject.isEmpty())
        {
            Row hostRow = dataObject.getFirstRow("FwProductAccessHostDetails");
            hostRow.set("LAST_USED_TIME", lastUsedTime == null ? System.currentTimeMillis() / 1000 : lastUsedTime);
            dataObject.updateRow(hostRow);
            CommonUtil.getPersistence(true).update(dataObject);
        }
    }


    public static boolean isLocalHostOrLoopBackAddress(String hostName)
    {
        try
        {
            // Checks the literal name first, then resolves it, which may involve a DNS lookup.
            return "localhost".equalsIgnoreCase(hostName) || InetAddress.getByName(hostName).isLoopbackAddress();
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }
    
    public static JSONArray syncProductHostDetails()
    {
    	// Publishes the table's current rows before syncing, so subscribers receive the full host
    	// list; their sync result is returned.
    	DBSyncModulesContainer.publishExistingData(new String[]{"FwProductAccessHostDetails"});
		return DBSynchronizer.syncWithSubscribers(new JSONObject());
    }
    
}

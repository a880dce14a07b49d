/*
 * Handles a cluster membership change on this node. When the message object is non-null, it
 * reapplies the license across cluster nodes and then updates SAML certificates while holding a
 * named cluster lock. In every case it then tells the file watcher that a node is up. It then
 * replays the operations queued for this node in the ADMPClusterCache table through
 * ADMPClusterMessageListener, oldest first, and removes them.
 */
package com.adventnet.sym.adsm.common.webclient.admin.clustering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.clustering.FileWatcher;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseUtil;
import com.calvodex.ads.fw.clustering.impl.SerializationUtil;
import com.calvodex.ads.fw.clustering.jgroups.JGroupsClustering;
import com.calvodex.ads.fw.util.ADSObjectBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ADMPClusterChangeListener implements MessageListener {

    @Override
    public void onMessage(Object obj) {
        // A failure in any step skips every step after it. For example, if license application
        // throws, the file watcher is not notified and the cached operations are not replayed.
        try {
            if (obj != null) {
                List<String> joinedNodes = (List<String>) obj;
                LicenseUtil.applyLicenseInClusterNodes(null);
                updateSAMLCertificatesInCluster();
            }
            FileWatcher.getInstance().notifyNodeUp();
            reloadADMPCaches();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void updateSAMLCertificatesInCluster() {
        try {
        	// The cluster lock named SAML_CERT_LOCK is taken before the update. The finally block
        	// releases it whether or not the update throws.
        	JGroupsClustering.getInstance().lock("SAML_CERT_LOCK");
        	ADSObjectBuilder.getClusterAdapter().updateSAMLCertificatesInCluster(null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	JGroupsClustering.getInstance().unlock("SAML_CERT_LOCK");
        }
    }
    
    private void reloadADMPCaches() {
    	try {
    		// Reads all columns of the queued rows, sorted on ADDED_TIME ascending (true), so
    		// operations replay in the order they were stored.
    		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPClusterCache"));
        	sq.addSelectColumn(new Column(null, "*"));
        	sq.addSortColumn(new SortColumn(new Column("ADMPClusterCache", "ADDED_TIME"), true));
        	// Limits the rows by comparing NODE_NAME with the current node's name, so each node
        	// replays only its own queue.
        	sq.setCriteria(new Criteria(Column.getColumn("ADMPClusterCache", "NODE_NAME"), ClusterUtil.getCurrNodeName(), 0));

        	DataObject dataobject = CommonUtil.getPersistence().get(sq);
        	
        	Iterator<?> iterator = dataobject.getRows("ADMPClusterCache");
        	while (iterator.hasNext()) {
        		Row row = (Row)iterator.next();
        		String operation = (String)row.get("OPERATION");
        		InputStream dataStream = (InputStream)row.get("DATA");
        		// Each row runs in its own try, so one failing operation is printed and the loop
        		// moves on to the next row.
        		try {
        			ADMPClusterMessageListener aDMPClusterMessageListener = new ADMPClusterMessageListener();
        			// The stored OPERATION string chooses the switch case in
        			// ADMPClusterMessageListener.onMessage, and the serialized DATA column becomes
        			// that call's map.
        			aDMPClusterMessageListener.onMessage(operation, getMapData(dataStream));
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}

        	// deleteRows and update run only after every row has been tried, so a row whose replay
        	// threw still reaches this step.
        	dataobject.deleteRows("ADMPClusterCache", (Criteria) null);
        	CommonUtil.getPersistence().update(dataobject);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads the whole stream into a byte array and deserializes it with SerializationUtil. A null
     * DATA column yields a null map, so the replayed handler receives null data.
     */
    private Map<String, Object> getMapData(InputStream inputStream) throws IOException {
    	if (inputStream == null) {
            return null;
        }
        return SerializationUtil.deserailize(IOUtils.toByteArray(inputStream));
    }

}

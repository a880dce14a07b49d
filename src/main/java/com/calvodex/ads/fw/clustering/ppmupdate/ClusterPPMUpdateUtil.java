package com.calvodex.ads.fw.clustering.ppmupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterPPMUpdateUtil
{

    public static final Logger LOGGER = Logger.getLogger("ADSLogger");
    /**
     * Null until the first getHttpClient call, then reused for every later probe.
     */
    private static CloseableHttpClient httpClient = null;

    protected static HttpPost getClusterPPMUpdateUrl(String url)
    {
        return new HttpPost(url);
    }

    /**
     * Synchronized so that concurrent first calls create only one client instance.
     */
    public static synchronized CloseableHttpClient getHttpClient() throws Exception
    {
        // A node that cannot be reached fails to connect after at most 5000 ms, and an open
        // connection may stay silent for up to 60000 ms; useSystemProperties makes the client read
        // JVM-wide HTTP settings.
        if (httpClient == null)
            httpClient = HttpClientBuilder.create().setSSLContext(new SSLContextBuilder().loadTrustMaterial(null, TrustAllStrategy.INSTANCE).build()).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).useSystemProperties().setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(60000).build()).build();
        return httpClient;
    }

    public static JSONArray getSecondaryAddresses()
    {
        JSONArray nodeDetails = new JSONArray();
        try
        {
            SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ADSClusterNodeDetails"));
            // Filters on IS_PRIMARY against false, so only secondary nodes are returned.
            Criteria cr = new Criteria(Column.getColumn("ADSClusterNodeDetails", "IS_PRIMARY"), Boolean.FALSE, 0);
            sQuery.setCriteria(cr);
            // Select all the columns
            sQuery.addSelectColumn(Column.getColumn("ADSClusterNodeDetails", "*"));
            sQuery.addSortColumn(new SortColumn("ADSClusterNodeDetails", "NODE_NAME", Boolean.TRUE));
            DataObject nodeDetailsDO = DataAccess.get(sQuery);

            // With no matching rows the loop does not run and an empty array is returned.
            for (Iterator iter = nodeDetailsDO.getRows("ADSClusterNodeDetails"); iter.hasNext();)
            {
                Row nodeDetailsRow = (Row) iter.next();
                JSONObject node = new JSONObject();
                node.put("NODE_ID", nodeDetailsRow.get("NODE_ID"));
                node.put("NODE_NAME", nodeDetailsRow.get("NODE_NAME"));
                node.put("NODE_DISPLAY_NAME", nodeDetailsRow.get("NODE_DISPLAY_NAME"));
                node.put("NODE_PROTOCOL", nodeDetailsRow.get("NODE_PROTOCOL"));
                node.put("NODE_IP", nodeDetailsRow.get("NODE_IP"));
                node.put("NODE_PORT", nodeDetailsRow.get("NODE_PORT"));
                nodeDetails.put(node);
            }

        }
        catch (Exception e)
        {
            // Any failure is only logged at INFO, and the array built so far is returned, so the
            // caller sees fewer or no secondaries instead of an exception.
            LOGGER.log(Level.INFO, e.getMessage(), e);
        }
        return nodeDetails;
    }
}

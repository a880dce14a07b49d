/*
 * Supports using an external database in a cluster. It builds the primary node's database
 * properties with a reachable host, pushes the bulk copy program files from the product's bin
 * folder to chosen secondary nodes, and tests whether given connection properties can open a
 * connection. The three static methods share only the logger and can be called independently.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterManager;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgroups.Address;

public class ExternalDBHandler
{
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Prepares the database configuration of the primary node with its non loopback host and port.
     * 
     * @return the database properties of the primary node
     * @throws ClusterException
     */
    public static Properties prepareConfigurationForExternalDB() throws ClusterException
    {
        new HashMap<String, String>();
        Properties primaryDBProps = null;

        try
        {
            // The properties come from the database params configuration file, while the host and
            // port below come from the running database adapter.
            primaryDBProps = PersistenceInitializer.getDBProps(ClusterUtil.getDBParamsConfPath());
        }
        catch (Exception e)
        {
            // Any failure to read the file becomes a ClusterException that carries the original
            // cause.
            throw new ClusterException("ads.cluster.externaldb.error_fetching_db_config", e);
        }

        String primaryHost = RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("host");

        // The host is rejected before any property is changed, so for localhost or a loopback
        // address nothing is returned.
        if ("localhost".equals(primaryHost) || CommonUtil.isLoopbackAddress(primaryHost))
        {
            throw new ClusterException("ads.cluster.externaldb.use_hostname_or_nonloopback");
        }

        // String.valueOf turns a missing Port entry into the text null rather than throwing.
        String primaryDBPort = String.valueOf(RelationalAPI.getInstance().getDBAdapter().getDBProps().get("Port"));

        primaryDBProps.put("ds_name", "default");
        // The url is rebuilt from the file's url with the live host and port through
        // ClusterUtil.getUpdatedDBConnUrl, and ds_name is forced to default.
        primaryDBProps.put("url", ClusterUtil.getUpdatedDBConnUrl(primaryDBProps.getProperty("url"), primaryHost, primaryDBPort));
        primaryDBProps.put("password", primaryDBProps.getProperty("password"));

        return primaryDBProps;
    }

    static void copyBcpFilesToSecondaries(List<String> nodeNames)
    {
        FileInputStream fis = null;
        FileInputStream fisBcpRll = null;

        try
        {
            // Node names are resolved to cluster addresses first, and the message goes to those
            // addresses.
            List<Address> addresses = ClusterManager.getInstance().getAddrOfNodes(nodeNames);
            HashMap<String, Object> data = new HashMap<>();
            File bcpExe, bcpRll;

            bcpExe = new File(System.getProperty("product.home") + File.separator + "bin" + File.separator + "BCP.EXE");
            bcpRll = new File(System.getProperty("product.home") + File.separator + "bin" + File.separator + "BCP.RLL");

            // If either BCP.EXE or BCP.RLL is absent under product.home/bin, nothing is sent, so
            // the two files travel together or not at all.
            if (!(bcpExe.exists() && bcpRll.exists()))
            {
                return;
            }

            fis = new FileInputStream(bcpExe);
            // Each file is read into a byte array and stored under BCP_EXE or BCP_RLL in the same
            // message map.
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            data.put("BCP_EXE", bytes);

            fisBcpRll = new FileInputStream(bcpRll);
            bytes = new byte[fisBcpRll.available()];
            fisBcpRll.read(bytes);
            data.put("BCP_RLL", bytes);

            data.put("OPERATION", "COPY_BCP_FILES");

            // One message holding both files and OPERATION COPY_BCP_FILES goes to all resolved
            // addresses at once.
            ClusterManager.getInstance().sendMessage(data, addresses, 30000L);
        }
        catch (Exception ex)
        {
            // Any failure, including a send failure, is only logged here, and the caller gets no
            // exception.
            logger.log(Level.INFO, "Error in ExternalDBHandler.copyBcpFilesToSecondaries", ex.getMessage());
        }
        finally
        {
            // Both streams are closed however the method ends, and either may still be null at
            // this point.
            CommonUtil.closeSilently(fis);
            CommonUtil.closeSilently(fisBcpRll);
        }
    }

    /**
     * This method is used to connect to the database using the suggested configuration to verify that the configured
     * parameters are correct.
     * 
     * @param dbName
     * @param dbProps
     * @throws ClusterException
     */
    public static void doPreCheck(String dbName, Properties dbProps) throws ClusterException, Exception
    {
        Connection conn = null;

        try
        {
            String url = dbProps.getProperty("url");
            String user = dbProps.getProperty("username");
            String pass = dbProps.getProperty("password");

            // Only mssql, mysql and postgres load a driver class here; any other dbName goes
            // straight to DriverManager with whatever drivers are already registered.
            if ("mssql".equals(dbName))
            {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");

                // Check MsSQL Native Client availability
                if (HAClusterUtil.isMSSQLNativeClientInstalled() == false)
                {
                    // For mssql the native client must also be present, and this is checked before
                    // any connection attempt.
                    throw new ClusterException("ads.cluster.secondary_db.mssql_native_client");
                }
            }
            else if ("mysql".equals(dbName))
            {
                Class.forName("org.gjt.mm.mysql.Driver");
            }
            else if ("postgres".equals(dbName))
            {
                Class.forName("org.postgresql.Driver");
            }

            try
            {
                // Opening the connection is the whole test: on success the method returns normally
                // and the connection is closed in finally.
                conn = DriverManager.getConnection(url, user, pass);
            }
            catch (Exception e)
            {
                throw new ClusterException("ads.cluster.secondary_db.error_while_access", e);
            }
        }
        catch (Exception e)
        {
            // This outer catch also receives the ClusterException thrown above. It logs that
            // exception's cause when there is one and rethrows the same exception.
            logger.log(Level.INFO, "Secondary cannot access db", (e.getCause() != null ? e.getCause() : e));
            throw e;
        }
        finally
        {
            CommonUtil.closeSilently(conn);
        }
    }
}

/*
 * Command-line entry that turns clustering off for this installation. On the primary it starts the
 * database standalone, removes every stored node and, with the bundled database, that node's
 * database access, then disables the cluster and stops the database. On a secondary it only
 * reverts the database and customer configuration and sets IS_CLUSTER_ENABLED to false.
 */
package com.calvodex.ads.fw.onpremise.loadbalancing;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class is used to disable clustering. This includes removing all the node details and disabling the cluster.
 * 
 */
public class RemoveClusterSetup
{
    public static void main (String[] args)
    {
        Logger logger = Logger.getLogger("ADSLogger");

        try
        {
            // When clustering is off, the method returns here without calling System.exit.
            if (!"true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED")))
            {
                ConsoleOut.println("Clustering is not enabled.No Changes done.");
                logger.log(Level.INFO, "Clustering is not enabled.No Changes done.");
                
                return;
            }
            
            if ("true".equalsIgnoreCase(StartupUtil.getProductDetails("IS_CLUSTER_PRIMARY")))
            {
                System.setProperty("concurrent.tablecreation", "false");

                // Start the database to update the cluster details.
                StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
                try
                {
                    // A failure to start the server is swallowed, and the later database calls
                    // then decide whether the run succeeds.
                    standAlonePersistence.startServer();
                }
                catch (Exception e1)
                {
                // ignore
                }


                ConsoleOut.println("Removing cluster setup....");
                logger.log(Level.INFO, "Removing cluster setup....");

                List<Map<String, Object>> nodeDetails = ClusterUtil.getAllNodeDetails();

                for (Map<String, Object> nodeDetail : nodeDetails)
                {
                    ClusterUtil.removeNode(nodeDetail);

                    if (ClusterUtil.isBundledDB())
                    {
                        BundledDBHandler.removeAccessToDB(nodeDetail);
                        // Host access cleanup runs once for each removed node, right after that
                        // node's database access is removed.
                        BundledDBHandler.cleanUpHostAccess();
                    }
                }

                ClusterHandler.disableCluster();

                standAlonePersistence.stopDB();
            } else {
                ClusterUtil.revertDBConfig();
                ClusterUtil.revertCustomerConfig();
                StartupUtil.setProductDetails("IS_CLUSTER_ENABLED", "false");
            }

            ConsoleOut.println("Setup successfully removed.");
            logger.log(Level.INFO, "Setup successfully removed.");

            // Exit code 0 is reached only after every step succeeds; the catch below prints a
            // message and lets main end without an explicit exit.
            System.exit(0);
        }
        catch (Exception e)
        {
            ConsoleOut.println("Error occurred.Please try again or contact support.");
            logger.log(Level.INFO,"Error occurred.Please try again or contact support.");
        }
    }
}

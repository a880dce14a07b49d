/*
 * Wraps the base Postgres upgrade and revert with a product switch and HA handling. install and
 * revert each run only when ads.dependency.pgUpdate in conf/service.properties is true. With HA
 * enabled, they also require the master server and an existing Postgres Windows service. On HA,
 * each sets StartDBServer to true (system property and conf/customer-config.xml) and stops the
 * service before the base step. Afterwards it opens listen_addresses in the HA Postgres config,
 * sets the flag back to false and starts the service. An exception returns 9 and still resets the
 * flag and restarts the service. A skipped run returns 1.
 */
package com.calvodex.ads.fw.tppatchupdate;

import com.adventnet.persistence.UpdateManagerUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.ha.HAClusterUtil;
import com.calvodex.ads.fw.ha.HAConstants;
import com.calvodex.ads.fw.ha.HAHandler;
import com.zoho.postgres.PostgresPostProcessor;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ADSTPPostgresPostProcessor extends PostgresPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(ADSTPPostgresPostProcessor.class.getName());

    /**
     * Computed once when the class loads, from the update manager's home directory.
     */
    private static String servicePropName = UpdateUtil.getHomeDirectory() + File.separator + "conf" + File.separator + "service.properties";
    /**
     * Spaces are removed from product.name, so a product named "My App" gives the service name
     * "MyAppPostgres". If product.conf has no product.name, getProductName returns null and this
     * initialiser throws when the class loads.
     */
    private static String postgresserviceName = UpdateUtil.getProductName().replace(" ", "") + "Postgres";

    /**
     * Returns 1 when skipped or when the base upgrade returns 1, the base result when it returns
     * anything else without throwing, and 9 after any exception here.
     */
    @Override
    public int install(Properties prprts) {
        String serverHome = System.getProperty("server.home");
        // HAHandler receives the server.home system property before isHAEnabled and isMasterServer
        // are asked.
        HAHandler.setProductHome(serverHome);
        boolean isHAEnabled = HAHandler.isHAEnabled();
        int migrationStatus = 1;
        Properties serviceProperties = ObjectFactory.getProperties(servicePropName);
        // A missing key counts as false, so the Postgres upgrade is skipped unless it is switched
        // on.
        boolean pgUpdate = Boolean.parseBoolean(serviceProperties.getProperty("ads.dependency.pgUpdate", "false"));
        if (isHAEnabled && pgUpdate) {
            // On HA, a standby node, or a node without the registered Postgres service, turns
            // pgUpdate off and skips the upgrade with a result of 1.
            pgUpdate = HAHandler.isMasterServer() && UpdateUtil.isServicePresent(postgresserviceName);
            LOGGER.log(Level.INFO, "ADSTPPostgresPostProcessor :: HA is Enabled and isMasterServer : {0}", pgUpdate);
        }
        if (pgUpdate) {
            try {
                LOGGER.log(Level.INFO, "Inside ADSTPPostgresPostProcessor.install method");
                //if HA Enabled
                if (isHAEnabled) {
                    // Order matters: the StartDBServer flag is raised and the HA Postgres service
                    // stopped before the base upgrade touches the database.
                    updateStartDBServerValue("true");
                    stopPostgresService(postgresserviceName);
                }
                //calling postgres upgrade in TP
                migrationStatus = super.install(prprts);
                // Only a base result of 1 stops a database server that is still running; other
                // results leave it as it is.
                if (migrationStatus == 1) {
                    LOGGER.log(Level.INFO, "Going to stop the db Server if it is Running.");
                    UpdateManagerUtil.stopDB();
                    LOGGER.log(Level.INFO, "db server stoped.");
                }
                // This block runs whatever the migration status was, so the config edit, the flag
                // reset and the service start happen even after a failed upgrade; after an
                // exception the catch below does the flag reset and the service start.
                if (isHAEnabled) {
                    // Each of these calls can throw. The catch then sets 9 and runs
                    // restoreHAPostgresService, which repeats the flag reset and the service
                    // start.
                    updatePostgresConf();
                    updateStartDBServerValue("false");
                    LOGGER.log(Level.INFO, "Starting Postgres Service.");
                    HAClusterUtil.startPostgresService();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in ADSTPPostgresPostProcessor: ", e);
                // 9 replaces whatever the base step returned, including a 1 from a successful
                // upgrade that failed later in the HA steps.
                migrationStatus = 9;
                if (isHAEnabled) {
                    restoreHAPostgresService();
                }
            }
        } else {
            LOGGER.log(Level.INFO, "Skipping Postgres update as ads.dependency.pgUpdate is set to false or HA is enabled in Standby server.");
        }
        return migrationStatus;
    }

    /**
     * Sets the StartDBServer system property, then rewrites the value attribute of the first
     * configuration element named StartDBServer in conf/customer-config.xml under server.home. The
     * file is written back even when no such element exists. Any failure, such as a missing file,
     * is only logged at INFO, so callers never see it and the system property stays changed.
     */
    private void updateStartDBServerValue(String value) {
        try {
            System.setProperty("StartDBServer", value);
            String dbPersistenceConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            LOGGER.log(Level.INFO, "dbPersistenceConfFile ::: {0}", dbPersistenceConfFile);
            File xmlFile = new File(dbPersistenceConfFile);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while parsing the config file
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlFile);

            NodeList nodes = doc.getElementsByTagName("configuration");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element configElement = (Element) nodes.item(i);
                String configName = configElement.getAttribute("name");

                if ("StartDBServer".equals(configName)) {
                    configElement.setAttribute("value", value);
                    // Stops at the first match, so any later StartDBServer elements keep their old
                    // value.
                    break;
                }
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            doc.setXmlStandalone(true);
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(xmlFile);
            transformer.transform(source, result);

            LOGGER.log(Level.INFO, "StartDBServer value updated successfully! ::: {0}", value);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while updating startdbserver in Postgres upgrade ::", e);
        }
    }

    /**
     * Runs "net stop <name>" through HAClusterUtil.runAsAdmin. The exit code is ignored and
     * exceptions are only logged, so a service that fails to stop does not interrupt the upgrade.
     */
    public static void stopPostgresService(String serviceName) {
        try {
            HAClusterUtil.runAsAdmin("net", "stop " + serviceName);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception Occured ::", e);
        }
    }

    /**
     * Recovery path after an exception on HA. The flag reset swallows its own errors, and a failed
     * service start is only logged, so the caller still returns 9.
     */
    private void restoreHAPostgresService() {
        updateStartDBServerValue("false");
        try {
            LOGGER.log(Level.INFO, "Starting Postgres Service.");
            HAClusterUtil.startPostgresService();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while starting Postgres Service: ", ex);
        }
    }

    /**
     * Replaces the commented default listen_addresses line with listen_addresses = '*' in the HA
     * Postgres config, so Postgres listens on every interface. Unlike the other helpers, a failure
     * propagates to the caller.
     */
    private void updatePostgresConf() throws Exception {
        LOGGER.log(Level.INFO, "Updating Postgres configuration.");
        HAClusterUtil.updateLineInFile(HAConstants.getFilePath(HAConstants.HA_POSTGRES_CONF), "#listen_addresses = 'localhost'", "listen_addresses = '*'");
        LOGGER.log(Level.INFO, "Successfully Updated Postgres Configuration.");
    }

    /**
     * Mirrors install step for step, calling the base revert instead, with the same return values.
     * Unlike install, it logs nothing when skipped.
     */
    @Override
    public int revert(Properties prprts) {
        String serverHome = System.getProperty("server.home");
        HAHandler.setProductHome(serverHome);
        boolean isHAEnabled = HAHandler.isHAEnabled();
        int migrationStatus = 1;
        Properties serviceProperties = ObjectFactory.getProperties(servicePropName);
        boolean pgUpdate = Boolean.parseBoolean(serviceProperties.getProperty("ads.dependency.pgUpdate", "false"));
        if (isHAEnabled && pgUpdate) {
            pgUpdate = HAHandler.isMasterServer() && UpdateUtil.isServicePresent(postgresserviceName);
            LOGGER.log(Level.INFO, "ADSTPPostgresPostProcessor :: HA is Enabled and isMasterServer : {0}", pgUpdate);
        }

        if (pgUpdate) {
            try {
                LOGGER.log(Level.INFO, "Inside ADSTPPostgresPostProcessor.revert method");
                //If HA Enabled
                if (isHAEnabled) {
                    updateStartDBServerValue("true");
                    stopPostgresService(postgresserviceName);
                }
                //calling postgres revert in TP
                migrationStatus = super.revert(prprts);
                if (migrationStatus == 1) {
                    LOGGER.log(Level.INFO, "Going to stop the db Server if it is Running.");
                    UpdateManagerUtil.stopDB();
                    LOGGER.log(Level.INFO, "db server stoped.");
                }
                if (isHAEnabled) {
                    updatePostgresConf();
                    updateStartDBServerValue("false");
                    LOGGER.log(Level.INFO, "Starting Postgres Service.");
                    HAClusterUtil.startPostgresService();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in ADSTPPostgresPostProcessor Revert: ", e);
                migrationStatus = 9;
                if (isHAEnabled) {
                    restoreHAPostgresService();
                }
            }
        }
        return migrationStatus;
    }
}

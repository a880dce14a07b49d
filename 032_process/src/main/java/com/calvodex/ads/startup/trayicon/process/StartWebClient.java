/*
 * Opens the product's web client by running the configured command with the product URL appended,
 * unless the settings file asks to skip the browser once. That skip is used up: the flag is reset
 * to true and saved before returning. On a cold start whose build type differs from the product
 * tag name, both launch flags in the server's client_params.conf are set to true. Failures reading
 * the settings are only logged; any other failure becomes a RuntimeException.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartWebClient implements InvokeClass {
    protected static Logger logger = Logger.getLogger("StartLog");

    public void executeProgram(Properties additionalParams, String[] args) {
        try {
            String confFileName = (String) additionalParams.get("client_startup_settings_filename");
            if (confFileName != null) {
                try {
                    Properties props = StartupUtil.getProperties(confFileName);
                    String launchClient = props.getProperty("LAUNCH_BROWSER_CLIENT");
                    String prodTagName = additionalParams.getProperty("ProductName");
                    // Browser launch skipped once: re-enable it for later starts and do not open the client now
                    if (launchClient != null && launchClient.equalsIgnoreCase("false") && prodTagName.equals(StartupUtil.getProductTagName())) {
                        props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
                        StartupUtil.storeProperties(props, confFileName);
                        return;
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Caught exception while retrieving client parameter LAUNCH_BROWSER_CLIENT." + ex);
                }
            }

            // Defaults to false when the key is absent, and only a value equal to "true" (ignoring
            // case) enables it.
            Boolean useLocalHost = additionalParams.containsKey("UseLocalHost") ? Boolean.parseBoolean(additionalParams.getProperty("UseLocalHost")) : false;
            String urlStr = StartupUtil.getProductURL(additionalParams.getProperty("ProductName"), useLocalHost);
            String backupUrlStr = urlStr;
            urlStr = StartupUtil.getDefaultProductURL(urlStr);
            if (!useLocalHost && !backupUrlStr.equalsIgnoreCase(urlStr)) {
                StartupUtil.deleteDefaultProductConf();
            }

            String command = (String) additionalParams.get("command");
            // The URL is joined straight onto the command with no separator, so the command must
            // end with any space it needs; for example, command "open " and URL " x " give "open
            // x".
            command = command + urlStr.trim();
            Runtime rt = Runtime.getRuntime();
            // exec starts the process and returns at once without waiting for the client to
            // finish.
            rt.exec(command);
            if (PersistenceInitializer.isColdStart()) {
                if (!CommonUtil.getProductDetails().getProperty("product.build_type").equalsIgnoreCase(CommonUtil.getProductTagName())) {
                    this.updateWebclientParams();
                }

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error occured while trying to start ServiceDesk Client", e);
        }

    }

    private void updateWebclientParams() {
        // This path comes from the server.home system property, while executeProgram reads the
        // file named in its parameters, so the two files may differ.
        String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "client_params.conf";

        try {
            Properties props = StartupUtil.getProperties(confFileName);
            props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
            props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
            StartupUtil.storeProperties(props, confFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

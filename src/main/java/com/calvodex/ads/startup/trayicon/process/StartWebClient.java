/*
 * Launches the product's browser client by running a configured command with the product URL
 * appended, unless a settings file asks to skip this launch. When client_startup_settings_filename
 * names a file whose LAUNCH_BROWSER_CLIENT is "false", the flag is set to "true" and saved, so
 * only that one launch is skipped and the next one proceeds. Errors reading that file are logged
 * and the launch goes ahead; any other failure is rethrown unchecked.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.StartupUtil;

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
                    if ((launchClient != null) && (launchClient.equalsIgnoreCase("false"))) {
                        props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
                        StartupUtil.storeProperties(props, confFileName);
                        return;
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Caught exception while retrieving client parameter LAUNCH_BROWSER_CLIENT." + ex);
                }
            }

            // A missing UseLocalHost means false, and any value other than "true" (ignoring case)
            // also parses as false.
            Boolean useLocalHost = additionalParams.containsKey("UseLocalHost") ? Boolean.parseBoolean(additionalParams.getProperty("UseLocalHost")) : false;
            String urlStr = StartupUtil.getProductURL(additionalParams.getProperty("ProductName"), useLocalHost);

            String backupUrlStr = urlStr;
            urlStr = StartupUtil.getDefaultProductURL(urlStr);
            // The default product settings are deleted only when localhost is not forced and the
            // default URL differs from the one looked up.
            if ((!useLocalHost) && (!backupUrlStr.equalsIgnoreCase(urlStr))) {
                StartupUtil.deleteDefaultProductConf();
            }

            String command = (String) additionalParams.get("command");
            command = command + urlStr.trim();
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error occured while trying to start ServiceDesk Client", e);
        }
    }
}

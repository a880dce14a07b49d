package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.startup.process.ExecutionDecider;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Properties;

public class StartupDecider implements ExecutionDecider {

    String urlStr = null;

    public boolean canExecute(Properties additionalParams) {
        boolean canStart = true;
        try {
            if (additionalParams.getProperty("ProductName") != null) {
                urlStr = StartupUtil.getProductURL(additionalParams.getProperty("ProductName"));
            } else {
                urlStr = "http://localhost:";
                int webPort = ServerHandler.getWebServerPort(additionalParams.getProperty("WebServerPortFileName"));
                urlStr += webPort;
            }
            // Returns false when a server already answers at the URL, so a second instance is not
            // started.
            canStart = !ServerHandler.isServerAlreadyRunning(urlStr);
        } catch (Exception e) {
            throw new RuntimeException("Exception occured while trying to check if server is running", e);
        }
        return canStart;
    }
}

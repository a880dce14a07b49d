/*
 * Decides whether the splash screen is shown at startup by reading LAUNCH_SPLASH_SCREEN from the
 * settings file named in the parameters, showing it by default when the file name or key is absent
 * or the read fails.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.startup.process.ExecutionDecider;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SplashScreenDecider implements ExecutionDecider {
    public boolean canExecute(Properties additionalParams) {
        Logger logger = Logger.getLogger("StartLog");
        boolean launchSplash = true;
        String confFileName = (String) additionalParams.get("client_startup_settings_filename");
        if (confFileName != null) {
            try {
                Properties props = StartupUtil.getProperties(confFileName);
                // Any value other than "true" (ignoring case) turns the splash screen off.
                launchSplash = props.getProperty("LAUNCH_SPLASH_SCREEN") != null
                        ? Boolean.parseBoolean(props.getProperty("LAUNCH_SPLASH_SCREEN")) : launchSplash;
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while reading " + confFileName + e.getMessage());
            }
        }

        return launchSplash;
    }
}

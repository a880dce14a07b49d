/*
 * Decides whether the splash screen is shown at startup. The LAUNCH_SPLASH_SCREEN setting in the
 * client settings file is read, and a missing file name, key or read error leaves the answer true.
 * A false value is reset to true and saved, so it hides the splash for one start only.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.startup.process.ExecutionDecider;
import com.calvodex.ads.startup.util.StartupUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SplashScreenDecider implements ExecutionDecider
{
	
	public boolean canExecute(Properties additionalParams) 
	{
		boolean launchSplash = true;
		Logger logger = Logger.getLogger("StartLog");
		String confFileName = (String)additionalParams.get("client_startup_settings_filename");
        if(confFileName != null)
        {
        	try{
                Properties props= StartupUtil.getProperties(confFileName);
                launchSplash =  (props.getProperty("LAUNCH_SPLASH_SCREEN") != null) ? Boolean.parseBoolean(props.getProperty("LAUNCH_SPLASH_SCREEN")) : launchSplash;
                if(!launchSplash) {
                    props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
                    StartupUtil.storeProperties(props, confFileName);
                }
			}		
			catch(Exception e){
				logger.log(Level.INFO,"Exception while reading "+confFileName+e.getMessage());
			}		
        }
        return launchSplash;
	}

}

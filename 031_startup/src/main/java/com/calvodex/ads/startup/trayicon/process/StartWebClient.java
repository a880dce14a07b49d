/*
 * Opens the product's web client by running a configured command with the product URL appended. If
 * the client settings file has LAUNCH_BROWSER_CLIENT set to false for the current product tag, the
 * flag is reset to true and nothing is launched, so one start is skipped. Otherwise the URL is
 * built, switched to the default product URL when one applies, and run. On a cold start where the
 * build type differs from the product tag, both launch flags in
 * server.home/conf/client_params.conf are then set to true.
 */
package com.calvodex.ads.startup.trayicon.process;

import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartWebClient implements InvokeClass {
	
	protected static Logger logger = Logger.getLogger("StartLog");
	
	public void executeProgram(Properties additionalParams, String[] args) {
		try{
        	String confFileName = (String)additionalParams.get("client_startup_settings_filename");
	        if(confFileName != null)
	        {
	        	try{
	                Properties props= StartupUtil.getProperties(confFileName);
	                String launchClient = props.getProperty("LAUNCH_BROWSER_CLIENT");
	                String prodTagName = additionalParams.getProperty("ProductName");
	                // A missing ProductName throws here; the catch logs it and the launch goes on.
	                if(launchClient != null && launchClient.equalsIgnoreCase("false") && prodTagName.equals(StartupUtil.getProductTagName())) {
	                    props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
	                    StartupUtil.storeProperties(props, confFileName);
	                    return;
	                }
				}		
				catch(Exception ex){
					logger.log(Level.INFO,"Caught exception while retrieving client parameter LAUNCH_BROWSER_CLIENT."+ex);
				}		
	        }
        
        
			// Absent key means false.
			Boolean useLocalHost = 	additionalParams.containsKey("UseLocalHost") ? Boolean.parseBoolean(additionalParams.getProperty("UseLocalHost")) : false;			
        	String urlStr = StartupUtil.getProductURL(additionalParams.getProperty("ProductName"),useLocalHost);
        	String backupUrlStr = urlStr;
        	urlStr = StartupUtil.getDefaultProductURL(urlStr);
        	// The default product config is deleted only when it changed the URL and localhost was
        	// not requested.
        	if(!useLocalHost && !backupUrlStr.equalsIgnoreCase(urlStr)){
        		StartupUtil.deleteDefaultProductConf();//Deleting default product configuration
        	}
        	String command  = (String)additionalParams.get("command");
            
            // The URL is joined with no separator, so any space must already end the command;
            // Runtime.exec(String) then splits the result on whitespace.
            command = command+urlStr.trim();
	        	
            Runtime.getRuntime().exec(command);        	
        	ProductDataProvider dataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
        	if(dataProvider.isColdStart() && !CommonUtil.getProductDetails().getProperty("product.build_type").equalsIgnoreCase(CommonUtil.getProductTagName())) {
        		this.updateWebclientParams();
        	}
		}
		catch(Exception e){
			e.printStackTrace();
			// Any launch failure is rethrown so the caller sees it.
			throw new RuntimeException("Error occured while trying to start ServiceDesk Client",e);
		}
	}

	/**
	 * Read and write errors are printed and ignored.
	 */
	private void updateWebclientParams() {
		String confFileName = System.getProperty("server.home")+File.separator+ "conf" + File.separator +"client_params.conf";
		try{
            Properties props= StartupUtil.getProperties(confFileName);
            props.setProperty("LAUNCH_BROWSER_CLIENT", "true");
            props.setProperty("LAUNCH_SPLASH_SCREEN", "true");
            StartupUtil.storeProperties(props, confFileName);
		}		
		catch(Exception ex){
			ex.printStackTrace();
		}		
	}

}

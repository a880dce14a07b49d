/*
 * Stops integrated products in two stages. stopIntegratedProducts escapes a JSON product list and
 * launches SingleShutDown.bat under the home's bin\adsf directory, passing the escaped list as the
 * last argument. main takes an escaped list as its first argument, and executeShutDown decodes it.
 * For each product it looks up the install path by GUID and runs that product's ADSShutdown.bat.
 * It then waits five seconds and ends the JVM.
 */
package com.calvodex.ads.startup.actions;

import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleShutDown {
	
	/**
	 * Static logger named "StopLog", shared by both the launching and the executing side.
	 */
	private static Logger logger = Logger.getLogger("StopLog");
	
	public static void stopIntegratedProducts(String integratedProducts)
	{
		// Double quotes become &quot; so the JSON survives as one quoted command-line argument;
		// executeShutDown reverses this before parsing.
		integratedProducts= integratedProducts.replaceAll("\"","&quot;");
		
		// This sits outside the try, so if server.home is unset, new File(null) throws
		// NullPointerException to the caller.
		String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
		// Removes the first literal "\bin\" plus the two characters after it; for example
		// "C:\ADS\bin\.." becomes "C:\ADS". Paths with forward slashes are left unchanged.
		String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
		
		try
		{
			String executionLocation;
			String shutDownBatFileName;
			String executionCommandFormat;
			executionLocation = "bin";
			shutDownBatFileName = "SingleShutDown.bat";
			executionCommandFormat = "\"%s\" \"%s\" \"%s\"";
			executionLocation = homeDir + File.separator + executionLocation;
			// With homeDir "C:\ADS" this gives C:\ADS\bin\adsf\SingleShutDown.bat, then
			// "C:\ADS\bin" and the escaped JSON, each of the last two wrapped in literal quotes.
			String command[] = {executionLocation+File.separator+"adsf"+File.separator+shutDownBatFileName,"\""+executionLocation+"\"","\""+integratedProducts+"\""};
			logger.log(Level.INFO,"Command : "+Arrays.toString(command));
			StartupUtil.executeCommand(command);
		}
		catch(Exception e)
		{
			// Failures are only logged, so the caller gets no signal that the shutdown was not
			// launched.
			logger.log(Level.INFO,"Exception in stopIntegratedProducts " + e.getMessage());
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		SingleShutDown shutDownObject = new SingleShutDown();
		// Expects args[0] to be the &quot;-escaped JSON array produced by stopIntegratedProducts;
		// with no argument this throws before any product is touched.
		shutDownObject.executeShutDown(args[0]);
	}
	
	/**
	 * Any exception, including malformed JSON, a missing TAG_NAME or GUID key, or a non-string
	 * value, jumps to the outer catch, which skips the remaining products and the exit.
	 */
	public void executeShutDown(String integratedProducts)
	{
		try{
			integratedProducts = integratedProducts.replaceAll("&quot;", "\"");
			JSONArray productList =new JSONArray(integratedProducts); 
			String executionCommand;
			String executionCommandFormat;
			executionCommand = "ADSShutdown.bat";
			executionCommandFormat = "\"%s\" \"%s\"";
			for(int i = 0 ; i<productList.length();i++){
				String executionLocation="bin";
				Object currentObj = productList.get(i);
				String productTagName=null;
				String productGUID=null;
				// Entries that are not JSON objects reach the registry lookup with a null GUID.
				if(currentObj instanceof JSONObject){
					JSONObject productDetails=(JSONObject)currentObj;
					productTagName = (String)productDetails.get("TAG_NAME");
					productGUID =(String) productDetails.get("GUID");
				}
				String installationPath = RegistryUtil.getInstalledLocation(productGUID);
				// Products with no registered install location are skipped silently.
				if(installationPath!=null){
					String targetLocation=installationPath.trim()+File.separator+executionLocation;	
					// Prefers bin\ADSShutdown.bat and falls back to bin\adsf\ADSShutdown.bat. In
					// both cases the script's single argument stays the bin directory, e.g.
					// C:\Prod\bin.
					if(!((new File(targetLocation + File.separator + executionCommand)).exists())){
						executionLocation = targetLocation+ File.separator+"adsf";
					}else{
						executionLocation=targetLocation;	
					}
					String command[] = {executionLocation+File.separator+executionCommand,targetLocation};
					logger.log(Level.INFO,"ProductName :: "+productTagName+" - Command : "+Arrays.toString(command));
					StartupUtil.executeCommand(command);
				}
			}
			try{
	    		// The exit is reached only if every product was processed without an exception.
	    		Thread.sleep(5000);
	    		System.exit(0);
	     	}
	    	catch(Exception ex){
	    		ex.printStackTrace();
	    	}
		}catch(Exception ex){
    		logger.log(Level.INFO,"Exception in executeShutDown : "+ex.getMessage());
    	}
	}
	
	
}

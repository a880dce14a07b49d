/*
 * Starts integrated products in two stages. startIntegratedProducts escapes a JSON product list
 * and launches SingleStartup.bat from the home's bin\adsf directory. main passes an escaped list
 * to executeStartUp, which decodes it. executeStartUp asks the service wrapper once whether it is
 * running as a service. It then runs each registered product's ADSStartup.bat with that mode and
 * the product's splash-screen flag, and finally waits five seconds and ends the JVM.
 */
package com.calvodex.ads.startup.actions;

import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleStartUp {
	/**
	 * Static logger named "StartLog", shared by every method here.
	 */
	private static Logger logger = Logger.getLogger("StartLog");
		
	public static void startIntegratedProducts(String integratedProducts)
	{
		// Double quotes become &quot; so the JSON passes as a single quoted argument;
		// executeStartUp turns them back before parsing.
		integratedProducts= integratedProducts.replaceAll("\"","&quot;");
		
		// Runs before the try, so a missing server.home property throws NullPointerException to
		// the caller.
		String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
		// Strips the first "\bin\.." segment, so "C:\ADS\bin\.." becomes "C:\ADS"; only backslash
		// paths match.
		String homeDir = serverHome.replaceFirst("\\\\bin\\\\..", "");
		
		try
		{
			String executionLocation;
			String startUpBatFileName;
			String executionCommandFormat;
			executionLocation = "bin";
			startUpBatFileName = "SingleStartup.bat";
			executionCommandFormat = "\"%s\" \"%s\" \"%s\"";
			executionLocation = homeDir + File.separator + executionLocation;
			// The last two elements carry literal quotes, so the bin path and the escaped JSON
			// each stay one argument.
			String commands[] = {executionLocation+File.separator+"adsf"+File.separator+startUpBatFileName,"\""+executionLocation+"\"","\""+integratedProducts+"\""};
			logger.log(Level.INFO,"Command : "+Arrays.toString(commands));
			StartupUtil.executeCommand(commands);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in integrated products startup " + e.getMessage());
		}
	}
	
	public static void main(String[] args) throws Exception
	{
		SingleStartUp startUpObject = new SingleStartUp();
		// args[0] must hold the &quot;-escaped JSON array; without it this throws before any
		// product starts.
		startUpObject.executeStartUp(args[0]);
	}
	
	
	public void executeStartUp(String integratedProducts){
		try{
			// A parse failure here skips every product and the exit, and is only logged.
			integratedProducts = integratedProducts.replaceAll("&quot;", "\"");
			JSONArray productList =new JSONArray(integratedProducts); 
			String executionLocation;
			String executionCommand;
			String executionCommandFormat;
			executionLocation = "bin";
			executionCommand = "ADSStartup.bat";
			executionCommandFormat = "\"%s\" \"%s\" %s %s";
			// Queried once before the loop, so every product gets the same mode. A null homeDir
			// runs the wrapper in this JVM's working directory.
			boolean isInstalledAsService = isRunningAsService(null);
			String startupMode = (isInstalledAsService? "service" : "console");
			for(int i = 0 ; i<productList.length();i++){
				Object currentObj = productList.get(i);
				String productTagName=null;
				String productGUID=null;
				String showGUI="false";
				if(currentObj instanceof JSONObject){
					JSONObject productDetails=(JSONObject)currentObj;
					productTagName = (String)productDetails.get("TAG_NAME");
					// SHOW_SPLASHSCREEN is optional and defaults to "false", but if present it
					// must be a string or the cast throws.
					showGUI= productDetails.has("SHOW_SPLASHSCREEN")?(String)productDetails.get("SHOW_SPLASHSCREEN"):"false";
					productGUID =(String) productDetails.get("GUID");
				}
				else{
					// Plain string entries supply only a tag name; their GUID stays null for the
					// lookup below.
					productTagName = (String)currentObj;
				}
				String installationPath = RegistryUtil.getInstalledLocation(productGUID);
				if(installationPath!=null){
					String targetLocation=installationPath.trim()+File.separator+executionLocation;
					// Unlike shutdown, the location itself switches to the adsf subdirectory, so
					// the script receives that directory as its location argument.
					if(!((new File(targetLocation + File.separator + executionCommand)).exists())){
						targetLocation = targetLocation+ File.separator+"adsf";
					}
					// This formatted string is only logged. For example, it reads
					// "C:\P\bin\ADSStartup.bat" "C:\P\bin" service false, while the executed array
					// passes the same four values as separate elements.
					String command=String.format(executionCommandFormat, targetLocation+File.separator+executionCommand,targetLocation,startupMode,showGUI);
					
					logger.log(Level.INFO,"ProductTagName :: "+productTagName+" - Command : " +command);
					String commands[] = {targetLocation+File.separator+executionCommand,targetLocation,startupMode,showGUI};
					StartupUtil.executeCommand(commands);
				}
			}
			try{
	    		Thread.sleep(5000);
	    		// The exit runs only if the whole loop finished without an exception.
	    		System.exit(0);
	     	}
	    	catch(Exception ex){
	    		ex.printStackTrace();
	    	}
 		}
	     	 catch(Exception ex){
	     		logger.log(Level.INFO,ex.getMessage());
	     	}
	}
	
	/**
	 * Runs "wrapper.exe -q" against ..\conf\wrapper.conf from homeDir, or from the current working
	 * directory when homeDir is null. Returns true as soon as an output line contains "Running:
	 * Yes". Any exception, or output ending without that text, yields false.
	 */
	public static boolean isRunningAsService(String homeDir){
		try{
			String line = null;
			Process startUpModequery = null;
			String wrapperConf=".."+File.separator+"conf"+File.separator+"wrapper.conf";

			if(homeDir == null)
			{
				startUpModequery = Runtime.getRuntime().exec("wrapper.exe -q \""+wrapperConf+"\"");
			}
			else
			{
				startUpModequery = Runtime.getRuntime().exec("wrapper.exe -q \""+wrapperConf+"\"",null,new File(homeDir));
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(startUpModequery.getInputStream()));
			while((line = in.readLine()) != null)
			{
				if(line.contains("Running: Yes"))
				{
					return true;
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	 }
}

/*
 * Loads forwarder definitions from conf/logforwarding.properties under server.home, keeps one
 * forwarder object per entry, and rewrites the file when forwarders are added or removed.
 * FORWARDERS holds names each followed by a comma, and every setting is stored as "<name>_<key>",
 * so "fw1" has "fw1_HOST", "fw1_PORT" and so on. init reads the file into forwarderMap, then
 * initForwarderMap creates the instances. updateConfiguration and removeConfig write the file,
 * then revokeInstance runs init again.
 */
package com.calvodex.ads.fw.onpremise.logging.logforwarder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyslogForwardFileConfigHandler{
	/**
	 * One map per forwarder holding every configKeys entry, with "" for absent properties; set to
	 * null if loading throws.
	 */
	private ArrayList<HashMap> forwarderMap = null ;
	private static Logger logger=Logger.getLogger("ADSLogger");
	private static volatile SyslogForwardFileConfigHandler instance = null;
	
	/**
	 * Maps each forwarder name to its instance; rebuilt only when forwarderMap is non-empty.
	 */
	private HashMap<String, LogForwardInterface> logForwarderInstanceMap = null; 
	
	/**
	 * Suffixes read for each forwarder, and also the keys removeConfig deletes.
	 */
	private static String[] configKeys = {"PORT", "FORWARDER_NAME", "FORWARDER_CLASS", "IS_ENABLED", "HOST", "severity",
	                            "protocol","keyValueSeparator","keyPrefix","valueSuffix","PRODUCT_NAME","DEBUG_LOGS",
	                            "version", "IS_DEFAULT", "CONFIG_ID", "TYPE", "ACCESS_LOGS", "SAVE_AS_FILE", LogForwardConstants.LOGFORWARDER_WAIT_ON_SOCKET_ERROR};
	/**
	 * Computed once when the class loads; if server.home is unset, the path begins with "null".
	 */
	private static String fileName = System.getProperty("server.home")+File.separator+"conf"+File.separator+"logforwarding.properties";

	// Returns the lazily created singleton instance
	public static SyslogForwardFileConfigHandler getInstance()
	{
		// The first call creates and loads the instance; later calls return the same object.
		if (instance == null)
		{
			instance = new SyslogForwardFileConfigHandler();
			instance.init();
		}

		return instance;
	}
	
	private void init(){
		/**
		* Iterate through all the forwarders listed in the properties file and 
		* load their settings into the arraylist (forwarderMap) for further use.
		*/
		
		try{

		File confFile = new File(fileName);
		// An absent or empty file leaves forwarderMap as it was, and initForwarderMap still runs.
		if(confFile.exists() && confFile.length() != 0){
			Properties props = new Properties();
			try(InputStream in = new FileInputStream(confFile)){
				props.load(in);
				String forwarders = props.getProperty("FORWARDERS");
				// If FORWARDERS is missing, split throws NullPointerException and forwarderMap
				// becomes null. "fw1,fw2," splits into fw1 and fw2, because split drops trailing
				// empty strings.
				String[] arr = forwarders.split(",");
				forwarderMap = new ArrayList<>();
				for(int i =0; i<arr.length ; i++ ){
					String name = arr[i];
					// Skips empty names, such as the one produced by "fw1,,fw2".
					if(!name.equals("")){

					HashMap<String,String> map = new HashMap<String, String>();
					for(int j = 0; j < configKeys.length; j++){
						String configName = configKeys[j];
						map.put(configName, props.getProperty(name+"_"+configName,""));

					}
					

						forwarderMap.add(map);
					}
				}
				
			}
			catch(Exception e){
				forwarderMap = null;
			}
		}
		

		initForwarderMap();

        }
		catch(Exception e){
		   logger.log(Level.SEVERE,"Exception in ApplicationLogForwarderFileHandler.init() : ", e);
		}
	}
	
	private void initForwarderMap(){
		
		/*
		* Create an instance for each configured forwarder and store it in the map - logForwarderInstanceMap
		*/
		
		try{
			if(forwarderMap!=null && !forwarderMap.isEmpty()){
				
				logForwarderInstanceMap = new HashMap<String, LogForwardInterface>(); 
				for(Iterator<HashMap> it = forwarderMap.iterator(); it.hasNext();){
					HashMap map = it.next();
					String className = (String)(map.get(LogForwardConstants.FORWARDER_CLASS));
					// Needs a public no-argument constructor; any exception ends the loop, and the
					// instances created so far stay in the map.
					LogForwardInterface instance = (LogForwardInterface) Class.forName(className, false, this.getClass().getClassLoader()).newInstance();
					// If two entries share a FORWARDER_NAME, the later one replaces the earlier.
					logForwarderInstanceMap.put((String)map.get(LogForwardConstants.FORWARDER_NAME), instance);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception in ApplicationLogForwarderFileHandler.initForwarderMap() : ", e);
		}
	}
	

	public ArrayList<?> getForwarderMap(){
		// Returns the live list, not a copy.
		return forwarderMap;
	}
	
	/**
	 * A new file gets configProps as given. An existing non-empty file is merged: commas are
	 * stripped from the new FORWARDERS value, and the name is appended with a trailing comma
	 * unless it is already listed. Old "fw1," plus new "fw2," gives "fw1,fw2,". A file that exists
	 * but is empty is not written.
	 */
	public void updateConfiguration(Properties configProps){
		
		/*
		* Writes the new configuration to properties file
		*/
		
		OutputStream outStream = null;
		try{
			
			File confFile = new File(fileName);

			if(!confFile.exists()){
				confFile.createNewFile();
				outStream = new FileOutputStream(confFile);
				configProps.store(outStream, "");
			}
			else if(confFile.exists() && confFile.length()!=0){

				InputStream in = new FileInputStream(confFile);
				Properties props = new Properties();
				props.load(in);
				in.close();

				String oldForwarders = props.getProperty("FORWARDERS");
				String newForwarder = configProps.getProperty("FORWARDERS");
				newForwarder = newForwarder.replaceAll(",","");
				
				List<String> forwarders = Arrays.asList(oldForwarders.split(","));

				if(forwarders.contains(newForwarder)){
					configProps.put("FORWARDERS", oldForwarders);
				}else{
					configProps.put("FORWARDERS", oldForwarders+newForwarder+",");
				}
				// New values overwrite keys that already exist; a forwarder's keys that
				// configProps lacks keep their old values.
				props.putAll(configProps);
				// Opening FileOutputStream truncates the file, so store writes the whole merged
				// set.
				outStream = new FileOutputStream(confFile);
				outStream.write("".getBytes());
				props.store(outStream, null);
			}
			// Reloads so getForwarderMap and the instances match the file.
			revokeInstance();
		}catch(Exception e){
			logger.log(Level.SEVERE,"ApplicationLogForwarderFileHandler.updateConfiguration :",e);
		}
		finally{			
			try {
				if(outStream != null){
					outStream.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while closing OutputStream ApplicationLogForwarderFileHandler.updateConfiguration :",e);
			}
		}
		
	}
	
	public void removeConfig(Long configId){
		
		/*
		* Remove forwarder
		*/
		
		try{
			String forwarderName = "";
			
			for(Iterator<?> it = forwarderMap.iterator(); it.hasNext();){
				HashMap map = (HashMap)it.next();
				// Finds the forwarder by CONFIG_ID; a non-numeric CONFIG_ID throws, the catch logs
				// it, and nothing is removed.
				if(Long.parseLong((String)map.get(LogForwardConstants.CONFIG_ID)) == configId.longValue()){
					forwarderName = (String) map.get(LogForwardConstants.FORWARDER_NAME);
					break;
				}
			}

			File confFile = new File(fileName);
			InputStream in = new FileInputStream(confFile);
			Properties prop = new Properties();
			prop.load(in);
			in.close();
			String forwarders = prop.getProperty("FORWARDERS");

			for(int j = 0; j < configKeys.length; j++){
				String configName = configKeys[j];
				String key = forwarderName+"_"+configName;
				if(prop.containsKey(key)){
					prop.remove(key);
				}
			}

			// Removes the name together with its trailing comma, matching the comma-terminated
			// list.
			forwarders = forwarders.replace(forwarderName+",","");
			prop.put("FORWARDERS",forwarders);
			OutputStream out = new FileOutputStream(confFile);
			prop.store(out,null);
			out.close();
			revokeInstance();

		}catch(Exception e){
			//catch all sort of Exception
			logger.log(Level.SEVERE,"Exception in ApplicationLogForwarderFileHandler.removeConfig :",e);
		}
		
	}
	
	public void initiateForwarding(String forwarderName, HashMap msg, HashMap config){
		try{
			// An unknown name or an unloaded map throws NullPointerException, which is logged; the
			// result of sendMessage is discarded.
			logForwarderInstanceMap.get(forwarderName).sendMessage(msg, config);
		}catch(Exception e){
			//handle all kinds of exception
			logger.log(Level.SEVERE,"SyslogForwardFileConfigHandler.initiateForwarding() :",e);
		}
	}
	
	public void revokeInstance(){
		try{
				// Runs init on the existing singleton, which puts new forwarder instances in the
				// map; this method does not close the old ones or their sockets.
				instance.init();
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while revoking instance ApplicationLogForwarderFileHandler.revokeInstance :",e);
		} 
	}
	
	
}

/*
 * Launches the product's tray icon only when the product is not running as a service.
 * executeProgram is the InvokeClass entry point: ProcessHandler reaches it for commands of type
 * InvokeClass. It derives the home directory, builds a classpath from TrayIconManager.xml and
 * starts a separate java.exe running TrayIconHandler. The two startTrayIcon overloads instead read
 * a product's status file and run its tray-icon batch file. Every path hands the final command
 * line to process, which starts it and returns without waiting; homeDir and classpathList are
 * static and overwritten on each executeProgram call.
 */
package com.calvodex.ads.startup.trayicon;

import com.calvodex.ads.startup.actions.ProcessStreamReader;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.ConfigInfoParser;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  This class starts separate TrayIconHandler based on the TrayIconManager.xml configuration defined in the conf directory
 *  
 *
 */
public class TrayIconManager implements InvokeClass{

    public static String homeDir = "";
    /**
     * Captured once at class load, so later changes to user.dir do not affect the home directory
     * derived from it.
     */
    public static String userHome = System.getProperty("user.dir");
    public static List<String> classpathList = null;
    /**
     * A path relative to the working directory, given to ConfigInfoParser by every method that
     * reads tray settings.
     */
    public static String trayIconFile = File.separator + "conf" + File.separator + "TrayIconManager.xml";
    
    protected static Logger logger = Logger.getLogger("TrayIcon");
    
    
    @Override
    public void executeProgram(Properties additionalParams, String[] args) {
        try {
            
        	// The home directory is the working directory cut at its last backslash, so
        	// C:\Prod\bin gives C:\Prod; with no backslash, substring receives -1 and throws,
        	// which the catch below logs.
        	int index = userHome.lastIndexOf("\\");
        	 
        	homeDir = userHome.substring(0,index);
		          
	        if(!StartupUtil.isRunningAsService(homeDir)) {
	            logger.log(Level.INFO,"Product Not Running as Service. Running command for TrayIcon ");
	            
		           String classPath = null;
		           String productHome = System.getProperty("product.home");
		           String libraryHome =System.getProperty("java.library.path");  
		          
		           // db.home is resolved against the working directory and canonicalized, so
		           // relative settings become absolute before being passed to the child.
		           String dbHome = new File(userHome,System.getProperty("db.home")).getCanonicalPath();
		        
		           classpathList =  new ConfigInfoParser(trayIconFile).getClasspathForProcess("TrayIcon");        
	               
	               classPath = constructClassPath(classpathList,homeDir);
		
	               // Paths are built with backslashes and quoted so that directories containing
	               // spaces survive Runtime.exec's splitting of the command string.
	               String javaProps = " -Dserver.home=\""+homeDir+"\" -Dhaltjvm.on.dbcrash=\"false\""+
			           " -Djava.library.path=\""+libraryHome+"\""+
			           " -Dproduct.home=\""+productHome+"\""+
			           " -Ddb.home=\""+dbHome+"\""+
			           " -Dconf.dir=\""+homeDir+"\\conf\""+" -Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager -Djava.util.logging.config.file=\""+homeDir+"/conf/logging.properties\" "+
			           " -Dlog.dir=\"" + homeDir + "\\ppmLog\" " ;	

	               // Forwarded only when set in this JVM, so the child otherwise uses its own
	               // default.
	               String systemResource = System.getProperty("java.i18n.resource.system_baseName");
		           if( systemResource != null){
		             	javaProps = javaProps + "-Djava.i18n.resource.system_baseName="+systemResource+" ";
		           }
		        		       		       
		           // The three trailing arguments come from AdditionalParams; any that are absent
		           // are passed as the literal word "null".
		           String command = "\""+homeDir+"\\jre\\bin\\java.exe\" "+
		                                javaProps+
		                                " -cp "+"\""+classPath+"\""+
		                                " com.calvodex.ads.startup.trayicon.TrayIconHandler "+
		                                additionalParams.getProperty("trayInfoFileName")+" "+
		                                additionalParams.getProperty("processInfoFileName")+" "+
		                                additionalParams.getProperty("WebServerPortFileName");
		           
		           process(command);
	           }
	           else {
	        	   logger.log(Level.INFO,"Product running as Service. Quitting TrayIcon process");
	           }
        } catch(Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);;
		}
    }
    
    /**
     * The tray icon starts only if the parent product is not a service and product_detail.conf
     * reports STARTED. Any other non-null status except STOPPED, including STARTED with a service
     * parent, logs the service message; null or STOPPED logs "not running".
     */
    public static void startTrayIcon(String productName) {
    	try {
	        String parentLocation = TrayIconHandler.getInstallationLocation(new ConfigInfoParser(trayIconFile).getProperty("parentProduct"));
	        String productLocation = TrayIconHandler.getInstallationLocation(productName);
	        String confFileName = productLocation.trim()+File.separator+"conf"+File.separator+"product_detail.conf";
	        String isProductStarted = StartupUtil.getProductDetails("PRODUCT_STATUS", confFileName);
	        
	        if(!StartupUtil.isRunningAsService(parentLocation.trim()) && isProductStarted != null && isProductStarted.equalsIgnoreCase("STARTED")) {
	            logger.log(Level.INFO,"Parent Product Not Running as Service. Running command for TrayIcon "+productName);
	            productLocation = productLocation.trim()+File.separator+"bin";
	            String batFileName = new ConfigInfoParser(trayIconFile).getProperty("trayiconBat");
	            String batFileLocation = productLocation + batFileName;
	            // The configured batch name is appended straight to the bin path; if that file is
	            // absent, the name is tried again with a separator and "adsf" prefixed.
	            if(!new File(batFileLocation).exists()) {
	                batFileLocation = productLocation + File.separator + "adsf"+batFileName;
	            }
	            String command = "\""+batFileLocation+"\" "+"\""+productLocation+"\"";
	            process(command);
	        }
	        else if(isProductStarted != null && !isProductStarted.equalsIgnoreCase("STOPPED")) {
	            logger.log(Level.INFO,"Parent Product running as Service. Quitting TrayIcon process");
	        }
	        else {
	            logger.log(Level.INFO,"Product is not Running. Quitting TrayIcon process");
	        }
        } catch(Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);;
		}
    }
    
    /**
     * Same decision as the one-argument overload, but the parent tag is passed in and nothing
     * happens off Windows. The order of the last two checks differs: null or STOPPED logs "not
     * running", and every remaining case logs the service message.
     */
    public static void startTrayIcon(String productTagName,String parentProductTagName){
    	try{
    		boolean isWindows = StartupUtil.isWindows();
    		if(isWindows){
    			String parentLocation = TrayIconHandler.getInstallationLocation(parentProductTagName);
    			String productLocation = TrayIconHandler.getInstallationLocation(productTagName);
    			String confFileName = productLocation.trim()+File.separator+"conf"+File.separator+"product_detail.conf";
    			String isProductStarted = StartupUtil.getProductDetails("PRODUCT_STATUS",confFileName);
    			if(!StartupUtil.isRunningAsService(parentLocation.trim()) && isProductStarted != null && isProductStarted.equalsIgnoreCase("STARTED")){
    				logger.log(Level.INFO,"Parent Product Not Running as Service. Running command for TrayIcon "+productTagName);
    				productLocation = productLocation.trim()+File.separator+"bin";
    				String batFileName = new ConfigInfoParser(trayIconFile).getProperty("trayiconBat");
    				// The configured name is appended directly to the "bin" path, so it has to
    				// carry its own leading separator. The fallback inserts a separator and
    				// "adsf" before that name.
    				String batFileLocation = productLocation+batFileName;
    				if(!(new File( batFileLocation)).exists()){
    					batFileLocation = productLocation+File.separator+"adsf"+batFileName;
    				}
    				String command = "\""+batFileLocation+"\" \""+productLocation+"\"";
    				process(command);
    			}
    			else if(isProductStarted == null || isProductStarted.equalsIgnoreCase("STOPPED")){
    				logger.log(Level.INFO,"Product is not Running. Quitting TrayIcon process");
    			}
    			else{
    				logger.log(Level.INFO,"Parent Product running as Service. Quitting TrayIcon process");
    			}
    		}
        }
    	catch(Exception e){
    		logger.log(Level.SEVERE,e.getMessage(),e);
    	}
    }
    
    /**
     * Starts the command and copies its stdout to System.out and its stderr to System.err on two
     * readers. It returns at once without waiting for the process or reading its exit code.
     */
    public static void process(String command) {
        try{
            Process p1 = Runtime.getRuntime().exec(command);
            ProcessStreamReader inputReader = new ProcessStreamReader(p1.getInputStream(),System.out);
            ProcessStreamReader outputReader = new ProcessStreamReader(p1.getErrorStream(),System.err);

            inputReader.start();
            outputReader.start();
        }
        catch(Exception e){
        	logger.log(Level.SEVERE,e.getMessage(),e);
        }
    }
    
    
    /**
     * Each entry is concatenated to homeDir with no separator added, so entries must start with
     * one; homeDir C:\Prod and entry \lib\a.jar give "C:\Prod\lib\a.jar;". The result always ends
     * with a semicolon, and an empty list gives an empty string.
     */
    private static String constructClassPath(List<String> referencedFiles, String homeDir) {
    	StringBuilder result = new StringBuilder();
    	for (String file : referencedFiles) {
    		result.append(homeDir + file + ";");
    	}
    	return result.toString();
    }
    
}

/*
 * Starts a separate tray-icon process on Windows through cmd.exe, in one of two ways.
 * executeProgram waits until the product details are marked as populated, builds a java.exe
 * command line from system properties and a classpath read from the TrayIconManager.xml config,
 * then runs TrayIconHandler. startTrayIcon instead runs a batch file from another installed
 * product's bin folder, but only when that product's status is STARTED and its parent is not a
 * service. Both pass their command to process, which starts it without waiting and copies its
 * output on reader threads. executeProgram also stores the derived install folder in the static
 * homeDir.
 */
package com.calvodex.ads.startup.trayicon;

import com.calvodex.ads.startup.actions.ProcessStreamReader;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.ConfigInfoParser;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrayIconManager implements InvokeClass {

    /**
     * Set by executeProgram to the parent folder of user.dir; stays empty until then.
     */
    public static String homeDir = "";
    public static String userHome = System.getProperty("user.dir");

    public static List<String> classpathList = null;
    /**
     * Relative path handed to ConfigInfoParser by both launch paths.
     */
    public static String trayIconFile = File.separator + "conf" + File.separator + "TrayIconManager.xml";

    protected static Logger logger = Logger.getLogger("TrayIcon");

    @Override
	public void executeProgram(Properties additionalParams, String[] args) {
        try {
            // Cuts user.dir at its last backslash, e.g. "C:\App\bin" gives "C:\App"; with no
            // backslash the index is -1, substring throws and the catch below logs it.
            int lastSeparatorIndex = userHome.lastIndexOf("\\");
            homeDir = userHome.substring(0, lastSeparatorIndex);
            if(!StartupUtil.isRunningAsService(homeDir)){
                // Polls once a second and blocks with no time limit until the property reads
                // "true" in any case; an interrupt ends the wait through the catch.
                while(System.getProperty("IS_PRODUCT_DETAILS_POPULATED") == null || !System.getProperty("IS_PRODUCT_DETAILS_POPULATED").equalsIgnoreCase("true")){
                    Thread.sleep(1000);
                }
                logger.log(Level.INFO,"Product Not Running as Service. Running command for TrayIcon ");
                String classPath = null;
                String productHome = System.getProperty("product.home");
                String libraryHome = System.getProperty("java.library.path") ;
                // db.home is resolved against user.dir; if the property is unset, the File
                // constructor gets a null child and throws.
                String dbHome = new File(userHome, System.getProperty("db.home")).getCanonicalPath();
                classpathList = new ConfigInfoParser(trayIconFile).getClasspathForProcess("TrayIcon");;
                classPath = constructClassPath(classpathList,homeDir);
                String javaProps = " -Dserver.home=\""+homeDir+"\" -Dhaltjvm.on.dbcrash=\"false\" -Djava.library.path=\""+libraryHome+"\" -Dproduct.home=\""+productHome+"\" -Ddb.home=\""+dbHome+"\" -Dconf.dir=\""+homeDir+"\\conf\" -Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager -Djava.util.logging.config.file=\""+homeDir+"/conf/logging.properties\"  -Dlog.dir=\""+homeDir+"\\ppmLog\" ";
				String systemResource = System.getProperty("java.i18n.resource.system_baseName");
				if(systemResource != null) {
					javaProps = javaProps + "-Djava.i18n.resource.system_baseName="+systemResource+" ";
				}
                // The three file names are appended as plain arguments; a missing key becomes the
                // text "null".
                String command = "\"" + homeDir + "\\jre\\bin\\java.exe\" " + javaProps + " -cp \"" + classPath
    									+ "\" com.calvodex.ads.startup.trayicon.TrayIconHandler "+additionalParams.getProperty("trayInfoFileName")+" "+additionalParams.getProperty("processInfoFileName")+" "+additionalParams.getProperty("WebServerPortFileName");
                
                process(command);
            }
            else{
                logger.log(Level.INFO,"Product running as Service. Quitting TrayIcon process");
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE,e.getMessage(),e);
        }
	}
    
    /**
     * Does nothing on non-Windows systems; status is read from product_detail.conf under the
     * product's install location.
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
    				String batFileLocation = productLocation+batFileName;
    				// If the batch file is not directly in bin, it looks in bin\adsf instead; the
    				// second path is used without checking that it exists.
    				if(!(new File( batFileLocation)).exists()){
    					batFileLocation = productLocation+File.separator+"adsf"+batFileName;
    				}
    				// The bin folder is passed, quoted, as the batch file's only argument.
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
     * Returns as soon as the process and readers are started; it never waits for the process to
     * end, and start failures are only logged.
     */
    public static void process(String command){
    	try{
            List<String> commandList = new ArrayList<String>();
            commandList.add("cmd.exe");
            commandList.add("/c");
            commandList.add(command);
            ProcessBuilder probuilder = new ProcessBuilder( commandList );
            // With error output merged, everything the process prints arrives on the input stream
            // and goes to System.out through the first reader.
            probuilder.redirectErrorStream(true);
            Process startedProcess = probuilder.start();
            ProcessStreamReader inputReader = new ProcessStreamReader(startedProcess.getInputStream(), System.out);
            ProcessStreamReader outputReader = new ProcessStreamReader(startedProcess.getErrorStream(), System.err);
            inputReader.start();
            outputReader.start();
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE,e.getMessage(),e);
    	}
    }
   
    /**
     * Appends each entry directly after homeDir and ends it with ";", e.g. "C:\App" and
     * "\lib\a.jar" give "C:\App\lib\a.jar;"; an empty list gives "".
     */
    private static String constructClassPath(List<String> referencedFiles,String homeDir)
    {
    	StringBuilder result = new StringBuilder();
    	for(String file :referencedFiles){
    		result.append(homeDir + file+ ";");
    	}
    	return result.toString();
    }

}

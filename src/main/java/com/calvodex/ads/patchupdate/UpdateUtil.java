/*
 * Static helpers shared by the patch pre-processor and the JRE updater, all working relative to
 * the product home. They read and merge-write properties files, detect the high-availability
 * server role from conf/fos.conf, and run commands through bin/RunAsAdmin.exe. They also show
 * errors as a dialog or on the console, check a two-factor mode flag in the database, and edit
 * conf/wrapper.conf in place. Most methods log or print failures instead of throwing, so callers
 * get a default result (an empty Properties, false, or an unchanged file) rather than an
 * exception.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ads.fw.ha.HAHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class UpdateUtil {
    private static Logger logger = Logger.getLogger(UpdateUtil.class.getName());
    /**
     * Default role returned by getHAServerType when HA is off, when fos.conf is missing, or when
     * reading it fails.
     */
    private static String haMaster = "MASTER";
    private static String haFOS = "conf"+File.separator+"fos.conf";
    
    static String getFilePath(String fileName) {
        return getHomeDirectory()+File.separator+fileName;
    }
    
    static boolean isMasterServer() {
        // equalsIgnoreCase(null) is false, so a fos.conf without an ha.server entry makes this
        // false even though HA is enabled.
        return haMaster.equalsIgnoreCase(getHAServerType());
    }
    
    /**
     * Returns the ha.server value from conf/fos.conf when HA is enabled and the file exists. It
     * returns null if that key is absent, and "MASTER" otherwise.
     */
    private static String getHAServerType() {
        String haServer = haMaster;
        if (HAHandler.isHAEnabled()) {
            FileInputStream fosFileStream = null;
           try {
               final File fosFileConf = new File(getFilePath(haFOS));
               if (fosFileConf.exists()) {
                   Properties fosConf = new Properties();
                   fosFileStream = new FileInputStream(new File(getFilePath(haFOS))); 
                   fosConf.load(fosFileStream);
                   haServer = fosConf.getProperty("ha.server");
               }
           } catch (Exception e) {
               e.printStackTrace();
           } finally {
               if (fosFileStream != null) {
                   try {
                       fosFileStream.close();
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
               } 
           }
        }
        return haServer;
     } 
    
    static String getProductConfPath() {
        return getHomeDirectory()+File.separator+"conf"+File.separator+"product.conf";
    }

    static String getHomeDirectory() {
        return UpdateManagerUtil.getHomeDirectory();
    }
    
    private static String haRunAsAdmin = "bin"+File.separator+"RunAsAdmin.exe";
    
    /**
     * Runs bin/RunAsAdmin.exe with cmd, params and the fixed argument "replace". It blocks until
     * the process ends and returns its exit code; waitFor throws InterruptedException if the
     * thread is interrupted.
     */
    public static int runAsAdmin(String cmd, String params) throws Exception {
        String runAsExe = getFilePath(haRunAsAdmin);
        ProcessBuilder pb = new ProcessBuilder(runAsExe,cmd,params, "replace");
        Process process   = pb.start();
        int errorCode = process.waitFor();
        return errorCode;
    }
    
    /**
     * Merges newprops into the file: existing keys not in newprops are kept and matching keys are
     * overwritten. For example, a file with a=1 and b=2 merged with b=3 becomes a=1, b=3.
     * Properties.store rewrites the whole file, so its comments and key order are not kept. Errors
     * are printed, not thrown, so a caller cannot tell whether the write happened.
     */
    public static void storeProperties(Properties newprops,String confFileName)
    {
        Properties props = new Properties();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if(new File(confFileName).exists()) {
                fis = new FileInputStream(confFileName);
                props.load(fis);
                fis.close();
            }
            for (Enumeration keys = newprops.propertyNames(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                props.setProperty(key, newprops.getProperty(key));
            }
            fos = new FileOutputStream(confFileName);
            props.store(fos, null);
            fos.close();
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }
        finally {
            try {
                if(fis != null) {
                    fis.close();
                }
                if(fos != null) {
                    fos.close();
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
    }
    
    /**
     * Never returns null. A missing or unreadable file yields an empty Properties, so callers such
     * as installPatch carry on and create the file on the next store.
     */
    public static Properties getProperties(String confFileName)
    {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            if(new File(confFileName).exists()) {
                fis = new FileInputStream(confFileName);
                props.load(fis);
                fis.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if(fis != null) {
                    fis.close();
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            }
        }
        return props;
    }
    
    /**
     * Logs at SEVERE in every case, then shows a modal error dialog in GUI mode or prints the
     * message to the update console otherwise.
     */
    public static void displayError(String message){
        logger.severe(message);
        if(UpdateManager.isGUI()){
                JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message,"Error",JOptionPane.ERROR_MESSAGE);
        }
        else{
            ConsoleOut.println(message);
        }
    }

    /**
     * Same path as displayError, with only the dialog title and icon changed; the log level stays
     * SEVERE.
     */
    public static void displayWarning(String message){
        logger.severe(message);
        if(UpdateManager.isGUI()){
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message,"Warning",JOptionPane.WARNING_MESSAGE);
        }
        else{
            ConsoleOut.println(message);
        }
    }
    	/**
	 * This method checks if the TFA mode given is enabled 
     * @param providerName - Name of the mode which we have to check
	 *
	 * @return <code>true</code> if enabled<code>false</code> otherwise
	 */
    static boolean isTFAModeEnabled(String providerName){
		// Returns true only if no joined ADSTFAProviderModes row for the mode has ENABLED false. A
		// mode with no matching rows gives true, because the loop never runs. A null ENABLED
		// throws NullPointerException on unboxing, which the catch turns into false.
		try{
				SelectQuery providersQuery = new SelectQueryImpl(new Table("AaaPamModule"));
				providersQuery.addJoin(new Join("AaaPamModule","ADSTFAProviderModes", new String[]{"NAME"}, new String[]{"MODE_NAME"}, 2));
				providersQuery.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
				providersQuery.setCriteria(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), providerName, 0));
				DataObject providersObj = DataAccess.get(providersQuery);
				for (Iterator pamIterator = providersObj.getRows("ADSTFAProviderModes"); pamIterator.hasNext();) {
					Row pamRow = (Row) pamIterator.next();
					Boolean enabled = (Boolean)pamRow.get("ENABLED");
					if(!enabled) return false;
				}
				return true;
			}
			catch(Exception e){
				logger.log(Level.INFO, "", e);
			}
			return false;
	}
    
    /**
     * For each JSON key: a key missing from wrapper.conf is appended as key=value; a key with a
     * different value has its line replaced; a key with an equal value is left alone. For example,
     * with "x=1" in the file and {x:"2"} as input, line "x=1" becomes "x=2". The file is written
     * once, at the end, only if something changed.
     */
    public static void addPropertiesToWrapperConf(JSONObject propValue) {
    	try {
    		String homeDir = UpdateUtil.getHomeDirectory();
    		Boolean writeToFile = false;
    		String wrapperLocation = homeDir + File.separator+"conf"  + File.separator + "wrapper.conf";                  
    		List<String> wrapperData = FileUtils.readLines(new File(wrapperLocation), (String) null);   
    		Properties wrapperProperties = PropertiesFileUtil.getPropertiesFromFile(wrapperLocation);
    		Iterator<String> keys = propValue.keys();
    		while(keys.hasNext()) {
    			String key = keys.next();
    			String valueToAdd = key+"="+propValue.getString(key);
    			if(wrapperProperties.getProperty(key,null) == null) {
    				wrapperData.add(valueToAdd);
    				writeToFile = true;
    			} else if(!wrapperProperties.getProperty(key).equals(propValue.getString(key))) {
    				// The line is found by its exact "key=value" text, or else by the key it declares.
    				int index = wrapperData.indexOf(key + "=" + wrapperProperties.getProperty(key));
    				if(index < 0) {
    					// Covers lines that Properties parses to the same pair but whose text
    					// differs, such as "x = 1". If no line is found, set(-1) throws, the catch
    					// logs it, and the file is left unwritten even for keys that were already
    					// handled.
    					index = findPropertyLine(wrapperData, key);
    				}
    				wrapperData.set(index,valueToAdd);
    				writeToFile = true;
    			}
    		}
    		if(writeToFile) {
    			FileUtils.writeLines(new File(wrapperLocation), null, wrapperData);
    			logger.log(Level.INFO, "Sucessfully added properties to wrapper file");
    		}
    	}
    	catch(Exception ex) {
    		logger.log(Level.INFO, "Exception while trying to add properties to wrapper file : "+ex);
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Scans from the last line back because a later declaration overrides an earlier one when
     * Properties loads the file, so it finds the line that set the current value. Each line is
     * parsed on its own, so continuation lines are not joined, and comment or blank lines declare
     * nothing.
     */
    private static int findPropertyLine(List<String> lines, String key) {
    	for(int i = lines.size() - 1; i >= 0; i--) {
    		Properties lineProps = new Properties();
    		try {
    			lineProps.load(new StringReader(lines.get(i)));
    		} catch(Exception e) {
    			continue;
    		}
    		if(lineProps.getProperty(key) != null) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    public static void addPreLaunchEntriesToWrapper() {
    	try {
    		// Uses the product.home or server.home system property, not the update manager's home
    		// directory as addPropertiesToWrapperConf does. A null home becomes the path
    		// "null/conf/wrapper.conf", the read fails, and the failure is only logged.
    		String homeDir = UpdateUtil.getProductHome();
    		Boolean writeToFile = false;
    		String wrapperLocation = homeDir + File.separator+"conf"  + File.separator + "wrapper.conf";                  
    		List<String> wrapperData = FileUtils.readLines(new File(wrapperLocation), (String) null); 
    		// The exact argv.1 line guards the whole block, so repeated calls add the five
    		// pre-launch lines only once.
    		if( !wrapperData.contains("wrapper.event.jvm_prelaunch.command.argv.1=\".." + File.separator +"bin"+ File.separator+ "adsf"+ File.separator+"ADSChangeJRE.bat\"")) {
    			wrapperData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".."+ File.separator +"bin"+ File.separator+ "adsf"+ File.separator+ "ADSChangeJRE.bat\"");
    			wrapperData.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
    			wrapperData.add("wrapper.event.jvm_prelaunch.command.block.timeout=20");
    			wrapperData.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
    			wrapperData.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
    			writeToFile = true;
    		}
    		if(writeToFile) {
    			FileUtils.writeLines(new File(wrapperLocation), null, wrapperData);
    			logger.log(Level.INFO, "Sucessfully added jre corrector to wrapper file");
    		}
    	}
    	catch(Exception ex) {
    		logger.log(Level.INFO, "Exception while trying to add jre corrector to wrapper file : "+ex);
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Prefers product.home and falls back to server.home; it returns null when neither property is
     * set.
     */
    public static String getProductHome() {
        String productHome = System.getProperty("product.home");

        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }    
}

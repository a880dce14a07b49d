/*
 * Static helpers for the patch update steps. They resolve paths under the update manager's home,
 * read product and HA settings from properties files, and query or control Windows services
 * through external commands. They also show messages in GUI or console mode, check TFA modes in
 * the database and edit wrapper.conf. Properties files are read whole; a missing file gives empty
 * properties, and I/O errors are logged at INFO rather than thrown. Both wrapper.conf editors read
 * every line, change the list in memory and write the file back only when something changed.
 * getProductHome, unlike the others, resolves the home from system properties.
 */
package com.calvodex.ads.fw.tppatchupdate;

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

    private static String haMaster = "MASTER";
    private static String haFOS = "conf" + File.separator + "fos.conf";

    /**
     * fileName is relative to the home, so conf/fos.conf becomes <home>/conf/fos.conf.
     */
    static String getFilePath(String fileName) {
        return getHomeDirectory() + File.separator + fileName;
    }

    /**
     * Case-insensitive, so "master" in fos.conf also counts.
     */
    static boolean isMasterServer() {
        return haMaster.equalsIgnoreCase(getHAServerType());
    }

    /**
     * Defaults to MASTER: a node without HA, without fos.conf, or whose file cannot be read counts
     * as master. If fos.conf exists but lacks ha.server, null is returned and isMasterServer gives
     * false.
     */
    private static String getHAServerType() {
        String haServer = haMaster;
        if (HAHandler.isHAEnabled()) {
            FileInputStream fosFileStream = null;
            try {
                if (new File(getFilePath(haFOS)).exists()) {
                    Properties fosConf = new Properties();

                    fosFileStream = new FileInputStream(new File(getFilePath(haFOS)));
                    fosConf.load(fosFileStream);
                    haServer = fosConf.getProperty("ha.server");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Occured ::", e);
            } finally {
                if (fosFileStream != null) {
                    try {
                        fosFileStream.close();
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception Occured ::", e);
                    }
                }
            }
        }
        return haServer;
    }

    static String getProductConfPath() {
        return getHomeDirectory() + File.separator + "conf" + File.separator + "product.conf";
    }

    /**
     * Returns null when product.conf is missing or has no product.name.
     */
    static String getProductName() {
        Properties productDetails = getProperties(getProductConfPath());
        return productDetails.getProperty("product.name");
    }

    public static final String DB_POSTGES = "Postgres";

    static String getHomeDirectory() {
        return UpdateManagerUtil.getHomeDirectory();
    }

    /**
     * Runs the Windows command "sc query <name>". Exit code 0 means the service manager knows the
     * service. A failure to launch, or an interrupt while waiting, gives false.
     */
    public static boolean isServicePresent(String serviceName) {
        try {
            ProcessBuilder pb = new ProcessBuilder("sc", "query", serviceName);
            Process process = pb.start();
            int exitCode = process.waitFor();
            return exitCode == 0;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking service presence ::", e);
            return false;
        }
    }

    private static String haRunAsAdmin = "bin" + File.separator + "RunAsAdmin.exe";

    /**
     * Launches bin/RunAsAdmin.exe under the home with cmd, params and the fixed argument
     * "replace", waits for it and returns its exit code unchecked. params stays a single argument,
     * e.g. "stop MyService".
     */
    public static int runAsAdmin(String cmd, String params) throws Exception {
        String runAsExe = getFilePath(haRunAsAdmin);
        ProcessBuilder pb = new ProcessBuilder(runAsExe, cmd, params, "replace");
        Process process = pb.start();
        int errorCode = process.waitFor();
        return errorCode;
    }

    /**
     * Merges newprops into the file: keys in newprops overwrite, other keys are kept, and a
     * missing file is created. Properties.store rewrites the whole file, dropping its comments and
     * original order.
     */
    public static void storeProperties(Properties newprops, String confFileName) {
        Properties props = new Properties();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            if (new File(confFileName).exists()) {
                fis = new FileInputStream(confFileName);
                props.load(fis);
                fis.close();
            }
            // propertyNames also lists keys from newprops' defaults, so inherited values are
            // written too.
            for (Enumeration keys = newprops.propertyNames(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                props.setProperty(key, newprops.getProperty(key));
            }
            fos = new FileOutputStream(confFileName);
            props.store(fos, null);
            fos.close();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception Occured ::", ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception Occured ::", ex);
            }
        }
    }

    /**
     * Never returns null. A missing file gives empty properties, and a read error leaves whatever
     * was loaded before the failure.
     */
    public static Properties getProperties(String confFileName) {
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            if (new File(confFileName).exists()) {
                fis = new FileInputStream(confFileName);
                props.load(fis);
                fis.close();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception Occured ::", ex);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception Occured ::", ex);
            }
        }
        return props;
    }

    /**
     * Logs at SEVERE, then shows a modal error dialog in GUI mode or prints to the console
     * otherwise.
     */
    public static void displayError(String message) {
        logger.severe(message);
        if (UpdateManager.isGUI()) {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Error", JOptionPane.ERROR_MESSAGE);
        } else {
            ConsoleOut.println(message);
        }
    }

    /**
     * Works like displayError with a warning dialog, but still logs at SEVERE.
     */
    public static void displayWarning(String message) {
        logger.severe(message);
        if (UpdateManager.isGUI()) {
            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message, "Warning", JOptionPane.WARNING_MESSAGE);
        } else {
            ConsoleOut.println(message);
        }
    }

    /**
     * Method to check if the given TFA mode is enabled
     *
     * @param providerName name of the TFA Mode to check
     * @return True if the given TFA Mode is enabled on the server, False
     * otherwise.
     */
    static boolean isTFAModeEnabled(String providerName) {
        try {
            // Reads the ADSTFAProviderModes rows whose MODE_NAME equals providerName, joined to
            // AaaPamModule where NAME matches MODE_NAME.
            SelectQuery providersQuery = new SelectQueryImpl(new Table("AaaPamModule"));
            providersQuery.addJoin(new Join("AaaPamModule", "ADSTFAProviderModes", new String[]
                {
                    "NAME"
                }, new String[]
                {
                    "MODE_NAME"
                }, 2));
            providersQuery.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
            providersQuery.setCriteria(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), providerName, 0));
            DataObject providersObj = DataAccess.get(providersQuery);
            for (Iterator pamIterator = providersObj.getRows("ADSTFAProviderModes"); pamIterator.hasNext();) {
                Row pamRow = (Row) pamIterator.next();
                //Return false if any of the Provider Mode(s) is disabled.
                if (!((Boolean) pamRow.get("ENABLED")).booleanValue()) {
                    return false;
                }
            }
            //Return TRUE only if all configured TFA Modes are enabled or no mode is configured.
            return true;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        // Reached only after an exception, which is logged.
        return false;
    }

    /**
     * For each key in propValue, appends key=value when wrapper.conf lacks the key, or replaces
     * the existing line when the value differs; equal values are left alone. Example: {"a":"2"}
     * against a line a=1 turns that line into a=2, while {"b":"1"} adds b=1 at the end.
     */
    public static void addPropertiesToWrapperConf(JSONObject propValue) {
        try {
            String homeDir = getHomeDirectory();
            Boolean writeToFile = false;
            String wrapperLocation = homeDir + File.separator + "conf" + File.separator + "wrapper.conf";
            // A null encoding reads with the platform default charset; writeLines below does the
            // same.
            List<String> wrapperData = FileUtils.readLines(new File(wrapperLocation), (String) null);

            Properties wrapperProperties = PropertiesFileUtil.getPropertiesFromFile(wrapperLocation);
            Iterator<String> keys = propValue.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                String valueToAdd = key + "=" + propValue.getString(key);

                if (wrapperProperties.getProperty(key, null) == null) {
                    wrapperData.add(valueToAdd);
                    writeToFile = true;
                    continue;
                }

                if (!wrapperProperties.getProperty(key).equals(propValue.getString(key))) {
                    // The existing line is found by its exact "key=value" text, or else by the
                    // key that the line declares.
                    int index = wrapperData.indexOf(key + "=" + wrapperProperties.getProperty(key));
                    if (index < 0) {
                        index = findPropertyLine(wrapperData, key);
                    }
                    // If neither search finds the line, index is -1 and set throws, so the catch
                    // logs it and nothing is written, including keys handled earlier in the loop.
                    wrapperData.set(index, valueToAdd);
                    writeToFile = true;
                }

            }

            if (writeToFile) {
                FileUtils.writeLines(new File(wrapperLocation), null, wrapperData);
                logger.log(Level.INFO, "Sucessfully added properties to wrapper file");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while trying to add properties to wrapper file : {0}", e);
            logger.log(Level.INFO, "Exception Occured ::", e);
        }
    }
    
    /**
     * Appends the jvm_prelaunch entries that run bin/adsf/ADSChangeJRE.bat, with blocking, a
     * timeout of 20 and CONTINUE on exit. They are added only when the exact argv.1 line is
     * absent, so repeated calls add the block once.
     */
    public static void addPreLaunchEntriesToWrapper()  {
        try {
            String homeDir = getProductHome();
            Boolean writeToFile = false;
            
            String wrapperLocation = homeDir + File.separator + "conf" + File.separator + "wrapper.conf";
            List<String> wrapperData = FileUtils.readLines(new File(wrapperLocation), (String) null);

            // The match is on exact line text built with the running platform's separator; a line
            // written with the other separator or different spacing is not recognised.
            if(!wrapperData.contains("wrapper.event.jvm_prelaunch.command.argv.1=\".."+File.separator+"bin"+File.separator+"adsf"+File.separator+"ADSChangeJRE.bat\"")){
                wrapperData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".."+File.separator+"bin"+File.separator+"adsf"+File.separator+"ADSChangeJRE.bat\"");
                wrapperData.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
                wrapperData.add("wrapper.event.jvm_prelaunch.command.block.timeout=20");
                wrapperData.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
                wrapperData.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
                writeToFile = true;
            }                        

            if (writeToFile) {
                FileUtils.writeLines(new File(wrapperLocation), null, wrapperData);
                logger.log(Level.INFO, "Sucessfully added jre corrector to wrapper file");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while trying to add jre corrector to wrapper file : {0}", e);
            logger.log(Level.INFO, "Exception Occured ::", e);
        }
    }
    
    /**
     * Scans from the last line back, parsing each line as a one-line properties file, and returns
     * the first index that defines key, i.e. its last definition in the file. Comment and blank
     * lines define nothing. Returns -1 if no line matches.
     */
    private static int findPropertyLine(List<String> lines, String key) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            Properties lineProps = new Properties();
            try {
                lineProps.load(new StringReader(lines.get(i)));
            } catch (Exception e) {
                continue;
            }
            if (lineProps.getProperty(key) != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prefers product.home and falls back to server.home; returns null if neither system property
     * is set.
     */
    public static String getProductHome(){
        String productHome = System.getProperty("product.home");
        if(productHome == null){
           productHome = System.getProperty("server.home");
        }
        return productHome;
    }
}

/*
 * Builds a Tomcat JULI file handler that also registers its archiving settings with LogsArchiver.
 * Each constructor stores its settings in the fields, then calls configure. configure reads
 * LogManager properties keyed by the class name, uses the field values as fallbacks, and passes
 * the result to LogsArchiver as a HandlerInfo. Two private helpers edit logging property files on
 * disk: one adds a handler name to the static configuration, and one writes a per-logger handler
 * block into dynamic-logging.properties.
 */
package com.adventnet.sym.adsm.security.server;

import com.adventnet.mfw.logging.HandlerInfo;
import com.adventnet.mfw.logging.LogsArchiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.juli.FileHandler;

public class ADMPFileHandler extends FileHandler {

    /**
     * These fields are the fallback values for configure when the matching LogManager property is
     * absent.
     */
    private Boolean isArchiveEnable = false;
    private int archieveInterval = 5;
    /**
     * Passed to HandlerInfo unchanged. No setter or property overrides it.
     */
    private final int maxFilesPerDay = 3;
    private String suffix = ".log";
    private String prefix = "juli";
    private String fileDirectory = "..\\logs";
    private String archieveDirectory = "../logs/archive/";

    public ADMPFileHandler() {
        super();
        configure();
    }

    /**
     * isArchieve must not be null, because setArchiveEnable takes a primitive boolean and unboxing
     * a null throws NullPointerException.
     */
    public ADMPFileHandler(String directory, String prefix, String suffix, String archiveDir, Boolean isArchieve, int archieveInterval) {
        super(directory, prefix, suffix);
        // The setters run before configure so that the passed values, not the field initialisers,
        // become the fallbacks.
        setFileDirectory(directory);
        setPrefix(prefix);
        setSuffix(suffix);
        setArchieveDirectory(archiveDir);
        setArchiveEnable(isArchieve);
        setArchieveInterval(archieveInterval);
        configure();
    }

    /**
     * The directory, prefix and suffix here go only to the parent. configure still falls back to
     * the field initialisers.
     */
    public ADMPFileHandler(String directory, String prefix, String suffix) {
        super(directory, prefix, suffix);
        configure();
    }

    private void configure() {

        // getClass() gives the runtime class, so a subclass reads properties under its own name
        // instead of this one.
        String className = this.getClass().getName();
        String archivedir = getProperty(className + ".archive.dir", getArchieveDirectory());
        String logDir = getProperty(className + ".directory", getFileDirectory());
        String handlerPreFix = getProperty(className + ".prefix", getPrefix());
        String handlerSuffix = getProperty(className + ".suffix", getSuffix());
        // Boolean.parseBoolean gives true only for "true" in any case. Any other text disables
        // archiving.
        boolean isArchiveEnabled = Boolean.parseBoolean(getProperty(className + ".archive.enable", String.valueOf(isArchiveEnable())));
        // A non-numeric interval property throws NumberFormatException, and the error escapes the
        // constructor.
        int days = Integer.parseInt(getProperty(className + ".archive.interval", String.valueOf(getArchieveInterval())));

        HandlerInfo info = new HandlerInfo(className, handlerPreFix, handlerSuffix, logDir, archivedir, days, isArchiveEnabled, maxFilesPerDay);
        // Called once per constructed handler, so each instance adds its own HandlerInfo.
        LogsArchiver.addHandlerInfo(info);
    }

    private void updateLoggerHandler(String loggerName) {
        String serverHome = System.getProperty("server.home");
        String staticLogginPropLoc = System.getProperty("java.util.logging.config.file");
        System.out.println("staticLogginPropLoc :: " + staticLogginPropLoc);
        InputStream staticFileIPStream = null;
        try {
            // Throws when the java.util.logging.config.file system property is unset or names a
            // missing file. The catch below only prints the error.
            staticFileIPStream = new FileInputStream(staticLogginPropLoc);
            Properties prop = new Properties();
            prop.load(staticFileIPStream);
            String existingHandler = prop.getProperty("handlers");
            // Appends the logger name to the comma-separated handlers list in the loaded
            // Properties object only.
            prop.setProperty("handlers", (existingHandler + ", " + loggerName));
            System.out.println("After adding  handler " + prop.get("handlers"));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (staticFileIPStream != null) {
                    staticFileIPStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void createDynamicLogger(String loggerName, String userName, String domainName) {
        InputStream dynamicFileIPStream = null;
        OutputStream dynamicPropOPStream = null;
        Properties dynamicLogProperties = new Properties();

        try {
            // Builds the per-user audit directory. For example, user "admin" in domain "corp"
            // gives ../audit-data/audit/technicians/admin-corp.
            String dir = ".." + File.separator + "audit-data" + File.separator + "audit" + File.separator + "technicians" + File.separator + userName;
            // A null domain or the placeholder "-" leaves the directory as the bare user name.
            if ((domainName != null) && (!domainName.equals("-"))) {
                dir += "-" + domainName;
            }
            File f = new File(dir);
            if(!f.exists() ) {  // check if audit-data dir exists
                // mkdirs also creates any missing parent directories, such as audit-data on a
                // first run.
                f.mkdirs();
            }
            // Load the dynamic-logging.properties
            String serverHome = System.getProperty("server.home");
            String dynamicPropertyFilePath = serverHome + File.separator + "conf" + File.separator + "dynamic-logging.properties";
            File dynamicPropFile = new File(dynamicPropertyFilePath);
            // Existing entries are loaded first so that store writes them back alongside the new
            // ones. Without this step, other loggers' settings would be lost.
            if (dynamicPropFile.exists()) {
                dynamicFileIPStream = new FileInputStream(dynamicPropertyFilePath);
                dynamicLogProperties.load(dynamicFileIPStream);
            }
            // Every key is prefixed with the logger name, so each logger gets its own handler
            // block. Calling again for the same name overwrites that block.
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.level", "ALL");
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.directory", dir);
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.formatter", "com.adventnet.mfw.logging.DefaultFormatter");
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.prefix", "Mgmt");
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.suffix", ".txt");
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.archive.enable", "true");
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.archive.dir", dir + File.separator + "archive");
            dynamicLogProperties.setProperty(loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler.archive.interval", "5");
            dynamicLogProperties.setProperty(loggerName + ".level", "INFO");
            // Binds the logger to the prefixed handler configured in the lines above.
            dynamicLogProperties.setProperty(loggerName + ".handlers", loggerName + ".com.adventnet.mfw.logging.DefaultFileHandler");
            dynamicPropOPStream = new FileOutputStream(dynamicPropertyFilePath);
            // Properties.store rewrites the whole file with a header comment and a timestamp.
            // Comments in the previous file are not kept.
            dynamicLogProperties.store(dynamicPropOPStream, "Dynamic logging properties");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dynamicFileIPStream != null) {
                    dynamicFileIPStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                if (dynamicPropOPStream != null) {
                    dynamicPropOPStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public Boolean isArchiveEnable() {
        return isArchiveEnable;
    }

    public void setArchiveEnable(boolean isArchiveEnable) {
        this.isArchiveEnable = isArchiveEnable;
    }

    public int getArchieveInterval() {
        return archieveInterval;
    }

    public void setArchieveInterval(int archieveInterval) {
        this.archieveInterval = archieveInterval;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getFileDirectory() {
        return fileDirectory;
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public String getArchieveDirectory() {
        return archieveDirectory;
    }

    public void setArchieveDirectory(String archieveDirectory) {
        this.archieveDirectory = archieveDirectory;
    }

    private String getProperty(String name, String defaultValue) {
        // Reads from the global LogManager, so values come from the active logging configuration.
        String value = LogManager.getLogManager().getProperty(name);
        if (value == null) {
            value = defaultValue;
        } else {
            // Trimming lets values with stray spaces, such as " true ", parse correctly above.
            value = value.trim();
        }
        return value;
    }

}

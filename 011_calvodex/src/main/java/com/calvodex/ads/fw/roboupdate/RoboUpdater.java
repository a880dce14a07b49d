/*
 * Drives one unattended update run: it finds a pending service-pack file, checks that the setup
 * allows updating, shows a small status window, and then takes the pending patch through backup,
 * file copying, pre-install, install, revert and database restore by launching helper commands.
 * Progress is a numeric status held in a local variable and saved to the patch file after each
 * phase. Each phase is a separate if-block keyed on that status, so one phase's result chooses the
 * next, and a later run resumes from whatever status was saved. Each helper reports back in its
 * last output line, which main URL-decodes into properties and reads for STATUS_MESSAGE, STATUS
 * and related keys. The stop button's listener sets a static flag that main checks after a short
 * countdown, and each planned exit prints a final message and calls System.exit(0).
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.tools.update.util.JarFileUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.mail.MailInterface;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.actions.RoboUpdateManager;
import com.calvodex.ads.startup.util.StartupUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Roboupdate class will extract ppm and execute the ppm .
 *
 */
public class RoboUpdater implements ActionListener {

    private static Logger out = Logger.getLogger("ADSLogger");

/**
 * Server home, set in main to the parent of user.dir; checkForWrapperChanges reads the same value
 * back from the server.home property instead.
 */
private static String homeDir = "";
private static String userHome = System.getProperty("user.dir");
private static String ppmLib = null;
private static String jreFolder = null;
/**
 * Default backup location, replaced in main when the parser supplies backUpLocation.
 */
private static String backUpDir = "/patch/roboupdate/Backup";
/**
 * Classpath entries for the Roboupdater process, filled just before files are copied into ppmLib.
 */
private static List<String> classpathList = null;
private static List<String> pathList = null;
/**
 * Shared with actionPerformed, which hides it when the stop button is pressed; main hides it again
 * before exiting.
 */
private static JWindow window = null;
/**
 * Set only by actionPerformed; main checks it once after the five-second countdown and, if it is
 * set, exits before any backup.
 */
private static boolean cancelUpdate = false;
/**
 * Keys that child-process output must not overwrite: when pre-install or install fails, every
 * other key in the decoded output is copied into the audit record, but these keep the values main
 * set.
 */
private static List<String> propKeys = Arrays.asList("buildNo", "baseBuild", "productId", "patchFile", "version", "status", "updateStatus", "statusMessage", "sendMail");


    /**
     * Takes no arguments; the roboupdate, ppmLib, jreFolder, isNewStartupEnabled and backUpDir
     * system properties and the parser's XML configure the run. Phases share only the status
     * value, the patchDetails record and message, so reordering the phase blocks changes which
     * statuses reach each phase.
     */
    public static void main(String[] args) {
        String message = "";
        try {
            out.log(Level.INFO, "RoboUpdater : "+System.getProperty("java.version"));
            // Home is everything before the last backslash of the working directory, e.g.
            // C:\app\bin gives C:\app; a path without a backslash gives -1, substring throws, and
            // the outer catch ends the run with an empty message.
            int m = userHome.lastIndexOf("\\");
            homeDir = userHome.substring(0,m);
            // Published as a property so that checkForWrapperChanges, which has no parameter for
            // it, can find the bin folder.
            System.setProperty("server.home", homeDir);
            String patchLocation = homeDir + "/Patch/Roboupdate";

            // Only a regular file ending in .ppm counts; with none present the run stops before
            // any other check.
            if (!checkPatchExists(patchLocation)) {
            	message = "PATCH NOT AVAILABLE";
                RoboUpdateProcessUtil.printMessage(message);
                System.exit(0);
            }

            // Each setup gate below prints a message and exits without touching the saved patch
            // status.
            if (HAHandler.isHAEnabled()) {
            	message = "HA NOT SUPPORTED";
		        out.log(Level.INFO,"Roboupdate Not Supported for HighAvailability enabled setup. Hence Exiting Update..");
                RoboUpdateProcessUtil.printMessage(message);
                System.exit(0);
            }

	        /*
	         * Stop the Roboupdate if the product is running in load balancing
	         */
	        if ("true".equals(StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", null))) {
	            out.log(Level.INFO, "Roboupdate Not Supported for Load balancing enabled setup. Hence Exiting Update..");
                RoboUpdateProcessUtil.printMessage(message);
                System.exit(0);
	        }

            if (! BackupDBUtil.isDBSupported()) {
            	message = "DB NOT SUPPORTED";
                out.log(Level.INFO, "RoboUpdate not supported for configured database/version. Hence exiting update..");
                out.log(Level.INFO, BackupDBUtil.getErrorKey());
                RoboUpdateProcessUtil.printMessage(message);
                System.exit(0);
            }

            String productBuildNo = CommonUtil.getBuildNumber();
            // Runs before the patch is read, so the read below sees whatever this call changed in
            // the file; Long.parseLong throws on a non-numeric build number, which ends the run
            // through the outer catch.
            RoboUpdateFileUtil.removePreviousPatchFromFile(Long.parseLong(productBuildNo));
            // May be null; the phase blocks below are skipped in that case, but the value is still
            // passed to getParserFilePath.
            JSONObject patchDetails = RoboUpdateFileUtil.getPatchForUpdateFromFile();
            String tempPPMDir = patchLocation+File.separator+"temp";
            String fileName = RoboUpdateUtil.getParserFilePath(patchDetails, tempPPMDir);
            out.log(Level.INFO, "Gonna Use xml file from PPM : " + fileName);
            // The parser supplies both the flags read below (hideWindow, ignoreBackup,
            // useNewStartup and others) and the per-process commands used throughout the run.
            RoboUpdateInfoParser parser = new RoboUpdateInfoParser(fileName);

            // A missing property counts as false; when both flags are true the immediate-stop
            // status wins.
            boolean is32bitSupportStopped = parser.getProperty("is32bitSupportStop") != null && parser.getProperty("is32bitSupportStop").equalsIgnoreCase("true");
            boolean is32bitSupportImmediateStop = parser.getProperty("is32bitSupportImmediateStop") != null && parser.getProperty("is32bitSupportImmediateStop").equalsIgnoreCase("true");
            if (is32bitSupportStopped || is32bitSupportImmediateStop) {
                String buildArchitecture = CommonUtil.getBuildArchitecture();
                // Only a build reporting exactly "32" is stopped; a null architecture lets the
                // update continue.
                boolean is32bitBuild = buildArchitecture != null && buildArchitecture.equals("32");
                if (is32bitBuild) {
                    long status;
                    // The immediate-stop value is the same status that a successful restore stores
                    // at the end of the run.
                    if (is32bitSupportImmediateStop) {
                        status = 131056L;
                    }
                    else {
                        status = 524288L;
                    }

                    message = "MESSAGE_32_BIT_SUPPORT_STOPPED";
                    // The status is saved only when a patch record exists; the run exits with the
                    // 32-bit message either way.
                    if (patchDetails != null) {
                        RoboUpdateFileUtil.updateStatusToFile(patchDetails.getLong("productId"), patchDetails.getLong("buildNo"), status);
                    }
                    out.log(Level.INFO, "32bit support have been stopped. Hence Exiting Update..");
                    RoboUpdateProcessUtil.printMessage(message);
                    System.exit(0);
                }
            }

            // Bundle used for every window text and mail; its base names come from the parser as a
            // comma-separated list.
            ADSResourceBundle systemRb = getRUBundle(parser.getProperty("systemResourceBundleName"));
            // Only the text true in any case hides the window; any other value, or none, leaves
            // visibility to the service check below.
            boolean hideWindow = parser.getProperty("hideWindow") != null && Boolean.parseBoolean(parser.getProperty("hideWindow"));
            window = new JWindow();

            Border outside = BorderFactory.createLineBorder(Color.GRAY,5);
            Border inside = BorderFactory.createLineBorder(Color.WHITE,4);
            Border border = BorderFactory.createCompoundBorder(outside,inside);
            window.getRootPane().setBorder(border);

            ImageIcon splashIcon1 = new ImageIcon(homeDir+"\\images\\stop_btn.gif");
            JButton button = new JButton(systemRb.getString("ads.support.robo_update.stop"), splashIcon1);
            button.addActionListener(new RoboUpdater());
            button.setBorderPainted(false);
            button.setHorizontalTextPosition(SwingConstants.CENTER);
            button.setMargin(new Insets(-1,-1,-1,-1));
            button.setBackground(Color.white);
            button.setAlignmentX(0.0f);

            JLabel title = new JLabel(systemRb.getString("ads.support.roboupdate.title"));
            title.setForeground(Color.white);
            title.setBackground(Color.blue);
            title.setOpaque(true);
            title.setBorder(new EmptyBorder(0,20,0,0));
            Container contain = window.getContentPane();
            contain.setLayout(new BorderLayout());
            contain.add(title,BorderLayout.NORTH);

            JLabel string = new JLabel();
            string.setText(systemRb.getString("ads.support.roboupdate.checking_updates"));
            string.setAlignmentX(0.0f);

            JLabel imageLabel = new JLabel();
            ImageIcon splashIcon = new ImageIcon(homeDir+"\\images\\roboUpdate.png");
            Image spImg = splashIcon.getImage();
            int width =spImg.getWidth(splashIcon.getImageObserver());
            int height =spImg.getHeight(splashIcon.getImageObserver());
            imageLabel.setIcon(splashIcon);
            imageLabel.setSize(width,height);

            JLabel progressBar = new JLabel();
            splashIcon = new ImageIcon(homeDir+"\\images\\progressbar.gif");
            spImg = splashIcon.getImage();
            width =spImg.getWidth(splashIcon.getImageObserver());
            height =spImg.getHeight(splashIcon.getImageObserver());
            progressBar.setIcon(splashIcon);
            progressBar.setSize(width,height);
            progressBar.setAlignmentX(0.0f);

            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            addItem(panel,imageLabel,1,1,1,1,GridBagConstraints.WEST);

            Box sizeBox = Box.createVerticalBox();
            sizeBox.add(string);
            sizeBox.add(Box.createRigidArea(new Dimension(12,8)));
            sizeBox.add(progressBar);
            sizeBox.add(Box.createRigidArea(new Dimension(12,8)));
            sizeBox.add(button);
            addItem(panel,sizeBox,1,1,1,1,GridBagConstraints.CENTER);
            panel.setBackground(Color.WHITE);
            window.add(panel);
            // pack computes preferred sizes, then the fixed 500 by 200 size replaces them;
            // centering must come after sizing because centerWindow reads the current width and
            // height.
            window.pack();
            window.setSize(500, 200);
            // The stop button is shown only during the pre-backup countdown.
            button.setVisible(false);
            centerWindow(window);


            /*
             * Using roboupdate flag and ppm location from system properties.
             */

            String roboupdate = System.getProperty("roboupdate");
            // Stays null when the property is absent and is passed as it is to the wrapper and
            // copy helpers.
            ppmLib = System.getProperty("ppmLib");
            jreFolder = System.getProperty("jreFolder") != null ? System.getProperty("jreFolder") : "jre";
            // Becomes the string "true" only for a jreFolder of jre_new in any case, e.g. JRE_NEW;
            // the default jre gives "false".
            String useJRENew = jreFolder.equalsIgnoreCase("jre_new") ? "true" : "false";
            pathList = parser.getPathForProcess("BackUpRestore");
            backUpDir = parser.getProperty("backUpLocation") == null ? backUpDir : parser.getProperty("backUpLocation");
            boolean isNewStartupEnabled = (System.getProperty("isNewStartupEnabled") != null && System.getProperty("isNewStartupEnabled").equalsIgnoreCase("true"));
            boolean isRunningAsService = StartupUtil.isRunningAsService(homeDir);

            // Shown only when hideWindow is false and the product is not running as a service; the
            // label and button updates below happen either way.
            if (!hideWindow && !isRunningAsService) {
                window.setVisible(true);
            }

            String version = null;
            Long buildNo = null;
            String ppmPatch = null;
            Long status = null;
            String command = null;
            Long productId = null;
            parser.getProperty("Xmx");

            // With no pending patch, or one whose build range does not include the current build,
            // every phase is skipped and the run prints the still-empty message.
            if (patchDetails == null || ! isValidBuild(patchDetails)) {
                //Do Nothing
            }
            else {
                buildNo = patchDetails.getLong("buildNo");
                productId = patchDetails.getLong("productId");
                ppmPatch = patchDetails.optString("patchFile", null);
                status = patchDetails.getLong("status");
                version = patchDetails.optString("version", null);
                // Status 128 is saved just before the installer is launched and stays saved unless
                // the installer's answer leads to another status or removes the record, so finding
                // it at start means an earlier run reached that step and recorded no other
                // outcome. The run audits a failure, mails the admin and, because no later phase
                // matches 128, ends by printing SERVICE PACK INSTALLATION FAILED.
                if (status == 128L) {
                      progressBar.setVisible(false);
                      String keyMessage = systemRb.getString("ads.support.robo_update.previous_installation_failed");
                      String msg = String.format("<html><p width=240>%s</p></html>",keyMessage);
                      string.setText(msg);
                      try {
                        // The five-second pause keeps the failure text on screen before the run
                        // goes on.
                        Thread.sleep(5000);
                    }
                    catch (Exception e) {
                        out.log(Level.INFO, " ", e);
                    }

                    patchDetails.put("updateStatus",false);
                    patchDetails.put("statusMessage","ads.support.robo_update.patch.installation_failed");
                    RoboUpdateFileUtil.updateAuditToFile(patchDetails);
                    message ="SERVICE PACK INSTALLATION FAILED";

                    //Message for admin
                    String mailMessage = MessageFormat.format(systemRb.getString("ads.support.robo_update.updatefailed.message"),CommonUtil.getBuildNumber());
                    out.log(Level.INFO, "Service Pack failed mail going to be sent");
                    sendMail(systemRb.getString("ads.support.robo_update.updatefailed.title"),mailMessage,systemRb);
                }

                // Name after the last '/', e.g. updates/SP_6200.ppm gives SP_6200.ppm; the same
                // name locates the file in the patch folder and is passed to the helper commands.
                String ppmName = ppmPatch.substring(ppmPatch.lastIndexOf("/")+1);
                String preProcessorClassName = "";
                String keyMessage = null;
                // Carried to the final status save; a failed backup, a successful revert or a
                // successful restore can set it from the helper's IS_RETRYABLE_FAILURE, otherwise
                // it stays "false".
                String isRetryableFailure = "false";
                out.log(Level.INFO,"Going to take Backup");
                // A status of 0, 1024 or 4 starts at backup; 4 is also the value a failed backup
                // produces below, so a run that begins with it tries the backup again.
                if (status == 0L || status == 1024L  || status == 4L) {
                    // The cancel countdown runs only when useNewStartup is not true; otherwise
                    // backup starts at once.
                    if (! "true".equalsIgnoreCase(parser.getProperty("useNewStartup"))) {
                        int k =0;
                        progressBar.setVisible(false);
                        String statusMessage = MessageFormat.format(systemRb.getString("ads.support.robo_update.update"),buildNo.toString());
                        keyMessage = statusMessage;
                        string.setText(keyMessage);
                        button.setVisible(true);
                        //Sleep for 5sec
                        while (k < 5){
                            try {
                                Thread.sleep(1000);
                                k++;
                            }   catch (Exception e) {
                                out.log(Level.INFO, " ", e);
                            }
                        }

                        // A press during the countdown exits before any backup without saving a
                        // new status; if the parser defines a JREUpdater process, its REVERT
                        // command runs first.
                        if (cancelUpdate) {
                            RoboUpdateProcessUtil.printMessage(message);
                            String jreProcessorClassName = parser.getProcessInfo("JREUpdater", "className");
                            boolean isJREUpdaterEnabled = jreProcessorClassName != null;
                            if (isJREUpdaterEnabled) {
                                command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "JREUpdater", "REVERT");
                                process(command);
                            }
                            System.exit(0);
                        }
                        button.setVisible(false);
                        progressBar.setVisible(true);
                    }
                    /**
                    * Take Backup of Database
                    */
                    String backUpStatus = null;
                    // With ignoreBackup true the message is forced to BACKUP SUCCESS, so the check
                    // below still advances to status 2 without running any backup helper.
                    String ignoreBackUp = parser.getProperty("ignoreBackup");
                    if (ignoreBackUp != null && ignoreBackUp.equalsIgnoreCase("true")) {
                        message ="BACKUP SUCCESS";
                    } else {
                        keyMessage = systemRb.getString("ads.admin.autobackup.backupinprogress");
                        string.setText(keyMessage);
                        command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "BackUpRestore", "PREINSTALL");
                        // The pre-install helper gets version, build and file name as extra
                        // arguments; its output is not checked.
                        process(command + " " + version + " " + buildNo + " "+ ppmName);
                        command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "BackUpRestore", "INSTALL");
                        out.log(Level.INFO, "Going to take Backup with the command : "+command);
                        // Only the last output line of the backup command is kept, and the parsing
                        // below expects it to be URL-encoded properties text.
                        message = process(command);
                        out.log(Level.INFO, "Backup Status : "+ message);
                        Properties updateStatus = RoboUpdateProcessUtil.convertStringToProperties(URLDecoder.decode(message, "UTF-8"));
                        message = (String)updateStatus.get("STATUS_MESSAGE");
                        isRetryableFailure = updateStatus.get("IS_RETRYABLE_FAILURE") != null ? (String) updateStatus.get("IS_RETRYABLE_FAILURE") : "false";
                        backUpStatus = "BACKUP SUCCESS".equalsIgnoreCase(message) ? "true" : "false";
                    }

                    // Status 2 sends the run on to the copy phase in this same pass; anything else
                    // becomes 4, which leads to the failed-backup message and the restore block
                    // further down.
                    if ("BACKUP SUCCESS".equalsIgnoreCase(message)) {
                        command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "BackUpRestore", "POSTINSTALL");
                        process(command + " " + version + " " + buildNo + " "+ ppmName + " " + backUpStatus);
                        status = 2L;
                    }
                    else {
                        status = 4L;
                    }
                }

                out.log(Level.INFO, "Finished Backup");
                out.log(Level.INFO, "Going to Copy files to ppmLib");
                // Copy phase: a missing PPM, too little disk space, a wrapper update that throws,
                // or any other exception each give 65528; only the general exception path also
                // removes the saved patch record.
                if (status == 2L) {  //To copy the files to ppmlib
                    String ppmFile = patchLocation + File.separator + ppmName;
                    try {
                	    if (! new File(ppmFile).exists()) {
                		    RoboUpdateProcessUtil.printMessage("PPM "+ppmName+" Not Found in Patch Folder");
                            status = 65528L;
                      	}
                    	else if (RoboUpdateUtil.isDiskSpaceAvailable(ppmFile)) {
                      	    classpathList = parser.getClasspathForProcess("Roboupdater");
                      	    try {
                                // If updateWrapper returns false the status stays 2, is saved as
                                // 2, and no later phase matches it; if it throws, replaceWrapper
                                // puts the wrapper back.
                                if (RoboUpdateManager.updateWrapper(homeDir, ppmLib, useJRENew, "false")) {
                                    // Under the new startup flow the wrapper is still updated, but
                                    // the classpath files are not copied.
                                    if (! isNewStartupEnabled) {
                                        RoboUpdateManager.copyFilesToPPMLib(classpathList, homeDir, ppmLib);
                                    }

                                    status = 32764L;
                                }
                            }
                      	    catch (Exception e) {
                      		    status = 65528L;
                      		    RoboUpdateManager.replaceWrapper(homeDir);
                                e.printStackTrace();
                                out.log(Level.INFO, "Unable to Update Wrapper File : " + e);
                      	    }
                    	}
                        else {
                    	    status = 65528L;
                    	    RoboUpdateProcessUtil.printMessage("Disk Space Not Available for Update.");
                    	    // The admin is told which build could not be applied because of disk
                    	    // space.
                    	    sendMail(systemRb.getString("ads.support.robo_update.patchnotapplied.title"),MessageFormat.format(systemRb.getString("ads.support.robo_update.insufficientspace.message"),buildNo.toString()),systemRb);
                    	}
                    }
                    catch (Exception e) {
                        status = 65528L;
                        RoboUpdateFileUtil.removePatchDetailsFromFile(productId, buildNo);
                        RoboUpdateProcessUtil.printMessage("The PPM file may be corrupted.Download again.");
                    }

                    // Only the 65528 outcome is marked retryable, e.g. a disk-space failure saves
                    // 65528 with "true" while a completed copy saves 32764 with "false".
                    String retryFailure = (status == 65528L) ? "true" : "false";
                    RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status, retryFailure);
                }
                out.log(Level.INFO, "Copied files to ppmLib");
                out.log(Level.INFO,"Going to Execute Pre Processor with class : "+preProcessorClassName);
                // Pre-install phase, reached only after a completed copy in this same run; a
                // STATUS other than the text true, including a missing one, counts as failure and
                // gives 4096, and success gives 2048.
                if (status == 32764L) {
                    command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "InstallPatch", "PREINSTALL");
                    out.log(Level.INFO, "PreInstall command : " + command);
                    message = process(command + " " + version + " " + buildNo + " "+ ppmName);
                    out.log(Level.INFO, "PreInstall response : " + message);
                    Properties updateStatus = RoboUpdateProcessUtil.convertStringToProperties(URLDecoder.decode(message, "UTF-8"));
                    out.log(Level.INFO, "prop : " + updateStatus);
                    message = (String)updateStatus.get("STATUS_MESSAGE");
                    Boolean processStatus = (updateStatus.get("STATUS") != null && Boolean.parseBoolean((String)updateStatus.get("STATUS")));
                    out.log(Level.INFO, "processStatus : " + processStatus + " : " + !processStatus + " : " + updateStatus.get("STATUS") + " : " + Boolean.valueOf((String)updateStatus.get("STATUS")) + " : " + message );
                    if (!processStatus) {
                        status = 4096L;
                        patchDetails.put("updateStatus", false);
                        patchDetails.put("statusMessage", "ads.support.robo_update.patch.pre_install.failed");

                        //Metadata
                        Enumeration e = updateStatus.propertyNames();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            if (! propKeys.contains(key)) {
                                patchDetails.put(key, updateStatus.getProperty(key));
                            }
                        }

                        RoboUpdateFileUtil.updateAuditToFile(patchDetails);
                        // The wrapper is put back here because a 4096 status never reaches the
                        // install phase.
                        RoboUpdateManager.replaceWrapper(homeDir);
                    } else {
                        status = 2048L;
                    }
                    RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status);
                }

                out.log(Level.INFO, "After executing Pre Processor.\nBefore Install Patch process");
                // Install phase: 2048 comes from a fresh pre-install, while 256 is only set by an
                // earlier install that answered RESTART FOR NEW INSTALLER, so a later run resumes
                // here from the saved value.
                if (status == 256L || status == 2048L) {
                    // Unless the roboupdate property is true, the install is deferred: the status
                    // keeps its saved value and the run only asks for a restart.
                    if (roboupdate != null && roboupdate.equalsIgnoreCase("true")) {
                        out.log(Level.INFO, "Going to apply patch");
                        String statusMessage = MessageFormat.format(systemRb.getString("ads.support.robo_update.update"),buildNo.toString());
                        keyMessage = statusMessage;
                        string.setText(keyMessage);
                        button.setVisible(false);
                        progressBar.setVisible(true);
                        // Saved before the installer is launched so that a run interrupted inside
                        // it is caught by the 128 check at the start of the next run.
                        status = 128L;
                        RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status);

                        //Delete roboupdate logs.
                        try {
                            // Old roboupdate logs are removed before the install; a failed delete
                            // is only logged and does not stop the update.
                            File roboupdateLogFolder = new File(homeDir + File.separator + "logs" + File.separator + "roboupdate");
                            if (roboupdateLogFolder.exists()) {
                                RoboUpdateProcessUtil.printMessage("Deleting old roboupdate log files.");
                                FileUtils.deleteDirectory(roboupdateLogFolder);
                            }
                        }
                        catch (Exception e) {
                            out.log(Level.INFO, " ", e);
                        }

                        // Must run before INSTALL: if the PPM carries a wrapper, the current one
                        // is renamed to wrapper_old.exe, which the revert phase later puts back.
                        checkForWrapperChanges(patchLocation, ppmName);
                        command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "InstallPatch", "INSTALL");
                        out.log(Level.INFO, "Going to Install PPM with the command : "+command);
                        message = process(command);
                        out.log(Level.INFO, "PPM Install Status : "+ message);

                        Properties updateStatus = RoboUpdateProcessUtil.convertStringToProperties(URLDecoder.decode(message, "UTF-8"));
                        message = (String)updateStatus.get("STATUS_MESSAGE");
                        // A missing ERROR_CODE counts as 0, which updateFailedRUMAudit maps to the
                        // generic failure text; a non-numeric one throws into the outer catch.
                        int error = updateStatus.get("ERROR_CODE") != null ? Integer.parseInt((String)updateStatus.get("ERROR_CODE")) : 0;
                        String productError = updateStatus.get("PRODUCT_ERROR") != null ? (String)updateStatus.get("PRODUCT_ERROR") : null;
                        // Four answers are recognized; any other leaves status at the saved 128,
                        // which matches no later phase.
                        if (message.equalsIgnoreCase("PATCH PREUPDATE FAILED")) {
                            // The isPreUpdateFailed flag set here makes the restore block choose
                            // 512 and skip the database restore.
                            status = 64L;
                            RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status);
                            patchDetails.put("updateStatus", false);
                            patchDetails.put("statusMessage", "ads.support.robo_update.patch.status_preupdate_failed");
                            patchDetails.put("isPreUpdateFailed", true);
                            RoboUpdateFileUtil.updateAuditToFile(patchDetails);
                            message = "RESTART SERVER";
                        } else if (message.equalsIgnoreCase("PATCH FAILED")) {
                            /*
                             * Trigger revert pre update.
                             */
                            status = 64L;
                            RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status);
                            // Sets the audit text from ERROR_CODE and may set RESTORE_DB to false,
                            // which the restore block honours; a PRODUCT_ERROR then replaces that
                            // text.
                            updateFailedRUMAudit(error, patchDetails);
                            //To metadata the product specific constant
                            if (productError != null) {
                                patchDetails.put("statusMessage", productError);
                            }
                            //Metadata
                            Enumeration e = updateStatus.propertyNames();
                            while (e.hasMoreElements()) {
                                String key = (String) e.nextElement();
                                if (! propKeys.contains(key)) {
                                    patchDetails.put(key, updateStatus.getProperty(key));
                                }
                            }
                        } else if (message.equalsIgnoreCase("RESTART FOR NEW INSTALLER")) {
                            // Saved so that the next run goes straight into the install phase.
                            status = 256L;
                            RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status);
                        } else if (message.equalsIgnoreCase("PATCH APPLIED")) {
                            // Success path: post-install gets true as its last argument, the saved
                            // record and the PPM file are removed, and the folder named by the
                            // backUpDir property is cleared; status 32 matches no later phase, so
                            // no revert or restore follows.
                            command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "InstallPatch", "POSTINSTALL");
                            message = process(command + " " + version + " " + buildNo + " "+ ppmName + " true");
                            status = 32L;    //For not to restore db
                            patchDetails.put("updateStatus", true);
                            patchDetails.put("statusMessage", "ads.support.robo_update.patch.status_success");
                            RoboUpdateFileUtil.removePatchDetailsFromFile(productId, buildNo);
                            removePatch(patchLocation, ppmName);
                            out.log(Level.INFO, "RoboUpdateFileUtil.getPatchForUpdateFromFile() : " + RoboUpdateFileUtil.getPatchForUpdateFromFile());
                            String folder = System.getProperty("backUpDir");
                            out.log(Level.INFO, "Deleting BackupDB Files as PPM applied sucessfully. Folder : " + folder);
                            RoboUpdateUtil.clearFolder(folder);
                            // The mail flag is set only when no other patch is pending after this
                            // one's record was removed.
                            if (RoboUpdateFileUtil.getPatchForUpdateFromFile() == null) {
                                patchDetails.put("sendMail", true);
                            }

                            RoboUpdateFileUtil.updateAuditToFile(patchDetails);
                            RoboUpdateProcessUtil.printMessage("Restarting Server");

                            message = "RESTART SERVER";
                        }
                        out.log(Level.INFO, "Patch applied with message : "+ message);
                    } else {
                        out.log(Level.INFO, "Restaring server as roboupdate is " + roboupdate);
                        message = "RESTART SERVER";
                    }
                }

                out.log(Level.INFO, "Before reverting pre precessor, status : " + status);
                // Revert phase for a failed pre-install (4096) or install (64), with the status
                // passed as the helper's last argument; success gives 8192 and failure gives
                // 16384.
                if (status == 4096L || status == 64L) {
                    command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "InstallPatch", "REVERT");
                    command = command + " " + status;
                    out.log(Level.INFO, "Calling Revert PreInstall : " + command);
                    message = process(command);
                    out.log(Level.INFO,"Revert PreInstall status "+ message);
                    Properties updateStatus = RoboUpdateProcessUtil.convertStringToProperties(URLDecoder.decode(message, "UTF-8"));
                    message = (String) updateStatus.get("STATUS_MESSAGE");
                    Boolean processStatus = (updateStatus.get("STATUS") != null && Boolean.parseBoolean((String) updateStatus.get("STATUS")));
                    // RESTORE_DB defaults to true when the helper leaves it out; only an explicit
                    // false stops the database restore later.
                    Boolean restoreDB = (updateStatus.get("RESTORE_DB") == null || Boolean.parseBoolean((String) updateStatus.get("RESTORE_DB")));
                    if (!processStatus) {
                        message = "REVERT PRE PROCESSOR FAILED";
                        status = 16384L;
                        patchDetails.put("updateStatus", false);
                        patchDetails.put("statusMessage", "ads.support.robo_update.patch.revert_pre_install.failed");
                    } else {
                        message = "REVERT PRE PROCESSOR SUCCESS";
                        status = 8192L;
                        patchDetails.put("updateStatus", false);
                        patchDetails.put("statusMessage", "ads.support.robo_update.patch.revert_pre_install.success");
                        patchDetails.put("RESTORE_DB", restoreDB);
                        isRetryableFailure = updateStatus.get("IS_RETRYABLE_FAILURE") != null ? (String) updateStatus.get("IS_RETRYABLE_FAILURE") : "false";
                    }

                    String wrapperPath = homeDir + File.separator + "bin";
                    File existingWrapper = new File(wrapperPath, "wrapper.exe");
                    File oldWrapper = new File(wrapperPath, "wrapper_old.exe");
                    // Puts back the wrapper that checkForWrapperChanges renamed; when no
                    // wrapper_old.exe exists, the current wrapper is left alone.
                    if (oldWrapper.exists()) {
                        existingWrapper.delete();
                        oldWrapper.renameTo(existingWrapper);
                    }

                    RoboUpdateFileUtil.updateAuditToFile(patchDetails);
                    RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status);
                }

                // Shown for five seconds for a failed backup and for either revert outcome.
                if (status == 4L || status == 8192L || status == 16384L) {
                    keyMessage = systemRb.getString("ads.support.robo_update.backup.failed");
                    String msg = String.format("<html><p>%s</p></html>",keyMessage);
                    string.setText(msg);
                     try {
                        Thread.sleep(5000);
                    }
                    catch (Exception e) {
                        out.log(Level.INFO, " ", e);
                    }
                }

                // Taken before the restore block changes status, so it is true only when this
                // run's backup failed; it goes to the final save.
                boolean skipUpdate = status == 4L;

                // Restore decision, checked in order: a pre-update failure gives 512 with no
                // restore; ignoreBackup true or RESTORE_DB false gives 8 with no restore;
                // otherwise the BackUpRestore REVERT helper runs with the status as its last
                // argument.
                if (status == 4L || status == 64L || status == 16L || status == 8192L) {
                    String ignoreBackUp = parser.getProperty("ignoreBackup");
                    if (patchDetails.has("isPreUpdateFailed") && patchDetails.getBoolean("isPreUpdateFailed")) {
                        status = 512L;
                    } else if ((ignoreBackUp != null && ignoreBackUp.equalsIgnoreCase("true")) || (patchDetails.has("RESTORE_DB") && !patchDetails.getBoolean("RESTORE_DB"))) {
                        status = 8L;
                    } else {
                        keyMessage = systemRb.getString("ads.support.robo_update.restore");
                        string.setText(keyMessage);
                        // Do Restore DB
                        command = RoboUpdateUtil.getProcessCommand(patchDetails, parser, "BackUpRestore", "REVERT");
                        command = command + " " + status;
                        out.log(Level.INFO,"Going to RestoreDB with the command : "+command);
                        message = process(command);
                        out.log(Level.INFO,"RestoreDB status : "+ message);
                        Properties updateStatus = RoboUpdateProcessUtil.convertStringToProperties(URLDecoder.decode(message, "UTF-8"));
                        message = (String)updateStatus.get("STATUS_MESSAGE");
                        out.log(Level.INFO, "isRetryableFailure " + isRetryableFailure + " : " + updateStatus);
                        // A reply containing RESTORE SUCCESS gives 8, one containing BACKUP REVERT
                        // SUCCESS keeps the current status, and anything else gives 16.
                        if (message.contains("RESTORE SUCCESS")) {
                            status = 8L;
                            if (updateStatus.get("IS_RETRYABLE_FAILURE") != null ) {
                                isRetryableFailure = (String) updateStatus.get("IS_RETRYABLE_FAILURE");
                            }
                        }
                        else if (!message.contains("BACKUP REVERT SUCCESS")) {
                            status = 16L;
                        }
                    }

                    // Status 8 ends as 131056 after the backup folder is cleared, with a restart
                    // requested and the mail flag set; 512 skips this and is saved unchanged.
                    if (status == 8L) {
                        progressBar.setVisible(false);
                        message = "RESTART SERVER";
                        keyMessage = systemRb.getString("ads.support.robo_update.restore.success");
                        string.setText(keyMessage);
                        patchDetails.put("sendMail", true);
                        out.log(Level.INFO, "IS_RETRYABLE_FAILURE is set to " +  isRetryableFailure);
                        if("true".equalsIgnoreCase(isRetryableFailure)) {
                            out.log(Level.INFO, "IS_RETRYABLE_FAILURE is set to " +  isRetryableFailure + ". So setting status to 0");
                        }

                        String folder = System.getProperty("backUpDir");
                        out.log(Level.INFO, "Deleting BackupDB folder as Restore was sucessfull. Folder " + folder);
                        RoboUpdateUtil.clearFolder(folder);
                        status = 131056L;
                    }

                    RoboUpdateFileUtil.updateAuditToFile(patchDetails);
                    // Saves the outcome with the retry flag and skipUpdate, e.g. a failed backup
                    // followed by a successful restore saves 131056 with skipUpdate true.
                    RoboUpdateFileUtil.updateStatusToFile(productId, buildNo, status, isRetryableFailure, skipUpdate);

                    // Under the new startup flow, when the new startup jar is not marked as
                    // replaced, the record is re-read and removed only if its saved status is
                    // 131056.
                    String isNewStartupJarReplaced = RoboUpdateProcessUtil.getRUTempProp("isNewStartupJarReplaced");
                    if ("true".equalsIgnoreCase(parser.getProperty("useNewStartup")) && !"true".equalsIgnoreCase(isNewStartupJarReplaced)) {
                        //Failed in new startup levels.. So need to removed details so that it would proceed.
                        out.log(Level.INFO,"PPM detail removal on failure ");
                        patchDetails = RoboUpdateFileUtil.getPatchForUpdateFromFile();
                        if (patchDetails.optLong("status") == 131056L) {
                            RoboUpdateFileUtil.removePatchDetailsFromFile(productId, buildNo);
                        }
                    }
                }

                // A failed restore or a failed revert ends with RESTORE FAILED, a mail to the
                // admin and a database stop.
                if (status == 16L || status == 16384L) {
                    progressBar.setVisible(false);
                    keyMessage = systemRb.getString("ads.support.robo_update.restore.failed");
                    string.setText(keyMessage);
                    message = "RESTORE FAILED";
                    //Send mail to admin
                    String mailMessage = MessageFormat.format(systemRb.getString("ads.support.robo_update.restore.failed.message"),CommonUtil.getBuildNumber());
                    sendMail(systemRb.getString("ads.support.robo_update.restore.failed.title"), mailMessage, systemRb);
                    //Shutdown DB
                    RoboUpdateUtil.stopDB();
                }
            }
        } catch (Exception e) {
            // An exception from any step above is only logged; the run still prints the last
            // message set and exits.
            out.log(Level.INFO, " ", e);
        }

        out.log(Level.INFO,"Going to return status : "+message);
        RoboUpdateProcessUtil.printMessage(message);
        // Still null when an exception occurred before the window was built.
        if (window != null) {
            window.setVisible(false);
        }

        out.log(Level.INFO, "System exit");
        System.exit(0);
    }

    /**
     * Runs the command through cmd.exe /c with stderr merged into stdout, echoes each output line,
     * and returns only the last one once the process has ended. Returns null when there is no
     * output, and also when the launch fails, after printing the command; the exit code is never
     * read, so callers depend on the helper printing its status as its final line.
     */
    public static String process(String command) {
        String message = null;
        try {
            ArrayList commandList = new ArrayList();
            commandList.add("cmd.exe");
            commandList.add("/c");
            commandList.add(command);

            String line = null;
            ProcessBuilder probuilder = new ProcessBuilder(commandList);
            // With the streams merged, an error line printed last becomes the returned message.
            probuilder.redirectErrorStream(true);
            Process p1 = probuilder.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
            while(true) {
                line=in.readLine();
                if ( line == null )
                    break;
                message = line;
                RoboUpdateProcessUtil.printMessage(message);
            }

            // Waits only after reading to end of stream, so a helper that prints a lot cannot
            // stall on a full output pipe.
            p1.waitFor();
            in.close();
        } catch (Exception e) {
            RoboUpdateProcessUtil.printMessage("Exception while Executing Command : " + command);
            out.log(Level.INFO, " ", e);
        }

        return message;
    }

    /**
     * Listener for the stop button only: it sets the flag that main checks after its countdown and
     * hides the window, running on the Swing event thread while main sleeps.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        cancelUpdate = true;
        window.setVisible(false);
    }

    /**
     * Puts the window's top-left corner so the window is centred on the default screen, e.g. a
     * 1920 by 1080 screen and a 500 by 200 window give (710, 440); the window must already have
     * its final size.
     */
    public static void centerWindow(Window win) {
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (scrSize.width-win.getWidth())/2;
        int y = (scrSize.height-win.getHeight())/2;
        win.setLocation(x,y);
    }

    /**
     * Adds c at the given cell and span with large equal weights, 5-pixel insets and no
     * stretching, so it keeps its preferred size and is placed by the anchor align.
     */
    private static void addItem(JPanel p, JComponent c, int x, int y, int width, int height, int align) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = x;
        gc.gridy = y;
        gc.gridwidth = width;
        gc.gridheight = height;
        gc.weightx = 100.0;
        gc.weighty = 100.0;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.anchor = align;
        gc.fill  = GridBagConstraints.NONE;
        p.add(c, gc);
    }

    /**
     * Mails the admin only when the saved mail settings contain ADMIN_MAIL_ID, loading the sender
     * class by name from MAIL_HANDLER and giving it the built message plus the full settings.
     * Otherwise the settings are logged with PASSWORD removed first. Every failure is only logged,
     * so a mail problem does not stop the update.
     */
    public static void sendMail(String title, String message, ADSResourceBundle rb) {
        try {
            JSONObject mailSettings = RoboUpdateFileUtil.getMailSettingsFromFile();
            out.log(Level.INFO, "Gonna send mail from RoboUpdater.sendMail");
            if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
                JSONObject settings = new JSONObject();
                settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
                settings.put("TO_ADDRESSES", mailSettings.optString("ADMIN_MAIL_ID", null));
                settings.put("SUBJECT",title);
                settings.put("MESSAGE",message);
                settings.put("ENABLE_HTML_FORMAT", true);
                String mailHandlerClass = mailSettings.optString("MAIL_HANDLER", null);
                // The class needs a public no-argument constructor; a null MAIL_HANDLER makes
                // Class.forName throw into the catch below.
                MailInterface mailHandler = (MailInterface)Class.forName(mailHandlerClass).newInstance();
                mailHandler.sendMail(settings, mailSettings, rb);
            } else {
                if (mailSettings != null && mailSettings.has("PASSWORD"))
                    mailSettings.remove("PASSWORD");

                out.log(Level.INFO, "Unable to send mail with the settings : " + mailSettings);
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Extracts the two wrapper paths from the PPM into the patch folder. If the 32-bit one is
     * present, or the 64-bit one on a 64-bit build, the installed bin/wrapper.exe is renamed to
     * wrapper_old.exe and the extracted bin folder is deleted. It reads the home folder from
     * server.home, so main must set that first, and every error is logged and ignored.
     */
    private static void checkForWrapperChanges(String ppmLocation, String ppmName) {
        try {
            ArrayList<String> filesToExtract = new ArrayList<String>();

            // replace the wrapper files only if they are available in the PPM
            filesToExtract.add("bin"+File.separator+"wrapper.exe");
            filesToExtract.add("bin"+File.separator+"64bit"+File.separator+"wrapper.exe");

            JarFileUtil.extractJarFile(ppmLocation+File.separator+ppmName, filesToExtract, new File(ppmLocation));

            String buildArchitecture = CommonUtil.getBuildArchitecture();
            boolean is64bitBuild = buildArchitecture != null && buildArchitecture.equals("64");

            File wrapperFile = new File(ppmLocation, "bin" + File.separator + "wrapper.exe");
            File wrapper64File = new File(ppmLocation, "bin" + File.separator + "64bit" + File.separator + "wrapper.exe");
            if (wrapperFile.exists() || (is64bitBuild && wrapper64File.exists())) {
                try {
                    String homeDir = System.getProperty("server.home");
                    String wrapperPath = homeDir + File.separator + "bin";
                    File existingWrapper = new File(wrapperPath, "wrapper.exe");
                    File oldWrapper = new File(wrapperPath, "wrapper_old.exe");
                    existingWrapper.renameTo(oldWrapper);
                } catch (Exception e) {
                    out.log(Level.INFO, " ", e);
                }

                FileUtils.deleteDirectory(new File(ppmLocation + File.separator + "bin"));
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
    }

    /**
     * True as soon as one regular file ending in .ppm is found directly in the folder; a missing
     * folder gives false, and a listing failure is logged and also gives false.
     */
    private static boolean checkPatchExists(String patchLocation) {
         try {
            File patchFolder = new File(patchLocation);
            if (patchFolder.exists()) {
                File[] patchFiles = patchFolder.listFiles();
                for (File file : patchFiles) {
                    if (file.isFile() && file.getName().endsWith(".ppm")) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return false;
    }

    /**
     * Deletes the named file from the patch folder if it is present; errors are only logged, and
     * the caller ignores the returned value.
     */
    private static boolean removePatch(String patchLocation, String patchName) {
        try {
            File patchFile = new File(patchLocation, patchName);
            if (patchFile.exists()) {
                patchFile.delete();
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return false;
    }

    /**
     * Maps an installer error code to the audit's status text; codes 700, 900, 1000, 1100 and 1200
     * also set RESTORE_DB to false, so the restore block skips the database restore. A code of 0
     * keeps the generic failure text, and any other unlisted code is written raw, e.g. 1500 gives
     * ERROR_CODE:1500.
     */
    private static void updateFailedRUMAudit(int errorCode, JSONObject patchDetails) {
        try {
            String statusMessage = "ads.support.robo_update.patch.status_failed";
            if (errorCode == 100) {
                statusMessage = "ads.support.robo_update.patch.pre_install_failed";
            } else if (errorCode == 200) {
                statusMessage = "ads.support.robo_update.patch.post_install_failed";
            } else if (errorCode == 300) {
                statusMessage = "ads.support.robo_update.patch.server_backup_failed";
            } else if (errorCode == 400) {
                statusMessage = "ads.support.robo_update.patch.file_system_update_failed";
            } else if (errorCode == 700) {
                statusMessage = "ads.support.robo_update.patch.insufficient_user_privilege";
                patchDetails.put("RESTORE_DB", false);
            } else if (errorCode == 900) {
                statusMessage = "ads.support.robo_update.patch.service_pack_already_installed";
                patchDetails.put("RESTORE_DB", false);
            } else if (errorCode == 1000) {
                statusMessage = "ads.support.robo_update.patch.in_compataiable_product";
                patchDetails.put("RESTORE_DB", false);
            } else if (errorCode == 1100) {
                statusMessage = "ads.support.robo_update.patch.in_compataiable_ppm";
                patchDetails.put("RESTORE_DB", false);
            } else if (errorCode == 1200) {
                statusMessage = "ads.support.robo_update.patch.invalid_ppm";
                patchDetails.put("RESTORE_DB", false);
            } else if (errorCode != 0){
                statusMessage = "ERROR_CODE:" + errorCode;
            }

            patchDetails.put("updateStatus", false);
            patchDetails.put("statusMessage", statusMessage);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the current build lies in [baseBuild, buildNo), e.g. base 6000, current 6100 and
     * patch 6200 pass while current 6200 fails; a missing baseBuild reads as 0, leaving only
     * current < buildNo, and a missing buildNo reads as 0 and fails for any non-negative build.
     */
    private static boolean isValidBuild(JSONObject patchDetails) {
        //compare buildno and baseBuildNo with currentBuild
        long currentBuild = Long.parseLong(CommonUtil.getBuildNumber(true));
        long baseBuild = patchDetails.optLong("baseBuild");
        long patchBuild = patchDetails.optLong("buildNo");

        if (((baseBuild <= currentBuild && currentBuild < patchBuild) ||  (baseBuild == 0 && currentBuild < patchBuild))) {
            return true;
        }

        return false;
    }

    /**
     * Builds one bundle per comma-separated base name, untrimmed, each constructed with the
     * previous bundle as its last argument, and returns the bundle for the last name. The locale
     * comes from product.default_locale, then DEFAULT_LOCALE, then the JVM default; a failure,
     * including null names, is printed and returns null or the bundle built so far.
     */
    public static ADSResourceBundle getRUBundle (String baseNames) {
    	ADSResourceBundle rb = null;
		try {
		    Properties productDetails = CommonUtil.getProductDetails();
		    String defaultLocale = null;
		    if (productDetails.containsKey("product.default_locale")) {
		    	defaultLocale = productDetails.getProperty("product.default_locale");
		    } else {
		    	defaultLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
		    }

		    Locale locale = defaultLocale != null ? I18NUtil.getLocale(defaultLocale) : Locale.getDefault();
		    String[] baseNameList = baseNames.split(",");
		    for (String baseName : baseNameList) {
		    	rb = new ADSResourceBundle(baseName, locale, Locale.US, rb);
		    }
		}
		catch(Exception e) {
		    e.printStackTrace();
		}

		return rb;
    }
}

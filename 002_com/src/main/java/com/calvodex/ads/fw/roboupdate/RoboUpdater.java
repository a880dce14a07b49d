/*
 * Runs one unattended service-pack update pass as a standalone program with a small progress
 * window. It derives the install home from the working directory, checks for a .ppm patch,
 * restarts the database and reads the pending patch record. That record's numeric status is read
 * once and then moved through backup, install and restore stages. Each stage runs a separate Java
 * process whose last line of standard output is its result. The status is written back to the
 * database before and after each stage, so an interrupted run is seen on the next start. All exits
 * use code 0, and the outcome is carried by the message printed to the console.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.installer.JarCompressor;
import com.adventnet.tools.update.util.JarFileUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

public class RoboUpdater implements ActionListener {

	/**
	 * Shared logger; nearly every failure in this class is logged at INFO and swallowed instead of
	 * rethrown.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Empty until main derives it from user.dir. constructClassPath, usePreviousConfiguration and
	 * every child command build paths from it, so main must set it first.
	 */
	private static String homeDir = "";

	private static String userHome = System.getProperty("user.dir");

	private static String ppmLib = null;

	/**
	 * Default backup folder, replaced by the backUpLocation setting when present and passed to the
	 * backup and restore children as -DbackUpDir.
	 */
	private static String backUpDir = "/patch/roboupdate/Backup";

	/**
	 * Classpath entries for the "BackUpRestore" process, loaded by main from the parser.
	 */
	private static List<String> classpathList = null;

	/**
	 * Static so actionPerformed, which runs on the button's listener instance, can hide the same
	 * window main built.
	 */
	private static JWindow window = null;

	/**
	 * Set only by the Stop button; main reads it once, after the five-second countdown.
	 */
	private static boolean cancelUpdate = false;

	/**
	 * Drives the whole update as one linear pass. A local status value is tested by successive if
	 * blocks, so one stage can change it and fall into the next stage in the same run. For
	 * example, status 0 becomes 2 after a good backup and then enters the install block.
	 */
	public static void main(String args[]) {
		String message = "";
		try {

			// The update is refused on high-availability setups; message is still empty here, so
			// an empty line is printed before exit.
			if (HAHandler.isHAEnabled()) {
				out
						.log(Level.INFO,
								"Roboupdate Not Supported for HighAvailability enabled setup. Hence Exiting Update..");
				ConsoleOut.println(message);
				System.exit(0);
			}

			// The home is the parent of the working directory on a backslash path, e.g.
			// "C:\App\bin" gives "C:\App". A path with no backslash makes substring throw, which
			// the outer catch handles.
			int m = userHome.lastIndexOf("\\");
			homeDir = userHome.substring(0, m);
			// Published as server.home so the child command lines below can pass it on with
			// -Dserver.home.
			System.setProperty("server.home", homeDir);
			String patchLocation = homeDir + "/Patch/Roboupdate";

			// Nothing further runs unless the patch folder holds at least one .ppm file.
			if (!checkPatchExists(patchLocation)) {
				ConsoleOut.println(message);
				System.exit(0);
			}
			RoboUpdateInfoParser parser = null;
			// If the parser cannot be built, parser stays null and its first use below throws into
			// the outer catch. That catch falls through to stopDB and exit.
			try {
				parser = new RoboUpdateInfoParser(System
						.getProperty("roboupdate.conf"));
			} catch (Exception e1) {
				out.log(Level.INFO, " ", e1);
			}

			// The database is stopped and started again before the resource lookup and the
			// patch-table queries below.
			RoboUpdateUtil.stopDB();
			RoboUpdateUtil.startDB();
			ADSResourceBundle rb = I18N.getInstance().getBundle(
					parser.getProperty("resourceBundleName"), Locale
							.getDefault());

			// hideWindow defaults to false when the setting is absent, so the window is shown
			// unless configured otherwise.
			Boolean hideWindow = parser.getProperty("hideWindow") == null ? false
					: Boolean.parseBoolean(parser.getProperty("hideWindow"));
			window = new JWindow();
			Border outside = BorderFactory.createLineBorder(Color.GRAY, 5);
			Border inside = BorderFactory.createLineBorder(Color.WHITE, 4);
			Border border = BorderFactory.createCompoundBorder(outside, inside);
			window.getRootPane().setBorder(border);
			ImageIcon splashIcon1 = new ImageIcon(homeDir
					+ "\\images\\stop_btn.gif");
			JButton button = new JButton(rb.getString("ads.support.robo_update.stop"),splashIcon1);
			// A fresh instance handles the click; it shares state with main only through the
			// static cancelUpdate and window fields.
			button.addActionListener(new RoboUpdater());
			button.setBorderPainted(false);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			button.setMargin(new Insets(-1, -1, -1, -1));
			button.setBackground(Color.white);
			button.setAlignmentX(Component.LEFT_ALIGNMENT);
			JLabel title = new JLabel(rb.getString("ads.support.roboupdate.title"));
			title.setForeground(Color.white);
			title.setBackground(Color.blue);
			title.setOpaque(true);
			title.setBorder(new EmptyBorder(0, 20, 0, 0));
			Container contain = window.getContentPane();
			contain.setLayout(new BorderLayout());
			contain.add(title, BorderLayout.NORTH);
			JLabel string = new JLabel();
			string.setText(rb.getString("ads.support.roboupdate.checking_updates"));
			string.setAlignmentX(Component.LEFT_ALIGNMENT);
			JLabel imageLabel = new JLabel();
			ImageIcon splashIcon = new ImageIcon(homeDir
					+ "\\images\\roboUpdate.png");
			Image spImg = splashIcon.getImage();
			int width = spImg.getWidth(splashIcon.getImageObserver());
			int height = spImg.getHeight(splashIcon.getImageObserver());
			imageLabel.setIcon(splashIcon);
			imageLabel.setSize(width, height);
			JLabel progressBar = new JLabel();
			splashIcon = new ImageIcon(homeDir + "\\images\\progressbar.gif");
			spImg = splashIcon.getImage();
			width = spImg.getWidth(splashIcon.getImageObserver());
			height = spImg.getHeight(splashIcon.getImageObserver());
			progressBar.setIcon(splashIcon);
			progressBar.setSize(width, height);
			progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			addItem(panel, imageLabel, 1, 1, 1, 1,
					GridBagConstraints.WEST);
			Box sizeBox = Box.createVerticalBox();
			sizeBox.add(string);
			sizeBox.add(Box.createRigidArea(new Dimension(12, 8)));
			sizeBox.add(progressBar);
			sizeBox.add(Box.createRigidArea(new Dimension(12, 8)));
			sizeBox.add(button);
			addItem(panel, sizeBox, 1, 1, 1, 1,
					GridBagConstraints.CENTER);
			panel.setBackground(Color.WHITE);
			window.add(panel);
			window.pack();
			// The fixed 500x200 size replaces whatever pack computed.
			window.setSize(500, 200);
			// The Stop button stays hidden until the countdown before backup.
			button.setVisible(false);
			centerWindow(window);
			
			
			String classPath = null;
			String roboupdate = System.getProperty("roboupdate");
			ppmLib = System.getProperty("ppmLib");
			// With roboupdate=true, each backup/restore classpath entry is remapped to its file
			// name under homeDir/ppmLib. Otherwise entries are appended to homeDir as written.
			classpathList = parser.getClasspathForProcess("BackUpRestore");
			backUpDir = (parser.getProperty("backUpLocation") == null) ? backUpDir : parser
					.getProperty("backUpLocation");
			if (roboupdate != null && roboupdate.equalsIgnoreCase("true")) {
				classPath = constructClassPath(classpathList, ppmLib);
				string.setText(rb.getString("ads.support.roboupdate.checking_updates"));
			} else {
				classPath = constructClassPath(classpathList, null);
			}

			if (!hideWindow) {
				window.setVisible(true);
			}
			String productBuildNo = CommonUtil.getBuildNumber();
			String version = null;
			Long buildNo = null;
			String ppmPatch = null;
			Long status = null;
			String command = null;
			Long productId = null;
			// The configured supportedDB list must contain the current DB name, compared
			// case-insensitively as a substring. A missing supportedDB setting throws into the
			// outer catch.
			if (!parser.getProperty("supportedDB").toLowerCase().contains(
					RoboUpdateUtil.getDBName().toLowerCase())) {
				out
						.log(Level.INFO,
								"Roboupdate Not Supported for the configured DB. Hence Exiting Update..");
				RoboUpdateUtil.stopDB();
				ConsoleOut.println(message);
				System.exit(0);
			}
			// The current build number must parse as a long; otherwise the outer catch ends the
			// run.
			RoboUpdateUtil.removePreviousPatches(Long
					.parseLong(productBuildNo));
			// A null record means no pending patch; every stage is skipped and an empty message is
			// printed.
			JSONObject patchDetails = RoboUpdateUtil.getPatchForUpdate();
			String maxMemory = parser.getProperty("Xmx");

			if (patchDetails != null) {
				buildNo = patchDetails.getLong("buildNo");
				productId = patchDetails.getLong("productId");
				ppmPatch = patchDetails.getString("patchFile");
				status = patchDetails.getLong("status");
				version = patchDetails.getString("version");
				// 128: a previous installation was started but never completed
				if (status.longValue() == 128L) {
					progressBar.setVisible(false);
					String keyMessage = rb.getString("ads.support.robo_update.previous_installation_failed");
					String msg = String.format("<html><p>%s</p></html>", keyMessage);
					string.setText(msg);
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						out.log(Level.INFO, " ", e);
					}
					patchDetails.put("updateStatus", false);
					patchDetails.put("statusMessage", "ads.support.robo_update.patch.installation_failed");
					RoboUpdateUtil.updateAudit(patchDetails);
					message = "SERVICE PACK INSTALLATION FAILED";
				}
				// Statuses 0, 1024 and 4 all start at the backup stage; 4 is also what a failed
				// backup writes, so a failed backup is attempted again on the next run.
				if (status.longValue() == 0L
						|| status.longValue() == 1024L
						|| status.longValue() == 4L) {
					// The countdown is five one-second sleeps; an interrupted sleep does not
					// advance count, so the loop still waits for five full ticks.
					int count = 0;
					progressBar.setVisible(false);
					String statusMessage = MessageFormat.format(rb.getString("ads.support.robo_update.update"),buildNo.toString());
					string.setText(statusMessage);
					button.setVisible(true);
					// give the user a few seconds to cancel the update
					while (count < 5) {
						try {
							Thread.sleep(1000);
							count++;
						} catch (Exception e) {
							out.log(Level.INFO, " ", e);
						}
					}

					// Cancelling exits right away; the button handler has already stopped the
					// database.
					if (cancelUpdate) {
						System.exit(0);
					}
					button.setVisible(false);
					progressBar.setVisible(true);
					String ignoreBackUp = parser.getProperty("ignoreBackup");
					// ignoreBackup=true skips the child process and is treated exactly like a
					// successful backup.
					if (ignoreBackUp != null
							&& ignoreBackUp.equalsIgnoreCase("true")) {
						message = "BACKUP SUCCESS";
					} else {
						string.setText(rb.getString("ads.support.robo_update.backup"));
						// The backup child runs as "RoboUpdateProcess BACKUPDB <current build>
						// <patch build>" using the backup/restore classpath chosen earlier.
						command = "\"" + homeDir
								+ "\\jre\\bin\\java.exe\" ";
						if (maxMemory != null) {
							command = command + "-Xmx" + maxMemory;
						}

						command = command
								+ " -Dserver.home=\""
								+ System.getProperty("server.home")
								+ "\" -Ddb.home=\""
								+ System.getProperty("db.home")
								+ "\" -DbackUpDir=\"" + backUpDir + "\""
								+ " -cp " + "\"" + classPath + "\"" + " "
								+ "com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcess"
								+ " " + "BACKUPDB" + " " + productBuildNo + " "
								+ buildNo;

						// Only the child's last stdout line is compared, case-insensitively, with
						// BACKUP SUCCESS; a null result counts as failure.
						message = process(command);
					}
					// Backup success moves the status to 2, which the next block picks up in this
					// same run; failure stores 4.
					if ("BACKUP SUCCESS".equalsIgnoreCase(message)) {
						status = 2L;
					} else {
						status = 4L;
					}
					RoboUpdateUtil.updatePatchStatus(productId, buildNo, status);
				}
				// Status 256 is stored after a RESTART FOR NEW INSTALLER result, so a later run
				// comes straight back to the install stage without another backup.
				if (status.longValue() == 2L
						|| status.longValue() == 256L) {
					if (roboupdate != null
							&& roboupdate.equalsIgnoreCase("true")) {
						String statusMessage = MessageFormat.format(rb.getString("ads.support.robo_update.update"),buildNo.toString());
						string.setText(statusMessage);
						button.setVisible(false);
						progressBar.setVisible(true);
						// 128 is stored before the install starts, so if this run dies mid-install
						// the next run sees 128 and reports the earlier installation as failed.
						status = 128L;
						RoboUpdateUtil.updatePatchStatus(productId, buildNo, status);
						RoboUpdateUtil.stopDB();
						try {
							File roboupdateLogFolder = new File(homeDir
									+ File.separator + "logs" + File.separator
									+ "roboupdate");
							if (roboupdateLogFolder.exists()) {
								ConsoleOut
										.println("Deleting old roboupdate log files.");
								FileUtils.deleteDirectory(roboupdateLogFolder);
							}
						} catch (Exception e) {
							out.log(Level.INFO, " ", e);
						}
						// The patch file name is the part after the last "/", or the whole string
						// when there is none.
						String ppmName = ppmPatch.substring(ppmPatch
								.lastIndexOf("/") + 1);
						// Runs before the install child, so the child receives the .ppm as
						// rewritten by checkForWrapperChanges.
						checkForWrapperChanges(patchLocation, ppmName);
						String classpath = constructClassPath(
								parser.getClasspathForProcess("InstallPatch"),
								ppmLib);
						command = "\"" + homeDir
								+ "\\jre\\bin\\java.exe\" ";
						if (maxMemory != null) {
							command = command + "-Xmx" + maxMemory;
						}

						// The install child gets -Droboupdate=true, a native library path of
						// homeDir/ppmLib/native, and the arguments INSTALLPATCH <version> <build>
						// <ppm name>.
						command = command
								+ " -Droboupdate=true -Djava.library.path=\""
								+ homeDir + File.separator + ppmLib
								+ File.separator + "native" + "\""

								+ " -Dserver.home=\""
								+ System.getProperty("server.home")
								+ "\" -Ddb.home=\""
								+ System.getProperty("db.home") + "\""
								+ " -cp " + "\"" + classpath + "\""
								+ " "
								+ "com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcess"
								+ " " + "INSTALLPATCH" + " " + version + " "
								+ buildNo + " " + ppmName;
						message = process(command);
						JSONObject updateStatus;
						try {
							// The child's last line must be a JSON object; anything else,
							// including no output, is recorded as PATCH FAILED.
							updateStatus = new JSONObject(message);
						} catch (Exception e) {
							out.log(Level.INFO, " ", e);
							updateStatus = new JSONObject();
							updateStatus.put("STATUS_MESSAGE", "PATCH FAILED");
						}
						// STATUS_MESSAGE is required; a JSON line without it throws into the outer
						// catch. ERROR_CODE defaults to 0 and PRODUCT_ERROR to null.
						message = updateStatus.getString("STATUS_MESSAGE");
						int error = updateStatus.has("ERROR_CODE") ? updateStatus.getInt("ERROR_CODE") : 0;
						String productError = updateStatus.has("PRODUCT_ERROR") ? updateStatus.getString("PRODUCT_ERROR") : null;
						// The _old configuration files are restored and the database is stopped
						// before persistence is initialized again from server.conf below.
						usePreviousConfiguration();
						RoboUpdateUtil.stopDB();
						try {
							// Clears the static dsPlugIn field of that class before persistence is
							// re-initialized. If the class or field does not exist, the failure is
							// only logged.
							Class dsUtil = Class.forName("com.adventnet.ds.DSUtil");
							out.log(Level.INFO, "Newer Version of Mickey, Set dsPlugin to null"); 
							Field field = dsUtil.getDeclaredField("dsPlugIn");
							field.setAccessible (true);
							field.set (dsUtil, null);
						} catch (Exception ex) { 
							out.log(Level.INFO, "Older Version of Mickey Do Nothing");
						}

						PersistenceInitializer.initializeDB(
								System.getProperty("server.conf"));
						// Outcome mapping: PREUPDATE FAILED stores 512, PATCH FAILED stores 64 and
						// reaches the restore block below, NEW INSTALLER stores 256, and APPLIED
						// records 32. Any other message keeps status 128 and is printed as is.
						if (message.equalsIgnoreCase("PATCH PREUPDATE FAILED")) {
							status = 512L;
							RoboUpdateUtil.updatePatchStatus(productId, buildNo, status);
							patchDetails.put("updateStatus", false);
							patchDetails.put("statusMessage", "ads.support.robo_update.patch.status_preupdate_failed");
							RoboUpdateUtil.updateAudit(patchDetails);
							message = "RESTART SERVER";
						} else if (message.equalsIgnoreCase("PATCH FAILED")) {
							status = 64L;
							RoboUpdateUtil.updatePatchStatus(productId, buildNo, status);
							// The error code picks the audit message and can set RESTORE_DB false;
							// a PRODUCT_ERROR text then replaces that message.
							updateFailedRUMAudit(error, patchDetails);
							if(productError != null) {
								patchDetails.put("statusMessage", productError);
							}
						} else if (message
								.equalsIgnoreCase("RESTART FOR NEW INSTALLER")) {
							status = 256L;
							RoboUpdateUtil.updatePatchStatus(productId, buildNo, status);
						} else if (message.equalsIgnoreCase("PATCH APPLIED")) {
							status = 32L;
							patchDetails.put("updateStatus", true);
							patchDetails.put("statusMessage", "ads.support.robo_update.patch.status_success");
							RoboUpdateUtil.updateAudit(patchDetails);
							// After success, the patch record and the .ppm file are both removed.
							RoboUpdateUtil.removePatchDetails(productId, buildNo);
							removePatch(patchLocation, ppmName);
							// The completion mail is sent only when no further patch is queued, so
							// a chain of patches produces one mail at the end.
							if(RoboUpdateUtil.getPatchForUpdate() == null) {
								String mailMessage = MessageFormat.format(rb.getString("ads.support.robo_update.updatecompleted.message"),buildNo.toString());
								sendMail(rb.getString("ads.support.robo_update.updatecompleted.title"), mailMessage);
								ConsoleOut.println("Message Sent");
							}
							ConsoleOut.println("Restarting Server");
							message = "RESTART SERVER";
						}
					} else {
						// Without roboupdate=true nothing is installed here. The run checks that
						// the .ppm exists and has disk space, then reports RESTART FOR UPDATE.
						String ppmName = ppmPatch.substring(ppmPatch
								.lastIndexOf("/") + 1);
						String ppmFile = patchLocation + File.separator
								+ ppmName;
						try {
							if (!(new File(ppmFile)).exists()) {
								ConsoleOut.println("PPM " + ppmName
										+ " Not Found in Patch Folder");
							} else if (RoboUpdateUtil
									.isDiskSpaceAvailable(ppmFile)) {
								message = "RESTART FOR UPDATE";
							} else {
								ConsoleOut
										.println("Disk Space Not Available for Update.");
								sendMail(rb.getString("ads.support.robo_update.patchnotapplied.title"),MessageFormat.format(rb.getString("ads.support.robo_update.insufficientspace.message"),buildNo.toString()));
							}
						} catch (Exception e) {
							// Any exception while checking the file drops the patch record, so the
							// patch is not offered again until it is recorded anew.
							RoboUpdateUtil.removePatchDetails(productId, buildNo);
							ConsoleOut
									.println("The PPM file may be corrupted.Download again.");
						}
					}
				}
				// Status 4 only informs the user here; no restore is attempted, because the backup
				// did not complete.
				if (status.longValue() == 4L) {
					string.setText(rb.getString("ads.support.robo_update.backup.failed"));
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						out.log(Level.INFO, " ", e);
					}
				}

				// Status 64 comes from a failed install in this run; 16 is a restore that failed
				// in an earlier run and is retried.
				if (status.longValue() == 64L
						|| status.longValue() == 16L) {
					// RESTORE_DB=false, set for error codes 700, 900, 1000, 1100 and 1200, skips
					// the restore and goes straight to status 8.
					if(patchDetails.has("RESTORE_DB") && !patchDetails.getBoolean("RESTORE_DB")) {
						status = 8L;
					} else {
						string.setText(rb.getString("ads.support.robo_update.restore"));
						command = "\"" + homeDir
								+ "\\jre\\bin\\java.exe\" ";
						if (maxMemory != null) {
							command = command + "-Xmx" + maxMemory;
						}
						RoboUpdateUtil.stopDB();
						// The restore child runs as "RoboUpdateProcess RESTOREDB <current build>"
						// and reads the same backUpDir the backup used.
						command = command
								+ " -Dserver.home=\""
								+ System.getProperty("server.home")
								+ "\" -Ddb.home=\""
								+ System.getProperty("db.home")
								+ "\" -DbackUpDir=\"" + backUpDir + "\""
								+ " -cp  " + "\"" + classPath + "\""
								+ " "
								+ "com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcess"
								+ " " + "RESTOREDB" + " " + productBuildNo;

						message = process(command);
						RoboUpdateUtil.stopDB();
						try {
							Class dsUtil = Class.forName("com.adventnet.ds.DSUtil");
							out.log(Level.INFO, "Newer Version of Mickey, Set dsPlugin to null"); 
							Field field = dsUtil.getDeclaredField("dsPlugIn");
							field.setAccessible (true);
							field.set (dsUtil, null);
						} catch (Exception ex) { 
							out.log(Level.INFO, "Older Version of Mickey Do Nothing");
						}
						PersistenceInitializer.initializeDB(
								System.getProperty("server.conf"));
						// Restore success is a substring match on the last line, unlike the exact
						// match used for the backup result.
						if (message != null && message.indexOf("RESTORE SUCCESS") != -1) {
							status = 8L;
						} else {
							status = 16L;
						}
					}
					// The audit is written with whatever statusMessage the install stage set, and
					// the new status is stored.
					RoboUpdateUtil.updateAudit(patchDetails);
					RoboUpdateUtil.updatePatchStatus(productId, buildNo,status);
					// Status 8 is treated as a recovered system: it reports success of the
					// restore, asks for a server restart and mails that the update failed.
					if (status.longValue() == 8L) {
						progressBar.setVisible(false);
						message = "RESTART SERVER";
						string.setText(rb.getString("ads.support.robo_update.restore.success"));
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
							out.log(Level.INFO, " ", e);
						}
						sendMail(rb.getString("ads.support.robo_update.updatefailed.title"),MessageFormat.format(rb.getString("ads.support.robo_update.updatefailed.message"),buildNo.toString()));
					}
				}
				// A failed restore stays at 16, so the next run tries the restore again; the mail
				// quotes the build number read fresh at this point.
				if (status.longValue() == 16L) {
					progressBar.setVisible(false);
					string.setText(rb.getString("ads.support.robo_update.restore.failed"));
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						out.log(Level.INFO, " ", e);
					}
					message = "RESTORE FAILED";
					String mailMessage = MessageFormat.format(rb.getString("ads.support.robo_update.restore.failed.message"),CommonUtil.getBuildNumber());
					sendMail(rb.getString("ads.support.robo_update.restore.failed.title"), mailMessage);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		// Normal end: stop the database, print the result for the console, hide the window and
		// exit with code 0.
		RoboUpdateUtil.stopDB();
		ConsoleOut.println(message);
		if(window != null) {
			window.setVisible(false);
		}
		System.exit(0);

	}
	/**
	 * Runs the command, echoing each stdout line, and returns only the last one. Returns null if
	 * the child prints nothing or the command cannot be run. Stderr is read and discarded.
	 */
	public static String process(String command) {
		String message = null;
		try {
			String line = null;
			Process p1 = Runtime.getRuntime().exec(command);
			// Stderr is drained on a daemon thread so the child cannot stall on a full error pipe
			// while stdout is read here.
			final InputStream err = p1.getErrorStream();
			Thread errDrain = new Thread() {
				public void run() {
					try {
						byte[] buf = new byte[1024];
						while (err.read(buf) != -1) {
						}
						err.close();
					} catch (Exception e) {
						out.log(Level.INFO, " ", e);
					}
				}
			};
			errDrain.setDaemon(true);
			errDrain.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p1
					.getInputStream()));
			// Each line overwrites message, so only the final line survives; e.g. output "a", "b",
			// "PATCH APPLIED" returns "PATCH APPLIED".
			while ((line = in.readLine()) != null) {
				message = line;
				ConsoleOut.println(message);
			}
			// The exit code is not consulted; the caller decides from the last line alone.
			p1.waitFor();
			in.close();
		} catch (Exception e) {
			ConsoleOut.println("Exception while Executing Command : "
					+ command);
			out.log(Level.INFO, " ", e);
		}
		return message;
	}

	/**
	 * Marks the run as cancelled and stops the database at once; main sees the flag only when its
	 * countdown ends.
	 */
	public void actionPerformed(ActionEvent e) {
		cancelUpdate = true;
		RoboUpdateUtil.stopDB();
		window.setVisible(false);
	}

	/**
	 * Places the window in the middle of the screen using its current size, e.g. 500x200 on
	 * 1920x1080 lands at (710, 440), so it must run after setSize.
	 */
	public static void centerWindow(Window win) {
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (scrSize.width - win.getWidth()) / 2;
		int y = (scrSize.height - win.getHeight()) / 2;
		win.setLocation(x, y);
	}

	/**
	 * Equal weights of 100 share spare space, 5-pixel insets pad each side, and fill NONE keeps
	 * the component at its preferred size, positioned by align.
	 */
	private static void addItem(JPanel p, JComponent c, int x, int y,
			int width, int height, int align) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;

		gc.gridwidth = width;
		gc.gridheight = height;

		gc.weightx = 100.0;
		gc.weighty = 100.0;

		gc.insets = new Insets(5, 5, 5, 5);

		gc.anchor = align;
		gc.fill = GridBagConstraints.NONE;
		p.add(c, gc);
	}
	/**
	 * Mails the administrator only when mail settings exist and include ADMIN_MAIL_ID. A missing
	 * FROM_MAIL_ID or a send failure is logged and never thrown.
	 */
	public static void sendMail(String title, String message) {
		JSONObject mailSettings = MailHandler.getMailSettings();
		try {
			if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
				settings.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
				settings.put("SUBJECT", title);
				settings.put("MESSAGE", message);
				settings.put("ENABLE_HTML_FORMAT", true);
				MailAction.sendMail(settings);
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
	}
	/**
	 * Builds a ";"-joined classpath with a trailing ";", or an empty string for an empty list.
	 * With ppmLib, only the last backslash-separated name is kept. For example, homeDir "C:\App"
	 * and entry "\lib\a.jar" give "C:\App\ppmlib\a.jar;". Without it the entry is appended
	 * directly after homeDir.
	 */
	private static String constructClassPath(List<String> referencedFiles,
			String ppmLib) {
		StringBuilder result = new StringBuilder();
		for (String file : referencedFiles) {
			result.append(homeDir);
			if (ppmLib != null) {
				String[] fileName = file.split("\\\\");
				result.append(File.separator + ppmLib + File.separator
						+ fileName[fileName.length - 1]);
			} else {
				result.append(file);
			}
			result.append(";");
		}
		return result.toString();
	}

	private static void checkForWrapperChanges(String ppmLocation,
			String ppmName) {
		try {
			// Only inf.xml and bin\wrapper.exe are pulled from the .ppm at first; the whole
			// archive is unpacked only when the wrapper is present.
			ArrayList<String> filesToExtract = new ArrayList<String>();
			filesToExtract.add("inf.xml");
			filesToExtract.add("bin\\wrapper.exe");
			JarFileUtil.extractJarFile(ppmLocation + File.separator + ppmName,
					filesToExtract, new File(ppmLocation));
			File file = new File(ppmLocation, "inf.xml");
			File wrapperFile = new File(ppmLocation, "bin/wrapper.exe");
			if (wrapperFile.exists()) {
				StringBuilder contents = new StringBuilder();
				BufferedReader input = new BufferedReader(
						new FileReader(file));
				String line = null;
				while ((line = input.readLine()) != null) {
					// replaceAll treats the first argument as a regex, so each dot there matches
					// any character.
					if (line.contains("bin/wrapper.exe")) {
						line = line.replaceAll("bin/wrapper.exe",
								"bin/wrapper_new.exe");
					}
					contents.append(line);
					contents.append(System.getProperty("line.separator"));
				}
				FileWriter writers = new FileWriter(file, false);
				writers.write(contents.toString());
				writers.flush();
				if (writers != null) {
					writers.close();
				}
				if (input != null) {
					input.close();
				}
				try {
					// The archive is rebuilt with the edited inf.xml and with wrapper.exe renamed
					// to wrapper_new.exe, then written back under the same .ppm name. Any failure
					// in this step is logged and the original .ppm stays in use.
					File ppmExtract = new File(ppmLocation, "PPMExtract");
					JarFileUtil.extractJarFile(ppmLocation + File.separator
							+ ppmName, null, ppmExtract);
					FileUtils.copyFile(file, new File(ppmExtract, "inf.xml"));
					File wrapperNewFile = new File(ppmExtract,
							"bin/wrapper_new.exe");
					new File(ppmExtract, "bin/wrapper.exe")
							.renameTo(wrapperNewFile);
					JarCompressor.compress(ppmExtract, new File(ppmLocation,
							ppmName));
					FileUtils.deleteDirectory(ppmExtract);
				} catch (Exception e) {
					out.log(Level.INFO, " ", e);
				}
				wrapperFile.delete();
				(new File(ppmLocation, "bin")).delete();
			}
			// The extracted inf.xml and wrapper are removed whether or not a wrapper was found.
			file.delete();
			wrapperFile.delete();
		} catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}

	/**
	 * True only for a regular file directly in the folder whose name ends in ".ppm", with case
	 * significant. A missing folder, or a path that is not a folder, gives false.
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
	 * Deletes the given patch file if it is present; errors are logged.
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
	 * Each current file is first renamed to _new so its name is free for the _old copy to take.
	 * This puts the configuration from before the install back in place.
	 */
	private static void usePreviousConfiguration() {
		(new File(homeDir + File.separator + "conf", "database_params.conf"))
				.renameTo(new File(homeDir + File.separator + "conf",
						"database_params.conf_new"));
		(new File(homeDir + File.separator + "conf", "database_params.conf_old"))
				.renameTo(new File(homeDir + File.separator + "conf",
						"database_params.conf"));

		(new File(homeDir + File.separator + "conf",
				"/Persistence/persistence-configurations.xml"))
				.renameTo(new File(homeDir + File.separator + "conf",
						"/Persistence/persistence-configurations.xml_new"));
		(new File(homeDir + File.separator + "conf",
				"/Persistence/persistence-configurations.xml_old"))
				.renameTo(new File(homeDir + File.separator + "conf",
						"/Persistence/persistence-configurations.xml"));
	}
	/**
	 * Sets the failure status message in the patch details based on the error code
	 */
	private static void updateFailedRUMAudit(final int errorCode, final JSONObject patchDetails)
	{
		// Code 0 keeps the generic failure key; an unlisted nonzero code is stored literally as
		// "ERROR_CODE:<n>". e.g. 1300 gives "ERROR_CODE:1300".
		try {
			String statusMessage = "ads.support.robo_update.patch.status_failed";
			if(errorCode == 100){
				statusMessage = "ads.support.robo_update.patch.pre_install_failed";
			}else if(errorCode == 200){
				statusMessage = "ads.support.robo_update.patch.post_install_failed";
			}else if(errorCode == 300){
				statusMessage = "ads.support.robo_update.patch.server_backup_failed";
			}else if(errorCode == 400){
				statusMessage = "ads.support.robo_update.patch.file_system_update_failed";
			} else if(errorCode == 700){
				statusMessage = "ads.support.robo_update.patch.insufficient_user_privilege";
				// RESTORE_DB false makes main skip the database restore for this failure.
				patchDetails.put("RESTORE_DB", false);
			} else if(errorCode == 900){
				statusMessage = "ads.support.robo_update.patch.service_pack_already_installed";
				patchDetails.put("RESTORE_DB", false);
			} else if(errorCode == 1000){
				statusMessage = "ads.support.robo_update.patch.in_compataiable_product";
				patchDetails.put("RESTORE_DB", false);
			} else if(errorCode == 1100){
				statusMessage = "ads.support.robo_update.patch.in_compataiable_ppm";
				patchDetails.put("RESTORE_DB", false);
			} else if(errorCode == 1200){
				statusMessage = "ads.support.robo_update.patch.invalid_ppm";
				patchDetails.put("RESTORE_DB", false);
			} else if(errorCode != 0) {
				statusMessage = "ERROR_CODE:"+ errorCode;
			}
			patchDetails.put("updateStatus", false);
			patchDetails.put("statusMessage", statusMessage);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Runs a patch update as a standalone program: it shows a borderless splash window, asks
 * RoboUpdateUtil for a pending patch, and drives it through backup, install and, on failure,
 * restore. Each step starts a separate JVM running RoboUpdateProcess with a mode word. process
 * returns that child's last printed line, and main compares it with marker words to choose the
 * next status code. The status is stored after each step, and the if blocks run in order, so one
 * pass can go from backup to install to restore. The stop button and the end of main both stop the
 * database and exit.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.mfw.ConsoleOut;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;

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

import org.json.JSONObject;

public class RoboUpdater implements ActionListener {

	/**
	 * Install root, set in main to user.dir minus its last backslash segment. Every image, jar and
	 * JRE path below is built from it with Windows separators.
	 */
	public static String homeDir = "";
	public static String userHome = System.getProperty("user.dir");

	public static void main(final String[] args) {

		// Example: a working directory of C:\Prod\bin gives C:\Prod. If user.dir has no backslash,
		// lastIndexOf returns -1 and substring throws before any window is built.
		int m = userHome.lastIndexOf("\\");
		homeDir = userHome.substring(0, m);
		// Published as the server.home system property so that code running later in this JVM can
		// read it.
		System.setProperty("server.home", homeDir);
		final JWindow window = new JWindow();
		
		//Add a gray line around the window
		final Border outside = BorderFactory.createLineBorder(Color.GRAY,5);
		final Border inside = BorderFactory.createLineBorder(Color.WHITE,4);
		final Border border = BorderFactory.createCompoundBorder(outside,inside);
		window.getRootPane().setBorder(border);
		
		final ImageIcon splashIcon1 = new ImageIcon(homeDir +"\\images\\stop_btn.gif","stop");
		final JButton button = new JButton("StopProcess", splashIcon1);
		// A fresh listener instance is enough because actionPerformed uses no instance state.
		// Pressing the button stops the database and exits at once, even in the middle of a step.
		button.addActionListener (new RoboUpdater());
		button.setBorderPainted(false);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setMargin(new Insets(-1,-1,-1,-1));
		button.setBackground(Color.white);
		button.setAlignmentX(JButton.LEFT_ALIGNMENT);
		//Create blue AD360 title bar
		final JLabel title = new JLabel("AD360 UPDATE");
		title.setForeground(Color.white);
		title.setBackground(Color.blue);
		title.setOpaque(true);
		title.setBorder(new EmptyBorder(0,20,0,0));
	
		final Container contain = window.getContentPane();
		contain.setLayout(new BorderLayout());
		contain.add(title,BorderLayout.NORTH);
		final JLabel string = new JLabel();
		string.setText("Back up process started.");
		string.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		final JLabel imageLabel = new JLabel();
		ImageIcon splashIcon = new ImageIcon(homeDir +"\\images\\RoboUpdate.png");
		Image spImg = splashIcon.getImage();
		int width = spImg.getWidth(splashIcon.getImageObserver());
		int height = spImg.getHeight(splashIcon.getImageObserver());
		imageLabel.setIcon(splashIcon);
		imageLabel.setSize(width,height);
		final JLabel progressBar = new JLabel();
		splashIcon = new ImageIcon(homeDir +"\\images\\progressbar.gif");
		spImg = splashIcon.getImage();
		width = spImg.getWidth(splashIcon.getImageObserver());
		height = spImg.getHeight(splashIcon.getImageObserver());
		progressBar.setIcon(splashIcon);
		progressBar.setSize(width,height);
		progressBar.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		addItem(panel,imageLabel,1,1,1,1,GridBagConstraints.WEST);
		final Box sizeBox = Box.createVerticalBox();
		sizeBox.add(string);
		sizeBox.add(Box.createRigidArea(new Dimension(12, 8)));
		sizeBox.add(progressBar);
		sizeBox.add(Box.createRigidArea(new Dimension(12, 8)));
		sizeBox.add(button);
		addItem(panel,sizeBox,1,1,1,1,GridBagConstraints.CENTER);
		panel.setBackground(Color.WHITE);
		window.add(panel);
		// pack lays out at preferred sizes and setSize then forces a fixed 500 by 200. Centering
		// has to come after this so that it uses the final size.
		window.pack();
		window.setSize(500,200);
		// The button is hidden until one of the five-second countdowns before a backup or install
		// shows it.
		button.setVisible(false);
		centerWindow(window);
		
		// Semicolon-joined class path for the backup and restore children. The command wraps it in
		// quotes so that it stays one argument.
		final String classPath=homeDir+"\\lib\\CalvoDexADSFramework.jar" + ";" +
						   homeDir+"\\lib\\AdvPersistence.jar" + ";" +
					       homeDir+"\\lib\\jboss-j2ee.jar" + ";" +
						   homeDir+"\\lib\\jboss-jca.jar" + ";" +
						   homeDir+"\\lib\\jboss-compressed.jar" + ";" +
						   homeDir+"\\lib\\jboss-common-jdbc-wrapper.jar" + ";" +
						   homeDir+"\\lib\\concurrent.jar" + ";" +
						   homeDir+"\\lib\\jboss-transaction.jar" + ";" +
						   homeDir+"\\lib\\AdventNetADSMServer.jar" + ";" +
						   homeDir+"\\lib\\mysql_connector.jar" + ";" +
						   homeDir+"\\lib\\mickey3.jar" + ";" +
						   homeDir+"\\lib\\AdvMicroFramework.jar" +";" +
						   homeDir+"\\lib\\AdvAuthorization.jar" +";" +
						   homeDir+"\\bin\\run.jar";
		
		
		// Holds the last line a child printed, or a marker set below. It is printed just before
		// exit, and stays empty if no patch is pending.
		String message="";
		try {
			final String baseName= "ads\\ApplicationResources";
			final I18N i18N = I18N.getInstance();
			i18N.setDefaultBaseName(baseName);
			final ADSResourceBundle rb = i18N.getBundle();
			final String productBuildNo= CommonUtil.getBuildNumber();
			String version =null;
			Long buildNo=null;
			String ppmPatch=null;
			Long status=null;
			String command=null;
			Long productId=null;
			
			/**
			 * Getting patch details, backup and restore
			 */
			RoboUpdateUtil.startDB();
			// The window appears only when a patch is pending. On null, main skips straight to
			// hiding the window, stopping the database and exiting.
			final JSONObject patchDetails= RoboUpdateUtil.getPatchForUpdate();
			if(patchDetails!=null){
				window.setVisible(true);
				buildNo = patchDetails.getLong("buildNo");
				productId =patchDetails.getLong("productId");
				ppmPatch = patchDetails.getString("patchFile");
				status = patchDetails.getLong("status");
				version= patchDetails.getString("version");
				
				
				/**
				 * Triggering Database backup
				 */
					if(status.longValue()==0L ||status.longValue()==4L){
						int count=0;
						progressBar.setVisible(false);
						// The bundle message gets the current build number and the target build
						// number as its two arguments.
						final String statusMessage=MessageFormat.format(rb.getString("ads.support.robo_update.update"), CommonUtil.getBuildNumber(), buildNo);
						string.setText(statusMessage);
						button.setVisible(true);
						while (count < 5) {
					           try {
					        	   Thread.sleep(1000);
					        	   count++;
					           } catch(Exception ee) {
					        	   ee.printStackTrace();
					           }
					         }
						button.setVisible(false);
						progressBar.setVisible(true);
						string.setText(rb.getString("ads.support.robo_update.backup"));
						command="\""+homeDir+"\\jre\\bin\\java.exe\" -cp " +"\""+ classPath +"\""+ " com.calvodex.ads.fw.roboupdate.RoboUpdateProcess"+" "+"BACKUPDB"+" "+productBuildNo+" "+buildNo;
						message=process(command);
							if("BACKUPFINISHED".equalsIgnoreCase(message))
								status=2L;
							else
								status=4L;
						RoboUpdateUtil.updatePatchStatus(productId,buildNo,status);
					}	
				
				/**
				 * Triggering Patch installation
				 */
					if(status.longValue()==2L){
						int count=0;
						progressBar.setVisible(false);
						final String statusMessage=MessageFormat.format(rb.getString("ads.support.robo_update.update"), CommonUtil.getBuildNumber(), buildNo);
						string.setText(statusMessage);
						button.setVisible(true);
						while (count < 5) {
					           try {
					        	   Thread.sleep(1000);
					        	   count++;
					           } catch(Exception ee) {
					        	   ee.printStackTrace();
					           }
					         }
						button.setVisible(false);
						progressBar.setVisible(true);
						// The child receives only the file name after the last slash. For example,
						// a/b/patch.ppm gives patch.ppm, and a name with no slash is passed whole.
						final String ppmName=ppmPatch.substring(ppmPatch.lastIndexOf("/")+1);
						// This class path is its own list, separate from classPath, and it also
						// sets java.library.path to lib\native.
						command="\""+homeDir+"\\jre\\bin\\java.exe\" "+"-Djava.library.path="+"\""+homeDir+"\\lib\\native"+"\""+" -cp "+"\""+homeDir+"\\lib\\AdventNetUpdateManagerInstaller.jar"+";" + homeDir+"\\lib\\jtds-1.2.jar" + ";" + homeDir+"\\bin\\run.jar" + ";" + 
									homeDir+"\\lib\\AdvPersistence.jar" + ";" + homeDir+"\\lib\\CalvoDexADSFramework.jar"+";"+"\""+
									" com.calvodex.ads.fw.roboupdate.RoboUpdateProcess"+" "+"INSTALLPATCH"+" "+version+" "+buildNo+" "+ppmName;
						message = process(command);
							// The exact line PATCHFAILED, or no line at all, counts as failure; any
							// other last line is treated as success.
							if(message == null || message.equalsIgnoreCase("PATCHFAILED")){
								status=64L;
								// Status 64 is stored here, and the restore block below reads it
								// in this same pass.
								patchDetails.put("updateStatus", false);
								patchDetails.put("statusMessage", "Patch Failed");
								RoboUpdateUtil.updatePatchStatus(productId,buildNo,status);	
							}
							else{
								// On success, status 32 is never written through
								// updatePatchStatus. Instead, the record is audited and its
								// pending entry removed. The completion mail goes out only when
								// getPatchForUpdate then finds no further pending patch.
								status=32L;
								patchDetails.put("updateStatus", true);
								patchDetails.put("statusMessage", "Patch Applied");
								RoboUpdateUtil.updateAudit(patchDetails);
								RoboUpdateUtil.removePatchDetails(productId,buildNo);	
								if(RoboUpdateUtil.getPatchForUpdate()==null){
									final String mailMessage=MessageFormat.format(rb.getString("ads.support.robo_update.updatecompleted.message"), buildNo);
									sendMail(rb.getString("ads.support.robo_update.updatecompleted.title"), mailMessage);
								}
								
								ConsoleOut.println("Message Sent");
								ConsoleOut.println("Restarting Server");
								// Replaces the child's line so that RESTARTSERVER is what main
								// prints just before it exits.
								message="RESTARTSERVER";
								string.setText(rb.getString("RESTARTSERVER"));
							}
					}
				
				/**
				 * Back up failed
				 */
					if(status.longValue()==4L){
						string.setText(rb.getString("ads.support.robo_update.backup.failed"));
						try{
							Thread.sleep(5000);		
						}catch(Exception ee){ee.printStackTrace();}
					}
					
				/**
				 * Restore database on Patch failure
				 */
					if(status.longValue()==64L || status.longValue()==16L){
						string.setText(rb.getString("ads.support.robo_update.restore"));
						command="\""+homeDir+"\\jre\\bin\\java.exe\" -cp "+"\""+classPath+"\""+" com.calvodex.ads.fw.roboupdate.RoboUpdateProcess"+" "+"RESTOREDB"+" "+ productBuildNo;
						 message=process(command);
							if("RESTORESUCCESS".equalsIgnoreCase(message))
								status=8L;
							else
								status=16L;
							RoboUpdateUtil.updatePatchStatus(productId,buildNo,status);	
					}
				
				/**
				 * Restore database successful
				 */
					if(status.longValue()==8L){
						// Reached also when the stored status was already 8, so the notice and the
						// mail are repeated.
						string.setText(rb.getString("ads.support.robo_update.restore.success"));
						try{
							Thread.sleep(5000);		
						}catch(Exception ee){ee.printStackTrace();}
						// Unlike the other mails, this subject and body are fixed English text
						// rather than bundle messages.
						sendMail("AD360 patch Failed", "unable to upgrade to "+buildNo);
						}
						
				/**
				 * Restore database failed
				 */
					if(status.longValue()==16L){
						string.setText(rb.getString("ads.support.robo_update.restore.failed"));
						try{
							Thread.sleep(5000);		
						}catch(Exception ee){ee.printStackTrace();}
						// Set so that the final console line reads RESTOREFAILED instead of the
						// restore child's output.
						message="RESTOREFAILED";
						final String mailMessage=MessageFormat.format(rb.getString("ads.support.robo_update.restore.failed.message"), CommonUtil.getBuildNumber());
						sendMail(rb.getString("ads.support.robo_update.restore.failed.title"), mailMessage);
					}
				}
			// Skipped when an exception is thrown, but the database is still stopped and the
			// process still exits below.
			window.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs on every path through main, including after a caught exception.
		RoboUpdateUtil.stopDB();
		ConsoleOut.println(message);
		System.exit(0);
	}
	/**
	 * Returns only the last line the child printed, or null if it printed nothing or start failed.
	 * Stderr is read and discarded, so a child that writes much there does not block.
	 */
	public static String process (String command) {
		String message=null;
	     try{
	       String line = null;
	       final Process p1 = Runtime.getRuntime().exec(command);
	       final InputStream err = p1.getErrorStream();
	       final Thread errDrain = new Thread() {
	    	   public void run() {
	    		   try {
	    			   final byte[] buf = new byte[1024];
	    			   while (err.read(buf) != -1) {
	    			   }
	    			   err.close();
	    		   } catch (Exception e) {
	    			   e.printStackTrace();
	    		   }
	    	   }
	       };
	       errDrain.setDaemon(true);
	       errDrain.start();
	       final BufferedReader in = new BufferedReader( new InputStreamReader( p1.getInputStream() ));
	       // Reads stdout until the child closes it. Each line is echoed to the console and
	       // overwrites message, so the last line wins.
	       while ((line = in.readLine()) != null) {
	    		   message= line;
	    		   ConsoleOut.println(message);
	       }
	
	       // Waits only after stdout has ended. The exit code is ignored, so the outcome rests
	       // entirely on the printed text.
	       p1.waitFor();   
	       in.close();
	     }catch(Exception e){
	    	 e.printStackTrace();
	     }
	     return message; 
	   }
	
	@Override
	public void actionPerformed(final ActionEvent e) {
		RoboUpdateUtil.stopDB();
		System.exit(0);
	}
	public static void centerWindow(final Window win) {
        final Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: on a 1920 by 1080 screen a 500 by 200 window is placed at (710, 440).
        final int x = (scrSize.width - win.getWidth())/2;
        final int y = (scrSize.height - win.getHeight())/2;
        win.setLocation(x, y);
    }

    /**
     * Weights of 100 in both directions let the component's cell take spare space. Fill NONE keeps
     * the component at its preferred size, and it is placed by align inside 5-pixel insets.
     */
    private static void addItem(final JPanel p, final JComponent c, final int x,
    final int y, final int width, final int height, final int align)
	{
		final GridBagConstraints  gc = new GridBagConstraints();
		gc.gridx=x;
		gc.gridy=y;
		gc.gridwidth=width;
		gc.gridheight=height;
		gc.weightx = 100.0;
		gc.weighty=100.0;
		gc.insets=new Insets(5,5,5,5);
		gc.anchor=align;
		gc.fill=GridBagConstraints.NONE;
		p.add(c,gc);
	}
    /**
     * Mail is sent only when settings exist and contain ADMIN_MAIL_ID; otherwise nothing happens.
     * A missing FROM_MAIL_ID makes getString throw, and that exception is caught and printed.
     */
    public static void sendMail(final String title,final String message){
  	  final JSONObject mailSettings=MailHandler.getMailSettings();
  	 try{
  	      if(mailSettings!=null && mailSettings.has("ADMIN_MAIL_ID")){
  			final JSONObject settings = new JSONObject();
  			settings.put("FROM_MAIL_ID",mailSettings.getString("FROM_MAIL_ID"));
  			settings.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
  		    settings.put("SUBJECT", title);
  		    settings.put("MESSAGE", message);
  			MailAction.sendMail(settings);
  	      }
  	 }catch(final Exception e){
  		 e.printStackTrace();
  	 }
   }

    /**
     * The locale comes from product.default_locale in the product details, else from the
     * DEFAULT_LOCALE product parameter, else from the JVM default. Each comma-separated base name
     * builds a bundle that is given the one built so far. For "a,b" the result is b's bundle,
     * which holds a's. An exception leaves the result as whatever was built before it, possibly
     * null.
     */
    public static com.calvodex.ads.fw.common.i18n.ADSResourceBundle getRUBundle (String baseNames) {
    	com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb = null;
		try {
		    java.util.Properties productDetails = CommonUtil.getProductDetails();
		    String defaultLocale = null;
		    if (productDetails.containsKey("product.default_locale")) {
		    	defaultLocale = productDetails.getProperty("product.default_locale");
		    } else {
		    	defaultLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
		    }

		    java.util.Locale locale = defaultLocale != null ? com.calvodex.ads.fw.common.i18n.I18NUtil.getLocale(defaultLocale) : java.util.Locale.getDefault();
		    String[] baseNameList = baseNames.split(",");
		    for (String baseName : baseNameList) {
		    	rb = new com.calvodex.ads.fw.common.i18n.ADSResourceBundle(baseName, locale, java.util.Locale.US, rb);
		    }
		}
		catch(Exception e) {
		    e.printStackTrace();
		}

		return rb;
    }
}

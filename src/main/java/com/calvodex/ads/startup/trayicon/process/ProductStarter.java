package com.calvodex.ads.startup.trayicon.process;

import com.adventnet.mfw.Starter;
import com.calvodex.ads.startup.process.InvokeClass;
import com.calvodex.ads.startup.util.PatchHandler;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

/**
 * Starts the product's main class on its own thread and optionally shows a splash progress window.
 * It then blocks until a polling thread sees the web server answering.
 */
public class ProductStarter implements InvokeClass {

    private JProgressBar progressBar;
    private JWindow jw = new JWindow();
    protected static Logger logger = Logger.getLogger("StartLog");
    /**
     * This is static, so the switch to the default product URL happens once per JVM, not once per
     * instance.
     */
    protected static String backupUrlStr = null;
    String urlStr = null;
    String productName = null;

    /**
     * This method takes the necessary information for displaying the splash screen from the <code>addionalParams</code>,
     * shows the splash image with a progress bar below it in a centered window, builds the product URL
     * and then displays the startup progress by invoking <code>showProgress()</code> method.
     * @param addionalParams an instance of <code>java.util.Properties</code>
     * @param webPort it contains web server port to start product
     * @param contextPathName it contains product context path name
     */
    public void showSplashScreen(Properties addionalParams,int webPort, String contextPathName) {

        jw.getContentPane().setLayout(new BorderLayout());

        JLabel imageLabel = new JLabel();
        ImageIcon splashIcon = new ImageIcon(addionalParams.getProperty("SplashImageFileName"));

        Image spImg = splashIcon.getImage();
        int width = spImg.getWidth(splashIcon.getImageObserver());
        int height = spImg.getHeight(splashIcon.getImageObserver());

        imageLabel.setIcon(splashIcon);
        imageLabel.setSize(width, height);


        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setBackground(this.getColor(addionalParams.getProperty("BackgroundColor")));
        progressBar.setForeground(this.getColor(addionalParams.getProperty("ForegroundColor")));



        // The window is 15 pixels taller than the image to leave room for the progress bar.
        jw.setSize(width, (height + 15));
        jw.getContentPane().add(imageLabel, BorderLayout.CENTER);
        jw.getContentPane().add(progressBar, BorderLayout.SOUTH);

        StartupUtil.centerWindow(jw);

        jw.setVisible(true);

        logger.log(Level.INFO,"The webPort is :::"+webPort);

        urlStr = getProductUrl(addionalParams, webPort, contextPathName);

        logger.log(Level.INFO,"The urlStr is ::: "+urlStr);

        this.showProgress(this.getMessageVector(addionalParams.getProperty("StartupMsgsFileName")));
    }

    private static String getProductUrl(Properties addionalParams, int webPort, String contextPathName) {
        String url1 = ServerHandler.getWebServerAddress(addionalParams.getProperty("WebServerPortFileName"));
        // Falls back to localhost when no address is configured. In HA mode the public IP
        // overrides any configured address.
        if(url1 == null || url1.isEmpty()){
        	url1 = "localhost";
        }
        if(StartupUtil.isHAEnabled()){
        	url1 = StartupUtil.getPublicIp();
        }
        String url = (StartupUtil.isSSLEnabled() ? "https://" : "http://") + url1 + ":" + webPort;
        if(contextPathName != null && !contextPathName.equals("")) {
        	if(!contextPathName.startsWith("/")) {
            	url = url.concat("/");
        	}
        	url = url.concat(contextPathName);
        }
        return url;
    }

    /**
     * This method takes String which contains RGB value of color and returns <code>java.awt.Color</code>
     * based on the RGB values, <br>
     * e.g. for black it will take <code>colorString</code> as <b>0-0-0</b>
     * @param colorString an instance of <code>java.lang.String</code>, which represents RGB value
     * @return an instance of <code>java.awt.Color</code> based on the value passed via <code>colorString</code>
     */
    private Color getColor(String colorString) {
        // A missing colour gives white. Fewer than three "-" separated parts throws
        // NoSuchElementException, and a non-number throws NumberFormatException.
        if (colorString == null) {
            return Color.white;
        }
        StringTokenizer rgbTokens = new StringTokenizer(colorString, "-");
        int r = Integer.parseInt(rgbTokens.nextToken());
        int g = Integer.parseInt(rgbTokens.nextToken());
        int b = Integer.parseInt(rgbTokens.nextToken());

        return new Color(r, g, b);
    }

    /**
     * This method reads the file line by line and adds the first comma separated token
     * of each line to <code>messages</code>
     * @param fileName an instance of <code>java.lang.String</code>, which represents file path
     * @return an instance of <code>java.util.ArrayList</code>, which contains messages
     */
    private ArrayList getMessageVector(String fileName) {
        ArrayList messages = new ArrayList();
        try {
            RandomAccessFile ram = new RandomAccessFile(fileName, "r");
            String line = null;
            while ((line = ram.readLine()) != null) {
                // readLine maps each byte to one char, so encoding as ISO-8859-1 restores the raw
                // bytes, which are then decoded as UTF-8. Lines with no token add nothing. A
                // missing file yields an empty list.
                line = new String(line.getBytes("ISO-8859-1"), "UTF-8");
                StringTokenizer tokenizer = new StringTokenizer(line, ",");
                if (tokenizer.hasMoreTokens()) {
                    String msg = tokenizer.nextToken();
                    messages.add(msg);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * This method starts the server running check and increments the progress value every 900
     * milliseconds till it reaches 90%, then waits for the server to start and hides the splash window.
     * @param msgs an instance of <code>java.util.ArrayList</code>, which contains messages
     */
    public void showProgress(ArrayList msgs) {
        Iterator msgIte = msgs.iterator();
        int percentage = 0;
        int count = 0;

        startIsServerAlreadyRunningCheck();

        // Each step sleeps 900 ms, so reaching 90% takes about 81 seconds. If the server is seen
        // earlier, percentage jumps to 90 and the loop ends after that pass.
        for (; percentage < 90; percentage++) {

        	if(isServerAlreadyRunning){
        		percentage = 90;
        	}

            // count cycles 0 to 4, so a new message appears every fifth step, about every 4.5
            // seconds. Once the messages run out, the last one stays.
            if (count == 0 && msgIte.hasNext()) {
                progressBar.setString(msgIte.next() + "");
            }
            progressBar.setValue(percentage);
            try {
                Thread.sleep(900);
                if (count < 4) {
                    count++;
                }
                else {
                    count = 0;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        progressBar.setString(progressBar.getString() + " ...");

        // After 90% the wait has no time limit; only the check thread can end it.
        while(!isServerAlreadyRunning){
        	try{
        		Thread.sleep(500);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }

    	progressBar.setString(productName + " Started.");
    	progressBar.setValue(100);
    	progressBar.setString(productName + " Started.");

    	jw.setVisible(false);

        // Releasing the window means showProgress cannot run again on this instance.
        progressBar = null;
        jw = null;

    }

    /**
     * On the first call, switches <code>urlStr</code> to the default product URL. If it differs,
     * returns whether the server answers on it; otherwise returns true.
     */
    private boolean checkForDefaultProduct(){
    	if(backupUrlStr == null){
            backupUrlStr = urlStr;
            urlStr = StartupUtil.getDefaultProductURL(urlStr);
            if(!backupUrlStr.equalsIgnoreCase(urlStr)){
            	logger.log(Level.INFO,"[ProductStarter] default product url : "+urlStr);
            	return ServerHandler.isServerAlreadyRunning(urlStr);
            }
    	}

    	return true;
    }

    protected boolean isServerAlreadyRunning = false;

    private void startIsServerAlreadyRunningCheck(){
    	// Polls every 2 seconds. The countdown applies only after the URL switched to a default
    	// product URL. In that case, after 80 more polls (about 160 seconds), startup is treated
    	// as done and the default product configuration is deleted. Without a switch, polling
    	// continues until the server answers.
    	Thread serverRunningCheckThread = new Thread("ServerRunningCheckThread") {
    		public void run(){
    	    	int count = 80;
    			do{
                	try{
                		Thread.sleep(2000);
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                	// Because && short-circuits, the default product switch happens only once the
                	// primary URL answers.
                	if(ServerHandler.isServerAlreadyRunning(urlStr) && checkForDefaultProduct()){
                		setServerRunningStatus();
                	}

                	if(backupUrlStr != null && !backupUrlStr.equalsIgnoreCase(urlStr)){
                		count--;
                		if(count == 0){
                			isServerAlreadyRunning = true;
                			StartupUtil.deleteDefaultProductConf();//Deleting default product configuration
                			break;
                		}
                	}
            	}while(!isServerAlreadyRunning);
    		}
    	};

    	serverRunningCheckThread.start();
    }

    /**
     * This is an override point; a subclass may decline to mark the server as running.
     */
    protected void setServerRunningStatus() {
		isServerAlreadyRunning = true;
	}

	/**
     * This method first checks for the server start up and after checking sleeps the current thread for 500 milliseconds.
     * @param addionalParams an instance of <code>java.util.Properties</code>
     * @param contextPathName an instance of <code>java.lang.String</code>, which contains product context path name
     */
    public void  checkServerStartup(Properties addionalParams,String contextPathName) {

    	int webPort = ServerHandler.getWebServerPort(addionalParams.getProperty("WebServerPortFileName"));
    	urlStr = getProductUrl(addionalParams, webPort, contextPathName);

    	startIsServerAlreadyRunningCheck();

    	while(!isServerAlreadyRunning) {
           try{
        	   Thread.sleep(500);
           }catch(Exception e){
        	   e.printStackTrace();
           }
        }
    }

    /**
     * This method starts DBServer using given command and checks for errors if any.
     * @param addionalParams an instance of <code>java.util.Properties</code>, which contains command for starting DBServer
     */
    private void startDBServer(Properties addionalParams) {
        // exec splits the command on whitespace. The process is not waited for and its output is
        // not read.
        String dbcommand  = (String)addionalParams.get("DBCommand");            
        try {
            logger.log(Level.INFO,"STARTING DB SERVER: : "+dbcommand);
            Runtime.getRuntime().exec(dbcommand);
        }
        catch (Exception ex) {
            throw new RuntimeException("Error occured while starting DB Server",ex);
        }
    }

    /**
     * This method sets the <b>ARGS</b> as command for starting the server and displays <br>
     * default information messages in logger file, then gets the <b>WebServerPort</b> from
     * <code>ServerHandler</code> and initiates <b>MainThread</b> in which the
     * main class of the product will be invoked with product arguments in the <code>addionalParams</code>,<br>
     * if splash screen image is defined,it shows splash screen.
     * At the end, it checks for the server startup.
     * @param addionalParams an instance of <code>java.util.Properties</code>
     */
    public void executeProgram(Properties addionalParams, String[] args) {
        String argStr = (String)addionalParams.get("ARGS");
        // The whole ARGS value reaches Starter.main as a single argument and is not split. A
        // missing ARGS gives a one-element array holding null.
        final String[] params = {argStr};

        productName = addionalParams.getProperty("ProductName");

        logger.log(Level.INFO,"===================================================");
        logger.log(Level.INFO,"===================================================");
        logger.log(Level.INFO,"===================================================");
        logger.log(Level.INFO,"Starting the "+productName+" Server...");
        logger.log(Level.INFO,"===================================================");
        logger.log(Level.INFO,"===================================================");

        final int webPort = ServerHandler.getWebServerPort(addionalParams.getProperty("WebServerPortFileName"));
        final String contextPathName = ServerHandler.getContextPathName(addionalParams.getProperty("WebServerPortFileName"));

       // The startup patch loads before the main thread starts, and is skipped in HA mode.
       if(!StartupUtil.isHAEnabled()){
    	   PatchHandler.loadStartupPatch();
       }

        Thread mainThread = new Thread("MainThread") {
            public void run(){
               try {
               	logger.log(Level.INFO,"Invoking the main class: com.adventnet.mfw.Starter.main(): : ");
                   Starter.main(params);
               	}
               catch (Exception ex) {
                   ex.printStackTrace();
               }
            }
        };
        mainThread.start();

        String splashImageName = addionalParams.getProperty("SplashImageFileName");
        // When the splash has already waited, isServerAlreadyRunning is true and the wait in
        // checkServerStartup returns at once.
        if(splashImageName != null) {
            showSplashScreen(addionalParams,webPort, contextPathName);
        }

		checkServerStartup(addionalParams, contextPathName);

    }
}

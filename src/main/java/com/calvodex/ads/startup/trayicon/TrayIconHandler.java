/*
 * Runs a Windows system-tray icon that watches one or more installed products and offers a menu
 * per product whose items launch configured processes. main reads the tray settings into the
 * shared trayiconDetails object, builds the single TrayIconHandler (which loads native libraries
 * and shows the icon in its disabled image), waits in some cases for the product to report
 * STARTED, then calls executeProgram. executeProgram asks monitorProducts to refresh the static
 * productsRunning snapshot and rebuilds the popup through startAndRun and makePopup. When the
 * product set changed, it also replaces the file monitor that calls executeProgram again whenever
 * a watched product_detail.conf changes. The process exits through monitorProducts when the
 * products are down, the product is updating, or another tray icon takes over. Nearly all state is
 * static and shared, so main must fill trayiconDetails and assign tray before executeProgram does
 * any UI work.
 */
package com.calvodex.ads.startup.trayicon;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSeparator;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.startup.process.ProcessHandler;
import com.calvodex.ads.startup.util.ConfigInfoParser;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.ServerHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>This class is used for loading the Tray Icon for the Products.</p>
 * <p>To change the Icon and Menu Items, set the same in "TrayIconInfo.xml" file</p>
 */
public class TrayIconHandler 
{
	/**
	 * The native icon used by all UI methods; it stays null until initTrayIcon creates it, and
	 * cleanTray does nothing while it is null.
	 */
	private static WindowsTrayIcon trayIcon; /** static variable to keep track of tray icon. */
	private static final JFrame DUMMY_FRAME = new JFrame(); /*System tray icon requires a dummy JFrame and the JFrame.setIconImage*/
	/**
	 * Tray settings read from the tray info XML, including EnableIcon, DisableIcon,
	 * ApplicationName, ToolTipText, DefaultMenuItem, DefaultRunProcess, StartServerProcess and
	 * Menu, which is a list of Properties.
	 */
	Properties trayIconProps; 			
	/**
	 * True while the icon shows the disabled image; both listeners return at once while it is set,
	 * so clicks between initTrayIcon and the end of startAndRun have no effect.
	 */
	boolean processInProgress;
	private static Image enableIcon;
	private static Image disableIcon;
	protected static TrayIconInfoParser trayIconInfoParser;
	protected static Logger logger = Logger.getLogger("TrayIcon");
	private String trayInfoFileName; 
	private String processInfoFileName; 
	/**
	 * Filled by main from the command line with the tray info, process info and web server port
	 * file names, then passed to the constructor.
	 */
	private static Properties additionalParams = new Properties();
    /**
     * Path read by ConfigInfoParser in main to fill trayiconDetails.
     */
    private static String trayIconFile = File.separator + "conf" +  File.separator + "TrayIconManager.xml";
    /**
     * Snapshot of the monitored products, replaced as a whole by getCurrentProductStatus or
     * getIntegratedProductsStatus. Each entry holds PRODUCT_NAME, IS_RUNNING, PRODUCT_URL,
     * PRODUCT_LOCATION, IS_HA_ENABLED, IS_SINGLE_TRAYICON and PRODUCT_STATUS. The old snapshot is
     * compared with the new one to decide whether the file monitor must be rebuilt.
     */
    private static JSONArray productsRunning = new JSONArray();
    /**
     * The handler built in main; the static entry points check it for null before touching the
     * icon.
     */
    private static TrayIconHandler tray = null;
    /**
     * Created once in startAndRun, so repeated rebuilds of the popup add only one mouse listener.
     */
    private static TrayIconMouseListener tml = null;
    private static TrayIconListner til = null;
    /**
     * Gates the ShutDownServer menu item together with the product's running state; it starts as
     * true.
     */
    private static boolean isShutdown = true;  
    /**
     * Enables the Status menu item and the double-click action in TrayIconMouseListener.
     */
    private static boolean runningServerStatus = true;
    /**
     * Set once in main from whether the parent product runs as a service. When true,
     * monitorProducts does not hand over to the parent's tray icon, and getProductDetails lists
     * only the current product.
     */
    private static boolean isServiceRunning = false;
    private static ConfigInfoParser parser; /** ConfigInfoParser object to get properties for TrayIcon */
    /**
     * Built in main with the keys parentProduct, parentProductName, trayiconBat, trayiconName and
     * trayiconLibrary. The constructor and most static methods read it, so it must exist before
     * the handler is constructed.
     */
    private static JSONObject trayiconDetails = null;
    /**
     * Replaced in executeProgram by a monitor that polls every 5000 ms whenever the product set
     * changes.
     */
    private static FileAlterationMonitor monitor = null;
    /**
     * Count of tray entries. The status methods reset it to 1, and getIntegratedProductsStatus
     * adds one for each other product that has a non-empty tray icon script and no HA. When it is
     * 1, makePopup shows that product's menu items at the top level.
     */
    private static int trayIconItems = 0;
    /**
     * Resolved against the working directory; main exits while waiting for startup if this file
     * disappears.
     */
    private static final String LOCK_FILE = ".." + File.separator + "bin" + File.separator + ".lock";
    private static final String PRODUCT_DETAIL = "product_detail.conf";
	/**
	 * Display name of the current product, looked up on the first cache miss in
	 * getInstallationLocation and reused afterwards.
	 */
	private static String productDisplayName = null;
	/**
	 * Cache from product name to installation path. Only non-null results are stored, so a failed
	 * lookup is tried again on the next call.
	 */
	private static HashMap<String, String> productInstallationLocationMap = new HashMap<String, String>();
    
	/**
	 * <p>Constructor for TrayIconHandler</p>
	 * 
	 */
    public TrayIconHandler(Properties additionalParams) 
    {        	    	
    	 try
    	 {
    		 // When the key is absent, the parent of the working directory ("..") is used as the
    		 // product home.
    		 String productHome = additionalParams.getProperty("productHome");

    		 if (productHome == null)
    		 {
    			 logger.log(Level.INFO, "Set 'product.home' system property.");
    			 productHome = "..";
    		 }

    		 // Both file names are required; if either is missing the process exits with status 0
    		 // before any icon is created.
    		 if((additionalParams.get("trayInfoFileName")) == null || (additionalParams.get("processInfoFileName") == null) )
    		 {
    			 logger.log(Level.INFO, "Tray Info File Name or Product Info File Name or bot Missing");
    			 System.exit(0);
    		 }
    		 
    		 // The tray info file is resolved under the product home, while the process info name
    		 // is passed unchanged to ProcessHandler later.
    		 trayInfoFileName = productHome + File.separator + (String)additionalParams.get("trayInfoFileName");
    		 processInfoFileName = (String)additionalParams.get("processInfoFileName");
    		 File file = new File(trayInfoFileName);
    		 // A missing configured file falls back to conf/TrayIconInfo.xml under the product
    		 // home; the fallback's existence is not checked here.
    		 if(!file.exists())
    		 {
    			logger.log(Level.INFO, "Wrong TrayInfo conf File. Using default TrayInfo File "+trayInfoFileName);
    			trayInfoFileName = productHome + File.separator + "conf" + File.separator +"TrayIconInfo.xml";
    		 }
    		 
    		 // The parser is static, so the XML is parsed only once per JVM and trayIconProps is
    		 // set only on that first construction.
    		 if(trayIconInfoParser == null)
    		 {
    			 trayIconInfoParser = new TrayIconInfoParser(trayInfoFileName);
    			 trayIconProps = trayIconInfoParser.getTrayIconInfo();
    			 logger.log(Level.INFO, "trayIconProps "+trayIconProps);
    		 }
    		 
    		 // trayiconLibrary is a comma-separated list, so "a,b" loads a and then b. They are
    		 // loaded before initTrayIcon because WindowsTrayIcon relies on them. Any exception
    		 // here is logged and the constructor returns without an icon.
    		 String trayiconLibrary = trayiconDetails.getString("trayiconLibrary");
    		 String[] libList =  trayiconLibrary.split(",");
    		 
    		 logger.log(Level.INFO, "Loading Library");
    		 for(String libToLoad : libList)
    		 {
    			 System.loadLibrary(libToLoad);
    		 }
    		 initTrayIcon();  	      
    	 }
    	 catch(Exception e)
    	 {
            logger.log(Level.SEVERE, e.getMessage(), e);             
            e.printStackTrace();
    	 }  
    }

    /**
     * <p>Returns list of Products Monitored by TrayIcon</p>
     * </p>Returns jsonArry
     */
    public static JSONArray getTrayIconProducts()
    {
    	return productsRunning;
    }

    /**
     * <p>Setter Method for 'isShutdown'</p>
     * isShutdown - </p>boolean isShutdown</p>
     * Sets the Menu for Shutdown to enable or disable</p>
     */
    public static void setIsShutdown(boolean isShutdown) throws Exception
    {
    	// The flag is stored before the rebuild so that makePopup sees the new value. startAndRun
    	// redraws the popup without re-checking product status.
    	TrayIconHandler.isShutdown = isShutdown;
    	if(tray != null)
    	{
    		tray.startAndRun();		
    	}
    }

    /**
     * <p>Setter Method for 'runningServerStatus'</p>
     * runningServerStatus - </p>boolean runningServerStatus</p>
     * Checks if the server is running and executes run process
     */
    public static void setRunningServerStatus(boolean runningServerStatus) throws Exception
    {
    	// The value is stored first; executeProgram then re-checks the products and rebuilds the
    	// popup, which applies the flag to the Status item.
    	TrayIconHandler.runningServerStatus = runningServerStatus;

    	if(tray != null)
    	{
    		if(!runningServerStatus)
    		{
    			logger.log(Level.INFO, "Displaying Server Status");
    		}
    		else
    		{
    			logger.log(Level.INFO, "Closing Server Status");
    		}
    		TrayIconHandler.executeProgram();
    	}
    }

    /**
     *  <p>Method to Initialize Tray Icon</p>
     */
    public void initTrayIcon() throws Exception
    {
    	try 
    	{
    		logger.log(Level.INFO, "initTrayIcon");
    		// Uses the platform look and feel for any Swing UI shown by this process.
    		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Both images are loaded before the icon exists because the constructor call below and
            // setProcessInProgress use them.
            enableIcon = StartupUtil.loadImage(trayIconProps.getProperty("EnableIcon"));
            disableIcon = StartupUtil.loadImage(trayIconProps.getProperty("DisableIcon"));
            DUMMY_FRAME.setIconImage(enableIcon); // dummy icon
            String applicationName = trayIconProps.getProperty("ApplicationName");
            logger.log(Level.INFO, "applicationName  "+applicationName);
            logger.log(Level.INFO, "application running : "+WindowsTrayIcon.isRunning(applicationName));
            // If WindowsTrayIcon.isRunning reports this application name, the process exits before
            // it registers a second icon under the same name.
            if(WindowsTrayIcon.isRunning(applicationName)) {
            	logger.log(Level.INFO, "TrayIcon "+applicationName +" is already Running. Exiting process");
            	System.exit(0);
            }
            logger.log(Level.INFO, "Starting TrayIcon "+applicationName);
            WindowsTrayIcon.initTrayIcon(applicationName);
            // The icon starts with the disabled 16x16 image. setProcessInProgress(true) then
            // blocks both listeners until startAndRun has attached the popup.
            trayIcon = new WindowsTrayIcon(disableIcon, 16, 16);
            trayIcon.setVisible(true);
            setProcessInProgress(true);                          
        }
        catch (TrayIconException tie) 
        {
            logger.log(Level.SEVERE, tie.getMessage(), tie);            
            tie.printStackTrace();
        }
        catch(InterruptedException ie)
        {
            logger.log(Level.SEVERE, ie.getMessage(), ie);             
            ie.printStackTrace();
        }       
    	catch(Exception e) 
    	{
            logger.log(Level.SEVERE, e.getMessage(), e);             
            e.printStackTrace();
    	}
    }

    /**
     * <p>startAndRun will not create the TrayIcon again.</p>
     * 
     */
    public void startAndRun()
    {    	
    	try
    	{
            // Listeners are created lazily, so the first startAndRun call, from executeProgram,
            // sets them up and later calls reuse them.
            if (til == null) 
            {
                til = new TrayIconListner();              
            }

            if (tml == null) 
            {
                tml = new TrayIconMouseListener();
                trayIcon.addMouseListener(tml);
            }

            trayIcon.addActionListener(til);

            // The popup is rebuilt from the current productsRunning snapshot and the shutdown and
            // status flags on every call.
            trayIcon.setPopup(makePopup(til));

            trayIcon.setToolTipText(trayIconProps.getProperty("ToolTipText"));
            WindowsTrayIcon.keepAlive();
            // Clearing the flag last switches to the enabled image and lets menu and mouse events
            // through only after the popup is in place.
            setProcessInProgress(false);
    	}
    	catch(Exception e) 
    	{
            logger.log(Level.SEVERE, e.getMessage(), e);             
            e.printStackTrace();
    	}
    }      
    
    /**
     * <p>Setter Method for 'processInProgress'</p>
     * processInProgress - </p>boolean processInProgress</p>
     * When a tray icon event is fired, it sets the in-progress image for tray icon.
     * It prevents multiple tray icon event from loaded.
     */
    public void setProcessInProgress(boolean progress)
    {    	 
    	logger.log(Level.INFO, "setProcessInProgress  "+ progress);
    	try
    	{
            // The flag and the image change together: true shows disableIcon and false shows
            // enableIcon.
            processInProgress = progress;
            if (progress) 
            {
            	trayIcon.setImage(disableIcon, 16, 16);
            } 
            else 
            {
            	trayIcon.setImage(enableIcon, 16, 16);
            }
    	}
    	catch(Exception e) 
    	{
            logger.log(Level.SEVERE, e.getMessage(), e);             
            e.printStackTrace();
    	}
    }
    
    /**
     * <p>It reads the MenuItems from TrayIconInfo</p>
     * </p>Returns trayIcon</p>
     */
    public TrayIconPopup makePopup(ActionListener til) 
    {    	
    	TrayIconPopup mainPopup = new TrayIconPopup();
    	try 
    	{
    		// Each Menu entry is a Properties with Id, DisplayName and RunProcess. The same list
    		// is repeated under every product shown.
    		ArrayList menus = (ArrayList)trayIconProps.get("Menu");
    		String defaultMenuItemId = trayIconProps.getProperty("DefaultMenuItem");
        	String id = null, menuName = null, run_process = null, productName;
        	boolean isRunning;
        	
    		// Builds one submenu per product in the snapshot, in snapshot order.
    		for(int i = 0; i < productsRunning.length(); i++) 
    		{
    			JSONObject jsonProduct = productsRunning.getJSONObject(i);
    			productName = jsonProduct.getString("PRODUCT_NAME");
    			isRunning = jsonProduct.getBoolean("IS_RUNNING");
    			
    			// The current product is always shown. Other products are skipped when they have
    			// no tray icon script (IS_SINGLE_TRAYICON false) or are HA enabled.
    			if(!jsonProduct.getString("PRODUCT_NAME").equals(StartupUtil.getProductDetails("DISPLAY_NAME", null)))
    			{
    				if(!jsonProduct.getBoolean("IS_SINGLE_TRAYICON"))
    				{
    					logger.log(Level.INFO, "Parent Product not Integrated with Latest Product " + productName);
    					continue;
    				}
    				if(jsonProduct.getBoolean("IS_HA_ENABLED"))
    				{
    					logger.log(Level.INFO, "Parent Product integrated with HA Enabled Product " + productName);
    					continue;
    				}
    			}
    			TrayIconPopup popup = new TrayIconPopup(productName);
    			for (Iterator ite = menus.iterator(); ite.hasNext();) 
    			{
    				Properties trayIconMenuItemMap = (Properties)ite.next();
    				id =  trayIconMenuItemMap.getProperty("Id");
    				menuName = trayIconMenuItemMap.getProperty("DisplayName");
    				run_process = trayIconMenuItemMap.getProperty("RunProcess");
    				// Each item records its process and product, so TrayIconListner knows what to
    				// run and where.
    				TrayIconPopupProcessItem menuItem = new TrayIconPopupProcessItem(menuName);
    				// The checks run in this order, so a later match overrides an earlier one. For
    				// a stopped product, StartServer is enabled and marked default, the
    				// DefaultMenuItem entry is disabled, and ShutDownServer is disabled whatever
    				// isShutdown holds.
    				if(id.equalsIgnoreCase("Status"))
    				{
    					menuItem.setEnabled(runningServerStatus);	
    				}
    				if(id.equalsIgnoreCase("StartServer"))
    				{
    					menuItem.setEnabled(!isRunning);
    					menuItem.setDefault(!isRunning);
    				}
    				if(defaultMenuItemId.equalsIgnoreCase(id))
    				{
    					menuItem.setDefault(isRunning);
    					menuItem.setEnabled(isRunning);	
    				}
    				if(id.equalsIgnoreCase("ShutDownServer"))
    				{
    					menuItem.setEnabled(isRunning && isShutdown);
    				}  
    				menuItem.addActionListener(til);  
    				logger.log(Level.INFO, "menuName "+menuName + " RunProcess "+run_process + " Product "+productName + " isRunning "+isRunning);
    				menuItem.setRunProcess(run_process);          			              	    
    				menuItem.setProductName(productName);
    				popup.addMenuItem(menuItem);
    			}
    			// With one tray entry, this product's submenu becomes the whole popup. Otherwise
    			// each product is nested as a submenu, and a separator follows the parent product.
    			if(trayIconItems == 1)
    			{
    				mainPopup = popup;
    			}
    			else
    			{
    				mainPopup.addMenuItem(popup);
    				if(productName.equalsIgnoreCase(trayiconDetails.getString("parentProduct")))
    				{
    					mainPopup.addMenuItem(new TrayIconPopupSeparator());
    				}
    			}    	
    		}
        } 
    	catch (Exception e) 
    	{
            logger.log(Level.SEVERE, e.getMessage(), e);             
            e.printStackTrace();
        }
        // On an exception, whatever was built so far is returned, possibly an empty popup.
        return mainPopup;
    }
    
    /**
     * Method to Clean up Tray
     */
    public static void cleanTray()
    {
        // Only acts once an icon exists. monitorProducts calls it before each System.exit so the
        // native icon is released.
        if(trayIcon != null)
        {
        	trayIcon.freeIcon();
            WindowsTrayIcon.cleanUp();
        }
    }
           
	/**
	 * Handles menu item selection by running the item's process for its product through
	 * ProcessHandler.
	 */
	class TrayIconListner implements ActionListener 
	{
		/**
		 * Holds the process of the most recent selection; it is overwritten on each event.
		 */
		String runProcess=null; 
		
        public void actionPerformed(ActionEvent ae) 
        {
        	// Selections are ignored while a rebuild is in progress.
        	if(processInProgress) 
        	{
        		return;
        	}
            Object obj = ae.getSource();
            if (obj instanceof TrayIconPopupProcessItem) 
            {
                TrayIconPopupProcessItem menuItem = (TrayIconPopupProcessItem) obj;
                String menuItemName = menuItem.getName();
                runProcess = menuItem.getRunProcess();
                logger.log(Level.INFO, "MenuItemName "+menuItemName + " runProcess "+runProcess + " product "+menuItem.getProductName());
                if(runProcess != null)
                {
        			try 
        			{        				
        				ProcessHandler processHandler = new ProcessHandler(processInfoFileName);
        				// The process runs from the product's bin folder. A null installation
        				// location makes trim throw, and the catch below logs it without running
        				// anything.
        				String productLocation = getInstallationLocation(menuItem.getProductName()).trim() + File.separator + "bin";
        				// Only for the configured StartServerProcess, the bin/adsf subfolder is
        				// used instead when it exists.
        				if(trayIconProps.getProperty("StartServerProcess")!=null && runProcess.equals(trayIconProps.getProperty("StartServerProcess")) && new File(productLocation + File.separator + "adsf").exists())
        				{
        					productLocation = productLocation + File.separator + "adsf";
        				}			
        				processHandler.executeProcess(runProcess, menuItem.getProductName(), productLocation.trim());	
        			} 
        			catch (Exception ex) 
        			{
        				logger.log(Level.INFO, "Exception while  runProcess "+ runProcess);
        				ex.printStackTrace();
        			}
                }
            }
        }
    }
	
	/**
	 * <p>A <b>MouseListener</b> is a class that receives events related to the mouse.</p>
	 */
	class TrayIconMouseListener implements MouseListener 
	{
        public void mouseClicked(MouseEvent event) 
        {
        	
        }

        public void mouseEntered(MouseEvent event) 
        {

        }

        public void mouseExited(MouseEvent event) 
        {

        }

        public void mousePressed(MouseEvent e) 
        {
        	if(processInProgress) 
        	{
        		return;
        	}
            // A double press while the status flag is true runs DefaultRunProcess for the current
            // product. It uses the installation root rather than bin.
            if( e.getClickCount() == 2 && runningServerStatus )
            {
        		String defaultRunProcess = trayIconProps.getProperty("DefaultRunProcess");
        		try
        		{
        			String productName = StartupUtil.getProductDetails("DISPLAY_NAME", null);
        			String productLocation = getInstallationLocation(productName);			
    				ProcessHandler processHandler = new ProcessHandler(processInfoFileName);
    				
    				processHandler.executeProcess(defaultRunProcess, productName, productLocation.trim());
        		}
        		catch(Exception ex) 
        		{
        			logger.log(Level.INFO, "Exception while  runProcess : "+ defaultRunProcess);            			
        			ex.printStackTrace();
        		}
            }
        }

        public void mouseReleased(MouseEvent event) 
        {

        }
    }

	/**
	 * Menu item that carries the process to run and the product it belongs to, as set by makePopup
	 * and read by TrayIconListner.
	 */
	class TrayIconPopupProcessItem extends TrayIconPopupSimpleItem
	{
        private String runProcess;
        private String productName;
        private Class invokeClass;
        
        TrayIconPopupProcessItem(String name)
        {
        	super(name);
        }

        public String getRunProcess()
        {
        	return runProcess;
        }
        
        public String getProductName()
        {
            return productName;
        }
        
        public Class getInvokeClass()
        {
            return invokeClass;
        }        
        
        public void setRunProcess(String runProcess)
        {
            this.runProcess = runProcess ;
        }      
        
        public void setProductName(String productName)
        {
            this.productName = productName ;
        }      
        
        public void setInvokeClass(Class invokeClass)
        {
            this.invokeClass = invokeClass;
        }          
    }
    
	/**
	 * This method is to find whether products are Integrated
	 *
	 * @return isIntegrated true when the products are Integrated. Otherwise it will return false.
	 */
    public boolean isProductIntegrated() throws Exception
    {   	
		// True when the current product is the parent, or when the raw INTEGRATED_PRODUCTS text
		// contains the parent product name as a substring.
		String products = StartupUtil.getProductDetails("INTEGRATED_PRODUCTS", null);
		if(trayiconDetails.getString("parentProductName").equalsIgnoreCase(CommonUtil.getProductName()) || products.contains(trayiconDetails.getString("parentProduct"))){
			return true;
		}
		else{
			return false;
		}
    }
    
    /**
     * To TrayIcon Menu Name Details for Integrated Products and if it is a Newly Integrated/Non-Integrated Product 
     * 
     * @param isIntegrated true if Products are Integrated
     * @param isNewTrayIcon true if HA Product/Newly integrated Product
     * @param isParentHA true if Parent Product is HA Enabled
     * @param isServiceRunning true if Product is Running as a Service
     * 
     * @return Display Names of the current product and, when applicable, its integrated products
     */
    public JSONArray getProductDetails(boolean isIntegrated, boolean isNewTrayIcon, boolean isParentHA, boolean isServiceRunning) throws Exception
    {
    	JSONArray products = new JSONArray();
    	
    	// The current product's display name is always first. Integrated products are added only
    	// when the parent is not HA, the products are integrated, a parent tray script exists, the
    	// parent is not a service and the current product is not HA.
    	products.put(StartupUtil.getProductDetails("DISPLAY_NAME", null));
		boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", null));
		if(!isParentHA && isIntegrated && isNewTrayIcon && !isServiceRunning && !isHAEnabled)
		{
			JSONArray jsonArr = new JSONArray(StartupUtil.getProductDetails("INTEGRATED_PRODUCTS", null));
			for(int i = 0; i < jsonArr.length(); i++)
			{
				String productName = jsonArr.getString(i);
				// A name that already appears anywhere in the array's JSON text is skipped, so the
				// current product is not listed twice.
				if(!products.toString().contains(productName)){
					products.put(productName);
				}
			}
		}
		return products;
    }
    
    /**
     * <p>To Add monitor for conf\product_detail.conf file of integrated products</p>
     * 
     */
    public static void addProductMonitor() throws Exception
    {
    	logger.log(Level.INFO, "Monitoring Products");
    	for(int i=0; i < productsRunning.length(); i++)
    	{
    		JSONObject json = productsRunning.getJSONObject(i);
    		// Watches the same products that makePopup shows: the current product, plus integrated
    		// products that have a tray script and no HA.
    		if((json.getBoolean("IS_SINGLE_TRAYICON") && !json.getBoolean("IS_HA_ENABLED")) || json.getString("PRODUCT_NAME").equalsIgnoreCase(StartupUtil.getProductDetails("DISPLAY_NAME", null)))
    		{
    			logger.log(Level.INFO, "Product Name: "+json.getString("PRODUCT_NAME"));
    			String fileFolder = json.getString("PRODUCT_LOCATION") + File.separator + "conf";
    			// The filter limits the observer to files named product_detail.conf
    			// (case-insensitive) in the product's conf folder.
    			FileAlterationObserver observer = new FileAlterationObserver(fileFolder, new FileFilter(){
    				public boolean accept(File file){
    					return file.getName().equalsIgnoreCase(TrayIconHandler.PRODUCT_DETAIL);
    				}
    			});
    			// Create, change and delete all call executeProgram, which re-checks the products
    			// and may replace this monitor.
    			observer.addListener(new FileAlterationListenerAdaptor(){
    				@Override
    				public void onFileChange(File file){
    					logger.log(Level.INFO,"File Content Changed in "+file);
    					executeProgram();
    				}
    				@Override
    				public void onFileCreate(File file){
    					logger.log(Level.INFO,"File Created "+file);
    					executeProgram();
    				}

    				@Override
    				public void onFileDelete(File file){
    					logger.log(Level.INFO,"File Deleted "+file);
    					executeProgram();
    				}
    			});
    			// monitor must already be non-null; executeProgram creates a new one just before
    			// calling this method.
    			monitor.addObserver(observer);   
    		}
    	}
    	try{
    		// A failure to start is only logged, and the icon keeps running without file watching.
    		monitor.start();
    	}
    	catch(IOException e){
    		logger.log(Level.INFO,e.getMessage(),e);
    	}
    	catch(InterruptedException e){
    		logger.log(Level.INFO,e.getMessage(),e);
    	}
    	catch(Exception e){
    		logger.log(Level.INFO,e.getMessage(),e);
    	}
    }
    
    /**
     * <p>To Start TrayIcon Handler</p>
     * 
     */
    public static void executeProgram()
    {
    	try
    	{
    		if(tray != null)
    		{
    			// monitorProducts may end the process. Its return value says whether the snapshot
    			// changed.
    			boolean isTrayIconChanged = tray.monitorProducts();
    			// The popup is rebuilt on every call, even when nothing changed, so flag changes
    			// from the setters appear.
    			tray.startAndRun();
    			if(isTrayIconChanged){
    				// The old monitor is stopped before it is replaced, so only one set of
    				// observers polls at a time. On the first call the snapshot is empty, so the
    				// product count differs and this branch runs.
    				if(monitor != null){
    					monitor.stop();
    				}
    				monitor = new FileAlterationMonitor(5000);
    				addProductMonitor();
    			}
    			else{
    				logger.log(Level.INFO,"No Change in TrayIcon");
    			}
    		}
			// This runs even when tray is null. When the current product is HA enabled and is
			// itself the parent, tray icons are started for the integrated products that are
			// running.
			boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", null));
    		if(isHAEnabled && trayiconDetails.getString("parentProduct").equalsIgnoreCase(StartupUtil.getProductDetails("DISPLAY_NAME", null))){
    			logger.log(Level.INFO,"Starting TrayIcons for Integrated Products that are Running");
    			startTrayIcons();
    		}
    	}
    	catch(Exception e)
    	{
            logger.log(Level.SEVERE, e.getMessage(), e);             
    	}
    }
    
    /**
     * <p>To Start TrayIcon for the Products that are Integrated</p>
     * 
     */
    public static void startTrayIcons()
    {
    	try
    	{	
			JSONArray jsonArr = new JSONArray(StartupUtil.getProductDetails("INTEGRATED_PRODUCTS", null));
    		for(int i = 0; i < jsonArr.length(); i++)
    		{
            	String productName = jsonArr.getString(i);
            	// The return value is discarded, but the call fills the location cache for this
            	// product.
            	getInstallationLocation(productName);
            	String urlStr = StartupUtil.getProductURL(productName);
    			boolean isRunning = false;
    			// A product without a URL is treated as not running and gets no tray icon.
    			if(urlStr != null){
    				isRunning = ServerHandler.isServerRunning(urlStr);
    			}
    			if(isRunning)
    			{
                	logger.log(Level.INFO, "Starting TrayIcon  " + productName);
            		TrayIconManager.startTrayIcon(productName);
    			}
    		}
            
    	}
    	catch(Exception e)
    	{
            logger.log(Level.SEVERE, e.getMessage(), e);             
    	}
    }
    
    public static void main (String[] args) 
	{
		try 
		{			
			// With fewer than three arguments, main does nothing and the process ends.
			if(args.length > 2) 
		    {
				additionalParams.setProperty("trayInfoFileName", args[0]);
				additionalParams.setProperty("processInfoFileName", args[1]);
				additionalParams.setProperty("WebServerPortFileName", args[2]);

				/** Reading from TrayIconManager.xml file */
				parser = new ConfigInfoParser(trayIconFile);
				// trayiconDetails is built before the constructor because the constructor reads
				// trayiconLibrary from it.
				trayiconDetails = new JSONObject();
				/** Method to get info from config parse file */
				trayiconDetails.put("parentProduct", parser.getProperty("parentProduct"));
				trayiconDetails.put("parentProductName", parser.getProperty("parentProductName"));
				trayiconDetails.put("trayiconBat", parser.getProperty("trayiconBat"));
				trayiconDetails.put("trayiconName", parser.getProperty("trayiconName"));
				trayiconDetails.put("trayiconLibrary", parser.getProperty("trayiconLibrary"));
				
				tray = new TrayIconHandler(additionalParams);
				String isHAEnabled = StartupUtil.getProductDetails("IS_HA_ENABLED", null);
				// An HA product, or any product other than the parent, waits here. It polls
				// PRODUCT_STATUS every 5 seconds until it reads STARTED, and exits if the lock
				// file vanishes in the meantime.
				if((isHAEnabled != null && isHAEnabled.equalsIgnoreCase("true")) || !CommonUtil.getProductName().equalsIgnoreCase(trayiconDetails.getString("parentProductName"))){
					String isProductStarted = StartupUtil.getProductDetails("PRODUCT_STATUS", null);
					while(isProductStarted == null || !isProductStarted.equalsIgnoreCase("STARTED"))
					{
						Thread.sleep(5000);
						isProductStarted =StartupUtil.getProductDetails("PRODUCT_STATUS", null);
						if(!new File(LOCK_FILE).exists()){
							logger.log(Level.INFO, "Product is Down. Exiting TrayIcon");
							System.exit(0);
						}
					}
				} 
				String parentLocation = getInstallationLocation(trayiconDetails.getString("parentProduct"));				
				// Without a parent location, the product is treated as not running as a service.
				isServiceRunning = parentLocation != null ? StartupUtil.isRunningAsService(parentLocation.trim()) : false;
				// The first call builds the snapshot, the popup and the file monitor.
				executeProgram();
		    }
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);  
			e.printStackTrace();
		}
	}

    /**
     * <p>Checks the status of the monitored Products and exits the TrayIcon when it is not needed</p>
     * 
     * @return true if Products Status are Changed
     */
    public boolean monitorProducts()
    {
    	// isNewTrayIcon starts true, so when the hand-over branch is skipped getProductDetails may
    	// still add integrated products.
    	boolean isParentHA = false, isNewTrayIcon = true, isIntegrated = false;
    	try
    	{   		
    		JSONObject productsStatus = new JSONObject();
    		isIntegrated = isProductIntegrated();
			boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", null));
			// The hand-over check applies only to a non-HA, integrated product that is not itself
			// the parent.
			if(!isHAEnabled && isIntegrated && !CommonUtil.getProductName().equalsIgnoreCase(trayiconDetails.getString("parentProductName")))
			{				
	    		String parentLocation =  getInstallationLocation(trayiconDetails.getString("parentProduct"));
	    		String parentBinLocation = parentLocation.trim() + File.separator + "bin";
	    		// Looks for the parent's tray script in its bin folder, then in bin/adsf.
	    		String batFileLocation = parentBinLocation + trayiconDetails.getString("trayiconBat");
	    		if(!new File(batFileLocation).exists()){
	    			batFileLocation =  parentBinLocation + File.separator + "adsf" + trayiconDetails.getString("trayiconBat");
	    		}
	    		String command = null;
	    		if(new File(batFileLocation).exists()){
		    		logger.log(Level.INFO,"startTrayIcon.bat Location : "+ batFileLocation);
	    			// The command quotes the script path and passes the parent's bin folder as its
	    			// single argument.
	    			command = "\"" + batFileLocation + "\" \"" + parentBinLocation + "\"";
	    		}
	    		else {
	    			// Without a parent script, this icon keeps running and lists only its own
	    			// product.
	    			isNewTrayIcon = false;
		    		logger.log(Level.INFO,"Not Integrated with Latest Parent Product. Continuing TrayIcon");
	    		}
	    		String productDetailsLocation = parentLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
	    		isParentHA = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", productDetailsLocation));
	    		if(isParentHA){
		    		logger.log(Level.INFO,"Parent Product is HA Enabled. Continuing TrayIcon");
	    		}
	   	    	// With a non-HA parent that has a script, this process exits. It exits directly if
	   	    	// the parent's icon is already running; otherwise, unless the parent runs as a
	   	    	// service, it first launches the parent's script.
	   	    	if(!isParentHA && isNewTrayIcon){
		    		boolean isTrayIconRunning = WindowsTrayIcon.isRunning(trayiconDetails.getString("trayiconName"));
		    		if(isTrayIconRunning){
			    		logger.log(Level.INFO,"Product Integrated. And Parent TrayIcon Already Running. Exiting TrayIcon");
		    			cleanTray();
		    			System.exit(0); 	
		    		}
		    		if(!isServiceRunning){
		    			TrayIconManager.process(command); 
			        	logger.log(Level.INFO, "Product Integrated. Exiting TrayIcon and Starting Parent TrayIcon"); 		    			
		    			cleanTray();
		    			System.exit(0); 	
		    		}
	   	    	}
			}
    		JSONArray products = getProductDetails(isIntegrated, isNewTrayIcon, isParentHA, isServiceRunning);
    		// A single-entry list is handled as non-integrated, so a product with no integrated
    		// partners takes the simpler status path.
    		if(products.length() == 1){
    			isIntegrated = false;
    		}
    		if(isIntegrated)
    		{
    			productsStatus = getIntegratedProductsStatus(products);
    		}
    		else
    		{
    			productsStatus = getCurrentProductStatus(products);
    		}
   			String status =  StartupUtil.getProductDetails("PRODUCT_STATUS", null);
    		// The process ends when the status reports all products down, or when PRODUCT_STATUS
    		// reads UPDATING. The branches below only choose the log message.
    		if(productsStatus.getBoolean("isProductDown") || (status != null && status.equalsIgnoreCase("UPDATING")))
    		{
    			if(status != null && status.equalsIgnoreCase("UPDATING")){
    	        	logger.log(Level.INFO, "Product is updating. Exiting TrayIcon ");    				
    			}
    			else if(isIntegrated){
    	        	logger.log(Level.INFO, "All Products are down. Exiting TrayIcon ");
    			}
    			else{
    	        	logger.log(Level.INFO, "Product is down. Exiting TrayIcon ");    				
    			}
    			cleanTray();
    			System.exit(0);    		
    		}
    		// The changed flag drives the monitor rebuild in executeProgram. On an exception false
    		// is returned, so the monitor is left as it is.
    		return productsStatus.getBoolean("isProductsChanged");
    	}
    	catch (Exception e) 
    	{
            logger.log(Level.SEVERE, e.getMessage(), e);             
            e.printStackTrace();
            return false;
        }
    }

    /**
     * <p>To get the Status of the current (non integrated) Product</p>
     * 
     * @return productsStatus with the flags isProductsChanged and isProductDown
     */
    public static JSONObject getCurrentProductStatus(JSONArray products) throws Exception
    {    		
		JSONArray jsonArr = new JSONArray();
		JSONObject productsStatus = new JSONObject();
		// Exactly one tray entry is shown for a non-integrated product.
		trayIconItems = 1;
		productsStatus.put("isProductsChanged", false);
		productsStatus.put("isProductDown", true);
		// A different product count from the previous snapshot counts as a change. The first call
		// always sees a change because the snapshot starts empty.
		if(products.length() != productsRunning.length()){
        	logger.log(Level.INFO, "Starting Non Integrated Product "+CommonUtil.getProductName());
    		productsStatus.put("isProductsChanged", true);
		}
		// Only the first name is used; callers pass a list whose first entry is the current
		// product.
		String productName = products.getString(0);
		String productLocation = getInstallationLocation(productName);
		String urlStr = StartupUtil.getProductURL(productName);
		boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", null));
		boolean productStatus = "STARTED".equalsIgnoreCase(StartupUtil.getProductDetails("PRODUCT_STATUS", null));
    	String trayIconBatLocation = productLocation.trim() + File.separator + "bin" + File.separator + parser.getProperty("trayiconBat");
    	// The single-tray flag here only requires the script to exist directly in bin.
    	boolean isSingleTrayIcon = new File(trayIconBatLocation).exists();
		boolean isRunning = false;
		if(urlStr != null){
			// Running requires both PRODUCT_STATUS STARTED and a server answering at the URL; with
			// no URL it stays false.
			isRunning = productStatus && ServerHandler.isServerRunning(urlStr);
		}
		productsStatus.put("isProductDown", !isRunning);
		JSONObject jsonProduct = JSONUtil.getJSONObject(productsRunning, "PRODUCT_NAME", productName);
		if(jsonProduct != null){
			// A change in any of the running, single-tray or HA flags against the previous entry
			// marks the products as changed.
			if(jsonProduct.getBoolean("IS_RUNNING") != isRunning){
	    		productsStatus.put("isProductsChanged", true);
	        	logger.log(Level.INFO, productName+"'s Running Status is "+isRunning);
			}
			if(jsonProduct.getBoolean("IS_SINGLE_TRAYICON") != isSingleTrayIcon){
	    		productsStatus.put("isProductsChanged", true);
			}
			if(jsonProduct.getBoolean("IS_HA_ENABLED") != isHAEnabled){
	    		productsStatus.put("isProductsChanged", true);
			}
		}
		jsonProduct = new JSONObject();
		jsonProduct.put("PRODUCT_NAME", productName);
		jsonProduct.put("IS_RUNNING", isRunning);
		jsonProduct.put("PRODUCT_URL", urlStr);
		jsonProduct.put("PRODUCT_LOCATION", productLocation.trim());
		jsonProduct.put("IS_HA_ENABLED", isHAEnabled);
		jsonProduct.put("IS_SINGLE_TRAYICON", isSingleTrayIcon);
		jsonProduct.put("PRODUCT_STATUS", productStatus);
		jsonArr.put(jsonProduct);
		// The snapshot is replaced as a whole with the one fresh entry.
		productsRunning = jsonArr;
		return productsStatus;
    }

    /**
     * <p>To get the Status of the Products that are Integrated</p>
     * 
     * @return productsStatus with the flags isProductsChanged and isProductDown
     */
    public static JSONObject getIntegratedProductsStatus(JSONArray products) throws Exception
    {    		
    	JSONObject productsStatus = new JSONObject();
    	trayIconItems = 1;
		productsStatus.put("isProductsChanged", false);
		productsStatus.put("isProductDown", true);
		// A different product count from the previous snapshot marks a change; an empty previous
		// snapshot means the first run.
		if(products.length() != productsRunning.length()){
			if(productsRunning.length() == 0){
        		logger.log(Level.INFO, "Starting Parent Product TrayIcon with Integrated Products");
        	}
        	else{
        		logger.log(Level.INFO, "One or more products has been Integrated/Removed");
        	}
    		productsStatus.put("isProductsChanged", true);
		}
		JSONArray jsonArr = new JSONArray();		
		for(int i = 0; i < products.length(); i++)
		{
        	String productName = products.getString(i);
        	String productLocation = getInstallationLocation(productName);
        	String urlStr = StartupUtil.getProductURL(productName);
    		boolean isSingleTrayIcon = false;
        	String productBinLocation = productLocation.trim() + File.separator + "bin";
        	File trayiconBat = new File(productBinLocation + File.separator + parser.getProperty("trayiconBat"));
        	// The script is looked up in bin and then in bin/adsf. It must also be non-empty for
        	// the product to count as having a single tray icon.
        	if(!trayiconBat.exists()){
    			trayiconBat = new File(productBinLocation + File.separator + "adsf" + parser.getProperty("trayiconBat"));
        	}
        	isSingleTrayIcon = trayiconBat.exists() && trayiconBat.length() != 0;
    		boolean isHAEnabled = false;
        	String productDetailsLocation = productLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
        	// HA and status are read from each product's own product_detail.conf, not from the
        	// current product's.
        	isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", productDetailsLocation));
        	// Each other product with a usable script and no HA adds a tray entry. For example, a
        	// current product plus two such products gives 3, so makePopup nests submenus.
        	if(isSingleTrayIcon && !isHAEnabled && !productName.equalsIgnoreCase(StartupUtil.getProductDetails("DISPLAY_NAME", null))){
        		trayIconItems++;
			}
    		boolean productStatus = "STARTED".equalsIgnoreCase(StartupUtil.getProductDetails("PRODUCT_STATUS", productDetailsLocation));
    		boolean isRunning = false;
   			if(urlStr != null){
   				// Only products with a script and no HA are probed; others are recorded as not
   				// running.
   				if(isSingleTrayIcon && !isHAEnabled) {
   	   				isRunning = productStatus && ServerHandler.isServerRunning(urlStr);
   				}
   			}
    		// isProductDown stays true only while every product is down. If the second of three is
    		// running, it becomes false and stays false.
    		productsStatus.put("isProductDown", productsStatus.getBoolean("isProductDown") && !isRunning);
    		JSONObject jsonProduct = JSONUtil.getJSONObject(productsRunning, "PRODUCT_NAME", productName);
    		if(jsonProduct != null) {
    			if(jsonProduct.getBoolean("IS_RUNNING") != isRunning){
    	    		productsStatus.put("isProductsChanged", true);
    	        	logger.log(Level.INFO, productName+"'s Running Status is "+isRunning);
    			}
    			if(jsonProduct.getBoolean("IS_SINGLE_TRAYICON") != isSingleTrayIcon){
    	    		productsStatus.put("isProductsChanged", true);
    			}
    			if(jsonProduct.getBoolean("IS_HA_ENABLED") != isHAEnabled){
    	    		productsStatus.put("isProductsChanged", true);
    			}
    		}
    		jsonProduct = new JSONObject();
    		jsonProduct.put("PRODUCT_NAME", productName);
    		jsonProduct.put("IS_RUNNING", isRunning);
    		jsonProduct.put("PRODUCT_URL", urlStr);
    		jsonProduct.put("IS_SINGLE_TRAYICON", isSingleTrayIcon);
    		jsonProduct.put("PRODUCT_LOCATION", productLocation.trim());
    		jsonProduct.put("IS_HA_ENABLED", isHAEnabled);
    		jsonProduct.put("PRODUCT_STATUS", productStatus);
			jsonArr.put(jsonProduct);
        }
		// The snapshot is replaced with entries in the order given by products.
		productsRunning = jsonArr;
		return productsStatus;
    }
    
    
    /**
     * Method to Get Installation Location wrt Product
     * 
     * @param productName Product Name
     * 
     * @return installationLocation Location of Product
     */
	public static String getInstallationLocation(String productName)
	{
		String installationLocation = null;
		try 
		{
			// Cached paths are returned without a registry or file lookup.
			if(productInstallationLocationMap.containsKey(productName)) 
			{
				installationLocation = productInstallationLocationMap.get(productName);
			}
			else 
			{
				// Other products are resolved through RegistryUtil. The current product uses the
				// canonical form of the product.home system property, and an unset property makes
				// File throw.
				productDisplayName = (productDisplayName == null) ? StartupUtil.getProductDetails("DISPLAY_NAME", null) : productDisplayName;
				if(!productName.equalsIgnoreCase(productDisplayName))
				{
					installationLocation = RegistryUtil.getInstalledLocation(productName);
				}
				else 
				{
					installationLocation = new File(System.getProperty("product.home")).getCanonicalPath();
				}
				if(installationLocation != null) 
				{
					productInstallationLocationMap.put(productName, installationLocation);
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception is logged, and null is returned to the caller.
			logger.log(Level.INFO, "Exception in getInstallationLocation : " + e.getMessage()) ;
		}
		return installationLocation;
	}
}

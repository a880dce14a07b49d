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

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrayIconHandler{

	/**
	 * Native tray icon. It stays null if initTrayIcon fails, which is why the status setters and
	 * cleanTray check it before use.
	 */
	private WindowsTrayIcon trayIcon;
	/**
	 * Used here only to carry the enable icon as its icon image; nothing in this class makes it
	 * visible.
	 */
	private final JFrame dummyFrame = new JFrame();
	/**
	 * Parsed tray settings. It holds string keys such as EnableIcon, DisableIcon, ApplicationName,
	 * ToolTipText, DefaultMenuItem, DefaultRunProcess and alwaysEnable, and under "Menu" a list of
	 * Properties, one per menu entry, each with Id, DisplayName and RunProcess.
	 */
	private Properties trayIconProps;
	/**
	 * Busy flag read by both inner listeners, which drop events while it is true. initTrayIcon
	 * sets it and the end of startAndRun clears it.
	 */
	boolean processInProgress;
	/**
	 * Shown while idle; disableIcon is shown while processInProgress is true.
	 */
	private Image enableIcon;
	private Image disableIcon;
	
	/**
	 * Always null on a new instance, so the constructor always builds it.
	 */
	protected TrayIconInfoParser trayIconInfoParser;
	protected static Logger logger = Logger.getLogger("TrayIcon");

	/**
	 * Full path, prefixed with productHome. processInfoFileName, by contrast, is passed as given
	 * to each ProcessHandler.
	 */
	private String trayInfoFileName;
	private String processInfoFileName;
	/**
	 * Read by ConfigInfoParser in main for trayiconBat, trayiconName, trayiconLibrary and the
	 * fallback parent product keys.
	 */
	private static String trayIconFile = File.separator+"conf"+File.separator+"TrayIconManager.xml";
	/**
	 * Latest product snapshot; each entry carries TAG_NAME, DISPLAY_NAME, IS_RUNNING, PRODUCT_URL,
	 * PRODUCT_LOCATION, IS_HA_ENABLED, IS_SINGLE_TRAYICON and PRODUCT_STATUS. It starts empty, so
	 * the first poll always finds a length difference and reports a change. makePopup and
	 * addProductMonitor both read it.
	 */
	private JSONArray productsRunning = new JSONArray();
	/**
	 * Both listeners are created lazily in startAndRun, and one listener instance serves every
	 * popup item.
	 */
	private TrayIconMouseListener tml = null;
	private TrayIconListner til = null;
	/**
	 * Gates the ShutDownServer item in makePopup: the item is enabled only when this flag is true
	 * and the product is running.
	 */
	private boolean isShutdown = true;
	/**
	 * While false, a double-click on the icon does nothing.
	 */
	private boolean runningServerStatus = true;
	/**
	 * Passed into getProductDetails, and when true monitorProducts does not launch the parent's
	 * tray icon.
	 */
	private boolean isServiceRunning = false;
	/**
	 * Keys used here are trayiconBat, trayiconName, trayiconLibrary, parentProduct,
	 * parentProductName and isServiceRunning.
	 */
	private JSONObject trayiconDetails = null;
	/**
	 * Replaced by executeProgram each time the snapshot changes. It is created with a 5000 ms
	 * polling interval.
	 */
	private FileAlterationMonitor monitor = null;
	/**
	 * Reset to 1 on every poll; the integrated poll adds one per other product with its own tray
	 * launcher and HA disabled. While it is 1, makePopup puts the single product's items at the
	 * top level instead of in a submenu.
	 */
	private int trayIconItems = 0;
	/**
	 * Relative to the working directory. main exits when this file disappears while waiting for
	 * the product to start.
	 */
	private static final String LOCK_FILE = ".."+File.separator+"bin"+File.separator+".lock";
	private static final String PRODUCT_DETAIL = "product_detail.conf";
	/**
	 * Tag-to-location cache shared by every handler. Only non-null results are stored, so a failed
	 * lookup is retried on the next call.
	 */
	private static HashMap<String, String> productInstallationLocationMap = new HashMap<String, String>();
	/**
	 * One handler per parent product, filled by main; the static fan-out methods do nothing while
	 * it is null.
	 */
	private static TrayIconHandler[] trayIcons = null;
	/**
	 * Fallback display names keyed by tag, filled by getProductDetails only when the tag and name
	 * arrays have equal length.
	 */
	private HashMap tagVsDispNames = new HashMap();
	
	/**
	 * Resolves the config file names, parses tray settings, loads the native libraries and creates
	 * the icon. Any exception is logged and swallowed, so the handler can exist without a tray
	 * icon.
	 */
	public TrayIconHandler(Properties additionalParams, JSONObject trayIconDetails) {
		String productHome = null;
		try {
			productHome = additionalParams.getProperty("productHome");
			// "..", the parent of the working directory, is the fallback; main never sets
			// productHome, so handlers built by main always use it.
			if (productHome == null) {
				logger.log(Level.INFO,"Set 'product.home' system property.");
				productHome = "..";
			}
			
			// Both names are required; without them the JVM exits with status 0 before anything is
			// created.
			if(additionalParams.get("trayInfoFileName") == null || additionalParams.get("processInfoFileName") == null){
				logger.log(Level.INFO,"Tray Info File Name or Product Info File Name or bot Missing");
				System.exit(0);
			}
			trayiconDetails = trayIconDetails;
			isServiceRunning = trayIconDetails.has("isServiceRunning") ? trayIconDetails.optBoolean("isServiceRunning", false) : false;
			trayInfoFileName = productHome+File.separator+(String)additionalParams.get("trayInfoFileName");
			processInfoFileName = (String)additionalParams.get("processInfoFileName");

			// When the configured file is missing, conf/TrayIconInfo.xml under productHome is
			// used; that fallback path is not checked for existence.
			File file = new File(trayInfoFileName);
			if(!file.exists()){
				logger.log(Level.INFO,"Wrong TrayInfo conf File. Using default TrayInfo File "+trayInfoFileName);
				trayInfoFileName = productHome+File.separator+"conf"+File.separator+"TrayIconInfo.xml";
			}
			if (trayIconInfoParser == null) {
				trayIconInfoParser = new TrayIconInfoParser(trayInfoFileName);
				trayIconProps = this.trayIconInfoParser.getTrayIconInfo();
				logger.log(Level.INFO,"trayIconProps " + trayIconProps);
			}

			// A comma-separated list, for example "a,b" loads a and then b through
			// System.loadLibrary, which takes platform-independent names resolved on
			// java.library.path. Loading happens before initTrayIcon, the first use of
			// WindowsTrayIcon.
			String trayiconLibrary = trayiconDetails.optString("trayiconLibrary", null);
			String []libList = trayiconLibrary.split(",");
			logger.log(Level.INFO,"Loading Library");
			for(String libToLoad: libList){
				System.loadLibrary(libToLoad);
			}
			initTrayIcon();
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the field itself. Each poll assigns a new array instead of changing this one, so an
	 * array returned earlier keeps showing the older snapshot.
	 */
	public JSONArray getTrayIconProducts() {
		return productsRunning;
	}
		
	/**
	 * Rebuilds the popup so the Shut Down item reflects the new flag. The rebuild only happens
	 * when the tray icon exists.
	 */
	public void setIsShutdown(boolean flag) throws Exception{
		this.isShutdown = flag;
		if(trayIcon != null){
			startAndRun();	
		}
	}

	/**
	 * Stores the flag, which gates the double-click action. When the icon exists, it logs
	 * "Displaying" for false or "Closing" for true and then runs a full refresh through
	 * executeProgram.
	 */
	public void setRunningServerStatus(boolean flag) throws Exception{
		this.runningServerStatus = flag;
		String statusFlag = "Closing";
		if(trayIcon != null){
			if(flag == false){
				statusFlag = "Displaying";
				logger.log(Level.INFO,statusFlag+" Server Status");
			}
			else{
				logger.log(Level.INFO,statusFlag+" Server Status");
			}
			executeProgram();
		}
	}

	/**
	 * Sets the system look and feel, loads both icons and registers the application name with the
	 * tray library. It exits when an icon under the same ApplicationName is already running, so
	 * only one instance per name stays up. The icon starts busy and shows the disable image until
	 * startAndRun finishes. Errors are logged and leave trayIcon null.
	 */
	public void initTrayIcon() throws Exception {
		try {
			logger.log(Level.INFO, "initTrayIcon");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			String enableIconPath = trayIconProps.getProperty("EnableIcon");
			String disableIconPath = trayIconProps.getProperty("DisableIcon");

			this.enableIcon = StartupUtil.loadImage(enableIconPath);
			this.disableIcon = StartupUtil.loadImage(disableIconPath);

			this.dummyFrame.setIconImage(this.enableIcon);

			String applicationName = trayIconProps.getProperty("ApplicationName");
			logger.log(Level.INFO,"applicationName  "+applicationName);
			logger.log(Level.INFO,"application running : " + WindowsTrayIcon.isRunning(applicationName));
			
			// This check must come before WindowsTrayIcon.initTrayIcon, so that a second copy
			// exits instead of registering the same name again.
			if(WindowsTrayIcon.isRunning(applicationName)){
				logger.log(Level.INFO,"TrayIcon "+applicationName+" is already Running. Exiting process");
				System.exit(0);
			}
			
			logger.log(Level.INFO,"Starting TrayIcon "+applicationName);
			WindowsTrayIcon.initTrayIcon(applicationName);
						
			// Tray images are set at 16 by 16 pixels here and in setProcessInProgress.
			this.trayIcon = new WindowsTrayIcon(disableIcon, 16, 16);
			this.trayIcon.setVisible(true);
			setProcessInProgress(true);
		} catch (TrayIconException tie) {
			logger.log(Level.SEVERE, tie.getMessage(),tie);
			tie.printStackTrace();
		} catch (InterruptedException ie) {
			logger.log(Level.SEVERE, ie.getMessage(),ie);
			ie.printStackTrace();
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			e.printStackTrace();
		}
	}

	/**
	 * Installs a freshly built popup and the tooltip on the existing icon. The mouse listener is
	 * attached only on the first call, because tml is null only then.
	 */
	public void startAndRun() {
		try {
			if(til == null) {
				til = new TrayIconListner();
			}
			if(tml == null) {
				tml = new TrayIconMouseListener();
				this.trayIcon.addMouseListener(tml);
			}

			this.trayIcon.addActionListener(til);
			this.trayIcon.setPopup(makePopup(til));
			this.trayIcon.setToolTipText(trayIconProps.getProperty("ToolTipText"));
			WindowsTrayIcon.keepAlive();
			
			// Runs last, so clicks are acted on only after the popup reflects the latest snapshot.
			setProcessInProgress(false);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			e.printStackTrace();
		}
	}

	/**
	 * Switches both the busy flag and the icon image. Errors are logged, not thrown.
	 */
	public void setProcessInProgress(boolean progress) {
		logger.log(Level.INFO,"setProcessInProgress  "+progress);
		try {
			// Clears a pending interrupt on the calling thread before the icon call;
			// Thread.interrupted() both reads and resets the flag.
			if(Thread.currentThread().isInterrupted()) {
				Thread.interrupted();
				logger.log(Level.FINE,"The interrupt flag has been cleared");
			}
			this.processInProgress = progress;
			if(progress) {
				this.trayIcon.setImage(disableIcon, 16, 16);
			} else {
				this.trayIcon.setImage(enableIcon, 16, 16);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds a submenu for each product in productsRunning that is the current product or has its
	 * own tray launcher. Other products with HA enabled are skipped. Each submenu gets one process
	 * item per configured menu entry, tagged with the product's tag and display name so the shared
	 * listener knows which product to act on.
	 */
	public TrayIconPopup makePopup(ActionListener til) {
		TrayIconPopup mainPopup = new TrayIconPopup();

		try{
			ArrayList menus = (ArrayList)trayIconProps.get("Menu");
			String defaultMenuItemId = trayIconProps.getProperty("DefaultMenuItem");

			for(int i=0; i < productsRunning.length(); i++){
				JSONObject jsonProduct = productsRunning.getJSONObject(i);
				String productTagName = jsonProduct.optString("TAG_NAME",null);
				String productDisplayName = jsonProduct.optString("DISPLAY_NAME",null);
				boolean isRunning = jsonProduct.getBoolean("IS_RUNNING");

				if(jsonProduct.optString("TAG_NAME").equals(StartupUtil.getProductDetails("TAG_NAME")) || jsonProduct.getBoolean("IS_SINGLE_TRAYICON")) {

					if(!jsonProduct.optString("TAG_NAME").equals(StartupUtil.getProductDetails("TAG_NAME")) && jsonProduct.getBoolean("IS_HA_ENABLED")) {
						logger.log(Level.INFO,"Parent Product integrated with HA Enabled Product "+productTagName);
						continue;
					}
					
					TrayIconPopup popup = new TrayIconPopup(productDisplayName);
					String id,menuName, rp;
					Iterator ite = menus.iterator();
					while (ite.hasNext()) {
						Properties trayIconMenuItemMap = (Properties) ite.next();
						id = trayIconMenuItemMap.getProperty("Id");
						menuName = trayIconMenuItemMap.getProperty("DisplayName");
						rp = trayIconMenuItemMap.getProperty("RunProcess");

						TrayIconPopupProcessItem menuItem = new TrayIconPopupProcessItem(menuName);

						// For a running product, StartServer is disabled and the DefaultMenuItem
						// entry is enabled and default. For a stopped product it is the other way
						// round. The default check runs after the StartServer check, so if
						// DefaultMenuItem were StartServer, the later setting (enabled only when
						// running) would win.
						if(id.equalsIgnoreCase("Status"))
							menuItem.setEnabled(true);

						if(id.equalsIgnoreCase("StartServer")){
							menuItem.setEnabled(!isRunning);
							menuItem.setDefault(!isRunning);
						} 

						if(defaultMenuItemId.equalsIgnoreCase(id)){
							menuItem.setDefault(isRunning);
							menuItem.setEnabled(isRunning);
						}
						
						// Enabled only when the product is running and isShutdown is true; for
						// example, a running product with isShutdown false shows the item greyed.
						if(id.equalsIgnoreCase("ShutDownServer")){
							menuItem.setEnabled( isRunning && isShutdown);
						}
							
						menuItem.addActionListener(til);
						logger.log(Level.INFO, "menuName "+ menuName + " RunProcess " + rp + " Product "+ productTagName + " isRunning " + isRunning );
						menuItem.setRunProcess(rp);
						menuItem.setProductDisplayName(productDisplayName);
						menuItem.setProductTagName(productTagName);
						popup.addMenuItem(menuItem);
					}
					// With a single item count, the product submenu replaces mainPopup, so its
					// entries show at the top level. Otherwise each submenu is nested, and a
					// separator follows the submenu of this handler's parent product.
					if(trayIconItems == 1) {
						mainPopup = popup;
					} else {
						mainPopup.addMenuItem(popup);
						if(productTagName.equalsIgnoreCase(trayiconDetails.optString("parentProduct",null))) {
							mainPopup.addMenuItem(new TrayIconPopupSeparator());	
						}
					}
				}
				else{
					logger.log(Level.INFO,"Parent Product not Integrated with Latest Product "+productTagName);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			e.printStackTrace();
		}
		// If an exception occurs part-way, whatever was built so far is returned.
		return mainPopup;
	}

	/**
	 * Frees the native icon and cleans up the library; it does nothing when the icon was never
	 * created.
	 */
	public void cleanTray() {
		if(this.trayIcon != null) {
			this.trayIcon.freeIcon();
			WindowsTrayIcon.cleanUp();
		}
	}

	/**
	 * Handles popup item clicks. It ignores them while busy, runs the clicked item's process
	 * against the item's product and passes the startup mode and menu id.
	 */
	class TrayIconListner implements ActionListener {

		/**
		 * Overwritten on every click, and shared by all items because one listener instance serves
		 * them all.
		 */
		String runProcess = null;
		@Override
		public void actionPerformed(ActionEvent ae) {
			if(processInProgress) return;

			Object obj = ae.getSource();

			if(obj instanceof TrayIconPopupProcessItem) {
				// Gives the calling thread the system class loader when it has no context class
				// loader, so code reached from here that relies on it finds one.
				if(Thread.currentThread().getContextClassLoader() == null) {
					ClassLoader cl = ClassLoader.getSystemClassLoader();
					Thread.currentThread().setContextClassLoader(cl);
				}

				TrayIconPopupProcessItem menuItem = (TrayIconPopupProcessItem) obj;
				String menuItemName = menuItem.getName();				
				runProcess = menuItem.getRunProcess();
				String product = menuItem.getProductTagName();

				logger.log(Level.INFO,"MenuItemName "+menuItemName+ " runProcess "+ runProcess + " product "+ product);

				if(runProcess != null) {
					try {
						ProcessHandler processHandler = new ProcessHandler(processInfoFileName);
						// Uses the product's bin folder; the mode is "service" when StartupUtil
						// reports the product running as a service there, else "console".
						String productLocation = getInstallationLocation(menuItem.getProductTagName()).trim()+File.separator+"bin";
						String startupMode = StartupUtil.isRunningAsService(productLocation) ? "service" : "console";

						ArrayList menus = (ArrayList)trayIconProps.get("Menu");
						String menuId ="";
						Iterator ite = menus.iterator();
						// Finds the menu entry whose RunProcess matches the clicked one, ignoring
						// case. The last match wins, and menuId stays "" when none matches.
						while (ite.hasNext()) {
							Properties trayIconMenuItemMap = (Properties) ite.next();
							String process = (String) trayIconMenuItemMap.getProperty("RunProcess");

							if(process.equalsIgnoreCase(runProcess)){
								menuId = trayIconMenuItemMap.getProperty("Id");
							}
						}

						processHandler.executeProcess(runProcess, menuItem.getProductTagName(), productLocation.trim(), startupMode, menuId);
					} catch(Exception ex) {
						logger.log(Level.INFO,"Exception while  runProcess "+runProcess);
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Only mousePressed acts. A press with click count 2, while not busy and while
	 * runningServerStatus is true, runs DefaultRunProcess for the current product.
	 */
	class TrayIconMouseListener implements MouseListener {

		@Override
		public void mouseClicked(MouseEvent event) {}

		@Override
		public void mouseEntered(MouseEvent event) {}

		@Override
		public void mouseExited(MouseEvent event) {}

		@Override
		public void mousePressed(MouseEvent event) {
			if(processInProgress) return;

			if (event.getClickCount() == 2 && runningServerStatus) {
				String defaultRunProcess = trayIconProps.getProperty("DefaultRunProcess");
				try {
					String productTagName = StartupUtil.getProductDetails("TAG_NAME");
					String productLocation = getInstallationLocation(productTagName);
					ProcessHandler processHandler = new ProcessHandler(processInfoFileName);
					// Unlike the popup path, this uses the install root without "bin" and the
					// three-argument executeProcess, with no mode or menu id.
					processHandler.executeProcess(defaultRunProcess, productTagName, productLocation.trim());
				} catch(Exception ex) {
					logger.log(Level.INFO,"Exception while  runProcess : "+defaultRunProcess);
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void mouseReleased( MouseEvent event ) {}
	}

	/**
	 * Popup item that carries the process to run and the product identity it belongs to, set by
	 * makePopup and read by TrayIconListner.
	 */
	class TrayIconPopupProcessItem extends TrayIconPopupSimpleItem {

		private String productDisplayName;
		private String productTagName;
		private Class invokeClass;
		private String runProcess;

		TrayIconPopupProcessItem( String name ) {
			super( name );
		}

		public String getRunProcess() {
			return this.runProcess;
		}

		public String getProductDisplayName() {
			return this.productDisplayName;
		}

		public String getProductTagName() {
			return this.productTagName;
		}

		public Class getInvokeClass() {
			return this.invokeClass;
		}

		public void setRunProcess(String runProcess) {
			this.runProcess = runProcess;
		}

		public void setProductDisplayName(String productDisplayName) {
			this.productDisplayName = productDisplayName;
		}

		public void setProductTagName(String productTagName) {
			this.productTagName = productTagName;
		}

		public void setInvokeClass(Class invokeClass) {
			this.invokeClass = invokeClass;
		}
	}

	/**
	 * Returns true when this handler's parent product name equals the current product's name, or
	 * when the INTEGRATED_PRODUCTS text contains the parent tag.
	 */
	public boolean isProductIntegrated() throws Exception {
		String products = (String) StartupUtil.getProductDetails("INTEGRATED_PRODUCTS");
		if(!trayiconDetails.optString("parentProductName").equalsIgnoreCase(CommonUtil.getProductName()) 
			&& !products.contains(trayiconDetails.optString("parentProduct",null) )) {
			return false;
		}

		return true;
	}

	/**
	 * Always starts with the current product's tag. Integrated tags are added only when the parent
	 * is not HA, the product is integrated, a new-style parent tray exists, no service is running
	 * and the current product is not HA. For example, INTEGRATED_PRODUCTS ["X","Y"] with current
	 * tag "X" yields ["X","Y"].
	 */
	public JSONArray getProductDetails(boolean isIntegrated, boolean isNewTrayIcon, boolean isParentHA, boolean isServiceRunning) throws Exception {
		JSONArray products = new JSONArray();
		products.put(StartupUtil.getProductDetails("TAG_NAME"));

		boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED"));
		if(!isParentHA && isIntegrated && isNewTrayIcon && !isServiceRunning && !isHAEnabled) {
			JSONArray jsonArr = new JSONArray ((String) StartupUtil.getProductDetails("INTEGRATED_PRODUCTS"));

			for(int i=0;i<jsonArr.length();i++){
				String productTagName = jsonArr.optString(i, null);
				// Skips tags already present by searching the array's JSON text.
				if(!products.toString().contains(productTagName)){
					products.put(productTagName);
				}
			}

			JSONArray integProdDispNames = new JSONArray ((String) StartupUtil.getProductDetails("INTEGRATED_PRODUCTS_DISPLAY_NAME", null));
			// Names are paired with tags by position, so the pairing is skipped when the counts
			// differ.
			if(jsonArr.length() == integProdDispNames.length()) {
				for(int i=0;i<jsonArr.length();i++){
					String productTagName = jsonArr.optString(i, null);
					String productDispName = integProdDispNames.optString(i, null);
					tagVsDispNames.put(productTagName, productDispName);
				}
			}
		}

		return products;
	}

	/**
	 * Watches the conf folder of the current product and of each product with its own tray
	 * launcher and HA disabled. Only product_detail.conf is accepted, matched ignoring case. A
	 * create, change or delete triggers executeProgram on the monitor's own thread. monitor must
	 * already exist; executeProgram creates it first.
	 */
	public void addProductMonitor() throws Exception{
		logger.log(Level.INFO,"Monitoring Products");

		for(int i=0; i < productsRunning.length(); i++){
			JSONObject json = productsRunning.getJSONObject(i);
			if((json.getBoolean("IS_SINGLE_TRAYICON") && !json.getBoolean("IS_HA_ENABLED") )|| json.optString("TAG_NAME").equalsIgnoreCase(StartupUtil.getProductDetails("TAG_NAME")  )) {
				logger.log(Level.INFO,"Product Name: " + json.optString("TAG_NAME", null) );
				String fileFolder = json.optString("PRODUCT_LOCATION", null) + File.separator + "conf";
				FileAlterationObserver observer = new FileAlterationObserver (fileFolder, new FileFilter() {
					public boolean accept(File file) {
						return file.getName().equalsIgnoreCase(PRODUCT_DETAIL);
					}
				});

				FileAlterationListener listener = new FileAlterationListenerAdaptor() {

					public void onFileChange(File file) {
						logger.log(Level.INFO,"File Content Changed in " + file);
						executeProgram();
					}

					public void onFileCreate(File file) {
						logger.log(Level.INFO,"File Created " + file);
						executeProgram();
					}

					public void onFileDelete(File file) {
						logger.log(Level.INFO,"File Deleted " + file);
						executeProgram();
					}
				};

				observer.addListener(listener);
				monitor.addObserver(observer);
			}
		}
		
		// Start failures are logged at INFO and the handler carries on without file watching.
		try {
    			monitor.start();
    		}
		catch(IOException e) {
    			logger.log(Level.INFO,e.getMessage(),e);
		}
		catch(InterruptedException e ) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		catch(Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}

	/**
	 * Central refresh: poll, rebuild the popup, then rebuild file watching if the snapshot
	 * changed. startAndRun must follow monitorProducts so the popup reads the new snapshot. For
	 * example, a product going from stopped to running flips IS_RUNNING, reports a change and
	 * replaces the monitor.
	 */
	public void executeProgram() {
		
		try {
			boolean isTrayIconChanged = monitorProducts();
			startAndRun();

			if(isTrayIconChanged) {
				// The old monitor is stopped first so its observers stop firing before the new set
				// is registered.
				if(monitor != null) {
					monitor.stop();
				}
				monitor = new FileAlterationMonitor(5000);
				addProductMonitor();
			} else {
				logger.log(Level.INFO,"No Change in TrayIcon");
			}

			// When the current product is HA-enabled and is this handler's parent, tray icons for
			// running integrated products are started as well.
			boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED"));
			if(isHAEnabled && trayiconDetails.optString("parentProduct").equalsIgnoreCase(StartupUtil.getProductDetails("TAG_NAME"))) {
				logger.log(Level.INFO,"Starting TrayIcons for Integrated Products that are Running");
				startTrayIcons();
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
	}
	
	/**
	 * For each integrated tag, resolves its location, checks whether its URL answers and, if it
	 * does, asks TrayIconManager to start that product's tray icon under this handler's parent.
	 */
	public void startTrayIcons() {
		try {
			JSONArray jsonArr = new JSONArray ((String) StartupUtil.getProductDetails("INTEGRATED_PRODUCTS"));

			for(int i=0;i<jsonArr.length();i++){
				String productTagName = jsonArr.optString(i, null);
				// Resolves and caches the product's installation location
				getInstallationLocation(productTagName);

				String urlStr = StartupUtil.getProductURL(productTagName);
				boolean isRunning = false;
				if(urlStr != null) {
					isRunning = ServerHandler.isServerRunning(urlStr);	
				}
				
				if(isRunning){
					logger.log(Level.INFO,"Starting TrayIcon  "+productTagName );
					TrayIconManager.startTrayIcon(productTagName,trayiconDetails.optString("parentProduct",null));
				}								
			}	
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
	}


	/**
	 * Needs more than two arguments (tray info file, process info file, web server port file
	 * name); with fewer it does nothing. It waits for the product when required, then builds and
	 * refreshes one handler per parent product in order.
	 */
	public static void main(String args[]) {
		Properties trayIconAdditionalParams = null;
		try {
			if(args.length > 2)  {
				trayIconAdditionalParams = new Properties();
				trayIconAdditionalParams.setProperty("trayInfoFileName",args[0]);
				trayIconAdditionalParams.setProperty("processInfoFileName",args[1]);
				trayIconAdditionalParams.setProperty("WebServerPortFileName",args[2]);
				
				String parentProductNames = StartupUtil.getProductDetails("PARENT_PRODUCT");
				JSONArray parentProducts = new JSONArray(parentProductNames);
				ConfigInfoParser parser = new ConfigInfoParser(trayIconFile);
				JSONObject trayIconDetails = new JSONObject();

				trayIconDetails.put("trayiconBat", parser.getProperty("trayiconBat"));
				trayIconDetails.put("trayiconName", parser.getProperty("trayiconName"));
				trayIconDetails.put("trayiconLibrary", parser.getProperty("trayiconLibrary"));

				String currentProductName = CommonUtil.getProductName();
				boolean isParentProduct = false;
				String productTagName = StartupUtil.getProductDetails("TAG_NAME");
				
				JSONArray parentProductDetails = new JSONArray();

				// For each parent tag, the product name falls back to the current product's name
				// when the tag equals the current tag. isParentProduct becomes true if any
				// parent's name matches the current product. Service status is checked only when
				// the parent's location resolves.
				for(int i = 0; i<parentProducts.length(); i++) {
					String parentProdTagName = parentProducts.optString(i, null);

					String parentProdName = StartupUtil.getProductName(parentProdTagName);
					parentProdName = parentProdName == null && parentProdTagName.equalsIgnoreCase(productTagName) ? currentProductName : parentProdName;
				
					if(parentProdName != null && parentProdName.equalsIgnoreCase(currentProductName)) {
						isParentProduct = true;
					}
					
					String parentLocation = getInstallationLocation(parentProdTagName);
					boolean isServiceRunning = parentLocation != null ? StartupUtil.isRunningAsService(parentLocation.trim()) : false;

					JSONObject currParentProduct = new JSONObject();
					currParentProduct.put("PRODUCT_NAME", parentProdName).put("TAG_NAME", parentProdTagName).put("IS_SERVICE_RUNNING", isServiceRunning);		
					
					parentProductDetails.put(currParentProduct);			
				}

				// With no PARENT_PRODUCT entries, a single parent is taken from the parentProduct
				// and parentProductName keys of TrayIconManager.xml.
				if(parentProductDetails.length() == 0) {
					String parentLocation = getInstallationLocation(parser.getProperty("parentProduct"));
					boolean isServiceRunning = parentLocation != null ? StartupUtil.isRunningAsService(parentLocation.trim()) : false;
					JSONObject parentProd = new JSONObject();
					parentProd.put("PRODUCT_NAME", parser.getProperty("parentProductName")).put("TAG_NAME", parser.getProperty("parentProduct")).put("IS_SERVICE_RUNNING", isServiceRunning);
					parentProductDetails.put(parentProd);
				}

				String isHAEnabled = StartupUtil.getProductDetails("IS_HA_ENABLED");
				// && binds tighter than ||, so this waits when HA is "true" or when the current
				// product is not a parent. It polls every 5 s until PRODUCT_STATUS is STARTED, and
				// exits once the lock file is gone.
				if(isHAEnabled != null && isHAEnabled.equalsIgnoreCase("true") || !isParentProduct) {
					String isProductStarted = StartupUtil.getProductDetails("PRODUCT_STATUS");
					while(isProductStarted == null || !isProductStarted.equalsIgnoreCase("STARTED")) {
						Thread.sleep(5000);
						isProductStarted = StartupUtil.getProductDetails("PRODUCT_STATUS");							
						if(!new File(LOCK_FILE).exists()) {
							logger.log(Level.INFO,"Product is Down. Exiting TrayIcon");
							System.exit(0);
						}
					}	
				}

				trayIcons = new TrayIconHandler[parentProductDetails.length()];

				for(int i = 0; i<parentProductDetails.length(); i++) {
					JSONObject currParentProduct = parentProductDetails.getJSONObject(i);
					String prodTagName = currParentProduct.optString("TAG_NAME", null);
					String prodName = currParentProduct.optString("PRODUCT_NAME", "");
					boolean isServiceRunning = currParentProduct.optBoolean("IS_SERVICE_RUNNING", false);

					// The same trayIconDetails object is mutated on each pass, but every handler
					// gets its own copy, so earlier handlers keep their own parent's values.
					trayIconDetails.put("parentProduct", prodTagName).put("parentProductName", prodName).put("isServiceRunning", isServiceRunning);

					trayIcons[i] = new TrayIconHandler(trayIconAdditionalParams,new JSONObject(trayIconDetails.toString()));
					trayIcons[i].executeProgram();
				}
			}
		} catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(),e);
		}

	}

	/**
	 * Returns whether the product snapshot changed, and may end the JVM instead. An integrated
	 * child (alwaysEnable off, HA off, not itself the parent) hands over to the parent's tray when
	 * a new-style launcher exists and the parent is not HA: it exits if that tray already runs, or
	 * launches it and exits when no service runs. It also exits when the product is down or
	 * updating. Exceptions return false.
	 */
	public boolean monitorProducts() {
		boolean isParentHA = false;
		boolean isNewTrayIcon = true;
		boolean isIntegrated = false;

		try {
			JSONObject productsStatus = new JSONObject();

			isIntegrated = isProductIntegrated();
			boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED"));
			boolean isChildTrayEnabled = trayIconProps.getProperty("alwaysEnable") != null ? Boolean.parseBoolean(trayIconProps.getProperty("alwaysEnable")) : false;

			if(!isChildTrayEnabled && !isHAEnabled && isIntegrated && !CommonUtil.getProductName().equalsIgnoreCase(trayiconDetails.optString("parentProductName", null)) ) {

				String parentLocation = getInstallationLocation(trayiconDetails.optString("parentProduct", null));
				if(parentLocation == null) {
					logger.info("Unable to get parent product location using GUID. Trying to get it from Windows Registry");
					// When the GUID lookup fails, the registry is searched by the parent tag.
					parentLocation = RegistryUtil.getInstalledLocationByProductName (trayiconDetails.optString("parentProduct", null));
				}

				String parentBinLocation = parentLocation.trim() + File.separator + "bin";

				// First tries the launcher name appended directly to the bin path, then bin/adsf
				// plus the name. The command quotes the launcher path and passes the parent bin
				// folder as its argument.
				String batFileLocation = parentBinLocation + trayiconDetails.optString("trayiconBat", null);

				if(!(new File(batFileLocation)).exists()) {
					batFileLocation = parentBinLocation + File.separator + "adsf" + trayiconDetails.optString("trayiconBat", null);
				}
				
				String command = null;
				if(new File(batFileLocation).exists()){
					logger.log(Level.INFO,"startTrayIcon.bat Location : "+batFileLocation);
					command = "\"" + batFileLocation + "\" \"" + parentBinLocation + "\"";
				} else {
					// Without a launcher the parent counts as old-style; this icon keeps running
					// and integrated products are not added.
					isNewTrayIcon = false;
					logger.log(Level.INFO,"Not Integrated with Latest Parent Product. Continuing TrayIcon");
				}

				String productDetailsLocation = parentLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
				// Read from the parent's own product_detail.conf; when true this icon keeps
				// running instead of handing over.
				isParentHA = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", productDetailsLocation));
				if(isParentHA) {
					logger.log(Level.INFO,"Parent Product is HA Enabled. Continuing TrayIcon");
				}
				
				if(!isParentHA && isNewTrayIcon) {
					boolean isTrayIconRunning = WindowsTrayIcon.isRunning(trayiconDetails.optString("trayiconName", null));
					if(isTrayIconRunning){
						logger.log(Level.INFO,"Product Integrated. And Parent TrayIcon Already Running. Exiting TrayIcon");
						cleanTray();
						System.exit(0);
					}

					if(!isServiceRunning) {
						TrayIconManager.process(command);
						logger.log(Level.INFO,"Product Integrated. Exiting TrayIcon and Starting Parent TrayIcon");
						cleanTray();
						System.exit(0);
					}
				}
			}

			JSONArray products = getProductDetails(isIntegrated, isNewTrayIcon, isParentHA, isServiceRunning);

			// With only the current product listed, or with alwaysEnable set, the single-product
			// poll is used.
			if(products.length() == 1 || isChildTrayEnabled) {
				isIntegrated = false;
			}

			if(isIntegrated) {
				productsStatus = getIntegratedProductsStatus(products);
			}
			else{
				productsStatus = getCurrentProductStatus(products);
			}

			String status = StartupUtil.getProductDetails("PRODUCT_STATUS");

			// UPDATING is tested first, so its log message wins even when the product is also
			// down.
			if(productsStatus.getBoolean("isProductDown") || (status != null && status.equalsIgnoreCase("UPDATING")) ){
				if(status != null && status.equalsIgnoreCase("UPDATING")) {
					logger.log(Level.INFO,"Product is updating. Exiting TrayIcon ");
				} else if(isIntegrated) {
					logger.log(Level.INFO,"All Products are down. Exiting TrayIcon ");
				} else {
					logger.log(Level.INFO,"Product is down. Exiting TrayIcon ");
				}

				cleanTray();
				System.exit(0); 
			}

			return productsStatus.getBoolean("isProductsChanged");

		} catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Single-product poll over the first tag. The product counts as running only when its
	 * PRODUCT_STATUS is STARTED and its URL answers. A differing count, running flag,
	 * tray-launcher flag or HA flag against the previous entry for the same tag marks a change.
	 * The snapshot is replaced by a one-entry array.
	 */
	public JSONObject getCurrentProductStatus(JSONArray products) throws Exception {
		JSONArray jsonArr = new JSONArray();
		JSONObject productsStatus = new JSONObject();
		trayIconItems = 1;
		
		productsStatus.put("isProductsChanged", false);
		productsStatus.put("isProductDown", true);

		if (products.length() != productsRunning.length()) {
			logger.log(Level.INFO,"Starting Non Integrated Product "+CommonUtil.getProductName());
			productsStatus.put("isProductsChanged", true);
		}

		String prodDetailFile;
		String productTagName = products.optString(0, null);
		String productLocation = getInstallationLocation(productTagName);
		String urlStr = StartupUtil.getProductURL(productTagName);
		boolean isRunning = false;
		boolean isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED"));
		boolean productStatus = "STARTED".equalsIgnoreCase(StartupUtil.getProductDetails("PRODUCT_STATUS"));
		String productDisplayName;
		String trayIconBatLocation=productLocation.trim() + File.separator + "bin"+File.separator+ trayiconDetails.optString("trayiconBat", null);
		prodDetailFile=productLocation.trim() + File.separator+ "conf"+ File.separator+"product_detail.conf";
		
		productDisplayName=StartupUtil.getProductDetails("DISPLAY_NAME",prodDetailFile);
		    // The display name comes from the product's conf file, then from tagVsDispNames, and
		    // finally falls back to the tag itself.
		    if(productDisplayName==null && tagVsDispNames.containsKey(productTagName)) {
			    productDisplayName = (String) tagVsDispNames.get(productTagName);
			}
		productDisplayName=productDisplayName==null?productTagName:productDisplayName;
		// Only bin plus the launcher name is checked here, with no adsf name and no length test,
		// unlike the integrated poll.
		boolean isSingleTrayIcon = (new File(trayIconBatLocation)).exists();

		
		if(urlStr != null) {
			isRunning = productStatus ? ServerHandler.isServerRunning(urlStr) : false;

		}

		productsStatus.put("isProductDown",!isRunning);

		JSONObject jsonProduct = JSONUtil.getJSONObject(productsRunning, "TAG_NAME", productTagName);

		if (jsonProduct != null) {
			if (jsonProduct.getBoolean("IS_RUNNING") != isRunning) {
				productsStatus.put("isProductsChanged", true);
				logger.log(Level.INFO,productTagName+"'s Running Status is "+isRunning);
			}

			if(jsonProduct.getBoolean("IS_SINGLE_TRAYICON") != isSingleTrayIcon) {
				productsStatus.put("isProductsChanged", true);
			}

			if(jsonProduct.getBoolean("IS_HA_ENABLED") != isHAEnabled) {
				productsStatus.put("isProductsChanged", true);
			}
		}

		jsonProduct = new JSONObject();
		jsonProduct.put("TAG_NAME", productTagName);
		jsonProduct.put("DISPLAY_NAME", productDisplayName);
		jsonProduct.put("IS_RUNNING", isRunning);
		jsonProduct.put("PRODUCT_URL", urlStr);
		jsonProduct.put("PRODUCT_LOCATION", productLocation.trim());
		jsonProduct.put("IS_HA_ENABLED", isHAEnabled);
		jsonProduct.put("IS_SINGLE_TRAYICON", isSingleTrayIcon);
		jsonProduct.put("PRODUCT_STATUS", productStatus);

		jsonArr.put(jsonProduct);
		productsRunning = jsonArr;
		return productsStatus;
	}

	/**
	 * Multi-product poll. isProductDown ends true only when no product runs; for example, with two
	 * products and one running it is false. Products whose location does not resolve are left out
	 * of the new snapshot, so the next poll sees a different count and reports a change again.
	 */
	public JSONObject getIntegratedProductsStatus(JSONArray products) throws Exception {
		JSONObject productsStatus = new JSONObject();
		trayIconItems = 1;
		
		productsStatus.put("isProductsChanged", false);
		productsStatus.put("isProductDown", true);

		if (products.length() != productsRunning.length()) {
			if(productsRunning.length() == 0){
				logger.log(Level.INFO,"Starting Parent Product TrayIcon with Integrated Products");
			}
			else{
				logger.log(Level.INFO,"One or more products has been Integrated/Removed");
			}

			productsStatus.put("isProductsChanged", true);
		}

		JSONArray jsonArr = new JSONArray();
		for(int i=0; i < products.length(); i++) {

			String productTagName = products.optString(i, null);
			String productLocation = getInstallationLocation(productTagName);

			if(productLocation != null) {
				String urlStr = StartupUtil.getProductURL(productTagName);
				boolean isSingleTrayIcon = false; 

				String productBinLocation = productLocation.trim() + File.separator + "bin";
				File trayiconBat = new File(productBinLocation + File.separator + trayiconDetails.optString("trayiconBat", null));
				if(!trayiconBat.exists()) {
					trayiconBat = new File(productBinLocation + File.separator + "adsf" + trayiconDetails.optString("trayiconBat", null));
				}
				// A launcher counts only when the file exists and is not empty.
				isSingleTrayIcon = trayiconBat.exists() && trayiconBat.length() != 0;

				boolean isHAEnabled = false;
				String productDetailsLocation = productLocation.trim() + File.separator + "conf" + File.separator + "product_detail.conf";
				isHAEnabled = Boolean.parseBoolean(StartupUtil.getProductDetails("IS_HA_ENABLED", productDetailsLocation));

				// For example, the current product plus two other products with non-empty
				// launchers and HA off gives an item count of 3, so makePopup nests a submenu per
				// product.
				if(isSingleTrayIcon && !isHAEnabled && !productTagName.equalsIgnoreCase(StartupUtil.getProductDetails("TAG_NAME", null)) ) {
					trayIconItems++;
				}

				String productDisplayName = StartupUtil.getProductDetails("DISPLAY_NAME", productDetailsLocation);
				if(productDisplayName==null && tagVsDispNames.containsKey(productTagName)) {
					productDisplayName = (String) tagVsDispNames.get(productTagName);
				}
				productDisplayName=productDisplayName==null?productTagName:productDisplayName;
				
				boolean productStatus = "STARTED".equalsIgnoreCase(StartupUtil.getProductDetails("PRODUCT_STATUS", productDetailsLocation));
				boolean isRunning = false;

				// HA products and products without a launcher are always recorded as not running,
				// whatever their server state.
				if(urlStr != null && isSingleTrayIcon && !isHAEnabled) {
					isRunning = productStatus ? ServerHandler.isServerRunning(urlStr) : false;
				}

				productsStatus.put("isProductDown", productsStatus.getBoolean("isProductDown") && !isRunning); 

				JSONObject jsonProduct = JSONUtil.getJSONObject(productsRunning, "TAG_NAME", productTagName);

				if (jsonProduct != null) {
					if (jsonProduct.getBoolean("IS_RUNNING") != isRunning) {
						productsStatus.put("isProductsChanged", true);
						logger.log(Level.INFO,productTagName+"'s Running Status is "+isRunning);
					}

					if(jsonProduct.getBoolean("IS_SINGLE_TRAYICON") != isSingleTrayIcon) {
						productsStatus.put("isProductsChanged", true);
					}

					if(jsonProduct.getBoolean("IS_HA_ENABLED") != isHAEnabled) {
						productsStatus.put("isProductsChanged", true);
					}
				}

				jsonProduct = new JSONObject();
				jsonProduct.put("TAG_NAME", productTagName);
				jsonProduct.put("DISPLAY_NAME", productDisplayName);
				jsonProduct.put("IS_RUNNING", isRunning);
				jsonProduct.put("PRODUCT_URL", urlStr);
				jsonProduct.put("IS_SINGLE_TRAYICON", isSingleTrayIcon);
				jsonProduct.put("PRODUCT_LOCATION", productLocation.trim());
				jsonProduct.put("IS_HA_ENABLED", isHAEnabled);
				jsonProduct.put("PRODUCT_STATUS", productStatus);

				jsonArr.put(jsonProduct);
			}
		}
		productsRunning = jsonArr;
		
		return productsStatus;
	}

	/**
	 * Checks the cache first. The current product resolves to the canonical path of the
	 * product.home system property. Other products use the registry by GUID when StartupUtil
	 * supplies one, and otherwise by product name. Exceptions are logged and give null, which is
	 * not cached.
	 */
	public static String getInstallationLocation(String productTagName){
		String installationLocation = null;
		String productGUID=null;
		String currProdTagName=null;

		try {
			if(productInstallationLocationMap.containsKey(productTagName)) {
				installationLocation = productInstallationLocationMap.get(productTagName);
			} else {
				currProdTagName = StartupUtil.getProductDetails("TAG_NAME");
				if(!productTagName.equalsIgnoreCase(currProdTagName)) {
					productGUID = StartupUtil.getProductInfoDetails(productTagName, "GUID");
					installationLocation = productGUID != null ? RegistryUtil.getInstalledLocation (productGUID) : RegistryUtil.getInstalledLocationByProductName (StartupUtil.getProductDetails("DISPLAY_NAME"));
				}
				else {
					installationLocation = new File(System.getProperty("product.home")).getCanonicalPath();
				}
				if(installationLocation != null) {
					productInstallationLocationMap.put(productTagName, installationLocation);
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.INFO,"Exception in getInstallationLocation : ",ex);
		}
		return installationLocation;
	}

	/**
	 * Concatenates every handler's current snapshot; the result is empty before main has filled
	 * trayIcons.
	 */
	public static JSONArray getAllTrayIconProducts() {
		JSONArray allProducts = new JSONArray();

		if(trayIcons != null) {
			for(int i=0;i<trayIcons.length;i++){
				if(trayIcons[i] != null) {
					allProducts = JSONUtil.concatJSONArray(allProducts, trayIcons[i].getTrayIconProducts());
				}
			}
		}

		return allProducts;
	}

	/**
	 * Passes the flag to each handler, and each one rebuilds its popup when its icon exists.
	 */
	public static void setShutdown(boolean flag) throws Exception {
		if(trayIcons != null) {
			for(int i=0;i<trayIcons.length;i++){
				if(trayIcons[i] != null) {
					trayIcons[i].setIsShutdown(flag);
				}
			}
		}
	}
	
	/**
	 * Passes the flag to each handler, and each one runs a full refresh when its icon exists.
	 */
	public static void setServerRunningStatus(boolean flag) throws Exception {
		if(trayIcons != null) {
			for(int i=0;i<trayIcons.length;i++){
				if(trayIcons[i] != null) {
					trayIcons[i].setRunningServerStatus(flag);
				}
			}
		}
	}
}

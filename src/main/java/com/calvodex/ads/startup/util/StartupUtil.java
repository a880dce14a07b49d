/*
 * Static helpers for the startup launcher. Most of them read, merge and rewrite Java properties
 * files under the server home's conf directory, such as product_detail.conf and
 * default_product.conf, and build product URLs from them. getProperties is the common reader and
 * storeProperties the merging writer. setProductDetails, addParentProduct and removeParentProduct
 * sit on top of these two, so each change rereads and rewrites the whole file. productDisplayName
 * and defaultFont are static caches filled on first use. The rest are small window, OS and service
 * checks.
 */
package com.calvodex.ads.startup.util;

import com.calvodex.ads.startup.process.StreamReader;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StartupUtil 
{
    /**
     * The print helpers and the properties helpers log through this named logger, at INFO for
     * normal output and WARNING for errors.
     */
    private static Logger logger = Logger.getLogger("StartLog");
    /**
     * Filled by the first getProductURL call from DISPLAY_NAME in the server home's
     * product_detail.conf; getProductDisplayName returns null until then.
     */
    private static String productDisplayName = null;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static StartupUtil startupUtil;
    
    public void initSystemStreams(String logFileName)
    {
    }
    
    /**
     * Executes given command
     * @param command
     */
    public static void executeCommand(String[] command) {
        try {
            // The command array is passed without a shell, so the first element is the program and
            // the others are its literal arguments. There is no waitFor here, and a start failure
            // is only printed.
            Process proc = Runtime.getRuntime().exec(command);
            StreamReader sr = new StreamReader(proc,true,true);
            sr.startReading();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void createLogDir() {
        // The path is relative to the working directory, and mkdir creates only this last level.
        File logDir = new File("./logs/");
        if(logDir.exists()) {
            return;
        }
        logDir.mkdir();
    }
    
    public static StartupUtil getInstance()
    {
        if(startupUtil==null){
            startupUtil = new StartupUtil();
        }
        return startupUtil;
    }
    
    public void printProperties(Properties props, PrintStream outStream)
    {
        // propertyNames also yields keys that come only from the defaults of props. Each pair is
        // printed tab-indented, and a blank line follows the list.
        Enumeration enu = props.propertyNames();
        
        while(enu.hasMoreElements())
        {
            String name = enu.nextElement().toString();
            String value = props.getProperty(name);
            
            outStream.println("\t" + name + " = " + value);
        }
        
        outStream.println("");
    }


    public void printStr(String s) {
        logger.log(Level.INFO,s);
    }
    
    public void printErrStr(String s) {
        logger.log(Level.WARNING,s);
    }
        
    public void printChar(char c) {
        logger.log(Level.INFO,new Character(c).toString());
    }
    
    public void printCharErr(char c) {
        logger.log(Level.WARNING,new Character(c).toString());
    }
    
    
    public static void centerWindow(Window win) {
        // Example: on a 1920x1080 screen an 800x600 window goes to (560, 240). A window larger
        // than the screen gets negative coordinates.
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (scrSize.width-win.getWidth())/2;
        int y = (scrSize.height-win.getHeight())/2;
        
        win.setLocation(x,y);
    }
    
    public static String getString(String str) {
        return str;
    }
    
    public static Image loadImage(String fileName) {
        return Toolkit.getDefaultToolkit().getImage(fileName);
    }
    
    private static Font defaultFont = null;

    /**
     * Reads ./conf/clientparameters.conf (relative to the working directory) only on the first
     * call. DEFAULT_FONT on the first PARAMETERS element holds "family,style,size". For example
     * "Dialog,1,12" gives a bold 12-point Dialog font, since Font.BOLD is 1.
     */
    public static Font getDefaultFont(){
        if(defaultFont == null){
            Document clientParamDocument = null;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Both entity features are turned off before the builder is created, because the
                // factory settings apply only to builders made after them.
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder dbuilder = factory.newDocumentBuilder();
                clientParamDocument = dbuilder.parse(new File("./conf/clientparameters.conf"));
            }
            catch( Exception e ){
                e.printStackTrace();
            }
            Element root = clientParamDocument.getDocumentElement( );
            Node parameterNode = root.getElementsByTagName( "PARAMETERS" ).item ( 0 );
            Element parameterElem = (Element) parameterNode ;
            String fontString = parameterElem.getAttribute( "DEFAULT_FONT" );
            StringTokenizer st = new StringTokenizer( fontString, "," );
            String family = st.nextToken();
            int style = Integer.parseInt( st.nextToken() );
            int size = Integer.parseInt( st.nextToken() );
            defaultFont = new Font( family , style, size );
        }
        return defaultFont;
    }
    
    /**
     * Merges into the existing file: keys found only in the file are kept, and keys in newprops
     * overwrite them. A missing file is created holding just newprops. Failures are logged and not
     * thrown to the caller.
     */
    public static void storeProperties (Properties newprops, String confFileName)
    {
        Properties props = new Properties();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        try
        {
           if(new File(confFileName).exists()) {
                   fis = new FileInputStream(confFileName);
                   props.load(fis);
                   // Closing here and again in finally is harmless, because a second close of a
                   // FileInputStream has no effect.
                   fis.close();
            }
            
            // Any defaults of newprops are copied too, because propertyNames includes them.
            for(Enumeration enumerator = newprops.propertyNames(); enumerator.hasMoreElements();)
            {
                String key = (String) enumerator.nextElement();
                props.setProperty(key, newprops.getProperty(key));
            }
            
            fos = new FileOutputStream(confFileName);
            // A null comment means no comment line of our own, though Properties.store still
            // writes its timestamp line.
            props.store(fos,null);
            fos.close();
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception: " + ex);
        }
        finally
        {
            try
            {
                if(fis != null) 
                {
                    fis.close();
                }
                if(fos != null)
                {
                    fos.close();
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace( );
            }
        }
    }

    
    public static Properties getProperties (String confFileName)
    {
        // Never returns null. A missing or unreadable file yields an empty Properties object.
        Properties props = new Properties();
        FileInputStream fis = null;
                
        try
        {
           if(new File(confFileName).exists())
           {
               fis = new FileInputStream(confFileName);
               props.load(fis);
               fis.close();
           }
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception: " + ex);
        }
        finally
        {
            try
            {
                if(fis != null) 
                {
                    fis.close();
                }
            }
            catch ( Exception ex )
            {
                ex.printStackTrace( );
            }
        }
        return props;
    }
    
    public static String getProductURL(String productName,Boolean... useLocalHost) throws Exception
    {
        String productUrl=null;
        String urlLocation = System.getProperty("server.home")+File.separator+"conf"+File.separator+"product_detail.conf";
        try
        {
            Properties props = getProperties(urlLocation);
            // Only the first call reads DISPLAY_NAME; later calls keep that cached value.
            if(productDisplayName==null)
            {
                productDisplayName=props.getProperty("DISPLAY_NAME");
            }
            
            if(!productName.equals(productDisplayName))
            {
                // Any other product name is looked up through RegistryUtil, and that install's
                // product_detail.conf is read instead.
                String location=RegistryUtil.getInstalledLocation(productName);
                 urlLocation = location.trim()+File.separator+"conf"+File.separator+"product_detail.conf";
                 props = getProperties(urlLocation);
            }
            
            if(props.getProperty("PROTOCOL")!=null)
            {
                String host = useLocalHost.length>0 && useLocalHost[0]?"localhost":props.getProperty("HOST");
                productUrl = props.getProperty("PROTOCOL")+"://"+host+":"+props.getProperty("PORT");                
                String contextPathName = props.getProperty("CONTEXT");
                if(contextPathName!=null && !contextPathName.equals("")){
                    // A CONTEXT such as "/app" is appended as it is, while "app" first gets a
                    // slash.
                    if(!contextPathName.startsWith("/")) 
                        productUrl = productUrl.concat("/");
                    productUrl = productUrl.concat(contextPathName);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return productUrl;
    }
    
    public static String getProductDisplayName()
    {
           return productDisplayName;
    }
    
    public static String getProductDetails(String key)
    {
        return getProductDetails(key, null);
    }

    /**
     * A null confFileName means the server home's product_detail.conf. The result is null when the
     * file or the key is absent.
     */
    public static String getProductDetails(String key, String confFileName)
    {
        if(confFileName == null)
        {
            confFileName = System.getProperty("server.home")+File.separator+"conf"+File.separator+"product_detail.conf";
        }
        
        if(new File(confFileName).exists()) 
        {
            Properties props = StartupUtil.getProperties(confFileName);
            if(props.getProperty(key)!=null) 
            {
                return props.getProperty(key);
            }
        }
        return null;
    }
    
    /**
     * True until the product has been started once: the start marks INIT_STARTUP_FINISHED in
     * product_detail.conf, and the launcher leaves bin/product.lock behind.
     */
    public static boolean isFirstTimeStartup()
    {
        // parseBoolean is true only for "true" in any case. An absent key gives null and so false,
        // and the lock file check decides.
        if(Boolean.parseBoolean(getProductDetails("INIT_STARTUP_FINISHED")))
        {
            return false;
        }
        // The two-argument File constructor resolves the lock path under server.home.
        return !new File(System.getProperty("server.home"), "bin" + File.separator + "product.lock").exists();
    }

    public static void setProductDetails (String key, String value)
    {
        String homeDir = System.getProperty("server.home");
        String confFileName = homeDir + File.separator + "conf" + File.separator + "product_detail.conf";
        // This is a read-modify-write of one key. storeProperties reads the file again and merges,
        // so the other keys survive.
        Properties props = getProperties(confFileName);
        
        // Properties.setProperty throws NullPointerException for a null value.
        props.setProperty(key, value);
        storeProperties(props, confFileName);
    }

    /**
     * Adds the tag name to the PARENT_PRODUCT list (a JSON array of tag names) of
     * product_detail.conf, which the tray icon reads; a tag already listed is not added again.
     */
    public static void addParentProduct (String tagName)
    {
        org.json.JSONArray parentProducts = getParentProducts();
        for (int i = 0; i < parentProducts.length(); i++)
        {
            // The match ignores case, so with ["ABC"] already stored, adding "abc" writes nothing.
            if (tagName.equalsIgnoreCase(parentProducts.optString(i)))
            {
                return;
            }
        }
        // put appends at the end, so tags keep the order in which they were added.
        parentProducts.put(tagName);
        setProductDetails("PARENT_PRODUCT", parentProducts.toString());
    }

    /** Removes the tag name from the PARENT_PRODUCT list of product_detail.conf. */
    public static void removeParentProduct (String tagName)
    {
        org.json.JSONArray parentProducts = getParentProducts();
        org.json.JSONArray remaining = new org.json.JSONArray();
        for (int i = 0; i < parentProducts.length(); i++)
        {
            if (!parentProducts.optString(i).equalsIgnoreCase(tagName))
            {
                // opt copies the original element, so kept entries are not turned into strings.
                remaining.put(parentProducts.opt(i));
            }
        }
        // The file is rewritten only when at least one entry matched and was dropped.
        if (remaining.length() != parentProducts.length())
        {
            setProductDetails("PARENT_PRODUCT", remaining.toString());
        }
    }

    private static org.json.JSONArray getParentProducts ()
    {
        String parentProducts = getProductDetails("PARENT_PRODUCT");
        // A missing or blank value gives an empty array. Malformed JSON makes the JSONArray
        // constructor throw, and that exception reaches the caller uncaught.
        return parentProducts == null || parentProducts.trim().isEmpty() ? new org.json.JSONArray() : new org.json.JSONArray(parentProducts);
    }

    /** Removes the key from product_detail.conf; the other entries stay as they are. */
    public static void removeProductDetails (String key)
    {
        String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_detail.conf";
        if(!new File(confFileName).exists())
        {
            return;
        }
        Properties props = getProperties(confFileName);
        // remove returns the old value, so null means the key was absent, and the file is left
        // untouched.
        if(props.remove(key) == null)
        {
            return;
        }
        // Writes back the loaded entries directly, without the merge step of storeProperties.
        try (FileOutputStream fos = new FileOutputStream(confFileName))
        {
            props.store(fos, null);
        }
        catch (Exception ex)
        {
            logger.log(Level.WARNING, "Caught exception: " + ex);
        }
    }

    public static boolean isWindows(){
        // A missing os.name property becomes the empty string, which gives false.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static boolean isRunningAsService(String homeDir){
          try
          {
			  String line = null;
			  Process startUpModequery = null;

			  // A null homeDir falls back to "..", resolved against the working directory.
			  if(homeDir == null){
					homeDir="..";
			  }
			  String wrapperConf = homeDir+File.separator+"conf"+File.separator+"wrapper.conf";
			  Properties props = StartupUtil.getProperties(wrapperConf);
			  // The service name comes from wrapper.ntservice.name in wrapper.conf.
			  String productName = props.getProperty("wrapper.ntservice.name");
			  startUpModequery = Runtime.getRuntime().exec("sc query \""+productName+"\"");

			  BufferedReader in = new BufferedReader(new InputStreamReader(startUpModequery.getInputStream()));

			  while ((line = in.readLine()) != null)
			  {
				  // Any output line of sc query that contains "RUNNING" counts as running. When sc
				  // cannot be run, the exception is printed and the result is false.
				  if(line.contains("RUNNING"))
				  {
					  return true;
				  }
			  }
		  	}
		  	catch (Exception e)
		  	{
				e.printStackTrace();
		  	}
          return false;
    }
    
    /**
     * Both paths are relative to the working directory through "..", not to server.home.
     */
    public static final String HA_FOS = ".." + File.separator + "conf" + File.separator + "fos.conf";
    public static final String HA_MSSP = ".." + File.separator + "conf" + File.separator + "Persistence" + File.separator + "module-startstop-processors.xml";
    public static boolean isHAEnabled() {
    	// HA is judged only by whether module-startstop-processors.xml exists; fos.conf plays no
    	// part here.
    	File mssp = new File(HA_MSSP);
    	return mssp.exists();
    }
    
    /**
     * SSL is on when server.xml holds an SSL connector with a port.
     */
    public static boolean isSSLEnabled() {
    	return ServerHandler.getSSLPort() > 0;
    }

    public static String getPublicIp() {
    	// Stays "localhost" when fos.conf is absent. When the file exists but lacks
    	// publicIP.ipaddr, getProperty gives null.
    	String publicIp = "localhost";
    	FileInputStream fosFileStream = null;
    	try {
	    	File fosFile = new File(HA_FOS);
	    	if (fosFile.exists()) {
	    		Properties fosConf = new Properties();
	    		fosFileStream = new FileInputStream(new File(HA_FOS));
	    		fosConf.load(fosFileStream);
	    		publicIp = fosConf.getProperty("publicIP.ipaddr");
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		if(fosFileStream != null) {
    			try {
    				fosFileStream.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return publicIp;
    }
    
    public static String getDefaultProductURL(String urlStr) {
        try {

            String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "default_product.conf";
            File defaultProduct = new File(confFileName);
            if (defaultProduct.exists()) {
                Properties props = getProperties(confFileName);
                if (props != null && props.getProperty("default.product.tagname") != null) {
                    String defaultProductTagName = props.getProperty("default.product.tagname");
                    logger.log(Level.INFO, "[StartupUtil] default.product.tagname = " + defaultProductTagName);
                    String hostName = props.getProperty("default.product.host");
                    // "localhost" matches in any case and is swapped for the local host name as
                    // InetAddress reports it.
                    if ("localhost".equalsIgnoreCase(hostName)) {
                        hostName = InetAddress.getLocalHost().getHostName();
                    }
                    urlStr = props.getProperty("default.product.protocol") + "://" + hostName + ":" + props.getProperty("default.product.port");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlStr;
    }

    public static void deleteDefaultProductConf(){
        String confFileName = System.getProperty("server.home") + File.separator + "conf" + File.separator + "default_product.conf";
        File defaultProduct = new File(confFileName);
        if (defaultProduct.exists()) {
            // The boolean result of delete is not checked, so a failed delete goes unnoticed.
            defaultProduct.delete();
        }
    }
}

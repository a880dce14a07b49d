/*
 * Static helpers locate and configure the local Elasticsearch installation that the product runs.
 * They pick its folder and properties file according to whether the product is bundled, and read
 * paths and tuning values from elasticsearch.yml, the properties file and the template XML. They
 * also store changed settings, share the snapshot folder on Windows through net and Icacls
 * commands, and read or update product and node rows through the persistence layer. Most state
 * sits in static fields that class initialisation fills in textual order, so each field sees only
 * the fields above it. reloadVariables recomputes the main path fields after the bundled flag or
 * the folders change.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.agent.installation.CreateProcessHandler;
import com.calvodex.ads.fw.agent.installation.ProcessResponse;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.notifications.ESSharedStorageNotification;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Initialisation runs top to bottom. The bundled flag, the properties file path, the properties
 * and the common-ES flag are set first, and the static block then recomputes them; only after that
 * are esFolderPath and the paths built on it assigned. systemOS is assigned after most of these,
 * so getIsWindows returns false for any call made during the earlier steps.
 */
public class ESUtils {

    public static final long DEFAULT_GREENSTATUS_TIMEOUT = 30000L;

    private static final Logger LOGGER = Logger.getLogger("ESLogger");
    
    /**
     * Returns the path last chosen by fetchESPropertyFilePath. Class initialisation assigns it
     * twice and reloadVariables assigns it again.
     */
    public static String getESPropertiesFilePath() {
		return esPropertiesFilePath;
	}

	/**
	 * The template location comes from the "template.path" entry of ESStarter's properties, not
	 * from this class's esProperties field.
	 */
	public static String getAttributeFromTemplate(String attributeName) {
    	return getAttributeFromTemplate(attributeName, ESStarter.getESProperties().getProperty("template.path"));
	}

	/**
	 * Returns null when the file is missing or unparsable, or when it has no nodeDetails element,
	 * because item(0) is then null and the cast element dereference throws into the catch. When
	 * the element exists but lacks the attribute, DOM getAttribute returns an empty string rather
	 * than null.
	 */
	public static String getAttributeFromTemplate(String attributeName, String filePath) {
		
		try {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			File portFile = new File(filePath);
            Document document = factory.newDocumentBuilder().parse(portFile);
            Element root = document.getDocumentElement();

            // Only the first nodeDetails element is read; any later ones are ignored.
            Element nodeAttributes=(Element)(root.getElementsByTagName("nodeDetails").item(0));
            String attribute=nodeAttributes.getAttribute(attributeName);
            return attribute;

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// builds a factory that does not resolve external entities
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Each setFeature call can throw if the parser does not support the feature. The catch
			// logs at FINE and the factory is still returned, with entity-reference expansion
			// turned off below.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			LOGGER.log(Level.FINE, "Unable to disable external entities", e);
		}
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * Must be set before this class loads, because every folder and file path derived below begins
	 * with it.
	 */
	public static final String PRODUCT_FOLDER_PATH = System.getProperty("server.home");
    
    /**
     * Lists the Elasticsearch folders, read by fetchESPropertyFilePath
     */
    
	private static final String ADS_ES_FOLDERS_PROPERTIES = PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "ADSESFolders.properties";
    
    /**
     * Static fields initialise in textual order, so useCommonES is still false here; isBundled is
     * computed again once useCommonES is loaded below.
     */
    public static Boolean isBundled = isBundled();
    
    /**
     * At this point isBundled has just been computed as false, so this first value points into the
     * unbundled folder. The static block recomputes it once useCommonES is known.
     */
    private static String esPropertiesFilePath = fetchESPropertyFilePath();
    
    private static Properties esProperties = loadProperties(getESPropertiesFilePath());
    
    /**
     * Read from the properties loaded above; the bundled flag and the properties depending on it
     * are then loaded again, before the folder paths below are built.
     */
    private static boolean useCommonES = loadShouldUseCommonES();
    
    static {
        // Now that useCommonES holds its loaded value, isBundled can become true, and the
        // properties file path and the properties are chosen again to match. The two ESFileUtils
        // reloads run last, after the path is final.
        isBundled = isBundled();
        esPropertiesFilePath = fetchESPropertyFilePath();
        esProperties = loadProperties(getESPropertiesFilePath());
        ESFileUtils.reloadESProperties();
        ESFileUtils.reloadESYmlMap();
    }
    
	/**
	 * This field is private and is assigned only during class initialisation; reloadVariables and
	 * savePropertiesToFile do not reassign it. loadProperties never returns null, so a missing
	 * file yields an empty Properties object.
	 */
	public static Properties getESProperties() {
    	return esProperties;
    }

    /**
     * Returns whether the ES module is common to all products
     */
    
    public static boolean shouldUseCommonES() {
		return useCommonES;
	}

	/**
	 * Only the flag changes here. isBundled and the paths derived from it keep their old values
	 * until reloadVariables runs.
	 */
	public static void setShouldUseCommonES(boolean useCommonES) {
		LOGGER.info("Setting ShouldUseCommonES to" + useCommonES);
		ESUtils.useCommonES = useCommonES;
	}

	/**
	 * Passes true as the fallback to ESFileUtils, so the common-ES mode is the one taken when
	 * "node.use.common_es" is not configured.
	 */
	public static boolean loadShouldUseCommonES(){
    	
    	boolean value = ESFileUtils.getESProperty("node.use.common_es", Boolean.class, true);
    	
    	if(value){    		
			LOGGER.info("UseCommonES as true");
    		return true;
    	}
    	else {
			LOGGER.info("UseCommonES as false");
    		return false;
    	}
    }
    
    /**
     * When common ES is off, this answers false without touching the database. Otherwise it first
     * makes sure the IS_BUNDLED flags from Bundled.xml have been stored, then looks up the flag
     * for the current product.
     */
    public static Boolean isBundled(){
    	if(!shouldUseCommonES()){
    		LOGGER.info("ESUtils.shouldUseCommonES is false. Returning false for isBundled");
    		return false;
    	}
    	loadBundledProductDetails();
    	return isBundled(CommonUtil.getProductName());
    }
    
    /**
     * Boolean.valueOf is true only for "true" in any letter case. For example, "TRUE" gives true,
     * while "yes", any other text or a missing parameter all give false.
     */
    public static Boolean isBundled(String productName){
    	Long productId = CommonUtil.getProductId(productName);
        String value = CommonUtil.getProductParamValue(productId, "IS_BUNDLED");
        LOGGER.info("IS_BUNDLED for " + productName + " is " + value);
        if(value != null) {
        	return Boolean.valueOf(value);
        }else {
        	return false;
        }    	
    }
    
    /**
     * A HashMap, including subclasses such as LinkedHashMap, receives key→val. A HashSet receives
     * only key, and val is ignored. Any other type, or null, leaves the object untouched and
     * returns null.
     */
    public static Object getObject(Object object, Object key, Object val){
        if(object instanceof HashMap){
            ((HashMap) object).put(key, val);
            return object;
        }else if(object instanceof HashSet){
            ((HashSet) object).add(key);
            return object;
        }
        return null;
    }

    /**
     * When the parent is local, the snapshot path itself is stored as the shared location and
     * returned. Otherwise a stored non-empty shared location is reused, and only when none exists
     * is a Windows share created and its UNC path stored. A failed save is only printed; the path
     * is still returned either way.
     */
    public static String getSharedRepoPath(Boolean isParentLocalhost) {
        if(isParentLocalhost){
            LOGGER.info("Since Parent is localhost, sending the absolute patch " + getSnapShotPath());
            try {
                savePropertiesToFile(getESPropertiesFilePath(), "node.repo.sharedlocation", getSnapShotPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return getSnapShotPath();
        }else{
            // Reloading first makes getESPropertiesFilePath and the folder fields match the
            // current bundled state before the stored location is read.
            reloadVariables();
            String sharedLocation=getESProperty("node.repo.sharedlocation");
            LOGGER.info("sharedLocation response :"+sharedLocation);
            if(sharedLocation != null && !sharedLocation.equalsIgnoreCase("")) {
                LOGGER.info("returning  :"+sharedLocation);
                return sharedLocation;
            }
            // This account is passed both to net share as the grantee and to Icacls as the user
            // given full control.
            String account="everyone";
            sharedLocation=getSharedFolder(getSnapShotPath(), account);
            try {
                savePropertiesToFile(getESPropertiesFilePath(), "node.repo.sharedlocation", sharedLocation);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sharedLocation;

        }
    }

    public static String getSharedRepoPath() {
        return getSharedRepoPath(false);
    }

    /**
     * Runs three commands in order: enable the guest account, share the folder, then grant file
     * permissions. The return value is built from the host name alone, so it comes back even if
     * every command failed. For example, host "srv01" gives \\srv01\snapshotShare.
     */
    private static String getSharedFolder(String snapShotPath, String accountTobeSharedWith) {

        try {
            /*
             * Command to be executed in windows: net user guest /active:yes
             * note: "/active:yes" needs yes/no
             * */
            String response = enableGuestAccess(snapShotPath);
            LOGGER.info("enableGuestAccess response :"+response);
            /*
             * Command: net share snapshotShare="<folder>" /GRANT:<account>,FULL
             */
            response = shareSnapshotFolder(snapShotPath, accountTobeSharedWith);
            // An existing share of the same name is deleted and created again, so the current
            // folder and account take effect. If the share command threw, the response is null,
            // this call throws, and the catch skips the grant step.
            if(response.contains("The name has already been shared")){
                response = removeSharePermissions("snapshotShare");
                LOGGER.info("response of removeSharePermissions with account: " +  response);
                response = shareSnapshotFolder(snapShotPath, accountTobeSharedWith);
            }
            LOGGER.info("shareSnapshotFolder response :"+response);

            /*
             * Command: Icacls "<folder>" /grant[:r] <account>:(OI)(CI)F /inheritance:e /T
             */
            response = grantPermissions(snapShotPath, accountTobeSharedWith);
            LOGGER.info("grantPermissions response :"+response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The UNC path has the form \\<local host name>\snapshotShare, matching the share name
        // used by the commands above.
        return "\\\\" + ESClusterUtil.getLocalHostName() + "\\" + "snapshotShare";
    }

    /**
     * to invoke windows sharing related command on snapShotLocation for given account name
     */
    private static String grantPermissions(String snapShotPath, String user) {
        // The folder path is wrapped in literal quote characters inside the argument itself.
        ArrayList<String> list = getCommandsToGrantPermissionForGuest(snapShotPath, user, "snapshotShare");
        return createAndRunProcess(list.toArray(new String[list.size()]));
    }

    /**
     * Off Windows the list is empty. For example, ("C:\repo", "snapshotShare", "everyone") yields
     * net share snapshotShare="C:\repo" /GRANT:everyone,FULL, with the quotes embedded in the
     * third argument.
     */
    public static ArrayList<String> getCommandsToShareFolder(String folderlocation, String shareName, String account) {
        ArrayList<String> list = new ArrayList<>();
        String quotes = "\"";
        if (getIsWindows()) {
            list.add("net");
            list.add("share");
            list.add(shareName + "=" + quotes + folderlocation + quotes);
            list.add("/GRANT:" + account + ",FULL");
        }
        return list;
    }

    /**
     * Builds the fixed command net user guest /active:yes on Windows, and an empty list on any
     * other system.
     */
    public static ArrayList<String> getCommandsToEnableGuestAccess(String folderlocation, String shareName) {
        ArrayList<String> list = new ArrayList<>();
        if (getIsWindows()) {
            list.add("net");
            list.add("user");
            list.add("guest");
            list.add("/active:yes");
        }
        return list;
    }

    /**
     * With Icacls, (OI)(CI)F gives the user full control inherited by both files and subfolders,
     * /inheritance:e enables inheritance, and /T applies the change to existing contents. For
     * example, user "everyone" on "C:\repo" yields Icacls "C:\repo" /grant[:r] everyone:(OI)(CI)F
     * /inheritance:e /T.
     */
    public static ArrayList<String> getCommandsToGrantPermissionForGuest(String folderlocation, String user, String shareName) {
        ArrayList<String> list = new ArrayList<>();
        String quotes = "\"";
        if (getIsWindows()) {
            list.add("Icacls");
            list.add(quotes + folderlocation + quotes);
            list.add("/grant[:r]");
            list.add(user + ":(OI)(CI)F");
            list.add("/inheritance:e");
            list.add("/T");
        }
        return list;
    }

    /**
     * The folder is created first so that the share command has an existing folder to point at. A
     * failure while creating it is only logged, and the share is still attempted.
     */
    private static String shareSnapshotFolder(String snapShotPath, String account) {
        try {
            File folder = new File(snapShotPath);
            if (!folder.exists()) {
                folder.mkdirs();
                folder.mkdir();
            }
        } catch (Exception e) {
            LOGGER.info("Exception while checking for repo folder location " + e.getMessage());
        }
        ArrayList<String> list = getCommandsToShareFolder(snapShotPath, "snapshotShare", account);
        return createAndRunProcess(list.toArray(new String[list.size()]));
    }

    /**
     * The /Y flag answers the confirmation prompt that net share /DELETE can raise, so the command
     * does not wait for input.
     */
    public static String removeSharePermissions(String shareName){
        ArrayList<String> list = getCommandsToRemoveShare(shareName);
        String response = createAndRunProcess(list.toArray(new String[list.size()]));
        LOGGER.info("response for removing shared location " +response);
        return response;
    }

    /**
     * Returns the ProcessResponse text, or null if building or running the process throws. Callers
     * that call methods on the result need that null case in mind.
     */
    private static String createAndRunProcess(String[] cmd) {
        try {
            CreateProcessHandler process = new CreateProcessHandler(cmd);
            ProcessResponse response = process.execute();
            return response.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * to invoke windows sharing related command on snapShotLocation
     */
    private static String enableGuestAccess(String snapShotPath) {
        ArrayList<String> list = getCommandsToEnableGuestAccess(snapShotPath, "snapshotShare");
        return createAndRunProcess(list.toArray(new String[list.size()]));
    }

    /**
     * For example, "snapshotShare" yields net share snapshotShare /Y /DELETE on Windows, and an
     * empty list elsewhere.
     */
    public static ArrayList<String> getCommandsToRemoveShare(String shareName) {
        ArrayList<String> list = new ArrayList<>();
        if (getIsWindows()) {
            list.add("net");
            list.add("share");
            list.add(shareName);
            list.add("/Y");
            list.add("/DELETE");
        }
        return list;
    }


	/**
	 *
	 * @param location : elasticsearch folder path
	 * @param setting : elasticsearch.yml setting to read
	 * @return String : canonical path of the setting
	 */
	public static String getProductSpecificEsPath(String location, String setting) throws Exception {
		// Only the folder's existence is checked here, not the yml file's. A setting missing from
		// the yml makes get return null, and the resulting NullPointerException is not an
		// IOException, so it reaches the caller unwrapped.
		try {
			String fileLocation = location + File.separator + "config" + File.separator + "elasticsearch.yml";
			if(!new File(location).exists()) throw new Exception("File not found");
			Map<String, Object> yamlProps = readYamlFile(fileLocation);
			String repoPath = yamlProps.get(setting).toString();
			// The value is stripped of brackets and both slash kinds become the platform
			// separator; the separator is escaped because a backslash is special in replacement
			// strings. Only the first comma-separated entry is kept. For example, on Windows
			// "[D:/es/repo,E:/r2]" becomes "D:\es\repo".
			repoPath = repoPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\" + File.separator).replaceAll("\\/", "\\" + File.separator);
			repoPath = repoPath.split(",")[0];

			try{
				// A value written as ./../../ES/repo (or .../data) is taken relative to the config
				// folder. For example, location C:\P\elasticsearch gives
				// C:\P\elasticsearch\config\.\..\..\ES\repo, which is canonical C:\P\ES\repo. Any
				// other value is resolved against the working directory when relative.
				if(repoPath.contains( "." + File.separator + ".." + File.separator + ".." + File.separator + "ES" + File.separator + (setting.contains("repo")?"repo" : "data"))){
					repoPath = new File(location + File.separator + "config" + File.separator + repoPath).getCanonicalPath();
				}else{
					repoPath = new File(repoPath).getCanonicalPath();
				}
			}
			catch (Exception ex){
				//falls back to resolving the path as given
				repoPath = new File(repoPath).getCanonicalPath();
			}
			LOGGER.info("canonicalrepoPath:" + repoPath);
			return repoPath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached only when the fallback canonicalisation also threw an IOException.
		throw new Exception("Repo Path not set");
	}
	
	public static boolean getIsWindows(){
		// systemOS is null until its own initialiser runs, late in class initialisation; until
		// then this check answers false instead of throwing.
		return systemOS != null && systemOS.contains("WINDOWS");
	}
	
	/**
	 * Runs "id -u", joins every output line, and reports root only when the result is exactly "0".
	 * If the command cannot start, for example where no id program exists, the output stays empty
	 * and the answer is false.
	 */
	public static boolean getIsRootUser() {
		String command = "id -u";
		String outputStream = "";
		
		try {
			Process proc = Runtime.getRuntime().exec(command);
			InputStream inputStream = proc.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			String line= null;
			
			while((line = reader.readLine()) != null){
				outputStream += line;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(outputStream.equalsIgnoreCase("0")){
			LOGGER.info("Current user is root user");
			return true;
		}
		LOGGER.info("Current user is a non root user");
		return false;
	}


    /**
     * Bundled products use bundled.espath, or else elasticsearch/ES. Unbundled products try
     * espath, then unbundled.espath, then plain elasticsearch. For example, server.home /opt/p,
     * unbundled, with espath unset and unbundled.espath "es7", gives /opt/p/es7. The values are
     * read through ESFileUtils, not through this class's esProperties field.
     */
    public static String getESFolderPath() {
        String path;
        Properties esProperties = ESFileUtils.getESProperties();

        if (isBundled) {
            if (esProperties.getProperty("bundled.espath") != null) {
                path = PRODUCT_FOLDER_PATH + File.separator + esProperties.getProperty("bundled.espath");
            } else {
                path = PRODUCT_FOLDER_PATH + File.separator + "elasticsearch" + File.separator + "ES";
            }
        } else {
            if (esProperties.getProperty("espath") != null) {
                path = PRODUCT_FOLDER_PATH + File.separator + esProperties.getProperty("espath");
            } else if (esProperties.getProperty("unbundled.espath") != null) {
                path = PRODUCT_FOLDER_PATH + File.separator + esProperties.getProperty("unbundled.espath");
            } else {
                path = PRODUCT_FOLDER_PATH + File.separator + "elasticsearch";
            }
        }

        LOGGER.info("Elasticsearch folder path : " + path);
        return path;
    }

    

    /**
     * Never returns null. A missing or unreadable file is logged and yields empty properties, so
     * every lookup on the result then returns null.
     */
    public static Properties loadProperties(String fileName) {
        Properties properties = new Properties();
        File file = new File(fileName);
        try {
            properties.load(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            LOGGER.info("Load Properties : File not found - " + fileName);
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, "", ex);
        }

        return properties;
    }

    private static Map<String, Object> readYamlFile(String filePath) {
        return ESFileUtils.getYMLMapFromFile(filePath);
    }

    /**
     * Resolves against esConfigPath, so it must not run before that field is assigned; the
     * esRepoPath initialiser below is placed after it.
     */
    public static String getProductSpecificEsRepoPath() {
        return getProductSpecificEsRepoPath(esConfigPath + File.separator + "elasticsearch.yml");
    }
    /**
     *
     * @param location : path of elasticsearch.yml
     * @return String : updated repo path
     */
    public static String getProductSpecificEsRepoPath(String location) {
        // Surrounding quotes are removed first, then brackets are stripped, separators are
        // normalised and the first entry is kept. An absolute value is canonicalised as is, and a
        // relative one is taken from esConfigPath. For example, config /opt/p/elasticsearch/config
        // with "../repo" gives /opt/p/elasticsearch/repo. A missing key returns null.
        Map<String, Object> yamlProps = readYamlFile(location);
        Object repoValue = yamlProps.get("path.repo");
        String repoPath = repoValue != null ? repoValue.toString() : null;
        if(repoPath == null) {
            LOGGER.info("Repo path not mentioned. ");
            return null;
        }
        if(repoPath.startsWith("\"") && repoPath.endsWith("\"")) {
			repoPath = repoPath.substring(1, repoPath.length()-1);
		}
        
        repoPath=repoPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\"+ File.separator).replaceAll("\\/", "\\"+ File.separator);
        repoPath=repoPath.split(",")[0];
        LOGGER.info("repoPath:"+repoPath);
        try {

			if(new File(repoPath).isAbsolute()){
				repoPath = new File(repoPath).getCanonicalPath();
	            LOGGER.info("repoPath canonical:"+ repoPath);
			}
			else{
				//relative paths are resolved against the config folder
				repoPath = new File(esConfigPath+ File.separator +repoPath).getCanonicalPath();
	            LOGGER.info("else repoPath canonical:"+ repoPath +" ,esconfigPath"+esConfigPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If resolving against the config folder failed, the raw value is canonicalised
			// against the working directory. If that also fails, the product's database-derived
			// location is used, which can itself be null.
			try{
				repoPath = new File(repoPath).getCanonicalPath();
	            LOGGER.info("Canonical Repo Path:" + repoPath);
			}
			catch(java.io.IOException ex){
				LOGGER.info("Canonical Repo Path not found :" + repoPath);
                //repo path not configured correctly. using default path.
                repoPath = getProductBasedESLocation(CommonUtil.getProductName());
			}
		}
        return repoPath;
    }

    /**
     * Every comma-separated entry is kept, unlike the repo and logs lookups, which keep only the
     * first. Quotes are removed per entry. An entry that cannot be canonicalised is added as
     * written rather than dropped. A missing key returns null instead of an empty list.
     */
    public static ArrayList<String> getESDataPath() {
        ArrayList<String> dataPathResponse = new ArrayList<>();
        Map<String, Object> yamlProps = readYamlFile(esConfigPath + File.separator + "elasticsearch.yml");
        Object dataValue = yamlProps.get("path.data");
        String dataPath = dataValue != null ? dataValue.toString() : null;
        if (dataPath == null) {
            LOGGER.info("Data path not mentioned. ");
            return null;
        }
        LOGGER.info("path.data :" + dataPath);

        dataPath = dataPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\" + File.separator).replaceAll("\\/", "\\" + File.separator);
        String[] dataPaths = dataPath.split(",");
        for (int i = 0; i < dataPaths.length; i++) {
            dataPath = dataPaths[i];
            dataPath = dataPaths[i].replaceAll("\"", "");
            LOGGER.info("dataPath " + i + ":" + dataPath);
            //get abs path
            String esPath;
            // Relative entries resolve against esConfigPath. For example, "data" under
            // /opt/p/elasticsearch/config becomes /opt/p/elasticsearch/config/data.
            try {
                if (new File(dataPath).isAbsolute()) {
                    esPath = new File(dataPath).getCanonicalPath();
                } else {
                    esPath = new File(esConfigPath + File.separator + dataPath).getCanonicalPath();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Error while fetching ES Data path :  ", e);
                esPath = dataPath;
            }
            LOGGER.info("canonicalESPath " + i + " : " + esPath);
            dataPathResponse.add(esPath);
        }
        LOGGER.fine("ES Data Path : " + dataPathResponse);
        return dataPathResponse;
    }

    /**
     * Follows the same cleaning and resolution steps as the repo path. The difference is that a
     * canonicalisation failure here returns null instead of falling back.
     */
    public static String getESLogsPath() {
        String logsPath;
        Map<String, Object> yamlProps = readYamlFile(esConfigPath + File.separator + "elasticsearch.yml");
        Object logsValue = yamlProps.get("path.logs");
        logsPath = logsValue != null ? logsValue.toString() : null;
        if (logsPath == null) {
            LOGGER.info("Logs Path not found ");
            return null;
        }
        if (logsPath.startsWith("\"") && logsPath.endsWith("\"")) {
            logsPath = logsPath.substring(1, logsPath.length() - 1);
        }
        logsPath = logsPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\" + File.separator).replaceAll("\\/", "\\" + File.separator);
        logsPath = logsPath.split(",")[0];
        LOGGER.info("logs path:" + logsPath);
        //get abs path
        try {
            if (new File(logsPath).isAbsolute()) {
                logsPath = new File(logsPath).getCanonicalPath();
            } else {
                logsPath = new File(esConfigPath + File.separator + logsPath).getCanonicalPath();
            }
            return logsPath;
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Error while fetching logs path : ", e);
        }
        return null;
    }

    /**
     * Looks up the product by PRODUCT_NAME and builds the path from the first row only. For
     * example, server.home /opt/p, DISPLAY_NAME "Other" and no unbundled.espath give
     * /opt/p/../Other/elasticsearch. No row, or a failed query, returns null.
     */
    public static String getProductBasedESLocation(String productName) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL));
        try {
            DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);
            Iterator itr = dataObj.getRows("ADSProducts");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                return ESUtils.PRODUCT_FOLDER_PATH + File.separator + ".." + File.separator + row.get("DISPLAY_NAME") + File.separator + (esProperties.getProperty("unbundled.espath") != null ? esProperties.getProperty("unbundled.espath") : "elasticsearch");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Unable to getProductBasedESLocation :  ", e);
        }
        return null;
    }

    public static String getESProperty(String property) {
        return ESFileUtils.getESProperty(property);
    }
    
    /**
     * Assigned after the static block, so it sees the final isBundled value. reloadVariables
     * reassigns it later, but startupLockFile, elasticsearchYMLFilePath, the wrapper, action and
     * prerequisite paths keep the folder from class initialisation.
     */
    public static String esFolderPath = getESFolderPath();
    
    public static String startupLockFile = ESUtils.esFolderPath + File.separator + "temp" + File.separator + "startup.lock";
    
    public static String elasticsearchYMLFilePath = ESUtils.esFolderPath+ File.separator + "config" + File.separator + "elasticsearch.yml";
    public static String esConfigPath = ESUtils.esFolderPath + File.separator + "config";
    
    /**
     * Computed once during initialisation and returned by getRepoPath; reloadVariables does not
     * recompute it.
     */
    private static String esRepoPath = getProductSpecificEsRepoPath();
    
    public static String esActionFile = ESUtils.esFolderPath+ File.separator + "bin" + File.separator + "elasticsearch";
    
    public static String getRepoPath() {
        return esRepoPath;
    }

    /**
     * The server check runs on every non-retryable exception, which refreshes the client and may
     * start the node before this method returns false.
     */
    public static boolean isRetryableException(Exception e) {

        boolean isRetry = isRetryableException(e, 0);
        if(!isRetry){
            checkElasticsearchServer();
        }
        return isRetry;
    }
    /**
     * Checks the exception and at most three causes below it (levels 0 to 3), matching "timeout"
     * or "Timeout" in the message. For example, a cause message "Connection timeout" at level 1
     * gives true, while "TIMEOUT" or a match at level 4 gives false.
     */
    private static boolean isRetryableException(Throwable exception, int level) {
        if(level > 3) {
            return false;
        }
        else if(exception.getMessage() == null || !(exception.getMessage().contains("timeout") || exception.getMessage().contains("Timeout"))) {
            if(exception.getCause() != null) {
                return isRetryableException(exception.getCause(), level+1);
            }
            else {
                return false;
            }
        }
        return true;
    }
    
    public static String getMasterNodeName() {
    	// masterNodeName is private and is assigned only by its initialiser, so this always
    	// returns the local node name captured at class load.
    	return masterNodeName;
    }
    
    /**
     * Each value falls back to its default only when the key is absent. A non-numeric value throws
     * NumberFormatException during class initialisation, which makes the class fail to load.
     */
    public static int timeoutInSeconds=getESProperty("connection.timeout_in_sec") != null ? Integer.parseInt(getESProperty("connection.timeout_in_sec")):30;
    public static int bulkIndexBuffer=getESProperty("bulkindex.buffer") != null ? Integer.parseInt(getESProperty("bulkindex.buffer")):20000;
    public static long bulkIndexSize=getESProperty("bulkindex.size") != null ? Long.parseLong(getESProperty("bulkindex.size")):64;
    public static int bulkIndexConcurrentRequests=getESProperty("bulkindex.concurrent_requests") != null ? Integer.parseInt(getESProperty("bulkindex.concurrent_requests")): Runtime.getRuntime().availableProcessors();
    public static long bulkIndexFlushInterval=getESProperty("bulkindex.flush_interval") != null ? Long.parseLong(getESProperty("bulkindex.flush_interval")):30;
    public static long bulkIndexBackoffDelay=getESProperty("bulkindex.backoff_delay") != null ? Long.parseLong(getESProperty("bulkindex.backoff_delay")):1;
    public static int bulkIndexBackOffRetry=getESProperty("bulkindex.backoff_retry") != null ? Integer.parseInt(getESProperty("bulkindex.backoff_retry")):3;

    /**
     * Minutes are turned into milliseconds; the default 3 gives 180000. The product is computed in
     * int arithmetic before widening to long, so values of 35792 minutes or more wrap around.
     */
    public static final long ES_SERVICE_WAITING = 1000*60*(getESProperty("service_start.waiting_in_mins") != null ? Integer.parseInt(getESProperty("service_start.waiting_in_mins")):3);

    public static final int RETRY_COUNT=getESProperty("operation.retry_count") != null ? Integer.parseInt(getESProperty("operation.retry_count")):3;

    private static int esWaterMarkLow=getESProperty("es.waterMarkLow") != null ? Integer.parseInt(getESProperty("es.waterMarkLow")):2;
    
    public static String esPidFile = ESUtils.esFolderPath+ File.separator + "bin" + File.separator + "elasticsearch-pid.txt";
    
    /**
     * Left null when the key is absent, so callers can tell an unset value apart from a configured
     * number.
     */
    public static Integer daysToMaintainArchiveHistory = getESProperty("elasticsearch.archive.days_to_maintain_archive_history")!=null? Integer.parseInt(getESProperty("elasticsearch.archive.days_to_maintain_archive_history")) : null;
    public static String sevenZipHomeDir = getESProperty("sevenzip.path") != null ? getESProperty("sevenzip.path") : ESUtils.PRODUCT_FOLDER_PATH + File.separator + "tools" + File.separator + "archiver";
    
    /**
     * Null until setSnapShotPath or loadSnapShotPath assigns it, and getSnapShotPath can then
     * return null.
     */
    private static String snapShotPath;

	public static final String DEFAULT_DATAINDEX_TYPE=getESProperty("index.default.type");
    private static String masterNodeName=ESClusterUtil.getLocalhostNodeName();
    public static final long INDEX_NAMES_REFRESH_TIME=300000;
    public static final long DEFAULT_SEARCH_CACHE_TTL=300000;
    
    /**
     * Upper-cased with Locale.ENGLISH so the "WINDOWS" match does not depend on locale-specific
     * case rules. For example, "Windows 10" becomes "WINDOWS 10".
     */
    private static String systemOS = System.getProperty("os.name").trim().toUpperCase(Locale.ENGLISH);

    private static boolean isWindows = systemOS.contains("WINDOWS");
    
    public static final String LOG_RECEIVER_KEY_EXTENDED_INDEX_PREFIX="$eip$";
    public static final String LOG_RECEIVER_KEY_INDEX_NAME="$in$";
    public static final String LOG_RECEIVER_KEY_INDEX_TYPE="$it$";
    public static final String LOG_RECEIVER_KEY_LOG_DATA_ID="$id$";
    public static final String TIME_FIELD_STRING="TIME";
    public static final String SEVERITY_FIELD_STRING="SEVERITY";
    public static final String HOSTID_FIELD_STRING="HOSTID";
    public static final String APPID_FIELD_STRING="APPID";
    public static final String INSTANCEID_FIELD_STRING="INSTANCEID";
    public static final String HOSTTYPE_FIELD_STRING="HOSTTYPE";
    public static final int DEFAULT_BULK_SEARCH_SIZE=5000;
    public static final String DEFAULT_TIME_FIELD_FORMAT_FOR_CLIENT="dd MMM yyyy, HH:mm:ss";
    public static final long SNAPSHOT_TIMEOUT=7200000;
    
    public static final String ES_DATA_UPDATED="updated";
    public static final String ES_DATA_NOCHANGE="noop";
    
    public static final Long UNARCHIVE_SUCCESS = 1L;
    public static final Long INDEX_UNAVAILABLE = 2L;
    public static final Long CANT_ACQUIRE_ARCHIVE_LOCK = 3L;
    public static final Long NOSPACE_AVAILABLE_FOR_UNARCHIVE = 4L;
    public static final Long UNNECESSARY_UNARCHIVE = 5L;
    
    public static final String DATA_POLLER_DYNAMIC_THREAD_COUNT = "DataPoller_MaxThread";
    public static final String DATA_POLLER_DYNAMIC_THREAD_TIMING = "DataPoller_DynamicTiming";

    /**
     * Reads http.port from elasticsearch.yml through ESFileUtils, passing 9200 as the fallback.
     */
    private static int getESHttpPort(){
        int port = 9200;
        return ESFileUtils.getESYmlValue("http.port", Integer.class, port);
    }

    public static String elasticsearchWrapperAnchorFile=ESUtils.esFolderPath+ File.separator + "temp" + File.separator + "eswrapper.anchor";
    
    /**
     * isWindows is already set here, because its initialiser appears earlier in the text.
     */
    public static String elasticsearchWrapperFile=ESUtils.esFolderPath+ File.separator + "bin" + File.separator + (ESUtils.isWindows ? "wrapper.exe" : "wrapper");
    
    public static String elasticsearchActionFile=ESUtils.esFolderPath+ File.separator + "bin" + File.separator + (ESUtils.isWindows ? "elasticsearch.bat" : "elasticsearch");
    public static final String DEFAULT_LOCALHOST_TCP_PORT ="9322";

    public static String setPreRequisitesStartES = ESUtils.esFolderPath +File.separator+ "bin" +File.separator+ "prerequisite.sh";
    
    public static boolean isWindowsOS(){
        return isWindows;
    }
    /**
     * Returns null when the file loads but lacks the key, and an empty string when the file cannot
     * be read, so callers see two different "missing" values.
     */
    public static String getPropertyValue(String filePath, String propertyName) {
        String value="";
        Properties prop = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(filePath);
            prop.load(input);
            value=prop.getProperty(propertyName);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "",ex);
        }finally{
            if(input!=null){
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "",e);
                }
            }

        }
        return value;
    }

    /**
     * Stored under node.http.local.port, the key that getHttpPort reads before it falls back to
     * the yml.
     */
    public static boolean saveHttpPortToFile(int httpPort){
        return savePropertiesToFile(getESPropertiesFilePath(), "node.http.local.port", String.valueOf(httpPort));
    }
    /**
     * Returns true in every case; a failed save shows only as a SEVERE log line, so the wrapper
     * methods that return this value cannot report failure.
     */
    public static boolean savePropertiesToFile(String filePath, String property, String value){
		
        try {
			ESFileUtils.saveAndReloadESProperties(filePath, property, value);
		} catch (Exception e) {
            LOGGER.severe("Exception while updating properties "+e.getMessage());
        }
        return true;
    }
	
	/**
	 * Overwrites the whole file. Properties.store writes a header comment and a timestamp, and
	 * does not keep the original comments or key order.
	 */
	public static void updateProperties(String filePath, Properties properties) {
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            properties.store(fos, "Properties file Updated");
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "", e);
        }
    }

	/**
	 * Prefers the port saved in the properties file, then the yml http.port, then 9200.
	 */
	public static int getHttpPort(){
	    return ESUtils.getESProperty("node.http.local.port")!=null? Integer.parseInt(ESUtils.getESProperty("node.http.local.port")) : getESHttpPort();
	}

    /**
     * Starts at class-load time, so a STOPPED error within the first minute after loading is still
     * reported as handled without a refresh. For example, an error 30 s after load gives 30000 ≤
     * 60000, so there is no refresh.
     */
    private static long lastInitializedTime = System.currentTimeMillis();
    private static final Object LOCK = new Object();

    /**
     * Reinitializes client connections on the first occurrence of elasticsearch I/O reactor stopped exception
     * Ignores further elasticsearch I/O reactor stopped exception if at least one reinitialization was done within
     * the last minute (60 * 1000ms)
     * @param exception the caught Java Exception
     * @return Whether the exception was due to elasticsearch I/O reactor stopped exception
     */
    public static boolean handleIOReactorStoppedException(Throwable exception) {
        if(exception != null && exception.getMessage() != null && exception.getMessage().contains("I/O reactor status: STOPPED")) {
            synchronized (LOCK) {
                // Checking and updating the time inside the lock means concurrent callers trigger
                // at most one refresh per minute; the others return true without refreshing.
                if (System.currentTimeMillis() - lastInitializedTime > 60 * 1000){
                    ESStarter.refreshClientConnection();
                    lastInitializedTime = System.currentTimeMillis();
                }
            }
            return true;
        }
    	return false;
    }

    // 2 GB is kept free as the disk watermark
    public static boolean isSpaceAvailable() {
        // Free space is measured on the partition holding the working directory.
        return new File("./").getFreeSpace() > 2147483648L;
    }

    /**
     * For example, with 5 GiB free and 2 GiB required, 5−2 = 3 GiB is more than 2, giving true.
     * With 3 GiB required, 3 is not more than 3, giving false.
     */
    public static boolean isSpaceAvailable(long requiredSpace) {
        long freeSpace = new File("./").getFreeSpace();
        long esWaterMark = 2147483648L;
        return freeSpace > esWaterMark && (freeSpace - esWaterMark) > requiredSpace;
    }

    /**
     * Each top-level key of the settings JSON is an index name. An index is returned when
     * settings.index.blocks.read_only_allow_delete is true, and org.json's optBoolean also accepts
     * the string "true". An entry lacking settings or index makes the chained call throw to the
     * caller.
     */
    public static List<String> getReadOnlyIndices(String... indices) throws Exception {
        List<String> blockedIndices = new ArrayList<>();

        JSONObject indexSettings = ESHandler.getIndexSettingsAsJSON(indices);

        Iterator it = indexSettings.keys();

        while(it.hasNext()){
            String key = (String) it.next();
            if(indexSettings.getJSONObject(key).optJSONObject("settings").optJSONObject("index").has("blocks") && indexSettings.getJSONObject(key)
                    .optJSONObject("settings").optJSONObject("index").optJSONObject("blocks").optBoolean("read_only_allow_delete")){
                blockedIndices.add(key);
            }
        }
        return blockedIndices;
    }

    /**
     * The criteria filter only on PARAM_NAME, so the first PARENT_APP_SEQNO row of any product is
     * returned. Returns null when no such row exists.
     */
    public static Object getParentProductSeqNumber() throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"),"PARENT_APP_SEQNO",QueryConstants.EQUAL);
		DataObject dobj = CommonUtil.getPersistence().get("ADSProductParams", crit);
		if(!dobj.isEmpty()) {
			return dobj.getFirstValue("ADSProductParams", "PARAM_VALUE");
		}
		return null;
	}
	/**
	 * A failed lookup also answers true, so the product is then treated as a child.
	 */
	public static boolean isChildProduct(){
		try {
			return (getParentProductSeqNumber()!=null);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return true;
	}

    public static void setSnapShotPath(String snapShotPath) {
        ESUtils.snapShotPath = snapShotPath;
    }
	
	public static String getSnapShotPath() {
		// Only a bundled product that is not a child considers the stored shared location, and
		// only when the access check passes. Every other case returns the field, which may be
		// null.
		if (isBundled && !ESUtils.isChildProduct()) {
			String sharedLocation = ESUtils.getESProperty("node.repo.sharedlocation");
			LOGGER.info("sharedLocation response :" + sharedLocation);
			if (ESSharedStorageNotification.checkSharedLocationAccess(sharedLocation)) {
				return sharedLocation;
			}
			return snapShotPath;
		}
		return snapShotPath;
    }
	
	public static String getLocalhostIP() {
		String address = null;
		try {
			// Connecting a UDP socket sends no packet; it only makes the OS pick the route and
			// local address toward that destination. The closing try-with-resources releases the
			// socket.
			try (final DatagramSocket socket = new DatagramSocket()) {
				InetAddress addressName = InetAddress.getByName("8.8.8.8");
				socket.connect(addressName, 10002);
				InetAddress inetAddress = socket.getLocalAddress();
				// An IPv4 local address is used directly. Anything else falls back to
				// InetAddress.getLocalHost.
				if (inetAddress instanceof Inet4Address) {
					address = inetAddress.getHostAddress();
					LOGGER.fine("Selected Local host IPV4 " + address);
				} else {
					address = InetAddress.getLocalHost().getHostAddress();
					LOGGER.fine("Selected Local host was not an instanceof Inet4Address. Taking:" + address);
				}
			} catch (SocketException e) {
				// On SocketException the host address is used instead. An UnknownHostException
				// from either lookup leaves the result null.
				e.printStackTrace();
				if(address==null){
					address=InetAddress.getLocalHost().getHostAddress();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        return address;
	}
	
	/**
	 * Location comes from esPath, so it reflects the last setESPath call. An empty host becomes
	 * "localhost". Each comma-separated component becomes a key set to true; for example,
	 * "data,ingest" gives {"data":true,"ingest":true}.
	 */
	public static JSONObject getAttributes(String transportHost) {
		JSONObject attributes= new JSONObject();
		attributes.put("location",getESPath());
		attributes.put("hostname",transportHost.equalsIgnoreCase("") ? "localhost" : transportHost);
		String componentAttr=ESClusterUtil.getComponent();
		if(componentAttr!=null && !componentAttr.equals("")) {
			if (componentAttr.contains(",")) {
				String[] components = componentAttr.split(",");
				for (String component : components) {
					attributes.put(component, true);
				}
			} else {
				attributes.put(componentAttr, true);
			}
		}
		return attributes;
	}
    
    /**
     * Uses mkdir, not mkdirs, so the folders are created only when esFolderPath itself already
     * exists.
     */
    public static void createRequiredFolder() {
        List<String> foldersTobeCreated = new ArrayList<>();
        foldersTobeCreated.add("temp");
        foldersTobeCreated.add("logs");
        
        for(String folderName : foldersTobeCreated) {
            File folder = new File(esFolderPath + File.separator + folderName);
            if(!folder.exists()){
                folder.mkdir();
            }
        }
    }
	
	public static boolean isRestClient() {
		// Matches "restclient" in any letter case; the empty fallback means an unset key answers
		// false.
		return ESFileUtils.getESProperty("node.client", String.class, "").equalsIgnoreCase("restclient");
	}
	
	/**
	 * Starts as the folder computed at initialisation. setESPath, also called at the end of
	 * reloadVariables, replaces it with an absolute form.
	 */
	private static String esPath=ESUtils.esFolderPath;

    public static void setESPath(String esPath) {
        LOGGER.info("setESPath:"+esPath);
        ESUtils.esPath = Paths.get(esPath).toFile().getAbsolutePath();
    }

    public static String getESPath(){
		return ESUtils.esPath;
	}
	
    /**
     * Reads ADSESFolders.properties afresh on each call and picks the folder key by the current
     * isBundled. A custom properties file in that folder's config directory wins over the standard
     * one. For example, /opt/p with unbundled.espath "elasticsearch" gives
     * /opt/p/elasticsearch/config/ADSFElasticSearch_custom.properties if it exists. If the key is
     * absent, concatenation inserts the text null as the folder name.
     */
    private static String fetchESPropertyFilePath() {
    	String path = "";
    	Properties properties = new Properties();
        File file = new File(ADS_ES_FOLDERS_PROPERTIES);
        try {
            properties.load(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            LOGGER.info("Load Properties : File not found - " + ADS_ES_FOLDERS_PROPERTIES);
        } catch (IOException ex) {
            LOGGER.log(Level.INFO, "", ex);
        }
        
        String esFolder = "";
        if(isBundled) {
        	esFolder = properties.getProperty("bundled.espath");
        }else {
        	esFolder = properties.getProperty("unbundled.espath");
        }
        
        File customFile = new File(PRODUCT_FOLDER_PATH + File.separator + esFolder + File.separator + "config" + File.separator + "ADSFElasticSearch_custom.properties");
        path = customFile.exists() 
        		? customFile.getAbsolutePath()
        		: PRODUCT_FOLDER_PATH + File.separator + esFolder + File.separator + "config" + File.separator + "ADSFElasticSearch.properties";
        
        return path;
    }
	
    /**
     * isBundled is recomputed first because the folder path and the properties file path both
     * depend on it. esConfigPath is recomputed from the new folder path before the certificate
     * paths are built from it.
     */
    public static void reloadVariables() {    	
    	isBundled = isBundled();
    	esFolderPath = getESFolderPath();
    	esConfigPath = ESUtils.esFolderPath + File.separator + "config";
    	esActionFile = ESUtils.esFolderPath+ File.separator + "bin" + File.separator + "elasticsearch";
    	esPropertiesFilePath = fetchESPropertyFilePath();
    	esPidFile = ESUtils.esFolderPath+ File.separator + "bin" + File.separator + "elasticsearch-pid.txt";
    	// The certificate file names are appended to the newly computed config folder, so they
    	// always follow the current bundled state.
    	Properties certificatePaths= ESSecurityUtil.getCertificatePaths();
    	ESSecurityUtil.clientCertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("CLIENT_CERT_PATH");
    	ESSecurityUtil.clientKeyPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("CLIENT_KEY_PATH");
    	ESSecurityUtil.rootCACertPath = ESUtils.esConfigPath + File.separator + certificatePaths.getProperty("ROOT_CA_CERT_PATH");
        // Runs last, so esPath follows the recomputed folder.
        setESPath(esFolderPath);
    }

    public static boolean skipArchiveAuditing() {
        return ESFileUtils.getESProperty("skip_archive_auditing", Boolean.class, false);
    }

    public static Long getDynamicSettingsTimeout() {
        return ESFileUtils.getESProperty("timeout_dynamic_settings", Long.class, 30000L);
    }

	/**
	 * Guarded by the current product's IS_BUNDLED_DETAILS_LOADED parameter, so Bundled.xml is read
	 * at most once per successful run. If parsing or the add fails, the marker is not set and the
	 * next call tries again.
	 */
	public static void loadBundledProductDetails() {
		LOGGER.info("Loading bundled product details");
		String isDetailsLoaded = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_BUNDLED_DETAILS_LOADED");
		if(Boolean.parseBoolean(isDetailsLoaded)) {
			LOGGER.info("Bundled product details already Loaded");
			return;
		}
		
		Map<String, Object> columnValues = new HashMap<>();
		
		try {
			DocumentBuilderFactory factory = newDocumentBuilderFactory();
			String fileName = PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "Bundled.xml";
			File portFile = new File(fileName);
            Document document = factory.newDocumentBuilder().parse(portFile);
            Element root = document.getDocumentElement();
            NodeList list = root.getElementsByTagName("ADSProductParams");
            
            DataObject dataObject = new WritableDataObject();
            
            for(int i=0; i<list.getLength(); i++) {
                 Node node = list.item(i);
                 Element el = (Element) node;
                 
                 // Elements whose PRODUCT_NAME tag maps to no known product are skipped. Each
                 // known one is marked IS_BUNDLED both in the batch and, right away, in
                 // CommonUtil's parameter values.
                 String productTag = el.getAttribute("PRODUCT_NAME");
                 Long productID = CommonUtil.getProductIdByTagName(productTag);

                 if(productID != null) {
			            Row row = new Row("ADSProductParams");

			            row.set("PRODUCT_ID", productID);
			            row.set("PARAM_NAME", "IS_BUNDLED");
			            row.set("PARAM_VALUE", "true");
			            dataObject.addRow(row);
			            
			            LOGGER.info("Bundled product details adding " + row.getValues());
			            CommonUtil.setProductParamValue(productID.toString(), "IS_BUNDLED", "true");
                 }
            }
            
            // The marker row goes into the same batch as the product rows, so one add call
            // persists all of them together.
            Row row = new Row("ADSProductParams");
            
            row.set("PRODUCT_ID", CommonUtil.getProductId());
            row.set("PARAM_NAME", "IS_BUNDLED_DETAILS_LOADED");
            row.set("PARAM_VALUE", "true");
            dataObject.addRow(row);
	        
	        LOGGER.info("Bundled product details adding " + columnValues.toString());
            CommonUtil.getPersistenceLite().add(dataObject);
            // The in-memory marker is set only after the add succeeded, which keeps the retry
            // behaviour above.
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_BUNDLED_DETAILS_LOADED", "true");
		
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Error while load loadBundledProductDetails : ", e);
		}

	}
	
	/**
	 * Returns true both when the port was stored and when it was null or empty and nothing was
	 * written. Because savePropertiesToFile catches its own errors, the false branch is reached
	 * only by an exception outside that call.
	 */
	public static boolean setChildProductTCPPort(String tcpPort) {
		try{
			if(tcpPort!=null && !tcpPort.isEmpty()){
                savePropertiesToFile(getESPropertiesFilePath(), "node.child.tcpPort", tcpPort);
			}
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

    public static void updateHostDetailsInESTable() {
    	try {
			// Selects master rows whose host name differs from the lower-cased local host name.
			// Rows already carrying the current name are never touched.
			Criteria crit=new Criteria(Column.getColumn("ADSESNodeDetails", "HOST_NAME"), ESClusterUtil.getLocalHostName().toLowerCase(), QueryConstants.NOT_EQUAL);
			crit=crit.and(new Criteria(Column.getColumn("ADSESNodeDetails", "IS_MASTER"), true, QueryConstants.EQUAL));
			DataObject dO=DataAccess.get("ADSESNodeDetails", crit);
			int size=dO.size("ADSESNodeDetails");
			if(size==-1){
				return;
			}
			Iterator<?> itr=dO.getRows("ADSESNodeDetails");
			boolean	isDOUpdated=false;
			while(itr.hasNext()){
				Row row =(Row) itr.next();
				String hostname=row.get("HOST_NAME").toString();
				String nodename=row.get("NODE_NAME").toString();
				// Rows still named "localhost" get the real host name. Other master rows are
				// renamed only when PRODUCTNAME matches the product name with "CalvoDex"
				// removed and trimmed.
				if(hostname.equalsIgnoreCase("localhost")){
					row.set("HOST_NAME", ESClusterUtil.getLocalHostName().toLowerCase());
					String nodeName= row.get("NODE_NAME").toString();
					// The case-sensitive replace swaps only "localhost", and then the whole node
					// name is lower-cased. For example, "int_localhost_1" on host SRV01 becomes
					// "int_srv01_1".
					nodeName=nodeName.replace("localhost", ESClusterUtil.getLocalHostName());
					row.set("NODE_NAME", nodeName.toLowerCase());
					LOGGER.log(Level.INFO, "Updated localhost details in ESNodesDetails table");
					dO.updateRow(row);
					isDOUpdated=true;
				}else{
					if(row.get("PRODUCTNAME").toString().equalsIgnoreCase(CommonUtil.getProductName().replace("CalvoDex","").trim())){
						LOGGER.log(Level.INFO, "Updated host details in ESNodesDetails table from " + hostname + " to " + ESClusterUtil.getLocalHostName().toLowerCase());
						row.set("HOST_NAME", ESClusterUtil.getLocalHostName().toLowerCase());
						// The old host name inside the node name is replaced by the new one. For
						// example, "int_oldhost" becomes "int_srv01".
						row.set("NODE_NAME", nodename.replace(hostname,ESClusterUtil.getLocalHostName().toLowerCase()));
						dO.updateRow(row);
						isDOUpdated=true;
					}
				}
			}
			// All changed rows are written in one update, and nothing is written when no row
			// matched.
			if(isDOUpdated){
				DataAccess.update(dO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
    }

    public static void loadSnapShotPath() throws Exception {
		// Sets the snapshot path from path.repo in the yml under the current folder. It becomes
		// null when the key is missing.
		setSnapShotPath(getProductSpecificEsRepoPath(getESFolderPath()+File.separator+"config" + File.separator + "elasticsearch.yml"));
    }

	/**
	 * Returns null when there is no parent sequence number, or when the product is bundled or not
	 * integrated. For an integrated, unbundled child it returns the parent host and TCP port, for
	 * example "parenthost:9300", or an empty string when no host row exists.
	 */
	public static String getUnicastHosts(boolean isBundled, ESConfiguration esconfig) {
		Object parentProductSeqNumber = null;
		try {
			parentProductSeqNumber = getParentProductSeqNumber();
			if(parentProductSeqNumber == null)
				return null;
		} catch (Exception e) {
			// A failed lookup is only logged. Execution continues with a null sequence number in
			// the criteria below.
			LOGGER.log(Level.INFO, e.getMessage(), e);
		}
		if(esconfig.isIntegrated() && !isBundled) {
			try {
                DataObject dObj=CommonUtil.getPersistenceLite().get("ADSProductDetails",new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProductSeqNumber, QueryConstants.EQUAL));
                Long parentProductId= (Long) dObj.getFirstValue("ADSProductDetails", "PRODUCT_ID");
				String hostName = getHostNameFromADSProductDetails(parentProductId);
				return hostName.equals("") ? "" : hostName + ":" + esconfig.getTcpPort();
			} catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}
		return null;
	}
	
	/**
	 * Returns an empty string both when no matching row exists and when the query fails, so
	 * callers cannot tell the two apart.
	 */
	private static String getHostNameFromADSProductDetails(long productId) {
		Criteria crit=new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),CommonUtil.getProductName(CommonUtil.getParentProductId()),QueryConstants.EQUAL);
		crit=crit.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),productId,QueryConstants.EQUAL));
		try {
			DataObject dO = CommonUtil.getPersistenceLite().get("ADSProductDetails",crit);
			if(dO.isEmpty())
			{
				return "";
			}
			Row row=dO.getRow("ADSProductDetails");
			return row.get("HOST").toString();
		} catch (Exception e) {
			LOGGER.log(Level.INFO,"",e);
		}
		return "";
	}

    public static boolean saveHostNameToFile(String ip){
        return savePropertiesToFile(getESPropertiesFilePath(), "node.local.ip", ip);
    }

    public static boolean saveTcpPortToFile(int tcpPort){
        return savePropertiesToFile(getESPropertiesFilePath(), "node.transport.local.port", String.valueOf(tcpPort));
    }

    public static boolean updateRestartAllowedValue(String value){ 
    	return savePropertiesToFile(getESPropertiesFilePath(), "allow_restart_on_ip_change", value);
    }

    public static boolean setSecurityEnableDisableToFile(Boolean enable) {
        return savePropertiesToFile(getESPropertiesFilePath(), "node.security.enabled", String.valueOf(enable));
    }
    public static boolean updateSearchguardConfiguration(Boolean isLoadConfiguration) {
        return  savePropertiesToFile(getESPropertiesFilePath(), "searchguard.load_configuration", String.valueOf(isLoadConfiguration));
    }

	/**
	 * Bundled products always use the fixed prefix "int_". The others use node.name.prefix, which
	 * may be null.
	 */
	public static String getNodeNamePrefix(){
		if(ESUtils.isBundled){
			return "int_";
		}
		return getESProperty("node.name.prefix");
	}


	/**
	 * Replaces whole lines, not just values. Any line starting with a key becomes that key's
	 * mapped text, and the first matching key in HashMap iteration order wins. Keys that match no
	 * line are not appended. Returns false when the lock cannot be obtained or any step throws.
	 */
	public static boolean editFile(String fileName, HashMap<String,String> valuesToBeUpdated) {

		FileLock lock = null;
		FileChannel channel = null;

		InputStream inputStream = null;
		BufferedReader bufferedReader = null;

		OutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			channel = file.getChannel();
			// The file is locked before it is read, so the read, truncate and write all happen
			// under one lock.
			lock = FileUtil.getLockForFile(channel, fileName,false, true,60*1000);
			if(lock == null){
				LOGGER.severe("Failed to get lock on file. Not updating " + fileName);
				return false;
			}
			channel = channel.position(0);
			inputStream = Channels.newInputStream(channel);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			long capacity = channel.size();
			// The buffer is sized as the file size plus every replacement's length, which covers
			// the worst case in which all replacements are added.
			for(String searchText : valuesToBeUpdated.keySet()) {
				capacity += valuesToBeUpdated.get(searchText).length();
			}
			StringBuilder outputString = new StringBuilder((int)capacity);
			// Lines are rewritten with "\n" endings, so CRLF line endings in the original become
			// LF.
			while((line = bufferedReader.readLine()) != null){
				for(String searchText : valuesToBeUpdated.keySet()) {
					if(line.startsWith(searchText)){
						line = valuesToBeUpdated.get(searchText);
						break;
					}
				}
				outputString.append(line).append("\n");
			}
			// The position is rewound and the file is truncated before writing, so no tail of
			// longer old content remains after the new text.
			channel = channel.position(0);
			file.setLength(0);
			outputStream = Channels.newOutputStream(channel);
			outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
			outputStreamWriter.write(outputString.toString());
			outputStreamWriter.flush();
			return true;
		} catch (Exception e) {
			LOGGER.severe("Edit failed for " + fileName+": ");
			return false;
		} finally {
			// The lock is released only while the channel is still open; the streams are closed
			// after that.
			if(channel != null && channel.isOpen()){
				FileUtil.releaseLock(lock, channel, fileName);
			}
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
			if(outputStreamWriter != null) {
				try {
					outputStreamWriter.close();
				} catch (IOException e) {
					LOGGER.log(Level.INFO, "Error While closing file connections : ", e);
                }
            }
        }
	}

    /**
     * Sends one packet using the -c option and reads only the output bytes available after the
     * process exits, up to 65535. The result is 0 when the output contains "ttl", 2 for "could not
     * find host", and 1 otherwise or on any exception.
     */
    public static int ping(String machine){
        Runtime rt = Runtime.getRuntime();
        String pingCmd = "ping -c 1 " + machine;
        try {
            Process p = rt.exec(pingCmd);
            p.waitFor();
            InputStream i = p.getInputStream();
            byte[] b= new byte[65535];
            int status;
            if (i.available() > 0) {
                i.read(b);
            }
            String r=new String(b).toLowerCase().trim();
            if(r.contains("ttl")){
                status = 0;
            }else if(r.contains("could not find host")){
                status = 2;
            }else{
                status = 1;
            }
            return status;
        } catch (Exception e) {
            return 1;
        }
    }
	
	public static void checkElasticsearchServer() {
        //no connection to elasticsearch. Restart
	    try {
    		// The client is refreshed first, so the responsiveness check uses a new connection.
    		// The node is started only when that check fails.
    		ESStarter.refreshClientConnection();
            if(!ESStartupHandler.isESResponding()) {
	    		LOGGER.info("Elassticsearch server is not alive. Going to start elasticsearch node...");
                ESHandler.startESNode();
            }
	    } catch(Exception e) {
	    	LOGGER.log(Level.SEVERE, "Error while starting elasticsearch server ", e);
	    }        
    }

    /**
     * Starts from the static bulk values, with bulkIndexSize truncated to int. The template is
     * consulted only when use.template.bulk.settings is "true"; parseBoolean treats a missing
     * value as false. For example, the defaults with bulk_actions=5000, bulk_size=10 and
     * flush_interval=5 in the template give 5000, 10, 5 and the processor count.
     */
    public static Map<String, Integer> getBulkProcessorSettings() {
        DocumentBuilderFactory factory = newDocumentBuilderFactory();
        Map<String, Integer> settings = new HashMap<>();
        int bulkActions = bulkIndexBuffer;
        int bulkSize = (int)bulkIndexSize;
        int flushInterval = (int)bulkIndexFlushInterval;
        int concurrentRequest = bulkIndexConcurrentRequests;

        boolean readSettingsFromTemplate = Boolean.parseBoolean(getESProperty("use.template.bulk.settings"));
        if(readSettingsFromTemplate) {
            try {
                String templateName = ESStarter.getESProperties().getProperty("template.path");
                File templateFile = new File(templateName);
                Document document;
                try {
                    document = factory.newDocumentBuilder().parse(templateFile);
                } catch (Exception e){
                    // A template that cannot be parsed makes the method return an empty map, not
                    // the defaults.
                    LOGGER.log(Level.SEVERE, "Exception while parsing template.xml", e);
                    return settings;
                }
                Element root = document.getDocumentElement();
                NodeList bpSettings = root.getElementsByTagName("BulkProcessorSettings");
                if (bpSettings != null && bpSettings.getLength()!=0) {
                    Element esSettings = (Element) (bpSettings.item(0));
                    // All three attributes are required here, and an absent one makes parseInt("")
                    // throw. Values already parsed before the failure are kept, since the outer
                    // catch only logs.
                    bulkActions = Integer.parseInt(esSettings.getAttribute("bulk_actions"));
                    bulkSize = Integer.parseInt(esSettings.getAttribute("bulk_size"));
                    flushInterval = Integer.parseInt(esSettings.getAttribute("flush_interval"));
                    LOGGER.info("bulk_actions from template.xml :: " + bulkActions);
                    LOGGER.info("bulk_size from template.xml :: " + bulkSize + "MB");
                    LOGGER.info("flush_interval from template.xml :: " + flushInterval + "s");
                } else {
                    LOGGER.severe("BulkProcessorSettings element is empty");
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed reading ESSettings from template.xml", e);
            }

            // A second read of the file at template.path applies only the attributes present in
            // it. It is also the only place that can change concurrent_request.
            try {
                String cxTemplateName = ESStarter.getESProperties().getProperty("template.path");
                File cxTemplateFile = new File(cxTemplateName);
                if (cxTemplateFile.exists()) {
                    LOGGER.info("customer-template.xml exists. Reading from the file");
                    Document cxDocument = factory.newDocumentBuilder().parse(cxTemplateFile);
                    Element cxRoot = cxDocument.getDocumentElement();
                    NodeList bpSettings = cxRoot.getElementsByTagName("BulkProcessorSettings");
                    if (bpSettings != null && bpSettings.getLength()!=0) {
                        Element cxESSetting = (Element) (bpSettings.item(0));
                        //optional elements
                        if(cxESSetting.hasAttribute("bulk_actions")) {
                            bulkActions = Integer.parseInt(cxESSetting.getAttribute("bulk_actions"));
                            LOGGER.info("Overriding ESSetting bulk_actions with value '" + bulkActions + "' from customer-template.xml");
                        }
                        if(cxESSetting.hasAttribute("bulk_size")) {
                            bulkSize = Integer.parseInt(cxESSetting.getAttribute("bulk_size"));
                            LOGGER.info("Overriding ESSetting bulk_size with value '" + bulkSize + "' from customer-template.xml");
                        }
                        if(cxESSetting.hasAttribute("flush_interval")) {
                            flushInterval = Integer.parseInt(cxESSetting.getAttribute("flush_interval"));
                            LOGGER.info("Overriding ESSetting flush_interval with value '" + flushInterval + "' from customer-template.xml");
                        }
                        if(cxESSetting.hasAttribute("concurrent_request"))
                        {
                            concurrentRequest = Integer.parseInt(cxESSetting.getAttribute("concurrent_request"));
                            LOGGER.info("Overriding ESSetting concurrent_request with value '"+concurrentRequest+"' from customer-template.xml");
                        }
                    } else {
                        LOGGER.info("BulkProcessorSettings element is empty in customer-template");
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "customer-template.xml exists. Failed to read ESSettings.", e);
            }
        }
        // The keys written here are the ones callers read, so the map always holds all four unless
        // the early return above happened.
        settings.put("bulk_actions",bulkActions);
        settings.put("bulk_size",bulkSize);
        settings.put("flush_interval",flushInterval);
        settings.put("concurrent_request",concurrentRequest);
        return settings;
    }
}

/*
 * Keeps the product's update-manager state in the persistence tables and carries patches from
 * discovery through download to installation. Server-detail rows hold per-product flags and server
 * URLs. getRUMParam builds a filtered query URL, processCreatorURL fetches the first line of the
 * reply, and parseCreatorList turns that reply into one Properties per newer build, with a feature
 * summary built by the private feature helpers. downloadPPM downloads those patches on threads and
 * records them through addToDB; the patch-detail rows are then read and moved through STATUS_FLAG
 * values by getPatchForUpdate, updatePatchStatus and the getLatestPatchDetails overloads. The
 * static failedUpdateDetails is filled by isPreviousUpgradeFailed and read by
 * getFailedUpdateDetails, so that order is required, and most methods log their exceptions and
 * return a default such as false, null or an empty list.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.me.tools.zcutil.METrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileSystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.util.Hashtable;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

public class RoboUpdateUtil 
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Per-product record of a failed upgrade, keyed by product name, with each value being a
	 * JSONObject of that patch row's columns as strings. It stays null until
	 * isPreviousUpgradeFailed first finds a failed row, and it lives for the life of the class.
	 */
	private static JSONObject failedUpdateDetails = null;
	/**
	 * Instance of the stand-alone persistence class, created by reflection so that this class
	 * loads even when that class is absent. startDB and stopDB invoke methods on it; if creation
	 * fails here it stays null until initializeStandAloneInstance tries again.
	 */
	private static Object sap=null;
	static
	{
		try
		{
			sap = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	
	/**
	 * Looks up the product's server-detail row through its join with ADSProducts and unboxes
	 * IS_PATCH_AVAILABLE. The result is false when no row matches or on any exception; a null
	 * column value also ends in the catch, because unboxing it throws.
	 */
	public static boolean isPatchAvaiable(String productName)
	{
		boolean patchAvailable = false;
		
		try
		{
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				patchAvailable = (Boolean)r.get("IS_PATCH_AVAILABLE");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		
		return patchAvailable;
	}
	
	/**
	 * Same lookup as isPatchAvaiable, but it reads IS_CONNECTION_FAILED. It returns false when
	 * there is no row or on any exception.
	 */
	public static boolean isConnectionFailed(String productName)
	{
		boolean connectionFailed = false;
		
		try
		{
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				connectionFailed = (Boolean)r.get("IS_CONNECTION_FAILED");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
		
		return connectionFailed;
	}
	
	/**
	 * Reads both flags in a single query. Callers must handle null, which is returned when the
	 * product has no server-detail row or when the lookup throws; otherwise the object holds two
	 * boolean keys named after the columns.
	 */
	public static JSONObject isPatchAvaiableOrConnectionFailed(String productName)
	{
		JSONObject columnDetails = null;
		
		try
		{
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				columnDetails = new JSONObject();
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				columnDetails.put("IS_PATCH_AVAILABLE", ((Boolean)r.get("IS_PATCH_AVAILABLE")).booleanValue());
				columnDetails.put("IS_CONNECTION_FAILED", ((Boolean)r.get("IS_CONNECTION_FAILED")).booleanValue());
			}
		}
		catch(Exception e)
		{	
			logger.log(Level.INFO, " ",e);
		}
		
		return columnDetails;
	}
	
	/**
	 * Both Properties are keyed by product name, with string values that MetaDataUtil.convert
	 * turns into the column's type (for example "true"). Only the keys of patchAvailable drive the
	 * loop, and connectionFailed is read with those same keys.
	 */
	public static void updateColumnsAllProducts(Properties patchAvailable,Properties connectionFailed)
	{
		Persistence per = CommonUtil.getPersistence();
		try
		{
			// A single fetch loads the server-detail rows for every product, so the loop below
			// picks each product's row out of this in-memory DataObject and sends no query per
			// product.
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), null,1));
			
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Set productNames = patchAvailable.keySet();
				Iterator itr = productNames.iterator();
				
				while(itr.hasNext())
				{
					String productName = (String)itr.next();
				
					Row r = obj.getRow("ADSRUMServerDetails",new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
					r.set("IS_PATCH_AVAILABLE",MetaDataUtil.convert((String) patchAvailable.get(productName), r.getColumnType("IS_PATCH_AVAILABLE")));
					r.set("IS_CONNECTION_FAILED",MetaDataUtil.convert((String)connectionFailed.get(productName), r.getColumnType("IS_CONNECTION_FAILED")));
					obj.updateRow(r);
				}
				// All changed rows go out in one update after the loop; an exception on any
				// product skips this call, so none of the changes are saved.
				per.update(obj);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	
	/**
	 * Overwrites both flags on the product's first server-detail row and saves it. Booleans go
	 * through String.valueOf so that MetaDataUtil.convert can map them to whatever type the column
	 * has.
	 */
	public static void updateColumnsSelfProduct(String productName,boolean patchAvailable,boolean connectionFailed)
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				
				r.set("IS_PATCH_AVAILABLE",MetaDataUtil.convert(String.valueOf(patchAvailable), r.getColumnType("IS_PATCH_AVAILABLE")));
				r.set("IS_CONNECTION_FAILED",MetaDataUtil.convert(String.valueOf(connectionFailed), r.getColumnType("IS_CONNECTION_FAILED")));
				obj.updateRow(r);
				per.update(obj);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	
	/**
	 * Changes only IS_CONNECTION_FAILED and leaves IS_PATCH_AVAILABLE as stored. It does nothing
	 * when the product has no server-detail row.
	 */
	public static void updateIsConnectionFailed(String productName,boolean connectionFailed)
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				
				r.set("IS_CONNECTION_FAILED",MetaDataUtil.convert(String.valueOf(connectionFailed), r.getColumnType("IS_CONNECTION_FAILED")));
				obj.updateRow(r);
				per.update(obj);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	
	/**
	 * Mirror of updateIsConnectionFailed for IS_PATCH_AVAILABLE alone.
	 */
	public static void updateIsPatchAvailable(String productName,boolean patchAvailable)
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				
				r.set("IS_PATCH_AVAILABLE",MetaDataUtil.convert(String.valueOf(patchAvailable), r.getColumnType("IS_PATCH_AVAILABLE")));
				obj.updateRow(r);
				per.update(obj);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	
	/**
	 * Builds the update-query URL: the stored SERVER_URL followed by an encoded criteria
	 * expression that picks updates for this product newer than the installed build and open to
	 * this installation's email and customer ID. It returns null if the lookup fails before
	 * SERVER_URL is read, and the bare SERVER_URL if a later step throws.
	 */
	public static String getRUMParam(String productName)
	{
		String url = null;
		
		try
		{
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			// getFirstRow on ADSRUMServerDetails assumes the product has a server-detail row; if
			// it has none, this step throws into the catch and url stays null.
			Row r = dob.getFirstRow("ADSRUMServerDetails");
			url = (String) r.get("SERVER_URL");
			
			Properties productDetails = CommonUtil.getProductDetails();
			String existingProductName = (String) productDetails.get("product.name");
			String existingBuildNumber = (String) productDetails.get("product.build_number");
			String emailId = getEmail();
			// Falls back to "unknown" so the customer criteria can still be built when the ID
			// lookup throws.
			String customerId = "unknown";
			try {
				customerId = METrack.getCustomerID();
			} catch (Exception e) {
				logger.log(Level.INFO,"RobuopdateUtil.parseCreatorList:Exception in getting CustomerId ",e.getMessage());
			}
			
			String productCriteria 		= "PRODUCT_NAME==\"" + existingProductName + "\"";
			// The server receives the build comparison as text. For an installed build 6100 this
			// becomes (BUILD_NO>6100 && !EXCLUDED_BUILDS.contains("6100")), which keeps newer
			// builds that do not list 6100 as excluded.
			String buildNumberCriteria 	= "(BUILD_NO>" + existingBuildNumber + " && !EXCLUDED_BUILDS.contains(\"" + existingBuildNumber + "\"))";
			String subscriberCriteria 	= "(REGISTERED_USERS==\"ALL\" || REGISTERED_USERS.contains(\"" + emailId + "\"))";
			String excludedEmailCriteria 		= "(!EXCLUDED_MAIL_IDS.contains(\"" + emailId + "\"))";
			String excludedCustomerIdCriteria  = "(!EXCLUDED_CX_IDS.contains(\"" + customerId + "\"))"; 
			
			// Every part is joined with &&. With product X, build 6100 and email a@b, a candidate
			// must match PRODUCT_NAME=="X", be newer than 6100, have REGISTERED_USERS of ALL or
			// containing a@b, and have neither a@b nor the customer ID in its exclusion lists.
			String criteria = "(" + productCriteria + " && " + buildNumberCriteria + " && " + subscriberCriteria + " && " + excludedEmailCriteria + " && " + excludedCustomerIdCriteria + ")";
			// The expression is URL-encoded as UTF-8 because it contains quotes, spaces and
			// symbols such as &&, which would otherwise break the query string.
			url = url + "&criteria=" + URLEncoder.encode(criteria,"UTF-8");
			logger.log(Level.FINE,"Roboupdate Criteria URL :" + url);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
			logger.log(Level.INFO,"Error in building creator URL ");
		}
		return url;
	}
	
	/**
	 * Turns the server's reply into one Properties per newer build of the running product. Each
	 * Properties keeps the creator URL, the PPM URL, installed and new build and version, the
	 * stored PRODUCT_ID and the download limits and counts. An exception returns whatever was
	 * collected before it.
	 */
	public static List<Properties> parseCreatorList(String creatorURL, String patchString)
	{
		List<Properties> creatorPropList = new ArrayList<Properties>();
		
		try
		{
			// The reply arrives URI-encoded. After decoding, the Robo_Update_Manager value is
			// itself a JSON string that must be parsed again as an array, and each array element
			// is parsed once more as an object below.
			patchString=StrUtil.decodeURIComponent(patchString);
			JSONObject ppmObject = new JSONObject(patchString);
			JSONArray ppmArray = new JSONArray(ppmObject.getString("Robo_Update_Manager"));
			JSONObject valObj = null;
			
			String existingBuildNumber = CommonUtil.getBuildNumber();
			String productName=CommonUtil.getProductName();
			String productVersion=CommonUtil.getProductVerion();
			// The installed build is parsed to a Long so that builds are compared as numbers;
			// compared as text, "999" would come after "1000".
			Long buildNo=Long.parseLong(existingBuildNumber);
			String ppmURL = null;
			Long ppmBuildNumber = 0L;
			String ppmProductName=null;
			
			// Collect the features of all newer updates into a single summary
			String features = parseFeaturesArray(ppmArray,buildNo);
			
			if(ppmArray == null || ppmArray.length() == 0)
			{
				return creatorPropList;
			}
			
			
			for(int i = 0;i < ppmArray.length();i++)
			{
				valObj = new JSONObject(ppmArray.getString(i));
				ppmURL = valObj.getString("PPM_URL");
				ppmBuildNumber = valObj.getLong("BUILD_NO");
				ppmProductName = valObj.getString("PRODUCT_NAME");
				 
				// Only entries for this product with a larger build number are kept. With the
				// installed build 6100, entries 6101 and 6105 both yield Properties, 6100 and 6099
				// are dropped, and so are entries for other product names.
				if(ppmProductName.equals(productName) && ppmBuildNumber>buildNo)
				{
					// PRODUCT_ID is not in the server reply, so it is read from the local
					// ADSProducts row that matches the entry's product name.
					DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), valObj.getString("PRODUCT_NAME"),0));
					Row r = dob.getFirstRow("ADSProducts");
					
					Properties creatorProp = new Properties();
					
					creatorProp.put("CREATOR_URL",creatorURL);
					creatorProp.put("PPM_URL",ppmURL);
					creatorProp.put("EXISTING_BUILD_NO", existingBuildNumber);
					creatorProp.put("EXISTING_VERSION",productVersion);
					creatorProp.put("BUILD_NO", ppmBuildNumber.toString());
					creatorProp.put("PRODUCT_VERSION", valObj.getString("VERSION"));
					creatorProp.put("PRODUCT_ID", r.get("PRODUCT_ID"));
					creatorProp.put("PRODUCT_NAME", valObj.getString("PRODUCT_NAME"));
					creatorProp.put("DOWNLOAD_LIMIT", valObj.getString("DOWNLOAD_LIMIT"));
					creatorProp.put("DOWNLOADED_COUNT", valObj.getString("DOWNLOADED_COUNT"));
					// Every kept entry carries the same FEATURES text, because the summary was
					// built once over all newer builds and not per build.
					creatorProp.put("FEATURES", features);
					creatorProp.put("CX_DOWNLOAD_LIMIT", valObj.getString("CX_DOWNLOAD_LIMIT"));
					creatorProp.put("CX_DOWNLOADED_COUNT", valObj.getString("CX_DOWNLOADED_COUNT"));
					
					creatorPropList.add(creatorProp);
				}
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
			logger.log(Level.INFO,"Error in parsing creator URL ");
		}
		
		return creatorPropList;
	}
	
	/**
	 * Deletes patch-detail rows in bulk with a single criteria on PRODUCT_ID, without loading them
	 * first.
	 */
	public static void deleteDB()
	{
		try
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"),null,1));
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	
	/**
	 * Checks the update server and reports one of three states in a JSONObject and in the HTTP
	 * session: a patch can be downloaded, a patch is already downloaded, or there is no patch (for
	 * example when the download count has been exceeded). Any exception is wrapped and rethrown
	 * for the caller.
	 */
	public static JSONObject fetchPatchDetails(HttpServletRequest request) throws Exception
	{
		JSONObject patchStatus = new JSONObject();
		
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			HttpSession session = request.getSession();
			Properties patchDetails = null;
			
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			
			CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
			// The proxy must be set before the availability check, which is the step that contacts
			// the server.
			checkPatchVersion.setProxy(proxySettings);			
			boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
			
			if(patchAvailable)
			{
				// The session keeps the chosen patch and the full patch list so that a later
				// request, such as the download, can read them without asking the server again.
				patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();	
				List<Properties> patchList = checkPatchVersion.getPatchList();
				
				session.setAttribute("IS_PATCH_AVAILABLE", true);
				session.setAttribute("PATCH_DETAILS",patchDetails);
				session.setAttribute("PATCH_LIST",patchList);
				patchStatus.put("IS_PATCH_AVAILABLE", true);
				
				String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"),(String)patchDetails.get("BUILD_NO"));
				patchStatus.put("PATCH_STATUS", statusMessage);
				patchStatus.put("BUILD_NO",patchDetails.get("BUILD_NO"));
				patchStatus.put("BASE_BUILD",patchDetails.get("BASE_BUILD"));
				patchStatus.put("CURRENT_BUILD_NO", patchDetails.get("EXISTING_BUILD_NO"));
				
				String buildArchitecture = CommonUtil.getBuildArchitecture();
				
				// The warning appears only for a 32-bit build whose temporary RoboUpdate property
				// SHOW_32_BIT_WARNING is the text "true" in any letter case; a null architecture
				// counts as not 32-bit.
				boolean is32bitBuild = (buildArchitecture != null && buildArchitecture.equals("32"));
				
				if (is32bitBuild && "true".equalsIgnoreCase(com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil.getRUTempProp("SHOW_32_BIT_WARNING")))
				{
					patchStatus.put("SHOW_32_BIT_WARNING", true);
					patchStatus.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
				}
			}
			else if((patchDetails = checkPatchVersion.getLatestPatchDetails(true))!=null)
			{
				//Patch already Downloaded
				if(checkPatchVersion.isUpdatePending(Long.valueOf(CommonUtil.getBuildNumber())))
				{
					patchStatus.put("IS_RU_TRIED", true);
					session.setAttribute("IS_RU_TRIED", true);
				}
				
				patchStatus.put("IS_DOWNLOAD_DONE", true);
				patchStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
				session.setAttribute("IS_DOWNLOAD_DONE", true);
				
				if ((long)patchDetails.get("STATUS") == 524288L)
				{
					patchStatus.put("IS_32_BIT_SUPPORT_STOPPED", true);
					patchStatus.put("PRODUCT_DISPLAY_NAME", CommonUtil.getProductDisplayName());
				}
			}
			else
			{
				session.setAttribute("IS_PATCH_AVAILABLE", false);
				patchStatus.put("IS_PATCH_AVAILABLE", false);
				
				// The in-latest-version message is shown only when the download limit was not the
				// reason no patch was offered; otherwise the message names the build that hit the
				// limit and the service-pack link.
				if (checkPatchVersion.isDownloadCountExceeded()) {					
					session.setAttribute("DOWNLOAD_COUNT_EXCEEDED_BUILD_NO", checkPatchVersion.downloadCountExceededBuildNo);
					patchStatus.put("IS_DOWNLOAD_COUNT_EXCEEDED", true);
					patchStatus.put("PATCH_STATUS", MessageFormat.format(rb.getString("ads.support.roboupdate.update_manually"), checkPatchVersion.downloadCountExceededBuildNo,rb.getString("ads.common.link.service_pack_link")));
					patchStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				}
				else {
					patchStatus.put("PATCH_STATUS", rb.getString("ads.support.roboupdate.in_latest_version"));
				}
				patchStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
			}
			
			return patchStatus;
		}
		catch(Exception e)
		{
			throw new Exception(e);
		}
	}
	
	/**
	 * isPreviousUpgradeFailed must run first: besides answering, it fills failedUpdateDetails,
	 * which getFailedUpdateDetails reads in the failure branch. On failure no server check is made
	 * and the response carries the failed build as buildNo.
	 */
	public static JSONObject getPatchStatus(HttpServletRequest request) throws Exception
	{
		String productName = CommonUtil.getProductName();
		JSONObject patchStatus;
		
		//checking for previous failed build
		if (!RoboUpdateUtil.isPreviousUpgradeFailed(productName))
		{
			patchStatus = fetchPatchDetails(request);
		}
		else
		{
			patchStatus = new JSONObject();
			patchStatus.put("IS_PREVIOUS_UPGRADE_FAILED", true);
			patchStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());	
			
			JSONObject failedUpdateDetail= RoboUpdateUtil.getFailedUpdateDetails(productName);
			// optString yields null when the stored row had no BUILD_NO, and JSONObject.put with a
			// null value leaves the key out.
			patchStatus.put("buildNo",failedUpdateDetail.optString("BUILD_NO", null));
		}
		
		return patchStatus;
	}
	
	/**
	 * Downloads every patch of the list in parallel; the patches are stored in the database only
	 * when every download succeeded. IS_DOWNLOAD_DONE tells the outcome.
	 */
	public static JSONObject downloadPPM(List<Properties> patchList) throws Exception{
		
		JSONObject	downloadStatus	=	new	JSONObject();
		List<DownloadPatch>	downloadPatchList		=	new	ArrayList<>();
		
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		
		// Every download thread is started before any join, so the downloads overlap; the proxy is
		// set on each before start.
		for (Properties patch : patchList)
		{
			DownloadPatch	downloadPatch	=	new	DownloadPatch(patch);
			downloadPatch.setProxy(proxySettings);
			downloadPatch.start();
			downloadPatchList.add(downloadPatch);
		}
		
		boolean	allPatchesDownloaded	=	true;
		for	(DownloadPatch	downloadPatch	:	downloadPatchList)
		{
			// Threads are joined in the order they were started; each must finish before its
			// status is read, and a single failure marks the whole batch as failed.
			downloadPatch.join();
			if (!downloadPatch.getDownloadStatus())
			{
				allPatchesDownloaded = false;
			}
		}
		
		// Patches are recorded only when all succeeded, so a partly successful batch leaves no
		// rows for the patches that did download.
		if(allPatchesDownloaded)
		{
			for (Properties patch : patchList)
			{
				addToDB(patch);
			}
			
			downloadStatus.put("IS_DOWNLOAD_DONE", true);
			// The JVM-wide system property tells other code in the same process that a patch has
			// been downloaded.
			System.setProperty("isRUPatchDownloaded", "true");
		}
		else
		{
			downloadStatus.put("IS_DOWNLOAD_DONE", false);
		}
		return downloadStatus;
	}

	/**
	 * Inserts or updates the patch-detail row keyed by PRODUCT_ID and BUILD_NO, storing
	 * PRODUCT_VERSION as VERSION and PPM_URL as PATCH_FILE, then reports the download back to the
	 * server. A second call for the same pair updates the existing row and adds no duplicate.
	 */
	public static void addToDB(Properties patchDetails)
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
			Criteria criteria = new Criteria(new Column("ADSRUMPatchDetails","PRODUCT_ID"),patchDetails.get("PRODUCT_ID"),0);
			criteria = criteria.and(new Column("ADSRUMPatchDetails","BUILD_NO"),patchDetails.getProperty("BUILD_NO"),0);
			
			DataObject obj = per.get("ADSRUMPatchDetails",criteria );
			
			// obj is empty when no row matches, so a new Row is built; the same isEmpty test below
			// decides between addRow and updateRow, and the two checks must agree.
			Row r = obj.isEmpty()?new Row("ADSRUMPatchDetails"):obj.getRow("ADSRUMPatchDetails");
			r.set("PRODUCT_ID",MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_ID")), r.getColumnType("PRODUCT_ID")));
			r.set("VERSION",MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_VERSION")), r.getColumnType("VERSION")));
			r.set("BUILD_NO",MetaDataUtil.convert(String.valueOf(patchDetails.get("BUILD_NO")), r.getColumnType("BUILD_NO")));
			r.set("PATCH_FILE",MetaDataUtil.convert(String.valueOf(patchDetails.get("PPM_URL")), r.getColumnType("PATCH_FILE")));
			
			if(obj.isEmpty())
			{
				obj.addRow(r);
			}
			else
			{
				obj.updateRow(r);
			}
			
			per.update(obj);
			// The server-side count is updated only after the local write succeeds, because an
			// exception from per.update skips this call.
			updateDownloadedPPMCount(patchDetails);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	
	/**
	 * folderName is appended directly to server.home, so it must begin with a path separator.
	 * Deletion is one level deep: each direct child is deleted, then the folder itself.
	 */
	public static void clearFolder(String folderName)
	{
		String homeDir = System.getProperty("server.home");
		String folder = homeDir + folderName;
		File file = new File(folder);
		if(file.exists())
		{
			String[] children = file.list();
			for(String x : children)
			{
				new File(folder,x).delete();
			}
			file.delete();
		}
	}
	/**
	 * Uses the same path rule as clearFolder. mkdirs also creates missing parent directories, and
	 * the path is returned whether or not anything was created.
	 */
	public static String createFolder(String folderName)
	{
		String homeDir = System.getProperty("server.home");
		String folder = homeDir + folderName;
		File file = new File(folder);
		if(!file.exists())
		{
			file.mkdirs();
		}
		return folder;
	}
	
	/**
	 * Returns one JSONObject per audit row of the product, or null when the product has no audit
	 * rows or the read fails; callers must therefore tell null apart from an empty list.
	 */
	public static List<JSONObject> getUpdateHistory(String productName)
	{
		List<JSONObject> updateHistory = null;
		try
		{
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[]{"ADSRUMAudit","ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
			
			if(obj.containsTable("ADSRUMAudit"))
			{
				updateHistory = new ArrayList<JSONObject>();
				Row row = null;
				Iterator it = obj.getRows("ADSRUMAudit");
				while(it.hasNext())
				{
					JSONObject history = new JSONObject();
					
					row = (Row)it.next();
					// The display name always uses the running product's name, whatever product
					// the audit row belongs to, followed by the row's version and build.
					String productFullName = CommonUtil.getProductName() + " " + (String) row.get("VERSION") + " Build " + row.get("BUILD_NO");
					// The pattern gives the day without padding, the full month name, the year, an
					// AM/PM marker and a 24-hour time; it uses the JVM default locale.
					SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
					Date installedOn = new Date((Long) row.get("UPDATED_TIME"));
					String statusMessage = (String) row.get("STATUS_MESSAGE");
					
					history.put("PRODUCT_NAME", productFullName);
					history.put("DISPLAY_NAME", CommonUtil.getProductName());
					history.put("BUILD_NO", row.get("BUILD_NO"));
					history.put("INSTALLED_ON",dateFormat.format(installedOn));
					history.put("STATUS_MESSAGE", statusMessage);
					
					updateHistory.add(history);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
			logger.log(Level.INFO,"Error in reading update history");
		}
		return updateHistory;
	}
	
	public static String getEmail()
	{
		String emailId = "unknown";
		
		try
		{
			String licenseType =LicenseManager.getLicenseCode();
			if(licenseType.equalsIgnoreCase("F") || licenseType.equalsIgnoreCase("T")){
				JSONObject mailSettings =MailHandler.getMailSettings();
				if(mailSettings != null && mailSettings.has("ADMIN_MAIL_ID"))
				{
					String temp= new String(mailSettings.getString("ADMIN_MAIL_ID")).trim();
					if(temp!=null && !temp.equalsIgnoreCase(""))
					{
						String[] temp1 = mailSettings.getString("ADMIN_MAIL_ID").split(",");
						emailId = temp1[0];
					}
					
				}
				
			}
			else
			{
				String homeDir = System.getProperty("server.home");
				File file = new File(homeDir + "\\lib\\" + "AdventNetLicense.xml");
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    Document doc = db.parse(file);
			    doc.getDocumentElement ().normalize ();

			    NodeList userList = doc.getElementsByTagName("Users");
			    
			    Element userElem =(Element) userList.item(0);
			    NodeList userInfoList = userElem.getElementsByTagName("UserInfo");
			    
			    Element userInfoElement = (Element)userInfoList.item(0);
			    emailId = userInfoElement.getAttribute("EmailID");
			    
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
			logger.log(Level.INFO,"Error while retrieving the email id from the AdventNetLicense.xml");
		}
		logger.log(Level.INFO,"Emaild id is " + emailId);
		return emailId;
		
	}
	
	/**
	 * Picks the patch to install next. If any row has STATUS_FLAG 512, that row is set to 1024,
	 * saved, and null is returned; otherwise the row with the lowest build is returned as a
	 * JSONObject with buildNo, productId, patchFile, version and status keys. The result is null
	 * when there are no rows.
	 */
	public static JSONObject getPatchForUpdate()
	{
		JSONObject patchDetails = null;
		
		try
		{
			Persistence per = CommonUtil.getPersistence();
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(),0);
			DataObject  dataObject = per.get(tableList,criteria );
			
			Iterator iterator = dataObject.getRows("ADSRUMPatchDetails");
			
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				// BUILD_NO goes through toString and parseLong so that this works whatever numeric
				// type the column returns.
				Long buildNo = Long.parseLong(row.get("BUILD_NO").toString());
				Long status = (Long)row.get("STATUS_FLAG");
				
				// Rows are checked in the order the DataObject returns them, so a row read earlier
				// may already have set patchDetails before a 512 row is found; that partial result
				// is discarded.
				if(status.equals(512L))
				{
					try
					{
						row.set("STATUS_FLAG",1024L);
						dataObject.updateRow(row);
						// The whole DataObject is saved; only the one changed row holds a change.
						CommonUtil.getPersistence().update(dataObject);
						return null;
					}
					catch(Exception e)
					{
						logger.log(Level.INFO, "Exception in RoboUpdateUtil:getPatchForUpdate()",e.getMessage());
						return null;
					}
				}
				// Keep the patch with the lowest build number
				if(patchDetails == null || buildNo < patchDetails.getLong("buildNo"))
				{
					if(patchDetails == null)
					{
						patchDetails = new JSONObject();
					}
					patchDetails.put("buildNo", buildNo);
					patchDetails.put("productId",row.get("PRODUCT_ID"));
					patchDetails.put("patchFile", row.get("PATCH_FILE"));
					patchDetails.put("version",row.get("VERSION"));
					patchDetails.put("status",row.get("STATUS_FLAG"));
					
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
		
		return patchDetails;
	}
	
	public static void removePreviousPatches(Long productBuildNo)
	{
		// Remove the patch details of the earlier builds from the patch table
		try
		{
			Persistence per = CommonUtil.getPersistence();
			
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(),0);
			// The delete criteria is applied in memory to the fetched rows by deleteRows; nothing
			// changes in the table until per.update.
			Criteria cri = new Criteria(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"),productBuildNo,6);
			DataObject  dataObject = per.get(tableList,criteria );
			
			dataObject.deleteRows("ADSRUMPatchDetails",cri);
			per.update(dataObject);
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
	}
	
	/**
	 * Sets STATUS_FLAG on the single row for the product and build. It returns true only when such
	 * a row existed and the save succeeded, and false when no row matched.
	 */
	public static boolean updatePatchStatus(Long productId,Long buildNo,Long status)
	{
		boolean updated = false;
		
		try
		{
			Persistence per = CommonUtil.getPersistence();
			
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"), productId,0);
			criteria = criteria.and(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"), buildNo,0);
			
			DataObject  dataObject = per.get("ADSRUMPatchDetails",criteria );
			
			if(dataObject.containsTable("ADSRUMPatchDetails"))
			{
				Row row = dataObject.getFirstRow("ADSRUMPatchDetails");
				row.set("STATUS_FLAG", MetaDataUtil.convert(String.valueOf(status), row.getColumnType("STATUS_FLAG")));
				dataObject.updateRow(row);
				per.update(dataObject);
				updated = true;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
		
		return updated;
	}
	
	/**
	 * Starts the stand-alone database by reflection through the instance in sap, which must have
	 * been created by the static block or by initializeStandAloneInstance. Any failure is logged
	 * and not passed on.
	 */
	public static void startDB()
	{
		try
		{
			Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer");
			method.invoke(sap);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
		}
	}
	/**
	 * Counterpart of startDB, invoking stopDB on the same instance; on failure only a fixed
	 * message is logged, without the exception.
	 */
	public static void stopDB()
	{
		try
		{
			Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
			method.invoke(sap);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error occurred in RoboUpdateUtil.stopDB()");
		}
	}
	
	/**
	 * Records the outcome of an update attempt in the audit table, keyed by productId and buildNo.
	 * It inserts a new row or overwrites version, status, message and time on the existing one.
	 * patchDetails must contain string values for productId, buildNo, version, updateStatus and
	 * statusMessage, and the result is true only when the write succeeded.
	 */
	public static boolean updateAudit(JSONObject patchDetails)
	{
		boolean updated = false;
		
		
		try
		{
			Persistence per = CommonUtil.getPersistence();
			
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), patchDetails.getString("productId"),0);
			criteria = criteria.and(Column.getColumn("ADSRUMAudit", "BUILD_NO"), patchDetails.getString("buildNo"),0);
			
			DataObject dataObject = per.get("ADSRUMAudit",criteria);
			Row row = null;
			
			if(dataObject.isEmpty())
			{
				// A new DataObject is built because the empty one returned by the query is not
				// used for the insert; per.add then inserts the row.
				dataObject= per.constructDataObject();
				row = new Row("ADSRUMAudit");
				
				row.set("PRODUCT_ID",MetaDataUtil.convert(String.valueOf(patchDetails.getString("productId")), row.getColumnType("PRODUCT_ID")));
				row.set("BUILD_NO",MetaDataUtil.convert(String.valueOf(patchDetails.getString("buildNo")), row.getColumnType("BUILD_NO")));
				row.set("VERSION",MetaDataUtil.convert(String.valueOf(patchDetails.getString("version")), row.getColumnType("VERSION")));
				row.set("STATUS",MetaDataUtil.convert(String.valueOf(patchDetails.getString("updateStatus")), row.getColumnType("STATUS")));
				row.set("STATUS_MESSAGE",MetaDataUtil.convert(String.valueOf(patchDetails.getString("statusMessage")), row.getColumnType("STATUS_MESSAGE")));
				// UPDATED_TIME holds the current epoch milliseconds, which getUpdateHistory turns
				// back into a Date for display.
				row.set("UPDATED_TIME",MetaDataUtil.convert(String.valueOf(new Date().getTime()), row.getColumnType("UPDATED_TIME")));
				
				dataObject.addRow(row);
				per.add(dataObject);
				
			}
			else
			{
				row = dataObject.getFirstRow("ADSRUMAudit");
				
				row.set("VERSION",MetaDataUtil.convert(String.valueOf(patchDetails.getString("version")), row.getColumnType("VERSION")));
				row.set("STATUS",MetaDataUtil.convert(String.valueOf(patchDetails.getString("updateStatus")), row.getColumnType("STATUS")));
				row.set("STATUS_MESSAGE",MetaDataUtil.convert(String.valueOf(patchDetails.getString("statusMessage")), row.getColumnType("STATUS_MESSAGE")));
				row.set("UPDATED_TIME",MetaDataUtil.convert(String.valueOf(new Date().getTime()), row.getColumnType("UPDATED_TIME")));
				
				dataObject.updateRow(row);
				per.update(dataObject);
				
			}
			updated = true;
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
		return updated;
	}
	
	/**
	 * Deletes by criteria without loading the rows. It returns true whenever the delete does not
	 * throw, even if no row matched.
	 */
	public static boolean removePatchDetails(Long productId,Long buildNo)
	{
		boolean removed = false;
		
		try
		{
			Persistence per = CommonUtil.getPersistence();
			
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"), productId,0);
			criteria = criteria.and(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"), buildNo,0);
			
			per.delete(criteria);
			removed = true;
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
		return removed;
	}
	
	/**
	 * Returns, as strings, the build numbers of this product's recorded patches whose file is
	 * still present in the local patch folder; rows whose file is missing are skipped.
	 */
	public static List<String> getExistingPatchBuild(String productName)
	{
		List<String> existingPatchBuildNo = new ArrayList<String>();
		
		try
		{
			Persistence per = CommonUtil.getPersistence();

			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0);
			
			DataObject dataObject = per.get(tableList,criteria);
			
			Row row = null;
			Iterator rows = dataObject.getRows("ADSRUMPatchDetails");
			
			while(rows.hasNext())
			{
				row = (Row) rows.next();
				if(isPatchExists(row.get("PATCH_FILE").toString()))
				{
					existingPatchBuildNo.add(row.get("BUILD_NO").toString());
				}
			}
			
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
		
		return existingPatchBuildNo;
	}
	
	/**
	 * Reports whether this product has a patch row with STATUS_FLAG 8 and, if so, stores all of
	 * that row's columns in failedUpdateDetails under the product name. Before the query it
	 * deletes patch rows selected by BUILD_NO against the installed build. It returns false when
	 * no row matches or on any exception.
	 */
	public static boolean isPreviousUpgradeFailed(String productName)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"),CommonUtil.getBuildNumber(),6);
			CommonUtil.getPersistence().delete(crit);
			Persistence per = CommonUtil.getPersistence();
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0);
			criteria = criteria.and(Column.getColumn("ADSRUMPatchDetails", "STATUS_FLAG"),8L,0);
			
			DataObject dataObject = per.get(tableList,criteria);
			
			if(dataObject.isEmpty())
			{
				return false;
			}
			
			// Only the first matching row is kept, even if several rows have that status.
			Row row = dataObject.getFirstRow("ADSRUMPatchDetails");
			JSONObject updateDetails = new JSONObject();
			
			List<String> columns = row.getColumns();
			for(String column : columns)
			{
				// Every column is stored as a string; a null column value is left out.
				updateDetails.put(column, row.get(column) != null ? row.get(column).toString() : null);
			}
			
			// The map is created lazily and shared by all products; a later failure of the same
			// product replaces its earlier entry.
			failedUpdateDetails = (failedUpdateDetails == null) ? new JSONObject() : failedUpdateDetails;
			failedUpdateDetails.put(productName, updateDetails);
			
			return true;
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
		
		return false;
	}
	
	/**
	 * Valid only after isPreviousUpgradeFailed has returned true for the same product. A product
	 * with no entry makes getJSONObject throw JSONException, which is logged, and null is
	 * returned.
	 */
	public static JSONObject getFailedUpdateDetails(String productName)
	{
		try
		{
			return failedUpdateDetails.getJSONObject(productName);
		}
		catch(JSONException e)
		{
			logger.log(Level.INFO, " ",e);
		}
		
		return null;
	}
	
	/**
	 * Returns the highest-build patch row of the running product as Properties, with BUILD_NO as a
	 * Long. It returns null when there are no rows, when the read fails, or as soon as any row has
	 * STATUS_FLAG 1024.
	 */
	public static Properties getLatestPatchDetails(String productName)
	{
		Properties patchDetails = null;
		
		try
		{
			String existingBuildNumber = CommonUtil.getBuildNumber();
			Persistence per = CommonUtil.getPersistence();
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(),0);
			DataObject  dataObject = per.get(tableList,criteria );
			Iterator iterator = dataObject.getRows("ADSRUMPatchDetails");
			
			while(iterator.hasNext())
			{
				Row row = (Row) iterator.next();
				Long buildNo = (Long) row.get("BUILD_NO");
				Long status = (Long)row.get("STATUS_FLAG");
				
				if(status.equals(1024L))
				{
					return null;
				}
				// Keeps the maximum: stored builds 6101 and 6105 give 6105. Because BUILD_NO is
				// stored as a Long, the comparison is numeric.
				if(patchDetails == null || buildNo > (Long) patchDetails.get("BUILD_NO"))
				{
					patchDetails = (patchDetails == null) ? new Properties() : patchDetails;
					
					patchDetails.put("PRODUCT_ID", row.get("PRODUCT_ID"));
					patchDetails.put("PRODUCT_VERSION", row.get("VERSION"));
					patchDetails.put("STATUS",row.get("STATUS_FLAG"));
					patchDetails.put("PPM_URL", row.get("PATCH_FILE"));
					patchDetails.put("EXISTING_BUILD_NO", existingBuildNumber);
					patchDetails.put("BUILD_NO",buildNo);
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, " ",ex);
		}
		
		return patchDetails;
	}
	
	
	/*****************************************************************   Utility Functions   *****************************************************************************/
	
	private static boolean isPatchExists(String patchFile)
	{
		try
		{
			// Only the text after the last '/' is used, so a stored value of a/b/update.ppm is
			// looked up as update.ppm in the local Patch/Roboupdate folder under server.home.
			patchFile = patchFile.substring(patchFile.lastIndexOf("/")+1);
			File file = new File(System.getProperty("server.home") + File.separator +"/Patch/Roboupdate",patchFile);
			return file.exists();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e );
		}
		
		return false;
	}
	/**
	 * Reads DBName from the persistence configuration, whatever database that names.
	 */
	public static String getDBName()
	{
		return PersistenceInitializer.getConfigurationValue("DBName");
	}
	
	/**
	 * Reports the download of one patch to the server by calling UPDATE_URL with a criteria naming
	 * the build and the product. IS_LICENSED_USER, parsed from the string "true", decides whether
	 * CX_DOWNLOADED_COUNT or DOWNLOADED_COUNT is sent with the value -1. The server's reply is not
	 * used, and every failure is caught here.
	 */
	public static void updateDownloadedPPMCount(Properties patchDetails) throws Exception
	{
		try
		{
			String productName = CommonUtil.getProductName();
			String buildNumber = (String) patchDetails.get("BUILD_NO");
			
			Criteria crit= new Criteria(new Column("ADSProducts","PRODUCT_NAME"),productName, 0);
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSRUMServerDetails","ADSProducts"}), crit);
			Row r = dob.getFirstRow("ADSRUMServerDetails");
			String url = (String)r.get("UPDATE_URL");
			
			// With build 6105 and product X the expression is BUILD_NO == 6105 and
			// PRODUCT_NAME=="X"; it is URL-encoded below before it is appended.
			String criteria = "BUILD_NO == " + buildNumber + " and PRODUCT_NAME==\"" + productName + "\"";
			boolean isLicensedUser=Boolean.parseBoolean((String) patchDetails.get("IS_LICENSED_USER"));
			if(isLicensedUser){
				url = url + "&criteria=" + URLEncoder.encode(criteria) + "&CX_DOWNLOADED_COUNT=-1";
			}else{
				url = url + "&criteria=" + URLEncoder.encode(criteria) +"&DOWNLOADED_COUNT=-1";
				}
			RoboUpdateUtil.processCreatorURL(url);
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ",e);
			logger.log(Level.INFO,"Error in updateDownloadedPPMCount");
		}
	}
	
	/**
	 * Opens the URL, through the configured HTTP proxy when one is set, sends a POST with no body,
	 * and returns only the first line of the response. It returns null when the request fails, and
	 * may return null when the response is empty.
	 */
	public static String processCreatorURL(String creatorURL)
	{
		URLConnection connection = null;
		BufferedReader br = null;
		String patchString = null;
		
		try
		{
			URL url = new URL(creatorURL);
			String protocolType = url.getProtocol();
			JSONObject proxySettings=ProxyHandler.getProxySettings();
			if(proxySettings!=null && proxySettings.length()>0){
				// The proxy settings store the port as a string, so it is parsed here; a
				// non-numeric port throws into the catch and the request is not made.
				Proxy proxy=new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String)proxySettings.get("SERVER_NAME"), Integer.parseInt((String)proxySettings.get("PORT"))));
				if(protocolType.equals("https")){
					connection=(HttpsURLConnection)url.openConnection(proxy);
				}
				else{
					connection=(HttpURLConnection)url.openConnection(proxy);
				}
				if(proxySettings.has("USER_NAME"))
				{
			              // Proxy credentials are sent as "user:password" in base64, as Basic
			              // authentication expects.
			              String encodedUserPwd=Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes("UTF-8"));
			              connection.setRequestProperty("Proxy-Authorization", "Basic "+encodedUserPwd);
			    }
				
		    }
			else{
				if(protocolType.equals("https")){
					connection=(HttpsURLConnection)url.openConnection();
					 
				}
				else{
					connection=(HttpURLConnection)url.openConnection();
				}
			}
			// setRequestMethod must be called before getInputStream, which is the call that
			// connects and sends the request.
			if(protocolType.equals("https")){
				((HttpsURLConnection)connection).setRequestMethod("POST");
			}else{
				((HttpURLConnection)connection).setRequestMethod("POST");
			}
			br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			patchString = br.readLine();
			// The reader is closed here and again in finally; the second close runs also when an
			// exception skipped this line.
			br.close();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Error in parsing the URL :" + e.getMessage());
		}
		finally
		{
			try
			{
				if(br != null)
				{
					br.close();
				}
			}
			catch(Exception e)
			{
				logger.log(Level.INFO, " ",e);
			}
			
		}
		
		return patchString;
	}
	
	/**
	 * First asks the update-manager library whether the patch at patchFilePath fits on the
	 * server.home partition. When that library lacks the method, it falls back to comparing free
	 * disk space with the zip's uncompressed size. Exceptions other than NoSuchMethodError are
	 * rethrown.
	 */
	public static boolean isDiskSpaceAvailable(String patchFilePath) throws Exception 
	{
		boolean result = false;
		try 
		{
			String partition = System.getProperty("server.home");
			result = UpdateManagerUtil.isDiskSpaceAvailable(patchFilePath, "logs",partition);
		} 
		catch (NoSuchMethodError nsm) 
		{
			try 
			{
				// freeSpaceKb reports kilobytes, so the value is multiplied by 1024 to compare it
				// with the entry sizes in bytes.
				long freeDiskSpace = FileSystemUtils.freeSpaceKb() * 1024;
				long ppmSize = 0;
				ZipFile zf = new ZipFile(patchFilePath);

				for (Enumeration e = zf.entries(); e.hasMoreElements();) 
				{
					ZipEntry ze = (ZipEntry) e.nextElement();
					ppmSize = ppmSize + ze.getSize();
				}
				logger.log(Level.INFO, "Free Space Available :" + freeDiskSpace);
				logger.log(Level.INFO, "PPM Size :" + ppmSize);

				// Twice the uncompressed size must be free: entries totalling 300 MB need more
				// than 600 MB. If the fallback throws, result stays false.
				result = freeDiskSpace > (ppmSize * 2);
			} 
			catch (Exception e) 
			{
				logger.log(Level.INFO, " ",e);
			}

		} 
		catch (Exception e) 
		{
			throw e;
		}
		
		return result;
	}
	
	/**
	 * Merges the Features arrays of every entry newer than buildNo into one list and hands it to
	 * parseFeatureList. Each Features value is a JSON string that is parsed into an array, entries
	 * without Features are skipped, and an exception yields an empty string.
	 */
	private static String parseFeaturesArray(JSONArray ppmArray, Long buildNo) {

		String parsedList = "";
		try {
			JSONArray featureList = new JSONArray();
			//collect all features from all newer updates
			for (int i = 0; i < ppmArray.length(); i++) {
				if (buildNo < ppmArray.getJSONObject(i).getLong("BUILD_NO") && ppmArray.getJSONObject(i).has("Features")) {
					JSONArray featureArray = new JSONArray(ppmArray.getJSONObject(i).getString("Features"));
					for (int j = 0; j < featureArray.length(); j++) {
						featureList.put(featureArray.get(j));
					}
				}

			}

			parsedList = parseFeatureList(featureList);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception parsing features array "+e.getMessage());
		}
		return parsedList;
	}

	/**
	 * Builds a ranked list in category order (new features, then enhancements, then fixes), each
	 * block sorted by importance, and renders it as text. The limits use the total count of merged
	 * features: with 7 features, enhancements are included but fixes are not.
	 */
	private static String parseFeatureList(JSONArray featureList) {
		StringBuilder featureStr = new StringBuilder();
		try {
			// Iterate through each position to check for items under each type and put it to feature list
			JSONArray parsedFeatures = new JSONArray();
			// Total feature list size
			
			int size = featureList.length();
			// New features are always added
			parseCategory(featureList, parsedFeatures, "New Feature");
			// Enhancements are added only when the total list has fewer than 10 entries
			if (size < 10) {
				parseCategory(featureList, parsedFeatures, "Enhancements");
			}
			// Fixes are added only when the total list has fewer than 5 entries
			if (size < 5) {
				parseCategory(featureList, parsedFeatures, "Fixes");
			}

			// parse the final into the email body in the necessary format
			featureStr.append(parseFeatureMap(parsedFeatures));

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception parsing features array ",e);
		}
		return featureStr.toString();
	}
	
	/**
	 * Appends every feature whose TYPE matches the category, ignoring case, to the end of
	 * parsedFeatures and then sorts only that newly added block, so earlier categories keep their
	 * place. The counter i is not read.
	 */
	private static void parseCategory(JSONArray featureList, JSONArray parsedFeatures, String category){

		try {
			int startSize = parsedFeatures.length();
			int i = startSize;

			for (int j = 0; j < featureList.length(); j++) {
				JSONObject featureObj = featureList.getJSONObject(j);

				if (featureObj.getString("TYPE").equalsIgnoreCase(category)) {
					parsedFeatures.put(featureObj);
					i++;
				}
			}

			//After collecting all the elements of that particular category sort them based on importance and then return
			sortByImportance(parsedFeatures,startSize);

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception parsing list ",e);
		}
	}

	/**
	 * Exchange sort over the index range from startSize to the end, swapping whenever the element
	 * at i has a larger FEATURE_IMPORTANCE than the one at j. This leaves the block in descending
	 * order: importances [1, 3] become [3, 1], so the most important feature comes first.
	 */
	private static void sortByImportance(JSONArray parsedFeatures, int startSize) 
	{

		try
		{
			int trueSize = parsedFeatures.length();
			// Only sort the recently added values
			
			for (int i = startSize; i < trueSize; i++) {
				for (int j = startSize; j < trueSize; j++) {
					if (parsedFeatures.getJSONObject(i).getInt("FEATURE_IMPORTANCE") > parsedFeatures.getJSONObject(j).getInt("FEATURE_IMPORTANCE"))
					{
						JSONObject temp = parsedFeatures.getJSONObject(i);
						parsedFeatures.put(i, parsedFeatures.getJSONObject(j));
						parsedFeatures.put(j, temp);
					}
				}

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while sorting the features map ",e);
		}
	}
	
	/**
	 * Formats each feature with the features_list message from the default-locale bundle, passing
	 * the name and the description as arguments 0 and 1. Because the categories are already
	 * ordered, the five kept are the most important new features first.
	 */
	private static String parseFeatureMap(JSONArray parsedFeatures) {
		StringBuilder featureHtml = new StringBuilder();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.getDefault());
			// Form the required html from parsedFeatures
			JSONObject featureObj;
			// Take at most the first five features
			for (int i = 0; i < parsedFeatures.length() && i <= 4; i++) {
				featureObj = parsedFeatures.getJSONObject(i);
				String feature = featureObj.getString("FEATURE_NAME");
				String featureDesc = featureObj.getString("FEATURE_DESC");

				featureHtml.append(MessageFormat.format(rb.getString("ads.support.roboupdate.features_list"), feature, featureDesc));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception forming the features html ",e);
		}
		return featureHtml.toString();

	}
	
	/**
	 * Fills the mail template with positional arguments: 0 the installed build, 1 the new build, 2
	 * the product name, 3 the service-pack link, 4 the FEATURES text from parseCreatorList, then
	 * the release-notes link, support mail, phone number and chat link as 5 to 8.
	 */
	public static String getNotifyAdminMessage(Properties patchDetails, ADSResourceBundle rb)
    {
    	Object[] params = { CommonUtil.getBuildNumber(),patchDetails.get("BUILD_NO"),patchDetails.get("PRODUCT_NAME"),rb.getString("ads.support.roboupdate.service_pack_link"), patchDetails.get("FEATURES"), rb.getString("ads.support.roboupdate.release_notes_link"),rb.getString("ads.support.roboupdate.support_mail"),rb.getString("ads.support.roboupdate.phone_number"),rb.getString("ads.support.roboupdate.24_5_chat_link") };
    	String mailContent = MessageFormat.format(rb.getString("ads.support.roboupdate.mail.latest_version_available"),params);
        return mailContent.toString();
    }

	/**
	 * Removes the JRE-changer prelaunch entries from conf/wrapper.conf. Unless
	 * skipNewFilesExistCheck is true, it leaves the file alone while a jre_new folder or one of
	 * the listed lib files ending in _new still exists. The file is rewritten only when at least
	 * one entry was found.
	 */
	public static void removePreLaunchEntriesInWrapper(boolean skipNewFilesExistCheck)
	{
		try
		{
			// server.home is preferred; product.home is the fallback when the first property is
			// not set.
			String homeDir = System.getProperty("server.home") != null ? System.getProperty("server.home") : System.getProperty("product.home");
			String wrapperLocation = homeDir + "/conf/wrapper.conf";
			if (!skipNewFilesExistCheck)
			{
				if(new File(homeDir + File.separator + "jre_new").exists())
				{
					logger.log(Level.INFO,"Skipped removePreLaunchEntriesInWrapper because jre_new is exist");
					return;
				}
				if(new File(homeDir+File.separator+"lib"+File.separator+"AdventnetUpdateManagerInstaller.jar_new").exists() || new File(homeDir+File.separator+"lib"+File.separator+"conf.jar_new").exists() || new File(homeDir+File.separator+"lib"+File.separator+"os-utils_new").exists())
				{
					logger.log(Level.INFO,"Skipped removePreLaunchEntriesInWrapper because lib/*_new is exist");
					return;
				}
			}

			List<String> wrapperData = org.apache.commons.io.FileUtils.readLines(new File(wrapperLocation), (String) null);
			List<String> jreCorrectorData = new ArrayList<>();
			boolean writeToFile = false;
			// The argv line appears twice, with and without surrounding quotes, so that either
			// written form is matched.
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".." + File.separator + "bin" + File.separator + "adsf" + File.separator + "ADSChangeJRE.bat\"");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.block.timeout=20");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.argv.1=.." + File.separator + "bin" + File.separator + "adsf" + File.separator + "ADSChangeJRE.bat");

			List<String> wrapperContent = new ArrayList<>(wrapperData);
			for(int i = 0; i < wrapperData.size(); i++)
			{
				String line = wrapperData.get(i).trim();
				// Each line is trimmed before it is compared; List.remove then deletes the first
				// element of wrapperContent equal to that trimmed text.
				if(jreCorrectorData.contains(line))
				{
					wrapperContent.remove(line);
					writeToFile = true;
				}
			}

			if(writeToFile)
			{
				org.apache.commons.io.FileUtils.writeLines(new File(wrapperLocation), null, wrapperContent);
				logger.log(Level.INFO,"Sucessfully removed PreLaunchEntries from wrapper file");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception while trying to remove PreLaunchEntries from wrapper file : ",e);
		}
	}

	/**
	 * Maps each base build to the build of a recorded patch whose file is present locally. A row
	 * with a null or empty BASE_BUILD uses its own BUILD_NO as the key, and a later row with the
	 * same key replaces an earlier one; a row with base 6100 and build 6105 gives 6100 mapped to
	 * 6105.
	 */
	public static Hashtable getExistingBaseVsPatchBuild(String productName)
	{
		Hashtable<String,Long> hash = new Hashtable<>();
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();			
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0);
			DataObject dataObject = per.get(tableList, criteria);	
			Iterator rows = dataObject.getRows("ADSRUMPatchDetails");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				if(isPatchExists(row.get("PATCH_FILE").toString())){
					String baseBuild = (row.get("BASE_BUILD")!=null && !"".equals(row.get("BASE_BUILD")) ? row.get("BASE_BUILD").toString() : row.get("BUILD_NO").toString());
					hash.put(baseBuild, (Long)row.get("BUILD_NO"));
				}
				
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return hash;
	}

	/**
	 * Returns the highest BUILD_NO among the product's recorded patches, or 0 when there are none
	 * or the query fails.
	 */
	public static long getLatestPatchBuild(String productName)
	{
		long buildNo = 0;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();			
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			// Every table is marked as a left join, so the product row is still returned when it
			// has no patch rows; the patch iterator is then empty and 0 is returned.
			boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0);
			SelectQuery query = QueryConstructor.get(tableList, isLeftJoins, criteria);
			// The ascending flag is false, so the first patch row read holds the largest build
			// number.
			SortColumn sortColumn		=	new SortColumn("ADSRUMPatchDetails", "BUILD_NO", false);
			query.addSortColumn(sortColumn);
			DataObject dataObject = per.get(query);	
			Iterator rows = dataObject.getRows("ADSRUMPatchDetails");
			if(rows.hasNext())
			{
				Row row = (Row) rows.next();
				buildNo =(long) row.get("BUILD_NO");
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return buildNo;
	}

	/**
	 * Creates the reflective persistence instance only if the static block left sap null; call it
	 * before startDB or stopDB when that creation may have failed.
	 */
	public static void initializeStandAloneInstance()
	{
		if(sap == null)
		{
			try
			{
				sap = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();				
			}
			catch (Exception e)
			{
				logger.log(Level.INFO, " ", e);
			}
		}
	}

	/**
	 * Works like the single-argument getLatestPatchDetails, but when skipReadyForUpdate is true a
	 * row with STATUS_FLAG 1024 does not force null, so the highest-build row is still returned.
	 * The current product name from CommonUtil picks the rows.
	 */
	public static Properties getLatestPatchDetails(String productName,Boolean skipReadyForUpdate)
	{
		Properties patchDetails = null;
		try
		{
			String	existingBuildNumber	= CommonUtil.getBuildNumber();
			Persistence per = (Persistence) CommonUtil.getPersistence();
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),CommonUtil.getProductName(),0);
			DataObject dataObject = per.get(tableList, criteria);
			Iterator iterator = dataObject.getRows("ADSRUMPatchDetails");
			
			while (iterator.hasNext())
			{
				Row row = (Row) iterator.next();				
				Long buildNo = (long) row.get("BUILD_NO");
				Long status = (Long) row.get("STATUS_FLAG");
				
				// Unboxing skipReadyForUpdate means a null argument throws here, and the catch
				// then returns whatever was collected so far.
				if(!skipReadyForUpdate && status.equals(1024L))
				{
					return null;
				}
				
				if(patchDetails == null || buildNo > (long) patchDetails.get("BUILD_NO"))
				{
					patchDetails = patchDetails == null ? new Properties() : patchDetails;
					patchDetails.put("PRODUCT_ID",row.get("PRODUCT_ID"));
					patchDetails.put("PRODUCT_VERSION",row.get("VERSION"));
					patchDetails.put("STATUS", row.get("STATUS_FLAG"));
					patchDetails.put("PPM_URL", row.get("PATCH_FILE"));
					patchDetails.put("EXISTING_BUILD_NO", existingBuildNumber);
					patchDetails.put("BUILD_NO", buildNo);				
				}
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return patchDetails;
	}
}

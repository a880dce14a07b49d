/*
 * Tracks and applies remote patch updates for the running product. It reads the remote report of
 * newer builds, stores downloaded patches and audit rows through the persistence layer, and builds
 * the command line that runs a patch step in a separate JVM. getPatchStatus calls
 * isPreviousUpgradeFailed first, which fills the static failedUpdateDetails map that
 * getFailedUpdateDetails reads, and otherwise falls through to fetchPatchDetails. downloadPPM then
 * fetches each patch on its own thread and records every patch with addToDB only when all of them
 * succeeded. Patch rows move through numeric STATUS_FLAG values that getPatchForUpdate,
 * getLatestPatchDetails and isPreviousUpgradeFailed test. Most methods catch their own exceptions,
 * log them and return a default such as false, null, 0 or an empty list.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.util.JarFileUtil;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.api.CreatorV2API;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateInfoParser;
import com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.CreatorCriteriaUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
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

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Static helpers layered on the onpremise class of the same simple name; constructCriteria, which
 * getRUMParam calls unqualified, is reached through that base class.
 */
public class RoboUpdateUtil extends com.calvodex.ads.fw.onpremise.roboupdate.RoboUpdateUtil
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Failed-update rows keyed by product name, each value holding the row's columns as strings;
	 * null until isPreviousUpgradeFailed first finds a failed row, and nothing in this class
	 * clears it.
	 */
	private static JSONObject failedUpdateDetails = null;
	/**
	 * Stand-alone persistence instance created by initializeStandAloneInstance and used as the
	 * target of the reflective calls in startDB and stopDB.
	 */
	private static Object sap = null;
	/**
	 * Path separator used by constructNativePath.
	 */
	private static String fs = File.separator;
	
	/**
	 * Creates the stand-alone persistence object by reflection, only while sap is still null, so
	 * repeat calls keep the first instance; a failure is only logged and leaves sap null, which
	 * startDB and stopDB then cannot use.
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
	 * Joins ADSRUMServerDetails with the product row selected by name and returns that row's
	 * IS_PATCH_AVAILABLE; the result is false when the product has no server-details row, when the
	 * lookup fails, or when a null column value fails the Boolean unboxing inside the try.
	 */
	public static boolean isPatchAvaiable(String productName)
	{
		boolean patchAvailable = false;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				patchAvailable = (Boolean)r.get("IS_PATCH_AVAILABLE");				
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
		return patchAvailable;
	}
	
	/**
	 * Same lookup as isPatchAvaiable but for IS_CONNECTION_FAILED, with false returned when no row
	 * exists or anything fails.
	 */
	public static boolean isConnectionFailed(String productName)
	{
		boolean connectionFailed = false;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				connectionFailed = (Boolean)r.get("IS_CONNECTION_FAILED");
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
		return connectionFailed;
	}
	
	/**
	 * Reads both flags from one lookup and returns them under their column names, or null when the
	 * product has no server-details row or the read fails, so callers must check for null before
	 * reading either key.
	 */
	public static JSONObject isPatchAvaiableOrConnectionFailed(String productName)
	{
		JSONObject columnDetails = null;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));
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
			logger.log(Level.INFO, " ", e);
		}
		return columnDetails;
	}
	
	/**
	 * Writes both flags for many products with one fetch and one update; patchAvailable supplies
	 * the product names, and connectionFailed must hold a value under each same name, since its
	 * string value such as "true" is converted to the column type.
	 */
	public static void updateColumnsAllProducts(Properties patchAvailable,Properties connectionFailed)
	{
		Persistence per = (Persistence) CommonUtil.getPersistence();
		DataObject obj;
		try
		{
			// One fetch serves the whole loop, so every product named in patchAvailable must have
			// its server-details row inside this result or getRow yields nothing and the failure
			// aborts all writes.
			obj = per.get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),null,1));
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Set productNames = patchAvailable.keySet();
				Iterator itr = productNames.iterator();
				while(itr.hasNext())
				{
					String productName = (String) itr.next();
					Row r = obj.getRow("ADSRUMServerDetails",new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));					
					r.set("IS_PATCH_AVAILABLE", MetaDataUtil.convert((String) patchAvailable.get(productName),r.getColumnType("IS_PATCH_AVAILABLE")));
					r.set("IS_CONNECTION_FAILED", MetaDataUtil.convert((String) connectionFailed.get(productName),r.getColumnType("IS_CONNECTION_FAILED")));
					obj.updateRow(r);					
				}
				// Nothing reaches the database until every row in the loop has been set, so one
				// bad product leaves every product unchanged.
				per.update(obj);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Sets both flags for one product; booleans go through String.valueOf so MetaDataUtil can
	 * convert "true" or "false" to the column's type, and nothing is written when the product has
	 * no server-details row.
	 */
	public static void updateColumnsSelfProduct(String productName,boolean patchAvailable,boolean connectionFailed)
	{
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");					
				r.set("IS_PATCH_AVAILABLE", MetaDataUtil.convert(String.valueOf(patchAvailable),r.getColumnType("IS_PATCH_AVAILABLE")));
				r.set("IS_CONNECTION_FAILED", MetaDataUtil.convert(String.valueOf(connectionFailed),r.getColumnType("IS_CONNECTION_FAILED")));
				obj.updateRow(r);					
				per.update(obj);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Single-flag variant of updateColumnsSelfProduct that leaves IS_PATCH_AVAILABLE as it is.
	 */
	public static void updateIsConnectionFailed(String productName,boolean connectionFailed)
	{
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");					
				r.set("IS_CONNECTION_FAILED", MetaDataUtil.convert(String.valueOf(connectionFailed),r.getColumnType("IS_CONNECTION_FAILED")));
				obj.updateRow(r);					
				per.update(obj);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Single-flag variant of updateColumnsSelfProduct that leaves IS_CONNECTION_FAILED as it is.
	 */
	public static void updateIsPatchAvailable(String productName,boolean patchAvailable)
	{
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));
			if(obj.containsTable("ADSRUMServerDetails"))
			{
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				r.set("IS_PATCH_AVAILABLE", MetaDataUtil.convert(String.valueOf(patchAvailable),r.getColumnType("IS_PATCH_AVAILABLE")));										
				obj.updateRow(r);					
				per.update(obj);
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Builds the report URL with a criteria query parameter that restricts rows to this product,
	 * newer builds, the subscriber, non-excluded emails and customer ids, and the product locale.
	 */
	public static String getRUMParam()
	{
		String url = null;
		try
		{			
			url = getRoboUpdateCreatorURL();
			Properties productDetails = CommonUtil.getProductDetails();
			String existingProductName = (String) productDetails.get("product.name");
			String existingBuildNumber = (String) productDetails.get("product.build_number");
			String[] emailId = CreatorCriteriaUtil.getEmail(false);
			JSONObject locationDetails = CountryUtil.getLocationDetails();
			String country = null;
			// Country is upper-cased when the location data has it and stays null otherwise.
			if(locationDetails.has("countryName")){
				country = locationDetails.optString("countryName").toUpperCase();
			}
			String productLocale = I18NUtil.getProductLocale().toString().toUpperCase();
			String customerId = "unknown";
			// The customer id stays "unknown" when it cannot be read, so the criteria still
			// builds.
			try {
				customerId = METrack.getCustomerID();
			} catch (Exception e) {
				logger.log(Level.INFO, "RobuopdateUtil.parseCreatorList:Exception in getting CustomerId ", e.getMessage());
			}
			JSONObject criteriaObject = constructCriteria(existingProductName, existingBuildNumber,null,emailId,customerId,country,productLocale);
			String productCriteria = criteriaObject.optString("productCriteria", null);
			String buildNumberCriteria = criteriaObject.optString("higherBuildNumberCriteria", null);
			String subscriberCriteria = criteriaObject.optString("subscriberCriteria", null);
			String excludedEmailCriteria = criteriaObject.optString("excludedEmailCriteria", null);
			String excludedCustomerIdCriteria = criteriaObject.optString("excludedCustomerIdCriteria", null);
			
			String localeIncludedCriteria = criteriaObject.optString("localeIncludedCriteria", null);
			String localeExcludedCriteria = criteriaObject.optString("localeExcludedCriteria", null);
			// The included and excluded locale parts are joined like every other part, so all of
			// them must hold for a row to match.
			String localeCriteria = localeIncludedCriteria+" && "+localeExcludedCriteria;
			
			// The six parts form one parenthesised conjunction, for example (P && B && S && E && C
			// && LI && LE), where LI and LE are the two locale parts.
			String criteria = "("+productCriteria+" && "+buildNumberCriteria+" && "+subscriberCriteria+" && "+excludedEmailCriteria+" && "+excludedCustomerIdCriteria+" && "+localeCriteria+")";
			
			// The criteria is URL-encoded as UTF-8 and appended; if a later step fails, the URL is
			// returned without criteria, and it is null only when getRoboUpdateCreatorURL itself
			// failed.
			url = url+"&criteria="+URLEncoder.encode(criteria, "UTF-8");
		}
		catch (Exception e)
		{			
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error in building creator URL ");
		}
		return url;
	}
	
	/**
	 * Fills the report URL template: {0} is OWNER_NAME, {1} is APP_LINK_NAME and {2} is the fixed
	 * report name Robo_Update_Manager_View1, with REPORT_PRIVATE_LINK appended to the pattern
	 * before formatting.
	 */
	public static String getRoboUpdateCreatorURL()
	{
		JSONObject creatorDetails = CreatorV2API.getCreatorDetails("ROBO_UPDATE_MANAGER");
		String creatorAPIURL = "https://creator.zoho.com/publishapi/v2/{0}/{1}/report/{2}?privatelink="+creatorDetails.optString("REPORT_PRIVATE_LINK", null);
		String apiURL = MessageFormat.format(creatorAPIURL, creatorDetails.optString("OWNER_NAME"), creatorDetails.optString("APP_LINK_NAME"),"Robo_Update_Manager_View1");
		return apiURL;
	}
	
	/**
	 * Turns the report response into one Properties per newer build of this product, ordered by
	 * ascending build number; creatorURL is copied into every entry unchanged.
	 */
	public static List<Properties> parseCreatorList(String creatorURL,String patchString)
	{
		List<Properties>	creatorPropList	=	new ArrayList<>();		
		try
		{
			Hashtable<String,Properties>	hash	=	new Hashtable<>();
			ArrayList	list	=	new ArrayList();									
			// The response arrives URI-encoded and must be decoded before the JSON parse, or the
			// parse fails and an empty list is returned.
			patchString = StrUtil.decodeURIComponent(patchString);			
			JSONObject	ppmObject =	new	JSONObject(patchString);
			JSONArray	ppmArray =	ppmObject.optJSONArray("data");
			JSONObject valObj = null;
			String existingBuildNumber	= CommonUtil.getBuildNumber();
			String productName = CommonUtil.getProductName();
			String productVersion = CommonUtil.getProductVerion();
			// A non-numeric current build number throws here, and the catch returns the empty
			// list.
			Long buildNo = Long.parseLong(existingBuildNumber);
			
			// for parsing and getting features list
			String features = parseFeaturesArray(ppmArray, buildNo);
			
			if(ppmArray	!=	null && ppmArray.length() !=	0)
			{
				for	(int	i	=	0; i < ppmArray.length(); i++)
				{
					// Each element is re-read from its string form; an element with no BUILD_NO or
					// PRODUCT_NAME throws, and since creatorPropList is filled only after the
					// loop, any such failure returns an empty list.
					valObj =	new	JSONObject(ppmArray.optString(i,	new	JSONObject().toString()));
					String	ppmURL	=	valObj.optString("PPM_URL",	null);
					Long ppmBuildNumber	=	valObj.getLong("BUILD_NO");
					String baseBuild = valObj.optString("BASE_BUILD");
					String ppmProductName = valObj.optString("PRODUCT_NAME",null);
					
					// Only entries for this product with a strictly higher build pass; with
					// current build 6100, entries 6110 and 6105 are kept and 6100 is skipped.
					if(ppmProductName.equals(productName) && ppmBuildNumber > buildNo){
						DataObject dob = CommonUtil.getPersistence().get(Arrays.asList("ADSRUMServerDetails","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),valObj.optString("PRODUCT_NAME",null),0));
						// PRODUCT_ID comes from the local product row, not from the report.
						Row r = dob.getFirstRow("ADSProducts");
						Properties	creatorProp		=	new	Properties();
						creatorProp.put("CREATOR_URL",	creatorURL);
						creatorProp.put("PPM_URL",	ppmURL);
						creatorProp.put("EXISTING_BUILD_NO", existingBuildNumber);
						creatorProp.put("EXISTING_VERSION", productVersion);
						creatorProp.put("BUILD_NO",	ppmBuildNumber.toString());
						creatorProp.put("BASE_BUILD", baseBuild);
						creatorProp.put("PRODUCT_VERSION",	valObj.optString("VERSION",	null));
						creatorProp.put("PRODUCT_ID", r.get("PRODUCT_ID"));
						creatorProp.put("PRODUCT_NAME",	valObj.optString("PRODUCT_NAME",null));
						creatorProp.put("DOWNLOAD_LIMIT",	valObj.optString("DOWNLOAD_LIMIT",	null));
						creatorProp.put("DOWNLOADED_COUNT",	valObj.optString("DOWNLOADED_COUNT",	null));										
						creatorProp.put("FEATURES",	features);
						creatorProp.put("CX_DOWNLOAD_LIMIT", valObj.optString("CX_DOWNLOAD_LIMIT", null));
						creatorProp.put("CX_DOWNLOADED_COUNT", valObj.optString("CX_DOWNLOADED_COUNT", null));
								
						// The hash keeps the properties by build string while the list keeps the
						// Long build numbers, so the numeric sort below decides the output order.
						hash.put(ppmBuildNumber.toString(),	creatorProp);
						list.add(ppmBuildNumber);
					}
				}
				// Sorting Longs gives numeric order, so builds 6110 and 6105 come out as 6105 then
				// 6110.
				Collections.sort(list);
				
				for(int i=0;i<list.size();i++){
					String ppmBuildNumber = list.get(i).toString();
					creatorPropList.add(hash.get(ppmBuildNumber));
				}
			}
		}
		catch (Exception e)
		{			
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error in parsing creator URL ");
		}
		return creatorPropList;
	}
	
	/**
	 * Removes ADSRUMPatchDetails rows matched by PRODUCT_ID under comparator 1 against null;
	 * failures are only logged.
	 */
	public static void deleteDB()
	{
		try
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"), null, 1));
		}
		catch (Exception e)
		{			
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Inserts or updates the patch row for one downloaded patch, mirrors it to the patch file,
	 * then reports the download to the remote report.
	 */
	public static void addToDB(Properties patchDetails)
	{
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			Criteria criteria = new Criteria(new Column("ADSRUMPatchDetails","PRODUCT_ID"), patchDetails.get("PRODUCT_ID"), 0);
			criteria = criteria.and(new Column("ADSRUMPatchDetails","BASE_BUILD"), patchDetails.getProperty("BASE_BUILD"), 0);
			// BUILD_NO is matched with comparator 6 while product and base build must be equal;
			// the first matching row is reused rather than a new one added.
			criteria = criteria.and(new Column("ADSRUMPatchDetails","BUILD_NO"), patchDetails.getProperty("BUILD_NO"), 6);			
			DataObject obj = (DataObject) per.get("ADSRUMPatchDetails", criteria);
			// An empty result means a new row is built and added; otherwise the first found row is
			// overwritten.
			Row r = obj.isEmpty() ? new Row("ADSRUMPatchDetails") : obj.getRow("ADSRUMPatchDetails");
			r.set("PRODUCT_ID",MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_ID")),r.getColumnType("PRODUCT_ID")));
			r.set("VERSION",MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_VERSION")),r.getColumnType("VERSION")));
			r.set("BUILD_NO",MetaDataUtil.convert(String.valueOf(patchDetails.get("BUILD_NO")),r.getColumnType("BUILD_NO")));
			r.set("PATCH_FILE",MetaDataUtil.convert(String.valueOf(patchDetails.get("PPM_URL")),r.getColumnType("PATCH_FILE")));			
			r.set("BASE_BUILD",MetaDataUtil.convert(String.valueOf(patchDetails.get("BASE_BUILD")),r.getColumnType("BASE_BUILD")));
			
			if(obj.isEmpty()){
				obj.addRow(r);
			}
			else{
				obj.updateRow(r);
			}
			// The file copy is written before the database update, so a failed update can leave
			// the file ahead of the table; the remote count call runs only after the update
			// succeeds.
			RoboUpdateFileUtil.addPatchDetailsToFile(patchDetails);
			per.update(obj);
			updateDownloadedPPMCount(patchDetails);
		}
		catch (Exception e)
		{			
			logger.log(Level.INFO, " ", e);
		}		
	}
	
	/**
	 * Deletes the folder at server.home plus folderName and its direct children only; folderName
	 * is appended with no separator, so it must begin with one, as in "/Patch/temp".
	 */
	public static void clearFolder(String folderName)
	{
		String homeDir	=	System.getProperty("server.home");
		String	folder	=	homeDir	+	folderName;			
		File	file	=	new	File(folder);				
		if(file.exists())
		{	
			String[]	children	=	file.list();					
			for	(String	x	:	children)
			{
				// File.delete cannot remove a non-empty directory, so nested content survives and
				// then also keeps the folder itself from being deleted.
				new	File(folder,	x).delete();
			}										
			file.delete();
		}
	}
	
	/**
	 * Returns one JSON entry per audit row of the product, or null when the join has no
	 * ADSRUMAudit rows or reading fails.
	 */
	public static List<JSONObject> getUpdateHistory(String productName)
	{
		List<JSONObject> updateHistory = null;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList("ADSRUMAudit","ADSProducts"),new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0));
			if(obj.containsTable("ADSRUMAudit"))
			{
				updateHistory = new ArrayList<>();
				Iterator it = obj.getRows("ADSRUMAudit");
				JSONObject history;
				while(it.hasNext())
				{
					history = new JSONObject();
					Row row = (Row) it.next();
					// The display string reads like "<product> <version> Build <number>", using
					// the running product's name rather than a stored one.
					String productFullName = CommonUtil.getProductName()+" "+(String)row.get("VERSION")+" Build "+row.get("BUILD_NO");
					SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
					// UPDATED_TIME is epoch milliseconds, formatted with day, full month name,
					// year, AM/PM marker and a 24-hour time.
					Date installedOn = new Date((long) row.get("UPDATED_TIME"));
					String statusMessage = (String) row.get("STATUS_MESSAGE");
					
					history.put("PRODUCT_NAME", productFullName);
					history.put("DISPLAY_NAME", CommonUtil.getProductName());
					history.put("BUILD_NO", row.get("BUILD_NO"));
					history.put("INSTALLED_ON", dateFormat.format(installedOn));
					history.put("STATUS_MESSAGE", statusMessage);
					
					updateHistory.add(history);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error in reading update history");
		}
		return updateHistory;
	}
	
	/**
	 * Picks the patch row with the lowest build number for this product, unless a row with
	 * STATUS_FLAG 512 is met first, in which case that row is moved to 1024 and null is returned.
	 */
	public static JSONObject getPatchForUpdate()
	{
		JSONObject patchDetails = null;
		try
		{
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
				Long buildNo = Long.parseLong(row.get("BUILD_NO").toString());
				Long status = (Long) row.get("STATUS_FLAG");
				
				// The status change is written at once and the scan stops, so rows after this one
				// are not considered on this call.
				if(status.equals(512L))
				{
					try
					{	
						row.set("STATUS_FLAG",Long.valueOf(1024L));
						dataObject.updateRow(row);
						CommonUtil.getPersistence().update(dataObject);
						return null;
					}
					catch (Exception e)
					{
						logger.log(Level.INFO, "Exception in RoboUpdateUtil:getPatchForUpdate()", e.getMessage());
						return null;
					}					
				}
				
				// The strict less-than keeps the first row seen among rows with equal build
				// numbers.
				if(patchDetails == null || buildNo < patchDetails.getLong("buildNo"))
				{
					if(patchDetails == null)						
					{
						patchDetails = new JSONObject();
					}
					
					patchDetails.put("buildNo",buildNo);
					patchDetails.put("productId",row.get("PRODUCT_ID"));
					patchDetails.put("patchFile", row.get("PATCH_FILE"));
					patchDetails.put("version",row.get("VERSION"));
					patchDetails.put("status",row.get("STATUS_FLAG"));	
					patchDetails.put("baseBuild",row.get("BASE_BUILD"));
				}				
			}			
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return patchDetails;
	}
	
	/**
	 * Deletes this product's patch rows whose BUILD_NO matches productBuildNo under comparator 6,
	 * then removes the same entries from the patch file.
	 */
	public static void removePreviousPatches(Long productBuildNo)
	{
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),CommonUtil.getProductName(),0);
			Criteria cri	=	new	Criteria(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"),	productBuildNo,	6);
			
			DataObject dataObject = per.get(tableList, criteria);			
			// deleteRows only marks rows in the fetched object; the following update is what
			// removes them from the database.
			dataObject.deleteRows("ADSRUMPatchDetails",cri);
			per.update(dataObject);
			RoboUpdateFileUtil.removePreviousPatchFromFile(productBuildNo);
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
	}
	
	public static boolean updatePatchStatus(Long productId, Long buildNo, Long status)
	{
		// Updates the status and leaves TRIED_COUNT untouched.
		return updatePatchStatus(productId, buildNo, status, null);
	}
	
	/**
	 * Sets STATUS_FLAG, and TRIED_COUNT when given, on the row for this product and build; returns
	 * true only when such a row existed and the update succeeded.
	 */
	public static boolean updatePatchStatus(Long productId, Long buildNo, Long status,Long triedCount)
	{
		boolean updated	=	false;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"),productId,0);
			criteria = criteria.and(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"),buildNo,0);			
			DataObject dataObject = per.get("ADSRUMPatchDetails", criteria);
			
			if(dataObject.containsTable("ADSRUMPatchDetails"))
			{
				Row row = dataObject.getFirstRow("ADSRUMPatchDetails");
				row.set("STATUS_FLAG", MetaDataUtil.convert(String.valueOf(status), row.getColumnType("STATUS_FLAG")));
				
				if(triedCount!=null)
				{
					row.set("TRIED_COUNT", MetaDataUtil.convert(String.valueOf(triedCount), row.getColumnType("TRIED_COUNT")));
				}
				dataObject.updateRow(row);
				per.update(dataObject);
				updated	=	true;				
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return updated;	
	}

	/**
	 * Starts the stand-alone database through a reflective call on sap, so
	 * initializeStandAloneInstance must have run first; with sap still null the call fails and is
	 * only logged.
	 */
	public static void startDB()
	{
		try
		{
			// Table creation is switched to non-concurrent through a system property set before
			// the server starts.
			System.setProperty("concurrent.tablecreation","false");		
			Method method	=(Method)Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer");
			method.invoke(sap);
		}
		catch (Exception e)
		{			
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/**
	 * Stops the stand-alone database on the same sap instance; a failure is logged without the
	 * exception.
	 */
	public static void stopDB()
	{
		try
		{
			Method method = (Method)Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
			method.invoke(sap);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Error occurred in RoboUpdateUtil.stopDB()");
		}
	}
	
	/**
	 * Always appends a new process-audit row and never updates one; returns false only when
	 * building or adding the row throws.
	 */
	public static boolean updateRUMProcessAudit(JSONObject patchDetails)
	{
		boolean updated = false;
		try
		{			
			Persistence per = (Persistence) CommonUtil.getPersistence();
			DataObject dataObject = per.constructDataObject();
			Row row = new Row("ADSRUMProcessAudit");
			// The updatedTime value is used when present, else the current epoch milliseconds.
			String time = patchDetails.optString("updatedTime",null)!=null ? patchDetails.optString("updatedTime",null) : String.valueOf(new Date().getTime());
			row.set("PRODUCT_ID",MetaDataUtil.convert(String.valueOf(patchDetails.optString("productId", null)),row.getColumnType("PRODUCT_ID")));
            row.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.optString("buildNo", null)),row.getColumnType("BUILD_NO")));
            row.set("VERSION", MetaDataUtil.convert(String.valueOf(patchDetails.optString("version", null)),row.getColumnType("VERSION")));
            row.set("STATUS", MetaDataUtil.convert(String.valueOf(patchDetails.optString("updateStatus", null)),row.getColumnType("STATUS")));
            row.set("STATUS_MESSAGE", MetaDataUtil.convert(String.valueOf(patchDetails.optString("statusMessage", null)),row.getColumnType("STATUS_MESSAGE")));
            row.set("PROCESS_NAME", MetaDataUtil.convert(String.valueOf(patchDetails.optString("processName", null)),row.getColumnType("PROCESS_NAME")));
            row.set("UPDATED_TIME", MetaDataUtil.convert(time, row.getColumnType("UPDATED_TIME")));
            
            dataObject.addRow(row);
            per.add(dataObject);
            updated = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return updated;
	}
	
	/**
	 * Upserts the audit row keyed by productId and buildNo; returns true once the add or update
	 * has been issued.
	 */
	public static boolean updateAudit(JSONObject patchDetails)
	{
		boolean updated = false;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"),patchDetails.optString("productId",null),0);
			criteria = criteria.and(Column.getColumn("ADSRUMAudit", "BUILD_NO"),patchDetails.optString("buildNo",null),0);
			
			DataObject dataObject = (DataObject) per.get("ADSRUMAudit",criteria);
			Row row = null;
			if(dataObject.isEmpty())
			{
				dataObject = per.constructDataObject();
				row = new Row("ADSRUMAudit");
				row.set("PRODUCT_ID",MetaDataUtil.convert(String.valueOf(patchDetails.optString("productId", null)),row.getColumnType("PRODUCT_ID")));
				row.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.optString("buildNo", null)),row.getColumnType("BUILD_NO")));
				row.set("VERSION", MetaDataUtil.convert(String.valueOf(patchDetails.optString("version", null)),row.getColumnType("VERSION")));
				row.set("STATUS", MetaDataUtil.convert(String.valueOf(patchDetails.optString("updateStatus", null)),row.getColumnType("STATUS")));
				row.set("STATUS_MESSAGE", MetaDataUtil.convert(String.valueOf(patchDetails.optString("statusMessage", null)),row.getColumnType("STATUS_MESSAGE")));
				// An inserted row takes the updateTime key, unlike the updatedTime key read in
				// updateRUMProcessAudit, and falls back to now.
				row.set("UPDATED_TIME", MetaDataUtil.convert(patchDetails.optString("updateTime", String.valueOf(new Date().getTime())),row.getColumnType("UPDATED_TIME")));
				row.set("START_TIME", patchDetails.optLongObject("startTime", null));
				
				dataObject.addRow(row);
				per.add(dataObject);
			}
			else
			{
				row = dataObject.getFirstRow("ADSRUMAudit");
				row.set("VERSION", MetaDataUtil.convert(String.valueOf(patchDetails.optString("version", null)),row.getColumnType("VERSION")));
				row.set("STATUS", MetaDataUtil.convert(String.valueOf(patchDetails.optString("updateStatus", null)),row.getColumnType("STATUS")));
				row.set("STATUS_MESSAGE", MetaDataUtil.convert(String.valueOf(patchDetails.optString("statusMessage", null)),row.getColumnType("STATUS_MESSAGE")));
				// An updated row always gets the current time, whatever the input holds, and
				// START_TIME is replaced, becoming null when startTime is absent.
				row.set("UPDATED_TIME", MetaDataUtil.convert(String.valueOf(new Date().getTime()), row.getColumnType("UPDATED_TIME")));
				row.set("START_TIME", patchDetails.optLongObject("startTime", null));

				dataObject.updateRow(row);
				per.update(dataObject);
			}
             
			updated = true;
			
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return updated;
	}
	
	/**
	 * Deletes by product and build; returns true when the delete call does not throw, even if
	 * nothing matched.
	 */
	public static boolean removePatchDetails(Long productId, Long buildNo)
	{
		boolean removed = false;
		try
		{
			Persistence per = (Persistence) CommonUtil.getPersistence();			
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"),productId,0);
			criteria = criteria.and(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"),buildNo,0);
			per.delete(criteria);
			removed = true;
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return removed;
	}
	
	/**
	 * Lists the build numbers of this product's patch rows whose patch file is still on disk under
	 * the patch folder.
	 */
	public static List<String> getExistingPatchBuild(String productName)
	{
		List<String> existingPatchBuildNo = new ArrayList<>();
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
					existingPatchBuildNo.add(row.get("BUILD_NO").toString());
				}				
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return existingPatchBuildNo;
	}
	
	/**
	 * Maps each base build to its patch build number for patches whose file is on disk; a row with
	 * no base build maps its own build to itself, and a later row with the same base overwrites an
	 * earlier one.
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
	 * Returns the highest patch build number stored for the product, or 0 when it has none or the
	 * query fails.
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
			// Left joins keep the product row even with no patch rows, which then leaves the
			// iterator empty and the result 0.
			boolean[] isLeftJoins = new boolean[tableList.size()];
            Arrays.fill(isLeftJoins, true);
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0);
			SelectQuery query = QueryConstructor.get(tableList, isLeftJoins, criteria);
			// Sorting BUILD_NO with the ascending flag false puts the highest build first, so only
			// the first row is read.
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
	 * Returns true when the product has a patch row whose STATUS_FLAG is 8, 8192, 16384 or 131056,
	 * storing that row in failedUpdateDetails for getFailedUpdateDetails.
	 */
	public static boolean isPreviousUpgradeFailed(String productName)
	{
		try
		{
			//clean up flag 
			Criteria crit		=	new	Criteria(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"),	CommonUtil.getBuildNumber(),	6);
			// Rows whose BUILD_NO matches the running build number under comparator 6 are deleted
			// before the check, so they can never be reported as failed.
			CommonUtil.getPersistence().delete(crit);
			
			
			Persistence per = (Persistence) CommonUtil.getPersistence();			
			List<String> tableList = new ArrayList<>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),productName,0);
			Criteria statusCrit	=	new	Criteria(Column.getColumn("ADSRUMPatchDetails",	"STATUS_FLAG"),	Long.valueOf(8L),	0);
			statusCrit	=	statusCrit.or(Column.getColumn("ADSRUMPatchDetails","STATUS_FLAG"),	Long.valueOf(8192L),	0);
			statusCrit	=	statusCrit.or(Column.getColumn("ADSRUMPatchDetails","STATUS_FLAG"),	Long.valueOf(16384L),0);
			statusCrit	=	statusCrit.or(Column.getColumn("ADSRUMPatchDetails","STATUS_FLAG"),Long.valueOf(131056L),	0);
			criteria	=	criteria.and(statusCrit);
			DataObject dataObject = per.get(tableList, criteria);				
			
			if(dataObject.isEmpty())
			{
				return false;
			}
			
			
			
			// With several failed rows only the first is kept, and it replaces any earlier entry
			// for this product.
			Row row = dataObject.getFirstRow("ADSRUMPatchDetails");
			JSONObject updateDetails = new JSONObject();
			List<String> columns = row.getColumns();
			
			for (String column : columns)
			{
				// Every column is stored as a string, or as null when the column is null, so
				// callers read values such as BUILD_NO with optString.
				updateDetails.put(column, row.get(column) != null ? row.get(column).toString() : null);
			}
			
			failedUpdateDetails = failedUpdateDetails == null ? new JSONObject() : failedUpdateDetails;
			failedUpdateDetails.put(productName, updateDetails);
			logger.log(Level.INFO, "isPreviousUpgradeFailed : true");
			return true;
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, " ", ex);
		}
		return false;
	}

	/**
	 * Must be called only after isPreviousUpgradeFailed returned true for this product: the map is
	 * null until then, and that null is not caught here; a missing product key returns null after
	 * logging.
	 */
	public static JSONObject getFailedUpdateDetails(String productName)
	{
		try
		{
			return failedUpdateDetails.getJSONObject(productName);
		}
		catch (JSONException e)
		{
			logger.log(Level.INFO, " ", e);
		}
		return null;			
	}
	
	/**
	 * Returns the highest-build patch row of the running product as Properties, or null when there
	 * is none; unless skipReadyForUpdate is true, any row with STATUS_FLAG 1024 makes the result
	 * null.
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
				
				// The check runs row by row, so a 1024 row found after others still discards what
				// was collected.
				if(!skipReadyForUpdate && status.equals(1024L))
				{
					return null;
				}
				
				// The strict greater-than keeps the first row seen among equal builds.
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
	
	/**
	 * Checks only the file name after the last '/'; for "downloads/abc.ppm" it looks for abc.ppm
	 * in the patch folder under server.home.
	 */
	private static boolean isPatchExists(String patchFile)
	{
		try
		{
			patchFile = patchFile.substring(patchFile.lastIndexOf("/")+1);
			File file = new File(System.getProperty("server.home")+File.separator+"/Patch/Roboupdate",patchFile);		
			return file.exists();				
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, " ", e);
		}
		return false;
	}	
	
	
	/**
	 * Reads the DBName entry of the persistence configuration.
	 */
	public static String getDBName()
	{		
       String dbName = getPersistenceConfig("DBName");
		
	   return dbName;
	}
	
	/**
	 * Parses the persistence configuration file under server.home and returns the named value, or
	 * null when the file cannot be parsed.
	 */
	public static String getPersistenceConfig(String configName)
    {
		String value = null;
		try
		{
			String fileName = System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
	        ConfigurationParser parser = new ConfigurationParser(fileName);
	        value = parser.getConfigurationValue(configName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
        return value;
    }
	
	/**
	 * Sends "-1" to the remote report for the downloaded build, under CX_DOWNLOADED_COUNT when
	 * IS_LICENSED_USER is "true" and DOWNLOADED_COUNT otherwise; every failure is caught and
	 * logged despite the throws clause.
	 */
	public static void updateDownloadedPPMCount(Properties patchDetails) throws Exception
	{
		try
		{
			String productName = CommonUtil.getProductName();
			String buildNumber = (String) patchDetails.get("BUILD_NO");
			// For build 6110 of product X this gives BUILD_NO == 6110 && PRODUCT_NAME=="X";
			// BUILD_NO must be a String in the Properties, as the cast requires.
			String criteria = "BUILD_NO == "+buildNumber+" && PRODUCT_NAME==\""+productName+"\"";
			boolean isLicensedUser = Boolean.parseBoolean((String) patchDetails.get("IS_LICENSED_USER"));
			JSONObject parameters = new JSONObject();
			if(isLicensedUser)
			{
				parameters.put("CX_DOWNLOADED_COUNT", "-1");
			}
			else
			{
				parameters.put("DOWNLOADED_COUNT", "-1");
			}
			
			CreatorAPIHandler.updateData("ROBO_UPDATE_MANAGER","Robo_Update_Manager_View1", parameters,criteria);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " ", e);
			logger.log(Level.INFO, "Error in updateDownloadedPPMCount");
		}
	}
	
	/**
	 * Checks free space twice: the library check must pass, then free bytes must exceed the sizes
	 * derived from the patch archive.
	 */
	public static boolean isDiskSpaceAvailable(String patchFilePath) throws Exception
    {
		boolean result = false;
        try
        {
        	String partition = System.getProperty("server.home");
        	result = UpdateManagerUtil.isDiskSpaceAvailable(patchFilePath, "logs", partition);
        	
        	if(result){
        		try {	        		
            		// freeSpaceKb reports kilobytes, so multiplying by 1024 gives bytes comparable
            		// with the zip entry sizes.
            		long freeDiskSpace = FileSystemUtils.freeSpaceKb()*1024;
	        		long compareSize = 0L;
	        		long unCompressedSize = 0L;
	        		ZipFile zf = new ZipFile(patchFilePath);
	        		Enumeration e = zf.entries();
	        		while(e.hasMoreElements()){
	        			ZipEntry ze = (ZipEntry) e.nextElement();
	        			unCompressedSize += ze.getSize();
	        		}
	        		
	        		// The requirement is four times the unpacked size plus twice the archive size:
	        		// unpacked 100 MB and archive 40 MB need more than 480 MB free.
	        		compareSize = unCompressedSize*3;
	        		
	        		long patchSize = new File(patchFilePath).length();
	        		compareSize = compareSize+(patchSize*2);	        	
	        		compareSize = compareSize+(unCompressedSize);
	        	
	        	logger.log(Level.INFO, "Free Space Available :"+freeDiskSpace);
	        	logger.log(Level.INFO, "PPM Extract size :"+unCompressedSize);
	        	logger.log(Level.INFO, "Compare value :"+compareSize);
	        	// A failure while reading the archive keeps result true from the library check,
	        	// since the catch leaves it unchanged.
	        	result = freeDiskSpace > compareSize ? true : false;
        		}
        		catch(Exception e)
        		{
        			logger.log(Level.INFO, " ", e);
        		}
        	}
        }
        catch(NoSuchMethodError nsm){
        	// When the library method is not present at run time, the only test is that free bytes
        	// exceed twice the unpacked size, so 100 MB unpacked needs more than 200 MB free.
        	try {
        		long freeDiskSpace = FileSystemUtils.freeSpaceKb()*1024;
        		long ppmSize = 0L;
        		ZipFile zf = new ZipFile(patchFilePath);
        		Enumeration e = zf.entries();
        		while(e.hasMoreElements()){
        			ZipEntry ze = (ZipEntry) e.nextElement();
        			ppmSize += ze.getSize();
        		}
        	
        	logger.log(Level.INFO, "Free Space Available :"+freeDiskSpace);
        	logger.log(Level.INFO, "PPM Size :"+ppmSize);
        	result = freeDiskSpace > ppmSize*2 ? true : false;
        	}
        	catch(Exception e)
        	{
        		logger.log(Level.INFO, " ", e);
        	}
        }
        
        catch(Exception e){
        	// Other exceptions from the library check propagate to the caller.
        	throw e;
        }
        return result;
    }
	
	/**
	 * Collects the feature entries of every report entry newer than buildNo and renders the top
	 * ones as text; an entry whose Features cannot be parsed is skipped, and any other failure
	 * returns an empty string.
	 */
	private static String parseFeaturesArray(JSONArray ppmArray,Long buildNo)
	{
		String parsedList = "";
		try 
		{
			JSONArray featureList	=	new	JSONArray();
			for	(int	i	=	0; i < ppmArray.length(); i++)
			{
				if(buildNo < ppmArray.getJSONObject(i).getLong("BUILD_NO")){													
					if(ppmArray.getJSONObject(i).has("Features"))
					{
						try {
	                        String features	=	ppmArray.getJSONObject(i).optString("Features",null);
	                        if(features != null && !features.isEmpty()){
	                                // Features holds a JSON array in string form, whose items are
	                                // appended in report order.
	                                JSONArray featureArray	=	new	JSONArray(features);
	                                for	(int	j	=	0; j < featureArray.length(); j++)
	                                {
	                                    featureList.put(featureArray.get(j));
	                                }		                                
	                        }
						}catch (Exception ee) {
							logger.log(Level.INFO,"Exception parsing features array exception is "+ee);
						}
					}
				}
			}
			parsedList = parseFeatureList(featureList);
			
		} catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception parsing features array "+e.getMessage());

		}
		
		return parsedList;
	}

	/**
	 * Picks categories by total feature count: Features and New Feature always, Enhancements only
	 * with fewer than 10 entries, Fixes only with fewer than 5, so 7 entries include Enhancements
	 * but not Fixes.
	 */
	private static String parseFeatureList(JSONArray featureList) {
		
		StringBuilder	featureStr		=	new	StringBuilder();
		try	
		{
			JSONArray parsedFeatures		=	new	JSONArray();
			int size	=	featureList.length();
			parseCategory(featureList, parsedFeatures, "Features");
			parseCategory(featureList, parsedFeatures, "New Feature");
			if(size<10) {parseCategory(featureList, parsedFeatures, "Enhancements");}
			if(size<5) {parseCategory(featureList, parsedFeatures, "Fixes");}
			featureStr.append(parseFeatureMap(parsedFeatures));
			
		} catch (Exception e) 
		{
			logger.log(Level.INFO, "Exception parsing features array ",e);
		}
		
		return featureStr.toString();
	}

	/**
	 * Appends the features whose TYPE equals category, ignoring case, after what is already in
	 * parsedFeatures, then sorts only that newly added block.
	 */
	private static void parseCategory(JSONArray featureList, JSONArray parsedFeatures,String category) {
		try {
			int startSize = parsedFeatures.length();
			int i = startSize;
			for(int j=0;j<featureList.length();j++){
				JSONObject featureObj = featureList.getJSONObject(j);
				if((featureObj.optString("TYPE", null)).equalsIgnoreCase(category)){
					parsedFeatures.put(featureObj);
					i++;
				}
			}	
			sortByImportance(parsedFeatures, startSize);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception parsing list ",e);
		}	
	}

	/**
	 * Sorts the block from startSize to the end by FEATURE_IMPORTANCE, highest first; comparing
	 * every i with every j and swapping when i's value is larger gives that order, so [1,2]
	 * becomes [2,1].
	 */
	private static void sortByImportance(JSONArray parsedFeatures, int startSize) {
		try {
			int trueSize = parsedFeatures.length();
			for(int i = startSize; i<trueSize;i++){
				for(int j = startSize; j<trueSize; j++){
					if(parsedFeatures.getJSONObject(i).getInt("FEATURE_IMPORTANCE")>parsedFeatures.getJSONObject(j).getInt("FEATURE_IMPORTANCE")){
						JSONObject temp = parsedFeatures.getJSONObject(i);
						parsedFeatures.put(i,parsedFeatures.getJSONObject(j));
						parsedFeatures.put(j,temp);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while sorting the features map ",e);
		}
	}

	/**
	 * Renders at most five features, i from 0 to 4, in parsedFeatures order, so category order and
	 * importance decide which are shown.
	 */
	private static String parseFeatureMap(JSONArray parsedFeatures) 
	{
		StringBuilder featureHtml = new StringBuilder();
		try 
		{
			// The bundle follows the server's default locale, not the requester's.
			ADSResourceBundle rb = I18N.getInstance().getBundle(Locale.getDefault());
			for(int i=0; i<parsedFeatures.length() && i<=4 ; i++ )
			{
				JSONObject featureObj = parsedFeatures.getJSONObject(i);
				String feature 		 = featureObj.optString("FEATURE_NAME",null);
				String featureDesc	= featureObj.optString("FEATURE_DESC", null);
				// Each feature is formatted with the features_list message, with name as {0} and
				// description as {1}.
				featureHtml.append(MessageFormat.format(rb.getString("ads.support.roboupdate.features_list"),feature,featureDesc)); 
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception forming the features html ",e);
		}
		return featureHtml.toString();
	}
	
	/**
	 * Fills the latest_version_available mail: {0} current build, {1} new build, {2} product name,
	 * {3} service pack link, {4} feature text, {5} release notes link, {6} support mail, {7} phone
	 * number, {8} chat link.
	 */
	public	static	String	getNotifyAdminMessage(Properties patchDetails,ADSResourceBundle rb)
	{	
		Object[]	params	=	{
			CommonUtil.getBuildNumber(),
			patchDetails.get("BUILD_NO"),
			patchDetails.get("PRODUCT_NAME"),
			rb.getString("ads.support.roboupdate.service_pack_link"),
			patchDetails.get("FEATURES"),
			rb.getString("ads.support.roboupdate.release_notes_link"),
			rb.getString("ads.support.roboupdate.support_mail"),
			rb.getString("ads.support.roboupdate.phone_number"),
			rb.getString("ads.support.roboupdate.24_5_chat_link")};
		String	mailContent	=	MessageFormat.format(rb.getString("ads.support.roboupdate.mail.latest_version_available"),params);
		return	mailContent.toString();		
	}	
	
	public static String getHomeDir(){
		// server.home wins, and product.home is used only when it is unset.
		return System.getProperty("server.home")!=null ? System.getProperty("server.home") : System.getProperty("product.home");
	}
	
	/**
	 * Builds the command line that runs one patch step in a new JVM after extracting its dependent
	 * jars; returns an empty string when the patch file is missing or anything fails.
	 */
	public	static	String	getProcessCommand(JSONObject patchDetails,RoboUpdateInfoParser parser,String processName,String actionName)
	{
		String	command	= "";
		try	{
			String	roboupdate	=	System.getProperty("roboupdate");
			String	ppmLib		=	System.getProperty("ppmLib");
			String	homeDir		=	getHomeDir();
			String	patchLocation	=	homeDir	+	"/Patch/Roboupdate";
			String	tempPPMDir		=	patchLocation	+	File.separator	+	"temp";
			
			String jreFolder = System.getProperty("jreFolder")!=null ? System.getProperty("jreFolder") : "jre";
			
			String	ppmPatch= patchDetails.optString("patchFile",	null);
			// Only the name after the last '/' is kept, since the patch is looked for in the local
			// patch folder.
			String	ppmFileName	=	ppmPatch.substring(ppmPatch.lastIndexOf("/")+1);
			String	processorClassName	=	parser.getProcessInfo(processName,	"className");
			ArrayList<String> dependentClassList	=	parser.getDependentJarForProcess(processName);
			List<String>	dependentClassPathList	=	parser.getDependentClassPathForProcess(processName);
			
			String	classpath		=	"";
			String nativePath = "";
			
			// With roboupdate set to true, classpath and native path point into ppmLib; otherwise
			// the classpath keeps its listed paths and the native path uses lib.
			if(roboupdate !=null && roboupdate.equalsIgnoreCase("true")){
				classpath		=	constructClassPath(parser.getClasspathForProcess(processName),	dependentClassPathList,	homeDir,ppmLib,	tempPPMDir);
				nativePath		=	constructNativePath(homeDir,ppmLib,tempPPMDir);
			}
			else{
				classpath		=	constructClassPath(parser.getClasspathForProcess(processName),	dependentClassPathList,	homeDir,	null,	tempPPMDir);
				nativePath		=	constructNativePath(homeDir,"lib",tempPPMDir);
			}
				
			File	file	=	new	File(patchLocation	+	File.separator	+	ppmFileName);
			// The missing-file check comes after the classpath work, so a missing patch still
			// returns an empty string without extracting anything.
			if (!file.exists())
			{
				return	command;
			}

			// The dependent jars are extracted into the temp folder, where the dependent classpath
			// entries expect them.
			JarFileUtil.extractJarFile(patchLocation	+	File.separator	+	ppmFileName,	dependentClassList,	new	File(tempPPMDir));

			// The executable path uses backslashes and java.exe under homeDir and jreFolder, with
			// a trailing space before the options.
			command	=	"\""+	homeDir	+	"\\"+jreFolder+"\\bin\\java.exe\" ";

			// -Xmx is added only when the parser defines a value; for "512m" it becomes -Xmx512m.
			String	maxMemory	=	parser.getProperty("Xmx");
			
			if(maxMemory	!=	null)
			{
				command	=	command	+	"-Xmx"	+	maxMemory;
			}

			if("BackUpRestore".equalsIgnoreCase(processName))
			{
				// The backup directory falls back to /patch/roboupdate/Backup when backUpLocation
				// is not set.
				String	backUpDir	=	parser.getProperty("backUpLocation")	==	null	?	"/patch/roboupdate/Backup"	:	parser.getProperty("backUpLocation");
				command	=	command	+	" -DbackUpDir=\""	+	backUpDir	+	"\"";
			}

			// For an install step, a pending installer jar_new in lib first replaces the current
			// jar and is deleted, so the comparison below sees the updated jar.
			if("InstallPatch".equalsIgnoreCase(processName) && "INSTALL".equalsIgnoreCase(actionName)){
				//checking for AdventNetUpdateManagerInstaller.jar need to copy
				String existingJarFilePath = homeDir+File.separator+"lib"+File.separator+"AdventNetUpdateManagerInstaller.jar";
				String newJarFilePath = tempPPMDir+File.separator+"lib"+File.separator+"AdventNetUpdateManagerInstaller.jar_new";
				File newJarFile = new File(newJarFilePath);
				File existingNewJar = new File(existingJarFilePath+"_new");
				File existingJarFile = new File(existingJarFilePath);
				if(existingNewJar.exists()){
					logger.log(Level.INFO, "Found new AdventNetUpdateManagerInstaller.jar,Renaming it");
					FileUtils.copyFile(existingNewJar, existingJarFile);
					existingNewJar.delete();
				}
				// The flag UM_NEWSOURCE_INVOKED=yes is added only when both jars exist and their
				// content differs.
				if(newJarFile.exists() && existingJarFile.exists()){
					boolean diff = FileUtil.checkFilesDiffer(newJarFile, existingJarFile);
					if(diff){
						command += " -DUM_NEWSOURCE_INVOKED=yes ";
					}
				}
				command += " -Droboupdate=true";
			}

			// The options end with the main class, the action and the processor class from the
			// parser; paths are quoted while ppmLib and jreFolder are not, so those two must not
			// contain spaces.
			command	=	command	+	" -Djava.library.path=\""	+	nativePath	+	"\" -Dserver.home=\""	+homeDir	+"\" -Ddb.home=\""	+	System.getProperty("db.home")	+	"\" -DppmLib=" +	ppmLib	+	" -DjreFolder="+jreFolder+" -Djava.io.tmpdir=\""+System.getProperty("java.io.tmpdir")+"\" -cp \""	+classpath	+"\" com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcess "+	actionName	+	" "+	processorClassName;
		}
		catch	(Exception	e)	{
			e.printStackTrace();
		}
		return	command;
	}
	
	/**
	 * Gives two semicolon-separated folders: homeDir/lib/native and tempPPMDir/lib/native, with
	 * lib replaced by the given folder name.
	 */
	private static String constructNativePath(String homeDir,String lib,String tempPPMDir){
		return	homeDir	+ fs	+	lib	+ fs + "native;"	+ tempPPMDir	+	fs	+	"lib"	+ fs +	"native";
	}
	
	/**
	 * Builds a semicolon-separated classpath: the dependent entries from the temp folder come
	 * first, then the referenced entries from homeDir, each redirected into ppmLib when ppmLib is
	 * given.
	 */
	public	static	String	constructClassPath(List<String>	 referencedFiles,List<String>	dependentClassFiles, String	homeDir,String	ppmLib,	String	tempPPMDir) 
	{		
		StringBuilder	result	=	new	StringBuilder();			
		String[]	wildCardPaths	=	{"\\*","\\*.jar"};			
		for	(int	i	=	0;	dependentClassFiles	!=	null	&&	i	<	dependentClassFiles.size();	i++)
		{
			String	file	= dependentClassFiles.get(i);																	
			// Entries are appended to the base with no separator, so each listed entry must begin
			// with one.
			String	tempFile	=	tempPPMDir	!=	null	?	tempPPMDir	:	homeDir;										
			result.append(tempFile	+	file	+";");						
		}										
		for (int i = 0; referencedFiles != null && i < referencedFiles.size(); i++)
		{
			String file	= referencedFiles.get(i);	
			
			String dirName = "";
			boolean isDir =false;
			try {
				File dir = new File(homeDir,file);
				isDir = dir.isDirectory();
			}catch(Exception e) {
				logger.log(Level.FINE,"Exception while checking for directory");
			}
			// A referenced entry already added from the temp folder is skipped, unless it is a
			// directory under homeDir.
			if (!dependentClassFiles.contains(file) || isDir)
			{
				result.append(homeDir);
				// conf.jar entries keep their listed path even when ppmLib is set.
				if(ppmLib != null && !file.endsWith("conf.jar")){
					String tempFileName = file;
					String currentWildCard = "\\";
					// Both suffixes are tried in turn: "\lib\ext\*" becomes "\lib\ext" with suffix
					// "\*", and "\lib\*.jar" becomes "\lib" with suffix "\*.jar".
					for(String wildCardPath : wildCardPaths) {
						if(tempFileName.endsWith(wildCardPath)) {
							tempFileName = tempFileName.substring(0, tempFileName.lastIndexOf(wildCardPath));
							currentWildCard = wildCardPath;
						}
					}
					try {
						File tempFile = new File(homeDir,tempFileName);
						if(tempFile.isDirectory()) {
							// A directory named lib adds no sub-folder, so "\lib\*" maps to ppmLib
							// with the wildcard directly, while "\lib\ext\*" maps to ppmLib\ext\*.
							dirName = !"lib".equals(tempFile.getName()) ? tempFile.getName() : "";
							result.append( File.separator+ppmLib+ File.separator+dirName+currentWildCard);		
						}else {
							// For a file only the last backslash-separated name is kept, so
							// "\lib\a.jar" becomes ppmLib plus a.jar.
							String[] fileName = file.split("\\\\");
							result.append(File.separator+ppmLib+ File.separator+fileName[fileName.length-1]);
						}
						
					}catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// Without ppmLib, or for conf.jar, the entry is appended to homeDir as listed.
					result.append(file);
				}						
				result.append(";");
			}
		}																
		return	result.toString();
	}
	
	
	
	/**
	 * Delegates to RoboUpdateProcessUtil and returns its file name unchanged.
	 */
	public static String getParserFilePath(JSONObject patchDetails , String tempPPMDir) throws Exception{
		String fileName = RoboUpdateProcessUtil.getParserFilePath(patchDetails, tempPPMDir);
		return fileName;
	}


	/**
	 * The isRoboUpdateRunning property is set before asking the service wrapper to restart the
	 * JVM; restartAndReturn returns to the caller instead of blocking.
	 */
	public	static	void	restartServer()
	{
		logger.log(Level.INFO, "Restarting Server...");
		System.setProperty("isRoboUpdateRunning",	"true");					
		WrapperManager.restartAndReturn();
	}
	
	/**
	 * Works out the update state for the UI in three cases: a patch to download, a patch already
	 * downloaded, or none; the same flags go into the session and the returned JSON, and any
	 * failure is rethrown wrapped.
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
			checkPatchVersion.setProxy(proxySettings);			
			// The proxy settings must be set on the checker before this network check.
			boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
			
			if(patchAvailable)
			{
				// Details and the full list come from the checker's last check, so they are read
				// only after it reported true.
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
				
				// Only an architecture value of exactly "32" counts as a 32-bit build, and the
				// warning also needs SHOW_32_BIT_WARNING set to "true".
				boolean is32bitBuild = (buildArchitecture != null && buildArchitecture.equals("32"));
				
				if (is32bitBuild && "true".equalsIgnoreCase(RoboUpdateFileUtil.getRUMParamValue("SHOW_32_BIT_WARNING")))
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
					// A pending update for the running build marks that an update was already
					// tried.
					patchStatus.put("IS_RU_TRIED", true);
					session.setAttribute("IS_RU_TRIED", true);
				}
				
				patchStatus.put("IS_DOWNLOAD_DONE", true);
				patchStatus.put("CURRENT_BUILD_NO", CommonUtil.getBuildNumber());
				patchStatus.put("BUILD_NO", patchDetails.get("BUILD_NO"));
				session.setAttribute("IS_DOWNLOAD_DONE", true);
				
				// A stored status of 524288 sets IS_32_BIT_SUPPORT_STOPPED along with the display
				// name.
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
				
				// With nothing new, the exceeded download limit message names the build that hit
				// it; otherwise the reply says the product is up to date.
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
	 * Returns the failed-upgrade state when isPreviousUpgradeFailed finds one, and the
	 * fetchPatchDetails result otherwise; the check runs first, since it fills the map read below.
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
			
			// BUILD_NO is read with optString because isPreviousUpgradeFailed stored every column
			// as a string.
			JSONObject failedUpdateDetail= RoboUpdateUtil.getFailedUpdateDetails(productName);
			patchStatus.put("buildNo",failedUpdateDetail.optString("BUILD_NO", null));
		}
		
		return patchStatus;
	}
	
	
	/**
	 * Downloads all patches in parallel and records them only when every download succeeded, so a
	 * single failure records none of them.
	 */
	public static JSONObject downloadPPM(List<Properties> patchList) throws Exception{
		
		JSONObject	downloadStatus	=	new	JSONObject();
		List<DownloadPatch>	downloadPatchList		=	new	ArrayList<>();
		
		JSONObject proxySettings = ProxyHandler.getProxySettings();
		
		for (Properties patch : patchList)
		{
			DownloadPatch	downloadPatch	=	new	DownloadPatch(patch);
			downloadPatch.setProxy(proxySettings);
			// Every thread is started before any join, so the downloads overlap.
			downloadPatch.start();
			downloadPatchList.add(downloadPatch);
		}
		
		boolean	allPatchesDownloaded	=	true;
		for	(DownloadPatch	downloadPatch	:	downloadPatchList)
		{
			// join waits for each thread in turn, so every result is final before it is read.
			downloadPatch.join();
			if (!downloadPatch.getDownloadStatus())
			{
				allPatchesDownloaded = false;													
			}
		}
		
		if(allPatchesDownloaded)
		{
			for (Properties patch : patchList)
			{
				// Each addToDB writes the table, the patch file and the remote count for its
				// patch, in list order.
				addToDB(patch);
			}
			
			downloadStatus.put("IS_DOWNLOAD_DONE", true);
			// isRUPatchDownloaded is set only after all patches were recorded.
			System.setProperty("isRUPatchDownloaded", "true");
		}								
		else
		{
			downloadStatus.put("IS_DOWNLOAD_DONE", false);
		}
		return downloadStatus;
	}
	
	/**
	 * Removes the JRE prelaunch entries from wrapper.conf; unless skipNewFilesExistCheck is true,
	 * it does nothing while a jre_new folder or any of the listed _new files still exists.
	 */
	public static void removePreLaunchEntriesInWrapper(boolean skipNewFilesExistCheck)
	{
		try
		{
			String homeDir = getHomeDir();
			String wrapperLocation = homeDir + "/conf/wrapper.conf";
			if (!skipNewFilesExistCheck)
			{
				File jreNew = new File(homeDir + File.separator + "jre_new");
				if(jreNew.exists())
				{		
					logger.log(Level.INFO,"Skipped removePreLaunchEntriesInWrapper because jre_new/AdventnetUpdateManagerInstaller.jar_new is exist");
					return;
				}
				
				if(new File(homeDir+File.separator+"lib"+File.separator+"AdventnetUpdateManagerInstaller.jar_new").exists() || new File(homeDir+File.separator+"lib"+File.separator+"conf.jar_new").exists() || new File(homeDir+File.separator+"lib"+File.separator+"os-utils_new").exists())
				{
				    logger.log(Level.INFO,"Skipped removePreLaunchEntriesInWrapper because jre_new/AdventnetUpdateManagerInstaller.jar_new is exist");
					return;
				}
			}

			// A null encoding makes commons-io read with the platform default charset.
			List<String> wrapperData = FileUtils.readLines(new File(wrapperLocation), (String) null);
			List<String> jreCorrectorData = new ArrayList<>();
			boolean writeToFile = false;
			// The list holds the exact lines to drop, including both the quoted and unquoted
			// argv.1 forms.
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.argv.1=\".." + File.separator + "bin" + File.separator + "adsf" + File.separator + "ADSChangeJRE.bat\"");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.block=TRUE");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.block.timeout=20");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.on_exit.0=CONTINUE");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.on_exit.default=CONTINUE");
			jreCorrectorData.add("wrapper.event.jvm_prelaunch.command.argv.1=.." + File.separator + "bin" + File.separator + "adsf" + File.separator + "ADSChangeJRE.bat");
			
			List<String> wrapperContent = new ArrayList<>(wrapperData);
			// Lines are compared after trimming against the exact entries, and each match removes
			// its first equal line from the copy, so the read list stays intact while looping.
			for(int i = 0; i < wrapperData.size(); i++)
			{	
				String line = wrapperData.get(i).trim();
				if(jreCorrectorData.contains(line))
				{
					wrapperContent.remove(line);
					writeToFile = true;
				}
			}
			
			// The file is rewritten only when at least one entry matched, keeping an unchanged
			// file untouched.
			if(writeToFile)
			{
				FileUtils.writeLines(new File(wrapperLocation), null, wrapperContent);
				logger.log(Level.INFO,"Sucessfully removed PreLaunchEntries from wrapper file");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception while trying to remove PreLaunchEntries from wrapper file : ",e);
		}
	}
}

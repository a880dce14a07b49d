/*
 * Keeps each product's update-check state and its pending patches in the database, and gives the
 * update flow ways to read and change them. The patch-available and connection-failed flags live
 * in ADSRUMServerDetails, reached through ADSProducts by product name. getRUMParam builds the
 * request URL from the stored server URL plus the running product's details and a contact email
 * from getEmail, and parseCreatorList turns the JSON reply into one Properties per patch, which
 * addToDB writes to ADSRUMPatchDetails and deleteDB clears. getPatchForUpdate picks the next
 * patch, updatePatchStatus and removePatchDetails change or drop it, and updateAudit records the
 * outcome in ADSRUMAudit, which getUpdateHistory reads back. Most methods catch their own
 * exceptions and print them, so callers get false, null or an empty list instead of an error.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.LicenseUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RoboUpdateUtil {

	/**
	 * Shared by every method here for INFO messages; most failures go to printStackTrace rather
	 * than through this logger.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Reads IS_PATCH_AVAILABLE from the first server-details row joined to the named product. It
	 * returns false when that row is absent and when any step throws; a null column value fails
	 * the unboxing cast and lands in the catch, so it also gives false.
	 */
	public static boolean isPatchAvaiable(String productName) {
	
		boolean patchAvailable = false;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			
			if(obj.containsTable("ADSRUMServerDetails")) {
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				patchAvailable = (Boolean) r.get("IS_PATCH_AVAILABLE");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return patchAvailable;
	}
	
	/**
	 * Same lookup as isPatchAvaiable, but reads IS_CONNECTION_FAILED, with the same false default
	 * for a missing row, a null value or a failure.
	 */
	public static boolean isConnectionFailed(String productName) {
	
		boolean connectionFailed = false;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			
			if(obj.containsTable("ADSRUMServerDetails")) {
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				connectionFailed = (Boolean) r.get("IS_CONNECTION_FAILED");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return connectionFailed;
	}
	/**
	 * Returns both flags from one query, or null when the product has no server-details row or the
	 * query fails, so callers must check for null. If the first flag reads fine but the second is
	 * null, the exception is caught after the object exists, and the object comes back holding
	 * only IS_PATCH_AVAILABLE.
	 */
	public static JSONObject isPatchAvaiableOrConnectionFailed(String productName) {
		
		JSONObject columnDetails = null;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			
			if(obj.containsTable("ADSRUMServerDetails")) {
				columnDetails = new JSONObject();
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				columnDetails.put("IS_PATCH_AVAILABLE", ((Boolean) r.get("IS_PATCH_AVAILABLE")).booleanValue());
				columnDetails.put("IS_CONNECTION_FAILED", ((Boolean) r.get("IS_CONNECTION_FAILED")).booleanValue());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return columnDetails;
	}
	
	/**
	 * Both Properties map product name to a flag in text form, and only the keys of patchAvailable
	 * are walked, so a product missing from it is left unchanged. Its value in connectionFailed is
	 * looked up under the same key.
	 */
	public static void updateColumnsAllProducts(Properties patchAvailable, Properties connectionFailed) {
		
		Persistence per = CommonUtil.getPersistence();
		
		try {
		
			// Unlike the single-product methods, this query passes null with comparator 1 instead
			// of one name; each product's row is then taken from the loaded object by name inside
			// the loop.
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), null, 1));
			
			if(obj.containsTable("ADSRUMServerDetails")) {
				
				Set productNames = patchAvailable.keySet();
				Iterator itr = productNames.iterator();
				
				while(itr.hasNext()) {
					String productName = (String) itr.next();
					Row r = obj.getRow("ADSRUMServerDetails", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
					// The text value, for example "true", is converted to whatever type the column
					// declares before it is set, so the Properties can stay all strings.
					r.set("IS_PATCH_AVAILABLE", MetaDataUtil.convert((String) patchAvailable.get(productName), r.getColumnType("IS_PATCH_AVAILABLE")));
					r.set("IS_CONNECTION_FAILED", MetaDataUtil.convert((String) connectionFailed.get(productName), r.getColumnType("IS_CONNECTION_FAILED")));
					obj.updateRow(r);
				}
				
				// Rows are changed only in memory until this single write. Any exception earlier
				// in the loop, such as a name with no matching row, skips the write and leaves
				// every product as it was.
				per.update(obj);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the first flag to x and the second to y in one write. Each boolean becomes "true" or
	 * "false" and is then converted to the column's type. Nothing is written when the product has
	 * no server-details row.
	 */
	public static void updateColumnsSelfProduct(String productName, boolean x, boolean y) {
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			
			if(obj.containsTable("ADSRUMServerDetails")) {
				
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				r.set("IS_PATCH_AVAILABLE", MetaDataUtil.convert(String.valueOf(x), r.getColumnType("IS_PATCH_AVAILABLE")));
				r.set("IS_CONNECTION_FAILED", MetaDataUtil.convert(String.valueOf(y), r.getColumnType("IS_CONNECTION_FAILED")));
				obj.updateRow(r);
				per.update(obj);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only IS_CONNECTION_FAILED and leaves IS_PATCH_AVAILABLE as stored.
	 */
	public static void updateIsConnectionFailed(String productName, boolean x) {
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			
			if(obj.containsTable("ADSRUMServerDetails")) {
				
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				r.set("IS_CONNECTION_FAILED", MetaDataUtil.convert(String.valueOf(x), r.getColumnType("IS_CONNECTION_FAILED")));
				obj.updateRow(r);
				per.update(obj);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes only IS_PATCH_AVAILABLE, the counterpart of updateIsConnectionFailed.
	 */
	public static void updateIsPatchAvailable(String productName, boolean x) {
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			
			if(obj.containsTable("ADSRUMServerDetails")) {
				
				Row r = obj.getFirstRow("ADSRUMServerDetails");
				r.set("IS_PATCH_AVAILABLE", MetaDataUtil.convert(String.valueOf(x), r.getColumnType("IS_PATCH_AVAILABLE")));
				obj.updateRow(r);
				per.update(obj);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts from SERVER_URL of the named product's row and appends the running product's name,
	 * build number and version from CommonUtil.getProductDetails, not from productName, plus the
	 * email from getEmail. Returns null when the row cannot be read. If a later step throws, url
	 * still holds the bare server URL without the appended parameters.
	 */
	public static String getRUMParam(String productName) {
		
		String url = null;
		
		try {		
			DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			Row r = dob.getFirstRow("ADSRUMServerDetails");
			url = (String)r.get("SERVER_URL");
		
			Properties productDetails = CommonUtil.getProductDetails();
			String existingProductName = (String) productDetails.get("product.name");
 			String existingBuildNumber = (String) productDetails.get("product.build_number");
			String existingProductVersion = (String) productDetails.get("product.version");
	
			// Only the product name is URL-encoded, for example a space becomes "+". Build number,
			// version and email are appended as they are.
			String encodedProductName = URLEncoder.encode(existingProductName);
			String emailId = getEmail();
	
			// The appended text begins with "&", so it only continues a query if the stored server
			// URL already has one.
			String criteria = "&PRODUCT_NAME="+encodedProductName+"&BUILD_NO="+existingBuildNumber+"&VERSION="+existingProductVersion+"&SUBSCRIBERS="+emailId;
			url = url + criteria;
			logger.log(Level.INFO, "URL is "+url);
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error in building creator URL ");
		}
		return url;
	}
	
	/**
	 * patchString is a JSON object whose Robo_Update_Manager value is read as a string and parsed
	 * again as an array, and each element is parsed once more as an object with PPM_URL, BUILD_NO,
	 * VERSION and PRODUCT_NAME. Each element becomes one Properties that also carries creatorURL,
	 * the running build number and the product's database PRODUCT_ID. A failure partway through
	 * returns the entries built so far.
	 */
	public static List<Properties> parseCreatorList(String creatorURL, String patchString){
		
		List<Properties> creatorPropList = new ArrayList<Properties>();
						
		try {
			
			JSONObject ppmObject = new JSONObject(patchString);
			JSONArray ppmArray = new JSONArray(ppmObject.getString("Robo_Update_Manager"));
			JSONObject valObj = null;
			
			if (ppmArray != null && ppmArray.length() != 0) {
				// Read once before the loop, so every entry gets the same EXISTING_BUILD_NO.
				String existingBuildNumber = CommonUtil.getBuildNumber();
			
				for (int i = 0; i  < ppmArray.length(); i++) {
					
					valObj = new JSONObject(ppmArray.getString(i));
					String ppmURL = valObj.getString("PPM_URL");
					String buildNumber = valObj.getString("BUILD_NO");
					
					// One database lookup per entry, to find the PRODUCT_ID that addToDB stores
					// with the patch.
					DataObject dob = CommonUtil.getPersistence().get(Arrays.asList(new String[] {"ADSRUMServerDetails", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), valObj.getString("PRODUCT_NAME"), 0));
					Row r = dob.getFirstRow("ADSProducts");
					Properties creatorProp = new Properties();
					creatorProp.put("CREATOR_URL", creatorURL);
					creatorProp.put("PPM_URL", ppmURL);
					creatorProp.put("EXISTING_BUILD_NO", existingBuildNumber);
					creatorProp.put("BUILD_NO", buildNumber);
					creatorProp.put("PRODUCT_VERSION", valObj.getString("VERSION"));			
					// Properties is a Hashtable and rejects null values, so a product missing from
					// ADSProducts ends the loop through the catch and keeps only the earlier
					// entries.
					creatorProp.put("PRODUCT_ID", r.get("PRODUCT_ID"));
					creatorProp.put("PRODUCT_NAME", valObj.getString("PRODUCT_NAME"));
					creatorPropList.add(creatorProp);
				}
				
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error in parsing creator URL ");
		}
		
		return creatorPropList; 
	}
	
	/**
	 * Deletes the ADSRUMPatchDetails rows matched by a PRODUCT_ID criterion with null and
	 * comparator 1. addToDB is the method that fills this table again.
	 */
	public static void deleteDB() {
		
		try {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"), null, 1));
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects the keys produced by parseCreatorList. PRODUCT_VERSION goes to VERSION and PPM_URL
	 * to PATCH_FILE. A missing key becomes the text "null" through String.valueOf before
	 * conversion. STATUS_FLAG is not set here; updatePatchStatus sets it later.
	 */
	public static void addToDB(Properties patchDetails) {
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.constructDataObject();
			Row r = new Row("ADSRUMPatchDetails");
			r.set("PRODUCT_ID", MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_ID")), r.getColumnType("PRODUCT_ID")));
			r.set("VERSION", MetaDataUtil.convert(String.valueOf(patchDetails.get("PRODUCT_VERSION")), r.getColumnType("VERSION")));
			r.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.get("BUILD_NO")), r.getColumnType("BUILD_NO")));	
			r.set("PATCH_FILE", MetaDataUtil.convert(String.valueOf(patchDetails.get("PPM_URL")), r.getColumnType("PATCH_FILE")));
			obj.addRow(r);
			per.add(obj);
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * folderName is appended to server.home with no separator, so it must start with one. Only
	 * direct children are deleted, and the results of delete are ignored. A child directory that
	 * is not empty stays, and then the folder itself also stays without any error.
	 */
	public static void clearFolder(String folderName) {
		
		String homeDir = System.getProperty("server.home");
		String folder = homeDir + folderName;
	  	File file = new File(folder);
	  
	  	if (file.exists()) {
	  		String[] children = file.list();  
	  		
	  		for (String x : children) {
	  			new File(folder,x).delete();
	  		} 
	  		file.delete();
	  	}
	}
	
	/**
	 * Builds the same server.home plus folderName path as clearFolder and returns it whether or
	 * not mkdirs succeeds.
	 */
	public static String createFolder(String folderName) {
		
		String homeDir = System.getProperty("server.home");
		String folder = homeDir + folderName;
	  	File file = new File(folder);
	  
	  	if(!file.exists()) {
	  		file.mkdirs();
	  	}
	  	return folder;
	  	
	}

	/**
	 * Returns null, not an empty list, when the product has no audit rows or the read fails. The
	 * display name uses CommonUtil.getProductName() rather than productName, followed by the row's
	 * version and " Build " and its build number.
	 */
	public static List getUpdateHistory(String productName) {
		
		List<JSONObject> updateHistory = null;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			DataObject obj = per.get(Arrays.asList(new String[] {"ADSRUMAudit", "ADSProducts"}), new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));
			
			if(obj.containsTable("ADSRUMAudit")) {
				
				updateHistory = new ArrayList<JSONObject>();
				Iterator it = obj.getRows("ADSRUMAudit");
				
				while(it.hasNext()) {
					JSONObject history = new JSONObject();
					Row row = (Row) it.next();
					
					String productFullName = CommonUtil.getProductName() +" "+(String) row.get("VERSION")+" Build "+row.get("BUILD_NO");
					// The pattern gives the day, the full month name, the year, an AM/PM marker
					// and then 24-hour time, in the default time zone. A new instance is made for
					// each row.
					SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
					// UPDATED_TIME holds epoch milliseconds, which updateAudit writes from new
					// Date().getTime().
					Date installedOn = new Date(((Long) row.get("UPDATED_TIME")).longValue());
					String statusMessage = (String) row.get("STATUS_MESSAGE");
	
					history.put("PRODUCT_NAME", productFullName);
					history.put("INSTALLED_ON", dateFormat.format(installedOn));
					history.put("STATUS_MESSAGE", statusMessage);
					
					updateHistory.add(history);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error in reading update history");
		}
		return updateHistory;
	}
	
	/**
	 * Licence types F and T take the admin address from the mail settings, and other types read
	 * the first UserInfo EmailID from the licence XML under lib. "unknown" is kept whenever a step
	 * fails, including a null licence type, and is then sent by getRUMParam.
	 */
	public static String getEmail() {
		
	    String emailId = "unknown";
	    
	    try {
	    	
			String licenseType = LicenseUtil.getLicenseType();
			
			if (licenseType.equalsIgnoreCase("F") || licenseType.equalsIgnoreCase("T")) {
				
				JSONObject mailSettings = MailHandler.getMailSettings();
				
				if(mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
					// The trimmed copy only decides whether the setting is blank. The split below
					// uses the untrimmed value and keeps the first comma-separated entry, for
					// example "a,b" gives "a".
					String temp = new String(mailSettings.getString("ADMIN_MAIL_ID")).trim();
					if((temp != null) && (!temp.equalsIgnoreCase(""))) {
						String[] temp1 = mailSettings.getString("ADMIN_MAIL_ID").split(",");
						emailId = temp1[0];
					}
				}
				
			} else {
				
				String homeDir = System.getProperty("server.home");

				// The path is built with backslashes, so it matches Windows path separators.
				File file = new File(homeDir+"\\lib\\AdventNetLicense.xml");
			    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			    // Do not resolve external entities or DTDs while reading the license file
			    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			    dbf.setExpandEntityReferences(false);
			    DocumentBuilder db = dbf.newDocumentBuilder();
			    Document doc = db.parse(file);
			    doc.getDocumentElement().normalize();
			    
			    NodeList userList = doc.getElementsByTagName("Users");
			    Element userElem = (Element)userList.item(0);
			    NodeList userInfoList = userElem.getElementsByTagName("UserInfo");
			    Element userInfoElement = (Element)userInfoList.item(0);
			    // Per the DOM standard, a missing EmailID attribute gives an empty string rather
			    // than an exception, so the result is then "" instead of "unknown".
			    emailId = userInfoElement.getAttribute("EmailID");
			}
		} 
	    catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.INFO, "Error while retrieving the email id from the AdventNetLicense.xml");
		}
	    logger.log(Level.INFO, "Emaild id is "+emailId);
	    return emailId;
	}
	
	/**
	 * Looks only at patch rows of the running product (CommonUtil.getProductName()). Returns null
	 * when there are none. buildNo is parsed from text, so rows with build numbers 5102 and 5101
	 * make the result hold 5101 and that row's other columns.
	 */
	public static JSONObject getPatchForUpdate() {
		
		JSONObject patchDetails = null;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), 0);
			DataObject dataObject = per.get(tableList, criteria);
			Iterator iterator = dataObject.getRows("ADSRUMPatchDetails");
			
			while(iterator.hasNext()) {
				
				Row row = (Row) iterator.next();
				// A non-numeric BUILD_NO throws here and ends the scan, so the result is whatever
				// was chosen before that row, or null.
				Long buildNo = Long.parseLong(row.get("BUILD_NO").toString());
				
				// Keep the patch with the lowest build number
				if(patchDetails == null || buildNo < patchDetails.getLong("buildNo")) {
	
					if(patchDetails == null) {
						patchDetails = new JSONObject();
					}
					
					patchDetails.put("buildNo", buildNo);
					patchDetails.put("productId", row.get("PRODUCT_ID"));
					patchDetails.put("patchFile", row.get("PATCH_FILE"));
					patchDetails.put("version", row.get("VERSION"));
					patchDetails.put("status", row.get("STATUS_FLAG"));
				}
			}
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return patchDetails;
	}
	
	/**
	 * Matches the patch row by both product id and build number. Returns true only when a row was
	 * found and written, so false means either no such row or a failure.
	 */
	public static boolean updatePatchStatus(Long productId, Long buildNo, Long status) {
		
		boolean updated = false;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"), productId, 0);
			criteria = criteria.and(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"), buildNo, 0);
			
			DataObject dataObject = per.get("ADSRUMPatchDetails", criteria);
			
			if(dataObject.containsTable("ADSRUMPatchDetails")) {
				
				Row row = dataObject.getFirstRow("ADSRUMPatchDetails");
				row.set("STATUS_FLAG", MetaDataUtil.convert(String.valueOf(status), row.getColumnType("STATUS_FLAG")));
				dataObject.updateRow(row);
				per.update(dataObject);
				updated = true;
			}
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return updated;
	}
	
	/**
	 * Starts the stand-alone persistence server. Errors are only printed, so callers cannot tell
	 * whether it started.
	 */
	public static void startDB() {
		
		try {
			StandAlonePersistence standAlonePersistence = new StandAlonePersistence();
			standAlonePersistence.startServer();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void stopDB() {
		
		try {
			StandAlonePersistence.stopDB();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts or updates one audit row keyed by productId and buildNo. patchDetails must also
	 * carry version, updateStatus and statusMessage; a missing key throws from getString and makes
	 * the result false. On success, UPDATED_TIME is set to the current time on both paths.
	 */
	public static boolean updateAudit(JSONObject patchDetails) {
		
		boolean updated = false;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), patchDetails.getString("productId"), 0);
			criteria = criteria.and(Column.getColumn("ADSRUMAudit", "BUILD_NO"), patchDetails.getString("buildNo"), 0);
			
			DataObject dataObject = per.get("ADSRUMAudit", criteria);
			Row row = null;
			
			// No row for this product and build yet, so a new one is built with all fields. The
			// update path below keeps the existing keys and rewrites the rest.
			if(dataObject.isEmpty()) {
				
				dataObject = per.constructDataObject();
				row = new Row("ADSRUMAudit");
				row.set("PRODUCT_ID", MetaDataUtil.convert(String.valueOf(patchDetails.getString("productId")), row.getColumnType("PRODUCT_ID")));
				row.set("BUILD_NO", MetaDataUtil.convert(String.valueOf(patchDetails.getString("buildNo")), row.getColumnType("BUILD_NO")));
				row.set("VERSION", MetaDataUtil.convert(String.valueOf(patchDetails.getString("version")), row.getColumnType("VERSION")));			
				row.set("STATUS", MetaDataUtil.convert(String.valueOf(patchDetails.getString("updateStatus")), row.getColumnType("STATUS")));
				row.set("STATUS_MESSAGE", MetaDataUtil.convert(String.valueOf(patchDetails.getString("statusMessage")), row.getColumnType("STATUS_MESSAGE")));
				row.set("UPDATED_TIME", MetaDataUtil.convert(String.valueOf(new Date().getTime()), row.getColumnType("UPDATED_TIME")));
				dataObject.addRow(row);
				per.add(dataObject);
			} 
			else {
				
				row = dataObject.getFirstRow("ADSRUMAudit");
				row.set("VERSION", MetaDataUtil.convert(String.valueOf(patchDetails.getString("version")), row.getColumnType("VERSION")));			
				row.set("STATUS", MetaDataUtil.convert(String.valueOf(patchDetails.getString("updateStatus")), row.getColumnType("STATUS")));
				row.set("STATUS_MESSAGE", MetaDataUtil.convert(String.valueOf(patchDetails.getString("statusMessage")), row.getColumnType("STATUS_MESSAGE")));
				row.set("UPDATED_TIME", MetaDataUtil.convert(String.valueOf(new Date().getTime()), row.getColumnType("UPDATED_TIME")));
				dataObject.updateRow(row);
				per.update(dataObject);
			}  
			updated = true;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return updated;
	}
	
	/**
	 * Returns true as soon as the delete call completes, even when no row matched the product id
	 * and build number.
	 */
	public static boolean removePatchDetails(Long productId, Long buildNo) {
		
		boolean removed = false;
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			
			Criteria criteria = new Criteria(Column.getColumn("ADSRUMPatchDetails", "PRODUCT_ID"), productId, 0);
			criteria = criteria.and(Column.getColumn("ADSRUMPatchDetails", "BUILD_NO"), buildNo, 0);
			
			per.delete(criteria);
			removed = true;
		} 
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return removed;
	}
	
	/**
	 * Collects BUILD_NO as text for each patch row of the named product. It gives an empty list,
	 * never null, when there are none or the read fails.
	 */
	public static List<String> getExistingPatchBuild(String productName){
		
		List<String> existingPatchBuildNo = new ArrayList<String>();
		
		try {
			
			Persistence per = CommonUtil.getPersistence();
			List<String> tableList = new ArrayList<String>();
			tableList.add("ADSProducts");
			tableList.add("ADSRUMPatchDetails");
			Criteria criteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
			DataObject dataObject = per.get(tableList, criteria);
			Iterator rows = dataObject.getRows("ADSRUMPatchDetails");
			
			while(rows.hasNext()) {
				
				Row row = (Row) rows.next();
				existingPatchBuildNo.add(row.get("BUILD_NO").toString());
			}
			
		} 
		catch(Exception ex) {	
			ex.printStackTrace();
		}
		return existingPatchBuildNo;
	}
}

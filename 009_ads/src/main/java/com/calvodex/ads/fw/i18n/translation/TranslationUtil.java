/*
 * Loads translation settings from server.home/conf/i18n-config.xml into shared static tables, then
 * reads, counts and creates customer-extended properties files for each configured resource
 * bundle. loadResourceConfigFile must run first: the other methods loop only up to
 * totalResourceFile and look up each base name's type in resourceFileType, so before a load they
 * find nothing. Each base name is turned into an extended path under server.home/resources through
 * its type, and the per-locale file is that path plus "_<locale>.properties". getPagination slices
 * search results into pages, and getSelectedLanguage matches the browser locale against
 * ADSLOCALEDETAILS rows.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranslationUtil {
	
	/**
	 * Base names ("directory/filename") in config order; index i here lines up with the loops that
	 * run up to totalResourceFile.
	 */
	public static JSONArray resourceFilePath = new JSONArray();
	/**
	 * Maps each base name to its directory's type attribute, which selects both the extended file
	 * path and the bundle used by getParentValue.
	 */
	public static JSONObject resourceFileType = new JSONObject();
	/**
	 * Keyed by the rtl element's language attribute, with that same text parsed as an int as the
	 * value.
	 */
	public static HashMap<String, Integer> rtlLanguage = new HashMap();
	/**
	 * Skipped-key texts per base name, an empty list when a directory lists none.
	 */
	public static HashMap<String, List> skipKeys = new HashMap();
	public static int totalResourceFile = 0;
	private static Logger out = Logger.getLogger("ADSLogger");
	
	
	/**
	 * 
	 * Used to get the modifed keys count for each language
	 * 
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public static int getModifiedCount(Locale locale) throws Exception {
		int size = 0;
		Properties props = null;
		for(int i=0; i<totalResourceFile; i++){
			String path = getCustomerExtPath(resourceFilePath.optString(i, null));
			if(isFileExist(locale,path)){
				// isFileExist appended the suffix to its own copy of the path, so it is added
				// again here before reading.
				path = path+"_"+locale+".properties";
				props = getModifiedKeys(locale,path);
				size = props.size() + size;
			}			
		}
		return size;
	}
	
	/**
	 * load modified properties into Properties object
	 * 
	 * @param locale
	 * @param path
	 * @return
	 */
	public static Properties getModifiedKeys(Locale locale, String path) {
		// Read errors are only logged, so a file that cannot be opened yields an empty Properties
		// instead of an exception.
		Properties props = new Properties();
		try {
			FileReader in = new FileReader(path);
			props.load(in);
			in.close();
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return props;
	}
	
	/**
	 * PAGE is 1-based: with RECORDS_PER_PAGE 10 and PAGE 3 the slice starts at 20, and with 25
	 * results it returns indices 20 to 24; PAGE 0 or below clamps the start to 0.
	 */
	public static JSONArray getPagination(JSONObject queryParams, JSONArray searchResult) throws Exception{
		JSONArray result = new JSONArray();
		if(searchResult.length() == 0){
			return result;
		}
		int recPerPage = queryParams.getInt("RECORDS_PER_PAGE");
		int pageNav = queryParams.getInt("PAGE"); // Current Page
		int startCount = (recPerPage*pageNav)-recPerPage;
		startCount = startCount < 0 ? 0 : startCount;
		int endCount = startCount + recPerPage ;
		endCount = endCount < searchResult.length() ? endCount : searchResult.length();
		// A start beyond the result count gives an empty page; a start equal to it gives an empty
		// loop.
		if(searchResult.length() < startCount){
			return result;
		}else{
			while(startCount != endCount) {
				result.put(searchResult.getJSONObject(startCount));
				startCount++;
			}
		}
		return result;
	}
	
	
	public static boolean loadResourceConfigFile() {
		// Reset so the count reflects the directory elements parsed in this call.
		totalResourceFile = 0;
		String xmlFilePath = System.getProperty("server.home")+ File.separator +"conf"+ File.separator +"i18n-config.xml";
		boolean status = false;
		try {
			File fXmlFile = new File(xmlFilePath);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);
			doc.getDocumentElement().normalize();

			NodeList translationTag = doc.getElementsByTagName("translation");
			// Only the first translation element is read; if there is none, the following call
			// throws and the method returns false.
			Node translationNode = translationTag.item(0);
			NodeList nList = ((Element) translationNode).getElementsByTagName("directory");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					String directory = eElement.getAttribute("path");
					String type = eElement.getAttribute("type");
					// A non-empty path gets a "/" separator, e.g. path "abc" and filename "Res"
					// give "abc/Res", while an empty path leaves just the filename.
					if (!directory.isEmpty()) {
						directory += "/";
					}
					// The first filename child is used; a directory without one throws, ending the
					// load with false after earlier directories were already recorded.
					String filename = eElement.getElementsByTagName("filename").item(0).getTextContent();
					String baseName = directory + filename;
					totalResourceFile++;
					resourceFilePath.put(baseName);
					resourceFileType.put(baseName, type);
					NodeList nkeysList = eElement.getElementsByTagName("skipped-key");
					List<String> keysList = new ArrayList();
					for (int count = 0; count < nkeysList.getLength(); count++) {
						Node node1 = nkeysList.item(count);
						if (node1.getNodeType() == Node.ELEMENT_NODE) {
							Element key = (Element) node1;
							keysList.add(key.getTextContent());
						}
					}
					skipKeys.put(baseName, keysList);
				}
			}
			// rtl elements are collected from the whole document, not only inside translation.
			nList = doc.getElementsByTagName("rtl");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					String language = eElement.getAttribute("language");
					if(language != null) {
						// getAttribute gives "" when the attribute is absent, and parseInt throws
						// on that or any non-numeric text, ending the load with false.
						int lID = Integer.parseInt(language);
						rtlLanguage.put(language, lID);
					}
				}
			}
			// True only when the whole file was parsed without an exception.
			status = true;
		} catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return status;
	}

	public static boolean isFileExist(Locale locale, String path) {
		boolean fileExist = false;
		// Expects a path without suffix, e.g. ".../Res" with locale fr_FR checks
		// ".../Res_fr_FR.properties".
		path = path+"_"+locale+".properties";
		try {
			fileExist = new File(path).exists();
		} catch (Exception ex) {
			out.log(Level.INFO," ",ex);
		}
		return fileExist;
	}
	

	/**
	 * This function is used to create ext resource bundle file
	 * @param locale
	 * @param bPath
	 * @throws Exception
	 */
	public static void createExtResourceFile(Locale locale,String bPath) throws Exception{
		JSONObject obj = new JSONObject();
		// bPath is a base name, used as the key into resourceFileType.
		String extPath = getCustomerExtPath(bPath);
		try {
			File file = new File(extPath+"_"+locale+".properties");
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception ex) {
			// Creating the file fails when its folder is absent, so the part before the last "/"
			// is created as a directory chain and creation is retried once; a second failure is
			// only logged.
			String path = extPath.substring(0, extPath.lastIndexOf("/"));
			File file = new File(path);
			file.mkdirs();
			file = new File(extPath+"_"+locale+".properties");
			try {
				file.createNewFile();
			} catch (Exception io) {
				out.log(Level.INFO," ",io);
			}
		}
	}	
	
	
	/**
	 * 
	 * This method is used to get the customer extended properties as JSON from properties file
	 * 
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public static JSONArray loadCustomerExtResourceFile(Locale locale) throws Exception{
		// Each entry holds KEY, VALUE and PATH, where PATH is the base name, not the extended
		// file, so it can be passed back to getParentValue or createExtResourceFile.
		JSONArray result = new JSONArray();
		for(int i=0; i<totalResourceFile; i++){
			String extPath = getCustomerExtPath(resourceFilePath.optString(i, null));	
			if(!isFileExist(locale,extPath)){
				continue;
			}
			Properties props = new Properties();
			extPath = extPath+"_"+locale+".properties";
			try {
				FileReader in = new FileReader(extPath);
				props.load(in);
				Set<Object> keys = props.keySet();
				for (Object k : keys) {
					String key = (String) k;
					String value = props.getProperty(key);
					JSONObject obj = new JSONObject();
					obj.put("KEY", key);
					obj.put("VALUE", value);
					obj.put("PATH", resourceFilePath.optString(i, null));
					result.put(obj);
				}
				in.close();
			} catch (Exception e) {
				out.log(Level.INFO," ",e);
			}
		}
		return result;
	}
	

	/**
	 * This method is used to get value for a key from parent bundle. If key not present in parent value then will directly get key value from the current bundle.
	 * In Some cases some bundle does not have parent bundle. At that time to handle that scenario this method is used.
	 * 
	 * @param locale
	 * @param key
	 * @param baseName
	 * @return
	 * @throws Exception
	 */
	public static String getParentValue(Locale locale, String key, String baseName) throws Exception{
        String value = null;
		I18N i18n = new I18N();
		// optString yields "" for an unknown base name, which is then passed as the bundle type.
		String propType = resourceFileType.optString(baseName);
		ADSResourceBundle rb = i18n.getBundle(locale,propType);
		// The parent value is taken unless it is null or the very same object as key; otherwise
		// the current bundle's getString supplies it.
		value = ((rb.getParentValue(key) != null) && (rb.getParentValue(key) != key)) ? rb.getParentValue(key) : rb.getString(key);
		return value;
	}
	
	/**
	 * Same lookup as getParentValue, but returns null when the parent bundle does not contain the
	 * key.
	 */
	public static String getParentValueIfExist(Locale locale, String key, String baseName) throws Exception{
        String value = null;
		I18N i18n = new I18N();
		String propType = resourceFileType.optString(baseName);
		ADSResourceBundle rb = i18n.getBundle(locale,propType);
		if(rb.isParentContainsKey(key)) {			
			value = ((rb.getParentValue(key) != null) && (rb.getParentValue(key) != key)) ? rb.getParentValue(key) : rb.getString(key);
		}
		return value;
	}
	
	/**
	 * @param basePath
	 * @return
	 */
	public static String getCustomerExtPath(String basePath) {
		String extPath = null;
		try {
			// On any exception the failure is logged and null is returned.
			String propType = resourceFileType.optString(basePath);
			extPath = I18NUtil.getCustomerExtendedBN(propType);
			extPath = System.getProperty("server.home")+File.separator +"resources"+ File.separator +extPath;
		} catch (Exception ex) {
			out.log(Level.INFO,"Exception while getting customer extended path: ",ex);
		}
		return extPath;
	}
	

	/**
	 * 
	 * This method is used to get the selected locale languageId. <br/>
	 * 1st we are getting the locale from request(browser local) and we are matching it with the supported language locale. <br/>
	 * If the locale is not supported then the index of the default locale is used. <br/>
	 * 
	 * @param request
	 * @return
	 */
	public static int getSelectedLanguage(HttpServletRequest request) {
		Locale defaultLocale = I18NUtil.getDefaultLocale();
		// Stays 1 when no row matches and no row equals the default locale, or when the lookup
		// fails.
		int languageId = 1;
		// Counts every row, including skipped "--" rows, so the result is the row's position in
		// iteration order.
		int i = 0;
		try {
			Locale locale  = request.getLocale();
			DataObject dO = DataAccess.get("ADSLOCALEDETAILS",(Criteria)null);
			Iterator it = dO.getRows("ADSLOCALEDETAILS");
			while(it.hasNext()){
				Row r = (Row) it.next();
				String language = (String) r.get("LANGUAGE");
				String country = (String) r.get("COUNTRY");
				if(!(language.equals("--") || country.equals("--"))){
					Locale localeTemp = new Locale(language,country); 
					// A browser match, exact or by language alone, ends the search, while a
					// default-locale match is only remembered; e.g. browser fr_CA with rows en_US
					// (default, 0) and fr_FR (1) gives 1.
					if(locale.equals(localeTemp) || locale.getLanguage().toString().equals(language)){
						languageId = i;
						break;
					}else if(defaultLocale.equals(localeTemp)){
						languageId = i;
					}
				}
				i++;
			}
		} catch (Exception e) {
			out.log(Level.INFO," ",e);
		}
		return languageId;
	}
}

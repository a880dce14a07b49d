/*
 * Holds the translation configuration as static state, along with the file helpers that
 * TranslationHandler relies on. loadResourceConfigFile reads conf/i18n-config.xml under
 * server.home and appends each directory entry's base name to resourceFilePath, its type to
 * resourceFileType and its skipped keys to skipKeys, then records right-to-left language ids;
 * totalResourceFile counts the entries and bounds every loop over resourceFilePath. An override
 * file is found by mapping a base name to its type, asking I18NUtil for the customer extended
 * name, placing it under server.home/resources and appending "_", the locale and ".properties".
 * Further helpers count or list overrides, page through results and pick a language index from a
 * request.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;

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
	
	public static JSONArray resourceFilePath = new JSONArray();
	public static JSONObject resourceFileType = new JSONObject();
	public static HashMap<String, Integer> rtlLanguage = new HashMap();
	public static HashMap<String, List> skipKeys = new HashMap();
	public static int totalResourceFile = 0;
	
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Sums the entry counts of all override files that exist for the locale.
	 */
	public static int getModifiedCount(Locale locale) throws Exception {
		int size = 0;
		Properties props = null;
		String path = null;
		for (int i = 0; i < totalResourceFile; i++) {
			path = TranslationUtil.getCustomerExtPath(resourceFilePath.getString(i));
			if (TranslationUtil.isFileExist(locale,path)) {
				path = path + "_" + locale + ".properties";
				props = TranslationUtil.getModifiedKeys(locale, path);
				size = props.size() + size;
			}
		}
		return size;
	}
	
	/**
	 * A read failure is logged and an empty Properties is returned, so callers see no overrides.
	 */
	public static Properties getModifiedKeys(Locale locale, String path) {
		Properties props = new Properties();
		try {
			FileReader in = new FileReader(path);
			props.load(in);
			in.close();
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return props;
	}
	
	/**
	 * Pages are 1-based: 10 per page, page 3 and 25 results give start 20 and end min(30, 25),
	 * returning items 20 to 24.
	 */
	public static JSONArray getPagination(JSONObject queryParams, JSONArray searchResult ) throws Exception{
		JSONArray result = new JSONArray();
		if (searchResult.length() == 0) {
			return result;
		}
		int recPerPage = queryParams.getInt("RECORDS_PER_PAGE");
		int pageNav = queryParams.getInt("PAGE");
		int startCount = (recPerPage * pageNav) - recPerPage;
		// Page 0 or a negative page is clamped to the first page.
		startCount = startCount < 0 ? 0 : startCount;
		int endCount = startCount + recPerPage;
		endCount = endCount < searchResult.length() ? endCount : searchResult.length();
		// A start past the end yields an empty page; a start equal to the length gives end equal
		// to start, so the loop adds nothing.
		if(searchResult.length() < startCount) {
			return result;
		}
		while (startCount != endCount) {
			result.put(searchResult.getJSONObject(startCount));
			startCount++;
		} 
		return result;
	}
	
	public static boolean loadResourceConfigFile() { 
		// Only the counter is reset; base names, types and skip keys are added to the existing
		// collections.
		totalResourceFile = 0;
	    String xmlFilePath =  System.getProperty("server.home")+ File.separator +"conf"+ File.separator + "i18n-config.xml";
	    boolean status = false;
	    try {
	        File fXmlFile = new File(xmlFilePath);
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        // Keep external entities and DTDs out of the parsed configuration
	        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        Document doc = dBuilder.parse(fXmlFile);
	        doc.getDocumentElement().normalize();
			NodeList translationTag = doc.getElementsByTagName("translation");
			// Only the first translation element is read; if it is missing, the cast and lookup
			// fail and the method returns false.
			Node translationNode = translationTag.item(0);
			NodeList nList = ((Element) translationNode).getElementsByTagName("directory");
			for (int temp = 0; temp < nList.getLength(); temp++) {
			    Node nNode = nList.item(temp);
			    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			        Element eElement = (Element) nNode;
					String directory = eElement.getAttribute("path");
					String type =  eElement.getAttribute("type");
					// An empty path attribute leaves the base name as the file name alone.
					if (!directory.isEmpty()) {
						directory = directory + "/";
					}
					// Takes the first filename child; a directory element without one throws and
					// fails the whole load.
					String filename = eElement.getElementsByTagName("filename").item(0).getTextContent();
					String baseName = directory + filename;
					totalResourceFile++;
					resourceFilePath.put(baseName);
					resourceFileType.put(baseName, type);
					NodeList nkeysList = eElement.getElementsByTagName("skipped-key");
					List<String> keysList = new ArrayList();
					for (int count = 0; count < nkeysList.getLength(); count++) {
						Node node = nkeysList.item(count);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element key = (Element) node;
							keysList.add(key.getTextContent());
						}
					}
					skipKeys.put(baseName,keysList);
			    	}
			}
			// rtl elements are searched in the whole document, not only inside the translation
			// element.
			nList = doc.getElementsByTagName("rtl");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					String language = eElement.getAttribute("language");
					if (language != null) {
						// A language attribute that is not an integer makes parseInt throw, so the
						// load reports false.
						int lID = Integer.parseInt(language);
						rtlLanguage.put(language, lID);
					}
				}
			}
			status = true;
	    } catch (Exception ex) {
	        out.log(Level.INFO, " ", ex);
	    }
	    return status;
	}
	
	/**
	 * Takes the path without the locale suffix and checks the file with "_" + locale +
	 * ".properties" appended.
	 */
	public static boolean isFileExist(Locale locale, String path) {
		boolean fileExist = false;
		path = path + "_" + locale + ".properties";
		try {
			fileExist = new File(path).exists();
		} catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		return fileExist;
	}
	
	public static void createExtResourceFile(Locale locale, String bPath) throws Exception {
		JSONObject obj = new JSONObject();
		String path = null;
		String extPath = TranslationUtil.getCustomerExtPath(bPath);
		try {			
			File file = new File( extPath + "_" + locale + ".properties" );
			if (!file.exists()) {
				// createNewFile throws when the parent directory does not exist; the catch creates
				// the directories up to the last "/" and retries once.
				file.createNewFile();
			}
		} catch (Exception ex)	{			
			path = extPath.substring(0, extPath.lastIndexOf("/"));
			File file = new File(path);
			file.mkdirs();
			file = new File(extPath + "_" + locale + ".properties");
			try {				
				file.createNewFile();
			} catch(Exception io) {
				out.log(Level.INFO, " ", io);
			}
		} 			
	}
	
	/**
	 * Lists every override entry of the locale as KEY, VALUE and PATH, where PATH is the
	 * configured base name, not the override file path.
	 */
	public static JSONArray   loadCustomerExtResourceFile(Locale locale) throws Exception {
		JSONArray result = new JSONArray();
		String extPath = null;
		for (int i = 0; i < totalResourceFile; i++) {
			extPath = TranslationUtil.getCustomerExtPath(resourceFilePath.getString(i));
			if (TranslationUtil.isFileExist(locale, extPath)) {
				Properties props = new Properties();
				extPath = extPath + "_" + locale + ".properties";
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
						obj.put("PATH", resourceFilePath.getString(i));
						result.put(obj);
					}
					in.close();
				} catch (Exception e) {
					out.log(Level.INFO, " ", e);
				}
			}
		}
		return result;
	}
	
	public static String getParentValue(Locale locale, String key, String baseName) throws Exception {
		String value = null;
		I18N i18n = new I18N();
		String propType = TranslationUtil.resourceFileType.optString(baseName);
		ADSResourceBundle rb = i18n.getBundle(locale, propType);
		// Uses the parent bundle value when it differs from the key, otherwise the bundle's own
		// string for the key.
		value = (rb.getParentValue(key) != key ? rb.getParentValue(key): rb.getString(key));
		return value;
	}
	
	public static String  getCustomerExtPath(String basePath) {
		String extPath = null;
		try {
			String propType = TranslationUtil.resourceFileType.optString(basePath);
			// On any exception the logged error leaves extPath null and null is returned.
			extPath = I18NUtil.getCustomerExtendedBN(propType);
			extPath = System.getProperty("server.home") +  File.separator + "resources" + File.separator + extPath;
		} catch (Exception e) {
			out.log(Level.INFO, "Exception while getting customer extended path: ", e);
		}
		return extPath;
	}
	
	/**
	 * Returns the index of the matching row in ADSLOCALEDETAILS, counted from 0, or 1 if no row
	 * matches. A row matching the default locale is remembered, but a later exact match or a match
	 * on language alone replaces it and ends the search.
	 */
	public static int  getSelectedLanguage(HttpServletRequest request) {
		Locale defaultLocale = I18NUtil.getDefaultLocale();
		int languageId = 1;
		DataObject dO = null;
		try {
			Locale locale = request.getLocale();
			int i = 0;
			dO = DataAccess.get("ADSLOCALEDETAILS",(Criteria)null);
			Iterator it = dO.getRows("ADSLOCALEDETAILS");
			while (it.hasNext()){
				Row r = (Row) it.next();
				String language = (String) r.get("LANGUAGE");
				String country = (String) r.get("COUNTRY");
				// Rows with "--" are skipped but still counted by i, so the result is a row
				// position. Example: rows en_US, "--", fr_FR and request locale fr_CA give 2.
				if (!language.equals("--") && !country.equals("--")) {
					Locale localeTemp = new Locale(language,country);
					if (locale.equals(localeTemp)|| locale.getLanguage().toString().equals(language)) {
						languageId = i;
						break;
					}
					else if (defaultLocale.equals(localeTemp)) {
						languageId = i;
					}
				}	
				i++;
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		} 
		return languageId;

	}
}

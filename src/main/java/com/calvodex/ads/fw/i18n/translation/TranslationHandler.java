/*
 * Searches, edits and resets translation strings across the configured resource bundles, using a
 * per-locale customer override .properties file next to each one. getInstance loads the XML
 * configuration through TranslationUtil, which fills the static file list, type map and skip-key
 * lists that every search and edit method here reads. Searches walk each configured base file and
 * take each key's value from the override file, the parent bundle value or the bundle itself,
 * building a JSONObject keyed by resource key with skipped keys removed; processResult then
 * filters that result with a regex. Edits rewrite the override file and push the new value into
 * resultMapping, a static cache of earlier result sets held per locale id and search query.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationHandler {
	
	/**
	 * Shared instance; it stays null while loading the configuration fails, so the next
	 * getInstance call tries the load again.
	 */
	private static TranslationHandler th = null;
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Cache of earlier result sets: locale id, then search query, then a JSONObject keyed by
	 * resource key. updateCache only changes entries already present here.
	 */
	public static HashMap<Long, HashMap<String, JSONObject>> resultMapping = new HashMap();
	public static boolean isTimerDisabled = true;
	public static int resultLength = 0;
	//Any tag carrying an on... event handler attribute
	private static final Pattern EVENT_HANDLER_TAG = Pattern.compile("<[a-z][^>]*on[a-z]+=\"?[^\"]*\"?[^>]*>");
	
	/**
	 * Returns null when the configuration file cannot be loaded, so callers must check for null
	 * before use.
	 */
	public static TranslationHandler  getInstance() throws Exception{
		if (th == null) {
			if (!TranslationUtil.loadResourceConfigFile()) {
				th = null;
			} else {
				th = new TranslationHandler();
			}
		}
		return th;
	}
	
	
	public JSONObject search(Locale locale, JSONObject queryParams) throws Exception {
		// An empty query lists every key; getString throws JSONException if SEARCH_QUERY is
		// absent.
		if (queryParams.getString("SEARCH_QUERY").equals("")) {
			return initialSearch(locale, queryParams);
		}
		return searchWithQuery(locale, queryParams);		
	}

	/**
	 * Builds one JSONObject holding every key of every configured bundle for the locale, each with
	 * KEY, PATH, VALUE and CUSTOMIZED.
	 */
	public JSONObject initialSearch(Locale locale,JSONObject queryParams) throws Exception {
		JSONObject cResult = new JSONObject();
		I18N i18n = new I18N();
		Properties props = null;
		String basePath = null;
		String extendedBaseName = null;
		for (int i = 0; i < TranslationUtil.totalResourceFile; i++) {
			basePath = TranslationUtil.resourceFilePath.getString(i);
			extendedBaseName = TranslationUtil.getCustomerExtPath(basePath);
			// For base "x/Msgs" and locale fr_FR, isFileExist checks
			// server.home/resources/x/Msgs_fr_FR.properties; files with no locale variant are
			// skipped.
			basePath = System.getProperty("server.home") +  File.separator + "resources"+ File.separator + basePath;
			if(TranslationUtil.isFileExist(locale, basePath)) {
				// The extended name from getCustomerExtPath is already absolute; props is loaded
				// only when the override file exists, and the fileExist checks below guard every
				// use of it.
				boolean fileExist = TranslationUtil.isFileExist(locale, extendedBaseName);
				if (fileExist) {
					extendedBaseName = extendedBaseName + "_" + locale + ".properties";
					props =  TranslationUtil.getModifiedKeys(locale, extendedBaseName);
				}
				try {
					String baseName = TranslationUtil.resourceFilePath.getString(i);
					String propType = TranslationUtil.resourceFileType.optString(baseName);
					ADSResourceBundle rb = i18n.getBundle(locale, propType);
					// A type with no bundle skips only this file; the loop carries on with the
					// next one.
					if (rb == null) {
						continue;
					}
					String value = null;
					Enumeration EnumKeys = rb.getKeys();
					Set<String> keys = new HashSet<String>(Collections.list(EnumKeys));
					for (Object k : keys) {
						JSONObject Result = new JSONObject();
						String key = (String) k;
						Result.put("KEY", key);
						Result.put("PATH", baseName );
						// Precedence: a customer override wins, then a parent value that differs
						// from the key, then the bundle's own string.
						if (fileExist && props.containsKey(key)) {
							Result.put("CUSTOMIZED", true);
							Result.put("VALUE", props.getProperty(key));
						} else if (fileExist && rb.getParentValue(key) != key) {
							value = rb.getParentValue(key);
							Result.put("CUSTOMIZED", false);
							Result.put("VALUE",value);
						} else {
							value = rb.getString(key);
							Result.put("CUSTOMIZED", false);
							Result.put("VALUE",value);
						}
						// Results are keyed by resource key alone, so a key present in two files
						// keeps the value from the later file.
						cResult.put(key,Result);
					}
				} catch (Exception e) {
					// A failure in one file is logged and the remaining files are still searched.
					out.log(Level.INFO, " ", e);
				}
			}
		}
		return removeSkippedKeys(cResult);
	}
	
	/**
	 * Same value resolution as initialSearch, but keeps only keys whose resolved value contains
	 * the query.
	 */
	public JSONObject searchWithQuery(Locale locale, JSONObject queryParams) throws Exception {
		String searchQuery = queryParams.getString("SEARCH_QUERY");
		JSONObject cResult = new JSONObject();
		Properties props = null;    
		I18N i18n = new I18N();
		String bPath = null;
		String extendedBaseName = null;
		for (int i = 0; i < TranslationUtil.totalResourceFile; i++) {
			bPath = TranslationUtil.resourceFilePath.getString(i);
			extendedBaseName = TranslationUtil.getCustomerExtPath(bPath);
			bPath =  System.getProperty("server.home") +  File.separator + "resources"+ File.separator + bPath;
			if (TranslationUtil.isFileExist(locale, bPath)) {
				boolean fileExist = TranslationUtil.isFileExist(locale, extendedBaseName);			
				if(fileExist) {
					extendedBaseName = extendedBaseName + "_" + locale + ".properties";
					props =  TranslationUtil.getModifiedKeys(locale, extendedBaseName);
				}				
				try {
					String baseName = TranslationUtil.resourceFilePath.getString(i);
					String propType = TranslationUtil.resourceFileType.optString(baseName);					
					ADSResourceBundle rb = i18n.getBundle(locale, propType);
					if (rb == null) {
						continue;
					}
					Enumeration EnumKeys = rb.getKeys();
					Set<String> keys = new HashSet<String>(Collections.list(EnumKeys));
					for (Object k : keys) {
						String key = (String) k;
						String value = null;
						boolean customized = false;
						if (fileExist && props.containsKey(key)) {
							value = props.getProperty(key);;
							customized = true;
						} else if (fileExist && rb.getParentValue(key) != key) {
							value = rb.getParentValue(key);
							customized = false;
						} else {
							value = rb.getString(key);
							customized = false;
						}
						// Coarse case-insensitive substring filter, e.g. query "Save" keeps "save
						// changes"; processResult applies the case and whole-word options
						// afterwards.
						if (value.toLowerCase().contains(searchQuery.toLowerCase())) {
							JSONObject Result = new JSONObject();
							Result.put("KEY", key);
							Result.put("VALUE", value);
							Result.put("CUSTOMIZED", customized);
							Result.put("PATH", baseName );
							cResult.put(key, Result);
						}
					}
				} catch (Exception e) {
					out.log(Level.INFO, " ", e);
				}
			}
		}
		return removeSkippedKeys(cResult);
	}
	
	/**
	 * Returns the entries of cResult whose VALUE matches the pattern built from the query and its
	 * case and whole-word flags.
	 */
	public JSONArray processResult(JSONObject cResult, JSONObject queryParams) throws JSONException {
		
		JSONArray searchResult = new JSONArray();
		String searchQuery = queryParams.getString("SEARCH_QUERY");
		boolean isCaseSensitive = queryParams.getBoolean("IS_CASE_SENSITIVE");
		boolean matchWholeWord = queryParams.getBoolean("MATCH_WHOLE_WORD");
		Pattern p = getRegExPattern(searchQuery, isCaseSensitive, matchWholeWord);
		Iterator  keys = cResult.keys();		
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String sValue = cResult.getJSONObject(key).getString("VALUE");
			Matcher m = p.matcher(sValue);
			// find() accepts a match anywhere in the value, not only a whole-value match.
			if (m.find()) {
				searchResult.put(cResult.getJSONObject(key));
			}
		}
		return searchResult;
	}
	
	/**
	 * Writes the new value into every cached query result for the locale that already holds the
	 * key; a locale with nothing cached is left as is.
	 */
	public static void updateCache(String key, String value, Long localeId, boolean customized) throws JSONException {
		if (resultMapping.containsKey(localeId)) {
			HashMap<String, JSONObject> resultCache = resultMapping.get(localeId);
			Set<String> searchQueries = resultCache.keySet();
			Iterator its =  searchQueries.iterator();
			while (its.hasNext()) {
				String searchQuery = (String) its.next();
				JSONObject cResult = resultCache.get(searchQuery);
				if(cResult.has(key)) {
					JSONObject result = cResult.getJSONObject(key);
					result.put("VALUE", value);
					result.put("CUSTOMIZED", customized);
					cResult.put(key, result);
				}
			}
			resultMapping.put(localeId, resultCache);
		}
	}
	
	public static boolean modifyProperty(JSONObject queryParams) throws Exception {
		boolean status = false;
		Long localeId = queryParams.getLong("LOCALE_ID");
		Locale locale = I18NUtil.getLocale(localeId);
	    if (!I18NUtil.isResourceBundleExist(locale)) {
	        locale = I18NUtil.getDefaultLocale();
	    }
		String bPath = queryParams.getString("PATH");
		// Creates the override file if needed, since updateResourceBundle opens it with
		// FileReader, which throws on a missing file. It runs before the value check, so a
		// rejected value can still leave an empty file behind.
		TranslationUtil.createExtResourceFile(locale, bPath);
		String key = queryParams.getString("KEY");
		String value = queryParams.getString("VALUE");
		//This validation is implemented to avoid potential XSS attacks
		if (value.toLowerCase().contains("<script") || value.toLowerCase().contains("</script>") ||
				EVENT_HANDLER_TAG.matcher(value.toLowerCase()).find() ||
				value.toLowerCase().contains("javascript:")) {
			
			// Rejected values are not written and the cache is not touched.
			return false;
		}
	    status = updateResourceBundle(bPath, key, value, true, localeId);
	    return status;
	}
	
	/**
	 * DATA holds LOCALE_ID, SEARCH_FOR, REPLACE_WITH, the two match flags and KEY_ARRAY, a string
	 * holding a JSON array of objects with PATH and KEY.
	 */
	public static boolean bulkModifyPropertyFile(HttpServletRequest request) {
		boolean status = true;
		try {
			String str = request.getParameter("DATA");
			JSONObject obj = new JSONObject(str);			
			Long localeId = obj.getLong("LOCALE_ID");
			Locale locale = I18NUtil.getLocale(localeId);
			if (!I18NUtil.isResourceBundleExist(locale)) {
			    locale = I18NUtil.getDefaultLocale();
			}
			String replaceWith = obj.getString("REPLACE_WITH");
			//This validation is implemented to avoid potential XSS attacks
			if (replaceWith.toLowerCase().contains("<script") || replaceWith.toLowerCase().contains("</script>") ||
					EVENT_HANDLER_TAG.matcher(replaceWith.toLowerCase()).find()) {
				return false;
			}
			String searchFor = obj.getString("SEARCH_FOR");
			boolean isCaseSensitive = obj.getBoolean("IS_CASE_SENSITIVE");
			boolean matchWholeWord = obj.getBoolean("MATCH_WHOLE_WORD");
			Pattern p = getRegExPattern(searchFor, isCaseSensitive, matchWholeWord);
	    		String keyString = obj.getString("KEY_ARRAY");
	    		JSONArray keys = new JSONArray(keyString);
	    		int index = 0;    		
	    		while(keys.length() > index) {
	    			JSONObject keyInstance = new JSONObject(keys.get(index).toString());
	    			String bPath = keyInstance.getString("PATH");
	    			TranslationUtil.createExtResourceFile(locale, bPath);
	    			String key = keyInstance.getString("KEY");
	    			String extPath = TranslationUtil.getCustomerExtPath(bPath);
			        	String value = null;
			        	extPath = extPath + "_" + locale + ".properties";
			        	// The current value comes from the override file if it has the key,
			        	// otherwise from the parent or bundle value.
			        	FileReader in = new FileReader(extPath);
			        	Properties props = new Properties();
			        	props.load(in);
			        	if (props.containsKey(key)) {
			    			value = props.getProperty(key);        			
			    		} else {			    			
			    			value = TranslationUtil.getParentValue(locale, key, bPath);
			    		}
			        	// Opening the output truncates the override file, so both branches below
			        	// store props to write the entries back.
			        	OutputStream os = new FileOutputStream(extPath);
			    	try {
			    		// REPLACE_WITH is a replaceAll replacement string, so "$" and "\" in it
			    		// act as group references and escapes; a bad reference throws into the
			    		// catch. Example: SEARCH_FOR "cancel", case-insensitive, on "Cancel all"
			    		// with REPLACE_WITH "Abort" gives "Abort all".
			    		String result = p.matcher(value).replaceAll(replaceWith);
			    		props.setProperty(key,result);
			    		updateCache(key, result, localeId, true);
			    		props.store(os, null);
				    } catch(Exception e) {
				    		out.log(Level.INFO, "Exception in TranslationHandler.bulkModifyPropertyFile():" + e.getMessage());
				    		props.store(os, null);
				    		// A failure on one key marks the call failed but the loop still goes
				    		// on to the next key.
				    		status = false;
				    }
			        os.close();
			        in.close();
	    		   index++;
	    	    }
	    	} catch (Exception e) {
	    		// Failures outside the inner try, such as bad JSON or an unreadable file, stop
	    		// processing of all remaining keys.
	    		out.log(Level.INFO, " ", e);
	    		status = false;
	    	}
		return status;
	}
	
	/**
	 * With a null key every override file of the locale is emptied; otherwise only that key is
	 * removed from the override file of bPath.
	 */
	public static boolean reset(String key, String bPath, Long localeId) {
		Locale locale = I18NUtil.getLocale(localeId);
		boolean status = false;
		try {
			if (key == null) {
				for (int i = 0; i < TranslationUtil.totalResourceFile; i++) {
					bPath = TranslationUtil.resourceFilePath.getString(i);
					String extPath = TranslationUtil.getCustomerExtPath(bPath);
					if (TranslationUtil.isFileExist(locale, extPath)) {
						extPath = extPath + "_" + locale + ".properties";
						FileReader in = new FileReader(extPath);
			        		Properties props = new Properties();
			        		props.load(in);
			        		Set<Object> keys = props.keySet();
				    		Iterator its = keys.iterator();
				    		while (its.hasNext()) {
				    			key = (String) its.next();
				    			String value = TranslationUtil.getParentValue(locale, key, bPath);
				    			// Each overridden key is reported to the cache with its parent
				    			// value before the file is cleared.
				    			updateCache(key, value, localeId, false);
				    		}
				    		props.clear();
						OutputStream os = new FileOutputStream(extPath);
						// Storing the cleared props rewrites the override file with no entries.
						props.store(os, null);
						os.close();
						in.close();			
					}
				}
				// Reported as success even when no override file existed.
				status = true;
			} else {
				String extPath = TranslationUtil.getCustomerExtPath(bPath);
				if (extPath != null) {
					status = updateResourceBundle(bPath, key, null, false, localeId);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return status;
	}
	
	/**
	 * Skip lists of every configured file are applied to the whole result, whichever file a key
	 * came from.
	 */
	public JSONObject removeSkippedKeys (JSONObject cResult) throws Exception {

		Set<String> keys = TranslationUtil.skipKeys.keySet();
		Iterator its = keys.iterator();
		while (its.hasNext()) {
			String baseName = (String) its.next() ;
			List<String> skipKeys = TranslationUtil.skipKeys.get(baseName);
			for (int i = 0 ; i < skipKeys.size(); i++) {
				String skipKey = skipKeys.get(i);
				if (cResult.has(skipKey)) {
					cResult.remove(skipKey);
				}
			}
		}
		return cResult;
	}
	
	/**
	 * Collects the numeric language ids parsed from the rtl elements of the configuration.
	 */
	public JSONArray getRTLLanguages() {
		JSONArray rtlLanguageArray = new JSONArray();
		Set<String> keys = TranslationUtil.rtlLanguage.keySet();
		Iterator its = keys.iterator();
		while(its.hasNext()) {
			rtlLanguageArray.put(TranslationUtil.rtlLanguage.get(its.next()));
		}
		return rtlLanguageArray;
	}
	
	/**
	 * Pattern.quote makes the query literal. Whole-word means bounded by whitespace or the ends of
	 * the value, not by \b: "Save" matches in "Please Save now" but not in "Save, then exit".
	 */
	public static Pattern getRegExPattern(String searchFor, boolean isCaseSensitive, boolean matchWholeWord) {
		Pattern p = null;
		if (isCaseSensitive == true && matchWholeWord == true) {
			p = Pattern.compile("(?<=^|\\s)" + Pattern.quote(searchFor) + "(?=\\s|$)");
			return p;
		}
		else if (isCaseSensitive == true) {
			p = Pattern.compile(Pattern.quote(searchFor));
			return p;
		}
		else if (matchWholeWord == true) {
			p = Pattern.compile("(?<=^|\\s)" + Pattern.quote(searchFor) + "(?=\\s|$)", Pattern.CASE_INSENSITIVE);
			return p;
		}
		else {
			p = Pattern.compile(Pattern.quote(searchFor), Pattern.CASE_INSENSITIVE);
			return p;
		}
			
	}

	/**
	 * isModify true stores value as a customization; false removes the key and reports the parent
	 * value to the cache instead.
	 */
	public static boolean updateResourceBundle(String bPath, String key, String value, boolean isModify, Long localeId) {
	    Locale locale = I18NUtil.getLocale(localeId);
	    if (!I18NUtil.isResourceBundleExist(locale)) {
	        locale = I18NUtil.getDefaultLocale();
	    }
		String extPath = TranslationUtil.getCustomerExtPath(bPath);
		extPath = extPath + "_" + locale + ".properties";
	    try {
	        // A missing override file makes FileReader throw, so the call logs and returns false.
	        FileReader in = new FileReader(extPath);
	        Properties props = new Properties();
	        props.load(in);
	        boolean customized = false;
	        if(isModify) {
	        		props.setProperty(key, value);
	        		customized = true;
			} else {			    			
				value = TranslationUtil.getParentValue(locale, key, bPath);
				props.remove(key);
			}
	        // The output is opened only after the file has been read, since opening it truncates
	        // the file.
	        OutputStream os = new FileOutputStream(extPath);
	        props.store(os, null);
	        os.close();
	        in.close();
			// The cache is updated only after the file has been written, so a failed write leaves
			// the cache unchanged.
			updateCache(key, value, localeId, customized);
	        return true;
	    } catch (Exception e) {
	    	out.log(Level.INFO, " ", e);
	        return false;
	    }
	}
}

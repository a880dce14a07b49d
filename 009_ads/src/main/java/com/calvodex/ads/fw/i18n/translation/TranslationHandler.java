/*
 * Lets users search, edit, bulk-replace and reset translated text in the application's resource
 * bundles, with each locale's edits stored in a separate extension properties file beside each
 * configured resource file. Searches walk every configured resource file and resolve each key's
 * shown value in this order: the extension file's value, then the parent value, then the bundle's
 * own string. The results are JSON objects keyed by key plus "_" plus the file's type. Every write
 * goes through a check that the path is one of the configured resource files, rewrites the whole
 * extension file, then patches matching entries in the shared per-locale result cache so cached
 * searches show the new value.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;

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
	 * Matches any lowercased tag that has an attribute whose name contains "on" followed by
	 * letters and then "=", such as <img onerror="x">. Values that match are refused by the modify
	 * methods.
	 */
	private static final Pattern EVENT_HANDLER_TAG = Pattern.compile("<[a-z][^>]*on[a-z]+=\"?[^\"]*\"?[^>]*>");
	private static TranslationHandler th = null;
	private static Logger out = Logger.getLogger("ADSLogger");	/* No I18N */
	/**
	 * Cache keyed by locale id, then by search query, holding result objects keyed by entry name;
	 * updateCache edits these objects in place.
	 */
	public static HashMap<Long, HashMap<String, JSONObject>> resultMapping = new HashMap<Long, HashMap<String, JSONObject>>();
	public static boolean isTimerDisabled = true;
	public static int resultLength = 0;
	
	/**
	 * Creates the instance lazily, but only if the resource config file loads; otherwise it
	 * returns null and the next call tries loading again.
	 */
	public static TranslationHandler getInstance() throws Exception {
		if(th == null ){
			if(!TranslationUtil.loadResourceConfigFile()) {
				th = null;
			} else {
				th = new TranslationHandler();
			}
		}
		return th;
	}
	
	/**
	 * An empty SEARCH_QUERY lists every key of every configured file; any other text goes through
	 * the filtering search.
	 */
	public JSONObject search(Locale locale, JSONObject queryParams) throws Exception {
		
		if(queryParams.optString("SEARCH_QUERY" , null).equals("")) {
			return initialSearch(locale, queryParams);
		}
		
		return searchWithQuery(locale, queryParams);
	}
	
	/**
	 * Builds one result per bundle key for each configured resource file that exists for the
	 * locale under server.home/resources. Skip-listed keys are removed before returning.
	 */
	public JSONObject initialSearch(Locale locale, JSONObject queryParams) throws Exception {
		
    	JSONObject cResult = new JSONObject();
        I18N i18n = new I18N();
        Properties props = null;
        
        // A failure on one file is logged inside the loop and does not stop the remaining files.
        for(int i= 0;i<TranslationUtil.totalResourceFile ;i++) {
        	String basePath = TranslationUtil.resourceFilePath.optString(i, null);
        	String extendedBaseName = TranslationUtil.getCustomerExtPath(basePath);
        	basePath = System.getProperty("server.home")+File.separator+"resources"+File.separator+basePath;
        	
        	if(TranslationUtil.isFileExist(locale, basePath)) {
        		// The customer extension file is optional; props is loaded only when it exists,
        		// and it is read only when fileExist is true.
        		boolean fileExist = TranslationUtil.isFileExist(locale, extendedBaseName);
        		if(fileExist) {
        			extendedBaseName = extendedBaseName + "_"+locale+".properties";	/* No I18N */
        			props = TranslationUtil.getModifiedKeys(locale, extendedBaseName);
        		}
        		
	        	try {
	        		String baseName = TranslationUtil.resourceFilePath.optString(i, null);
					String propType = TranslationUtil.resourceFileType.optString(baseName);
					
					ADSResourceBundle rb = i18n.getBundle(locale, propType);
					if(rb != null) {
						String value= null;
						Enumeration EnumKeys =rb.getKeys();					
						Set<String> keys =new HashSet<String>(Collections.list(EnumKeys));
						for(Object k : keys) {
							JSONObject Result = new JSONObject();
							String key = (String) k;
							Result.put("KEY", key); //No i18N
							Result.put("PATH", baseName); //No i18N	
							// An extension-file value wins and is marked CUSTOMIZED. Otherwise,
							// when the extension file exists, the parent value is used. The last
							// fallback is the bundle string, or the parent value (or "") when the
							// bundle was resolved for a different locale.
							if(fileExist && props.containsKey(key)) {
								Result.put("CUSTOMIZED", true); //No i18N
								Result.put("VALUE", props.getProperty(key)); //No i18N
							}
							else if(fileExist && rb.getParentValue(key) != key && rb.getParentValue(key) != null) {
									value = rb.getParentValue(key);
									Result.put("CUSTOMIZED", false); //No i18N
									Result.put("VALUE", value); //No i18N
							}
							else {
								if(rb.getLocale().equals(locale)) {
									value = rb.getString(key);
								}
								else {
									value = (rb.getParentValue(key) != null)? rb.getParentValue(key) : "";	//No i18N
								}
								Result.put("CUSTOMIZED", false); //No i18N
								Result.put("VALUE", value ); //No i18N
							}
							// Entry names combine key and type, so the same key in two files stays
							// distinct; for example, key LOGIN in type ui becomes LOGIN_ui.
							cResult.put(key+"_"+propType, Result);	//No i18N
						}
	                }
				}
				catch(Exception e) {
					out.log(Level.INFO," ",e); 		//No i18N
				}
        	}
        }
        return removeSkippedKeys(cResult);
    }

	/**
	 * Resolves values exactly as initialSearch does, but keeps only entries whose value contains
	 * the query, ignoring case. processResult can then narrow them further by case and whole word.
	 */
	public JSONObject searchWithQuery(Locale locale, JSONObject queryParams) throws Exception {
		
		String searchQuery = queryParams.optString("SEARCH_QUERY",null);
		
		JSONObject cResult =  new JSONObject();
        Properties props = null;
        
        I18N i18n = new I18N();
        for(int i= 0;i<TranslationUtil.totalResourceFile ;i++) {
        	
        	String bPath = TranslationUtil.resourceFilePath.optString(i, null);
        	String extendedBaseName = TranslationUtil.getCustomerExtPath(bPath);
        	bPath = System.getProperty("server.home")+File.separator+"resources"+File.separator+bPath;
        	
        	if(TranslationUtil.isFileExist(locale, bPath)) {
        		boolean fileExist = TranslationUtil.isFileExist(locale, extendedBaseName);
        		if(fileExist) {
        			extendedBaseName = extendedBaseName + "_"+locale+".properties";	/* No I18N */
        			props = TranslationUtil.getModifiedKeys(locale, extendedBaseName);
        		}
        		try {
        			String baseName = TranslationUtil.resourceFilePath.optString(i, null);
					String propType = TranslationUtil.resourceFileType.optString(baseName);
					ADSResourceBundle rb = i18n.getBundle(locale, propType);	
					if(rb != null)	{				
						Enumeration EnumKeys =rb.getKeys();
						Set<String> keys =new HashSet<String>(Collections.list(EnumKeys));
						for(Object k : keys) {
							String key = (String) k;
							String value = null;
							boolean customized = false;
							
							if(fileExist && props.containsKey(key)) {
								value = props.getProperty(key);
								customized = true;
							}
							else if(fileExist && rb.getParentValue(key) != null && rb.getParentValue(key) != key) {
								value = rb.getParentValue(key);
								customized = false;
							}
							else {
								if(rb.getLocale().equals(locale)) {
									value = rb.getString(key);
								}
								else {
									value = (rb.getParentValue(key) != null)? rb.getParentValue(key) : "";	//No i18N
								}
								customized = false;
							}
							// This is a case-insensitive substring test, so "Save" here matches
							// "unsaved changes" as well.
							if(value.toLowerCase().contains(searchQuery.toLowerCase())) {
								JSONObject Result = new JSONObject();
								Result.put("KEY", key); //No i18N
								Result.put("VALUE", value); //No i18N
								Result.put("CUSTOMIZED", customized); //No i18N
								Result.put("PATH", baseName); //No i18N
								cResult.put(key+"_"+propType, Result);	//No i18N
							}
						}
					}
				}catch(Exception e) {
					out.log(Level.INFO," ",e); 		//No i18N
				}
        	}
        }
        return removeSkippedKeys(cResult);
    }
	
	/**
	 * Filters a result object down to the entries whose VALUE matches the pattern built from the
	 * query flags. IS_CASE_SENSITIVE and MATCH_WHOLE_WORD must be present, because getBoolean
	 * throws when either is missing.
	 */
	public JSONArray processResult(JSONObject cResult, JSONObject queryParams) throws JSONException {
		
		JSONArray searchResult = new JSONArray();
		String searchQuery = queryParams.optString("SEARCH_QUERY");
		boolean isCaseSensitive = queryParams.getBoolean("IS_CASE_SENSITIVE");
		boolean matchWholeWord = queryParams.getBoolean("MATCH_WHOLE_WORD");
		Pattern p = getRegExPattern(searchQuery, isCaseSensitive, matchWholeWord);
		
		Iterator keys = cResult.keys();
		while( keys.hasNext() ) {
			String key = (String) keys.next();
			String sValue = cResult.getJSONObject(key).optString("VALUE",null);
			if(p.matcher(sValue).find()) {
				searchResult.put(cResult.getJSONObject(key));
			}
		}
        return searchResult;
    }
	
	/**
	 * Walks every cached query result for the locale and overwrites VALUE and CUSTOMIZED on the
	 * entry named key. Locales with no cache entry are left untouched.
	 */
	public static void updateCache(String key, String value, Long localeId, boolean customized) throws JSONException{
		if(resultMapping.containsKey(localeId)) {
			HashMap<String, JSONObject> resultCache = resultMapping.get(localeId);
			Set<String> searchQueries = resultCache.keySet();
			Iterator its = searchQueries.iterator();
			while(its.hasNext()) {
				String searchQuery = (String) its.next();
				JSONObject cResult = resultCache.get(searchQuery);
				if(cResult.has(key)) {
					JSONObject result = cResult.getJSONObject(key);
					result.put("VALUE",value); //No i18N
					result.put("CUSTOMIZED", customized); //No i18N
					// The result object is edited in place; the put calls store the same objects
					// back again.
					cResult.put(key, result);
				}
			}
			resultMapping.put(localeId, resultCache);
		}
	} 
		
	/**
	 * Resolves the locale from LOCALE_ID and falls back to the default locale when that locale has
	 * no resource bundle. It returns false for an unknown PATH or a refused value, and true only
	 * when the extension file was written.
	 */
	public static boolean modifyProperty(JSONObject queryParams) throws Exception {
		boolean status = false;
		Long localeId = queryParams.getLong("LOCALE_ID");	//No i18N
		Locale locale = I18NUtil.getLocale(localeId);
		if(!I18NUtil.isResourceBundleExist(locale)) {
			locale = I18NUtil.getDefaultLocale();
		}
		String bPath = queryParams.optString("PATH",null); //No i18N
		if(!isResourceFilePath(bPath)) {
			return status;
		}
		// The extension file is created before the write because updateResourceBundle reads it
		// with FileReader, which fails if the file is absent.
		TranslationUtil.createExtResourceFile(locale, bPath); //No i18N
		
		String key = queryParams.optString("KEY",null); //No i18N
		String value = queryParams.optString("VALUE",null); //No i18N
		
		/**
		 * To avoid XSS through modify functionality
		 */
		if(!(value.toLowerCase().contains("<script") || value.toLowerCase().contains("</script>") || EVENT_HANDLER_TAG.matcher(value.toLowerCase()).find() || value.toLowerCase().contains("javascript:"))) { //No i18N
			status = updateResourceBundle(bPath, key, value, true, localeId, locale);
		}
		
		return status;
	}
	
    /**
     * Same flow as the overload above, except that the caller supplies the locale and no bundle
     * fallback is applied.
     */
    public static boolean modifyProperty(JSONObject queryParams, Locale locale) throws Exception {
        
        boolean status = false;
        Long localeId = queryParams.getLong("LOCALE_ID");   //No i18N
        
        String bPath = queryParams.optString("PATH",null); //No i18N
        if(!isResourceFilePath(bPath)) {
            return status;
        }
        TranslationUtil.createExtResourceFile(locale, bPath); //No i18N
        
        String key = queryParams.optString("KEY",null); //No i18N
        String value = queryParams.optString("VALUE",null); //No i18N
        
        /**
         * To avoid XSS through modify functionality
         */
        if(!(value.toLowerCase().contains("<script") || value.toLowerCase().contains("</script>") || EVENT_HANDLER_TAG.matcher(value.toLowerCase()).find())) { //No i18N
            status = updateResourceBundle(bPath, key, value, true, localeId, locale);
        }
        
        return status;
    }
	
	/**
	 * Reads LOCALE_ID from the DATA parameter only to choose the locale; any parsing failure uses
	 * the default locale instead.
	 */
	public static boolean bulkModifyPropertyFile(HttpServletRequest request) {
		Locale locale;

        try {
            String str = request.getParameter("DATA");
            JSONObject obj = new JSONObject(str);
            Long localeId = obj.getLong("LOCALE_ID");
            locale = I18NUtil.getLocale(localeId);
        } catch (Exception ex) {
            locale = I18NUtil.getDefaultLocale();
            ex.printStackTrace();
        }
        
        return bulkModifyPropertyFile(request, locale);
	}
	
	/**
	 * DATA must be a JSON object holding LOCALE_ID, REPLACE_WITH, SEARCH_FOR, the two match flags,
	 * and KEY_ARRAY, a JSON array string of {PATH, KEY} objects. It returns false if the
	 * replacement is refused, if any path is unknown, or if any step fails.
	 */
	public static boolean bulkModifyPropertyFile(HttpServletRequest request, Locale locale) {
		
		boolean status = true;
		
		try{
				String str = request.getParameter("DATA");
		    	JSONObject obj = new JSONObject(str);
		    	
		    	Long localeId = obj.getLong("LOCALE_ID"); 	//No i18N
		    	
		    	String replaceWith = obj.optString("REPLACE_WITH" , null);	//No i18N
		    	
		    	/**
				 * To avoid XSS through bulk modify functionality
				 */
				if(replaceWith.toLowerCase().contains("<script") || replaceWith.toLowerCase().contains("</script>") || EVENT_HANDLER_TAG.matcher(replaceWith.toLowerCase()).find()) {  //No i18N
					return false;
				}
		    	
		    	String searchFor = obj.optString("SEARCH_FOR" , null);	//No i18N
		    	boolean isCaseSensitive = obj.getBoolean("IS_CASE_SENSITIVE");	//No i18N
		    	boolean matchWholeWord = obj.getBoolean("MATCH_WHOLE_WORD");	//No i18N
		    	
		    	Pattern p = getRegExPattern(searchFor, isCaseSensitive, matchWholeWord);
		    	
		    	String keyString = obj.optString("KEY_ARRAY", null);	//No i18N
		        JSONArray keys = new JSONArray(keyString);
		        
		        for(int index=0; keys.length() > index; index++){
		        	JSONObject keyInstance = new JSONObject(keys.get(index).toString());
		        	String bPath = keyInstance.optString("PATH" , null);	//No i18N
		        	// An unknown path marks the overall result as failed but still lets the other
		        	// keys be processed.
		        	if(!isResourceFilePath(bPath)) {
		        		status = false;
		        		continue;
		        	}
		        	TranslationUtil.createExtResourceFile(locale, bPath);
		        	String key = keyInstance.optString("KEY" , null);	//No i18N
		        	
		        	String extPath = TranslationUtil.getCustomerExtPath(bPath);
		        	extPath = extPath + "_" + locale + ".properties";	//No i18N
		        	
		        	FileReader in = new FileReader(extPath);
		        	Properties props = new Properties();
		        	props.load(in);
		        	
		        	String value;
		    		// Replacement starts from the customized value if there is one, otherwise from
		    		// the parent value.
		    		if(props.containsKey(key)) {
		    			value = props.getProperty(key);
		    		}else {
		    			value = TranslationUtil.getParentValue(locale,key,bPath);
		    		}
		    		// Opening the stream truncates the extension file, so the catch block still
		    		// stores props to avoid leaving the file empty.
		    		OutputStream os = new FileOutputStream(extPath);
		    		try {
		    			// quoteReplacement makes "$" and "\" in the replacement literal. For
		    			// example, searching "user" case-insensitively and not as a whole word,
		    			// "User list of user" becomes "member list of member" with REPLACE_WITH
		    			// "member".
		    			String result = p.matcher(value).replaceAll(Matcher.quoteReplacement(replaceWith));
		    			props.setProperty(key, result);
		    			updateCache(key, result, localeId, true);
		    			props.store(os, null);
		    		}catch(Exception e) {
		    			out.log(Level.INFO, "Exception in TranslationHandler.bulkModifyPropertyFile():"+e.getMessage());
		    			props.store(os, null);
		    			status = false;
		    		}
		    		os.close();
		    		in.close();
		        }
		}catch(Exception e) {
			out.log(Level.INFO," ",e); 		//No i18N
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Resolves the locale from the id without any default fallback, then delegates to the
	 * four-argument reset.
	 */
	public static boolean reset(String key, String bPath, Long localeId) {
		Locale locale = I18NUtil.getLocale(localeId);
		return reset(key, bPath, localeId, locale);
	}

	/**
	 * A null key resets every customization for the locale across all configured files. Otherwise
	 * only the named key is removed from the given file's extension file. It returns false for an
	 * unknown path or any exception.
	 */
	public static boolean reset(String key, String bPath, Long localeId, Locale locale)	{
		
		boolean status = false;
		try {
			if(key == null) {
				// The bPath argument is overwritten here, since the reset-all branch walks every
				// configured file instead.
				for(int i = 0; i < TranslationUtil.totalResourceFile ;i++) {
					bPath = TranslationUtil.resourceFilePath.optString(i, null);
					String extPath = TranslationUtil.getCustomerExtPath(bPath);
					if(TranslationUtil.isFileExist(locale, extPath)) {
						extPath = extPath + "_" + locale + ".properties";	//No i18N
						FileReader in = new FileReader(extPath);		
						Properties props = new Properties();
			        	props.load(in);
			        	Set<Object> keys = props.keySet();
			        	Iterator its = keys.iterator();
			        	while(its.hasNext()) {
			        		key = (String) its.next();
			        		// Before the file is emptied, each customized key's cache entry is
			        		// reverted to its parent value and marked not customized.
			        		String value = TranslationUtil.getParentValue(locale, key, bPath);
			        		updateCache(key, value, localeId, false);
			        	}
			        	// Clearing and storing leaves an empty extension file in place rather than
			        	// deleting it.
			        	props.clear();
			        	OutputStream os = new FileOutputStream(extPath);
		        		props.store(os, null);
		        		os.close();
		        		in.close();
					}
				}
				status = true;
			}
			else if(isResourceFilePath(bPath)) {
				String extPath = TranslationUtil.getCustomerExtPath(bPath);
				if(extPath != null) {
					status = updateResourceBundle(bPath, key, null, false, localeId, locale);
				}
			}
		}catch(Exception e) {
			out.log(Level.INFO," ",e); 		//No i18N
		}
		return status;
	}
	
	/**
	 * Removes, for every base name in the skip list, the entries named skip key plus "_" plus that
	 * file's type. It edits cResult in place and returns the same object.
	 */
	public JSONObject removeSkippedKeys(JSONObject cResult) throws Exception {
        
        Set<String> keys = TranslationUtil.skipKeys.keySet();
        Iterator its = keys.iterator();
        while(its.hasNext()){
            String baseName = (String) its.next();
            String propType = TranslationUtil.resourceFileType.optString(baseName);
            List<String> skipKeys = TranslationUtil.skipKeys.get(baseName);
            for(int i=0;i<skipKeys.size();i++){
                String skipKey = skipKeys.get(i);
                if(cResult.has(skipKey+"_"+propType)){  //No i18N
                    cResult.remove(skipKey+"_"+propType);   //No i18N
                }
            }
        }
        return cResult;
    }
	
	/**
	 * Collects the values of the RTL language map in its key iteration order.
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
	 * Pattern.quote makes the search text literal, so "a.b" matches only "a.b". Whole-word mode
	 * needs whitespace or a string edge on both sides. So "user" matches in "the user" but not in
	 * "users" or "user,", because punctuation counts as part of the word.
	 */
	public static Pattern getRegExPattern(String searchFor, boolean isCaseSensitive, boolean matchWholeWord) {
		Pattern p;
		if(isCaseSensitive && matchWholeWord) {
			p = Pattern.compile("(?<=^|\\s)"+ Pattern.quote(searchFor)+"(?=\\s|$)"); //No i18N
		}else if(isCaseSensitive) {
			p = Pattern.compile(Pattern.quote(searchFor));
		}else if(matchWholeWord) {
			p = Pattern.compile("(?<=^|\\s)"+ Pattern.quote(searchFor) + "(?=\\s|$)" , Pattern.CASE_INSENSITIVE); //No i18N
		}else {
			p = Pattern.compile(Pattern.quote(searchFor), Pattern.CASE_INSENSITIVE);
		}
		return p;
	}
	
	/**
	 * Accepts only exact matches against the configured resource paths, so writes can reach only
	 * the extension files of those resources.
	 */
	private static boolean isResourceFilePath(String bPath) {
		if(bPath == null) {
			return false;
		}
		for(int i = 0; i < TranslationUtil.totalResourceFile; i++) {
			if(bPath.equals(TranslationUtil.resourceFilePath.optString(i, null))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With isModify it sets key to value. Otherwise it removes key and uses the parent value so
	 * the cache shows the uncustomized text. The extension file must already exist, or FileReader
	 * throws and false is returned.
	 */
	public static boolean updateResourceBundle(String bPath, String key, String value, boolean isModify, Long localeId, Locale locale) {
	
		if(!isResourceFilePath(bPath)) {
			return false;
		}
		String extPath = TranslationUtil.getCustomerExtPath(bPath);
		// For example, locale fr_FR gives the extension path plus "_fr_FR.properties".
		extPath = extPath + "_" + locale + ".properties";	//No i18N
		
		try {
			FileReader in = new FileReader(extPath);
			Properties props = new Properties();
			props.load(in);
			boolean customized;
			if(isModify) {
				props.setProperty(key, value);
				customized = true;
			}else {
				value = TranslationUtil.getParentValue(locale,key,bPath);
				props.remove(key);
				customized = false;
			}
			OutputStream os = new FileOutputStream(extPath);
			// The whole property set is rewritten, so every other customized key in the file is
			// preserved.
			props.store(os, null);
			os.close();
    		in.close();
    		// The cache is updated only after a successful write, so a failed write leaves cached
    		// results unchanged.
    		updateCache(key, value, localeId, customized);
    		return true;
		}catch(Exception e) {
			out.log(Level.INFO," ",e); 		//No i18N
		}
		
		return false;
	}
}

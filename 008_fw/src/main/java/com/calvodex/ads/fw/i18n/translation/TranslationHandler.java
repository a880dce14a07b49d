/*
 * Lists, searches and edits translated strings for a locale across every configured resource
 * bundle, overlaying each bundle with a per-bundle extension properties file that holds customized
 * values. Read paths resolve every key's value and return JSON objects keyed by property key plus
 * "_" plus bundle type. Write paths (single edit, bulk replace, reset) change the extension file,
 * then call updateCache to patch results already held in the static resultMapping. Resource paths,
 * types, skip lists and RTL languages come from TranslationUtil's static state, which getInstance
 * loads before handing out the shared instance.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;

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
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationHandler {
	private static TranslationHandler th = null;
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Cached results per locale id, then per search query string; each inner JSONObject has the
	 * same shape as a search result, and updateCache patches it in place.
	 */
	public static HashMap<Long, HashMap<String, JSONObject>> resultMapping = new HashMap<Long, HashMap<String, JSONObject>>();
	public static boolean isTimerDisabled = true;
	public static int resultLength = 0;

	/**
	 * Lazily creates the shared instance only when the resource config loads; on failure it
	 * returns null and th stays null, so the next call tries the load again.
	 */
	public static TranslationHandler getInstance() throws Exception {
		if (th == null) {
			if (!TranslationUtil.loadResourceConfigFile()) {
				// resource config could not be loaded; no instance is available
				th = null;
			} else {
				th = new TranslationHandler();
			}
		}
		return th;
	}

	public JSONObject search(Locale locale, JSONObject queryParams) throws Exception {
		// An empty SEARCH_QUERY lists every key; any other query keeps only values that contain
		// it, ignoring case.
		if (queryParams.optString("SEARCH_QUERY", null).equals("")) {
			return initialSearch(locale, queryParams);
		} else {
			return searchWithQuery(locale, queryParams);
		}
	}

	public JSONObject initialSearch(Locale locale, JSONObject queryParams) throws Exception {
		JSONObject cResult = new JSONObject();
		I18N i18n = new I18N();
		Properties props = null;
		for (int i = 0; i < TranslationUtil.totalResourceFile; i++) {
			String basePath = TranslationUtil.resourceFilePath.optString(i, null);
			// The extension path is taken from the relative configured path, before basePath below
			// is made absolute under server.home.
			String extendedBaseName = TranslationUtil.getCustomerExtPath(basePath);
			basePath = System.getProperty("server.home") + File.separator
					+ "resources" + File.separator + basePath;
			//check if the base resource file exists for this locale
			if (!TranslationUtil.isFileExist(locale, basePath)) {
				// A bundle with no file for this locale contributes no keys.
				continue;
			}
			
			//check if ext file exists
			boolean fileExist = TranslationUtil.isFileExist(locale, extendedBaseName); 
			if (fileExist) {
				// The extension file name gets a locale suffix, e.g. extension base "ext/Msg" with
				// locale fr_FR becomes "ext/Msg_fr_FR.properties".
				extendedBaseName = extendedBaseName + "_" + locale + ".properties";
				props = TranslationUtil.getModifiedKeys(locale, extendedBaseName);
			}
			try {
				String  baseName	 = TranslationUtil.resourceFilePath.optString(i, null);  
				String propType = TranslationUtil.resourceFileType.optString(baseName);
				// The bundle is looked up by its configured type, not by its path.
				ADSResourceBundle rb = i18n.getBundle(locale, propType);
				if (rb != null) {
					String value = null;
					Enumeration EnumKeys = rb.getKeys();
					Set<String> keys = new HashSet<String>(Collections.list(EnumKeys));
					for (Object k: keys) {
						JSONObject Result = new JSONObject();
						String key = (String)k;
						Result.put("KEY", key);
						Result.put("PATH", baseName);	
						// Value precedence: an extension value (flagged customized), then the
						// parent value when an extension file exists and gives one, then the
						// bundle's own string if its locale is the requested one, else the parent
						// value or "".
						if (fileExist && props.containsKey(key)) {
							Result.put("CUSTOMIZED", true);
							Result.put("VALUE", props.getProperty(key));
						} else if (fileExist && rb.getParentValue(key) != key && rb.getParentValue(key)!= null)  {
							value = rb.getParentValue(key);
							Result.put("CUSTOMIZED", false);
							Result.put("VALUE", value);	
						} else {
							//find parent value;
							if (rb.getLocale().equals(locale)) {
								value = rb.getString(key);
							} else { // for non supported languages
								value =  rb.getParentValue(key) != null ? rb.getParentValue(key) : "";
							}
							Result.put("CUSTOMIZED", false);
							Result.put("VALUE", value);
						}
						
						// The result key joins the property key with the bundle type, e.g. "title"
						// in type "admin" becomes "title_admin", so equal keys in different
						// bundles stay apart.
						cResult.put(key + "_" + propType, Result);
					}
				}
			} catch (Exception e) {
				// A failure in one bundle is logged and the loop moves on to the next bundle.
				out.log(Level.INFO, " ", e);
			}
		}
		return removeSkippedKeys(cResult);
	}

	/**
	 * Resolves each value exactly as initialSearch does, but keeps only entries whose value
	 * contains the query.
	 */
	public JSONObject searchWithQuery(Locale locale, JSONObject queryParams) throws Exception {
		String searchQuery = queryParams.optString("SEARCH_QUERY", null);
		JSONObject cResult = new JSONObject();
		Properties props = null;
		I18N i18n = new I18N();
		for (int i = 0; i < TranslationUtil.totalResourceFile; i++) {
			String bPath = TranslationUtil.resourceFilePath.optString(i, null);
			String extendedBaseName = TranslationUtil.getCustomerExtPath(bPath);
			bPath = System.getProperty("server.home") + File.separator
					+ "resources" + File.separator + bPath;
			if (!TranslationUtil.isFileExist(locale, bPath)) {
				continue;
			}
			
			//check if ext file exists
			boolean fileExist = TranslationUtil.isFileExist(locale, extendedBaseName); 
			if (fileExist) {
				extendedBaseName = extendedBaseName + "_" + locale + ".properties";
				props = TranslationUtil.getModifiedKeys(locale, extendedBaseName);
			}
			try {
				String  baseName	 = TranslationUtil.resourceFilePath.optString(i, null);  
				String propType = TranslationUtil.resourceFileType.optString(baseName);
				ADSResourceBundle rb = i18n.getBundle(locale, propType);
				if (rb != null) {
					Enumeration EnumKeys = rb.getKeys();
					Set<String> keys = new HashSet<String>(Collections.list(EnumKeys));
					for (Object k: keys) {
						String key = (String)k;
						String value = null;
						boolean customized = false;
						if (fileExist && props.containsKey(key)) {
							customized = true;
							value = props.getProperty(key);
						} else if (fileExist && rb.getParentValue(key) != null && rb.getParentValue(key) != key)  {
							value = rb.getParentValue(key);
						} else { //find parent value;
							if (rb.getLocale().equals(locale)) {
									value = rb.getString(key);
							} else { //for non supported languages
								value =  rb.getParentValue(key) != null ? rb.getParentValue(key) : "";
							}
						}
						// The test is a plain substring match after lower-casing both sides, e.g.
						// query "sav" matches "Save all".
						if (value.toLowerCase().contains(searchQuery.toLowerCase())) {
							JSONObject Result = new JSONObject();
							Result.put("KEY", key);
							Result.put("VALUE", value);
							Result.put("CUSTOMIZED", customized);
							Result.put("PATH", baseName);
							cResult.put(key + "_" + propType, Result);
						}
					}
				}
			} catch (Exception e) {
				out.log(Level.INFO, " ", e);
			}
		}
		return removeSkippedKeys(cResult);
	}

	/**
	 * Narrows an existing result set with the pattern from getRegExPattern; IS_CASE_SENSITIVE and
	 * MATCH_WHOLE_WORD must be present, since getBoolean throws when they are missing.
	 */
	public JSONArray processResult(JSONObject cResult, JSONObject queryParams) throws JSONException {
		JSONArray searchResult = new JSONArray();
		String searchQuery = queryParams.optString("SEARCH_QUERY");
		boolean isCaseSensitive = queryParams.getBoolean("IS_CASE_SENSITIVE");
		boolean matchWholeWord = queryParams.getBoolean("MATCH_WHOLE_WORD");
		Pattern p = getRegExPattern(searchQuery, isCaseSensitive, matchWholeWord);
		Iterator keys = cResult.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String sValue = ((JSONObject) cResult.getJSONObject(key)).optString("VALUE", null);
			if (p.matcher(sValue).find()) {
				searchResult.put(cResult.getJSONObject(key));
			}
		}
		return searchResult;
	}
	
	/**
	 * For the given locale, walks every cached query's results and overwrites VALUE and CUSTOMIZED
	 * of the matching entry; keys not already cached are not added, and a locale with no cache is
	 * left untouched.
	 */
	public static void updateCache(String key, String value, Long localeId, boolean customized) throws JSONException{
		if (resultMapping.containsKey(localeId)) {
			HashMap<String, JSONObject> resultCache = resultMapping.get(localeId);
			Set<String> searchQueries = resultCache.keySet();
			Iterator its = searchQueries.iterator();
			while (its.hasNext()) {
				String searchQuery = (String)its.next();
				JSONObject cResult = resultCache.get(searchQuery);
				// The key tested here is the cache key, property key plus "_" plus bundle type,
				// matching how search results are stored.
				if (cResult.has(key)) {
					JSONObject result = cResult.getJSONObject(key);
					result.put("VALUE", value);
					result.put("CUSTOMIZED", customized);
					cResult.put(key, result);
				}
			}
			resultMapping.put(localeId, resultCache);
		}
	}
	
	/**
	 * Locale comes from LOCALE_ID, falling back to the default locale when no bundle exists for
	 * it, while the cache is still updated under the original LOCALE_ID.
	 */
	public static boolean modifyProperty(JSONObject queryParams) throws Exception {
		boolean status = false;
		Long localeId = queryParams.getLong("LOCALE_ID");
		
		Locale locale = I18NUtil.getLocale(localeId);
		if(!I18NUtil.isResourceBundleExist(locale)) {
			locale = I18NUtil.getDefaultLocale();
		}
		
		String bPath = queryParams.optString("PATH", null);
		// PATH must equal one of the configured resource paths; anything else throws status 7434
		// before any file is touched.
		if (!isKnownResourcePath(bPath)) {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}
		// The extension file is created before the value is checked, so a rejected value can still
		// leave a new file in place.
		TranslationUtil.createExtResourceFile(locale, bPath);
		String key = queryParams.optString("KEY", null);
		// A value refused by checkScript makes the method return false without writing anything.
		if(checkScript(queryParams.optString("VALUE"))) {
			String value = queryParams.optString("VALUE", null);
			status = updateResourceBundle(bPath, key, value, true, localeId, locale);
                        return status;
		}else {
			return false;
		}
	}
	
	/**
	 * Exact string match against the configured path list; null is never accepted.
	 */
	private static boolean isKnownResourcePath(String bPath) {
		if (bPath == null) {
			return false;
		}
		for (int i = 0; i < TranslationUtil.totalResourceFile; i++) {
			if (bPath.equals(TranslationUtil.resourceFilePath.optString(i, null))) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean checkScript(String name) {
		if(null != name && !name.contains("<script") && !name.contains("</script>")) {
			String patternString = ".*javascript:.*|.*//.*|.*<.*|.*>.*";
	        Pattern pattern = Pattern.compile(patternString);
	        String[] values = name.split("\n");
	        for(String value : values) {
	        	if(pattern.matcher(value.trim()).matches()) {
	                return false;
	        	}
	        }
	        return true;
		}
		return false;
	}

        /**
         * Same as the one-argument form, except the caller supplies the locale and there is no
         * fallback to the default locale.
         */
        public static boolean modifyProperty(JSONObject queryParams, Locale locale) throws Exception {
		boolean status =false;
		Long localeId = queryParams.getLong("LOCALE_ID");
		String bPath = queryParams.optString("PATH", null);
		if (!isKnownResourcePath(bPath)) {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}
		TranslationUtil.createExtResourceFile(locale, bPath);
		String key = queryParams.optString("KEY", null);
		if(checkScript(queryParams.optString("VALUE"))) {
			String value = queryParams.optString("VALUE", null);
			status = updateResourceBundle(bPath, key, value, true, localeId, locale);
                        return status;
		}else {
			return false;
		}
	}
	
	/**
	 * On any failure reading the locale from DATA, the default locale is used; the delegate then
	 * parses DATA again, and if that also fails it returns false.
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
	 * Bulk replace: every listed key gets its current value (extension value, or the parent value
	 * when not customized) rewritten by the search pattern and stored as customized.
	 */
	public static boolean bulkModifyPropertyFile(HttpServletRequest request, Locale locale) {
		boolean status = true;
		try {
			String str = request.getParameter("DATA");
			JSONObject obj = new JSONObject(str);
			Long localeId = obj.getLong("LOCALE_ID");
			
			String replaceWith = obj.optString("REPLACE_WITH", null);
			// REPLACE_WITH is checked once up front because it becomes part of every rewritten
			// value.
			if(!checkScript(replaceWith)) {
				return false;
			}
			String searchFor = obj.optString("SEARCH_FOR", null);
			boolean isCaseSensitive = obj.getBoolean("IS_CASE_SENSITIVE");
			boolean matchWholeWord = obj.getBoolean("MATCH_WHOLE_WORD");
			Pattern p = getRegExPattern(searchFor, isCaseSensitive, matchWholeWord);
			String keyString = obj.optString("KEY_ARRAY", null);
			JSONArray keys = new JSONArray(keyString);
			// Entries are handled in order; an unknown path throws out of the loop, so entries
			// already written stay written and the method returns false.
			for (int index = 0; keys.length() > index; index++) {
				JSONObject keyInstance = new JSONObject(keys.get(index).toString());
				String bPath = keyInstance.optString("PATH", null);
				if (!isKnownResourcePath(bPath)) {
					throw BaseStatusCode.getBaseStatusCode(7434);
				}
				TranslationUtil.createExtResourceFile(locale, bPath);
				String key = keyInstance.optString("KEY", null);
				
				String extPath = TranslationUtil.getCustomerExtPath(bPath);
				// The locale-suffixed path is accepted only if it still resolves inside the ext
				// file's folder; otherwise the request fails with status 7434 instead of touching
				// a file elsewhere.
				if (SecurityFileUtil.isFilePathMatched(extPath + "_" + locale + ".properties" , new File(extPath).getParent())) {
					extPath += "_" + locale + ".properties";
				} else {
					throw BaseStatusCode.getBaseStatusCode(7434);
				}	
				// The file is read fully and closed before the output stream below opens it,
				// because opening a FileOutputStream truncates the file.
				FileReader in = new FileReader(extPath);
				Properties props = new Properties();
				try {
					props.load(in);
				} finally {
					in.close();
				}
				String value = null;
				if (props.containsKey(key)) {
					value = props.getProperty(key);
					
				} else {
					value = TranslationUtil.getParentValue(locale, key, bPath);
				}
				OutputStream os = new FileOutputStream(extPath);
				try { 
					// Matcher.replaceAll reads "$" and "\" in the replacement as group references
					// and escapes, so such text can fail here and lands in the catch.
					String result = p.matcher(value).replaceAll(replaceWith);
					props.setProperty(key, result);
					// The cache entry is updated before the file is stored, using the same
					// key_type form as search results.
					updateCache(key + "_" + TranslationUtil.resourceFileType.optString(bPath), result, localeId, true);
					props.store(os, null);
				} catch (Exception e) {
					out.log(Level.INFO,	"Exception in TranslationHandler.bulkModifyPropertyFile():"+e.getMessage());
					// The file was already truncated when the stream opened, so the loaded
					// properties are stored again to keep its earlier content.
					props.store(os, null);
					status = false;
				} finally {
					os.close();
				}
			}
		}
		catch (Exception e)	{ 
			out.log(Level.INFO, " ", e);
			status = false;
		}
		return status;
	}
			
	public static  boolean reset(String key, String bPath, Long localeId) {
		Locale locale = I18NUtil.getLocale(localeId);
		return reset(key, bPath, localeId, locale);
	}
	
	/**
	 * A null key resets every configured bundle's extension file for the locale; a non-null key
	 * removes just that key through updateResourceBundle.
	 */
	public static  boolean reset(String key, String bPath, Long localeId, Locale locale) {
		boolean status = false;
		try {
			if (key == null) {
				for (int i = 0; i < TranslationUtil.totalResourceFile; i++) {
					bPath = TranslationUtil.resourceFilePath.optString(i, null);
					String extPath = TranslationUtil.getCustomerExtPath(bPath);
					if (TranslationUtil.isFileExist(locale, extPath)) {
						if (SecurityFileUtil.isFilePathMatched(extPath + "_" + locale + ".properties" , new File(extPath).getParent())) {
							extPath += "_" + locale + ".properties";
						} else {
							throw BaseStatusCode.getBaseStatusCode(7434);
						}	
						FileReader in = new FileReader(extPath);
						Properties props = new Properties();
						props.load(in);
						Set<Object> keys = props.keySet();
						Iterator its = keys.iterator();

						// update the parent value in cache as well
						while (its.hasNext()) {
							key = (String) its.next();
							// Each customized key's cache entry is set back to its parent value
							// and marked not customized before the file is emptied.
							String value = TranslationUtil.getParentValue(locale, key, bPath);
							updateCache(key + "_" + TranslationUtil.resourceFileType.optString(bPath), value, localeId, false);
						}

						// Clearing and storing leaves an extension file with no properties rather
						// than deleting it.
						props.clear();
						OutputStream os = new FileOutputStream(extPath);
						props.store(os, null);
						os.close();
						in.close();
					}
				}
				status = true;
				return status;
			}
			String extPath = TranslationUtil.getCustomerExtPath(bPath);
			// When no extension path can be derived, nothing is done and the method returns false.
			if (extPath != null) {
				status = updateResourceBundle(bPath, key, null, false, localeId, locale);
				return status;
			}
		}
		catch (Exception e) { 
			out.log(Level.INFO, " ", e);
		}
		return status;
	}
	
	/**
	 * For each bundle path in the skip list, drops the matching key_type entries, mutating and
	 * returning the same object.
	 */
	public JSONObject removeSkippedKeys(JSONObject cResult) throws Exception {
		//skip the skipped keys here only
		//skipKeys maps bundle path to the keys to skip
		Set<String> keys = TranslationUtil.skipKeys.keySet();
		Iterator its = keys.iterator();
		while (its.hasNext()) {
			String baseName =  (String)its.next();
			String propType = TranslationUtil.resourceFileType.optString(baseName);
			List<String> skipKeys = TranslationUtil.skipKeys.get(baseName);
			for (int i = 0; i < skipKeys.size(); i++ ) {
				String skipKey = skipKeys.get(i);
				if (cResult.has(skipKey +  "_" + propType)) {
					cResult.remove(skipKey +  "_" + propType);
				}
			}
		}
		return cResult;
	}
	
	/**
	 * Returns the values of the rtlLanguage map in its iteration order.
	 */
	public JSONArray getRTLLanguages() {
		JSONArray rtlLanguageArray = new JSONArray();
		Set<String> keys = TranslationUtil.rtlLanguage.keySet();
		Iterator its = keys.iterator();
		while (its.hasNext()) {
			rtlLanguageArray.put(TranslationUtil.rtlLanguage.get(its.next()));
		}
		return rtlLanguageArray;
	}
	
	/**
	 * The search text is quoted, so regex characters in it are matched literally; whole word means
	 * bounded by whitespace or the string's ends, not by \b, e.g. "Save" matches "Save file" but
	 * not "Save,".
	 */
	public static Pattern getRegExPattern(String searchFor, boolean isCaseSensitive, boolean matchWholeWord) {
		if (isCaseSensitive && matchWholeWord) {
			Pattern p = Pattern.compile("(?<=^|\\s)" + Pattern.quote(searchFor) +  
					"(?=\\s|$)");
			return p;
		}
		if (isCaseSensitive) {
			Pattern p = Pattern.compile(Pattern.quote(searchFor));
			return p;
		}
		if (matchWholeWord) {
			Pattern p = Pattern.compile("(?<=^|\\s)" + Pattern.quote(searchFor) +  
					 "(?=\\s|$)", Pattern.CASE_INSENSITIVE);
			return p;
		}
		Pattern p = Pattern.compile(Pattern.quote(searchFor), Pattern.CASE_INSENSITIVE);
		return p;
	}
	
	/**
	 * With isModify set, writes the value; otherwise removes the key and sends the parent value to
	 * the cache; returns true once both the file and the cache are updated.
	 */
	public static boolean updateResourceBundle(String bPath, String key, String value, boolean isModify, Long localeId, Locale locale) throws Exception {
		boolean customized;
		String extPath = TranslationUtil.getCustomerExtPath(bPath);
		// The path must be configured and the suffixed file must resolve inside its folder;
		// otherwise this throws status 7434 instead of returning false.
		if (isKnownResourcePath(bPath) && SecurityFileUtil.isFilePathMatched(extPath + "_" + locale + 
			".properties" , new File(extPath).getParent())) {
			extPath += "_" + locale + ".properties";
		} else {
			throw BaseStatusCode.getBaseStatusCode(7434);
		}
		try {
			FileReader in = new FileReader(extPath);
			Properties props = new Properties();
			props.load(in);
			if (isModify) {
				props.setProperty(key, value);
				customized = true;
			} else {
				value = TranslationUtil.getParentValue(locale, key, bPath);
				props.remove(key);
				customized = false;
			}
			OutputStream os = new FileOutputStream(extPath);
			props.store(os, null);
			os.close();
			in.close();
			// The cache is updated only after the file is stored, so a failed write leaves cached
			// results unchanged and the method returns false.
			updateCache(key + "_" + TranslationUtil.resourceFileType.optString(bPath), value, localeId, customized);
			return true;
		} catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return false;
	}
}

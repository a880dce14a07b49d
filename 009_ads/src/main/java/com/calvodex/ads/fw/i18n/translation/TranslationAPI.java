/*
 * Handles the translation-editor requests. Most methods read request parameters as JSON, turn
 * LOCALE_ID into a locale, and fall back to the default locale when that locale has no bundle.
 * They then delegate to TranslationHandler or TranslationUtil, write a JSON string to the response
 * and return null. getResources caches search results in TranslationHandler.resultMapping, keyed
 * by locale id and then by query, and stores the result count in resultLength, which getInitValues
 * reads. The edit methods set the product parameter I18N_CLEAR_CACHE on success, and getInitValues
 * reports it as i18nCache.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationAPI {

	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * The field is volatile so that the double-checked locking in getInstance hands other threads
	 * a fully constructed object.
	 */
	private static volatile TranslationAPI instance = null;
	
	private TranslationAPI ()
	{
		
	}
	
	/**
	 * Get the instance of Translation
	 * @return instance
	 */
	public static TranslationAPI getInstance()
	{
		if(instance == null)
		{
			synchronized (TranslationAPI.class)
			{
				// The check is repeated under the lock so that two threads that both saw null
				// still create only one instance.
				if(instance == null)
				{
					instance = new TranslationAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Get the Resources from Cache/fetch from property file
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	public String getResources(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		// A missing SEARCH_QUERY becomes null, which still works as a HashMap key, so every
		// query-less search shares one cache slot per locale.
		String searchQuery = requestDetails.optString("SEARCH_QUERY",null);
		// getLong throws JSONException when LOCALE_ID is missing or not numeric, so the request
		// fails before any cache access.
		Long localeId = requestDetails.getLong("LOCALE_ID");
		TranslationHandler th = TranslationHandler.getInstance();
		Locale locale = I18NUtil.getLocale(localeId);
		JSONArray result = new JSONArray();
		
		if( th == null)
		{
			return null;
		}
		
		if( ! I18NUtil.isResourceBundleExist(locale) )
		{
			locale = I18NUtil.getDefaultLocale();
		}
		// The cache is keyed by the requested locale id, not by the fallback locale, so an id
		// without a bundle still gets its own entry.
		if( TranslationHandler.resultMapping.containsKey(localeId) )
		{
			if( TranslationHandler.resultMapping.get(localeId).containsKey(searchQuery) )
			{
				JSONObject cResult = TranslationHandler.resultMapping.get(localeId).get(searchQuery);
				JSONArray searchResult = th.processResult(cResult, requestDetails);
				result = TranslationUtil.getPagination(requestDetails, searchResult);
			}
			
			// The locale's inner map receives the fresh search result under the query key,
			// replacing any earlier entry for that query.
			HashMap<String, JSONObject> resultCache = TranslationHandler.resultMapping.get(localeId);
			JSONObject cResult = th.search(locale,requestDetails);
			resultCache.put(searchQuery, cResult);
			
			JSONArray searchResult = th.processResult(cResult, requestDetails);
			// resultLength is one static value shared by all locales and queries, so it always
			// holds the count from the latest search.
			TranslationHandler.resultLength = searchResult.length();
			result = TranslationUtil.getPagination(requestDetails, searchResult);
		}
		else
		{
			JSONObject cResult = th.search(locale,requestDetails);
			// The first search for a locale id creates that id's inner query map.
			HashMap<String, JSONObject> resultCache = new HashMap<String, JSONObject>();
			resultCache.put(searchQuery, cResult);
			TranslationHandler.resultMapping.put(localeId, resultCache);
			
			JSONArray searchResult = th.processResult(cResult, requestDetails);
			TranslationHandler.resultLength = searchResult.length();
			result = TranslationUtil.getPagination(requestDetails, searchResult);
			
			// Only the first locale cached while the flag is set starts the timer. Clearing the
			// flag stops later first-time locales from starting another one.
			if(TranslationHandler.isTimerDisabled)
			{
				Timer timer = new Timer();
				// 3*60*1000 = 180000 ms, so CacheHandler first runs three minutes after scheduling
				// and then every three minutes.
				timer.schedule(new CacheHandler(), 3*60*1000, 3*60*1000);
				TranslationHandler.isTimerDisabled = false;
			}
		}
		CommonUtil.setResponseText(response, result.toString());
		
		return null;
	}
	
	/**
	 * Modifies the cache
	 * @param request
	 * @param response
	 * @return
	 */
	public String modify(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject obj = new JSONObject();
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		
		// The status message comes from the caller's bundle. sSTATUS marks success and eSTATUS
		// marks failure, and the client tells them apart by key name.
		if( TranslationHandler.modifyProperty(requestDetails) )
		{
			obj.put("sSTATUS", rb.getString("ads.common.text.modify.success"));
			// The flag is stored against the current product id. getInitValues treats any non-null
			// value as a pending cache clear.
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		}
		else
		{
			obj.put("eSTATUS", rb.getString("ads.common.text.modify.failure"));
		}
		CommonUtil.setResponseText(response, obj.toString());
		return null;
	}
	
	/**
	 * Modify the cache in bulk mode
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String bulkModify(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject obj = new JSONObject();
		
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		// Unlike the other edit methods, the raw request goes to the handler instead of its JSON
		// form.
		if( TranslationHandler.bulkModifyPropertyFile(request) )
		{	
			obj.put("sSTATUS", rb.getString("ads.common.text.modify.success"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		}
		else
		{
			obj.put("eSTATUS", rb.getString("ads.common.text.modify.failure"));
		}
		
		CommonUtil.setResponseText(response, obj.toString());
		
		return null;
	}
	
	/**
	 * Reset the cache with the original value of a entry
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String reset(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		
		// KEY and PATH may be absent and are then passed to reset as null.
		String key = requestDetails.optString("KEY", null);
		Long localeId = requestDetails.getLong("LOCALE_ID");
		String bPath = requestDetails.optString("PATH", null);
		
		if( TranslationHandler.reset(key, bPath, localeId) )
		{
			obj.put("sSTATUS", rb.getString("ads.common.text_remove.success_message"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		}
		else
		{
			obj.put("eSTATUS", rb.getString("ads.common.text_remove.error_message"));
		}
		
		CommonUtil.setResponseText(response, obj.toString());
		
		return null;
	}
	
	/**
	 * Reset all the modified values of a language
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String resetAll(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		
		Long localeId = requestDetails.getLong("LOCALE_ID");
		// The single-entry reset is reused with both key and path set to null, and only the locale
		// id is given.
		if( TranslationHandler.reset(null, null, localeId) )
		{
			obj.put("sSTATUS", rb.getString("ads.common.text_remove.success_message"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		}
		else
		{
			obj.put("eSTATUS", rb.getString("ads.common.text_remove.error_message"));
		}
		
		CommonUtil.setResponseText(response, obj.toString());
		
		return null;
	}
	
	/**
	 * Get the initial values during onload
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String getInitValues(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject initialValues = new JSONObject();
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		
		int size = 0;
		int resultCount = 0;
		Long localeId = requestDetails.getLong("LOCALE_ID");
		String searchQuery = requestDetails.optString("SEARCH_QUERY",null);
		Locale locale = I18NUtil.getLocale(localeId);
		
		if( ! I18NUtil.isResourceBundleExist(locale) )
		{
			locale = I18NUtil.getDefaultLocale();
		}
		
		// The modified count is taken for the resolved locale, which may be the default locale
		// after the fallback.
		size = TranslationUtil.getModifiedCount(locale);
		// The count is reported only when this locale and query pair is cached. Even then it is
		// the global resultLength from the latest search, which may belong to another locale.
		if( TranslationHandler.resultMapping.containsKey(localeId) && TranslationHandler.resultMapping.get(localeId).containsKey(searchQuery) )
		{
			resultCount = TranslationHandler.resultLength;
		}
		
		// A failure while building the object is only logged, so the response still carries
		// whatever fields were put before it.
		try
		{
			initialValues.put("resultCount", resultCount);
			initialValues.put("modifiedCount", size);
			boolean cache = false;
			// Only presence is tested, so a stored value of "false" still yields i18nCache true.
			if( CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") != null )
				cache = true;
			initialValues.put("i18nCache", cache);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO, "Exception in TranslationAction.getInitValues():"+ex.getMessage());
		}
		
		CommonUtil.setResponseText(response, initialValues.toString());
		
		return null;
	}
	
	/**
	 * Get the modified values that are present in the customer ext resource file
	 * @param request
	 * @param response
	 * @throws JSONException
	 */
	public String getModifiedText(HttpServletRequest request, HttpServletResponse response) throws JSONException
	{
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONArray modifiedValue = new JSONArray();
		Long localeId = requestDetails.getLong("LOCALE_ID");
		Locale locale = I18NUtil.getLocale(localeId);
		
		if( ! I18NUtil.isResourceBundleExist(locale) )
		{
			locale = I18NUtil.getDefaultLocale();
		}
		
		try
		{
			// If loading fails, the empty array from above is sent, and the client receives "[]".
			modifiedValue = TranslationUtil.loadCustomerExtResourceFile(locale);
		}
		catch(Exception ex)
		{
			out.log(Level.INFO, "Exception in TranslationAction.getModifiedText():"+ex.getMessage());
		}
		CommonUtil.setResponseText(response, modifiedValue.toString());
		return null;
	}
	
	/**
	 * Get the original text of the cache text
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String getParentText(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		
		String key = requestDetails.optString("KEY", null);
		Long localeId = requestDetails.getLong("LOCALE_ID");
		String bPath = requestDetails.optString("PATH", null);
		
		Locale locale = I18NUtil.getLocale(localeId);
		
		if( ! I18NUtil.isResourceBundleExist(locale) )
		{
			locale = I18NUtil.getDefaultLocale();
		}
		
		// The lookup uses the resolved locale, so a locale without a bundle reads the default
		// locale's parent value.
		String toBeReplaced = TranslationUtil.getParentValue(locale, key, bPath);
		
		// A null parent value leaves the key out, and the response is then "{}".
		if(toBeReplaced != null){
			obj.put("to_be_replaced",toBeReplaced);
		}
		
		CommonUtil.setResponseText(response, obj.toString());
		
		return null;
	}
	
	/**
	 * Get the necessary parameters
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String getParams(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The note is shown by default. Any value stored under isNoteEnabled disables it, even the
		// Boolean false that disableNote stores.
		boolean isNoteEnabled = true;
		
		HttpSession session = request.getSession();
		if( session.getAttribute("isNoteEnabled") != null )
		{
			isNoteEnabled = false;
		}
		
		JSONObject obj = new JSONObject();
		
		TranslationHandler th = TranslationHandler.getInstance();
		JSONArray rtlLanguage = th.getRTLLanguages();
		// The selected language comes from the request through TranslationUtil and is sent as an
		// int.
		int selectedLanguage = TranslationUtil.getSelectedLanguage(request);
		
		obj.put("rtl", 		rtlLanguage);
		obj.put("SELECTED_LANGUAGE", 	selectedLanguage);
		obj.put("IS_NOTE_ENABLED", 	isNoteEnabled);
	
		CommonUtil.setResponseText(response, obj.toString());
		
		return null;
	}
	
	/**
	 * Set a session variable if the user doesn't wants to see the note
	 * @param request
	 * @param response
	 */
	public String disableNote(HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession();
		// getParams checks only that the attribute exists, so storing false here turns the note
		// off for the rest of the session. Nothing is written to the response.
		session.setAttribute("isNoteEnabled", false);
		return null;
	}
}

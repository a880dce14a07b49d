/*
 * Handles the translation screen's Struts dispatch requests. Most handlers read their parameters
 * from the request as JSON and write a JSON reply straight to the response, and every handler
 * returns a null forward. Search results are cached per locale id and search query in
 * TranslationHandler's static resultMapping, and the last result length is kept for getInitValues
 * to report. A shared timer empties that cache through CacheHandler. Modify and reset handlers set
 * the I18N_CLEAR_CACHE product parameter on success, and getInitValues reports that as i18nCache.
 * A locale without a resource bundle falls back to the default locale.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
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

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * ActionClass to provide all the actions for the translation module of application
 */

public class TranslationAction extends DispatchAction {

	/**
	 * Shared logger; the handlers below log caught exceptions at INFO level and then still send a
	 * reply.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * Daemon timer, so it never keeps the JVM alive; one static instance serves every request, and
	 * it runs at most one cache-clearing task per cache cycle.
	 */
	private static final Timer cacheTimer = new Timer(true);

	/*
	 * Get all resources
	 * 
	 */
	public ActionForward getResources(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// SEARCH_QUERY and LOCALE_ID are required, because org.json getString and getLong throw
		// when a key is missing, and that exception leaves the action.
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		String searchQuery = requestDetails.getString("SEARCH_QUERY");
		Long localeId = requestDetails.getLong("LOCALE_ID");
		TranslationHandler th = TranslationHandler.getInstance();
		Locale locale = I18NUtil.getLocale(localeId);
		JSONArray result = new JSONArray();
		// With no handler instance, nothing is written to the response.
		if (th == null) {
			return null;
		}
		// Only the locale used for searching falls back; the cache below stays keyed by the
		// requested localeId, so an unsupported id gets its own entry holding default-locale
		// results.
		if (!(I18NUtil.isResourceBundleExist(locale))) {
			locale = I18NUtil.getDefaultLocale();
		}

		if (TranslationHandler.resultMapping.containsKey(localeId)) {
			// A cached hit is processed and paginated here, but execution then continues into the
			// search below, whose output replaces both the cache entry and result.
			if (TranslationHandler.resultMapping.get(localeId).containsKey(searchQuery)) {
				JSONObject cResult = TranslationHandler.resultMapping.get(localeId).get(searchQuery);
				JSONArray searchResult = th.processResult(cResult, requestDetails);
				result = TranslationUtil.getPagination(requestDetails, searchResult);
			}

			HashMap<String, JSONObject> resultCache = TranslationHandler.resultMapping.get(localeId);
			JSONObject cResult = th.search(locale, requestDetails);
			resultCache.put(searchQuery, cResult);
			JSONArray searchResult = th.processResult(cResult, requestDetails);
			// resultLength is one static value shared by every locale and query; getInitValues
			// reads it back.
			TranslationHandler.resultLength = searchResult.length();
			result = TranslationUtil.getPagination(requestDetails, searchResult);

		} else {
			// The first search for this locale id creates its per-query map.
			JSONObject cResult = th.search(locale, requestDetails);
			HashMap<String, JSONObject> resultCache = new HashMap<String, JSONObject>();
			resultCache.put(searchQuery, cResult);
			TranslationHandler.resultMapping.put(localeId, resultCache);
			JSONArray searchResult = th.processResult(cResult, requestDetails);
			TranslationHandler.resultLength = searchResult.length();
			result = TranslationUtil.getPagination(requestDetails, searchResult);

			// CacheHandler sets isTimerDisabled back to true when it empties the cache, so the
			// next new locale entry schedules a fresh task. With a delay of 180000 ms the clear
			// happens three minutes later, and the task cancels itself after that one run.
			if (TranslationHandler.isTimerDisabled) {
				cacheTimer.schedule(new CacheHandler(), 180000, 180000);
				TranslationHandler.isTimerDisabled = false;
			}
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/*
	 * Modify selected property
	 */
	public ActionForward modify(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject obj = new JSONObject();
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		// On success the I18N_CLEAR_CACHE parameter is set for the current product id. Success and
		// failure use different keys, sSTATUS or eSTATUS, so the client can tell them apart.
		if (TranslationHandler.modifyProperty(requestDetails)) {
			obj.put("sSTATUS", rb.getString("ads.common.text.modify.success"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		} else {
			obj.put("eSTATUS", rb.getString("ads.common.text.modify.failure"));
		}
		CommonUtil.setResponseText(response, obj.toString());
		return null;
	}

	/*
	 * upload bulk file to modify
	 */
	public ActionForward bulkModify(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject obj = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		// The whole request is passed on, so reading the uploaded file is left to
		// TranslationHandler; no JSON conversion is done here.
		if (TranslationHandler.bulkModifyPropertyFile(request)) {
			obj.put("sSTATUS", rb.getString("ads.common.text.modify.success"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		} else {
			obj.put("eSTATUS", rb.getString("ads.common.text.modify.failure"));
		}
		CommonUtil.setResponseText(response, obj.toString());
		return null;
	}

	/*
	 * Reset the selected property
	 */
	public ActionForward reset(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		String key = requestDetails.getString("KEY");
		Long localeId = requestDetails.getLong("LOCALE_ID");
		String bPath = requestDetails.getString("PATH");
		// KEY, LOCALE_ID and PATH must all be present, or the getters above throw before any reset
		// happens.
		if (TranslationHandler.reset(key, bPath, localeId)) {
			obj.put("sSTATUS", rb.getString("ads.common.text_remove.success_message"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		} else {
			obj.put("eSTATUS", rb.getString("ads.common.text_remove.error_message"));

		}
		CommonUtil.setResponseText(response, obj.toString());
		return null;
	}

	/*
	 * Reset all modified text to original
	 */

	public ActionForward resetAll(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		Long localeId = requestDetails.getLong("LOCALE_ID");
		// A null key and a null path are what set this call apart from the single-property reset
		// above.
		if (TranslationHandler.reset(null, null, localeId)) {
			obj.put("sSTATUS", rb.getString("ads.common.text_remove.success_message"));
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true");
		} else {
			obj.put("eSTATUS", rb.getString("ads.common.text_remove.error_message"));

		}
		CommonUtil.setResponseText(response, obj.toString());
		return null;
	}

	/*
	 * Get initial value to set result count and modified count
	 */
	public ActionForward getInitValues(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject initialValues = new JSONObject();
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		int size = 0;
		int resultCount = 0;
		Long localeId = requestDetails.getLong("LOCALE_ID");
		String searchQuery = requestDetails.getString("SEARCH_QUERY");
		Locale locale = I18NUtil.getLocale(localeId);
		if (!(I18NUtil.isResourceBundleExist(locale))) {
			locale = I18NUtil.getDefaultLocale();
		}
		// The modified count uses the fallback locale, while the cache lookup below uses the raw
		// localeId.
		size = TranslationUtil.getModifiedCount(locale);
		// resultCount stays 0 unless this locale id and query are cached. When they are, it is the
		// length stored by the latest getResources call, whatever query that was: after a search
		// giving 40 rows it is 40, and once CacheHandler empties the cache it is 0 again.
		if (TranslationHandler.resultMapping.containsKey(localeId)) {
			if (TranslationHandler.resultMapping.get(localeId).containsKey(searchQuery)) {
				resultCount = TranslationHandler.resultLength;
			}
		}
		try {
			initialValues.put("resultCount", resultCount);
			initialValues.put("modifiedCount", size);
			boolean cache = false;
			// Any non-null value, not only "true", sets the flag.
			if (CommonUtil.getProductParamValue("I18N_CLEAR_CACHE") != null) {
				cache = true;
			}
			initialValues.put("i18nCache", cache);
		} catch (Exception ex) {
			out.log(Level.INFO,
					"Exception in TranslationAction.getInitValues():" + ex.getMessage());
		}
		CommonUtil.setResponseText(response, initialValues.toString());
		return null;
	}

	/*
	 * Get all modified text
	 */

	public ActionForward getModifiedText(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONArray modifiedValue = new JSONArray();
		Long localeId = requestDetails.getLong("LOCALE_ID");
		Locale locale = I18NUtil.getLocale(localeId);
		if (!(I18NUtil.isResourceBundleExist(locale))) {
			locale = I18NUtil.getDefaultLocale();
		}
		// If loading fails, the empty array made above is sent, so the client gets [].
		try {
			modifiedValue = TranslationUtil.loadCustomerExtResourceFile(locale);
		} catch (Exception e) {
			out.log(Level.INFO,
					"Exception in TranslationAction.getModifiedText():" + e.getMessage());
		}
		CommonUtil.setResponseText(response, modifiedValue.toString());
		return null;
	}

	/*
	 * get parent value if any
	 */

	public ActionForward getParentText(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
		JSONObject obj = new JSONObject();
		String key = requestDetails.getString("KEY");
		Long localeId = requestDetails.getLong("LOCALE_ID");
		String bPath = requestDetails.getString("PATH");
		Locale locale = I18NUtil.getLocale(localeId);
		if (!(I18NUtil.isResourceBundleExist(locale))) {
			locale = I18NUtil.getDefaultLocale();
		}
		String toBeReplaced = TranslationUtil.getParentValue(locale, key, bPath);
		// With no parent value the reply is an empty object {}.
		if (toBeReplaced != null) {
			obj.put("to_be_replaced", toBeReplaced);
		}
		CommonUtil.setResponseText(response, obj.toString());
		return null;
	}

	/*
	 * Get required parameters for client site
	 */

	public ActionForward getParams(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		boolean isNoteEnabled = true;// The note shows until it is disabled for the session.
		HttpSession session = request.getSession();
		// Only presence is checked: disableNote stores Boolean false, which is non-null, so from
		// then on this session gets IS_NOTE_ENABLED false.
		if (session.getAttribute("isNoteEnabled") != null) {
			isNoteEnabled = false;// The note need not be shown once disabled.
		}
		JSONObject obj = new JSONObject();
		TranslationHandler th = TranslationHandler.getInstance();
		JSONArray rtlLanguage = th.getRTLLanguages();
		int selectedLanguage = TranslationUtil.getSelectedLanguage(request);
		obj.put("rtl", rtlLanguage);
		obj.put("SELECTED_LANGUAGE", selectedLanguage);
		obj.put("IS_NOTE_ENABLED", isNoteEnabled);
		CommonUtil.setResponseText(response, obj.toString());
		return null;
	}

	/*
	 * Disabling the note for the current session
	 */

	public ActionForward disableNote(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		// getSession creates a session if none exists, so the flag can always be stored; no
		// response body is written.
		session.setAttribute("isNoteEnabled", false);
		return null;
	}
}

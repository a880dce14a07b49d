/*
 * Accumulates one JSON response object. The constructor stores the SUCCESS status, the setters add
 * the payload, counts and custom keys, and getResponse serializes the result. Status entries hold
 * the code in hex and a display text key rather than finished text. resolveStatusMsg has to run
 * after the last status change to turn that key into localized text.
 */
package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder {

	private JSONObject result = new JSONObject();
	
	/**
	 * Initialize to SUCCESS code
	 */
	public ResponseBuilder() {
		setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.SUCCESS));
	}

	/**
	 * Copies the current entries into the given object and makes it the result.
	 */
	public void setCustomResponse(final JSONObject response) throws JSONException {
		// Keys from this builder override same-named keys already present in the given object, and
		// entries added after this call go into that object.
		Iterator<String> keys = result.keys();

		while (keys.hasNext()) {
			String key = keys.next();
			response.put(key, result.get(key));
		}

		result = response;
	}
	
	public void setResponse(final Object response) throws JSONException {
		result.put("response", response);
	}

	public void setTotalCount(final Long count) throws JSONException {
		result.put("totalCount", count);
	}

	public void setCustomTotalCount(final Long count) throws JSONException {
		result.put("custom_totalCount", count);
	}

	public void setStatus(final BaseStatusCode status) {
		try {
			// STATUS_MSG receives the untranslated key. org.json's put removes a key when the
			// value is null, so a null link leaves TB_SHOOTING_LINK absent.
			result.put("STATUS_CODE", status.getStatusCode());
			result.put("STATUS_MSG", status.getDisplayTextKey());
			result.put("TB_SHOOTING_LINK", status.getTbShootingLink());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public void setStatus(JSONObject status){
		try {
			result.put("CUSTOM_STATUS", status);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void setCustomStatusMsg(final String msg) throws JSONException {
		if (msg == null) {
			// A null message falls back to the current display text of the cached UNDEFINED code.
			result.put("STATUS_MSG", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNDEFINED).getDisplayText());	
		} else {
			result.put("STATUS_MSG", msg);
		}
	}

	public void safeSetCustomStatusMsg(final String msg) {
		JSONUtil.safePut(result, "STATUS_MSG", msg != null ? msg : BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNDEFINED).getDisplayText());
	}
	
	
	public ResponseBuilder resolveStatusMsg(final Locale locale) {
		try {
			// Uses the current message as the bundle key; any failure leaves the message
			// unchanged.
			if (!result.isNull("STATUS_MSG")) {
				result.put("STATUS_MSG", 
						I18N.getInstance().getBundle(locale).getString(result.optString("STATUS_MSG", null)));
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return this;
	}


	public String getResponse() {
		return result.toString();
	}
	
	public JSONObject getResponseJson() {
		return result;
	}

	/**
	 * True only when the key exists and its value is not JSON null.
	 */
	public boolean hasKey(final String key) {
		return !result.isNull(key);
	}
	
	public void appendValue(final String key, JSONArray value) throws JSONException {
		// If the existing value is not an array, getJSONArray throws; otherwise the new items are
		// appended to the stored array in place.
		if(result.has(key)) {
			int len = value.length();
			JSONArray org = result.getJSONArray(key);
			
			for(int index = 0; index < len; index++) {
				org.put(value.get(index));
			}
		} else {
			result.put(key, value);	
		}
		
	}

	/* 
	 *
	 * This addKeyPair method should be used for primitive datatypes- long, double etc. and String.
	*/
	public void addKeyPair(String key, Object value) throws JSONException {
		result.put(key, value);
	}

	/* 
	 *
	 * This addKeyPair method should be used for storing ArrayList as a key:value pair and it internally stores the arrayList as a JSONArray
	*/
	public void addKeyPair(final String key, ArrayList<?> arrayList) throws JSONException {
		// An empty list adds nothing and leaves any existing value under the key as it was.
		if(arrayList.size() > 0) {
			result.put(key, new JSONArray((Collection<?>) arrayList));
		}
	}
	
	public void safeAddKeyPair(final String key, Object value) {
		JSONUtil.safePut(result, key, value);
	}

	@Override
	public String toString() {
		return getResponse();
	}
}

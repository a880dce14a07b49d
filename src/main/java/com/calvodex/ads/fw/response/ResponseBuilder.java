/*
 * Builds one JSON object for an API reply from status fields taken from a BaseStatusCode, a
 * payload under "response", counts and arbitrary extra keys. getResponse or toString serializes
 * the result. Every builder starts with the SUCCESS status.
 */
package com.calvodex.ads.fw.response;

import com.calvodex.ads.fw.i18n.I18N;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder {
	private  JSONObject result = new JSONObject();

	public ResponseBuilder() {
		this.setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.SUCCESS));
	}

	public void setResponse(Object response) throws JSONException {
		result.put("response", response);
	}

	public void setTotalCount(Long count) throws JSONException {
		result.put("totalCount", count);
	}

	public void setCustomTotalCount(Long count) throws JSONException {
		result.put("custom_totalCount", count);
	}

	public void setStatus(BaseStatusCode status) {
		try {
			// STATUS_MSG receives the bundle key, not translated text, so call resolveStatusMsg
			// afterwards to localize it. With org.json, a null link removes TB_SHOOTING_LINK
			// instead of storing null.
			result.put("STATUS_CODE", status.getStatusCode());
			result.put("STATUS_MSG", status.getDisplayTextKey());
			result.put("TB_SHOOTING_LINK", status.getTbShootingLink());
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStatus(JSONObject status){
		try{
			result.put("CUSTOM_STATUS",status);
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setCustomStatusMsg(String msg) throws JSONException {
		if(msg == null) {
			result.put("STATUS_MSG", BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNDEFINED).getDisplayText());
		} else {
			result.put("STATUS_MSG", msg);
		}
	}
	
	public ResponseBuilder resolveStatusMsg(Locale locale) {
		try {
			// A key with no bundle entry prints the exception and leaves the untranslated key in
			// place.
			if(!result.isNull("STATUS_MSG")) {
				result.put("STATUS_MSG", I18N.getInstance().getBundle(locale).getString(result.getString("STATUS_MSG")));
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

	public boolean hasKey(String key) {
		return !result.isNull(key);
	}
	
	public void addKeyPair(String key,Object value)throws JSONException{
		result.put(key, value);
	}

	/**
	 * An empty list adds nothing, so hasKey(key) stays false afterwards. A non-empty list is
	 * stored as a JSONArray instead of going through the Object overload.
	 */
	public void addKeyPair(String key, ArrayList<?> arrayList) throws JSONException {
		if(arrayList.size()>0){
			result.put(key,new JSONArray(arrayList));
		}
	}
	@Override
	public String toString(){
		return getResponse();
	}

}

/*
 * Unchecked exception that resolves its message key through the resource bundle when it is built,
 * and keeps a JSON error object with status, title, optional source pointer and meta. The shorter
 * constructors chain to the five-argument one, defaulting the status to 422; getJSONApiError
 * converts the stored values into a JSONAPIError.
 */
package com.calvodex.ads.fw.common.api.jsonapi;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;

import org.json.JSONObject;

/**
 * Exception class where it will be thrown with JSON Format error values.
 */
public class JSONAPIException extends RuntimeException {

	private String errorMsg, errorCode, title;
	private JSONObject errorObject;

	public JSONAPIException(String message) {
		this(message, null);

	}

	public JSONAPIException(String message, String title) {
		// 422 Unprocessable Entity
		this(message, String.valueOf(422), null, title);
	}

	public JSONAPIException(String message, String errorCode, String attr, String title) {
		this(message, errorCode, attr, title, null);
	}

	/**
	 * A bundle or key lookup failure is rethrown wrapped in a RuntimeException.
	 */
	public JSONAPIException(String message, String errorCode, String attr, String title, JSONObject errorProps) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			errorMsg = rb.getString(message);
			this.errorCode = errorCode;
			this.title = title;
			this.errorObject = constructErrorObject(errorCode, attr, title, message, errorProps);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private static JSONObject constructErrorObject(String status, String attr, String title, String detail, JSONObject meta) throws Exception{
		// The detail stored here is the raw message key, while getMessage returns the resolved
		// text.
		JSONObject errorObj = attr != null ? JSONAPIUtil.getErrorObject(attr, detail) : JSONAPIUtil.getErrorObject(detail);
		errorObj.put("title", title);
		errorObj.put("status", status);
		// In org.json a put with a null value removes the key, so a null title or meta is left
		// out.
		errorObj.put("meta", meta);
		return errorObj;
	}

	@Override
	public String getMessage() {
		return this.errorMsg;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public JSONObject getErrorObject() {
		return this.errorObject;
	}
	
	/**
	 * The status given at construction goes into code; source and meta are read from the error
	 * object, so a setMeta change shows up here.
	 */
	public JSONAPIError getJSONApiError() {
		return new JSONAPIError.Builder()
				.setCode(this.errorCode)
				.setSource(this.errorObject.optJSONObject("source"))
				.setTitle(this.title)
				.setDetail(this.errorMsg)
				.setMeta(this.errorObject.optJSONObject("meta"))
				.build();
	}
	
	public void setMeta(JSONObject metaObj) {
		if(this.errorObject != null) {
			this.errorObject.put("meta", metaObj);
		}
	}
}

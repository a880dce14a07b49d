/*
 * Contract for checking a SAML single sign-on response string and producing a response string from
 * an XML Document and JSON parameters.
 */
package com.calvodex.ads.fw.iamapps.interfaces;

import org.json.JSONObject;
import org.w3c.dom.Document;

public interface SSOSAMLValidator {
	boolean isValid(String responseArgument);
	void setProductHome(String productHome);
	String getSAMLResponse(Document doc,JSONObject paramJSON) throws Exception;
}

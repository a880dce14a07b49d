/*
 * Static wrappers that escape or unescape strings for HTML, HTML attributes, JavaScript and URLs,
 * all through one ESAPI DefaultEncoder built in the static initializer; only the JSONObject
 * overload goes through IAMEncoder instead.
 */
package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.iam.xss.IAMEncoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.owasp.esapi.reference.DefaultEncoder;

public class ADMPEncoder {
	
	private static volatile ADMPEncoder encoder = null;
	
	private static DefaultEncoder defaultEncoder = null;

    static {
    	// The encoder gets the single codec name PercentCodec, and every string method below
    	// shares this one instance.
    	List<String> codecsList = new ArrayList<String>();
    	codecsList.add("PercentCodec");
    	defaultEncoder = new DefaultEncoder(codecsList);
    }
	
    //for HTML encoding
	public static String encodeHTML(String data){ 
		return defaultEncoder.encodeForHTML(data);
	} 
	
    public static String encodeForJavaScript(String data){
    	return defaultEncoder.encodeForJavaScript(data);
    }
    
	public static String encodeForJavaScript(JSONObject json){
    	return IAMEncoder.encodeJavaScript(json);
	}
	
	public static String encodeForHTMLAttribute(String data){
		return defaultEncoder.encodeForHTMLAttribute(data);
	}    

    /**
     * Checked ESAPI encoding failures reach the caller through the broad throws clause.
     */
    public static String encodeForURL(String data) throws Exception{
      return defaultEncoder.encodeForURL(data);
    }
	
    public static String decodeFromURL(String data) throws Exception{
    	return defaultEncoder.decodeFromURL(data);
    }

    public static String decodeHTML(String data) {
      return defaultEncoder.decodeForHTML(data);
    }
}

/*
 * Hands out localized message bundles and their JSON form from one shared instance, caching each
 * by base name plus locale. The overloads that take a request, a locale or nothing only resolve a
 * locale through I18NUtil and fill in the default base name. They all end in the synchronized
 * getBundle(String, Locale). getJSBundle likewise funnels into its Locale overload, which flattens
 * a bundle's keys into JSON text for scripts.
 */
package com.calvodex.ads.fw.i18n;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class I18N
{	
	private static I18N i18n=null ;
	/**
	 * Both maps are keyed by baseName_locale, and entries are never removed from them here.
	 */
	private HashMap localeVsRb   	= new HashMap();
	private HashMap localeVsJSONObj = new HashMap();	
	private String defaultBaseName=null;
	private String defaultJSBaseName=null;
	private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
	private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * The instance is created lazily on the first call, taking the bundle base names from the
	 * current product's parameters; a name absent there stays null until a setter runs.
	 */
	public static  I18N getInstance() throws Exception{		
		if (i18n==null)
		{
			i18n =new I18N();
			JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());
			if(params.has(RESOURCE_BUNDLE_NAME)){
				i18n.setDefaultBaseName(params.getString(RESOURCE_BUNDLE_NAME));
			}
			if(params.has(JS_RESOURCE_BUNDLE_NAME)){
				i18n.setDefaultJSBaseName(params.getString(JS_RESOURCE_BUNDLE_NAME));
			}
		}
		return i18n;
	}

	public void setDefaultBaseName(String baseName) throws Exception{
		defaultBaseName=baseName;	   
	}
	
	public void setDefaultJSBaseName(String baseName) throws Exception{
		defaultJSBaseName=baseName;	   
	}

	public ADSResourceBundle getBundle() throws Exception
	{	
		return getBundle(defaultBaseName,I18NUtil.getDefaultLocale()); 		
	}
	
	public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception
	{	
		return getBundle(defaultBaseName,I18NUtil.getLocale(request)); 		
	}

	public ADSResourceBundle getBundle(Locale locale)throws Exception
	{
		return getBundle(defaultBaseName,locale);
	}

	public ADSResourceBundle getBundle(String baseName,HttpServletRequest request)throws Exception
	{
		return getBundle(baseName,I18NUtil.getLocale(request));//user locale
	}

	public synchronized ADSResourceBundle getBundle(String baseName, Locale locale)throws Exception
	{	
		ADSResourceBundle rb=null;
		try {
			// Cache key: for example, base name Messages with fr_FR gives "Messages_fr_FR". The
			// default locale passed to the bundle is not part of the key, so a cached entry keeps
			// the fallback chosen when it was first built.
			String bNVsLocale = baseName+"_"+locale;
			if(localeVsRb.containsKey(bNVsLocale))
			{
				rb = (ADSResourceBundle)localeVsRb.get(bNVsLocale);
			}
			else{
				rb = new ADSResourceBundle(baseName,locale,I18NUtil.getDefaultLocale());
				localeVsRb.put(bNVsLocale, rb);
			}
		} catch(Exception e){
			out.log(Level.INFO," ", e);
		}
		return rb;
	}

	public String getJSBundle(HttpServletRequest request) throws Exception{
		return getJSBundle(defaultJSBaseName,request);
	}

	public String getJSBundle(String baseName,HttpServletRequest request) throws Exception{
		return getJSBundle(baseName,I18NUtil.getLocale(request));
	}

	/**
	 * Each key is resolved through the bundle, so missing values come back as the key itself. Only
	 * a fully built object is cached; if reading the keys fails part way, the partial JSON is
	 * returned for this call and built again on the next call.
	 */
	public synchronized String getJSBundle(String baseName,Locale locale){
		JSONObject obj = new JSONObject();
		try {
			String bNVsLocale = baseName+"_"+locale;	
			if(localeVsJSONObj.containsKey(bNVsLocale)){
				obj = (JSONObject)localeVsJSONObj.get(bNVsLocale);
			}
			else{
				ADSResourceBundle rb = new ADSResourceBundle(baseName, locale,I18NUtil.getDefaultLocale());
				Enumeration keys = rb.getKeys();            
				while(keys.hasMoreElements()){
					String key = (String) keys.nextElement();
					obj.put(key, rb.getString(key));
				}
				localeVsJSONObj.put(bNVsLocale, obj);
			}
		} catch(Exception e){
			out.log(Level.INFO," ", e);
		}
		return obj.toString();
	}	
}

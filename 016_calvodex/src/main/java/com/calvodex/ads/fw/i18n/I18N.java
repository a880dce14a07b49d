/*
 * Serves localized message bundles and their JavaScript form, caching each built result per base
 * name and locale. There are two lazily created singletons: one from getInstance, whose default
 * server-side and JavaScript base names come from product parameters, and one from
 * getSystemInstance, whose default system base name comes from a JVM system property. Each bundle
 * is built as a chain: a customer extended file, when present, sits over a product extended file,
 * which sits over the base bundle, so lookups try the most specific layer first. Locales are
 * resolved through I18NUtil, and clearCache empties the caches so later calls rebuild from the
 * files.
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

public class I18N implements I18NInterface {

	private static I18N i18n =null;
	private static I18N systemI18n = null;
	/**
	 * Cache keyed by baseName + "_" + locale; for example, base name ads/i18n/Messages with fr_FR
	 * gives ads/i18n/Messages_fr_FR. The map is raw, so entries are cast when read.
	 */
	private HashMap localeVsRb = new HashMap();
	/**
	 * Holds the merged JSONObject rather than its string, so each getJSBundle call serializes it
	 * again.
	 */
	private HashMap localeVsJSONObj = new HashMap();
	/**
	 * Kept apart from localeVsRb because system bundles use the JVM default locale, not the
	 * user's, as their last fallback.
	 */
	private HashMap systemLocaleVsRb = new HashMap();
	private String defaultBaseName = null;
	private String defaultJSBaseName = null;
	private String defaultSystemBaseName = null;
	private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
	private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
	private static Logger out = Logger.getLogger("ADSLogger");

	/**
	 * The instance is stored in the static field before the parameters are read. If
	 * getProductParamValue throws, the exception reaches the caller, and later calls return that
	 * instance with null base names.
	 */
	public static I18N getInstance() throws Exception {
		if (i18n == null) {
			i18n = new I18N();
			// set the default java(server-side) resource bundle name
			org.json.JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());
			if(params.has(RESOURCE_BUNDLE_NAME)){
				(i18n).setDefaultBaseName(params.getString(RESOURCE_BUNDLE_NAME));
			}
			// set the default javascript resource bundle name
			if(params.has(JS_RESOURCE_BUNDLE_NAME))
			{
				(i18n).setDefaultJSBaseName(params.getString(JS_RESOURCE_BUNDLE_NAME));
			}
		}
		return i18n;
	}
	
	/**
	 * The base name is null when the system property is unset.
	 */
	public static I18N getSystemInstance() throws Exception {
		if (systemI18n == null) {
			systemI18n = new I18N();
			// set the default system resource bundle name
			(systemI18n).setDefaultSystemBaseName(System.getProperty("java.i18n.resource.system_baseName"));
		}
		return systemI18n;
	}
	
	public void setDefaultBaseName(String baseName) throws Exception
	{
		this.defaultBaseName = baseName;
	}
	
	public void setDefaultJSBaseName(String baseName) throws Exception
	{
		this.defaultJSBaseName = baseName;
	}
	
	public void setDefaultSystemBaseName(String systemBaseName) throws Exception
	{
		this.defaultSystemBaseName = systemBaseName;
	}
	
	public ADSResourceBundle getBundle() throws Exception {
		// The locale here is the current user's stored locale, or the product default when there
		// is no user.
		return getBundle(defaultBaseName, I18NUtil.getDefaultLocale());
	}
	
	public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception {
		return getBundle(defaultBaseName, I18NUtil.getLocale(request));
	}
	
	public ADSResourceBundle getBundle(Locale locale) throws Exception {
		return getBundle(defaultBaseName, locale);
	}
	
	public ADSResourceBundle getBundle(String baseName,HttpServletRequest request) throws Exception {
		return getBundle(baseName, I18NUtil.getLocale(request));
	}
	
	/**
	 * Builds the chain base, then product extended, then customer extended, each new layer taking
	 * the previous one as its parent. The result is cached under the base name and locale.
	 */
	public ADSResourceBundle getBundle(String baseName, Locale locale) throws Exception {
		ADSResourceBundle rb = null;
		try
		{
			String bNVsLocale = baseName+"_"+ locale;
			if(localeVsRb.containsKey(bNVsLocale))
			{
				rb = (ADSResourceBundle)localeVsRb.get(bNVsLocale);
			}
			else
			{
				// The user's default locale is the last candidate that ADSResourceBundle tries.
				rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
				String prodExtPropBaseName = I18NUtil.getExtPropBaseName(baseName, I18NUtil.PRODUCT_EXTENDED_PROPERTIES);
	    		// rb.getLocale() is the locale actually resolved, not the one requested. So if
	    		// fr_CA resolves to fr, this looks for the _fr.properties override file.
	    		if(I18NUtil.propFileExists(prodExtPropBaseName, rb.getLocale())){
	    			rb = new ADSResourceBundle(prodExtPropBaseName, rb.getLocale(), I18NUtil.getDefaultLocale(),rb);
	    		}
	    		String custExtPropBaseName = I18NUtil.getExtPropBaseName(baseName, I18NUtil.CUSTOMER_EXTENDED_PROPERTIES);
	    		if(I18NUtil.propFileExists(custExtPropBaseName, rb.getLocale())){
	    			rb = new ADSResourceBundle(custExtPropBaseName, rb.getLocale(), I18NUtil.getDefaultLocale(), rb);
	    		}
				// Only a fully built chain is cached; a failed build is attempted again on the
				// next call.
				localeVsRb.put(bNVsLocale,rb);
			}
		}
		catch(Exception e)
		{
			// On failure, whatever rb held is returned. For example, a baseName with no '/' makes
			// getExtPropBaseName throw, and the uncached base bundle comes back.
			out.log(Level.INFO, " ", e);
		}
		
		return rb;
	}
	
	public String getJSBundle(HttpServletRequest request) throws Exception 
	{
		return getJSBundle(defaultJSBaseName, request);
	}
	
	public String getJSBundle(String baseName, HttpServletRequest request) throws Exception 
	{
		return getJSBundle(baseName, I18NUtil.getLocale(request));
	}
	
	/**
	 * Flattens every key of the base, product and customer files into one JSON object. A later
	 * file's put overwrites an earlier value for the same key, so customer text wins over product
	 * text, which wins over base text.
	 */
	public String getJSBundle(String baseName, Locale locale) 
	{
		JSONObject obj = new JSONObject();
		try
		{
			String bNVsLocale = baseName+"_"+ locale;
			if(localeVsJSONObj.containsKey(bNVsLocale))
			{
				obj = (JSONObject)localeVsJSONObj.get(bNVsLocale);
			}
			else
			{
				ADSResourceBundle rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
				Enumeration keys = rb.getKeys();
			
				 while (keys.hasMoreElements())
				 {
					 String key = (String) keys.nextElement();
					 obj.put(key,rb.getString(key));
				 }
				 
				//check whether the product extended properties is added by client by checking the localized properties file existence. If present then load the keys into bundle
		    		 String prodExtPropBaseName = I18NUtil.getExtPropBaseName(baseName, I18NUtil.PRODUCT_EXTENDED_PROPERTIES);
		    		 if(I18NUtil.propFileExists(prodExtPropBaseName, rb.getLocale()))
		    		 {
		    		 	 // Unlike getBundle, the extended bundle gets no parent here, so getKeys
		    		 	 // yields only that file's keys.
		    		 	 rb = new ADSResourceBundle(prodExtPropBaseName, rb.getLocale(), I18NUtil.getDefaultLocale());
		    		 	 Enumeration keys1 = rb.getKeys();
						 while (keys1.hasMoreElements())
						 {
							String key = (String) keys1.nextElement();
							obj.put(key,rb.getString(key));
						 }
		    		}
				 
		    		String custExtPropBaseName = I18NUtil.getExtPropBaseName(baseName, I18NUtil.CUSTOMER_EXTENDED_PROPERTIES);
		    		// rb may already be the product layer at this point, so the customer file is
		    		// checked against that layer's resolved locale.
		    		if(I18NUtil.propFileExists(custExtPropBaseName, rb.getLocale())){
		    			rb = new ADSResourceBundle(custExtPropBaseName, rb.getLocale(), I18NUtil.getDefaultLocale());
		    			Enumeration keys1 = rb.getKeys();
						while (keys1.hasMoreElements())
						{
							String key = (String) keys1.nextElement();
							obj.put(key,rb.getString(key));
						}
		    		}				 
		    		localeVsJSONObj.put(bNVsLocale, obj);
			 }
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
	
		// After a failure, the keys gathered so far are returned, or "{}" if none were; nothing is
		// cached in that case.
		return obj.toString();
	}
	
	public ADSResourceBundle getSystemBundle() throws Exception
	{
		// With no request, the locale is product.default_locale when set, otherwise the JVM
		// default.
		return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocalizedSystemLocale());
	}
	
	public ADSResourceBundle getSystemBundle(HttpServletRequest request) throws Exception
	{
		return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocale(request));
	}
	
	/**
	 * Same layering and caching as getBundle, except that the last fallback is Locale.getDefault()
	 * and the cache is systemLocaleVsRb.
	 */
	public ADSResourceBundle getSystemBundle(String baseName, Locale locale) throws Exception
	{
		ADSResourceBundle rb = null;
		try
		{
			String sBNVsLocale = baseName+"_"+ locale;
			if(systemLocaleVsRb.containsKey(sBNVsLocale))
			{
				rb = (ADSResourceBundle)systemLocaleVsRb.get(sBNVsLocale);
			}
			else
			{
				rb = new ADSResourceBundle(baseName, locale, Locale.getDefault());
				String prodExtPropBaseName = I18NUtil.getExtPropBaseName(baseName, I18NUtil.PRODUCT_EXTENDED_PROPERTIES);
	    		if(I18NUtil.propFileExists(prodExtPropBaseName, rb.getLocale())){
	    			rb = new ADSResourceBundle(prodExtPropBaseName, rb.getLocale(), Locale.getDefault(),rb);
	    		}
	    		String custExtPropBaseName = I18NUtil.getExtPropBaseName(baseName, I18NUtil.CUSTOMER_EXTENDED_PROPERTIES);
	    		if(I18NUtil.propFileExists(custExtPropBaseName, rb.getLocale())){
	    			rb = new ADSResourceBundle(custExtPropBaseName, rb.getLocale(), Locale.getDefault(),rb);
	    		}
				systemLocaleVsRb.put(sBNVsLocale,rb);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, " ", e);
		}
		
		return rb;
	}
	
	@Override
	public Locale getAdminLocale()
	{
		// Returned when the lookup throws. If the admin has no stored locale, getLocale(null)
		// supplies the product default instead.
		Locale locale = new Locale("en", "US");
		try
		{
			locale = I18NUtil.getLocale(I18NUtil.getLocaleId(I18NUtil.DEFAULT_ADMIN_ID));
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "", e);
		}
		return locale;
	}
	
	/**
	 * Empties the three maps of the getInstance object plus the JDK ResourceBundle cache. The maps
	 * of the getSystemInstance object are separate and are not touched. If getInstance was never
	 * called, the field is null, the dereference throws, and false is returned.
	 */
	public static boolean clearCache()
	{
		try
		{
			I18N i18nCache = I18N.i18n;
			i18nCache.localeVsRb.clear();
			i18nCache.localeVsJSONObj.clear();
			i18nCache.systemLocaleVsRb.clear();
			ADSResourceBundle.clearCachedResults();
			return true;
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "", e);
			return false;
		}
		
	}

}

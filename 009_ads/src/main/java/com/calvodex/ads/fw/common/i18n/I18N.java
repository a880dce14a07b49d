/*
 * Serves localized resource bundles and their JSON forms, and caches each result by base name or
 * property type plus locale. The per-product instance takes its base names from product
 * parameters, while the system instance takes its base name from a JVM property. Each lookup first
 * asks I18NUtil whether a custom bundle exists for the SERVER, CLIENT or SYSTEM type. If one does,
 * the lookup goes through the type-keyed cache; otherwise it builds an ADSResourceBundle from the
 * base name. clearCache empties the per-product instance's maps and the bundle class's own cached
 * results.
 */
package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.common.user.UserHandler;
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
	private static volatile I18N i18n = null;
	private static I18N systemI18n = null;
	/**
	 * Server bundles keyed "baseName_locale", e.g. "messages_en_US". getBundle(String, Locale) and
	 * clearCache both guard this map with its own monitor.
	 */
	private HashMap localeVsRb = new HashMap();
	/**
	 * JS bundle JSON text, keyed the same way as localeVsRb and filled by getJSBundle(String,
	 * Locale).
	 */
	private HashMap localeVsJSONObj = new HashMap();
	/**
	 * System bundles keyed "baseName_locale". Only getSystemBundle(String, Locale) reads and
	 * writes this map.
	 */
	private HashMap systemLocaleVsRb = new HashMap();
	/**
	 * Custom bundles keyed "propType_locale", e.g. "SERVER_fr_FR". All three property types share
	 * this one map.
	 */
	private HashMap typelocaleVsRb = new HashMap();
	/**
	 * JSON forms of custom bundles, keyed like typelocaleVsRb.
	 */
	private HashMap typejsonVsRb = new HashMap();

	private String defaultBaseName = null;
	private String defaultJSBaseName = null;
	private String defaultSystemBaseName = null;
	
	/**
	 * Keys looked up in the product parameter JSON to find the server and JS base names.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
	private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
	
	private static final String PROP_TYPE_SERVER = "SERVER";
	private static final String PROP_TYPE_CLIENT = "CLIENT";
	private static final String PROP_TYPE_SYSTEM = "SYSTEM";

	private static Logger out = Logger.getLogger("ADSLogger");

	public static I18N getInstance() throws Exception
	{
		// Double-checked lazy setup on a volatile field; the instance is published only after
		// its base names are set.
		if(i18n==null)
		{
			synchronized(I18N.class)
			{
				if (i18n == null)
				{
					I18N inst = new I18N();
					
					// If a key is absent, the matching base name stays null.
					JSONObject p = com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue(com.calvodex.ads.fw.common.util.CommonUtil.getProductId());
					
					if (p.has(RESOURCE_BUNDLE_NAME))
					{
						inst.setDefaultBaseName(p.optString(RESOURCE_BUNDLE_NAME, null)); 
					}
					if (p.has(JS_RESOURCE_BUNDLE_NAME))
					{
						inst.setDefaultJSBaseName(p.optString(JS_RESOURCE_BUNDLE_NAME, null));
					}
					i18n = inst;
				}
			}
		}
		return i18n;
	}
	
	public static I18N getSystemInstance() throws Exception
	{
		// Unlike getInstance, every call takes the class lock, and it is the same lock that guards
		// getInstance's setup block.
		synchronized(I18N.class)
		{
			if (systemI18n == null)
			{
				systemI18n = new I18N();
				// System.getProperty returns null when the property is unset, so the system base
				// name can be null.
				systemI18n.setDefaultSystemBaseName(System.getProperty("java.i18n.resource.system_baseName"));
			}
		}
		return systemI18n;
	}
	
	/**
	 * Uses the I18NUtil default locale rather than a request or user locale.
	 */
	public ADSResourceBundle getBundle() throws Exception
	{
		if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
		{
			return getBundle(I18NUtil.getDefaultLocale(), PROP_TYPE_SERVER);
		}
		else
		{
			return getBundle(this.defaultBaseName, I18NUtil.getDefaultLocale());
		}
	}

	public ADSResourceBundle getBundle( Long userId) throws Exception 
	{
		// The locale comes from the user adapter, and then the same custom-or-default choice as
		// getBundle(Locale) applies.
		Locale locale = UserHandler.getUserAdapter().getLocale(userId);
		return getBundle(locale);
	}
	
	public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception
	{
		if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
		{
			return getBundle(I18NUtil.getLocale(request), PROP_TYPE_SERVER);
		}
		else
		{
			return getBundle(this.defaultBaseName, I18NUtil.getLocale(request));
		}
	}

	public ADSResourceBundle getBundle(Locale locale) throws Exception
	{
		if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
		{
			return getBundle(locale, PROP_TYPE_SERVER);
		}
		else
		{
			return getBundle(this.defaultBaseName, locale);
		}
	}
	
	public String getJSBundle(HttpServletRequest request) throws Exception
	{
		if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT))
		{
			return getJSONBundle(I18NUtil.getLocale(request), PROP_TYPE_CLIENT).toString();
		}
		else
		{
			return getJSBundle(this.defaultJSBaseName, request);
		}
	}

	public String getJSBundle(String baseName, Locale locale)
  	{
    	JSONObject obj = new JSONObject();
    	try
    	{
    		// The entry is cached under baseName and locale even when the custom CLIENT bundle
    		// supplies the content, so a cached entry is reused whichever branch built it.
    		String bNVsLocale = baseName+"_"+locale;
			if (this.localeVsJSONObj.containsKey(bNVsLocale))
			{
			  	obj = (JSONObject)this.localeVsJSONObj.get(bNVsLocale);
			}
			else
			{
				ADSResourceBundle rb = null;
				if (I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT))
		  		{
					obj = getJSONBundle(locale, PROP_TYPE_CLIENT);
		  		}
				else
				{
					rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
					Enumeration keys = rb.getKeys();
					
					// Each key and its string are copied into the JSON object, giving a flat
					// key-to-text map.
					while (keys.hasMoreElements())
			    	{
			      		String key = (String)keys.nextElement();
			      		obj.put(key, rb.getString(key));
			    	}
				}
				this.localeVsJSONObj.put(bNVsLocale, obj);
			}
    		
    	}
    	catch (Exception e)
    	{
    		// On an exception, the object built so far, possibly "{}", is returned. If the failure
    		// came before the put, nothing is cached and the next call tries again.
    		out.log(Level.INFO, " ", e);
      	}
    	return obj.toString();
  	}

	public ADSResourceBundle getBundle(HttpServletRequest request, String propType) throws Exception 
	{
		return getBundle(I18NUtil.getLocale(request), propType);
	}
	
	public ADSResourceBundle getBundle(String propType) throws Exception 
	{
		return getBundle(I18NUtil.getDefaultLocale(), propType);
	}
	
	public ADSResourceBundle getBundle(Locale locale, String proptype) throws Exception 
	{
		ADSResourceBundle rb = null;
    	try
    	{
    		String typeVsLocale = proptype+"_"+locale;
    		if(this.typelocaleVsRb.containsKey(typeVsLocale))
    		{
    			rb = (ADSResourceBundle) this.typelocaleVsRb.get(typeVsLocale);
    		}
    		else
    		{
    		    // getCustomBundle receives rb as null. Whatever it returns is cached, null
    		    // included, so a null result keeps being returned until clearCache runs.
    		    rb = I18NUtil.getCustomBundle(rb, proptype, locale);
    		    this.typelocaleVsRb.put(typeVsLocale, rb);
    		}
    	}
    	catch (Exception e)
    	{
    		// Exceptions are logged and null is returned.
    		out.log(Level.INFO, "Exception while getting bundle: ", e);
    	}
    	return rb;
	}

	public ADSResourceBundle getBundle(String baseName, Locale locale) throws Exception 
	{
    	ADSResourceBundle rb = null;
    	try
    	{
    		String bNVsLocale = baseName+"_"+locale;
			// The whole check, build and store runs under the map's lock, so concurrent callers
			// for one key build the bundle once.
			synchronized (this.localeVsRb)
			{
				if (this.localeVsRb.containsKey(bNVsLocale))
				{
					rb = (ADSResourceBundle)this.localeVsRb.get(bNVsLocale);
				}
				else
				{
					if (I18NUtil.hasCustomBundle(PROP_TYPE_SERVER))
			  		{
						// The nested call also stores this bundle in typelocaleVsRb, so the same
						// bundle sits in both caches.
						rb = getBundle(locale, PROP_TYPE_SERVER);
			  		}
					else
					{
						rb = new ADSResourceBundle(baseName, locale, I18NUtil.getDefaultLocale());
					}
					this.localeVsRb.put(bNVsLocale, rb);
				}
			}
    	}
    	catch (Exception e)
    	{
    		out.log(Level.INFO, " ", e);
      	}
    	return rb;
  	}
	
	public JSONObject getJSONBundle(HttpServletRequest request, String propType) throws Exception 
	{
		return getJSONBundle(I18NUtil.getLocale(request), propType);
	}
	
	public JSONObject getJSONBundle(String propType) throws Exception 
	{
		return getJSONBundle(I18NUtil.getDefaultLocale(), propType);
	}
	
	public JSONObject getJSONBundle(Locale locale, String proptype) throws Exception 
	{
    	JSONObject obj = new JSONObject();
		try
    	{
    		String jsonVsLocale = proptype+"_"+locale;
    		if(this.typejsonVsRb.containsKey(jsonVsLocale))
    		{
    			obj = (JSONObject) this.typejsonVsRb.get(jsonVsLocale);
    		}
    		else
    		{
    			// A null bundle still leads to an empty JSON object being cached for this key.
    			ADSResourceBundle rb = getBundle(locale, proptype);
    	    	if(rb != null)
    	    	{
					Enumeration keys = rb.getKeys();
					while (keys.hasMoreElements())
				    {
				      	String key = (String)keys.nextElement();
				      	obj.put(key, rb.getString(key));
				    }
		    	}
    			this.typejsonVsRb.put(jsonVsLocale, obj);
    		}
		}
		catch (Exception e)
		{
			out.log(Level.INFO, "Exception while getting json bundle:", e);
		}
    	return obj;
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
	public String getDefaultSystemBaseName() throws Exception
	{
		return defaultSystemBaseName ;
	}

	public ADSResourceBundle getBundle(String baseName, HttpServletRequest request) throws Exception
	{
		return getBundle(baseName, I18NUtil.getLocale(request));
	}
	
	public  String getJSBundle(String baseName, HttpServletRequest request) throws Exception
	{
		return getJSBundle(baseName, I18NUtil.getLocale(request));
	}
	
	public ADSResourceBundle getSystemBundle() throws Exception
	{
		// Uses the locale from I18NUtil.getLocalizedSystemLocale rather than the default locale
		// used by getBundle().
		return getSystemBundle(this.defaultSystemBaseName, I18NUtil.getLocalizedSystemLocale()); 
	}
	
	public ADSResourceBundle getSystemBundle(HttpServletRequest request) throws Exception
	{
		return getSystemBundle(this.defaultSystemBaseName, I18NUtil.getLocale(request));
	}

	public ADSResourceBundle getSystemBundle(String baseName, Locale locale) throws Exception
	{
	    ADSResourceBundle rb = null;
	    try
	    {
	      String sBNVsLocale = baseName+"_"+locale;
	      if (this.systemLocaleVsRb.containsKey(sBNVsLocale))
	      {
	        rb = (ADSResourceBundle)this.systemLocaleVsRb.get(sBNVsLocale);
	      }
	      else
	      {
	    	  if (I18NUtil.hasCustomBundle(PROP_TYPE_SYSTEM))
		      {
		        rb = getBundle(locale, PROP_TYPE_SYSTEM);
		      }
	    	  else
	    	  {
	    		  // The fallback locale here is the JVM default, not the I18NUtil default used on
	    		  // the server and JS paths.
	    		  rb = new ADSResourceBundle(baseName, locale, Locale.getDefault());
	    	  }
	        this.systemLocaleVsRb.put(sBNVsLocale, rb);
	      }
	    }
	    catch (Exception e)
	    {
	      out.log(Level.INFO, " ", e);
	    }
	    return rb;
	}
	
	/**
	 * Acts only on the getInstance object and leaves systemI18n's cache untouched. If getInstance
	 * has not yet run, i18n is null; the resulting exception is caught, logged, and false is
	 * returned.
	 */
	public static boolean clearCache()
	{
		try
		{	
			// Read once into a local so every clear below acts on the same instance.
			I18N i18nCache = i18n;
			synchronized (i18nCache.localeVsRb)
			{
				i18nCache.localeVsRb.clear();
			}
			i18nCache.localeVsJSONObj.clear();
			i18nCache.systemLocaleVsRb.clear();
			i18nCache.typelocaleVsRb.clear();
			i18nCache.typejsonVsRb.clear();
			// Also drops results cached inside ADSResourceBundle itself.
			ADSResourceBundle.clearCachedResults();
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "", e);
			return false;
		}
		return true;
	}
}

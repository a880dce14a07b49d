/*
 * Caches resource bundles, and their JSON renderings, by base name and locale. Callers set the
 * default base names once on the shared instance returned by getInstance. The overloads then
 * resolve a locale through I18NUtil and delegate to getBundle(String, Locale) or
 * getJSBundle(String, HttpServletRequest), each of which builds an entry on its first use and
 * reuses it afterwards.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class I18N
{
	private static I18N i18n = null;
	
	private HashMap localeVsRb;
	private HashMap localeVsJSONObj;
	private String defaultBaseName = null;
	private String defaultJSBaseName = null;

	public I18N()
	{
		localeVsRb = new HashMap();
		localeVsJSONObj = new HashMap();
	}

	public static I18N getInstance() throws Exception
	{
		if(i18n == null)
		{
			i18n = new I18N();
		}

		return i18n;
	}

	public void setDefaultBaseName(String baseName) throws Exception
	{
		this.defaultBaseName = baseName;
	}

	public void setDefaultJSBaseName(String baseName) throws Exception
	{
		this.defaultJSBaseName = baseName;
	}

	public ADSResourceBundle getBundle() throws Exception
	{
		return getBundle(defaultBaseName, I18NUtil.getDefaultLocale());
	}

	public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception
	{
		return getBundle(defaultBaseName, I18NUtil.getLocale(request));
	}

	public ADSResourceBundle getBundle(Locale locale) throws Exception
	{
		return getBundle(defaultBaseName, locale);
	}

	public ADSResourceBundle getBundle(String baseName, HttpServletRequest request) throws Exception
	{
		return getBundle(baseName, I18NUtil.getLocale(request));
	}

	public ADSResourceBundle getBundle(String baseName, Locale locale) throws Exception
	{
		ADSResourceBundle rb = null;
		try
		{
			// The cache key joins the base name and the locale text, for example "Msgs_fr_FR". A
			// null baseName gives the key "null_fr_FR".
			String bNVsLocale = baseName + "_" + locale;

			// Locking the map makes the check and the insert one step, so a single bundle is built
			// and shared for each key.
			synchronized(localeVsRb)
			{
				if(localeVsRb.containsKey(bNVsLocale))
				{
					rb = (ADSResourceBundle)localeVsRb.get(bNVsLocale);
				}
				else
				{
					rb = new ADSResourceBundle(baseName, locale);
					localeVsRb.put(bNVsLocale, rb);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Null if building the bundle threw.
		return rb;
	}

	public String getJSBundle(HttpServletRequest request) throws Exception
	{
		return getJSBundle(defaultJSBaseName, request);
	}

	public String getJSBundle(String baseName, HttpServletRequest request)
	{
		JSONObject obj = new JSONObject();
		try
		{
			Locale locale = I18NUtil.getLocale(request);	
			String bNVsLocale = baseName + "_" + locale;
			// Copying the bundle key by key into JSON happens only on the first request for a key.
			// Later calls only serialize the cached object again.
			synchronized(localeVsJSONObj)
			{
				if(localeVsJSONObj.containsKey(bNVsLocale))
				{
					obj = (JSONObject)localeVsJSONObj.get(bNVsLocale);
				}
				else
				{
					ADSResourceBundle rb = new ADSResourceBundle(baseName, locale);
					Enumeration keys = rb.getKeys();
					while(keys.hasMoreElements())
					{
						String key = (String)keys.nextElement();
						obj.put(key, rb.getString(key));
					}

					localeVsJSONObj.put(bNVsLocale, obj);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// If the locale lookup fails before anything is copied, the result is "{}".
		return obj.toString();
	}
}

/*
 * Wraps a JDK ResourceBundle picked by a language-aware fallback search and can chain to a parent
 * bundle, which I18N uses to stack extended files over a base bundle. A static map built once from
 * the JVM's available locales groups them by language. The constructor tries the requested locale,
 * then the available locales of the same language, then a supplied default. Lookups try the
 * wrapped bundle, then the parent, and when neither has the key they return the trimmed key itself
 * instead of raising MissingResourceException.
 */
package com.calvodex.ads.fw.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSResourceBundle extends ResourceBundle {

	private  ResourceBundle rb;
	/**
	 * JSONObject.accumulate stores a single Locale for a language with one available locale and a
	 * JSONArray for several, which is why getResourceBundle handles both shapes.
	 */
	private static JSONObject languageLocaleMap; 
	private static Logger out = Logger.getLogger("ADSLogger");

	static{
		try{
			languageLocaleMap = new JSONObject();
			Locale[] availableLocales = Locale.getAvailableLocales();
			for(Locale locale : availableLocales){
				languageLocaleMap.accumulate(locale.getLanguage(), locale);
			}
		}catch(JSONException e){
			out.log(Level.INFO," ",e);
		}
	}

	/**
	 * If every lookup fails, rb stays null and handleGetObject returns the keys themselves.
	 */
	public ADSResourceBundle(String baseName,Locale locale,Locale defaultLocale){
		getResourceBundle(baseName, locale, defaultLocale);
	}

	/**
	 * The parent is set before loading, so parent lookups still work even if this layer's own
	 * bundle fails to load.
	 */
	public ADSResourceBundle(String baseName,Locale locale,Locale defaultLocale,ResourceBundle parentRb){
		try{
			setParent(parentRb);
			getResourceBundle(baseName, locale, defaultLocale);
		}catch(Exception e){
			out.log(Level.INFO," ",e);
		}
	}

	public void getResourceBundle(String baseName,Locale locale,Locale defaultLocale){
		try{
			// The shared array from the static map is copied before the default is appended, so it
			// does not grow with each lookup for the same language.
			JSONArray localeArray = languageLocaleMap.has(locale.getLanguage()) ? languageLocaleMap.optJSONArray(locale.getLanguage()) : new JSONArray();
			if(localeArray == null){
				localeArray = new JSONArray().put(languageLocaleMap.get(locale.getLanguage()));
			}
			localeArray = new JSONArray(localeArray);
			localeArray.put(localeArray.length(), defaultLocale);
			Locale langaugeLocale = locale;
			// Candidates are the requested locale, then each same-language locale in the array,
			// with the default last, tried at i equal to the length. For example, a request for
			// fr_CA that resolves only to the base file has an empty language, which differs from
			// "fr", so the next fr locale is tried.
			for(int i=0;i<=localeArray.length();i++){
				try{
					rb = ResourceBundle.getBundle(baseName,langaugeLocale);
				}
				catch(Exception e){
					// When no bundle exists for the candidate, the en_US bundle is tried. If that
					// also throws, the outer catch logs it and rb keeps its previous value.
					rb = ResourceBundle.getBundle(baseName, Locale.US);
				}
				// Stops once the resolved bundle's language matches the candidate's, or after the
				// last candidate, which is the default locale.
				if(rb.getLocale().getLanguage().equals(langaugeLocale.getLanguage()) || i == localeArray.length()){
					break;
				}
				else{
					langaugeLocale = (Locale)localeArray.get(i);
				}
			}
		}catch(Exception e){
		   out.log(Level.INFO," ",e);
		}
	}

	@Override
	public Enumeration getKeys() {
		Enumeration<String> keys;
		if(parent != null){
			ArrayList<String> parentKeys = Collections.list(parent.getKeys());
			parentKeys.addAll(Collections.list(rb.getKeys()));
			keys = Collections.enumeration(parentKeys);
		}else{
			keys = rb.getKeys();
		}
		return keys;
	}

	@Override
	public Object handleGetObject(String key) {
		if(rb == null)
		{
			return (key).trim();
		}
		try {
			String value = rb.getString(key);
			return value;
		} catch (MissingResourceException e) 
		{
			if(parent == null)
			{
				return (key).trim();
			}
			try
			{
				String value = parent.getString(key);
				return value;
			}
			catch (MissingResourceException ex)
			{
				return (key).trim();
			}
		}
	}


	@Override
	public Locale getLocale() {
		return rb.getLocale();
	}

	/**
	 * Replaces "{0}", "{1}" and so on with values by position: "Saved {0} of {1}" with ["3","5"]
	 * gives "Saved 3 of 5". An empty value in this layer returns the key rather than consulting
	 * the parent.
	 */
	public String handleGetObject(String key, String[] values)
	{
		try 
		{
			if (rb == null || rb.getString(key) == null || "".equals(rb.getString(key)))
			{
				return key.trim();
			}
			String keyValue = rb.getString(key);
			for (int i = 0; i < values.length; i++)
			{
				keyValue = keyValue.replace("{" + i + "}", values[i]);
			}
			return keyValue;
		}
		catch (MissingResourceException e)
		{
			if (parent == null)
			{
				return key.trim();
			}
			try 
			{
				String keyValue = parent.getString(key);
				for (int i = 0; i < values.length; i++)
				{
					keyValue = keyValue.replace("{" + i + "}", values[i]);
				} 
				return keyValue;
			}
			catch (MissingResourceException ex)
			{
				return key.trim();
			}
		}
	}

	/**
	 * Returns the parent's value, or null when there is no parent or the lookup throws.
	 */
	public String getParentValue(String key)
	{
		if(parent != null)
		{
			try 
			{
				String pValue = parent.getString(key);
				return pValue;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	/**
	 * ResourceBundle.clearCache() drops the JDK's cached bundles for the caller's class loader, so
	 * the next getBundle rereads the property files.
	 */
	public static void clearCachedResults(){
		ResourceBundle.clearCache();
	}
}

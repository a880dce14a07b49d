/*
 * Wraps a standard ResourceBundle chosen for a requested locale and answers lookups from it,
 * returning the trimmed key itself when no bundle was loaded or a key is missing. A static map
 * from language code to the JVM's available locales feeds the constructor. The constructor walks
 * those same-language locales and then the default locale until the loaded bundle's language
 * matches the one asked for. Messages may carry {0}, {1} placeholders that are filled by position.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ADSResourceBundle extends ResourceBundle  {

	private ResourceBundle rb;                 
	/**
	 * Maps a language code to one Locale, or to a JSONArray of them once accumulate sees the same
	 * language twice.
	 */
	private static JSONObject languageLocaleMap;
	private static Logger out = Logger.getLogger("ADSLogger");
	
	static {
		try{
			languageLocaleMap = new JSONObject();
			for (Locale locale : Locale.getAvailableLocales()) {
				languageLocaleMap.accumulate(locale.getLanguage(), locale);
			}
		}catch (JSONException e) {
			out.log(Level.INFO," ", e);
		}
	}

	public ADSResourceBundle(String baseName, Locale locale, Locale defaultLocale)
	{
		try { 
			JSONArray localeArray = new JSONArray();
			Object languageLocales = languageLocaleMap.opt(locale.getLanguage());
			if (languageLocales instanceof JSONArray) {
				for (int j = 0; j < ((JSONArray) languageLocales).length(); j++) {
					localeArray.put(((JSONArray) languageLocales).get(j));
				}
			} else if (languageLocales != null) {
				localeArray.put(languageLocales);
			}
			// The default locale goes last, so it is the final candidate tried.
			localeArray.put(localeArray.length(), defaultLocale);
			Locale langaugeLocale = locale;
			for(int i=0;i<=localeArray.length();i++){
				try{
					rb = getBundle(baseName,langaugeLocale); 	
				}
				catch (Exception e) 		{
					rb = getBundle(baseName,Locale.US);
				}
				// Stops when the loaded bundle's language equals the candidate's. For example,
				// asking for fr_CA when only a base bundle exists yields a bundle whose language
				// differs, so the other French locales are tried before the default. On the last
				// pass the loop stops whatever was loaded.
				if(rb.getLocale().getLanguage().equals(langaugeLocale.getLanguage()) || i==localeArray.length())
				{
					break;
				}
				else
				{
					langaugeLocale = (Locale) localeArray.get(i);
				}		
			}	
		}catch (Exception e) {
			out.log(Level.INFO," ", e);
		}
	}

	public Enumeration getKeys() {
		return rb.getKeys();
	}
	
	public Object handleGetObject(String key) {	  
		if(rb == null){
			return key.trim();
		}
		try {
			String value = rb.getString(key);
			return value;
		} catch (MissingResourceException e) {
			return key.trim();
		}
	}
	
	public String handleGetObject(String key,String[] values) {
		try {
			// An empty value counts as missing and falls back to the key.
			if(rb == null || rb.getString(key)==null || "".equals(rb.getString(key))){
				return key.trim();
			}
			String keyValue = rb.getString(key);
			// This is plain text replacement, not MessageFormat: "Hi {0}, {1} new" with
			// ["Ann","3"] gives "Hi Ann, 3 new", and placeholders past the array's end stay as
			// written.
			for(int i 	  = 0 ; i < values.length; i++){
				keyValue = keyValue.replace("{"+i+"}",values[i]);
			}
			return keyValue;
		} catch (MissingResourceException e) {
			return key.trim();
		}
	}
}

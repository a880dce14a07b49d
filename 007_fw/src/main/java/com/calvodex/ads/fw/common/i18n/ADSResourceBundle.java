package com.calvodex.ads.fw.common.i18n;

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

/**
 * Resource bundle that wraps a locale-resolved bundle and falls back to an optional parent bundle
 */
@SuppressWarnings({ "deprecation", "rawtypes" }) 
public class ADSResourceBundle extends ResourceBundle {   

    /** rb variable holds ResourceBundle */
    private ResourceBundle rb;
    // Maps each language code to a JSON array of every available Locale with that language, for
    // example "en" to [en, en_US, en_GB, ...]. append creates the array on first use. It is built
    // once, at class load.
    private static JSONObject languageLocaleMap;
    private static Logger out = Logger.getLogger("ADSLogger");
    
    static {    
        try {       	
            languageLocaleMap = new JSONObject();
            for(Locale locale : Locale.getAvailableLocales()) {            	
                languageLocaleMap.append(locale.getLanguage(), locale);
            }
        } catch (JSONException e) {
	 		out.log(Level.INFO," ",e);
        } 
    }
    
    // Wraps an existing bundle. No parent is set, so lookups fall back only to the key itself.
    public ADSResourceBundle (ADSResourceBundle rb){
    	this.rb = rb;
    }
    
    /**
     * Constructor to get the Resource Bundle for the given base name and locale
     */
    public ADSResourceBundle ( String baseName, Locale locale, Locale systemLocale ) {
    	getResourceBundle(baseName,locale, systemLocale);
    }

    public ADSResourceBundle ( String baseName, Locale locale, Locale systemLocale, ResourceBundle parentRb ) {
    	try
    	{
    		// The parent is set before the lookup so that handleGetObject and getKeys can fall
    		// back to parentRb.
    		setParent(parentRb);
    		getResourceBundle(baseName,locale, systemLocale);
    	} catch (Exception e) {
	 		out.log(Level.INFO," ",e);
        }
    }
    
    public void getResourceBundle(String baseName, Locale locale, Locale systemLocale)
    {
    	try{    		
    		JSONArray localeArray = languageLocaleMap.has(locale.getLanguage()) ? languageLocaleMap.getJSONArray(locale.getLanguage()) : new JSONArray();
    		// systemLocale goes at the end, so it is the last candidate tried.
    		localeArray.put(localeArray.length(), systemLocale);
    		Locale langaugeLocale = locale;
    		// Try locales of the same language, then the fallback locale, until the bundle's language matches
    		for(int i=0; i<= localeArray.length(); i++) {
    			try{
    				// At most length+1 loads are tried. Example: for de with no German bundle, it
    				// tries de, then each de_* locale, then systemLocale, and keeps the last
    				// bundle loaded.
    				rb = ResourceBundle.getBundle (baseName, langaugeLocale);
    			} catch (Exception e) {
    				// If loading for a candidate throws, the Locale.US bundle is used for that
    				// round.
    				rb = ResourceBundle.getBundle (baseName, Locale.US);
    			}
    			if(rb.getLocale().getLanguage().equals(langaugeLocale.getLanguage()) || i == localeArray.length()) {
    				break;
    			}
    			langaugeLocale = (Locale) localeArray.get(i);
    		}        
    	} catch (Exception e) {
	 		out.log(Level.INFO," ",e);
        }         
    }
       
    /**
     * getkeys method is used to collect the keys of the parent bundle and the resource bundle
     * @return Enumeration Collection
     */
    @Override
    public Enumeration getKeys ( ) {
    	Enumeration keys;
    	if (parent != null) {
    		@SuppressWarnings("unchecked")
			ArrayList<String> parentKeys = Collections.list(this.parent.getKeys());
    		// Parent keys come first. A key present in both bundles is listed twice.
    		parentKeys.addAll(Collections.list(this.rb.getKeys()));
    		keys = Collections.enumeration(parentKeys);
    	} else {
    		keys = this.rb.getKeys();
    	}
        return keys;
    }
   
    /**
     * handleGetObject method is used to collect message from resource bundle
     * When the message is missing the key value is returned
     * @param key Resource bundle properties key
     * @return message
     * @throws     NullPointerException if <code>key</code> is <code>null</code>
     */
    @Override
    public Object handleGetObject ( String key ) {
    	
    	// The lookup order is rb, then parent, then the trimmed key. A missing key never raises
    	// MissingResourceException from here.
    	if(this.rb == null) {
    		return key.trim();
    	}
    	try{
    		String value = this.rb.getString(key);
    		return value;
    	}catch(MissingResourceException e){
        	if(parent == null){
        		return key.trim();
        	}
        	try{
            	String value = parent.getString(key);
            	return value;                	
        	}catch(MissingResourceException ex){
            	return key.trim();
           	}
        }
    }
    
    /**
     * getLocale method returns locale object
     * @return this.rb.getLocale()
     */
    @Override
    public Locale getLocale() {
        return this.rb.getLocale();
    }
    
    /**
     * handleGetObject method replaces the {i} placeholders of the message with the given values
     * @param key Resource bundle properties key
     * @param values placeholder values
     * @return keyvalue
     * @throws     NullPointerException if <code>key</code> is <code>null</code>
     */
    public String handleGetObject ( String key, String[] values ) {
    	
    	try{
	    	// An empty value is treated like a missing one and gives back the trimmed key.
	    	if(this.rb == null || this.rb.getString(key) == null || "".equals(this.rb.getString(key))) {
	    		return key.trim();
	    	}
	    	
	    	String keyValue = this.rb.getString(key);
	    	for( int i=0; i < values.length; i++ ) {
	        	// Every literal "{i}" is replaced by values[i], with no MessageFormat quoting. For
	        	// example, "{0} of {1}" with ["2","5"] gives "2 of 5".
	        	keyValue = keyValue.replace("{"+i+"}", values[i]);
			}
	    	return keyValue;
    	} catch(MissingResourceException e) {
        	if(parent == null){
        		return key.trim();
        	}
        	try{
            	String keyValue = parent.getString(key);
            	for( int i=0; i < values.length; i++ ) {
    	        	keyValue = keyValue.replace("{"+i+"}", values[i]);
    			}
    	    	return keyValue;
        	}catch(MissingResourceException ex){
            	return key.trim();
           	}
        }
    }

    public Boolean isParentContainsKey ( String key ) {
    	if (parent != null) {
    		try{
				// Any error while checking is printed and the answer is false.
				return this.parent.containsKey(key);
	   	 	} catch (Exception ex) {
	   	 		ex.printStackTrace();
	   	 	}
    	}
    	return false;
    }

    public String getParentValue ( String key ) {
    	if (parent != null) {
    		try{
				String pValue = this.parent.getString(key);
				return pValue;
	   	 	} catch (Exception ex) {
	   	 		ex.printStackTrace();
	   	 	}
    	}
    	return null;
    }
    
    public static void clearCachedResults ( ) {
    	// Clears the JDK bundle cache, so the next getBundle reads the properties files again.
    	ResourceBundle.clearCache();
    }
    
}

/*
 * Wraps a standard resource bundle so that a lookup of a missing key returns the trimmed key
 * instead of failing. If the requested locale cannot be loaded, the constructor falls back to the
 * US English bundle.
 */
package com.calvodex.ads.fw.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ADSResourceBundle extends ResourceBundle {
	
	private ResourceBundle rb;
	
    public ADSResourceBundle (String baseName, Locale locale){
        
        try {
            rb = getBundle(baseName, locale);
        } catch(Exception e) {
            rb = getBundle(baseName, Locale.US);
        }
    }
    
    @Override
    public Enumeration getKeys() {
        return rb.getKeys();
    }
    
    @Override
    public Object handleGetObject(String key) {
        if(rb == null) {
            return key.trim();
        } else {
            try {
                return rb.getString(key);
                
            } catch (MissingResourceException ex) {
                return key.trim();
            }
        }
    }
}

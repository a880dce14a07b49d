/*
 * Builds one merged message table for a locale by reading several .properties files under the
 * server.dir resources tree into resBund, and serves it as a ResourceBundle. Each later file's
 * keys override earlier ones. The no-argument constructor reads fixed en_US or base files. The
 * locale constructor asks getLocaleFile for a locale-specific name for each file and falls back to
 * the en_US or base name when that file is absent. Lookups return the key itself for missing or
 * empty values, and handleGetObject(String, String[]) fills in {0}, {1} style placeholders.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.sym.adsm.common.server.util.ProductInfoUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * <p>
 * The Class AdventNetResourceBundle.
 */
public class AdventNetResourceBundle extends ResourceBundle {	
	private Locale locale = null;
	/**
	 * Merged key-to-message table holding the union of all loaded files; it stays null only if the
	 * first file cannot be opened.
	 */
	private Properties resBund = null;
	/**
	 * Scratch table reused for each later file: it is loaded on its own, then copied into resBund
	 * with putAll.
	 */
	private Properties resBund1 = null;
	private static AdventNetResourceBundle adventNetResourceBundle = null;
	
	/**
	 * <p>
	 * Instantiates a new advent net resource bundle.
	 */
	public AdventNetResourceBundle()
	{
			try
			{
				// Files are merged in a fixed order (O365 server, O365 client, adsf, adsm, GPO
				// management, risk assessment), so for a key defined in several files the last
				// file read wins.
				String resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"server"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";

				FileInputStream inStream;

				inStream = new FileInputStream(resFile);
				resBund = new Properties();
				resBund.load(inStream);
				inStream.close();

				resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";
				inStream = new FileInputStream(resFile);
				resBund1 = new Properties();
				resBund1.load(inStream);
				inStream.close();
				resBund.putAll(resBund1);

				resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ApplicationResources_en_US.properties";
				inStream = new FileInputStream(resFile);
				resBund1 = new Properties();
				resBund1.load(inStream);
				inStream.close();
				resBund.putAll(resBund1);

				resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"ApplicationResources.properties";
				inStream = new FileInputStream(resFile);
				resBund1 = new Properties();
				resBund1.load(inStream);
				inStream.close();
				resBund.putAll(resBund1);
				

                resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+"GpoMgmtMessage.properties";
                inStream = new FileInputStream(resFile);
                resBund1 = new Properties();
                resBund1.load(inStream);
                inStream.close();
                resBund.putAll(resBund1);
                
                resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+"RiskAssessmentMessage.properties";
                inStream = new FileInputStream(resFile);
                resBund1 = new Properties();
                resBund1.load(inStream);
                inStream.close();
                resBund.putAll(resBund1);
                
				resBund1 = new Properties();
		}
		catch(Exception e)
		{
		    // A missing or unreadable file stops the remaining loads, but keys merged before the
		    // failure stay available.
		    e.printStackTrace();
		}
	}
	
	/**
	 * <p>
	 * Instantiates a new advent net resource bundle.
	 *
	 * @param locale the locale
	 */
	public AdventNetResourceBundle(Locale locale)
	{
			try
			{
				// Each block here builds a locale-specific name through getLocaleFile and checks
				// that the file exists. If it does not, the block uses the en_US file, or the base
				// file for adsm, GPO and risk assessment, so a locale without a translation still
				// gets English text. Example: Locale("de","DE") tries
				// ApplicationResources_de_DE.properties, while a language-only Locale("de") yields
				// ApplicationResources.properties, which is replaced by the en_US name when
				// absent.
				String resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"server"+File.separator+"common"+File.separator+getLocaleFile("ApplicationResources",locale);

		File file;
				FileInputStream inStream;

				file = new File(resFile);

		if(!file.exists())
		  resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"server"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";

				inStream = new FileInputStream(resFile);
				resBund = new Properties();
				resBund.load(inStream);
				inStream.close();

		resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+getLocaleFile("ApplicationResources",locale);
				file = new File(resFile);

		if(!file.exists())
		  resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";

				inStream = new FileInputStream(resFile);
				resBund1 = new Properties();
				resBund1.load(inStream);
				inStream.close();
				resBund.putAll(resBund1);

        resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+getLocaleFile("ApplicationResources",locale);
                file = new File(resFile);

        if(!file.exists())
          resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ApplicationResources_en_US.properties";

        inStream = new FileInputStream(resFile);
        resBund1 = new Properties();
        resBund1.load(inStream);
        inStream.close();
        resBund.putAll(resBund1);

        // ClusteredProxyApplicationResources and the community file below are read only by this
        // locale constructor, not by the no-argument one.
        resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+getLocaleFile("ClusteredProxyApplicationResources",locale);
        file = new File(resFile);

        if(!file.exists())
          resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ClusteredProxyApplicationResources_en_US.properties";

        inStream = new FileInputStream(resFile);
        resBund1 = new Properties();
        resBund1.load(inStream);
        inStream.close();
        resBund.putAll(resBund1);
                
        resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"community"+File.separator+getLocaleFile("ApplicationResources",locale);
        file = new File(resFile);

        if(!file.exists())
          resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"community"+File.separator+"ApplicationResources_en_US.properties";

        inStream = new FileInputStream(resFile);
        resBund1 = new Properties();
        resBund1.load(inStream);
        inStream.close();
        resBund.putAll(resBund1);
                
        resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+getLocaleFile("ApplicationResources",locale);
                file = new File(resFile);

        if(!file.exists())
          resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"ApplicationResources.properties";

        inStream = new FileInputStream(resFile);
        resBund1 = new Properties();
        resBund1.load(inStream);
        inStream.close();
        resBund.putAll(resBund1);

		resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+this.getLocaleFile("GpoMgmtMessage",locale);
		file = new File(resFile);

		if(!file.exists())
		  resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+"GpoMgmtMessage.properties";

		inStream = new FileInputStream(resFile);
		resBund1 = new Properties();
		resBund1.load(inStream);
		inStream.close();
		resBund.putAll(resBund1);
                
		resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+this.getLocaleFile("RiskAssessmentMessage",locale);
		file = new File(resFile);

		if(!file.exists())
		  resFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+"RiskAssessmentMessage.properties";

		inStream = new FileInputStream(resFile);
		resBund1 = new Properties();
		resBund1.load(inStream);
		inStream.close();
		resBund.putAll(resBund1);
			
		// The ZMONIT file has no fallback; it is merged only when the locale-specific file exists
		// and ZMONIT is switched on.
		String zmonitResFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"zmonit"+File.separator+File.separator+getLocaleFile("ApplicationResources",locale);
                file = new File(zmonitResFile);
                if(file.exists()) {
                        Properties installProp = ProductInfoUtil.getBuildInfoProperties();
                        boolean isZMONITEnabledConf = Boolean.parseBoolean(installProp.getProperty("product.zmonit_enabled"));
                        String enableZMonitProp = ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED");
                        // ZMONIT counts as on when the SyM parameter ZMONIT_ENABLED equals true
                        // (ignoring case), or when product.zmonit_enabled in the build-info
                        // properties parses as true; either source is enough.
                        if((enableZMonitProp!=null && enableZMonitProp.equalsIgnoreCase("true")) || isZMONITEnabledConf) {
                                inStream = new FileInputStream(zmonitResFile);
                                resBund1 = new Properties();
                                resBund1.load(inStream);
                                inStream.close();
                                resBund.putAll(resBund1);
                                System.out.println("The ZMONIT dot properties file has been loaded");
                        }
                }
        	
		
		// Custom messages are read only when the locale-specific custom file exists and
		// ENABLE_CUSTOM_RESOURCE_FILE is true (ignoring case); they are merged last, so they
		// override every earlier file.
		String customResFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"Custom"+File.separator+getLocaleFile("ApplicationResources",locale);
		file = new File(customResFile);
        if(file.exists()) {
            String enableCustomResFile = ADSMPersUtil.getSyMParameter("ENABLE_CUSTOM_RESOURCE_FILE");
            if((enableCustomResFile!=null && enableCustomResFile.equalsIgnoreCase("true"))) {
                inStream = new FileInputStream(customResFile);
                resBund1 = new Properties();
                resBund1.load(inStream);
                inStream.close();
                System.out.println("The custom dot properties file has been loaded");
            }
        }			
				
                // This putAll runs whether or not the custom file was read. When it was not read,
                // resBund1 still holds the previously merged file, whose entries resBund already
                // has, so the table is unchanged.
                resBund.putAll(resBund1);
				resBund1 = new Properties();
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
	}

	/**
	 * this method forms the file name according to locale
	 *
	 * @param fName the f name
	 * @param locale the locale
	 * @return the locale file
	 */
	public String getLocaleFile(String fName,Locale locale)
	{
		String file = "";
		String language = null;
		String country = null;

		try
		{
	 		// A null locale leaves file as the empty string.
	 		if(locale!=null)
	 		{
		        language = locale.getLanguage();
		        country = locale.getCountry();
		        
		        // Both language and country must be non-empty to get the suffixed name. For
		        // example, fr_CA gives ApplicationResources_fr_CA.properties, while a
		        // language-only locale gives ApplicationResources.properties; unlike CdbBundle, no
		        // default country is filled in.
		        if (country != null && !country.equals("") && language != null && !language.equals(""))
		            file = fName + "_" + language + "_" + country + ".properties";
		        else
		            file = fName + ".properties";
	 		}
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
		return file;
	}

	/**
	 * Gets the keys.
	 *
	 * @return the keys
	 */
	@Override
	public Enumeration getKeys() {
		// Enumerates only the merged keys; keys of a parent bundle are not included.
		return resBund.keys();
	}

	/**
	 * Handle get object.
	 *
	 * @param key the key
	 * @return the object
	 */
	@Override
	public Object handleGetObject(String key)
	{
		// With no table loaded, every lookup echoes the key instead of raising
		// MissingResourceException.
		if(resBund==null){
                         return key;
                }
	    // Absent and empty values are both answered with the key itself, so
	    // ResourceBundle.getString on this bundle returns the key for an unknown entry rather than
	    // asking a parent bundle.
	    if (resBund.get(key)==null || "".equals(resBund.get(key))) {
		    return key;
	    }
	    return resBund.get(key);
	}
	
	public JSONObject getJsonObject(){
		// Copies every merged key and message into one JSON object.
		JSONObject jsonObject = new JSONObject(resBund);
		return jsonObject;
	}

    /**
     * The constructors never store their locale, so getLocale returns null until this is called.
     */
    public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
    
    @Override
    public Locale getLocale() {
    	return this.locale;
    }
    /**
	 * <p>
	 * Handles get object.
	 *
	 * @param key the key
	 * @param values the values
	 * @return the object
	 */
	
	public String handleGetObject(String key,String values[]){
		try{
		    String keyValue = "";
		    // For an unknown key getString already returns the key, so this branch is not taken;
		    // the untrimmed key then goes through the placeholder loop below.
		    if (this.getString(key) == null || "".equals(this.getString(key))) {
		        return key.trim();
		    }      
		    keyValue = this.getString(key);
		    // Placeholders are replaced by position with plain text. With the message "Deleted {0}
		    // of {1} objects" and values {"3","10"}, the result is "Deleted 3 of 10 objects";
		    // placeholders beyond values.length are left as written.
		    for (int i = 0; i < values.length; i++) {
		    	String deligator = "{"+i+"}";
		      	keyValue = keyValue.replace(deligator , values[i]);
		    }
		    return keyValue;
		}
		catch(MissingResourceException ex){
			try{
				// Reached only when getString throws MissingResourceException. A parent bundle, if
				// set, is asked for the same key with the same substitution, and a second miss
				// falls through to the trimmed key.
				if(this.parent==null){
					return key.trim();
				}
				else{
				    String keyValue = "";
				    keyValue = this.parent.getString(key);
				    for (int i = 0; i < values.length; i++) {
				        String deligator = "{"+i+"}";
				        keyValue = keyValue.replace(deligator , values[i]);
				    }
				    return keyValue;
				}
			}
			catch(MissingResourceException e){
			}
		}
	    return key.trim();
	}
}

/*
 * Loads a locale's script message properties from files under the server.dir system property and
 * answers key lookups, formatting with MessageFormat when arguments are given. The constructor
 * reads a common ApplicationResources file, then a script file, and when enabled lays a ZMONIT
 * script file over the script entries. It then merges the script entries over the common ones into
 * the single table that getValue and getJsonObject read. getLocaleFile builds the locale-specific
 * file names that each step tries before its fallback.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.sym.adsm.common.server.util.ProductInfoUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public class JsMessage {
	
	/**
	 * The merged table read by getValue. It holds the common file's entries, overwritten by script
	 * entries that have the same key.
	 */
	private Properties jsProps = null;
	/**
	 * Script entries only, with ZMONIT entries loaded on top when enabled. It is merged into
	 * jsProps at the end of the constructor.
	 */
	private Properties jsProps1 = null;
	public JsMessage(Locale locale){
		String fileName = "ApplicationResources_script";
		FileInputStream stream = null;
		try{ 
			String resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+getLocaleFile("ApplicationResources", locale);
			File propFile  = new File(resourceFileName);
			// A missing locale file falls back to the en_US common file. For a locale without a
			// country, getLocaleFile names the base ApplicationResources.properties instead.
			if(!propFile.exists()){
				resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";//no i18n
			}
			stream = new FileInputStream(resourceFileName);
			jsProps = new Properties();
			jsProps.load(stream);
			stream.close();
			resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"jsMessage"+File.separator+getLocaleFile(fileName, locale);
			propFile  = new File(resourceFileName);
			// Unlike the common file, the script file falls back to its base name with no locale
			// suffix.
			if(!propFile.exists()){
				resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"jsMessage"+File.separator+fileName+".properties";
			}
			stream = new FileInputStream(resourceFileName);
            jsProps1 = new Properties();
            jsProps1.load(stream);
			String zmonitResourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"zmonit"+File.separator+"jsMessage"+File.separator+getLocaleFile(fileName, locale);
			propFile = new File(zmonitResourceFileName);
			// The ZMONIT overlay is read only when its locale file exists and either the build
			// flag product.zmonit_enabled or the ZMONIT_ENABLED parameter is "true", ignoring
			// case. Its keys replace script keys of the same name.
			if(propFile.exists())
			{
				Properties installProp = ProductInfoUtil.getBuildInfoProperties();
				boolean isZMONITEnabledConf = Boolean.parseBoolean(installProp.getProperty("product.zmonit_enabled"));
				String enableZMonitProp = ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED");
				if((enableZMonitProp != null && enableZMonitProp.equalsIgnoreCase("true")) || isZMONITEnabledConf)
				{
					stream = new FileInputStream(zmonitResourceFileName);
					jsProps1.load(stream);
					stream.close();
					System.out.println("The ZMONIT script dot properties file has been loaded");
				}
			}
			// putAll runs last, so script and ZMONIT values win over common values on duplicate
			// keys.
			jsProps.putAll(jsProps1);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(stream != null){
					stream.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
    public String getValue(String key, Object[] params) {
        String message = null;
        // With arguments, the pattern goes through MessageFormat, so {0}-style placeholders are
        // filled and single quotes act as escapes. Without arguments, the stored text is returned
        // as is.
        if (params != null) {
            String pattern = jsProps.getProperty(key);
            // a missing key yields null so callers can fall back to the key
            if (pattern != null) {
                message = MessageFormat.format(pattern, params);
            }
        } else {
            message = jsProps.getProperty(key);
        }
        return message;
    }

	/**
	 * Locale("fr","FR") gives fName_fr_FR.properties. A locale lacking a language or a country
	 * gives fName.properties, and a null locale gives an empty string.
	 */
	public String getLocaleFile(String fName, Locale locale) {
		String file = "";
		String language = null;
		String country = null;
		try{
			if (locale != null) {
				language = locale.getLanguage();
				country = locale.getCountry();
				if ((country == null)||(country.equals(""))||(language == null)||(language.equals("")))
					file = fName + ".properties";
				else
					file = fName + "_" + language + "_" + country + ".properties";
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return file;
	}

	public JSONObject getJsonObject(){
		JSONObject jsObj=null;
		// Exposes every merged entry as a JSON object keyed by property name.
		jsObj= new JSONObject(this.jsProps);
		return jsObj;
	}
}

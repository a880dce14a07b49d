/*
 * Loads ChangeDB client messages for a locale from the adsm/ChangeDB resources folder into one
 * Properties table and serves them as a ResourceBundle. The constructor picks the file name
 * through getLocaleFile and falls back to CdbMessage.properties when the locale file is missing.
 * When product.conf enables ZMONIT, it also loads the ZMONIT ApplicationResources file into the
 * same table. Lookups return the key itself for missing or empty messages.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <p>
 * CdbBundle is to load the properties for change database client messages.
 *
 */
public class CdbBundle extends ResourceBundle {
    // the properties object
	private Properties cdbProps = null;
    /**
     * <p>
     * Creates a new object of CdbBundle. The property file is constructed using the
     * locale it receives as input.
     *
     * @param locale
     *            Locale used to pick the properties file.
     */
    public CdbBundle(Locale locale) {
        String fileName = "CdbMessage";
        FileInputStream inStream = null;
        try {
            // Example: Locale("ja") maps to CdbMessage_ja_JP.properties, and if that file does not
            // exist the base CdbMessage.properties is read instead.
            String resFile = System.getProperty("server.dir") + File.separator 
            + "resources" + File.separator+"adsm"+ File.separator+"ChangeDB"+ File.separator + getLocaleFile(fileName, locale);
            File file = new File(resFile);
            if (!file.exists())
                resFile = System.getProperty("server.dir") + File.separator 
                + "resources" + File.separator+"adsm"+ File.separator+"ChangeDB"+ File.separator + fileName + ".properties";
           	inStream = new FileInputStream(resFile); 
            cdbProps = new Properties();
            cdbProps.load(inStream);
            
            // The ZMONIT file is considered only under its exact locale-specific name and has no
            // fallback.
            String zmonitResFile = System.getProperty("server.dir") + File.separator+"resources"+File.separator+"zmonit"+File.separator+File.separator+getLocaleFile("ApplicationResources",locale);
            file = new File(zmonitResFile);
            if(file.exists()) {
                String enableZMonitProp = null;
                String fileHome = System.getProperty("server.home") 
                + File.separator + "conf"+ File.separator;
                Properties installProp = new Properties();
                File instalFile = new File(fileHome+"product.conf");
                // Here ZMONIT is enabled only by product.zmonit_enabled in
                // server.home/conf/product.conf; a missing file or property leaves it off, and the
                // ZMONIT_ENABLED SyM parameter is not checked.
                if(instalFile.exists()) {
                        installProp.load(new FileInputStream(instalFile));
                        enableZMonitProp = installProp.getProperty("product.zmonit_enabled");
                }
                if(enableZMonitProp!=null && enableZMonitProp.equalsIgnoreCase("true")) {
                    inStream = new FileInputStream(zmonitResFile);
                    // Loading into cdbProps itself makes ZMONIT values replace ChangeDB values
                    // that share a key.
                    cdbProps.load(inStream);
                    inStream.close();
                    System.out.println("The ZMONIT ChangeDB dot properties file has been loaded");
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <p>
     * This method forms the file name according to locale
     *
     * @param fName
     *            prefix for the file name
     * @param locale
     *            Locale
     * @return file name
     */
    public String getLocaleFile(String fName, Locale locale) {
        String file = "";
        String language = null;
        String country = null;

        try {
            if (locale != null) {
                language = locale.getLanguage();
                country = locale.getCountry();
                // Language-only locales get a default country for three languages: en becomes
                // en_US, ja becomes ja_JP and zh becomes zh_CN. Other languages keep an empty
                // country.
                if (language != null && !language.equals("") && (country == null || country.equals(""))) {
                    if (language.equalsIgnoreCase("en"))
                        country = "US";
                    if (language.equalsIgnoreCase("ja"))
                        country = "JP";
                    if (language.equalsIgnoreCase("zh"))
                        country = "CN";
                }
            }
            // Without both parts, including for a null locale, the unsuffixed name is used; for
            // example Locale("fr") gives CdbMessage.properties.
            if (language == null || language.equalsIgnoreCase("") || country == null || country.equalsIgnoreCase("")) {
                file = fName + ".properties";
            } else {
                file = fName + "_" + language + "_" + country + ".properties";
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.ResourceBundle#getKeys()
     */
    @Override
    public Enumeration getKeys() {
        return cdbProps.keys();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
     */
    @Override
    public Object handleGetObject(String key) {
        // If the constructor failed before creating cdbProps, or a value is absent or empty, the
        // key is echoed back, so a parent bundle is not consulted.
        if (cdbProps == null) {
            return key;
        }
        if (cdbProps.get(key) == null || "".equals(cdbProps.get(key))) {
            return key;
        }
        return cdbProps.get(key);
    }
}

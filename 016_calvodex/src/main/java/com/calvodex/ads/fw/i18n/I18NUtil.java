/*
 * Static helpers that resolve locales and locate extended property files. A user's locale is
 * stored as one ADSUserVsLocale row whose LOCALE_ID points at an ADSLocaleDetails row holding a
 * language and country. When no locale id is known, the product default from product details or
 * product parameters is used, and failing that the JVM default. Request locales come from the
 * session's settings object or the browser. getExtPropBaseName and propFileExists together decide
 * whether product or customer override files exist under the server's resources directory, which
 * is how I18N layers its bundles. Most errors are logged and a fallback, usually en_US, is
 * returned rather than thrown.
 */
package com.calvodex.ads.fw.i18n;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class I18NUtil {

	private static final String ADSUSERVSLOCALE = "ADSUserVsLocale";
	private static final String ADSLOCALEDETAILS = "ADSLocaleDetails";
	private static final String USER_ID = "USER_ID";
	private static final String LOCALE_ID = "LOCALE_ID";
	private static final String LANGUAGE = "LANGUAGE";
	private static final String COUNTRY = "COUNTRY";
	private static final String DISPLAY_NAME = "DISPLAY_NAME";
	/**
	 * User id whose locale getAdminLocale reads.
	 */
	public static final long DEFAULT_ADMIN_ID = 1;
	public static final String EXTENDED_PROPERTIES = "extended";
	/**
	 * Type codes for getExtPropBaseName: 2 selects the "product" folder and any other value
	 * selects "customer".
	 */
	public static final long PRODUCT_EXTENDED_PROPERTIES = 2;
	public static final long CUSTOMER_EXTENDED_PROPERTIES = 4;
    public static final String PRODUCT_EXTENDED = "product";
    public static final String CUSTOMER_EXTENDED = "customer";
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Replaces the user's locale: existing rows are deleted and one new row is added, so each user
	 * keeps at most one row, which getLocaleId relies on when it reads the first row. Failures are
	 * only logged.
	 */
	public static void setUserLocale(Long userId, Long localeId){
		try{
			Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE,USER_ID),userId,QueryConstants.EQUAL);
        	DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE,c);
        	dO.deleteRows(ADSUSERVSLOCALE,c);
            Row r = new Row(ADSUSERVSLOCALE);
            r.set(USER_ID, userId);
            r.set(LOCALE_ID, localeId);
            dO.addRow(r);
            CommonUtil.getPersistence().update(dO);
		}
		catch(Exception e){
			out.log(Level.INFO," ", e);
		}
	}
	
	/**
	 * Returns null when the user has no row or the query fails. getLocale(Long) treats null as
	 * "use the product default".
	 */
	public static Long getLocaleId(Long userId){
		Long localeId = null;
		try{
        	Criteria c = new Criteria(Column.getColumn(ADSUSERVSLOCALE,USER_ID),userId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(ADSUSERVSLOCALE,c);
			if(!dO.isEmpty()){
				Row r = dO.getFirstRow(ADSUSERVSLOCALE);
				localeId = (Long)r.get(LOCALE_ID);
			}
		}
		catch(Exception e){
			out.log(Level.INFO, "Exception in getLocaleId:"+e.getMessage());
		}
		return localeId;
	}
	
	/**
	 * Resolves through the logged-in user's stored locale id. With no credential, no user id or an
	 * error, it falls to getLocale(null), which is the product default.
	 */
	public static java.util.Locale getDefaultLocale(){
		try{
	        	Credential cred = AuthUtil.getUserCredential();
        		Long userId = (cred != null)?cred.getUserId():null;
			if(userId != null){
				return getLocale(getLocaleId(userId));	
			}
		}
		catch(Exception e){
			out.log(Level.INFO,"Exception in getDefaultLocale:"+e.getMessage());
		}
		return getLocale((Long)null);
	}
	
	/**
	 * Three outcomes: a known id gives its row's language and country; an unknown id gives en_US;
	 * a null id gives the product default.
	 */
	public static Locale getLocale(Long localeId){
		Locale locale = new Locale("en","US");
		try{
			if(localeId != null){
				Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS,LOCALE_ID),localeId,QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS,c);
				if(!dO.isEmpty()){
					Row r = dO.getFirstRow(ADSLOCALEDETAILS);
					String language = (String)r.get(LANGUAGE);
	        		String country = (String)r.get(COUNTRY);
					// A "--" language marks a row that follows the JVM default locale.
					if("--".equalsIgnoreCase(language)){
						locale = Locale.getDefault();
					}
					else{
						// A null country gives a language-only locale, e.g. "de" rather than
						// "de_DE".
						locale = country != null ?  new Locale(language,country) : new Locale(language);
					}
				}			
			}
			else {
				Properties productDetails = CommonUtil.getProductDetails();
				String defaultLocale = null;
				// The product.default_locale property takes precedence over the DEFAULT_LOCALE
				// product parameter. If neither gives a value, the JVM default is used.
				if (productDetails.containsKey("product.default_locale")){
					defaultLocale = productDetails.getProperty("product.default_locale");
				} else {
					defaultLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
				}
				locale = defaultLocale != null ? getLocale(defaultLocale) : Locale.getDefault();
			}
		}
		catch(Exception ex){
			out.log(Level.INFO,(new StringBuilder()).append(" Exception in getLocale ").append(ex.getMessage()).toString());
		}
		return locale;
	}

	/**
	 * Same resolution as getLocale(Long), except that a "--" row yields the browserLocale argument
	 * instead of the JVM default.
	 */
	public static Locale getLocale(Long localeId,Locale browserLocale){
		Locale locale = new Locale("en","US");
		try{
			if(localeId != null){
				Criteria c = new Criteria(Column.getColumn(ADSLOCALEDETAILS,LOCALE_ID),localeId,QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS,c);
                		if(!dO.isEmpty()){
                		        Row r = dO.getFirstRow(ADSLOCALEDETAILS);
                        		String language = (String)r.get(LANGUAGE);
                        		String country = (String)r.get(COUNTRY);
                        		if("--".equalsIgnoreCase(language)){
                                		locale = browserLocale;
                        		}
                        		else{
                                		locale = country != null ?  new Locale(language,country) : new Locale(language);
                        		}
                		}

			}
        		else {
				Properties productDetails = CommonUtil.getProductDetails();
                		String defaultLocale = null;
                		if (productDetails.containsKey("product.default_locale")){
                        		defaultLocale = productDetails.getProperty("product.default_locale");
				} else {
                        		defaultLocale = CommonUtil.getProductParamValue("DEFAULT_LOCALE");
                		}
                		locale = defaultLocale != null ? getLocale(defaultLocale) : Locale.getDefault();
			}
		}
		catch(Exception ex){
			out.log(Level.INFO,(new StringBuilder()).append(" Exception in getLocale ").append(ex.getMessage()).toString());
		}
		return locale;

	}

	public static Locale getLocale(HttpServletRequest request) throws Exception{
		Locale locale;
		try{
			locale = request.getLocale();
			// getSession() creates a session when none exists.
			HttpSession session = request.getSession();
			JSONObject settings = (JSONObject)session.getAttribute("AAA_SYSTEM_SETTINGS");
			if(settings != null){
			
				// A USER_LOCALE saved in the session settings overrides the browser's locale. The
				// stored value must be a Locale object; anything else throws ClassCastException,
				// and the catch then falls back to getDefaultLocale.
				locale = settings.has("USER_LOCALE") ? (Locale)settings.get("USER_LOCALE") : request.getLocale();
			}
		}
		catch(Exception e){
			out.log(Level.INFO,"Exception in getLocale(HttpRequest)"+e.getMessage());
			locale = I18NUtil.getDefaultLocale();
		}

		return locale;
	}
	
	/**
	 * Turns each ADSLocaleDetails row into a JSON object of its non-null columns. It returns an
	 * empty array when the table is empty or the read fails.
	 */
	public static JSONArray getLocaleSettings() throws Exception{
		JSONArray localeSettings = new JSONArray();
		try{
			DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS,(Criteria)null);
			if(!dO.isEmpty()){
				Iterator it = dO.getRows(ADSLOCALEDETAILS);
				while(it.hasNext()){
					JSONObject labelList = new JSONObject();
					Row row = (Row)it.next();
					List<String> columns = row.getColumns();
					for(String col : columns){
						if(row.get(col) != null){
							labelList.put(col,row.get(col));
						}
					}
					localeSettings.put(labelList);
				}
			}
		}
		catch(Exception e){
			out.log(Level.INFO, " ", e);
		}
		return localeSettings;
		
	}
	
	/**
	 * Returns the DISPLAY_NAME of the first row whose locale equals the argument, or null when no
	 * row matches or the read fails.
	 */
	public static String getDisplayName(Locale locale){
		Locale localeDb = new Locale("en","US");
		try{
			DataObject dO = CommonUtil.getPersistence().get(ADSLOCALEDETAILS,(Criteria)null);
			Iterator it = dO.getRows(ADSLOCALEDETAILS);
			while(it.hasNext()){
				Row row = (Row)it.next();
				String dblanguage = (String)row.get(LANGUAGE);
				String dbcountry = (String)row.get(COUNTRY);
				Locale compareLocale = locale;
				// getCountry never returns null, so only a null database country makes the match
				// language-only, for that row alone.
				if((locale.getCountry() == null || dbcountry == null)){
					localeDb = new Locale(dblanguage);
					compareLocale = new Locale(locale.getLanguage());
				}
				else{
					localeDb = new Locale(dblanguage,dbcountry);
				}
				if(localeDb.equals(compareLocale)){
					return (String)row.get(DISPLAY_NAME);
				}
			}
		}
		catch(Exception ex){
			out.log(Level.INFO, " ", ex);
		}
		return null;
	}
	
	/**
	 * Splits on "_": "fr" gives Locale("fr"), "fr_CA" gives language and country, and "ja_JP_JP"
	 * also adds a variant. A null string gives en_US.
	 */
	public static Locale getLocale(String localeString){
		Locale locale = new Locale("en","US");
		try{
			if(localeString != null){
				String[] localeParams = localeString.split("_");
				if(localeParams.length == 1){
					locale = new Locale(localeString);
				}
				else if(localeParams.length == 2){
					locale = new Locale(localeParams[0],localeParams[1]);
				}
				else{
					// Any parts beyond the third are ignored, so "a_b_c_d" uses only a, b and c.
					locale = new Locale(localeParams[0],localeParams[1],localeParams[2]);
				}
			}
		}
		catch(Exception e){
			out.log(Level.INFO,"", e);
		}
		return locale;
	}
	
	/**
	 * Returns the product.default_locale property, otherwise the DEFAULT_LOCALE parameter,
	 * otherwise en_US. Unlike getLocale(Long), it never falls back to the JVM default.
	 */
	public static Locale getProductLocale()
	{
		Locale locale = new Locale("en","US");
		try
		{
			Properties productDetails = CommonUtil.getProductDetails();
			if (productDetails.containsKey("product.default_locale")){
                        	locale = getLocale(productDetails.getProperty("product.default_locale"));
                	} else if(CommonUtil.getProductParamValue("DEFAULT_LOCALE") != null){
                        	locale = getLocale(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
                	}
		}
		catch(Exception e)
		{
			out.log(Level.INFO,"",e);
		}
		return locale;
	}
	
	/**
	 * Consults only the product.default_locale property, not the DEFAULT_LOCALE parameter, and
	 * otherwise keeps the JVM default.
	 */
	public static Locale getLocalizedSystemLocale()
    	{
    		Locale locale = Locale.getDefault();
    		try{
    			Properties productDetails = CommonUtil.getProductDetails();
    			if (productDetails.containsKey("product.default_locale")){
                    		locale = I18NUtil.getLocale(productDetails.getProperty("product.default_locale"));
                	} 
    		}
    		catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
    		return locale;
    	}
	
	/**
	 * Inserts extended/<product|customer> after the first path segment. For example,
	 * "ads/i18n/Messages" with type 2 gives ads, extended, product, i18n, Messages joined by
	 * File.separator.
	 */
	public static String getExtPropBaseName(String baseName,Long extendendType){
	
		String extendedBaseName = null;
		String directory = null;
		// A baseName without '/' makes substring(0, -1) throw StringIndexOutOfBoundsException,
		// which this method does not catch.
		String prefix = baseName.substring(0,baseName.indexOf("/"));
		try{
			// With a single '/', as in "ads/Messages", the start index 4 passes the end index 3,
			// so substring throws and the directory becomes empty.
			directory = baseName.substring(baseName.indexOf("/")+1,baseName.lastIndexOf("/"))+File.separator;
		}
		catch(StringIndexOutOfBoundsException ex){
			directory = "";
		}
		String fileName = baseName.substring(baseName.lastIndexOf("/")+1);
		// Middle segments keep their own '/' separators; only the inserted parts use
		// File.separator.
		extendedBaseName = prefix+ File.separator+EXTENDED_PROPERTIES + File.separator+( extendendType == PRODUCT_EXTENDED_PROPERTIES ? PRODUCT_EXTENDED : CUSTOMER_EXTENDED )+File.separator + directory+ fileName;
		return extendedBaseName;
	}
	
	/**
	 * Looks only for the exact file server.home/resources/<baseName>_<locale>.properties. For
	 * fr_FR no fallback to an _fr file is tried.
	 */
	public static boolean propFileExists(String baseName,Locale locale){
		
		boolean fileExists = false;
		try{
			fileExists = new File(System.getProperty("server.home")+File.separator+"resources"+  File.separator  + baseName +"_"+locale+ ".properties").exists();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		return fileExists;
	}
	
    /**
     * Returns true as soon as a row's language and country equal the locale. Locale.equals also
     * compares the variant, so a locale that has a variant never matches.
     */
    public static boolean isResourceBundleExist(Locale locale) {
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSLOCALEDETAILS", (Criteria) null);
            Iterator it = dO.getRows("ADSLOCALEDETAILS");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String language = (String) r.get(LANGUAGE);
                String country = (String) r.get(COUNTRY);
                // Rows with a "--" language or country can never match; a null country means
                // language only, and a null language throws and the method returns false.
                if ("--".equals(language) || "--".equals(country)) {
                    continue;
                }
                Locale localeTemp = country != null ? new Locale(language, country) : new Locale(language);
                if (locale.equals(localeTemp)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            return false;
        }
    }
	
}

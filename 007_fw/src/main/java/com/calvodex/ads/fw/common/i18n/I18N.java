package com.calvodex.ads.fw.common.i18n;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Holds the bundle caches for one configuration. The product instance comes from getInstance and
 * the system instance from getSystemInstance. The cache keys are a base name or property type, "_"
 * and the locale, for example "SERVER_fr_FR".
 */
public class I18N{    	
	
	private static I18N i18n = null;
	private static I18N systemI18n = null;
	private HashMap localeVsRb = new HashMap();
	private HashMap localeVsJSONObj = new HashMap();
	private HashMap systemLocaleVsRb = new HashMap();
	private HashMap typelocaleVsRb = new HashMap();
	private HashMap typejsonVsRb = new HashMap();
	private String defaultBaseName = null;
	private String defaultJSBaseName = null;
	private String defaultSystemBaseName = null;

    private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
    private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";
    private static final String PROP_TYPE_SERVER = "SERVER";
    private static final String PROP_TYPE_CLIENT = "CLIENT";
    private static final String PROP_TYPE_SYSTEM = "SYSTEM";
    private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	* This method returns instance of I18N
	* @return I18N
	*/
	public static synchronized I18N getInstance() throws Exception{
		// The instance is fully configured before it is assigned to i18n, so no caller gets one
		// without its base names.
		if(i18n==null){
			I18N inst = new I18N();
			// If a parameter is absent, its base name stays null.
			JSONObject params = CommonUtil.getProductParamValue(CommonUtil.getProductId());
			if(params.has(RESOURCE_BUNDLE_NAME)){
				inst.setDefaultBaseName(params.getString(RESOURCE_BUNDLE_NAME));
			}
            if (params.has(JS_RESOURCE_BUNDLE_NAME)) {
                inst.setDefaultJSBaseName(params.getString(JS_RESOURCE_BUNDLE_NAME));
			}
			i18n = inst;
		}
		return i18n;
	}
	
	/**
	* This method returns systemInstance of I18N
	* @return I18N
	*/
	public static I18N getSystemInstance() throws Exception{
		if(systemI18n==null){
			systemI18n = new I18N();
			// The value comes from the JVM property java.i18n.resource.system_baseName and is null
			// when that property is unset.
			systemI18n.setDefaultSystemBaseName(System.getProperty("java.i18n.resource.system_baseName"));
		}
		return systemI18n;
	}
	
	/**
	*  This method returns the resource bundle
	* @return ADSResourceBundle
	*/
	public ADSResourceBundle getBundle() throws Exception {	  
		// A custom SERVER bundle takes precedence over defaultBaseName here and in the other
		// server-side overloads.
		if(I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
			return getBundle(I18NUtil.getDefaultLocale(), PROP_TYPE_SERVER);
		} 
	  return getBundle(defaultBaseName, I18NUtil.getDefaultLocale());
  	}
	  
  	/**
  	* This method returns the resource bundle
  	* @return ADSResourceBundle
  	*/
	public ADSResourceBundle getBundle(Long userId) throws Exception {
		Locale locale = I18NUtil.getLocale(I18NUtil.getLocaleId(userId));
		return getBundle( locale );
	}
	  
  	/**
  	* This method returns the resource bundle
  	* @return ADSResourceBundle
  	*/
	public ADSResourceBundle getBundle( HttpServletRequest request ) throws Exception{
		if(I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
			return getBundle( I18NUtil.getLocale( request ), PROP_TYPE_SERVER );
		}
		return getBundle( defaultBaseName, I18NUtil.getLocale( request ) );
	}
	  
  	/**
  	* This method returns the resource bundle
  	* @return ADSResourceBundle
  	*/
	public ADSResourceBundle getBundle( Locale locale ) throws Exception{
		if(I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
			return getBundle( locale, PROP_TYPE_SERVER);
		}
		return getBundle(defaultBaseName,locale); 
	}
	  
  	/**
  	* This method returns the jsbundle
  	* @return String
  	*/
	public String getJSBundle( HttpServletRequest request) throws Exception {
		if(I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT)) {
			return getJSONBundle(I18NUtil.getLocale( request ), PROP_TYPE_CLIENT).toString();
		}
	  return getJSBundle(defaultJSBaseName,request);
  	}
	  
	/**
	* This method returns the jsbundle
	* @return JSON string of the client properties
	*/
	public String getJSBundle( String baseName, Locale locale){
		JSONObject obj = new JSONObject();
		try{	
			// The key is built from the base name and the locale. A null baseName still forms a
			// key, such as "null_fr_FR".
			String bNVsLocale = baseName + "_" + locale;
			if(localeVsJSONObj.containsKey(bNVsLocale)){
				obj = (JSONObject)localeVsJSONObj.get(bNVsLocale);
			} else {
				ADSResourceBundle rb = null;
				if(I18NUtil.hasCustomBundle(PROP_TYPE_CLIENT)) {
					obj = getJSONBundle(locale, PROP_TYPE_CLIENT );
				} else {
					rb =	new ADSResourceBundle(baseName,locale,I18NUtil.getDefaultLocale());
					Enumeration keys = rb.getKeys();
					while(keys.hasMoreElements()){			
						String key = (String)keys.nextElement();
						// getKeys includes parent keys, so parent values also land in the JSON.
						obj.put(key,rb.getString(key));	
					}
			 	}
				// The JSON from a custom CLIENT bundle is also cached under this base-name key.
				localeVsJSONObj.put(bNVsLocale,obj);
		 	}
		} catch (Exception e) {
	 		 out.log(Level.INFO," ",e);
		}	
		// If an exception occurs before caching, "{}" is returned and nothing is cached.
		return obj.toString();
	}
		
	/**
	* This method returns the custom bundle of the given property type
	* @return ADSResourceBundle
	*
	* @exception Exception
	*/
	public ADSResourceBundle getBundle ( HttpServletRequest request, String propType ) throws Exception {
		return getBundle( I18NUtil.getLocale( request ), propType );
	}	 
	
	/**
	* This method returns the custom bundle of the given property type
	* @return ADSResourceBundle
	*
	* @exception Exception
	*/
	public ADSResourceBundle getBundle ( String propType ) throws Exception {
		return getBundle( I18NUtil.getDefaultLocale(), propType );
	}
		
	/**
	* This method returns the custom bundle of the given property type
	* @return ADSResourceBundle
	*
	* @exception Exception
	*/
	public ADSResourceBundle getBundle ( Locale locale, String proptype) throws Exception {
		ADSResourceBundle rb = null;
		try{
			String typeVsLocale = proptype + "_" + locale;
			if(typelocaleVsRb.containsKey(typeVsLocale)){
				rb = (ADSResourceBundle)typelocaleVsRb.get(typeVsLocale);
			} else {
				// The result is cached even when it is null. Later calls then return null without
				// retrying until clearCache.
				rb = I18NUtil.getCustomBundle(rb, proptype, locale);
				typelocaleVsRb.put(typeVsLocale, rb);					
			}
		} catch (Exception e) {
			out.log(Level.INFO,"Exception while getting bundle: ",e);
		}	
		// Returns null when the lookup fails.
		return rb;
	}
	 
	/**
	* This method returns the resource bundle
	* @return ResourceBundle object for the specified baseName and locale
	*
	* @exception Exception
	*/
	public synchronized ADSResourceBundle getBundle(String baseName,Locale locale)  throws Exception {
		ADSResourceBundle rb = null;
		try {
			String bNVsLocale = baseName + "_" + locale;
			if(localeVsRb.containsKey(bNVsLocale)){
				rb = (ADSResourceBundle)localeVsRb.get(bNVsLocale);
			} else {
				if(I18NUtil.hasCustomBundle(PROP_TYPE_SERVER)) {
					// A custom bundle is stored both in typelocaleVsRb and here under the
					// base-name key.
					rb = getBundle( locale, PROP_TYPE_SERVER );
				} else {
					// I18NUtil.getDefaultLocale is passed as the last candidate if no bundle
					// matches the requested language.
					rb = new ADSResourceBundle(baseName,locale,I18NUtil.getDefaultLocale());	
				}
				localeVsRb.put(bNVsLocale,rb);			  	
			}
		} catch (Exception e) {
	 		out.log(Level.INFO," ",e);
		}
		return rb;
	 }
	 
	/**
	* This method returns the custom bundle of the given property type as JSON
	* @return JSONObject
	* @exception Exception
	*/
	public JSONObject getJSONBundle ( HttpServletRequest request, String propType ) throws Exception {
		return getJSONBundle( I18NUtil.getLocale( request ), propType );
	}	

	/**
	* This method returns the custom bundle of the given property type as JSON
	* @return JSONObject
	* @exception Exception
	*/
	public JSONObject getJSONBundle ( String propType ) throws Exception {
		return getJSONBundle( I18NUtil.getDefaultLocale(), propType );
	}	

	/**
	* This method returns the custom bundle of the given property type as JSON
	* @return JSONObject
	* @exception Exception
	*/
	public JSONObject getJSONBundle ( Locale locale, String proptype) throws Exception {
		JSONObject obj = new JSONObject();
		try{
			String jsonVsLocale = proptype + "_" + locale;
			if(typejsonVsRb.containsKey(jsonVsLocale)){
				obj = (JSONObject)typejsonVsRb.get(jsonVsLocale);
			} else {
				ADSResourceBundle rb =  getBundle ( locale, proptype);
				if(rb != null) {
					Enumeration keys = rb.getKeys();
					while(keys.hasMoreElements()){			
						String key = (String)keys.nextElement();
						obj.put(key,rb.getString(key));	
					}
				}
				// An empty object is cached when no bundle is found, so the result stays empty
				// until clearCache.
				typejsonVsRb.put(jsonVsLocale,obj);
			}
		} catch (Exception e) {
	 		out.log(Level.INFO,"Exception while getting json bundle:",e);
		}
		return obj;
	}
  	 	
	/**
	* This method set the baseName Resource Bundle
	* @exception Exception
	*/
	public void setDefaultBaseName ( String baseName ) throws Exception {
		this.defaultBaseName = baseName;
	}	
    
	/**
	* This method set the baseName Resource Bundle
	* @exception Exception
	*/
	public void setDefaultJSBaseName ( String baseName ) throws Exception {
		this.defaultJSBaseName = baseName;
	}	
		  	
	/**
	* This method is used to initialize system base name resource bundle
	* @param systemBaseName
	*/
	public void setDefaultSystemBaseName ( String systemBaseName ) throws Exception {
		this.defaultSystemBaseName = systemBaseName;
	}
	
	/**
	* This method is used to Retrieve System BaseName
	* @return defaultSystemBaseName
	*/
	public String getDefaultSystemBaseName ( ) throws Exception { 
		return this.defaultSystemBaseName;
	}
		  	
	/**
	* This method returns the resource bundle
	* @return ADSResourceBundle
	<pre>
	Example :

	Validations.properties:
	 key=value

	validation.jsp
	 <%
	 	ADSResourceBundle bundle = I18N.getInstance().getBundle("Validations",request);
	 %>

	 <fmt:setLocale value="<%= request.getLocale() %>" />

	 <fmt:bundle basename="Validations">
	 	<h6><fmt:message key="key"/></h6>
	 	<p><%=bundle.getString("key")%></p>
	 </fmt:bundle>
	</pre>
	*/
	public ADSResourceBundle getBundle( String baseName, HttpServletRequest request ) throws Exception {
		return getBundle( baseName, I18NUtil.getLocale( request ) );
	}	  
	  
	/**
	* This method returns the javascript resource bundle
	* @return String
	* @exception Exception 
	*/
	public String getJSBundle( String baseName, HttpServletRequest request ) throws Exception {
		return getJSBundle( baseName, I18NUtil.getLocale( request ) );
	}
	  	 	 
	/**
	*  This method returns the system resource bundle
	* @return ADSResourceBundle
	*/
	public ADSResourceBundle getSystemBundle() throws Exception {
		return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocalizedSystemLocale());
	}
	  	  	  
	/**
	*  This method returns the system resource bundle
	* @return ADSResourceBundle
	*/
	public ADSResourceBundle getSystemBundle(HttpServletRequest request) throws Exception {
		return getSystemBundle(defaultSystemBaseName, I18NUtil.getLocale(request));
	}
	  	  	  	  
	/**
	*  This method returns the resource bundle for system msgs
	* @return ADSResourceBundle
	*/
	public ADSResourceBundle getSystemBundle ( String baseName, Locale locale ) throws Exception {
		ADSResourceBundle rb = null;
		try {
			String sBNVsLocale = baseName + "_" + locale;
			if(systemLocaleVsRb.containsKey(sBNVsLocale)){
				rb = (ADSResourceBundle)systemLocaleVsRb.get(sBNVsLocale);
			} else {
				if(I18NUtil.hasCustomBundle(PROP_TYPE_SYSTEM)) {
					rb = getBundle( locale, PROP_TYPE_SYSTEM ); 
				} else {
					// The system bundle falls back to the JVM default locale rather than
					// I18NUtil.getDefaultLocale.
					rb = new ADSResourceBundle(baseName,locale,Locale.getDefault());
				}
				systemLocaleVsRb.put(sBNVsLocale,rb);   
			}
		} catch(Exception e) {
			out.log(Level.INFO," ",e);
		}
		return rb;
	 }
	
	/**
	* This method is to clear the i18n cache
	* @return true if the cache was cleared, false on failure
	*/
	public static boolean clearCache () {
		// Only the product instance is cleared; the system instance keeps its caches. If
		// getInstance was never called, the NullPointerException is caught and false is returned.
		try {
			synchronized (i18n) {
				i18n.localeVsRb.clear( );
			}
			i18n.localeVsJSONObj.clear( );
			i18n.systemLocaleVsRb.clear( );
			i18n.typelocaleVsRb.clear( );
			i18n.typejsonVsRb.clear( );
			// The JDK cache is also cleared, so rebuilt bundles reread their files.
			ADSResourceBundle.clearCachedResults( );
		} catch (Exception e) {
			out.log(Level.INFO,"",e);
			return false;
		}
		return true;
	}

}

/*
 * Holds a process-wide cache of localized resources, reached through a lazily created singleton.
 * It keeps one AdventNetResourceBundle, JsMessage and CdbBundle per locale, building each on first
 * request. It also keeps a login-id-to-bundle cache behind a SoftReference, so the garbage
 * collector may drop that cache under memory pressure. The getBundle overloads resolve a locale
 * from a request, a login id or the default and go through getResourceBundle. resetResourceBundles
 * empties only the bundle and login caches.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.sym.adsm.common.server.LocaleThreadLocal;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ResourceBundleMgr {

    private static ResourceBundleMgr instance = null;

    private HashMap rbLocaleMap = new HashMap();

    private HashMap jsLocaleMap = new HashMap();
	
	private HashMap cdbLocaleMap = new HashMap();


    /**
     * This field is public and static, so every caller shares it. The referenced map can be
     * cleared by the garbage collector at any time, which is why each use first calls
     * reinitIfLoginIdVsBundleIsNull.
     */
    public static SoftReference<HashMap<Long, AdventNetResourceBundle>> loginIdVsBundle;

    private ResourceBundleMgr() {
        loginIdVsBundle = new SoftReference<HashMap<Long, AdventNetResourceBundle>>(new HashMap<Long, AdventNetResourceBundle>());
        System.out.println("ResourceBundleMgr initialized..");
    }

    public static ResourceBundleMgr getInstance() {
        // The lock is taken only when no instance has been seen, and the inner check repeats the
        // test while holding the lock.
        if (instance == null) {
            synchronized (ResourceBundleMgr.class) {
                if (instance == null) {
                    instance = new ResourceBundleMgr();
                }
            }
        }
        return instance;
    }

    //Based on the locale, returns the resource bundle
    public AdventNetResourceBundle getBundle(HttpServletRequest request){
        Locale locale = I18NUtil.getDefaultLocale(request);
        return getResourceBundle(locale);
    }
	
	
	/**
	 * Returns the cached bundle for this login when present, without using the login's current
	 * locale. Otherwise it builds a bundle through getResourceBundle and caches it. A later locale
	 * change for that login is not seen until the cache is reset or collected.
	 */
	public AdventNetResourceBundle getBundle(Long loginId){
		Locale locale = I18NUtil.getDefaultLocale(loginId);
		AdventNetResourceBundle rb = null;

        reinitIfLoginIdVsBundleIsNull();

		if(!loginIdVsBundle.get().containsKey(loginId)){
	        rb = getResourceBundle(locale);

	        addLoginIdVsBundle(loginId,rb);
		}else{
			rb = (AdventNetResourceBundle)loginIdVsBundle.get().get(loginId);
		}
		return rb;
    }
	
    public AdventNetResourceBundle getBundle(){
        Locale locale = I18NUtil.getDefultLocale();
        return getResourceBundle(locale);
    }
    
    public AdventNetResourceBundle getBundle(Locale locale){
        return getBundle();
   }

    //Initializes the resource bundle(if required) and returns same.

    public AdventNetResourceBundle getResourceBundle(Locale locale) {
        AdventNetResourceBundle rb = null;
        try {

            // The cache is keyed by Locale, so Locale("en","US") and Locale("en") get separate
            // bundles.
            rb = (AdventNetResourceBundle)rbLocaleMap.get(locale);
            // If construction throws, nothing is cached and null is returned, so the next call
            // tries again.
            if(rb ==null ) {
                rb = new AdventNetResourceBundle(locale);

                rbLocaleMap.put(locale, rb);
                rb.setLocale(locale);
                System.out.println(new StringBuffer("rb initialized for locale: ").append(locale));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return rb;
    }
    
    public JsMessage getJsMessage(Locale locale){
    	JsMessage jsMessage = null;
        try {
        	// The locale argument is replaced by the thread-local locale, or by the server locale
        	// when none is set. That value is what keys the cache.
        	locale = (Locale) LocaleThreadLocal.get();
        	if( locale==null ){
        		locale = I18NUtil.getServerLocale();
			}
            jsMessage = (JsMessage)jsLocaleMap.get(locale);
            if(jsMessage ==null ) {
            	jsMessage = new JsMessage(locale);
            	jsLocaleMap.put(locale, jsMessage);
                System.out.println(new StringBuffer("js rb initialized for locale: ").append(locale));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return jsMessage;
    }

	public CdbBundle getCdbBundle(Locale locale){
    	CdbBundle cdbMessage = null;
        try {
            cdbMessage = (CdbBundle)cdbLocaleMap.get(locale);
            if(cdbMessage ==null ) {
            	cdbMessage = new CdbBundle(locale);
            	cdbLocaleMap.put(locale, cdbMessage);
                System.out.println(new StringBuffer("cdbMessage initialized for locale: ").append(locale));
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return cdbMessage;
    }

    /**
     * jsLocaleMap and cdbLocaleMap are not cleared, so JsMessage and CdbBundle objects built
     * earlier stay in use.
     */
    public void resetResourceBundles() {
        rbLocaleMap = new HashMap();
        loginIdVsBundle = new SoftReference<HashMap<Long, AdventNetResourceBundle>>(new HashMap<Long, AdventNetResourceBundle>());
        System.out.println("resetted rbLocaleMap.."); 
    }

    private void addLoginIdVsBundle(Long loginId,AdventNetResourceBundle rb){
        // Null ids and null bundles are not stored. getBundle passes a null bundle when
        // getResourceBundle failed, so that login tries again next time.
        if (loginId != null && rb != null) {
            // Synchronizes on the current reference, then checks again that its map still exists
            // before putting.
            synchronized (loginIdVsBundle) {
                reinitIfLoginIdVsBundleIsNull();
                loginIdVsBundle.get().put(loginId,rb);
            }
        }
    }

    private void reinitIfLoginIdVsBundleIsNull() {
        // A null reference or a collected map is replaced with a fresh empty one, so any cached
        // logins are lost.
        if (loginIdVsBundle == null || loginIdVsBundle.get() == null) {
            loginIdVsBundle = new SoftReference<HashMap<Long, AdventNetResourceBundle>>(new HashMap<Long, AdventNetResourceBundle>());
        }
    }
}

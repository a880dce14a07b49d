package com.calvodex.ads.fw.i18n;

import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Framework-package facade over the common I18N. Every getBundle variant delegates to the common
 * singleton and wraps what it returns in this package's ADSResourceBundle. Each call therefore
 * yields a new wrapper object.
 */
public class I18N extends com.calvodex.ads.fw.common.i18n.I18N{
  private static I18N i18n = null;
  private static I18N systemI18n = null;
  private static final String RESOURCE_BUNDLE_NAME = "RESOURCE_BUNDLE_NAME";
  private static final String JS_RESOURCE_BUNDLE_NAME = "JS_RESOURCE_BUNDLE_NAME";

  /**
 * Print All the output
 */
  private static Logger out = Logger.getLogger( "ADSLogger" );


  /**
 * creates the global i18n object
 * @return - the global i18n object
 */

  public static I18N getInstance() throws Exception
  {
    // Created on first call. The common singleton is fetched at the same time, so the delegating
    // methods below run against an instance that already exists.
    if(i18n == null)
    {
      i18n = new I18N( );
      com.calvodex.ads.fw.common.i18n.I18N.getInstance(  );

    }
    return i18n;
  }

  public static I18N getSystemInstance() throws Exception
  {
    // Mirrors getInstance() for the system instance, touching the common system instance alongside
    // it.
    if(systemI18n == null)
    {
      systemI18n = new I18N();
      com.calvodex.ads.fw.common.i18n.I18N.getSystemInstance(  );
    }
    return systemI18n;
  }

  /**
 * Returns the ResourceBundle object, which will be loaded according to the Locale which is set during the server startup
 * @return - the customized ResourceBundle object
 */
    @Override
    public ADSResourceBundle getBundle() throws Exception
    {
        // The wrapped bundle comes from the common instance's default bundle. This object's own
        // state is never consulted.
        return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getBundle());
    }

  /**
 * Returns the customized ResourceBundle object, which will be loaded according to the user's locale and returns the customized ResourceBundle
 * @param userId - the user id
 * @return - the customized ResourceBundle object
 */
    @Override
    public ADSResourceBundle getBundle(Long userId) throws Exception
    {
        return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getBundle(userId));
    }

  /**
 *
 * @param request - the servlet request object
 * @return - the customized ResoruceBundle object
 */
    @Override
    public ADSResourceBundle getBundle(HttpServletRequest request) throws Exception
    {
        return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getBundle(request));
    }

  /**
 * Gets the Resource Bundle corresponding to the locale passed
 * @param locale
 * @return - the customized ResourceBundle object
 *
 */
    @Override
    public ADSResourceBundle getBundle(Locale locale) throws Exception
    {
        return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getBundle(locale));
    }

  /**
 * Returns the customized ResourceBundle object, which will be loaded according to the user's locale, this method used to return the client side resource bundle
 * based on property type and returns the customized ResourceBundle
 * @param request - the requested object
 * @param propType - the property type
 * @return - the customized ResourceBundle object
 */
    @Override
    public ADSResourceBundle getBundle(HttpServletRequest request, String propType) throws Exception
    {
        // The locale is resolved from the request here and then passed to the (Locale, String)
        // overload, so both entry points share one delegation path.
        return getBundle(I18NUtil.getLocale( request ), propType);
    }

  /**
 *
 * @param propType
 * @return- the customized ResourceBundle object
 */
    @Override
    public ADSResourceBundle getBundle(String propType) throws Exception
    {
        // With no locale given, the default locale from I18NUtil is used.
        return getBundle(I18NUtil.getDefaultLocale(), propType);
    }

  /**
 * Returns the custome ResourceBundle object, which will be loaded according to the passed locale,
 * this method used to return the client side resource bundle
 * @param locale
 * @param proptype
 * @return - the customized ResourceBundle object
 */
    @Override
    public ADSResourceBundle getBundle(Locale locale, String proptype) throws Exception
    {
        return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getBundle(locale , proptype));
    }

  /**
 * Gets the resource bundle for the basename and locale passed
 * @param baseName- the bundle name
 * @param locale- the locale
 * @return - the customized ResourceBundle object
 */
    @Override
    public ADSResourceBundle getBundle(String baseName, Locale locale) throws Exception
    {
        return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getBundle(baseName, locale));
    }

  /**
 * returns the customized resource bundle from the request object
 * @param baseName
 * @param request
 * @return- the customized ResourceBundle object
 */
    @Override
    public ADSResourceBundle getBundle(String baseName, HttpServletRequest request) throws Exception
    {
        // The request is reduced to its locale here instead of being passed through to the common
        // getBundle(String, HttpServletRequest).
        return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getBundle(baseName ,I18NUtil.getLocale( request )));
    }

  /**
 * Returns the system ResourceBundle object, loaded for the localized system locale
 * @return - the customized ResourceBundle object
 */

  @Override
  public ADSResourceBundle getSystemBundle() throws Exception
  {
    // Uses the common default system base name with the localized system locale. The caller's
    // locale plays no part.
    return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getSystemBundle(
                              com.calvodex.ads.fw.common.i18n.I18N.getInstance(   ).getDefaultSystemBaseName(),
                              I18NUtil.getLocalizedSystemLocale()));
  }

  /**
   * Same base name as getSystemBundle(), but the locale is taken from the request.
   */
  @Override
  public ADSResourceBundle getSystemBundle(HttpServletRequest request) throws Exception
  {
    return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getSystemBundle(
                              com.calvodex.ads.fw.common.i18n.I18N.getInstance(   ).getDefaultSystemBaseName(),
                              I18NUtil.getLocale(request)));
  }

  /**
 * Gets the system resource bundle for the basename and locale passed
 *
 * @param baseName- the bundle name
 * @param locale- the locale
 *
 * @return - the customized ResourceBundle object
 */

  @Override
  public ADSResourceBundle getSystemBundle(String baseName, Locale locale) throws Exception
  {
    return new ADSResourceBundle(com.calvodex.ads.fw.common.i18n.I18N.getInstance(  ).getSystemBundle(baseName, locale));
  }
}

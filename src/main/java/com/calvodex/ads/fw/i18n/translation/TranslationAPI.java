/*
 * Serves the translation editor's HTTP calls. Most methods read the request parameters as JSON
 * through JSONUtil, delegate to TranslationHandler or TranslationUtil, write a JSON reply with
 * CommonUtil.setResponseText and return null. Search results are cached per locale id and query
 * string in TranslationHandler.resultMapping, and the size of the last processed result is kept in
 * TranslationHandler.resultLength, where getInitValues reads it. Each successful edit or reset
 * sets the I18N_CLEAR_CACHE product parameter, and getInitValues reports it back as i18nCache. A
 * requested locale that has no resource bundle falls back to the default locale.
 */
package com.calvodex.ads.fw.i18n.translation;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationAPI {

  private static Logger out = Logger.getLogger( "ADSLogger" );

  /**
   * Daemon timer shared by the whole class, so it never keeps the JVM alive on its own;
   * getResources schedules CacheHandler on it only while TranslationHandler.isTimerDisabled is
   * true.
   */
  private static final Timer cacheTimer = new Timer( true );

  /**
   * Volatile so the double-checked locking in getInstance never lets another thread see a partly
   * constructed instance.
   */
  private static volatile TranslationAPI instance;

  /**
   * Private so that getInstance is the only way to obtain an object.
   */
  private TranslationAPI()
  {
    //Restrict from instantiating from other classes
  }

  public static TranslationAPI getInstance()
  {
    // Fast path without locking once the instance exists.
    if ( instance == null )
    {
      synchronized(  TranslationAPI.class )
      {
        // Checked again under the lock so two threads racing past the first check still create
        // only one instance.
        if ( instance == null )
        {
          instance = new TranslationAPI();
        }
      }
    }
    return instance;
  }

  /**
 * Gets the resources to show in JSP, the search result is written to the response
 * @param req - the Request Object
 * @param res - the Response Object
 *
 * @return - null
 * @throws Exception
 */

  public String getResources(HttpServletRequest req, HttpServletResponse res) throws Exception
  {
    // Both SEARCH_QUERY and LOCALE_ID must be present; getString and getLong throw JSONException
    // otherwise, and nothing is written to the response.
    JSONObject requestDetails = JSONUtil.convertRequestToJSON(  req );
    String searchQuery = requestDetails.getString( "SEARCH_QUERY" );
    Long localeId = requestDetails.getLong( "LOCALE_ID" );

    TranslationHandler th = TranslationHandler.getInstance(  );

    // The numeric locale id, not this resolved locale, stays the cache key, so results searched
    // under the fallback locale are stored under the id that was requested.
    Locale locale = I18NUtil.getLocale( localeId );
    JSONArray searchResult;
    JSONArray result = new JSONArray();

    // Without a handler the method returns without writing any response.
    if ( th == null )
    {
      return null;
    }
    else if ( !I18NUtil.isResourceBundleExist( locale ) )
    {
      locale = I18NUtil.getDefaultLocale();
    }

    if ( TranslationHandler.resultMapping.containsKey( localeId ) )
    {
      if ( TranslationHandler.resultMapping.get( localeId ).containsKey( searchQuery ) )
      {
        JSONObject cResult = TranslationHandler.resultMapping.get( localeId ).get( searchQuery );
        searchResult = th.processResult( cResult, requestDetails );
        result = TranslationUtil.getPagination( requestDetails , searchResult );
      }

      // The existing per-locale map receives the fresh search result under this query, replacing
      // any earlier entry for the same query.
      HashMap<String,JSONObject> resultCache = TranslationHandler.resultMapping.get( localeId );

      JSONObject cResult = th.search( locale , requestDetails );
      resultCache.put( searchQuery, cResult );
      searchResult = th.processResult( cResult, requestDetails );
      // Stored in a static field shared by all locales and queries; getInitValues reports it as
      // resultCount.
      TranslationHandler.resultLength = searchResult.length();
      // TranslationUtil.getPagination picks the page to return using the paging values in
      // requestDetails.
      result = TranslationUtil.getPagination( requestDetails , searchResult );
    }
    else
    {
      // First search for this locale id: a new query map holding the raw result is created and
      // registered under the id.
      JSONObject cResult = th.search( locale , requestDetails );
      HashMap<String,JSONObject> resultCache = new HashMap<String,JSONObject>();
      resultCache.put( searchQuery, cResult );
      TranslationHandler.resultMapping.put( localeId, resultCache );
      searchResult = th.processResult( cResult, requestDetails );
      TranslationHandler.resultLength = searchResult.length();
      result = TranslationUtil.getPagination( requestDetails , searchResult );

      // Starts the periodic CacheHandler when a locale's cache is first created; 180000 ms is
      // three minutes for both the first delay and the period, and clearing the flag stops later
      // new locales from scheduling it again.
      if ( TranslationHandler.isTimerDisabled )
      {
        cacheTimer.schedule( new CacheHandler(), 180000, 180000 );
        TranslationHandler.isTimerDisabled = false;
      }
    }
    // The reply is the paginated JSON array as text.
    CommonUtil.setResponseText( res, result.toString() );
    return null;
  }



  /**
 * Modifies the existing property file values
 *
 * @param Request    - the Request Object
 * @param Response    - the Response Object
 *
 * @throws Exception
 */

  public String modify(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    JSONObject obj = new JSONObject();
    JSONObject requestDetails = JSONUtil.convertRequestToJSON(  request );
    // The status message comes from the bundle for the requester's locale, not the locale being
    // edited.
    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    // The client tells success from failure by the key used: sSTATUS on success, eSTATUS on
    // failure.
    if(TranslationHandler.modifyProperty(requestDetails))
    {
      obj.put( "sSTATUS", rb.getString("ads.common.text.modify.success"));
      // Flags the product so getInitValues reports i18nCache as true.
      CommonUtil.setProductParamValue( CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true" );
    }
    else
    {
      obj.put( "eSTATUS", rb.getString("ads.common.text.modify.failure"));
    }
    CommonUtil.setResponseText( response, obj.toString() );
    return null;
  }

  /**
 * Modifies the property file by uploading the csv entries
 * @param Request    - the Request Object
 * @param Response    - the Response Object
 * @throws Exception
 */

  public String bulkModify(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    JSONObject obj = new JSONObject();
    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    // The whole request is passed to the handler rather than the parsed JSON, because the entries
    // arrive as an uploaded CSV file.
    if(TranslationHandler.bulkModifyPropertyFile( request ))
    {
      obj.put( "sSTATUS", rb.getString("ads.common.text.modify.success"));
      CommonUtil.setProductParamValue( CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true" );
    }
    else
    {
      obj.put( "eSTATUS", rb.getString("ads.common.text.modify.failure"));
    }
    CommonUtil.setResponseText( response, obj.toString() );
    return null;
  }


  /**
 * Removes the entry from customer property file
 * @param request    - the Request Object
 * @param response    - the Response Object
 *
 * @throws Exception
 */

  public String reset(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    JSONObject requestDetails = JSONUtil.convertRequestToJSON(  request );
    JSONObject obj = new JSONObject();
    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    // KEY, LOCALE_ID and PATH are all required; a missing one throws before the reset is tried.
    String key    = requestDetails.getString( "KEY" );
    Long localeId    = requestDetails.getLong( "LOCALE_ID" );
    String bPath = requestDetails.getString( "PATH" );

    if(TranslationHandler.reset(key,bPath,localeId))
    {
      obj.put( "sSTATUS", rb.getString("ads.common.text_remove.success_message") );
      CommonUtil.setProductParamValue( CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true" );
    }
    else
    {
      obj.put( "eSTATUS",rb.getString("ads.common.text_remove.error_message") );
    }
    CommonUtil.setResponseText( response, obj.toString() );
    return null;
  }

  /**
 * Removes the all the modified entries from Customer property file
 * @param request    - the Request Object
 * @param response    - the Response Object
 *
 * @throws Exception
 */

  public String resetAll(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    JSONObject requestDetails = JSONUtil.convertRequestToJSON(  request );
    JSONObject obj = new JSONObject();
    ADSResourceBundle rb = I18N.getInstance().getBundle(request);
    Long localeId = requestDetails.getLong( "LOCALE_ID" );
    // Passes null key and path where reset passes the request's KEY and PATH, so the reset is not
    // limited to a single entry.
    if(TranslationHandler.reset(null,null,localeId))
    {
      obj.put( "sSTATUS", rb.getString("ads.common.text_remove.success_message") );
      CommonUtil.setProductParamValue( CommonUtil.getProductId().toString(), "I18N_CLEAR_CACHE", "true" );
    }
    else
    {
      obj.put( "eSTATUS",rb.getString("ads.common.text_remove.error_message") );
    }
    CommonUtil.setResponseText( response, obj.toString() );
    return null;
  }
  /**
 * Writes the properties of the translation used to show in JSP to the response
 * @param Request - the Request Object
 * @param Response- the Response Object
 *
 * @return - null
 */

  public String getInitValues(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    JSONObject initialValues = new JSONObject();
    JSONObject requestDetails = JSONUtil.convertRequestToJSON(  request );
    int size = 0;
    int resultCount =0;
    Long localeId = requestDetails.getLong( "LOCALE_ID" );
    String searchQuery = requestDetails.getString( "SEARCH_QUERY" );

    Locale locale = I18NUtil.getLocale( localeId );
    if ( !I18NUtil.isResourceBundleExist( locale ) )
    {
      locale = I18NUtil.getDefaultLocale();
    }
    // The modified count uses the resolved, possibly default, locale.
    size = TranslationUtil.getModifiedCount( locale );

    // resultCount stays 0 unless this exact query is cached for this locale id; otherwise it is
    // the length stored by the most recent search of any locale or query.
    if(TranslationHandler.resultMapping.containsKey( localeId ))
    {
      if(TranslationHandler.resultMapping.get( localeId ).containsKey( searchQuery ))
      {
        resultCount = TranslationHandler.resultLength;
      }
    }

    try {
      initialValues.put("resultCount", resultCount);
      initialValues.put("modifiedCount", size);
      boolean cache = false;
      // Any non-null value of the parameter counts as set.
      if(CommonUtil.getProductParamValue( "I18N_CLEAR_CACHE" ) != null)
      {
        cache = true;
      }
      initialValues.put("i18nCache", cache);
    }
    catch( Exception ex ){
      out.log( Level.INFO,"Exception in TranslationAction.getInitValues():"+ex.getMessage() );
    }
    CommonUtil.setResponseText( response, initialValues.toString() );
    return null;

  }

  /**
 * Writes the list of modified key and values from CSV file to the response
 * @param request - the Request
 * @param response - the Response object
 * @return - null
 * @throws JSONException
 */

  public String getModifiedText(HttpServletRequest request, HttpServletResponse response) throws JSONException
  {
    JSONObject requestDetails = JSONUtil.convertRequestToJSON(  request );
    JSONArray modifiedValue = new JSONArray();
    Long localeId = requestDetails.getLong( "LOCALE_ID" );

    Locale locale = I18NUtil.getLocale( localeId );
    if ( !I18NUtil.isResourceBundleExist( locale ) )
    {
      locale = I18NUtil.getDefaultLocale();
    }
    try
    {
      // When loading fails, the empty array created above is written, so the reply is [].
      modifiedValue = TranslationUtil.loadCustomerExtResourceFile( locale );
    }
    catch ( Exception e )
    {
      out.log( Level.INFO,"Exception in TranslationAction.getModifiedText():"+e.getMessage() );
    }
    CommonUtil.setResponseText( response, modifiedValue.toString() );
    return null;
  }

  /**
 * Writes the parent value for the key to the response
 *
 * @param Request - the Request Object
 * @param Response- the Response Object
 * @return - null
 */

  public String getParentText(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    JSONObject requestDetails = JSONUtil.convertRequestToJSON(  request );
    JSONObject obj = new JSONObject();
    String key    = requestDetails.getString( "KEY" );
    Long localeId = requestDetails.getLong( "LOCALE_ID" );
    String bPath = requestDetails.getString( "PATH" );

    Locale locale = I18NUtil.getLocale( localeId );

    if ( !I18NUtil.isResourceBundleExist( locale ) )
    {
      locale = I18NUtil.getDefaultLocale();
    }
    String toBeReplaced = TranslationUtil.getParentValue(locale,key,bPath);

    // With no parent value the reply is an empty JSON object.
    if(toBeReplaced != null)
    {
      obj.put( "to_be_replaced",toBeReplaced );
    }

    CommonUtil.setResponseText( response, obj.toString() );
    return null;
  }


  /**
 * Writes the list of RightToLeft languages, the selected language and whether the note is enabled to the response
 * @param req
 * @param res
 * @return null
 * @throws Exception
 */
  public String getParams(HttpServletRequest req, HttpServletResponse res) throws Exception
  {
    boolean isNoteEnabled = true;
    // getSession creates a session when the request has none.
    HttpSession session = req.getSession();
    // Any stored value, including the false that disableNote stores, turns the note off, so it
    // shows only until disableNote is called in that session.
    if( session.getAttribute( "isNoteEnabled" ) != null)
    {
      isNoteEnabled = false;
    }

    JSONObject obj = new JSONObject();
    TranslationHandler th = TranslationHandler.getInstance();
    JSONArray rtlLanguage = th.getRTLLanguages();
    int selectedLanguage = TranslationUtil.getSelectedLanguage( req );

    obj.put("rtl", rtlLanguage);
    obj.put("SELECTED_LANGUAGE", selectedLanguage);
    obj.put("IS_NOTE_ENABLED", isNoteEnabled);

    CommonUtil.setResponseText( res, obj.toString() );
    return null;
  }

  /**
   * Only records the session attribute that getParams checks; no response body is written.
   */
  public String disableNote(HttpServletRequest request, HttpServletResponse response)
  {
    HttpSession session = request.getSession();
    session.setAttribute( "isNoteEnabled", false );
    return null;
  }
}

/*
 * Serves the product settings screen and its JSON calls through one shared singleton. unspecified
 * loads settings from ProductHandler, stores them as the request attribute PRODUCT_SETTINGS, adds
 * single sign-out and single console flags, and returns the view name. update saves through
 * ProductHandler, turns the returned STATUS key into a localized message attribute, then calls
 * unspecified so the page re-renders with fresh values. getProductSettings and updateSettings
 * write JSON text straight to the response and return null. Exceptions are printed and swallowed
 * in every method, so callers always get a view name or null.
 */
package com.calvodex.ads.fw.onpremise.productsettings;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSettingsAPI {

  /**
   * Only successful loads are logged here; failures go to standard error through printStackTrace.
   */
  private Logger logger = Logger.getLogger("ADSLogger");
  /**
   * The volatile field is what makes the double-checked locking in getInstance publish a fully
   * constructed instance.
   */
  private static volatile ProductSettingsAPI instance = null;

  private ProductSettingsAPI() {

  }

  /**
   * The first null check skips locking once the instance exists; the second, inside the lock,
   * keeps two threads that both saw null from each building one.
   */
  public static ProductSettingsAPI getInstance() {
    if (instance == null) {
      synchronized (ProductSettingsAPI.class) {
        if (instance == null) {
          instance = new ProductSettingsAPI();
        }
      }
    }
    return instance;
  }

  /**
   * The view name is returned even if loading fails; if getSettings throws, the attribute is never
   * set and the page gets no settings object.
   */
  public String unspecified(HttpServletRequest request, HttpServletResponse response) {
    String isSingleConsoleEnabled = null;
    JSONObject productSettings = null;
    try {
      productSettings = ProductHandler.getSettings(request);
      request.setAttribute("PRODUCT_SETTINGS", productSettings);
      // The single sign-out and single console values are added after the attribute is set; the
      // request holds the same object, so the page sees them.
      productSettings.put("ENABLE_SINGLE_SIGNOUT", String.valueOf(SSOutHandler.isSSOutEnabled()));
      // Any value other than a case-insensitive "true", null included, becomes "false", so the
      // flag is always one of those two strings.
      isSingleConsoleEnabled = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE")) ? "true" : "false";
      productSettings.put("ENABLE_SINGLE_CONSOLE", isSingleConsoleEnabled);
      logger.log(Level.INFO, "Product settings fetched from XML and DB successfully");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "productSettings";
  }

  /**
   * Only the success key goes to sSTATUS; every other key, known or not, goes to eSTATUS,
   * localized through the request's resource bundle.
   */
  public String update(HttpServletRequest request, HttpServletResponse response) {
    try {
      ADSResourceBundle rb = I18N.getInstance().getBundle(request);
      JSONObject result = ProductHandler.updateSettings(request);
      String status = result.optString("STATUS", null);
      // If STATUS were missing, status would be null and throw here; the catch below still lets
      // the page re-render.
      if (status.equalsIgnoreCase("ads.admin.product_settings.successful_updated")) {
        request.setAttribute("sSTATUS", rb.getString(status));
      } else if (status.equalsIgnoreCase("ads.admin.product_settings.connection.select_protocol.http_used")) {
        request.setAttribute("eSTATUS", rb.getString(status));
      } else if (status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_and_single_console_not_updated")) {
        request.setAttribute("eSTATUS", rb.getString(status));
      } else if (status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_not_updated")) {
        request.setAttribute("eSTATUS", rb.getString(status));
      } else if (status.equalsIgnoreCase("ads.admin.product_settings.single_console_not_updated")) {
        request.setAttribute("eSTATUS", rb.getString(status));
      } else {
        request.setAttribute("eSTATUS", rb.getString(status));
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reloads settings for the view after an update, even when the update failed.
    return unspecified(request, response);
  }

  /**
   * Unlike unspecified, this writes the settings as JSON text to the response and renders no view,
   * and it also adds the single sign-on flags.
   */
  public String getProductSettings(HttpServletRequest request, HttpServletResponse response) {
    String isSingleConsoleEnabled =null;
    String isCustomSSOEnabled=null;
    boolean showSingleSignOn=false;
    try {
      JSONObject productSettings = ProductHandler.getSettings(request);
      productSettings.put("ENABLE_SINGLE_SIGNOUT", String.valueOf(SSOutHandler.isSSOutEnabled()));
      isSingleConsoleEnabled = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("SINGLE_CONSOLE")) ? "true" : "false";
      productSettings.put("ENABLE_SINGLE_CONSOLE", isSingleConsoleEnabled);
      isCustomSSOEnabled = "true".equalsIgnoreCase(CommonUtil.getCentralizedSettings("CUSTOM_SSO")) ? "true" : "false";
      productSettings.put("ENABLE_SINGLE_SIGNON", isCustomSSOEnabled);
      // This flag is stored as a boolean while the other three are the strings "true" or "false";
      // a missing product parameter gives false.
      showSingleSignOn = CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON") != null && CommonUtil.getProductParamValue("SHOW_SINGLE_SIGNON").equalsIgnoreCase("true");
      productSettings.put("SHOW_SINGLE_SIGNON", showSingleSignOn);
      CommonUtil.setResponseText(response, productSettings.toString());
      logger.log(Level.INFO, "Product settings fetched from XML and DB successfully");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Writes a JSON object with one status key plus SYNC_STATUS when that array is non-empty; for
   * example, the single console sync failure key with one sync entry yields SYNC_STATUS with that
   * entry and wSTATUS set to the key.
   */
  public String updateSettings(HttpServletRequest request, HttpServletResponse response) throws JSONException{
    JSONObject responseStatus = new JSONObject();
    try {
      JSONObject result = ProductHandler.updateSettings(request);
      String status = result.optString("STATUS", null);
      // Sync failures are reported alongside the status key and do not replace it.
      JSONArray syncResult = result.has("SYNC_STATUS") ? result.getJSONArray("SYNC_STATUS") : new JSONArray();
      if (syncResult.length() > 0) {
        responseStatus.put("SYNC_STATUS", syncResult);
      }
      // Unlike update, keys are returned unlocalized, leaving translation to the client.
      if (status.equalsIgnoreCase("ads.admin.product_settings.successful_updated")) {
        responseStatus.put("sSTATUS", status);
      } else if (status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_and_single_console_sync_failure")) {
        responseStatus.put("wSTATUS", status);
      } else if (status.equalsIgnoreCase("ads.admin.product_settings.single_sign_out_sync_failure")) {
        responseStatus.put("wSTATUS", status);
      } else if (status.equalsIgnoreCase("ads.admin.product_settings.single_console_sync_failure")) {
        responseStatus.put("wSTATUS", status);
      } else if (status.equals("ads.admin.product_settings.connection.incorrect_keystore_password")) {
        responseStatus.put("eSTATUS", status);
      } else {
        responseStatus.put("eSTATUS", status);
      }
    } catch (Exception e) {
      // Any exception is reported as a generic failure, but the response is still written.
      responseStatus.put("eSTATUS", "Failed to save the settings");
      e.printStackTrace();
    }
    // Kept outside the try so the client gets a response body on both success and failure.
    CommonUtil.setResponseText(response, responseStatus.toString());
    return null;
  }
}

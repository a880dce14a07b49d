/*
 * Builds one JSON response object per instance. The constructor seeds it with the SUCCESS status,
 * the setters and addKeyPair add or replace top-level keys, and getResponse serializes it.
 * STATUS_CODE, STATUS_MSG and TB_SHOOTING_LINK come from a BaseStatusCode, and resolveStatusMsg
 * can later swap the message key for localized text. Before serializing, long values may be turned
 * into strings, depending on a service property that is read once into a static cache.
 */
package com.calvodex.ads.fw.common.response;

import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBuilder {

  private static final Logger LOGGER = Logger
      .getLogger(ResponseBuilder.class.getName());

  /**
   * Null until the first call to stringifyResponseLargeNumerics, then shared by every builder in
   * the JVM.
   */
  private static Boolean stringifyResponseLargeNumerics = null;

  private JSONObject result = new JSONObject();

  public ResponseBuilder() {
    // Assume the response to be success.
    setStatus(BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.SUCCESS));
  }

  public static boolean stringifyResponseLargeNumerics() {
    // The property is read only on the first call; later changes to it are not seen. A missing
    // property defaults to "false".
    if (stringifyResponseLargeNumerics == null) {
      stringifyResponseLargeNumerics = Boolean
          .parseBoolean(ObjectFactory.getServiceProperty(
              "ads.response.stringify_large_numerics", "false"));
    }
    return stringifyResponseLargeNumerics;
  }

  /**
   * Also drops the status keys, so after reset isSuccess returns false until setStatus is called
   * again.
   */
  public void reset() {
    result = new JSONObject();
  }

  public void setCustomResponse(JSONObject response)
      throws JSONException {
    // Copy the current status entries into the custom response instead of
    // nesting the custom response inside the result.
    Iterator<String> keys = result.keys();
    // Status keys from result overwrite keys of the same name in response. The caller's object
    // then becomes result, so later builder calls change that object.
    while (keys.hasNext()) {
      String key = keys.next();
      response.put(key, result.get(key));
    }
    result = response;
  }

  public void setResponse(Object response)
      throws JSONException {
    result.put("response", response);
  }

  public void setTotalCount(Long count)
      throws JSONException {
    result.put("totalCount", count);
  }

  public void setCustomTotalCount(Long count)
      throws JSONException {
    result.put("custom_totalCount", count);
  }

  /**
   * STATUS_MSG receives the display text key rather than the text; resolveStatusMsg localizes it.
   * Errors are only logged, so a null status changes nothing, because getStatusCode fails before
   * the first put.
   */
  public void setStatus(BaseStatusCode status) {
    try {
      result.put("STATUS_CODE", status.getStatusCode());
      result.put("STATUS_MSG", status.getDisplayTextKey());
      result.put("TB_SHOOTING_LINK", status.getTbShootingLink());

    } catch (JSONException exp) {
      LOGGER.log(Level.SEVERE, "JSON Exception while setting status", exp);
    } catch (Exception exp) {
      LOGGER.log(Level.SEVERE, "Exception while setting status", exp);
    }

  }

  /**
   * Stored under CUSTOM_STATUS without touching STATUS_CODE, so isSuccess still reflects the last
   * BaseStatusCode that was set.
   */
  public void setStatus(JSONObject status) {
    try {
      result.put("CUSTOM_STATUS", status);
    } catch (JSONException exp) {
      LOGGER.log(Level.SEVERE, "JSON Exception while setting status", exp);
    } catch (Exception exp) {
      LOGGER.log(Level.SEVERE, "Exception while setting status", exp);
    }

  }

  /**
   * Unlike setStatus, this stores literal text, so a later resolveStatusMsg would look that text
   * up as a bundle key.
   */
  public void setCustomStatusMsg(String msg)
      throws JSONException {
    if (msg == null) {
      result.put("STATUS_MSG", BaseStatusCode.getBaseStatusCode(
          PredefinedStatusCodes.UNDEFINED).getDisplayText());
    } else {
      result.put("STATUS_MSG", msg);
    }
  }

  /**
   * Sets the status message without throwing; a null message falls back to
   * the text of the undefined status.
   * @param msg
   */
  public void safeSetCustomStatusMsg(String msg) {
    JSONUtil.safePut(result, "STATUS_MSG", msg != null ? msg : BaseStatusCode
        .getBaseStatusCode(PredefinedStatusCodes.UNDEFINED).getDisplayText());
  }

  /**
   * Replaces the status message key with its I18N text for the given locale.
   * @param locale
   * @return this builder
   */
  public ResponseBuilder resolveStatusMsg(Locale locale) {
    try {
      // isNull skips a missing or JSON null message. If the lookup throws, the exception is logged
      // and the previous message stays, because the put never runs.
      if (!result.isNull("STATUS_MSG")) {
        result.put("STATUS_MSG", I18N.getInstance().getBundle(locale)
            .getString(result.optString("STATUS_MSG", null)));
      }
    } catch (Exception exp) {
      LOGGER.log(Level.SEVERE, "Exception while resolving Status Message", exp);
    }
    return this;
  }

  public String getResponse() {
    return getResponse(stringifyResponseLargeNumerics());
  }

  /**
   * With the flag set, StringUtil.convertLongToString is applied to result before serializing; the
   * no-argument overload passes the cached property value.
   */
  public String getResponse(boolean stringifyResponseLargeNumerics) {
    if (stringifyResponseLargeNumerics) {
      StringUtil.convertLongToString(result);
    }
    return result.toString();
  }

  public JSONObject getResponseJson() {
    return result;
  }

  /**
   * isNull is true both for a missing key and for a key holding JSONObject.NULL, so both cases
   * report false here.
   */
  public boolean hasKey(String key) {
    return !result.isNull(key);
  }

  public void appendValue(String key, JSONArray value)
      throws JSONException {
    // For example, a key holding [1,2] and a value of [3] gives [1,2,3]. If the existing value is
    // not an array, getJSONArray throws JSONException and nothing is appended. For a new key, the
    // value array itself is stored.
    if (result.has(key)) {
      int len = value.length();
      JSONArray existing = result.getJSONArray(key);
      for (int index = 0; index < len; index++) {
        existing.put(value.get(index));
      }
    } else {
      result.put(key, value);
    }
  }

  public void addKeyPair(String key, Object value)
      throws JSONException {
    result.put(key, value);
  }

  public void addKeyPair(String key, ArrayList<?> arrayList)
      throws JSONException {
    // An empty list adds nothing and keeps any earlier value under the key. A null list throws
    // NullPointerException at size(). This overload is chosen only when the argument's static type
    // is ArrayList.
    if (arrayList.size() > 0) {
      result.put(key, new JSONArray((Collection) arrayList));
    }
  }

  public void safeAddKeyPair(String key, Object value) {
    JSONUtil.safePut(result, key, value);
  }

  public boolean isSuccess() {
    // optString turns the stored int 0 into "0"; a missing STATUS_CODE gives an empty string and
    // counts as failure.
    return "0".equals(result.optString("STATUS_CODE"));
  }

  @Override
  public String toString() {
    // Use default configuration while invoking toString();
    return getResponse();
  }

}

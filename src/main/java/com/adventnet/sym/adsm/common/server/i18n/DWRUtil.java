/*
 * Turns message keys with comma-separated or array arguments into localized strings for script
 * callers. Each method parses or receives a locale and HTML-encodes the key and arguments. It then
 * fetches a per-locale JsMessage from the ResourceBundleMgr singleton and asks it for the
 * formatted text. The single-key methods fall back to the encoded key when no message exists,
 * while the JSON batch method writes each result back into the input object.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DWRUtil {
 
     /**
     * Used for passing messageString and arg0, arg1,.... refer messages key's
     *
     */
    public static String getMessageStringArray(String key, String[] values,
            String userLocale) {
        //code to check multilingual
        String message = key;
        Locale locale = null;

        // Splits a tag such as "en_US" into language and country. "en", or a longer tag like
        // "en_US_x", uses only the first part and gives Locale("en"). A null userLocale throws
        // here.
        String loc[] = userLocale.split("_");
        System.out.println("String=" + values + "\n loc=" + loc);

        if (loc.length == 2) {
            locale = new Locale(loc[0], loc[1]);

        } else {
            locale = new Locale(loc[0]);
        }
        // The key and every argument are HTML-encoded before lookup, so the properties key must
        // match the encoded form, and markup in arguments comes back escaped. The caller's values
        // array is changed in place.
        key = ADMPEncoder.encodeHTML(key);
        if(values != null) {
        for (int i = 0; i < values.length; i++) {
            values[i] = ADMPEncoder.encodeHTML(values[i]);
        }
        }
        // getJsMessage takes its locale from the current thread, or from the server locale, not
        // from this argument; see ResourceBundleMgr.
        JsMessage jsMessage = ResourceBundleMgr.getInstance().getJsMessage(locale);
        message = jsMessage.getValue(key, values);
        // A missing key yields null, so the encoded key itself is returned as the visible text.
        if (message == null) {
            message = key;
        }

        return message;
    }

    public static String getMessageString(String key, String paramString, String userLocale) {
        Object[] params = null;
        String message = key;
        Locale locale = null;

        String loc[] = userLocale.split("_");
        if (loc.length == 2) {
            locale = new Locale(loc[0], loc[1]);

        } else {
            locale = new Locale(loc[0]);
        }

        // An empty string means no arguments, and getValue then returns the stored text without
        // MessageFormat processing. A null paramString throws here.
        if (paramString.equals("")) {
            params = null;
        } else {
           // Encoding happens before splitting, so "a,b" becomes params {"a","b"}, which fill {0}
           // and {1}. An argument that contains a comma cannot be passed as one value.
           paramString = ADMPEncoder.encodeHTML(paramString);
           params = paramString.split(",");
        }

           key = ADMPEncoder.encodeHTML(key);
        JsMessage jsMessage = ResourceBundleMgr.getInstance().getJsMessage(locale);
        message = jsMessage.getValue(key, params);
        if (message == null) {
            message = key;
        }
        return message;
    }

    /**
     * Expects {"arrayObject":[{"key":..,"params":..}]}, adds a "value" field to each element and
     * returns the whole object as text. A failure is only printed: the result is "{}" if parsing
     * failed, or otherwise the object filled up to the failing element.
     */
    public static String getMessageArrayObj(String objectStr, String userLocale) {
        JSONObject jsonObj = new JSONObject();
        try {
            Locale locale = null;
            String loc[] = userLocale.split("_");
            if (loc.length == 2) {
                locale = new Locale(loc[0], loc[1]);

            } else {
                locale = new Locale(loc[0]);
            }
            JsMessage jsMessage = ResourceBundleMgr.getInstance().getJsMessage(locale);
            jsonObj = new JSONObject(objectStr);

            JSONArray messageArr = jsonObj.getJSONArray("arrayObject");
            for (int i = 0; i < messageArr.length(); i++) {
                JSONObject singleKeyJsonObj = messageArr.getJSONObject(i);
                String key = singleKeyJsonObj.getString("key");
                String paramsStr = singleKeyJsonObj.getString("params");
                Object[] paramsObj = null;
                if (!paramsStr.equals("")) {
                   paramsStr = ADMPEncoder.encodeHTML(paramsStr);
                   paramsObj = paramsStr.split(",");
                }
                key = ADMPEncoder.encodeHTML(key);
                String value = jsMessage.getValue(key, paramsObj);
                // No fallback to the key is applied here, unlike the single-key methods.
                singleKeyJsonObj.put("value", value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }


	/**
	 * Behaves like the String-locale overload but takes a Locale directly, so there is no tag
	 * parsing.
	 */
	public static String getMessageString(String key, String paramString, Locale userLocale) {
        Object[] params = null;
        String message = key;

        if (paramString.equals("")) {
            params = null;
        } else {
           paramString = ADMPEncoder.encodeHTML(paramString);
           params = paramString.split(",");
        }

           key = ADMPEncoder.encodeHTML(key);
        JsMessage jsMessage = ResourceBundleMgr.getInstance().getJsMessage(userLocale);
        message = jsMessage.getValue(key, params);
        if (message == null) {
            message = key;
        }
        return message;
    }

}

package com.calvodex.ads.fw.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.webclient.util.URLUtil;
import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;
import com.calvodex.ads.fw.common.util.StringUtil;

public class StrUtil {
    
    public static JSONObject parseUserCredential(String domainName,String loginName)
    {
        JSONObject loginDetails = new JSONObject();
        try
        {
            int backSlashindex = loginName.indexOf("\\");
            int atIndex = loginName.indexOf("@");
            if(backSlashindex != -1){
                domainName = loginName.substring(0, backSlashindex);
                loginName = loginName.substring(backSlashindex+1);
            }
            else if(atIndex != -1){
                domainName = loginName.substring(atIndex+1);
                loginName  = loginName.substring(0,atIndex);
            }
            loginDetails.put("domainName", domainName);
            loginDetails.put("loginName", loginName);
        }
        catch (Exception e)
        {
            // A null loginName throws here and an empty JSON object is returned.
            e.printStackTrace();
        }
        return loginDetails;
    }

    /** The value as the javascript encodeURIComponent gives it (UTF-8). */
    public static String encodeURIComponent(String data)
    {
        return URLUtil.encodeURIComponent(data);
    }

    /**
     * The value URL-encoded in UTF-8: as javascript encodeURIComponent when jsCompatible is true
     * (space as %20, ! ( ) ~ kept), else as form encoding (space as +).
     */
    public static String encodeURIComponent(String data, boolean jsCompatible)
    {
        if (jsCompatible || data == null) {
            return encodeURIComponent(data);
        }
        try {
            return java.net.URLEncoder.encode(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String decodeURIComponent(String data)
    {
        return StringUtil.decodeURIComponent(data);
    }

    /** True for null, "" and whitespace only. */
    public static boolean isEmpty(String str)
    {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNullOrEmpty(String str)
    {
        return StringUtil.isNullOrEmpty(str);
    }

    /** True when the value is not null and has at least one character. */
    public static boolean hasLength(String str)
    {
        return str != null && str.length() > 0;
    }

    /** First value of an attribute read from the directory, or the value itself; null when absent. */
    public static String getString(Map props, String key)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.getString(props, key);
    }

    public static String[] getStringArray(Collection values)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.getStringArray(values);
    }

    public static String[] getStringArray(JSONArray values)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.getStringArray(values);
    }

    public static Long[] getLongArray(Collection values)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.getLongArray(values);
    }

    public static Long[] getLongArray(JSONArray values)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.getLongArray(values);
    }

    public static String decryptString(String encrypted)
    {
        return StringUtil.decryptString(encrypted);
    }

    public static String ldapEscape(String value)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.ldapEscape(value);
    }

    public static String queryEscape(String str)
    {
        return StringUtil.queryEscape(str);
    }

    public static String htmlEscape(String str)
    {
        return StringUtil.htmlEscape(str);
    }

    /** Backslash, quotes and line breaks escaped, for a value written into a script string. */
    public static String scriptEscapeUtil(String str)
    {
        return EscapeUtil.scriptEscape(str);
    }

    /** The value made safe as the replacement text of String.replaceAll ($ and \ taken literally). */
    public static String escapeSplChars(String str)
    {
        return str == null ? "" : Matcher.quoteReplacement(str);
    }

    public static boolean isValidEmailID(String email)
    {
        return email != null && StringUtil.isValidEmail(email);
    }

    /**
     * The value of one attribute of a distinguished name such as "CN=x, OU=y, O=z": for key "OU="
     * it gives "y". Only a key at the start or after a comma counts; null when the key is absent.
     */
    public static String getSubString(String source, String key)
    {
        if (source == null || key == null) {
            return null;
        }
        String[] parts = source.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.regionMatches(true, 0, key, 0, key.length())) {
                return trimmed.substring(key.length()).trim();
            }
        }
        return null;
    }

    /** Comma separated values, trimmed, in their order, without duplicates. */
    public static Set<String> commaDelimitedListToSet(String str)
    {
        Set<String> set = new LinkedHashSet<String>();
        for (String value : delimitedListToStringArray(str, ",")) {
            set.add(value.trim());
        }
        return set;
    }

    /** The value split at each delimiter (the delimiter taken literally); empty array for null. */
    public static String[] delimitedListToStringArray(String str, String delimiter)
    {
        if (str == null) {
            return new String[0];
        }
        if (delimiter == null || delimiter.length() == 0) {
            return new String[]{str};
        }
        List<String> result = new ArrayList<String>();
        int pos = 0;
        int delPos;
        while ((delPos = str.indexOf(delimiter, pos)) != -1) {
            result.add(str.substring(pos, delPos));
            pos = delPos + delimiter.length();
        }
        if (str.length() > 0 && pos <= str.length()) {
            result.add(str.substring(pos));
        }
        return result.toArray(new String[result.size()]);
    }

    public static String getFormatedNumber(String number, String provider)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.getFormatedNumber(number, provider);
    }

    public static String stringToHex(String value)
    {
        return com.adventnet.sym.adsm.common.server.util.StrUtil.stringToHex(value);
    }

    public static String generateUniqueCode(int len)
    {
        return StringUtil.generateUniqueCode(len);
    }

    public static String generateUniqueCode(int len, String chars, BouncyCastleAdapter.SecureRandomDRBGType drbgType) throws Exception
    {
        return StringUtil.generateUniqueCode(len, chars, drbgType);
    }

}

package com.calvodex.rmp.util;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Masks values that should not appear in clear in the logs (addresses, host names, mail
 * addresses, paths, secrets).
 */
public final class DataMaskUtil {

    /** The kinds of value maskData(String, int) knows; the int is the ordinal. */
    public enum MaskObjectTypes {
        DEFAULT, IP, EMAIL, HOST, PATH, PASSWORD
    }

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private DataMaskUtil() {
    }

    /**
     * Masks the value as the given MaskObjectTypes ordinal. An unknown type is masked as DEFAULT.
     * null stays null.
     */
    public static String maskData(String value, int type) {
        if (value == null) {
            return null;
        }
        // Callers pass ordinals, so reordering MaskObjectTypes changes what they mask.
        MaskObjectTypes kind = type >= 0 && type < MaskObjectTypes.values().length ? MaskObjectTypes.values()[type] : MaskObjectTypes.DEFAULT;
        switch (kind) {
            case IP:
                return maskIp(value);
            case EMAIL:
                return maskEmail(value);
            case HOST:
                return maskHost(value);
            case PATH:
                return maskPath(value);
            case PASSWORD:
                // Any non-empty secret becomes eight stars, so its length is not shown.
                return value.isEmpty() ? value : "********";
            default:
                return maskMiddle(value);
        }
    }

    /**
     * A copy of the array with the sensitive values of its objects masked; see
     * maskData(JSONObject). The array itself is not changed. null gives null.
     */
    public static JSONArray maskData(JSONArray array) {
        if (array == null) {
            return null;
        }
        // Top-level values have no key, so among them only plain IPv4 strings are masked.
        return maskArray(null, array);
    }

    /** A masked copy of the array, whose values are masked as values of the key given. */
    private static JSONArray maskArray(String key, JSONArray array) {
        JSONArray masked = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            // Each element is masked as a value of the array's key; values that are not strings,
            // objects or arrays are kept unchanged.
            masked.put(maskValue(key, array.opt(i)));
        }
        return masked;
    }

    /**
     * A copy of the object in which the values of keys that name an address, host, mail, path,
     * user or secret are masked, nested objects and arrays included. The object itself is not
     * changed. null gives null.
     */
    public static JSONObject maskData(JSONObject object) {
        if (object == null) {
            return null;
        }
        JSONObject masked = new JSONObject();
        for (String key : object.keySet()) {
            masked.put(key, maskValue(key, object.opt(key)));
        }
        return masked;
    }

    private static Object maskValue(String key, Object value) {
        if (value instanceof JSONObject) {
            return maskData((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return maskArray(key, (JSONArray) value);
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        // A value with no key is never looked up by name.
        MaskObjectTypes kind = key == null ? null : typeForKey(key);
        if (kind == null) {
            // Values under other keys are left alone unless they are plain IPv4 addresses.
            return IPV4.matcher(text).matches() ? maskIp(text) : text;
        }
        return maskData(text, kind.ordinal());
    }

    private static MaskObjectTypes typeForKey(String key) {
        String name = key.toUpperCase(Locale.ENGLISH);
        // Matches are substrings of the upper-cased key, and the first test that matches wins.
        // SERVER_IP is masked as IP, and MAIL_PASSWORD as PASSWORD.
        if (name.contains("PASSWORD") || name.contains("SECRET") || name.contains("TOKEN") || name.contains("KEY")) {
            return MaskObjectTypes.PASSWORD;
        }
        if (name.contains("MAIL")) {
            return MaskObjectTypes.EMAIL;
        }
        if (name.contains("IP") && !name.contains("DESCRIPTION")) {
            return MaskObjectTypes.IP;
        }
        if (name.contains("HOST") || name.contains("SERVER") || name.contains("MACHINE") || name.contains("URL")) {
            return MaskObjectTypes.HOST;
        }
        if (name.contains("PATH") || name.contains("LOCATION") || name.contains("DIRECTORY")) {
            return MaskObjectTypes.PATH;
        }
        // User names get the DEFAULT masking, first and last character kept.
        if (name.contains("USER")) {
            return MaskObjectTypes.DEFAULT;
        }
        return null;
    }

    /** 192.168.1.10 becomes 192.***.***.10; an IPv6 address keeps its first and last group. */
    private static String maskIp(String ip) {
        String separator = ip.contains(".") ? "." : ip.contains(":") ? ":" : null;
        if (separator == null) {
            return maskMiddle(ip);
        }
        // The limit -1 keeps empty parts, so "::1" splits into "", "" and "1" and comes back as
        // "::1".
        String[] parts = ip.split(Pattern.quote(separator), -1);
        // With fewer than three parts, as in "a.b", there is no middle part to hide.
        if (parts.length < 3) {
            return maskMiddle(ip);
        }
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length - 1; i++) {
            sb.append(separator).append(parts[i].isEmpty() ? "" : "***");
        }
        return sb.append(separator).append(parts[parts.length - 1]).toString();
    }

    /** john.smith@example.com becomes jo********@ex*****.com. */
    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at < 0) {
            return maskMiddle(email);
        }
        String local = email.substring(0, at);
        String domain = email.substring(at + 1);
        int dot = domain.lastIndexOf('.');
        // dot > 0 also leaves a domain with no dot, or only a leading one, as the name with no
        // suffix.
        String domainName = dot > 0 ? domain.substring(0, dot) : domain;
        String suffix = dot > 0 ? domain.substring(dot) : "";
        // Parts of up to two characters are kept whole, e.g. "ab@cd" stays "ab@cd".
        return keepFirst(local, 2) + "@" + keepFirst(domainName, 2) + suffix;
    }

    /** server01.example.com becomes s******1.example.com: the first label is masked. */
    private static String maskHost(String host) {
        if (IPV4.matcher(host).matches()) {
            return maskIp(host);
        }
        // The scheme and its "://" are kept as they are.
        int schemeEnd = host.indexOf("://");
        String prefix = schemeEnd >= 0 ? host.substring(0, schemeEnd + 3) : "";
        String rest = schemeEnd >= 0 ? host.substring(schemeEnd + 3) : host;
        int end = rest.length();
        for (char c : new char[]{'.', ':', '/'}) {
            int index = rest.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        String first = rest.substring(0, end);
        if (IPV4.matcher(rest.split("[:/]")[0]).matches()) {
            String address = rest.split("[:/]")[0];
            return prefix + maskIp(address) + rest.substring(address.length());
        }
        return prefix + maskMiddle(first) + rest.substring(end);
    }

    /** Every directory name of the path but the last element is masked. */
    private static String maskPath(String path) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '/' || c == '\\') {
                String part = path.substring(start, i);
                // A drive part such as "C:" and the empty parts from a leading or doubled
                // separator are kept. For example, "C:\data\file.txt" becomes "C:\d**a\file.txt".
                sb.append(part.endsWith(":") || part.isEmpty() ? part : maskMiddle(part)).append(c);
                start = i + 1;
            }
        }
        return sb.append(path.substring(start)).toString();
    }

    /** Keeps the first and last character; values of up to two characters become "**". */
    private static String maskMiddle(String value) {
        // An empty value stays empty.
        if (value.length() <= 2) {
            return value.isEmpty() ? value : "**";
        }
        StringBuilder sb = new StringBuilder().append(value.charAt(0));
        for (int i = 1; i < value.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(value.charAt(value.length() - 1)).toString();
    }

    private static String keepFirst(String value, int count) {
        // A value no longer than count is returned unmasked.
        if (value.length() <= count) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.substring(0, count));
        for (int i = count; i < value.length(); i++) {
            sb.append('*');
        }
        return sb.toString();
    }
}

package com.adventnet.sym.adsm.common.server.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * String helpers of the server: distinguished names (container, name, canonical form), joining
 * and splitting lists, array conversion for criteria, macro replacement in notification texts and
 * HTML escaping.
 */
public class StrUtil {

    private static final Logger LOGGER = Logger.getLogger(StrUtil.class.getName());

    private static final String[] HTML_CHARS = {"&", "<", ">", "\"", "'"};
    private static final String[] HTML_ENTITIES = {"&amp;", "&lt;", "&gt;", "&quot;", "&#39;"};

    // ---------------------------------------------------------------- distinguished names

    /** RDNs of a DN from the leftmost (the object) to the rightmost; null or unparsable gives an empty list. */
    private static List<Rdn> getRdnsFromLeft(String distinguishedName) {
        List<Rdn> rdns = new ArrayList<Rdn>();
        if (distinguishedName == null || distinguishedName.trim().length() == 0) {
            return rdns;
        }
        try {
            List<Rdn> fromRight = new LdapName(distinguishedName).getRdns();
            for (int index = fromRight.size() - 1; index >= 0; index--) {
                rdns.add(fromRight.get(index));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Invalid distinguished name : " + distinguishedName);
        }
        return rdns;
    }

    /**
     * Container of an object: the DN without its first RDN, e.g. "OU=Sales,DC=corp,DC=com" for
     * "CN=john,OU=Sales,DC=corp,DC=com". Null or unparsable gives "".
     */
    public static String getContainerDNFromDN(String distinguishedName) {
        List<Rdn> rdns = getRdnsFromLeft(distinguishedName);
        StringBuilder containerDN = new StringBuilder();
        for (int index = 1; index < rdns.size(); index++) {
            if (containerDN.length() > 0) {
                containerDN.append(",");
            }
            containerDN.append(rdns.get(index).toString());
        }
        return containerDN.toString();
    }

    /** Value of the first RDN, e.g. "john" for "CN=john,OU=Sales,DC=corp,DC=com"; "" when there is none. */
    public static String getNameFromDN(String distinguishedName) {
        List<Rdn> rdns = getRdnsFromLeft(distinguishedName);
        if (rdns.isEmpty()) {
            return "";
        }
        return String.valueOf(rdns.get(0).getValue());
    }

    /** Name of the OU that holds the object: the value of the second RDN ("" when there is none). */
    public static String getOUNameFromDN(String distinguishedName) {
        List<Rdn> rdns = getRdnsFromLeft(distinguishedName);
        if (rdns.size() < 2) {
            return "";
        }
        return String.valueOf(rdns.get(1).getValue());
    }

    /** The domain part of a DN, its DC components, e.g. "DC=corp,DC=com". */
    public static String getDefaultNCFromDN(String distinguishedName) {
        StringBuilder namingContext = new StringBuilder();
        for (Rdn rdn : getRdnsFromLeft(distinguishedName)) {
            if ("DC".equalsIgnoreCase(rdn.getType())) {
                if (namingContext.length() > 0) {
                    namingContext.append(",");
                }
                namingContext.append(rdn.toString());
            }
        }
        return namingContext.toString();
    }

    /** DNS name of the domain of a DN, e.g. "corp.com" for "...,DC=corp,DC=com". */
    private static String getDomainDNSFromDN(List<Rdn> rdns) {
        StringBuilder dnsName = new StringBuilder();
        for (Rdn rdn : rdns) {
            if ("DC".equalsIgnoreCase(rdn.getType())) {
                if (dnsName.length() > 0) {
                    dnsName.append(".");
                }
                dnsName.append(rdn.getValue());
            }
        }
        return dnsName.toString();
    }

    /**
     * Canonical name of the container path, domain first: "corp.com/Sales/East" for
     * "CN=john,OU=East,OU=Sales,DC=corp,DC=com". The object's own name is left out.
     */
    public static String getContainerFlowFromDN(String distinguishedName) {
        return getCanonicalForm(getRdnsFromLeft(distinguishedName), false);
    }

    /** Canonical name of an object, e.g. "corp.com/Sales/East/john". */
    public static String getCanonicalFormDN(String distinguishedName) {
        return getCanonicalForm(getRdnsFromLeft(distinguishedName), true);
    }

    /** Canonical name of an object without its own name, e.g. "corp.com/Sales/East". */
    public static String getCanonicalFormDNWithoutName(String distinguishedName) {
        return getContainerFlowFromDN(distinguishedName);
    }

    private static String getCanonicalForm(List<Rdn> rdns, boolean withName) {
        StringBuilder canonical = new StringBuilder(getDomainDNSFromDN(rdns));
        int first = withName ? 0 : 1;
        for (int index = rdns.size() - 1; index >= first; index--) {
            Rdn rdn = rdns.get(index);
            if ("DC".equalsIgnoreCase(rdn.getType())) {
                continue;
            }
            canonical.append("/").append(rdn.getValue());
        }
        return canonical.toString();
    }

    /** Replaces the value of the first RDN by the new name, keeping its type and the container. */
    public static String updateFullNameToExistingDN(String distinguishedName, String fullName) {
        List<Rdn> rdns = getRdnsFromLeft(distinguishedName);
        if (rdns.isEmpty() || fullName == null) {
            return distinguishedName;
        }
        String newRdn = rdns.get(0).getType() + "=" + Rdn.escapeValue(fullName);
        String containerDN = getContainerDNFromDN(distinguishedName);
        return containerDN.length() > 0 ? newRdn + "," + containerDN : newRdn;
    }

    /** Site of a domain controller from its serverReferenceBL: "CN=DC1,CN=Servers,CN=Site,CN=Sites,..." gives "Site". */
    public static String getSiteNameFromServerReferenceBL(String serverReferenceBL) {
        List<Rdn> rdns = getRdnsFromLeft(serverReferenceBL);
        for (int index = 0; index + 1 < rdns.size(); index++) {
            if ("Servers".equalsIgnoreCase(String.valueOf(rdns.get(index).getValue()))) {
                return String.valueOf(rdns.get(index + 1).getValue());
            }
        }
        return rdns.size() > 2 ? String.valueOf(rdns.get(2).getValue()) : "";
    }

    /** True when the value parses as a DN with at least one "type=value" component. */
    public static boolean isValidDN(String value) {
        if (value == null || value.indexOf('=') < 0) {
            return false;
        }
        try {
            return new LdapName(value).size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the value is a DN that ends in the domain's DC components. */
    public static boolean isDistinguishedName(String value) {
        if (!isValidDN(value)) {
            return false;
        }
        List<Rdn> rdns = getRdnsFromLeft(value);
        return "DC".equalsIgnoreCase(rdns.get(rdns.size() - 1).getType());
    }

    /**
     * LDAP filter value of a GUID string "{xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}" (braces optional):
     * the escaped bytes in the order objectGUID stores them, the first three parts byte-reversed.
     */
    public static String getHexCodeForGuid(String objectGUID) {
        String guid = objectGUID.trim();
        if (guid.startsWith("{") && guid.endsWith("}")) {
            guid = guid.substring(1, guid.length() - 1);
        }
        String[] parts = guid.split("-");
        StringBuilder hexcode = new StringBuilder();
        for (int j = 0; j < parts.length; j++) {
            String part = parts[j];
            for (int i = 0; i + 1 < part.length(); i += 2) {
                if (j < parts.length - 2) {
                    hexcode.append("\\").append(part, part.length() - (i + 2), part.length() - i);
                } else {
                    hexcode.append("\\").append(part, i, i + 2);
                }
            }
        }
        return hexcode.toString();
    }

    // ---------------------------------------------------------------- values and lists

    /** First value of an attribute read from the directory (values are lists), or the value itself; null when absent. */
    public static String getString(Map props, String key) {
        if (props == null || key == null) {
            return null;
        }
        Object value = props.get(key);
        if (value instanceof List) {
            List values = (List) value;
            return values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
        }
        return value == null ? null : value.toString();
    }

    /** Values joined with ", ". */
    public static String getString(List list) {
        return join(list, ", ");
    }

    /** Values joined with ",". */
    public static String getString(String[] array) {
        return array == null ? "" : join(java.util.Arrays.asList(array), ",");
    }

    /** "" for null or JSON null, else the text of the value. */
    public static String getStringValueFromObject(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        return value.toString();
    }

    public static ArrayList getList(String[] array) {
        ArrayList list = new ArrayList();
        for (int index = 0; array != null && index < array.length; index++) {
            list.add(array[index]);
        }
        return list;
    }

    public static String[] getStringArray(Collection values) {
        String[] array = new String[values == null ? 0 : values.size()];
        int index = 0;
        if (values != null) {
            for (Object value : values) {
                array[index++] = value == null ? null : value.toString();
            }
        }
        return array;
    }

    public static String[] getStringArray(JSONArray values) {
        String[] array = new String[values == null ? 0 : values.length()];
        for (int index = 0; index < array.length; index++) {
            array[index] = values.isNull(index) ? null : values.get(index).toString();
        }
        return array;
    }

    /** The values of a JSON array as they are, JSON null as null. */
    public static Object[] getObjectArray(JSONArray values) {
        Object[] array = new Object[values == null ? 0 : values.length()];
        for (int index = 0; index < array.length; index++) {
            array[index] = values.isNull(index) ? null : values.get(index);
        }
        return array;
    }

    public static Long[] getLongArray(Collection values) {
        Long[] array = new Long[values == null ? 0 : values.size()];
        int index = 0;
        if (values != null) {
            for (Object value : values) {
                array[index++] = toLong(value);
            }
        }
        return array;
    }

    public static Long[] getLongArray(JSONArray values) {
        Long[] array = new Long[values == null ? 0 : values.length()];
        for (int index = 0; index < array.length; index++) {
            array[index] = toLong(values.get(index));
        }
        return array;
    }

    public static Long[] getLongArray(Object[] values) {
        Long[] array = new Long[values == null ? 0 : values.length];
        for (int index = 0; index < array.length; index++) {
            array[index] = toLong(values[index]);
        }
        return array;
    }

    /** Long values of a comma separated string, e.g. "1,2,3". */
    public static Long[] getLongArrayFromString(String values) {
        if (values == null || values.trim().length() == 0) {
            return new Long[0];
        }
        String[] parts = values.split(",");
        Long[] array = new Long[parts.length];
        for (int index = 0; index < parts.length; index++) {
            array[index] = Long.valueOf(parts[index].trim());
        }
        return array;
    }

    /** Long values of a list of numbers or numeric strings. */
    public static Long[] getLongArrayFromString(Collection values) {
        return getLongArray(values);
    }

    /** Long values of a JSON array whose entries are numbers or numeric strings. */
    public static Long[] getLongArrayFromString(JSONArray values) {
        return getLongArray(values);
    }

    public static int[] getIntArray(Collection values) {
        int[] array = new int[values == null ? 0 : values.size()];
        int index = 0;
        if (values != null) {
            for (Object value : values) {
                array[index++] = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            }
        }
        return array;
    }

    private static Long toLong(Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    private static String join(Collection values, String separator) {
        StringBuilder str = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (str.length() > 0) {
                    str.append(separator);
                }
                str.append(value);
            }
        }
        return str.toString();
    }

    /** Values joined with "; ". */
    public static String getSemicolonSepString(List list) {
        return join(list, "; ");
    }

    /** Values joined with ";" as the workflow input values store them. */
    public static String getSemicommaSepString(List list) {
        return join(list, ";");
    }

    /** Values joined with ", " (a space after each comma). */
    public static String getStringWithSpace(List list) {
        return join(list, ", ");
    }

    /** The ATTRIB_ID of each map joined with ";". */
    public static String getSemicolonSepAttribString(List<? extends Map> list) {
        StringBuilder str = new StringBuilder();
        if (list != null) {
            for (Map table : list) {
                if (str.length() > 0) {
                    str.append(";");
                }
                str.append(table.get("ATTRIB_ID"));
            }
        }
        return str.toString();
    }

    /** At most limit values joined with ","; "..." follows when some were left out. */
    public static String getStringFromList(List list, int limit) {
        if (list == null) {
            return "";
        }
        String str = join(list.subList(0, Math.min(limit, list.size())), ",");
        return list.size() > limit ? str + ",..." : str;
    }

    /** The given key of at most limit maps joined with ","; "..." follows when some were left out. */
    public static String getStringFromListProps(List<? extends Map> list, String key, int limit) {
        ArrayList values = new ArrayList();
        if (list != null) {
            for (Map props : list) {
                values.add(props.get(key));
            }
        }
        return getStringFromList(values, limit);
    }

    /** Display value of the output filters of a report: the given key of each filter, at most limit of them. */
    public static String getOutputFiltersDisplayValue(List<? extends Map> list, int limit, String key) {
        return getStringFromListProps(list, key, limit);
    }

    /** Values joined with ", ", each localized through the bundle where it is a key of it. */
    public static String getCommaSeperatedString(Collection values, ResourceBundle rb) {
        StringBuilder str = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (str.length() > 0) {
                    str.append(", ");
                }
                str.append(localize(value, rb));
            }
        }
        return str.toString();
    }

    public static String getCommaSeperatedString(Collection values) {
        return getCommaSeperatedString(values, null);
    }

    public static String getCommaSeperatedString(JSONArray values, ResourceBundle rb) {
        return getCommaSeperatedString(values == null ? null : values.toList(), rb);
    }

    public static String getCommaSeperatedString(String[] values, ResourceBundle rb) {
        return getCommaSeperatedString(values == null ? null : java.util.Arrays.asList(values), rb);
    }

    /** A comma separated string ("a,b") or a JSON array text ("[\"a\",\"b\"]") as a localized list. */
    public static String getCommaSeperatedString(String values, ResourceBundle rb) {
        if (values == null) {
            return "";
        }
        String trimmed = values.trim();
        if (trimmed.startsWith("[")) {
            return getCommaSeperatedString(new JSONArray(trimmed), rb);
        }
        return getCommaSeperatedString(java.util.Arrays.asList(trimmed.split(",")), rb);
    }

    /** As getCommaSeperatedString, each value HTML escaped. */
    public static String getCommaSeperatedHTMLEscStr(JSONArray values, ResourceBundle rb) {
        StringBuilder str = new StringBuilder();
        for (int index = 0; values != null && index < values.length(); index++) {
            if (str.length() > 0) {
                str.append(", ");
            }
            str.append(getHTMLEscaped(localize(values.get(index), rb)));
        }
        return str.toString();
    }

    private static String localize(Object value, ResourceBundle rb) {
        String str = String.valueOf(value);
        if (rb != null) {
            try {
                return rb.getString(str);
            } catch (Exception e) {
                // not a key of the bundle: shown as it is
            }
        }
        return str;
    }

    /** Index of the first entry equal to the value ignoring case, -1 when none is. */
    public static int getEqualIgnoreCaseIndex(List list, String value) {
        for (int index = 0; list != null && index < list.size(); index++) {
            Object entry = list.get(index);
            if (entry != null && entry.toString().equalsIgnoreCase(value)) {
                return index;
            }
        }
        return -1;
    }

    /** Case-insensitive contains; false when either is null. */
    public static boolean contains(String value, String searchText) {
        if (value == null || searchText == null) {
            return false;
        }
        return value.toLowerCase().contains(searchText.toLowerCase());
    }

    /** The string without its first and last character, e.g. a GUID without its braces. */
    public static String removeFirstAndLastChar(String value) {
        if (value == null || value.length() < 2) {
            return "";
        }
        return value.substring(1, value.length() - 1);
    }

    // ---------------------------------------------------------------- macros

    /**
     * Replaces each macro of the message by its value. The keys of the map are bundle keys whose
     * text is the macro as it stands in the message; a key that the bundle lacks is its own macro.
     */
    public static String replaceMacros(Map valueForMacros, String message, ResourceBundle rb) {
        return replaceMacros(valueForMacros, message, rb, false);
    }

    public static String replaceMacrosWithHTMLEscape(Map valueForMacros, String message, ResourceBundle rb) {
        return replaceMacros(valueForMacros, message, rb, true);
    }

    public static String replaceMacrosWithHTMLEscape(Map valueForMacros, String message, ResourceBundle rb, boolean isHTMLEscape) {
        return replaceMacros(valueForMacros, message, rb, isHTMLEscape);
    }

    private static String replaceMacros(Map valueForMacros, String message, ResourceBundle rb, boolean isHTMLEscape) {
        if (message == null || valueForMacros == null) {
            return message;
        }
        Iterator iterator = valueForMacros.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            String macro = localize(key, rb);
            if (macro.length() == 0 || !message.contains(macro)) {
                continue;
            }
            Object value = valueForMacros.get(key);
            String valueToReplace = value == null ? "-" : value.toString();
            if (isHTMLEscape) {
                valueToReplace = getHTMLEscaped(valueToReplace);
            }
            message = message.replace(macro, valueToReplace);
        }
        return message;
    }

    /** The value escaped for an LDAP search filter (RFC 4515): backslash, star, brackets and NUL. */
    public static String ldapEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /** Regex special characters escaped with a backslash, so that the text matches itself. */
    public static String escapeRegexChars(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(ch) >= 0) {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        return escaped.toString();
    }

    // ---------------------------------------------------------------- escaping and encoding

    public static String getHTMLEscaped(String value) {
        if (value == null) {
            return null;
        }
        String escaped = value;
        for (int index = 0; index < HTML_CHARS.length; index++) {
            escaped = escaped.replace(HTML_CHARS[index], HTML_ENTITIES[index]);
        }
        return escaped;
    }

    public static String getHTMLUnescaped(String value) {
        if (value == null) {
            return null;
        }
        String unescaped = value.replace("&#039;", "'").replace("&apos;", "'");
        for (int index = HTML_CHARS.length - 1; index >= 0; index--) {
            unescaped = unescaped.replace(HTML_ENTITIES[index], HTML_CHARS[index]);
        }
        return unescaped;
    }

    /** Plain text for the mobile app: line break tags become new lines, then entities are unescaped. */
    public static String getHTMLUnescapedForMobileWFInput(String value) {
        if (value == null) {
            return null;
        }
        String text = value.replaceAll("(?i)<br\\s*/?>", "\n").replace("&nbsp;", " ");
        return getHTMLUnescaped(text);
    }

    /** Characters outside ASCII written as \\uXXXX. */
    public static String unicodeEscape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch < 0x80) {
                escaped.append(ch);
            } else {
                escaped.append(String.format("\\u%04x", (int) ch));
            }
        }
        return escaped.toString();
    }

    /** Each UTF-16 unit as four hex digits, as SMS gateways take unicode messages. */
    public static String stringToHex(String value) {
        StringBuilder hex = new StringBuilder();
        if (value != null) {
            for (char ch : value.toCharArray()) {
                hex.append(String.format("%04X", (int) ch));
            }
        }
        return hex.toString();
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        return hex.toString();
    }

    /**
     * Mobile number as the SMS provider takes it: spaces, dashes, dots and brackets removed;
     * Clickatell takes the international number without "+" or "00" in front.
     */
    public static String getFormatedNumber(String number, String provider) {
        if (number == null) {
            return null;
        }
        String formatted = number.replaceAll("[\\s\\-().]", "");
        if ("Clickatell".equalsIgnoreCase(provider)) {
            if (formatted.startsWith("+")) {
                formatted = formatted.substring(1);
            } else if (formatted.startsWith("00")) {
                formatted = formatted.substring(2);
            }
        }
        return formatted;
    }

    /** Number of lines the text takes when wrapped at the given number of characters. */
    public static int getWrappedLineCount(String text, int columnWidth) {
        if (text == null || text.length() == 0) {
            return 1;
        }
        int width = Math.max(columnWidth, 1);
        int count = 0;
        for (String line : text.split("\r?\n", -1)) {
            count += Math.max(1, (line.length() + width - 1) / width);
        }
        return count;
    }
}

/*
 * Holds the rule methods that ValidationHandler calls by reflection; each public validate method
 * takes (value, params) and returns a boolean, reading thresholds such as minValue, maxSize or
 * regexPattern from params. Private helpers normalise loosely typed JSON values first: emptiness
 * checks, numeric parsing through BigDecimal, container sizes, date parsing into Instant, and IP
 * range parsing. Numeric comparisons go through toBigDecimal, so decimal strings and Number
 * instances compare by exact value.
 */
package com.calvodex.ads.fw.criteriabuilder.service.validationService;

import com.calvodex.ads.fw.common.util.SubnetUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValidationUtil {

    /**
     * Whitespace-only strings and JSONObject.NULL count as empty; numbers, booleans and any other
     * type are never empty.
     */
    private static boolean isEmpty(Object value) {

        if (value == null || value == JSONObject.NULL) return true;

        if (value instanceof String) {
            return StringUtils.isBlank((String) value);
        }

        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }

        if (value instanceof JSONObject) {
            return ((JSONObject) value).isEmpty();
        }

        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }

        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }

        return false;
    }

    private static boolean isNumber(Object value) {
        if (value == null) return false;
        try {
            // Parses the trimmed toString form, so " -0.5 " and "1e3" are numbers while "" and
            // "abc" are not.
            new BigDecimal(value.toString().trim());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    private static boolean isWholeNumber(Object value) {
        if (value == null) return false;

        try {
            BigDecimal bd = new BigDecimal(value.toString().trim());
            // Example: "5.00" strips to 5 with scale 0 and passes; "1e3" has scale -3 and passes;
            // "2.5" has scale 1 and fails.
            return bd.stripTrailingZeros().scale() <= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }

        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }

        // Going through toString keeps a Double such as 0.1 as exactly 0.1 instead of its binary
        // expansion.
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }

        if (value instanceof String) {
            return new BigDecimal(((String) value).trim());
        }

        // Types other than BigDecimal, Number and String throw IllegalArgumentException here.
        throw new IllegalArgumentException(
                "Unsupported type: " + value.getClass()
        );
    }
    public static int compareBigDecimal(Object a, Object b) {
        // compareTo ignores scale, so 2.0 and 2 compare as equal (0).
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    private static int getArraySize(Object value) {

        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }

        if (value instanceof JSONArray) {
            return ((JSONArray) value).length();
        }

        return -1; // not an array
    }

    public static boolean validateEmpty(Object value, JSONObject params) {
        return isEmpty(value);
    }

    public static boolean validateNotEmpty(Object value, JSONObject params) {
        return !isEmpty(value);
    }

    public static boolean validateWholeNumber(Object value, JSONObject params) {
        return isWholeNumber(value);
    }

    public static boolean validateNumber(Object value, JSONObject params) {
        return isNumber(value);
    }

    public static boolean validatePositiveNumber(Object value, JSONObject params) {
        // Zero passes because the check is >= 0: 0 is accepted, -0.1 is rejected.
        return validateNumber(value, params)
                && compareBigDecimal(value, BigDecimal.ZERO) >= 0;
    }

    public static boolean validateRange(Object value, JSONObject params) {

        // Only a JSONObject is accepted, so a range sent as JSON text fails here.
        if (isEmpty(value) || !(value instanceof JSONObject)) return false;
        JSONObject jsonValue = new JSONObject(String.valueOf(value));

        Object from = jsonValue.opt("from");
        Object to = jsonValue.opt("to");

        // A missing from or to is null from opt and fails validateNumber; equal ends pass, so from
        // 5 to 5 is true and from 6 to 5 is false.
        return validateNumber(from, params)
                && validateNumber(to, params)
                && compareBigDecimal(from, to) <= 0;
    }

    public static boolean validateMinValue(Object value, JSONObject params) {

        // params.get throws JSONException if minValue is absent.
        Object minValue = params.get("minValue");

        // The comparison is strict: value 10 with minValue 10 fails.
        return validateNumber(value, params)
                && validateNumber(minValue, params)
                && compareBigDecimal(value, minValue) > 0;
    }

    public static boolean validateMaxValue(Object value, JSONObject params) {

        Object maxValue = params.get("maxValue");

        // Also strict: value 10 with maxValue 10 fails.
        return validateNumber(value, params)
                && validateNumber(maxValue, params)
                && compareBigDecimal(value, maxValue) < 0;
    }

    public static boolean validateStringMinLength(Object value, JSONObject params) {

        int minLength = params.getInt("minLength");

        // A blank string fails even when minLength is 0; length counts UTF-16 chars.
        return value instanceof String
                && !isEmpty(value)
                && ((String) value).length() >= minLength;
    }

    public static boolean validateStringMaxLength(Object value, JSONObject params) {

        int maxLength = params.getInt("maxLength");

        // Blank strings fail here too, so this rule also implies not-empty.
        return value instanceof String
                && !isEmpty(value)
                && ((String) value).length() <= maxLength;
    }

    public static boolean validateArrayMinLength(Object value, JSONObject params) {

        int minSize = params.getInt("minSize");
        int size = getArraySize(value);

        // Non-container values give -1 and so fail, even when minSize is negative.
        return size >= 0 && size >= minSize;
    }

    public static boolean validateArrayMaxLength(Object value, JSONObject params) {

        int maxSize = params.getInt("maxSize");
        int size = getArraySize(value);

        return size >= 0 && size <= maxSize;
    }

    public static boolean validateRegex(Object value, JSONObject params) {

        String regex = params.getString("regexPattern");
        // The pattern is compiled on every call, and matches() needs the whole string to match, so
        // "ab" against "a" fails.
        Pattern pattern = Pattern.compile(regex);

        return value instanceof String
                && pattern.matcher((String) value).matches();
    }

    public static boolean validateAllowedValues(Object value, JSONObject params) {

        JSONArray allowedValues = params.getJSONArray("allowedValues");

        // toList turns the array into plain Java values and contains uses equals, so type matters:
        // Integer 1, Long 1 and "1" are different.
        return allowedValues != null
                && allowedValues.toList().contains(value);
    }

    public static boolean validateDate(Object value, JSONObject params) {
        return parseToInstant(value) != null;
    }

    public static boolean validatePastDate(Object value, JSONObject params) {
        Instant instant = parseToInstant(value);
        // The value is compared with the clock at call time; an instant equal to now fails.
        return instant != null && instant.isBefore(Instant.now());
    }

    /**
     * A Long is taken as epoch milliseconds, and other Number types return null. A digit-only
     * string is also epoch milliseconds, so "0" is the epoch. Any other string must be an ISO-8601
     * instant with a Z or offset. Every parse failure gives null.
     */
    private static Instant parseToInstant(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof Long) {
                return java.time.Instant.ofEpochMilli((Long) value);
            }
            if (!(value instanceof String)) return null;
            String str = ((String) value).trim();
            if (str.isEmpty()) return null;

            // Try epoch-millis string first
            try {
                return java.time.Instant.ofEpochMilli(Long.parseLong(str));
            } catch (NumberFormatException ignored) {
            }
            // Fall back to ISO-8601
            return java.time.Instant.parse(str);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean validateNotAllowedValues(Object value, JSONObject params) {

        JSONArray notAllowedValues = params.getJSONArray("notAllowedValues");

        // Passes whenever the value is not equal to any listed entry, with the same type-sensitive
        // equality as validateAllowedValues.
        return notAllowedValues == null
                || !notAllowedValues.toList().contains(value);
    }

    public static boolean validateIPRange(Object value, JSONObject params) {
        // An empty value passes, so this rule leaves presence checks to validateNotEmpty.
        if (isEmpty(value)) return true;

        JSONObject range = toIPRangeObject(value);
        if (range == null) return false;

        String from = range.optString("valueOne");
        String to = range.optString("valueTwo");

        if (from.isEmpty() || to.isEmpty()) return false;

        // Both ends must be the same family; an IPv4 start with an IPv6 end fails.
        return isSameFamilyIPRange(from, to);
    }

    public static boolean validateIPRangeOrder(Object value, JSONObject params) {
        JSONObject range = toIPRangeObject(value);
        // Anything unparseable, incomplete or mixed-family passes here, so this rule only judges
        // order and leaves format errors to validateIPRange.
        if (range == null) return true;

        String from = range.optString("valueOne");
        String to = range.optString("valueTwo");

        if (from.isEmpty() || to.isEmpty() || !isSameFamilyIPRange(from, to)) {
            return true;
        }

        BigInteger fromNumeric = SubnetUtils.convertIPToNumeric(from);
        BigInteger toNumeric = SubnetUtils.convertIPToNumeric(to);

        // Equal addresses pass; a null numeric form from SubnetUtils fails the rule.
        return fromNumeric != null
                && toNumeric != null
                && fromNumeric.compareTo(toNumeric) <= 0;
    }

    private static boolean isSameFamilyIPRange(String from, String to) {
        InetAddressValidator inetAddressValidator = InetAddressValidator.getInstance();

        return (inetAddressValidator.isValidInet4Address(from)
                && inetAddressValidator.isValidInet4Address(to))
                || (inetAddressValidator.isValidInet6Address(from)
                && inetAddressValidator.isValidInet6Address(to));
    }

    private static JSONObject toIPRangeObject(Object value) {
        // Accepts a JSONObject as is or JSON text; any other type, or text that is not a JSON
        // object, yields null.
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }

        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }
}

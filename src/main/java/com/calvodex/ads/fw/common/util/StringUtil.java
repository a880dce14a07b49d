/*
 * Static string helpers with no shared mutable state: escaping text for search criteria, SQL LIKE
 * patterns and SQL literals, HTML escaping and entity decoding, masking values for display, random
 * codes and random Base64 text, Base64 encoding, JSON rewriting of large longs, and format checks.
 * Several escapers build on escapeString, and the masking overloads funnel into the four-argument
 * maskString, which clamps the bounds and does the overlay. The code generators draw characters
 * from an alphabet using either a plain SecureRandom or a DRBG obtained through the
 * BouncyCastleAdapter.
 */
package com.calvodex.ads.fw.common.util;

import com.calvodex.ads.fw.common.adapter.BouncyCastleAdapter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtil {
	/**
	 * 2^53 - 1, the largest integer a JavaScript double stores exactly; convertLongToString turns
	 * longs above it into strings.
	 */
	public static final Long JS_MAX_SAFE_INTEGER = 9007199254740991L;
	private static final Logger LOGGER = Logger.getLogger(StringUtil.class.getName());
	private static final String ALPHA_NUMERIC_WITH_SPECIAL_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789=[]{}()!@$&*";
	/**
	 * Regex patterns, each matching one literal metacharacter, used with replaceAll in
	 * formatCriteriaValue(String, int).
	 */
	private static final String[] CRITERIA_ESCAPE_SEQUENCE = new String[] { "\\*", "\\[", "\\]", "\\+", "\\?", "\\(", "\\)", "\\$", "\\^", "\\{", "\\}" };

	/**
	 * Replacements run literally and in array order, and each occurrence gets a backslash in
	 * front; escaping "a b" with {" "} gives "a\ b".
	 */
	public static String escapeString(String sequence, String[] escapeChars) {
		for (String escapeChar : escapeChars) {
			sequence = sequence.replace(escapeChar, String.format("\\%s", escapeChar));
		}
		return sequence;
	}

	/**
	 * Multi-character operators such as "&&" are matched as whole pairs; a query like "a:b c"
	 * becomes "a\:b\ c".
	 */
	public static String escapeESCriteria(String query) {
		String[] sequences = new String[] { "&&", "||", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", "*", "?", ":", " " };
		return escapeString(query, sequences);
	}

	/**
	 * The input is read as a JSON array whose first element sets the byte count, and the byte
	 * array is decoded as UTF-8.
	 */
	public static String decryptString(String parameter) {
		if (parameter == null || parameter.isEmpty()) {
			return parameter;
		}
		try {
			JSONArray sArray = new JSONArray(parameter);
			byte[] barray = new byte[sArray.getInt(0)];
			try {
				int itr = 0;
				for (int index = 1; index < sArray.length(); index = index + itr) {
					barray[itr] = (byte) sArray.getInt(index);
					itr++;
				}
			} catch (Exception exp) {
				LOGGER.log(Level.SEVERE, "Exception while decrypting string :", exp);
			}
			return new String(barray, "UTF-8");
		} catch (Exception exp) {
			LOGGER.log(Level.SEVERE, "Exception while decrypting string :", exp);
			return parameter;
		}
	}

	public static String escapeSqlLikeQuery(String query) {
		// "[" is wrapped first so the brackets added for "%" and "_" are not wrapped again; "50%_"
		// becomes "50[%][_]".
		query = query.replaceAll("\\[", "[[]");
		query = query.replaceAll("%", "[%]");
		query = query.replaceAll("_", "[_]");
		return query;
	}

	public static boolean isNullOrEmpty(String str) {
		// Whitespace-only strings count as empty.
		return str == null || str.trim().length() == 0;
	}

	public static boolean hasHTMLTags(String text) {
		// Quoted sections may contain '>', so "<a title='x>y'>" counts as one tag; any "<...>"
		// span matches, including "a < b > c". The pattern is compiled on every call.
		String HTML_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";
		Pattern pattern = Pattern.compile(HTML_PATTERN);
		Matcher matcher = pattern.matcher(text);
		return matcher.find();
	}

	public static boolean isValidEmail(String email, String... regex) {
		// An optional first regex replaces the default; Pattern.matches requires the whole address
		// to match.
		String EMAIL_REGEX = regex.length > 0 ? regex[0] : "^(([^<>()\\[\\]\\\\.,;:\\s@\\\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\\\"]+)*)|(\\\".+\\\"))@(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,})$";
		return Pattern.matches(EMAIL_REGEX, email);
	}

	public static String htmlEscape(String str) {
		if (str != null) {
			String[] keys = { "&", ">", "<", "\"" };
			String[] vals = { "&amp;", "&gt;", "&lt;", "&quot;" };

			// "&" is handled first so the entities produced for the other characters are not
			// re-escaped into "&amp;gt;".
			for (int i = 0; i < keys.length; i++) {
				String s = keys[i];
				if (str.contains(s)) {
					str = str.replaceAll(s, vals[i]);
				}
			}
		}
		return str;
	}

	public static String formatCriteriaValue(String value) throws Exception {
		// escapeString is literal, so each entry below matches a backslash followed by the
		// character, and only those existing pairs gain another backslash.
		value = value.toLowerCase().trim();
		String[] escapeSequences = new String[] { "\\%", "\\*", "\\[", "\\]", "\\+", "\\?", "\\(", "\\)", "\\$", "\\^", "\\{", "\\}" };
		return escapeString(value, escapeSequences);
	}

	public static String formatCriteriaValue(String value, int queryCriteria) throws Exception {
		// For the listed criteria only, backslashes are doubled first so they stay distinct from
		// the backslashes added next; each metacharacter then gets one, so "a*b" becomes "a\*b".
		// Other criteria return the value untouched.
		if (12 == queryCriteria || 13 == queryCriteria || 2 == queryCriteria || 3 == queryCriteria || 10 == queryCriteria || 11 == queryCriteria) {
			value = value.replaceAll("\\\\", "\\\\\\\\");
			for (String escapeChar : CRITERIA_ESCAPE_SEQUENCE) {
				value = value.replaceAll(escapeChar, Matcher.quoteReplacement(escapeChar));
			}
		}
		return value;
	}

	public static String joinString(String delimiter, String... elements) {
		Objects.requireNonNull(delimiter);
		Objects.requireNonNull(elements);
		StringBuilder resultString = new StringBuilder();
		// An empty first element is skipped but its delimiter is still written, so (",", "", "b")
		// gives ",b".
		if (!elements[0].isEmpty()) {
			resultString.append(elements[0]);
		}
		for (int i = 1; i < elements.length; i++) {
			resultString.append(delimiter);
			resultString.append(elements[i]);
		}
		return resultString.toString();
	}

	public static String generateRandomString() {
		return generateRandomString(32);
	}

	public static String generateRandomString(int blockSize) {
		// Base64 of n bytes is 4*ceil(n/3) characters, so the default 32 bytes give 44 characters
		// ending in one '='.
		return new String(Base64.encodeBase64(generateRandomByteArray(blockSize)));
	}

	private static byte[] generateRandomByteArray(int size) {
		byte[] randomByte = new byte[size];
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextBytes(randomByte);
		return randomByte;
	}

	public static String truncate(String string, int length) {
		// A negative length makes substring throw, and the catch then returns the string
		// unchanged.
		if (string.length() > length) {
			try {
				return string.substring(0, length);
			} catch (Exception e) {
			}
			return string;
		}
		return string;
	}

	public static String maskString(String strText) throws Exception {
		// Masks the whole text with '*'; a null argument throws NullPointerException.
		return maskString(strText, 0, strText.length(), '*');
	}

	/**
	 * Keeps the first offset characters and masks the rest with '*', for values written to logs;
	 * for example ("example.com", 2) gives "ex*********". Null or empty input gives "".
	 */
	public static String maskString(String strText, int offset) {
		if (strText == null || strText.isEmpty()) {
			return "";
		}
		int start = Math.max(0, Math.min(offset, strText.length()));
		return strText.substring(0, start) + StringUtils.repeat('*', strText.length() - start);
	}

	public static String maskString(String strText, String type) throws Exception {
		Objects.requireNonNull(strText);
		if ("email".equalsIgnoreCase(type)) {
			int atIndex = strText.indexOf("@");
			int dotLastIndex = strText.lastIndexOf('.');
			String maskedEmail = strText;
			if (atIndex > 2) {
				// Step1: Masking characters before '@'
				maskedEmail = maskString(strText, 2, atIndex, '*');
			}
			if (dotLastIndex != -1 && strText.substring(atIndex + 1, dotLastIndex).length() > 2) {
				// Step2: Masking domain text in email
				maskedEmail = maskString(maskedEmail, atIndex + 3, dotLastIndex, '*');
			}
			return maskedEmail;
		} else {
			// Types other than "email", in any case, return the text unmodified.
			return strText;
		}
	}

	public static String maskString(String strText, int start, int end, char maskChar) throws Exception {
		if (strText == null || strText.equals("")) {
			return "";
		}
		// Out-of-range bounds are clamped to the text rather than rejected; only start past end
		// throws.
		if (start < 0) {
			start = 0;
		}

		if (end > strText.length()) {
			end = strText.length();
		}

		if (start > end) {
			throw new Exception("End index cannot be greater than start index");
		}

		int maskLength = end - start;
		if (maskLength == 0) {
			return strText;
		}

		String strMaskString = StringUtils.repeat(maskChar, maskLength);
		// overlay replaces [start, end) with an equal-length mask, so length is preserved:
		// ("secret", 1, 4, '#') gives "s###et".
		return StringUtils.overlay(strText, strMaskString, start, end);
	}

	public static String decodeURIComponent(String str) {
		// Each pattern is replaced once, in this order, HTML entities before percent codes.
		str = str.replaceAll("&amp;", "&");
		str = str.replaceAll("&lt;", "<");
		str = str.replaceAll("&gt;", ">");
		str = str.replaceAll("&quot;", "\"");
		str = str.replaceAll("&#39;", "'");
		str = str.replaceAll("%3D", "=");
		str = str.replaceAll("%40", "@");
		str = str.replaceAll("%23", "#");
		// replace is used for "$" here and for "\" below because replaceAll treats both as special
		// in the replacement string.
		str = str.replace("%24", "$");
		str = str.replaceAll("%25", "%");
		str = str.replaceAll("%26", "&");
		str = str.replaceAll("%5E", "^");
		str = str.replaceAll("%2F", "/");
		str = str.replaceAll("%3F", "?");
		str = str.replaceAll("%2B", "+");
		str = str.replaceAll("%22", "\"");
		str = str.replace("%5C", "\\");
		str = str.replaceAll("%2C", ",");
		str = str.replaceAll("%20", " ");

		return str;
	}

	/**
	 * Rewrites in place and returns the same object: nested JSONObject and JSONArray values are
	 * updated directly, while Map, List and Set values are copied into new JSON containers that
	 * replace the entry. Only longs above JS_MAX_SAFE_INTEGER change, so 9007199254740992L becomes
	 * "9007199254740992".
	 */
	public static JSONObject convertLongToString(JSONObject jsonObject) {
		for (String key : jsonObject.keySet()) {
			Object value = jsonObject.opt(key);
			if (value == null) {
				continue;
			}

			if (value instanceof Long) {
				if ((Long) value > JS_MAX_SAFE_INTEGER) {
					jsonObject.put(key, Long.toString((Long) value));
				}
			} else if (value instanceof JSONObject) {
				convertLongToString((JSONObject) value);
			} else if (value instanceof JSONArray) {
				convertLongToString((JSONArray) value);
			} else if (value instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) value;
				JSONObject mapJson = new JSONObject((Map) map);
				jsonObject.put(key, convertLongToString(mapJson));
			} else if (value instanceof List) {
				List<?> list = (List<?>) value;
				JSONArray array = new JSONArray((Collection) list);
				jsonObject.put(key, convertLongToString(array));
			} else if (value instanceof Set) {
				Set<?> set = (Set<?>) value;
				JSONArray array = new JSONArray((Collection) set);
				jsonObject.put(key, convertLongToString(array));
			}
		}
		return jsonObject;
	}

	/**
	 * Same rules as the JSONObject overload, applied by index.
	 */
	public static JSONArray convertLongToString(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.opt(i);
			if (value == null) {
				continue;
			}

			if (value instanceof Long) {
				if ((Long) value > JS_MAX_SAFE_INTEGER) {
					jsonArray.put(i, Long.toString((Long) value));
				}
			} else if (value instanceof JSONObject) {
				convertLongToString((JSONObject) value);
			} else if (value instanceof JSONArray) {
				convertLongToString((JSONArray) value);
			} else if (value instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) value;
				JSONObject mapJson = new JSONObject((Map) map);
				// The converted copy replaces element i in place.
				jsonArray.put(i, convertLongToString(mapJson));
			} else if (value instanceof List) {
				List<?> list = (List<?>) value;
				JSONArray array = new JSONArray((Collection) list);
				jsonArray.put(i, convertLongToString(array));
			} else if (value instanceof Set) {
				Set<?> set = (Set<?>) value;
				JSONArray array = new JSONArray((Collection) set);
				jsonArray.put(i, convertLongToString(array));
			}
		}
		return jsonArray;
	}

	/**
	 * @Deprecated replaced with {@link StringUtil#generateUniqueCode(int len, String chars, BouncyCastleAdapter.SecureRandomDRBGType drbgType)} 
	 */
	@Deprecated
	public static String generateUniqueCode(int len, String chars) {

		// Each character is drawn independently from chars, so characters repeated in chars come
		// up more often; an empty chars makes nextInt throw.
		SecureRandom r = new SecureRandom();

		char[] buf = new char[len];

		for (int i = 0; i < buf.length; i++) {
			buf[i] = chars.charAt(r.nextInt(chars.length()));
		}
		return new String(buf);
	}

	public static String generateUniqueCode(int len, String chars, BouncyCastleAdapter.SecureRandomDRBGType drbgType) throws Exception {
		/*
		 * Using Bouncy Castle based secure implementation of DRNG
		 * instead of default implementation
		 */
		SecureRandom secureRandom = ObjectFactory.getInstance().getBouncyCastleAdapter().getDRBGSecureRandom(drbgType);
		// Draws characters the same way as the deprecated overload, but with the generator the
		// adapter returns for the given DRBG type, and that lookup's exceptions propagate.
		char[] buf = new char[len];

		for (int i = 0; i < buf.length; i++) {
			buf[i] = chars.charAt(secureRandom.nextInt(chars.length()));
		}
		return new String(buf);
	}

	public static String generateUniqueCode(int len) {
		// The alphabet is a random UUID string, so output holds only lowercase hex digits and '-',
		// weighted by how often each appears in that UUID.
		String chars = UUID.randomUUID().toString();
		return generateUniqueCode(len, chars);
	}

	public static String generateUniqueCode(int len, BouncyCastleAdapter.SecureRandomDRBGType drbgType) throws Exception {
		String chars = UUID.randomUUID().toString();
		return generateUniqueCode(len, chars, drbgType);
	}

	/**
	 * Method to generate {@link SecureRandom} object using Bouncy Castle DRBG
	 * implementations
	 */
	private static SecureRandom getDRBGSecureRandom(BouncyCastleAdapter.SecureRandomDRBGType drbgType) {
		
		// The default SecureRandom both seeds the builder, which needs 256 bits of entropy, and
		// supplies a 32-byte nonce. Hash and HMAC types use SHA-256 with prediction resistance;
		// any other type falls to AES-256 in CTR mode without it.
		SecureRandom defaultRandom = new SecureRandom();
		SP800SecureRandomBuilder builder = new SP800SecureRandomBuilder(defaultRandom, true);
		builder.setEntropyBitsRequired(256);
		byte[] nonce = defaultRandom.generateSeed(32);
		switch (drbgType) {
			case HASH_DRBG:
				return builder.buildHash(new SHA256Digest(), nonce, true);
				
			case HMAC_DRBG:
				return builder.buildHMAC(new HMac(new SHA256Digest()), nonce, true);

			// default choice
			default:
				BlockCipher cipher = new AESEngine();
				return builder.buildCTR(cipher, 256, nonce, false);
		}
	}

	public static String queryEscape(String str) {
		if (str == null) {
			return null;
		}
		// Single quotes are doubled for SQL literals, so "O'Brien" becomes "O''Brien".
		String[] chars = { "'" };
		String ret = str;
		for (String s : chars) {
			if (ret.contains(s)) {
				ret = ret.replaceAll("'", "''");
			}
		}
		return ret;
	}

	public static String[] convertToUppercase(String[] array) {
		if (array == null) {
			return null;
		}
		// Returns a new array; null entries stay null, and toUpperCase uses the default locale.
		String[] resultArray = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				resultArray[i] = array[i].toUpperCase();
			}
		}
		return resultArray;
	}
	
	public static String encodeString(String rawVal) {
		if(rawVal == null) {
			return null;
		}
		byte[] rawBytes = Base64.encodeBase64(rawVal.toString().getBytes(StandardCharsets.UTF_8));
        return new String(rawBytes);
	}
	
	public static String decodeString(String encodedVal) {
		if(encodedVal == null) {
			return null;
		}
		byte[] rawBytes = Base64.decodeBase64(encodedVal);
        // Decoded bytes become text in the platform default charset, while encodeString always
        // encodes UTF-8 bytes.
        return new String(rawBytes);
	}
	
	public static String listToCSV(List values) {
		StringBuilder sb = new StringBuilder();
		int size = values.size();
		for (int i = 0; i < size; i++) {
			// Elements are appended via String.valueOf, so a null element appears as "null".
			sb.append(values.get(i));
			if (i < size - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	public static String maskExceptFirstAndLast(String strText) {
		// "secret" becomes "s****t"; texts under three characters are returned unmasked.
		if (strText == null || strText.length() < 3) {
			return strText;
		}

		char firstChar = strText.charAt(0);
		char lastChar = strText.charAt(strText.length() - 1);

		StringBuilder maskBuilder = new StringBuilder();
		for (int i = 1; i < strText.length() - 1; i++) {
			maskBuilder.append('*');
		}

		String mask = maskBuilder.toString();
		return "" + firstChar + mask + lastChar;
	}
	
	public static boolean isValidPhoneNumber(String phoneNumber) {
	    if (phoneNumber == null) {
	        return false;
	    }

	    // E.164 regex - optional '+' that starts with it also allows only numbers
	    String mobileNumberRegex = "^\\+?[0-9]{6,15}$";
	    // Allows 6 to 15 digits after an optional '+', so "+4412345" passes and "044-123" fails.
	    return Pattern.matches(mobileNumberRegex, phoneNumber);
	}
	
	public static boolean isValidCountryCode(String countryCode) {
	    // Exactly two ASCII letters, in either case.
	    return countryCode != null && countryCode.length() == 2 && countryCode.matches("[a-zA-Z]+");
	}
	
	public static boolean canParseAsInteger(String str) {
		boolean flag = false;
		if (str != null) {
			try {
				// Only values within int range pass; "2147483648" fails while "-5" and "+5" pass.
				Integer.parseInt(str);
				flag = true;
			} catch (NumberFormatException e) {
				flag = false;
			}
		}
	    return flag;
	}
}

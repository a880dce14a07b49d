package com.calvodex.ads.fw.common.client.request.handler;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ClientRequestHandler class is responsible for handling the client request
 * within the base framework.
 * 
 */
public class ClientRequestHandler {

	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	private Long loginID = null;
	private Long userID = null;
	private Locale locale = null;
	private TimeZone timeZone = null;
	private String dateFormat = null;
	private static String urlEncoding = "UTF-8";

	/**
	 * Stores the fields received from client that are decrypted by default
	 */
	private static final String[] DEFAULT_ENCRYPTEDFIELDS = { "USERNAME",
			"PASSWORD" };

	private static final Logger LOGGER = Logger
			.getLogger(ClientRequestHandler.class.getName());

	/**
	 * Constructor to initialize request and response.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 */
	public ClientRequestHandler(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		this.request = request;
		this.response = response;
		init();
	}

	/**
	 * Initializes sub context for client request.
	 */
	private void init() {
		// A failing or null lookup from I18NUtil falls back to the locale the servlet container
		// derived from the request.
		try {
			Locale locale = I18NUtil.getLocale(request);

			this.locale = (locale != null) ? locale : request.getLocale();
		} catch (Exception ex) {
			this.locale = request.getLocale();
		}
		// User and login ids come from UserHandler, not from this request, so they are fixed when
		// the handler is built.
		this.userID = UserHandler.getUserId();
		this.loginID = UserHandler.getLoginId();
		try {
			// Without a DATE_TIME_FORMAT entry the pattern is "yyyy-MM-dd HH:mm:ss"; if the lookup
			// throws, dateFormat stays null.
			this.dateFormat = PersonalizeUtil
					.getDateTimeFormat(userID, request).optString(
							"DATE_TIME_FORMAT",
							"yyyy-MM-dd HH:mm:ss");
		} catch (Exception ex) {
			LOGGER.info("Exception thrown: " + ex.getMessage());
		}

		/* Initialize Timezone */

		if (PersonalizeUtil.getDateTimeFormat(userID, request).has(
				"TIME_ZONE_STRING")) {
			this.timeZone = TimeZone.getTimeZone((PersonalizeUtil
					.getDateTimeFormat(userID, request).optString(
							"TIME_ZONE_STRING")));
		} else if (request.getParameter("clientTimeZoneID") != null) {
			// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad client
			// value does not fail here.
			this.timeZone = TimeZone.getTimeZone(request
					.getParameter("clientTimeZoneID"));
		} else {
			this.timeZone = TimeZone.getDefault();
		}

	}

	/**
	 * Gets request from client.
	 * 
	 * @return request
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Gets response to be sent back to the client.
	 * 
	 * @return response
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Gets user id.
	 * 
	 * @return userID
	 */
	public Long getUserID() {
		return userID;
	}

	/**
	 * Gets client request locale.
	 * 
	 * @return locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * Sets locale.
	 * 
	 * @param locale
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Gets request parameter value for a name.
	 * 
	 * @param key
	 * @return parameter
	 */
	public String getRequestParameter(String key) {
		return request.getParameter(key);
	}

	/**
	 * Gets request attribute value for a name.
	 * 
	 * @param key
	 * @return attribute
	 */
	public Object getRequestAttribute(String key) {
		return request.getAttribute(key);
	}

	/**
	 * Writes the response string to the client.
	 * 
	 * @param responseString
	 * @throws IOException
	 */
	public void writeResponse(String responseString) throws IOException {
		// The encoding must be set before getWriter is called, or the writer keeps the earlier
		// encoding.
		response.setCharacterEncoding(urlEncoding);
		PrintWriter printWriter = response.getWriter();
		// println appends a line separator after the response string.
		printWriter.println(responseString);
	}

	/**
	 * Sets response contentType.
	 * 
	 * @param type
	 */
	public void setContentType(ResponseType type) {
		response.setContentType(type.getResponseType());
	}

	/**
	 * Gets response contentType.
	 */
	public ResponseType getContentType() {
		return ResponseType.get(response.getContentType());
	}

	/**
	 * Decrypts the requested paramter
	 * 
	 * @param parameter
	 * @return String
	 */
	public String decryptRequestParameter(String parameter) {
		String param = getRequestParameter(parameter);
		return decryptRequestString(param);
	}

	/**
	 * Decodes a JSON array whose first element is the byte count and whose
	 * remaining elements are the bytes; returns the input unchanged on failure.
	 */
	public String decryptRequestString(String parameter) {
		if (parameter != null && !parameter.isEmpty()) {

			try {
				JSONArray sArray = new JSONArray(parameter);
				int byteCount = sArray.getInt(0);
				// The count may be less than the number of elements; the extra elements are then
				// written past the array and the loop stops at that point.
				if (byteCount > sArray.length() - 1) {
					throw new IllegalArgumentException(
							"Byte count exceeds the number of elements");
				}
				// Example: "[3,97,98,99]" gives a 3-byte array holding 97, 98, 99, decoded as
				// UTF-8.
				byte barray[] = new byte[byteCount];
				try {
					// A failure inside this loop is only printed; the bytes filled so far are
					// still decoded and any remaining ones stay zero.
					for (int i = 0, j = 1; j < sArray.length(); j++, i++) {
						barray[i] = (byte) sArray.getInt(j);
					}
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				String encoding = ClientRequestHandler.urlEncoding;
				// Null, empty or unparsable input returns the original string unchanged.
				return new String(barray, encoding);
			} catch (Exception exp) {
				LOGGER.info("Exception in requested field decryption : "
						+ exp.getMessage());
				return parameter;
			}
		} else {
			return parameter;
		}
	}

	/**
	 * Replaces each present, non-null field (USERNAME, PASSWORD, then any extra keys) in place
	 * with its decoded value. A failure on one key is logged and does not stop the others.
	 */
	public void resolveDefaultEncytdFields(JSONObject json, String... others) {
		for (String key : DEFAULT_ENCRYPTEDFIELDS) {
			if (!json.isNull(key)) {
				try {
					json.put(key, decryptRequestString(json.getString(key)));
				} catch (Exception e) {
					LOGGER.info("Exception in default field decryption : "
							+ e.getMessage());
				}
			}
		}

		if (others != null) {
			for (String key : others) {
				if (!json.isNull(key)) {
					try {
						json.put(key,
								decryptRequestString(json.getString(key)));
					} catch (Exception e) {
						LOGGER.info("Exception in default field decryption : "
								+ e.getMessage());
					}
				}
			}
		}
		LOGGER.fine("Completed default field decryption");
	}

	public Long getLoginID() {
		return this.loginID;
	}

	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	public String getDateFormat() {
		return this.dateFormat;
	}

}

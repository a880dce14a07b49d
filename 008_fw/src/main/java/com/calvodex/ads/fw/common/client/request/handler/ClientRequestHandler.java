package com.calvodex.ads.fw.common.client.request.handler;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request handler for handling the requests from client side.
 *
 */
public class ClientRequestHandler {

    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;

    protected Long loginID = null;

    protected Long userID = null;
    protected Long viewID = -1L;

    protected Locale locale = null;

    protected TimeZone timeZone = null;

    protected String dateFormat = null;

    private static String urlEncoding = "UTF-8";

    private static final String[] DEFAULT_ENCRYPTEDFIELDS = { "USERNAME", "PASSWORD", "PORT", "ACCESS_KEY", "SECRET_KEY", "ACCESS_TOKEN", "CLIENT_KEY", "SSH_PRIVATE_KEY_PASSPHRASE" };

    private static final Logger LOGGER = Logger.getLogger(ClientRequestHandler.class.getName());

    /**
     * Constructor to initialize request & response
     *
     * @param request  - HttpServletRequest Object Request Object
     * @param response - HttpServletResponse Object Response Object
     */
    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        // The constructor resolves locale, user, date format and time zone straight away, so the
        // getters hold final values as soon as the handler is built.
        this.request = request;
        this.response = response;
        this.init();
    }

    /**
     * Initialize variables.
     */
    private void init() {
        try {
            // The locale from I18NUtil wins. The container's request locale is used when it
            // returns null or throws.
            Locale locale = I18NUtil.getLocale(request);
            this.locale = locale != null ? locale : request.getLocale();
        } catch (Exception ex) {
            this.locale = request.getLocale();
        }
        // The user and login IDs come from UserHandler, not from the request. Personalized formats
        // below are looked up with this userID.
        userID = UserHandler.getUserId();
        loginID = UserHandler.getLoginId();
        try {
            // If no TIME_FORMAT is stored, "yyyy-MM-dd HH:mm:ss" is used. If the lookup throws,
            // dateFormat stays null and only an info line is logged.
            dateFormat = PersonalizeUtil.getDateTimeFormat(userID, request).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
        } catch (Exception ex) {
            LOGGER.info("Exception thrown: " + ex.getMessage());
        }
        // Time zone precedence: a plain clientTimeZoneID parameter first. Then clientTimeZoneID
        // inside the JSON "params" or "request" parameter. Then the user's stored
        // TIME_ZONE_STRING. Finally the JVM default.
        if (null != request.getParameter("clientTimeZoneID")) {
            timeZone = TimeZone.getTimeZone(request.getParameter("clientTimeZoneID"));
        } else if (getRequestParameter("params") != null || getRequestParameter("request") != null) {
            try {
                // When both are present, "params" is read and "request" is ignored.
                String paramName = getRequestParameter("params") != null ? "params" : "request";
                JSONObject reqJson = new JSONObject(getRequestParameter(paramName));
                if (reqJson.has("clientTimeZoneID")) {
                    // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so
                    // an unknown ID gives GMT rather than an error.
                    timeZone = TimeZone.getTimeZone(reqJson.optString("clientTimeZoneID", null));
                } else {
                    // The JVM default is kept when the stored TIME_ZONE_STRING is empty.
                    timeZone = TimeZone.getDefault();
                    String timeZoneString = PersonalizeUtil.getDateTimeFormat(userID, request).optString("TIME_ZONE_STRING");
                    if (!timeZoneString.isEmpty()) {
                        timeZone = TimeZone.getTimeZone(timeZoneString);
                    }
                }
            } catch (Exception e) {
                // Malformed request JSON, or a failed personalization lookup, leaves the JVM
                // default in place instead of failing construction.
                timeZone = TimeZone.getDefault();
                LOGGER.log(Level.FINE, "Time Zone not available in request JSON - {0}", e.getMessage());
            }
        } else if (PersonalizeUtil.getDateTimeFormat(userID, request).has("TIME_ZONE_STRING")) {
            timeZone = TimeZone.getTimeZone(PersonalizeUtil.getDateTimeFormat(userID, request).optString("TIME_ZONE_STRING"));
        } else {
            timeZone = TimeZone.getDefault();
        }
    }

    /**
     * Returns the HttpServletRequest object for this request handler.
     *
     * @return HttpServletRequest for this ClientRequestHandler object
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Returns the HttpServletResponse object for this request handler.
     *
     * @return HttpServletResponse for this ClientRequestHandler object
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Returns the ID of user initiating this request.
     *
     * @return user ID initiating this request
     */
    public Long getUserID() {
        return userID;
    }

    /**
     * Returns the Locale for the request related to the logged in user.
     *
     * @return Locale of request related to the logged in user
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the Locale.
     *
     * @param locale Locale - logged in user locale
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns the parameter value sent from client.
     *
     * @param key - Name of the Parameter
     * @return String Returns the value of the Parameter
     */
    public String getRequestParameter(String key) {
        return request.getParameter(key);
    }

    /**
     * Returns the Attribute set for the request.
     *
     * @param key - Name of the Attribute
     * @return String Returns the value of the Attribute
     */
    public Object getRequestAttribute(String key) {
        return request.getAttribute(key);
    }

    /**
     * Sends response to the Client.
     *
     * @param responseString - String is a JSON format of the response object needs to be sent to client
     * @throws IOException if an input or output exception occurred
     */
    public void writeResponse(String responseString) throws IOException {
        // The encoding is set before getWriter, because it has no effect on a writer that has
        // already been obtained.
        response.setCharacterEncoding(urlEncoding);
        PrintWriter printWriter = response.getWriter();
        printWriter.println(responseString);
    }

    /**
     * Sets content type for the response to the client.
     *
     * @param type - responseType (Refer ResponseType)
     */
    public void setContentType(ResponseType type) {
        if (response != null) {
            // A null response is ignored here, while writeResponse and getContentType need a
            // non-null response.
            response.setContentType(type.getResponseType());
        }
    }

    /**
     * Returns the typeof Response that is currently set on the response object.
     *
     * @return responseType
     */
    public ResponseType getContentType() {

        return ResponseType.get(response.getContentType());
    }


    /**
     * Decrypts the Request Parameter sent from client.
     *
     * @param parameter Name of the Parameter
     * @return String returns the decrypted parameter is Exception throws before decryption, returns encrypted parameter.
     */
    public String decryptRequestParameter(String parameter) {
        String param = this.getRequestParameter(parameter);
        return decryptRequestString(param);
    }

    /**
     * Decrypts the request string
     * @param parameter
     * @return String returns the decrypted parameter is Exception throws before decryption, returns encrypted parameter.
     */
    public String decryptRequestString(String parameter) {
        // Null and empty input are returned unchanged.
        if (parameter == null || parameter.isEmpty()) {
            return parameter;
        }
        try {
            // The expected input is a JSON array. Element 0 is the byte count and the rest are
            // byte values, e.g. [3,72,105,33] declares 3 bytes.
            JSONArray sArray = new JSONArray(parameter);
            int byteCount = sArray.getInt(0);
            // The declared count must be between 0 and the array length, so the buffer cannot be
            // sized past the data supplied. On failure the input is returned as it was.
            if (byteCount < 0 || byteCount > sArray.length()) {
                LOGGER.info("Exception in requested field decryption : invalid length " + byteCount);
                return parameter;
            }
            byte[] barray = new byte[byteCount];
            try {
                int itr = 0;
                for (int index = 1; index < sArray.length(); index++) {
                    barray[itr] = (byte) sArray.getInt(index);
                    itr++;
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }

            String encoding = urlEncoding;
            return new String(barray, encoding);
        } catch (final Exception exp) {
            LOGGER.info("Exception in requested field decryption : " + exp.getMessage());
            return parameter;
        }
    }

    /**
     * To resolve default encrypted fields.
     *
     * @param json    - data to decrypt{@link JSONObject}
     * @param others- fields  other than default encrypted fields to decrypt
     */
    public void resolveDefaultEncytdFields(JSONObject json, final String... others) {
        String key = null;
        for (int i = 0; i < ClientRequestHandler.DEFAULT_ENCRYPTEDFIELDS.length; i++) {
            key = ClientRequestHandler.DEFAULT_ENCRYPTEDFIELDS[i];
            // Keys that are absent or JSON null are skipped, so only fields that were present get
            // replaced with their decoded value.
            if (!json.isNull(key)) {
                try {
                    json.put(key, this.decryptRequestString(json.optString(key, null)));
                } catch (final Exception e) {
                    LOGGER.info("Exception in default field decryption : " + e.getMessage());
                }
            }
        }
        // The extra field names are handled the same way as the defaults. A name listed in both is
        // decoded twice.
        if (others != null) {
            for (int i = 0; i < others.length; i++) {
                key = others[i];
                if (!json.isNull(key)) {
                    try {
                        json.put(key, this.decryptRequestString(json.optString(key, null)));
                    } catch (final Exception e) {
                        LOGGER.info("Exception in default field decryption : " + e.getMessage());
                    }
                }
            }
        }
        LOGGER.fine("Completed default field decryption");
    }


    /**
     * Returns login ID
     *
     * @return Login ID
     */
    public Long getLoginID() {
        return loginID;
    }

    /**
     * Returns login user timezone
     *
     * @return Time zone
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Returns login user time Format
     *
     * @return Date format
     */
    public String getDateFormat() {
        return dateFormat;
    }

    public void setViewID(Long viewID) {
        this.viewID = viewID;
    }

    public Long getViewID() {
        return viewID;
    }
}

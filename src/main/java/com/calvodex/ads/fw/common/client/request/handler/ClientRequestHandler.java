/*
 * Wraps a servlet request and response pair and works out each user's context: user and login ids,
 * locale, date format and time zone. It also decodes request values sent as JSON arrays of byte
 * values into UTF-8 strings. The no-argument constructor fills the context without a request, so
 * methods that read the request or response need the two-argument constructor.
 */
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

public class ClientRequestHandler {

    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    protected Long loginID = null;
    protected Long userID = null;
    /**
     * Stays at -1 until setViewID is called.
     */
    protected Long viewID = -1L;
    protected Locale locale = null;
    protected TimeZone timeZone = null;
    protected String dateFormat = null;
    private static String urlEncoding = "UTF-8";
    /**
     * resolveDefaultEncytdFields decodes these keys on every call, before any extra keys the
     * caller passes.
     */
    private static final String DEFAULT_ENCRYPTEDFIELDS[] = new String[]{"USERNAME", "PASSWORD", "PORT", "ACCESS_KEY", "SECRET_KEY", "ACCESS_TOKEN", "CLIENT_KEY", "SSH_PRIVATE_KEY_PASSPHRASE"};

    private static final Logger LOGGER = Logger.getLogger(ClientRequestHandler.class.getName());

    /**
     * The locale is the default locale, and the time zone is the user's saved zone or else the JVM
     * default. If the format lookup throws, dateFormat and timeZone stay null.
     */
    public ClientRequestHandler() {
        this.locale = I18NUtil.getDefaultLocale();
        this.userID = UserHandler.getUserId();
        this.loginID = UserHandler.getLoginId();
        try {
            JSONObject dateTimeFormat = PersonalizeUtil.getDateTimeFormat(this.userID, locale);
            this.dateFormat = dateTimeFormat.optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss");
            this.timeZone = dateTimeFormat.has("TIME_ZONE_STRING") ? TimeZone.getTimeZone(dateTimeFormat.getString("TIME_ZONE_STRING")) : TimeZone.getDefault();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred ", ex);
        }
    }

    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        init();
    }

    private void init() {
        try {
            // The locale comes from I18NUtil first, then the request's own locale, and the
            // request's locale is also used when the lookup throws.
            Locale locale = I18NUtil.getLocale(request);
            this.locale = locale != null ? locale : this.request.getLocale();
        } catch (Exception ex) {
            this.locale = this.request.getLocale();
        }
        this.userID = UserHandler.getUserId();
        this.loginID = UserHandler.getLoginId();
        try {
            dateFormat = PersonalizeUtil.getDateTimeFormat(userID, request).optString("TIME_FORMAT", "yyyy-MM-dd HH:mm:ss"); // NO I18N
        } catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception thrown: ", ex);
        }
        // The time zone is chosen in this order: the clientTimeZoneID query parameter; then, when
        // neither a "params" nor a "request" parameter exists, the user's saved TIME_ZONE_STRING
        // or the JVM default; otherwise the clientTimeZoneID inside that JSON parameter, falling
        // back to the saved zone.
        if(this.request.getParameter("clientTimeZoneID") != null) {
            timeZone = TimeZone.getTimeZone(this.request.getParameter("clientTimeZoneID"));
        } else if(getRequestParameter("params") == null && getRequestParameter("request") == null){
            if(PersonalizeUtil.getDateTimeFormat(userID, request).has("TIME_ZONE_STRING")) {
                timeZone = TimeZone.getTimeZone(PersonalizeUtil.getDateTimeFormat(userID, request).optString("TIME_ZONE_STRING"));
            } else {
                timeZone = TimeZone.getDefault();
            }
        }else{
            try {
                // The default is set first so that a JSON parameter that fails to parse still
                // leaves a time zone.
                this.timeZone = TimeZone.getDefault();
                // When both parameters exist, "params" is used ahead of "request".
                String paramName = getRequestParameter("params") != null ? "params" : "request";
                JSONObject reqJson = new JSONObject(getRequestParameter(paramName));
                if(reqJson.has("clientTimeZoneID")) {
                    this.timeZone = TimeZone.getTimeZone(reqJson.optString("clientTimeZoneID",null));
                } else {
                    String timeZoneString = PersonalizeUtil.getDateTimeFormat(userID, request).optString("TIME_ZONE_STRING");
                    // An empty saved zone string keeps the JVM default set above.
                    if(!timeZoneString.isEmpty()) {
                        this.timeZone = TimeZone.getTimeZone(timeZoneString);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Time Zone not available in request JSON - ", e);
            }
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }
    
    public HttpServletResponse getResponse() {
        return response;
    }
    
    public Long getUserID() {
        return userID;
    }
    
    public Locale getLocale() {
        return this.locale;
    }
    
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getRequestParameter(String key) {
        return this.request.getParameter(key);
    }

    public Object getRequestAttribute(String key) {
        return this.request.getAttribute(key);
    }

    public void writeResponse(String responseString) throws IOException {
        // The charset must be set before getWriter is called, because the servlet API ignores it
        // once the writer has been obtained.
        response.setCharacterEncoding(urlEncoding);
        PrintWriter printWriter = response.getWriter();
        printWriter.println(responseString);
    }
    
    public void setContentType(ResponseType type){
        // A null check is needed because the no-argument constructor leaves response null.
        if(response != null){
            response.setContentType(type.getResponseType());
        }
    }

    public ResponseType getContentType(){
        return ResponseType.get(response.getContentType());
    }

    public String decryptRequestParameter(String parameter) {
        String param = getRequestParameter(parameter);
        return decryptRequestString(param);
    }

    public String decryptRequestString(String parameter) {
        // The input is a JSON array whose first element is the byte count and whose remaining
        // elements are byte values. For example, "[2,104,105]" gives the bytes 104 and 105, which
        // decode to "hi". Null, empty or unparseable input is returned unchanged.
        if (parameter != null && !parameter.isEmpty()) {
            try {
                JSONArray sArray = new JSONArray(parameter);
                int dataLength = sArray.getInt(0);
                // This is 204800 bytes. It is checked before allocating so that a large declared
                // count cannot allocate a huge array. A negative count makes the array allocation
                // throw, and the outer catch then returns the input.
                int maxSize = 200 * 1024; // 200 kb

                if (dataLength > maxSize) {
                    throw new IllegalArgumentException("Byte array size " + dataLength + " exceeds limit of " + maxSize + " bytes");
                }

                byte barray[] = new byte[dataLength];
                try {
                    // Fewer values than the count leave trailing zero bytes. More values than the
                    // count throw once the array is full; that is caught here, so "[1,65,66]"
                    // decodes to "A" from the bytes written so far.
                    for (int index = 1, itr = 0; index < sArray.length(); index++, itr++) {
                        barray[itr] = (byte) sArray.getInt(index);
                    }
                } catch (Exception exp) {
                    LOGGER.log(Level.SEVERE, "Exception while decrypting result string", exp);
                }
                String encoding = urlEncoding;
                return new String(barray, encoding);
            } catch (Exception exp) {
                LOGGER.log(Level.SEVERE, "Exception in requested field decryption : ", exp);
                return parameter;
            }
        } else {
            return parameter;
        }
    }

    /**
     * Each listed key whose value is neither absent nor JSON null is replaced in place with its
     * decoded value. A value that does not parse as a byte array stays as it was, because
     * decryptRequestString returns its input in that case.
     */
    public void resolveDefaultEncytdFields(JSONObject json, String... others) {
        for (String key : DEFAULT_ENCRYPTEDFIELDS) {
            if (!json.isNull(key)) {
                try {
                    json.put(key, decryptRequestString(json.optString(key, null)));
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in default field decryption : ", e);
                }
            }
        }

        if (others != null) {
            for (String key : others) {
                if (!json.isNull(key)) {
                    try {
                        json.put(key, decryptRequestString(json.optString(key, null)));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception in default field decryption : ", e);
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

    public void setViewID(Long viewID) {
        this.viewID = viewID;
    }

    public Long getViewID() {
        return this.viewID;
    }
}

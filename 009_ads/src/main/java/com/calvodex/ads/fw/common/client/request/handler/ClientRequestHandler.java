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
 * Contains the functions for handling the client request and response to and from the server.
 *
 */
public class ClientRequestHandler {
    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    protected Long loginID = null;
    protected Long userID = null;
    protected Locale locale = null;
    protected TimeZone timeZone = null;
    protected String dateFormat = null;
    private static String urlEncoding = "UTF-8";

    /**
     * Fields in a JSON object that resolveDefaultEncytdFields always decodes.
     */
    private static final String[] DEFAULT_ENCRYPTEDFIELDS = {"USERNAME","PASSWORD"};
    private static final Logger LOGGER = Logger.getLogger(ClientRequestHandler.class.getName());

    /**
     * Everything, including locale, user, date format and time zone, is captured once at
     * construction.
     */
    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        init();
    }

    /**
     * Initializes the locale, user, date format and time zone information.
     *
     */
    private void init() {
        try {
            // The application locale is preferred. It falls back to the browser locale when it is
            // null or the lookup throws.
            Locale locale = I18NUtil.getLocale(request);
            this.locale = locale != null ? locale : request.getLocale();
        } catch(Exception ex) {
            this.locale = request.getLocale();
        }
        userID = UserHandler.getUserId();
        loginID = UserHandler.getLoginId();
        try {
            // Falls back to "yyyy-MM-dd HH:mm:ss" when TIME_FORMAT is absent. It stays null if the
            // lookup throws.
            this.dateFormat = PersonalizeUtil.getDateTimeFormat(userID,request).optString("TIME_FORMAT","yyyy-MM-dd HH:mm:ss");
        } catch(Exception ex) {
            LOGGER.info("Exception thrown: " + ex.getMessage());
        }

        // Time zone precedence: the user's saved zone, then the clientTimeZoneID parameter, then
        // clientTimeZoneID inside the "params" JSON, then the server default.
        if(PersonalizeUtil.getDateTimeFormat(userID,request).has("TIME_ZONE_STRING")) {
            timeZone = TimeZone.getTimeZone(PersonalizeUtil.getDateTimeFormat(userID,request).optString("TIME_ZONE_STRING"));
        } else if(request.getParameter("clientTimeZoneID") != null) {
            // TimeZone.getTimeZone returns GMT for an unknown ID instead of failing.
            timeZone = TimeZone.getTimeZone(request.getParameter("clientTimeZoneID"));
        } else if(getRequestParameter("params") != null) {
            try {
                JSONObject reqJson = new JSONObject(getRequestParameter("params"));
                // A missing key passes null, which makes getTimeZone throw NullPointerException.
                // It is logged, and timeZone falls back to the default.
                timeZone = TimeZone.getTimeZone(reqJson.optString("clientTimeZoneID",null));
            } catch(Exception e) {
                LOGGER.log(Level.INFO,"Time Zone not available in request JSON - {0}",e.getMessage());
                timeZone = TimeZone.getDefault();
            }
        } else {
            timeZone = TimeZone.getDefault();
        }
    }

    /**
     * Returns the HttpServletRequest object.
     *
     * @return HttpRequest.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Returns the HttpServletResponse object.
     *
     * @return HttpServletResponse.
     */
    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * Returns the userID of the current user.
     *
     * @return userID
     */
    public Long getUserID() {
        return userID;
    }

    /**
     * Returns the locale of the current user.
     *
     * @return locale.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets locale.
     *
     * @param locale to be set.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns the request parameters.
     *
     * @return requesteParameter.
     */
    public String getRequestParameter(String key) {
        return request.getParameter(key);
    }

    /**
     * Returns the request attributes.
     *
     * @return requestAttributes.
     */
    public Object getRequestAttribute(String key) {
        return request.getAttribute(key);
    }

    /**
     * Write the response string to response.
     */
    public void writeResponse(String responseString) throws IOException {
        // The UTF-8 charset must be set before getWriter, or it has no effect on the writer.
        response.setCharacterEncoding(urlEncoding);
        PrintWriter printWriter = response.getWriter();
        printWriter.println(responseString);
    }

    /**
     * Sets the response type.
     */
    public void setContentType(ResponseType type) {
        if (response != null) {
            response.setContentType(type.getResponseType());
        }
    }

    /**
     * Returns the response type.
     */
    public ResponseType getContentType() {
        // Reads the content type back from the response. It is only meaningful after
        // setContentType.
        return ResponseType.get(response.getContentType());
    }

    /**
     * Decrypts the request paramter.
     *
     * @return parameter
     */
    public String decryptRequestParameter(String parameter){
        String param = getRequestParameter(parameter);
        return  decryptRequestString(param);
    }

    /**
     * Decodes a value sent as a JSON array whose first element is the byte count.
     * Returns the value unchanged if it cannot be decoded.
     */
    public String decryptRequestString(String parameter){
        if(parameter!=null && !parameter.isEmpty()){
            try {
                JSONArray sArray = new JSONArray(parameter);
                int byteCount = sArray.getInt(0);
                // Rejects a count larger than the bytes actually supplied.
                if (byteCount > sArray.length() - 1) {
                    return parameter;
                }
                byte[] barray = new byte[byteCount];
				// An error while filling the buffer is only printed. The remaining bytes stay zero
				// and decoding continues.
				try {
                    int itr=0;
                    for(int index=1;index<sArray.length();index += itr)
                    {
                        barray[itr] = (byte)sArray.getInt(index);
                        itr++;
                    }
                } catch (Exception exp) {
					exp.printStackTrace();
				}
                String encoding = urlEncoding;
                return new String(barray , encoding);
            }catch (Exception exp) {
                LOGGER.info("Exception in requested field decryption : " + exp.getMessage() );
                return parameter;
            }
        }
        return parameter;
    }

    /**
     * Decodes the default encoded fields and the given extra fields of the JSON in place.
     */
    public void resolveDefaultEncytdFields(JSONObject json , String... others)
    {
        for(String key:DEFAULT_ENCRYPTEDFIELDS){
            if(!json.isNull(key))
            {
                try {
                 json.put(key, decryptRequestString(json.optString(key, null)));
                }catch (Exception e) {
                    LOGGER.info("Exception in default field decryption : " + e.getMessage() );
                }
            }
        }
        if (others != null) {
            for(String key:others){
                if(!json.isNull(key))
                {
                    try {
                        json.put(key, decryptRequestString(json.optString(key, null)));
                    }catch (Exception e) {
                        LOGGER.info("Exception in default field decryption : " + e.getMessage() );
                    }
                }
            }
        }
        LOGGER.fine("Completed default field decryption");
    }

    public Long getLoginID() {
        return loginID;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}

/*
 * Builds the JSON error body for a failed request from an error definition and, optionally, a
 * detail message key and a list of causes. The constructors set the HTTP status and help link from
 * the error, then load the resource bundle. getContent translates the title, detail and cause keys
 * through that bundle when the body is rendered, and nests the result under "error".
 */
package com.calvodex.ads.fw.common.api.rest.response;

import com.calvodex.ads.fw.common.exception.ADSErrorCause;
import com.calvodex.ads.fw.common.exception.ADSErrorInterface;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to represent error response
 */
public class APIResponseError extends APIResponse {
    private ADSErrorInterface error;
    private Object detail;
    private List<ADSErrorCause> causes;
    private ADSResourceBundle rb;
    private URL helpLink;

    /**
     * This constructor is used to generate Error response without detail
     * @param error ADSError
     */
    public APIResponseError(ADSErrorInterface error) {
        this(error, null);
    }

    /**
     * Takes the error definition and detail message from the exception, then copies its causes
     * after the main constructor has finished.
     */
    public APIResponseError(ADSException exception) {
        this(exception.getErrorObj(),exception.getDetailMessage());
        setErrorCausesFromException(exception);
    }

    /**
     * This constructor is used to generate Error response
     * @param error ADSError
     * @param detail The object which will be translated using resourcebundle & used in error response
     */
    public APIResponseError(ADSErrorInterface error, Object detail) {
        this.error = error;
        this.detail = detail;
        // This runs before the bundle lookup, so a failure to fetch the help link aborts
        // construction even when a bundle would be available.
        setAPIStatus(error);
        setContentType("application/json");
        setCharacterEncoding("UTF-8");
        try {
            // If the bundle lookup throws, rb is left null instead of failing the constructor.
            this.rb = I18N.getInstance().getBundle();
        }
        catch (Exception ex){
            this.rb = null;
        }
    }

    private void setAPIStatus(ADSErrorInterface error) {
        setStatus(error.getStatus());
        try {
            this.setHelpLink(ObjectFactory.getInstance().getRestAPIAdapterImpl().getHelpLink(error));
        }catch (Exception ex){
            // Any adapter failure is wrapped in an ADSException, so the error response itself
            // cannot be built.
            throw new ADSException("Error in getting help link", ex);
        }
    }

    private void setErrorCausesFromException(ADSException exception){
        try {
            this.causes = exception.getCauses();
        }catch (Exception e){
            // If reading the causes throws, the response is sent without a causes list.
            this.causes = null;
        }
    }

    private JSONObject getErrorObject() {
        JSONObject errorJSON = new JSONObject();
        errorJSON.put("code", error.getCode());
        errorJSON.put("title", rb.getString(error.getTitle()));
        // The detail is shown only for statuses below 500; for an ADSInternalError with status
        // 500, any detail is replaced by the generic internal error message, and any other 5xx
        // error gets no detail.
        if (error.getStatus() < 500 && detail != null) {
            errorJSON.put("detail", rb.getString(detail.toString()));
        } else if (error instanceof ADSInternalError) {
            errorJSON.put("detail", rb.getString("ads.common.error.internal_error"));
        }
        // Each cause's title and detail are treated as bundle keys and translated, and an empty
        // list omits "causes".
        if (causes != null && !causes.isEmpty()) {
            JSONArray causesArray = new JSONArray();
            for (ADSErrorCause c : causes) {
                JSONObject cObj = new JSONObject();
                cObj.put("title", rb.getString(c.getTitle()));
                cObj.put("detail", rb.getString(c.getDetail()));
                causesArray.put(cObj);
            }
            errorJSON.put("causes", causesArray);
        }
        if (helpLink != null) {
            errorJSON.put("help", helpLink.toString());
        }
        return errorJSON;
    }

    public void setHelpLink(URL helpLink) {
        this.helpLink = helpLink;
    }

    /**
     * Returns a body of the form {"error": {...}}, built fresh on each call from the current
     * fields.
     */
    @Override
    public String getContent() {
        JSONObject content = new JSONObject();
        content.put("error", getErrorObject());
        return content.toString();
    }
}

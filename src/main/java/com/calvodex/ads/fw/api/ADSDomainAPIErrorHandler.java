package com.calvodex.ads.fw.api;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p>
 * This class has methods to format the error responses based on the error code
 * given and also holds all the message constants used in ADSDomainAPI class as
 * static fields <br/></p>
 * <pre> {@code
 * 	SAMPLE RESPONSE FORMAT
 *      {DOMAIN_STATUS:FAILURE, ERROR_MSG: "INVALID_DOMAIN"}    
 * }
 * </pre>
 * <br/>
 * @see ExposedAPIErrorHandlerImpl
 *
 */
public class ADSDomainAPIErrorHandler extends ExposedAPIErrorHandlerImpl {

    /**
     * These codes are returned verbatim as ERROR_MSG values, so API clients depend on the exact
     * strings.
     */
    public static final String INVALID_DOMAIN = "INVALID_DOMAIN";
    public static final String DOMAIN_NOT_AVAILABLE = "DOMAIN_NOT_AVAILABLE";
    public static final String INVALID_OR_INSUFFICIENT_CREDENTIAL = "INVALID_OR_INSUFFICIENT_CREDENTIAL";
    public static final String FAILURE_IN_SERVER = "FAILURE_IN_SERVER";

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns proper error response JSONObject based on input error code.
     *
     * @param code Error code
     * @return Error Response JSONObject
     */
    @Override
    public JSONObject getErrorResponse(String code) {
        JSONObject error = new JSONObject();
        try {
            // Builds the shape {DOMAIN_STATUS: FAILURE, ERROR_MSG: code}. With a null code,
            // org.json's put removes the key, so ERROR_MSG is left out.
            error.put("DOMAIN_STATUS", "FAILURE");
            error.put("ERROR_MSG", code);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to format error response for given code. ", ex);
        }
        return error;
    }
}

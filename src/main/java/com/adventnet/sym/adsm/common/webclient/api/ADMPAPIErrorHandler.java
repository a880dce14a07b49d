/*
 * Maps five API error codes to SEVERE statuses carrying message keys for unauthorized user,
 * unauthorized API, missing license, no results and request creation failure. Any other code is
 * passed to the inherited handler. getErrorString turns the result into JSON text.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class ADMPAPIErrorHandler extends RestAPIErrorHandlerImpl {
    private static Logger logger;

    public ADMPAPIErrorHandler() {
    }

    @Override
    public Properties getErrorProperties(String errorCode, Properties params) {
        if (errorCode.equals("00001001")) {
            return this.getFormattedStatus("SEVERE", "admp.restapi.error.user_not_authorized", "00001001");
        }
        if (errorCode.equals("00001002")) {
            return this.getFormattedStatus("SEVERE", "admp.restapi.error.api_not_authorized", "00001002");
        }
        if (errorCode.equals("00001003")) {
            return this.getFormattedStatus("SEVERE", "admp.restapi.error.not_Licensed", "00001003");
        }
        if (errorCode.equals("00001004")) {
            return this.getFormattedStatus("SEVERE", "admp.restapi.error.no_results_found", "00001004");
        }
        if (errorCode.equals("00001005")) {
            return this.getFormattedStatus("SEVERE", "admp.restapi.error.request_creation_error", "00001005");
        }
        return super.getErrorProperties(errorCode, params);
    }

    /**
     * Passes null params, so any code handled by the inherited handler gets no request parameters
     * for its message.
     */
    public String getErrorString(String errorCode) {
        Properties errorProps = this.getErrorProperties(errorCode, null);
        String str = JSONUtil.getJSONString(errorProps);
        return str;
    }

    static {
        logger = Logger.getLogger("ADSLogger");
    }
}

/*
 * Wraps the result left by the parent REST API parser into the common response structure from
 * APFActionParserUtil, and writes it back into actionResult in place of the raw result. There are
 * three paths: a success response that carries the delta token and HTTP status, an error response
 * when the stored result is an Exception, and an error response when building the wrapper itself
 * fails.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFQuickActionParser extends APFActionRESTAPIParserImpl {
    private static final Logger LOGGER = Logger.getLogger(APFQuickActionParser.class.getName());

    @Override
    public void doParse() throws Exception {

        // This must run first, because it fills actionResult, which every branch below reads.
        super.doParse();
        try {

            // A stored Exception marks a failed action. Its message and the exception object go
            // into the data block, and the last argument flags the response as an error.
            if(actionResult.getResult() instanceof Exception) {
                Exception exception = (Exception) actionResult.getResult();
                JSONObject data = new JSONObject();
                data.put("EXCEPTION_TITLE",exception.getMessage());
                data.put("EXCEPTION_TRACE",exception);
                // On the exception path no delta token or HTTP status is given.
                JSONObject response = APFActionParserUtil.constructResponseStructure(actionInput.getRequestId(), actionResult.getResultStatus(), false,data, null, null,true);
                actionResult.setResult(response);
            }
            else {
                // The cast expects the executor's response to be an HttpUtil.HttpResult. If it is
                // not, the ClassCastException is handled by the catch below, which produces an
                // error response instead.
                JSONObject response = APFActionParserUtil.constructResponseStructure(actionInput.getRequestId(), actionResult.getResultStatus(), false, actionResult.getResult(), actionParserBean.getDeltaToken(), ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getStatus(), false);
                actionResult.setResult(response);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in REST API parser ", e);
            JSONObject data = new JSONObject();
            data.put("EXCEPTION_TITLE", e.getMessage());
            data.put("EXCEPTION_TRACE", e);
            JSONObject response = APFActionParserUtil.constructResponseStructure(actionResult.getResultStatus(), actionResult.getResultStatus(), false, data, null, null, true);
            actionResult.setResult(response);
        }
    }
}

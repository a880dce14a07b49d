/*
 * Turns the outcome of a connection REST action into the action result. An exception from the
 * builder or executor, an HTML response, or a failure while reading the response marks the result
 * unsuccessful. For any other response the status follows the HTTP success flag. On failure, the
 * result is replaced by an error message taken from the response, using paths stored for the URL
 * in the APFAPIValues table.
 */
package com.calvodex.wsmfw.apf.integration.connection.cmf.parser;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.core.parser.impl.APFActionRESTAPIParserImpl;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFConnectionParserImpl extends APFActionRESTAPIParserImpl {

    private static final Logger LOGGER = Logger.getLogger(APFConnectionParserImpl.class.getName());
    private static final String HTML = "html";


    @Override
    public void doParse() throws Exception {
        // When both are set, the builder's exception takes precedence over the executor's.
        Exception exception = actionBuilderBean.getException() == null ? actionExecutorBean.getException() : actionBuilderBean.getException();
        if (exception == null) {
            HttpUtil.HttpResult result = (HttpUtil.HttpResult) actionExecutorBean.getActionResponse();
            actionResult.setResult(result);
            // An HTML body keeps the raw HttpResult as the result and is not parsed any further.
            if (result.getContentType().contains(HTML)) {
                actionResult.setResultStatus(false);
                return;
            }
            try {
                Object data = APFActionParserUtil.getRESTAPIResponse(actionExecutorBean);
                actionResult.setResultCode(APFActionParserUtil.getResultCode(actionExecutorBean));
                actionResult.setResultStatus(result.isSuccess());
                // Retry is switched off for every response that gets this far.
                actionResult.setRetryNeeded(false);
                APFActionInput actionInput = actionExecutorBean.getActionBuilderBean().getActionInput();
                Row urlValuesRow = (Row) DBUtil.getRowFromTable("APFAPIValues", "URL_ID", actionInput.getURLId());
                if (urlValuesRow != null) {
                    try {
                        LOGGER.log(Level.FINE, "Going to parse failure response");
                        if (!result.isSuccess()) {
                            String structure = (String) urlValuesRow.get("FAILURE_RESPONSE_STRUCTURE");
                            if (structure != null) {
                                // Paths are split on ;; and tried in order. With a structure
                                // a.message;;error_description, if the first path gives JSON null
                                // or not found, the generic error key is set and the second path
                                // is tried. The first value found replaces the result and ends the
                                // loop.
                                String[] paths = structure.split(";;");
                                for (String path : paths) {
                                    Object value = JSONTransformerUtil.transform(path, data);
                                    if (value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND)) {
                                        actionResult.setResult("apf.application.credential.general.error_description");
                                        continue;
                                    }
                                    actionResult.setResult(value);
                                    break;
                                }
                            } else {
                                LOGGER.log(Level.INFO, "Failure response structure is not found");
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "No error response found in result");
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred in REST API parser :: ", e);
                actionResult.setResult(e);
                actionResult.setResultStatus(false);
            }
        } else {
            LOGGER.log(Level.FINE, "Exception is forward from the builder or executor");
            actionResult.setResult(exception);
            actionResult.setResultStatus(false);
        }
    }
}

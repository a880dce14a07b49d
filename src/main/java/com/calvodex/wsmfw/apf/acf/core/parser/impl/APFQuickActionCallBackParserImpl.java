package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <P>
 *  This class extends the {@link APFActionRESTAPIParserImpl}, along with that provides the functionality to send the response back to caller via callback method. 
 *  The response is sent along with the delta token, success status and status code.
 * </P>
 * 
 * <P>
 * <pre> 
 * Make sure to complete the initialization i.e, {@link APFQuickActionCallBackParserImpl#initWithDbData(APFActionParserBean)} or {@link APFQuickActionCallBackParserImpl#initWithJSONData(APFActionParserBean, JSONObject)}. 
 *  Before start consuming this {@link APFQuickActionCallBackParserImpl#doParse()} method. 
 *  </pre> 
 * <P>
 * 
 * <P>
 * <pre>
 * Major Responsibilities done by this implementation.
 * <ul>
 * <li>Send response back to caller via call back provided</li>
 * </ul>
 */
public class APFQuickActionCallBackParserImpl extends APFActionRESTAPIParserImpl {
	
	private static final Logger LOGGER = Logger.getLogger(APFQuickActionCallBackParserImpl.class.getName());
	
	/**
	 * Method to parse the response or exception generated from {@link APFActionExecutor} or {@link APFActionBuilder} or its implementation. 
	 * and send call back.
	 * Developer can override this method based on their specific changes.
	 */
	@Override
	public void doParse() throws Exception {

		super.doParse();

		try {
			
			if(actionResult.getResult() instanceof Exception) {

				Exception exception = (Exception) actionResult.getResult();

				JSONObject data = new JSONObject();
				data.put("EXCEPTION_TITLE", exception.getMessage());
				data.put("EXCEPTION_TRACE", exception);
				
				LOGGER.log(Level.INFO,"Exception is going be stored in the data storage");
				// Callback targets come from initWithJSONData; after DB initialisation they stay
				// null.
				APFActionParserUtil.sendResultToCaller(actionInput.getRequestId(),actionResult.getResultStatus(), data, null,null, callerClassName, callerMethodName);
			}
			else {

				// The delta token is sent even for failed responses, unlike the data storage
				// parser, and results are sent even when a retry is pending.
				APFActionParserUtil.sendResultToCaller(actionInput.getRequestId(),actionResult.getResultStatus(), actionResult.getResult(), actionParserBean.getDeltaToken(), ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getStatus(), callerClassName, callerMethodName);
			}	
		}
		catch(Exception e) {

			// Callback failures are only logged and are not reported back to the caller.
			LOGGER.log(Level.SEVERE,"Exception occurred in REST API parser during sending callback for quick action ", e);
		}
	}
}

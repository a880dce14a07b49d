package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <P>
 *  This class extends the {@link APFActionRESTAPIParserImpl}, along with that provides the functionality to store the response in DS. 
 *  Here the data will be stored along with delta token, success status and finally the response.
 * </P>
 * 
 * <P>
 * <pre> 
 * Make sure to complete the initialization i.e, {@link APFActionRESTAPIRespToDSImpl#initWithDbData(APFActionParserBean)} or {@link #initWithJSONData(APFActionParserBean, JSONObject)}. 
 *  Before start consuming this {@link APFActionRESTAPIRespToDSImpl#doParse()} method. 
 *  </pre> 
 * <P>
 * 
 * <P>
 * <pre>
 * Major Responsibilities done by this implementation.
 * <ul>
 * <li>Store response to DS</li>
 * </ul> 
 * </pre> 
 *  
 * </P>
 */
public class APFActionRESTAPIRespToDSImpl extends APFActionRESTAPIParserImpl {

	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIRespToDSImpl.class.getName());
	
	/**
	 * Method to parse the response or exception generated from {@link APFActionExecutor} or {@link APFActionBuilder} or its implementation. 
	 * and store the response in DS.
	 * Developer can override this method based on their specific changes.
	 */
	@Override
	public void doParse() throws Exception {

		// The parent fills actionResult first; everything here reads the outcome it left.
		super.doParse();

		try {
			
			// Any exception, from builder, executor or parsing, is stored as a title and trace
			// with no delta token or status code.
			if(actionResult.getResult() instanceof Exception) {

				Exception exception = (Exception) actionResult.getResult();

				JSONObject data = new JSONObject();
				data.put("EXCEPTION_TITLE", exception.getMessage());
				data.put("EXCEPTION_TRACE", exception);
				
				LOGGER.log(Level.INFO,"Exception is going be stored in the data storage");
				APFActionParserUtil.storeResultInDS(actionInput.getRequestId(),actionResult.getResultStatus(),actionResult.getIsRetried(), data, null, null,actionInput.getExecutableActionGroupId().toString());
			}
			else {
				// Nothing is stored while a retry is pending, so only the final attempt's result
				// reaches the data storage.
				if(!actionResult.isRetryNeeded()) {
					// A delta token is only kept for successful responses.
					String deltaToken = actionResult.getResultStatus() ? actionParserBean.getDeltaToken() : null;

					LOGGER.log(Level.FINE,"Result is going be stored in the data storage");
					// Assumes the action response is an HttpUtil.HttpResult; otherwise the cast
					// throws and the error branch below stores the exception instead.
					APFActionParserUtil.storeResultInDS(actionInput.getRequestId(),actionResult.getResultStatus(),actionResult.getIsRetried(), actionResult.getResult(), deltaToken, ((HttpUtil.HttpResult) actionExecutorBean.getActionResponse()).getStatus(), actionInput.getExecutableActionGroupId().toString());
				}
				else {
					LOGGER.log(Level.INFO,"No exception found and action is eligible for retry");
				}
			}	
		}
		catch(Exception e) {

			LOGGER.log(Level.SEVERE,"Exception occurred in REST API parser", e);

			JSONObject data = new JSONObject();
			data.put("EXCEPTION_TITLE", e.getMessage());
			data.put("EXCEPTION_TRACE", e);
			APFActionParserUtil.storeResultInDS(actionInput.getRequestId(),actionResult.getResultStatus(),actionResult.getIsRetried(), data, null, null,actionInput.getExecutableActionGroupId().toString());

		}
	}
}

/*
 * Turns the outcome of a builder and executor run into an APFActionResult for REST calls. One of
 * the two init methods must run first. initWithDbData reads the four response structures from the
 * APFAPIValues row for the input's URL id, while initWithJSONData reads them from a STRUCTURES
 * object and also takes callback names. doParse stores the raw response, code and status, then
 * decides on retry. When structures exist, it extracts the next and delta tokens, narrows a
 * successful response to attribute rows, or picks an error message from a failed one. Tokens are
 * written back to the executor and parser beans.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderUtil;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserInterface;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;
import com.calvodex.wsmfw.apf.acf.util.APFAMCommonUtil;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <P>
 *  This class is the default implementation to parse REST API response.
 * </P>
 * 
 * <P>
 * <pre> 
 * Make sure to complete the initialization i.e, {@link APFActionRESTAPIParserImpl#initWithDbData(APFActionParserBean)} or {@link APFActionRESTAPIParserImpl#initWithJSONData(APFActionParserBean, JSONObject)}. 
 *  Before start consuming this {@link APFActionRESTAPIParserImpl#doParse()} method. 
 *  </pre> 
 * <P>
 * 
 * <P>
 * <pre>
 * Major Responsibilities done by this implementation.
 * <ul>
 * <li>Parses next_token (for pagination) from the response or headers based on the next_token structure. </li>
 * <li>Parses delta token (for next delta collection) from the response or headers based on the delta_token structure.</li>
 * <li>Parses and extracts results from the response based on the success response structure.</li>
 * <li>Parses error messages from the response based on the failure response structure.</li>
 * <li>Also provides retry support for exception.</li> 
 * </ul> 
 *  
 * </pre> 
 *  
 * </P>
 */

public class APFActionRESTAPIParserImpl implements APFActionParserInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIParserImpl.class.getName());
	
	/**
	 * Set by whichever init ran. When true it enables the retry checks inside the try block and
	 * the limited-sync check, and it is passed to getResultStatus.
	 */
	public boolean isDbFlow;
	
	/**
	 * Group whose limited data sync key can suppress next-token parsing. It is only assigned when
	 * a next token structure exists, which is also the only case in which it is read.
	 */
	protected Long groupId = 0L;
	/**
	 * Becomes true once a structure source is found. While false, doParse keeps just the raw
	 * response, code and status.
	 */
	protected boolean parsingValuesDefined = false;
	
	/**
	 * Each of these paths is handed to JSONTransformerUtil.transform, and a null path skips its
	 * step. The failure path may list several alternatives separated by ;;.
	 */
	protected String nextTokenStructure = null;
	protected String deltaTokenStructure = null;
	protected String successResponseStructure = null;
	protected String failureResponseStructure = null;
	
	/**
	 * Read only by initWithJSONData; in the DB flow they stay null.
	 */
	public String callerClassName = null;
	public String callerMethodName = null;
	
	protected APFActionBuilderBean actionBuilderBean;
	protected APFActionExecutorBean actionExecutorBean;
	protected APFActionParserBean actionParserBean;
	protected APFActionInput actionInput;
	protected APFActionResult actionResult;
	
	
	/**
	 * Initialize the instance with data from DB.
	 * - Developer can override this method based on their specific changes.
	 * @param actionParserBean
	 * @throws Exception
	 */
	@Override
	public void initWithDbData(APFActionParserBean actionParserBean) throws Exception {
		
		isDbFlow = true;
		
		this.actionParserBean = actionParserBean;
		this.actionExecutorBean = actionParserBean.getActionExecutorBean();
		this.actionBuilderBean = actionExecutorBean.getActionBuilderBean();
		this.actionResult = actionParserBean.getActionResult();
		this.actionInput = actionBuilderBean.getActionInput();
		
		// A missing row leaves every structure null and parsingValuesDefined false, so doParse
		// does no structure-based parsing for this URL.
		Row urlValuesRow = (Row) DBUtil.getRowFromTable("APFAPIValues", "URL_ID",actionInput.getURLId());
		if(urlValuesRow != null) {
			
			parsingValuesDefined = true;

			if(urlValuesRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE") != null) {
				// Alongside the path, the group for the limited-sync check is chosen: the event
				// group id when present, otherwise the action group id.
				nextTokenStructure = (String) urlValuesRow.get("NEXT_TOKEN_RESPONSE_STRUCTURE");
				//mutliple event group scenarios
				groupId = actionInput.getExecutableEventGroupId() == null ? actionInput.getExecutableActionGroupId() : actionInput.getExecutableEventGroupId();
			}
			
			if(urlValuesRow.get("DELTA_TOKEN_STRUCTURE") != null) {
				deltaTokenStructure = (String) urlValuesRow.get("DELTA_TOKEN_STRUCTURE");
			}
			
			if(urlValuesRow.get("SUCCESS_RESPONSE_STRUCTURE") != null) {
				successResponseStructure = (String) urlValuesRow.get("SUCCESS_RESPONSE_STRUCTURE");
			}
			
			if(urlValuesRow.get("FAILURE_RESPONSE_STRUCTURE") != null) {
				failureResponseStructure = (String) urlValuesRow.get("FAILURE_RESPONSE_STRUCTURE");
			}
		}
		
	}

	/**
	 * Initialize the instance with data from json
	 * - Developer can override this method based on their specific changes.
	 * @param actionParserBean
	 * @param parserValues
	 */
	@Override
	public void initWithJSONData(APFActionParserBean actionParserBean, JSONObject parserValues){
		
		isDbFlow = false;
		
		this.callerClassName = parserValues.optString("CALLBACK_CLASS_NAME", null);
		this.callerMethodName = parserValues.optString("CALLBACK_METHOD_NAME", null);
		
		this.actionParserBean = actionParserBean;
		this.actionExecutorBean = actionParserBean.getActionExecutorBean();
		this.actionBuilderBean = actionExecutorBean.getActionBuilderBean();
		this.actionResult = actionParserBean.getActionResult();
		this.actionInput = actionBuilderBean.getActionInput();
		
		// getJSONObject throws if STRUCTURES is absent. An empty object leaves
		// parsingValuesDefined false, and any key missing from a non-empty one gives null for that
		// structure.
		JSONObject jsonStructures = parserValues.getJSONObject("STRUCTURES");
		if(!jsonStructures.isEmpty()) {
			
			parsingValuesDefined = true;
			
			nextTokenStructure = jsonStructures.optString("NEXT_TOKEN_RESPONSE_STRUCTURE", null);
			deltaTokenStructure = jsonStructures.optString("DELTA_TOKEN_STRUCTURE", null);
			successResponseStructure = jsonStructures.optString("SUCCESS_RESPONSE_STRUCTURE", null);
			failureResponseStructure = jsonStructures.optString("FAILURE_RESPONSE_STRUCTURE", null);
		}
		
	}

	/**
	 * Method to parse the response or exception generated from {@link APFActionExecutor} or {@link APFActionBuilder} or its implementation.
	 * Developer can override this method based on their specific changes.
	 */
	@Override
	public void doParse() throws Exception {

		// A builder exception takes precedence over an executor one. Either sends control to the
		// final else, which records it without parsing.
		Exception exception = actionBuilderBean.getException() == null ? actionExecutorBean.getException() : actionBuilderBean.getException();
		if(exception == null) {

			try {
				Object data = APFActionParserUtil.getRESTAPIResponse(actionExecutorBean);
				// Computed once and reused below to choose between success and failure parsing.
				boolean resultStatus = APFActionParserUtil.getResultStatus(actionExecutorBean,isDbFlow);
				
				// The raw response is stored first. It remains the result when no structures
				// exist, when a retry is chosen, or when no failure path matches.
				actionResult.setResult(data);
				actionResult.setResultCode(APFActionParserUtil.getResultCode(actionExecutorBean));
				actionResult.setResultStatus(resultStatus);

				// Error retry applies only to the DB flow. The builder config is saved, and no
				// token or result parsing happens on this pass.
				if(isDbFlow && actionInput.isRetryEnabled() && APFActionParserUtil.isErrorRetryNeeded(actionExecutorBean)) {

					LOGGER.log(Level.INFO,"Action is going to be retried after sometime");
					APFActionBuilderUtil.storeBuilderConfig(actionBuilderBean);
					actionResult.setRetryNeeded(true);
					
					//resetting next token value before the retry
					actionExecutorBean.setNextToken(null);
				}
				else {
					
					actionResult.setRetryNeeded(false);

					if(this.parsingValuesDefined) {

						if(resultStatus) { //IF SUCCESS RESPONSE

							LOGGER.log(Level.FINE,"Going to parse success response");

							// The next token is read only when a structure exists and the data is
							// not an empty JSONObject, JSONArray or String. For example, a
							// response of [] goes to the else branch and clears the token.
							if(nextTokenStructure != null && (!(data instanceof JSONObject) || ((JSONObject) data).length() != 0) && (!(data instanceof JSONArray) || ((JSONArray) data).length() != 0) && (!(data instanceof String) || !((String) data).isEmpty()))
							{					

								// In the DB flow, a limited data sync key for the group leaves the
								// executor's next token untouched.
								if(this.isDbFlow && APFAMCommonUtil.hasLimitedDataSyncKey(groupId.toString()))
								{
									LOGGER.log(Level.FINE,"Limited sync key is found");
								}
								else {

									LOGGER.log(Level.FINE,"Going to parse next token value for :: {0}",nextTokenStructure);

									Object value = JSONTransformerUtil.transform( nextTokenStructure, data); 

									// Either JSON null or the NOT_FOUND marker means the body
									// lacks the token. The same path is then tried against the
									// response headers, and a miss there stores null.
									if(value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND))
									{
										value = JSONTransformerUtil.transform( nextTokenStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
										actionExecutorBean.setNextToken(value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND) ? null : value.toString());
										LOGGER.log(Level.FINEST, "Next token value is :: {0} for {1} :: ", new Object[] {actionExecutorBean.getNextToken(),nextTokenStructure});
									}
									else {

										LOGGER.log(Level.FINE,"Next token value is found for :: {0}",nextTokenStructure);
										LOGGER.log(Level.FINEST, "Next token value is :: {0} for :: {1}",new Object[] {value, nextTokenStructure});

										actionExecutorBean.setNextToken(value.toString());
									}
								}

							}	
							else {
								actionExecutorBean.setNextToken(null);
								LOGGER.log(Level.FINE,"Next token structure is not found");
							}

							// value is reused, first for the delta token and then for the success
							// payload that is finally stored as the result.
							Object value;

							// The delta token follows the same body-then-headers lookup but is
							// stored on the parser bean. Without a structure, the delta token
							// already on that bean is left as is.
							if(deltaTokenStructure != null) {

								value = JSONTransformerUtil.transform( deltaTokenStructure, data);

								if(value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND)) {

									LOGGER.log(Level.FINE,"Going to parse delta token value for :: {0}",deltaTokenStructure);
									
									value = JSONTransformerUtil.transform( deltaTokenStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
									actionParserBean.setDeltaToken(value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND) ? null : value.toString());

									LOGGER.log(Level.FINEST, "Delta token value is :: {0} for :: {1}", new Object[] {actionParserBean.getDeltaToken(),deltaTokenStructure});

								}
								else {
									
									LOGGER.log(Level.FINE,"Delta token value is found for :: {0}",deltaTokenStructure);
									LOGGER.log(Level.FINEST, "Delta token value is :: {0} for :: {1}",new Object[] {value, deltaTokenStructure});
									
									actionParserBean.setDeltaToken( value.toString() );
									
								}
							}
							else
							{
								LOGGER.log(Level.FINE,"Delta token structure is not found");
							}


							// A success path that misses in both body and headers leaves value
							// null, so the stored result becomes null. Without a path, the raw
							// response set above is used.
							if(successResponseStructure != null) {

								value = JSONTransformerUtil.transform(successResponseStructure, data); 

								if(value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND))
								{
									value = JSONTransformerUtil.transform( successResponseStructure, APFActionParserUtil.getRESTAPIResponseHeaders(actionExecutorBean));
									value = value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND) ? null : value;
								}
							}
							else 
							{
								LOGGER.log(Level.FINE,"Success response structure is not found");
								value = actionResult.getResult();
							}


							// A single JSONObject is wrapped in a JSONArray, and the array is
							// passed with the app entity's attribute bean to
							// getJSONArrayFromResults. A value of any other type, such as a
							// String, makes the cast throw, and the catch below records that as a
							// failed result.
							APFAttributeBean attributeBuilder = new APFAttributeBean(actionInput.getAppEntityId()).build();
							value = (value != null) ? APFAttributeHandler.getJSONArrayFromResults(attributeBuilder, (value instanceof JSONObject) ? new JSONArray().put(value) : (JSONArray) value ) : null;

							actionResult.setResult( value );

						}
						else {
							// A failed response always clears the next token.
							actionExecutorBean.setNextToken(null);
							LOGGER.log(Level.FINE,"Going to parse failure response");
							
							if(failureResponseStructure != null) {

								// Paths are tried in order, and the first one that yields a value
								// replaces the raw result. For example, with a;;b and only b
								// present, b's value is stored; with neither present, the raw
								// response stays.
								String[] paths = failureResponseStructure.split(";;");

								for(String path:paths) {

									Object value = JSONTransformerUtil.transform( path, data);
									if(!(value.equals(JSONObject.NULL) || value.equals(JSONTransformerUtil.NOT_FOUND))) {
										actionResult.setResult(value);
										break;
									}
								}
							}
							else {
								LOGGER.log(Level.FINE,"Failure response structure is not found");
							}
						}
					}
					else {
						LOGGER.log(Level.FINE,"API values not found");
					}
				}	
			}
			catch(Exception e) {

				// Any failure while parsing, including in the transform or attribute steps,
				// becomes a failed result holding the exception, with the next token cleared.
				LOGGER.log(Level.SEVERE,"Exception occurred in REST API parser", e);

				actionExecutorBean.setNextToken(null);
				actionResult.setResult(e);
				actionResult.setResultStatus(false);

				// Retry after a parse exception is again limited to the DB flow. Unlike the
				// error-retry path, the builder config is not stored here.
				if(isDbFlow && actionInput.isRetryEnabled() && APFActionParserUtil.isExceptionRetryNeeded(actionExecutorBean,e)) {

					LOGGER.log(Level.INFO,"Action is going to be retried after sometime");
					actionResult.setRetryNeeded(true);
				}
			}
		}
		else {
			LOGGER.log(Level.INFO,"Exception is forward from the builder or executor");
			
			actionExecutorBean.setNextToken(null);
			actionResult.setResult(exception);
			actionResult.setResultStatus(false);

			// Unlike the two retry checks above, this one does not depend on isDbFlow.
			if(actionInput.isRetryEnabled() && APFActionParserUtil.isExceptionRetryNeeded(actionExecutorBean,exception)) {

				LOGGER.log(Level.INFO,"Action is going to be retried after sometime");
				actionResult.setRetryNeeded(true);
			}
		}
	}
	
	

}

package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorInterface;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 
 * APF action wrapper executor impl class for doing web requests/responses.
 * <br> Supports HTTP POST, PATCH, PUT, GET methods to send request
 * <br> Request body content should be JSON.
 * <br> Supports below context type:
 * 		 application/json
 * 		 application/json-patch+json
 * 
 */
public class APFActionRESTAPIExecutorImpl implements APFActionExecutorInterface {

	private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIExecutorImpl.class.getName());
	
	/**
	 * Implemented method to do actual business logic of action processing
	 * 
	 */
	@Override
	public void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception {

		APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
		
		// Proceed only if there is no exception
		if ( actionBuilderBean.getException() == null ) {
			
			try {
				
				APFActionInput actionInput = actionBuilderBean.getActionInput();
				APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
				APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
				
				// From the second page on, the token is applied to the URL, params or body before
				// the URL is built.
				if (actionExecutorBean.hasNext()) {
					APFActionExecutorHandler.setNextToken(actionExecutorBean);
					
					//authorization code is already written for the first time; So, if any pagination is available, it needs to be called again
					if( actionInput.getCredentialId() != null ) {
						// Authorization headers are rebuilt for each page, since the token may
						// change the URL or params they depend on.
						apiBuilder.appendHeaders(APFCredentialModuleHandler.getAuthorizationHeaderMap( actionInput, actionInput.getCredentialId(), null, APFCredentialUtil.getURLKeys(actionInput.getCredentialId(),actionInput.getAppConfigId()), apiBuilder, actionBuilderBean.getURLBuilder()));
					}
				}
				
				//To convert query params into as follows
				// api?key1=value1&key2=value2&c=d&...
				String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());;
				
				HttpUtil.HttpResult httpResponse = constructHttpReqAndGetResponse(absoluteURL,urlBuilder,apiBuilder);
				
				if (httpResponse.isSuccess()) {
					LOGGER.log(Level.FINE,"APFActionRESTAPIExecutorImpl Response : Http Result is success.");
				} else {
					LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Error Response  {0}" ,httpResponse.toString());
				}
				// Failed HTTP statuses are stored as responses too; only exceptions set the
				// exception field.
				actionExecutorBean.setActionResponse(httpResponse);
				
			} catch ( Exception e ) {
				LOGGER.log(Level.SEVERE,"Exception occurred in executor",e);
				// Errors are recorded on the bean instead of thrown, so callers must check
				// getException.
				actionExecutorBean.setException(e);
			}
		}
		else {
			LOGGER.log(Level.INFO,"Exception is forward from the builder");
			actionExecutorBean.setException(actionBuilderBean.getException());
		}
	}

	@Override
	public void reExecute(APFActionExecutorBean actionExecutorBean) throws Exception {
	    APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
        // Proceed only if there is no exception
        if ( actionBuilderBean.getException() == null ) {
            try {
                APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
                APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
                //To convert query params into as follows
                // api?key1=value1&key2=value2&c=d&...
                String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());;
                
                HttpUtil.HttpResult httpResponse = constructHttpReqAndGetResponse(absoluteURL,urlBuilder,apiBuilder);
                
                if (httpResponse.isSuccess()) {
                    LOGGER.log(Level.FINE,"APFActionRESTAPIExecutorImpl Response : Http Result is success.");
                } else {
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Error Response  {0}" ,httpResponse.toString());
                }
                actionExecutorBean.setActionResponse(httpResponse);
            } catch ( Exception e ) {
                LOGGER.log(Level.SEVERE,"Exception occurred in executor",e);
                actionExecutorBean.setException(e);
            }
        }
        else {
            LOGGER.log(Level.INFO,"Exception is forward from the builder");
            actionExecutorBean.setException(actionBuilderBean.getException());
        }
	}
	
	/**
	 * To construct http request and return http response. Derived classes can 
	 * override this call to change request specifics
	 * @param absoluteURL
	 * @param urlBuilder
	 * @param apiBuilder
	 * @return
	 * @throws Exception
	 */
	public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL,APFAPIURLBean urlBuilder,APFAPIBean apiBuilder) throws Exception {
		Object bodyContentObj = apiBuilder.getBodyContent();
		JSONObject bodyContent;
		if(bodyContentObj == null) {
			bodyContent = new JSONObject();
		} else if(bodyContentObj instanceof JSONObject) {
			bodyContent = (JSONObject)bodyContentObj;
		} else if(bodyContentObj instanceof HashMap) {
			bodyContent = new JSONObject((Map) bodyContentObj);
		} else {
			// Any other body object is handed to the JSONObject constructor, which reads it as a
			// bean through its getters.
			bodyContent = new JSONObject(bodyContentObj);
		}
		LOGGER.log(Level.FINE,"RestAPIExecutor : Going to send third party request");
		HttpUtil.HttpResult httpResponse = HttpUtil.processHttpRequest(absoluteURL,urlBuilder.getMethod(),new JSONObject(apiBuilder.getHeaders()),bodyContent,urlBuilder.getTimeout());
		LOGGER.log(Level.FINE,"RestAPIExecutor : Third party request completed");
		return httpResponse;
	}

}

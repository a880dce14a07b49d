/*
 * Copies the outcome of a builder and executor run into the shared APFActionResult without
 * changing the data. initWithDbData must run before doParse, because it pulls the executor,
 * builder and result beans out of the parser bean. doParse then stores either the executor's
 * response with its code and status, or the exception raised earlier.
 */
package com.calvodex.wsmfw.apf.acf.core.parser.impl;

import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserInterface;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Common implementation of the parser.
 * It just stores the execution response or the forwarded exception based on the execution status.
 * No operations are performed on the data in this implementation.
 */
public class APFActionCommonParserImpl implements APFActionParserInterface {

	
	private static final Logger LOGGER = Logger.getLogger(APFActionCommonParserImpl.class.getName());
	
	APFActionParserBean actionParserBean;
	APFActionExecutorBean actionExecutorBean;
	APFActionBuilderBean actionBuilderBean;
	APFActionResult actionResult;
	
	@Override
	public void initWithJSONData(APFActionParserBean actionParserBean, JSONObject parserValues) {
		
	}

	@Override
	public void initWithDbData(APFActionParserBean actionParserBean) {
		this.actionParserBean = actionParserBean;
		this.actionExecutorBean = actionParserBean.getActionExecutorBean();
		this.actionResult = actionParserBean.getActionResult();
		// The builder bean is reached through the executor bean, so the parser bean must already
		// hold an executor bean when this runs.
		this.actionBuilderBean = actionExecutorBean.getActionBuilderBean();
	}

	@Override
	public void doParse() throws Exception {

		// A builder exception takes precedence; an executor exception is used only when the
		// builder recorded none.
		Exception exception = actionBuilderBean.getException() == null ? actionExecutorBean.getException() : actionBuilderBean.getException();
		if(exception == null) {
			LOGGER.log(Level.INFO,"Response is going to be stored in result");
			actionResult.setResult(actionExecutorBean.getActionResponse());
			actionResult.setResultCode(APFActionParserUtil.getResultCode(actionExecutorBean));
			// The result status is computed here with the DB-flow flag always set to true.
			actionResult.setResultStatus(APFActionParserUtil.getResultStatus(actionExecutorBean,true));
		}
		else {
			LOGGER.log(Level.INFO,"Exception is forward from the builder or executor");
			// On failure the exception itself becomes the result, and no result code is set.
			actionResult.setResult(exception);
			actionResult.setResultStatus(false);
		}
	}

}

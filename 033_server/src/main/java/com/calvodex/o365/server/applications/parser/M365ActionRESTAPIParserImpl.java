/*
 * Records the remaining rate-limit count from each REST action response, then hands the response
 * to the inherited parsing.
 */
package com.calvodex.o365.server.applications.parser;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.o365.server.applications.ApplicationHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;
import com.calvodex.wsmfw.apf.acf.core.parser.impl.APFActionRESTAPIRespToDSImpl;

import org.json.JSONObject;

public class M365ActionRESTAPIParserImpl extends APFActionRESTAPIRespToDSImpl {

	@Override
	public void doParse(APFActionParserBean obj) throws Exception {
		APFActionExecutorBean bean = obj.getActionExecutorBean();
		HttpUtil.HttpResult res = (HttpUtil.HttpResult)bean.getActionResponse();
		JSONObject header = res.getHeaders();
		// Stores the x-ratelimit-remaining header in a static field on ApplicationHandler. If the
		// header is absent or not numeric, optInt yields 5, so it reads as five calls left.
		ApplicationHandler.freshserviceRateLimitRemaining = header.optInt("x-ratelimit-remaining", 5);
		// Runs after the header read, so the counter is updated even if the base parsing then
		// throws.
		super.doParse(obj);
	}

}

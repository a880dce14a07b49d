/*
 * Before the inherited REST response parsing runs, stores the remaining-request count from the
 * response headers in FreshServiceApplicationHandler's shared static field, but only when the
 * action's URL name passes that handler's isValidURL check.
 */
package com.calvodex.o365.server.applications.parser;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.o365.server.applications.handler.FreshServiceApplicationHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.impl.APFActionRESTAPIRespToDSImpl;

import org.json.JSONObject;

public class M365ActionRESTAPIParserImpl extends APFActionRESTAPIRespToDSImpl {
    @Override
    public void doParse() throws Exception {

        APFActionExecutorBean actionExecutorBean = actionParserBean.getActionExecutorBean(); // actionParserBean will be initialized in super class
        String urlName = actionExecutorBean.getActionBuilderBean().getURLBuilder().getURLName();
        if(FreshServiceApplicationHandler.isValidURL(urlName)){
            // The response is cast to HttpUtil.HttpResult, so it must be one for matching URLs; a
            // missing x-ratelimit-remaining header stores 5.
            HttpUtil.HttpResult httpResult = (HttpUtil.HttpResult) actionExecutorBean.getActionResponse();
            JSONObject headers = httpResult.getHeaders();
            FreshServiceApplicationHandler.freshserviceRateLimitRemaining = headers.optInt("x-ratelimit-remaining", 5);
        }

        super.doParse();
    }
}

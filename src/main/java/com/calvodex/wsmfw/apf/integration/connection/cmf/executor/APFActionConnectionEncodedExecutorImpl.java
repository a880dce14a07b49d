/*
 * Sends URL-encoded form requests through the parent executor, always to the absolute URL held by
 * the URL bean.
 */
package com.calvodex.wsmfw.apf.integration.connection.cmf.executor;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.executor.impl.APFActionPostUrlEncodedExecutorImpl;

public class APFActionConnectionEncodedExecutorImpl extends APFActionPostUrlEncodedExecutorImpl{

    @Override
    public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        // The passed URL is overwritten, so the parent gets the bean's URL rather than the
        // caller's value.
        absoluteURL = urlBuilder.getAbsoluteURL();
        return super.constructHttpReqAndGetResponse(absoluteURL, urlBuilder, apiBuilder);
    }
}

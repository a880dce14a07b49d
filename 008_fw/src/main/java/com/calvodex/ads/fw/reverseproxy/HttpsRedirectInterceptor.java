package com.calvodex.ads.fw.reverseproxy;

import com.calvodex.ads.fw.util.XMLHandler;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

public class HttpsRedirectInterceptor extends AbstractInterceptor {

private static Boolean isHttpDisbaled = null;
    /**
     * Plain HTTP counts as enabled only if server.xml defines a port for the WebServer connection.
     */
    public void init() throws Exception{
        name = "Https Redirect interceptor";
        XMLHandler serverXML = new XMLHandler("server.xml");
        isHttpDisbaled = serverXML.getConnectionSettings("name", "WebServer", "port")==null;
    }
    
    public Outcome handleRequest(Exchange exc) throws Exception {
        int localPort = exc.getHandler().getLocalPort();
        // When plain HTTP is disabled, requests on port 80 are sent to the same host and URI over https.
        // isHttpDisbaled is null until init runs, so calling this before then throws.
        if (localPort == 80 && isHttpDisbaled) {
            String targetString =  "https://"+ exc.getOriginalHostHeaderHost() + exc.getRequest().getUri();
            exc.setResponse(Response.redirect(targetString, false).build());
            return Outcome.RETURN;
        }
        return Outcome.CONTINUE;
    }
}

/*
 * Redirects each request that arrives on local port 80 to the same host and URI over https and
 * ends the chain there; requests on other ports go on unchanged.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

public class HttpsRedirectInterceptor extends AbstractInterceptor {

  @Override
  public void init() throws Exception {
      this.name="Https Redirect interceptor";
  }

  @Override
  public Outcome handleRequest(Exchange exc) throws Exception {
    int localPort = exc.getHandler().getLocalPort();
    if(localPort == 80){
      // No port is added, so the redirect targets the default https port.
      String targetString = "https://"+exc.getOriginalHostHeaderHost()+exc.getRequest().getUri();
      exc.setResponse(Response.redirect(targetString, false).build());
      return Outcome.RETURN;
    }
    return Outcome.CONTINUE;
  }
}

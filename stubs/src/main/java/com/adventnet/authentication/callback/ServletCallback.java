// Stand-in for the host framework's authentication layer: JAAS callback through which the login
// handler hands a login module the HTTP request of the sign-in.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

public class ServletCallback implements Callback {

    private HttpServletRequest request;

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    public void setHttpServletRequest(HttpServletRequest request) {
        this.request = request;
    }

}

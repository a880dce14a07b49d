// Stand-in for the host framework's request security layer: hook through which the product adds
// parameter rules for the parameters a URL's configured rules do not name; by default none.
package com.adventnet.iam.security;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DefaultSecurityProvider {

    /** Rules for the request's dynamic parameters; null when there are none. */
    public List<ParameterRule> getDynamicParameterRules(HttpServletRequest request) {
        return null;
    }
}

// Stand-in for the host framework's request security layer: the rule of the URL a request matched,
// which the security filter puts in the request attribute "urlrule"; it carries the URL's custom
// attributes (e.g. "api-method", "audit-operation-key").
package com.adventnet.iam.security;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActionRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final Map<String, String> customAttributes = new LinkedHashMap<>();

    public ActionRule(String path) {
        this.path = path;
    }

    public ActionRule(String path, Map<String, String> customAttributes) {
        this.path = path;
        if (customAttributes != null) {
            this.customAttributes.putAll(customAttributes);
        }
    }

    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

}

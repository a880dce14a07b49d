/*
 * Contract for adapters that supply the REST API mapping, path-resource checks, error help links
 * and an annotation resolver.
 */
package com.calvodex.ads.fw.common.api;

import com.calvodex.ads.fw.common.api.rest.annotation.RestAnnotationResolver;
import com.calvodex.ads.fw.common.exception.ADSErrorInterface;

import java.net.URL;

import org.json.JSONObject;

public interface RestAPIAdapter {
    JSONObject getServletAPIClass();

    boolean isValidPathResource(String path);

    URL getHelpLink(ADSErrorInterface error);

    RestAnnotationResolver getRestAnnotationResolver();
}

package com.calvodex.ads.fw.common.api.rest.annotation;

import java.lang.annotation.Annotation;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the value of a handler parameter from the request, as its annotation says.
 */
public interface RestAnnotationResolver {

    /**
     * paramDataType is the declared type of the handler parameter being filled.
     */
    Object getParameterValue(HttpServletRequest request, Annotation annotation, Class<?> paramDataType);
}

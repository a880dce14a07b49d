package com.calvodex.ads.fw.common.api.rest.annotation;

import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hands the request body, read as the given content type, to the handler parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestBody {
    /**
     * Format the body is read in. JSON unless stated otherwise.
     */
    ADSRestConstants.ContentType contentType() default ADSRestConstants.ContentType.JSON;
}

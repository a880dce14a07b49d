package com.calvodex.ads.fw.common.api.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a handler parameter to the locator that follows the named resource in the request path,
 * e.g. @PathParam("applications") takes "12" from ".../applications/12".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PathParam {
    /**
     * Name of the resource in the path. The value bound is the segment that follows it.
     */
    String value();
}

package com.calvodex.ads.fw.common.api.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hands the filter of the request to an ADSRestFilter handler parameter; resourceName names the
 * API resource whose fields the filter may use. Resolved by the product's RestAnnotationResolver.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Filter {
    /**
     * Defaults to empty, so the annotation can be used without naming a resource.
     */
    String resourceName() default "";
}

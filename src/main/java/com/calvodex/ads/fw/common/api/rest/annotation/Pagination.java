package com.calvodex.ads.fw.common.api.rest.annotation;

import com.calvodex.ads.fw.common.table.bean.ADSPagination;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Hands the paging of the request ("from" or "cursor", and "limit") to an ADSPagination handler
 * parameter. A limit that is missing or out of 1..maxLimit becomes defaultLimit; a defaultLimit
 * of -1 means maxLimit.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Pagination {
    /**
     * Selects offset paging ("from") or cursor paging ("cursor"). OFFSET applies unless this is
     * set.
     */
    ADSPagination.PaginationType value() default ADSPagination.PaginationType.OFFSET;

    /**
     * Largest limit accepted. A requested limit above it, or below 1, is replaced by defaultLimit.
     */
    int maxLimit() default 100;

    /**
     * Used when the limit is missing or out of range. -1 means maxLimit, so with both defaults a
     * missing limit gives 100.
     */
    int defaultLimit() default -1;
}

package com.calvodex.aiagent.common.exception.codes;

/**
 * Shared contract of the status code enums; ErrorCodeFormatter reads getCode and getMessage.
 */
public interface StatusCodeProvider {

    Long getCode();

    String getMessage();

    boolean isI18N();
}

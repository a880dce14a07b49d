/*
 * Builds exception messages as "[code] text", where the text is the provider's message or a
 * caller's override. For example, ENTRY_NOT_FOUND with no override gives "[20002] No entries for
 * the given ID is present".
 */
package com.calvodex.aiagent.common.exception;

import com.calvodex.aiagent.common.exception.codes.StatusCodeProvider;

public class ErrorCodeFormatter {

    protected static String format(StatusCodeProvider errorCode) {
        return "[" + errorCode.getCode() + "] " + errorCode.getMessage();
    }

    protected static String format(StatusCodeProvider errorCode, String customMessage) {
        return "[" + errorCode.getCode() + "] " + customMessage;
    }

    private ErrorCodeFormatter() {
    }
}

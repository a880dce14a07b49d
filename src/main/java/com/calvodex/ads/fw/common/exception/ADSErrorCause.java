package com.calvodex.ads.fw.common.exception;

/**
 * One cause of an ADSException, shown in the "causes" of an API error: its title and detail, both
 * resource bundle keys.
 */
public interface ADSErrorCause {

    /**
     * Both values are resource bundle keys, not display text.
     */
    String getTitle();

    String getDetail();
}

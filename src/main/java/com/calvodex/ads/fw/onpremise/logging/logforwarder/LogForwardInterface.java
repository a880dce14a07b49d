package com.calvodex.ads.fw.onpremise.logging.logforwarder;

import java.util.HashMap;

/**
 * A log forwarder (syslog, Splunk, ...): formats a log message for its target with the
 * forwarder's configuration and sends it, optionally stamped with the time of the event.
 * sendMessage returns whether the message was sent.
 */
public interface LogForwardInterface {

    boolean sendMessage(HashMap msg, HashMap config);

    /**
     * The Long overloads take the event time to stamp the message with; the others send or format
     * the message without it.
     */
    boolean sendMessage(HashMap msg, HashMap config, Long time);

    String formatMessage(HashMap msg, HashMap config);

    String formatMessage(HashMap msg, HashMap config, Long time);
}

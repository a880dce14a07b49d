/*
 * A single action, able to throw any exception, that APFRetryManager runs and repeats.
 */
package com.calvodex.wsmfw.apf.discovery.util.retry;

@FunctionalInterface
public interface APFRetry {
    void execute() throws Exception;
}

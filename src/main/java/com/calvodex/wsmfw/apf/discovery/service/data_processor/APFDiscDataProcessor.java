/*
 * Declares a discovery data processor's callbacks: initialization, per-string data handling,
 * completion, failure and clean-up.
 */
package com.calvodex.wsmfw.apf.discovery.service.data_processor;

public interface APFDiscDataProcessor {

    public void handleInitialization() throws Exception;

    public void processData(String data) throws Exception;

    public void handleCompletion() throws Exception;

    public void handleFailure();

    public void handleCleanUp();
}

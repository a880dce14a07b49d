/*
 * Contract an application supplies to the action framework: common space and persistence, thread
 * pool naming and availability, application templates, stopping the queue, and cleaning up after a
 * referenced action or event.
 */
package com.calvodex.wsmfw.apf.acf.interfaces;

import com.adventnet.persistence.Persistence;

import org.json.JSONObject;

public interface APFACFInterface {

    String getCommonSpaceName();

    Persistence getCommonDBPersistence();

    String getThreadPoolName(String moduleName);

    boolean isThreadAvailable();

    JSONObject getApplicationsTemplates(Long assetId, String importType);

    boolean stopQueue(boolean isRetry);

    boolean processCleaning(long referenceActionId, boolean isEvent);
    
}

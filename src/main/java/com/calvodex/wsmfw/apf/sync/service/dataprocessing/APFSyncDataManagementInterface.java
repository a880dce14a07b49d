/*
 * Contract for starting a sync run's data management.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing;

public interface APFSyncDataManagementInterface {

    void start() throws Exception;
}

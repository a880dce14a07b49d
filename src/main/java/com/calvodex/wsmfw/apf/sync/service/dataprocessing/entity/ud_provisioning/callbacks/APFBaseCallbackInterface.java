/*
 * Contract for callback handlers: separate create, update and delete actions, a general
 * performAction entry, and a completion step given a process status and a task status.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks;

import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;

public interface APFBaseCallbackInterface {

    void createAction() throws Exception;

    void updateAction() throws Exception;

    void deleteAction() throws Exception;

    void performAction() throws Exception;

    void completeProcessAndTriggerCallback(SyncConstants.APFSyncProcessStatus processStatus, SyncConstants.APFSyncMgmtTaskStatus status) throws Exception;

}

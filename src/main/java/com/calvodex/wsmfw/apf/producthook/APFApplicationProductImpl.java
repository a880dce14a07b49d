/*
 * Hook contract a product implements to react to user and directory changes and to answer sync,
 * licensing, thread pool and product type queries. APFProductImplHandler forwards each of its
 * static calls to a single instance of it.
 */
package com.calvodex.wsmfw.apf.producthook;

import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface APFApplicationProductImpl {

    public void handleUserCreation(ApplicationConstants.APFAppType originatingAppType, ApplicationConstants.APFAppType primaryAppType, Map<Long, Object> userAttributes) throws APFException;
    public void handleUserDeletion(List<Long> zuidsToBeDeleted) throws APFException;
    public void handleUserUpdation(Map<Long, Object> userInputData);
    public void handleUserStatusUpdate(Map<Long, String> zuidVsStatusMap);
    public void handleDirectoryDeletion(Long appConfigId) throws APFException;
    public void handleDirectoryUpdate(Long appConfigId, JSONObject appConfigParams) throws APFException;
    public void handleDirectoryAddition(Long appConfigId) throws APFException;
    public long handleExternalDirectoryAddition(String connectionName, Long appId) throws Exception;
    public boolean isDirectoryInUse(Long appConfigId) throws APFException;
    public String getThreadPoolName(String packageName);
    public boolean isUserLicensed(Long aaaUserId);
    public void enableSyncGlobally() throws Exception;
    public void disableSyncGlobally() throws Exception;
    public boolean isSyncDisabledGlobally() throws Exception;
    public APFProductType getProductType();
    public boolean isADDomainPending() throws APFException;
    /**
     * The default body does nothing, so implementations that do not handle primary source changes
     * need not override it; it is the only method here with a body.
     */
    default public void handleUserPrimarySourceChange(Map<Long, APFUserPrimarySourceChangeRequest> primarySourceChangeRequestMap) throws Exception {}
}

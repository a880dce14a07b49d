/*
 * Provisions a single invited user through the template-driven user provisioning flow of its
 * parent handler. startProcessingForMetaList fetches that user's details by id into a JSON object
 * and passes it through the parent's per-record sync. It then refreshes the user and group entity
 * counts for the app config and finishes with the parent's post operation. The user lookup runs
 * with the thread's auth header and token type cleared, and both are restored in a finally block,
 * so later calls see the original values even when the lookup throws.
 */
package com.calvodex.wsmfw.apf.sync.mgmtProvisioning;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.zoho.resource.AuthHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class APFInviteAcceptedUserProvisioningHandler extends APFTemplateUDProvisioningUserHandler {
    
    public APFInviteAcceptedUserProvisioningHandler(final Long appConfigId, final Long appEntityId, boolean isZohoAvailableInTemplate) {
        super(appConfigId, appEntityId, isZohoAvailableInTemplate);
    }
    
    @Override
    public void startProcessingForMetaList(final Long invitedUserZuid) throws Exception {
        final JSONObject dataAsJSONObject = new JSONObject();
        setZohoUserData(invitedUserZuid, dataAsJSONObject);
        processSyncForEachRecord(dataAsJSONObject, invitedUserZuid, null);
        LOGGER.log(Level.INFO, "Clearing DFS files for MgmtFw taskId: " + taskId);
        // Counts are recalculated for both users and groups, even though only one user record was
        // processed above.
        final List<ApplicationConstants.APFEntityType> entityTypes = new ArrayList<>();
        entityTypes.add(ApplicationConstants.APFEntityType.USER);
        entityTypes.add(ApplicationConstants.APFEntityType.GROUP);
        APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId, entityTypes);
        postOperation();
    }
    
    // Fetches the user's data without the current auth header and token type, restoring them afterwards.
    public void setZohoUserData(final Long zuid, final JSONObject dataAsJSONObject) throws IAMException, APFException {
        // Captured before anything is cleared, because the finally block can restore only what was
        // saved here.
        final AuthHeader currentAuthHeader = AuthHeader.getCurrentAuthHeader();
        final IAMUtil.TokenType currentTokenType = IAMUtil.getCurrentTokenType();
        try {
            IAMUtil.setCurrentAuthHeader(null);
            IAMUtil.setCurrentTokenType(null);
            final User user = userAPI.getUserFromZUID(String.valueOf(zuid));
            APFSyncUtil.setZohoUserData(userAPI, user, dataAsJSONObject);
        } finally {
            IAMUtil.setCurrentAuthHeader(currentAuthHeader);
            IAMUtil.setCurrentTokenType(currentTokenType);
        }
    }
}

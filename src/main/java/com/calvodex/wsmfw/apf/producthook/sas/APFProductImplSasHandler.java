/*
 * Exposes the SAS product hook as static methods. A static initializer looks up the implementation
 * registered under APF_PRODUCT_IMPL once, casts it to the SAS hook type and stores it. Each static
 * method then forwards its arguments unchanged to that instance and returns its result. Exceptions
 * thrown by the implementation, such as APFException from the base defaults, pass straight through
 * to the caller.
 */
package com.calvodex.wsmfw.apf.producthook.sas;

import com.adventnet.iam.GroupAPI;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.dto.APFUserPrimarySourceChangeRequest;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFProductImplSasHandler extends APFProductImplHandler {

    private static final Logger LOGGER = Logger.getLogger(APFProductImplSasHandler.class.getName());
    private static final APFApplicationProductSasImpl SAS_PRODUCT_IMPL_ADAPTER;

    static {
        APFApplicationProductSasImpl apfSasApplicationProduct = null;
        try {
            // The on-premise handler reads the same key. The interface the registered object
            // implements decides which handler can hold it, and a mismatch lands in the catch
            // block.
            apfSasApplicationProduct = (APFApplicationProductSasImpl) ObjectFactory.getInstance().getImpl("APF_PRODUCT_IMPL");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initializing product impl class", e);
        } finally {
            // Assigned in finally so the final field is set once whether the lookup succeeds or
            // not; on failure it holds null and the class still loads.
            SAS_PRODUCT_IMPL_ADAPTER = apfSasApplicationProduct;
        }
    }

    /** SAS Specific methods **/

    public static void handleUserPrimarySourceChange(Long userId, APFUserPrimarySourceChangeRequest primarySourceChangeRequest) throws Exception {
        SAS_PRODUCT_IMPL_ADAPTER.handleUserPrimarySourceChange(userId,primarySourceChangeRequest);
    }

    public static void handleUserPrimarySourceChange(Map<Long, APFUserPrimarySourceChangeRequest> primarySourceChangeRequestMap) throws Exception {
        SAS_PRODUCT_IMPL_ADAPTER.handleUserPrimarySourceChange(primarySourceChangeRequestMap);
    }

    public static void addMembersToAppAccount(List<Long> memberIds, Long zaId) {
        SAS_PRODUCT_IMPL_ADAPTER.addMembersToAppAccount(memberIds,zaId);
    }

    public static void addMemberToAppAccount(Long memberId, Long zaId) {
        SAS_PRODUCT_IMPL_ADAPTER.addMemberToAppAccount(memberId,zaId);
    }

    public static Persistence getCommonDBPersistence() throws Exception {
        return SAS_PRODUCT_IMPL_ADAPTER.getCommonDBPersistence();
    }

    public static List<String> getAllSpaceIds() throws Exception {
        return SAS_PRODUCT_IMPL_ADAPTER.getAllSpaceIds();
    }

    public static void enableSyncForSpace(String espaceId) throws APFException, DataAccessException {
        SAS_PRODUCT_IMPL_ADAPTER.enableSyncForSpace(espaceId);
    }

    public static void disableSyncForSpace(String currentSpaceId) throws Exception {
        SAS_PRODUCT_IMPL_ADAPTER.disableSyncForSpace(currentSpaceId);
    }

    public static boolean isSyncDisabledForCurrentSpace() throws APFException, DataAccessException {
        // The public name differs from the interface method isSyncDisabledCurrentSpace that it
        // forwards to.
        return SAS_PRODUCT_IMPL_ADAPTER.isSyncDisabledCurrentSpace();
    }

    public static OrgAPI getOrgAPI() throws IAMException {
        // Forwards to the hook, which in the SAS base fetches a fresh OrgAPI from IAMProxy; the
        // group and user accessors below work the same way.
        return SAS_PRODUCT_IMPL_ADAPTER.getOrgAPI();
    }

    public static GroupAPI getGroupAPI() throws IAMException {
        return SAS_PRODUCT_IMPL_ADAPTER.getGroupAPI();
    }

    public static UserAPI getUserAPI() throws IAMException {
        return SAS_PRODUCT_IMPL_ADAPTER.getUserAPI();
    }

}

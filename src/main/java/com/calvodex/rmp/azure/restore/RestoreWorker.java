package com.calvodex.rmp.azure.restore;

import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.azure.AttributeManager;
import com.calvodex.rmp.azure.AzureAttribute;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.AzureTenant;
import com.calvodex.rmp.azure.AzureAccountManager;
import com.calvodex.rmp.azure.ObjCurrentInfoRecord;
import com.calvodex.rmp.azure.OperationInfo;
import com.calvodex.rmp.azure.aznative.RESTAPIHandler;
import com.calvodex.rmp.azure.backup.AzureBackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.O365UriBuilder;
import com.calvodex.rmp.tenants.TenantConfigUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Restores Azure AD objects of a tenant (TENANT_ID) to their state in a backup (BACKUP_ID): each
 * entry of OBJECTS names an OBJECT_ID and, optionally, the ATTRIBUTE_IDS to restore (all backed-up
 * attributes otherwise). An object deleted since is first brought back from the deleted items;
 * then its backed-up values are written to it with one Graph PATCH. The operation is an
 * AzureOperations row of type RESTORE; the outcome of each object is kept in its OPERATION_DETAILS
 * as RESTORED_OBJECTS.
 */
public class RestoreWorker implements Runnable {

    private static final Map<AzureConstants.AzureObjectType, String> TYPE_VS_GRAPH_PATH = new EnumMap<>(AzureConstants.AzureObjectType.class);

    static {
        // The three user types share one Graph collection. A type missing from this map, such as
        // SUBSCRIBED_SKU, fails restoreObject.
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.USER, "users");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.HYBRID_USER, "users");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.GUEST_USER, "users");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.GROUP, "groups");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.DEVICE, "devices");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.ADMINISTRATIVE_UNIT, "directory/administrativeUnits");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.APPLICATION, "applications");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.SERVICE_PRINCIPAL, "servicePrincipals");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.CONDITIONAL_ACCESS_POLICY, "identity/conditionalAccess/policies");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.GROUP_LIFECYCLE_POLICY, "groupLifecyclePolicies");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.CLAIMS_MAPPING_POLICY, "policies/claimsMappingPolicies");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.HOME_REALM_DISCOVERY_POLICY, "policies/homeRealmDiscoveryPolicies");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.ACTIVITY_BASED_TIMEOUT_POLICY, "policies/activityBasedTimeoutPolicies");
        TYPE_VS_GRAPH_PATH.put(AzureConstants.AzureObjectType.TOKEN_LIFETIME_POLICY, "policies/tokenLifetimePolicies");
    }

    /**
     * Backed-up properties Microsoft Graph does not take in an update (set by the service or only
     * at creation); besides these, every ...DateTime and every onPremises... property (kept by the
     * directory sync) is left out of a restore.
     */
    private static final Set<String> READ_ONLY_ATTRIBUTES = new HashSet<>(Arrays.asList("creationType", "externalUserState", "imAddresses", "proxyAddresses",
            "isAssignableToRole", "deviceId", "isCompliant", "isManaged", "trustType", "profileType", "systemLabels", "appId", "appDisplayName",
            "appOwnerOrganizationId", "servicePrincipalType", "publisherDomain", "passwordCredentials"));

    private final long tenantId;
    private final long backupId;
    private final String initiator;
    private final JSONArray objects;
    private final long operationId;
    private final Date startTime;

    public RestoreWorker(JSONObject params, String initiator) throws Exception {
        this.tenantId = params.getLong("TENANT_ID");
        this.backupId = params.getLong("BACKUP_ID");
        this.initiator = initiator;
        this.objects = params.getJSONArray("OBJECTS");
        if (objects.length() == 0) {
            throw new Exception("No objects selected for restore");
        }
        // Both checks run before populateOperation, so a rejected request records no operation.
        if (AzureBackupUtil.getOperationRow(backupId).length() == 0) {
            throw new Exception("Backup " + backupId + " not found");
        }
        this.startTime = Calendar.getInstance().getTime();
        this.operationId = AzureBackupUtil.populateOperation(tenantId, startTime, AzureConstants.AzureOperationType.RESTORE, initiator);
    }

    @Override
    public void run() {
        AzureTenant azureTenant = AzureAccountManager.getCollectionManager().getAzureTenant(tenantId);
        AzureConstants.AzureOperationStatus operationStatus = AzureConstants.AzureOperationStatus.FAILED;
        String errorMsg = null;
        JSONArray restoredObjects = new JSONArray();
        int restoredCount = 0;
        boolean locked = false;
        try {
            // This waits for the other operations of the tenant. locked records whether the lock
            // is held, so finally releases only a lock this run took.
            locked = azureTenant.acquireAllOperationLock();
            if (!locked) {
                throw new Exception("Restore interrupted while waiting for the running operation of the tenant");
            }
            AzureBackupUtil.updateOperationStatus(operationId, AzureConstants.AzureOperationStatus.RUNNING);
            for (int index = 0; index < objects.length(); index++) {
                JSONObject restoredObject = restoreObject(objects.getJSONObject(index));
                restoredObjects.put(restoredObject);
                if ("SUCCESS".equals(restoredObject.getString("STATUS"))) {
                    restoredCount++;
                } else {
                    // Only the last failing object's message is kept for the operation.
                    errorMsg = restoredObject.optString("ERROR_MSG", null);
                }
            }
            // If every object succeeded the status is COMPLETED, if some did it is
            // COMPLETED_WITH_WARNINGS, and if none did it is FAILED. With 3 objects of which 2
            // succeed, the status is COMPLETED_WITH_WARNINGS.
            operationStatus = restoredCount == objects.length() ? AzureConstants.AzureOperationStatus.COMPLETED
                    : restoredCount > 0 ? AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS : AzureConstants.AzureOperationStatus.FAILED;
        } catch (Exception e) {
            // restoreObject catches its own errors. This catch covers the lock and the status
            // update, and leaves the status FAILED.
            errorMsg = AzureConstants.getErrorMessage(e.getMessage());
            LogWriter.azure.severe("Exception in RestoreWorker.run() : " + LogWriter.getStackTrace(e));
        } finally {
            if (locked) {
                azureTenant.releaseAllOperationLock();
            }
            JSONObject operationDetails = new JSONObject().put("BACKUP_ID", backupId).put("RESTORED_OBJECTS", restoredObjects);
            // A failure to save the operation is only logged, so the notification below is still
            // sent.
            try {
                AzureBackupUtil.updateOperationInfo(operationId, startTime, restoredCount, operationDetails.toString(), operationStatus, errorMsg == null ? null : AzureConstants.getErrorMessage(errorMsg));
            } catch (Exception e) {
                LogWriter.azure.severe("Exception in RestoreWorker while saving the operation : " + LogWriter.getStackTrace(e));
            }
            OperationInfo operationInfo = new OperationInfo(tenantId, AzureConstants.AzureOperationType.RESTORE, operationId, initiator);
            operationInfo.setOperationStatus(operationStatus);
            operationInfo.setOperationStartTime(startTime);
            // The duration is in whole seconds: 61500 ms gives 61.
            operationInfo.setOperationDuration((System.currentTimeMillis() - startTime.getTime()) / 1000);
            operationInfo.setTotalObjectsCountFromOperation(restoredCount);
            if (errorMsg != null) {
                operationInfo.setErrorMessage(errorMsg);
            }
            NotificationAPI.notifyAzureAD(NotificationType.AzureADRestore, operationInfo);
        }
    }

    /**
     * Restores one object; the outcome is OBJECT_ID, OBJECT_GUID, OBJECT_NAME, OBJECT_TYPE, STATUS
     * (SUCCESS or FAILED), ERROR_MSG and the restored ATTRIBUTES (attribute id: value).
     */
    private JSONObject restoreObject(JSONObject objectRequest) {
        long objectId = objectRequest.getLong("OBJECT_ID");
        JSONObject result = new JSONObject().put("OBJECT_ID", objectId);
        try {
            JSONObject objectState = AzureRestoreServer.getObjectStateAtBackup(tenantId, objectId, backupId);
            if (objectState == null) {
                throw new Exception("The object is not in the selected backup");
            }
            AzureConstants.AzureObjectType objectType = AzureConstants.AzureObjectType.getValues()[objectState.getInt("OBJECT_TYPE")];
            String objectGuid = objectState.getString("OBJECT_GUID");
            // Identity is filled in before the checks below, so a failed entry still names its
            // object.
            result.put("OBJECT_GUID", objectGuid).put("OBJECT_NAME", objectState.get("OBJECT_NAME")).put("OBJECT_TYPE", objectType.ordinal());
            if (objectState.getInt("CHANGE_TYPE") == AzureConstants.ChangeType.DELETED.getId()) {
                throw new Exception("The object was deleted at the selected backup");
            }
            String graphPath = TYPE_VS_GRAPH_PATH.get(objectType);
            if (graphPath == null) {
                throw new Exception(objectType.name() + " objects cannot be restored");
            }
            ObjCurrentInfoRecord currentRecord = AzureBackupUtil.getBackedUpObjectCurrentInfo(tenantId, objectId);
            if (currentRecord != null && currentRecord.getChangeType() == AzureConstants.ChangeType.DELETED) {
                // An object deleted since is brought back from the deleted items first, so the
                // PATCH below addresses a live object with the same GUID.
                RESTAPIHandler.invokeRESTCall(tenantId, O365UriBuilder.buildGraphDeletedContainerURL(TenantConfigUtil.getAzureRegion(tenantId), objectGuid) + "/restore", "POST", null);
            }
            JSONArray attributeIds = objectRequest.optJSONArray("ATTRIBUTE_IDS");
            JSONObject values = objectState.getJSONObject("VALUES");
            JSONObject patchBody = new JSONObject();
            JSONObject restoredAttributes = new JSONObject();
            for (AzureAttribute azureAttribute : AttributeManager.getAttributes(objectType)) {
                // With ATTRIBUTE_IDS absent or empty, every attribute of the type is restored.
                if (attributeIds != null && attributeIds.length() > 0 && !attributeIds.toList().contains(azureAttribute.getAttributeId())) {
                    continue;
                }
                // An attribute with no backed-up value keeps its current value, since it is not
                // cleared. Only patched values are reported in ATTRIBUTES, keyed by attribute id.
                if (values.has(azureAttribute.getBackupValueKey()) && isWritable(objectType, azureAttribute.getName())) {
                    patchBody.put(azureAttribute.getName(), values.get(azureAttribute.getBackupValueKey()));
                    restoredAttributes.put(String.valueOf(azureAttribute.getAttributeId()), values.get(azureAttribute.getBackupValueKey()));
                }
            }
            // If nothing is writable, no PATCH is sent and the object still counts as SUCCESS.
            if (patchBody.length() > 0) {
                String graphURL = Environment.getEnvironmentName(TenantConfigUtil.getAzureRegion(tenantId).getEnvironmentName()).msGraph() + "v1.0/" + graphPath + "/" + objectGuid;
                RESTAPIHandler.invokeRESTCall(tenantId, graphURL, "PATCH", patchBody);
            }
            result.put("ATTRIBUTES", restoredAttributes).put("STATUS", "SUCCESS");
        } catch (Exception e) {
            LogWriter.azure.severe("RestoreWorker: restore of object " + objectId + " of tenant " + tenantId + " failed : " + e.getMessage());
            result.put("STATUS", "FAILED").put("ERROR_MSG", AzureConstants.getErrorMessage(e.getMessage()));
        }
        return result;
    }

    /** Whether Graph takes the property in an update of an object of the type (a group's mail is set by the service). */
    private static boolean isWritable(AzureConstants.AzureObjectType objectType, String attributeName) {
        // For example, lastPasswordChangeDateTime and onPremisesSyncEnabled are never written.
        if (READ_ONLY_ATTRIBUTES.contains(attributeName) || attributeName.endsWith("DateTime") || attributeName.startsWith("onPremises")) {
            return false;
        }
        return !(objectType == AzureConstants.AzureObjectType.GROUP && attributeName.equals("mail"));
    }

    /** The objects the restore operation handled, as run() recorded them; empty for another operation. */
    public static JSONArray getRestoredObjects(long operationId) throws Exception {
        JSONObject operation = AzureBackupUtil.getOperationRow(operationId);
        // A row with no operation_type reads as -1, so a missing row or another type gives an
        // empty list.
        if (operation.optInt("operation_type", -1) != AzureConstants.AzureOperationType.RESTORE.ordinal() || !operation.has("operation_details")) {
            return new JSONArray();
        }
        JSONArray restoredObjects = new JSONObject(operation.get("operation_details").toString()).optJSONArray("RESTORED_OBJECTS");
        return restoredObjects == null ? new JSONArray() : restoredObjects;
    }
}

/*
 * Decides whether a login that uses Active Directory group or OU delegation may proceed, and keeps
 * the matching technician record in step with the user's current group membership. Users with no
 * local account but at least one associated group are checked against the domain by password and
 * auto-created as technicians on success. Existing group technicians are re-checked the same way;
 * their groups read now are compared by OBJECT_GUID with those stored, and the stored delegation,
 * group mappings and enabled state are updated to match. Application-domain logins, users with
 * neither an account nor a group, and accounts that are not group technicians all go to the
 * default authenticator.
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianGroupHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianProperties;
import com.calvodex.ads.fw.onpremise.delegation.schedule.GroupTechnicianRecoveryUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.CentralizedTechnicianGroupUtil;
import com.calvodex.ads.fw.onpremise.util.ADSAuthUtil;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ProductDataProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSADGroupAuthenticator extends ADSDefaultAuthenticator {

    /**
     * Returns early for both group-based paths; every other case reaches the parent check at the
     * end. Any exception is logged and ends in the current authStatus rather than the parent
     * check.
     */
    public boolean authenticate(boolean skipDefaultAuth) throws LoginException {
        // Stored in the inherited field before any branch, so the parent authenticate() sees it
        // too.
        skipDefaultAuthenticator = skipDefaultAuth;
        boolean authStatus = false;
        try {
            ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();
            if (!productDataProvider.isApplicationDomain(domainName)) {
                DataObject authDataObject = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
                // An empty account object means no local user exists yet for this login, service
                // and domain.
                if (authDataObject.isEmpty()) {
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(loginName, domainName);
                    // With no associated group the user is not a group candidate, and control
                    // falls through to the default authenticator.
                    if (!userAssociatedGroups.isEmpty()) {
                        String authenticationStatus = getAuthenticationStatus();
                        if ("SUCCESS".equalsIgnoreCase(authenticationStatus)) {
                            CentralisedTechnicianGroupHandler.getInstance().autoCreateTechnician(loginName, domainName, userAssociatedGroups);
                            authStatus = true;
                        }
                        // Returned even on a failed domain check, so a failed group login never
                        // falls back to the default authenticator.
                        return authStatus;
                    }
                } else {
                    Long userId = CommonUtil.getUserId(loginName, domainName);
                    // Only accounts flagged as group technicians take this path; ordinary accounts
                    // use the default authenticator.
                    if (CentralizedTechnicianGroupUtil.isGroupTechnician(userId)) {
                        ArrayList<Properties> userAssociatedGroups;
                        ArrayList<Properties> userAssociatedGroupsFromDB;
                        DataObject userMappedGroupsDO;
                        String authenticationStatus = getAuthenticationStatus();
                        if ("SUCCESS".equalsIgnoreCase(authenticationStatus)) {
                            // The mapped-groups object is kept because rows for dropped groups are
                            // later deleted from it and it is then persisted.
                            userMappedGroupsDO = CentralizedTechnicianGroupUtil.getUserMappedGroupsDO(userId);
                            userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(loginName, domainName, userMappedGroupsDO);
                            userAssociatedGroupsFromDB = CentralizedTechnicianGroupUtil.getUserAssociatedGroupsFromDB(loginName, domainName);
                            // Properties are built twice, from the groups read now and from those
                            // stored, so the delegation that results from each can be compared.
                            TechnicianProperties technicianProperties = CentralisedTechnicianGroupHandler.getTechnicianProperties(loginName, domainName, userAssociatedGroups);
                            TechnicianProperties oldTechnicianProperties = CentralisedTechnicianGroupHandler.getTechnicianProperties(loginName, domainName, userAssociatedGroupsFromDB);

                            // A size mismatch is checked before the GUID sets, so duplicate
                            // entries still count as a change: [A, A] against [A] is changed, and
                            // [A, B] against [A, C] differs by set.
                            boolean isChanged = (userAssociatedGroups.size() != userAssociatedGroupsFromDB.size()) ||
                                    !userAssociatedGroups.stream().map(properties -> properties.getProperty("OBJECT_GUID")).collect(Collectors.toSet()).equals(
                                            userAssociatedGroupsFromDB.stream().map(properties -> properties.getProperty("OBJECT_GUID")).collect(Collectors.toSet()));
                            // Three outcomes follow: groups present and changed are synced, groups
                            // present and unchanged succeed, and no groups where some were stored
                            // disables the technician. No groups now and none stored leaves
                            // authStatus false.
                            if (!userAssociatedGroups.isEmpty() && isChanged) {
                                Set<Long> existingDelegationProducts = new HashSet<>();
                                JSONArray oldComponentDetails = oldTechnicianProperties.getComponentDelegationDetails();
                                for (int index = 0; index < oldComponentDetails.length(); index++) {
                                    // A component without PRODUCT_ID adds 0 to the set, because
                                    // optLong defaults to 0.
                                    existingDelegationProducts.add(oldComponentDetails.optJSONObject(index, new JSONObject()).optLong("PRODUCT_ID"));
                                }
                                JSONArray componentDetails = technicianProperties.getComponentDelegationDetails();
                                for (int index = 0; index < componentDetails.length(); index++) {
                                    JSONObject componentDetail = componentDetails.getJSONObject(index);
                                    // Set.remove returns true only for products already delegated,
                                    // which stay unmarked; new ones get UPDATE. Example: stored
                                    // {1, 2} and current {2, 3} mark product 3 UPDATE and leave 1
                                    // in the set.
                                    if (!existingDelegationProducts.remove(componentDetail.optLong("PRODUCT_ID"))) {
                                        componentDetail.put("OPERATION", "UPDATE");
                                    }
                                }
                                // Products left in the set are no longer delegated and are
                                // appended as DELETE entries; in the example above, product 1.
                                for (Long productId : existingDelegationProducts) {
                                    JSONObject componentDetail = new JSONObject();
                                    componentDetail.put("PRODUCT_ID", productId);
                                    componentDetail.put("PRODUCT_NAME", com.calvodex.ads.fw.common.util.CommonUtil.getProductName(productId));
                                    componentDetail.put("OPERATION", "DELETE");
                                    componentDetails.put(componentDetail);
                                }
                                CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);
                                // GUIDs that are stored but absent from the current groups; null
                                // GUIDs are skipped.
                                ArrayList<String> deletedGroupGUIDs =
                                        userAssociatedGroupsFromDB.stream().map(properties -> properties.getProperty("OBJECT_GUID")).filter(Objects::nonNull).filter(
                                                        (String guid) -> userAssociatedGroups.stream().map(properties -> properties.getProperty("OBJECT_GUID")).noneMatch(guid::equals))
                                                .collect(Collectors.toCollection(ArrayList::new));

                                // comparator 8 matches any of the given GUIDs
                                userMappedGroupsDO.deleteRows("FwTechnicianGroupVsUser", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"),
                                        deletedGroupGUIDs.toArray(), 8));
                                // Uses the same GUID criteria on the technician mapping table, so
                                // both mapping tables drop the same groups.
                                userMappedGroupsDO.deleteRows("FwTechnicianGroupVsTechnician", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"),
                                        deletedGroupGUIDs.toArray(), 8));

                                // The row deletions take effect only after this persistence
                                // update.
                                com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().update(userMappedGroupsDO);
                                authStatus = true;
                            } else if (!userAssociatedGroups.isEmpty()) {
                                authStatus = true;
                            } else if (isChanged) {
                                // The technician is converted to a non-group technician with
                                // another auth type before being disabled.
                                oldTechnicianProperties.setStatus(false);
                                oldTechnicianProperties.setAuthType("OTHER_AUTHENTICATION");
                                for (TechnicianProperties.IndividualTechnicianProperties tech : oldTechnicianProperties.getTechnicianDetails()) {
                                    tech.setGroupTechnician(false);
                                }
                                CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(oldTechnicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);

                                JSONObject enableDisableParams = new JSONObject();
                                // Disables every user ID of the technician in one call.
                                enableDisableParams.put("TECHNICIAN_IDS", new JSONArray(oldTechnicianProperties.getUserIds()));
                                enableDisableParams.put("IS_ENABLED", false);
                                ADSAuthUtil.setUserCredentials();
                                CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, resourceBundle);
                                // With no remaining group, the login is refused even though the
                                // password was accepted.
                                authStatus = false;
                            }
                        }
                        // Runs on every group-technician login, whether or not the domain check
                        // succeeded, using the USER_ID of the AaaUser row.
                        GroupTechnicianRecoveryUtil.initiateTechnicianRecoverySync((Long) authDataObject.getFirstRow("AaaUser").get("USER_ID"), new ArrayList<>());
                        return authStatus;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while trying to Login via AD GROUP/OU configuration: ", e);
            return authStatus;
        }
        return super.authenticate();
    }

    /**
     * Checks the login name and password against the domain through the native layer; the other
     * two arguments are passed as null.
     */
    private String getAuthenticationStatus() throws Exception {
        Properties authenticate = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
        // A missing Status becomes the invalid-login message key, which never matches SUCCESS, so
        // the caller treats it as a failure.
        return authenticate.getProperty("Status") == null ? "ads.login.common.error.invalid_login" : authenticate.getProperty("Status");
    }
}

/*
 * Authenticates logins whose access comes from directory group membership. For non-application
 * domains it checks the password against the directory through a native call. It then either
 * auto-creates a technician from the user's groups, or reconciles an existing group technician's
 * stored groups and product delegations with the current ones, demoting and disabling it when no
 * groups remain. Other cases fall through to the inherited authenticate().
 */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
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
     * Returns true for a successful group-based login. It falls back to super.authenticate() for
     * application domains, for users with no account and no associated groups, and for existing
     * accounts that are not group technicians.
     */
    public boolean authenticate(boolean skipDefaultAuth) throws LoginException {
        // Set before the try so the inherited field holds the caller's choice even when control
        // reaches super.authenticate().
        skipDefaultAuthenticator = skipDefaultAuth;

        try {
            ProductDataProvider productDataProvider = ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            ADSResourceBundle resourceBundle = I18N.getInstance().getBundle();

            if(!productDataProvider.isApplicationDomain(domainName)) {
                DataObject authDataObject	= AuthDBUtil.getAccountDO(loginName, serviceName, domainName);

                // With no stored account, login proceeds here only if the user belongs to at least
                // one configured group; the technician is created after the password check
                // succeeds.
                if (authDataObject.isEmpty()) {
                    ArrayList<Properties> userAssociatedGroups = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(loginName, domainName);
                    if (!userAssociatedGroups.isEmpty()) {
                        // Any status other than SUCCESS (case-insensitive), including the fallback
                        // key from getAuthenticationStatus, becomes the LoginException message.
                        String authenticationStatus = getAuthenticationStatus();
                        if("SUCCESS".equalsIgnoreCase(authenticationStatus)) {
                            CentralisedTechnicianGroupHandler.getInstance().autoCreateTechnician(loginName, domainName, userAssociatedGroups);
                            return true;
                        } else {
                            throw new LoginException(authenticationStatus);
                        }
                    }

                } else {
                    Long userId = CommonUtil.getUserId(loginName, domainName);
                    if (CentralizedTechnicianGroupUtil.isGroupTechnician(userId)) {

                        boolean authStatus;
                        String authenticationStatus = getAuthenticationStatus();
                        if ("SUCCESS".equalsIgnoreCase(authenticationStatus)) {

                            ADSAuthenticatorUtil.isValidAccount(authDataObject);
                            authStatus = true;

                        } else {
                            throw new LoginException(authenticationStatus);
                        }

                        DataObject userMappedGroupsDO = CentralizedTechnicianGroupUtil.getUserMappedGroupsDO(userId);
                        // Current groups are compared with the groups stored earlier, and
                        // technician properties are built from each.
                        ArrayList<Properties> userAssociatedGroups              = CentralizedTechnicianGroupUtil.getUserAssociatedGroups(loginName, domainName, userMappedGroupsDO);
                        ArrayList<Properties> userAssociatedGroupsFromDB        = CentralizedTechnicianGroupUtil.getUserAssociatedGroupsFromDB(loginName, domainName);
                        TechnicianProperties technicianProperties               = CentralizedTechnicianGroupUtil.getTechnicianProperties(loginName, domainName, userAssociatedGroups, false, false, false);
                        TechnicianProperties oldTechnicianProperties            = CentralizedTechnicianGroupUtil.getTechnicianProperties(loginName, domainName, userAssociatedGroupsFromDB, false, true, true);

                        // Groups are compared as sets of OBJECT_GUID, so order is ignored: stored
                        // {A,B} and current {B,A} count as unchanged, while stored {A,B} and
                        // current {A} count as changed.
                        boolean isChanged = userAssociatedGroups.size() != userAssociatedGroupsFromDB.size()
                                || !userAssociatedGroups.stream().map(p -> p.getProperty("OBJECT_GUID")).collect(Collectors.toSet()).equals(userAssociatedGroupsFromDB.stream().map(p -> p.getProperty("OBJECT_GUID")).collect(Collectors.toSet()));

                        // There are three outcomes. No current groups but some stored demotes and
                        // disables the technician. No groups on either side is rejected. The same
                        // groups skip reconciliation and go straight to the recovery sync.
                        if(userAssociatedGroups.isEmpty() || !isChanged) {
                            if(isChanged) {
                                // The stored technician is turned into a disabled, non-group
                                // account with OTHER_AUTHENTICATION before it is pushed to the
                                // parent product, so it is no longer managed through groups.
                                oldTechnicianProperties.setStatus(false);
                                oldTechnicianProperties.setAuthType("OTHER_AUTHENTICATION");
                                for (TechnicianProperties.IndividualTechnicianProperties tech : oldTechnicianProperties.getTechnicianDetails()) {
                                    tech.setGroupTechnician(false);
                                }
                                CentralisedTechnicianHandler.addCentralisedTechnicianToParentProduct(oldTechnicianProperties, new HashSet<>(), new JSONObject(), resourceBundle, true);

                                JSONObject enableDisableParams = new JSONObject();
                                enableDisableParams.put("TECHNICIAN_IDS", new JSONArray(oldTechnicianProperties.getUserIds()));
                                enableDisableParams.put("IS_ENABLED", false);

                                ADSAuthUtil.initializeDefaultAdminCredential();
                                CentralisedTechnicianHandler.getInstance().enableDisableTechnicians(enableDisableParams, resourceBundle);
                                throw new LoginException("ads.login.common.error.invalid_login");
                            } else if(userAssociatedGroups.isEmpty()) {
                                throw new LoginException("ads.login.common.error.invalid_login");
                            }
                        } else {
                            // Delegations are diffed by PRODUCT_ID. Example: stored products
                            // {1,2}, current details for 2 and 3. Product 2 is removed from the
                            // set and gets no OPERATION, product 3 is marked UPDATE, and the
                            // leftover 1 is appended as a DELETE entry.
                            Set<Long> existingDelegationProducts = new HashSet<>();
                            JSONArray oldComponentDetails = oldTechnicianProperties.getComponentDelegationDetails();

                            for(int index = 0; index < oldComponentDetails.length(); index++) {
                                // A non-object entry yields an empty object here, so optLong
                                // contributes 0 to the set.
                                existingDelegationProducts.add(oldComponentDetails.optJSONObject(index, new JSONObject()).optLong("PRODUCT_ID"));
                            }

                            JSONArray componentDetails          = technicianProperties.getComponentDelegationDetails();
                            for(int index = 0; index < componentDetails.length(); index++) {
                                JSONObject componentDetail = componentDetails.getJSONObject(index);
                                if(!existingDelegationProducts.remove(componentDetail.optLong("PRODUCT_ID"))){
                                    componentDetail.put("OPERATION","UPDATE");
                                }
                            }

                            for(Long productId : existingDelegationProducts) {
                                JSONObject componentDetail = new JSONObject();
                                componentDetail.put("PRODUCT_ID",productId);
                                componentDetail.put("PRODUCT_NAME", com.calvodex.ads.fw.common.util.CommonUtil.getProductName(productId));
                                componentDetail.put("OPERATION", "DELETE");
                                componentDetails.put(componentDetail);
                            }
                            CentralisedTechnicianHandler.getInstance().updateTechnician(technicianProperties, resourceBundle);

                            // Stale GUIDs are the stored ones absent from the current groups;
                            // nulls are dropped.
                            ArrayList<String> deletedGroupGUIDs = userAssociatedGroupsFromDB.stream()
                                    .map(p -> p.getProperty("OBJECT_GUID"))
                                    .filter(Objects::nonNull)
                                    .filter(g -> userAssociatedGroups.stream().map(p -> p.getProperty("OBJECT_GUID")).noneMatch(g::equals))
                                    .collect(Collectors.toCollection(ArrayList::new));

                            // comparator 8 matches the listed group GUIDs
                            userMappedGroupsDO.deleteRows("FwTechnicianGroupVsUser", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), deletedGroupGUIDs.toArray(), 8));
                            // User and technician mappings for the stale groups are removed from
                            // the data object first, then persisted in one update.
                            userMappedGroupsDO.deleteRows("FwTechnicianGroupVsTechnician", new Criteria(Column.getColumn("FwTechnicianGroupDetails", "GROUP_GUID"), deletedGroupGUIDs.toArray(), 8));
                            com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().update(userMappedGroupsDO);

                        }
                        // Runs after every successful check that was not demoted or rejected,
                        // keyed by the first AaaUser row of the account fetched earlier.
                        GroupTechnicianRecoveryUtil.initiateTechnicianRecoverySync((Long) authDataObject.getFirstRow("AaaUser").get("USER_ID"), new ArrayList<>());

                        // Always true here, since the only other branch throws.
                        return authStatus;

                    }
                }

            }

        } catch (Exception e) {
            // This also catches the LoginExceptions thrown above, so each one is logged as SEVERE
            // and rewrapped with only its message kept.
            logger.log(Level.SEVERE,"Exception occurred while trying to Login via AD GROUP/OU configuration: ",e);
            throw new LoginException(e.getMessage());
        }

        return super.authenticate();
    }

    /**
     * Checks the password against the directory. If Status is missing it returns the invalid-login
     * key, so callers always get a non-null string.
     */
    private String getAuthenticationStatus() throws Exception {
        Properties authenticate = ADSNativeHandler.DomainUserADAuth(null, domainName, loginName, password, null);
        return authenticate.getProperty("Status") == null ? "ads.login.common.error.invalid_login" : authenticate.getProperty("Status");
    }
}

/*
 * Supplies the on-premises hooks for the shared extension profile manager: the profile file
 * location, a user-details object holding only the user id, a mapping from profile operations to
 * audit action names, and technician-audit entries written after create, update, delete and
 * download and on errors. Before a delete, names missing from the request are looked up by profile
 * id so that the later audit entry can list them. Every audit value is a JSON array holding one
 * KEY/VALUE object whose key is name.
 */
package com.calvodex.ads.fw.extensions.onprem.profile;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileConstant;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileData;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileManager;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileUtil;
import com.calvodex.ads.fw.extensions.onprem.OnPremExtensionConstants;
import com.calvodex.ads.fw.extensions.onprem.file.ADSFileExtensionPath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremExtensionProfileManager extends ExtensionProfileManager {
    @Override
    protected ExtensionPath getProfileExtensionPath() {
        return new ADSFileExtensionPath(OnPremExtensionConstants.PROFILE_EXTENSION_PATH);
    }

    @Override
    protected JSONObject getUserDetails(Long userId) {
        // Only the user id is included; no name or other attribute is looked up here.
        JSONObject userDetails = new JSONObject();
        userDetails.put("userId", userId);
        return userDetails;
    }

    protected void createProfilePostProcess(ExtensionProfileConstant.ExtensionProfileOperation operation, ExtensionProfileData extensionProfileData) {
        // TA logging.
        String value = new JSONArray().put(new JSONObject().put("KEY", "name").put("VALUE", extensionProfileData.getProfileName())).toString();
        // Records a successful technician-audit entry stamped with the profile's process start
        // time; the other hooks make the same call and differ only in message key and status.
        ExtensionProfileUtil.addExtensionProfileTechnicianAudit(operation, extensionProfileData.getProcessStartTime(), I18NUtil.getMessage("ads.technician_audit.message.success"), null, value, "Success", null, true);
    }

    protected void updateProfilePostProcess(ExtensionProfileConstant.ExtensionProfileOperation operation, ExtensionProfileData extensionProfileData) {
        // TA logging
        String value = new JSONArray().put(new JSONObject().put("KEY", "name").put("VALUE", extensionProfileData.getProfileName())).toString();
        ExtensionProfileUtil.addExtensionProfileTechnicianAudit(operation, extensionProfileData.getProcessStartTime(), I18NUtil.getMessage("ads.technician_audit.message.success"), null, value, "Success", null, true);
    }

    protected void deleteProfilesPostProcess(ExtensionProfileConstant.ExtensionProfileOperation operation, List<ExtensionProfileData> extensionProfileData) {
        // TA Logging
        String profileNamesCombined = extensionProfileData.stream().map(ExtensionProfileData::getProfileName).filter(value -> value != null).collect(Collectors.joining(","));
        String value = new JSONArray().put(new JSONObject().put("KEY", "name").put("VALUE", profileNamesCombined)).toString();
        // The first profile's start time stands for the whole batch; an empty list passes null
        // instead of failing on get(0).
        ExtensionProfileUtil.addExtensionProfileTechnicianAudit(operation, extensionProfileData.size() > 0 ? extensionProfileData.get(0).getProcessStartTime() : null, I18NUtil.getMessage("ads.technician_audit.message.success"), null, value, "Success", null, true);
    }

    // Fills in missing profile names from the stored profiles before they are deleted
    protected void deleteProfilesPreProcess(ExtensionProfileConstant.ExtensionProfileOperation operation, List<ExtensionProfileData> extensionProfileData) {
        // A set collapses duplicate ids so each id is looked up once.
        HashSet<Long> profileIds = new HashSet<>();
        for (ExtensionProfileData profData : extensionProfileData) {
            profileIds.add(profData.getProfileId());
        }
        HashMap<Long, String> profileIdsToNameMap = ExtensionProfileUtil.getExtensionProfileNamesFromProfileIds(profileIds.toArray(new Long[profileIds.size()]));

        for (ExtensionProfileData extProfileData : extensionProfileData) {
            // Names already supplied are kept; only null names are filled, and an id missing from
            // the lookup result leaves the name null, which the delete audit then skips when
            // joining.
            if (extProfileData.getProfileName() == null) {
                extProfileData.setProfileName(profileIdsToNameMap.get(extProfileData.getProfileId()));
            }
        }
    }

    protected void downloadProfilePostProcess(ExtensionProfileConstant.ExtensionProfileOperation operation, ExtensionProfileData extensionProfileData) {
        // TA logging
        String value = new JSONArray().put(new JSONObject().put("KEY", "name").put("VALUE", extensionProfileData.getProfileName())).toString();
        ExtensionProfileUtil.addExtensionProfileTechnicianAudit(operation, extensionProfileData.getProcessStartTime(), I18NUtil.getMessage("ads.technician_audit.message.success"), null, value, "Success", null, true);
    }

    protected void postError(ExtensionProfileConstant.ExtensionProfileOperation operation, List<ExtensionProfileData> extensionProfileData) {
        // TA logging.
        String profileNamesCombined = extensionProfileData.stream().map(ExtensionProfileData::getProfileName).filter(value -> value != null).collect(Collectors.joining(","));
        String value = new JSONArray().put(new JSONObject().put("KEY", "name").put("VALUE", profileNamesCombined)).toString();
        ExtensionProfileUtil.addExtensionProfileTechnicianAudit(operation, extensionProfileData.size() > 0 ? extensionProfileData.get(0).getProcessStartTime() : null, I18NUtil.getMessage("ads.technician_audit.message.failure"), null,
                value, "Failure", null, true);
    }

    protected void getProductDetails(Properties productDetails, JSONObject platformDetails) {
        // The property must be present, since the value is dereferenced without a null check.
        String productBuildNumber = (String) productDetails.get("product.build_number");
        // An empty build number leaves buildNumber unset rather than writing an empty string.
        if (!productBuildNumber.isEmpty()) {
            platformDetails.put("buildNumber", productBuildNumber);
        }
    }

    @Override
    protected String getActionName(ExtensionProfileConstant.ExtensionProfileOperation operation) {
        String actionName = null;
        // CREATE maps to ADD and UPDATE to MODIFY, while DELETE and DOWNLOAD keep their names; an
        // operation with no case here returns null.
        switch (operation) {
            case CREATE:
                actionName = "ADD";
                break;
            case UPDATE:
                actionName = "MODIFY";
                break;
            case DELETE:
                actionName = "DELETE";
                break;
            case DOWNLOAD:
                actionName = "DOWNLOAD";
                break;
        }
        return actionName;
    }
}

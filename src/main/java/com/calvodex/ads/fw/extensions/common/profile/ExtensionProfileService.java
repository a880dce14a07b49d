/*
 * Exposes extension-profile operations as static REST handlers that turn path, query and JSON body
 * parameters into calls on the shared ExtensionProfileManager and wrap the results in API
 * responses. Reads of name and description come straight from the profile row via
 * ExtensionProfileDBHandler, while create, edit, delete and download go through the manager. The
 * download handler brackets the manager's download with pre- and post-process hooks that share one
 * ExtensionProfileData carrying the start time and profile name.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.QueryParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.response.APIFileResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModule;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionProfileService {

    /**
     * Builds the data for a new-profile form from every known extension module, leaving out those
     * flagged as hidden in profiles.
     */
    public static APIResponse getExtensionProfileTemplateData(){
        List<ExtensionModule> extensionModules=ExtensionUtil.getAllExtensionModules();
        JSONObject responseJson=new JSONObject();
        responseJson.put("modules",getExtensionModulesJSON(extensionModules));
        return APIResponseBuilder.getResourceResponse(responseJson);
    }

    /**
     * Combines the stored NAME and DESCRIPTION columns with the manager's per-module selected
     * values into one JSON resource.
     */
    public static APIResponse getProfile(@PathParam("extensionprofiles") Long profileId){
        ExtensionProfileManager extensionProfileManager=ExtensionProfileManager.getManagerInstance();
        Row profileRow=ExtensionProfileDBHandler.getExtensionProfileRow(profileId);
        String profileName= (String) profileRow.get("NAME");
        String profileDescription= (String) profileRow.get("DESCRIPTION");
        JSONObject responseJson=new JSONObject();
        responseJson.put("name",profileName);
        responseJson.put("description",profileDescription);
        responseJson.put("moduleVsSelectedValues",extensionProfileManager.getProfileSelectedValues(profileId));
        return APIResponseBuilder.getResourceResponse(responseJson);
    }

    public static APIResponse createExtensionProfile(@RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestBody) {
        ExtensionProfileManager extensionProfileManager=ExtensionProfileManager.getManagerInstance();
        extensionProfileManager.createProfile(requestBody);
        // The creation response carries no body; the new profile's id is not returned to the
        // caller.
        return APIResponseBuilder.getResourceCreationResponse(null);
    }

    public static APIResponse updateExtensionProfile(@PathParam("extensionprofiles") Long profileId,@RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject requestBody){
        ExtensionProfileManager extensionProfileManager=ExtensionProfileManager.getManagerInstance();
        extensionProfileManager.editProfile(profileId,requestBody);
        return APIResponseBuilder.getEmptyResponse();
    }

    public static APIResponse deleteExtensionProfile(@PathParam("extensionprofiles") Long profileId){
        ExtensionProfileManager extensionProfileManager=ExtensionProfileManager.getManagerInstance();
        extensionProfileManager.deleteProfile(profileId);
        return APIResponseBuilder.getEmptyResponse();
    }

    /**
     * Deletes several profiles in one request and returns the ids the manager reports as not
     * deleted under "deleteFailedProfiles", so a partial failure still yields a normal resource
     * response.
     */
    public static APIResponse deleteExtensionProfiles(@QueryParam("ids") Long[] profileIds){
        ExtensionProfileManager extensionProfileManager=ExtensionProfileManager.getManagerInstance();
        List<Long> deleteFailedProfiles=extensionProfileManager.deleteProfiles(Arrays.asList(profileIds));
        JSONObject responseJson=new JSONObject();
        responseJson.put("deleteFailedProfiles",deleteFailedProfiles);
        return APIResponseBuilder.getResourceResponse(responseJson);
    }

    /**
     * The order is fixed: the pre-process hook runs before the zip is produced, and the
     * post-process hook runs only after a non-null stream is obtained and the profile name is
     * known. A null stream throws before post-processing, so that hook never sees a failed
     * download.
     */
    public static APIResponse downloadExtensionProfile(@PathParam("extensionprofiles") Long profileId){
        ExtensionProfileManager extensionProfileManager=ExtensionProfileManager.getManagerInstance();
        ExtensionProfileData extensionProfileData=new ExtensionProfileData(profileId);
        // Start time is captured before any work so the hooks can measure the full download
        // duration.
        extensionProfileData.setProcessStartTime(System.currentTimeMillis());
        extensionProfileManager.downloadProfilePreProcess(ExtensionProfileConstant.ExtensionProfileOperation.DOWNLOAD,extensionProfileData);
        InputStream inputStream=extensionProfileManager.downloadProfile(profileId);
        if(inputStream==null){
            throw new ExtensionException("Error while downloading extension profile");
        }
        Row profileRow=ExtensionProfileDBHandler.getExtensionProfileRow(profileId);
        String profileName= (String) profileRow.get("NAME");
        // The downloaded file is named from the profile's stored NAME, formatted as a ZIP file
        // name.
        String profileZipName= ExtensionProfileConstant.FileFormat.ZIP.getFileName(profileName);
        extensionProfileData.setProfileName(profileName);
        extensionProfileManager.downloadProfilePostProcess(ExtensionProfileConstant.ExtensionProfileOperation.DOWNLOAD,extensionProfileData);
        return new APIFileResponse(inputStream, profileZipName);
    }

    /**
     * Hidden modules are skipped; the remaining modules keep the order of the input list.
     */
    private static JSONArray getExtensionModulesJSON(List<ExtensionModule> extensionProfileModules) {
        JSONArray modulesArray=new JSONArray();
        for(ExtensionModule extensionProfileModule:extensionProfileModules){
            if(extensionProfileModule.isHideInProfile()){
                continue;
            }
            modulesArray.put(extensionProfileModule.toJSON());
        }
        return modulesArray;
    }
}

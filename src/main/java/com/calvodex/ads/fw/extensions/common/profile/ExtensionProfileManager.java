/*
 * Builds, rebuilds, deletes and serves extension profile zip archives assembled from every
 * registered extension module, tracking each profile in a database row through
 * ExtensionProfileDBHandler. One subclass instance is looked up lazily through ObjectFactory and
 * shared process-wide. Create and edit follow one fixed order: a pre-process hook, input
 * validation, each module's preProfileCreation, then each module's saveProfileModule writing into
 * one in-memory zip through a shared ExtensionProfileObject, then component manifests and a
 * profile JSON, and finally a size-checked write to the storage returned by
 * getProfileExtensionPath. Subclasses supply user details, storage and action names, and may
 * override the empty pre/post/error hooks that each operation calls around its work.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.install.ExtensionUtil;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModule;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleManager;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileConstant.ExtensionProfileOperation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ExtensionProfileManager {

    private static final Logger LOGGER = Logger.getLogger(ExtensionProfileManager.class.getName());

    /**
     * Marked volatile so that a thread passing the unsynchronized null check in getManagerInstance
     * sees a fully constructed instance, not a partly published one.
     */
    private static volatile ExtensionProfileManager instance;

    /**
     * Double-checked locking: only the first caller pays for the lock and the ObjectFactory
     * lookup. If the lookup or the cast fails, the cause is wrapped in ExtensionException and
     * instance stays null, so the next call tries again.
     */
    public static ExtensionProfileManager getManagerInstance() {
        if (Objects.isNull(instance)) {
            synchronized (ExtensionProfileManager.class) {
                if (Objects.isNull(instance)) {
                    try {
                        instance = (ExtensionProfileManager) ObjectFactory.getInstance().getImpl("EXTENSION_PROFILE_MANAGER");
                    } catch (final Exception e) {
                        throw new ExtensionException("Error while getting ExtensionProfileManager instance", e);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Supplies the "createdBy" object written into every profile JSON by getProfileJson.
     */
    protected abstract JSONObject getUserDetails(final Long userId);

    /**
     * The storage every zip goes through: written in writeBytesStreamToPermanentLocation, read in
     * downloadProfile and removed in deleteProfile and deleteZips.
     */
    protected abstract ExtensionPath getProfileExtensionPath();

    /**
     * Any failure from the user lookup is rethrown as the unchecked ExtensionException, so callers
     * need no checked-exception handling.
     */
    protected String getUserName(final Long userId) {
        try {
            return UserHandler.getUserDisplayName(userId);
        } catch (final Exception e) {
            throw new ExtensionException("Error while getting user name", e);
        }
    }

    /**
     * Asks every module's manager for its stored selection for this profile and keys the result by
     * module name. Because JSONObject.put replaces existing keys, a later module with the same
     * name overwrites an earlier one.
     */
    public JSONObject getProfileSelectedValues(final Long profileId) {
        final List<ExtensionModule> modules = ExtensionUtil.getAllExtensionModules();
        final JSONObject moduleVsSelectedValues = new JSONObject();
        for (final ExtensionModule module : modules) {
            final String moduleName = module.getModuleName();
            final String moduleManagerImpl = module.getModuleManagerImplClass();
            final ExtensionModuleManager moduleManager = ExtensionModuleManager.getModuleManager(moduleManagerImpl);
            final JSONArray selectedValues = moduleManager.getProfileSelectedValues(profileId);
            moduleVsSelectedValues.put(moduleName, selectedValues);
        }
        return moduleVsSelectedValues;
    }

    /**
     * name and description are read with getString before validateProfileJson runs, so a missing
     * key throws JSONException here and reaches the Throwable handler below, where it is wrapped.
     */
    public void createProfile(final JSONObject profileData) {
        final ExtensionProfileData extensionProfileData = new ExtensionProfileData();
        try {
            final String profileName = profileData.getString("name");
            final String profileDescription = profileData.getString("description");
            extensionProfileData.setProfileName(profileName);
            extensionProfileData.setProfileDescription(profileDescription);
            extensionProfileData.setCreatedBy(UserHandler.getUserId());
            // One timestamp serves as both creation time and process start time, so the two always
            // match for a new profile.
            final Long currentMillis = System.currentTimeMillis();
            extensionProfileData.setCreationTime(currentMillis);
            extensionProfileData.setProcessStartTime(currentMillis);
            createProfilePreProcess(ExtensionProfileOperation.CREATE, extensionProfileData);
            validateProfileJson(profileData, null);
            // The row is inserted before the zip is built so that its generated UID can be passed
            // into ExtensionProfileObject and used for the zip path. Every failure after this
            // point is caught below, and the catch deletes this row again.
            final Row profileRow = ExtensionProfileDBHandler.addExtensionProfile(extensionProfileData);
            extensionProfileData.setProfileId((Long) profileRow.get("UID"));
            final JSONObject moduleVsSelectedValues = profileData.getJSONObject("moduleVsSelectedValues");
            final ByteArrayOutputStream tempByteOutputStream = new ByteArrayOutputStream();
            // Closing the ZipOutputStream at the end of this block writes the archive's central
            // directory into the buffer. tempByteOutputStream must therefore only be read after
            // the block, as happens at 115.
            try (final ZipOutputStream zipOutputStream = new ZipOutputStream(tempByteOutputStream);) {
                final ExtensionProfileObject profileObject = new ExtensionProfileObject(extensionProfileData.getProfileId(), zipOutputStream);
                final List<ExtensionModule> modules = ExtensionUtil.getAllExtensionModules();
                // All modules get their preProfileCreation call before any module saves, so a
                // module can adjust the shared selection map before other modules read it.
                preProcessProfileObject(modules, moduleVsSelectedValues);
                for (final ExtensionModule module : modules) {
                    final String moduleName = module.getModuleName();
                    final String moduleManagerImpl = module.getModuleManagerImplClass();
                    final ExtensionModuleManager moduleManager = ExtensionModuleManager.getModuleManager(moduleManagerImpl);
                    final JSONArray selectedValues = moduleVsSelectedValues.optJSONArray(moduleName);
                    // Create skips modules with no selection or an empty one. editProfile instead
                    // calls every module, passing an empty array where nothing is selected.
                    if (!Objects.isNull(selectedValues) && !selectedValues.isEmpty()) {
                        moduleManager.saveProfileModule(selectedValues, profileObject);
                    }
                }
                // Rejects a profile to which no module contributed anything, for example when
                // every selected array was empty.
                if (profileObject.isEmpty()) {
                    throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILE_INPUT, "ads.extension.error.message.provided_invalid_profile_data");
                }
                // Runs last, so that component data registered by every module is present when the
                // manifests and profile JSON are added.
                postProcessProfileObject(profileObject, profileRow);
            }
            // This write can throw when the archive exceeds 10485760 bytes. In that case no file
            // path is stored, and the catch deletes the row.
            final String filePath = writeBytesStreamToPermanentLocation(extensionProfileData.getProfileId(), tempByteOutputStream);
            ExtensionProfileDBHandler.editExtensionProfileFilePath(extensionProfileData.getProfileId(), filePath);
            createProfilePostProcess(ExtensionProfileOperation.CREATE, extensionProfileData);
        } catch (final ExtensionException e) {
            Optional.ofNullable(extensionProfileData.getProfileId())
                    .ifPresent(ExtensionProfileDBHandler::deleteExtensionProfile);
            postError(ExtensionProfileOperation.CREATE, Collections.singletonList(extensionProfileData));
            throw e;
        } catch (final Throwable e) {
            Optional.ofNullable(extensionProfileData.getProfileId())
                    .ifPresent(ExtensionProfileDBHandler::deleteExtensionProfile);
            postError(ExtensionProfileOperation.CREATE, Collections.singletonList(extensionProfileData));
            throw new ExtensionException("Error while creating extension profile", e);
        }
    }

    /**
     * For every module with a non-empty selection, passes the whole module list and the whole
     * selection map to that module's preProfileCreation, not only that module's own values.
     */
    private void preProcessProfileObject(final List<ExtensionModule> modules, final JSONObject moduleVsSelectedValues) {
        for (final ExtensionModule module : modules) {
            final String moduleName = module.getModuleName();
            final String moduleManagerImpl = module.getModuleManagerImplClass();
            final ExtensionModuleManager moduleManager = ExtensionModuleManager.getModuleManager(moduleManagerImpl);
            final JSONArray selectedValues = moduleVsSelectedValues.optJSONArray(moduleName);
            if (!Objects.isNull(selectedValues) && !selectedValues.isEmpty()) {
                moduleManager.preProfileCreation(modules, moduleVsSelectedValues);
            }
        }
    }

    /**
     * Rewrites an existing profile's zip in place. There is no row to roll back, so a failure only
     * triggers postError. Unlike createProfile, it has no check that any module wrote content.
     */
    public void editProfile(final Long profileId, final JSONObject profileData) {
        final ExtensionProfileData extProfileData = new ExtensionProfileData(profileId);
        try {
            extProfileData.setProcessStartTime(System.currentTimeMillis());
            // optString yields an empty string when "name" is absent. validateProfileJson then
            // rejects the missing name before any zip work starts.
            extProfileData.setProfileName(profileData.optString("name"));
            updateProfilePreProcess(ExtensionProfileOperation.UPDATE, extProfileData);
            // profileId is passed to the duplicate-name check here, whereas create passes null.
            validateProfileJson(profileData, profileId);
            final JSONObject moduleVsSelectedValues = profileData.getJSONObject("moduleVsSelectedValues");
            final ByteArrayOutputStream tempByteOutputStream = new ByteArrayOutputStream();
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(tempByteOutputStream)) {
                final ExtensionProfileObject profileObject = new ExtensionProfileObject(profileId, zipOutputStream);
                final List<ExtensionModule> modules = ExtensionUtil.getAllExtensionModules();
                preProcessProfileObject(modules, moduleVsSelectedValues);
                for (final ExtensionModule module : modules) {
                    final String moduleName = module.getModuleName();
                    final String moduleManagerImpl = module.getModuleManagerImplClass();
                    final ExtensionModuleManager moduleManager = ExtensionModuleManager.getModuleManager(moduleManagerImpl);
                    final JSONArray selectedValues = moduleVsSelectedValues.optJSONArray(moduleName, new JSONArray());
                    moduleManager.saveProfileModule(selectedValues, profileObject);
                }
                // The row is updated inside the zip block and before postProcessProfileObject,
                // because getProfileJson reads NAME and DESCRIPTION from the returned row. The
                // embedded JSON therefore carries the new values.
                final Row profileRow = ExtensionProfileDBHandler.editExtensionProfile(profileId, profileData.getString("name"),
                        profileData.getString("description"), UserHandler.getUserId());
                postProcessProfileObject(profileObject, profileRow);
            }
            // The returned path is not stored again; the row keeps the FILE_PATH it already has.
            writeBytesStreamToPermanentLocation(profileId, tempByteOutputStream);
            updateProfilePostProcess(ExtensionProfileOperation.UPDATE, extProfileData);
        } catch (final ExtensionException e) {
            postError(ExtensionProfileOperation.UPDATE, Collections.singletonList(extProfileData));
            throw e;
        } catch (final Throwable e) {
            postError(ExtensionProfileOperation.UPDATE, Collections.singletonList(extProfileData));
            throw new ExtensionException("Error while editing extension profile", e);
        }
    }

    /**
     * Deletes the stored zip first and the row only afterwards. If storage deletion fails,
     * postError runs and the row stays. A row with no file path throws without calling postError
     * or deleting anything.
     */
    public void deleteProfile(final Long profileId) {
        final ExtensionProfileData extensionProfileData = new ExtensionProfileData(profileId);
        extensionProfileData.setProcessStartTime(System.currentTimeMillis());
        deleteProfilesPreProcess(ExtensionProfileOperation.DELETE, Collections.singletonList(extensionProfileData));
        final Row profileRow = ExtensionProfileDBHandler.getExtensionProfileRow(profileId);
        final String filePath = (String) profileRow.get("FILE_PATH");
        if (!Objects.isNull(filePath) && !filePath.isEmpty()) {
            final ExtensionPath extensionPath = getProfileExtensionPath();
            try {
                extensionPath.delete(filePath);
            } catch (final Exception e) {
                postError(ExtensionProfileOperation.DELETE, Collections.singletonList(extensionProfileData));
                throw new ExtensionException("Error while deleting profile zip: " + profileId, e);
            }
            ExtensionProfileDBHandler.deleteExtensionProfile(profileId);
            deleteProfilesPostProcess(ExtensionProfileOperation.DELETE, Collections.singletonList(extensionProfileData));
        } else {
            throw new ExtensionException("Profile file path is empty | null for profile: " + profileId);
        }
    }

    /**
     * Batch delete that keeps going past individual failures. Every entry shares one process start
     * time. Only profiles whose zip was deleted lose their row and reach post-processing, while
     * the failed ones go to postError and are returned. Example: for ids 1, 2 and 3, where
     * deleting 2's zip throws, rows 1 and 3 are deleted, postError receives 2, and [2] is
     * returned. Ids missing from getProfileVsZipPath's map appear in neither list.
     */
    public List<Long> deleteProfiles(final List<Long> profileIds) {
        final Long currSysTimeInMillisPre = System.currentTimeMillis();
        final List<ExtensionProfileData> extProfDataList = profileIds.stream().map(id -> {
            final ExtensionProfileData data = new ExtensionProfileData(id);
            data.setProcessStartTime(currSysTimeInMillisPre);
            return data;
        }).collect(Collectors.toList());
        deleteProfilesPreProcess(ExtensionProfileOperation.DELETE, extProfDataList);
        // The keys of this map decide which profiles are processed further; deleteZips records a
        // status for each of them.
        final Map<Long, Boolean> profileVsDeleteStatus = deleteZips(ExtensionProfileDBHandler.getProfileVsZipPath(profileIds));
        final Long[] deletedProfiles = profileVsDeleteStatus.entrySet()
                                                            .stream()
                                                            .filter(Map.Entry::getValue)
                                                            .map(Map.Entry::getKey)
                                                            .toArray(Long[]::new);
        ExtensionProfileDBHandler.deleteExtensionProfiles(deletedProfiles);
        final List<Long> deleteFailedProfiles = profileVsDeleteStatus.entrySet()
                                                                     .stream()
                                                                     .filter(entry -> !entry.getValue())
                                                                     .map(Map.Entry::getKey)
                                                                     .collect(Collectors.toList());
        // postError is called only when at least one deletion failed, and only with the data
        // objects of the failed ids.
        if (deleteFailedProfiles.size() > 0) {
            final List<ExtensionProfileData> failedExtProfileData = extProfDataList.stream()
                                                                                   .filter(data -> deleteFailedProfiles.contains(data.getProfileId()))
                                                                                   .collect(Collectors.toList());
            postError(ExtensionProfileOperation.DELETE, failedExtProfileData);
        }
        final List<ExtensionProfileData> deletedExtProfDataList = extProfDataList.stream()
                                                                                 .filter(data -> Arrays.asList(deletedProfiles)
                                                                                                       .contains(data.getProfileId()))
                                                                                 .collect(Collectors.toList());
        deleteProfilesPostProcess(ExtensionProfileOperation.DELETE, deletedExtProfDataList);
        return deleteFailedProfiles;
    }

    /**
     * Returns the stored archive as a stream opened by the profile ExtensionPath, and the caller
     * must close it. A missing or empty FILE_PATH raises ExtensionException instead.
     */
    public InputStream downloadProfile(final Long profileId) {
        final Row profileRow = ExtensionProfileDBHandler.getExtensionProfileRow(profileId);
        final String filePath = (String) profileRow.get("FILE_PATH");
        if (!Objects.isNull(filePath) && !filePath.isEmpty()) {
            final ExtensionPath extensionPath = getProfileExtensionPath();
            return extensionPath.getInputStream(filePath);
        }
        throw new ExtensionException("Profile file path is empty | null for profile: " + profileId);
    }

    /**
     * The order matters: module component data is flushed into the zip first, then the profile
     * JSON built from the row is added.
     */
    private void postProcessProfileObject(final ExtensionProfileObject profileObject, final Row profileRow) {
        profileObject.addComponentDataToZip();
        profileObject.addProfileJson(getProfileJson(profileRow));
    }

    /**
     * The limit is checked on the finished buffer, whose zip stream both callers have already
     * closed, and before anything reaches storage. A 10485761-byte archive is therefore rejected
     * and nothing is written.
     */
    private String writeBytesStreamToPermanentLocation(final Long profileId, final ByteArrayOutputStream tempByteOutputStream) {
        // Profile zips are limited to 10 MB
        if (tempByteOutputStream.size() > 10485760) {
            throw new ExtensionException(ExtensionError.ZIP_FILE_MAX_SIZE_EXCEEDED, "ads.extension.error.message.zip_file_max_size_exceeded");
        }
        final byte[] zipData = tempByteOutputStream.toByteArray();
        final ExtensionPath extensionPath = getProfileExtensionPath();
        final String profileZipPath = ExtensionProfileUtil.getZipPath(profileId);
        extensionPath.synchronizeWrite(zipData, profileZipPath);
        return profileZipPath;
    }

    /**
     * Every input entry gets a result: true only when delete returned without throwing. Failures
     * are logged rather than rethrown so the remaining zips are still attempted, and the finally
     * block records the status on both paths.
     */
    private Map<Long, Boolean> deleteZips(final Map<Long, String> profileVsZipPath) {
        final Map<Long, Boolean> result = new HashMap<>();
        final ExtensionPath extensionPath = getProfileExtensionPath();
        profileVsZipPath.forEach((Long profileId, String zipPath) -> {
            boolean isDeleted = false;
            try {
                extensionPath.delete(zipPath);
                isDeleted = true;
            } catch (final Exception e) {
                LOGGER.log(Level.SEVERE, "Error while deleting profile zip: " + profileId, e);
            } finally {
                result.put(profileId, isDeleted);
            }
        });
        return result;
    }

    /**
     * Missing product.name or product.version properties become empty strings. The subclass hook
     * then receives the same object and may add to or overwrite these keys.
     */
    private JSONObject getPlatformDetails() {
        final JSONObject platformDetails = new JSONObject();
        final Properties productDetails = CommonUtil.getProductDetails();
        final String productName = (String) productDetails.getOrDefault("product.name", "");
        final String productVersion = (String) productDetails.getOrDefault("product.version", "");
        platformDetails.put("name", productName);
        platformDetails.put("version", productVersion);
        getProductDetails(productDetails, platformDetails);
        return platformDetails;
    }

    /**
     * Checks run in a fixed order, and the first failure wins: null input, missing name, missing
     * or empty moduleVsSelectedValues, then the database name check. The name check receives
     * profileId, which is null on create and the edited profile's id on edit.
     */
    private void validateProfileJson(final JSONObject profileJson, final Long profileId) {

        if (Objects.isNull(profileJson)) {
            throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILE_INPUT, "ads.extension.error.message.provided_empty_profile_data");
        } else if (!profileJson.has("name")) {
            throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILE_INPUT, "ads.extension.error.message.profile_name_not_provided");
        } else if (!profileJson.has("moduleVsSelectedValues")
                   || profileJson.getJSONObject("moduleVsSelectedValues").isEmpty()) {
            throw new ExtensionException(ExtensionError.INVALID_EXTENSION_PROFILE_INPUT,
                    "ads.extension.error.message.module_vs_selected_values_not_provided");
        }  else {
            ExtensionProfileDBHandler.checkIfProfileNameExists(profileJson.getString("name"), profileId);
        }
    }

    /**
     * createdOn is the moment the JSON is built, not the row's creation time. createdBy is always
     * the current user, including on edit. The description is stored under "desc".
     */
    private JSONObject getProfileJson(final Row profileRow) {
        if (Objects.isNull(profileRow)) {
            throw new ExtensionException("Profile row is not provided");
        }
        final JSONObject profileJson = new JSONObject();
        profileJson.put("name", (String) profileRow.get("NAME"));
        profileJson.put("desc", (String) profileRow.get("DESCRIPTION"));
        profileJson.put("createdOn", System.currentTimeMillis());
        profileJson.put("createdBy", getUserDetails(UserHandler.getUserId()));
        profileJson.put("platform", getPlatformDetails());
        return profileJson;
    }

    protected void createProfilePreProcess(final ExtensionProfileOperation operation, final ExtensionProfileData extensionProfileData) {
        // Given implementations can perform pre-processing for the create operation.
    }

    protected void updateProfilePreProcess(final ExtensionProfileOperation operation, final ExtensionProfileData extensionProfileData) {
        // Given implementations can perform pre-processing for the update operation.
    }

    protected void deleteProfilesPreProcess(final ExtensionProfileOperation operation, final List<ExtensionProfileData> extensionProfileDataList) {
        // Given implementations can perform pre-processing for the delete operation.
    }

    protected void downloadProfilePreProcess(final ExtensionProfileOperation operation, final ExtensionProfileData extensionProfileData) {
        // Given implementations can perform pre-processing for the download operation.
    }

    protected void createProfilePostProcess(final ExtensionProfileOperation operation, final ExtensionProfileData extensionProfileData) {
        // Given implementations can perform post-processing for the create operation.
    }

    protected void updateProfilePostProcess(final ExtensionProfileOperation operation, final ExtensionProfileData extensionProfileData) {
        // Given implementations can perform post-processing for the update operation.
    }

    protected void deleteProfilesPostProcess(final ExtensionProfileOperation operation, final List<ExtensionProfileData> extensionProfileDataList) {
        // Given implementations can perform post-processing for the delete operation.
    }

    protected void downloadProfilePostProcess(final ExtensionProfileOperation operation, final ExtensionProfileData extensionProfileData) {
        // Given implementations can perform post-processing for the download operation.
    }

    /**
     * Receives only the affected items: the single profile for create, edit and delete, and only
     * the failed ids for batch delete.
     */
    protected void postError(final ExtensionProfileOperation operation, final List<ExtensionProfileData> extensionProfileDataList) {
        // Given implementations can handle the error based on the operation.
    }

    protected abstract String getActionName(final ExtensionProfileConstant.ExtensionProfileOperation extensionProfileOperation);

    /**
     * Called after name and version are set, so an override can add further keys or replace those
     * two.
     */
    protected void getProductDetails(final Properties productDetails, final JSONObject platformDetails) {
        // Given implementations can add further product details to the platform details.
    }
}

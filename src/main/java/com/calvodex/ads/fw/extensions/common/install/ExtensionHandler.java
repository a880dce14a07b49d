/*
 * Runs the install, update, modify and uninstall lifecycle of an extension across its components,
 * and builds the JSON that describes an extension's modules, details and usage. Each lifecycle has
 * two public entry points: an id-based method that loads the ExtensionObject, runs the pre-checks
 * and sets a transitional status, then hands the objects to the ExtensionManager instance; and an
 * ExtensionObject overload that carries out the component work, records the final status and runs
 * the post hooks. Component work walks the list from getAllComponents in order, or in reverse for
 * uninstall, and on a failure rolls back the components already processed before rethrowing.
 * Errors reach callers as ExtensionException, except that uninstall wraps non-extension failures
 * in ADSException; every lifecycle reports errors through ExtensionManager.postError.
 */
package com.calvodex.ads.fw.extensions.common.install;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditLog;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionManager;
import com.calvodex.ads.fw.extensions.common.Version;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentManager;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentObject;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionHandler {

    private static final Logger LOGGER = Logger.getLogger(ExtensionHandler.class.getName());

    /**
     * Passes both ids straight to the ExtensionManager instance and returns its answer unchanged,
     * which may be a boxed Boolean rather than a primitive.
     */
    public static Boolean isAuthorized(Long extensionId, Long userId) {
        return ExtensionManager.getManagerInstance().isAuthorized(extensionId,userId);
    }

    /**
     * Prepares a fresh install: the extension must not already be installed, because preInstall
     * checks that first. A new installed-extension record is created only after every pre-install
     * hook has passed, so a rejected install leaves no record behind. The id returned by
     * addNewExtension becomes the object's install id, which the status updates in the
     * ExtensionObject overload rely on.
     */
    public static void installExtension(Long extensionId, Version version, JSONObject selectedModuleItems, boolean isPrivate) throws Exception {

        ExtensionObject extensionObject = ExtensionUtil.getExtensionObject(extensionId, version);
        extensionObject.setExtensionType(isPrivate);
        preInstall(extensionObject, selectedModuleItems);
        Long extensionUid = ExtensionUtil.addNewExtension(extensionObject);
        extensionObject.setExtensionInstallId(extensionUid);
        ExtensionManager.getManagerInstance().installExtension(extensionObject, selectedModuleItems);


    }

    /**
     * Second stage of install: installs the components, marks the record OK, then runs the
     * post-install hooks. Only an ExtensionException is caught here. In that case the record is
     * marked ERROR, the error is reported under the INSTALL type and the same exception is
     * rethrown. installComponents converts other failures into ExtensionException, but an
     * unchecked exception of another type from postInstall or from the status update passes
     * through without a status change.
     */
    public static void installExtension(ExtensionObject extensionObject, JSONObject selectedModuleItems) {
        try {

            installComponents(extensionObject, selectedModuleItems);
            ExtensionUtil.updateInstalledExtensionStatus(extensionObject.getInstallId(), ExtensionConstants.ExtensionInstallationStatus.OK);
            postInstall(extensionObject, selectedModuleItems);
        } catch (ExtensionException e) {
            ExtensionUtil.updateInstalledExtensionStatus(extensionObject.getInstallId(), ExtensionConstants.ExtensionInstallationStatus.ERROR);
            ExtensionManager.getManagerInstance().postError(ExtensionConstants.ExtensionInstallType.INSTALL.name(), e, extensionObject);
            throw e;
        }
    }

    /**
     * Rejects the install with EXTENSION_ALREADY_INSTALLED before any hook runs. It then calls the
     * manager-level preInstall, followed by each component's preInstall in list order. A hook that
     * throws stops the loop, so later components are never checked.
     */
    private static void preInstall(ExtensionObject extensionObject, JSONObject selectedModuleItems) throws Exception {

        if (ExtensionUtil.isExtensionInstalled(extensionObject.getId())) {
            throw new ExtensionException(ExtensionError.EXTENSION_ALREADY_INSTALLED);
        }

        ExtensionManager.getManagerInstance().preInstall(extensionObject);

        List<ExtensionComponent> components = extensionObject.getAllComponents();
        for (ExtensionComponent component : components) {
            ExtensionComponentManager componentManager = component.getManager();
            componentManager.preInstall(extensionObject.getComponentObject(component), selectedModuleItems);

        }
    }

    /**
     * Installs the components in list order. The index advances only after an install call
     * returns, so when component i fails, the index is stepped back to i-1 and revertInstall runs
     * on components i-1 down to 0, newest first. Example with components A, B, C where C fails:
     * the index is 2, it becomes 1, B is reverted, then A, and the loop ends at -1. An exception
     * thrown by revertInstall leaves the rollback loop and propagates in place of the original
     * error. A non-ExtensionException is wrapped as INTERNAL_ERROR with the cause attached, so
     * callers only see ExtensionException.
     */
    private static void installComponents(ExtensionObject extensionObject, JSONObject selectedModuleItems) {

        List<ExtensionComponent> components = extensionObject.getAllComponents();

        int componentIterator = 0;

        while (componentIterator < components.size()) {

            try {
                ExtensionComponent component = components.get(componentIterator);
                ExtensionComponentObject componentObject = extensionObject.getComponentObject(component);
                ExtensionComponentManager componentManager = component.getManager();
                componentManager.install(componentObject, selectedModuleItems);
                componentIterator++;

            } catch (Exception e) {
                componentIterator--;
                while (componentIterator >= 0) {
                    ExtensionComponent component = components.get(componentIterator);
                    ExtensionComponentObject componentObject = extensionObject.getComponentObject(component);
                    ExtensionComponentManager componentManager = component.getManager();
                    componentManager.revertInstall(componentObject, selectedModuleItems);
                    componentIterator--;
                }

                if (e instanceof ExtensionException) {
                    throw e;
                } else {
                    throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, e);
                }
            }
        }


    }

    /**
     * Component post-install hooks run before the manager-level postInstall, the reverse of
     * preInstall, where the manager hook runs first.
     */
    private static void postInstall(ExtensionObject extensionObject, JSONObject selectedModuleItems) {
        LOGGER.info("postInstall Started for extension..");
        for (ExtensionComponent component : extensionObject.getAllComponents()) {
            ExtensionComponentManager componentManager = component.getManager();
            componentManager.postInstall(extensionObject.getComponentObject(component), selectedModuleItems);
        }

        ExtensionManager.getManagerInstance().postInstall(extensionObject);
    }
    /**
     * Starts an upgrade of an installed extension. It loads the new-version object and also
     * rebuilds the installed-version object from the stored VERSION and UID. The old module
     * selection is read from that rebuilt object, so each component can compare the old and new
     * selections. Both objects share the stored UID as install id. The status becomes UPGRADING
     * only after preUpdate has passed, so a refused upgrade leaves the status untouched.
     */
    public static void updateExtension(Long extensionId, Version version, JSONObject selectedModuleItems, boolean isPrivate) throws Exception {
        JSONObject extensionDetails = ExtensionUtil.getInstalledExtensionDetails(extensionId);
        ExtensionUtil.validateExtensionDetails(extensionDetails);

        ExtensionObject extensionObject = ExtensionUtil.getExtensionObject(extensionId, version);

        extensionObject.setExtensionType(isPrivate);
        // Objects.requireNonNull throws NullPointerException if no details were found. optLong
        // yields 0 when the UID key is missing.
        Long extensionUid = Objects.requireNonNull(extensionDetails).optLong("UID");
        Version extensionVersion = new Version(extensionDetails.getString("VERSION"));
        ExtensionObject oldExtensionObject = ExtensionUtil.getExtensionObject(extensionId, extensionVersion, extensionUid);
        JSONObject oldSelectedModuleItems = getExtensionModules(oldExtensionObject);
        extensionObject.setExtensionInstallId(extensionUid);
        oldExtensionObject.setExtensionInstallId(extensionUid);
        preUpdate(extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);
        ExtensionUtil.updateInstalledExtensionStatus(extensionUid, ExtensionConstants.ExtensionInstallationStatus.UPGRADING);
        ExtensionManager.getManagerInstance().updateExtension(extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);


    }

    /**
     * Second stage of upgrade: updates the components, saves the new version's details against the
     * old install id and runs the post-update hooks. On an ExtensionException the stored details
     * are written back from the old object, the error is reported under the UPGRADE type and the
     * exception is rethrown.
     */
    public static void updateExtension(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject selectedModuleItems, JSONObject oldSelectedModuleItems) {
        try {

            updateComponents(extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);
            ExtensionUtil.updateInstalledExtensionDetails(oldExtensionObject.getInstallId(), extensionObject, true);
            postUpdate(extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);

        } catch (ExtensionException e) {
            ExtensionUtil.updateInstalledExtensionDetails(oldExtensionObject.getInstallId(),oldExtensionObject);
            ExtensionManager.getManagerInstance().postError(ExtensionConstants.ExtensionInstallType.UPGRADE.name(), e, extensionObject);
            throw e;
        }
    }

    /**
     * The new version must be strictly greater than the installed one. An equal or lower version
     * is rejected with EXTENSION_ALREADY_INSTALLED. After the manager-level preUpdate, each
     * component of the new version is given its new and old component objects. A component that
     * exists only in the new version gets whatever getComponentObject returns for it on the old
     * object.
     */
    private static void preUpdate(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) throws Exception {
        LOGGER.info("PreUpdate Started for extension..");
        if (!extensionObject.getExtensionVersion().isGreaterThan(oldExtensionObject.getExtensionVersion())) {
            throw new ExtensionException(ExtensionError.EXTENSION_ALREADY_INSTALLED);
        }

        ExtensionManager.getManagerInstance().preUpdate(extensionObject,oldExtensionObject);

        for (ExtensionComponent component : extensionObject.getAllComponents()) {
            ExtensionComponentManager componentManager = component.getManager();
            ExtensionComponentObject newComponentObj = extensionObject.getComponentObject(component);
            ExtensionComponentObject oldComponentObj = oldExtensionObject.getComponentObject(component);
            componentManager.preUpdate(newComponentObj, oldComponentObj, newSelectedModuleItems, oldSelectedModuleItems);
        }

    }

    /**
     * Updates each new-version component in list order, with the same rollback scheme as
     * installComponents. If component i fails, revertUpdate runs on components i-1 down to 0. Only
     * after every update succeeds are the components that the old version had and the new one
     * lacks uninstalled. That last step sits outside the try, so its failures are neither rolled
     * back nor wrapped.
     */
    private static void updateComponents(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
        List<ExtensionComponent> components = extensionObject.getAllComponents();

        int componentIterator = 0;

        while (componentIterator < components.size()) {
            try {
                ExtensionComponent component = components.get(componentIterator);
                ExtensionComponentObject componentObject = extensionObject.getComponentObject(component);
                ExtensionComponentObject oldComponentObject = oldExtensionObject.getComponentObject(component);
                ExtensionComponentManager componentManager = component.getManager();
                componentManager.update(componentObject, oldComponentObject, newSelectedModuleItems, oldSelectedModuleItems);
                componentIterator++;
            } catch (Exception e) {
                componentIterator--;
                while (componentIterator >= 0) {
                    ExtensionComponent component = components.get(componentIterator);
                    ExtensionComponentObject componentObject = extensionObject.getComponentObject(component);
                    ExtensionComponentObject oldComponentObject = oldExtensionObject.getComponentObject(component);
                    ExtensionComponentManager componentManager = component.getManager();
                    componentManager.revertUpdate(componentObject, oldComponentObject, newSelectedModuleItems, oldSelectedModuleItems);
                    componentIterator--;
                }
                if (e instanceof ExtensionException) {
                    throw e;
                } else {
                    throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, e);
                }
            }
        }

        uninstallComponents(extensionObject, oldExtensionObject, oldSelectedModuleItems);
    }

    /**
     * Mirrors preUpdate: the component post-update hooks run in list order, then the manager-level
     * postUpdate runs last.
     */
    private static void postUpdate(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
        for (ExtensionComponent component : extensionObject.getAllComponents()) {
            ExtensionComponentManager componentManager = component.getManager();
            ExtensionComponentObject newComponentObj = extensionObject.getComponentObject(component);
            ExtensionComponentObject oldComponentObj = oldExtensionObject.getComponentObject(component);
            componentManager.postUpdate(newComponentObj, oldComponentObj, newSelectedModuleItems, oldSelectedModuleItems);

        }

        ExtensionManager.getManagerInstance().postUpdate(extensionObject,oldExtensionObject);
    }

    /**
     * Changes the module selection of the installed version without changing the version. Both
     * objects are built from the stored VERSION: one fresh, and one from the stored UID, whose
     * module selection becomes the old selection. Only the fresh object is given the install id
     * here. The status becomes MODIFYING after preModify passes.
     */
    public static void modifyExtension(Long extensionId, JSONObject selectedModuleItems) throws Exception {
        JSONObject extensionDetails = ExtensionUtil.getInstalledExtensionDetails(extensionId);
        ExtensionUtil.validateExtensionDetails(extensionDetails);
        Long extensionUid = Objects.requireNonNull(extensionDetails).optLong("UID");
        Version extensionVersion = new Version(extensionDetails.getString("VERSION"));
        ExtensionObject extensionObject = ExtensionUtil.getExtensionObject(extensionId, extensionVersion);
        ExtensionObject oldExtensionObject = ExtensionUtil.getExtensionObject(extensionId, extensionVersion, extensionUid);
        JSONObject oldSelectedModuleItems = getExtensionModules(oldExtensionObject);
        extensionObject.setExtensionInstallId(extensionUid);
        preModify(extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);
        ExtensionUtil.updateInstalledExtensionStatus(extensionUid, ExtensionConstants.ExtensionInstallationStatus.MODIFYING);

        ExtensionManager.getManagerInstance().modifyExtension(extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);

    }

    /**
     * Reuses the upgrade component path (updateComponents) with the same version on both sides.
     * The stored record is marked OK both on success and when an ExtensionException is caught, and
     * in the error case the exception is reported under the MODIFY type and rethrown.
     */
    public static void modifyExtension(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
        try {

            updateComponents(extensionObject, oldExtensionObject, newSelectedModuleItems, oldSelectedModuleItems);
            ExtensionUtil.updateInstalledExtensionStatus(extensionObject.getInstallId(), ExtensionConstants.ExtensionInstallationStatus.OK);
            postModify(extensionObject, oldExtensionObject, newSelectedModuleItems, oldSelectedModuleItems);

        } catch (ExtensionException e) {
            ExtensionUtil.updateInstalledExtensionStatus(extensionObject.getInstallId(), ExtensionConstants.ExtensionInstallationStatus.OK);
            ExtensionManager.getManagerInstance().postError(ExtensionConstants.ExtensionInstallType.MODIFY.name(), e, extensionObject);
            throw e;
        }
    }

    /**
     * Runs the same checks as an upgrade, manager-level preUpdate and then each component's
     * preUpdate, without the version comparison done in preUpdate, since the versions are equal
     * here.
     */
    private static void preModify(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
        ExtensionManager.getManagerInstance().preUpdate(extensionObject,oldExtensionObject);

        for (ExtensionComponent component : extensionObject.getAllComponents()) {
            ExtensionComponentManager componentManager = component.getManager();
            ExtensionComponentObject newComponentObj = extensionObject.getComponentObject(component);
            ExtensionComponentObject oldComponentObj = oldExtensionObject.getComponentObject(component);
            componentManager.preUpdate(newComponentObj, oldComponentObj, newSelectedModuleItems, oldSelectedModuleItems);
        }

    }

    /**
     * Component post-update hooks run for the new object, then the manager-level postModify runs
     * instead of postUpdate.
     */
    private static void postModify(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
        for (ExtensionComponent component : extensionObject.getAllComponents()) {
            ExtensionComponentManager componentManager = component.getManager();
            ExtensionComponentObject newComponentObj = extensionObject.getComponentObject(component);
            ExtensionComponentObject oldComponentObj = oldExtensionObject.getComponentObject(component);
            componentManager.postUpdate(newComponentObj, oldComponentObj, newSelectedModuleItems, oldSelectedModuleItems);

        }

        ExtensionManager.getManagerInstance().postModify(extensionObject, oldExtensionObject);
    }

    /**
     * Starts removal of the installed extension. It rebuilds the installed object from the stored
     * VERSION and UID and restores its private flag from IS_PRIVATE_EXTENSION, where optBoolean
     * gives false when the key is missing. The status is set to UNINSTALLING before the current
     * module selection is read and before the pre-uninstall hooks run.
     */
    public static void unInstallExtension(Long extensionId) throws Exception {
        JSONObject extensionDetails = ExtensionUtil.getInstalledExtensionDetails(extensionId);
        ExtensionUtil.validateExtensionDetails(extensionDetails);
        Long extensionUid = Objects.requireNonNull(extensionDetails).optLong("UID");
        Version extensionVersion = new Version(extensionDetails.getString("VERSION"));
        ExtensionObject extensionObject = ExtensionUtil.getExtensionObject(extensionId, extensionVersion,extensionUid);
        extensionObject.setExtensionType(extensionDetails.optBoolean("IS_PRIVATE_EXTENSION"));
        ExtensionUtil.updateInstalledExtensionStatus(extensionUid, ExtensionConstants.ExtensionInstallationStatus.UNINSTALLING);
        JSONObject selectedModuleItems = getExtensionModules(extensionObject);
        preUninstall(extensionObject, selectedModuleItems);
        extensionObject.setExtensionInstallId(extensionUid);

        ExtensionManager.getManagerInstance().unInstallExtension(extensionObject, selectedModuleItems);


    }

    /**
     * Second stage of uninstall: removes the components, deletes the installed record and runs the
     * post-uninstall hooks. On any failure the status goes back to OK and the error is reported
     * under the UNINSTALL type. An ExtensionException is rethrown as is. Any other exception,
     * including checked ones declared by postUninstall, is replaced by an ADSException with
     * INTERNAL_ERROR that carries only the original message.
     */
    public static void unInstallExtension(ExtensionObject extensionObject, JSONObject selectedModuleItems) {

        try {


            uninstallComponents(extensionObject, selectedModuleItems);
            ExtensionUtil.removeInstalledExtension(extensionObject.getInstallId());
            postUninstall(extensionObject, selectedModuleItems);
        } catch (ExtensionException e) {
            ExtensionUtil.updateInstalledExtensionStatus(extensionObject.getInstallId(), ExtensionConstants.ExtensionInstallationStatus.OK);
            ExtensionManager.getManagerInstance().postError(ExtensionConstants.ExtensionInstallType.UNINSTALL.name(), e, extensionObject);
            throw e;

        } catch (Exception e) {
            ExtensionUtil.updateInstalledExtensionStatus(extensionObject.getInstallId(), ExtensionConstants.ExtensionInstallationStatus.OK);
            ADSException exception = new ADSException(ADSInternalError.INTERNAL_ERROR, e.getMessage());
            ExtensionManager.getManagerInstance().postError(ExtensionConstants.ExtensionInstallType.UNINSTALL.name(), exception, extensionObject);
            throw exception;
        }
    }

    /**
     * The manager-level preUnInstall runs first, then each component's preUnInstall in list order
     * with the module selection read from the installed record.
     */
    private static void preUninstall(ExtensionObject extensionObject, JSONObject selectedModuleItems) {

        ExtensionManager.getManagerInstance().preUnInstall(extensionObject);

        for (ExtensionComponent component : extensionObject.getAllComponents()) {
            ExtensionComponentObject componentObject = extensionObject.getComponentObject(component);
            component.getManager().preUnInstall(componentObject, selectedModuleItems);
        }
    }

    /**
     * Uninstalls the components from last to first, the reverse of install order. The index moves
     * down only after an uninstall returns. On a failure at index i, it is stepped up to i+1 and
     * revertUninstall runs on i+1 through the end, which are exactly the components already
     * removed. Example with A, B, C where A (index 0) fails: C and B were removed, the index
     * becomes 1, and B and then C are restored. As with install, the error is rethrown as an
     * ExtensionException.
     */
    private static void uninstallComponents(ExtensionObject extensionObject, JSONObject selectedModuleItems) {
        List<ExtensionComponent> oldComponents = extensionObject.getAllComponents();
        int componentIterator = oldComponents.size() - 1;
        while (componentIterator >= 0) {
            try {
                ExtensionComponent oldComponent = oldComponents.get(componentIterator);
                ExtensionComponentObject oldComponentObject = extensionObject.getComponentObject(oldComponent);
                oldComponent.getManager().unInstall(oldComponentObject, selectedModuleItems);

                componentIterator--;

            } catch (Exception e) {
                componentIterator++;
                while (componentIterator < oldComponents.size()) {
                    ExtensionComponent oldComponent = oldComponents.get(componentIterator);
                    ExtensionComponentObject oldComponentObject = extensionObject.getComponentObject(oldComponent);
                    oldComponent.getManager().revertUninstall(oldComponentObject, selectedModuleItems);
                    componentIterator++;
                }
                if (e instanceof ExtensionException) {
                    throw e;
                } else {
                    throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, e);
                }
            }
        }
    }

    /**
     * Component post-uninstall hooks run in list order, after the record has already been removed,
     * and then the manager-level postUnInstall runs.
     */
    private static void postUninstall(ExtensionObject extensionObject, JSONObject selectedModuleItems) throws Exception {
        for (ExtensionComponent component : extensionObject.getAllComponents()) {
            ExtensionComponentObject componentObject = extensionObject.getComponentObject(component);
            component.getManager().postUnInstall(componentObject, selectedModuleItems);
        }

        ExtensionManager.getManagerInstance().postUnInstall(extensionObject);

        
    }
    /**
     * Used after an update to drop components that only the old version had. The old list is
     * walked from last to first, and each component is checked with List.contains against the new
     * list, so the result depends on ExtensionComponent equality. Each dropped component is
     * uninstalled with the old module selection. There is no rollback, and an exception stops the
     * walk.
     */
    private static void uninstallComponents(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, JSONObject selectedModuleItems) {
        List<ExtensionComponent> oldComponents = oldExtensionObject.getAllComponents();
        List<ExtensionComponent> newComponents = extensionObject.getAllComponents();
        for (int i = oldComponents.size() - 1; i >= 0; i--) {
            ExtensionComponent oldComponent = oldComponents.get(i);
            if (!newComponents.contains(oldComponent)) {
                ExtensionComponentObject extensionComponentObject = oldExtensionObject.getComponentObject(oldComponent);
                oldComponent.getManager().unInstall(extensionComponentObject, selectedModuleItems);

            }

        }


    }


    /**
     * Builds a map from module name to the array returned by that module's manager for this
     * install id. Modules whose manager returns null are left out, so an install with no
     * selections yields an empty object rather than null.
     */
    private static JSONObject getExtensionModules(ExtensionObject extensionObject) {
        JSONObject selectedModuleItems = new JSONObject();

        Long extensionUid = extensionObject.getInstallId();
        Map<String, ExtensionModuleManager> modulesVsClassMap = ExtensionUtil.getExtensionModulesMap();

        for (String moduleName : modulesVsClassMap.keySet()) {

            ExtensionModuleManager moduleManager = modulesVsClassMap.get(moduleName);
            JSONArray selectedUuids = moduleManager.getExtensionModuleUUIDs(extensionUid);
            if (selectedUuids != null) {
                selectedModuleItems.put(moduleName, selectedUuids);

            }
        }

        return selectedModuleItems;

    }


    /**
     * Builds the data shown before an install, update or modify: the extension metadata plus the
     * module items and the preselected ids that each component adds to the two shared JSON
     * objects. When installType is null, it is inferred: "update" if installed details exist and
     * are non-empty, otherwise "install". An unknown type skips both branches but still returns
     * the metadata.
     */
    public static JSONObject getExtensionComponents(String productTagName, Long extensionId, Version version, String installType) throws Exception {

        JSONObject extensionDetails = ExtensionUtil.getInstalledExtensionDetails(extensionId);
        installType = (installType == null) ? ((extensionDetails != null && !extensionDetails.isEmpty()) ? "update" : "install") : installType;

        JSONObject moduleItems = new JSONObject();
        JSONObject moduleSelectedUuids = new JSONObject();
        JSONObject extensionData = new JSONObject();

        extensionData.put("extensionId", extensionId);
        extensionData.put("installType", installType);
        ExtensionObject extensionObject = ExtensionUtil.getExtensionObject(extensionId, version);

        // Setting the install id lets components look up what is already selected for this
        // install. For "modify" or "update" with no installed details, requireNonNull throws
        // NullPointerException.
        if (installType.equals("modify") || installType.equals("update")) {
            extensionObject.setExtensionInstallId(Objects.requireNonNull(extensionDetails).optLong("UID"));
        }

        if (installType.equals("install") || installType.equals("modify")) {
            for (ExtensionComponent component : extensionObject.getAllComponents()) {
                ExtensionComponentObject componentObject = extensionObject.getComponentObject(component);
                component.getManager().getExtensionModuleItems(componentObject, moduleItems, moduleSelectedUuids);
            }
        } else if (installType.equals("update")) {

            Version oldExtensionVersion = new Version(Objects.requireNonNull(extensionDetails).getString("VERSION"));

            // An update listing is only built for a strictly newer version, and each component
            // then compares the new version with the installed one. Otherwise the error is chosen
            // in order: an equal version gives EXTENSION_ALREADY_INSTALLED, a lower one gives
            // EXTENSION_DOWNGRADE, and a version that is neither greater, equal nor lower gives
            // EXTENSION_NOT_FOUND.
            if (version.isGreaterThan(oldExtensionVersion)) {
                // The old object is built from id and version only, without the UID, unlike the
                // lifecycle methods that rebuild the installed object.
                ExtensionObject oldExtensionObject = ExtensionUtil.getExtensionObject(extensionId, oldExtensionVersion);
                for (ExtensionComponent component : extensionObject.getAllComponents()) {
                    ExtensionComponentObject newComponentObject = extensionObject.getComponentObject(component);
                    ExtensionComponentObject oldComponentObject = oldExtensionObject.getComponentObject(component);
                    component.getManager().getExtensionModuleItems(newComponentObject, oldComponentObject, moduleItems, moduleSelectedUuids);
                }
                extensionData.put("installed_version", oldExtensionVersion);
            } else {
                ExtensionError extensionError;
                if (version.equals(oldExtensionVersion)) {
                    extensionError = ExtensionError.EXTENSION_ALREADY_INSTALLED;
                } else if (version.isLesserThan(oldExtensionVersion)) {
                    extensionError = ExtensionError.EXTENSION_DOWNGRADE;
                } else {
                    extensionError = ExtensionError.EXTENSION_NOT_FOUND;
                }
                throw new ExtensionException(extensionError);
            }
        }

        extensionData.put("version", extensionObject.getExtensionVersion());
        extensionData.put("author", extensionObject.getAuthor());
        extensionData.put("modules", moduleItems);
        extensionData.put("selectedIds", moduleSelectedUuids);
        extensionData.put("name", extensionObject.getName());
        extensionData.put("description", extensionObject.getDescription());


        return extensionData;

    }

    /**
     * Assembles the details of an installed extension, its history, and the content and usage
     * entries that every module manager appends into two shared arrays. A missing installed row
     * raises EXTENSION_NOT_FOUND. Data-access failures are wrapped as DATA_ACCESS_EXCEPTION.
     */
    public static JSONObject getExtensionDetails(Long extensionId) {
        try {
            Row installedExtensionRow = ExtensionUtil.getInstalledExtensionRow(extensionId);

            if (installedExtensionRow == null) {
                throw new ExtensionException(ExtensionError.EXTENSION_NOT_FOUND);
            }

            JSONObject extensionDetails = ExtensionUtil.getExtensionDetails(installedExtensionRow);
            ExtensionUtil.getExtensionHistory(installedExtensionRow, extensionDetails);

            JSONArray moduleContent = new JSONArray();
            JSONArray moduleUsages = new JSONArray();
            // The cast assumes the UID column holds a Long. A value of another type would throw
            // ClassCastException, which is not caught here.
            Long extensionUid = (Long) installedExtensionRow.get("UID");

            Map<String, ExtensionModuleManager> moduleVsClassMap = ExtensionUtil.getExtensionModulesMap();
            for (String moduleName : moduleVsClassMap.keySet()) {
                ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                moduleManager.updateInstalledModuleContent(extensionUid, moduleContent);
                moduleManager.updateInstalledModuleUsages(extensionUid, moduleUsages);

            }

            extensionDetails.put("content", moduleContent);
            extensionDetails.put("usage", moduleUsages);

            return extensionDetails;

        } catch (DataAccessException exception) {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, exception);
        }

    }

    /**
     * Like getExtensionDetails but collects usages only. A missing installed row returns null
     * instead of throwing, so callers must check for null.
     */
    public static JSONObject getExtensionUsages(Long extensionId) {
        try {
            Row installedExtensionRow = ExtensionUtil.getInstalledExtensionRow(extensionId);

            if (installedExtensionRow == null) {
                return null;
            }

            JSONArray moduleUsages = new JSONArray();
            Long extensionUid = (Long) installedExtensionRow.get("UID");

            Map<String, ExtensionModuleManager> moduleVsClassMap = ExtensionUtil.getExtensionModulesMap();
            for (String moduleName : moduleVsClassMap.keySet()) {
                ExtensionModuleManager moduleManager = moduleVsClassMap.get(moduleName);
                moduleManager.updateInstalledModuleUsages(extensionUid, moduleUsages);
            }

            return new JSONObject()
                    .put("usage", moduleUsages);
        } catch (DataAccessException exception) {
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION, exception);
        }
    }

    /**
     * Delegates to the ExtensionManager instance. Any failure, of whatever kind, is rethrown as an
     * ExtensionException tagged DATA_ACCESS_EXCEPTION.
     */
    public static JSONObject getDeactivatedPopupStatus() {
        try {
           JSONObject response = ExtensionManager.getManagerInstance().getDeactivatedPopupStatus();
           return response;
        }catch (Exception exception){
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION,exception);
        }

    }

    /**
     * Delegates to the ExtensionManager instance and wraps every failure the same way as the
     * getter.
     */
    public static JSONObject setDeactivatedPopupStatus()  {
        try {
            JSONObject response = ExtensionManager.getManagerInstance().setDeactivatedPopupStatus();
            return response;
        }catch (Exception exception){
            throw new ExtensionException(ADSInternalError.DATA_ACCESS_EXCEPTION,exception);
        }
    }

    /**
     * Writes an audit entry only when ExtensionUtil builds a log for the operation. The base entry
     * from TechnicianAuditHandler gets the new object's name, version and id. When additional
     * params exist, ipaddress, locale and useragent are copied with getString, which throws
     * JSONException if any of those keys is missing. With hasResourceName set, the extension name
     * is also stored as resource_name before the entry is indexed with the request.
     */
    public static void auditOperation(String operation, ExtensionObject newExtensionObject, ExtensionObject oldExtensionObject, String message, String status,HttpServletRequest request,boolean hasResourceName) {
            TechnicianAuditLog auditLog  = ExtensionUtil.getTechnicianAuditLog(operation,newExtensionObject,oldExtensionObject,message,status,hasResourceName);
            if(auditLog != null){
                JSONObject log = TechnicianAuditHandler.getAuditLog(auditLog);
                JSONObject additionalParams = newExtensionObject.getAdditionalParams();
                log.put("extensionName",newExtensionObject.getName());
                log.put("version",newExtensionObject.getExtensionVersion());
                log.put("extensionId",newExtensionObject.getId());
                if(additionalParams != null){
                    log.put("ipaddress",additionalParams.getString("ipaddress"));
                    log.put("locale",additionalParams.getString("locale"));
                    log.put("useragent",additionalParams.getString("useragent"));
                }
               if(hasResourceName){
                   log.put("resource_name",newExtensionObject.getName());
               }
                TechnicianAuditHandler.indexAuditLog(request,log);
            }

    }

}

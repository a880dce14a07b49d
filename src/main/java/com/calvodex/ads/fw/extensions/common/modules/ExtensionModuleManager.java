package com.calvodex.ads.fw.extensions.common.modules;

import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.extensions.common.Version;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionDataObject;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileObject;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Module Manager is used to process the extension module json for various purposes
 */
public abstract class ExtensionModuleManager {

    /**
     * Returns the total count of this module in DB
     *
     * @return Count total
     */
    abstract public Integer getModuleTotalCount();

    /**
     * Updates the extension module json content before saving to DB
     *
     * @param extensionModuleJson JSON content from the extension's module section
     */
    abstract public void updateExtensionModuleData(JSONObject extensionModuleJson);

    /**
     * Returns the module UUIDs of the given extension
     *
     * @param extensionUID Extension installation UID
     */
    abstract public JSONArray getExtensionModuleUUIDs(Long extensionUID);

    /**
     * Saves the given module data for the profile
     *
     * @param installedModuleData Module data to be saved
     * @param profileObject       Profile to which the module data belongs
     */
    abstract public void saveProfileModule(JSONArray installedModuleData, ExtensionProfileObject profileObject);

    /**
     * Processes the given data and returns Instance of {@link ExtensionDataObject}
     * @return ExtensionDataObject
     */
    abstract public ExtensionDataObject processData(JSONObject processedDataObject, JSONArray entityList, Version version, ExtensionDataObject extensionDataObject) throws ExtensionException;

    /**
     * Processes the given data and returns Instance of {@link ExtensionDataObject}
     * @return ExtensionDataObject
     */
    abstract public ExtensionDataObject processData(Document document, JSONArray entityList, Version version, ExtensionDataObject extensionDataObject) throws ExtensionException;

    /**
     * Updates the installed extension version for module content stored in DB before the version upgrade
     *
     * @param moduleContent List of module content that's installed
     */
    abstract public void updateInstalledModuleContent(Long extensionUId, JSONArray moduleContent);

    /**
     * Inclusion of usages of the module and extensions in its skip list with the provided module components
     */
    abstract public void updateInstalledModuleUsages(Long extensionUId, JSONArray moduleComponents);

    /**
     * Generates module metadata for the given object
     *
     * @param obj Object from which metadata needs to be generated
     * @return moduleMeta - generated metadata
     */
    abstract public <T> ExtensionModuleMeta generateMetaData(T obj);

    /**
     * returns all the selected values applied to module
     */
    abstract public JSONArray getProfileSelectedValues(Long extensionUId);

    /**
     *  Called just before creating a profile for module
     *
     * @param moduleClassImpls List of module classes to be used so that any module manager can read the data from another module's manager
     * @param moduleVsSelectedValues - Collection of module name vs all values selected for the corresponding module
     */
    public void preProfileCreation(List<ExtensionModule> moduleClassImpls, JSONObject moduleVsSelectedValues) {

    }

    /**
     * Called after extension installation
     *
     * @param moduleComponents components to be converted for installation
     */
    public void postInstall(Long extensionUId, JSONArray moduleComponents) {

    }

    /**
     * Called before extension update process starts to do necessary pre update steps (ex: fetching persisted customizations with which the module has to be processed)
     */
    public void preUpdate(Long extensionUId, JSONArray moduleComponents) {

    }

    /**
     * Called after installed extension is updated
     */
    public void postUpdate(Long extensionUId, JSONArray moduleComponents) {

    }

    /**
     * Called before the un-installation of the module content is executed
     */
    public void preUnInstall(Long extensionUId, JSONArray moduleComponents) {

    }

    /**
     * Called after module uninstallation
     */
    public void postUnInstall(Long extensionUId, JSONArray moduleComponents) {

    }

    /**
     * Returns an instance of module manager identified using implementation class name
     *
     * @return Module manager instance
     */
    public static ExtensionModuleManager getModuleManager(String moduleManagerImplClass) {
        // Instances are created fresh on every call; nothing is cached here.
        ExtensionModuleManager moduleManager;
        try {
            // A null or empty class name is an error, not a silent default, so every module must
            // declare its manager.
            if (!Objects.isNull(moduleManagerImplClass) && !moduleManagerImplClass.isEmpty()) {
                // The class is loaded through the whitelist handler with ExtensionModuleManager as
                // the expected type, rather than with a plain Class.forName.
                Class<?> moduleManagerClass = new WhitelistedReflectionHandler()
                        .forName(moduleManagerImplClass, ExtensionModuleManager.class.getName(), "");
                // The implementation needs a no-argument constructor; without one
                // NoSuchMethodException is wrapped in ExtensionException.
                moduleManager = (ExtensionModuleManager) moduleManagerClass.getDeclaredConstructor().newInstance();
            } else {
                throw new ExtensionException("Module Manager Implementation class is not provided");
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
                 NoSuchMethodException | InvocationTargetException e) {
            // All reflection failures share one message; the original cause is kept for the log.
            throw new ExtensionException("Error while creating Module Manager instance", e);
        }
        return moduleManager;
    }
}

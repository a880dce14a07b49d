/*
 * Handles the translations component through the extension lifecycle. It reads a manifest whose
 * "meta" array lists property file names, merges those files into one hash-based module meta,
 * copies each file from a profile path into an extension path, and writes a manifest holding the
 * file list and the meta items. Install, update and uninstall change no files themselves. Their
 * post-steps and the review callback look up a TranslationsComponentAdapter from ObjectFactory to
 * clear caches. A failed cache clear is logged and rethrown, so the surrounding step fails too.
 */
package com.calvodex.ads.fw.extensions.common.component.translations;

import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentManager;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentObject;
import com.calvodex.ads.fw.extensions.common.component.images.ImagesComponentManager;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationsComponentManager extends ExtensionComponentManager {
    private static final Logger LOGGER = Logger.getLogger(TranslationsComponentManager.class.getName());
    /**
     * Key passed to ObjectFactory.getImpl; the registered object must be a
     * TranslationsComponentAdapter, or the cast throws and is wrapped as an ExtensionException.
     */
    private static final String TRANSLATIONS_IMPL_CLASS = "TRANSLATIONS_IMPL";

    @Override
    public void install(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
        // Nothing to do
    }

    @Override
    public void revertInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
        // Nothing to do
    }

    @Override
    public void postInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
        // Clears the installed-extension cache after the install completes, so that stale
        // translation data is not served.
        invalidateExtensionInstallationInfo();
    }

    @Override
    public void update(
            ExtensionComponentObject newComponentObj,
            ExtensionComponentObject oldComponentObj,
            JSONObject newSelectedModuleItems,
            JSONObject oldSelectedModuleItems) {
        // Nothing to do
    }

    @Override
    public void revertUpdate(
            ExtensionComponentObject newComponentObj,
            ExtensionComponentObject oldComponentObj,
            JSONObject newSelectedModuleItems,
            JSONObject oldSelectedModuleItems) {
        // Nothing to do
    }

    @Override
    public void postUpdate(
            ExtensionComponentObject newComponentObj,
            ExtensionComponentObject oldComponentObj,
            JSONObject newSelectedModuleItems,
            JSONObject oldSelectedModuleItems) {
        // Same cache clear as after install, since the set of translation files may have changed.
        invalidateExtensionInstallationInfo();
    }

    @Override
    public void unInstall(ExtensionComponentObject oldComponentObj, JSONObject selectedModuleItems) {
        // Nothing to do
    }

    @Override
    public void postUnInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
        // Clears the cache once the uninstall has finished.
        invalidateExtensionInstallationInfo();
    }

    @Override
    public void revertUninstall(
            ExtensionComponentObject oldComponentObj, JSONObject selectedModuleItems) {
        // Nothing to do
    }

    /**
     * Produces one meta entry for the whole component rather than one per file, so a change to any
     * listed file changes the single hash.
     */
    @Override
    public Map<String, ExtensionModuleMeta> getModuleMetaForProfile(ExtensionPath profilePath) {

        JSONArray componentMeta = getComponentMeta(profilePath);
        Properties properties = new Properties();

        for (int i = 0; i < componentMeta.length(); i++) {
            String translationFileName = componentMeta.getString(i);

            String translationFilePath =
                    ExtensionComponent.TRANSLATIONS.getFolderName()
                            + ExtensionPath.FILE_PATH_SEPARATOR
                            + translationFileName;

            // Files are merged in manifest order, and a key repeated in a later file overwrites
            // the earlier value before hashing.
            properties.putAll(profilePath.readAsProperties(translationFilePath));
        }

        String moduleName = ExtensionComponent.TRANSLATIONS.getName();
        ExtensionModuleMeta extensionModuleMeta =
                new PropertiesMetaGenerator(properties).getExtensionModuleMeta();
        // The returned map is immutable and holds exactly one entry.
        return Collections.singletonMap(moduleName, extensionModuleMeta);
    }

    /**
     * Reads the meta items from the manifest already written to the extension path, instead of
     * rehashing the files. It reuses the images manager's item parser, so the manifest must use
     * the layout that parser expects.
     */
    @Override
    public Map<String, ExtensionModuleMeta> getExtensionModuleMeta(ExtensionPath extensionPath) {

        Map<String, ExtensionModuleMeta> moduleMeta = new HashMap<>();
        ExtensionModuleMeta extensionModuleMeta = new ExtensionModuleMeta();

        String componentManifestDFSPath =
                ExtensionComponent.TRANSLATIONS.getFolderName()
                        + ExtensionPath.FILE_PATH_SEPARATOR
                        + ExtensionConstants.MANIFEST_FILE_NAME;

        JSONObject componentManifest = extensionPath.readAsJSONObject(componentManifestDFSPath);
        ImagesComponentManager.addModuleItems(extensionModuleMeta, componentManifest);

        moduleMeta.put(ExtensionComponent.TRANSLATIONS.getName(), extensionModuleMeta);

        return moduleMeta;
    }

    /**
     * Reads each listed file as Properties and writes it back with Properties.store under the same
     * relative path. Original formatting, ordering and comments are lost, and a "comments" header
     * plus a timestamp line are added. Returns the manifest's "meta" array unchanged.
     */
    @Override
    public JSONArray copyModuleFilesToExtensionPath(
            ExtensionPath profilePath, ExtensionPath extensionPath) {
        try {
            JSONArray componentMeta = getComponentMeta(profilePath);
            for (int i = 0; i < componentMeta.length(); i++) {

                String translationFileName = componentMeta.getString(i);
                String translationFilePath =
                        ExtensionComponent.TRANSLATIONS.getFolderName()
                                + ExtensionPath.FILE_PATH_SEPARATOR
                                + translationFileName;

                Properties properties = profilePath.readAsProperties(translationFilePath);

                // Built the same way as the source path, so the extension mirrors the profile's
                // folder layout.
                String relativePath =
                        ExtensionComponent.TRANSLATIONS.getFolderName()
                                + ExtensionPath.FILE_PATH_SEPARATOR
                                + translationFileName;

                InputStream inputStream =
                        TranslationsComponentUtil.getInputStreamFromProperties(properties, "comments");
                extensionPath.write(inputStream, relativePath);
            }
            return componentMeta;
        } catch (Exception e) {
            // Every failure, including a missing manifest key or a bad file name entry, is
            // reported with the I/O error code.
            throw new ExtensionException(ADSInternalError.I_O_EXCEPTION, e);
        }
    }

    /**
     * The manifest lists the file names under the component name and the meta items under
     * "contents". generatedModuleMeta must contain the translations entry; otherwise get returns
     * null and getItems throws a NullPointerException.
     */
    @Override
    public void writeComponentManifest(
            Map<String, ExtensionModuleMeta> generatedModuleMeta,
            JSONArray profileMeta,
            ExtensionPath extensionPath) {

        ExtensionModuleMeta moduleItems = generatedModuleMeta.get(ExtensionComponent.TRANSLATIONS.getName());

        JSONObject translationsManifest = new JSONObject();

        translationsManifest.put(ExtensionComponent.TRANSLATIONS.getName(), profileMeta);
        translationsManifest.put("contents", moduleItems.getItems());


        String manifestRelativePath = ExtensionComponent.TRANSLATIONS.getFolderName() + ExtensionPath.FILE_PATH_SEPARATOR + ExtensionConstants.MANIFEST_FILE_NAME;
        // Overwrites any manifest already at this path in the extension.
        extensionPath.write(translationsManifest.toString(), manifestRelativePath);
    }

    /**
     * After a review, clears the extension translation cache and passes along whether the review
     * is a marketplace publish; extensionId and version are not used.
     */
    @Override
    public void reviewCallback(String extensionId, String version, boolean isMarketPlacePublish) {
        try {
            TranslationsComponentAdapter translationsComponentAdapter =
                    (TranslationsComponentAdapter)
                            ObjectFactory.getInstance().getImpl(TRANSLATIONS_IMPL_CLASS);
            translationsComponentAdapter.invalidateExtensionCache(isMarketPlacePublish);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Extensions translation component info cache is not cleared");
            // Logs at INFO level and then rethrows, so the review callback still fails when the
            // cache cannot be cleared.
            throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }

    /**
     * Loads the profile's translations manifest and returns its "meta" array of file names;
     * org.json throws if the key is missing or is not an array.
     */
    private JSONArray getComponentMeta(ExtensionPath profilePath) {
        String componentManifestDFSPath =
                ExtensionComponent.TRANSLATIONS.getFolderName()
                        + ExtensionPath.FILE_PATH_SEPARATOR
                        + ExtensionConstants.MANIFEST_FILE_NAME;
        JSONObject componentManifest = profilePath.readAsJSONObject(componentManifestDFSPath);
        return componentManifest.getJSONArray("meta");
    }

    /**
     * Shared by every post-lifecycle hook in this class, so each of them fails whenever the
     * adapter lookup or cache clear fails.
     */
    private static void invalidateExtensionInstallationInfo() {
        try {
            TranslationsComponentAdapter translationsComponentAdapter =
                    (TranslationsComponentAdapter)
                            ObjectFactory.getInstance().getImpl(TRANSLATIONS_IMPL_CLASS);
            translationsComponentAdapter.invalidateUserInstalledExtensionCache();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Installed extensions info cache is not cleared");
            throw new ExtensionException(ADSInternalError.INTERNAL_ERROR, e);
        }
    }
}

/*
 * Connects the extension lifecycle to widget operations. Each install, update and uninstall step,
 * and each revert, calls WidgetsComponentHandler with the component's extension path and UId, then
 * maps any failure to ExtensionException. The post-phase hooks then use WidgetsComponentUtil to
 * delete the widgets whose UUIDs are cached under the extension UId. The manifest methods read the
 * custom widgets manifest from a profile or extension path, mark its contents for display, and
 * copy hosted source files into the extension. They also write a new manifest whose two keys, the
 * widgets array and "contents", have the shape the reading methods consume.
 */
package com.calvodex.ads.fw.extensions.common.component.zapp.widgets;

import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionManager;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentManager;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponentObject;
import com.calvodex.ads.fw.extensions.common.component.images.ImagesComponentManager;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.modules.ExtensionModuleMeta;
import com.calvodex.ads.fw.extensions.common.modules.zapp.widgets.WidgetsModuleUtil;
import com.calvodex.ads.fw.platform.common.zapp.widget.error.PlatformException;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetsComponentManager extends ExtensionComponentManager {

    private static final Logger LOGGER = Logger.getLogger(WidgetsComponentManager.class.getName());

    @Override
    public void install(ExtensionComponentObject componentObj, JSONObject extensionModules) {
        // PlatformException is caught before the generic handler so that its own error object is
        // kept. Every other exception, runtime ones included, is reported as INTERUPTED_EXCEPTION.
        // The lifecycle methods below repeat this same two-level mapping.
        try {
            WidgetsComponentHandler.addWidgets(componentObj.getExtensionPath(), componentObj.getExtensionUId());
        } catch (PlatformException e) {
            throw new ExtensionException(e.getErrorObj(), e);
        } catch (Exception e) {
            throw new ExtensionException(ADSInternalError.INTERUPTED_EXCEPTION, e);
        }
    }

    @Override
    public void revertInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
        try {
            WidgetsComponentHandler.removeWidgets(componentObj.getExtensionUId());
        } catch (PlatformException e) {
            throw new ExtensionException(e.getErrorObj(), e);
        } catch (Exception e) {
            throw new ExtensionException(ADSInternalError.INTERUPTED_EXCEPTION, e);
        }
    }

    @Override
    public void update(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {

        try {
            // Which side of the pair is null picks the action: no new component means the widgets
            // were dropped, and no old one means they are new. When both are present, the widgets
            // are updated in place, reading the new path but keyed by the old UId. If both are
            // null, the first branch dereferences the null old component, and that exception is
            // wrapped as INTERUPTED_EXCEPTION.
            if (newComponentObj == null) {

                //remove old widgets
                WidgetsComponentHandler.removeWidgets(oldComponentObj.getExtensionUId());

            } else if (oldComponentObj == null) {

                //add new widgets
                WidgetsComponentHandler.addWidgets(newComponentObj.getExtensionPath(), newComponentObj.getExtensionUId());

            } else {
                //update existing widgets
                WidgetsComponentHandler.updateWidgets(newComponentObj.getExtensionPath(), oldComponentObj.getExtensionUId());

            }
        } catch (PlatformException e) {
            throw new ExtensionException(e.getErrorObj(), e);
        } catch (Exception e) {
            throw new ExtensionException(ADSInternalError.INTERUPTED_EXCEPTION, e);
        }
    }

    @Override
    public void revertUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {

        try {
            // Undoes update step by step: a removal is undone by re-adding from the old path, and
            // an addition by removing under the new UId. An update is undone by re-applying the
            // old path to the old UId.
            if (newComponentObj == null) {

                //add old widgets
                WidgetsComponentHandler.addWidgets(oldComponentObj.getExtensionPath(), oldComponentObj.getExtensionUId());

            } else if (oldComponentObj == null) {

                //remove new widgets
                WidgetsComponentHandler.removeWidgets(newComponentObj.getExtensionUId());

            } else {
                //update existing widgets to older ones
                WidgetsComponentHandler.updateWidgets(oldComponentObj.getExtensionPath(), oldComponentObj.getExtensionUId());

            }
        } catch (PlatformException e) {
            throw new ExtensionException(e.getErrorObj(), e);
        } catch (Exception e) {
            throw new ExtensionException(ADSInternalError.INTERUPTED_EXCEPTION, e);
        }

    }

    @Override
    public void unInstall(ExtensionComponentObject oldComponentObj, JSONObject selectedModuleItems) {
        try {
            // A null old component makes uninstall a no-op rather than an error; revertUninstall
            // below guards the same way.
            if (oldComponentObj != null) {
                WidgetsComponentHandler.removeWidgets(oldComponentObj.getExtensionUId());
            }
        } catch (PlatformException e) {
            throw new ExtensionException(e.getErrorObj(), e);
        } catch (Exception e) {
            throw new ExtensionException(ADSInternalError.INTERUPTED_EXCEPTION, e);
        }
    }

    @Override
    public void revertUninstall(ExtensionComponentObject oldComponentObj, JSONObject selectedModuleItems) {
        try {
            if (oldComponentObj != null) {

                WidgetsComponentHandler.addWidgets(oldComponentObj.getExtensionPath(), oldComponentObj.getExtensionUId());

            }
        } catch (PlatformException e) {
            throw new ExtensionException(e.getErrorObj(), e);
        } catch (Exception e) {
            throw new ExtensionException(ADSInternalError.INTERUPTED_EXCEPTION, e);
        }
    }

    @Override
    public void postInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
        // Deletes each widget whose UUID is cached under this extension's UId; a missing or empty
        // cached list leaves this a no-op.
        if (componentObj != null) {
            WidgetsComponentUtil.removeWidgetsFromCache(componentObj.getExtensionUId());
        }
    }

    @Override
    public void postUpdate(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject newSelectedModuleItems, JSONObject oldSelectedModuleItems) {
        // Only the old component's UId is used, so after an update the deleted widgets are the
        // ones cached for the previous install.
        if (oldComponentObj != null) {
            WidgetsComponentUtil.removeWidgetsFromCache(oldComponentObj.getExtensionUId());
        }
    }

    @Override
    public void postUnInstall(ExtensionComponentObject componentObj, JSONObject selectedModuleItems) {
        if (componentObj != null) {
            WidgetsComponentUtil.removeWidgetsFromCache(componentObj.getExtensionUId());
        }
    }

    @Override
    public Map<String, ExtensionModuleMeta> getModuleMetaForProfile(ExtensionPath profileRoot) {

        // The manifest is looked for inside the widgets folder of the profile. When it is absent,
        // the method returns null rather than an empty map, so callers must check for null.
        ExtensionPath widgetFolder = profileRoot.getPath(ExtensionComponent.WIDGETS.getFolderName());
        if(widgetFolder.isElementExists(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME)){
            JSONObject customWidgetsManifest = widgetFolder.readAsJSONObject(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME);

            String moduleName = ExtensionComponent.WIDGETS.getName();
            ExtensionModuleMeta extensionModuleMeta = getModuleMetaFromProfile(moduleName, customWidgetsManifest);
            return Collections.singletonMap(moduleName, extensionModuleMeta);
        }
        return null;

    }

    /**
     * To get extension module meta from the profile path
     */
    @Override
    public Map<String, ExtensionModuleMeta> getExtensionModuleMeta(ExtensionPath profilePath) {

        // Unlike getModuleMetaForProfile, this method does not check that the manifest exists, so
        // a missing file fails inside readAsJSONObject. Items are filled by
        // ImagesComponentManager.addModuleItems rather than by getModuleMetaFromProfile, and the
        // returned singleton map cannot be modified.
        ExtensionPath configFolder = profilePath.getPath(ExtensionComponent.WIDGETS.getFolderName());
        JSONObject customWidgetsManifest = configFolder.readAsJSONObject(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME);
        String moduleName = ExtensionComponent.WIDGETS.getName();
        ExtensionModuleMeta extensionModuleMeta = new ExtensionModuleMeta();
        ImagesComponentManager.addModuleItems(extensionModuleMeta, customWidgetsManifest);
        return Collections.singletonMap(moduleName, extensionModuleMeta);

    }

    /**
     * To get extension module items
     *
     * @param moduleItems  - put item objs against module name
     */

    @Override
    public void getExtensionModuleItems(ExtensionComponentObject componentObj, JSONObject moduleItems, JSONObject selectedUuids) {
        ExtensionPath extensionPath = componentObj.getExtensionPath();
        // The manifest is read directly under the component's extension path, with no widgets
        // subfolder added.
        JSONObject data = extensionPath.readAsJSONObject(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME);
        moduleItems.put(ExtensionComponent.WIDGETS.getName(), getWidgetComponents(data));

        // Selected UUIDs are looked up only when the component has an extension id. An empty
        // result leaves selectedUuids without a widgets key.
        if (componentObj.getExtensionId() != null) {
            JSONArray widgetSelectedUuids = WidgetsModuleUtil.getSelectedUUIDS(componentObj.getExtensionUId());
            if (!widgetSelectedUuids.isEmpty()) {
                selectedUuids.put(ExtensionComponent.WIDGETS.getName(), widgetSelectedUuids);
            }
        }
    }

    @Override
    public void getExtensionModuleItems(ExtensionComponentObject newComponentObj, ExtensionComponentObject oldComponentObj, JSONObject moduleItems, JSONObject selectedUuids) {
        // newComponentObj must be non-null. A null old component leaves nothing to compare
        // against, so every entry below keeps status 1.
        JSONObject newComponentMeta = newComponentObj.getExtensionPath().readAsJSONObject(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME);
        JSONObject oldComponentMeta = oldComponentObj == null ? null : oldComponentObj.getExtensionPath().readAsJSONObject(ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME);

        JSONArray newContents = newComponentMeta.getJSONArray("contents");
        for (int i = 0; i < newContents.length(); i++) {
            JSONObject newContent = newContents.getJSONObject(i);
            String uuid = newContent.getString("uuid");
            String version = newContent.getString("version");
            // Each new entry is matched to an old one by uuid and marked 1 when unmatched, 2 when
            // the version differs and 3 when it is equal. For example, new [{uuid a, version 2},
            // {uuid b, version 1}] against old [{uuid a, version 1}] gives a status 2 and b status
            // 1. A matched old entry without a version throws from getString, and the scan grows
            // with the product of the two list lengths.
            int status = 1;
            if (oldComponentMeta != null) {

                JSONArray oldContents = oldComponentMeta.getJSONArray("contents");
                for (int j = 0; j < oldContents.length(); j++) {
                    JSONObject oldContent = oldContents.getJSONObject(j);

                    if (uuid.equals(oldContent.optString("uuid"))) {
                        status = version.equals(oldContent.getString("version")) ? 3 : 2;
                        break;
                    }
                }
            }

            //mark status 1-> added , 2-> updated , 3-> same
            newContent.put("status", status);
        }

        moduleItems.put(ExtensionComponent.WIDGETS.getName(), getWidgetComponents(newComponentMeta));
        // Unlike the single-component overload, this takes the selected UUIDs from the new
        // component's UId with no extension id check.
        JSONArray widgetSelectedUuids = WidgetsModuleUtil.getSelectedUUIDS(newComponentObj.getExtensionUId());
        if (!widgetSelectedUuids.isEmpty()) {
            selectedUuids.put(ExtensionComponent.WIDGETS.getName(), widgetSelectedUuids);
        }

}

    public ExtensionModuleMeta getModuleMetaFromProfile(String moduleName, JSONObject data) {
        // Delegates to JsonMetaGenerator with the key names "id", "name" and "widgets".
        return new JsonMetaGenerator(data).getExtensionModuleMeta("id","name","widgets");

    }

    private JSONObject getWidgetComponents(JSONObject data) {
        JSONObject moduleData = new JSONObject();
        // count is the contents length, customization is always off, and displayName and message
        // are fixed strings. A manifest without a contents array throws here.
        moduleData.put("count", data.getJSONArray("contents").length());
        moduleData.put("isCustomizable", false);

        moduleData.put("contents", data.getJSONArray("contents"));
        moduleData.put("displayName", "ads.extensions.customwidgets");
        moduleData.put("message", "ads.extensions.customwidgets.customization.message");
        moduleData.put("module", ExtensionComponent.WIDGETS.getName());
        return moduleData;
    }

    /**
     * To copy module files from profile root to extension root
     *
     */
    @Override
    public JSONArray copyModuleFilesToExtensionPath(ExtensionPath profilePath, ExtensionPath extensionPath) {
        // The profile manifest is read from the widgets folder, and its entries are taken from the
        // array stored under the widgets module name.
        String filePathSeparator = ExtensionManager.getManagerInstance().getFilePathSeparator();

        String componentManifestDFSPath = ExtensionComponent.WIDGETS.getFolderName() + filePathSeparator + ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME;
        JSONObject componentManifest = profilePath.readAsJSONObject(componentManifestDFSPath);
        JSONArray componentMeta = componentManifest.getJSONArray(ExtensionComponent.WIDGETS.getName());
        for (int j = 0; j < componentMeta.length(); j++) {
            JSONObject moduleMeta = componentMeta.getJSONObject(j);
            // Each entry gives a module folder by id and a file by source, so the path is <widgets
            // folder>/<id>/<source>. For id w1, source main.js and separator "/", the file is read
            // from and written to <widgets folder>/w1/main.js.
            String moduleLocationFromMeta = moduleMeta.getString("id") + ExtensionManager.getManagerInstance().getFilePathSeparator() + moduleMeta.getString("source");
            String relativePath = ExtensionComponent.WIDGETS.getFolderName() + filePathSeparator + moduleLocationFromMeta;
            
            
            String mode = moduleMeta.optString("mode");
            // Only entries whose mode is exactly SIGMA_HOSTED have a file copied; entries with any
            // other mode, or none, are left in the returned array with no file transferred.
            if (!StringUtil.isNullOrEmpty(mode) && mode.equals("SIGMA_HOSTED")) {
                InputStream moduleFileContent = profilePath.getInputStream(relativePath);
                extensionPath.write(moduleFileContent, relativePath);
            }
        }
        // The profile's array is returned as read, so the caller can pass it to
        // writeComponentManifest as profileMeta.
        return componentMeta;

    }

    /**
     * To write component manifest file to extension path
     */
    @Override
    public void writeComponentManifest(Map<String, ExtensionModuleMeta> generatedModuleMeta, JSONArray profileMeta, ExtensionPath extensionPath) {

        // The generated meta must contain a widgets entry, or getItems is called on null. The
        // written manifest keeps the profile array under the widgets key, the shape
        // copyModuleFilesToExtensionPath reads, and the generated items under "contents", which
        // getExtensionModuleItems reads.
        ExtensionModuleMeta moduleItems = generatedModuleMeta.get(ExtensionComponent.WIDGETS.getName());
        JSONObject widgetManifest = new JSONObject();
        widgetManifest.put(ExtensionComponent.WIDGETS.getName(), profileMeta);
        widgetManifest.put("contents", moduleItems.getItems());

        String configurationManifestRelativePath = ExtensionComponent.WIDGETS.getFolderName() + ExtensionManager.getManagerInstance().getFilePathSeparator() + ExtensionConstants.CUSTOM_WIDGETS_MANIFEST_FILE_NAME;
        extensionPath.write(widgetManifest.toString(), configurationManifestRelativePath);
    }

    @Override
    public void reviewCallback(String extensionId, String version , boolean isMarketPlacePublish) {
        //do nothing
    }

}

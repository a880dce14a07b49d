/*
 * Holds the in-progress state of one profile export that writes into a shared ZipOutputStream.
 * Callers fetch or create per-module objects through getModuleObject; each module object gets this
 * object, so it can reach the stream and the per-component JSON through the package-private
 * methods. Component data builds up in componentDataMap. addComponentDataToZip then writes it out
 * as manifest, widget or translation entries. addProfileJson records every registered component
 * name in the profile JSON and writes that JSON as its own entry. All writes go to the same
 * stream, so entries appear in the order these methods are called.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtensionProfileObject {

    /**
     * Module objects keyed by module name; getModuleObject creates each one at most once, so
     * repeated lookups of a name share one instance.
     */
    private final Map<String,ExtensionProfileModuleObject> modules=new HashMap<>();
    private final Long profileId;

    private final ZipOutputStream zipOutputStream;

    /**
     * One JSON object per component, shared by all modules of this profile so they can merge their
     * entries into a single common file per component; keys are added even if the JSON stays
     * empty.
     */
    private final Map<ExtensionComponent,JSONObject> componentDataMap;

    ExtensionProfileObject(Long profileId, ZipOutputStream zipOutputStream) {
        this.profileId = profileId;
        this.zipOutputStream = zipOutputStream;
        this.componentDataMap=new HashMap<>();
    }

    /**
     * Lazily creates the module object on first request and passes this profile to it, so later
     * calls for the same name return the same accumulated state.
     */
    public ExtensionProfileModuleObject getModuleObject(String moduleName){
        if(modules.containsKey(moduleName)){
            return modules.get(moduleName);
        }
        ExtensionProfileModuleObject moduleObject=new ExtensionProfileModuleObject(moduleName,this);
        modules.put(moduleName,moduleObject);
        return moduleObject;
    }

    /**
     * Only checks whether any module was requested; registered components with data do not make
     * the profile non-empty.
     */
    public boolean isEmpty(){
        return modules.isEmpty();
    }

    public Long getProfileId() {
        return profileId;
    }

    /**
     * Registers the component first so the returned JSON is never null and edits to it are kept in
     * the map for the later zip write.
     */
    JSONObject getComponentData(ExtensionComponent extensionComponent) {
        addComponent(extensionComponent);
        return componentDataMap.get(extensionComponent);
    }

    /**
     * Existing entries are left untouched, so calling this twice does not discard data already
     * collected for the component.
     */
    void addComponent(ExtensionComponent extensionComponent) {
        if(componentDataMap.containsKey(extensionComponent)){
            return;
        }
        JSONObject componentDetails=new JSONObject();
        componentDataMap.put(extensionComponent,componentDetails);
    }

    ZipOutputStream getZipOutputStream() {
        return zipOutputStream;
    }

    /**
     * Any IOException is rethrown as ExtensionException from inside the forEach lambda, which
     * stops processing of the remaining components.
     */
    void addComponentDataToZip(){
        componentDataMap.forEach((extensionComponent, commonFileData) -> {
            // Components that were registered but never filled are skipped, so they produce no zip
            // entry, yet addComponents still lists them.
            if(Objects.isNull(commonFileData)||commonFileData.isEmpty()){
                return;
            }
            // Only CONFIG, WIDGETS and TRANSLATIONS are written; any other component holding
            // non-empty data makes the whole export throw.
            switch (extensionComponent){
                case CONFIG:
                    // CONFIG data always goes to a file built from the name "manifest", not from
                    // the component name.
                    String manifestFilePath = extensionComponent.getDestinationPath(ExtensionProfileConstant.FileFormat.JSON.getFileName("manifest"));
                    try {
                        ExtensionProfileUtil.writeJsonToZip(zipOutputStream, manifestFilePath, commonFileData);
                    } catch (IOException e) {
                        throw new ExtensionException("Error while writing configuration manifest to zip",e);
                    }
                    break;

                case WIDGETS:
                    String filePath=extensionComponent.getDestinationPath(ExtensionProfileConstant.FileFormat.JSON.getFileName(extensionComponent.getName()));
                    try {
                        ExtensionProfileUtil.writeJsonToZip(zipOutputStream, filePath,commonFileData);
                    } catch (IOException e) {
                        throw new ExtensionException("Error while writing widgets manifest to zip",e);
                    }
                    break;

                case TRANSLATIONS:
                    // Each top-level key is a language code and its value is cast to Properties;
                    // every language becomes a separate properties entry under the component's
                    // destination path, named by the language's file name.
                    commonFileData.toMap().forEach((languageCode, properties) -> {
                        ExtensionProfileConstant.TranslationLanguage language = ExtensionProfileConstant.TranslationLanguage.getTranslationLanguage(languageCode);
                        String translationFilePath = extensionComponent.getDestinationPath(ExtensionProfileConstant.FileFormat.PROPERTIES.getFileName(language.getFileName()));
                        try {
                            ExtensionProfileUtil.writePropertiesToZip(zipOutputStream, translationFilePath, (Properties) properties);
                        } catch (IOException e) {
                            throw new ExtensionException("Error while writing translation files to zip",e);
                        }
                    });
                    break;
                default:
                    throw new ExtensionException("Unsupported component for writing common files");
            }
        });
    }

    /**
     * Component names are added to the JSON before it is serialized, so the "components" array
     * reflects whatever components are registered at the time of this call.
     */
    void addProfileJson(JSONObject profileJson){
        addComponents(profileJson);
        String profilePath=ExtensionProfileConstant.FileFormat.JSON.getFileName("profile");
        try {
            ExtensionProfileUtil.writeJsonToZip(zipOutputStream, profilePath, profileJson);
        } catch (IOException e) {
            throw new ExtensionException("Error while writing profile json to zip",e);
        }
    }

    private void addComponents(JSONObject profileJson){
        // A set removes duplicate names; the JSONArray order follows the HashSet iteration and is
        // not fixed.
        Set<String> componentNames=new HashSet<>();
        for(ExtensionComponent extensionComponent:componentDataMap.keySet()){
            componentNames.add(extensionComponent.getName());
        }
        profileJson.put("components",new JSONArray(componentNames));
    }

}

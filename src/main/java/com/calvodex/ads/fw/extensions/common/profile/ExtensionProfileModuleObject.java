/*
 * Gives one module a writer into the shared profile zip, plus a place to register manifest data on
 * the owning ExtensionProfileObject. Config XML and JSON are written at once under the CONFIG
 * destination and each is recorded in a "meta" array. Image and widget files are streamed straight
 * into the zip, while widget descriptors and per-language translation properties build up in
 * component data until ExtensionProfileManager flushes them through addComponentDataToZip. Every
 * method writes to the profile's single ZipOutputStream, so all calls must happen while the
 * manager still has it open.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import static com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileUtil.writeDocumentToZip;
import static com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileUtil.writeInputStreamToZip;
import static com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileUtil.writeJsonToZip;

import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileConstant.FileFormat;
import com.calvodex.ads.fw.extensions.common.profile.ExtensionProfileConstant.TranslationLanguage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ExtensionProfileModuleObject {

    private final String moduleName;

    private final ExtensionProfileObject profileObject;

    /**
     * Package-private, so only code in this package can create one and bind it to a profile.
     */
    ExtensionProfileModuleObject(final String moduleName, final ExtensionProfileObject profileObject) {
        this.moduleName = moduleName;
        this.profileObject = profileObject;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * The zip entry is written before the manifest entry is added, so a failed write leaves no
     * "meta" record. The manifest location takes the form "./" plus the XML file name derived from
     * the module name, with type set to the format's name.
     */
    public void addConfigXML(final Document document) {
        final FileFormat fileFormat = FileFormat.XML;
        final String xmlFileName = ExtensionComponent.CONFIG.getDestinationPath(fileFormat.getFileName(this.moduleName));
        try {
            writeDocumentToZip(this.profileObject.getZipOutputStream(), xmlFileName, document);
        } catch (final IOException e) {
            throw new ExtensionException("Error while writing config xml to zip", e);
        }
        final String location = getConfModuleManifestLocation(this.moduleName, fileFormat);
        addConfManifest(getConfManifestEntry(location, fileFormat.getFileFormat()));

    }

    /**
     * Follows the same write-then-register order as addConfigXML, using the JSON file name and
     * type instead.
     */
    public void addConfigJSON(final JSONObject jsonObject) {
        final FileFormat fileFormat = FileFormat.JSON;
        final String jsonFileName = ExtensionComponent.CONFIG.getDestinationPath(fileFormat.getFileName(this.moduleName));
        try {
            writeJsonToZip(this.profileObject.getZipOutputStream(), jsonFileName, jsonObject);
        } catch (final IOException e) {
            throw new ExtensionException("Error while adding Config JSON to zip", e);
        }
        addConfManifest(getConfManifestEntry(getConfModuleManifestLocation(this.moduleName, fileFormat), fileFormat.getFileFormat()));
    }

    /**
     * The input file is closed by try-with-resources. imageName becomes the zip entry name, so
     * adding the same name twice makes ZipOutputStream throw a duplicate-entry ZipException, which
     * is wrapped here. IMAGES is marked as a component only after a successful copy.
     */
    public void addImage(final String imageName, final File givenImage) {
        if (!givenImage.exists()) {
            throw new ExtensionException("Image file does not exist");
        } else {
            final String imageFilePath = ExtensionComponent.IMAGES.getDestinationPath(imageName);
            try (final FileInputStream fileInputStream = new FileInputStream(givenImage);) {
                writeInputStreamToZip(this.profileObject.getZipOutputStream(), imageFilePath, fileInputStream);
            } catch (final IOException e) {
                throw new ExtensionException("Error while copying image file", e);
            }
            this.profileObject.addComponent(ExtensionComponent.IMAGES);
        }
    }

    /**
     * widgetData is added to the WIDGETS manifest even when stream is null, so a widget can be
     * described without any file. The stream is only read, not closed; closing it is the caller's
     * job.
     */
    public void addZAppWidget(final InputStream stream, final String fileName, final String folderName, final JSONObject widgetData) {
        final JSONObject widgetManifest = this.profileObject.getComponentData(ExtensionComponent.WIDGETS);
        if (widgetManifest.isEmpty()) {
            widgetManifest.put(ExtensionComponent.WIDGETS.getName(), new JSONArray());
        }
        widgetManifest.getJSONArray(ExtensionComponent.WIDGETS.getName()).put(widgetData);
        if (stream != null) {
            try {
                final String destinationFilePath = ExtensionComponent.WIDGETS.getDestinationPath(fileName, folderName);
                writeInputStreamToZip(profileObject.getZipOutputStream(), destinationFilePath, stream);
            } catch (final IOException e) {
                throw new ExtensionException("Error while adding widgets zip data", e);
            }
        }
    }

    /**
     * Keeps one Properties object per language code and merges into it, so a later call replaces
     * earlier values for the same keys. JSONObject.put returns the same object, which is why the
     * chained get finds the newly created Properties.
     */
    public void addTranslation(final TranslationLanguage language, final Properties properties) {
        final JSONObject componentData = this.profileObject.getComponentData(ExtensionComponent.TRANSLATIONS);
        final Properties existingProperties = componentData.has(language.getLanguageCode()) ?
                (Properties) componentData.get(language.getLanguageCode()) :
                (Properties) componentData.put(language.getLanguageCode(), new Properties()).get(language.getLanguageCode());
        existingProperties.putAll(properties);
    }

    /**
     * Creates the "meta" array on first use. Later entries are appended in call order.
     */
    private void addConfManifest(final JSONObject currentManifestEntry) {
        final JSONObject confManifest = this.profileObject.getComponentData(ExtensionComponent.CONFIG);
        if (confManifest.isEmpty()) {
            confManifest.put("meta", new JSONArray());
        }
        confManifest.getJSONArray("meta").put(currentManifestEntry);
    }

    private JSONObject getConfManifestEntry(final String location, final String type) {
        final JSONObject manifest = new JSONObject();
        manifest.put("module", this.moduleName);
        manifest.put("location", location);
        manifest.put("type", type);
        return manifest;
    }


    /**
     * Both callers pass no folder names, so the result is "./" plus the formatted file name. With
     * folders "a" and "b" it would be "./a", separator, "b", separator, then the name.
     */
    private String getConfModuleManifestLocation(final String fileName, final FileFormat fileFormat, final String... folderNames) {
        final StringBuilder location = new StringBuilder("./");
        for (final String folderName : folderNames) {
            location.append(folderName).append(ExtensionPath.FILE_PATH_SEPARATOR);
        }
        return location.append(fileFormat.getFileName(fileName)).toString();
    }

}

/*
 * Gathers the string keys, file names, status and operation enums, and audit message keys shared
 * by the extension framework, plus a zip validation rule built from a list of allowed file
 * extensions. Some file names are derived when the class loads, through FileFormat, which appends
 * a format's dotted extension to a base name. The audit enum maps readable labels to message keys.
 * The outer class can't be instantiated, so every member is reached statically.
 */
package com.calvodex.ads.fw.extensions.common;

import com.calvodex.ads.fw.extensions.common.component.ExtensionComponent;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.util.ArrayList;
import java.util.Arrays;

public final class ExtensionConstants
{
    /**
     * Key that ExtensionManager.getManagerInstance passes to ObjectFactory to look up the concrete
     * manager implementation; changing it changes which registered object that lookup asks for.
     */
    public static final String EXTENSION_MANAGER = "EXTENSION_MANAGER";
    public static final String TRANSLATIONS_IMPL_CLASS = "TRANSLATIONS_IMPL";
    public static final String JSON_FILE_EXTENSION = ".json";
    public static final String XML_FILE_EXTENSION = ".xml";
    public static final String META = "meta";
    public static final String CONTENTS = "contents";
    public static final String UUID = "uuid";
    public static final String VERSION = "version";
    public static final String LOCATION = "location";
    public static final String STATUS = "status";
    public static final String EXTENSION_ID = "extensionId";
    public static final String EXTENSION_NAME = "extensionName";
    public static final String OPERATION = "operation";
    public static final String MODULES = "modules";
    public static final String INSTALL_TYPE = "installType";
    public static final String REQUEST = "request";
    public static final String NAME = "name";
    public static final String DISPLAY_VALUE = "displayValue";
    public static final String VALUE = "value";
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String SIGMA_EXTENSION_UUID = "sigmaUUID";
    public static final String PLATFORM_VERSION = "platformVersion";
    public static final String DESCRIPTION = "description";
    public static final String AUTHOR = "author";
    public static final String CATEGORY = "category";
    public static final String CREATION_TIME = "creationTime";
    public static final String CONFIGURATION = "conf";
    public static final String IS_PRIVATE = "isPrivate";
    /**
     * Upper-case values, distinct from the lower-case JsonKeys.PRIVATE key name "private".
     */
    public static final String PRIVATE = "PRIVATE";
    public static final String PUBLISHED = "PUBLISHED";
    public static final String TIME = "time";
    public static final String DURATION = "duration";
    public static final String URL = "url";
    public static final String HASH = "hash";
    public static final String DC = "dc";
    public static final String EXTENSION_TYPE = "extensionType";
    /**
     * Resolves when the class loads to "manifest.json", because FileFormat.JSON.getFileName
     * appends ".json" to FileNames.MANIFEST.
     */
    public static final String MANIFEST_FILE_NAME = FileFormat.JSON.getFileName(FileNames.MANIFEST);
    /**
     * Likewise resolves to "plugin-manifest.json".
     */
    public static final String PLUGIN_MANIFEST_NAME = FileFormat.JSON.getFileName(FileNames.PLUGIN_MANIFEST);
    /**
     * Built from the WIDGETS component's name with ".json" appended, so it follows whatever that
     * name returns when this class loads.
     */
    public static final String CUSTOM_WIDGETS_MANIFEST_FILE_NAME = FileFormat.JSON.getFileName(ExtensionComponent.WIDGETS.getName());
    public static final String DEACTIVATED_EXTENSION_POPUP_STATUS = "deactivated_extension_popup_status";
    public static final String CURRENT_DIRECTORY_LOCATION_PREFIX = "./";
    /**
     * File extensions allowed inside an uploaded extension archive, written without dots; MF, RSA
     * and SF appear in both upper- and lower-case spellings, each spelling as its own entry.
     */
    public static final ArrayList<String> ALLOWED_FILE_FORMATS = new ArrayList(
                                        Arrays.asList("html", "gif", "jpg", "css", "js", "png",
                                            "map", "json", "xml", "zip", "properties", "ext",
                                            "MF", "RSA", "SF", "mf", "rsa", "sf"
                                            ));
    /**
     * Receives ALLOWED_FILE_FORMATS, so it must stay declared after that list: static fields
     * initialize in textual order, and an earlier position would pass null.
     */
    public static final ZipSanitizerRule EXTENSION_ZIP_SANITIZER = new ZipSanitizerRule("extension_safezip_validator" , "error", 5000L, 2, 10000, ALLOWED_FILE_FORMATS, null, null, null);
    /**
     * Lower-case operation names; ExtensionInstallType spells the matching constant UPGRADE, not
     * UPDATE.
     */
    public static final String INSTALL = "install";
    public static final String UPDATE = "update";
    public static final String MODIFY = "modify";
    public static final String UNINSTALL = "uninstall";
    public static final int HIDE_MODULE = -1;
    public static final String EXTENSION = "Extension";
    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";
    public static final String EXTENSIONS = "Extensions";
    /**
     * Message keys for audit entries, one success key and one failure key for each of the four
     * operations.
     */
    public static final String INSTALL_SUCCESS_MESSAGE = "ads.technician_audit.message.extension.install.success";
    public static final String UNINSTALL_SUCCESS_MESSAGE = "ads.technician_audit.message.extension.uninstall.success";
    public static final String UPDATE_SUCCESS_MESSAGE = "ads.technician_audit.message.extension.update.success";
    public static final String MODIFY_SUCCESS_MESSAGE = "ads.technician_audit.message.extension.modify.success";
    public static final String INSTALL_FAILURE_MESSAGE = "ads.technician_audit.message.extension.install.failure";
    public static final String UNINSTALL_FAILURE_MESSAGE = "ads.technician_audit.message.extension.uninstall.failure";
    public static final String UPDATE_FAILURE_MESSAGE = "ads.technician_audit.message.extension.update.failure";
    public static final String MODIFY_FAILURE_MESSAGE = "ads.technician_audit.message.extension.modify.failure";

    // To avoid Object creation
    private ExtensionConstants ()
    {
    }

    /**
     * Base names without an extension; combine them with FileFormat.getFileName to get a full file
     * name.
     */
    public static class FileNames
    {
        public static final String MANIFEST = "manifest";
        public static final String PLUGIN_MANIFEST = "plugin-manifest";
        public static final String MODULE_DETAILS = "module-details";
    }

    public static class ModuleFileNames
    {
        public static class Translation
        {
            /**
             * Format pattern with one %s slot: String.format(FILENAME, "fr") gives
             * "Resources_fr.properties".
             */
            public static final String FILENAME = "Resources_%s.properties";
        }
    }

    public enum ExtensionInstallationStatus
    {
        INSTALLING, OK, INSTALLED, DISABLED, ERROR,
        UPGRADING, UPGRADED, UNINSTALLING, UNINSTALLED,
        MODIFYING, MODIFIED,
        DEPRECATED, DEPRECATED_SEEN;
    }

    public enum ExtensionInstallType
    {
        INSTALL, UPGRADE, UNINSTALL, MODIFY;
    }

    public static class Symbols
    {
        public static final String HYPHEN = "-";
        public static final String EQUAL = "=";
        public static final String AND = "&";
    }

    public static class JsonKeys
    {
        public static final String ITEMS = "items";
        public static final String NAME = "name";
        public static final String LINK = "link";
        public static final String LINK_TEXT = "linkText";
        public static final String COUNT = "count";
        public static final String TITLE = "title";
        public static final String ROWS = "rows";
        public static final String HEADER = "header";
        public static final String TEXT = "text";
        public static final String MESSAGE = "message";
        public static final String USAGE = "usage";
        public static final String CONTENT = "content";
        public static final String CONTENTS = "contents";
        public static final String META = "meta";
        public static final String MODULE = "module";
        public static final String COMPONENTS = "components";
        public static final String DISPLAY_NAME = "displayName";
        public static final String IS_CUSTOMIZABLE = "isCustomizable";
        public static final String PARAM = "param";
        public static final String VALUE = "value";
        public static final String CLIENT_COMPONENT = "clientComponent";
        public static final String CLIENT_SUMMARY_COMPONENT = "clientSummaryComponent";
        public static final String MODULE_MANAGER_IMPL_CLASS = "moduleManagerImplClass";
        public static final String HISTORY = "history";
        public static final String HASH = "hash";
        public static final String PRIVATE = "private";
        public static final String SELECTED_IDS = "selectedIds";
        public static final String MODULES = "modules";
        public static final String INSTALLED_VERSION = "installed_version";
        public static final String HIDE_IN_PROFILE = "hideInProfile";
        public static final String HIDE_IN_MODIFICATION = "hideInModification";
    }

    public static class FolderNames
    {
        public static final String ADSF = "adsf";
        public static final String COMMON = "common";
        public static final String CONF = "conf";
        public static final String EXTENSIONS = "extensions";
        public static final String IMAGES = "images";
        public static final String TEMP = "temp";
        public static final String TRANSLATIONS = "translations";
    }

    /**
     * Pairs a format name with its dotted extension: for XML, getFileFormat returns "xml" and
     * getFileExtension returns ".xml".
     */
    public enum FileFormat
    {
        TEXT              ("text", ".txt"),
        XML               ("xml", ".xml"),
        JSON              ("json", ".json"),
        PROPERTIES        ("properties", ".properties"),
        CSV               ("csv", ".csv"),
        XLS               ("xls", ".xls"),
        ZIP               ("zip", ".zip"),
        EXT               ("ext", ".ext");

        private final String fileFormat;
        private final String fileExtension;

        private FileFormat (String fileFormat, String fileExtension)
        {
            this.fileFormat = fileFormat;
            this.fileExtension = fileExtension;
        }

        public String getFileFormat ()
        {
            return this.fileFormat;
        }

        public String getFileExtension ()
        {
            return this.fileExtension;
        }

        /**
         * Plain concatenation with no check for an existing extension. TEXT.getFileName("notes")
         * gives "notes.txt", JSON.getFileName("a.json") gives "a.json.json", and
         * JSON.getFileName(null) gives "null.json".
         */
        public String getFileName (String fileName)
        {
            return fileName + fileExtension;
        }
    }

    /**
     * Labels stored as plain strings; AuditOperationName keeps its own separate labels, such as
     * "Extension Installed".
     */
    public static class AuditOperations
    {
        public static final String ADDITION = "Addition";
        public static final String MODIFICATION = "Modification";
        public static final String DELETION = "Deletion";
        public static final String DOWNLOAD = "Download";
    }

    /**
     * Ties each audit operation's readable label (indexValue) to its message key; the lookups
     * below go from a label to a constant.
     */
    public enum AuditOperationName
    {
        EXTENSION_INSTALLED ("Extension Installed", "ads.technician_audit.operation.extension.installed"),
        EXTENSION_UPGRADED ("Extension Upgraded", "ads.technician_audit.operation.extension.upgraded"),
        EXTENSION_MODIFIED ("Extension Modified", "ads.technician_audit.operation.extension.modified"),
        EXTENSION_UNINSTALLED ("Extension Uninstalled", "ads.technician_audit.operation.extension.uninstalled")
        ;

        private final String indexValue;
        private final String key;

        private AuditOperationName (String indexValue, String key)
        {
            this.indexValue = indexValue;
            this.key = key;
        }

        public String getIndexValue ()
        {
            return this.indexValue;
        }

        public String getKey ()
        {
            return this.key;
        }

        /**
         * Linear scan using an exact, case-sensitive equals on the label. It returns null when
         * nothing matches, including for a null argument, since equals(null) is false. For
         * example, "Extension Modified" returns EXTENSION_MODIFIED.
         */
        public static AuditOperationName getAuditOperationByIndexValue (String indexValue)
        {
            for (AuditOperationName op : values())
            {
                if (op.getIndexValue().equals(indexValue))
                {
                    return op;
                }
            }
            return null;
        }

        public static String getKeyForIndexValue (String indexValue)
        {
            // Reads the lookup result without a null check, so an unknown label throws
            // NullPointerException; "Extension Upgraded" gives
            // "ads.technician_audit.operation.extension.upgraded".
            return getAuditOperationByIndexValue(indexValue).key;
        }
    }

    public static class RangeConstants
    {
        public static final int START_RANGE = 1;
        public static final int END_RANGE = 10;
    }

    public static class EntityStatus
    {
        public static final int ADDED = 1;
        public static final int UPDATED = 2;
        public static final int EXISTING = 3;
        public static final int DELETED = 4;
    }
}

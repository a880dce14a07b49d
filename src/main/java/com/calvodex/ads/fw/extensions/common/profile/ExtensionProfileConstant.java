/*
 * Holds the fixed strings and small enums used by the extension-profile code: path separators,
 * folder and file base names, JSON keys, the profile operations, and file kinds with their
 * extensions. Names are stored without extensions. FileFormat adds the dotted extension when
 * asked, and TranslationLanguage maps a language code to its resource file name.
 */
package com.calvodex.ads.fw.extensions.common.profile;

import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;

public class ExtensionProfileConstant {
	/**
	 * Separator and prefix fragments for building relative paths and file names by string
	 * concatenation. ROOT_PATH already ends in a slash, so adding SLASH after it would double it.
	 */
	public static class Symbols {
		public static final String ROOT_PATH = "./";
		public static final String SLASH = "/";
		public static final String DOT = ".";
		public static final String UNDERSCORE = "_";
		public static final String HYPHEN = "-";
	}

	public static final String EXTENSION_PROFILES = "Extension Profiles";
	public static final int JSON_INDENT_FACTOR = 4;

	public enum ExtensionProfileOperation {
		CREATE,
		UPDATE,
		DELETE,
		DOWNLOAD
	}

	public static class FolderNames {
		public static final String EXTENSION_PROFILE = "extension-profile";
		public static final String PROFILE = "profile";
		public static final String EXTENSIONS = "extensions";
		public static final String COMMON = "common";
		public static final String CONFIGURATIONS = "configurations";
		public static final String CONF = "conf";
		public static final String TRANSLATIONS = "translations";
		public static final String IMAGES = "images";
		public static final String TEMP = "temp";
		public static final String ADSF = "adsf";
	}

	/**
	 * Base names carry no extension. For instance, FileFormat.JSON.getFileName(MANIFEST) yields
	 * "manifest.json".
	 */
	public static class FileNames {
		public static final String MANIFEST = "manifest";
		public static final String MODULE_DETAILS = "module-details";
		public static final String PROFILE = "profile";
	}

	/**
	 * Key strings for profile JSON documents and responses. They are matched exactly and are
	 * case-sensitive, so renaming one changes the document format.
	 */
	public static class JsonKeys {
		public static final String PLATFORM = "platform";
		public static final String VERSION = "version";
		public static final String BUILD_NUMBER = "buildNumber";
		public static final String COMPONENTS = "components";
		public static final String NAME = "name";
		public static final String LOCATION = "location";
		public static final String TYPE = "type";
		public static final String DESCRIPTION = "description";
		public static final String CREATED_BY = "createdBy";
		public static final String CREATED_ON = "createdOn";
		public static final String META = "meta";
		public static final String DESC = "desc";
		public static final String MODULES = "modules";
		public static final String MODULE = "module";
		public static final String MODULE_VS_SELECTED_VALUES = "moduleVsSelectedValues";
		public static final String CLIENT_SUMMARY_COMPONENT = "clientSummaryComponent";
		public static final String CLIENT_COMPONENT = "clientComponent";
		public static final String ERROR_MESSAGE = "errorMessage";
		public static final String TOTAL_COUNT = "totalCount";
		public static final String DELETE_FAILED_PROFILES = "deleteFailedProfiles";
		public static final String USER_ID = "userId";
		public static final String USER_NAME = "userName";
		public static final String LAST_MODIFIED_ON = "lastModifiedOn";
		public static final String LAST_MODIFIED_BY = "lastModifiedBy";
		public static final String DISPLAY_NAME = "displayName";
	}

	/**
	 * Bare type names with no leading dot, unlike FileFormat, which also keeps the dotted
	 * extension.
	 */
	public enum ExtensionProfileFileType {
		XML("xml"),
		JSON("json"),
		PROPERTIES("properties");

		private final String fileType;

		ExtensionProfileFileType(String fileType) {
			this.fileType = fileType;
		}

		public String getFileType() {
			return fileType;
		}
	}

	public enum FileFormat {
		TEXT("text", ".txt"),
		XML("xml", ".xml"),
		JSON("json", ".json"),
		PROPERTIES("properties", ".properties"),
		CSV("csv", ".csv"),
		XLS("xls", ".xls"),
		ZIP("zip", ".zip");

		private final String fileFormat;
		private final String fileExtension;

		FileFormat(String fileFormat, String fileExtension) {
			this.fileFormat = fileFormat;
			this.fileExtension = fileExtension;
		}

		public String getFileFormat() {
			return fileFormat;
		}

		public String getFileExtension() {
			return fileExtension;
		}
		/**
		 * Plain concatenation with the dotted extension, so ZIP.getFileName("profile") gives
		 * "profile.zip", and a null name gives "null.zip".
		 */
		public String getFileName(String fileName) {
			return fileName + fileExtension;
		}
	}

	public enum TranslationLanguage {
		/**
		 * The file name has no extension and is kept separate from the language code and display
		 * name.
		 */
		DEFAULT("en_US", "English", "MessageResources_en_US");

		private final String languageCode;
		private final String languageName;
		private final String fileName;

		TranslationLanguage(String languageCode, String languageName, String fileName) {
			this.languageCode = languageCode;
			this.languageName = languageName;
			this.fileName = fileName;
		}

		/**
		 * Linear scan over values(). Since DEFAULT is the only constant, only "en_US" matches. The
		 * comparison is exact and case-sensitive, so "en_us" or null throws ExtensionException
		 * rather than returning null.
		 */
		public static TranslationLanguage getTranslationLanguage(String languageCode) {
			for (TranslationLanguage translationLanguage : values()){
				if(translationLanguage.getLanguageCode().equals(languageCode)) {
					return translationLanguage;
				}
			}
			throw new ExtensionException("Unsupported language code: " + languageCode);
		}

		public String getLanguageCode() {
			return languageCode;
		}

		public String getLanguageName() {
			return languageName;
		}

		public String getFileName() {
			return fileName;
		}
	}
}

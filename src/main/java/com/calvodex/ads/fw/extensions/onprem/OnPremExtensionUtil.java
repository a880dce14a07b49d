/*
 * Builds on-premises extension paths and performs the file steps of installation. It copies an
 * extracted extension and its translations out of the temp area, clears the translation cache,
 * compares the product build number with the extension's, and acts on an integrity check result.
 * The copy methods locate their folders through the two path builders, so they depend on the same
 * id and version text that was used when the temp directory was filled. An incompatible build, a
 * failed copy or a failed integrity check raises ExtensionException, while cache and delete
 * failures are only logged.
 */
package com.calvodex.ads.fw.extensions.onprem;

import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.component.translations.TranslationsComponentAdapter;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionError;
import com.calvodex.ads.fw.extensions.common.exception.ExtensionException;
import com.calvodex.ads.fw.onpremise.integrityverifier.FileIntegrityStatus;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class OnPremExtensionUtil {

    private static final Logger LOGGER = Logger.getLogger(OnPremExtensionUtil.class.getName());

    /**
     * Takes an Object so callers can pass composed text such as an id with a suffix, as
     * getExtensionPath does. A null id yields the base directory, and a null or empty version is
     * left out. For example, id 42, version "1.0" and isTemp false give EXTENSION_DIR_PATH, then
     * 42, then 1.0.
     */
    public static String getExtensionDirPath(Object extensionId, String version, boolean isTemp){
        String extensionPath = OnPremExtensionConstants.EXTENSION_DIR_PATH;
        if(isTemp){
            extensionPath = OnPremExtensionConstants.EXTENSION_TEMP_DIR_PATH;
        }
        if(extensionId != null) {
            extensionPath += ExtensionPath.FILE_PATH_SEPARATOR + extensionId.toString();
            if(version != null && !version.isEmpty()){
                extensionPath += ExtensionPath.FILE_PATH_SEPARATOR + version;
            }
        }
        return extensionPath;
    }

    public static String getExtensionResourceBundleDirPath(Long extensionId, String version){
        String extensionPath = OnPremExtensionConstants.EXTENSION_RESOURCE_BUNDLE_PATH;
        if(extensionId != null) {
            extensionPath += ExtensionPath.FILE_PATH_SEPARATOR + extensionId;
            if(version != null && !version.isEmpty()){
                // Dots become underscores, so version "2.1.0" gives a folder named 2_1_0, whereas
                // getExtensionDirPath keeps the dots.
                version = version.replace('.','_');
                extensionPath += ExtensionPath.FILE_PATH_SEPARATOR + version;
            }
        }
        return extensionPath;
    }

    /**
     * Copies rather than moves, so the temp directory is left in place. The destination's parent
     * is created first, and any failure is rethrown as ExtensionException with the cause attached.
     */
    public static void moveExtensionZipToExtensionHome(Long extensionUId, String version) {
        String sourceFolder = getExtensionDirPath(extensionUId,version, true );
        String destinationFolder = getExtensionDirPath(extensionUId,version, false);
        try {
            File file = new File(destinationFolder);
            File parentDir = file.getParentFile();
            if(parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileUtils.copyDirectory(new File(sourceFolder), new File(destinationFolder));
        } catch (Exception e) {
            throw new ExtensionException("Exception while moving Extension from Temp to ExtensionHome", e);
        }
    }

    public static void invalidateExtensionInstallationInfo() {
        try {
            // The implementation is looked up under TRANSLATIONS_IMPL. A missing or wrongly typed
            // implementation, or a failing invalidation, is logged at INFO without the exception
            // and otherwise ignored.
            TranslationsComponentAdapter translationsComponentAdapter = ((TranslationsComponentAdapter) ObjectFactory.getInstance().getImpl("TRANSLATIONS_IMPL"));
            translationsComponentAdapter.invalidateUserInstalledExtensionCache();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Installed extensions info cache is not cleared");
        }
    }

    /**
     * Throws INCOMPATIBLE_PRODUCT_VERSION, with both numbers in the message, only when the product
     * build is older than the extension's; an equal or newer product returns quietly. A missing
     * buildNumber makes getString throw JSONException.
     */
    public static void checkProductCompatibleExtension(JSONObject platformDetails) {
        String extensionBuildNumber = platformDetails.getString("buildNumber");
        Properties productDetails = CommonUtil.getProductDetails();
        String productBuildNumber = (String) productDetails.get("product.build_number");
        if(isProductVersionLowerThanExtension(extensionBuildNumber, productBuildNumber)) {
            throw new ExtensionException(ExtensionError.INCOMPATIBLE_PRODUCT_VERSION, I18NUtil.getMessage("ads.extension.error.title.extension_incompatible_product_version", productBuildNumber, extensionBuildNumber));
        }
    }

    /**
     * Compares dot-separated numeric tokens from left to right, treating missing tokens as 0. For
     * example, extension 12.3 against product 12.2.9 returns true at the second token (2 < 3),
     * while 12.3 against 12.3.0 returns false. A non-numeric token makes parseInt throw
     * NumberFormatException.
     */
    private static boolean isProductVersionLowerThanExtension(String extensionBuildNumber, String productBuildNumber) {
        String[] extensionBuildNumberTokens = extensionBuildNumber.split("\\.");
        String[] productBuildNumberTokens = productBuildNumber.split("\\.");
        int length = Math.max(extensionBuildNumberTokens.length, productBuildNumberTokens.length);
        for (int i = 0; i < length; i++) {
            int extensionBuildNumberToken = i < extensionBuildNumberTokens.length ? Integer.parseInt(extensionBuildNumberTokens[i]) : 0;
            int productBuildNumberToken = i < productBuildNumberTokens.length ? Integer.parseInt(productBuildNumberTokens[i]) : 0;
            if(productBuildNumberToken < extensionBuildNumberToken) {
                return true;
            }
            // a higher earlier token decides the comparison
            if(productBuildNumberToken > extensionBuildNumberToken) {
                return false;
            }
        }
        return false;
    }

    /**
     * Copies only the translations subfolder of the temp extract. If that subfolder does not exist
     * nothing is copied, though the destination's parent may still be created.
     */
    public static void moveExtensionZipToResourceBundleLocation(Long extensionUId, String version) {
        String sourceFolder = getExtensionDirPath(extensionUId,version, true) + ExtensionPath.FILE_PATH_SEPARATOR + "translations" ;
        String destinationFolder = getExtensionResourceBundleDirPath(extensionUId,version);
        try {
            File file = new File(destinationFolder);
            File parentDir = file.getParentFile();
            if(parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            if(new File(sourceFolder).exists()){
                FileUtils.copyDirectory(new File(sourceFolder), new File(destinationFolder));
            }
        } catch (Exception e) {
            throw new ExtensionException("Exception while moving extension's translation module to product's resources folder", e);
        }
    }

    /**
     * SUCCESS returns with no effect. Any other status first deletes the file at extPath, logging
     * a delete failure without rethrowing it, and then always throws. The four certificate and
     * signature statuses map to EXTENSION_CERTIFICATE_MISSING, and every other status maps to
     * EXTENSION_INTEGRITY_FAILURE.
     */
    public static void validateExtensionIntegrityStatus(FileIntegrityStatus fileIntegrityStatus, String extPath) {
        if (fileIntegrityStatus != FileIntegrityStatus.SUCCESS) {
            try {
                SecurityFileUtil.deleteFile(new File(extPath));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Unable to delete extension file", e);
            }
            if (fileIntegrityStatus == FileIntegrityStatus.PASSWORD_NOT_SUPPLIED
                    || fileIntegrityStatus == FileIntegrityStatus.NO_KEYSTORE_FILE
                    || fileIntegrityStatus == FileIntegrityStatus.SIGNATURE_DOES_NOT_MATCH
                    || fileIntegrityStatus == FileIntegrityStatus.NO_CERTIFICATES) {
                throw new ExtensionException(ExtensionError.EXTENSION_CERTIFICATE_MISSING);
            } else {
                throw new ExtensionException(ExtensionError.EXTENSION_INTEGRITY_FAILURE);
            }
        }

    }

}

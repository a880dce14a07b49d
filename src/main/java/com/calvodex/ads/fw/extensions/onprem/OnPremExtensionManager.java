/*
 * Implements the on-premises side of ExtensionManager. Install, update, modify and uninstall
 * requests are not carried out here. Each is wrapped in an ExtensionActionDetails tagged with its
 * action name and handed to the ExtensionProcessManager singleton. Extracted extension content
 * stays in a temp area until postInstall copies it into the extension home and clears the
 * translation cache of installed extensions. getExtensionPath prefers the installed directory and
 * otherwise extracts the packaged archive found in the temp area.
 */
package com.calvodex.ads.fw.extensions.onprem;

import com.calvodex.ads.fw.common.security.SecurityConstants;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.extensions.common.ExtensionConstants;
import com.calvodex.ads.fw.extensions.common.ExtensionManager;
import com.calvodex.ads.fw.extensions.common.ExtensionPath;
import com.calvodex.ads.fw.extensions.common.install.ExtensionObject;
import com.calvodex.ads.fw.extensions.onprem.file.ADSFileExtensionPath;
import com.calvodex.ads.fw.extensions.onprem.install.ExtensionProcessManager;
import com.zoho.security.validator.zip.ZSecZipSanitizer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class OnPremExtensionManager extends ExtensionManager {

    private static final Logger LOGGER = Logger.getLogger(OnPremExtensionManager.class.getName());

    public OnPremExtensionManager() {

    }

    /**
     * The extensionID argument plays no part: the answer depends only on demo mode and on whether
     * the user is an admin. In demo mode isAdmin is not called at all, and any exception counts as
     * not authorized.
     */
    @Override
    public Boolean isAuthorized(final Long extensionID, final Long userId) {
        try {
            return !CommonUtil.isDemo() && UserHandler.isAdmin(userId);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while checking authorized user in extension", exception);
            return false;
        }
    }

    /**
     * For id 42 and version 1.0, the installed directory is EXTENSION_DIR_PATH, then 42, then 1.0.
     * If that directory is missing, the archive named 42 plus the EXT file extension is read from
     * the temp directory built from 42 plus the EXT file format and the version. It is extracted
     * into the temp directory for 42 and 1.0, which becomes the returned path.
     */
    @Override
    public ExtensionPath getExtensionPath(Long extensionId, String version){
        String extensionUnzipDir = OnPremExtensionUtil.getExtensionDirPath(extensionId,version, false);
        File newExtensionDir = new File(extensionUnzipDir);
        try{
            if(!newExtensionDir.exists()){
                String extFileName = extensionId + ExtensionConstants.FileFormat.EXT.getFileExtension();
                String extPath = OnPremExtensionUtil.getExtensionDirPath(extensionId+ ExtensionConstants.FileFormat.EXT.getFileFormat(),version, true)+ExtensionPath.FILE_PATH_SEPARATOR+extFileName;
                String tempExtensionUnzipDir=OnPremExtensionUtil.getExtensionDirPath(extensionId,version, true);
                File tempExtensionDir=SecurityFileUtil.getFile(tempExtensionUnzipDir, SecurityConstants.WHITELISTEDPATHS);
                if (!tempExtensionDir.exists())
                {
                    tempExtensionDir.mkdirs();
                }
                ZSecZipSanitizer.extract(ExtensionConstants.EXTENSION_ZIP_SANITIZER, new File(extPath), new File(tempExtensionUnzipDir));
                extensionUnzipDir=tempExtensionUnzipDir;
            }
        }catch(Exception e){
            // A failure is only logged at INFO. If it occurs before extraction completes, the
            // returned path still points at the missing installed directory.
            LOGGER.log(Level.INFO, "Exception while unzipping extension", e);
        }
        return new ADSFileExtensionPath(extensionUnzipDir);
    }

    @Override
    public String getFilePathSeparator(){
        return File.separator;
    }

    /**
     * The four action methods are final, so subclasses cannot change how actions are queued. The
     * install and uninstall entries differ only in their action name.
     */
    @Override
    public final void installExtension(ExtensionObject extensionObject, final JSONObject selectedModuleItems) {
        ExtensionActionDetails extensionActionObject = new ExtensionActionDetails("install", extensionObject, selectedModuleItems);
        ExtensionProcessManager.getInstance().addNewExtensionAction(extensionActionObject);
    }

    @Override
    public final void updateExtension(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, final JSONObject selectedModuleItems, final JSONObject oldSelectedModuleItems) {
        ExtensionActionDetails extensionActionObject = new ExtensionActionDetails("update", extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);
        ExtensionProcessManager.getInstance().addNewExtensionAction(extensionActionObject);
    }

    @Override
    public final void modifyExtension(ExtensionObject extensionObject, ExtensionObject oldExtensionObject, final JSONObject selectedModuleItems, final JSONObject oldSelectedModuleItems) {
        ExtensionActionDetails extensionActionObject = new ExtensionActionDetails("modify", extensionObject, oldExtensionObject, selectedModuleItems, oldSelectedModuleItems);
        ExtensionProcessManager.getInstance().addNewExtensionAction(extensionActionObject);
    }

    @Override
    public final void unInstallExtension(ExtensionObject extensionObject, final JSONObject selectedModuleItems) {
        ExtensionActionDetails extensionActionObject = new ExtensionActionDetails("uninstall", extensionObject, selectedModuleItems);
        ExtensionProcessManager.getInstance().addNewExtensionAction(extensionActionObject);
    }

    /**
     * The copy from temp to extension home runs first, so if it throws ExtensionException the
     * cache is not invalidated.
     */
    @Override
    public void postInstall(ExtensionObject extensionObject) {
        OnPremExtensionUtil.moveExtensionZipToExtensionHome(extensionObject.getId(), extensionObject.getExtensionVersion().toString());
        OnPremExtensionUtil.invalidateExtensionInstallationInfo();
    }

    @Override
    public void postUnInstall(ExtensionObject extensionObject) {
        //NO OP
    }

    /**
     * For example, component "c" and extension id "42" give file:${server.home}, a separator, c, a
     * separator and 42, with the placeholder passed to URL unchanged.
     */
    @Override
    public URL getConfURL(final String componentName, final String extensionId)throws MalformedURLException {
        return new URL(OnPremExtensionConstants.EXTENSION_CONF_URL+String.join(ExtensionPath.FILE_PATH_SEPARATOR, componentName, extensionId));
    }
}

package com.adventnet.sym.adsm.common.webclient.support;

import com.calvodex.ads.fw.util.BonitasUpload;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends a support file to the vendor's upload server.
 */
public class UploadAction {

    private static Logger out = Logger.getLogger("ADMangLogger");

    /**
     * True when a connection to the upload server can be opened.
     */
    public static boolean checkUploadAccess() {
        return BonitasUpload.checkUploadAccess();
    }

    /**
     * Uploads the file with the sender's address and message; true when the server returned the
     * link of the uploaded file.
     */
    public static boolean uploadSupportFile(HttpServletRequest request, String supportFile, String fromAddress, String userMessage) {
        File file = new File(supportFile);
        // A missing file is logged and refused before any connection to the upload server is made.
        if (!file.exists()) {
            out.log(Level.WARNING, "Support file " + supportFile + " does not exist");
            return false;
        }
        String uploadedURL = BonitasUpload.uploadFilesToBonitas(fromAddress, "", supportFile, userMessage, Boolean.FALSE);
        out.log(Level.INFO, "Support file uploaded: " + (uploadedURL != null));
        // Success means only that a link came back; a null link is a failure, and the link is
        // neither logged nor returned.
        return uploadedURL != null;
    }
}

/*
 * Executes operations that the cluster sends to this node, chosen by operation name, with
 * arguments taken from the data map. Log-level and index-metadata operations hand a single string
 * from the map to their handlers. Applying a license writes the received file bytes into the
 * license folder under the working directory and then upgrades from that file. An operation name
 * with no matching case does nothing.
 */
package com.calvodex.o365.server.clustering;

import com.calvodex.ads.fw.onpremise.loadbalancing.clustering.ClusterMessageListener;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESIndexSplittingHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.license.LicenseHandler;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

public class M365ClusterMessageListener implements ClusterMessageListener {

    @Override
    public Object onMessage(String operation, Map<String, Object> data) {
        // Never reassigned, so every operation returns null to the sender.
        Object result = null;
        switch (operation) {
            case M365ClusterConstants.APPLY_LICENSE:
                applyLicense(data);
                break;
            case M365ClusterConstants.UPDATE_LOG_LEVEL:
                ProductHandler.updateLoggerSettings((String) data.get("LOG_LEVEL"));
                break;
            case M365ClusterConstants.ADD_INDEX_META_DATA:
                ESIndexSplittingHandler.addIndexToMetaData((String) data.get("DATA"));
                break;
            case M365ClusterConstants.DELETE_INDEX_META_DATA:
                ESIndexSplittingHandler.deleteSplitIndex((String) data.get("DATA"));
                break;
        }
        return result;
    }

    private void applyLicense(Map<String, Object> data) {

        try {
            byte[] liceFileContent = (byte[]) data.get("LICENSE_FILE");
            String fileName = (String) data.get("FILE_NAME");
            // The license folder is resolved against the process working directory, so every node
            // writes into its own install location.
            String licenseDirPath = System.getProperty("user.dir") + File.separator + "license";
            String licenseFilePath = licenseDirPath + File.separator + fileName;
            // Compares canonical paths so a name that resolves outside the license folder is
            // refused. For example, "../lic.xml" resolves to the working directory itself and
            // fails the startsWith check. A null name is caught first by the short-circuit before
            // any path is built.
            if (fileName == null || !new File(licenseFilePath).getCanonicalFile().toPath().startsWith(new File(licenseDirPath).getCanonicalFile().toPath())) {
                throw new IllegalArgumentException("Invalid license file name: " + fileName);
            }
            FileUtil.writeToFile(licenseFilePath, liceFileContent);
            LicenseHandler.upgrade(licenseFilePath);
        } catch (Exception e) {
            // Only the exception text is logged, not the stack trace, and nothing is reported back
            // because onMessage returns null.
            CommonConstants.logger.log(Level.SEVERE, "Exception in cluster license apply in servers: " + e);
        }
    }
}

/*
 * Prepares and reverts a service-pack install for the product, as a subclass of the update
 * framework's default pre-processor. installPatch first marks the product as updating in
 * product_detail.conf and publishes the pre-patch version and HA settings as system properties. It
 * then chooses how much work this node does: a high-availability node that may not change the
 * database, or a clustered node that is not primary, runs only the file-change step. Any other
 * node runs the inherited install, then the database step, then the file step. postRevert tells
 * the user the update failed, unless the run is a web update.
 */
package com.calvodex.ads.patchupdate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.persistence.fos.FOS;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.clustering.ClusterPPMUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ADSDefaultPreProcessor extends DefaultPreProcessor {
    
    private static Logger logger = Logger.getLogger(ADSDefaultPreProcessor.class.getName());
    
    /**
     * Build number reported as the target build (the PPMBuildNo query value) on the failure page
     * that postRevert opens.
     */
    public static final int NEW_BUILD_NUMBER = Integer.parseInt("4504");
    
    @Override
    public int preInstall(Properties prprts) throws Exception{
        logger.log(Level.INFO, "Inside ADSDefaultPreProcessor preInstall method");
        return super.preInstall(prprts);
    }
    
    @Override
    public void postRevert(Properties props, int status) throws Exception{
        // The failure page and dialog are shown only when IsWebUpdate is absent or is not "true",
        // compared ignoring case; super.postRevert runs in every case.
        String isWebUpdate = System.getProperty("IsWebUpdate");
        if (isWebUpdate == null || !isWebUpdate.equalsIgnoreCase("true")) {
            String errorMessage = "An error occurred while applying the service pack. Please contact us immediately at support@vendor.example to complete the update.";
            try {
                String newbuildNumber = String.valueOf(NEW_BUILD_NUMBER);
                String oldbuildNumber = CommonUtil.getBuildNumber();
                String clientURL = "https://www.vendor.example/service-pack-installation-failed.html?"
                        + "buildno=" + oldbuildNumber + "&PPMBuildNo=" + newbuildNumber;
                // Asks the Windows shell to open the URL with its default handler; start() does
                // not wait for that process.
                ProcessBuilder processBuilder = new ProcessBuilder("rundll32", "url.dll", "FileProtocolHandler", clientURL);
                processBuilder.start();
                // The extra sentence is appended only if the launch did not throw; otherwise the
                // dialog shows just the base message.
                errorMessage = errorMessage + " Or submit your details, and we will contact you.";
            } catch (Exception ex) {
                logger.log(Level.INFO,  "postRevert():Error while redirecting to service pack failure tracking page...");
            }

            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorMessage,
                    "Update Manager Information", JOptionPane.WARNING_MESSAGE);
        }    
        super.postRevert(props, status);
    }

    @Override
    public void installPatch(Properties prop) throws Exception {
        logger.log(Level.INFO, "ADSDefaultPreProcessor is invoked!");
        
        // product_detail.conf is merged, not replaced: any other keys already in it are kept, and
        // PRODUCT_STATUS becomes UPDATING.
        String confFileName = UpdateUtil.getHomeDirectory()+File.separator+"conf"+File.separator+"product_detail.conf";
        Properties props = UpdateUtil.getProperties(confFileName);
        props.setProperty("PRODUCT_STATUS", "UPDATING");
        UpdateUtil.storeProperties(props, confFileName);

        String isWebUpdate = System.getProperty("IsWebUpdate");
        // Parsed before any branch, so a non-numeric current build number throws
        // NumberFormatException and nothing after this runs.
        int buildNumber = Integer.parseInt(CommonUtil.getBuildNumber());
        System.setProperty("MAJOR_VERSION_BEFORE_PATCH", CommonUtil.getProductVerion());

        // The product home must be set before the isHAEnabled and canMakeDBChange queries that
        // follow.
        HAHandler.setProductHome(prop.getProperty("home"));
        if (HAHandler.isHAEnabled()) {
            setHASystemProps();
            // A node that may not change the database runs only the file step and returns, so
            // neither super.installPatch nor startDBChange runs.
            if (!HAHandler.canMakeDBChange()) {
                logger.log(Level.INFO, "Server type : "+HAHandler.getHAServerType());
                logger.log(Level.INFO, "Can not make DB change so Skipping all default preprocessor actions");
                preInstallFileChanges(buildNumber);
                return;                
            }
            HAHandler.startDBChange();
        } else if (ClusterPPMUtil.isClusteringEnabled() && !ClusterPPMUtil.isPrimaryNode()) {
                logger.log(Level.INFO, "Not a primary node. So skipping all default preprocessor actions");
                System.setProperty("SKIP_DB_CHANGES", "true");
                preInstallFileChanges(buildNumber);
                return;
        }
        
        try{
            // Order matters: the inherited install runs first, then the database step, then the
            // file step. An exception at any point stops the later steps.
            super.installPatch(prop);
            preInstallDBChanges(buildNumber);
            preInstallFileChanges(buildNumber);
        } catch(Exception e) {
            // Errors are printed and rethrown, so the patch install reports the failure.
            e.printStackTrace();
            throw e;
        }
    }

    private void setHASystemProps() throws Exception {
        // Publishes the HA state for later steps as system properties: IS_HA_ENABLED,
        // SKIP_DB_CHANGES when this node may not change the database, and the peer address.
        System.setProperty("IS_HA_ENABLED", "true");
        if (!HAHandler.canMakeDBChange()) {
            System.setProperty("SKIP_DB_CHANGES", "true");
        }
        FOS fos = new FOS();
        fos.initialize();
        // System.setProperty throws NullPointerException for a null value, so a null peer from
        // getOtherNode aborts installPatch.
        String peerIp = fos.getOtherNode();
        System.setProperty("HA_PEER_IP", peerIp);
    }

    private void preInstallDBChanges(int buildNumber) {

    }

    private void preInstallFileChanges(int buildNumber) {
        
    }

    /**
     * Returns the PRODUCT_ID of the ADSProducts row whose PRODUCT_NAME matches. It returns null
     * when no row matches or when the lookup throws; the error is logged, not rethrown.
     */
    public Long getProductId(String productName) {
    	try {
        Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0);
        DataObject dO = DataAccess.get("ADSProducts", c);
        if (dO.isEmpty()) {
            return null;
        } else {
            return (Long) dO.getRow("ADSProducts").get("PRODUCT_ID");
        }
    	}catch (Exception e) {
    		logger.log(Level.INFO, "Exception while getting productId: "+e.getMessage());
    		return null;
    	}
    }
    
}

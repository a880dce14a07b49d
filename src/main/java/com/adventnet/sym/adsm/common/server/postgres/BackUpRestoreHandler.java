/*
 * Uses the build number as the version recorded in backups and checked against them. isCompatible
 * rejects a backup whose build number differs from the current one, ignoring case, and accepts any
 * backup when the current build number is null.
 */
package com.adventnet.sym.adsm.common.server.postgres;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

public class BackUpRestoreHandler implements VersionHandler { 

    @Override
    public String getCurrentVersion() {
        String buildVersion = CommonUtil.getBuildNumber();
        return buildVersion;
    }

    public boolean isCompatible(String buildNumberZip) {
        String buildNumberConf = CommonUtil.getBuildNumber();
        if(buildNumberConf != null && !buildNumberConf.equalsIgnoreCase(buildNumberZip)){
            System.out.println("BuildNumber in conf file "+buildNumberConf+" Build Number in backuprestore conf file "+buildNumberZip);
            ConsoleOut.println("The backup file is not compatible with the current version of ADManager Plus.");
            return false;
        }
        return true;
    }

    /**
     * Parses the build number as a long, so a non-numeric or null value throws
     * NumberFormatException.
     */
    public long getCurrentBuildNumber() {
        String buildVersion = CommonUtil.getBuildNumber();
        return Long.parseLong(buildVersion);
    }  

}

/*
 * Supplies version metadata for backups and decides whether a backup may be restored into the
 * running product. getCurrentVersion packs the build number, the current time, the product name
 * and the configured database name into a JSON string. isCompatible parses that string and the one
 * stored with the backup. It refuses the restore when the build numbers or the database names
 * differ, ignoring case, and prints the mismatch to the console.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.util.CommonUtil;

import org.json.JSONObject;

public class VersionHandlerImpl implements VersionHandler
{

    @Override
    public String getCurrentVersion()
    {
        // Stays null when building the metadata fails, because the exception is only printed.
        String versionProperties = null;
        JSONObject productDetails = new JSONObject();
        try
        {
            productDetails.put("versionNo", CommonUtil.getBuildNumber());
            // backupTime is the moment of the call, so two calls never give the same string;
            // isCompatible does not compare it.
            productDetails.put("backupTime", System.currentTimeMillis());
            productDetails.put("productName", CommonUtil.getProductName());
            productDetails.put("dbName", PersistenceInitializer.getConfigurationValue("DBName"));//NO I18N
            versionProperties = productDetails.toString();//JSON Object to string
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return versionProperties;
    }

    @Override
    public boolean isCompatible(String buildNumberZip)
    {
        //Checking compatibility between the backup's build and database and those of the running product
        String buildNumberConf = getCurrentVersion();
        String dbNameConf = "";
        String dbNameZip = "";
        //Fetching Buildnumber and DBName from zip and conf
        try
        {
            // If either JSON string fails to parse or lacks a key, the trace is printed and the
            // checks below use whatever values were assigned before the failure.
            JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
            buildNumberConf = buildNoConfFile.getString("versionNo"); //NO I18N
            dbNameConf = buildNoConfFile.getString("dbName"); //No I18N
            JSONObject BuildNoZip = new JSONObject(buildNumberZip);
            buildNumberZip = BuildNoZip.getString("versionNo"); //NO I18N
            dbNameZip = BuildNoZip.getString("dbName");//NO I18N
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //Checking  whether the build and database are compatible
        if (buildNumberConf != null && !buildNumberConf.equalsIgnoreCase(buildNumberZip))//NO I18N
        {
            ConsoleOut.println("\n Cannot resore backup.\n Expected build number: " + buildNumberConf + "\tBuild Number found in backup: " + buildNumberZip);
            return false;
        }

        if (dbNameConf != null && !dbNameConf.equalsIgnoreCase(dbNameZip))
        {
            ConsoleOut.println("\n Cannot resore backup.\n Expected Database: " + dbNameConf + "\tDatabase found in backup: " + dbNameZip);
            return false;
        }
        return true;
    }

    @Override
    public long getCurrentBuildNumber()
    {
        return 0;
    }

}

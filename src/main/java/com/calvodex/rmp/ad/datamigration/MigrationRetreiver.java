/*
 * Copies a domain's BitLocker recovery-information objects into a per-domain table,
 * RMPBitLockerAttribute_<domainId>. synchronize recreates that table from the
 * RMPBitLockerAttribute template and opens a file writer. It then queries the directory through
 * the first listed domain controller with this object as listener and finally imports the rows
 * still buffered. addRow writes each object's unique id, GUID and parent DN through the shared
 * dbImporter, importing and reopening the writer every 5000 rows. The DELETE_BITLOCKER_<domainId>
 * system parameter is set true after the query returns and false on a directory exception.
 */
package com.calvodex.rmp.ad.datamigration;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.ads.fw.ldap.ad.ADSADListener;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.querygenerator.FiletoDBImporter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

public class MigrationRetreiver implements ADSADListener {
    Properties domainDetails;
    Long domainId;
    protected FiletoDBImporter dbImporter;
    /**
     * Counts rows written; it drives the 5000-row import cadence and the final log line.
     */
    Long deletedBitLockerCount;

    public MigrationRetreiver(Properties domainDetails, Long domainId) {
        this.domainDetails = domainDetails;
        this.domainId = domainId;
        this.dbImporter = new FiletoDBImporter();
        deletedBitLockerCount = 0L;
    }


    /**
     * An existing per-domain table is dropped and copied again, so a retry starts from an empty
     * table.
     */
    public void synchronize() {
        try {
            if(!DBUtil.isTableExists("RMPBitLockerAttribute_" + domainId)){
                DBUtil.createTableCopy("RMPBitLockerAttribute", "_" + domainId);
            }else {
                DBUtil.dropTable("RMPBitLockerAttribute_" + domainId);
                DBUtil.createTableCopy("RMPBitLockerAttribute", "_" + domainId);
                LogWriter.general.severe("Data Migration Retry for the RMPBitLockerAttribute");
            }
            dbImporter.bitLockerWriterInit("RMPBitLockerAttribute_" + domainId);
            ArrayList attribute = new ArrayList();
            attribute.add("objectGUID");
            attribute.add("lastKnownParent");
            attribute.add("distinguishedName");
            attribute.add("msFVE-RecoveryPassword");
            attribute.add("msFVE-RecoveryGuid");
            attribute.add("msFVE-VolumeGuid");
            attribute.add("msFVE-KeyPackage");
            ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST") ;
            // Only the first listed controller is queried; an empty list makes get(0) throw, which
            // the generic catch prints without touching the system parameter.
            String dcName = dcList.get(0).toString();
            ADSyncNativeHandler.getModifiedObjects(domainDetails, "(objectClass=msFVE-RecoveryInformation)", attribute, null, dcName, domainDetails.get("DEFAULT_NAMING_CONTEXT").toString(), 0L, this,false);
            // Set before the final import, so the parameter is already true if that import then
            // fails.
            GeneralUtil.setSystemParamsValue("DELETE_BITLOCKER_" + domainId, true);
            LogWriter.general.info("Sync completed and creating bitlocker entry count :"+deletedBitLockerCount);
            // Imports rows written since the last multiple of 5000; with 12,345 rows, addRow
            // imports at 5000 and 10000, and the last 2,345 are imported here.
            dbImporter.importBitlockerTableDataToDB();
        }
        catch (ADSADException e) {
            GeneralUtil.setSystemParamsValue("DELETE_BITLOCKER_" + domainId, false);
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prefers lastKnownParent and otherwise derives the parent from the object's DN. Objects whose
     * parent stays null are logged and not written. UNIQUE_ID comes from DataAccess.generateValues
     * on a row of the per-domain table. The GUID and the parent are lowercased. An exception
     * prints its stack trace and skips only that object.
     */
    @Override
    public void addRow(Properties properties) {
        try {
            UUID objId = BackupUtil.getGuid(properties,"objectGUID");
            String lastKnownParent = null;
            String distinguishedName = BackupUtil.getString(properties,"distinguishedName");
            if(properties.containsKey("lastKnownParent")){
                String parentDN = BackupUtil.getString(properties,"lastKnownParent");
                if(parentDN != null){
                    lastKnownParent= parentDN;
                }
            }
            if(lastKnownParent == null){
                lastKnownParent = LdapUtil.getParentDNFromDN(distinguishedName);
            }
            if(lastKnownParent != null){
                //bitlocker count
                deletedBitLockerCount = deletedBitLockerCount + 1L;
                Row row = new Row("RMPBitLockerAttribute_" + domainId);
                DataAccess.generateValues(row);
                dbImporter.commitObjectBitlocker(row.get("UNIQUE_ID").toString(),objId.toString().toLowerCase(),lastKnownParent.toLowerCase(),domainId);
                // After each import the writer is reopened, so the next batch goes to a fresh
                // file.
                if (deletedBitLockerCount % 5000L == 0L && deletedBitLockerCount != 0L) {
                    LogWriter.general.info("dump bitLocker count :"+deletedBitLockerCount);
                    dbImporter.importBitlockerTableDataToDB();
                    dbImporter.bitLockerWriterInit("RMPBitLockerAttribute_" + domainId);
                }
            }
            else {
                LogWriter.general.severe("Lastknowparent is null for objectGUID: " + objId + ", distinguishedName: " + distinguishedName);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    /**
     * Returns an empty list.
     */
    @Override
    public ArrayList<String> getOUToTriggerFullSync() {
        return new ArrayList<String>();
    }
}

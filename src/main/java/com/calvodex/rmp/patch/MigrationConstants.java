/*
 * Gives each migration step a numeric id, held both as an int id and as a Long value that always
 * match. getIntValue maps a Long back to a constant's id, or returns -1 when none matches. Some
 * numbers are shared, so a value does not identify a single constant.
 */
package com.calvodex.rmp.patch;

public enum MigrationConstants {
    //Mask Value , num
    //Common
    DataMigration(0),
    //    RMPVM
    exchangeBackupFormatChanges(54),
    reduceESShardCount(100),
    updateTenantName(101),
    /**
     * Shares 101 with updateTenantName, so the two cannot be told apart by value.
     */
    loadCustAttrForAllDomain(101),
    setDefaultDomain(102),
    updateDeletedObjRetention(103),
    updateESIndexTemplate(104),
    updateAutomationPolicy(105),
    updateStorageConfig(106),
    updateCloudESStatus(107),
    createRepoForDataPaths(108),
    removeSecurityGroupDuplicates(109),
    updateRMPESOldDataDetails(110),
    enableAutoSwitchDC(111),
    updateAdsRoleVsActions(112),
    removeDuplicatesFromGroupLinksTable(113),
    createSnapshotRepository(114),
    doArchiveDBChanges(115),
    migrateDataForBackupArchive(116),
    removeUnwantedPropertiesFromIndex(117),
    updateRmpRoleVsTabs(118),
    updatePSTExportLicenseCount(119),
    updateAADApplicationStatus(120),
    updateArchiveSnapshotPath(121),
    includeAzureADMailNotification(122),
    deleteRoboUpdateManagerEntryInDB(123),
    deleteListObjectTypeEntryInSPChangeTokens(124),
    addSPBackupIdsInSystemParams(125),
    modifyAzureADMailNotificationDataJSON(126),
    updateADSLayoutForAllUsers(127),
    disableUpdateLatestDN(128),
    includeWorkDriveMailNotification(129),
    createBitlockerInfoTable(130),
    deleteCurrentInfoBitlocker(131),
    removeTotalCountFieldFromTreeIndex(132),
    updateAADApplicationPermissions(133),
    updateAADApplicationRoles(134),
    addO365BackupIdsInSystemParams(135),
    removeDuplicateSystemParams(136),
    resetFreeEditionADBackupScheduler(137),
    resetADBackupFreqID(138),
    removeTabAndDelegationEntry(139),
    pauseBackupSchedulesForDisabledDomains(140),
    updateOauthCredentialClients(141),
    updateAADApplicationPermissionsForTeams(142),
    updateCredentialLinkName(143),
    updateMailSettingsGrantType(144),
    disablePAExecForAllDomains(145),
    // Placeholder with id -1, not a real patch
    NotInserted(-1),

    /**
     * Start shares 0 with DataMigration.
     */
    Start(0),
    Finish(1);

    /**
     * Set from the same constructor argument as id, so value is always id widened to long.
     */
    public Long value;
    public int id;

    MigrationConstants(int i) {
        this.id = i;
        value = (long)i;
    }

    public static int getIntValue(Long maskValue){
        // Scans in declaration order and returns the first match; a null maskValue throws
        // NullPointerException. For example, 101L returns 101 and 50L returns -1.
        for(Integer i=0;i<MigrationConstants.values().length;i++){
            if(MigrationConstants.values()[i].value.longValue()==maskValue.longValue())
                return MigrationConstants.values()[i].id;
        }
        // Because NotInserted also has id -1, a caller cannot tell "not found" apart from a lookup
        // of -1.
        return -1;
    }
}

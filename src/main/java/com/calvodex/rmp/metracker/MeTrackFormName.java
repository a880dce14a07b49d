package com.calvodex.rmp.metracker;

/**
 * This class Contains all the constants which are used to send the details of the customer to the separate CRM for analysis.
 */
public class MeTrackFormName
{
    // Environment information of a domain.
    public static String environmentInfo = "EnvironmentInfo";
    // License details.
    public static String licenseDetails = "LicenseDetails";
    // Data migration details.
    public static String input_configurations = "input_configurations";
    // Recovery operation details.
    public static String recovery = "recovery";
    /**
     * Backup archive details.
     */
    public static String backupArchive = "BackupArchiveInfo";
    // Azure recovery operation details.
    public static String azureRecoveryDetails = "AzureRecoveryDetails";
    // Azure backup operation details.
    public static String azureBackupDetails = "AzureBackupDetails";
    // Store Google configured details
    public static String inputGoogleDetails = "input_GoogleDetails";
    // Backup operation details.
    public static String inputload = "inputload";
    /**
     * Account and login details.
     */
    public static String login = "login";
    public static String virtualEnvironment = "input_vm_configurations";
    public static String exchange = "input_ExchangeDetails";
    public static String sharepoint = "input_SharePointDetails";
    public static String failedEexchangeConfiguration = "Failed_Exchange_Configurations";

    /**
     * The following forms hold per-module operation details and are passed in by name to
     * updateOperationsInfoToMeTracker.
     */
    public static String activeDirectoryOperationsInfo = "ActiveDirectoryOperationsInfo";
    public static String domainControllersOperationsInfo = "DomainControllersOperationsInfo";
    public static String azureOperationsInfo = "AzureOperationsInfo";
    public static String exchangeOperationsInfo = "ExchangeOperationsInfo";
    public static String sharePointOperationsInfo = "SharePointOperationsInfo";
    public static String gSuiteOperationsInfo = "GSuiteOperationsInfo";
    public static String workdriveOperationInfo = "WorkDriveOperationInfo";
}

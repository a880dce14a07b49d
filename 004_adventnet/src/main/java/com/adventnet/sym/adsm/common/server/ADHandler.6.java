package com.adventnet.sym.adsm.common.server;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.sql.Timestamp;
import java.util.Properties;

public class ADHandler {

    /**
     * Disables the mailbox through the Win8 or the older native entry point, whichever is loaded.
     * The DC is chosen from the container of objDistinguishedName, not distinguishedName.
     * Exceptions from the lookups and calls are not caught here and reach the caller.
     */
    public static String disableMailBox(String domainName, long loginId, String distinguishedName, Properties exchangeServerDetails, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            System.out.println("Disabling Exchange 2007 MailBox: username=" + distinguishedName + " && DC=:" + dcName);
            // Without a usable DC nothing is attempted, and the empty message is returned.
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                // The do-while always runs the operation at least once. retryWithNextServer then
                // looks at the returned message and decides whether to make another pass.
                // exchServer is captured once before the loop, so every pass hands it the same
                // legacy DN.
                do {
                    // The lock object is looked up again on every pass by the SERVER_NAME current
                    // at that pass. If exchangeServerDetails changes between passes, the next pass
                    // serialises on the new server rather than the first one.
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    // Calls against one Exchange server are serialised across threads. The Win8
                    // check, the domain-details lookup and the native call all happen inside the
                    // lock.
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DisableMailBoxWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, isCrossForest);
                        } else {
                            message = DisableMailBox(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            // The create-mailbox key is reused for every operation in this class when the managed
            // DLL is missing.
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Follows the same lock, retry and DC rules as disableMailBox. permanent is passed unchanged
     * to the native call.
     */
    public static String deleteMailBox(String domainName, long loginId, String distinguishedName, Properties exchangeServerDetails, boolean permanent, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            System.out.println("Deleting Exchange 2007 MailBox: username=" + distinguishedName + " && DC=:" + dcName);
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DeleteMailBoxWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, permanent, isCrossForest);
                        } else {
                            message = DeleteMailBox(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, distinguishedName, exchangeServerDetails, permanent, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Same flow as disableMailBox. identity is passed through as given, and only
     * objDistinguishedName is used to pick the DC.
     */
    public static String deleteDistributionGroup(String domainName, long loginId, String identity, Properties exchangeServerDetails, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DeleteDistributionGroupWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        } else {
                            message = DeleteDistributionGroup(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Same flow as deleteDistributionGroup, applied to a mail user.
     */
    public static String deleteMailUser(String domainName, long loginId, String identity, Properties exchangeServerDetails, String objDistinguishedName) throws Exception {
        String message = "";
        String exchVersion = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(objDistinguishedName));
            if (dcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DeleteMailUserWin8(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        } else {
                            message = DeleteMailUser(getDomainDetails(domainName, Long.valueOf(loginId)), dcName, identity, exchangeServerDetails, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }

    /**
     * Runs the export once, with no per-server lock and no retry loop. Any exception is returned
     * as its toString() text instead of a message key. dcName is passed on without a null check.
     */
    public static String exportMailbox(String domainName, long loginId, String guid, String distinguishedName, Properties exchangeServerDetails, Properties exportDetails, String module) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                ExchangeUtil.getExchType(exchVersion);
                boolean isCrossForest = DomainUtil.isCrossForest(domainName);
                String dcName = ADHandler.getValidDcFQDN(domainName, loginId);
                String identity = distinguishedName;
                String filePath = (String) exportDetails.get("filePath");
                String batchName = (String) exportDetails.get("batchName");
                // Boolean.valueOf gives true only for the text "true" in any case. A missing key
                // gives false. A value that is not a String fails the cast and is reported through
                // the catch.
                Boolean isMailboxDelete = Boolean.valueOf((String) exportDetails.get("isMailboxDelete"));
                Boolean isMailboxDisable = Boolean.valueOf((String) exportDetails.get("isMailboxDisable"));
                String requestName = (String) exportDetails.get("requestName");
                // For example, a filePath of D:\exports and a requestName of r1 give
                // D:\exports\r1.pst. A missing filePath or requestName is concatenated as the text
                // null.
                filePath += "\\" + requestName + ".pst";
                Long timeStamp = System.currentTimeMillis();
                Properties exportProp = new Properties();
                exportProp.put("OBJECT_GUID", guid);
                exportProp.put("DISTINGUISHED_NAME", distinguishedName);
                exportProp.put("DOMAIN_NAME", domainName);
                exportProp.put("LOGIN_ID", loginId);
                // The default is a boxed long 0, so AUDIT_OBJECT_ID holds a Long whether or not
                // the caller supplied it.
                exportProp.put("AUDIT_OBJECT_ID", exportDetails.containsKey("AUDIT_OBJECT_ID") ? exportDetails.get("AUDIT_OBJECT_ID") : (long) 0);
                // Properties is a Hashtable, so putting a null value throws NullPointerException.
                // A missing homeMDB, guid, distinguishedName, requestName or batchName ends up as
                // the caught exception's text in message.
                exportProp.put("HOME_MDB", exchangeServerDetails.get("homeMDB"));
                exportProp.put("IDENTITY", identity);
                exportProp.put("REQUEST_NAME", requestName);
                exportProp.put("BATCH_NAME", batchName);
                exportProp.put("FILE_PATH", filePath);
                exportProp.put("CREATION_TIME", new Timestamp(timeStamp));
                exportProp.put("MAILBOX_DELETE_ON_COMPLETE", isMailboxDelete);
                exportProp.put("MAILBOX_DISABLE_ON_COMPLETE", isMailboxDisable);
                exportProp.put("COMPLETION_STATUS", 0);
                exportProp.put("STATUS", 2);
                // True for every module except the deletion-policy key, compared ignoring case. A
                // null module throws and is reported through the catch.
                exportProp.put("IS_DISABLE_POLICY", !module.equalsIgnoreCase("admp.admin.custom_settgs.del_policy.sub_heading"));
                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                    message = ExportMailBoxWin8(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, exportProp, isCrossForest, dcName);
                } else {
                    message = ExportMailBox(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, exportProp, isCrossForest, dcName);
                }
            } else {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
        }
        return message;
    }

    /**
     * Returns an empty message when the DLL is missing or no DC is found. Exceptions come back as
     * their toString() text.
     */
    public static String getMailboxExportStatus(String domainName, long loginId, Properties exchangeServerDetails, String args, String statusCriteria) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                ExchangeUtil.getExchType(exchVersion);
                boolean isCrossForest = DomainUtil.isCrossForest(domainName);
                String dcName = ADHandler.getValidDcFQDN(domainName, loginId);
                if (dcName != null) {
                    if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                        message = GetMailboxExportStatusWin8(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, args, statusCriteria, isCrossForest, dcName);
                    } else {
                        message = GetMailboxExportStatus(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, args, statusCriteria, isCrossForest, dcName);
                    }
                }
            } else {
                // This method returns an empty message here, not the unable_to_load_dll key.
                message = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = e.toString();
        }
        return message;
    }

    /**
     * false covers a missing DLL, an exception and a mailbox that is not found alike, so callers
     * cannot tell them apart. No DC is looked up, and no lock is taken.
     */
    public static boolean isMbxAvailable(String domainName, long loginId, Properties exchangeServerDetails, String mailIdentity) {
        boolean isAvailable = false;
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                DomainUtil.isCrossForest(domainName);
                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                    isAvailable = IsMbxAvailableWin8(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, mailIdentity);
                } else {
                    isAvailable = IsMbxAvailable(getDomainDetails(domainName, Long.valueOf(loginId)), exchangeServerDetails, mailIdentity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * When the managed DLL is missing, an empty message is returned and no key is set.
     */
    public static String disableUMMailbox(String domainName, long loginId, String exchangeServer, String distinguishedName, Properties exchangeServerDetails) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                // The UM methods do no DC lookup of their own. Domain details are read once, using
                // the container of distinguishedName, and reused on every retry pass.
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId), StrUtil.getContainerDNFromDN(distinguishedName));
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = DisableUMMailboxWin8(domainDetails, distinguishedName, exchangeServerDetails, exchangeServer, isCrossForest);
                        } else {
                            message = DisableUMMailbox(domainDetails, distinguishedName, exchangeServerDetails, exchangeServer, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } catch (Exception e) {
            // The exception is swallowed. message keeps the last value assigned, which may be the
            // result of an earlier pass, or is empty if the first call failed.
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same lock and retry flow as disableUMMailbox. Pin and the other UM settings are passed
     * unchanged to the native call.
     */
    public static String enableUMMailbox(String domainName, long loginId, String exchangeServer, String distinguishedName, String mailboxPolicy, String Extensions, String Pin, String pinExpired, String SIPResourceIdentifier, Properties exchangeServerDetails) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId), StrUtil.getContainerDNFromDN(distinguishedName));
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = EnableUMMailboxWin8(domainDetails, distinguishedName, mailboxPolicy, Extensions, Pin, pinExpired, SIPResourceIdentifier, exchangeServerDetails, exchangeServer, isCrossForest);
                        } else {
                            message = EnableUMMailbox(domainDetails, distinguishedName, mailboxPolicy, Extensions, Pin, pinExpired, SIPResourceIdentifier, exchangeServerDetails, exchangeServer, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Catches every exception itself, so unlike most methods here it declares none. The DC lookup
     * runs before the DLL check.
     */
    public static String enableRemoteMailbox(String domainName, long loginId, String distinguishedName, String remoteRoutingAddress, boolean isArchive, Properties exchangeServerDetails) {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            String dcName = getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN(distinguishedName));
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded() && dcName != null) {
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId));
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                // Unlike the other retrying methods, the legacy DN given to retryWithNextServer
                // here is read from exchangeServerDetails again on each pass.
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = EnableRemoteMailBoxWin8(domainDetails, distinguishedName, remoteRoutingAddress, isArchive, exchangeServerDetails, dcName, isCrossForest);
                        } else {
                            message = EnableRemoteMailBox(domainDetails, distinguishedName, remoteRoutingAddress, isArchive, exchangeServerDetails, dcName, isCrossForest);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN"), domainName, exchangeServerDetails, loginId));
            } else {
                // This key is returned both when the managed DLL is not loaded and when no DC name
                // was found, because the two conditions are tested together.
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * The DC is looked up before the DLL check and passed on as it is, including null. The same
     * container DN drives both the DC choice and the domain details. A missing DLL leaves the
     * message empty.
     */
    public static String applyRetentionPolicy(String domainName, long loginId, String exchangeServer, String distinguishedName, String retentionPolicy, Properties exchangeServerDetails) throws Exception {
        String message = "";
        try {
            String exchVersion = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            String ouName = StrUtil.getContainerDNFromDN(distinguishedName);
            String dcName = ADHandler.getValidDcFQDN(domainName, loginId, ouName);
            if (ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
                Properties domainDetails = getDomainDetails(domainName, Long.valueOf(loginId), ouName);
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do {
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ApplyRetentionPolicyWin8(domainDetails, distinguishedName, retentionPolicy, exchangeServerDetails, exchangeServer, isCrossForest, dcName);
                        } else {
                            message = ApplyRetentionPolicy(domainDetails, distinguishedName, retentionPolicy, exchangeServerDetails, exchangeServer, isCrossForest, dcName);
                        }
                    }
                } while (ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }
}

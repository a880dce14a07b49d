package com.adventnet.sym.adsm.common.server;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Static entry points for Exchange mailbox operations. Every method follows one pattern: check the
 * managed DLL for the Exchange version, find a DC, run the native call while holding that server's
 * lock, and retry while ExchangeHandler.retryWithNextServer says so. Results come back as a
 * message string; failures in the pattern itself come back as resource keys.
 */
public class ADHandler
{
    public static String createMailBox2007(final String domainName, final long loginId, final String distinguishedName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailboxRights, String objDistinguishedName) throws Exception
    {
        String message = "";
     
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
    	    // The DC is chosen by the container of the object, taken from objDistinguishedName
    	    // when given, else from distinguishedName. For "CN=Ann,OU=Sales,DC=corp,DC=local" the
    	    // container is the OU=Sales part.
    	    final String dcName=ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN((objDistinguishedName != null) ? objDistinguishedName : distinguishedName));
            final String nearestGCName= DomainInfoCache.getInstance().getNearestGC(domainName);
            
            // mailAlias must not be null, since contains() is called on it. Every "@" is turned
            // into "_", so "ann@corp" becomes "ann_corp". "@" has no special meaning in a regex,
            // so replaceAll acts as a plain replace here.
            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            // When no DC is found, nothing is attempted and the empty message is returned. Callers
            // cannot tell this apart from an empty native result.
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                // The loop body always runs once, and runs again only while retryWithNextServer
                // returns true for the last message. exchServer is read once before the loop, so
                // every retry decision is made against the LEGACY_EXCHANGE_DN held at entry.
                do{
                    // Looked up inside the loop, so each attempt locks the object for whatever
                    // SERVER_NAME exchangeServerDetails holds at that point. Calls to the same
                    // server are serialized; calls to different servers can run in parallel.
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            // The Win8 check is made on every attempt, inside the lock. Domain
                            // details are fetched again per attempt, and homeMDB is DN-escaped
                            // before it is passed on.
                            message = ADHandler.CreateMailBox2007Win8(getDomainDetails(domainName, loginId), dcName, distinguishedName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailboxRights, isCrossForest, nearestGCName);
                        } else {
                            message = ADHandler.CreateMailBox2007(getDomainDetails(domainName, loginId), dcName, distinguishedName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailboxRights, isCrossForest, nearestGCName);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
                // Returned without a DC lookup when the managed DLL for this Exchange version is
                // not loaded.
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }
    
    /**
     * Same flow as createMailBox2007, but the DC is picked by ouName, the container the shared
     * mailbox is created in. isAutomapping is only passed through.
     */
    public static String createSharedMailBox(final String domainName, final long loginId, final String name, final String displayName, final String ouName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailBoxFullAccessRights, boolean isAutomapping) throws Exception
    {
        String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            // ouName is used directly as the container for DC selection.
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId,ouName);
            final String nearestGCName= (DomainInfoCache.getInstance()).getNearestGC(domainName);

            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateSharedMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, isAutomapping);
                        } else {
                            message = ADHandler.CreateSharedMailBox(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, isAutomapping);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }
    
    /**
     * Remote variant. It has no alias or homeMDB, so there is no "@" handling and no DN escaping.
     * remoteRoutingAddress and enableArchiveMailbox are passed through unchanged.
     */
    public static String createRemoteSharedMailBox(final String domainName, final long loginId, final String name, final String displayName, final String ouName, String remoteRoutingAddress, boolean enableArchiveMailbox, final Properties exchangeServerDetails) throws Exception
    {
        String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId,ouName);
            final String nearestGCName= (DomainInfoCache.getInstance()).getNearestGC(domainName);
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateRemoteSharedMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, exchangeServerDetails, isCrossForest, remoteRoutingAddress, enableArchiveMailbox, nearestGCName);
                        } else {
                            message = ADHandler.CreateRemoteSharedMailBox(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, exchangeServerDetails, isCrossForest, remoteRoutingAddress, enableArchiveMailbox, nearestGCName);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }
    
	/**
	 * Needs a DC in both the resource domain and linkedDomain. Domain details are passed for both:
	 * the first set for domainName, the last set for linkedDomain.
	 */
	public static String createLinkedMailBox(final String domainName, final long loginId, final String name, final String upn, final String ouName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailBoxFullAccessRights, final String linkedDomain, final String linkedMasterAccount) throws Exception
	{
		String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId, ouName);
            // Any DC of linkedDomain is accepted; no container is given.
            final String linkeddcName=ADHandler.getValidDcFQDN(linkedDomain, loginId);
            final String nearestGCName= DomainInfoCache.getInstance().getNearestGC(domainName);
            
            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            // Unlike the other methods, a missing DC here yields an explicit error key rather than
            // an empty message.
            if (dcName != null && linkeddcName != null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateLinkedMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, upn, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, linkeddcName, linkedMasterAccount, getDomainDetails(linkedDomain, loginId));
                        } else {
                            message = ADHandler.CreateLinkedMailBox(getDomainDetails(domainName, loginId), dcName, name, upn, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, isCrossForest, nearestGCName, linkeddcName, linkedMasterAccount, getDomainDetails(linkedDomain, loginId));
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            } else {
				message = "admp.domain_confg.native.failure.check_domaincontrollers_authentication";
			}
        }
        else{
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
	}
	/**
	 * resourceType is only passed through; it is not checked here.
	 */
	public static String createResourceMailBox(final String domainName, final long loginId, final String name, final String displayName, final String ouName, String mailAlias, final String homeMDB, final Properties exchangeServerDetails, final ArrayList mailBoxFullAccessRights, String resourceType) throws Exception
	{
		String message="";
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId,ouName);
            final String nearestGCName= DomainInfoCache.getInstance().getNearestGC(domainName);
            
            if(mailAlias.contains("@")){
                mailAlias = mailAlias.replaceAll("@", "_");
            }
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.CreateResourceMailBoxWin8(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, resourceType, isCrossForest, nearestGCName);   
                        } else {
                            message = ADHandler.CreateResourceMailBox(getDomainDetails(domainName, loginId), dcName, name, displayName, ouName, mailAlias, CommonUtil.escapeDN(homeMDB), exchangeServerDetails, mailBoxFullAccessRights, resourceType, isCrossForest, nearestGCName);
                        } 
                    }
                } while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        } else {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
	}
    /**
     * The DC is found for the domain as a whole, with no container. The mailbox is identified by
     * objectGuid.
     */
    public static String getMailBoxFullPermissionList(final String domainName, final long loginId , final Properties exchangeServerDetails, final String objectGuid) throws Exception
    {
        String message = "";
     
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()) {
            final String dcName = ADHandler.getValidDcFQDN(domainName, loginId);
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.GetMailBoxFullPermissionListWin8(getDomainDetails(domainName, loginId), exchangeServerDetails, objectGuid, isCrossForest, dcName);
                        } else {
                            message = ADHandler.GetMailBoxFullPermissionList(getDomainDetails(domainName, loginId), exchangeServerDetails, objectGuid, isCrossForest, dcName);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else
        {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }
    
    /**
     * Makes a single attempt. There is no retryWithNextServer loop, and the getExchType result is
     * not used.
     */
    public static String getAutoReplyList(String domainName, long loginId, Properties exchangeServerDetails,String guid) throws Exception {
        String message = "";
     
        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId);
            if(dcName !=null) {
                // exchServer is never read in this method.
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                synchronized (exchServerSyncObject) {
                    if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                        message = ADHandler.GetAutoReplyListWin8(getDomainDetails(domainName, loginId), exchangeServerDetails, guid, isCrossForest, dcName);
                    } else {
                        message = ADHandler.GetAutoReplyList(getDomainDetails(domainName, loginId), exchangeServerDetails, guid, isCrossForest, dcName);
                    }
                }
            }
        }
        else
        {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        return message;
    }
     
    /**
     * Passes a null objDistinguishedName, so the DC is picked from the container of
     * distinguishedName.
     */
    public static String enableArchiveMailbox(final String domainName, final long loginId, final String distinguishedName, String homeMDB, final String archiveDomain, final Properties exchangeServerDetails, final boolean isRemote) throws Exception{
        return enableArchiveMailbox(domainName, loginId,distinguishedName,homeMDB,archiveDomain,exchangeServerDetails,isRemote,null);
    }     
    
        
    /**
     * archiveDomain is DN-escaped along with homeMDB before the native call. isRemote is passed
     * through unchanged.
     */
    public static String enableArchiveMailbox(final String domainName, final long loginId, final String distinguishedName, String homeMDB, final String archiveDomain, final Properties exchangeServerDetails, final boolean isRemote, String objDistinguishedName) throws Exception{
        String message = "";

        String exchVersion  = exchangeServerDetails.getProperty("VERSION");
        boolean isCrossForest = DomainUtil.isCrossForest(domainName);
        Integer exchType = ExchangeUtil.getExchType(exchVersion);
        if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
            final String dcName=ADHandler.getValidDcFQDN(domainName, loginId, StrUtil.getContainerDNFromDN((objDistinguishedName != null) ? objDistinguishedName : distinguishedName));
            // Writes the user DN, database, DC and archive domain to stdout on every call, even
            // when dcName is null.
            System.out.println("Enabling Exchange Archive Mailbox : username="+distinguishedName+" && HomeMDB=:"+homeMDB+" && DC=:"+dcName+" && ArchiveDomain=:"+archiveDomain);
            if(dcName !=null) {
                String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                do{
                    Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                    synchronized (exchServerSyncObject) {
                        if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                            message = ADHandler.EnableArchiveMailboxWin8(getDomainDetails(domainName, loginId), dcName, distinguishedName, CommonUtil.escapeDN(homeMDB), CommonUtil.escapeDN(archiveDomain), exchangeServerDetails, isCrossForest, isRemote);
                        } else {
                            message = ADHandler.EnableArchiveMailbox(getDomainDetails(domainName, loginId), dcName, distinguishedName, CommonUtil.escapeDN(homeMDB), CommonUtil.escapeDN(archiveDomain), exchangeServerDetails, isCrossForest, isRemote);
                        }
                    }
                }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
            }
        }
        else{
            message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
        }
        return message;
    }
    
    /*
     * This method will set the Exchange Photo
     * Parameters : domainName, loginId, objectId, photoFilePath, exchangeServerDetails
     */
    public static String setExchangePhoto(final String domainName, final long loginId, final String objectId, final String photoFilePath, final Properties exchangeServerDetails) throws Exception
    {
        String message="";
        // Every exception in the body is caught and printed. The caller gets the last message set,
        // which is "" if the failure came before any attempt, rather than the exception.
        try{
            String exchVersion  = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
                // Photos are handled only when exchType is above 2010. exchType is unboxed here,
                // so a null from getExchType throws. That exception is caught below, and the
                // method then returns an empty message.
                if(exchType > 2010){
                    final String dcName=ADHandler.getValidDcFQDN(domainName, loginId);
                    if(dcName !=null) {
                        String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                        do{
                            Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                            synchronized (exchServerSyncObject) {
                                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                                    message = ADHandler.SetExchangePhotoWin8(getDomainDetails(domainName, loginId), objectId, photoFilePath, dcName, exchangeServerDetails, isCrossForest);
                                } else {    
                                    message = ADHandler.SetExchangePhoto(getDomainDetails(domainName, loginId), objectId, photoFilePath, dcName, exchangeServerDetails, isCrossForest);
                                }
                            }
                        }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
                    }
                }
                else{
                    // Returned for Exchange types of 2010 and below, before any DC lookup.
                    message = "admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version";
                }
            }
            else
            {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return message;
    }
    
    /*
     * This method will get the Exchange Photo
     * Parameters : domainName, loginId, objectId, photoFolder, exchangeServerDetails
     */
    public static String getExchangePhoto(final String domainName, final long loginId, final String objectId, final String photoFolder, final Properties exchangeServerDetails) throws Exception
    {
        String message="";
        try{
            String exchVersion  = exchangeServerDetails.getProperty("VERSION");
            boolean isCrossForest = DomainUtil.isCrossForest(domainName);
            Integer exchType = ExchangeUtil.getExchType(exchVersion);
            if(ExchangeMgmtHandler.getInstance(exchVersion).isManagedDllLoaded()){
                // Same version gate as setExchangePhoto: only types above 2010. A null type fails
                // the unboxing and ends in the catch below.
                if(exchType > 2010){
                    final String dcName=ADHandler.getValidDcFQDN(domainName, loginId);
                    if(dcName !=null) {
                        String exchServer = (String) exchangeServerDetails.get("LEGACY_EXCHANGE_DN");
                        do{
                            Object exchServerSyncObject = ExchangeMgmtHandler.getInstance(exchVersion).getExchangeServerSyncObject(exchangeServerDetails.getProperty("SERVER_NAME"));
                            synchronized (exchServerSyncObject) {
                                if (ExchangeMgmtHandler.getInstance(exchVersion).isWin8dllLoaded()) {
                                    // photoFolder is handed to the native call as given. Where the
                                    // photo lands within it is decided there.
                                    message = ADHandler.GetExchangePhotoWin8(getDomainDetails(domainName, loginId), objectId, photoFolder, dcName, exchangeServerDetails, isCrossForest);
                                } else {
                                    message = ADHandler.GetExchangePhoto(getDomainDetails(domainName, loginId), objectId, photoFolder, dcName, exchangeServerDetails, isCrossForest);
                                }
                            }
                        }while(ExchangeHandler.retryWithNextServer(message, exchType, exchServer, domainName, exchangeServerDetails, loginId));
                    }
                }
                else{
                    message = "admp.mgmt.user_mgmt.create_mailbox.error.user_photo_version";
                }
            }
            else
            {
                message = "admp.mgmt.user_mgmt.create_mailbox.error.unable_to_load_dll";
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return message;
    }
}

/*
 * Holds GPO management state for one bean instance in maps keyed by domain name, session id, GPO
 * GUID, folder id, an id string or a generation id, plus a static registry of lock objects shared
 * by every instance. Getters hand back the live collections, so a caller that changes a returned
 * map changes the bean. The HashMap fields have no locking of their own, while the Properties
 * fields are Hashtables whose single calls are synchronized and which reject null keys and values.
 * A lock for a gpcId exists only after setSyncObject has run for it.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class GPOMgmtBean
{
    /**
     * Maps a domain name to its generation id, filled by addGenId; as a Hashtable it throws
     * NullPointerException on a null name or id.
     */
    private Properties GPO_GEN_IDS = new Properties(); 
    private String idToDarken = "";
    private ArrayList<Properties> domainDetailsList = new ArrayList<>();
    private ArrayList<Properties> siteDomainDetailsList = new ArrayList<>();
    private HashMap gpoTableDetails = new HashMap();
    private HashMap admxRbDetails = new HashMap();
    private Properties idVsFilePath = new Properties();
    private HashMap<Long, AdventNetResourceBundle> genIdVsReportRb = new HashMap();

    /**
     * Static, so the same locks serve every bean instance for a given gpcId.
     */
    private static HashMap<String, Object> gpcIdVsSyncObject = new HashMap();

    /**
     * Returns null until setSyncObject has run for this gpcId. Being synchronized on the class, it
     * sees the lock that setSyncObject stored.
     */
    public static synchronized Object getSyncObject(String gpcId) {
        return gpcIdVsSyncObject.get(gpcId);
    }

    /**
     * Keeps the first lock object for each gpcId, so every caller synchronizing on that id shares
     * one monitor. The map is a static plain HashMap, so it is shared across all instances and its
     * own access is synchronized on the class.
     */
    public static synchronized void setSyncObject(String gpcId) {
        // The check and the put run under one class lock, so two racing callers cannot both create
        // a lock. Without the check, a later call would replace the lock, and threads holding the
        // old one would no longer exclude threads using the new one.
        if (!gpcIdVsSyncObject.containsKey(gpcId)) {
            gpcIdVsSyncObject.put(gpcId, new Object());
        }
    }

    public String getFilePath(String id) {
    	// Returns null when no path was stored for the id.
    	return (String) idVsFilePath.get(id);
    }

    public void putFilePath(String id, String filePath) {
    	idVsFilePath.put(id, filePath);
    }

    public Properties getIdVsFilePath() {
    	return idVsFilePath;
    }

    public void putGPOReportRb(Long genId, AdventNetResourceBundle rb) {
        genIdVsReportRb.put(genId, rb);
    }

    public AdventNetResourceBundle getGPOReportRb(Long genId) {
        return genIdVsReportRb.get(genId);
    }
    private Properties allGpoDetails = new Properties();
    private HashMap<Long, Properties> folderIdVsSearchDetails = new HashMap<Long, Properties>();
    //sessionIDvsgpoVsvalues
    HashMap sessionIdVsGPOs = new HashMap();

    //GPO Management resource bundle 
    private AdventNetResourceBundle rb = null;

    /**
     * Returns null for a domain with no stored table; the setter accepts only HashMap values, so
     * the cast holds for entries it stored.
     */
    public HashMap getGpoTableDetails(String domainName) {
        return (HashMap) gpoTableDetails.get(domainName);
    }

    public void setGpoTableDetails(String domainName, HashMap tableDetails){
        gpoTableDetails.put(domainName, tableDetails);
    }

    public void clearGpoTableDetails(String domainName){
        gpoTableDetails.remove(domainName);
    }

    public void setAdmxRb(String domainName, AdventNetResourceBundle rb) {
        admxRbDetails.put(domainName, rb);
    }

    public AdventNetResourceBundle getAdmxRb(String domainName) {
        return (AdventNetResourceBundle) admxRbDetails.get(domainName);
    }

    public Properties getGpoGenIds()
    {
        return GPO_GEN_IDS; 
    }

    public String getIdToDarken()
    {
        return idToDarken;
    }

    public ArrayList<Properties> getDomainDetailsList()
    {
        return domainDetailsList;
    }

    public ArrayList<Properties> getSiteDomainDetailsList() {
        return siteDomainDetailsList;
    }

    /**
     * Replaces the whole map; passing null makes later addGenId and getGenId calls throw
     * NullPointerException.
     */
    public void setGpoGenIds(Properties GPO_GEN_IDS)
    {
        this.GPO_GEN_IDS = GPO_GEN_IDS;
    }

    public void addGenId(String domainName, Long genId){
        GPO_GEN_IDS.put(domainName, genId);
    }

    /**
     * Typed as Object because a Properties given to setGpoGenIds may hold any value; entries added
     * through addGenId are Longs.
     */
    public Object getGenId(String domainName) {
        return GPO_GEN_IDS.get(domainName);
    }

    public void setIdToDarken(String idToDarken)
    {
        this.idToDarken = idToDarken;
    }

    public void setDomainDetailsList(ArrayList<Properties> domainDetailsList)
    {
        this.domainDetailsList = domainDetailsList;
    }

    public void setSiteDomainDetailsList(ArrayList<Properties> siteDomainDetailsList) {
        this.siteDomainDetailsList = siteDomainDetailsList;
    }
    //hashmap has gpos vs other values for the session id
    public HashMap getGPOsInSession(String sessionId)
    {
        return  (HashMap)sessionIdVsGPOs.get(sessionId);
    }
    //hashmap has gpos vs other values for the session id
    public void setGPOsInSession(String sessionId, HashMap gpoVsValues)
    {
        sessionIdVsGPOs.put(sessionId, gpoVsValues);
    }

    /**
     * The long is boxed to a Long here, matching the Long keys that setFolderIdVsSearchDetails
     * stores.
     */
    public Properties getFolderSearchDetails(long folderId) {
        return folderIdVsSearchDetails.get(folderId);
    }

    public void setFolderIdVsSearchDetails(long folderId, Properties searchDetails) {
        folderIdVsSearchDetails.put(folderId, searchDetails);
    }

    public void setGPOResourceBundle(AdventNetResourceBundle rb) {
        this.rb = rb;
    }

    public AdventNetResourceBundle getGPOResourceBundle() {
        return rb;
    }

    public void setGpoDetails(String gpcGuid, Properties gpoDetails) throws Exception {
        if (allGpoDetails == null) {
            allGpoDetails = new Properties();
        }
        allGpoDetails.put(gpcGuid, gpoDetails);
    }

    public Properties getGpoDetails() {
        return allGpoDetails;
    }

    public Properties getGpoDetails(String gpcGuid) throws Exception {
        // Returns null when the GUID has no entry; a null GUID makes containsKey throw
        // NullPointerException, since the map is a Hashtable.
        if (allGpoDetails != null && allGpoDetails.containsKey(gpcGuid)) {
            return (Properties) allGpoDetails.get(gpcGuid);
        }
        return null;
    }
}

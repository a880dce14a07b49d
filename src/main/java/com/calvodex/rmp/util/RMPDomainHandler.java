/*
 * Manages Active Directory domain records for the backup product, built on the shared ADS domain
 * tables. addDetails drives onboarding: it stores the base and product-specific domain rows,
 * creates a client-sync store, starts background OU and object-count discovery, writes default
 * backup settings and syncs technicians and domain controllers. The other static methods read or
 * update ADSDomainConfiguration, ADSDCConfiguration and RMPDomainConfiguration. Many of them
 * branch on whether the product runs integrated into ADMP or ADAP, where delegation, licensing and
 * default-domain rules differ. Most methods catch exceptions and hand back an empty string, an
 * empty collection, false or null instead of throwing.
 */
package com.calvodex.rmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.calvodex.ads.fw.domain.ADSDomainHandler;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.onpremise.delegation.TechnicianHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.clientSync.ClientSyncManager;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.DataStoreType;
import com.calvodex.rmp.constants.RMPCommonFlags;
import com.calvodex.rmp.dashboard.GetDomainDetails;
import com.calvodex.rmp.domaincontroller.DCUtil;
import com.calvodex.rmp.es.ESConstants;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.es.cluster.ESClusterDetails;
import com.calvodex.rmp.licensing.EditionType;
import com.calvodex.rmp.licensing.Environment;
import com.calvodex.rmp.licensing.LicenseUtil;
import com.calvodex.rmp.respository.onpremises.OnPremStorageUtil;
import com.calvodex.rmp.settings.ConfigureBackupSettings;
import com.calvodex.rmp.settings.DomainSettings;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.winutil.WindowsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ADSDomainHandler, so helpers such as updateDomainDetails, getDomainConfigurationList and
 * getDomainIDList, and the table-name fields used in getDCList, are available here without being
 * declared.
 */
public class RMPDomainHandler extends ADSDomainHandler{

	/**
	 * Onboards a newly added domain. The order matters: addDomainDetailstoRMP looks up the
	 * DOMAIN_ID that ADSDomainHandler.addDomainDetails has just stored, and every later step works
	 * on that id. Any failure is logged and swallowed. Steps already done stay in place, and the
	 * caller sees no exception.
	 */
	public void addDetails(Properties prop) throws Exception {
		try {
			// Outside ADMP/ADAP integration a newly added domain is not made default here;
			// integrated installs keep whatever IS_DEFAULT_DOMAIN the caller passed.
			if (!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
				prop.setProperty("IS_DEFAULT_DOMAIN", "false");
			}
			// DOMAIN_NAME is the lowercased DNS name, so "Corp.Example.com" becomes
			// "corp.example.com", and later lookups by name use that form. This throws if
			// DOMAIN_DNS_NAME is absent.
			prop.setProperty("DOMAIN_NAME", prop.getProperty("DOMAIN_DNS_NAME").toLowerCase());
			prop.setProperty("IS_AUTO_DC_SWITCHING", "true");
			ADSDomainHandler.addDomainDetails(prop);
			final Long domainId = addDomainDetailstoRMP(prop);
			// Each domain gets its own recent-operation store, whose id is the type's base id plus
			// the domain id.
			final Integer storeId = DataStoreType.RecentOperationInfo.id + domainId.intValue();
			ClientSyncManager.createStore(storeId, DataStoreType.RecentOperationInfo.defaultSize);
			// Both initial operations are recorded as pending before the background thread starts,
			// so the thread's later updates to completed find existing entries.
			RMPCommonUtil.addCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value);
			RMPCommonUtil.addCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value);
			// The details are re-read from the stored rows so the values passed on include
			// DOMAIN_ID, IS_BACKUP_CONFIGURED and the configured values, not only the input
			// properties.
			final Properties domainDetails = getDomainDetailsById(domainId);
			// Domain info is pushed to clients only for discovered domains
			if (DomainSettings.isDomainDiscovered()) {
				JSONArray domainInfo = getDiffDomainInfo(domainDetails);
				// The first element of the domain info array serves as the record key for the
				// client update.
				ClientSyncManager.update("0", DataStoreType.DomainInfo.id, domainInfo.getLong(0), domainInfo);
			}
			if (!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
                // OU discovery and object counting run off the caller's thread. getInitialOUList
                // logs its own failures, so InitialOUSync is marked completed even when OU
                // fetching failed.
                Thread thread = new Thread() {
                    public void run() {
                        Properties dnsDetails = getDNSDetails(domainId);
                        getInitialOUList(domainId, domainDetails, dnsDetails);
                        RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialOUSync.value, RMPCommonFlags.OperationCompleted.value);
                        ADObjectsUtil.setObjectsCount(domainDetails, dnsDetails, domainId);
                        RMPCommonUtil.updateCommonOperationsInfo(domainId, RMPCommonFlags.InitialObjectCount.value, RMPCommonFlags.OperationCompleted.value);
                    }
                };
                thread.start();
            }
			// Runs on the caller's thread while the discovery thread may still be working; in
			// standalone mode this can block until Elasticsearch is up.
			addDefaultBackupSettings(domainId);
			if (!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
				// Technician sync objects are added before technicians are refreshed and domain
				// controllers are synced for this domain.
				RMPTechnicianHandler.addTechnicianSyncObjects(domainId);
	    		RMPTechnicianHandler.refreshTechnicians(domainDetails);
	    		DCUtil.syncAndUpdateDomainControllers(domainDetails);
			}	
		} catch (Exception e) {
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Refreshes the supplied details from the directory through DomainNativeImpl and saves them
	 * with updateDomainDetails. It then fills in forest DNS zone data if backup is not yet
	 * configured. The returned status comes only from the save, because the forest step logs its
	 * own failures.
	 */
	public static boolean updateDomain(Properties domainDetails) throws Exception {
        boolean status = true;
        DomainNativeImpl domainImpl = new DomainNativeImpl();
        domainDetails = domainImpl.getDomainDetails(domainDetails);
        status = updateDomainDetails(domainDetails);
        checkAndUpdateForestDnsZone(domainDetails);
        return status;
    }
    
    /**
     * Skips the forest DNS zone update when IS_BACKUP_CONFIGURED is anything other than "false".
     * If no product row exists for the name, getDomainDetailsByName returns null and the resulting
     * exception is logged.
     */
    public static void checkAndUpdateForestDnsZone(Properties domainDetails) {
    	try {
    		String domainName = (String)domainDetails.get("DOMAIN_NAME");
        	Properties domainDetails2 = RMPDomainHandler.getDomainDetailsByName(domainName);
        	if(domainDetails2.getProperty("IS_BACKUP_CONFIGURED").equals("false")) {
        		updateForestDnsZone(domainDetails);
        	}
    		
    	}
    	catch (Exception e) {
    		Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
    	}
    	
    }
    
    /**
     * Copies the freshly read FOREST_DNS_ZONES value into stored rows that still lack it. First
     * comes the forest row of this domain's forest, then this domain's dnsZone and dnsNode sync
     * objects that have an empty BASE_DN. Nothing happens if the domain name has no
     * ADSDomainConfiguration row.
     */
    public static void updateForestDnsZone(Properties domainDetails) {
    	try {
    		String domainName = (String)domainDetails.get("DOMAIN_NAME");
        	SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getPersistence().get(query);
            if ( !obj.isEmpty() ) {
            	Row domain = obj.getFirstRow("ADSDomainConfiguration");
            	// FOREST_ID leads to the forest row, and DOMAIN_ID scopes the sync objects updated
            	// further down.
            	Long forestId = (Long) domain.get("FOREST_ID");
            	Long domainId = (Long) domain.get("DOMAIN_ID");
            	SelectQueryImpl query2 = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
                query2.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria2 = new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_ID"), forestId, 0);
                // Only a forest row whose FOREST_DNS_ZONES matches an empty value is selected, so
                // a stored value is left as it is.
                criteria2 = criteria2.and(new Criteria(Column.getColumn("ADSForestConfiguration", "FOREST_DNS_ZONES"), "", 0));
                query2.setCriteria(criteria2);
                DataObject obj2 = CommonUtil.getPersistence().get(query2);
                if ( !obj2.isEmpty() ) {
                	Row forest = obj2.getFirstRow("ADSForestConfiguration");
                	forest.set("FOREST_DNS_ZONES", (String)domainDetails.get("FOREST_DNS_ZONES"));
                	obj2.updateRow(forest);
                	CommonUtil.getPersistence().update(obj2);
                }
                
               // Both DNS object types get the same base DN, the forest DNS zones partition.
               ArrayList<String> dnsNames = new ArrayList<>();
               dnsNames.add("dnsZone");
               dnsNames.add("dnsNode");
               SelectQueryImpl query3 = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
               query3.addSelectColumn(Column.getColumn(null, "*"));
               Criteria criteria3 = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0);
               criteria3 = criteria3.and(new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0));
               criteria3 = criteria3.and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), dnsNames.toArray(), 8));
               criteria3 = criteria3.and(new Criteria(Column.getColumn("ADSADSyncObjects", "BASE_DN"), "", 0));
               query3.setCriteria(criteria3);
               DataObject obj3 = CommonUtil.getPersistence().get(query3);
               Iterator iterator = obj3.getRows("ADSADSyncObjects");
               while (iterator.hasNext()) {
                   Row row4 = (Row)iterator.next();
                   row4.set("BASE_DN", (String)domainDetails.get("FOREST_DNS_ZONES"));
                   obj3.updateRow(row4);
                 }
               // The update is issued even when no sync object rows matched.
               CommonUtil.getPersistence().update(obj3);
            }
    	}
    	catch(Exception e) {
    		Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
    	}
    	
    }
    
    /**
     * Fetches OUs from up to three partitions: the default naming context, the DomainDnsZones
     * partition and, when it applies, the ForestDnsZones partition. It then refreshes the
     * selected-OU count. Failures are logged and not rethrown.
     */
    public static void getInitialOUList(Long domainId, Properties domainDetails, Properties dnsDetails) {
        try {
            ADObjectsUtil.getOUList(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), domainId);
            ADObjectsUtil.getOUList(domainDetails, dnsDetails.getProperty("DOMAIN_DNS_ZONES"), domainId);
            // The forest partition is read only when its DN ends with this domain's naming
            // context. For example, "DC=ForestDnsZones,DC=corp,DC=example" ends with
            // "DC=corp,DC=example", so the root domain reads it. For "DC=child,DC=corp,DC=example"
            // the test fails, so that child domain skips it.
            if (dnsDetails.containsKey("FOREST_DNS_ZONES") && dnsDetails.getProperty("FOREST_DNS_ZONES").endsWith(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"))) {
                ADObjectsUtil.getOUList(domainDetails, dnsDetails.getProperty("FOREST_DNS_ZONES"), domainId);
            }
            ADObjectsUtil.updateSelectedOUCount(domainId);
        }
        catch (Exception e) {
            LogWriter.dashboard.log(Level.SEVERE, "getouList for DNS Partitions failed due to {0}", e);
        }
    }

    /**
     * Creates the RMPDomainConfiguration row keyed by the DOMAIN_ID already stored in
     * ADSDomainConfiguration under the same DOMAIN_NAME, so the base row must exist first. Returns
     * that id.
     */
    public static long addDomainDetailstoRMP(Properties prop) throws Exception {
        DataObject rmpObject = CommonUtil.getPersistence().constructDataObject();
        SelectQueryImpl adsQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
        adsQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), prop.get("DOMAIN_NAME"), 0);
        adsQuery.setCriteria(criteria);
        DataObject adsObject = CommonUtil.getPersistence().get(adsQuery);
        Row domainRow = adsObject.getFirstRow("ADSDomainConfiguration");
        Row row = new Row("RMPDomainConfiguration");
        row.set("DOMAIN_ID", (Long) domainRow.get("DOMAIN_ID"));
        row.set("DOMAIN_NAME", prop.get("DOMAIN_NAME"));
        if (prop.getProperty("IS_AUTO_DC_SWITCHING") != null) {
            // IS_AUTO_DC_SWITCHING is copied only when supplied; otherwise the column keeps its
            // table default.
            row.set("IS_AUTO_DC_SWITCHING", prop.get("IS_AUTO_DC_SWITCHING"));
        }
        // ADMIN_STATUS is changed on the fetched base row in memory but written back only in
        // integrated mode below; standalone installs leave the stored value as it was.
        domainRow.set("ADMIN_STATUS", new Integer(0));
        rmpObject.addRow(row);
        if (!rmpObject.isEmpty()) {
            CommonUtil.getPersistence().add(rmpObject);
        }
        if (GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) {
            adsObject.updateRow(domainRow);
            CommonUtil.getPersistence().update(adsObject);
        }
        return (long) domainRow.get("DOMAIN_ID");
    }
	
	/**
	 * Converts domain properties into the array format that addDetails pushes to clients.
	 */
	public static JSONArray getDiffDomainInfo(Properties domainDetails) {
		JSONArray data = DomainSettings.getDomainDetailsFromProperties(domainDetails);
		return data;
	}
	
	/**
	 * Returns null when no product row exists for the id or when any error occurs, so callers must
	 * handle null. The result merges the configured values from GetDomainDetails with DOMAIN_ID,
	 * IS_BACKUP_CONFIGURED and TIME_ZONE_OFFSET, which is blank when unset. It reads through
	 * getPersistence, unlike getDomainDetailsByName, which uses cached persistence.
	 */
	public static Properties getDomainDetailsById(Long domainId) {
		Properties domainDetails = null;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, 0);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if ( !obj.isEmpty() ) {
				Row domain = obj.getFirstRow("RMPDomainConfiguration");
				domainDetails = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
				domainDetails.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
				domainDetails.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
				domainDetails.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
			}
		}
		catch (Exception e) {
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
		}
		return domainDetails;
	}

	public static JSONObject getdomainNameByDNname( JSONObject domainDetails)
	{
		String userName= "";
		String userDNName = (String) domainDetails.get("USER_DISTINGUISHED_NAME");
		String userDomain = (String) domainDetails.get("DOMAIN_NAME");
		if(userDNName!=null) {
			// The "@" form is checked first, so a value containing both separators is split at its
			// first "@".
			if (userDNName.contains("@")) {
				int pos = userDNName.indexOf('@');
				userName = userDNName.substring(0, pos);
				userDomain= userDNName.substring(pos + 1, userDNName.length());
				domainDetails.put("USER_NAME", userName);
			}
			else if (userDNName.contains("\\")) {
				int pos = userDNName.indexOf('\\');
				userDomain = userDNName.substring(0, pos);
				userName = userDNName.substring(pos + 1, userDNName.length());
				userDNName = userDomain+"\\"+userName;
				domainDetails.put("USER_NAME", userName);
			}
			else
				domainDetails.put("USER_NAME", userDNName);
		}
		domainDetails.put("USER_DOMAIN_NAME", userDomain);
		return domainDetails;	
	}
	
	/**
	 * Same parsing as getdomainNameByDNname, but it reads POPUPDN_NAME and writes the user part to
	 * POPUP_NAME. It also overwrites USER_DOMAIN_NAME, so calling both methods on one object
	 * leaves the popup's domain there.
	 */
	public static JSONObject getPopupDomainNameByDNname( JSONObject domainDetails)
	{
		String userName= "";
		String userDNName = (String) domainDetails.get("POPUPDN_NAME");
		String userDomain = (String) domainDetails.get("DOMAIN_NAME");
		if(userDNName!=null) {
			if (userDNName.contains("@")) {
				int pos = userDNName.indexOf('@');
				userName = userDNName.substring(0, pos);
				userDomain= userDNName.substring(pos + 1, userDNName.length());
				domainDetails.put("POPUP_NAME", userName);
			}
			else if (userDNName.contains("\\")) {
				int pos = userDNName.indexOf('\\');
				userDomain = userDNName.substring(0, pos);
				userName = userDNName.substring(pos + 1, userDNName.length());
				userDNName = userDomain+"\\"+userName;
				domainDetails.put("POPUP_NAME", userName);
			}
			else
				domainDetails.put("POPUP_NAME", userDNName);
		}
		domainDetails.put("USER_DOMAIN_NAME", userDomain);
		return domainDetails;	
	}
	
	/**
	 * Reads through cached persistence and returns false when the row is missing or the read
	 * fails.
	 */
	public static boolean isAutoSwitchEnabled(Long domainId) {
		boolean isAutoSwitchEnabled = false;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, 0);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getCachedPersistence().get(query);
			if (!obj.isEmpty()) {
				Row domain = obj.getFirstRow("RMPDomainConfiguration");
				// The cast expects a Boolean in the column; a null value makes the unboxing throw,
				// which is logged and gives false.
				isAutoSwitchEnabled = (boolean) domain.get("IS_AUTO_DC_SWITCHING");
			}
		} catch (Exception e) {
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
		}
		return isAutoSwitchEnabled;
	}
	
	/**
	 * Writes directly with an update query, so nothing changes when no row exists for the id;
	 * errors are logged.
	 */
	public static void updateAutoSwitchDC(Long domainId, boolean isAutoSwitchEnabled) {
        try {
            UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(criteria);
            query.setUpdateColumn("IS_AUTO_DC_SWITCHING", isAutoSwitchEnabled);
            CommonUtil.getPersistence().update(query);
        }
        catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
	
	/**
	 * With a null login id, no delegation filter is applied.
	 */
	public static JSONArray getDcStatus() {
		return getDcStatus(null);
	}
	
    /**
     * Returns one entry per domain controller as [domainId, dcName, isActive], ordered by domain
     * id and then priority. A DC counts as active when MESSAGE is null or exactly "success"; any
     * other message marks it inactive. Delegation filtering applies only in integrated mode with a
     * login id.
     */
    public static JSONArray getDcStatus(Long sessionLoginId) {
        JSONArray jsonArr = new JSONArray();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDCConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addSortColumn(new SortColumn("ADSDCConfiguration", "DOMAIN_ID", true));
            query.addSortColumn(new SortColumn("ADSDCConfiguration", "PRIORITY_ID", true));
            if (GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) {
            	if (sessionLoginId != null) {
            		// If getDelegatedDomainID returns null, toArray throws before the query runs;
            		// the exception is logged and an empty array is returned.
            		ArrayList domainIds = RMPDomainHandler.getDelegatedDomainID(sessionLoginId);
                    Criteria crit = new Criteria(Column.getColumn("ADSDCConfiguration", "DOMAIN_ID"), domainIds.toArray(), 8);
                    query.setCriteria(crit);
            	}
            }
            DataObject obj = CommonUtil.getPersistence().get(query);
            Iterator iterator = obj.getRows("ADSDCConfiguration");
            int count = 0;
            while (iterator.hasNext()) {
                RowHelper domain = new RowHelper((Row) iterator.next());
                Long domainId = domain.getLong("DOMAIN_ID");
                String dcName = domain.getString("DOMAIN_CONTROLLER_NAME");
                String message = domain.getString("MESSAGE");
                boolean isActive = true;
                if (message != null && !message.equals("success")) {
                    isActive = false;
                }
                else {
                    isActive = true;
                }
                JSONArray data = new JSONArray();
                data.put(0, domainId);
                data.put(1, dcName);
                data.put(2, isActive);
                jsonArr.put(count, data);
                ++count;
            }
        }
        catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return jsonArr;
    }
	
	/**
	 * Returns the COOKIE_DC_NAME of the first sync result for this base DN and object type. It
	 * returns an empty string when none is recorded or the read fails.
	 */
	public static String getADSyncDc(String baseDn, String objType) {
		String dcName = "";
		try { 
			Criteria crit = new Criteria(Column.getColumn("ADSADSyncResults", "BASE_DN"), baseDn, 0);
			crit = crit.and(new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"), objType, 0));
			DataObject obj = CommonUtil.getPersistence().get("ADSADSyncResults", crit);
			if(!obj.isEmpty()) {
				Row row = obj.getFirstRow("ADSADSyncResults");
				if (row.get("COOKIE_DC_NAME") != null) {
					dcName = (String) row.get("COOKIE_DC_NAME");
				}
			}
		} catch (Exception e) {
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null,e);
		}
		return dcName;
	}
	
	/**
	 * Moves the DC that last synced this domain's OUs to the front of the controller list and
	 * saves the list. For example, dc1, dc2, dc3 with last sync DC "DC2" becomes DC2, dc1, dc3.
	 * The comparison ignores case, so dc2 is not kept twice. Nothing changes if no sync DC is
	 * recorded.
	 */
	public static void prioritizeLastSyncDc(Long domainId) {
		try {
			String dcName = "";
			Properties domainSettings = getDomainDetailsById(domainId);
			// Only the OU sync of the default naming context is used to pick the DC.
			dcName = getADSyncDc((String) domainSettings.get("DEFAULT_NAMING_CONTEXT"), "organizationalunit");
			if(dcName.length() > 0) {
				List newDcList = new ArrayList();
				newDcList.add(dcName);
				List<String> dcList = ADSDomainHandler.getDomainConfigurationList(domainSettings.getProperty("DOMAIN_NAME"));
				for (int i = 0; i < dcList.size(); i++) {
                     if (!dcList.get(i).equalsIgnoreCase(dcName)) {
                        newDcList.add(dcList.get(i));
                    }
                }
				domainSettings.put("DOMAIN_CONTROLLER_LIST", newDcList);
				// updateDomain re-reads the domain through DomainNativeImpl before saving, so the
				// directory must be reachable for the reorder to be stored.
				updateDomain(domainSettings);
			}
		}
		catch (Exception e) {
			
			// When the save fails with a message carrying this marker, every DC of the domain is
			// recorded with that error message instead.
			if(e.getMessage() != null && e.getMessage().contains("servers_not_opertional")) {
				RMPDomainHandler.updateFailedDcStatus(domainId, e.getMessage());
			}
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null,e);
		}
	}
	
	/**
	 * Rewrites the controller list in its current order with priorities 1, 2, 3 and so on, and
	 * stamps every DC with errMsg. getDcStatus then reports each one as inactive unless the
	 * message is "success". The list is saved through updateDomainDetails without refreshing from
	 * the directory.
	 */
	public static void updateFailedDcStatus(Long domainId, String errMsg) {
		try {
			Properties domainSettings = getDomainDetailsById(domainId);
			List newDcList = new ArrayList();
			String domainName  = (String) domainSettings.get("DOMAIN_NAME");
			List<String> dcList = ADSDomainHandler.getDomainConfigurationList(domainSettings.getProperty("DOMAIN_NAME"));
			int priorityId = 1;
			// Priority follows the position in the current list, starting at 1.
			for (int i = 0; i < dcList.size(); i++) {
                String domainControllerName = dcList.get(i);
                Properties props = new Properties();
                props.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
                props.put("DOMAIN_NAME", domainName);
                props.put("PRIORITY_ID", new Long(priorityId));
                props.put("MESSAGE", errMsg);
                priorityId++;
                newDcList.add(props);
            }
			domainSettings.put("DOMAIN_CONTROLLER_LIST", newDcList);
			ADSDomainHandler.updateDomainDetails(domainSettings);
		}
		catch (Exception e) {
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.WARNING, null,e);
		}
	}

	/**
	 * Same result shape as getDomainDetailsById, but it matches by DOMAIN_NAME and reads through
	 * cached persistence. Returns null when no row is found.
	 */
	public static Properties getDomainDetailsByName(String domainName) {
		Properties domainDetails = null;
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainName, 0, false);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getCachedPersistence().get(query);
			if (!obj.isEmpty()) {
				Row domain = obj.getFirstRow("RMPDomainConfiguration");
				domainDetails = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
				domainDetails.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
				domainDetails.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
				domainDetails.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
			}
		} catch (Exception e) {
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
		}
		return domainDetails;
	}
	
	/**
	 * Returns every configured domain, with no delegation filter.
	 */
	public static ArrayList<Properties> getRMPDomainDetails() {
		return getRMPDomainDetails(null);
	}
	
	/**
	 * Lists product domains in DOMAIN_ID order, with a domain whose IS_DEFAULT_DOMAIN is true
	 * moved to the front. In integrated mode with a login id, the list is filtered by the
	 * delegated domain names. If any entry lacks IS_DEFAULT_DOMAIN, the loop stops, the error is
	 * logged and the entries gathered so far are returned.
	 */
	public static ArrayList<Properties> getRMPDomainDetails(Long sessionLoginId) {
		ArrayList<Properties> domainDetails = new ArrayList<Properties>();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn("RMPDomainConfiguration", "DOMAIN_ID", true));
			if (GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) {
                if (sessionLoginId != null) {
                    ArrayList domainList = RMPDomainHandler.getAddonDelegatedDomainName(sessionLoginId);
                    Criteria crit = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_NAME"), domainList.toArray(), 8);
                    query.setCriteria(crit);
                }
			}
			DataObject obj = CommonUtil.getCachedPersistence().get(query);
			Iterator domains = obj.getRows("RMPDomainConfiguration");
			while (domains.hasNext()) {
				Row domain = (Row) domains.next();
				Properties prop = GetDomainDetails.getConfiguredValues(domain.get("DOMAIN_ID").toString());
				prop.setProperty("DOMAIN_ID", domain.get("DOMAIN_ID").toString());
				prop.setProperty("IS_BACKUP_CONFIGURED", domain.get("IS_BACKUP_CONFIGURED").toString());
				prop.setProperty("TIME_ZONE_OFFSET", domain.get("TIME_ZONE_OFFSET") != null ? domain.get("TIME_ZONE_OFFSET").toString() : "");
				// Inserting at index 0 puts the default first; if several rows are marked default,
				// the last one read ends up first.
				if(Boolean.parseBoolean(prop.get("IS_DEFAULT_DOMAIN").toString()))
					domainDetails.add(0,prop);
				else
					domainDetails.add(prop);
			}
			// In integrated mode, either of two license states limits the result to the first
			// domain, which is the default when one exists. One is a free edition on its last day;
			// the other is a subscription count of one. With an empty list, get(0) throws, and the
			// empty list is returned after logging.
			if ((GeneralUtil.isRMPIntegratedToADMP() || GeneralUtil.isRMPIntegratedToADAP()) && ((LicenseUtil.getSubscriptionType() == EditionType.Free.ordinal() && LicenseUtil.getDaysToExpire() == 1L) || LicenseUtil.licenseSubscriptionCount(Environment.admp_rmp) == 1)) {
                ArrayList defaultDomainDetails = new ArrayList();
                defaultDomainDetails.add(domainDetails.get(0));
                return defaultDomainDetails;
            }
		} catch (Exception e) {
			Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
		}
		return domainDetails;
	}
	
	/**
	 * Inserts the initial RMPBackupSettings row for a new domain: nothing selected, no schedules,
	 * not paused, and disabled-object tracking on. Both repositories point at the local node's
	 * repository and its first data path. Exceptions propagate to the caller.
	 */
	public static void addDefaultBackupSettings(Long domainId) throws Exception {
		if(!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
			// Standalone installs block here until Elasticsearch has started, because the
			// repository lookups below depend on it.
			ESUtil.waitForElasticsearchToGetStarted();
		}
		DataObject object = CommonUtil.getPersistence().constructDataObject();
		Row row = new Row("RMPBackupSettings");
		row.set("DOMAIN_ID",domainId);     
		row.set("BACKUP_FREQUENCY",new Integer(3));          
		row.set("FULL_BACKUP_FREQUENCY",new Integer(3));        
		row.set("SELECTED_OU_COUNT",new Integer(0));  
		row.set("ATTRIBUTES","");  
		row.set("OBJECT_TYPES",  new Integer(0));           
		row.set("TIMES","");         
		row.set("WEEKLY_MASK",new Integer(0));         
		row.set("FULL_TIMES","");      
		row.set("FULL_MASK",new Integer(0));      
		row.set("IS_PAUSED",new Boolean(false));               
		row.set("REPLICATE",new Boolean(false));         
		row.set("TRACK_DISABLED",new Boolean(true));
		row.set("EXCLUDE_CHILD",new Boolean(false));
		row.set("CHANGE_IN_OU_SELECTION",new Boolean(false));
		row.set("ENABLE_PAEXEC",new Boolean(false));
		row.set("INIT_INTERRUPT_BACKUP",new Boolean(false));
		// The repository is looked up for the local node, and its REPOSITORY_ID becomes the backup
		// repository.
		Long backupRepoId = ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID");
		row.set("REPOSITORY_ID",  backupRepoId);
		// The archive repository comes from the first data path entry of the backup repository; an
		// empty path list makes this throw.
		JSONObject dataPaths = (OnPremStorageUtil.getDataPathsDetails(backupRepoId)).getJSONObject(0);
		row.set("ARCHIVE_REPOSITORY_ID",  dataPaths.get("REPOSITORY_ID"));
		if (!GeneralUtil.isRMPIntegratedToADMP() && !GeneralUtil.isRMPIntegratedToADAP()) {
			// Standalone only: ties the routing allocation template to this domain and the local
			// repository.
			ConfigureBackupSettings.updateRoutingAllocationTemplate(domainId, ESClusterDetails.getESRepositories(ESConstants.LOCALHOST_NODE_NAME, false).getLong("REPOSITORY_ID"));
		}
		object.addRow(row);
		if(!object.isEmpty()) {
			CommonUtil.getPersistence().add(object);
		}
	}
	
    /**
     * Stores the DC's time zone offset as text. Domains that need authentication ask the DC
     * through WindowsUtil; others use ADSNativeHandler's time zone, turned into a string by
     * concatenation. Errors, including a null details object, are logged and leave the stored
     * value unchanged.
     */
    public static void setDCTimeZoneOffset(Long domainId) {
        try {
            Properties domainDetails = getDomainDetailsById(domainId);
            String currentTimeZone;
            if (domainDetails.getProperty("IS_AUTHENTICATION_REQUIRED").equals("true")) {
                currentTimeZone = WindowsUtil.getDCTimeZoneOffset(domainDetails);
            }
            else {
                currentTimeZone = ADSNativeHandler.getTimezone() + "";
            }
            UpdateQuery query = new UpdateQueryImpl("RMPDomainConfiguration");
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(criteria);
            query.setUpdateColumn("TIME_ZONE_OFFSET", (Object) currentTimeZone.toString());
            CommonUtil.getPersistence().update(query);
        }
        catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
    }
	
	/**
	 * Returns the stored offset as text, or an empty string when the row is missing, the column is
	 * null or the read fails.
	 */
	public static String getDCTimeZoneOffset(Long domainId) {
		String result = "";
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RMPDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPDomainConfiguration", "DOMAIN_ID"), domainId, 0);
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if (!obj.isEmpty()) {
                Row domain = obj.getFirstRow("RMPDomainConfiguration");
                try {
                	result = domain.get("TIME_ZONE_OFFSET").toString();
                }catch (NullPointerException e) { }
            }
        }
        catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }
        return result;
    }
	
	/**
	 * Maps a flat name to the stored DOMAIN_NAME. The match tries the name as given, lowercased
	 * and uppercased. So "Corp" finds rows stored as "Corp", "corp" or "CORP", but not "cOrP".
	 * Returns an empty string when nothing matches, which callers use to fall back to the input.
	 */
	public static String getDomainNameFromFlatName(String flatName)  {
		String domainName ="";
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName, 0);
            criteria = criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName.toLowerCase(), 0));
            criteria = criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), flatName.toUpperCase(), 0));
            query.setCriteria(criteria);
			DataObject obj = CommonUtil.getCachedPersistence().get(query);
			if(!obj.isEmpty()){
				Row domain = obj.getFirstRow("ADSDomainConfiguration");
				domainName = domain.get("DOMAIN_NAME").toString();
			}
		}
		catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }	
		return domainName;
	}	
	
    /**
     * Reverse lookup: finds the domain by DOMAIN_NAME using the same three case forms and returns
     * its flat name lowercased, or an empty string.
     */
    public static String getDomainFlatName(String domainName)  {
        String domainFlatName ="";
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, 0);
            criteria = criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName.toLowerCase(), 0));
            criteria = criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName.toUpperCase(), 0));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if(!obj.isEmpty()){
                Row domain = obj.getFirstRow("ADSDomainConfiguration");
                domainFlatName = domain.get("DOMAIN_FLAT_NAME").toString().toLowerCase();
            }
        }
        catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }   
        return domainFlatName;
    }    

	/**
	 * Collects DN strings for a domain's DNS application partitions from the ADS domain and forest
	 * records. FOREST_DNS_ZONES is added only when the forest record holds a non-empty value. A
	 * missing domain or forest record is logged, and whatever was collected is returned.
	 */
	public static Properties getDNSDetails(long domainId) {
		Properties dnsDetails = new Properties();
		try {
			JSONObject adsDomainDetails= 	ADSDomainHandler.getDomainDetailsFromID(domainId);
			Long forestId = adsDomainDetails.getLong("FOREST_ID");
			JSONObject adsForestDetails= ADSDomainHandler.getForestDetailsFromID(forestId.toString());
			String domainDnsZonesContext = adsDomainDetails.get("DOMAIN_DNS_ZONES").toString();
			if(!(domainDnsZonesContext.toLowerCase().contains("DC=")))
			{
				// When set here, the domain partition DN is built from the default naming context,
				// for example "DC=DomainDnsZones,DC=corp,DC=example".
				domainDnsZonesContext = "DC=DomainDnsZones,"+adsDomainDetails.get("DEFAULT_NAMING_CONTEXT").toString();
				dnsDetails.put("DOMAIN_DNS_ZONES",domainDnsZonesContext);
			}
			if(adsForestDetails.has("FOREST_DNS_ZONES")) {
				String forestNamingContext = adsForestDetails.get("FOREST_DNS_ZONES").toString();
				if(!forestNamingContext.isEmpty())
				dnsDetails.put("FOREST_DNS_ZONES",forestNamingContext);
			}
		}
		catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }	
		return dnsDetails;
	}
	
    /**
     * Returns a domain's controller names ordered by PRIORITY_ID. The input may be the DNS name,
     * the flat name or the DOMAIN_NAME. The chained criteria combine these alternatives with a
     * condition on the DC row's MESSAGE column. Returns an empty list on error.
     */
    public static List<String> getDCList(String domainName) {
    	List<String>  dcList = new ArrayList<>();
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, 0, false);
            criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, 0, false);
            criteria = criteria.or(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, 0, false);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSDCConfiguration", "MESSAGE"), "server_not_opertional", 13, false));
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
    		Column domainCols = Column.getColumn("ADSDomainConfiguration", "*");
    		Column dcCols = Column.getColumn("ADSDCConfiguration", "*");
    		ArrayList colList = new ArrayList();
    		colList.add(domainCols);
    		colList.add(dcCols);
    		query.addSelectColumns(colList);
    		query.setCriteria(criteria);
    		query.addJoin(new Join(tableName, tableDCName, new String[] { "DOMAIN_ID" }, new String[] { "DOMAIN_ID" }, 1));
    		SortColumn sortCol = new SortColumn(Column.getColumn(tableDCName, "PRIORITY_ID"), true);
    		query.addSortColumn(sortCol);
    		DataObject dataObject = CommonUtil.getPersistence().get(query);
    		Iterator iterator = dataObject.getRows(tableDCName);
    		while(iterator.hasNext()) {
    			Row row = (Row)iterator.next();
    			dcList.add((String)row.get("DOMAIN_CONTROLLER_NAME"));
    		} 
    	} catch(Exception e) {
    		Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
    	}
    	return dcList;
    }
		
	/**
	 * Lists every DOMAIN_NAME in ADSDomainConfiguration, read without the cache; getDomainNames
	 * does the same through cached persistence.
	 */
	public static List<String> getDomains(){
		List<String> domainList = new ArrayList<>();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			DataObject obj = CommonUtil.getPersistence().get(query);
			Iterator iterator        = obj.getRows("ADSDomainConfiguration");
            while (iterator.hasNext()) {
                Row domain = (Row)iterator.next();
				domainList.add((String) domain.get("DOMAIN_NAME"));
			}
		}
		catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }	
		return domainList;
	}
	
	/**
	 * Cached variant of getDomains, also used for the all-domains delegation case.
	 */
	public static List<String> getDomainNames(){
		List<String> domainList = new ArrayList<>();
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			DataObject obj = CommonUtil.getCachedPersistence().get(query);
			Iterator iterator        = obj.getRows("ADSDomainConfiguration");
            while (iterator.hasNext()) {
                Row domain = (Row)iterator.next();
				domainList.add((String) domain.get("DOMAIN_NAME"));
			}
		}
		catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }	
		return domainList;
	}
	
	/**
	 * Marks one domain as default and clears the flag on the others. The refreshCache flags are
	 * passed to getPersistence for both writes. On any failure it prints the stack trace and
	 * returns false. If the first write succeeds and the clearing step fails, that step only
	 * prints its error and true is still returned.
	 */
	public static boolean setDefaultDomain(String domainName, boolean... refreshCache) throws Exception{
		 
		try {
			if(GeneralUtil.isRMPIntegratedToADMP())
			{
				String domainfqdn = RMPDomainHandler.getDomainNameFromFlatName(domainName);				
				// An empty lookup result keeps the name as given.
				domainName =domainfqdn.isEmpty()?domainName: domainfqdn;
			}
			String tableName = "ADSDomainConfiguration";
			  Column col = Column.getColumn(tableName, "DOMAIN_NAME");
			  Criteria criteria = new Criteria(col, domainName, 0);
			  
			  DataObject dataObj = CommonUtil.getPersistence().get(tableName, criteria);
			  Row row = dataObj.getRow(tableName);
			  row.set("IS_DEFAULT_DOMAIN", "true");
			  dataObj.updateRow(row);
			  	  			  
			  CommonUtil.getPersistence(refreshCache).update(dataObj);
			  // Runs only after the target row is saved; the rows it changes come from
			  // getDefaultDomainDO, which takes the target name as a filter.
			  updateOtherDomainDefaultStatus(domainName,"false",refreshCache);
			  return true;
		 }
		 catch (Exception e) {
			   e.printStackTrace();			   
			   return false;
		 }	
	}
	
	/**
	 * Sets IS_DEFAULT_DOMAIN to the given status on each row returned by getDefaultDomainDO. If
	 * that lookup returned null, the resulting exception is only printed.
	 */
	public static void updateOtherDomainDefaultStatus(String domainName, String status, boolean... refreshCache){
		try {						
			DataObject dataObj = getDefaultDomainDO(domainName);	
			 Iterator iterator = dataObj.getRows("ADSDomainConfiguration");
			 while (iterator.hasNext()) {
				  Row row = (Row) iterator.next();
				  row.set("IS_DEFAULT_DOMAIN", status);
				  dataObj.updateRow(row);
			 }
			   CommonUtil.getPersistence(refreshCache).update(dataObj);					  
		}
		catch (Exception e) {					   
			   e.printStackTrace();			   
		}	
	}
	
	/**
	 * Combines a criterion on IS_DEFAULT_DOMAIN matching "true" with a second criterion on
	 * DOMAIN_NAME against domainName. Returns null if the query fails.
	 */
	public static DataObject getDefaultDomainDO(String domainName){
		DataObject dataObj = null; 
		try {
			String tableName = "ADSDomainConfiguration";
			Table table=Table.getTable(tableName);  
			Column col1 = Column.getColumn(tableName, "IS_DEFAULT_DOMAIN");
			Criteria criteria = new Criteria(col1, "true", 0);
			Column domainCol = Column.getColumn(tableName, "DOMAIN_NAME");
			Criteria domainCriteria  = new Criteria(domainCol, domainName, 1);
			Criteria res =  criteria.and(domainCriteria);		
			SelectQueryImpl query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(res);
			dataObj = CommonUtil.getPersistence().get(query);
		}
		catch (Exception e) {					   
			  e.printStackTrace();			   			 
		}	
		return dataObj;
	}
	
	/**
	 * Returns the default domain's name only when at least one AaaLogin row has that DOMAINNAME;
	 * otherwise it returns null. If several rows are flagged default, the last one read is used.
	 * On an error, whatever name was found so far is returned after the trace is printed.
	 */
	public static String getDefaultDomainName(){
		String defaultDomain = null;
		try {
			String tableName = "ADSDomainConfiguration";
			Table table=Table.getTable(tableName);  
			Column col1 = Column.getColumn(tableName, "IS_DEFAULT_DOMAIN");
			Criteria criteria = new Criteria(col1, "true", 0);
			
			SelectQueryImpl query = new SelectQueryImpl(table);
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			 if (!dataObj.isEmpty()) 
			 {
				  Iterator iterator = dataObj.getRows(tableName);
				  while (iterator.hasNext()) {
					  Row row = (Row) iterator.next();
					  defaultDomain = (String) row.get("DOMAIN_NAME");
				  }					  
				 
			}
			 // With no default domain, null is returned without querying logins.
			 if (defaultDomain == null) {
           return defaultDomain;
       }
			 SelectQueryImpl userquery = new SelectQueryImpl(Table.getTable("AaaLogin"));
             userquery.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), (Object) defaultDomain, 0));
             userquery.addSelectColumn(new Column("AaaLogin", "*"));
             DataObject userdataObj = CommonUtil.getPersistence().get(userquery);
             if (!userdataObj.isEmpty()) {
                 return defaultDomain;
             }			 
		}
		catch (Exception e) {					   
			  e.printStackTrace();			   			 
			  return defaultDomain;
		}	
		return null;
	}
	
	/**
	 * Lists the names of domains flagged for LDAP SSL, skipping duplicates, and returns an empty
	 * list on error.
	 */
	public static ArrayList<String> getLDAPSSLEnabledDomainList() {
		ArrayList<String> ldapSSLEnabledDomainList = new ArrayList<>();
		try {
			SelectQuery query = (SelectQuery)new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			query.setCriteria(new Criteria(Column.getColumn("ADSDomainConfiguration", "IS_LDAP_SSL_ENABLED"), (Object)true, 0));
			DataObject obj = CommonUtil.getPersistence().get(query);
			Iterator iterator = obj.getRows("ADSDomainConfiguration");
			while (iterator.hasNext()) {
				Row row = (Row)iterator.next();
				String domainName = (String)row.get("DOMAIN_NAME");
				if (!ldapSSLEnabledDomainList.contains(domainName)) {
					ldapSSLEnabledDomainList.add(domainName);
				}
			} 
		} catch (Exception exception) {
			exception.printStackTrace();
		} 
		return ldapSSLEnabledDomainList;
	}
	
	/**
	 * Treats selectedDomains as the complete set: each domain named in it gets IS_LDAP_SSL_ENABLED
	 * true and every other domain false. So an empty array turns SSL off for all domains, while a
	 * null array changes nothing.
	 */
	public static void updateLDAPSSL(JSONArray selectedDomains) {
		try {
			if (selectedDomains != null) {
				DataObject dataObject =  CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria)null);
				Iterator itr =  dataObject.getRows("ADSDomainConfiguration", (Criteria)null);
				while (itr.hasNext()) {
					Row row = (Row)itr.next();
					String domainName = (String)row.get("DOMAIN_NAME");
					if (JSONUtil.hasObject(selectedDomains, domainName)) {
						row.set("IS_LDAP_SSL_ENABLED", Boolean.valueOf(true));
					} else {
						row.set("IS_LDAP_SSL_ENABLED", Boolean.valueOf(false));
					} 
					dataObject.updateRow(row);
				} 
				CommonUtil.getPersistence().update(dataObject);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	    	
	/**
	 * Resolves the domains delegated to an integrated-mode login into DOMAIN_ID values, using the
	 * lookup reached through Reflector. If the first entry carries an all-domains marker, every
	 * domain is included. Otherwise each flat name is mapped to its DOMAIN_NAME, keeping the name
	 * as given when no mapping exists. Returns null on any failure, including an empty delegation
	 * list, where get(0) throws.
	 */
	public static ArrayList getAddonDelegatedDomainID(Long loginID) {
		try
		{
			ArrayList domainList = (ArrayList) Reflector.domainDelegationMethod.invoke(null, loginID);
			// Either the message key or the display text in the first entry marks all domains.
			boolean isalldomain = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains")
					|| String.valueOf(domainList.get(0)).startsWith("All Domains");
			if (!isalldomain) {
				ArrayList<String> domainFQNList = new ArrayList<>();
				Iterator itr = domainList.iterator();
				while (itr.hasNext()) {
					String domainName = (String) itr.next();
					String domainfqdn = getDomainNameFromFlatName(domainName);
					domainFQNList.add(domainfqdn.isEmpty()? domainName : domainfqdn);
				}
				return RMPDomainHandler.getDomainIDList(domainFQNList);
			} else {			
				ArrayList allDomainList = (ArrayList) RMPDomainHandler.getDomainNames();
				return RMPDomainHandler.getDomainIDList(allDomainList);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;	
	}
	
	/**
	 * Integrated installs hand off to getAddonDelegatedDomainID. Standalone installs read the
	 * technician's domain roles. A single role whose DOMAIN_NAME is the all-domains key means
	 * every domain; otherwise each role's DOMAIN_NAME is used, and roles without one are skipped.
	 * Returns null on error.
	 */
	public static ArrayList getDelegatedDomainID(long userId) {
		try {
			if (GeneralUtil.isRMPIntegratedToADAP() || GeneralUtil.isRMPIntegratedToADMP()) {
				return getAddonDelegatedDomainID(userId);
			}
			ArrayList<String> domainFQNList = new ArrayList<>();
			JSONArray delegatedDomainRoles = TechnicianHandler.getDelegatedDomainRoles(userId);
			if ((delegatedDomainRoles.length() == 1) && delegatedDomainRoles.getJSONObject(0).getString("DOMAIN_NAME").equals("ads.fw.delegation.all_domains")) {
				domainFQNList = (ArrayList<String>) getDomainNames();
			} else {
				for (int i = 0; i < delegatedDomainRoles.length(); i++) {
					JSONObject domainRole = delegatedDomainRoles.getJSONObject(i);
					if(domainRole.has("DOMAIN_NAME"))	
					{
						domainFQNList.add(domainRole.getString("DOMAIN_NAME"));
					}
				}
			}
			return getDomainIDList(domainFQNList);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Like getAddonDelegatedDomainID, but returns the resolved domain names instead of ids. On
	 * failure it prints the trace and returns the names gathered so far, which may be none.
	 */
	public static ArrayList getAddonDelegatedDomainName(long userId) {
		ArrayList<String> domainFQNList = new ArrayList<>();
		try {		
			ArrayList domainList = (ArrayList) Reflector.domainDelegationMethod.invoke(null, userId);
			boolean isdomainlist = String.valueOf(domainList.get(0)).startsWith("adap.common.text.All_Domains")
					|| String.valueOf(domainList.get(0)).startsWith("All Domains");
			if (isdomainlist) {
				domainFQNList = (ArrayList<String>) getDomainNames();
			}
			else {
				Iterator itr = domainList.iterator();
				while (itr.hasNext()) {
					String domainName = (String) itr.next();
					String domainfqdn = getDomainNameFromFlatName(domainName);
					domainFQNList.add(domainfqdn.isEmpty()? domainName : domainfqdn);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return domainFQNList;
	}
	
    /**
     * Maps a DNS name to the DOMAIN_NAME stored in ADSMDomainConfiguration, trying the name as
     * given, lowercased and uppercased. Returns the input unchanged when nothing matches or the
     * lookup fails.
     */
    public static String getDomainFromAddonTables(String fqdn) {
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ADSMDomainConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), fqdn, 0);
            criteria = criteria.or(new  Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), fqdn.toLowerCase(), 0));
            criteria = criteria.or(new  Criteria(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"), fqdn.toUpperCase(), 0));
            query.setCriteria(criteria);
            DataObject obj = CommonUtil.getCachedPersistence().get(query);
            if( !obj.isEmpty() ) {
                Row domain = obj.getFirstRow("ADSMDomainConfiguration");
                fqdn = domain.get("DOMAIN_NAME").toString();
            }
        }
		catch (Exception e) {
            Logger.getLogger(RMPDomainHandler.class.getName()).log(Level.SEVERE, null, e);
        }	
        return fqdn;
    }
    
    // Sets the domain name from the current DNS name and saves the domain details
    public static void updateDomainName(Properties domainDetails) {
    	// Unlike updateDomain, no forest DNS zone fill follows and the save result is discarded.
    	// Any failure, including a missing DOMAIN_DNS_NAME after the refresh, is only printed.
    	try {
    		DomainNativeImpl domainImpl = new DomainNativeImpl();
    		domainDetails = domainImpl.getDomainDetails(domainDetails);
    		domainDetails.put("DOMAIN_NAME",domainDetails.getProperty("DOMAIN_DNS_NAME").toLowerCase());
    		updateDomainDetails(domainDetails);
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }
}

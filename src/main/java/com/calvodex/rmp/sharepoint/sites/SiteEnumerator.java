/*
 * Syncs one SharePoint tenant's site collections and sites from the remote tenant into the
 * RMPSPSites and RMPSPSiteCollections tables. On a run that is not the first, it loads the
 * existing rows into in-memory lists, runs Teams enumeration, then starts two native enumerations
 * (OneDrive and SharePoint) that call back into updateSite for each site found. Each callback
 * revives or updates a matching row, or queues a new one, and takes the matched entry out of the
 * lists. Entries still left after a successful run are marked deleted. New rows are then persisted
 * in batches and handed to the backup automation helpers.
 */
package com.calvodex.rmp.sharepoint.sites;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.automation.AutomationSettingsUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.es.security.ESSecurityUtil;
import com.calvodex.rmp.msteams.beans.manager.TeamsManager;
import com.calvodex.rmp.msteams.teams.TeamsEnumerator;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.Site;
import com.calvodex.rmp.sharepoint.beans.SiteCollection;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.beans.manager.SiteManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteEnumerator implements Runnable {
	/**
	 * Looked up from the account manager in the constructor; its enumeration lock keeps a second
	 * enumeration of the same tenant from running while this one holds it.
	 */
	private SPTenant spTenant;
	private Long spAccountId;
	/**
	 * Connection parameters passed to the native enumeration; startEnumeration fills in any
	 * missing values before the threads start.
	 */
	private JSONObject tenantParams;
	/**
	 * Batch of new site rows not yet persisted; it is written every 5000 new sites in updateSite
	 * and once more in the finally block of doWork.
	 */
	private DataObject newDobj;
	/**
	 * Set only on failure paths in doWork: the no-internet message key, or the message of an
	 * exception caught during or after enumeration.
	 */
	JSONObject connectionStatus;
	/**
	 * sitesCount counts only newly added sites and drives batching; allSitesCount counts every
	 * site reported in this run, new or existing.
	 */
	private int sitesCount = 0;
	private int allSitesCount = 0;
	/**
	 * Existing rows split by SITE_TYPE (0, 1, anything else). updateSite removes each site it
	 * sees, so whatever remains after enumeration is treated as deleted.
	 */
	private List<Site> spSitesInDb = new ArrayList<>();
	private List<Site> odSitesInDb = new ArrayList<>();
	private List<Site> teamsSitesInDb = new ArrayList<>();
	private List<SiteCollection> siteCollectionsInDb = new ArrayList<>();
	/**
	 * Ids of existing site collections; updateSiteCollection removes each id it sees, and the
	 * leftovers are marked deleted.
	 */
	private List<Long> siteCollectionIdsInDb = new ArrayList<>();
	private boolean firstTimeEnumeration;
	/**
	 * Maps each backup automation policy id to the audit id created for it in
	 * intializePolicyVsAudit; passed to the SPBackupUtil calls.
	 */
	HashMap <Long, Long> policyVsAudit = null;
	public SiteEnumerator(Long spAccountId, JSONObject tenantParams, boolean firstTimeEnumeration) {
		this.spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
		this.spAccountId = spAccountId;
		this.tenantParams = tenantParams;
		this.newDobj = new WritableDataObject();
		this.firstTimeEnumeration = firstTimeEnumeration;
		// Runs in the constructor, so the audit entries exist before any site is reported.
		policyVsAudit = intializePolicyVsAudit();
	}

	@Override
	public void run() {
		try {
			// Exceptions are only printed here because a Runnable cannot throw checked exceptions.
			doWork();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doWork() throws Exception {
		// Without a connection it returns before taking the lock, so nothing is persisted or
		// released.
		if (!GeneralUtil.hasInternetConnection()) {
			this.connectionStatus = new JSONObject()
					.put("envErrorMsg","rmp.o365.configuration.no_internet");
					return;
		}
		LogWriter.sharepoint.info("Started enumerating sites for tenant: " + this.spAccountId );
		boolean isSiteEnumerationSuccessful = false;
		try {
			// If the lock is not acquired, no enumeration happens, yet the finally block still
			// persists the (empty) batch, runs the backup calls, re-registers caches and releases
			// the lock.
			if(this.spTenant.acquireSiteEnumerationLock()) {
				this.spTenant.registerSiteEnumerator(this);
				this.fillExistingSiteCollectionsAndSites();
				// Teams enumeration runs and is joined before site enumeration starts, so the
				// TeamsEnumerator.getTeam lookup in updateSite runs only after it has finished.
				startTeamsEnumeration();
				startEnumeration();
				isSiteEnumerationSuccessful = true;
			}
		}
		catch (Exception e) {
			LogWriter.sharepoint.severe("Exception in SiteEnumerator::doWork - " + LogWriter.getStackTrace(e));
			connectionStatus = new JSONObject().put("statusMsg", e.getMessage());
		}
		finally {
			try {
				// Flushes the last partial batch, i.e. the rows left over since the most recent
				// 5000 boundary.
				CommonUtil.getPersistence().add(this.newDobj);
				// Deletions are marked only after a fully successful run. On a partial failure,
				// sites not yet reported would still be in the lists and be wrongly flagged. On a
				// first run the lists are empty anyway.
				if(isSiteEnumerationSuccessful && !firstTimeEnumeration) {
					this.markDeletedSiteCollectionsAndSites();
				}
				SPBackupUtil.addAutomatedBackupJobs(this.newDobj, spAccountId, policyVsAudit);
				SPBackupUtil.runPolicyThroughFilter(spAccountId, policyVsAudit);
			}
			catch (Exception e) {
				LogWriter.sharepoint.severe("Exception in SiteEnumerator::doWork finally - " + LogWriter.getStackTrace(e));
				connectionStatus = new JSONObject().put("statusMsg", e.getMessage());
			}
			// The manager caches are reloaded even when enumeration failed, then the lock is
			// released last.
			SiteManager.registerAllSites();
			SiteManager.registerAllSiteCollections();
			TeamsManager.registerAllTeams();
			this.spTenant.releaseSiteEnumerationLock();
		}
		LogWriter.sharepoint.info("Site Enumeration of " + this.spAccountId + " has finished running and unlocked");
	}

	private void fillExistingSiteCollectionsAndSites() throws Exception {
		// On a first enumeration the tables hold nothing for this tenant, so the lookup lists stay
		// empty and every reported site is added as new.
		if(this.firstTimeEnumeration) return;
		
		Criteria criteria = new Criteria(Column.getColumn("RMPSPSiteCollections", "SP_ACCOUNT_ID"), this.spAccountId, QueryConstants.EQUAL);
		DataObject dObj = this.getSiteCollectionDO(criteria);
		if(!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("RMPSPSiteCollections");
			while(itr.hasNext()) {
				Row stsRow  = (Row) itr.next();
				this.siteCollectionsInDb.add(
						new SiteCollection(
								(Long) stsRow.get("SITE_COLLECTION_ID"),
								(String) stsRow.get("GUID"),
								(Boolean) stsRow.get("IS_DELETED")
								)
						);
				this.siteCollectionIdsInDb.add((Long) stsRow.get("SITE_COLLECTION_ID"));
			}
		}
		criteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), this.spAccountId, QueryConstants.EQUAL);
		dObj = this.getSiteDO(criteria);
		if(!dObj.isEmpty()) {
			Iterator itr = dObj.getRows("RMPSPSites");
			while(itr.hasNext()) {
				Row stsRow  = (Row) itr.next();
				// SITE_TYPE 0 goes to the SharePoint list, 1 to OneDrive, and any other value to
				// Teams, matching the choice in getSite.
				if(((Integer) stsRow.get("SITE_TYPE")).intValue() == 0) {
					spSitesInDb.add(
							new Site(
									(Long) stsRow.get("SITE_ID"),
									(String) stsRow.get("GUID"),
									(String) stsRow.get("PARENT_GUID"),
									(Long) stsRow.get("SITE_COLLECTION_ID"),
									(Boolean) stsRow.get("IS_DELETED"),
									(String) stsRow.get("TITLE"),
									(String) stsRow.get("SITE_URL")
									)
							);
				}
				else if(stsRow.get("SITE_TYPE").equals(1))
				{
					odSitesInDb.add(
							new Site(
									(Long) stsRow.get("SITE_ID"),
									(String) stsRow.get("GUID"),
									(String) stsRow.get("PARENT_GUID"),
									(Long) stsRow.get("SITE_COLLECTION_ID"),
									(Boolean) stsRow.get("IS_DELETED"),
									(String) stsRow.get("TITLE"),
									(String) stsRow.get("SITE_URL")
									)
							);
				}
				else
				{
					teamsSitesInDb.add(
							new Site(
									(Long) stsRow.get("SITE_ID"),
									(String) stsRow.get("GUID"),
									(String) stsRow.get("PARENT_GUID"),
									(Long) stsRow.get("SITE_COLLECTION_ID"),
									(Boolean) stsRow.get("IS_DELETED"),
									(String) stsRow.get("TITLE"),
									(String) stsRow.get("SITE_URL")
									)
							);
				}
			}
		}
		LogWriter.sharepoint.info("SiteEnumerator::fillExistingSiteCollectionsAndSites, Existing Site Collections count = " + this.siteCollectionIdsInDb.size() + ", Existing Sites Count = " + (this.spSitesInDb.size() + this.odSitesInDb.size() + this.teamsSitesInDb.size()));
	}

	/**
	 * Linear search in the list chosen by siteType (0 SharePoint, 1 OneDrive, any other value
	 * Teams). A match needs a case-insensitive GUID and the same collection id, so the GUID "ABC"
	 * in collection 7 matches a stored "abc" in 7 but not in 8.
	 */
	private Site getSite(String siteId, long siteCollectionId, int siteType) {
		List<Site> sitesInDb = siteType == 0 ? this.spSitesInDb : siteType == 1 ? this.odSitesInDb : this.teamsSitesInDb;
		for(Site siteInDb : sitesInDb) {
			if(siteInDb.guid.equalsIgnoreCase(siteId) && siteInDb.siteCollectionId == siteCollectionId) {
				return siteInDb;
			}
		}
		return null;
	}

	/**
	 * Matches on the collection GUID alone, ignoring case; returns null when the collection was
	 * never stored or added in this run.
	 */
	private SiteCollection getSiteCollection(String siteCollectionGuid) {
		for(SiteCollection siteCollection : this.siteCollectionsInDb) {
			if(siteCollection.guid.equalsIgnoreCase(siteCollectionGuid)) {
				return siteCollection;
			}
		}
		return null;
	}

	private void startEnumeration() throws Exception {
		SiteEnumerator siteEnumerator = this;
		String filePath = null;
		// When the caller did not supply connection details, they are read from the account
		// configuration row. The client id doubles as the folder name of the certificate.
		if (!this.tenantParams.has("ADMIN_CENTER_URL")) {
			DataObject dObj = SPConfigurationServer.getSPAccountDo(this.spAccountId);
			Row row = dObj.getFirstRow("RMPO365AccountConfiguration");
			this.tenantParams.put("ADMIN_CENTER_URL",row.get("SHAREPOINT_ADMIN_CENTER_URL").toString());
			this.tenantParams.put("PASSWORD",row.get("PASSWORD").toString());
			this.tenantParams.put("USERNAME",row.get("ACCOUNT_NAME"));
			this.tenantParams.put("CLIENT_ID",row.get("CLIENT_ID") != null ? row.get("CLIENT_ID").toString() : null);
			this.tenantParams.put("CLIENT_SECRET",row.get("CLIENT_SECRET") != null ? row.get("CLIENT_SECRET").toString() : null);
			filePath = (row.get("CLIENT_ID") != null) ? row.get("CLIENT_ID").toString() : null;
		} else {
			// getString throws if CLIENT_ID is absent, so callers that supply ADMIN_CENTER_URL
			// must also supply CLIENT_ID.
			filePath = tenantParams.getString("CLIENT_ID");
		}

		JSONArray accDetails = TenantConfigurationServer.getO365AccountsDetailsbyName(this.tenantParams.getString("USERNAME"), true);
		this.tenantParams.put("TENANT_NAME", accDetails.getJSONObject(0).getString("O365_ACCOUNT"));
		// The certificate file path has the form AZUREAPP_CERT_PATH\<client id>\azureapp.pfx.
		this.tenantParams.put("PFX_PATH", ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + filePath + "\\" + "azureapp.pfx");
		this.tenantParams.put("CERT_PASSWORD", accDetails.getJSONObject(0).getString("PFX_PASSWORD"));

		String certThumbPrint = SPConfigurationServer.getCertThumbPrintUsingSPAccountId(this.spAccountId);
		// The stored thumbprint is passed in and replaced by whatever isPFXFileLoaded returns for
		// this certificate file.
		certThumbPrint = SPConfigurationServer.isPFXFileLoaded(this.spAccountId, filePath, ESSecurityUtil.AZUREAPP_CERT_PATH + "\\" + filePath + "\\" + "azureapp.pfx", accDetails.getJSONObject(0).getString("PFX_PASSWORD"), certThumbPrint);

		this.tenantParams.put("CERT_THUMBPRINT", certThumbPrint);
		String adminCentreUrl = this.tenantParams.getString("ADMIN_CENTER_URL");

		// A one-element array lets the lambda handler record a failure from either worker thread.
		// If both fail, the later write wins. The joins make the value visible here before it is
		// checked.
		final String[] errorMsg = new String[1];
		// The message is used if it is non-empty; otherwise e.toString() gives at least the
		// exception class.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (t, e) -> errorMsg[0] = (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : e.toString();

		// Both threads pass this enumerator to the native call, which reports sites through
		// updateSite concurrently; this is why updateSite is synchronized.
		Thread thread2 = new Thread(() -> SPManagedNative.getSites(this.tenantParams, adminCentreUrl, SPConstants.SiteType.OneDrive.ordinal(), siteEnumerator));
		thread2.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		thread2.start();

		Thread thread1 = new Thread(() -> SPManagedNative.getSites(this.tenantParams, adminCentreUrl, SPConstants.SiteType.SharePoint.ordinal(), siteEnumerator));
		thread1.setUncaughtExceptionHandler(uncaughtExceptionHandler);
		thread1.start();

		thread2.join();
		thread1.join();

		// A worker failure is turned into an exception here so doWork skips deletion marking and
		// records the message.
		if (errorMsg[0] != null && !errorMsg[0].isEmpty()) {
			throw new Exception(errorMsg[0]);
		}
	}

	/**
	 * Failures are logged only, so a Teams error does not stop site enumeration.
	 */
	private void startTeamsEnumeration() {
		try {
			TeamsEnumerator teamsEnumerator = new TeamsEnumerator(this.spAccountId, SPBackupUtil.getO365AccountIdBySpAccountId(this.spAccountId));
			Thread teamEnumThread = new Thread(teamsEnumerator);
			teamEnumThread.start();
			teamEnumThread.join();
		}
		catch(Exception ex) {
			LogWriter.msTeams.severe("Exception in SiteEnumerator::doWork::startTeamsEnumeration - " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Returns the collection's id. An existing collection is removed from the leftover-id list and
	 * revived if it was marked deleted. An unknown GUID gets a new row written at once, not
	 * batched, so its id is available to the sites that follow.
	 */
	private long updateSiteCollection(String siteCollectionGuid) throws Exception {
		SiteCollection siteCollection = this.getSiteCollection(siteCollectionGuid);
		long uvhIdentifier;
		if(siteCollection != null) {
			uvhIdentifier = siteCollection.siteCollectionUvh;
			// The long argument autoboxes to Long, so this removes the matching value, not an
			// element at an index.
			this.siteCollectionIdsInDb.remove(uvhIdentifier);
			if(siteCollection.isDeleted) {
				Criteria criteria = new Criteria(Column.getColumn("RMPSPSiteCollections", "SITE_COLLECTION_ID"), uvhIdentifier, QueryConstants.EQUAL);
				DataObject updateDobj = this.getSiteCollectionDO(criteria);
				Row updateRow = updateDobj.getFirstRow("RMPSPSiteCollections");
				updateRow.set("IS_DELETED", false);
				updateDobj.updateRow(updateRow);
				CommonUtil.getPersistence().update(updateDobj);
			}
		}
		else {
			DataObject dObj = new WritableDataObject();
			Row addRow = new Row("RMPSPSiteCollections");
			addRow.set("SP_ACCOUNT_ID",this.spAccountId);
			addRow.set("IS_DELETED", false);
			addRow.set("GUID", siteCollectionGuid);
			dObj.addRow(addRow);
			CommonUtil.getPersistence().add(dObj);
			// Read after the add has stored the row; the new collection is also cached so later
			// sites in the same collection reuse it.
			uvhIdentifier = (long) addRow.get("SITE_COLLECTION_ID");
			this.siteCollectionsInDb.add(new SiteCollection(uvhIdentifier, siteCollectionGuid, false));
		}
		return uvhIdentifier;
	}

	/**
	 * Called from the native enumeration threads for each site found. Existing sites are updated
	 * only when something changed; unseen ones are queued in the batch.
	 */
	public synchronized void updateSite(String siteTitle, String siteURL, String guid, String parentGUID, String siteCollectionGuid, int siteType, String templateName, String groupId, int language) throws Exception {
		long siteCollectionId = this.updateSiteCollection(siteCollectionGuid);
		Site siteInDb = null;
		// The site belongs to a known team. It is matched first among the Teams rows. Failing
		// that, it is found among the SharePoint rows, taken out of that list so it is
		// not marked deleted, and re-typed as Teams.
		if (groupId != null &&  TeamsEnumerator.getTeam(groupId)!= null) {
			if(!teamsSitesInDb.isEmpty()){
				siteInDb = this.getSite(guid, siteCollectionId, SPConstants.SiteType.MSTeams.ordinal());
			}
			// The SharePoint list is searched with the reported type; removing a null result from
			// the list changes nothing.
			if(siteInDb == null){
				siteInDb = this.getSite(guid, siteCollectionId, siteType);
				spSitesInDb.remove(siteInDb);
			}
			siteType = SPConstants.SiteType.MSTeams.ordinal();
		} else {
			// A site already stored as Teams keeps the Teams type even when no known team is
			// reported for it in this run.
			if(!teamsSitesInDb.isEmpty()) {
				siteInDb = this.getSite(guid, siteCollectionId, SPConstants.SiteType.MSTeams.ordinal());
				if (siteInDb != null) {
					siteType = SPConstants.SiteType.MSTeams.ordinal();
				}
			}
			if (siteInDb == null) {
				siteInDb = this.getSite(guid, siteCollectionId, siteType);
			}
		}
		if(siteInDb != null) {
			// A row is rewritten only if the title or URL differs, the row was marked deleted, or
			// a group id is given that differs from the stored team GUID. An unchanged site costs
			// no database write.
			if(!siteInDb.title.equals(siteTitle) || siteInDb.isDeleted || !siteInDb.url.equals(siteURL) || (groupId != null && (siteInDb.teamGuid == null || !siteInDb.teamGuid.equals(groupId)))) {
				Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), this.spAccountId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "GUID"), guid, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_COLLECTION_ID"), siteCollectionId, QueryConstants.EQUAL));

				DataObject updateDobj = this.getSiteDO(criteria);
				Row updateRow = updateDobj.getFirstRow("RMPSPSites");
				updateRow.set("IS_DELETED", false);
				updateRow.set("TITLE", siteTitle);
				updateRow.set("SITE_URL", siteURL);
				updateRow.set("SITE_TYPE", siteType);
				if(siteType == SPConstants.SiteType.MSTeams.ordinal()) {
					updateRow.set("TEAM_GUID",groupId);
				}
				updateDobj.updateRow(updateRow);
				CommonUtil.getPersistence().update(updateDobj);
			}
			allSitesCount++;
			// siteType may have been switched to Teams above, so the entry is removed from the
			// list it was actually found in.
			if(siteType == 0) {
				this.spSitesInDb.remove(siteInDb);
			}
			else if (siteType == 1){
				this.odSitesInDb.remove(siteInDb);
			}
			else if (siteType == 2) {
				this.teamsSitesInDb.remove(siteInDb);
			}
		}
		else {
			Row addRow = new Row("RMPSPSites");
			// Values are generated now because the row only sits in the batch and is persisted
			// later.
			DataAccess.generateValues(addRow);
			addRow.set("SP_ACCOUNT_ID",this.spAccountId);
			addRow.set("TITLE", siteTitle);
			addRow.set("IS_DELETED", false);
			addRow.set("SITE_URL", siteURL);
			addRow.set("SITE_TYPE", siteType);
			addRow.set("GUID", guid);
			addRow.set("PARENT_GUID", parentGUID);
			addRow.set("SITE_COLLECTION_ID", siteCollectionId);
			if(siteType == SPConstants.SiteType.MSTeams.ordinal()) {
				addRow.set("TEAM_GUID",groupId);
			}
			// Template and language are stored only when at least one is known; a language of 0
			// with a null template leaves both unset.
			if(templateName != null || language != 0) {
				addRow.set("TEMPLATE_NAME", templateName);
				addRow.set("LANGUAGE", language);
			}
			this.newDobj.addRow(addRow);
			sitesCount++;
			allSitesCount++;
			// For example, 12000 new sites are flushed at 5000 and 10000 together with their
			// backup jobs. The last 2000 are written in doWork's finally block.
			if(sitesCount % 5000 == 0) {
				CommonUtil.getPersistence().add(this.newDobj);
				SPBackupUtil.addAutomatedBackupJobs(this.newDobj, spAccountId, policyVsAudit);
				this.newDobj = new WritableDataObject();
			}
		}
	}

	/**
	 * Anything still in the three site lists or the collection-id list was not reported by this
	 * enumeration, so those rows are flagged deleted.
	 */
	private void markDeletedSiteCollectionsAndSites() throws Exception {

		List<Long> deletedSitesIds = new ArrayList<>();
		for(Site site : this.spSitesInDb) {
			deletedSitesIds.add(site.siteUvh);
		}

		for(Site site : this.odSitesInDb) {
			deletedSitesIds.add(site.siteUvh);
		}

		for(Site site : this.teamsSitesInDb) {
			deletedSitesIds.add(site.siteUvh);
		}
		this.updateDeletedSitesDO(deletedSitesIds);
		this.updateDeletedSiteCollectionsDO(this.siteCollectionIdsInDb);
	}

	private DataObject getSiteDO(Criteria criteria) throws Exception
	{
		SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPSites"));
		o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPSites", "*"));
		o365AccountQuery.setCriteria(criteria);
		DataObject getDO =  CommonUtil.getPersistence().get(o365AccountQuery);
		return getDO;
	}

	private DataObject getSiteCollectionDO(Criteria criteria) throws Exception
	{
		SelectQuery o365AccountQuery = new SelectQueryImpl(Table.getTable("RMPSPSiteCollections"));
		o365AccountQuery.addSelectColumn(Column.getColumn("RMPSPSiteCollections", "*"));
		o365AccountQuery.setCriteria(criteria);
		DataObject getDO =  CommonUtil.getPersistence().get(o365AccountQuery);
		return getDO;
	}

	private void updateDeletedSitesDO(List<Long> deletedSitesIds) throws Exception
	{
		LogWriter.sharepoint.info("Deleted Site IDs = " + deletedSitesIds.toString());
		// With an empty list no update runs and the backup objects are left untouched.
		if(deletedSitesIds.size() > 0)
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPSites");
			updateQuery.setUpdateColumn("IS_DELETED", true);
			Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SP_ACCOUNT_ID"), this.spAccountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), deletedSitesIds.toArray(), QueryConstants.IN));
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);

			/* Delete Site(s) Info From SPBackupObjects
			 * 
			 * -Get BackupPolicy Info From "RMPSharePointBackupVsAutoPolicy"
			 * -Check-up on SPAutomation Status From "RMPBackupAutomationPolicy"
			 * -Remove Site(s) From SPBackupObjects (If Only SPAutomation is Enabled)
			 */
			try {
				/* Get Workload Site(s) Policy Information */
				Criteria deleteCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID"), this.spAccountId, QueryConstants.EQUAL);
				// Only the tenant-wide policy row (one with no BACKUP_ID) decides whether deleted
				// sites leave the backup objects; only its first row is used.
				deleteCriteria = deleteCriteria.and(new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "BACKUP_ID"), null, QueryConstants.EQUAL));
				DataObject backupVsAutoPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy", deleteCriteria);

				if (!backupVsAutoPolicyDobj.isEmpty()) {
					Row row = backupVsAutoPolicyDobj.getFirstRow("RMPSharePointBackupVsAutoPolicy");
					long policyId = (long) row.get("POLICY_ID");

					/* Get Backup Automation Policy Info By PolicyId
					 * Consider PolicyId to Check SPAutomation Status
					 */
					Criteria policyCriteria = new Criteria(new Column("RMPBackupAutomationPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
					DataObject dobj = CommonUtil.getPersistence().get("RMPBackupAutomationPolicy", policyCriteria);
					Row deletePolicyRow = dobj.getFirstRow("RMPBackupAutomationPolicy");

					if ((boolean) deletePolicyRow.get("IS_ENABLED")) {
						/* Remove the deleted sites from SPBackupObjects and record it in the audit */
						String organizationName = (SPConfigurationServer.getSPAccountDetails(spAccountId, false)).getString("TENANT_NAME");
						// The audit entry is created as Failed and switched to Success only after
						// the removal returns. If the removal throws, it stays Failed and the
						// error is logged below.
						long auditId = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_SETTINGS, 
								AutomationSettingsUtil.getPolicyName(policyId) + " (" + organizationName + ")", 103, "Failed");
								
								SPBackupUtil.deleteSitesFromSPBackupObjects(deletedSitesIds);

								RMPAuditHandler.updateAuditDetails(auditId, "Success", null);
					}
				}
			} catch(Exception e) {
				LogWriter.sharepoint.severe("Unable To Delete Sites From SPBackupObjects: " +  LogWriter.getStackTrace(e));
			}
		}
	}

	private void updateDeletedSiteCollectionsDO(List<Long> deletedSiteCollectionsIds) throws Exception
	{
		// The logged and checked list is the field itself, which is the same list doWork passes
		// in.
		LogWriter.sharepoint.info("Deleted Site Collection IDs = " + this.siteCollectionIdsInDb.toString());
		if(this.siteCollectionIdsInDb.size() > 0)
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("RMPSPSiteCollections");
			updateQuery.setUpdateColumn("IS_DELETED", true);
			Criteria criteria = new Criteria(Column.getColumn("RMPSPSiteCollections", "SP_ACCOUNT_ID"), this.spAccountId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("RMPSPSiteCollections", "SITE_COLLECTION_ID"), deletedSiteCollectionsIds.toArray(), QueryConstants.IN));
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}  
	}
	
	/**
	 * For each policy tied to a specific backup (BACKUP_ID set), it creates an audit entry and
	 * maps the policy id to that audit id. On any error the error is logged and the entries added
	 * so far are returned, possibly none.
	 */
	private HashMap<Long,Long> intializePolicyVsAudit() {
        HashMap<Long,Long> map = new HashMap<Long, Long> ();
        try {
        	Criteria sharepointVsPolicyCriteria = new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "SP_ACCOUNT_ID"), this.spAccountId, QueryConstants.EQUAL);
        	sharepointVsPolicyCriteria = sharepointVsPolicyCriteria.and(new Criteria(new Column("RMPSharePointBackupVsAutoPolicy", "BACKUP_ID"), null, QueryConstants.NOT_EQUAL));

            DataObject sharepointVsPolicyDobj = CommonUtil.getPersistence().get("RMPSharePointBackupVsAutoPolicy", sharepointVsPolicyCriteria);

            Iterator iterator = sharepointVsPolicyDobj.getRows("RMPSharePointBackupVsAutoPolicy");

            while(iterator.hasNext()) {
                Row row = (Row) iterator.next();
                long policyId = (long) row.get("POLICY_ID");
                map.put(policyId, AutomationSettingsUtil.addAutomationPolicyAuditInfo(policyId, 2L));
            }
        } catch (Exception e) {
        	LogWriter.sharepoint.severe("Exception Occurred while intializing PolicyVsAuditId Info: " + e);
        }
        return map;
    }
	
	/**
	 * Returns allSitesCount, i.e. existing plus new sites reported in this run, not just the ones
	 * added.
	 */
	public int getSitesCount() {
		return allSitesCount;
	}
}

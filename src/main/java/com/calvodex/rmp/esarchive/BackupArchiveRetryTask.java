/*
 * Looks for older Active Directory and Azure AD full backups that still hold a live or read-only
 * archive status, and archives them again. executeTask runs checkADArchives, then
 * checkAzureADArchives when RMP is not integrated with ADAP. Each check builds one join query,
 * then for each domain or tenant replaces its criteria, loads the matching backups and skips the
 * first row, which is the newest. Every remaining row whose STATUS is Live, Live_And_ReadOnly or
 * ReadOnly goes to doArchive, one archiver per domain.
 */
package com.calvodex.rmp.esarchive;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.azure.settings.BackupSettingsServer;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.ArchiveConstants;
import com.calvodex.rmp.constants.BackupType;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPDomainHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled task entry point; holds no instance state, so every run starts fresh from the
 * database.
 */
public class BackupArchiveRetryTask implements Task {

	protected static Logger logger = LogWriter.esArchive;

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.info("BackupArchiveRetryTask.executeTask() called");
		String paramValue = GeneralUtil.getSystemParamsValue("RMP_ARCHIVE_DATA_MIGRATION");
		// Retries run only when RMP_ARCHIVE_DATA_MIGRATION is unset or equals "3"
		// (case-insensitive); any other value makes the task return without work.
		if((paramValue == null) || paramValue.equalsIgnoreCase("3")) {
			checkADArchives();
			if(!GeneralUtil.isRMPIntegratedToADAP()) {
				checkAzureADArchives();
			}
		}
	}

	/**
	 * Any exception, from the query or from doArchive, is caught once around the whole domain
	 * loop, so one failure stops the remaining domains for this run.
	 */
	public static void checkADArchives(){
		logger.info("Checking Active Directory backups are archived properly");
		try {
				SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPFullBackupInfo"));
				sQuery.addSelectColumn(Column.getColumn("RMPFullBackupInfo", "*"));
				// The false flag asks for non-ascending OPERATION_ID order, so the first row read
				// is the highest operation id; the skip below depends on that.
				sQuery.addSortColumn(new SortColumn("RMPFullBackupInfo", "OPERATION_ID", false));
		
				Join join = new Join("RMPFullBackupInfo", "RMPOperationInfo", new String[] { "OPERATION_ID" },
						new String[] { "OPERATION_ID" }, 2);
	
				sQuery.addJoin(join);
				
				// The same SelectQuery is reused for every domain; only its criteria change inside
				// the loop.
				ArrayList<Properties> domainDetails = RMPDomainHandler.getRMPDomainDetails();
				
				for(Properties props : domainDetails) {
					// Domains whose IS_BACKUP_CONFIGURED property does not parse as true are
					// ignored.
					boolean isBackupConfigured = Boolean.parseBoolean(props.getProperty("IS_BACKUP_CONFIGURED"));
					if(isBackupConfigured) {
						Long domainId = Long.parseLong(props.get("DOMAIN_ID").toString()) ;
						// The inner or binds before the and, giving DOMAIN_ID = domainId AND
						// (BACKUP_TYPE = Fullbackup OR BACKUP_TYPE = InitBackup).
						Criteria criteria = new Criteria(Column.getColumn("RMPFullBackupInfo", "DOMAIN_ID"), domainId, 0)
								.and(new Criteria(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.Fullbackup.ordinal(), 0).or(Column.getColumn("RMPFullBackupInfo","BACKUP_TYPE"), BackupType.InitBackup.ordinal(), 0 ));
						// Completed and PartiallyCompleted backups of either type qualify, but
						// Interrupted qualifies only with InitBackup: an interrupted init backup
						// is checked, an interrupted full backup is not.
						Criteria statusCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Completed.ordinal(), 0).or(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.PartiallyCompleted.ordinal(), 0).or(new Criteria(Column.getColumn("RMPOperationInfo", "STATUS"), OperationStatus.Interrupted.ordinal(), 0).and(Column.getColumn("RMPFullBackupInfo", "BACKUP_TYPE"), BackupType.InitBackup.ordinal(), 0));
						
						// setCriteria replaces the previous domain's criteria rather than adding
						// to it, so results never mix domains.
						sQuery.setCriteria(criteria.and(statusCriteria));
						DataObject dObj = CommonUtil.getPersistence().get(sQuery);
						
						if (dObj.isEmpty()) {
							logger.info("No Backups available");
							continue;
						}
						
						Iterator iterator = dObj.getRows("RMPFullBackupInfo");
						// the latest backup is skipped
						if (iterator.hasNext()) {
							iterator.next();
						}
						// One archiver per domain is reused for all of that domain's pending
						// backups.
						ADBackupArchive backupArchive = new ADBackupArchive(domainId);
						while (iterator.hasNext()) {
							Row row = (Row) iterator.next();
							// This STATUS comes from the RMPFullBackupInfo row and is the archive
							// status, not the RMPOperationInfo status used in the criteria.
							int archiveStatus = (int) row.get("STATUS");
							if((archiveStatus == ArchiveConstants.FullbackupStatus.Live.getId()) || (archiveStatus == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId()) || (archiveStatus == ArchiveConstants.FullbackupStatus.ReadOnly.getId()) ) {//backup is still live, not yet archived
								Long fullBackupId = (Long) row.get("FULLBACKUP_ID");
								logger.info("This backup is not archived FULLBACKUP_ID : "+ fullBackupId);
								backupArchive.doArchive(fullBackupId, false);
								// The archiver is shared across rows, so its accumulated archive
								// file size is reset before the next backup.
								backupArchive.clearArchiveFileSize();
							}
						}
					}
				}
			
		} catch (Exception e) {
			logger.severe("Exception in BackupArchiveRetryTask.checkADArchives(), Exception : " + LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Same flow as checkADArchives, over AzureFullbackupInfo joined to AzureOperations and keyed
	 * by tenant id.
	 */
	public static void checkAzureADArchives(){
		logger.info("Checking Azure AD backups are archived properly");
		try {
				SelectQuery sQuery = new SelectQueryImpl(Table.getTable("AzureFullbackupInfo"));
				sQuery.addSelectColumn(Column.getColumn("AzureFullbackupInfo", "*"));
				sQuery.addSortColumn(new SortColumn("AzureFullbackupInfo", "OPERATION_ID", false));
		
				Join join = new Join("AzureFullbackupInfo", "AzureOperations", new String[] { "OPERATION_ID" },
						new String[] { "OPERATION_ID" }, 2);
	
				sQuery.addJoin(join);
				
				// Tenants come from the DOMAIN_DETAILS array of the settings fetched with -1L; an
				// empty array means no queries run.
				JSONArray azureTenantDetails = BackupSettingsServer.getBackupSettings(-1L).getJSONArray("DOMAIN_DETAILS");
				
				for(int i=0;i<azureTenantDetails.length();i++) {
					JSONObject tenantDetail = azureTenantDetails.getJSONObject(i);
					Long tenantId = tenantDetail.getLong("DOMAIN_ID");
					Criteria criteria = new Criteria(Column.getColumn("AzureFullbackupInfo", "DOMAIN_ID"), tenantId, 0)
								.and(new Criteria(Column.getColumn("AzureFullbackupInfo", "BACKUP_TYPE"), AzureConstants.AzureOperationType.INIT_BACKUP.ordinal(), 0).or(Column.getColumn("AzureFullbackupInfo","BACKUP_TYPE"), AzureConstants.AzureOperationType.FULL_BACKUP.ordinal(), 0 ));
					// Only COMPLETED, COMPLETED_WITH_WARNINGS and BACKUP_COMPLETED_FOR_ROLLBACK
					// operations qualify, with no exception by backup type as in the AD check.
					criteria=criteria.and((new Criteria(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED.ordinal(), 0).or(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS.ordinal(), 0).or(Column.getColumn("AzureOperations", "STATUS"), AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK.ordinal(), 0)));
					
					sQuery.setCriteria(criteria);
					DataObject dObj = CommonUtil.getPersistence().get(sQuery);
					
					if (dObj.isEmpty()) {
						logger.info("No Backups available");
						continue;
					}
					
					Iterator iterator = dObj.getRows("AzureFullbackupInfo");
					// the latest backup is skipped
					if (iterator.hasNext()) {
						iterator.next();
					}
					AzureBackupArchive backupArchive = new AzureBackupArchive(tenantId);
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						// Azure rows are identified by OPERATION_ID, and that value is what
						// doArchive receives as the backup id.
						long fullBackupId= (long) row.get("OPERATION_ID");
						int archiveStatus = (int) row.get("STATUS");
						if((archiveStatus == ArchiveConstants.FullbackupStatus.Live.getId()) || (archiveStatus == ArchiveConstants.FullbackupStatus.Live_And_ReadOnly.getId()) || (archiveStatus == ArchiveConstants.FullbackupStatus.ReadOnly.getId()) ) {//backup is still live, not yet archived
							
							logger.info("This backup is not archived FULLBACKUP_ID : "+ fullBackupId);
							backupArchive.doArchive(fullBackupId, false);
							backupArchive.clearArchiveFileSize();
						}
					}
				}
			
		} catch (Exception e) {
			logger.severe("Exception in BackupArchiveRetryTask.checkAzureADArchives(), Exception : " + LogWriter.getStackTrace(e));
		}
	}


	@Override
	public void stopTask() throws TaskExecutionException {

	}


}

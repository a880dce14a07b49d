/*
 * Records one domain controller backup run and answers queries on backup history. An instance is
 * built from DC details and backup settings; updateBackupStartInfo then writes the run into
 * RMPOperationInfo and RMPDCBackupInfo, both keyed by the inherited operationId, and adds an audit
 * entry for runs not started by the scheduler. The single-column update methods change the run
 * while it is in progress, and updateBackupFinishInfo closes it. Start and finish also push a
 * summary map through MeTrackerUtil. The static methods read the same tables, and
 * RMPDomainControllers, to page through backups, total them per domain and fetch a stored key. The
 * persistence and query methods log exceptions and swallow them, so callers get partial or default
 * results instead of errors.
 */
package com.calvodex.rmp.domaincontroller;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.respository.RepositoryUtil;
import com.calvodex.rmp.technician.RMPTechnicianHandler;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DCBackupInfo extends OperationInfo {
	
	/**
	 * Stays -1 unless an audit entry is created in updateBackupStartInfo, which happens only for
	 * non-scheduler initiators. updateBackupFinishInfo checks for -1 and skips the audit update
	 * when it finds it.
	 */
	public long auditId = -1L;
	public Long fullBackupId;
	public Long dcId;
	public String dcName;
	public String dcDnsName;
	public String objectGuid;
	public JSONObject dcDetails;
	public int backupType;
	public String backupMode;
	public String statusMessage;
	public Long repositoryId;
	/**
	 * Set by constructBackupPath to the run's timestamp folder name, and stored as BACKUP_FOLDER
	 * so the path can be rebuilt later with getBackupPath.
	 */
	String backupFolder;
	String backupPath;
	/**
	 * Starts at 0.0, is replaced by updateBackupSize, and is written to SIZE at start and finish.
	 */
	Double totalSize;
	/**
	 * Starts as an empty array so that partitionsInfo.toString() in updateBackupStartInfo has a
	 * value to write before any partitions are reported.
	 */
	JSONArray partitionsInfo;
	Boolean isEncrypted;
	String secretKey;
	/**
	 * Reused by both updateMETrackInfo calls; every key is put again on each call, so the finish
	 * values replace the start values.
	 */
	HashMap<String,Object> mETrackInfo;
	
	private DCBackupInfo(){
		
	}
	
	/**
	 * Order matters here: repositoryId and dcName must be assigned before constructBackupPath,
	 * because it reads both to build the path. init runs last, taking domainId from dcDetails and
	 * the Initiated status ordinal. dcDetails must contain dcId as a Long and domainId;
	 * backupSettings must contain isEncryptionEnabled as a Boolean and repoId. A missing key or a
	 * wrong type fails the constructor.
	 */
	public DCBackupInfo(JSONObject dcDetails,JSONObject backupSettings,int backupType,String initiator) {
		dcId = (Long)dcDetails.get("dcId");
		this.backupType = backupType;
		this.dcDetails = dcDetails;
		this.dcName = dcDetails.get("dcName").toString();
		this.dcDnsName = dcDetails.get("dcDnsName").toString();
		this.objectGuid = dcDetails.getString("objectGuid");
		this.isEncrypted = (Boolean) backupSettings.get("isEncryptionEnabled");
		this.secretKey = DCBackupConfiguration.getSecretKey(dcId);
		// A message key rather than display text; updateMETrackInfo prefixes it with the operation
		// type name.
		this.statusMessage = "rmp.common.backup_initiated";
		this.repositoryId = backupSettings.getLong("repoId");
		this.totalSize = 0.0;
		this.partitionsInfo = new JSONArray();
		constructBackupPath();
		mETrackInfo = new HashMap<String,Object>();
		init(dcDetails.getLong("domainId"),OperationType.DCFullBackup, initiator, OperationStatus.Initiated.ordinal(),-1l);
	}

	/**
	 * The pattern gives month.day.year, then a literal "at", then hour.minute, all separated by
	 * dots with no colons. The name has minute resolution, so two runs for the same DC in the same
	 * minute produce the same folder and path.
	 */
	private void constructBackupPath() {
		Date backupDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy 'at' HH.mm");
		this.backupFolder = sdf.format(backupDate);
		this.backupPath = getBackupPath(this.repositoryId, this.dcName, this.backupFolder);
	}
	
	/**
	 * Joins the repository's REPOSITORY_PATH, the DC name and the folder with backslashes, giving
	 * repositoryPath\dcName\folder. Because it is static, a stored REPOSITORY_ID and BACKUP_FOLDER
	 * can be turned back into the location of an earlier backup.
	 */
	public static String getBackupPath(long repositoryId,String dcName,String backupFolder){
		return RepositoryUtil.getRepositoryDetails(repositoryId).get("REPOSITORY_PATH").toString()+ "\\" +dcName+"\\"+ backupFolder;
	}
	
	/**
	 * Builds the summary map from the instance's current state and hands it to MeTrackerUtil under
	 * operationId. It must run after updateOperationStartInfo or finish so that the inherited
	 * fields it reads already hold values.
	 */
	private void updateMETrackInfo(){
		
		try {
			JSONObject moreInfo = new JSONObject();
			moreInfo.put("DC_ID", dcId);
			// DC-specific details (DC id, partitions, repository type) are packed into one JSON
			// string under MORE_INFO and are not stored as separate keys.
			moreInfo.put("PARTITIONS_INFO", partitionsInfo != null ? partitionsInfo : new JSONArray());
			moreInfo.put("REPOSITORY_TYPE", RepositoryUtil.getRepositoryType(repositoryId));
			mETrackInfo.put("ACCOUNT_ID", domainId);
			mETrackInfo.put("OPERATION_ID", operationId);
			mETrackInfo.put("MODULE_ID", MeTrackerUtil.Module.ACTIVE_DIRECTORY.ordinal());
			mETrackInfo.put("OPERATION_TYPE", operationType.ordinal());
			mETrackInfo.put("REPOSITORY_ID",repositoryId);
			mETrackInfo.put("START_TIME", new Timestamp(startTime.getTime()));
			// Null duration or size is sent as 0. The size is truncated to a whole number, so
			// 1536.9 becomes 1536.
			mETrackInfo.put("DURATION", timeTaken !=null?timeTaken.longValue():0L);
			mETrackInfo.put("INITIATOR", initiator);
			mETrackInfo.put("BACKUP_SIZE", totalSize!=null?totalSize.longValue():0L);
			mETrackInfo.put("MORE_INFO", moreInfo.toString());
			mETrackInfo.put("STATUS_ID", statusId);
			mETrackInfo.put("STATUS", status.ordinal());
			// Gives a value such as "DCFullBackup: rmp.common.backup_initiated", built from the
			// enum name and the message key.
			mETrackInfo.put("STATUS_MESSAGE", operationType.name()+": "+statusMessage);
			MeTrackerUtil.updateOperationInfo(operationId,MeTrackerUtil.Module.ACTIVE_DIRECTORY.ordinal(),operationType.ordinal(), mETrackInfo);
		}catch(Exception ex){
			LogWriter.general.severe("Exception at updateDCBackupMETrackInfo: "+ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Must be the first persistence call on a new instance. It writes the RMPOperationInfo row
	 * first, then copies operationId into fullBackupId, so both stored ids hold the same value for
	 * this run. The RMPDCBackupInfo write is an upsert: it inserts when no row exists for
	 * operationId and otherwise overwrites every column, so calling this twice leaves one row.
	 */
	public void updateBackupStartInfo() {
		try {
			updateOperationStartInfo();
			fullBackupId = operationId;
			Criteria criteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDCBackupInfo", criteria);
			if(dataObject.isEmpty()){
				Row row = new Row("RMPDCBackupInfo");
				row.set("OPERATION_ID", operationId);
				row.set("FULLBACKUP_ID", fullBackupId);
				row.set("DC_ID", dcId);
				row.set("OBJECT_GUID", objectGuid);
				row.set("BACKUP_TYPE", backupType);
				row.set("REPOSITORY_ID", repositoryId);
				row.set("BACKUP_FOLDER", backupFolder);
				row.set("SIZE", totalSize);
				// The stored STATUS_MESSAGE is always "Started" at this point, regardless of the
				// statusMessage field; the field's value is written only by
				// updateBackupFinishInfo.
				row.set("STATUS_MESSAGE", "Started");
				row.set("PARTITIONS_INFO", partitionsInfo.toString());
				row.set("IS_ENCRYPTED", isEncrypted);
				row.set("SECRET_KEY", secretKey);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				Row row = dataObject.getFirstRow("RMPDCBackupInfo");
				row.set("OPERATION_ID", operationId);
				row.set("FULLBACKUP_ID", fullBackupId);
				row.set("DC_ID", dcId);
				row.set("OBJECT_GUID", objectGuid);
				row.set("BACKUP_TYPE", backupType);
				row.set("REPOSITORY_ID", repositoryId);
				row.set("BACKUP_FOLDER", backupFolder);
				row.set("SIZE", totalSize);
				row.set("STATUS_MESSAGE", "Started");
				row.set("PARTITIONS_INFO", partitionsInfo.toString());
				row.set("IS_ENCRYPTED", isEncrypted);
				row.set("SECRET_KEY", secretKey);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
			
			// Scheduled runs get no audit entry, so auditId keeps -1. Interactive runs take the
			// client host and domain from the current credential. With no credential, the domain
			// is looked up through the technician handler and clientIp stays unset.
			if(!initiator.equalsIgnoreCase("scheduler")){
				Credential credential = AuthUtil.getUserCredential();
				if(credential != null){
					clientIp = credential.getHostName();
					loggedInUserDomainName = credential.getDomainName();
				} else {
					loggedInUserDomainName = RMPTechnicianHandler.getTechnicianDomainName(0l, initiator);
				}
				
				JSONObject json = RMPAuditHandler.prepareAuditObjectForDCBackup(this, RMPAuditHandler.ACTIVE_DIRECTORY, RMPAuditHandler.RMP_BACKUP, 132L);
				// The returned id is kept so updateBackupFinishInfo can update this same audit
				// entry instead of adding a new one.
				auditId = RMPAuditHandler.fillAuditDetails(json, false);
				
			}
			updateMETrackInfo();
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateBackupInfo: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Upserts the RMPOperationInfo row for operationId using the fields set by init. DATA is reset
	 * to "{}" in both branches, so a repeated start discards any data already saved for this
	 * operation.
	 */
	private void updateOperationStartInfo() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
			if(dataObject.isEmpty()){
				Row row = new Row("RMPOperationInfo");
				row.set("DOMAIN_ID", domainId);
				row.set("OPERATION_ID", operationId);
				row.set("OPERATION_TYPE", operationType.ordinal());
				row.set("COUNTS", count);
				row.set("START_TIME", startTimeToTimestamp());
				row.set("TIME_TAKEN", timeTaken);
				row.set("STATUS", status.ordinal());
				row.set("STATUS_ID", statusId);
				row.set("INITIATOR", initiator);
				row.set("DATA", "{}");
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				Row row = dataObject.getFirstRow("RMPOperationInfo");
				row.set("DOMAIN_ID", domainId);
				row.set("OPERATION_ID", operationId);
				row.set("OPERATION_TYPE", operationType.ordinal());
				row.set("COUNTS", count);
				row.set("START_TIME", startTimeToTimestamp());
				row.set("TIME_TAKEN", timeTaken);
				row.set("STATUS", status.ordinal());
				row.set("STATUS_ID", statusId);
				row.set("INITIATOR", initiator);
				row.set("DATA", "{}");
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateOperationInfo: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Null count and statusId are replaced by 0 before finish runs. updateOperationFinishInfo then
	 * saves the inherited count, timeTaken, status and statusId fields as they stand after finish,
	 * so the two calls must stay in this order.
	 */
	public void updateBackupFinishInfo(Integer count,Long statusId,OperationStatus opstatus) {
		try {
			count = count!=null?count:0;
			statusId = statusId!=null?statusId:0L;
			finish(count, statusId.longValue(), opstatus);
			updateOperationFinishInfo();
			Criteria criteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDCBackupInfo", criteria);
			// Unlike the start method, this does not insert a missing row. Only SIZE,
			// STATUS_MESSAGE and PARTITIONS_INFO are refreshed; encryption columns and the key
			// keep their start values.
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPDCBackupInfo");
				row.set("SIZE", totalSize);
				row.set("STATUS_MESSAGE", statusMessage);
				row.set("PARTITIONS_INFO", partitionsInfo.toString());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			} 
			// The audit update needs both a non-scheduler initiator and the id saved at start. If
			// the audit insert failed at start, auditId is still -1 and this step is skipped.
			if(!initiator.equalsIgnoreCase("scheduler") && auditId != -1L){
				
				JSONObject json = RMPAuditHandler.prepareAuditObjectForDCBackup(this, RMPAuditHandler.ACTIVE_DIRECTORY, RMPAuditHandler.RMP_BACKUP, 132L);
				RMPAuditHandler.updateAuditDetails(auditId,json.get("STATUS").toString(),json.getJSONObject("AUDIT_PARAMS"));
				
			}
			updateMETrackInfo();
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateBackupInfo: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Update-only: when no RMPOperationInfo row exists, nothing is written and no error is raised.
	 * DATA is overwritten only when the data field is non-null, so earlier saved data survives a
	 * null field.
	 */
	private void updateOperationFinishInfo() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPOperationInfo");
				row.set("COUNTS", count);
				row.set("TIME_TAKEN", timeTaken);
				row.set("STATUS", status.ordinal());
				row.set("STATUS_ID", statusId);
				if(data != null)
					row.set("DATA", data.toString());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateOperationFinishInfo: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * The in-memory fields are set after the read, so if the read throws they keep their old
	 * values. A null statusId becomes 0 in memory but leaves the stored column unchanged, so
	 * memory and database can differ until the next full write.
	 */
	public void updateBackupOperationStatus(OperationStatus status,Integer statusId){
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
			this.status = status;
			this.statusId = statusId!=null?statusId:0;
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPOperationInfo");
				if(status!=null)
					row.set("STATUS", status.ordinal());
				if(statusId!=null)
					row.set("STATUS_ID", statusId);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateBackupOperationStatus: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * The field is replaced even with null, while the stored DATA column changes only for non-null
	 * input. updateOperationFinishInfo later writes whatever the field holds at that time.
	 */
	public void updateBackupOperationData(JSONObject data){
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
			this.data = data;
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPOperationInfo");
				if(data != null)
					row.set("DATA", data.toString());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateBackupOperationData: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as updateBackupOperationData: the field always takes the argument, and the SIZE
	 * column changes only when the argument is non-null. updateBackupFinishInfo later writes the
	 * field to SIZE again.
	 */
	public void updateBackupSize(Double size){
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDCBackupInfo", criteria);
			this.totalSize = size;
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPDCBackupInfo");
				if(size != null)
					row.set("SIZE", size);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateBackupSize: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the whole partitions array rather than merging into it. A null argument also nulls
	 * the field, which makes the partitionsInfo.toString() call in updateBackupFinishInfo throw;
	 * that exception is caught and logged there.
	 */
	public void updatePartitionsInfo(JSONArray partitionsDetails){
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDCBackupInfo", criteria);
			this.partitionsInfo = partitionsDetails;
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPDCBackupInfo");
				if(partitionsDetails != null)
					row.set("PARTITIONS_INFO", partitionsDetails.toString());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updatePartitionsInfo: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the stored row changes; the statusMessage field is left as it is.
	 * updateBackupFinishInfo later writes that field to STATUS_MESSAGE, replacing the message set
	 * here.
	 */
	public void updateBackupStatusMessage(String status) {
		try{
			Criteria criteria = new Criteria(Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPDCBackupInfo", criteria);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPDCBackupInfo");
				if(status != null)
					row.set("STATUS_MESSAGE", status);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at updateBackupStatusMessage: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns one page of a DC's backups, each joined with its RMPOperationInfo row and ordered by
	 * descending START_TIME, so element 0 is the latest run. For pageNo 2 and pageSize 10, the
	 * range starts at row 11 and spans 10 rows. On error, the JSON may lack some or all keys.
	 * totalBackupSize and backupCount describe only the rows on this page, not every backup of the
	 * DC.
	 */
	public static JSONObject getBackupDetailsByDC(long dcId, int pageNo, int pageSize) {
		JSONObject backupInfoByDomain = new JSONObject();
		try {
			SelectQuery dcBackupSelectQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));
			
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "DC_ID"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "FULLBACKUP_ID"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "OBJECT_GUID"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "BACKUP_TYPE"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "BACKUP_MODE"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "REPOSITORY_ID"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "BACKUP_FOLDER"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "SIZE"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "STATUS_MESSAGE"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "PARTITIONS_INFO"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "IS_ENCRYPTED"));
			
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_ID"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "OPERATION_TYPE"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "COUNTS"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "START_TIME"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "TIME_TAKEN"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "STATUS_ID"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "INITIATOR"));
			
			// Each getValueAt index below follows the order of the addSelectColumn calls above: 5
			// is REPOSITORY_ID, 12 is OPERATION_ID, 15 is START_TIME, 19 is INITIATOR. Adding,
			// removing or moving a select column breaks every index.
			Criteria dcCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo","DC_ID"),dcId,0);
			dcBackupSelectQuery.setCriteria(dcCriteria);
			
			Criteria joinCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), 0);
			Join dcBackupJoin = new Join("RMPDCBackupInfo","RMPOperationInfo", joinCriteria, 1);
			dcBackupSelectQuery.addJoin(dcBackupJoin);
			
			dcBackupSelectQuery.addSortColumn(new SortColumn("RMPOperationInfo","START_TIME",false));
			
			dcBackupSelectQuery.setRange(new Range((pageNo-1)*pageSize+1,pageSize));
			
			CustomViewRequest customViewRequest = new CustomViewRequest(dcBackupSelectQuery);
			CustomViewManager customViewManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = customViewManager.getData(customViewRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			
			double dcBackupSize = 0;
			int totalBackups = 0;
			JSONArray backupDetails = new JSONArray();
			for(int i=0;i < model.getRowCount();i++){
				Long operationId = (Long) model.getValueAt(i, 12);
				Long repoId= (Long) model.getValueAt(i, 5);
				String backupFolder = model.getValueAt(i, 6).toString();
				String backUpStartTime = DateUtil.getUtcDate((Timestamp) model.getValueAt(i, 15));
				String backupInitiator = model.getValueAt(i, 19).toString();
				Long timeTakenMillis = (Long) model.getValueAt(i, 16);
				long totalTimeSeconds = timeTakenMillis != null ? TimeUnit.MILLISECONDS.toSeconds(timeTakenMillis) : 0L;
				// Rounds a short run up so it does not show as zero time: 400 ms truncates to 0 s
				// and is raised to 1 s, while 2500 ms stays at 2 s.
				if(timeTakenMillis != null && timeTakenMillis>0 && totalTimeSeconds==0) {
					totalTimeSeconds = 1;
				}
				String backupTimeTaken = GeneralUtil.formatTimeUnit(totalTimeSeconds);
				Double size = (Double) model.getValueAt(i, 7);
				dcBackupSize += size;
				Integer backupStatus = Integer.parseInt(model.getValueAt(i, 17).toString());
				Integer statusId = Integer.parseInt(model.getValueAt(i, 18).toString());
				String statusMessage = model.getValueAt(i, 8).toString();
				Boolean isEncrypted = (Boolean) model.getValueAt(i, 10);
				
				JSONObject backupObj = new JSONObject();
				backupObj.put("operationId", operationId);
				backupObj.put("repoId", repoId);
				backupObj.put("backupFolder", backupFolder);
				backupObj.put("startTime", backUpStartTime);
				backupObj.put("initiator",backupInitiator);
				backupObj.put("timeTaken", backupTimeTaken);
				backupObj.put("backupSize", size);
				backupObj.put("status", backupStatus);
				backupObj.put("statusId", statusId);
				backupObj.put("statusMsg", statusMessage);
				backupObj.put("isEncrypted", isEncrypted);
				
				backupDetails.put(backupObj);
				
			}
			backupInfoByDomain.put("backupDetails", backupDetails);
			// The summed sizes are truncated to a long before formatting, so fractional parts are
			// dropped.
			backupInfoByDomain.put("totalBackupSize", GeneralUtil.formatSize(Long.valueOf((long)dcBackupSize)));
			backupInfoByDomain.put("backupCount", backupDetails.length());
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at getBackupDetailsByDC: "+e.getMessage());
			e.printStackTrace();
		}
		return backupInfoByDomain;
	}

	/**
	 * Sums SIZE and counts RMPDCBackupInfo rows whose joined operation belongs to the domain.
	 * Grouping by DOMAIN_ID under a single-domain filter yields at most one row, so only the first
	 * row is read; with no backups, both totals stay 0. The caller owns nothing: the data set and
	 * connection are closed in finally even on error.
	 */
	public static JSONObject getTotalBackupDetailsByDomain(long domainId) {
		JSONObject domainTotalBackupDetails = new JSONObject();
		DataSet backupDetailsDS = null;
		Connection connection = null;
		try {
			Column totalSizeColumn = Column.getColumn("RMPDCBackupInfo", "SIZE","TOTAL_SIZE").summation();
			totalSizeColumn.setColumnAlias("TOTAL_SIZE");
			Column backupCountColumn = Column.getColumn("RMPDCBackupInfo","DC_ID","BACKUP_COUNT").count();
			backupCountColumn.setColumnAlias("BACKUP_COUNT");
			
			SelectQuery dcBackupSelectQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
			dcBackupSelectQuery.addSelectColumn(totalSizeColumn);
			dcBackupSelectQuery.addSelectColumn(backupCountColumn);
			
			Criteria joinCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), 0);
			Join dcBackupJoin = new Join("RMPDCBackupInfo","RMPOperationInfo", joinCriteria, 1);
			dcBackupSelectQuery.addJoin(dcBackupJoin);
			
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo","DOMAIN_ID"),domainId,0);
			dcBackupSelectQuery.setCriteria(criteria);
			
			List groupByColumnList = new ArrayList();
			groupByColumnList.add(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColumnList);
			dcBackupSelectQuery.setGroupByClause(groupByClause);
			
			connection = RelationalAPI.getInstance().getConnection();
			backupDetailsDS =RelationalAPI.getInstance().executeQuery(dcBackupSelectQuery,connection);
			
			Long totalBackupSize= 0L;
			Long totalBackupCount = 0L;
			if(backupDetailsDS.next()){
				totalBackupSize = (Long)backupDetailsDS.getAsLong("TOTAL_SIZE");
				totalBackupCount = (Long)backupDetailsDS.getAsLong("BACKUP_COUNT");
			}
			
			// dcCount comes from a separate DCUtil lookup and is not derived from the backup rows,
			// so it can be nonzero when backupCount is 0.
			domainTotalBackupDetails.put("dcCount",DCUtil.getDCsList(domainId,true,true,1,-1).length());
			domainTotalBackupDetails.put("totalSize", totalBackupSize);
			domainTotalBackupDetails.put("backupCount", totalBackupCount);
			
		} catch(Exception e){
			LogWriter.bmr.severe("Exception at getTotalBackupDetailsByDc: "+e.getMessage());
			e.printStackTrace();
		} finally{
			DBUtil.closeDataSetAndConnection(backupDetailsDS, connection);
		}
		return domainTotalBackupDetails;
	}
	
	/**
	 * Same aggregate as getTotalBackupDetailsByDomain, but limited to operations whose STATUS
	 * equals the Failed ordinal. The count is returned as failedBackupCount, and dcCount comes
	 * from a DCUtil call with a different third argument.
	 */
	public static JSONObject getTotalFailedBackupDetailsByDomain(long domainId) {
		JSONObject domainTotalBackupDetails = new JSONObject();
		DataSet backupDetailsDS = null;
		Connection connection = null;
		try {
			Column totalSizeColumn = Column.getColumn("RMPDCBackupInfo", "SIZE","TOTAL_SIZE").summation();
			totalSizeColumn.setColumnAlias("TOTAL_SIZE");
			Column backupCountColumn = Column.getColumn("RMPDCBackupInfo","DC_ID","BACKUP_COUNT").count();
			backupCountColumn.setColumnAlias("BACKUP_COUNT");
			
			SelectQuery dcBackupSelectQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
			dcBackupSelectQuery.addSelectColumn(totalSizeColumn);
			dcBackupSelectQuery.addSelectColumn(backupCountColumn);
			
			Criteria joinCriteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), Column.getColumn("RMPDCBackupInfo", "OPERATION_ID"), 0);
			Join dcBackupJoin = new Join("RMPDCBackupInfo","RMPOperationInfo", joinCriteria, 1);
			dcBackupSelectQuery.addJoin(dcBackupJoin);
			
			Criteria domainCriteria = new Criteria(Column.getColumn("RMPOperationInfo","DOMAIN_ID"),domainId,0);
			Criteria failedBackupCriteria = new Criteria(Column.getColumn("RMPOperationInfo","STATUS"),OperationStatus.Failed.ordinal(),0);
			Criteria criteria = domainCriteria.and(failedBackupCriteria);
			dcBackupSelectQuery.setCriteria(criteria);
			
			List groupByColumnList = new ArrayList();
			groupByColumnList.add(Column.getColumn("RMPOperationInfo", "DOMAIN_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColumnList);
			dcBackupSelectQuery.setGroupByClause(groupByClause);
			
			connection = RelationalAPI.getInstance().getConnection();
			backupDetailsDS =RelationalAPI.getInstance().executeQuery(dcBackupSelectQuery,connection);
			
			Long totalBackupSize= 0L;
			Long totalBackupCount = 0L;
			if(backupDetailsDS.next()){
				totalBackupSize = (Long)backupDetailsDS.getAsLong("TOTAL_SIZE");
				totalBackupCount = (Long)backupDetailsDS.getAsLong("BACKUP_COUNT");
			}
			
			domainTotalBackupDetails.put("dcCount",DCUtil.getDCsList(domainId,true,false,1,-1).length());
			domainTotalBackupDetails.put("totalSize", totalBackupSize);
			domainTotalBackupDetails.put("failedBackupCount", totalBackupCount);
			
		} catch(Exception e){
			LogWriter.bmr.severe("Exception at getTotalBackupDetailsByDc: "+e.getMessage());
			e.printStackTrace();
		} finally{
			DBUtil.closeDataSetAndConnection(backupDetailsDS, connection);
		}
		return domainTotalBackupDetails;
	}

	/**
	 * Returns one row per DC in the domain that matches the BACKUP_CONFIGURATION_STATUS filter,
	 * grouped by DC id and name and ordered by ascending DC id. Paging applies to DCs, not to
	 * individual backups. The domain totals add up only the DCs on the current page; for example,
	 * two DCs with 100 and 250 give a totalSize of 350.
	 */
	public static JSONObject getBackupDetailsByDomain(long domainId, int pageNo, int pageSize) {
		JSONObject domainTotalBackupDetails = new JSONObject();
		DataSet backupDetailsDS = null;
		Connection connection = null;
		try {
			Column dcIdColumn = Column.getColumn("RMPDCBackupInfo", "DC_ID");
			Column totalSizeColumn = Column.getColumn("RMPDCBackupInfo", "SIZE","TOTAL_SIZE").summation();
			totalSizeColumn.setColumnAlias("TOTAL_SIZE");
			Column backupCountColumn = Column.getColumn("RMPDCBackupInfo","DC_ID","BACKUP_COUNT").count();
			backupCountColumn.setColumnAlias("BACKUP_COUNT");
			SelectQuery dcBackupSelectQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));
			dcBackupSelectQuery.addSelectColumn(dcIdColumn);
			dcBackupSelectQuery.addSelectColumn(totalSizeColumn);
			dcBackupSelectQuery.addSelectColumn(backupCountColumn);
			dcBackupSelectQuery.addSelectColumn(Column.getColumn("RMPDomainControllers", "DC_NAME"));
			
			Criteria joinCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "DC_ID"), dcIdColumn,0);
			Join dcBackupJoin = new Join("RMPDCBackupInfo","RMPDomainControllers", joinCriteria, 1);
			dcBackupSelectQuery.addJoin(dcBackupJoin);
			
			Criteria domainCriteria = new Criteria(Column.getColumn("RMPDomainControllers","DOMAIN_ID"),domainId,0);
			Criteria backupConfigStatusCriteria = new Criteria(Column.getColumn("RMPDomainControllers", "BACKUP_CONFIGURATION_STATUS"),-1,1);
			Criteria criteria = domainCriteria.and(backupConfigStatusCriteria);
			dcBackupSelectQuery.setCriteria(criteria);
			
			
			List groupByColumnList = new ArrayList();
			groupByColumnList.add(Column.getColumn("RMPDCBackupInfo", "DC_ID"));
			groupByColumnList.add(Column.getColumn("RMPDomainControllers", "DC_NAME"));
			GroupByClause groupByClause = new GroupByClause(groupByColumnList);
			dcBackupSelectQuery.setGroupByClause(groupByClause);
			
			dcBackupSelectQuery.addSortColumn(new SortColumn(Column.getColumn("RMPDCBackupInfo", "DC_ID"),true));
			
			dcBackupSelectQuery.setRange(new Range((pageNo-1)*pageSize+1,pageSize));
			
			connection = RelationalAPI.getInstance().getConnection();
			backupDetailsDS =RelationalAPI.getInstance().executeQuery(dcBackupSelectQuery,connection);
			
			JSONArray dcArr= new JSONArray();
			Long domainBackupSize = 0L;
			Long domainBackupCount = 0L;
			
			while(backupDetailsDS.next()){
				Long dcId = (Long)backupDetailsDS.getAsLong("DC_ID");
				Long dcTotalBackupSize = (Long)backupDetailsDS.getAsLong("TOTAL_SIZE");
				Long dcBackupCount = (Long)backupDetailsDS.getAsLong("BACKUP_COUNT");
				String dcName = (String)backupDetailsDS.getAsString("DC_NAME");
				JSONObject dcJSON = new JSONObject();
				dcJSON.put("dcId", dcId);
				dcJSON.put("dcName", dcName);
				dcJSON.put("totalSize", dcTotalBackupSize);
				dcJSON.put("backupCount", dcBackupCount);
				
				// Runs one extra query per DC to find the latest backup, which is element 0 of the
				// START_TIME-descending list. When that list is empty, recentBackupStatus is -1.
				// For pageNo 1, the range start computes to 1 whatever the size argument is.
				JSONObject dcBackupInfo = getBackupDetailsByDC(dcId, 1, -1);
				JSONArray backupDetails = dcBackupInfo.getJSONArray("backupDetails");
				int recentBackupStatus= backupDetails.length() > 0 ?backupDetails.getJSONObject(0).getInt("status"):-1;
				String nextBackupSchedule = DateTimeUtil.formatDate(DCBackupScheduler.getNextBackupSchedule(dcId));
				dcJSON.put("recentBackupStatus",recentBackupStatus);
				dcJSON.put("nextBackupSchedule",nextBackupSchedule);
				dcArr.put(dcJSON);
				domainBackupSize += dcTotalBackupSize;
				domainBackupCount += dcBackupCount;
			}
			
			domainTotalBackupDetails.put("dcDetails", dcArr);
			domainTotalBackupDetails.put("totalSize", domainBackupSize);
			domainTotalBackupDetails.put("backupCount", domainBackupCount);
			
		} catch(Exception e){
			LogWriter.bmr.severe("Exception at getTotalBackupDetailsByDc: "+e.getMessage());
			e.printStackTrace();
		} finally{
			DBUtil.closeDataSetAndConnection(backupDetailsDS, connection);
		}
		return domainTotalBackupDetails;
	}

	/**
	 * Both the DC id and the operation id must match before the stored key is returned. A missing
	 * row, a null column and an exception all give the same empty result, so callers cannot tell
	 * them apart. Unlike the other methods, this one logs the message but not the stack trace.
	 */
	public static String retrieveBackupDecryptionKey(long dcId,long backupId) {
		String secretKey = "";
		try {
			SelectQuery sQuery = new SelectQueryImpl(Table.getTable("RMPDCBackupInfo"));
			sQuery.addSelectColumn(Column.getColumn("RMPDCBackupInfo", "*"));
			Criteria dcCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo","DC_ID"),dcId,0);
			Criteria operationCriteria = new Criteria(Column.getColumn("RMPDCBackupInfo","OPERATION_ID"),backupId,0);
			sQuery.setCriteria(dcCriteria.and(operationCriteria));
			DataObject dataObject = CommonUtil.getPersistence().get(sQuery);
			if(!dataObject.isEmpty()){
				Row row = dataObject.getFirstRow("RMPDCBackupInfo");
				secretKey = (String)row.get("SECRET_KEY");
				if(secretKey == null){
					secretKey = "";
				}
			}
		} catch (Exception e) {
			LogWriter.bmr.severe("Exception at retrieveBackupDecryptionKey: "+e.getMessage());
		}
		return secretKey;
	}
}

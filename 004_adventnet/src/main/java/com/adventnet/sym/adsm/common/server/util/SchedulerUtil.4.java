package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.security.server.SmbjUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class SchedulerUtil {

	public static Boolean isActionsAllowedForScheduler(Long scheduleId,Long loginId,String action)
    	   {
		Boolean isActionsAllowedForScheduler=Boolean.FALSE;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.addJoin(new Join("Schedule","ADSMScheduler", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.addJoin(new Join("Schedule","ADSMAutomation", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.addJoin(new Join("Schedule",ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE, new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.addJoin(new Join("Schedule","ADSMAdvancedScheduler", new String[]{"SCHEDULE_ID"},new String[]{"SCHEDULE_ID"},1));
			query.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleId,0));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Row row = dataObj.getRow("ADSMScheduler");
			Long createdBy = null;
			if(row != null){
				createdBy = (Long)row.get("LOGIN_ID");
				String schedulerName = (String)row.get("SCHEDULER_NAME");
				// Built-in schedulers may only be enabled or disabled
				if((schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler")||schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler")||schedulerName.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports")) && (!(action.equalsIgnoreCase("Enable")))&&(!(action.equalsIgnoreCase("Disable"))) ){
					isActionsAllowedForScheduler=Boolean.FALSE;
				}
				else{
					// If this row's LOGIN_ID is null, this throws, and the catch returns false.
					if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || createdBy.equals(loginId)) {
						isActionsAllowedForScheduler=Boolean.TRUE;
					}
				}
	    	}
			else if((row = (Row)dataObj.getRow("ADSMAutomation")) != null){
				createdBy = (Long)row.get("CREATED_BY");
				if (createdBy.equals(loginId) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
					isActionsAllowedForScheduler=Boolean.TRUE;
				}
			}
			else if((row = (Row)dataObj.getRow("ADSMAdvancedScheduler")) != null){
				createdBy = (Long)row.get("LOGIN_ID");
				if (createdBy.equals(loginId) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
					isActionsAllowedForScheduler=Boolean.TRUE;
				}
			}
			else if((row = (Row)dataObj.getRow(ACCConstants.ADSM_ACCESS_CERTIFICATON_DETAILS_TABLE)) != null){
				createdBy = (Long)row.get("CREATED_BY");
				if (createdBy.equals(loginId) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
					isActionsAllowedForScheduler=Boolean.TRUE;
				}
			}
			// A share to this login can grant edit even when the ownership checks above said no.
			// Any query failure still leaves the answer false.
			if(action.equalsIgnoreCase("edit") && isSchedulerEditableForHDT(scheduleId,loginId)){
				isActionsAllowedForScheduler=Boolean.TRUE;
			}else if(action.equalsIgnoreCase("share") && loginId.equals(createdBy)){
				isActionsAllowedForScheduler=Boolean.TRUE;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isActionsAllowedForScheduler;
 }

	public static boolean isSchedulerEditableForHDT(Long scheduleId,Long loginId) {
		boolean isAllowed = false;
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ScheduleIdVsLoginIdMapping"));
			sq.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping","*"));
			Criteria criteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","SCHEDULE_ID"),scheduleId,0);
			Criteria hdtDirectUserCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),loginId,0);
			// A LOGIN_ID of -1 marks a share to every technician, so those rows are fetched along
			// with the direct and group shares.
			hdtDirectUserCriteria = hdtDirectUserCriteria.or(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),-1L,0));
			ArrayList<Long> mappedGroupIds =  getTechnicianGroupIds(loginId);
			Criteria hdtGroupUserCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","TECHNICIAN_TYPE"),DelegationUtil.TECHNICIAN_GROUP,0);
			// Group shares count only for the groups this login belongs to.
			hdtGroupUserCriteria = hdtGroupUserCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),mappedGroupIds.toArray(),8));
			criteria = criteria.and(hdtDirectUserCriteria.or(hdtGroupUserCriteria));
			sq.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator it = dataObject.getRows("ScheduleIdVsLoginIdMapping");
			String allTechnicianPermission = null;
			String hdtPermission = null;
			String groupBasedHDTPermission = null;
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long delegatedLoginId = (Long) r.get("LOGIN_ID");
				Integer typeOf = (Integer) r.get("TECHNICIAN_TYPE");
				String permission = (String)r.get("PERMISSION");
				if(delegatedLoginId.equals(loginId)){
					hdtPermission = permission;
				}
				else if (delegatedLoginId.equals(-1L)) {
					allTechnicianPermission = permission;
				}
				else if(typeOf.equals(DelegationUtil.GROUP_DATA)){
					if(groupBasedHDTPermission == null){
						groupBasedHDTPermission = permission;
					}
					else if(groupBasedHDTPermission.equalsIgnoreCase(READ_ONLY)){
						groupBasedHDTPermission = permission;
					}
				}
			}
			// Direct share wins over group share, which wins over the share to all technicians
			String overallHDTPermission = hdtPermission;
			if(overallHDTPermission == null){
				overallHDTPermission = groupBasedHDTPermission;
			}
			if(overallHDTPermission == null){
				overallHDTPermission = allTechnicianPermission;
			}
			if(overallHDTPermission != null && overallHDTPermission.equalsIgnoreCase(READ_AND_WRITE)){
				isAllowed = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isAllowed;
	}
	
	public static String READ_AND_WRITE = "rw";
	
	public static String READ_ONLY = "r";

	public static Boolean isSchedulerAvailableAsOwner(Long loginId)
    {	
    	Boolean isSchedulerAvailableAsOwner=Boolean.FALSE;
    	try 
       { 
    		// Returns true as soon as any scheduler, advanced scheduler, automation or
    		// certification row is owned by this login. Query errors yield false.
    		Criteria crit = new Criteria(Column.getColumn("ADSMScheduler","LOGIN_ID"),loginId,0);
    		DataObject dataObj = CommonUtil.getPersistence().get("ADSMScheduler",crit);
    		Row row = dataObj.getRow("ADSMScheduler");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    		crit = new Criteria(Column.getColumn("ADSMAdvancedScheduler","LOGIN_ID"),loginId,0);
    		dataObj = CommonUtil.getPersistence().get("ADSMAdvancedScheduler",crit);
    		row = dataObj.getRow("ADSMAdvancedScheduler");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    		crit = new Criteria(Column.getColumn("ADSMAutomation","CREATED_BY"),loginId,0);
    		dataObj = CommonUtil.getPersistence().get("ADSMAutomation",crit);
    		row = dataObj.getRow("ADSMAutomation");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    		crit = new Criteria(Column.getColumn("ADSMACCDetails","CREATED_BY"),loginId,0);
    		dataObj = CommonUtil.getPersistence().get("ADSMACCDetails",crit);
    		row = dataObj.getRow("ADSMACCDetails");
    		if(row != null){
    			isSchedulerAvailableAsOwner = true;
    			return isSchedulerAvailableAsOwner;
    		}
    	}
    	catch(Exception e)
       {
    		e.printStackTrace();
    	}
    	return isSchedulerAvailableAsOwner;
    }
	
	public static void deleteSharesOfUserHDT(long loginId) {
		// Technician type 1 means shares made directly to the user. Type 2, below, means shares
		// made to a group.
		deleteSharesOfHDT(loginId, 1);
	}
	
	public static void deleteSharesOfGroupHDT(long loginId) {
		deleteSharesOfHDT(loginId, 2);
	}
	
	public static void deleteSharesOfHDT(long loginId,int technicianType){
		try{
			Criteria deleteCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
			// Only this login's rows of the given technician type are deleted. Errors are printed
			// and otherwise ignored.
			deleteCriteria = deleteCriteria.and(Column.getColumn("ScheduleIdVsLoginIdMapping", "TECHNICIAN_TYPE"), technicianType, 0);
			CommonUtil.getPersistence().delete(deleteCriteria);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static Boolean checkForPermission(Long loginId, String filePath)
    {
    	try
       {
    		// Strip the leading "../" (either separator) from audit-data paths, so the later ".."
    		// rejection does not refuse these known relative report paths.
    		if(filePath.startsWith(".."+File.separator+"audit-data") || filePath.startsWith("../audit-data") || filePath.startsWith("..\\audit-data")){
    			filePath = filePath.substring(3);
    		}
			// Any remaining parent-directory step is refused before the path is resolved.
			if(filePath.contains("..")){
				return false;
			}
			File file = null;
			com.hierynomus.smbj.share.File smbFile = null;
			String absolutePath;
			String folderPath;
			boolean isSharedPath = SmbjUtil.isValidUNCPath(filePath,true);
			if(isSharedPath){
				smbFile = SmbjUtil.getSmbJFile(filePath, "", true, false);
				absolutePath = smbFile.getUncPath();
				// A UNC path uses backslashes, so the folder is everything before the last one.
				folderPath = absolutePath.substring(0, absolutePath.lastIndexOf("\\"));
			}
			else {
				if(filePath.startsWith("audit-data")) {
					// Relative audit-data paths are resolved under the server home before
					// canonicalising, so the folder and path match how they are stored.
					filePath = System.getProperty("server.home") + "\\" + filePath;
					file = new File(filePath).getCanonicalFile();
				} else {
					file = new File(filePath).getCanonicalFile();
				}
				folderPath = file.getParent();
				absolutePath = file.getAbsolutePath();
			}
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSchedulerAuditMapping"));
			Join join = new Join("ADSMSchedulerAuditMapping","Schedule_Audit",new String[]{"AUDIT_ID"},new String[]
			{"AUDIT_ID"},2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMSchedulerAuditMapping","AUDIT_ID"));
			query.addSelectColumn(Column.getColumn("Schedule_Audit","SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("Schedule_Audit","AUDIT_ID"));

			Criteria criteria = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"),folderPath,0);

			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Row auditRow = null;
			auditRow = dataObject.getRow("Schedule_Audit");
			
			// First lookup matches the exact parent folder. If it fails, a second lookup tries the
			// zip's folder with escaped backslashes, or the file path itself.
			if(auditRow == null && (file != null || smbFile != null))
				{
				String fileName;
				if(file != null) {
					fileName = file.getPath();
				}
				else {
					fileName = absolutePath;
				}
				if(fileName.endsWith(".zip"))
					{
					// Backslashes are doubled so the folder path survives as a pattern. For
					// example, C:\a becomes C:\\a.
					criteria = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"),folderPath.replaceAll("\\\\","\\\\\\\\"),12);
					}
				else
					{
				criteria = new Criteria(Column.getColumn("ADSMSchedulerAuditMapping","DIRECTORY_NAME"),fileName,0);
					}
				query.setCriteria(criteria);
			    dataObject = CommonUtil.getPersistence().get(query);
			    auditRow = dataObject.getRow("Schedule_Audit");
			}
			
			// Once an audit row maps the file to a schedule, the admin passes. Others pass as
			// owner or sharee. Otherwise the later checks still run.
			if(auditRow != null){
				if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				Long scheduleId = (Long)auditRow.get("SCHEDULE_ID");
				String[] schedulerTables = new String[]{"ADSMScheduler","ADSMAdvancedScheduler","ADSMAuditScheduler"};
				for (String table : schedulerTables) {
					Criteria crit = new Criteria(Column.getColumn(table,"LOGIN_ID"),loginId,0);
					crit = crit.and(new Criteria(Column.getColumn(table,"SCHEDULE_ID"), scheduleId,0));
					DataObject dObj = CommonUtil.getPersistence().get(table,crit);
					Row row = dObj.getRow(table);
					// The query already filters on LOGIN_ID, so a found row always means this user
					// owns it.
					if(row != null){
						Long createdBy = (Long)row.get("LOGIN_ID");
						if (createdBy.equals(loginId)) {
							if(smbFile != null){
								smbFile.close();
							}
							return Boolean.TRUE;
						}
						else{
							if(smbFile != null){
								smbFile.close();
							}
							return Boolean.FALSE;
						}
					}
				}
				if(isSharedScheduler(scheduleId, loginId,false)){
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				if(smbFile != null){
					smbFile.close();
				}
			}
			// Fallback for run-now reports, whose folder is known only to the in-memory run-now
			// object. The folder is tried first, then the full path.
			final String[] schedulerTables = new String[]{"ADSMScheduler","ADSMAdvancedScheduler","ADSMAuditScheduler"};
			SchedulerRunNowObject schedulerRunNowObject = SchedulerRunNowObject.getInstance();
			Long scheduleId = schedulerRunNowObject.getScheduleIdFromReportDir(folderPath);
			if(scheduleId == null){
				scheduleId = schedulerRunNowObject.getScheduleIdFromReportDir(absolutePath);
			}
			if(scheduleId != null){
				if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
				{
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				for (String table : schedulerTables) {
					query = new SelectQueryImpl(Table.getTable(table));
					query.addSelectColumn(Column.getColumn(table,"SCHEDULE_ID"));
					query.addSelectColumn(Column.getColumn(table,"LOGIN_ID"));
					if(table.equalsIgnoreCase("ADSMAdvancedScheduler")){
						query.addSelectColumn(Column.getColumn(table,"ADMP_SCHEDULE_ID"));
					}
					criteria = new Criteria(Column.getColumn(table,"SCHEDULE_ID"),scheduleId,0);
					criteria = criteria.and(new Criteria(Column.getColumn(table,"LOGIN_ID"),loginId,0));
					query.setCriteria(criteria);
					dataObject = CommonUtil.getPersistence().get(query);
					if(dataObject.getRow(table) != null){
						if(smbFile != null){
							smbFile.close();
						}
						return Boolean.TRUE;
					}
				}
				if(isSharedScheduler(scheduleId,loginId,false)){
					if(smbFile != null){
						smbFile.close();
					}
					return Boolean.TRUE;
				}
				if(smbFile != null){
					smbFile.close();
				}
				return Boolean.FALSE;
			}
			// Last resort: derive the scheduler name from the report folder name and match it
			// against stored names.
			String schedulerName;
			if(isSharedPath){
				schedulerName = SmbjUtil.getSchedulerNameFromFilePath(smbFile);
			}else{
				schedulerName = getSchedulerNameFromFilePath(file);
			}
			if(smbFile != null){
				smbFile.close();
			}
			// Rows from all three scheduler tables are merged into one data object, so the loops
			// below can check each table in turn.
			dataObject = CommonUtil.getPersistence().constructDataObject();

			if(schedulerName != null){
				for (String table : schedulerTables) {
					query = new SelectQueryImpl(Table.getTable(table));
					query.addSelectColumn(Column.getColumn(table,"SCHEDULE_ID"));
					query.addSelectColumn(Column.getColumn(table,"LOGIN_ID"));
					query.addSelectColumn(Column.getColumn(table,"SCHEDULER_NAME"));
					query.addSelectColumn(Column.getColumn(table,"FILE_SERVER_PATH"));
					// The wildcard pattern lets stored names containing spaces match the
					// space-free name taken from the folder.
					criteria = new Criteria(Column.getColumn(table,"SCHEDULER_NAME"),getSearchPattern(schedulerName), 2);
					query.setCriteria(criteria);
					dataObject.merge(CommonUtil.getPersistence().get(query));
				}
			
				Boolean isSchedulerAvailable = Boolean.FALSE;
				for (String table : schedulerTables) {
					Iterator it = dataObject.getRows(table);
					while(it.hasNext())
					{
						if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
						{
							return Boolean.TRUE;
						}
						Row row = (Row)it.next();
						String name= (String)row.get("SCHEDULER_NAME");
						// Spaces are removed before comparing, to match the folder-derived name
						// exactly.
						name = name.replaceAll(" ", "");
						if(name.equals(schedulerName))
						{
							Long id = (Long)row.get("SCHEDULE_ID");
							Criteria loginIdCrit = new Criteria(Column.getColumn(table,"SCHEDULE_ID"),id,0);
							loginIdCrit = loginIdCrit.and(new Criteria(Column.getColumn(table,"LOGIN_ID"),loginId,0));
							Row schedulerRow = dataObject.getRow(table,loginIdCrit);
							Boolean isAccessible = Boolean.FALSE;
							if(schedulerRow == null)
							{
								if(isSharedScheduler(id, loginId,false) || loginId.equals(CommonUtil.ADMIN_LOGIN_ID))
								{
									isAccessible = Boolean.TRUE;
								}
							}else{
								isAccessible = Boolean.TRUE;
							}
							String path = ((String)row.get("FILE_SERVER_PATH")).toLowerCase();
							// A name match whose FILE_SERVER_PATH prefixes the folder decides
							// access. An inaccessible match denies at once, even if another match
							// would allow it.
							if((folderPath.toLowerCase()).startsWith(path) && isAccessible == false)
							{
								return Boolean.FALSE;
							}
							else if((folderPath.toLowerCase()).startsWith(path) && isAccessible == true)
							{
								isSchedulerAvailable = Boolean.TRUE;
							}
						}
					}
				}
				if(isSchedulerAvailable)
				{
					return Boolean.TRUE;
				}
			}
			
			// When no scheduler name could be derived, this throws, and the catch returns false.
			if(schedulerName.equalsIgnoreCase("RiskAssessment_") && HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT)){
				return Boolean.TRUE;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return Boolean.FALSE;
	} 

	// Report folder name without its trailing date suffix
	public static String getSchedulerNameFromFilePath(File file) {
		// Removes a trailing dd-dd-dd group from the parent folder name. For example,
		// Users_12-05-23 becomes Users_.
		return file.getParentFile().getName().replaceAll("(.*?)(\\d{2}-\\d{2}-\\d{2})$", "$1");
	}

	// Wildcard pattern matching the name with any characters between its letters
	public static String getSearchPattern(String schedulerName)
    {
    	// For example, "ab" becomes "*a*b*". An empty name gives "*".
    	String searchPattern = "*";
    	for(int i=0;i<schedulerName.length();i++)
       {
    		searchPattern =searchPattern + schedulerName.charAt(i);
    		searchPattern +="*"; 
    	}  
    	return searchPattern;
    }
	
	public static Boolean isSharedScheduler(Long scheduleId,Long loginId,boolean checkWritePermission)
    {
    	try
       {
    		// The first lookup checks shares to this login or to all technicians (-1). When
    		// checkWritePermission is set, only "rw" shares count.
    		Criteria shareScheduleCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),new Long[]{loginId,-1L},8);
    		shareScheduleCriteria = shareScheduleCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","SCHEDULE_ID"), scheduleId, 0));
    		if(checkWritePermission){
    		shareScheduleCriteria = shareScheduleCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","PERMISSION"), "rw", 0));
    		}
    		Row shareRow = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping",shareScheduleCriteria).getRow("ScheduleIdVsLoginIdMapping");
    		if(shareRow != null)
    		{
    			return Boolean.TRUE;
    		}
			// The second lookup checks shares made to any group this login belongs to.
			ArrayList<Long> mappedGroupIds =  getTechnicianGroupIds(loginId);
			// With no groups, the group lookup is skipped and the result is false.
			if(mappedGroupIds.isEmpty()){
				return Boolean.FALSE;
			}
			Long[] groupId = mappedGroupIds.toArray(new Long[mappedGroupIds.size()]);
			shareScheduleCriteria = new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),groupId,8);
			shareScheduleCriteria = shareScheduleCriteria.and(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","SCHEDULE_ID"), scheduleId, 0));
			shareRow = CommonUtil.getPersistence().get("ScheduleIdVsLoginIdMapping",shareScheduleCriteria).getRow("ScheduleIdVsLoginIdMapping");
			if(shareRow != null)
			{
				return Boolean.TRUE;
			}
    	}catch(Exception e)
       {
    		e.printStackTrace();
    	}
    	return Boolean.FALSE;
    }	
}

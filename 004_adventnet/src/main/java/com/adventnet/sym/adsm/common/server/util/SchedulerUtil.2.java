package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;

/**
 * Static helpers that read and build scheduler settings: report folders, container and domain lists,
 * mail settings, and task admin status.
 */
public class SchedulerUtil {

	public static boolean isCustomScheduler(Long scheduleId, String scheduleTableName) {
		boolean custom = false;
		try {
			Column col = Column.getColumn(scheduleTableName, "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get(scheduleTableName, crit);
			if (!dob.isEmpty()) {
				Row r = dob.getFirstRow(scheduleTableName);
				custom = (Boolean) r.get("CUSTOM_SCHEDULER");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return custom;
	}

	/**
	 * Builds the folder a schedule's reports are written to and returns its path, or "" if an
	 * exception is thrown before the path is set. Overwrite reuses one folder per schedule and
	 * deletes its files first; otherwise each run gets a dated, timed subfolder.
	 */
	public static String makeDirectory(Long loginId, Long schedule_id, String scheduleName, String filePath, boolean overWrite, boolean dontCreateExtraFolder) {
		String dir = "";
		String dir1 = "";
		try {
			if (!filePath.endsWith(File.separator)) {
				filePath = filePath + File.separator;
			}
			// Spaces are dropped before the name is used in paths, so "My Report" and "MyReport"
			// share a folder and match the same old files.
			scheduleName = scheduleName.replaceAll(" ", ""); // No I18N
			if (overWrite) {
				dir = "reports" + File.separator + scheduleName;
				File file = new File(filePath + dir);

				// To check whether a File or Object is a Directory 
				if (file.exists() && file.isDirectory()) {
					// listFiles returns null if the folder cannot be read; the loop would then
					// throw and be caught, leaving dir1 as "".
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
				// With both flags set, reports go straight into filePath, so old files are found
				// by name: any file whose base name ends with "_" plus the schedule name is
				// deleted.
				if(dontCreateExtraFolder){
					dir = "";
					File file1 = new File(filePath); // No I18N
					if (file1.exists() && file1.isDirectory()) {
                        File[] files = file1.listFiles(); // No I18N
                        for (int i = 0; i < files.length; i++) {
							File file2 = files[i];
							// Compare the file name without its extension
							String fileName = FilenameUtils.removeExtension(file2.getName());
							if (fileName.endsWith("_" + scheduleName)) {
								file2.delete(); // Remove earlier files of this schedule
                            } 
                        } 
                    } 
                } 
            } 
            // With only dontCreateExtraFolder set, dir stays "" and reports go straight into
            // filePath without deleting anything.
            if(!overWrite && !dontCreateExtraFolder){
				Long time = System.currentTimeMillis();
				Date date = new Date(time);
				Hashtable dateFormats = DateTimeUtil.getDateTimeFormats(loginId);
				String dateFormat = (String) dateFormats.get("dateFormat"); // No i18N
				// hh is the 12-hour clock, so runs twelve hours apart on the same date get the
				// same folder name.
				String timeFormat = "hh-mm-ss"; // NO I18N
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat); // NO I18N
				String formattedCurrentDate = simpleDateFormat.format(date);
				// Commas, slashes and spaces are stripped so the user's date format yields one
				// safe folder name; for example "Jan 5, 2024" becomes "Jan52024".
				formattedCurrentDate = formattedCurrentDate.replaceAll("[,/ ]", "");
				SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(timeFormat); // NO I18N
				String formattedCurrentTime = simpleTimeFormat.format(date);
				scheduleName = scheduleName.trim();
				scheduleName = scheduleName.replaceAll("\t", " ");
				// The time is joined to the name with no separator, for example
				// "reports/Jan52024/Weekly03-15-42".
				dir = "reports" + File.separator + formattedCurrentDate + File.separator + scheduleName + formattedCurrentTime;
			}
			dir1 = filePath + dir;
			File f = new File(dir1); 
			// Locks on the class so two schedules in this JVM do not race on the exists and mkdirs
			// checks for the same path.
			synchronized(SchedulerUtil.class){
				if (!f.exists()) {
					boolean isCustomDirCreated = f.mkdirs();
					System.out.println("Folder Created at " + dir1 + ":" + isCustomDirCreated);

					//If mkdirs fails to create dir in custom directory
					if (!isCustomDirCreated) {
						//use default folder as a fallback
						dir1 = ".." + File.separator + "audit-data" + File.separator + dir;//No i18N
						f = new File(dir1);

						//Creates folder if not exists
						if(!f.exists()){  
							boolean folderCreated = f.mkdirs();
							System.out.println("Folder Created at " + dir1 + ":" + folderCreated);
						}

						//Gets canonical file path
						dir1 = f.getCanonicalPath();
					}
				}else if(!Files.isWritable(Paths.get(dir1))){
					//use default folder as a fallback
					dir1 = ".." + File.separator + "audit-data" + File.separator + "reports";//No i18N
					f = new File(dir1);

					//Creates folder if not exists
					if(!f.exists()){  
						f.mkdirs();
					}

					dir1 = f.getCanonicalPath();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dir1;
	}

	/**
	 * Collects everything needed to run a scheduled report into one table. On any exception the
	 * partly filled table is returned.
	 */
	public static Hashtable getScheduledReportsDetails(Long scheduleId) {
		String ScheduleName = null;
		String filePath = null;
		Long Schedule_Id = 0L;
		// 1 is the default login id, used only if the schedule has no ADSMScheduler row.
		Long loginId = 1L;
		String domainName = null;
		String description = null;
		String attachment_type = null;
		boolean overWrite = false;
		boolean dont_create_extra_folder = false;
		boolean isNotifyDisabled = false;
		int i = 0;
		ArrayList reportIDS = new ArrayList();
		Hashtable reportDetails = new Hashtable();
		try {
			Column col = Column.getColumn("Schedule", "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("Schedule", crit);
			if (!dataObj.isEmpty()) {
				// If no Schedule row exists, ScheduleName stays null before it is cleaned of
				// special characters.
				Row r = dataObj.getRow("Schedule");
				ScheduleName = (String) r.get("SCHEDULE_NAME");
			}
			ScheduleName = CommonUtil.replaceFolderSplChars(ScheduleName);
			reportDetails.put("ScheduleName", ScheduleName);//No i18N

			Column col1 = Column.getColumn("ADSMScheduler", "SCHEDULE_ID");
			Criteria crit1 = new Criteria(col1, scheduleId, QueryConstants.EQUAL);
			DataObject dataObj1 = CommonUtil.getPersistence().get("ADSMScheduler", crit1);
			if (!dataObj1.isEmpty()) {
				Row r = dataObj1.getRow("ADSMScheduler");
				Schedule_Id = (Long) r.get("SCHEDULE_ID");
				// This checks the default id, not the stored one, and loginId is overwritten by
				// LOGIN_ID right after.
				if(!TechnicianHandler.isLoginIdAvailable(loginId)){
					// fall back to the admin login id
					loginId = ADMPAuthUtil.ADMIN_LOGIN_ID;
				}
				loginId = (Long) r.get("LOGIN_ID");
				filePath = (String) r.get("FILE_SERVER_PATH");
				overWrite = (Boolean) r.get("OVERWRITE_FILES");
				dont_create_extra_folder = (Boolean)r.get("DONT_CREATE_EXTRA_FOLDER");//No i18N
				isNotifyDisabled = (Boolean) r.get("DISABLE_MAIL_NOTIFICATION");
				description = (String) r.get("DESCRIPTION");
				attachment_type = (String) r.get("ATTACHMENT_TYPE");
			}
			// Schedule_Id stays 0 when no ADSMScheduler row exists, so the lookups below then use
			// id 0.
			reportDetails.put("domainName", SchedulerUtil.getSchedulerDomains(Schedule_Id));
			reportDetails.put("loginId", loginId);
			reportDetails.put("OVERWRITE_FILES", overWrite);
			reportDetails.put("DONT_CREATE_EXTRA_FOLDER", dont_create_extra_folder);//No i18N
			reportDetails.put("DISABLE_MAIL_NOTIFICATION", isNotifyDisabled);
			reportDetails.put("description", description);
			reportDetails.put("attachment_type", attachment_type);

			if (filePath != null) {
				reportDetails.put("filePath", filePath); 
			} else {
				// With no FILE_SERVER_PATH stored, reports go under the audit-data folder next to
				// the working directory.
				filePath = ".." + File.separator + "audit-data";
				reportDetails.put("filePath", filePath);
			}
			//To fetch report ids to which they are mapped from ADSMScheduleReportsMapping table
			Column col2 = Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID");//No I18N
			Criteria criteria = new Criteria(col2, Schedule_Id, QueryConstants.EQUAL);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduleReportsMapping"));//No i18N
			query.addSelectColumn(Column.getColumn("ADSMScheduleReportsMapping", "*"));//No i18N
			// Sorted by ascending SCHEDULE_PRIORITY so reports run in the configured order.
			query.addSortColumn(new SortColumn("ADSMScheduleReportsMapping", "SCHEDULE_PRIORITY", true));//No i18N
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("ADSMScheduleReportsMapping");//No i18N

			while (it.hasNext()) {
				Hashtable inputs = new Hashtable();
				Row r = (Row) it.next();
				Integer report_id = (Integer) r.get("REPORT_ID");
				Long unique_id = (Long) r.get("SCHEDULER_VALUES_MAPPING");
				inputs.put("report_id", report_id);
				inputs.put("unique_id", unique_id);
				reportIDS.add(inputs);
			}
			reportDetails.put("reportIDS", reportIDS);

			// Mail ids from ADSMNotificationIds plus those of technicians the schedule is shared with
			ArrayList mailId = new ArrayList();
			Column column = Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID");
			Criteria criteria1 = new Criteria(column, Schedule_Id, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria1);
			Iterator iterator = datobject.getRows("ADSMNotificationIds");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				String mail_id = (String) r.get("MAIL_ID");
				mailId.add(mail_id);
			}
			// Technician mail ids are appended after the configured ones, with no duplicate
			// removal.
			mailId.addAll(getEmailIdsOfSharedScheduleTechnicianList(Schedule_Id));
			reportDetails.put("mailId", mailId);//No i18N

		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportDetails;
	}

	/**
	 * Returns the distinguished names of the OUs mapped to the schedule, joined on OBJECT_GUID to
	 * their details.
	 */
	public static ArrayList getSchedulerContainers(Long scheduleId){
		ArrayList containerList = new ArrayList();
		try{
			Table baseTable = Table.getTable("ADSMSchedulersOUMapping");
			Table joinTable = Table.getTable("ADSMOUDetails");
						
			SelectQuery query = new SelectQueryImpl(baseTable);
			Join join = new Join(baseTable, joinTable, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 1);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"));
									
			Criteria crit = new Criteria(Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			// Only OUs whose IS_DELETED equals 1 are returned.
			crit = crit.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), Integer.valueOf(1), QueryConstants.EQUAL));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObj.getRows("ADSMOUDetails");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				containerList.add((String)r.get("DISTINGUISHED_NAME"));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	/**
	 * Returns IS_EXCLUDE_CHILD_OU from the first mapping row, or false when none exists.
	 */
	public static Boolean getSchedulerExcludeChildContainers(Long scheduleId) {
		Boolean isExcludeChild = false;
		try {
			Column column = Column.getColumn("ADSMSchedulersExclChildMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, scheduleId, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExclChildMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExclChildMapping");
			if (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				isExcludeChild = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExcludeChild;
	}

	public static ArrayList getSchedulerExcludedContainers(Long schedule_id) {
		ArrayList containerList = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMSchedulersExcludeOUMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExcludeOUMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExcludeOUMapping");
			while (iterator.hasNext()) {
				Row r= (Row) iterator.next();
				containerList.add((String) r.get("OU_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	/**
	 * A null domainName matches every domain, as in the one-argument form.
	 */
	public static ArrayList getSchedulerExcludedContainers(Long schedule_id, String domainName) {
		ArrayList containerList = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMSchedulersExcludeOUMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			if(domainName != null) {
				criteria = criteria.and(Column.getColumn("ADSMSchedulersExcludeOUMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExcludeOUMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExcludeOUMapping");
			while (iterator.hasNext()) {
				Row r= (Row) iterator.next();
				containerList.add((String) r.get("OU_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	public static Boolean getSchedulerExcludeChildContainers(Long schedule_id, String domainName) {
		Boolean isExcludeChildOU = false;
		try {
			Column column = Column.getColumn("ADSMSchedulersExclChildMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			if(domainName != null) {
				criteria = criteria.and(Column.getColumn("ADSMSchedulersExclChildMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			}
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersExclChildMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersExclChildMapping");
			if (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				isExcludeChildOU = (Boolean)r.get("IS_EXCLUDE_CHILD_OU");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExcludeChildOU;
	}

	/**
	 * Unlike the exclusion lookups, domainName is always added to the filter here.
	 */
	public static ArrayList getSchedulerContainers(Long schedule_id, String domainName) {
		ArrayList containerList = new ArrayList();
		try {
			Column column = Column.getColumn("ADSMSchedulersOUMapping", "SCHEDULE_ID");
			Criteria criteria = new Criteria(column, schedule_id, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSMSchedulersOUMapping", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulersOUMapping", criteria);
			Iterator iterator = datobject.getRows("ADSMSchedulersOUMapping");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				containerList.add((String)r.get("OU_NAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return containerList;
	}

	/**
	 * Returns the folder and message recorded for an audit run, or an empty table if none is
	 * found.
	 */
	public static Hashtable getGeneratedReportDetailsFolder(Long auditId) {
		Hashtable folderPath = new Hashtable();
		try {
			Column column = Column.getColumn("ADSMSchedulerAuditMapping", "AUDIT_ID");
			Criteria criteria = new Criteria(column, auditId, QueryConstants.EQUAL);
			DataObject datobject = CommonUtil.getPersistence().get("ADSMSchedulerAuditMapping", criteria);
			if (!datobject.isEmpty()) {
				Row r = datobject.getFirstRow("ADSMSchedulerAuditMapping");
				folderPath.put("folderPath", (String) r.get("DIRECTORY_NAME"));
				folderPath.put("message", (String) r.get("MESSAGE"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return folderPath;
	}

	/**
	 * Returns the stored mailing format, "pdf" if none is set, or "" if the lookup throws.
	 */
	public static String getReportType(Long scheduleId) {
		String reportType = "";
		try {
			Column col = Column.getColumn("ADSMScheduler", "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("ADSMScheduler", crit);
			if (!dob.isEmpty()) {
				Row r = dob.getFirstRow("ADSMScheduler");
				reportType = (String) r.get("MAILING_FORMAT");
			}
			if(reportType == null){  // No MAILING_FORMAT stored: default to pdf
				reportType = "pdf";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reportType;
	}

	/**
	 * Reads the mail fields from the given table, using "" for null columns. The table is empty if
	 * no row exists.
	 */
	public static Hashtable getMailSendingSettings(Long scheduleId,String tableName) {
		Hashtable mailSenderSettings =  new Hashtable();
		try {
			Column col = Column.getColumn(tableName, "SCHEDULE_ID");
			Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get(tableName, crit);
			if (!dob.isEmpty()) {
				Row r = dob.getFirstRow(tableName);
				if(r.get("MAIL_SUBJECT") != null){
					mailSenderSettings.put("MAIL_SUBJECT",(String)r.get("MAIL_SUBJECT")); // No I18N
				}else{
					mailSenderSettings.put("MAIL_SUBJECT",""); // No I18N
				}
				if(r.get("MAIL_CONTENT") != null){
					mailSenderSettings.put("MAIL_CONTENT",(String)r.get("MAIL_CONTENT")); // No I18N
				}else{
					mailSenderSettings.put("MAIL_CONTENT",""); // No i18N
				}
				if(r.get("ATTACHMENT_TYPE") != null){
					mailSenderSettings.put("ATTACHMENT_TYPE",(String)r.get("ATTACHMENT_TYPE")); // No i18N
				}else{
					mailSenderSettings.put("ATTACHMENT_TYPE",""); // No i18N
				}
				if(r.get("SEND_LINK_IN_MAIL") != null){
					mailSenderSettings.put("SEND_LINK_IN_MAIL",(String)r.get("SEND_LINK_IN_MAIL")); // No I18N
				}else{
					mailSenderSettings.put("SEND_LINK_IN_MAIL",""); // No i18N
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailSenderSettings;
	}

	/**
	 * Returns true if any Schedule row has exactly this name.
	 */
	public static boolean checkForDuplicateScheduleName(String scheduleName) {
        boolean duplicate = false;
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)); // NO i18N
            if (!dataObj.isEmpty()) {
                duplicate = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duplicate;
    }

	public static ArrayList getSchedulerDomains(Long schedule_id) {
		ArrayList domainNames = new ArrayList();
		try {
			Column col = Column.getColumn("ADSMSchedulersDomainMapping", "SCHEDULE_ID");
			Criteria crit = new Criteria(col, schedule_id, QueryConstants.EQUAL);
			DataObject dob = CommonUtil.getPersistence().get("ADSMSchedulersDomainMapping", crit);
			if (!dob.isEmpty()) {
				Iterator it = dob.getRows("ADSMSchedulersDomainMapping");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					domainNames.add((String) row.get("DOMAIN_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainNames;
	}

	/**
	 * ADMIN_STATUS 3 enables the task and 4 disables it. A task with no Scheduled_Task row is left
	 * unchanged, and errors are only printed.
	 */
	public static void enableDisableTaskByName(String taskName, Boolean isLEEnabled) {
		try{
			Long taskId = PersistenceUtil.getIDByNameForTask(taskName);

			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL); // NO I18N

			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", crit);
			int statusValue = isLEEnabled ? 3 : 4;
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Scheduled_Task");
				row.set("ADMIN_STATUS", statusValue);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when ADMIN_STATUS is 3, the value written for enabled. Unlike the other helpers,
	 * errors are printed and then rethrown.
	 */
	public static boolean getScheduledTaskAdminStatus(String taskName) throws Exception{
		boolean status = false;
		try{
			Long taskId = PersistenceUtil.getIDByNameForTask(taskName);

			Criteria crit = new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL); // NO I18N

			DataObject dataObject = CommonUtil.getPersistence().get("Scheduled_Task", crit);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("Scheduled_Task");
				int intStatus = (Integer)row.get("ADMIN_STATUS");
				if(intStatus == 3){
					status =  true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return status;
	}

}

package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.hierynomus.smbj.share.DiskEntry;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchedulerInputsUtil {

	public static JSONObject getSchedulerList(JSONObject reqParams,
			ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb) {
		JSONObject responseObj = new JSONObject();
		try {

			Integer startIndex = reqParams.getInt("startIndex");
			Integer range = reqParams.getInt("range");
			boolean isNavigate = (boolean) reqParams.get("isNavigate");
			if (isNavigate) {
				NavigateRangeUtil.setDefaultRange("ScheduleReports", reqParams
						.getInt("range"), loginId);
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMScheduler"));

			Boolean ascending = reqParams.has("sortingOrder") ? (boolean) reqParams.get("sortingOrder") : true;
			String sortColumn = reqParams.has("sortCol") ? (String) reqParams
					.get("sortCol") : "SCHEDULE_ID";
			// SCHEDULE_TIME is a TASK_INPUT column, not an ADSMScheduler one. The TASK_INPUT join
			// is added below only when the view columns include SCHEDULE_TIME.
			if(sortColumn.equalsIgnoreCase("SCHEDULE_TIME")) {
				query.addSortColumn(new SortColumn(Column.getColumn("TASK_INPUT", sortColumn), ascending));
			}else{
				query.addSortColumn(new SortColumn(Column.getColumn("ADSMScheduler", sortColumn),ascending));
			}

			query.addSelectColumn(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMScheduler", "SCHEDULER_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMScheduler", "LOGIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMScheduler", "ATTACHMENT_TYPE"));
			for (int i = 0; i < viewColumnList.size(); i++) {
				HashMap details = (HashMap) viewColumnList.get(i);
				String columnName = (String) details.get("COLUMN_NAME");
				// These columns are not read from ADSMScheduler. They are filled in per row from
				// other tables further down, or taken from the joined TASK_INPUT.
				if (!columnName.equalsIgnoreCase("DOMAIN_NAME") && 
				    !columnName.equalsIgnoreCase("EMAIL_Address") && 
				    !columnName.equalsIgnoreCase("LOGIN_ID") &&
						!columnName.equalsIgnoreCase("SCHEDULE_TIME")) {
					query.addSelectColumn(Column.getColumn("ADSMScheduler",columnName));
				}
				if(columnName.equalsIgnoreCase("SCHEDULE_TIME")) {
					query.addJoin(new Join("ADSMScheduler", "TASK_INPUT", new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
					query.addSelectColumn(Column.getColumn("TASK_INPUT","SCHEDULE_TIME"));
				}
			}
			// The left and inner joins, such as domain mapping and notification ids, can return
			// one scheduler several times. DISTINCT keeps one row per selected column set.
			query.setDistinct(true);
			Criteria criteria = null;

			String filterVal = reqParams.get("filterValue").toString();
			if (filterVal.equalsIgnoreCase("Created By me")) {
				criteria = new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
			} else if (filterVal.equalsIgnoreCase("Shared By me")) {
				ArrayList sharedByMeSheduleList = SchedulerUtil.getSharedByMeScheduleList(loginId);
				Long[] sharedByMeSheduleArray = new Long[sharedByMeSheduleList.size()];
				sharedByMeSheduleArray =(Long[]) sharedByMeSheduleList.toArray(sharedByMeSheduleArray);
				criteria = new Criteria(Column.getColumn("ADSMScheduler","SCHEDULE_ID"), sharedByMeSheduleArray,QueryConstants.IN);

			} else if (filterVal.equalsIgnoreCase("Shared For me")) {
				ArrayList sharedForMeSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
				Long[] sharedForMeSheduleArray = new Long[sharedForMeSheduleList.size()];
				sharedForMeSheduleArray =(Long[]) (sharedForMeSheduleList.toArray(sharedForMeSheduleArray));
				criteria = new Criteria(Column.getColumn("ADSMScheduler","SCHEDULE_ID"), sharedForMeSheduleArray,QueryConstants.IN);

			} else if (filterVal.equalsIgnoreCase("Enabled")) {
				// An ADMIN_STATUS of 3 counts as enabled, and any other value counts as disabled.
				// The join is needed because the criterion names Scheduled_Task.
				criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"), 3,QueryConstants.EQUAL);
				query.addJoin(new Join("ADSMScheduler", "Scheduled_Task", new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
			} else if (filterVal.equalsIgnoreCase("Disabled")) {
				criteria = new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"), 3,QueryConstants.NOT_EQUAL);
				query.addJoin(new Join("ADSMScheduler", "Scheduled_Task", new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
			}

			Criteria loginIdCriteria = null;
			
			// Login id 1 may see every scheduler, because "LOGIN_ID not equal null" matches every
			// row. Any other login sees the schedulers it created plus those shared with it.
			if(loginId == 1){
				loginIdCriteria = new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"), null, QueryConstants.NOT_EQUAL);
			}else{
				loginIdCriteria = new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"),	loginId, QueryConstants.EQUAL);
				ArrayList sharedSheduleList = SchedulerUtil.getSharedScheduleList(loginId);
				Long[] sharedSheduleArray = new Long[sharedSheduleList.size()];
				sharedSheduleArray = (Long[]) (sharedSheduleList.toArray(sharedSheduleArray));
				loginIdCriteria = loginIdCriteria.or(new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), sharedSheduleArray,QueryConstants.IN));
			}
			
			// The login and share restriction is ANDed onto whichever filter was chosen, so no
			// filter can widen what a login is allowed to see.
			if(criteria != null){
				criteria = criteria.and(loginIdCriteria);
			}else{
				criteria = loginIdCriteria;
			}
			
			query.setCriteria(criteria);
			
			// The Enabled and Disabled filters test Scheduled_Task.ADMIN_STATUS, and that table is
			// joined only into the main query. The owner lookup therefore gets only the login and
			// share criteria, not the status filter.
			Criteria crit = null;
			if(filterVal.equalsIgnoreCase("Disabled") || filterVal.equalsIgnoreCase("Enabled")){
				crit = loginIdCriteria;
			}else{
				crit = criteria;
			}
			Hashtable schedulerIdVsOwnersMap = SchedulerUtil.getSchedulerOwners("ADSMScheduler","LOGIN_ID",crit);
			
			Criteria searchcrit = null;
			if (reqParams.has("searchProp")) {
				JSONObject searchObj = reqParams.getJSONObject("searchProp");

				if (searchObj.has("DOMAIN_NAME")) {
					String value = searchObj.getString("DOMAIN_NAME");
					if (!(value.equals("All Domains")) && !(value.equals(""))) 	{
						searchcrit = new Criteria(Column.getColumn("ADSMSchedulersDomainMapping", "DOMAIN_NAME"),value, QueryConstants.EQUAL);
					}
					// The domain mapping table is joined whenever a DOMAIN_NAME search is sent.
					// The join happens even for "All Domains" or an empty value, in which case no
					// criterion is added.
					query.addJoin(new Join("ADSMScheduler","ADSMSchedulersDomainMapping",new String[] { "SCHEDULE_ID" },new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
				}
				if (searchObj.has("SCHEDULER_NAME")) {
					String value = searchObj.getString("SCHEDULER_NAME");
					if (value != null && value.length() > 0) {
						if (searchcrit == null) {
							// Comparator 2 with a "*value*" pattern matches the value anywhere in
							// the column.
							searchcrit = new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULER_NAME"),"*" + value + "*", 2);
						} else {
							searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMScheduler","SCHEDULER_NAME"), "*" + value + "*",2));
						}
					}
				}
				if (searchObj.has("LOGIN_ID")) {
					String value = searchObj.getString("LOGIN_ID");
					JSONArray loginIdArray = new JSONArray(value);
					Long[] loginIDArray = new Long[loginIdArray.length()];
					for (int i = 0; i < loginIdArray.length(); i++) {
						loginIDArray[i] = Long.parseLong((String) loginIdArray.get(i));
					}
					if (searchcrit == null) {
						searchcrit = new Criteria(Column.getColumn("ADSMScheduler","LOGIN_ID"), loginIDArray, QueryConstants.IN);
					} else {
						searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMScheduler", "LOGIN_ID"),loginIDArray, QueryConstants.IN));
					}
				}
				if (searchObj.has("EMAIL_Address")) {
					String value = searchObj.getString("EMAIL_Address");
					if (searchcrit == null) {
						searchcrit = new Criteria(Column.getColumn("ADSMNotificationIds", "MAIL_ID"),"*" + value + "*", 2);
					} else {
						searchcrit = searchcrit.and(new Criteria(Column.getColumn("ADSMNotificationIds","MAIL_ID"), "*" + value + "*", 2));
					}
					// This is an inner join, so the search keeps only schedulers that have at
					// least one notification mail id.
					query.addJoin(new Join("ADSMScheduler","ADSMNotificationIds", new String[] { "SCHEDULE_ID" },new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
				}

				for (int index = 0; index < viewColumnList.size(); index++) {
					HashMap prop = (HashMap) viewColumnList.get(index);
					String colName = (String) prop.get("COLUMN_NAME");
					String tableName = (String) prop.get("TABLE_NAME");
					// These three columns were handled above with their own tables and operators,
					// so the generic loop skips them.
					if (searchObj.has(colName) && !colName.equals("DOMAIN_NAME") && !colName.equals("LOGIN_ID") && !colName.equals("EMAIL_Address")) {
						String value = searchObj.getString(colName);
						if (value != null && value.length() > 0) {
							if (searchcrit == null) {
								searchcrit = new Criteria(Column.getColumn(tableName, colName), "*" + value + "*", 2);
							} else {
								searchcrit = searchcrit.and(new Criteria(Column.getColumn(tableName, colName), "*"+ value + "*", 2));
							}
						}
					}
				}

			}

			if(criteria != null) {
				criteria = criteria.and(searchcrit);
			}
			
			Long riskScheduleFreqId = SchedulerUtil.getSchedulerId("RiskReportsScheduler");

			// The risk reports scheduler is always left out of both the count and the page.
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), riskScheduleFreqId,QueryConstants.NOT_EQUAL));
			query.setCriteria(criteria);

			DataSet dataSet = null;
			Connection connection = null;

			JSONArray resultList = new JSONArray();
			JSONObject rowObj = null;
			int count = 0;
			// The same query runs twice on one connection. The first run gives the total row count
			// for paging, and the second returns only the requested page. Both runs must keep the
			// same criteria, or "count" will not match the rows the pages can reach.
			try {
				
				SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstance();
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				// count all matching rows before the page range is applied
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					count++;
				}
				dataSet.close();

				// Range starts at startIndex and holds at most "range" rows. setRange is called
				// only after the count, so the count is not limited to one page.
				query.setRange(new Range(startIndex, range));
				dataSet = relationalAPI.executeQuery(query, connection);
				while (dataSet.next()) {
					rowObj= new JSONObject();
					Long schedulerId = (Long) dataSet.getValue("SCHEDULE_ID");
					
					Long createdBy = (Long) dataSet.getValue("LOGIN_ID");
					rowObj.put("createdBy", createdBy);
					String modifyScheduler = "false";
					// The admin login may modify every scheduler. Every other login may modify
					// only the schedulers it created.
					if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || loginId.equals(createdBy)) {
						modifyScheduler = "true";// Admin can modify all schedulers, others only the ones they created
					}

					String status = SchedulerUtil.getSchedulerStatus(dataSet.getValue("SCHEDULER_NAME").toString());
					if (status.equalsIgnoreCase("DEACTIVATED")) {
						rowObj.put("IS_ENABLED", false);
					} else {
						rowObj.put("IS_ENABLED", true);
					}
					// A scheduler this login does not own can never be deleted, enabled or
					// disabled, or shared by it. It may still be edited when the scheduler is
					// marked editable for this login.
					if(modifyScheduler.equals("false")) {
						if(!SchedulerUtil.isSchedulerEditableForHDT(schedulerId,loginId)) {
							rowObj.put("editNotAllowed", true);
						}
						rowObj.put("deleteNotAllowed", true);
						rowObj.put("enabledisableNotAllowed", true);
						rowObj.put("shareNotAllowed", true);
					}
					String name = (String)dataSet.getValue("SCHEDULER_NAME");
					// The built-in schedulers store a resource key as their name. The key is shown
					// translated, and the row is flagged as a default scheduler.
					if ((name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.ad_update_scheduler") ||
							(name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.daily_report_scheduler"))) ||
							(name.equalsIgnoreCase("admp.reports.sched_reports.sch_view.scheduler_name.significant_reports"))) {
						name=rb.getString(name);
						rowObj.put("IS_DEFAULT_SCHEDULER",true);
					}
					rowObj.put("SCHEDULER_NAME",name);
					rowObj.put("SCHEDULE_ID", schedulerId);
					rowObj.put("uniqueId", schedulerId);
					Object ATTACHMENT_TYPE = dataSet.getValue("ATTACHMENT_TYPE");
					if (ATTACHMENT_TYPE != null) {
						rowObj.put("ATTACHMENT_TYPE", ATTACHMENT_TYPE.toString());
					}
					for (int i = 0; i < viewColumnList.size(); i++) {
						HashMap details = (HashMap) viewColumnList.get(i);
						String columnName = (String) details.get("COLUMN_NAME");
						if (columnName.equals("EMAIL_Address")) {
							ArrayList mailIdList = MailServerUtil.getMailIds(schedulerId);
							if (mailIdList.size() > 0) {
								rowObj.put(columnName, mailIdList.toString());
							} else {
								rowObj.put(columnName, "");
							}
						}
						else if(columnName.equals("DOMAIN_NAME")){
							ArrayList domains = SchedulerUtil.getSchedulerDomains(schedulerId);
							JSONObject colDetails =new JSONObject();
							String str =  domains.toString();
							// A list with more than one domain whose text is longer than 30
							// characters is cut to its first 26 characters plus "...", which makes
							// 29 characters. The full list is sent as "values". An empty list
							// prints as "[]" and is shown as the all-domains text.
							if(domains.size() > 1 && str.length() > 30) {
								colDetails.put("isMoreExists",true);
								colDetails.put("valueStr",str.substring(0, 26)+"...");
								colDetails.put("values",FcJSONUtility.getJSONArray(domains));
							}else {
								if(str.equals("[]")) {
									str=rb.getString("admp.reports.schedule_reports.scheduler.all_domains");
								}
								colDetails.put("valueStr", str);
								colDetails.put("isMoreExists",false);
							}
							rowObj.put(columnName,colDetails);
						}					
						else if(columnName.equalsIgnoreCase("TIME")) {
							String time = rb.getString(((String)dataSet.getValue(columnName)));
							time = SchedulerInputsUtil.getTimeStringFromJson(time, rb);
							rowObj.put(columnName, time);
						} 
						else if(columnName.equalsIgnoreCase("LOGIN_ID")) {
							rowObj.put(columnName, schedulerIdVsOwnersMap.get(schedulerId));
						}
						else if(columnName.equalsIgnoreCase("DESCRIPTION")) {
							rowObj.put(columnName, rb.getString(((String) dataSet.getValue(columnName))));
						}
						else if (columnName.equalsIgnoreCase("CREATION_TIME")|| columnName.equalsIgnoreCase("MODIFIED_TIME") ) {
							String schedulerTimeValue = "-";
							if(dataSet.getValue(columnName) != null){
								Long systemTime = (Long) dataSet.getValue(columnName);
								schedulerTimeValue = DateTimeUtil.formatDate(systemTime,loginId);
							}
							rowObj.put(columnName,schedulerTimeValue);
						}
						else if(columnName.equalsIgnoreCase("SCHEDULE_TIME")) {
							if(dataSet.getValue(columnName)!=null) {
								String datetime = dataSet.getValue(columnName).toString();
								// The value is split on whitespace. The first token is the date,
								// and the first five characters of the second token are the hours
								// and minutes, so "10:30:00.0" becomes "10:30".
								String date = datetime.split("\\s+")[0];
								String time = datetime.split("\\s+")[1].substring(0, 5);
								rowObj.put(columnName,MessageFormat.format(rb.getString("admp.reports.schedule_reports.scheduler.text.at"), date,time));
							} else {
								rowObj.put(columnName,"-");
							}
						}
					}

					String reportDir = runNowObj.getSchedulerStoragePath(loginId,schedulerId);
					Long uniqueId = runNowObj.getUniqueId(loginId,schedulerId);
					String scheduleCurrStat = runNowObj.getSchedulerStatus(loginId,schedulerId);
					String loadingDivDisplay = "style='display:none;'";
					// The loader span stays hidden unless a run-now is currently processing this
					// scheduler.
					if(scheduleCurrStat.equalsIgnoreCase("PROCESSING")){
						loadingDivDisplay = "style=''";
						rowObj.put("isRunning",true);
					}
					String statusMessage = ""; String href= ""; String displayStyle= "display:none;";
					String defaultPath = System.getProperty("server.dir")+ File.separator + "audit-data";
					File file = new File(defaultPath);
					String serverAbsolutePath = file.getAbsolutePath();
					JSONArray reportFilesDetails = new JSONArray();
					boolean reportAvailable = false;
					 ArrayList<String> types = new ArrayList<String>(Arrays.asList("PDF", "HTML", "XLSX", "CSV", "CSVDE"));
					statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
					boolean dontCreateExtraFolder = SchedulerUtil.getDontCreateExtraFolder(schedulerId);
					
					// A valid UNC storage path is read over SMB. That branch adds its own row and
					// then uses continue, so the local-file handling below never runs for it. If
					// any exception occurs there, this scheduler is left out of the result.
					if (!reportDir.equals("") && reportDir != null && SmbjUtil.isValidUNCPath(reportDir, true)) {
						try {
							Object smbJfile = null;
							Object smbJZipFile = null;
							String schedulerZipFileName ="";
							// A URI built from the path alone percent-encodes characters that are
							// not allowed in a path. If the encoded path is not found, the decoded
							// path is tried instead.
							URI uri = new URI(null, null, reportDir, null, null);
							reportDir = uri.toString();
							if(!dontCreateExtraFolder) {
								schedulerZipFileName="admp-reports.zip";
								smbJfile = SmbjUtil.getSmbJDiskEntry(reportDir,"",false,false);
								smbJZipFile = SmbjUtil.getSmbJDiskEntry(URLDecoder.decode(reportDir, "UTF-8"),schedulerZipFileName,false,false);
								if (smbJfile == null) {
									reportDir = URLDecoder.decode(reportDir,"UTF-8");
									smbJfile = SmbjUtil.getSmbJDiskEntry(reportDir,"",false,false);
								}
							}
							else {
								// With dontCreateExtraFolder, reportDir holds a list split by
								// FILE_LIST_SEPARATOR, and only its first entry is examined. A
								// first entry ending in .zip is offered as a download. Otherwise
								// it is taken as a folder, or as a file whose parent folder is
								// listed.
								String[] fileList = URLDecoder.decode(reportDir,"UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
								if (fileList.length >= 1 && !fileList[0].endsWith(".zip")) {
									boolean pathExists = false;
									if(SmbjUtil.isDirectory(fileList[0], null)) {
										reportFilesDetails = SmbjUtil.getSmbFilesInFolder(fileList[0], types);
										if(!reportFilesDetails.isEmpty()) {
											smbJfile = SmbjUtil.getSmbJFile(fileList[0], reportFilesDetails.getJSONObject(0).getString("Link"),false,false);
											pathExists = true;
										}
									}
									else {
										String parentPath = fileList[0].substring(0, fileList[0].lastIndexOf("\\"));
										reportFilesDetails = SmbjUtil.getSmbFilesInFolder(parentPath, types);
										if(!reportFilesDetails.isEmpty()) {
											smbJfile = SmbjUtil.getSmbJFile(fileList[0],"",false,false);
											pathExists = true;
										}
									}
									if (pathExists) {
										reportAvailable = true;
									}
								}
								else {
									smbJZipFile = SmbjUtil.getSmbJFile(URLDecoder.decode(reportDir, "UTF-8"),"",false,false);
								}

							}	

							// The folder entry is listed only in the extra-folder layout. In the
							// file-list layout, the files were already gathered above.
							if (smbJfile != null && !dontCreateExtraFolder) {
								reportFilesDetails = SmbjUtil.getSmbFilesInFolder(((DiskEntry)smbJfile).getUncPath(), types);
								if(reportFilesDetails.length() >= 1) {
									reportAvailable = true;
								}
							}

							if (smbJZipFile != null) {
								String zipLink = ((DiskEntry) smbJZipFile).getUncPath();
								zipLink = zipLink.replace("\\", "/");
								href = "javascript:safeDownloadAttachment('"+encodeForJsAttribute(zipLink)+"')";
								displayStyle = "";
							}
							String runNowHtml ="&nbsp;<span id='stat_" + schedulerId + "' style='"+ displayStyle +"'>" + statusMessage + "</span>"
									+ "&nbsp;<a class='greenlinktxt' download=\"admp-reports.zip\"";
							runNowHtml += " href=\""+href+"\" id=\"link_"+schedulerId+"\" style='"+ displayStyle +"'>"+rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details")+"</a>"	
									+ "<span class='flRight admp-mr-5' "+loadingDivDisplay+" ' id=\"loadingDiv_"+schedulerId+"\"> <img src='/emberapp/assets/images/loader-16.gif' /></span>";
							rowObj.put("isRunNowHtml",runNowHtml);

							if(reportAvailable && (reportFilesDetails.length() > 0)){
								String cannonialPath = "";
								if (!dontCreateExtraFolder) {
									cannonialPath = ((DiskEntry)smbJfile).getUncPath();
								} else {
									if (smbJfile != null) {
										String filePath = ((DiskEntry)smbJfile).getUncPath();
										cannonialPath = filePath.substring(0, filePath.lastIndexOf("\\"));
									}
								}
								
								// Loc always ends with a separator and uses forward slashes, so
								// file names from FILES can be appended to it directly.
								if (!(cannonialPath.isEmpty()) && !cannonialPath.endsWith("\\")) {
									cannonialPath = cannonialPath + "\\";
								}
								cannonialPath = cannonialPath.replace("\\", "/");									
								rowObj.put("Loc",cannonialPath);
								rowObj.put("FILES",reportFilesDetails);
							}else {
								rowObj.put("Loc","");
								rowObj.put("FILES",reportFilesDetails);
							}
							rowObj.put("ID","uniqueId_" + uniqueId);
							resultList.put(rowObj);
							// Both SMB entries are closed here, after their UNC paths have been
							// read for Loc and the zip link.
							if(smbJfile != null) {
								((DiskEntry)smbJfile).close();
							}
							if (smbJZipFile != null) {
								((DiskEntry)smbJZipFile).close();
							}
							continue;
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
					}

					if (!reportDir.equals("") && reportDir != null) {
						String schedulerZipFileName ="";
						if (!dontCreateExtraFolder) {
							// A path inside the server's audit-data folder is rewritten as a
							// relative "audit-data..." path with forward slashes, and is later
							// resolved under product.home. Any other path keeps its absolute form
							// with doubled backslashes.
							String[] pathArray = reportDir.split("audit-data");
							schedulerZipFileName ="admp-reports.zip";
							if((pathArray.length > 1) && reportDir.startsWith(serverAbsolutePath)){
								reportDir = "audit-data"+pathArray[pathArray.length - 1]+(File.separator);
								reportDir = reportDir.replace("\\", "/");
							}else {
								reportDir = reportDir + (File.separator);
								reportDir = reportDir.replace("\\", "\\\\");
							}
						} else {
							reportDir = reportDir.replace("\\", "\\\\");
						}

						URI uri = new URI(null, null, reportDir, null, null);
						reportDir = uri.toString();
						// The URI leaves ';' unencoded because it is legal in a path. It is
						// encoded here so it cannot act as a separator in the download link.
						reportDir = reportDir.replace(";", "%3B");
						statusMessage = rb.getString("admp.reports.sche_reports.common.text.success");
						File file2 = null;
						if(reportDir != null && reportDir.startsWith("audit-data") && !dontCreateExtraFolder) {
							file = new File(System.getProperty("product.home") + File.separator + reportDir);
							file2 = new File(System.getProperty("product.home")+ File.separator + reportDir+schedulerZipFileName);
						}
						else if(reportDir != null){
							if(!dontCreateExtraFolder) {
								file = new File(reportDir);
								file2 = new File((URLDecoder.decode(reportDir,"UTF-8"))+schedulerZipFileName);
								if(!file.exists()){
									reportDir = URLDecoder.decode(reportDir,"UTF-8");
									file = new File(reportDir);
								}
							} else {
								// Only the first list entry is used for the folder shown in Loc. A
								// first entry that does not end with "zip" means the files come
								// from the list itself.
								String[] fileList = URLDecoder.decode(reportDir,"UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
								file = new File(fileList[0]).getParentFile();
								if (fileList.length >= 1 && !fileList[0].endsWith("zip")) {
									reportFilesDetails = getFilesFromFileList(URLDecoder.decode(reportDir,"UTF-8"),types);
									reportAvailable = true;
								} else {
									file2 = new File(URLDecoder.decode(reportDir,"UTF-8")+schedulerZipFileName);
								}
							}
						}
						
						if(file != null && file.exists() && !dontCreateExtraFolder){
							reportFilesDetails = getFilesInFolder(file.toString(),types);
							reportAvailable = true;
						}
						if(file2 != null && file2.exists()){
							href = "javascript:safeDownloadAttachment('"+encodeForJsAttribute(reportDir+schedulerZipFileName)+"')";
							displayStyle = "";
						}
					}
					// The local path and the case of no storage path both reach this point. With
					// no report found, the link and status stay hidden, and Loc is empty.
					String runNowHtml ="&nbsp;<span id='stat_" + schedulerId + "' style='"+ displayStyle +"'>" + statusMessage + "</span>"
							+ "&nbsp;<a class='greenlinktxt' download=\"admp-reports.zip\"";
					runNowHtml += " href=\""+href+"\" id=\"link_"+schedulerId+"\" style='"+ displayStyle +"'>"+rb.getString("admp.deleg.hdt_deleg.hdt_reports.scheduler.details")+"</a>"	
							+ "<span class='flRight admp-mr-5' "+loadingDivDisplay+" ' id=\"loadingDiv_"+schedulerId+"\"> <img src='/emberapp/assets/images/loader-16.gif' /></span>";
					rowObj.put("isRunNowHtml",runNowHtml);

					if(reportAvailable && (reportFilesDetails.length() > 0)){
						rowObj.put("Loc",(file.toString()+(File.separator)).replace("\\", "/"));
						rowObj.put("FILES",reportFilesDetails);
					}else {
						rowObj.put("Loc","");
						rowObj.put("FILES",reportFilesDetails);
					}
					rowObj.put("ID","uniqueId_" + uniqueId);
					resultList.put(rowObj);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			responseObj.put("resultList", resultList);
			responseObj.put("count", count);

		} catch (Exception e) {
			// On any failure, the response can be empty or hold only the rows built so far. The
			// caller gets no exception.
			e.printStackTrace();
		}
		return responseObj;
	}

	private static String encodeForJsAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				// Always four lowercase hex digits. Every escaped character is at most 0x2029, so
				// it always fits.
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}

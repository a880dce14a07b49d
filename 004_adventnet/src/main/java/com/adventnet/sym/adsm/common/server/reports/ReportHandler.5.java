package com.adventnet.sym.adsm.common.server.reports;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportHandler {

	private static Logger reportLogger = Logger
			.getLogger("ReportLogger");

	public static void runScheduledReports(Long schedule_id, Long auditId,
			Hashtable getScheduledReportsDetails) {

		String storagePath = "";
		String attachment_type = "";
		String reportType = "";
		ArrayList fileList = new ArrayList();
		boolean overWrite = false;
		boolean dontCreateExtraFolder = false;
		boolean isNotifyDisabled = false;

		try {
			ArrayList reportIds = (ArrayList) getScheduledReportsDetails
					.get("reportIDS");
			ArrayList mailId = (ArrayList) getScheduledReportsDetails
					.get("mailId");
			ArrayList domainName = (ArrayList) getScheduledReportsDetails
					.get("domainName");
			String[] domain = new String[domainName.size()];
			domainName.toArray(domain);
			// Joins the domain names with commas, for example "a.com" and "b.com" become
			// "a.com,b.com". This string is used only in the notification audit entries.
			String domainNames = String.join(",", domainName);
			String schedule_Name = (String) getScheduledReportsDetails
					.get("ScheduleName");
			String filePath = (String) getScheduledReportsDetails
					.get("filePath");
			String description = (String) getScheduledReportsDetails
					.get("description");
			attachment_type = (String) getScheduledReportsDetails
					.get("attachment_type");
			// These casts unbox the values, so a missing key throws a NullPointerException before
			// any directory is created.
			overWrite = (Boolean) getScheduledReportsDetails
					.get("OVERWRITE_FILES");
			dontCreateExtraFolder = (Boolean) getScheduledReportsDetails
					.get("DONT_CREATE_EXTRA_FOLDER");
			isNotifyDisabled = (Boolean) getScheduledReportsDetails
					.get("DISABLE_MAIL_NOTIFICATION");

			Long loginId = (Long) getScheduledReportsDetails.get("loginId");
			Long runNowLoginId = (Long) getScheduledReportsDetails
					.get("RUN_NOW_LOGIN_ID");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance()
					.getBundle(loginId);
			Locale locale = (Locale) getScheduledReportsDetails.get("LOCALE");

			String acKnowledge = "";

			if (SmbjUtil.isValidUNCPath(filePath, true)) {
				String isValidDirectory = SmbjUtil.isValidDirectory(filePath,
						true, false, "");
				if (!isValidDirectory.isEmpty()) {
					acKnowledge = isValidDirectory;
					if(dontCreateExtraFolder){
						// fileList is still empty here, so when dontCreateExtraFolder is set the
						// recorded storage path becomes an empty string.
						storagePath = StringUtils.join(fileList, SchedulerUtil.FILE_LIST_SEPARATOR);
					}
					// auditId is auto-unboxed here, so a null value throws instead of skipping the
					// update.
					if (auditId != 0)
						SchedulerHandler.updateReportFolderDetails(storagePath,
								auditId, acKnowledge);
					if (runNowLoginId != null && runNowLoginId != 0) {
						SchedulerRunNowObject runNowObject = SchedulerRunNowObject
								.getInstance();
						Long uniqueId = SchedulerHandler
								.updateRunNowSchedulerAuditDetails(schedule_id,
										storagePath, "SCHEDULER_REPORTS");
						runNowObject.updateScheduleStatus(runNowLoginId,
								schedule_id, "COMPLETED", storagePath,
								acKnowledge, false, uniqueId);
					}

					NotificationHistoryAuditUtil
							.auditNotificationNotTriggered(schedule_Name,
									NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
									"Reports",
									loginId.longValue(), domainNames,
									"Scheduled Report", acKnowledge);
					// The finally block still runs after this return. storagePath is empty at this
					// point, so its cleanup gets an empty path.
					return;
				}

				storagePath = SmbjUtil.makeDirectory(loginId, schedule_id,
						schedule_Name, filePath, overWrite, dontCreateExtraFolder);
			} else {
				storagePath = SchedulerUtil.makeDirectory(loginId, schedule_id,
						schedule_Name, filePath, overWrite, dontCreateExtraFolder);
			}

			Hashtable domains = new Hashtable();

			reportType = SchedulerUtil.getReportType(schedule_id);
			String dn = null;

			Hashtable containerList = new Hashtable();
			boolean isEmpty = true;
			ArrayList emptyReports = new ArrayList();
			String emptyReportMsg = "";
			Hashtable excludedOUListHash = new Hashtable();
			Hashtable domainVsExcludeChildOU = new Hashtable();
			List exportAuditIds = new ArrayList();
			HashMap delegatedOUMap = null;
			Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(
					loginId, 31512L);

			for (int i = 0; i < domain.length; i++) {
				delegatedOUMap = null;
				if (delegatedDomainOUMap != null) {
					delegatedOUMap = (HashMap) delegatedDomainOUMap
							.get(domain[i]);
				}

				dn = DomainUtil.getDefaultNamingContext(domain[i]);
				domains.put(dn, domain[i]);

				excludedOUListHash.put(domain[i], SchedulerUtil
						.getSchedulerExcludedContainers(schedule_id, domain[i]));
				domainVsExcludeChildOU.put(domain[i], SchedulerUtil
						.getSchedulerExcludeChildContainers(schedule_id,
								domain[i]));

				ArrayList containers = SchedulerUtil.getSchedulerContainers(
						schedule_id, domain[i]);
				// Each selected container must still appear in this list, or it is dropped below.
				ArrayList validOUs = OUUtil.getOUList(domain[i],null);
				// When the schedule has no selected containers, the containers come from the
				// login's delegation or helpdesk configuration. The result is stored as is,
				// without the deleted/moved check or parent reduction.
				if (containers.size() == 0) {
					if (Boolean.parseBoolean(ADSMPersUtil
							.getSyMParameter("OU_BASED_DELEGATION"))) {
						containers = getContainerList(domain[i], loginId,
								delegatedOUMap);
					} else {
						containers = getContainerList(domain[i], loginId);
					}
					containerList.put(dn, containers);
				} else {
					// handle if the OU is deleted/moved
					Boolean excludeChildOU = (Boolean) domainVsExcludeChildOU
							.get(domain[i]);
					ArrayList<String> excludedOUList = new ArrayList<String>();
					// The exclusions are gathered from every domain added to excludedOUListHash so
					// far, not only from the current domain.
					Set<String> keys = excludedOUListHash.keySet();
					Iterator<String> itr = keys.iterator();
					while (itr.hasNext()) {
						String UnSelectedOUDNKey = itr.next();
						ArrayList UnSelectedOUDNList = (ArrayList) excludedOUListHash
								.get(UnSelectedOUDNKey);
						excludedOUList.addAll(UnSelectedOUDNList);
					}
					for (int x = 0; x < containers.size(); x++) {
						if (!validOUs.contains(containers.get(x))) {
							reportLogger
							.log(Level.SEVERE,
									"Exclude in report generation, since the selected OU "
											+ containers.get(x)
											+ " is deleted or moved......");
							// Removing in place shifts the later elements left, so x is stepped
							// back to avoid skipping the element that moves into this slot.
							containers.remove(x);
							x--;
						}
					}
					// A domain whose selected OUs were all deleted or moved gets no entry in
					// containerList, so no report runs for it.
					if (!containers.isEmpty()) {
						if (excludeChildOU != null && excludeChildOU) {
							containerList.put(dn, containers);
						} else if (excludedOUList != null
								&& !excludedOUList.isEmpty()) {
							containerList.put(dn, DirectoryObjectUtil
									.getParentOUsWithExcluded(containers,
											excludedOUList));
						} else {
							containerList.put(dn, DirectoryObjectUtil
									.getParentOUs(containers));
						}
					}
				}
			}
			// For FILES, the output is zipped only when export file protection is on and the
			// report type is not pdf. For inlinehtml, it is zipped exactly when protection is on.
			// Every other attachment type is always zipped.
			boolean zipResultFiles = true;
			if (attachment_type.equalsIgnoreCase("FILES")
					|| attachment_type.equalsIgnoreCase("inlinehtml") ) {
				zipResultFiles = false;
				if (PrivacyHandler.getInstance().isProtectExportFilesEnabled()
						&& !reportType.equalsIgnoreCase("pdf")) {
					zipResultFiles = true;
				}
				if (attachment_type.equalsIgnoreCase("inlinehtml")) {
					zipResultFiles = PrivacyHandler.getInstance().isProtectExportFilesEnabled();
				}
			}
			fileList = runDailyReport(loginId, reportIds, schedule_id,
					containerList, true, zipResultFiles, storagePath, emptyReports, locale, 
					excludedOUListHash, domainVsExcludeChildOU, exportAuditIds,domainName,description, delegatedDomainOUMap);
			
			isEmpty = fileList.size() == 0;
			String schedulerUniqueName = SchedulerUtil
					.getSchedulerName(schedule_id);
			// When the result is empty and mail for empty results is disabled, no mail is sent.
			// The stored path is cleared so the history shows no folder.
			if (isEmpty && isNotifyDisabled) {
				acKnowledge = "admp.reports.schedule_reports.schedule_history.info.empty_data_mail_not_sent";
				storagePath = "";
				NotificationHistoryAuditUtil
						.auditNotificationNotTriggered(
								schedulerUniqueName,
								NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
								"Reports",
								loginId.longValue(), domainNames,
								"Scheduled Report", acKnowledge);
			} else {
				if (mailId.size() > 0) {
					Map<String, String> mailStatusMap;

					// Without an extra folder, the target directory may hold other files, so the
					// explicit list of generated files is passed instead of the whole directory.
					if (dontCreateExtraFolder) {
						mailStatusMap = SendMailAPI.sendAttachedMail(mailId,
								schedule_Name, storagePath, schedule_id, rb,
								"ADSMScheduler",
								reportIds, emptyReports, loginId, fileList);
					} else {
						mailStatusMap = SendMailAPI.sendAttachedMail(mailId,
								schedule_Name, storagePath, schedule_id, rb,
								"ADSMScheduler",
								reportIds, emptyReports, loginId);
					}

					// A missing or empty STATUS is recorded as a sending failure.
					acKnowledge = (String) StringUtils
							.defaultIfEmpty(
									mailStatusMap
											.get("STATUS"),
									"admp.reports.schedule_report.statmsg.sending_failed");
					NotificationHistoryAuditUtil.auditNotificationHistory(
							schedulerUniqueName,
							NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
							"Reports", loginId.longValue(),
							domainNames, "Scheduled Report", mailStatusMap,
							mailId);
					if(PrivacyHandler.getInstance().isExportAuditEnabled()){
					DataImportExportAudit.updateExportAuditRow(exportAuditIds,
						"MAIL_IDS", mailId);
					}
				} else
				NotificationHistoryAuditUtil
						.auditNotificationNotTriggered(
								schedulerUniqueName,
								NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,
								"Reports",
								loginId.longValue(), domainNames,
								"Scheduled Report");
				// When no report produced a file, the folder created for this run is removed. With
				// dontCreateExtraFolder the output goes straight into the configured folder, so
				// nothing is deleted.
				if (isEmpty) {
					if(!dontCreateExtraFolder) {
						if (SmbjUtil.isValidUNCPath(storagePath, true)){
							SmbjUtil.deleteSMBDirectory(storagePath, true);
						} else {
							FileUtils.deleteDirectory(new File(storagePath));
						}
					}
					storagePath = "";
				}
			}
			if (auditId != 0) {
				// With dontCreateExtraFolder, the history records the generated file paths joined
				// by the separator instead of a folder.
				if(dontCreateExtraFolder)
				storagePath = StringUtils.join(fileList,SchedulerUtil.FILE_LIST_SEPARATOR );
				SchedulerHandler.updateReportFolderDetails(storagePath, auditId,acKnowledge);
			}
			if ( runNowLoginId != null && runNowLoginId != 0) {
				SchedulerRunNowObject runNowObj = SchedulerRunNowObject
						.getInstance();
				if(dontCreateExtraFolder)
				storagePath = StringUtils.join(fileList, SchedulerUtil.FILE_LIST_SEPARATOR);

				if(PrivacyHandler.getInstance().isExportAuditEnabled()){
					DataImportExportAudit.updateExportAuditRow(exportAuditIds,"TECHNICIAN_NAME",HelpdeskUtil.getLoginUserName(runNowLoginId));
				}
				
				Long uniqueId = SchedulerHandler
						.updateRunNowSchedulerAuditDetails(schedule_id,
								storagePath, "SCHEDULER_REPORTS");
				runNowObj.updateScheduleStatus(runNowLoginId, schedule_id,
						"COMPLETED", storagePath, acKnowledge, false, uniqueId);

			}
		} catch (Exception e) {
			// Any failure above ends the run here. The audit row and the run-now status are then
			// left without the COMPLETED update.
			e.printStackTrace();
		}finally{
			// This deletion mirrors the zip decision made earlier: loose exports are removed only
			// where a zip or a link was produced. The flag is read again from the schedule rather
			// than from the local dontCreateExtraFolder value.
			try {
				// remove the exported files from the storage folder; pdf files sent as FILES are kept
				if ((attachment_type.equalsIgnoreCase("LINK") || attachment_type
						.equalsIgnoreCase("ZIP") || 
						(PrivacyHandler.getInstance().isProtectExportFilesEnabled() && 
						(attachment_type.equalsIgnoreCase("inlinehtml") ||
								(attachment_type.equalsIgnoreCase("FILES") && !reportType.equalsIgnoreCase("pdf")))))
						&& (!SchedulerUtil.getDontCreateExtraFolder(schedule_id))) {
					if (SmbjUtil.isValidUNCPath(storagePath,true))
						SmbjUtil.deleteSMBDirectory(storagePath, false);
					else
						deleteExportedFiles(storagePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
	}

	public static void deleteExportedFiles(String storagePath) {
		try {
			ArrayList fileNames = new ArrayList();
			File cpFile = new File(storagePath);
			File[] fList = cpFile.listFiles();
			if (fList != null) {
				for (int i = 0; i < fList.length; i++) {
					// Every file whose name ends in "zip" is kept, with or without a dot before
					// it, so only the zip archives survive in the folder.
					if (!fList[i].getName().endsWith("zip"))
						fList[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zero IDs are skipped. Each kept report gets unique_id 0. For example, {3, 0, 7} yields two
	 * entries.
	 */
	public static ArrayList getReportInputs(int[] reportIds) {
		ArrayList report_id = new ArrayList();
		for (int i = 0; i < reportIds.length; i++) {
			if (reportIds[i] != 0) {
				Hashtable hash = new Hashtable();
				hash.put("report_id", reportIds[i]);
				hash.put("unique_id", 0L);
				report_id.add(hash);
			}
		}
		return report_id;
	}

	/**
	 * Builds a map from each naming context to its helpdesk OUs, but only for domains in the
	 * login's configured list. When a domain has no OUs, the naming context itself becomes the
	 * only container.
	 */
	public static Hashtable getContainerList(Hashtable domains, Long loginId) {
		Hashtable containerList = new Hashtable();
		Enumeration e = domains.keys();
		while (e.hasMoreElements()) {
			String dn = (String) e.nextElement();
			String domainName = (String) domains.get(dn);
			// The configured list is fetched again for every domain key.
			ArrayList configuredList = HDTDomainHandler
					.getConfiguredList(loginId);
			for (int i = 0; i < configuredList.size(); i++) {
				Properties domainProps = (Properties) configuredList.get(i);
				String domain = (String) domainProps.get("DOMAIN_NAME");
				if (domain.equalsIgnoreCase(domainName)) {
					ArrayList containers = HelpdeskUtil
							.getOUList(domainName, loginId);
					if (containers == null || containers.size() == 0) {
						if (containers == null) {
							containers = new ArrayList();
						}
						containers.add(dn);
					}
					containerList.put(dn, containers);
				}
			}
		}
		return containerList;
	}

	/**
	 * Falls back to the domain's default naming context when no OUs are configured. If the lookup
	 * above failed, that property is absent and a null entry is added.
	 */
	public static ArrayList getContainerList(String domainName, Long loginId) {
		Properties domainDetails = new Properties();
		try {
			domainDetails = HDTDomainHandler.getConfiguredValues(domainName,
					loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList containers = HelpdeskUtil.getOUList(domainName, loginId);
		if (containers == null || containers.size() == 0) {
			if (containers == null) {
				containers = new ArrayList();
			}
			containers.add(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));

		}
		return containers;
	}

	/**
	 * The delegated OU map's keys are the containers. With no map or no keys, the default naming
	 * context is used, with the same null risk as above.
	 */
	public static ArrayList getContainerList(String domainName, Long loginId,
			HashMap ouMap) {
		Properties domainDetails = new Properties();
		try {
			domainDetails = HDTDomainHandler.getConfiguredValues(domainName,
					loginId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList containers = new ArrayList();
		if (ouMap != null) {
			containers = new ArrayList(ouMap.keySet());
		}

		if (containers.size() == 0) {
			containers.add(domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"));

		}

		return containers;

	}

	/**
	 * One ReportTask instance runs across all domains, and its queue is shut down only after the
	 * last domain has run.
	 */
	public static void runDailyReport(Hashtable domains, Long loginId,
			ArrayList reportIds, Long schedule_id, Hashtable containers,
			Boolean export, String storagePath, Boolean updateCounts,
			Boolean updateConsolidatedReports) {
		try {
			for (int i = 0; i < reportIds.size(); i++) {
				Hashtable inputs = (Hashtable) reportIds.get(i);
				Integer reportId = (Integer) inputs.get("report_id");
				Long unique_id = (Long) inputs.get("unique_id");
				// reportId is auto-unboxed, so a missing report_id throws, and the outer catch
				// then stops the remaining reports.
				if (reportId != 0) {
					Long generationId = 0L;
					String desc = "";
					ReportTask listener = null;
					DataObject obj = getReportDetails(reportId);
					Row r = obj.getFirstRow("ADSMReports");
					String className = (String) r.get("CLASS_NAME");
					// The task class is loaded by the name stored in the report row, and it must
					// implement ReportTask with a no-argument constructor.
					Class classToInvoke = Class.forName(className.trim());
					listener = (ReportTask) classToInvoke.newInstance();
					listener.init(r);
					ReportFilterConfig rfConfig = new ReportFilterConfig();
					rfConfig.init(reportId, schedule_id, loginId);
					Hashtable domainsAndOUs = HDTDomainHandler
							.getDomainsAndOUs(loginId);
					Hashtable dnDomainNameMap = (Hashtable) domainsAndOUs
							.get("dnDomainNameMap");
					Enumeration e = domains.keys();
					while (e.hasMoreElements()) {
						String defaultNamingContext = (String) e.nextElement();
						// A failure in one domain is only printed, so the other domains still run.
						try {
							ArrayList containerList = (ArrayList) containers
									.get(defaultNamingContext);
							String domainName = (String) domains
									.get(defaultNamingContext);
							reportLogger.log(
									Level.INFO,
									"Generating the Report for the ID :"
											+ reportId + ", Domain: "
											+ domainName);
							// A domain with no entry in containers passes null here.
							containerList = DirectoryObjectUtil
									.getParentOUs(containerList);
							listener.executeTask(containerList,
									dnDomainNameMap, rfConfig);
							generationId = listener.getGenerationId();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					listener.shutDownQueue();
					// The consolidated entry is added even if every domain failed.
					if (updateConsolidatedReports) {
						addConsolidatedReport(loginId, reportId,
								(String) r.get("REPORT_NAME"),
								(String) r.get("RESULT_TABLE_NAME"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.me.tools.zcutil.METrack;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class METrackHandler {

	private static Logger out = Logger.getLogger("O365Logger");
	private JSONObject reportsIdVsName = null;
	private JSONObject taskIdVsName = null;
	private DataObject trackingReportsDO = null;
	private DataObject trackingTasksDO = null;
	private DataObject trackingTemplatesDO = null;
	private DataObject trackingAuditDO = null;
	private DataObject trackingMonitorDO = null;
	private DataObject trackingDelegationDO = null;
	private DataObject trackingReportsToTasksDO = null;
	private DataObject trackingSecurityDO = null;
	private int noOfClicks = 0;
	
	public synchronized void updatedDelegationRoleDetails(String roleName,JSONObject extendedRoleDetails) throws Exception {
		// The delegation table holds at most one row in use here, and only its first row is read.
		// Role details are merged per role name, so a repeated role name replaces that role's
		// earlier details.
		if(trackingDelegationDO.size("O365DelegationTracking") > 0) {
			Row row = trackingDelegationDO.getFirstRow("O365DelegationTracking");
			String roleDetailsExtendedStr =(String)row.get("ROLE_DETAILS_EXTENDED");
    		JSONObject roleDetailsExtended = StringUtils.isEmpty(roleDetailsExtendedStr) ?new JSONObject () :new JSONObject(roleDetailsExtendedStr);
			roleDetailsExtended.put(roleName, extendedRoleDetails);
			row.set("ROLE_DETAILS_EXTENDED", roleDetailsExtended.toString());
			trackingDelegationDO.updateRow(row);
		}
		else {
			Row row = new Row("O365DelegationTracking");
    		// A new row starts every access counter at zero so later increments have a numeric
    		// base.
    		row.set("AUDIT_REPORT_ACCESS", 0L);
    		row.set("ACTIVITY_REPORT_ACCESS", 0L);
    		row.set("DETAILED_VIEW_ACCESS", 0L);
    		row.set("ROLE_DETAILS_EXTENDED", new JSONObject().put(roleName, extendedRoleDetails).toString());
    		trackingDelegationDO.addRow(row);
		}
		// Unlike the monitor, security, report and task updates, every call persists the
		// delegation DO immediately instead of waiting for the batch flush.
		CommonUtil.getPersistenceLite().update(trackingDelegationDO);
	}
    
	/*
	 *  row is looked for in the parameter DO - based on the profile name
	 *  row is updated based on the rowUpdater
	 */
    
	public synchronized void updateMonitoringRow(String profileName, Function<Row, Row> rowUpdater) throws Exception {
		Preconditions.checkArgument(profileName!=null,"ProfileName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365MonitorTracking", "PROFILE_NAME"), profileName, QueryConstants.EQUAL);
		Row row = trackingMonitorDO.getRow("O365MonitorTracking", crit);
		boolean isAdd = false;
		if(row == null) {
			row = new Row("O365MonitorTracking");
			row.set("PROFILE_NAME", profileName);
			isAdd = true;
		}
		// The updater may return a different Row instance; the returned one is what gets stored,
		// so it must belong to the same table.
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingMonitorDO.addRow(row);
			// A new row is persisted immediately and the DO is reloaded so later lookups see the
			// stored row, including any values the store fills in on insert.
			CommonUtil.getPersistenceLite().update(trackingMonitorDO);
			getTrackingMonitorDO();
		}
		else {
			trackingMonitorDO.updateRow(row);
			// Existing rows are only changed in memory; they are written out in one batch once
			// more than 10 tracked actions have accumulated since the last successful flush, while
			// new rows are persisted at once.
			if(noOfClicks>10){
				updateAllDOS();
				getTrackingMonitorDO();
			}
		}
    }
	public synchronized void updateSecurityRow(String profileName, Function<Row, Row> rowUpdater) throws Exception {
		Preconditions.checkArgument(profileName!=null,"ProfileName is null for metrack");
		// The false argument makes the name match case-insensitive; the monitor lookup above uses
		// the case-sensitive form.
		Criteria crit = new Criteria(Column.getColumn("O365SecurityTracking", "PROFILE_NAME"), profileName, QueryConstants.EQUAL,false);
		Row row = trackingSecurityDO.getRow("O365SecurityTracking", crit);
    	boolean isAdd = false;
		if(row == null) {
			row = new Row("O365SecurityTracking");
			row.set("PROFILE_NAME", profileName);
			isAdd = true;
		}
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingSecurityDO.addRow(row);
			CommonUtil.getPersistenceLite().update(trackingSecurityDO);
			getTrackingSecurityDO();
		}
		else {
			trackingSecurityDO.updateRow(row);
			if(noOfClicks>10)
			{
				updateAllDOS();
				getTrackingSecurityDO();
			}
		}
	}
	
    /*
	 *  row is looked for in the parameter relation - based on the report id
	 *  row is updated based on the rowUpdater
	 */

	public synchronized void updateReportRow(Long reportId, Function<Row, Row> rowUpdater) throws Exception {
		// An unknown id triggers a single reload of the id to name map; if the id is still
		// missing, the precondition below rejects the call.
		if(!reportsIdVsName.has(reportId.toString()))	{
			// Reload the report id to name map when the report id is unknown
			getReportDetails(); 
		}
		String reportName = reportsIdVsName.optString(reportId.toString(),null);
		Preconditions.checkArgument(reportName!=null,"ReportName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), reportName, QueryConstants.EQUAL, false);
		Row row = trackingReportsDO.getRow("O365ReportsTracking", crit);
    	boolean isAdd = false;
		if(row == null) {
			row = new Row("O365ReportsTracking");
			row.set("REPORT_NAME", reportName);
			isAdd = true;
		}
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingReportsDO.addRow(row);
			CommonUtil.getPersistenceLite().update(trackingReportsDO);
			getTrackingReportsDO();
		}
		else {
			trackingReportsDO.updateRow(row);
			if(noOfClicks>10)
			{
				updateAllDOS();
				getTrackingReportsDO();
			}
		}
	}

	/*
	 *  row is looked for in the parameter relation - based on the task id
	 *  row is updated based on the rowUpdater
	 */

	public synchronized void updateTaskRow(Long taskId, Function<Row, Row> rowUpdater) throws Exception {
		// Unlike reports, the task map is never reloaded here, so a task id missing from the map
		// always fails the precondition.
		String taskName = taskIdVsName.optString(taskId.toString(),null);
		Preconditions.checkArgument(taskName != null,"TaskName is null for metrack");
		Criteria crit = new Criteria(Column.getColumn("O365ManagementTracking", "MGMT_NAME"), taskName, QueryConstants.EQUAL, false);
		Row row = trackingTasksDO.getRow("O365ManagementTracking", crit);

		boolean isAdd = false;
		if(row == null) {
			row = new Row("O365ManagementTracking");
			row.set("MGMT_NAME", taskName);
			isAdd = true;
		}
		row = rowUpdater.apply(row);
		noOfClicks++;
		if(isAdd) {
			trackingTasksDO.addRow(row);
			CommonUtil.getPersistenceLite().update(trackingTasksDO);
			getTrackingTaskDO();
		}
		else{
			trackingTasksDO.updateRow(row);
			if(noOfClicks>10)
			{
				updateAllDOS();	
				getTrackingTaskDO();
			}
		}
	}

	/*
	 *  row is looked for in the parameter DO - based on the task id and report id
	 * 	row is updated based on the rowUpdater
	 */

	public void updateRTMInfoRow(HttpServletRequest request, Function<Row, Row> rowUpdater) throws Exception {
		String taskId = request.getParameter("TASK_ID");
		boolean isAdd = false;
		if(!reportsIdVsName.has(request.getParameter("RTM_REPORT_ID"))) {
			// Reload the report id to name map when the report id is unknown
			getReportDetails();
		}
		String reportName = reportsIdVsName.optString(request.getParameter("RTM_REPORT_ID"),null);
		// The same task name lookup is used for both the criteria and the new row, so a missing
		// TASK_ID or an unmapped id puts null into both.
		Criteria criteria = (new Criteria(Column.getColumn("O365ReportsToManagementTracking", "MGMT_NAME"), taskIdVsName.get(taskId), QueryConstants.EQUAL))
		        .and(Column.getColumn("O365ReportsToManagementTracking", "REPORT_NAME"), reportName, QueryConstants.EQUAL);
		Row trackingRow = trackingReportsToTasksDO.getRow("O365ReportsToManagementTracking", criteria);
		if(trackingRow == null) {
			isAdd = true;
			trackingRow = new Row("O365ReportsToManagementTracking");
			trackingRow.set("MGMT_NAME", taskIdVsName.get(taskId));
			trackingRow.set("REPORT_NAME", reportName);
		}
		trackingRow = rowUpdater.apply(trackingRow);
		if(isAdd) {		
			trackingReportsToTasksDO.addRow(trackingRow);
			CommonUtil.getPersistenceLite().update(trackingReportsToTasksDO);
		}
		else {
			trackingReportsToTasksDO.updateRow(trackingRow);
			noOfClicks++;
			if(noOfClicks>10){
				updateAllDOS();
				getReportsToManagementTrackingRow();
			}
		}
	}
	
	/**
	 * Writes every cached tracking DO back and resets the action counter. The counter is reset
	 * only when all eight writes succeed; after a failure it stays above 10, so the next update of
	 * an existing row tries the full flush again.
	 */
	public void updateAllDOS() {
		try {
			CommonUtil.getPersistenceLite().update(trackingReportsDO);
			CommonUtil.getPersistenceLite().update(trackingAuditDO);
			CommonUtil.getPersistenceLite().update(trackingMonitorDO);
			CommonUtil.getPersistenceLite().update(trackingDelegationDO);
			CommonUtil.getPersistenceLite().update(trackingReportsToTasksDO);
			CommonUtil.getPersistenceLite().update(trackingSecurityDO);
			CommonUtil.getPersistenceLite().update(trackingTasksDO);
			CommonUtil.getPersistenceLite().update(trackingTemplatesDO);
			noOfClicks=0;
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
	}
	
	public Vector<Properties> getReportsUsage() {

		Vector<Properties> reportsUsage = new Vector<>();
		try {
			if(!trackingReportsDO.isEmpty()) {
				// Both calls run only for their effects before the rows are read; their return
				// values are not used.
				getSavedReportCount();
				getScheduleReportCount();
				Iterator it = trackingReportsDO.getRows("O365ReportsTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns) {
						// The generated key is left out, and only non-null columns are copied,
						// since Properties rejects null values.
						if(!column.equals("TRACKING_ID") && row.get(column)!=null) {
							reportAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					reportsUsage.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return reportsUsage;
	}

	public Vector<Properties> getTemplatesUsage() {
		Vector<Properties> templatesUsage = new Vector<>();
		try {
			List<String> tables = new ArrayList<>();
			tables.add("ADSUITemplates");
			tables.add("ADSUITemplateTypes");
			tables.add("ADSTechnicianDelegatedTemplates");
			List<String> optional = new ArrayList<>();
			optional.add("ADSTechnicianDelegatedTemplates");
			// User-created templates are counted, excluding system templates and the default
			// template type. The delegation table is optional in the join, so templates without
			// delegations still appear.
			DataObject templatesDO = CommonUtil.getPersistenceLite().get(tables, optional, new Criteria(Column.getColumn("ADSUITemplateTypes", "TEMPLATE_TYPE_NAME"), "o365.management.template_name.default_template_type", QueryConstants.NOT_EQUAL, false).and(new Criteria(Column.getColumn("ADSUITemplates", "IS_SYSTEM"), Boolean.FALSE, QueryConstants.EQUAL)));
			if(!templatesDO.isEmpty()) {
				Iterator<Row> rows = templatesDO.getRows("ADSUITemplateTypes");
				while(rows.hasNext()) {
					Row row = rows.next();
					// The message-key prefix is stripped, so "o365.management.template_name.x"
					// becomes "x", which is the name used in the templates tracking table.
					String templateTypeName = StringUtils.remove((String)row.get("TEMPLATE_TYPE_NAME"),"o365.management.template_name.");
					int count = 0, delegatedCount = 0, copyCount = 0, execCount = 0;
					// The operator 0 is used as the equality comparison in both filters.
					Iterator<Row> templatesDORows = templatesDO.getRows("ADSUITemplates", new Criteria(Column.getColumn("ADSUITemplates", "TEMPLATE_TYPE_ID"), row.get("TEMPLATE_TYPE_ID"), 0));
					while(templatesDORows.hasNext()) {
						count++;
						Row templateRow = templatesDORows.next();
						Iterator<Row> delegatedDORows = templatesDO.getRows("ADSTechnicianDelegatedTemplates", new Criteria(Column.getColumn("ADSTechnicianDelegatedTemplates", "TEMPLATE_ID"), templateRow.get("TEMPLATE_ID"), 0));
						while(delegatedDORows.hasNext()) {
							delegatedCount++;
							delegatedDORows.next();
						}
					}
					if(!trackingTemplatesDO.isEmpty()) {
						Row trackingRow = trackingTemplatesDO.getRow("O365TemplatesTracking", new Criteria(Column.getColumn("O365TemplatesTracking", "TEMPLATE_NAME"), templateTypeName, QueryConstants.EQUAL, false));
						if(trackingRow!=null) {
							// The counts are read through toString and parsed, so the stored
							// values must fit in an int.
							copyCount = Integer.parseInt(trackingRow.get("COPY_COUNT").toString());
							execCount = Integer.parseInt(trackingRow.get("EXECUTED_COUNT").toString());
						}
					}
					// Template types that show no activity in any of the four counts are left out
					// of the result.
					if(copyCount != 0 || execCount != 0 || delegatedCount != 0 || count != 0) {
						Properties properties = new Properties();
						properties.setProperty("TEMPLATE_TYPE_NAME", templateTypeName.toUpperCase());
						properties.setProperty("CREATED_COUNT", String.valueOf(count));
						properties.setProperty("COPY_COUNT", String.valueOf(copyCount));
						properties.setProperty("DELEGATED_COUNT", String.valueOf(delegatedCount));
						properties.setProperty("EXECUTED_COUNT", String.valueOf(execCount));
						templatesUsage.add(properties);
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return templatesUsage;
	}

	public Long getNumberOfReportGeneration() {

		Long generationCount = 0L;
		try {
			if(!trackingReportsDO.isEmpty()) {
				Iterator it = trackingReportsDO.getRows("O365ReportsTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					// The unboxing assumes every tracking row has a non-null GENERATION_COUNT; a
					// null ends the loop early, and the partial sum is returned after logging.
					generationCount += (Long) row.get("GENERATION_COUNT");
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return generationCount;
	}

	// Returns the Robo Update audit history of all the products.
	public static Vector rumAudit() {

		Vector<Properties> adsVec = new Vector<>();
		try {
			String productName = CommonUtil.getProductName();
			Long lastFailedPPM = null;
			// A failed build number is known only after a failed upgrade; it picks out the single
			// audit row that may trigger a log upload.
			if(RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
				JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
				if(failedDetails.has("BUILD_NO")) {
					lastFailedPPM = failedDetails.getLong("BUILD_NO");
				}
			}
			DataObject rumaudit = CommonUtil.getPersistenceLite().get("ADSRUMAudit", (Criteria) null);
			DataObject products = CommonUtil.getPersistenceLite().get("ADSProducts", (Criteria) null);
			if(!rumaudit.isEmpty()) {
				Iterator it = rumaudit.getRows("ADSRUMAudit");
				JSONObject license = LicenseManager.getLicenseDetails();
				JSONObject mail = MailHandler.getMailSettings();
				// Built once per call and used only inside this method; SimpleDateFormat instances
				// are not safe to share across threads.
				SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
				while(it.hasNext()) {
					Properties pro = new Properties();
					Row rumauditRow = (Row) it.next();
					Row productRow = products.getRow("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), (long) rumauditRow.get("PRODUCT_ID"), QueryConstants.EQUAL));
					Long buildNo =  (Long) rumauditRow.get("BUILD_NO");
					pro.setProperty("PRODUCT_NAME", String.valueOf(productRow.get("PRODUCT_NAME")));
					pro.setProperty("VERSION", String.valueOf(rumauditRow.get("VERSION")));
					pro.setProperty("BUILD_NO",String.valueOf(buildNo));
					Date installedOn = new Date((Long) rumauditRow.get("UPDATED_TIME"));
					pro.setProperty("UPDATED_TIME", dateFormat.format(installedOn));
					pro.setProperty("STATUS", String.valueOf(rumauditRow.get("STATUS")));
					pro.setProperty("STATUS_MESSAGE", String.valueOf(rumauditRow.get("STATUS_MESSAGE")));
					String mailID = license.has("LICENSE_MAIL_ID") ? license.optString("LICENSE_MAIL_ID",null) : "NA";
					// With no "@" indexOf gives -1, so substring(0) keeps the whole value; "NA"
					// therefore passes through unchanged and later compares equal to "NA" in
					// logsUpload.
					pro.setProperty("CUSTOMER_EMAIL", mailID.substring(mailID.indexOf("@")+1));
					mailID = mail.has("ADMIN_MAIL_ID") ? mail.optString("ADMIN_MAIL_ID",null) : "NA";
					pro.setProperty("ADMIN_EMAIL", mailID.substring(mailID.indexOf("@")+1));
					Boolean isLogsUploaded = BonitasUpload.isLogsUploaded(buildNo);
					out.log(Level.INFO, "Metrack :: Robo Update :: lastFailedPPM - "+lastFailedPPM+" , buildNo - "+buildNo+" , lastFailedPPM - "+lastFailedPPM+" ,  isLogsUploaded - "+isLogsUploaded);
					// Logs are uploaded only for the current product's failed build, and only
					// while they have not been uploaded already, so the upload is not repeated on
					// every call.
					if(lastFailedPPM!=null && buildNo.equals(lastFailedPPM) && productName.equalsIgnoreCase(productRow.get("PRODUCT_NAME").toString()) && !isLogsUploaded) {
						String failedBuildNo = rumauditRow.get("BUILD_NO").toString();
						pro = logsUpload(failedBuildNo,pro);
					}
					out.log(Level.INFO, "Metrack :: Robo Update :: "+pro);
					adsVec.add(pro);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(), e);
			out.log(Level.INFO, "error in rumAudit()");
		}
		return adsVec;
	}

	public static Properties logsUpload(String buildNo, Properties pro) {
		return logsUpload(buildNo,pro,HDTAuthHandler.getDefaultADSResourceBundle());
	}
	public static Properties logsUpload(String buildNo, Properties pro, ADSResourceBundle rb) {
		try {
			String toAddress = ProductHandler.getProductDefaults().getSupportMailId();
			String fromAddress = toAddress ;
			String customerAddress = null;
			// Prefers the customer domain over the admin domain; if both are "NA", the message
			// carries "null" as the customer.
			if(!"NA".equals(pro.getProperty("CUSTOMER_EMAIL"))) {
				customerAddress = pro.getProperty("CUSTOMER_EMAIL").substring(pro.getProperty("CUSTOMER_EMAIL").indexOf("@")+1);
			}
			else if(!"NA".equals(pro.getProperty("ADMIN_EMAIL"))){
				customerAddress = pro.getProperty("ADMIN_EMAIL").substring(pro.getProperty("ADMIN_EMAIL").indexOf("@")+1);
			}
			// Support receives the upload with the support address as both sender and recipient,
			// and the customer is not notified.
			Boolean informCustomer = false;
			String messageContent = "[Robo Update Failed] - Logs uploaded automatically. Reference CID : "+METrack.getCustomerID()+" , "+customerAddress;
			String logURL = BonitasUpload.uploadAndGetBonitasURL(fromAddress, toAddress, messageContent, informCustomer, buildNo);
			// An upload URL is rewritten into its status page form, and a failed upload is
			// recorded as "NA".
			logURL = logURL!=null ? logURL.replace("/zipUploads/","/status/?file=") : "NA";
			pro.put("LOGS_URL", logURL);
			out.log(Level.INFO, "Metrack :: Robo Update :: LOGS_URL - "+logURL);
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
			out.log(Level.INFO, "error while uploading logs");
		}
		return pro;
	}

	public Vector<Properties> getReportsToManagementUsage() {

		Vector<Properties> reportsUsage = new Vector<>();
		try {
			if(!trackingReportsToTasksDO.isEmpty()) {
				Iterator it = trackingReportsToTasksDO.getRows("O365ReportsToManagementTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns) {
						if(!column.equals("TRACKING_ID") && row.get(column)!=null) {
							reportAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					reportsUsage.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return reportsUsage;
	}
	// Returns management usage information
	public Vector<Properties> getMgmtUsage() {

		Vector<Properties> management = new Vector<>();
		try {
			if(!trackingTasksDO.isEmpty()) {
				Iterator it = trackingTasksDO.getRows("O365ManagementTracking");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					Properties reportAccess = new Properties();
					for(String column : columns) {
						if(!column.equals("TRACKING_ID") && row.get(column)!=null) {
							reportAccess.setProperty(column, String.valueOf(row.get(column)));
						}
					}
					management.add(reportAccess);
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage(),e);
		}
		return management;
	}
}

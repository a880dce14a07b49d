/*
 * Reminds the administrator to change the default admin password and eventually disables product
 * access if it stays unchanged. In demo mode, or once the password has changed, it disables its
 * own schedule and stops. Trial editions skip all checks. Two stored timestamps drive the rest:
 * NOTIFY_MAIL_DATE paces the reminder mail, and RESTRICT_HDT_LOGIN_DATE starts the access cut-off
 * clock. An empty timestamp is set to now on first run.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ResetAdminPswdNotifyTask implements Task {
 private static Logger reportLogger = Logger.getLogger("ReportLogger");
 public void executeTask(TaskContext taskContext)
 throws TaskExecutionException {
     reportLogger.log(Level.INFO,"Notify to reset admin password -- scheduler task.....");
     System.out.println(" TASK getScheduleID : "+taskContext.getScheduleID()+", for the Task ID :  "+taskContext.getTaskID());
     try{
     	Long currentTime = DateTimeUtil.getCurrentDateInMillis();
     	AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(1L);
    	String isPasswordChanged = ADSMPersUtil.getSyMParameter("IS_PASSWORD_CHANGED");
    	Boolean isDemo = CommonUtil.isDemo();
    	if(isDemo || isPasswordChanged.equalsIgnoreCase("true")){
    		// Disables this schedule so later runs stop; the trial check and both date checks are
    		// skipped.
    		SchedulerHandler.enableDisableScheduler(taskContext.getScheduleID(), taskContext.getTaskID(), 4);
    		return;
    	}
    	if(LicenseMgr.getInstance().isTrailEdition()) {
    		return;
    	}
    	String mailNotifyDate = ADSMPersUtil.getLogonParameter("NOTIFY_MAIL_DATE");
    	String restrictHDTLoginDate = ADSMPersUtil.getLogonParameter("RESTRICT_HDT_LOGIN_DATE");
    	// An empty date means no clock has started yet, so this run only stores now and sends
    	// nothing.
    	if(mailNotifyDate.equalsIgnoreCase("")) {
    		ADSMPersUtil.updateLogonParameter("NOTIFY_MAIL_DATE", String.valueOf(currentTime));
    	}else{
    		Long time = Long.parseLong(mailNotifyDate);
    		Long daysTime = 1296000000L; // 15 Days = 1296000000 Milli Sec
    		// Strictly greater, so a mail goes out only after more than 15 days. For example, with
    		// 16 days elapsed, 16 × 86400000 = 1382400000 ms exceeds the limit and triggers the
    		// mail.
    		if((currentTime - time) > daysTime){
    			JSONObject mailProp = MailServerUtil.getMailServerSettings();
    			String adminMailId = mailProp.optString("ADMIN_MAIL_ID");
    			String source = "admp.admin.server_setting.change_admin_password";
    			// Without an admin address, the not-triggered audit is written and the date is
    			// left unchanged, so every later run tries again.
    			if(!adminMailId.isEmpty()){
    				ArrayList<String> mailId = new ArrayList<>(Collections.singletonList(adminMailId));
    				String mailContent = rb.getString("admp.reports.schedule_reports.admin_pswd_notify.text.mail_content");
    				// replaceAll treats the placeholder as a regex and the replacement as a
    				// replacement pattern, so a "$" or "\" in the bundle text is interpreted
    				// rather than copied.
    				mailContent = mailContent.replaceAll("<support_mail_addr>", rb.getString("ads.support.roboupdate.support_mail"));
    				mailContent = mailContent.replaceAll("<toll_free_number>", rb.getString("admp.upgradeLicense.supportpage.tollfree_number"));
    				String subject = "admp.reports.schedule_reports.admin_pswd_notify.text.mail_subject";
    				Map<String, String> mailStatusMap = SendMailAPI.sendMail(mailId, rb.getString(subject), mailContent, rb, null);
					NotificationHistoryAuditUtil.auditNotificationHistory(source, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,"Admin", ADMPAuthUtil.ADMIN_LOGIN_ID.longValue(), "ALL DOMAINS", source, mailStatusMap, mailId);
    				// The date is reset only after a send attempt, which starts the next 15-day
    				// wait from this run.
    				ADSMPersUtil.updateLogonParameter("NOTIFY_MAIL_DATE", String.valueOf(currentTime));
                    reportLogger.log(Level.INFO,"Notification sent to admin mail address to reset admin password.....");
    			}else{
    				NotificationHistoryAuditUtil.auditNotificationNotTriggered(source, NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL,"Admin", ADMPAuthUtil.ADMIN_LOGIN_ID.longValue(), "ALL DOMAINS", source);
    			}
    		}
    	}
    	if(restrictHDTLoginDate.equalsIgnoreCase("")){
    		ADSMPersUtil.updateLogonParameter("RESTRICT_HDT_LOGIN_DATE", String.valueOf(currentTime));
    	}else{
    		Long time = Long.parseLong(restrictHDTLoginDate);
    		Long daysTime = 2592000000L; // 30 Days = 2592000000 Milli Sec
    		// Past 30 days, access is disabled and the clock restarts, so this flag is set again
    		// every 30 days while the password stays unchanged.
    		if((currentTime - time) > daysTime){
    			ADSMPersUtil.updateLogonParameter("ACCESS_TO_PRODUCT_DISABLED","true");
    			ADSMPersUtil.updateLogonParameter("RESTRICT_HDT_LOGIN_DATE", String.valueOf(currentTime));
                reportLogger.log(Level.INFO,"As the admin password have not been resetted, ACCESS_TO_PRODUCT_DISABLED set to TRUE.....");
    		}
    	}
     } catch (Exception e) {
         e.printStackTrace();
     }
 }
 public void stopTask() throws TaskExecutionException {
 }
}

/*
 * Declares, with no implementation, the operations that a mail and scheduling backend offers the
 * mobile manager: domain lookups, scheduler reading and saving, and tasks and status syncs keyed
 * by a customer ID. It also declares organizational-unit and user queries and helpers for time
 * formatting and file upload. Several methods take the servlet request or a Struts
 * DynaValidatorForm directly, so implementations are tied to the web tier.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;

public interface MailDataSource {

	public JSONArray getDomainList(Long customerID);
	public ArrayList getTaskSchedulers(String schID,HttpServletRequest request);
	/**
	 * Overload of the previous method that also receives the customer ID explicitly.
	 */
	public ArrayList getTaskSchedulers(String schID,Long customerID,HttpServletRequest request);
	public void getAgentSchedulerDetails(HttpServletRequest request,DynaValidatorForm taskAuditForm);
	public ArrayList getSelectedObjectsGuids(Long schID,Properties request);
	public void setSelectedObjectsGuids(DynaValidatorForm taskAuditForm,Properties schdprop);
	public void viewScheduler(HttpServletRequest request, DynaValidatorForm taskAuditForm);
	public void saveSchedulers(Hashtable tableDetails,DynaValidatorForm taskAuditForm,HttpServletRequest request,Properties prop);
	/**
	 * This saveSchedulers form takes the schedule data, customer ID and request details as
	 * separate arguments instead of a DynaValidatorForm.
	 */
	public void saveSchedulers(Hashtable schData, Long customerID, Properties schdprop, Hashtable tableDetails,Hashtable requestDetails, HttpServletRequest inputRequest);
	public void sendMailTask(Long customerID);
	public void installAppsTask(Long customerID);

	public String getScheduleId(String schedulerName);
	public String getDefaultDomainName(Long customerId);
	public String changeAdminStatus(String emailId, Long customerId);
	public void disableMDMSchedulers();
	public void disableExternalStatusSyncSchedulers();
	public String getOuDN(String domainName, String delimitedOUdnName);
	public SelectQuery getSQForUsers(Hashtable details);
	public ArrayList getParentOUs(ArrayList childOUdns);
	public String getTimeinCustomFormat(Long time,HttpServletRequest request);
	public boolean uploadFile(String audit_file_path, HttpServletRequest request,String filePathVar);
	public void updateInstallationStatus(Long customerId);
	public boolean sendApnsCertExpiredMail();
	public void syncAppStatusExternalMDM(Long customerID);
	public Properties getExternalStatusSchedulerDetails(String schedulerName);
	/**
	 * Unlike the raw ArrayList returns above, this one is typed, with one Properties per entry.
	 */
	public ArrayList<Properties> getUsersList(Hashtable details);
}

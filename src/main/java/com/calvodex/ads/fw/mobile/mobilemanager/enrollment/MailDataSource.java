/*
 * Declares the services that DeviceEnrollHandler.getMDSInstance obtains by loading a fixed
 * implementation class reflectively and casting it to this interface. That class must therefore
 * implement it and offer an accessible no-argument constructor. Several methods take the servlet
 * request or a Struts DynaValidatorForm, which ties implementations to the web layer.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;

public interface MailDataSource {
	public JSONArray getDomainList(Long customerId);
	public ArrayList getTaskSchedulers();
	public String getDefaultDomainName(Long customerId);
	public void viewScheduler(HttpServletRequest request, DynaValidatorForm dform);
	public void getAgentSchedulerDetails(HttpServletRequest request, DynaValidatorForm dform);
    public void saveSchedulers(Hashtable taskProps, DynaValidatorForm dform, HttpServletRequest request);
    public void sendMailTask(Long taskId);
    public void installAppsTask(Long taskId);
    public String changeAdminStatus(String enabled);
    public String getOuDN(String domainName, String orgUnit);
    public SelectQuery getSQForUsers(Hashtable criteriaParams) ;
    public ArrayList getParentOUs(ArrayList ouList);
    public String getTimeinCustomFormat(Long longMilis, HttpServletRequest request);
    public boolean uploadFile(String certPassword, HttpServletRequest request, String certFile);
    public String getEncryptedKeyStorePassword();
    
}

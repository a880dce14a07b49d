package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holds the details of a domain used for a report: domain name, list of domain controllers
 * with their status, and container list.
 */
public class ReportDomain{
	
	private String domainName   = null;
	private Long   loginId      = null;
	private int    status       = 0;
	private ArrayList containerList = null;
	private ArrayList dcList = null;
	private int IAMAppId = 1 ;
	
	
	/*
	* Sets the domain details
	* @param domain  - domain name
	* @param loginId - loginId
	* @param iamId   -  IAmAppId 
	*/
	public void setDomainDetails(String domain,Long loginId,int iamId)	{
		this.domainName = domain;
		this.loginId    = loginId;
		this.IAMAppId   = iamId;
		// Only app ids 1 and 3 fill the controller list; for any other id it stays null, and
		// setDCStatus then throws.
		switch(iamId)	{
			case 1:
				setADDomainDetails();
				break;
		    case 3:
				setWAADDomainDetails();
				break;	
		}
	}
	
	public void setADDomainDetails(){
		try	{
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
			// A missing controller list throws inside the try, which leaves dcList null.
			ArrayList list = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
			dcList = new ArrayList();
			for(int i=0;i<list.size();i++){
				String dcName  = (String)list.get(i);
				Hashtable hash = new Hashtable();
				hash.put("dcName",dcName);
				// Every controller starts with status 0 until setDCStatus changes it.
				hash.put("status", new Integer(0));
				dcList.add(hash);
			}
		}
		catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	/* the domain name itself serves as the only controller entry */
	public void setWAADDomainDetails(){
		dcList = new ArrayList();
		try	{
			Hashtable hash = new Hashtable();
			hash.put("dcName",this.domainName);
			hash.put("status", new Integer(0));
			dcList.add(hash);
		}
		catch(Exception e)	{
			e.printStackTrace();
		}
	}
	
	/* sets the status of the given domain controller */
	public void setDCStatus(String dcName,int status){
		for(int i=0;i<dcList.size();i++){
			Hashtable hash = (Hashtable)dcList.get(i);
			String dc = (String)hash.get("dcName");
			// Names match without regard to case, and only the first match is updated. An unknown
			// name changes nothing.
			if(dc.equalsIgnoreCase(dcName)){
				hash.put("status", new Integer(status));
				return;
			}
		}
	}
	
	public ArrayList getDCList(){
		return dcList;
	}
	
	public void addContainer(String container){
		if(this.containerList == null )containerList = new ArrayList();
		containerList.add(container);
	}

	public ArrayList getContainerList(){
		return containerList;
	}
	
	public int getIAMAppId(){
		return this.IAMAppId;
	}
	
	public String getDomainName(){
		return this.domainName;
	}	
}

/*
 * Runs one directory search against one domain controller for an advanced report. As the search's
 * listener, it also sorts each returned row: local rows go straight to the shared ResultProcessor,
 * and rows that name objects in other domains are grouped for a follow-up search. run starts the
 * search in one of two ways: through listener.startNative, or through the cross-forest group
 * member lookup when a SID list was given. addRow is called back with rows during that search.
 * Afterwards run creates a further task for every controller of each collected domain. It first
 * raises the processor's expected DC count and then hands the tasks to MultiDCHandler.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvancedMultiDCTask implements Runnable, NativeListener{

	private String domainName = null;
	private String dcName = null;
	/**
	 * SIDs to look up in a cross-forest domain; when this list is non-empty, run takes the
	 * cross-forest path instead of startNative.
	 */
	private ArrayList crossForestSids = null;
	private ResultProcessor resultObject = null;
	/**
	 * Position of dcName in its domain's controller list; index 0 is passed on to the search as
	 * the first DC.
	 */
	private int dcIndex = -1;
	private AbstractMultiDCTask listener;
	/**
	 * Maps a configured domain name to the distinct DNs found for it; filled by addRow and read by
	 * run.
	 */
	private Hashtable otherDomain = new Hashtable();
	/**
	 * Maps a cross-forest domain name to the distinct SIDs of foreign security principals; filled
	 * by addRow and read by run.
	 */
	private Hashtable crossForestObjects = new Hashtable();

	private ArrayList attribList = new ArrayList();
	private Long loginId;
	
	private DataObject cvcDO = null;
	private Properties filtersList = null;
	private static Logger reportLogger = Logger.getLogger("ReportLogger");


	public AdvancedMultiDCTask(String domainName,Long loginId,String dcName,ArrayList attribList,DataObject cvcDO,Properties filtersList,int dcIndex,ResultProcessor rp,ArrayList crossForestSids,AbstractMultiDCTask listener)
	{
		this.domainName = domainName;
		this.dcName = dcName;
		this.attribList = attribList;
		this.cvcDO = cvcDO;
		
		this.dcIndex = dcIndex;
		this.resultObject = rp;
		this.listener = listener;
		this.loginId = loginId;
		this.filtersList = filtersList;
		this.crossForestSids=crossForestSids;
	}
	
	/**
	 * Scans the cached domain list linearly, matching DEFAULT_NAMING_CONTEXT case-insensitively;
	 * returns null when no configured domain matches.
	 */
	public Properties getDomainProps(String defaultNamingContext){
		ArrayList domainList = ReportAttributeHandler.getInstance().getDomainListCache();
		for(int i=0;i<domainList.size();i++)
		{
			Properties prop = (Properties)domainList.get(i);
			String def = prop.getProperty("DEFAULT_NAMING_CONTEXT");
			if(def.equalsIgnoreCase(defaultNamingContext))
			{
				return prop;
			}
		}
		return null;
	}

	public boolean isExcludeChildOU() {
		return false;
	}

	public boolean isReturnData() {
		
		return false;
	}

	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}

	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
		
		
	}

	public void setNativeError(String domainName, Hashtable errorHash) {
		
		
	}

	public void setNativeError(String domainName, String dCName, Hashtable errorHash) 
	{
		
	}

	@Override
	public void addRow(Properties prop) {
		try
		{
			// Rows carrying OTHER_DOMAIN_DN never reach the result here; they are only recorded so
			// run can query the owning domain afterwards.
			if(prop.get("OTHER_DOMAIN_DN") != null) {
				// It is foreign object. So processing separately
				String otherDN = (String) prop.get("OTHER_DOMAIN_DN");
				
				if(prop.get("FOREIGN_SECURITY_PRINCIPAL") != null) {
					// Cross forest objects
					String sid = StrUtil.getNameFromDN(otherDN);
					String crossForestDomainName = DomainInfoCache.getInstance().getDomainNameForSid(sid);
					
					if(crossForestDomainName != null){
						ArrayList al = (ArrayList)crossForestObjects.get(crossForestDomainName);
						if(al == null){
							al = new ArrayList();
							crossForestObjects.put(crossForestDomainName, al);
						}
						// Keeps each SID once per domain, so a principal returned several times
						// leads to one lookup.
						if(!al.contains(sid)){
							al.add(sid);
						}
					} 
					else
					{
						reportLogger.log(Level.INFO,"the domain corresponding to the SID is not configured..");
					}
					return;
				}

				// The domain part starts at the first "DC=" (case-sensitive), so
				// "CN=u,OU=x,DC=b,DC=com" gives "dc=b,dc=com". A DN without "DC=" makes substring
				// throw; the catch below prints the error and the row is lost.
				String domainDN = otherDN.substring(otherDN.indexOf("DC=")).toLowerCase();
				Properties details = getDomainProps(domainDN);
				// A DN whose domain is not in the cached list is skipped without logging.
				if(details != null) {
					ArrayList al = (ArrayList)otherDomain.get(details.getProperty("DOMAIN_NAME"));
					if(al == null)
					{
						al=new ArrayList();
						otherDomain.put(details.getProperty("DOMAIN_NAME"), al);
					}
					if(!al.contains(otherDN)) {
						al.add(otherDN);
					}
				}
				// Not adding it in result
				return;
			}
			
			resultObject.addRow(domainName, dcIndex, prop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean isCompleted() {
	    // Reports completion as soon as the shared processor stops allowing further work, which
	    // lets the running search end early.
	    return !resultObject.continueAction();
	}
	

	@Override
	public void run() {
		try
		{
		    
		    boolean isFirstDC = false;
		    if(dcIndex == 0)
		    {
		    	isFirstDC = true;
		    }
		    	
		    // Tasks that run creates for cross-forest domains carry a SID list and take this
		    // branch; tasks built by MultiDCHandler.execute pass null and use startNative.
		    if(crossForestSids!=null && crossForestSids.size()>0)
		    {
		    	Properties domainDCList = DomainUtil.getDomainDCMapping(loginId);
		    	boolean isExcludeNestedGroups = InputsUtil.isExcludeNestedGroups(cvcDO);
		    	reportLogger.log(Level.INFO,"crossforest objectsSidsList for the domain from advancedmultiDCtask:"+domainName+"-----"+crossForestSids.size());
		    	ADHandler.getAdvGrpMembersCrossForest(domainName, loginId, crossForestSids, this.dcName, isFirstDC, attribList, InputsUtil.getObjectsList(cvcDO), filtersList, domainDCList, isExcludeNestedGroups,this);
		    }
		    else
		    	listener.startNative(this.dcName, this, isFirstDC);
			
		    // Reads what addRow collected during the search above; the cross-forest block and the
		    // other-domain block then run one after the other in this thread.
		    if(!crossForestObjects.isEmpty())
			{
		    	reportLogger.log(Level.INFO,"crossforest objects present:");
				Hashtable domainProps = new Hashtable();
				ArrayList taskList = new ArrayList();
				int totalDCCount = 0;
		    	Enumeration e = crossForestObjects.keys();
				while (e.hasMoreElements()) {
					String crossForestDomainName = (String)e.nextElement();
					Properties domainDetails = ADHandler.getDomainDetails(crossForestDomainName, loginId);
					ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
			    	ArrayList crossForestSidsList = (ArrayList)crossForestObjects.get(crossForestDomainName);
					// Every controller of the cross-forest domain gets its own task with the same
					// SID list and index i, sharing this task's processor and listener. Those
					// tasks may in turn find further foreign principals and spawn more tasks.
					for(int i=0;i<dcList.size();i++)
					{
						String dcName = (String)dcList.get(i);
						AdvancedMultiDCTask task = new AdvancedMultiDCTask(crossForestDomainName,loginId,dcName,attribList,cvcDO,filtersList,i,resultObject,crossForestSidsList,listener);
						taskList.add(task);
					}
					totalDCCount += dcList.size();
					domainProps.put(crossForestDomainName, dcList);
				}
				// Called before the new tasks are submitted and before the finally block counts
				// this task finished, so the processor learns of the extra controllers first.
				resultObject.updateDomainProps(totalDCCount, domainProps);
				MultiDCHandler.getInstance().executeList(taskList);
			}
			if(!otherDomain.isEmpty())
			{
				reportLogger.log(Level.INFO,"other domain objects present");
				Hashtable domainProps = new Hashtable();
				int totalDCCount = 0;
				ArrayList taskList = new ArrayList();
				Enumeration e = otherDomain.keys();
				while (e.hasMoreElements()) {
					String otherDomainName = (String)e.nextElement();
					Properties domainDetails = ADHandler.getDomainDetails(otherDomainName, loginId);
					ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
					ArrayList userList = (ArrayList)otherDomain.get(otherDomainName);
					for(int i=0;i<dcList.size();i++)
					{
						String dcName = (String)dcList.get(i);
						// Each controller of the other domain is asked only for the collected DNs,
						// through MultiDCListTask.
						MultiDCListTask task = new MultiDCListTask(domainDetails,dcName,attribList,userList,resultObject,i);
						taskList.add(task);
					}
					domainProps.put(otherDomainName, dcList);
					totalDCCount += dcList.size();
				}
				resultObject.updateDomainProps(totalDCCount, domainProps);
				MultiDCHandler.getInstance().executeList(taskList);
			}
			
				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Counts this task as finished only after its follow-up tasks have been submitted, not
			// after they complete; a failed run is counted as finished too.
			resultObject.updateFinishedCount();
		}
	}

	@Override
	public void setDomainName(String domainName) {
		this.domainName=domainName;
		
	}
}

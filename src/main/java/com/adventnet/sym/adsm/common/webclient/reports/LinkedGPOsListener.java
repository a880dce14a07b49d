/*
 * Builds a report of Group Policy objects linked to chosen OUs and sites of one domain, either
 * from an HTTP request or from a scheduled task. Both entry points reduce the selection to a list
 * of container GUIDs with their braces stripped, then start an inner Action thread that calls
 * doAction and streams results to this listener through the inherited queue. An empty GUID list
 * makes doAction fetch every group policy container instead of only the linked ones. The scheduled
 * path blocks, polling the inherited isCompleted flag, until the thread's run has finished, then
 * closes the generation record.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LinkedGPOsListener extends GPOListener
{
	@Override
	public void getDescription( Object[] args ){
	    // The localized template receives the domain text as its first argument; desc is the
	    // shared field both entry points later report with.
	    desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.linked.reportdesc_linked_gpos_of_the_domains"), args);
	}
	
	@Override
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response)
	{
		try 
		{
			HttpSession session=request.getSession();
			// Login id 1 is treated specially below: it skips delegated-OU lookup, so its
			// selection is not narrowed.
			loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject=(ADMPAuthObject)request.getSession().getAttribute("ADMP_AUTH_OBJECT");

			// Check if same attribute is passed multiple times
			checkAttributeList( attributeList );
			
			HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
			ArrayList domains = (ArrayList) containerDetails.get("domains");
			
			String reportDomains = getReportDomains(domains);
			
			// Set description
			getDescription( new Object[]{reportDomains} );
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			JSONObject ouSitesList = requestParams.getJSONObject("ouSitesList");
			domainName = requestParams.getString("selectedDomain");
			
			// When the selected domain is not among the user's authorized domains, the method
			// returns without starting a thread, so no rows are produced.
			ArrayList<String> authorizedDomains = ClientUtil.getAuthorizedDomainNameList(request,522);
			if (!authorizedDomains.contains(domainName)) {
				return;
			}
						
			ArrayList delegatedOUs = new ArrayList();
			ArrayList list = new ArrayList();
			// For login id 1 delegatedOUs stays empty, which also disables the retainAll filter
			// further down.
			if(loginId.compareTo(1l) != 0)
			{
				delegatedOUs = com.adventnet.sym.adsm.common.server.util.OUUtil.getDelegatedOUsGuidList(domainName, loginId,(HashMap) delegatedDomainOUMap.get(domainName), true);
			}
			if(!ouSitesList.isEmpty())
			{
				// Each key in this group carries a GUID inside braces; only the text between the
				// first "{" and first "}" is kept, e.g. "x{abc}" yields "abc".
				JSONObject selectedObjectsJSON = ouSitesList.getJSONObject(String.valueOf(5));
				Iterator selectedItr = selectedObjectsJSON.keys();
				while(selectedItr.hasNext())
				{
					String selected = (String)selectedItr.next();
					selected =selected.substring(selected.indexOf("{")+1,selected.indexOf("}"));	
					list.add(selected);
				}
				
				if(!delegatedOUs.isEmpty()){
					// Filtering happens before the "210" group is appended, so only the "5"
					// entries are narrowed to delegated OUs.
					list.retainAll(delegatedOUs);
				}
				selectedObjectsJSON = ouSitesList.getJSONObject(String.valueOf(210));
				selectedItr = selectedObjectsJSON.keys();
				while(selectedItr.hasNext())
				{
					String selected = (String)selectedItr.next();
					selected =selected.substring(selected.indexOf("{")+1,selected.indexOf("}"));	
					list.add(selected);
				}
			}
			//If no containers are chosen and if the user is not sul then all delegated containers are to be considered
			if(list.isEmpty() && loginId.compareTo(1l) != 0){
				list.addAll(delegatedOUs);
			}
			// The thread runs asynchronously; start returns right away and results arrive through
			// the listener callbacks.
			Action action = new Action(loginId, domainName, attributeList, list, this );
			action.start();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, ArrayList ouSiteslist, NativeListener listener) throws Exception
	{
		reportLogger.log( Level.INFO, "Getting Linked GPOs for containers :: " + ouSiteslist );
		// No containers means no link lookup: this LDAP filter matches all group policy containers
		// of the domain.
		if(ouSiteslist.isEmpty()){
			String searchQuery = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer))";
			ADHandlerGPO.getGPOsWithListener(domainName, loginId, searchQuery, attributeList, listener);
		}
		else
			ADHandlerGPO.getLinkedGPOs(domainName,loginId,attributeList, ouSiteslist, listener);
	}
	@Override
	public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, ArrayList tableNames) {
		// Returns null when the task has inputs, so the caller adds no criterion; otherwise it
		// adds the link table once and builds a criterion on GPO_LINK_OBJECT against "-".
		Criteria reportFilterCrit = null;
		ArrayList<AdmpInput> inputList = reportFilterConfig.getInputList();
		if(inputList.isEmpty()){
			if(!tableNames.contains("ADSMGPOLinks")){
				tableNames.add("ADSMGPOLinks");
			}
			reportFilterCrit = new Criteria(Column.getColumn("ADSMGPOLinks", "GPO_LINK_OBJECT"),"-",1);
		}
		return reportFilterCrit;
	}

	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig)
	{
		// Null exclusion tables make the domain come from the first container and keep child OUs
		// included.
		executeTask(containerList,dnDomainNameMap,null,null,reportFilterConfig);
	}
	@Override
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)
	{
		try{
			reportLogger.log(Level.INFO, "Execute Task Started ");
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			String objectGuid = "";
			// The generation id must exist before the thread starts, because run registers the
			// queue under it.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId,reportFilterConfig.getGenerationType());
			
			String schedulerDomains = getSchedulerDomains(containerList,dnDomainNameMap);
			// Set description
			getDescription(new Object[]{schedulerDomains});
			// The domain is taken from the first key of the excluded-OU table, or from the first
			// container's domain when that table is absent.
			domainName = (excludedOUList != null) ? excludedOUList.keys().nextElement().toString() : (String) dnDomainNameMap.get(containerList.get(0));
			// A missing exclusion table counts as including child OUs.
			boolean isExcludeChildOU = domainVsExcludeChildOU != null && ((Boolean)domainVsExcludeChildOU.get(domainName)).booleanValue();
			ArrayList ouSitesList = new ArrayList();
			for (AdmpInput admpInput : reportFilterConfig.getInputList()) {
				if (admpInput.getIsMultiple()) {
					for (FcOption fcOption : admpInput.getMultipleInput()) {
						if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
							objectGuid = fcOption.getValue();
							// Trace: "p_{abc}" becomes "{abc}" after the underscore, then "abc"
							// between the braces.
							objectGuid = objectGuid.substring(objectGuid.indexOf("_")+1);
							objectGuid = objectGuid.substring(objectGuid.indexOf("{")+1,objectGuid.indexOf("}"));
						}
					}
					// Each multiple-valued input adds one GUID, whatever value objectGuid last
					// held.
					ouSitesList.add(objectGuid);
				}
			}
			if (ouSitesList.isEmpty()) {
				// Whole domain chosen with child OUs: take all delegated OUs of the domain
				if (containerList.size() == 1 && ((String)containerList.get(0)).startsWith("DC=") && !isExcludeChildOU)
					ouSitesList = com.adventnet.sym.adsm.common.server.util.OUUtil.getDelegatedOUsGuidList(domainName, loginId,(HashMap) delegatedDomainOUMap.get(domainName), true);
				else {
					Criteria delegatedOUCrit = null;
					Criteria chosenContainerCrit = null;
					// The delegation criterion comes from the excluded-OU map when OU-based
					// delegation is on, otherwise from the helpdesk OU list of this login.
					if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) == true)
					{
						delegatedOUCrit = OUUtil.getOUCriteriaForExludedOus("ADSMOUDetails", (HashMap) delegatedDomainOUMap.get(domainName));
					}
					else
					{
						ArrayList ouList = HelpdeskUtil.getOUList(domainName,loginId);
						delegatedOUCrit = OUUtil.getOUCriteria("ADSMOUDetails",ouList,false);
					}
					// Without exclusion, an ends-with match selects each chosen container and
					// everything beneath it; with exclusion, equality selects only the chosen
					// containers.
					if (!isExcludeChildOU)
						chosenContainerCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails",containerList);
					else
						chosenContainerCrit = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails",containerList);
					Criteria ouCrit = chosenContainerCrit;
					// Chosen containers are intersected with the delegated scope; if no delegation
					// criterion exists, the chosen containers alone decide.
					if(delegatedOUCrit != null )
						ouCrit = delegatedOUCrit.and(chosenContainerCrit);
					ArrayList ouDNList = OUUtil.getOUList(domainName, ouCrit);
					ArrayList<String> ouGuidList = OUUtil.getOUGUIDListFromDN(ouDNList, domainName);
					for (String guid : ouGuidList) {
						// Drops the first and last character, turning "{abc}" into "abc", the same
						// form the request path builds.
						ouSitesList.add(guid.substring(1,(guid.length()-1)));
					}
					//Check for Domain Object if domain level based tasks are selected
					String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
					if(containerList.contains(defaultNamingContext)){
						String guid = OUUtil.getDomainGuid(defaultNamingContext, "DEFAULT_NAMING_CONTEXT");//Default naming context
						// Same brace stripping as above so the domain GUID matches the other
						// entries.
						guid = guid.substring(1,(guid.length()-1));
						ouSitesList.add(guid);
					}
				}
			}
			Action action = new Action(loginId, domainName, getAttributeList(reportFilterConfig), ouSitesList, this );
			action.start();
			// Polls every 200 ms; the method does not return until the flag turns true.
			while(isCompleted == false)
			{
				try
				{
					Thread.sleep(200);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Runs only after the wait, so the record is updated once the thread has finished.
			ReportHandler.updateReportGenerationDetails(generationId, 1,desc,loginId);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	/**
	 * Holds its own copies of the run inputs, while the error text, GUID list, counts and queue it
	 * touches are fields of the enclosing listener.
	 */
	public class Action extends Thread
	{
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private Long loginId = null;
		private String domainName = null;
		private ArrayList ouSitesList = null;
		
		public Action(Long loginId, String domainName, ArrayList attributeList, ArrayList ouSitesList, NativeListener li) throws Exception
		{
			this.loginId = loginId;
			this.domainName = domainName;
			this.attributeList = attributeList;
			this.listener = li;
			this.ouSitesList = ouSitesList;
			super.setName("LinkedGPOsActionThread");
		}
		
		@Override
		public void run()
		{
			// Resets the enclosing listener's per-run state so a previous run's error or counts do
			// not leak into this one.
			errorMessage = null;
			guidList = new ArrayList();
			updatedCount = 0;
			Hashtable tableProps = getQueueProps();
			// The queue is registered under generationId before doAction so listener callbacks
			// have a destination.
			queue.registerForUpdation(baseTableName, generationId, tableProps);
			try 
			{
				doAction(domainName, loginId, null, attributeList,ouSitesList,listener);
				// Reached only when doAction completes without throwing.
				updateQueue();
			}
			catch( LocalizedException e)
			{
				e.printStackTrace();
				// LocalizedException is resolved against the resource bundle so the stored error
				// is user-readable.
				errorMessage = e.getMessage(rb);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				errorMessage = e.getMessage();
			}
			// These last steps run on success and failure alike, adding the total to the result
			// table before signalling completion.
			SingleContainerListener.reportLogger.log(Level.INFO, "Completed the Reports Count : " + totalCount);
			ResultDataUtil.incrementCount(resultTableName, totalCount);
			completedAction();
		}
	}

}

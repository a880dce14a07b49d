/*
 * Builds a report of Active Directory groups filtered by a group type and scope across the
 * selected containers. There are two entry points. executeTask is the scheduled path: it reads the
 * type and scope from the filter config, records a report generation, starts an Action thread, and
 * waits for it. start is the web path: it reads the same two values from a JSON request parameter
 * and returns as soon as the thread is running. For each container DN, Action resolves the domain,
 * applies the exclude-child-OU flag, and hands the query to ADHandler with this object as the
 * listener.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Creates a list Of groups based on the scope(DOMAIN LOCAL,GLOBAL,UNIVERSAL)..
 *
 */
public class GroupScopes extends AbstractGroupListener {

	/**
	 * Adds "groupType" to the requested attributes at most once. Action calls this for every
	 * container, so the contains check keeps the same shared list from gaining duplicates.
	 */
	protected void checkAttributeList(ArrayList attributeList) {
		if(!attributeList.contains("groupType")) {
			attributeList.add("groupType");
		}
	}
	
	public void getDescription(Object[] args) {
		desc = MessageFormat.format(rb.getString("admp.reports.grp_reports.types_scopes.reportdesc_grps_of_type_scope_of_the_domains"),args);
	}


	public void setSyncEnabled() {
		setSyncEnabled(true);
	}
	
	/**
	 * Left empty because the fetch for this report goes through ADHandler.getScopeBasedGroups in
	 * Action rather than through this hook.
	 */
	public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener listener) throws Exception {
	}
	private class Action extends Thread {
		private ArrayList selectedDomains = null;
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private String type = null;
		private String scope = null;
		private NativeListener listener = null;
		private Hashtable dnDomainNameMap = null;
		private Long loginId = null;
		private boolean isSyncEnabled = false;
		private Hashtable excludeChildOUHash = null;

		public Action(Long loginId,ArrayList selectedDomains, ArrayList list, ArrayList attributeList,NativeListener li,String type,String scope, Hashtable map, Hashtable excludeChildOUHash, boolean isSyncEnabled) {
			this.loginId = loginId;	
			this.selectedDomains = selectedDomains;
			this.containerList = list;
			this.attributeList = attributeList;
			this.listener = li;
			this.type = type;
			this.scope = scope;
			this.dnDomainNameMap = map;
			this.isSyncEnabled = isSyncEnabled;
			this.excludeChildOUHash = excludeChildOUHash;
			super.setName("GroupScopesActionThread");
		}

		/**
		 * Registers with the queue and result-data handlers once, then queries each container in
		 * order. Every container feeds the same registrations and the same listener.
		 */
		public void run() {
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			ArrayList objectIds = getObjIdList();
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,getTableColumns());
			resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
			for ( int i = 0; i < containerList.size(); i++ ) {
				try {
					String dn = (String)containerList.get(i);
					// domainName is a field shared with the listener, so it is overwritten for
					// each container. A DN missing from the map gives null.
					domainName = (String)dnDomainNameMap.get(dn);
					tableProps.put("domainName",domainName);
					Boolean isExcludeChildOU = Boolean.FALSE;
					// Containers with no entry, or a null map, default to including child OUs
					// (flag FALSE).
					if(excludeChildOUHash != null && excludeChildOUHash.containsKey(dn)){
						isExcludeChildOU = (Boolean)excludeChildOUHash.get(dn);	
					}
					// The listener is shared across containers, so its exclude flag and domain
					// must be reset before each fetch, or results would carry the previous
					// container's settings.
					listener.setIsExcludeChildOU(isExcludeChildOU);					
					listener.setDomainName(domainName);
					checkAttributeList(attributeList);
					System.out.println("Getting the Groups scope "+scope);
					ADHandler.getScopeBasedGroups(domainName,loginId,dn,attributeList,listener,type,scope);
					updateQueue();
				}
				catch ( LocalizedException ame) {
					ame.printStackTrace();
					errorMessage = ame.getMessage(rb);
					System.out.println("LocalizedException: - "+errorMessage);
				}	
				catch ( Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();
				}	
			}
			// Counters are cleared before completedAction so nothing carries over into a later
			// run.
			updatedCount = 0;
			totalCount = 0;
			completedAction();
		}
	}

	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,ReportFilterConfig reportFilterConfig) {
		// Scheduled run with no excluded OUs and no exclude-child-OU settings.
		executeTask(containerList, dnDomainNameMap,null,null,reportFilterConfig);
	}

	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap,Hashtable excludedOUList, Hashtable domainVsExcludeChildOU,ReportFilterConfig reportFilterConfig) {
		try {
			loginId = reportFilterConfig.getLoginId();
			// Defaults used when the filter config supplies no value.
			String type = "Security";
			String scope = "Domain Local";
			System.out.println("Execute Task Started ");
			isCompleted = false;
			java.util.Iterator iter = reportFilterConfig.getInputList().iterator();
			while ( iter.hasNext() ) {
				AdmpInput admpInput = (AdmpInput)iter.next();
				boolean isMultiple = admpInput.getIsMultiple();
				// Only single-valued inputs are read. An input named "scope" (case-insensitive)
				// sets the scope, and any other single-valued input sets the type. For example,
				// inputs scope=Global and grouptype=Distribution give type Distribution and scope
				// Global.
				if(!isMultiple){
					String name = admpInput.getName();
					if ( name.equalsIgnoreCase("scope")) {
					    scope = admpInput.getValue();
					}
					else {
						type = admpInput.getValue(); 
					}
				}	
			}

			String domainNames = getSchedulerDomains(containerList,dnDomainNameMap);
			// Message arguments are type, scope, then the comma-joined domain names, matching the
			// positions in the resource-bundle pattern.
			this.getDescription(new Object[]{type,scope,domainNames});
			// The generation id is assigned before the thread starts, so the worker's queue
			// properties carry it.
			generationId = ReportHandler.addReportGenerationDetails(reportId,desc,loginId,reportFilterConfig.getGenerationType());

			setSyncEnabled();
			ArrayList scheduledDomains = SchedulerUtil.getSchedulerDomains(reportFilterConfig.getScheduleId());
			Hashtable excludeContainerHash = constructExcludeContainerHash(containerList,domainVsExcludeChildOU, excludedOUList, null);                             
			ArrayList attrList = runSchedulerSync(reportFilterConfig,dnDomainNameMap,containerList);
			Action action = new Action(loginId,scheduledDomains,containerList, attrList,this,type,scope,dnDomainNameMap, excludeContainerHash, isSyncEnabled());
			action.start();
			// Polls every 200 ms until isCompleted turns true. Only then is the generation marked
			// with status 1, so this method blocks for the whole run.
			while ( !isCompleted ) {
				try {
					Thread.sleep(200);
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
			}
			ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
			System.out.println("Execute Task Completed");
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	public void setDashboardInputParams(Long dashboardReportMapping,HttpServletRequest request,ReportBean bean){
        try{
            // Loads every stored input row for this dashboard mapping and copies each
            // PROPERTY/VALUE pair into the bean's existing reportInputParams map, with each value
            // converted to a list.
            Criteria crit = new Criteria(Column.getColumn("DashboardReportInputVals","DASHBOARD_REPORT_MAPPING"),dashboardReportMapping,QueryConstants.EQUAL);
	    DataObject dataObj = CommonUtil.getPersistence().get("DashboardReportInputVals",crit);
            Iterator itr = dataObj.getRows("DashboardReportInputVals");
	    Map inputParams = (HashMap)bean.get("reportInputParams");
	    while(itr.hasNext()){
              Row row = (Row)itr.next();
              inputParams.put(row.get("PROPERTY").toString(),ListenerUtil.getInputValueAsList(row.get("VALUE")));
            } 
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
	public void start(ArrayList attributeList,HttpServletRequest request,HttpServletResponse response){
		HttpSession session = request.getSession();
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try{
			// Both keys are required. A missing "grouptype" or "groupscope" makes getString throw,
			// the exception is only printed, and no thread is started.
			JSONObject params = new JSONObject(request.getParameter("params"));
			String type = params.getString("grouptype");
			String scope = params.getString("groupscope");
			// The container list, DN-to-domain map and exclude hash are expected to have been
			// placed on the request as a "containerDetails" attribute before this call.
			HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
			Hashtable excludeContainerHash =  (Hashtable)containerDetails.get("excludeContainerHash");
			Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
			ArrayList containerList = (ArrayList)containerDetails.get("containerList");
			ArrayList domains = (ArrayList)containerDetails.get("domains");
			String domainNames = getReportDomains(domains);
			getDescription(new Object[]{type,scope,domainNames});
			setSyncEnabled();
			// Unlike executeTask, this does not wait for the thread or update generation details.
			Action action = new Action(loginId,domains,containerList,attributeList,this,type,scope,dnDomainNameMap, excludeContainerHash, isSyncEnabled());
			action.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Converts dashboard inputs into the selected-input shape keyed by "grouptype" and
	 * "groupscope", the same keys start reads. For example, type=["Security"] and scope=["Global"]
	 * become grouptype=[{INPUT_PROPERTY_VALUE:"Security"}] and
	 * groupscope=[{INPUT_PROPERTY_VALUE:"Global"}]. Only the first element of each list is used,
	 * and an empty list throws.
	 */
	public void fillSelectedInputsForDashboard(HashMap selectedInputs,HashMap inputVals){
		ArrayList typeList         =(ArrayList)inputVals.get("type");
		String type                =(String)typeList.get(0);
		Hashtable hash               = new Hashtable();        
		hash.put("INPUT_PROPERTY_VALUE",type);
		ArrayList list               = new ArrayList();
		list.add(hash);
		selectedInputs.put("grouptype",list); 
		ArrayList scopeList        =(ArrayList)inputVals.get("scope");
		String scope               =(String)scopeList.get(0);
		hash       = new Hashtable();        
		hash.put("INPUT_PROPERTY_VALUE",scope);
		list               = new ArrayList();
		list.add(hash);
		selectedInputs.put("groupscope",list); 
	}

}

/*
 * Produces a report of GPO links for the selected OUs, sites and domains, started either
 * interactively through start or by a scheduled run through executeTask. Both entry points gather
 * container GUIDs and launch an Action thread. The thread resets the listener's shared result
 * state, registers with the update queue and calls doAction. doAction turns the GUIDs into
 * distinguished names, keeps only OUs the login may see, escapes each name for LDAP search and
 * passes the list to ADHandlerGPO.getAllGPOLinks with the listener. The domainName field is shared
 * between the Action constructor and the delegation lookups, and executeTask polls isCompleted
 * until the thread's work is done.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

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

/**
 * Listener for the direct and inherited GPO links report; the work itself runs on the inner Action
 * thread.
 */
public class AllGPOLinksReportListener extends GPOListener {

   public static int REPORT_ID = 527;

   /**
    * All three keys name the combined GUID, which matches the tableKey that Action.run puts into
    * the queue properties, so rows are stored and looked up under one key.
    */
   public AllGPOLinksReportListener() {
       super();
       this.tempTableKey = "COMBINED_GUID";
       this.attrKey = "combinedGUID";
       this.tableKey = "COMBINED_GUID";
   }

   @Override
   public void getDescription(Object[] args) {
       // The single argument is the domain text from getReportDomains (interactive) or
       // getSchedulerDomains (scheduled), and desc keeps the formatted result for later generation
       // updates.
       desc = MessageFormat.format(rb.getString("admp.reports.gpo_reports.reporttablinks.direct_and_inherited_gpo_links"),args);
   }

    /**
     * Returns the text set by the most recent getDescription call; it is null until one has run.
     */
    public String getDesc() {
        return this.desc;
    }

   /**
    * Interactive entry point: it reads the login and parameters from the request, collects the
    * selected container GUIDs and starts one Action thread without joining it, unlike executeTask.
    */
   @Override
   public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {

       try {
           HttpSession session = request.getSession();
           loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
           ADMPAuthObject authObject = (ADMPAuthObject)request.getSession().getAttribute("ADMP_AUTH_OBJECT");

           checkAttributeList(attributeList);

           HashMap containerDetails = (HashMap) request.getAttribute("containerDetails");
           ArrayList domains = (ArrayList) containerDetails.get("domains");
           String reportDomains = getReportDomains(domains);
           getDescription(new Object[] {reportDomains});

           // getJSONObject and getString throw when ouSitesList or selectedDomain is missing; the
           // outer catch then prints the trace and no thread is started.
           JSONObject requestParams = new JSONObject(request.getParameter("params"));
           JSONObject ouSitesList = requestParams.getJSONObject("ouSitesList");
           domainName = requestParams.getString("selectedDomain");
           ArrayList<String> list = new ArrayList<String>();
           // When nothing is selected the list stays empty, and doAction falls back to all
           // delegated OUs and sites only if none of its three lookups match anything.
           if (!ouSitesList.isEmpty()) {
               // selected OUs are keyed by 5, selected sites by 210
               JSONObject selectedObjectsJSON = ouSitesList.getJSONObject(String.valueOf(5));
               Iterator selectedItr = selectedObjectsJSON.keys();
               while (selectedItr.hasNext()) {
                   list.add((String) selectedItr.next());
               }
               selectedObjectsJSON = ouSitesList.getJSONObject(String.valueOf(210));
               selectedItr = selectedObjectsJSON.keys();
               while (selectedItr.hasNext()) {
                   list.add((String) selectedItr.next());
               }
           }

           // Interactive runs pass true for every flag, including processEnforceLinkOrder, while
           // scheduled runs pass false for it.
           AllGPOLinksReportListener.Action action = new AllGPOLinksReportListener.Action(loginId, domainName, attributeList, list, true, true, true, true, this);
           action.start();

           reportLogger.log(Level.INFO, "All GPO Links report completed");
        } catch(Exception e) {
            e.printStackTrace();
        }

   }

    /**
     * Delegates to the full overload with no excluded-OU or child-OU tables.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, ReportFilterConfig reportFilterConfig) {
        executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }

    /**
     * Scheduled entry point: it records a generation, derives the domain and GUIDs from the filter
     * configuration, starts one Action and blocks until the report finishes, then updates the
     * generation record.
     */
    @Override
    public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig) {
        try
        {
            reportLogger.log(Level.INFO, "Execute Task Started ");
            loginId = reportFilterConfig.getLoginId();
            isCompleted = false;

            String objectGuid = "";
            // The generation row is created with whatever desc held before this run, and the final
            // update passes the text refreshed by getDescription.
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());

            String schedulerDomains = getSchedulerDomains(containerList, dnDomainNameMap);
            getDescription(new Object[] {schedulerDomains});

            // Only the first key enumerated from excludedOUList is used as the domain, so with
            // several keys the choice follows the Hashtable's enumeration order.
            domainName = (excludedOUList.keys()).nextElement().toString();
            ArrayList ouSitesList = new ArrayList();
            for(AdmpInput admpInput : reportFilterConfig.getInputList()){
                if(admpInput.getIsMultiple()){
                    for(FcOption fcOption : admpInput.getMultipleInput()){
                        if(fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
                            objectGuid =  fcOption.getValue();
                            // Keeps the text after the first underscore, so "abc_1234" becomes
                            // "1234"; with no underscore, indexOf gives -1, the start index
                            // becomes 0 and the whole value is kept.
                            objectGuid = objectGuid.substring(objectGuid.indexOf("_")+1);
                        }
                    }
                    // One entry is added per multi-valued input; if that input has no
                    // INPUT_PROPERTIES option, the GUID held from the previous input, or the
                    // initial empty string, is added again.
                    ouSitesList.add(objectGuid);
                }
            }
            AllGPOLinksReportListener.Action action = new AllGPOLinksReportListener.Action(loginId, domainName, getAttributeList(reportFilterConfig), ouSitesList, true, true, true, false, this);
            action.start();

            // Waits in 200 ms steps for isCompleted, so the generation is updated only after the
            // thread's work has finished.
            while(!isCompleted) {
                try{
                    Thread.sleep(200);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
            ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

	@Override
	protected boolean isSyncSupportedReport() {
		return Boolean.FALSE;
	}

    /**
     * Returns the site DNs of the domain's forest; if none are stored yet it runs a site update
     * for the forest and queries once more, so the result may still be empty.
     */
    private ArrayList<String> getAllSites(String domainName) {
        String tableName = "ADSMForestSites";
        Long forestId = ForestHandler.getForestId(domainName);
        Criteria c = new Criteria(Column.getColumn(tableName, "FOREST_ID"), forestId, 0);
        ArrayList<String> siteList = getSiteList(c);
        if(siteList.isEmpty()) {
            // Site need to be synced
            ForestHandler.updateSiteDetails(domainName, loginId, forestId);
            return getSiteList(c);
        }
        return siteList;
    }

    /**
     * Collects SITE_DN from each ADSMForestSites row that matches the criteria; on any exception
     * it prints the trace and returns the names gathered so far.
     */
    private ArrayList<String> getSiteList(Criteria c) {
        ArrayList<String> siteList = new ArrayList<String>();
        try {
            String tableName = "ADSMForestSites";

            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn(tableName, "SITE_DN"));
            sq.addSelectColumn(Column.getColumn(tableName, "FOREST_ID"));
            sq.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);

            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String siteDN = r.get("SITE_DN").toString();
                siteList.add(siteDN);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return siteList;
    }

    /**
     * Finds domain configuration rows whose DOMAIN_GUID is among the given GUIDs and returns the
     * DEFAULT_NAMING_CONTEXT of the first row only; it returns null when nothing matches or the
     * query fails.
     */
    private String getDomainDN(ArrayList<String> guidList) {
        try {
            String tableName = "ADSMDomainConfiguration";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.setCriteria(new Criteria(Column.getColumn(tableName, "DOMAIN_GUID"), guidList.toArray(), 8));
            sq.addSelectColumn(Column.getColumn(tableName, "DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName, "DEFAULT_NAMING_CONTEXT"));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);

            Iterator it = dataObj.getRows(tableName);
            if (!it.hasNext()) {
                return null;
            }
            Row r = (Row) it.next();
            String domainDN = r.get("DEFAULT_NAMING_CONTEXT").toString();
            return domainDN;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the containers the login may report on: the domain root plus OU distinguished names,
     * with an optional OU sync beforehand.
     */
    private ArrayList<String> getDelgatedOUs(boolean triggerOUSync){
        if(triggerOUSync){
            Hashtable<String, String> domainKey = new Hashtable<String, String>();
            // The sync runs under the admin login, and its key is mapped to the domain so that
            // DomainProcess can report its status.
            String key = DomainHandler.doReportSync(domainName, CommonUtil.ADMIN_LOGIN_ID, new String[]{"OU"});
            domainKey.put(key, domainName);
            String syncStatus=DomainProcess.getInstance().getProcessStatus(domainKey);
            // Polls while the status reads "false" in any case, and stops early when
            // continueAction is cleared.
            while(this.continueAction && syncStatus.equalsIgnoreCase("false")) {
                try{
                    Thread.sleep(200);
                }
                catch(Exception e){

                }
                syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
                // Returns an empty list if the listener reports completion during the wait, so no
                // OU query is made.
                if(isCompleted()){
                    return new ArrayList<String>();
                }
            }
        }

        ArrayList<String> allDelegatedContainers = new ArrayList();
        Criteria crit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_CLASS"), "organizationalUnit", 0);
        // For a delegated login, the root is added when it is delegated or when no delegation
        // exists, and the OU query is narrowed to the delegated DNs only when that list is
        // non-empty. For example, a login delegated only "OU=Sales,DC=x" gets no root and only
        // that OU, while a login with no delegation gets the root and all OUs.
        if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
            ArrayList<String> delgatedOUsAndContainers = OUUtil.getDelegateOUsDistinguishedNameList(this.domainName, loginId, (HashMap) delegatedDomainOUMap.get(domainName));

            if (delgatedOUsAndContainers.contains(DomainUtil.getDefaultNamingContext(this.domainName)) || delgatedOUsAndContainers.isEmpty()) {
                allDelegatedContainers.add(DomainUtil.getDefaultNamingContext(this.domainName));
            }

            if(!delgatedOUsAndContainers.isEmpty()){
                crit = crit.and((new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), delgatedOUsAndContainers.toArray(), 8)));
            }
        }
        else{
            // The admin login always gets the domain root and every organizationalUnit row.
            allDelegatedContainers.add(DomainUtil.getDefaultNamingContext(this.domainName));
        }
        allDelegatedContainers.addAll(OUUtil.getOUList(this.domainName, crit, "DISTINGUISHED_NAME"));
        return allDelegatedContainers;
    }

    /**
     * Delegated OUs come first, then every site of the domain's forest.
     */
    private ArrayList<String> getDelgatedOUSites(boolean triggerOUSync) {
        ArrayList<String> delagatedOUSites = new ArrayList<String>();
        delagatedOUSites.addAll(getDelgatedOUs(triggerOUSync));
        delagatedOUSites.addAll(getAllSites(this.domainName));
        return delagatedOUSites;
    }

    /**
     * Resolves the selected GUIDs to OU, site and domain DNs, then fetches GPO links for them
     * through ADHandlerGPO using the given flags and listener.
     */
    public void doAction(String domainName, Long loginId, ArrayList attributeList, ArrayList<String> ouSiteslist, boolean fetchInheritedLinks, boolean fetchDisabledLinks, boolean triggerOUSync, boolean processEnforceLinkOrder, NativeListener listener) throws Exception {

        reportLogger.log(Level.INFO,"Getting Linked GPOs for containers :: "+ouSiteslist);

        // Converts the selected GUIDs that are OU object GUIDs into their distinguished names.
        ArrayList<String> oulist = OUUtil.getOUList(domainName, new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), ouSiteslist.toArray(), 8), "DISTINGUISHED_NAME");
        Criteria c = new Criteria(Column.getColumn("ADSMForestSites", "OBJECT_GUID"), ouSiteslist.toArray(), 8);
        ArrayList<String> sitesList = getSiteList(c);
        String domainDN = getDomainDN(ouSiteslist);
        if(oulist.isEmpty() && sitesList.isEmpty() && domainDN==null) {
            // Nothing matched an OU, site or domain: use all delegated OUs and sites
            oulist = getDelgatedOUSites(triggerOUSync);
        }
        else if(!oulist.isEmpty()){
            // Selected OUs outside the delegated set are dropped, while sites and the domain DN
            // pass through without a delegation check.
            ArrayList<String> delagatedOUs = getDelgatedOUs(triggerOUSync);
            ArrayList<String> filteredOUList = new ArrayList();
            for(String ouDN :oulist){
                if(delagatedOUs.contains(ouDN)){
                    filteredOUList.add(ouDN);
                }
            }
            oulist = filteredOUList;
        }

        // The final list is ordered as domain DN, then sites, then OUs; in the fallback case the
        // sites arrive inside oulist from getDelgatedOUSites.
        ouSiteslist = new ArrayList();
        if(domainDN != null) {
            ouSiteslist.add(domainDN);
        }

        ouSiteslist.addAll(sitesList);
        ouSiteslist.addAll(oulist);

        // When nothing is left, no GPO query is made.
        if(!ouSiteslist.isEmpty()){
            for(int i=0;i<ouSiteslist.size();i++){
                // Each DN is escaped in place, so the LDAP search receives the names with special
                // characters escaped.
                ouSiteslist.set(i,EscapeUtil.escapeSpecialCharactersForLdapSearch(ouSiteslist.get(i)));
            }
            ADHandlerGPO.getAllGPOLinks(domainName, loginId, attributeList, ouSiteslist, fetchInheritedLinks, fetchDisabledLinks, processEnforceLinkOrder, listener);
        }
    }


    /**
     * Builds an Action with the given settings but does not start it; the caller decides when to
     * call start.
     */
    public Action getActionInstance(Long loginId, String domainName, ArrayList attributeList, ArrayList ouSitesList, boolean fetchInheritedLinks, boolean fetchDisabledLinks, boolean triggerOUSync, boolean getLinkOrder,NativeListener li) throws Exception{
        Action action = new Action(loginId, domainName, attributeList, ouSitesList, fetchInheritedLinks, fetchDisabledLinks, triggerOUSync, getLinkOrder,li);
        return action;
    }

    /**
     * Thread that carries one report run's parameters and runs doAction on the enclosing listener.
     */
    public class Action extends Thread
    {
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Long loginId = null;
        private String  domainName = null;
        private ArrayList ouSitesList = null;
        private boolean fetchInheritedLinks =true;
        private boolean fetchDisabledLinks = true;
        private boolean triggerOUSync = true;
        private boolean processEnforceLinkOrder = false;

        public Action(Long loginId, String domainName, ArrayList attributeList, ArrayList ouSitesList, boolean fetchInheritedLinks, boolean fetchDisabledLinks, boolean triggerOUSync, boolean processEnforceLinkOrder, NativeListener li) throws Exception
        {
            this.loginId                = loginId;
            this.domainName             = domainName;
            // Copies the domain into the enclosing listener too, because getDelgatedOUs and
            // getDelgatedOUSites read that field instead of the Action's copy; a later Action
            // overwrites it.
            AllGPOLinksReportListener.this.domainName = domainName;
            this.attributeList          = attributeList;
            this.listener               = li;
            this.ouSitesList = ouSitesList;
            this.fetchInheritedLinks = fetchInheritedLinks;
            this.fetchDisabledLinks = fetchDisabledLinks;
            this.triggerOUSync = triggerOUSync;
            this.processEnforceLinkOrder = processEnforceLinkOrder;
        }
        @Override
        public void run()
        {
            // Clears the error, GUID list and update count left by an earlier run before this run
            // starts filling them.
            AllGPOLinksReportListener.this.errorMessage = null;
            AllGPOLinksReportListener.this.guidList = new ArrayList();
            AllGPOLinksReportListener.this.updatedCount = 0;
            Hashtable tableProps = AllGPOLinksReportListener.this.getQueueProps();
            tableProps.put("tableKey", "COMBINED_GUID");
            // The queue is registered before doAction, so rows reported through the listener have
            // a target, and updateQueue runs only after doAction returns normally.
            AllGPOLinksReportListener.this.queue.registerForUpdation(AllGPOLinksReportListener.this.baseTableName, AllGPOLinksReportListener.this.generationId, tableProps);
            try {
                AllGPOLinksReportListener.this.doAction(domainName, loginId, attributeList, this.ouSitesList, this.fetchInheritedLinks, this.fetchDisabledLinks, this.triggerOUSync, this.processEnforceLinkOrder, listener);
                AllGPOLinksReportListener.this.updateQueue();
            }
            catch(LocalizedException e)
            {
                e.printStackTrace();
                // LocalizedException messages are resolved through the shared resource bundle; any
                // other exception keeps its plain message.
                AllGPOLinksReportListener.this.errorMessage = e.getMessage(AbstractListener.rb);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                AllGPOLinksReportListener.this.errorMessage = e.getMessage();
            }
            // Logging, the result count update and completedAction run on both the success and the
            // error path.
            SingleContainerListener.reportLogger.log(Level.INFO, "Completed the Reports Count : "+AllGPOLinksReportListener.this.totalCount);
            ResultDataUtil.incrementCount(resultTableName, AllGPOLinksReportListener.this.totalCount);
            AllGPOLinksReportListener.this.completedAction();
        }
    }
}

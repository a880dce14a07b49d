/*
 * Builds the password-expired-users report by running each authorized container through a
 * background Action thread. Per domain, the thread chooses between a query that uses fine-grained
 * password settings objects (PSOs) and a query with a plain maximum-age cutoff. Interactive
 * requests (start), API calls (generateReportForAPI) and scheduled runs (executeTask) each prepare
 * a container list and an attribute list, then start an Action that shares this instance's
 * inherited fields. executeTask also polls isCompleted on the caller's thread. The filter-criteria
 * methods read an "exclude disabled" choice from different input shapes and all add the same
 * condition on ADSMUserGeneralDetails.ACCOUNT_STATUS through getCriteria.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PwdExpiredUsersListener extends AbstractListener {
    public PwdExpiredUsersListener()
    {
	cks = new String[]{"disUsers"};
    }

    /**
     * Adds the three attributes that the expiry queries need to the caller's list, and only when
     * they are missing. Action.run calls this again on a list that the entry points have already
     * checked, and the contains tests keep that second call from adding duplicates.
     */
    @Override
    protected void checkAttributeList(ArrayList attribList)
    {
	if(!attribList.contains("userAccountControl"))
	    attribList.add("userAccountControl");
	if(!attribList.contains("msDS-ResultantPSO"))
	    attribList.add("msDS-ResultantPSO");
	if(!attribList.contains("pwdLastSet"))
	    attribList.add("pwdLastSet");
    }
    
    /**
     * The inherited five-argument form does nothing here. Action.run calls one of the two
     * overloads below instead.
     */
    @Override
    public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener li) throws Exception
    {
    }
    
   /**
    * passExpTime is a cutoff in epoch milliseconds, computed in Action.run as the current time
    * minus maxPwdAge days.
    */
   public void doAction(String domainName,Long loginId,String distinguishedName,ArrayList attributeList,NativeListener li,long passExpTime) throws Exception
    {
	ADHandler.getPasswordExpiredUsers(domainName,loginId,distinguishedName,attributeList,li,passExpTime);
    }
    
     /**
      * domMaxPwdAge here is in 100-nanosecond units, not days: Action.run passes its converted
      * domMaxPwdAgeTime. This overload is used only when the domain has PSOs.
      */
     public void doAction(String domainName,Long loginId,String dn,ArrayList attribList,ArrayList psoList,long domMaxPwdAge,NativeListener li) throws Exception
    {
	ADHandler.getPasswordExpiredUsersForW2K8(domainName,loginId,dn,attribList,psoList,domMaxPwdAge,li);
	
    }
    
    /**
     * Adds the disabled-account criterion once for each option of a multiple-choice CVC input
     * whose value is "true", ignoring case. If an exception occurs, it is printed and the
     * criterion built so far is returned.
     */
    @Override
    public Criteria getReportFilterCriteria(Criteria crit, ReportReqParams reqParams, final ArrayList tableNames)
    {
        try
        {
            final AdmpInput admpInput = reqParams.getCvcFilters();
            if ((admpInput != null) && admpInput.getIsMultiple())
            {
                for (final FcOption fcOption : admpInput.getMultipleInput())
                {
                    if (fcOption.getValue().equalsIgnoreCase("true"))
                    {
                        crit = PwdExpiredUsersListener.getCriteria(crit, tableNames);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Scheduled variant: only single-value inputs are checked, and each one whose value is "true"
     * (ignoring case) adds the criterion.
     */
    @Override
    public Criteria getScheduledReportFilterCriteria(Criteria crit, ReportFilterConfig reportFilterConfig, final ArrayList tableNames)
    {
        boolean excludeDisabled = false;
        try
        {
            for (final AdmpInput admpInput : reportFilterConfig.getInputList())
            {
                if (!admpInput.getIsMultiple())
                {
                    if (admpInput.getValue().equalsIgnoreCase("true"))
                    {
                        crit = PwdExpiredUsersListener.getCriteria(crit, tableNames);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Builds an ACCOUNT_STATUS condition against the "Disabled" value key using comparator 1. It
     * starts a new criterion when none is given; otherwise it ANDs onto the given one. The table
     * name is added to tableNames at most once so the query includes it. If tableNames is null,
     * the criterion is still returned, but the table is not registered.
     */
    public static Criteria getCriteria(Criteria criteria, final ArrayList tableNames)
    {
        try
        {
            final String tableName = "ADSMUserGeneralDetails";
            final String columnName = "ACCOUNT_STATUS";
            if (criteria == null)
            {
                criteria = new Criteria(Column.getColumn(tableName, columnName), "admp.reports.user.customized_column_values.Disabled", 1);
            }
            else
            {
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnName), "admp.reports.user.customized_column_values.Disabled", 1));
            }
            if (!tableNames.contains(tableName))
            {
                tableNames.add(tableName);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return criteria;
    }
    
    /**
     * Resolves the domain and takes dnDomainNameMap from the caller's authorization object. It
     * syncs only that one domain, starts an Action without an exclude-child-OU map, and returns
     * generationId right away while the Action is still running.
     */
    @Override
    public Long generateReportForAPI(final Long loginId, final ADMPAuthObject authObject, final Integer reportId, final String domain, final Hashtable<String, String> requestParams)
    {
        try
        {
            final String domainName = DomainUtil.getDomainName(domain);
            final Hashtable domains = authObject.getDomainAndOUs();
            final Hashtable dnDomainNameMap = (Hashtable)domains.get("dnDomainNameMap");
            ArrayList attributeList = this.getAttributeList();
            final ArrayList containerList = new ArrayList();
            final ArrayList ous = ClientAuthorizationUtil.getAuthorizedOUList(authObject, domainName);
            if (ous != null && ous.size() > 0)
            {
                containerList.addAll(ous);
            }
            else
            {
                // With no OU restriction, the domain argument itself becomes the container.
                // Action.run looks it up in dnDomainNameMap, so if it is not a key there, the
                // domain name becomes null.
                containerList.add(domain);
            }
            this.useTempTable = ReportHandler.useTableName(this.resultTableName);
            final ArrayList domainList = new ArrayList(Collections.singletonList(domainName));
            // initiateSync returns the list that is used from here on, so the required attributes
            // are added to that returned list.
            attributeList = this.initiateSync(domainList, attributeList, Boolean.FALSE);
            this.checkAttributeList(attributeList);
            final Action action = new Action(loginId, containerList, attributeList, this, dnDomainNameMap, null);
            action.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return this.generationId;
    }
    
    /**
     * Worker thread that processes the containers in list order. It writes its results and status
     * into the outer listener's fields (domainName, guidList, errorMessage, registration IDs), not
     * into fields of its own.
     */
    public class Action extends Thread
    {
        private Hashtable excludeChildOUHash = null;
        private ArrayList containerList = null;
        private ArrayList attributeList = null;
        private NativeListener listener = null;
        private Hashtable dnDomainNameMap = null;
        private Long loginId = null;
        
        /**
         * excludeChildOUHash may be null, as on the API path. In that case every container runs
         * with isExcludeChildOU set to false.
         */
        public Action(final Long loginId, final ArrayList list, final ArrayList attributeList, final NativeListener li, final Hashtable map, final Hashtable excludeChildOUHash)
        {
            this.loginId = loginId;
            this.containerList = list;
            this.attributeList = attributeList;
            this.listener = li;
            this.dnDomainNameMap = map;
            this.excludeChildOUHash = excludeChildOUHash;
            super.setName("PwdExpiredUsersActionThread");
        }
        
        @Override
        public void run()
        {
            // Queue and result-table registrations are made once, before the loop, so the results
            // of every container go through the same two registration IDs.
            PwdExpiredUsersListener.this.guidList = new ArrayList();
            PwdExpiredUsersListener.this.checkAttributeList(this.attributeList);
            PwdExpiredUsersListener.this.getQueueProps();
            final ArrayList objectIds = PwdExpiredUsersListener.this.getObjIdList();
            PwdExpiredUsersListener.this.queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, PwdExpiredUsersListener.this.getTableColumns());
            PwdExpiredUsersListener.this.resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(PwdExpiredUsersListener.this.resultTableName);
            // Each container has its own try/catch, so a failure only sets errorMessage and the
            // loop moves on. errorMessage holds only the most recent failure or message.
            for (int i = 0; i < this.containerList.size(); ++i)
            {
                try
                {
                    final String dn = (String)this.containerList.get(i);
                    // The container DN must be a key in dnDomainNameMap; otherwise domainName is
                    // null for the policy and PSO lookups below.
                    PwdExpiredUsersListener.this.domainName = (String)this.dnDomainNameMap.get(dn);
                    Boolean isExcludeChildOU = Boolean.FALSE;
                    if (this.excludeChildOUHash != null && this.excludeChildOUHash.containsKey(dn))
                    {
                        isExcludeChildOU = (Boolean)this.excludeChildOUHash.get(dn);
                    }
                    this.listener.setIsExcludeChildOU(isExcludeChildOU);
                    this.listener.setDomainName(PwdExpiredUsersListener.this.domainName);
                    PwdExpiredUsersListener.reportLogger.log(Level.INFO, "Getting the Pwd Expired User Reports for the domain " + PwdExpiredUsersListener.this.domainName);
                    final Properties policy = PolicyHandler.getPolicies(PwdExpiredUsersListener.this.domainName, this.loginId);
                    final String domMaxPwdAge = policy.getProperty("maxPwdAge");
                    // maxPwdAge is in days; convert to 100-nanosecond intervals
                    final long domMaxPwdAgeTime = Long.parseLong(domMaxPwdAge) * 24L * 60L * 60L * 10000000L;
                    final ArrayList psoList = PolicyHandler.getPSObjects(PwdExpiredUsersListener.this.domainName);
                    // When the domain has PSOs, this branch is taken even if maxPwdAge is "0", and
                    // the age is passed in 100-ns units. For example, a maxPwdAge of 42 gives 42 ×
                    // 86,400 s × 10,000,000 = 36,288,000,000,000.
                    if (psoList != null && !psoList.isEmpty())
                    {
                        PwdExpiredUsersListener.this.doAction(PwdExpiredUsersListener.this.domainName, this.loginId, dn, this.attributeList, psoList, domMaxPwdAgeTime, this.listener);
                        PwdExpiredUsersListener.this.updateQueue();
                    }
                    else if (domMaxPwdAge != null && !domMaxPwdAge.equals("0"))
                    {
                        // The cutoff in epoch milliseconds. With a maxPwdAge of "42", l = now − 42
                        // × 86,400,000 = now − 3,628,800,000 ms.
                        long l = System.currentTimeMillis();
                        l -= Long.parseLong(domMaxPwdAge) * 24L * 60L * 60L * 1000L;
                        System.out.println("The pass expired time : " + l);
                        PwdExpiredUsersListener.this.doAction(PwdExpiredUsersListener.this.domainName, this.loginId, dn, this.attributeList, this.listener, l);
                        PwdExpiredUsersListener.this.updateQueue();
                    }
                    else if (PwdExpiredUsersListener.this.updateDetails)
                    {
                        PwdExpiredUsersListener.this.errorMessage = PwdExpiredUsersListener.rb.getString("client.reports.PwdExpiredUsersListener.since_the_domain_password_age_is_not_defined_there_were_no_password_expired_users");
                    }
                }
                catch (LocalizedException excep)
                {
                    PwdExpiredUsersListener.this.errorMessage = excep.getMessage(PwdExpiredUsersListener.rb);
                    System.out.println("LocalizedException in PwdExpiredUsersListener :- " + PwdExpiredUsersListener.this.errorMessage);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    PwdExpiredUsersListener.this.errorMessage = e.getMessage();
                }
            }
            // These lines run after every container has been tried, even if all of them failed, so
            // completedAction is reached on every normal pass through the loop.
            PwdExpiredUsersListener.this.updatedCount = 0;
            PwdExpiredUsersListener.this.totalCount = 0;
            PwdExpiredUsersListener.this.completedAction();
        }
    }
    
    /**
     * Scheduled run with no excluded OUs and no per-domain exclude-child-OU settings.
     */
    @Override
    public void executeTask(final ArrayList containerList, final Hashtable dnDomainNameMap, final ReportFilterConfig reportFilterConfig)
    {
        this.executeTask(containerList, dnDomainNameMap, null, null, reportFilterConfig);
    }
    
    /**
     * Scheduled run. It records a generation row, builds the exclude-container map, syncs, and
     * starts an Action as login ID 1. It then blocks this thread, polling isCompleted every 200
     * ms, before it updates the generation to status 1. isCompleted is reset first so that a flag
     * left over from an earlier run does not end the wait immediately.
     */
    @Override
    public void executeTask(final ArrayList containerList, final Hashtable dnDomainNameMap, final Hashtable excludedOUList, final Hashtable domainVsExcludeChildOU, final ReportFilterConfig reportFilterConfig)
    {
        try
        {
            PwdExpiredUsersListener.reportLogger.log(Level.INFO, "Execute Task Started called for the Pwd Expired Report");
            this.isCompleted = false;
            final String schedulerDomains = this.getSchedulerDomains(containerList, dnDomainNameMap);
            this.getDescription(new Object[] { schedulerDomains });
            this.generationId = ReportHandler.addReportGenerationDetails(this.reportId, this.desc, this.loginId);
            final Hashtable excludeContainerHash = this.constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, null);
            final ArrayList attrList = this.runSchedulerSync(reportFilterConfig, dnDomainNameMap, containerList);
            final Action action = new Action(1L, containerList, attrList, this, dnDomainNameMap, excludeContainerHash);
            action.start();
            while (!this.isCompleted)
            {
                try
                {
                    // If the sleep throws, the exception is printed and polling continues.
                    Thread.sleep(200L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, this.loginId);
            PwdExpiredUsersListener.reportLogger.log(Level.INFO, "Execute Task Completed");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the stored input value for this dashboard mapping. When the value is exactly "true",
     * it puts a one-element resultFilterCheck list containing "excludedisabled" into the bean's
     * reportInputParams map. If any exception occurs, it is printed and the map is left unchanged.
     */
    @Override
    public void setDashboardInputParams(final Long dashboardReportMapping, final HttpServletRequest request, final ReportBean bean)
    {
        try
        {
            final Criteria crit = new Criteria(new Column("DashboardReportInputVals", "DASHBOARD_REPORT_MAPPING"), dashboardReportMapping, 0);
            final DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("DashboardReportInputVals", crit);
            final String value = (String)dataObj.getFirstRow("DashboardReportInputVals").get("VALUE");
            if (value.equals("true"))
            {
                final ArrayList<String> resultFilterCheck = new ArrayList<String>();
                resultFilterCheck.add("excludedisabled");
                final Map inputParams = (HashMap)bean.get("reportInputParams");
                inputParams.put("resultFilterCheck", resultFilterCheck);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Offers one checkbox. Its ID, "excludedisabled", is the key that the result-filter methods
     * read.
     */
    @Override
    public JSONArray outputCheckboxFiltersList()
    {
        final JSONArray list = new JSONArray();
        try
        {
            final JSONObject data = new JSONObject();
            data.put("ID", "excludedisabled");
            data.put("LABEL", "admp.reports.reportfilter.exclude_disabled_users");
            list.put(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * JSON variant. In org.json, getJSONObject throws when reportResultFilter is absent; that
     * exception is caught here and crit is returned unchanged. An absent or non-boolean
     * excludedisabled value counts as false.
     */
    public static Criteria getReportFilterCriteria(Criteria crit, final JSONObject reqParams, final ArrayList tableNames)
    {
        boolean excludedisabled = false;
        try
        {
            final JSONObject reportResultFilter = reqParams.getJSONObject("reportResultFilter");
            excludedisabled = reportResultFilter.optBoolean("excludedisabled", false);
            if (excludedisabled)
            {
                crit = PwdExpiredUsersListener.getCriteria(crit, tableNames);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Interactive run. The login ID comes from the session, and the containers, exclude map and
     * domain map come from the containerDetails request attribute, which must be present. The
     * Action is started and this method returns without waiting for it.
     */
    @Override
    public void start(final ArrayList attributeList, final HttpServletRequest request, final HttpServletResponse response)
    {
        final HttpSession session = request.getSession();
        final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        try
        {
            this.checkAttributeList(attributeList);
            final HashMap containerDetails = (HashMap)request.getAttribute("containerDetails");
            final Hashtable excludeContainerHash = (Hashtable)containerDetails.get("excludeContainerHash");
            final Hashtable dnDomainNameMap = (Hashtable)containerDetails.get("dnDomainNameMap");
            final ArrayList containerList = (ArrayList)containerDetails.get("containerList");
            final ArrayList domains = (ArrayList)containerDetails.get("domains");
            final String reportDomain = this.getReportDomains(domains);
            this.getDescription(new Object[] { reportDomain });
            final Action action = new Action(loginId, containerList, attributeList, this, dnDomainNameMap, excludeContainerHash);
            action.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Same rule as the JSON variant, using the result filter held by ReportReqParams. If that
     * filter is null, the exception is caught and crit comes back unchanged.
     */
    @Override
    public Criteria getReportResultFilterCriteria(Criteria crit, final ReportReqParams reqParams, final ArrayList tableNames)
    {
        boolean excludeNevLog = false;
        boolean excludeDisabled = false;
        try
        {
            final JSONObject reportResultFilter = reqParams.getReportResultFilter();
            excludeDisabled = reportResultFilter.optBoolean("excludedisabled", false);
            if (excludeDisabled)
            {
                crit = PwdExpiredUsersListener.getCriteria(crit, tableNames);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return crit;
    }
    
    /**
     * Only the first element of the "exclude" list is used. Boolean.valueOf returns true only for
     * "true", ignoring case, so any other string stores false. The filter map is attached only
     * when the "exclude" key exists.
     */
    @Override
    public void fillSelectedInputsForDashboard(final HashMap selectedInputs, final HashMap inputVals)
    {
        final Hashtable reportResultFilters = new Hashtable();
        if (inputVals.containsKey("exclude"))
        {
            final ArrayList resultFilterList = (ArrayList)inputVals.get("exclude");
            final Boolean excludedisabled = Boolean.valueOf((String)resultFilterList.get(0));
            reportResultFilters.put("excludedisabled", excludedisabled);
        }
        if (!reportResultFilters.isEmpty())
        {
            selectedInputs.put("dashBoardReportResultFilters", reportResultFilters);
        }
    }
}

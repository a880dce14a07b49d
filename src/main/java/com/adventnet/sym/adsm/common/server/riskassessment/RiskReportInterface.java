/*
 * Declares what a risk report listener must provide and gives a default start that runs one
 * generation for one domain. start gathers the login's domains and OUs, initialises the report's
 * listener from the first ADSMReports row, and picks containers with or without OU delegation. It
 * then builds a ReportFilterConfig for risk generation, calls executeTask, and records the domain
 * against the generation ID.
 */
package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Interface for Riskassessment Reports
 */
public interface RiskReportInterface extends NativeListener {
    /**
     * No-op by default; start calls it with the report row before executeTask runs.
     */
    public default void init(Row row) {}

    public Long getGenerationId();
    
    public void setGenerationId(Long generationId);
    
    public void setDelegatedDomainOUMap(Hashtable delegatedDomainOUMap);

    public String getErrorMessage();

    public default void start(Integer reportId, Long loginId, String domainName, RiskReport riskReport) throws Exception {
        Hashtable completeHash = HDTDomainHandler.getDomainsAndOUs(loginId);
        Hashtable dnDomainNameMap = (Hashtable) completeHash.get("dnDomainNameMap");
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        RiskReportInterface change = null;
        
        String selectedDomain = riskReport.getSelectedDomain();
        ArrayList riskContainers = new ArrayList();
        // These three stay empty; start passes them to executeTask without adding anything.
        Hashtable excludedOUList = new Hashtable();
        Hashtable domainVsExcludeChildOU = new Hashtable();
        ArrayList containerList = new ArrayList();
        
        DataObject obj = ReportHandler.getReportDetails(reportId);
        Row row = obj.getFirstRow("ADSMReports");
        // The task runs on the report's listener, but getGenerationId at the end is read from this
        // object, so the two IDs match only when start is called on that same listener.
        change = riskReport.getListener();
        change.init(row);
        
        ReportFilterConfig rfConfig = new ReportFilterConfig();
        rfConfig.setRb(rb);
        
        Hashtable delegatedDomainOUMap = HelpdeskUtil.getDelegatedOUMap(loginId, DelegationUtil.AD_SECURITY_RISK_ASSESSMENT);
        HashMap delegatedOUMap = null;
        if (delegatedDomainOUMap != null) {
            delegatedOUMap = (HashMap) delegatedDomainOUMap.get(selectedDomain);
        }
        
        // parseBoolean returns false for null and for anything other than a case-insensitive true,
        // so a missing parameter takes the undelegated path.
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            riskContainers = ReportHandler.getContainerList(selectedDomain, loginId, delegatedOUMap);
        } 
        else {
            riskContainers = ReportHandler.getContainerList(selectedDomain, loginId);
        }

        containerList.addAll(riskContainers);
        // Containers come from the report's selected domain, while the filter config and
        // fillDomainDetails use the domainName argument.
        rfConfig.initForRiskReport(riskReport.getRiskId(), reportId, domainName, loginId);
        rfConfig.setGenerationType(ReportHandler.RISK_ASSESSMENT_GENERATION);
        change.setDelegatedDomainOUMap(delegatedDomainOUMap);
        change.executeTask(containerList, dnDomainNameMap, excludedOUList, domainVsExcludeChildOU, rfConfig);
        RiskReportUtil.fillDomainDetails(getGenerationId(), new ArrayList<>(Arrays.asList(new String[] { domainName })));
    }

    public void executeTask(ArrayList list, Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig rfConfig);
    
    public void setStatusController(StatusUpdater updater);

    public void setAdmpInput(ArrayList<AdmpInput> admpInput);
    
    public String getResultTableName();
}

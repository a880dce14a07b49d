package com.adventnet.sym.adsm.common.server.riskassessment;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Class Representing Risk Report and it's common Functions In Risk Assessment
 */
public class RiskReport {

    /**
     * Holds one risk, the report bound to it, and the counts from its last run.
     */
    private Long riskId;
    private Long riskSubCategoryId;
    private String riskName;
    private String riskDesc;
    private Integer priority;
    private String riskLevel;
    private Integer reportId;
    private Boolean isCustomReport;
    private HashMap thresholdSettings;
    private Long totalObjects;
    private Long riskyObjects;
    private Float percentage;
    private Long generationId;
    private String errorMessage = "";
    private String selectedDomain;
    private Long waadDomainId;
    
    private ArrayList<AdmpInput> reportInputs;
    private RiskReportInterface listener;
    
    //Domain name vs failtoRun
    private HashMap<String, Boolean> domainvsFailtoRun = new HashMap<String, Boolean>();
    
    /**
     * Initialize Risk Report
     * 
     * @param reportDetails
     *            hashtable contains risk and report details
     */
    public void init(Hashtable reportDetails) {
        this.riskId = (Long) reportDetails.get("riskId");
        this.riskSubCategoryId = (Long) reportDetails.get("riskSubCategoryId");
        this.riskName = (String) reportDetails.get("riskName");
        this.riskDesc = (String) reportDetails.get("riskDesc");
        this.priority = (Integer) reportDetails.get("priority");
        this.reportId = (Integer) reportDetails.get("reportId");
        this.isCustomReport = (Boolean) reportDetails.get("isCustomReport");
        this.riskLevel = (String) reportDetails.get("riskLevel");
    }

    /**
     * Initializes extra attributes of Risk Report
     * 
     * @param domainName
     */
    public void initOtherDetails(String domainName, Long loginId) {
        // Must run after init, because the listener and the inputs are looked up by reportId and
        // riskId.
        this.listener = RiskReportUtil.initListener(this.reportId);
        this.reportInputs = RiskReportInputUtil.getReportInputsList(this.riskId, domainName, this.reportId, loginId);
        this.selectedDomain = domainName;
        // Clears any error left by an earlier run so that it does not carry over to this domain.
        this.errorMessage = "";
    }
    
    /**
     * Checking two Risk Reports are equal or not using Risk Inputs
     * 
     * @param o
     *            two risk Report to be compared
     * @return True if two risk reports are equal or False
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RiskReport riskReport = (RiskReport) o;
        ArrayList<String> inputNameList1 = new ArrayList<>();
        ArrayList<String> inputNameList2 = new ArrayList<>();
        // The names from the other report are gathered in full before the pairwise comparison.
        for (int j = 0; j < riskReport.reportInputs.size(); j++) {
            AdmpInput input2 = riskReport.reportInputs.get(j);
            if(!inputNameList2.contains(input2.getName())){
                inputNameList2.add(input2.getName());
            }
        }
        for(int i=0;i<this.reportInputs.size();i++){
            AdmpInput input1 = this.reportInputs.get(i);
            inputNameList1.add(input1.getName());
            for (int j = 0; j < riskReport.reportInputs.size(); j++) {
                AdmpInput input2 = riskReport.reportInputs.get(j);
                if (input1.getName().equals(input2.getName())) {
                    if (!input1.equals(input2)) {
                        return false;
                    }
                    // Stops at the first input with the same name, so a duplicate name in the
                    // other list is never compared.
                    break;
                }
            }
        }
        
        // Catches inputs that exist in only one of the two reports, which the pairwise loop above
        // cannot detect.
        if (CommonUtil.isDiffList(inputNameList1, inputNameList2)) {
            return false;
        }
        return true;
    }

    /**
     * @inheritDoc
     */
    public int hashCode() {
        HashSet<String> names = new HashSet<>();
        if (this.reportInputs != null) {
            for (AdmpInput input : this.reportInputs) {
                names.add(input.getName());
            }
        }
        return names.hashCode();
    }

    /**
     * Gives risk level
     * 
     * @return risk level
     */
    public String getRiskLevel() {
        return this.riskLevel;
    }
    
    /**
     * Checks report is custom report
     * 
     * @return true if it is custom report else false
     */
    public Boolean getCustomReport() {
        return this.isCustomReport;
    }

    /**
     * Gives risk ID
     * 
     * @return risk ID
     */
    public Long getRiskId() {
        return this.riskId;
    }

    /**
     * Gives risk sub category ID
     * 
     * @return risk sub category ID
     */
    public Long getRiskSubCategoryId() {
        return this.riskSubCategoryId;
    }

    /**
     * Gives risk name
     * 
     * @return risk name
     */
    public String getRiskName() {
        return this.riskName;
    }

    /**
     * Gives risk description
     * 
     * @return risk description
     */
    public String getRiskDesc() {
        return this.riskDesc;
    }

    /**
     * Gives priority
     * 
     * @return priority
     */
    public Integer getPriority() {
        return this.priority;
    }

    /**
     * Gives report Id
     * 
     * @return report id
     */
    public Integer getReportId() {
        return this.reportId;
    }

    /**
     * gives true if the report is custom report
     * @return true if the report is custom report
     */
    public Boolean getIsCustomReport() {
        return this.isCustomReport;
    }
    

    /**
     * Sets risk level
     * 
     * @param riskLevel
     */
    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }

    /**
     * Gives threshold Settings
     * 
     * @return threshold settings in hash map
     */
    public HashMap getThresholdSettings() {
        return this.thresholdSettings;
    }

    /**
     * Gives total objects count
     * 
     * @return total objects count
     */
    public Long getTotalObjects() {
        return this.totalObjects;
    }
    
    /**
     * Sets Percentage
     * 
     * @param percentage
     */
    public void setPercentage(Float percentage) {
        this.percentage = percentage;
    }

    /**
     * Gives risky objects count
     * 
     * @return risky objects count
     */
    public Long getRiskyObjects() {
        return this.riskyObjects;
    }

    /**
     * Gives percentage
     * 
     * @return percentage
     */
    public Float getPercentage() {
        return this.percentage;
    }

    
    /**
     * Sets generation Id
     * 
     * @param generationId
     */
    public void setGenerationId(Long generationId) {
        this.generationId = generationId;
    }
    
    /**
     * Gives generation Id
     * 
     * @return generation Id
     */
    public Long getGenerationId() {
        return this.generationId;
    }
        
    /**
     * Sets total objects count
     * 
     * @param totalObjects
     */
    public void setTotalObjects(Long totalObjects) {
        this.totalObjects = totalObjects;
    }

    /**
     * Sets risky objects count
     * 
     * @param riskyObjects
     */
    public void setRiskyObjects(Long riskyObjects) {
        this.riskyObjects = riskyObjects;
    }

    /**
     * Gives domain Name
     * 
     * @return domain Name
     */
    public String getSelectedDomain() {
        return this.selectedDomain;
    }

    /**
     * Sets domain status
     * 
     * @param domainName
     * @param isFailtoRun
     */
    public void setFailtoRunStatus(String domainName, boolean isFailtoRun) {
        domainvsFailtoRun.put(domainName, isFailtoRun);
    }
    
    
    /**
     * Gives domain status
     * 
     * @param domainName
     * @return domain status
     */
    public boolean getFailtoRunStatus(String domainName) {
        // A domain with no recorded status counts as not failed.
        if (domainvsFailtoRun.get(domainName) != null) {
            return domainvsFailtoRun.get(domainName);
        }
        return false;
    }

    /**
     * Gives list of AdmpInput
     * 
     * @return list of risk inputs
     */
    public ArrayList<AdmpInput> getReportInput() {
        return this.reportInputs;
    }

    /**
     * Gives Risk report listener
     * 
     * @return Risk report listener
     */
    public RiskReportInterface getListener() {
        return this.listener;
    }
    
    /**
     * Sets WAAD domain Id
     * 
     * @param waadDomainId
     */
    public void setWAADomainId(Long waadDomainId){
        this.waadDomainId=waadDomainId;
    }
    
    /**
     * Gives WAAD domain Id
     * 
     * @return WAAD domain Id
     */
    public Long getWAADomainId(){
        return this.waadDomainId;
    }
    
    /**
     * Process the result of generated report and set the fields
     * 
     * @param riskReport
     * @param generationId
     * @param riskyCount
     * 
     */
    public void processReportResult(RiskReport riskReport, Long generationId, Integer riskyCount, Long loginId, ADMPAuthObject authObject) {
        riskReport.setTotalObjects(RiskReportInputUtil.getTotalObjectsOfRiskCategory(riskReport.getRiskSubCategoryId(), riskReport.getSelectedDomain(), riskReport.getRiskId(), loginId, authObject));
        riskReport.setRiskyObjects(Long.valueOf(riskyCount));
        riskReport.setGenerationId(generationId);
        riskReport.setPercentage(RiskReportUtil.calculatePercentageAndRiskLevel(riskReport));
    }
    
    /**
     * Process the result of generated o365 report and set the fields
     * 
     * @param riskReport
     * @param riskyCount
     */
    public void processO365ReportResult(RiskReport riskReport,Integer riskyCount, Long loginId, ADMPAuthObject authObject) {
        // The total comes from the O365 count keyed by reportId and the WAAD domain ID. The
        // generation ID is left unchanged here.
        riskReport.setTotalObjects(Long.valueOf(O365RiskReportUtil.getO365ObjectsCount(riskReport.getReportId(),riskReport.getWAADomainId(),Boolean.FALSE,null)));
        riskReport.setRiskyObjects(Long.valueOf(riskyCount));
        // Must stay after the two counts are set, because the calculation reads them.
        riskReport.setPercentage(RiskReportUtil.calculatePercentageAndRiskLevel(riskReport));
    }
    /**
     * Return Error message during report execution 
     * 
     * @return error message
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }
    
    /**
     * Set Error message during report execution 
     * 
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

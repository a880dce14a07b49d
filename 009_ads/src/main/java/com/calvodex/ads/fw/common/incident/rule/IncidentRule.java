/*
 * Holds one incident rule loaded from the database and leaves it to subclass code to decide
 * whether an object matches the rule and has reached its threshold. The constructor copies the
 * rule row's columns and then reads the assignee from the rule-versus-user rows. It then lets the
 * subclass build its criteria list from the same data object. Last, it derives the locale and
 * resource bundle from the creator's user id. Any exception during construction is logged and
 * swallowed, so a rule can come back partly filled, keeping the default values below for whatever
 * step was not reached.
 */
package com.calvodex.ads.fw.common.incident.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class IncidentRule<T> implements Serializable {

    private String incidentRuleName = null;
    private Long incidentRuleId = null;
    /**
     * The -1 id and "-" name mean no assignee; the handler adds an assignee to an incident only
     * when this id is above zero.
     */
    private Long assignToUserId = -1L;
    private String assignToUserName = "-";
    private Long ruleCreatedByUserId = -1L;
    private String ruleCreatedByUserName = "-";
    private Long incidentSeverityId = -1L;
    /**
     * Threshold value and time range stay -1 unless the rule row holds a positive number.
     */
    private Long incidentThresholdValue = -1L;
    private Long incidentThresholdTimeRange = -1L;
    private ADSResourceBundle resourceBundle;
    private Locale ruleLocale;

    private static final Logger LOGGER = Logger.getLogger(IncidentRule.class.getName());

    public Long getAssignToUserId() {
        return assignToUserId;
    }

    public String getAssignToUserName() {
        return assignToUserName;
    }

    /**
     * Filled by populateIncidentRuleCriteriaList during construction; the getter hands out this
     * same list object.
     */
    private List<IncidentRuleCriteria<T>> incidentRuleCriteriaList = new ArrayList<IncidentRuleCriteria<T>>();

    public String getIncidentRuleName() {
        return incidentRuleName;
    }

    public Long getIncidentRuleId() {
        return incidentRuleId;
    }

    public Long getRuleCreatedByUserId() {
        return ruleCreatedByUserId;
    }

    public String getRuleCreatedByUserName() {
        return ruleCreatedByUserName;
    }

    public Long getIncidentSeverityId() {
        return incidentSeverityId;
    }

    public List<IncidentRuleCriteria<T>> getIncidentRuleCriteriaList() {
        return incidentRuleCriteriaList;
    }

    public void setIncidentRuleCriteriaList(ArrayList<IncidentRuleCriteria<T>> incidentRuleCriteriaList) {
        this.incidentRuleCriteriaList = incidentRuleCriteriaList;
    }

    public void setIncidentRuleName(String incidentRuleName) {
        this.incidentRuleName = incidentRuleName;
    }

    public void setIncidentRuleId(Long incidentRuleId) {
        this.incidentRuleId = incidentRuleId;
    }

    public void setAssignToUserId(Long assignToUserId) {
        this.assignToUserId = assignToUserId;
    }

    public void setAssignToUserName(String assignToUserName) {
        this.assignToUserName = assignToUserName;
    }

    public void setRuleCreatedByUserId(Long ruleCreatedByUserId) {
        this.ruleCreatedByUserId = ruleCreatedByUserId;
    }

    public void setRuleCreatedByUserName(String ruleCreatedByUserName) {
        this.ruleCreatedByUserName = ruleCreatedByUserName;
    }

    public void setIncidentSeverityId(Long incidentSeverityId) {
        this.incidentSeverityId = incidentSeverityId;
    }

    public Long getIncidentThresholdValue() {
        return incidentThresholdValue;
    }

    public void setIncidentThresholdValue(Long incidentThresholdValue) {
        this.incidentThresholdValue = incidentThresholdValue;
    }

    public Long getIncidentThresholdTimeRange() {
        return incidentThresholdTimeRange;
    }

    public void setIncidentThresholdTimeRange(Long incidentThresholdTimeRange) {
        this.incidentThresholdTimeRange = incidentThresholdTimeRange;
    }

    public void setRuleLocale(Locale ruleLocale) {
        this.ruleLocale = ruleLocale;
    }

    public Locale getRuleLocale() {
        return this.ruleLocale;
    }

    public void setResourceBundle(ADSResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public ADSResourceBundle getResourceBundle() {
        return this.resourceBundle;
    }

    public IncidentRule(Row incidentRuleRow, DataObject incidentRuleDo) {
        try {
            setIncidentRuleName((String) incidentRuleRow.get("INCIDENT_RULE_NAME"));
            // The rule id must be set before getUserDetails runs, since that method filters the
            // rule-versus-user rows by it.
            setIncidentRuleId((Long) incidentRuleRow.get("INCIDENT_RULE_ID"));
            setRuleCreatedByUserId((Long) incidentRuleRow.get("CREATED_BY_USER_ID"));
            setRuleCreatedByUserName((String) incidentRuleRow.get("CREATED_BY"));
            setIncidentSeverityId((Long) incidentRuleRow.get("INCIDENT_SEVERITY_ID"));
            Long thresholdValue = (Long) incidentRuleRow.get("THRESHOLD_VALUE");
            // Null, zero or negative thresholds are ignored, so a stored 0, for example, leaves
            // the value at -1.
            if (thresholdValue != null && thresholdValue > 0) {
                setIncidentThresholdValue(thresholdValue);
            }
            Long thresholdTimeRange = (Long) incidentRuleRow.get("THRESHOLD_TIME_RANGE");
            if (thresholdTimeRange != null && thresholdTimeRange > 0) {
                setIncidentThresholdTimeRange(thresholdTimeRange);
            }
            getUserDetails(incidentRuleDo);
            populateIncidentRuleCriteriaList(incidentRuleDo);
            // The locale comes from the rule's creator, not from whoever triggers the rule; the
            // handler later uses the bundle built from it for the incident description.
            setRuleLocale(UserHandler.getUserAdapter().getLocale((getRuleCreatedByUserId())));
            setResourceBundle(I18N.getInstance().getBundle(getRuleLocale()));
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception creating incident rule instance : ", e);
        }
    }

    /**
     * Called from this class's constructor after the assignee is read, so an override runs before
     * the subclass's own field initializers.
     */
    public abstract void populateIncidentRuleCriteriaList(DataObject incidentRuleDo) throws DataAccessException;

    private void getUserDetails(DataObject dataObject) throws DataAccessException {
        // Condition 0 matches rows whose rule id equals this rule's id
        Iterator<Row> incidentVsUserRows = dataObject.getRows("ADSIncidentRuleVsUser",
                new Criteria(
                        Column.getColumn("ADSIncidentRuleVsUser", "INCIDENT_RULE_ID"),
                        incidentRuleId, 0));
        // If several rows match, each one overwrites the previous assignee, so the last row
        // returned wins; if none match, the defaults stay.
        while (incidentVsUserRows.hasNext()) {
            Row incidentVsUserRow = incidentVsUserRows.next();
            setAssignToUserId((Long) incidentVsUserRow.get("ASSIGN_TO"));
            setAssignToUserName((String) incidentVsUserRow.get("USER_NAME"));
        }
    }

    /**
     * check decides whether the object matches the rule; the handler calls hasReachedThreshold
     * only after check returns true.
     */
    public abstract boolean check(T objectToBeMatchedWithCriteria);
    public abstract boolean hasReachedThreshold(T objectToBeMatchedWithCriteria);
}

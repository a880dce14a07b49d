/*
 * Holds one incident rule loaded from a database row and its related data object, and leaves
 * matching to subclasses. The constructor copies the name, id, creator and severity from the row,
 * and keeps the threshold value and time range only when they are positive. It then reads the
 * assignee rows and lets the subclass fill its criteria list from the same data object. Last, it
 * resolves the creator's locale and resource bundle. Any exception during construction is logged
 * and the object is kept half-filled: fields set before the failure stay, and later ones keep
 * their defaults.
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
	 * -1 means no assignee; the handler adds an ASSIGNEE block to a new incident only when this id
	 * is above 0.
	 */
	private Long assignToUserId = -1l;
	private String assignToUserName = "-";
	private Long ruleCreatedByUserId = -1l;
	private String ruleCreatedByUserName = "-";
	private Long incidentSeverityId = -1l;
	/**
	 * Both threshold fields stay -1 unless the row holds a positive value; a stored 0, a negative
	 * number or null all leave -1.
	 */
	private Long incidentThresholdValue = -1l;
	private Long incidentThresholdTimeRange = -1l;

	private ADSResourceBundle resourceBundle;
	private Locale ruleLocale;

	private static final Logger LOGGER = Logger.getLogger(IncidentRule.class.getName());

	private List<IncidentRuleCriteria<T>> incidentRuleCriteriaList = new ArrayList<>();

	public Long getAssignToUserId() {
		return assignToUserId;
	}

	public String getAssignToUserName() {
		return assignToUserName;
	}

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

	/**
	 * Returns the live list, not a copy, so changes made by a caller affect this rule directly.
	 */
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
		return ruleLocale;
	}

	public void setResourceBundle(ADSResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	public ADSResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public IncidentRule(Row incidentRuleRow, DataObject incidentRuleDo) {
		try {
			setIncidentRuleName((String) incidentRuleRow.get("INCIDENT_RULE_NAME"));
			setIncidentRuleId((Long) incidentRuleRow.get("INCIDENT_RULE_ID"));
			setRuleCreatedByUserId((Long) incidentRuleRow.get("CREATED_BY_USER_ID"));
			setRuleCreatedByUserName((String) incidentRuleRow.get("CREATED_BY"));
			setIncidentSeverityId((Long) incidentRuleRow.get("INCIDENT_SEVERITY_ID"));
			Long thresholdValue = (Long) incidentRuleRow.get("THRESHOLD_VALUE");
			if (thresholdValue != null && thresholdValue > 0) {
				setIncidentThresholdValue(thresholdValue);
			}
			Long thresholdTimeRange = (Long) incidentRuleRow.get("THRESHOLD_TIME_RANGE");
			if (thresholdTimeRange != null && thresholdTimeRange > 0) {
				setIncidentThresholdTimeRange(thresholdTimeRange);
			}
			// Order matters here: getUserDetails filters by incidentRuleId, so the id must already
			// be set, and the locale lookup below needs the creator id set above.
			getUserDetails(incidentRuleDo);
			populateIncidentRuleCriteriaList(incidentRuleDo);

			setRuleLocale(UserHandler.getUserAdapter().getLocale(getRuleCreatedByUserId()));
			// The bundle depends on the locale just set; if any earlier step threw, both stay
			// null.
			setResourceBundle(I18N.getInstance().getBundle(getRuleLocale()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception creating incident rule instance : ", e);
		}
	}

	/**
	 * Called from this constructor before the subclass's own field initializers and constructor
	 * body run, so an implementation cannot rely on subclass state set there.
	 */
	public abstract void populateIncidentRuleCriteriaList(DataObject dataObject) throws DataAccessException;

	private void getUserDetails(DataObject doo) throws DataAccessException {

		// Takes only the rule-vs-user rows that carry this rule's id from the data object already
		// loaded; it does not query the database again.
		Iterator<Row> incidentVsUserRows = doo.getRows("ADSIncidentRuleVsUser", new Criteria(Column.getColumn("ADSIncidentRuleVsUser", "INCIDENT_RULE_ID"), this.incidentRuleId, 0));

		// If several rows match, the last one read wins; if none match, the -1 and "-" defaults
		// stay.
		while (incidentVsUserRows.hasNext()){
			Row incidentVsUserRow = incidentVsUserRows.next();

			setAssignToUserId((Long) incidentVsUserRow.get("ASSIGN_TO"));
			setAssignToUserName((String) incidentVsUserRow.get("USER_NAME"));
		}
	}

	public abstract boolean check(T object);

	/**
	 * The handler calls this only after check has returned true for the same object.
	 */
	public abstract boolean hasReachedThreshold(T object);
}

package com.calvodex.ads.fw.common.incident.data.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;

/**
 * <h1>IncidentRuleDataValidator Class</h1>
 *
 * Class for validating incident rule data
 */
public class IncidentRuleDataValidator 
{
	
	/**
	 * maximum size of incident rule name    
	 */
	private static final int INCIDENT_RULE_NAME_MAX_LENGTH = 180; 
	
	/**
	 * maximum size of incident rule description
	 */
	private static final int INCIDENT_RULE_DESCRIPTION_MAX_LENGTH = 1000;
	
	/**
	 * method to validate incident rule name, max limit - 180 of incident rule name and duplication of name.
	 * @param incidentRuleName incident rule name to be validated
	 * @param incidentRuleId incident rule id
	 * @return returns true if valid.
	 */
	public static boolean isValidIncidentRuleName(String incidentRuleName, Long incidentRuleId ) throws DataAccessException, BaseStatusCode 
	{
		boolean isValidRuleName = false;
		// Null, empty or names over 180 characters return false before any query is run.
		if(!StringUtil.isNullOrEmpty(incidentRuleName) && incidentRuleName.length()<=INCIDENT_RULE_NAME_MAX_LENGTH)
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_NAME"), incidentRuleName, QueryConstants.EQUAL);
			// When editing, the rule's own row is excluded so an unchanged name is not flagged as
			// its own duplicate.
			if(incidentRuleId != null)
			{
				criteria = criteria.and(Column.getColumn("ADSIncidentRules", "INCIDENT_RULE_ID"), incidentRuleId, QueryConstants.NOT_EQUAL);
			}
			if(DBUtilHandler.getTotalCount("ADSIncidentRules", criteria)>0) {
				// Uses the same code 2000 as incident names; only the message key tells the two
				// apart.
				throw BaseStatusCode.getBaseStatusCode(2000, "ads.incident.duplicate_rule_name");
			}
			
			isValidRuleName = true;
		}
		return isValidRuleName;
	}
	
	/**
	 * Method to validate incident rule description, max limit - 1000. A null description is valid.
	 * @param incidentRuleDescription incident description to be validated
	 * @return returns true if valid
	 */
	public static boolean isValidIncidentRuleDescription(String incidentRuleDescription) 
	{
		// Null is accepted, while the incident validator rejects a null description.
		return incidentRuleDescription == null || incidentRuleDescription.length() <= INCIDENT_RULE_DESCRIPTION_MAX_LENGTH;
	}

}

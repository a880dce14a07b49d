package com.calvodex.ads.fw.common.incident.data.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.util.StringUtil;

/**
 * <h1>IncidentDataValidator Class</h1>
 *
 * Class for validating incident data
 */
public class IncidentDataValidator 
{
	
	/**
	 * Maximum size of incident name    
	 */
	private static final int INCIDENT_NAME_MAX_LENGTH = 250;
	
	/**
	 * Maximum size of incident description
	 */
	private static final int INCIDENT_DESCRIPTION_MAX_LENGTH = 1000;
	
	/**
	 * Method to validate incident name, max limit - 250 of incident name and duplication of name.
	 * @param incidentName incident name to be validated
	 * @param incidentId incident id
	 * @return returns true if valid.
	 * @throws BaseStatusCode error code if the name is already used by another incident
	 */
	public static boolean isValidIncidentName(String incidentName, Long incidentId) throws BaseStatusCode 
	{
		boolean isValidName = false;
		// Null, empty or over-long names return false without touching the database; only a
		// length-valid name reaches the duplicate check.
		if(!StringUtil.isNullOrEmpty(incidentName) && incidentName.length()<=INCIDENT_NAME_MAX_LENGTH)
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSIncidents", "INCIDENT_NAME"), incidentName, QueryConstants.EQUAL);
			// On update the incident's own row is excluded, so keeping its current name does not
			// count as a duplicate; a null id means a new incident and any match is a clash.
			if(incidentId != null)
			{
				criteria = criteria.and(Column.getColumn("ADSIncidents", "INCIDENT_ID"), incidentId, QueryConstants.NOT_EQUAL);
			}
			if(DBUtilHandler.getTotalCount("ADSIncidents", criteria)>0) 
			{
				// A duplicate is reported by throwing, not by returning false, so callers see
				// false only for format problems.
				throw BaseStatusCode.getBaseStatusCode(2000, "ads.incident.duplicate_name");
			}
			isValidName = true;
		}
		return isValidName;
	}
	
	/**
	 * Method to validate incident description, max limit - 1000
	 * @param incidentDescription incident description to be validated
	 * @return returns true if valid
	 */
	public static boolean isValidIncidentDescription(String incidentDescription) 
	{
		// Unlike rule descriptions, a null incident description is invalid here; an empty string
		// passes.
		return incidentDescription != null && incidentDescription.length() <= INCIDENT_DESCRIPTION_MAX_LENGTH;
	}

	/**
	 * Method to validate that the due date is later than the incident's creation time
	 * @param dueDate due date to be validated
	 * @param incidentRow row of the incident
	 * @return returns true if valid
	 */
	public static boolean isValidDueDate(Long dueDate, Row incidentRow)  
	{
		Long incidentCreationTime = (Long)incidentRow.get("CREATED_TIME");
		// Strictly later: a due date equal to the creation time is rejected. Unboxing throws if
		// either value is null.
		return dueDate > incidentCreationTime;
	}
}

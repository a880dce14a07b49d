package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one SLA definition and converts it to and from the JSON shape used by the UI and by
 * WFSlaHandler.
 */
public class WFSlaToRule {
	
	private Long slaID;
	private String slaName;
	private String slaDescription;
	private Boolean isEnabled;
	private Integer slaTypeId;
	private Integer priority;
	/**
	 * Stored as JSON text and parsed again in toJSONObject, so it must always be a valid JSON
	 * object string.
	 */
	private String responseTime; //In JSON format
	private JSONArray criteriaList;
	private JSONArray escalationActionList;
	private AdventNetResourceBundle rb;

	/**
	 * @description gets the SLA ID
	 */
	public Long getSlaID() {
		return slaID;
	}

	/**
	 * @description sets the SLA ID
	 * @param slaID
	 */
	public void setSlaID(Long slaID) {
		this.slaID = slaID;
	}

	/**
	 * @description gets the SLA name
	 */
	public String getSlaName() {
		return slaName;
	}

	/**
	 * @description sets the SLA name
	 * @param slaName
	 */
	public void setSlaName(String slaName) {
		this.slaName = slaName;
	}

	/**
	 * @description gets the SLA description
	 */
	public String getSlaDescription() {
		return slaDescription;
	}

	/**
	 * @description sets the SLA description
	 * @param slaDescription
	 */
	public void setSlaDescription(String slaDescription) {
		this.slaDescription = slaDescription;
	}

	/**
	 * @description gets the isEnabled property of SLA
	 */
	public Boolean getIsEnabled() {
		return isEnabled;
	}

	/**
	 * @description sets the isEnabled property of SLA
	 * @param isEnabled
	 */
	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	
	/**
	 * @description gets the SLA type id
	 */
	public Integer getSlaTypeId() {
		return slaTypeId;
	}

	/**
	 * @description sets the SLA type id
	 * @param slaTypeId
	 */
	public void setSlaTypeId(Integer slaTypeId) {
		this.slaTypeId = slaTypeId;
	}
	
	/**
	 * @description gets the priority
	 */
	public Integer getPriority() {
		return priority;
	}

	/**
	 * @description sets the priority
	 * @param priority
	 */
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	/**
	 * @description gets the response time
	 */
	public String getResponseTime() {
		return responseTime;
	}

	/**
	 * @description sets the response time
	 * @param responseTime
	 */
	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	/**
	 * @description gets the criteria list
	 */
	public JSONArray getCriteriaList() {
		return criteriaList;
	}

	/**
	 * @description sets the criteria list
	 * @param criteriaList
	 */
	public void setCriteriaList(JSONArray criteriaList) {
		this.criteriaList = criteriaList;
	}

	/**
	 * @description gets the escalation action list
	 */
	public JSONArray getEscalationActionList() {
		return escalationActionList;
	}

	/**
	 * @description sets the escalation action list
	 * @param escalationActionList
	 */
	public void setEscalationActionList(JSONArray escalationActionList) {
		this.escalationActionList = escalationActionList;
	}
	
	/**
	 * @description gets the resource bundle
	 */
	public AdventNetResourceBundle getRb() {
		return rb;
	}

	/**
	 * @description sets the resource bundle
	 * @param rb
	 */
	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	/**
	 * Defaults describe an empty, unsaved SLA: id 0, blank texts, zero response time and empty
	 * lists. isEnabled, priority and slaTypeId stay null.
	 */
	public WFSlaToRule(AdventNetResourceBundle rb) {
		this.setSlaID(0L);
		this.setSlaName("");
		this.setSlaDescription("");
		this.setResponseTime("{day:0,hour:0,minute:0}");
		this.setCriteriaList(new JSONArray());
		this.setEscalationActionList(new JSONArray());
		this.setRb(rb);
	}
	
	
	/**
	 * Every key read with get* is required and throws if missing; only isAcc is optional and
	 * defaults to a workflow SLA.
	 */
	public WFSlaToRule(JSONObject slaDetails, AdventNetResourceBundle rb) {
		this(rb);
		this.setSlaID(slaDetails.getLong("slaID"));
		this.setSlaName(slaDetails.getString("slaName"));
		this.setSlaDescription(slaDetails.getString("slaDescription"));
		// Serialized back to text so it matches the string form that the database constructor
		// stores.
		this.setResponseTime(slaDetails.getJSONObject("responseTime").toString());
		this.setCriteriaList(slaDetails.getJSONArray("criteriaList"));
		this.setEscalationActionList(slaDetails.getJSONArray("escalationActionList"));
		// Only the type is taken from isAcc; isEnabled and priority are not read from this JSON.
		if(slaDetails.optBoolean("isAcc", false)){
			this.setSlaTypeId(WFSlaConstants.ACC_SLA);
		}else{
			this.setSlaTypeId(WFSlaConstants.WF_SLA);
		}
	}
	
	/**
	 * @throws Exception 
	 * @description constructs the SLA object, loading its details if the SLA ID is present
	 */
	public WFSlaToRule(Long slaID, AdventNetResourceBundle rb) throws Exception {
		// When no SLA exists for this id the object keeps the defaults but holds the given id.
		this(rb);
		this.setSlaID(slaID);
		
		Properties properties = WFSlaHandler.getSlaDetails(this.getSlaID());
	
		if(properties != null) {
			// Name and description are stored as resource keys and shown translated through the
			// bundle.
			this.setSlaName(rb.getString(properties.getProperty(WFSlaConstants.SLA_NAME)));
			this.setSlaDescription(rb.getString(properties.getProperty(WFSlaConstants.SLA_DESCRIPTION)));
			this.setIsEnabled((Boolean)properties.get(WFSlaConstants.IS_ENABLED));
			this.setSlaTypeId((Integer)properties.get(WFSlaConstants.SLA_TYPE_ID));
			this.setPriority((Integer)properties.get(WFSlaConstants.PRIORITY));
			this.setResponseTime(properties.getProperty(WFSlaConstants.RESPONSE_TIME));
			this.setCriteriaList(WFSlaHandler.getCriteriaList(this.getSlaID(), this.getRb()));
			this.setEscalationActionList(WFSlaHandler.getEscalationActionList(this.getSlaID(), this.getRb()));
		}
		
	}
	
	/**
	 * Output uses the same keys the JSON constructor reads, except isAcc, so the SLA type does not
	 * round-trip.
	 */
	public JSONObject toJSONObject(){
		JSONObject json = new JSONObject();
		json.put("slaID", this.getSlaID());
		json.put("slaName", this.getSlaName());
		json.put("slaDescription", this.getSlaDescription());
		// responseTime can be null here when the database row gave none, and then the key is left
		// out.
		if(this.getResponseTime() != null){
			json.put("responseTime", new JSONObject(this.getResponseTime()));
		}
		json.put("criteriaList", this.getCriteriaList());
		json.put("escalationActionList", this.getEscalationActionList());
		return json;
	}

}

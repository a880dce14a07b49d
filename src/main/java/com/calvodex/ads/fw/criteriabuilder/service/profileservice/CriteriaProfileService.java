/*
 * Defines the contract for resolving criteria profiles and building their field details, keeping
 * the field service and the component service that implementations use to fill field entries and
 * operator components. Subclasses supply profile lookups by criteria id, profile id or name, and
 * the assembly of field and operator JSON.
 */
package com.calvodex.ads.fw.criteriabuilder.service.profileservice;

import com.adventnet.ds.query.Criteria;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;

import java.util.Map;

import org.json.JSONObject;

public abstract class CriteriaProfileService {

	protected CriteriaFieldService criteriaFieldService;
	protected CriteriaComponentService criteriaComponentService;
	
	/**
	 * Both services are stored as given, with no null check, and later calls in subclasses use
	 * them directly.
	 */
	public CriteriaProfileService(CriteriaFieldService criteriaFieldService, CriteriaComponentService criteriaComponentService) {
		this.criteriaFieldService = criteriaFieldService;
		this.criteriaComponentService = criteriaComponentService;
	}
	
	public CriteriaFieldService getCriteriaFieldService() {
		return criteriaFieldService;
	}
	
	public void setCriteriaFieldService(CriteriaFieldService criteriaFieldService) {
		this.criteriaFieldService = criteriaFieldService;
	}

	public abstract Long getProfileId(Long criteriaId) throws Exception;
	
	public abstract Long getProfileId(String profileName) throws Exception;
	
	public abstract String getProfileNameByCriteriaId(Long criteriaId) throws Exception;	
	
	public abstract String getProfileNameByProfileId(Long profileId) throws Exception;		
	
	/**
	 * Callers may identify the profile in three ways (criteria id, name or id), together with an
	 * optional filter criteria, a flag for apply-time values and extra properties passed through
	 * to component building.
	 */
	public abstract JSONObject getFieldDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria, boolean shouldRetrieveApplyValues, JSONObject properties) throws Exception;

	public abstract Map<Long, JSONObject> getFieldInfoList(JSONObject fieldsObject) throws Exception;

}

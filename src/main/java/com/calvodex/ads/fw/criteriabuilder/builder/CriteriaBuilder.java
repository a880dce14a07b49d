/*
 * Contract for a factory that assembles a CriteriaService; CriteriaAdapter loads one
 * implementation from configuration.
 */
package com.calvodex.ads.fw.criteriabuilder.builder;

import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;

public interface CriteriaBuilder {
	
	public CriteriaService getCriteriaServiceInstance();

}

/*
 * Builds a new CriteriaService on every call, wired the same way as the default builder except for
 * two parts: ElegantComponentService replaces the default component service, and
 * ElegantStorageService replaces JSON-container storage. The decorated field service, the
 * component service and the profile service are each created once per call and passed to both the
 * profile and storage services.
 */
package com.calvodex.ads.fw.criteriabuilder.builder;

import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.ElegantComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.decorators.ADSCriteriaDefaultFieldDecorator;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.CriteriaProcessorServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.storageservice.ElegantStorageService;

public class ADSElegantCriteriaBuilder implements CriteriaBuilder {

	@Override
	public CriteriaService getCriteriaServiceInstance() {
		
		// Created before the field service here; the order does not matter because neither
		// constructor depends on the other.
		CriteriaComponentService criteriaComponentService = new ElegantComponentService();
		CriteriaFieldService criteriaFieldService = new ADSCriteriaDefaultFieldDecorator(new CriteriaFieldServiceImpl());
		
		CriteriaProfileService profileService = new CriteriaProfileServiceImpl(criteriaFieldService, criteriaComponentService);
		
		// The profile service is passed both directly and through the storage service, so one
		// instance serves both paths.
		return new CriteriaServiceImpl(profileService, new ElegantStorageService(criteriaFieldService, criteriaComponentService, profileService), new CriteriaProcessorServiceImpl());
	}
}

/*
 * Builds a new, fully wired CriteriaService on every call, using the default component service and
 * JSON-container storage. A field service wrapped in ADSCriteriaDefaultFieldDecorator and a
 * component service feed a profile service. The storage service receives those same three
 * instances, and CriteriaServiceImpl combines the profile service, the storage service and a fresh
 * processor service.
 */
package com.calvodex.ads.fw.criteriabuilder.builder;

import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.decorators.ADSCriteriaDefaultFieldDecorator;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.CriteriaProcessorServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.storageservice.JSONContainerStorageServiceImpl;

public class ADSCriteriaBuilder implements CriteriaBuilder {

	@Override
	public CriteriaService getCriteriaServiceInstance() {
		
		// The decorated field service and this component service are shared by the profile and
		// storage services, so both work over the same field and component objects.
		CriteriaFieldService criteriaFieldService = new ADSCriteriaDefaultFieldDecorator(new CriteriaFieldServiceImpl());
		CriteriaComponentService criteriaComponentService = new CriteriaComponentServiceImpl();
		
		// Must be created before the storage service, because that constructor takes the profile
		// service as its third argument.
		CriteriaProfileService criteriaProfileService = new CriteriaProfileServiceImpl(criteriaFieldService, criteriaComponentService);
		
		return new CriteriaServiceImpl(criteriaProfileService, new JSONContainerStorageServiceImpl(criteriaFieldService, criteriaComponentService, criteriaProfileService), new CriteriaProcessorServiceImpl());
	}
}

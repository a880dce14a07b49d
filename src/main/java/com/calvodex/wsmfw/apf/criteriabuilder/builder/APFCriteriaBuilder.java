/*
 * Wires the APF criteria service together. The APF component service and a decorated field service
 * are built first and shared by the profile service and the JSON storage service. All of them are
 * then handed to a CriteriaServiceImpl along with a new processor service. Each call to
 * getCriteriaServiceInstance builds a fresh set of objects, and nothing is cached.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.builder;

import com.calvodex.ads.fw.criteriabuilder.builder.ADSCriteriaBuilder;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaService;
import com.calvodex.ads.fw.criteriabuilder.service.CriteriaServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.proccessorservice.CriteriaProcessorServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.profileservice.CriteriaProfileService;
import com.calvodex.ads.fw.criteriabuilder.service.storageservice.JSONContainerStorageServiceImpl;
import com.calvodex.wsmfw.apf.criteriabuilder.service.componentService.APFCriteriaTemplateComponentServiceImpl;
import com.calvodex.wsmfw.apf.criteriabuilder.service.fieldService.decorators.APFCriteriaAttributeField;
import com.calvodex.wsmfw.apf.criteriabuilder.service.profileservice.APFCriteriaProfileService;

public class APFCriteriaBuilder extends ADSCriteriaBuilder {
    @Override
    public CriteriaService getCriteriaServiceInstance() {
        CriteriaComponentService criteriaComponentService = new APFCriteriaTemplateComponentServiceImpl();
        // APFCriteriaAttributeField wraps the base field service, and this one wrapped instance
        // goes to both the profile and storage services, so both work with the same field
        // behaviour.
        CriteriaFieldService criteriaFieldService = new APFCriteriaAttributeField(new CriteriaFieldServiceImpl());
        CriteriaProfileService crProfileService = new APFCriteriaProfileService(criteriaFieldService, criteriaComponentService);
        CriteriaService criteriaService = new CriteriaServiceImpl(crProfileService, new JSONContainerStorageServiceImpl(criteriaFieldService, criteriaComponentService, crProfileService), new CriteriaProcessorServiceImpl());

        return criteriaService;
    }
}

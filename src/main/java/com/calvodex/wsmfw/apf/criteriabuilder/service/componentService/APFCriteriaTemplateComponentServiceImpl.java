/*
 * Keeps the base criteria component logic but routes all template work through an
 * APFTemplateComponentHandler set in the constructor.
 */
package com.calvodex.wsmfw.apf.criteriabuilder.service.componentService;

import com.calvodex.wsmfw.apf.templates.APFTemplateComponentHandler;

public class APFCriteriaTemplateComponentServiceImpl extends CriteriaTemplateComponentServiceImpl {
    public APFCriteriaTemplateComponentServiceImpl(){
        this.templateComponentHandler=new APFTemplateComponentHandler();
    }
}

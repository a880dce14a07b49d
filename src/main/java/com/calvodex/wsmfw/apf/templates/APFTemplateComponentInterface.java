/*
 * Adds APF attribute and app-data operations to template components by forwarding each call to the
 * shared APFTemplateComponentService with this object cast to TemplateComponent. An implementer
 * that is not a TemplateComponent gets a ClassCastException from every forwarding method.
 */
package com.calvodex.wsmfw.apf.templates;

import com.calvodex.ads.fw.common.templates.TemplateComponent;

import java.util.HashMap;

public interface APFTemplateComponentInterface {
	
	default HashMap<Long, Object> getAttributeValue(HashMap<Long, Object> attributeValueMap, String valueType) throws Exception {
		return APFTemplateComponentService.getInstance().getAPFAttributeValue((TemplateComponent) this, attributeValueMap, valueType);
	}

	default  void setAttributeValue(HashMap<Long, Object> attributeValueMap, String type) throws Exception {
		APFTemplateComponentService.getInstance().setAPFAttributeValue((TemplateComponent)this, attributeValueMap, type);
	}

	//Bulk attribute value setting 
	default void setBulkAttributeValue(HashMap<Long, Object> attributeValueMap, String type) throws Exception {
		// Calls the same service method as setAttributeValue, so bulk and single setting behave
		// the same here.
		APFTemplateComponentService.getInstance().setAPFAttributeValue((TemplateComponent)this, attributeValueMap, type);
	}
	
	default void updateAppSpecificData() throws Exception {
		APFTemplateComponentService.getInstance().updateAppSpecificDataImpl((TemplateComponent)this);
	}
	
	default void updateDomainSpecificData() throws Exception {
		APFTemplateComponentService.getInstance().updateDomainSpecificDataImpl((TemplateComponent)this);
	}
	
	/**
	 * The default accepts every value; an implementer can override it to restrict which app config
	 * values pass.
	 */
	default boolean isEligibleAppConfigValue(Object value, APFTemplateAppConfigDetails appConfigDetails) throws Exception {
		//fill impl specific details
		return true;
	}
}

/*
 * Treats the component value as empty when it is null, blank, or the text "[]" that an empty JSON
 * array prints as.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.calvodex.ads.fw.common.templates.TemplateComponent;

import org.apache.commons.lang3.StringUtils;

// for jsonobject array
public class ArrayComponent extends TemplateComponent
{

	@Override
	public boolean isEmptyValue()
	{
		Object value = getValue();
		return (value == null || StringUtils.isBlank(value.toString()) || value.toString().equals("[]")) ? true : false;
	}
}

/*
 * A UI component implementing this has its naming format id read, and the evaluated text applied,
 * by ApplyNamingFormatHandler.
 */
package com.calvodex.wsmfw.apf.templates.namingformat;

public interface UIComponentNamingFormatInterface 
{
	Long getNamingFormatId();
	void setNamingFormatId(Long namingFormatId);
	void applyNamingFormat(String formatValue) throws Exception;
}

/*
 * Holds one input data table read from an XML element: its numeric id, table name, app-specific
 * flag and app name. Management keeps a set of these, and both are Serializable.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement;

import java.io.Serializable;

import org.w3c.dom.Element;

/***
 * Defines input data table details.
 *
 */
class MgmtFwInputDataTable implements Serializable{
	
	private static final long serialVersionUID = 3945459391512833654L;
	private Integer dataTableId; 
	private String dataTable;
	private boolean appSpecific;
	private String appName;
	
	public MgmtFwInputDataTable(Element element) {
		// A missing DATA_TABLE_ID attribute gives an empty string, so parseInt throws
		// NumberFormatException.
		this.dataTableId = Integer.parseInt(element.getAttribute("DATA_TABLE_ID"));
		this.dataTable = element.getAttribute("DATA_TABLE_NAME");
		this.appSpecific = element.hasAttribute("IS_APP_SPECIFIC") ? Boolean.parseBoolean(element.getAttribute("IS_APP_SPECIFIC")) : false;
		// A missing APP_NAME becomes an empty string, not null.
		this.appName = element.getAttribute("APP_NAME");
	}

	public Integer getDataTableId() {
		return dataTableId;
	}

	public String getDataTable() {
		return dataTable;
	}

	public boolean isAppSpecific() {
		return appSpecific;
	}

	public String getAppName() {
		return appName;
	}
	
}

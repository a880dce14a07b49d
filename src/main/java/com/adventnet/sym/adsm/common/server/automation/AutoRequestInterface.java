/*
 * Defines what an automation request must expose: its creator, scheduler, domain, category and the
 * containers and reports it covers. The CSV, data-source and error-code members have defaults that
 * return null or false or do nothing, so implementations that do not use them need not override
 * them.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.util.ArrayList;
import java.util.HashMap;

public interface AutoRequestInterface {
	

	public Long getCreatedBy();
	public Long getSchedulerId();

	public String getDomainName();

	public Integer getSubCategory();
	
	public Integer getCategory();

	public ArrayList getReportIDS();


	public ArrayList getContainerList();

	public ArrayList getExcludedContainerList();
	
	public Boolean getExcludeChildContainer();

	public Long getInitialTimeForRegenerateReport();

	/**
	 * These getters return null when not overridden, so callers must handle null.
	 */
	default String getCsvFileLocation(){
		return null;
	}
	default String getDataSourceType(){
		return null;
	}
	default Long getRequestAction(){
		return null;
	}
	default Object getCSVProps(String CSV_PRIMARY_COLUMN){
		return null;
	}
	default Long getIntegAdvncCriteriaId(){
		return null;
	}
	default boolean isAppendedData_csv(){
		return false;
	}
	default ArrayList getErrorCodeList(){
		return null;
	}
	/**
	 * The setters and error-code recorders default to no-ops, so values passed to an
	 * implementation that does not override them are dropped.
	 */
	default void setErrorCodeValues(int eCode, HashMap remark){}
	default void setDataSourceType(String DataSourceType){}
	default void setIntegAdvncCriteriaId(Long id){}
	default void setConfigID(Long id){}
	default void addErrorCode(int eCode){}
	default void setCurrentProcessingFileName(String FileName){}
	default void setIsCSVDirectory(Boolean Flag){}
	default void setIsDataImported(Boolean Flag){}
	default void setCSVProp(String key,Object value){}
	default Long getConfigID(){
		return null;
	}
	default ScheduledRequest getScheduledRequest(){
		return null;
	}		
	/**
	 * Defaults to 0, not null, unlike the other default getters.
	 */
	default Long getAutomationId()
	{
		return 0L;
	}
}

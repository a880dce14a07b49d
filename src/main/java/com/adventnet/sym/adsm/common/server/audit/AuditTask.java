/*
 * Declares the operations an audit report exporter must provide: six exportReport overloads that
 * differ in how much request, filter, sort and column information they take, a row-count getter,
 * and a consolidated export bounded by start and end times.
 */
package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface AuditTask {

	public boolean exportReport(String roleName, String tableID, String title,String fileType, ArrayList columnNames,
			Long status, long startTime, long endTime, ArrayList subValues,AdventNetResourceBundle rb);
	
	/**
	 * The only exportReport overload that returns void; it takes search columns, sort properties
	 * and selected domains in place of a file type and a time range.
	 */
	public void exportReport(String roleName, String tableID, String title, Long status, Long[] searchColumns, Hashtable sortProps, ArrayList selectedDomains);
	
	/**
	 * Overloads that take the servlet response and request also receive a Criteria and a resource
	 * bundle, and the longer forms add search columns, date values, column data types, a remapping
	 * flag and a login id.
	 */
	public boolean exportReport(String roleName, String tableID, String title,String fileType, ArrayList columnNames,
			Long status, long startTime, long endTime,HttpServletResponse response,HttpServletRequest request, String removeFileName,String removeAttachments,Criteria criteriaOjb,AdventNetResourceBundle rb,Long[] searchColumns,Hashtable datevalMap,ArrayList columnDatatypes,boolean isRemappedModule,Long loginId);
	
	public boolean exportReport(String roleName, String tableID, String title,String fileType, ArrayList columnNames,
			Long status, long startTime, long endTime,HttpServletResponse response,HttpServletRequest request, String userName, String helpDeskName,Criteria criteriaObj,AdventNetResourceBundle rb,Long[] searchColumns,Hashtable datevalMap,ArrayList columnDatatypes,boolean isRemappedModule,Long loginId,ArrayList dcList);

	
	public boolean exportReport(String roleName, String tableID, String title,String fileType, ArrayList columnNames,
			Long status, long startTime, long endTime,HttpServletResponse response,HttpServletRequest request, String removeFileName,String removeAttachments,Criteria criteriaOjb,AdventNetResourceBundle rb);
	
	/**
	 * Takes the same parameters as the form with removeFileName, searchColumns and loginId, plus
	 * dcList and a JSONObject requestParams.
	 */
	public boolean exportReport(String roleName, String tableID, String title,String fileType, ArrayList columnNames,
			Long status, long startTime, long endTime,HttpServletResponse response,HttpServletRequest request, String removeFileName,String removeAttachments,Criteria criteriaOjb,AdventNetResourceBundle rb,Long[] searchColumns,Hashtable datevalMap,ArrayList columnDatatypes,boolean isRemappedModule,Long loginId,ArrayList dcList,JSONObject requestParams);
	
	public int getExportRowCount();
	public void exportConsolidatedReport(String roleName, String tableID, String title, Long status, Long startTime, Long endTime, String userName,Long[] accountConstraints);


}

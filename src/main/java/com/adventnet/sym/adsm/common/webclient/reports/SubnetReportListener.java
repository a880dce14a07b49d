/*
 * Listener for the subnet access report. doAction fetches subnets with their permissions for a
 * trustee through ADHandler, passing the fixed arguments "Any Control" and "false". exportReport
 * prepares an ExportDataSource and hands it to the exporter that ADMPExportFactory returns for the
 * requested format.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExport;
import com.adventnet.sym.adsm.common.webclient.export.ADMPExportFactory;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Listener Class of Subnet Access Report
 */
public class SubnetReportListener extends ObjectsAccessListener {

	/**
	 * Fetches subnets and filters based on trustee
	 */
	@Override
	public void doAction(String domainName, Long loginId, String distinguishedName,String trustee, ArrayList attributeList, NativeListener listener) throws Exception {
	    ADHandler.getSubnetsWithPermission(domainName, loginId, distinguishedName, trustee, "Any Control", "false",attributeList, listener);
	}

	@Override
	public void exportReport(Row reportDetails, String reportType, ArrayList attributelist,																	
			Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ArrayList trusteesList, ReportReqParams reqParams)
	{
		String reportName = (String)reportDetails.get("REPORT_NAME");
		// These entries are written into the caller's inputParams map before ExportDataSource is
		// built, so the export sees the report list, name and trustees.
		inputParams.put("reportList", reportList);
		inputParams.put("reportName", reportName);
		inputParams.put("trusteesList", trusteesList);
		ExportDataSource eds = new ExportDataSource(inputParams, attributelist, listener, reqParams);
		// Request and response parameters are set up for reportType before any exporter is chosen.
		eds.handleRequestAndResponseParameters(request, response, reportType);
		ADMPExportFactory aef=new ADMPExportFactory();
		ADMPExport exportObj = aef.createExportInstance(reportType);
		// When the factory has no exporter for this reportType, no export is started.
		if(exportObj!=null)
		{
			exportObj.startMultiInputReportExport(eds);
		}
	}

}

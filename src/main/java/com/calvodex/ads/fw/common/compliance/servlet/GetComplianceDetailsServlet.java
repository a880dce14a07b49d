/*
 * Serves read requests for compliance pages and data. GET and POST share one dispatcher, which
 * picks a ComplianceConfigAPI method from the mTCall parameter. That method receives the request
 * and response and writes the result itself.
 */
package com.calvodex.ads.fw.common.compliance.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetComplianceDetailsServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // GET is forwarded to doPost, so every operation answers either method the same way.
        doPost(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String operation = req.getParameter("mTCall");
        // A missing mTCall means no handler runs and no exception is raised.
        if (operation != null) {
            // Names must match exactly, with the same case.
            switch (operation) {
                case "complianceLeftPane":
                    ComplianceConfigAPI.getInstance().complianceLeftPane(req, resp);
                    break;
                case "complianceHomePage":
                    ComplianceConfigAPI.getInstance().complianceHomePage(req, resp);
                    break;
                case "complianceOverviewLeftPane":
                    ComplianceConfigAPI.getInstance().complianceOverviewLeftPane(req, resp);
                    break;
                case "getComplianceTabs":
                    ComplianceConfigAPI.getInstance().getComplianceTabs(req, resp);
                    break;
                case "getCategoryCriteria":
                    ComplianceConfigAPI.getInstance().getCategoryCriteria(req, resp);
                    break;
                case "getReportGraphData":
                    ComplianceConfigAPI.getInstance().getReportGraphData(req, resp);
                    break;
                case "getExportReportList":
                    ComplianceConfigAPI.getInstance().getExportReportList(req, resp);
                    break;
                case "getAdditionalCriteriaComponentData":
                    ComplianceConfigAPI.getInstance().getAdditionalCriteriaComponentData(req, resp);
                    break;
                case "getViewFields":
                    ComplianceConfigAPI.getInstance().getViewFields(req, resp);
                    break;
                // An unknown operation name is rejected with a ServletException that includes the
                // name it was given.
                default:
                    throw new ServletException("ComplianceTableNameConstants operation not supported : " + operation);
            }
        }
    }
}

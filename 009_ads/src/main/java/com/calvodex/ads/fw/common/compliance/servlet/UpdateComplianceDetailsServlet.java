/*
 * Receives POSTed compliance configuration requests and sends each one to a method of the shared
 * ComplianceConfigAPI instance, chosen by the mTCall request parameter. The request and response
 * are passed through unchanged, so the chosen method is what reads the other inputs and writes the
 * reply. The servlet keeps no state of its own.
 */
package com.calvodex.ads.fw.common.compliance.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only doPost is overridden, so GET and other HTTP methods get HttpServlet's default handling and
 * never reach this dispatch.
 */
public class UpdateComplianceDetailsServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // getParameter reads mTCall from either the query string or a form-encoded body.
        String operation = req.getParameter("mTCall");
        // When mTCall is missing, the method returns without calling any handler and without
        // raising an error.
        if (operation != null) {
            // Matching uses exact, case-sensitive string equality, so "ManageCompliance" would
            // fall through to the default branch.
            switch (operation) {
                case "manageCompliance":
                    ComplianceConfigAPI.getInstance().manageCompliance(req, resp);
                    break;
                case "enableOrDisable":
                    ComplianceConfigAPI.getInstance().enableOrDisable(req, resp);
                    break;
                case "loadForAddCompliance":
                    ComplianceConfigAPI.getInstance().loadForAddCompliance(req, resp);
                    break;
                case "createCompliance":
                    ComplianceConfigAPI.getInstance().createCompliance(req, resp);
                    break;
                case "editCompliance":
                    ComplianceConfigAPI.getInstance().editCompliance(req, resp);
                    break;
                case "updateCompliance":
                    ComplianceConfigAPI.getInstance().updateCompliance(req, resp);
                    break;
                case "deleteCompliance":
                    ComplianceConfigAPI.getInstance().deleteCompliance(req, resp);
                    break;
                case "addUpdateSchedule":
                    ComplianceConfigAPI.getInstance().addUpdateSchedule(req, resp);
                    break;
                case "deleteSchedule":
                    ComplianceConfigAPI.getInstance().deleteSchedule(req, resp);
                    break;
                case "editSchedule":
                    ComplianceConfigAPI.getInstance().editSchedule(req, resp);
                    break;
                case "enableOrDisableSchedule":
                    ComplianceConfigAPI.getInstance().enableOrDisableSchedule(req, resp);
                    break;
                case "addSchedule":
                    ComplianceConfigAPI.getInstance().addSchedule(req, resp);
                    break;
                case "saveViewFields":
                    ComplianceConfigAPI.getInstance().saveViewFields(req, resp);
                    break;
                case "complianceEnableReportGroups":
                    ComplianceConfigAPI.getInstance().complianceEnableReportGroups(req, resp);
                    break;
                // Any unrecognised operation name ends in a ServletException that carries the
                // rejected value and propagates to the container.
                default:
                    throw new ServletException("ComplianceTableNameConstants operation not supported : " + operation);
            }
        }
    }
}

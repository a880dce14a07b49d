/*
 * Servlet entry point that routes export HTTP calls to the shared ExportAPI singleton. GET always
 * downloads an export; POST picks a handler from the mTCall parameter.
 */
package com.calvodex.ads.fw.common.export.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET accepts no operation name and serves only downloads.
        ExportAPI.getInstance().downloadExport(req,resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Each operation accepts two spellings, camelCase or upper snake case, and the match is
        // case-sensitive. A missing or unknown name matches no case, so nothing is written and the
        // container sends an empty response.
        String operation = req.getParameter("mTCall");
        if(operation != null){
            switch (operation) {
                case "exportData":
                case "EXPORT_DATA":
                    ExportAPI.getInstance().exportData(req, resp);
                    break;
                case "exportHistory":
                case "EXPORT_HISTORY":
                    ExportAPI.getInstance().exportHistory(req, resp);
                    break;
                case "removeExport":
                case "REMOVE_EXPORT":
                    ExportAPI.getInstance().removeExport(req, resp);
                    break;
                case "removeAllExport":
                case "REMOVE_ALL_EXPORT":
                    ExportAPI.getInstance().removeAllExport(req, resp);
                    break;
                case "cancelExport":
                case "CANCEL_EXPORT":
                    ExportAPI.getInstance().cancelExport(req, resp);
                    break;
                case "downloadExport":
                case "DOWNLOAD_EXPORT":
                    ExportAPI.getInstance().downloadExport(req, resp);
                    break;
                case "saveExportSettings":
                case "SAVE_EXPORT_SETTING":
                    ExportAPI.getInstance().saveExportSettings(req, resp);
                    break;
                case "getExportSettings":
                case "GET_EXPORT_SETTINGS":
                    ExportAPI.getInstance().getExportSettings(req, resp);
                    break;
            }
        }
    }
}

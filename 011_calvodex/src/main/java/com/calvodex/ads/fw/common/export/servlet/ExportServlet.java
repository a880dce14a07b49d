/*
 * Routes HTTP requests to the shared ExportAPI by the mTCall request parameter, accepting each
 * operation under a camelCase and an upper-case name. GET reaches only downloadExport,
 * getExportDetails and getExportSettings; POST reaches those plus the export, history, remove,
 * remove-all, cancel and save operations. A missing or unknown mTCall matches no case, so no
 * handler runs and nothing is written.
 */
package com.calvodex.ads.fw.common.export.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportServlet extends HttpServlet
{
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The null check is needed because a switch on a null String throws NullPointerException.
        String operation = req.getParameter("mTCall");
        if (operation != null)
        {
            switch (operation)
            {
                case "downloadExport":
                case "DOWNLOAD_EXPORT":
                    ExportAPI.getInstance().downloadExport(req, resp);
                    break;
                case "getExportDetails":
                case "GET_EXPORT_DETAILS":
                    ExportAPI.getInstance().getExportDetails(req, resp);
                    break;
                case "getExportSettings":
                case "GET_EXPORT_SETTINGS":
                    ExportAPI.getInstance().getExportSettings(req, resp);
                    break;
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Same dispatch as doGet, with the state-changing operations added; the settings save
        // matches saveExportSettings or SAVE_EXPORT_SETTING.
        String operation = req.getParameter("mTCall");
        if (operation != null)
        {
            switch (operation)
            {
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
                case "getExportDetails":
                case "GET_EXPORT_DETAILS":
                    ExportAPI.getInstance().getExportDetails(req, resp);
                    break;
                case "getExportSettings":
                case "GET_EXPORT_SETTINGS":
                    ExportAPI.getInstance().getExportSettings(req, resp);
                    break;
                case "saveExportSettings":
                case "SAVE_EXPORT_SETTING":
                    ExportAPI.getInstance().saveExportSettings(req, resp);
                    break;
            }
        }
    }
}

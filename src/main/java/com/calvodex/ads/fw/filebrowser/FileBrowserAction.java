/*
 * A Struts dispatch action that answers a folder-browsing request with JSON. It decodes the
 * request, chooses local or remote SMB browsing depending on whether credentials were given, and
 * writes the listing built by FileBrowserHandler straight to the response.
 */
package com.calvodex.ads.fw.filebrowser;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileBrowserAction extends DispatchAction {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public ActionForward getDirectoryFolders(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse resp) {
        try {
            // The req parameter is URL-decoded and parsed as JSON, and each string field is
            // URL-decoded a second time below. A missing key makes get throw, which ends the
            // request with only a log entry.
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            resp.setContentType("application/json;charset=utf-8");
            PrintWriter out = resp.getWriter();
            String adminUserName = (URLDecoder.decode(inputJSONObject.get("adminUserName").toString(), "UTF-8"));
            String adminPassword = (URLDecoder.decode(inputJSONObject.get("adminPassword").toString(), "UTF-8"));
            String deviceName = (URLDecoder.decode(inputJSONObject.get("deviceName").toString(), "UTF-8"));
            String urlToSearch = (URLDecoder.decode(inputJSONObject.get("urlToSearch").toString(), "UTF-8"));
            // needFile must be a JSON boolean; any other type makes this cast fail.
            Boolean needFile = (Boolean) inputJSONObject.get("needFile");
            JSONObject status = null;
            // The server's own file system is browsed, filtered by drivesList, only when both user
            // name and password are empty.
            if (adminUserName.isEmpty() && adminPassword.isEmpty()) {
                JSONArray drivesList = inputJSONObject.getJSONArray("drivesList");
                status = FileBrowserHandler.getLocalFolders(urlToSearch, needFile, drivesList);
            } else {
                status = FileBrowserHandler.getFolders(deviceName, urlToSearch, needFile, adminUserName, adminPassword);
            }
            out.println(status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in FileBrowserAction : getDirectoryFolders() : " + e.getMessage());
        }
        // Returning null tells Struts that the response is already written and no forward is
        // needed.
        return null;
    }
}

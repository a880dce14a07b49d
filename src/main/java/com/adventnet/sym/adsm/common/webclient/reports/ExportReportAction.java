/*
 * Marks a request as an action request and names the exportReport target for the export flow; one
 * shared instance is handed out.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExportReportAction extends HttpServlet {


    /**
     * volatile lets the double-checked lock below publish a fully built instance to other threads.
     */
    private static volatile ExportReportAction gInstance = null;
    private ExportReportAction() {

    }

    public static ExportReportAction getInstance(){
        if(gInstance == null)
        {
            synchronized(ExportReportAction.class){
                if(gInstance == null)
                {
                    gInstance = new ExportReportAction();
                }
            }
        }
        return gInstance;
    }

    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The returned string names where the caller should forward.
        request.setAttribute("isActionrequest",true);
        return "exportReport";
        
    }

}

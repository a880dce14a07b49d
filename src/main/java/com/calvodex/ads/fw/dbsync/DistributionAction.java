/*
 * Struts dispatch action with two endpoints: fetchEvents serves logged events to a requesting
 * product, and synchronizeNow runs a DBSynchronizer pass at once and returns its status. Both
 * write their result straight into the response body and return a null forward, so no view is
 * rendered.
 */
package com.calvodex.ads.fw.dbsync;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;

public class DistributionAction extends DispatchAction
{
    private static Logger out = Logger.getLogger("ADSDBSyncLogger");
    
    public ActionForward fetchEvents(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response) 
    {
        try
        {
            String productName = request.getParameter("PRODUCT_NAME");
            // A missing LAST_EVENT_ID arrives as null, which the log reader treats like "0",
            // reading from the first file.
            String lastEventId = request.getParameter("LAST_EVENT_ID");
            Long productId = CommonUtil.getProductId(productName);
            Distributor distributor = DBSyncModulesContainer.getDistributor();
            JSONArray toBeDistributedEvents = distributor.fetchEvents(productId, lastEventId);
            response.setContentType("text/html");
            // This local out shadows the logger field. println on a null array writes the text
            // null.
            PrintWriter out = response.getWriter();
            out.println(toBeDistributedEvents);
            out.flush();
        }
        catch(Exception e)        
        {
            e.printStackTrace();
        }
        return null;
    }
    
     public ActionForward synchronizeNow(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request,
            HttpServletResponse response) 
    {
        try
        {
            // A new instance still shares DBSynchronizer's static subscriber and executor, so
            // setup happens only on the first run.
            DBSynchronizer synchronizer = new DBSynchronizer();
            JSONArray syncStatus = synchronizer.synchronize();
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(syncStatus.toString());
            out.flush();
        }
        catch(Exception e)        
        {
            // On failure, the exception message is sent as the response body in place of the
            // status array.
            try
            {
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println(e.getMessage());
            out.flush();
            }
            catch(Exception ex)
            {
                e.printStackTrace();
            }
            e.printStackTrace();
        }
        return null;
    }
}

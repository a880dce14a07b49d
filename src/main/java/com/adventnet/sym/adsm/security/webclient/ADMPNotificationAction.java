/*
 * Serves notification data as JSON to the web client. getAllNotifications builds a filter from the
 * logged-on user's id, the action permissions in the session's auth object and a super-admin flag,
 * then writes the matching notifications. dismissNotification dismisses one named notification for
 * the session's login id and reports success. Both write straight to the response rather than
 * forwarding to a view.
 */
package com.adventnet.sym.adsm.security.webclient;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationHandler;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.notifications.NotificationAction;

import java.io.PrintWriter;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ADMPNotificationAction  extends NotificationAction {
    private static ADMPNotificationAction instance = null;
    /**
     * Synchronized so that concurrent first calls share one lazily created instance.
     */
    public static synchronized ADMPNotificationAction getInstance(){
        if(instance == null){
            instance = new ADMPNotificationAction();
        }
        return instance;
    }
    public ActionForward getAllNotifications(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try{
            JSONObject notifications = new JSONObject();
            Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
        	HttpSession session = request.getSession();
			// The session must already hold this auth object; if it is missing, the next line
			// throws and the catch leaves the response body empty.
			ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
			HashSet<Long> actionList = authObject.getActionList();
			Boolean isSuperAdmin = Boolean.FALSE;
			if(ClientAuthorizationUtil.isSuperAdmin(request))
			{
				isSuperAdmin = Boolean.TRUE;
			}
            // The notification list is wrapped under the key NOTIFICATIONS.
            notifications.put("NOTIFICATIONS",ADMPNotificationUtil.getAllNotifications(loggedOnUserId,actionList,isSuperAdmin));
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(notifications.toString());
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null forward tells Struts the response is already written and no view follows.
        return null;
    }

    public void dismissNotification(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	JSONObject responseObj = new JSONObject();
        try{
        	HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
			String notificationName = request.getParameter("NOTIFICATION_NAME");
			ADMPNotificationHandler.dismissNotification(notificationName,loginId);
			// isSuccess is set only when dismissal did not throw, so a failure yields an empty
			// JSON object.
			responseObj.put("isSuccess",true);
        }catch(Exception e){
    		e.printStackTrace();
    	}
		// Kept outside the try so a reply is sent even when dismissal fails.
		ClientUtil.writeJSONResponse(response, responseObj);
    }
}

/*
 * Runs follow-up work after a notification, on its own thread named PostNotificationThread: when
 * asked, it removes the password stored for the notification's task. Callers build it with the
 * workflow request and a flag and then start it. run does nothing when the flag is false.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;

import java.util.ArrayList;

/*
 * This handler can be used to do any task/utility methods that will require to be done post notification.
 */

public class PostNotificationHandler extends Thread {
    WFViewRequest wfviRequest = null;
    boolean isClearPassword = false;
    
    public PostNotificationHandler(WFViewRequest wfvRequest,boolean isClearPwd){
        wfviRequest = wfvRequest;
        this.isClearPassword = isClearPwd;
        super.setName("PostNotificationThread");
    }

    @Override
    public void run() {
            if(isClearPassword){
                clearPasswordFromDB();
            }
    }
    
    /**
     * Clears the password only when the save-password setting is off and the request names a task
     * id. It looks up that task's object index ids and writes null as their password.
     */
    public void clearPasswordFromDB() {
        if(wfviRequest != null ) {
        	boolean savePassword = PasswordUtil.getSavePasswordValue();
            Long objectCreationID = this.wfviRequest.getADMPTaskForNotification();
            
            if(!savePassword && objectCreationID != null) {
                ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(objectCreationID);
                FcLayoutUpdateHandler.updatePwdInUserMgmtAction(objectIndexIds, null);
            }
   	}
    }

}

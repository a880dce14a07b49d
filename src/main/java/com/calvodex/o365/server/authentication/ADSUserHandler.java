/*
 * Grants admin status only to users that the role handler reports as super admins.
 */
package com.calvodex.o365.server.authentication;

import com.calvodex.ads.fw.onpremise.user.OnPremUserImpl;
import com.calvodex.o365.server.authentication.account.RoleHandler;

public class ADSUserHandler extends OnPremUserImpl {
    
   @Override
    public boolean isAdmin(Long userId){
        return RoleHandler.isSuperAdmin(userId);
    }   
}

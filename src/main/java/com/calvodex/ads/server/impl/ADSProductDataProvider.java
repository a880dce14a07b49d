/*
 * Reports the session user's delegated roles as a one-element JSON array holding the action role
 * id looked up from the AUTH_OBJECT session attribute; any failure is printed and an empty array
 * is returned instead.
 */
package com.calvodex.ads.server.impl;

import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.ads.server.authentication.user.UserHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

public class ADSProductDataProvider extends ProductDataProvider {

    @Override
    public JSONArray getUserDelegatedRoles(HttpServletRequest request){
        JSONArray userRoles = new JSONArray();
        try{
            HttpSession session = request.getSession();
            AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
            userRoles = new JSONArray().put(UserHandler.getActionRoleId(authObject));
        }catch(Exception e){
            e.printStackTrace();
        }
        return userRoles;
    }

}

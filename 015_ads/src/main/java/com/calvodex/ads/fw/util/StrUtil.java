package com.calvodex.ads.fw.util;

import org.json.JSONObject;

public class StrUtil {
    
    public static JSONObject parseUserCredential(String domainName,String loginName)
    {
        JSONObject loginDetails = new JSONObject();
        try
        {
            int backSlashindex = loginName.indexOf("\\");
            int atIndex = loginName.indexOf("@");
            if(backSlashindex != -1){
                domainName = loginName.substring(0, backSlashindex);
                loginName = loginName.substring(backSlashindex+1);
            }
            else if(atIndex != -1){
                domainName = loginName.substring(atIndex+1);
                loginName  = loginName.substring(0,atIndex);
            }
            loginDetails.put("domainName", domainName);
            loginDetails.put("loginName", loginName);
        }
        catch (Exception e)
        {
            // A null loginName throws here and an empty JSON object is returned.
            e.printStackTrace();
        }
        return loginDetails;
    }

}

/*
 * Holds one login's identity for the session. From a login id it loads user id, name and domain
 * from AaaLogin and the user's tabs from ADSRoleHandler, then exposes them through getters.
 */
package com.calvodex.ads.server.authentication;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

public class AuthObject {

    private Long userId;
    private Long loginId;
    private String domainName;
    private String userName;
    private HashMap aaaDetails;

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomainName() {
        return domainName;
    }

    public HashMap getAaaDetails() {
        return aaaDetails;
    }  

    public AuthObject(Long loginId) {
        init(loginId);
    }

    /**
     * Reads the calling thread's credential, not this object's fields; false when there is no
     * credential or role list.
     */
    public boolean isDomainUser(){
        Credential credential=AuthUtil.getUserCredential();
        List roles= (credential!=null)?credential.getRoles():null ;
        return (roles!=null)?roles.contains("DomainUser"):false;
    }
    
    /**
     * If the lookup fails, only loginId is set and the other fields stay null; the error is
     * printed, not thrown, so construction still completes.
     */
    private void init(Long loginId) {
        this.loginId = loginId;
        try {
            Criteria c = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("AaaLogin", c);
            Row row  = dO.getFirstRow("AaaLogin");
            userId = (Long) row.get("USER_ID");
            userName = (String) row.get("NAME");
            domainName = (String) row.get("DOMAINNAME");
            aaaDetails = ADSRoleHandler.getAAADetails(userId);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

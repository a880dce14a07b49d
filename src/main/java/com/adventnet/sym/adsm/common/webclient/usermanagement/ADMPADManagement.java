/*
 * Carries the outcome of one directory management operation: code fills the protected fields, and
 * getResult copies the error flag, message, audit attributes and audit id into one JSON object.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;

import org.json.JSONObject;

public class ADMPADManagement {

    protected ArrayList auditAttributeList = new ArrayList();
    protected Long auditId = -1L;
    protected String resultMsg;
    /**
     * Starts true, so a result reports an error unless code clears the flag.
     */
    protected boolean errorOccured = true;
    protected JSONObject result = new JSONObject();
    protected String guid,domainName;
    protected Long loginId;
    protected String sid;
    protected String dn;
    protected AdventNetResourceBundle rb;

    public ADMPADManagement(String domainName,Long loginId,AdventNetResourceBundle rb){
        this.domainName=domainName;
        this.loginId = loginId;
        this.rb=rb;
    }

    /**
     * Writes into the same result object on every call, so the four keys are overwritten and any
     * other keys already in result are kept.
     */
    public JSONObject getResult(){
        result.put("errorOccured", errorOccured);
        result.put("resultMsg", resultMsg);
        result.put("auditAttributeList", auditAttributeList);
        result.put("auditId", auditId);
        return result;
    }
}

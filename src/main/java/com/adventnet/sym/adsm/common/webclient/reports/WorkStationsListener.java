/*
 * Reports computer objects under a container through ADHandler.getComputerObjects, and keeps the
 * LAPS password attribute out of exports for logins other than the admin unless
 * ALLOW_LAPS_PWD_EXPORT parses as true. Both updateAttributeList overloads read the inherited
 * loginId field, so it must be set before either one runs.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * The Class WorkStationsListener will perform the neccessary actions to create and save the
 * values of neccessary tables.
 * 
 */
public class WorkStationsListener extends BaseComputerListener
{
    
    
     /**
     * Check attribute list.
     *
     * @param attributeList the attribute list
     */
    protected void checkAttributeList(ArrayList attributeList)
    {
        System.out.println("LOGON ATTRIBUTE LIST "+attributeList);
        // userAccountControl is added once, so the computer query always fetches it.
        if(!attributeList.contains("userAccountControl"))
            attributeList.add("userAccountControl");
    }
    
    public HashMap updateAttributeList(Long generationId, Integer reportId, HttpServletRequest request, JSONArray attributeList){
        // Only export requests are filtered; for them the JSON array is changed in place and an
        // empty HashMap is returned, and any other request gets null.
        if(request.getAttribute("export") != null ) {
            String allowLAPSPwdExportStr = ADSMPersUtil.getSyMParameter("ALLOW_LAPS_PWD_EXPORT");
            // A missing setting counts as false, and Boolean.parseBoolean gives true only for
            // "true", ignoring case.
            boolean allowLAPSPwdExport = allowLAPSPwdExportStr == null ? false : Boolean.parseBoolean(allowLAPSPwdExportStr);
            if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !allowLAPSPwdExport) {
                for(int i =0; i<attributeList.length(); i++) {
                    JSONObject attrObj = attributeList.getJSONObject(i);
                    if(attrObj.get("ATTRIB_ID").equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID)) {
                        attributeList.remove(i);
                    }
                }
            }
            return new HashMap();
        }
        return null;
    }
    
    public ArrayList updateAttributeList(ArrayList<Properties> attributeList){
        String allowLAPSPwdExportStr = ADSMPersUtil.getSyMParameter("ALLOW_LAPS_PWD_EXPORT");
        boolean allowLAPSPwdExport = allowLAPSPwdExportStr == null ? false : Boolean.parseBoolean(allowLAPSPwdExportStr);
        if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID) && !allowLAPSPwdExport) {
            // The stream builds a new list instead of changing the argument, so callers must use
            // the list that is returned.
            attributeList = (ArrayList)attributeList.stream()
                    .filter(prop -> !prop.get("ATTRIB_ID").equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID))
                    .collect(Collectors.toList());
        }
        return attributeList;
    }
    
    
    
    /**
     * Do action.
     *
     * @param domainName the domain name
     * @param distinguishedName the distinguished name
     * @param attributeList the attribute list
     * @param listener the listener
     * @throws Exception the exception
     */
    public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception
    {
        ADHandler.getComputerObjects(domainName, loginId, distinguishedName, attributeList, listener);
    }
    
}

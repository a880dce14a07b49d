/*
 * Reports users whose mail is forwarded to a chosen trustee. The trustee SID is resolved to a DN
 * and passed to ADHandler.getForwardToUsers. For dashboard runs, the trustee is rebuilt from a
 * stored ADSMReportObjectDNDetails row and placed under the trustee key of the bean's input
 * parameters, which removeInputParams later empties.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ForwardToListener extends UserPermissionListener
{
     public ForwardToListener()
    {
        this.mgmtIds = new int[] { 5004, 5144, 5143 };
    }

    @Override
    public void getDescription(Object[] params)
    {
        // Only the first parameter is used in the message.
        desc = MessageFormat.format(rb.getString("admp.reports.exch_reports.users_based_on_forward_to.text.users_whos_mails_forwarded_to"), params[0]);
    }

    @Override
    public void removeInputParams(ReportBean bean) {
        HashMap inputParams = (HashMap)bean.get("reportInputParams");
        if(inputParams != null && inputParams.containsKey("trustee")) {
            // The trustee key is kept but set to an empty list; the map is left alone when it is
            // missing or lacks the key.
            inputParams.put("trustee", new ArrayList());
        }
    }

    /**
     * This three-argument overload does nothing; the report runs through the overload that takes
     * the trustee SID.
     */
    public void doAction(String domainName, String distinguishedName, ArrayList attributeList,
            NativeListener listener)throws Exception {
    }

    @Override
    public void doAction(String domainName, Long loginId, String distinguishedName, String trusteeSID,
            ArrayList attributeList, NativeListener listener) throws Exception {
        // The search needs the trustee's DN, so the SID is resolved for this domain and login
        // first.
        String dn = UserHandler.getUserDN(domainName, trusteeSID, loginId);
        System.out.println("The trustee is : "+dn+" distinguished name is : "+distinguishedName+" ,"+domainName);
        ADHandler.getForwardToUsers(domainName, loginId, distinguishedName, dn, attributeList, listener);
    }

    @Override
    public void setDashboardInputParams(Long schedulerValueMapping, HttpServletRequest request, ReportBean bean) {
        try{
            // Looks up the stored input by the scheduler value id.
            Criteria crit = new Criteria(Column.getColumn("ADSMReportObjectDNDetails", "REPORT_VALUE_ID"),schedulerValueMapping,
                    0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReportObjectDNDetails", crit);
            // Only the first matching row is used; if there is none, the following get fails, the
            // exception is printed, and trustee is not set.
            Row row = dataObj.getFirstRow("ADSMReportObjectDNDetails");
            Hashtable inputValues = new Hashtable();
            // Key names match what the trustee input list expects: DN, display name and SID as the
            // object id.
            inputValues.put("DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME"));
            inputValues.put("INPUT_NAME", row.get("NAME"));
            inputValues.put("INPUT_OBJECT_ID", row.get("SID_STRING"));
            ArrayList list = new ArrayList();
            list.add(inputValues);
            // The bean must already hold a HashMap under reportInputParams, since it is cast and
            // written to without a null check.
            Map inputParams = (HashMap)(bean.get("reportInputParams"));
            inputParams.put("trustee", list);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }


}

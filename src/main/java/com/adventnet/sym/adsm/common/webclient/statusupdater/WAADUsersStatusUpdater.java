package com.adventnet.sym.adsm.common.webclient.statusupdater;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;

/**
 * Office 365 user report that drops users whose UPN domain is outside the domains delegated to the
 * login.
 */
public class WAADUsersStatusUpdater extends AdvGroupStatusUpdater implements StatusUpdater {
    private ArrayList delegatedO365Domains = new ArrayList();
    private boolean filterLoadFailed = false;

    /**
     * Loads the delegated domain list for this login and tenant. An "All Domains" value or no
     * matching row leaves the list empty, which disables filtering. An error drops every user.
     */
    @Override
    public void initFilterDetails(Long loginId,String o365Account)
    {
        try 
        {
            // Reset so that a repeated call never keeps domains from an earlier login.
            delegatedO365Domains = new ArrayList();
            filterLoadFailed = false;

            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersWAADAccDetailsMapping","LOGIN_ID"),loginId,0); //No I18N
            criteria = criteria.and(new Criteria(new Column("ADMPUsersWAADAccDetailsMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0)); //No I18N
            criteria = criteria.and(new Criteria(new Column("ADMPUsersWAADAccDetailsMapping","WAAD_TENANT_ID"),o365Account,0)); //No I18N

            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersWAADAccDetailsMapping",criteria); //No I18N
            if(!dataObject.isEmpty())
            {
                Row waadDomainRow = dataObject.getRow("ADMPUsersWAADAccDetailsMapping"); //No I18N
                String domainsString = (String)waadDomainRow.get("WAAD_DOMAINS"); //No I18N
                if(!domainsString.equalsIgnoreCase("All Domains")) //No I18N
                {
                    // The stored value is a JSON array of domain names.
                    JSONArray waadDomains = new JSONArray(domainsString);
                    for(int i=0;i < waadDomains.length();i++)
                    {
                        delegatedO365Domains.add(waadDomains.getString(i));
                    }
                }
            }
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
            filterLoadFailed = true;
        }
    }
    
    @Override
    public void init(DataObject rvcDataObject, Long cvcDataId) {
        super.init(rvcDataObject, cvcDataId);

        // Clearing first leaves type 6 -> "o365user" as the only mapping.
        this.objectIdVsObjectClass.clear();
        this.objectIdVsObjectClass.put(6,"o365user");
    }

    @Override
    public void updateStatus(Properties prop, String objClass, String guid) { //Filter the properties for the users based on the filter data set by the delegated admin.
        // When the delegated domains could not be loaded, every row is dropped.
        if(filterLoadFailed)
        {
            return;
        }
        // Attribute 17004 holds a list of UPN values. Filtering applies only when domains are
        // delegated and this attribute is present; otherwise the row passes through.
        if(delegatedO365Domains.size() > 0 && prop.containsKey(17004))
        {
            ArrayList valueList = (ArrayList) prop.get(17004);
            String upn = (String) valueList.get(0); // only the first UPN value is checked
            // A UPN without "@" is not filtered and is accepted.
            if(upn.indexOf("@") != -1)
            {
                String upnSuffix = upn.substring(upn.indexOf("@")+1);
                boolean authorizedDomain = false;
                for(String domain:(ArrayList<String>)delegatedO365Domains)
                {
                    if(domain.equalsIgnoreCase(upnSuffix))
                    {
                        authorizedDomain = true;
                        break;
                    }
                }

                // Unauthorized users are neither counted nor stored as rows.
                if(!authorizedDomain)
                {
                    return;
                }
            }
        }
        super.updateStatus(prop, objClass, guid);
    }

    @Override
    public String getDefaultStatusMessage(AdventNetResourceBundle rb) {
        return rb.getString("admp.common.text.no_data_available");
    }

    @Override
    protected String getCurrentStatusMessage(AdventNetResourceBundle rb) {
        String message = rb.getString("admp.reports.waad.status.fetching_users");
        if(currentTaskCode == StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue()) {//check whether the process is stopped
            message = rb.getString("admp.reports.common.stat_msg.process_interrupted_loading_fetched_data");
        }
        return message;
    }
}

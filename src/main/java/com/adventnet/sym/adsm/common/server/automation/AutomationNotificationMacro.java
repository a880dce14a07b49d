/*
 * Builds notification macro values for an automation run. init reads the automation, auto-raised
 * request and request ids, the action and domain names, the error message and an optional task id
 * from a Hashtable, and it must run before parseMacro because the lookup uses those ids.
 * parseMacro runs the inherited parsing, then getRequestDetails queries the automation joined to
 * its auto-raised request. That method puts the name, formatted modified time, subject,
 * description, creator name, action name, domain name and error message into requestDetails under
 * message keys.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import org.json.JSONObject;

public class AutomationNotificationMacro extends MgmtNotificationMacro
{

    public Long automationId;
    public Long autoRaisedId;
    public Long requestId;
    public String errorMessage;
    private String actionName;
    public String domainName;
	private Long reqTaskId;

    /**
     * Each value is read by key after the inherited init. A missing key leaves the field null, and
     * a value of another type throws ClassCastException. reqTaskId is looked up only when its key
     * is present.
     */
    public void init(Hashtable ids)
    {
        super.init(ids);
        this.automationId = (Long) ids.get("automationId");
        this.autoRaisedId = (Long) ids.get("autoRaisedId");
        this.requestId = (Long) ids.get("requestId");

        this.actionName = (String) ids.get("actionName");
        this.domainName = (String) ids.get("domainName");

        this.errorMessage = (String) ids.get("errorMessage");
		this.reqTaskId=ids.containsKey("reqTaskId")?(Long)ids.get("reqTaskId"):null;
    }

    /**
     * Holds only automationId, autoRaisedId, requestId and errorMessage, so a macro initialised
     * from this table gets null actionName, domainName and reqTaskId. Hashtable rejects null
     * values, so put throws NullPointerException if any of these four fields is null.
     */
    public Hashtable getIds()
    {
        Hashtable ids = new Hashtable();
        ids.put("automationId", this.automationId);
        ids.put("autoRaisedId", this.autoRaisedId);
        ids.put("requestId", this.requestId);
        ids.put("errorMessage", this.errorMessage);

        return ids;
    }

    /**
     * The output is the set of entries put into requestDetails, and every path returns null. An
     * exception is printed, and entries added before it stay in place.
     */
    public HashMap getRequestDetails(Long loginId)
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutomation"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Join requestJoin = new Join("ADSMAutomation", "ADSMAutoRequests",
                                        new String[]
                                        {"AUTOMATION_ID"}, new String[]
                                        {"AUTOMATION_ID"}, 1
                                       );
            query.addJoin(requestJoin);

            // Both ids must match: automationId on ADSMAutomation and autoRaisedId on
            // ADSMAutoRequests.
            Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0);
            if (criteria == null)
            {
                criteria = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0);
            }
            else
            {
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0));
            }

            query.setCriteria(criteria);

            DataObject requestObject = DataAccess.get(query);

            // An empty result leaves requestDetails unchanged.
            if (!requestObject.isEmpty())
            {
                requestDetails.put("admp.admin.notification_template.automation.automation_name_macro", requestObject.getFirstValue("ADSMAutomation", "AUTOMATION_NAME"));

                Long modifiedLongTime = (Long) requestObject.getFirstValue("ADSMAutomation", "MODIFIED_TIME");
                // A null loginId falls back to 1 before the modified time is formatted for that
                // login.
                if (loginId == null)
                {
                    loginId = 1L;
                }
                
                String modifiedTime = DateTimeUtil.formatDate(modifiedLongTime, loginId);
                requestDetails.put("admp.workflow.notification.macros.createtime", modifiedTime);

                requestDetails.put("admp.workflow.notification.macros.subject", requestObject.getFirstValue("ADSMAutomation", "SUBJECT"));
                requestDetails.put("admp.workflow.notification.macros.description", requestObject.getFirstValue("ADSMAutomation", "DESCRIPTION"));
				
                // The creator's login id is resolved to a name through HelpdeskUtil.
                // JSONObject.get throws when there is no entry for that id, and the catch then
                // leaves the action, domain and error message macros unset.
                Long createdBy = (Long) requestObject.getFirstValue("ADSMAutomation", "CREATED_BY");
                ArrayList<Long> loginIds = new ArrayList<Long>();
                loginIds.add(createdBy);

                JSONObject loginIdVsName = HelpdeskUtil.getUserNames(loginIds);

                requestDetails.put("admp.workflow.notification.macros.modifiername", (String) loginIdVsName.get(createdBy.toString()));

                // The action and domain names from init are only defaults, and values already in
                // requestDetails are kept.
                if (requestDetails.get("admp.workflow.notification.macros.actioname") == null)
                {
                    requestDetails.put("admp.workflow.notification.macros.actioname", this.actionName);
                }
                if (requestDetails.get("client.computermanagement.domainName") == null)
                {
                    requestDetails.put("client.computermanagement.domainName", this.domainName);
                }
				
                // Written even when errorMessage is null, because HashMap accepts null values.
                requestDetails.put("admp.admin.notification_template.automation.failure_status_macro", errorMessage);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The inherited parsing runs first, so its entries exist before the automation macros are
     * added. Any exception is printed, and null is returned in every case.
     */
    @Override
    public String parseMacro(AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames)
    {
        try
        {
            super.parseMacro(rb, loginId, customLdapNames);
            getRequestDetails(loginId);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public Long getReqId()
    {
        return this.requestId;
    }

    @Override
    public Long getRequestId()
    {
        return this.requestId;
    }
	
    public Long getAutoRaisedId()
    {
        return this.autoRaisedId;
    }
	/**
	 * Null unless init received a reqTaskId key.
	 */
	public Long getReqTaskId()
    {
        return this.reqTaskId;
    }
	
    public Long getAutomationId()
    {
        return this.automationId;
    }
}

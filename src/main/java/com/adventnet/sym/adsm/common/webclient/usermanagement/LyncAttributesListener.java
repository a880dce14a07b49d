/*
 * Modifies telephony settings and assigned policies for user accounts that carry a SIP-enabled
 * flag, and audits each change. getSearchQuery builds the LDAP filter that selects such users. For
 * each selected user, modifyUser checks permissions per attribute and turns the layout's
 * selections into three lists: telephony parameter/value pairs, policy-grant entries and audit
 * rows. The helpers setTelephonePolicy, setLineURI, setLineServerURI and setPolicy add to those
 * lists, which modifyUser then sends to ADHandlerForMgmt against the user's pool host. modifyUser
 * returns a localized status message, which is also written to the audit trail.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The constructor's arrays define which layout keys this listener handles, and modifyUser repeats
 * the same nine keys in the same order.
 */
public class LyncAttributesListener extends ModifyUserListener
{

    /**
     * Maps a layout key to the resource-bundle key for its display name, used in audit rows and in
     * the "not authorized" list. dial_plan and voice_policy are not layout keys; they are the
     * attribute names setPolicy receives in the enterprise-voice case.
     */
    Hashtable policyDisplayValues=new Hashtable();
    public LyncAttributesListener()
    {
    	reportId = new Integer(1035);
        policyDisplayValues.put("lyncConferencePolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.conferencing_policy");
        policyDisplayValues.put("lyncClientVersionPolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.client_version_policy");
        policyDisplayValues.put("lyncPinPolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.pin_policy");
        policyDisplayValues.put("lyncExternalAccessPolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.external_access_policy");
        policyDisplayValues.put("lyncArchivingPolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.archiving_policy");
        policyDisplayValues.put("lyncLocationPolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.location_policy");
        policyDisplayValues.put("lyncClientPolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.client_policy");
        policyDisplayValues.put("lyncMobilityPolicy", "admp.mgmt.user_mgmt.modify_lync_policy.text.mobility_policy");
        policyDisplayValues.put("dial_plan", "admp.mgmt.user_mgmt.modify_lync_policy.text.dial_plan_policy");
        policyDisplayValues.put("voice_policy", "admp.mgmt.user_mgmt.modify_lync_policy.text.voice_policy");
        policyDisplayValues.put("lyncTelephonyType", "admp.mgmt.user_mgmt.modify_lync_policy.text.telephone_policy");
        // actions and actionIds are parallel arrays, so lyncTelephonyType pairs with 5331L and
        // lyncMobilityPolicy with 5339L. Adding or reordering a key means changing both arrays,
        // and the matching list in modifyUser, in the same way.
        this.actions = new String[]{
            "lyncTelephonyType",
            "lyncConferencePolicy",
            "lyncClientVersionPolicy",
            "lyncPinPolicy",
            "lyncExternalAccessPolicy",
            "lyncArchivingPolicy",
            "lyncLocationPolicy",
            "lyncClientPolicy",
            "lyncMobilityPolicy",
            };
        this.actionIds = new long[]{
                5331L,
                5332L,
                5333L,
                5334L,
                5335L,
                5336L,
                5337L,
                5338L,
                5339L
        };
        this.isLayoutBulkMgmt=true;
    }
    /**
     * Returns an AND filter that matches person/user objects, leaves out the excluded
     * sAMAccountType, and requires msRTCSIP-UserEnabled to be TRUE or FALSE, which means the
     * attribute must be present with either value.
     */
    @Override
    public String getSearchQuery(String searchString,ReportBean bean)
    {
        StringBuffer str = new StringBuffer();

        str.append("(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))");
        str.append("(|(msRTCSIP-UserEnabled=TRUE)(msRTCSIP-UserEnabled=FALSE))");

        /* Build the search string */
        if (searchString != null && !searchString.equals(""))
        {
            // Extra clauses from the search string are appended inside the open AND, so they
            // narrow the match rather than widen it.
            getSearchString(searchString,str);
        }
        // Must come after getSearchString. With an empty search string the filter ends
        // "...(msRTCSIP-UserEnabled=FALSE)))".
        str.append(")"); //Closing brace of the AND filter
        logger.log(Level.INFO, "searchString in Lync Users : "+str);
        return str.toString();
    }

    /**
     * Reads user values from result by numeric id through getValue, and the operator's choices
     * from layoutProps. An exception outside the inner try is only printed, and the message built
     * so far is returned, possibly empty and without an audit entry.
     */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
    {
        // Each key is handled only if layoutProps contains it, so a key absent from the layout is
        // neither changed nor audited.
        String[] lyncAttributes = {
                    "lyncTelephonyType",
                    "lyncConferencePolicy",
                    "lyncClientVersionPolicy",
                    "lyncPinPolicy",
                    "lyncExternalAccessPolicy",
                    "lyncArchivingPolicy",
                    "lyncLocationPolicy",
                    "lyncClientPolicy",
                    "lyncMobilityPolicy"
        };
        // policyType gathers the policy-grant entries and auditList gathers the audit rows; both
        // are filled only by the helper methods. authErrorMsg collects the display names of denied
        // attributes.
        ArrayList policyType = new ArrayList();
        ArrayList auditList = new ArrayList();
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try
        {
            // A domain-level check on action 5319L comes first. On denial the method returns at
            // once, and nothing is audited.
            if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[] { 5319L } ))
            {
                message=new StringBuffer(rb.getString("client.DomainAction.access_is_denied"));
                return message.toString();
            }
            ModifyUserListener listener = (ModifyUserListener) bean.getListener();
            String lcsVersion = getValue(result, 1144);
            String dn = getValue(result, 1004);
            BeanMap props = (BeanMap) bean.get("props");
            com.adventnet.persistence.Row r;
            DataObject dataObject;
            // The user's pool DN, read as id 1183, is matched against SERVER_DISTINGUISHED_NAME.
            // If no server row is found, no change is attempted and the non-enabled-user message
            // is used.
            String pool = getValue(result, 1183);
            Criteria crit = new Criteria(Column.getColumn("ADSMLCSServers", "SERVER_DISTINGUISHED_NAME"), pool, 0);
            dataObject =  CommonUtil.getPersistence().get("ADSMLCSServers", crit);
            if(!dataObject.isEmpty())
            {
                r = dataObject.getRow("ADSMLCSServers");
                // This DNS host name is the target passed to every remote call below.
                String poolName = (String) r.get("DNS_HOST_NAME");
                ArrayList telephoneList = new ArrayList();
                // Each entry is a Properties object carrying POLICY_TYPE and SET_CMDLET; setPolicy
                // picks entries from it by type.
                ArrayList policyInfo = LyncServerHandler.getLyncPolicyInfoList();
                for (int i = 0; i < lyncAttributes.length; i++)
                {
                    if(layoutProps.get(lyncAttributes[i]) == null)
                    {
                        continue;
                    }
                    long actionId = getId(lyncAttributes[i]);
                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                    // Each attribute needs both its own action permission and a user DN inside the
                    // delegated OUs and outside the excluded ones. A denied attribute is skipped,
                    // and its name is added to the comma-separated list, so two denials give "A,
                    // B".
                    if(!ClientUtil.checkAuthorization(domainVsIds,domainName,actionId) || !HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))
                    {
                        if( ! authErrorMsg.toString().isEmpty()) authErrorMsg.append( ", ");
                        authErrorMsg.append( rb.getString((String)policyDisplayValues.get(lyncAttributes[i])) );
                        continue;
                    }
                    if(lyncAttributes[i].equals("lyncTelephonyType"))
                    {
                        String telephoneType = (String)layoutProps.get("lyncTelephonyType");
                        String lineURI          = "";
                        // Line URIs are expanded through FormatClientUtil against this user's
                        // attribute table. A key missing from the layout leaves the value as an
                        // empty string, and setLineURI still sends and audits that empty value.
                        if(layoutProps.get("lyncLineUri") != null)
                        {
                            lineURI = FormatClientUtil.getFormatValue((String)layoutProps.get("lyncLineUri"), result, domainName, "");
                        }
                        String lineServerURI    = "";
                        if(layoutProps.get("lyncLineServerUri") != null)
                        {
                            lineServerURI = FormatClientUtil.getFormatValue((String)layoutProps.get("lyncLineServerUri"), result, domainName, "");
                        }
                        
                        // Only the three flags from setTelephonePolicy are sent, with
                        // AudioVideoDisabled true; no line URI is added.
                        if(telephoneType.equalsIgnoreCase("AudioVideoDisabled"))
                        {
                            setTelephonePolicy(telephoneType, telephoneList);
                        }
                        else if(telephoneType.equalsIgnoreCase("RemoteCallControlTelephonyEnabled"))
                        {
                            // Enables remote call control and sends both the line URI and the line
                            // server URI.
                            setTelephonePolicy(telephoneType, telephoneList);
                            setLineURI(telephoneList, auditList, lineURI);
                            setLineServerURI(telephoneList, auditList, lineServerURI);
                        }
                        else if(telephoneType.equalsIgnoreCase("RemoteCallControlOnly"))
                        {
                            // RemoteCallControlOnly is not one of setTelephonePolicy's three
                            // names, so the flags are built by hand. Remote call control is true,
                            // enterprise voice false and audio/video disabled true, then both URIs
                            // are added.
                            Properties remoteCallProp   = new Properties();
                            Properties audioVideoProp   = new Properties();
                            Properties enterpriseProp   = new Properties();

                            remoteCallProp.put("PARAMETER", "RemoteCallControlTelephonyEnabled");
                            remoteCallProp.put("VALUE", "$true");
                            telephoneList.add(remoteCallProp);

                            audioVideoProp.put("PARAMETER", "AudioVideoDisabled");
                            audioVideoProp.put("VALUE", "$true");
                            enterpriseProp.put("PARAMETER", "EnterpriseVoiceEnabled");
                            enterpriseProp.put("VALUE", "$false");
                            telephoneList.add(enterpriseProp);
                            telephoneList.add(audioVideoProp);
                            setLineURI(telephoneList, auditList, lineURI);
                            setLineServerURI(telephoneList, auditList, lineServerURI);
                        }
                        else if(telephoneType.equalsIgnoreCase("EnterpriseVoiceEnabled"))
                        {
                            // Enterprise voice also grants a dial plan and a voice policy, each
                            // read from its own layout entry. When an entry is missing, the name
                            // stays empty and setPolicy audits it as the localized automatic text.
                            // These grants are added only if policyInfo has rows whose types match
                            // "dial_plan" and "voice_policy".
                            String dialPlanPolicyName = ""; String voicePolicyName = "";
                            if(layoutProps.get("lyncDialPlanPolicy") != null)
                            {
                                Properties dialInPolicyDetails = (Properties)layoutProps.get("lyncDialPlanPolicy");
                                dialPlanPolicyName = (String) dialInPolicyDetails.get("policyName");
                            }

                            if(layoutProps.get("lyncVoicePolicy") != null)
                            {
                                Properties voicePolicyDetails = (Properties)layoutProps.get("lyncVoicePolicy");
                                voicePolicyName = (String) voicePolicyDetails.get("policyName");
                            }

                            setTelephonePolicy(telephoneType, telephoneList);
                            setLineURI(telephoneList, auditList, lineURI);
                            setPolicy("dial_plan", dialPlanPolicyName, policyType, auditList, policyInfo, "dial_plan");
                            setPolicy("voice_policy", voicePolicyName, policyType,auditList, policyInfo, "voice_policy");
                        }
                        else
                        {
                            // Any other type goes through setTelephonePolicy, which matches names
                            // ignoring case. An unmatched type therefore sets all three flags to
                            // $false and still adds the line URI.
                            setTelephonePolicy(telephoneType, telephoneList);
                            setLineURI(telephoneList, auditList, lineURI);
                        }

                        // Records the raw telephony type string selected in the layout, once per
                        // user.
                        Properties auditTelephonyType = new Properties();
                        auditTelephonyType.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.text.telephone_policy"));
                        auditTelephonyType.put("ATTRIB_VALUE", telephoneType);
                        auditList.add(auditTelephonyType);
                    }
                    else
                    {
                        // Non-telephony layout values are Properties objects: policyType selects
                        // the policyInfo row (and so the cmdlet), and policyName is the policy to
                        // grant.
                        Properties policyDetails = (Properties)layoutProps.get(lyncAttributes[i]);
                        String policyName = (String)policyDetails.get("policyName");
                        String policySelected = (String)policyDetails.get("policyType");
                        setPolicy(policySelected, policyName, policyType, auditList, policyInfo, lyncAttributes[i]);
                    }

                    logger.log(Level.INFO, "telephoneList:"+telephoneList+"\npolicyType:"+policyType);
                }
                try{
                    String samAccountName = getValue(result, 1005);
                    String error = "";
                    ArrayList list = new ArrayList();
                    // Remote changes run only when the account name (id 1005) is present and the
                    // pool host passes isLyncServer; otherwise the user gets the legacy-user
                    // message.
                    if(samAccountName !=null && LyncServerHandler.isLyncServer(poolName))
                    {
                        String nativeDCFQDN = null;
                        // The domain controller is chosen from the user's container, the parent DN
                        // of the user's DN.
                        nativeDCFQDN = getOUBasedDcFqdn(StrUtil.getContainerDNFromDN(dn), loginId, domainName);
                        if(telephoneList.size() > 0)
                        {
                            // error stays empty when no telephony option was collected. A
                            // non-empty return is used as a resource key.
                            error = ADHandlerForMgmt.enableTelephonyOptions(samAccountName, telephoneList, domainName, loginId, poolName, nativeDCFQDN);
                        }
                        if(!error.equals(""))
                        {
                            message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_set_telephony_policy")+" - ");
                            message.append(rb.getString(error));
                        }

                        if( ! policyType.isEmpty())
                        {
                            boolean errorOccured = false;
                            // Returns one Properties object per grant, each with IsSuccess. "true"
                            // in any case means success; any other value is taken as a resource
                            // key for the failure text.
                            list = ADHandlerForMgmt.grantPolicyforUser(policyType, samAccountName, domainName, loginId, poolName, nativeDCFQDN );
                            // A set, so that repeated failures with the same text are reported
                            // once. Its iteration order is not fixed, and the messages are joined
                            // without a separator.
                            HashSet<String> messageList=new HashSet<String>();
                            for( int i = 0; i < list.size() ; i++ )
                            {
                                String IsSuccess;
                                Properties p1= (Properties)list.get(i);
                                IsSuccess = (String)p1.get("IsSuccess");
                                if(! IsSuccess.equalsIgnoreCase("true"))
                                {
                                    errorOccured=true;
                                    messageList.add( rb.getString(IsSuccess));
                                }
                            }
                            // Success text is added even when the telephony step above appended an
                            // error, so both can appear together.
                            if( ! errorOccured)
                                message.append( rb.getString("admp.mgmt.common.text.successfully_modified") );
                            else
                            {
                                message.append(rb.getString("admp.mgmt.user_mgmt.enab_dis_lync_users.statmsg.error_setting_policy")+" - ");
                                for(Iterator<String> it=messageList.iterator(); it.hasNext();)
                                    message.append(it.next());
                            }
                        }
                        // Caps the text at 950 characters plus "...": a 1200-character message
                        // becomes 953 characters.
                        if(message.length() > 950)
                        {
                            message.setLength(950);
                            message.append("...");
                        }
                    }                    
                    else {
                        message.append(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.cannot_modify_legay_user"));
                    }
                }
                catch (LocalizedException le) {
                    // Replaces the whole message, dropping any telephony or policy text already
                    // built. The localized exception message is used here, and the plain one
                    // below.
                    message=new StringBuffer(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user") + le.getMessage(rb));
                }
                catch (Exception e)
                {
                    message=new StringBuffer(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_user") + e.getMessage());
                }
                // Covers runs that produced no text, for example a successful telephony change
                // with no policies selected.
                if( message.length() == 0)
                { message.append(rb.getString("admp.mgmt.common.text.successfully_modified")); }
            }
            else
            {
                message=new StringBuffer(rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.statmsg.unable_to_modify_the_non_lync_user")); 
            }
            // The denial list is appended after whichever outcome message was set, including the
            // no-server-row case.
            if( ! authErrorMsg.toString().isEmpty())
                message.append( MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()) );
				String taskAction = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.attribModify_lync_user");
                // The audit runs on both the server-found and not-found paths. It records the
                // collected auditList, two empty lists and the final message.
                TechAuditAPI.getInstance().auditUserModification(loginId, taskAction, getValue(result, 1010), domainName, auditList, new ArrayList(), new ArrayList(), message.toString(), (Long)audit_info.get("object_id"), auditDataObj, rb);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return message.toString();
    }
    /**
     * Adds the LineURI parameter to the telephony list and a matching audit row, using the same
     * value in both.
     */
    public void setLineURI(ArrayList telephoneList, ArrayList auditList, String lineURI)
    {
        Properties lineURIProp = new Properties();

        lineURIProp.put("PARAMETER", "LineURI");
        lineURIProp.put("VALUE", lineURI);
        telephoneList.add(lineURIProp);

        Properties auditLineURI = new Properties();
        auditLineURI.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.text.line_uri"));
        auditLineURI.put("ATTRIB_VALUE", lineURI);
        auditList.add(auditLineURI);
    }

    /**
     * Same pairing as setLineURI, but for the LineServerURI parameter and its audit label.
     */
    public void setLineServerURI(ArrayList telephoneList, ArrayList auditList, String lineServerURI)
    {
        Properties lineServerURIProp = new Properties();
        Properties auditLineServerURI = new Properties();
        lineServerURIProp.put("PARAMETER", "LineServerURI");
        lineServerURIProp.put("VALUE", lineServerURI);
        telephoneList.add(lineServerURIProp);
        auditLineServerURI.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.text.line_server_uri"));
        auditLineServerURI.put("ATTRIB_VALUE", lineServerURI);
        auditList.add(auditLineServerURI);
    }

    /**
     * Always adds exactly three entries. Only the name equal to selectedType, ignoring case, gets
     * "$true": "EnterpriseVoiceEnabled" gives EnterpriseVoiceEnabled=$true,
     * RemoteCallControlTelephonyEnabled=$false, AudioVideoDisabled=$false.
     */
    public void setTelephonePolicy(String selectedType, ArrayList telephoneList)
    {
       String[] telePolicies = {
            "EnterpriseVoiceEnabled",
            "RemoteCallControlTelephonyEnabled",
            "AudioVideoDisabled"
        };

        for(int i=0;i<telePolicies.length;i++)
        {
            String telePolicy=telePolicies[i];
            Properties telephonyProp = new Properties();
            telephonyProp.put("PARAMETER", telePolicy);
            if(telePolicy.equalsIgnoreCase(selectedType))
            {
                telephonyProp.put("VALUE", "$true");
            }
            else
                telephonyProp.put("VALUE", "$false");
            telephoneList.add(telephonyProp);
        }

    }

    /**
     * Every policyInfo row whose POLICY_TYPE equals policySelected, ignoring case, adds one grant
     * entry and one audit row, so duplicate rows produce duplicate grants. When no row matches,
     * nothing is added.
     */
    public void setPolicy(String policySelected, String policyName, ArrayList policyType, ArrayList auditList, ArrayList policyInfo,String lyncAttributeName)
    {
        for(int i=0;i<policyInfo.size();i++)
        {
            Properties p=(Properties)policyInfo.get(i);
            String policy = (String)p.get("POLICY_TYPE");
            if(policy.equalsIgnoreCase(policySelected))
            {
                Properties policyProp = new Properties();
                String cmdlet = (String)p.get("SET_CMDLET");
                policyProp.put("POLICY_TYPE", policySelected);
                policyProp.put("SET_CMDLET", cmdlet);
                policyProp.put("POLICY_NAME", policyName);
                // The grant entry keeps the raw name. The rewrites below change only the audited
                // value, because policyProp already holds the original.
                policyType.add(policyProp);

                if(policyName.equals(""))
                {
                    policyName = rb.getString("admp.mgmt.user_mgmt.modify_lync_policy.text.automatic");
                }
                Properties auditPolicyProp = new Properties();
                String auditDisplayName=(String)policyDisplayValues.get(lyncAttributeName);
                // Uses the localized label when lyncAttributeName is in policyDisplayValues, and
                // falls back to the policy type string otherwise.
                auditPolicyProp.put("ATTRIB_LDAP_NAME", auditDisplayName!=null?rb.getString(auditDisplayName):policySelected);
                // Strips a "tag:" prefix in any case for display: "Tag:Sales" is audited as
                // "Sales".
                if(policyName.toLowerCase().startsWith("tag:"))
                		policyName = policyName.substring(4);
                auditPolicyProp.put("ATTRIB_VALUE",policyName);
                auditList.add(auditPolicyProp);
            }
        }
    }
    
	/**
	 * Sets the inherited dcFqdn to the domain controller DomainUtil returns for this domain and
	 * login.
	 */
	@Override
	public void setValidDC(String domainName, Long loginId)
	{
		dcFqdn=DomainUtil.getValidDC(domainName, loginId);
	}
}

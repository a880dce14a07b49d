/*
 * Applies one CSV row to an existing directory contact and reports the outcome as a status row
 * plus an audit record. CSVContactListener supplies the contact-specific parts to the
 * CSVUserListener import flow: the ContactUserHandler attribute handler, UI text and a
 * contact-only sync. modifyObject builds an LDAP filter from the row, sorts the row into plain,
 * custom and remove-type changes, and looks the contact up in the directory when needed. It then
 * applies changes per authorized OU, followed by cross-domain group changes, prevent-deletion,
 * rename and move. Every step writes into one shared result Properties, and the final outcome is
 * also copied into the caller's audit_info table.
 */
package com.adventnet.sym.adsm.common.webclient.csv;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserErrorHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Reuses the CSV user-import flow from CSVUserListener and overrides only what differs for
 * contacts: the attribute handler, the UI messages, the sync after import and the per-row modify
 * step.
 */
public class CSVContactListener extends CSVUserListener
{
    /**
     * Passes every argument unchanged to CSVUserListener; this class adds no state of its own.
     */
    public CSVContactListener(Long loginId,Long selectedValues[],Hashtable domainVsIds, final ArrayList toBeRemovedGroups)
    {
         super(loginId,selectedValues,domainVsIds,toBeRemovedGroups);
    }

    /**
     * Returns the shared ContactUserHandler instance; modifyObject also calls this to map custom
     * attribute names to their canonical LDAP names and relational types.
     */
    @Override
    public AddUserHandler returnHandler()
    {
        AddUserHandler handler = ContactUserHandler.getInstance();
        return handler;
    }

    /**
     * Builds a two-row table: row 0 holds lookup keys and row 1 the matching text at the same
     * index, so both arrays must keep the same length and order. The query.string entry is an LDAP
     * filter that selects contacts, the same prefix modifyObject starts its per-row search with.
     */
    @Override
    protected String[][] getMessages()
    {
      String mess[][] = null;
      String[] messageKeys = {"heading","query.string","message.body","message.match.criteria","message.error_occured","error.no.object","link.sample"};
      String[] messages = {rb.getString("client.csv.CSVContactListener.modify_contacts_using_CSV"),"(&(objectClass=contact)(objectCategory=contact))",rb.getString("client.csv.CSVContactListener.you_can_modify_contacts_by_importing_data_from_csv_files"),rb.getString("client.csv.CSVContactListener.match_criteria_for_contacts_in_AD"),rb.getString("client.csv.CSVContactListener.show_the_error_occured_contacts_only"),rb.getString("client.csv.CSVContactListener.please_select_the_contact"),"/help/csv-import-management/active-directory-modify-contacts-csv.html"};
      mess= new String[][]{messageKeys,messages};
      return mess;
    }

    /**
     * Refreshes only the CONTACT object type for the current domain and login, rather than every
     * object type.
     */
    @Override
      protected void performADSync()
    {
        DomainHandler.updateDomainDatas(domainName,loginId, new String[]{"CONTACT"},false);
    }

    /**
     * Processes one CSV row: hashtable carries USER_INDEX, the row number echoed back in the
     * result, and USER_VALUES, one Hashtable per attribute. customAttributesList is keyed by that
     * same row index. When isLicenseExceeded is true no directory change is made and a WARNING row
     * is added instead. audit_info is read for audit_id and filled with object_id, objectName,
     * manager, error_msg, OUName and send_notification.
     */
    @Override
    protected void modifyObject(String defaultNamingContext,Hashtable hashtable,Hashtable customAttributesList, final boolean isLicenseExceeded,Hashtable audit_info, DataObject auditDataObj, Long requestMode) throws Exception
    {
      Long userIndex =  (Long)hashtable.get("USER_INDEX");
      ArrayList<Hashtable> valuesList = (ArrayList)hashtable.get("USER_VALUES");
      final ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
      final ArrayList<Hashtable> customList = new ArrayList<Hashtable>();
      final ArrayList<Hashtable> modifyList = new ArrayList<Hashtable>();
      final ArrayList<Hashtable> tsList = new ArrayList<Hashtable>();
      final ArrayList<Hashtable> winNTAttributeList = new ArrayList<Hashtable>();
      ArrayList<String> groupList = new ArrayList<String>();
      final Properties props = new Properties();
      final Properties removeProps = new Properties();
      String searchString = "(&(objectClass=contact)(objectCategory=contact)";

      for(int i=0; i<valuesList.size(); i++)
      {
          Hashtable prop = valuesList.get(i);
         // With selected attributes, each selected single-valued attribute present in the row
         // becomes its own match term, so the contact must match all of them; without a selection
         // only the configured key attribute is used.
         if(validSelectedValues != null)
          {
              for( int k = 0; k < validSelectedValues.length; k++)
              {
                  String attributeName = (String)prop.get("ATTRIB_LDAP_NAME");
                  String index = validSelectedValues[k];
                  if(attributeName.equals(index)){
                   if(attributeName.equals(index)){//to modify only selected attributes in GUI
                      Object attributeObjVal = prop.get("ATTRIB_VALUE");
                      int relationalType = ((Integer)prop.get("RELATIONAL_TYPE")).intValue();
                      String attributeValue = "";    
                      // Relational type 1 marks a multi-valued attribute (the same test decides
                      // isMultiValue below); such attributes are left out of the filter, so only
                      // single values take part in matching.
                      if(relationalType != 1){
                          attributeValue = (String)attributeObjVal; 
                          Long dataType = (Long)prop.get("DATA_HANDLER_TYPE");
                          if ( dataType.longValue() == 6 ) { // If AKA
                              attributeValue = attributeValue.toUpperCase();
                          }
                          // objectGUID values go through convertGuidToHexDecimal instead of
                          // escaping; every other value passes through
                          // CommonUtil.escapeSpecialCharacters before it is placed between
                          // parentheses in the filter.
                          if(attributeName.equalsIgnoreCase("objectGUID"))
                          {
                              attributeValue=convertGuidToHexDecimal(attributeValue);
                          }
                          else
                          {
                              attributeValue=CommonUtil.escapeSpecialCharacters(attributeValue);
                          }
                          searchString = searchString + "("+attributeName+"="+attributeValue+")";
                      }
                   } 
                  }  
              }
          }
          else{
        String keyFilterValue = keyLdapValue;
        // Same conversion rule as above, applied to the configured key attribute and its value.
        if(keyFilterValue != null)
        {
            if("objectGUID".equalsIgnoreCase(keyLdapName))
            {
                keyFilterValue = convertGuidToHexDecimal(keyFilterValue);
            }
            else
            {
                keyFilterValue = CommonUtil.escapeSpecialCharacters(keyFilterValue);
            }
        }
        searchString = searchString + "("+keyLdapName+"="+keyFilterValue+")";
       }
       }
       // Closes the (& opened in the initial filter string.
       searchString = searchString + ")";
       mgmtLog.log(Level.INFO,"SearchString in the Contact Updation : " + searchString);
       // objectOUName holds the OU requested by the move column; it stays empty otherwise and is
       // derived from the DN at the end of the method.
       String objectName = "";
       String objectOUName="";
       // Name and DN come from the row first; either may be empty and is overwritten by the
       // directory lookup below when one runs.
       objectName = getObjectName(valuesList);
        String name = "";
        String distinguishedName = getObjectDN(valuesList);
        // Custom attribute values for this row, keyed by attribute name with an ArrayList of
        // values each; null when the row has none, in which case customList stays empty.
        final Hashtable nameVsValues = (Hashtable) customAttributesList.get(userIndex);
       mgmtLog.log(Level.INFO,"Bulk Contact modification Custom Attributes : "+customAttributesList);
        if(nameVsValues != null)
        {
            Enumeration e = nameVsValues.keys();
            while(e.hasMoreElements())
            {
                String attributeName = (String)e.nextElement();
                final ArrayList values = (ArrayList) nameVsValues.get(attributeName);
                  // The two remove-type columns go to removeProps instead of customList, split
                  // into separate values. A first removeMemberOf value of true later means remove
                  // the contact from every group.
                  if(attributeName.equalsIgnoreCase("removeMemberOf"))
                {
                    removeProps.put("removeMemberOf",splitMultiValues(values));
                    continue;
                }
               else if (attributeName.equalsIgnoreCase("removeProxyAddresses"))
                {
                    removeProps.put("removeProxyAddresses",splitMultiValues(values));
                    continue;
                }
                // Reduces to: keep the attribute when isClearEmptyValue is on, or when the value
                // list is null or non-empty; only an empty list with clearing off is skipped.
                if(isClearEmptyValue || (!isClearEmptyValue && (values == null || (values != null && values.size() != 0 )))) //To Avoid entering empty value in DB
                {

                    Hashtable customTable = new Hashtable();
                    customTable.put("DATA_HANDLER_TYPE",new Long(3));
                    customTable.put("ATTRIB_VALUE_COUNT",new Long(1));

                    boolean isMultiValue=false;
                    // Resolves the CSV column to the handler's canonical LDAP name and learns
                    // whether it is multi-valued; an unknown name keeps the column name and counts
                    // as single-valued.
                    Hashtable attribDetails = returnHandler()
                            .getAttributeDetailsFromMap("ATTRIB_LDAP_NAME",
                            attributeName);
                    if(attribDetails != null){
                        if(attribDetails.get("ATTRIB_LDAP_NAME")!=null){
                            attributeName =  (String)attribDetails.get("ATTRIB_LDAP_NAME");
                        }
                        if(attribDetails.get("RELATIONAL_TYPE")!=null){
                            int relationalType = ((Integer) attribDetails.get("RELATIONAL_TYPE")).intValue();
                            isMultiValue = (relationalType == 1);
                        }
                    }

                     customTable.put("ATTRIB_LDAP_NAME",attributeName);
                    // Control code 3 is used only when append mode is on and the attribute is
                    // multi-valued; every other case uses 2, except the empty-value case below,
                    // which switches to 1.
                    if(isAppendMultiValue && isMultiValue ){
                        customTable.put("DW_CONTROL_CODE",new Long(3));
                    }else{
                        customTable.put("DW_CONTROL_CODE",new Long(2));
                    }
                    // Two or more values become a trimmed string list with its real count; exactly
                    // one value is stored as-is without trimming; null or empty stores an empty
                    // string. For example, values [" a", "b "] give ATTRIB_VALUE [a, b] and
                    // ATTRIB_VALUE_COUNT 2.
                    if(values != null && values.size() >1){
                        ArrayList<String> list = new ArrayList<String>();
                        for (Object string : values) {
                            list.add(string.toString().trim());
                        }
                        customTable.put("ATTRIB_VALUE",list);
                        customTable.put("ATTRIB_VALUE_COUNT",new Long(list.size()));
                    }else if(values != null && values.size() == 1){
                        customTable.put("ATTRIB_VALUE",values.get(0));
                    } else{
                        customTable.put("ATTRIB_VALUE","");
                        customTable.put("DW_CONTROL_CODE",new Long(1));
                    }
                   customList.add(customTable);
                }
            }
        }
       boolean isRemoveAllGroups=false;
       ArrayList userAttributeList = new ArrayList();
       // ouDN is inherited state; it is cleared for each row so the previous row's value is not
       // reused, and set again only when the lookup below finds the contact.
       ouDN = null;
        // Boolean.parseBoolean yields false for a missing or non-true parameter, so OU-based
        // delegation is off unless the setting is exactly true, ignoring case.
        Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        boolean adCallNeeded=false;
       
       // A lookup is needed when the row gives no DN or when remove options need the contact's
       // current values; OU-based delegation forces it too, so the DN and container come from the
       // directory.
       if(distinguishedName.equals("") || removeProps.containsKey("removeMemberOf") || removeProps.containsKey("removeProxyAddresses")){
        adCallNeeded=true;
       }
       if(adCallNeeded || isOUDelegation)
       {
            userAttributeList.add("distinguishedName");
            userAttributeList.add("name");
            if(removeProps.containsKey("removeProxyAddresses")){
                userAttributeList.add("proxyAddresses");
            }
            if(removeProps.containsKey("removeMemberOf")){
                // Only the first removeMemberOf value is checked: true means clear all groups,
                // which requires reading the current memberOf; otherwise the list holds specific
                // group DNs.
                String value = (String) ((ArrayList)removeProps.get("removeMemberOf")).get(0); //for removeGroups
                if(value.equalsIgnoreCase("true")) {
                    isRemoveAllGroups=true;
                    userAttributeList.add("memberOf");
                }          
            }
            Properties domainDetails=ADHandler.getDomainDetails(domainName, loginId);
            Long actionId = null;
            // Request mode 1 passes the automation action id to the lookup; any other mode passes
            // null.
            if(requestMode.longValue() == 1L){
                actionId = AutomationConstants.MGMT_AUTOMATION_ACTION_ID;
            }
            userAttributeList=getObjectProps(domainDetails,defaultNamingContext,userAttributeList,searchString,actionId);

            // Only the first match is used. If nothing is found the DN stays as given, and the
            // check inside the later try marks the row SEVERE as not found or access denied.
            if(userAttributeList !=null && userAttributeList.size()>0){
                Properties dnProp =(Properties) userAttributeList.get(0);
                distinguishedName = StrUtil.getString(dnProp,"distinguishedName");
                ouDN = StrUtil.getContainerDNFromDN(distinguishedName);
                objectName = StrUtil.getString(dnProp,"name");
                if(removeProps.containsKey("removeProxyAddresses")){
                    checkAndRemovePrimaryProxyAddr(removeProps, dnProp);
                 }
            }
        }
        else if(objectName.equals("")) {
          objectName = StrUtil.getNameFromDN(distinguishedName);
      }
        Exception unAuthorizedException = null;
        // An authorization failure is held here rather than thrown, so the audit object below can
        // still be created; it is rethrown inside the later try, whose catch turns it into a
        // SEVERE row. In the license-exceeded branch it is never rethrown.
        try {
            removeUnAuthorizedProps(valuesList);
        } catch (Exception ue) {
            unAuthorizedException = ue;
        }
        removeCustomAttribsFromProps(customList, valuesList);
        // Runs after custom attributes are taken out of the row and fills propList, modifyList,
        // tsList, winNTAttributeList, groupList and props for a Contact modify.
        getProperties("modify",valuesList,propList,modifyList,tsList,winNTAttributeList,groupList,props,"Contact");
      // Values extracted by getProperties override the DN and supply the remove-all-groups flag,
      // the new full name and the manager used below.
      if(props.get("distinguishedName")!=null)
            distinguishedName = props.getProperty("distinguishedName");
      boolean removeMemberOf = false;
      if(props.get("removeMemberOf")!=null && props.getProperty("removeMemberOf").equals("true"))
            removeMemberOf = true;
      String userName = "";
      if(props.get("userName")!=null)
         userName = props.getProperty("userName");
      String manager = "";
      if(props.get("manager")!=null)
         manager = props.getProperty("manager");
      Hashtable logProps = new Hashtable();
      logProps.put("domainName",domainName);
      logProps.put("userName",userName);
      logProps.put("propList",propList);
      logProps.put("modifyList",modifyList);
      logProps.put("winNTAttributeList",winNTAttributeList);
      logProps.put("groupList",groupList);
      Properties props1 = new Properties();
        props1.put("distinguishedName",distinguishedName);
        // The GUID is looked up by the current DN and registered with the object name for this
        // row's audit; the returned object_id links the later audit and delayed-task records to
        // the contact.
        String objectGuid = ContactUserHandler.getContactGUID(props1,domainName,true);
        Long object_id = HDTAuditUtil.fillAuditObjDetails((Long)audit_info.get("audit_id"),  objectName, objectGuid, domainName, auditDataObj, objType);
        audit_info.put("object_id",object_id);
        audit_info.put("objectName",objectName);
      if(props.get("manager") !=null)
         audit_info.put("manager",manager);
      if(removeMemberOf){ // to handle remove existing groups functionality
          removeProps.put("isClearIfEmpty",removeMemberOf);
      }
      Properties prop = new Properties() ; 
      // Set only when a change went through; it is returned in audit_info as send_notification.
      boolean isSendNotification = false; 
      if(!isLicenseExceeded)
      {
     try
     {
        // The deferred authorization error from the row values is raised first; custom attributes
        // and remove options are then filtered before anything is sent.
        if (unAuthorizedException != null) {
            throw unAuthorizedException;
        }
        removeUnAuthorizedProps(customList);
        checkRemovePropsSelected(removeProps);
       //if all the props are empty except removeProxyAddress or removeMemberOf and also one of them is selected then this if-block is added
       if( propList.size() == 0 && groupList.size() == 0 && customList.size() == 0 && !removeMemberOf && removeProps != null && !removeProps.isEmpty() ){
         removeProps.put("HasRemoveProps",true);
       }
       
       // Starts as SUCCESS; only this block and the modify calls below can make it SEVERE, and
       // once SEVERE every later step gated on it in this branch is skipped.
       String CREATION_STATUS = "SUCCESS";
       if((adCallNeeded || isOUDelegation)){    
           if(userAttributeList !=null && userAttributeList.size()>0){ 
              Properties dnProp =(Properties) userAttributeList.get(0);
              Long actionId = 5138L;
              if(removeProps.containsKey("removeMemberOf") && isRemoveAllGroups){

                removeUnAuthorizedGroups(removeProps,dnProp,loginId,domainName,actionId);
              }
              distinguishedName = StrUtil.getString(dnProp,"distinguishedName");
              name = StrUtil.getString(dnProp,"name");
          }
          else
          {
            // The lookup ran but found nothing, so the row fails as not found or access denied and
            // no modify is attempted.
            prop.setProperty("CREATION_STATUS","SEVERE");
            prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
            prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
            prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
            CREATION_STATUS = prop.getProperty("CREATION_STATUS");
          }
       }
       processRemoveProps(removeProps);

         // Returns true when some changes were deferred as delayed tasks; that alone is enough to
         // enter the modify block below even with nothing else to change.
         boolean hasDelayedTask = processDelayedTasks(groupList,removeProps,distinguishedName,null,requestId,reportId);

        ArrayList ouList = null ;
         // With OU-based delegation the domain's entry is a map whose keys are OU names; otherwise
         // it is already a list. A null or empty result makes the search run from the domain root
         // instead.
         if(isOUDelegation)
         {
              HashMap ouMap = (HashMap)authorizedDomainOUHash.get(domainName);
              if(ouMap != null)
              {
                ouList = new ArrayList(ouMap.keySet());
              }
         } 
         else
         {
              ouList = (ArrayList)authorizedDomainOUHash.get(domainName);
         }
        

       // Needs a non-SEVERE status and at least one change: plain, group, custom, remove,
       // clear-groups or delayed.
       if(!CREATION_STATUS.equalsIgnoreCase("SEVERE") && (propList.size()>0||groupList.size()>0||customList.size()>0||removeMemberOf||removeProps.size()>0 || hasDelayedTask))//TO AVOID BASIC ATTRIBS CLEARED IF EMPTY
       {
          mgmtLog.log(Level.INFO,"propList after authorize check "+propList);
          logProps.put("customList",customList);
          NativeError error ;
           // Tries each authorized OU as the search base in order and stops at the first one whose
           // modify is not SEVERE, so the contact is changed under one OU only; if every OU fails,
           // prop keeps the last OU's error.
           if(ouList !=null && ouList.size() != 0){
            for(int i=0;i<ouList.size();i++)
            {
               String domainOUName = (String)ouList.get(i);
               error = ADHandler.searchAndModifyContact(domainName,loginId,domainOUName,searchString,StrUtil.getContainerDNFromDN(distinguishedName), propList, groupList,removeProps);
               prop = getBulkUserErrorMessage(domainName,searchString,groupList,error,userName,distinguishedName);
               CREATION_STATUS = prop.getProperty("CREATION_STATUS");
               if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
               {
                  if(!propList.isEmpty() || !groupList.isEmpty() || !removeProps.isEmpty() ){isSendNotification = true;}
                  // Custom attributes go in a second call with no groups and flag false, only
                  // after the main change succeeded. When nothing but custom attributes changed,
                  // the main call's message is dropped so the custom-attribute outcome, or the
                  // generic success text, becomes the row message.
                  if(!customList.isEmpty())
                  {
                     if(propList.isEmpty() && groupList.isEmpty() && removeProps.isEmpty())
                        prop.remove("CREATION_MESSAGE");
                     error = ADHandler.searchAndModifyContact(domainName,loginId,domainOUName,searchString,StrUtil.getContainerDNFromDN(distinguishedName), customList, new ArrayList(),false);
                     AddUserErrorHandler.setBulkUserCustomAttributesError(rb,prop,error,searchString);
                     if(prop.getProperty("CREATION_MESSAGE")== null || prop.getProperty("CREATION_MESSAGE").equalsIgnoreCase(""))
                     {
                        prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                     }
                  }
               if(!propList.isEmpty() || !groupList.isEmpty() || !customList.isEmpty() || !removeProps.isEmpty() || removeMemberOf ){
                   isSendNotification = true;
               }
               break;
              }
            }
           }
           else //If no ou mappings found
           {
               //Update in Main Domain OU ONLY.
               error = ADHandler.searchAndModifyContact(domainName,loginId,defaultNamingContext,searchString,StrUtil.getContainerDNFromDN(distinguishedName), propList, groupList,removeProps);
               // Same two-step modify as the OU loop, with the domain root as the single search
               // base.
               prop = getBulkUserErrorMessage(domainName,searchString,groupList,error,userName,distinguishedName);
               CREATION_STATUS = prop.getProperty("CREATION_STATUS");
               if(!CREATION_STATUS.equalsIgnoreCase("SEVERE"))
               {
                  if(!propList.isEmpty() || !groupList.isEmpty() || !removeProps.isEmpty()){isSendNotification = true;}
                  if(!customList.isEmpty())
                  {
                     if(propList.isEmpty() && groupList.isEmpty() && removeProps.isEmpty())
                        prop.remove("CREATION_MESSAGE");
                     error = ADHandler.searchAndModifyContact(domainName,loginId,defaultNamingContext,searchString,StrUtil.getContainerDNFromDN(distinguishedName), customList, new ArrayList(),false);
                     AddUserErrorHandler.setBulkUserCustomAttributesError(rb,prop,error,searchString);
                     if(prop.getProperty("CREATION_MESSAGE")== null || prop.getProperty("CREATION_MESSAGE").equalsIgnoreCase(""))
                     {
                        prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                     }
                  }
                  if(!propList.isEmpty() || !groupList.isEmpty() || !customList.isEmpty() || !removeProps.isEmpty() || removeMemberOf ){isSendNotification = true;}
               }
               
           }
          }
        // Cross-domain group work runs whenever the status is not SEVERE, even if the modify block
        // was skipped; an error is appended to any existing message after " , ", and success text
        // is set only when no status has been written yet.
        if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")){
           if(toBeRemovedGroups.size()>0)
           {
               String errorMessage = processCrossDomainRemoveGroups(distinguishedName);
               if(!errorMessage.equals(""))
               {
                    StringBuilder message = new StringBuilder();
                    if(prop.getProperty("CREATION_MESSAGE") != null)
                    {
                        message.append(prop.getProperty("CREATION_MESSAGE"));
                        if(message.length() > 0)
                            message.append(" , ");
                    }
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.fc_layout.error_while_removing_group"),new Object[]{errorMessage}));
                    prop.setProperty("CREATION_MESSAGE", message.toString());
                    prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                    prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
               }
                else if(!prop.containsKey("CREATION_STATUS")){
                    prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                    prop.setProperty("CREATION_STATUS","SUCCESS");
                    prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
                }
           }
            if(otherDomainGroups.size()>0){ //add to other domain groups
                String errorMessage = addToCrossDomainGroups(distinguishedName);
                if(!errorMessage.equals(""))
                {
                     StringBuilder message = new StringBuilder();
                     if(prop.getProperty("CREATION_MESSAGE") != null)
                     {
                         message.append(prop.getProperty("CREATION_MESSAGE"));
                         if(message.length() > 0)
                             message.append(" , ");
                     }
                     message.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.err_msg_other_domain_groups"),new Object[]{errorMessage}));
                     prop.setProperty("CREATION_MESSAGE", message.toString());
                     prop.setProperty("CREATION_IMAGE", "/images/error_icon.gif");
                     prop.setProperty("CREATION_MESSAGE_STYLE", "redtxtbold");
                }
                else if(!prop.containsKey("CREATION_STATUS")){
                     prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                     prop.setProperty("CREATION_STATUS","SUCCESS");
                     prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
                }
            }
        }
      // Prevent-deletion, rename and move run after the attribute changes and in this order; the
      // rename rewrites distinguishedName, so the move works on the renamed object's DN.
      if(!CREATION_STATUS.equalsIgnoreCase("SEVERE")){
         try
         {
            if(props.get("preventDeletion")!=null)
            {
               Properties grpList = new Properties();
               grpList.put("ATTRIB_LDAP_NAME","preventDeletion");
               grpList.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.prevent_deletion"));
               grpList.put("ATTRIB_VALUE_COUNT",new Long(1));
               // true sets prevent-deletion on the contact and, when its container is not the
               // domain root, passes that container to updateParent; false removes it. Either way
               // the row is set to success and the change is added to propList for the audit.
               if((Boolean)props.get("preventDeletion"))
               {
                  grpList.put("ATTRIB_VALUE","true");
                  String rootName = StrUtil.getContainerDNFromDN(distinguishedName);
                  updatePreventDeletion(distinguishedName,"add");

                     if(!rootName.equalsIgnoreCase(defaultNamingContext))
                      {
                          updateParent(rootName);
                      }

               }
               else
               {
                  grpList.put("ATTRIB_VALUE","false");
                  updatePreventDeletion(distinguishedName,"delete");
               }
               propList.add(grpList);
                prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                prop.setProperty("CREATION_STATUS","SUCCESS");
                prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
                 isSendNotification = true;
            }
         }
               catch(Exception e)
               {
                  StringBuilder message = new StringBuilder();
                  if(prop.getProperty("CREATION_MESSAGE") != null)
                  {
                     message.append(prop.getProperty("CREATION_MESSAGE"));
                     if(message.length() > 0)
                        message.append(" , ");
                  }
                  // The exception message is looked up as a resource key, so the text shown comes
                  // from the resource bundle rather than the raw message.
                  message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_modifying_preventDeletion"),new Object[] {rb.getString(e.getMessage())}));
                  prop.setProperty("CREATION_MESSAGE",message.toString());
                  prop.setProperty("CREATION_STATUS","SEVERE");
                  prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
               }
            if(checkSelected("name") && userName != null && !userName.equals(""))
            {
               mgmtLog.log(Level.INFO,"Modifying Name Attribute :"+userName+" for the Contact : "+distinguishedName);
               try
               {
                    // Renames the contact; on success name and distinguishedName are updated so
                    // the move step and the audit below use the new DN.
                    ADHandlerForMgmt.modifyUserFullName(domainName, loginId, distinguishedName, userName, null);
                  name = userName;
                  distinguishedName = StrUtil.updateFullNameToExistingDN(distinguishedName,userName);
                  Properties nameProp = new Properties();
                  nameProp.put("ATTRIB_LDAP_NAME","name");
                  nameProp.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.full_name"));
                  nameProp.put("ATTRIB_VALUE_COUNT",new Long(1));
                  nameProp.put("ATTRIB_VALUE",userName);
                  propList.add(nameProp);
                  prop.setProperty("CREATION_STATUS","SUCCESS");
                  if(prop.getProperty("CREATION_MESSAGE") == null){
                        prop.setProperty("CREATION_MESSAGE", rb.getString("client.csv.CSVContactListener.sucessfully_updated_the_contact"));
                  }
                  isSendNotification = true;
                  prop.setProperty("CREATION_MESSAGE_STYLE","greentxtbold");

               }
               catch(Exception le)
               {
                    le.printStackTrace();
                    StringBuffer message = new StringBuffer();
                      if(prop.getProperty("CREATION_MESSAGE") != null)
                      {
                        message.append(prop.getProperty("CREATION_MESSAGE"));
                        if(message.length() > 0)
                            message.append(" , ");
                      }
                    message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_contacts.statmsg.error_modifying_fullname"),new Object[] {getCSVErrorText(le)}));
                    prop.setProperty("CREATION_MESSAGE",message.toString());
                    prop.setProperty("CREATION_STATUS","SEVERE");
                    prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                    prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
               }
               // Added whether or not the rename succeeded, so the audit lists the requested full
               // name in both cases.
               Properties nameProp = new Properties();
                  nameProp.put("ATTRIB_LDAP_NAME","name");
                  nameProp.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.full_name"));
                  nameProp.put("ATTRIB_VALUE_COUNT",new Long(1));
                  nameProp.put("ATTRIB_VALUE",userName);
                  propList.add(nameProp);
            }
            if(checkSelected("ouName") && !distinguishedName.equals(""))
            {
               String OUName=props.getProperty("OUName");
               objectOUName = OUName;
               if(OUName!=null && !OUName.equals(""))
               {
                  String oldDistinguishedName = null; //holds the destination DN once a move is attempted
                  boolean isCreateNewOUActionAuthorized = false;
                   if(ClientUtil.checkAuthorization(domainVsIds,domainName,DelegationUtil.CREATE_OU_ACTION_ID.longValue()))
                   {
                        isCreateNewOUActionAuthorized = true;
                   }
                   // Resolves or creates the target container, creating new OUs only when the
                   // login may create OUs; a null result keeps the CSV value as given.
                   String processedOUName = MgmtUtil.checkAndCreateParent(domainName, OUName, loginId, isCreateNewOUActionAuthorized);
                   if(processedOUName !=null)
                   {
                        OUName = processedOUName;
                    }
                    else
                    {
                          mgmtLog.log(Level.INFO,"Seems given dn format is not valid DN or logged user doesn't have to create new option, so Move to container option might be fail "+isCreateNewOUActionAuthorized);
                    }
                  if(name.equals(""))
                     name = StrUtil.getNameFromDN(distinguishedName);
                  // For example, name John and OUName OU=Sales,DC=example,DC=com give
                  // CN=John,OU=Sales,DC=example,DC=com. The comparison is case-sensitive, so a DN
                  // differing only in case still triggers a move.
                  String newdistinguishedName = "CN="+name+","+OUName;
                  if(!distinguishedName.equals(newdistinguishedName))
                  {
                        oldDistinguishedName = newdistinguishedName;
                        try
                        {
                            mgmtLog.log(Level.INFO,"Move container option selected - SourceDN "+distinguishedName + " Destination DN : "+OUName);
                            ADHandlerForMgmt.moveObject(domainName, loginId, distinguishedName, OUName);
                            // Delayed tasks recorded earlier against the old DN are pointed at the
                            // new DN.
                            updateDNForDelayedTasks(newdistinguishedName);
                           prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.common.statmsg.successfully_updated"));
                           prop.setProperty("CREATION_STATUS","SUCCESS");
                           prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
                            isSendNotification = true; 
                            // The audit entry holds two HTML fragments, the source and destination
                            // OU names, hence ATTRIB_VALUE_COUNT 2.
                            ArrayList moveUserAudit = new ArrayList();
                            if(oldDistinguishedName != null){
                                String ouname = DirectoryObjectUtil.getOUNameFromDN(distinguishedName); 
                                String movedFrom = "<B>"+ rb.getString("admp.mgmt.common.text.move_from")+ " : </B><br/>"+ ouname;
                                ouname = DirectoryObjectUtil.getOUNameFromDN(oldDistinguishedName);
                                String movedTo = "<br/><B>"+ rb.getString("admp.mgmt.common.text.move_to")+ " : </B><br/>"+ ouname;
                             
                                moveUserAudit.add(movedFrom);
                                moveUserAudit.add(movedTo);
                            }
                            if(!moveUserAudit.isEmpty()){
                                Properties movedList = new Properties();
                                movedList.put("ATTRIB_LDAP_NAME", "container");
                                movedList.put("ATTRIB_VALUE_COUNT", 2L);
                                movedList.put("ATTRIB_VALUE", moveUserAudit);
                                propList.add(movedList);
                            }

                        }
                        catch(Exception le)
                        {
                             le.printStackTrace();
                          StringBuffer message = new StringBuffer();
                           if(prop.getProperty("CREATION_MESSAGE") != null)
                           {
                             message.append(prop.getProperty("CREATION_MESSAGE"));
                             if(message.length() > 0)
                                  message.append(" , ");
                           }
                          message.append(MessageFormat.format(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_moving_objects"),new Object[] {rb.getString("admp.mgmt.fc_layout_common.text_contact")}));
                          prop.setProperty("CREATION_MESSAGE",message.toString());
                          prop.setProperty("CREATION_STATUS","SEVERE");
                          prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                          prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                        }
                    }
                   }
                   else
                   {
                      // The OU column is selected but this row gives no value, so the row is
                      // reported with the unauthorized-OU error.
                      mgmtLog.log(Level.INFO,"OUName is selected as toBeUpdateAttributeList but value might not be provided in csv file or HDT is not authorized to use this OU");
                      StringBuffer message = new StringBuffer();
                      if(prop.getProperty("CREATION_MESSAGE") != null)
                      {
                         message.append(prop.getProperty("CREATION_MESSAGE"));
                         if(message.length() > 0)
                           message.append(" , ");
                      }
                      message.append(rb.getString("admp.mgmt.csv_imp.mod_users_attribs.statmsg.error_unauth_OU"));
                      prop.setProperty("CREATION_MESSAGE",message.toString());
                      prop.setProperty("CREATION_STATUS","SEVERE");
                      prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
                      prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
                   }
                }
         mgmtLog.log(Level.INFO,"userIndex from Listener"+userIndex);
        prop.setProperty("userName",userName);
      }
      } catch (Exception e) {
            // Any exception from the steps above, including the deferred authorization error,
            // becomes a SEVERE row; the exception's message is used when present, otherwise its
            // toString.
            e.printStackTrace();
          prop.setProperty("CREATION_MESSAGE",e.getMessage() != null ? e.getMessage() : e.toString());
          prop.setProperty("CREATION_STATUS","SEVERE");
          prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
          prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
       }
        prop.put("USER_INDEX",userIndex);
       // A row that reaches here without any message had nothing applied, so it is reported as
       // SEVERE with a no-changes text.
       if((prop.getProperty("CREATION_MESSAGE") == null)){
            prop.setProperty("CREATION_STATUS","SEVERE");
            prop.setProperty("CREATION_MESSAGE",rb.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute"));
            prop.setProperty("CREATION_MESSAGE_STYLE","redtxtbold");
        }
    //If cross domain groups are available then the dn will be added to propList
    ArrayList<String> fullGroupList = new ArrayList<String>();
    // Combines same-domain groups with the DISTINGUISHED_NAME of each cross-domain group, so the
    // audit lists every requested membership.
    fullGroupList.addAll(groupList);
    Enumeration e = otherDomainGroups.elements(); 
    while(e.hasMoreElements())
    { 
    ArrayList<Properties> groups = (ArrayList<Properties>)e.nextElement();
        for(Properties otherDomainGroupProps: groups)
        { 
             fullGroupList.add(otherDomainGroupProps.getProperty("DISTINGUISHED_NAME"));
        }
    }
    if(fullGroupList != null && !fullGroupList.isEmpty())
    {
       Properties grpList = new Properties();
       grpList.put("ATTRIB_LDAP_NAME","memberOf");
       grpList.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.member_of"));
       grpList.put("ATTRIB_VALUE_COUNT",2L);
       grpList.put("ATTRIB_VALUE",fullGroupList);
       propList.add(grpList);
   }
   // Clearing all groups without adding any is recorded as memberOf with an empty value.
   if(fullGroupList != null && fullGroupList.isEmpty() && removeMemberOf){
        Properties grpMemberOfList = new Properties();
        grpMemberOfList.put("ATTRIB_LDAP_NAME","memberOf");
        grpMemberOfList.put("ATTRIB_DISP_NAME",rb.getString("admp.common.attrib_disp_name.member_of"));
        grpMemberOfList.put("ATTRIB_VALUE", "");
        propList.add(grpMemberOfList);
   }
    //To add hdt properties
    if(removeProps != null && !removeProps.isEmpty()){
        // These audit entries store display name and value as resource keys rather than resolved
        // text; an explicit group list is recorded with the cross-domain groups to remove
        // appended, in the list's toString form.
        Properties hdtRemoveProps = new Properties();
        if(removeProps.containsKey("removeMemberOf")){
            hdtRemoveProps.put("ATTRIB_LDAP_NAME","removeMemberOf");
            hdtRemoveProps.put("ATTRIB_DISP_NAME","admp.mgmt.user_mgmt.grp_attribs.input.remove_frm_grp");
            ArrayList remMemberOf= (ArrayList)removeProps.get("removeMemberOf");
            if(remMemberOf.contains("true")){
                hdtRemoveProps.put("ATTRIB_VALUE","admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
            }
            else{
                //include the cross domain groups to be removed
                ArrayList<String> dnList = (ArrayList<String>)removeProps.get("removeMemberOf");
                ArrayList<String> removeGroupList = new ArrayList<String>();
                removeGroupList.addAll(dnList);
                Enumeration e1 = toBeRemovedGroups.elements();
                while(e1.hasMoreElements())
                { 
                    ArrayList<String> groups = (ArrayList<String>)e1.nextElement();
                    for(String dnString: groups)
                    {   
                      removeGroupList.add(dnString);
                    }
                }                
               hdtRemoveProps.put("ATTRIB_VALUE", removeGroupList.toString());
            }
            propList.add(hdtRemoveProps);
        }
        hdtRemoveProps = new Properties();
        if(removeProps.containsKey("removeProxyAddresses")){
           hdtRemoveProps.put("ATTRIB_LDAP_NAME","removeProxyAddresses");
           hdtRemoveProps.put("ATTRIB_DISP_NAME","admp.mgmt.csv_import.common.text.remove_proxy_addresses");
            ArrayList remProxyAddr= (ArrayList)removeProps.get("removeProxyAddresses");
            if(remProxyAddr.contains("true")){
                hdtRemoveProps.put("ATTRIB_VALUE","admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups");
            }
            else{
                hdtRemoveProps.put("ATTRIB_VALUE", removeProps.get("removeProxyAddresses").toString());
            }
            propList.add(hdtRemoveProps);
        }
        
    } 
       // Every custom entry's count is set to 1 after the directory calls and before the audit
       // reads customList.
       for(Hashtable customTable:customList)
       {
           customTable.put("ATTRIB_VALUE_COUNT",1L);
       }
       
        //Audit Update
        String status = prop.getProperty("CREATION_MESSAGE");
        //For delayed attribute update include this in control tasks
        if(delayedTaskDO != null && !delayedTaskDO.isEmpty())
        {
            // CREATION_MESSAGE is always set by this point through the fallback above, so the
            // delayed-task note is appended to real text.
            status = status + rb.getString("admp.mgmt.delayed_task.audit_msg");
            prop.setProperty("CREATION_MESSAGE",status);
        }
         // The audit is written before the result row is added; addDelayedTask then uses the
         // object_id from fillAuditObjDetails to link deferred work to this contact.
         TechAuditAPI.getInstance().auditContactModification(loginId,rb.getString("admp.mgmt.csv_imp.mod_contacts.mgmtname.mod_cont_csv"),objectName,domainName,propList,null,null,null,customList,status,(Long)audit_info.get("object_id"),auditDataObj, rb);
      addRow(prop);
      addDelayedTask((Long)audit_info.get("object_id"));
    }else{
          // License exceeded: no directory change, audit or delayed task, and the row is a
          // WARNING. Editions that are neither free nor trial get the not-licensed text; free and
          // trial editions get the limit-exceeded text.
          prop.setProperty("CREATION_STATUS","WARNING");
          if(!LicenseMgr.getInstance().isFreeEdition() && !LicenseMgr.getInstance().isTrailEdition() )
          {
                prop.setProperty("CREATION_MESSAGE",rb.getString("client.csv.CSVGroupListener.this_module_is_not_licensed"));
          }
          else
          {
                prop.setProperty("CREATION_MESSAGE",rb.getString("client.csv.CSVContactListener.could_not_update_more_than_100_objects_license_level_exceeded"));
          }
          prop.setProperty("CREATION_IMAGE","/images/error_icon.gif");
          prop.setProperty("CREATION_MESSAGE_STYLE","blacktxt1");
          prop.put("USER_INDEX",userIndex);
          prop.setProperty("userName",userName);
          addRow(prop);
      }
      // Written in both branches, so the caller always gets the final message, an OU name and the
      // notification flag; OUName is the requested target OU when one was given, else the OU taken
      // from the DN.
      audit_info.put("error_msg",prop.getProperty("CREATION_MESSAGE"));
        if(objectOUName == null || objectOUName.isEmpty()) {
            objectOUName = DirectoryObjectUtil.getOUNameFromDN(distinguishedName);
        }
        audit_info.put("OUName",objectOUName);
        audit_info.put("send_notification",isSendNotification);
      mgmtLog.log(Level.INFO,"After Contact Updation");
    }
}

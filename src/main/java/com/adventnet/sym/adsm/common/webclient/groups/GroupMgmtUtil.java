/*
 * Static helpers for group management: group-type bit constants, a filter that copies rows for
 * five named LDAP attributes into a second list, and a builder that turns selected fields of a
 * Struts DynaValidatorForm into attribute rows. The builder checks delegation for each attribute,
 * records denied attribute labels in a caller-supplied buffer, and appends action ids to a
 * caller-supplied list.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.struts.validator.DynaValidatorForm;

public class GroupMgmtUtil {

    public static final int ADS_GROUP_TYPE_GLOBAL_GROUP = 2;
    public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 4;
    public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 8;
    /**
     * Equals Integer.MIN_VALUE, an int with only the top bit set. It is written as -2147483647 - 1
     * because 2147483648 is not a valid int literal.
     */
    public static final int ADS_GROUP_TYPE_SECURITY_ENABLED = -2147483647 - 1;
    
    /**
     * Matching on ATTRIB_LDAP_NAME ignores case, and each row must carry a non-null name. Rows
     * with a null ATTRIB_VALUE are skipped. Matching rows are added as the same Hashtable objects,
     * so later changes show in both lists. The put casts the value to String and stores it back
     * unchanged.
     */
    public static void getNonExchPropList(ArrayList<Hashtable> orignalPropList, ArrayList<Hashtable> nonExchPropList){
        String[] nonExchAttributeArray = new String[]{ "groupType", "displayName", "sAMAccountName", "cn", "name" }; //No I18N
        
       
        
        for(Hashtable attributeMap : orignalPropList){
            String attributeName = (String)attributeMap.get("ATTRIB_LDAP_NAME");            
            for(int counter=0; counter<nonExchAttributeArray.length; counter++){
                if(attributeName.equalsIgnoreCase(nonExchAttributeArray[counter])){
                    if(attributeMap!=null && attributeMap.get("ATTRIB_VALUE")!=null){
                        attributeMap.put("ATTRIB_VALUE", (String) attributeMap.get("ATTRIB_VALUE"));
                        nonExchPropList.add(attributeMap);
                    }
                }
            }
        }
    }
    /**
     * The four arrays are parallel by index: props[i] is the LDAP name, beanProps[i] the form key,
     * actionIds[i] the required action and actionNames[i] the label key. Each selected attribute
     * that matches beanProps[i] becomes a row if the caller holds that action and the DN passes
     * the OU check. Otherwise its label is added to authErrorMsg. Any exception is printed, and
     * the list built so far is returned.
     */
    public static ArrayList getOrganizationNativeProps(DynaValidatorForm bean, Hashtable result, String domainName, Hashtable domainVsIds, String dn, StringBuffer authErrorMsg, ADMPAuthObject authObject, AdventNetResourceBundle rb, List actionIdList){
        ArrayList list = new ArrayList();
        try
         {
             String[] props = {"description", "mail", "info", "managedBy"};
             String[] beanProps = { "description", "mail", "info", "MANAGER"};
             Long[] actionIds = {1094L, 1093L, 1095L, 1096L};
             
             String[] actionNames = new String[]{"admp.deleg.hdt_deleg.cre_role.action_name.description","admp.deleg.hdt_deleg.cre_role.action_name.e_mail","admp.deleg.hdt_deleg.cre_role.action_name.notes","admp.deleg.hdt_deleg.cre_role.action_name.manager"}; //No I18N
             
             String[] selectedAttributes = (String[]) bean.get("selectedAttributes");
             BeanMap beanMap = (BeanMap) bean.get("props");//No I18n
             for (int i = 0; i < beanProps.length; i++ ) 
             {
                 for (int j = 0; j < selectedAttributes.length; j++) 
                 {
                     // The delegated OU map is fetched once for every pairing of an attribute with
                     // a selected field, including pairings that do not match.
                     HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionIds[i],authObject);
                    Properties attributeProps = new Properties();
                       attributeProps.put("ATTRIB_LDAP_NAME", props[i]); // NO I18N
                       attributeProps.put("DATA_HANDLER_TYPE", 3L); //No I18N
                       attributeProps.put("ATTRIB_VALUE_COUNT", new Long(1));
                       Object value  = null;
                        value = beanMap.get(beanProps[i]);
                       if(beanProps[i].equals(selectedAttributes[j]))
                       {
                           if(ClientUtil.checkAuthorization(domainVsIds,domainName,actionIds[i].longValue()) && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)){
                               // An empty value still produces a row, marked with DW_CONTROL_CODE
                               // 1 and carrying the empty value.
                               if(value.equals("")){
                                    attributeProps.put("DW_CONTROL_CODE", 1);
                                }
                                attributeProps.put("ATTRIB_VALUE", value); //No I18N
                                list.add( attributeProps);
                                // The manager value is also copied into result under "manager" for
                                // the caller.
                                if(beanProps[i].equals("MANAGER")){
                                    result.put("manager",value);
                                }
                           } 
                           else{
                               // Labels are joined with ", ". For example, denied description and
                               // manager attributes give the description label, a comma, then the
                               // manager label.
                               if(!authErrorMsg.toString().isEmpty())
                               {
                                   authErrorMsg.append(", ");

                               }
                                authErrorMsg.append(rb.getString(actionNames[i]));                               
                           }
                           // The action id is recorded for every selected matching attribute,
                           // whether or not it was authorized.
                           actionIdList.add(actionIds[i].toString());
                       }                                                
                 }
                 // "1053" is added once for each of the four beanProps entries, so four times per
                 // call.
                 actionIdList.add("1053"); // NO I18N
             }
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
        return list;
    }
}
